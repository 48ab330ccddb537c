package app.device.connection;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import app.device.connection.json.JsonBundles;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * STAND-IN: the glasses' side of one BLE connection, for {@link Glasses}. It gives the phone's
 * GATT connection (a Robolectric ShadowBluetoothGatt) the transfer service with the status, IV,
 * command, packet and input characteristics, answers through the phone's own callback the way a
 * radio does (later, on the main looper), checks the auth token written to the command
 * characteristic, and reads and writes the link's messages with the project's own framing
 * (PacketHeader, ChannelBuffers, BufferPool, MessageHeader, JsonBundles).
 */
class GlassesLink {

    private static final String TAG = "Glasses";

    private final Glasses glasses;
    private final BluetoothGatt gatt;
    private final BluetoothGattCallback phone;
    private final byte[] key;
    private final byte[] iv = new byte[16];
    private final ChannelBuffers incoming = new ChannelBuffers();
    private final BufferPool outgoing = new BufferPool();
    private final android.os.Handler main = new android.os.Handler(Looper.getMainLooper());
    private boolean authenticated;
    private boolean closed;

    GlassesLink(Glasses glasses, BluetoothGatt gatt, String key, String status) {
        this.glasses = glasses;
        this.gatt = gatt;
        this.key = key == null ? null : Base64.decode(key, Base64.DEFAULT);
        new SecureRandom().nextBytes(iv);
        ShadowBluetoothGatt shadow = Shadow.extract(gatt);
        phone = shadow.getGattCallback();

        BluetoothGattService service = new BluetoothGattService(ServiceUuids.transferServiceUuid,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(characteristic(ServiceUuids.statusCharUuid,
                BluetoothGattCharacteristic.PROPERTY_READ, status.getBytes(StandardCharsets.UTF_8)));
        service.addCharacteristic(characteristic(ServiceUuids.ivCharUuid,
                BluetoothGattCharacteristic.PROPERTY_READ, iv));
        service.addCharacteristic(characteristic(ServiceUuids.commandCharUuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE, null));
        BluetoothGattCharacteristic packets = characteristic(ServiceUuids.packetCharUuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, null);
        service.addCharacteristic(packets);
        service.addCharacteristic(characteristic(ServiceUuids.inputCharUuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE, null));
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(packets);
        shadow.setGattCallback(radio);
        later(() -> phone.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED));
    }

