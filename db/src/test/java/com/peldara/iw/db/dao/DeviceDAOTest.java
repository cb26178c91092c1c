/*
 * JUnit tests of DeviceDAO's add, read, update and delete calls against the Derby test database.
 * The database starts once per class and the device tables are emptied before each test. Each test
 * therefore begins with no devices and builds only what it checks, mostly devices from the device
 * helper under a fixed MAC.
 */
package com.peldara.iw.db.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.peldara.iw.db.TestDatabase;
import com.peldara.iw.model.Device;

import java.sql.Timestamp;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class DeviceDAOTest {
    private static final String MAC = "00:90:e8:00:00:01";
    /**
     * JUnit makes a new test instance for each test method, so each test gets its own DeviceDAO.
     */
    private final DeviceDAO dao = new DeviceDAO();

    @BeforeClass
    public static void startDatabase() throws Exception {
        TestDatabase.start();
    }

    @Before
    public void cleanTables() throws Exception {
        TestDatabase.clean();
    }

    /**
     * Fills only the columns the tests check, and the ports are left 0. apId lies above the int
     * range to exercise the long column, and hwId 5 matches the device_model row inserted in
     * ownerAndGroups.
     */
    private static Device device(String mac) {
        Device dev = new Device();
        dev.setMacAddress(mac);
        dev.setApId(3000000000L);
        dev.setHwId(5);
        dev.setSerialNo("1234");
        dev.setFirmwareVersion("1.2.3");
        dev.setLastConnected(new Timestamp(System.currentTimeMillis()));
        dev.setOpmode(10);
        dev.setNeedLogin(true);
        return dev;
    }

    @Test
    public void addGetListUpdateAndDeleteDevices() {
        assertTrue(dao.addDevice(device(MAC)));
        Device got = dao.getDevice(MAC);
        assertEquals(3000000000L, got.getApId());
        assertEquals("1.2.3", got.getFirmwareVersion());
        // column type is written from and read back into the operation mode
        assertEquals(10, got.getOpmode());
        assertTrue(got.isNeedLogin());
        assertEquals(1, dao.getAll().size());

        got.setFirmwareVersion("2.0");
        assertTrue(dao.updateDevice(got));
        assertEquals("2.0", dao.getDevice(MAC).getFirmwareVersion());

        // delDevice removes by MAC. The device is then added again so removeDevice can be checked
        // with the id the database gave it.
        assertTrue(dao.delDevice(MAC));
        assertNull(dao.getDevice(MAC));
        dao.addDevice(device(MAC));
        assertTrue(dao.removeDevice(dao.getDevice(MAC).getDeviceId()));
        assertTrue(dao.getAll().isEmpty());
    }

    @Test
    public void unknownMacMatchesNothing() {
        dao.addDevice(device(MAC));
        String other = "00:90:e8:ff:ff:ff";
        assertNull(dao.getDevice(other));
        // Each update with an unknown MAC returns false rather than throwing, removeDevice(-1)
        // matches no id, and the one stored device stays.
        assertFalse(dao.updatePort(DeviceDAO.Field.Data_Port, other, 5000));
        assertFalse(dao.updateTelnetPort(other, 5000));
        assertFalse(dao.updateOwner(other, 1));
        assertFalse(dao.updateWebConsolePwd(other, "pw"));
        assertFalse(dao.delDevice(other));
        assertFalse(dao.removeDevice(-1));
        assertEquals(1, dao.getAll().size());
    }

    @Test
    public void portColumns() {
        dao.addDevice(device(MAC));
        assertTrue(dao.updatePort(DeviceDAO.Field.Data_Port, MAC, 5000));
        assertTrue(dao.updateTelnetPort(MAC, 6000));
        // isPortMarked checks only the named column: 6000 is found as a telnet port but not as a
        // command port.
        assertTrue(dao.isPortMarked(DeviceDAO.Field.Telnet_Port, 6000));
        assertFalse(dao.isPortMarked(DeviceDAO.Field.Cmd_Port, 6000));

        // The data port 5000 becomes 0 while the telnet port 6000 stays, although 6000 lies
        // between the two arguments, so the call touches only the named column.
        dao.removePorts(DeviceDAO.Field.Data_Port, 6000, 7000);
        Device got = dao.getDevice(MAC);
        assertEquals(0, got.getDataPort());
        assertEquals(6000, got.getTelnetPort());
    }

    @Test
    public void ownerAndGroups() throws Exception {
        // The device_model row with hw id 5 supplies the model and firmware group for devices from
        // the helper, and the device_group row has id 42, the owner used below.
        TestDatabase.execute("INSERT INTO device_group(group_id) VALUES (42)",
                "INSERT INTO device_model(hw_id, device_model, firmware_group) VALUES (5, 'G3111', 'G31')");
        String other = "00:90:e8:00:00:02";
        dao.addDevice(device(MAC));
        dao.addDevice(device(other));
        assertTrue(dao.updateOwner(MAC, 42));

        List<Device> owned = dao.getDeviceByOwnerId(42);
        assertEquals(1, owned.size());
        assertEquals(42, owned.get(0).getGroupOwner());
        // Both group lookups take the group id as a String; a non-numeric one yields an empty list
        // instead of an exception.
        List<Device> group = dao.getDeviceByGroupTimeId("42");
        assertEquals(1, group.size());
        assertEquals("G3111", group.get(0).getDeviceModel());
        assertEquals("G31", group.get(0).getFirmwareGroup());
        List<Device> members = dao.getDeviceByGroup("42");
        assertEquals(1, members.size());
        assertEquals(MAC, members.get(0).getMacAddress());
        assertTrue(dao.getDeviceByGroupTimeId("not a number").isEmpty());
        assertTrue(dao.getDeviceByGroup("not a number").isEmpty());

        // The first delete removes the owned device and returns true. The second finds no row and
        // returns false, leaving only the other device.
        assertTrue(dao.delDeviceByOwnGroup(42));
        assertFalse(dao.delDeviceByOwnGroup(42));
        assertEquals(other, dao.getAll().get(0).getMacAddress());
    }

    @Test
    public void webConsolePassword() {
        dao.addDevice(device(MAC));
        assertTrue(dao.updateWebConsolePwd(MAC, "secret"));
        assertEquals("secret", dao.getDevice(MAC).getWebConsolePwd());
    }
}
