/*
 * Checks the About screens and the update check on the settings tab against a local vendor server
 * and paired glasses. Setup starts the server, pairs, waits until the app has stored the build the
 * glasses reported, then opens MainActivity and pages the ViewPager until the About entry exists.
 * The About tests open the model's manual, the EULA page and the licences, and also serve the
 * manual as HTML to check that it ends in an error toast. The update test runs the check three
 * times: against the server as started, after it offers a newer build, and after it is stopped.
 * Main-looper time is moved forward with idle.
 */
package com.dalvefen.companion.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.Phone.waitFor;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.device.connection.Glasses;

import com.dalvefen.companion.CompanionApp;
import com.dalvefen.companion.InitData;
import com.dalvefen.companion.R;
import com.dalvefen.companion.activities.MainActivity;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import standin.Phone;
import standin.StartApp;
import standin.SettingsService;
import standin.VendorServer;

@RunWith(RobolectricTestRunner.class)
public class AboutAndUpdateTest {

    private final CompanionApp app = (CompanionApp) RuntimeEnvironment.getApplication();
    private VendorServer server;
    private MainActivity activity;

    /**
     * idleFor moves the paused main looper's clock forward by ms and runs whatever falls due in
     * that span.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The linked glasses (a Blade of build 1589932800) and the app on its settings tab. */
    @Before
    public void openSettings() throws Exception {
        Phone phone = new Phone(app);
        server = VendorServer.start();
        Glasses glasses = Glasses.start(app);
        SettingsService.register(glasses);
        StartApp.pair(app, glasses);
        idle(3000);
        // the update check asks with the build the glasses told in INIT_DATA
        waitFor("the build", () -> InitData.getBuild(app) == 1589932800L);
        activity = (MainActivity) phone.start(new Intent(app, MainActivity.class));
        ViewPager pager = activity.findViewById(R.id.viewpager);
        // Pages from index 0 upward; the loop has no other bound and stops only once the About
        // view exists.
        for (int i = 0; activity.findViewById(R.id.global_settings_about) == null; i++) {
            pager.setCurrentItem(i);
            idle(500);
        }
        idle(2000);
    }

    @After
    public void stopServer() {
        // Each test's server is stopped after the test, including when the update test has already
        // stopped it.
        server.stop();
    }

    /**
     * Depth-first like DeviceFilesTest's withText, but without the isShown check, so views not
     * laid out also match.
     */
    private static View findText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = findText(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Builds each row through the adapter's getView, so every item is checked whether or not the
     * ListView has laid it out. The first row whose title equals the string is clicked. If no
     * title matches, an AssertionError names the item.
     */
    private void openAboutItem(int title) {
        ListView list = activity.findViewById(R.id.listview);
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (row.findViewById(R.id.title) != null
                    && app.getString(title).equals(((TextView) row.findViewById(R.id.title)).getText().toString())) {
                list.performItemClick(row, i, i);
                idle(500);
                return;
            }
        }
        throw new AssertionError("no About item " + app.getString(title));
    }

    /** The toolbar's back arrow of the screen on top (the fragment with that tag). */
    private void back(String tag) {
        // Searches each fragment's child manager for the tag and calls popBackStack on the screen
        // found, then idles 1 s so the previous screen returns.
        for (androidx.fragment.app.Fragment tab : activity.getSupportFragmentManager().getFragments()) {
            androidx.fragment.app.Fragment top = tab.getChildFragmentManager().findFragmentByTag(tag);
            if (top != null) {
                ((com.dalvefen.companion.connection.BaseFragment) top).popBackStack();
                idle(1000);
                return;
            }
        }
        throw new AssertionError("no screen " + tag);
    }

