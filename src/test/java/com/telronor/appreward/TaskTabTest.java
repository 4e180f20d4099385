/*
 * Drives the task tab against the test server that AppTestBase starts: its offer rows, the daily
 * check-in screen, and the invite code screen. Points are added with server.credit(uid, points). A
 * second user logged in through RawClient supplies a friend's invite code or enters the main
 * user's code. Each test opens screens by tapping task rows with tapRow and then waits for pushed
 * updates, toasts or dialogs.
 */
package com.telronor.appreward;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.telronor.appreward.adsdk.SdkBase;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;


/** The task tab's offers, check-in and invite codes, against stubs/. */
public class TaskTabTest extends AppTestBase {

	/**
	 * An SdkBase that appends the name of each callback to calls, so a test can read which
	 * lifecycle events the tab forwarded to a row and in what order.
	 */
	static class RecordingSdk extends SdkBase {
		String calls = "";
		@Override public void onClick() { calls += "click "; }
		@Override public void onResume() { calls += "resume "; }
		@Override public void onPause() { calls += "pause "; }
		@Override public void onDestroy() { calls += "destroy "; }
		@Override public void onStart() { calls += "start "; }
		@Override public void onStop() { calls += "stop "; }
	}

	String title(TabTaskActivity.TaskListAdapter a, int i) {
		// Builds row i's view with no parent view and reads its title text.
		return ((TextView) a.getView(i, null, null).findViewById(R.id.tltitle)).getText().toString();
	}

	/** Taps row i of the task list and returns the screen it starts. */
	Intent tapRow(int i) {
		// The row is clicked with its own view, position i and id i. idle() runs the click's
		// queued work before nextStarted() reads what it launched, which is null when nothing
		// started.
		ListView list = tab(0).findViewById(R.id.listcont);
		list.performItemClick(TabTaskActivity.mSdkAdapter.getView(i, null, list), i, i);
		idle();
		return nextStarted();
	}

	@Test
	public void offerRowsFollowTheDataAndTheBanList() throws Exception {
		startApp("adsban=cp");
		TabTaskActivity.TaskListAdapter rows = TabTaskActivity.mSdkAdapter;
		// The "adsban=cp" setting reaches the app only through the login reply. The list was built
		// before that reply, so the cp row is still shown. Tapping it starts nothing and shows the
		// not-available toast.
		assertEquals(3, rows.getCount()); // built before the login brought the ban
		assertEquals("Watch a campaign #cp", title(rows, 0));
		assertEquals("Daily check-in", title(rows, 1));
		assertEquals(null, tapRow(0));
		assertEquals(main.getString(R.string.task_not_available), toast());
		assertEquals(InputInviteCodeActivity.class.getName(), tapRow(2).getComponent().getClassName());

		// Row 1's SDK object is swapped for the recorder. The tap forwards "click", and the main
		// screen's pause and resume are passed on in that order. Destroying the screen forwards
		// "destroy" last.
		RecordingSdk sdk = new RecordingSdk();
		rows.mData.get(1).sdkInst = sdk;
		tapRow(1);
		mainCtl.pause().resume();
		assertEquals("click pause resume ", sdk.calls);
		mainCtl.pause().stop().destroy();
		assertTrue(sdk.calls.endsWith("destroy "));

		// A TabTaskActivity created once the ban is known replaces the static mSdkAdapter and
		// leaves out the cp row, so check-in moves to index 0.
		Robolectric.buildActivity(TabTaskActivity.class).setup().get();
		assertEquals(2, TabTaskActivity.mSdkAdapter.getCount());
		assertEquals("Daily check-in", title(TabTaskActivity.mSdkAdapter, 0));
	}

	@Test
	public void creditedPointsArePushedAndTipped() throws Exception {
		startApp();
		// credit makes the server push the new total to the connected app. The points view,
		// DataCenter and a toast are each expected to show 50.
		server.credit(1, 50);
		waitFor(() -> ((TextView) main.findViewById(R.id.points)).getText().toString().equals("50"));
		assertEquals(50, DataCenter.inst().mUserInfo.totalPoints);
		waitFor(() -> toast().equals("You got 50 points!"));
	}

