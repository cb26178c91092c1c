/*
 * Keep-alive payload of two bytes: a signal strength value, then a cellular mode code. getBytes()
 * writes them in that order and readBytes() reads them in the same order, so the two methods must
 * stay in step. The mode is held as a CELLUAR_MODE constant and converted to and from its int
 * code. Until a value is read or set, the mode is UNKNOWN and rssi is 0.
 */
package com.peldara.iw.dsci.header.tcp;

import com.peldara.iw.def.ValueDefinition;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ReceiveKeepAlive extends IWSelfCmdRet {

    private int rssi = 0;

    private ValueDefinition.CELLUAR_MODE mode = ValueDefinition.CELLUAR_MODE.UNKNOWN;


    @Override
    public byte[] getBytes() {

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);

        // Only the low 8 bits are kept, so an rssi of -60 is written as 0xC4.
        byte rssiValue = (byte) (rssi & 0xFF);
        byte celluarMode = (byte) (mode.getValue() & 0xFF);

        try {
            dos.write(rssiValue);
            dos.writeByte(celluarMode);
            dos.close();
            bos.close();
            return bos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

    }

    @Override
    public boolean readBytes(DataInputStream dis) {

        int celluarMode = ValueDefinition.CELLUAR_MODE.UNKNOWN.getValue();

        try {
            // readByte is signed, so 0xC4 comes back as -60, and a value written as 200 reads back
            // as -56.
            this.rssi = dis.readByte();

            celluarMode = dis.readByte();
            setMode(celluarMode);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }

        // False means the stream failed before both bytes were read, and rssi may already have
        // been overwritten.
        return false;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public int getModeInt() {
        return mode.getValue();
    }

    public ValueDefinition.CELLUAR_MODE getMode() {
        return this.mode;
    }

    public void setMode(ValueDefinition.CELLUAR_MODE mode) {
        this.mode = mode;
    }

    public void setMode(int mode) {
        this.mode = ValueDefinition.CELLUAR_MODE.getCellularMode(mode);
    }
}
