/*
 * Shows a campaign ad inside BaseAdActivity's web content, with an overlay in the top-right corner
 * holding a close button, a countdown number and a progress ring. setupLayout builds the overlay,
 * hides close, applies the requested orientation, reports the impression start and starts a
 * countdown of 30 seconds for rewarded ads or 5 otherwise; the timer's onFinish reveals the close
 * button. The page's JavaScript can call several overrides to report clicks, completion, skip or
 * close. Lifecycle callbacks pause and resume the timer, and for video ads every countdown method
 * returns early.
 */
package ly.persona.sdk;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import ly.persona.sdk.model.PersonaError;
import ly.persona.sdk.util.ActivityUtil;
import ly.persona.sdk.util.PausableCountDownTimer;
import ly.persona.sdk.util.UrlUtil;
import ly.persona.sdk.widget.CircularProgressView;

public class CampaignPlayableActivity extends BaseAdActivity {
    /**
     * Countdown lengths in seconds: the first applies to rewarded ads and skipDuration to all
     * others, as chosen in startCountdown.
     */
    protected final int rewardedDuration = 30;
    protected final int skipDuration = 5;
    protected final int minProgress = 0;
    protected final int noOrientation = -1;

    @VisibleForTesting
    protected ImageView closeButton;
    protected TextView countdownText;
    protected CircularProgressView progressView;
    protected int progressWidth;
    protected int progressHeight;
    protected float density;

