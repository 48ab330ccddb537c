/*
 * Launches the app from the launcher through Phone with a freshly started Glasses instance, once
 * without pairing and once paired. It checks which screen follows SplashActivity and what text
 * that screen shows.
 */
package com.dalvefen.companion.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.dalvefen.companion.ftue.FTUEActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.device.connection.Glasses;
import standin.Phone;
import standin.StartApp;

/**
 * The start from the launcher: the splash screen waits, then opens first-time setup when no glasses
 * are paired, else the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Glasses glasses;

    @After
    public void tearDown() {
        glasses.stop();
    }

    @Test
    public void withoutGlassesTheStartShowsWelcome() {
        StartApp.preparePhone(app);
        glasses = Glasses.start(app);
        Phone phone = new Phone(app);

        assertEquals(SplashActivity.class, phone.launch().getClass());
        // the splash waits a second before it moves on
        assertEquals(SplashActivity.class, phone.run(900).getClass());
        // The 900 ms and 600 ms runs straddle the splash's one-second wait: still the splash at
        // 0.9 s, first-time setup by 1.5 s.
        assertEquals(FTUEActivity.class, phone.run(600).getClass());
        assertTrue(phone.screenText(), phone.screenText().contains("Link glasses"));
    }

    @Test
    public void withPairedGlassesTheStartShowsHome() {
        StartApp.preparePhone(app);
        glasses = Glasses.start(app);
        StartApp.pair(app, glasses);
        Phone phone = new Phone(app);
        phone.launch();

        // Three seconds covers the splash delay and the connection; the home screen must then show
        // the glasses' name from their state as well as the Home label.
        assertEquals(MainActivity.class, phone.run(3000).getClass());
        String text = phone.screenText();
        assertTrue(text, text.contains(glasses.state().optString("name")));
        assertTrue(text, text.contains("Home"));
    }
}
