package com.telronor.appreward.adsdk;

import android.app.Activity;
import android.widget.TextView;

import ly.persona.sdk.CampaignAd;
import ly.persona.sdk.model.PersonaError;

/**
 * Task row for a rewarded campaign of the ad SDK: loaded when the row is created, shown
 * (CampaignPlayableActivity) on click. Its status view shows whether an ad is ready.
 */
public class CampaignSdk extends SdkBase implements CampaignAd.Listener {
	CampaignAd mAd;
	String mStatus = "";

	@Override
	public void init(Activity activity) {
		super.init(activity);
		mAd = new CampaignAd("tasks", true);
		mAd.setListener(this);
		mAd.load();
	}

	@Override
	public void setStatusTextView(TextView tv) {
		super.setStatusTextView(tv);
		tv.setText(mStatus);
	}

	@Override
	public void onClick() {
		if (!mAd.isReady())
			mAd.load();
		mAd.show(mActivity);
	}

	@Override
	public void onAdLoaded() {
		setStatus("ready");
	}

	@Override
	public void onAdFailed(PersonaError error) {
		setStatus(error.getMessage());
	}

	void setStatus(String s) {
		mStatus = s;
		if (mStatusView != null)
			mStatusView.setText(s);
	}
}
