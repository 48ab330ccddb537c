/*
 * Runs the host side of ADB over one claimed USB interface with a bulk IN and a bulk OUT endpoint.
 * The constructor claims the interface and picks the endpoints. connect starts a reader loop that
 * reads 24-byte headers and their payloads and passes each message to dispatch, while connect
 * blocks on a latch until the device answers or the loop ends. open registers a Stream under a new
 * local id and waits for its OKAY; dispatch then feeds WRTE payloads into that stream's pipe, and
 * CLSE or the end of the loop closes the pipe. Every outgoing message goes through one
 * synchronized send, so the reader's messages and callers' messages never interleave on the OUT
 * endpoint.
 */
package adb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The host side of the ADB protocol over a USB bulk interface: the CNXN handshake, then streams
 * opened with OPEN (such as "shell:..."), whose WRTE data is read from an InputStream and
 * acknowledged with OKAY, until CLSE. All reads run on one thread, which also sends the handshake.
 */
public class AdbConnection {

    public static final int CNXN = 0x4e584e43;
    public static final int OPEN = 0x4e45504f;
    public static final int OKAY = 0x59414b4f;
    public static final int WRTE = 0x45545257;
    public static final int CLSE = 0x45534c43;
    public static final int AUTH = 0x48545541;
    /**
     * VERSION and MAX_DATA are sent as arg0 and arg1 of the CNXN message in readLoop.
     */
    public static final int VERSION = 0x01000000;
    public static final int MAX_DATA = 4096;
    /**
     * Six little-endian ints: command, arg0, arg1, payload length, byte-sum checksum and the
     * bitwise complement of the command.
     */
    public static final int HEADER_SIZE = 24;

    private final UsbDeviceConnection connection;
    private final UsbInterface usbInterface;
    private final UsbEndpoint in;
    private final UsbEndpoint out;
    /**
     * Keyed by local id. The reader thread looks streams up while callers add and remove them,
     * which is why the map is concurrent.
     */
    private final Map<Integer, Stream> streams = new ConcurrentHashMap<>();
    /**
     * Opened by the device's CNXN or by the reader loop ending, so connect never waits past the
     * loop's life; failure tells the two cases apart.
     */
    private final CountDownLatch connected = new CountDownLatch(1);
    private volatile IOException failure;
    /**
     * Guarded by this object's monitor in open; it starts at 1 and only increments, so ids are not
     * reused during one connection.
     */
    private int nextLocalId = 1;
    private Thread reader;

    /** One stream to a service on the device. */
    public class Stream {
        final int localId;
        /**
         * Written by the reader thread from the device's OKAY (its arg0) and read by close on a
         * caller's thread, hence volatile; it stays 0 until then.
         */
        volatile int remoteId;
        volatile boolean accepted;
        /**
         * Counted down by OKAY, by CLSE or when the reader stops; only accepted tells open which
         * of these happened.
         */
        final CountDownLatch opened = new CountDownLatch(1);
        /**
         * Holds up to 64 KiB of device output; when it is full, the reader's write into sink
         * blocks, so no message for any stream is handled until the consumer reads.
         */
        final PipedInputStream input = new PipedInputStream(64 * 1024);
        final PipedOutputStream sink;
        volatile boolean closed;

        Stream(int localId) throws IOException {
            this.localId = localId;
            this.sink = new PipedOutputStream(input);
        }

        public InputStream getInputStream() {
            return input;
        }

        /**
         * The closed flag, which CLSE from the device also sets, makes this run once, so a stream
         * the device already closed sends no second CLSE. The stream is removed from the map
         * first, so dispatch ignores later messages for this id.
         */
        public void close() {
            if (!closed) {
                closed = true;
                streams.remove(localId);
                try {
                    // CLSE carries this host's id in arg0 and the device's id in arg1, the reverse
                    // of how device messages address the stream.
                    send(CLSE, localId, remoteId, null);
                    sink.close();
                } catch (IOException e) {
                    // already gone
                }
            }
        }
    }

