/*
 * Page container; each call to createContentFragment returns a new PhotosFragment as its content.
 */
package com.dalvefen.companion.pages;

import androidx.fragment.app.Fragment;

import com.dalvefen.companion.connection.ContainerFragment;
import com.dalvefen.companion.photos.PhotosFragment;

public class PhotosPage extends ContainerFragment {

    @Override
    protected Fragment createContentFragment() {
        return new PhotosFragment();
    }
}
