/* STAND-IN for the Gionee (Jinli) ad SDK (com.gionee.ad.sspsdk): only the members this SDK calls; plain local behaviour. */
package com.gionee.ad.sspsdk.listener;

public interface HjInsertAdListener {

    void onAdReady();

    void onDisplayAd();

    void onClickAd(int code);

    void onCloseAd(int code);

    void onAdError(String message, int code);
}
