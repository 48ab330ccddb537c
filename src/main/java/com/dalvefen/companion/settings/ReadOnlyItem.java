/*
 * Display-only setting holding the "value" string, which is null when the Bundle lacks it.
 */
package com.dalvefen.companion.settings;

import android.os.Bundle;

public class ReadOnlyItem extends Item {
    private String value;

    ReadOnlyItem(Bundle source) {
        super(source);
        value = source.getString("value");
    }

    public String getValue() {
        return value;
    }
}
