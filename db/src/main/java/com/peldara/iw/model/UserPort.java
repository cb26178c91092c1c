package com.peldara.iw.model;

/**
 * The ports on the server through which users reach one device.
 */
public class UserPort {
    public final String macAddress;
    public final int telnetPort;
    public final int dataPort;
    public final int cmdPort;

    public UserPort(String macAddress, int telnetPort, int dataPort, int cmdPort) {
        this.macAddress = macAddress;
        this.telnetPort = telnetPort;
        this.dataPort = dataPort;
        this.cmdPort = cmdPort;
    }
}
