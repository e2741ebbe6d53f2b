package com.lantarel.livefiretrainer;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsProvider;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Host: Robolectric's ContentResolver hands a query to the provider's old 5-argument query, which
 * DocumentsProvider refuses; a device reaches its Bundle query, as this does.
 */
@Implements(DocumentsProvider.class)
public class ShadowDocumentsProviderQuery
{
    @RealObject
    private DocumentsProvider realObject;

    @Implementation
    protected Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        return realObject.query(uri, projection, ContentResolver.createSqlQueryBundle(selection, selectionArgs, sortOrder), null);
    }
}
