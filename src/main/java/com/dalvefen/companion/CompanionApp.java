/*
 * Runs app-wide setup at startup and holds the shared state that the rest of the app reads through
 * static getters, which take any Context. In onCreate it tags crash reports with an install ID
 * kept in preferences, listens to the device connection manager, and builds LiveData for link
 * state, init data and heartbeat status. On each connected session it sends the phone's details
 * and the gzip_ble flag, asks for the device's capability list (cached in preferences), and
 * enables SendURLActivity; on disconnect that component goes back to its manifest default.
 * Link-state changes drive cleanup, and AMSServerService is bound while a session is connected.
 * Order in onCreate matters: deviceManager must exist before LinkStateLiveData, and linkState
 * before the init and status LiveData that observe it.
 */
package com.dalvefen.companion;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import adb.UsbAdbConnection;

import app.device.connection.DeviceStore;
import app.device.connection.manager.AppManagerClient;
import app.device.connection.manager.AppManagerResultCallback;
import app.device.connection.manager.AppManagerSession;

import com.amazon.identity.auth.device.api.workflow.ListenerNotFoundException;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.dalvefen.companion.ams.AMSServerService;
import com.dalvefen.companion.apps.store.ApiClient;
import com.dalvefen.companion.connection.CryptoUtils;
import com.dalvefen.companion.input.KeyboardReceiver;
import com.dalvefen.companion.url.SendURLActivity;

import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

public class CompanionApp extends Application {
    /**
     * Set by serviceConnection when a binding succeeds, and cleared to null when the service
     * disconnects.
     */
    AMSServerService amsService;
    /**
     * True only while bound to a service that did not report itself disabled; it stops
     * bindAmsService from binding twice and tells onDisconnected whether there is anything to
     * unbind.
     */
    boolean connected;
    private LiveData<DeviceStatus> statusData;
    private InitData.InitDataLiveData initData;
    private LiveData<LinkState> linkState;
    private AppManagerClient deviceManager;
    private UsbAdbConnection.Monitor usbAdbConnection;
    /**
     * Preferences file "CAPABILITIES", whose string set is stored under "CAPS"; it is assigned in
     * onCreate before loadCapabilities reads it.
     */
    private SharedPreferences capabilityPrefs;
    private boolean compressionEnabled = false;
    /**
     * Written only through postValue, which delivers on the main thread later, so a getValue right
     * after a post can still return the older array.
     */
    private final MutableLiveData<String[]> capabilities = new MutableLiveData<>();

    private final AppManagerClient.ConnectionListenerAdapter deviceListener = new AppManagerClient.ConnectionListenerAdapter() {
        @Override
        public void onConnected(AppManagerSession session) {
            if (session != null) {
                // The phone announces its Bluetooth adapter name, its OS, the current time in
                // milliseconds and its time zone ID, and it always sends gzip_ble as true.
                Intent intent = new Intent("com.dalvefen.connectivity.action.INIT_DATA");
                intent.putExtra("name", BluetoothAdapter.getDefaultAdapter().getName());
                intent.putExtra("os", "Android");
                intent.putExtra("time", System.currentTimeMillis());
                intent.putExtra("timezone", TimeZone.getDefault().getID());
                intent.putExtra("gzip_ble", true);
                deviceManager.sendIntent(session, intent);
                // Capabilities are requested again on every connect, so the cached set is
                // refreshed once per session.
                requestCapabilities(session);
                setSendUrlEnabled(true);
            } else {
                // A null session skips the handshake and leaves the SendURLActivity setting as it
                // was.
                Log.d("CompanionApp", "device is null");
            }
        }

        @Override
        public void onDisconnected(AppManagerSession session) {
            setSendUrlEnabled(false);
        }
    };
    private void clearCapabilities() {
        capabilityPrefs.edit().clear().apply();
    }

