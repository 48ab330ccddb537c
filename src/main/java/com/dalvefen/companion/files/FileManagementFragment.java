/*
 * Browses a storage tree served at the address and port of the current connection request, with
 * listing, folder creation, deletion, download and upload, all through PhotoFiles. Each network
 * operation runs on its own Thread. It reads connectionLiveData and currentPath, calls PhotoFiles
 * with a path built by encodePath, and posts UI changes back with runOnUiThread. Most operations
 * end in loadFiles, which replaces the shared fileEntries list and refreshes the adapter and
 * toolbar. The list is shown only while the request reports connected and ensureWifiReady passes,
 * and any link state other than CONNECTED pops the fragment. Uploads cross an activity round trip:
 * onActivityResult stores the picked URI and onResume starts the upload, and P2PStateMachine gets
 * paired download-start and download-finish events around the picker and around each download
 * batch.
 */
package com.dalvefen.companion.files;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.service.notification.StatusBarNotification;
import android.text.InputFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LiveData;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dalvefen.companion.CompanionApp;
import com.dalvefen.companion.DeviceStatus;
import com.dalvefen.companion.R;
import com.dalvefen.companion.connection.BaseFragment;
import com.dalvefen.companion.connection.DialogUtils;
import com.dalvefen.companion.connection.IpConnection;
import com.dalvefen.companion.connection.NotificationChannelHelper;
import com.dalvefen.companion.connection.P2PStateMachine;
import com.dalvefen.companion.connection.StoragePermissions;
import com.dalvefen.companion.ui.selection.SelectableAdapter;
import com.dalvefen.companion.fragments.WifiSettingsFragment;
import com.dalvefen.companion.photos.PhotoFiles;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class FileManagementFragment extends BaseFragment
{
    private static final String TAG = "FileManagementFragment";
    /**
     * Created in onCreateView. Worker threads reach it only through runOnUiThread. Selection,
     * per-name transfer progress and the selectable flag all live here.
     */
    private FileEntryAdapter fileAdapter;
    private TextView selectCount;
    private LinearLayout selectHeader;
    private View loadingOverlay;
    private View loadingSpinner;
    private Toolbar toolbar;
    private SwipeRefreshLayout swipeRefreshLayout;
    private View connectionSpinnerLayout;
    /**
     * Remote path of the listed directory. It is "/" for the root, otherwise slash-separated
     * segments such as "/DCIM/Camera". Worker threads read it when they build request paths, so
     * changing it before a thread reads it changes that thread's target.
     */
    private String currentPath = "/";
    /**
     * Entries of the last listing. The loadFiles worker thread assigns it and the UI thread hands
     * it to the adapter. It is set to null when a listing fails, and showListing and uploadFile
     * test for that null. Item clicks index into it by adapter position.
     */
    private List<FileEntry> fileEntries = new ArrayList<>();
    /**
     * Assigned in onCreateView. Each worker thread reads its current value once at start and skips
     * the operation when it is null.
     */
    private LiveData<IpConnection.Request> connectionLiveData;
    /**
     * Picked file waiting for onResume to start its upload. It is reset to null once uploadFile
     * has been called.
     */
    private Uri pendingUploadUri = null;
    /**
     * Shown and hidden together with newFolderMenuItem through setActionsVisible.
     */
    private MenuItem uploadMenuItem;
    private MenuItem newFolderMenuItem;

    /**
     * True from launching the picker until onResume next gets past the Wi-Fi check.
     */
    private boolean awaitingFilePicker = false;

    /**
     * Static, so notification ids keep rising across fragment instances. Starts at 1, as 0 is the
     * summary notification's id.
     */
    private static int notificationId = 1;

    /**
     * An empty name keeps the dialog open. Any other name starts createFolder and closes the
     * dialog. Slashes cannot reach this point, because the input filter strips them.
     */
    private void onNewFolderConfirm(EditText input, AlertDialog dialog, View view)
    {
        String name = input.getText().toString();
        if (!name.isEmpty())
        {
            createFolder(name);
            dialog.dismiss();
        }
    }

    /**
     * Runs from the dialog's show listener, because the positive button exists only after show.
     * Replacing its click listener stops AlertDialog from dismissing on every press, so
     * onNewFolderConfirm decides when the dialog closes.
     */
    private void setupNewFolderValidation(AlertDialog dialog, EditText input, DialogInterface dialogInterface)
    {
        Button confirmButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        confirmButton.setOnClickListener(view -> FileManagementFragment.this.onNewFolderConfirm(input, dialog, view));
    }

    private boolean onNewFolderClick(MenuItem item)
    {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View dialogView = inflater.inflate(R.layout.files_new_folder_prompt, (ViewGroup) getView(), false);
        final EditText input = dialogView.findViewById(R.id.input);
        // The filter applies to typed and pasted text alike: pasting "a/b" inserts "ab". Returning
        // null accepts the source unchanged.
        input.setFilters(new InputFilter[] { (source, start, end, dest, dstart, dend) ->
        {
            // path separators are not allowed in folder names
            if (source.toString().contains("/"))
                return source.toString().replace("/", "");
            return null;
        } });
        final AlertDialog dialog =
            new AlertDialog.Builder(getContext()).setTitle(R.string.new_folder)
                                        .setMessage(R.string.new_folder_prompt)
                                        .setView(dialogView)
                                        .setPositiveButton(R.string.ok, null)
                                        .setNegativeButton(R.string.cancel, (dialogInterface, i) -> {
                                        })
                                        .create();
        dialog.setOnShowListener(dialogInterface
            -> setupNewFolderValidation(dialog, input, dialogInterface));
        dialog.show();
        // Focus is requested after show so the name field is ready for typing as soon as the
        // dialog appears.
        input.requestFocus();
        return false;
    }

    /**
     * Request code 1 must match the check in onActivityResult. EVENT_DOWNLOAD_STARTED is sent before
     * the picker opens. Its counterpart EVENT_DOWNLOAD_FINISHED is sent from onResume through
     * awaitingFilePicker.
     */
    private void launchFilePicker(DialogInterface dialogInterface, int i)
    {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        Activity activity = getActivity();
        if (activity == null)
        {
            Log.e(TAG, "no activity!");
            return;
        }
        P2PStateMachine.createInstance((Application) (activity.getApplicationContext()))
            .sendWhenStarted(P2PStateMachine.EVENT_DOWNLOAD_STARTED);
        // Set before the picker starts, so onResume can send the matching finish event on return
        // even if the user cancels.
        awaitingFilePicker = true;
        startActivityForResult(intent, 1);
    }

    private boolean onUploadClick(MenuItem item)
    {
        // The message names currentPath as the target directory. The upload uses the value of
        // currentPath at the moment its worker thread runs.
        final AlertDialog dialog =
            new AlertDialog.Builder(getContext()).setTitle(R.string.upload_file_confirm_title)
                                        .setMessage(getString(R.string.upload_file_confirm_msg, currentPath))
                                        .setPositiveButton(R.string.yes, this::launchFilePicker)
                                        .setNegativeButton(R.string.no, (dialogInterface, i) -> {
                                        })
                                        .create();
        dialog.show();
        return false;
    }

    /**
     * Receives the selection captured when the confirm dialog was built, not the selection at the
     * moment of the click.
     */
    private void confirmDelete(List<FileEntry> fileEntryList, DialogInterface dialogInterface, int i)
    {
        deleteFiles(fileEntryList);
    }

    private void showDeleteConfirm(View view)
    {
        // The strings are chosen by count. Two or more entries get the plural title and a message
        // formatted with the count, and one entry gets the singular pair.
        List<FileEntry> fileEntryList = fileAdapter.getSelectedEntries();
        final AlertDialog dialog;
        String title;
        String message;
        if (fileEntryList.size() > 1)
        {
            title = getString(R.string.delete_photos);
            message = getString(R.string.delete_file_multi_confirm, fileEntryList.size());
        }
        else
        {
            title = getString(R.string.delete_photo);
            message = getString(R.string.delete_file_confirm);
        }
        dialog =
            new AlertDialog.Builder(getContext()).setTitle(title)
                                        .setMessage(message)
                                        .setPositiveButton(R.string.yes,
                                            (dialogInterface, i)
                                                -> confirmDelete(fileEntryList, dialogInterface, i))
                                        .setNegativeButton(R.string.no, (dialogInterface, i) -> {
                                        })
                                        .create();
        dialog.show();
    }

    private void confirmDownload(List<FileEntry> fileEntryList, DialogInterface dialogInterface, int i)
    {
        // Android 10 and higher downloads with out needing storage permissions (It uses MediaStore now)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
        {
            // When this returns false the download does not start here. A granted result for
            // request code 2 in onRequestPermissionsResult starts it again from the adapter's
            // selection at that time.
            if (!StoragePermissions.requestStoragePermission(this, getContext(), 2))
            {
                return;
            }
        }
        downloadFiles(fileEntryList);
    }

    private void showDownloadConfirm(View view)
    {
        // Same structure as showDeleteConfirm. The selection is captured now and passed to
        // confirmDownload when Yes is pressed.
        List<FileEntry> fileEntryList = fileAdapter.getSelectedEntries();

        final AlertDialog dialog;
        String title;
        String message;
        if (fileEntryList.size() > 1)
        {
            title = getString(R.string.download_files);
            message = getString(R.string.download_files_confirm, fileEntryList.size());
        }
        else
        {
            title = getString(R.string.download_file);
            message = getString(R.string.download_file_confirm);
        }
        dialog =
            new AlertDialog.Builder(getContext()).setTitle(title)
                                        .setMessage(message)
                                        .setPositiveButton(R.string.yes,
                                            (dialogInterface, i)
                                                -> confirmDownload(fileEntryList, dialogInterface, i))
                                        .setNegativeButton(R.string.no, (dialogInterface, i) -> {
                                        })
                                        .create();
        dialog.show();
    }

    /**
     * Toolbar navigation handler. For example, "/DCIM/Camera" has its last slash at index 5 and
     * becomes "/DCIM". "/DCIM" has its last slash at index 0, which the delimIndex <= 0 branch
     * turns into "/".
     */
    private void navigateUp(View view)
    {
        // current dir is root, 'back' leaves the file browser
        if (currentPath.equals("/"))
        {
            popBackStack();
        }
        else
        {
            // Selection is cleared first, since selected positions refer to the listing being
            // left.
            fileAdapter.deselectAll();
            int delimIndex = currentPath.lastIndexOf("/");
            if (delimIndex <= 0)
            {
                // jump to the storage root
                currentPath = "/";
            }
            else
            {
                currentPath = currentPath.substring(0, delimIndex);
            }
            Log.d(TAG, "new cwd: " + currentPath);
            // The refresh indicator stays on until showListing turns it off after the new listing
            // arrives.
            swipeRefreshLayout.setRefreshing(true);
            loadFiles();
        }
    }

    /**
     * Only directory entries react to a click, and clicking a file does nothing here. The position
     * is used as an index into fileEntries, so this relies on the adapter's rows matching that
     * list.
     */
    private final FileEntryAdapter.OnItemClickListener itemClickListener = new FileEntryAdapter.OnItemClickListener()
    {
        @Override
        public void onItemClick(final int position)
        {
            // Any exception, such as fileEntries being null after a failed listing or a position
            // out of range, falls through to the catch. The catch resets to the root and reloads.
            try
            {
                if (fileEntries.get(position).isDirectory())
                {
                    // Navigate deeper into the directory
                    toolbar.setNavigationIcon(R.drawable.ic_arrow_up);
                    // At "/" the separator is skipped, giving "/DCIM". From "/DCIM", clicking
                    // "Camera" gives "/DCIM/Camera", so no double slash is built here.
                    currentPath += (currentPath.endsWith("/") ? "" : "/") + fileEntries.get(position).getName();
                    swipeRefreshLayout.setRefreshing(true);
                    FileManagementFragment.this.loadFiles();
                }
            }
            catch (Exception ex)
            {
                // something went horribly wrong, go back to root
                currentPath = "/";
                swipeRefreshLayout.setRefreshing(true);
                FileManagementFragment.this.loadFiles();
            }
        }
    };

    /**
     * The listener fields are created once per fragment instance and attached to views in
     * onCreateView.
     */
    private final View.OnClickListener deleteClickListener = this::showDeleteConfirm;

    private final View.OnClickListener downloadClickListener = this::showDownloadConfirm;

    private final MenuItem.OnMenuItemClickListener newFolderClickListener = this::onNewFolderClick;

    private final MenuItem.OnMenuItemClickListener uploadClickListener = this::onUploadClick;

    private void onClearSelectionClick(View view)
    {
        fileAdapter.deselectAll();
    }

    private void onSelectAllClick(View view)
    {
        fileAdapter.selectAll();
    }

    /**
     * Called with false while entries are selected or the listing is virtual, and with true
     * otherwise.
     */
    private void setActionsVisible(boolean show)
    {
        uploadMenuItem.setVisible(show);
        newFolderMenuItem.setVisible(show);
    }

    /**
     * Posts one notification per finished download in a shared group. Once more than one
     * notification is active, it also posts a group summary with id 0. getActiveNotifications
     * counts every notification this app is showing, not only downloads. For example, the first
     * download posts id 1 and finds one active, so no summary; the second posts id 2, finds two
     * active and adds the summary.
     */
    private static void showDownloadNotification(Context context, Uri fileUri, String filename)
    {
        NotificationManager notificationManager =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null)
        {
            Log.e(TAG, "no notification manager!");
            return;
        }
        String channelID = NotificationChannelHelper.createDefaultChannel(context.getApplicationContext());
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Tapping opens the saved file with ACTION_VIEW, typed by getMimeType, which returns null
        // for an unknown extension.
        intent.setDataAndType(fileUri, FileManagementFragment.getMimeType(context, fileUri));
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
        NotificationCompat.Builder builder =
            new NotificationCompat.Builder(context, channelID).setSmallIcon(R.drawable.ic_save_alt)
                .setContentTitle(filename)
                .setContentText(context.getString(R.string.download_complete))
                .setContentIntent(pendingIntent)
                .setGroup("com.dalvefen.companion.downloads");

        Notification notification = builder.build();
        // The post-increment posts with the current id and then advances it, so successive
        // downloads get ids 1, 2, 3 and do not replace one another.
        notificationManager.notify(notificationId++, notification);

        // create a summary notification if there is more than one notification
        StatusBarNotification[] activeNotifications = notificationManager.getActiveNotifications();
        if (activeNotifications.length > 1)
        {
            NotificationCompat.Builder summary =
                new NotificationCompat.Builder(context, channelID).setSmallIcon(R.drawable.ic_save_alt)
                    .setGroupSummary(true)
                    .setGroup("com.dalvefen.companion.downloads")
                    .setContentTitle(context.getString(R.string.download_complete));
            // Posting id 0 again replaces the previous summary instead of adding a second one.
            notificationManager.notify(0, summary.build());
        }
    }

    /**
     * Shared by downloads and uploads. PhotoFiles calls it on the transfer thread, so each update
     * is posted to the UI thread. The adapter matches it to a row by file name. Updates are
     * dropped when the fragment has no activity.
     */
    IpConnection.ProgressCallback transferListener = new IpConnection.ProgressCallback()
    {
        private void report(IpConnection.TransferProgress progress)
        {
            fileAdapter.updateTransferProgress(progress.name, progress.bytesSent);
        }

        @Override
        public void onProgress(IpConnection.TransferProgress progress)
        {
            Activity activity = FileManagementFragment.this.getActivity();
            if (activity == null)
            {
                Log.e(TAG, "no activity!");
                return;
            }
            activity.runOnUiThread(() -> report(progress));
        }
    };

    /**
     * Deletes each entry on one worker thread, with one request per entry. Unlike the other
     * operations it also requires request.isConnected(). A failed delete is logged and the loop
     * moves on to the next entry, and the final reload shows what remains.
     */
    private void deleteFiles(List<FileEntry> fileEntryList)
    {
        new Thread()
        {
            private void onDeleteStarted()
            {
                // Shows the overlay without its spinner to block the list while the
                // pull-to-refresh indicator shows progress. showListing clears both after the
                // reload.
                FileManagementFragment.this.setLoading(false);
                FileManagementFragment.this.swipeRefreshLayout.setRefreshing(true);
            }

            private void onDeleteFinished()
            {
                FileManagementFragment.this.fileAdapter.deselectAll();
            }

            @Override
            public void run()
            {
                try
                {
                    Activity activity = getActivity();
                    if (activity == null)
                    {
                        Log.e(TAG, "no activity");
                        return;
                    }
                    IpConnection.Request request = connectionLiveData.getValue();
                    if (request == null || !request.isConnected())
                    {
                        Log.e(TAG, "no connection");
                        return;
                    }
                    activity.runOnUiThread(() -> onDeleteStarted());
                    for (FileEntry entry : fileEntryList)
                    {
                        // At the root this yields "//name", which encodePath collapses to "/name".
                        String targetPath = currentPath + "/" + entry.getName();
                        Log.d(TAG, "deleteing " + targetPath);
                        if (!PhotoFiles.deleteFile(activity,
                                request.getAddress(),
                                request.getPort(),
                                encodePath(targetPath)))
                        {
                            Log.e(TAG, "failed to delete " + targetPath);
                        }
                    }
                    getActivity().runOnUiThread(() -> onDeleteFinished());
                    // Called on the worker thread. loadFiles starts its own thread, so this
                    // returns at once.
                    FileManagementFragment.this.loadFiles();
                }
                catch (Exception ex)
                {
                    Log.e(TAG, "exception!", ex);
                }
            }
        }.start();
    }

    /**
     * Downloads the selected files one after another on one worker thread. P2PStateMachine gets
     * EVENT_DOWNLOAD_STARTED before the first file and EVENT_DOWNLOAD_FINISHED after the last.
     * Each file's adapter row is wrapped by startDownload and clearTransferInProgress. The
     * overlay, shown with its spinner, stays up until onDownloadFinished.
     */
    private void downloadFiles(List<FileEntry> fileEntryList)
    {
        new Thread()
        {
            private void onDownloadStarted()
            {
                FileManagementFragment.this.setLoading(true);
            }

            private void onEntryStarted(FileEntry entry)
            {
                FileManagementFragment.this.fileAdapter.startDownload(entry.getName());
            }

            private void onEntryFinished(FileEntry entry)
            {
                FileManagementFragment.this.fileAdapter.clearTransferInProgress(entry.getName());
            }

            private void onDownloadFinished()
            {
                FileManagementFragment.this.fileAdapter.deselectAll();
                FileManagementFragment.this.hideLoading();
            }

            @Override
            public void run()
            {
                try
                {
                    Activity activity = getActivity();
                    if (activity == null)
                    {
                        Log.e(TAG, "no activity!");
                        return;
                    }
                    IpConnection.Request request = connectionLiveData.getValue();
                    if (request == null)
                    {
                        Log.e(TAG, "no connection Info");
                        return;
                    }

                    activity.runOnUiThread(() -> onDownloadStarted());
                    P2PStateMachine.createInstance((Application) (activity.getApplicationContext()))
                        .sendWhenStarted(P2PStateMachine.EVENT_DOWNLOAD_STARTED);
                    for (FileEntry entry : fileEntryList)
                    {
                        String targetPath = currentPath + "/" + entry.getName();
                        activity.runOnUiThread(() -> onEntryStarted(entry));
                        // The try is per entry: a failure in one file is logged and the loop
                        // continues, and onEntryFinished still clears that row's progress.
                        try
                        {
                            // Android 10 (Q) and later write through MediaStore's Downloads
                            // collection. Earlier versions write directly into the public
                            // Downloads directory, which needs the storage permission requested in
                            // confirmDownload.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                            {
                                FileManagementFragment.downloadViaMediaStore(activity,
                                    request,
                                    entry,
                                    targetPath,
                                    transferListener);
                            }
                            else
                            {
                                FileManagementFragment.downloadToPublicDirectory(activity,
                                    request,
                                    entry,
                                    targetPath,
                                    transferListener);
                            }
                        }
                        catch (Exception ex)
                        {
                            Log.e(TAG, "Failed to download file", ex);
                        }
                        activity.runOnUiThread(() -> onEntryFinished(entry));
                    }
                    activity.runOnUiThread(() -> onDownloadFinished());
                    P2PStateMachine.createInstance((Application) (activity.getApplicationContext()))
                        .sendWhenStarted(P2PStateMachine.EVENT_DOWNLOAD_FINISHED);
                }
                catch (Exception ex)
                {
                    Log.e(TAG, "exception!", ex);
                }
            }
        }.start();
    }

    /**
     * Inserts a Downloads row named and sized from the entry, streams the remote file into it,
     * then clears IS_PENDING. A notification follows only when PhotoFiles.getFile reports success.
     * Failures to insert or copy are logged, not thrown, so downloadFiles moves on.
     */
    private static void downloadViaMediaStore(Context context, IpConnection.Request request,
        FileEntry fileEntry, String targetPath, IpConnection.ProgressCallback transferListener)
    {
        ContentResolver contentResolver = context.getApplicationContext().getContentResolver();
        Uri collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
        ContentValues downloadDetails = new ContentValues();

        downloadDetails.put(MediaStore.Downloads.DISPLAY_NAME, fileEntry.getName());
        downloadDetails.put(MediaStore.Downloads.SIZE, fileEntry.getSize());
        // IS_PENDING 1 keeps the item hidden from other apps while it is being written.
        downloadDetails.put(MediaStore.Downloads.IS_PENDING, 1);

        Uri fileUri = contentResolver.insert(collection, downloadDetails);
        if (fileUri == null)
        {
            Log.e(TAG, "Failed to resolve download URI");
            return;
        }
        Log.d(TAG, "uri: " + fileUri.toString());
        boolean isComplete = false;
        // try-with-resources closes the output stream before IS_PENDING is cleared below.
        try (OutputStream fileStream = contentResolver.openOutputStream(fileUri))
        {
            if (PhotoFiles.getFile(context,
                    request.getAddress(),
                    request.getPort(),
                    encodePath(targetPath),
                    fileStream,
                    transferListener,
                    fileEntry.getName()))
            {
                Log.d(TAG, "Download success");
                isComplete = true;
            }
            else
            {
                Log.d(TAG, "Download failed");
            }
        }
        catch (Exception ex)
        {
            Log.e(TAG, "Failed to save file", ex);
        }
        // This isn't ideal as it might leave in progress or zero byte files
        // around on error.
        downloadDetails.put(MediaStore.Downloads.IS_PENDING, 0);
        // The same ContentValues is sent again, so display name and size are rewritten along with
        // IS_PENDING 0.
        contentResolver.update(fileUri, downloadDetails, null, null);
        if (isComplete)
        {
            showDownloadNotification(context, fileUri, fileEntry.getName());
        }
    }

    /**
     * Pre-Android 10 path. It picks a free name in the public Downloads directory and rejects
     * names that resolve to another directory. It then creates the file and copies into it, and on
     * success registers the file with DownloadManager so it appears in the system download list.
     */
    private static void downloadToPublicDirectory(Context context,
        IpConnection.Request request,
        FileEntry fileEntry,
        String targetPath,
        IpConnection.ProgressCallback transferListener)
        throws IOException
    {
        File dstFile = uniqueDownloadFile(fileEntry.getName(), 0);
        File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // Canonical paths resolve ".." and separators inside the remote name. A name such as
        // "a/b.txt" or "../b.txt" has a canonical parent other than Downloads and raises
        // IOException, which downloadFiles catches for that entry.
        File dstParent = dstFile.getCanonicalFile().getParentFile();
        if (dstParent == null || !dstParent.equals(downloadDir.getCanonicalFile()))
        {
            throw new IOException("Invalid file name: " + fileEntry.getName());
        }

        Log.d(TAG, "Downloading " + targetPath + " to " + dstFile.getPath());
        // createNewFile returns false if the file already exists, for example when it appeared
        // after uniqueDownloadFile checked. The download is then skipped with a log.
        if (dstFile.createNewFile())
        {
            FileOutputStream outStream = new FileOutputStream(dstFile);

            if (PhotoFiles.getFile(context,
                    request.getAddress(),
                    request.getPort(),
                    encodePath(targetPath),
                    outStream,
                    transferListener,
                    fileEntry.getName()))
            {
                Log.d(TAG, "Download success");
                DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                if (manager != null)
                {
                    // The arguments after the title and description mark the file as scannable by
                    // the media scanner, give its MIME type, path and byte length, and ask the
                    // system to show a completion notification.
                    manager.addCompletedDownload(dstFile.getName(),
                        "Downloaded from Example Glasses",
                        true,
                        getMimeType(context, Uri.fromFile(dstFile)),
                        dstFile.getPath(),
                        dstFile.length(),
                        true);
                }
            }
            // getFile closes the stream only after a complete copy
            outStream.close();
        }
        else
        {
            Log.e(TAG, "Failed to create file!");
        }
    }

    /**
     * Returns the first name in public Downloads that does not yet exist. Index 0 tries the name
     * as is; each clash retries with the next index. For example, "photo.jpg" becomes
     * "photo(1).jpg" if "photo.jpg" exists, then "photo(2).jpg".
     */
    private static File uniqueDownloadFile(String name, int index)
    {
        String filename = name;
        if (index > 0)
        {
            int extIndex = name.lastIndexOf('.');
            // extIndex > 0 treats a leading dot as part of the name, so ".nomedia" becomes
            // ".nomedia(1)", and a name without a dot gets the suffix at the end.
            if (extIndex > 0)
            {
                // The index goes before the last dot only, so "a.tar.gz" becomes "a.tar(1).gz".
                filename = name.substring(0, extIndex) + "(" + index + ")" + name.substring(extIndex);
            }
            else
            {
                filename = name + "(" + index + ")";
            }
        }
        File publicPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File result = new File(publicPath.getAbsolutePath() + "/" + filename);
        if (result.exists())
        {
            return uniqueDownloadFile(name, index + 1);
        }
        return result;
    }

    /**
     * Percent-encodes each path segment with Uri.encode and rejoins the segments with single
     * slashes. For example, "/DCIM/My Photos" becomes "/DCIM/My%20Photos", "a#b" becomes "/a%23b",
     * and "//x" becomes "/x". Root "/" is returned unchanged because the loop would otherwise
     * produce an empty string.
     */
    private static String encodePath(String path)
    {
        if ("/".equals(path))
        {
            return path;
        }
        StringBuilder builder = new StringBuilder();
        // A leading slash gives an empty first element, and doubled slashes give empty ones.
        // Skipping empty parts drops them all.
        String[] parts = path.split("/");
        for (String part : parts)
        {
            if (!part.isEmpty())
            {
                builder.append("/").append(Uri.encode(part));
            }
        }
        return builder.toString();
    }

    private static String getMimeType(Context context, Uri uri)
    {
        String mimeType;
        String scheme = uri.getScheme();
        if (scheme != null && scheme.equals(ContentResolver.SCHEME_CONTENT))
        {
            ContentResolver cr = context.getContentResolver();
            mimeType = cr.getType(uri);
        }
        else
        {
            String fileExtension =
                MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                fileExtension.toLowerCase(java.util.Locale.ROOT));
        }
        return mimeType;
    }

    /**
     * Always shows the overlay. value only decides whether the spinner appears on it. false is
     * used where the pull-to-refresh indicator already shows progress.
     */
    private void setLoading(boolean value)
    {
        loadingSpinner.setVisibility(value ? View.VISIBLE : View.GONE);
        loadingOverlay.setVisibility(View.VISIBLE);
    }

    /**
     * Hides only the overlay and leaves the spinner's visibility for the next setLoading call.
     */
    private void hideLoading()
    {
        loadingOverlay.setVisibility(View.GONE);
    }

    /**
     * Lists currentPath on a worker thread, stores the items in fileEntries, then updates adapter,
     * toolbar and actions on the UI thread. Callers usually turn the refresh indicator on first,
     * and showListing turns it off.
     */
    private void loadFiles()
    {
        new Thread()
        {
            private void onLoadStarted()
            {
                FileManagementFragment.this.setLoading(false);
            }

            private void showListing(Activity activity, FileListing fileListing)
            {
                if (fileEntries == null)
                {
                    // A failed subfolder listing falls back to the root with a toast and a new
                    // load. A failed root listing stops here without changing the overlay or the
                    // refresh indicator.
                    if (!currentPath.equals("/"))
                    {
                        Toast.makeText(activity,
                            activity.getString(R.string.path_not_found, currentPath),
                            Toast.LENGTH_SHORT).show();
                        currentPath = "/";
                        loadFiles();
                    }
                    return;
                }
                fileAdapter.setEntries(fileEntries);

                if (currentPath.equals("/"))
                {
                    toolbar.setTitle(R.string.storage);
                    toolbar.setNavigationIcon(R.drawable.ic_back_arrow);
                }
                else
                {
                    toolbar.setNavigationIcon(R.drawable.ic_arrow_up);
                    // Split of "/DCIM/Camera" gives ["", "DCIM", "Camera"], so the title is
                    // "Camera".
                    String[] directories = currentPath.split("/");
                    String directoryName = directories[directories.length - 1];
                    toolbar.setTitle(directoryName);
                }
                // A virtual listing hides upload and new folder and turns off selection. Since the
                // delete and download buttons appear only with a selection, nothing in it can be
                // changed from this screen.
                if (fileListing != null && fileListing.isVirtual)
                {
                    setActionsVisible(false);
                    fileAdapter.setSelectable(false);
                }
                else
                {
                    setActionsVisible(true);
                    fileAdapter.setSelectable(true);
                }
                hideLoading();
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void run()
            {
                try
                {
                    Activity activity = getActivity();
                    if (activity == null)
                    {
                        Log.e(TAG, "no activity!");
                        return;
                    }
                    IpConnection.Request request = connectionLiveData.getValue();
                    if (request == null)
                    {
                        Log.e(TAG, "no connection info");
                        return;
                    }

                    activity.runOnUiThread(() -> onLoadStarted());
                    // The path is encoded per segment, and at the root "/" is sent unchanged.
                    FileListing fileListing = PhotoFiles.getFileList(FileManagementFragment.this.getContext(),
                        request.getAddress(),
                        request.getPort(),
                        encodePath(currentPath));
                    if (fileListing == null)
                    {
                        // Null marks the failure for showListing, which runs after this assignment
                        // on the UI thread.
                        fileEntries = null;
                    }
                    else
                    {
                        fileEntries = fileListing.items;
                    }
                    getActivity().runOnUiThread(() -> showListing(activity, fileListing));
                }
                catch (Exception ex)
                {
                    Log.e(TAG, "exception!", ex);
                }
            }
        }.start();
    }

    /**
     * Creates currentPath/name on a worker thread while the overlay shows its spinner. On success
     * the reload is started before onCreateFinished hides the overlay. On failure a dialog
     * explains it and the listing is left as it was.
     */
    private void createFolder(String name)
    {
        setLoading(true);

        new Thread()
        {

            private void showCreateFailed()
            {
                new AlertDialog.Builder(getContext()).setTitle(R.string.new_folder)
                                            .setMessage(R.string.new_folder_failed)
                                            .setPositiveButton(R.string.ok, (dialog, which) -> {
                                            })
                                            .create()
                                            .show();
            }

            private void onCreateFinished()
            {
                FileManagementFragment.this.hideLoading();
            }

            @Override
            public void run()
            {
                IpConnection.Request request = connectionLiveData.getValue();
                if (request == null)
                {
                    Log.e(TAG, "no connection info");
                    return;
                }

                Activity activity = getActivity();
                if (activity == null)
                {
                    Log.e(TAG, "no activity");
                    return;
                }
                // At the root this gives "//name", and encodePath drops the empty segment.
                final String path = currentPath + "/" + name;

                if (PhotoFiles.createFolder(activity,
                    request.getAddress(),
                    request.getPort(),
                    encodePath(path)))
                {
                    FileManagementFragment.this.loadFiles();
                }
                else
                {
                    activity.runOnUiThread(() -> showCreateFailed());
                }
                activity.runOnUiThread(() -> onCreateFinished());
            }
        }.start();
    }

    /**
     * Runs on the UI thread from onResume. It reads name and size from the picked URI, refuses
     * sizes that do not fit in an int and adds a placeholder row. It then copies the file on a
     * worker thread with PhotoFiles.putFile and reloads the listing whatever the outcome.
     */
    private void uploadFile(Uri uri)
    {
        Activity activity = getActivity();
        if (activity == null)
        {
            Log.e(TAG, "no activity");
            return;
        }

        ContentResolver contentResolver = activity.getContentResolver();
        // A null cursor means the URI could not be queried, so the user gets a dialog and nothing
        // is uploaded.
        Cursor c = contentResolver.query(uri, null, null, null, null);
        if (c == null)
        {
            new AlertDialog.Builder(getContext()).setTitle(R.string.upload_file_confirm_title)
                                        .setMessage(R.string.upload_file_open_failed)
                                        .setPositiveButton(R.string.ok, (dialog, which) -> {
                                        })
                                        .create()
                                        .show();
            return;
        }
        c.moveToFirst();
        // Name and size come from the first row's OpenableColumns, the standard columns for files
        // returned by GET_CONTENT.
        final String name = c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME));
        final long size = c.getLong(c.getColumnIndex(OpenableColumns.SIZE));
        c.close();
        // putFile takes the length as an int, so anything over Integer.MAX_VALUE (2147483647
        // bytes) is refused. For example, a 3 GiB file of 3221225472 bytes gets the too-large
        // dialog.
        if (size > Integer.MAX_VALUE)
        {
            new AlertDialog.Builder(getContext()).setTitle(R.string.upload_file_confirm_title)
                                        .setMessage(R.string.upload_file_too_large)
                                        .setPositiveButton(R.string.ok, (dialog, which) -> {
                                        })
                                        .create()
                                        .show();
            return;
        }

        Log.d(TAG, "file selected: " + name + " size: " + size);
        setLoading(true);

        // A placeholder row with upload direction and progress 0 is added to the shared list, so
        // progress shows before the transfer starts. The reload after the upload replaces the
        // whole list. After a failed listing there is no list, and the row starts a new one.
        FileEntry entry = new FileEntry(name, FileEntry.TYPE_FILE, 0, size, 0);
        entry.setTransferInProgress(true);
        entry.setTransferProgress(0);
        entry.setTransferDirection(FileEntry.TransferDirection.TRANSFER_UPLOAD);
        if (fileEntries == null)
        {
            fileEntries = new ArrayList<>();
        }
        fileEntries.add(entry);
        fileAdapter.setEntries(fileEntries);

        new Thread()
        {
            // The reload runs on both success and failure, and it replaces the placeholder row
            // with the real listing.
            private void onUploadFinished(boolean result, Activity activity)
            {
                FileManagementFragment.this.hideLoading();
                if (result)
                {
                    Toast.makeText(activity, R.string.upload_file_success, Toast.LENGTH_SHORT).show();
                }
                else
                {
                    new AlertDialog.Builder(getContext()).setTitle(R.string.upload_file_confirm_title)
                                                .setMessage(R.string.upload_file_failed)
                                                .setPositiveButton(R.string.ok, (dialog, which) -> {
                                                })
                                                .create()
                                                .show();
                }
                FileManagementFragment.this.swipeRefreshLayout.setRefreshing(true);
                FileManagementFragment.this.loadFiles();
            }

            @Override
            public void run()
            {
                Activity activity = getActivity();
                if (activity == null)
                {
                    Log.e(TAG, "no activity");
                    return;
                }
                IpConnection.Request connection = connectionLiveData.getValue();
                if (connection == null)
                {
                    Log.e(TAG, "no connection info");
                    return;
                }
                // contentResolver was taken on the UI thread and is used here. try-with-resources
                // closes the stream after putFile returns or throws.
                try (InputStream fileStream = contentResolver.openInputStream(uri))
                {
                    // (int) size is exact here because larger sizes were refused before the thread
                    // started.
                    final boolean result = PhotoFiles.putFile(activity,
                        connection.getAddress(),
                        connection.getPort(),
                        encodePath(currentPath + "/" + name),
                        fileStream,
                        (int) size,
                        transferListener,
                        name);
                    activity.runOnUiThread(() -> onUploadFinished(result, activity));
                }
                catch (Exception ex)
                {
                    Log.e(TAG, "Failed to open file", ex);
                    activity.runOnUiThread(() -> onUploadFinished(false, activity));
                }
            }
        }.start();
    }

    /**
     * Any state other than CONNECTED leaves the fragment, including the first value delivered when
     * the observer becomes active.
     */
    private void onConnectionStateChanged(CompanionApp.LinkState state)
    {
        if (state != CompanionApp.LinkState.CONNECTED)
        {
            this.popBackStack();
        }
    }

    /**
     * Every change of the connection request re-evaluates the view, and a connected request
     * reloads the listing.
     */
    private void onConnectionInfoChanged(IpConnection.Request request)
    {
        updateConnectionView();
    }

    /**
     * Set while a Wi-Fi dialog is open, so ensureWifiReady does not stack a second one. The accept
     * handlers clear it, and the decline handlers leave the fragment.
     */
    private boolean wifiPromptShown = false;

    private void onWifiDialogDismissed(DialogInterface dialogInterface, int i)
    {
        popBackStack();
    }

    /**
     * Turns Wi-Fi on through WifiManager and shows the connection spinner. The list comes back
     * when connectionLiveData reports a connected request.
     */
    private void enableWifi(WifiManager wifiManager, DialogInterface dialogInterface, int i)
    {
        wifiManager.setWifiEnabled(true);
        connectionSpinnerLayout.setVisibility(View.VISIBLE);
        wifiPromptShown = false;
    }
    
    /**
     * Accept handler of the second Wi-Fi dialog. It enables Wi-Fi through WifiSettingsFragment and
     * then waits for the connection like enableWifi.
     */
    private void onMobileDataAccepted(DialogInterface dialogInterface, int i)
    {
        // Attempt to re-enable Wi-Fi
        WifiSettingsFragment.enableWifi(getContext());
        connectionSpinnerLayout.setVisibility(View.VISIBLE);
        wifiPromptShown = false;
    }

    private void onMobileDataDeclined(DialogInterface dialogInterface, int i)
    {
        popBackStack();
    }
    
    /**
     * Returns true only when the link is CONNECTED and both WifiManager and DeviceStatus report
     * Wi-Fi on. Each failing check hides the list and spinner, shows its own confirm dialog and
     * returns false. While a dialog is open, further calls return false at once.
     */
    private boolean ensureWifiReady(Activity activity)
    {
        if (wifiPromptShown)
        {
            return false;
        }
        // Without a CONNECTED link this returns false and shows no dialog, and
        // onConnectionStateChanged handles that case.
        if (((CompanionApp) activity.getApplication()).getLinkState().getValue() == CompanionApp.LinkState.CONNECTED)
        {
            WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager == null)
            {
                Log.e(TAG, "Failed to get Wi-Fi manager");
                return false;
            }
            if (!wifiManager.isWifiEnabled())
            {
                connectionSpinnerLayout.setVisibility(View.GONE);
                swipeRefreshLayout.setVisibility(View.GONE);

                wifiPromptShown = true;

                DialogUtils.showConfirmDialog(activity,
                    getString(R.string.photos_no_wifi_dialog_title),
                    getString(R.string.photos_no_local_wifi_dialog_msg),
                    (dialogInterface, i) -> FileManagementFragment.this.enableWifi(wifiManager,
                        dialogInterface,
                        i),
                    (dialogInterface, i) -> FileManagementFragment.this.onWifiDialogDismissed(dialogInterface,
                        i));
                return false;
            }
            // Runs only after WifiManager already reports Wi-Fi on. It has its own message and its
            // own accept and decline handlers.
            if (!DeviceStatus.isWifiEnabled(getContext()))
            {
                connectionSpinnerLayout.setVisibility(View.GONE);
                swipeRefreshLayout.setVisibility(View.GONE);
                wifiPromptShown = true;
                DialogUtils.showConfirmDialog(activity,
                    getString(R.string.photos_no_wifi_dialog_title),
                    getString(R.string.photos_no_wifi_dialog_msg),
                    (dialogInterface, i) -> FileManagementFragment.this.onMobileDataAccepted(dialogInterface,
                        i),
                    (dialogInterface, i) -> FileManagementFragment.this.onMobileDataDeclined(dialogInterface,
                        i));
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Chooses between the connection spinner and the file list from the latest request. When there
     * is no connected request it also runs the Wi-Fi checks, which may show a dialog.
     */
    private void updateConnectionView()
    {
        IpConnection.Request info = connectionLiveData.getValue();
        if (info == null || !info.isConnected())
        {
            connectionSpinnerLayout.setVisibility(View.VISIBLE);
            swipeRefreshLayout.setVisibility(View.GONE);
            Activity activity = getActivity();
            if (activity != null)
            {
                // The result is not used, and the call is made for the dialog it may show.
                this.ensureWifiReady(activity);
            }
        }
        else
        {
            connectionSpinnerLayout.setVisibility(View.GONE);
            swipeRefreshLayout.setVisibility(View.VISIBLE);
            swipeRefreshLayout.setRefreshing(true);
            loadFiles();
        }
    }

    /**
     * Takes no arguments, and all state starts from the field defaults.
     */
    public static FileManagementFragment newInstance()
    {
        return new FileManagementFragment();
    }

    /**
     * Request code 2 pairs with confirmDownload. A grant restarts the download from the current
     * selection. A cancelled request gives no results and does nothing.
     */
    @Override public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 2 && grantResults.length > 0)
        {
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED)
            {
                // Only the first result is checked, which matches a request for one permission.
                StoragePermissions.handlePermissionResult(FileManagementFragment.this, grantResults);
            }
            else
            {
                // The selection is read again from the adapter, because the list given to
                // confirmDownload is not kept.
                downloadFiles(fileAdapter.getSelectedEntries());
            }
        }
    }

    /**
     * Runs each time the fragment becomes visible, including after the file picker closes. Both
     * pending steps wait until ensureWifiReady passes. A resume that shows a Wi-Fi dialog keeps
     * them for a later resume.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        Activity activity = getActivity();
        if (activity == null)
        {
            return;
        }

        if (!ensureWifiReady(activity))
        {
            return;
        }

        if (awaitingFilePicker)
        {
            awaitingFilePicker = false;
            // Pairs with the EVENT_DOWNLOAD_STARTED sent in launchFilePicker.
            P2PStateMachine.createInstance(getActivity().getApplication())
                .sendWhenStarted(P2PStateMachine.EVENT_DOWNLOAD_FINISHED);
        }

        if (pendingUploadUri != null)
        {
            uploadFile(pendingUploadUri);
            // uploadFile returns at once because the copy runs on its own thread, so clearing the
            // URI here does not affect that upload.
            pendingUploadUri = null;
        }
    }

    /**
     * Only stores the picked URI. The upload itself starts in onResume. A cancelled picker leaves
     * pendingUploadUri unchanged but still leaves awaitingFilePicker set.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.e(TAG, "onActivityResult");
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                if (data != null)
                {
                    Log.d(TAG, "got file");
                    // If getData() gives null, pendingUploadUri becomes null and onResume uploads
                    // nothing.
                    pendingUploadUri = data.getData();
                }
            }
        }
    }

    @Override
    public View onCreateView(
        LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        FragmentActivity activity = getActivity();
        if (activity == null)
        {
            Log.e(TAG, "no activity!");
            return null;
        }

        // Every view field the handlers use is looked up here. Nothing that touches a view may run
        // before this method has returned.
        View view = inflater.inflate(R.layout.fragment_file_management, container, false);

        selectHeader = view.findViewById(R.id.select_header);
        selectCount = view.findViewById(R.id.select_count);
        connectionSpinnerLayout = view.findViewById(R.id.connection_spinner_layout);

        ImageButton selectAllButton = view.findViewById(R.id.select_all_button);
        loadingOverlay = view.findViewById(R.id.loading_overlay);
        loadingSpinner = view.findViewById(R.id.loading_spinner);

        toolbar = view.findViewById(R.id.toolbar_default);
        toolbar.setTitle(R.string.storage);
        // The navigation button goes up one directory, or leaves the fragment at the root.
        toolbar.setNavigationOnClickListener((View v) -> navigateUp(v));
        int accent_color = getResources().getColor(R.color.dalvefen_green, null);
        toolbar.inflateMenu(R.menu.files_action_menu);
        uploadMenuItem = toolbar.getMenu().findItem(R.id.action_upload);
        uploadMenuItem.setOnMenuItemClickListener(uploadClickListener);
        DrawableCompat.setTint(uploadMenuItem.getIcon(), accent_color);
        newFolderMenuItem = toolbar.getMenu().findItem(R.id.action_new_folder);
        newFolderMenuItem.setOnMenuItemClickListener(newFolderClickListener);
        DrawableCompat.setTint(newFolderMenuItem.getIcon(), accent_color);

        // set up delete button
        ImageButton deleteButton = view.findViewById(R.id.delete_button);
        deleteButton.setOnClickListener(deleteClickListener);

        // set up download button
        ImageButton downloadButton = view.findViewById(R.id.download_button);
        downloadButton.setOnClickListener(downloadClickListener);

        // Both observers are bound to the view lifecycle. LiveData delivers only once the owner is
        // started, so the callbacks see swipeRefreshLayout and fileAdapter, which are set further
        // down.
        LiveData<CompanionApp.LinkState> linkStateLiveData = CompanionApp.getLinkStateLiveData(getContext());
        linkStateLiveData.observe(getViewLifecycleOwner(), this::onConnectionStateChanged);

        connectionLiveData = P2PStateMachine.getInstance().getConnectionLiveData();
        connectionLiveData.observe(getViewLifecycleOwner(), this::onConnectionInfoChanged);

        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        // Pull-to-refresh reloads currentPath, and showListing turns the indicator off.
        swipeRefreshLayout.setOnRefreshListener(() -> FileManagementFragment.this.loadFiles());

        RecyclerView recyclerView = view.findViewById(R.id.rvFiles);
        fileAdapter = new FileEntryAdapter(getContext());
        // All four selection callbacks go through updateSelection, which drives the header, the
        // toolbar actions and the download button from the count alone.
        fileAdapter.setSelectionListener(new SelectableAdapter.SelectionListener()
        {
            private void updateSelection(int numSelected)
            {
                selectCount.setText(String.valueOf(numSelected));
                if (numSelected == 0)
                {
                    selectHeader.setVisibility(View.GONE);
                    // With nothing selected, upload and new folder come back even for a virtual
                    // listing until the next showListing.
                    setActionsVisible(true);
                }
                else
                {
                    selectHeader.setVisibility(View.VISIBLE);
                    setActionsVisible(false);
                    // hide the download button if a folder is selected
                    boolean hasFolder = false;
                    for (FileEntry entry : fileAdapter.getSelectedEntries())
                    {
                        if (entry.getType() == FileEntry.TYPE_DIR)
                        {
                            hasFolder = true;
                            break;
                        }
                    }
                    // Download is offered only when every selected entry is a file. A single
                    // directory in the selection hides it, while delete stays available.
                    if (hasFolder)
                    {
                        downloadButton.setVisibility(View.GONE);
                    }
                    else
                    {
                        downloadButton.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override public void onDeselected(int position, int numSelected, int totalItems)
            {
                updateSelection(numSelected);
            }

            @Override public void onSelected(int position, int numSelected, int totalItems)
            {
                updateSelection(numSelected);
            }

            @Override public void onAllSelected(int numSelected, int totalItems)
            {
                updateSelection(numSelected);
            }

            @Override public void onAllDeselected(int numSelected, int totalItems)
            {
                updateSelection(numSelected);
            }
        });
        fileAdapter.setOnItemClickListener(itemClickListener);

        selectCount.setOnClickListener(v -> onClearSelectionClick(v));
        selectAllButton.setOnClickListener(v -> onSelectAllClick(v));

        recyclerView.setAdapter(fileAdapter);
        // Three entries per row.
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));

        // fileEntries outlives the view, so a recreated view first shows the previous listing
        // until the next load replaces it.
        fileAdapter.setEntries(fileEntries);

        return view;
    }

}
