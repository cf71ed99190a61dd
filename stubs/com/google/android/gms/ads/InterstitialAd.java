/* STAND-IN for the Google Mobile Ads SDK (com.google.android.gms.ads): only the members this SDK calls; plain local behaviour. */
package com.google.android.gms.ads;

import android.app.Activity;
import android.content.Context;

import standin.StandInAd;

/**
 * An interstitial for one ad unit id; events come on the main looper. A click on the ad leaves the
 * app (onAdLeftApplication).
 */
public final class InterstitialAd {

    private static final int ERROR_CODE_INVALID_REQUEST = 1;

    private final Context mContext;
    private String mAdUnitId;
    private AdListener mAdListener;
    private boolean mLoading;
    private boolean mLoaded;

    public InterstitialAd(Context context) {
        mContext = context;
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        mAdListener = adListener;
    }

    public boolean isLoading() {
        return mLoading;
    }

    public boolean isLoaded() {
        return mLoaded;
    }

    /** onAdLoaded for a non-empty ad unit id, onAdFailedToLoad for an empty one. */
    public void loadAd(AdRequest adRequest) {
        final boolean ok = StandInAd.hasIds(mAdUnitId);
        mLoading = true;
        StandInAd.post(new Runnable() {
            @Override
            public void run() {
                mLoading = false;
                if (ok) {
                    mLoaded = true;
                    mAdListener.onAdLoaded();
                } else {
                    mAdListener.onAdFailedToLoad(ERROR_CODE_INVALID_REQUEST);
                }
            }
        });
    }

    /** Shows the loaded ad once on the activity it was made with; without one nothing happens. */
    public void show() {
        if (!mLoaded) {
            return;
        }
        mLoaded = false;
        StandInAd.show((Activity) mContext, "AdMob", false, new StandInAd.Listener() {
            @Override
            public void onShown() {
                mAdListener.onAdOpened();
            }

            @Override
            public void onClicked() {
                mAdListener.onAdLeftApplication();
            }

            @Override
            public void onClosed() {
                mAdListener.onAdClosed();
            }
        });
    }
}
