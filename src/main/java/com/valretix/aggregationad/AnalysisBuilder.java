/*
 * Builds pipe-separated report records and hands them to NetworkExecute to send. One shared
 * instance caches the per-process fields in a map, and initAnalysisBuilder must fill it before any
 * post. Each post joins 19 fields in a fixed order, taking event type, third-party version, block,
 * platform and aggregation type from the ReportInfoBean and the operator from the current network.
 * postCacheReadyEvent uses the same layout but puts an error code in the sixth field. onDestory
 * drops the shared instance, so a later getInstance returns a fresh one that needs initializing
 * again.
 */
package com.valretix.aggregationad;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.valretix.aggregationad.bean.ReportInfoBean;
import com.valretix.aggregationad.network.NetworkExecute;
import com.valretix.aggregationad.utility.ContextUtil;
import com.valretix.aggregationad.utility.UDIDUtil;

import java.util.HashMap;

/**
 * Only one instance is reached through getInstance, and its map is the only state it keeps until
 * onDestory clears the reference.
 */
public class AnalysisBuilder {

    private static final String TAG = "InterstitialAd_AnalysisBuilder";
    private static AnalysisBuilder analysisBuilder;
    /**
     * Every value except the AGGRTYPE entry ends in "|", so the generators can append entries back
     * to back; the map stays null until initAnalysisBuilder runs.
     */
    private HashMap<String, String> mHashMap;

    //上报生成key
    private static final String APPVERSION = "appVersion";
    private static final String SDKVERSION = "sdkVersion";
    private static final String APPKEY = "appKey";
    private static final String CHANNELID = "channelId";
    private static final String EVENTTYPE = "eventType";
    private static final String SERVERTIME = "serverTime";
    private static final String UUID = "uuid";
    private static final String THIRDPARTYSDKVERSION = "thirdPartySdkVersion";
    private static final String IMEI = "imei";
    private static final String CLIENTID = "clientId";
    private static final String DEVICEBRAND = "deviceBrand";
    private static final String DEVICEMODEL = "deviceModel";
    private static final String OPERATOR = "operator";
    private static final String BLOCKID = "blockId";
    private static final String UDID = "udid";
    private static final String OS = "os";
    private static final String ANDROIDID = "androidId";
    private static final String PLATFORM = "platform";
    private static final String AGGRTYPE = "aggrType";

    /**
     * The constructor is private, so getInstance is the only way to obtain an instance.
     */
    private AnalysisBuilder() {

    }

    /**
     * Synchronized, so two threads making the first call at once still end up sharing one
     * instance.
     */
    public static synchronized AnalysisBuilder getInstance() {
        if (analysisBuilder == null) {
            analysisBuilder = new AnalysisBuilder();
        }
        return analysisBuilder;
    }

    /**
     * 初始化非变化因素的生成请求参数
     */

