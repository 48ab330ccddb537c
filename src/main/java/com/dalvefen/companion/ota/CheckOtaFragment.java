/*
 * Shows the result of an over-the-air update check. OtaViewModel runs the check and publishes one
 * UpdateInfo. This fragment observes it, replacing the progress indicator with a status line and,
 * when an available update has notes, an HTML release-notes view.
 */
package com.dalvefen.companion.ota;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProviders;

import com.dalvefen.companion.R;
import com.dalvefen.companion.connection.BaseFragment;
import com.dalvefen.companion.fragments.AboutFragment;

public class CheckOtaFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_check_ota, container, false);
        return wrapWithToolbar(view, container);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        findToolbar(view).setTitle(R.string.check_for_ota);
        OtaViewModel viewModel = ViewModelProviders.of(this).get(OtaViewModel.class);
        // Observing with the view lifecycle owner ties the observer to this view, so a recreated
        // view registers again and receives the latest value. Failure is tested first, so a failed
        // check is never shown as up to date.
        viewModel.getUpdateInfo().observe(this.getViewLifecycleOwner(), info -> {
            view.findViewById(R.id.check_ota_progress).setVisibility(View.GONE);
            TextView statusView = view.findViewById(R.id.check_ota_status);
            WebView releaseNotesView = view.findViewById(R.id.check_ota_release_notes);
            if (info.updateFailed) {
                statusView.setText(R.string.update_failed);
            } else if (!info.updateAvailable){
                statusView.setText(R.string.up_to_date);
            } else {
                statusView.setText(R.string.update_available);
                if (info.releaseNotes != null) {
                    // The notes are rendered as HTML, and the base URL lets relative links and
                    // images in them resolve against the URL built from the updates directory.
                    releaseNotesView.loadDataWithBaseURL(AboutFragment.vendorUrl("https://update.vendor.example/updates/"),
                            info.releaseNotes, "text/html", "utf-8", null);
                    releaseNotesView.setVisibility(View.VISIBLE);
                }
            }
        });
    }
}
