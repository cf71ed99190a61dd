/* STAND-IN for the Google Mobile Ads SDK (com.google.android.gms.ads): only the members this SDK calls; plain local behaviour. */
package com.google.android.gms.ads;

/** The app's receiver of ad events; every method does nothing unless overridden. */
public abstract class AdListener {

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLeftApplication() {
    }

    public void onAdOpened() {
    }

    public void onAdLoaded() {
    }
}
