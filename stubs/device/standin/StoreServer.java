/*
 * Serves the store's API from the JDK's built-in HTTP server, keeping every account, token, code,
 * payment and install record only in memory, so registrations and sign-ins last only as long as
 * this object.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * STAND-IN for the app store's server (not here; the app's ApiClient is pointed at it by the
 * "store_api" preference "base_url", see {@link #url()}), on http://127.0.0.1 at a free port.
 * Accounts with passwords (from store.json beside this file, and those registered), OAuth2-style
 * tokens with refresh, two-factor codes that it makes, writes only to its own {@link #log()} and
 * checks, one phone (X-Device-Id) per account, a catalogue of apps with categories and versions
 * from store.json, each account's install records, and download links to the app packages it
 * serves (a JSON file: package, name, versionCode, versionName, icon as base64). Apps with a price
 * answer "unpaid" until {@link #unlock} (a test's own call) sets them paid for an account.
 */
public class StoreServer {
    private static final Pattern PASSWORD = Pattern.compile("^(?=.*[a-z])(?=.*[A-Z])(?=.*\\d).{8,}$");

    private final HttpServer server;
    private final File dataDir = new File("stubs/device/standin");
    private final JSONArray apps;
    private final Map<String, JSONObject> accounts = new HashMap<>();
    /** Per account: package name -> {app_version_code, installed}. */
    private final Map<String, Map<String, JSONObject>> records = new HashMap<>();
    private final Map<String, Set<String>> paid = new HashMap<>();
    private final Map<String, String> accessTokens = new HashMap<>();
    private final Map<String, String> refreshTokens = new HashMap<>();
    private final Map<String, String> deviceAccounts = new HashMap<>();
    /** email + "/" + provider -> the code last sent. */
    private final Map<String, String> codes = new HashMap<>();
    private final List<String> log = Collections.synchronizedList(new ArrayList<>());
    private final SecureRandom random = new SecureRandom();

