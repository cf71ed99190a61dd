/* STAND-IN for the Facebook Audience Network SDK (com.facebook.ads): only the members this SDK calls; plain local behaviour. */
package com.facebook.ads;

import android.app.Activity;
import android.content.Context;

import java.lang.reflect.Field;
import java.util.Map;

import standin.StandInAd;

/**
 * An interstitial for one placement id; callbacks come on the main looper. The app hands it only a
 * context, so (as the real SDK opens its own screen) show puts the ad on the activity in front.
 */
public class InterstitialAd implements Ad {

    private final Context mContext;
    private final String mPlacementId;
    private InterstitialAdListener mListener;
    private boolean mLoaded;

    public InterstitialAd(Context context, String placementId) {
        mContext = context;
        mPlacementId = placementId;
    }

    @Override
    public String getPlacementId() {
        return mPlacementId;
    }

    public void setAdListener(InterstitialAdListener listener) {
        mListener = listener;
    }

    /** onAdLoaded for a non-empty placement id, onError for an empty one. */
    public void loadAd() {
        final boolean ok = StandInAd.hasIds(mPlacementId);
        StandInAd.post(new Runnable() {
            @Override
            public void run() {
                if (ok) {
                    mLoaded = true;
                    mListener.onAdLoaded(InterstitialAd.this);
                } else {
                    mListener.onError(InterstitialAd.this, new AdError("empty placement id"));
                }
            }
        });
    }

    public boolean isAdLoaded() {
        return mLoaded;
    }

    /** Shows the loaded ad once; false when no ad is loaded or no activity is in front. */
    public boolean show() {
        Activity activity = frontActivity();
        if (!mLoaded || activity == null) {
            return false;
        }
        mLoaded = false;
        StandInAd.show(activity, "Facebook", false, new StandInAd.Listener() {
            @Override
            public void onShown() {
                mListener.onInterstitialDisplayed(InterstitialAd.this);
            }

            @Override
            public void onClicked() {
                mListener.onAdClicked(InterstitialAd.this);
            }

            @Override
            public void onClosed() {
                mListener.onInterstitialDismissed(InterstitialAd.this);
            }
        });
        return true;
    }

    /**
     * The context itself when it is an activity; otherwise the live activity of this process that
     * has the window focus, or failing that the last live one found.
     */
    private Activity frontActivity() {
        if (mContext instanceof Activity) {
            return (Activity) mContext;
        }
        Activity front = null;
        try {
            Class<?> threadClass = Class.forName("android.app.ActivityThread");
            Object thread = threadClass.getMethod("currentActivityThread").invoke(null);
            Field activities = threadClass.getDeclaredField("mActivities");
            activities.setAccessible(true);
            for (Object record : ((Map<?, ?>) activities.get(thread)).values()) {
                Field field = record.getClass().getDeclaredField("activity");
                field.setAccessible(true);
                Activity activity = (Activity) field.get(record);
                if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                    continue;
                }
                if (activity.hasWindowFocus()) {
                    return activity;
                }
                front = activity;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return front;
    }
}