    @Test
    public void aboutOpensTheModelsManualAWebPageAndTheLicences() throws Exception {
        activity.findViewById(R.id.global_settings_about).performClick();
        idle(1000);
        TextView version = activity.findViewById(R.id.tv_about_version);
        // The version line is filled from the format string with name 2.4.0 and code 104.
        assertEquals(app.getString(R.string.version_format, "2.4.0", 104), version.getText().toString());

        // the Blade's manual, downloaded from the vendor's server and opened
        openAboutItem(R.string.blade_manual);
        TextView pdf = activity.findViewById(R.id.pdfView);
        waitFor("the manual", () -> pdf.getVisibility() == View.VISIBLE);
        // The manual was fetched from the server and reached the viewer, which reports the file's
        // name and page count.
        assertTrue(pdf.getText().toString().endsWith("products_blade_manual: 3 pages"));
        back("pdf_view");

        openAboutItem(R.string.eula);
        WebView page = activity.findViewById(R.id.webview);
        ShadowWebView shadowPage = shadowOf(page);
        // The EULA item loads the server's /support/EULA path into the web view.
        assertEquals(server.url() + "/support/EULA", shadowPage.getLastLoadedUrl());
        back("web_view");

        openAboutItem(R.string.open_source_licenses);
        TextView licences = activity.findViewById(R.id.license);
        // The licences text is complete once it names OkHttp.
        waitFor("the licences", () -> licences.getText().toString().contains("OkHttp"));
    }

    @Test
    public void aManualTheViewerCannotOpenEndsInTheError() {
        // the server answers the manual's address with a page, not a PDF
        server.putFile("/products/blade/manual", "text/html", "<html><body>The manual has moved.</body></html>");
        activity.findViewById(R.id.global_settings_about).performClick();
        idle(1000);
        openAboutItem(R.string.blade_manual);
        // A file the viewer cannot open shows the pdf_error toast.
        waitFor("the error", () -> app.getString(R.string.pdf_error).equals(ShadowToast.getTextOfLatestToast()));
        idle(1000);
        // The viewer screen is never added, so no pdfView exists.
        assertNull(activity.findViewById(R.id.pdfView));
    }

    /** Opens Check for update from its settings row; the status it ends with. */
    private String checkForUpdate() throws InterruptedException {
        RecyclerView settings = activity.findViewById(R.id.global_settings_recycler);
        // An unspecified height lets the RecyclerView measure and lay out all of its rows, so the
        // check-for-update row exists.
        settings.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        settings.layout(0, 0, 1080, settings.getMeasuredHeight());
        View title = findText(settings, app.getString(R.string.check_for_ota));
        View row = title;
        // Climbs to the RecyclerView's direct child, which is the row that takes the click.
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        row.performClick();
        idle(500);
        TextView status = activity.findViewById(R.id.check_ota_status);
        // The check has finished once its progress view is GONE, and only then is the status read.
        waitFor("the update check", () -> activity.findViewById(R.id.check_ota_progress).getVisibility() == View.GONE);
        return status.getText().toString();
    }

    @Test
    public void updateCheckTellsUpToDateTheNewerBuildOrTheFailure() throws Exception {
        assertEquals(app.getString(R.string.up_to_date), checkForUpdate());
        // Popping the screen makes the next call open a new check.
        back("check_ota");

        // The newer build 1605000000 is above the glasses' 1589932800, with a download size of
        // 734003200 bytes and HTML release notes.
        server.addBuild("blade", 1605000000L, 734003200L, "<h2>November update</h2><p>Faster pairing.</p>");
        assertEquals(app.getString(R.string.update_available), checkForUpdate());
        WebView notes = activity.findViewById(R.id.check_ota_release_notes);
        assertEquals(View.VISIBLE, notes.getVisibility());
        ShadowWebView.LoadDataWithBaseURL shown = shadowOf(notes).getLastLoadDataWithBaseURL();
        // The release notes shown include the size in bytes and the server's HTML as given.
        assertTrue(shown.data.contains("Download size: 734003200 bytes"));
        assertTrue(shown.data.contains("<h2>November update</h2>"));
        back("check_ota");

        server.stop();
        // With the server stopped, the check ends in update_failed.
        assertEquals(app.getString(R.string.update_failed), checkForUpdate());
    }
}
