package com.peldara.iw.model;

/**
 * One firmware upgrade in the monitor's run queue. Status: WAITING until the monitor starts it,
 * positive while it runs, 0 when the device reports success, negative on failure (-98: the
 * device disconnected during the upgrade).
 */
public class UpgradeFwProc {
    public static final int WAITING = -1;
    public static final int STARTED = 1;

    private final String macAddress;
    private final String filePath;
    private final int fileLength;
    private int percent = 0;
    private int sendIndex = 0;
    private int status = WAITING;

    public UpgradeFwProc(String macAddress, String filePath, int fileLength) {
        this.macAddress = macAddress;
        this.filePath = filePath;
        this.fileLength = fileLength;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public String getFilePath() {
        return filePath;
    }

    public int getFileLength() {
        return fileLength;
    }

    public int getPercent() {
        return percent;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    public int getSendIndex() {
        return sendIndex;
    }

    public void setSendIndex(int sendIndex) {
        this.sendIndex = sendIndex;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
