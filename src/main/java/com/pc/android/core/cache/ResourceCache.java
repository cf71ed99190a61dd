/*
 * Caches downloaded files in the cache directory, each named by the MD5 digest of its URL. It
 * keeps a single shared instance per process. A fetch starts a DownloadTask only when the URL is
 * neither on disk nor already loading. The tasks map, which the tasks themselves update, tracks
 * running downloads by URL. The single listener field is replaced on every fetch and is read by
 * each task when it is built.
 */
package com.pc.android.core.cache;

import android.content.Context;
import android.text.TextUtils;

import com.pc.android.core.listener.DownloadListener;
import com.pc.android.core.storage.CacheDirProvider;
import com.pc.android.core.util.HashUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class ResourceCache {

	final Map<String, DownloadTask> tasks = new HashMap<String, DownloadTask>();
	DownloadListener listener;
	private String cacheDir;
	private final String suffix = ".cache";
	private static volatile ResourceCache instance;

	private ResourceCache(Context context) {
		cacheDir = CacheDirProvider.getCacheDir(context).getAbsolutePath();
	}

	public static ResourceCache getInstance(Context context) {
		if (instance == null) {
			synchronized (ResourceCache.class) {
				if (instance == null) {
					instance = new ResourceCache(context);
				}
			}
		}
		return instance;
	}

	void ensureFile(File targetFile) throws IOException {
		if (!targetFile.exists()) {
			// mkdirs creates the cache directory on first use. The new empty temp file has length
			// 0, so the download starts at byte 0.
			targetFile.getParentFile().mkdirs();
			targetFile.createNewFile();
		}
	}

	private boolean isLoading(String url) {
		return tasks.containsKey(url);
	}

	public void cancelAll() {
		for (Map.Entry<String, DownloadTask> pair : tasks.entrySet()) {
			pair.getValue().cancel(true);
		}
		tasks.clear();
	}

	public void fetch(String url, DownloadListener listener) {

		// This is set before the empty check, so even an ignored call replaces the listener;
		// prefetch sets it to null.
		this.listener = listener;

		if (TextUtils.isEmpty(url)) {
			return;
		}

		// When the file exists, isCached already reports it through onComplete with its last
		// argument true.
		if (isCached(url) || isLoading(url)) {
			return;
		}
		
		String fileName = HashUtils.digest("MD5", url);
		File targetFile = new File(cacheDir, fileName);
		// The partial file sits beside the target with a ".cache" suffix and survives cancels, so
		// it can be resumed.
		File incompleteFile = new File(cacheDir, fileName + suffix);
		new DownloadTask(this, url, targetFile, incompleteFile).execute();
	}

	public boolean isCached(String url) {
		boolean result = true;
		String fileName = HashUtils.digest("MD5", url);
		
		File f = new File(cacheDir, fileName);
		if (f.exists()) {
			if (listener != null) {
				listener.onComplete(url, f, true);
			}
		} else {
			result = false;
		}
		return result;
	}

	public void prefetch(String url) {
		fetch(url, null);
	}

	public void cancel(String url) {
		DownloadTask task = tasks.get(url);
		if (task != null) {
			task.cancel(true);
			tasks.remove(url);
		}
	}
}
