/*
 * Sends a WAKEUP request as UDP datagrams to a given host and port from a background thread. The
 * constructor builds the request text, which carries the credential and an app-type line chosen by
 * the stored application info, and encodes it once as UTF-8. startWakeup stops any earlier run,
 * opens a socket with a 1 s timeout and starts WakeupSendThread. stopWakeup sets the volatile
 * stopped flag, waits for the thread and closes the socket. Both methods are synchronized, so a
 * start and a stop on one object never interleave.
 */
package com.ralverio.companionutil;

import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

public class CompanionUtilWakeup {
    /**
     * Static, so each new instance overwrites the request bytes that every instance sends.
     */
    private static byte[] requestBytes;
    private String host;
    private volatile boolean stopped = true;
    private int port;
    private DatagramSocket socket = null;
    private WakeupSendThread sendThread = null;

    public CompanionUtilWakeup(String host, int port, String credential) {
        this.host = host;
        this.port = port;
        String requestString = "";
        // Example: info 0x10 has low bits 0 and selects app-type c; info 0x11 has low bits 1 and
        // selects app-type g.
        if ((CompanionUtilStoreApplicationInfo.getInstance().getInfo() & 0xf) == 0) {
            requestString = "WAKEUP * HTTP/1.1\nclient-type:a\nauth-type:C\nmodel:a\napp-type:c\n"
                    + "user-credential:" + credential + "\n"
                    + "device-discovery-protocol-version:00020020" + "\n";
        } else {
            requestString = "WAKEUP * HTTP/1.1\nclient-type:a\nauth-type:C\nmodel:a\napp-type:g\n"
                    + "user-credential:" + credential + "\n"
                    + "device-discovery-protocol-version:00020020" + "\n";
        }
        try {
            CompanionUtilWakeup.requestBytes = requestString.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a standard charset, so this branch would only leave an empty payload in the
            // packets.
            CipherDataInputStream.logError("responseString is UnsupportedEncoding");
            CompanionUtilWakeup.requestBytes = new byte[0];
        }
    }

    synchronized void startWakeup() {
        CipherDataInputStream.logDebug("startWakeup");
        // A wakeup still running ends first, with its thread and socket.
        stopWakeup();
        // If the socket can't be made, the field stays null. The thread's first send then throws,
        // the catch logs it and the thread ends, while stopped still reads false until stopWakeup.
        try {
            socket = new DatagramSocket();
            socket.setSoTimeout(1000);
        } catch (SocketException e) {
            CipherDataInputStream.logError("CompanionUtilWakeup.startWakeup() " + e.getClass());
        }
        stopped = false;
        sendThread = new WakeupSendThread();
        sendThread.start();
    }

    synchronized void stopWakeup() {
        CipherDataInputStream.logDebug("stopWakeup called");
        // A call before startWakeup, or a second call, returns at once without joining or closing.
        if (stopped) {
            CipherDataInputStream.logDebug("stopWakeup called while stopped (but no problem)");
            return;
        }
        stopped = true;
        try {
            // The join can take about 2 s, since the thread sees stopped only after its current
            // sleep ends.
            sendThread.join();
        } catch (InterruptedException e) {}
        if (socket != null) {
            socket.close();
        }
        socket = null;
    }

    final class WakeupSendThread extends Thread {
        private static final int WAKEUP_REPEAT_COUNT = 15;
        private static final int WAKEUP_SEND_INTERVAL = 2000;
        private CompanionUtilWakeup wakeup;

        private WakeupSendThread() {
            wakeup = CompanionUtilWakeup.this;
        }

        public final void run() {
            // Sends at most 15 datagrams, one every 2000 ms, then keeps sleeping without sending
            // until stopped. The host is resolved before each send, so a failed lookup ends the
            // thread through the catch.
            int repeat = WAKEUP_REPEAT_COUNT;
            try {
                while (!wakeup.stopped) {
                    if (0 < repeat) {
                        repeat--;
                        InetAddress serverAddr = InetAddress.getByName(wakeup.host);
                        DatagramPacket packet = new DatagramPacket(CompanionUtilWakeup.requestBytes,
                                CompanionUtilWakeup.requestBytes.length, serverAddr, wakeup.port);
                        CipherDataInputStream
                            .logDebug("Send Wakeup");
                        wakeup.socket.send(packet);
                    }
                    sleep(WAKEUP_SEND_INTERVAL);
                }
            } catch (Exception e) {
                CipherDataInputStream
                    .logDebug("WakeupSendThread.run() "
                            + e.getClass());
            }
            // The thread closes the socket itself on exit, and stopWakeup closes it again after
            // the join.
            if (wakeup.socket != null) {
                wakeup.socket.close();
            }
        }
    }
}
