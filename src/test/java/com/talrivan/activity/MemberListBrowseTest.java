package com.talrivan.activity;

import static com.talrivan.activity.MemberListScreen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.talrivan.Host;
import com.talrivan.R;

/** Job 18: the members tab lists the members after login, pages on with "more" and refreshes when pulled down. */
@RunWith(RobolectricTestRunner.class)
public class MemberListBrowseTest {

	@Test
	public void browseMembersPageAndPullToRefresh() throws Exception {
		Host.start();
		Host.otherMember("mona01");
		Host.otherMember("mona02");
		userWithPhoto("viewer1");
		MemberList members = openMembers("viewer1");
		ListView list = members.getListView();
		String shown = shown(list);
		assertTrue(shown, shown.contains("mona01") && shown.contains("mona02") && !shown.contains("viewer1"));

		// 35 more members: a (default) search shows them 30 at a time, "more" at the foot of the list brings the rest
		for (int i = 10; i < 45; i++) {
			youngWoman("page" + i);
		}
		Dialog search = openSearch(members);
		search.findViewById(R.id.search_friend_ok_button).performClick();
		assertTrue(Members.waitFor(() -> list.getCount() > 30, 30000));
		assertTrue(count(shown(list), "page") >= 25);
		View more = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
		assertTrue(Members.waitFor(() -> more.findViewById(R.id.progressBar1).getVisibility() != View.VISIBLE, 30000));
		more.performClick();
		// the 35 members between the list's header and its "more" row
		assertTrue(Members.waitFor(() -> list.getCount() == list.getHeaderViewsCount() + 35 + list.getFooterViewsCount(), 30000));
		assertEquals(35, count(shown(list), "page"));

		// pulling the list down fetches it again: a member who just came online shows up
		youngWoman("fresh01");
		Host.otherApp("action=login&username=fresh01&password=secret1");
		// the app drops a search that comes while another of its requests runs (CONCURRENT MAX): the user pulls again
		PullToRefreshListView pull = (PullToRefreshListView) members.findViewById(R.id.list);
		int loaded = list.getCount();
		for (int i = 0; i < 3 && list.getCount() <= loaded; i++) {
			Host.waitFor(() -> !pull.isRefreshing(), 30000);
			pull.setRefreshing(true);
			Members.waitFor(() -> list.getCount() > loaded, 10000);
		}
		assertTrue(list.getCount() > loaded);
		assertTrue(shown(list).contains("fresh01"));
	}
}
