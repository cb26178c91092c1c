/*
 * Proxies a terminal session for one device: it listens on proxyPort at a local address and waits
 * for one user. It then copies bytes both ways between that user and the already connected device
 * socket. While waiting it checks the device link by writing an Esc byte about every 30 seconds
 * and gives up if the write fails. Device status is written through DeviceServiceDAO on connect
 * and at exit. On exit it clears the device's telnet flag on its TCP thread and removes the mac
 * entry from TelnetProxyServer.connectionMap.
 */
package com.peldara.iw.proxy;

import com.peldara.iw.utility.LazyLog;
import com.peldara.iw.db.dao.DeviceServiceDAO;
import com.peldara.iw.dsci.DeviceStore;
import com.peldara.iw.dsci.ProcessThreadTCP;
import com.peldara.iw.dsci.packet.PacketUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class ExchangePort extends Thread{
    
    private Socket oncellClient = null;
    public int proxyPort = 0;
    ServerSocket proxyServer=null;
    private String mac;
    /**
     * Checked by both the accept loop and the relay loop; the 500 ms accept timeout and 100 ms
     * read timeouts let a stop take effect within about a second.
     */
    private volatile boolean stop =false;
    public boolean dead = true;
    private boolean userConnected = false;

	/**
     * return whether the user is connected to device or not.
     * @return
     */
    public boolean isUserConnected() {
        return userConnected;
    }

	public ExchangePort(Socket client,int proxyPort,String mac) {
    	 oncellClient = client;
    	 this.proxyPort = proxyPort;
    	 this.mac = mac;
 	}
    
    public void run(){
    
    	LazyLog.info(this, "One Telnet Port: "+proxyPort+" is Started "+mac);
    	Socket hostClient = null;
    	try{
    		String ip = PacketUtil.getIP(2);
    		if(ip==null)
    			ip = "0.0.0.0";
    		ip = ip.trim();
    		InetAddress lh = InetAddress.getByName(ip);
    	    
    		proxyServer = new ServerSocket(proxyPort,50,lh);
    		// The accept timeout wakes the wait loop so it can check stop and count toward the
    		// alive probe.
    		proxyServer.setSoTimeout(500); //wait for timeout after 0.5 sec
    		if(oncellClient==null){
    			LazyLog.warning(this, "OnCell Clinet is empty"+mac);
    			return;
    		}
    		
    		byte[] inBuffer=new byte[512];
    		byte[] outBuffer=new byte[512];
    		oncellClient.setSoTimeout(100); //wait for 100ms
    		DataOutputStream onCellOut = new DataOutputStream(oncellClient.getOutputStream());
    		DataInputStream onCellIn = new DataInputStream(oncellClient.getInputStream());

    		byte[] esc = new byte[1];
    		esc[0] = 27;//Esc
    		int idxTestAlive=0;
    		boolean oncellConnected = true;
    		while(stop == false){
    			try{
    				hostClient = proxyServer.accept();
    				userConnected = true;
    				break;
    			}catch(Exception e){
    				idxTestAlive++;
    				// Any accept failure, timeout or not, counts; 60 failures at 0.5 s each is
    				// about 30 seconds before a probe, and only a successful probe resets the
    				// count.
    				if(idxTestAlive <= 60)//wait 30 seconds then test onCell alive or not
    					continue;
    				//send Esc to check the onCell connection is still alive
    				try{
    					onCellOut.write(esc);
    					idxTestAlive = 0;
    				}catch(Exception eee){
    					oncellConnected = false;
    					break;
    				}
    			}
    		}

    		if(oncellConnected){
    			if(hostClient!=null) {
    				
	    			hostClient.setSoTimeout(100); //wait for 100ms
	    			DataOutputStream hostOut = new DataOutputStream(hostClient.getOutputStream());
	    			DataInputStream hostIn = new DataInputStream(hostClient.getInputStream());
	    			DeviceServiceDAO devservDao = new DeviceServiceDAO();
	    			// Status is written with the user attached; the write after the finally block
	    			// resets it on exit.
	    			devservDao.updateDeviceStatus(mac, 0, -1, 2);
	    			while(stop == false) {

	    				try{
	    					// A read timeout is swallowed, so the loop moves on to the other
	    					// direction. A read of 0 or fewer bytes, or any other error, ends the relay.
	    					int hostInLen = hostIn.read(inBuffer);

	    					if (hostInLen > 0) {
	    						onCellOut.write(inBuffer, 0, hostInLen);
	    					} else {
	    						break;

	    					}
	    				}catch(SocketTimeoutException e){}catch(Exception e){break;}
	    				try{
	    					int onCellInLen = onCellIn.read(outBuffer);
	    					if (onCellInLen > 0) {
	    						hostOut.write(outBuffer, 0, onCellInLen);
	    					} else {
	    						break;

	    					}
	    				}catch(SocketTimeoutException e){}catch(Exception e){break;}
	    			} //while
    			}
    		}

    		// The finally block closes these again; closing an already closed socket has no
    		// effect.
    		if(hostClient!=null)hostClient.close();
    		if(oncellClient != null)oncellClient.close();
    		
    		
    		proxyServer.close();
    		LazyLog.info(this, "Telnet End "+mac);
    	} catch (Exception e) {
    		 e.printStackTrace();
    	}finally{
    		try {
    			if(hostClient!=null)hostClient.close();
    			if(proxyServer != null)proxyServer.close();
    			if(oncellClient != null)oncellClient.close();
			} catch (IOException e) {
			}
				
			ProcessThreadTCP pt = DeviceStore.getInstance().getTcpThread(mac);

			if(pt!=null) pt.setTelnetEnable(false);
				
			TelnetProxyServer.connectionMap.remove(mac);
    	}	
    	// Skipped by the early return when oncellClient is null, because that return leaves run
    	// right after the finally block.
    	DeviceServiceDAO devservDao = new DeviceServiceDAO();
		devservDao.updateDeviceStatus(mac, 0, -1, 0);
    	dead = true;
	}

	public boolean isStop() {
		return stop;
	}

	public void setStop(boolean stop) {
		this.stop = stop;
	}
	
}
