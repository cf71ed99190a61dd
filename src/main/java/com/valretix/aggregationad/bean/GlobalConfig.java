/*
 * Holds app-wide ad settings: the appkey, which networks are allowed, how long block data stays
 * valid, and a timestamp. decode fills them from JSON, and the getters read them. encode yields
 * null, so this model is read from JSON but never written back by it.
 */
package com.valretix.aggregationad.bean;

import com.talvetro.ad.video.housead.bean.BaseModel;

import org.json.JSONObject;

public class GlobalConfig extends BaseModel {

    /** 当前仅支持WIFI网络下 */
    public static final int NETWORKTYPE_ONLY_WIFI = 0;
    /** 当前支持WIFi和移动网络 */
    public static final int NETWORKTYPE_ALL = 1;

    private static final String KEY_APPKEY = "appkey";
    private static final String KEY_SUPPORT_NETWORK_TYPE = "supportNetworkType";
    private static final String KEY_LIFE_CYCLE = "lifeCycle";
    private static final String KEY_TIME_STAMP = "timeStamp";

    public String appkey;
    /**
     * Expected to hold NETWORKTYPE_ONLY_WIFI (0) or NETWORKTYPE_ALL (1). decode does not check the
     * range.
     */
    public int supportNetworkType;
    public long lifeCycle;
    public long timeStamp;

    /**
     * 获取appkey
     *
     * @return String ,appkey
     */
    public String getAppkey() {
        return appkey;
    }

    /**
     * 设置appkey
     */
    public void setAppkey(String pAppkey) {
        this.appkey = pAppkey;
    }

    /**
     * 获取当前网络支持类型，详见NETWORKTYPE_XXX
     *
     * @return Integer
     */
    public int getSupportNetworkType() {
        return supportNetworkType;
    }

    /**
     * 设置当前网络支持类型，详见NETWORKTYPE_XXX
     */
    public void setSupportNetworkType(int pSupportNetworkType) {
        this.supportNetworkType = pSupportNetworkType;
    }

    /**
     * 获取广告块数据有效时长
     *
     * @return Long
     */
    public long getLifeCycle() {
        return lifeCycle;
    }

    /**
     * 设置广告块数据有效时长
     */
    public void setLifeCycle(long pLifeCycle) {
        this.lifeCycle = pLifeCycle;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long pTimeStamp) {
        this.timeStamp = pTimeStamp;
    }

    @Override
    public void decode(JSONObject pJSONObject) {
        // A missing appkey becomes an empty string and missing numbers become 0. So a config
        // without supportNetworkType ends up equal to NETWORKTYPE_ONLY_WIFI.
        this.appkey = pJSONObject.optString(KEY_APPKEY);
        this.supportNetworkType = pJSONObject.optInt(KEY_SUPPORT_NETWORK_TYPE);
        this.lifeCycle = pJSONObject.optLong(KEY_LIFE_CYCLE);
        this.timeStamp = pJSONObject.optLong(KEY_TIME_STAMP);
    }

    @Override
    public JSONObject encode(Object pExtObject) {
        // Always null, so a caller cannot rely on it to persist this model.
        return null;
    }

    @Override
    public String toString() {
        // timeStamp is printed inside quotes even though it is a number.
        return "GlobalConfig{" + "appkey='" + appkey + '\'' + ", supportNetworkType=" + supportNetworkType
                + ", lifeCycle=" + lifeCycle + ", timeStamp='" + timeStamp + '\'' + '}';
    }
}
