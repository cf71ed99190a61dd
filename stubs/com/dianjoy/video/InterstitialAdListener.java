/* STAND-IN for the Dianjoy ad SDK (com.dianjoy.video): only the members this SDK calls; plain local behaviour. */
package com.dianjoy.video;

public interface InterstitialAdListener {

    void onAdReady();

    void onAdPresent();

    void onAdClick();

    void onAdDismissed();

    void onAdFailed(String msg);
}
