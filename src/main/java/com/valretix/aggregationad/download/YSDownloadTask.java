/*
 * Downloads one URL to a file path on an executor thread, resuming from the length of an existing
 * partial file with a Range request. run() needs httpClient set before it is executed. It checks
 * the status, streams the body in 4096-byte blocks, and at the end renames the ".tmp" file to its
 * final name and reports success. An exception or a cancel reports failure instead, and a pause
 * ends the loop without a callback.
 */
package com.valretix.aggregationad.download;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.valretix.aggregationad.bean.NativeAdBean;
import com.valretix.aggregationad.listener.InterstitalDownloadTaskListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class YSDownloadTask implements Runnable {
	private static final String TAG = "Interstitial_YSDownloadTask";
	private Context mContext;
	private String mUrl;
	private String mFilePath;
	private NativeAdBean mNativeAdBean;
	private InterstitalDownloadTaskListener mInterstitalDownloadTaskListener;

	private static final int BUFFER = 4096;

	/**
	 * Bytes already on disk: set from the partial file's length in the constructor, then advanced
	 * by each written block.
	 */
	private int mDownloadPosition;
	/**
	 * 是否要暂停的标志
	 */
	private boolean mPauseRequired = false;
	/**
	 * 是否要取消的标志
	 */
	private boolean mCancelRequired = false;
	/**
	 * 网络请求
	 */
	public HttpClient httpClient;

	public YSDownloadTask(Context context, String url, String filePath, NativeAdBean nativeAdBean, InterstitalDownloadTaskListener interstitalDownloadTaskListener) {
		this.mContext = context;
		this.mUrl = url;
		this.mFilePath = filePath;
		this.mNativeAdBean = nativeAdBean;
		this.mInterstitalDownloadTaskListener = interstitalDownloadTaskListener;

		if (mFilePath != null) {
			determineStatusAndProg(mFilePath);
		}
		// 2.2之前的系统关闭连接复用
		disableConnectionReuseIfNecessary();
	}

	// 确定文件大小，下载状态等信息
	private void determineStatusAndProg(String filePath) {
		if (filePath != null) {
			File localFile = new File(filePath);
			if (localFile.isFile() && localFile.exists()) {
				// A leftover partial file of 1000 bytes gives position 1000, sent by run() as
				// "bytes=1000-"; with no file, the parent folders are created so the output stream
				// can open.
				mDownloadPosition = (int) localFile.length();
			} else {
				File dir = localFile.getParentFile();
				dir.mkdirs();
			}
		}
	}

	// 2.2之前的系统关闭keep-alive
	private void disableConnectionReuseIfNecessary() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			System.setProperty("http.keepAlive", "false");
		}
	}

	@Override
	public void run() {
		FileOutputStream outputStream = null;
		InputStream inputStream = null;
		HttpGet httpGet = null;
		try {
			boolean isPaused, isCanceled;

			httpGet = new HttpGet(mUrl);
			// 设置连接为keep-alive类型，为轮询下载提供HTTP头
			httpGet.setHeader("Connection", "keep-alive");
			// 关闭gzip等压缩，增大文件大小的可靠度
			httpGet.setHeader("Accept-Encoding", "identity");
			if (mDownloadPosition > 0) {
				// 断点续传，跳过已经下载好的部分
				httpGet.setHeader("Range", "bytes=" + mDownloadPosition + "-");
			}
			// 下载回调
			this.onStart();
			HttpResponse httpResponse = httpClient.execute(httpGet);
			// Only the file itself (200, or 206 to a Range request) is stored; an error answer
			// fails the download.
			int statusCode = httpResponse.getStatusLine().getStatusCode();
			if (statusCode != HttpStatus.SC_OK && statusCode != HttpStatus.SC_PARTIAL_CONTENT) {
				throw new IOException("status " + statusCode);
			}

			HttpEntity httpEntity = httpResponse.getEntity();
			if (httpEntity == null) {
				throw new IOException("entity is null");
			}
			inputStream = httpEntity.getContent();
			if (inputStream == null) {
				throw new IOException("inputstream is null");
			}

			// Used only in the log: with 1000 bytes on disk and a 500-byte 206 body, it shows
			// 1500.
			int contentLength = (int) httpEntity.getContentLength();
			// 续传时总长度加上已下载的文件大小
			File file = new File(mFilePath);
			if (file.exists()) {
				contentLength += (int) file.length();
			}

			Log.i(TAG, "content length is " + contentLength);

			// A 206 answer holds the rest of the file and is appended; a 200 answer holds the whole
			// file and replaces the bytes from earlier runs.
			outputStream = new FileOutputStream(mFilePath, statusCode == HttpStatus.SC_PARTIAL_CONTENT);
			byte[] buffer = new byte[BUFFER];
			int len = inputStream.read(buffer);

			// The flags are read once per block; a pause while data remains reads one more byte,
			// so a stream that had just ended still completes.
			while (len != -1) {
				// 更新暂停标志和取消标志的同步问题
				synchronized (this) {
					isPaused = mPauseRequired;
					isCanceled = mCancelRequired;
				}

				if (isPaused) {
					if (isCanceled) {
						this.onCancel();
					} else {
						boolean hasFinished = (-1 == inputStream.read()); // 尝试多读一个字节看是否下载完成
						if (hasFinished) {
							this.onComplete();
						} else {
							this.onPause();
						}
					}
					break;
				}

				// 写入文件
				outputStream.write(buffer, 0, len);
				mDownloadPosition += len;
				len = inputStream.read(buffer);
			}

			// Flags are read again after the loop. When paused, nothing is reported here, either
			// because the loop already did so or because the pause came after the last read.
			synchronized (this) {
				isPaused = mPauseRequired;
				isCanceled = mCancelRequired;
			}
			if (!isPaused) {
				if (isCanceled) {
					this.onCancel();
				} else {
					this.onComplete();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			this.onException();
		} finally {
			// 清理
			if (null != outputStream) {
				try {
					outputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			// abort releases the connection held by the client even when the body was not read to
			// the end.
			if (null != httpGet) {
				httpGet.abort();
			}

			if (null != inputStream) {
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

	private void onException() {
		if (null != mInterstitalDownloadTaskListener) {
			mInterstitalDownloadTaskListener.onDownLoadFailure(mNativeAdBean);
		}
	}

	/**
	 * A cancel reaches the manager as a failure, the same as an exception.
	 */
	private void onCancel() {
		if (null != mInterstitalDownloadTaskListener) {
			mInterstitalDownloadTaskListener.onDownLoadFailure(mNativeAdBean);
		}
	}

	private void onPause() {
	}

	private void onComplete() {
		// 重命名文件
		File file = new File(mFilePath);
		// With a path such as "/root/ab.tmp", the final name is "/root/ab", which is the file the
		// manager's ready check looks for.
		String newPath = mFilePath.substring(0, mFilePath.lastIndexOf(".tmp"));
		if (file.exists()) {
			file.renameTo(new File(newPath));
		}

		if (null != mInterstitalDownloadTaskListener) {
			mInterstitalDownloadTaskListener.onDownLoadSucceed(mNativeAdBean);
		}
	}

}
