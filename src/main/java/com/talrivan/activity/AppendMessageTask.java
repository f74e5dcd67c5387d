/*
 * Appends one chat message to the shared Messaging.messageHistoryText view as a styled block. The
 * block is a timestamp header, then a bubble built from left, center and right spannables, plus a
 * user face image. When the sender is the logged-in IMService user, the block gets opposite
 * alignment. doInBackground does nothing, so all the work runs in onPostExecute on the UI thread,
 * where it reads and writes many static fields of Messaging (drawables, bitmaps, the friend
 * record). After the text is built, the message is stored with Messaging.insertMessageHistory. The
 * view is then scrolled with Messaging.scrollToBottom, which also receives the alert, vibrate and
 * sound index options.
 */
package com.talrivan.activity;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.text.Layout;
import android.text.Spannable;
import android.text.style.AlignmentSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.TextAppearanceSpan;
import android.view.View;

import com.talrivan.Init;
import com.talrivan.Log;
import com.talrivan.service.IMService;

import java.util.Date;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

class AppendMessageTask extends AsyncTask<Integer, Void, Boolean> {
	private final boolean alert;
	private final boolean blankBackground;
	private final String fusername;
	private final String message;
	private final String msgaddtime;
	private final Context ctx;
	/**
	 * Reference to the AppendMessageRunnable that created and started this task.
	 */
	final AppendMessageRunnable owner;
	private final int maxWidth;
	private final String username;
	private final boolean vibrate;
	private final int sndIdx;

