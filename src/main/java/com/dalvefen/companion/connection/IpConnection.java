/*
 * Opens a mutual-TLS socket to a device host and runs a small request/response protocol over it:
 * each request writes a serialized RequestMessage, then reads a 3-byte ResponseHeader that yields
 * a status code. Before the socket opens, the client certificate is ensured and the key store is
 * loaded, and that one store supplies both the client key and the trusted certificates. A PUT goes
 * on past an accepted header with a length-prefixed upload and a second header. Other methods
 * return at once, and all but INSERT hand back the socket's input stream for the body. Within
 * sendRequest, I/O errors and unparsable headers come back as status 0 instead of exceptions.
 */
package com.dalvefen.companion.connection;

import android.content.Context;
import android.util.Log;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import app.device.connection.protocol.RequestMessage;
import app.device.connection.protocol.ResponseHeader;

public class IpConnection implements Closeable {

    private static final String TAG = "IPConnection";

    private final Context context;

    private final String host;

    private final int port;
    /**
     * One socket is used for the whole lifetime of the object, so requests on one instance share a
     * single stream and must not overlap.
     */
    private final Socket socket;

    /**
     * The certificate must exist before openSocket reads the identity store. The 10-second timeout
     * then applies to every blocking read on the socket.
     */
    public IpConnection(Context context, String host, int port) throws IOException {
        this.context = context;
        this.host = host;
        this.port = port;

        CryptoUtils.ensureClientCertificate(context);
        socket = openSocket();
        socket.setSoTimeout(10_000);
    }

    private Socket openSocket() throws IOException {
        KeyStore identity = CryptoUtils.openIdentityStore(context);
        // Passing the identity store as the trust store means the server is accepted only if its
        // certificate chains to an entry in the app's own store.
        SSLContext sslContext = createSslContext(identity, identity);

        SSLSocket socket = (SSLSocket) sslContext.getSocketFactory().createSocket(host, port);
        socket.setNeedClientAuth(true);

        return socket;
    }

    private SSLContext createSslContext(KeyStore identity, KeyStore trusted) {
        try {
            KeyManagerFactory keyFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            // A null password is used to read the keys out of the store.
            keyFactory.init(identity, null);

            TrustManagerFactory trustFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustFactory.init(trusted);

            // The protocol is fixed to TLS 1.2, whatever newer versions the platform offers.
            SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
            sslContext.init(keyFactory.getKeyManagers(), trustFactory.getTrustManagers(), null);

            return sslContext;
        } catch (Exception e) {
            // Every failure while building the context is logged here, then turned into the
            // unchecked exception below.
            Log.e(TAG, "Error during creating SslContext for certificate from assets", e);
        }

        throw new RuntimeException("Error during creating SslContext for certificate from assets");
    }

    @Override
    public void close() throws IOException {
        // Skips a socket that is already closed, so close can be called more than once.
        if(socket != null && !socket.isClosed()) {
            socket.close();
        }
    }

    public Response delete(String url) {
        return request(RequestMessage.Method.DELETE, url);
    }

    /**
     * Sends no body, so the upload part of sendRequest is never reached.
     */
    public Response request(RequestMessage.Method method, String url) {
        return sendRequest(method, url, null, 0, null, null);
    }

