/*
 * Bridges a Bluetooth LE media service to the phone's media playback. Writes from a connected
 * device arrive in the GATT callback: command ids become media key presses or volume steps,
 * entity-update writes store per-device subscriptions and trigger an immediate push, and attribute
 * writes store a value for later reads. A MediaController callback on the active session then
 * pushes player or track changes to every subscribed device. The subscription and attribute maps
 * are keyed by device and cleared on disconnect; attribute values are built as UTF-8 text on
 * demand from the session, its metadata and the music stream volume.
 */
package com.dalvefen.companion.ams;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;
import android.view.KeyEvent;

import com.dalvefen.companion.services.CompanionNotificationListener;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Bound service that runs the media GATT server BleServiceFactory builds. The glasses write remote
 * commands (play, pause, next, volume, ...), which go to the phone's media as media keys, and
 * subscribe to player and track attributes, which are notified from the active media session.
 * The active sessions are readable only with notification access, through the listener.
 */
public class AMSServerService extends Service {
    private static final String TAG = "AMSServerService";

    // remote command ids 0..4 map to these keys; 5 and 6 are volume up and down
    private static final int[] mediaKeys = {KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.KEYCODE_MEDIA_PAUSE,
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_MEDIA_PREVIOUS};
    /**
     * Entity ids as the client sends them in the first byte of an entity-update write;
     * attributeValue gives an empty string for any other entity.
     */
    private static final int ENTITY_PLAYER = 0;
    private static final int ENTITY_TRACK = 2;

    private final IBinder binder = new LocalBinder();
    /**
     * Stays null when Bluetooth is off or the server cannot be opened, and is set back to null in
     * onDestroy.
     */
    private BluetoothGattServer gattServer;
    /** Per device: entity id -> the attribute ids it subscribed to. */
    private final Map<BluetoothDevice, Map<Integer, byte[]>> subscriptions = new HashMap<>();
    /** Per device: the value chosen by the last write to the attribute characteristic. */
    private final Map<BluetoothDevice, byte[]> attributeValues = new HashMap<>();
    /**
     * The one session whose callback is registered; it is replaced on each successful
     * entity-update write.
     */
    private MediaController watchedController;

    public class LocalBinder extends Binder {
        public AMSServerService getService() {
            return AMSServerService.this;
        }
    }

    /** True when the GATT server could not be opened (no Bluetooth, or Bluetooth off). */
    public boolean isDisabled() {
        return gattServer == null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        // Returning here leaves gattServer null, which isDisabled reports.
        if (adapter == null || !adapter.isEnabled()) {
            Log.d(TAG, "bluetooth is off, media service disabled");
            return;
        }
        // openGattServer can return null, in which case no service is added and the service stays
        // disabled.
        gattServer = manager.openGattServer(this, callback);
        if (gattServer != null) {
            gattServer.addService(BleServiceFactory.createService());
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the session callback so no more notifications are attempted.
        watchController(null);
        if (gattServer != null) {
            // Closed and cleared, so isDisabled turns true and sendUpdates stops early.
            gattServer.close();
            gattServer = null;
        }
    }

    private final BluetoothGattServerCallback callback = new BluetoothGattServerCallback() {
        @Override
        public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
            // Drops the device's state so sendAll no longer notifies it and a reconnect starts
            // with no subscriptions.
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                subscriptions.remove(device);
                attributeValues.remove(device);
            }
        }

