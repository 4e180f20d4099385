/*
 * Drives the app against a RewardServer that AppTestBase.startApp creates for each test. It checks
 * login, packet framing, reconnection, kicks, the rate-us dialog and the version check from the
 * outside. Tests change what the app sees in three ways: through the server (credit, settings),
 * through RawClient as a second client, or by calling main.handleMessage directly. They then wait
 * on the main looper, because replies arrive on NetHandler's thread. Two tests skip startApp and
 * point NetHandler at a bare ServerSocket or at a closed port instead.
 */
package com.telronor.appreward;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Login, resume, lost server, kick, rate-us and the version check, against stubs/. */
public class ConnectionTest extends AppTestBase {

	@Test
	public void loginFillsDataCenterAndEveryScreen() throws Exception {
		// The sig and adsban overrides come back in the login reply. "yy" is one of the
		// comma-separated adsban entries, so isAdsBanned("yy") holds.
		startApp("sig=s1", "adsban=xx,yy");
		DataCenter dc = DataCenter.inst();
		assertEquals(1, dc.mUserInfo.uid);
		assertEquals("US", dc.mPayInfo.country);
		assertEquals(1001, dc.mVersionInfo.version);
		assertEquals("s1", dc.mMiscInfo.sig);
		assertTrue(dc.isAdsBanned("yy"));
		// The credit reaches the app as a server push, so the points view is polled with waitFor
		// rather than asserted at once.
		server.credit(1, 300);
		waitFor(() -> ((TextView) main.findViewById(R.id.points)).getText().toString().equals("300"));
		assertEquals(dc.mInviteInfo.invid, ((TextView) tab(2).findViewById(R.id.text_invcode)).getText().toString());
		assertEquals("", ((EditText) tab(3).findViewById(R.id.info_email)).getText().toString());
	}

	@Test
	public void splitOrJoinedPacketsKeepTheirFramingWithMultibyteText() throws Exception {
		// No MainActivity is built here, so Util is given its context by hand before NetHandler
		// starts.
		Util.inst().init(RuntimeEnvironment.getApplication());
		List<JSONObject> got = new ArrayList<>();
		try (ServerSocket fake = new ServerSocket(0)) {
			NetHandler.mSvrAddr = NetHandler.mSvrAddrHard = "127.0.0.1";
			NetHandler.mSvrPort = fake.getLocalPort();
			NetHandler nh = NetHandler.inst();
			// Collects only what == 0 messages, which carry the decoded JSON packets.
			nh.setHandler(new Handler(Looper.getMainLooper(), m -> m.what == 0 && got.add((JSONObject) m.obj)));
			nh.setStopReconnect(false);
			nh.notifyThread();
			Socket app = fake.accept();
			DataInputStream login = new DataInputStream(app.getInputStream());
			// Discards the first frame the app sends after it connects: an unsigned 2-byte length,
			// then that many bytes.
			login.readFully(new byte[login.readUnsignedShort()]);
			ByteArrayOutputStream two = new ByteArrayOutputStream();
			// Each frame is an unsigned short byte length followed by the UTF-8 body. In the first
			// body "ë" takes two bytes, so it is 24 chars but 25 bytes, and the whole buffer is
			// 2+25+2+11 = 40 bytes.
			for (String p : new String[] {"{\"cmd\":\"a\",\"name\":\"Zoë\"}", "{\"cmd\":\"b\"}"}) {
				byte[] b = p.getBytes(StandardCharsets.UTF_8);
				new DataOutputStream(two).writeShort(b.length);
				two.write(b);
			}
			byte[] all = two.toByteArray();
			// The first 9 bytes end inside frame one (2 length bytes plus 7 of its 25 body bytes).
			// The remaining 31 bytes join the end of frame one to all of frame two, so the reader
			// must buffer across reads and also split one read into two packets.
			app.getOutputStream().write(all, 0, 9);
			Thread.sleep(200);
			app.getOutputStream().write(all, 9, all.length - 9);
			waitFor(() -> got.size() == 2);
			assertEquals("Zoë", got.get(0).getString("name"));
			app.close();
		}
	}

	@Test
	public void wrongSignatureShowsLoginErrorAndStopsReconnecting() throws Exception {
		startApp();
		// "bad" is not Util.signature("x"), so the server answers authfail. Passing that reply to
		// handleMessage as message 0 must show the login-fail dialog and turn reconnecting off.
		JSONObject reply = new RawClient().call(new JSONObject().put("cmd", "alogin").put("uname", "x").put("upass", "bad"));
		assertEquals("authfail", reply.getJSONArray("res").getString(0));
		main.handleMessage(Message.obtain(null, 0, reply));
		assertEquals(main.getString(R.string.app_login_fail), dialogMessage());
		assertTrue(NetHandler.inst().mbStopReconnect);
	}

