/*
 * Runs the daily sign-in screen: the button sends a sign-in request through NetHandler, and the
 * reply reaches on_net_package, which is registered with MainActivity as "dailysign". Replies
 * update points and streak data in DataCenter, then show a dialog, or a MainActivity tip while the
 * activity is paused. on_timer runs at creation, after each reply and on MainActivity's timer. It
 * rebuilds the title from DataCenter and grays the button once today is signed.
 */
package com.telronor.appreward;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.telronor.util.GrayWaitButton;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DailySignInActivity extends AppCompatActivity 
	implements View.OnClickListener, NetHandler.NetCmdHandler, MainActivity.TimerHandler {
	/**
	 * Starts true, so a reply that arrives before onResume is shown as a MainActivity tip rather
	 * than as a dialog.
	 */
	boolean mIsPaused = true;
	/**
	 * Copied from DataCenter when the activity is constructed, then replaced by the totals in
	 * sign-in replies and pushed to MainActivity by updateValue.
	 */
	private int mTotalPoints = DataCenter.inst().mUserInfo.totalPoints;
	private int mNextReward = 1;
	GrayWaitButton mUpdateBtnWait;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_daily_sign_in);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		NetHandler.inst().setStat("fore");
		MainActivity.inst().registerHandler("dailysign", this);
		MainActivity.inst().registerTimer(this);
		Button btn = (Button)findViewById(R.id.btncheckin);
		btn.setOnClickListener(this);
		mUpdateBtnWait = new GrayWaitButton(btn);

		on_timer();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mIsPaused = false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		mIsPaused = true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		MainActivity.inst().unregisterTimer(this);
	}

	@Override
	public void onClick(View v) {
		NetHandler handler = NetHandler.inst();
		if (!handler.isConnected()) {
			MainActivity.inst().showTips("not connected to server!");
			return;
		}
		handler.sendDailySign();
		// Grays the button while the request is pending; on_timer later calls update on it.
		mUpdateBtnWait.grayWait();
	}

	/**
	 * Logs the class name of the top activity of the most recent running task and always returns
	 * false.
	 */
	public static boolean dump_activity(Context context) {
		Util.log("start dumping activity..............");
		ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> info = am.getRunningTasks(1);
		if (info != null && info.size() > 0) {
			ActivityManager.RunningTaskInfo task = info.get(0);
			String tn = task.topActivity.getClassName();
			Util.log(tn);
		}
		return false;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void on_net_package(String cmd, JSONArray params, JSONObject obj)
			throws JSONException {

		// params[0] selects the layout: "signed" carries the total and the next reward, "succ"
		// carries the reward, total, streak count and next points, and "notenoughpoints" carries
		// the points still needed. Any other status only refreshes the UI.
		String status = params.getString(0);
		if (status.equals("signed")) {
			mTotalPoints = params.getInt(1);
			mNextReward = params.getInt(2);
			MainActivity.inst().showTips(getString(R.string.daily_reward_tip_already_checked));
		} else if (status.equals("succ")) {
			int reward = params.getInt(1);
			int total = mTotalPoints = params.getInt(2);
			int scnt = params.getInt(3);
			int nextPoints = params.getInt(4);
			
			mNextReward = nextPoints;
			DataCenter.inst().mUserInfo.totalPoints = total;
			// Storing the current UTC time as stime makes DataCenter.isSignedIn true for the rest
			// of this UTC day.
			DataCenter.inst().mSignInInfo.stime = Util.inst().getUTCTime();
			DataCenter.inst().mSignInInfo.scnt = scnt;
			DataCenter.inst().notifyChangesToAll();
			showSignInSuccDialog(reward);
		} else if (status.equals("notenoughpoints")) {
			int needPoints = params.getInt(1);
			showNeedPointsDialog(needPoints);
		}
		updateValue();
	}

	void showSignInSuccDialog(int reward) {
		int np = DataCenter.inst().getNextPoints();
		String msg = String.format(getString(R.string.daily_reward_succ_tips), reward, np);

		if (mIsPaused) {
			MainActivity.inst().showTips(msg);
			return;
		}
		
		new AlertDialog.Builder(this)
		.setTitle(R.string.dialog_info_title)
		.setMessage(msg)
		.setPositiveButton(R.string.dialog_info_btn_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				DailySignInActivity.this.finish();
			}
		}).show();
	}

	void showNeedPointsDialog(int needPoints) {
		String msg = String.format(getString(R.string.daily_reward_dialog_need_points), needPoints);

		if (mIsPaused) {
			MainActivity.inst().showTips(msg);
			return;
		}
		
		new AlertDialog.Builder(this)
		.setTitle(R.string.dialog_error_title)
		.setMessage(msg)
		.setNeutralButton(R.string.daily_reward_dialog_btn_complete_offers, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				DailySignInActivity.this.finish();
				MainActivity.inst().setCurrentTab(0);
			}
		}).setPositiveButton(R.string.daily_reward_dialog_btn_invite, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				DailySignInActivity.this.finish();
				MainActivity.inst().setCurrentTab(2);
			}
		}).show();
	}
	
	void updateValue() {
		MainActivity.inst().setUiPoints(mTotalPoints);
		on_timer();		// update ui
	}
	
	boolean isContinueSignIn() {
		// true if the last sign in was on the previous day
		long cut = Util.inst().getUTCTime();
		long ss = DataCenter.inst().mSignInInfo.stime;
		
		// A streak continues only when the day index (time divided by 86400) of now is exactly one
		// more than that of stime. For example, stime 100000 is day 1 and now 180000 is day 2,
		// giving true; now 260000 is day 3, giving false.
		if (cut / 86400 == ss / 86400 + 1)
			return true;
		
		return false;
	}

	@Override
	public void on_timer() {
		// update time ui
		TextView tv = (TextView)findViewById(R.id.daily_rewards_tips);
		int np = DataCenter.inst().getNextPoints();
		String title = null;
		if (!(DataCenter.inst().isSignedIn())) {
			if (!isContinueSignIn())
				np = 5;
			title = String.format(getString(R.string.daily_reward_title_not_signin), np);
		} else {
			String left = Util.inst().timeLeftInDayStr();			
			title = String.format(getString(R.string.daily_reward_title), left, np);
			// The button stays gray for as long as today counts as signed in, while the title
			// shows the time left in the day.
			mUpdateBtnWait.grayWait();
		}
		tv.setText(title);
		mUpdateBtnWait.update();
	}
}
