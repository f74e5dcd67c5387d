/*
 * Holds one chat message and its display options so they can be posted as a Runnable. When run, it
 * passes every captured value to a new AppendMessageTask, which appends the message to the history
 * view.
 */
package com.talrivan.activity;

import android.content.Context;

import java.util.concurrent.Executors;

class AppendMessageRunnable implements Runnable {
	private final boolean alert;
	private final boolean blankBackground;
	private final String fusername;
	private final String message;
	private final String msgaddtime;
	private final Context ctx;
	private final int maxWidth;
	private final String username;
	private final boolean vibrate;
	private final int sndIdx;

	AppendMessageRunnable(String username, String fusername, String message, Context ctx, String msgaddtime, boolean blankbackground, int maxWidth, boolean alert, boolean vibrate, int sndIdx) {
		this.username = username;
		this.fusername = fusername;
		this.message = message;
		this.ctx = ctx;
		this.msgaddtime = msgaddtime;
		this.blankBackground = blankbackground;
		this.maxWidth = maxWidth;
		this.alert = alert;
		this.vibrate = vibrate;
		this.sndIdx = sndIdx;
	}

	@Override
	public void run() {
		AppendMessageTask ast = new AppendMessageTask(this, username, fusername, message, ctx, msgaddtime, blankBackground, maxWidth, alert, vibrate, sndIdx);
		// The task starts on a newly created cached thread pool. Its background step does nothing,
		// so the appending happens in onPostExecute on the UI thread.
		ast.executeOnExecutor(Executors.newCachedThreadPool());
	}
}
