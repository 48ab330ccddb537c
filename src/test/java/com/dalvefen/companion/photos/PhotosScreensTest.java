/*
 * Drives the gallery tab of the companion app under Robolectric, with a paired Glasses object
 * whose GalleryService serves a temporary media folder over the data channel's server. The Phone
 * helper launches the app and lets it run for set times. The first test walks the grid, adds a
 * video to the phone's library, opens the viewer's info dialog and deletes a photo on the glasses.
 * The second test checks that add-to-library writes nothing when the storage request comes back
 * empty. setUp has to pair the glasses and see their first heartbeat before it installs the
 * services; tearDown clears the static state again and stops the glasses.
 */
package com.dalvefen.companion.photos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.Phone.waitFor;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.exifinterface.media.ExifInterface;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.device.connection.Glasses;

import com.dalvefen.companion.CompanionApp;
import com.dalvefen.companion.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.DecimalFormat;
import java.util.Random;

import standin.DataChannelService;
import standin.GalleryService;
import standin.Phone;
import standin.StartApp;

/** The gallery as a user goes through it: grid, add to library, viewer, info dialog, delete. */
@RunWith(RobolectricTestRunner.class)
public class PhotosScreensTest {
    /**
     * Each test gets fresh "storage" and "media" folders, so files written by one test never show
     * up in the next test's gallery.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    /**
     * All four fields are rebuilt in every setUp, and the glasses are stopped in tearDown.
     */
    private Glasses glasses;
    private GalleryService gallery;
    private Phone phone;

    @Before
    public void setUp() throws Exception {
        // an earlier test's main screen may have left a sync marked as running
        PhotosTesting.reset();
        app = RuntimeEnvironment.getApplication();
        StartApp.preparePhone(app);
        // The grant is given up front so that the first test's add-to-library goes straight to the
        // download; the second test denies it again as its first step.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        glasses = Glasses.start(app);
        StartApp.pair(app, glasses);
        // the glasses' first heartbeat comes before the app opens: their Wi-Fi is known from the start
        waitFor("the first heartbeat", () -> CompanionApp.getStatusLiveData(app).getValue() != null);
        // GalleryService is built on the channel's server, so the channel has to be installed
        // first.
        DataChannelService channel = DataChannelService.install(glasses, tmp.newFolder("storage"));
        gallery = GalleryService.install(glasses, channel.server(), tmp.newFolder("media"));
        // The app is not launched here: each test first writes the files the grid should list and
        // then calls launch itself.
        phone = new Phone(app);
    }

    @After
    public void tearDown() {
        // The reset runs after every test as well as before it, so a failed test still leaves
        // clean statics behind.
        PhotosTesting.reset();
        glasses.stop();
    }

