package app.device.connection.protocol;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * A request to the glasses' IP server: one byte for the method (its ordinal), the length of the
 * URL as a 4-byte big-endian int, then the URL in UTF-8.
 */
public class RequestMessage {

    public enum Method { GET, PUT, DELETE, INSERT }

    private final String url;
    private final Method method;

    public RequestMessage(String url, Method method) {
        this.url = url;
        this.method = method;
    }

    public byte[] toBytes() {
        byte[] urlBytes = url.getBytes(StandardCharsets.UTF_8);
        ByteBuffer buffer = ByteBuffer.allocate(5 + urlBytes.length);
        buffer.put((byte) method.ordinal());
        buffer.putInt(urlBytes.length);
        buffer.put(urlBytes);
        return buffer.array();
    }
}
