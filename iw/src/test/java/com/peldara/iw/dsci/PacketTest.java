/*
 * Round-trips DSCI packets between objects and bytes. A kernel-info datagram is parsed and then
 * written back byte for byte, and firmware numbers are turned into dotted text. A keep-alive
 * answer is written and read back, and an IW packet header is laid out both with and without its
 * second header.
 */
package com.peldara.iw.dsci;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.peldara.iw.def.ValueDefinition.CELLUAR_MODE;
import com.peldara.iw.dsci.header.tcp.IWPacketHeader;
import com.peldara.iw.dsci.header.tcp.ReceiveKeepAlive;
import com.peldara.iw.dsci.packet.GetKernelInfoRet;
import com.peldara.iw.dsci.packet.PacketUtil;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

public class PacketTest {
    /**
     * Keeps only the low byte of each int, so table entries such as 150 or 0xe8 need no casts; -50
     * becomes the byte 0xCE.
     */
    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }

    // header, device data, firmware 1.2.3.4, bios, serial 1234, flag 0x8000, DSCI version 255
    private static final byte[] KERNEL_INFO = bytes(150, 0, 0x24, 0, 0, 0, 0, 0,
            0x01, 0, 0, 0x80, 5, 0, 0x00, 0x90, 0xe8, 0x01, 0x02, 0x03,
            4, 3, 2, 1, 0, 1, 0, 0, 0xd2, 0x04, 0, 0, 0x00, 0x80, 0xff, 0x00);

    @Test
    public void kernelInfoIsReadAndWrittenLittleEndian() {
        GetKernelInfoRet info = new GetKernelInfoRet();
        assertTrue(info.write(KERNEL_INFO));
        assertEquals(0x80000001L, info.dsData.apId);
        assertEquals(5, info.dsData.hwId);
        assertEquals("00:90:e8:01:02:03", PacketUtil.getMac(info.dsData.mac));
        assertEquals("1.2.3.4", info.getFirmwareVersionStr());
        assertEquals(1234, info.getSerialNumber());
        assertEquals(0x8000, info.getFlag());
        assertEquals(255, info.getDsciVersion());
        // get() must give back the very array that was parsed, so reading and writing agree on
        // every field.
        assertArrayEquals(KERNEL_INFO, info.get());

        GetKernelInfoRet other = new GetKernelInfoRet();
        // Changing only the first byte, from 150 to 151, must make write refuse the packet. The
        // finally restores 150 even when the assertion fails, because the array is static.
        KERNEL_INFO[0] = (byte) 151;
        try {
            assertFalse(other.write(KERNEL_INFO));
        } finally {
            KERNEL_INFO[0] = (byte) 150;
        }
    }

    @Test
    public void firmwareVersionText() {
        GetKernelInfoRet info = new GetKernelInfoRet();
        info.setFirmwareVersion(0x01020000);
        assertEquals("1.2", info.getFirmwareVersionStr());
        info.setFirmwareVersion(0x01020300);
        assertEquals("1.2.3", info.getFirmwareVersionStr());
        info.setFirmwareVersion(0x01020304);
        assertEquals("1.2.3.4", info.getFirmwareVersionStr());
        info.setFirmwareVersion(0x01000004);
        assertEquals("1.0.0.4", info.getFirmwareVersionStr());
        // each byte's hex digits are read as a decimal number
        info.setFirmwareVersion(0x01150000);
        assertEquals("1.15", info.getFirmwareVersionStr());
    }

    @Test
    public void keepAliveKeepsNegativeRssiAndMode() throws Exception {
        ReceiveKeepAlive sent = new ReceiveKeepAlive();
        // The test expects -70 back, not the unsigned 186 that the same byte would give.
        sent.setRssi(-70);
        sent.setMode(CELLUAR_MODE.LTE);
        ReceiveKeepAlive read = new ReceiveKeepAlive();
        read.readBytes(new DataInputStream(new ByteArrayInputStream(sent.getBytes())));
        assertEquals(-70, read.getRssi());
        assertEquals(CELLUAR_MODE.LTE, read.getMode());

        // Two raw bytes, RSSI -50 and mode 99; a mode number with no CELLUAR_MODE value is
        // expected to read as UNKNOWN.
        read.readBytes(new DataInputStream(new ByteArrayInputStream(bytes(-50, 99))));
        assertEquals(CELLUAR_MODE.UNKNOWN, read.getMode());
    }

    @Test
    public void iwPacketHeaderWithAndWithoutSubHeader() {
        IWPacketHeader header = new IWPacketHeader();
        header.getHeader().set(112, 1, 4);
        header.getIwHeader().set(9, 1, 0);
        // The first header is code, status and a two-byte little-endian length (4, 0), followed by
        // the IW header 9, 1 with its own length 0. The outer length of 4 covers that IW header.
        assertArrayEquals(bytes(112, 1, 4, 0, 9, 1, 0, 0), header.get());

        header.getHeader().set(112, 1, 0);
        // With no IW header only the four outer bytes are written, and their length is 0.
        header.setIwHeader(null);
        assertArrayEquals(bytes(112, 1, 0, 0), header.get());
    }
}
