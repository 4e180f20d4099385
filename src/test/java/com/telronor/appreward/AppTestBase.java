package com.telronor.appreward;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import server.RewardServer;

/**
 * Starts the app as its launcher does, against a stand-in server of stubs/ on a free loopback
 * port. NetHandler and its thread live for the whole run, so each test gets a fresh server (and so
 * a new user) and the thread reconnects to it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected RewardServer server;
	protected ActivityController<MainActivity> mainCtl;
	protected MainActivity main;

	/** MainActivity logged in as a new user; the server takes these settings over its file. */
	protected void startApp(String... settings) throws Exception {
		String[] args = new String[settings.length + 2];
		args[0] = "port=0";
		args[1] = "checkin_min=100";
		System.arraycopy(settings, 0, args, 2, settings.length);
		server = new RewardServer(RewardServer.loadSettings(args));
		NetHandler.mSvrAddr = NetHandler.mSvrAddrHard = "127.0.0.1";
		DataCenter.mInst = null;
		mainCtl = Robolectric.buildActivity(MainActivity.class).setup();
		main = mainCtl.get();
		NetHandler.mSvrPort = server.getPort();
		NetHandler.inst().setStopReconnect(false);
		NetHandler.inst().notifyThread();
		waitFor(() -> DataCenter.inst().mUserInfo.uid != 0);
	}

	@After
	public void stopServer() throws Exception {
		if (server != null)
			server.stop();
	}

	/** Runs the main looper until cond holds; the app's replies come from another thread. */
	public static void waitFor(BooleanSupplier cond) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out");
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
