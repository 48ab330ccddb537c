/*
 * Maps the model name reported by the current AppManagerClient session to a known device model,
 * and derives from it a display string and the package of the settings app. Each helper calls
 * detect again, so its result follows the session at call time.
 */
package com.dalvefen.companion.connection;

import android.content.Context;

import app.device.connection.manager.AppManagerClient;
import app.device.connection.manager.AppManagerSession;

import com.dalvefen.companion.R;

import java.util.Objects;

public enum DeviceModel {
  BLADE("Blade", R.string.blade),
  M400("Dalvefen M400", R.string.M400),
  M4000("Dalvefen M4000", R.string.M4000),
  M300("M300", R.string.M300),
  UNKNOWN(null, R.string.blade);

  private String modelName;
  private int nameResId;

  DeviceModel(String modelName, int nameResId) {
    this.modelName = modelName;
    this.nameResId = nameResId;
  }

  /**
   * Names must match exactly; an unmatched name and a null name both end at UNKNOWN, the latter
   * through its null modelName.
   */
  private static DeviceModel fromName(String name) {
    for (DeviceModel model : DeviceModel.values()) {
      if (Objects.equals(model.modelName, name)) {
        return model;
      }
    }
    return UNKNOWN;
  }

  public static DeviceModel detect(Context context) {
    AppManagerClient amClient = AppManagerClient.getInstance(context);
    AppManagerSession session = amClient.getSession();
    return session != null ? fromName(session.getModelName()) : UNKNOWN;
  }

  public static String getDisplayName(Context context) {
    return context.getString(detect(context).nameResId);
  }

  public static String getSettingsPackage(Context context) {
    switch (detect(context)) {
      case M400:
      case M4000:
      case M300:
        return "com.android.settings";

      // UNKNOWN reaches this default too.
      case BLADE:
      default:
        return "com.dalvefen.hud.settings";
    }
  }
}
