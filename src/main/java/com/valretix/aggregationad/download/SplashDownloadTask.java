/*
 * Downloads one splash image over HTTP into a .tmp path, resuming from any partial file, then
 * renames it without the suffix and hands that final path to the listener. The constructor records
 * the size of an existing partial file as the resume offset, or creates the parent directories
 * when there is none. A caller must assign httpClient before the task runs. run() streams the body
 * in 4096-byte chunks and ends with exactly one of the success or failure callbacks, unless a
 * pause stops it early.
 */
package com.valretix.aggregationad.download;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.valretix.aggregationad.listener.SplashDownloadTaskListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

/**
 * Splash Download Task
 * 
 * */
public class SplashDownloadTask implements Runnable {
	private static final String TAG = "Interstitial_SplashDownloadTask";
	private static final int BUFFER = 4096;

	/**
	 * The run() method calls execute on this field directly; if it was never assigned, the
	 * resulting exception is reported as a failure.
	 */
	public HttpClient httpClient;
	private String mUrl;
	private String mFilePath;
	private Context mContext;
	private SplashDownloadTaskListener mSplashDownloadTaskListener;


	/** number of bytes already downloaded **/
	private int mDownloadPosition;
	private boolean mPauseRequired = false;
	private boolean mCancelRequired = false;

	public SplashDownloadTask(Context context, String url, String filePath,
			SplashDownloadTaskListener splashDownloadTaskListener) {
		mContext = context;
		mUrl = url;
		mFilePath = filePath;
		mSplashDownloadTaskListener = splashDownloadTaskListener;
		
		if (mFilePath != null) {
			// A null path skips this step, and run() then fails when it builds the File.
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
				mDownloadPosition = (int) file.length();
			} else {
				// Without the parent directories, the FileOutputStream in run() could not create
				// the .tmp file and the download would fail.
				file.getParentFile().mkdirs();
			}
		}
	}

	/**
	 * Disables HTTP keep-alive on devices older than Froyo.
	 */
	private void disableConnectionReuseIfNecessary() {
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			// The property is set for the whole process, not only for this task.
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
			request.setHeader("Accept-Encoding", "identity");
			if (mDownloadPosition > 0) {
				// Example: a 2048-byte partial file yields "Range: bytes=2048-"; with
				// Accept-Encoding identity, that offset counts raw body bytes.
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
			// Only logged; an unknown length is negative here.
			int contentLength = (int) entity.getContentLength();
			File file = new File(mFilePath);
			if (file.exists()) {
				contentLength += (int) file.length();
			}
			Log.i(TAG, "content length is " + contentLength);
			// A 206 answer holds the rest of the file and is appended to the earlier bytes; a 200
			// answer holds the whole file and replaces them.
			fileOutputStream = new FileOutputStream(mFilePath, statusCode == HttpStatus.SC_PARTIAL_CONTENT);
			byte[] buffer = new byte[BUFFER];
			int  len= inputStream.read(buffer);
			while (len != -1) {
				boolean pauseRequired;
				boolean cancelRequired;
				synchronized (this) {
					pauseRequired = mPauseRequired;
					cancelRequired = mCancelRequired;
				}
				// A chunk is written and counted before the next read, so the offset always equals
				// the bytes on disk from this run.
				if (!pauseRequired) {
					fileOutputStream.write(buffer, 0, len);
					mDownloadPosition += len;
					len = inputStream.read(buffer);
				} else {
					if (cancelRequired) {
						onCancel();
					} else {
						boolean complete = false;
						// One more byte is read to check whether the stream had already ended; if
						// so, the paused download is treated as complete.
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
			// When the loop ran to end of stream without a pause, the download is finished or
			// cancelled here; a paused task leaves its .tmp file in place.
			if (!pauseRequired) {
				if (cancelRequired) {
					onCancel();
				} else {
					onComplete();
				}
				return;
			}
		} catch (Exception e) {
			// An exception thrown by onComplete or by the listener inside the try also reaches
			// this catch and is reported as a failure.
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
				// Aborting releases the connection even when the body was not fully consumed.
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
		if (null != mSplashDownloadTaskListener) {
			mSplashDownloadTaskListener.onDownLoadFailure();
		}
	}

	private void onCancel() {
		if (null != mSplashDownloadTaskListener) {
			mSplashDownloadTaskListener.onDownLoadFailure();
		}
	}

	private void onComplete() {
		
		File tmpFile = new File(mFilePath);
		// Example: /splash/abc.tmp becomes /splash/abc, the name SplashDownloadManager checks for
		// to skip a download; a path without ".tmp" makes substring throw.
		String newPath = mFilePath.substring(0, (mFilePath.lastIndexOf(".tmp")));
		if(tmpFile.exists()){
			tmpFile.renameTo(new File(newPath));
		}
		if (null != mSplashDownloadTaskListener) {
			// The stripped path is passed whether or not renameTo succeeded, because its result is
			// not checked.
			mSplashDownloadTaskListener.onDownLoadSucceed(newPath);
		}
	}

}
