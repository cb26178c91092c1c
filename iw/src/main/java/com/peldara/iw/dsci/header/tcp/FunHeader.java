package com.peldara.iw.dsci.header.tcp;

/**
 * The 4-byte header of a DSCI TCP command: code, version, then the length of the data that
 * follows (2 bytes, little-endian).
 */
public class FunHeader {
    int code = 0;
    int version = 0;
    int dataLength = 0;

    public void set(int code, int version, int dataLength) {
        this.code = code;
        this.version = version;
        this.dataLength = dataLength;
    }

    public byte[] getBytes() {
        return new byte[] { (byte) code, (byte) version, (byte) dataLength, (byte) (dataLength >> 8) };
    }
}
