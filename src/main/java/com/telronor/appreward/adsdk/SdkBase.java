package com.telronor.appreward.adsdk;

import android.app.Activity;
import android.widget.TextView;

/**
 * One offer row of the task tab (TabTaskActivity). The row's class is named in assets/ads_desc.xml
 * and created by reflection, so every subclass needs a public no-argument constructor. The
 * lifecycle calls come from MainActivity and the task tab; they do nothing unless a subclass needs
 * them.
 */
public abstract class SdkBase {
	protected Activity mActivity;
	protected TextView mStatusView;

	public void init(Activity activity) {
		mActivity = activity;
	}

	/**
	 * The row's status view; the SDK writes its state there.
	 */
	public void setStatusTextView(TextView tv) {
		mStatusView = tv;
	}

	public abstract void onClick();

	public void onResume() {}
	public void onPause() {}
	public void onDestroy() {}
	public void onStart() {}
	public void onStop() {}
}
