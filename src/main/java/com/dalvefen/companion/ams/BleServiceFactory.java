/*
 * Builds the GATT service definition for a server to publish. It is one primary service holding
 * three characteristics: remote command, entity update and entity attribute. createService only
 * assembles the objects and returns a new service on each call; registering it with a GATT server
 * and handling reads, writes and notifications are left to callers. The characteristic UUIDs come
 * from RemoteCommandUuids and MediaEntityUuids, so those two classes and serviceUuid together
 * decide what a connecting client sees.
 */
package com.dalvefen.companion.ams;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.util.UUID;

public class BleServiceFactory {
    public final static UUID serviceUuid = UUID.fromString("89D3502B-0F36-433A-8EF4-C502AD55F8DC");
    public static UUID clientConfigUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public static BluetoothGattService createService() {
        BluetoothGattService bleService = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // Commands arrive as writes without a response. NOTIFY lets the server push values back on
        // this same characteristic once the client subscribes through the descriptor added next.
        BluetoothGattCharacteristic remoteCommandCharacteristic = new BluetoothGattCharacteristic(
                RemoteCommandUuids.remoteCommandUuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        remoteCommandCharacteristic.addDescriptor(new BluetoothGattDescriptor(clientConfigUuid,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));

        BluetoothGattCharacteristic entityUpdateCharacteristic = new BluetoothGattCharacteristic(
                MediaEntityUuids.entityUpdateUuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        // Both notifying characteristics get the client configuration descriptor, readable and
        // writable, so a client can write it to subscribe to that characteristic's notifications.
        entityUpdateCharacteristic.addDescriptor(new BluetoothGattDescriptor(clientConfigUuid,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));

        // Unlike the other two, this characteristic is read and written directly and has no NOTIFY
        // property. For that reason it gets no clientConfigUuid descriptor.
        BluetoothGattCharacteristic entityAttributeCharacteristic = new BluetoothGattCharacteristic(
                MediaEntityUuids.entityAttributeUuid,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);

        bleService.addCharacteristic(remoteCommandCharacteristic);
        bleService.addCharacteristic(entityUpdateCharacteristic);
        bleService.addCharacteristic(entityAttributeCharacteristic);
        return bleService;
    }
}
