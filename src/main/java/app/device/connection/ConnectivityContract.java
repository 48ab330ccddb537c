/*
 * Content URIs for the connectivity provider: the base authority URI and the devices collection
 * beneath it.
 */
package app.device.connection;

import android.net.Uri;
import android.provider.BaseColumns;

public class ConnectivityContract {
  public static final Uri baseUri = Uri.parse("content://com.dalvefen.connectivity");

  public static class Devices implements BaseColumns {
    public static final Uri devicesUri = Uri.withAppendedPath(baseUri, "devices");
  }
}
