package standin;

import app.device.connection.protocol.RequestMessage;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Stand-in for the glasses' IP server (the real device is not here): a mutual-TLS server on
 * 127.0.0.1, on a free port, with a CA, a server and a client certificate it makes itself. The
 * client's key and chain [client, CA] go to the app as PKCS#12 (password "password", alias
 * "client") through {@link #clientCertP12()}. It reads the app's requests in the format of
 * {@link RequestMessage} (method byte, 4-byte URL length, URL) and answers with the 3-byte status
 * header ("200") and a body up to the end of the connection; a PUT is accepted with a first header,
 * then gets a 4-byte size and the body, then a second header.
 *
 * <p>Routes are a registry of URL prefixes ({@link #on}); {@link #serveFolder} adds the device's
 * files under {@code content://com.dalvefen.hud.connectivity.files}: GET of a folder answers the
 * FileListing JSON, GET of a file its bytes, PUT stores, DELETE removes, INSERT makes a folder.
 */
public class IpServer {

    public static final String FILES = "content://com.dalvefen.hud.connectivity.files";
    public static final String P12_PASSWORD = "password";
    public static final String P12_ALIAS = "client";

    /** Answers one request; the exchange is closed after it returns. */
    public interface Route {
        void serve(Exchange exchange) throws IOException;
    }

    /** One request on one connection. */
    public static final class Exchange {
        public final RequestMessage.Method method;
        public final String url;
        /** The URL's path after the route's prefix, percent-decoded; "" or starting with "/". */
        public final String path;
        public final Map<String, String> query;
        private final DataInputStream in;
        private final OutputStream out;

        Exchange(RequestMessage.Method method, String url, String path, Map<String, String> query,
                 DataInputStream in, OutputStream out) {
            this.method = method;
            this.url = url;
            this.path = path;
            this.query = query;
            this.in = in;
            this.out = out;
        }

        /** Writes the 3-byte status header. */
        public void status(int code) throws IOException {
            out.write(String.format("%03d", code).getBytes(StandardCharsets.US_ASCII));
            out.flush();
        }

        /** Status 200 and a body. */
        public void ok(byte[] body) throws IOException {
            status(200);
            out.write(body);
            out.flush();
        }

        /** The rest of a successful answer, written after {@code status(200)}. */
        public OutputStream body() {
            return out;
        }

        /** A PUT's content: the 4-byte big-endian size, then that many bytes. */
        public byte[] upload() throws IOException {
            int size = in.readInt();
            byte[] content = new byte[size];
            in.readFully(content);
            return content;
        }
    }

    private final Map<String, Route> routes = new LinkedHashMap<>();
    private final List<String> requests = new ArrayList<>();
    private KeyStore serverStore;
    private KeyStore trustStore;
    private byte[] clientP12;
    private SSLServerSocket serverSocket;
    private int port;

    public IpServer() {
        try {
            makeCertificates();
        } catch (Exception e) {
            throw new IllegalStateException("certificates", e);
        }
    }

    /** Adds a route for every URL starting with prefix (the query left aside). */
    public synchronized IpServer on(String prefix, Route route) {
        routes.put(prefix, route);
        return this;
    }

    /** Serves root as the device's storage. */
    public IpServer serveFolder(File root) {
        return on(FILES, exchange -> serveFile(root, exchange));
    }

    /** Starts listening on 127.0.0.1 on a free port and returns the port. */
    public synchronized int start() throws Exception {
        if (serverSocket != null) {
            return serverSocket.getLocalPort();
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(serverStore, P12_PASSWORD.toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trustStore);
        SSLContext context = SSLContext.getInstance("TLSv1.2");
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        serverSocket = (SSLServerSocket) context.getServerSocketFactory()
                .createServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        serverSocket.setNeedClientAuth(true);
        port = serverSocket.getLocalPort();
        SSLServerSocket listening = serverSocket;
        Thread acceptor = new Thread(() -> accept(listening), "IpServer");
        acceptor.setDaemon(true);
        acceptor.start();
        return serverSocket.getLocalPort();
    }

    /** The port it listens on, or listened on before {@link #stop()}; 0 before the first start. */
    public synchronized int port() {
        return port;
    }

    /** Stops listening; the port then refuses connections. */
    public synchronized void stop() {
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException ignored) {
            }
            serverSocket = null;
        }
    }

    /** The client's key and chain as PKCS#12, as GET_CLIENT_CERT hands it out. */
    public byte[] clientCertP12() {
        return clientP12.clone();
    }

    /** The requests served so far, as "METHOD url". */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    private void accept(SSLServerSocket listening) {
        while (!listening.isClosed()) {
            try {
                SSLSocket socket = (SSLSocket) listening.accept();
                Thread worker = new Thread(() -> handle(socket), "IpServer-conn");
                worker.setDaemon(true);
                worker.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void handle(SSLSocket socket) {
        try (SSLSocket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            RequestMessage.Method method = RequestMessage.Method.values()[in.readUnsignedByte()];
            byte[] urlBytes = new byte[in.readInt()];
            in.readFully(urlBytes);
            String url = new String(urlBytes, StandardCharsets.UTF_8);
            String target = url;
            Map<String, String> query = new HashMap<>();
            int q = url.indexOf('?');
            if (q >= 0) {
                target = url.substring(0, q);
                for (String pair : url.substring(q + 1).split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                    }
                }
            }
            Route route = null;
            String prefix = "";
            synchronized (this) {
                requests.add(method + " " + url);
                for (Map.Entry<String, Route> entry : routes.entrySet()) {
                    if (target.startsWith(entry.getKey()) && entry.getKey().length() > prefix.length()) {
                        prefix = entry.getKey();
                        route = entry.getValue();
                    }
                }
            }
            String path = decodePath(target.substring(prefix.length()));
            Exchange exchange = new Exchange(method, url, path, query, in, out);
            if (route == null) {
                exchange.status(404);
            } else {
                route.serve(exchange);
            }
        } catch (Exception ignored) {
            // the connection ends; the app sees a short read or status 0
        }
    }

    private static String decodePath(String encoded) {
        StringBuilder path = new StringBuilder();
        for (String segment : encoded.split("/")) {
            if (!segment.isEmpty()) {
                try {
                    path.append('/').append(URLDecoder.decode(segment.replace("+", "%2B"), "UTF-8"));
                } catch (IOException e) {
                    throw new IllegalArgumentException(e);
                }
            }
        }
        return path.toString();
    }

    private static void serveFile(File root, Exchange exchange) throws IOException {
        File file = new File(root, exchange.path);
        if (!file.getCanonicalPath().startsWith(root.getCanonicalPath())) {
            exchange.status(403);
            return;
        }
        switch (exchange.method) {
            case GET:
                if (file.isDirectory()) {
                    exchange.ok(listing(file).toString().getBytes(StandardCharsets.UTF_8));
                } else if (file.isFile()) {
                    exchange.status(200);
                    try (InputStream content = new FileInputStream(file)) {
                        copy(content, exchange.body());
                    }
                } else {
                    exchange.status(404);
                }
                break;
            case PUT:
                if (!file.getParentFile().isDirectory() || file.isDirectory()) {
                    exchange.status(404);
                    return;
                }
                exchange.status(200);
                byte[] content = exchange.upload();
                try (OutputStream stored = new FileOutputStream(file)) {
                    stored.write(content);
                }
                exchange.status(200);
                break;
            case DELETE:
                exchange.status(file.exists() && deleteTree(file) ? 200 : 404);
                break;
            case INSERT:
                exchange.status(!file.exists() && file.mkdir() ? 200 : 409);
                break;
        }
    }

    private static JsonObject listing(File folder) {
        JsonArray items = new JsonArray();
        File[] files = folder.listFiles();
        if (files != null) {
            for (File f : files) {
                JsonObject item = new JsonObject();
                item.addProperty("name", f.getName());
                item.addProperty("type", f.isDirectory() ? 1 : 0);
                item.addProperty("date", f.lastModified());
                item.addProperty("size", f.isDirectory() ? 0 : f.length());
                String[] children = f.list();
                item.addProperty("children", children == null ? 0 : children.length);
                items.add(item);
            }
        }
        JsonObject listing = new JsonObject();
        listing.add("items", items);
        listing.addProperty("isVirtual", false);
        return listing;
    }

    private static boolean deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        return file.delete();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[16384];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        out.flush();
    }

    private static final AtomicLong SERIAL = new AtomicLong(System.currentTimeMillis());

    private static X509Certificate certificate(String subject, PublicKey key, String issuer,
                                               PrivateKey signer, boolean ca) throws Exception {
        Date from = new Date(System.currentTimeMillis() - 86_400_000L);
        Date to = new Date(System.currentTimeMillis() + 365 * 86_400_000L);
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(issuer),
                BigInteger.valueOf(SERIAL.incrementAndGet()), from, to, new X500Name(subject), key);
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(signer)));
    }

    private void makeCertificates() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        KeyPair caKeys = generator.generateKeyPair();
        KeyPair serverKeys = generator.generateKeyPair();
        KeyPair clientKeys = generator.generateKeyPair();
        String caName = "CN=Glasses stand-in CA";
        X509Certificate ca = certificate(caName, caKeys.getPublic(), caName, caKeys.getPrivate(), true);
        X509Certificate server = certificate("CN=127.0.0.1", serverKeys.getPublic(), caName,
                caKeys.getPrivate(), false);
        X509Certificate client = certificate("CN=companion", clientKeys.getPublic(), caName,
                caKeys.getPrivate(), false);

        serverStore = KeyStore.getInstance("PKCS12");
        serverStore.load(null, null);
        serverStore.setKeyEntry("server", serverKeys.getPrivate(), P12_PASSWORD.toCharArray(),
                new Certificate[] {server, ca});
        trustStore = KeyStore.getInstance("PKCS12");
        trustStore.load(null, null);
        trustStore.setCertificateEntry("ca", ca);

        KeyStore clientStore = KeyStore.getInstance("PKCS12", "BC");
        clientStore.load(null, null);
        clientStore.setKeyEntry(P12_ALIAS, clientKeys.getPrivate(), P12_PASSWORD.toCharArray(),
                new Certificate[] {client, ca});
        ByteArrayOutputStream p12 = new ByteArrayOutputStream();
        clientStore.store(p12, P12_PASSWORD.toCharArray());
        clientP12 = p12.toByteArray();
    }
}
