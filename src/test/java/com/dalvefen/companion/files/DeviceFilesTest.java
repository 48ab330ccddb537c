/*
 * Exercises the device's file browser end to end against glasses whose data channel serves a
 * temporary storage tree. Setup writes DCIM/clip.bin (3000 random bytes, seed 1) and notes.txt.
 * openFiles then starts MainActivity, waits for the channel, and goes through the Storage settings
 * screen to its manage-storage button. Tests act through views found by their shown text and
 * dialogs' positive buttons, then check both the UI (rows, toasts, notifications, dialogs) and the
 * files on disk. A screen counts as settled only when the loading overlay is gone, no refresh is
 * running and the list holds exactly the expected names. The P2P machine singleton is cleared
 * after each test.
 */
package com.dalvefen.companion.files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.Phone.waitFor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.device.connection.Glasses;

import com.dalvefen.companion.CompanionApp;
import com.dalvefen.companion.R;
import com.dalvefen.companion.activities.MainActivity;
import com.dalvefen.companion.connection.P2PStateMachine;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.DataChannelService;
import standin.IpServer;
import standin.Phone;
import standin.StartApp;
import standin.SettingsService;

/** The device's files, from Settings > Storage > manage storage, against the stand-in glasses. */
@RunWith(RobolectricTestRunner.class)
public class DeviceFilesTest {

    private final CompanionApp app = (CompanionApp) RuntimeEnvironment.getApplication();
    private DataChannelService channel;
    private File storage;
    private Phone phone;
    private Activity activity;

    @Before
    public void linkGlassesWithFiles() throws Exception {
        phone = new Phone(app);
        StartApp.preparePhone(app);
        Glasses glasses = Glasses.start(app);
        SettingsService.register(glasses);
        storage = Files.createTempDirectory("glasses").toFile();
        new File(storage, "DCIM").mkdir();
        // Seeded bytes, so the same content can be compared later without keeping it.
        Files.write(new File(storage, "DCIM/clip.bin").toPath(), bytes(3000, 1));
        Files.write(new File(storage, "notes.txt").toPath(), "on the glasses".getBytes("UTF-8"));
        // The storage directory becomes the root the glasses' data channel serves; channel is kept
        // for its server's requests and stop().
        channel = DataChannelService.install(glasses, storage);

        StartApp.pair(app, glasses);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // Every test starts from a CONNECTED link.
        assertEquals(CompanionApp.LinkState.CONNECTED, app.getLinkState().getValue());
    }

    /**
     * The same size and seed always give the same array; for example, bytes(5000, 3) is written to
     * the picked file and built again for the final assertion.
     */
    private static byte[] bytes(int size, long seed) {
        byte[] data = new byte[size];
        new Random(seed).nextBytes(data);
        return data;
    }

