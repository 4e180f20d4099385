/*
 * Lets a user enter another user's invite code. The input is checked locally and sent as an
 * "invitecode" JSON command through NetHandler, and the reply comes back to on_net_package,
 * registered with MainActivity under the same name. A success stores the new points, marks the
 * user invited in DataCenter and notifies all observers. That includes this activity, whose
 * onUpdate reruns update_ui and disables the form. Both registrations are replaced with null in
 * onDestroy.
 */
package com.telronor.appreward;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InputInviteCodeActivity extends AppCompatActivity 
									implements View.OnClickListener, 
									NetHandler.NetCmdHandler,
									DataCenter.DataObserver {
	EditText mInviteCode;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_input_invite_code);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		NetHandler.inst().setStat("fore");
		update_ui();
		MainActivity.inst().registerHandler("invitecode", this);
		DataCenter.inst().registerObserver("inputinvitecode", this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// DataCenter skips a null observer, so its notifications no longer reach this destroyed
		// activity.
		MainActivity.inst().registerHandler("invitecode", null);
		DataCenter.inst().registerObserver("inputinvitecode", null);
	}

	/**
	 * Also wires the button listener and looks up mInviteCode, which onClick reads.
	 */
	void update_ui() {
		Button btn = (Button)findViewById(R.id.button);
		btn.setOnClickListener(this);
		mInviteCode = (EditText)findViewById(R.id.invite_code_edit);
		TextView tips = (TextView)findViewById(R.id.desc_tips);
		DataCenter dc = DataCenter.inst();
		// The form stays usable only with at least 100 points and no earlier invite. For example,
		// 99 points shows the description hint, while inved == 1 shows the already-invited hint
		// whatever the points.
		if (dc.mUserInfo.totalPoints < 100 || dc.mInviteInfo.inved == 1) {
			if (dc.mInviteInfo.inved == 1)
				tips.setText(getString(R.string.input_invite_code_hint_inved));
			else
				tips.setText(getString(R.string.input_invite_code_hint_desc));
			btn.setEnabled(false);
			mInviteCode.setEnabled(false);
		} else {
			btn.setEnabled(true);
			mInviteCode.setEnabled(true);
		}
	}

	void showErrorDialog(String msg) {
		new AlertDialog.Builder(this)
		.setTitle(R.string.dialog_error_title)
		.setMessage(msg)
		.setPositiveButton(R.string.dialog_info_btn_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).show();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true without inflating anything gives an empty options menu; the home button
		// is still handled in onOptionsItemSelected.
		return true;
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
	public void onClick(View v) {
		String code = mInviteCode.getText().toString();
		// A code must be exactly six characters, and the user's own invid is rejected before
		// anything is sent.
		if (code.length() != 6) {
			showErrorDialog(getString(R.string.input_invite_code_invalid_code));
			return;
		}
		
		if (code.equals(DataCenter.inst().mInviteInfo.invid)) {
			showErrorDialog(getString(R.string.input_invite_code_invalid_code_self));
			return;
		}
		
		JSONObject json = new JSONObject();
		try {
			json.put("cmd", "invitecode");
			json.put("code", code);
			NetHandler.inst().sendJson(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	void showInputInviteSuccDialog() {
		String msg = getString(R.string.input_invite_code_dialog_succ);
		new AlertDialog.Builder(this)
		.setTitle(R.string.dialog_info_title)
		.setMessage(msg)
		.setPositiveButton(R.string.dialog_info_btn_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				InputInviteCodeActivity.this.finish();
			}
		}).setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				InputInviteCodeActivity.this.finish();
			}
		}).show();
	}

	@Override
	public void on_net_package(String cmd, JSONArray params, JSONObject obj)
			throws JSONException {
		// Unknown statuses are ignored; "succ" carries the new total points at params[1].
		String status = params.getString(0);
		if (status.equals("notexist")) {
			showErrorDialog(getString(R.string.input_invite_code_code_not_exist));
		} else if (status.equals("invalid")) {
			showErrorDialog(getString(R.string.input_invite_code_invalid_code));
		} else if (status.equals("succ")) {
			int totalPoints = params.getInt(1);
			DataCenter.inst().mUserInfo.totalPoints = totalPoints;
			DataCenter.inst().mInviteInfo.inved = 1;
			DataCenter.inst().notifyChangesToAll();
			showInputInviteSuccDialog();
		}
	}

	@Override
	public void onUpdate(DataCenter t) {
		update_ui();
	}
}
