package com.talrivan.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.breath2meditate.MeditationGraphView;
import com.talrivan.Host;
import com.talrivan.Init;
import com.talrivan.R;
import com.talrivan.controller.MeditationController;
import com.talrivan.model.MeditationInfo;
import com.talrivan.service.IMService;
import com.talrivan.tab.PreferencesTest;

/** Meditation mode (job 45): a session started and ended on the tab screen shows in the weekly chart. */
@RunWith(RobolectricTestRunner.class)
public class MeditationTest {

	@Test
	public void endedSessionShowsInWeeklyChart() throws Exception {
		IMService.isMeditation = true;
		Host.start();
		Friends.befriend("meditator1", "calmfriend1");
		MultiPurposeTab tabs = Host.login("meditator1", "secret1");
		Button session = MultiPurposeTab.pauseMeditation;
		session.performClick();
		assertEquals(tabs.getString(R.string.stop_meditation), session.getText().toString());
		MultiPurposeTab.startTime -= 20 * 60 * 1000; // the user meditates for 20 minutes
		long began = MultiPurposeTab.startTime;
		session.performClick();
		assertEquals(tabs.getString(R.string.meditation_settings), session.getText().toString());
		assertTrue(Host.waitFor(() -> MultiPurposeTab.startTime == 0, 30000));

		// GraphList asks for the week once the friend list has fully loaded (its last row drawn)
		Friends.shown(tabs, 1);
		assertTrue(Init.showFriendListFullyLoaded);
		Intent statistics = PreferencesTest.sideMenu(tabs, 4);
		GraphList graph = Robolectric.buildActivity(GraphList.class, statistics).setup().get();
		ViewGroup content = (ViewGroup) graph.findViewById(android.R.id.content);
		assertTrue(Host.waitFor(() -> content.getChildAt(0) instanceof MeditationGraphView, 30000));

		// the chart counts a session on the day it began (server time), also when it ended after midnight
		Calendar day = Calendar.getInstance(TimeZone.getTimeZone("Asia/Singapore"));
		day.setTimeInMillis(began);
		String begun = String.valueOf(day.get(Calendar.DAY_OF_MONTH));
		MeditationInfo shown = null;
		for (MeditationInfo m : MeditationController.getMeditationInfo()) {
			if (m.meditationday.equals(begun)) shown = m;
		}
		assertNotNull(shown);
		assertEquals("1200", shown.meditationsum);
	}

	/** In meditation mode the members tab opens too. */
	@Test
	// a start of its own: the app keeps its run (the tab screen's task, the friend list loaded) in statics
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void membersTabOpensInMeditationMode() throws Exception {
		IMService.isMeditation = true;
		Host.start();
		MultiPurposeTab tabs = Host.login("calmview1", "secret1");
		Init.tabHost.setCurrentTab(1);
		assertTrue(tabs.getLocalActivityManager().getCurrentActivity() instanceof MemberList);
	}
}
