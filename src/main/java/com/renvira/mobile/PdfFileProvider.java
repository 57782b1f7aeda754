/*
 * Exposes PDF files to other apps as a ContentProvider. getType always reports application/pdf,
 * and query returns one row with the display name and size that clients of openable documents ask
 * for. openFile maps the URI's last path segment to a file in PdfDocManager's directory and opens
 * it in the requested mode. insert, update and delete throw. isWithin guards both file lookups
 * with a canonical-path check.
 */
package com.renvira.mobile;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import com.renvira.mobile.document.PdfDocManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class PdfFileProvider extends ContentProvider {

    private static final String[] OPENABLE_PROJECTION = {
            OpenableColumns.DISPLAY_NAME,
            OpenableColumns.SIZE
    };

    @Override
    public boolean onCreate() {

        return true;

    }

    @Override
    public int delete(Uri url, String selection, String[] selectionArgs) {

        throw new RuntimeException("Operation not supported");

    }

    @Override
    public String getType(Uri uri) {

        return "application/pdf";

    }

    @Override
    public Uri insert(Uri url, ContentValues contentvalues) {

        throw new RuntimeException("Operation not supported");

    }

    protected String getFileName(Uri uri) {

        return uri.getLastPathSegment();

    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {


        // A null projection stands for all columns, so both openable columns are returned.
        if (projection == null) {

            projection = OPENABLE_PROJECTION;

        }

        // One row is built; each requested column gets the file name, the size, or null for any
        // other column name.
        MatrixCursor matrixcursor = new MatrixCursor(projection, 1);
        MatrixCursor.RowBuilder rowbuilder = matrixcursor.newRow();

        for ( String column : projection ) {


            if (OpenableColumns.DISPLAY_NAME.equals(column)) {

                rowbuilder.add(getFileName(uri));

            } else if (OpenableColumns.SIZE.equals(column)) {

                rowbuilder.add(Long.valueOf(getDataLength(uri)));

            } else {

                rowbuilder.add(null);

            }

        }

        return matrixcursor;

    }

    @Override
    public int update(Uri uri, ContentValues contentvalues, String selection, String[] selectionArgs) {

        throw new RuntimeException("Operation not supported");

    }

    /**
     * Both streams are closed even if reading or writing throws; the nested finally still closes
     * fos when input.close fails.
     */
    protected static void copy(InputStream input, File output) throws IOException {


        FileOutputStream fos = new FileOutputStream(output);
        try {
            byte[] buffer        = new byte[1024];
            int len;

            while ( ( len = input.read(buffer) ) >= 0 ) fos.write(buffer, 0, len);
        } finally {
            try {
                input.close();
            } finally {
                fos.close();
            }
        }

    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {


        String hash = uri.getLastPathSegment();
        // The file is looked up directly inside the directory returned by
        // PdfDocManager.pathFor(0).
        String base = PdfDocManager.defaultManager().pathFor(0);
        String path = base + "/" + hash;

        File file = new File(path);

        // A null segment, or one that resolves outside base (such as ".."), raises
        // FileNotFoundException just as a missing file does.
        if (hash == null || ! isWithin(new File(base), file)) {

            throw new FileNotFoundException(uri.getPath());

        }

        if (! file.exists()) {

            throw new FileNotFoundException(uri.getPath());

        }

        // Write modes carry MODE_CREATE, but the exists check above means openFile only ever opens
        // files that are already present.
        return ParcelFileDescriptor.open(file, parseMode(mode));

    }

    /**
     * Resolves the full URI path under getFilesDir(), a different base from openFile's, and
     * returns 0 when it falls outside; File.length also gives 0 for a missing file.
     */
    protected long getDataLength(Uri uri) {

        File base = getContext().getFilesDir();
        File file = new File(base, uri.getPath());

        if (! isWithin(base, file)) {

            return 0L;

        }

        return file.length();

    }

    /**
     * Canonical paths resolve ".." and symlinks; the trailing separator stops /base-other from
     * matching /base, and base itself never counts. An IOException is treated as outside.
     */
    private static boolean isWithin(File base, File file) {

        try {

            String basePath = base.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            String prefix   = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;

            return filePath.startsWith(prefix);

        } catch (IOException e) {

            return false;

        }

    }

    /**
     * Maps ContentResolver mode strings to ParcelFileDescriptor flags; "w" and "wt" both truncate,
     * and any other string throws IllegalArgumentException.
     */
    private static int parseMode(String mode) {


        if ( "r".equals(mode) ) {

            return ParcelFileDescriptor.MODE_READ_ONLY;

        } else if ( "w".equals(mode) || "wt".equals(mode) ) {

            return ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE;

        } else if ( "wa".equals(mode) ) {

            return ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_APPEND;

        } else if ( "rw".equals(mode) ) {

            return ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE;

        } else if ( "rwt".equals(mode) ) {

            return ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE;

        } else {

            throw new IllegalArgumentException("Bad mode '" + mode + "'");

        }

    }
}
