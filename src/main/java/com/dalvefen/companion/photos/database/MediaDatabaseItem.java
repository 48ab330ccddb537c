/*
 * One media_items row: the path key, date, duration, video flag, total size, thumbnail bytes,
 * cache file, local file and downloaded byte count. It also holds the migration that adds the last
 * two columns.
 */
package com.dalvefen.companion.photos.database;

import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

public class MediaDatabaseItem {
    private String path;

    private long date;

    private int duration;

    private boolean video;

    private long size;

    private byte[] thumbnail;

    private String cacheFile;

    private String localFile;

    private long downloadedSize;

    /**
     * Package-private, so items are built only inside this database package.
     */
    MediaDatabaseItem(String path, long date, int duration, boolean video, long size, byte[] thumbnail,
                      String cacheFile, String localFile, long downloadedSize) {
        this.path = path;
        this.date = date;
        this.duration = duration;
        this.video = video;
        this.size = size;
        this.thumbnail = thumbnail;
        this.cacheFile = cacheFile;
        this.localFile = localFile;
        this.downloadedSize = downloadedSize;
    }

    public String getPath() {
        return path;
    }

    public long getDate() {
        return date;
    }

    public int getDuration() {
        return duration;
    }

    public boolean isVideo() {
        return video;
    }

    public long getSize() {
        return size;
    }

    public byte[] getThumbnail() {
        return thumbnail;
    }

    public String getCacheFile() {
        return cacheFile;
    }

    public String getLocalFile() {
        return localFile;
    }

    public long getDownloadedSize() {
        return downloadedSize;
    }

    /**
     * Downloaded only when a non-empty local file is recorded and every byte has arrived; for
     * example, size 5000 with downloadedSize 3000 still counts as partial.
     */
    public boolean isDownloaded() {
        return ((localFile != null) && (!localFile.isEmpty()) && (downloadedSize == size));
    }

    /**
     * Adds local_file as a nullable column and downloaded_size with a default of 0, which a NOT
     * NULL column on existing rows requires. Every migrated row therefore reads as not downloaded
     * until it is updated.
     */
    static final Migration MIGRATION_1_2 = new Migration(1, 2) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.execSQL("ALTER TABLE 'media_items' ADD COLUMN 'local_file' TEXT");
            database.execSQL("ALTER TABLE 'media_items' ADD COLUMN 'downloaded_size' INTEGER NOT NULL default 0");
        }
    };
}
