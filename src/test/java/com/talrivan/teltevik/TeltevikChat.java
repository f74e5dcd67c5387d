package com.talrivan.teltevik;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.talrivan.Host;
import com.talrivan.R;
import com.talrivan.activity.FriendList;
import com.talrivan.activity.Messaging;
import com.talrivan.activity.MultiPurposeTab;
import com.teltevik.ITeltevikImageSpan;
import com.teltevik.data.TeltevikPrivateConfig;

/** The chat screen as the Teltevik tests reach it, and what they look for in it. */
final class TeltevikChat {

	private static final Application app = RuntimeEnvironment.getApplication();

	private TeltevikChat() {
	}

	/** Logs me in with friend as a friend, taps the friend in the friend list and opens the chat it starts. */
	static Messaging openChat(String me, String friend) throws Exception {
		Host.start();
		Host.otherMember(me);
		Host.otherMember(friend);
		Host.otherApp("action=addNewFriendRequest&username=" + friend + "&password=secret1&fusername=" + me);
		Host.otherApp("action=sendFriendsReqsResponse&username=" + me + "&password=secret1&approve=" + friend);
		MultiPurposeTab tabs = Host.login(me, "secret1");
		ListView list = ((FriendList) tabs.getLocalActivityManager().getCurrentActivity()).getListView();
		assertTrue(Host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0, 30000));
		shadowOf(app).clearNextStartedActivities();
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		assertTrue(Host.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null, 30000));
		Messaging chat = Robolectric.buildActivity(Messaging.class, shadowOf(app).getNextStartedActivity()).setup().get();
		assertTrue(Host.waitFor(() -> chat.findViewById(R.id.sendMessageButton).hasOnClickListeners(), 30000));
		// the tutorial overlay shows only over a laid-out word; TeltevikEditTextTest covers it
		TeltevikPrivateConfig.getInstance().useEditTextTutorial = false;
		chat.findViewById(R.id.message).requestFocus();
		return chat;
	}

	/** Types text into the message box and taps the icon with this id in the suggestions popup. */
	static void typeAndPickIcon(EditText box, String text, int iconId) throws InterruptedException {
		box.append(text);
		View[] icon = new View[1];
		assertTrue(Host.waitFor(() -> {
			PopupWindow suggestions = shadowOf(app).getLatestPopupWindow();
			icon[0] = suggestions != null && suggestions.isShowing() ? findByDescription(suggestions.getContentView(), iconId + ".png") : null;
			return icon[0] != null;
		}, 30000));
		((View) icon[0].getParent()).performClick();
		assertTrue(Host.waitFor(() -> iconIds(box.getText()).contains(iconId), 30000));
	}

	/** Taps the chat's emoticons button and lays its keyboard out as the window would. */
	static View openKeyboard(Messaging chat) throws InterruptedException {
		chat.findViewById(R.id.emoticons_button).performClick();
		assertTrue(Host.waitFor(() -> shadowOf(app).getLatestPopupWindow() != null && shadowOf(app).getLatestPopupWindow().isShowing()
				&& shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.teltevik_ebp_backspace_button) != null, 30000));
		// the window lays the popup out first, then the test lays it out at a phone's size
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		View content = shadowOf(app).getLatestPopupWindow().getContentView();
		content.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
		content.layout(0, 0, 480, 400);
		assertTrue(Host.waitFor(() -> content.findViewById(R.id.teltevik_ebp_emoticons_item_emoticon) != null, 30000));
		// the pager settles on its first page
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return content;
	}

	/** The icon cells of the keyboard page shown that carry a visible lock. */
	static void collectLockedCells(View view, List<View> cells) {
		View lock = view.findViewById(com.teltevik.R.id.teltevik_ebp_emoticons_item_locked_icon);
		if (lock != null && lock.getParent() == view && view.isShown() && view.getGlobalVisibleRect(new android.graphics.Rect()) && lock.getVisibility() == View.VISIBLE) {
			cells.add(view);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectLockedCells(((ViewGroup) view).getChildAt(i), cells);
			}
		}
	}

	/** The ids of the icons in the text, in their order. */
	static List<Integer> iconIds(Spanned text) {
		List<Integer> ids = new ArrayList<>();
		ITeltevikImageSpan[] icons = text.getSpans(0, text.length(), ITeltevikImageSpan.class);
		Arrays.sort(icons, (a, b) -> text.getSpanStart(a) - text.getSpanStart(b));
		for (ITeltevikImageSpan icon : icons) {
			ids.add(icon.getIcon().id);
		}
		return ids;
	}

	/** The view (an icon in a popup) with this content description. */
	static View findByDescription(View view, String description) {
		if (description.contentEquals(String.valueOf(view.getContentDescription()))) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = findByDescription(((ViewGroup) view).getChildAt(i), description);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
