/*
 * Plain bean for one service_forwarding row, with an add2Db flag kept outside the table columns.
 */
package com.peldara.iw.model;

/**
 * A row of table service_forwarding: a port on the server forwarded to a device, keyed by its port
 * identify.
 */
public class ServiceForwarding {
    private String macAddress;
    private int uniqueId;
    private int port;
    private int status;
    /**
     * Key of DeviceStore's forwarding map and the column ServiceForwardingDAO.update matches on.
     */
    private String portIdentify;
    /**
     * ServiceForwardingDAO never reads or writes it, so rows from getAll leave it false.
     */
    private boolean add2Db;

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public int getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(int uniqueId) {
        this.uniqueId = uniqueId;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getPortIdentify() {
        return portIdentify;
    }

    public void setPortIdentify(String portIdentify) {
        this.portIdentify = portIdentify;
    }

    public boolean isAdd2Db() {
        return add2Db;
    }

    public void setAdd2Db(boolean add2Db) {
        this.add2Db = add2Db;
    }
}
