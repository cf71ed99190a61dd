/*
 * Same four string fields as GlobalConfigBean, with every value, numbers included, kept as text.
 */
package com.valretix.aggregationad.bean;

public class NativeGlobalConfigBean {
    public String appkey;// 一个appkey代表着一个应用
    public String supportNetworkType;// 0:当前仅支持WIFI网络下NETWORKTYPE_ONLY_WIFI；1:当前支持WIFI和移动网络NETWORKTYPE_ALL
    public String lifeCycle;// 广告块的配置信息本地缓存的有效时长
    public String timeStamp;
}
