/*
 * Checks for WRITE_EXTERNAL_STORAGE and, if it is missing, asks for it through a fragment.
 * handlePermissionResult then takes the grant results of that request. When the user has refused
 * and chosen not to be asked again, it shows a dialog whose confirm action opens the app's system
 * settings page. It checks only this one permission and only the first grant result.
 */
package com.dalvefen.companion.connection;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.dalvefen.companion.R;

public class StoragePermissions {

    /**
     * Returns true only when the permission is already granted. It returns false for a null
     * context or fragment, and also when a request has just been started; that answer arrives
     * later in the fragment's result callback under requestCode.
     */
    public static boolean requestStoragePermission(Fragment fragment, Context context,
                                                   int requestCode) {
        if (context == null)
            return false;

        if (fragment == null)
            return false;

        if(context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED
        ) {
            fragment.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            return false;
        }
        return true;
    }

    /**
     * Nothing is shown for a grant, an empty result, or a denial that can still be asked again.
     */
    public static void handlePermissionResult(Fragment fragment, int[] grantResults) {
        if (isPermissionDenied(fragment, grantResults)) {
            showSettingsDialog(fragment);
        }
    }

    private static void showSettingsDialog (Fragment fragment) {
        DialogUtils.showConfirmDialog(
                fragment.requireActivity(), null,
                fragment.requireContext().getString(R.string.storage_permission_needed_dont_ask_again_msg),
                (dialog, which) -> {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", fragment.requireContext().getPackageName(), null);
                    intent.setData(uri);
                    // NEW_TASK opens the settings screen in its own task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    fragment.startActivity(intent);
                    // The long toast appears over the settings screen that was just started.
                    Toast.makeText(fragment.requireContext(),
                            fragment.getString(R.string.storage_permission_instructions),
                            Toast.LENGTH_LONG).show();
                }, null);
    }

    private static boolean isPermissionDenied(Fragment fragment, int[] grantResults) {
        // grantResults is empty when the request was dismissed or interrupted: nothing was denied.
        // Rationale being false right after a denial means the user chose not to be asked again.
        return grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_DENIED) &&
                !fragment.shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }
}
