package com.pc.android.core.listener;

import java.io.File;
import java.io.IOException;

/**
 * What ResourceCache reports for one URL, on the main thread.
 */
public interface DownloadListener {

	/** A download starts (not called for a cache hit). */
	void onStart();

	/** @param percent 0..100 of the whole file */
	void onProgress(int percent);

	/** @param fromCache true when the file was already cached and nothing was downloaded */
	void onComplete(String url, File file, boolean fromCache);

	void onError(IOException e);

	/** The download was cancelled; its partial file is kept for a later resume. */
	void onCancel();
}
