/*
 * Feeds a RecyclerView grid with file entries, showing for each item an icon, name, details and a
 * status icon for downloads and uploads. setEntries sorts and installs the list and resets the
 * selection base class to its size. onBindViewHolder then picks the icon from type and extension,
 * and the status from the local Downloads contents and the transfer fields. startDownload,
 * updateTransferProgress and clearTransferInProgress find an entry by name, change its transfer
 * state and redraw only that item, while selection visuals and eligibility come from overridden
 * SelectableAdapter hooks.
 */
package com.dalvefen.companion.files;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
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
import com.dalvefen.companion.ui.selection.SelectableAdapter;
import com.dalvefen.companion.widgets.CircularProgressBar;

import java.io.File;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class FileEntryAdapter extends SelectableAdapter<FileEntryAdapter.FileEntryViewHolder> {

    /**
     * Looks up the row's child views once per inflated row so the bind helpers can reuse them.
     */
    static class FileEntryViewHolder extends RecyclerView.ViewHolder {
        private final ImageView iconView;
        private final CircularProgressBar progressView;
        private final ImageView downloadedIconView;
        private final TextView nameView;
        private final TextView details1View;
        private final TextView details2View;

        /**
         * Reads the position at click time rather than at bind time, and drops clicks while the
         * holder has no adapter position, such as during removal.
         */
        private void onItemClicked(final OnItemClickListener listener, View view) {
            if (listener != null) {
                int adapterPosition = getAdapterPosition();
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    listener.onItemClick(adapterPosition);
                }
            }
        }

        void bindClickListener(final OnItemClickListener listener) {
            itemView.setOnClickListener(v -> onItemClicked(listener, v));
        }

        void setDetails1(String text) {
            details1View.setText(text);
        }

        void setDetails2(String text) {
            details2View.setText(text);
        }

        void setName(String name) {
            nameView.setText(name);
        }

        void setDetails2Visible(boolean visible) {
            details2View.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        private FileEntryViewHolder(View root) {
            super(root);
            iconView = root.findViewById(R.id.image);
            progressView = root.findViewById(R.id.download_progress);
            downloadedIconView = root.findViewById(R.id.downloaded_icon);
            nameView = root.findViewById(R.id.name);
            details1View = root.findViewById(R.id.details1);
            details2View = root.findViewById(R.id.details2);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Null until setEntries runs; getItemCount treats null as empty.
     */
    private List<FileEntry> entries;
    private final LayoutInflater inflater;
    private OnItemClickListener listener;
    private boolean selectable = true;

    /**
     * Stable ids are enabled, with getItemId returning the position.
     */
    FileEntryAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
        this.setHasStableIds(true);
    }

    /**
     * Maps the extension to a drawable name in package "com.dalvefen.companion". For example,
     * "Report.PDF" looks up "ic_file_pdf". A null name, no dot, or no matching drawable gives
     * ic_file_unknown.
     */
    private static int getFileIcon(final String name, final Resources resources) {
        String extension = null;
        if(null != name) {
            final int lastDot = name.lastIndexOf('.');
            if(-1 != lastDot) {
                extension = name.substring(lastDot + 1).toLowerCase(Locale.ROOT);
                final int resourceId = resources.getIdentifier
                        ("ic_file_" + extension, "drawable", "com.dalvefen.companion");
                if(0 != resourceId) {
                    return resourceId;
                }
            }
        }
        return R.drawable.ic_file_unknown;
    }

    private FileEntry getItem(int position) {
        return entries.get(position);
    }

    /**
     * From Android Q on, queries MediaStore's Downloads collection for an item with the same
     * display name and size, so a same-named file of a different size does not count; a null
     * cursor gives false. Earlier versions only check whether a file of that name exists in the
     * public Downloads directory. It runs for each file item that is bound.
     */
    private boolean isDownloaded(final Context context, final FileEntry entry) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            String selection = MediaStore.Downloads.DISPLAY_NAME + " = ? AND " + MediaStore.Downloads.SIZE + " = ?";
            String[] selectionArgs = {entry.getName(), String.valueOf(entry.getSize())};

            Uri queryUri = MediaStore.Downloads.EXTERNAL_CONTENT_URI;

            ContentResolver contentResolver = context.getContentResolver();

            Cursor cursor = contentResolver.query(queryUri, null, selection, selectionArgs,
                    null);

            if (cursor != null) {
                boolean exists = cursor.getCount() > 0;
                cursor.close();
                return exists;
            }

            return false;
        } else {
            final File downloadsDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            final File downloadedFile = new File(downloadsDirectory.getAbsolutePath() + "/" + entry.getName());
            return downloadedFile.exists();
        }
    }

    /**
     * Picks the unit from the truncated base-1024 logarithm, then prints at most one decimal with
     * default-locale separators. Example: 1536 gives a log of 1.06, so group 1 and 1536/1024 =
     * 1.5, shown as "1.5 kB"; 2,500,000 gives group 2 and "2.4 MB"; 500 gives "500 B"; zero or a
     * negative size gives "0B".
     */
    public static String formatSize(long size) {
        if(size <= 0) return "0B";
        final String[] units = new String[] { "B", "kB", "MB", "GB", "TB" };
        int digitGroups = (int) (Math.log10(size)/Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size/Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    private void showDownloadedIcon(FileEntryViewHolder viewHolder) {
        final ImageView downloadedIconView = viewHolder.downloadedIconView;
        downloadedIconView.setImageDrawable(ResourcesCompat.getDrawable(downloadedIconView.getContext().getResources(), R.drawable.ic_save_alt, null));
        setIconVisibility(true, viewHolder.downloadedIconView);
    }

    /**
     * Shown icons get 3dp of padding converted with the system density and rounded; for example,
     * density 2.0 gives 6.5, truncated to 6 px. Hidden icons take no layout space.
     */
    private void setIconVisibility(boolean show, ImageView view) {
        if (show) {
            view.setVisibility(View.VISIBLE);
            int paddingDpSave = 3;
            int paddingPx = (int) (Resources.getSystem().getDisplayMetrics().density * paddingDpSave + 0.5f);
            view.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Swaps in the upload drawable even when hiding, then applies the visibility.
     */
    private void showUploadIcon(boolean show, FileEntryViewHolder viewHolder) {
        final ImageView downloadedIconView = viewHolder.downloadedIconView;
        downloadedIconView.setImageDrawable(ResourcesCompat.getDrawable(downloadedIconView.getContext().getResources(), R.drawable.ic_upload, null));
        setIconVisibility(show, viewHolder.downloadedIconView);
    }

    @Override
    protected boolean isSelectable(int position) {
        return selectable;
    }

    /**
     * Selected rows shrink the icon to 80% and show the tick; unselected rows hide the tick with
     * INVISIBLE, which keeps its space.
     */
    @Override
    public void applySelectedState(View itemView, boolean selected) {
        final ImageView imageView = itemView.findViewById(R.id.image);
        final ImageView tickImageView = itemView.findViewById(R.id.tick_image);
        if (selected) {
            imageView.setScaleX(0.8f);
            imageView.setScaleY(0.8f);
            tickImageView.setVisibility(View.VISIBLE);
        } else {
            imageView.setScaleX(1f);
            imageView.setScaleY(1f);
            tickImageView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Affects every position at once, because isSelectable ignores its argument.
     */
    void setSelectable(boolean value) {
        this.selectable = value;
    }

    /**
     * Only the first entry with a matching name changes, and no match does nothing. The progress
     * value is kept; only the flag is cleared.
     */
    void clearTransferInProgress(final String name) {
        for (int i = 0; i < getItemCount(); i++) {
            final FileEntry item = getItem(i);
            if (item.getName().equals(name)) {
                item.setTransferInProgress(false);
                notifyItemChanged(i);
                return;
            }
        }
    }

    /**
     * Positions at or beyond the current count are skipped, so a selection left over from a longer
     * list yields only entries that still exist.
     */
    List<FileEntry> getSelectedEntries() {
        final ArrayList<FileEntry> selectedEntries = new ArrayList<>();
        for (Integer i: getSelectedPositions()) {
            if (i < getItemCount()) {
                selectedEntries.add(getItem(i));
            }
        }
        return selectedEntries;
    }

    @Override
    public int getItemCount() {
        return entries != null ? entries.size() : 0;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public void onBindViewHolder(FileEntryViewHolder holder, int position) {
        if (entries != null) {
            final FileEntry entry = entries.get(position);
            // Directories show a folder icon and child count and hide the second detail line;
            // files show an extension icon, a short locale date and the formatted size.
            if (entry.isDirectory()) {
                holder.iconView.setImageResource(R.drawable.ic_folder);
                holder.setDetails1(entry.getChildren() + " items");
                holder.setDetails2Visible(false);
            } else {
                holder.iconView.setImageResource(getFileIcon(entry.getName(), holder.iconView.getResources()));
                holder.setDetails1(DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault()).format(new Date(entry.getDate())));
                holder.setDetails2(formatSize(entry.getSize()));
                holder.setDetails2Visible(true);
            }
            holder.setName(entry.getName());

            // Status precedence: a file already found in Downloads shows the saved icon with no
            // bar, even when a transfer is also flagged. Otherwise an active transfer shows its
            // direction icon and a progress bar; otherwise the status icon and bar are hidden.
            if (entry.getType() == FileEntry.TYPE_FILE && isDownloaded(inflater.getContext(), entry)) {
                showDownloadedIcon(holder);
                holder.progressView.setVisibility(View.GONE);
            } else if (entry.transferInProgress) {
                if (entry.getTransferDirection() == FileEntry.TransferDirection.TRANSFER_DOWNLOAD) {
                    showDownloadedIcon(holder);
                } else {
                    showUploadIcon(true, holder);
                }
                holder.progressView.setVisibility(View.VISIBLE);
                // The maximum is the size, so progress values must use the same units as size for
                // the bar to fill correctly.
                holder.progressView.setMaximum(entry.getSize());
                holder.progressView.setProgress(entry.getTransferProgress());
                Log.d("FileEntryViewAdaptor", "progress: " + entry.getTransferProgress() + " / " + entry.getSize());
            } else {
                holder.progressView.setVisibility(View.GONE);
                // Clears padding left on a recycled holder by an earlier bind before hiding the
                // icon.
                holder.downloadedIconView.setPadding(0,0,0,0);
                showUploadIcon(false, holder);
            }

            // Rebound on every bind so the holder always uses the current listener.
            holder.bindClickListener(listener);
        }
        // Runs whether or not entries exist, after the row content is set.
        super.onBindViewHolder(holder, position);
    }

    @Override
    public FileEntryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View root = inflater.inflate(R.layout.files_grid_item, parent, false);
        return new FileEntryViewHolder(root);
    }

    /**
     * Progress is in the units of size, which the bar uses as its maximum; only the first entry
     * matching the name is updated.
     */
    void updateTransferProgress(final String name, final long progress) {
        for (int i = 0; i < getItemCount(); i++) {
            final FileEntry item = getItem(i);
            if (item.getName().equals(name)) {
                item.setTransferProgress(progress);
                notifyItemChanged(i);
                return;
            }
        }
    }

    /**
     * Sorts the caller's list in place (directories first, then by name ignoring case) and keeps
     * that same list object, so later changes by the caller show through. resetItems receives the
     * new size before the full refresh.
     */
    void setEntries(List<FileEntry> newList) {
        Collections.sort(newList);
        this.entries = newList;
        super.resetItems(newList.size());
        notifyDataSetChanged();
    }

    void setOnItemClickListener(final FileEntryAdapter.OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Marks the first entry with this name as a download starting at zero and redraws it; if the
     * file is already in Downloads, binding still shows the saved icon with no bar.
     */
    void startDownload(final String name) {
        for (int i = 0; i < getItemCount(); i++) {
            final FileEntry item = getItem(i);
            if (item.getName().equals(name)) {
                item.setTransferInProgress(true);
                item.setTransferProgress(0);
                item.setTransferDirection(FileEntry.TransferDirection.TRANSFER_DOWNLOAD);
                notifyItemChanged(i);
                return;
            }
        }
    }

}
