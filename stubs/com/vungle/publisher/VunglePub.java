/*
 * STAND-IN for the Vungle ad SDK (com.vungle.publisher.VunglePub): only the members this SDK
 * calls; plain local behaviour.
 */
package com.vungle.publisher;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

import standin.StandInAd;

public class VunglePub {

    private static VunglePub sInstance;

    private final List<EventListener> mListeners = new ArrayList<EventListener>();
    private Context mContext;
    private String mAppId;
    private boolean mResumed;
    private volatile boolean mPlayable;

    public static synchronized VunglePub getInstance() {
        if (sInstance == null) {
            sInstance = new VunglePub();
        }
        return sInstance;
    }

    /** Records the arguments and fetches an ad: onAdPlayableChanged(true), or onAdUnavailable. */
    public void init(Context context, String appId) {
        mContext = context;
        mAppId = appId;
        if (StandInAd.hasIds(appId)) {
            fetch();
        } else {
            StandInAd.post(new Runnable() {
                @Override
                public void run() {
                    for (EventListener listener : listeners()) {
                        listener.onAdUnavailable("empty app id");
                    }
                }
            });
        }
    }

    public void setEventListeners(EventListener listener) {
        synchronized (mListeners) {
            mListeners.clear();
            if (listener != null) {
                mListeners.add(listener);
            }
        }
    }

    public void removeEventListeners(EventListener listener) {
        synchronized (mListeners) {
            mListeners.remove(listener);
        }
    }

    public void onResume() {
        mResumed = true;
    }

    public void onPause() {
        mResumed = false;
    }

    public boolean isAdPlayable() {
        return mPlayable;
    }

    /**
     * Plays the ad on the activity given to init: onAdStart, onVideoView, onAdEnd(completed,
     * clicked); the next ad is fetched afterwards.
     */
    public void playAd() {
        if (!mPlayable || !(mContext instanceof Activity)) {
            StandInAd.post(new Runnable() {
                @Override
                public void run() {
                    for (EventListener listener : listeners()) {
                        listener.onAdUnavailable("no playable ad");
                    }
                }
            });
            return;
        }
        mPlayable = false;
        final Activity activity = (Activity) mContext;
        StandInAd.post(new Runnable() {
            @Override
            public void run() {
                StandInAd.show(activity, "Vungle", true, new StandInAd.Listener() {
                    private long mStartMillis;
                    private boolean mCompleted;
                    private boolean mClicked;

                    @Override
                    public void onShown() {
                        mStartMillis = SystemClock.elapsedRealtime();
                        for (EventListener listener : listeners()) {
                            listener.onAdStart();
                        }
                    }

                    @Override
                    public void onClicked() {
                        mClicked = true;
                    }

                    @Override
                    public void onCompleted() {
                        mCompleted = true;
                        int watched = (int) (SystemClock.elapsedRealtime() - mStartMillis);
                        for (EventListener listener : listeners()) {
                            // Both millisecond arguments here are the time since onShown, so
                            // videoDurationMillis equals watchedMillis. Vungle passes the video's
                            // own length as videoDurationMillis.
                            listener.onVideoView(true, watched, watched);
                        }
                    }

                    @Override
                    public void onClosed() {
                        for (EventListener listener : listeners()) {
                            listener.onAdEnd(mCompleted, mClicked);
                        }
                        fetch();
                    }
                });
            }
        });
    }

    private void fetch() {
        StandInAd.post(new Runnable() {
            @Override
            public void run() {
                mPlayable = true;
                for (EventListener listener : listeners()) {
                    listener.onAdPlayableChanged(true);
                }
            }
        });
    }

    private List<EventListener> listeners() {
        synchronized (mListeners) {
            return new ArrayList<EventListener>(mListeners);
        }
    }
}
