/* STAND-IN for the Chartboost SDK (com.chartboost.sdk): only the members this SDK calls; plain local behaviour. */
package com.chartboost.sdk;

import com.chartboost.sdk.Model.CBError;

/** The app's receiver of interstitial events; every method does nothing unless overridden. */
public abstract class ChartboostDelegate {

    public void didCacheInterstitial(String location) {
    }

    public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error) {
    }

    public void didDisplayInterstitial(String location) {
    }

    public void didClickInterstitial(String location) {
    }

    public void didDismissInterstitial(String location) {
    }
}
