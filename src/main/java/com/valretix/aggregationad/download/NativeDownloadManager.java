/*
 * Downloads the icon and the large image of each native ad into a local folder and tells that ad's
 * listener when both files are present or when either download fails. download() validates the
 * bean, queues it in a static list, registers its listener, and starts at most one pooled task per
 * remote URL, writing to a ".tmp" path. Task callbacks run on pool threads: they drop their URL
 * from the in-flight map and post a message to a main-looper Handler. The handler finds every
 * queued bean with that URL, re-checks that both final files exist, swaps the bean's URLs for
 * local paths, calls back and dequeues it.
 */
package com.valretix.aggregationad.download;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.valretix.aggregationad.AggregationAdConfiguration;
import com.valretix.aggregationad.bean.NativeAdBean;
import com.valretix.aggregationad.listener.InterstitalDownloadListener;
import com.valretix.aggregationad.listener.NativeDownloadTaskListener;
import com.valretix.aggregationad.utility.ThreadPoolExecutorManger;
import com.valretix.aggregationad.utility.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Native 图片下载类
 *
 */
public class NativeDownloadManager {

    /**
     * Log tag shared by every message this class writes.
     */
    private static final String TAG = "Interstitial_NativeDownloadManager";

    /**
     * Message codes sent by the task listeners to mHandler; each code selects one branch of
     * handleMessage.
     */
    private static final int DOWNLOAD_ICON_FINISHED=1;

    private static final int DOWNLOAD_IMAGE_FINISHED=2;

    private static final int DOWNLOAD_ICON_FAILED=3;

    private static final int DOWNLOAD_IMAGE_FAILED=4;

    /**
     * Lazily created single instance; onDestory() clears it, and the next getInstance() builds a
     * new one.
     */
    private static NativeDownloadManager sInstance;

    /**
     * Context handed to each NativeDownloadTask; only the first non-null context passed to
     * download() is kept.
     */
    private Context mContext;

    /**native下载队列**/
    // Synchronized, because the tasks' callbacks remove their entries on pool threads.
    private Map<String,NativeDownloadTask> mIconHashMap=Collections.synchronizedMap(new HashMap<String,NativeDownloadTask>());
    /**
     * Keyed by remote image URL, this map holds the running task for that URL, so two ads sharing
     * one image start a single download.
     */
    private Map<String,NativeDownloadTask> mImageHashMap=Collections.synchronizedMap(new HashMap<String,NativeDownloadTask>());

    /**用于native广告回调**/
    private static HashMap<String, InterstitalDownloadListener> mListenerHashMap=new HashMap<String, InterstitalDownloadListener>();

    /**
     * Beans waiting for their files, in call order; the handler searches it by remote URL, so a
     * bean is only found while its URL fields still hold remote addresses.
     */
    private static List<NativeAdBean> mList=Collections.synchronizedList(new ArrayList<NativeAdBean>());

    /**hanlder slot **/
    private static Handler mHandler;

    /**
     * Private so that instances come only from getInstance().
     */
    private NativeDownloadManager(){}

    /**
     * Synchronized so two threads cannot both see a null sInstance and create two handlers.
     */
    public synchronized static NativeDownloadManager getInstance(){
        if(null==sInstance){
            sInstance=new NativeDownloadManager();
            // Builds the static handler each time a new instance is made, after a reset by
            // onDestory() too.
            init();
        }
        return sInstance;
    }

