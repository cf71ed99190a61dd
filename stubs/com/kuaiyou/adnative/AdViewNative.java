/* STAND-IN for the Adview ad SDK (com.kuaiyou.adnative): only the members this SDK calls; plain local behaviour. */
package com.kuaiyou.adnative;

import android.content.Context;
import android.util.Log;

import com.kuaiyou.interfaces.NativeAdCallBack;
import com.kuaiyou.obj.NativeAdBean;

import java.util.ArrayList;
import java.util.List;

import standin.StandInAd;

/**
 * Adview native ads for one app key and position id. requestAd() reports one ad when both are
 * non-empty, onNativeAdReceiveFailed otherwise. The ad's texts and id come from the ids; its icon
 * is the stand-in server's files/icon.png and its image the server's file named after the position
 * id, files/<posId>.png (a position whose file the server lacks gives an ad whose image is missing).
 */
public class AdViewNative {

    private static final String TAG = "StandIn_AdViewNative";

    private final String appKey;
    private final String posId;
    private final NativeAdCallBack callBack;
    private int requests;

    public AdViewNative(Context context, String appKey, String posId, NativeAdCallBack callBack) {
        this.appKey = appKey;
        this.posId = posId;
        this.callBack = callBack;
    }

    public void requestAd() {
        StandInAd.post(new Runnable() {
            @Override
            public void run() {
                if (!StandInAd.hasIds(appKey, posId)) {
                    callBack.onNativeAdReceiveFailed("empty app key or position id");
                    return;
                }
                requests++;
                List<NativeAdBean> ads = new ArrayList<NativeAdBean>();
                ads.add(new NativeAdBean(posId + "-" + requests, "Adview ad " + posId,
                        "Adview native ad for app " + appKey,
                        StandInAd.serverUrl("files/icon.png"), StandInAd.serverUrl("files/" + posId + ".png")));
                callBack.onNativeAdReceived(ads);
            }
        });
    }

    public void reportImpression(String adId) {
        Log.v(TAG, "impression: " + adId);
    }

    public void reportClick(String adId) {
        Log.v(TAG, "click: " + adId);
    }
}
