/*
 * Checks the rules the app's screens rest on, each test starting from a new DataCenter that is
 * initialised with the Robolectric application. The tests set fields of dc directly, such as
 * mSignInInfo.scnt and stime, then read the answers DataCenter derives from them: the next
 * check-in reward and whether the user signed in today or yesterday. They also check
 * GrayWaitButton's tick count, DataItem and ResourceUtil lookups on missing keys, and how
 * parse_from_login, parse_version_info and parse_misc_info behave when a JSON block is malformed.
 */
package com.telronor.appreward;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.widget.Button;

import com.telronor.util.DataItem;
import com.telronor.util.GrayWaitButton;
import com.telronor.util.ResourceUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the jobs rest on: check-in days and rewards, the button wait, data lookups, parsing. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	/**
	 * The DataCenter under test, replaced before every test by fresh().
	 */
	DataCenter dc;

	@Before
	public void fresh() {
		// The tests set mSignInInfo, mUserInfo and the ban list and assert on them afterwards, so
		// each one relies on inst() building a new DataCenter once mInst is cleared, rather than
		// returning the one an earlier test changed.
		DataCenter.mInst = null;
		dc = DataCenter.inst();
		dc.init(RuntimeEnvironment.getApplication());
		// Util is initialised as well because the sign-in test takes "now" from
		// Util.inst().getUTCTime().
		Util.inst().init(RuntimeEnvironment.getApplication());
	}

	@Test
	public void checkInRewardGrowsByFiveUpToThirty() {
		// expected[i] is the reward expected when scnt is i: it grows by 5 per step from 5 at scnt
		// 0 and stays at 30 from scnt 5 on. For example, scnt 3 gives 20.
		int[] expected = {5, 10, 15, 20, 25, 30, 30, 30};
		for (int scnt = 0; scnt < expected.length; scnt++) {
			dc.mSignInInfo.scnt = scnt;
			assertEquals(expected[scnt], dc.getNextPoints());
		}
	}

	@Test
	public void signedInTodayOrContinuingFromYesterday() {
		// stime is compared with now in seconds. At now, the user counts as signed in today but
		// not as continuing. Exactly 86400 s earlier, they are not signed in but do continue. Two
		// days earlier, they are neither. sign is created with new rather than through
		// Robolectric, so only its answer on dc's fields is checked.
		long now = Util.inst().getUTCTime();
		DailySignInActivity sign = new DailySignInActivity();
		dc.mSignInInfo.stime = now;
		assertTrue(dc.isSignedIn());
		assertFalse(sign.isContinueSignIn());
		dc.mSignInInfo.stime = now - 86400;
		assertFalse(dc.isSignedIn());
		assertTrue(sign.isContinueSignIn());
		dc.mSignInInfo.stime = now - 2 * 86400;
		assertFalse(dc.isSignedIn());
		assertFalse(sign.isContinueSignIn());
	}

	@Test
	public void grayWaitButtonComesBackAfterFiveTicks() {
		Button b = new Button(RuntimeEnvironment.getApplication());
		GrayWaitButton wait = new GrayWaitButton(b);
		// The button is disabled before the first tick, so an update that re-enabled it without
		// grayWait() would make the next assert fail.
		b.setEnabled(false);
		wait.update();
		assertFalse(b.isEnabled()); // not armed: ticks change nothing
		// After grayWait(), the first four update() calls keep the button disabled and the fifth
		// enables it.
		wait.grayWait();
		for (int i = 0; i < 4; i++)
			wait.update();
		assertFalse(b.isEnabled());
		wait.update();
		assertTrue(b.isEnabled());
	}

	@Test
	public void dataItemLookupsAndResourceFallbacks() {
		// These lookups depend on the exchange data loaded by init(): a US entry, and CN at index
		// 1. An unknown code gives -1 from findChildIdx and null from findChild.
		DataItem us = dc.mExchDesc.findChild("code", "US");
		assertEquals(1, dc.mExchDesc.findChildIdx("code", "CN"));
		assertEquals(-1, dc.mExchDesc.findChildIdx("code", "ZZ"));
		assertNull(dc.mExchDesc.findChild("code", "ZZ"));
		// A missing attribute gives "" from attr and false from battr. iattr is expected to throw
		// NumberFormatException rather than return a default.
		assertEquals("", us.attr("missing"));
		assertFalse(us.battr("missing"));
		assertTrue(dc.mStoreDesc.findChild("code", "AP").battr("ignore_ratio"));
		assertEquals(1.0f, us.getAttrFloat("ratio"), 0);
		try {
			us.iattr("missing");
			fail();
		} catch (NumberFormatException expected) {
		}
		assertEquals("United States", us.getAttrResStr("name"));
		assertEquals(R.drawable.country_us, us.getAttrResDrawableId("icon"));
		// ResourceUtil falls back instead of throwing: "" for an empty or unknown string name, -1
		// for an unknown drawable, and null for an XML file that does not exist.
		assertEquals("", ResourceUtil.getString(""));
		assertEquals("", ResourceUtil.getString("no_such_string"));
		assertEquals(-1, ResourceUtil.getResDrawableId("no_such_drawable"));
		assertNull(ResourceUtil.getXmlFileDomElement(RuntimeEnvironment.getApplication(), "no_such.xml"));
		assertNull(ResourceUtil.getDataFromXml(RuntimeEnvironment.getApplication(), "no_such.xml"));
	}

	@Test
	public void loginParsingStopsAtTheFirstBadBlockWithoutNotifying() throws Exception {
		// A one-element array lets the observer lambda record the call, because a local boolean
		// could not be assigned inside it.
		boolean[] notified = {false};
		dc.registerObserver("t", d -> notified[0] = true);
		// The reply holds a status, then [uid, points], then six pay fields ending with the
		// country, then "bad" where another array block is expected. Parsing is expected to throw
		// at "bad" after the earlier blocks have been applied, and without notifying observer "t".
		JSONArray res = new JSONArray("[\"succ\",[5,70],[\"e\",\"p\",\"a\",\"f\",\"l\",\"CN\"],\"bad\"]");
		try {
			dc.parse_from_login(res, new JSONObject());
			fail();
		} catch (JSONException expected) {
		}
		assertEquals(70, dc.mUserInfo.totalPoints);
		assertEquals("CN", dc.mPayInfo.country);
		assertFalse(notified[0]);
		// An "authfail" reply leaves the uid of 5 from the partial parse in place.
		dc.parse_from_login(new JSONArray("[\"authfail\"]"), new JSONObject());
		assertEquals(5, dc.mUserInfo.uid);
	}

	@Test
	public void versionAndMiscParsing() throws Exception {
		// A version block without the CN or download URL leaves url_cn and url_down as "". A block
		// that lacks "force" throws JSONException.
		dc.parse_version_info(new JSONObject("{\"ver\":{\"ver\":1002,\"upgrade_url\":\"u\",\"force\":0}}"));
		assertEquals(1002, dc.mVersionInfo.version);
		assertEquals("", dc.mVersionInfo.url_cn);
		assertEquals("", dc.mVersionInfo.url_down);
		try {
			dc.parse_version_info(new JSONObject("{\"ver\":{\"ver\":1003,\"upgrade_url\":\"u\"}}"));
			fail();
		} catch (JSONException expected) {
		}

		// Ban names are matched case-sensitively, so "CP" is not banned.
		dc.parse_misc_info(new JSONObject("{\"misc\":{\"sig\":\"s\",\"adsban\":[\"cp\"]}}"));
		assertTrue(dc.isAdsBanned("cp"));
		assertFalse(dc.isAdsBanned("CP"));
		try {
			// A misc block without adsban throws, but only after sig "s2" has been stored, and the
			// earlier ban list stays in force.
			dc.parse_misc_info(new JSONObject("{\"misc\":{\"sig\":\"s2\"}}"));
			fail();
		} catch (JSONException expected) {
		}
		assertEquals("s2", dc.mMiscInfo.sig);
		assertTrue(dc.isAdsBanned("cp"));
	}
}
