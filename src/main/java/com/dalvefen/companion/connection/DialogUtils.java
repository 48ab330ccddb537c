package com.dalvefen.companion.connection;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.dalvefen.companion.R;

/**
 * Themed dialogs with fixed buttons.
 */
public class DialogUtils {

  public static void showConfirmDialog(
      Activity activity,
      String title,
      String message,
      DialogInterface.OnClickListener yesListener,
      DialogInterface.OnClickListener noListener) {
    // Nothing is shown once the activity is finishing, because a dialog shown then would outlive
    // its window.
    if (activity.isFinishing()) {
      return;
    }

    AlertDialog.Builder dlg = new AlertDialog.Builder(activity, R.style.DalvefenDialogTheme);
    dlg.q(title);
    dlg.h(message);
    dlg.l(R.string.yes, yesListener);
    dlg.i(R.string.no, noListener);
    dlg.d(false);
    dlg.a().show();
  }

  public static void showAlertDialog(
      Activity activity,
      String title,
      String message,
      DialogInterface.OnClickListener okListener) {
    // The same finishing guard as in showConfirmDialog applies here.
    if (activity.isFinishing()) {
      return;
    }

    AlertDialog.Builder dlg = new AlertDialog.Builder(activity, R.style.DalvefenDialogTheme);
    dlg.q(title);
    dlg.h(message);
    dlg.l(R.string.ok, okListener);
    dlg.d(false);
    dlg.a().show();
  }
}
