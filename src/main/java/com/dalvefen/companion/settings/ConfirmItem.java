/*
 * Item built for type BUTTON; it carries a "confirmation" string, which is null when the key is
 * absent.
 */
package com.dalvefen.companion.settings;

import android.os.Bundle;

public class ConfirmItem extends Item {
    private String confirmation;

    ConfirmItem(Bundle source) {
        super(source);
        confirmation = source.getString("confirmation");
    }

    public String getConfirmation() {
        return confirmation;
    }
}
