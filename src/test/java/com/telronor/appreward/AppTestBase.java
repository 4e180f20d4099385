package com.telronor.appreward;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TabHost;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.RewardServer;

/**
 * Starts the app as its launcher does, against a stand-in server of stubs/ on a free loopback
 * port. NetHandler and its thread live for the whole run, so each test gets a fresh server (and so
 * a new user) and the thread reconnects to it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected RewardServer server;
	protected Properties settings;
	protected ActivityController<MainActivity> mainCtl;
	protected MainActivity main;

	/** MainActivity logged in as a new user; the server takes these settings over its file. */
	protected void startApp(String... overrides) throws Exception {
		String[] args = new String[overrides.length + 2];
		args[0] = "port=0";
		args[1] = "checkin_min=100";
		System.arraycopy(overrides, 0, args, 2, overrides.length);
		settings = RewardServer.loadSettings(args);
		server = new RewardServer(settings);
		NetHandler.mSvrAddr = NetHandler.mSvrAddrHard = "127.0.0.1";
		DataCenter.mInst = null;
		if (MainActivity.inst() != null)
			NetHandler.inst().setStat("fore"); // as in a new process
		mainCtl = Robolectric.buildActivity(MainActivity.class).setup();
		main = mainCtl.get();
		NetHandler.mSvrPort = server.getPort();
		NetHandler.inst().setStopReconnect(false);
		NetHandler.inst().notifyThread();
		waitFor(() -> DataCenter.inst().mUserInfo.uid != 0);
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
	}

	@After
	public void stopServer() throws Exception {
		if (server != null)
			server.stop();
	}

	/** Runs the main looper until cond holds; the app's replies come from another thread. */
	public static void waitFor(BooleanSupplier cond) throws InterruptedException {
		waitFor(cond, 10000);
	}

	public static void waitFor(BooleanSupplier cond, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out");
			Thread.sleep(20);
			idle();
		}
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Shows tab i of the main screen and returns its content. */
	protected View tab(int i) {
		TabHost tabs = main.findViewById(R.id.tabHost);
		tabs.setCurrentTab(i);
		idle();
		return tabs.getCurrentView();
	}

	protected void click(View root, int id) {
		root.findViewById(id).performClick();
		idle();
	}

	/** The message of the latest dialog once one with that message is showing. */
	protected static String waitForDialog(String message) throws InterruptedException {
		waitFor(() -> dialogMessage().equals(message));
		return message;
	}

	protected static String dialogMessage() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d == null || !d.isShowing() ? "" : shadowOf(d).getMessage().toString();
	}

	protected static void pressDialog(int which) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		idle();
	}

	protected static String toast() {
		return String.valueOf(ShadowToast.getTextOfLatestToast());
	}

	protected static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Another client of the stand-in server, speaking the app's protocol. */
	protected class RawClient {
		final Socket socket = new Socket("127.0.0.1", server.getPort());
		final DataInputStream in = new DataInputStream(socket.getInputStream());
		final DataOutputStream out = new DataOutputStream(socket.getOutputStream());

		RawClient() throws Exception {
		}

		JSONObject call(JSONObject req) throws Exception {
			byte[] b = req.toString().getBytes(StandardCharsets.UTF_8);
			out.writeShort(b.length);
			out.write(b);
			return read();
		}

		JSONObject read() throws Exception {
			byte[] b = new byte[in.readUnsignedShort()];
			in.readFully(b);
			return new JSONObject(new String(b, StandardCharsets.UTF_8));
		}

		JSONObject login(String uname) throws Exception {
			return call(new JSONObject().put("cmd", "alogin").put("uname", uname)
					.put("upass", Util.signature(uname)).put("dname", "test").put("ver", 1001));
		}
	}
}
