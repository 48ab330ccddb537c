/*
 * Backs the media authority with an in-memory SQLite table, so its rows last only as long as this
 * provider, unlike the real MediaStore.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Stand-in for the phone's MediaStore, Downloads collection only (Robolectric has no media
 * provider): rows in a table, each a file in the public Downloads folder named by its display
 * name. Insert, query, update and openFile, as the app's downloads use them.
 */
public class MediaStoreProvider extends ContentProvider {
    private SQLiteDatabase db;

    /** Registers the provider for the "media" authority. */
    public static MediaStoreProvider install() {
        return Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE downloads (_id INTEGER PRIMARY KEY, _display_name TEXT, _size INTEGER,"
                + " is_pending INTEGER DEFAULT 0, _data TEXT)");
        return true;
    }

    private static String table(Uri uri) {
        if (!uri.getPathSegments().contains("downloads")) {
            throw new IllegalArgumentException("only Downloads is served: " + uri);
        }
        return "downloads";
    }

    private static String byId(Uri uri, String selection) {
        String last = uri.getLastPathSegment();
        if (last == null || !last.matches("\\d+")) {
            return selection;
        }
        String id = "_id = " + Long.parseLong(last);
        return selection == null ? id : "(" + selection + ") AND " + id;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        row.put("_data", new File(downloads, values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)).getPath());
        return ContentUris.withAppendedId(uri, db.insert(table(uri), null, row));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query(table(uri), projection, byId(uri, selection), selectionArgs, null, null, sortOrder);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(table(uri), values, byId(uri, selection), selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Drops only the row and leaves the file on disk, where the real MediaStore deletes the
        // file too.
        return db.delete(table(uri), byId(uri, selection), selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        // Always null here, while the real MediaStore gives the row's MIME type.
        return null;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor c = query(uri, new String[] {"_data"}, null, null, null)) {
            if (!c.moveToFirst()) {
                throw new FileNotFoundException(uri.toString());
            }
            File file = new File(c.getString(0));
            try {
                file.createNewFile();
            } catch (IOException e) {
                throw new FileNotFoundException(e.getMessage());
            }
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }
    }
}
