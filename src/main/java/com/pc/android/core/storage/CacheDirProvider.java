package com.pc.android.core.storage;

import android.content.Context;

import java.io.File;

public class CacheDirProvider {

	/**
	 * @return the "pingcoo" folder in the app's external cache dir, or in its internal cache dir
	 *         when no external storage is mounted; it may not exist yet
	 */
	public static File getCacheDir(Context context) {
		File dir = context.getExternalCacheDir();
		if (dir == null) {
			dir = context.getCacheDir();
		}
		return new File(dir, "pingcoo");
	}
}
