package standin;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;

import app.device.connection.Glasses;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in glasses, app manager part (package com.dalvefen.hud.appmanager on the glasses): the
 * installed apps with their icons (from installed_apps.json beside this file), answered to GET_APPS
 * and GET_ICON; LAUNCH_APP brings an installed app to the front; UNINSTALL_APP removes a non-system
 * app; INSTALL_APP downloads the package at the intent's URL (from the store stand-in), reporting
 * INSTALL_PROGRESS (DOWNLOADING with the fraction read, INSTALLING, COMPLETE or FAILED) to the
 * phone, installs it and sends APPS_CHANGED; CANCEL_INSTALL stops a download under way.
 */
public class AppManagerService {
    public static final String GET_APPS = "com.dalvefen.apps.action.GET_APPS";
    public static final String GET_ICON = "com.dalvefen.apps.action.GET_ICON";
    public static final String LAUNCH_APP = "com.dalvefen.apps.action.LAUNCH_APP";
    public static final String UNINSTALL_APP = "com.dalvefen.apps.action.UNINSTALL_APP";
    public static final String INSTALL_APP = "com.dalvefen.apps.action.INSTALL_APP";
    public static final String CANCEL_INSTALL = "com.dalvefen.apps.action.CANCEL_INSTALL";
    public static final String INSTALL_PROGRESS = "com.dalvefen.apps.action.INSTALL_PROGRESS";
    public static final String APPS_CHANGED = "com.dalvefen.apps.action.APPS_CHANGED";
    private static final String PACKAGE = "com.dalvefen.hud.appmanager";

    private final Glasses glasses;
    private final Handler main = new Handler(Looper.getMainLooper());
    /** Installed apps by package: package, name, versionCode, versionName, system, tintIcon, launchable. */
    private final Map<String, JSONObject> installed = new LinkedHashMap<>();
    private final Map<String, byte[]> icons = new LinkedHashMap<>();
    /** Installs under way: package -> status. */
    private final Map<String, String> installs = new LinkedHashMap<>();
    private final long stepMs;
    private String foreground;

    private AppManagerService(Glasses glasses) throws IOException, JSONException {
        this.glasses = glasses;
        File dir = new File("stubs/device/standin");
        JSONObject data = new JSONObject(new String(Files.readAllBytes(new File(dir, "installed_apps.json").toPath()),
                StandardCharsets.UTF_8));
        stepMs = data.optLong("install_step_ms", 40);
        JSONArray apps = data.getJSONArray("apps");
        for (int i = 0; i < apps.length(); i++) {
            JSONObject app = apps.getJSONObject(i);
            installed.put(app.getString("package"), app);
            icons.put(app.getString("package"), Files.readAllBytes(new File(dir, app.getString("icon")).toPath()));
        }
    }

