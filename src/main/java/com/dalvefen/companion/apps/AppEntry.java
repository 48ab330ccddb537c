/*
 * Holds one app's configuration (display name, package name, rank and enabled flag) in a form that
 * can be sorted and sent through a Parcel. Equality and hashing use only name and package name, so
 * two entries for the same app with different rank or enabled state count as equal. Parcel writing
 * and the parcel constructor must keep the same field order.
 */
package com.dalvefen.companion.apps;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.core.util.ObjectsCompat;

/**
 * @brief Represents the configuration information for a specific app.
 */
public class AppEntry implements Comparable<AppEntry>, Parcelable {
    private String name;
    private int rank;
    private String packageName;
    private Boolean enabled;

    public AppEntry(String pName, String pPackageName, int pRank, boolean pEnabled) {
        name = pName;
        packageName = pPackageName;
        rank = pRank;
        enabled = pEnabled;
    }

    @Override
    public int compareTo(AppEntry that) {
        if (enabled && !that.enabled) {
            return -1;
        } else if (!enabled && that.enabled) {
            return 1;
        } else {
            return Integer.compare(that.rank, rank);
        }
    }

    public int getRank() {
        return rank;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object obj) {
        // An entry whose name or package name is null equals only itself, because of the check
        // below.
        if (obj == this) return true;

        if (!(obj instanceof AppEntry)) {
            return false;
        }

        AppEntry that = (AppEntry) obj;

        if (name == null && that.name != null) return false;
        if (name != null && that.name == null) return false;

        if (packageName == null && that.packageName != null) return false;
        if (packageName != null && that.packageName == null) return false;

        if (name == null || packageName == null) {
            return false;
        }

        return name.equals(that.name) &&
                packageName.equals(that.packageName);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so entries that are equal get the same
        // hash.
        return ObjectsCompat.hash(name, packageName);
    }

    @Override
    public int describeContents() {
        return 0;
    }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeInt(rank);
        dest.writeString(packageName);
        // Enabled is stored as one byte: 0 for false, 1 for true and 2 for null.
        if (enabled == null) {
            dest.writeByte((byte)2);
        } else {
            dest.writeByte((byte)(enabled ? 1 : 0));
        }
    }
    /**
     * Reads fields in exactly the order writeToParcel writes them, and turns byte 2 back into
     * null.
     */
    protected AppEntry(Parcel source) {
        name = source.readString();
        rank = source.readInt();
        packageName = source.readString();
        byte nullable = source.readByte();
        enabled = nullable == 2 ? null : (nullable != 0);
    }


    public static final Creator<AppEntry> CREATOR = new Creator<AppEntry>() {
        public AppEntry createFromParcel(Parcel in) {
            return new AppEntry(in);
        }

        public AppEntry[] newArray(int size) {
            return new AppEntry[size];
        }
    };
}
