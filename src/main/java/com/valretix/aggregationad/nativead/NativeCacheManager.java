/*
 * Holds native ad beans in one process-wide list and hands each one out at most once.
 * putNativeBean appends beans. getNativeCache finds the first bean whose block ID and platform
 * name both match, returns a clone and removes the original, so a second call for the same pair
 * gets the next match or null. The single instance comes from the synchronized getInstance.
 */
package com.valretix.aggregationad.nativead;

import android.text.TextUtils;

import com.valretix.aggregationad.bean.NativeAdBean;
import com.valretix.aggregationad.bean.ThirdPartyNativeBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class NativeCacheManager {

    private static final String TAG = "InterstitialAd_NativeCacheManager";

    /**
     * Each add or remove on this list is synchronized on the list itself; getNativeCache and the
     * single-bean putNativeBean also lock on the manager.
     */
    private List<NativeAdBean> cacheList = Collections.synchronizedList(new ArrayList<NativeAdBean>());

    private static NativeCacheManager sInstance = null;

    private NativeCacheManager() {
    }

    public synchronized static NativeCacheManager getInstance() {
        if (sInstance == null) {
            sInstance = new NativeCacheManager();
        }
        return sInstance;
    }


    /**
     * Never returns cached beans: it gives a new empty list when the cache holds at least num
     * entries and null otherwise, so with 3 cached beans num 2 yields an empty list and num 5
     * yields null.
     */
    public List<NativeAdBean> getNativeCacheList(int num) {

        List<NativeAdBean> nativeAdBean = new LinkedList<NativeAdBean>();

        if (cacheList.size() < num) {
            nativeAdBean = null;
        }
        return nativeAdBean;
    }

    /**
     * A null data returns null without searching; a null adBlockId throws NullPointerException
     * once at least one bean is cached, because equals is called on it.
     */
    public synchronized NativeAdBean getNativeCache(String adBlockId, ThirdPartyNativeBean data) {
        NativeAdBean nativeAdBean = null;
        int removeIndex = -1;
        if (data != null) {
            if (TextUtils.isEmpty(data.thirdPartyName)) {
                return null;
            }
            for (int i = 0; i < cacheList.size(); i++) {
                NativeAdBean cachedBean = cacheList.get(i);
                if (adBlockId.equals(cachedBean.ourBlockId)) {
                    if (data.thirdPartyName.equals(cachedBean.platformName)) {
                        try {
                            // The clone is returned and the cached original is removed; if cloning
                            // throws, the loop still stops, nothing is removed and the method
                            // returns null.
                            nativeAdBean = cachedBean.clone();
                            removeIndex = i;
                        } catch (CloneNotSupportedException e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                }
            }
            if (nativeAdBean != null && removeIndex != -1) {
                cacheList.remove(removeIndex);
            }
        }

        return nativeAdBean;
    }

    /**
     * Appends every bean in order, including nulls, unlike the single-bean overload, which skips
     * null; a null list throws.
     */
    @Deprecated
    public void putNativeBean(List<NativeAdBean> nativeAdBean) {
        if (nativeAdBean.size() > 0) {
            for (int i = 0; i < nativeAdBean.size(); i++) {
                cacheList.add(nativeAdBean.get(i));
            }
        }
    }

    public synchronized void putNativeBean(NativeAdBean nativeAdBean) {

        if (nativeAdBean != null) {
            this.cacheList.add(nativeAdBean);
        }
    }

}
