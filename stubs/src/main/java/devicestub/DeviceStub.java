/*
 * STAND-IN FOR A REAL DEVICE (a cellular gateway in the field), for tests and manual runs; it is
 * not part of the server. It speaks the device side of the server's DSCI UDP and TCP protocols,
 * its telnet proxy and its behind proxy, as the server reads and writes them.
 */
package devicestub;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Random;

/**
 * One device. It sends its kernel-info datagram before each TCP connect and then every 10 s,
 * prints each UDP command it gets, connects over TCP with its MAC and answers the server's
 * commands, and reconnects whenever the server closes the session. Settings are public fields;
 * main reads them from system properties (-Ddevice.NAME=value).
 */
public class DeviceStub {
    public String host = "localhost";
    public int tcpPort = 9900;
    public int udpPort = 9800;
    public int telnetProxyPort = 9901;
    public int behindProxyPort = 9902;
    public byte[] mac = parseMac("00:90:e8:00:00:01");
    public String password = "";
    public String config = "[network]\nwan=dhcp\n";
    public String portIdentify = "";
    public int firmwareVersion = 0x01020300;
    public int serialNumber = 1234;
    public int rssi = -70;
    public int cellularMode = 8;

    /** The last configuration the server imported; the number of TCP sessions so far. */
    public volatile byte[] importedConfig;
    public volatile int sessions = 0;

    private volatile boolean running = true;
    private volatile Socket session;
    private DatagramSocket udp;
    private int nextId;

    public static void main(String[] args) throws Exception {
        DeviceStub device = new DeviceStub();
        device.host = System.getProperty("device.host", device.host);
        device.tcpPort = Integer.getInteger("device.tcpPort", device.tcpPort);
        device.udpPort = Integer.getInteger("device.udpPort", device.udpPort);
        device.telnetProxyPort = Integer.getInteger("device.telnetProxyPort", device.telnetProxyPort);
        device.behindProxyPort = Integer.getInteger("device.behindProxyPort", device.behindProxyPort);
        device.mac = parseMac(System.getProperty("device.mac", "00:90:e8:00:00:01"));
        device.password = System.getProperty("device.password", device.password);
        device.config = System.getProperty("device.config", device.config);
        device.portIdentify = System.getProperty("device.portIdentify", device.portIdentify);
        device.start();
        Thread.sleep(Long.MAX_VALUE); // runs until stopped
    }

