package com.dorralio.mynba2k19.companion;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for a console on the LAN, on loopback. Its discovery port (UDP) answers a search
 * ("SRCH") with its id, name, state (200 on, 620 standby), request port and running title, and
 * wakes it on a wake-up packet ("WAKEUP") that carries its user's credential, at once or
 * setWakeDelay(ms) after the first such packet, as a console that is slow to wake. Its request port
 * (TCP) takes a plain session: Hello is answered with SHello, Login (the user's credential) with
 * LoginResult and the server status, Boot with BootResult after starting the title if it has it,
 * Bye ends the session. Packets are a little-endian size, id, then fields. The companion library
 * finds it through the system properties companionutil.discoveryHost (127.0.0.1) and
 * companionutil.discoveryPort (discoveryPort()).
 */
public class ConsoleStandIn implements Closeable {
    private static final int HELLO = 1868784496, LOGIN = 30, LOGIN_RESULT = 7, SERVER_STATUS = 18, BOOT = 10, BOOT_RESULT = 11, BYE = 4;

    public final String hostId;
    private final String name;
    private final String credential;
    private final Map<String, String> titles = new ConcurrentHashMap<>();
    private final DatagramSocket discovery;
    private final ServerSocket requests;
    private final boolean awake;
    private volatile long wakeDelay;
    /** When the first wake-up packet's delay ends; until one comes, never. */
    private volatile long wakesAt = Long.MAX_VALUE;
    private volatile String runningTitleId = "";

    /** titles: title id, name, title id, name... that the console has. */
    public ConsoleStandIn(String hostId, String name, String credential, boolean awake, String... titles) throws IOException {
        this.hostId = hostId;
        this.name = name;
        this.credential = credential;
        this.awake = awake;
        for (int i = 0; i + 1 < titles.length; i += 2)
            this.titles.put(titles[i], titles[i + 1]);
        discovery = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        requests = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        start(this::answerDiscovery);
        start(this::takeSessions);
    }

    public int discoveryPort() {
        return discovery.getLocalPort();
    }

    public boolean isAwake() {
        return awake || System.currentTimeMillis() >= wakesAt;
    }

    /** The time between the first wake-up packet and leaving standby; 0 (the default) wakes at once. */
    public void setWakeDelay(long millis) {
        wakeDelay = millis;
    }

    public String runningTitleId() {
        return runningTitleId;
    }

    @Override
    public void close() throws IOException {
        discovery.close();
        requests.close();
    }

    private interface Loop { void run() throws IOException; }

    private static void start(Loop loop) {
        Thread thread = new Thread(() -> {
            try {
                loop.run();
            } catch (IOException e) {
                // closed
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    private void answerDiscovery() throws IOException {
        byte[] buffer = new byte[2048];
        while (true) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            discovery.receive(packet);
            String request = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
            if (request.startsWith("WAKEUP") && request.contains("\nuser-credential:" + credential + "\n")) {
                if (wakesAt == Long.MAX_VALUE)
                    wakesAt = System.currentTimeMillis() + wakeDelay;
            } else if (request.startsWith("SRCH")) {
                String running = runningTitleId;
                String answer = (isAwake() ? "HTTP/1.1 200 Ok\n" : "HTTP/1.1 620 Server Standby\n")
                        + "host-id:" + hostId + "\nhost-type:console\nhost-name:" + name
                        + "\nhost-request-port:" + requests.getLocalPort()
                        + "\nrunning-app-name:" + (running.isEmpty() ? "" : titles.get(running))
                        + "\nrunning-app-titleid:" + running
                        + "\ndevice-discovery-protocol-version:00020020\n";
                byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
                discovery.send(new DatagramPacket(bytes, bytes.length, packet.getSocketAddress()));
            }
        }
    }

    private void takeSessions() throws IOException {
        while (true) {
            Socket socket = requests.accept();
            start(() -> {
                try (Socket s = socket) {
                    session(new DataInputStream(s.getInputStream()), s.getOutputStream());
                }
            });
        }
    }

    private void session(DataInputStream in, OutputStream out) throws IOException {
        boolean loggedIn = false;
        while (isAwake()) {
            byte[] sizeBytes = new byte[4];
            in.readFully(sizeBytes);
            int size = ByteBuffer.wrap(sizeBytes).order(ByteOrder.LITTLE_ENDIAN).getInt();
            ByteBuffer packet = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
            packet.putInt(size);
            in.readFully(packet.array(), 4, size - 4);
            switch (packet.getInt(4)) {
                case HELLO:
                    // size, id, version, result 0, flags, 16-byte seed
                    out.write(packet(36, HELLO, 0x00020000, 0, 0, 0x01020304, 0x05060708, 0x090a0b0c, 0x0d0e0f10));
                    break;
                case LOGIN:
                    loggedIn = credential.equals(string(packet, 8, 64));
                    out.write(packet(12, LOGIN_RESULT, loggedIn ? 0 : 1));
                    if (loggedIn)
                        out.write(packet(12, SERVER_STATUS, 0));
                    break;
                case BOOT: {
                    String titleId = string(packet, 8, 16);
                    boolean has = loggedIn && titles.containsKey(titleId);
                    if (has)
                        runningTitleId = titleId;
                    out.write(packet(12, BOOT_RESULT, has ? 0 : 2));
                    break;
                }
                case BYE:
                    return;
                default:
                    return;
            }
        }
    }

    private static byte[] packet(int... ints) {
        ByteBuffer buffer = ByteBuffer.allocate(ints.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (int value : ints)
            buffer.putInt(value);
        return buffer.array();
    }

    private static String string(ByteBuffer packet, int offset, int length) {
        String value = new String(packet.array(), offset, length, StandardCharsets.UTF_8);
        int end = value.indexOf('\0');
        return end < 0 ? value : value.substring(0, end);
    }
}