    /**
     * Depth-first; returns the first TextView whose text equals the given text and which is shown,
     * or null. Hidden screens and tabs are skipped, so a name that also appears off screen does
     * not match.
     */
    private static View withText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())
                && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Climbs from the label to its first clickable ancestor, since the listener sits on the row
     * rather than the text. The main looper is idled afterwards so the click's posted work runs. A
     * missing text fails with the text as the message.
     */
    private void click(String text) {
        View view = withText(activity.getWindow().getDecorView(), text);
        assertNotNull(text, view);
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private RecyclerView files() {
        return activity.findViewById(R.id.rvFiles);
    }

    /**
     * Returns false early if the list is absent, hidden, or its adapter count differs from the
     * number of names, so an extra or missing row fails.
     */
    private boolean lists(String... names) {
        RecyclerView list = files();
        if (list == null || !list.isShown() || list.getAdapter().getItemCount() != names.length) {
            return false;
        }
        // tall enough to lay out every row
        int height = Math.max(1920, names.length * 300);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, height);
        // Each expected name must appear as shown text in a laid-out row.
        for (String name : names) {
            if (withText(list, name) == null) {
                return false;
            }
        }
        return true;
    }

    /** The listing shown and no load or transfer running. */
    private boolean settled(String... names) {
        return activity.findViewById(R.id.loading_overlay).getVisibility() == View.GONE
                && !((SwipeRefreshLayout) activity.findViewById(R.id.swipe_refresh_layout)).isRefreshing()
                && lists(names);
    }

    /**
     * Clicks the positive button of the latest dialog and returns it, so a caller can tell it
     * apart from a dialog shown later.
     */
    private AlertDialog confirmLatestDialog() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    private void openFiles() throws Exception {
        activity = phone.start(new Intent(app, MainActivity.class));
        // The file screens read through the data channel, so the machine must report a connected
        // request first.
        waitFor("data channel up", () -> {
            P2PStateMachine machine = P2PStateMachine.getInstance();
            return machine.getConnectionLiveData().getValue() != null
                    && machine.getConnectionLiveData().getValue().isConnected();
        });
        ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(4);
        // The settings tab is ready once a shown "Storage" text exists.
        waitFor("settings listed", () -> withText(activity.getWindow().getDecorView(), "Storage") != null);
        click("Storage");
        waitFor("storage screen", () -> activity.findViewById(R.id.btn_manage_storage) != null
                && activity.findViewById(R.id.btn_manage_storage).isShown());
        activity.findViewById(R.id.btn_manage_storage).performClick();
        // The root lists exactly DCIM and notes.txt.
        waitFor("root listed", () -> lists("DCIM", "notes.txt"));
    }

    @After
    public void forgetMachine() {
        // the machine is a process-wide singleton: the next test's app makes its own
        ReflectionHelpers.setStaticField(P2PStateMachine.class, "instance", null);
    }

    @Test
    public void browseMakeUploadDownloadDelete() throws Exception {
        openFiles();

        // enter a folder, make a folder there
        click("DCIM");
        waitFor("DCIM listed", () -> lists("clip.bin"));
        // Entering a folder puts its name in the toolbar title.
        assertEquals("DCIM", ((Toolbar) activity.findViewById(R.id.toolbar_default)).getTitle().toString());
        Toolbar toolbar = activity.findViewById(R.id.toolbar_default);
        // The new-folder action opens a prompt whose input field takes the folder name.
        toolbar.getMenu().performIdentifierAction(R.id.action_new_folder, 0);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) prompt.findViewById(R.id.input)).setText("Trips");
        confirmLatestDialog();
        waitFor("new folder listed", () -> lists("Trips", "clip.bin"));
        // The folder now exists in the storage tree on disk, not only in the list.
        assertTrue(new File(storage, "DCIM/Trips").isDirectory());

        // upload a file picked with ACTION_GET_CONTENT, the picker played here
        byte[] picked = bytes(70_000, 2);
        // 70,000 seeded bytes are written to the cache directory and shared through the
        // FileProvider uri that the pick result carries.
        File pickedFile = new File(app.getCacheDir(), "picked.bin");
        Files.write(pickedFile.toPath(), picked);
        Uri uri = FileProvider.getUriForFile(app, "com.dalvefen.companion.fileprovider", pickedFile);
        toolbar.getMenu().performIdentifierAction(R.id.action_upload, 0);
        confirmLatestDialog();
        // After the upload is confirmed, the app's outgoing intent is taken from the phone and
        // answered as the picker's result with the uri.
        phone.run(50);
        Intent pick = phone.nextOutside();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        phone.answer(pick, Activity.RESULT_OK, new Intent().setData(uri));
        // The upload counts as done once the success toast is the latest one.
        waitFor("uploaded", () -> app.getString(R.string.upload_file_success).equals(ShadowToast.getTextOfLatestToast()));
        // The bytes land under the current folder with the picked file's name.
        assertArrayEquals(picked, Files.readAllBytes(new File(storage, "DCIM/picked.bin").toPath()));
        waitFor("listed after upload", () -> settled("Trips", "clip.bin", "picked.bin"));

        // download the selection into Downloads, with its notification
        View clip = withText(files(), "clip.bin");
        // A long click on the row starts a selection; the text view itself is not long-clickable,
        // so the loop climbs to the row.
        while (!clip.isLongClickable()) {
            clip = (View) clip.getParent();
        }
        clip.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.download_button).performClick();
        confirmLatestDialog();
        // The download is expected under the same name in the public Downloads directory.
        File downloaded = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "clip.bin");
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor("download notified", () -> !shadowOf(notifications).getAllNotifications().isEmpty());
        waitFor("download finished", () -> settled("Trips", "clip.bin", "picked.bin"));
        // The downloaded file matches clip.bin on the glasses byte for byte.
        assertArrayEquals(Files.readAllBytes(new File(storage, "DCIM/clip.bin").toPath()), Files.readAllBytes(downloaded.toPath()));

        // delete the selection on the glasses
        View uploaded = withText(files(), "picked.bin");
        while (!uploaded.isLongClickable()) {
            uploaded = (View) uploaded.getParent();
        }
        uploaded.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        // the photos tab has a delete button of its own: take the one beside the list
        View screen = files();
        // findViewById searches downward, so the first ancestor of the list that contains a
        // delete_button yields the button nearest the list.
        while (screen.findViewById(R.id.delete_button) == null) {
            screen = (View) screen.getParent();
        }
        screen.findViewById(R.id.delete_button).performClick();
        confirmLatestDialog();
        waitFor("deleted", () -> settled("Trips", "clip.bin"));
        // The deletion reached the glasses' storage, not only the list.
        assertFalse(new File(storage, "DCIM/picked.bin").exists());
    }

    @Test
    public void longListingThenFailedRootThenUpload() throws Exception {
        // a folder whose listing takes more than one read, its names in Japanese
        File album = new File(storage, "DCIM/Album");
        // The Album folder is made before openFiles, so the first listing already includes it.
        album.mkdir();
        String[] names = new String[60];
        for (int i = 0; i < names.length; i++) {
            // Each name is a three-digit index, seven copies of a ten-character phrase and ".txt":
            // 77 characters, and 217 bytes in UTF-8 since each of the 70 phrase characters takes
            // three. Sixty names make about 13 KB of names in one listing.
            names[i] = String.format("%03d", i) + String.join("", Collections.nCopies(7, "夏の海辺で撮った写真")) + ".txt";
            // createNewFile returns true only for a new file, so the index prefix keeps all 60
            // names distinct.
            assertTrue(new File(album, names[i]).createNewFile());
        }
        openFiles();
        click("DCIM");
        waitFor("DCIM listed", () -> lists("Album", "clip.bin"));
        click("Album");
        // settled checks a count of 60 and finds each name intact as shown text.
        waitFor("every name whole", () -> settled(names));

        // the glasses' storage is away while going up: the folder and then the root fail to list
        File away = new File(storage.getPath() + "-away");
        // Moving the whole tree away makes both the folder and the root fail to list; it is moved
        // back later.
        assertTrue(storage.renameTo(away));
        // The count taken here marks where the requests made after the storage went away begin.
        int before = channel.server().requests().size();
        Toolbar toolbar = activity.findViewById(R.id.toolbar_default);
        // Clicks every ImageButton in the toolbar, which includes its navigation button.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        // Only requests made after the move are searched, so the root's earlier listing does not
        // count.
        waitFor("root listing failed", () -> channel.server().requests().subList(before, channel.server().requests().size())
                .contains("GET " + IpServer.FILES + "/"));
        phone.run(200);

        // back again, a file picked from the phone's Downloads is uploaded to the root
        assertTrue(away.renameTo(storage));
        // The picked file is a MediaStore Downloads row with a name and size, whose content is
        // written through the resolver.
        ContentValues row = new ContentValues();
        row.put(MediaStore.MediaColumns.DISPLAY_NAME, "picked.bin");
        row.put(MediaStore.MediaColumns.SIZE, 5000);
        Uri picked = app.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, row);
        try (OutputStream out = app.getContentResolver().openOutputStream(picked)) {
            out.write(bytes(5000, 3));
        }
        // The upload starts from the screen left after the failed listings.
        toolbar.getMenu().performIdentifierAction(R.id.action_upload, 0);
        confirmLatestDialog();
        phone.run(50);
        phone.answer(phone.nextOutside(), Activity.RESULT_OK, new Intent().setData(picked));
        waitFor("uploaded", () -> app.getString(R.string.upload_file_success).equals(ShadowToast.getTextOfLatestToast()));
        // The root lists three entries, so the upload went to the root after the failures.
        waitFor("listed after upload", () -> settled("DCIM", "notes.txt", "picked.bin"));
        assertArrayEquals(bytes(5000, 3), Files.readAllBytes(new File(storage, "picked.bin").toPath()));
    }

    @Test
    public void stoppedServerShowsTheFailure() throws Exception {
        openFiles();
        click("DCIM");
        waitFor("DCIM listed", () -> lists("clip.bin"));

        // With the server stopped, creating a folder cannot reach the glasses.
        channel.server().stop();
        Toolbar toolbar = activity.findViewById(R.id.toolbar_default);
        toolbar.getMenu().performIdentifierAction(R.id.action_new_folder, 0);
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).findViewById(R.id.input)).setText("Trips");
        AlertDialog prompt = confirmLatestDialog();
        // The prompt is kept so the failure can be told apart as a different, newer dialog.
        waitFor("failure shown", () -> ShadowAlertDialog.getLatestAlertDialog() != prompt);
        AlertDialog failure = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.new_folder_failed),
                ((TextView) failure.findViewById(android.R.id.message)).getText().toString());
        // The failed request left nothing on disk.
        assertFalse(new File(storage, "DCIM/Trips").exists());
    }
}
