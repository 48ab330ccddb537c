/*
 * Replaces the icon cache preferences with the package names in the icon_list extra, each stored
 * as true; without that extra the cache is left as it is.
 */
package com.dalvefen.companion.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.dalvefen.companion.apps.NotificationIntent;

public class IconListReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent data) {
		String[] appList = data.getStringArrayExtra("icon_list");
		if (appList != null) {

			SharedPreferences.Editor editor = NotificationIntent.getCachePrefs(context).edit();
			editor.clear();
			// Commits the clear first; the same editor then collects the new names for the second
			// apply.
			editor.apply();

			for (String pkgName : appList) {
				editor.putBoolean(pkgName, true);
			}

			editor.apply();
		}
	}
}
