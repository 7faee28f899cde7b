// Fills a gap of Robolectric, the Android host here: its ContentResolver hands a DocumentsProvider
// the pre-Android-O query form, which DocumentsProvider refuses. Android itself passes the query
// arguments as a Bundle; this does the same.
package com.torsaria.standin;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsProvider;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(DocumentsProvider.class)
public class ShadowDocumentsProvider {
    @RealObject
    private DocumentsProvider realProvider;

    @Implementation
    protected Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return realProvider.query(uri, projection, (Bundle) null, null);
    }
}
