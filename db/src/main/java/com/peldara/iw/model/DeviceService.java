/*
 * Plain bean for one device_service row, plus an add2Db flag that DeviceServiceDAO neither reads
 * nor writes.
 */
package com.peldara.iw.model;

/**
 * A row of table device_service: one service of a device (kind 0 telnet, 1 data, 2 command),
 * keyed by its port identify.
 */
public class DeviceService {
    private String macAddress;
    /**
     * Compared with serial_port_number by DeviceServiceDAO.updateDeviceStatus unless that call
     * passes -1.
     */
    private int serialPortNumber;
    private int kind;
    private int status;
    /**
     * Key of DeviceStore's service map and the WHERE column of updateDeviceSerice.
     */
    private String portIdentify;
    /**
     * Rows built by DeviceServiceDAO.getAll leave it false, and the DAO's writers ignore it.
     */
    private boolean add2Db;

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public int getSerialPortNumber() {
        return serialPortNumber;
    }

    public void setSerialPortNumber(int serialPortNumber) {
        this.serialPortNumber = serialPortNumber;
    }

    public int getKind() {
        return kind;
    }

    public void setKind(int kind) {
        this.kind = kind;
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
