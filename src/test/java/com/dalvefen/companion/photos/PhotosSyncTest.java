package com.dalvefen.companion.photos;

import static standin.Phone.waitFor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Color;
import android.net.Uri;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;

import app.device.connection.Glasses;

import com.dalvefen.companion.photos.database.MediaDatabaseItem;
import com.dalvefen.companion.photos.database.MediaRepository;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.FutureTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.DataChannelService;
import standin.GalleryService;
import standin.IpServer;
import standin.StartApp;

/** The gallery sync and the video data source against the stand-in glasses' IP server. */
@RunWith(RobolectricTestRunner.class)
public class PhotosSyncTest {
    /**
     * Fresh storage and media folders per test keep the synced lists independent.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private Glasses glasses;
    /**
     * The server is kept so that tests can read its request log.
     */
    private IpServer server;
    private GalleryService gallery;
    private MediaRepository repository;
    /** The live list is kept up while observed, as the grid does. */
    private final Observer<List<MediaDatabaseItem>> observer = items -> { };

    @Before
    public void setUp() throws Exception {
        // an earlier test's main screen may have left a sync marked as running
        PhotosTesting.reset();
        app = RuntimeEnvironment.getApplication();
        glasses = Glasses.start(app);
        StartApp.pair(app, glasses);
        DataChannelService channel = DataChannelService.install(glasses, tmp.newFolder("storage"));
        server = channel.server();
        gallery = GalleryService.install(glasses, server, tmp.newFolder("media"));
        // The channel must be up before the repository is created, because syncing fetches over
        // it.
        PhotosTesting.connectDataChannel(app);
        // The reset in setUp cleared the singleton, so this instance belongs to the current
        // application.
        repository = MediaRepository.getInstance(app);
        // observeForever is used because there is no lifecycle owner; the matching removal is in
        // tearDown.
        repository.getLiveItems().observeForever(observer);
    }

    @After
    public void tearDown() {
        // setUp may have failed before the repository was assigned.
        if (repository != null) {
            repository.getLiveItems().removeObserver(observer);
        }
        PhotosTesting.reset();
        glasses.stop();
    }

    /** The glasses tell the phone that their media changed; the phone syncs to n thumbnailed items. */
    private List<MediaDatabaseItem> syncedTo(int n) {
        gallery.changed();
        waitFor(n + " synced items", () -> {
            List<MediaDatabaseItem> items = repository.getLiveItems().getValue();
            // Size alone is not enough: the sync flag must be clear and every item must have a
            // thumbnail, so a half-finished sync never satisfies the wait.
            return items != null && items.size() == n && !PhotosTesting.syncRunning()
                    && items.stream().allMatch(item -> item.getThumbnail() != null);
        });
        // The list is read again after the wait, so the caller gets the settled value.
        return repository.getLiveItems().getValue();
    }

    @Test
    public void syncAddsNewItemsAndRemovesGoneOnes() throws Exception {
        File red = PhotosTesting.photo(gallery.dir(), "IMG_0001.jpg", Color.RED);
        PhotosTesting.video(gallery.dir(), "VID_0001.mp4", 3500, 4096);

        List<MediaDatabaseItem> items = syncedTo(2);
        MediaDatabaseItem video = PhotosTesting.find(items, "/VID_0001.mp4");
        assertTrue(video.isVideo());
        // The duration comes from the movie header written by PhotosTesting.video: 3500 at a time
        // scale of 1000.
        assertEquals(3500, video.getDuration());
        assertNotNull(video.getThumbnail());
        // the photo itself is fetched into the app's pictures and thumbnailed
        MediaDatabaseItem photo = PhotosTesting.find(items, "/IMG_0001.jpg");
        // The cached copy must match the photo on the glasses byte for byte.
        assertArrayEquals(Files.readAllBytes(red.toPath()), Files.readAllBytes(new File(photo.getCacheFile()).toPath()));
        assertNotNull(photo.getThumbnail());

        // the glasses no longer list the photo: its row goes
        assertTrue(red.delete());
        items = syncedTo(1);
        assertNull(PhotosTesting.find(items, "/IMG_0001.jpg"));
    }

    @Test
    public void syncKeepsLongIndexNamesWhole() throws Exception {
        // an index that takes more than one read, its names in Japanese
        File red = PhotosTesting.photo(tmp.getRoot(), "red.jpg", Color.RED);
        Set<String> paths = new HashSet<>();
        // Each name is 3 digits, 8 copies of a 10-character phrase and ".jpg": 87 characters, 80
        // of which take three bytes each in UTF-8. The numeric prefix keeps all 60 names distinct.
        for (int i = 0; i < 60; i++) {
            File copy = new File(gallery.dir(), String.format("%03d", i)
                    + String.join("", Collections.nCopies(8, "夏の海辺で撮った写真")) + ".jpg");
            Files.copy(red.toPath(), copy.toPath());
            // The path is recorded in the form the gallery lists, so it can be compared with the
            // repository's paths.
            paths.add(GalleryService.pathOf(copy));
        }

        Set<String> synced = new HashSet<>();
        for (MediaDatabaseItem item : syncedTo(60)) {
            synced.add(item.getPath());
        }
        // Set equality over exactly 60 synced items means every name arrived once and whole.
        assertEquals(paths, synced);
    }

