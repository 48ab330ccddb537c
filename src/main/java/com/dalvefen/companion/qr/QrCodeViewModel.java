package com.dalvefen.companion.qr;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.MutableLiveData;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.dalvefen.companion.ftue.LinkFragment;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the QR text and publishes its bitmap. Regeneration is debounced on the main looper.
 */
public class QrCodeViewModel extends ViewModel {

  private final MutableLiveData<Bitmap> bitmapData = new MutableLiveData<>();
  private final Handler handler = new Handler(Looper.getMainLooper());
  private volatile String text;

  public QrCodeViewModel() {
    // Starting with empty text publishes a null bitmap right away.
    updateText("", true);
  }

  public String getText() {
    return text;
  }

  public LiveData<Bitmap> getBitmap() {
    return bitmapData;
  }

  public void setText(String text) {
    updateText(text, false);
  }

  public void updateText(String text, boolean immediate) {
    if (text == null) {
      return;
    }
    // Unchanged text returns early, so setting the same value never restarts the timer.
    if (text.equals(this.text)) {
      return;
    }
    this.text = text;
    scheduleGeneration(immediate);
  }

  private void scheduleGeneration(boolean immediate) {
    // Any pending generation is dropped, so only the latest text gets encoded.
    handler.removeCallbacksAndMessages(null);

    // Unless immediate, wait for typing to pause before regenerating the code
    handler.postDelayed(
        this::generateBitmap,
        immediate ? 0 : 500);
  }

  private void generateBitmap() {
    new Thread() {
      @Override
      public void run() {
        // The text is read when the thread runs, not when it was scheduled.
        String data = text;
        if (data.isEmpty()) {
          publish(data, null);
          return;
        }
        try {
          Map<EncodeHintType, Object> hints = new HashMap<>();
          // A quiet zone of one module around the 300x300 code.
          hints.put(EncodeHintType.MARGIN, 1);
          BitMatrix matrix =
              new QRCodeWriter().encode(data, BarcodeFormat.QR_CODE, 300, 300, hints);
          Bitmap bitmap = LinkFragment.PairingQrCode.toBitmap(matrix);
          publish(data, bitmap);
        } catch (WriterException e) {
          // Too long to encode: no code is shown, rather than the code of the previous text.
          publish(data, null);
        }
      }
    }.start();
  }

  // Shows the bitmap on the main thread only while its text is still the current one, so a
  // slower thread for older text cannot replace the code of newer text.
  private void publish(String data, Bitmap bitmap) {
    handler.post(() -> {
      if (data.equals(text)) {
        bitmapData.setValue(bitmap);
      }
    });
  }
}
