/*
 * Keeps one SQLite helper for the app with two tables, event payloads with a hash column and error
 * payloads. Callers add serialized payloads, read the oldest rows by id up to a limit, then delete
 * the id range they handled, so rows stay queued until removed.
 */
package com.teltevik.analytics.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.teltevik.analytics.Constants.Database;
import com.teltevik.analytics.Constants.Database.ErrorsPayloadTable;
import com.teltevik.analytics.Constants.Database.PayloadTable;

import java.util.ArrayList;
import java.util.List;

/**
 * The local SQLite queue of serialized payloads: events in payload_table (a payload already queued,
 * found by its hash, is not stored twice) and errors in errors_payload_table.
 */
public class PayloadDatabase extends SQLiteOpenHelper {

	private static final String NAME = "teltevik_analytics.db";

	private static PayloadDatabase sInstance;

	public static synchronized PayloadDatabase getInstance(Context context) {
		if (sInstance == null) {
			// The application context is kept so the singleton holds no activity; synchronization
			// makes concurrent first calls share one instance.
			sInstance = new PayloadDatabase(context.getApplicationContext());
		}
		return sInstance;
	}

	private PayloadDatabase(Context context) {
		super(context, NAME, null, Database.VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS " + PayloadTable.NAME + " ("
				+ PayloadTable.Fields.Id.NAME + " " + PayloadTable.Fields.Id.TYPE + ", "
				+ PayloadTable.Fields.Payload.NAME + PayloadTable.Fields.Payload.TYPE + ", "
				+ PayloadTable.Fields.PayloadHash.NAME + PayloadTable.Fields.PayloadHash.TYPE + ")");
		db.execSQL("CREATE TABLE IF NOT EXISTS " + ErrorsPayloadTable.NAME + " ("
				+ ErrorsPayloadTable.Fields.Id.NAME + " " + ErrorsPayloadTable.Fields.Id.TYPE + ", "
				+ ErrorsPayloadTable.Fields.Payload.NAME + ErrorsPayloadTable.Fields.Payload.TYPE + ")");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change drops both tables, so payloads still queued at upgrade time are lost.
		db.execSQL("DROP TABLE IF EXISTS " + PayloadTable.NAME);
		db.execSQL("DROP TABLE IF EXISTS " + ErrorsPayloadTable.NAME);
		onCreate(db);
	}

	public long getRowCount() {
		return DatabaseUtils.queryNumEntries(getReadableDatabase(), PayloadTable.NAME);
	}

	public long getErrorsRowCount() {
		return DatabaseUtils.queryNumEntries(getReadableDatabase(), ErrorsPayloadTable.NAME);
	}

	/** @return false if the payload was not stored (for example, the same payload is queued already) */
	boolean addPayload(String payload) {
		ContentValues values = new ContentValues();
		values.put(PayloadTable.Fields.Payload.NAME, payload);
		values.put(PayloadTable.Fields.PayloadHash.NAME, payload.hashCode());
		// SQLiteDatabase.insert answers -1 when the row could not be inserted, which becomes
		// false.
		return getWritableDatabase().insert(PayloadTable.NAME, null, values) != -1;
	}

	boolean addErrorPayload(String payload) {
		ContentValues values = new ContentValues();
		values.put(ErrorsPayloadTable.Fields.Payload.NAME, payload);
		return getWritableDatabase().insert(ErrorsPayloadTable.NAME, null, values) != -1;
	}

	/** The oldest rows of a table, at most limit of them, as (id, payload) pairs in id order. */
	List<Object[]> getRows(boolean errors, int limit) {
		String table = errors ? ErrorsPayloadTable.NAME : PayloadTable.NAME;
		String[] columns = errors ? ErrorsPayloadTable.FIELD_NAMES : PayloadTable.FIELD_NAMES;
		List<Object[]> rows = new ArrayList<Object[]>();
		// The first field name is the sort column and is read as the id, the second as the
		// payload, so FIELD_NAMES must keep that order; the limit caps the rows returned.
		Cursor cursor = getReadableDatabase().query(table, columns, null, null, null, null,
				columns[0] + " ASC", String.valueOf(limit));
		try {
			while (cursor.moveToNext()) {
				rows.add(new Object[] { cursor.getLong(0), cursor.getString(1) });
			}
		} finally {
			cursor.close();
		}
		return rows;
	}

	int removeRows(boolean errors, long firstId, long lastId) {
		String table = errors ? ErrorsPayloadTable.NAME : PayloadTable.NAME;
		String id = errors ? ErrorsPayloadTable.Fields.Id.NAME : PayloadTable.Fields.Id.NAME;
		// Both ends are inclusive: removing 1 to 50 deletes every row whose id lies in that range
		// and returns how many were deleted.
		return getWritableDatabase().delete(table, id + " >= ? AND " + id + " <= ?",
				new String[] { String.valueOf(firstId), String.valueOf(lastId) });
	}
}
