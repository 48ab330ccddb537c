/*
 * Exercises the Settings tab against simulated glasses that run a settings service and are paired
 * with a device record made fresh for each test. setUp connects the glasses first, then prepares
 * the phone and attaches GlobalSettingsHostFragment to a plain themed activity. Each test drives
 * the UI by finding visible text, climbing to its RecyclerView row and clicking it, then runs
 * settle() so posted work and the glasses' replies land before assertions. Assertions read both
 * sides: lastSent() for what the glasses received and item() or settings.state() for what they now
 * hold.
 */
package com.dalvefen.companion.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.provider.Settings;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.device.connection.Device;
import app.device.connection.DeviceStore;
import app.device.connection.Glasses;

import com.dalvefen.companion.R;
import com.dalvefen.companion.activities.MainActivity;
import com.dalvefen.companion.adapters.AppListAdapter;
import com.dalvefen.companion.fragments.StringListFragment;
import com.dalvefen.companion.settings.global.GlobalSettingsHostFragment;

import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

import standin.GoogleAuthServer;
import standin.Phone;
import standin.SettingsService;
import standin.StartApp;

/**
 * The Settings tab as the app hosts it (GlobalSettingsHostFragment), against the stand-in glasses
 * and their settings trees from stubs/device/standin/settings.json.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Target package of the setting intents, and the key in the settings state whose "items" array
     * item() searches.
     */
    private static final String PACKAGE = "com.dalvefen.hud.settings";

    private final Context context = RuntimeEnvironment.getApplication();
    private Glasses glasses;
    private SettingsService settings;
    private ActivityController<ThemedHost> controller;
    private AppCompatActivity activity;

    @Before
    public void setUp() {
        // The glasses and their settings service must exist before pairing, so the pairing payload
        // has something to reach.
        glasses = Glasses.start(context);
        settings = SettingsService.register(glasses);
        // A fresh random 32-byte key, Base64-encoded without line breaks, so no test reuses
        // another's pairing.
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        String key = Base64.encodeToString(bytes, Base64.NO_WRAP);
        UUID uid = UUID.randomUUID();
        // Both sides get the same uid and key: the glasses from the payload, the app's DeviceStore
        // from the Device record, and add() must report success for the app to know the device.
        glasses.pairFromPayload(Device.buildPayload(uid, key));
        assertTrue(new DeviceStore(context).add(new Device(uid, key)));
        // Connecting happens through posted work, so the looper is idled before isConnected() is
        // checked.
        settle();
        assertTrue(glasses.isConnected());

        StartApp.preparePhone((Application) context);
        // setup() takes the activity through create, start and resume so the fragment below can be
        // added right away.
        controller = Robolectric.buildActivity(ThemedHost.class).setup();
        activity = controller.get();
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new GlobalSettingsHostFragment()).commitNow();
        settle();
    }

    @After
    public void tearDown() {
        // Stopping the glasses keeps one test's connection from reaching the next.
        glasses.stop();
    }

    /** A plain activity with the app's theme, hosting the tab page as the main screen's pager does. */
    public static class ThemedHost extends AppCompatActivity {
        @Override
        protected void onCreate(android.os.Bundle savedInstanceState) {
            // The theme is set before super.onCreate so every view inflated afterwards uses the
            // app theme, which AppCompat widgets require.
            setTheme(R.style.AppTheme);
            super.onCreate(savedInstanceState);
        }

        /** As the main screen does: back pops the tab's top screen. */
        @Override
        public void onBackPressed() {
            // Each added fragment is treated as a tab, and only a top screen in its R.id.container
            // that is a BaseFragment is popped; since super is never called, back never finishes
            // the activity.
            for (androidx.fragment.app.Fragment tab : getSupportFragmentManager().getFragments()) {
                androidx.fragment.app.Fragment top = tab.getChildFragmentManager().findFragmentById(R.id.container);
                if (top instanceof com.dalvefen.companion.connection.BaseFragment) {
                    ((com.dalvefen.companion.connection.BaseFragment) top).popBackStack();
                }
            }
        }
    }

    private static void settle() {
        // Five passes of 500 ms advance the clock 2.5 s in all and run tasks as they fall due, so
        // chains such as a reply that posts a redraw complete.
        for (int i = 0; i < 5; i++) {
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        }
    }

    private View root() {
        return activity.getWindow().getDecorView();
    }

    /**
     * Depth-first search returning the first TextView whose text equals the given text exactly and
     * that is shown; isShown() skips screens hidden under the back stack. Returns null when
     * nothing matches.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The settings row that shows the text. */
    private View row(String text) {
        // Fails with the row text in the message when the text is not on screen, then climbs
        // parents to the direct child of the RecyclerView, the item view that owns the row's click
        // handling.
        View view = find(root(), text);
        assertNotNull("no row " + text, view);
        while (!(view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    private void click(String text) {
        row(text).performClick();
        settle();
    }

    /** The toolbar's back arrow. */
    private void back() {
        // Clicks every ImageButton child of the toolbar, which is where the navigation arrow sits.
        Toolbar toolbar = root().findViewById(R.id.toolbar_default);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof android.widget.ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        settle();
    }

    /** Waits for work on other threads to post its result to the main looper. */
    private void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Up to 100 rounds of 50 ms, about 5 s, each idling the main looper; it does not fail on
        // timeout, so the assertions after it report a condition that never held.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        settle();
    }

    /** Installs an app with a launcher activity. */
    private void install(String packageName, String label) {
        // Registers a package with a label, an activity named packageName + ".Main", and a MAIN
        // filter with LAUNCHER and DEFAULT categories, so launcher-app queries list it.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(context.getPackageManager()).installPackage(info);
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    private Intent lastSent(String action) {
        // Most recent intent the glasses received for the action; fails if none arrived.
        List<Intent> sent = glasses.received(action);
        assertFalse("nothing sent: " + action, sent.isEmpty());
        return sent.get(sent.size() - 1);
    }

    private JSONObject item(String id) {
        // Searches the glasses-side items of PACKAGE by id, so it reads what the glasses hold, not
        // what the UI shows.
        return SettingsService.find(settings.state().optJSONObject(PACKAGE).optJSONArray("items"), id);
    }

    private static void press(Dialog dialog, int which) {
        // Both dialog kinds occur: settings dialogs are androidx AlertDialogs and the string-list
        // dialogs are framework ones.
        View button = dialog instanceof androidx.appcompat.app.AlertDialog
                ? ((androidx.appcompat.app.AlertDialog) dialog).getButton(which)
                : ((android.app.AlertDialog) dialog).getButton(which);
        button.performClick();
        settle();
    }

    @Test
    public void rowsShowTheGlassesValuesAndChangesReachThem() {
        // The first page shows values fetched from the glasses: a text value, a slider value and a
        // switch that starts checked.
        assertEquals("1.0", ((TextView) row("Software version").findViewById(R.id.settings_item_value)).getText().toString());
        assertEquals("50", ((TextView) row("Brightness").findViewById(R.id.settings_item_slider_value)).getText().toString());
        assertNotNull(find(root(), "Display"));
        assertTrue(((SwitchCompat) row("Automatic brightness").findViewById(R.id.settings_item_toggle_switch)).isChecked());

        // toggle
        click("Automatic brightness");
        // A toggle is sent as PUT_SETTING addressed to PACKAGE, and the stored value flips from
        // true to false.
        Intent put = lastSent(SettingsService.PUT_SETTING);
        assertEquals(PACKAGE, put.getPackage());
        assertEquals("AUTO_BRIGHTNESS", put.getStringExtra("id"));
        assertFalse(item("AUTO_BRIGHTNESS").optBoolean("on"));

        // slider: a tap near the end of the bar sends the value there once released
        SeekBar bar = row("Brightness").findViewById(R.id.settings_item_slider_seekbar);
        // The last pixel of the bar maps to the top of its range; the glasses store 100 only after
        // ACTION_UP.
        float x = bar.getWidth() - 1;
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
        settle();
        assertEquals(100, item("BRIGHTNESS").optInt("value"));

        // button with a confirmation
        row("Clear cache").findViewById(R.id.button).performClick();
        settle();
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("CLEAR_CACHE", lastSent(SettingsService.PUT_SETTING).getStringExtra("id"));
        // The glasses count the press, so one confirmed press leaves "pressed" at 1.
        assertEquals(1, item("CLEAR_CACHE").optInt("pressed"));

        // the next fetch shows what the glasses now hold
        SettingsViewModel.create(activity, PACKAGE).refresh();
        settle();
        assertFalse(((SwitchCompat) row("Automatic brightness").findViewById(R.id.settings_item_toggle_switch)).isChecked());
        assertEquals("100", ((TextView) row("Brightness").findViewById(R.id.settings_item_slider_value)).getText().toString());
    }

    @Test
    public void pagesOpenAtTheirIndexPathAlsoFromInsideASection() {
        // "Screen" is a page inside the Display section; "Voice" the next page at the top level
        click("Voice");
        Toolbar toolbar = root().findViewById(R.id.toolbar_default);
        assertEquals("Voice", toolbar.getTitle().toString());
        assertNotNull(find(root(), "Wake word"));

        back();
        // After back(), "Screen" is clicked inside the Display section, and its page must open
        // with its own title and rows.
        click("Screen");
        assertEquals("Screen", ((Toolbar) root().findViewById(R.id.toolbar_default)).getTitle().toString());
        assertEquals("30 seconds", ((TextView) row("Screen timeout").findViewById(R.id.settings_item_value)).getText().toString());

        // a list choice sends the chosen index
        click("Screen timeout");
        Dialog latest = ShadowDialog.getLatestDialog();
        ((androidx.appcompat.app.AlertDialog) latest).getListView().performItemClick(null, 2, 2);
        settle();
        assertEquals(2, lastSent(SettingsService.PUT_SETTING).getIntExtra("value", -1));
        assertEquals(2, item("TIMEOUT").optInt("selected"));
        assertEquals("1 minute", ((TextView) row("Screen timeout").findViewById(R.id.settings_item_value)).getText().toString());

    }
    @Test
    public void renamingTheDeviceRenamesTheGlasses() {
        click("Name");
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_blade_name)).setText("  Lab glasses ");
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Lab glasses", glasses.state().optString("name"));
        assertEquals("Lab glasses", ((TextView) row("Name").findViewById(R.id.settings_item_value)).getText().toString());
    }

    @Test
    public void resetAsksTwiceThenReachesTheGlasses() {
        click("Reset");
        // The first confirmation only opens a second one and sends nothing; RESET is sent only
        // after the second.
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(glasses.received(SettingsService.RESET).isEmpty());
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(PACKAGE, lastSent(SettingsService.RESET).getPackage());
    }

    @Test
    public void unlinkAsksThenForgetsTheGlasses() {
        // The status header row shows the connected text, and clicking it opens the unlink
        // confirmation.
        View status = root().findViewById(R.id.global_settings_status);
        assertEquals(context.getString(R.string.connected),
                ((TextView) root().findViewById(R.id.global_settings_status_current)).getText().toString());
        status.performClick();
        settle();
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        // forgotten on the reply, or after 5 s without one
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        // The unlink goes to the glasses' connectivity package, and the stored device record is
        // removed.
        assertEquals(Glasses.CONNECTIVITY_PACKAGE, lastSent(Glasses.ACTION_UNLINK).getPackage());
        assertTrue(new DeviceStore(context).findAll().isEmpty());
    }

    @Test
    public void storageShowsTheGlassesSpace() throws Exception {
        // 16 << 30 bytes is 16 GiB, shown as "16 GB"; minus 4 GiB used leaves "12 GB". 1536 << 20
        // is 1.5 GiB; minus 256 MiB leaves 1280 MiB, or 1.25 GiB, which is shown as "1.3 GB".
        glasses.state().put("internal_total", 16L << 30).put("internal_used", 4L << 30)
                .put("external_total", 1536L << 20).put("external_used", 256L << 20);
        // Storage figures reach the app in the heartbeat, so they are set on the glasses before it
        // is sent.
        glasses.sendHeartbeat();
        settle();
        click(context.getString(R.string.storage));
        assertEquals("16 GB", ((TextView) root().findViewById(R.id.tv_available)).getText().toString());
        assertEquals("12 GB", ((TextView) root().findViewById(R.id.tv_remaining)).getText().toString());
        assertEquals("1.5 GB", ((TextView) root().findViewById(R.id.tv_micro_sd_available)).getText().toString());
        assertEquals("1.3 GB", ((TextView) root().findViewById(R.id.tv_microsd_remaining)).getText().toString());
        // the glasses can transfer files, so their storage can be managed
        assertEquals(View.VISIBLE, root().findViewById(R.id.rl_manage_storage).getVisibility());
    }

    @Test
    public void amazonSignInSendsTheAuthorizationToTheGlasses() {
        click("Voice");
        // Signing in from the Voice page sends three tokens as one PUT_SETTING, and the glasses
        // store the first one in the same order.
        root().findViewById(R.id.login_with_amazon).performClick();
        settle();
        Intent put = lastSent(SettingsService.PUT_SETTING);
        assertEquals("AMNZ_AUTH_TOKENS", put.getStringExtra("id"));
        String[] tokens = put.getStringArrayExtra("value");
        assertEquals(3, tokens.length);
        assertEquals(tokens[0], settings.state().optJSONObject(PACKAGE).optJSONArray("AMNZ_AUTH_TOKENS").optString(0));

        // Signing out removes the tokens key from the glasses' state altogether.
        root().findViewById(R.id.logout_button).performClick();
        settle();
        assertNull(settings.state().optJSONObject(PACKAGE).opt("AMNZ_AUTH_TOKENS"));
    }
    @Test
    public void notificationsChooseTheAppsThatReachTheGlasses() throws Exception {
        // Installed before the screen opens, so the app list loaded on another thread includes it;
        // waitFor() waits for that list to appear.
        install("com.example.chat", "Chat");
        click(context.getString(R.string.notifications));
        waitFor(() -> find(root(), "Chat") != null);
        // without notification access, its prompt shows instead of enable-all
        assertEquals(View.VISIBLE, root().findViewById(R.id.enable_notif_access).getVisibility());
        assertEquals(View.GONE, root().findViewById(R.id.app_list_enable_all).getVisibility());

        // Clicking the row enables only that package; a package that was never clicked stays
        // disabled.
        assertFalse(AppListAdapter.isAppEnabled(context, "com.example.chat"));
        row("Chat").performClick();
        assertTrue(AppListAdapter.isAppEnabled(context, "com.example.chat"));
        assertFalse(AppListAdapter.isAppEnabled(context, "com.example.mail"));

        // Grants notification-listener access for the app's listener component and overlay
        // permission, then pauses and resumes so the screen checks again and shows enable-all.
        Settings.Secure.putString(context.getContentResolver(), "enabled_notification_listeners",
                context.getPackageName() + "/.services.CompanionNotificationListener");
        ShadowSettings.setCanDrawOverlays(true);
        controller.pause().resume();
        settle();
        assertEquals(View.VISIBLE, root().findViewById(R.id.app_list_enable_all).getVisibility());
        // After enable-all, isAppEnabled reports true even for a package that was never installed
        // or clicked.
        root().findViewById(R.id.sw_enable_all).performClick();
        assertTrue(AppListAdapter.isAppEnabled(context, "com.example.mail"));
    }

    // a tall screen: the sign-in row shows above the tab bar
    @Test
    @Config(qualifiers = "h1280dp")
    public void assistantSignInSendsGoogleTokensToTheGlasses() throws Exception {
        // A local authorization server stands in for the sign-in service, and stop() in finally
        // shuts it down even if an assertion fails.
        GoogleAuthServer server = new GoogleAuthServer();
        try {
            server.trust();
            // The app reads its authorization and token addresses from these preferences; commit()
            // writes them before the app starts.
            context.getSharedPreferences("assistant_login", Context.MODE_PRIVATE).edit()
                    .putString("auth_uri", server.url(GoogleAuthServer.AUTH_PATH))
                    .putString("token_uri", server.url(GoogleAuthServer.TOKEN_PATH)).commit();
            Phone phone = new Phone((Application) context);
            // Reassigning activity points root() at the MainActivity window, so the click helpers
            // search the real main screen.
            activity = (MainActivity) phone.start(new Intent(context, MainActivity.class));
            ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(4, false);
            phone.run(1000);
            click("Voice");
            root().findViewById(R.id.google_sign_in).performClick();
            phone.run(500);

            // the browser's part: open the authorization page, which redirects back to the app
            Intent page = phone.nextOutside();
            assertEquals(StartApp.BROWSER, page.getPackage());
            HttpURLConnection http = (HttpURLConnection) new URL(page.getData().toString()).openConnection();
            // Redirects are not followed, so the 302 Location can be handed back to the app as an
            // ACTION_VIEW, as a browser would.
            http.setInstanceFollowRedirects(false);
            assertEquals(302, http.getResponseCode());
            phone.start(new Intent(Intent.ACTION_VIEW, Uri.parse(http.getHeaderField("Location"))));
            phone.run(500);

            // The token exchange runs off the main thread, so the test waits for the login intent
            // to arrive.
            waitFor(() -> !glasses.received(SettingsService.ASSISTANT_LOGIN).isEmpty());
            Intent login = lastSent(SettingsService.ASSISTANT_LOGIN);
            assertEquals(PACKAGE, login.getPackage());
            // The access token must be one the server issued, and a refresh token must come with
            // it.
            assertTrue(server.issued.containsKey(login.getStringExtra("access")));
            assertNotNull(login.getStringExtra("refresh"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void stringListKeepsItsRules() {
        click("Voice");
        click("Custom phrases");
        assertEquals("Custom phrases", ((Toolbar) root().findViewById(R.id.toolbar_default)).getTitle().toString());
        View fab = root().findViewById(R.id.fab_add);

        // The first add opens the entry dialog, and the save button's state follows each edit of
        // the text.
        fab.performClick();
        settle();
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        EditText input = dialog.findViewById(R.id.edit_text);
        View save = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // empty and duplicate entries are refused
        input.setText("");
        assertFalse(save.isEnabled());
        input.setText("Take a photo");
        assertFalse(save.isEnabled());
        input.setText("Call home");
        assertTrue(save.isEnabled());
        save.performClick();
        settle();
        Intent put = lastSent(SettingsService.PUT_SETTING);
        assertEquals("PHRASES", put.getStringExtra("id"));
        // The new entry goes to the top, making three entries.
        assertEquals("[\"Call home\",\"Take a photo\",\"Open camera\"]", item("PHRASES").optJSONArray("values").toString());

        // the list holds 3 at most: a fourth is refused before any dialog opens
        Dialog before = ShadowDialog.getLatestDialog();
        fab.performClick();
        settle();
        assertSame(before, ShadowDialog.getLatestDialog());
        assertEquals(context.getString(R.string.list_max_reached), ShadowToast.getTextOfLatestToast());

        // a read-only list offers no adding and no editing
        back();
        click("Built-in phrases");
        // The read-only list hides the add button, and performClick() returns false because its
        // rows have no click listener.
        assertNotEquals(View.VISIBLE, root().findViewById(R.id.fab_add).getVisibility());
        RecyclerView list = root().findViewById(R.id.rv_stringlist);
        assertFalse(list.getChildAt(0).performClick());
        assertSame(before, ShadowDialog.getLatestDialog());
    }

    @Test
    public void stringListAddsAfterAnEditClosedWithBackAndDeletesTheRowsChosen() {
        click("Voice");
        click("Custom phrases");
        // the edit dialog closed with the back key, neither saved nor cancelled
        click("Take a photo");
        ShadowDialog.getLatestDialog().onBackPressed();
        settle();
        root().findViewById(R.id.fab_add).performClick();
        settle();
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_text)).setText("Call home");
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("[\"Call home\",\"Take a photo\",\"Open camera\"]", item("PHRASES").optJSONArray("values").toString());

        // "Call home" and "Open camera" chosen, then "Open camera" dragged fast to the top: the
        // drag helper moves it from 2 to 0 in one step
        row("Call home").performLongClick();
        settle();
        click("Open camera");
        RecyclerView list = root().findViewById(R.id.rv_stringlist);
        ((StringListFragment.StringAdapter) list.getAdapter()).moveItem(2, 0);
        settle();
        ((Toolbar) root().findViewById(R.id.toolbar_default)).getMenu().performIdentifierAction(R.id.delete, 0);
        settle();
        assertEquals("[\"Take a photo\"]", item("PHRASES").optJSONArray("values").toString());
    }
}
