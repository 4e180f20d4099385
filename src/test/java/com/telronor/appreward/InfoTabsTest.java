/*
 * Exercises the reward, invite and info tabs (1, 2 and 3), the redeem screen, the web pages, the
 * phone-permission prompt and a few static helpers. Each test starts from a fresh user created by
 * startApp and drives views with tab and click. Results are read from started intents, dialogs,
 * toasts, the clipboard, or pay info the server stored, fetched back through a RawClient login.
 * rewardList and openRedeem address the reward tab's stores and options by their position under
 * R.id.scrlcont.
 */
package com.telronor.appreward;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import com.telronor.util.SDStorage;
import com.telronor.util.WebJsInterface;

import java.io.File;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The info, invite and reward tabs, redeem and the public helpers. */
public class InfoTabsTest extends AppTestBase {

	/**
	 * Also works for EditText fields, since EditText extends TextView.
	 */
	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void payInfoIsShownAndUpdatedOnTheServer() throws Exception {
		startApp();
		View info = tab(3);
		// Pay info is written straight into DataCenter, and notifyChangesToAll lets the open tab
		// redraw without any server message.
		DataCenter.inst().mPayInfo.email = "a@b.c";
		DataCenter.inst().notifyChangesToAll();
		assertEquals("a@b.c", text(info, R.id.info_email));
		((EditText) info.findViewById(R.id.info_first_name)).setText("Ann");
		((EditText) info.findViewById(R.id.info_paypal)).setText("pp@b.c");
		// The button is already disabled straight after the click; success is known only from the
		// toast.
		click(info, R.id.btn_update);
		assertFalse(info.findViewById(R.id.btn_update).isEnabled());
		waitFor(() -> toast().equals("update success"));
		// A second login as the same user returns the stored pay info at res[2]. It holds the
		// email set above, the PayPal address and first name typed into the fields, and the
		// country US.
		JSONArray pay = new RawClient().login(Util.inst().getUniqueId()).getJSONArray("res").getJSONArray(2);
		assertEquals("[\"a@b.c\",\"pp@b.c\",\"\",\"Ann\",\"\",\"US\"]", pay.toString());
	}

	@Test
	public void rateAppOpensTheMarketPageOfTheVersionInfo() throws Exception {
		startApp();
		View info = tab(3);
		click(info, R.id.btn_rate_app);
		// With no URL set, the app opens the market page of its own package. Once url is set it
		// opens url, and with the default locale set to CHINA (country "CN") it opens url_cn. The
		// locale is restored in finally so later tests keep theirs.
		assertEquals("market://details?id=com.telronor.appreward", nextStarted().getDataString());
		DataCenter.inst().mVersionInfo.url = "https://store.example/app";
		DataCenter.inst().mVersionInfo.url_cn = "https://cn.example/app";
		click(info, R.id.btn_rate_app);
		assertEquals("https://store.example/app", nextStarted().getDataString());
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.CHINA);
		try {
			click(info, R.id.btn_rate_app);
		} finally {
			Locale.setDefault(locale);
		}
		assertEquals("https://cn.example/app", nextStarted().getDataString());

