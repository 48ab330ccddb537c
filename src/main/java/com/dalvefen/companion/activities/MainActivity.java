/*
 * Hosts the main tabbed screen: a ViewPager whose pages and bottom-navigation items come from an
 * adapter chosen by device model, plus a keyboard fragment. Link-state, device-status, capability
 * and foreground/background changes are all forwarded as events to a P2PStateMachine that onCreate
 * creates and starts. updateWarnings shows at most one of three banners (Bluetooth off, location
 * services off while not linked, location permission missing). It runs on start, on Bluetooth
 * state broadcasts and after permission or dialog results. UnlinkViewModel drives unlinking, and
 * the activity switches to FTUEActivity once it reports UNLINKED; onStart does the same when more
 * than one session exists.
 */
package com.dalvefen.companion.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.MutableLiveData;
import androidx.viewpager.widget.ViewPager;

import app.device.connection.Device;
import app.device.connection.DeviceStore;
import app.device.connection.manager.AppManagerClient;
import app.device.connection.manager.AppManagerResultCallback;
import app.device.connection.manager.AppManagerSession;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.dalvefen.companion.CompanionApp;
import com.dalvefen.companion.DeviceStatus;
import com.dalvefen.companion.R;
import com.dalvefen.companion.adapters.ConnectedPagerAdapter;
import com.dalvefen.companion.adapters.GenericPagerAdapter;
import com.dalvefen.companion.connection.BaseFragment;
import com.dalvefen.companion.connection.ContainerFragment;
import com.dalvefen.companion.connection.DeviceModel;
import com.dalvefen.companion.connection.DialogUtils;
import com.dalvefen.companion.connection.FragmentUtils;
import com.dalvefen.companion.connection.P2PStateMachine;
import com.dalvefen.companion.fragments.WifiSettingsFragment;
import com.dalvefen.companion.ftue.FTUEActivity;
import com.dalvefen.companion.input.KeyboardFragment;
import com.dalvefen.companion.location.LocationHelper;

import java.util.List;

public class MainActivity extends AppCompatActivity
{
    private View bluetoothWarningView;
    private View locationWarningView;
    private View locationPermissionWarningView;
    private P2PStateMachine p2pStateMachine;
    /**
     * Set whenever a location or location-permission banner is shown; the next updateWarnings pass
     * that finds everything in order clears it and resets the DeviceStore connection once.
     */
    private boolean warningShown = false;
    /**
     * True only after onStart got past its early return and registered bluetoothStateReceiver.
     */
    private boolean receiverRegistered = false;

    /**
     * Launches the system prompt to turn Bluetooth on; the banner then refreshes when
     * bluetoothStateReceiver sees STATE_ON.
     */
    private void onBluetoothWarningClick(View v)
    {
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivity(enableBtIntent);
    }

    private void onLocationWarningClick(View v)
    {
        // Settings opens the system location screen; Cancel just re-runs updateWarnings so the
        // banners match the current state.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.this);
        alertDialog.setMessage(getString(R.string.location_deny_1));
        alertDialog.setPositiveButton(R.string.settings, this::openLocationSettings);
        alertDialog.setNegativeButton(R.string.cancel, this::onLocationDialogCancel);
        AlertDialog dialog = alertDialog.create();
        dialog.show();
    }

    private void onLocationPermissionWarningClick(View v)
    {
        requestLocationPermissionWithRationale();
    }

    /**
     * Survives configuration changes and drives unlinking: state goes NONE to UNLINKING when a
     * request is sent and to UNLINKED when the session closes. Stored devices are forgotten on the
     * request's result, on a session update while UNLINKING, or when the timeout fires.
     */
    public static class UnlinkViewModel extends AndroidViewModel
    {
        /**
         * Bound to the main looper, so the timeout runnable always runs on the UI thread.
         */
        private final Handler handler;

