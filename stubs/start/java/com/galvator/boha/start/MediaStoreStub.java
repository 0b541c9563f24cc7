/*
 * Stand-in for Android's MediaStore (the "media" provider), which Robolectric lacks: what
 * FileStoragePrintManager calls (insert, openOutputStream, delete). Each inserted row is a real
 * file, dir/RELATIVE_PATH/DISPLAY_NAME.ext, which its Uri's output stream writes.
 */
package com.galvator.boha.start;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;

public class MediaStoreStub extends ContentProvider {
    private File dir;
    private long lastId;
    private final Map<Uri, File> rows = new HashMap<>();

    /** Registers the provider for the "media" authority, keeping its files under dir; returns dir. */
    public static File setup(File dir) {
        Robolectric.setupContentProvider(MediaStoreStub.class, MediaStore.AUTHORITY).dir = dir.getAbsoluteFile();
        return dir.getAbsoluteFile();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String mime = values.getAsString(MediaStore.MediaColumns.MIME_TYPE);
        File folder = new File(dir, values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        File file = new File(folder, values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) + "." + mime.substring(mime.indexOf('/') + 1));
        if (!folder.isDirectory() && !folder.mkdirs()) return null;
        Uri row = ContentUris.withAppendedId(uri, ++lastId);
        rows.put(row, file);
        shadowOf(getContext().getContentResolver()).registerOutputStreamSupplier(row, () -> {
            try {
                return rows.containsKey(row) ? new FileOutputStream(file) : null;
            } catch (FileNotFoundException e) {
                throw new UncheckedIOException(e);
            }
        });
        return row;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        File file = rows.remove(uri);
        return file != null && (file.delete() || !file.exists()) ? 1 : 0;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The real media provider answers a query with a cursor of matching rows, but this stub
        // returns null whatever is asked.
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // The real media provider changes matching rows, but this stub changes nothing and reports
        // zero rows.
        return 0;
    }
}