		// With checkActivities on, only intents that resolve are started. Only the url_down intent
		// is given a resolver, so the market URL is passed over and the download page opens.
		DataCenter.inst().mVersionInfo.url = "market://details?id=x";
		Intent download = new Intent(Intent.ACTION_VIEW, Uri.parse(DataCenter.inst().mVersionInfo.url_down));
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "browser";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(download, browser);
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		click(info, R.id.btn_rate_app);
		assertEquals("http://rewards-portal.example/download", nextStarted().getDataString());
	}

	@Test
	public void helpAndPrivacyPages() throws Exception {
		startApp();
		View info = tab(3);
		click(info, R.id.btn_help);
		// WebHelpActivity is built from the intent the help button started. Its "Android"
		// interface shows toasts, returns the unique id and opens URLs as browsable intents.
		WebHelpActivity help = Robolectric.buildActivity(WebHelpActivity.class, nextStarted()).setup().get();
		WebView web = help.mWebView;
		assertTrue(web.getSettings().getJavaScriptEnabled());
		assertEquals(NetHandler.mHelpUrl, shadowOf(web).getLastLoadedUrl());
		WebJsInterface js = (WebJsInterface) shadowOf(web).getJavascriptInterface("Android");
		js.showToast("hello");
		assertEquals("hello", toast());
		assertEquals(Util.inst().getUniqueId(), js.getUid());
		js.openUrl("https://offer.example/");
		Intent open = shadowOf(help).getNextStartedActivity();
		assertEquals("https://offer.example/", open.getDataString());
		assertTrue(open.hasCategory(Intent.CATEGORY_BROWSABLE));

		click(info, R.id.btn_privacy);
		// The privacy button starts plain WebViewActivity, which loads its "url" extra.
		WebViewActivity privacy = Robolectric.buildActivity(WebViewActivity.class, nextStarted()).setup().get();
		assertEquals("http://rewards-portal.example/policy.html", shadowOf(privacy.mWebView).getLastLoadedUrl());
	}

	@Test
	public void contactMailCarriesTheInviteId() throws Exception {
		startApp();
		String id = DataCenter.inst().mInviteInfo.invid;
		View info = tab(3);
		// The feedback mail puts the invite id into both its subject and its body. Once
		// checkActivities is on, no mail app resolves, so the second click shows the no-client
		// dialog.
		click(info, R.id.btn_contact);
		Intent mail = nextStarted();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("feed back --uid:" + id, mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("user id: " + id, mail.getStringExtra(Intent.EXTRA_TEXT));
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		click(info, R.id.btn_contact);
		assertEquals(main.getString(R.string.info_contact_no_mail_client), dialogMessage());
	}

	@Test
	public void inviteTabCopiesAndSharesTheInviteText() throws Exception {
		startApp();
		String code = DataCenter.inst().mInviteInfo.invid;
		View invite = tab(2);
		assertEquals(code, text(invite, R.id.text_invcode));
		assertEquals("0", text(invite, R.id.text_num_friends));
		// The copy button and the invite button share the same text, which is built from the
		// download URL and the invite code.
		String share = "Download the app at http://rewards-portal.example/download and enter my invite code " + code;
		click(invite, R.id.copybtn);
		ClipboardManager clip = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(share, clip.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals(main.getString(R.string.invite_share_copied), toast());
		click(invite, R.id.invitebtn);
		Intent chooser = nextStarted();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(share, chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
	}

	/** Store title, then "money points" of each option, for every store on the reward tab. */
	static String rewardList(View reward) {
		StringBuilder sb = new StringBuilder();
		ViewGroup stores = reward.findViewById(R.id.scrlcont);
		for (int i = 0; i < stores.getChildCount(); i++) {
			View store = stores.getChildAt(i);
			// Children without a store title are not stores and are skipped.
			if (store.findViewById(R.id.cash_title) == null)
				continue;
			sb.append(text(store, R.id.cash_title)).append(":");
			ViewGroup options = store.findViewById(R.id.list_container);
			for (int j = 0; j < options.getChildCount(); j++)
				sb.append(" ").append(text(options.getChildAt(j), R.id.money)).append("=").append(text(options.getChildAt(j), R.id.points));
			sb.append(";");
		}
		return sb.toString();
	}

	@Test
	public void rewardTabListsTheStoresOfTheChosenCountry() throws Exception {
		startApp();
		View reward = tab(1);
		assertEquals("United States", text(reward, R.id.redeem_country));
		// Each option's points show as a negative cost, for example $5.0 costs 5000.
		assertEquals("PayPal: $5.0=-5000 $10.0=-9500 $25.0=-23000;Gift Card: $10.0=-10000 $20.0=-19000;", rewardList(reward));

		click(reward, R.id.contry_selbk);
		AdapterView<?> countries = ShadowAlertDialog.getLatestAlertDialog().getListView();
		// The dialog lists two countries. Only the current one, row 0, has the green background.
		// Picking row 1 switches the tab to China and its stores.
		assertEquals(2, countries.getAdapter().getCount());
		int green = main.getResources().getColor(R.color.green);
		assertEquals(green, ((ColorDrawable) countries.getAdapter().getView(0, null, countries).getBackground()).getColor());
		assertTrue(countries.getAdapter().getView(1, null, countries).getBackground() == null);
		shadowOf(countries).performItemClick(1);
		idle();
		assertEquals("China", text(reward, R.id.redeem_country));
		assertEquals("Alipay: ¥10=-1500 ¥50=-7000;Gift Card: ¥67.3=-10000 ¥134.6=-19000;", rewardList(reward));

		// An unknown country code makes init_ui_country fall back to United States and write "US"
		// back into DataCenter.
		DataCenter.inst().mPayInfo.country = "ZZ";
		((TabRewardActivity) reward.findViewById(R.id.scrlcont).getContext()).init_ui_country();
		assertEquals("United States", text(reward, R.id.redeem_country));
		assertEquals("US", DataCenter.inst().mPayInfo.country);
	}

	/**
	 * Clicks an option by store and option index, then builds RedeemRewardActivity from the intent
	 * that click started.
	 */
	ActivityController<RedeemRewardActivity> openRedeem(View reward, int store, int option) {
		ViewGroup options = ((ViewGroup) reward.findViewById(R.id.scrlcont)).getChildAt(store).findViewById(R.id.list_container);
		options.getChildAt(option).performClick();
		return Robolectric.buildActivity(RedeemRewardActivity.class, nextStarted()).setup();
	}

	@Test
	public void redeemChecksPointsAndFieldsThenPays() throws Exception {
		startApp();
		View reward = tab(1);
		RedeemRewardActivity redeem = openRedeem(reward, 0, 0).get();
		View screen = redeem.getWindow().getDecorView();
		assertEquals("$5.0 PayPal", text(screen, R.id.redeem_what_desc));
		assertEquals("Costs 5000 points (United States)", text(screen, R.id.redeem_cost_tips));
		assertEquals("PayPal e-mail", ((EditText) screen.findViewById(R.id.info_email)).getHint().toString());
		// A new user has 0 of the 5000 points needed. Cancelling the not-enough dialog finishes
		// the redeem screen and returns the main screen to tab 0.
		click(screen, R.id.btn_redeem);
		assertEquals(main.getString(R.string.redeem_not_enough_points), dialogMessage());
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		idle();
		assertTrue(redeem.isFinishing());
		assertEquals(0, ((TabHost) main.findViewById(R.id.tabHost)).getCurrentTab());

		// With 15000 points, empty fields first bring the need-info dialog. Once they are filled,
		// the PayPal redeem succeeds: the typed email becomes mPayInfo.paypal and 15000 - 5000 =
		// 10000 points remain.
		server.credit(1, 15000);
		waitFor(() -> DataCenter.inst().mUserInfo.totalPoints == 15000);
		redeem = openRedeem(tab(1), 0, 0).get();
		screen = redeem.getWindow().getDecorView();
		click(screen, R.id.btn_redeem);
		assertEquals(main.getString(R.string.redeem_need_info), dialogMessage());
		pressDialog(DialogInterface.BUTTON_POSITIVE);
		((EditText) screen.findViewById(R.id.info_first_name)).setText("Ann");
		((EditText) screen.findViewById(R.id.info_last_name)).setText("Lee");
		((EditText) screen.findViewById(R.id.info_email)).setText("pp@b.c");
		click(screen, R.id.btn_redeem);
		waitForDialog(main.getString(R.string.redeem_succ_transfer_tip));
		assertEquals("pp@b.c", DataCenter.inst().mPayInfo.paypal);
		assertEquals("10000", text(main.getWindow().getDecorView(), R.id.points));

		// Store 1, option 0 is the $10 gift card at 10000 points. The names come pre-filled from
		// the previous redeem, and 10000 - 10000 leaves 0.
		ActivityController<RedeemRewardActivity> card = openRedeem(tab(1), 1, 0);
		redeem = card.get();
		screen = redeem.getWindow().getDecorView();
		assertEquals("Ann", text(screen, R.id.info_first_name));
		((EditText) screen.findViewById(R.id.info_email)).setText("gc@b.c");
		click(screen, R.id.btn_redeem);
		waitForDialog(main.getString(R.string.redeem_succ_card_tip));
		assertEquals(0, DataCenter.inst().mUserInfo.totalPoints);
		pressDialog(DialogInterface.BUTTON_POSITIVE);
		assertTrue(redeem.isFinishing());
		card.destroy();
		// A redeem reply that reaches main after the redeem screen is destroyed shows no dialog.
		main.handleMessage(Message.obtain(null, 0, new JSONObject().put("cmd", "redeem").put("res", new JSONArray().put("unexist"))));
		assertEquals("", dialogMessage());
	}

	@Test
	public void deniedPhonePermissionIsExplained() throws Exception {
		startApp();
		// MainActivity asks for READ_PHONE_STATE on start. An empty result or a denial each bring
		// the explanation dialog; a grant brings none.
		assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
		String explain = main.getString(R.string.msg_request_permission_explain);
		main.onRequestPermissionsResult(1, new String[0], new int[0]);
		assertEquals(explain, dialogMessage());
		pressDialog(DialogInterface.BUTTON_POSITIVE);
		main.onRequestPermissionsResult(1, new String[] {Manifest.permission.READ_PHONE_STATE}, new int[] {PackageManager.PERMISSION_DENIED});
		assertEquals(explain, dialogMessage());
		pressDialog(DialogInterface.BUTTON_POSITIVE);
		main.onRequestPermissionsResult(1, new String[] {Manifest.permission.READ_PHONE_STATE}, new int[] {PackageManager.PERMISSION_GRANTED});
		assertEquals("", dialogMessage());
	}

	@Test
	public void publicHelpers() {
		// With external storage mounted, SDStorage.inst creates a directory named after the
		// package.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		SDStorage.inst();
		assertTrue(new File(Environment.getExternalStorageDirectory(), "com.telronor.appreward").isDirectory());
		assertFalse(DailySignInActivity.dump_activity(RuntimeEnvironment.getApplication()));
		Util.inst().init(RuntimeEnvironment.getApplication());
		DataCenter.inst().mMiscInfo.sig = "abc";
		// getSigVal prefixes "tm" to mMiscInfo.sig before signing, so sig "abc" signs "tmabc".
		assertEquals(Util.signature("tmabc"), DataCenter.inst().getSigVal());
	}
}
