/*
 * Concrete Room database for media_items. createOpenHelper wires a schema-version-2 delegate that
 * creates, drops and validates the table and passes open, create and destructive-migration events
 * on to registered callbacks. createInvalidationTracker watches media_items so that LiveData
 * queries refresh after writes. clearAllTables empties the table, and mediaDao lazily creates a
 * single DAO for this database.
 */
package com.dalvefen.companion.photos.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public final class MediaDatabase_Impl extends MediaDatabase {
    private volatile MediaDao _mediaDao;

    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration _db) {
        // Schema version 2 must agree with MIGRATION_1_2, so that a version 1 file is migrated
        // rather than rejected.
        RoomOpenHelper _openCallback = new RoomOpenHelper(_db, new RoomOpenHelper.Delegate(2) {
            public void createAllTables(SupportSQLiteDatabase _db) {
                // Columns mirror the MediaDatabaseItem fields. path is the primary key, so each
                // path has at most one row, and the video flag is stored as an INTEGER named
                // isVideo.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `media_items` (`path` TEXT NOT NULL, `date` INTEGER NOT NULL, `duration` INTEGER NOT NULL, `isVideo` INTEGER NOT NULL, `size` INTEGER NOT NULL, `thumbnail` BLOB, `cache_file` TEXT, `local_file` TEXT, `downloaded_size` INTEGER NOT NULL, PRIMARY KEY(`path`))");
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // Records the same identity hash that is passed to the RoomOpenHelper constructor
                // below; Room compares the two on open to detect a schema mismatch.
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'bde7d751b37c0bcdc0f356efd953e6e9')");
            }

            // Used for destructive migration: it drops the table, then tells each registered
            // callback.
            public void dropAllTables(SupportSQLiteDatabase _db) {
                _db.execSQL("DROP TABLE IF EXISTS `media_items`");
                if (MediaDatabase_Impl.this.mCallbacks != null) {
                    int _size = MediaDatabase_Impl.this.mCallbacks.size();

                    for(int _i = 0; _i < _size; ++_i) {
                        MediaDatabase_Impl.this.mCallbacks.get(_i).onDestructiveMigration(_db);
                    }
                }

            }

            protected void onCreate(SupportSQLiteDatabase _db) {
                if (MediaDatabase_Impl.this.mCallbacks != null) {
                    int _size = MediaDatabase_Impl.this.mCallbacks.size();

                    for(int _i = 0; _i < _size; ++_i) {
                        MediaDatabase_Impl.this.mCallbacks.get(_i).onCreate(_db);
                    }
                }

            }

            public void onOpen(SupportSQLiteDatabase _db) {
                // The database reference and invalidation tracker are set up before the callbacks
                // run, so callbacks see a usable database.
                MediaDatabase_Impl.this.mDatabase = _db;
                MediaDatabase_Impl.this.internalInitInvalidationTracker(_db);
                if (MediaDatabase_Impl.this.mCallbacks != null) {
                    int _size = MediaDatabase_Impl.this.mCallbacks.size();

                    for(int _i = 0; _i < _size; ++_i) {
                        MediaDatabase_Impl.this.mCallbacks.get(_i).onOpen(_db);
                    }
                }

            }

            public void onPostMigrate(SupportSQLiteDatabase _db) {
            }

            // Clears FTS sync triggers before any migration runs.
            public void onPreMigrate(SupportSQLiteDatabase _db) {
                DBUtil.dropFtsSyncTriggers(_db);
            }

            // Builds the expected layout of the nine columns and compares it with what is on disk.
            // Each Column takes a name, a type, a not-null flag, a primary-key position (1 only
            // for path), a default value and a source. A migrated version 1 file passes only if
            // local_file ended up as nullable TEXT and downloaded_size as non-null INTEGER.
            protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
                HashMap<String, TableInfo.Column> _columnsMediaItems = new HashMap(9);
                _columnsMediaItems.put("path", new TableInfo.Column("path", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsMediaItems.put("date", new TableInfo.Column("date", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsMediaItems.put("duration", new TableInfo.Column("duration", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsMediaItems.put("isVideo", new TableInfo.Column("isVideo", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsMediaItems.put("size", new TableInfo.Column("size", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsMediaItems.put("thumbnail", new TableInfo.Column("thumbnail", "BLOB", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsMediaItems.put("cache_file", new TableInfo.Column("cache_file", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsMediaItems.put("local_file", new TableInfo.Column("local_file", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsMediaItems.put("downloaded_size", new TableInfo.Column("downloaded_size", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                HashSet<TableInfo.ForeignKey> _foreignKeysMediaItems = new HashSet(0);
                HashSet<TableInfo.Index> _indicesMediaItems = new HashSet(0);
                TableInfo _infoMediaItems = new TableInfo("media_items", _columnsMediaItems, _foreignKeysMediaItems, _indicesMediaItems);
                TableInfo _existingMediaItems = TableInfo.read(_db, "media_items");
                if (!_infoMediaItems.equals(_existingMediaItems)) {
                    // The failure message includes both the expected and the found layout, to show
                    // which column differs.
                    return new RoomOpenHelper.ValidationResult(false, "media_items(com.dalvefen.companion.photos.database.MediaDatabaseItem).\n Expected:\n" + _infoMediaItems + "\n Found:\n" + _existingMediaItems);
                } else {
                    return new RoomOpenHelper.ValidationResult(true, null);
                }
            }
        }, "bde7d751b37c0bcdc0f356efd953e6e9", "5a8aa80744e575808daa796892d6c529");
        // The open helper takes its context and file name from the DatabaseConfiguration, with the
        // delegate above as its callback.
        SupportSQLiteOpenHelper.Configuration.Builder _sqliteConfigBuilder = SupportSQLiteOpenHelper.Configuration.builder(_db.context);
        _sqliteConfigBuilder.name(_db.name);
        _sqliteConfigBuilder.callback(_openCallback);
        SupportSQLiteOpenHelper.Configuration _sqliteConfig = _sqliteConfigBuilder.build();
        return _db.sqliteOpenHelperFactory.create(_sqliteConfig);
    }

    protected InvalidationTracker createInvalidationTracker() {
        HashMap<String, String> _shadowTablesMap = new HashMap(0);
        HashMap<String, Set<String>> _viewTables = new HashMap(0);
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, new String[]{"media_items"});
    }

    /**
     * Must run off the main thread. The delete is committed inside a transaction; afterwards a
     * full WAL checkpoint runs. VACUUM, which SQLite refuses inside a transaction, runs only when
     * no outer transaction is still open.
     */
    public void clearAllTables() {
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            _db.execSQL("DELETE FROM `media_items`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    /**
     * Double-checked creation: the volatile read skips locking once the DAO exists, and the check
     * under the lock stops two threads from each building one.
     */
    public MediaDao mediaDao() {
        if (this._mediaDao != null) {
            return this._mediaDao;
        } else {
            synchronized(this) {
                if (this._mediaDao == null) {
                    this._mediaDao = new MediaItemDaoImpl(this);
                }

                return this._mediaDao;
            }
        }
    }
}
