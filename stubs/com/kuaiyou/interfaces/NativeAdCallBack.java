/* STAND-IN for the Adview ad SDK (com.kuaiyou.interfaces): only the members this SDK calls; plain local behaviour. */
package com.kuaiyou.interfaces;

import java.util.List;

/** Callbacks of an Adview native request, all on the main looper. */
public interface NativeAdCallBack {

    /** The list holds com.kuaiyou.obj.NativeAdBean elements. */
    void onNativeAdReceived(List ads);

    void onNativeAdReceiveFailed(String error);

    void onDownloadStatusChange(int status);
}
