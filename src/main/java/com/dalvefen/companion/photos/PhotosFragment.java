/*
 * Shows a four-column grid of photos and videos from a shared view model, and lets the user select
 * items to share, delete or copy into the local library. onCreateView wires the views and adapter
 * selection callbacks, and observes the P2P connection, the app capabilities and the photo list.
 * Each connection change runs refreshState, which sets the P2P icon, may rescan media and reloads
 * the list. The selection lives in photoAdapter, and the share, delete and add handlers read it
 * from there. Copies that need storage permission use request codes 0 and 1, which
 * onRequestPermissionsResult resumes; the fields it and the other handlers use are only assigned
 * in onCreateView.
 */
package com.dalvefen.companion.photos;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalvefen.companion.CompanionApp;
import com.dalvefen.companion.DeviceStatus;
import com.dalvefen.companion.R;
import com.dalvefen.companion.connection.BaseFragment;
import com.dalvefen.companion.connection.DialogUtils;
import com.dalvefen.companion.connection.FragmentUtils;
import com.dalvefen.companion.connection.IpConnection;
import com.dalvefen.companion.connection.P2PStateMachine;
import com.dalvefen.companion.connection.StoragePermissions;
import com.dalvefen.companion.ui.selection.SelectableAdapter;
import com.dalvefen.companion.fragments.WifiSettingsFragment;
import com.dalvefen.companion.photos.database.MediaDatabaseItem;
import com.dalvefen.companion.photos.database.MediaRepository;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PhotosFragment extends BaseFragment {
    private static final String LOG_TAG = "PhotosFragment";
    /**
     * Holds both the displayed items and the current selection; almost every action handler reads
     * getSelectedItems from it.
     */
    private PhotosGridAdapter photoAdapter;

    /**
     * The same LiveData the P2P state machine exposes; its current value decides whether the share
     * path offers a download or only an alert.
     */
    private LiveData<IpConnection.Request> connectionState;

    private LinearLayout selectHeader;
    private TextView selectCountView;
    private ImageButton libraryAddButton;
    /**
     * Its visibility doubles as the record of whether P2P was connected at the last refreshState,
     * and updateLibraryButton reads it back.
     */
    private ImageView p2pIcon;

    private PhotosViewModel viewModel;
    private TextView noPhotosMessage;

    /**
     * Runs when the fragment is marked visible to the user. While the link is CONNECTED it checks
     * the phone's WiFi first and offers to switch it on directly, then the device's WiFi through
     * DeviceStatus and offers enableWifi.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            // Prompt to enable WiFi if connected but it is not on
            if (((CompanionApp)activity.getApplication()).getLinkState().getValue() == CompanionApp.LinkState.CONNECTED) {
                WifiManager wifiManager = (WifiManager) requireContext().getApplicationContext()
                        .getSystemService(Context.WIFI_SERVICE);

                if (!wifiManager.isWifiEnabled()) {
                    DialogUtils.showConfirmDialog(activity,
                            getString(R.string.photos_no_wifi_dialog_title),
                            getString(R.string.photos_no_local_wifi_dialog_msg),
                            (dialogInterface, which) -> wifiManager.setWifiEnabled(true),
                            null
                    );
                    // When the phone's WiFi is off the method returns here, so no media scan runs
                    // on this pass.
                    return;
                }
                else if (!DeviceStatus.isWifiEnabled(getContext())) {
                    DialogUtils.showConfirmDialog(activity,
                            getString(R.string.photos_no_wifi_dialog_title),
                            getString(R.string.photos_no_wifi_dialog_msg),
                            this::enableWifi,
                            null
                    );
                }
            }

            // Scan for new photos/videos
            viewModel.scanMedia(getContext());
        }
    }

    private void selectAll(View view) {
        photoAdapter.selectAll();
    }

    /**
     * Splits on selection size. A single video without a local file cannot be shared; with a live
     * connection the confirm action copies it via addSelectedToLibrary, otherwise only an alert is
     * shown.
     */
    private void onShareClick(FragmentActivity activity, Context context, View view) {
        List<MediaDatabaseItem> selectedItems = photoAdapter.getSelectedItems();
        // An empty selection falls into the multi branch: no videos are found, shareMultiple
        // builds no URIs and no chooser opens.
        if (selectedItems.size() == 1) {
            // Single item selected
            MediaDatabaseItem photo = selectedItems.get(0);
            // The single case tests for a missing or empty local file path, while the multi case
            // below relies on isDownloaded.
            if (photo.isVideo() && (photo.getLocalFile() == null || photo.getLocalFile().isEmpty())) {
                // Only prompt to download if Wifi is connected
                if (connectionState.getValue() != null &&
                        connectionState.getValue().isConnected()) {
                    DialogUtils.showConfirmDialog(
                            activity,
                            getString(R.string.video_not_local_share_error_title),
                            getString(R.string.video_not_local_share_error_msg_wifi),
                            (dialog, which) -> addSelectedToLibrary(selectedItems, dialog, which),
                            null);
                } else {
                    DialogUtils.showAlertDialog(
                            activity,
                            getString(R.string.video_not_local_share_error_title),
                            getString(R.string.video_not_local_share_error_msg_no_wifi),
                            null);
                }
            } else {
                shareSingle(viewModel, context, photo.getPath());
                photoAdapter.deselectAll();
            }
        } else {
            // Multiple items selected, look for videos not already in the library
            ArrayList<MediaDatabaseItem> videosNotDownloaded = new ArrayList<>();
            for (MediaDatabaseItem item : selectedItems) {
                if (item.isVideo() && !item.isDownloaded()) {
                    videosNotDownloaded.add(item);
                }
            }
            if (!videosNotDownloaded.isEmpty()) {
                // Only prompt to download if Wifi is connected
                if (connectionState.getValue() != null &&
                        connectionState.getValue().isConnected()) {
                    DialogUtils.showConfirmDialog(
                            getActivity(),
                            getString(R.string.video_not_local_share_error_title),
                            getString(R.string.video_not_local_share_error_msg_wifi_multi),
                            (dialog, which) -> addToLibraryConfirmed(videosNotDownloaded, dialog, which),
                            null);
                } else {
                    DialogUtils.showAlertDialog(
                            getActivity(),
                            getString(R.string.video_not_local_share_error_title),
                            getString(R.string.video_not_local_share_error_msg_no_wifi),
                            null);
                }
            } else {
                shareMultiple(context, selectedItems);
                photoAdapter.deselectAll();
            }
        }
    }

    /**
     * Deletion runs only from the confirm button via deleteSelected; cancel leaves the selection
     * untouched.
     */
    private void confirmDelete(FragmentActivity activity, View view) {
        DialogUtils.showConfirmDialog(activity,
                getString(R.string.delete_photos),
                getString(R.string.delete_photo_multi_confirm),
                this::deleteSelected,
                (dialog, which) -> {
                    // Do nothing - user canceled
                }
        );
    }

    private void enableWifi(@NonNull DialogInterface dialogInterface, int id) {
        WifiSettingsFragment.enableWifi(getContext());
    }

    /**
     * Reads the state machine's current value directly rather than the value passed to the
     * observer. It runs once from onCreateView and again on each connection change.
     */
    private void refreshState() {
        // If the device is connected to the wifi, scan for new media
        IpConnection.Request connection =
                P2PStateMachine.getInstance().getConnectionLiveData().getValue();

        if (connection != null && connection.isConnected()) {
            p2pIcon.setVisibility(View.VISIBLE);
            viewModel.scanMedia(getContext());
        } else {
            p2pIcon.setVisibility(View.GONE);
        }

        // Must follow the icon update, because updateLibraryButton reads p2pIcon's visibility to
        // decide.
        updateLibraryButton();
        viewModel.reloadPhotosAsync();
    }

    /**
     * For example, with P2P off and a selection of one photo and one video, the button is hidden;
     * with P2P on, it is shown for the same selection.
     */
    private void updateLibraryButton() {
        if (p2pIcon.getVisibility() == View.GONE) {
            // Hide if a video is selected and P2P is not active
            for (MediaDatabaseItem item : photoAdapter.getSelectedItems()) {
                if (item.isVideo()) {
                    libraryAddButton.setVisibility(View.GONE);
                    return;
                }
            }
        }
        // All selected are pictures or P2P is active
        libraryAddButton.setVisibility(View.VISIBLE);
    }

    /**
     * Starts one copyPhoto per item with onCopyResult as the callback. The selection is cleared
     * right after the requests are issued, not when they finish. With no context nothing is copied
     * and the selection stays.
     */
    private void copyToLocal(List<MediaDatabaseItem> items) {
        Context context = getContext();
        if (context == null) {
            return;
        }

        for (MediaDatabaseItem item : items) {
            String path = item.getPath();
            viewModel.copyPhoto(context, path, this::onCopyResult);
        }
        // Deselect all
        photoAdapter.deselectAll();
    }

    /**
     * For each item, uses the downloaded local file if present, else the cache file. Items with
     * neither are skipped silently and do not affect the MIME type.
     */
    private static void shareMultiple(Context context, List<MediaDatabaseItem> photos) {
        Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE);
        ArrayList<Uri> imageUris = new ArrayList<>();
        boolean hasImage = false;
        boolean hasVideo = false;
        for (MediaDatabaseItem photo : photos) {
            String cache;
            if (photo.isDownloaded()) {
                cache = photo.getLocalFile();
            } else {
                cache = photo.getCacheFile();
            }
            if (cache != null) {
                File cacheFile = new File(cache);
                Uri uri = FileProvider.getUriForFile(
                        context, context.getString(R.string.file_provider_authority), cacheFile);
                imageUris.add(uri);
                if (photo.isVideo()) {
                    hasVideo = true;
                } else {
                    hasImage = true;
                }
            }
        }

        if (!imageUris.isEmpty()) {
            share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
            if (hasImage && !hasVideo) {
                share.setType("image/jpeg");
            } else if (!hasImage) {
                share.setType("video/mp4");
            } else {
                share.setType("*/*");
            }
            context.startActivity(Intent.createChooser(share, context.getResources().getString(R.string.share_image_title)));
        }
    }

    /**
     * Package-private and static, so it looks up everything by path through the given view model.
     * The MIME type comes from viewModel.isVideo, not from the file.
     */
    static void shareSingle(PhotosViewModel viewModel, Context context, String photo) {
        if (context == null) {
            return;
        }
        Intent share = new Intent(Intent.ACTION_SEND);
        if (viewModel.isVideo(photo)) {
            share.setType("video/mp4");
        } else {
            share.setType("image/jpeg");
        }
        String cache;
        if (viewModel.isDownloaded(photo)) {
            cache = viewModel.getLocalPath(photo);
        } else {
            cache = viewModel.getCachedPath(photo);
        }
        // Neither a local nor a cached copy exists, so the method logs and returns without opening
        // a chooser.
        if (cache == null) {
            Log.e(LOG_TAG, "Attempting to share " + photo + " but no local copy!");
            return;
        }
        File cacheFile = new File(cache);
        // FileProvider requires this authority to match a provider declared in the manifest, or
        // getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(
                context, context.getString(R.string.file_provider_authority), cacheFile);
        share.putExtra(Intent.EXTRA_STREAM, uri);

        context.startActivity(Intent.createChooser(share, context.getResources().getString(R.string.share_image_title)));
    }

    /**
     * Only the two failure results show a dialog; every other result is ignored. The dialog is
     * posted with runOnUiThread so this callback can arrive on any thread. If the fragment has no
     * activity when the result arrives, nothing is shown.
     */
    private void onCopyResult(MediaRepository.CopyCallback.CopyResult result) {
        switch (result) {
            case FAILURE_FILE_NOT_FOUND:
            case FAILURE_COPY_ERROR: {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(() ->
                        DialogUtils.showAlertDialog(
                                activity,
                                activity.getString(R.string.photo_transfer_fail_title),
                                activity.getString(R.string.photo_transfer_fail_message),
                                (_dialog, _id) -> {
                                    // Do nothing - user must acknowledge to dismiss
                                }
                        )
                    );
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Uses request code 0. When requestStoragePermission returns true the copy runs now; otherwise
     * onRequestPermissionsResult continues it for code 0.
     */
    private void addAllToLibrary(@NonNull DialogInterface dialogInterface, int id) {
        if (StoragePermissions.requestStoragePermission(this, getContext(), 0)) {
            List<MediaDatabaseItem> items = photoAdapter.getSelectedItems();
            copyToLocal(items);
        }
    }

    /**
     * Copies the given items directly, with no permission request on this path.
     */
    private void addSelectedToLibrary(List<MediaDatabaseItem> items,
                                      @NonNull DialogInterface dialogInterface, int id) {
        copyToLocal(items);
    }

    /**
     * Uses request code 1 and copies only the list built in onShareClick.
     */
    private void addToLibraryConfirmed(ArrayList<MediaDatabaseItem> items,
                                      @NonNull DialogInterface dialogInterface, int id) {
        if (StoragePermissions.requestStoragePermission(this, getContext(), 1)) {
            copyToLocal(items);
            photoAdapter.deselectAll();
        }
    }

    /**
     * Only grantResults[0] is checked. Both codes rebuild their item list from the selection as it
     * stands when the result arrives, so the selection must survive the permission dialog. Any
     * other code is ignored.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A cancelled request gives no results: nothing was granted or denied.
        if (grantResults.length == 0) {
            return;
        }
        switch (requestCode) {
            case 0: {
                // Result of user request to confirm save all to library
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Copies the whole current selection, matching addAllToLibrary.
                    copyToLocal(photoAdapter.getSelectedItems());
                } else {
                    StoragePermissions.handlePermissionResult(this, grantResults);
                }
                break;
            }
            case 1: {
                // Result of user request to confirm save selected to library
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Add only videos not already local
                    ArrayList<MediaDatabaseItem> videosNotDownloaded = new ArrayList<>();
                    // Recomputes the undownloaded videos from the current selection instead of
                    // reusing the list built in onShareClick.
                    for (MediaDatabaseItem item : photoAdapter.getSelectedItems()) {
                        if (item.isVideo() && !item.isDownloaded()) {
                            videosNotDownloaded.add(item);
                        }
                    }
                    copyToLocal(videosNotDownloaded);
                } else {
                    StoragePermissions.handlePermissionResult(this, grantResults);
                }
                break;
            }
        }
    }

    /**
     * Deletes each selected item by path through the view model, then clears the selection.
     */
    private void deleteSelected(@NonNull DialogInterface dialogInterface, int id) {
        for (MediaDatabaseItem photo : photoAdapter.getSelectedItems()) {
            String path = photo.getPath();
            viewModel.deletePhoto(path);
        }
        photoAdapter.deselectAll();
    }

    /**
     * Runs on each capabilities emission and picks the empty-grid text from whether the app
     * reports the P2P capability.
     */
    private void updateEmptyMessage(CompanionApp app, String[] capabilities) {
        if (app.hasCapability("com.dalvefen.connectivity.P2P")) {
            noPhotosMessage.setText(R.string.no_photos_message);
        } else {
            noPhotosMessage.setText(R.string.no_photo_support);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = getContext();
        if (context == null) {
            Log.e(LOG_TAG, "no context!");
            return null;
        }
        FragmentActivity activity = getActivity();
        if (activity == null) {
            Log.e(LOG_TAG, "no activity!");
            return null;
        }
        View rootView = inflater.inflate(R.layout.photos_fragment, container, false);
        selectHeader = rootView.findViewById(R.id.select_header);
        selectCountView = rootView.findViewById(R.id.select_count);
        ImageButton shareButton = rootView.findViewById(R.id.share_button);
        ImageButton deleteButton = rootView.findViewById(R.id.delete_button);
        ImageButton selectAllButton = rootView.findViewById(R.id.select_all_button);
        libraryAddButton = rootView.findViewById(R.id.library_add_button);
        p2pIcon = rootView.findViewById(R.id.p2p_icon);
        noPhotosMessage = rootView.findViewById(R.id.no_photos_message);

        CompanionApp app = ((CompanionApp)activity.getApplication());
        LiveData<String[]> capabilities = app.getCapabilities();
        // Observers registered with getViewLifecycleOwner are removed when the view is destroyed,
        // so they never touch stale views.
        capabilities.observe(getViewLifecycleOwner(), caps -> updateEmptyMessage(app, caps));

        RecyclerView recyclerView = rootView.findViewById(R.id.rvPhotos);

        photoAdapter = new PhotosGridAdapter(getContext());
        // All four selection callbacks funnel into updateSelectionCount, so the header and library
        // button react the same way to any change.
        photoAdapter.setSelectionListener(new SelectableAdapter.SelectionListener() {
            private void updateSelectionCount(int numSelected) {
                selectCountView.setText(String.valueOf(numSelected));
                // Zero hides the header. Any other count shows it and recomputes the library
                // button, since which items are selected may have changed.
                if (numSelected == 0) {
                    selectHeader.setVisibility(View.GONE);
                } else {
                    selectHeader.setVisibility(View.VISIBLE);
                    updateLibraryButton();
                }
            }
            @Override
            public void onDeselected(int position, int numSelected, int totalItems) {
                updateSelectionCount(numSelected);
            }

            @Override
            public void onSelected(int position, int numSelected, int totalItems) {
                updateSelectionCount(numSelected);
            }

            @Override
            public void onAllSelected(int numSelected, int totalItems) {
                updateSelectionCount(numSelected);
            }

            @Override
            public void onAllDeselected(int numSelected, int totalItems) {
                updateSelectionCount(numSelected);
            }
        });

        connectionState = P2PStateMachine.getInstance().getConnectionLiveData();
        connectionState.observe(getViewLifecycleOwner(),
                this::onConnectionChanged);

        // Tapping the count clears the selection.
        selectCountView.setOnClickListener(this::clearSelection);
        selectAllButton.setOnClickListener(this::selectAll);
        shareButton.setOnClickListener(v -> this.onShareClick(activity, context, v));

        deleteButton.setOnClickListener(v -> this.confirmDelete(activity, v));

        libraryAddButton.setOnClickListener(v -> this.confirmAddToLibrary(activity, v));

        recyclerView.setAdapter(photoAdapter);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 4));

        // Scoped to the activity, so the same view model instance outlives this fragment's view.
        viewModel = new ViewModelProvider(activity).get(PhotosViewModel.class);

        // Each new list replaces the adapter items and clears the selection.
        viewModel.getPhotos().observe(
                getViewLifecycleOwner(), photos -> this.onPhotosChanged(recyclerView, photos));

        photoAdapter.setOnItemClickListener(this::openPhoto);

        refreshState();

        return rootView;
    }

    private void onConnectionChanged(IpConnection.Request request) {
        refreshState();
    }

    private void confirmAddToLibrary(FragmentActivity activity, View view) {
        DialogUtils.showConfirmDialog(activity,
                getString(R.string.add_to_library),
                getString(R.string.add_to_library_multi_confirm),
                this::addAllToLibrary,
                (dialog, which) -> {
                    // Do nothing - user canceled
                }
        );
    }

    private void onPhotosChanged(RecyclerView recyclerView, List<MediaDatabaseItem> photos) {
        // An empty list shows the message and hides the grid; anything else does the reverse.
        if (photos.size() == 0) {
            noPhotosMessage.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            noPhotosMessage.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
        photoAdapter.setItems(photos);
        // Clears the selection so none carries over from the previous list.
        photoAdapter.deselectAll();
    }

    /**
     * getFragmentManager is null when the fragment is not attached; then nothing opens. Otherwise
     * FragmentUtils adds a PhotoViewerFragment into R.id.container, built by the lambda.
     */
    private void openPhoto(int position) {
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager == null) {
            return;
        }

        FragmentUtils.addFragment(R.id.container, null, fragmentManager, () -> {
            Fragment fragment = new PhotoViewerFragment();

            Bundle args = new Bundle();
            // The grid position, not a path, is stored under ARG_INDEX. The viewer reads it from
            // that key.
            args.putInt(PhotoViewerFragment.ARG_INDEX, position);
            fragment.setArguments(args);

            return fragment;
        });
    }

    /**
     * Bound to a tap on the selection count.
     */
    private void clearSelection(View view) {
        photoAdapter.deselectAll();
    }

}
