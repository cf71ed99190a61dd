/* STAND-IN for the Uniplay ad SDK (com.uniplay.adsdk): only the members this SDK calls; plain local behaviour. */
package com.uniplay.adsdk;

public interface InterstitialAdListener {

    void onInterstitialAdReady();

    void onInterstitialAdShow();

    void onInterstitialAdClick();

    void onInterstitialAdFailed(String message);

    void onInterstitialAdClose();
}
