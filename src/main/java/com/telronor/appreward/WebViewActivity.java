package com.telronor.appreward;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows the page named by the "url" extra (the privacy policy of the info tab).
 */
public class WebViewActivity extends Activity {
	WebView mWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mWebView = new WebView(this);
		mWebView.getSettings().setJavaScriptEnabled(true);
		setContentView(mWebView);
		addInterfaces();
		mWebView.loadUrl(getUrl());
	}

	/**
	 * Script interfaces for the page, added before it loads; none here.
	 */
	void addInterfaces() {
	}

	String getUrl() {
		return getIntent().getStringExtra("url");
	}
}
