/*
 * Shows the store sign-in layout and holds no logic of its own beyond inflating it.
 */
package com.dalvefen.companion.apps.store.login;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.dalvefen.companion.R;

public class LoginActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
    }
}