    private static void init(){
        // Bound to the main looper, so every listener callback sent from a message runs on the
        // main thread, whichever pool thread posted it.
        mHandler=new Handler(Looper.getMainLooper()){
            @Override
            public void handleMessage(Message msg){
                switch (msg.what) {
                    /** icon 下载结束 **/
                    case DOWNLOAD_ICON_FINISHED:
                        // The remote URL put in the bundle by the icon task's success callback;
                        // all queued beans that share it are handled at once.
                        String iconUrl = msg.getData().getString("iconUrl");

                        /** 根据Url找出所有的NativeAdBean **/
                        List<NativeAdBean> listBeanByIconUrl = getBeanByIconUrl(iconUrl,mList);
                        if (null != listBeanByIconUrl) {
                            for (int i = 0; i < listBeanByIconUrl.size(); i++) {
                                NativeAdBean tempBean=listBeanByIconUrl.get(i);
                                // Each bean that shares this icon has its own image: its own file
                                // names are checked and handed on.
                                String succ_iconName = Utils.md5(tempBean.iconUrl);
                                // File names are MD5 hashes of the remote URLs, the same names
                                // download() computed, so the check below looks at the files the
                                // tasks produced.
                                String succ_imageName = Utils.md5(tempBean.imageUrl);
                                /** 如果本地文件已存在，那么就直接进行回调，并且从队列中删除 **/
                                if (localFileIsReady(succ_iconName, succ_imageName)) {
                                    // Listeners are looked up by block id plus platform name, the
                                    // key download() stored, so the last listener registered for
                                    // that pair gets the answer.
                                    InterstitalDownloadListener listener = mListenerHashMap.get(tempBean.ourBlockId+tempBean.platformName);
                                    if (null != listener) {
                                        // The bean's URL fields are overwritten with local file
                                        // paths before the callback; after this the bean no longer
                                        // matches any remote URL lookup.
                                        tempBean.iconUrl=AggregationAdConfiguration.AD_NATIVE_PICTURE_ROOT_PATH_REAL+succ_iconName;
                                        tempBean.imageUrl=AggregationAdConfiguration.AD_NATIVE_PICTURE_ROOT_PATH_REAL+succ_imageName;
                                        listener.onDownloadSucceeded(tempBean);
                                    }
                                    // Dequeued only when both files are ready; if the icon lands
                                    // first, the bean stays queued until the image message arrives
                                    // and repeats this check.
                                    if (mList.contains(tempBean)) {
                                        mList.remove(tempBean);
                                    }
                                }
                            }
                        }
                        break;

                    /** icon 下载失败 **/
                    case DOWNLOAD_ICON_FAILED:
                        // One failed icon fails every queued bean that uses that icon, even if its
                        // image download succeeds later.
                        String iconFailedUrl = msg.getData().getString("iconUrl");

                        List<NativeAdBean> beanByIconUrl = getBeanByIconUrl(iconFailedUrl,mList);
                        if (null != beanByIconUrl) {
                            for (int i = 0; i < beanByIconUrl.size(); i++) {
                                NativeAdBean tempBean=beanByIconUrl.get(i);
                                // No readiness check here: a failure is reported straight away,
                                // then the bean is dequeued so the later image message finds
                                // nothing for it.
                                InterstitalDownloadListener listener = mListenerHashMap.get(tempBean.ourBlockId+tempBean.platformName);
                                if (null != listener) {
                                    listener.onDownloadFailed(tempBean);
                                }
                                if (mList.contains(tempBean)) {
                                    mList.remove(tempBean);
                                }
                            }
                        }
                        break;

                    /** image 下载结束 **/
                    case DOWNLOAD_IMAGE_FINISHED:
                        // Mirror of the icon branch, keyed by the remote image URL instead.
                        String imageUrl = msg.getData().getString("imageUrl");

                        /** 根据Url找出所有的NativeAdBean **/
                        List<NativeAdBean> beanByImageUrl = getBeanByImageUrl(imageUrl,mList);
                        // Example: two blocks share one image URL but have different icons; both
                        // are found here, and each is only answered once its own icon file also
                        // exists.
                        if (null != beanByImageUrl) {
                            for (int i = 0; i < beanByImageUrl.size(); i++) {
                                NativeAdBean tempBean=beanByImageUrl.get(i);
                                String image_iconName = Utils.md5(tempBean.iconUrl);
                                String image_imageName = Utils.md5(tempBean.imageUrl);
                                /** 如果本地文件已存在，那么就直接进行回调，并且从队列中删除 **/
                                if (localFileIsReady(image_iconName, image_imageName)) {
                                    InterstitalDownloadListener listener = mListenerHashMap.get(tempBean.ourBlockId+tempBean.platformName);
                                    if (null != listener) {
                                        tempBean.iconUrl=AggregationAdConfiguration.AD_NATIVE_PICTURE_ROOT_PATH_REAL+image_iconName;
                                        tempBean.imageUrl=AggregationAdConfiguration.AD_NATIVE_PICTURE_ROOT_PATH_REAL+image_imageName;
                                        listener.onDownloadSucceeded(tempBean);
                                    }
                                    if (mList.contains(tempBean)) {
                                        mList.remove(tempBean);
                                    }
                                }
                            }
                        }
                        break;

                    /** image 下载失败 **/
                    case DOWNLOAD_IMAGE_FAILED:
                        // Mirror of the icon failure branch: every queued bean with this image URL
                        // is failed and dequeued.
                        String imageFailedUrl = msg.getData().getString("imageUrl");

                        List<NativeAdBean> failedBeanByImageUrl = getBeanByImageUrl(imageFailedUrl,mList);
                        if (null != failedBeanByImageUrl) {
                            for (int i = 0; i < failedBeanByImageUrl.size(); i++) {
                                NativeAdBean tempBean=failedBeanByImageUrl.get(i);
                                InterstitalDownloadListener listener = mListenerHashMap.get(tempBean.ourBlockId+tempBean.platformName);
                                if (null != listener) {
                                    listener.onDownloadFailed(tempBean);
                                }
                                if (mList.contains(tempBean)) {
                                    mList.remove(tempBean);
                                }
                            }

                        }
                        break;

                    // Unknown codes are ignored and passed to the base Handler.
                    default:break;

                }
                super.handleMessage(msg);
            }
        };
    }

