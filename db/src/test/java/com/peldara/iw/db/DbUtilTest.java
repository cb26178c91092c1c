/*
 * JUnit tests of DbUtil against the shared Derby test database. One test covers cleanTable, plain
 * queries and getting a connection again after destoryConnectionPool. The other shows that a
 * failed query or statement returns null and closes the one made before it on the same DbUtil.
 */
package com.peldara.iw.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.peldara.iw.db.dao.DeviceDAO;

import java.sql.PreparedStatement;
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
        // a fresh instance opens its connection for cleanTable too
        assertTrue(dbu.cleanTable("PROPERTY"));
        ResultSet rs = dbu.query("select count(*) from PROPERTY");
        assertTrue(rs.next());
        assertEquals(0, rs.getInt(1));
        // cleanTable gives true after deleting the inserted row and false on the now empty table,
        // so its result follows whether rows were removed.
        assertFalse(dbu.cleanTable("PROPERTY"));
        dbu.close();
        assertTrue(new DeviceDAO().nullGet());

        // After the pool is destroyed, a new DbUtil still gets a working connection and query.
        DbUtil.destoryConnectionPool();
        DbUtil again = new DbUtil();
        assertNotNull(again.getConnection());
        assertTrue(again.query("select count(*) from PROPERTY").next());
        again.close();
    }

    @Test
    public void aFailedQueryOrStatementGivesNullAndEarlierOnesAreClosed() throws Exception {
        DbUtil dbu = new DbUtil();
        // Each new result set or statement on one DbUtil closes the previous one, even when the
        // new one fails and null is returned. The DbUtil stays usable afterwards.
        ResultSet first = dbu.query("select count(*) from PROPERTY");
        assertNull(dbu.query("select * from NO_SUCH_TABLE"));
        assertTrue(first.isClosed());
        assertNotNull(dbu.query("select count(*) from PROPERTY"));
        assertNull(dbu.queryBy("select * from NO_SUCH_TABLE where name = ?", "a"));
        PreparedStatement ps = dbu.getPS("select count(*) from PROPERTY");
        assertNull(dbu.getPS("select * from NO_SUCH_TABLE"));
        assertTrue(ps.isClosed());
        dbu.close();
    }
}
