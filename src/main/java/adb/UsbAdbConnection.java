/*
 * Reports whether a USB device with an ADB interface is attached to the host port. Monitor is a
 * LiveData that builds a fresh snapshot on construction, each time it becomes active, and on each
 * attach or detach broadcast while active. Each snapshot holds a status, the first device found
 * with an interface matching the ADB class triple, and the UsbManager used to open that device.
 * findAdbInterface is shared with AdbConnection, which claims the interface it returns.
 */
package adb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import androidx.lifecycle.LiveData;

/**
 * The glasses as seen on the phone's USB host port: attached (with the device that has an ADB
 * interface), detached, or not supported when the phone has no USB host mode.
 */
public class UsbAdbConnection {

    public enum Status {
        ATTACHED,
        DETACHED,
        NOT_SUPPORTED
    }

    /** ADB's interface class, subclass and protocol. */
    static final int ADB_CLASS = 0xff;
    static final int ADB_SUBCLASS = 0x42;
    static final int ADB_PROTOCOL = 0x01;

    private final Status status;
    private final UsbDevice device;
    private final UsbManager usbManager;

    /**
     * Private: instances come only from Monitor.update, and device is null unless the status is
     * ATTACHED.
     */
    private UsbAdbConnection(Status status, UsbDevice device, UsbManager usbManager) {
        this.status = status;
        this.device = device;
        this.usbManager = usbManager;
    }

    public Status getStatus() {
        return status;
    }

    public UsbDevice getDevice() {
        return device;
    }

    /** Opens the device; null without the user's permission. */
    public UsbDeviceConnection getDeviceConnection() {
        // Also returns null when detached or not supported; this method never asks the user for
        // permission.
        if (device == null || !usbManager.hasPermission(device)) {
            return null;
        }
        return usbManager.openDevice(device);
    }

    /**
     * Returns the first interface matching all three values, or null when none does.
     */
    static UsbInterface findAdbInterface(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            if (usbInterface.getInterfaceClass() == ADB_CLASS
                    && usbInterface.getInterfaceSubclass() == ADB_SUBCLASS
                    && usbInterface.getInterfaceProtocol() == ADB_PROTOCOL) {
                return usbInterface;
            }
        }
        return null;
    }

    /** The current USB state, updated as devices are attached and detached. */
    public static class Monitor extends LiveData<UsbAdbConnection> {
        private final Context context;
        private final UsbManager usbManager;

        private final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                update();
            }
        };

        public Monitor(Context context) {
            // The receiver is registered on and unregistered from this stored application context.
            this.context = context.getApplicationContext();
            this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            // Gives the LiveData a value before any observer is attached.
            update();
        }

        @Override
        protected void onActive() {
            IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            context.registerReceiver(receiver, filter);
            // Recomputes on becoming active, because attach and detach broadcasts sent while
            // inactive are not received.
            update();
        }

        @Override
        protected void onInactive() {
            // While no observer is active the value is not refreshed and can be stale until
            // onActive runs again.
            context.unregisterReceiver(receiver);
        }

        private void update() {
            // Without a USB service or the USB host feature, NOT_SUPPORTED is reported and no
            // device is searched.
            if (usbManager == null
                    || !context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST)) {
                setValue(new UsbAdbConnection(Status.NOT_SUPPORTED, null, usbManager));
                return;
            }
            // Reports only the first matching device; with several attached, the map's iteration
            // order decides which one.
            for (UsbDevice device : usbManager.getDeviceList().values()) {
                if (findAdbInterface(device) != null) {
                    setValue(new UsbAdbConnection(Status.ATTACHED, device, usbManager));
                    return;
                }
            }
            setValue(new UsbAdbConnection(Status.DETACHED, null, usbManager));
        }
    }
}
