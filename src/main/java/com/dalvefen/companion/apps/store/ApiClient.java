/*
 * Talks to the app store's HTTP API with OkHttp: each call builds a request against the stored
 * base URL, adds a device id header and, when signed in, a bearer token, and parses the answer as
 * JSON into a response object. Signing in stores the access and refresh tokens with their expiry;
 * a 401 on an authorized call triggers one token refresh and one retry, and a refused refresh
 * signs the account out. One instance is shared, and all state lives in the preferences.
 */
package com.dalvefen.companion.apps.store;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalvefen.companion.R;
import com.dalvefen.companion.apps.store.api.AppDetailResponse;
import com.dalvefen.companion.apps.store.api.AppListResponse;
import com.dalvefen.companion.apps.store.api.BaseResponse;
import com.dalvefen.companion.apps.store.api.LockedAppListResponse;
import com.dalvefen.companion.apps.store.api.LoginResult;
import com.dalvefen.companion.apps.store.api.RegistrationRequest;
import com.dalvefen.companion.apps.store.api.ReleaseNotesResponse;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.UUID;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * The app store's API. Calls block and throw IOException when the server can't be reached or
 * answers something other than JSON; run them off the main thread. The tokens of the signed-in
 * account are kept in the "store_api" preferences, where "base_url" also points the client at a
 * server (the string store_api_url when unset).
 */
public class ApiClient {
    /**
     * Content type of the JSON bodies that post sends.
     */
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    /**
     * The one shared instance, created under the lock of the synchronized getInstance.
     */
    private static ApiClient instance;

    private final OkHttpClient http = new OkHttpClient();
    private final SharedPreferences prefs;
    private final String defaultBaseUrl;

    public static synchronized ApiClient getInstance(Context context) {
        if (instance == null) {
            // Keeps the application context, so the shared instance does not hold the caller's
            // activity.
            instance = new ApiClient(context.getApplicationContext());
        }
        return instance;
    }

    private ApiClient(Context context) {
        prefs = context.getSharedPreferences("store_api", Context.MODE_PRIVATE);
        defaultBaseUrl = context.getString(R.string.store_api_url);
        // The device id is created once, kept across launches and sent with every store request.
        if (prefs.getString("device_id", null) == null) {
            prefs.edit().putString("device_id", UUID.randomUUID().toString()).apply();
        }
    }

    public boolean hasToken() {
        // Tells only whether a token is stored, not whether it has expired.
        return prefs.getString("access_token", null) != null;
    }

    public String getEmail() {
        return prefs.getString("email", null);
    }

    /** Forgets the account's tokens on this phone. */
    public void logout() {
        // device_id and base_url are kept, so the phone keeps its identity and server after
        // signing out.
        prefs.edit().remove("access_token").remove("refresh_token").remove("expires_at")
                .remove("email").apply();
    }

    public LoginResult login(String email, String password) throws IOException {
        return loginWithCode(email, password, null, null);
    }

    public LoginResult loginWithCode(String email, String password, String provider, String code) throws IOException {
        // A form-encoded password grant rather than JSON; the two-factor fields are added only
        // when a provider is given.
        FormBody.Builder form = new FormBody.Builder()
                .add("grant_type", "password")
                .add("username", email)
                .add("password", password);
        if (provider != null) {
            form.add("two_factor_provider", provider).add("two_factor_code", code);
        }
        // false: no refresh and retry on the token endpoint, so a refusal comes back as the login
        // result.
        LoginResult result = new LoginResult(execute(request("token").post(form.build()), false));
        // Tokens are stored only on a successful login.
        if (result.getOperationResult().isSuccess()) {
            keepTokens(result, email);
        }
        return result;
    }

    /** Asks the server to deliver a sign-in code through the provider. */
    public void requestTwoFactorCode(String provider, String email) throws IOException {
        post("account/two_factor_code", json("provider", provider, "email", email));
    }

