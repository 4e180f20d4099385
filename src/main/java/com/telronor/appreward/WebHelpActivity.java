package com.telronor.appreward;

import com.telronor.util.WebJsInterface;

/**
 * Shows the help page, NetHandler.mHelpUrl; its script reaches the app through WebJsInterface,
 * named "Android".
 */
public class WebHelpActivity extends WebViewActivity {
	@Override
	void addInterfaces() {
		mWebView.addJavascriptInterface(new WebJsInterface(this), "Android");
	}

	@Override
	String getUrl() {
		return NetHandler.mHelpUrl;
	}
}