	AppendMessageTask(AppendMessageRunnable outter, String username, String fusername, String message, Context ctx, String msgaddtime, boolean blankbackground, int maxWidth, boolean alert, boolean vibrate, int sndIdx) {
		this.owner = outter;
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
	protected Boolean doInBackground(Integer... args) {
		// Returns at once, so all view changes are left to onPostExecute, which runs on the UI
		// thread.
		return true;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// A missing username, friend name or message drops the whole append and leaves the history
		// view unchanged.
		if (username == null || fusername == null || message == null) {
			return;
		}
		Log.d("Messaging", "appendToMessageHistory start....!!!");
		// isUserSide stays true only when the message's username differs from IMService.username.
		// For such messages a timestamp spannable with gender code 3 is appended before the
		// header.
		boolean isUserSide = true;

		if (username.equals(IMService.username)) {
			isUserSide = false;
		}

		if (isUserSide) {
			int myGender = 3;
			CharSequence sp = Messaging.getTimestampSpannableStr(ctx, myGender);

			Messaging.messageHistoryText.append(sp);
		}

		// A message from the other party clears and hides the typing indicator and records the
		// current time in IMService.timerLastReadTime2.
		if (!username.equals(IMService.username)) {
			if (!(Messaging.isTypingTextView == null)) {
				IMService.timerLastReadTime2 = System.currentTimeMillis();
				Messaging.isTypingTextView.setText("");
				Messaging.isTypingTextView.setVisibility(View.GONE);
			}
		}

		String timestamp;
		// When no add time is given, the current time formatted by Init.formatter is used instead.
		if (msgaddtime == null || msgaddtime.equals("")) {
			timestamp = Init.formatter.format(new Date()).toString();
		} else {
			timestamp = msgaddtime;
		}

		StringBuilder headerMessage = new StringBuilder();
		headerMessage.append(timestamp);
		headerMessage.append(" ");

		CharSequence spanMessage;
		int spanMessageStartPos = 0;

		// The span starts one character before the current end. For example, with 40 characters
		// shown and a 6-character header, the header spans run from 39 to 45.
		if (Messaging.messageHistoryText.getText().length() > 0) {
			spanMessageStartPos = Messaging.messageHistoryText.getText().length() - 1;
		}

		int spanMessageEndPos = spanMessageStartPos + headerMessage.toString().length();

		Messaging.messageHistoryText.append(headerMessage.toString());

		// The local user's own messages get their timestamp spannable, with gender code 0, after
		// the header instead of before it.
		if (!isUserSide) {
			int myGender = 0;
			spanMessage = Messaging.getTimestampSpannableStr(ctx, myGender);

			Messaging.messageHistoryText.append(spanMessage);
		}

		Messaging.messageHistoryText.append("\n");

		Spannable str = Messaging.messageHistoryText.getText();
		Messaging.messageHistoryText.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
		BackgroundColorSpan fcs = new BackgroundColorSpan(Color.TRANSPARENT);
		// Header styling is a transparent background, small text appearance, a light style and
		// grey colour, plus opposite alignment for the local user's own messages.
		str.setSpan(fcs, spanMessageStartPos, spanMessageEndPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		if (username.equals(IMService.username)) {
			Layout.Alignment align = Layout.Alignment.ALIGN_OPPOSITE;
			AlignmentSpan as = new AlignmentSpan.Standard(align);
			str.setSpan(as, spanMessageStartPos, spanMessageEndPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		str.setSpan(new TextAppearanceSpan(ctx, android.R.style.TextAppearance_Small), spanMessageStartPos, spanMessageEndPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		str.setSpan(new StyleSpan(Typeface.create("sans-serif-light", Typeface.NORMAL).getStyle()), spanMessageStartPos, spanMessageEndPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		str.setSpan(new ForegroundColorSpan(Color.parseColor("#666666")), spanMessageStartPos, spanMessageEndPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		// st is passed unread to getCenterSpannableStr, while st2 is consumed below to build the
		// cleaned text.
		StringTokenizer st = new StringTokenizer(message);

		StringTokenizer st2 = new StringTokenizer(message);
		StringBuilder sb = new StringBuilder();

		while (st2.hasMoreTokens()) {
			String s;
			try {
				// The first nextToken call replaces the default whitespace delimiters with
				// specialChar, so whitespace is kept and only those characters are dropped. The
				// catch covers the case where hasMoreTokens found a token under the old delimiters
				// but only specialChar characters remain.
				s = st2.nextToken(Messaging.specialChar);
			} catch (NoSuchElementException e) {
				break;
			}

			sb.append(s);
		}

		// frameHeight is the number of parts splitInParts returns for a part size of 30. It
		// selects the bubble drawables sized for that many lines.
		String[] lst = Messaging.splitInParts(sb.toString(), 30);
		int frameHeight = lst.length;

		spanMessageStartPos = 0;

		if (Messaging.messageHistoryText.getText().length() > 0) {
			spanMessageStartPos = Messaging.messageHistoryText.getText().length() - 1;
		}

		// By default the face uses the friend's name and gender with gender code 6. The local
		// user's own messages switch to IMService.username, to IMService.sex when it is set, and
		// to gender code 0.
		int gender = 6;
		String name = Messaging.friend.fusername;
		String fusergender = Messaging.friend.fusergender;
		if (!isUserSide) {
			gender = 0;
			name = IMService.username;
			if (IMService.sex != null) {
				fusergender = IMService.sex;
			}
			isUserSide = false;
		}
		Messaging.getUserfaceDrawableId(ctx, fusergender, name, isUserSide);

		CharSequence centerSpannableStr;
		// With blankBackground, the center uses the blank drawable and bitmap instead of a bubble
		// drawable chosen by frameHeight and side, and the left and right edges become plain tabs.
		if (!blankBackground) {

			int centerDrawableId = Messaging.getCenterDrawableId(ctx, frameHeight, isUserSide);
			Messaging.centerDrawable = ctx.getResources().getDrawable(centerDrawableId);

			centerSpannableStr = Messaging.getCenterSpannableStr(ctx, Messaging.centerDrawable, Messaging.bubbleChatMiddleBitmap, st, message, maxWidth, 0, frameHeight, gender);
		} else {

			centerSpannableStr = Messaging.getCenterSpannableStr(ctx, Messaging.blankDrawable, Messaging.blankBg, st, message, maxWidth, 0, frameHeight, gender);
		}

		CharSequence userfaceSpannableStr = Messaging.getUserfaceSpannableStr(ctx, Messaging.userfaceBitmap, Messaging.scaledBitmapMiddle.getHeight(), username);

		int leftDrawableId = Messaging.getLeftDrawableId(ctx, frameHeight, isUserSide, username);
		int rightDrawableId = Messaging.getRightDrawableId(ctx, frameHeight, isUserSide, username);

		Messaging.leftDrawable = ctx.getResources().getDrawable(leftDrawableId);
		Messaging.rightDrawable = ctx.getResources().getDrawable(rightDrawableId);

		// For messages from the other party the left and right bubble bitmaps are swapped and the
		// face goes before the bubble. For the local user's own messages the face follows the
		// bubble.
		Messaging.bcLeftBitmap = Messaging.bubbleChatLeftBitmap;
		Messaging.bcRightBitmap = Messaging.bubbleChatRightBitmap;
		if (isUserSide) {
			Messaging.messageHistoryText.append(userfaceSpannableStr);

			Messaging.bcLeftBitmap = Messaging.bubbleChatRightBitmap;
			Messaging.bcRightBitmap = Messaging.bubbleChatLeftBitmap;
		}

		CharSequence leftSpannableStr;
		if (!blankBackground) {
			leftSpannableStr = Messaging.getLeftSpannableStr(ctx, Messaging.leftDrawable, Messaging.bcLeftBitmap, 1, frameHeight, username);
		} else {
			leftSpannableStr = "\t";
		}
		Messaging.messageHistoryText.append(leftSpannableStr);

		Messaging.messageHistoryText.append(centerSpannableStr);

		CharSequence rightSpannableStr;
		if (!blankBackground) {
			rightSpannableStr = Messaging.getRightSpannableStr(ctx, Messaging.rightDrawable, Messaging.bcRightBitmap, 1, frameHeight, username);
		} else {
			rightSpannableStr = "\t";
		}
		Messaging.messageHistoryText.append(rightSpannableStr);

		if (!isUserSide) {
			Messaging.messageHistoryText.append(userfaceSpannableStr);
		}

		if (username.equals(IMService.username)) {
			// total adds the three bubble piece lengths to the start position, so the alignment
			// span covers the bubble; the face appended after it lies beyond that length.
			int total = leftSpannableStr.length() + spanMessageStartPos + centerSpannableStr.length() + rightSpannableStr.length();

			Spannable str2 = Messaging.messageHistoryText.getText();

			Layout.Alignment align = Layout.Alignment.ALIGN_OPPOSITE;

			AlignmentSpan as = new AlignmentSpan.Standard(align);
			str2.setSpan(as, spanMessageStartPos, total, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		// Two newlines close the block so the next message starts on a fresh paragraph.
		Messaging.messageHistoryText.append("\n\n");

		Messaging.messageHistoryText.setText(Messaging.messageHistoryText.getEditableText());
		if (blankBackground) {
			Messaging.messageHidden.setText("");
		}

		Messaging.messageHistoryText.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));

		// Storing and scrolling come last, after the view text and spans are complete.
		Messaging.insertMessageHistory(username, fusername, message, timestamp);

		Messaging.scrollToBottom(ctx, alert, vibrate, sndIdx, true);
	}

}
