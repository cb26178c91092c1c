/*
 * Integer operation codes for TCP commands. One set of top-level commands starts with the
 * challenge request at 0. A second set follows the dsc_IW code 0x70 and covers every number from 0
 * to 19.
 */
package com.peldara.iw.dsci.packet;

public class OPCodeTCP {
    public final static int GetChallenge_ID = 0;

    public final static int dsc_Login = 1;
    public final static int dsc_SaveAndRestart = 2;
    public final static int dsc_UpgradeFirmware = 5;


    //====dscIW========
    public final static int dsc_IW = 0x70;
    /**
     * This numbering restarts at 0 and overlaps the top-level codes: for example, 5 is both
     * dsc_UpgradeFirmware and dsc_IW_UpgradeFW. A value only identifies a command together with
     * its set.
     */
    public final static int dsc_IW_GetMac = 0;
    public final static int dsc_IW_GetExportFile = 1 ;
    public final static int dsc_IW_SetImportFile = 2 ;
    public final static int dsc_IW_EnableProxyTelnet = 3 ;
    public final static int dsc_IW_SaveAndRestart = 4 ;
    public final static int dsc_IW_UpgradeFW = 5 ;
    public final static int dsc_IW_TCPServer = 6 ;
    public final static int dsc_IW_RealCOM = 7 ;
    public final static int dsc_IW_RFC2217 = 8 ;
    public final static int dsc_IW_GetCap = 9 ;
    public final static int dsc_iw_SetCentralManagerIp = 10;
    public final static int dsc_IW_ResetConnection = 11;
    /**
     * The value 19 sits out of numeric order here, and codes 12 to 18 follow it.
     */
    public final static int dsc_IW_ReceiveKeepAlive = 19;
    public final static int dsc_IW_SendCap = 12 ;
    public final static int dsc_IW_GetRssiValue = 13 ;
    public final static int dsc_IW_GetCurrentMode = 14 ;
    public final static int dsc_IW_RedirectOcmIp = 15 ;
    public final static int dsc_IW_SetOcmIp = 16 ;
    public final static int dsc_IW_GetGpsCoordinates = 17 ;
    public final static int dsc_IW_SendRemoteProtocol = 18 ;
}
