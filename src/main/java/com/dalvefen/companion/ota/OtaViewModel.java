package com.dalvefen.companion.ota;

import android.annotation.SuppressLint;
import android.app.Application;
import android.os.AsyncTask;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.dalvefen.companion.InitData;

import e.b0;
import e.c0;
import e.s;
import e.w;
import e.z;

import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs one update check per instance, started from the constructor. The fragment-scoped provider
 * reuses the instance across configuration changes, so rotation does not repeat the check.
 */
public class OtaViewModel extends AndroidViewModel {

    static class UpdateInfo {
        boolean updateFailed;
        boolean updateAvailable;
        String releaseNotes;

        private UpdateInfo(boolean updateFailed, boolean updateAvailable, String releaseNotes) {
            this.updateFailed = updateFailed;
            this.updateAvailable = updateAvailable;
            this.releaseNotes = releaseNotes;
        }
    }

    private MutableLiveData<UpdateInfo> updateLiveData;
    private w httpClient;

    public OtaViewModel(Application application) {
        super(application);
        updateLiveData = new MutableLiveData<>();

        w.b_2 httpBuilder = new w.b_2();
        httpBuilder.c(60, TimeUnit.SECONDS);
        httpBuilder.e(60, TimeUnit.SECONDS);
        httpBuilder.d(60, TimeUnit.SECONDS);
        httpClient = httpBuilder.a();

        new UpdateCheckTask().execute();
    }

    @SuppressLint("StaticFieldLeak")
    private class UpdateCheckTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            return requestCommand("update_check");
        }

        @Override
        protected void onPostExecute(String result) {
            // A null result means the request threw an I/O error or the server answered with an
            // unsuccessful status.
            if (result == null) {
                updateLiveData.q(new UpdateInfo(true, false, null));
            } else {
                // a non-zero download size means an update is available
                Matcher m = Pattern.compile("\\Qdownloadsize=\\E(.*)\n").matcher(result);
                // The value must be followed by a newline to match. With no match the device
                // counts as up to date. For example, "downloadsize=0\n" gives up to date, while
                // "downloadsize=52428800\n" goes on to fetch release notes.
                if (m.find() && !"0".equals(m.group(1))) {
                    new ReleaseNotesTask().execute();
                } else {
                    updateLiveData.q(new UpdateInfo(false, false, null));
                }
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class ReleaseNotesTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            return requestCommand("release_notes");
        }

        @Override
        protected void onPostExecute(String result) {
            // The notes are null if their request fails. The update is still reported as
            // available, and the fragment then shows no notes.
            updateLiveData.q(new UpdateInfo(false, true, result));
        }
    }

    /**
     * Returns the response body, or null on an I/O error or unsuccessful status; callers treat
     * null as failure. The query carries the command, product name, serial number and build date.
     */
    private String requestCommand(String command) {
        s.a_2 urlBuilder = new s.a_2();
        urlBuilder.u("https");
        urlBuilder.i("update.vendor.example");
        urlBuilder.b("updates/update.php");
        urlBuilder.d("cmd", command);
        urlBuilder.d("ro_product_name", "blade");
        urlBuilder.d("ro_boot_serialno", InitData.getSerialNumber(this.getApplication()));
        urlBuilder.d("ro_build_date_utc", String.valueOf(InitData.getBuildDateUtc(this.getApplication())));
        s url = urlBuilder.e();

        try {
            z.a_2 requestBuilder = new z.a_2();
            requestBuilder.k(url);
            b0 response = httpClient.s(requestBuilder.b()).a();
            if (!response.m0()) {
                throw new IOException("called failed");
            }
            c0 body = response.a();
            return Objects.requireNonNull(body).n0();
        } catch (IOException e) {
            return null;
        }
    }

    public LiveData<UpdateInfo> getUpdateInfo() {
        return updateLiveData;
    }
}
