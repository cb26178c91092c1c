/*
 * Registers or refreshes each device that sends a valid kernel-info datagram, and keeps a live
 * ProcessThreadUDP for its MAC. The receive loop is the only caller of kernelInfo, so datagrams
 * are handled one at a time in arrival order. The socket is shared: every ProcessThreadUDP sends
 * its commands back through it.
 */
package com.peldara.iw.dsci;

import com.peldara.iw.dsci.packet.GetKernelInfoRet;
import com.peldara.iw.dsci.packet.PacketUtil;
import com.peldara.iw.model.Device;
import com.peldara.iw.model.DeviceCtrl;
import com.peldara.iw.utility.LazyLog;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.Arrays;

/**
 * The DSCI UDP listener. Each device's kernel-info datagram creates or updates its DeviceCtrl (a
 * new device is marked for insertion) and its ProcessThreadUDP.
 */
public class DsciUdpListener extends Thread {
    private final DatagramSocket socket;

    public DsciUdpListener(DatagramSocket socket) {
        this.socket = socket;
    }

    @Override
    public void run() {
        byte[] buffer = new byte[1024];
        while (!socket.isClosed()) {
            // Built anew on each pass because receive shrinks the packet's length to the datagram
            // just received. Reusing the packet would cap the next datagram at that size.
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
            } catch (IOException e) {
                LazyLog.warning(this, "[UDP] receive failed: " + e.toString());
                continue;
            }
            GetKernelInfoRet info = new GetKernelInfoRet();
            // Short datagrams are dropped before parsing. Copying only the received length keeps
            // bytes left in the reused buffer by an earlier, longer datagram out of the parse.
            if (packet.getLength() >= GetKernelInfoRet.Length
                    && info.write(Arrays.copyOf(buffer, packet.getLength()))) {
                kernelInfo(info, (InetSocketAddress) packet.getSocketAddress());
            }
        }
    }

    private void kernelInfo(GetKernelInfoRet info, InetSocketAddress from) {
        DeviceStore store = DeviceStore.getInstance();
        String mac = PacketUtil.getMac(info.dsData.mac);
        DeviceCtrl devCtrl = store.getDeviceCtrlFromMemory(mac);
        if (devCtrl == null) {
            devCtrl = new DeviceCtrl();
            devCtrl.setDeviceData(new Device());
            devCtrl.getDeviceData().setMacAddress(mac);
            devCtrl.setAdd2Db(true);
            store.setDeviceCtrl2DeviceMap(devCtrl);
            LazyLog.info(this, "[UDP] new device " + mac);
        }
        synchronized (devCtrl) {
            Device dev = devCtrl.getDeviceData();
            dev.setApId(info.dsData.apId);
            dev.setHwId(info.dsData.hwId);
            dev.setWanIP(from.getAddress().getHostAddress());
            dev.setSerialNo(String.valueOf(info.getSerialNumber()));
            dev.setFirmwareVersion(info.getFirmwareVersionStr());
        }
        ProcessThreadUDP udp = store.getUDPThread(mac);
        // A thread with stop set is replaced rather than reused. setDevice runs for every
        // datagram, so commands follow the device's latest source address.
        if (udp == null || udp.stop) {
            udp = new ProcessThreadUDP(socket, devCtrl);
            store.addUDPThread(mac, udp);
            udp.start();
        }
        udp.setDevice(from, info.dsData);
    }
}
