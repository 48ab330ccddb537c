/*
 * Mirrors a USB-attached device on a full-screen SurfaceView and sends input back to it through
 * VuzixViewViewModel. onCreate wires the activity to the app-wide UsbAdbConnection LiveData. An
 * attached connection calls connect on the view model, and any other status disconnects and
 * finishes with result -2. The first surfaceChanged starts streaming with this activity as the
 * decoder listener. Frame-size callbacks resize the video frame on the UI thread. Touches on the
 * surface and presses on four buttons become key or touch calls on the view model. View model
 * state drives the progress bar, toasts and a critical-error dialog that finishes with result -3.
 */
package com.dalvefen.companion.vuzixview;

import adb.ErrorMessage;
import adb.UsbAdbConnection;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.lifecycle.ViewModelProvider;

import com.dalvefen.companion.CompanionApp;
import com.dalvefen.companion.R;

import com.dalvefen.companion.databinding.ActivityVuzixViewBinding;
import video.VideoDecoder;
import viewmodel.VuzixViewState;
import viewmodel.VuzixViewViewModel;

import java.util.ArrayList;
import java.util.List;

public class DalvefenViewActivity extends AppCompatActivity implements SurfaceHolder.Callback, VideoDecoder.Listener {

    private ActivityVuzixViewBinding binding;

    private VuzixViewViewModel viewModel;

    private void configureSystemBars() {
        WindowInsetsControllerCompat windowInsetsController = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        // With this behaviour, hidden system bars reappear temporarily after a swipe from the
        // screen edge.
        windowInsetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        windowInsetsController.hide(WindowInsetsCompat.Type.systemBars());
    }

    private void onErrorDismissed(DialogInterface dialog, int which) {
        dialog.dismiss();
        // -3 tells the launcher that Dalvefen View ended with an error
        setResult(-3);
        finish();
    }

    private void showErrorDialog(String title, String message) {
        new AlertDialog.Builder(this).setTitle(title)
                .setMessage(message)
                .setPositiveButton(getString(R.string.dialogOkWord), (dialog, which) -> onErrorDismissed(dialog, which))
                .show();
    }

    private void renderState(VuzixViewState state) {
        if (state.isLoading()) {
            binding.progressBar.setVisibility(View.VISIBLE);

            // INVISIBLE keeps the button bar's space in the layout while loading, so the view does
            // not shift when the bar appears.
            binding.buttonBar.getRoot().setVisibility(View.INVISIBLE);
        } else {
            binding.progressBar.setVisibility(View.GONE);

            binding.buttonBar.getRoot().setVisibility(View.VISIBLE);
        }

        // Every error is handled once and then removed from the view model by id after the loop,
        // whatever its level. Levels the switch does not list are removed without being shown.
        if (state.getErrors() != null) {
            List<ErrorMessage> toDelete = new ArrayList<>();

            for (ErrorMessage error : state.getErrors()) {
                switch (error.getLevel()) {
                    case INFO:
                    case WARNING:
                        Toast.makeText(this, error.getMessage(), Toast.LENGTH_LONG).show();
                        break;

                    case CRITICAL:
                        // Dismissing this dialog finishes the activity with result -3 through
                        // onErrorDismissed.
                        showErrorDialog(error.getTitle(), error.getMessage());
                        break;
                }

                toDelete.add(error);
            }

            for (ErrorMessage error : toDelete) {
                viewModel.removeError(error.getId());
            }
        }
    }

    private void onConnectionChanged(UsbAdbConnection connection) {
        // Any status other than ATTACHED is treated as a disconnection.
        if (connection.getStatus() == UsbAdbConnection.Status.ATTACHED) {
            Log.d("DalvefenViewActivity", "Device connected");
            viewModel.connect(connection.getDevice(), connection.getDeviceConnection());
        } else {
            Log.d("DalvefenViewActivity", "Device disconnected");
            viewModel.disconnect();
            // -2 tells the launcher that the device was disconnected
            setResult(-2);
            finish();
        }
    }

    private void sendBackKey(MotionEvent motionEvent) {
        viewModel.sendKey(KeyEvent.KEYCODE_BACK, motionEvent);
    }

    private void sendHomeKey(MotionEvent motionEvent) {
        viewModel.sendKey(KeyEvent.KEYCODE_HOME, motionEvent);
    }

