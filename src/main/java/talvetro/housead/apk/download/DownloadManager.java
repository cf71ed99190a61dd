/*
 * Manages APK downloads for ads through one app-wide instance. A request either installs an APK
 * that is already on storage and verifies, or is logged in AdInfoDB and run as a DownloadTask on
 * the shared general executor. Running tasks are kept in mDownloadTasks under their product id,
 * and each task reports back through the DownloadTaskListener methods. Those methods drop finished
 * tasks, broadcast CB_ACTION_* intents and, on completion, launch the installer and create a
 * shortcut. active() registers the broadcast receivers and resumes unfinished records; destory()
 * unregisters the receivers, and a later active() registers them again.
 */
package talvetro.housead.apk.download;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import talvetro.housead.AnalysisBuilder;
import talvetro.housead.InterstitialHouseAdConfiguration;
import talvetro.housead.apk.installnotice.InstallNoticeManager;
import talvetro.housead.apk.installnotice.PushShortcutManager;
import talvetro.housead.bean.DownloadApkBean;
import talvetro.housead.bean.NotificationBean;
import talvetro.housead.database.AdInfoDB;
import talvetro.housead.notification.NotificationControl;
import talvetro.housead.utility.ContextUtil;
import talvetro.housead.utility.ThreadPoolExecutorManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class DownloadManager implements DownloadTaskListener {
	private static final String TAG = "InterstitialHouseAd_DownloadManager";

	/**
	 * Actions the pause/continue and cancel receivers listen for; pause and continue intents must
	 * also carry the default category and a URI with the registered scheme, or the filter will not
	 * match them.
	 */
	public static final String AD_DOWNLOAD_PAUSE_ACTION = "ss_download_pause_action";
	public static final String AD_DOWNLOAD_CONTINUE_ACTION = "ss_download_continue_action";
	public static final String AD_DOWNLOAD_CANCEL = "ss_download_cancel";
	
	// 下载线程的回调也读写这两个表
	private Map<String, DownloadTask> mDownloadTasks = Collections.synchronizedMap(new HashMap<String, DownloadTask>());
	/**
	 * Ad identifiers keyed by package name, not product id, so a later package-added broadcast can
	 * find them; a second request for the same package overwrites the entry.
	 */
	private Map<String, AnalysisBean> mPackageAnalysisMap = Collections.synchronizedMap(new HashMap<String, AnalysisBean>());
    /**
     * Created lazily inside the synchronized getDefault, so concurrent first calls still build
     * only one instance.
     */
    private static DownloadManager sInstance;
    private Context mContext;
    private static final int	TYPE_NOTIFY_PAUSE = 1;
    private static final int	TYPE_NOTIFY_COTINUE = 2;
    private static final int	TYPE_NOTIFY_INSTALL = 3;
    private BroadcastReceiver mDownloadReceiver;
	private BroadcastReceiver mPauseAndContinueReceiver;
	private BroadcastReceiver mMountReceiver, mApkIntsallReceiver;
	/**
	 * Guards active() so receivers are registered once; destory() clears it.
	 */
	private boolean mActive;
	/**
	 * Replaced as a whole by updateFunConfig; readers copy it to a local first so one check works
	 * on one config object.
	 */
	private AdInfoDB.FunConfig 	mFunConfig;
	private InstallNoticeManager mInstallNoticeManager;
	private boolean mTipOrigin;

	/**
	 * Broadcast by downloadCallback with a "productId" extra and, when known, "packagePath".
	 */
	public static final String CB_ACTION_COMPLETED = "ss_cb_completed";
	public static final String CB_ACTION_PAUSE = "ss_cb_pause";
	public static final String CB_ACTION_START = "ss_cb_start";
	public static final String CB_ACTION_EXCEPTION = "ss_cb_exception";
	public static final String CB_ACTION_CANCEL = "ss_cb_cancel";
	
	/**
	 * Bound to the main looper; progress notifications and toasts are posted through it from
	 * download threads.
	 */
	private static Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Time of the last progress notification in milliseconds, 0 meaning none yet; only the posted
	 * runnables touch it, so it is read and written on the main thread. It is shared by all tasks,
	 * so concurrent downloads share one per-second budget.
	 */
	private long time = 0;
	
    /**
     * Keeps the application context, so the long-lived singleton holds no Activity, and prepares
     * NotificationControl before any notification is made.
     */
    private DownloadManager(Context context) {
        mContext = context.getApplicationContext();
       
        NotificationControl.getInstance().init(mContext);
    }

    /**
     * The context given on the first call is the one used; contexts passed later are ignored.
     */
    public static synchronized DownloadManager getDefault(Context context) {
        if (sInstance == null) {
            sInstance = new DownloadManager(context);
        }
        return sInstance;
    }

    /**
     * Starts with pausing disabled, so pause broadcasts are ignored until updateFunConfig supplies
     * a config that allows them. Receivers are registered before unfinished records are resumed,
     * so those tasks' pause and cancel broadcasts are heard.
     */
    public void active() {
    	if (!mActive) {
    		mActive = true;
    		
    		AdInfoDB.FunConfig config = new AdInfoDB.FunConfig();
    		config.allow_download_pause = false;
    		config.allow_install_notice_voice = false;
    		config.allow_quit_valid = false;
    		mFunConfig = config;
    		
        	registerDownloadReceiver();
        	registerPauseAndContinueReceiver();
        	registerMountReceiver();
        	registerApkIntsallReceiver();
        	activeIntallNoticeManager(mContext);
        	// 尝试重新下载没下载完成的记录
        	restartUnexpectedDownload();
    	}
    }
    
    /**
     * A null config is ignored and the previous one stays in effect.
     */
    public void updateFunConfig(AdInfoDB.FunConfig config) {
    	if (config != null) {
    		mFunConfig = config;
    	}
    }
    
    /**
     * Each receiver is unregistered only if present and then nulled, so the register methods build
     * it again on the next active(). Running tasks and the install notice manager are left as they
     * are.
     */
    public void destory() {
        Log.v(TAG, "unregisterReceiver");
    	if (mDownloadReceiver != null) {
    		mContext.unregisterReceiver(mDownloadReceiver);
    		mDownloadReceiver = null;
    	}
    	if (mPauseAndContinueReceiver != null) {
    		mContext.unregisterReceiver(mPauseAndContinueReceiver);
    		mPauseAndContinueReceiver = null;
    	}
    	if (mMountReceiver != null) {
    		mContext.unregisterReceiver(mMountReceiver);
    		mMountReceiver = null;
    	}
    	if (mApkIntsallReceiver != null) {
    		mContext.unregisterReceiver(mApkIntsallReceiver);
    		mApkIntsallReceiver = null;
    	}
    	// 之后的 active() 重新注册
    	mActive = false;
    }
    
    /**
     * Fetches InstallNoticeManager once, but calls its active() on every call here.
     */
    private void activeIntallNoticeManager(Context context) {
    	if (mInstallNoticeManager == null) {
    		mInstallNoticeManager = InstallNoticeManager.getDefault(context);
    	}
    	mInstallNoticeManager.active();
    }
    
    /**
     * 重新开始上次下载异常的下载任务
     */
    private void restartUnexpectedDownload() { 
    	// Items whose id already has a running task are skipped, so a resume never puts a second
    	// task on the same id.
    	ArrayList<AdInfoDB.Item> items = AdInfoDB.queryUnExpectedItems();
    	if (items != null && items.size() > 0) {
    		for (AdInfoDB.Item item : items) {
    			if (!mDownloadTasks.containsKey(item.productId)) {
    				startTask(item.productId); 
    			}
    		}
    	}
    }
    
    public void download(Intent intent) {
        // The intent must carry a DownloadApkBean under "downloadApkBean"; a missing product name
        // is derived from the jump URL before the download starts.
        DownloadApkBean downloadApkBean = intent.getParcelableExtra("downloadApkBean");
        if(downloadApkBean.productName==null){
        	downloadApkBean.productName = DownloadUtils.getAPkName(downloadApkBean.jumpUrl);
        }
        startDownload(downloadApkBean);
    }
    
    public void onNetworkChanged(Context context, Intent intent) {
    	// Acts only on a connected Wi-Fi network. Records in the exception state are restarted
    	// unless their package is already installed or a task for the id is already running.
    	ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    	NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
    	if (networkInfo != null&& networkInfo.getState() == NetworkInfo.State.CONNECTED) {
    		boolean isWIFI = networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    		if (isWIFI) {
    			// 检查是否有没下载完成的
    			ArrayList<AdInfoDB.Item> items = AdInfoDB.queryExceptionDownload(AdInfoDB.STATUS_EXCEPTION);
    			if (items != null && items.size() > 0) {
					for (AdInfoDB.Item item : items) {
						boolean installed = ContextUtil.isApplicationInstalled(mContext, item.packageName);
						if (installed) {
							Log.d(TAG, item.packageName + " has already installed");
							continue;
						}
						// An empty product id falls back to the jump URL, the same key
						// startDownload uses in that case, so the containsKey check matches the
						// running task.
						if (item.productId == null ||"".equals(item.productId)) {
							item.productId = item.jumpUrl;
						}
						if (!mDownloadTasks.containsKey(item.productId)) {
							startTask(item.productId);
						}
					}
    			}
    		} else {
    			if (InterstitialHouseAdConfiguration.DEBUG_LOG) {
    				Log.d(TAG, "network change to wifi ");
    			}
    		}
    	}
    }
    
    private void registerDownloadReceiver() {
    	if (mDownloadReceiver == null) {
    		mDownloadReceiver = new BroadcastReceiver() {
    			
    			@Override
    			public void onReceive(Context context, Intent intent) {
    				String action = intent.getAction();
    				Log.d(TAG, "DownloadReceiver action:" + action);
    				if (AD_DOWNLOAD_CANCEL.equals(action)) {
    					// A cancel needs both an "md5" extra and a "cancel_type" other than -1;
    					// only the presence of the type is checked.
    					int cancelType = intent.getIntExtra("cancel_type", -1);
    					if (intent.getExtras() != null) {
							String md5 = intent.getExtras().getString("md5");
			    			if (md5 != null && cancelType != -1) {
			    				// Cancelling goes through cancelDownload, which pauses the task;
			    				// the task's own pause callback then removes it and broadcasts.
			    				cancelDownload(md5, 0,false);
			    			}
    					}
    				}
    			}
    		};
    		IntentFilter filter = new IntentFilter();
    		filter.addAction(AD_DOWNLOAD_CANCEL);
  
    		mContext.registerReceiver(mDownloadReceiver, filter);
    	}
    }
    
	private void registerPauseAndContinueReceiver() {
		if (mPauseAndContinueReceiver == null) {
			mPauseAndContinueReceiver = new BroadcastReceiver() {
				
				@Override
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					if (AD_DOWNLOAD_PAUSE_ACTION.equals(action)) {
						// Local copy so the null check and the flag read see the same config even
						// if updateFunConfig runs meanwhile.
						AdInfoDB.FunConfig config = mFunConfig;
						if (config != null && config.allow_download_pause) {
							// The download id travels as the URI fragment, which is how
							// generatePauseIntent and generateContinueIntent build their data
							// URIs.
							String fragment = intent.getData().getFragment();
							if (fragment != null && !"".endsWith(fragment)) {
								float process = intent.getFloatExtra("process", 0);
								cancelDownload(fragment, process,true);
							}
						}
					} else if (AD_DOWNLOAD_CONTINUE_ACTION.equals(action)) {
						String fragment = intent.getData().getFragment();
						if (fragment != null && !"".endsWith(fragment)) {
							// Continue starts a brand-new task, and only when the server is
							// reachable; an unreachable server leaves the download stopped with no
							// retry here.
							if (ContextUtil.isServerReachable(mContext)) {
								startTask(fragment);
							}
						}
					}
				}
			};
			IntentFilter filter = new IntentFilter();
			filter.addAction(AD_DOWNLOAD_CONTINUE_ACTION);
			filter.addAction(AD_DOWNLOAD_PAUSE_ACTION);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			// Must equal the scheme passed to Uri.fromParts in the generate*Intent methods, or
			// those broadcasts will not match this filter.
			filter.addDataScheme("download://");
			mContext.registerReceiver(mPauseAndContinueReceiver, filter);
		}
	}
    
    /**
     * 开始下载新的应用
     * @param taskId
     */
	private void startTask(String taskId) {
		
		// Builds a task with a 10 s connect and 10 s socket timeout and this object as its
		// listener. A progress UI is requested only when AdInfoDB already has a record for the id,
		// which also decides whether completion opens the installer.
		DownloadTask task = new DownloadTask(taskId);
		
		HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
		HttpConnectionParams.setSoTimeout(httpParams, 10000);
		task.httpClient = new DefaultHttpClient(httpParams);
		task.taskListener = this;
		
		AdInfoDB.Item item = AdInfoDB.queryDownloadItem(taskId);
		if (item != null) {
			task.showProgress = true;
		}
		
		// 先登记再执行: 很快失败的任务移除的是已登记的项
		mDownloadTasks.put(taskId + "", task);
		
		// The task runs on the shared general executor, so its listener callbacks arrive on a
		// worker thread, not the main thread.
		ThreadPoolExecutorManager.getInstance().getGeneralExecutor().execute(task);
	}
	
    /**
     * 开始下载，正常
     * @param downloadApkBean
     */
    private void startDownload(DownloadApkBean downloadApkBean) {
        // An empty jump URL only logs. An APK on storage that verifies is installed at once, when
        // its package is not yet installed. Otherwise a request for an id with a running task only
        // ensures a DB record and a progress UI. A new request is logged in the DB if absent,
        // installed directly if its recorded file verifies, and downloaded if not.
        if (TextUtils.isEmpty(downloadApkBean.jumpUrl)) {
            Log.w(TAG, "url is invalid!");
        } else {
        	// The path is derived only from the jump URL, so repeated requests for one URL resolve
        	// to the same file.
        	String packagePath = DownloadUtils.getApkPath(downloadApkBean.jumpUrl);
        	
			// Filled before any branch so every path that installs or starts a download can record
			// it for the later install event.
			AnalysisBean analysisBean = new AnalysisBean();
			analysisBean.packageName = downloadApkBean.packageName;
			analysisBean.productId = downloadApkBean.productId;
			analysisBean.adId = downloadApkBean.adId;
			analysisBean.originalityId = downloadApkBean.originalityId;
			analysisBean.adUnitId = downloadApkBean.adUnitId;
        	
			// 判断apk是已经存在sdcard上
        	boolean apkExist = DownloadUtils.checkApkExist(downloadApkBean.jumpUrl);
        	if (!apkExist) {
        		if (InterstitialHouseAdConfiguration.DEBUG_LOG) {
        			Log.d(TAG, "Don't exist " + packagePath + " on sdcard");
        		}
        	} else {
        		if (InterstitialHouseAdConfiguration.DEBUG_LOG) {
        			Log.v(TAG, "The apk has been downloaded");
        		}
        		// A file that exists but fails verification falls through to the download path
        		// below instead of being installed.
        		boolean valid = ContextUtil.verifyApkAvailability(mContext, packagePath);
        		if (valid) {
					// 判断该应用是否已经安装，若没安装则开启安装界面
					boolean isInstall = ContextUtil.isApplicationInstalled(mContext, downloadApkBean.packageName);
					// If the package is already installed, no installer, shortcut or notification
					// is shown, but the analysis entry is still stored.
					if (!isInstall) {
						ContextUtil.installPackage(mContext, new File(packagePath));
						AnalysisBuilder.getInstance().postEvent(mContext, downloadApkBean.productId, downloadApkBean.adId, 
								downloadApkBean.originalityId, downloadApkBean.adUnitId, "43");
						
						PushShortcutManager.getDefault(mContext).createShortcut(PushShortcutManager.TYPE_INSTALL, null,
								downloadApkBean.productName, downloadApkBean.iconUrl,
								downloadApkBean.packageName, packagePath);
						
						//弹出提示消息
						NotificationBean notificationBean = new NotificationBean();
						notificationBean.productId = downloadApkBean.productId;
						notificationBean.adId = downloadApkBean.adId;
						notificationBean.iconUrl = downloadApkBean.iconUrl;
						notificationBean.productName = downloadApkBean.productName;
						notificationBean.packagePath = packagePath;
						
						// A completed notification is shown with progress 100, the same as the one
						// onDownloadComplete makes for type "1" downloads.
						NotificationControl.getInstance().makeNotification(notificationBean, NotificationControl.TYPE_COMPLETED, 100);
					}
					// 对分析数据做备份
	        		mPackageAnalysisMap.put(downloadApkBean.packageName, analysisBean);
	        		// Returning here skips the DB record and any new task, since the file is
	        		// already on storage.
	        		return;
        		}
        	}

            // 检查内存中正在下载的列表
        	if (TextUtils.isEmpty(downloadApkBean.productId)) {
        		// The URL becomes the id written to the bean, so the DB log and startTask below
        		// use it as the key too.
        		downloadApkBean.productId = downloadApkBean.jumpUrl;
        	}
        	DownloadTask task = mDownloadTasks.get(downloadApkBean.productId);
            // A task for this id is already running: no new task is started and no event is
            // posted, only the DB record and showProgress are ensured.
            if (task != null) {
            	// 存在于内存的下载列表中 也在存在于数据库中, 此项操作为增补内存中没有显示下载框的进度框
            	AdInfoDB.Item item = AdInfoDB.queryDownloadItem(downloadApkBean.productId);
            	if (item != null) {
            		task.showProgress = true;
            	} else {
            		// 存在于内存的下载列表中 但是不存在于数据库, 此项操作为增入下载数据库
            		AdInfoDB.updateDownloadLog(mContext, downloadApkBean.productId, downloadApkBean.jumpUrl, packagePath, downloadApkBean.packageName, 
            				downloadApkBean.productName, downloadApkBean.adId, downloadApkBean.originalityId, downloadApkBean.adUnitId, downloadApkBean.iconUrl, downloadApkBean.downloadType);
            		task.showProgress = true;
            	}
            	
            } else {
            	if (InterstitialHouseAdConfiguration.DEBUG_LOG) {
           		 Log.d(TAG, "downloadMd5:("+ downloadApkBean.productId + ") don't exist in memory");
            	}
				// No running task: the DB decides between a fresh download and installing a file
				// an earlier run finished.
				AdInfoDB.Item item = AdInfoDB.queryDownloadItem(downloadApkBean.productId);
				if(item==null){//不存在数据库中就新加
					AdInfoDB.updateDownloadLog(mContext, downloadApkBean.productId, downloadApkBean.jumpUrl, packagePath, downloadApkBean.packageName, 
	            				downloadApkBean.productName, downloadApkBean.adId, downloadApkBean.originalityId, downloadApkBean.adUnitId, downloadApkBean.iconUrl, downloadApkBean.downloadType);
					if (InterstitialHouseAdConfiguration.DEBUG_LOG) {
	           		 Log.d(TAG, "don't exist md5("+ downloadApkBean.productId + ") on DB");
					}
				}else{ //存在数据库中 下载完成 则安装
					if (InterstitialHouseAdConfiguration.DEBUG_LOG) {
		           		 Log.d(TAG, "productId("+ downloadApkBean.productId + ") exist on DB");
					}

					//已经下载存在， 则检测安装包是否可用
					String downloadedPackagePath = item.packagePath;
					
					// Uses the path stored in the DB record rather than the freshly derived one;
					// if that file fails to verify, a new download starts below.
					boolean valid = ContextUtil.verifyApkAvailability(mContext, downloadedPackagePath);
					if (valid) {
						ContextUtil.installPackage(mContext, new File(downloadedPackagePath));
						AnalysisBuilder.getInstance().postEvent(mContext, item.productId, item.adId, item.originalityId, item.adUnitId, "43");
		        		mPackageAnalysisMap.put(downloadApkBean.packageName, analysisBean);
						return;
					}
					
				}
	            		// Reached for a new DB record or an unusable recorded file; the start
	            		// event is posted with the bean's requestId as its identifier.
	            		mPackageAnalysisMap.put(downloadApkBean.packageName, analysisBean);
	            		AnalysisBuilder.getInstance().postEvent(mContext, downloadApkBean.requestId, downloadApkBean.adId, 
	            				downloadApkBean.originalityId, downloadApkBean.adUnitId, "41");
	            		startTask(downloadApkBean.productId);
			}
        }
    }
	
    /**
     * 取消下载
     * @param md5
     * @param currentProcess  下载百分比
     * @param bNotification
     */
    private void cancelDownload(String md5, float currentProcess, boolean bNotification) {
		// Finds the DB record, then the running task by the record's product id, and pauses it; if
		// either is missing nothing happens. The task leaves mDownloadTasks later, in
		// onDownloadPause.
		AdInfoDB.Item item = AdInfoDB.queryDownloadItem(md5);
		if (item != null) {
    		DownloadTask task = mDownloadTasks.get(item.productId);
    		if (task != null) {
    			task.pause();
    		}
		}
    }
    
    /**
     * Sends a plain broadcast carrying the product id and, only when non-null, the package path;
     * listeners tell stages apart by the action.
     */
    private void downloadCallback(String action, String productId, String packagePath) {
    	Intent intent = new Intent(action);
    	Bundle bundle = new Bundle();
    	bundle.putString("productId", productId);
    	if (packagePath != null) { 
    		bundle.putString("packagePath", packagePath);
    	}
    	intent.putExtras(bundle);
		mContext.sendBroadcast(intent);
    }
	
	/**
	 * Leaves the task in the map and broadcasts start only when the DB still has a record for the
	 * task id.
	 */
	@Override
	public void onDownloadStart(DownloadTask task) {
		if (InterstitialHouseAdConfiguration.DEBUG_LOG) {
			Log.d(TAG, "onDownloadStart--->" + task.taskID);
		}
		AdInfoDB.Item item = AdInfoDB.queryDownloadItem(task.taskID);
		if (item != null) {
			if (task.isRange) {
			}
			downloadCallback(CB_ACTION_START, item.productId, item.packagePath);
		}
	}

	@Override
	public void onDownloadPause(DownloadTask task) {
		// Removing the task lets later resume paths, which check containsKey, start a new task for
		// the same id.
		mDownloadTasks.remove(task.taskID);
		if (InterstitialHouseAdConfiguration.DEBUG_LOG) {
			Log.d(TAG, "onDownloadPause-->" + task.taskID);
		}
		
		AdInfoDB.Item item = AdInfoDB.queryDownloadItem(task.taskID);
		if (item != null) {
			downloadCallback(CB_ACTION_PAUSE, item.productId, item.packagePath);
		}
	}
	
	
	/**
	 * Type "1" downloads get a completed notification. An analysis entry is added only if
	 * startDownload did not already store one. The task is then removed, and if its DB record
	 * exists the completion is posted and broadcast. The file is verified, then the installer and
	 * a shortcut follow, or an invalid file is deleted.
	 */
	@Override
	public void onDownloadComplete(DownloadTask task, String downloadType) {
		if (InterstitialHouseAdConfiguration.DEBUG_LOG) {
			Log.e(TAG, "onDownloadComplete-->" + task.taskID);
		}
		
		if("1".equals(downloadType)){
			NotificationBean notificationBean = new NotificationBean();
			notificationBean.productId = task.taskID;
			notificationBean.adId = task.databaseItem.adId;
			notificationBean.iconUrl = task.databaseItem.iconUrl;
			notificationBean.productName = task.databaseItem.productName;
			notificationBean.packagePath = task.databaseItem.packagePath;
			
			NotificationControl.getInstance().makeNotification(notificationBean, NotificationControl.TYPE_COMPLETED, 100);
		}
		// Reads task.databaseItem, so the task must have loaded its record before reporting
		// completion.
		if (!mPackageAnalysisMap.containsKey(task.databaseItem.packageName)) {
			// 处理打点分析
			AnalysisBean analysisBean = new AnalysisBean();
			analysisBean.packageName = task.databaseItem.packageName;
			analysisBean.productId = task.databaseItem.productId;
			analysisBean.adId = task.databaseItem.adId;
			analysisBean.originalityId = task.databaseItem.originalityId;
			analysisBean.adUnitId = task.databaseItem.adUnitId;
			mPackageAnalysisMap.put(task.databaseItem.packageName, analysisBean);
		}
		
		//下载完成 删除下载列表中的任务
		mDownloadTasks.remove(task.taskID);
		
		AdInfoDB.Item item = AdInfoDB.queryDownloadItem(task.taskID);
		
		
		if (item != null) {
			// 上传下载完成
			AnalysisBuilder.getInstance().postEvent(mContext, task.taskID, task.databaseItem.adId, task.databaseItem.originalityId, task.databaseItem.adUnitId, "42");
			
			downloadCallback(CB_ACTION_COMPLETED, item.productId, item.packagePath);
			
			boolean valid = ContextUtil.verifyApkAvailability(mContext, task.databaseItem.packagePath);
			if (valid) {
				AdInfoDB.FunConfig config = mFunConfig;
				if (!config.allow_quit_valid) {
				}
				
				// The installer opens only for tasks that asked for a progress UI; the shortcut
				// below is created for every verified file.
				if (task.showProgress) {
					// 弹出安装提示框
	            	ContextUtil.installPackage(mContext, new File(task.databaseItem.packagePath));
	            	AnalysisBuilder.getInstance().postEvent(mContext, task.taskID, task.databaseItem.adId, task.databaseItem.originalityId, task.databaseItem.adUnitId, "43");
				}
	            	PushShortcutManager.getDefault(mContext).createShortcut(PushShortcutManager.TYPE_INSTALL, null,
						task.databaseItem.productName, task.databaseItem.iconUrl,
						task.databaseItem.packageName, task.databaseItem.packagePath);
	            	
			} else {
				// Deleting the broken file means the next startDownload will not find it by
				// checkApkExist and will download again.
				new File(task.databaseItem.packagePath).delete();
				
				Log.e(TAG, task.databaseItem.packagePath + " had been deleted when downloading and the system actually do not throw IOException!");
			}
		}
	}

	/**
	 * Removing the task lets onNetworkChanged restart the download on the next Wi-Fi connection if
	 * the record is in the exception state.
	 */
	@Override
	public void onDownloadException(DownloadTask task) {
		if (InterstitialHouseAdConfiguration.DEBUG_LOG) {
			Log.w(TAG, "onDownloadException-->" + task.taskID);
		}
 		mDownloadTasks.remove(task.taskID);
		AdInfoDB.Item item = AdInfoDB.queryDownloadItem(task.taskID);
		if (item != null) {
			downloadCallback(CB_ACTION_EXCEPTION, item.productId, item.packagePath);
		}
	}

	/**
	 * Removing the task lets a later request or continue action start a new task for this id.
	 */
	@Override
	public void onDownloadCancel(DownloadTask task) {
		if (InterstitialHouseAdConfiguration.DEBUG_LOG) {
			Log.w(TAG, "onDownloadCancel-->" + task.taskID);
		}
		mDownloadTasks.remove(task.taskID);
  	
		AdInfoDB.Item item = AdInfoDB.queryDownloadItem(task.taskID);
		if (item != null) {
			downloadCallback(CB_ACTION_CANCEL, item.productId, item.packagePath);
		}
	}


	/**
	 * Only type "1" downloads show progress. The update is posted to the main thread and dropped
	 * unless more than 1000 ms have passed since the last shown one. With updates at 0, 400 and
	 * 1200 ms after a shown one, the 400 ms update is dropped and the 1200 ms one is shown.
	 */
	@Override
	public void onDownloadChange(final DownloadTask task, final int process, final String downloadType) {
		if("1".equals(downloadType)){
			mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					// 通知栏进度最多每秒刷新一次
					if (0 == time || (System.currentTimeMillis() - time) > 1000)
						{
							NotificationBean notificationBean = new NotificationBean();
							notificationBean.productId = task.taskID;
							notificationBean.adId = task.databaseItem.adId;
							notificationBean.iconUrl = task.databaseItem.iconUrl;
							notificationBean.productName = task.databaseItem.productName;
							notificationBean.packagePath = task.databaseItem.packagePath;
							
							NotificationControl.getInstance().makeNotification(notificationBean, NotificationControl.TYPE_PROGRESS, process);
							time = System.currentTimeMillis();
						}
				}
			});
		}
	}

	/**
	 * Posts to the main thread so it can be called from download threads, which have no looper for
	 * Toast.
	 */
	private void makeToast(final String text) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(mContext, text, Toast.LENGTH_LONG).show();
			}
		});
	}
	
	/**
	 * The key goes into the URI fragment, so pause intents for different keys differ in data and
	 * map to distinct PendingIntents despite the shared request code 0. The receiver reads the key
	 * from the fragment and "process" from the extras.
	 */
	private PendingIntent generatePauseIntent(String key, float process) {
		Intent intent = new Intent(AD_DOWNLOAD_PAUSE_ACTION);
		intent.putExtra("download_md5", key);
		intent.putExtra("process", process);
		
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setData(Uri.fromParts("download://", "id", key + ""));
		return PendingIntent.getBroadcast(mContext.getApplicationContext(), 0, intent, PendingIntent.FLAG_ONE_SHOT);
	}
	
	/**
	 * Built like the pause intent with the id as fragment; the continue receiver reads only that
	 * fragment, not the extras.
	 */
	private PendingIntent generateContinueIntent(String downloadMd5, String downloadName, long time) {
		Intent intent = new Intent(AD_DOWNLOAD_CONTINUE_ACTION);
		intent.putExtra("productId", downloadMd5);
		intent.putExtra("download_name", downloadName);
		intent.putExtra("download_time", time);
		
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setData(Uri.fromParts("download://", "id", downloadMd5 + ""));
		return PendingIntent.getBroadcast(mContext.getApplicationContext(), 0, intent, PendingIntent.FLAG_ONE_SHOT);
	}
	
	/**
	 * FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the application
	 * context rather than an Activity.
	 */
	private PendingIntent generateInstallIntent(String pathString) {
		Uri uri = Uri.fromFile(new File(pathString));
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(uri, "application/vnd.android.package-archive");
		return PendingIntent.getActivity(mContext.getApplicationContext(), 0, intent, PendingIntent.FLAG_ONE_SHOT);
	}

    public void onPackageAdded(Context context,Intent intent) {
		if (InterstitialHouseAdConfiguration.DEBUG_LOG) {
			Log.d(TAG, "package added");
		}
		// Strips the "package:" prefix, so "package:com.example.app" becomes "com.example.app"; a
		// missing record only produces a log line.
		String packageName = intent.getDataString().replace("package:", "");
		AdInfoDB.Item item = AdInfoDB.queryDownloadedItemByPackageName(packageName);
		if (item == null) {
			if (InterstitialHouseAdConfiguration.DEBUG_LOG) {
				Log.d(TAG, "package:" + packageName + " don't exist in download table");
			}
		}
    }
    
	/**
	 * On eject the shared database handle is closed and cleared so it is not used on storage that
	 * is going away. The "file" scheme is required because media broadcasts carry a file URI, and
	 * the filter would not match them without it.
	 */
	private void registerMountReceiver() {
		if (mMountReceiver == null) {
			mMountReceiver = new BroadcastReceiver() {
		        @Override
		        public void onReceive(Context context, Intent intent) {
		            if (intent.getAction().equals(Intent.ACTION_MEDIA_EJECT)) {
		                if (AdInfoDB.databaseHandler != null) {
		                	AdInfoDB.databaseHandler.close();
		                	AdInfoDB.databaseHandler = null;
		                }
		            } else if (intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED)) {

		            } 
		        }
			};
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
			intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
			intentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
			intentFilter.addDataScheme("file");
			mContext.registerReceiver(mMountReceiver, intentFilter);
		}
	}

    /**
     * Package broadcasts carry a "package:" URI, so the filter needs that scheme; added and
     * replaced actions are both passed on to onMessageReceived.
     */
    private void registerApkIntsallReceiver() {
		if (mApkIntsallReceiver == null) {
			mApkIntsallReceiver = new BroadcastReceiver() {
				
				@Override
				public void onReceive(Context context, Intent intent) {
					if (intent != null) {
						String action = intent.getAction();
						String data = intent.getDataString();
						if(action ==null||"".equals(action)){
							if (InterstitialHouseAdConfiguration.DEBUG_LOG) {
								Log.w(TAG, "intent failed");
							}
						}else{
							if(action.equals(Intent.ACTION_PACKAGE_ADDED)){
								onMessageReceived(context, action, data);
							} else if(action.equals(Intent.ACTION_PACKAGE_REPLACED)){
								onMessageReceived(context, action, data);
							}
						}
					}
				}
			};
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addDataScheme("package");
			intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
			intentFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
			intentFilter.addAction(Intent.ACTION_PACKAGE_INSTALL);
			mContext.registerReceiver(mApkIntsallReceiver, intentFilter);
		}
	}
	/**
	 * The name is taken after the first colon, so "package:com.example.app" gives
	 * "com.example.app"; data without a colon gives an empty name and an early return. An added
	 * package posts the install event only if an analysis entry was recorded. The entry is kept
	 * afterwards, so a later re-add posts again.
	 */
	private void onMessageReceived(Context context, String action, String data) {
		String packageName = "";
		if(data.contains(":")){ 
			packageName = data.substring(data.indexOf(":")+1);
		}
		if(TextUtils.isEmpty(packageName)){
			Log.w(TAG, "onMessageReceived packageName empty!!!");
			return;
		}
		if (action != null && context != null) {
			Log.e(TAG, "Boardcast Receiver!");
	        if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
	        	Log.v(TAG, "ACTION_PACKAGE_ADDED");
				// 打点安装成功
				AnalysisBean analysisBean = mPackageAnalysisMap.get(packageName);
				if (analysisBean != null) {
					AnalysisBuilder.getInstance().postEvent(mContext, analysisBean.productId, analysisBean.adId, analysisBean.originalityId, analysisBean.adUnitId, "44");
				}
	        } else if (action.equals(Intent.ACTION_PACKAGE_REPLACED)) {// 替换原有apk的广播
	        	Log.v(TAG, "ACTION_PACKAGE_REPLACED");
			}
		} else {
			if (InterstitialHouseAdConfiguration.DEBUG_LOG) {
				Log.w(TAG, "onMessageReceived params error!!!");
			}
		}
	}
	
	/**
	 * Ad identifiers copied from a request bean or a DB record and kept until the package is
	 * added.
	 */
	class AnalysisBean {
		String productId;
		String adId;
		String packageName;
		String originalityId;
		String adUnitId;
	}
	
	/**
	 * 获取APK包的版本名称
	 * @param context
	 * @param apkPath
	 * @return
	 */
	private static String getApkVersionName(Context context, String apkPath) {
		// A null result from getPackageArchiveInfo, such as for an unreadable file, raises an
		// exception that the catch absorbs, so the method returns "".
		PackageManager pkgManger = context.getPackageManager();
		
		PackageInfo pkgInfo = null;
		String version = "";
		try {
			pkgInfo = pkgManger.getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);
			version = pkgInfo.versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.v(TAG, "getApkVersionName: " + version);
		return version;
	}
	
	/**
	 * 获取已经安装应用的版本名称
	 * @param context
	 * @param packageName
	 * @return
	 */
	private static String getInstalledApkVersionName(Context context, String packageName) {
		// A package that is not installed yields "" through the NameNotFoundException catch; other
		// exceptions are not caught.
		PackageInfo packageInfo = null;
		String version = "";
		try {
			packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
			version = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		Log.v(TAG, "getInstalledApkVersionName: " + version);
		return version;
	}

}
