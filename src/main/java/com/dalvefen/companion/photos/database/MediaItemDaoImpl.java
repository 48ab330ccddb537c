/*
 * Stores and reads media rows in the media_items table through Room, using path as the key for
 * every lookup, update and delete. The constructor builds one insertion adapter, one
 * delete-by-path adapter and five reusable shared statements, and each write method runs one of
 * them inside its own transaction. Each read binds the path, or NULL, into a pooled
 * RoomSQLiteQuery and maps cursor columns by name into MediaDatabaseItem. It then closes the
 * cursor and releases the query in a finally block. getAllLive wraps the full-table query in
 * LiveData from Room's invalidation tracker, so the query runs again whenever media_items changes.
 */
package com.dalvefen.companion.photos.database;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Implements MediaDao over the media_items table. Every write method uses the same try/finally
 * pattern: if the statement throws, setTransactionSuccessful() is skipped and only endTransaction()
 * runs.
 */
public final class MediaItemDaoImpl implements MediaDao {
  /**
   * The database that every statement, query and transaction in this class runs on; each write
   * method brackets its statement with this object's beginTransaction and endTransaction.
   */
  private final RoomDatabase __db;

  /**
   * Inserts a whole row, binding nine placeholders in the column order of its INSERT; with OR
   * ABORT, a row that breaks a table constraint makes insert throw instead of replacing anything.
   */
  private final EntityInsertionAdapter<MediaDatabaseItem> __insertionAdapterOfMediaDatabaseItem;

  /**
   * Deletes by path alone, so the other fields of the item passed in play no part in which row is
   * removed.
   */
  private final EntityDeletionOrUpdateAdapter<MediaDatabaseItem> __deletionAdapterOfMediaDatabaseItem;

