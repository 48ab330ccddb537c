/*
 * Supplies the cells of a selectable media grid. Each cell shows the decoded thumbnail, or a
 * spinner while none is stored, plus a duration overlay for videos, a downloaded marker and a
 * progress ring for partial downloads. setItems provides the items and also resizes the selection
 * state kept by SelectableAdapter; getSelectedItems maps selected positions back to items. Clicks
 * reach the OnItemClickListener as adapter positions through each holder's bind. bind runs on
 * every bind, so a listener set later takes effect as cells are rebound.
 */
package com.dalvefen.companion.photos;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalvefen.companion.R;
import com.dalvefen.companion.ui.selection.SelectableAdapter;
import com.dalvefen.companion.photos.database.MediaDatabaseItem;
import com.dalvefen.companion.widgets.CircularProgressBar;

import java.util.ArrayList;
import java.util.List;

public class PhotosGridAdapter extends SelectableAdapter<PhotosGridAdapter.GridViewHolder> {
    private final LayoutInflater inflater;
    /**
     * Null until setItems is first called; until then getItemCount reports 0 and binding fills no
     * fields.
     */
    private List<MediaDatabaseItem> items;
    private OnItemClickListener listener;

    PhotosGridAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        // Stable IDs here are plain positions (see getItemId).
        setHasStableIds(true);
    }

    private MediaDatabaseItem getItem(int position) {
        return items.get(position);
    }

    private String formatDuration(long durationMs) {
        // Splits into whole minutes and leftover seconds shown with two digits. 75,500 ms gives 75
        // s, then "1:15"; 5,000 ms gives "0:05". Minutes are not folded into hours, so 3,723,000
        // ms gives "62:03".
        long totalSeconds = durationMs / 1000;
        long minutes = totalSeconds / 60;

        String secsStr = Long.toString(totalSeconds % 60);

        if (secsStr.length() < 2) {
            secsStr = "0" + secsStr;
        } else {
            secsStr = secsStr.substring(0, 2);
        }

        return minutes + ":" + secsStr;
    }

    static class GridViewHolder extends RecyclerView.ViewHolder {
        private final TextView durationText;
        private final ImageView thumbnail;
        private final RelativeLayout videoOverlay;
        private final ProgressBar progressBar;
        private final CircularProgressBar downloadProgress;
        private final ImageView downloadedIcon;

        private void handleClick(OnItemClickListener listener, View v) {
            if (listener != null) {
                int position = getAdapterPosition();

                // A holder can be clicked after its item was removed; NO_POSITION then drops the
                // click.
                if (position != RecyclerView.NO_POSITION) {
                    listener.onItemClick(position);
                }
            }
        }

        void bind(final OnItemClickListener listener) {
            itemView.setOnClickListener(v -> GridViewHolder.this.handleClick(listener, v));
        }

        void hideProgress() {
            progressBar.setVisibility(View.GONE);
        }

        void showProgress() {
            progressBar.setVisibility(View.VISIBLE);
        }

        private GridViewHolder(View itemView) {
            super(itemView);

            durationText = itemView.findViewById(R.id.duration);
            thumbnail = itemView.findViewById(R.id.image);
            videoOverlay = itemView.findViewById(R.id.video_overlay);
            progressBar = itemView.findViewById(R.id.progress);
            downloadProgress = itemView.findViewById(R.id.download_progress);
            downloadedIcon = itemView.findViewById(R.id.downloaded_icon);
        }
    }

    @Override
    public void applySelectedState(View view, boolean selected) {
        final ImageView image = view.findViewById(R.id.image);
        final ImageView tick = view.findViewById(R.id.tick_image);

        // Selected cells shrink the image to 80% and show a tick. INVISIBLE, rather than GONE,
        // keeps the tick's layout space when unselected.
        if (selected) {
            image.setScaleX(0.80f);
            image.setScaleY(0.80f);
            tick.setVisibility(View.VISIBLE);
        }
        else {
            image.setScaleX(1);
            image.setScaleY(1);
            tick.setVisibility(View.INVISIBLE);
        }
    }

    List<MediaDatabaseItem> getSelectedItems() {
        List<MediaDatabaseItem> result = new ArrayList<>();

        for (int position : getSelectedPositions()) {
            // The underlying data set may have changed since the selection was populated.
            if (position < getItemCount()) {
                 result.add(getItem(position));
            }
        }

        return result;
    }

    @Override
    public void onBindViewHolder(GridViewHolder holder, int position) {
        if (items != null) {
            MediaDatabaseItem item = items.get(position);
            if (item.isVideo()) {
                holder.videoOverlay.setVisibility(View.VISIBLE);
                holder.durationText.setText(formatDuration(item.getDuration()));
            } else {
                holder.videoOverlay.setVisibility(View.GONE);
            }

            // Thumbnails are stored as encoded bytes and decoded on the UI thread at every bind.
            if (item.getThumbnail() != null) {
                holder.hideProgress();
                holder.thumbnail.setImageBitmap(BitmapFactory.decodeByteArray(
                                                   item.getThumbnail(),
                                                   0, item.getThumbnail().length));
            }
            else {
                holder.showProgress();
                holder.thumbnail.setImageBitmap(null);
            }

            String localFile = item.getLocalFile();

            // A non-empty local file path counts as downloaded.
            if (localFile != null && !localFile.isEmpty()) {
                holder.downloadedIcon.setVisibility(View.VISIBLE);
            }
            else {
                holder.downloadedIcon.setVisibility(View.GONE);
            }

            // The ring shows only for a partial download, strictly between 0 and the full size.
            // This branch also hides a ring that a recycled holder may still show.
            if (item.getDownloadedSize() <= 0 || item.getDownloadedSize() >= item.getSize()) {
                holder.downloadProgress.setVisibility(View.GONE);
                holder.downloadedIcon.setPadding(0, 0, 0, 0);
            }
            else {
                holder.downloadProgress.setVisibility(View.VISIBLE);
                holder.downloadProgress.setMaximum(item.getSize());
                holder.downloadProgress.setProgress(item.getDownloadedSize());

                // Partial downloads show the icon even without a local file, padded so it fits
                // inside the ring.
                holder.downloadedIcon.setVisibility(View.VISIBLE);

                // Converts 3 dp to pixels with rounding: at density 2.0, 3 * 2 + 0.5 = 6.5, which
                // truncates to 6.
                int padding = (int)(3 * Resources.getSystem().getDisplayMetrics().density + 0.5f);

                holder.downloadedIcon.setPadding(padding, padding, padding, padding);
            }

            holder.bind(listener);
        }

        // Runs after the item fields are set, so SelectableAdapter's own binding comes last.
        super.onBindViewHolder(holder, position);
    }

    @Override
    public GridViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.photos_grid_item, parent, false);
        return new GridViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    void setItems(List<MediaDatabaseItem> items) {
        this.items = items;
        // items must not be null. The selection is reset to the new size before the grid is
        // redrawn.
        super.resetItems(items.size());
        notifyDataSetChanged();
    }

    void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public long getItemId(int position) {
        // IDs equal positions, so an item that moves in the list gets a different ID.
        return position;
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }
}
