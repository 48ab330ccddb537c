/*
 * Lets the user type text and see its QR code, with both held in a QrCodeViewModel scoped to the
 * activity. onResume copies the model's text into the field and starts forwarding edits to it, and
 * onPause stops that. An observer swaps in each new bitmap and shows instructions while there is
 * none. A toolbar item navigates to the Wi-Fi form.
 */
package com.dalvefen.companion.qr;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.fragment.NavHostFragment;

import com.dalvefen.companion.R;
import com.dalvefen.companion.connection.BaseFragment;
import com.dalvefen.companion.connection.SimpleTextWatcher;

public class QRGeneratorFragment extends BaseFragment {

  private EditText dataInput;
  private QrCodeViewModel viewModel;

  /**
   * Returns false for other items, so the toolbar leaves them unhandled.
   */
  private boolean onWifiMenuItem(MenuItem item) {
    if (item.getItemId() == R.id.menu_item_wifi) {
      NavHostFragment.findNavController(this).navigate(R.id.wifi_qr_generator_action);
      return true;
    }
    return false;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return wrapWithToolbar(
        inflater.inflate(R.layout.fragment_qr_generator, container, false), container);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    Toolbar toolbar = findToolbar(view);
    toolbar.setTitle(R.string.qr_generator);
    toolbar.inflateMenu(R.menu.qr_generator);
    toolbar.setOnMenuItemClickListener(this::onWifiMenuItem);

    ImageView qrImage = view.findViewById(R.id.qr_code);
    dataInput = view.findViewById(R.id.data);
    dataInput.requestFocus();

    // WiFiQRGeneratorFragment builds its provider from the same requireActivity() owner, so a Wi-Fi payload
    // generated there shows up here.
    viewModel = new ViewModelProvider(requireActivity()).get(QrCodeViewModel.class);
    viewModel
        .getBitmap()
        .observe(
            getViewLifecycleOwner(),
            bitmap -> {
              qrImage.setImageBitmap(bitmap);
              // The model publishes null for empty text or text too long to encode, and the
              // instructions show in that case.
              view.findViewById(R.id.instructions)
                  .setVisibility(bitmap == null ? View.VISIBLE : View.GONE);
            });
  }

  @Override
  public void onResume() {
    super.onResume();
    // The text is set before the watcher is added, so restoring it does not send it back to the
    // model.
    dataInput.setText(viewModel.getText());
    dataInput.setSelection(dataInput.getText().length());
    dataInput.addTextChangedListener(textWatcher);
  }

  @Override
  public void onPause() {
    super.onPause();
    // This pairs with the add in onResume, so the watcher is never registered twice.
    dataInput.removeTextChangedListener(textWatcher);
  }

  private final TextWatcher textWatcher =
      new SimpleTextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
          // Each edit goes to setText, which in the model waits 500 ms after the last change
          // before encoding.
          viewModel.setText(s.toString());
        }
      };

  @Override
  public boolean onBackPressed() {
    // Back finishes the hosting activity rather than popping a back stack.
    requireActivity().finish();
    return true;
  }

}
