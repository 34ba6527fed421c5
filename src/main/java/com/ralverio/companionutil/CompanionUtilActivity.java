/*
 * Carries out one manager request, chosen in onCreate from the request number in the intent.
 * Sign-in opens the browser activity, and onActivityResult then trades the returned code for a
 * token on a background thread. Bind records the application info at once. Connect, disconnect and
 * unbind run on a new thread. Connect searches the LAN over UDP and connects straight to the
 * console used last if it answers; otherwise it lists the consoles and maps the picked position
 * back through mDevices. Every path ends in finishRequest, which sets the result and finishes on
 * the UI thread.
 */
package com.ralverio.companionutil;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import org.json.JSONException;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Runs one request of CompanionUtilManager, without a window of its own, and returns its result
 * to the activity that the manager started it on. Sign-in goes through CompanionUtilBrowserActivity,
 * and the consoles found are listed in CompanionUtilDeviceListActivity unless the one connected
 * to last is among them.
 */
public class CompanionUtilActivity extends Activity {
    /**
     * Also names the background threads that runInBackground starts.
     */
    private static final String TAG = CompanionUtilActivity.class.getSimpleName();
    /**
     * Request codes that onActivityResult uses to tell the browser's answer from the device
     * list's.
     */
    private static final int REQUEST_BROWSER = 1;
    private static final int REQUEST_DEVICE_LIST = 2;

    /** Where the discovery search goes; the settings replace the broadcast address and port. */
    static final String DISCOVERY_HOST_PROPERTY = "companionutil.discoveryHost";
    /**
     * Read by getDiscoveryPort; a setting that is not a number throws NumberFormatException there.
     */
    static final String DISCOVERY_PORT_PROPERTY = "companionutil.discoveryPort";
    /**
     * Sent as UTF-8 in a single datagram by search.
     */
    private static final String SEARCH_REQUEST = "SRCH * HTTP/1.1\ndevice-discovery-protocol-version:00020020\n";
    /**
     * Compared as a string with the second token of an answer's first line; such consoles are
     * woken before connecting and shown as standby in the list.
     */
    private static final String STATUS_STANDBY = "620";
    /**
     * Milliseconds; both the receive timeout of each search and the length of one round of the
     * wake-up loop.
     */
    private static final int SEARCH_TIMEOUT = 1000;
    /** The wake-up sends for about 30 s; the console is searched for once a second meanwhile. */
    private static final int WAKEUP_SEARCH_COUNT = 30;

