/*
 * Relays bytes both ways between a user socket and a device socket on one thread. It takes turns
 * doing a short blocking read on each side, so neither direction starves. Before relaying, it
 * marks the session active in the shared DeviceStore and sends the device's UDP thread command
 * codes. When the loop ends it closes the user socket, reverses that registration and sets
 * threadStop for callers polling isThreadStoped. The loop ends on end of stream or a socket error
 * on either side, on setStop(true), or after the configured idle time with no bytes moved.
 */
package com.peldara.iw.proxy;

import com.peldara.iw.utility.LazyLog;
import com.peldara.iw.OcmConfig;
import com.peldara.iw.dsci.DeviceStore;
import com.peldara.iw.dsci.ProcessThreadUDP;
import com.peldara.iw.model.DeviceService;
import com.peldara.iw.model.ServiceForwarding;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;

public class DataHandOffThread extends Thread{
    /**
     * Volatile because setStop is called from another thread; the loop reads it once per pass, so
     * a stop lands after at most two read timeouts.
     */
    public volatile boolean isStop = false;
    private Socket userSocket = null;
    private Socket deviceSocket = null;
    String connectionIdKey = "";
    int kind = 0;
    ClientAcceptWorkThread acceptWorker = null;

    //specify current thread is stoped
    boolean threadStop = false;

    //timeout value(milli-second)
    int blockingTimeout = 100;
    /**
     * threadId becomes the key for the service or forwarding record in DeviceStore, and kind picks
     * which of those records the start and stop updates touch.
     */
    DataHandOffThread(int kind, String threadId, Socket userSocket, Socket deviceSocket){
        this.kind = kind;
        this.connectionIdKey = threadId;
        this.userSocket = userSocket;
        this.deviceSocket = deviceSocket;
    }

    /**
     * Copy one read of data from dis to dos.
     * @param dis
     * @param dos
     * @return number of bytes copied, or -1 if the socket is closed
     */
    private int dataHandOff(DataInputStream dis, DataOutputStream dos, byte[] buffer){
	int len = 0;
    	try{
	    // With the timeout set in run, this read waits at most blockingTimeout ms; a timeout
	    // throws, is swallowed below, and the method returns 0, which the caller counts as an idle
	    // pass.
	    len = dis.read(buffer);
	    if(len > 0){
		dos.write(buffer, 0, len);
	    }else if(len >= 0){
		//no data at all
	    }else {
		//socket already closed
		return -1;
	    }
	}catch(Exception e){
	    // SocketException covers a reset or closed socket and ends the session; any other
	    // exception, including the read timeout or a failed write after a good read, falls through
	    // and len is still returned.
	    if(e instanceof SocketException){
		//socket already closed
		return -1;
	    }else{
		//ignore socket timeout
	    }
	}

	return len;
    }

    public void run(){
    	int retRW = 0;
    	try{
    	    // Without these short timeouts, a read on an idle side would block and the other
    	    // direction would never be served.
    	    userSocket.setSoTimeout(blockingTimeout);
    	    deviceSocket.setSoTimeout(blockingTimeout);
    	    // Linger of 2 seconds makes close wait up to that long for unsent data to go out.
    	    userSocket.setSoLinger(true, 2);

            DataOutputStream userOut = new DataOutputStream(userSocket.getOutputStream());
            DataInputStream userIn = new DataInputStream(userSocket.getInputStream());
            DataOutputStream oncellOut = new DataOutputStream(deviceSocket.getOutputStream());
            DataInputStream oncellIn = new DataInputStream(deviceSocket.getInputStream());

            String exceptionString = "";
            // Config is in seconds, so 300 becomes 300000 ms; 0 switches the idle check off
            // further down.
            long transferTimeout = OcmConfig.getDataConnectionIdleTimeout() * 1000;//milli-seconds

            //record start time
            long timeStart = System.currentTimeMillis();

            //transfer timeout threshold
            long timeoutValue = 0;

            // Reused by both directions; each copy writes the bytes out before the next read
            // overwrites the buffer.
            byte[] buffer = new byte[256];
            // A failed registration throws to skip the relay, but control still reaches the
            // cleanup after the catch blocks.
            if(!updateStartService2memoryStore()){
                String failedString = "Data handoff thread initial failed, kind: "+ ServerConfig.getKindStr(kind)+",mac: " + connectionIdKey ;
                LazyLog.debug(this, failedString);

                throw new Exception(failedString);
            }

            LazyLog.debug(this, "Data handoff thread start, kind: "+ ServerConfig.getKindStr(kind)+",mac: " + connectionIdKey);
            while(!isStop){
    		//record current thread is timeout or not
    		boolean checkTimeout = true;
    		retRW = dataHandOff(userIn, oncellOut, buffer);
    		//user socket was terminated
    		if(retRW == -1){
                    exceptionString = "Close by User";
                    LazyLog.config(this, exceptionString);

                    isStop = true;
                    break;
    		} else if (retRW > 0){
                    //current thread is transferring data
                    checkTimeout = false;

    		}
    		retRW = dataHandOff(oncellIn, userOut, buffer);
    		if(retRW == -1){
                    exceptionString = "Close by OnCell";
                    LazyLog.config(this, exceptionString);
                    isStop = true;
                    break;
    		} else if (retRW > 0){
                    //current thread is transferring data
                    checkTimeout = false;
    		}

            //process connection timeout
    		if (transferTimeout == 0) {
                    continue;
                }

            // Any byte moved in either direction resets the idle clock, so only passes where both
            // reads returned nothing count; with 60000 ms, one minute without traffic ends the
            // loop.
            if (!checkTimeout) {
            	timeStart = System.currentTimeMillis();
            } else {
                //calculate connection duration
                timeoutValue = System.currentTimeMillis()-timeStart;

                //check connection is timeout or not
                if (timeoutValue >= transferTimeout) {
                	exceptionString = "ReadWriteThread session timeout, timeout: "
                                +transferTimeout+" msec, kind: "+ ServerConfig.getKindStr(kind)
                                +",id: "+ connectionIdKey;

                    LazyLog.debug(this, exceptionString);
                	// Leaves without setting isStop; the cleanup after the try still runs.
                	break;
                }
            }
        }

        }catch(IOException e){
            e.printStackTrace();
            LazyLog.warning(this, "Data handoff thread error, connection type:" + ServerConfig.getKindStr(kind) +",e = " + e.getMessage());

        }catch(Exception e){
            LazyLog.warning(this, e.getMessage());
        }

    	try {
        	if(userSocket != null && !userSocket.isClosed()){
                    userSocket.close();
        	}

        } catch (IOException e) {
			e.printStackTrace();
		}

        userSocket = null;

        // Runs even when the start update failed, so a missing record reaches this method too.
        updateStopService2memoryStore();
    	LazyLog.debug(this, "Data handoff thread stop, kind: "+ ServerConfig.getKindStr(kind)+",mac: " + connectionIdKey);

        //set threadStop = true, and tell others current thread is terminated.
        threadStop = true;
    }

