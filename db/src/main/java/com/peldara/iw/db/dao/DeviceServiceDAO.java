/*
 * Maps device_service rows to DeviceService objects and back. getAll copies every row into a list.
 * addDeviceService and updateDeviceSerice both go through write, which binds the five columns in
 * one fixed order, so the same binding fits the insert and the update keyed by port_identify.
 * updateDeviceStatus builds its own statement that changes only the status. Database failures are
 * logged and come back as an empty or partial list, or as false.
 */
package com.peldara.iw.db.dao;

import com.peldara.iw.db.DbUtil;
import com.peldara.iw.model.DeviceService;
import com.peldara.iw.utility.LazyLog;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Rows of table device_service, keyed by port identify. Like DeviceDAO, each method uses its own
 * DbUtil and closes it in finally.
 */
public class DeviceServiceDAO {

    /**
     * Builds one DeviceService per row from the five columns, so add2Db stays false. If dbu.query
     * fails it yields null, as DbUtilTest checks. rs.next() then throws, the catch logs it, and
     * the list gathered so far (here empty) is returned.
     */
    public List<DeviceService> getAll() {
        DbUtil dbu = new DbUtil();
        List<DeviceService> list = new ArrayList<DeviceService>();
        try {
            ResultSet rs = dbu.query("select * from device_service");
            while (rs.next()) {
                DeviceService serv = new DeviceService();
                serv.setPortIdentify(rs.getString("port_identify"));
                serv.setMacAddress(rs.getString("mac_address"));
                serv.setSerialPortNumber(rs.getInt("serial_port_number"));
                serv.setKind(rs.getInt("kind"));
                serv.setStatus(rs.getInt("status"));
                list.add(serv);
            }
            // The result set is closed only when the loop ends without error; the finally still
            // closes dbu either way.
            rs.close();
        } catch (Exception e) {
            LazyLog.warning(this, e.toString());
        } finally {
            dbu.close();
        }
        return list;
    }

    public boolean addDeviceService(DeviceService serv) {
        return write("INSERT INTO device_service(mac_address,serial_port_number,kind,status,port_identify) VALUES(?,?,?,?,?)", serv);
    }

    public boolean updateDeviceSerice(DeviceService serv) {
        return write("UPDATE device_service SET mac_address = ?, serial_port_number = ?, kind = ?, status = ? WHERE port_identify = ?", serv);
    }

    /**
     * Both SQL strings put port_identify fifth and the other columns in the same order, so one set
     * of bindings serves the insert and the update. The method returns true only when at least one
     * row changed, so an update for an unknown port identify returns false. Exceptions, including
     * a null statement from getPS, are logged and give false.
     */
    private boolean write(String sql, DeviceService serv) {
        DbUtil dbu = new DbUtil();
        try {
            PreparedStatement ps = dbu.getPS(sql);
            ps.setString(1, serv.getMacAddress());
            ps.setInt(2, serv.getSerialPortNumber());
            ps.setInt(3, serv.getKind());
            ps.setInt(4, serv.getStatus());
            ps.setString(5, serv.getPortIdentify());
            return ps.executeUpdate() > 0;
        } catch (Exception e) {
            LazyLog.warning(this, e.toString());
            return false;
        } finally {
            dbu.close();
        }
    }

    /**
     * Sets the status of a device's services of one kind (0 telnet, 1 data, 2 command); a serial
     * port number of -1 matches any port.
     */
    public boolean updateDeviceStatus(String mac, int kind, int serialPortNumber, int status) {
        DbUtil dbu = new DbUtil();
        try {
            // The serial port clause and its fourth placeholder are added together, and only when
            // serialPortNumber is not -1, so indexes 1 to 3 are the same in both forms. For
            // example, kind 1 with -1 sets the status of every data service of that MAC.
            String sql = "UPDATE device_service SET status = ? WHERE mac_address = ? AND kind = ?";
            if (serialPortNumber != -1) {
                sql += " AND serial_port_number = ?";
            }
            PreparedStatement ps = dbu.getPS(sql);
            ps.setInt(1, status);
            ps.setString(2, mac);
            ps.setInt(3, kind);
            if (serialPortNumber != -1) {
                ps.setInt(4, serialPortNumber);
            }
            return ps.executeUpdate() > 0;
        } catch (SQLException e) {
            LazyLog.warning(this, e.toString());
            return false;
        } finally {
            dbu.close();
        }
    }
}
