/*
 * Checks the media bridge end to end. A MediaSession's metadata must reach the glasses through
 * HudMedia subscriptions, and commands the glasses write must come back as media key events on the
 * phone's AudioManager. ShadowGattServer and ShadowMediaSessions are installed as Robolectric
 * shadows for this class. The player session is made active before the glasses are started and
 * paired.
 */
package com.dalvefen.companion.ams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.view.KeyEvent;

import app.device.connection.Glasses;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.HudMedia;
import standin.Phone;
import standin.ShadowGattServer;
import standin.ShadowMediaSessions;
import standin.StartApp;

/** The glasses show the phone's playing track and control its player through the media service. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowGattServer.class, ShadowMediaSessions.class})
public class MediaControlTest {
    private final Application app = RuntimeEnvironment.getApplication();

    // The duration is in milliseconds; the glasses receive it as seconds with three decimals, so
    // 337000 arrives as "337.000".
    private static MediaMetadata track(String title, String artist, long duration) {
        return new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, title)
                .putString(MediaMetadata.METADATA_KEY_ARTIST, artist)
                .putLong(MediaMetadata.METADATA_KEY_DURATION, duration).build();
    }

    @Test
    public void thePlayersTrackReachesTheGlassesAndTheirCommandsReachThePhone() {
        MediaSession player = new MediaSession(app, "player");
        player.setMetadata(track("Blue in Green", "Miles Davis", 337_000));
        player.setActive(true);
        Glasses glasses = Glasses.start(app);
        StartApp.pair(app, glasses);
        HudMedia media = new HudMedia(glasses);
        // the phone opens its media service once the link is up
        Phone.waitFor("the phone's media service",
                () -> media.subscribe(HudMedia.TRACK, HudMedia.TITLE, HudMedia.ARTIST, HudMedia.DURATION));
        // waitFor keeps retrying the subscription until it returns true, after which the first
        // notified values must match the active track.
        assertEquals("Blue in Green", media.notified(HudMedia.TRACK, HudMedia.TITLE));
        assertEquals("Miles Davis", media.notified(HudMedia.TRACK, HudMedia.ARTIST));
        assertEquals("337.000", media.notified(HudMedia.TRACK, HudMedia.DURATION));

        // A new track on the same session must be pushed without a new subscription, and a direct
        // read of the duration must agree.
        player.setMetadata(track("So What", "Miles Davis", 562_000));
        Phone.waitFor("the next track", () -> "So What".equals(media.notified(HudMedia.TRACK, HudMedia.TITLE)));
        assertEquals("562.000", media.read(HudMedia.TRACK, HudMedia.DURATION));

        // the glasses turn on the remote command's notifications, then press play, pause, next
        assertTrue(media.notifications(RemoteCommandUuids.remoteCommandUuid));
        assertTrue(media.command(HudMedia.PLAY) && media.command(HudMedia.PAUSE) && media.command(HudMedia.NEXT));
        // an id the service does not know presses no key
        assertTrue(media.command(9));
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        List<String> keys = shadowOf(audio).getDispatchedMediaKeyEvents().stream()
                .map(key -> (key.getAction() == KeyEvent.ACTION_DOWN ? "down " : "up ") + key.getKeyCode())
                .collect(Collectors.toList());
        // 126, 127 and 87 are Android's KEYCODE_MEDIA_PLAY, KEYCODE_MEDIA_PAUSE and
        // KEYCODE_MEDIA_NEXT. Each command yields a down then an up, in command order, and nothing
        // is recorded for id 9.
        assertEquals(Arrays.asList("down 126", "up 126", "down 127", "up 127", "down 87", "up 87"), keys);
    }
}
