/*
 * Holds an app's display label, icon and package name, set once in the constructor; only getters
 * are offered, so the fields cannot be changed through this class.
 */
package com.dalvefen.companion.apps;

import android.graphics.drawable.Drawable;

/**
 * Information about a given app.
 */

public class AppInfo {
    private String label;
    private Drawable icon;
    private String packageName;

    public AppInfo(String label, Drawable icon, String packageName) {
        this.label = label;
        this.icon = icon;
        this.packageName = packageName;
    }

    public Drawable getIcon() {
        return icon;
    }

    public String getLabel() {
        return label;
    }

    public String getPackageName() {
        return packageName;
    }
}
