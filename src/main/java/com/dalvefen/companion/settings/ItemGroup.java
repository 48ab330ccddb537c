/*
 * Item that owns an ordered list of child items, filled either with addItem or from the "items"
 * array of its Bundle.
 */
package com.dalvefen.companion.settings;

import android.os.Bundle;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class ItemGroup extends Item {
    private List<Item> items = new ArrayList<>();

    ItemGroup(String label) { super(null, label); }

    public void addItem(Item item) {
        items.add(item);
    }

    public List<Item> getItems() {
        return Collections.unmodifiableList(items);
    }

    /**
     * Children are parsed recursively in array order. Non-Bundle entries and entries that
     * fromBundle rejects are skipped, and a missing array gives an empty group.
     */
    ItemGroup(Bundle source) {
        super(source);
        Parcelable[] children = source.getParcelableArray("items");
        if (children != null) {
            for (Parcelable child : children) {
                if (child instanceof Bundle) {
                    Item item = fromBundle((Bundle)child);
                    if (item != null) {
                        this.addItem(item);
                    }
                }
            }
        }
    }
}
