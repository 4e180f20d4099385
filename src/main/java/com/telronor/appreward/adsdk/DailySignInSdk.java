package com.telronor.appreward.adsdk;

import android.content.Intent;

import com.telronor.appreward.DailySignInActivity;

/**
 * Task row that opens the daily check-in screen.
 */
public class DailySignInSdk extends SdkBase {
	@Override
	public void onClick() {
		mActivity.startActivity(new Intent(mActivity, DailySignInActivity.class));
	}
}
