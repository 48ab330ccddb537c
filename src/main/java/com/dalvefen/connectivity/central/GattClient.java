/*
 * Wraps one BluetoothGatt connection and runs its requests one at a time: discovery, MTU, read and
 * write requests wait in a FIFO queue. enqueue adds an operation and calls processNext, which
 * starts the head only when no operation is current; the matching platform callback reports to the
 * operation's callback and then calls finishOperation, which clears the slot and starts the next.
 * An operation whose platform call is refused reports GATT_FAILURE and finishes at once.
 * Connection changes and notifications go straight to the ConnectionListener, and disconnect
 * closes the GATT, drops the listener and empties the queue, after which new operations are
 * ignored.
 */
package com.dalvefen.connectivity.central;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import app.device.connection.ServiceUuids;

import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;

public class GattClient {

    /**
     * Logging is on for every build type other than "user".
     */
    private static final boolean DEBUG = !Build.TYPE.equals("user");

    private BluetoothDevice device;
    /**
     * Null when connectGatt failed or after disconnect; enqueue and processNext then ignore all
     * work.
     */
    private BluetoothGatt gatt;
    /**
     * Pending operations in arrival order, guarded by this object's monitor like currentOperation.
     */
    private Queue<GattOperation> operationQueue = new LinkedList<>();
    /**
     * The one operation waiting for its platform callback, or null when idle.
     */
    private GattOperation currentOperation;
    private ConnectionListener listener;

    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

            if (DEBUG) {
                Log.d("BluetoothLE", String.format("onCharacteristicChanged(%s, %s)",
                        gatt.getDevice().getAddress(),
                        characteristic.getUuid()));
            }