    private static BluetoothGattCharacteristic characteristic(java.util.UUID uuid, int properties, byte[] value) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        c.setValue(value);
        return c;
    }

    /**
     * Every answer to the phone is posted to the main looper here, whereas on a device Android
     * calls the GATT callback on a binder thread unless connectGatt was given a Handler.
     */
    private void later(Runnable r) {
        main.post(r);
    }

    /** Connected and authenticated, and the phone has not closed its side. */
    synchronized boolean isOpen() {
        if (((ShadowBluetoothGatt) Shadow.extract(gatt)).isClosed()) {
            closed = true;
        }
        return authenticated && !closed;
    }

    /** The glasses drop the connection; the phone hears a disconnect. */
    synchronized void close() {
        if (closed) {
            return;
        }
        closed = true;
        later(() -> phone.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED));
    }

    /** What the phone's GATT calls reach: each answer goes back to the phone's own callback. */
    private final BluetoothGattCallback radio = new BluetoothGattCallback() {
        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            later(() -> phone.onServicesDiscovered(g, status));
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            later(() -> phone.onMtuChanged(g, mtu, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            later(() -> phone.onCharacteristicRead(g, c, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            int result = written(c.getUuid(), c.getValue());
            later(() -> phone.onCharacteristicWrite(g, c, result));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            later(() -> phone.onDescriptorWrite(g, d, status));
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            later(() -> phone.onConnectionStateChange(g, status, newState));
        }
    };

    /** A write from the phone; the answer is its GATT status. */
    private synchronized int written(java.util.UUID uuid, byte[] value) {
        byte[] data = value == null ? new byte[0] : value.clone();
        if (ServiceUuids.commandCharUuid.equals(uuid)) {
            authenticated = checkToken(data);
            Log.i(TAG, authenticated ? "phone authenticated" : "auth token refused");
            if (authenticated) {
                later(glasses::onLinkUp);
                return BluetoothGatt.GATT_SUCCESS;
            }
            return BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION;
        }
        if (!authenticated) {
            return BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION;
        }
        if (ServiceUuids.packetCharUuid.equals(uuid)) {
            PacketHeader header = new PacketHeader(data[0]);
            incoming.append(header.getId(), Arrays.copyOfRange(data, 1, data.length));
            if (!header.hasMore()) {
                byte[] message = incoming.drain(header.getId());
                later(() -> received(message));
            }
        } else if (ServiceUuids.inputCharUuid.equals(uuid)) {
            later(() -> glasses.onInput(data));
        }
        return BluetoothGatt.GATT_SUCCESS;
    }

    /** The token is 11 random bytes and "VUZIX", encrypted with the pairing key and this link's IV. */
    private boolean checkToken(byte[] token) {
        if (key == null || token.length != 16) {
            return false;
        }
        byte[] plain = crypt(Cipher.DECRYPT_MODE, token);
        return plain != null && "VUZIX".equals(new String(plain, 11, 5, StandardCharsets.US_ASCII));
    }

    private byte[] crypt(int mode, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return cipher.doFinal(data);
        } catch (Exception e) {
            Log.e(TAG, "cipher failed", e);
            return null;
        }
    }

    /** One whole message: [padding][CRC32 low byte][payload][padding] under AES, payload maybe gzipped JSON. */
    private void received(byte[] message) {
        byte[] plain = message.length % 16 == 0 ? crypt(Cipher.DECRYPT_MODE, message) : null;
        if (plain == null || plain.length < 2) {
            Log.e(TAG, "undecryptable message dropped");
            return;
        }
        MessageHeader header = new MessageHeader(Arrays.copyOfRange(plain, 0, 2));
        byte[] payload = Arrays.copyOfRange(plain, 2, plain.length - header.getPadding());
        CRC32 crc = new CRC32();
        crc.update(payload);
        if ((byte) crc.getValue() != header.getChecksum()) {
            Log.e(TAG, "checksum failed, message dropped");
            return;
        }
        try {
            if (payload.length > 1 && payload[0] == (byte) 0x1F && payload[1] == (byte) 0x8B) {
                payload = gunzip(payload);
            }
            glasses.onCommand(JsonBundles.fromJson(new String(payload, StandardCharsets.UTF_8)));
        } catch (Exception e) {
            Log.e(TAG, "bad message dropped", e);
        }
    }

    /** Frames a command for the phone and notifies it chunk by chunk; false when the link is down. */
    boolean send(Bundle command, boolean gzip) {
        if (!isOpen()) {
            return false;
        }
        byte[] data = JsonBundles.toJson(command).getBytes(StandardCharsets.UTF_8);
        if (gzip) {
            byte[] compressed = gzip(data);
            if (compressed.length < data.length) {
                data = compressed;
            }
        }
        CRC32 crc = new CRC32();
        crc.update(data);
        int padding = (16 - (data.length + 2) % 16) % 16;
        byte[] pad = new byte[padding];
        new SecureRandom().nextBytes(pad);
        ByteBuffer plain = ByteBuffer.allocate(data.length + padding + 2);
        plain.put(new MessageHeader(padding, (byte) crc.getValue()).toBytes()).put(data).put(pad);
        synchronized (this) {
            try {
                outgoing.add(crypt(Cipher.ENCRYPT_MODE, plain.array()));
            } catch (BufferPool.PoolFullException e) {
                return false;
            }
            BufferPool.PooledBuffer buffer = outgoing.take();
            while (buffer.hasMore()) {
                byte[] chunk = buffer.readChunk();
                byte[] packet = ByteBuffer.allocate(chunk.length + 1)
                        .put(new PacketHeader(buffer.getSlotIndex(), buffer.hasMore()).toByte()).put(chunk).array();
                later(() -> notifyPhone(packet));
            }
            buffer.release();
        }
        return true;
    }

    private void notifyPhone(byte[] packet) {
        if (!isOpen()) {
            return;
        }
        // Each notification hands the phone a new characteristic object carrying just this packet,
        // whereas on a device Android passes the packet characteristic the phone got from service
        // discovery, with its value set to the notified bytes.
        BluetoothGattCharacteristic c = characteristic(ServiceUuids.packetCharUuid,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, packet);
        phone.onCharacteristicChanged(gatt, c);
    }

    private static byte[] gzip(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream zip = new GZIPOutputStream(out)) {
            zip.write(data);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private static byte[] gunzip(byte[] data) throws IOException {
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }
}