    /** A noisy JPEG of about a megabyte, with the place it was taken in its EXIF. */
    private File gpsPhoto(String name) throws Exception {
        // 800 × 600 pixels of random colour compress poorly, which keeps the JPEG large even at
        // quality 95.
        int[] pixels = new int[800 * 600];
        // The fixed seed makes the pixels, and so the file size the info dialog reports, the same
        // on every run.
        Random random = new Random(1);
        for (int i = 0; i < pixels.length; i++) {
            // The alpha byte is forced to opaque, and nextInt(0x1000000) picks any 24-bit RGB
            // value.
            pixels[i] = 0xff000000 | random.nextInt(0x1000000);
        }
        File file = new File(gallery.dir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(pixels, 800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        // These coordinates are what lets the later info-dialog check expect the map to be
        // visible.
        exif.setLatLong(48.8584, 2.2945);
        exif.saveAttributes();
        return file;
    }

    private RecyclerView grid() {
        // The lookup is repeated on the current top activity each time, and it returns null until
        // the photos tab exists, which the wait conditions allow for.
        return phone.top().findViewById(R.id.rvPhotos);
    }

    /**
     * Finds a path's index in the view model and treats that index as the adapter position, so the
     * model and the adapter must list items in the same order.
     */
    private View cell(String path) {
        PhotosViewModel model = PhotosTesting.model(phone.top());
        for (int i = 0; i < model.getCount(); i++) {
            if (path.equals(model.getPathAt(i))) {
                return grid().findViewHolderForAdapterPosition(i).itemView;
            }
        }
        throw new AssertionError(path + " not in the grid");
    }

    /**
     * Presses the positive button of the most recently shown dialog, so the caller must have just
     * opened a confirmation.
     */
    private static void answerYes() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void gridViewerInfoDeleteAndAddToLibrary() throws Exception {
        File place = gpsPhoto("IMG_0001.jpg");
        File other = PhotosTesting.photo(gallery.dir(), "IMG_0002.jpg", Color.BLUE);
        // A 3500 ms video of 300,000 bytes, large enough that the download is a real transfer.
        File video = PhotosTesting.video(gallery.dir(), "VID_0001.mp4", 3500, 300_000);

        phone.launch();
        phone.run(3000);
        ((ViewPager) phone.top().findViewById(R.id.viewpager)).setCurrentItem(1);
        // the tab syncs: three cells, the video with its duration
        waitFor("three cells", () -> grid() != null && grid().getAdapter().getItemCount() == 3);
        // The wait lasts until the sync flag clears, so the list cannot change under the path
        // lookups that follow.
        waitFor("the sync", () -> !PhotosTesting.syncRunning());
        // Thumbnails arrive after the rows, so the cells are only inspected once one is set.
        waitFor("the thumbnail", () -> PhotosTesting.model(phone.top()).findPhoto("/IMG_0001.jpg").getThumbnail() != null);
        phone.run(500);
        TextView duration = cell("/VID_0001.mp4").findViewById(R.id.duration);
        assertTrue(duration.isShown());
        // 3500 ms is shown as 0:03: the half second is dropped, not rounded up.
        assertEquals("0:03", duration.getText().toString());

        // add the video to the phone's library: select it, add, yes; the download job fetches it
        cell("/VID_0001.mp4").performLongClick();
        // The pause lets the long click switch the grid into selection mode, where the add button
        // appears.
        phone.run(200);
        phone.top().findViewById(R.id.library_add_button).performClick();
        answerYes();
        File dcim = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Blade/VID_0001.mp4");
        waitFor("the download", () -> PhotosTesting.model(phone.top()).isDownloaded("/VID_0001.mp4"));
        // The whole video must reach DCIM byte for byte.
        assertArrayEquals(Files.readAllBytes(video.toPath()), Files.readAllBytes(dcim.toPath()));

        // the viewer on the photo with a place: its details show name, size and the map
        cell("/IMG_0001.jpg").performClick();
        phone.run(1000);
        phone.top().findViewById(R.id.info_button).performClick();
        phone.run(1000);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("IMG_0001.jpg", ((TextView) info.findViewById(R.id.media_info_name)).getText().toString());
        // The expected size uses decimal megabytes with at most one decimal: for example 1,234,567
        // bytes gives 1.234567 and so "1.2 MB".
        String size = new DecimalFormat("#.#").format(place.length() / 1000.0 / 1000.0) + " MB";
        assertEquals(size, ((TextView) info.findViewById(R.id.media_info_size)).getText().toString());
        assertEquals(View.VISIBLE, info.findViewById(R.id.media_info_map).getVisibility());
        // Dismissing the dialog lets the next getLatestDialog return the delete confirmation
        // instead of the info dialog.
        info.dismiss();

        // delete it on the glasses: the file goes there, and the item from the grid
        phone.top().findViewById(R.id.delete_button).performClick();
        answerYes();
        // The wait requires both the file gone on the glasses and the model down to two items.
        waitFor("the delete", () -> !place.exists() && PhotosTesting.model(phone.top()).getCount() == 2);
        assertFalse(place.exists());
        assertTrue(other.exists());
        // Exactly one delete request must reach the glasses.
        assertEquals(1, glasses.received(GalleryService.DELETE_PHOTO).size());
    }

    @Test
    public void cancelledStorageRequestAddsNothing() throws Exception {
        // The denial revokes the grant made in setUp, so add-to-library has to ask for storage.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PhotosTesting.photo(gallery.dir(), "IMG_0003.jpg", Color.GREEN);
        phone.launch();
        phone.run(3000);
        ((ViewPager) phone.top().findViewById(R.id.viewpager)).setCurrentItem(1);
        waitFor("the thumbnail", () -> grid() != null && grid().getAdapter().getItemCount() == 1
                && PhotosTesting.model(phone.top()).findPhoto("/IMG_0003.jpg").getThumbnail() != null);
        phone.run(500);

        // add to library asks for storage, and the request is left without an answer
        cell("/IMG_0003.jpg").performLongClick();
        phone.run(200);
        phone.top().findViewById(R.id.library_add_button).performClick();
        answerYes();
        phone.run(200);
        ShadowActivity.PermissionsRequest request = shadowOf(phone.top()).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        // Empty permission and result arrays are how Android reports a cancelled request.
        phone.top().onRequestPermissionsResult(request.requestCode, new String[0], new int[0]);
        phone.run(500);
        File added = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Blade/IMG_0003.jpg");
        assertFalse(added.exists());

        // the same from the viewer's add button
        phone.top().findViewById(R.id.select_count).performClick();
        // The counter is clicked first so that the plain click below opens the viewer, whose own
        // add button is then tested.
        phone.run(200);
        cell("/IMG_0003.jpg").performClick();
        phone.run(1000);
        phone.top().findViewById(R.id.library_add_button).performClick();
        answerYes();
        phone.run(200);
        // This fetches the viewer's request, a new one after the grid's request was answered.
        request = shadowOf(phone.top()).getLastRequestedPermission();
        phone.top().onRequestPermissionsResult(request.requestCode, new String[0], new int[0]);
        phone.run(500);
        assertFalse(added.exists());
    }
}
