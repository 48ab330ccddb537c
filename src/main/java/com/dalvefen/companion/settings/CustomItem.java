/*
 * Item for type CUSTOM that copies any "extras" entries into its own Bundle. The adapter chooses
 * its view by item id rather than by class.
 */
package com.dalvefen.companion.settings;

import android.os.Bundle;

public class CustomItem extends Item {
    private Bundle extras = new Bundle(); //never null

    CustomItem(Bundle source) {
        super(source);
        Bundle extras = source.getBundle("extras");
        if (extras != null) {
            this.extras.putAll(extras);
        }
    }
}