    /**
     *
     * @param context
     * @param ourBlockId OurBlockId
     * @param adBean 广告数据
     */
    public void download(Context context, String ourBlockId, NativeAdBean adBean, InterstitalDownloadListener listener) {
        // Keeps the first context; later calls with another context do not replace it.
        if (null == mContext) {
            mContext = context;
        }

        // A null bean returns without any callback, since there is no bean to hand to
        // onDownloadFailed.
        if(null == adBean) {
            return;
        }
        // 检查广告位ID是否为空
        if (TextUtils.isEmpty(adBean.ourBlockId)) {
            // Missing block id means no listener key can be built, so the failure is reported
            // directly to the passed listener.
            if (null != listener) {
                listener.onDownloadFailed(adBean);
            }
            return;
        }
        // 检查icon和image 是否为空
        if (TextUtils.isEmpty(adBean.iconUrl) || TextUtils.isEmpty(adBean.imageUrl)) {
            // Both URLs are needed because readiness needs both files; either one empty fails at
            // once.
            if (null != listener) {
                listener.onDownloadFailed(adBean);
            }
            return;
        }

        /**用于处理多个资源位 对用同一个广告的Icon和Image**/
        if (mList.contains(adBean)) {
            // Removing before adding keeps a single queued entry for an equal bean and moves it to
            // the end of the list.
            mList.remove(adBean);
        }
        // The bean stays in mList until a handler message or the ready-file branch below removes
        // it.
        mList.add(adBean);

        // The latest listener for a block id and platform pair replaces the earlier one, so an
        // adapter made anew for the pair gets the answers.
        mListenerHashMap.put(ourBlockId+adBean.platformName,listener);

        // Remote URLs are copied before any branch below can overwrite the bean's fields with
        // local paths.
        String iconUrl = adBean.iconUrl;
        String imageUrl = adBean.imageUrl;
        Log.v(TAG, "iconUrl: " + iconUrl);
        Log.v(TAG, "imageUrl: " + imageUrl);


        // Hashing the URL gives a file name that is the same for every bean using that URL, which
        // is what lets beans share a download and a cached file.
        String iconName = Utils.md5(iconUrl);
        String imageName = Utils.md5(imageUrl);
        String iconPath = null;
        try {
            // Tasks write to this ".tmp" path, while every readiness check looks at the name
            // without the suffix.
            iconPath = AggregationAdConfiguration.AD_NATIVE_PICTURE_ROOT_PATH_REAL+ iconName + ".tmp";
        } catch (Exception e) {
            e.printStackTrace();
            Log.w(TAG, "get icon path failed");
        }
        String imagePath = null;
        try {
            imagePath = AggregationAdConfiguration.AD_NATIVE_PICTURE_ROOT_PATH_REAL+ imageName + ".tmp";
        } catch (Exception e) {
            e.printStackTrace();
            Log.w(TAG, "get image path failed");
        }


        // Cache hit: both final files already exist, so the answer is given synchronously on the
        // caller's thread without any message.
        if (localFileIsReady(iconName, imageName)) {
            Log.v(TAG, "icon and image have been exist");
            if (mList.contains(adBean)) {
                mList.remove(adBean);
            }
            // Clears any in-flight map entry for these URLs, so the map no longer holds a task for
            // them.
            if (mIconHashMap.containsKey(adBean.iconUrl)) {
                mIconHashMap.remove(adBean.iconUrl);
            }
            if (mImageHashMap.containsKey(adBean.imageUrl)) {
                mImageHashMap.remove(adBean.imageUrl);
            }

            // Reads back the listener just stored, using the bean's own block id rather than the
            // ourBlockId argument.
            InterstitalDownloadListener registeredListener = mListenerHashMap.get(adBean.ourBlockId + adBean.platformName);

            if (null != registeredListener) {
                // Same local path form the handler produces: the root folder plus the MD5 name,
                // with no ".tmp".
                adBean.iconUrl=AggregationAdConfiguration.AD_NATIVE_PICTURE_ROOT_PATH_REAL+iconName;
                adBean.imageUrl=AggregationAdConfiguration.AD_NATIVE_PICTURE_ROOT_PATH_REAL+imageName;
                registeredListener.onDownloadSucceeded(adBean);
            }
        }else{
        /** 检查本地是否有相同的 Icon 或Image **/
            File iconFile=null;
            try {
                // Final file (no ".tmp") checked below to decide whether the icon still needs
                // downloading.
                iconFile = new File(AggregationAdConfiguration.AD_NATIVE_PICTURE_ROOT_PATH_REAL+ iconName);
            } catch (Exception e) {
                e.printStackTrace();
            }
            File imageFile=null;
            try {
                imageFile = new File(AggregationAdConfiguration.AD_NATIVE_PICTURE_ROOT_PATH_REAL+ imageName);
            } catch (Exception e) {
                e.printStackTrace();
            }

            /** 检查正在下载的队列是否有相同的Task **/
            NativeDownloadTask iconDownloadTask=mIconHashMap.get(adBean.iconUrl);
            // Only starts an icon task when the final icon file is absent; if it exists, the bean
            // waits for the image message, whose check then succeeds.
            if(!(null!=iconFile&&iconFile.exists())){
                // An existing task for this URL is reused: the bean is already queued, so the
                // handler will find it when that task reports.
                if(null==iconDownloadTask){
            /** 设置监听，完成后从队列中删除 **/
                    iconDownloadTask=new NativeDownloadTask(mContext, iconUrl, iconPath, adBean,iconName,imageName,
                            new NativeDownloadTaskListener() {
                                @Override
                                public void onDownLoadSucceed(NativeAdBean nativeBean,String iconName, String imageName) {
                                    // Removed before the message is posted, so a download() for
                                    // the same URL made after this point starts a fresh task if
                                    // the file is still missing.
                                    if (mIconHashMap.containsKey(nativeBean.iconUrl)) {
                                        Log.v(TAG, "remove icon download task");
                                        mIconHashMap.remove(nativeBean.iconUrl);
                                    }

                                    // The bundle carries the remote URL from the task's bean,
                                    // which the handler uses to find every queued bean sharing it.
                                    Message message = new Message();
                                    message.what = DOWNLOAD_ICON_FINISHED;
                                    Bundle bundle = new Bundle();
                                    bundle.putString("iconUrl", nativeBean.iconUrl);
                                    bundle.putString("iconName", iconName);
                                    bundle.putString("imageName", imageName);
                                    message.setData(bundle);
                                    // Hands the result to the main thread; nothing in this
                                    // callback touches a listener directly.
                                    mHandler.sendMessage(message);
                                }

                                @Override
                                public void onDownLoadFailure(NativeAdBean nativeBean,String iconName, String imageName) {
                                    if (mIconHashMap.containsKey(nativeBean.iconUrl)) {
                                        Log.v(TAG, "remove icon download task because failed: "+ iconName);
                                        mIconHashMap.remove(nativeBean.iconUrl);
                                    }
                                    Message message = new Message();
                                    message.what = DOWNLOAD_ICON_FAILED;
                                    Bundle bundle = new Bundle();
                                    bundle.putString("iconUrl", nativeBean.iconUrl);
                                    bundle.putString("iconName", iconName);
                                    bundle.putString("imageName", imageName);
                                    message.setData(bundle);
                                    mHandler.sendMessage(message);
                                }
                            });

                    // Connect and read timeouts of 10 * 1000 ms, that is 10 seconds each.
                    HttpParams httpParams = new BasicHttpParams();
                    HttpConnectionParams.setConnectionTimeout(httpParams, 10 * 1000);
                    HttpConnectionParams.setSoTimeout(httpParams, 10 * 1000);
                    iconDownloadTask.httpClient=new DefaultHttpClient(httpParams);

                    // Registered before execute so a request for the same URL arriving while the
                    // task runs sees it and does not start a second one.
                    mIconHashMap.put(adBean.iconUrl, iconDownloadTask);
                    // 执行下载
                    ThreadPoolExecutorManger.getInstance().getDownloadExecutor().execute(iconDownloadTask);
                }else{
                    Log.v(TAG, "iconTask have been exist");
                }
            }else{/** icon文件存在 **/
                Log.v(TAG, "icon has been exist");
            }

            NativeDownloadTask imageDownloadTask=mImageHashMap.get(adBean.imageUrl);
            // Same pattern as the icon: skip when the final image file exists, and reuse any task
            // already running for this URL.
            if(!(null!=imageFile&&imageFile.exists())){
                if(null==imageDownloadTask){
                    /** 设置监听，完成后从队列中删除 **/
                    imageDownloadTask=new NativeDownloadTask(mContext, imageUrl, imagePath, adBean,iconName,imageName,
                            new NativeDownloadTaskListener() {
                                @Override
                                public void onDownLoadSucceed(NativeAdBean nativeBean,String iconName, String imageName) {
                                    // Clears the image entry before posting, for the same reason
                                    // as the icon callback.
                                    if (mImageHashMap.containsKey(nativeBean.imageUrl)) {
                                        Log.v(TAG, "remove image download task");
                                        mImageHashMap.remove(nativeBean.imageUrl);
                                    }

                                    // Posts DOWNLOAD_IMAGE_FINISHED with the remote image URL so
                                    // the handler can match queued beans by it.
                                    Message message = new Message();
                                    message.what = DOWNLOAD_IMAGE_FINISHED;
                                    Bundle bundle = new Bundle();
                                    bundle.putString("imageUrl", nativeBean.imageUrl);
                                    bundle.putString("iconName", iconName);
                                    bundle.putString("imageName", imageName);
                                    message.setData(bundle);
                                    mHandler.sendMessage(message);
                                }

                                @Override
                                public void onDownLoadFailure(NativeAdBean nativeBean,String iconName, String imageName) {
                                    if (mImageHashMap.containsKey(nativeBean.imageUrl)) {
                                        Log.v(TAG, "remove image download task because failed: "+ imageName);
                                        mImageHashMap.remove(nativeBean.imageUrl);
                                    }
                                    // Failure is also routed through the main-thread handler,
                                    // which fails every bean with this image URL.
                                    Message message = new Message();
                                    message.what = DOWNLOAD_IMAGE_FAILED;
                                    Bundle bundle = new Bundle();
                                    bundle.putString("imageUrl", nativeBean.imageUrl);
                                    bundle.putString("iconName", iconName);
                                    bundle.putString("imageName", imageName);
                                    message.setData(bundle);
                                    mHandler.sendMessage(message);
                                }
                            });


                    // Same 10 second connect and read timeouts as the icon task, on a separate
                    // client per task.
                    HttpParams httpParams = new BasicHttpParams();
                    HttpConnectionParams.setConnectionTimeout(httpParams, 10 * 1000);
                    HttpConnectionParams.setSoTimeout(httpParams, 10 * 1000);
                    imageDownloadTask.httpClient=new DefaultHttpClient(httpParams);
                    mImageHashMap.put(adBean.imageUrl, imageDownloadTask);
                    // 执行下载
                    ThreadPoolExecutorManger.getInstance().getDownloadExecutor().execute(imageDownloadTask);
                }else{
                    Log.v(TAG, "imageTask have been exist");
                }
            }else{/** image文件存在 **/
                Log.v(TAG, "image has been exist");
            }
        }
    }

