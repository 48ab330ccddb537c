/*
 * Shows the open source licenses text from a raw resource under a toolbar. The view model reads
 * the resource once on a background thread and posts the text into LiveData. The fragment observes
 * that LiveData with its view lifecycle, so a recreated view gets the text already loaded instead
 * of reading it again.
 */
package com.dalvefen.companion.fragments;

import android.app.Application;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModelProviders;

import com.dalvefen.companion.R;
import com.dalvefen.companion.connection.BaseFragment;

import java.io.IOException;
import java.io.InputStream;

public class LicensesFragment extends BaseFragment {

    public static class LicensesViewModel extends AndroidViewModel {
        private MutableLiveData<String> text = new MutableLiveData<>();

        public LicensesViewModel(Application application) {
            super(application);
            // A plain thread reads the resource so the main thread is not blocked; postValue is
            // used because setValue may only be called on the main thread.
            new Thread() {
                @Override
                public void run() {
                    try {
                        InputStream in = getApplication().getResources().openRawResource(R.raw.open_source);
                        // available() gives the buffer size, and one read is used to fill it.
                        int size = in.available();
                        byte[] buffer = new byte[size];
                        in.read(buffer);
                        // The bytes are decoded with the platform default charset.
                        text.postValue(new String(buffer));
                        in.close();
                    } catch (IOException e) {
                        // On failure null is posted, which leaves the TextView with no text.
                        text.postValue(null);
                    }
                }
            }.start();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return wrapWithToolbar(inflater.inflate(R.layout.open_source_licenses, container, false), container);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        findToolbar(view).setTitle(R.string.open_source_licenses);
        TextView text = view.findViewById(R.id.license);

        // Scoped to this fragment, so the view model and its loaded text outlive view recreation.
        LicensesViewModel viewModel = ViewModelProviders.of(this).get(LicensesViewModel.class);
        viewModel.text.observe(getViewLifecycleOwner(), text::setText);
    }
}