    public static byte[] parseMac(String text) {
        byte[] bytes = new byte[6];
        String[] parts = text.split(":");
        for (int i = 0; i < 6; i++) {
            bytes[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return bytes;
    }

    public void start() throws IOException {
        udp = new DatagramSocket();
        udp.setSoTimeout(10000);
        background(this::udpLoop);
        background(this::tcpLoop);
    }

    /** Stops the device: closes its session and sockets, and no longer reconnects. */
    public void close() {
        running = false;
        closeQuietly(session);
        udp.close();
    }

    private static void background(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }

    private static void closeQuietly(Socket s) {
        try {
            if (s != null) {
                s.close();
            }
        } catch (IOException e) {
            // already closed
        }
    }

    private void log(String msg) {
        System.out.println("[device " + macText() + "] " + msg);
    }

    private String macText() {
        StringBuilder sb = new StringBuilder();
        for (byte b : mac) {
            sb.append(sb.length() > 0 ? ":" : "").append(String.format("%02x", b & 0xFF));
        }
        return sb.toString();
    }

    private void sendKernelInfo() throws IOException {
        ByteBuffer bb = ByteBuffer.allocate(0x24).order(ByteOrder.LITTLE_ENDIAN);
        bb.put((byte) 150).put((byte) 0).putShort((short) 0x24).putInt(0);
        bb.putInt(1).putShort((short) 5).put(mac);
        bb.putInt(firmwareVersion).putInt(0x0100).putInt(serialNumber).putShort((short) 1).putShort((short) 1);
        udp.send(new DatagramPacket(bb.array(), bb.position(), InetAddress.getByName(host), udpPort));
    }

    private void udpLoop() {
        byte[] buffer = new byte[1024];
        while (running) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                udp.receive(packet);
                log("UDP command " + (buffer[0] & 0xFF) + " id " + ByteBuffer.wrap(buffer, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt()
                        + " args " + Arrays.toString(Arrays.copyOfRange(buffer, 20, packet.getLength())));
            } catch (SocketTimeoutException e) {
                try {
                    sendKernelInfo();
                } catch (IOException e1) {
                    log("kernel info: " + e1);
                }
            } catch (IOException e) {
                if (running) {
                    log("UDP: " + e);
                }
            }
        }
    }

    private void tcpLoop() {
        while (running) {
            try {
                sendKernelInfo();
                Thread.sleep(200);
                session = new Socket(host, tcpPort);
                sessions++;
                log("connected, session " + sessions);
                session.getOutputStream().write(mac);
                serve(new DataInputStream(session.getInputStream()), session.getOutputStream());
            } catch (IOException e) {
                log("session: " + e);
            } catch (InterruptedException e) {
                return;
            } finally {
                closeQuietly(session);
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private static byte[] header(int code, int status, int length) {
        return new byte[] { (byte) code, (byte) status, (byte) length, (byte) (length >> 8) };
    }

    private static byte[] concat(byte[]... parts) {
        ByteBuffer bb = ByteBuffer.allocate(Arrays.stream(parts).mapToInt(p -> p.length).sum());
        for (byte[] p : parts) {
            bb.put(p);
        }
        return bb.array();
    }

    private static byte[] le32(int value) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
    }

    /** An answer to a self-defined (IW) command: its header, the IW header, the payload. */
    private static void reply(OutputStream out, int iw, int status, byte[] payload) throws IOException {
        out.write(concat(header(112, status, 4 + payload.length), header(iw, status, payload.length), payload));
        out.flush();
    }

    /** Serves one session until the server closes it, or the device restarts. */
    private void serve(DataInputStream in, OutputStream out) throws IOException {
        while (true) {
            int code = in.readUnsignedByte();
            int version = in.readUnsignedByte();
            int length = in.readUnsignedByte() | in.readUnsignedByte() << 8;
            byte[] body = new byte[length];
            in.readFully(body);
            if (code == 0) {
                nextId = new Random().nextInt();
                out.write(concat(header(0, 1, 4), le32(nextId)));
            } else if (code == 1) {
                byte[] id = ByteBuffer.allocate(4).putInt(nextId).array();
                boolean ok = Arrays.equals(body, md5(concat(password.getBytes(StandardCharsets.UTF_8), id)));
                log("login " + (ok ? "accepted" : "refused"));
                out.write(header(1, ok ? 1 : 0, 0));
            } else if (code == 112 && length == 0) {
                out.write(concat(header(112, 1, 2), new byte[] { (byte) rssi, (byte) cellularMode }));
            } else if (code == 112 && !iwCommand(in, out, body[0] & 0xFF, body[1] & 0xFF, body)) {
                return;
            }
            out.flush();
        }
    }

    private boolean iwCommand(DataInputStream in, OutputStream out, int iw, int iwVersion, byte[] body) throws IOException {
        log("command " + iw + (iwVersion == 0 ? " (disable)" : ""));
        switch (iw) {
        case 0: // MAC
            reply(out, 0, 1, mac);
            break;
        case 1: // export: the length, then after a pause the configuration text
            byte[] text = config.getBytes(StandardCharsets.UTF_8);
            reply(out, 1, 1, le32(text.length));
            pause(300);
            out.write(text);
            break;
        case 2: // import
            byte[] data = new byte[ByteBuffer.wrap(body, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt()];
            in.readFully(data);
            // The imported bytes are only kept in importedConfig, unlike a real gateway, which
            // would apply them to its settings.
            importedConfig = data;
            reply(out, 2, 1, new byte[0]);
            break;
        case 3: // telnet: the console connects to the telnet proxy with the MAC
            reply(out, 3, 1, new byte[0]);
            // The telnet connection only echoes what the proxy sends, instead of giving a console.
            background(() -> echo(telnetProxyPort, mac));
            break;
        case 4: // restart
            reply(out, 4, 1, new byte[0]);
            // Restart only ends the session by returning false. The stub does not reboot; tcpLoop
            // closes the socket and reconnects after a second, keeping all its settings.
            return false;
        case 5: // firmware upgrade
            upgrade(in, out, ByteBuffer.wrap(body, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt());
            break;
        case 6: // TCP server, RealCOM, RFC2217 data proxy: on enable connect to the behind proxy
        case 7:
        case 8:
            reply(out, iw, 1, new byte[0]);
            if (iwVersion == 1) {
                // The data services only echo the user's bytes back, instead of bridging them to a
                // serial port.
                background(() -> echo(behindProxyPort, (portIdentify + "\n").getBytes(StandardCharsets.UTF_8)));
            }
            break;
        case 9: // capability
            // The capability answer is a fixed value of 1 in this stub, whatever the command asks.
            reply(out, 9, 1, ByteBuffer.allocate(4).putInt(1).array());
            break;
        case 11: // reset connection
            // Reset connection is only acknowledged. No socket of the stub is closed or reopened.
            reply(out, 11, 1, new byte[0]);
            break;
        default:
            log("unknown command " + iw);
        }
        return true;
    }

    /** Reads the image in quarters, reporting progress after each, then 100% and status 0. */
    private void upgrade(DataInputStream in, OutputStream out, int length) throws IOException {
        int received = 0;
        int chunk = Math.max(length / 4, 1);
        while (received < length) {
            byte[] part = new byte[Math.min(chunk, length - received)];
            // Each part of the image is read and dropped, with nothing stored or flashed. The
            // reported status is only 1 or 0, never negative, so this stub cannot report a failed
            // upgrade.
            in.readFully(part);
            received += part.length;
            boolean done = received == length;
            pause(200);
            reply(out, 5, 1, concat(le32(length), le32(received), new byte[] { (byte) (received * 100L / length), (byte) (done ? 0 : 1) }));
        }
        log("firmware received, " + length + " bytes");
    }

    private void echo(int port, byte[] greeting) {
        try (Socket s = new Socket(host, port)) {
            s.getOutputStream().write(greeting);
            InputStream in = s.getInputStream();
            byte[] buffer = new byte[512];
            int n;
            while ((n = in.read(buffer)) > 0) {
                s.getOutputStream().write(buffer, 0, n);
            }
        } catch (IOException e) {
            log("port " + port + ": " + e);
        }
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static byte[] md5(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
