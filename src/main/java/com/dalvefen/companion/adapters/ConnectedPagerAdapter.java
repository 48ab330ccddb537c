package com.dalvefen.companion.adapters;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.dalvefen.companion.R;
import com.dalvefen.companion.input.InputHostFragment;
import com.dalvefen.companion.pages.FileManagerPage;
import com.dalvefen.companion.settings.global.GlobalSettingsHostFragment;

/**
 * The main screen's tabs for the M400, M4000 and M300: home, remote input and settings. These
 * models have neither the photo gallery nor the app store.
 */
public class ConnectedPagerAdapter extends GenericPagerAdapter {
    private static final int[] TITLES = {R.string.home, R.string.remote, R.string.settings};
    private static final int[] ICONS = {R.drawable.ic_tab_home, R.drawable.ic_tab_remote, R.drawable.ic_tab_settings};

    public ConnectedPagerAdapter(Context context, FragmentManager mgr) {
        super(context, mgr, TITLES, ICONS);
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new FileManagerPage();
            case 1:
                return new InputHostFragment();
            default:
                return new GlobalSettingsHostFragment();
        }
    }
}
