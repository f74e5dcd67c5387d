/*
 * Declares only callback interfaces, which report an enqueue result with the queue size, payload
 * batches or an error payload between two ids, and removal counts.
 */
package com.teltevik.analytics.db;

import com.teltevik.analytics.models.BasePayload;

import java.util.List;

public interface IPayloadDatabaseLayer {

	interface EnqueueCallback {
		void onEnqueue(boolean success, long queueSize);
	}

	interface PayloadCallback {
		abstract void onPayload(long firstAffectedId, long lastAffectedId, List<BasePayload> payload);
	}

	interface ErrorPayloadCallback {
		abstract void onPayload(long firstAffectedId, long lastAffectedId, String payload);
	}

	interface RemoveCallback {
		void onRemoved(int removed);
	}
}
