/* STAND-IN for the GDT ad SDK (com.qq.e.ads.interstitial): only the members this SDK calls; plain local behaviour. */
package com.qq.e.ads.interstitial;

/** Callbacks of an {@link InterstitialAD}, all on the main looper. */
public interface InterstitialADListener {

    void onADReceive();

    void onNoAD(int errorCode);

    void onADOpened();

    void onADExposure();

    void onADClicked();

    void onADLeftApplication();

    void onADClosed();
}
