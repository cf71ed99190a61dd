/* STAND-IN for the Lorrilio ad SDK (org.lorrilio.ads): only the members this SDK calls; plain local behaviour. */
package org.lorrilio.ads;

public interface LorrilioRewardedVideoAdListener {

    void onVideoError();

    void onInitializationSucceeded();

    void onInitializationFailed();

    void onAdLoaded();

    void onAdOpened();

    void onVideoStarted();

    void onAdClosed();

    void onRewarded();

    void onAdClicked();

    void onAdFailedToLoad();

    void onAdLeftApplication();
}
