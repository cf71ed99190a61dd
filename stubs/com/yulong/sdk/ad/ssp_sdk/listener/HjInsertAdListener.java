/* STAND-IN for the Yulong (CoolPad) ad SDK (com.yulong.sdk.ad.ssp_sdk): only the members this SDK calls; plain local behaviour. */
package com.yulong.sdk.ad.ssp_sdk.listener;

public interface HjInsertAdListener {

    void onAdReady();

    void onDisplayAd();

    void onClickAd(int clickType);

    void onCloseAd(int closeType);

    void onAdError(String message, int code);
}
