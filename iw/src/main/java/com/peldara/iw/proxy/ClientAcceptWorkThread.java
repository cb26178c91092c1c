/*
 * Serves one device connection handed over by BehindProxy: binds the user port, accepts a single
 * user, and blocks in join until the DataHandOffThread relaying the two sockets has finished.
 * userConnected lets other threads see whether a user has arrived yet.
 */
package com.peldara.iw.proxy;

import com.peldara.iw.utility.LazyLog;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;

/**
 * Waits on a user port for one user of a device's data connection, relays the two through a
 * DataHandOffThread, then closes the device socket and the listener and leaves the threads map.
 */
public class ClientAcceptWorkThread extends Thread {
    private final int kind;
    private final String portIdentify;
    private final Socket deviceSocket;
    private final int userPort;
    private final Map<String, ClientAcceptWorkThread> threadsMap;
    private volatile boolean userConnected = false;

    ClientAcceptWorkThread(int kind, String portIdentify, Socket deviceSocket, int userPort,
            Map<String, ClientAcceptWorkThread> threadsMap) {
        this.kind = kind;
        this.portIdentify = portIdentify;
        this.deviceSocket = deviceSocket;
        this.userPort = userPort;
        this.threadsMap = threadsMap;
    }

    public boolean isUserConnected() {
        return userConnected;
    }

    @Override
    public void run() {
        ServerSocket listener = null;
        try {
            // If the port is already bound, the IOException goes to the log and the finally block
            // still closes the device socket.
            listener = new ServerSocket(userPort);
            Socket user = listener.accept();
            userConnected = true;
            DataHandOffThread handOff = new DataHandOffThread(kind, portIdentify, user, deviceSocket);
            handOff.start();
            handOff.join();
        } catch (IOException | InterruptedException e) {
            LazyLog.warning(this, ServerConfig.getKindStr(kind) + " port " + userPort + ": " + e.toString());
        } finally {
            try {
                deviceSocket.close();
                if (listener != null) {
                    listener.close();
                }
            } catch (IOException e) {
                LazyLog.warning(this, e.toString());
            }
            // The two-argument remove drops the entry only while it still maps to this thread, so
            // a newer worker registered under the same port identify stays.
            threadsMap.remove(portIdentify, this);
        }
    }
}