	@Test
	public void forcedUpgradeLeadsToTheMarket() throws Exception {
		startApp("force=1");
		waitForDialog(main.getString(R.string.upgrade_force_tip_text));
		pressDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals("market://details?id=com.telronor.appreward", nextStarted().getDataString());
	}

	@Test
	public void resumeFromBackgroundQueriesPoints() throws Exception {
		startApp();
		// Points are set to 7 so that the query sent on resume visibly resets them to the server's
		// 0.
		DataCenter.inst().mUserInfo.totalPoints = 7;
		mainCtl.pause();
		assertFalse(NetHandler.inst().isForground());
		mainCtl.resume();
		waitFor(() -> DataCenter.inst().mUserInfo.totalPoints == 0);
		assertEquals(main.getString(R.string.tips_points_updated), toast());
	}

	@Test
	public void lostServerShowsTipsThenTheMaintenanceDialog() throws Exception {
		startApp();
		// Losing the server first shows only a toast. The maintenance dialog waits until at least
		// 4 reconnects, and 15 s are allowed for that.
		server.stop();
		String tip = main.getString(R.string.net_stat_cannot_connect_svr);
		waitFor(() -> toast().equals(tip));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		waitFor(() -> NetHandler.inst().getReconnectCount() >= 4, 15000);
		waitForDialog(main.getString(R.string.net_stat_svr_maintain));
	}

	@Test
	public void serverDownBeforeAnyScreenListensKeepsRetrying() throws Exception {
		// The port is bound and then closed, so nothing listens on it. A NetHandler with no screen
		// attached must still count failed attempts. Retrying is switched off afterwards.
		ServerSocket closed = new ServerSocket(0);
		NetHandler.mSvrAddr = NetHandler.mSvrAddrHard = "127.0.0.1";
		NetHandler.mSvrPort = closed.getLocalPort();
		closed.close();
		NetHandler nh = new NetHandler();
		waitFor(() -> nh.getReconnectCount() > 0);
		nh.setStopReconnect(true);
	}

	@Test
	public void twoMinutesInBackgroundDropTheConnection() throws Exception {
		startApp();
		NetHandler nh = NetHandler.inst();
		nh.setStat("back");
		// In the "back" state, 120 checks leave the connection up; the 121st check drops it.
		for (int i = 0; i < 120; i++)
			nh.check_background_disconnect();
		assertTrue(nh.isConnected());
		nh.check_background_disconnect();
		assertFalse(nh.isConnected());
	}

	@Test
	public void secondLoginOfTheSameUserKicksTheApp() throws Exception {
		startApp();
		// Logging in again with the app's own id and a valid signature makes the server kick the
		// app.
		new RawClient().login(Util.inst().getUniqueId());
		waitForDialog(main.getString(R.string.app_svr_kick));
		assertTrue(NetHandler.inst().mbStopReconnect);
	}

	@Test
	public void rateDialogOnTheFifthResumeWithEnoughPoints() throws Exception {
		startApp();
		server.credit(1, 1000);
		waitFor(() -> DataCenter.inst().mUserInfo.totalPoints == 1000);
		// Each pass is one more resume in front, so the dialog appears on the fifth. After the
		// rate button is pressed, a further resume shows no dialog.
		for (int i = 2; i <= 5; i++) { // the launch was the first resume in front
			assertEquals("", dialogMessage());
			mainCtl.pause();
			NetHandler.inst().setStat("fore"); // as a screen opened over the main one does
			mainCtl.resume();
		}
		assertEquals(main.getString(R.string.dialog_msg_rate_us), dialogMessage());
		pressDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals("market://details?id=com.telronor.appreward", nextStarted().getDataString());
		mainCtl.pause();
		NetHandler.inst().setStat("fore");
		mainCtl.resume();
		assertEquals("", dialogMessage());
	}

	@Test
	public void checkForUpdatesOffersANewerVersionOnly() throws Exception {
		// The server keeps this same Properties object, so its version starts at the app's 1001
		// and the first check reports no update. Raising ver to 1002 mid-test makes the next check
		// offer the market page.
		startApp();
		View info = tab(3);
		click(info, R.id.btn_check_updates);
		waitForDialog(main.getString(R.string.upgrade_tip_no_need_text));
		pressDialog(DialogInterface.BUTTON_POSITIVE);
		settings.setProperty("ver", "1002");
		click(info, R.id.btn_check_updates);
		waitForDialog(main.getString(R.string.upgrade_tip_text));
		pressDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals("market://details?id=com.telronor.appreward", nextStarted().getDataString());
	}
}
