/*
 * Bundles the uri, projection, selection, arguments and sort order of a content query and runs it
 * through MediaUtils.query with the given ContentResolver. projection, selection and selectionArgs
 * are final, while uri, sortOrder and the load fields can change after construction.
 */
package com.gt.android.BTServiceS8;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

public class QueryRequest {
	public final String[] projection;
    public final String selection;
    public final String[] selectionArgs;
    public Uri uri;
    public String sortOrder;

    public int loadMode;
    public long loadData;
    public int loadType;

	public QueryRequest(Uri _uri, String[] _projection,
			String _selection, String[] _selectionArgs, String _sortOrder) {
		uri = _uri;
		projection = _projection;

		selection = _selection;
		selectionArgs = _selectionArgs;
		sortOrder = _sortOrder;
	}

	public Cursor runQuery(ContentResolver resolver) {
        return MediaUtils.query(resolver, uri, projection, selection, selectionArgs, sortOrder);
    }
}
