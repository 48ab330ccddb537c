/*
 * Pairing step that shows a QR code and waits for the device to advertise over Bluetooth LE. A
 * view model creates a random session UUID and, on a background thread, a new AES session key plus
 * a QR bitmap of the payload built from both. While the fragment is started, updateWarnings checks
 * Bluetooth, location services and location permission in that order. It shows the first missing
 * one as a tappable warning, and only when all three pass does it start a low-latency scan
 * filtered on the session UUID. The first matching result stores a Device holding that UUID and
 * key, then moves to the verifying step.
 */
package com.dalvefen.companion.ftue;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelUuid;
import android.provider.Settings;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;

import app.device.connection.Device;
import app.device.connection.DeviceStore;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.dalvefen.companion.R;
import com.dalvefen.companion.connection.DialogUtils;
import com.dalvefen.companion.location.LocationHelper;

import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

public class LinkFragment extends WizardFragment {
    private View bluetoothWarning;
    private View locationWarning;
    private View locationPermissionWarning;
    /**
     * Records that the system permission dialog has already been triggered once. A later missing
     * permission then shows a warning instead of prompting again automatically. It is saved and
     * restored across recreation.
     */
    private boolean permissionRequested;

    private LinkViewModel viewModel;

    /**
     * Non-null exactly while a scan is running. startScan and stopScan use it as their guard.
     */
    private BluetoothLeScanner bluetoothLeScanner;
    /**
     * Guards against handling more than one scan result, since results can still arrive before the
     * stop takes effect.
     */
    private boolean scanFound;

