package com.telronor.appreward;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.UUID;

/**
 * Device, storage and time helpers shared by the whole app. init must run (MainActivity.onCreate)
 * before anything that reads storage.
 */
public class Util {

	private static Util mInst;
	private static String mAdvId;
	private Context mCtx;

	public static Util inst() {
		if (mInst == null)
			mInst = new Util();
		return mInst;
	}

	public void init(Context ctx) {
		mCtx = ctx.getApplicationContext();
	}

	/**
	 * Set by LoadingActivity once the advertising id is known; it then serves as the unique id.
	 */
	public static void setAdvId(String id) {
		mAdvId = id;
	}

	/**
	 * The advertising id when known, else an id made once and kept in storage. Never null.
	 */
	public String getUniqueId() {
		if (mAdvId != null && !mAdvId.isEmpty())
			return mAdvId;
		String id = getStorageString("uid");
		if (id.isEmpty()) {
			id = UUID.randomUUID().toString();
			saveStorageString("uid", id);
		}
		return id;
	}

	/**
	 * SHA-256 of the UTF-8 bytes, as lower-case hex. The server computes the same to check a login.
	 */
	public static String signature(String s) {
		try {
			byte[] d = MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : d)
				sb.append(String.format("%02x", b));
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public String getDeviceName() {
		return Build.MANUFACTURER + " " + Build.MODEL;
	}

	SharedPreferences prefs() {
		return mCtx.getSharedPreferences("appreward", Context.MODE_PRIVATE);
	}

	/**
	 * "" when the key was never saved.
	 */
	public String getStorageString(String key) {
		return prefs().getString(key, "");
	}

	public void saveStorageString(String key, String value) {
		prefs().edit().putString(key, value).apply();
	}

	public String getCountryCode() {
		return Locale.getDefault().getCountry();
	}

	public boolean isInChina() {
		return getCountryCode().equals("CN");
	}

	public boolean isNetworkEnabled() {
		ConnectivityManager cm = (ConnectivityManager) mCtx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		return ni != null && ni.isConnected();
	}

	/**
	 * Seconds since the epoch; a day is this / 86400, as on the server.
	 */
	public long getUTCTime() {
		return System.currentTimeMillis() / 1000;
	}

	/**
	 * Time until the next UTC day as HH:MM:SS.
	 */
	public String timeLeftInDayStr() {
		long left = 86400 - getUTCTime() % 86400;
		return String.format(Locale.US, "%02d:%02d:%02d", left / 3600, left / 60 % 60, left % 60);
	}

	public static void log(String msg) {
		Log.i("appreward", msg);
	}
}
