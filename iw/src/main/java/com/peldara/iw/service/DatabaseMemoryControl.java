/*
 * Moves records between the database and the in-memory maps held by DeviceStore, in both
 * directions. loadDatabase2Memory reads devices, device services and service forwardings through
 * their DAOs, in that order, and stores each one in DeviceStore with its add2Db flag cleared.
 * updateMemory2Database writes the three maps back in the same order. On the way back, a record
 * whose add2Db flag is set, or a device with no row, is inserted, and any other record is updated.
 * The two static lock objects keep two loads, or two saves, from overlapping, but a load and a
 * save use different locks.
 */
package com.peldara.iw.service;

import com.peldara.iw.utility.LazyLog;
import com.peldara.iw.OcmConfig;
import com.peldara.iw.db.DbUtil;
import com.peldara.iw.db.dao.DeviceDAO;
import com.peldara.iw.db.dao.DeviceServiceDAO;
import com.peldara.iw.db.dao.ServiceForwardingDAO;
import com.peldara.iw.dsci.DeviceStore;
import com.peldara.iw.model.Device;
import com.peldara.iw.model.DeviceCtrl;
import com.peldara.iw.model.DeviceService;
import com.peldara.iw.model.ServiceForwarding;
import com.peldara.iw.proxy.ClientAcceptWorkThread;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This class implement database and memory between bridge.
 *
 */
public class DatabaseMemoryControl
{
    /**
     * Held for a whole updateMemory2Database call; it is public and static, so any other code that
     * holds it also blocks saves.
     */
    public static Object lockMem2Db =  new Object();
    /**
     * Held for a whole loadDatabase2Memory call; it does not exclude a concurrent save, which uses
     * lockMem2Db instead.
     */
    public static Object lockDb2Mem =  new Object();

    // Sync database record number, for every all sync records, 
    //direct commit record to database, if we need more record, set this value
    public static int SYNC_DB_RECORDS_NUMBER = 100;
    
    public DatabaseMemoryControl()
    {
        
    }
    
    /**
     * Load database records to memory
     */
    public void loadDatabase2Memory()
    {    
        long startTime = System.currentTimeMillis();
        
        // Devices load first, then services, then forwardings. An exception from any step stops
        // the steps after it, so a failed device load leaves services and forwardings unloaded,
        // and the exception is printed rather than passed to the caller.
        synchronized ( lockDb2Mem ) {
            try {
                loadDevice2Memory();
                loadDeviceService2Memoey();
                loadServiceForwarding2Memoey();          
            }
            catch( Exception e ) {
                e.printStackTrace();
            }
        }
        
        // The elapsed time is logged even when a load step threw.
        LazyLog.trace("DatabaseMemoryControl", "Load DB 2 memory dt=" + ( System.currentTimeMillis() -  startTime ) );
    }
    
