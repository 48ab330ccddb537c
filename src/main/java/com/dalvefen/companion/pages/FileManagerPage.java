/*
 * Page container; each call to createContentFragment returns a new HomeFragment as its content.
 */
package com.dalvefen.companion.pages;

import androidx.fragment.app.Fragment;

import com.dalvefen.companion.connection.ContainerFragment;
import com.dalvefen.companion.fragments.HomeFragment;

public class FileManagerPage extends ContainerFragment {

    @Override
    protected final Fragment createContentFragment() {
        return new HomeFragment();
    }
}