    /**
     * Set in onCreate and read again on the background thread to choose between connecting and
     * closing the session.
     */
    private int mRequest;
    /**
     * In the same order as the names handed to the device list, so the position it returns indexes
     * this list.
     */
    private List<HashMap<String, String>> mDevices;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra gives 0, which takes the default branch and closes the session rather
        // than connecting.
        mRequest = getIntent().getIntExtra(CompanionUtilManager.EXTRA_REQUEST, 0);
        switch (mRequest) {
            case CompanionUtilManager.REQUEST_SIGNIN_AS_ANOTHER_USER:
                // Token and account are cleared before the shared sign-in code runs, so a failed
                // switch leaves nobody signed in.
                CompanionUtilStoreToken.getInstance().clear();
                CompanionUtilStoreAccount.getInstance().clear();
                // fall through
            case CompanionUtilManager.REQUEST_SIGNIN: {
                Intent intent = new Intent(this, CompanionUtilBrowserActivity.class);
                // Passing true makes getAuthorizationUrl add prompt=login so the server asks for
                // credentials again.
                intent.setData(Uri.parse(CompanionUtilManager.getAuthorizationUrl(
                        mRequest == CompanionUtilManager.REQUEST_SIGNIN_AS_ANOTHER_USER)));
                startActivityForResult(intent, REQUEST_BROWSER);
                break;
            }
            case CompanionUtilManager.REQUEST_BIND_SERVICE:
                // Only records values locally, so unlike the other requests it needs no thread and
                // finishes at once.
                bind();
                finishRequest(RESULT_OK, null);
                break;
            default:
                // Connect, disconnect, unbind and any unknown number land here; socket work stays
                // off the UI thread.
                runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        if (mRequest == CompanionUtilManager.REQUEST_CONNECT_AND_START_GAME) {
                            searchAndConnect();
                        } else {
                            // disconnect and unbind close the console session
                            CompanionUtilSession.closeCurrent();
                            finishRequest(RESULT_OK, null);
                        }
                    }
                });
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_BROWSER) {
            // No intent or no URI means the browser closed without a redirect, so the result is
            // canceled; a URI without a code is treated as a server error.
            Uri answer = (data == null) ? null : data.getData();
            final String code = (answer == null) ? null : answer.getQueryParameter("code");
            if (code == null) {
                finishSignin((answer == null) ? CompanionUtilManager.ERROR_CANCELED : CompanionUtilManager.ERROR_SERVER, 0);
                return;
            }
            // Trading the code for a token is network work and must not run on the UI thread.
            runInBackground(new Runnable() {
                @Override
                public void run() {
                    signin(code);
                }
            });
        } else if (requestCode == REQUEST_DEVICE_LIST) {
            // Back pressed or no data: connect ends canceled with empty console fields.
            if (resultCode != RESULT_OK || data == null) {
                finishConnect(null, CompanionUtilManager.ERROR_CANCELED, 0, "");
                return;
            }
            // The position is an index into mDevices, which searchAndConnect filled before
            // starting the list.
            final HashMap<String, String> device = mDevices.get(data.getIntExtra(CompanionUtilDeviceListActivity.EXTRA_POSITION, 0));
            runInBackground(new Runnable() {
                @Override
                public void run() {
                    connect(device);
                }
            });
        }
    }

    /** Keeps what the console is told of the application. */
    private void bind() {
        CompanionUtilStoreApplicationInfo appInfo = CompanionUtilStoreApplicationInfo.getInstance();
        appInfo.setName(getApplicationInfo().loadLabel(getPackageManager()).toString());
        appInfo.setPackageName(getPackageName());
        try {
            // If the package is not found the version stays unset, but the name, model and OS
            // version are still stored.
            appInfo.setAppVersion(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            CompanionUtilLogUtil.e(TAG, "no package info");
        }
        appInfo.setModelName(Build.MODEL);
        appInfo.setOsVersion(Build.VERSION.RELEASE);
    }

    //--------------------------------------------------------------------
    // Sign-in
    //--------------------------------------------------------------------
    private void signin(String code) {
        try {
            // Order matters: requestAccount sends the access token that requestToken has just
            // stored.
            CompanionUtilManager.requestToken(code);
            CompanionUtilManager.requestAccount();
            finishSignin(CompanionUtilManager.RESULT_OK, 0);
        } catch (CompanionUtilWebApiException e) {
            // The token may already be stored when the account request fails; clearing it keeps
            // isSignin false after a half-finished sign-in.
            CompanionUtilStoreToken.getInstance().clear();
            finishSignin(CompanionUtilManager.ERROR_SERVER, e.getError());
        } catch (IOException | JSONException e) {
            CompanionUtilStoreToken.getInstance().clear();
            finishSignin(CompanionUtilManager.ERROR_NETWORK, 0);
        }
    }

    /**
     * Only error RESULT_OK (-1) maps to the activity's RESULT_OK; the exact error and detail
     * travel in the extras either way.
     */
    private void finishSignin(int error, int detailError) {
        Intent data = new Intent();
        data.putExtra(CompanionUtilManager.EXTRA_ERROR, error);
        data.putExtra(CompanionUtilManager.EXTRA_DETAIL_ERROR, detailError);
        finishRequest((error == CompanionUtilManager.RESULT_OK) ? RESULT_OK : RESULT_CANCELED, data);
    }

    //--------------------------------------------------------------------
    // Connect and start the game
    //--------------------------------------------------------------------
    private void searchAndConnect() {
        // Passed as the stop id, so the search ends as soon as the console used last answers
        // instead of waiting out the timeout.
        String connected = CompanionUtilConnectedDevice.get(this);
        // The search goes to the broadcast address unless the host setting names another one.
        List<HashMap<String, String>> devices = search(System.getProperty(DISCOVERY_HOST_PROPERTY, "255.255.255.255"), connected);
        if (devices.isEmpty()) {
            finishConnect(null, CompanionUtilManager.ERROR_NOT_FOUND, 0, "");
            return;
        }
        for (HashMap<String, String> device : devices) {
            // search keeps only answers that have a host-id, so get never returns null here.
            if (device.get("host-id").equals(connected)) {
                connect(device);
                return;
            }
        }
        // Kept for onActivityResult, which gets back only a position.
        mDevices = devices;
        final Intent intent = new Intent(this, CompanionUtilDeviceListActivity.class);
        String[] names = new String[devices.size()];
        boolean[] standby = new boolean[devices.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = devices.get(i).get("host-name");
            standby[i] = STATUS_STANDBY.equals(devices.get(i).get("status"));
        }
        intent.putExtra(CompanionUtilDeviceListActivity.EXTRA_NAMES, names);
        intent.putExtra(CompanionUtilDeviceListActivity.EXTRA_STANDBY, standby);
        // This method runs on the background thread, so the list activity is started from the UI
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                startActivityForResult(intent, REQUEST_DEVICE_LIST);
            }
        });
    }

    /**
     * Wakes the console if it is in standby, opens the session, logs in and starts the first title
     * of the list that the console has.
     */
    private void connect(HashMap<String, String> device) {
        // The address comes from the datagram's source, not from a header.
        String ip = device.get("ip");
        String hostId = device.get("host-id");
        String credential = CompanionUtilStoreAccount.getInstance().getAccountId();
        if (STATUS_STANDBY.equals(device.get("status"))) {
            CompanionUtilWakeup wakeup = new CompanionUtilWakeup(ip, getDiscoveryPort(), credential);
            wakeup.startWakeup();
            // Cleared so the loop stops only once an awake answer is found; if 30 rounds pass
            // without one it stays null and connect reports not found.
            device = null;
            for (int i = 0; i < WAKEUP_SEARCH_COUNT && device == null; i++) {
                // The deadline is set before the search, so each round lasts about one second: a
                // search that returns after 300 ms is followed by a 700 ms sleep, while one that
                // waits the full 1000 ms is followed by none.
                long next = System.currentTimeMillis() + SEARCH_TIMEOUT;
                List<HashMap<String, String>> found = search(ip, hostId);
                // Only the first answer counts, and the console counts as awake once its status is
                // anything but standby.
                if (!found.isEmpty() && !STATUS_STANDBY.equals(found.get(0).get("status"))) {
                    device = found.get(0);
                } else {
                    try {
                        Thread.sleep(Math.max(0, next - System.currentTimeMillis()));
                    } catch (InterruptedException e) {
                        // An interrupt stops the waiting early; the console then counts as not
                        // found.
                        break;
                    }
                }
            }
            // Runs on every way out of the loop, found or not.
            wakeup.stopWakeup();
            if (device == null) {
                finishConnect(null, CompanionUtilManager.ERROR_NOT_FOUND, 0, "");
                return;
            }
        }

        CompanionUtilSession session = new CompanionUtilSession();
        try {
            // The port comes from the console's answer; a value that is not a number is caught
            // below and reported as a network error.
            session.open(ip, Integer.parseInt(device.get("host-request-port")), new CompanionUtilDebugSetting());
            // A nonzero login result is passed back as the detail error with ERROR_CONSOLE.
            int result = session.login(credential);
            if (result != 0) {
                session.close();
                finishConnect(null, CompanionUtilManager.ERROR_CONSOLE, result, "");
                return;
            }
            // Stays empty when no title boots; the connect is still reported as successful.
            String started = "";
            ArrayList<String> titleIds = getIntent().getStringArrayListExtra(CompanionUtilManager.EXTRA_TITLE_IDS);
            for (String titleId : titleIds) {
                // Titles are tried in the caller's order, and the first whose boot returns 0 wins;
                // later ones are not tried.
                if (session.boot(titleId) == 0) {
                    started = titleId;
                    break;
                }
            }
            // Only after login does the session become current, which is the one disconnect and
            // unbind close; the host id is saved for the next searchAndConnect.
            CompanionUtilSession.setCurrent(session);
            CompanionUtilConnectedDevice.set(this, hostId);

            // The console's state now, with the title started
            List<HashMap<String, String>> found = search(ip, hostId);
            // If the console does not answer, the map from before the connect is used instead.
            finishConnect(found.isEmpty() ? device : found.get(0), CompanionUtilManager.RESULT_OK, 0, started);
        } catch (IOException | NumberFormatException | CipherException | CompanionUtilPacketCreateException e) {
            // Any failure closes this session, which is never made current, and reports a network
            // error.
            CompanionUtilLogUtil.e(TAG, "connect: " + e);
            session.close();
            finishConnect(null, CompanionUtilManager.ERROR_NETWORK, 0, "");
        }
    }

    /**
     * Sends the discovery search to host and collects the consoles that answer within a second
     * of each other, stopping at the one with stopHostId. Each answer's header lines become a
     * map, with its status code under "status" and its address under "ip".
     */
    private List<HashMap<String, String>> search(String host, String stopHostId) {
        // Filled in arrival order and returned even after a timeout or an error.
        List<HashMap<String, String>> devices = new ArrayList<HashMap<String, String>>();
        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket();
            // Needed for the default broadcast address.
            socket.setBroadcast(true);
            // Each receive waits at most a second, so the search ends once a second passes without
            // an answer; answers that keep arriving extend it.
            socket.setSoTimeout(SEARCH_TIMEOUT);
            byte[] request = SEARCH_REQUEST.getBytes("UTF-8");
            socket.send(new DatagramPacket(request, request.length, InetAddress.getByName(host), getDiscoveryPort()));
            // An answer longer than 2048 bytes is cut to that length.
            byte[] buffer = new byte[2048];
            while (true) {
                // A new packet each time so its length starts at the full buffer again.
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                String[] lines = new String(packet.getData(), 0, packet.getLength(), "UTF-8").split("\n");
                // The status is the second space-separated token, so a first line of "HTTP/1.1 200
                // OK" gives "200"; a line with no second token is skipped.
                String[] statusLine = lines[0].split(" ");
                if (statusLine.length < 2) {
                    continue;
                }
                HashMap<String, String> device = new HashMap<String, String>();
                device.put("status", statusLine[1]);
                device.put("ip", packet.getAddress().getHostAddress());
                for (int i = 1; i < lines.length; i++) {
                    // colon > 0 skips lines that have no key; the value is trimmed but the key is
                    // not, and a repeated key keeps its last value.
                    int colon = lines[i].indexOf(':');
                    if (colon > 0) {
                        device.put(lines[i].substring(0, colon), lines[i].substring(colon + 1).trim());
                    }
                }
                // Answers missing either key are dropped, so callers may rely on both.
                if (device.containsKey("host-id") && device.containsKey("host-request-port")) {
                    devices.add(device);
                    // A null stopHostId never matches, and the search then runs until the timeout.
                    if (device.get("host-id").equals(stopHostId)) {
                        break;
                    }
                }
            }
        } catch (SocketTimeoutException e) {
            // The timeout is the normal end of a search.
            CipherDataInputStream.logDebug("search: " + devices.size() + " found");
        } catch (IOException e) {
            // Any other I/O error returns whatever had been gathered so far.
            CompanionUtilLogUtil.e(TAG, "search: " + e);
        } finally {
            // The socket is closed on every path.
            if (socket != null) {
                socket.close();
            }
        }
        return devices;
    }

    private static int getDiscoveryPort() {
        // The default port applies unless the setting is present.
        return Integer.parseInt(System.getProperty(DISCOVERY_PORT_PROPERTY, "987"));
    }

    /** The result as the string array that getResult reads. */
    private void finishConnect(HashMap<String, String> device, int error, int detailError, String titleId) {
        // Six values in a fixed order: ip, host name, running app, error, detail error, title; on
        // failure the first three are empty strings so the positions stay the same.
        CompanionUtilStringArray values = new CompanionUtilStringArray();
        if (device == null) {
            values.add("").add("").add("");
        } else {
            String runningAppName = device.get("running-app-name");
            // A console that reports no running app gives an empty string, not null.
            values.add(device.get("ip")).add(device.get("host-name")).add(runningAppName == null ? "" : runningAppName);
        }
        values.add(error).add(detailError).add(titleId);
        Intent data = new Intent();
        data.putExtra(CompanionUtilManager.EXTRA_SERVER_DATA, values.toArray());
        finishRequest((error == CompanionUtilManager.RESULT_OK) ? RESULT_OK : RESULT_CANCELED, data);
    }

    //--------------------------------------------------------------------
    private void runInBackground(Runnable job) {
        // A new thread for each job, with no pooling.
        new Thread(job, TAG).start();
    }

    /**
     * Most callers run on a background thread, so setResult and finish are posted to the UI
     * thread.
     */
    private void finishRequest(final int resultCode, final Intent data) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setResult(resultCode, data);
                finish();
            }
        });
    }
}
