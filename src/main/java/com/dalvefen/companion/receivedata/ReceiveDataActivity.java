/*
 * Shows a received text from the launching intent's "data" extra on its own screen. The toolbar's
 * navigation icon closes the screen, and two menu items share or copy that same text through the
 * static helpers of the notification action receivers. SendDataReceiver builds the intent that
 * opens this activity.
 */
package com.dalvefen.companion.receivedata;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.drawable.DrawableCompat;

import com.dalvefen.companion.R;

public class ReceiveDataActivity extends AppCompatActivity {

    private void goBack(View view) {
        finish();
    }

    /**
     * Returning true marks the menu click as handled; the copy handler below does the same.
     */
    private boolean shareData(String data, MenuItem menuItem) {
        ShareDataActionReceiver.shareText(this, data);
        return true;
    }

    private boolean copyData(String data, MenuItem menuItem) {
        CopyDataActionReceiver.copyText(this, data);
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_receive_data);

        // Read once in onCreate and captured by both menu lambdas, so the actions always use the
        // text the activity was started with.
        String data = getIntent().getStringExtra("data");

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.receivedText);
        toolbar.setNavigationOnClickListener(view -> goBack(view));

        // The menu must be inflated before the findItem calls below, or they would return null.
        toolbar.inflateMenu(R.menu.receive_data_menu_bar_main);

        // The null theme argument means the colour is resolved without a theme; both menu icons
        // get the same tint.
        int toolbarIconColor = getResources().getColor(R.color.teal_200, null);
        MenuItem shareDataMenuItem = toolbar.getMenu().findItem(R.id.menu_share_data);
        DrawableCompat.setTint(shareDataMenuItem.getIcon(), toolbarIconColor);
        shareDataMenuItem.setOnMenuItemClickListener(menuItem -> shareData(data, menuItem));

        MenuItem copyDataMenuItem = toolbar.getMenu().findItem(R.id.menu_copy_data);
        DrawableCompat.setTint(copyDataMenuItem.getIcon(), toolbarIconColor);
        copyDataMenuItem.setOnMenuItemClickListener(menuItem -> copyData(data, menuItem));
        TextView dataView = findViewById(R.id.receivedText);

        dataView.setText(data);
    }
}
