/*
 * Runs a single accept loop that identifies each console connection by its first 6 bytes. It looks
 * the MAC up in DeviceStore and hands the socket to a new ExchangePort recorded in the static
 * connectionMap.
 */
package com.peldara.iw.proxy;

import com.peldara.iw.dsci.DeviceStore;
import com.peldara.iw.dsci.packet.PacketUtil;
import com.peldara.iw.model.Device;
import com.peldara.iw.utility.LazyLog;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Accepts the console connections of devices whose telnet was enabled. A device sends its 6-byte
 * MAC; an ExchangePort then relays a user on the device's telnet port to it.
 */
public class TelnetProxyServer extends Thread {
    /**
     * Shared across the program and keyed by MAC. put replaces the entry of an earlier connection
     * from the same device.
     */
    public static ConcurrentHashMap<String, ExchangePort> connectionMap = new ConcurrentHashMap<String, ExchangePort>();

    private final ServerSocket server;

    public TelnetProxyServer(ServerSocket server) {
        this.server = server;
    }

    @Override
    public void run() {
        while (!server.isClosed()) {
            try {
                Socket device = server.accept();
                // Handshakes run on this one thread, so the 5-second read timeout bounds how long
                // a silent device can delay the next accept. A timeout arrives as an IOException
                // and is logged.
                device.setSoTimeout(5000);
                byte[] macBytes = new byte[6];
                new DataInputStream(device.getInputStream()).readFully(macBytes);
                String mac = PacketUtil.getMac(macBytes);
                Device dev = DeviceStore.getInstance().getDeviceNodeFromMemory(mac);
                if (dev == null) {
                    LazyLog.warning(this, "telnet from unknown device " + mac);
                    device.close();
                    continue;
                }
                ExchangePort exchangePort = new ExchangePort(device, dev.getTelnetPort(), mac);
                connectionMap.put(mac, exchangePort);
                exchangePort.start();
            } catch (IOException e) {
                LazyLog.warning(this, "telnet proxy: " + e.toString());
            }
        }
    }
}
