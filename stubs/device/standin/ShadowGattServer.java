package standin;

import static android.os.Build.VERSION_CODES.O;
import static android.os.Build.VERSION_CODES.TIRAMISU;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothStatusCodes;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGattServer;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the phone's Bluetooth stack on the server side (a system service, not rebuilt;
 * Robolectric's GATT server sends nothing to a remote client): a server the app opens is found by
 * the services it offers, a remote device connects to it as a {@link Client}, and the server's
 * responses and notifications reach that client. Tests name it in {@code @Config(shadows)}.
 */
@Implements(value = BluetoothGattServer.class, minSdk = O)
public class ShadowGattServer extends ShadowBluetoothGattServer {
    /** The phone's open servers by the services they offer, as a remote device discovers them. */
    private static final Map<UUID, BluetoothGattServer> offered = new HashMap<>();
    /** The application that opened them: statics outlive a test, Robolectric resets no shadow of ours. */
    private static Application owner;

    /** What a remote device hears from the server it connected to. */
    public interface Client {
        void answered(int requestId, int status, byte[] value);

        void notified(UUID characteristic, byte[] value);
    }

    @RealObject private BluetoothGattServer server;
    private final Map<BluetoothDevice, Client> clients = new HashMap<>();

    /** The open server that offers the service, or null. */
    public static BluetoothGattServer offering(UUID service) {
        return owner == RuntimeEnvironment.getApplication() ? offered.get(service) : null;
    }

    /** A remote device connects to this server; the server's callback hears of it. */
    public void connect(BluetoothDevice device, Client client) {
        clients.put(device, client);
        notifyConnection(device);
    }

    @Implementation
    @Override
    protected boolean addService(BluetoothGattService service) {
        if (owner != RuntimeEnvironment.getApplication()) {
            offered.clear();
            owner = RuntimeEnvironment.getApplication();
        }
        offered.put(service.getUuid(), server);
        return super.addService(service);
    }

    @Implementation
    @Override
    protected void close() {
        offered.values().remove(server);
        clients.clear();
        super.close();
    }

    @Implementation
    @Override
    protected boolean sendResponse(BluetoothDevice device, int requestId, int status, int offset, byte[] value) {
        super.sendResponse(device, requestId, status, offset, value);
        Client client = clients.get(device);
        if (client != null) {
            client.answered(requestId, status, value);
        }
        return client != null;
    }

    @Implementation(minSdk = TIRAMISU)
    protected int notifyCharacteristicChanged(BluetoothDevice device, BluetoothGattCharacteristic characteristic,
            boolean confirm, byte[] value) {
        Client client = clients.get(device);
        if (client == null) {
            return BluetoothStatusCodes.ERROR_DEVICE_NOT_CONNECTED;
        }
        client.notified(characteristic.getUuid(), value.clone());
        return BluetoothStatusCodes.SUCCESS;
    }
}
