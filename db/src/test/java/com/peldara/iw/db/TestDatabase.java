/*
 * Brings up one Derby network server per JVM for the tests and loads the schema into a fresh
 * database. start is guarded by a synchronized flag, so each test class can call it from
 * @BeforeClass. execute, queryValue and clean then open short-lived direct connections at URL, and
 * DeviceDAOTest calls clean before each test to empty the device tables.
 */
package com.peldara.iw.db;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.apache.derby.drda.NetworkServerControl;

/**
 * Starts Derby's network server in-process on localhost:1527, as DbUtil names it, and creates
 * management_run from the shipped schema file. Shared with the iw module's tests.
 */
public class TestDatabase {
    public static final String URL = "jdbc:derby://localhost:1527/" + DbUtil.RUN_DB;
    /**
     * Set only after the schema has loaded, so a start that throws leaves it false and a later
     * call runs start again.
     */
    private static boolean started = false;

    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        File home = new File("target/derby");
        // The previous run's database files are removed first. derby.system.home is set before the
        // server is created so Derby places its databases under target/derby.
        delete(home);
        System.setProperty("derby.system.home", home.getAbsolutePath());
        NetworkServerControl server = new NetworkServerControl(InetAddress.getByName("localhost"), 1527);
        server.start(null);
        // Polls until the server answers. After 102 failed pings with 100 ms sleeps between them,
        // about ten seconds, the last exception is thrown.
        for (int i = 0;; i++) {
            try {
                server.ping();
                break;
            } catch (Exception e) {
                if (i > 100) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
        // Only this connection adds create=true, so the database exists before any other user of
        // URL connects.
        try (InputStream in = DbUtil.class.getResourceAsStream("/management_run.sql");
                Connection conn = DriverManager.getConnection(URL + ";create=true");
                Statement st = conn.createStatement()) {
            String schema = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // Line comments starting with -- are stripped before splitting on semicolons, so the
            // schema file must hold no -- or ; inside a statement. Blank pieces, such as the text
            // after the last semicolon, are skipped.
            for (String sql : schema.replaceAll("--[^\n]*", "").split(";")) {
                if (!sql.isBlank()) {
                    st.execute(sql);
                }
            }
        }
        started = true;
    }

    /** Runs statements on a direct connection, outside the pool. */
    public static void execute(String... sqls) throws Exception {
        // Statements run in order on one autocommitting connection; the first failure throws and
        // the rest are not run.
        try (Connection conn = DriverManager.getConnection(URL); Statement st = conn.createStatement()) {
            for (String sql : sqls) {
                st.execute(sql);
            }
        }
    }

    /** The first column of the first row of a query, or null when there is no row. */
    public static Object queryValue(String sql) throws Exception {
        try (Connection conn = DriverManager.getConnection(URL); Statement st = conn.createStatement();
                java.sql.ResultSet rs = st.executeQuery(sql)) {
            return rs.next() ? rs.getObject(1) : null;
        }
    }

    public static void clean() throws Exception {
        // Each call empties these five tables only; tables such as PROPERTY keep their rows.
        execute("DELETE FROM device", "DELETE FROM device_model", "DELETE FROM device_group",
                "DELETE FROM device_service", "DELETE FROM service_forwarding");
    }

    private static void delete(File f) {
        // Children are deleted first because File.delete cannot remove a non-empty directory. A
        // missing path gives null here and a false result from delete, and both are ignored.
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                delete(c);
            }
        }
        f.delete();
    }
}
