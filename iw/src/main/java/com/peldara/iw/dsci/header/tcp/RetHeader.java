package com.peldara.iw.dsci.header.tcp;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * The 4-byte header of a device's DSCI TCP answer: code, status, then the length of the data that
 * follows (2 bytes, little-endian).
 */
public class RetHeader {
    private int code;
    private int status;
    private int dataLength;

    /** Returns false when fewer than 4 bytes are left. */
    public boolean readBytes(DataInputStream dis) {
        try {
            code = dis.readUnsignedByte();
            status = dis.readUnsignedByte();
            dataLength = Character.reverseBytes(dis.readChar());
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public int getCode() {
        return code;
    }

    public int getStatus() {
        return status;
    }

    public int getDataLength() {
        return dataLength;
    }
}