    /**
     * Update memory records to database
     */
    public void updateMemory2Database()
    {
        long startTime = System.currentTimeMillis();
        long endTime = System.currentTimeMillis();

        // All three maps are written under this one lock, in a fixed order: devices, device
        // services, then forwardings. The timing logs appear only when the memory-to-database
        // debug flag is set.
        synchronized ( lockMem2Db ) {
            if( OcmConfig.isEnableDebug(OcmConfig.RD_DEBUG.RD_DEBUG_MEM_TO_DB ) ) {
                LazyLog.debug( this, "[DB][UPDATE][DEV]["+startTime+"]");
            }
            
            // Unlike the service and forwarding steps, the device step batches its statements and
            // commits every SYNC_DB_RECORDS_NUMBER records.
            updateDeviceMap2Database();
            
            endTime = System.currentTimeMillis();
            if( OcmConfig.isEnableDebug(OcmConfig.RD_DEBUG.RD_DEBUG_MEM_TO_DB ) ) {
                LazyLog.debug( this, "[DB][UPDATE][DEV]stop spend["+(endTime-startTime)+"]");
            }

            // startTime is reset before each step, so each spend value covers one step only.
            startTime = System.currentTimeMillis();
            if( OcmConfig.isEnableDebug(OcmConfig.RD_DEBUG.RD_DEBUG_MEM_TO_DB ) ) {
                LazyLog.warning( this, "[DB][UPDATE][DEV_SERV]Start["+startTime+"]");
            }
            
            updateDeviceServiceMap2Database();
            
            endTime = System.currentTimeMillis();
            if( OcmConfig.isEnableDebug(OcmConfig.RD_DEBUG.RD_DEBUG_MEM_TO_DB ) ) {
                LazyLog.debug( this, "[DB][UPDATE][DEV_SERV]stop spend["+(endTime-startTime)+"]");
            }

            startTime = System.currentTimeMillis();
            if( OcmConfig.isEnableDebug(OcmConfig.RD_DEBUG.RD_DEBUG_MEM_TO_DB ) ) {
                LazyLog.warning( this, "[DB][UPDATE][SERV_FR]Start["+startTime+"]");
            }       
            updateForwardingMap2Database();
            endTime = System.currentTimeMillis();
            if( OcmConfig.isEnableDebug(OcmConfig.RD_DEBUG.RD_DEBUG_MEM_TO_DB ) ) {
                LazyLog.debug( this, "[DB][UPDATE][DEV_SERV]stop spend["+(endTime-startTime)+"]");
            }
        }
    }
        
    /**
     * Builds a DeviceCtrl for each stored Device and registers it in DeviceStore's device map; an
     * empty table leaves the map untouched.
     */
    private void loadDevice2Memory()
    {
        DeviceDAO devDao = new DeviceDAO();
        List<Device> deviceList = devDao.getAll();
        Iterator<Device> devIter = deviceList.iterator();
        Device devNode = null;
        
        if( deviceList.size() <=0 ) {
            return;
        }
                
        while( devIter.hasNext() ) {
            devNode = devIter.next();
            // Important, Set on line status to false, wait socket connecte
            devNode.setOnLine( false );
            
            DeviceCtrl deviceCtrl = new DeviceCtrl();
            deviceCtrl.setDeviceData( devNode );
            // Loaded from database, so no insert is needed
            deviceCtrl.setAdd2Db( false );            
            DeviceStore.getInstance().setDeviceCtrl2DeviceMap( deviceCtrl );
        }
    }
    
    /**
     * Registers every stored DeviceService in the service map with add2Db cleared, so the next
     * save updates these rows rather than inserting them.
     */
    private void loadDeviceService2Memoey()
    {
        DeviceServiceDAO devServDao = new DeviceServiceDAO();
        List<DeviceService> devServList = devServDao.getAll();
        
        if( devServList.size() <=0 ) {
            return;
        }
        
        Iterator<DeviceService> iter = devServList.iterator();
        while( iter.hasNext() ) {
            DeviceService devServ = iter.next();
            // Because devServ not changed any data, set sync to DB flag to false
            devServ.setAdd2Db( false );
            // Status is reset to 0 on load, whatever value was stored.
            devServ.setStatus(0);
            DeviceStore.getInstance().setDeviceService2ServiceMap( devServ );
            
            LazyLog.trace( this, "load devServ to mem[" + devServ.getPortIdentify() + "]" );
        }
    }

    /**
     * Registers every stored ServiceForwarding in the forwarding map with add2Db cleared. Unlike
     * services, the stored status is kept here; the next save recomputes it.
     */
    private void loadServiceForwarding2Memoey()
    {
        ServiceForwardingDAO serviceForwardDao = new ServiceForwardingDAO();
        List<ServiceForwarding> forwardingList = serviceForwardDao.getAll();
        
        if( forwardingList.size() <=0 ) {
            return;
        }
        
        Iterator<ServiceForwarding> iter = forwardingList.iterator();
        while( iter.hasNext() ) {
            ServiceForwarding serviceForwarding = iter.next();
            // Because forwarding not changed any data, set sync to DB flag to false
            serviceForwarding.setAdd2Db( false );
            DeviceStore.getInstance().setServiceForwarding2FordingMap( serviceForwarding );
            
            LazyLog.trace( this, "load serFord to mem[" + serviceForwarding.getPortIdentify() + "]" );
        }
    }

