/*
 * Keeps a keystore file in the app's files directory that holds a client key entry and a CA
 * certificate, and rebuilds it from the connected device when either entry is missing.
 * ensureClientCertificate requests a PKCS12 blob through the AppManagerClient session, copies its
 * key and chain into a new store and writes that over the file; openIdentityStore reloads the file
 * on each call. Errors are logged, not thrown.
 */
package com.dalvefen.companion.connection;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import app.device.connection.manager.AppManagerClient;
import app.device.connection.manager.AppManagerSession;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;

public class CryptoUtils {

  private static final String TAG = "CryptoUtils";
  private static final String STORE_FILE = "identity.bks";
  private static final String STORE_PASSWORD = "12345";
  private static final String CERT_ALIAS = "client";
  private static final String CA_ALIAS = "CA";

  public static void deleteIdentityStore(Context ctx) {
    try {
      File file = new File(ctx.getFilesDir(), STORE_FILE);
      // File.delete returns false when the file does not exist, so deleting with no store present
      // is also logged as an error.
      if (!file.delete()) {
        Log.e(TAG, "Failed to delete identity store");
      }
    } catch (Exception e) {
      Log.e(TAG, "error deleting identity store: ", e);
    }
  }

  /**
   * Returns null both when the file is absent and when loading fails; the default store type used
   * here must match the one used when the file is written.
   */
  static KeyStore openIdentityStore(Context ctx) {
    try {
      File file = new File(ctx.getFilesDir(), STORE_FILE);
      KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
      if (file.exists()) {
        try (FileInputStream in = new FileInputStream(file)) {
          store.load(in, STORE_PASSWORD.toCharArray());
        }
        return store;
      }
    } catch (Exception e) {
      Log.e(TAG, "error opening store: ", e);
    }
    return null;
  }

  private static boolean hasCaCertificate(Context ctx) {
    KeyStore store = openIdentityStore(ctx);
    try {
      if (store != null) {
        return store.containsAlias(CA_ALIAS);
      }
    } catch (KeyStoreException e) {
      Log.e(TAG, "error checking for CA Cert: ", e);
    }
    return false;
  }

  private static boolean hasClientCertificate(Context ctx) {
    KeyStore store = openIdentityStore(ctx);
    try {
      if (store != null) {
        return store.containsAlias(CERT_ALIAS);
      }
    } catch (KeyStoreException e) {
      Log.e(TAG, "error checking for Client Cert: ", e);
    }
    return false;
  }

  static synchronized void ensureClientCertificate(Context ctx) {
    // The fetch is skipped only when both entries exist. If either is missing, the whole store is
    // rebuilt. Synchronized: the first connections (photos sync, files listing) start at once, and
    // one must not rewrite the store while another fetches or opens it.
    if (hasClientCertificate(ctx) && hasCaCertificate(ctx)) {
      return;
    }

    AppManagerClient amClient = AppManagerClient.getInstance(ctx);
    AppManagerSession session = amClient.getSession();
    if (session == null) {
      return;
    }

    Log.d(TAG, "Fetching cert from Blade");
    AppManagerClient.Result result;
    Intent serviceIntent = new Intent("com.dalvefen.connectivity.GET_CLIENT_CERT");
    serviceIntent.setPackage("com.dalvefen.hud.connectivity");
    try {
      result = amClient.sendRequest(session, serviceIntent);
    } catch (Exception e) {
      Log.e(TAG, "Failed to get cert from Blade", e);
      return;
    }

    Log.d("onReceive", String.format("GET_CLIENT_CERT request result code: %d", result.resultCode));
    // A result code of 0 is treated as failure; any other code goes on to read the extras.
    if (result.resultCode == 0) {
      Log.e("onReceive", "GET_CLIENT_CERT request failed");
      return;
    }

    Bundle results = result.extras;
    byte[] certP12 = results.getByteArray("cert");
    if (certP12 == null || certP12.length == 0) {
      Log.e("onReceive", "No client certificate returned from Blade");
      return;
    }

    try {
      File file = new File(ctx.getFilesDir(), CryptoUtils.STORE_FILE);
      KeyStore identityStore = KeyStore.getInstance(KeyStore.getDefaultType());
      // Loading with null initializes an empty store; a KeyStore must be loaded before entries can
      // be set, and starting empty is what rebuilds the whole file.
      identityStore.load(null, null);

      KeyStore store = KeyStore.getInstance("PKCS12", "BC");
      // Parsing uses the Bouncy Castle provider by name; the key entry is read under the same
      // alias that the local store uses.
      store.load(new ByteArrayInputStream(certP12), "password".toCharArray());
      Certificate[] chain = store.getCertificateChain(CryptoUtils.CERT_ALIAS);
      Key privateKey = store.getKey(CryptoUtils.CERT_ALIAS, null);
      identityStore.setKeyEntry(CryptoUtils.CERT_ALIAS, privateKey, null, chain);
      // The CA entry is the second certificate of the client chain, so a chain shorter than two
      // throws here, is caught below, and nothing is written.
      identityStore.setCertificateEntry(CryptoUtils.CA_ALIAS, chain[1]);

      // The file is opened for writing only after both entries are set, so an earlier failure
      // leaves the existing file in place.
      try (FileOutputStream out = new FileOutputStream(file)) {
        identityStore.store(out, CryptoUtils.STORE_PASSWORD.toCharArray());
      }
    } catch (Exception e) {
      Log.e("onReceive", "Failed to create identityStore: ", e);
    }
  }
}
