/* STAND-IN for the Smaato SDK (com.smaato.soma): only the members this SDK calls; plain local behaviour. */
package com.smaato.soma.interstitial;

public interface InterstitialAdListener {

    void onReadyToShow();

    void onWillShow();

    void onWillOpenLandingPage();

    void onWillClose();

    void onFailedToLoadAd();
}
