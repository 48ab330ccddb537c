/*
 * Builds a details dialog for one media item, whose path arrives in the "path" argument. It looks
 * the item up in the activity-scoped PhotosViewModel and fills name, type, size and date fields
 * from it. If the item's local file, or else its cached file, carries EXIF GPS coordinates, an
 * embedded MapView shows a marker at that spot. A MapView needs its host's lifecycle passed on to
 * it, so each lifecycle override forwards the call once onCreateDialog has set mapView. When the
 * item is missing, the dialog shows only a message and mapView stays null, so that forwarding is
 * skipped.
 */
package com.dalvefen.companion.photos;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.dalvefen.companion.R;
import com.dalvefen.companion.photos.database.MediaDatabaseItem;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MediaInfoDialogFragment extends DialogFragment {
    /**
     * Assigned only in onCreateDialog when the item exists, and null otherwise; every lifecycle
     * override checks for null before forwarding.
     */
    private MapView mapView;

    private String formatDate(long date) {
        // A date of 0 is treated as not recorded and shown as the unknown string.
        if (date == 0) {
            return getString(R.string.unknown);
        }

        // The value is taken as milliseconds since the epoch and formatted in the default locale's
        // date and time style.
        return SimpleDateFormat.getDateTimeInstance().format(new Date(date));
    }

    private String formatSize(long bytes) {
        // Zero bytes is shown as unknown rather than as a size of nothing.
        if (bytes == 0) {
            return getString(R.string.unknown);
        }

        DecimalFormat df = new DecimalFormat("#.#");
        // Decimal units (1000, not 1024): 1,500,000 bytes gives 1.5, which formats as "1.5" in the
        // megabytes pattern.
        double val = (bytes / 1000.0) / 1000.0;

        // From 1000 MB up the value switches to gigabytes: 2,345,000,000 bytes gives 2345 MB, then
        // 2.345, which the "#.#" pattern rounds to "2.3".
        if (val >= 1000) {
            return getString(R.string.gigabytes_pattern, df.format(val / 1000.0));
        }

        return getString(R.string.megabytes_pattern, df.format(val));
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mapView != null) {
            mapView.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mapView != null) {
            mapView.onResume();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (mapView != null) {
            mapView.onSaveInstanceState(savedInstanceState);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mapView != null) {
            mapView.onStart();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mapView != null) {
            mapView.onStop();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Without arguments there is no path to look up, so the dialog cannot be built.
        if (getArguments() == null) {
            throw new IllegalStateException("no arguments");
        }

        final String path = getArguments().getString("path");

        final PhotosViewModel photosModel = ViewModelProviders.of(requireActivity()).get(PhotosViewModel.class);
        // Only the list loaded so far is searched; a path not in it gives null and the
        // message-only dialog.
        final MediaDatabaseItem item = photosModel.findPhoto(path);

        final AlertDialog.Builder builder = new AlertDialog.Builder(requireContext(), R.style.DalvefenDialogTheme);
        builder.setTitle(R.string.details);

        if (item == null) {
            builder.setMessage(R.string.no_details_available);
        }
        else {
            final LayoutInflater inflater = requireActivity().getLayoutInflater();
            final View view = inflater.inflate(R.layout.media_info_dialog, null);

            final TextView nameField = view.findViewById(R.id.media_info_name);
            nameField.setText(new File(item.getPath()).getName());

            final TextView typeField = view.findViewById(R.id.media_info_type);
            typeField.setText(item.isVideo() ? R.string.video : R.string.picture);

            final TextView sizeField = view.findViewById(R.id.media_info_size);
            sizeField.setText(formatSize(item.getSize()));

            final TextView dateField = view.findViewById(R.id.media_info_date);
            dateField.setText(formatDate(item.getDate()));

            mapView = view.findViewById(R.id.media_info_map);
            // The MapView must get onCreate before the other forwarded lifecycle calls. It starts
            // hidden and is shown only once coordinates are found.
            mapView.onCreate(savedInstanceState);
            mapView.setVisibility(View.GONE);

            // The downloaded copy is preferred and the cached copy is the fallback; with neither,
            // no location is read.
            String file = item.getLocalFile();

            if (file == null) {
                file = item.getCacheFile();
            }

            if (file != null) {
                try {
                    ExifInterface exif = new ExifInterface(file);
                    // getLatLong returns null when the file has no usable GPS tags, which leaves
                    // the map hidden.
                    final double[] coords = exif.getLatLong();

                    if (coords != null) {
                        mapView.setVisibility(View.VISIBLE);
                        // The map loads asynchronously. The callback places a marker at latitude
                        // coords[0], longitude coords[1] and centres the camera there at zoom
                        // level 14.
                        mapView.getMapAsync(googleMap -> {
                            LatLng latLng = new LatLng(coords[0], coords[1]);
                            MarkerOptions markerOptions =
                                    new MarkerOptions();
                            markerOptions.position(latLng);

                            googleMap.addMarker(markerOptions);
                            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 14));
                        });
                    }
                }
                catch (IOException e) {
                    // The file could not be read; show no location.
                }
            }

            builder.setView(view);
        }

        // With a null listener, the OK button only dismisses the dialog.
        builder.setPositiveButton(R.string.ok, null);
        return builder.create();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapView != null) {
            mapView.onLowMemory();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mapView != null) {
            mapView.onDestroy();
        }
    }
}
