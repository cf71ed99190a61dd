package com.valretix.aggregationad.download;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.valretix.aggregationad.AggregationAdConfiguration;
import com.valretix.aggregationad.listener.SplashDownloadListener;
import com.valretix.aggregationad.listener.SplashDownloadTaskListener;
import com.valretix.aggregationad.utility.ThreadPoolExecutorManger;
import com.valretix.aggregationad.utility.Utils;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * 
 * SplashDownloadManager used to download splash image 
 *
 */
public class SplashDownloadManager {
	/**
	 * Process-wide singleton; mImageHashMap holds running tasks keyed by URL so the same image is
	 * not started twice.
	 */
	private static final String TAG = "Interstitial_SplashDownloadManager";
	private static SplashDownloadManager sInstance;

	private Context mContext;
	// Synchronized, because the task's callbacks remove their entry on a pool thread.
	private Map<String, SplashDownloadTask>  mImageHashMap = Collections.synchronizedMap(new HashMap<String, SplashDownloadTask>());

	private SplashDownloadManager() {
	}
	/**
	 * 
	 * @return SplashDownloadManager instance 
	 */
	public synchronized static SplashDownloadManager getInstance() {
		if (sInstance == null) {
			sInstance = new SplashDownloadManager();
		}
		return sInstance;
	}
	/**
	 * 
	 * @param context the context used by the download task
	 * @param imageUrl image url
	 * @param splashDownloadListener The listener that get download result
	 */
	public void download(Context context, String imageUrl, SplashDownloadListener splashDownloadListener) {

		if (mContext == null) {
			// Only the first context is kept, and later calls use it for new tasks.
			mContext = context;
		}
		if (TextUtils.isEmpty(imageUrl)) {
			if(splashDownloadListener != null){
				splashDownloadListener.onDownloadFailed();
			}
			return;
		}
		Log.v(TAG, "Splash imageUrl：" + imageUrl);
		
		String imagePathTemp = null;
		// Names come from Utils.md5(imageUrl), so one URL always maps to one path; the task writes
		// name + ".tmp" and renames it to the name on completion.
		String imageName = Utils.md5(imageUrl);
		try {
			imagePathTemp = AggregationAdConfiguration.AD_SPLASH_PICTURE_ROOT_PATH
					+ imageName + ".tmp";
		} catch (Exception e) {
			e.printStackTrace();
			Log.w(TAG, "get image path failed");
		}
		File file = new File(AggregationAdConfiguration.AD_SPLASH_PICTURE_ROOT_PATH
				+ imageName);
		// The final file exists only after a finished download, so the map entry is dropped and
		// success is reported at once.
		if (file.exists()) {
			Log.v(TAG, "icon and image have been exist");
			if (mImageHashMap.containsKey(imageUrl)) {
				mImageHashMap.remove(imageUrl);
			}
			if(splashDownloadListener != null){
				splashDownloadListener.onDownloadSucceeded(AggregationAdConfiguration.AD_SPLASH_PICTURE_ROOT_PATH
						+ imageName);
			}
			
		} else {
			File imageFileTemp = null;
			try {
				imageFileTemp = new File(imagePathTemp);
			} catch (Exception e) {
				e.printStackTrace();
			}
			SplashDownloadTask imageTask = mImageHashMap.get(imageUrl);
			// A .tmp file that a running task writes, or a task already in the map, starts nothing,
			// and this listener gets no callback; a leftover .tmp file is resumed by a new task.
			if (imageFileTemp != null && imageFileTemp.exists() && imageTask != null) {
				Log.v(TAG, "image has been exist");
			} else if (imageTask == null) {

				SplashDownloadTask splashImageDownloadTask = new SplashDownloadTask(mContext,
						imageUrl, imagePathTemp,new SplashDownloadTaskListener() {
							
							@Override
							public void onDownLoadSucceed(String path) {
								mImageHashMap.remove(imageUrl);
								if(splashDownloadListener != null){
									splashDownloadListener.onDownloadSucceeded(path);
								}
							}
							
							@Override
							public void onDownLoadFailure() {
								mImageHashMap.remove(imageUrl);
								if(splashDownloadListener != null){
									splashDownloadListener.onDownloadFailed();
								}
							}
						});

				
				HttpParams httpParams = new BasicHttpParams();
				// The 10000 ms limit applies to both connecting and each socket read; a stalled
				// read throws and the task reports failure.
				final int timeoutInMillis = 10000;
				HttpConnectionParams.setConnectionTimeout(httpParams, timeoutInMillis);
				HttpConnectionParams.setSoTimeout(httpParams, timeoutInMillis);
				splashImageDownloadTask.httpClient = new DefaultHttpClient(httpParams);
                // The entry stays while the task runs; the task's callbacks remove it.
                mImageHashMap.put(imageUrl,
                		splashImageDownloadTask);
                ThreadPoolExecutorManger.getInstance().getDownloadExecutor()
                        .execute(splashImageDownloadTask);

			}

		}
	}

	public void onDestory(){
    	// Only the singleton reference is dropped; the next getInstance() builds a new manager
    	// with an empty map.
    	if(sInstance != null){
    		sInstance = null;
    	}
    }
}
