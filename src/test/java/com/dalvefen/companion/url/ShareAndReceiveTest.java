/*
 * Covers both directions of simple data exchange with the simulated glasses. A link opened with
 * SendURLActivity is sent as SEND_URL once a connection exists, and the activity finishes. Text
 * sent from the glasses posts a notification whose content intent opens ReceiveDataActivity, which
 * shows the text and can copy it. connect() can run after an activity is built, which tests that
 * the activity updates itself on connecting.
 */
package com.dalvefen.companion.url;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.device.connection.Glasses;

import com.dalvefen.companion.R;
import com.dalvefen.companion.receivedata.ReceiveDataActivity;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import standin.HudInput;
import standin.StartApp;

@RunWith(RobolectricTestRunner.class)
public class ShareAndReceiveTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Glasses glasses;

    @Before
    public void setUp() {
        glasses = Glasses.start(app);
    }

    private void connect() {
        StartApp.pair(app, glasses);
        // Pairing finishes through posted work, so the looper is idled 3 s before checking the
        // connection.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue(glasses.isConnected());
    }

    @Test
    public void aLinkSharedWhileConnectedReachesTheGlasses() {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/trail-map"));
        SendURLActivity activity = Robolectric.buildActivity(SendURLActivity.class, view).setup().get();
        // Before any connection the warning shows and sending is disabled.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.not_connected_warning).getVisibility());
        assertFalse(activity.findViewById(R.id.send_button).isEnabled());

        // The same activity instance updates once the connection comes up, with no re-creation.
        connect();
        assertEquals(View.GONE, activity.findViewById(R.id.not_connected_warning).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.not_supported_warning).getVisibility());
        activity.findViewById(R.id.send_button).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("https://example.com/trail-map",
                glasses.received(HudInput.SEND_URL).get(0).getStringExtra("url"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void textFromTheGlassesShowsAndCopies() {
        connect();
        // sendText() reports true once the glasses have sent the text.
        assertTrue(new HudInput(glasses).sendText("Gate B12, 14:05"));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The text arrives as the notification posted under id 3, and the test opens the same
        // intent its content intent holds.
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(3);
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();

        ReceiveDataActivity activity = Robolectric.buildActivity(ReceiveDataActivity.class, open).setup().get();
        assertEquals("Gate B12, 14:05", ((TextView) activity.findViewById(R.id.receivedText)).getText().toString());
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_copy_data, 0);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Gate B12, 14:05", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
