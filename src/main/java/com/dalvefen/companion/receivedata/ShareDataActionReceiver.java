package com.dalvefen.companion.receivedata;

import android.content.Context;
import android.content.Intent;

import com.dalvefen.companion.R;

import receiver.BaseActionReceiver;

public class ShareDataActionReceiver extends BaseActionReceiver {
    /**
     * Shared with ReceiveDataActivity so the notification action and the toolbar menu share the
     * text the same way: through the system chooser.
     */
    static void shareText(Context context, String text) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        Intent chooser = Intent.createChooser(sendIntent, context.getString(R.string.textRecvShare));
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        // The "data" extra is the key SendDataReceiver puts on its share action intent.
        shareText(context, intent.getStringExtra("data"));
    }
}