    private void sendMenuKey(MotionEvent motionEvent) {
        viewModel.sendKey(KeyEvent.KEYCODE_MENU, motionEvent);
    }

    private void sendPowerKey(MotionEvent motionEvent) {
        viewModel.sendKey(KeyEvent.KEYCODE_POWER, motionEvent);
    }

    private boolean forwardTouch(View view, MotionEvent motionEvent) {
        // The surface's current measured size goes with each event. Returning true consumes the
        // touch, so the view keeps receiving the rest of the gesture after ACTION_DOWN.
        viewModel.sendTouch(motionEvent, binding.surfaceView.getMeasuredWidth(), binding.surfaceView.getMeasuredHeight());
        return true;
    }

    private void onVideoSizeChanged(int videoWidth, int videoHeight) {
        fitVideoToView(videoWidth, videoHeight);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityVuzixViewBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        binding.surfaceView.getHolder().addCallback(this);

        viewModel = new ViewModelProvider(this).get(VuzixViewViewModel.class);
        viewModel.getState().observe(this, state -> renderState(state));

        CompanionApp app = (CompanionApp) getApplication();
        // When the connection LiveData holds no value, only the error dialog is shown. No
        // observer, button or touch listener is wired, and pressing OK finishes with result -3.
        if (app.getUsbAdbConnection().getValue() == null) {
            Log.e("DalvefenViewActivity", "UsbAdbConnection is missing a value");
            showErrorDialog(getString(R.string.dalvefenViewError), getString(R.string.viewErrorAdbMissing));
        } else {
            app.getUsbAdbConnection().observe(this, connection -> onConnectionChanged(connection));

            binding.buttonBar.backButton.setOnPressListener(motionEvent -> sendBackKey(motionEvent));
            binding.buttonBar.homeButton.setOnPressListener(motionEvent -> sendHomeKey(motionEvent));
            binding.buttonBar.menuButton.setOnPressListener(motionEvent -> sendMenuKey(motionEvent));
            binding.buttonBar.powerButton.setOnPressListener(motionEvent -> sendPowerKey(motionEvent));

            binding.surfaceView.setOnTouchListener((view, motionEvent) -> forwardTouch(view, motionEvent));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The bars are hidden again on every resume, because they can reappear while the activity
        // is in the background.
        configureSystemBars();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (viewModel != null) {
            // The view model is told to stop each time the activity leaves the screen.
            viewModel.stop();
        }
    }

    @Override
    public void surfaceCreated(@NonNull SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
        // surfaceChanged runs after creation and again on every size or format change. Streaming
        // starts only on the first call; later calls just pass the new holder to the view model.
        if (!viewModel.isStreaming()) {
            viewModel.startStreaming(holder, this);
        } else {
            viewModel.setSurface(holder);
        }
    }

    @Override
    public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
        // A later surfaceChanged hands over a new holder through setSurface, because streaming is
        // already running by then.
        viewModel.setSurface(null);
    }

    @Override
    public void onFrameSizeChanged(int width, int height) {
        // Layout parameters may only change on the UI thread, and runOnUiThread posts the work
        // there when the callback runs on another thread.
        runOnUiThread(() -> onVideoSizeChanged(width, height));
    }

    /**
     * Letterboxes the frame to the video's aspect ratio. Example: a 1280x720 video (ratio about
     * 1.778) in a 1080x1920 frame gives widthFit = round(1080 / 1.778) = 608, which is at most
     * 1920, so the height becomes 608. heightFit = round(1920 * 1.778) = 3413 is more than 1080,
     * so the width stays 1080. Both branches apply only when the ratios match exactly, and then
     * the frame keeps its size.
     */
    private void fitVideoToView(int videoWidth, int videoHeight) {
        float refRatio = (float) videoWidth / (float) videoHeight;
        int height = binding.videoFrame.getMeasuredHeight();
        float width = binding.videoFrame.getMeasuredWidth();

        float widthFit = Math.round(width / refRatio);
        float heightFit = Math.round(height * refRatio);

        if (widthFit <= height) {
            binding.videoFrame.getLayoutParams().height = Math.round(widthFit);
        }
        if (heightFit <= width) {
            binding.videoFrame.getLayoutParams().width = Math.round(heightFit);
        }
        binding.videoFrame.requestLayout();
    }
}
