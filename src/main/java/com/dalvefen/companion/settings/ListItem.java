/*
 * Choice setting holding an optional "choices" array and a selected index.
 */
package com.dalvefen.companion.settings;

import android.os.Bundle;

public class ListItem extends Item {
    private int selectedIndex;
    private String[] choices;

    ListItem(Bundle source) {
        super(source);
        // A missing "selected" reads as 0. The index is stored as given and is not checked against
        // choices, which is null when absent.
        setSelectedIndex(source.getInt("selected"));
        choices = source.getStringArray("choices");
    }

    public String[] getChoices() {
        return choices;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setSelectedIndex(int index) {
        this.selectedIndex = index;
    }

}
