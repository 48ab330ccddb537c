/*
 * Wizard step shown while waiting for the device link. On start it moves to the linked step at
 * once if the AppManagerClient is already connected, and otherwise waits for onConnected; the
 * listener is removed on stop. A broadcast receiver, registered in onCreate and unregistered in
 * onDestroy, handles the two not-supported actions by offering a store update and going back.
 * Going back forgets the stored device for the current session and returns to the welcome step.
 */
package com.dalvefen.companion.ftue;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.navigation.fragment.NavHostFragment;

import app.device.connection.Device;
import app.device.connection.DeviceStore;
import app.device.connection.manager.AppManagerClient;
import app.device.connection.manager.AppManagerSession;

import com.dalvefen.companion.R;
import com.dalvefen.companion.connection.DialogUtils;

public class VerifyingFragment extends WizardFragment {

  private AppManagerClient deviceManager;

  private void navigateToLinked() {
    NavHostFragment.findNavController(this).navigate(R.id.verifying_to_linked);
  }

  /**
   * Either action ends verification. The dialog's confirm opens the store listing in the store
   * app, while goBack runs right away without waiting for the dialog.
   */
  private BroadcastReceiver deviceReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      Activity activity = requireActivity();
      DialogUtils.showConfirmDialog(activity, getString(R.string.new_companion_available_title),
          getString(R.string.new_companion_available_message),
          (dialog, which) -> {
            Intent storeIntent = new Intent(Intent.ACTION_VIEW);
            storeIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.dalvefen.companion"));
            storeIntent.setPackage("com.android.vending");
            activity.startActivity(storeIntent);
          }, null);
      goBack();
    }
  };

  private AppManagerClient.ConnectionListener connectionListener = new AppManagerClient.ConnectionListenerAdapter() {
    @Override
    public void onConnected(AppManagerSession session) {
      navigateToLinked();
    }
  };

  @Override
  public void onStart() {
    super.onStart();
    // Checking the state first covers a link that already exists when the step starts.
    if (deviceManager.isConnected()) {
      navigateToLinked();
    } else {
      deviceManager.addListener(connectionListener);
    }
  }


  @Override
  public void onStop() {
    super.onStop();
    deviceManager.removeListener(connectionListener);
  }

  @Override
  void goBack() {
    // A null session means there is no device to forget, so only the navigation happens.
    AppManagerSession session = deviceManager.getSession();
    if (session != null) {
      DeviceStore deviceStore = new DeviceStore(requireContext());
      Device device = deviceStore.findById(session.getId());
      if (device != null) {
        deviceStore.remove(device);
      }
    }
    // Pops every entry above ftue_welcome; false keeps the welcome step itself on the stack.
    NavHostFragment.findNavController(this).popBackStack(R.id.ftue_welcome, false);
  }

  @Override
  protected int previousLabelRes() {
    return R.string.cancel;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    deviceManager = AppManagerClient.getInstance(requireContext());
    IntentFilter filter = new IntentFilter();
    filter.addAction("com.dalvefen.connectivity.action.DEVICE_NOT_SUPPORTED");
    filter.addAction("com.dalvefen.connectivity.action.CONNECTIVITY_VERSION_NOT_SUPPORTED");
    requireContext().registerReceiver(deviceReceiver, filter);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.ftue_verifying, container, false);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    requireContext().unregisterReceiver(deviceReceiver);
  }
}