    /** Reads the whole stream of blade://path from offset, on a worker while the main looper runs. */
    private byte[] readVideo(FragmentActivity activity, String path, long offset) throws Exception {
        // A new factory and a new data source are made for each read.
        return readVideo(new BladeVideoDataSourceFactory(activity).createDataSource(), path, offset);
    }

    private byte[] readVideo(DataSource source, String path, long offset) throws Exception {
        // Length -1 asks for everything up to the end of the file; the value open returns is
        // checked against the bytes actually read.
        long expected = source.open(new DataSpec(Uri.parse("blade://" + path), offset, -1));
        FutureTask<byte[]> reading = new FutureTask<>(() -> {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[256 * 1024];
            int n;
            // The loop reads until read returns -1 at end of input, then closes the source.
            while ((n = source.read(chunk, 0, chunk.length)) != -1) {
                out.write(chunk, 0, n);
            }
            source.close();
            return out.toByteArray();
        });
        new Thread(reading).start();
        // waitFor keeps the main looper running while the worker reads.
        waitFor("the read", reading::isDone);
        // get rethrows any failure from the worker.
        byte[] bytes = reading.get();
        assertEquals(expected, bytes.length);
        return bytes;
    }

    /** The video ranges asked of the glasses after the first n requests, as {start, length}. */
    private List<long[]> ranges(int from) {
        List<long[]> ranges = new ArrayList<>();
        // Only video requests carrying start and length parameters match; other requests in the
        // log are skipped.
        Pattern range = Pattern.compile("photos/video\\?path=[^&]*&start=(\\d+)&length=(\\d+)");
        List<String> requests = server.requests();
        // Only the requests logged after the caller's earlier count are looked at.
        for (String request : requests.subList(from, requests.size())) {
            Matcher m = range.matcher(request);
            if (m.find()) {
                ranges.add(new long[] {Long.parseLong(m.group(1)), Long.parseLong(m.group(2))});
            }
        }
        return ranges;
    }

    @Test
    public void dataSourceRefillsItsWindowToTheEndOfTheFile() throws Exception {
        // 16 MiB: more than the 10 MiB window, so reading through refills it in the middle
        File file = PhotosTesting.video(gallery.dir(), "VID_0002.mp4", 8000, 16 * 1024 * 1024);
        byte[] content = Files.readAllBytes(file.toPath());
        syncedTo(1);
        // An activity is built only because the factory takes one.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();

        int before = server.requests().size();
        assertArrayEquals(content, readVideo(activity, "/VID_0002.mp4", 0));
        List<long[]> ranges = ranges(before);
        // A 16 MiB file cannot fit in one 10 MiB window, so at least two ranges are needed.
        assertTrue(ranges.size() >= 2);
        long next = 0;
        // The ranges must be contiguous and capped at the window size: for example 10,485,760
        // bytes from 0, then 6,291,456 from 10,485,760, ending at 16,777,216.
        for (long[] r : ranges) {
            assertEquals(next, r[0]);
            assertTrue(r[1] <= 10 * 1024 * 1024);
            next = r[0] + r[1];
        }
        // The last range must end exactly at the file's length.
        assertEquals(content.length, next);

        // opened in the middle: the window starts there
        long middle = 7 * 1024 * 1024 + 123;
        before = server.requests().size();
        byte[] tail = readVideo(activity, "/VID_0002.mp4", middle);
        assertArrayEquals(Arrays.copyOfRange(content, (int) middle, content.length), tail);
        // With middle at 7,340,155, the first range must start there, not at an earlier boundary.
        assertEquals(middle, ranges(before).get(0)[0]);
    }

    @Test
    public void dataSourceReadsOnAfterAnInterruptedClose() throws Exception {
        File file = PhotosTesting.video(gallery.dir(), "VID_0003.mp4", 8000, 16 * 1024 * 1024);
        byte[] content = Files.readAllBytes(file.toPath());
        syncedTo(1);
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The same source is used for both the cancelled open and the later read.
        DataSource source = new BladeVideoDataSourceFactory(activity).createDataSource();

        // a seek cancels the load while the window fills: the player interrupts its loading
        // thread, which closes the source quietly, and opens it again a moment later
        FutureTask<Void> cancel = new FutureTask<>(() -> {
            source.open(new DataSpec(Uri.parse("blade:///VID_0003.mp4"), 0, -1));
            // The 1 KiB read makes sure the window fill is under way before the close.
            source.read(new byte[1024], 0, 1024);
            // The interrupt flag is set before close, as on the player's loading thread.
            Thread.currentThread().interrupt();
            try {
                source.close();
            } catch (IOException e) {
                // closed quietly
            }
            // Clearing the flag leaves the worker thread uninterrupted when the task ends.
            Thread.interrupted();
            return null;
        });
        new Thread(cancel).start();
        waitFor("the cancel", cancel::isDone);
        // get rethrows any failure from open or read.
        cancel.get();
        // The pause gives the interrupted fill time to settle before the source is opened again.
        PhotosTesting.idleFor(500);
        int middle = 5 * 1024 * 1024;
        // Reopened at 5,242,880 bytes, the source must deliver the rest of the file intact.
        assertArrayEquals(Arrays.copyOfRange(content, middle, content.length), readVideo(source, "/VID_0003.mp4", middle));
    }
}
