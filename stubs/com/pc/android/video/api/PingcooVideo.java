/*
 * STAND-IN for the Pingcoo video SDK (com.pc.android.video.api.PingcooVideo): only the members
 * this SDK calls; plain local behaviour. It reads the app key and secret given to
 * com.pc.android.core.api.Pingcoo.init.
 */
package com.pc.android.video.api;

import android.app.Activity;

import com.pc.android.core.api.Pingcoo;

import standin.StandInAd;

public class PingcooVideo {

    private static PingcooVideo sInstance;

    private volatile boolean mAvailable;

    public static synchronized PingcooVideo getInstance() {
        if (sInstance == null) {
            sInstance = new PingcooVideo();
        }
        return sInstance;
    }

    /**
     * Fetches a video for the activity when none is held and answers onAvailable(held);
     * onDisabled when Pingcoo was given no app key or secret.
     */
    public void isAvailable(final Activity activity, final VideoIsAvailableCallback callback) {
        final boolean enabled = StandInAd.hasIds(Pingcoo.getInstance().getAppKey(),
                Pingcoo.getInstance().getAppSecret());
        StandInAd.post(new Runnable() {
            @Override
            public void run() {
                if (!enabled) {
                    mAvailable = false;
                    if (callback != null) {
                        callback.onDisabled();
                    }
                    return;
                }
                if (activity != null) {
                    mAvailable = true;
                }
                if (callback != null) {
                    callback.onAvailable(mAvailable);
                }
            }
        });
    }

    /**
     * Plays the held video: onVideoShowSuccess once played to its end and closed,
     * onVideoShowFail when closed before, onVideoRequestFail when no video is held.
     */
    public void showPop(final Activity activity, final VideoPlayListener listener) {
        if (!mAvailable || activity == null) {
            StandInAd.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onVideoRequestFail();
                    }
                }
            });
            return;
        }
        mAvailable = false;
        StandInAd.post(new Runnable() {
            @Override
            public void run() {
                StandInAd.show(activity, "Pingcoo", true, new StandInAd.Listener() {
                    private boolean mCompleted;

                    @Override
                    public void onCompleted() {
                        mCompleted = true;
                    }

                    @Override
                    public void onClosed() {
                        if (listener == null) {
                            return;
                        }
                        if (mCompleted) {
                            listener.onVideoShowSuccess();
                        } else {
                            listener.onVideoShowFail();
                        }
                    }
                });
            }
        });
    }
}
