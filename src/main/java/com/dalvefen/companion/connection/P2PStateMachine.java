/*
 * Runs a hierarchical message-driven state machine that links the local device to the HUD over the
 * network and publishes the usable address, port and connected flag through LiveData. When the app
 * comes to the foreground with the link up, the machine asks the HUD's connectivity package for an
 * IP server address and probes it with a socket. If that address is missing or unreachable, the
 * machine falls back to EnabledState. There, trigger events have the HUD start a Wi-Fi P2P group;
 * the machine then finds the group's DNS-SD service, gets the local device authorized and connects
 * as a client. Receivers, system callbacks and request results are turned into messages, so state
 * changes happen inside processMessage. Most failures set retryRequested and return to IdleState,
 * whose enter sends CMD_START_P2P again.
 */
package com.dalvefen.companion.connection;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceRequest;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.dalvefen.companion.CompanionApp;
import com.dalvefen.companion.DeviceStatus;
import com.dalvefen.companion.connection.IpConnection.Request;
import com.dalvefen.companion.connection.statemachine.StateMachine;
import com.dalvefen.companion.connection.statemachine.State;
import app.device.connection.manager.AppManagerClient;
import app.device.connection.manager.AppManagerResultCallback;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Locale;
import java.util.Map;

/**
 * Device to device P2P state machine.
 * <p>
 * Handles the Wi-Fi P2P connection and re-connects between the local device and a Blade HUD,
 * and publishes the connection info whenever the connection is established or changes.
 */
public final class P2PStateMachine extends StateMachine {

    /**
     * Log tag used by every state and callback in this class.
     */
    private static final String TAG = "P2PStateMachine";

    /**
     * Message codes carried in Message.what. Each value is distinct, and messageName maps them
     * back to names for logging. The public codes are meant to be posted by other classes.
     */
    private static final int CMD_START_P2P = 1;
    private static final int CMD_STOP_P2P = 2;
    private static final int CMD_START_BLADE_P2P = 3;
    private static final int CMD_RETRY_P2P_CONNECT = 4;
    private static final int CMD_DISCOVER_SERVICES = 5;
    private static final int EVENT_P2P_GROUP_LOST = 6;
    public static final int EVENT_APP_FOREGROUND = 7;   // Moved to foreground
    public static final int EVENT_APP_BACKGROUND = 8;   // Moved to background
    public static final int EVENT_LINK_NOT_LINKED = 9;
    public static final int EVENT_LINK_LINKED = 10;
    public static final int EVENT_LINK_CONNECTED = 11;
    public static final int EVENT_BLADE_HEARTBEAT = 12;
    private static final int EVENT_BLADE_P2P_STARTED = 13;
    private static final int EVENT_CONNECTING_WATCHDOG = 14;
    private static final int EVENT_P2P_CONNECTION_CHANGE = 15;
    private static final int EVENT_P2P_CONNECTED = 16;
    private static final int EVENT_LOCAL_P2P_DEVICE_CHANGED = 17;
    private static final int EVENT_SERVICE_DISCOVERED = 18;
    private static final int EVENT_DISCOVER_SERVICES_WATCHDOG = 19;
    private static final int EVENT_CLIENT_AUTHORIZED = 20;
    private static final int EVENT_SERVICE_REQUEST_FAILURE = 21;
    private static final int EVENT_SERVICE_DISCOVERY_FAILURE = 22;
    private static final int EVENT_P2P_NO_GROUP = 23;
    private static final int EVENT_P2P_GROUP_CHANGE = 24;
    public static final int EVENT_DOWNLOAD_STARTED = 25;
    public static final int EVENT_DOWNLOAD_FINISHED = 26;
    private static final int EVENT_BLADE_CONNECTION_INFO = 27;
    private static final int EVENT_GET_CONNECTION_INFO_WATCHDOG = 28;
    private static final int EVENT_IP_REACHABILTY = 29;
    private static final int EVENT_IP_REACHABILTY_TIMEOUT = 30;
    public static final int EVENT_CAPABILITIES_CHANGED = 31;

    /**
     * Singleton slot, filled by the first createInstance call; getInstance returns null until
     * then.
     */
    private static P2PStateMachine instance = null;
    /**
     * Static, so the last group details delivered by the group-change broadcast outlive state
     * changes; isGroupUp and DiscoveringState read from it.
     */
    private static GroupInfo groupInfo = new GroupInfo();

    /**
     * Null when the system offers no P2P service. In that case IdleState swallows every message
     * and the machine stays idle.
     */
    private WifiP2pManager wifiP2pManager;
    /**
     * Handle passed to every WifiP2pManager call; it is only initialized when wifiP2pManager is
     * non-null.
     */
    private WifiP2pManager.Channel channel;
    private Application application;
    /**
     * Copied from groupInfo when DiscoveringState enters, then matched against incoming TXT
     * records in onDnsSdTxtRecord.
     */
    private String bladeInstanceName;  // set when service discovery starts

    // Last known peer info
    private String peerAddress;
    /**
     * Listening port on the HUD; 0 means none is known. It is set from the connection-info reply
     * or from the "listenport" TXT record.
     */
    private int peerPort = 0;
    /**
     * Device that answered service discovery. ConnectingState.enter reads its address; that state
     * is only reached after onDnsSdTxtRecord has set this field.
     */
    private WifiP2pDevice peerDevice;

    // local P2P status
    private WifiP2pConfig connectConfig = null;
    /**
     * Last device reported by the this-device-changed broadcast; authorizeClient sends its name
     * and address to the HUD.
     */
    private WifiP2pDevice localDevice = null;
    /**
     * Set by the success callback of the group start request and cleared by stopBladeP2p;
     * tryStartP2p uses it to choose between starting a group and waiting for one.
     */
    private boolean groupStarted = false;  // Blade reported its P2P group started
    /**
     * Consumed by IdleState.enter, which clears it and sends CMD_START_P2P, so failure paths that
     * set it restart the whole sequence.
     */
    private boolean retryRequested = false;
    /**
     * True only between ConnectedState's enter and exit; isConnected returns it.
     */
    private boolean connected = false;
    /**
     * Number of downloads in progress while connected. While it is above zero, moving to the
     * background does not drop the connection. It is reset on both entry to and exit from
     * ConnectedState.
     */
    private int activeDownloads = 0;
    /**
     * Starts true, so the app counts as backgrounded until an EVENT_APP_FOREGROUND arrives.
     */
    private boolean background = true;
    /**
     * Cached HUD Wi-Fi state; heartbeat handlers compare it with the current value to detect on
     * and off edges.
     */
    private boolean bladeWifiEnabled;
    /**
     * Becomes true on the first entry into IdleState and never goes back to false; sendWhenStarted
     * drops events until then.
     */
    private boolean started = false;

