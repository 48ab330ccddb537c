/*
 * Holds onCountChanged, whose body throws a NullPointerException on every call.
 */
package com.dalvefen.companion.ui.selection;

public class SelectionCallback {
    void onCountChanged(int selectionCount) {
        throw null;
    }
}
