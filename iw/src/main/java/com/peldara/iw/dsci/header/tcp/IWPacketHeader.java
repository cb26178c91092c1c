/*
 * Builds an outgoing packet header from a primary FunHeader and, unless it is disabled, a second
 * FunHeader that follows it. Both slots start as fresh FunHeader instances, and the setters can
 * replace them. disableIwHeader() nulls the second slot so that get() emits only the primary one.
 * Parsing is not supported here, so write() always returns false.
 */
package com.peldara.iw.dsci.header.tcp;

import com.peldara.iw.dsci.header.IReadWrite;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

public class IWPacketHeader implements IReadWrite {

    FunHeader header = new FunHeader();
    FunHeader iwHeader = new FunHeader();

    public IWPacketHeader(){
    }

    public void disableIwHeader(){
        this.iwHeader = null;
    }
    public void setHeader(FunHeader header) {
        this.header = header;
    }

    public void setIwHeader(FunHeader iwHeader) {
        this.iwHeader = iwHeader;
    }

    public FunHeader getHeader(){
        return this.header;
    }

    public FunHeader getIwHeader(){
        return this.iwHeader;
    }

    @Override
    public byte[] get() {
        try{
            ByteArrayOutputStream ba = new ByteArrayOutputStream(8);
            DataOutputStream dos = new DataOutputStream(ba);

            dos.write(header.getBytes());
            
            if(iwHeader!=null)
                dos.write(iwHeader.getBytes());

            dos.close();
            return ba.toByteArray();
        }catch (Exception e){
            // Any failure yields null instead of an exception, including a null primary header,
            // whose getBytes() call throws.
            return null;
        }
    }

    @Override
    public boolean write(byte[] data) {
        return false;
    }
}
