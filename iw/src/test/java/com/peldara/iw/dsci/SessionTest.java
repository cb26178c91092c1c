/*
 * Runs DSCI sessions end to end against DeviceStub devices on the test server. Each test starts a
 * device by MAC, waits for its ProcessThreadTCP session and sends commands, then checks the shared
 * DeviceStore, the device's fields or the database. Every test uses its own MAC and its own
 * service and forwarding keys, because the store instance is shared. Saving and loading are done
 * by calling DatabaseMemoryControl directly, and asynchronous results are polled with waitFor.
 * Expected values follow the stub's defaults: firmware 0x01020300, serial 1234, RSSI -70 and
 * cellular mode 8.
 */
package com.peldara.iw.dsci;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.peldara.iw.OcmConfig;
import com.peldara.iw.TestServer;
import com.peldara.iw.db.TestDatabase;
import com.peldara.iw.model.Device;
import com.peldara.iw.model.DeviceCtrl;
import com.peldara.iw.model.UpgradeFwProc;
import com.peldara.iw.service.DatabaseMemoryControl;
import com.peldara.iw.service.UpdateDataThread;
import com.peldara.iw.service.UpgradeFwMonitor;

import devicestub.DeviceStub;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;

public class SessionTest extends TestServer {
    private final DeviceStore store = DeviceStore.getInstance();

    /**
     * Returns the single value the query yields for the row with that MAC. With count(*) it counts
     * the rows, so 1 means the device was saved once and not duplicated.
     */
    private static Object column(String column, String mac) throws Exception {
        return TestDatabase.queryValue("SELECT " + column + " FROM device WHERE mac_address = '" + mac + "'");
    }

    @Test
    public void newDeviceIsOnLineAndSavedOnceWithItsKeepAlive() throws Exception {
        String mac = "00:90:e8:10:00:01";
        device(mac).start();
        ProcessThreadTCP pt = session(mac, null);
        Device dev = store.getDeviceNodeFromMemory(mac);
        // The stub's firmware number 0x01020300 reads as "1.2.3", with its trailing zero byte
        // dropped, and its serial 1234 becomes the text "1234".
        assertEquals("1.2.3", dev.getFirmwareVersion());
        assertEquals("1234", dev.getSerialNo());
        assertTrue(dev.isOnLine());

        DatabaseMemoryControl save = new DatabaseMemoryControl();
        save.updateMemory2Database();
        assertEquals(1, column("count(*)", mac));
        assertEquals("1.2.3", column("firmware_ver", mac));

        // Sets the last alive check 31 s into the past. The test expects this to bring a
        // keep-alive, which the stub answers with RSSI -70 and mode 8.
        pt.setAliveCheck(System.currentTimeMillis() - 31000);
        waitFor("keep-alive", () -> dev.getRssi() == -70);
        // A second save must update the same row: the count stays 1 while rssi, cellular_mode and
        // on_line take the keep-alive's values.
        save.updateMemory2Database();
        assertEquals(1, column("count(*)", mac));
        assertEquals(-70, column("rssi", mac));
        assertEquals(8, column("cellular_mode", mac));
        assertEquals(1, column("on_line", mac));
    }

    @Test
    public void periodicSavesGoOnAfterASaveFails() throws Exception {
        // Counts calls to the overridden save; the first call throws as a lost database connection
        // would.
        AtomicInteger saves = new AtomicInteger();
        UpdateDataThread updater = new UpdateDataThread();
        updater.dbMemCtrl = new DatabaseMemoryControl() {
            @Override
            public void updateMemory2Database() {
                if (saves.incrementAndGet() == 1) {
                    throw new IllegalStateException("database connection lost");
                }
            }
        };
        updater.start();
        // A second call shows the updater thread kept running after the exception in its first
        // save.
        waitFor("the save after the failed one", () -> saves.get() == 2);
        updater.setStop(true);
    }

    /**
     * Stores a device that needs login, with the given web-console password, before its session
     * starts, then gives the stub its own password. The stub accepts a login only when it receives
     * the MD5 of its password followed by its challenge id, so the test expects success only when
     * the two passwords match.
     */
    private ProcessThreadTCP loginSession(String mac, String storedPassword, String devicePassword) throws Exception {
        DeviceCtrl devCtrl = new DeviceCtrl();
        devCtrl.setDeviceData(new Device());
        devCtrl.getDeviceData().setMacAddress(mac);
        devCtrl.getDeviceData().setNeedLogin(true);
        devCtrl.getDeviceData().setWebConsolePwd(storedPassword);
        store.setDeviceCtrl2DeviceMap(devCtrl);
        DeviceStub device = device(mac);
        device.password = devicePassword;
        device.start();
        return session(mac, null);
    }

