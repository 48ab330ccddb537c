/*
 * Drives MainActivity through a Phone against a Glasses instance under Robolectric. It checks
 * which pager adapter and tab fragments appear for a model, which warning banner shows for
 * Bluetooth and the location permission, how back moves within a tab's stack, and that an unlink
 * returns to first-time setup. Every test calls start, which optionally prepares the phone,
 * starts, switches on and pairs the glasses, then launches the activity and runs three seconds.
 * tearDown stops the glasses, so a test that skips start leaves glasses null there.
 */
package com.dalvefen.companion.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.dalvefen.companion.R;
import com.dalvefen.companion.adapters.ConnectedPagerAdapter;
import com.dalvefen.companion.adapters.GenericPagerAdapter;
import com.dalvefen.companion.connection.ContainerFragment;
import com.dalvefen.companion.fragments.HomeFragment;
import com.dalvefen.companion.fragments.WifiSettingsFragment;
import com.dalvefen.companion.ftue.FTUEActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.device.connection.Glasses;
import standin.Phone;
import standin.StartApp;

/**
 * The main screen: the model's tabs, the warning banners, back within a tab, and an unlink from
 * the glasses' side.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Glasses glasses;
    private Phone phone;

    @After
    public void tearDown() {
        glasses.stop();
    }

    /**
     * A null model keeps the model the glasses already report; phoneReady false skips
     * preparePhone, which the banner test uses to leave the location permission ungranted.
     */
    private MainActivity start(String model, boolean phoneReady) throws Exception {
        if (phoneReady) {
            StartApp.preparePhone(app);
        }
        glasses = Glasses.start(app);
        if (model != null) {
            glasses.state().put("model", model);
        }
        StartApp.switchOn(app, glasses);
        // switchOn comes before pair, and the activity is launched only after both, so it starts
        // with the glasses already paired.
        StartApp.pair(app, glasses);
        phone = new Phone(app);
        phone.start(new Intent(app, MainActivity.class));
        // run returns the activity in front after 3000 ms of simulated time; the cast fails if
        // startup ended on any other screen.
        return (MainActivity) phone.run(3000);
    }

    /** Selects each tab in turn; returns the class of the content shown in each page. */
    private List<Class<?>> tabContents(MainActivity main) {
        BottomNavigationView nav = main.findViewById(R.id.bottom_navigation);
        ViewPager pager = main.findViewById(R.id.viewpager);
        List<Class<?>> contents = new ArrayList<>();
        for (int i = 0; i < nav.getMenu().size(); i++) {
            // Menu item ids are taken to equal tab indexes, so selecting id i must move the pager
            // to page i and check that item.
            nav.setSelectedItemId(i);
            phone.run(200);
            assertEquals(i, pager.getCurrentItem());
            assertTrue(nav.getMenu().getItem(i).isChecked());
            // On a FragmentPagerAdapter, instantiateItem returns the fragment already attached at
            // that position, so the page checked is the one on screen rather than a new copy.
            ContainerFragment page = (ContainerFragment) ((androidx.fragment.app.FragmentPagerAdapter) pager.getAdapter())
                    .instantiateItem(pager, i);
            assertTrue(page.getUserVisibleHint());
            Fragment content = page.getChildFragmentManager().findFragmentById(R.id.container);
            // Only the selected page has its user-visible hint set, and its content fragment must
            // be resumed, not merely created.
            assertTrue(content.isResumed());
            contents.add(content.getClass());
        }
        return contents;
    }

    @Test
    public void aBladeGetsEveryTab() throws Exception {
        MainActivity main = start(null, true);
        // With no model set, the generic adapter serves all five tabs in this order.
        assertEquals(GenericPagerAdapter.class, ((ViewPager) main.findViewById(R.id.viewpager)).getAdapter().getClass());
        assertEquals("[HomeFragment, PhotosFragment, InputFragment, AppStoreHomeFragment, GlobalSettingsFragment]",
                names(tabContents(main)));
    }

    @Test
    public void anM400HasNeitherPhotosNorStore() throws Exception {
        MainActivity main = start("Dalvefen M400", true);
        // An explicit model string switches to ConnectedPagerAdapter, which drops the photos and
        // store tabs and keeps the other three.
        assertEquals(ConnectedPagerAdapter.class, ((ViewPager) main.findViewById(R.id.viewpager)).getAdapter().getClass());
        assertEquals("[HomeFragment, InputFragment, GlobalSettingsFragment]", names(tabContents(main)));
    }

    private static String names(List<Class<?>> classes) {
        List<String> names = new ArrayList<>();
        for (Class<?> c : classes) {
            names.add(c.getSimpleName());
        }
        // List.toString gives the bracketed, comma-separated form that the tests compare against.
        return names.toString();
    }

    @Test
    public void bannersTellBluetoothOffThenTheMissingLocationPermission() throws Exception {
        MainActivity main = start(null, false);
        // Bluetooth on, the glasses linked, location permission not granted
        assertEquals(View.VISIBLE, main.findViewById(R.id.location_permission_warning).getVisibility());
        // Without preparePhone, only the location banner should show at first.
        assertEquals(View.GONE, main.findViewById(R.id.bluetooth_warning).getVisibility());

        // The shadow adapter is switched off and the matching ACTION_STATE_CHANGED broadcast is
        // sent, so both a query of the adapter and a broadcast receiver see Bluetooth off.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        phone.run(100);
        assertEquals(View.VISIBLE, main.findViewById(R.id.bluetooth_warning).getVisibility());
        // The Bluetooth banner takes priority: once it shows, the location banner is hidden even
        // though the permission is still missing.
        assertEquals(View.GONE, main.findViewById(R.id.location_permission_warning).getVisibility());
    }

    @Test
    public void backPopsTheTabsStackAndNeverLeaves() throws Exception {
        MainActivity main = start(null, true);
        // showWifiFragment pushes the Wi-Fi settings onto the home tab's child stack; the visible
        // ContainerFragment is then found by its user-visible hint.
        main.showWifiFragment();
        phone.run(500);
        ContainerFragment home = null;
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ContainerFragment && fragment.getUserVisibleHint()) {
                home = (ContainerFragment) fragment;
            }
        }
        assertEquals(WifiSettingsFragment.class, home.getChildFragmentManager().findFragmentById(R.id.container).getClass());

        // The first back pops Wi-Fi off the tab's stack; the second, with only the tab's root
        // left, must be swallowed rather than finishing the activity.
        main.onBackPressed();
        phone.run(300);
        assertEquals(HomeFragment.class, home.getChildFragmentManager().findFragmentById(R.id.container).getClass());
        main.onBackPressed();
        phone.run(300);
        assertFalse(main.isFinishing());
    }

    @Test
    public void unlinkFromTheGlassesReturnsToSetup() throws Exception {
        start(null, true);
        glasses.unlink();
        // Two seconds of simulated time after the unlink must be enough for the main screen to
        // hand over to FTUEActivity.
        assertEquals(FTUEActivity.class, phone.run(2000).getClass());
    }
}
