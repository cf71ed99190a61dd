/* STAND-IN for the Chartboost SDK (com.chartboost.sdk): only the members this SDK calls; plain local behaviour. */
package com.chartboost.sdk;

import android.app.Activity;

import com.chartboost.sdk.Model.CBError;

import java.util.HashSet;
import java.util.Set;

import standin.StandInAd;

/**
 * The process-wide SDK: one app id and signature, one delegate, one set of cached locations.
 * Events reach the delegate on the main looper; ads show on the activity last given to
 * startWithAppId, onCreate or onStart.
 */
public class Chartboost {

    private static Activity sActivity;
    private static String sAppId;
    private static String sAppSignature;
    private static ChartboostDelegate sDelegate;
    private static final Set<String> sCached = new HashSet<String>();

    private Chartboost() {
    }

    public static void startWithAppId(Activity activity, String appId, String appSignature) {
        sActivity = activity;
        sAppId = appId;
        sAppSignature = appSignature;
    }

    public static void onCreate(Activity activity) {
        sActivity = activity;
    }

    public static void onStart(Activity activity) {
        sActivity = activity;
    }

    public static void setDelegate(ChartboostDelegate delegate) {
        sDelegate = delegate;
    }

    /**
     * Caches an interstitial for the location: didCacheInterstitial when the app id, signature and
     * location are non-empty, didFailToLoadInterstitial otherwise.
     */
    public static void cacheInterstitial(final String location) {
        final boolean ok = StandInAd.hasIds(sAppId, sAppSignature, location);
        StandInAd.post(new Runnable() {
            @Override
            public void run() {
                if (ok) {
                    sCached.add(location);
                    if (sDelegate != null) {
                        sDelegate.didCacheInterstitial(location);
                    }
                } else if (sDelegate != null) {
                    sDelegate.didFailToLoadInterstitial(location, CBError.CBImpressionError.NO_AD_FOUND);
                }
            }
        });
    }

    public static boolean hasInterstitial(String location) {
        return sCached.contains(location);
    }

    /** Shows the interstitial cached for the location once; without one nothing happens. */
    public static void showInterstitial(final String location) {
        if (!sCached.remove(location)) {
            return;
        }
        StandInAd.show(sActivity, "Chartboost", false, new StandInAd.Listener() {
            @Override
            public void onShown() {
                if (sDelegate != null) {
                    sDelegate.didDisplayInterstitial(location);
                }
            }

            @Override
            public void onClicked() {
                if (sDelegate != null) {
                    sDelegate.didClickInterstitial(location);
                }
            }

            @Override
            public void onClosed() {
                if (sDelegate != null) {
                    sDelegate.didDismissInterstitial(location);
                }
            }
        });
    }
}