    @Test
    public void loginAndTestLoginNeedTheWebConsolePassword() throws Exception {
        ProcessThreadTCP right = loginSession("00:90:e8:10:00:02", "secret", "secret");
        ProcessThreadTCP wrong = loginSession("00:90:e8:10:00:03", "secret", "other");
        assertTrue(right.isLoginSuccess());
        assertFalse(wrong.isLoginSuccess());

        // A test login on each open session must give the same results as the first login.
        right.sendTestLogin();
        wrong.sendTestLogin();
        waitFor("test logins", () -> right.isFinishCheckLogin() && wrong.isFinishCheckLogin());
        assertTrue(right.isLoginSuccess());
        assertFalse(wrong.isLoginSuccess());

        // Only the stored password changes; the stub still hashes "secret", so the next test login
        // is expected to fail.
        store.getDeviceNodeFromMemory("00:90:e8:10:00:02").setWebConsolePwd("changed");
        right.sendTestLogin();
        waitFor("test login after the change", right::isFinishCheckLogin);
        assertFalse(right.isLoginSuccess());
    }

    @Test
    public void loadBringsRowsBackOffLineWithServicesStopped() throws Exception {
        String mac = "00:90:e8:10:00:04";
        TestDatabase.clean();
        // The rows say the device is online and the service and forwarding have status 2. After
        // loading, the device is expected off line and the service status 0 with its kind 1 kept.
        // isAdd2Db is expected to be false for both the device and the forwarding.
        TestDatabase.execute("INSERT INTO device(mac_address, firmware_ver, on_line) VALUES ('" + mac + "', '2.0', 1)",
                "INSERT INTO device_service(port_identify, mac_address, serial_port_number, kind, status) VALUES ('svc-load', '" + mac + "', 1, 1, 2)",
                "INSERT INTO service_forwarding(port_identify, mac_address, unique_id, port, status) VALUES ('fwd-load', '" + mac + "', 7, 4100, 2)");
        new DatabaseMemoryControl().loadDatabase2Memory();

        DeviceCtrl devCtrl = store.getDeviceCtrlFromMemory(mac);
        assertEquals("2.0", devCtrl.getDeviceData().getFirmwareVersion());
        assertFalse(devCtrl.getDeviceData().isOnLine());
        assertFalse(devCtrl.isAdd2Db());
        assertEquals(0, store.getDeviceServiceFromMemory("svc-load").getStatus());
        assertEquals(1, store.getDeviceServiceFromMemory("svc-load").getKind());
        assertEquals(7, store.getServiceForwardingFromFordingMap("fwd-load").getUniqueId());
        assertFalse(store.getServiceForwardingFromFordingMap("fwd-load").isAdd2Db());
    }

    /**
     * Writes a zero-filled image of the given length and queues an UpgradeFwProc for the MAC. The
     * run queue is changed only while holding UpgradeFwMonitor.lockUpgradeRunQ.
     */
    private static UpgradeFwProc queueUpgrade(String mac, int length) throws Exception {
        File image = File.createTempFile("image", ".rom");
        image.deleteOnExit();
        Files.write(image.toPath(), new byte[length]);
        UpgradeFwProc proc = new UpgradeFwProc(mac, image.getPath(), length);
        synchronized (UpgradeFwMonitor.lockUpgradeRunQ) {
            DeviceStore.upgradeMonitor.getUpgradeFwDeviceRunQueue().put(mac, proc);
        }
        return proc;
    }

    @Test
    public void firmwareUpgradeStartsOnceAndRunsToTheEnd() throws Exception {
        String mac = "00:90:e8:10:00:05";
        UpgradeFwProc proc = queueUpgrade(mac, 4000);
        DeviceStore.upgradeMonitor.firmwareUpgradeChecking();
        assertEquals(UpgradeFwProc.WAITING, proc.getStatus()); // no session yet

        device(mac).start();
        ProcessThreadTCP pt = session(mac, null);
        DeviceStore.upgradeMonitor.firmwareUpgradeChecking();
        // With 4000 bytes the stub reads four chunks of 1000 and reports 25, 50, 75 and 100
        // percent, the last with its done byte 0. The test waits for percent 100 and status 0,
        // then expects sendIndex to reach all 4000 bytes.
        waitFor("upgrade done", () -> proc.getStatus() == 0 && proc.getPercent() == 100);
        assertEquals(4000, proc.getSendIndex());

        // the server ends the session after the upgrade; the next one does not upgrade again
        ProcessThreadTCP next = session(mac, pt);
        DeviceStore.upgradeMonitor.firmwareUpgradeChecking();
        assertFalse(next.isUpgradingFirmware());
        assertEquals(0, proc.getStatus());
    }

    @Test
    public void deviceDroppingMidUpgradeEndsWithDisconnectStatus() throws Exception {
        String mac = "00:90:e8:10:00:06";
        DeviceStub device = device(mac);
        device.start();
        session(mac, null);
        // Here the session already exists when the upgrade is queued, so the first check is
        // expected to start it.
        UpgradeFwProc proc = queueUpgrade(mac, 4000);
        DeviceStore.upgradeMonitor.firmwareUpgradeChecking();
        // The stub pauses 200 ms before each progress report, so it is still in the middle of the
        // image when it is closed after the first report.
        waitFor("first progress report", () -> proc.getPercent() > 0);
        device.close();
        // -98 is the status expected for an upgrade whose device dropped.
        waitFor("disconnect status", () -> proc.getStatus() == -98);
    }

