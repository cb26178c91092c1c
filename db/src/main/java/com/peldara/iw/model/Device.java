/*
 * Holds one device's stored columns alongside its live status values, as a plain bean. DeviceDAO
 * fills and writes it, and DeviceStore reaches it through DeviceCtrl.getDeviceData.
 * getUserPortInstance copies the MAC and the three user port numbers into an immutable UserPort.
 */
package com.peldara.iw.model;

import java.sql.Timestamp;

/**
 * One device row: the columns of table device and DEVICE_MODEL_VIEW, and the live on-line status,
 * RSSI and cellular mode that the periodic save stores.
 */
public class Device {
    /**
     * Not set by DeviceDAOTest before addDevice; it is read back through getDevice and passed to
     * removeDevice, which deletes by it.
     */
    private int deviceId;
    /**
     * A long: DeviceDAOTest stores 3000000000, above the int range, and reads it back unchanged.
     */
    private long apId;
    private int hwId;
    private String serialNo;
    private String firmwareVersion;
    private String wanIP;
    private String lanIP;
    private String macAddress;
    /**
     * Starts as an empty string rather than null, unlike the other String fields.
     */
    private String serverName = "";
    private Timestamp lastConnected;
    private int opmode;
    private String webConsolePwd;
    private boolean needLogin;
    /**
     * The three user ports are 0 until assigned. DeviceDAO.removePorts can set the data port back
     * to 0, as DeviceDAOTest shows.
     */
    private int dataPort;
    private int cmdPort;
    private int telnetPort;
    private int capbility;
    /**
     * deviceModel and firmwareGroup come from the device_model row whose hw id matches hwId.
     * DeviceDAOTest reads G3111 and G31 for hw id 5 through getDeviceByGroupTimeId.
     */
    private String deviceModel;
    private String firmwareGroup;
    /**
     * The owning group id, written by DeviceDAO.updateOwner and matched by getDeviceByOwnerId.
     */
    private long groupOwner;
    private boolean onLine;
    private int rssi;
    private int cellularMode;

    /**
     * Copies the current MAC and ports in the order telnet, data, command. The UserPort fields are
     * final, so later setter calls on this device do not change an instance already made.
     */
    public UserPort getUserPortInstance() {
        return new UserPort(macAddress, telnetPort, dataPort, cmdPort);
    }

    public int getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }

    public long getApId() {
        return apId;
    }

    public void setApId(long apId) {
        this.apId = apId;
    }

    public int getHwId() {
        return hwId;
    }

    public void setHwId(int hwId) {
        this.hwId = hwId;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public String getWanIP() {
        return wanIP;
    }

    public void setWanIP(String wanIP) {
        this.wanIP = wanIP;
    }

    public String getLanIP() {
        return lanIP;
    }

    public void setLanIP(String lanIP) {
        this.lanIP = lanIP;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public Timestamp getLastConnected() {
        return lastConnected;
    }

    public void setLastConnected(Timestamp lastConnected) {
        this.lastConnected = lastConnected;
    }

    public int getOpmode() {
        return opmode;
    }

    public void setOpmode(int opmode) {
        this.opmode = opmode;
    }

    public String getWebConsolePwd() {
        return webConsolePwd;
    }

    public void setWebConsolePwd(String webConsolePwd) {
        this.webConsolePwd = webConsolePwd;
    }

    public boolean isNeedLogin() {
        return needLogin;
    }

    public void setNeedLogin(boolean needLogin) {
        this.needLogin = needLogin;
    }

    public int getDataPort() {
        return dataPort;
    }

    public void setDataPort(int dataPort) {
        this.dataPort = dataPort;
    }

    public int getCmdPort() {
        return cmdPort;
    }

    public void setCmdPort(int cmdPort) {
        this.cmdPort = cmdPort;
    }

    public int getTelnetPort() {
        return telnetPort;
    }

    public void setTelnetPort(int telnetPort) {
        this.telnetPort = telnetPort;
    }

    public int getCapbility() {
        return capbility;
    }

    public void setCapbility(int capbility) {
        this.capbility = capbility;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public String getFirmwareGroup() {
        return firmwareGroup;
    }

    public void setFirmwareGroup(String firmwareGroup) {
        this.firmwareGroup = firmwareGroup;
    }

    public long getGroupOwner() {
        return groupOwner;
    }

    public void setGroupOwner(long groupOwner) {
        this.groupOwner = groupOwner;
    }

    public boolean isOnLine() {
        return onLine;
    }

    public void setOnLine(boolean onLine) {
        this.onLine = onLine;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public int getCellularMode() {
        return cellularMode;
    }

    public void setCelluarMode(int cellularMode) {
        this.cellularMode = cellularMode;
    }
}
