package com.peldara.iw.service;

import com.peldara.iw.dsci.DeviceStore;
import com.peldara.iw.dsci.ProcessThreadTCP;
import com.peldara.iw.model.UpgradeFwProc;

import java.util.HashMap;

/**
 * The firmware upgrade run queue, by MAC. A caller queues an upgrade by putting an UpgradeFwProc
 * into it, under lockUpgradeRunQ.
 */
public class UpgradeFwMonitor {
    public static Object lockUpgradeRunQ = new Object();

    private final HashMap<String, UpgradeFwProc> upgradeFwDeviceRunQueue = new HashMap<String, UpgradeFwProc>();

    public HashMap<String, UpgradeFwProc> getUpgradeFwDeviceRunQueue() {
        return upgradeFwDeviceRunQueue;
    }

    /**
     * Starts each waiting upgrade whose device has a connected DSCI TCP session, and marks it
     * started so that it starts only once.
     */
    public void firmwareUpgradeChecking() {
        synchronized (lockUpgradeRunQ) {
            for (UpgradeFwProc proc : upgradeFwDeviceRunQueue.values()) {
                if (proc.getStatus() != UpgradeFwProc.WAITING) {
                    continue;
                }
                ProcessThreadTCP pt = DeviceStore.getInstance().getTcpThread(proc.getMacAddress());
                if (pt == null || !pt.isFinishConnection()) {
                    continue;
                }
                proc.setStatus(UpgradeFwProc.STARTED);
                pt.startUpgradeFirmware(proc.getFilePath(), proc.getFileLength());
            }
        }
    }
}
