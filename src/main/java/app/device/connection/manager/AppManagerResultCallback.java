package app.device.connection.manager;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Receives the result of a request sent with {@link AppManagerClient#sendRequest}: the result code,
 * data and extras that the device's receivers set.
 */
public abstract class AppManagerResultCallback {

  private int resultCode;
  private String resultData;
  private Bundle resultExtras;

  public abstract void onResult(Context context, Intent intent);

  void deliver(Context context, Intent intent, int code, String data, Bundle extras) {
    resultCode = code;
    resultData = data;
    resultExtras = extras;
    onResult(context, intent);
  }

  public final int getResultCode() {
    return resultCode;
  }

  public final String getResultData() {
    return resultData;
  }

  public final Bundle getResultExtras(boolean makeMap) {
    if (resultExtras == null && makeMap) {
      resultExtras = new Bundle();
    }
    return resultExtras;
  }
}
