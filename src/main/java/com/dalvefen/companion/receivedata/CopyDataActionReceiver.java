/*
 * Copies text from an intent's "data" extra to the system clipboard and confirms with a long
 * toast. The static copyText helper is also called by ReceiveDataActivity for its copy menu
 * action.
 */
package com.dalvefen.companion.receivedata;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.dalvefen.companion.R;

import receiver.BaseActionReceiver;

public class CopyDataActionReceiver extends BaseActionReceiver {
    static void copyText(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip label comes from the receivedText string resource; only the second argument
        // becomes the clipboard content.
        clipboard.setPrimaryClip(ClipData.newPlainText(context.getString(R.string.receivedText), text));
        Toast.makeText(context, R.string.textCopied, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        // SendDataReceiver puts the received text under the "data" key on the intent it builds for
        // this receiver.
        copyText(context, intent.getStringExtra("data"));
    }
}
