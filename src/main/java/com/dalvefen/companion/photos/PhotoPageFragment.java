/*
 * Shows one photo inside the viewer's pager, taking its path from the ARG_PATH argument. The page
 * starts with a progress indicator. Each time the shared photo list emits while the image is still
 * hidden, a background thread asks the view model for the bitmap. If a bitmap comes back, the UI
 * thread swaps the progress views for the image. A null bitmap leaves the progress showing until
 * the next emission tries again.
 */
package com.dalvefen.companion.photos;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;

import com.github.chrisbanes.photoview.PhotoView;
import com.dalvefen.companion.R;

public class PhotoPageFragment extends Fragment {
    /**
     * Argument key shared with PhotoViewerFragment, which sets it when it creates pages.
     */
    static String ARG_PATH = "path";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();
        // Returning null means this page gets no view; each missing precondition is logged first.
        if (activity == null) {
            Log.e("PhotoFragment", "No Activity!");
            return null;
        }

        Bundle args = getArguments();

        if (args == null) {
            Log.e("PhotoFragment", "No path Arguments passed to fragment!");
            return null;
        }

        String path = args.getString(ARG_PATH);

        if (path == null) {
            Log.e("PhotoFragment", "No path Arguments passed to fragment!");
            return null;
        }

        final View view = inflater.inflate(R.layout.photo_viewer_photo_item, container, false);

        final PhotoView photoview = view.findViewById(R.id.photoview);
        final ProgressBar progressBar = view.findViewById(R.id.progress);
        final TextView progressText = view.findViewById(R.id.progress_text);

        PhotosViewModel viewModel = ViewModelProviders.of(activity).get(PhotosViewModel.class);
        viewModel.getPhotos().observe(getViewLifecycleOwner(), photos -> {
            // Once the image is visible, later list updates start no more loads.
            if (photoview.getVisibility() != View.VISIBLE) {
                new Thread(() -> {
                    Bitmap bitmap = viewModel.getThumbnail(path);

                    if (bitmap != null) {
                        // Views may only be changed on the UI thread, so the loaded bitmap is
                        // posted back there.
                        activity.runOnUiThread(() -> {
                            photoview.setImageBitmap(bitmap);
                            photoview.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.GONE);
                            progressText.setVisibility(View.GONE);
                        });
                    }
                }).start();
            }
        });

        return view;
    }
}
