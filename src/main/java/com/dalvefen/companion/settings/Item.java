/*
 * Base of the settings tree that is parsed from nested Bundles. fromBundle reads the "type"
 * string, maps it to an ItemType and calls the matching subclass constructor. That constructor
 * first runs the Bundle constructor here to read "id" and "displayName", then reads its own keys.
 * Groups call fromBundle again for their children, so one call on the root builds the whole tree.
 */
package com.dalvefen.companion.settings;

import android.os.Bundle;

import androidx.annotation.Nullable;

public abstract class Item {
    private String itemId;
    private String displayName;

    Item(String key, String displayName) {
        this.itemId = key;
        this.displayName = displayName;
    }

    enum ItemType {
        PAGE,
        SECTION,
        READONLY,
        TOGGLE,
        LIST,
        SLIDER,
        STRINGLIST,
        BUTTON,
        CUSTOM,
    }

    /**
     * Returns null for a missing or unknown type, because valueOf throws for a null or unmatched
     * name and the exception is caught. The match is case-sensitive, so "TOGGLE" gives a
     * ToggleItem but "toggle" gives null. BUTTON builds a ConfirmItem.
     */
    @Nullable
    /*package*/ static Item fromBundle(Bundle bundle) {
        ItemType itemType = null;
        try {
            itemType = ItemType.valueOf(bundle.getString("type"));
        } catch (Exception e) {
            //ignore
        }
        if (itemType != null) {
            switch (itemType) {
                case PAGE:
                    return new PageItem(bundle);
                case SECTION:
                    return new SectionItem(bundle);
                case READONLY:
                    return new ReadOnlyItem(bundle);
                case LIST:
                    return new ListItem(bundle);
                case TOGGLE:
                    return new ToggleItem(bundle);
                case SLIDER:
                    return new SliderItem(bundle);
                case STRINGLIST:
                    return new StringListItem(bundle);
                case BUTTON:
                    return new ConfirmItem(bundle);
                case CUSTOM:
                    return new CustomItem(bundle);
            }
        }
        return null;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getItemId() {
        return itemId;
    }

    Item(Bundle source) {
        itemId = source.getString("id");
        displayName = source.getString("displayName");
    }
}
