/*
 * Maps service_forwarding rows to ServiceForwarding objects and back, in the same shape as
 * DeviceServiceDAO. getAll copies every row, and add and update both go through write. Each call
 * opens and closes its own DbUtil. Errors are logged, giving an empty or partial list from getAll
 * and false from the writers.
 */
package com.peldara.iw.db.dao;

import com.peldara.iw.db.DbUtil;
import com.peldara.iw.model.ServiceForwarding;
import com.peldara.iw.utility.LazyLog;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

/**
 * Rows of table service_forwarding, keyed by port identify.
 */
public class ServiceForwardingDAO {

    public List<ServiceForwarding> getAll() {
        DbUtil dbu = new DbUtil();
        List<ServiceForwarding> list = new ArrayList<ServiceForwarding>();
        try {
            // When the query fails and yields null, rs.next() throws, and the catch returns
            // whatever was collected, here nothing.
            ResultSet rs = dbu.query("select * from service_forwarding");
            while (rs.next()) {
                ServiceForwarding forward = new ServiceForwarding();
                forward.setPortIdentify(rs.getString("port_identify"));
                forward.setMacAddress(rs.getString("mac_address"));
                forward.setUniqueId(rs.getInt("unique_id"));
                forward.setPort(rs.getInt("port"));
                forward.setStatus(rs.getInt("status"));
                list.add(forward);
            }
            rs.close();
        } catch (Exception e) {
            LazyLog.warning(this, e.toString());
        } finally {
            dbu.close();
        }
        return list;
    }

    public boolean add(ServiceForwarding forward) {
        return write("INSERT INTO service_forwarding(mac_address,unique_id,port,status,port_identify) VALUES(?,?,?,?,?)", forward);
    }

    public boolean update(ServiceForwarding forward) {
        return write("UPDATE service_forwarding SET mac_address = ?, unique_id = ?, port = ?, status = ? WHERE port_identify = ?", forward);
    }

    /**
     * The insert and the update list their columns in the same order with port_identify fifth, so
     * these bindings fit both. The method returns true only when a row changed, so updating an
     * unknown port identify gives false.
     */
    private boolean write(String sql, ServiceForwarding forward) {
        DbUtil dbu = new DbUtil();
        try {
            PreparedStatement ps = dbu.getPS(sql);
            ps.setString(1, forward.getMacAddress());
            ps.setInt(2, forward.getUniqueId());
            ps.setInt(3, forward.getPort());
            ps.setInt(4, forward.getStatus());
            ps.setString(5, forward.getPortIdentify());
            return ps.executeUpdate() > 0;
        } catch (Exception e) {
            LazyLog.warning(this, e.toString());
            return false;
        } finally {
            dbu.close();
        }
    }
}
