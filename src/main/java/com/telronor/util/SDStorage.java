/*
 * A singleton created on first use that, when constructed, makes sure a fixed-name directory
 * exists at the external storage root. If storage is not mounted, it logs and creates nothing.
 */
package com.telronor.util;

import android.os.Environment;

import com.telronor.appreward.Util;

import java.io.File;

public class SDStorage {

	private static final String mDirName = "/com.telronor.appreward";
	private static SDStorage mInst;
	public static SDStorage inst() {
		if (mInst == null) mInst = new SDStorage();
		return mInst;
	}
	
	SDStorage() {
		create_dir_if_not_exist();
	}
	
	void create_dir_if_not_exist() {
		String state = Environment.getExternalStorageState();
		if (!state.equals(Environment.MEDIA_MOUNTED)) {
			Util.log("SD card unavailable!!");
			return;
		}
		File f = new File(Environment.getExternalStorageDirectory() + mDirName);
		if (!f.exists() || !f.isDirectory()) {
			f.mkdir();
		}
		Util.log("root is ............... " + f.getAbsolutePath());
	}
	
}