        @Override
        protected void onCleared()
        {
            // Balances the addListener in the constructor so the listener is not left on the
            // client after the view model is cleared.
            AppManagerClient client = AppManagerClient.getInstance(getApplication());
            client.removeListener(linkListener);
        }

        public enum UnlinkState
        {
            NONE,
            UNLINKING,
            UNLINKED,
        }

        private final MutableLiveData<UnlinkState> state = new MutableLiveData<>();
        /**
         * Held as a single instance so removeCallbacks in forgetAllDevices cancels exactly the
         * runnable posted by unlink or unlinkViaSettings.
         */
        private final Runnable timeoutRunnable = this::forgetAllDevices;
        private final AppManagerClient.ConnectionListener linkListener = new AppManagerClient.ConnectionListenerAdapter()
        {
            @Override
            public void onSessionUpdated(@NonNull AppManagerSession session)
            {
                // Updates outside an unlink are ignored; during one, any session update is taken
                // as a cue to clear stored devices.
                if (state.getValue() == UnlinkState.UNLINKING)
                {
                    forgetAllDevices();
                }
            }

            @Override
            public void onSessionClosed(AppManagerSession session)
            {
                // The observing MainActivity reacts to UNLINKED by opening FTUEActivity and
                // finishing.
                state.setValue(UnlinkState.UNLINKED);
            }
        };

        public UnlinkViewModel(@NonNull Application application)
        {
            super(application);
            handler = new Handler(Looper.getMainLooper());

            // Starting at NONE gives observers an immediate value, which onUnlinkStateChanged
            // ignores.
            state.setValue(UnlinkState.NONE);

            AppManagerClient client = AppManagerClient.getInstance(application);
            client.addListener(linkListener);
        }

        /**
         * Can be reached from several paths during one unlink; cancelling the timeout first keeps
         * it from firing afterwards, then every device DeviceStore returns is removed.
         */
        private void forgetAllDevices()
        {
            handler.removeCallbacks(timeoutRunnable);
            DeviceStore deviceStore = new DeviceStore(getApplication());
            for (Device device : deviceStore.findAll())
            {
                deviceStore.remove(device);
            }
        }

        /**
         * Like unlink, but asks the device's settings package to reset, with a 10-second timeout;
         * when not linked it does nothing, whereas unlink still clears local devices.
         */
        public void unlinkViaSettings()
        {
            AppManagerClient client = AppManagerClient.getInstance(getApplication());
            if (client.isLinked())
            {
                state.setValue(UnlinkState.UNLINKING);
                handler.postDelayed(timeoutRunnable, 10000);
                Intent intent = new Intent("com.dalvefen.settings.action.RESET");
                intent.setPackage(DeviceModel.getSettingsPackage(getApplication()));
                client.sendIntent(intent);
            }
        }

        public LiveData<UnlinkState> getState()
        {
            return state;
        }

        /**
         * When linked, sends the unlink request over the current session and forgets local devices
         * on its result, or after 5 seconds if none arrives. When not linked, devices are
         * forgotten at once and the state stays NONE.
         */
        public void unlink()
        {
            AppManagerClient client = AppManagerClient.getInstance(getApplication());

            if (client.isLinked())
            {
                state.setValue(UnlinkState.UNLINKING);
                handler.postDelayed(timeoutRunnable, 5000);
                Intent forgetIntent = new Intent("com.dalvefen.connectivity.action.UNLINK");
                forgetIntent.setPackage("com.dalvefen.hud.connectivity");
                client.sendRequest(client.getSession(), forgetIntent, new AppManagerResultCallback()
                {
                    @Override
                    public void onResult(@NonNull Context context, @NonNull Intent intent)
                    {
                        forgetAllDevices();
                    }
                });
            }
            else
            {
                forgetAllDevices();
            }
        }
    }

