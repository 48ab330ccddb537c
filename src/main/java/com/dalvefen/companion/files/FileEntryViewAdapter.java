/*
 * Shows file entries in a RecyclerView, with selection handled by the multi-choice base adapter.
 * setFiles sorts the entries and passes the new count to the base class. Each bind chooses a
 * folder or extension-based file icon, date and size text, and a transfer icon and progress bar
 * taken from the entry's transfer state. startDownload, setDownloadProgress and endDownload find
 * an entry by name, update that state and rebind only its row. A type 0 entry that already exists
 * in the device Downloads shows the download icon without a progress bar.
 */
package com.dalvefen.companion.files;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dalvefen.companion.R;
import com.dalvefen.companion.widgets.CircularProgressBar;

import java.io.File;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class FileEntryViewAdapter extends com.dalvefen.companion.utils.multichoicerecyclerview.MultiChoiceRecyclerViewAdapter {

    /**
     * Picks the unit from floor(log1024(size)): 1536 gives 1536/1024 = 1.5, shown as "1.5 kB".
     * Zero or negative sizes return "0B", with no space.
     */
    public static String readableFileSize(long size) {
        if (size <= 0) return "0B";
        final String[] units = new String[] { "B", "kB", "MB", "GB", "TB" };
        int digitGroups = (int) (Math.log10(size)/Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size/Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    /**
     * Looks up a drawable named "ic_file_" plus the lowercased extension, so "Report.PDF" tries
     * ic_file_pdf. A null name, a name without a dot, or an extension with no matching drawable
     * falls back to the default icon, because getIdentifier returns 0 when nothing matches.
     */
    private static int getFileIconResource(String name, Resources resources) {
        if (name != null) {
            int i = name.lastIndexOf('.');
            if (i != -1) {
                String package_ = "com.dalvefen.companion";
                String type_ = "drawable";

                String extension = name.substring(i + 1).toLowerCase(Locale.ROOT);

                String res = "ic_file_" + extension;

                int resId = resources.getIdentifier(res, type_, package_);

                if (resId != 0) {
                    return resId;
                }
            }
        }

        // Fallback icon for unknown file types
        return 2131231014;
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    static class FileEntryViewHolder extends RecyclerView.ViewHolder {
        private final ImageView imageImageView;
        private final CircularProgressBar downloadingProgress;
        private final ImageView downloadedIcon;
        private final TextView details1;
        private final TextView details2;
        private final TextView name;

        void attachListener(OnItemClickListener listener) {
            // The position is read at click time rather than at bind time, so it reflects later
            // moves, and clicks are ignored while the holder has no adapter position.
            itemView.setOnClickListener(v -> {
                if (listener != null) {
                    int position = getAdapterPosition();

                    if (position != RecyclerView.NO_POSITION) {
                        listener.onItemClick(position);
                    }
                }
            });
        }

        void setName(String value) {
            name.setText(value);
        }

        void setDetails1(String value) {
            details1.setText(value);
        }

        void setDetails2(String value) {
            details2.setText(value);
        }

        void showDeails2(boolean show) {
            details2.setVisibility(show ? View.VISIBLE : View.GONE);
        }

        static ImageView getDownloadedIcon(FileEntryViewHolder holder) {
            return holder.downloadedIcon;
        }

        static CircularProgressBar getDownloadingProgress(FileEntryViewHolder holder) {
            return holder.downloadingProgress;
        }

        static ImageView getImageImageView(FileEntryViewHolder holder) { return holder.imageImageView; }
        private FileEntryViewHolder(View itemView) {
            super(itemView);
            imageImageView = itemView.findViewById(R.id.imageImageView);
            downloadingProgress = itemView.findViewById(R.id.downloadingProgress);
            downloadedIcon = itemView.findViewById(R.id.downloadedIcon);
            name = itemView.findViewById(R.id.name);
            details1 = itemView.findViewById(R.id.details1);
            details2 = itemView.findViewById(R.id.details2);
        }
    }

    private final LayoutInflater mInflater;
    private List<FileEntry> allFiles;
    /**
     * A single flag that applies to every position, checked by isSelectableInMultiChoiceMode.
     */
    private boolean selectEnabled = true;
    private OnItemClickListener mListener;

    FileEntryViewAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
        // Stable ids rely on getItemId, which returns the position.
        setHasStableIds(true);
    }

    private FileEntry getItemAtPosition(int position) {
        // Returns null for a null list or an index at or past the end. Negative indices are not
        // checked.
        return allFiles != null && position < allFiles.size() ? allFiles.get(position) : null;
    }

    /**
     * On Android Q and later, MediaStore Downloads is queried for a row with the same display name
     * and the same size. Earlier versions only check whether a file with that name exists in the
     * public Downloads directory, so size is not compared there.
     */
    private boolean isAlreadyDownloaded(Context context, FileEntry item) {
        boolean alreadyExist = false;


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            String selection = MediaStore.Downloads.DISPLAY_NAME + " = ? AND " +
                    MediaStore.Downloads.SIZE + " = ?";
            String[] selectionArgs =
                    {
                            item.getName(),
                            String.valueOf(item.getSize())
                    };
            Cursor cursor = context.getContentResolver().query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, null, selection, selectionArgs, null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    alreadyExist = true;
                }
                cursor.close();
            }
        } else {
            File downloadDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            File file = new File(downloadDirectory.getAbsolutePath() + "/" + item.getName());
            alreadyExist = file.exists();
        }

        return  alreadyExist;
    }

    private void showDownloadIcon(FileEntryViewHolder holder) {
        Resources icResources = FileEntryViewHolder.getDownloadedIcon(holder).getContext().getResources();
        FileEntryViewHolder.getDownloadedIcon(holder).setImageDrawable(ResourcesCompat.getDrawable(icResources, 2131231057, null));
        // Sets the drawable on the same downloadedIcon view that showUploadIcon also changes, so
        // whichever runs last decides the icon.
        showTransferIcon(true, FileEntryViewHolder.getDownloadedIcon(holder));

    }

    private void  showTransferIcon(boolean transfer, ImageView imageView) {
        if (transfer) {
            // Converts 3 dp to pixels, rounding: a density of 2.75 gives 3*2.75+0.5 = 8.75,
            // truncated to 8 px.
            int sizeInPixels = (int)(3 * Resources.getSystem().getDisplayMetrics().density + 0.5f);

            imageView.setVisibility(View.VISIBLE);
            imageView.setPadding(sizeInPixels, sizeInPixels, sizeInPixels, sizeInPixels);
        } else {
            imageView.setVisibility(View.GONE);
        }
    }

    private void showUploadIcon(boolean show, FileEntryViewHolder holder) {

        Resources icResources = FileEntryViewHolder.getDownloadedIcon(holder).getContext().getResources();
        // The upload drawable is set even when show is false, but the view is then hidden.
        FileEntryViewHolder.getDownloadedIcon(holder).setImageDrawable(ResourcesCompat.getDrawable(icResources, 2131231070, null));
        showTransferIcon(show, FileEntryViewHolder.getDownloadedIcon(holder));

    }

    void allowSelect(boolean allow) {
        selectEnabled = allow;
    }

    /**
     * Clears the transfer flag of the first entry with this name and rebinds that row only. The
     * stored progress is left as is, and an unmatched name changes nothing.
     */
    void endDownload(String name) {
        for (int i = 0; i < getItemCount(); i++) {
            // Never null here, because the loop stays below getItemCount.
            FileEntry item = getItemAtPosition(i);

            if (item.getName() != null && item.getName().equals(name)) {
                item.setTransferInProgress(false);
                notifyItemChanged(i);
                break;
            }
        }
    }

    @Override
    public int getItemCount() {
        return allFiles != null ? allFiles.size() : 0;
    }

    List<FileEntry> getSelectedItems() {
        ArrayList<FileEntry> items = new ArrayList<>();

        for (Integer i: getSelectedItemList()) {
            // Selected indices can outlive a shorter list set by setFiles, so any index at or past
            // the current count is skipped.
            if (i < getItemCount()) {
                items.add(getItemAtPosition(i));
            }
        }

        return items;
    }

    @Override
    protected boolean isSelectableInMultiChoiceMode(int position) {
        return selectEnabled;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Every holder comes from onCreateViewHolder, so this cast always holds.
        onBindViewHolder((FileEntryViewHolder) holder, position);
    }

    @Override
    public void setActive(View itemView, boolean value) {
        ImageView imageView = itemView.findViewById(R.id.imageImageView);
        ImageView badgeView = itemView.findViewById(R.id.badge);

        if (value) {
            imageView.setScaleX(0.8f);
            imageView.setScaleY(0.8f);
            badgeView.setVisibility(View.VISIBLE);
        } else {
            imageView.setScaleX(1.0f);
            imageView.setScaleY(1.0f);
            badgeView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * current uses the same units as getSize, because bind sets the progress bar maximum to the
     * entry size.
     */
    void setDownloadProgress(String name, long current) {
        for (int i = 0; i < getItemCount(); i++) {
            FileEntry item = getItemAtPosition(i);

            if (item.getName() != null && item.getName().equals(name)) {
                item.setTransferProgress(current);
                notifyItemChanged(i);
                break;
            }
        }
    }

    /**
     * Sorts the caller's list in place using FileEntry's natural order, and keeps that same list.
     * Passing null empties the adapter.
     */
    void setFiles(List<FileEntry> items) {
        if (items != null) {
            Collections.sort(items);
        }

        allFiles = items;
        notifyDataSetChanged();
        // The base class receives the new item count so its selection logic matches the new list.
        super.setNumItems(allFiles != null ? allFiles.size() : 0);
    }

    void setOnItemClickListner(OnItemClickListener listener) {
        mListener = listener;
    }

    /**
     * Resets progress to 0 and sets the direction to download for the first entry with this name,
     * then rebinds that row.
     */
    void startDownload(String name) {
        for (int i = 0; i < getItemCount(); i++) {
            FileEntry item = getItemAtPosition(i);

            if (item.getName() != null && item.getName().equals(name)) {
                item.setTransferInProgress(true);
                item.setTransferProgress(0);
                item.setTransferDirection(FileEntry.TransferDirection.TRANSFER_DOWNLOAD);
                notifyItemChanged(i);
                break;
            }
        }
    }

    public void onBindViewHolder(FileEntryViewHolder holder, int position) {
        if (allFiles != null) {
            // No bounds check here, because RecyclerView only binds positions below getItemCount.
            FileEntry item = allFiles.get(position);

            if (item.isDirectory()) {
                FileEntryViewHolder.getImageImageView(holder).setImageResource(2131231019);
                // A directory with 5 children shows "5 items"; the second details line is hidden
                // because directories have no size.
                holder.setDetails1(item.getChildren() + " items");
                holder.showDeails2(false);
            } else {
                FileEntryViewHolder.getImageImageView(holder).setImageResource(FileEntryViewAdapter.getFileIconResource(item.getName(), FileEntryViewHolder.getImageImageView(holder).getResources()));
                // Show date
                holder.setDetails1(DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault()).format(new Date(item.getDate())));
                // Show size
                holder.setDetails2(readableFileSize(item.getSize()));
                holder.showDeails2(true);
            }

            holder.setName(item.getName());
            // File is duplicated if already exists in download folder
            boolean isDuplicatedFile = (item.getType() == 0 && isAlreadyDownloaded(mInflater.getContext(), item));
            // The Downloads check comes before the transfer state, so a matching entry never shows
            // the progress bar, even mid-transfer.
            if (isDuplicatedFile) {
                 showDownloadIcon(holder);
                 FileEntryViewHolder.getDownloadingProgress(holder).setVisibility(View.GONE);
            } else {
                // Each branch sets both the icon and the progress bar, because recycled holders
                // would otherwise keep the state of the row they showed before.
                if (item.transferInProgress) {
                    if(item.getTransferDirection() == FileEntry.TransferDirection.TRANSFER_DOWNLOAD) {
                        showDownloadIcon(holder);
                    } else {
                        showUploadIcon(true, holder);
                    }
                    FileEntryViewHolder.getDownloadingProgress(holder).setVisibility(View.VISIBLE);
                    FileEntryViewHolder.getDownloadingProgress(holder).setMaximum(item.getSize());
                    FileEntryViewHolder.getDownloadingProgress(holder).setProgress(item.getTransferProgress());
                    Log.d("FileEntryViewAdaptor", "progress: " + item.getTransferProgress() + " / " + item.getSize());
                } else {
                    FileEntryViewHolder.getDownloadingProgress(holder).setVisibility(View.GONE);
                    // Removes the padding that showTransferIcon adds when the icon is shown.
                    FileEntryViewHolder.getDownloadedIcon(holder).setPadding(0, 0, 0, 0);
                    showUploadIcon(false, holder);
                }
            }

            // The listener is reattached on every bind, so a listener set later only reaches rows
            // bound after that.
            holder.attachListener(mListener);
        }
        // The base class bind runs for every position, after the row content is set, including
        // when allFiles is null.
        super.onBindViewHolder(holder, position);
    }

    @Override
    public FileEntryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent is passed for layout parameters but not attached to, because RecyclerView
        // adds the view itself.
        View itemView = mInflater.inflate(2131558479, parent, false);

        return new FileEntryViewHolder(itemView);
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so they only stay stable while the list order does not change.
        return position;
    }
}
