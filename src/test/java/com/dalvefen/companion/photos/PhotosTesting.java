package com.dalvefen.companion.photos;

import static standin.Phone.waitFor;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;

import com.dalvefen.companion.CompanionApp;
import com.dalvefen.companion.connection.IpConnection;
import com.dalvefen.companion.connection.P2PStateMachine;
import com.dalvefen.companion.photos.database.MediaDatabaseItem;
import com.dalvefen.companion.photos.database.MediaRepository;

import org.robolectric.util.ReflectionHelpers;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Random;

/** Helpers of the photos tests: media files, the data channel up, and the main looper run. */
final class PhotosTesting {
    private PhotosTesting() {
    }

    /** Runs the main looper for about ms of real time, so that background work can post back. */
    static void idleFor(long ms) {
        long end = System.currentTimeMillis() + ms;
        waitFor("a moment", () -> System.currentTimeMillis() >= end);
    }

    /** Starts the app's data channel state machine as the main screen does, until it is up. */
    static void connectDataChannel(Application app) {
        // linked, and the first heartbeat in: the machine knows the glasses' Wi-Fi from the start
        waitFor("the link and its first heartbeat", () -> CompanionApp.getLinkStateLiveData(app).getValue() == CompanionApp.LinkState.CONNECTED
                && CompanionApp.getStatusLiveData(app).getValue() != null);
        P2PStateMachine machine = P2PStateMachine.createInstance(app);
        machine.start();
        idleFor(200);
        machine.sendWhenStarted(7);
        waitFor("the data channel", () -> {
            IpConnection.Request request = machine.getConnectionLiveData().getValue();
            return request != null && request.isConnected();
        });
    }

    /** The gallery's view model of the main screen. */
    static PhotosViewModel model(Activity activity) {
        return ViewModelProviders.of((FragmentActivity) activity).get(PhotosViewModel.class);
    }

    /** Whether the repository's sync task is still running. */
    static boolean syncRunning() {
        return ReflectionHelpers.getStaticField(MediaRepository.class, "syncRunning");
    }

    /** Drops the singletons and the sync flag that the previous test's application left. */
    static void reset() {
        ReflectionHelpers.setStaticField(MediaRepository.class, "instance", null);
        ReflectionHelpers.setStaticField(MediaRepository.class, "syncRunning", false);
        Class<?> database = ReflectionHelpers.loadClass(PhotosTesting.class.getClassLoader(),
                "com.dalvefen.companion.photos.database.MediaDatabase");
        ReflectionHelpers.setStaticField(database, "instance", null);
        ReflectionHelpers.setStaticField(P2PStateMachine.class, "instance", null);
    }

    static MediaDatabaseItem find(List<MediaDatabaseItem> items, String path) {
        for (MediaDatabaseItem item : items) {
            if (item.getPath().equals(path)) {
                return item;
            }
        }
        return null;
    }

    /** A JPEG of one colour. */
    static File photo(File dir, String name, int color) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** An MP4 of about size bytes: ftyp, a movie header with the duration, and media data. */
    static File video(File dir, String name, int durationMs, int size) throws IOException {
        File file = new File(dir, name);
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeInt(16);
            out.writeBytes("ftypisom");
            out.writeInt(512);
            out.writeInt(8 + 108);
            out.writeBytes("moov");
            out.writeInt(108);
            out.writeBytes("mvhd");
            out.writeInt(0); // version 0, no flags
            out.writeInt(0); // created
            out.writeInt(0); // modified
            out.writeInt(1000); // time scale: ms
            out.writeInt(durationMs);
            out.writeInt(0x00010000); // rate 1.0
            out.writeShort(0x0100); // volume 1.0
            out.write(new byte[10 + 36 + 24]); // reserved, matrix, pre-defined
            out.writeInt(2); // next track id
            int data = Math.max(8, size - 16 - 116);
            out.writeInt(data);
            out.writeBytes("mdat");
            byte[] bytes = new byte[data - 8];
            new Random(name.hashCode()).nextBytes(bytes);
            out.write(bytes);
        }
        return file;
    }
}
