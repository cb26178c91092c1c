/*
 * Keeps the server's in-memory state in one eagerly created singleton shared by all threads.
 * Devices, services, forwardings and per-device DSCI sessions live in separate ConcurrentHashMaps,
 * and the getters hand out the live maps. Three ReentrantLocks let callers hold exclusive access
 * to the device, service or forwarding map across several calls. Web sessions are tracked by
 * last-use time and pruned by maintanceWebLoginMap.
 */
package com.peldara.iw.dsci;

import com.peldara.iw.model.Device;
import com.peldara.iw.model.DeviceCtrl;
import com.peldara.iw.model.DeviceService;
import com.peldara.iw.model.ServiceForwarding;
import com.peldara.iw.service.UpgradeFwMonitor;
import com.peldara.iw.utility.LazyLog;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The live state of the server: device controls by MAC, services and forwardings by port
 * identify, and the DSCI UDP and TCP session threads by MAC.
 */
public class DeviceStore {
    public static UpgradeFwMonitor upgradeMonitor = new UpgradeFwMonitor();

    /** Web logins idle for longer than this are dropped. */
    public static final long WEB_LOGIN_TIMEOUT_MSECS = 30 * 60 * 1000L;

    /**
     * Created when the class loads, so getInstance needs no locking and always returns this
     * object.
     */
    private static final DeviceStore instance = new DeviceStore();

    /**
     * Keyed by MAC address. Single calls on each map are atomic, but a sequence of calls is not
     * unless the caller holds the matching lock.
     */
    private final ConcurrentHashMap<String, DeviceCtrl> deviceMap = new ConcurrentHashMap<String, DeviceCtrl>();
    private final ConcurrentHashMap<String, DeviceService> serviceMap = new ConcurrentHashMap<String, DeviceService>();
    private final ConcurrentHashMap<String, ServiceForwarding> forwardingMap = new ConcurrentHashMap<String, ServiceForwarding>();
    private final ConcurrentHashMap<String, ProcessThreadUDP> threadMap = new ConcurrentHashMap<String, ProcessThreadUDP>();
    private final ConcurrentHashMap<String, ProcessThreadTCP> threadMapTcp = new ConcurrentHashMap<String, ProcessThreadTCP>();
    /** Web login, by session, to the time of its last use (ms). */
    public final ConcurrentHashMap<String, Long> webLoginMap = new ConcurrentHashMap<String, Long>();

    /**
     * The locks are separate from the maps: a put or get does not take them, so they only exclude
     * other callers that also lock. Each lock call must be matched by an unlock on the same
     * thread.
     */
    private final ReentrantLock deviceMapLock = new ReentrantLock();
    private final ReentrantLock devServMapLock = new ReentrantLock();
    private final ReentrantLock forwardingMapLock = new ReentrantLock();

    public static DeviceStore getInstance() {
        return instance;
    }

    public static void executeTime(String mac, String tag) {
        // The String source names the logger DeviceStore, and the message is logged at FINEST.
        LazyLog.trace("DeviceStore", tag + "[" + mac + "][" + System.currentTimeMillis() + "]");
    }

    public ConcurrentHashMap<String, DeviceCtrl> getDeviceMap() {
        return deviceMap;
    }

    public void setDeviceCtrl2DeviceMap(DeviceCtrl deviceCtrl) {
        // A second control for the same MAC replaces the first.
        deviceMap.put(deviceCtrl.getDeviceData().getMacAddress(), deviceCtrl);
    }

    public DeviceCtrl getDeviceCtrlFromMemory(String mac) {
        return deviceMap.get(mac);
    }

    public Device getDeviceNodeFromMemory(String mac) {
        DeviceCtrl deviceCtrl = deviceMap.get(mac);
        // Null when no control is stored for the MAC.
        return deviceCtrl == null ? null : deviceCtrl.getDeviceData();
    }

    public int getDeviceCtrlListSize() {
        return deviceMap.size();
    }

    public void lockDeviceMap() {
        deviceMapLock.lock();
    }

    public void unlockDeviceMap() {
        deviceMapLock.unlock();
    }

    public ConcurrentHashMap<String, DeviceService> getServiceMap() {
        return serviceMap;
    }

    public void setDeviceService2ServiceMap(DeviceService devServ) {
        // Keyed by port identify, so a service with the same identify replaces the stored one.
        serviceMap.put(devServ.getPortIdentify(), devServ);
    }

    public DeviceService getDeviceServiceFromMemory(String portIdentify) {
        return serviceMap.get(portIdentify);
    }

    public void lockDevServMap() {
        devServMapLock.lock();
    }

    public void unlockDevServMap() {
        devServMapLock.unlock();
    }

    public ConcurrentHashMap<String, ServiceForwarding> getForwardingMap() {
        return forwardingMap;
    }

    public void setServiceForwarding2FordingMap(ServiceForwarding forwarding) {
        forwardingMap.put(forwarding.getPortIdentify(), forwarding);
    }

    public ServiceForwarding getServiceForwardingFromFordingMap(String portIdentify) {
        return forwardingMap.get(portIdentify);
    }

    public void lockForwardingMap() {
        forwardingMapLock.lock();
    }

    public void unlockForwardingMap() {
        forwardingMapLock.unlock();
    }

    public ConcurrentHashMap<String, ProcessThreadUDP> getThreadMap() {
        return threadMap;
    }

    public ProcessThreadUDP getUDPThread(String mac) {
        return threadMap.get(mac);
    }

    public void addUDPThread(String mac, ProcessThreadUDP thread) {
        threadMap.put(mac, thread);
    }

    /** Removes the thread only while it is still the one mapped to the MAC. */
    public void removeUDPThread(String mac, ProcessThreadUDP thread) {
        // The two-argument remove deletes the entry only if it still maps to this thread, so an
        // old session that ends does not drop a newer one registered for the same MAC.
        threadMap.remove(mac, thread);
    }

    public ConcurrentHashMap<String, ProcessThreadTCP> getThreadMapTcp() {
        return threadMapTcp;
    }

    public ProcessThreadTCP getTcpThread(String mac) {
        return threadMapTcp.get(mac);
    }

    public void addTcpThread(String mac, ProcessThreadTCP thread) {
        threadMapTcp.put(mac, thread);
    }

    public void removeTcpThread(String mac) {
        // Unlike removeUDPThread, this removes whatever TCP thread is mapped to the MAC.
        threadMapTcp.remove(mac);
    }

    /** Stops the device's DSCI TCP and UDP threads; each leaves the store as it ends. */
    public void stopAllConnection(String mac) {
        // Only sets each thread's stop flag. It neither waits for the threads nor removes them, so
        // the maps may still hold them right after the call.
        ProcessThreadTCP tcp = threadMapTcp.get(mac);
        if (tcp != null) {
            tcp.stop = true;
        }
        ProcessThreadUDP udp = threadMap.get(mac);
        if (udp != null) {
            udp.stop = true;
        }
    }

    public void maintanceWebLoginMap() {
        long now = System.currentTimeMillis();
        // Removing through the values view deletes the whole entry. With the 1,800,000 ms timeout,
        // a session last used at 1,000,000 is dropped when now is 2,800,001 but kept at exactly
        // 2,800,000.
        webLoginMap.values().removeIf(lastUse -> now - lastUse > WEB_LOGIN_TIMEOUT_MSECS);
    }
}
