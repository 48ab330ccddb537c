package app.device.connection.protocol;

/**
 * The 3-byte header that starts every answer of the glasses' IP server: the status code as three
 * ASCII digits, e.g. "200".
 */
public class ResponseHeader {

    private final int statusCode;

    public ResponseHeader(byte[] header) {
        if (header == null || header.length != 3) {
            throw new IllegalArgumentException("header must be 3 bytes");
        }
        int code = 0;
        for (byte b : header) {
            if (b < '0' || b > '9') {
                throw new IllegalArgumentException("bad status byte " + b);
            }
            code = code * 10 + (b - '0');
        }
        statusCode = code;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