	@Test
	public void dailyCheckIn() throws Exception {
		startApp();
		DailySignInActivity sign = Robolectric.buildActivity(DailySignInActivity.class, tapRow(1)).setup().get();
		TextView title = sign.findViewById(R.id.daily_rewards_tips);
		// At 0 points, the screen offers 5 points. Clicking disables the button at once. The
		// server's refusal says 100 more points are needed, and the dialog's positive button moves
		// the main screen to tab 2.
		assertEquals("Check in now for 5 points", title.getText().toString());
		Button btn = sign.findViewById(R.id.btncheckin);
		btn.performClick();
		assertFalse(btn.isEnabled());
		waitForDialog("You need 100 more points to check in.");
		pressDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals(2, ((TabHost) main.findViewById(R.id.tabHost)).getCurrentTab());

		// With 100 points, a second check-in gives 5, so 100 + 5 = 105, and announces 10 for the
		// next day. Confirming closes the screen. A further click the same day gives the
		// already-checked toast.
		server.credit(1, 100);
		waitFor(() -> DataCenter.inst().mUserInfo.totalPoints == 100);
		sign = Robolectric.buildActivity(DailySignInActivity.class).setup().get();
		sign.findViewById(R.id.btncheckin).performClick();
		waitForDialog("You got 5 points! Next check-in: 10 points");
		assertEquals("105", ((TextView) main.findViewById(R.id.points)).getText().toString());
		assertTrue(((TextView) sign.findViewById(R.id.daily_rewards_tips)).getText().toString().endsWith("left today. Next reward: 10 points"));
		pressDialog(DialogInterface.BUTTON_POSITIVE);
		assertTrue(sign.isFinishing());

		sign.findViewById(R.id.btncheckin).performClick();
		waitFor(() -> toast().equals(main.getString(R.string.daily_reward_tip_already_checked)));
	}

	@Test
	public void enterAnInviteCode() throws Exception {
		startApp();
		// Block 4 of the login reply is [inved, invcnt, invid], so index 2 is the friend's invite
		// code.
		String friendCode = new RawClient().login("friend").getJSONArray("res").getJSONArray(4).getString(2);
		InputInviteCodeActivity input = Robolectric.buildActivity(InputInviteCodeActivity.class, tapRow(2)).setup().get();
		EditText code = input.findViewById(R.id.invite_code_edit);
		// The code field stays disabled and shows the hint until the user has points. The credit
		// of 100 enables it.
		assertFalse(code.isEnabled());
		assertEquals(main.getString(R.string.input_invite_code_hint_desc), ((TextView) input.findViewById(R.id.desc_tips)).getText().toString());
		server.credit(1, 100);
		waitFor(code::isEnabled);

		// A 5-character code and the user's own code are rejected with a dialog that is already
		// showing right after the click. The well-formed unknown "000000" needs a server reply, so
		// the test waits for its dialog.
		code.setText("ABCDE");
		click(input.getWindow().getDecorView(), R.id.button);
		assertEquals(main.getString(R.string.input_invite_code_invalid_code), dialogMessage());
		code.setText(DataCenter.inst().mInviteInfo.invid);
		click(input.getWindow().getDecorView(), R.id.button);
		assertEquals(main.getString(R.string.input_invite_code_invalid_code_self), dialogMessage());
		code.setText("000000");
		click(input.getWindow().getDecorView(), R.id.button);
		waitForDialog(main.getString(R.string.input_invite_code_code_not_exist));

		// The friend's code succeeds. 150 is the 100 credited above plus the invitee bonus. The
		// field is disabled again so that no second code can be entered.
		code.setText(friendCode);
		click(input.getWindow().getDecorView(), R.id.button);
		waitForDialog(main.getString(R.string.input_invite_code_dialog_succ));
		assertEquals(150, DataCenter.inst().mUserInfo.totalPoints);
		assertFalse(code.isEnabled());
		pressDialog(DialogInterface.BUTTON_POSITIVE);
		assertTrue(input.isFinishing());
	}

	@Test
	public void someoneElseUsesMyCode() throws Exception {
		startApp();
		RawClient friend = new RawClient();
		friend.login("friend");
		// When the friend enters this user's code, the server adds 200 to this user and pushes the
		// change. The app is expected to raise invcnt to 1, show the toast and update the Invite
		// tab's points.
		JSONObject reply = friend.call(new JSONObject().put("cmd", "invitecode").put("code", DataCenter.inst().mInviteInfo.invid));
		assertEquals("succ", reply.getJSONArray("res").getString(0));
		waitFor(() -> DataCenter.inst().mInviteInfo.invcnt == 1);
		assertEquals(200, DataCenter.inst().mUserInfo.totalPoints);
		assertEquals(main.getString(R.string.input_invite_code_other_input), toast());
		assertEquals("200", ((TextView) tab(2).findViewById(R.id.text_num_points)).getText().toString());
	}
}