    /**
     * Routes clicks through onCloseClicked so subclasses can change what closing does.
     */
    private View.OnClickListener closeListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            onCloseClicked();
        }
    };

    @NonNull
    @Override
    protected BaseAd getAdModel() {
        return getCampaignAd();
    }

    @Override
    @JavascriptInterface
    public void replay() {
        super.replay();
    }

    @Override
    @JavascriptInterface
    public void closeAd() {
        super.closeAd();
    }

    @Override
    @JavascriptInterface
    @Deprecated
    public void doAction(String trackingUrl, String actionUrl) {
        super.doAction(trackingUrl, actionUrl);
    }

    @Override
    @JavascriptInterface
    @Deprecated
    public void click() {
        super.click();
    }

    @Override
    @JavascriptInterface
    public void skipAd() {
        super.skipAd();
    }

    /**
     * Order matters: initSizes must run before addOverlayViews because the ring's size and
     * thickness come from density, and the views must exist before setCloseVisible and
     * startImpression use them.
     */
    @Override
    protected void setupLayout(RelativeLayout adContainer, Bundle savedInstanceState) {
        super.setupLayout(adContainer, savedInstanceState);
        initSizes();
        addOverlayViews(adContainer);
        setCloseVisible(false);
        applyOrientation();
        startImpression();
        getCampaignAd().onActivityStarted();
    }

    /**
     * A missing "ort" extra leaves orientation unchanged; an unrecognised value falls back to the
     * "currentOrt" extra, or to sensor orientation when that is also absent.
     */
    protected void applyOrientation() {
        String ort = getIntent().getStringExtra("ort");
        if (ort != null) {
            switch (ort) {
                case "all":
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    break;
                case "portrait":
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;
                case "landscape":
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    break;
                default:
                    setRequestedOrientation(getIntent().getIntExtra("currentOrt", ActivityInfo.SCREEN_ORIENTATION_SENSOR));
            }
        }
    }

    /**
     * Example: a 1080x1920 screen at density 3 is 2.25 by 4.0 inches, about 4.59 inches diagonal,
     * so density stays 3 and the ring is 81 px. A 1600x2560 screen at density 2 is 5 by 8 inches,
     * about 9.43 inches, so density becomes 4 and the ring is 108 px.
     */
    protected void initSizes() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        double widthInches = metrics.widthPixels / (double) (metrics.density * 160);
        double heightInches = metrics.heightPixels / (double) (metrics.density * 160);
        double screenInches = Math.sqrt(Math.pow(widthInches, 2) + Math.pow(heightInches, 2));
        density = getResources().getDisplayMetrics().density;
        if (screenInches > 6.0) {
            density *= 2;
        }
        progressWidth = (int) (27 * density);
        progressHeight = (int) (27 * density);
    }

    /**
     * All three views are centered in a single wrap-content overlay pinned to the container's
     * top-right, so they share one spot and visibility decides which one shows; the 15 margins are
     * raw pixels.
     */
    protected void addOverlayViews(RelativeLayout adContainer) {
        RelativeLayout overlay = new RelativeLayout(getApplicationContext());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.setMargins(0, 15, 15, 0);

        RelativeLayout.LayoutParams centerParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        centerParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        closeButton = new ImageView(getApplicationContext());
        closeButton.setImageResource(R.drawable.close);
        closeButton.setBackgroundResource(R.drawable.close);
        closeButton.setOnClickListener(closeListener);
        closeButton.setVisibility(View.VISIBLE);
        overlay.addView(closeButton, centerParams);

        countdownText = new TextView(getApplicationContext());
        countdownText.setBackgroundColor(Color.TRANSPARENT);
        countdownText.setTextColor(Color.WHITE);
        countdownText.setShadowLayer(1.5f, -1, 1, Color.LTGRAY);
        countdownText.setText(String.valueOf(skipDuration));
        countdownText.setVisibility(View.GONE);
        overlay.addView(countdownText, centerParams);

        progressView = new CircularProgressView(getApplicationContext());
        RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(progressWidth,
                progressHeight);
        progressParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        overlay.addView(progressView, progressParams);
        progressView.setIndeterminate(false);
        progressView.setColor(Color.WHITE);
        // Truncates to whole pixels with a minimum of 1, so density 0.5 gives 0 and is raised to
        // 1.
        final int thickness = (int) (1.7 * density);
        progressView.setThickness((thickness < 1) ? 1 : thickness);

        adContainer.addView(overlay, params);
    }

    /**
     * Disables as well as hides, so a hidden close button cannot trigger closeAd.
     */
    @VisibleForTesting
    protected void setCloseVisible(boolean isVisible) {
        int visibility = isVisible ? View.VISIBLE : View.GONE;
        closeButton.setVisibility(visibility);
        closeButton.setEnabled(isVisible);
    }

    protected void onCloseClicked() {
        closeAd();
    }

    /**
     * If the ad has not been loaded, the listener gets error code 1 and the activity finishes
     * before showing anything.
     */
    @Override
    protected void checkReadyBeforeShow() {
        if (!getCampaignAd().isReady()) {
            if (getListener() != null) {
                getListener().onAdFailed(PersonaError.create(1, "Use load() first before show()"));
            }
            Logger.error("Use load() first before show()");
            finish();
        }
    }

    /**
     * Fetches the ad by the "CampaignAd" intent extra on first use and caches it in adModel, so
     * later calls return the same object.
     */
    @NonNull
    protected CampaignAd getCampaignAd() {
        if (adModel == null) {
            adModel = CampaignAd.get(getIntent().getStringExtra("CampaignAd"));
        }
        //noinspection ConstantConditions
        return (CampaignAd) adModel;
    }

    protected void startImpression() {
        getCampaignAd().reportImpressionStarted(getCampaignAd().getImpressionId());
        startCountdown();
    }

    /**
     * Reports the click with the current impression id and opens the tracking URL; it also opens
     * the store page when the ad has an Android app id.
     */
    @JavascriptInterface
    @Override
    public void reportClick() {
        getCampaignAd().reportAdClicked(getCampaignAd().getImpressionId());
        openTrackingUrl(getCampaignAd().getTrackingUrl());
        if (hasAndroidAppId())
            openStorePage(getCampaignAd().getAndroidAppId());
    }

    /**
     * stopCountdown forces onFinish, so a finished playable shows its close button at once.
     */
    @Override
    @JavascriptInterface
    public void reportFinished() {
        getCampaignAd().reportImpressionFinished(getCampaignAd().getImpressionId());
        stopCountdown();
    }

    /**
     * Redirect URLs are always consumed and are followed only when the ad has no app id and the
     * activity is not finishing; every other URL gets default WebView handling.
     */
    @Override
    protected WebViewClient createWebViewClient() {
        return new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String s) {
                Logger.debug("RedirectUrl: " + s);
                if (UrlUtil.isRedirectUrl(s)) {
                    if (hasAndroidAppId()) {
                        Logger.debug("Redirecting finished");
                    } else if (ActivityUtil.isFinishing(CampaignPlayableActivity.this)) {
                        Logger.debug("Activity is Finishing, Redirecting finished");
                    } else {
                        followRedirect(s);
                    }
                    return true;
                } else
                    return super.shouldOverrideUrlLoading(view, s);
            }
        };
    }

    private boolean hasAndroidAppId() {
        return !TextUtils.isEmpty(getCampaignAd().getAndroidAppId());
    }

    @Override
    protected void onCloseRequested() {
        finish();
    }

    /**
     * Removes the web content before base cleanup, then stops the timer.
     */
    @Override
    protected void cleanUp() {
        contentLayout.removeAllViews();
        super.cleanUp();
        stopCountdown();
    }

    /**
     * Back closes a non-rewarded ad at any time, but a rewarded ad only once its close button is
     * visible; otherwise the press is ignored.
     */
    @Override
    public void onBackPressed() {
        if (!getCampaignAd().isRewarded() || (closeButton.getVisibility() == View.VISIBLE && getCampaignAd().isRewarded())) {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumeCountdown();
    }

    @Override
    protected void onPause() {
        super.onPause();
        pauseCountdown();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        CampaignAd ad = getCampaignAd();
        if (ad != null) {
            ad.onActivityFinished();
        }
    }

    /**
     * Pausing while the activity is hidden keeps the countdown from running out in the background.
     */
    protected void pauseCountdown() {
        if (getCampaignAd().isVideo()) {
            return;
        }
        countdownTimer.pause();
    }

    protected void resumeCountdown() {
        if (getCampaignAd().isVideo()) {
            return;
        }
        // Resumes only a paused timer, so the first onResume after startCountdown leaves the
        // already running timer alone.
        if (countdownTimer.isPaused()) {
            countdownTimer.resume();
        }
    }

    private PausableCountDownTimer countdownTimer = new PausableCountDownTimer() {
        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division truncates, so 4999 ms left shows 4 and sets the ring to 4 out of a
            // maximum equal to the duration.
            int secondsLeft = (int) (millisUntilFinished / 1000);
            countdownText.setText(String.valueOf(secondsLeft));
            progressView.setProgress(secondsLeft);
        }

        @Override
        public void onFinish() {
            // Besides the timer's own finish, stopCountdown calls this directly, so every stop
            // ends with the ring and number hidden and close shown and enabled.
            progressView.setVisibility(View.GONE);
            setCloseVisible(true);
            countdownText.setVisibility(View.GONE);

        }
    };

    /**
     * stopCountdown called from the UI thread runs at once and shows the close button, so the next
     * step hides it again before the ring is set full and the timer restarts.
     */
    protected void startCountdown() {
        if (getCampaignAd().isVideo()) {
            return;
        }
        stopCountdown();
        closeButton.setVisibility(View.GONE);
        progressView.setVisibility(View.VISIBLE);
        countdownText.setVisibility(View.VISIBLE);

        int duration = getCampaignAd().isRewarded() ? rewardedDuration : skipDuration;
        progressView.setMaxProgress(duration);
        progressView.setProgress(progressView.getMaxProgress());
        countdownTimer.setDuration(TimeUnit.SECONDS.toMillis(duration));
        countdownTimer.start();
    }

    private void stopCountdown() {
        if (getCampaignAd().isVideo()) {
            return;
        }
        // Runs on the UI thread because JavaScript callers such as reportFinished arrive off it,
        // and onFinish is called explicitly after cancel so stopping always reaches the
        // close-visible state.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                countdownTimer.cancel();
                countdownTimer.onFinish();
            }
        });
    }
}
