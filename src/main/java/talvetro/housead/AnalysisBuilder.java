/*
 * Reports events as one "|"-separated text line each, POSTed on the general pool to POST_HOST +
 * STAT_PATH. initAnalysisBuilder must run first: it caches the fields that do not change per
 * event, and until it has run postEvent logs an error and drops the event. Per-event values and
 * the current network are filled in when postEvent is called, and only the response code is read
 * back.
 */
package talvetro.housead;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import talvetro.housead.utility.ContextUtil;
import talvetro.housead.utility.ThreadPoolExecutorManager;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

/**
 * 数据上报: 每个事件一行 "|" 分隔的文本, POST 到 POST_HOST + "stat", 返回内容不处理
 */
public class AnalysisBuilder {

    private static final String TAG = "InterstitialHouseAd_AnalysisBuilder";
    private static AnalysisBuilder analysisBuilder;
    /**
     * Fixed report fields; null until initAnalysisBuilder runs, then replaced as a whole map on
     * each later call.
     */
    private HashMap<String, String> mHashMap;

    //上报生成key
    private static final String APPVERSION = "appVersion";
    private static final String SDKVERSION = "sdkVersion";
    private static final String APPKEY = "appKey";
    private static final String UUID = "uuid";
    private static final String DEVICEBRAND = "deviceBrand";
    private static final String DEVICEMODEL = "deviceModel";
    private static final String OS = "os";

    private AnalysisBuilder() {

    }

    public static synchronized AnalysisBuilder getInstance() {
        if (analysisBuilder == null) {
            analysisBuilder = new AnalysisBuilder();
        }
        return analysisBuilder;
    }

    /**
     * 初始化非变化因素的生成请求参数
     */
    public void initAnalysisBuilder(Context context, String appkey) {
        // Filled in a local map and only assigned at the end, so generatePostParams never sees a
        // map being filled; if a step throws, the entries already put are still kept, and a
        // missing key appends as "null".
        HashMap<String, String> hashMap = new HashMap<>();
        try {
            //应用版本号
            hashMap.put(APPVERSION, clean(ContextUtil.getVersionName(context)));
            //sdk版本号
            hashMap.put(SDKVERSION, InterstitialHouseAdConfiguration.sdk_version);
            //应用key
            hashMap.put(APPKEY, clean(appkey));
            //用户唯一ID (androidId)
            hashMap.put(UUID, clean(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)));
            //手机品牌
            hashMap.put(DEVICEBRAND, clean(Build.BRAND));
            //手机型号
            hashMap.put(DEVICEMODEL, clean(Build.MODEL));
            //0: 安卓
            hashMap.put(OS, "0");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A second call with another appkey replaces all fixed fields for later events.
        mHashMap = hashMap;
    }

    /**
     * 生成一行上报内容:
     * appVersion|sdkVersion|appKey|eventType|requestId|adId|originalityId|adUnitId|uuid|deviceBrand|deviceModel|network|os|time
     */
    private String generatePostParams(Context context, String requestId, String adId, String originalityId, String adUnitId, String eventType) {
        // Returning "" is the signal postEvent checks to drop the event.
        if (mHashMap == null) {
            return "";
        }
        StringBuilder strBuffer = new StringBuilder();
        strBuffer.append(mHashMap.get(APPVERSION)).append("|");
        strBuffer.append(mHashMap.get(SDKVERSION)).append("|");
        strBuffer.append(mHashMap.get(APPKEY)).append("|");
        strBuffer.append(clean(eventType)).append("|");
        strBuffer.append(clean(requestId)).append("|");
        strBuffer.append(clean(adId)).append("|");
        strBuffer.append(clean(originalityId)).append("|");
        strBuffer.append(clean(adUnitId)).append("|");
        strBuffer.append(mHashMap.get(UUID)).append("|");
        strBuffer.append(mHashMap.get(DEVICEBRAND)).append("|");
        strBuffer.append(mHashMap.get(DEVICEMODEL)).append("|");
        // Looked up per event, since the network can change between events.
        strBuffer.append(ContextUtil.getSimpleNetwork(context)).append("|");
        strBuffer.append(mHashMap.get(OS)).append("|");
        // Milliseconds since the epoch at the moment the line is built on the caller's thread, not
        // when the POST is sent.
        strBuffer.append(System.currentTimeMillis());
        return strBuffer.toString();
    }

    /**
     * Removes the separator and line breaks so a value cannot shift later fields or split the
     * line; " a|b\n" becomes "ab", and null becomes "".
     */
    private static String clean(String value) {
        return value == null ? "" : value.replace("|", "").replace("\n", "").trim();
    }

    /**
     * 上报事件 (异步)
     */
    public void postEvent(Context context, String requestId, String adId, String originalityId, String adUnitId, String eventType) {
        // Without a context the event is dropped silently, with no log.
        if (context == null) {
            return;
        }
        // Built before handing off to the pool, so the time and network reflect when the event
        // happened.
        final String params = generatePostParams(context, requestId, adId, originalityId, adUnitId, eventType);
        if ("".equals(params)) {
            Log.e(TAG, "Analysis Post Params Error");
            return;
        }
        ThreadPoolExecutorManager.getInstance().getGeneralExecutor().execute(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    String postUrl = InterstitialHouseAdConfiguration.POST_HOST + InterstitialHouseAdConfiguration.STAT_PATH;
                    if (InterstitialHouseAdConfiguration.REPORT_LOG) {
                        Log.v(TAG, "postUrl: " + postUrl + " " + params);
                    }
                    // Encoded before connecting so the fixed length given below matches the bytes
                    // written exactly.
                    byte[] body = params.getBytes("UTF-8");
                    connection = (HttpURLConnection) new URL(postUrl).openConnection();
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
                    // Sends a Content-Length header and streams the body without buffering it;
                    // writing more or fewer bytes than this makes the request fail.
                    connection.setFixedLengthStreamingMode(body.length);
                    OutputStream out = connection.getOutputStream();
                    out.write(body);
                    out.close();
                    // Getting the code completes the request; the response body is never read.
                    int code = connection.getResponseCode();
                    if (InterstitialHouseAdConfiguration.REPORT_LOG) {
                        Log.v(TAG, "post result: " + code);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Runs on success and on every exception, so each event's connection is
                    // released.
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        });
    }
}
