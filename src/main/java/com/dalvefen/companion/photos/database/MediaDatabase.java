/*
 * Room database exposing MediaDao. getInstance builds one process-wide instance lazily, using
 * double-checked locking on a volatile field. It names the file media-database and registers the
 * version 1 to 2 migration. Calls after the first ignore the context they are given.
 */
package com.dalvefen.companion.photos.database;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

public abstract class MediaDatabase extends RoomDatabase {

    public abstract MediaDao mediaDao();

    private static volatile MediaDatabase instance = null;

    static MediaDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (MediaDatabase.class) {
                if (instance == null) {
                    RoomDatabase.Builder builder = Room
                            .databaseBuilder(context, MediaDatabase.class, "media-database");
                    builder.addMigrations(MediaDatabaseItem.MIGRATION_1_2);
                    instance = (MediaDatabase) builder.build();
                }
            }
        }
        return instance;
    }
}
