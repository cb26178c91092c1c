/*
 * Reads and writes device rows for the Device model. Reads go to DEVICE_MODEL_VIEW or
 * DEVICE_GROUP_VIEW, and setDevice turns each row into a Device; writes go to the device table,
 * keyed by mac_address, device_id or OWNER. Each instance method opens its own DbUtil, uses its
 * pooled connection and closes it in finally, and after logging a failure it returns false, null
 * or an empty list. The static batch methods instead work on a connection the caller owns: prepare
 * a statement once, queue devices with addDeviceBatch or updateDeviceBatch, then send them with
 * executeBatchAndCommit. Both batch methods share setDeviceParameters for parameters 1 to 16.
 */
package com.peldara.iw.db.dao;

import com.peldara.iw.db.DbUtil;
import com.peldara.iw.model.Device;
import com.peldara.iw.utility.LazyLog;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class DeviceDAO {

    /**
     * Names of the three port columns. Callers pass them as portName, serialProt or field, which
     * are concatenated into SQL, and setDevice reads columns by the same names.
     */
    public static class Field {
        public final static String Telnet_Port = "TELNET_PORT";

        public final static String Data_Port = "DATA_PORT";

        public final static String Cmd_Port = "CMD_PORT";

    }

    /**
     * Maps every row of the view. A row that setDevice cannot map is added as null, and a
     * SQLException part way through returns the rows read so far.
     */
    public List<Device> getAll() {
        DbUtil dbu = new DbUtil();

        List<Device> list = new ArrayList<Device>();
        try {

            ResultSet rs1 = dbu.query("select * from DEVICE_MODEL_VIEW");

            while (rs1.next()) {
                list.add(setDevice(rs1));
            }

            rs1.close();

        } catch (SQLException e) {
            LazyLog.warning(this, e.toString());
        } finally {
            dbu.close();
        }
        return list;
    }

    /**
     * Binds parameters 1 to 16 in the column order of addDevice's INSERT, which updateDevice and
     * the batch statements share.
     */
    private static void setDeviceParameters(PreparedStatement ps, Device dev) throws SQLException {
        ps.setLong(1, dev.getApId());
        ps.setInt(2, dev.getHwId());
        ps.setString(3, dev.getSerialNo());
        ps.setString(4, dev.getFirmwareVersion());
        ps.setString(5, dev.getWanIP());
        ps.setString(6, dev.getLanIP());
        ps.setString(7, dev.getMacAddress());
        ps.setString(8, dev.getServerName());
        ps.setTimestamp(9, dev.getLastConnected());
        ps.setInt(10, dev.getOpmode());
        ps.setString(11, dev.getWebConsolePwd());
        // need_login is stored as 1 or 0; setDevice reads any nonzero value back as true.
        if (dev.isNeedLogin()) {
            ps.setInt(12, 1);
        } else {
            ps.setInt(12, 0);
        }
        ps.setInt(13, dev.getDataPort());
        ps.setInt(14, dev.getCmdPort());
        ps.setInt(15, dev.getTelnetPort());
        ps.setInt(16, dev.getCapbility());
    }

    public static PreparedStatement prepareAddDeviceStatement(Connection conn) throws SQLException {
        // The 16 placeholders follow this column order, and setDeviceParameters uses the same
        // indexes. Keep it in step with updateDevice, which uses the same order for 1 to 16.
        String sql = "INSERT INTO device(ap_id,hw_id,serial_no,firmware_ver,wan_ip,lan_ip,mac_address,server_name,last_connected,type,web_console_password,need_login,data_port,cmd_port,telnet_port,capbility) "
                    + "VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
        // Nothing here closes the returned statement, so the caller closes it after its last
        // batch.
        return conn.prepareStatement(sql);
    }

    /**
     * Queues one insert; it reaches the database at the next executeBatchAndCommit.
     */
    public static boolean addDeviceBatch(PreparedStatement ps, Device dev) throws SQLException {
        setDeviceParameters(ps, dev);
        // Always returns true; a binding error comes out as a SQLException instead.
        ps.addBatch();
        return true;
    }

    /**
     * Matches on mac_address, since a device first saved from memory has no device_id yet, and
     * also writes the live on-line status, RSSI and cellular mode.
     */
    public static PreparedStatement prepareUpdateDeviceStatement(Connection conn) throws SQLException {
        return conn.prepareStatement("UPDATE device SET ap_id = ?, hw_id = ?, serial_no = ?, firmware_ver = ?, "
                + "wan_ip = ?, lan_ip = ?, mac_address = ?, server_name = ?, last_connected = ?, type = ?, "
                + "web_console_password = ?, need_login = ?, data_port = ?, cmd_port = ?, telnet_port = ?, capbility = ?, "
                + "on_line = ?, rssi = ?, cellular_mode = ? WHERE mac_address = ?");
    }

    /**
     * Parameters 17 to 19 carry the live fields that the add statement does not write. Parameter
     * 20 repeats the MAC from parameter 7, so mac_address is rewritten with its own value.
     * executeBatchAndCommit ignores the per-row counts, so a device whose MAC matches no row goes
     * unnoticed.
     */
    public static boolean updateDeviceBatch(PreparedStatement ps, Device dev) throws SQLException {
        setDeviceParameters(ps, dev);
        ps.setInt(17, dev.isOnLine() ? 1 : 0);
        ps.setInt(18, dev.getRssi());
        ps.setInt(19, dev.getCellularMode());
        ps.setString(20, dev.getMacAddress());
        ps.addBatch();
        return true;
    }

    /**
     * Sends the queued batch and commits it; on failure the batch is rolled back. With last set,
     * the connection goes back to auto-commit before it returns to the pool.
     */
    public static void executeBatchAndCommit(Connection conn, PreparedStatement ps, boolean last) {
        try {
            ps.executeBatch();
            // JDBC commit needs auto-commit off, so the caller turns it off on conn before
            // queuing.
            conn.commit();
        } catch (SQLException e) {
            LazyLog.warning("DeviceDAO", "executeBatchAndCommit " + e.toString());
            try {
                // Rolling back discards the whole batch, so no device queued with it is written,
                // even if only one row failed.
                conn.rollback();
            } catch (SQLException e1) {
                LazyLog.warning("DeviceDAO", "rollback " + e1.toString());
            }
        }
        // Without last, auto-commit stays off, so the next batch on the same connection is its own
        // transaction; for three batches, pass last only with the third.
        if (last) {
            try {
                conn.setAutoCommit(true);
            } catch (SQLException e) {
                LazyLog.warning("DeviceDAO", "setAutoCommit " + e.toString());
            }
        }
    }

    /**
     * Inserts one row with the same 16 columns as the batch insert. Returns true only when the
     * insert reports an affected row, and false when no connection is available or a SQLException
     * is thrown.
     */
    public boolean addDevice(Device dev) {
        DbUtil dbu = new DbUtil();
        Connection conn = null;
        System.out.println("addDevice" + dev.getMacAddress());
        try {
            conn = dbu.getConnection();

            if (conn == null) {
                return false;
            }

            PreparedStatement ps = prepareAddDeviceStatement(conn);
            setDeviceParameters(ps, dev);
            if (ps.executeUpdate() != 0) {
                ps.close();
                conn.close();
                // 控制台打印
                System.out.println("addDevice success" + dev.getMacAddress());
                return true;
            }
            ps.close();
        } catch (SQLException e) {
            LazyLog.warning(this, e.toString());
            return false;
        } finally {
            dbu.close();
        }
        return false;
    }

    public boolean updatePort(String portName, String MAC, int newPort) {
        DbUtil dbu = new DbUtil();
        Connection conn = null;
        try {
            conn = dbu.getConnection();
            // portName becomes the column to set, so it must be a column name such as a Field
            // constant; updatePort(Field.Data_Port, mac, 5001) runs UPDATE device SET DATA_PORT =
            // ? with 5001 for that MAC. Returns false when no row matches or anything throws,
            // including a null connection.
            String sql = "UPDATE device SET " + portName
                    + " = ? where mac_address = ?";
            PreparedStatement pstmt = conn.prepareStatement(sql);
            pstmt.setInt(1, newPort);
            pstmt.setString(2, MAC);
            if (pstmt.executeUpdate() <= 0) {
                return false;
            }

        } catch (Exception e) {
            LazyLog.warning(this, e.toString());
            return false;
        } finally {
            dbu.close();
        }

        return true;
    }

    /**
     * 更新device表中设备的OWNER属性
     * 
     * @param MAC
     * @param owner_timeId
     * 
     * @return result;
     * 
     */
    public boolean updateOwner(String MAC, long owner_timeId) {
        DbUtil dbu = new DbUtil();
        Connection conn = null;
        try {

            conn = dbu.getConnection();
            // The OWNER value written here is what delDeviceByOwnGroup and getDeviceByOwnerId
            // later match on.
            String sql = "UPDATE device SET OWNER = ? where mac_address = ?";
            PreparedStatement pstmt = conn.prepareStatement(sql);
            pstmt.setLong(1, owner_timeId);
            pstmt.setString(2, MAC);
            if (pstmt.executeUpdate() <= 0) {
                return false;
            }

        } catch (Exception e) {
            LazyLog.warning(this, e.toString());
            return false;
        } finally {
            dbu.close();
        }

        return true;
    }

    /**
     * 更新设备的web console密码
     * 
     * @param mac
     * @param pwd
     * @return boolean
     */
    public boolean updateWebConsolePwd(String mac, String pwd) {
        DbUtil dbu = new DbUtil();
        Connection conn = null;

        try {
            conn = dbu.getConnection();
            String sql = "UPDATE device SET web_console_password  = ? where mac_address = ?";
            PreparedStatement pstmt = conn.prepareStatement(sql);
            pstmt.setString(1, pwd);
            pstmt.setString(2, mac);
            // True only when at least one row with this MAC was updated; false when none matched
            // or anything threw.
            if (pstmt.executeUpdate() > 0) {
                pstmt.close();
                return true;
            }
            pstmt.close();

        } catch (Exception e) {
            LazyLog.warning(this, e.toString());
            return false;
        } finally {
            dbu.close();
        }
        return false;
    }

    /**
     * 更新设备的telnet 端口号
     * 
     * @param MAC
     * @param newPort
     * @return
     */
    public boolean updateTelnetPort(String MAC, int newPort) {
        DbUtil dbu = new DbUtil();
        Connection conn = null;
        try {

            conn = dbu.getConnection();
            // Same effect as updatePort with Field.Telnet_Port, but with the column fixed in the
            // SQL.
            String sql = "UPDATE device SET telnet_port = ? where mac_address = ?";
            PreparedStatement pstmt = conn.prepareStatement(sql);
            pstmt.setInt(1, newPort);
            pstmt.setString(2, MAC);
            if (pstmt.executeUpdate() <= 0) {
                return false;
            }

        } catch (Exception e) {
            LazyLog.warning(this, e.toString());
            return false;
        } finally {
            dbu.close();
        }

        return true;
    }

    /*
     * 判断是否有设备的serialProt字段为此port值
     */
    public boolean isPortMarked(String serialProt, int port) {
        DbUtil dbu = new DbUtil();
        Connection conn = null;
        try {
            conn = dbu.getConnection();
            // serialProt becomes the column name, so only a column name fits;
            // isPortMarked("CMD_PORT", 4000) asks whether any device has cmd_port 4000.
            String sql = "SELECT 1" + " FROM device WHERE " + serialProt
                    + " = ?";
            PreparedStatement pstmt = conn.prepareStatement(sql);
            pstmt.setInt(1, port);
            ResultSet rs1 = pstmt.executeQuery();

            // 如果一个也没找到，返回false
            if (!rs1.next()) {
                return false;
            }
        } catch (Exception e) {
            // An error also returns false, so a failed lookup reads the same as a port no device
            // uses.
            LazyLog.warning(this, e.toString());
            return false;
        } finally {
            dbu.close();
        }
        return true;
    }

    /*
     * 按device_id更新设备信息
     */
    public boolean updateDevice(Device dev) {
        DbUtil dbu = new DbUtil();
        Connection conn = null;
        try {
            conn = dbu.getConnection();
            // Keyed by device_id rather than MAC, so, unlike updateDeviceBatch, this can change
            // mac_address; it leaves on_line, rssi and cellular_mode untouched.
            String sql = "UPDATE device"
                    + " SET "
                    + " ap_id = ? , hw_id = ? ,serial_no = ? ,firmware_ver = ? ,"
                    + "wan_ip = ? ,lan_ip = ? ,mac_address = ? ,"
                    + "server_name = ? ,last_connected = ?,type = ?, "
                    + "web_console_password = ?, need_login = ?, "
                    + "data_port = ?, cmd_port = ?,telnet_port = ?, capbility = ? "
                    + " WHERE device_id = ?";

            PreparedStatement ps = conn.prepareStatement(sql);
            setDeviceParameters(ps, dev);
            // Parameter 17 follows the 16 shared columns and must be the device_id that setDevice
            // read.
            ps.setInt(17, dev.getDeviceId());

            if (ps.executeUpdate() <= 0) {
                return false;
            }
        } catch (SQLException e1) {
            LazyLog.warning(this, "updateDevice" + e1.toString());
            System.out.println("ps.executeUpdate() error");
            return false;
        } finally {
            dbu.close();
        }
        return true;
    }

    /**
     * Maps the row the cursor is on without moving it, so callers call next first. Columns are
     * read by name, so a result set that lacks any of them, such as device_model or
     * firmware_group, makes the method log and return null.
     */
    public Device setDevice(ResultSet rs) {
        if (rs == null) {
            return null;
        }
        try {
            Device dev = new Device();
            dev.setDeviceId(rs.getInt("device_id"));
            dev.setApId(rs.getLong("ap_id"));
            dev.setHwId(rs.getInt("hw_id"));
            dev.setSerialNo(rs.getString("serial_no"));
            dev.setFirmwareVersion(rs.getString("firmware_ver"));

            dev.setWanIP(rs.getString("wan_ip"));
            dev.setLanIP(rs.getString("lan_ip"));

            dev.setMacAddress(rs.getString("mac_address"));
            dev.setServerName(rs.getString("server_name"));

            dev.setOpmode(rs.getInt("type"));
            // getInt returns 0 for SQL NULL, so a device with no port stored reads as port 0, the
            // same value removePorts writes.
            dev.setDataPort(rs.getInt("DATA_PORT"));
            dev.setCmdPort(rs.getInt("CMD_PORT"));
            dev.setTelnetPort(rs.getInt("TELNET_PORT"));

            dev.setLastConnected(rs.getTimestamp("last_connected"));
            dev.setCapbility(rs.getInt("capbility"));
            dev.setDeviceModel(rs.getString("device_model"));
            dev.setFirmwareGroup(rs.getString("firmware_group"));

            dev.setGroupOwner(rs.getLong("OWNER"));

            // Zero, or NULL read as zero, means no login; any other value means login is needed.
            if (rs.getInt("need_login") == 0) {
                dev.setNeedLogin(false);
            } else {
                dev.setNeedLogin(true);
            }
            dev.setWebConsolePwd(rs.getString("web_console_password"));
            return dev;
        } catch (Exception e) {
            LazyLog.warning(this, "setDevice e=" + e.toString());
            return null;
        }
    }

    public Device getDevice(String mac) {
        DbUtil dbu = new DbUtil();

        try {

            // queryBy binds the MAC as the only parameter; when several rows share it, only the
            // first is mapped.
            ResultSet rs = dbu.queryBy(
                    "SELECT * FROM DEVICE_MODEL_VIEW WHERE mac_address = ?",
                    mac);
            // A null result set from queryBy throws here and is caught, so having no connection
            // also yields null.
            if (!rs.next()) {
                return null;
            }
            return setDevice(rs);
        } catch (Exception e) {
            LazyLog.warning(this, e.toString());
        } finally {
            dbu.close();
        }
        return null;
    }

    /**
     * 判断DEVICE_MODEL_VIEW能否查询
     * 
     * @return 查询失败返回false
     */
    public boolean nullGet() {
        DbUtil dbu = new DbUtil();

        try {
            ResultSet rs1 = dbu.query("SELECT 1 FROM DEVICE_MODEL_VIEW");
            // query returns null when the view cannot be queried or no connection exists, so those
            // cases give false. Rows are not read, so an empty view gives true.
            if (rs1 == null) {
                return false;
            }
            rs1.close();
        } catch (Exception e) {
            LazyLog.warning(this, e.toString());
            return false;
        } finally {
            dbu.close();
        }

        return true;
    }

    /**
     * 将超出[start, end]范围的端口置0，其中field为：CMD_PORT，DATA_PORT,TELNET_PORT
     * 
     * @param field
     * @param start
     * @param end
     */
    public void removePorts(String field, int start, int end) {
        DbUtil dbu = new DbUtil();
        try {
            Connection conn = dbu.getConnection();
            // field is concatenated into the SQL three times. With start 5000 and end 5999, ports
            // 4999 and 6000 become 0 while 5000 and 5999 stay, so the range is inclusive. Errors
            // are only logged.
            String cmd = "update device set " + field + "  = 0 where " + field
                    + "  < ? or " + field + "  > ?";
            PreparedStatement pstmt1 = conn.prepareStatement(cmd);
            pstmt1.setInt(1, start);
            pstmt1.setInt(2, end);
            pstmt1.executeUpdate();
        } catch (Exception e) {
            LazyLog.warning(this, e.toString());
        } finally {
            dbu.close();
        }

    }

    /**
     * 按组删除组内设备
     * 
     * @param groupTimeId
     * 
     * @return 有设备被删除则返回true
     * 
     */
    public boolean delDeviceByOwnGroup(long groupTimeId) {

        DbUtil dbu = new DbUtil();
        Connection conn = null;
        try {
            conn = dbu.getConnection();
            // 删除相应设备
            String cmd3 = "DELETE FROM DEVICE WHERE OWNER = ?";

            PreparedStatement pstmt3 = conn.prepareStatement(cmd3);
            pstmt3.setLong(1, groupTimeId);
            if (pstmt3.executeUpdate() <= 0) {

                return false;
            }

        } catch (Exception e) {
            LazyLog.warning(this, e.toString());
            return false;
        } finally {
            dbu.close();
        }
        return true;
    }

    /**
     * 按MAC删除设备
     * 
     * @param mac
     * 
     * @return
     */
    public boolean delDevice(String mac) {
        DbUtil dbu = new DbUtil();
        Connection conn = null;
        try {
            conn = dbu.getConnection();

            // 开启事务，数据库默认是每条语句一个事务，一个语句一个语句的执行，自动提交
            // 关闭自动提交，线将只是添加到事务中
            conn.setAutoCommit(false);

            String cmd1 = "DELETE FROM DEVICE WHERE MAC_ADDRESS = ?";

            PreparedStatement pstmt1 = conn.prepareStatement(cmd1);
            pstmt1.setString(1, mac);

            // When no row has this MAC, the method returns false before commit is reached.
            if (pstmt1.executeUpdate() <= 0)
                return false;

            conn.commit();

        } catch (Exception e) {
            LazyLog.warning(this, e.toString());
            // Rollback undoes the delete when the delete or the commit threw.
            try {
                conn.rollback();
                return false;
            } catch (SQLException e1) {
                e1.printStackTrace();
                return false;
            }
        } finally {
            dbu.close();
        }
        return true;
    }

    /*
     * 按deviceId删除设备
     */
    public boolean removeDevice(int deviceId) {
        DbUtil dbu = new DbUtil();
        Connection conn = null;
        try {
            conn = dbu.getConnection();

            // Runs under the connection's current auto-commit setting, unlike delDevice, which
            // commits explicitly.
            String cmd1 = "DELETE FROM DEVICE WHERE DEVICE_ID = ?";
            PreparedStatement pstmt1 = conn.prepareStatement(cmd1);
            pstmt1.setInt(1, deviceId);

            if (pstmt1.executeUpdate() <= 0)
                return false;

        } catch (Exception e) {
            LazyLog.warning(this, e.toString());
            return false;
        } finally {
            dbu.close();
        }
        return true;
    }

    /**
     * 
     * @param ownerId
     * @return list of dev
     */
    public List<Device> getDeviceByOwnerId(long ownerId) {
        DbUtil dbu = new DbUtil();
        List<Device> obj_List = new ArrayList<Device>();
        try {
            // Matches the OWNER value written by updateOwner. After an error part way, the rows
            // mapped so far are returned, and rows that setDevice cannot map are added as null.
            String sql = "select * from DEVICE_MODEL_VIEW where OWNER = ?";
            Connection conn = dbu.getConnection();
            PreparedStatement pstmt1 = conn.prepareStatement(sql);
            pstmt1.setLong(1, ownerId);
            ResultSet rs1 = pstmt1.executeQuery();

            while (rs1.next()) {
                Device obj = setDevice(rs1);
                obj_List.add(obj);
            }
        } catch (Exception e) {
            LazyLog.warning(this, e.toString());
        } finally {
            dbu.close();
        }
        return obj_List;
    }

    /**
     * 
     * @param groupTimeId
     * @return group device List
     */
    public List<Device> getDeviceByGroupTimeId(String groupTimeId) {
        DbUtil dbu = new DbUtil();
        List<Device> obj_List = new ArrayList<Device>();
        try {
            // setDevice reads these rows by the same column names as DEVICE_MODEL_VIEW, so any
            // missing column turns the entry into null.
            String sql = "select * from DEVICE_GROUP_VIEW where group_id = ?";
            Connection conn = dbu.getConnection();
            PreparedStatement pstmt1 = conn.prepareStatement(sql);
            // The id is parsed to int: "12" queries group 12, while a non-numeric value throws
            // NumberFormatException, which is caught and yields an empty list.
            pstmt1.setInt(1, Integer.parseInt(groupTimeId));
            ResultSet rs1 = pstmt1.executeQuery();

            while (rs1.next()) {
                Device obj = setDevice(rs1);
                obj_List.add(obj);
            }

        } catch (Exception e) {
            LazyLog.warning(this, e.toString());
        } finally {
            dbu.close();
        }
        return obj_List;
    }

    public List<Device> getDeviceByGroup(String groupTimeId) {
        DbUtil dbu = new DbUtil();
        List<Device> obj_List = new ArrayList<Device>();
        try {
            // Joins on d.OWNER = dg.group_id, so a device appears only if a device_group row with
            // that id exists, and once for each such row.
            String sql = "select d.* from DEVICE_MODEL_VIEW d,device_group dg where d.OWNER = dg.group_id and dg.group_id = ?";
            Connection conn = dbu.getConnection();
            PreparedStatement pstmt1 = conn.prepareStatement(sql);
            pstmt1.setInt(1, Integer.parseInt(groupTimeId));
            ResultSet rs1 = pstmt1.executeQuery();

            while (rs1.next()) {
                Device obj = setDevice(rs1);
                obj_List.add(obj);
            }

        } catch (Exception e) {
            LazyLog.warning(this, e.toString());
        } finally {
            dbu.close();
        }
        return obj_List;
    }

}
