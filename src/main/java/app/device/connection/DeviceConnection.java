/*
 * Carries Android broadcasts to and from a remote Bluetooth device over an encrypted message
 * channel. Outgoing commands are Bundles turned into JSON. sendData optionally gzips the JSON,
 * adds a two-byte MessageHeader (padding count and CRC byte), pads to a 16-byte multiple, AES-CBC
 * encrypts it and queues it in the transport BufferPool; subclasses then frame each chunk with
 * encodePacket. Incoming chunks go through onPacketReceived into the reassembler. The last chunk
 * of an id triggers processMessage, which decrypts, checks, decompresses and dispatches to
 * handleCommand. The ready flag follows adapter state broadcasts, while "connected" means
 * setBluetoothDevice has stored a device.
 */
package app.device.connection;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.Key;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.device.connection.json.JsonBundles;

@SuppressLint("MissingPermission")
public abstract class DeviceConnection {
  private static final String LOG_TAG = "Connection";
  /**
   * True on any build type other than "user"; it only gates the connect and disconnect log lines.
   */
  protected static final boolean debuggable = !Build.TYPE.equals("user");

  private Context context;
  private Device device;
  private BluetoothDevice bluetoothDevice;
  /**
   * Set 500 ms after the adapter reports on, and cleared on off, turning off or
   * unregisterReceivers; it is read only through isReady.
   */
  private boolean ready;

  /**
   * Counters accumulate from construction and are never reset; they are only read by dumpReceiver.
   */
  private boolean compressionEnabled = false;
  private long rxCompressedBytes = 0;
  private long txCompressedBytes = 0;
  private long rxUncompressedBytes = 0;
  private long txUncompressedBytes = 0;
  private long rxSavedBytes = 0;
  private long txSavedBytes = 0;

  private long txUncompressedPackets = 0;;
  private long rxUncompressedPackets = 0;
  private long rxCompressedPackets = 0;
  private long txCompressedPackets = 0;

  private long rxChunks = 0;
  private long txChunks = 0;

  /**
   * The one IV passed to every encrypt and decrypt call, so both ends must hold the same 16 bytes;
   * subclasses can write into it.
   */
  protected byte[] iv = new byte[16];

  /**
   * Queue of encrypted messages awaiting chunking; a full pool makes sendData return false.
   */
  protected BufferPool transport = new BufferPool();
  /**
   * Partial incoming messages, keyed by the 7-bit packet id.
   */
  private ChannelBuffers reassembler = new ChannelBuffers();

