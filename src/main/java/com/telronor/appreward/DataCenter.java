/*
 * Holds the app's shared client state as a lazily created singleton: user, payout, sign-in,
 * invite, version and misc records, filled mostly by parse_from_login from a login reply. Screens
 * register DataObservers by name and are told of changes through notifyChanges or
 * notifyChangesToAll. init must run with a Context before the XML description items are loaded.
 * The sign-in helpers derive the daily state from the stored sign-in time.
 */
package com.telronor.appreward;

import android.content.Context;

import com.telronor.util.DataItem;
import com.telronor.util.ResourceUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataCenter {
	
	public interface DataObserver {
		public void onUpdate(DataCenter t);
	}
	
	public static class UserInfo {
		public int uid;
		public int totalPoints;
	}
	public static class PayInfo {
		public String email;
		public String paypal;
		public String alipay;
		public String firstName;
		public String lastName;
		public String country;
	}
	public static class SignInInfo {
		public long stime;
		public int scnt;	// sign in count
	}
	public static class InviteInfo {
		public int inved;
		public int invcnt;
		public String invid;
	}
	public static class VersionInfo {
		public int version;
		public String url;
		public String url_cn;
		public String url_down;
		public int force;
	}
	public static class MiscInfo {
		public ArrayList<String> adsban = new ArrayList<String>();
		public String sig;
	}
	public UserInfo mUserInfo = new UserInfo();
	public PayInfo mPayInfo = new PayInfo();
	public SignInInfo mSignInInfo = new SignInInfo();
	public InviteInfo mInviteInfo = new InviteInfo();
	public VersionInfo mVersionInfo = new VersionInfo();
	public MiscInfo mMiscInfo = new MiscInfo();

	public DataItem mStoreDesc;
	public DataItem mExchDesc;
	public DataItem mSdkDesc;
	
	/**
	 * Keyed by screen name: registering an existing name replaces its observer, and registering
	 * null keeps the key with a null value, which notifyChangesToAll skips.
	 */
	private HashMap<String, DataObserver> mObservers = new HashMap<String, DataObserver>();
	public void registerObserver(String name, DataObserver ob) {
		mObservers.put(name, ob);
	}

	public Context mCtx;

	static DataCenter mInst;
	public static DataCenter inst() {
		if (mInst == null)
			mInst = new DataCenter();
		return mInst;
	}
	
	public void init(Context ctx) {
		mCtx = ctx;
		init_values();
		load_data_config(ctx);
	}
	
	void notifyChanges(String name) {
		DataObserver ob = mObservers.get(name);
		if (ob != null)
			ob.onUpdate(this);
		else
			System.out.println("can't find observer " + name);
	}
	
	void notifyChangesToAll() {
		for (DataObserver ob: mObservers.values()) {
			if (ob != null)
				ob.onUpdate(this);
		}
	}
	
	void init_values() {
		// Default country until a login reply supplies one.
		mPayInfo.country = "US";
	}

	public void parse_version_info(JSONObject json) throws JSONException {
		JSONObject ver = json.getJSONObject("ver");
		mVersionInfo.version = ver.getInt("ver");
		mVersionInfo.url = ver.getString("upgrade_url");
		// Only these two URLs are optional and default to empty; every other key must exist, or a
		// JSONException stops parsing.
		mVersionInfo.url_cn = ver.optString("upgrade_url_cn", "");
		mVersionInfo.url_down = ver.optString("down_url", "");
		mVersionInfo.force = ver.getInt("force");
	}

	public void parse_misc_info(JSONObject json) throws JSONException {
		JSONObject misc = json.getJSONObject("misc");
		mMiscInfo.sig = misc.getString("sig");
		JSONArray bans = misc.getJSONArray("adsban");
		// Cleared first, so repeated logins replace the list instead of appending to it.
		mMiscInfo.adsban.clear();
		for (int i = 0; i < bans.length(); i++) {
			mMiscInfo.adsban.add(bans.getString(i));
		}
	}

	public boolean isAdsBanned(String ad) {
		for (String name: mMiscInfo.adsban) {
			if (name.equals(ad))
				return true;
		}
		return false;
	}

	public String getSigVal() {
		return Util.signature("tm" + mMiscInfo.sig);
	}

	/**
	 * Only a "succ" status is read. params[1] to params[4] are arrays of user, payout, sign-in and
	 * invite fields in fixed positions, while version and misc come from the json object itself.
	 * Observers are notified only after every field has parsed, so a JSONException midway leaves
	 * the earlier records updated and no observer notified.
	 */
	void parse_from_login(JSONArray params, JSONObject json) throws JSONException {
		String status = params.getString(0);
		if (status.equals("succ")) {
			{
				JSONArray ui = params.getJSONArray(1);
				mUserInfo.uid = ui.getInt(0);
				mUserInfo.totalPoints = ui.getInt(1);
			}
			{
				JSONArray pi = params.getJSONArray(2);
				mPayInfo.email = pi.getString(0);
				mPayInfo.paypal = pi.getString(1);
				mPayInfo.alipay = pi.getString(2);
				mPayInfo.firstName = pi.getString(3);
				mPayInfo.lastName = pi.getString(4);
				mPayInfo.country = pi.getString(5);
			}
			{
				JSONArray si = params.getJSONArray(3);
				mSignInInfo.stime = si.getLong(0);
				mSignInInfo.scnt = si.getInt(1);
			}
			{
				JSONArray ii = params.getJSONArray(4);
				mInviteInfo.inved = ii.getInt(0);
				mInviteInfo.invcnt = ii.getInt(1);
				mInviteInfo.invid = ii.getString(2);
			}
			parse_version_info(json);
			parse_misc_info(json);
			notifyChangesToAll();
		}
	}
	
	public boolean isSignedIn() {
		long cut = Util.inst().getUTCTime();
		long ss = mSignInInfo.stime;
		// Compares the day index of now and of stime; for example, 90000 / 86400 and 170000 /
		// 86400 are both 1, so the user counts as signed in.
		if (cut / 86400 == ss / 86400)		// signed in today
			return true;
		
		return false;
	}
	
	int getNextPoints() {
		// Grows by 5 per counted sign-in and caps at 30: scnt 2 gives 15, and scnt 6 gives 35,
		// which is clamped to 30.
		int np = (mSignInInfo.scnt + 1) * 5;
		if (np > 30)
			np = 30;
		return np;
	}
	
	void load_data_config(Context ctx) {
		mStoreDesc = ResourceUtil.getDataFromXml(ctx, "store_desc.xml");
		mExchDesc = ResourceUtil.getDataFromXml(ctx, "exchange_desc.xml");
		mSdkDesc = ResourceUtil.getDataFromXml(ctx, "ads_desc.xml");
	}
}