    /**
     * Values are posted with postValue, so callbacks on any thread can publish; observers get the
     * latest Request.
     */
    private MutableLiveData<Request> connectionLiveData;

    /**
     * One instance per state; the constructor links them into a parent tree. activeState holds a
     * ForegroundState.
     */
    private final State idleState = new IdleState();
    private final State activeState = new ForegroundState();
    private final State enabledState = new EnabledState();
    private final State connectionInfoState = new ConnectionInfoState();
    private final State reachabilityState = new ReachabilityState();
    private final State groupWaitState = new GroupWaitState();
    private final State discoverState = new DiscoveringState();
    private final State connectingState = new ConnectingState();
    private final State groupOwnerState = new GroupOwnerState();
    private final State heartbeatState = new HeartbeatState();

    /**
     * Common base that logs every enter, exit and incoming message.
     */
    abstract class BaseState extends State {

        /**
         * Returns the constant's name for known codes and the decimal number otherwise, e.g. 99
         * gives "99".
         */
        private String messageName(int message) {
            switch (message) {
                case CMD_START_P2P:
                    return "CMD_START_P2P";
                case CMD_STOP_P2P:
                    return "CMD_STOP_P2P";
                case CMD_START_BLADE_P2P:
                    return "CMD_START_BLADE_P2P";
                case CMD_RETRY_P2P_CONNECT:
                    return "CMD_RETRY_P2P_CONNECT";
                case CMD_DISCOVER_SERVICES:
                    return "CMD_DISCOVER_SERVICES";
                case EVENT_P2P_GROUP_LOST:
                    return "EVENT_P2P_GROUP_LOST";
                case EVENT_APP_FOREGROUND:
                    return "EVENT_APP_FOREGROUND";
                case EVENT_APP_BACKGROUND:
                    return "EVENT_APP_BACKGROUND";
                case EVENT_LINK_NOT_LINKED:
                    return "EVENT_LINK_NOT_LINKED";
                case EVENT_LINK_LINKED:
                    return "EVENT_LINK_LINKED";
                case EVENT_LINK_CONNECTED:
                    return "EVENT_LINK_CONNECTED";
                case EVENT_BLADE_HEARTBEAT:
                    return "EVENT_BLADE_HEARTBEAT";
                case EVENT_BLADE_P2P_STARTED:
                    return "EVENT_BLADE_P2P_STARTED";
                case EVENT_CONNECTING_WATCHDOG:
                    return "EVENT_CONNECTING_WATCHDOG";
                case EVENT_P2P_CONNECTION_CHANGE:
                    return "EVENT_P2P_CONNECTION_CHANGE";
                case EVENT_P2P_CONNECTED:
                    return "EVENT_P2P_CONNECTED";
                case EVENT_LOCAL_P2P_DEVICE_CHANGED:
                    return "EVENT_LOCAL_P2P_DEVICE_CHANGED";
                case EVENT_SERVICE_DISCOVERED:
                    return "EVENT_SERVICE_DISCOVERED";
                case EVENT_DISCOVER_SERVICES_WATCHDOG:
                    return "EVENT_DISCOVER_SERVICES_WATCHDOG";
                case EVENT_CLIENT_AUTHORIZED:
                    return "EVENT_CLIENT_AUTHORIZED";
                case EVENT_SERVICE_REQUEST_FAILURE:
                    return "EVENT_SERVICE_REQUEST_FAILURE";
                case EVENT_SERVICE_DISCOVERY_FAILURE:
                    return "EVENT_SERVICE_DISCOVERY_FAILURE";
                case EVENT_P2P_NO_GROUP:
                    return "EVENT_P2P_NO_GROUP";
                case EVENT_P2P_GROUP_CHANGE:
                    return "EVENT_P2P_GROUP_CHANGE";
                case EVENT_DOWNLOAD_STARTED:
                    return "EVENT_DOWNLOAD_STARTED";
                case EVENT_DOWNLOAD_FINISHED:
                    return "EVENT_DOWNLOAD_FINISHED";
                case EVENT_BLADE_CONNECTION_INFO:
                    return "EVENT_BLADE_CONNECTION_INFO";
                case EVENT_GET_CONNECTION_INFO_WATCHDOG:
                    return "EVENT_GET_CONNECTION_INFO_WATCHDOG";
                case EVENT_IP_REACHABILTY:
                    return "EVENT_IP_REACHABILTY";
                case EVENT_IP_REACHABILTY_TIMEOUT:
                    return "EVENT_IP_REACHABILTY_TIMEOUT";
                case EVENT_CAPABILITIES_CHANGED:
                    return "EVENT_CAPABILITIES_CHANGED";
                default:
                    return Integer.toString(message);
            }
        }

        /**
         * Builds a log suffix such as " CMD_START_P2P 0 0 null" from what, arg1, arg2 and obj.
         */
        private String describeMessage(Message msg) {
            StringBuilder sb = new StringBuilder();
            sb.append(" ");
            sb.append(messageName(msg.what));
            sb.append(" ");
            sb.append(msg.arg1);
            sb.append(" ");
            sb.append(msg.arg2);
            sb.append(" ");
            sb.append(msg.obj);
            return sb.toString();
        }

        @Override
        public void enter() {
            Log.d(TAG, "Entering state " + getName());
        }

        @Override
        public void exit() {
            Log.d(TAG, "Leaving state " + getName());
        }

        /**
         * Logs the message and reports it as unhandled. Most subclasses call it only for the
         * logging and ignore the result. ConnectedState's subclasses instead call ConnectedState's
         * version and stop when that one returns true.
         */
        @Override
        public boolean processMessage(Message msg) {
            Log.d(TAG, getName() + describeMessage(msg));
            return false;
        }
    }

    /**
     * Initial state, where no connection exists.
     */
    private class IdleState extends BaseState {

        @Override
        public void enter() {
            // Opens the sendWhenStarted gate, so callback events are accepted from this first
            // entry on.
            started = true;
            // Publishes an empty, disconnected Request so observers drop any stale address.
            postConnectionInfo("", 0, false);
            super.enter();
            // Example: the 10 s discovery watchdog sets retryRequested and transitions here. Enter
            // clears the flag and sends CMD_START_P2P, and the handler below moves to enabledState
            // for a new attempt.
            if (retryRequested) {
                Log.d(TAG, "retrying!");
                retryRequested = false;
                sendWhenStarted(CMD_START_P2P);
            }
        }

