package com.talrivan.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import org.robolectric.Robolectric;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import com.talrivan.Host;
import com.talrivan.R;

/** What the email tests share: other members' mail, the inbox and the thread as the user reaches them. */
class EmailScreens {

	/**
	 * Another member's app sends an email (msg may carry "&subjectid=N" for a reply); returns the
	 * server's answer: the new subject id, -99 for a reply. The inbox orders conversations by their
	 * time to the second, so tests leave a second between conversations.
	 */
	static String mail(String from, String to, String subject, String msg) throws IOException {
		String reply = Host.otherApp("action=composeEmail&username=" + from + "&password=secret1&to=" + to + "&subject="
				+ subject + "&msg=" + msg);
		return reply.replaceAll(".*<composeEmail>(-?\\d+)<.*", "$1");
	}

	/** UploadPhotos' form: the member's centre header photo. */
	static void uploadHeader(String name) throws IOException {
		ByteArrayOutputStream jpg = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB), "jpg", jpg);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		String b = "----e5";
		body.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"username\"\r\n\r\n" + name + "\r\n--" + b
				+ "\r\nContent-Disposition: form-data; name=\"uploadedfile1\"; filename=\"a.jpg\"\r\n"
				+ "Content-Type: image/jpeg\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		body.write(jpg.toByteArray());
		body.write(("\r\n--" + b + "--\r\n").getBytes(StandardCharsets.ISO_8859_1));
		HttpURLConnection c = (HttpURLConnection) new URL("http://www.im-service.example/uploader/upload.php").openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + b);
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.toByteArray());
		}
		c.getInputStream().readAllBytes();
	}

	/** The user taps the email tab; its list shows once the screen has set itself up. */
	static EmailList inbox(MultiPurposeTab tabs) throws InterruptedException {
		tabs.getTabHost().setCurrentTab(3);
		assertTrue(Host.waitFor(() -> tabs.getLocalActivityManager().getCurrentActivity() instanceof EmailList
				&& rows((EmailList) tabs.getLocalActivityManager().getCurrentActivity()) >= 0, 30000));
		return (EmailList) tabs.getLocalActivityManager().getCurrentActivity();
	}

	/** Row i as the list draws it. */
	static View row(EmailList inbox, int i) {
		ListView list = inbox.getListView();
		return list.getAdapter().getView(i, null, list);
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** The user pulls the inbox: it fetches the page after the emails it holds (the first page when it holds none). */
	static void pull(EmailList inbox) {
		((PullToRefreshListView) inbox.findViewById(R.id.list)).setRefreshing(true);
	}

	static int rows(EmailList inbox) {
		return inbox.getListView().getAdapter() == null ? -1 : inbox.getListView().getAdapter().getCount();
	}

	/** Signs the members up (senders with a header photo), mails name and shows name's inbox with one row. */
	static EmailList inboxWithMail(String name, String sender, String subject, String msg) throws Exception {
		Host.start();
		Host.otherMember(sender);
		uploadHeader(sender);
		Host.otherMember(name);
		mail(sender, name, subject, msg);
		EmailList inbox = inbox(Host.login(name, "secret1"));
		pull(inbox);
		assertTrue(Host.waitFor(() -> rows(inbox) == 1, 30000));
		return inbox;
	}

	/** The intent with which from started a screen of class cls (other starts, e.g. the tab screen brought to front, are passed over). */
	static Intent started(Activity from, Class<?> cls) throws InterruptedException {
		Intent[] found = new Intent[1];
		assertTrue(Host.waitFor(() -> {
			for (Intent i = shadowOf(from).getNextStartedActivity(); i != null; i = shadowOf(from).getNextStartedActivity()) {
				if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) found[0] = i;
			}
			return found[0] != null;
		}, 30000));
		return found[0];
	}

	/** Taps the first row and opens the thread screen it starts. */
	static EmailDetails open(EmailList inbox) throws InterruptedException {
		ListView list = inbox.getListView();
		list.performItemClick(row(inbox, 0), 0, 0);
		EmailDetails details = Robolectric.buildActivity(EmailDetails.class, started(inbox, EmailDetails.class)).setup().get();
		assertTrue(Host.waitFor(() -> details.getListView().getAdapter() != null && details.getListView().getAdapter().getCount() > 0, 30000));
		return details;
	}

	/** As the server sends mmsg: URL-encoded twice. */
	static String enc(String s) {
		return java.net.URLEncoder.encode(java.net.URLEncoder.encode(s, StandardCharsets.UTF_8), StandardCharsets.UTF_8);
	}

	/** Host.otherApp for use inside waitFor: "" when the call fails. */
	static String call(String form) {
		try {
			return Host.otherApp(form);
		} catch (IOException e) {
			return "";
		}
	}
}
