package ru.dralevio.client;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Hands the downloaded update to the system installer. It serves exactly one file, read-only, and
 * reaches other apps only through the read grant of the install intent.
 */
public final class UpdateFileProvider extends ContentProvider {
    private static final String TYPE = "application/vnd.android.package-archive";

    /** Sits beside offer.json and update.part, so a rename into place stays on one filesystem. */
    static File file(Context context) {
        return new File(new File(context.getCacheDir(), "updates"), "update.apk");
    }

    static Uri uri(Context context) {
        return new Uri.Builder().scheme("content").authority(context.getPackageName() + ".updates")
                .appendPath(file(context).getName()).build();
    }

    /**
     * Nothing to set up: each call resolves the file anew from getContext().
     */
    @Override public boolean onCreate() { return true; }

    /**
     * The single path segment must be the file's own name, so "../access-v1.bin" or any other
     * name never maps onto the file system.
     */
    private File target(Uri uri) {
        File file = file(getContext());
        return uri.getPathSegments().size() == 1 && file.getName().equals(uri.getLastPathSegment()) ? file : null;
    }

    @Override public String getType(Uri uri) { return target(uri) == null ? null : TYPE; }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Mode is checked before the path, so a writable mode fails with SecurityException even
        // for an unknown URI. Only exactly "r" passes.
        if (!"r".equals(mode)) throw new SecurityException("UPDATE_READ_ONLY");
        File file = target(uri);
        if (file == null) throw new FileNotFoundException("UPDATE_URI");
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file = target(uri);
        if (file == null) return null;
        // The projection is ignored, so the cursor always has the name and size columns. A missing
        // file reports size 0.
        MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        cursor.addRow(new Object[]{file.getName(), file.length()});
        return cursor;
    }

    /**
     * Every write is refused, so the installer's grant can only ever read.
     */
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException("UPDATE_READ_ONLY"); }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("UPDATE_READ_ONLY");
    }

    @Override public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("UPDATE_READ_ONLY");
    }
}
