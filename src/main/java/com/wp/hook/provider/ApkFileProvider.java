/*
 * Read-only content provider serving files that live under the app's external cache or external
 * files directory. resolve accepts a URI path either as an absolute path inside one of those
 * directories or as a path relative to them. It compares canonical paths, so ".." segments or
 * links cannot leave the two roots. openFile opens the resolved file read-only, query reports its
 * name and size in one row, and insert, delete and update change nothing.
 */
package com.wp.hook.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class ApkFileProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The requested mode is ignored, so even write modes get a read-only descriptor.
        return ParcelFileDescriptor.open(resolve(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    private File resolve(Uri uri) throws FileNotFoundException {
        String path = uri.getPath();
        if (path == null || path.length() == 0) {
            throw new FileNotFoundException(String.valueOf(uri));
        }
        File cacheDir = getContext().getExternalCacheDir();
        File filesDir = getContext().getExternalFilesDir(null);
        File file = new File(path);
        // An absolute path is accepted only if it exists and canonically lies inside one of the
        // two roots.
        if (file.exists() && (isInside(file, cacheDir) || isInside(file, filesDir))) {
            return file;
        }
        // Relative lookup tries the cache directory first, so a name present in both roots
        // resolves to the cache copy.
        if (cacheDir != null) {
            File cacheFile = new File(cacheDir, path);
            if (cacheFile.exists() && isInside(cacheFile, cacheDir)) {
                return cacheFile;
            }
        }
        if (filesDir != null) {
            File filesFile = new File(filesDir, path);
            if (filesFile.exists() && isInside(filesFile, filesDir)) {
                return filesFile;
            }
        }
        throw new FileNotFoundException(path);
    }

    private static boolean isInside(File file, File base) {
        if (base == null) {
            return false;
        }
        try {
            String basePath = base.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            // Canonical paths fold in ".." and symlinks. Adding the separator stops "/x/cache2"
            // from matching base "/x/cache". The base directory itself counts as inside.
            return filePath.equals(basePath) || filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public String getType(Uri uri) {
        // The extension is taken from the whole URI string; an unknown or missing one falls back
        // to the generic binary type.
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return mimeType == null ? "application/octet-stream" : mimeType;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        try {
            File file = resolve(uri);
            if (projection == null) {
                // Without a projection, the cursor returns the two standard openable columns.
                projection = new String[]{"_display_name", "_size"};
            }
            MatrixCursor matrixCursor = new MatrixCursor(projection, 1);
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                String column = projection[i];
                if ("_display_name".equals(column)) {
                    row[i] = file.getName();
                } else if ("_size".equals(column)) {
                    row[i] = Long.valueOf(file.length());
                } else {
                    // Requested columns other than name and size come back as null.
                    row[i] = null;
                }
            }
            matrixCursor.addRow(row);
            return matrixCursor;
        } catch (Exception e) {
            return null;
        }
    }
}
