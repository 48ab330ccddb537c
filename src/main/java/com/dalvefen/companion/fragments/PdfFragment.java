/*
 * Downloads a PDF from a URL into the app cache directory and shows it in a PDFView with a
 * progress bar. A view model scoped to the activity and keyed by URL owns the download. It
 * survives fragment recreation and is shared by every fragment showing the same URL. Its
 * constructor starts an AsyncTask, which writes the file, publishes percentage progress and
 * finally sets fileData to the file, or to null on failure. The fragment observes fileData and
 * renderFile shows the file, downloads again if it has vanished, or reports the failure. The
 * error, downloading and retried flags are read and written from the main thread by both the
 * fragment and the view model.
 */
package com.dalvefen.companion.fragments;

import android.annotation.SuppressLint;
import android.app.Application;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.github.barteksc.pdfviewer.PDFView;
import com.dalvefen.companion.R;
import com.dalvefen.companion.connection.BaseFragment;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Objects;

public class PdfFragment extends BaseFragment {

    /**
     * Chooses among three cases: null means the download failed, a missing file means it must be
     * fetched again, and otherwise the file is rendered.
     */
    private void renderFile(PdfViewModel viewModel, PDFView pdfView, File fileData) {
        if (fileData == null) {
            // The error flag limits the toast and the pop to once per failure. onActive clears
            // the flag and retries when an observer becomes active again.
            if (!viewModel.error && !viewModel.downloading) {
                Toast.makeText(requireContext(), R.string.pdf_error, Toast.LENGTH_LONG).show();
                getParentFragmentManager().popBackStack();
                viewModel.error = true;
            }
            return;
        }

        // Covers a cached file removed after it was delivered; startDownload does nothing if a
        // download is already running.
        if (!fileData.exists()) {
            viewModel.startDownload();
            return;
        }

        PDFView.Configurator b = pdfView.fromFile(fileData);
        // The PDF view becomes visible only once the document has loaded.
        b.onLoad(nbPages -> pdfView.setVisibility(View.VISIBLE));
        // The cached file is deleted so the retry writes a fresh copy instead of keeping it on the
        // strength of Last-Modified. It is retried once: a fresh copy that fails too ends as a
        // failed download.
        b.onError(t -> {
            fileData.delete();
            if (viewModel.retried) {
                viewModel.fileData.setValue(null);
            } else {
                viewModel.retried = true;
                viewModel.startDownload();
            }
        });
        b.load();
    }

    /**
     * Needed because PdfViewModel takes the URL as a constructor argument; asking it for any other
     * class throws.
     */
    private static class PdfViewModelFactory implements ViewModelProvider.Factory {
        private Application application;
        private String url;

        private PdfViewModelFactory(Application application, String url) {
            this.application = application;
            this.url = url;
        }

        @SuppressWarnings("unchecked")
        @Override
        public <T extends ViewModel> T create(Class<T> modelClass) {
            if (PdfViewModel.class.equals(modelClass)) {
                return modelClass.cast(new PdfViewModel(application, url));
            }

            throw new RuntimeException("Cannot create an instance of " + modelClass);
        }
    }

    private static class PdfViewModel extends AndroidViewModel {
        /**
         * Re-arms a failed download: when an observer becomes active again after a reported
         * failure, it clears the flag and starts a new download.
         */
        class DownloadedFileLiveData extends LiveData<File> {
            @Override
            protected void onActive() {
                if (error) {
                    error = false;
                    startDownload();
                }
            }
            @Override
            protected void setValue(File value) {
                super.setValue(value);
            }
        }

