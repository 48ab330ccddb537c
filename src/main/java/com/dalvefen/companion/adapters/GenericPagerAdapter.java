/*
 * Supplies the main screen's tabs: a page count, a title and an icon per position, taken from two
 * parallel arrays, and a new fragment for each position. The public constructor uses the five
 * default tabs; a subclass passes its own arrays through the protected constructor and overrides
 * getItem so that its positions match its arrays.
 */
package com.dalvefen.companion.adapters;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.dalvefen.companion.R;
import com.dalvefen.companion.activities.MainActivity;
import com.dalvefen.companion.apps.store.StoreHostFragment;
import com.dalvefen.companion.input.InputHostFragment;
import com.dalvefen.companion.pages.FileManagerPage;
import com.dalvefen.companion.pages.PhotosPage;
import com.dalvefen.companion.settings.global.GlobalSettingsHostFragment;

/**
 * The main screen's tabs for the Blade and any model not listed: home, photos, remote input, the
 * app store and settings.
 */
public class GenericPagerAdapter extends MainActivity.MainPagerAdapter {
    /**
     * Parallel arrays: index i of each describes page i, and the case numbers in getItem follow
     * the same order.
     */
    private static final int[] TITLES = {R.string.home, R.string.photos, R.string.remote, R.string.store, R.string.settings};
    private static final int[] ICONS = {R.drawable.ic_tab_home, R.drawable.ic_tab_photos, R.drawable.ic_tab_remote,
            R.drawable.ic_tab_store, R.drawable.ic_tab_settings};

    /**
     * Set once by the constructor; the length of titles is the page count, so icons needs at least
     * as many entries.
     */
    private final int[] titles;
    private final int[] icons;

    public GenericPagerAdapter(Context context, FragmentManager mgr) {
        this(context, mgr, TITLES, ICONS);
    }

    /** For a model with tabs of its own: their titles and icons, in page order. */
    protected GenericPagerAdapter(Context context, FragmentManager mgr, int[] titles, int[] icons) {
        super(context, mgr);
        this.titles = titles;
        this.icons = icons;
    }

    @Override
    public Fragment getItem(int position) {
        // Each call builds a new fragment; every position past 3 falls to settings, so position 4
        // is the settings page.
        switch (position) {
            case 0:
                return new FileManagerPage();
            case 1:
                return new PhotosPage();
            case 2:
                return new InputHostFragment();
            case 3:
                return new StoreHostFragment();
            default:
                return new GlobalSettingsHostFragment();
        }
    }

    @Override
    public int getCount() {
        // Only titles decides the count; icons is not checked against it.
        return titles.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Resolves the string resource on each call; a position outside titles throws
        // ArrayIndexOutOfBoundsException.
        return getContext().getString(titles[position]);
    }

    @Override
    protected int getIconRes(int position) {
        return icons[position];
    }
}
