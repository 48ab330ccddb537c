/*
 * Top of the tree, either empty or built from a settings response.
 */
package com.dalvefen.companion.settings;

import android.os.Bundle;

public class RootGroup extends ItemGroup {
    public RootGroup() { super((String)null); }
    RootGroup(Bundle source) {
        super(source);
    }
}
