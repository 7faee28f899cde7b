package com.torsaria;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

/**
 * Resolves the local file path behind a URI returned by a picker or handed to the app.
 */
public class ActivityResultHelper {
    private final static String EXTERNAL_STORAGE_AUTHORITY = "com.android.externalstorage.documents";

    /**
     * A file URI gives its path, a document of the external storage provider ("primary:" plus the
     * relative path) the file under the external storage directory, and any other content URI its
     * "_data" column. Returns null when none applies or the lookup fails.
     */
    public static String getPath(Context context, Uri uri) {
        // Every failure, including a provider that refuses the query, ends in the catch below and
        // yields null.
        try {
            if ("file".equals(uri.getScheme())) {
                return uri.getPath();
            }

            // Checked before the content scheme because these documents are content URIs too. A
            // volume other than "primary" returns null without a "_data" lookup.
            if (EXTERNAL_STORAGE_AUTHORITY.equals(uri.getAuthority())) {
                // The limit of 2 keeps later colons in the relative path: "primary:Download/a.gpx"
                // gives "primary" and "Download/a.gpx". An id without a colon throws on split[1]
                // and yields null.
                String[] split = DocumentsContract.getDocumentId(uri).split(":", 2);
                if ("primary".equals(split[0])) {
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                }
            }
            else if ("content".equals(uri.getScheme())) {
                try (Cursor cursor = context.getContentResolver().query(uri, new String[] { "_data" }, null, null, null)) {
                    if (cursor != null) {
                        int columnIndex = cursor.getColumnIndex("_data");
                        // The index is -1 when the provider has no "_data" column; an empty cursor
                        // also gives null.
                        if (columnIndex >= 0 && cursor.moveToFirst()) {
                            return cursor.getString(columnIndex);
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }
}
