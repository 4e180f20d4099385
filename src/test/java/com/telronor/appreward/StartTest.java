/*
 * Runs the launch flow and the main screen under Robolectric, using AppTestBase's startApp, main,
 * mainCtl, waitFor and idle. The tests check that the loading screen hands over to MainActivity,
 * that the four tabs are built with their real activities, that the loading icon goes away once
 * the first data has arrived, and that MainActivity's timer stops ticking after the activity is
 * destroyed.
 */
package com.telronor.appreward;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Launch and the main screen. */
public class StartTest extends AppTestBase {

	@Test
	public void launchOpensMainAfterAdvertisingIdFails() throws Exception {
		LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
		// next[0] keeps the intent that the polling lambda finds, so the asserts can read it once
		// waitFor returns.
		Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(loading).getNextStartedActivity()) != null);
		assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
		waitFor(loading::isFinishing);
	}

	@Test
	public void mainScreenHasFourTabsAndHidesLoadingIcon() throws Exception {
		startApp();
		TabHost tabs = main.findViewById(R.id.tabHost);
		assertEquals(4, tabs.getTabWidget().getTabCount());
		String[] titles = {"Tasks", "Rewards", "Invite", "Info"};
		for (int i = 0; i < 4; i++)
			assertEquals(titles[i], ((TextView) tabs.getTabWidget().getChildTabViewAt(i).findViewById(R.id.title)).getText().toString());
		// Tab content is expected to come from real TabTaskActivity and TabRewardActivity
		// instances, which RealTabHostShadow lets the TabHost start.
		assertTrue(tabs.getCurrentView().findViewById(R.id.listcont).getContext() instanceof TabTaskActivity);
		tabs.setCurrentTab(1);
		idle();
		assertTrue(tabs.getCurrentView().findViewById(R.id.scrlcont).getContext() instanceof TabRewardActivity);
		assertEquals(View.VISIBLE, main.findViewById(R.id.loading_icon).getVisibility());
		// The loading icon is still visible at first. The test sleeps 1.2 s, then waits for it to
		// become GONE, and expects a new user's points to read "0".
		Thread.sleep(1200);
		waitFor(() -> main.findViewById(R.id.loading_icon).getVisibility() == View.GONE);
		assertEquals("0", ((TextView) main.findViewById(R.id.points)).getText().toString());
	}

	@Test
	public void closedMainScreenStopsTicking() throws Exception {
		startApp();
		int[] ticks = {0};
		main.registerTimer(() -> ticks[0]++);
		waitFor(() -> ticks[0] > 0);
		// The timer has ticked at least once before the activity is destroyed. After that, the
		// count must stay at seen for the next 2.2 s.
		mainCtl.pause().stop().destroy();
		idle();
		int seen = ticks[0];
		Thread.sleep(2200);
		idle();
		assertEquals(seen, ticks[0]);
	}
}
