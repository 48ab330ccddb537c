/*
 * Full-screen pager over the view model's media list, with overlay buttons for info, share,
 * delete, add to library and back, plus a download progress ring. The path field tracks the item
 * on screen: it is set from the initial index, changed on each page selection and read by every
 * button action. updateControls recomputes which buttons show from that item, the P2P connection
 * request LiveData and the app link state LiveData. It runs whenever either LiveData or the photo
 * list changes. The pager adapter builds a VideoFragment or a PhotoPageFragment for each position
 * from the same view model.
 */
package com.dalvefen.companion.photos;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.activity.ComponentActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProviders;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dalvefen.companion.CompanionApp;
import com.dalvefen.companion.R;
import com.dalvefen.companion.connection.BaseFragment;
import com.dalvefen.companion.connection.DialogUtils;
import com.dalvefen.companion.connection.IpConnection;
import com.dalvefen.companion.connection.P2PStateMachine;
import com.dalvefen.companion.connection.StoragePermissions;
import com.dalvefen.companion.photos.database.MediaDatabaseItem;
import com.dalvefen.companion.photos.database.MediaRepository;
import com.dalvefen.companion.widgets.ChildViewPager;
import com.dalvefen.companion.widgets.CircularProgressBar;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class PhotoViewerFragment extends BaseFragment {
    static String ARG_INDEX = "path";
    private PhotosViewModel photosViewModel;
    /**
     * Path of the item on screen; stays empty until onCreateView resolves the initial index.
     */
    private String path = "";
    private ImageButton deleteButton;
    private ImageButton libraryAddButton;
    private CircularProgressBar downloadProgress;
    /**
     * Current P2P connection request. A video not yet on the phone can be added, or downloaded for
     * sharing, only while this request is connected.
     */
    private LiveData<IpConnection.Request> syncStateLiveData;
    /**
     * App-level link state; delete is offered only while it is CONNECTED.
     */
    private LiveData<CompanionApp.LinkState> connectionStateLiveData;

    /**
     * Reads the LiveData fields set in onCreateView, so it must only run once the view exists. The
     * observers registered there ensure this for the automatic calls.
     */
    private void updateControls() {
        ComponentActivity activity = getActivity();
        if (activity == null) {
            Log.e("PhotoViewerFragment", "No activity");
            return;
        }

        MediaDatabaseItem item = photosViewModel.findPhoto(path);

        // The item on screen has left the list, so the viewer closes rather than show controls for
        // an item that is gone.
        if (item == null) {
            activity.onBackPressed();
            return;
        }

        // Only show the Add To Library button if we don't have a local version.
        if (isCurrentVideo()) {
            // Videos also need a connected request: a video that is not downloaded and has no
            // connection gets no add button.
            IpConnection.Request request = syncStateLiveData.getValue();
            if (request != null && request.isConnected() && !photosViewModel.isDownloaded(path)) {
                libraryAddButton.setVisibility(View.VISIBLE);
            } else {
                libraryAddButton.setVisibility(View.GONE);
            }
        } else {
            if (!photosViewModel.isDownloaded(path)) {
                libraryAddButton.setVisibility(View.VISIBLE);
            } else {
                libraryAddButton.setVisibility(View.GONE);
            }
        }

        CompanionApp.LinkState linkState = connectionStateLiveData.getValue();

        if (linkState == CompanionApp.LinkState.CONNECTED) {
            deleteButton.setVisibility(View.VISIBLE);
        }
        else {
            deleteButton.setVisibility(View.GONE);
        }

        int downloadedSize = (int)photosViewModel.findPhoto(path).getDownloadedSize();
        int size = (int)photosViewModel.findPhoto(path).getSize();

        // The ring appears only for a partial download. With size 1000 and 400 downloaded it shows
        // 400 of 1000; 0 (not started) or 1000 (complete) hides it.
        if (downloadedSize == 0 || downloadedSize == size) {
            downloadProgress.setVisibility(View.GONE);
        }
        else {
            downloadProgress.setVisibility(View.VISIBLE);
            downloadProgress.setMaximum(size);
            downloadProgress.setProgress(downloadedSize);
        }
    }

    private void deletePhoto() {
        // The viewer goes back after the delete request, since the deleted item can no longer be
        // shown.
        photosViewModel.deletePhoto(path);
        Activity activity = getActivity();
        if (activity != null) {
            activity.onBackPressed();
        }
    }

    private void downloadPhoto() {
        Context context = getContext();
        if (context == null) {
            return;
        }

        // The callback may arrive off the UI thread; onTransferResult posts any error dialog back
        // to it.
        photosViewModel.copyPhoto(context, path, result -> onTransferResult(result));
    }

    private boolean isCurrentVideo() {
        return photosViewModel.isVideo(path);
    }

    private void onTransferResult(MediaRepository.CopyCallback.CopyResult result) {
        // Only the two failure results show a dialog; any other result is ignored here.
        switch (result) {
            case FAILURE_FILE_NOT_FOUND:
            case FAILURE_COPY_ERROR:
                Activity activity = getActivity();

                // The fragment may have been detached by the time the copy finishes.
                if (activity == null) {
                    return;
                }

                activity.runOnUiThread(() -> showTransferError(activity));
                break;
        }
    }

    private void showTransferError(Activity activity) {
        // The empty listener just lets the dialog close.
        DialogUtils.showAlertDialog(activity, getString(R.string.photo_transfer_fail_title),
                getString(R.string.photo_transfer_fail_message), (dialog, which) -> {

                });
    }

    private void onDownloadConfirm(DialogInterface dialog, int which) {
        downloadPhoto();
    }

    private void onDeleteConfirm(DialogInterface dialogInterface, int i) {
        deletePhoto();
    }

    /**
     * Request code 0 must match the check in onRequestPermissionsResult. When permission is not
     * yet held, the download starts from there once it is granted.
     */
    private void onAddLibraryConfirm(DialogInterface dialogInterface, int i) {
        // A true return means the permission is already held, so the download starts at once.
        if (StoragePermissions.requestStoragePermission(this, getContext(), 0)) {
            downloadPhoto();
        }
    }

    private void onSyncStateChanged(IpConnection.Request request) {
        // The new value is not used; updateControls reads both LiveData values itself.
        updateControls();
    }

    private void onConnectionChanged(CompanionApp.LinkState ls) {
        updateControls();
    }

    private void onPhotosChanged(PagerAdapter adapter, FragmentActivity activity, List photos) {
        // The adapter is refreshed first so the pager count matches the new list before the
        // current item is checked.
        adapter.notifyDataSetChanged();

        if (photosViewModel.findPhoto(path) == null) {
            activity.onBackPressed();
        }
        else {
            updateControls();
        }
    }

    private void showInfo(View v) {
        MediaInfoDialogFragment fragment = new MediaInfoDialogFragment();

        Bundle args = new Bundle();
        // This key must match the one MediaInfoDialogFragment reads.
        args.putString("path", path);
        fragment.setArguments(args);

        fragment.show(getParentFragmentManager(), "media_info");
    }

    private void sharePhoto(FragmentActivity activity, View v) {
        // A video that is not downloaded has no local copy to share. With no connected request the
        // user is told so; otherwise they are offered a download first through onDownloadConfirm.
        if (!photosViewModel.isDownloaded(path) && isCurrentVideo()) {
            if (syncStateLiveData.getValue() == null || !syncStateLiveData.getValue().isConnected()) {
                DialogUtils.showAlertDialog(activity,
                        getString(R.string.video_not_local_share_error_title),
                        getString(R.string.video_not_local_share_error_msg_no_wifi),
                        null);
            } else {
                DialogUtils.showConfirmDialog(activity,
                        getString(R.string.video_not_local_share_error_title),
                        getString(R.string.video_not_local_share_error_msg_wifi),
                        (dialog, which) -> onDownloadConfirm(dialog, which), null);
            }
        }
        else {
            // Shadows the field. It holds the local path when the item is downloaded and the
            // cached path otherwise, and serves only to check that some file exists.
            String path;

            if (photosViewModel.isDownloaded(this.path)) {
                path = photosViewModel.getLocalPath(this.path);
            }
            else {
                path = photosViewModel.getCachedPath(this.path);
            }

            if (path == null) {
                DialogUtils.showAlertDialog(activity,
                        getString(R.string.photo_share_error_title),
                        getString(R.string.photo_share_error_no_cache_msg),
                        null);
            }
            else {
                // The share call gets the item path (this.path), not the file path found above.
                PhotosFragment.shareSingle(photosViewModel, getContext(), this.path);
            }
        }
    }

    private void confirmDelete(FragmentActivity activity, View v) {
        DialogUtils.showConfirmDialog(activity,
                getString(R.string.delete_photo),
                getString(R.string.delete_photo_confirm),
                (dialog, which) -> onDeleteConfirm(dialog, which), null);
    }

    private void confirmAddToLibrary(FragmentActivity activity, View v) {
        DialogUtils.showConfirmDialog(activity,
                getString(R.string.add_to_library),
                getString(isCurrentVideo() ? R.string.add_to_library_confirm_video :
                        R.string.add_to_library_confirm_photo),
                (dialog, which) -> onAddLibraryConfirm(dialog, which), null);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // A cancelled request gives no results: nothing was granted or denied.
        if (requestCode == 0 && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                downloadPhoto();
            }
            else {
                // Denials are passed on to StoragePermissions with the raw results.
                StoragePermissions.handlePermissionResult(this, grantResults);
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        Bundle args = getArguments();
        FragmentActivity activity = getActivity();

        if (activity == null) {
            Log.e("PhotoViewerFragment", "No activity");
            return null;
        }

        if (args == null) {
            Log.e("PhotoViewerFragment", "No initial index arguments passed to fragment!");
            return null;
        }

        // The argument holds an int index (its key is "path"). A missing value gives -1,
        // and the view is not created.
        int initialIndex = args.getInt(ARG_INDEX, -1);
        if (initialIndex == -1) {
            Log.e("PhotoViewerFragment", "No initial index arguments passed to fragment!");
            return null;
        }

        // Scoped to the activity, so the pages and the info dialog get this same instance.
        photosViewModel = ViewModelProviders.of(activity).get(PhotosViewModel.class);
        // The index must fall within the list loaded so far.
        path = photosViewModel.getPathAt(initialIndex);

        View v = inflater.inflate(R.layout.photo_viewer_fragment, container, false);

        ImageButton infoButton = v.findViewById(R.id.info_button);
        ImageButton shareButton = v.findViewById(R.id.share_button);
        deleteButton = v.findViewById(R.id.delete_button);
        ImageButton backButton = v.findViewById(R.id.back_button);
        libraryAddButton = v.findViewById(R.id.library_add_button);
        downloadProgress = v.findViewById(R.id.download_progress);

        syncStateLiveData = P2PStateMachine.getInstance().getConnectionLiveData();
        // Observers are bound to the view lifecycle. They stop when the view is destroyed, so each
        // updateControls call they trigger happens while the button fields are set.
        syncStateLiveData.observe(getViewLifecycleOwner(), this::onSyncStateChanged);

        connectionStateLiveData = ((CompanionApp)activity.getApplication()).getLinkState();
        connectionStateLiveData.observe(getViewLifecycleOwner(), this::onConnectionChanged);

        infoButton.setOnClickListener(this::showInfo);
        shareButton.setOnClickListener(view -> sharePhoto(activity, view));
        deleteButton.setOnClickListener(view -> confirmDelete(activity, view));
        libraryAddButton.setOnClickListener(view -> confirmAddToLibrary(activity, view));
        backButton.setOnClickListener(view -> activity.onBackPressed());

        ChildViewPager pager = v.findViewById(R.id.photo_view_pager);
        pager.setVisibility(View.VISIBLE);
        final PagerAdapter adapter = new FragmentStatePagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int i) {
                String path;
                Bundle args = new Bundle();
                Fragment fragment = null;

                // If the list has shrunk to i items or fewer, no fragment is built and null is
                // returned.
                if (photosViewModel.getCount() > i) {
                    path = photosViewModel.getPathAt(i);
                    if (photosViewModel.isVideoAt(i)) {
                        // VideoFragment reads its path under the literal "path" key.
                        fragment = new VideoFragment();
                        args.putString("path", path);
                    }
                    else {
                        fragment = new PhotoPageFragment();
                        args.putString(PhotoPageFragment.ARG_PATH, path);
                    }
                    fragment.setArguments(args);
                }

                return fragment;
            }

            private void loadCount(AtomicInteger count) {
                // Setting and notifying under the count's lock pairs with the wait in getCount.
                // The waiter checks for -1 inside the same lock, so a value set before it waits is
                // seen, and one set afterwards wakes it.
                synchronized (count) {
                    count.set(photosViewModel.getCount());
                    count.notifyAll();
                }
            }

            // Reads the item count on a worker thread and waits for the result.
            @Override
            public int getCount() {
                // -1 marks "not yet loaded", since a real item count is never negative.
                AtomicInteger count = new AtomicInteger(-1);
                new Thread(() -> loadCount(count)).start();
                synchronized (count) {
                    try {
                        if (count.get() == -1) {
                            count.wait();
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                return count.get();
            }
        };
        pager.setAdapter(adapter);
        // Each emission of the list refreshes the adapter and the controls through
        // onPhotosChanged.
        photosViewModel.getPhotos().observe(getViewLifecycleOwner(),
                photos -> onPhotosChanged(adapter, activity, photos));

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageSelected(int position) {
                // Keeps path in step with the visible page, so the buttons act on the item on
                // screen.
                path = photosViewModel.getPathAt(position);
                updateControls();
            }
        });

        // Opens on the item the viewer was started with; path was already set from the same index.
        pager.setCurrentItem(initialIndex);

        return v;
    }
}
