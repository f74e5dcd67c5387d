package com.talrivan.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * The file path behind a picked image's content Uri, for each way Android has handed them out.
 * Null when the provider does not tell it.
 */
public class RealPathUtil {

	public static String getRealPathFromURI_API19(Context context, Uri uri) {
		if (DocumentsContract.isDocumentUri(context, uri)) {
			// a document id is "<type>:<row id>" for images of the media store
			String id = DocumentsContract.getDocumentId(uri);
			id = id.substring(id.indexOf(':') + 1);
			return queryData(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					MediaStore.Images.Media._ID + "=?", new String[] { id });
		}
		return getRealPathFromURI_API11to18(context, uri);
	}

	public static String getRealPathFromURI_API11to18(Context context, Uri uri) {
		return queryData(context, uri, null, null);
	}

	public static String getRealPathFromURI_BelowAPI11(Context context, Uri uri) {
		return queryData(context, uri, null, null);
	}

	private static String queryData(Context context, Uri uri, String selection, String[] args) {
		if ("file".equals(uri.getScheme()))
			return uri.getPath();

		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, selection, args, null);
			if (cursor != null && cursor.moveToFirst())
				return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
		} catch (RuntimeException e) {
			// the provider has no such column or refuses the query
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return null;
	}
}
