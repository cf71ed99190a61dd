/*
 * Downloads one URL on a background thread into a temp file and renames it to the target once its
 * size matches the server's full length. It resumes from whatever the temp file already holds.
 * ResourceCache creates the task. The task adds itself to the owner's tasks map before it starts
 * and removes itself when cancelled or finished. Start, progress, cancel, error and completion go
 * to the listener taken from the owner at construction.
 */
package com.pc.android.core.cache;

import android.os.AsyncTask;

import com.pc.android.core.listener.DownloadListener;
import com.pc.android.core.util.IoUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载资源任务
 * 
 */
class DownloadTask extends AsyncTask<String, Integer, File> {

	private String url;
	private File targetFile;
	private File tempFile;
	private IOException error;
	private DownloadListener listener;
	final ResourceCache owner;
	private boolean success;

	public DownloadTask(ResourceCache owner, String url, File targetFile, File tempFile) {
		this.owner = owner;
		this.url = url;
		this.success = true;
		this.targetFile = targetFile;
		this.tempFile = tempFile;
		// The listener is captured here, so a later fetch that replaces owner.listener does not
		// redirect this task's callbacks.
		this.listener = owner.listener;
	}

	@Override
	protected void onPreExecute() {
		// onPreExecute runs synchronously inside execute(), so the URL is in the map, and
		// isLoading sees it, as soon as fetch returns.
		if (owner.tasks != null) {
			owner.tasks.put(url, this);
		}
		if (listener != null) {
			listener.onStart();
		}
	}

	@Override
	protected File doInBackground(String... params) {
		return download(params);
	}

	@Override
	protected void onCancelled() {
		if (owner.tasks != null) {
			owner.tasks.remove(url);
		}
		if (listener != null) {
			listener.onCancel();
		}
	}

	@Override
	protected void onPostExecute(File result) {
		deliverResult(result);
	}

	@Override
	protected void onProgressUpdate(Integer... args) {
		deliverProgress(args);
	}

	protected File download(String... params) {
		BufferedInputStream in = null;
		FileOutputStream out = null;
		try {
			owner.ensureFile(tempFile);
			// The bytes already on disk become the Range start, so an interrupted download
			// continues where it stopped.
			int alreadyDownloadLength = (int) tempFile.length();
			// Append mode makes new bytes follow the ones already saved.
			out = new FileOutputStream(tempFile, true);

			URL u = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) u.openConnection();
			conn.setRequestProperty("User-Agent", "NetFox");
			conn.setRequestProperty("RANGE", "bytes=" + alreadyDownloadLength + "-");
			conn.setReadTimeout(20000);
			conn.setConnectTimeout(20000);
			// For a ranged request this is the remaining byte count rather than the full size, and
			// it is -1 when absent.
			int needDownloadLength = conn.getContentLength();

			in = new BufferedInputStream(conn.getInputStream());
			byte[] data = new byte[4096];
			int totalLength = needDownloadLength + alreadyDownloadLength;
			int downloadLength = alreadyDownloadLength;
			int count;
			while ((count = in.read(data)) != -1) {
				// A cancel stops the loop and leaves the partial temp file for a later resume; the
				// check below then skips completion.
				if (isCancelled()) {
					break;
				}
				out.write(data, 0, count);
				downloadLength += count;
				// Without a Content-Length (a chunked answer gives -1) the total is unknown and no
				// progress is published.
				if (needDownloadLength > 0) {
					// Example: 400 bytes already saved and 600 remaining gives a total of 1000.
					// After 100 more bytes are read, 500*100/1000 = 50. The 100L keeps the
					// multiplication in long arithmetic.
					int progress = (int) (downloadLength * 100L / totalLength);
					publishProgress(progress);
				}

			}
			if (!isCancelled()) {
				// A second request without a range gives the full length. A temp file of matching
				// size becomes the target; otherwise it is deleted and the download fails. With no
				// length given (-1), only a file that holds this answer's whole body, one not resumed,
				// counts as complete.
				HttpURLConnection fullLengthConnection = (HttpURLConnection) u.openConnection();
				fullLengthConnection.setReadTimeout(20000);
				fullLengthConnection.setConnectTimeout(20000);
				int requestAllLength = fullLengthConnection.getContentLength();
				if(requestAllLength == tempFile.length() || (requestAllLength < 0 && alreadyDownloadLength == 0)) {
					if (!tempFile.renameTo(targetFile)) {
						throw new IOException("rename failed");
					}
				} else {
					tempFile.delete();
					throw new IOException("size mismatch");
				}
			}

		} catch (IOException e) {
			// Any I/O failure is kept here, and deliverResult reports it through onError.
			this.error = e;
			this.success = false;
		} finally {
			IoUtils.closeQuietly(in);
			IoUtils.closeQuietly(out);
		}
		// targetFile is returned even after a failure or cancel; only the success flag tells the
		// outcome apart.
		return targetFile;
	}
	
	protected void deliverResult(File result) {
		if (owner.tasks != null) {
			owner.tasks.remove(url);
		}
		if (listener != null) {
			if (!success) {
				listener.onError(error);
			} else {
				listener.onComplete(url, result, false);
			}
		}
	}

	protected void deliverProgress(Integer... data) {
		if (listener != null) {
			// Only the first value of each update is passed on.
			listener.onProgress(data[0]);
		}
	}
}
