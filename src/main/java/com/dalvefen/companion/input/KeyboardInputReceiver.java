/*
 * Takes a notification reply's text, forwards it through KeyboardFragment.sendKeyboardData with a
 * false flag, and then calls KeyboardReceiver.showNotification.
 */
package com.dalvefen.companion.input;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.RemoteInput;

/**
 * Receives text entered as a notification reply and forwards it to the keyboard input.
 */
public class KeyboardInputReceiver extends BroadcastReceiver {

  /**
   * Returns null when the intent carries no RemoteInput results or no key_text_reply entry;
   * onReceive then stops without sending or showing the notification.
   */
  private CharSequence extractReplyText(Intent intent) {
    Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
    if (remoteInput != null) {
      return remoteInput.getCharSequence("key_text_reply");
    }
    return null;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    CharSequence replyText = extractReplyText(intent);
    if (replyText == null) return;

    KeyboardFragment.sendKeyboardData(context, replyText.toString(), Boolean.FALSE);
    KeyboardReceiver.showNotification(context);
  }
}