    @SuppressLint("HardwareIds")
    public void initAnalysisBuilder(Context context, String appkey, String channel) {
        // An existing map is reused, so calling this again overwrites each entry with fresh values
        // instead of starting from empty.
        if (mHashMap == null) {
            mHashMap = new HashMap<>();
        }
        // An exception stops the filling at that point; keys not yet put stay absent and read back
        // as null, which StringBuilder later appends as the text "null".
        try {
            //应用版本号
            mHashMap.put(APPVERSION, ContextUtil.getVersionName(context) + "|");
            //sdk版本号
            mHashMap.put(SDKVERSION, AggregationAdConfiguration.sdk_version + "|");
            //应用key
            mHashMap.put(APPKEY, appkey + "|");
            //渠道ID
            mHashMap.put(CHANNELID, channel + "|");
            //上报事件类型
            mHashMap.put(EVENTTYPE, "|");
            //服务器时间
            mHashMap.put(SERVERTIME, "|");
            //用户唯一ID
            mHashMap.put(UUID, ContextUtil.getUUID(context) + "|");
            //第三方sdk版本号
            mHashMap.put(THIRDPARTYSDKVERSION, "|");
            //手机Imei
            mHashMap.put(IMEI, ContextUtil.getIMEI(context) + "|");
            //厂商(广告主)ID
            mHashMap.put(CLIENTID, "|");
            //手机品牌
            String deviceBrand = ContextUtil.stringClean(android.os.Build.BRAND);
            // Writing "".equals keeps a null result from throwing here; an empty brand is replaced
            // with UNKNOWN.
            if ("".equals(deviceBrand)) {
                deviceBrand = "UNKNOWN";
            }
            // Any "|" is stripped so the brand cannot add an extra field: "A|B" is stored as
            // "AB|".
            mHashMap.put(DEVICEBRAND, deviceBrand.replace("|", "") + "|");
            //手机型号
            String deviceModel = ContextUtil.stringClean(Build.MODEL);
            if ("".equals(deviceModel)) {
                deviceModel = "UNKNOWN";
            }
            mHashMap.put(DEVICEMODEL, deviceModel.replace("|", "") + "|");


            //运营商
            mHashMap.put(OPERATOR, ContextUtil.getSimCardType(context) + "|");
            //广告位ID
            mHashMap.put(BLOCKID, "|");
            //用户UDID
            mHashMap.put(UDID, UDIDUtil.getUdid(context) + "|");
            //0: 安卓
            mHashMap.put(OS, "0|");
            //androidId
            mHashMap.put(ANDROIDID, Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) + "|");
            //渠道标识
            mHashMap.put(PLATFORM, "|");
            //广告聚合类型
            mHashMap.put(AGGRTYPE, "");

        } catch (Exception e) {
            // The failure is only printed, and the caller is not told that the map may be
            // incomplete.
            e.printStackTrace();
        }
    }

    /***
     * @param context 上下文
     * @return 生成固定请求参数
     */
    private String generatePostParams(Context context, ReportInfoBean reportInfoBean) {
        // Joins 19 fields with 18 "|" separators and none after the last; cached map values carry
        // their own separator, while bean values get "|" added here.
        StringBuilder strBuffer = new StringBuilder();
        try {
            // Before initAnalysisBuilder runs, or after onDestory when a new instance has been
            // created, there is no map and the record is empty.
            if (mHashMap == null) {
                return "";
            }
            //应用版本号
            strBuffer.append(mHashMap.get(APPVERSION));
            //sdk版本号
            strBuffer.append(mHashMap.get(SDKVERSION));
            //应用key
            strBuffer.append(mHashMap.get(APPKEY));
            //渠道ID
            strBuffer.append(mHashMap.get(CHANNELID));
            //上报事件类型
            strBuffer.append(reportInfoBean.eventType + "|");
            //服务器时间
            strBuffer.append(mHashMap.get(SERVERTIME));
            //用户唯一ID
            strBuffer.append(mHashMap.get(UUID));
            //第三方sdk版本号
            strBuffer.append(reportInfoBean.thirdPartySdkVersion + "|");
            //手机Imei
            strBuffer.append(mHashMap.get(IMEI));
            //厂商(广告主)ID
            strBuffer.append(mHashMap.get(CLIENTID));
            //手机品牌
            strBuffer.append(mHashMap.get(DEVICEBRAND));
            //手机型号
            strBuffer.append(mHashMap.get(DEVICEMODEL));

            //运营商 wifi下为5 移动网络为运营商id
            if ("wifi".equals(ContextUtil.getSimpleNetwork(context))) {
                // The operator is read at each post, so a switch between wifi and mobile shows up:
                // "5" on wifi, otherwise the SIM operator value.
                strBuffer.append("5|");
            } else {
                strBuffer.append(ContextUtil.getSimCardType(context) + "|");
            }
            //广告位ID
            strBuffer.append(reportInfoBean.blockId + "|");
            //用户UDID
            strBuffer.append(mHashMap.get(UDID));
            //0: 安卓
            strBuffer.append(mHashMap.get(OS));
            //androidId
            strBuffer.append(mHashMap.get(ANDROIDID));
            //渠道标识
            strBuffer.append(reportInfoBean.platform + "|");
            //广告聚合类型
            strBuffer.append(reportInfoBean.aggrType + "");


        } catch (Exception e) {
            // On an exception the text built so far is returned; with a null reportInfoBean that
            // is only the first four fields.
            e.printStackTrace();
        }
        return strBuffer.toString();
    }

    /**
     * 上报事件
     */
    public void postEvent(Context context, ReportInfoBean reportInfoBean) {
        String params = generatePostParams(context, reportInfoBean);
        // params may be empty or partial, as described in generatePostParams, and is passed on
        // unchanged.
        NetworkExecute.getInstance().executorAnalysisPost(context, params, null);
    }

    /**
     * 上报缓存准备好的统计事件
     */
    public void postCacheReadyEvent(Context context, ReportInfoBean reportInfoBean, String errorCode) {
        // The same empty or partial cases as postEvent apply before the record is sent.
        String params = generateCacheReadyPostParams(context, reportInfoBean, errorCode);
        NetworkExecute.getInstance().executorAnalysisPost(context, params, null);
    }

    /**
     * Uses the same field order as generatePostParams, except that the sixth field, which is
     * always empty serverTime there, carries errorCode here; a null errorCode gives "null|".
     */
    private String generateCacheReadyPostParams(Context context, ReportInfoBean reportInfoBean, String errorCode) {
        StringBuilder strBuffer = new StringBuilder();
        try {
            if (mHashMap == null) {
                return "";
            }
            //应用版本号
            strBuffer.append(mHashMap.get(APPVERSION));
            //sdk版本号
            strBuffer.append(mHashMap.get(SDKVERSION));
            //应用key
            strBuffer.append(mHashMap.get(APPKEY));
            //渠道ID
            strBuffer.append(mHashMap.get(CHANNELID));
            //上报事件类型
            strBuffer.append(reportInfoBean.eventType + "|");
            //错误码
            strBuffer.append(errorCode + "|");
            //用户唯一ID
            strBuffer.append(mHashMap.get(UUID));
            //第三方sdk版本号
            strBuffer.append(reportInfoBean.thirdPartySdkVersion + "|");
            //手机Imei
            strBuffer.append(mHashMap.get(IMEI));
            //厂商(广告主)ID
            strBuffer.append(mHashMap.get(CLIENTID));
            //手机品牌
            strBuffer.append(mHashMap.get(DEVICEBRAND));
            //手机型号
            strBuffer.append(mHashMap.get(DEVICEMODEL));

            //运营商 wifi下为5 移动网络为运营商id
            if ("wifi".equals(ContextUtil.getSimpleNetwork(context))) {
                // This operator rule is the same as in generatePostParams: "5" on wifi, otherwise
                // the SIM value read at this moment.
                strBuffer.append("5|");
            } else {
                strBuffer.append(ContextUtil.getSimCardType(context) + "|");
            }
            //广告位ID
            strBuffer.append(reportInfoBean.blockId + "|");
            //用户UDID
            strBuffer.append(mHashMap.get(UDID));
            //0: 安卓
            strBuffer.append(mHashMap.get(OS));
            //androidId
            strBuffer.append(mHashMap.get(ANDROIDID));
            //渠道标识
            strBuffer.append(reportInfoBean.platform + "|");
            //广告聚合类型
            strBuffer.append(reportInfoBean.aggrType + "");


        } catch (Exception e) {
            // Like the plain generator, it returns whatever prefix was built before the exception.
            e.printStackTrace();
        }
        return strBuffer.toString();
    }

    public void onDestory() {
        // Clears only the static reference; the next getInstance builds an object whose map is
        // null, so posts give empty records until initAnalysisBuilder is called again.
        analysisBuilder = null;
    }
}
