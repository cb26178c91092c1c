package com.peldara.iw.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.peldara.iw.db.dao.DeviceDAO;

import java.sql.ResultSet;

import org.junit.BeforeClass;
import org.junit.Test;

public class DbUtilTest {

    @BeforeClass
    public static void startDatabase() throws Exception {
        TestDatabase.start();
    }

    @Test
    public void pooledQueryCleanTableAndRestartPool() throws Exception {
        TestDatabase.execute("INSERT INTO PROPERTY(name, prop_value) VALUES ('a', '1')");
        DbUtil dbu = new DbUtil();
        // cleanTable works only on the connection a query has opened
        assertFalse(dbu.cleanTable("PROPERTY"));
        ResultSet rs = dbu.query("select count(*) from PROPERTY");
        assertTrue(rs.next());
        assertEquals(1, rs.getInt(1));
        assertTrue(dbu.cleanTable("PROPERTY"));
        assertFalse(dbu.cleanTable("PROPERTY"));
        dbu.close();
        assertTrue(new DeviceDAO().nullGet());

        DbUtil.destoryConnectionPool();
        DbUtil again = new DbUtil();
        assertNotNull(again.getConnection());
        assertTrue(again.query("select count(*) from PROPERTY").next());
        again.close();
    }
}