    /**
     * Writes every device control in DeviceStore's device map back to the database. It uses two
     * connections with auto-commit turned off, one for inserts and one for updates. Each has a
     * prepared statement that is created the first time it is needed and then reused for batching.
     * The device map lock is held while batches are filled and flushed. It is released before the
     * final flush and before statements, connections and DbUtil objects are closed.
     */
    private void updateDeviceMap2Database()
    {
        DeviceDAO devDao = new DeviceDAO();
        ConcurrentHashMap<String, DeviceCtrl> devInfoMap = DeviceStore.getInstance().getDeviceMap();
        if( devInfoMap.size() <= 0 ) {
            return;
        }
        
        DbUtil dbutilAdd = new DbUtil();
        DbUtil dbutilUpdate = new DbUtil();
        
        Connection connectionAdd = dbutilAdd.getConnection();
        try {
            // With auto-commit off, rows reach the database only through executeBatchAndCommit; if
            // this call fails, the error is printed and the save goes on.
            connectionAdd.setAutoCommit( false );
        } catch (SQLException e2) {
            e2.printStackTrace();
        }
        
        Connection connectionUpdate = dbutilUpdate.getConnection();
        try {
            connectionUpdate.setAutoCommit( false );
        } catch (SQLException e2) {
            e2.printStackTrace();
        }
        
        if( OcmConfig.isEnableDebug(OcmConfig.RD_DEBUG.RD_DEBUG_MEM_TO_DB ) ) {
            LazyLog.warning( this, "call dev info start");
        }
       
        PreparedStatement psAdd = null;
        PreparedStatement psUpdate = null;
        
        try {
            // The lock is taken inside the try, so the finally block always releases it.
            DeviceStore.getInstance().lockDeviceMap();
            
            // Counts entries that reached the flush check, whether they were queued or threw an
            // SQLException; entries skipped by continue are not counted.
            int syncCounter = 0;
            for (Map.Entry<String, DeviceCtrl> entry : devInfoMap.entrySet()) {
                DeviceCtrl devCtrl = entry.getValue();
                if( devCtrl == null ) {
                    continue;
                }

                // Locking the control keeps its data and add2Db flag steady while the row is
                // queued and the flag is changed.
                synchronized ( devCtrl ) {
                    if( OcmConfig.isEnableDebug(OcmConfig.RD_DEBUG.RD_DEBUG_MEM_TO_DB ) && syncCounter == 0 ) {
                        LazyLog.warning( this, "devCtrl start");
                    }
                    
                    try {
                        boolean ret = false;
                        
                        if (devCtrl.getDeviceData() == null) {
                            continue;
                        }

                        //Check already in db of not, if not, add, or update
                        Device devInDb = devDao.getDevice(devCtrl.getDeviceData().getMacAddress().toLowerCase());
                        // An insert is queued when the flag is set or no row exists for the
                        // lower-cased MAC. For example, a device whose flag was cleared on load
                        // but whose row has since been deleted is inserted again.
                        if( devCtrl.isAdd2Db() || devInDb == null ) {
                            try {
                                // The insert statement is prepared once, on the insert connection.
                                // If preparing fails, this entry is skipped and the next insert
                                // tries again.
                                if( psAdd == null ) {
                                    psAdd = DeviceDAO.prepareAddDeviceStatement( connectionAdd );
                                }
                            }
                            catch( SQLException e ) {
                                LazyLog.warning( this, "prepare add stm failed:" + e.toString() );
                                psAdd = null;
                            }
                            
                            if( psAdd == null ) {
                                continue;
                            }
                            
                            if( OcmConfig.isEnableDebug(OcmConfig.RD_DEBUG.RD_DEBUG_DB_SERVICE ) ) {
                                // Debug message
                                Device dev = devCtrl.getDeviceData();
                                if (dev == null) {
                                    LazyLog.warning( this, "[DB][ADD]Failed");
                                }
                                else {
                                    LazyLog.warning( this, "[DB][ADD]["+dev.getMacAddress()+"]");
                                }
                            }
                            
                            // The batch call's result decides whether add2Db is cleared; the row
                            // itself is committed later through executeBatchAndCommit.
                            ret = DeviceDAO.addDeviceBatch( psAdd, devCtrl.getDeviceData() );
                            if( ret == true ) {
                                // Set add2Db
                                devCtrl.setAdd2Db( false );
                            }
                            else {
                                LazyLog.warning(this, "[DB] Add device failed mac="+devCtrl.getDeviceData().getMacAddress() );
                            }
                        }
                        else {
                            // The online status is refreshed in the device data before the row is
                            // queued, so the update carries the current value.
                            devCtrl.updateDeviceNodeOnLineStatus();
                            
                            // The flag is cleared before the update statement is ready. An entry
                            // skipped because preparing failed is therefore still treated as an
                            // update, not an insert, next time.
                            devCtrl.setAdd2Db( false );
                            if( OcmConfig.isEnableDebug(OcmConfig.RD_DEBUG.RD_DEBUG_DB_SERVICE ) ) {
                                // Debug message
                                Device dev = devCtrl.getDeviceData();
                                if (dev == null) {
                                    LazyLog.warning( this, "[DB][UP]Failed");
                                }
                                else {
                                    LazyLog.warning( this, "[DB][UP]["+dev.getMacAddress()+"]");
    
                                    if( dev.getServerName().length() <= 0 ) {
                                        LazyLog.warning( this, "[DB][UP]["+dev.getMacAddress()+"] empty server name" );
                                    }
                                    
                                    if( dev.getRssi() == 0 ) {
                                        LazyLog.warning( this, "[DB][UP]["+dev.getMacAddress()+"] rssi zero" );
                                    }
                                    
                                    if( dev.getServerName().length() == 0 ) {
                                        LazyLog.warning( this, "[DB][UP]["+dev.getMacAddress()+"] server name empty" );
                                    }
                                }
                            }
                            
                            try {
                                if( psUpdate == null ) {
                                    psUpdate = DeviceDAO.prepareUpdateDeviceStatement( connectionUpdate );
                                }
                            }
                            catch( SQLException e ) {
                                LazyLog.warning( this, "prepare update stm failed:" + e.toString() );
                                psUpdate = null;
                            }
                            
                            if( psUpdate == null ) {
                                continue;
                            }
                            
                            ret = DeviceDAO.updateDeviceBatch( psUpdate, devCtrl.getDeviceData() );
                        }
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    
                    // After every SYNC_DB_RECORDS_NUMBER counted entries, both pending batches are
                    // executed and committed; with the default of 100, entries 100, 200 and so on
                    // trigger a flush. Mid-loop flushes pass false, and the final one passes true.
                    syncCounter++;
                    if( ( syncCounter % SYNC_DB_RECORDS_NUMBER ) == 0 ) {
                        if( psAdd != null ) {
                            DeviceDAO.executeBatchAndCommit( connectionAdd, psAdd, false );
                        }
                        
                        if( psUpdate != null ) {
                            DeviceDAO.executeBatchAndCommit( connectionUpdate, psUpdate, false );
                        }                    
                    }                 
                } // End of synchronized ( devCtrl )
            } //End of for
            
            if( OcmConfig.isEnableDebug(OcmConfig.RD_DEBUG.RD_DEBUG_MEM_TO_DB ) ) {
                LazyLog.warning( this, "call dev info end");
            }
        }
        finally {
            DeviceStore.getInstance().unlockDeviceMap();

        }
           
        // Execute all remain updated record, and commit
        if( psAdd != null ) {
            // The final flush covers whatever is left after the last multiple of
            // SYNC_DB_RECORDS_NUMBER, for example the last 50 of 250 entries, and runs after the
            // device map lock is released.
            DeviceDAO.executeBatchAndCommit( connectionAdd, psAdd, true );
            try {
                psAdd.close();
            } catch (SQLException e1) {
                e1.printStackTrace();
            }
        }
        
        if( psUpdate != null ) {
            DeviceDAO.executeBatchAndCommit( connectionUpdate, psUpdate, true );
            try {
                psUpdate.close();
            } catch (SQLException e1) {
                e1.printStackTrace();
            }
        }               
        // Close connection
        try {
            // Each connection is closed in its own try, so a failure closing one still lets the
            // other close.
            if( connectionAdd != null ) {
                connectionAdd.close();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        try {
            if( connectionUpdate != null ) {
                connectionUpdate.close();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        
        // Close DB
        dbutilAdd.close();
        dbutilUpdate.close();
    }
    
    /**
     * Writes each device service back one row at a time through DeviceServiceDAO, with no batching
     * here. Entries with add2Db set are inserted and all others are updated.
     */
    private void updateDeviceServiceMap2Database()
    {
        DeviceServiceDAO devServDao = new DeviceServiceDAO();
        ConcurrentHashMap<String, DeviceService> devServMap = DeviceStore.getInstance().getServiceMap();
        
        if( devServMap.size() <= 0 ) {
            return;
        }
        
        // The service map lock is held across the whole loop and released after it.
        DeviceStore.getInstance().lockDevServMap();
        
        for (Map.Entry<String, DeviceService> entry : devServMap.entrySet()) {
            DeviceService devServ = entry.getValue();
            // The flag is cleared only when the insert succeeds, so a failed insert is tried again
            // on the next save.
            if( devServ.isAdd2Db() ) {
                if( devServDao.addDeviceService( devServ ) ) {
                    devServ.setAdd2Db( false );
                }
            }
            else {
                // Rows loaded from the database, or already inserted, take this path on every
                // save, whether or not they changed.
                devServDao.updateDeviceSerice( devServ );
            }
        }
        
        DeviceStore.getInstance().unlockDevServMap();
    }

    /**
     * Writes each service forwarding back row by row. Flagged entries are inserted; for the rest,
     * the status is recomputed from the proxy's accept threads and then updated.
     */
    private void updateForwardingMap2Database()
    {
        ServiceForwardingDAO forwardingDao = new ServiceForwardingDAO();
        ConcurrentHashMap<String, ServiceForwarding> forwardMap = DeviceStore.getInstance().getForwardingMap();
        
        if( forwardMap.size() <= 0 ) {
            return;
        }
        
        DeviceStore.getInstance().lockForwardingMap();
        
        for (Map.Entry<String, ServiceForwarding> entry : forwardMap.entrySet()) {
            ServiceForwarding servForward = entry.getValue();
            if( servForward.isAdd2Db() == true ) {
                if( forwardingDao.add( servForward ) ) {
                    servForward.setAdd2Db( false );
                }
            }
            else {
                // Update forwarding status: 2 user connected, 1 accept thread waiting, 0 no accept thread
                String key = servForward.getPortIdentify();
                // The proxy's accept-thread map is looked up by the forwarding's getPortIdentify
                // value; a missing thread gives status 0.
                ClientAcceptWorkThread clientAcceptThread = SocketStart.getBehindProxy().getAcceptThread().getThreadsMap().get( key );           
                if( clientAcceptThread != null ) {
                    // For example, a forwarding with a thread waiting but no user gets 1, and one
                    // whose user has connected gets 2.
                    if( clientAcceptThread.isUserConnected() == true ) {
                        servForward.setStatus( 2 );
                    }
                    else {
                        servForward.setStatus( 1 );
                    }
                }
                else {
                    servForward.setStatus( 0 );
                }
                
                // The status is recomputed on every save, so any value stored in the row lasts
                // only until the next save.
                forwardingDao.update( servForward );
            }
        }
        
        DeviceStore.getInstance().unlockForwardingMap();
    }
}
