/*
 * Entry screen that waits for a USB device through the app's UsbAdbConnection LiveData. When a
 * device is attached and USB permission is already held, it launches DalvefenViewActivity through
 * an activity-result contract. Otherwise it keeps the device and shows a button that requests
 * permission with a PendingIntent back to this activity, and onNewIntent reads the answer. A
 * NORMAL result from the viewer closes this screen too; other results leave it showing the current
 * status.
 */
package com.dalvefen.companion.vuzixview;

import adb.UsbAdbConnection;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.dalvefen.companion.CompanionApp;
import com.dalvefen.companion.R;

import com.dalvefen.companion.databinding.ActivityVuzixViewLaunchBinding;

@SuppressLint("CustomSplashScreen")

public class DalvefenViewLaunchActivity extends AppCompatActivity {

    /**
     * These values come from the result codes DalvefenViewActivity sets.
     */
    protected enum DalvefenViewResult {
        NORMAL,
        DEVICE_DISCONNECTED,
        ERROR
    }

    private static class DalvefenViewContract extends ActivityResultContract<Void, DalvefenViewResult> {
        @Override
        public Intent createIntent(Context context, Void aVoid) {
            return new Intent(context, DalvefenViewActivity.class);
        }

        @Override
        public DalvefenViewResult parseResult(int resultCode, @Nullable Intent intent) {
            // RESULT_OK (-1) and RESULT_CANCELED (0, also given by a back press) both count as a
            // normal exit. RESULT_FIRST_USER is 1. The viewer's -3 after a critical error falls
            // through to the default ERROR case.
            switch (resultCode) {
                case Activity.RESULT_OK:
                case Activity.RESULT_CANCELED:
                    return DalvefenViewResult.NORMAL;

                case Activity.RESULT_FIRST_USER:
                    return DalvefenViewResult.ERROR;

                // set by DalvefenViewActivity when the device goes away
                case -2:
                    return DalvefenViewResult.DEVICE_DISCONNECTED;

                default:
                    return DalvefenViewResult.ERROR;
            }
        }
    }

    private ActivityVuzixViewLaunchBinding binding;
    private UsbManager usbManager;
    private UsbDevice pendingDevice;

    ActivityResultLauncher<Void> dalvefenViewLauncher;

    private void onDalvefenViewResult(DalvefenViewResult result) {
        // After DEVICE_DISCONNECTED or ERROR, this screen stays open with its last status text.
        if (result == DalvefenViewResult.NORMAL) {
            finish();
        }
    }

    private void onUsbEvent(UsbAdbConnection event) {
        switch (event.getStatus()) {
            case ATTACHED:
                // The device is kept in pendingDevice only when permission is missing, so the
                // permission button has a device to ask for.
                if (usbManager.hasPermission(event.getDevice())) {
                    // The contract's input type is Void, so null is the only value to pass.
                    dalvefenViewLauncher.launch(null);
                } else {
                    pendingDevice = event.getDevice();
                    binding.permissionButton.setVisibility(View.VISIBLE);
                    binding.statusText.setText(R.string.splashUsbAttached);
                }
                break;

            case DETACHED:
            case NOT_SUPPORTED:
                // Hiding the button on detach keeps a stale permission request from being offered.
                binding.permissionButton.setVisibility(View.INVISIBLE);
                binding.statusText.setText(R.string.splashNoDevice);
                break;

            default:
                break;
        }
    }

    private void onCloseClick(View view) {
        finish();
    }

    private void onRequestPermissionClick(View view) {
        // The button does nothing until an attached device without permission has been seen.
        if (pendingDevice == null) {
            return;
        }

        requestUsbPermission(pendingDevice);
    }

    private void requestUsbPermission(UsbDevice device) {
        Intent permissionIntent = new Intent(this, DalvefenViewLaunchActivity.class);
        permissionIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        permissionIntent.putExtra("permissionRequested", true);

        // FLAG_MUTABLE is needed because UsbManager fills in the "device" and "permission" extras
        // when it sends the result, and onNewIntent reads both.
        PendingIntent permissionPendingIntent = PendingIntent.getActivity(this, 0, permissionIntent, PendingIntent.FLAG_MUTABLE);
        usbManager.requestPermission(device, permissionPendingIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // registerForActivityResult has to be called before the activity reaches STARTED, which is
        // why it happens at the start of onCreate.
        dalvefenViewLauncher = registerForActivityResult(new DalvefenViewContract(), result -> onDalvefenViewResult(result));

        binding = ActivityVuzixViewLaunchBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);

        CompanionApp app = (CompanionApp) getApplication();
        // LiveData sends its latest value to a new observer once the activity is started, so a
        // device that was already attached is handled without waiting for a new event.
        app.getUsbAdbConnection().observe(this, event -> onUsbEvent(event));

        binding.closeButton.setOnClickListener(view -> onCloseClick(view));
        binding.permissionButton.setOnClickListener(view -> onRequestPermissionClick(view));
    }

    private static final String TAG = DalvefenViewLaunchActivity.class.getSimpleName();

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent == null) {
            return;
        }

        // If the "device" extra names a device that already has permission, the viewer is launched
        // and the granted flag is not checked.
        if (intent.hasExtra("device")) {
            UsbDevice device = intent.getParcelableExtra("device");
            if (usbManager.hasPermission(device)) {
                dalvefenViewLauncher.launch(null);
                return;
            }
        }

        // A missing "permission" extra reads as false and is treated the same as a denial, which
        // resets the status text.
        if (intent.getBooleanExtra("permission", false)) {
            Log.d(TAG, "Permission granted, starting Dalvefen View");
            dalvefenViewLauncher.launch(null);
        } else {
            Log.d(TAG, "Permission denied, informing user");
            binding.statusText.setText(R.string.splashUsbAttached);
        }

    }


}
