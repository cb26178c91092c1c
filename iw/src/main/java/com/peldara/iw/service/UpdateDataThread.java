/*
 * Runs a background loop that, once at start and then every 20 seconds, calls DeviceStore's
 * maintanceWebLoginMap and rebuilds the shared userPorts list from the device map. Before looping,
 * it schedules two timer tasks: one saves memory to the database, and one runs the firmware
 * upgrade check, each every 10 seconds after a 10-second delay. Setting stop ends the loop and
 * cancels both tasks.
 */
package com.peldara.iw.service;

import com.peldara.iw.dsci.DeviceStore;
import com.peldara.iw.model.Device;
import com.peldara.iw.model.DeviceCtrl;
import com.peldara.iw.model.ServiceForwarding;
import com.peldara.iw.model.UserPort;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

public class UpdateDataThread extends Thread {
	public static final int GENERAL_UPDATE_PERIOD_SECS = 20; // in seconds
	public static final int UPDATE_MEMORY_TO_DB_PERIOD_MSECS = 10 * 1000;
	public static final int UPDATE_MEMORY_TO_DB_DELAY_MSECS = 10 * 1000;
	public static final int UPGRADE_FW_MONITOR_PERIOD_MSECS = 10 * 1000;
	public static final int UPGRADE_FW_MONITOR_DELAY_MSECS = 10 * 1000;
	/**
	 * updateUserPort synchronizes on this list while clearing and refilling it.
	 */
	public static List<UserPort> userPorts = new ArrayList<UserPort>();
	public static List<Device> allDevicesGroupData = null;
	public static List<ServiceForwarding> allServicesData = null;
	private volatile boolean stop = false;
	private boolean first = true;
	public Timer scheduleTimer;
	public DatabaseMemoryControl dbMemCtrl;

	public UpdateDataThread() {
		scheduleTimer = new Timer();
		dbMemCtrl = new DatabaseMemoryControl();
	}

	/**
	 * An empty device map returns early, so the list keeps its previous contents.
	 */
	private void updateUserPort() {
		ConcurrentHashMap<String, DeviceCtrl> devInfoMap = DeviceStore
				.getInstance().getDeviceMap();
		if (devInfoMap.size() <= 0) {
			return;
		}

		synchronized (userPorts) {
			userPorts.clear();

			for (Map.Entry<String, DeviceCtrl> entry : devInfoMap.entrySet()) {
				DeviceCtrl devInfo = entry.getValue();
				UserPort vo = devInfo.getDeviceData().getUserPortInstance();
				userPorts.add(vo);
			}
		}
	}

	private void initialScheduler() {
		// Both tasks share one Timer thread, so a long save delays the next firmware check.
		scheduleTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				try {
					dbMemCtrl.updateMemory2Database();
				} catch (RuntimeException e) {
					e.printStackTrace(); // the next save runs on schedule
				}
			}

		}, UPDATE_MEMORY_TO_DB_DELAY_MSECS, UPDATE_MEMORY_TO_DB_PERIOD_MSECS);

		scheduleTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				DeviceStore.upgradeMonitor.firmwareUpgradeChecking();
			}

		}, UPGRADE_FW_MONITOR_DELAY_MSECS, UPGRADE_FW_MONITOR_PERIOD_MSECS);
	}

	public void run() {
		initialScheduler();

		long sec = System.currentTimeMillis();
		while (stop == false) {
			try {
				Thread.sleep(100);
			} catch (Exception e) {
				System.out.println("serviceDao.getAll() ERROR ");
				e.printStackTrace();
			}

			// Because of integer division, the period passes only after 21 whole seconds: 20.9 s
			// gives 20, which is not greater than 20.
			if ((((System.currentTimeMillis() - sec) / 1000) > GENERAL_UPDATE_PERIOD_SECS)
					|| (first == true)) {
				if (first == true) {
					first = false;
				}

				sec = System.currentTimeMillis();

				maintanceWebLogin();
				updateUserPort();
			}
		}
		// Cancelling stops future runs of both tasks; a task that is already running finishes.
		scheduleTimer.cancel();
	}

	public void maintanceWebLogin() {
		DeviceStore.getInstance().maintanceWebLoginMap();
	}

	public boolean isStop() {
		return stop;
	}

	/**
	 * The loop notices this within about 100 ms, and then cancels scheduleTimer.
	 */
	public void setStop(boolean stop) {
		this.stop = stop;
	}
}