    /**
     * Registered in onStart and unregistered in onStop; only settled states refresh the banners,
     * so TURNING_ON and TURNING_OFF broadcasts are ignored.
     */
    private final BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A broadcast without the extra defaults to STATE_OFF, which still triggers a refresh.
            int bluetoothState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);

            if (bluetoothState == BluetoothAdapter.STATE_ON || bluetoothState == BluetoothAdapter.STATE_OFF)
            {
                updateWarnings();
            }
        }
    };

    /**
     * Hides all banners, then shows only the first failing check in order: Bluetooth, location
     * services, location permission. Example: Bluetooth on, location off, not linked shows only
     * the location banner and sets warningShown; a later pass with location on and permission
     * granted reaches the else branch, clears the flag and calls resetConnection once.
     */
    private void updateWarnings()
    {
        bluetoothWarningView.setVisibility(View.GONE);
        locationWarningView.setVisibility(View.GONE);
        locationPermissionWarningView.setVisibility(View.GONE);

        // Check for bluetooth
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        // A device with no adapter counts as Bluetooth off; returning here leaves warningShown
        // untouched.
        if (adapter == null || !adapter.isEnabled())
        {
            bluetoothWarningView.setVisibility(View.VISIBLE);
            return;
        }

        // Check for location
        if (!LocationHelper.isLocationEnabled(this) && (!AppManagerClient.getInstance(this).isLinked()))
        {
            // This banner is suppressed whenever the client reports a link.
            warningShown = true;
            locationWarningView.setVisibility(View.VISIBLE);
            return;
        }

        // Check for location permission; once a warning is resolved, reset the connection
        if (ContextCompat.checkSelfPermission(this, LocationHelper.getLocationPermission(this)) != PackageManager.PERMISSION_GRANTED)
        {
            warningShown = true;
            locationPermissionWarningView.setVisibility(View.VISIBLE);
        }
        else if(warningShown)
        {
            // Resets only on the change from warned to fine, so repeated passes with everything in
            // order never reset the connection again.
            warningShown = false;
            new DeviceStore(this).resetConnection();
        }
    }

    /**
     * Pager base whose page position doubles as the bottom-navigation item id, so pager and menu
     * map onto each other without a lookup table.
     */
    public static abstract class MainPagerAdapter extends FragmentPagerAdapter {
        private final Context context;

        protected MainPagerAdapter(Context context, FragmentManager mgr) {
            // Behavior 0 is FragmentPagerAdapter's BEHAVIOR_SET_USER_VISIBLE_HINT, so off-screen
            // pages get setUserVisibleHint(false); findVisibleFragment depends on that hint.
            super(mgr, 0);
            this.context = context;
        }

        /**
         * Adds one menu item per page with its position as the id, then links both directions:
         * selecting an item moves the pager, and a page change checks the matching item.
         */
        void bindNavigation(ViewPager pager, BottomNavigationView nav) {
            for (int i = 0; i < getCount(); i++) {
                nav.getMenu().add(Menu.NONE, i, Menu.NONE, getPageTitle(i)).setIcon(getIconRes(i));
            }

            nav.setOnNavigationItemSelectedListener(item -> {
                pager.setCurrentItem(item.getItemId());
                // Returning false leaves checking to onPageSelected, so the checked item always
                // follows the pager's current page.
                return false;
            });

            pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    nav.getMenu().findItem(position).setChecked(true);
                }
            });
        }

        protected abstract int getIconRes(int position);

        public Context getContext() {
            return context;
        }
    }

    private MainPagerAdapter createPagerAdapter()
    {
        // M400, M4000 and M300 get the ConnectedPagerAdapter pages; any other detected model gets
        // GenericPagerAdapter.
        switch (DeviceModel.detect(this))
        {
            case M400:
            case M4000:
            case M300:
                return new ConnectedPagerAdapter(this, getSupportFragmentManager());
            default:
                return new GenericPagerAdapter(this, getSupportFragmentManager());
        }
    }

    /**
     * Returns the first ContainerFragment for which getUserVisibleHint() is true, or null when there is none.
     */
    private ContainerFragment findVisibleFragment()
    {
        for (Fragment frag : getSupportFragmentManager().getFragments()) {
            if (frag instanceof ContainerFragment && frag.getUserVisibleHint())
            {
                return (ContainerFragment)frag;
            }
        }
        return null;
    }

    private void openLocationSettings(DialogInterface dialog, int which)
    {
        Intent settingsIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivity(settingsIntent);
        // The long toast is raised as the settings screen opens, so its instructions show over
        // that screen.
        Toast.makeText(this, getText(R.string.location_services_instructions), Toast.LENGTH_LONG).show();
    }

    private void onLocationDialogCancel(DialogInterface dialog, int which)
    {
        updateWarnings();
    }

    /**
     * Maps each link state to a state-machine event; only LINKED also refreshes banners, because
     * the location-services check depends on whether the client is linked.
     */
    private void onConnectionStateChanged(CompanionApp.LinkState linkState)
    {
        switch (linkState)
        {
            case NOT_LINKED:
                p2pStateMachine.sendWhenStarted(P2PStateMachine.EVENT_LINK_NOT_LINKED);
                break;
            case LINKED:
                p2pStateMachine.sendWhenStarted(P2PStateMachine.EVENT_LINK_LINKED);
                updateWarnings();
                break;
            case CONNECTED:
                p2pStateMachine.sendWhenStarted(P2PStateMachine.EVENT_LINK_CONNECTED);
                break;
        }
    }

    private void onDeviceChanged(DeviceStatus deviceStatus)
    {
        // A null status sends nothing; any non-null status counts as a heartbeat.
        if (deviceStatus != null)
        {
            this.p2pStateMachine.sendWhenStarted(P2PStateMachine.EVENT_BLADE_HEARTBEAT);
        }
    }

    private void onCapabilitiesChanged(String[] capabilities)
    {
        // The capability values are not inspected; any change is reported as the same event.
        p2pStateMachine.sendWhenStarted(P2PStateMachine.EVENT_CAPABILITIES_CHANGED);
    }

    private void onUnlinkStateChanged(UnlinkViewModel.UnlinkState state)
    {
        switch (state)
        {
            case UNLINKING:
                // Nothing here hides the indicator again; UNLINKED replaces this activity instead.
                findViewById(R.id.loading).setVisibility(View.VISIBLE);
                break;

            case UNLINKED:
                Intent intent = new Intent(MainActivity.this, FTUEActivity.class);
                startActivity(intent);
                // Finishing removes this activity, so back from FTUEActivity does not return here.
                finish();
                break;

            case NONE:
                break;
        }
    }

    /**
     * Pops the back stack of the visible container fragment
     * instead of finishing the activity.
     */
    @Override
    public void onBackPressed()
    {
        // With no visible container, or a top child that is not a BaseFragment, the press has no
        // effect because super is not called.
        ContainerFragment frag = findVisibleFragment();
        if (frag != null)
        {
            Fragment backFragment = frag.getChildFragmentManager().findFragmentById(R.id.container);
            if (backFragment instanceof BaseFragment)
            {
                ((BaseFragment) backFragment).popBackStack();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView adds content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);

        Window window = getWindow();
        // Clearing translucency and drawing system bar backgrounds lets setStatusBarColor take
        // effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorStatus));

        MainPagerAdapter adapter = createPagerAdapter();

        ViewPager viewPager = findViewById(R.id.viewpager);
        viewPager.setAdapter(adapter);
        // Keeps up to four pages on each side of the current one alive, so tabs keep their state
        // when switching.
        viewPager.setOffscreenPageLimit(4);

        adapter.bindNavigation(viewPager, findViewById(R.id.bottom_navigation));

        locationWarningView = findViewById(R.id.location_warning);
        locationWarningView.setOnClickListener(this::onLocationWarningClick);

        bluetoothWarningView = findViewById(R.id.bluetooth_warning);
        bluetoothWarningView.setOnClickListener(this::onBluetoothWarningClick);
        locationPermissionWarningView = findViewById(R.id.location_permission_warning);
        locationPermissionWarningView.setOnClickListener(this::onLocationPermissionWarningClick);

        // Created and started before the observers below, which can deliver current values at once
        // and each send an event.
        p2pStateMachine = P2PStateMachine.createInstance(getApplication());
        p2pStateMachine.start();

        CompanionApp.getLinkStateLiveData(getApplicationContext()).observe(this, this::onConnectionStateChanged);
        CompanionApp.getStatusLiveData(getApplicationContext()).observe(this, this::onDeviceChanged);
        ((CompanionApp) getApplication()).getCapabilities().observe(this, this::onCapabilitiesChanged);

        // Scoped to this activity, so an unlink in progress survives recreation and its state is
        // observed again.
        UnlinkViewModel unlinkViewModel = new ViewModelProvider(this).get(UnlinkViewModel.class);
        unlinkViewModel.getState().observe(this, this::onUnlinkStateChanged);
        // After recreation the fragment manager restores the keyboard fragment itself; adding only
        // when absent avoids a second copy.
        if (getSupportFragmentManager().findFragmentById(R.id.keyboard_fragment) == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.keyboard_fragment, new KeyboardFragment());
            transaction.commit();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Intents without the flag are ignored, and a missing keyboard fragment makes the request
        // a no-op.
        if (intent.getBooleanExtra("input", false)) {
            KeyboardFragment frag = (KeyboardFragment) getSupportFragmentManager().findFragmentById(R.id.keyboard_fragment);
            if (frag != null) {
                frag.onInputRequested();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with EVENT_APP_FOREGROUND in onResume.
        p2pStateMachine.sendWhenStarted(P2PStateMachine.EVENT_APP_BACKGROUND);
    }

    private void openAppSettings(DialogInterface dialog, int which)
    {
        Intent myAppSettings = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package scheme with this app's name opens its own details page.
        myAppSettings.setData(Uri.fromParts("package", getPackageName(), null));
        myAppSettings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(myAppSettings);
        Toast.makeText(this, getText(R.string.location_permission_instructions), Toast.LENGTH_LONG).show();
    }

    private void onAppSettingsCancel(DialogInterface dialog, int which)
    {
        updateWarnings();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Request code 1 is the one requestLocationPermission uses, and only the first
        // permission's result is read. A denial with no rationale to show leads to a dialog
        // offering app settings; a denial with rationale, a grant, or an empty result just
        // refreshes the banners.
        if (requestCode == 1)
        {
            // An empty result array, which the platform delivers when the request is interrupted,
            // falls to the plain refresh below.
            if ((grantResults.length >= 1) && (grantResults[0] == PackageManager.PERMISSION_DENIED))
            {
                if (!shouldShowRequestPermissionRationale(permissions[0]))
                {
                    DialogUtils.showConfirmDialog(this, getString(R.string.location_needed_title), getString(R.string.location_needed_dont_ask_again_msg), this::openAppSettings, this::onAppSettingsCancel);
                }
                else
                {
                    updateWarnings();
                }
            }
            else
            {
                updateWarnings();
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        p2pStateMachine.sendWhenStarted(P2PStateMachine.EVENT_APP_FOREGROUND);

        // If bluetooth is not available or not enable, show an error dialog.
        BluetoothAdapter btAdapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();

        // Shown on every resume while Bluetooth is off, in addition to the banner from
        // updateWarnings; there is no cancel action.
        if (btAdapter == null || !btAdapter.isEnabled())
        {
            // Bluetooth is not available or is disabled
            DialogUtils.showConfirmDialog(this, getString(R.string.bluetooth_required), getString(R.string.bluetooth_required_msg), this::openBluetoothSettings, null);
        }
    }

    private void openBluetoothSettings(DialogInterface dialog, int which)
    {
        startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Don't attempt to continue if we have multiple devices.
        AppManagerClient appManager = AppManagerClient.getInstance(this);
        List<AppManagerSession> sessions = appManager.getSessions();
        // With more than one session, a non-cancelable dialog offers only OK, which opens
        // FTUEActivity, while each session's stored device is removed at once. Returning here
        // skips service binding, banners and receiver registration.
        if (sessions.size() > 1)
        {
            Log.e("MAIN_ACTIVITY", "Multiple devices detected, deleting all devices");
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, R.style.DalvefenDialogTheme);
            alertDialog.setMessage(R.string.connection_reset);
            alertDialog.setPositiveButton(android.R.string.ok, this::startFtueAfterUnlink);
            alertDialog.setCancelable(false);
            alertDialog.show();

            DeviceStore store = new DeviceStore(this);
            for (AppManagerSession session : sessions)
            {
                Device device = store.findById(session.getId());
                // Sessions with no stored device are skipped; a failed removal is only logged and
                // the loop continues.
                if (device != null && !store.remove(device))
                {
                    Log.e("MAIN_ACTIVITY", "Failed to delete device from database");
                }
            }
            return;
        }

        // The top fragment is told to reset on every start that passes the session check.
        if (FragmentUtils.getTopFragment(getSupportFragmentManager()) != null)
        {
            FragmentUtils.getTopFragment(getSupportFragmentManager()).onHostReset();
        }
        ((CompanionApp) getApplication()).bindAmsService();
        // Recomputed on each start because Bluetooth, location or permissions may have changed
        // while stopped.
        updateWarnings();

        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(bluetoothStateReceiver, filter);
        receiverRegistered = true;
    }

    private void startFtueAfterUnlink(DialogInterface dialogInterface, int i)
    {
        Intent ftueIntent = new Intent(this, FTUEActivity.class);
        startActivity(ftueIntent);
        finish();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // The receiver is not registered when onStart returned early
        if (receiverRegistered)
        {
            unregisterReceiver(bluetoothStateReceiver);
            receiverRegistered = false;
        }
    }

    private void requestLocationPermission(DialogInterface dialog, int which)
    {
        // Code 1 routes the answer to onRequestPermissionsResult; the request uses the plural
        // permission set, while the banner and rationale checks use the single permission.
        requestPermissions(LocationHelper.getLocationPermissions(this),1);
    }

    /**
     * When a rationale should be shown, an explanatory dialog comes first and its button sends the
     * request; otherwise the request goes out directly, with null and 0 standing in for the dialog
     * arguments.
     */
    private void requestLocationPermissionWithRationale()
    {
        String permission = LocationHelper.getLocationPermission(this);
        if (shouldShowRequestPermissionRationale(permission))
        {
            int message = R.string.location_needed_msg;

            if (Manifest.permission.ACCESS_BACKGROUND_LOCATION.equals(permission))
            {
                // The alternate message is used only when background location is the permission
                // needed and both the device and the app's target SDK are at R or higher.
                if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) && (getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.R))
                {
                    message = R.string.location_needed_msg_android_11;
                }
            }

            DialogUtils.showAlertDialog(this, getString(R.string.location_needed_title), getString(message), this::requestLocationPermission);
        }
        else
        {
            requestLocationPermission(null, 0);
        }
    }

    /**
     * Does nothing unless the link is CONNECTED and a container page is visible; otherwise the
     * Wi-Fi fragment is added under tag "wifi" in that container's child manager.
     */
    public void showWifiFragment()
    {
        CompanionApp app = (CompanionApp) getApplication();
        if (app.getLinkState().getValue() == CompanionApp.LinkState.CONNECTED)
        {
            Fragment visibleFragment = findVisibleFragment();
            if (visibleFragment != null)
            {
                FragmentUtils.addFragmentAnimated(
                        R.id.container,
                        "wifi",
                        visibleFragment.getChildFragmentManager(),
                        WifiSettingsFragment::new
                );
            }
        }
    }
}
