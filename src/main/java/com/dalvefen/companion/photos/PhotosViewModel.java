/*
 * Gives activity-scoped access to the media library. It wraps the MediaRepository singleton,
 * exposes its live item list and answers lookups by path or position against that list's current
 * value. Lookups by path fall back to null, false or 0 when the list has not loaded or the path is
 * absent. Sync, export, delete and clearing of partial downloads are passed straight to the
 * repository.
 */
package com.dalvefen.companion.photos;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.AndroidViewModel;

import com.dalvefen.companion.photos.database.MediaDatabaseItem;
import com.dalvefen.companion.photos.database.MediaRepository;

import java.util.List;

public class PhotosViewModel extends AndroidViewModel {
    private MediaRepository repository;
    private LiveData<List<MediaDatabaseItem>> photosLiveData;

    public PhotosViewModel(Application application) {
        super(application);
        repository = MediaRepository.getInstance(application);
        // Fetched once. The getters read this LiveData's current value synchronously, so they see
        // only what has been delivered so far.
        photosLiveData = repository.getLiveItems();
    }

    private void reloadPhotos() {
        // Its only step is asking the repository to clear partial downloads.
        repository.cleanPartialDownloads();
    }

    void scanMedia(Context context) {
        repository.startSync(context);
    }

    void copyPhoto(Context context, String path, MediaRepository.CopyCallback callback) {
        repository.exportAsync(context, path, callback);
    }

    void deletePhoto(String path) {
        repository.deleteOnDevice(getApplication().getApplicationContext(), path);
    }

    LiveData<List<MediaDatabaseItem>> getPhotos() {
        return photosLiveData;
    }

    String getCachedPath(String path) {
        MediaDatabaseItem item = findPhoto(path);

        if (item != null) {
            return item.getCacheFile();
        }

        return null;
    }

    Bitmap getThumbnail(String path) {
        return repository.getThumbnail(path);
    }

    /**
     * Linear scan that returns the first item whose path equals the argument.
     */
    MediaDatabaseItem findPhoto(String path) {
        List<MediaDatabaseItem> photos = photosLiveData.getValue();

        if (photos != null) {
            for (MediaDatabaseItem item : photos) {
                if (item.getPath().equals(path)) {
                    return item;
                }
            }
        }

        return null;
    }

    String getLocalPath(String path) {
        MediaDatabaseItem item = findPhoto(path);

        if (item != null) {
            return item.getLocalFile();
        }

        return null;
    }

    int getCount() {
        return photosLiveData.getValue() != null ? photosLiveData.getValue().size() : 0;
    }

    String getPathAt(int position) {
        List<MediaDatabaseItem> photos = photosLiveData.getValue();
        if (photos != null) {
            // position must fall within the loaded list; the list's get throws otherwise.
            MediaDatabaseItem item = photos.get(position);
            if (item != null) {
                return item.getPath();
            }
        }

        return null;
    }

    long getSize(String path) {
        MediaDatabaseItem item = findPhoto(path);

        return item != null ? item.getSize() : 0;
    }

    boolean isDownloaded(String path) {
        MediaDatabaseItem item = findPhoto(path);

        if (item != null) {
            return item.isDownloaded();
        }

        return false;
    }

    boolean isVideoAt(int position) {
        return isVideo(getPathAt(position));
    }

    boolean isVideo(String path) {
        MediaDatabaseItem item = findPhoto(path);

        if (item != null) {
            return item.isVideo();
        }

        return false;
    }

    void reloadPhotosAsync() {
        // A new thread keeps the repository work off the caller's thread.
        new Thread(() -> reloadPhotos()).start();
    }
}
