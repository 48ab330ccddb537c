/*
 * Holds one snapshot of the device's heartbeat: storage use, battery level and charging state, and
 * Wi-Fi state. StatusLiveData builds a fresh snapshot from each HEARTBEAT_INFO broadcast, ignores
 * heartbeats older than the last one it accepted, and sets null whenever the link leaves
 * CONNECTED. The static helpers read the app-wide current snapshot and return 0, null or false
 * when the context or the snapshot is missing, so callers cannot tell "no data" from a real zero.
 * Instance methods derive percentages and free space from the raw byte counts.
 */
package com.dalvefen.companion;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.lifecycle.LiveData;

public class DeviceStatus {
    private long internalUsedBytes;
    private long internalTotalBytes;
    private long externalUsedBytes;
    private long externalTotalBytes;
    private float batteryLevel;
    private boolean batteryCharging;
    private boolean wifiEnabled;
    private String wifiSsid;
    private int wifiRssi;
    private String wifiSecurity;

    /**
     * Every static helper below goes through getStatus and falls back to 0, null or false.
     */
    public static int getWifiRssi(Context context) {
        DeviceStatus info = getStatus(context);
        return info != null ? info.getWifiRssi() : 0;
    }

    public static String getWifiSsid(Context context) {
        DeviceStatus info = getStatus(context);
        return info != null ? info.getWifiSsid() : null;
    }

    public static String getWifiSecurity(Context context) {
        DeviceStatus info = getStatus(context);
        return info != null ? info.getWifiSecurity() : null;
    }

    public static boolean hasExternalStorage(Context context) {
        DeviceStatus info = getStatus(context);
        return info != null && info.hasExternalStorage();
    }

    public static boolean hasWifiSsid(Context context) {
        DeviceStatus info = getStatus(context);
        return info != null && info.hasWifiSsid();
    }

    public static boolean isWifiEnabled(Context context) {
        DeviceStatus info = getStatus(context);
        return info != null && info.isWifiEnabled();
    }

    public static int getBatteryPercent(Context context) {
        DeviceStatus info = getStatus(context);
        return info != null ? info.getBatteryPercent() : 0;
    }

    public static long getExternalFreeBytes(Context context) {
        DeviceStatus info = getStatus(context);
        return info != null ? info.getExternalFreeBytes() : 0;
    }

    public static long getExternalTotalBytes(Context context) {
        DeviceStatus info = getStatus(context);
        return info != null ? info.getExternalTotalBytes() : 0;
    }

    public static long getInternalFreeBytes(Context context) {
        DeviceStatus info = getStatus(context);
        return info != null ? info.getInternalFreeBytes() : 0;
    }

    public static long getInternalTotalBytes(Context context) {
        DeviceStatus info = getStatus(context);
        return info != null ? info.getInternalTotalBytes() : 0;
    }

    /**
     * A null context gives null instead of throwing inside CompanionApp's getter.
     */
    private static DeviceStatus getStatus(Context context) {
        return context != null ? CompanionApp.getStatusLiveData(context).getValue() : null;
    }

    /**
     * Wi-Fi off gives the "off" string; Wi-Fi on with a null or empty SSID gives "on"; otherwise
     * the SSID itself is returned.
     */
    public String getWifiStatusText(Context context) {
        if (!isWifiEnabled()) {
            return context.getString(R.string.off);
        } else if (!hasWifiSsid()) {
            return context.getString(R.string.on);
        } else {
            return getWifiSsid();
        }
    }

    public int getWifiRssi() {
        return wifiRssi;
    }

    public String getWifiSsid() {
        return wifiSsid;
    }

    public String getWifiSecurity() {
        return wifiSecurity;
    }

    /**
     * A total of zero, which is also what a heartbeat without that extra produces, means there is
     * no external storage.
     */
    public boolean hasExternalStorage() {
        return getExternalTotalBytes() > 0;
    }

    public boolean hasInternalStorage() {
        return getInternalTotalBytes() > 0;
    }

    public boolean isBatteryCharging() {
        return batteryCharging;
    }

    public boolean hasWifiSsid() {
        return getWifiSsid() != null && !getWifiSsid().isEmpty();
    }

