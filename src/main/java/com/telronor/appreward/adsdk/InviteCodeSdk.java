package com.telronor.appreward.adsdk;

import android.content.Intent;

import com.telronor.appreward.InputInviteCodeActivity;

/**
 * Task row that opens the screen for entering a friend's invite code.
 */
public class InviteCodeSdk extends SdkBase {
	@Override
	public void onClick() {
		mActivity.startActivity(new Intent(mActivity, InputInviteCodeActivity.class));
	}
}
