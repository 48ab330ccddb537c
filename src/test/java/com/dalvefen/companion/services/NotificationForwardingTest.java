/*
 * Checks that CompanionNotificationListener forwards phone notifications to paired Glasses, but
 * only for packages in the enabled-apps preference. HudHome, built on the glasses, exposes what
 * they show and lets the test reply or dismiss from that side. The first test covers a RemoteInput
 * reply, removal on the phone and dismissal from the glasses. The second covers ongoing
 * notifications, which are sent only when changed and then as partial updates. post adds each
 * notification to the listener's active list before reporting it, then idles the main looper so
 * the forwarding is delivered.
 */
package com.dalvefen.companion.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Process;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import app.device.connection.Glasses;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import standin.HudHome;
import standin.StartApp;

@RunWith(RobolectricTestRunner.class)
public class NotificationForwardingTest {
    /**
     * This is the one package written into the enabled set in setUp.
     */
    private static final String CHAT = "com.example.chat";

    private final Application app = RuntimeEnvironment.getApplication();
    private Glasses glasses;
    private HudHome home;
    private CompanionNotificationListener listener;
    /**
     * The counter is incremented by every post, so each notification has its own post time.
     */
    private long postTime = 1000;

    @Before
    public void setUp() {
        glasses = Glasses.start(app);
        StartApp.pair(app, glasses);
        // Three seconds of looper time let pairing finish before the connection is asserted.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue(glasses.isConnected());
        home = new HudHome(glasses);
        // Only this package is enabled, and commit writes the preference synchronously before the
        // listener starts.
        app.getSharedPreferences("pref.app_list", Context.MODE_PRIVATE).edit()
                .putStringSet("pref.enabled_apps", Collections.singleton(CHAT)).commit();
        // bound and connected as Android does once notification access is on
        listener = Robolectric.buildService(CompanionNotificationListener.class).create().get();
        // Binding and then onListenerConnected follow the order in which Android starts a
        // listener.
        listener.onBind(new Intent(NotificationListenerService.SERVICE_INTERFACE));
        listener.onListenerConnected();
    }

    private StatusBarNotification post(String pkg, int id, Notification.Builder builder) {
        // A notification's key is built from user, package, id, tag and uid, so reposting with the
        // same package and id keeps the same key, which the ongoing test relies on.
        StatusBarNotification sbn = new StatusBarNotification(pkg, pkg, id, null, 10001, 0, builder.build(),
                Process.myUserHandle(), null, postTime++);
        // Registering the notification as active lets getActiveNotifications find it and a
        // cancellation remove it.
        shadowOf(listener).addActiveNotification(sbn);
        listener.onNotificationPosted(sbn);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return sbn;
    }

    private Notification.Builder message(String title, String text) {
        return new Notification.Builder(app, "chat").setSmallIcon(android.R.drawable.ic_dialog_email)
                .setContentTitle(title).setContentText(text);
    }

    @Test
    public void notificationsOfEnabledAppsReachTheGlassesAndTheirRepliesComeBack() throws InterruptedException {
        // Collects the broadcasts fired by the reply action.
        List<Intent> replies = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                replies.add(intent);
            }
        }, new IntentFilter("com.example.chat.REPLY"));
        // FLAG_MUTABLE is needed so the reply text can be filled into the intent when the action
        // is sent.
        PendingIntent replyIntent = PendingIntent.getBroadcast(app, 0,
                new Intent("com.example.chat.REPLY").setPackage(app.getPackageName()), PendingIntent.FLAG_MUTABLE);
        // The result is read back later under the "reply_text" key.
        Notification.Action reply = new Notification.Action.Builder(null, "Reply", replyIntent)
                .addRemoteInput(new RemoteInput.Builder("reply_text").setLabel("Reply").build()).build();

        StatusBarNotification sbn = post(CHAT, 7, message("Ana", "Lunch at noon?").addAction(reply));
        // This package is not enabled, so nothing of it should be forwarded.
        post("com.example.other", 8, message("Other", "not for the glasses"));

        assertEquals(Collections.singletonList(sbn.getKey()), home.keys());
        assertEquals("Ana", home.shown().get(sbn.getKey()).getString("title"));
        assertEquals("Lunch at noon?", home.shown().get(sbn.getKey()).getString("text"));
        // The disabled package's post adds no second NOTIFICATION intent.
        assertEquals(1, glasses.received(HudHome.NOTIFICATION).size());

        // a reply typed on the glasses fires the action's PendingIntent with the text as its result
        ShadowSettings.setCanDrawOverlays(true);
        // Action index 0 is the reply action, sent with the typed text.
        assertTrue(home.action(sbn.getKey(), 0, "On my way"));
        // Waits up to 300 rounds of 50 ms looper time plus a 10 ms sleep for the broadcast to
        // arrive.
        for (int i = 0; i < 300 && replies.isEmpty(); i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        assertEquals(1, replies.size());
        assertEquals("On my way", RemoteInput.getResultsFromIntent(replies.get(0)).getCharSequence("reply_text").toString());

        // removed on the phone: cleared on the glasses; a disabled app's removal is not sent
        listener.onNotificationRemoved(sbn);
        // The other package's removal uses a fresh object with the same package and id; being
        // disabled, it must not produce a clear.
        listener.onNotificationRemoved(new StatusBarNotification("com.example.other", "com.example.other", 8, null,
                10001, 0, message("x", "y").build(), Process.myUserHandle(), null, postTime));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(home.keys().isEmpty());
        // Only the enabled notification's removal sends a clear.
        assertEquals(1, glasses.received(HudHome.CLEAR_NOTIFICATION).size());

        // dismissed on the glasses: cancelled on the phone
        StatusBarNotification again = post(CHAT, 9, message("Ana", "Still there?"));
        assertTrue(home.clear(again.getKey()));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Cancelled on the phone: no active notification with that key remains.
        assertEquals(0, listener.getActiveNotifications(new String[] {again.getKey()}).length);
    }

    @Test
    public void ongoingNotificationsSendOnlyWhatChanged() {
        StatusBarNotification first = post(CHAT, 3, message("Upload", "10%").setOngoing(true));
        // An identical repost of an ongoing notification sends nothing.
        post(CHAT, 3, message("Upload", "10%").setOngoing(true));
        assertEquals(1, glasses.received(HudHome.NOTIFICATION).size());

        post(CHAT, 3, message("Upload", "60%").setOngoing(true));
        List<Intent> sent = glasses.received(HudHome.NOTIFICATION);
        assertEquals(2, sent.size());
        // The same package and id give the same key as the first post.
        assertEquals(first.getKey(), sent.get(1).getStringExtra("notif_key"));
        assertEquals("60%", sent.get(1).getStringExtra("text"));
        // Unchanged fields are left out of the update: neither title nor small icon is sent.
        assertFalse(sent.get(1).hasExtra("title"));
        assertFalse(sent.get(1).hasExtra("icon_small"));
        // The glasses keep the title from the first send, since the update omitted it.
        assertEquals("Upload", home.shown().get(first.getKey()).getString("title"));

        // a notification that is not ongoing is always sent whole
        post(CHAT, 4, message("Done", "ok"));
        // The repeat is sent although nothing changed: two plus two makes four.
        post(CHAT, 4, message("Done", "ok"));
        assertEquals(4, glasses.received(HudHome.NOTIFICATION).size());
        // Index 3 is that repeat, complete with its title.
        assertEquals("Done", glasses.received(HudHome.NOTIFICATION).get(3).getStringExtra("title"));
    }
}