    public StoreServer() throws IOException, JSONException {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(new File(dataDir, "store.json").toPath()),
                StandardCharsets.UTF_8));
        apps = data.getJSONArray("apps");
        JSONArray list = data.getJSONArray("accounts");
        for (int i = 0; i < list.length(); i++) {
            JSONObject account = list.getJSONObject(i);
            accounts.put(account.getString("email").toLowerCase(), account);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    /** The API's base URL, for the "store_api" preference "base_url". */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/";
    }

    public void stop() {
        server.stop(0);
    }

    /** What the server wrote: the two-factor codes it sent, among other lines. */
    public List<String> log() {
        synchronized (log) {
            return new ArrayList<>(log);
        }
    }

    /** The last code sent to an account by a provider (read from the log, as a person would). */
    public String lastCode(String email) {
        List<String> lines = log();
        for (int i = lines.size() - 1; i >= 0; i--) {
            if (lines.get(i).startsWith("two-factor code for " + email.toLowerCase())) {
                return lines.get(i).substring(lines.get(i).length() - 6);
            }
        }
        return null;
    }

    /** Marks an app paid for by an account (what a purchase would do); only tests call it. */
    public synchronized void unlock(String email, String packageName) {
        paid.computeIfAbsent(email.toLowerCase(), e -> new HashSet<>()).add(packageName);
    }

    /** An account's install record of a package: {app_version_code, installed}, or null. */
    public synchronized JSONObject record(String email, String packageName) {
        Map<String, JSONObject> mine = records.get(email.toLowerCase());
        return mine == null ? null : mine.get(packageName);
    }

    private void say(String line) {
        log.add(line);
        System.out.println("[store] " + line);
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/files/")) {
                sendBytes(exchange, packageFile(path.substring("/files/".length())));
            } else if (path.startsWith("/art/")) {
                File file = new File(dataDir, "store/" + new File(path.substring("/art/".length())).getName());
                sendBytes(exchange, file.isFile() ? Files.readAllBytes(file.toPath()) : null);
            } else {
                JSONObject answer;
                synchronized (this) {
                    answer = api(exchange, path.substring("/api/".length()));
                }
                int status = answer.optInt("_status", 200);
                answer.remove("_status");
                byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(status, body.length);
                exchange.getResponseBody().write(body);
            }
        } catch (Exception e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    private static void sendBytes(HttpExchange exchange, byte[] bytes) throws IOException {
        if (bytes == null) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    private JSONObject api(HttpExchange exchange, String path) throws IOException, JSONException {
        String body = read(exchange.getRequestBody());
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        String device = exchange.getRequestHeaders().getFirst("X-Device-Id");
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String email = auth != null && auth.startsWith("Bearer ") ? accessTokens.get(auth.substring(7)) : null;
        switch (path) {
            case "token":
                return token(form(body), device);
            case "account/two_factor_code":
                return sendCode(new JSONObject(body));
            case "account/register":
                return register(new JSONObject(body), device);
            case "apps":
                return appList(query.get("list"), email);
            case "apps/release_notes": {
                JSONObject version = findVersion(Long.parseLong(query.get("app_version_id")));
                return version == null ? failure(404, "not_found")
                        : ok().put("release_notes", version.optString("release_notes"));
            }
            default:
                break;
        }
        if (email == null) {
            return failure(401, "unauthorized");
        }
        switch (path) {
            case "apps/install_request": {
                JSONObject request = new JSONObject(body);
                JSONObject app = findApp(request.getLong("app_version_id"));
                if (app == null) {
                    return failure(404, "not_found");
                }
                if (!entitled(email, app)) {
                    return failure(402, "unpaid");
                }
                JSONObject record = recordOf(email, app.getString("package_name"));
                record.put("app_version_code", findVersion(request.getLong("app_version_id")).getInt("app_version_code"));
                say("install requested by " + email + ": " + app.getString("package_name"));
                return ok();
            }
            case "apps/download": {
                long versionId = Long.parseLong(query.get("app_version_id"));
                JSONObject app = findApp(versionId);
                if (app == null) {
                    return failure(404, "not_found");
                }
                if (!entitled(email, app)) {
                    return failure(402, "unpaid");
                }
                String link = url().replace("/api/", "/files/") + app.getString("package_name") + "-"
                        + findVersion(versionId).getInt("app_version_code") + ".app";
                return ok().put("application", new JSONObject().put("app_download", link));
            }
            case "apps/install_status": {
                JSONObject status = new JSONObject(body);
                JSONObject record = recordOf(email, status.getString("package_name"));
                record.put("app_version_code", status.getInt("app_version_code"));
                record.put("installed", status.getBoolean("installed"));
                say((status.getBoolean("installed") ? "installed" : "uninstalled") + " for " + email + ": "
                        + status.getString("package_name") + " " + status.getInt("app_version_code"));
                return ok();
            }
            default:
                return failure(404, "not_found");
        }
    }

    private JSONObject token(Map<String, String> form, String device) throws JSONException {
        String email;
        if ("refresh_token".equals(form.get("grant_type"))) {
            email = refreshTokens.remove(String.valueOf(form.get("refresh_token")));
            if (email == null) {
                return failure(400, "invalid_grant");
            }
        } else {
            email = String.valueOf(form.get("username")).toLowerCase();
            JSONObject account = accounts.get(email);
            if (account == null || !account.getString("password").equals(form.get("password"))) {
                say("sign-in refused for " + email);
                return failure(400, "invalid_grant");
            }
            String linked = deviceAccounts.get(device);
            if (linked != null && !linked.equals(email)) {
                return failure(400, "device_linked_to_different_account");
            }
            JSONArray providers = account.optJSONArray("two_factor");
            if (providers != null && providers.length() > 0) {
                String provider = form.get("two_factor_provider");
                if (provider == null) {
                    return failure(400, "two_factor_required").put("two_factor_required", true)
                            .put("two_factor_code_providers", providers);
                }
                String code = codes.get(email + "/" + provider);
                if (code == null || !code.equals(form.get("two_factor_code"))) {
                    return failure(400, "invalid_two_factor_code").put("two_factor_required", true)
                            .put("two_factor_code_providers", providers);
                }
                codes.remove(email + "/" + provider);
            }
            if (device != null) {
                deviceAccounts.put(device, email);
            }
        }
        String access = UUID.randomUUID().toString();
        String refresh = UUID.randomUUID().toString();
        accessTokens.put(access, email);
        refreshTokens.put(refresh, email);
        say("signed in: " + email);
        // expires_in is always "3600", yet nothing here ever removes an access token, so each one
        // stays valid for the whole run; an OAuth2 token lapses after the seconds that expires_in
        // gives.
        return ok().put("access_token", access).put("refresh_token", refresh).put("expires_in", "3600")
                .put("username", email).put("has_verified_email", true);
    }

    private JSONObject sendCode(JSONObject request) throws JSONException {
        String email = request.getString("email").toLowerCase();
        String provider = request.getString("provider");
        JSONObject account = accounts.get(email);
        JSONArray providers = account == null ? null : account.optJSONArray("two_factor");
        if (providers == null || !providers.toString().contains("\"" + provider + "\"")) {
            return failure(400, "invalid_provider");
        }
        String code = String.format("%06d", random.nextInt(1_000_000));
        codes.put(email + "/" + provider, code);
        say("two-factor code for " + email + " by " + provider + ": " + code);
        return ok();
    }

    private JSONObject register(JSONObject request, String device) throws JSONException {
        JSONObject refused = registration(request, device);
        if (refused != null) {
            say("registration refused: " + refused.getJSONObject("operation_result").getJSONArray("errors")
                    .getJSONObject(0).getString("code"));
            return refused;
        }
        return ok();
    }

    /** Null when the account was made, else the refusal. */
    private JSONObject registration(JSONObject request, String device) throws JSONException {
        String email = request.optString("email").toLowerCase();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || !email.equalsIgnoreCase(request.optString("confirm_email"))) {
            return failure(400, "invalid_email");
        }
        if (accounts.containsKey(email)) {
            return failure(409, "email_taken");
        }
        String password = request.optString("password");
        if (!PASSWORD.matcher(password).matches() || !password.equals(request.optString("confirm_password"))) {
            return failure(400, "invalid_password");
        }
        if (!request.optBoolean("agree_to_terms")) {
            return failure(400, "terms_not_accepted");
        }
        if (request.optString("first_name").isEmpty() || request.optString("last_name").isEmpty()) {
            return failure(400, "name_required");
        }
        JSONArray providers = new JSONArray().put("Email Code");
        if (!request.optString("phone").isEmpty()) {
            providers.put("Phone Code");
        }
        JSONObject account = new JSONObject(request.toString()).put("two_factor", providers);
        accounts.put(email, account);
        if (device != null && !deviceAccounts.containsKey(device)) {
            deviceAccounts.put(device, email);
        }
        say("account created: " + email);
        return null;
    }

    /**
     * system: the system apps; store: the priced apps the account has not paid for; mine: the
     * other apps the account may install; mine_system: system apps the account has a record of;
     * records: every app it has a record of.
     */
    private JSONObject appList(String list, String email) throws JSONException {
        if (email == null && !"system".equals(list) && !"store".equals(list)) {
            return failure(401, "unauthorized");
        }
        JSONArray result = new JSONArray();
        for (int i = 0; i < apps.length(); i++) {
            JSONObject app = apps.getJSONObject(i);
            boolean system = app.optBoolean("system");
            boolean recorded = email != null && record(email, app.getString("package_name")) != null;
            boolean include;
            switch (String.valueOf(list)) {
                case "system": include = system; break;
                case "store": include = !system && (email == null || !entitled(email, app)); break;
                case "mine": include = !system && entitled(email, app); break;
                case "mine_system": include = system && recorded; break;
                case "records": include = recorded; break;
                default: return failure(400, "unknown_list");
            }
            if (include) {
                result.put(describe(app, email));
            }
        }
        return ok().put("apps", result);
    }

    /** An app in the shape the app parses; its version is the account's recorded one, else the latest. */
    private JSONObject describe(JSONObject app, String email) throws JSONException {
        String base = url().replace("/api/", "/art/");
        JSONArray versions = app.getJSONArray("versions");
        JSONObject latest = versions.getJSONObject(versions.length() - 1);
        JSONObject current = latest;
        JSONObject record = email == null ? null : record(email, app.getString("package_name"));
        JSONArray versionList = new JSONArray();
        for (int i = 0; i < versions.length(); i++) {
            JSONObject v = versions.getJSONObject(i);
            versionList.put(new JSONObject().put("app_version_id", v.getLong("app_version_id"))
                    .put("app_version_code", v.getInt("app_version_code")));
            if (record != null && v.getInt("app_version_code") == record.optInt("app_version_code")) {
                current = v;
            }
        }
        JSONArray screenshots = new JSONArray();
        JSONArray shots = app.optJSONArray("screenshots");
        for (int i = 0; shots != null && i < shots.length(); i++) {
            screenshots.put(base + shots.getString(i));
        }
        return new JSONObject()
                .put("id", app.getLong("id"))
                .put("name", app.getString("name"))
                .put("developer_company_name", app.optString("developer_company_name"))
                .put("description", app.optString("description"))
                .put("icon", base + app.getString("icon"))
                .put("package_name", app.getString("package_name"))
                .put("app_version_id", current.getLong("app_version_id"))
                .put("app_version_code", current.getInt("app_version_code"))
                .put("latest_version", new JSONObject().put("app_version_id", latest.getLong("app_version_id"))
                        .put("app_version_code", latest.getInt("app_version_code")))
                .put("versions", versionList)
                .put("is_downloaded", record != null && record.optBoolean("installed"))
                .put("is_featured", app.optBoolean("featured"))
                .put("screenshots", screenshots)
                .put("categories", app.optJSONArray("categories"))
                .put("keywords", app.optJSONArray("keywords"));
    }

    /** The package of files/<package>-<versionCode>.app. */
    private synchronized byte[] packageFile(String name) throws IOException, JSONException {
        for (int i = 0; i < apps.length(); i++) {
            JSONObject app = apps.getJSONObject(i);
            JSONArray versions = app.getJSONArray("versions");
            for (int j = 0; j < versions.length(); j++) {
                JSONObject v = versions.getJSONObject(j);
                if (name.equals(app.getString("package_name") + "-" + v.getInt("app_version_code") + ".app")) {
                    byte[] icon = Files.readAllBytes(new File(dataDir, "store/" + app.getString("icon")).toPath());
                    return new JSONObject().put("package", app.getString("package_name"))
                            .put("name", app.getString("name"))
                            .put("versionCode", v.getInt("app_version_code"))
                            .put("versionName", v.optString("version_name"))
                            .put("icon", Base64.getEncoder().encodeToString(icon))
                            .toString().getBytes(StandardCharsets.UTF_8);
                }
            }
        }
        return null;
    }

    private boolean entitled(String email, JSONObject app) throws JSONException {
        return app.optBoolean("system") || app.optDouble("price", 0) == 0
                || paid.getOrDefault(email, Collections.emptySet()).contains(app.getString("package_name"));
    }

    private JSONObject recordOf(String email, String packageName) {
        return records.computeIfAbsent(email, e -> new HashMap<>())
                .computeIfAbsent(packageName, p -> new JSONObject());
    }

    private JSONObject findApp(long versionId) throws JSONException {
        for (int i = 0; i < apps.length(); i++) {
            JSONArray versions = apps.getJSONObject(i).getJSONArray("versions");
            for (int j = 0; j < versions.length(); j++) {
                if (versions.getJSONObject(j).getLong("app_version_id") == versionId) {
                    return apps.getJSONObject(i);
                }
            }
        }
        return null;
    }

    private JSONObject findVersion(long versionId) throws JSONException {
        JSONObject app = findApp(versionId);
        if (app == null) {
            return null;
        }
        JSONArray versions = app.getJSONArray("versions");
        for (int j = 0; j < versions.length(); j++) {
            if (versions.getJSONObject(j).getLong("app_version_id") == versionId) {
                return versions.getJSONObject(j);
            }
        }
        return null;
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("operation_result", new JSONObject().put("success", true).put("errors", new JSONArray()));
    }

    private static JSONObject failure(int status, String code) throws JSONException {
        return new JSONObject().put("_status", status).put("operation_result", new JSONObject().put("success", false)
                .put("errors", new JSONArray().put(new JSONObject().put("code", code))));
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    /** The fields of a form or query string, decoded. */
    static Map<String, String> form(String encoded) throws IOException {
        Map<String, String> values = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    values.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return values;
    }
}
