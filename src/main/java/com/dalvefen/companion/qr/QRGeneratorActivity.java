/*
 * Shows the QR generator layout; the activity itself holds no state or logic beyond inflating it.
 */
package com.dalvefen.companion.qr;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.dalvefen.companion.R;

public class QRGeneratorActivity extends AppCompatActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_qr_generator);
  }
}
