/*
 * Exposes methods to a WebView page's JavaScript; only methods marked @JavascriptInterface are
 * callable from the page. They let the page show a toast, read the unique id from Util, and open a
 * URL in an external app.
 */
package com.telronor.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.telronor.appreward.Util;

public class WebJsInterface {
    Context mContext;

    /** Instantiate the interface and set the context */
    public WebJsInterface(Context c) {
        mContext = c;
    }

    /** Show a toast from the web page */
    @JavascriptInterface
    public void showToast(String toast) {
        Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
    }

    @JavascriptInterface
    public String getUid() {return Util.inst().getUniqueId();}
    
    @JavascriptInterface
    public void openUrl(String url) {
    	try {
	    	// Builds a VIEW intent in the BROWSABLE category and clears both component and
	    	// selector, so the target is chosen only by action, data and category. If no activity
	    	// handles it, a toast is shown instead of the exception propagating.
	    	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	    	intent.addCategory(Intent.CATEGORY_BROWSABLE);
	    	intent.setComponent(null);
	    	intent.setSelector(null);
	    	mContext.startActivity(intent);
        } catch (android.content.ActivityNotFoundException e) {
            showToast("No application can handle this request."
                    + " Please install a webbrowser");
            e.printStackTrace();
       }
    }
}
