/*
 * Holds one process-wide Proxool pool over a Derby client connection, and gives each instance one
 * pooled connection. The first init, run by the default constructor or by getConnection, registers
 * the pool under alias central_tool using the static driver, URI and database name. Later calls
 * reuse that pool until destoryConnectionPool removes it and clears init. Each instance caches its
 * Connection on the first getConnection and keeps at most one open PreparedStatement and
 * ResultSet, which query, queryBy, getPS and cleanTable close before preparing the next. Callers
 * finish with close, which closes the statement, the result set and the connection.
 */
package com.peldara.iw.db;

import com.peldara.iw.utility.LazyLog;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import org.logicalcobwebs.proxool.ProxoolException;
import org.logicalcobwebs.proxool.ProxoolFacade;

/**
 * <p>
 * JDBC数据库连接功能类
 * </p>
 * 
 */
public class DbUtil {
    public static String OLD_DB="management"; //老的数据库
    public static String INSTALL_DB="management_install";//install之用
    public static String RUN_DB="management_run";//运行用
    public static String BACK_DB="management_backup";// 备份用
    private static String driverName = "org.apache.derby.jdbc.ClientDriver";
    private static String uri = "jdbc:derby://localhost:1527/";
    /**
     * Static, so the five-argument constructor changes it for every instance. It is read only when
     * loadDriver builds the pool URL, so a change after registration has no effect until
     * destoryConnectionPool and a new init.
     */
    private static String dbName = RUN_DB;
    public static final String alias = "central_tool";
    private String user = null;
    private String pwd = null;

    /**
     * Cached per instance by getConnection, so all later calls on this instance share the same
     * connection.
     */
    private Connection conn = null;
    private ResultSet rs = null;
    private PreparedStatement pstmt = null;
    
    /**
     * Shared by all instances; set by init after a successful registration and cleared by
     * destoryConnectionPool.
     */
    private static boolean init =false;


    /**
     * 构造函数,设置driver、URI、数据库名称及用户信息
     * 
     * @param driver
     *            JDBC driver类名
     * @param URI
     *            需要联接的数据库URI<br>
     *            该值在driver之后
     * @param dbName
     *            数据库名称
     * @param user
     *            SQL数据库用户名
     * @param pwd
     *            SQL数据库用户密码
     */
    public DbUtil(String driver, String URI, String dbName, String user, String pwd) {
        // These assignments change static state, and this constructor does not call init; the next
        // init from any caller registers the pool with them.
        driverName = driver;
        uri = URI;
        DbUtil.dbName = dbName;
        this.user = user;
        this.pwd = pwd;
    }

    /**
     * 默认构造函数，初始化连接池
     */
    public DbUtil() {
          init();
    }
    
    
    /**
     * Registers the pool at most once per process, one caller at a time. If registration fails, init
     * stays false, so the next call, or the next getConnection, tries again.
     */
    public static synchronized boolean init(){
        if(init)return true;
        if(!loadDriver()){
            return false;
        }
        
        init=true;
        return  true;
    }

