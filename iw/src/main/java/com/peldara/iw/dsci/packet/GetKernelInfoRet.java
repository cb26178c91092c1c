/*
 * Holds a kernel information reply: firmware, BIOS and serial numbers plus a flag and a
 * dsciVersion, placed after the inherited header and dsData sections. write() parses a received
 * byte array into these fields, and get() rebuilds the same layout. The two methods must therefore
 * keep the same field order and widths. getFirmwareVersionStr() turns the packed firmware int into
 * a dotted string for display.
 */
package com.peldara.iw.dsci.packet;

import com.peldara.iw.dsci.header.IReadWrite;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class GetKernelInfoRet extends ReturnHeader implements IReadWrite {


    public static final int Length = 0x24;

    private int firmwareVersion;
    private int biosVersion;
    private int serialNumber;
    private int flag;
    private int dsciVersion;
    private int[] fwVerArr = new int[0];

    public GetKernelInfoRet(){

    }



    public int getFirmwareVersion() {
        return firmwareVersion;
    }


    // reads the byte's hex digits as a decimal number (e.g. 0x15 -> 15)
    private int paserByteDec2IntDec(byte s){
        return Integer.parseInt(Integer.toHexString(s));
    }

    public String getFirmwareVersionStr() {

        String ver="";

        byte [] intToByte = PacketUtil.IntToByteArray(this.firmwareVersion) ;
        for(int i =0 ; i<intToByte.length-1; i++){

            ver+= String.valueOf(paserByteDec2IntDec(intToByte[i]));
            ver+=".";
        }

        ver+=String.valueOf(paserByteDec2IntDec(intToByte[intToByte.length-1]));

        // With four parts, a trailing "0.0" leaves "1.15". A zero fourth part alone leaves three
        // parts. Otherwise all four parts stay.
        String [] arr = ver.split("\\.");

        if(arr.length ==4 && arr[2].equals("0") && arr[3].equals("0"))
            ver = arr[0]+"."+arr[1];
        else if (arr[3].equals("0"))
            ver = arr[0]+"."+arr[1]+"."+arr[2];

        return ver;

    }


    public void setFirmwareVersion(int firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public int getBiosVersion() {
        return biosVersion;
    }

    public void setBiosVersion(int biosVersion) {
        this.biosVersion = biosVersion;
    }

    public int getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(int serialNumber) {
        this.serialNumber = serialNumber;
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public int getDsciVersion() {
        return dsciVersion;
    }

    public void setDsciVersion(int dsciVersion) {
        this.dsciVersion = dsciVersion;
    }


    @Override
    public byte[] get() {
        // Fields are written little-endian, as write() reads them, with flag and dsciVersion cut
        // to 16 bits each.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            // The inherited header and dsData go first, in the same order that write() reads them.
            dos.write(header.getBytes());
            dos.write(dsData.getBytes());
            dos.writeInt(Integer.reverseBytes(firmwareVersion));
            dos.writeInt(Integer.reverseBytes(biosVersion));
            dos.writeInt(Integer.reverseBytes(serialNumber));
            // The char cast keeps only the low 16 bits, so a flag of 0x12345 is sent as the bytes
            // 45 23.
            dos.writeChar(Character.reverseBytes((char) flag));
            dos.writeChar(Character.reverseBytes((char) dsciVersion));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // If a write fails, the bytes written before the failure are still returned, not null.
        return bos.toByteArray();
    }

    @Override
    public boolean write(byte[] data) {

        ByteArrayInputStream bai = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bai);

        // The header is parsed first because its opcode decides whether a body follows at all.
        header.readBytes(dis);

        // For any opcode other than 150, nothing more is read and the method returns false.
        if (header.opcode == 150) {
            dsData.readBytes(dis);
            try {
                // The wire order is little-endian, so the bytes 01 00 00 00 give 1, not 16777216.
                firmwareVersion = Integer.reverseBytes(dis.readInt());
                biosVersion = Integer.reverseBytes(dis.readInt());
                serialNumber = Integer.reverseBytes(dis.readInt());
                // Both are unsigned: bytes FF 00 give 255, and 00 80 gives 32768.
                flag = Character.reverseBytes(dis.readChar());
                dsciVersion = Character.reverseBytes(dis.readChar());
                return true;
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        return false;
    }


}