            // Read once into a local, because this callback does not take the lock and disconnect
            // may clear the field between the check and the call.
            ConnectionListener listener = GattClient.this.listener;
            if (listener != null) {
                listener.onNotification(characteristic.getUuid(), characteristic.getValue());
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

            if (DEBUG) {
                Log.d("BluetoothLE", String.format("onCharacteristicRead(%s, %s, %d)",
                        gatt.getDevice().getAddress(),
                        characteristic.getUuid(),
                        status));
            }

            synchronized (GattClient.this) {
                // Results are matched to the current operation by type only, not by UUID; when no
                // read is current, for example after disconnect cleared the slot, the result is
                // dropped.
                if (currentOperation instanceof ReadOperation) {
                    ReadOperation readOp = (ReadOperation) currentOperation;
                    if (readOp.callback != null) {
                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            // Callbacks run while this lock is held, so a callback that queues
                            // more work re-enters enqueue on the same thread; processNext then
                            // sees the slot still taken and only queues it, and finishOperation
                            // below starts it.
                            readOp.callback.onSuccess(characteristic.getValue());
                        } else {
                            readOp.callback.onFailure(status);
                        }
                    }

                    finishOperation();
                }
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

            if (DEBUG) {
                Log.d("BluetoothLE", String.format("onCharacteristicWrite(%s, %s, %d)",
                        gatt.getDevice().getAddress(),
                        characteristic.getUuid(),
                        status));
            }

            synchronized (GattClient.this) {
                if (currentOperation instanceof WriteOperation) {
                    WriteOperation writeOp = (WriteOperation) currentOperation;
                    if (writeOp.callback != null) {
                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            writeOp.callback.onSuccess();
                        } else {
                            writeOp.callback.onFailure(status);
                        }
                    }

                    finishOperation();
                }
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

            if (DEBUG) {
                Log.d("BluetoothLE", String.format("onConnectionStateChange(%s, %d, %d)",
                        gatt.getDevice().getAddress(),
                        status,
                        newState));
            }

            synchronized (GattClient.this) {
                // Any state other than STATE_CONNECTED is handled as a disconnect: the listener
                // hears it first, then disconnect closes the client and clears the listener, so it
                // gets no later event.
                if (newState == BluetoothGatt.STATE_CONNECTED) {
                    ConnectionListener listener = GattClient.this.listener;
                    if (listener != null) {
                        listener.onConnected();
                    }
                } else {

                    ConnectionListener listener = GattClient.this.listener;
                    if (listener != null) {
                        listener.onDisconnected();
                    }

                    disconnect();
                }
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

            if (DEBUG) {
                Log.d("BluetoothLE", String.format("onDescriptorRead(%s, %s, %d)",
                        gatt.getDevice().getAddress(),
                        descriptor.getUuid(),
                        status));
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

            if (DEBUG) {
                Log.d("BluetoothLE", String.format("onDescriptorWrite(%s, %s, %d)",
                        gatt.getDevice().getAddress(),
                        descriptor.getUuid(),
                        status));
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {

            if (DEBUG) {
                Log.d("BluetoothLE", String.format("onMtuChanged(%s, %d, %d)",
                        gatt.getDevice().getAddress(),
                        mtu,
                        status));
            }

            synchronized (GattClient.this) {
                // An MTU change while another operation is current fails this test and is only
                // logged.
                if (currentOperation instanceof MtuRequestOperation) {
                    MtuRequestOperation mtuOp = (MtuRequestOperation) currentOperation;
                    if (mtuOp.callback != null) {
                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            mtuOp.callback.onSuccess(mtu);
                        } else {
                            mtuOp.callback.onFailure(status);
                        }
                    }

                    finishOperation();
                }
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {

            if (DEBUG) {
                Log.d("BluetoothLE", String.format("onReadRemoteRssi(%s, %d, %d)",
                        gatt.getDevice().getAddress(),
                        rssi,
                        status));
            }
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {

            if (DEBUG) {
                Log.d("BluetoothLE", String.format("onReliableWriteCompleted(%s, %d)",
                        gatt.getDevice().getAddress(),
                        status));
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {

            if (DEBUG) {
                Log.d("BluetoothLE", String.format("onServicesDiscovered(%s, %d)",
                        gatt.getDevice().getAddress(),
                        status));
            }

            synchronized (GattClient.this) {
                if (currentOperation instanceof DiscoverServicesOperation) {
                    DiscoverServicesOperation discoverOp = (DiscoverServicesOperation) currentOperation;
                    if (discoverOp.callback != null) {
                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            discoverOp.callback.onSuccess();
                        } else {
                            discoverOp.callback.onFailure(status);
                        }
                    }

                    finishOperation();
                }
            }
        }
    };

    /**
     * Connecting starts at once with autoConnect false and automatic transport; if the reflective
     * call fails, gatt stays null and every operation queued later is dropped.
     */
    GattClient(Context context, BluetoothDevice device, ConnectionListener listener) {

        this.device = device;
        this.listener = listener;
        this.gatt = connectGatt(device, context, false, gattCallback, BluetoothDevice.TRANSPORT_AUTO);
    }

    // connectGatt with an explicit transport, called through reflection
    private static BluetoothGatt connectGatt(BluetoothDevice device, Context context, boolean autoConnect, BluetoothGattCallback callback, int transport) {

        try {
            return (BluetoothGatt) BluetoothDevice.class
                    .getMethod("connectGatt", Context.class, boolean.class, BluetoothGattCallback.class, int.class)
                    .invoke(device, context, autoConnect, callback, transport);
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }
    }

    /**
     * Does nothing while an operation is outstanding or after disconnect; otherwise takes the head
     * of the queue, which is null when the queue is empty.
     */
    private synchronized void processNext() {

        if (currentOperation != null) {
            return;
        }

        BluetoothGatt gatt = this.gatt;
        if (gatt == null) {
            return;
        }

        currentOperation = operationQueue.poll();
        if (currentOperation != null) {

            if (DEBUG) {
                Log.d("BluetoothLE", String.format("executing %s",
                        currentOperation.getClass().getSimpleName()));
            }

            // execute runs under this lock; a refused call finishes inside it, which calls
            // processNext again, so a run of refused operations drains on this one stack.
            currentOperation.execute();
        }
    }

    private synchronized void finishOperation() {

        if (DEBUG) {
            if (currentOperation != null) {
                Log.d("BluetoothLE", String.format("finishing %s",
                        currentOperation.getClass().getSimpleName()));
            }
        }

        currentOperation = null;
        processNext();
    }

    /**
     * After disconnect, operations are dropped without their callbacks, so a caller waiting on a
     * callback gets none.
     */
    private synchronized void enqueue(GattOperation op) {

        if (gatt == null) {
            return;
        }

        if (DEBUG) {
            Log.d("BluetoothLE", String.format("queuing %s",
                    op.getClass().getSimpleName()));
        }

        operationQueue.offer(op);
        processNext();
    }

    // hidden BluetoothGatt.refresh(), clears the cached services
    private static void refreshGattCache(BluetoothGatt gatt) {
        try {
            // Any reflection failure is ignored and the cache stays as it was.
            BluetoothGatt.class.getMethod("refresh").invoke(gatt);
        } catch (Exception ignored) {}
    }

    /**
     * Disconnects, clears the service cache and closes before nulling gatt, which stops enqueue
     * and processNext. Queued and current operations are discarded without callbacks; a second
     * call only clears the already empty fields again.
     */
    synchronized void disconnect() {

        if (gatt != null) {
            gatt.disconnect();
            refreshGattCache(gatt);
            gatt.close();
            gatt = null;
        }

        listener = null;

        operationQueue.clear();
        currentOperation = null;
    }

    void discoverServices(ServiceDiscoveryCallback callback) {
        enqueue(new DiscoverServicesOperation(callback));
    }

    /**
     * Checks the primary transfer service first and the alternate one only when the primary is
     * absent; a characteristic missing from a present primary returns null without checking the
     * alternate. Services must already be discovered.
     */
    BluetoothGattCharacteristic findCharacteristic(UUID uuid) {

        BluetoothGatt gatt = this.gatt;
        if (gatt == null) {
            return null;
        }

        BluetoothGattService service = gatt.getService(ServiceUuids.transferServiceUuid);
        if (service == null) {
            service = gatt.getService(ServiceUuids.altTransferServiceUuid);
            if (service == null) {
                return null;
            }
        }

        return service.getCharacteristic(uuid);
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    void readCharacteristic(UUID uuid, ReadCallback callback) {
        enqueue(new ReadOperation(uuid, callback));
    }

    void requestMtu(int mtu, MtuCallback callback) {
        enqueue(new MtuRequestOperation(mtu, callback));
    }

    /**
     * Changes only whether the platform delivers notifications for the characteristic; false when
     * disconnected or the characteristic is not found.
     */
    synchronized boolean setCharacteristicNotify(UUID uuid, boolean enable) {

        if (gatt == null) {
            return false;
        }

        BluetoothGattCharacteristic characteristic = findCharacteristic(uuid);
        if (characteristic != null) {
            return gatt.setCharacteristicNotification(characteristic, enable);
        } else {
            return false;
        }
    }

    void writeCharacteristic(UUID uuid, byte[] value, WriteCallback callback) {
        enqueue(new WriteOperation(uuid, value, callback));
    }

    /**
     * Its methods run on the GATT callback's thread; onConnected and onDisconnected run while this
     * client's lock is held.
     */
    interface ConnectionListener {
        void onNotification(UUID uuid, byte[] data);
        void onDisconnected();
        void onConnected();
    }

    interface MtuCallback {
        void onSuccess(int mtu);
        void onFailure(int status);
    }

    interface ReadCallback {
        void onSuccess(byte[] data);
        void onFailure(int status);
    }

    interface ServiceDiscoveryCallback {
        void onSuccess();
        void onFailure(int status);
    }

    interface WriteCallback {
        void onSuccess();
        void onFailure(int status);
    }

    /**
     * execute must either start a platform request whose callback later finishes the operation, or
     * finish the operation itself; otherwise the queue stalls.
     */
    private interface GattOperation {
        void execute();
    }

    /**
     * execute runs only from processNext, which has checked under the lock that gatt is non-null.
     */
    private class DiscoverServicesOperation implements GattOperation {

        private ServiceDiscoveryCallback callback;

        @Override
        public void execute() {

            if (!gatt.discoverServices()) {
                if (callback != null) {
                    callback.onFailure(BluetoothGatt.GATT_FAILURE);
                }

                finishOperation();
            }
        }

        private DiscoverServicesOperation(ServiceDiscoveryCallback callback) {
            this.callback = callback;
        }
    }

    private class MtuRequestOperation implements GattOperation {

        private int mtu;
        private MtuCallback callback;

        @Override
        public void execute() {

            if (!gatt.requestMtu(mtu)) {
                if (callback != null) {
                    callback.onFailure(BluetoothGatt.GATT_FAILURE);
                }

                finishOperation();
            }
        }

        private MtuRequestOperation(int mtu, MtuCallback callback) {
            this.mtu = mtu;
            this.callback = callback;
        }
    }

    private class ReadOperation implements GattOperation {

        private UUID characteristicUuid;
        private ReadCallback callback;

        @Override
        public void execute() {

            // A missing characteristic and a refused read both report GATT_FAILURE and free the
            // queue.
            boolean success = false;
            BluetoothGattCharacteristic characteristic = findCharacteristic(characteristicUuid);
            if (characteristic != null) {
                success = gatt.readCharacteristic(characteristic);
            }

            if (!success) {
                if (callback != null) {
                    callback.onFailure(BluetoothGatt.GATT_FAILURE);
                }

                finishOperation();
            }
        }

        private ReadOperation(UUID uuid, ReadCallback callback) {
            this.characteristicUuid = uuid;
            this.callback = callback;
        }
    }

    private class WriteOperation implements GattOperation {

        private UUID characteristicUuid;
        private byte[] value;
        private WriteCallback callback;

        @Override
        public void execute() {

            boolean success = false;
            BluetoothGattCharacteristic characteristic = findCharacteristic(characteristicUuid);
            if (characteristic != null) {
                // The value is stored on the characteristic object, and the platform write that
                // follows sends that stored value.
                characteristic.setValue(value);
                success = gatt.writeCharacteristic(characteristic);
            }

            if (!success) {
                Log.e("BluetoothLE", "Failed to read GATT characteristic: "+characteristicUuid);
                if (callback != null) {
                    callback.onFailure(BluetoothGatt.GATT_FAILURE);
                }

                finishOperation();
            }
        }

        private WriteOperation(UUID uuid, byte[] value, WriteCallback callback) {
            this.characteristicUuid = uuid;
            this.value = value;
            this.callback = callback;
        }
    }
}
