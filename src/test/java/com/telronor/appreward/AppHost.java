package com.telronor.appreward;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TabWidget;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.RewardServer;

/**
 * The host's part (README: "Run the app"): Robolectric plays the device. Starts the stand-in
 * server of stubs/ on a free loopback port, points NetHandler at it, launches the launcher
 * activity, follows it into MainActivity, waits for the login reply and prints the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
	@Test
	public void run() throws Exception {
		RewardServer server = new RewardServer(RewardServer.loadSettings("port=0"));
		NetHandler.mSvrAddr = NetHandler.mSvrAddrHard = "127.0.0.1";
		NetHandler.mSvrPort = server.getPort();

		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("com.telronor.appreward", LoadingActivity.class.getName());
		LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class, launch).setup().get();
		Intent[] next = new Intent[1];
		AppTestBase.waitFor(() -> (next[0] = shadowOf(loading).getNextStartedActivity()) != null);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
		AppTestBase.waitFor(() -> DataCenter.inst().mUserInfo.uid != 0);

		TabWidget tabs = main.findViewById(android.R.id.tabs);
		StringBuilder titles = new StringBuilder();
		for (int i = 0; i < tabs.getTabCount(); i++)
			titles.append(i == 0 ? "" : " | ").append(((TextView) tabs.getChildTabViewAt(i).findViewById(R.id.title)).getText());
		System.out.println("=== main screen: tabs [" + titles + "], points "
				+ ((TextView) main.findViewById(R.id.points)).getText() + ", user id " + DataCenter.inst().mUserInfo.uid
				+ ", invite code " + DataCenter.inst().mInviteInfo.invid);
		server.stop();
	}
}
