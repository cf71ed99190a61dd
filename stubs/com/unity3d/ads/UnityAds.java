/*
 * STAND-IN for the Unity Ads SDK (com.unity3d.ads.UnityAds): only the members this SDK calls;
 * plain local behaviour. One placement, named "video".
 */
package com.unity3d.ads;

import android.app.Activity;

import standin.StandInAd;

/**
 * Imitates UnityAds with one placement, "video", which isReady and show use alone. Its two enums
 * hold only the values this code reports, while Unity's FinishState also has ERROR and its
 * UnityAdsError has more kinds. setDebugMode only stores its flag here, unlike Unity, which turns
 * on debug logging with it.
 */
public class UnityAds {

    public enum UnityAdsError {
        INVALID_ARGUMENT,
        SHOW_ERROR
    }

    public enum FinishState {
        SKIPPED,
        COMPLETED
    }

    private static final String PLACEMENT_ID = "video";

    private static boolean sDebugMode;
    private static Activity sActivity;
    private static String sGameId;
    private static IUnityAdsListener sListener;
    private static volatile boolean sReady;

    public static void setDebugMode(boolean debugMode) {
        sDebugMode = debugMode;
    }

    /** Records the arguments (the listener replaces the previous one) and loads: ready or error. */
    public static void initialize(Activity activity, String gameId, final IUnityAdsListener listener) {
        sActivity = activity;
        sGameId = gameId;
        sListener = listener;
        final boolean valid = activity != null && StandInAd.hasIds(gameId);
        StandInAd.post(new Runnable() {
            @Override
            public void run() {
                if (listener != sListener || listener == null) {
                    return;
                }
                if (valid) {
                    sReady = true;
                    listener.onUnityAdsReady(PLACEMENT_ID);
                } else {
                    listener.onUnityAdsError(UnityAdsError.INVALID_ARGUMENT, "empty game id");
                }
            }
        });
    }

    public static boolean isReady() {
        return sReady;
    }

    /** Plays the ready video: onUnityAdsStart, then onUnityAdsFinish (COMPLETED when played to its end). */
    public static void show(final Activity activity) {
        final IUnityAdsListener listener = sListener;
        if (!sReady || activity == null) {
            StandInAd.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onUnityAdsError(UnityAdsError.SHOW_ERROR, "no video ready");
                    }
                }
            });
            return;
        }
        sReady = false;
        StandInAd.post(new Runnable() {
            @Override
            public void run() {
                StandInAd.show(activity, "Unity", true, new StandInAd.Listener() {
                    private boolean mCompleted;

                    @Override
                    public void onShown() {
                        if (listener != null) {
                            listener.onUnityAdsStart(PLACEMENT_ID);
                        }
                    }

                    @Override
                    public void onCompleted() {
                        mCompleted = true;
                    }

                    @Override
                    public void onClosed() {
                        if (listener != null) {
                            listener.onUnityAdsFinish(PLACEMENT_ID,
                                    mCompleted ? FinishState.COMPLETED : FinishState.SKIPPED);
                        }
                    }
                });
            }
        });
    }
}
