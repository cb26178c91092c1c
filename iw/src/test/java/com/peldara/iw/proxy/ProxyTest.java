/*
 * Runs user TCP connections through the server's telnet proxy and behind proxy to DeviceStub
 * devices, which echo back whatever they receive. Each test gives the device a free port, sends
 * the enable command on its session and waits until the proxy side exists. It then connects as a
 * user, checks the echo, and checks the state left once the user goes. The behind proxy's
 * accept-thread map, keyed by port identify, shows whether a relay is running; the stub joins that
 * proxy by sending its port identify and a newline.
 */
package com.peldara.iw.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.peldara.iw.TestServer;
import com.peldara.iw.db.TestDatabase;
import com.peldara.iw.dsci.DeviceStore;
import com.peldara.iw.dsci.ProcessThreadTCP;
import com.peldara.iw.model.Device;
import com.peldara.iw.model.DeviceService;
import com.peldara.iw.model.ServiceForwarding;
import com.peldara.iw.service.DatabaseMemoryControl;
import com.peldara.iw.service.SocketStart;

import devicestub.DeviceStub;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.Map;

import org.junit.Test;

public class ProxyTest extends TestServer {
    private final DeviceStore store = DeviceStore.getInstance();
    /**
     * Taken from SocketStart for each test instance; the tests only read it to watch relays appear
     * and go away.
     */
    private final Map<String, ClientAcceptWorkThread> threads = SocketStart.getBehindProxy().getAcceptThread().getThreadsMap();

    /** Starts a device with the port identify of its data connection, and waits for its session. */
    private ProcessThreadTCP connect(String mac, String portIdentify) throws Exception {
        DeviceStub device = device(mac);
        device.portIdentify = portIdentify;
        device.start();
        return session(mac, null);
    }

    /**
     * Retries the connect up to 102 times, 50 ms apart (about 5 s), because the proxy port may not
     * listen yet. The 10 s read timeout stops any read that never gets an answer.
     */
    private static Socket user(int port) throws Exception {
        for (int i = 0;; i++) {
            try {
                Socket s = new Socket("localhost", port);
                s.setSoTimeout(10000);
                return s;
            } catch (IOException e) {
                if (i > 100) {
                    throw e;
                }
                Thread.sleep(50);
            }
        }
    }

    /**
     * Sends the text and reads exactly that many bytes back, looping because one read may return
     * only part of them. text.length() counts chars, which matches the byte count only for ASCII
     * text such as these tests use.
     */
    private static String echo(Socket user, String text) throws IOException {
        user.getOutputStream().write(text.getBytes("UTF-8"));
        byte[] back = new byte[text.length()];
        InputStream in = user.getInputStream();
        for (int n = 0; n < back.length;) {
            n += in.read(back, n, back.length - n);
        }
        return new String(back, "UTF-8");
    }

    /**
     * Registers a DeviceService under its port identify; the tests pair kind 1 with the device's
     * data port and kind 2 with its command port.
     */
    private DeviceService service(String mac, String portIdentify, int kind) {
        DeviceService devServ = new DeviceService();
        devServ.setMacAddress(mac);
        devServ.setPortIdentify(portIdentify);
        devServ.setKind(kind);
        store.setDeviceService2ServiceMap(devServ);
        return devServ;
    }

    @Test
    public void telnetRelaysTheConsoleUntilTheUserLeaves() throws Exception {
        String mac = "00:90:e8:20:00:01";
        // No port identify, because this device only uses the telnet proxy.
        ProcessThreadTCP pt = connect(mac, "");
        int port = freePort();
        store.getDeviceNodeFromMemory(mac).setTelnetPort(port);

        // The stub answers IW command 3 and connects its console to the telnet proxy port, sending
        // its MAC first. The connection is then expected to appear under that MAC.
        pt.sendEnableProxyTelnet();
        waitFor("telnet connection", () -> TelnetProxyServer.connectionMap.containsKey(mac));
        Socket user = user(port);
        assertEquals("show version\r\n", echo(user, "show version\r\n"));
        assertTrue(pt.isTelnetEnable());

        // Closing the user side is expected to remove the telnet connection and turn telnet off on
        // the session.
        user.close();
        waitFor("telnet off", () -> !TelnetProxyServer.connectionMap.containsKey(mac) && !pt.isTelnetEnable());

        pt.sendEnableProxyTelnet();
        waitFor("telnet connection again", () -> TelnetProxyServer.connectionMap.containsKey(mac));
        user = user(port);
        assertEquals("ls\r\n", echo(user, "ls\r\n"));
        // Lingering with 0 s makes close send a TCP reset instead of a normal FIN, so this second
        // round checks the reset path.
        user.setSoLinger(true, 0); // the user's connection resets
        user.close();
        waitFor("telnet off after the reset", () -> !TelnetProxyServer.connectionMap.containsKey(mac) && !pt.isTelnetEnable());
    }

