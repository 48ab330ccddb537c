/*
 * Runs the central side of a Bluetooth LE link to one stored device. It scans for a peripheral
 * advertising the device's uid as a service UUID, connects through GattClient, and then walks a
 * fixed handshake: delayed service discovery under a five-second timeout, MTU request, status read
 * with name and version checks, notification setup, IV read, and an encrypted token write. A
 * failed step calls resetConnection, and a disconnect reported through gattListener restarts
 * scanning while the base class reports the connection ready. After the handshake, outgoing
 * packets go out one write at a time through sendNextMessage, and incoming packets arrive by
 * notification or by a read that a notification triggers. Scan, GATT and timer threads all share
 * the gattClient field, and null there means no link.
 */
package com.dalvefen.connectivity.central;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Log;

import app.device.connection.BufferPool;
import app.device.connection.Device;
import app.device.connection.DeviceConnection;
import app.device.connection.DeviceStore;
import app.device.connection.ServiceUuids;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * One instance serves one Device; markReady starts the scan-and-connect cycle and markNotReady
 * tears it down.
 */
@SuppressLint("MissingPermission")
class CentralConnection extends DeviceConnection {

    /**
     * The name after the slash in the status string must match one entry exactly, as List.contains
     * does; any other name ends in the DEVICE_NOT_SUPPORTED broadcast.
     */
    private static final List<String> SUPPORTED_DEVICE_NAMES = Arrays.asList("Blade", "Dalvefen M400", "M300", "Dalvefen M4000");
    /**
     * A version that fails to parse becomes -1, which is not listed, so it ends in the
     * version-not-supported broadcast.
     */
    private static final List<Integer> SUPPORTED_PROTOCOL_VERSIONS = Arrays.asList(1, 2);

