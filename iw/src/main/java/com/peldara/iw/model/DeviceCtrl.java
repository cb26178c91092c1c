package com.peldara.iw.model;

import com.peldara.iw.dsci.DeviceStore;

/**
 * The live control of one device: its data, and whether the next save must insert it.
 */
public class DeviceCtrl {
    private Device deviceData;
    private boolean add2Db = false;

    public Device getDeviceData() {
        return deviceData;
    }

    public void setDeviceData(Device deviceData) {
        this.deviceData = deviceData;
    }

    public boolean isAdd2Db() {
        return add2Db;
    }

    public void setAdd2Db(boolean add2Db) {
        this.add2Db = add2Db;
    }

    /** The device is on-line while its DSCI TCP session is in the store. */
    public void updateDeviceNodeOnLineStatus() {
        deviceData.setOnLine(DeviceStore.getInstance().getTcpThread(deviceData.getMacAddress()) != null);
    }
}
