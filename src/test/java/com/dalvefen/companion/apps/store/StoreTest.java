/*
 * Exercises the app-store flows through the app's screens against a StoreServer, and for installs
 * a Glasses instance with an AppManagerService registered. The flows are account creation with
 * two-factor sign-in, failed sign-ins, the account form's input rules, and finding, installing,
 * launching and uninstalling an app on the glasses. The view helpers walk only the shown view
 * tree, matching by text or id as a user would see it, and fragment finds the resumed screen
 * through nested fragment managers. setUp points the store client at the server through the
 * store_api preferences before the clients are obtained, and waitFor polls each asynchronous step
 * until its condition holds.
 */
package com.dalvefen.companion.apps.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.Phone.waitFor;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.dalvefen.companion.R;
import com.dalvefen.companion.activities.MainActivity;
import com.dalvefen.companion.appmanager.AppSettingsFragment;
import com.dalvefen.companion.appmanager.AppsViewModel;
import com.dalvefen.companion.apps.store.create.CreateAccountActivity;
import com.dalvefen.companion.apps.store.login.LoginActivity;
import com.dalvefen.companion.settings.global.GlobalSettingsFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.Predicate;

import app.device.connection.Glasses;
import app.device.connection.manager.AppManagerClient;
import standin.AppManagerService;
import standin.Phone;
import standin.StartApp;
import standin.StoreServer;