        @Override
        public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId,
                BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded,
                int offset, byte[] value) {
            // A null or empty write fails for any characteristic; a non-empty write to a
            // characteristic not tested below is answered with success and otherwise ignored.
            boolean ok = value != null && value.length > 0;
            if (ok && RemoteCommandUuids.remoteCommandUuid.equals(characteristic.getUuid())) {
                ok = onRemoteCommand(value[0]);
            } else if (ok && MediaEntityUuids.entityUpdateUuid.equals(characteristic.getUuid())) {
                Map<Integer, byte[]> entities = subscriptions.get(device);
                if (entities == null) {
                    entities = new HashMap<>();
                    subscriptions.put(device, entities);
                }
                // Example: bytes {2, 0, 2} subscribe this device to entity 2, the track,
                // attributes 0 and 2, artist and title. A later write for the same entity replaces
                // the list; a write holding only the entity byte stores an empty list, so nothing
                // is notified for it.
                entities.put((int) value[0], Arrays.copyOfRange(value, 1, value.length));
            } else if (ok && MediaEntityUuids.entityAttributeUuid.equals(characteristic.getUuid())) {
                // Needs both an entity and an attribute byte; the text is computed now and kept,
                // so later reads return the value of this moment, not a fresh one.
                ok = value.length >= 2;
                if (ok) {
                    attributeValues.put(device, attributeValue(value[0], value[1]).getBytes(StandardCharsets.UTF_8));
                }
            }
            // The response goes out before the notifications below, so the write is answered
            // first.
            if (responseNeeded) {
                gattServer.sendResponse(device, requestId,
                        ok ? BluetoothGatt.GATT_SUCCESS : BluetoothGatt.GATT_FAILURE, offset, null);
            }
            if (ok && MediaEntityUuids.entityUpdateUuid.equals(characteristic.getUuid())) {
                // Re-reads the active session and moves the callback to it, then pushes the
                // current values of the written entity to this device at once.
                watchController(activeController());
                sendUpdates(device, value[0]);
            }
        }

        @Override
        public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset,
                BluetoothGattCharacteristic characteristic) {
            // Every read is answered the same way, whatever characteristic it targets: the last
            // stored attribute value for the device, or an empty array.
            byte[] value = attributeValues.get(device);
            if (value == null) {
                value = new byte[0];
            }
            // Long reads come in pieces by offset: a 30-byte value read at offset 22 returns its
            // last 8 bytes; an offset past the end returns an empty array.
            value = Arrays.copyOfRange(value, Math.min(offset, value.length), value.length);
            gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value);
        }

        @Override
        public void onDescriptorWriteRequest(BluetoothDevice device, int requestId, BluetoothGattDescriptor descriptor,
                boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
            // the client configuration write that turns a characteristic's notifications on
            if (responseNeeded) {
                // Echoes the written value with success but stores nothing; subscriptions come
                // only from entity-update writes.
                gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value);
            }
        }
    };

    private boolean onRemoteCommand(int command) {
        AudioManager audio = (AudioManager) getSystemService(AUDIO_SERVICE);
        // The command is the signed byte, so 0xFF arrives as -1 and fails. Example: 3 sends a
        // press of KEYCODE_MEDIA_NEXT.
        if (command >= 0 && command < mediaKeys.length) {
            // A down and an up event together make one press.
            audio.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, mediaKeys[command]));
            audio.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, mediaKeys[command]));
        } else if (command == 5 || command == 6) {
            // Flags 0: one volume step with no on-screen volume UI.
            audio.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                    command == 5 ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER, 0);
        } else {
            // Makes the write answer GATT_FAILURE.
            return false;
        }
        return true;
    }

    /** The phone's active media session, or null without one or without notification access. */
    private MediaController activeController() {
        try {
            MediaSessionManager manager = (MediaSessionManager) getSystemService(MEDIA_SESSION_SERVICE);
            // Reading active sessions requires the notification listener component to hold
            // notification access; without it a SecurityException is thrown.
            List<MediaController> controllers = manager.getActiveSessions(
                    new ComponentName(this, CompanionNotificationListener.class));
            // The first controller of the list is taken as the active one.
            return controllers.isEmpty() ? null : controllers.get(0);
        } catch (SecurityException e) {
            Log.d(TAG, "no notification access, media info unavailable");
            return null;
        }
    }

    private void watchController(MediaController controller) {
        // Unregistering first keeps at most one controller calling back.
        if (watchedController != null) {
            watchedController.unregisterCallback(controllerCallback);
        }
        watchedController = controller;
        if (controller != null) {
            controller.registerCallback(controllerCallback);
        }
    }

    private final MediaController.Callback controllerCallback = new MediaController.Callback() {
        @Override
        public void onPlaybackStateChanged(PlaybackState state) {
            // Playback changes go out as player attributes and metadata changes as track
            // attributes, to every subscribed device.
            sendAll(ENTITY_PLAYER);
        }

        @Override
        public void onMetadataChanged(MediaMetadata metadata) {
            sendAll(ENTITY_TRACK);
        }
    };

    private void sendAll(int entity) {
        // sendUpdates skips devices that have not subscribed to this entity.
        for (BluetoothDevice device : subscriptions.keySet()) {
            sendUpdates(device, entity);
        }
    }

    /** Notifies each subscribed attribute of the entity as: entity id, attribute id, flags, value. */
    private void sendUpdates(BluetoothDevice device, int entity) {
        Map<Integer, byte[]> entities = subscriptions.get(device);
        byte[] attributes = entities == null ? null : entities.get(entity);
        // Without a server or a subscription to this entity, nothing is sent.
        if (gattServer == null || attributes == null) {
            return;
        }
        BluetoothGattCharacteristic characteristic = gattServer.getService(BleServiceFactory.serviceUuid)
                .getCharacteristic(MediaEntityUuids.entityUpdateUuid);
        // One notification per attribute id, in the order the client wrote them.
        for (byte attribute : attributes) {
            byte[] text = attributeValue(entity, attribute).getBytes(StandardCharsets.UTF_8);
            // Layout: entity, attribute, a flags byte left zero, then the UTF-8 text. Example:
            // title "Hi" gives {2, 2, 0, 'H', 'i'}.
            byte[] update = new byte[3 + text.length];
            update[0] = (byte) entity;
            update[1] = attribute;
            System.arraycopy(text, 0, update, 3, text.length);
            // The shared characteristic value is overwritten before each notification.
            characteristic.setValue(update);
            // false sends a notification rather than an indication, so no confirmation is awaited.
            gattServer.notifyCharacteristicChanged(device, characteristic, false);
        }
    }

    private String attributeValue(int entity, int attribute) {
        // Queried on every call, including for the volume, which does not use it.
        MediaController controller = activeController();
        if (entity == ENTITY_PLAYER) {
            if (attribute == 2) {
                AudioManager audio = (AudioManager) getSystemService(AUDIO_SERVICE);
                // Music volume as a fraction of its maximum, two decimals: 7 of 15 gives "0.47".
                // The maximum is at least 1, so the division never divides by zero.
                float volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC)
                        / (float) Math.max(1, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
                return String.format(Locale.US, "%.2f", volume);
            }
            if (controller == null) {
                return "";
            }
            if (attribute == 0) {
                return controller.getPackageName();
            }
            PlaybackState state = controller.getPlaybackState();
            // Player attributes other than 0, 1 and 2, or a missing playback state, give an empty
            // string.
            if (attribute != 1 || state == null) {
                return "";
            }
            // Playing 1, rewinding 2, fast forwarding 3, every other state 0. Example: playing at
            // normal speed 83,500 ms in gives "1,1.0,83.500".
            int playing = state.getState() == PlaybackState.STATE_PLAYING ? 1
                    : state.getState() == PlaybackState.STATE_REWINDING ? 2
                    : state.getState() == PlaybackState.STATE_FAST_FORWARDING ? 3 : 0;
            return String.format(Locale.US, "%d,%.1f,%.3f", playing, state.getPlaybackSpeed(),
                    state.getPosition() / 1000.0);
        }
        // Any entity other than the player reaches this point; it yields text only for the track
        // with metadata present.
        MediaMetadata metadata = controller == null ? null : controller.getMetadata();
        if (entity != ENTITY_TRACK || metadata == null) {
            return "";
        }
        switch (attribute) {
            case 0:
                // A missing string gives an empty string instead of "null".
                return Objects.toString(metadata.getString(MediaMetadata.METADATA_KEY_ARTIST), "");
            case 1:
                return Objects.toString(metadata.getString(MediaMetadata.METADATA_KEY_ALBUM), "");
            case 2:
                return Objects.toString(metadata.getString(MediaMetadata.METADATA_KEY_TITLE), "");
            case 3:
                // Duration in milliseconds as seconds with three decimals: 245000 gives "245.000";
                // a missing duration reads as 0 and gives "0.000".
                return String.format(Locale.US, "%.3f",
                        metadata.getLong(MediaMetadata.METADATA_KEY_DURATION) / 1000.0);
            default:
                return "";
        }
    }
}
