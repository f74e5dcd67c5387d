/*
 * Stand-in for FacebookDialog of the Facebook SDK 3 for Android (an AAR only). The Facebook app is
 * never there: no dialog can be presented (canPresent and canPresentShareDialog answer false), so
 * the app falls back to its other ways of sharing. Nothing is ever posted.
 */
package com.facebook.widget;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class FacebookDialog {

	public enum ShareDialogFeature {
		SHARE_DIALOG
	}

	public interface Callback {
		void onComplete(PendingCall pendingCall, Bundle data);

		void onError(PendingCall pendingCall, Exception error, Bundle data);
	}

	/** A presented dialog whose result is awaited. */
	public static class PendingCall {
	}

	private FacebookDialog() {
	}

	public static boolean canPresentShareDialog(Context context, ShareDialogFeature... features) {
		return false;
	}

	/** Presenting needs the Facebook app, which is never installed here. */
	public PendingCall present() {
		throw new IllegalStateException("The Facebook app is not available");
	}

	/** The link share builders' common part; the stand-in keeps no values. */
	public abstract static class Builder<B extends Builder<B>> {

		Builder(Activity activity) {
		}

		protected abstract B self();

		public B setLink(String link) {
			return self();
		}

		public B setName(String name) {
			return self();
		}

		public B setCaption(String caption) {
			return self();
		}

		public B setPicture(String picture) {
			return self();
		}

		public B setDescription(String description) {
			return self();
		}

		public boolean canPresent() {
			return false;
		}

		public FacebookDialog build() {
			return new FacebookDialog();
		}
	}

	public static class MessageDialogBuilder extends Builder<MessageDialogBuilder> {

		public MessageDialogBuilder(Activity activity) {
			super(activity);
		}

		@Override
		protected MessageDialogBuilder self() {
			return this;
		}
	}

	public static class ShareDialogBuilder extends Builder<ShareDialogBuilder> {

		public ShareDialogBuilder(Activity activity) {
			super(activity);
		}

		@Override
		protected ShareDialogBuilder self() {
			return this;
		}
	}
}
