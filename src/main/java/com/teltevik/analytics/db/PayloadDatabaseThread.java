package com.teltevik.analytics.db;

import com.teltevik.Log;
import com.teltevik.analytics.NonThrowingRunnable;
import com.teltevik.analytics.models.BasePayload;
import com.teltevik.analytics.utils.LooperThreadWithHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs every access to the payload database on one thread, one call at a time, and answers
 * through the callbacks from that thread.
 */
public class PayloadDatabaseThread extends LooperThreadWithHandler implements IPayloadDatabaseLayer {

	private static final String TAG = "TeltevikPayloadDatabaseThread";
	/** Most payloads sent in one batch. */
	private static final int MAX_BATCH_SIZE = 50;

	private final PayloadDatabase mDatabase;
	private final JsonPayloadSerializer mSerializer = new JsonPayloadSerializer();

	public PayloadDatabaseThread(PayloadDatabase database) {
		super(TAG);
		mDatabase = database;
	}

	public void enqueue(final String payload, final EnqueueCallback callback) {
		handler().post(new NonThrowingRunnable(TAG, "enqueue", "") {
			@Override
			public void innerRun() {
				boolean success = mDatabase.addPayload(payload);
				callback.onEnqueue(success, mDatabase.getRowCount());
			}
		});
	}

	public void enqueueErrorPayload(final String payload, final EnqueueCallback callback) {
		handler().post(new NonThrowingRunnable(TAG, "enqueueErrorPayload", "") {
			@Override
			public void innerRun() {
				boolean success = mDatabase.addErrorPayload(payload);
				callback.onEnqueue(success, mDatabase.getErrorsRowCount());
			}
		});
	}

	/** Hands over the oldest events (an empty list when there are none); unreadable rows are left out. */
	public void nextPayload(final PayloadCallback callback) {
		handler().post(new NonThrowingRunnable(TAG, "nextPayload", "") {
			@Override
			public void innerRun() {
				List<Object[]> rows = mDatabase.getRows(false, MAX_BATCH_SIZE);
				List<BasePayload> payloads = new ArrayList<BasePayload>();
				for (Object[] row : rows) {
					try {
						payloads.add(mSerializer.deserialize((String) row[1]));
					} catch (Exception ex) {
						Log.e(true, TAG, "Dropping unreadable payload: " + row[1], ex);
					}
				}
				long first = rows.isEmpty() ? 0 : (Long) rows.get(0)[0];
				long last = rows.isEmpty() ? 0 : (Long) rows.get(rows.size() - 1)[0];
				callback.onPayload(first, last, payloads);
			}
		});
	}

	/** Hands over the oldest error payload, or null when there is none. */
	public void nextErrorPayload(final ErrorPayloadCallback callback) {
		handler().post(new NonThrowingRunnable(TAG, "nextErrorPayload", "") {
			@Override
			public void innerRun() {
				List<Object[]> rows = mDatabase.getRows(true, 1);
				if (rows.isEmpty()) {
					callback.onPayload(0, 0, null);
				} else {
					long id = (Long) rows.get(0)[0];
					callback.onPayload(id, id, (String) rows.get(0)[1]);
				}
			}
		});
	}

	public void removePayloads(final boolean errors, final long firstId, final long lastId, final RemoveCallback callback) {
		handler().post(new NonThrowingRunnable(TAG, "removePayloads", "") {
			@Override
			public void innerRun() {
				callback.onRemoved(mDatabase.removeRows(errors, firstId, lastId));
			}
		});
	}
}
