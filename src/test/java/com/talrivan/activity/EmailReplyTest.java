/*
 * Checks replying from an open conversation. A successful reply shows the sent alert, closes the
 * thread and lands exactly once in the sender's inbox under the original subject id. A refused
 * reply, after the sender blocks the replier, shows the failure alert and leaves the thread open.
 * `subjectIds` pulls the ids out of the server's list XML for these checks.
 */
package com.talrivan.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import com.talrivan.Host;
import com.talrivan.R;

/** Replying to a conversation (job 33). */
@RunWith(RobolectricTestRunner.class)
public class EmailReplyTest extends EmailScreens {

	@Test
	public void replyReachesTheSenderInTheSameConversation() throws Exception {
		EmailList inbox = inboxWithMail("reply033", "sendr33", "Trip", "where to?");
		EmailDetails details = open(inbox);
		((EditText) details.findViewById(R.id.linearLayout0).findViewById(R.id.message)).setText("the sea");
		details.findViewById(R.id.replyButton).performClick();
		String sent = details.getString(R.string.email_sent);
		// The alert is matched by its message, so an earlier dialog with other text does not
		// satisfy the wait.
		assertTrue(Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
				&& sent.equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage())), 30000));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Pressing OK on the sent alert must end the thread screen, which the test polls for.
		assertTrue(Host.waitFor(details::isFinishing, 30000));

		String sendersInbox = "action=getEmailList&username=sendr33&password=secret1";
		// The server returns message bodies encoded twice, so "the sea" is searched for in that
		// form.
		assertTrue(Host.waitFor(() -> call(sendersInbox).contains(enc("the sea")), 30000));
		assertTrue(call(sendersInbox).contains("<msender>reply033</msender>"));
		// the server answers a reply with -99: it is sent once, into the conversation it answers
		assertFalse(Host.waitFor(() -> subjectIds(call(sendersInbox)).size() > 2, 4000));
		List<String> ids = subjectIds(call(sendersInbox));
		assertEquals(2, ids.size());
		// Equal ids mean the reply went into the conversation it answers, not into a new one.
		assertEquals(ids.get(0), ids.get(1));
	}

	/** Runs in a sandbox of its own (GraphicsMode): the email tab keeps its state in statics. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void refusedReplyShowsTheFailAlertAndKeepsTheThreadOpen() throws Exception {
		EmailList inbox = inboxWithMail("reply33b", "sendr33b", "Trip", "where to?");
		EmailDetails details = open(inbox);
		// The sender blocks the replier after the thread is open, so the server refuses the reply
		// that follows.
		Host.otherApp("action=blockMember&username=sendr33b&password=secret1&fusername=reply33b&block=true");
		((EditText) details.findViewById(R.id.linearLayout0).findViewById(R.id.message)).setText("the sea");
		details.findViewById(R.id.replyButton).performClick();
		String failed = details.getString(R.string.email_cannot_be_sent);
		assertTrue(Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
				&& failed.equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage())), 30000));
		// On failure the screen stays, so the user keeps the typed text.
		assertFalse(details.isFinishing());
	}

	/**
	 * Collects every number between msubjectid tags in the order they appear. For example,
	 * "<msubjectid>7</msubjectid>...<msubjectid>7</msubjectid>" gives [7, 7], and a list without
	 * tags gives an empty list.
	 */
	static List<String> subjectIds(String list) {
		List<String> ids = new ArrayList<String>();
		for (Matcher m = Pattern.compile("<msubjectid>(\\d+)</msubjectid>").matcher(list); m.find();) {
			ids.add(m.group(1));
		}
		return ids;
	}
}
