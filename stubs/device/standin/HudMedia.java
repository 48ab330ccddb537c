package standin;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;

import app.device.connection.Glasses;

import com.dalvefen.companion.ams.BleServiceFactory;
import com.dalvefen.companion.ams.MediaEntityUuids;
import com.dalvefen.companion.ams.RemoteCommandUuids;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.robolectric.shadow.api.Shadow;

/**
 * Stand-in glasses, media part (the glasses' media controls, a device): the client of the phone's
 * media GATT service, reached through {@link ShadowGattServer} once the link is up. A run
 * subscribes to an entity's attributes (the values the phone notifies are kept, the newest by
 * entity and attribute), reads one attribute, and writes remote commands (play, pause, next, ...).
 * Entities: 0 player, 2 track; track attributes: 0 artist, 1 album, 2 title, 3 duration.
 */
public class HudMedia implements ShadowGattServer.Client {
    public static final int PLAY = 0;
    public static final int PAUSE = 1;
    public static final int TOGGLE = 2;
    public static final int NEXT = 3;
    public static final int PREVIOUS = 4;
    public static final int VOLUME_UP = 5;
    public static final int VOLUME_DOWN = 6;
    public static final int PLAYER = 0;
    public static final int TRACK = 2;
    public static final int ARTIST = 0;
    public static final int ALBUM = 1;
    public static final int TITLE = 2;
    public static final int DURATION = 3;

    private final Glasses glasses;
    private final Map<String, String> notified = new HashMap<>();
    private BluetoothGattServer server;
    private int requestId;
    private int answeredStatus;
    private byte[] answeredValue;

    public HudMedia(Glasses glasses) {
        this.glasses = glasses;
    }

    /**
     * Subscribes to the entity's attributes, with the entity updates' notifications turned on first;
     * the phone notifies them now and on each change.
     */
    public boolean subscribe(int entity, int... attributes) {
        if (!notifications(MediaEntityUuids.entityUpdateUuid)) {
            return false;
        }
        byte[] value = new byte[1 + attributes.length];
        value[0] = (byte) entity;
        for (int i = 0; i < attributes.length; i++) {
            value[1 + i] = (byte) attributes[i];
        }
        return write(MediaEntityUuids.entityUpdateUuid, value, true);
    }

    /** The newest value the phone notified for the attribute, or null. */
    public synchronized String notified(int entity, int attribute) {
        return notified.get(entity + "/" + attribute);
    }

    /** Reads one attribute: chosen by a write, then read whole; null when refused. */
    public String read(int entity, int attribute) {
        if (!write(MediaEntityUuids.entityAttributeUuid, new byte[] {(byte) entity, (byte) attribute}, true)) {
            return null;
        }
        BluetoothGattCharacteristic characteristic = characteristic(MediaEntityUuids.entityAttributeUuid);
        callback().onCharacteristicReadRequest(glasses.device(), ++requestId, 0, characteristic);
        return answeredStatus == BluetoothGatt.GATT_SUCCESS && answeredValue != null
                ? new String(answeredValue, StandardCharsets.UTF_8) : null;
    }

    /**
     * Turns on a characteristic's notifications by writing its client configuration descriptor;
     * false when it has none or the phone refuses.
     */
    public boolean notifications(UUID uuid) {
        BluetoothGattCharacteristic characteristic = characteristic(uuid);
        BluetoothGattDescriptor config = characteristic == null ? null
                : characteristic.getDescriptor(BleServiceFactory.clientConfigUuid);
        if (config == null) {
            return false;
        }
        answeredStatus = BluetoothGatt.GATT_FAILURE;
        callback().onDescriptorWriteRequest(glasses.device(), ++requestId, config, false, true, 0,
                BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        return answeredStatus == BluetoothGatt.GATT_SUCCESS;
    }

    /** Writes a remote command (without response, as the characteristic says); false when not connected. */
    public boolean command(int id) {
        return write(RemoteCommandUuids.remoteCommandUuid, new byte[] {(byte) id}, false);
    }

    private boolean write(UUID uuid, byte[] value, boolean response) {
        BluetoothGattCharacteristic characteristic = characteristic(uuid);
        if (characteristic == null) {
            return false;
        }
        answeredStatus = BluetoothGatt.GATT_FAILURE;
        callback().onCharacteristicWriteRequest(glasses.device(), ++requestId, characteristic, false, response, 0, value);
        return !response || answeredStatus == BluetoothGatt.GATT_SUCCESS;
    }

    /** The characteristic of the phone's media service, connecting to it first; null when not offered. */
    private BluetoothGattCharacteristic characteristic(UUID uuid) {
        BluetoothGattServer offered = ShadowGattServer.offering(BleServiceFactory.serviceUuid);
        if (!glasses.isConnected() || offered == null) {
            return null;
        }
        if (offered != server) {
            server = offered;
            ((ShadowGattServer) Shadow.extract(server)).connect(glasses.device(), this);
        }
        return server.getService(BleServiceFactory.serviceUuid).getCharacteristic(uuid);
    }

    private BluetoothGattServerCallback callback() {
        return ((ShadowGattServer) Shadow.extract(server)).getGattServerCallback();
    }

    @Override
    public void answered(int id, int status, byte[] value) {
        if (id == requestId) {
            answeredStatus = status;
            answeredValue = value;
        }
    }

    @Override
    public synchronized void notified(UUID characteristic, byte[] value) {
        if (MediaEntityUuids.entityUpdateUuid.equals(characteristic) && value.length >= 3) {
            notified.put(value[0] + "/" + value[1],
                    new String(Arrays.copyOfRange(value, 3, value.length), StandardCharsets.UTF_8));
        }
    }
}
