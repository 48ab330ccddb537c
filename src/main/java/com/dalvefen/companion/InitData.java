/*
 * Keeps what the device reports over the INIT_DATA broadcast (name, build number, serial and the
 * gzip_ble flag) as app-wide LiveData. At construction InitDataLiveData publishes a value rebuilt
 * from a preferences cache (build and serial) and the single stored Device's name, then listens
 * for broadcasts and resets to an empty value whenever the link becomes NOT_LINKED. Every publish
 * through the overridden setValue also saves build and serial and copies a non-null name into the
 * stored Device when exactly one exists; loadCached alone bypasses this. The static helpers read
 * the current value and return 0 or null when it is missing.
 */
package com.dalvefen.companion;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import androidx.lifecycle.LiveData;

import app.device.connection.Device;
import app.device.connection.DeviceStore;

import java.util.List;
import java.util.Objects;

public class InitData {
    private String name;
    private long build;
    private String serial;
    private boolean gzipBle;

    /**
     * Returns 0 when the context or the current value is missing.
     */
    public static long getBuild(Context context) {
        InitData data = getInitData(context);
        return data != null ? data.getBuild() : 0;
    }

    private static InitData getInitData(Context context) {
        return context != null ? CompanionApp.getInitDataLiveData(context).getValue() : null;
    }

    public static String getSerial(Context context) {
        InitData data = getInitData(context);
        return data != null ? data.getSerial() : null;
    }

    public long getBuild() {
        return build;
    }

    public String getName() {
        return name;
    }

    public String getSerial() {
        return serial;
    }

    /**
     * Read by CompanionApp.onInitDataChanged to update DeviceStore.
     */
    public boolean isGzipBle() { return gzipBle;}

    /**
     * Leaves every field null, 0 or false; used for the unlink reset.
     */
    private InitData() {
    }

    private InitData(String name, long build, String serial, boolean useCompression) {
        this.name = name;
        this.build = build;
        this.serial = serial;
        this.gzipBle = useCompression;
    }

    /**
     * Requires app.getLinkState() to be set already, and the cache is loaded before the receiver
     * and the observer are registered.
     */
    static class InitDataLiveData extends LiveData<InitData> {

        InitDataLiveData(CompanionApp app) {
            this.app = app;
            prefs = app.getSharedPreferences("init_data", Context.MODE_PRIVATE);
            loadCached();
            CompanionApp.registerNotExported(app, receiver, new IntentFilter("com.dalvefen.connectivity.action.INIT_DATA"));
            // The current state is delivered at once, so starting while NOT_LINKED replaces the
            // cached value and clears the saved build and serial straight away.
            app.getLinkState().observeForever(this::onLinkStateChanged);
        }

        private void onLinkStateChanged(CompanionApp.LinkState state) {
            if (state == CompanionApp.LinkState.NOT_LINKED) {
                // Unlinking publishes an empty value, and through setValue this also saves build 0 and a
                // null serial.
                setValue(new InitData());
            }
        }

        private BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String name = intent.getStringExtra("name");
                // The build arrives as a decimal string. A missing or non-numeric value gives 0:
                // for example, "1234" becomes 1234 and "abc" becomes 0.
                long build = 0;
                try {
                    build = Long.parseLong(intent.getStringExtra("build"), 10);
                } catch (NumberFormatException e) {
                }
                String serial = intent.getStringExtra("serial");
                boolean gzipBle = intent.getBooleanExtra("gzip_ble", false);
                setValue(new InitData(name, build, serial, gzipBle));
            }
        };
        private SharedPreferences prefs;
        private CompanionApp app;

        private void loadCached() {
            String name = readCachedName();
            long build = prefs.getLong("build", 0);
            String serial = prefs.getString("serial", null);
            // super.setValue skips saving and name sync because these values just came from storage;
            // gzipBle is not cached and starts false.
            super.setValue(new InitData(name, build, serial, false));
        }

        /**
         * The name is only taken when exactly one device is stored; zero or several give null.
         */
        private String readCachedName() {
            DeviceStore devices = new DeviceStore(app);
            List<Device> list = devices.findAll();
            if (list.size() == 1) {
                return list.get(0).getName();
            }
            return null;
        }

        /**
         * Ignores null names and unchanged names. The current object is changed in place before it
         * is republished, so any holder of the earlier value sees the new name too.
         */
        void setName(String name) {
            if (name == null) {
                return;
            }
            InitData data = Objects.requireNonNull(getValue());
            if (!name.equals(data.name)) {
                data.name = name;
                setValue(data);
            }
        }

        /**
         * Writes only when exactly one device is stored and its name differs, so repeated
         * publishes with the same name cost a lookup but no update.
         */
        private void syncDeviceName(InitData data) {
            if (data.getName() == null) {
                return;
            }
            DeviceStore devices = new DeviceStore(app);
            List<Device> list = devices.findAll();
            if (list.size() == 1) {
                Device device = list.get(0);
                if (!data.getName().equals(device.getName())) {
                    device.setName(data.getName());
                    devices.update(device);
                }
            }
        }

        /**
         * Name and gzipBle are not stored. Passing a null serial to putString removes the key, and
         * getString then returns its default of null.
         */
        private void saveInitData(InitData data) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong("build", data.getBuild());
            editor.putString("serial", data.getSerial());
            editor.apply();
        }

        /**
         * Observers get the new value first, then it is persisted and the name is synced, all on
         * the same call.
         */
        @Override
        protected void setValue(InitData data) {
            super.setValue(data);
            saveInitData(data);
            syncDeviceName(data);
        }
    }
}
