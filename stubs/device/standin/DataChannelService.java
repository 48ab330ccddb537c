package standin;

import android.os.Bundle;

import app.device.connection.Glasses;

import java.io.File;

/**
 * Stand-in glasses, data channel part (the device is not rebuilt): runs the glasses' IP server
 * ({@link IpServer}) on 127.0.0.1 with the folder tree the run gives as the device's storage, and
 * answers the link requests that lead the app to it: GET_IP_SERVER_INFO (result 1, "ip" as a
 * little-endian int, "port" the server's port, still given while it is stopped) and GET_CLIENT_CERT (result 1,
 * "cert" the client's PKCS#12).
 */
public class DataChannelService {
    public static final String GET_IP_SERVER_INFO = "com.dalvefen.connectivity.GET_IP_SERVER_INFO";
    public static final String GET_CLIENT_CERT = "com.dalvefen.connectivity.GET_CLIENT_CERT";
    /** 127.0.0.1 with its first byte lowest, as the app reads "ip". */
    private static final int LOOPBACK = 127 | 1 << 24;

    private final IpServer server = new IpServer();

    /** Serves storage on a new IP server and answers the glasses' data channel requests. */
    public static DataChannelService install(Glasses glasses, File storage) throws Exception {
        DataChannelService service = new DataChannelService();
        storage.mkdirs();
        service.server.serveFolder(storage).start();
        glasses.on(GET_IP_SERVER_INFO, intent -> {
            Bundle extras = new Bundle();
            extras.putInt("ip", LOOPBACK);
            extras.putInt("port", service.server.port());
            return new Glasses.Result(1, extras);
        });
        glasses.on(GET_CLIENT_CERT, intent -> {
            Bundle extras = new Bundle();
            extras.putByteArray("cert", service.server.clientCertP12());
            return new Glasses.Result(1, extras);
        });
        return service;
    }

    /** The IP server, for other routes (the gallery) and for stopping it. */
    public IpServer server() {
        return server;
    }
}
