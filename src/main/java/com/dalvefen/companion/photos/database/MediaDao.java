/*
 * Declares the data access for media_items rows keyed by path: insert, delete, whole-table and
 * single-row reads, one of them as LiveData, and per-column updates of the local file, downloaded
 * size, cache file and thumbnail.
 */
package com.dalvefen.companion.photos.database;

import androidx.lifecycle.LiveData;

import java.util.List;

public interface MediaDao {
    void insert(MediaDatabaseItem item);
    void delete(MediaDatabaseItem item);
    void deleteAll();

    List<MediaDatabaseItem> getAll();
    LiveData<List<MediaDatabaseItem>> getAllLive();
    MediaDatabaseItem getByPath(String path);

    String getLocalFile(String path);
    void updateLocalFile(String path, String localFile);

    void updateDownloadedSize(String path, long downloadedSize);

    String getCacheFile(String path);
    void updateCacheFile(String path, String cacheFile);
    void updateThumbnail(String path, byte[] thumbnail, String cacheFile);
}
