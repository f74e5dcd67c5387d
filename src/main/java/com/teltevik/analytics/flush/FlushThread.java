/*
 * Drains the queue held by PayloadDatabaseThread through a chain of callbacks: read the oldest
 * rows, post the send to this thread, and after a successful send delete that id range and read
 * again. Events go in batches from nextPayload, errors one at a time. The loop ends with
 * onFlushCompleted(true) when nothing is left, or false at the first failed send, leaving the
 * unsent rows queued.
 */
package com.teltevik.analytics.flush;

import com.teltevik.analytics.NonThrowingRunnable;
import com.teltevik.analytics.db.IPayloadDatabaseLayer;
import com.teltevik.analytics.db.JsonPayloadSerializer;
import com.teltevik.analytics.db.PayloadDatabaseThread;
import com.teltevik.analytics.models.BasePayload;
import com.teltevik.analytics.models.Batch;
import com.teltevik.analytics.request.BasicRequester;
import com.teltevik.analytics.utils.LooperThreadWithHandler;

import java.util.Collections;
import java.util.List;

/**
 * Sends the queued payloads to the Teltevik server, batch after batch until the queue is empty,
 * removing each batch from the queue once the server accepted it.
 */
public class FlushThread extends LooperThreadWithHandler {

	private static final String TAG = "TeltevikFlushThread";

	public interface BatchFactory {
		Batch create(List<BasePayload> events);
	}

	public interface FlushCallback {
		void onFlushCompleted(boolean success);
	}

	private final BasicRequester mRequester;
	private final BatchFactory mBatchFactory;
	private final PayloadDatabaseThread mDatabaseLayer;

	public FlushThread(BasicRequester requester, BatchFactory batchFactory, PayloadDatabaseThread databaseLayer) {
		super(TAG);
		mRequester = requester;
		mBatchFactory = batchFactory;
		mDatabaseLayer = databaseLayer;
	}

	public void flushTeltevikEvents(final FlushCallback callback) {
		mDatabaseLayer.nextPayload(new IPayloadDatabaseLayer.PayloadCallback() {
			@Override
			public void onPayload(long firstAffectedId, long lastAffectedId, List<BasePayload> payload) {
				// nextPayload reports id 0 only for an empty queue. Example: ids 1 to 120 go as
				// 1–50, 51–100 and 101–120, then the empty read completes the flush.
				if (firstAffectedId == 0) {
					callback.onFlushCompleted(true);
				} else if (payload.isEmpty()) {
					// Rows were read but none could be parsed: they are deleted so the loop does
					// not stall on them.
					remove(false, firstAffectedId, lastAffectedId, callback);
				} else {
					send(false, firstAffectedId, lastAffectedId, payload, callback);
				}
			}
		});
	}

	public void flushErrorEvents(final FlushCallback callback) {
		mDatabaseLayer.nextErrorPayload(new IPayloadDatabaseLayer.ErrorPayloadCallback() {
			@Override
			public void onPayload(long firstAffectedId, long lastAffectedId, String payload) {
				if (payload == null) {
					callback.onFlushCompleted(true);
					return;
				}
				try {
					BasePayload error = new JsonPayloadSerializer().deserialize(payload);
					send(true, firstAffectedId, lastAffectedId, Collections.singletonList(error), callback);
				} catch (Exception ex) {
					// an unreadable error payload can never be sent: drop it
					remove(true, firstAffectedId, lastAffectedId, callback);
				}
			}
		});
	}

	private void send(final boolean errors, final long firstId, final long lastId, final List<BasePayload> payloads,
			final FlushCallback callback) {
		// The request runs on this thread, not the database thread; doNotReport keeps a failure
		// here from being reported as analytics.
		handler().post(new NonThrowingRunnable(TAG, "send", "", true) {
			@Override
			public void innerRun() {
				boolean sent = false;
				try {
					sent = mRequester.send(mBatchFactory.create(payloads));
				} finally {
					if (sent) {
						remove(errors, firstId, lastId, callback);
					} else {
						callback.onFlushCompleted(false);
					}
				}
			}
		});
	}

	private void remove(final boolean errors, long firstId, long lastId, final FlushCallback callback) {
		mDatabaseLayer.removePayloads(errors, firstId, lastId, new IPayloadDatabaseLayer.RemoveCallback() {
			@Override
			public void onRemoved(int removed) {
				// Each removal starts the next read of the same queue, which is what repeats the
				// loop.
				if (errors) {
					flushErrorEvents(callback);
				} else {
					flushTeltevikEvents(callback);
				}
			}
		});
	}
}