  private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // A missing extra defaults to STATE_OFF and so marks the connection not ready;
      // STATE_TURNING_ON is ignored.
      int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
      switch (state) {
        case BluetoothAdapter.STATE_ON:
          scheduleReadyCheck();
          break;
        case BluetoothAdapter.STATE_OFF:
        case BluetoothAdapter.STATE_TURNING_OFF:
          markNotReady();
          break;
      }
    }
  };

  private BroadcastReceiver dumpReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      Log.d("Connection", "Connection - id: "+device.getId()+"Compression Enabled: "+ compressionEnabled +"\n" +
              "  rx:\n" +
              "    chunks: "+ rxChunks +"\n" +
              "    pkts: "+ (rxCompressedPackets + rxUncompressedPackets)+"\n" +
              "      compressed: "+ rxCompressedPackets +"\n" +
              "      uncompressed: "+ rxUncompressedPackets +"\n" +
              "    bytes: "+ (rxCompressedBytes + rxUncompressedBytes)+"\n" +
              "      compressed: "+ rxCompressedBytes +"\n" +
              "      uncompressed: "+ rxUncompressedBytes +"\n" +
              "    compression savings bytes: "+ rxSavedBytes +"\n" +
              "  tx:\n" +
              "    chunks: "+ txChunks +"\n" +
              "    pkts: "+ (txCompressedPackets + txUncompressedPackets)+"\n" +
              "      compressed: "+ txCompressedPackets +"\n" +
              "      uncompressed: "+ txUncompressedPackets +"\n" +
              "    bytes: "+ (txCompressedBytes + txUncompressedBytes)+"\n" +
              "      compressed: "+ txCompressedBytes +"\n" +
              "      uncompressed: "+ txUncompressedBytes +"\n" +
              "    compression savings bytes: "+ txSavedBytes);
    }
  };

  /**
   * Decodes the device's Base64 secret on every call; the decoded length must be a valid AES key
   * size, or cipher init throws and encrypt or decrypt return null.
   */
  private Key createKey() {
    return new SecretKeySpec(Base64.decode(getDevice().getSecretKey(), Base64.DEFAULT), "AES");
  }

  /**
   * Tests for the two gzip magic bytes; the caller must pass at least two bytes.
   */
  private static boolean isGzip(byte[] data) {
    return data[0] == (byte)0x1F && data[1] == (byte)0x8B;
  }

  /**
   * Final receiver of an ordered broadcast that the remote side asked for; it sends the result
   * back under the remote's id.
   */
  private class BroadcastResultReceiver extends BroadcastReceiver {
    private PowerManager.WakeLock wakeLock;
    private String id;

    public BroadcastResultReceiver(String id) {
      this.id = id;

      wakeLock = ((PowerManager)getContext().getSystemService(Context.POWER_SERVICE))
        .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Connectivity:OrderedBroadcastResultReceiver");
      // The 10 s timeout frees the lock even if onReceive never runs.
      wakeLock.acquire(10000);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      Bundle params = new Bundle();
      params.putString("command", "broadcastResult");
      params.putString("id", id);
      params.putString("package", intent.getStringExtra("com.dalvefen.connectivity.extra.SENDING_PACKAGE"));
      params.putInt("code", getResultCode());
      params.putString("data", getResultData());
      // Passing false yields null rather than a new empty Bundle when no extras were set.
      params.putBundle("extras", getResultExtras(false));

      sendBundle(params);

      // The timeout may already have released the lock, so a late release is guarded by isHeld and
      // the exception is swallowed.
      if (wakeLock.isHeld()) {
        try {
          wakeLock.release();
        } catch (RuntimeException e) {
          // ignore
        }
      }
    }
  }

  private void handleCommand(Bundle params) {
    // A missing command key becomes "" and falls through to the unknown-command log.
    String command = params.getString("command", "");

    switch (command) {
      case "sendBroadcast":
        {
          Intent broadcastIntent = params.getParcelable("intent");
          if (broadcastIntent != null) {
            // Adds the device id, random data and its encryption, so local receivers can check the
            // sender with verifySignature.
            attachVerification(broadcastIntent);
            getContext().sendBroadcast(broadcastIntent);
          }
        }
        break;
      case "sendOrderedBroadcast":
        {
          Intent broadcastIntent = params.getParcelable("intent");
          if (broadcastIntent != null) {
            attachVerification(broadcastIntent);

            String id = params.getString("id");
            int initialCode = params.getInt("code");
            String initialData = params.getString("data");
            Bundle initialExtras = params.getBundle("extras");

            // Without an id no result receiver is made, so the outcome is never reported back.
            BroadcastResultReceiver receiver = id != null ? new BroadcastResultReceiver(id) : null;

            // With a null scheduler the result receiver runs on the main thread.
            getContext().sendOrderedBroadcast(broadcastIntent, null, receiver, null, initialCode, initialData, initialExtras);
          }
        }
        break;
      case "broadcastResult":
        {
          // Reverse path: the remote reports the outcome of an ordered broadcast requested from
          // this side, and it is rebroadcast to the named package.
          String id = params.getString("id");
          if (id != null) {
            String pkg = params.getString("package");
            int resultCode = params.getInt("code");
            String resultData = params.getString("data");
            Bundle resultExtras = params.getBundle("extras");

            Intent broadcastIntent = new Intent("com.dalvefen.connectivity.action.ORDERED_BROADCAST_RESULT");
            broadcastIntent.setPackage(pkg);
            broadcastIntent.putExtra("com.dalvefen.connectivity.extra.BROADCAST_ID", id);
            broadcastIntent.putExtra("com.dalvefen.connectivity.extra.BROADCAST_RESULT_CODE", resultCode);
            broadcastIntent.putExtra("com.dalvefen.connectivity.extra.BROADCAST_RESULT_DATA", resultData);
            broadcastIntent.putExtra("com.dalvefen.connectivity.extra.BROADCAST_RESULT_EXTRAS", resultExtras);

            getContext().sendBroadcast(broadcastIntent);
          }
        }
        break;
      default:
        Log.w(LOG_TAG, "unknown command: "+command);
        break;
    }
  }

  private void processMessage(byte[] encrypted) {
    byte[] payload = decrypt(encrypted);
    if (payload == null) {
      Log.e(LOG_TAG, "decryption failed");
      return;
    }
    if (payload.length < 2) {
      Log.e(LOG_TAG, "decrypted data is too short");
      return;
    }

    // After decryption the layout is a 2-byte header, the body, then getPadding() random bytes;
    // for example a 32-byte payload with padding 5 leaves a 25-byte body.
    byte[] bytes = new byte[2];
    System.arraycopy(payload, 0, bytes, 0, 2);
    MessageHeader header = new MessageHeader(bytes);

    byte[] raw = new byte[payload.length - 2 - header.getPadding()];
    System.arraycopy(payload, 2, raw, 0, raw.length);

    CRC32 crc32 = new CRC32();
    crc32.update(raw);
    // Only the low 8 bits of the CRC32 are compared; a CRC of 0x1A2B3C4D yields 0x4D.
    byte crc = (byte)crc32.getValue();
    if (crc != header.getChecksum()) {
      Log.e(LOG_TAG, "checksum failed");
      return;
    }

    // Compression is found by magic bytes rather than a flag, so incoming messages may be gzipped
    // whatever compressionEnabled says on this side.
    if (isGzip(raw)) {
      long compressedLength = raw.length;
      rxCompressedBytes += compressedLength;
      raw = decompress(raw);
      // Savings are decompressed minus compressed size; 40 compressed bytes expanding to 120 add
      // 80.
      rxSavedBytes += raw.length - compressedLength;
      rxCompressedPackets ++;
    } else {
      rxUncompressedPackets ++;
      rxUncompressedBytes += raw.length;
    }

    // Decoded with the platform default charset, the same one getBytes() uses in sendBundle.
    String payloadString = new String(raw);
    try {
      // Parse errors and any exception thrown while handling the command are logged and the
      // message is dropped.
      handleCommand(JsonBundles.fromJson(payloadString));
    } catch (Exception e) {
      Log.w(LOG_TAG, "unable to parse JSON message", e);
    }
  }

  private boolean sendBundle(Bundle params)  {
    // Returns sendData's result: false when not connected or when the pool is full.
    return sendData(JsonBundles.toJson(params).getBytes());
  }

  private void attachVerification(Intent intent) {
    intent.putExtra("com.dalvefen.connectivity.extra.DEVICE_ID", getDevice().getId());

    // The signature is one AES block over 16 random bytes, so it needs no padding under NoPadding.
    byte[] verifyData = new byte[16];
    new SecureRandom().nextBytes(verifyData);
    intent.putExtra("com.dalvefen.connectivity.extra.VERIFY_DATA", verifyData);
    intent.putExtra("com.dalvefen.connectivity.extra.VERIFY_SIGNATURE", encrypt(verifyData));
  }

  private static byte[] compress(byte[] data) {
  // The stream is closed inside the block so the gzip trailer is written before toByteArray;
  // try-with-resources would close it only after the return value was taken.
  try (ByteArrayOutputStream out = new ByteArrayOutputStream();
       GZIPOutputStream gzip = new GZIPOutputStream(out)) {
    gzip.write(data, 0, data.length);
    gzip.close();
    return out.toByteArray();
  } catch (IOException ex) {
    Log.e(LOG_TAG, "Error compressing data: ", ex);
    // An IOException yields an empty array instead of throwing.
    return new byte[0];
  }
}

  private byte[] decompress(byte[] array) {
    try (ByteArrayInputStream inputStream = new ByteArrayInputStream(array);
         GZIPInputStream gzipInputStream = new GZIPInputStream(inputStream)) {
      byte[] buffer = new byte[1024];
      ByteArrayOutputStream outArray = new ByteArrayOutputStream();

      int bytesRead;
      // Reads 1 KB at a time until read reports no more bytes; corrupt input is logged and gives
      // an empty array.
      while ((bytesRead = gzipInputStream.read(buffer)) > 0) {
        outArray.write(buffer, 0, bytesRead);
      }

      gzipInputStream.close();
      outArray.close();

      return outArray.toByteArray();
    } catch (IOException ex) {
      Log.e(LOG_TAG, "Error decompressing gzip data: ", ex);
      return new byte[0];
    }
  }



  protected DeviceConnection(Context context, Device device) {
    this.context = context;
    this.device = device;

    // If Bluetooth is already on, readiness is scheduled here, because no state broadcast will
    // arrive for it.
    if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
      scheduleReadyCheck();
    }

    // Both receivers stay registered until unregisterReceivers is called.
    context.registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    context.registerReceiver(dumpReceiver, new IntentFilter("com.dalvefen.connectivity.connection_dump"));
  }

  private void scheduleReadyCheck() {
    // Each call posts its own delayed task; two quick calls just set ready twice.
    Handler handler = new Handler(Looper.getMainLooper());
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        markReady();
      }
    }, 500);
  }

  public Device getDevice() {
    return device;
  }

  protected boolean isConnected() {
    // Connection tracks only whether a BluetoothDevice is stored; it is independent of ready.
    return getBluetoothDevice() != null;
  }

  protected boolean isReady() {
    return ready;
  }

  protected void onConnected() {
    Intent intent = new Intent("com.dalvefen.connectivity.action.DEVICE_CONNECTED");
    intent.putExtra("com.dalvefen.connectivity.extra.DEVICE_ID", device.getId().longValue());
    getContext().sendBroadcast(intent);
  }

  protected void onDisconnected() {
    // Drops queued chunks and half-built messages so they cannot mix with a later session.
    transport.clear();
    reassembler.clear();

    Intent intent = new Intent("com.dalvefen.connectivity.action.DEVICE_DISCONNECTED");
    intent.putExtra("com.dalvefen.connectivity.extra.DEVICE_ID", device.getId().longValue());
    getContext().sendBroadcast(intent);
  }

  protected boolean requiresBonding() { return false; }

  protected void onDataReceived(byte[] data) { }

  /**
   * Builds one outgoing chunk: a header byte with the slot index and more flag, then the chunk, so
   * the output is one byte longer; the slot index must fit 0..127 or PacketHeader throws.
   */
  protected byte[] encodePacket(BufferPool.PooledBuffer slot) {
    byte[] payload = slot.readChunk();
    PacketHeader header = new PacketHeader(slot.getSlotIndex(), slot.hasMore());
    // The slot is freed after its last chunk so the pool can reuse it.
    if (!slot.hasMore()) slot.release();

    ByteBuffer buffer = ByteBuffer.allocate(payload.length + 1);
    buffer.put(header.toByte());
    buffer.put(payload);
    txChunks += 1;
    return buffer.array();
  }

  protected void onPacketReceived(byte[] bytes) {
    // Header 0x83 means id 3 with more chunks to come, and 0x03 means the last chunk of id 3; the
    // array must hold at least one byte.
    PacketHeader header = new PacketHeader(bytes[0]);
    byte[] data = new byte[bytes.length - 1];
    System.arraycopy(bytes, 1, data, 0, data.length);
    reassembler.append(header.getId(), data);
    rxChunks += 1;

    // Chunks of an id are appended in arrival order, and the final one hands the whole ciphertext
    // to processMessage.
    if (!header.hasMore()) {
      byte[] encrypted = reassembler.drain(header.getId());
      processMessage(encrypted);
    }
  }

  protected boolean sendData(byte[] data) {
    if (!isConnected()) return false;   
    if (data == null) {
      Log.e(LOG_TAG, "data can't be null");
      return false;
    }

    // Compression
    if(compressionEnabled) {
    byte[] compressed = compress(data);
      // The gzip form is kept only when it is strictly smaller.
      if (compressed.length < data.length) {
        txSavedBytes += data.length - compressed.length;
        txCompressedBytes += compressed.length;
        txCompressedPackets ++;
        data = compressed;
      } else {
        txUncompressedPackets ++;
        txUncompressedBytes += data.length;
      }
    } else { // compression disabled stats
      txUncompressedPackets ++;
      txUncompressedBytes += data.length;
    }

    CRC32 crc32 = new CRC32();
    // The CRC covers the body as sent, after compression, matching processMessage, which checks
    // before decompressing.
    crc32.update(data);
    byte crc = (byte)crc32.getValue();

    // Rounds header plus body up to a multiple of 16 for NoPadding AES: a 30-byte body needs 0, a
    // 31-byte body needs 15 (48 total); the outer % 16 turns an exact multiple into 0 rather than
    // 16.
    int padding = (16 - (data.length + 2) % 16) % 16;
    byte[] pad = new byte[padding];
    // Padding bytes are random; the receiver drops them by count from the header.
    new SecureRandom().nextBytes(pad);

    MessageHeader header = new MessageHeader(padding, crc);

    ByteBuffer buffer = ByteBuffer.allocate(data.length + padding + 2);
    buffer.put(header.toBytes());
    buffer.put(data);
    buffer.put(pad);
    data = buffer.array();

    byte[] encrypted = encrypt(data);
    try {
      transport.add(encrypted);
      return true;
    } catch (BufferPool.PoolFullException exception) {
      return false;
    }
  }

  boolean sendRemoteBroadcast(Intent intent) {
    // Asks the remote side to send this intent as a plain broadcast; returns whether it was
    // queued.
    if (intent == null) return false;

    Bundle command = new Bundle();
    command.putString("command", "sendBroadcast");
    command.putParcelable("intent", intent);
    return sendBundle(command);
  }

  boolean sendRemoteOrderedBroadcast(Intent intent, String id, int initialCode, String initialData, Bundle initialExtras) {
    if (intent == null) return false;

    Bundle command = new Bundle();
    command.putString("command", "sendOrderedBroadcast");
    command.putParcelable("intent", intent);
    // The id later comes back in a broadcastResult command, so the caller can match the ordered
    // result.
    command.putString("id", id);
    command.putInt("code", initialCode);
    command.putString("data", initialData);
    command.putBundle("extras", initialExtras);
    return sendBundle(command);
  }

  protected void setBluetoothDevice(BluetoothDevice bluetoothDevice) {
    // Clearing an already empty device does nothing; any non-null device fires onConnected, even
    // if the same device was already set.
    if (bluetoothDevice == null && this.bluetoothDevice != null) {
      if(this.debuggable){
        Log.d(LOG_TAG, "disconnected");
      }
      this.bluetoothDevice = null;
      onDisconnected();
    } else if (bluetoothDevice != null) {
      if (this.debuggable) {
        Log.d(LOG_TAG, "connected");
      }
      this.bluetoothDevice = bluetoothDevice;
      onConnected();
    }
  }

  protected void markReady() {
    ready = true;
  }

  protected void markNotReady() {
    ready = false;
  }

  boolean verifySignature(Intent intent) {
    byte[] signature = intent.getByteArrayExtra("com.dalvefen.connectivity.extra.VERIFY_SIGNATURE");
    // Only a single 16-byte block is accepted; it is decrypted and must equal the VERIFY_DATA
    // extra byte for byte.
    if (signature == null || signature.length != 16) {
      return false;
    }
    byte[] expected = decrypt(signature);
    byte[] actual = intent.getByteArrayExtra("com.dalvefen.connectivity.extra.VERIFY_DATA");
    return Arrays.equals(expected, actual);
  }

  protected byte[] decrypt(byte[] data) {
    try {
      // NoPadding needs input in whole 16-byte blocks; any failure, including a bad length or key,
      // is logged and returns null.
      Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
      cipher.init(Cipher.DECRYPT_MODE, createKey(), new IvParameterSpec(iv));
      return cipher.doFinal(data);
    } catch (Exception e) {
      Log.e(LOG_TAG, "error decrypting", e);
      return null;
    }
  }

  /**
   * Must pair with the constructor's registrations; Android throws if a receiver is unregistered
   * twice.
   */
  protected void unregisterReceivers() {
    context.unregisterReceiver(stateReceiver);
    context.unregisterReceiver(dumpReceiver);
    markNotReady();
  }

  void setCompressionEnabled(boolean enable) {
    // Logs "enabling" or "disabling"; the flag affects outgoing messages only.
    Log.i(LOG_TAG,((enable) ? "en" : "dis") + "abling compression");
    compressionEnabled = enable;
  }

  protected byte[] encrypt(byte[] data) {
    try {
      Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
      cipher.init(Cipher.ENCRYPT_MODE, createKey(), new IvParameterSpec(iv));
      // Callers must pass whole 16-byte blocks; sendData pads to that, and attachVerification
      // passes exactly one block.
      return cipher.doFinal(data);
    } catch (Exception e) {
      Log.e(LOG_TAG, "error encrypting", e);
      return null;
    }
  }

  protected BluetoothDevice getBluetoothDevice() {
    return bluetoothDevice;
  }

  protected Context getContext() {
    return context;
  }
}