        @Override
        public boolean processMessage(Message msg) {
            super.processMessage(msg);
            if (wifiP2pManager == null) {
                // P2P unavailable: swallow all messages
                return true;
            }

            // Only these two messages leave idle. Every other message returns false and is not
            // handled here.
            switch (msg.what) {
                case CMD_START_P2P:
                    transitionTo(enabledState);
                    return true;
                case EVENT_APP_FOREGROUND:
                    background = false;
                    transitionTo(activeState);
                    return true;
            }
            return false;
        }
    }

    /**
     * Parent of the connection-info, enabled and heartbeat states; it tracks foreground and
     * background changes.
     */
    private class ForegroundState extends BaseState {

        @Override
        public void enter() {
            super.enter();
            // Goes to fetch connection info right away only when the app is in the foreground and
            // the companion link is already connected. Otherwise it waits for
            // EVENT_LINK_CONNECTED.
            if (!background && isCompanionConnected()) {
                transitionTo(connectionInfoState);
            }
        }

        @Override
        public boolean processMessage(Message msg) {
            super.processMessage(msg);
            switch (msg.what) {
                case EVENT_LINK_CONNECTED:
                    transitionTo(connectionInfoState);
                    return true;
                case EVENT_APP_BACKGROUND:
                    background = true;
                    // While downloads are running, the connection is kept; ConnectedState sends
                    // the machine to idle when the last download finishes in the background.
                    if (activeDownloads == 0) {
                        transitionTo(idleState);
                    }
                    return true;
                case EVENT_APP_FOREGROUND:
                    background = false;
                    // Fetches connection info on return to the foreground only when no download is
                    // running and the link is up.
                    if (activeDownloads == 0 && isCompanionConnected()) {
                        transitionTo(connectionInfoState);
                    }
                    return true;
            }
            return false;
        }
    }

    /**
     * State in which P2P group setup can be triggered. It owns the two broadcast receivers for its
     * whole lifetime.
     */
    private class EnabledState extends BaseState {

        @Override
        public void enter() {
            super.enter();
            // Baseline for the heartbeat edge detection below.
            bladeWifiEnabled = DeviceStatus.isWifiEnabled(application);
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.dalvefen.connectivity.P2P_GROUP_CHANGE");
            // Both receivers are registered here and unregistered in exit, so each entry must be
            // paired with one exit.
            application.registerReceiver(groupChangeReceiver, intentFilter);

            intentFilter = new IntentFilter();
            intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
            intentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
            application.registerReceiver(p2pChangeReceiver, intentFilter);

            // Needs API 29. The device info can arrive as EVENT_LOCAL_P2P_DEVICE_CHANGED and
            // trigger tryStartP2p without waiting for a system broadcast.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Feed the current P2P network and device state through the change receiver.
                wifiP2pManager.requestNetworkInfo(channel,
                    new WifiP2pManager.NetworkInfoListener() {
                        @Override
                        public void onNetworkInfoAvailable(NetworkInfo networkInfo) {
                            broadcastNetworkInfo(networkInfo);
                        }
                    });
                wifiP2pManager.requestDeviceInfo(channel, new WifiP2pManager.DeviceInfoListener() {
                    @Override
                    public void onDeviceInfoAvailable(WifiP2pDevice wifiP2pDevice) {
                        broadcastDeviceInfo(wifiP2pDevice);
                    }
                });
            }
        }

        @Override
        public void exit() {
            super.exit();
            // Tears down everything P2P-related in order: the local group, peer discovery, any
            // pending connect, and the HUD's group (which also clears groupStarted). Then it
            // unregisters the receivers. The null listeners mean those results are ignored.
            wifiP2pManager.removeGroup(channel, null);
            wifiP2pManager.stopPeerDiscovery(channel, null);
            wifiP2pManager.cancelConnect(channel, null);
            stopBladeP2p();
            application.unregisterReceiver(groupChangeReceiver);
            application.unregisterReceiver(p2pChangeReceiver);
        }

        /**
         * Works in two passes. With groupStarted false, it asks the HUD to start a group. The
         * success callback sets groupStarted and posts the group-started event, which calls this
         * again; the second call moves to groupWaitState. If the link, the capability, HUD Wi-Fi
         * or local Wi-Fi is missing, it only logs and waits for the next trigger.
         */
        private void tryStartP2p() {
            if (isCompanionConnected() && isP2pSupported() && DeviceStatus.isWifiEnabled(application)
                    && isLocalWifiEnabled()) {
                if (!groupStarted) {
                    startBladeP2p();
                } else {
                    transitionTo(groupWaitState);
                }
            } else {
                Log.d(TAG, "not starting P2P -" +
                        " isConnected:" + isCompanionConnected() +
                        " firmwareSupportP2P:" + isP2pSupported() +
                        " wifiEnabled:" + DeviceStatus.isWifiEnabled(application) +
                        " localWifiEnabled: " + isLocalWifiEnabled());
            }
        }

