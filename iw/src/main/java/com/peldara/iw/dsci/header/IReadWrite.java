package com.peldara.iw.dsci.header;

/**
 * A packet that gives its bytes (get) and reads itself from bytes (write).
 */
public interface IReadWrite {
    byte[] get();

    boolean write(byte[] data);
}
