/*
 * On/off setting read from "on", which is false when absent; the view model updates it with setOn
 * on PUT_SETTING broadcasts.
 */
package com.dalvefen.companion.settings;

import android.os.Bundle;

public class ToggleItem extends Item {
    private boolean on;

    ToggleItem(Bundle source) {
        super(source);
        setOn(source.getBoolean("on"));
    }

    public boolean isOn() {
        return on;
    }

    public void setOn(boolean on) {
        this.on = on;
    }
}
