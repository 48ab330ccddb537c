/*
 * Asks an update server for a newer build as soon as the view model is created, and publishes a
 * single UpdateInfo through LiveData. The constructor launches UpdateCheckTask, whose background
 * step calls requestCommand. Back on the main thread it reports failure, reports up to date, or
 * chains a ReleaseNotesTask whose result is posted as an available update. The HTTP calls run off
 * the main thread, and every setValue happens in onPostExecute on the main thread.
 */
package com.dalvefen.companion.ota;

import android.annotation.SuppressLint;
import android.app.Application;
import android.os.AsyncTask;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.dalvefen.companion.InitData;
import com.dalvefen.companion.fragments.AboutFragment;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OtaViewModel extends AndroidViewModel {

    /**
     * Outcome handed to observers. releaseNotes is set only when updateAvailable is true, and it
     * can still be null if the notes request failed.
     */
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
    private OkHttpClient httpClient;

    public OtaViewModel(Application application) {
        super(application);
        updateLiveData = new MutableLiveData<>();

        OkHttpClient.Builder httpBuilder = new OkHttpClient.Builder();
        httpBuilder.connectTimeout(60, TimeUnit.SECONDS);
        httpBuilder.writeTimeout(60, TimeUnit.SECONDS);
        httpBuilder.readTimeout(60, TimeUnit.SECONDS);
        httpClient = httpBuilder.build();

        // The check starts here, once per view model instance, so every observer of the same
        // instance shares one result rather than triggering new requests.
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
            // A null result covers both an I/O error and a non-success HTTP status, because
            // requestCommand reports both the same way.
            if (result == null) {
                updateLiveData.setValue(new UpdateInfo(true, false, null));
            } else {
                // a non-zero download size means an update is available
                Matcher m = Pattern.compile("\\Qdownloadsize=\\E(.*)\n").matcher(result);
                // The pattern needs the value to be followed by a newline. For example, a line
                // downloadsize=1234 leads to the notes request, while downloadsize=0, or a body
                // with no such line, reports up to date.
                if (m.find() && !"0".equals(m.group(1))) {
                    new ReleaseNotesTask().execute();
                } else {
                    updateLiveData.setValue(new UpdateInfo(false, false, null));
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
            // Posted even when result is null, so the update still shows as available, just
            // without notes.
            updateLiveData.setValue(new UpdateInfo(false, true, result));
        }
    }

    /**
     * Returns the response body as text, or null. A non-success status closes the response and
     * throws into the same catch as any I/O error.
     */
    private String requestCommand(String command) {
        HttpUrl.Builder urlBuilder = HttpUrl.get(AboutFragment.vendorUrl("https://update.vendor.example/")).newBuilder();
        urlBuilder.addPathSegments("updates/update.php");
        urlBuilder.addQueryParameter("cmd", command);
        urlBuilder.addQueryParameter("ro_product_name", "blade");
        urlBuilder.addQueryParameter("ro_boot_serialno", InitData.getSerial(this.getApplication()));
        urlBuilder.addQueryParameter("ro_build_date_utc", String.valueOf(InitData.getBuild(this.getApplication())));
        HttpUrl url = urlBuilder.build();

        try {
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(url);
            Response response = httpClient.newCall(requestBuilder.build()).execute();
            if (!response.isSuccessful()) {
                response.close();
                throw new IOException("called failed");
            }
            ResponseBody body = response.body();
            return Objects.requireNonNull(body).string();
        } catch (IOException e) {
            return null;
        }
    }

    public LiveData<UpdateInfo> getUpdateInfo() {
        return updateLiveData;
    }
}