        @Override
        public boolean processMessage(Message msg) {
            super.processMessage(msg);
            switch (msg.what) {
                // Each of these four events is a trigger to re-check the start conditions.
                case CMD_START_BLADE_P2P:
                    tryStartP2p();
                    return true;
                case EVENT_LINK_CONNECTED:
                    tryStartP2p();
                    return true;
                case EVENT_BLADE_P2P_STARTED:
                    tryStartP2p();
                    return true;
                case EVENT_CAPABILITIES_CHANGED:
                    tryStartP2p();
                    return true;
                case EVENT_LOCAL_P2P_DEVICE_CHANGED:
                    // Stored for any status, since authorizeClient needs it later, but only
                    // AVAILABLE re-triggers a start. The break makes the method return false.
                    localDevice = (WifiP2pDevice) msg.obj;
                    if (localDevice.status == WifiP2pDevice.AVAILABLE) {
                        tryStartP2p();
                    }
                    break;
                case EVENT_BLADE_HEARTBEAT:
                    // A heartbeat that finds HUD Wi-Fi newly on goes to fetch connection info. One
                    // that finds it newly off goes idle with a retry. A heartbeat with no change
                    // is consumed without action.
                    boolean wifiOn = DeviceStatus.isWifiEnabled(application);
                    if (!bladeWifiEnabled && wifiOn) {
                        Log.d(TAG, "blade wifi enabled, starting...");
                        bladeWifiEnabled = true;
                        transitionTo(connectionInfoState);
                        return true;
                    } else if (bladeWifiEnabled && !wifiOn) {
                        bladeWifiEnabled = false;
                        Log.d(TAG, "blade wifi disabled, stopping...");
                        retryRequested = true;
                        transitionTo(idleState);
                        return true;
                    }
                    return true;
                default:
                    break;
            }
            return false;
        }
    }

    /**
     * Asks the HUD for the address and port of its IP server, with a 1 s timeout per request.
     */
    private class ConnectionInfoState extends BaseState {
        /**
         * Count of re-requests after timeouts; it is reset on each entry.
         */
        private int attempts = 0;

        /**
         * The watchdog is armed before the request is sent, so a request that fails to send (rc
         * false) still times out and is retried. Every reply path posts a Request; all failure
         * paths use port 0.
         */
        private void requestConnectionInfo() {
            Intent intent = new Intent("com.dalvefen.connectivity.GET_IP_SERVER_INFO");
            intent.setPackage("com.dalvefen.hud.connectivity");

            AppManagerClient client = AppManagerClient.getInstance(application);
            Log.d(TAG, "requesting connection info");
            sendMessageDelayed(EVENT_GET_CONNECTION_INFO_WATCHDOG, 1000);
            boolean rc = client.sendRequest(client.getSession(), intent,
                    new AppManagerResultCallback() {
                        @Override
                        public void onResult(Context context, Intent intent) {
                            // A result code of 0 is treated as failure.
                            if (getResultCode() == 0) {
                                Log.e(TAG, "GET_IP_SERVER_INFO request failed");
                                sendMessage(EVENT_BLADE_CONNECTION_INFO,
                                        new Request("", 0, false));
                                return;
                            }
                            Bundle bundle = getResultExtras(true);
                            int port = bundle.getInt("port");
                            // A zero port or a zero address both mean the HUD has no server to
                            // offer.
                            if (port == 0) {
                                Log.i(TAG, "No port returned from Blade");
                                sendMessage(EVENT_BLADE_CONNECTION_INFO,
                                        new Request("", 0, false));
                                return;
                            }

                            int ip = bundle.getInt("ip");
                            if (ip == 0) {
                                Log.i(TAG, "No IP returned from Blade");
                                sendMessage(EVENT_BLADE_CONNECTION_INFO,
                                        new Request("", 0, false));
                                return;
                            }

                            // The address arrives as a packed int; ipToString turns it into dotted
                            // form.
                            String addr = ipToString(ip);
                            Log.d(TAG, "got connection info: " + addr);
                            sendMessage(EVENT_BLADE_CONNECTION_INFO,
                                    new Request(addr, port, false));
                        }
                    });

            if (!rc) {
                Log.e(TAG, "Failed to send broadcast getting connection info.");
            }
        }

        @Override
        public void enter() {
            super.enter();
            attempts = 0;
            requestConnectionInfo();
        }

        @Override
        public void exit() {
            super.exit();
            // Removes a pending watchdog so it cannot fire after the machine has left this state.
            removeMessages(EVENT_GET_CONNECTION_INFO_WATCHDOG);
        }

        @Override
        public boolean processMessage(Message msg) {
            super.processMessage(msg);

            switch (msg.what) {
                case EVENT_GET_CONNECTION_INFO_WATCHDOG:
                    Log.e(TAG, "Timeout getting connection info from blade");
                    // Enter makes the first request with attempts at 0. Timeouts 1 through 5 each
                    // re-request and count up. The sixth timeout finds attempts at 5 and falls
                    // back to enabledState, after six requests in total.
                    if (attempts < 5) {
                        attempts++;
                        requestConnectionInfo();
                    } else {
                        transitionTo(enabledState);
                    }
                    return true;
                case EVENT_BLADE_CONNECTION_INFO:
                    // The reply came in time, so the pending timeout is cancelled.
                    removeMessages(EVENT_GET_CONNECTION_INFO_WATCHDOG);
                    Request conn = (Request) msg.obj;
                    peerAddress = conn.getAddress();
                    peerPort = conn.getPort();
                    // A port of 0 comes from any failure path in the reply callback.
                    if (peerPort == 0) {
                        // no usable connection info from the Blade
                        transitionTo(enabledState);
                    } else {
                        transitionTo(reachabilityState);
                    }
                    return true;
                default:
                    break;
            }

            return false;
        }
    }

    /**
     * Checks that the reported address accepts a TCP connection before the machine counts as
     * connected.
     */
    private class ReachabilityState extends BaseState {
        /**
         * Count of retries after connect timeouts; it is reset on each entry.
         */
        private int attempts = 0;

        /**
         * Runs on a new thread because the connect blocks for up to 1000 ms.
         */
        private void startReachabilityCheck() {
            new Thread(() -> checkReachability()).start();
        }

        /**
         * Has three outcomes: a connection means reachable (arg1 1), a timeout gets its own event
         * so it can be retried, and any other error, such as a refused connection, means
         * unreachable (arg1 0).
         */
        private void checkReachability() {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(peerAddress, peerPort), 1000);
                socket.close();

                sendMessage(EVENT_IP_REACHABILTY, 1);
            } catch (SocketTimeoutException e) {
                sendWhenStarted(EVENT_IP_REACHABILTY_TIMEOUT);
            } catch (Exception e) {
                sendMessage(EVENT_IP_REACHABILTY, 0);
            }
        }

        @Override
        public void enter() {
            super.enter();
            attempts = 0;
            startReachabilityCheck();
        }

        @Override
        public boolean processMessage(Message msg) {
            super.processMessage(msg);
            boolean reachable;

            switch (msg.what) {
                case EVENT_IP_REACHABILTY:
                    // A reachable address goes straight to heartbeatState without P2P; an
                    // unreachable one falls back to P2P setup in enabledState.
                    reachable = (msg.arg1 == 1);
                    Log.d(TAG, "ip reachability: " + reachable);
                    if (reachable) {
                        transitionTo(heartbeatState);
                    } else {
                        transitionTo(enabledState);
                    }
                    return true;
                case EVENT_IP_REACHABILTY_TIMEOUT:
                    // Allows five retries after the first probe, so six probes or about 6 s of
                    // timeouts. After that it waits for a P2P group instead.
                    if (attempts < 5) {
                        attempts++;
                        startReachabilityCheck();
                    } else {
                        Log.d(TAG, "too many reachability timeouts!");
                        transitionTo(groupWaitState);
                    }
                    return true;
                default:
                    break;
            }

            return false;
        }
    }

    /**
     * Waits until groupInfo holds a complete group, bounded by a 20 s watchdog.
     */
    private class GroupWaitState extends BaseState {

        @Override
        public void enter() {
            super.enter();
            // The watchdog is removed only in this state's exit; on expiry the machine goes idle
            // and retries.
            sendMessageDelayed(EVENT_CONNECTING_WATCHDOG, 20000);
            // The group details may already be complete from an earlier broadcast, so discovery
            // can start at once.
            if (isGroupUp()) {
                Log.v(TAG, "group is up, starting service discovery");
                transitionTo(discoverState);
            }
        }

        @Override
        public void exit() {
            super.exit();
            removeMessages(EVENT_CONNECTING_WATCHDOG);
        }

        @Override
        public boolean processMessage(Message msg) {
            super.processMessage(msg);
            switch (msg.what) {
                case EVENT_CONNECTING_WATCHDOG:
                    Log.e(TAG, "Connect watchdog expired!");
                    retryRequested = true;
                    transitionTo(idleState);
                    return true;
                case EVENT_P2P_GROUP_CHANGE:
                    // The group-change receiver updates groupInfo before posting this event, so
                    // isGroupUp sees the new values.
                    if (isGroupUp()) {
                        Log.v(TAG, "group is up, starting service discovery");
                        transitionTo(discoverState);
                    }
                    return true;
                default:
                    return false;
            }
        }
    }

    /**
     * Searches for the HUD's DNS-SD service over P2P, with a 10 s limit.
     */
    private class DiscoveringState extends BaseState {
        /**
         * Kept so exit can remove the same request it added.
         */
        private WifiP2pDnsSdServiceRequest serviceRequest;

        @Override
        public void enter() {
            super.enter();
            sendMessageDelayed(EVENT_DISCOVER_SERVICES_WATCHDOG, 10000);
            // The TXT record listener routes to onDnsSdTxtRecord, which posts
            // EVENT_SERVICE_DISCOVERED on a match.
            wifiP2pManager.setDnsSdResponseListeners(channel, dnsSdResponseListener,
                    dnsSdTxtListener);
            // Snapshot of the instance name used for matching records during this discovery.
            bladeInstanceName = groupInfo.instanceName;

            // Limits discovery to this instance name and service type.
            serviceRequest = WifiP2pDnsSdServiceRequest.newInstance(groupInfo.instanceName,
                    "_vuzixblade._tcp");
            wifiP2pManager.addServiceRequest(channel, serviceRequest,
                    new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {
                    Log.d(TAG, "added Service Request");
                    // Discovery only starts after the request has been added, by way of
                    // CMD_DISCOVER_SERVICES.
                    sendWhenStarted(CMD_DISCOVER_SERVICES);
                }

                @Override
                public void onFailure(int i) {
                    Log.e(TAG, "addServiceRequest Failed! : " + i);
                    retryRequested = true;
                    sendWhenStarted(EVENT_SERVICE_REQUEST_FAILURE);
                }
            });
        }

        @Override
        public void exit() {
            super.exit();
            wifiP2pManager.removeServiceRequest(channel, serviceRequest, null);
            removeMessages(EVENT_DISCOVER_SERVICES_WATCHDOG);
        }

        @Override
        public boolean processMessage(Message msg) {
            super.processMessage(msg);
            switch (msg.what) {
                case CMD_DISCOVER_SERVICES:
                    // A BUSY failure re-sends this command after 250 ms, which can repeat until
                    // the 10 s watchdog fires. Any other failure goes idle with a retry.
                    wifiP2pManager.discoverServices(channel, new WifiP2pManager.ActionListener() {
                        @Override
                        public void onSuccess() {
                            Log.d(TAG, "service discovery started");
                        }

                        @Override
                        public void onFailure(int errorCode) {
                            Log.e(TAG, "Discover Failed: " + errorCode);
                            if (errorCode == WifiP2pManager.BUSY) {
                                sendMessageDelayed(CMD_DISCOVER_SERVICES, 250);
                            } else {
                                sendWhenStarted(EVENT_SERVICE_DISCOVERY_FAILURE);
                            }
                        }
                    });
                    return true;
                case EVENT_SERVICE_DISCOVERED:
                    transitionTo(connectingState);
                    return true;
                case EVENT_DISCOVER_SERVICES_WATCHDOG:
                    Log.e(TAG, "Discover timeout!");
                    retryRequested = true;
                    transitionTo(idleState);
                    return true;
                case EVENT_SERVICE_REQUEST_FAILURE:
                    // fall through
                case EVENT_SERVICE_DISCOVERY_FAILURE:
                    retryRequested = true;
                    transitionTo(idleState);
                    return true;
                // Group updates during discovery are consumed; the receiver has already stored
                // them in groupInfo.
                case EVENT_P2P_GROUP_CHANGE:
                    // ignore event
                    return true;
                default:
                    break;
            }
            return false;
        }

    }

    /**
     * Connects to the discovered HUD as a P2P client once the HUD has authorized the local device.
     */
    private class ConnectingState extends BaseState {

        /**
         * A failed connect request is retried every 500 ms while connectConfig is non-null,
         * meaning while this state is active. Exit also removes any retry that is already pending.
         */
        private void connectToPeer() {
            Log.d(TAG, "doP2PConnect()");
            wifiP2pManager.connect(channel, connectConfig, new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {
                    /**
                     * Do nothing here, the connect request succeeded but the connection isn't
                     * finished yet.
                     */
                }

                @Override
                public void onFailure(int i) {
                    Log.e(TAG, "Failed connecting to peer: " + i);
                    if (connectConfig != null) {
                        Log.v(TAG, "retrying connect after 500ms delay");
                        sendMessageDelayed(CMD_RETRY_P2P_CONNECT, 500);
                    }
                }
            });
        }

        /**
         * Turns the group info into the connected event, or into the no-group event, which sends
         * the machine back to idle with a retry.
         */
        private void onGroupFormed(WifiP2pInfo info) {
            Log.d(TAG, "GroupFormed: " + info.groupFormed);
            if (info.groupFormed) {
                sendMessage(EVENT_P2P_CONNECTED, info);
            } else {
                // no group formed
                Log.e(TAG, "no group, disconnecting");
                sendWhenStarted(EVENT_P2P_NO_GROUP);
            }
        }

        @Override
        public void enter() {
            super.enter();
            // A groupOwnerIntent of 0 is the lowest value on Android's 0 to 15 scale, so the local
            // device asks to be the client and the HUD to own the group. WPS uses push-button
            // setup.
            connectConfig = new WifiP2pConfig();
            connectConfig.groupOwnerIntent = 0;
            connectConfig.deviceAddress = peerDevice.deviceAddress;
            connectConfig.wps.setup = WpsInfo.PBC;

            // Authorization comes first; connectToPeer runs only after EVENT_CLIENT_AUTHORIZED
            // reports a non-zero result.
            authorizeClient();
        }

        @Override
        public void exit() {
            super.exit();
            // Clearing the config stops failure callbacks that arrive late from scheduling another
            // retry.
            connectConfig = null;
            removeMessages(CMD_RETRY_P2P_CONNECT);
        }

        @Override
        public boolean processMessage(Message msg) {
            super.processMessage(msg);

            switch (msg.what) {
                case CMD_RETRY_P2P_CONNECT:
                    connectToPeer();
                    return true;
                case EVENT_P2P_CONNECTED:
                    WifiP2pInfo info = (WifiP2pInfo) msg.obj;
                    if (info.groupFormed) {
                        // As a client, the machine uses the group owner's address as the peer
                        // address; the port from the TXT record is kept. It moves on whatever the
                        // local role.
                        if (!info.isGroupOwner) {
                            // update peer address, in case we are the client
                            peerAddress = info.groupOwnerAddress.getHostAddress();
                            Log.d(TAG, "Connected as peer: server is " +
                                    peerAddress + ":" + peerPort);
                        }
                        transitionTo(groupOwnerState);
                    }
                    return true;
                case EVENT_P2P_NO_GROUP:
                    retryRequested = true;  // retry
                    transitionTo(idleState);
                    return true;
                case EVENT_P2P_GROUP_CHANGE:
                    // ignore event
                    return true;
                case EVENT_P2P_CONNECTION_CHANGE:
                    // arg1 1 means the P2P network reports connected; the group details are then
                    // requested to confirm that a group formed.
                    if ((msg.arg1 == 1)) {
                        // we are connected, go get connection info
                        Log.d(TAG, "connected, requesting connecting info");
                        wifiP2pManager.requestConnectionInfo(channel, new WifiP2pManager.ConnectionInfoListener() {
                            @Override
                            public void onConnectionInfoAvailable(WifiP2pInfo info) {
                                onGroupFormed(info);
                            }
                        });
                    } else {
                        Log.e(TAG, "p2p disconect");
                        retryRequested = true;
                        transitionTo(idleState);
                    }
                    return true;
                case EVENT_CLIENT_AUTHORIZED:
                    // A result code of 0 from the HUD means the local device was not authorized.
                    if (msg.arg1 == 0) {
                        // client was not authorized, retry
                        Log.e(TAG, "Failed to authorize client");
                        retryRequested = true;
                        transitionTo(idleState);
                    } else {
                        // client is authorized, do the connect
                        connectToPeer();
                    }
                    return true;
                default:
                    break;
            }
            return false;
        }
    }

    /**
     * Connected over the P2P group. On top of ConnectedState's handling, it watches for the group
     * or the connection going away.
     */
    private class GroupOwnerState extends ConnectedState {

        @Override
        public void exit() {
            super.exit();
            // Drops a pending group-loss timer and removes the local P2P group on the way out.
            removeMessages(EVENT_P2P_GROUP_LOST);
            wifiP2pManager.removeGroup(channel, null);
        }

        @Override
        public boolean processMessage(Message msg) {
            // ConnectedState handles foreground and download events first; anything it leaves
            // falls to the switch below.
            if (super.processMessage(msg)) {
                return true;
            }
            switch (msg.what) {
                case EVENT_P2P_GROUP_LOST:
                    retryRequested = true;
                    transitionTo(idleState);
                    return true;
                case EVENT_P2P_CONNECTION_CHANGE:
                    // Only a disconnect matters here; the machine goes back to waiting for a
                    // usable group.
                    if (msg.arg1 != 1) {
                        // lost connection, check whether the P2P group is still there
                        transitionTo(groupWaitState);
                    }
                    return true;
                case EVENT_P2P_GROUP_CHANGE:
                    // Debounced by 5 s. Example: a down report at t=0 schedules the loss for t=5
                    // s. An up report at t=2 s cancels it; otherwise the machine goes idle with a
                    // retry at 5 s.
                    if (!isGroupUp()) {
                        Log.v(TAG, "group is down restarting!");
                        sendMessageDelayed(EVENT_P2P_GROUP_LOST, 5000);
                    } else {
                        removeMessages(EVENT_P2P_GROUP_LOST);
                    }
                    return true;
                default:
                    break;
            }
            return false;
        }
    }

    /**
     * Shared base of the two connected states; it publishes the connection and counts downloads.
     */
    private class ConnectedState extends BaseState {
        @Override
        public void enter() {
            super.enter();
            connected = true;
            activeDownloads = 0;
            Log.d(TAG, "Connected, ip: " + peerAddress + ":" + peerPort);
            // Publishes the peer address and port with connected set to true; observers use them
            // to reach the HUD.
            postConnectionInfo(peerAddress, peerPort, true);
        }

        @Override
        public void exit() {
            super.exit();
            connected = false;
            activeDownloads = 0;
            // Every exit from a connected state republishes an empty, disconnected Request.
            postConnectionInfo("", 0, false);
        }

        @Override
        public boolean processMessage(Message msg) {
            super.processMessage(msg);
            switch (msg.what) {
                // EVENT_APP_BACKGROUND is not handled here; ForegroundState's handler is the one
                // that sets background and checks activeDownloads.
                case EVENT_APP_FOREGROUND:
                    background = false;
                    return true;
                case EVENT_DOWNLOAD_STARTED:
                    activeDownloads++;
                    return true;
                case EVENT_DOWNLOAD_FINISHED:
                    // The guard keeps the count from going negative. When the last download
                    // finishes while backgrounded, the connection is dropped.
                    if (activeDownloads > 0) {
                        activeDownloads--;
                        if (activeDownloads == 0 && background) {
                            transitionTo(idleState);
                        }
                    }
                    return true;
                default:
                    break;
            }
            return false;
        }
    }

    /**
     * Connected through the address reported by the HUD, without a P2P group; heartbeats watch HUD
     * Wi-Fi.
     */
    private class HeartbeatState extends ConnectedState {

        @Override
        public boolean processMessage(Message msg) {
            if (super.processMessage(msg)) {
                return true;
            }
            switch (msg.what) {
                case EVENT_BLADE_HEARTBEAT:
                    // Uses the same edge check as EnabledState: off to on fetches the connection
                    // info again, and on to off goes idle with a retry.
                    boolean wifiOn = DeviceStatus.isWifiEnabled(application);
                    if (!bladeWifiEnabled && wifiOn) {
                        Log.d(TAG, "blade wifi enabled, starting...");
                        bladeWifiEnabled = true;
                        transitionTo(connectionInfoState);
                    } else if (bladeWifiEnabled && !wifiOn) {
                        bladeWifiEnabled = false;
                        Log.d(TAG, "blade wifi disabled, stopping...");
                        retryRequested = true;
                        transitionTo(idleState);
                    }
                    return true;
            }

            return false;
        }
    }

    /**
     * Receives group details from the HUD's connectivity side and stores them in the static
     * groupInfo.
     */
    private BroadcastReceiver groupChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvefen.connectivity.P2P_GROUP_CHANGE".equals(action)) {

                Bundle bundle = intent.getExtras();
                // A broadcast without extras leaves groupInfo unchanged and sends no event.
                if (bundle == null) {
                    return;
                }
                groupInfo.ssid = bundle.getString("ssid");
                groupInfo.password = bundle.getString("password");
                groupInfo.instanceName = bundle.getString("p2pInstanceName");
                // A missing "ip" extra reads as 0, which makes isGroupUp false.
                groupInfo.ipAddress = bundle.getInt("ip", 0);
                Log.v(TAG, "got P2P change"
                        + " - instance: " + groupInfo.instanceName
                        + " ssid: " + groupInfo.ssid);
                sendWhenStarted(EVENT_P2P_GROUP_CHANGE);
            }
        }
    };

    /**
     * Matches a DNS-SD TXT record against the expected instance and takes the HUD's port and
     * device from it.
     */
    private void onDnsSdTxtRecord(String fullDomain, Map txtRecord, WifiP2pDevice device) {
        Log.v(TAG, "DnsSdTxtRecord " + fullDomain + " record: " + txtRecord.toString()
                + device.toString());

        // The expected full domain is the instance name, the service type and the ".local."
        // suffix, compared without regard to case. Records from other instances are ignored.
        String service = bladeInstanceName + "._vuzixblade._tcp.local.";
        if (service.toLowerCase(Locale.ROOT).equals(fullDomain.toLowerCase(Locale.ROOT))) {
            Log.d(TAG, "Found Blade!");

            // Records without "listenport" are ignored; a non-numeric value makes parseInt throw
            // NumberFormatException.
            String port = (String) txtRecord.get("listenport");
            if (port != null) {
                //Blade advertised its listen port for connections
                peerPort = Integer.parseInt(port);
                // Stored before the event is sent, because ConnectingState.enter reads its
                // address.
                peerDevice = device;
                sendWhenStarted(EVENT_SERVICE_DISCOVERED);
            }
        }
    }

    /**
     * Last reported P2P group: SSID, password, instance name and packed IPv4 address.
     */
    private static class GroupInfo {
        String ssid;
        String password;
        String instanceName;
        int ipAddress;

        /**
         * An ipAddress of 0 means no address is known, so the group does not count as up.
         */
        GroupInfo() {
            ipAddress = 0;
        }

    }

    /**
     * Only the TXT listener drives the machine; the service response listener just logs.
     */
    private final WifiP2pManager.DnsSdServiceResponseListener dnsSdResponseListener =
            (s, s2, wifiP2pDevice) -> Log.d(TAG, "got DnsSdServiceResponse");

    private final WifiP2pManager.DnsSdTxtRecordListener dnsSdTxtListener =
            (fullDomainName, txtRecord, device) ->
                onDnsSdTxtRecord(fullDomainName, txtRecord, device);

    /**
     * Turns P2P connection and this-device broadcasts, whether real or replayed by
     * broadcastNetworkInfo and broadcastDeviceInfo, into messages.
     */
    private BroadcastReceiver p2pChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "localP2pChangeReceiver: " + action);

            if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
                // Connection state is passed as arg1: 1 when connected, 0 when not.
                NetworkInfo networkInfo =
                        intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
                sendMessage(EVENT_P2P_CONNECTION_CHANGE,
                                                    networkInfo.isConnected() ? 1 : 0);
            } else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
                WifiP2pDevice wifiP2pDevice =
                        intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
                // A broadcast without a device is ignored.
                if (wifiP2pDevice == null) {
                    return;
                }

                int status = wifiP2pDevice.status;
                String statusString;
                switch (status) {
                    case WifiP2pDevice.AVAILABLE:
                        statusString = "Available";
                        break;
                    case WifiP2pDevice.CONNECTED:
                        statusString = "Connected";
                        break;
                    case WifiP2pDevice.FAILED:
                        statusString = "Failed";
                        break;
                    case WifiP2pDevice.INVITED:
                        statusString = "Invited";
                        break;
                    case WifiP2pDevice.UNAVAILABLE:
                        statusString = "Unavailable";
                        break;
                    default:
                        statusString = "Unknown: " + wifiP2pDevice.status;
                        break;
                }
                Log.d(TAG, "Device status: " + statusString);
                // Forwarded for every status; EnabledState decides whether the status warrants a
                // start.
                sendMessage(EVENT_LOCAL_P2P_DEVICE_CHANGED, wifiP2pDevice);
            }
        }
    };

    /*
     ************************************************************************************************
     *
     * API for other entities to communicate with the P2PStateMachine
     *
     ************************************************************************************************
     */

    /**
     * Send an event to the state machine only once it has been started.
     */
    @Override
    public void sendWhenStarted(int event) {
        // Drops the event until IdleState has first been entered; afterwards every event goes
        // through.
        if (started) {
            super.sendWhenStarted(event);
        }
    }

    /**
     * Remember peer info sync w/ state machine.
     * @param addr Network IP address of peer (blade)
     * @param port Network listener port
     * @param connected true if connected to peer
     */
    private void postConnectionInfo(String addr, int port, boolean connected) {
        // LiveData's postValue delivers on the main thread; if several posts happen before
        // delivery, observers see only the last one.
        connectionLiveData.postValue(
                new Request(addr, port, connected));
    }

    /**
     * Observe state machine connection info.
     */
    public LiveData<Request> getConnectionLiveData() {
        // Read-only view of the connection updates for observers.
        return connectionLiveData;
    }

    /**
     * Return the state machines last cached connection state.
     */
    public boolean isConnected() {
        // Reads the flag that ConnectedState sets on enter and clears on exit.
        return connected;
    }

    /*
     ************************************************************************************************
     * Constructors
     ************************************************************************************************
     */

    private P2PStateMachine(Application app) {
        super("P2PStateMachine");
        application = app;
        connectionLiveData = new MutableLiveData<>();
        // Turns off the base machine's debug mode.
        setDebug(false);

        wifiP2pManager = (WifiP2pManager) application.getSystemService(Context.WIFI_P2P_SERVICE);
        if (wifiP2pManager != null) {
            // Callbacks on this channel run on the main looper.
            channel = wifiP2pManager.initialize(application, Looper.getMainLooper(),
                new WifiP2pManager.ChannelListener() {
                    @Override
                    public void onChannelDisconnected() {
                        Log.e(TAG, "channel Disconnected");
                    }
                });
        }

        // Initial baseline before EnabledState first refreshes it.
        bladeWifiEnabled = DeviceStatus.isWifiEnabled(application);

        // Builds the tree, with the second argument as the parent. The roots are idle and
        // foreground. Connection info, reachability and heartbeat sit under foreground, and the
        // P2P states sit under enabled.
        addState(idleState);
        addState(activeState);
        addState(connectionInfoState, activeState);
        addState(reachabilityState, connectionInfoState);
        addState(enabledState, activeState);
        addState(groupWaitState, enabledState);
        addState(discoverState, groupWaitState);
        addState(connectingState, groupWaitState);
        addState(groupOwnerState, enabledState);
        addState(heartbeatState, activeState);

        setInitialState(idleState);
    }

    /**
     * Creates the singleton on the first call; later calls return it and ignore their argument.
     */
    public static P2PStateMachine createInstance(Application app) {
        if (instance == null) {
            instance = new P2PStateMachine(app);
        }
        return instance;
    }

    public static P2PStateMachine getInstance() {
        return instance;
    }

    /**
     * True only when the link state LiveData holds CONNECTED; no value yet also gives false.
     */
    private boolean isCompanionConnected() {
        LiveData<CompanionApp.LinkState> liveData = CompanionApp.getLinkStateLiveData(application);

        return liveData.getValue() == CompanionApp.LinkState.CONNECTED;
    }

    /**
     * A group counts as up only when the SSID and password are both non-empty and the address is
     * non-zero.
     */
    private boolean isGroupUp() {
        if (groupInfo.ssid == null || groupInfo.ssid.isEmpty()
            || groupInfo.password == null || groupInfo.password.isEmpty()
            || groupInfo.ipAddress == 0) {

            return false;
        } else {
            return true;
        }
    }

    private boolean isLocalWifiEnabled() {
        WifiManager wifiManager = (WifiManager) application.getSystemService(Context.WIFI_SERVICE);
        return wifiManager.isWifiEnabled();
    }

    private static String ipToString(int addr) {
        return String.format(Locale.US,"%d.%d.%d.%d",
                (addr & 0xff), (addr >> 8 & 0xff),
                (addr >> 16 & 0xff), (addr >> 24 & 0xff));
    }

    /**
     * Replays queried network info through the receiver as if it had been broadcast; the receiver
     * never reads the null context.
     */
    private void broadcastNetworkInfo(NetworkInfo networkInfo) {
        Intent intent = new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        intent.putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, networkInfo);
        p2pChangeReceiver.onReceive(null, intent);
    }

    private void broadcastDeviceInfo(WifiP2pDevice wifiP2pDevice) {
        Intent intent = new Intent(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
        intent.putExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE, wifiP2pDevice);
        p2pChangeReceiver.onReceive(null, intent);
    }

    private void startBladeP2p() {
        Log.d(TAG, "startBladeP2P()");
        AppManagerClient client = AppManagerClient.getInstance(application);
        Intent intent = new Intent("com.dalvefen.connectivity.START_P2P_GROUP");
        intent.setPackage("com.dalvefen.hud.connectivity");
        // FLAG_INCLUDE_STOPPED_PACKAGES lets the intent reach the target package even if it is in
        // the stopped state.
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

        client.sendRequest(client.getSession(), intent, new AppManagerResultCallback() {
            @Override
            public void onResult(Context context, Intent intent) {
                // A result code of 0 is failure and leaves groupStarted false. Success is reported
                // as an event so that tryStartP2p runs again on the machine.
                if (getResultCode() == 0) {
                    Log.e(TAG, "Failed to create p2p group");
                    groupStarted = false;
                } else {
                    groupStarted = true;
                    sendWhenStarted(EVENT_BLADE_P2P_STARTED);
                }
            }
        });
    }

    /**
     * Asks the HUD to accept the local device's name and address; localDevice must already be set
     * from the this-device broadcast.
     */
    private void authorizeClient() {
        Log.d(TAG, "doAuthorizeClient() " + localDevice.deviceName
                + " , " + localDevice.deviceAddress);

        Intent intent = new Intent("com.dalvefen.connectivity.P2P_AUTHORIZE_CLIENT");
        intent.setPackage("com.dalvefen.hud.connectivity");
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.putExtra("name", localDevice.deviceName);
        intent.putExtra("address", localDevice.deviceAddress);

        AppManagerClient client = AppManagerClient.getInstance(application);
        client.sendRequest(client.getSession(), intent, new AppManagerResultCallback() {
            @Override
            public void onResult(Context context, Intent intent) {
                // The raw result code travels as arg1; ConnectingState treats 0 as a refusal.
                sendMessage(EVENT_CLIENT_AUTHORIZED, getResultCode());
            }
        });
    }

    private void stopBladeP2p() {
        // Cleared first, so the next start attempt asks the HUD for a new group.
        groupStarted = false;
        AppManagerClient client = AppManagerClient.getInstance(application);
        Intent intent = new Intent("com.dalvefen.connectivity.STOP_P2P_GROUP");
        intent.setPackage("com.dalvefen.hud.connectivity");
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

        // Sent without a result callback, so a failure here is not seen.
        client.sendIntent(client.getSession(), intent);
    }

    /**
     * Reads the P2P capability from the application; without it, tryStartP2p never starts a group.
     */
    private boolean isP2pSupported() {
        if (!((CompanionApp) application).hasCapability("com.dalvefen.connectivity.P2P")) {
            Log.i(TAG, "p2p not supported on blade firmware");
            return false;
        }
        return true;
    }

}
