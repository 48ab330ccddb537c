package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.shadows.ShadowMediaSessionManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/**
 * Stand-in for the phone's media session service (a system service, not rebuilt; Robolectric
 * hands a session's state to no controller): a player's session that is active is among
 * MediaSessionManager's active sessions, and the metadata and playback state it sets reach its
 * controller and the callbacks registered there. Tests name it in {@code @Config(shadows)}.
 */
@Implements(MediaSession.class)
public class ShadowMediaSessions extends ShadowMediaSession {
    @RealObject private MediaSession session;

    @Implementation
    protected void setActive(boolean active) {
        MediaController controller = session.getController();
        List<MediaController> listed = ReflectionHelpers.getStaticField(ShadowMediaSessionManager.class, "controllers");
        listed.remove(controller);
        if (active) {
            MediaSessionManager manager = (MediaSessionManager) RuntimeEnvironment.getApplication()
                    .getSystemService(Context.MEDIA_SESSION_SERVICE);
            shadowOf(manager).addController(controller);
        }
    }

    @Implementation
    protected void setMetadata(MediaMetadata metadata) {
        shadowOf(session.getController()).executeOnMetadataChanged(metadata);
    }

    @Implementation
    protected void setPlaybackState(PlaybackState state) {
        shadowOf(session.getController()).executeOnPlaybackStateChanged(state);
    }

    @Implementation
    protected void release() {
        setActive(false);
    }
}