    /**
     * 执行查询语句
     * 
     * @param sql
     *            查询语句
     * @return 查询返回的ResultSet
     */
    public ResultSet query(String sql) {
        // Null here means the pool could not be registered or no connection was obtained.
        if (getConnection() == null)
            return null;
        // Closes the previous statement and result set first, which invalidates any ResultSet this
        // instance returned earlier.
        cleanCommand();

        try {
            pstmt = conn.prepareStatement(sql);
            rs = pstmt.executeQuery();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // After a failed prepare or execute, rs is still null from cleanCommand, so the caller
        // gets null; a returned set stays open until the next query, cleanCommand or close on this
        // instance.
        return rs;
    }

    public ResultSet queryBy(String sql, String param) {
        if (getConnection() == null)
            return null;
        cleanCommand();
        try {
            pstmt = conn.prepareStatement(sql);
            // The SQL must contain one ? placeholder, which is bound as a string.
            pstmt.setString(1, param);

            rs = pstmt.executeQuery();

            pstmt.getMetaData();


        } catch (Exception e) {
            e.printStackTrace();
        }

        // Null when preparing or executing fails, as in query.
        return rs;
    }

    /**
     * Run by init until one registration succeeds; returns false only when building or registering
     * the pool throws.
     */
    public static boolean loadDriver() {
        try {
          try {
              // A missing Proxool driver is only logged; registration is still attempted, and its
              // exception then decides the result.
              Class.forName("org.logicalcobwebs.proxool.ProxoolDriver");
              
          } catch (Exception e1) {
              LazyLog.warning("loadDbDriver",e1.toString());
          }
          //准备创建连接池
          Properties info = new Properties ();
          info.setProperty ("proxool.maximum-connection-count", "100");//连接池的最大值
          info.setProperty ("proxool.minimum-connection-count", "10");//连接池的最小值
          info.setProperty ("proxool.simultaneous-build-throttle", "10");
          info.setProperty ("proxool.house-keeping-sleep-time", "90000"); //定时检测连接池中连接的可用性
          info.setProperty ("proxool.prototype-count", "5");//当连接池中的连接耗尽的时候proxool每次增加的数目
          info.setProperty ("proxool.maximum-active-time", "30000");//最大可用时间
          // The pool runs this statement against the target database to test connections, so a
          // PROPERTY table must exist there.
          info.setProperty("proxool.house-keeping-test-sql", "select count(*) from PROPERTY");//测试连接有效性的sql
          
          String url = "proxool."+alias+":"+driverName+":"+uri+dbName;
          ProxoolFacade.registerConnectionPool(url, info); //向ProxoolFacade注册连接池
                 
        } catch (Exception e2) {
            e2.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * 从连接池取得数据库联接，失败时重试一次
     * 
     * @return 数据库联接，未初始化成功则返回null
     */
    public Connection getConnection() {

        // 如果未初始化
        if (!init) {
            // init is synchronized, so threads racing here register the pool once; a failure
            // returns null and the next call tries again.
            if (!init())
                return null;
        }

        if (conn != null) {
            return conn;
        }
        
        try {
            conn = DriverManager.getConnection("proxool." + alias);
        } catch (SQLException e) {
            e.printStackTrace();
            
                    // A second failure is swallowed, which leaves conn null for the caller to
                    // check.
                    try {
                        conn = DriverManager.getConnection("proxool." + alias);
                    } catch (Exception e1) {
                    }
        }
        
        return conn;
    }

    /**
     * 清除语句，关闭ResultSet及PreparedStatement
     */
    public void cleanCommand() {
        
        // Each close has its own try, so a failing ResultSet close still lets the statement close.
        try {
            if (rs != null)
                rs.close();
        } catch (Exception e) {
        }
        try {          
            if (pstmt != null)
            pstmt.close();          
        } catch (Exception e) {
        } 
        // Both are cleared even if a close threw, so the next call starts with no statement.
        rs = null;
        pstmt = null;
    }

    /**
     * 得到PreparedStatement， 调用完毕后，调cleanCommand关闭pstmt
     * 
     * @param sql
     * @return PreparedStatement
     */
    public PreparedStatement getPS(String sql) {
        // Unlike query, this closes only when a statement is open. The returned statement is this
        // instance's pstmt, so the next query, getPS or cleanCommand closes it.
        if (pstmt != null)
            cleanCommand();
        if (getConnection() == null)
            return null;

        try {
            pstmt = conn.prepareStatement(sql);
        } catch (SQLException e) {
        }
        // A failed prepare is swallowed, and null is returned.
        return pstmt;
    }

    /**
     * 清除表内容
     * 
     * @param TableName
     *            欲清除表
     * @return 成功则返回true，否则返回false
     */
    public boolean cleanTable(String TableName) {

        if (getConnection() == null) {
            return false;
        }
        cleanCommand();

        try {
            // The table name goes into the SQL as text, not as a bound value, so it must be a
            // plain table name; "DEVICE" gives DELETE FROM DEVICE.
            String sql = "DELETE FROM " + TableName;

            pstmt = this.conn.prepareStatement(sql);

            int i = pstmt.executeUpdate();
            // An empty table deletes zero rows and so reports false, the same as a failure.
            if (i == 0) {
                return false;
            }
            return true;

        } catch (Exception e) {           
            LazyLog.warning(this,"sq1 exception, clean  "+TableName+" e="+e.toString());
            return false;
        }
    }

    /**
     * 关闭与数据库之间的连接，调用cleanCommand()关闭所有对象
     */
    public void close() {
        // conn came from the Proxool pool, so closing it hands it back to the pool.
        cleanCommand();
        try {
            if (this.conn != null)
                conn.close();
        } catch (SQLException e) {
        }
    }
    
    /**
     * ProxoolFacade.shutdown stops every Proxool pool, not only this alias. init is cleared only
     * if removal succeeds, so after a failure the next init still returns true without registering
     * again.
     */
    public static void destoryConnectionPool(){
        try {
            ProxoolFacade.removeConnectionPool(alias);
            ProxoolFacade.shutdown();
            init =false;
        } catch (ProxoolException e) {
           
            LazyLog.warning("DbUtil.restartCentralManager",
            "ProxoolFacade.removeConnectionPool run fail!!");  
            e.printStackTrace();
        }  
    }
}
