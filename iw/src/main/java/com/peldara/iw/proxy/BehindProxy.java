package com.peldara.iw.proxy;

import com.peldara.iw.dsci.DeviceStore;
import com.peldara.iw.model.Device;
import com.peldara.iw.model.DeviceService;
import com.peldara.iw.model.ServiceForwarding;
import com.peldara.iw.utility.LazyLog;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The proxy for devices behind NAT: devices connect out to it for their data services, and users
 * reach them through ports on the server.
 */
public class BehindProxy {
    private final AcceptThread acceptThread = new AcceptThread();

    public AcceptThread getAcceptThread() {
        return acceptThread;
    }

    public void start(ServerSocket server) {
        acceptThread.server = server;
        acceptThread.start();
    }

    /**
     * Accepts device data connections. A device sends its port identify as one line; the matching
     * DeviceService (kind from its row: 1 data, 2 command) or ServiceForwarding (kind 3) gives the
     * user port, and a ClientAcceptWorkThread, mapped by port identify, waits there for a user.
     */
    public static class AcceptThread extends Thread {
        private ServerSocket server;
        private final ConcurrentHashMap<String, ClientAcceptWorkThread> threadsMap = new ConcurrentHashMap<String, ClientAcceptWorkThread>();

        public ConcurrentHashMap<String, ClientAcceptWorkThread> getThreadsMap() {
            return threadsMap;
        }

        @Override
        public void run() {
            while (!server.isClosed()) {
                try {
                    Socket device = server.accept();
                    device.setSoTimeout(5000);
                    String portIdentify = readLine(device.getInputStream());
                    DeviceStore store = DeviceStore.getInstance();
                    DeviceService devServ = store.getDeviceServiceFromMemory(portIdentify);
                    Device dev = devServ == null ? null : store.getDeviceNodeFromMemory(devServ.getMacAddress());
                    ServiceForwarding forwarding = store.getServiceForwardingFromFordingMap(portIdentify);
                    int kind;
                    int userPort;
                    if (dev != null) {
                        kind = devServ.getKind();
                        userPort = kind == 1 ? dev.getDataPort() : dev.getCmdPort();
                    } else if (forwarding != null) {
                        kind = 3;
                        userPort = forwarding.getPort();
                    } else {
                        LazyLog.warning(this, "behind proxy: unknown port identify " + portIdentify);
                        device.close();
                        continue;
                    }
                    ClientAcceptWorkThread worker = new ClientAcceptWorkThread(kind, portIdentify, device, userPort, threadsMap);
                    threadsMap.put(portIdentify, worker);
                    worker.start();
                } catch (IOException e) {
                    LazyLog.warning(this, "behind proxy: " + e.toString());
                }
            }
        }

        /** Reads one line byte by byte, so that nothing after it is taken from the relay. */
        private static String readLine(InputStream in) throws IOException {
            StringBuilder sb = new StringBuilder();
            int c;
            while ((c = in.read()) != -1 && c != '\n') {
                if (c != '\r') {
                    sb.append((char) c);
                }
            }
            return sb.toString();
        }
    }
}