    /**
     * All warnings are hidden first, and then at most one is shown, in the priority Bluetooth,
     * then location services, then permission. This method is the single entry point re-run after
     * dialogs, permission results, Bluetooth changes and onStart.
     */
    private void updateWarnings() {
        bluetoothWarning.setVisibility(View.GONE);
        locationWarning.setVisibility(View.GONE);
        locationPermissionWarning.setVisibility(View.GONE);

        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            bluetoothWarning.setVisibility(View.VISIBLE);
        } else if (!LocationHelper.isLocationEnabled(requireContext())) {
            locationWarning.setVisibility(View.VISIBLE);
        } else if (ContextCompat.checkSelfPermission(requireContext(), LocationHelper.getLocationPermission(requireContext())) != PackageManager.PERMISSION_GRANTED) {
            // The first time the permission is found missing, the request is made directly.
            // Afterwards only the warning appears, and tapping it requests again.
            if(!permissionRequested) {
                requestLocationPermission();
            } else {
                locationPermissionWarning.setVisibility(View.VISIBLE);
            }
        } else {
            startScan();
        }
    }

    private void onLocationSettingsClick(DialogInterface dialogInterface, int i) {
        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        Toast.makeText(getContext(), getText(R.string.location_services_instructions), Toast.LENGTH_LONG).show();
    }

    private void onLocationDialogCancel(DialogInterface dialogInterface, int i) {
        updateWarnings();
    }

    private void onAppSettingsClick(DialogInterface dialogInterface, int i) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", requireContext().getPackageName(), null);
        intent.setData(uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        Toast.makeText(requireContext(), getText(R.string.location_permission_instructions), Toast.LENGTH_LONG).show();
    }

    private void onPermissionDenyCancel(DialogInterface dialogInterface, int i) {
        updateWarnings();
    }

    private void onBluetoothWarningClick(View view) {
        startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
    }

    private void onLocationWarningClick(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setMessage(getString(R.string.location_deny_1));
        builder.setPositiveButton(R.string.settings, this::onLocationSettingsClick);
        builder.setNegativeButton(R.string.cancel, this::onLocationDialogCancel);
        builder.create().show();
    }

    private void onLocationPermissionWarningClick(View view) {
        requestLocationPermission();
    }

    private void onPermissionRationaleOk(DialogInterface dialogInterface, int i) {
        requestPermissions(LocationHelper.getLocationPermissions(requireContext()), 0);
    }

    /**
     * When the system says a rationale should be shown, an explanation dialog comes first and its
     * OK button issues the request. Otherwise the request is issued immediately. Request code 0 is
     * what onRequestPermissionsResult checks for.
     */
    private void requestLocationPermission() {
        permissionRequested = true;

        String permission = LocationHelper.getLocationPermission(requireContext());
        if (shouldShowRequestPermissionRationale(permission)) {
            int msg = R.string.location_needed_msg;
            // The Android 11 wording is chosen only when the requested permission is background
            // location and both the device and the app's target SDK are at R or higher.
            if (Manifest.permission.ACCESS_BACKGROUND_LOCATION.equals(permission)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && requireContext().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.R) {
                    msg = R.string.location_needed_msg_android_11;
                }
            }

            DialogUtils.showAlertDialog(requireActivity(),
                    requireContext().getString(R.string.location_needed_title), requireContext().getString(msg), this::onPermissionRationaleOk);
        } else {
            requestPermissions(LocationHelper.getLocationPermissions(requireContext()), 0);
        }
    }

    /**
     * Returns early if a scan is already running, so the repeated updateWarnings calls never start
     * a second scan.
     */
    private void startScan() {
        if(bluetoothLeScanner != null) {
            return;
        }

        bluetoothLeScanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();

        ScanFilter.Builder scanFilterBuilder = new ScanFilter.Builder();
        // Only advertisements carrying the session UUID as a service UUID match. This is the same
        // UUID passed into the QR payload, so nearby unrelated devices are ignored.
        scanFilterBuilder.setServiceUuid(new ParcelUuid(viewModel.sessionId));
        ScanSettings.Builder scanSettingsBuilder = new ScanSettings.Builder();
        scanSettingsBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);

        // Reset before each scan so that a scan restarted after Bluetooth comes back can accept a
        // result again.
        scanFound = false;
        bluetoothLeScanner.startScan(Collections.singletonList(scanFilterBuilder.build()), scanSettingsBuilder.build(), scanCallback);
    }

    private void stopScan() {
        if(bluetoothLeScanner == null) {
            return;
        }

        // BluetoothLeScanner throws IllegalStateException when the adapter is already off. Here
        // that case is ignored and the scan is treated as stopped.
        try {
            bluetoothLeScanner.stopScan(scanCallback);
        } catch(IllegalStateException ignored) {
        }

        // Clearing the scanner lets startScan run again later.
        bluetoothLeScanner = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 0) {
            // A denial with no rationale to show means the system will not prompt again. Only the
            // app settings screen can grant the permission now, so the dialog offers that, and the
            // warnings are not refreshed here.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                if (!shouldShowRequestPermissionRationale(permissions[0])) {
                    DialogUtils.showConfirmDialog(requireActivity(),
                            requireContext().getString(R.string.location_needed_title),
                            requireContext().getString(R.string.location_needed_dont_ask_again_msg),
                            this::onAppSettingsClick, this::onPermissionDenyCancel);

                    return;
                }
            }

            // On R and later, a result for fine location clears the flag. The updateWarnings call
            // below can then request again directly if the permission it checks is still missing,
            // instead of just showing the warning.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (permissions.length > 0 && Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[0])) {
                    permissionRequested = false;
                }
            }

            updateWarnings();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("permissionRequested", permissionRequested);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Re-evaluated on every start, because the user may have changed Bluetooth, location or
        // permissions in another screen while this one was stopped.
        updateWarnings();

        // Registered here and unregistered in onStop. The pairing keeps the receiver active only
        // while the fragment is started.
        requireContext().registerReceiver(bluetoothStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    @Override
    public void onStop() {
        super.onStop();

        // The scan is stopped and the receiver removed here, pairing with the registration in onStart.
        stopScan();
        requireContext().unregisterReceiver(bluetoothStateReceiver);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            permissionRequested = savedInstanceState.getBoolean("permissionRequested");
        }

        // Scoped to this fragment, so the session UUID and QR code survive configuration changes.
        // A session restarts only when the fragment is recreated from scratch.
        viewModel = new ViewModelProvider(this).get(LinkViewModel.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.ftue_link, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        bluetoothWarning = view.findViewById(R.id.bluetooth_warning);
        bluetoothWarning.setOnClickListener(this::onBluetoothWarningClick);

        locationWarning = view.findViewById(R.id.location_warning);
        locationWarning.setOnClickListener(this::onLocationWarningClick);

        locationPermissionWarning = view.findViewById(R.id.location_permission_warning);
        locationPermissionWarning.setOnClickListener(this::onLocationPermissionWarningClick);

        ImageView qrCode = view.findViewById(R.id.qr_code);
        ProgressBar qrProgress = view.findViewById(R.id.progress);

        // The spinner stays visible until the background thread posts the QR code, and then it is
        // hidden.
        viewModel.qrCodeData.observe(getViewLifecycleOwner(), pairingQrCode -> {
            qrCode.setImageBitmap(pairingQrCode.qrBitmap);
            qrProgress.setVisibility(View.GONE);
        });
    }

    private final BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra counts as STATE_OFF.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);

            switch (state) {
                // Off and turning-off both stop the scan and then fall through, so the Bluetooth
                // warning appears. STATE_ON re-runs the checks, which can restart the scan.
                // STATE_TURNING_ON is ignored.
                case BluetoothAdapter.STATE_OFF:
                case BluetoothAdapter.STATE_TURNING_OFF:
                    stopScan();
                    // falls through
                case BluetoothAdapter.STATE_ON:
                    updateWarnings();
                    break;
            }
        }
    };

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // scanFound stops repeat handling once a result has been accepted, even if stopScan
            // has not yet taken effect.
            if(scanFound) {
                return;
            }

            PairingQrCode qrCode = viewModel.qrCodeData.getValue();
            // A result that arrives before the QR code exists is ignored. Without the code there
            // is no session key to store.
            if (qrCode == null) {
                return;
            }

            scanFound = true;

            stopScan();

            DeviceStore deviceStore = new DeviceStore(requireContext());

            // The stored device pairs the session UUID with the key from the QR code, so both
            // sides hold the same secret.
            Device blade = new Device(viewModel.sessionId, qrCode.sessionKey);

            String name = result.getDevice().getName();
            // A missing or empty advertised name falls back to "Blade".
            if (name == null || name.isEmpty()) {
                name = "Blade";
            }
            blade.setName(name);

            deviceStore.add(blade);

            NavController navController = NavHostFragment.findNavController(LinkFragment.this);
            navController.navigate(R.id.link_to_verifying);
        }
    };

    /**
     * Creates one random session UUID per view model. The QR code is built off the main thread and
     * delivered with postValue, because key generation and encoding happen in the constructor.
     */
    public static class LinkViewModel extends ViewModel {
        private final UUID sessionId = UUID.randomUUID();
        private final MutableLiveData<PairingQrCode> qrCodeData = new MutableLiveData<>();

        public LinkViewModel() {
            new Thread() {
                @Override
                public void run() {
                    qrCodeData.postValue(new PairingQrCode(sessionId));
                }
            }.start();
        }
    }

    public static class PairingQrCode {
        private final String sessionKey;

        private final Bitmap qrBitmap;

        /**
         * Converts the matrix one module per pixel: set cells become opaque black and all others
         * opaque white. RGB_565 has no alpha channel, so it is enough here.
         */
        public static Bitmap toBitmap(BitMatrix matrix) {
            int width = matrix.getWidth();
            int height = matrix.getHeight();
            Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            int white = 0xFFFFFFFF;
            int black = 0xFF000000;
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    bmp.setPixel(x, y, matrix.get(x, y) ? black : white);
                }
            }
            return bmp;
        }

        /**
         * A 256-bit AES key is 32 bytes, and Base64 turns those into 44 characters (11
         * four-character groups, one padding sign). NO_WRAP keeps the string on one line for the
         * QR payload. A missing algorithm becomes an unchecked exception.
         */
        private static String generateSessionKey() {
            try {
                KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
                keyGenerator.init(256);
                SecretKey key = keyGenerator.generateKey();

                return Base64.encodeToString(key.getEncoded(), Base64.NO_WRAP);
            } catch (NoSuchAlgorithmException e) {
                throw new RuntimeException(e);
            }
        }

        private PairingQrCode(UUID sessionId) {
            sessionKey = generateSessionKey();
            String payload = Device.buildPayload(sessionId, sessionKey);

            Map<EncodeHintType, Object> hints = new HashMap<>();
            // A zero quiet-zone margin lets the code fill the whole 300 by 300 bitmap.
            hints.put(EncodeHintType.MARGIN, 0);

            try {
                BitMatrix matrix = new QRCodeWriter().encode(payload, BarcodeFormat.QR_CODE, 300, 300, hints);
                qrBitmap = toBitmap(matrix);
            } catch (WriterException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
