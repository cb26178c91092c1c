package com.peldara.iw.service;

import com.peldara.iw.OcmConfig;
import com.peldara.iw.dsci.DsciUdpListener;
import com.peldara.iw.dsci.ProcessThreadTCP;
import com.peldara.iw.proxy.BehindProxy;
import com.peldara.iw.proxy.TelnetProxyServer;
import com.peldara.iw.utility.LazyLog;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.channels.ServerSocketChannel;

/**
 * The start of the server. Loads the database into memory, starts the periodic save and firmware
 * check, the DSCI UDP listener, the telnet proxy and the behind proxy, then accepts DSCI TCP
 * channels, one ProcessThreadTCP each.
 */
public class SocketStart {
    private static final BehindProxy behindProxy = new BehindProxy();

    public static BehindProxy getBehindProxy() {
        return behindProxy;
    }

    public static void main(String[] args) throws IOException {
        new DatabaseMemoryControl().loadDatabase2Memory();
        new UpdateDataThread().start();
        new DsciUdpListener(new DatagramSocket(OcmConfig.DSCI_UDP_PORT)).start();
        new TelnetProxyServer(new ServerSocket(OcmConfig.TELNET_PROXY_PORT)).start();
        behindProxy.start(new ServerSocket(OcmConfig.BEHIND_PROXY_PORT));

        ServerSocketChannel server = ServerSocketChannel.open();
        server.bind(new InetSocketAddress(OcmConfig.DSCI_TCP_PORT));
        LazyLog.info("SocketStart", "DSCI TCP " + OcmConfig.DSCI_TCP_PORT + ", DSCI UDP " + OcmConfig.DSCI_UDP_PORT
                + ", telnet proxy " + OcmConfig.TELNET_PROXY_PORT + ", behind proxy " + OcmConfig.BEHIND_PROXY_PORT);
        while (server.isOpen()) {
            new ProcessThreadTCP(server.accept()).start();
        }
    }
}
