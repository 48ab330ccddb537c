package standin;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

/**
 * Robolectric's UsbManager, which also hands each connection the app opens to the stand-in
 * glasses' ADB daemon ({@link UsbGlasses}).
 */
@Implements(UsbManager.class)
public class ShadowAdbUsbManager extends ShadowUsbManager {

    @Implementation
    @Override
    protected UsbDeviceConnection openDevice(UsbDevice device) {
        UsbDeviceConnection connection = super.openDevice(device);
        UsbGlasses.onOpened(device, connection);
        return connection;
    }
}