    /**
     * Set only in onScanResult and cleared in resetConnection; each handshake step checks it
     * first, so a reset midway makes later steps return quietly.
     */
    private GattClient gattClient;
    /**
     * Zero until readInfo parses it; 2 or above selects packetCharUuid in both directions,
     * anything lower uses notifyCharUuid for the signal and eventCharUuid for writes.
     */
    private int protocolVersion;
    /**
     * True while one packet write is in flight, so sendNextMessage keeps at most one outgoing
     * write queued.
     */
    private boolean sending;
    /**
     * True while a pending-data read is in flight; a notification that arrives meanwhile is
     * dropped rather than queuing a second read.
     */
    private boolean receiving;
    /**
     * Set when discovery finds inputCharUuid and cleared only in the onDisconnected override.
     */
    private boolean encrypted;
    /**
     * Non-null exactly while a scan runs, which is what isScanning tests.
     */
    private BluetoothLeScanner scanner;
    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public synchronized void onScanResult(int callbackType, ScanResult result) {
            if (gattClient == null) {
                if (debuggable) Log.d("CentralConnection", "found device!");
                gattClient = new GattClient(getContext(), result.getDevice(), gattListener);
                stopScan();
            }
        }
    };

    /**
     * Created anew by each startTimeout, because a cancelled java.util.Timer cannot schedule
     * again.
     */
    private Timer timeoutTimer;

    /**
     * GattClient clears its reference to this listener in disconnect, so a closed client delivers
     * no further events here.
     */
    private GattClient.ConnectionListener gattListener = new GattClient.ConnectionListener() {

        @Override
        public void onNotification(UUID uuid, byte[] data) {
            // Protocol 1 peers notify on notifyCharUuid to say data is waiting, which triggers a
            // read. Protocol 2 peers carry the packet in the packetCharUuid notification itself.
            if (ServiceUuids.notifyCharUuid.equals(uuid)) {
                readPendingData();
            } else if (ServiceUuids.packetCharUuid.equals(uuid)) {
                onPacketReceived(data);
            }
        }

        @Override
        public void onDisconnected() {
            // The reset comes first so gattClient is null before startScan; otherwise onScanResult
            // would ignore every result of the new scan.
            resetConnection();
            if (isReady()) {
                startScan();
            }
        }

        @Override
        public void onConnected() {
            // Discovery is posted to the main looper half a second after the connect callback
            // rather than run inside it.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    discoverServices();
                }
            }, 500);
        }
    };

    CentralConnection(Context context, Device device) {
        super(context, device);
    }

    private boolean isScanning() {
        return scanner != null;
    }

    /**
     * Reads the waiting packet from ackCharUuid, passes it to onPacketReceived, then writes an
     * empty value back to the same characteristic; on failure only the flag is cleared, so the
     * next notification tries again.
     */
    private synchronized void readPendingData() {

        if (gattClient == null) {
            return;
        }

        if (receiving) {
            return;
        }
        receiving = true;

        gattClient.readCharacteristic(ServiceUuids.ackCharUuid, new GattClient.ReadCallback() {
            @Override
            public void onSuccess(byte[] data) {
                receiving = false;
                onPacketReceived(data);

                pollReadCharacteristic();
            }

            @Override
            public void onFailure(int status) {
                receiving = false;
            }
        });
    }

    /**
     * Expects the status value as text such as "2/Name": the part before the first slash is the
     * protocol version in base 10, the rest is the device name. The split limit of 2 keeps slashes
     * in the name, so "1/a/b" gives version 1 and name "a/b".
     */
    private void readInfo() {

        if (gattClient == null) {
            return;
        }

        gattClient.readCharacteristic(ServiceUuids.statusCharUuid, new GattClient.ReadCallback() {
            @Override
            public void onFailure(int status) {

                if (debuggable) Log.d("CentralConnection", "info failed");

                resetConnection();
            }

            @Override
            public void onSuccess(byte[] data) {

                if (debuggable) Log.d("CentralConnection", String.format("info=%s", new String(data)));

                String[] values = new String(data).split("/", 2);
                // A value with no slash yields one element and goes straight to the reset at the
                // end.
                if (values.length == 2) {

                    try {
                        protocolVersion = Integer.parseInt(values[0], 10);
                    } catch (NumberFormatException e) {
                        protocolVersion = -1;
                    }

                    String name = values[1];
                    // The name is checked before the version, so an unknown device with a bad
                    // version only gets the DEVICE_NOT_SUPPORTED broadcast.
                    if (!SUPPORTED_DEVICE_NAMES.contains(name)) {

                        Intent intent = new Intent("com.dalvefen.connectivity.action.DEVICE_NOT_SUPPORTED");
                        // setPackage limits delivery of the broadcast to this app's own package.
                        intent.setPackage(getContext().getPackageName());
                        getContext().sendBroadcast(intent);

                    } else if (!SUPPORTED_PROTOCOL_VERSIONS.contains(protocolVersion)) {

                        Intent intent = new Intent("com.dalvefen.connectivity.action.CONNECTIVITY_VERSION_NOT_SUPPORTED");
                        intent.setPackage(getContext().getPackageName());
                        getContext().sendBroadcast(intent);

                    } else {

                        // The stored type is changed on the main looper, and the store is written
                        // only when the name differs from the current type.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Device device = getDevice();
                                if (!Objects.equals(device.getType(), name)) {
                                    device.setType(name);
                                    new DeviceStore(getContext()).update(device);
                                }
                            }
                        });

                        // Only the fully supported path returns here; a false return from
                        // enableNotifications falls through to the reset.
                        if (enableNotifications()) {

                            readIv();
                            return;
                        }
                    }
                }

                // Reached on a value without a slash, an unsupported name or version, or a failed
                // notification setup.
                resetConnection();

            }
        });
    }

    /**
     * Sets the inherited iv field from the peer's value before authenticate runs.
     */
    private void readIv() {

        if (gattClient == null) {
            return;
        }

        gattClient.readCharacteristic(ServiceUuids.ivCharUuid, new GattClient.ReadCallback() {

            @Override
            public void onFailure(int status) {

                if (debuggable)Log.d("CentralConnection", "iv failed");

                resetConnection();
            }

            @Override
            public void onSuccess(byte[] data) {

                if (debuggable) Log.d("CentralConnection", "iv success");

                iv = data;

                authenticate();
            }
        });
    }

    /**
     * Requests a 512-byte MTU; readInfo follows on success and on failure alike, so a peer that
     * refuses keeps its current MTU and the handshake goes on.
     */
    private void negotiateMtu() {

        // Read once: discovery's callback calls this while the timeout's thread may reset it.
        GattClient client = gattClient;
        if (client == null) {
            return;
        }

        client.requestMtu(512, new GattClient.MtuCallback() {
            @Override
            public void onSuccess(int mtu) {
                readInfo();
            }

            @Override
            public void onFailure(int status) {
                readInfo();
            }
        });
    }

    /**
     * Replaces any armed timer, so at most one timeout is pending; after 5000 ms it resets the
     * connection on the timer's thread unless a discovery callback cancels it first.
     */
    private synchronized void startTimeout() {
        cancelTimeout();

        timeoutTimer = new Timer();
        timeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {

                if (debuggable) Log.d("CentralConnection", "service discovery timeout!");

                resetConnection();
            }
        }, 5000);
    }

    /**
     * Does nothing when no timer is armed; discovery callbacks, stopScan and markNotReady all call
     * it.
     */
    private synchronized void cancelTimeout() {
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
    }

    /**
     * Builds a 16-byte token of 11 random bytes from SecureRandom and the five marker bytes,
     * encrypts it with the inherited encrypt, and writes the result to commandCharUuid. Only a
     * successful write passes the device to setBluetoothDevice; a failed write resets.
     */
    private void authenticate() {

        if (gattClient == null) {
            return;
        }

        byte[] authToken = new byte[16];
        SecureRandom secureRandom = new SecureRandom();
        secureRandom.nextBytes(authToken);

        // fixed marker in the last five bytes
        authToken[11] = (byte) 'V';
        authToken[12] = (byte) 'U';
        authToken[13] = (byte) 'Z';
        authToken[14] = (byte) 'I';
        authToken[15] = (byte) 'X';

        byte[] encrypted = encrypt(authToken);

        gattClient.writeCharacteristic(ServiceUuids.commandCharUuid, encrypted, new GattClient.WriteCallback() {
            @Override
            public void onSuccess() {
                if (debuggable) Log.d("CentralConnection", "authentication success");

                setBluetoothDevice(gattClient.getDevice());
            }

            @Override
            public void onFailure(int status) {

                if (debuggable) Log.d("CentralConnection", "authentication failed");

                resetConnection();
            }
        });
    }

    /**
     * Closes and drops the client, clears the base class's device and zeroes protocolVersion, but
     * leaves scanning and the flags sending, receiving and encrypted as they are. Because
     * GattClient.disconnect drops its listener, a reset started here does not come back through
     * gattListener.onDisconnected.
     */
    private void resetConnection() {

        // Read once: the timeout's thread and a GATT callback may both reset at the same moment.
        GattClient client = gattClient;
        if (client != null) {
            client.disconnect();
            gattClient = null;
        }

        setBluetoothDevice(null);

        protocolVersion = 0;
    }

    /**
     * Queues discovery and then arms the five-second timeout; both discovery outcomes cancel it.
     */
    private void discoverServices() {

        if (gattClient == null) {
            return;
        }

        gattClient.discoverServices(new GattClient.ServiceDiscoveryCallback() {
            @Override
            public void onSuccess() {

                cancelTimeout();

                // If the secondary characteristic is present, the link is marked encrypted. That
                // makes requiresBonding true and enables the write-back in onDataReceived.
                // The timeout's thread may have reset the connection meanwhile.
                GattClient client = gattClient;
                if (client != null && client.findCharacteristic(ServiceUuids.inputCharUuid) != null) {
                    encrypted = true;
                }

                // Runs whether or not the input characteristic was found.
                negotiateMtu();
            }

            @Override
            public void onFailure(int status) {
                Log.e("CentralConnection", "failed to discover services");
                cancelTimeout();
                resetConnection();
            }
        });

        startTimeout();
    }

    /**
     * Writes an empty value to ackCharUuid and calls itself again from the failure callback,
     * repeating until a write succeeds or the client is gone, since a disconnected GattClient
     * drops the write without any callback.
     */
    private void pollReadCharacteristic() {

        if (gattClient == null) {
            return;
        }

        gattClient.writeCharacteristic(ServiceUuids.ackCharUuid, new byte[0], new GattClient.WriteCallback() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onFailure(int status) {
                pollReadCharacteristic();
            }
        });
    }

    /**
     * Enables only local notification delivery through setCharacteristicNotify; returns false when
     * the client is gone, the characteristic is in neither transfer service, or the platform call
     * refuses.
     */
    private boolean enableNotifications() {

        if (gattClient == null) {
            return false;
        }

        // Version 2 and above use packetCharUuid both for incoming notifications and for outgoing
        // packets in sendNextMessage. Version 1 only gets a data-waiting signal on
        // notifyCharUuid.
        if (protocolVersion >= 2) {

            if (!gattClient.setCharacteristicNotify(ServiceUuids.packetCharUuid, true)) {
                Log.e("CentralConnection", "failed to get GATT_DATA_CHARACTERISTIC_UUID");
                return false;
            }

        } else {

            if (!gattClient.setCharacteristicNotify(ServiceUuids.notifyCharUuid, true)) {
                Log.e("CentralConnection", "failed to get GATT_NOTIFY_CHARACTERISTIC_UUID");
                return false;
            }
        }

        return true;
    }

    /**
     * Filters on the device's uid as an advertised service UUID and scans in low-latency mode. If
     * no scanner is obtained or startScan throws, scanner stays null, so isScanning reports false
     * and a later call can try again.
     */
    private void startScan() {

        if (isScanning()) {
            return;
        }

        scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        if (scanner == null) {
            Log.e("CentralConnection", "BluetoothLeScanner could not be obtained!");
            return;
        }

        ScanFilter.Builder filterBuilder = new ScanFilter.Builder();
        filterBuilder.setServiceUuid(new ParcelUuid(getDevice().getUid()));

        ScanSettings.Builder settings = new ScanSettings.Builder();
        settings.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);

        try {
            scanner.startScan(Collections.singletonList(filterBuilder.build()), settings.build(), scanCallback);
        } catch (Exception ex) {
            Log.e("CentralConnection", "could not start scanning", ex);
            scanner = null;
            return;
        }

        Log.v("CentralConnection", "scan started");
    }

    /**
     * Also cancels any timeout; an IllegalStateException from stopScan is ignored so that scanner
     * is still cleared.
     */
    private void stopScan() {

        if (!isScanning()) {
            return;
        }

        cancelTimeout();

        try {
            scanner.stopScan(scanCallback);
        } catch (IllegalStateException ignored) {}
        scanner = null;

        Log.v("CentralConnection", "scan stopped");
    }

    /**
     * True only after discovery on the current link found inputCharUuid.
     */
    @Override
    protected boolean requiresBonding() {
        return encrypted;
    }

    /**
     * A write that reaches a dead client gets no callback, so sending would stay true; clearing
     * both flags here lets the next link send and read, and clearing encrypted lets its discovery
     * decide bonding again.
     */
    @Override
    protected void onDisconnected() {
        super.onDisconnected();

        sending = false;
        receiving = false;

        encrypted = false;
    }

    /**
     * Drains transport one packet at a time: each write's callback clears sending and calls this
     * again, whether the write succeeded or failed, so the chain ends only when take returns null
     * or the client is gone. A failed packet is not resent; the next buffer is taken. Before
     * readInfo sets a version, protocolVersion is 0 and eventCharUuid is used.
     */
    private synchronized void sendNextMessage() {

        if (gattClient == null) {
            return;
        }

        if (sending) {
            return;
        }

        BufferPool.PooledBuffer buffer = transport.take();
        if (buffer == null) {
            return;
        }

        sending = true;
        byte[] packet = encodePacket(buffer);

        UUID uuid = ServiceUuids.eventCharUuid;
        if (protocolVersion >= 2) {
            uuid = ServiceUuids.packetCharUuid;
        }

        gattClient.writeCharacteristic(uuid, packet, new GattClient.WriteCallback() {
            @Override
            public void onSuccess() {
                sending = false;
                sendNextMessage();
            }

            @Override
            public void onFailure(int status) {
                sending = false;
                sendNextMessage();
            }
        });
    }

    /**
     * Starts the send chain only when the base class accepted the data.
     */
    @Override
    protected boolean sendData(byte[] data) {

        boolean sent = super.sendData(data);

        if (sent) {
            sendNextMessage();
        }

        return sent;
    }

    /**
     * On links marked encrypted, each received payload is written to inputCharUuid with no
     * callback, so the result of that write is not observed.
     */
    @Override
    protected void onDataReceived(byte[] data) {

        if (gattClient == null) {
            return;
        }

        if (encrypted) {
            gattClient.writeCharacteristic(ServiceUuids.inputCharUuid, data, null);
        }
    }

    /**
     * Scanning begins here; markNotReady undoes it by resetting, stopping the scan and cancelling
     * any timeout.
     */
    @Override
    protected void markReady() {
        super.markReady();

        startScan();
    }

    @Override
    protected void markNotReady() {
        super.markNotReady();

        resetConnection();

        stopScan();

        cancelTimeout();
    }
}
