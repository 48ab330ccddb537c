/*
 * Removes the stored record of a device when it is unlinked: the session named by the incoming
 * intent gives the id, and the matching entry is deleted from the DeviceStore.
 */
package com.dalvefen.companion.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.device.connection.Device;
import app.device.connection.DeviceStore;
import app.device.connection.manager.AppManagerClient;
import app.device.connection.manager.AppManagerSession;

public class UnlinkReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("UNLINK_RECEIVER", "mcfly - device unlinked");

		AppManagerSession session = AppManagerClient.getInstance(context)
				.getSession(intent);
		// An intent without a resolvable session leaves the store unchanged.
		if (session == null) {
			return;
		}

		DeviceStore deviceStore = new DeviceStore(context);
		Device device = deviceStore.findById(session.getId());
		// The record may already be gone, e.g. when this phone started the unlink.
		if (device != null) {
			deviceStore.remove(device);
		}
	}
}