    public boolean isWifiEnabled() {
        return wifiEnabled;
    }

    public float getBatteryLevel() {
        return batteryLevel;
    }

    /**
     * Treats the level as a fraction from 0 to 1: for example, 0.456 becomes 46.
     */
    public int getBatteryPercent() {
        return Math.round(getBatteryLevel() * 100);
    }

    /**
     * The guard avoids dividing by zero. For example, 3 bytes used of 8 gives 37.5, which rounds
     * to 38.
     */
    public int getExternalUsedPercent() {
        return hasExternalStorage() ? (int) Math.round(
                ((double) getExternalUsedBytes() / getExternalTotalBytes()) * 100
        ) : 0;
    }

    /**
     * No clamping is applied, so the result is negative whenever used is larger than total.
     */
    public long getExternalFreeBytes() {
        return getExternalTotalBytes() - getExternalUsedBytes();
    }

    public long getExternalTotalBytes() {
        return externalTotalBytes;
    }

    public long getExternalUsedBytes() {
        return externalUsedBytes;
    }

    public int getInternalUsedPercent() {
        return hasInternalStorage() ? (int) Math.round(
                ((double) getInternalUsedBytes() / getInternalTotalBytes()) * 100
        ) : 0;
    }

    public long getInternalFreeBytes() {
        return getInternalTotalBytes() - getInternalUsedBytes();
    }

    public long getInternalTotalBytes() {
        return internalTotalBytes;
    }

    public long getInternalUsedBytes() {
        return internalUsedBytes;
    }

    /**
     * Only StatusLiveData creates instances, and it fills the fields directly.
     */
    private DeviceStatus() {
    }

    /**
     * Requires app.getLinkState() to be set already, because the constructor observes it.
     */
    static class StatusLiveData extends LiveData<DeviceStatus> {
        /**
         * Timestamp of the last accepted heartbeat; 0 means the next one is accepted whatever its
         * time.
         */
        private long lastTime;

        StatusLiveData(CompanionApp app) {
            CompanionApp.registerNotExported(app, receiver, new IntentFilter("com.dalvefen.settings.action.HEARTBEAT_INFO"));
            // observeForever delivers the current state at once, so a link that is not CONNECTED
            // at startup leaves the value null.
            app.getLinkState().observeForever(this::onLinkStateChanged);
        }

        private void onLinkStateChanged(CompanionApp.LinkState state) {
            // LINKED and NOT_LINKED both clear the snapshot.
            if (state != CompanionApp.LinkState.CONNECTED) {
                // Reset so the next heartbeat is accepted regardless of its time.
                lastTime = 0;
                setValue(null);
            }
        }

        private BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                long time = intent.getLongExtra("TIME", 0);
                // The comparison is strict, so a heartbeat with the same time replaces the
                // snapshot. A heartbeat without TIME reads as 0 and is accepted only while
                // lastTime is 0.
                if (time < lastTime) {
                    return;
                }
                lastTime = time;
                // Missing numeric extras become 0 or false, and missing strings become null.
                DeviceStatus status = new DeviceStatus();
                status.internalTotalBytes = intent.getLongExtra("INTERNAL_STORAGE_TOTAL", 0L);
                status.internalUsedBytes = intent.getLongExtra("INTERNAL_STORAGE_USED", 0L);
                status.externalTotalBytes = intent.getLongExtra("EXTERNAL_STORAGE_TOTAL", 0L);
                status.externalUsedBytes = intent.getLongExtra("EXTERNAL_STORAGE_USED", 0L);
                status.batteryLevel = intent.getFloatExtra("BATTERY_LEVEL", 0f);
                status.batteryCharging = intent.getBooleanExtra("BATTERY_CHARGING", false);
                status.wifiEnabled = intent.getBooleanExtra("WIFI_ENABLED", false);
                status.wifiSsid = intent.getStringExtra("WIFI_SSID");
                status.wifiRssi = intent.getIntExtra("WIFI_RSSI", 0);
                status.wifiSecurity = intent.getStringExtra("WIFI_SECURITY");
                setValue(status);
            }
        };
    }
}
