package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Stand-in for the vendor's servers that the app names (the update server, the manuals and the
 * web pages), one HTTP server on 127.0.0.1 on a free port. It serves the files under vendor/
 * beside this file (a path P is vendor/P.pdf or vendor/P.html) and answers the update server's
 * update.php from the builds in vendor/updates.json (a run may add builds):
 * cmd=update_check gives "downloadsize=N" for the newest build of ro_product_name newer than
 * ro_build_date_utc (0 when there is none), cmd=release_notes the HTML of that build. A run may
 * also put a file of its own at a path, served in place of the one under vendor/.
 * start() points the app's hosts at it through the setting companion.vendor_server.
 */
public class VendorServer {
    private static final File ROOT = new File("stubs/device/standin/vendor");

    private final HttpServer server;
    private final JSONObject builds;
    private final Map<String, String[]> files = new java.util.concurrent.ConcurrentHashMap<>();

    private VendorServer() throws IOException {
        try {
            builds = new JSONObject(read(new File(ROOT, "updates.json")));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static VendorServer start() throws IOException {
        VendorServer s = new VendorServer();
        System.setProperty("companion.vendor_server", s.url());
        return s;
    }

    /** Stops answering; the setting keeps pointing here, so requests fail as with a server down. */
    public void stop() {
        server.stop(0);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Puts a build of a product on the update server. */
    public void addBuild(String product, long buildDateUtc, long downloadSize, String releaseNotes) throws JSONException {
        JSONArray list = builds.optJSONArray(product);
        if (list == null) {
            list = new JSONArray();
            builds.put(product, list);
        }
        list.put(new JSONObject().put("build_date_utc", buildDateUtc).put("downloadsize", downloadSize)
                .put("release_notes", releaseNotes));
    }

    /** Serves the body, of the content type, at the path from now on, modified now. */
    public void putFile(String path, String type, String body) {
        files.put(path, new String[] {type, body, httpDate(new Date())});
    }

    private static String httpDate(Date date) {
        SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        http.setTimeZone(TimeZone.getTimeZone("GMT"));
        return http.format(date);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.equals("/updates/update.php")) {
                update(ex, query(ex.getRequestURI().getRawQuery()));
                return;
            }
            String[] put = files.get(path);
            if (put != null) {
                ex.getResponseHeaders().set("Last-Modified", put[2]);
                send(ex, 200, put[0], put[1].getBytes(StandardCharsets.UTF_8));
                return;
            }
            File pdf = new File(ROOT, path + ".pdf");
            File html = new File(ROOT, path + ".html");
            if (!path.contains("..") && pdf.isFile()) {
                ex.getResponseHeaders().set("Last-Modified", httpDate(new Date(pdf.lastModified())));
                send(ex, 200, "application/pdf", Files.readAllBytes(pdf.toPath()));
            } else if (!path.contains("..") && html.isFile()) {
                send(ex, 200, "text/html; charset=utf-8", Files.readAllBytes(html.toPath()));
            } else {
                send(ex, 404, "text/plain", "not found\n".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException | JSONException e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void update(HttpExchange ex, Map<String, String> q) throws IOException, JSONException {
        JSONArray list = builds.optJSONArray(String.valueOf(q.get("ro_product_name")));
        String asked = q.get("ro_build_date_utc");
        long current = asked == null || asked.isEmpty() ? 0 : Long.parseLong(asked);
        JSONObject newest = null;
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject b = list.getJSONObject(i);
            long date = b.getLong("build_date_utc");
            if (date > current && (newest == null || date > newest.getLong("build_date_utc"))) {
                newest = b;
            }
        }
        String cmd = String.valueOf(q.get("cmd"));
        if (cmd.equals("update_check")) {
            long size = newest == null ? 0 : newest.getLong("downloadsize");
            send(ex, 200, "text/plain", ("downloadsize=" + size + "\n").getBytes(StandardCharsets.UTF_8));
        } else if (cmd.equals("release_notes") && newest != null) {
            String html = "<html><body><p>Download size: " + newest.getLong("downloadsize") + " bytes</p>"
                    + newest.getString("release_notes") + "</body></html>";
            send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 404, "text/plain", "no such build\n".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                q.put(URLDecoder.decode(key, "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return q;
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }
}