    @Test
    public void dataRelaysBothWaysWhileTheServiceIsConnected() throws Exception {
        String mac = "00:90:e8:20:00:02";
        DeviceService devServ = service(mac, "svc-data", 1);
        ProcessThreadTCP pt = connect(mac, "svc-data");
        int port = freePort();
        store.getDeviceNodeFromMemory(mac).setDataPort(port);

        pt.sendEnableTcpProxy();
        waitFor("accept thread", () -> threads.containsKey("svc-data"));
        Socket user = user(port);
        assertEquals("ping", echo(user, "ping"));
        // While a user is relayed the service status is expected to be 2. Once the user leaves, it
        // is expected back at 1 and the accept thread gone.
        assertEquals(2, devServ.getStatus());

        user.close();
        waitFor("relay ends", () -> devServ.getStatus() == 1 && !threads.containsKey("svc-data"));
    }

    @Test
    public void saveStoresForwardingStatusFromTheProxy() throws Exception {
        String mac = "00:90:e8:20:00:03";
        ServiceForwarding forwarding = new ServiceForwarding();
        forwarding.setMacAddress(mac);
        forwarding.setPortIdentify("fwd-save");
        forwarding.setUniqueId(7);
        forwarding.setPort(freePort());
        forwarding.setAdd2Db(true);
        store.setServiceForwarding2FordingMap(forwarding);
        ProcessThreadTCP pt = connect(mac, "fwd-save");
        DatabaseMemoryControl save = new DatabaseMemoryControl();
        String status = "SELECT status FROM service_forwarding WHERE port_identify = 'fwd-save'";

        // The status is expected to stay 0 over two saves made before any relay exists.
        save.updateMemory2Database();
        save.updateMemory2Database();
        assertEquals(0, TestDatabase.queryValue(status));

        // The saved status is expected to follow the relay: 1 while an accept thread waits, 2 with
        // a user connected, and 0 again once the relay ends.
        pt.sendEnableTcpProxy();
        waitFor("accept thread", () -> threads.containsKey("fwd-save"));
        save.updateMemory2Database();
        assertEquals(1, TestDatabase.queryValue(status));

        Socket user = user(forwarding.getPort());
        waitFor("user", () -> threads.get("fwd-save").isUserConnected());
        save.updateMemory2Database();
        assertEquals(2, TestDatabase.queryValue(status));

        user.close();
        waitFor("relay ends", () -> !threads.containsKey("fwd-save"));
        save.updateMemory2Database();
        assertEquals(0, TestDatabase.queryValue(status));
    }

    @Test
    public void silentRelayEndsAfterTheIdleTimeout() throws Exception {
        String mac = "00:90:e8:20:00:04";
        service(mac, "svc-cmd", 2);
        ProcessThreadTCP pt = connect(mac, "svc-cmd");
        Device dev = store.getDeviceNodeFromMemory(mac);
        dev.setCmdPort(freePort());

        pt.sendEnableTcpProxy();
        waitFor("accept thread", () -> threads.containsKey("svc-cmd"));
        Socket user = user(dev.getCmdPort());
        long start = System.currentTimeMillis();
        // The user sends nothing and the stub only echoes input, so read returns -1 only when the
        // server closes the idle relay; 200 ms of slack allows for timing. The socket's 10 s read
        // timeout would throw first if TestServer.IDLE_TIMEOUT_SECS were 10 or more.
        assertEquals(-1, user.getInputStream().read());
        assertTrue(System.currentTimeMillis() - start >= TestServer.IDLE_TIMEOUT_SECS * 1000 - 200);
        user.close();
    }
}
