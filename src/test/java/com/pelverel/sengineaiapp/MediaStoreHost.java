/*
 * A test ContentProvider registered under the MediaStore authority, keeping inserted rows in
 * memory and giving each row a temporary file when it is first opened. insert numbers items 1, 2,
 * 3… under the collection URI it gets. update and delete match only the exact item URI and ignore
 * selections. query and getType answer null.
 */
package com.pelverel.sengineaiapp;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/** The host's media store: rows kept in memory, each backed by a file. */
final class MediaStoreHost extends ContentProvider {
    /**
     * Keyed by the full item URI returned from insert; insertion order is kept.
     */
    final Map<Uri, ContentValues> rows = new LinkedHashMap<>();
    final Map<Uri, File> files = new LinkedHashMap<>();
    /**
     * The last id handed out; it starts at 0, so the first item gets 1.
     */
    private long next;

    static MediaStoreHost install() {
        MediaStoreHost host = new MediaStoreHost();
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        host.attachInfo(RuntimeEnvironment.getApplication(), info);
        // Registers with Robolectric's resolver so that content resolver calls to the media
        // authority reach this instance.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, host);
        return host;
    }

    @Override public boolean onCreate() { return true; }

    @Override public Uri insert(Uri uri, ContentValues values) {
        // For example, inserting into a collection URI twice gives items ending in /1 and /2.
        Uri item = ContentUris.withAppendedId(uri, ++next);
        rows.put(item, new ContentValues(values));
        return item;
    }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] arguments) {
        ContentValues row = rows.get(uri);
        // Unknown URIs change nothing and report 0 rows.
        if (row == null) return 0;
        row.putAll(values);
        return 1;
    }

    @Override public int delete(Uri uri, String selection, String[] arguments) {
        files.remove(uri);
        return rows.remove(uri) == null ? 0 : 1;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only URIs returned by insert, and not yet deleted, can be opened.
        if (!rows.containsKey(uri)) throw new FileNotFoundException(uri.toString());
        try {
            // The file is created on first open and reused afterwards, so bytes written through
            // one descriptor can be read back through a later one.
            if (!files.containsKey(uri)) files.put(uri, File.createTempFile("media", ".bin"));
        } catch (IOException failed) {
            // Rewrapped because openFile may only throw FileNotFoundException.
            throw new FileNotFoundException(failed.getMessage());
        }
        return ParcelFileDescriptor.open(files.get(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String order) { return null; }

    @Override public String getType(Uri uri) { return null; }
}
