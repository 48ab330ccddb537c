/*
 * Wizard step that shows the EULA from a raw resource as formatted HTML, labelling next as Agree
 * and previous as Cancel. A view model reads and parses the file once on a background thread and
 * posts the result. The text therefore survives configuration changes, and the view only observes
 * it.
 */
package com.dalvefen.companion.ftue;

import android.app.Application;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModelProviders;

import com.dalvefen.companion.R;

import java.io.InputStream;

public class TermsFragment extends WizardFragment {
    /**
     * On N and later the legacy mode flag is passed explicitly. Older versions use the
     * one-argument form, which is the only one available there.
     */
    private static Spanned fromHtmlCompat(String html) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(html);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        TextView tosView = view.findViewById(R.id.tos_view);
        TermsViewModel viewModel = ViewModelProviders.of(this).get(TermsViewModel.class);

        // A null posted on a read failure reaches setText, and TextView displays null as empty
        // text.
        viewModel.eulaText.observe(getViewLifecycleOwner(), tosView::setText);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.ftue_terms, container, false);
    }

    @Override
    protected int nextLabelRes() {
        return R.string.agree;
    }

    @Override
    protected int previousLabelRes() {
        return R.string.cancel;
    }

    public static class TermsViewModel extends AndroidViewModel {
        private MutableLiveData<Spanned> eulaText;

        public TermsViewModel(Application application) {
            super(application);

            eulaText = new MutableLiveData<>();

            new Thread() {
                @Override
                public void run() {
                    Resources resources = getApplication().getResources();
                    try (InputStream eula = resources.openRawResource(R.raw.eula)) {
                        // The buffer is sized from available() and filled by one read call. The
                        // bytes are decoded with the platform default charset, which is UTF-8 on
                        // Android.
                        byte[] buffer = new byte[eula.available()];
                        //noinspection ResultOfMethodCallIgnored
                        eula.read(buffer);

                        eulaText.postValue(fromHtmlCompat(new String(buffer)));
                    } catch(Exception ignored) {
                        eulaText.postValue(null);
                    }
                }
            }.start();
        }
    }
}
