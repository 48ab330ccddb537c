/*
 * List setting of strings read from "values", with a "max" number (0 when absent) and a read-only
 * flag (false when absent).
 */
package com.dalvefen.companion.settings;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StringListItem extends Item {
    private List<String> values = new ArrayList<>();
    private int max;
    private boolean readonly;

    StringListItem(Bundle source) {
        super(source);
        max = source.getInt("max");
        String[] array = source.getStringArray("values");
        if (array != null) {
            values.addAll(Arrays.asList(array));
        }
        readonly = source.getBoolean("readonly", false);
    }

    public int getMax() {
        return max;
    }

    /**
     * Returns the internal list itself, so a caller's changes show in this item.
     */
    public List<String> getValues() {
        return values;
    }

    public boolean isReadonly() { return readonly; }
}
