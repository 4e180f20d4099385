/*
 * Disables a button for a wait period: grayWait disables it and sets the remaining time, and each
 * update subtracts elapsed time and re-enables the button once that time reaches zero.
 */
package com.telronor.util;

import android.widget.Button;

public class GrayWaitButton {
	Button mBtn;
	int mWaitTime;
	boolean mCalled;
	public GrayWaitButton(Button btn) {
		mWaitTime = 0;
		mCalled = true;
		mBtn = btn;
	}

	public void update(int elapsed) {
		if (mCalled) return;
		
		mWaitTime -= elapsed;
		if (mWaitTime <= 0) {
			mBtn.setEnabled(true);
			mCalled = true;
		}
	}
	
	public void grayWait(int time) {
		mWaitTime = time;
		mBtn.setEnabled(false);
		mCalled = false;
	}
	
	public void grayWait() {grayWait(5000);}
	/**
	 * With the default one-second tick, the default 5000 ms wait re-enables the button on the
	 * fifth call.
	 */
	public void update() {update(1000);}
}
