package standin;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiP2pManager;

/**
 * Stand-in for the phone's Wi-Fi Direct service where Robolectric's shadow has no answer: the
 * phone is in no P2P group (network info disconnected), this device is available, and peer
 * discovery and connect requests are accepted. Apply with {@code @Config(shadows = ...)}.
 */
@Implements(WifiP2pManager.class)
public class ShadowP2pManager extends ShadowWifiP2pManager {
    private final Handler main = new Handler(Looper.getMainLooper());

    @Implementation
    protected void requestNetworkInfo(WifiP2pManager.Channel c, WifiP2pManager.NetworkInfoListener listener) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI_P2P, 0, true, NetworkInfo.State.DISCONNECTED);
        main.post(() -> listener.onNetworkInfoAvailable(info));
    }

    @Implementation
    protected void requestDeviceInfo(WifiP2pManager.Channel c, WifiP2pManager.DeviceInfoListener listener) {
        WifiP2pDevice device = new WifiP2pDevice();
        device.deviceName = "Phone";
        device.deviceAddress = "02:00:00:00:00:01";
        device.status = WifiP2pDevice.AVAILABLE;
        main.post(() -> listener.onDeviceInfoAvailable(device));
    }

    @Implementation
    protected void stopPeerDiscovery(WifiP2pManager.Channel c, WifiP2pManager.ActionListener listener) {
        succeed(listener);
    }

    @Implementation
    protected void cancelConnect(WifiP2pManager.Channel c, WifiP2pManager.ActionListener listener) {
        succeed(listener);
    }

    private void succeed(WifiP2pManager.ActionListener listener) {
        if (listener != null) {
            main.post(listener::onSuccess);
        }
    }
}
