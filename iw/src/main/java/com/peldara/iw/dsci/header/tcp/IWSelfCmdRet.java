package com.peldara.iw.dsci.header.tcp;

import java.io.DataInputStream;

/**
 * The payload of a device's self-defined (IW) answer, after its headers.
 */
public abstract class IWSelfCmdRet {
    public abstract byte[] getBytes();

    public abstract boolean readBytes(DataInputStream dis);
}
