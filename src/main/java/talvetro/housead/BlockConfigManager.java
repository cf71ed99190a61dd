/*
 * Fetches the ad list for one app key and block, then publishes it for the image cache and the
 * view. syncConfig calls onRequestStart on the caller's thread, then on the general pool sends a
 * GET, checks the status and JSON, parses every entry of "data", stores the list in
 * adConfigBeanList, saves a BlockConfigBean through AdInfoDB and posts success to the main thread.
 * Each failure reaches the listener through requestFailed, on the main thread, with the HTTP
 * status or -1. getCacheReady and ImageCacheManager read the same static list.
 */
package talvetro.housead;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import talvetro.housead.ImageCache.ImageCacheManager;
import talvetro.housead.bean.AdConfigBean;
import talvetro.housead.bean.BlockConfigBean;
import talvetro.housead.database.AdInfoDB;
import talvetro.housead.listener.InterstitialHouseAdRequestStateListener;
import talvetro.housead.utility.ThreadPoolExecutorManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * 广告位配置管理: 请求配置, 解析广告列表, 保存配置
 */
public class BlockConfigManager {

    private static final String TAG = "InterstitialHouseAd_BlockConfigManager";

    private static BlockConfigManager sInstance;

    /** 最近一次请求到的广告列表, 未请求成功前为 null */
    public static volatile List<AdConfigBean> adConfigBeanList;

    /**
     * Bound to the main looper, so every callback except onRequestStart runs on the UI thread
     * whatever worker thread posts it.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private BlockConfigManager() {

    }

    public static synchronized BlockConfigManager getInstance() {
        if (sInstance == null) {
            sInstance = new BlockConfigManager();
        }
        return sInstance;
    }

    /**
     * 请求配置: GET HOST + CONFIG_PATH ?appKey=&blockId=&sdkVersion=&platform=1 ,
     * 回调在主线程
     */
    public void syncConfig(final Context context, final String appkey, final String blockId, final InterstitialHouseAdRequestStateListener listener) {
        // Called synchronously before the task is queued, unlike all later callbacks.
        if (listener != null) {
            listener.onRequestStart();
        }
        ThreadPoolExecutorManager.getInstance().getGeneralExecutor().execute(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    // appKey and blockId are URL-encoded; a null one makes URLEncoder.encode
                    // throw, which the catch turns into onRequestFailed(-1).
                    String configUrl = InterstitialHouseAdConfiguration.HOST + InterstitialHouseAdConfiguration.CONFIG_PATH
                            + "?appKey=" + URLEncoder.encode(appkey, "UTF-8")
                            + "&blockId=" + URLEncoder.encode(blockId, "UTF-8")
                            + "&sdkVersion=" + InterstitialHouseAdConfiguration.sdk_version
                            + "&platform=" + "1";
                    if (InterstitialHouseAdConfiguration.DEBUG_LOG) {
                        Log.v(TAG, "configUrl: " + configUrl);
                    }
                    connection = (HttpURLConnection) new URL(configUrl).openConnection();
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    // The status code itself is passed on as the error code, e.g. a 404 reaches
                    // onRequestFailed(404).
                    int statusCode = connection.getResponseCode();
                    if (statusCode != 200) {
                        Log.e(TAG, "config request error by code = " + statusCode);
                        requestFailed(listener, statusCode);
                        return;
                    }
                    String result = readString(connection.getInputStream());
                    if (InterstitialHouseAdConfiguration.DEBUG_LOG) {
                        Log.v(TAG, "config result: " + result);
                    }
                    JSONObject object = new JSONObject(result);
                    JSONArray data = object.optJSONArray("data");
                    // optString converts a JSON boolean true to "true", so both true and "true"
                    // pass; a missing or empty "data" array is also a failure, and any earlier
                    // list stays in place.
                    if (!"true".equals(object.optString("success")) || data == null || data.length() == 0) {
                        requestFailed(listener, -1);
                        return;
                    }
                    List<AdConfigBean> list = new ArrayList<AdConfigBean>();
                    for (int i = 0; i < data.length(); i++) {
                        // getJSONObject throws when an entry is not an object, which fails the
                        // whole request before anything is published.
                        list.add(parseAdConfigBean(data.getJSONObject(i)));
                    }
                    // Assigned only after the full list is parsed, so readers see either the
                    // previous list or the complete new one.
                    adConfigBeanList = list;

                    BlockConfigBean blockConfigBean = new BlockConfigBean();
                    blockConfigBean.appkey = appkey;
                    blockConfigBean.blockId = blockId;
                    // lifeCycle is copied as text from the response ("" when absent); timeStamp is
                    // when it was saved here, not a server time.
                    blockConfigBean.lifeCycle = object.optString("lifeCycle", "");
                    blockConfigBean.timeStamp = String.valueOf(System.currentTimeMillis());
                    // The list is already published at this point, so if this save throws, readers
                    // use the new list while the listener gets onRequestFailed(-1).
                    AdInfoDB.insertOrUpdateBlockConfig(blockConfigBean);

                    // Both success callbacks run in one posted task, onRequestSuccess first, then
                    // onConfigRequestFinished with the app key.
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onRequestSuccess();
                                listener.onConfigRequestFinished(appkey);
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    requestFailed(listener, -1);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        });
    }

    /**
     * errorCode is an HTTP status other than 200, or -1 for a bad response body or an exception.
     */
    private void requestFailed(final InterstitialHouseAdRequestStateListener listener, final int errorCode) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onRequestFailed(errorCode);
                }
            }
        });
    }

    /**
     * Missing keys become "" except the product and package fields and iconUrl, which stay null
     * when absent.
     */
    private static AdConfigBean parseAdConfigBean(JSONObject json) {
        AdConfigBean adConfigBean = new AdConfigBean();
        adConfigBean.requestId = json.optString("requestId", "");
        adConfigBean.adId = json.optString("adId", "");
        adConfigBean.originalityId = json.optString("originalityId", "");
        adConfigBean.adUnitId = json.optString("adUnitId", "");
        adConfigBean.imageUrl = json.optString("imageUrl", "");
        adConfigBean.jumpUrl = json.optString("jumpUrl", "");
        // A null default here lets callers tell an absent product from an empty one.
        adConfigBean.productId = json.optString("productId", null);
        adConfigBean.productName = json.optString("productName", null);
        adConfigBean.packageName = json.optString("packageName", null);
        adConfigBean.iconUrl = json.optString("iconUrl", null);
        adConfigBean.downloadType = json.optString("downloadType", "");
        return adConfigBean;
    }

    /**
     * Reads the whole body into memory before decoding, so a UTF-8 character split across two
     * 1024-byte reads still decodes correctly.
     */
    private static String readString(InputStream is) throws Exception {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            byte[] by = new byte[1024];
            int index;
            while ((index = is.read(by)) != -1) {
                baos.write(by, 0, index);
            }
        } finally {
            is.close();
        }
        // The stream is already closed by the finally block, even when a read throws.
        return baos.toString("UTF-8");
    }

    /**
     * 是否有图片已缓存的广告
     */
    public boolean getCacheReady(Context context) {
        // Takes the reference once, so a new list published during the loop does not change what
        // is checked.
        List<AdConfigBean> list = adConfigBeanList;
        if (list == null) {
            return false;
        }
        for (AdConfigBean adConfigBean : list) {
            // Stops at the first ad whose image file exists; an empty list gives false.
            if (ImageCacheManager.getInstance().isImageCached(adConfigBean)) {
                return true;
            }
        }
        return false;
    }
}
