package com.peldara.iw;

import static org.junit.Assert.fail;

import com.peldara.iw.db.TestDatabase;
import com.peldara.iw.dsci.DeviceStore;
import com.peldara.iw.dsci.ProcessThreadTCP;
import com.peldara.iw.service.SocketStart;

import devicestub.DeviceStub;

import java.io.File;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.BeforeClass;

/**
 * Base of the tests that run the server: starts Derby and the server through SocketStart.main,
 * once per test JVM, on free ports, and device stand-ins against it, stopped after each test.
 */
public abstract class TestServer {
    public static final int IDLE_TIMEOUT_SECS = 3;
    private static int tcpPort;
    private static int udpPort;
    private static int telnetProxyPort;
    private static int behindProxyPort;
    /**
     * Guards start, which runs for each test class, so the server starts only once per JVM.
     * synchronized keeps two classes from racing on it.
     */
    private static boolean started = false;

    private final List<DeviceStub> devices = new ArrayList<DeviceStub>();

    @BeforeClass
    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        TestDatabase.start();
        tcpPort = freePort();
        telnetProxyPort = freePort();
        behindProxyPort = freePort();
        // The UDP port comes from a DatagramSocket because freePort checks only TCP. The socket is
        // closed again so the server can bind that number.
        try (DatagramSocket s = new DatagramSocket(0)) {
            udpPort = s.getLocalPort();
        }
        File temp = new File("target/ocm-temp");
        temp.mkdirs();
        System.setProperty("ocm.tempFilePath", temp.getAbsolutePath());
        System.setProperty("ocm.dsciTcpPort", "" + tcpPort);
        System.setProperty("ocm.dsciUdpPort", "" + udpPort);
        System.setProperty("ocm.telnetProxyPort", "" + telnetProxyPort);
        System.setProperty("ocm.behindProxyPort", "" + behindProxyPort);
        System.setProperty("ocm.dataConnectionIdleTimeout", "" + IDLE_TIMEOUT_SECS);
        Thread main = new Thread(() -> {
            try {
                SocketStart.main(new String[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        // SocketStart.main keeps looping while its channel is open, so this thread is a daemon and
        // does not keep the JVM alive after the tests.
        main.setDaemon(true);
        main.start();
        started = true;
    }

    public static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @After
    public void stopDevices() {
        // JUnit makes a new instance for each test, so this closes only the stubs that test
        // created through device.
        devices.forEach(DeviceStub::close);
    }

    /** A device stand-in for this server, stopped after the test; not yet started. */
    public DeviceStub device(String mac) {
        DeviceStub device = new DeviceStub();
        devices.add(device);
        device.tcpPort = tcpPort;
        device.udpPort = udpPort;
        device.telnetProxyPort = telnetProxyPort;
        device.behindProxyPort = behindProxyPort;
        device.mac = DeviceStub.parseMac(mac);
        return device;
    }

    /**
     * Polls every 20 ms for up to 40 seconds. fail throws an AssertionError, which ends the loop.
     */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 40000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /**
     * Waits for a DSCI TCP session of the MAC other than previous that has finished its opening
     * (capability, then MAC) and is idle.
     */
    public static ProcessThreadTCP session(String mac, ProcessThreadTCP previous) throws InterruptedException {
        waitFor("session of " + mac, () -> {
            ProcessThreadTCP pt = DeviceStore.getInstance().getTcpThread(mac);
            // Comparing with previous lets a test wait for the session that replaces one it
            // already holds, after a reconnect.
            return pt != null && pt != previous && pt.getDeviceCability() == 1 && pt.getStatus() == -2;
        });
        Thread.sleep(100); // the MAC answer
        return DeviceStore.getInstance().getTcpThread(mac);
    }
}
