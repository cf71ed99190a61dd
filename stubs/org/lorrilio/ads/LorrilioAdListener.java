/* STAND-IN for the Lorrilio ad SDK (org.lorrilio.ads): only the members this SDK calls; plain local behaviour. */
package org.lorrilio.ads;

/**
 * Interstitial and splash events. onAdPreDraw: the ad is fetched and about to be drawn; onAdPlay:
 * the ad is drawn and can be shown; onAdExposured: the user sees it.
 */
public interface LorrilioAdListener {

    void onLoadAdFailed();

    void onAdPreDraw();

    void onAdExposured();

    void onAdClosed();

    void onAdClicked();

    void onLandingPageOpened();

    void onAdTimeout();

    void onNoAd();

    void onAdPlay();
}
