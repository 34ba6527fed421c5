package com.ralverio.companionutil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Arrays;

/** @hide
 * The TCP session with a console: SHello handshake, login, title start, bye. One session at a time
 * stays open between connectAndStartGame and disconnect.
 */
final class CompanionUtilSession {
    private static final int HELLO_VERSION = 0x00020000;
    private static final int CONNECT_TIMEOUT = 10000;
    private static CompanionUtilSession current = null;

    private final Socket socket = new Socket();
    private CipherDataInputStream in;
    private CipherDataOutputStream out;
    private final byte[] recvBuffer = new byte[1024];

    /** Makes session the open one, closing the one before it. */
    static synchronized void setCurrent(CompanionUtilSession session) {
        if (current != null && current != session) {
            current.close();
        }
        current = session;
    }

    static void closeCurrent() {
        setCurrent(null);
    }

    /**
     * Connects and exchanges Hello and SHello; with encryption set, hands the console a new key and
     * encrypts from then on.
     */
    void open(String host, int port, CompanionUtilDebugSetting setting)
            throws IOException, CipherException, CompanionUtilPacketCreateException {
        socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
        socket.setSoTimeout(CONNECT_TIMEOUT);
        in = new CipherDataInputStream(socket.getInputStream());
        out = new CipherDataOutputStream(socket.getOutputStream());

        out.write(new CompanionUtilPacketHello(HELLO_VERSION | setting.getApplicationVersion()).getBytes());
        CompanionUtilPacketSHello sHello = new CompanionUtilPacketSHello(receive());
        if (sHello.getResult() != 0) {
            throw new IOException("SHello result " + sHello.getResult());
        }
        if (setting.isEncrypt()) {
            byte[] key = new byte[16];
            new SecureRandom().nextBytes(key);
            out.write(new CompanionUtilPacketHandshake(key).getBytes());
            byte[] seed = sHello.getSeed().array();
            in.initCipher(seed, key);
            out.initCipher(seed, key);
            in.setEncryptMode(true);
            out.setEncryptMode(true);
        }
    }

    /**
     * Logs the signed-in user in; on success the console's status follows. Returns the console's
     * result, 0 for success.
     */
    int login(String credential) throws IOException, CipherException, CompanionUtilPacketCreateException {
        CompanionUtilStoreAccount account = CompanionUtilStoreAccount.getInstance();
        CompanionUtilStoreApplicationInfo appInfo = CompanionUtilStoreApplicationInfo.getInstance();
        out.write(new CompanionUtilPacketLogin(credential, account.getPassCode(), account.getPinCode(),
                appInfo.getName(), appInfo.getModelName(), appInfo.getOsVersion()).getBytes());
        int result = new CompanionUtilPacketLoginResult(receive()).getResult();
        if (result == 0) {
            CompanionUtilPacketServerStatus status = new CompanionUtilPacketServerStatus(receive());
            CompanionUtilStoreScreenStatus.getInstance().setCommentViewerOnAir(status.isCommentViewerOnAir());
            CompanionUtilStoreOskStatus.getInstance().setServerOpened(status.isOskOpened());
        }
        return result;
    }

    /** Asks the console to start the title; returns its result, 0 when it started. */
    int boot(String titleId) throws IOException, CipherException, CompanionUtilPacketCreateException {
        out.write(new CompanionUtilPacketBoot(titleId).getBytes());
        return new CompanionUtilPacketBootResult(receive()).getResult();
    }

    /** Says bye when it can and closes the socket. */
    void close() {
        try {
            if (out != null) {
                out.write(new CompanionUtilPacketBye().getBytes());
            }
        } catch (IOException | CipherException e) {
            CipherDataInputStream.logDebug("bye: " + e.getMessage());
        }
        try {
            socket.close();
        } catch (IOException e) {
            CipherDataInputStream.logDebug("close: " + e.getMessage());
        }
    }

    private ByteBuffer receive() throws IOException, CipherException {
        int length = in.read(recvBuffer);
        return ByteBuffer.wrap(Arrays.copyOf(recvBuffer, length));
    }
}
