package com.dalvefen.companion.qr;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.widget.SwitchCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.fragment.NavHostFragment;

import com.dalvefen.companion.R;
import com.dalvefen.companion.fragments.AddWifiNetworkFragment;

import java.util.Locale;

/**
 * Reuses the add-network form to build a WIFI: QR payload instead of connecting.
 */
public class WiFiQRGeneratorFragment extends AddWifiNetworkFragment {

  private SwitchCompat hiddenSwitch;

  // Escapes the characters that are special in the WIFI: QR code format.
  private static String escapeWifiField(String s) {
    if (s == null) {
      return null;
    }
    return s.replace("\\", "\\\\")
        .replace(";", "\\;")
        .replace(",", "\\,")
        .replace(":", "\\:");
  }

  /**
   * The payload goes to the shared view model with immediate set, skipping the typing delay.
   */
  @Override
  protected void sendConnectBroadcast(
      String ssid, String security, String identity, String password, String eapMethod, String phase2, boolean save) {
    String qrData;
    String hiddenStr = "";
    // The hidden flag is added as its own field only when the switch is on.
    if (hiddenSwitch.isChecked()) {
      hiddenStr = "H:true;";
    }
    
    // For example, SSID a;b and password pw with hidden off give WIFI:T:WPA;S:a\;b;P:pw;;
    if ("psk".equals(security)) { // If it's a PSK network
      qrData = String.format("WIFI:T:WPA;S:%s;P:%s;%s;", escapeWifiField(ssid), escapeWifiField(password), hiddenStr);
    } else if ("eap".equals(security)) { // If it's an EAP network
      // The EAP method (lowercased by the form) is matched against a string resource. On the
      // non-PWD branch, eapMethod and phase2 must be non-null because toUpperCase is called on them.
      if (getResources().getString(R.string.wifi_eap_pwd).equalsIgnoreCase(eapMethod)) {
        // Generate EAP-PWD type QR-code
        qrData = String.format("WIFI:T:WPA2-EAP;S:%s;P:%s;E:PWD;%s;", escapeWifiField(ssid), escapeWifiField(password), hiddenStr);
      } else {
        // Generate EAP type QR-code
        qrData = String.format("WIFI:T:WPA2-EAP;S:%s;P:%s;E:%s;I:%s;PH2:%s;%s;", 
          escapeWifiField(ssid), 
          escapeWifiField(password), 
          eapMethod.toUpperCase(Locale.ROOT), 
          escapeWifiField(identity), 
          phase2.toUpperCase(Locale.ROOT), 
          hiddenStr);
      }
    } else if ("wep".equals(security)) { // If it's a WEP network
      qrData = String.format("WIFI:T:WEP;S:%s;P:%s;%s;", escapeWifiField(ssid), escapeWifiField(password), hiddenStr);
    } else { // If it's something else
      // Any other security value produces a payload with only the SSID and no password.
      qrData = String.format("WIFI:S:%s;%s;", escapeWifiField(ssid), hiddenStr);
    }
    
    new ViewModelProvider(requireActivity())
        .get(QrCodeViewModel.class)
        .updateText(qrData, true);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    findToolbar(view).setTitle(R.string.wifi);
    Button button = view.findViewById(R.id.btn_wifi_add);
    button.setText(R.string.generate_qr);
    // Runs after super.onViewCreated so the form views already exist. The hidden row is made
    // visible only on this screen.
    hiddenSwitch = view.findViewById(R.id.hidden);
    ((View) hiddenSwitch.getParent()).setVisibility(View.VISIBLE);
  }

  @Override
  public boolean onBackPressed() {
    NavHostFragment.findNavController(this).popBackStack();
    return true;
  }
}