    @Test
    public void exportWritesTheConfigurationAndImportIsAccepted() throws Exception {
        String mac = "00:90:e8:10:00:07";
        DeviceStub device = device(mac);
        device.config = "[serial]\nbaud=115200\n";
        device.start();
        ProcessThreadTCP pt = session(mac, null);

        pt.sendConfExport();
        waitFor("export", pt::isReadyToDownloadConf);
        // The export file is named by the MAC's hex digits without colons, under
        // OcmConfig.TEMP_FILE_PATH, and must hold the stub's config text exactly.
        File exported = new File(OcmConfig.TEMP_FILE_PATH + "0090e8100007.txt");
        assertEquals(device.config, new String(Files.readAllBytes(exported.toPath()), "UTF-8"));
        assertEquals(0, pt.getConfigStatus());

        byte[] imported = "[serial]\nbaud=9600\n".getBytes("UTF-8");
        // The stub reads the import length from bytes 4 to 7 of the IW body, little endian, then
        // reads exactly that many bytes into importedConfig.
        pt.sendImportConf(imported);
        waitFor("import result", () -> pt.getImportResult() == 1);
        assertArrayEquals(imported, device.importedConfig);
        byte[] large = new byte[32 << 20]; // more than one write on the session's socket takes
        pt.sendImportConf(large);
        waitFor("large import result", () -> pt.getImportResult() == 1);
        assertEquals(large.length, device.importedConfig.length);

        // A keep-alive still answered after the 32 MiB import shows the session kept working once
        // the large write had finished.
        pt.setAliveCheck(System.currentTimeMillis() - 31000);
        waitFor("keep-alive after the import", () -> store.getDeviceNodeFromMemory(mac).getRssi() == -70);
    }

    @Test
    public void exportEndsOnTimeoutOrWhenTheDeviceDrops() throws Exception {
        String mac = "00:90:e8:10:00:0a";
        DeviceStub device = device(mac);
        // An empty config: the stub announces a length of 0 and sends no text, and the test
        // expects this export to end only by timeout, with status -3.
        device.config = "";
        device.start();
        ProcessThreadTCP pt = session(mac, null);
        DeviceStub dropping = device("00:90:e8:10:00:0b");
        dropping.start();
        ProcessThreadTCP dropped = session("00:90:e8:10:00:0b", null);

        pt.sendConfExport();
        dropped.sendConfExport();
        // Both exports are expected at status 2 before any text arrives. The stub waits 300 ms
        // after sending the length, which leaves time to close one device first.
        waitFor("exports started", () -> pt.getConfigStatus() == 2 && dropped.getConfigStatus() == 2);
        dropping.close(); // before its configuration text follows
        long start = System.currentTimeMillis();
        waitFor("dropped session ends", dropped::isDead);
        assertTrue(System.currentTimeMillis() - start < 10000); // well before the export timeout
        assertFalse(dropped.isInExportProcess());
        String exported = new File(OcmConfig.TEMP_FILE_PATH + "0090e810000b.txt").getCanonicalPath();
        // Each /proc/self/fd entry is a symbolic link to what that descriptor of this process has
        // open. A count of 0 therefore means the dropped session left the export file closed; this
        // check needs Linux's procfs.
        assertEquals(0, Files.list(Paths.get("/proc/self/fd")).filter(fd -> {
            try {
                return Files.readSymbolicLink(fd).toString().equals(exported);
            } catch (IOException e) {
                return false; // closed meanwhile
            }
        }).count());

        waitFor("export timeout", () -> pt.getConfigStatus() == -3);
        assertFalse(pt.isInExportProcess());
    }

    @Test
    public void restartReconnectsAndResetEndsTheSession() throws Exception {
        String mac = "00:90:e8:10:00:08";
        DeviceStub device = device(mac);
        device.start();
        ProcessThreadTCP first = session(mac, null);

        // The stub answers restart and then leaves serve, closing its socket, and reconnects one
        // second later. That gives a second session, and the device counts 2 sessions.
        first.sendRestartSystem();
        ProcessThreadTCP second = session(mac, first);
        waitFor("first session ends", first::isDead);
        assertEquals(2, device.sessions);

        // The stub answers reset and keeps reading. The test expects the server to end the
        // session, after which the stub reconnects for its third session.
        second.sendResetConnection();
        waitFor("reset ends the session", second::isDead);
        session(mac, second);
        assertEquals(3, device.sessions);
    }

    @Test
    public void dataProxyCommandsAreAnswered() throws Exception {
        String mac = "00:90:e8:10:00:09";
        device(mac).start();
        ProcessThreadTCP pt = session(mac, null);
        // The flag is cleared before each command, so an answer left over from the previous
        // command cannot pass the wait at once.
        for (Runnable command : new Runnable[] { pt::sendEnableRealCOM, pt::sendEnableRFC2217, pt::sendEnableTcpProxyStop }) {
            pt.setDataProxyEnable(false);
            command.run();
            waitFor("data proxy answer", pt::isDataProxyEnable);
        }
    }
}
