package com.peldara.iw.dsci.packet;

import com.peldara.iw.OcmConfig;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class PacketUtil {

    /** Big-endian: the most significant byte first. */
    public static byte[] IntToByteArray(int value) {
        return new byte[] { (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value };
    }

    /** Six bytes as lower-case text, e.g. "00:90:e8:01:02:03". */
    public static String getMac(byte[] mac) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            if (i > 0) {
                sb.append(':');
            }
            sb.append(String.format("%02x", mac[i] & 0xFF));
        }
        return sb.toString();
    }

    public static byte[] getMD5(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The server's own address that the proxies listen on (OcmConfig.PROXY_IP); null when unset,
     * which means all addresses. The index names the interface; there is one setting for all.
     */
    public static String getIP(int index) {
        return OcmConfig.PROXY_IP;
    }
}
