/*
 * Logs in with a friend and receives a message, then waits for it in the chat history and picks
 * side-menu entry 9. The test waits for the backup file on external storage to have content, then
 * opens it read-only as SQLite and expects the message in the friend's message_history row.
 */
package com.talrivan.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.talrivan.Host;
import com.talrivan.Init;
import com.talrivan.tab.PreferencesTest;

/** Job 27: when the user exits, the chat history is copied to the phone's storage. */
@RunWith(RobolectricTestRunner.class)
public class ChatBackupTest {

	@Test
	public void exitBacksUpHistory() throws Exception {
		MultiPurposeTab tabs = ChatScreens.loginWithFriend("bakann1", "bakbob1");
		// The result is not asserted. The wait only gives the friend list time to fill.
		Host.waitFor(() -> Init.friendAdapter != null && Init.friendAdapter.getCount() > 0, 30000);
		ChatScreens.receive("bakbob1", "bakann1", "keep this");
		Messaging chat = ChatScreens.openChat(tabs, "bakbob1");
		assertTrue(Host.waitFor(() -> ChatScreens.history(chat).contains("keep this"), 30000));

		PreferencesTest.sideMenu(tabs, 9);
		File backup = new File(Environment.getExternalStorageDirectory(), "Android/backup/com.talrivan/files/database/droidmsg_bakann1");
		// File.length is 0 for a missing file, so this waits until the copy exists and is written.
		assertTrue(Host.waitFor(() -> backup.length() > 0, 30000));
		SQLiteDatabase copy = SQLiteDatabase.openDatabase(backup.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		// The cursor is closed by try-with-resources and the database in finally, even when an
		// assert fails.
		try (Cursor c = copy.rawQuery("SELECT msgcontent FROM message_history WHERE username=?", new String[] { "bakbob1" })) {
			// moveToFirst is false when no row matches.
			assertTrue(c.moveToFirst());
			assertEquals("keep this", c.getString(0));
		} finally {
			copy.close();
		}
	}
}