    /**
     * 检查本地Icon& Image文件是否已经存在
     * @param iconName
     * @param imageName
     * @return
     */
    private static boolean localFileIsReady(String iconName, String imageName){
        // Ready means both final files exist in the picture folder; a ".tmp" file alone does not
        // count.
        String folderPath = AggregationAdConfiguration.AD_NATIVE_PICTURE_ROOT_PATH_REAL;
        File icon = new File(folderPath + iconName);
        File image = new File(folderPath + imageName);

        try {
            // Any exception while checking is logged and treated as not ready.
            if (icon.exists() && image.exists()) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns null, never an empty list, when the URL is empty, the queue is empty or nothing
     * matches; callers test only for null.
     */
    private static List<NativeAdBean> getBeanByIconUrl(String iconUrl,List<NativeAdBean> _listBeans){
        if (TextUtils.isEmpty(iconUrl)) {
            return null;
        }
        if (null != _listBeans && _listBeans.size() >= 1) {
            List<NativeAdBean> list=new ArrayList<>();
            for (int i = 0; i < _listBeans.size(); i++) {
                NativeAdBean temp=_listBeans.get(i);
                // Exact string match against the remote URL, so beans whose fields were already
                // rewritten to local paths never match.
                if (iconUrl.equals(temp.iconUrl)) {
                    list.add(temp);
                }
            }
            if(list.size()<1){
                return null;
            }
            return list;
        }
        return null;
    }

    /**
     * 通过 图片url 找到NativeAdBean bean
     * @param imageUrl
     * @param _listBeans
     * @return
     */
    private static List<NativeAdBean> getBeanByImageUrl(String imageUrl,List<NativeAdBean> _listBeans) {
        // Same contract as getBeanByIconUrl, matching on imageUrl instead.
        if (TextUtils.isEmpty(imageUrl)) {
            return null;
        }
        if (null != _listBeans && _listBeans.size() >= 1) {
            List<NativeAdBean> list=new ArrayList<>();
            for (int i = 0; i < _listBeans.size(); i++) {
                NativeAdBean temp=_listBeans.get(i);
                if (imageUrl.equals(temp.imageUrl)) {
                    list.add(temp);
                }
            }
            if(list.size()<1){
                return null;
            }
            return list;
        }
        return null;
    }

    /**
     * Drops only the instance reference; the static queue, listener map and handler stay in place,
     * while the per-instance task maps go with the old instance.
     */
    public void onDestory() {
        if (null != sInstance) {
            sInstance = null;
        }
    }
}
