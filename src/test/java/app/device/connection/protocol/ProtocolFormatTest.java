/*
 * Pins the byte layout of RequestMessage and the parsing rule of ResponseHeader. A request is one
 * byte holding the method's ordinal, then a four-byte length, then the URL's UTF-8 bytes; a header
 * is three ASCII digits read as the status code.
 */
package app.device.connection.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** The wire format of the glasses' IP server: requests and the status header. */
public class ProtocolFormatTest {

    @Test
    public void requestCarriesMethodThenUrlLengthInBytesThenUrl() {
        // The non-ASCII character takes two UTF-8 bytes, so the byte count is larger than the
        // character count, and a length taken from String.length() would fail the check.
        String url = "content://com.dalvefen.hud.connectivity.files/Müsik";
        byte[] urlBytes = url.getBytes(StandardCharsets.UTF_8);

        ByteBuffer bytes = ByteBuffer.wrap(new RequestMessage(url, RequestMessage.Method.INSERT).toBytes());

        assertEquals(RequestMessage.Method.INSERT.ordinal(), bytes.get());
        // ByteBuffer reads big-endian by default, so the length field must be written in that byte
        // order.
        assertEquals(urlBytes.length, bytes.getInt());
        byte[] rest = new byte[bytes.remaining()];
        bytes.get(rest);
        assertArrayEquals(urlBytes, rest);
    }

    @Test
    public void headerIsThreeDigitStatus() {
        assertEquals(200, new ResponseHeader("200".getBytes(StandardCharsets.US_ASCII)).getStatusCode());
        assertEquals(404, new ResponseHeader("404".getBytes(StandardCharsets.US_ASCII)).getStatusCode());
    }

    @Test(expected = IllegalArgumentException.class)
    public void headerThatIsNoStatusIsRefused() {
        // IpConnection turns this into a local failure (status 0)
        new ResponseHeader(new byte[] {0, 0, (byte) 200});
    }
}
