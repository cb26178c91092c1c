package com.peldara.iw.dsci.header.tcp;

import com.peldara.iw.dsci.packet.PacketUtil;

/**
 * The answer to GetMac after the return header: the IW header (4 bytes), then the 6-byte MAC.
 */
public class GetMacRet {
    private byte[] mac = new byte[6];

    public boolean write(byte[] data) {
        if (data.length < 10) {
            return false;
        }
        System.arraycopy(data, 4, mac, 0, 6);
        return true;
    }

    public String getMacAsString() {
        return PacketUtil.getMac(mac);
    }
}
