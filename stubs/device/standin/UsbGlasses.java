/*
 * Plays the device end of ADB over Robolectric's shadow USB connection on a daemon thread of its
 * own, and answers only CNXN and OPEN messages from the host.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import adb.AdbConnection;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.IUsbSerialReader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.shadows.ShadowUsbDeviceConnection;

/**
 * Stand-in for the glasses on the phone's USB port (the real device is not here). It is a USB
 * device with an ADB interface, put in Robolectric's UsbManager, and an ADB daemon answering on the
 * connection that the app opens (through {@link ShadowAdbUsbManager}): the CNXN handshake, a
 * `screenrecord` shell stream that sends the H.264 frames the run gives, and `input` commands,
 * which it records.
 */
public class UsbGlasses {

    private static UsbGlasses current;

    private final UsbDevice device;
    private final List<byte[]> frames = new ArrayList<>();
    private final List<String> commands = Collections.synchronizedList(new ArrayList<>());
    private Context context;
    private volatile boolean stopped;

    public UsbGlasses() {
        UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0);
        UsbEndpoint out = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0);
        UsbInterface adb = new UsbInterface(0, 0, "ADB Interface", 0xff, 0x42, 0x01);
        adb.setEndpoints(new UsbEndpoint[]{in, out});
        UsbConfiguration configuration = new UsbConfiguration(1, "default", 0x80, 250);
        configuration.setInterfaces(new UsbInterface[]{adb});
        device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1bbb, 0x0101, 0, 0, 0,
                "Dalvefen", "Glasses", "1.0", new UsbConfiguration[]{configuration}, "STANDIN01",
                false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "STANDIN01";
                    }
                });
    }

    public UsbDevice getDevice() {
        return device;
    }

    /** The screen the glasses stream: a sequence parameter set of this size, then frames. */
    public UsbGlasses screen(int width, int height, int frameCount) {
        frames.clear();
        frames.add(H264.sps(width, height));
        frames.add(H264.pps());
        for (int i = 0; i < frameCount; i++) {
            frames.add(H264.slice(i));
        }
        return this;
    }

    /** Plugs the glasses in, with or without the user's permission, as the system reports it. */
    public void attach(Context context, boolean permission) {
        this.context = context;
        current = this;
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        shadowOf(usbManager).addOrUpdateUsbDevice(device, permission);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    public void detach() {
        stopped = true;
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        shadowOf(usbManager).removeUsbDevice(device);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    /** The shell commands the app sent, such as "input keyevent 4". */
    public List<String> commands() {
        return commands;
    }

    static void onOpened(UsbDevice device, UsbDeviceConnection connection) {
        UsbGlasses glasses = current;
        if (glasses != null && glasses.device.equals(device)) {
            Thread daemon = new Thread(() -> glasses.serve(shadowOf(connection)), "standin-adbd");
            daemon.setDaemon(true);
            daemon.start();
        }
    }

    private void serve(ShadowUsbDeviceConnection usb) {
        int nextId = 1;
        try {
            InputStream fromHost = awaitClaimed(usb);
            while (!stopped) {
                ByteBuffer header = ByteBuffer.wrap(readFully(fromHost, AdbConnection.HEADER_SIZE))
                        .order(ByteOrder.LITTLE_ENDIAN);
                int command = header.getInt();
                int arg0 = header.getInt();
                header.getInt();
                int length = header.getInt();
                byte[] data = readFully(fromHost, length);
                switch (command) {
                    case AdbConnection.CNXN:
                        send(usb, AdbConnection.CNXN, AdbConnection.VERSION, AdbConnection.MAX_DATA,
                                "device::ro.product.model=Glasses;\0".getBytes(StandardCharsets.UTF_8));
                        break;
                    case AdbConnection.OPEN: {
                        int id = nextId++;
                        String service = new String(data, StandardCharsets.UTF_8).replace("\0", "");
                        send(usb, AdbConnection.OKAY, id, arg0, null);
                        if (service.startsWith("shell:screenrecord")) {
                            // Every frame goes out at once, one WRTE after another, and the stream
                            // is never closed; an ADB peer otherwise waits for the host's OKAY
                            // before it sends the next WRTE on a stream.
                            for (byte[] frame : frames) {
                                send(usb, AdbConnection.WRTE, id, arg0, frame);
                            }
                        } else {
                            commands.add(service.substring("shell:".length()));
                            send(usb, AdbConnection.CLSE, id, arg0, null);
                        }
                        break;
                    }
                    default:
                        break; // OKAY and CLSE from the host need no answer
                }
            }
        } catch (IOException e) {
            // unplugged
        }
    }

    /** The host's data can be read once the app has claimed the interface. */
    private InputStream awaitClaimed(ShadowUsbDeviceConnection usb) throws IOException {
        while (!stopped) {
            InputStream fromHost = usb.getOutgoingDataStream();
            try {
                fromHost.available();
                return fromHost;
            } catch (NullPointerException notYet) {
                sleep();
            }
        }
        throw new IOException("unplugged");
    }

    private static void send(ShadowUsbDeviceConnection usb, int command, int arg0, int arg1, byte[] data) {
        usb.writeIncomingData(AdbConnection.message(command, arg0, arg1, data));
    }

    private byte[] readFully(InputStream in, int length) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[length];
        while (out.size() < length) {
            int n;
            try {
                n = in.read(buffer, 0, length - out.size());
            } catch (IOException e) {
                // The pipe's last writing thread has ended; the next write starts it again.
                if (stopped) {
                    throw e;
                }
                sleep();
                continue;
            }
            if (n < 0) {
                throw new IOException("closed");
            }
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Writes the few H.264 units the stand-in streams (ITU-T H.264 syntax, baseline profile). */
    static class H264 {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        private int current;
        private int bits;

        static byte[] sps(int width, int height) {
            int widthMbs = (width + 15) / 16;
            int heightMbs = (height + 15) / 16;
            H264 w = new H264();
            w.u(8, 0x67).u(8, 66).u(8, 0).u(8, 30).ue(0).ue(0).ue(2).ue(1).u(1, 0)
                    .ue(widthMbs - 1).ue(heightMbs - 1).u(1, 1).u(1, 1);
            int cropRight = (widthMbs * 16 - width) / 2;
            int cropBottom = (heightMbs * 16 - height) / 2;
            if (cropRight > 0 || cropBottom > 0) {
                w.u(1, 1).ue(0).ue(cropRight).ue(0).ue(cropBottom);
            } else {
                w.u(1, 0);
            }
            return w.u(1, 0).trailing();
        }

        static byte[] pps() {
            return new H264().u(8, 0x68).ue(0).ue(0).u(1, 0).u(1, 0).ue(0).ue(0).ue(0).u(1, 0).u(2, 0)
                    .se(0).se(0).se(0).u(1, 0).u(1, 0).u(1, 0).trailing();
        }

        static byte[] slice(int index) {
            return new H264().u(8, 0x65).ue(0).ue(7).ue(0).u(4, index & 0xf).trailing();
        }

        H264 u(int count, int value) {
            for (int i = count - 1; i >= 0; i--) {
                current = (current << 1) | ((value >> i) & 1);
                if (++bits == 8) {
                    out.write(current);
                    current = 0;
                    bits = 0;
                }
            }
            return this;
        }

        H264 ue(int value) {
            int length = 32 - Integer.numberOfLeadingZeros(value + 1);
            return u(length - 1, 0).u(length, value + 1);
        }

        H264 se(int value) {
            return ue(value <= 0 ? -2 * value : 2 * value - 1);
        }

        byte[] trailing() {
            u(1, 1);
            while (bits != 0) {
                u(1, 0);
            }
            byte[] rbsp = out.toByteArray();
            ByteArrayOutputStream unit = new ByteArrayOutputStream();
            unit.write(0);
            unit.write(0);
            unit.write(0);
            unit.write(1);
            int zeros = 0;
            for (byte b : rbsp) {
                if (zeros >= 2 && (b & 0xff) <= 3) {
                    unit.write(3);
                    zeros = 0;
                }
                unit.write(b);
                zeros = b == 0 ? zeros + 1 : 0;
            }
            return unit.toByteArray();
        }
    }
}
