package com.peldara.iw.dsci.header.tcp;

import com.peldara.iw.dsci.packet.OPCodeTCP;

/**
 * The login command: its header, then the 16-byte MD5 hash of the password and the challenge id.
 */
public class Login extends FunHeader {
    private byte[] md5Hash = new byte[16];

    public Login() {
        set(OPCodeTCP.dsc_Login, 1, 16);
    }

    public void setMd5Hash(byte[] md5Hash) {
        this.md5Hash = md5Hash;
    }

    @Override
    public byte[] getBytes() {
        byte[] header = super.getBytes();
        byte[] all = new byte[header.length + md5Hash.length];
        System.arraycopy(header, 0, all, 0, header.length);
        System.arraycopy(md5Hash, 0, all, header.length, md5Hash.length);
        return all;
    }
}
