// Stand-in for the Persona ad SDK (not the real SDK). See README.md, "stubs/".
package ly.persona.sdk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

/**
 * Full-screen ad: a black container whose contentLayout holds a WebView with the ad page and this
 * activity as its script interface ("persona"). checkReadyBeforeShow runs first; when it does not
 * finish the activity, setupLayout builds the page, and cleanUp undoes it on destroy.
 */
public abstract class BaseAdActivity extends Activity {
    protected BaseAd adModel;
    protected RelativeLayout contentLayout;
    protected WebView webView;
    private boolean laidOut;

    @NonNull
    protected abstract BaseAd getAdModel();
    protected abstract void checkReadyBeforeShow();
    protected abstract void onCloseRequested();
    public abstract void reportClick();
    public abstract void reportFinished();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RelativeLayout adContainer = new RelativeLayout(this);
        adContainer.setBackgroundColor(Color.BLACK);
        contentLayout = new RelativeLayout(this);
        adContainer.addView(contentLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        setContentView(adContainer);
        checkReadyBeforeShow();
        if (!isFinishing()) {
            setupLayout(adContainer, savedInstanceState);
            laidOut = true;
        }
    }

    protected void setupLayout(RelativeLayout adContainer, Bundle savedInstanceState) {
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(this, "persona");
        webView.setWebViewClient(createWebViewClient());
        contentLayout.addView(webView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        webView.loadData(getAdModel().getHtml(), "text/html", "utf-8");
    }

    protected WebViewClient createWebViewClient() {
        return new WebViewClient();
    }

    protected BaseAd.Listener getListener() {
        return getAdModel().getListener();
    }

    public void replay() { webView.reload(); }
    public void closeAd() { onCloseRequested(); }
    public void skipAd() { onCloseRequested(); }
    public void click() { reportClick(); }

    public void doAction(String trackingUrl, String actionUrl) {
        openTrackingUrl(trackingUrl);
        followRedirect(actionUrl);
    }

    protected void openTrackingUrl(String url) { view(url); }
    protected void openStorePage(String appId) { view("market://details?id=" + appId); }
    protected void followRedirect(String url) { view(url); }

    private void view(String url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            Logger.error("no activity for " + url);
        }
    }

    protected void cleanUp() {
        webView.destroy();
    }

    @Override
    protected void onDestroy() {
        if (laidOut)
            cleanUp();
        super.onDestroy();
    }
}
