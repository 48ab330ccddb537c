/*
 * Hosts the first-run wizard and its shared bar of left, center and right buttons. A
 * WizardFragment becomes the current step when it calls onStepStart through the WizardListener
 * interface. The bar then shows only the buttons that step enables, with that step's labels, and
 * each click forwards to goBack, goToSpecialStep or goNext on it. Back presses also go to the step
 * first. When a device session closes, the navigation stack pops back to the welcome destination.
 */
package com.dalvefen.companion.ftue;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.navigation.NavController;
import androidx.navigation.NavDestination;
import androidx.navigation.Navigation;

import app.device.connection.manager.AppManagerClient;
import app.device.connection.manager.AppManagerSession;

import com.dalvefen.companion.R;

public class FTUEActivity extends AppCompatActivity implements WizardFragment.WizardListener {
    private View navBar;
    private TextView navLeftButton;
    private TextView navCenterButton;
    private TextView navRightButton;

    /**
     * Set only by onStepStart and null until the first step reports in. updateNavBar and
     * onBackPressed both treat null as "no step".
     */
    private WizardFragment currentFragment;

    // Returns the wizard to the welcome screen
    private final AppManagerClient.ConnectionListener navCallback = new AppManagerClient.ConnectionListenerAdapter() {
        @Override
        public void onSessionClosed(AppManagerSession session) {
            // Passing false keeps ftue_welcome itself on the stack, so the user lands on it rather
            // than before it.
            NavController navController = Navigation.findNavController(FTUEActivity.this, R.id.nav_host_fragment);
            navController.popBackStack(R.id.ftue_welcome, false);
        }
    };

    private void onNavLeftClick(View view) {
        currentFragment.goBack();
    }

    private void onNavCenterClick(View view) {
        currentFragment.goToSpecialStep();
    }

    private void onNavRightClick(View view) {
        currentFragment.goNext();
    }

    /**
     * Refreshes the bar on every navigation. The buttons still reflect currentFragment, which
     * changes only through onStepStart.
     */
    private void onDestinationChanged(NavController controller, NavDestination destination, Bundle arguments) {
        updateNavBar();
    }

    /**
     * Everything is hidden first, and the bar becomes visible as soon as any one button is shown.
     * A step that enables no buttons therefore gets no bar at all.
     */
    private void updateNavBar() {
        navBar.setVisibility(View.GONE);
        navLeftButton.setVisibility(View.GONE);
        navCenterButton.setVisibility(View.GONE);
        navRightButton.setVisibility(View.GONE);

        if(currentFragment == null) {
            return;
        }

        if(currentFragment.allowsBack()) {
            navLeftButton.setText(currentFragment.previousLabelRes());
            navLeftButton.setVisibility(View.VISIBLE);
            navBar.setVisibility(View.VISIBLE);
        }

        if(currentFragment.hasNextStep()) {
            navRightButton.setText(currentFragment.nextLabelRes());
            navRightButton.setVisibility(View.VISIBLE);
            navBar.setVisibility(View.VISIBLE);
        }

        if(currentFragment.hasSpecialStep()) {
            navCenterButton.setText(currentFragment.skipLabelRes());
            navCenterButton.setVisibility(View.VISIBLE);
            navBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStepStart(WizardFragment fragment) {
        currentFragment = fragment;
        updateNavBar();
    }

    /**
     * Back goes to the step when it allows back. When it does not but shows a skip button, the
     * press is swallowed so the wizard cannot be left. In every other case the default behaviour
     * runs.
     */
    @Override
    public void onBackPressed() {
        if (currentFragment != null) {
            if(currentFragment.allowsBack()) {
                currentFragment.goBack();
                return;
            }

            if (currentFragment.showsSkipButton()) {
                return;
            }
        }

        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ftue);

        navBar = findViewById(R.id.nav_bar);

        navLeftButton = findViewById(R.id.nav_button_left);
        navLeftButton.setOnClickListener(this::onNavLeftClick);

        navCenterButton = findViewById(R.id.nav_button_center);
        navCenterButton.setOnClickListener(this::onNavCenterClick);

        navRightButton = findViewById(R.id.nav_button_right);
        navRightButton.setOnClickListener(this::onNavRightClick);

        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        navController.addOnDestinationChangedListener(this::onDestinationChanged);

        // This listener is paired with the removal in onDestroy. Without that removal, the client
        // would keep a reference to a destroyed activity.
        AppManagerClient.getInstance(this).addListener(navCallback);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        AppManagerClient.getInstance(this).removeListener(navCallback);
    }
}