        @SuppressLint("StaticFieldLeak")
        class DownloadTask extends AsyncTask<Void, Long, File> {
            @Override
            protected File doInBackground(Void... voids) {
                // The cache file name is the URL with slashes replaced, so "a/b.pdf" becomes
                // "a_b.pdf" and each URL gets its own file.
                String fileName = url.replace("/", "_");
                File localFile = new File(getApplication().getCacheDir(), fileName);

                OkHttpClient client = new OkHttpClient();

                try {
                    Request.Builder b = new Request.Builder();
                    b.get();
                    b.url(url);
                    Request request = b.build();

                    Response response = client.newCall(request).execute();
                    if (response.isSuccessful()) {
                        String lastMod = response.header("Last-Modified");
                        // If Last-Modified cannot be parsed, 0 is kept, so an existing cached file
                        // is never replaced.
                        long lastModMillis = 0;
                        try {
                            lastModMillis = Date.parse(lastMod);
                        } catch (IllegalArgumentException e) {
                            // ignore
                        }
                        // Fetches the body only when there is no local copy or the server copy is
                        // newer than the file's modification time.
                        if (!localFile.exists() || lastModMillis > localFile.lastModified()) {
                            ResponseBody body = response.body();
                            Objects.requireNonNull(body);
                            long contentLength = body.contentLength();
                            try (InputStream in = body.byteStream();
                                 FileOutputStream out = new FileOutputStream(localFile)) {
                                byte[] buffer = new byte[100000];
                                long nread = 0;
                                for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                                    nread += n;
                                    publishProgress(nread, contentLength);
                                    out.write(buffer, 0, n);
                                }
                            } catch (IOException e) {
                                // A partial file is deleted so it is not taken as a complete copy
                                // later.
                                localFile.delete();
                            }
                        }
                    }
                    response.close();
                } catch (Throwable t) {
                    Log.e("LoadPDFTask", "error downloading PDF", t);
                }
                // A final 1 of 1 maps to 100 percent, which hides the progress bar.
                publishProgress(1L, 1L);

                // A null result tells renderFile that no file is available.
                if (!localFile.exists()) {
                    localFile = null;
                }

                return localFile;
            }

            @Override
            protected void onProgressUpdate(Long... values) {
                long done = values[0];
                long total = values[1];

                int val = 0;
                if (total != 0) {
                    // For example, 50000 of 200000 bytes gives 0.25 * 100 = 25; a total of 0
                    // leaves the value at 0.
                    val = (int) Math.round(((double)done) / total * 100);
                }

                progress.setValue(val);
            }

            @Override
            protected void onPostExecute(File file) {
                // Cleared before the value is set, so renderFile sees no download running and
                // reports a null result.
                downloading = false;
                fileData.setValue(file);
            }
        }

        /**
         * error marks a failure already shown to the user, downloading marks a task in flight, and
         * retried limits rebuilding after a render error to one attempt.
         */
        private boolean error;
        private boolean downloading;
        private boolean retried;
        private String url;

        private DownloadedFileLiveData fileData = new DownloadedFileLiveData();
        private MutableLiveData<Integer> progress = new MutableLiveData<>();

        private static PdfViewModel getOrCreate(FragmentActivity activity, String url) {
            PdfViewModelFactory factory = new PdfViewModelFactory(activity.getApplication(),
                    url);
            // The URL is the key, so different PDFs opened in the same activity get separate view
            // models.
            return new ViewModelProvider(activity, factory).get(url, PdfViewModel.class);
        }

        private PdfViewModel(Application application, String url) {
            super(application);

            this.url = url;
            // The download begins as soon as the view model exists, before anything observes it.
            startDownload();
        }

        private void startDownload() {
            if (!downloading) {
                downloading = true;
                new DownloadTask().execute();
            }
        }
    }

    /**
     * The URL picks the PDF to fetch, and the name becomes the toolbar title.
     */
    static PdfFragment newInstance(String url, String name) {
        PdfFragment f = new PdfFragment();

        Bundle args = new Bundle();
        args.putString("URL", url);
        args.putString("NAME", name);
        f.setArguments(args);

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return wrapWithToolbar(inflater.inflate(R.layout.fragment_pdf_view, container, false), container);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        findToolbar(view).setTitle(requireArguments().getString("NAME"));
        ProgressBar pdfBar = view.findViewById(R.id.progressBar);
        // The bar stays indeterminate until the first progress value arrives.
        pdfBar.setIndeterminate(true);
        PDFView pdfView = view.findViewById(R.id.pdfView);

        PdfViewModel viewModel = PdfViewModel.getOrCreate(requireActivity(), requireArguments().getString("URL"));
        viewModel.progress.observe(getViewLifecycleOwner(), progress -> {
            pdfBar.setIndeterminate(false);
            pdfBar.setProgress(progress);
            // At 100 percent the bar is hidden.
            pdfBar.setVisibility(progress >= 100 ? View.GONE : View.VISIBLE);
        });
        viewModel.fileData.observe(getViewLifecycleOwner(), f -> renderFile(viewModel, pdfView, f));
    }
}
