/*
 * Opens the members tab as victim1 with rude01 online and opens rude01's report dialog from the
 * row's menu. Submitting with only the report box checked must give the description error. After a
 * description is typed, checking the block box alone must give the block success toast, before OK
 * is pressed. The report is then read from the backend's reports field, and the allowCall answer
 * for rude01 is compared after the block.
 */
package com.talrivan.activity;

import static com.talrivan.activity.MemberListScreen.*;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import com.talrivan.Host;
import com.talrivan.R;

/** Job 22: a member's report button: report (a description is required) and block. */
@RunWith(RobolectricTestRunner.class)
public class MemberListReportTest {

	@Test
	public void reportAndBlockMember() throws Exception {
		Host.start();
		onlineMember("rude01");
		MemberList members = openMembers("victim1");
		View row = row(members.getListView(), "rude01");

		Dialog before = ShadowDialog.getLatestDialog();
		// The row's menu button is pressed before its report button within the same row.
		row.findViewById(R.id.menu).performClick();
		row.findViewById(R.id.reportbutton).performClick();
		Dialog report = dialogWith(before, R.id.report_ok_button);
		((CheckBox) report.findViewById(R.id.reportCheckbox)).setChecked(true);
		report.findViewById(R.id.report_ok_button).performClick();
		assertTrue(Members.waitFor(() -> members.getString(R.string.report_description_error).equals(toast()), 30000));

		((EditText) report.findViewById(R.id.description)).setText("Rude messages");
		((CheckBox) report.findViewById(R.id.blockCheckbox)).setChecked(true);
		// This wait comes before the OK click, so the block must follow from checking the box.
		assertTrue(Members.waitFor(() -> members.getString(R.string.block_member_success).equals(toast()), 30000));
		report.findViewById(R.id.report_ok_button).performClick();
		// Each entry is read as {reporter, reported, text}.
		List<String[]> reports = ReflectionHelpers.getField(Host.backend.im, "reports");
		assertTrue(Members.waitFor(() -> reports.stream().anyMatch(r -> r[0].equals("victim1") && r[1].equals("rude01")
				&& r[2].contains("Rude messages")), 30000));
		assertTrue(Host.otherApp("action=allowCall&username=rude01&password=secret1&fusername=victim1").contains("<allowCall>-999<"));
	}
}
