/*
 * Group whose children the adapter lists right after its own header row.
 */
package com.dalvefen.companion.settings;

import android.os.Bundle;

public class SectionItem extends ItemGroup {
    SectionItem(Bundle source) {
        super(source);
    }
}
