/*
 * Builds DSCI command packets into a queue and sends them from its own thread through the
 * listener's shared socket. queue reads dsData and uid when the packet is built, but run reads
 * address only at send time, so a queued packet goes to wherever the device was last seen.
 * setDevice must have run before the first command is queued, since queue reads dsData. The loop
 * ends when stop is set or the thread is interrupted.
 */
package com.peldara.iw.dsci;

import com.peldara.iw.dsci.packet.ReturnHeader;
import com.peldara.iw.model.Device;
import com.peldara.iw.model.DeviceCtrl;
import com.peldara.iw.utility.LazyLog;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketAddress;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The DSCI UDP side of one device. Commands queued with cmdPoolAccess and opmodeCmdPool go to the
 * device's last known address as DSCI packets: the header (opcode = command, id = the uid set by
 * setUid), the device data, then the arguments. When stopped it leaves the store.
 */
public class ProcessThreadUDP extends Thread {
    /**
     * Set by other threads. run notices it within one 200 ms poll, and DsciUdpListener starts a
     * new thread for a MAC whose thread has it set.
     */
    public volatile boolean stop = false;
    private volatile boolean dead = false;

    private final DatagramSocket socket;
    private final DeviceCtrl deviceCtrl;
    private final String mac;
    private volatile SocketAddress address;
    private volatile ReturnHeader.DsData dsData;
    private int uid = 0;
    private final LinkedBlockingQueue<byte[]> cmdPool = new LinkedBlockingQueue<byte[]>();

    public ProcessThreadUDP(DatagramSocket socket, DeviceCtrl deviceCtrl) {
        this.socket = socket;
        this.deviceCtrl = deviceCtrl;
        this.mac = deviceCtrl.getDeviceData().getMacAddress();
    }

    /** Where the device's last kernel-info datagram came from, and its device data. */
    public void setDevice(SocketAddress address, ReturnHeader.DsData dsData) {
        this.address = address;
        this.dsData = dsData;
    }

    public Device getDeviceModel() {
        return deviceCtrl.getDeviceData();
    }

    public synchronized void setUid(int uid) {
        this.uid = uid;
    }

    public void cmdPoolAccess(int cmd) {
        queue(cmd, new byte[0]);
    }

    public void opmodeCmdPool(int port, int cmd, boolean flag) {
        // Only the low 8 bits of port are sent, so port 300 goes out as 44.
        queue(cmd, new byte[] { (byte) port, (byte) (flag ? 1 : 0) });
    }

    private synchronized void queue(int cmd, byte[] args) {
        ReturnHeader.Header header = new ReturnHeader.Header();
        header.opcode = cmd;
        // The length counts the 12 bytes of device data plus the arguments, not the 8-byte header.
        // That gives 12 for cmdPoolAccess and 14 for opmodeCmdPool, whose whole packet is 8 + 12 +
        // 2 = 22 bytes.
        header.length = 12 + args.length;
        header.id = uid;
        byte[] head = header.getBytes();
        byte[] data = dsData.getBytes();
        byte[] packet = new byte[head.length + data.length + args.length];
        System.arraycopy(head, 0, packet, 0, head.length);
        System.arraycopy(data, 0, packet, head.length, data.length);
        System.arraycopy(args, 0, packet, head.length + data.length, args.length);
        cmdPool.add(packet);
    }

    @Override
    public void run() {
        while (!stop) {
            try {
                byte[] packet = cmdPool.poll(200, TimeUnit.MILLISECONDS);
                if (packet != null) {
                    socket.send(new DatagramPacket(packet, packet.length, address));
                }
            } catch (InterruptedException e) {
                break;
            } catch (IOException e) {
                LazyLog.warning(this, "[UDP][" + mac + "] send failed: " + e.toString());
            }
        }
        // Runs once the loop has ended by stop or by interrupt, so the thread leaves the store
        // before dead is set.
        DeviceStore.getInstance().removeUDPThread(mac, this);
        dead = true;
        LazyLog.debug(this, "quit..udp...thread.." + mac);
    }

    public boolean isDead() {
        return dead;
    }
}
