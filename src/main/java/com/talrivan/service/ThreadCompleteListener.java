package com.talrivan.service;

/**
 * Told by a NotifyingThread when its work has ended, however it ended.
 */
public interface ThreadCompleteListener {
	void notifyOfThreadComplete(Thread thread, IMService imService);
}
