/*
 * Downloads one native-ad file over HTTP into a .tmp path, resuming from the bytes an earlier run
 * left there, and renames it without the .tmp suffix when the body has been fully written. The
 * constructor measures any existing partial file to set the Range offset, and a caller must assign
 * httpClient before the task runs on a worker thread. run() streams the body in 4096-byte chunks,
 * then reports through the listener: success after the rename, failure on cancel or on any
 * exception. The ad bean and the icon and image names are handed back unchanged with each result.
 */
package com.valretix.aggregationad.download;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.valretix.aggregationad.bean.NativeAdBean;
import com.valretix.aggregationad.listener.NativeDownloadTaskListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class NativeDownloadTask implements Runnable {
	private static final String TAG = "Interstitial_NativeDownloadTask";
	private static final int BUFFER = 4096;

	/**
	 * Not set by the constructor; if it is still null when run() executes, the execute call throws
	 * and the task reports failure.
	 */
	public HttpClient httpClient;
	private String mUrl;
	private String mFilePath;
	private String mIconName;
	private String mImageName;
	private Context mContext;
	private NativeAdBean mNativeAdBean;
	private NativeDownloadTaskListener mNativeDownloadTaskListener;

	/** number of bytes already downloaded **/
	private int mDownloadPosition;
	/**
	 * Read in run() only under synchronized(this), so a thread that sets these flags must hold the
	 * same lock.
	 */
	private boolean mPauseRequired = false;
	private boolean mCancelRequired = false;

	public NativeDownloadTask(Context context, String url, String filePath,
			NativeAdBean nativeBean, String iconName, String imageName,
			NativeDownloadTaskListener nativeDownloadTaskListener) {
		mContext = context;
		mUrl = url;
		mFilePath = filePath;
		mNativeAdBean = nativeBean;
		mIconName = iconName;
		mImageName = imageName;
		mNativeDownloadTaskListener = nativeDownloadTaskListener;
		if (mFilePath != null) {
			// A null path leaves the offset at 0, and run() then fails when it builds the File,
			// reporting a failure.
			determineStatusAndProgress(mFilePath);
		}
		disableConnectionReuseIfNecessary();
	}

	/**
	 * determine current status and progress.
	 */
	private void determineStatusAndProgress(String filePath) {

		if (filePath != null) {
			File file = new File(filePath);
			if (file.isFile() && file.exists()) {
				// Example: a 1500-byte partial file sets the offset to 1500, so run() sends
				// "Range: bytes=1500-".
				mDownloadPosition = (int) file.length();
			}
		}
	}

	/**
	 * Disables HTTP keep-alive on devices older than Froyo.
	 */
	private void disableConnectionReuseIfNecessary() {
		// System.setProperty affects the whole process, not only this task; on API 8 and later
		// nothing changes.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			System.setProperty("http.keepAlive", "false");
		}
	}

	@Override
	public void run() {
		HttpResponse response;
		InputStream inputStream = null;
		FileOutputStream fileOutputStream = null;
		HttpGet request = null;
		try {
			request = new HttpGet(mUrl);
			request.setHeader("Connection", "keep-alive");
			// Identity encoding keeps the stored bytes equal to the raw body, so the file length
			// stays a valid byte offset for a later Range request.
			request.setHeader("Accept-Encoding", "identity");
			if (mDownloadPosition > 0) {
				request.setHeader("Range", "bytes=" + mDownloadPosition + "-");
			}
			onStart();
			response = httpClient.execute(request);
			// Only the file itself (200, or 206 to a Range request) is stored; an error answer
			// fails the download.
			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode != HttpStatus.SC_OK && statusCode != HttpStatus.SC_PARTIAL_CONTENT) {
				throw new IOException("status " + statusCode);
			}
			HttpEntity entity = response.getEntity();
			if (entity == null) {
				throw new IOException("entity is null");
			}
			inputStream = entity.getContent();
			if (inputStream == null) {
				throw new IOException("inputstream is null");
			}
			// Used only for the log line; an unknown length arrives here as a negative value.
			int contentLength = (int) entity.getContentLength();
			File file = new File(mFilePath);
			if (file.exists()) {
				contentLength += (int) file.length();
			}
			Log.i(TAG, "content length is " + contentLength);
			// A 206 answer holds the rest of the file and is appended to the bytes from earlier runs;
			// a 200 answer holds the whole file and replaces them.
			fileOutputStream = new FileOutputStream(mFilePath, statusCode == HttpStatus.SC_PARTIAL_CONTENT);
			byte[] buffer = new byte[BUFFER];
			// Each chunk is written and counted before the next read, and the flags are copied
			// under the lock once per chunk.
			int  len= inputStream.read(buffer);
			while (len != -1) {
				boolean pauseRequired;
				boolean cancelRequired;
				synchronized (this) {
					pauseRequired = mPauseRequired;
					cancelRequired = mCancelRequired;
				}
				if (!pauseRequired) {
					fileOutputStream.write(buffer, 0, len);
					mDownloadPosition += len;
					len = inputStream.read(buffer);
				} else {
					if (cancelRequired) {
						onCancel();
					} else {
						boolean complete = false;
						// One extra byte is read to learn whether the body had already ended; if
						// it had, the paused task counts as finished.
						if (-1 == inputStream.read()) {
						complete = true;
				    }
				    if (complete) {
					    onComplete();
				    } else {
					    onPause();
				    }
				}
				break;
				}
			}

			boolean pauseRequired;
			boolean cancelRequired;
			synchronized (this) {
				pauseRequired = mPauseRequired;
				cancelRequired = mCancelRequired;
			}
			// When no pause was requested, the loop ran to end of stream, so the task finishes
			// here; a paused task keeps its .tmp file for a later resume.
			if (!pauseRequired) {
				if (cancelRequired) {
					onCancel();
				} else {
					onComplete();
				}
				return;
			}
		} catch (Exception e) {
			// Any failure inside the try, including one thrown by onComplete or by the listener's
			// success callback, is reported here as a failure.
			e.printStackTrace();
			onException();
		} finally {
			try {
				if (fileOutputStream != null) {
					fileOutputStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (request != null) {
				// Aborting releases the connection even when the body was not read to the end.
				request.abort();
			}
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void onStart() {
	}

	private void onPause() {
	}

	private void onException() {
		if (null != mNativeDownloadTaskListener) {
			mNativeDownloadTaskListener.onDownLoadFailure(mNativeAdBean,
					mIconName, mImageName);
		}
	}

	/**
	 * Uses the same failure callback as onException, so the listener cannot tell a cancel from an
	 * error.
	 */
	private void onCancel() {
		if (null != mNativeDownloadTaskListener) {
			mNativeDownloadTaskListener.onDownLoadFailure(mNativeAdBean,
					mIconName, mImageName);
		}
	}

	private void onComplete() {
		
		File tmpFile = new File(mFilePath);
		// Cuts from the last ".tmp", e.g. /ads/abc.tmp becomes /ads/abc; a path without ".tmp"
		// makes substring throw, which run() reports as a failure.
		String newPath = mFilePath.substring(0, (mFilePath.lastIndexOf(".tmp")));
		if(tmpFile.exists()){
			tmpFile.renameTo(new File(newPath));
		}
		if (null != mNativeDownloadTaskListener) {
			mNativeDownloadTaskListener.onDownLoadSucceed(mNativeAdBean,
					mIconName, mImageName);
		}
	}

}
