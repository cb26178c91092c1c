package com.peldara.iw.dsci.header.tcp;

import com.peldara.iw.dsci.DeviceStore;
import com.peldara.iw.model.UpgradeFwProc;
import com.peldara.iw.service.UpgradeFwMonitor;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * A device's firmware upgrade report. Its payload, after the two headers: the image length and the
 * index the device has received (4 bytes each, little-endian), the percent done and the status
 * (1 byte each; status 0 is done, negative failed, positive still running). Percent, index and
 * status are handed on to the UpgradeFwProc of the same MAC in the run queue.
 */
public class UpgradeFwReport {
    private final String mac;
    private int dataLength = 0;
    private int fwReceivedIndex = 0;
    private int imageFileReadIndex = 0;
    private int upgradeFWPercent = 0;
    private int upgradeStatus = 0;

    public UpgradeFwReport(String mac) {
        this.mac = mac;
    }

    /** Called under UpgradeFwMonitor.lockUpgradeRunQ. */
    private UpgradeFwProc runQueueEntry() {
        return DeviceStore.upgradeMonitor.getUpgradeFwDeviceRunQueue().get(mac);
    }

    public void initUpgradeRepo(String filePath) {
        dataLength = 0;
        fwReceivedIndex = 0;
        imageFileReadIndex = 0;
        upgradeFWPercent = 0;
        upgradeStatus = 0;
    }

    public boolean readBytes(DataInputStream dis) {
        try {
            dataLength = Integer.reverseBytes(dis.readInt());
            fwReceivedIndex = Integer.reverseBytes(dis.readInt());
            upgradeFWPercent = dis.readUnsignedByte();
            upgradeStatus = dis.readByte();
        } catch (IOException e) {
            return false;
        }
        synchronized (UpgradeFwMonitor.lockUpgradeRunQ) {
            UpgradeFwProc proc = runQueueEntry();
            if (proc != null) {
                proc.setPercent(getUpgradeFWPercent100());
                proc.setStatus(upgradeStatus);
            }
        }
        return true;
    }

    public int getDataLength() {
        return dataLength;
    }

    public int getFwReceivedIndex() {
        return fwReceivedIndex;
    }

    public int getImageFileReadIndex() {
        return imageFileReadIndex;
    }

    /** The index of the image the server has sent so far. */
    public void setImageFileReadIndex(int imageFileReadIndex) {
        this.imageFileReadIndex = imageFileReadIndex;
        synchronized (UpgradeFwMonitor.lockUpgradeRunQ) {
            UpgradeFwProc proc = runQueueEntry();
            if (proc != null) {
                proc.setSendIndex(imageFileReadIndex);
            }
        }
    }

    public int getUpgradeFWPercent() {
        return upgradeFWPercent;
    }

    /** The percent as reported, capped at 100. */
    public int getUpgradeFWPercent100() {
        return Math.min(upgradeFWPercent, 100);
    }

    public int getUpgradeStatus() {
        return upgradeStatus;
    }

    public void setUpgradeStatus(int upgradeStatus) {
        this.upgradeStatus = upgradeStatus;
    }
}
