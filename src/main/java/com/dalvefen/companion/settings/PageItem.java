/*
 * Group that SettingsPageFragment opens as its own page through the index path.
 */
package com.dalvefen.companion.settings;

import android.os.Bundle;

public class PageItem extends ItemGroup {
    PageItem(Bundle source) {
        super(source);
    }
}
