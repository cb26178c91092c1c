package com.peldara.iw.dsci.header.tcp;

/**
 * The headers of a command that sends data after it (a configuration import or a firmware image),
 * followed by the length of that data (4 bytes, little-endian).
 */
public class SendSetImportHeader extends IWPacketHeader {
    private int length = 0;

    public void setLength(int length) {
        this.length = length;
    }

    @Override
    public byte[] get() {
        byte[] headers = super.get();
        byte[] all = new byte[headers.length + 4];
        System.arraycopy(headers, 0, all, 0, headers.length);
        for (int i = 0; i < 4; i++) {
            all[headers.length + i] = (byte) (length >> (8 * i));
        }
        return all;
    }
}
