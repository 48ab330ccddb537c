/*
 * Shows a full-screen splash that waits one second while resumed, then opens FTUEActivity when the
 * client has no sessions, or MainActivity otherwise, finishing itself either way.
 */
package com.dalvefen.companion.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import app.device.connection.manager.AppManagerClient;

import com.dalvefen.companion.ftue.FTUEActivity;

public class SplashActivity extends AppCompatActivity
{
    private Handler delayHandler;

    private void navigateToNextScreen()
    {
        if (AppManagerClient.getInstance(this).getSessions().isEmpty())
        {
            // No known sessions: start the first time user experience
            Intent intent = new Intent(this, FTUEActivity.class);
            startActivity(intent);
            finish();
        }
        else
        {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // With no arguments, the Handler uses the looper of the thread running onCreate, here the
        // main thread.
        delayHandler = new Handler();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // A null token clears every pending callback, so leaving early cancels navigation and the
        // wait restarts on return.
        delayHandler.removeCallbacksAndMessages(null);

    }

    @Override
    protected void onResume()
    {
        super.onResume();

        delayHandler.postDelayed(this::navigateToNextScreen, 1000);
    }
}
