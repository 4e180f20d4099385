/*
 * Tests the campaign ad screen under Robolectric by moving the main looper's clock forward. The
 * screen finds its CampaignAd through the "CampaignAd" id extra. A rewarded ad counts down 30 s, a
 * pause stops the countdown, and the ad can only be closed once the countdown has finished. A
 * skippable ad has a 5 s ring, follows the "ort" orientation extra, and opens the store page and
 * tracking links on a click. An ad that was never loaded reports a failure to its listener and
 * closes.
 */
package ly.persona.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.telronor.appreward.adsdk.CampaignSdk;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ly.persona.sdk.model.PersonaError;

/** The campaign ad screen, opened from the task tab's campaign row. */
@RunWith(RobolectricTestRunner.class)
public class CampaignPlayableActivityTest {

	static void idleFor(int seconds) {
		// Advances the paused main looper by the given number of seconds, running every delayed
		// message that falls due, including CountDownTimer ticks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	static Intent adIntent(CampaignAd ad) {
		// Uses the same extra key and value as CampaignAd.show(), so the activity can look the ad
		// up with CampaignAd.get().
		return new Intent().putExtra("CampaignAd", ad.id);
	}

	@Test
	public void rewardedCampaignCountsThirtySecondsBeforeItCanClose() {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		CampaignSdk row = new CampaignSdk();
		row.init(host);
		row.onClick();
		Intent shown = shadowOf(host).getNextStartedActivity();
		assertEquals(CampaignPlayableActivity.class.getName(), shown.getComponent().getClassName());

		ActivityController<CampaignPlayableActivity> ctl = Robolectric.buildActivity(CampaignPlayableActivity.class, shown).setup();
		CampaignPlayableActivity a = ctl.get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(30, a.progressView.getMaxProgress());
		// The first tick arrives with 29999 ms left, which truncates to "29". Ten seconds later it
		// shows "19".
		assertEquals("29", a.countdownText.getText().toString()); // 29999 ms left, truncated
		assertEquals(View.GONE, a.closeButton.getVisibility());
		idleFor(10);
		assertEquals("19", a.countdownText.getText().toString());
		// While paused, 60 s pass without using up any time. After resume, back is ignored, 19 s
		// are not yet enough, and 2 s more show the close button and hide the countdown. Back then
		// finishes the screen.
		ctl.pause();
		idleFor(60);
		ctl.resume();
		a.onBackPressed();
		assertFalse(a.isFinishing());
		idleFor(19);
		assertEquals(View.GONE, a.closeButton.getVisibility());
		idleFor(2);
		assertEquals(View.VISIBLE, a.closeButton.getVisibility());
		assertEquals(View.GONE, a.countdownText.getVisibility());
		a.onBackPressed();
		assertTrue(a.isFinishing());
	}

	@Test
	public void skippableCampaignClicksRedirectsAndOrientation() {
		CampaignAd ad = new CampaignAd("t", false);
		ad.load();
		CampaignPlayableActivity a = Robolectric.buildActivity(CampaignPlayableActivity.class,
				adIntent(ad).putExtra("ort", "landscape")).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// A non-rewarded ad gets a 5 s ring, and the "ort" value "landscape" sets the requested
		// orientation.
		assertEquals(5, a.progressView.getMaxProgress());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());

		a.reportClick();
		assertEquals(ad.getTrackingUrl(), shadowOf(a).getNextStartedActivity().getDataString());
		assertNull(shadowOf(a).getNextStartedActivity());
		WebView web = a.webView;
		WebViewClient client = shadowOf(web).getWebViewClient();
		assertFalse(client.shouldOverrideUrlLoading(web, "https://ads.example/page"));
		assertTrue(client.shouldOverrideUrlLoading(web, "market://details?id=x.y"));
		assertEquals("market://details?id=x.y", shadowOf(a).getNextStartedActivity().getDataString());

		ad.androidAppId = "com.game";
		a.reportClick();
		assertEquals("market://details?id=com.game", shadowOf(a).getNextStartedActivity().getDataString());
		assertEquals(ad.getTrackingUrl(), shadowOf(a).getNextStartedActivity().getDataString());
		assertTrue(client.shouldOverrideUrlLoading(web, "market://details?id=x.y"));
		assertNull(shadowOf(a).getNextStartedActivity());

		// A skippable ad finishes on back without waiting for its countdown.
		a.onBackPressed();
		assertTrue(a.isFinishing());
	}

	@Test
	public void adNotLoadedReportsFailureAndFinishes() {
		CampaignAd ad = new CampaignAd("t", true);
		PersonaError[] failed = new PersonaError[1];
		// The listener records the failure that the screen reports for an ad on which load() was
		// never called.
		ad.setListener(new BaseAd.Listener() {
			@Override public void onAdLoaded() {}
			@Override public void onAdFailed(PersonaError error) { failed[0] = error; }
		});
		CampaignPlayableActivity a = Robolectric.buildActivity(CampaignPlayableActivity.class, adIntent(ad)).setup().get();
		assertEquals("Use load() first before show()", failed[0].getMessage());
		assertTrue(a.isFinishing());
	}
}