  /**
   * Each SharedSQLiteStatement below keeps one compiled statement for reuse; a caller must acquire
   * it, bind, execute and then release it, as each method using them does in its finally block.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  private final SharedSQLiteStatement __preparedStmtOfUpdateThumbnail;

  private final SharedSQLiteStatement __preparedStmtOfUpdateCacheFile;

  private final SharedSQLiteStatement __preparedStmtOfUpdateLocalFile;

  private final SharedSQLiteStatement __preparedStmtOfUpdateDownloadedSize;

  public MediaItemDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfMediaDatabaseItem = new EntityInsertionAdapter<MediaDatabaseItem>(__db) {
      @Override
      public String createQuery() {
        // Placeholder n takes the nth listed column, so bind must use positions 1 to 9 in exactly
        // this order; adding a column means changing both lists and bind together.
        return "INSERT OR ABORT INTO `media_items` (`path`,`date`,`duration`,`isVideo`,`size`,`thumbnail`,`cache_file`,`local_file`,`downloaded_size`) VALUES (?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement stmt, final MediaDatabaseItem value) {
        // A null path is bound as SQL NULL rather than skipped, so the statement always has all
        // nine values.
        if (value.getPath() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getPath());
        }
        stmt.bindLong(2, value.getDate());
        stmt.bindLong(3, value.getDuration());
        final int _tmp;
        // The boolean is stored as 1 or 0; the readers below turn any nonzero value back into
        // true.
        _tmp = value.isVideo() ? 1 : 0;
        stmt.bindLong(4, _tmp);
        stmt.bindLong(5, value.getSize());
        // A missing thumbnail becomes NULL; otherwise the thumbnail bytes are stored as a BLOB
        // exactly as given.
        if (value.getThumbnail() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindBlob(6, value.getThumbnail());
        }
        if (value.getCacheFile() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getCacheFile());
        }
        if (value.getLocalFile() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getLocalFile());
        }
        // downloaded_size is bound as given; new rows built by the repository pass 0 here.
        stmt.bindLong(9, value.getDownloadedSize());
      }
    };
    this.__deletionAdapterOfMediaDatabaseItem = new EntityDeletionOrUpdateAdapter<MediaDatabaseItem>(__db) {
      @Override
      public String createQuery() {
        // With a null path, `path` = NULL is never true in SQL, so such a delete removes no row.
        return "DELETE FROM `media_items` WHERE `path` = ?";
      }

      @Override
      public void bind(final SupportSQLiteStatement stmt, final MediaDatabaseItem value) {
        if (value.getPath() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getPath());
        }
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // There is no WHERE clause, so one execution empties the whole table.
        final String _query = "DELETE from media_items";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateThumbnail = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Thumbnail and cache_file change in one statement, so a row never gets a new thumbnail
        // without the file path recorded with it; path is placeholder 3.
        final String _query = "UPDATE media_items SET thumbnail = ?, cache_file = ? WHERE path = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateCacheFile = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Placeholder 1 is the new cache_file, which may be NULL to clear it; placeholder 2
        // selects the row by path.
        final String _query = "UPDATE media_items SET cache_file = ? WHERE path = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateLocalFile = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Same shape as the cache_file update: the new value comes first and the path second.
        final String _query = "UPDATE media_items SET local_file = ? WHERE path = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateDownloadedSize = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Stores downloaded_size as a plain integer; the update method below binds it without any
        // range check.
        final String _query = "UPDATE media_items SET downloaded_size = ? WHERE path = ?";
        return _query;
      }
    };
  }

  @Override
  public void insert(final MediaDatabaseItem item) {
    // Room's guard against calling this blocking method from inside a suspending transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The adapter acquires, binds and releases its own pooled statement for this one row.
      __insertionAdapterOfMediaDatabaseItem.insert(item);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final MediaDatabaseItem item) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle returns the number of rows deleted, which is dropped, so deleting an item that has
      // no row is silent.
      __deletionAdapterOfMediaDatabaseItem.handle(item);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // The statement is taken before the transaction and released in the finally block after
    // __db.endTransaction(), so it is handed back on every exit path.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      // The affected-row count is dropped; on an empty table this is a no-op.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public void updateThumbnail(final String path, final byte[] thumbnail, final String cacheFile) {
    __db.assertNotSuspendingTransaction();
    // All three placeholders are bound before the transaction starts, each as NULL when its
    // argument is null, so the statement is complete when it executes.
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateThumbnail.acquire();
    if (thumbnail == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindBlob(1, thumbnail);
    }
    if (cacheFile == null) {
      _stmt.bindNull(2);
    } else {
      _stmt.bindString(2, cacheFile);
    }
    if (path == null) {
      _stmt.bindNull(3);
    } else {
      _stmt.bindString(3, path);
    }
    __db.beginTransaction();
    try {
      // A path with no row updates nothing and raises no error, so callers get no signal about
      // whether the row existed.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateThumbnail.release(_stmt);
    }
  }

  @Override
  public void updateCacheFile(final String path, final String cacheFile) {
    __db.assertNotSuspendingTransaction();
    // Passing null for cacheFile clears the column; the repository does this after moving or
    // losing the cached file.
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateCacheFile.acquire();
    if (cacheFile == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindString(1, cacheFile);
    }
    if (path == null) {
      _stmt.bindNull(2);
    } else {
      _stmt.bindString(2, path);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateCacheFile.release(_stmt);
    }
  }

  @Override
  public void updateLocalFile(final String path, final String localFile) {
    __db.assertNotSuspendingTransaction();
    // A null localFile clears local_file, as the repository does when that file is missing or
    // deleted.
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateLocalFile.acquire();
    if (localFile == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindString(1, localFile);
    }
    if (path == null) {
      _stmt.bindNull(2);
    } else {
      _stmt.bindString(2, path);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateLocalFile.release(_stmt);
    }
  }

  @Override
  public void updateDownloadedSize(final String path, final long downloadedSize) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateDownloadedSize.acquire();
    // downloadedSize needs no null branch because a long is always bound as a number.
    _stmt.bindLong(1, downloadedSize);
    if (path == null) {
      _stmt.bindNull(2);
    } else {
      _stmt.bindString(2, path);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateDownloadedSize.release(_stmt);
    }
  }

  @Override
  public MediaDatabaseItem getByPath(final String path) {
    final String _sql = "SELECT * FROM media_items WHERE path = ?";
    // Borrows a pooled query with one argument slot; the finally block must release it or the pool
    // entry is not returned.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (path == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, path);
    }
    __db.assertNotSuspendingTransaction();
    // No cursor copy and no cancellation signal are used; the cursor reads straight from the
    // database until it is closed.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up by name once, before any row is read; getColumnIndexOrThrow
      // throws if the result set lacks a column, such as after a schema change.
      final int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "path");
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
      final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
      final int _cursorIndexOfIsVideo = CursorUtil.getColumnIndexOrThrow(_cursor, "isVideo");
      final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "size");
      final int _cursorIndexOfThumbnail = CursorUtil.getColumnIndexOrThrow(_cursor, "thumbnail");
      final int _cursorIndexOfCacheFile = CursorUtil.getColumnIndexOrThrow(_cursor, "cache_file");
      final int _cursorIndexOfLocalFile = CursorUtil.getColumnIndexOrThrow(_cursor, "local_file");
      final int _cursorIndexOfDownloadedSize = CursorUtil.getColumnIndexOrThrow(_cursor, "downloaded_size");
      final MediaDatabaseItem _result;
      // Only the first row is mapped; if no row matches the path, the result is null instead of an
      // exception.
      if(_cursor.moveToFirst()) {
        final String _tmpPath;
        _tmpPath = _cursor.getString(_cursorIndexOfPath);
        final long _tmpDate;
        _tmpDate = _cursor.getLong(_cursorIndexOfDate);
        final int _tmpDuration;
        _tmpDuration = _cursor.getInt(_cursorIndexOfDuration);
        final boolean _tmpIsVideo;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsVideo);
        // Any nonzero integer reads as true, which matches the 1 or 0 written by the insertion
        // adapter.
        _tmpIsVideo = _tmp != 0;
        final long _tmpSize;
        _tmpSize = _cursor.getLong(_cursorIndexOfSize);
        final byte[] _tmpThumbnail;
        // Columns holding NULL come back as null for the byte[] and String fields, so a row
        // without a thumbnail or files maps to null members.
        _tmpThumbnail = _cursor.getBlob(_cursorIndexOfThumbnail);
        final String _tmpCacheFile;
        _tmpCacheFile = _cursor.getString(_cursorIndexOfCacheFile);
        final String _tmpLocalFile;
        _tmpLocalFile = _cursor.getString(_cursorIndexOfLocalFile);
        final long _tmpDownloadedSize;
        _tmpDownloadedSize = _cursor.getLong(_cursorIndexOfDownloadedSize);
        _result = new MediaDatabaseItem(_tmpPath,_tmpDate,_tmpDuration,_tmpIsVideo,_tmpSize,_tmpThumbnail,_tmpCacheFile,_tmpLocalFile,_tmpDownloadedSize);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed before the query goes back to the pool, on every exit path.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public String getLocalFile(final String path) {
    // Only local_file is selected, so it is column 0 of the result.
    final String _sql = "SELECT local_file from media_items where path = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (path == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, path);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final String _result;
      if(_cursor.moveToFirst()) {
        // A missing row and a row whose local_file is NULL both give null, so callers cannot tell
        // them apart from this value.
        _result = _cursor.getString(0);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public String getCacheFile(final String path) {
    // Same lookup as getLocalFile but for cache_file; a missing row and a NULL column both give
    // null.
    final String _sql = "SELECT cache_file from media_items where path = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (path == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, path);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final String _result;
      if(_cursor.moveToFirst()) {
        _result = _cursor.getString(0);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<MediaDatabaseItem> getAll() {
    // Rows come back newest date first; ties keep whatever order SQLite returns.
    final String _sql = "SELECT * FROM media_items ORDER BY date DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "path");
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
      final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
      final int _cursorIndexOfIsVideo = CursorUtil.getColumnIndexOrThrow(_cursor, "isVideo");
      final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "size");
      final int _cursorIndexOfThumbnail = CursorUtil.getColumnIndexOrThrow(_cursor, "thumbnail");
      final int _cursorIndexOfCacheFile = CursorUtil.getColumnIndexOrThrow(_cursor, "cache_file");
      final int _cursorIndexOfLocalFile = CursorUtil.getColumnIndexOrThrow(_cursor, "local_file");
      final int _cursorIndexOfDownloadedSize = CursorUtil.getColumnIndexOrThrow(_cursor, "downloaded_size");
      // The list is presized to the row count; an empty table yields an empty list, never null.
      final List<MediaDatabaseItem> _result = new ArrayList<MediaDatabaseItem>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final MediaDatabaseItem _item;
        final String _tmpPath;
        _tmpPath = _cursor.getString(_cursorIndexOfPath);
        final long _tmpDate;
        _tmpDate = _cursor.getLong(_cursorIndexOfDate);
        final int _tmpDuration;
        _tmpDuration = _cursor.getInt(_cursorIndexOfDuration);
        final boolean _tmpIsVideo;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsVideo);
        _tmpIsVideo = _tmp != 0;
        final long _tmpSize;
        _tmpSize = _cursor.getLong(_cursorIndexOfSize);
        final byte[] _tmpThumbnail;
        _tmpThumbnail = _cursor.getBlob(_cursorIndexOfThumbnail);
        final String _tmpCacheFile;
        _tmpCacheFile = _cursor.getString(_cursorIndexOfCacheFile);
        final String _tmpLocalFile;
        _tmpLocalFile = _cursor.getString(_cursorIndexOfLocalFile);
        final long _tmpDownloadedSize;
        _tmpDownloadedSize = _cursor.getLong(_cursorIndexOfDownloadedSize);
        _item = new MediaDatabaseItem(_tmpPath,_tmpDate,_tmpDuration,_tmpIsVideo,_tmpSize,_tmpThumbnail,_tmpCacheFile,_tmpLocalFile,_tmpDownloadedSize);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public LiveData<List<MediaDatabaseItem>> getAllLive() {
    // One query object is acquired here and reused for every rerun of call(), unlike the other
    // reads, which release theirs at once.
    final String _sql = "SELECT * FROM media_items ORDER BY date DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The table list tells the invalidation tracker to rerun the query whenever media_items
    // changes; false means the query does not run inside a transaction.
    return __db.getInvalidationTracker().createLiveData(new String[]{"media_items"}, false, new Callable<List<MediaDatabaseItem>>() {
      @Override
      public List<MediaDatabaseItem> call() throws Exception {
        // Runs each time the LiveData needs a fresh value, so this repeats getAll's mapping on
        // every change to the table.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "path");
          final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
          final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
          final int _cursorIndexOfIsVideo = CursorUtil.getColumnIndexOrThrow(_cursor, "isVideo");
          final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "size");
          final int _cursorIndexOfThumbnail = CursorUtil.getColumnIndexOrThrow(_cursor, "thumbnail");
          final int _cursorIndexOfCacheFile = CursorUtil.getColumnIndexOrThrow(_cursor, "cache_file");
          final int _cursorIndexOfLocalFile = CursorUtil.getColumnIndexOrThrow(_cursor, "local_file");
          final int _cursorIndexOfDownloadedSize = CursorUtil.getColumnIndexOrThrow(_cursor, "downloaded_size");
          final List<MediaDatabaseItem> _result = new ArrayList<MediaDatabaseItem>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final MediaDatabaseItem _item;
            final String _tmpPath;
            _tmpPath = _cursor.getString(_cursorIndexOfPath);
            final long _tmpDate;
            _tmpDate = _cursor.getLong(_cursorIndexOfDate);
            final int _tmpDuration;
            _tmpDuration = _cursor.getInt(_cursorIndexOfDuration);
            final boolean _tmpIsVideo;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsVideo);
            _tmpIsVideo = _tmp != 0;
            final long _tmpSize;
            _tmpSize = _cursor.getLong(_cursorIndexOfSize);
            final byte[] _tmpThumbnail;
            _tmpThumbnail = _cursor.getBlob(_cursorIndexOfThumbnail);
            final String _tmpCacheFile;
            _tmpCacheFile = _cursor.getString(_cursorIndexOfCacheFile);
            final String _tmpLocalFile;
            _tmpLocalFile = _cursor.getString(_cursorIndexOfLocalFile);
            final long _tmpDownloadedSize;
            _tmpDownloadedSize = _cursor.getLong(_cursorIndexOfDownloadedSize);
            _item = new MediaDatabaseItem(_tmpPath,_tmpDate,_tmpDuration,_tmpIsVideo,_tmpSize,_tmpThumbnail,_tmpCacheFile,_tmpLocalFile,_tmpDownloadedSize);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Only the cursor is closed here; releasing the statement would break the next rerun.
          _cursor.close();
        }
      }

      // _statement is passed to release() only here, since it has to outlive every call() run.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }
}