    /** Creates an account and links this phone to it. */
    public BaseResponse registerDevice(RegistrationRequest registration) throws IOException {
        try {
            // A failure to build the JSON body surfaces as IOException, the one exception type
            // callers handle.
            return new BaseResponse(post("account/register", registration.toJson()));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** Every app the account may install. */
    public AppListResponse getAllMyApps() throws IOException {
        return new AppListResponse(get("apps?list=mine"));
    }

    /** The account's apps that the store holds an install record for. */
    public AppListResponse getMyApps() throws IOException {
        return new AppListResponse(get("apps?list=records"));
    }

    public AppListResponse getMySystemApps() throws IOException {
        return new AppListResponse(get("apps?list=mine_system"));
    }

    public AppListResponse getSystemApps() throws IOException {
        return new AppListResponse(get("apps?list=system"));
    }

    /** The apps that come with the device: the system apps, with all their versions. */
    public AppListResponse getBuiltinApps() throws IOException {
        return getSystemApps();
    }

    /** Store apps the account has not bought: locked until paid for. */
    public AppListResponse getStoreApps() throws IOException {
        return new LockedAppListResponse(get("apps?list=store"));
    }

    public ReleaseNotesResponse getReleaseNotes(long appVersionId) throws IOException {
        // The id is a long, so it goes into the query string without escaping.
        return new ReleaseNotesResponse(get("apps/release_notes?app_version_id=" + appVersionId));
    }

    public void requestInstall(boolean isLatest, boolean locked, long appVersionId) throws IOException {
        // Booleans and the long go into the JSON as JSON booleans and a number.
        post("apps/install_request", json("app_version_id", appVersionId, "is_latest", isLatest, "locked", locked));
    }

    public AppDetailResponse getDownloadLink(long appVersionId) throws IOException {
        return new AppDetailResponse(get("apps/download?app_version_id=" + appVersionId));
    }

    public void setInstallStatus(String packageName, int versionCode, boolean installed) throws IOException {
        post("apps/install_status", json("package_name", packageName, "app_version_code", versionCode,
                "installed", installed));
    }

    public void setUninstallStatus(String packageName, int versionCode) throws IOException {
        // The same endpoint as an install report, with installed false.
        setInstallStatus(packageName, versionCode, false);
    }

    /** The body at an absolute URL, or null when the server has none. */
    public byte[] downloadBytes(String url) throws IOException {
        // A malformed or non-HTTP URL gives null instead of an exception.
        HttpUrl httpUrl = HttpUrl.parse(url);
        if (httpUrl == null) {
            return null;
        }
        // An absolute URL, so base_url is not used and neither the device id nor the token is
        // sent.
        try (Response response = http.newCall(new Request.Builder().url(httpUrl).build()).execute()) {
            // Any non-2xx status gives null; try-with-resources closes the response either way.
            return response.isSuccessful() ? response.body().bytes() : null;
        }
    }

    private void keepTokens(LoginResult result, String email) {
        // expires_at is an absolute time in milliseconds: expires_in 3600 stores now plus
        // 3,600,000.
        prefs.edit()
                .putString("access_token", result.getAccessToken())
                .putString("refresh_token", result.getRefreshToken())
                .putLong("expires_at", System.currentTimeMillis() + result.getExpiresIn() * 1000)
                .putString("email", email)
                .apply();
    }

    /** Trades the refresh token for new tokens; false, and signed out, when the server refuses it. */
    private synchronized boolean refreshTokens() throws IOException {
        // Synchronized on the client, so parallel 401s refresh one after another, each reading the
        // refresh token the previous one stored.
        String refreshToken = prefs.getString("refresh_token", null);
        if (refreshToken == null) {
            return false;
        }
        FormBody form = new FormBody.Builder()
                .add("grant_type", "refresh_token")
                .add("refresh_token", refreshToken)
                .build();
        // false keeps a refused refresh from starting another refresh.
        LoginResult result = new LoginResult(execute(request("token").post(form), false));
        if (!result.getOperationResult().isSuccess()) {
            // After a refusal the following requests carry no Authorization header.
            logout();
            return false;
        }
        // The email stays as it was; only the tokens and expiry change.
        keepTokens(result, getEmail());
        return true;
    }

    private Request.Builder request(String path) throws IOException {
        // Path joining with or without a trailing slash: base "…/api" or "…/api/" with path
        // "token" both give "…/api/token".
        String base = prefs.getString("base_url", defaultBaseUrl);
        HttpUrl url = HttpUrl.parse(base.endsWith("/") ? base + path : base + "/" + path);
        if (url == null) {
            // An unparseable base URL fails the call before anything is sent.
            throw new IOException("bad store URL " + base);
        }
        Request.Builder builder = new Request.Builder().url(url)
                .header("X-Device-Id", prefs.getString("device_id", ""));
        String token = prefs.getString("access_token", null);
        if (token != null) {
            // Added only when signed in; execute relies on this header to decide whether a refresh
            // is worth trying.
            builder.header("Authorization", "Bearer " + token);
        }
        return builder;
    }

    private static JSONObject json(Object... keysAndValues) throws IOException {
        JSONObject json = new JSONObject();
        try {
            // Arguments come as key, value pairs: even indexes are String keys, odd ones their
            // values.
            for (int i = 0; i < keysAndValues.length; i += 2) {
                json.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        return json;
    }

    private JSONObject get(String path) throws IOException {
        // GET and POST calls both allow one refresh and retry on a 401.
        return execute(request(path), true);
    }

    private JSONObject post(String path, JSONObject body) throws IOException {
        return execute(request(path).post(RequestBody.create(JSON, body.toString())), true);
    }

    private JSONObject execute(Request.Builder builder, boolean refreshOnUnauthorized) throws IOException {
        Request request = builder.build();
        try (Response response = http.newCall(request).execute()) {
            // Retries only when all four hold: status 401, retry allowed, the request carried a
            // token, and the refresh succeeded.
            if (response.code() == 401 && refreshOnUnauthorized
                    && request.header("Authorization") != null && refreshTokens()) {
                // header replaces the old Authorization value; the retry passes false, so there is
                // at most one retry.
                return execute(builder.header("Authorization", "Bearer " + prefs.getString("access_token", null)), false);
            }
            ResponseBody body = response.body();
            try {
                // Any status with a JSON body is returned, not only 2xx; a null or empty body
                // fails to parse and becomes an IOException.
                return new JSONObject(body != null ? body.string() : "");
            } catch (JSONException e) {
                // The status code and URL are kept in the message for the log.
                throw new IOException("HTTP " + response.code() + " without JSON from " + request.url(), e);
            }
        }
    }
}
