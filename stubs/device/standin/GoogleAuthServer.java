/*
 * Serves the two OAuth endpoints over loopback HTTPS, keeping each pending code until a token
 * request uses it, so the authorize redirect must come before the token exchange.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for Google's OAuth 2.0 authorization server (a sign-in service, not rebuilt), on
 * https://127.0.0.1 with a certificate made at start. The authorization endpoint grants every
 * well-formed code request at once (no one signs in) by redirecting with a fresh code; the token
 * endpoint trades a code for tokens when the redirect URI, client and PKCE verifier match the
 * request. {@link #trust()} makes this JVM's HTTPS connections accept its certificate.
 */
public class GoogleAuthServer {
    public static final String AUTH_PATH = "/o/oauth2/auth";
    public static final String TOKEN_PATH = "/oauth2/v3/token";

    private final HttpsServer server;
    private final SSLContext ssl;
    private final Map<String, Map<String, String>> codes = new HashMap<>();
    /** Access tokens issued, by token, with the client they went to. */
    public final Map<String, String> issued = new HashMap<>();

    public GoogleAuthServer() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        X500Name name = new X500Name("CN=127.0.0.1");
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.ONE,
                new Date(System.currentTimeMillis() - 60000), new Date(System.currentTimeMillis() + 86400000L), name, keys.getPublic());
        builder.addExtension(Extension.subjectAlternativeName, false,
                new GeneralNames(new GeneralName(GeneralName.iPAddress, "127.0.0.1")));
        X509Certificate certificate = new JcaX509CertificateConverter()
                .getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        store.load(null, null);
        store.setKeyEntry("server", keys.getPrivate(), new char[0], new X509Certificate[] {certificate});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, new char[0]);
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        trusted.setCertificateEntry("server", certificate);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);
        ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext(AUTH_PATH, this::authorize);
        server.createContext(TOKEN_PATH, this::token);
        server.start();
    }

    public String url(String path) {
        return "https://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** This JVM's HTTPS connections (AppAuth's among them) accept this server's certificate. */
    public void trust() {
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
    }

    public void stop() {
        server.stop(0);
    }

    private void authorize(HttpExchange exchange) throws IOException {
        Map<String, String> query = StoreServer.form(exchange.getRequestURI().getRawQuery());
        String redirect = query.get("redirect_uri");
        if (!"code".equals(query.get("response_type")) || redirect == null || query.get("client_id") == null) {
            reply(exchange, 400, "{\"error\":\"invalid_request\"}");
            return;
        }
        String code = UUID.randomUUID().toString();
        synchronized (codes) {
            codes.put(code, query);
        }
        String location = redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code
                + (query.containsKey("state") ? "&state=" + URLEncoder.encode(query.get("state"), "UTF-8") : "");
        exchange.getResponseHeaders().set("Location", location);
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }

    /**
     * Any HTTP method is accepted here, whereas Google's token endpoint takes only POST.
     */
    private void token(HttpExchange exchange) throws IOException {
        Map<String, String> form = StoreServer.form(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
        Map<String, String> request;
        synchronized (codes) {
            request = codes.remove(form.get("code"));
        }
        if (!"authorization_code".equals(form.get("grant_type")) || request == null
                || !request.get("redirect_uri").equals(form.get("redirect_uri"))
                || !request.get("client_id").equals(form.get("client_id"))
                || !verifierMatches(request, form.get("code_verifier"))) {
            reply(exchange, 400, "{\"error\":\"invalid_grant\"}");
            return;
        }
        String access = UUID.randomUUID().toString();
        synchronized (issued) {
            issued.put(access, request.get("client_id"));
        }
        reply(exchange, 200, "{\"access_token\":\"" + access + "\",\"token_type\":\"Bearer\",\"expires_in\":3600,"
                + "\"refresh_token\":\"" + UUID.randomUUID() + "\"}");
    }

    private static boolean verifierMatches(Map<String, String> request, String verifier) {
        String challenge = request.get("code_challenge");
        if (challenge == null) {
            return true;
        }
        if (verifier == null) {
            return false;
        }
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
            // Any code_challenge_method other than S256, an unknown one included, is compared as
            // plain here, whereas Google rejects a method it does not support.
            String computed = "S256".equals(request.get("code_challenge_method"))
                    ? Base64.getUrlEncoder().withoutPadding().encodeToString(hash) : verifier;
            return computed.equals(challenge);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