    /**
     * For kinds other than 1 and 2, sets the forwarding record's status to 1 if it exists. For
     * kinds 1 and 2, sends the UDP thread a command chosen by whether the serial port number is
     * above 0, then sets the service status to 1. There, any exception, including one from a
     * missing record, is printed and swallowed.
     */
    public void updateStopService2memoryStore() {
        if (kind != 1 && kind != 2) {
			ServiceForwarding serviceForwarding = DeviceStore.getInstance().getServiceForwardingFromFordingMap(connectionIdKey);
                        if(serviceForwarding!=null){
                            serviceForwarding.setStatus(1);
			}
		} else {
            DeviceService devServ;
            try {
                devServ = DeviceStore.getInstance().getDeviceServiceFromMemory(connectionIdKey);
                ProcessThreadUDP ptu = DeviceStore.getInstance().getUDPThread(devServ.getMacAddress());
                if(devServ.getSerialPortNumber()>0){
                    ptu.opmodeCmdPool(devServ.getSerialPortNumber(), 21, false);
                }else{
                    //ETH Tunneling
                    ptu.cmdPoolAccess(14);
                }
                devServ.setStatus(1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void setStop(boolean stop){
        this.isStop = stop;
    }

    public boolean isThreadStoped(){
        return threadStop;
    }

    /**
     * Returns false when the record for connectionIdKey is missing or a UDP thread call throws,
     * which makes run skip the relay; kinds other than 1, 2 and 3 update nothing and return true.
     */
    private boolean updateStartService2memoryStore() {
        if(kind == 3){
			ServiceForwarding serviceForwarding = DeviceStore.getInstance().getServiceForwardingFromFordingMap(connectionIdKey);
			if(serviceForwarding == null){
				return false;
			} else {
                            try {
                                ProcessThreadUDP ptu = DeviceStore.getInstance().getUDPThread(serviceForwarding.getMacAddress());
                                ptu.setUid(serviceForwarding.getUniqueId());
                                ptu.cmdPoolAccess(15);
                                serviceForwarding.setStatus(2);
                            } catch (Exception e) {
                                e.printStackTrace();
                                return false;
                            }
                            serviceForwarding.setStatus(2);
			}
        }else if(kind == 1 || kind == 2){
            try {
                DeviceService devServ = DeviceStore.getInstance().getDeviceServiceFromMemory(connectionIdKey);
                if(devServ != null){
                    ProcessThreadUDP ptu = DeviceStore.getInstance().getUDPThread(devServ.getMacAddress());
                    ptu.cmdPoolAccess(13);
                    // The serial-port command is sent only when the port number is above 0.
                    if(devServ.getSerialPortNumber()>0){
                        ptu.opmodeCmdPool(devServ.getSerialPortNumber(), 20, false); //activate serial port
                    }
                    devServ.setStatus(2);
                }else{
                    return false; //service does not exist
                }

		} catch (Exception e) {
			e.printStackTrace();
                        return false;
		}

        }

        return true;
    }
}
