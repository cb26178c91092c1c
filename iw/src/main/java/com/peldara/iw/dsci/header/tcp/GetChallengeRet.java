package com.peldara.iw.dsci.header.tcp;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * The answer to GetChallenge: the return header, then the 4-byte next id (little-endian) that the
 * login hash is made with.
 */
public class GetChallengeRet extends RetHeader {
    private int nextID;

    public boolean write(byte[] data) {
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
        try {
            if (!readBytes(dis)) {
                return false;
            }
            nextID = Integer.reverseBytes(dis.readInt());
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public int getNextID() {
        return nextID;
    }
}
