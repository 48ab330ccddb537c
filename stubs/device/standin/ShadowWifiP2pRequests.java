package standin;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.nsd.WifiP2pServiceRequest;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiP2pManager;

/**
 * Stand-in for the phone's Wi-Fi Direct service, the calls Robolectric's own shadow leaves out
 * (the real ones need the system service): the P2P network's state (not connected until a group
 * forms), this phone as a P2P device, and service discovery, which finds no peer (no other Wi-Fi
 * Direct device is here) while its requests succeed; answers come on the main looper.
 */
@Implements(WifiP2pManager.class)
public class ShadowWifiP2pRequests extends ShadowWifiP2pManager {

    @Implementation(minSdk = Build.VERSION_CODES.Q)
    protected void requestNetworkInfo(WifiP2pManager.Channel channel, WifiP2pManager.NetworkInfoListener listener) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
        new Handler(Looper.getMainLooper()).post(() -> listener.onNetworkInfoAvailable(info));
    }

    @Implementation
    protected void discoverServices(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        succeed(listener);
    }

    @Implementation
    protected void stopPeerDiscovery(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        succeed(listener);
    }

    @Implementation
    protected void cancelConnect(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        succeed(listener);
    }

    @Implementation
    protected void addServiceRequest(WifiP2pManager.Channel channel, WifiP2pServiceRequest request,
            WifiP2pManager.ActionListener listener) {
        succeed(listener);
    }

    @Implementation
    protected void removeServiceRequest(WifiP2pManager.Channel channel, WifiP2pServiceRequest request,
            WifiP2pManager.ActionListener listener) {
        succeed(listener);
    }

    @Implementation
    protected void setDnsSdResponseListeners(WifiP2pManager.Channel channel,
            WifiP2pManager.DnsSdServiceResponseListener services, WifiP2pManager.DnsSdTxtRecordListener records) {
    }

    private static void succeed(WifiP2pManager.ActionListener listener) {
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(listener::onSuccess);
        }
    }

    @Implementation(minSdk = Build.VERSION_CODES.Q)
    protected void requestDeviceInfo(WifiP2pManager.Channel channel, WifiP2pManager.DeviceInfoListener listener) {
        WifiP2pDevice device = new WifiP2pDevice();
        device.deviceName = "Phone";
        device.status = WifiP2pDevice.AVAILABLE;
        new Handler(Looper.getMainLooper()).post(() -> listener.onDeviceInfoAvailable(device));
    }
}