    /**
     * Enabling sets the component state explicitly, while disabling returns it to
     * COMPONENT_ENABLED_STATE_DEFAULT, which is whatever the manifest declares; DONT_KILL_APP
     * keeps the running process alive through the change.
     */
    private void setSendUrlEnabled(boolean enabled) {
        ComponentName componentName = new ComponentName(this, SendURLActivity.class);
        if (enabled) {
            getPackageManager().setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        } else {
            getPackageManager().setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, PackageManager.DONT_KILL_APP);
        }
    }

    /**
     * Derives a three-valued state from deviceManager on each connection callback. The constructor
     * computes the first value before it registers, so a value exists before any observer
     * attaches, and deviceManager must already be assigned.
     */
    private class LinkStateLiveData extends LiveData<LinkState> implements AppManagerClient.ConnectionListener {
        private LinkStateLiveData() {
            updateState();
            deviceManager.addListener(this);
        }

        @Override
        public void onSessionClosed(AppManagerSession session) {
        }

        @Override
        public void onSessionUpdated(AppManagerSession session) {
            updateState();
        }

        @Override
        public void onStatusChanged(long timestamp) {
            updateState();
        }

        @Override
        public void onConnected(AppManagerSession device) {
            updateState();
            // bindAmsService repeats the connected check itself, so calling it on every connect is
            // harmless once the service is bound.
            bindAmsService();
        }

        /**
         * Drops repeated values, so observers such as onLinkStateChanged fire only on real
         * transitions; for example, several status callbacks in a row while CONNECTED notify
         * nobody.
         */
        @Override
        protected void setValue(LinkState value) {
            if (getValue() != value) {
                super.setValue(value);
            }
        }

        /**
         * Connected is checked first, so a device that is both connected and linked reports
         * CONNECTED.
         */
        private void updateState() {
            if (deviceManager.isConnected()) {
                setValue(LinkState.CONNECTED);
            } else if (deviceManager.isLinked()) {
                setValue(LinkState.LINKED);
            } else {
                setValue(LinkState.NOT_LINKED);
            }
        }

        @Override
        public void onDisconnected(AppManagerSession device) {
            updateState();
            // Any exception from unbindService is swallowed, and in that case connected stays
            // true.
            if (CompanionApp.this.connected) {
                try {
                    unbindService(serviceConnection);
                    CompanionApp.this.connected = false;
                } catch (Exception exception) {
                }
            }
        }
    }

    /**
     * The request is addressed to a fixed package. Only result code 1 counts as success; any other
     * code logs and leaves both the LiveData and the cache untouched.
     */
    private void requestCapabilities(AppManagerSession appManagerSession) {
        Intent intent = new Intent("com.dalvefen.connectivity.action.GET_CAPABILITIES");
        intent.setPackage("com.dalvefen.hud.connectivity");
        this.deviceManager.sendRequest(appManagerSession, intent, new AppManagerResultCallback() {
            @Override
            public void onResult(Context context, Intent intent) {
                int resultCode = getResultCode();
                if (resultCode != 1) {
                    Log.e("CompanionApp", "failed to get device capabilities, rc=" + resultCode);
                    return;
                }
                // A null array still writes an empty set to the cache but does not post.
                // Duplicates collapse only in the cache: {"a","b","a"} posts three entries and
                // stores two.
                Bundle resultExtras = getResultExtras(true);
                HashSet<String> hashSet = new HashSet<>();
                String[] received = resultExtras.getStringArray("CAPABILITIES");
                if (received != null) {
                    capabilities.postValue(received);
                    Collections.addAll(hashSet, received);
                }
                SharedPreferences.Editor edit = CompanionApp.this.capabilityPrefs.edit();
                edit.putStringSet("CAPS", hashSet);
                edit.apply();
            }
        });
    }

    /**
     * Scans the current array for an exact, case-sensitive match, and returns false while the
     * value is null, which is the case before the first post lands and after an unlink.
     */
    public boolean hasCapability(String capability) {
        String[] values = this.capabilities.getValue();
        if (values == null) {
            return false;
        }
        for (String value : values) {
            if (value.equals(capability)) {
                return true;
            }
        }
        return false;
    }

    /**
     * An empty cache posts an empty array rather than null. Entries come back in HashSet order,
     * not the order the device sent.
     */
    private void loadCapabilities() {
        Set<String> stringSet = this.capabilityPrefs.getStringSet("CAPS", new HashSet<>());
        this.capabilities.postValue(stringSet.toArray(new String[0]));
    }

    /**
     * Each static getter throws on a null context and casts the application context, so it works
     * only where the Application class is CompanionApp.
     */
    public static LiveData<InitData> getInitDataLiveData(Context context) {
        Objects.requireNonNull(context);
        return ((CompanionApp) context.getApplicationContext()).getInitData();
    }

    public static LiveData<LinkState> getLinkStateLiveData(Context context) {
        Objects.requireNonNull(context);
        return ((CompanionApp) context.getApplicationContext()).getLinkState();
    }

    public static LiveData<DeviceStatus> getStatusLiveData(Context context) {
        Objects.requireNonNull(context);
        return ((CompanionApp) context.getApplicationContext()).getStatusData();
    }

    public LiveData<DeviceStatus> getStatusData() {
        return statusData;
    }

    public LiveData<String[]> getCapabilities() {
        return capabilities;
    }

    private void clearPhotoDatabase() {
        com.dalvefen.companion.photos.database.MediaRepository.getInstance(this).clearCache();
    }

    public LiveData<InitData> getInitData() {
        return initData;
    }

    /**
     * Each change is written once: for example, with the flag false, an incoming true flips it and
     * writes true, and later true values write nothing.
     */
    private void onInitDataChanged(InitData initData) {
        // compressionEnabled starts false, like the cached InitData, so DeviceStore is written only
        // when the flag actually changes.
        if (this.compressionEnabled != initData.isGzipBle()) {
            // This line is reached only when the flag differs, so toggling it sets it to
            // initData.isGzipBle().
            this.compressionEnabled ^= true;
            new DeviceStore(this).setCompressionEnabled(this.compressionEnabled);
        }
    }

    /** The glasses on the USB port, for the screen mirror; watched from the first call on. */
    public LiveData<UsbAdbConnection> getUsbAdbConnection() {
        // Created lazily on first use and kept for the life of the application.
        if (usbAdbConnection == null) {
            usbAdbConnection = new UsbAdbConnection.Monitor(this);
        }
        return usbAdbConnection;
    }

    public LiveData<LinkState> getLinkState() {
        return linkState;
    }

    /**
     * CONNECTED needs no handling here, and LINKED only resets the keyboard state.
     */
    private void onLinkStateChanged(LinkState state) {
        switch (state) {
            case NOT_LINKED:
                CryptoUtils.deleteIdentityStore(this);
                // Only the photo cache is cleared on a new thread; every other step runs on the
                // caller's thread.
                new Thread(() -> clearPhotoDatabase()).start();
                ApiClient.getInstance(this).logout();
                KeyboardReceiver.resetState(getApplicationContext());
                clearCapabilities();
                // Posting null rather than an empty array makes hasCapability return false until
                // the next successful request.
                capabilities.postValue(null);
                break;
            case LINKED:
                KeyboardReceiver.resetState(getApplicationContext());
                break;
        }
    }

    /**
     * Null names are ignored. The name is saved by syncing it to the stored device entry, since
     * the init-data cache keeps only build and serial.
     */
    public void setDeviceName(String name) {
        this.initData.setName(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        SharedPreferences sharedPreferences = getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE);
        String uuid;
        // The ID is created once and persisted, so crash reports from the same install share it
        // across launches.
        if (sharedPreferences.contains("UUID")) {
            uuid = sharedPreferences.getString("UUID", "");
        } else {
            uuid = UUID.randomUUID().toString();
            sharedPreferences.edit().putString("UUID", uuid).apply();
        }
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.setUserId(uuid);
        crashlytics.sendUnsentReports();
        crashlytics.setCrashlyticsCollectionEnabled(true);
        this.deviceManager = AppManagerClient.getInstance(this);
        this.deviceManager.addListener(this.deviceListener);
        this.linkState = new LinkStateLiveData();
        this.initData = new InitData.InitDataLiveData(this);
        this.statusData = new DeviceStatus.StatusLiveData(this);
        this.capabilityPrefs = getSharedPreferences("CAPABILITIES", Context.MODE_PRIVATE);
        // capabilityPrefs must be assigned before this line.
        loadCapabilities();
        // observeForever delivers the current value at once. The cached InitData has gzipBle
        // false, which matches compressionEnabled, so nothing is written at startup.
        this.initData.observeForever((data) -> onInitDataChanged(data));
        // This also fires at once, so launching while NOT_LINKED runs the whole unlink cleanup
        // again.
        this.linkState.observeForever((state) -> onLinkStateChanged(state));
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.dalvefen.keyboard.START_INPUT");
        intentFilter.addAction("com.dalvefen.keyboard.END_INPUT");
        // The receiver stays registered for the life of the process and handles the start-input
        // and end-input actions.
        registerNotExported(this, new KeyboardReceiver(), intentFilter);
        Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        // A ListenerNotFoundException is only logged and never reaches the previous handler. Other
        // throwables are forwarded, and if no handler was installed before, they are dropped.
        Thread.setDefaultUncaughtExceptionHandler((thread, th) -> {
            if (th instanceof ListenerNotFoundException) {
                Log.e("CompanionApp", "ListenerNotFoundException swallowed");
            } else if (defaultUncaughtExceptionHandler != null) {
                defaultUncaughtExceptionHandler.uncaughtException(thread, th);
            }
        });
    }

    /**
     * If the bound service reports itself disabled, it is unbound at once and connected stays
     * false; amsService still points at it until onServiceDisconnected runs.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            CompanionApp.this.connected = false;
            CompanionApp.this.amsService = null;
        }

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            CompanionApp.this.amsService = ((AMSServerService.LocalBinder) iBinder).getService();
            if (CompanionApp.this.amsService.isDisabled()) {
                CompanionApp.this.unbindService(CompanionApp.this.serviceConnection);
            } else {
                CompanionApp.this.connected = true;
            }
        }
    };

    /**
     * Binds only if the app is not already bound, a session is connected and notifications are
     * enabled. Nothing here retries later, for example when notifications are turned on after the
     * connect.
     */
    public void bindAmsService() {
        if (!this.connected && this.deviceManager.isConnected() && NotificationManagerCompat.from(this).areNotificationsEnabled()) {
            Intent serviceIntent = new Intent(this, AMSServerService.class);
            bindService(serviceIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /** A receiver for this app's own broadcasts only; the flag for that exists from API 33. */
    public static void registerNotExported(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        // RECEIVER_NOT_EXPORTED exists only from API 33, so older versions use the plain overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    /**
     * Order goes from least to most connected, matching the checks in updateState.
     */
    public enum LinkState {
        NOT_LINKED,
        LINKED,
        CONNECTED
    }
}