    /**
     * Throws IOException when the device has no interface matching the ADB class triple, when
     * claiming it (with force, detaching any kernel driver) fails, or when a bulk endpoint is
     * missing in either direction. When several bulk endpoints share a direction, the last one is
     * used.
     */
    public AdbConnection(UsbDevice device, UsbDeviceConnection connection) throws IOException {
        this.connection = connection;
        this.usbInterface = UsbAdbConnection.findAdbInterface(device);
        if (usbInterface == null || !connection.claimInterface(usbInterface, true)) {
            throw new IOException("no ADB interface");
        }
        UsbEndpoint inEndpoint = null;
        UsbEndpoint outEndpoint = null;
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    inEndpoint = endpoint;
                } else {
                    outEndpoint = endpoint;
                }
            }
        }
        if (inEndpoint == null || outEndpoint == null) {
            throw new IOException("no bulk endpoints");
        }
        in = inEndpoint;
        out = outEndpoint;
    }

    /** Starts the reader and waits for the device's CNXN. */
    public void connect(long timeoutMs) throws IOException {
        // open waits for OKAY messages that only this reader delivers, so connect must be called
        // before any open.
        reader = new Thread(this::readLoop, "adb-reader");
        reader.start();
        try {
            // The latch also opens when the loop ends with an error, so the check below rethrows
            // that error instead of returning as if connected.
            if (!connected.await(timeoutMs, TimeUnit.MILLISECONDS)) {
                throw new IOException(failure != null ? failure.getMessage() : "no answer from the device");
            }
        } catch (InterruptedException e) {
            throw new InterruptedIOException();
        }
        if (failure != null) {
            throw failure;
        }
    }

    /** Opens a stream to a service, such as "shell:input keyevent 4". */
    public Stream open(String service) throws IOException {
        Stream stream;
        // Only the id allocation is locked; the map is concurrent and send takes this monitor on
        // its own.
        synchronized (this) {
            stream = new Stream(nextLocalId++);
        }
        // Registered before OPEN goes out, so an OKAY that arrives at once already finds the
        // stream.
        streams.put(stream.localId, stream);
        // The service name is sent UTF-8 and NUL-terminated; arg1 is 0 because the device has no
        // id for the stream yet.
        send(OPEN, stream.localId, 0, (service + "\0").getBytes(StandardCharsets.UTF_8));
        try {
            // Fails after five seconds, or when CLSE or the reader stopping opened the latch,
            // because only OKAY sets accepted.
            if (!stream.opened.await(5, TimeUnit.SECONDS) || !stream.accepted) {
                streams.remove(stream.localId);
                throw new IOException("service not opened: " + service);
            }
        } catch (InterruptedException e) {
            throw new InterruptedIOException();
        }
        return stream;
    }

    /**
     * Each open stream sends its CLSE before the interface is released. The reader checks its
     * interrupt flag only between messages.
     */
    public void close() {
        for (Stream stream : streams.values()) {
            stream.close();
        }
        if (reader != null) {
            reader.interrupt();
        }
        connection.releaseInterface(usbInterface);
        connection.close();
    }

    /**
     * Builds header plus payload in one array. Example: data {1, 2, 0xff} gives length 3 and
     * checksum 1 + 2 + 255 = 258, because bytes are summed unsigned.
     */
    public static byte[] message(int command, int arg0, int arg1, byte[] data) {
        int length = data == null ? 0 : data.length;
        int check = 0;
        for (int i = 0; i < length; i++) {
            check += data[i] & 0xff;
        }
        ByteBuffer buffer = ByteBuffer.allocate(HEADER_SIZE + length).order(ByteOrder.LITTLE_ENDIAN);
        // The last field, ~command, lets the receiver check the command word of the header.
        buffer.putInt(command).putInt(arg0).putInt(arg1).putInt(length).putInt(check).putInt(~command);
        if (length > 0) {
            buffer.put(data);
        }
        return buffer.array();
    }

    /**
     * Synchronized so that no other thread's message can split the header from its payload. Each
     * transfer has a one-second timeout, and a short count is treated as failure.
     */
    private synchronized void send(int command, int arg0, int arg1, byte[] data) throws IOException {
        byte[] bytes = message(command, arg0, arg1, data);
        // Only the header is taken from the built message; the payload goes out from data itself
        // as a second transfer.
        byte[] header = new byte[HEADER_SIZE];
        System.arraycopy(bytes, 0, header, 0, HEADER_SIZE);
        if (connection.bulkTransfer(out, header, HEADER_SIZE, 1000) != HEADER_SIZE
                || (data != null && data.length > 0
                && connection.bulkTransfer(out, data, data.length, 1000) != data.length)) {
            throw new IOException("USB write failed");
        }
    }

    /**
     * Queues one read on the IN endpoint and waits. requestWait returns whichever request
     * completed, and since this loop has only this one queued, any other result is treated as
     * failure.
     */
    private ByteBuffer read(UsbRequest request, int length) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
        if (!request.queue(buffer, length) || connection.requestWait() != request) {
            throw new IOException("USB read failed");
        }
        // Rewinds so the caller decodes from the start of the filled buffer.
        buffer.rewind();
        return buffer;
    }

    private void readLoop() {
        UsbRequest request = new UsbRequest();
        request.initialize(connection, in);
        try {
            // Announces the version and this host's largest payload, with the NUL-terminated
            // banner "host::".
            send(CNXN, VERSION, MAX_DATA, "host::\0".getBytes(StandardCharsets.UTF_8));
            while (!Thread.currentThread().isInterrupted()) {
                ByteBuffer header = read(request, HEADER_SIZE);
                int command = header.getInt();
                int arg0 = header.getInt();
                int arg1 = header.getInt();
                // Only the first four header ints are read; the checksum and complement fields are
                // skipped.
                int length = header.getInt();
                // The device's length sizes the array as given; a length of 0 gives an empty
                // payload and no second read.
                byte[] data = new byte[length];
                if (length > 0) {
                    read(request, length).get(data);
                }
                dispatch(command, arg0, arg1, data);
            }
        } catch (IOException e) {
            // Any read, write or dispatch error ends the loop and is kept so that connect can
            // report it.
            failure = e;
        } finally {
            request.close();
            // Also counted down here, so connect returns at once if the loop dies before CNXN
            // arrives.
            connected.countDown();
            for (Stream stream : streams.values()) {
                // Waking every pending open and ending every pipe lets waiting callers see failure
                // or end of stream instead of sitting out their timeouts.
                stream.opened.countDown();
                try {
                    stream.sink.close();
                } catch (IOException ignored) {
                    // closing anyway
                }
            }
        }
    }

    private void dispatch(int command, int arg0, int arg1, byte[] data) throws IOException {
        // Device messages address a stream of this host in arg1; arg0 is the device's own id for
        // it.
        Stream stream = streams.get(arg1);
        switch (command) {
            case CNXN:
                connected.countDown();
                break;
            case AUTH:
                // Throwing ends the reader loop, and the failure reaches connect.
                throw new IOException("the device asks for authorization");
            case OKAY:
                if (stream != null) {
                    stream.remoteId = arg0;
                    stream.accepted = true;
                    stream.opened.countDown();
                }
                break;
            case WRTE:
                if (stream != null) {
                    stream.sink.write(data);
                    stream.sink.flush();
                    // Each WRTE is acknowledged only after its data is in the pipe, so the device
                    // sends no faster than the consumer reads.
                    send(OKAY, stream.localId, arg0, null);
                }
                break;
            case CLSE:
                if (stream != null) {
                    // Marked closed before the pipe closes so the stream's own close sends no CLSE
                    // back.
                    stream.closed = true;
                    streams.remove(stream.localId);
                    stream.opened.countDown();
                    stream.sink.close();
                }
                break;
            default:
                break;
        }
    }
}
