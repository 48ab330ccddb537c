/*
 * Checks the input paths between phone and glasses: text the glasses ask for and the phone answers
 * from a notification, which requests may open that notification, and the touchpad, d-pad and
 * keyboard fragments that send events and text. setUp starts and pairs a Glasses instance, idles
 * three seconds, asserts that the link is up, and wraps the glasses in HudInput, whose requests
 * and event log the tests use. The fragment tests host InputHostFragment or KeyboardFragment in a
 * bare AppCompatActivity and drive its views directly. Each check idles the main looper before
 * reading what the glasses received.
 */
package com.dalvefen.companion.input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import app.device.connection.Glasses;

import com.dalvefen.companion.R;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import standin.HudInput;
import standin.StartApp;

@RunWith(RobolectricTestRunner.class)
public class KeyboardAndTouchpadTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Glasses glasses;
    private HudInput input;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        glasses = Glasses.start(app);
        StartApp.pair(app, glasses);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue(glasses.isConnected());
        input = new HudInput(glasses);
        // The shadow lets the tests look up posted notifications by id; the input notification is
        // expected under id 1.
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void textAskedForByTheGlassesIsRepliedFromTheNotification() throws Exception {
        // startInput returns true here for a request with empty starting text and 0 as its second
        // argument.
        assertTrue(input.startInput("", 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Notification shown = notifications.getNotification(1);
        assertNotNull(shown);

        // the direct reply, as the system's notification shade sends it
        Notification.Action reply = shown.actions[1];
        Intent results = new Intent();
        Bundle text = new Bundle();
        text.putCharSequence("key_text_reply", "hello glasses");
        // addResultsToIntent puts the text under the remote input's key in the way the system
        // does, so the notification's handler reads it as a typed reply.
        RemoteInput.addResultsToIntent(reply.getRemoteInputs(), results, text);
        reply.actionIntent.send(app, 0, results);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("hello glasses", glasses.received(HudInput.KEYBOARD_DATA).get(0).getStringExtra("data"));

        assertTrue(input.endInput());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Ending input removes notification 1.
        assertNull(notifications.getNotification(1));
    }

    @Test
    public void onlyVerifiedRequestsFromTheKeyboardOpenIt() {
        // not signed by the glasses, though it names the keyboard
        app.sendBroadcast(new Intent(HudInput.START_INPUT).setPackage(app.getPackageName())
                .putExtra(Glasses.EXTRA_SENDING_PACKAGE, HudInput.KEYBOARD_PACKAGE));
        // signed by the glasses, from another app there
        glasses.broadcast(new Intent(HudInput.START_INPUT).putExtra(Glasses.EXTRA_SENDING_PACKAGE, "com.dalvefen.hud.home"));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Neither request posted a notification: one lacked the glasses' signature, and the other
        // came from a package other than the keyboard.
        assertNull(notifications.getNotification(1));

        // A request sent through HudInput as the keyboard does open it.
        input.startInput("abc", 1);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNotNull(notifications.getNotification(1));
    }

    @Test
    public void dpadAndTapsReachTheGlassesAsInputEvents() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // commitNow adds the fragment synchronously, so its views exist for the lookups that
        // follow.
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new InputHostFragment()).commitNow();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.input).getVisibility());

        activity.findViewById(R.id.input_dpad_up).performClick();
        View mouse = activity.findViewById(R.id.mouse);
        // A down and an up at the same point 40 ms apart make a tap on the touchpad.
        long t = SystemClock.uptimeMillis();
        mouse.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 40, 40, 0));
        mouse.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 40, 40, 0));
        activity.findViewById(R.id.input_back).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        // The events follow the order of the actions: the d-pad key, the tap as an up and a key
        // entry with the same code, then back.
        assertEquals(Arrays.asList("key 103", "up 272", "key 272", "key 158"), input.events());
    }

    /** A touch of the given fingers (ids 0 and up), at height y. */
    private static MotionEvent touch(long down, long t, int action, int fingers, float y) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[fingers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
        for (int i = 0; i < fingers; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            // Each further finger sits 60 px to the right (40, 100, …), and all fingers share the
            // same y.
            coords[i].x = 40 + 60 * i;
            coords[i].y = y;
        }
        // Passes the pointer count, properties and coords, with meta and button state 0, x and y
        // precision 1, and zero device id, edge flags, source and flags.
        return MotionEvent.obtain(down, t, action, fingers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void aDragAfterACancelledTwoFingerTouchMovesThePointer() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new InputHostFragment()).commitNow();
        ShadowLooper.idleMainLooper();
        View mouse = activity.findViewById(R.id.mouse);
        // two fingers down, then a system gesture takes the stream over
        long t = SystemClock.uptimeMillis();
        mouse.dispatchTouchEvent(touch(t, t, MotionEvent.ACTION_DOWN, 1, 40));
        // Sets pointer index 1 in the action's pointer-index bits, so this marks the second finger
        // going down.
        mouse.dispatchTouchEvent(touch(t, t + 10, MotionEvent.ACTION_POINTER_DOWN
                | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 40));
        // The cancel ends the gesture without any up event.
        mouse.dispatchTouchEvent(touch(t, t + 20, MotionEvent.ACTION_CANCEL, 2, 40));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        // A fresh down time starts a new one-finger gesture after the cancelled one.
        t = SystemClock.uptimeMillis();
        mouse.dispatchTouchEvent(touch(t, t, MotionEvent.ACTION_DOWN, 1, 40));
        mouse.dispatchTouchEvent(touch(t, t + 20, MotionEvent.ACTION_MOVE, 1, 80));
        mouse.dispatchTouchEvent(touch(t, t + 40, MotionEvent.ACTION_UP, 1, 80));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Only y changes (40 to 80), so the move's x is 0; the cancelled two-finger touch adds no
        // events, and the drag ends with a single up.
        assertEquals(Arrays.asList("move 0,20", "up 272"), input.events());
    }

    @Test
    public void keyboardTellsTheGlassesWhetherToStayOpen() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new KeyboardFragment()).commitNow();
        EditText text = activity.findViewById(R.id.keyboard_edit_text);
        text.setText("first line");
        // the done key keeps the glasses' keyboard open, OK does not
        text.onEditorAction(EditorInfo.IME_ACTION_DONE);
        activity.findViewById(R.id.btn_ok).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        List<Intent> sent = glasses.received(HudInput.KEYBOARD_DATA);
        // Each action sends one request, in order: done first, then OK.
        assertEquals(2, sent.size());
        assertEquals("first line", sent.get(0).getStringExtra("data"));
        assertTrue(sent.get(0).getBooleanExtra("keep_open", false));
        assertFalse(sent.get(1).getBooleanExtra("keep_open", true));
    }
}