    /** Answers the app manager's actions on the glasses from a new service. */
    public static AppManagerService register(Glasses glasses) {
        try {
            AppManagerService service = new AppManagerService(glasses);
            glasses.on(GET_APPS, intent -> service.getApps());
            glasses.on(GET_ICON, intent -> service.getIcon(intent.getStringExtra("package")));
            glasses.on(LAUNCH_APP, intent -> service.launch(intent.getStringExtra("package")));
            glasses.on(UNINSTALL_APP, intent -> service.uninstall(intent.getStringExtra("package")));
            glasses.on(CANCEL_INSTALL, intent -> service.cancel(intent.getStringExtra("package")));
            glasses.on(INSTALL_APP, intent -> service.install(intent.getStringExtra("package"), intent.getStringExtra("url")));
            return service;
        } catch (IOException | JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized boolean isInstalled(String packageName) {
        return installed.containsKey(packageName);
    }

    /** The app launched last, or null. */
    public synchronized String foreground() {
        return foreground;
    }

    private synchronized Glasses.Result getApps() {
        List<Parcelable> apps = new ArrayList<>();
        for (JSONObject app : installed.values()) {
            Bundle b = new Bundle();
            b.putString("package", app.optString("package"));
            b.putString("name", app.optString("name"));
            b.putInt("versionCode", app.optInt("versionCode"));
            b.putString("versionName", app.optString("versionName"));
            b.putBoolean("system", app.optBoolean("system"));
            b.putBoolean("tintIcon", app.optBoolean("tintIcon"));
            b.putBoolean("launchable", app.optBoolean("launchable"));
            apps.add(b);
        }
        Bundle states = new Bundle();
        for (Map.Entry<String, String> install : installs.entrySet()) {
            states.putString(install.getKey(), install.getValue());
        }
        Bundle extras = new Bundle();
        extras.putParcelableArray("apps", apps.toArray(new Parcelable[0]));
        extras.putBundle("installs", states);
        return new Glasses.Result(1, extras);
    }

    private synchronized Glasses.Result getIcon(String packageName) {
        byte[] icon = icons.get(packageName);
        if (!installed.containsKey(packageName) || icon == null) {
            return new Glasses.Result(0);
        }
        Bundle extras = new Bundle();
        extras.putByteArray("icon", icon);
        return new Glasses.Result(1, extras);
    }

    private synchronized Glasses.Result launch(String packageName) {
        JSONObject app = installed.get(packageName);
        if (app == null || !app.optBoolean("launchable")) {
            return new Glasses.Result(0);
        }
        foreground = packageName;
        return new Glasses.Result(1);
    }

    private Glasses.Result uninstall(String packageName) {
        synchronized (this) {
            JSONObject app = installed.get(packageName);
            if (app == null || app.optBoolean("system")) {
                return new Glasses.Result(0);
            }
            installed.remove(packageName);
            icons.remove(packageName);
        }
        main.post(() -> glasses.broadcast(new Intent(APPS_CHANGED).putExtra(Glasses.EXTRA_SENDING_PACKAGE, PACKAGE)));
        return new Glasses.Result(1);
    }

    private synchronized Glasses.Result cancel(String packageName) {
        String status = installs.get(packageName);
        if (!"DOWNLOADING".equals(status) && !"PAUSED".equals(status)) {
            return new Glasses.Result(0);
        }
        installs.remove(packageName);
        return new Glasses.Result(1);
    }

    private synchronized Glasses.Result install(String packageName, String url) {
        if (packageName == null || url == null || installs.containsKey(packageName)) {
            return new Glasses.Result(0);
        }
        installs.put(packageName, "DOWNLOADING");
        new Thread(() -> download(packageName, url), "glasses-install").start();
        return new Glasses.Result(1);
    }

    /** Off the main looper: reads the package in steps, then installs it unless it was canceled. */
    private void download(String packageName, String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            if (connection.getResponseCode() != 200) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            int length = connection.getContentLength();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[Math.max(1, length / 4 + 1)];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                    if (!stillInstalling(packageName)) {
                        return;
                    }
                    progress(packageName, "DOWNLOADING", length > 0 ? bytes.size() / (float) length : 0f);
                    Thread.sleep(stepMs);
                }
            }
            JSONObject app = new JSONObject(bytes.toString("UTF-8"));
            if (!packageName.equals(app.getString("package"))) {
                throw new IOException("package " + app.getString("package") + " at " + url);
            }
            synchronized (this) {
                if (!stillInstalling(packageName)) {
                    return;
                }
                installs.put(packageName, "INSTALLING");
            }
            progress(packageName, "INSTALLING", 1f);
            Thread.sleep(stepMs);
            synchronized (this) {
                installs.remove(packageName);
                icons.put(packageName, Base64.getDecoder().decode(app.getString("icon")));
                installed.put(packageName, new JSONObject().put("package", packageName).put("name", app.getString("name"))
                        .put("versionCode", app.getInt("versionCode")).put("versionName", app.optString("versionName"))
                        .put("launchable", true));
            }
            progress(packageName, "COMPLETE", 1f);
            main.post(() -> glasses.broadcast(new Intent(APPS_CHANGED).putExtra(Glasses.EXTRA_SENDING_PACKAGE, PACKAGE)));
        } catch (Exception e) {
            synchronized (this) {
                installs.remove(packageName);
            }
            progress(packageName, "FAILED", 0f);
        }
    }

    private synchronized boolean stillInstalling(String packageName) {
        return installs.containsKey(packageName);
    }

    private void progress(String packageName, String status, float progress) {
        Intent intent = new Intent(INSTALL_PROGRESS)
                .putExtra(Glasses.EXTRA_SENDING_PACKAGE, PACKAGE)
                .putExtra("package", packageName)
                .putExtra("status", status)
                .putExtra("progress", progress);
        main.post(() -> glasses.broadcast(intent));
    }
}
