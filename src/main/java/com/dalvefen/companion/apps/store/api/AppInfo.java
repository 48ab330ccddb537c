/*
 * Models one store app as read from JSON, and lets it be sorted by name and passed between Android
 * components through a Parcel. The JSON constructor fills in defaults for missing keys and builds
 * nested AppVersion objects for the version list and the latest version. The Parcel constructor
 * rebuilds the same state field by field. The locked flag is never read from JSON; the list
 * response that creates the object sets it afterwards.
 */
package com.dalvefen.companion.apps.store.api;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppInfo implements Parcelable, Comparable<AppInfo> {
    private long id;
    private String name;
    private String developerCompanyName;
    private String description;
    private String icon;
    private long appVersionId;
    private String packageName;
    private int appVersionCode;
    private boolean downloaded;
    private boolean featured;
    private String[] screenshots;
    private AppVersion[] versions;
    private AppVersion latestVersion;
    private String[] categories;
    private String[] keywords;
    /**
     * Not part of the JSON; it is set by the owning list response and carried through the Parcel.
     */
    private boolean locked;

    public long getAppVersionId() {
        return appVersionId;
    }

    public String[] getCategories() {
        return categories;
    }

    public String getDescription() {
        return description;
    }

    public String getDeveloperCompanyName() {
        return developerCompanyName;
    }

    /**
     * Two AppInfo objects are considered equal if both have the same non-null package name.
     *
     * @param o obj to compare
     * @return equal or not
     */
    @Override
    public boolean equals(Object o) {
        if(!(o instanceof AppInfo)){
            return false;
        }

        AppInfo app = (AppInfo) o;
        if(packageName != null && app.packageName != null){
            return packageName.equals(app.packageName);
        }
        return false;
    }

    public String getIcon() {
        return icon;
    }

    public long getId() {
        return id;
    }

    public String[] getKeywords() {
        return keywords;
    }

    public AppVersion getLatestVersion() {
        return latestVersion;
    }

    public String getName() {
        return name;
    }

    public String getPackageName() {
        return packageName;
    }

    public String[] getScreenshots() {
        return screenshots;
    }

    public int getAppVersionCode() {
        return appVersionCode;
    }

    public AppVersion[] getVersions() {
        return versions;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    public boolean isFeatured() {
        return featured;
    }

    public boolean isLocked() {
        return locked;
    }

    /**
     * Package-private, so only code in this package, such as AppListResponse, can mark an app
     * locked.
     */
    void setLocked(boolean locked) {
        this.locked = locked;
    }

    /**
     * Sorts apps without a name before named ones and compares names ignoring case, so "alpha"
     * sorts before "Beta" even though plain string order would put 'B' before 'a'.
     */
    @Override
    public int compareTo(AppInfo appInfo) {
        if (name == null && appInfo.name == null) {
            return 0;
        } else if (name == null) {
            return -1;
        } else if (appInfo.name == null) {
            return 1;
        }

        return name.compareToIgnoreCase(appInfo.name);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes fields in a fixed order that the Parcel constructor reads back in exactly the same
     * order; adding, removing or reordering a field here without the same change there misreads
     * every field after it.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeString(developerCompanyName);
        dest.writeString(description);
        dest.writeString(icon);
        dest.writeLong(appVersionId);
        dest.writeString(packageName);
        dest.writeInt(appVersionCode);
        // Written as a nullable parcelable, so an app without a latest version round-trips as
        // null.
        dest.writeParcelable(latestVersion, 0);
        // Booleans travel as ints of 1 or 0, and the reader treats only 1 as true.
        dest.writeInt(downloaded ? 1 : 0);
        dest.writeInt(featured ? 1 : 0);
        dest.writeStringArray(screenshots);
        dest.writeTypedArray(versions, 0);
        dest.writeStringArray(categories);
        dest.writeStringArray(keywords);
        dest.writeInt(locked ? 1 : 0);
    }

    private AppInfo(Parcel src) {
        id = src.readLong();
        name = src.readString();
        developerCompanyName = src.readString();
        description = src.readString();
        icon = src.readString();
        appVersionId = src.readLong();
        packageName = src.readString();
        appVersionCode = src.readInt();
        // AppInfo's class loader is passed so the nested AppVersion, which sits in the same
        // package, can be loaded.
        latestVersion = src.readParcelable(AppInfo.class.getClassLoader());
        downloaded = src.readInt() == 1;
        featured = src.readInt() == 1;
        screenshots = src.createStringArray();
        // Must use AppVersion.CREATOR to mirror writeTypedArray above, just as createStringArray
        // mirrors writeStringArray for the string arrays.
        versions = src.createTypedArray(AppVersion.CREATOR);
        categories = src.createStringArray();
        keywords = src.createStringArray();
        locked = src.readInt() == 1;
    }

    /**
     * Package-private, so it is built by the response classes in this package. With a null object
     * every field keeps its Java default, so the arrays stay null rather than empty and locked
     * stays false.
     */
    AppInfo(JSONObject json) {
        if(json != null) {
            // A missing id becomes -1, whereas a missing app_version_id or app_version_code
            // becomes 0 and a missing string becomes an empty string.
            id = json.optLong("id", -1);
            name = json.optString("name");
            developerCompanyName = json.optString("developer_company_name");
            description = json.optString("description");
            icon = json.optString("icon");
            appVersionId = json.optLong("app_version_id");
            packageName = json.optString("package_name");
            appVersionCode = json.optInt("app_version_code", 0);
            downloaded = json.optBoolean("is_downloaded");
            featured = json.optBoolean("is_featured");
            // A list key that is missing or not an array yields an empty array, never null, so
            // callers can loop over the result whenever the JSON object was present.
            JSONArray screenshotArray = json.optJSONArray("screenshots");
            if (screenshotArray != null) {
                screenshots = new String[screenshotArray.length()];
                for (int i = 0; i < screenshotArray.length(); i++) {
                    screenshots[i] = screenshotArray.optString(i);
                }
            } else {
                screenshots = new String[0];
            }
            JSONArray versionArray = json.optJSONArray("versions");
            if (versionArray != null) {
                versions = new AppVersion[versionArray.length()];
                for (int i = 0; i < versionArray.length(); i++) {
                    // A non-object entry gives optJSONObject null, which AppVersion turns into an
                    // all-zero version rather than leaving a null slot.
                    versions[i] = new AppVersion(versionArray.optJSONObject(i));
                }
            } else {
                versions = new AppVersion[0];
            }
            JSONObject latestJson = json.optJSONObject("latest_version");
            // Unlike the arrays, latestVersion stays null when the key is missing.
            if (latestJson != null) {
                latestVersion = new AppVersion(latestJson);
            }
            JSONArray catArray = json.optJSONArray("categories");
            if (catArray != null) {
                categories = new String[catArray.length()];
                for (int i = 0; i < catArray.length(); i++) {
                    categories[i] = catArray.optString(i);
                }
            } else {
                categories = new String[0];
            }
            JSONArray keywordArray = json.optJSONArray("keywords");
            if (keywordArray != null) {
                keywords = new String[keywordArray.length()];
                for (int i = 0; i < keywordArray.length(); i++) {
                    keywords[i] = keywordArray.optString(i);
                }
            } else {
                keywords = new String[0];
            }
        }
    }

    /**
     * Lets Parcel readers rebuild an AppInfo through the private Parcel constructor.
     */
    public static final Creator<AppInfo> CREATOR = new Creator<AppInfo>() {
        @Override
        public AppInfo createFromParcel(Parcel source) {
            return new AppInfo(source);
        }

        @Override
        public AppInfo[] newArray(int size) {
            return new AppInfo[size];
        }
    };
}
