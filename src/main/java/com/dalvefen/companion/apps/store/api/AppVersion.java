/*
 * Holds one app version's id and code, filled from JSON or rebuilt from a Parcel; missing keys and
 * a null JSON object both leave the values at zero.
 */
package com.dalvefen.companion.apps.store.api;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class AppVersion implements Parcelable {
    private long appVersionId;
    private int appVersionCode;

    public long getAppVersionId() {
        return appVersionId;
    }
    public int getAppVersionCode() {
        return appVersionCode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor: the long id first, then the int code.
        dest.writeLong(appVersionId);
        dest.writeInt(appVersionCode);
    }

    AppVersion(JSONObject json) {
        if(json != null) {
            appVersionId = json.optLong("app_version_id");
            appVersionCode = json.optInt("app_version_code", 0);
        }
    }

    private AppVersion(Parcel src) {
        appVersionId = src.readLong();
        appVersionCode = src.readInt();
    }

    /**
     * Used by AppInfo's createTypedArray to rebuild its versions array.
     */
    public static final Creator<AppVersion> CREATOR = new Creator<AppVersion>() {
        @Override
        public AppVersion createFromParcel(Parcel source) {
            return new AppVersion(source);
        }

        @Override
        public AppVersion[] newArray(int size) {
            return new AppVersion[size];
        }
    };
}
