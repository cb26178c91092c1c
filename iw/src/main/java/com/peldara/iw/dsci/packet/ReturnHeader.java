/*
 * Reads and writes the two fixed-size parts of a DSCI UDP packet: readBytes fills the fields from
 * a stream, and getBytes lays them out again in the same order. length, hwId and apId are read as
 * unsigned values, id stays signed, and the writers cut each value back to its field width.
 */
package com.peldara.iw.dsci.packet;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A DSCI (UDP) packet's headers: the header (opcode, result, length, id: 8 bytes) and the device
 * data (apId, hwId, MAC: 12 bytes). Multi-byte fields are little-endian.
 */
public class ReturnHeader {

    public static class Header {
        public int opcode;
        public int result;
        public int length;
        public int id;

        /**
         * Returns false when the stream ends early. Fields read before that point keep their new
         * values.
         */
        public boolean readBytes(DataInputStream dis) {
            try {
                opcode = dis.readUnsignedByte();
                result = dis.readUnsignedByte();
                length = Character.reverseBytes(dis.readChar());
                id = Integer.reverseBytes(dis.readInt());
                return true;
            } catch (IOException e) {
                return false;
            }
        }

        public byte[] getBytes() {
            return ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).put((byte) opcode).put((byte) result)
                    .putShort((short) length).putInt(id).array();
        }
    }

    public static class DsData {
        public long apId;
        public int hwId;
        public byte[] mac = new byte[6];

        public boolean readBytes(DataInputStream dis) {
            try {
                apId = Integer.toUnsignedLong(Integer.reverseBytes(dis.readInt()));
                hwId = Character.reverseBytes(dis.readChar());
                dis.readFully(mac);
                return true;
            } catch (IOException e) {
                return false;
            }
        }

        /**
         * apId is written as its low 32 bits. mac must hold at most 6 bytes or put throws
         * BufferOverflowException; fewer leave zeros at the end.
         */
        public byte[] getBytes() {
            return ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).putInt((int) apId).putShort((short) hwId)
                    .put(mac).array();
        }
    }

    public Header header = new Header();
    public DsData dsData = new DsData();
}
