/*
 * Downloads the icon and the large image of each native ad into the picture root folder, and tells
 * a per-block listener once both files are on disk or once either download fails. download()
 * checks the input and queues the bean in mList. It then starts one YSDownloadTask for each URL
 * that has neither a finished file nor a task already in mIconHashMap or mImageHashMap. Each task
 * writes to a ".tmp" file. Its callback drops the task from its map, then, holding the manager
 * lock, reports either success for each queued bean with that URL whose two files exist, or
 * failure for all of them, and dequeues each bean it reports.
 */
package com.valretix.aggregationad.download;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.valretix.aggregationad.AggregationAdConfiguration;
import com.valretix.aggregationad.bean.NativeAdBean;
import com.valretix.aggregationad.listener.InterstitalDownloadListener;
import com.valretix.aggregationad.listener.InterstitalDownloadTaskListener;
import com.valretix.aggregationad.utility.ThreadPoolExecutorManger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class YSDownloadManager {
	private static final String TAG = "Interstitial_YSDownloadManager";
	
	/**
	 * Created lazily by getInstance(); onDestory() clears it, so the next getInstance() builds a
	 * new manager with empty maps and an empty queue.
	 */
	private static YSDownloadManager sInstance = null;
	private Context mContext = null;
	/**
	 * 开启线程集合
	 */
	// Synchronized, because the tasks' callbacks remove their entries on pool threads.
	private Map<String, YSDownloadTask> mIconHashMap = Collections.synchronizedMap(new HashMap<String, YSDownloadTask>());
	/**
	 * Image tasks still running, keyed by image URL; a URL with an entry here gets no second task,
	 * so beans sharing an image wait on the same download.
	 */
	private Map<String, YSDownloadTask> mImageHashMap = Collections.synchronizedMap(new HashMap<String, YSDownloadTask>());
	/**
	 * 下载监听
	 */
	private HashMap<String, InterstitalDownloadListener> mListenerHashMap = new HashMap<String, InterstitalDownloadListener>();
	/**
	 * 存放准备下载广告的列表
	 */
	private List<NativeAdBean> mList = new ArrayList<NativeAdBean>();

	public static synchronized YSDownloadManager getInstance() {
		if (sInstance == null) {
			sInstance = new YSDownloadManager();
		}
		return sInstance;
	}

	private YSDownloadManager() {

	}

	public synchronized void download(Context context, final String ourBlockId, final NativeAdBean nativeAdBean, InterstitalDownloadListener interstitalDownloadListener) {
		// Only the first context is kept. Later ones are ignored. The manager is the lock that
		// this method and the task callbacks share.
		if (mContext == null) {
			mContext = context;
		}
		
		// A bean with no block id of its own, or missing either URL, fails at once and is never
		// queued, so no task is started for it.
		if(TextUtils.isEmpty(nativeAdBean.ourBlockId)){
			if(null != interstitalDownloadListener){
				interstitalDownloadListener.onDownloadFailed(nativeAdBean);
			}
			return;
		}
		
		if(TextUtils.isEmpty(nativeAdBean.iconUrl) || TextUtils.isEmpty(nativeAdBean.imageUrl)){
			if(null != interstitalDownloadListener){
				interstitalDownloadListener.onDownloadFailed(nativeAdBean);
			}
			return;
		}

		// Removing before adding moves a bean equal to a queued one to the end instead of queueing
		// it twice, so a callback reports it once.
		if (mList.contains(nativeAdBean)) {
			mList.remove(nativeAdBean);
		}
		mList.add(nativeAdBean);

		// Only the first listener for a block id is stored, and later calls with that id keep
		// reporting to it; callbacks look it up by the bean's own ourBlockId.
		if (!mListenerHashMap.containsKey(ourBlockId)) {
			mListenerHashMap.put(ourBlockId, interstitalDownloadListener);
		}

		final String iconUrl = nativeAdBean.iconUrl;
		final String imageUrl = nativeAdBean.imageUrl;

		Log.v(TAG, "iconUrl：" + iconUrl + " " + nativeAdBean.ourBlockId);
		Log.v(TAG, "imageUrl：" + imageUrl + " " + nativeAdBean.ourBlockId);
		/**
		 * 获取文件保存的路径
		 */
		String iconPath = null;
		try {
			iconPath = resolvePicturePath(iconUrl.substring(iconUrl.indexOf("/0/") + 3, iconUrl.lastIndexOf("/")) + ".tmp");
		} catch (Exception e) {
			e.printStackTrace();
			Log.w(TAG, "get icon path failed");
		}
		/**
		 * 获取文件保存的路径
		 */
		String imagePath = null;
		try {
			imagePath = resolvePicturePath(imageUrl.substring(imageUrl.indexOf("/0/") + 3, imageUrl.lastIndexOf("/")) + ".tmp");
		} catch (Exception e) {
			e.printStackTrace();
			Log.w(TAG, "get image path failed");
		}

		/**
		 * 判断文件是否已经存在，存在直接回调
		 */
		File iconFile = null;
		File imageFile = null;
		// Ready means both final, non-.tmp files exist; the bean is then dequeued, task entries
		// for its URLs are dropped and success is reported at once without downloading.
		if (localFileIsReady(nativeAdBean)) {
			Log.v(TAG, "icon and image have been exist");
			// 如果存在
			if (mList.contains(nativeAdBean)) {
				mList.remove(nativeAdBean);
			}

			if (mIconHashMap.containsKey(nativeAdBean.iconUrl)) {
				mIconHashMap.remove(nativeAdBean.iconUrl);
			}

			if (mImageHashMap.containsKey(nativeAdBean.imageUrl)) {
				mImageHashMap.remove(nativeAdBean.imageUrl);
			}

			InterstitalDownloadListener tempListener = mListenerHashMap.get(nativeAdBean.ourBlockId);
			if (tempListener != null) {
				tempListener.onDownloadSucceeded(nativeAdBean);
			}
		} else {
			try {
				// The same name without ".tmp", which exists only after a task has finished and
				// renamed its temporary file.
				iconFile = new File(AggregationAdConfiguration.AD_YS_PICTURE_ROOT_PATH + iconUrl.substring(iconUrl.indexOf("/0/") + 3, iconUrl.lastIndexOf("/")));
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				imageFile = new File(AggregationAdConfiguration.AD_YS_PICTURE_ROOT_PATH + imageUrl.substring(imageUrl.indexOf("/0/") + 3, imageUrl.lastIndexOf("/")));
			} catch (Exception e) {
				e.printStackTrace();
			}
			// 先判断文件是否存在，是否获取该文件的下载线程
			YSDownloadTask iconYSDownloadTask = mIconHashMap.get(nativeAdBean.iconUrl);
			if (null != iconFile && iconFile.exists()) {
				Log.v(TAG, "icon has been exist");
			} else {
				// 判断线程是否存在
				if (iconYSDownloadTask == null) {
					// 不存在，开启线程进行下载
					iconYSDownloadTask = new YSDownloadTask(mContext, iconUrl, iconPath, nativeAdBean, new InterstitalDownloadTaskListener() {

						// Runs on a download thread after the file is renamed; removing the map
						// entry lets a later download() start a new task for this URL if the file
						// is gone.
						@Override
						public void onDownLoadSucceed(NativeAdBean nativeBean) {
							// 下载成功
							// 删除指定线程
							if (mIconHashMap.containsKey(nativeBean.iconUrl)) {
								Log.v(TAG, "remove icon download task");
								mIconHashMap.remove(nativeBean.iconUrl);
							}
							// Icon and image callbacks run on executor threads. Locking on the
							// manager keeps one callback's ready check and mList removal from
							// interleaving with another's or with download().
							synchronized (YSDownloadManager.this) {
								// Matches every queued bean with this icon URL, not just the
								// task's own bean, since beans sharing an icon share this task; a
								// bean whose image is still missing stays queued for the image
								// task's callback.
								List<NativeAdBean> list = getBeanByIconUrl(nativeBean.iconUrl, mList);
								if (null != list) {
									for (int i = 0; i < list.size(); i++) {
										NativeAdBean temp = list.get(i);
										// 图标和大图都已就绪才回调
										if (localFileIsReady(temp)) {
											InterstitalDownloadListener tempListener = mListenerHashMap.get(temp.ourBlockId);
											if (tempListener != null) {
												tempListener.onDownloadSucceeded(temp);
											}
											// 删除存放的广告列表
											if (mList.contains(temp)) {
												mList.remove(temp);
											}
										}
									}
								}
							}

						}

						// Every queued bean sharing this icon URL is failed and dequeued even if
						// its image exists, so the image task's later callback no longer finds it
						// and reports nothing for it.
						@Override
						public void onDownLoadFailure(NativeAdBean nativeBean) {
							// 下载失败
							// 删除对应的下载任务
							if (mIconHashMap.containsKey(nativeBean.iconUrl)) {
								Log.v(TAG, "remove icon download task because failed");
								mIconHashMap.remove(nativeBean.iconUrl);
							}

							synchronized (YSDownloadManager.this) {
								List<NativeAdBean> list = getBeanByIconUrl(nativeBean.iconUrl, mList);
								if (null != list) {
									for (int i = 0; i < list.size(); i++) {
										NativeAdBean temp = list.get(i);

										InterstitalDownloadListener tempListener = mListenerHashMap.get(temp.ourBlockId);
										if (tempListener != null) {
											tempListener.onDownloadFailed(temp);
										}
										// 删除存放的广告列表
										if (mList.contains(temp)) {
											mList.remove(temp);
										}
									}
								}
							}
						}
					});

					// Each task gets its own client with 10-second connect and read timeouts. It
					// is registered before being handed to the executor, so even a task that
					// finishes at once finds its entry to remove.
					final HttpParams httpParams = new BasicHttpParams();
					HttpConnectionParams.setConnectionTimeout(httpParams, 10000);// 连接超时
					HttpConnectionParams.setSoTimeout(httpParams, 10000);// 读取超时
					iconYSDownloadTask.httpClient = new DefaultHttpClient(httpParams);
					mIconHashMap.put(nativeAdBean.iconUrl, iconYSDownloadTask);
					ThreadPoolExecutorManger.getInstance().getDownloadExecutor().execute(iconYSDownloadTask);
				}
			}

			// 先判断文件是否存在，是否获取该文件的下载线程
			YSDownloadTask imageYSDownloadTask = mImageHashMap.get(nativeAdBean.imageUrl);
			if (null != imageFile && imageFile.exists()) {
				Log.v(TAG, "image has been exist");
			} else {
				// 判断线程是否存在
				if (imageYSDownloadTask == null) {
					// 不存在，开启线程进行下载
					imageYSDownloadTask = new YSDownloadTask(mContext, imageUrl, imagePath, nativeAdBean, new InterstitalDownloadTaskListener() {
						@Override
						public void onDownLoadSucceed(NativeAdBean nativeBean) {
							// 下载成功
							// 删除指定线程
							if (mImageHashMap.containsKey(nativeBean.imageUrl)) {
								Log.v(TAG, "remove image download task");
								mImageHashMap.remove(nativeBean.imageUrl);
							}

							synchronized (YSDownloadManager.this) {
								List<NativeAdBean> list = getBeanByImageUrl(nativeBean.imageUrl, mList);
								if (null != list) {
									for (int i = 0; i < list.size(); i++) {
										NativeAdBean temp = list.get(i);
										// 图标和大图都已就绪才回调
										if (localFileIsReady(temp)) {
											InterstitalDownloadListener tempListener = mListenerHashMap.get(temp.ourBlockId);
											if (tempListener != null) {
												tempListener.onDownloadSucceeded(temp);
											}
											// 删除存放的广告列表
											if (mList.contains(temp)) {
												mList.remove(temp);
											}
										}
									}
								}
							}
						}

						@Override
						public void onDownLoadFailure(NativeAdBean nativeBean) {
							// 下载失败
							// 删除对应的下载任务
							if (mImageHashMap.containsKey(nativeBean.imageUrl)) {
								Log.v(TAG, "remove image download task because failed");
								mImageHashMap.remove(nativeBean.imageUrl);
							}

							synchronized (YSDownloadManager.this) {
								List<NativeAdBean> list = getBeanByImageUrl(nativeBean.imageUrl, mList);
								if (null != list) {
									for (int i = 0; i < list.size(); i++) {
										NativeAdBean temp = list.get(i);
										InterstitalDownloadListener tempListener = mListenerHashMap.get(temp.ourBlockId);
										if (tempListener != null) {
											tempListener.onDownloadFailed(temp);
										}
										// 删除存放的广告列表
										if (mList.contains(temp)) {
											mList.remove(temp);
										}
									}
								}
							}
						}
					});

					final HttpParams httpParams = new BasicHttpParams();
					HttpConnectionParams.setConnectionTimeout(httpParams, 10000);// 连接超时
					HttpConnectionParams.setSoTimeout(httpParams, 10000);// 读取超时
					imageYSDownloadTask.httpClient = new DefaultHttpClient(httpParams);
					mImageHashMap.put(nativeAdBean.imageUrl, imageYSDownloadTask);
					ThreadPoolExecutorManger.getInstance().getDownloadExecutor().execute(imageYSDownloadTask);
				}
			}
		}
	}

	/**
	 * 拼接图片保存路径，并确认其位于图片目录之内
	 */
	private static String resolvePicturePath(String relativePath) throws IOException {
		String root = AggregationAdConfiguration.AD_YS_PICTURE_ROOT_PATH;
		// baseDir is the folder the root names: with root "/a/pics/", the canonical "/a/pics/_"
		// has parent "/a/pics". The separator added below stops "/a/picsX" from passing the prefix
		// test.
		File baseDir = new File(root + "_").getCanonicalFile().getParentFile();
		File target = new File(root + relativePath).getCanonicalFile();
		String basePath = baseDir.getPath();
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		// Canonical paths resolve ".." and links, so a name such as "../x.tmp" ends outside the
		// folder and is rejected; on success the plain root + relativePath is returned.
		if (!target.getPath().startsWith(basePath)) {
			throw new IOException("path outside picture directory: " + relativePath);
		}
		return root + relativePath;
	}

	private boolean localFileIsReady(NativeAdBean nativeAdBean) {
		String path = AggregationAdConfiguration.AD_YS_PICTURE_ROOT_PATH;
		// Same name cut as in download() but without ".tmp", so only files renamed by a finished
		// task count as ready.
		String iconName = nativeAdBean.iconUrl.substring(nativeAdBean.iconUrl.indexOf("/0/") + 3, nativeAdBean.iconUrl.lastIndexOf("/"));
		String imageName = nativeAdBean.imageUrl.substring(nativeAdBean.imageUrl.indexOf("/0/") + 3, nativeAdBean.imageUrl.lastIndexOf("/"));

		File iconFile = new File(path + iconName);
		File imageFile = new File(path + imageName);

		try {
			if (iconFile.exists() && imageFile.exists()) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 根据iconUrl判断是否存在对应的Bean,存在则返回,不存在返回空
	 */
	private List<NativeAdBean> getBeanByIconUrl(String iconUrl, List<NativeAdBean> listBean) {
		List<NativeAdBean> beanList = null;

		if (TextUtils.isEmpty(iconUrl)) {
			return beanList;
		}

		if (listBean == null || listBean.size() < 1) {
			return beanList;
		}

		// Null, not an empty list, is returned for an empty URL, an empty list or no match, so
		// callers only test for null.
		beanList = new ArrayList<NativeAdBean>();
		for (int i = 0; i < listBean.size(); i++) {
			NativeAdBean nativeAdBean = listBean.get(i);
			// 比较
			if (iconUrl.equals(nativeAdBean.iconUrl)) {
				beanList.add(nativeAdBean);
			}
		}

		if (beanList.size() < 1) {
			beanList = null;
		}

		return beanList;
	}

	/**
	 * 根据imageUrl判断是否存在对应的Bean,存在则返回,不存在返回空
	 */
	private List<NativeAdBean> getBeanByImageUrl(String imageUrl, List<NativeAdBean> listBean) {
		List<NativeAdBean> beanList = null;

		if (TextUtils.isEmpty(imageUrl)) {
			return beanList;
		}

		if (listBean == null || listBean.size() < 1) {
			return beanList;
		}

		beanList = new ArrayList<NativeAdBean>();
		for (int i = 0; i < listBean.size(); i++) {
			NativeAdBean nativeAdBean = listBean.get(i);
			// 比较
			if (imageUrl.equals(nativeAdBean.imageUrl)) {
				beanList.add(nativeAdBean);
			}
		}

		if (beanList.size() < 1) {
			beanList = null;
		}

		return beanList;
	}

	public void onDestory() {
		// Only clears the shared reference; running tasks still call back into this instance.
		if (sInstance != null) {
			sInstance = null;
		}
	}

}