    /**
     * The content, size, callback and name arguments are used only for PUT, and only after the
     * first header reports status 200.
     */
    public Response sendRequest(RequestMessage.Method method, String url, InputStream content, int size, IpConnection.ProgressCallback callback, String name) {
        try {
            RequestMessage requestMessage = new RequestMessage(url, method);
            OutputStream outputStream = socket.getOutputStream();
            outputStream.write(requestMessage.toBytes());

            byte[] headerBuffer = new byte[3];
            InputStream inputStream = socket.getInputStream();
            // A single read may return fewer than 3 bytes. That case is treated like a failed
            // read, and status 0 is returned.
            int readCount = inputStream.read(headerBuffer, 0, 3);
            if (readCount != 3) {
                Log.e(TAG, "Error reading response.");
                return new Response(0);
            }

            Response response = null;

            try {
                ResponseHeader responseHeader = new ResponseHeader(headerBuffer);
                if(method == RequestMessage.Method.PUT ||
                        method == RequestMessage.Method.INSERT) {
                    response = new Response(responseHeader.getStatusCode());
                } else {
                    // The body is not buffered: the caller reads it directly from the socket, so
                    // it has to be consumed before the next request reads its own header.
                    response = new Response(responseHeader.getStatusCode(), socket.getInputStream());
                }
            } catch(Exception e) {
                Log.e(TAG, "Failed to read vaild response: ", e);
                return new Response(0);
            }

            if(method != RequestMessage.Method.PUT)
                return response;

            if(response.status != 200)
                return response;

            if(content == null)
                return response;

            // ByteBuffer writes big-endian by default, so a size of 20000 goes out as the bytes 00
            // 00 4E 20.
            ByteBuffer sizeBuf = ByteBuffer.allocate(4);
            sizeBuf.putInt(size);

            outputStream.write(sizeBuf.array());

            int nread;
            int sofar = 0;
            byte[] payload = new byte[16384];
            TransferProgress progress = new TransferProgress();
            progress.name = name;

            // Chunks are up to 16384 bytes. For a 40000-byte stream the callback sees bytesSent of
            // 16384, then 32768, then 40000.
            while((nread = content.read(payload)) != -1 && sofar <= size) {
                Log.v(TAG, "writing " + nread + " bytes to socket");
                outputStream.write(payload, 0, nread);
                sofar += nread;
                if(callback != null) {
                    progress.bytesSent = sofar;
                    callback.onProgress(progress);
                }
            }

            Log.v(TAG, "reading response after put...");
            // After the upload the server sends a second header, and its status replaces the 200
            // from the first one.
            readCount = inputStream.read(headerBuffer, 0, 3);
            if (readCount != 3) {
                Log.e(TAG, "Error reading response.");
                return new Response(0);
            }

            try {
                ResponseHeader responseHeader = new ResponseHeader(headerBuffer);
                response = new Response(responseHeader.getStatusCode());
            } catch(Exception e) {
                Log.e(TAG, "Failed to read vaild response: ", e);
                return new Response(0);
            }

            Log.v(TAG, "Got put response with result: " + response.getStatus());
            return response;
        } catch (IOException e) {
            Log.e(TAG, "Error: ", e);
        }
        return new Response(0);
    }

    public Response get(String url) {
        return request(RequestMessage.Method.GET, url);
    }

    public Response insert(String url) {
        return request(RequestMessage.Method.INSERT, url);
    }

    public Response put(String url, InputStream content, int size, ProgressCallback progress, String name) {
        return sendRequest(RequestMessage.Method.PUT, url, content, size, progress, name);
    }

    /**
     * Invoked on the sending thread after each chunk has been written.
     */
    public interface ProgressCallback {
        void onProgress(TransferProgress p);
    }

    /**
     * One instance is reused for a whole upload and changed before each callback, so listeners see
     * a single mutating object.
     */
    public static class TransferProgress {
        public long bytesSent;
        public String name;
    }

    /**
     * A status of 0 is produced locally for failed reads, bad headers and I/O errors. A stream is
     * present only for methods other than PUT and INSERT.
     */
    public static class Response {

        private final int status;
        private final InputStream stream;

        Response(int status) {
            this.status = status;
            this.stream = null;
        }

        public InputStream getStream() {
            return stream;
        }

        public int getStatus() {
            return this.status;
        }

        Response(int status, InputStream stream) {
            this.status = status;
            this.stream = stream;
        }
    }

    /**
     * equals compares address, port and connected, and it needs a non-null address.
     */
    public static class Request {
        private final String address;
        private final int port;
        private final boolean connected;

        Request(String address, int port, boolean connected) {
            this.address = address;
            this.port = port;
            this.connected = connected;
        }

        public String getAddress() {
            return this.address;
        }

        public int getPort() {
            return this.port;
        }

        public boolean isConnected() { return this.connected; }

        @Override
        public boolean equals(Object obj) {
            if(this == obj) {
                return true;
            }

            if(obj == null) {
                return false;
            }

            if (obj instanceof Request) {
                Request r = (Request) obj;
                return address.equals(r.address) && port == r.port && connected == r.connected;
            } else {
                return false;
            }
        }
    }
}