/**
 * The store's jobs through the app's screens, with the store server and the glasses stand-ins:
 * sign-in, the account form's checks, the catalogue with install and uninstall on the glasses.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private StoreServer store;
    private Phone phone;

    @Before
    public void setUp() throws Exception {
        phone = new Phone(app);
        store = new StoreServer();
        // commit writes synchronously, so the server's base URL is in place before the clients
        // below are obtained.
        app.getSharedPreferences("store_api", Context.MODE_PRIVATE).edit().putString("base_url", store.url()).commit();
        // bound to this test's Application at once, before a thread of an earlier test can
        ApiClient.getInstance(app);
        AppManagerClient.getInstance(app);
    }

    @After
    public void tearDown() {
        store.stop();
    }

    /**
     * Depth-first search in child order that returns the first match or null. isShown is false for
     * any view under a hidden ancestor, so nothing in a hidden subtree can match even though the
     * recursion still visits it.
     */
    private static View find(View view, Predicate<View> match) {
        if (view.isShown() && match.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static View text(View root, String text) {
        // contentEquals compares the characters of whatever CharSequence the TextView holds, so
        // styled text still matches.
        return find(root, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
    }

    /** Clicks the row or button showing the text, as a finger would. */
    private static void tap(View root, String text) {
        // A label inside a list row is often not clickable itself, so the walk climbs parents
        // until one is; performClick returns true only if a click listener ran.
        View view = text(root, text);
        assertNotNull("shown: " + text, view);
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        assertTrue(view.performClick());
    }

    /**
     * A missing view gives a NullPointerException, and a view that is not a TextView gives a
     * ClassCastException, so a wrong id fails the test at once.
     */
    private static void type(View root, int id, String value) {
        ((TextView) find(root, v -> v.getId() == id)).setText(value);
    }

    private static View id(View root, int id) {
        return find(root, v -> v.getId() == id);
    }

    /**
     * Searches the manager's fragments and, recursively, their child managers, and returns the
     * first resumed instance of the type; fragments that are merely created or stopped are passed
     * over.
     */
    private static <T extends Fragment> T fragment(FragmentManager fm, Class<T> type) {
        for (Fragment f : fm.getFragments()) {
            if (type.isInstance(f) && f.isResumed()) {
                return type.cast(f);
            }
            T child = fragment(f.getChildFragmentManager(), type);
            if (child != null) {
                return child;
            }
        }
        return null;
    }

    @Test
    public void createAccountThenSignInWithTwoFactorCode() throws Exception {
        // The flow fills the three-step account form, confirms the result dialog, returns to the
        // login screen, then signs in and completes two-factor by e-mail with the code the server
        // issued.
        Activity login = phone.start(new Intent(app, LoginActivity.class));
        View root = login.getWindow().getDecorView();
        tap(root, login.getString(R.string.create_account));

        // phone.run returns the activity now in front, which must be the account form opened by
        // the tap.
        Activity create = phone.run(100);
        assertTrue(create instanceof CreateAccountActivity);
        View form = create.getWindow().getDecorView();
        type(form, R.id.first_name, "Grace");
        type(form, R.id.last_name, "Hopper");
        type(form, R.id.email, "grace@example.com");
        tap(form, create.getString(R.string.next));
        // The form advances asynchronously, and the password field is in the shown tree only once
        // the second step is displayed.
        waitFor("password step", () -> id(form, R.id.password) != null);
        type(form, R.id.phone, "555 123 4567");
        type(form, R.id.password, "Compile1952");
        tap(form, create.getString(R.string.next));
        waitFor("terms step", () -> id(form, R.id.agree) != null);
        // The terms step repeats the entered e-mail address for the user to confirm.
        assertNotNull(text(form, "E-mail: grace@example.com"));
        ((android.widget.Checkable) id(form, R.id.agree)).setChecked(true);
        assertTrue(id(form, R.id.create).performClick());
        waitFor("result dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // The failure message joins the server log and the dialog's text, so a failed run shows
        // why no account was created.
        assertTrue(store.log() + " " + ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText(),
                store.log().contains("account created: grace@example.com"));
        // button1 is the dialog's positive button; clicking it and idling the main looper finishes
        // the form and brings the login screen back to the front.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(create.isFinishing());
        assertEquals(login, phone.run(100));

        type(root, R.id.email, "grace@example.com");
        type(root, R.id.password, "Compile1952");
        tap(root, login.getString(R.string.sign_in));
        // two providers (e-mail and phone): the choice comes first, then the code entry
        waitFor("provider choice", () -> id(root, R.id.btn_send_email) != null);
        // Both providers are offered, and choosing e-mail makes the server send a code to that
        // address.
        tap(root, login.getString(R.string.two_factor_email));
        waitFor("code sent", () -> store.lastCode("grace@example.com") != null);
        assertEquals(login.getString(R.string.two_factor_email_instructions),
                ((TextView) id(root, R.id.instructions)).getText().toString());
        // The code is read back from the server, so the test does not depend on how codes are
        // generated.
        type(root, R.id.code, store.lastCode("grace@example.com"));
        tap(root, login.getString(R.string.submit));
        waitFor("signed in", login::isFinishing);
        // A successful sign-in leaves a token and the signed-in e-mail in the shared ApiClient.
        assertTrue(ApiClient.getInstance(app).hasToken());
        assertEquals("grace@example.com", ApiClient.getInstance(app).getEmail());
    }

    @Test
    public void loginErrorBranches() throws Exception {
        // Built with Robolectric directly rather than through Phone, so only the login screen is
        // involved and it is set up synchronously.
        FragmentActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View root = login.getWindow().getDecorView();

        // wrong password: the code's error dialog
        type(root, R.id.email, "ada@example.com");
        type(root, R.id.password, "wrong-password");
        tap(root, login.getString(R.string.sign_in));
        waitFor("error dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(text(dialog.getWindow().getDecorView(), login.getString(R.string.msg_login_error)));
        dialog.dismiss();
        // A refused password leaves no token behind.
        assertFalse(ApiClient.getInstance(app).hasToken());

        // two-factor required with one provider: straight to code entry, then a wrong code
        type(root, R.id.email, "alan@example.com");
        type(root, R.id.password, "Enigma1912");
        tap(root, login.getString(R.string.sign_in));
        // With a single provider there is no choice step, so the code field appears right after
        // the sign-in.
        waitFor("code entry", () -> id(root, R.id.code) != null);
        waitFor("code sent", () -> store.lastCode("alan@example.com") != null);
        // The submitted code always differs from the one sent: "111111" if the real code is
        // "000000", otherwise "000000", so the server must refuse it.
        String wrong = store.lastCode("alan@example.com").equals("000000") ? "111111" : "000000";
        type(root, R.id.code, wrong);
        tap(root, login.getString(R.string.submit));
        // The refusal arrives as a toast, and the login screen must stay open for another attempt.
        waitFor("refusal", () -> login.getString(R.string.msg_two_factor_failure).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
        assertFalse(ApiClient.getInstance(app).hasToken());
    }

    @Test
    public void accountFormChecks() throws Exception {
        Activity create = Robolectric.buildActivity(CreateAccountActivity.class).setup().get();
        // The form's buttons enable as fields change, so each typed value is followed straight
        // away by a check of isEnabled.
        View form = create.getWindow().getDecorView();
        View next = id(form, R.id.next);
        type(form, R.id.first_name, "Grace");
        // Whitespace alone counts as blank, so next stays disabled even though all three fields
        // hold text.
        type(form, R.id.last_name, "  ");
        type(form, R.id.email, "grace@example.com");
        assertFalse("blank last name", next.isEnabled());
        type(form, R.id.last_name, "Hopper");
        // An address whose domain has no dotted suffix is refused.
        type(form, R.id.email, "grace@example");
        assertFalse("e-mail without domain", next.isEnabled());
        type(form, R.id.email, "grace@example.com");
        assertTrue(next.isEnabled());
        next.performClick();
        waitFor("password step", () -> id(form, R.id.password) != null);

        View next2 = id(form, R.id.next);
        type(form, R.id.password, "Compile1952");
        // "555 1234" has seven digits and is refused; "+1 (555) 123-4567" has eleven digits and
        // passes, so the punctuation and plus sign do not block it.
        type(form, R.id.phone, "555 1234");
        assertFalse("phone under 10 digits", next2.isEnabled());
        type(form, R.id.phone, "+1 (555) 123-4567");
        assertTrue(next2.isEnabled());
        // Each weak password breaks one rule while meeting the others: Short1a is too short,
        // alllower99 lacks an upper-case letter, ALLUPPER99 lacks a lower-case letter,
        // NoDigitsHere lacks a digit.
        for (String weak : new String[] {"Short1a", "alllower99", "ALLUPPER99", "NoDigitsHere"}) {
            type(form, R.id.password, weak);
            assertFalse("password " + weak, next2.isEnabled());
        }
        type(form, R.id.password, "Compile1952");
        next2.performClick();
        waitFor("terms step", () -> id(form, R.id.agree) != null);
        assertFalse("not agreed", id(form, R.id.create).isEnabled());
        ((android.widget.Checkable) id(form, R.id.agree)).setChecked(true);
        // The create button stays disabled until the terms box is checked.
        assertTrue(id(form, R.id.create).isEnabled());
    }

    @Test
    public void findInstallAndUninstallAnAppOnTheGlasses() throws Exception {
        StartApp.preparePhone(app);
        Glasses glasses = Glasses.start(app);
        // The app-manager service is registered on the glasses before pairing, so it is already
        // there when the phone connects.
        AppManagerService appManager = AppManagerService.register(glasses);
        StartApp.pair(app, glasses);

        MainActivity main = (MainActivity) phone.start(new Intent(app, MainActivity.class));
        // Both the connection and the first installed-apps list are awaited before any screen is
        // used.
        waitFor("connected", () -> AppManagerClient.getInstance(app).isConnected());
        View root = main.getWindow().getDecorView();
        ViewPager pager = main.findViewById(R.id.viewpager);
        // Scoped to the activity, so this returns the same AppsViewModel instance that anything
        // else scoped to MainActivity sees.
        AppsViewModel installed = new ViewModelProvider(main).get(AppsViewModel.class);
        waitFor("installed apps", () -> installed.getApps().getValue() != null);

        // sign in from Settings: the sign-in screen's result opens the account there
        pager.setCurrentItem(4);
        // Page 4 is the Settings tab in the five-tab layout of the default model; signing in from
        // there must land on AccountFragment.
        waitFor("settings", () -> fragment(main.getSupportFragmentManager(), GlobalSettingsFragment.class) != null);
        tap(fragment(main.getSupportFragmentManager(), GlobalSettingsFragment.class).requireView(), main.getString(R.string.app_store_account));
        Activity login = phone.run(100);
        type(login.getWindow().getDecorView(), R.id.email, "ada@example.com");
        type(login.getWindow().getDecorView(), R.id.password, "Glasses2020");
        tap(login.getWindow().getDecorView(), main.getString(R.string.sign_in));
        waitFor("signed in", login::isFinishing);
        assertEquals(main, phone.run(100));
        assertNotNull(fragment(main.getSupportFragmentManager(), AccountFragment.class));
        // and the glasses' apps are synced to the account: their built-in camera gets its record
        waitFor("synced", () -> store.record("ada@example.com", "com.dalvefen.hud.camera") != null);
        // Back pops the account screen off the Settings tab before the store tab at page 3 is
        // opened.
        main.onBackPressed();
        pager.setCurrentItem(3);
        waitFor("dashboard", () -> fragment(main.getSupportFragmentManager(), AppStoreDashboardFragment.class) != null);
        View board = fragment(main.getSupportFragmentManager(), AppStoreDashboardFragment.class).requireView();

        // my catalogue: three apps in two categories, the featured ones shown
        AppCatalogViewModel catalog = new ViewModelProvider(main).get(AppCatalogViewModel.class);
        // The wait is on a count of three rather than just non-null, so a partly loaded list is
        // never checked.
        waitFor("catalogue", () -> catalog.getApps().getValue() != null && catalog.getApps().getValue().size() == 3);
        assertEquals(2, catalog.getCategories().getValue().size());
        waitFor("featured rows", () -> text(board, "Weather Now") != null && text(board, "Trail Maps") != null);
        assertNotNull(text(board, "Travel"));

        // search by keyword
        ((SearchView) id(board, R.id.search_view)).setQuery("hiking", false);
        RecyclerView results = (RecyclerView) id(board, R.id.all_apps_recycler);
        // The keyword matches one app, and both the adapter count and the shown row are awaited
        // because the list updates after setQuery returns.
        waitFor("search results", () -> results.getAdapter().getItemCount() == 1 && text(results, "Trail Maps") != null);
        tap(results, "Trail Maps");
        waitFor("details", () -> fragment(main.getSupportFragmentManager(), AppDetailsFragment.class) != null);
        View details = fragment(main.getSupportFragmentManager(), AppDetailsFragment.class).requireView();
        assertNotNull(text(details, "Offline maps for walks in the hills."));
        // The description is asserted at once but the release notes are awaited, since they may
        // arrive after the details screen first shows.
        waitFor("release notes", () -> text(details, "Contour lines.") != null);

        // install: the server's request and link, the glasses download it and report until installed
        // installs need the glasses' Wi-Fi, known from their heartbeat
        glasses.sendHeartbeat();
        // The install button is tapped only once the app knows the glasses' Wi-Fi network from
        // that heartbeat.
        waitFor("glasses' Wi-Fi", () -> com.dalvefen.companion.DeviceStatus.hasWifiSsid(app));
        tap(details, main.getString(R.string.install));
        // Either the downloading label or a finished install ends the wait, because a fast install
        // can pass the label before it is seen.
        waitFor("downloading", () -> text(details, main.getString(R.string.downloading)) != null
                || appManager.isInstalled("com.example.trailmaps"));
        waitFor("installed mark", () -> id(details, R.id.app_installed) != null);
        assertTrue(appManager.isInstalled("com.example.trailmaps"));
        assertNotNull(installed.findInstalledApp("com.example.trailmaps"));
        // The server must both hold a record for the app under this account and mark it installed.
        waitFor("install recorded", () -> store.record("ada@example.com", "com.example.trailmaps") != null
                && store.record("ada@example.com", "com.example.trailmaps").optBoolean("installed"));

        // the installed-apps list in Settings, the app's page, uninstall
        pager.setCurrentItem(4);
        // The installed list in Settings must include the new app before its page can be opened.
        waitFor("installed list", () -> fragment(main.getSupportFragmentManager(), GlobalSettingsFragment.class) != null
                && text(fragment(main.getSupportFragmentManager(), GlobalSettingsFragment.class).requireView(), "Trail Maps") != null);
        tap(fragment(main.getSupportFragmentManager(), GlobalSettingsFragment.class).requireView(), "Trail Maps");
        waitFor("app page", () -> fragment(main.getSupportFragmentManager(), AppSettingsFragment.class) != null);
        View page = fragment(main.getSupportFragmentManager(), AppSettingsFragment.class).requireView();
        tap(page, main.getString(R.string.launch));
        // A launch counts only when the glasses' app manager reports the app in the foreground.
        waitFor("launched", () -> "com.example.trailmaps".equals(appManager.foreground()));
        tap(page, main.getString(R.string.uninstall));
        Dialog confirm = ShadowDialog.getLatestDialog();
        ((androidx.appcompat.app.AlertDialog) confirm).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // The uninstall asks for confirmation; after the positive button, both the glasses and the
        // view model must lose the app, and the server must clear the installed flag.
        waitFor("uninstalled", () -> !appManager.isInstalled("com.example.trailmaps")
                && installed.findInstalledApp("com.example.trailmaps") == null);
        waitFor("uninstall recorded", () -> !store.record("ada@example.com", "com.example.trailmaps").optBoolean("installed"));
    }
}
