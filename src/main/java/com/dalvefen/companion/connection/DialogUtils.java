/*
 * Shows modal alert and yes/no confirm dialogs in the app's dialog theme, passing the caller's
 * listeners straight to the buttons.
 */
package com.dalvefen.companion.connection;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.dalvefen.companion.R;

public class DialogUtils {

  public static void showConfirmDialog(
      Activity activity,
      String title,
      String message,
      DialogInterface.OnClickListener yesListener,
      DialogInterface.OnClickListener noListener) {
    // Showing a dialog on a finishing activity can fail with a window error, so the call is
    // skipped and no listener runs.
    if (activity.isFinishing()) {
      return;
    }

    AlertDialog.Builder dlg = new AlertDialog.Builder(activity, R.style.DalvefenDialogTheme);
    dlg.setTitle(title);
    dlg.setMessage(message);
    dlg.setPositiveButton(R.string.yes, yesListener);
    dlg.setNegativeButton(R.string.no, noListener);
    // Not cancelable, so back presses and outside taps do not dismiss it; only a button closes it.
    dlg.setCancelable(false);
    dlg.create().show();
  }

  public static void showAlertDialog(
      Activity activity,
      String title,
      String message,
      DialogInterface.OnClickListener okListener) {
    if (activity.isFinishing()) {
      return;
    }

    AlertDialog.Builder dlg = new AlertDialog.Builder(activity, R.style.DalvefenDialogTheme);
    dlg.setTitle(title);
    dlg.setMessage(message);
    dlg.setPositiveButton(R.string.ok, okListener);
    dlg.setCancelable(false);
    dlg.create().show();
  }
}
