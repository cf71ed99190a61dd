/* STAND-IN for the Centrixlink ad SDK (com.centrixlink.SDK): only the members this SDK calls; plain local behaviour. */
package com.centrixlink.SDK;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.StandInAd;

/**
 * One shared SDK object. Starting it with an app id and key preloads a video (or finds the one
 * already preloaded) and tells the video listeners; after a video closes the next one is preloaded
 * the same way. A splash plays with the same ids.
 */
public class Centrixlink {

    private static Centrixlink sInstance;

    private final List<CentrixlinkVideoADListener> mListeners = new ArrayList<CentrixlinkVideoADListener>();
    private String mAppId;
    private String mAppKey;
    private boolean mPlayable;
    private boolean mLoading;

    private Centrixlink() {
    }

    public static synchronized Centrixlink sharedInstance() {
        if (sInstance == null) {
            sInstance = new Centrixlink();
        }
        return sInstance;
    }

    /** Starts with the ids: the video listeners then hear whether a video is preloaded. */
    public void startWithAppID(Context context, String appId, String appKey) {
        mAppId = appId;
        mAppKey = appKey;
        if (mPlayable) {
            StandInAd.post(new Runnable() {
                @Override
                public void run() {
                    for (CentrixlinkVideoADListener l : listeners()) {
                        l.centrixLinkHasPreloadAD(mPlayable);
                    }
                }
            });
        } else {
            preloadVideo();
        }
    }

    public void addEventListeners(CentrixlinkVideoADListener listener) {
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeEventListeners(CentrixlinkVideoADListener listener) {
        mListeners.remove(listener);
    }

    /** Debug output is not kept locally. */
    public void setDebugCallBack(Object callBack) {
    }

    /**
     * onResume and onPause are empty in this stub, so activity lifecycle changes have no effect
     * here, while the Centrixlink SDK receives the activity's lifecycle through these calls.
     */
    public void onResume() {
    }

    public void onPause() {
    }

    public boolean isAdPlayable() {
        return mPlayable;
    }

    public void playAD(Activity activity) {
        if (!mPlayable) {
            StandInAd.post(new Runnable() {
                @Override
                public void run() {
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("error", "no ad playable");
                    for (CentrixlinkVideoADListener l : listeners()) {
                        l.centrixLinkVideoADShowFail(map);
                    }
                }
            });
            return;
        }
        mPlayable = false;
        final boolean[] finished = {false};
        StandInAd.show(activity, "Centrixlink", true, new StandInAd.Listener() {
            @Override
            public void onShown() {
                for (CentrixlinkVideoADListener l : listeners()) {
                    l.centrixLinkVideoADWillShow(new HashMap<String, Object>());
                    l.centrixLinkVideoADDidShow(new HashMap<String, Object>());
                }
            }

            @Override
            public void onClicked() {
                for (CentrixlinkVideoADListener l : listeners()) {
                    l.centrixLinkVideoADAction(new HashMap<String, Object>());
                }
            }

            @Override
            public void onCompleted() {
                finished[0] = true;
            }

            @Override
            public void onClosed() {
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("playFinished", Boolean.valueOf(finished[0]));
                for (CentrixlinkVideoADListener l : listeners()) {
                    l.centrixLinkVideoADClose(map);
                }
                preloadVideo();
            }
        });
    }

    public void playSplashAD(Activity activity, final SplashADEventListener listener) {
        if (!StandInAd.hasIds(mAppId, mAppKey)) {
            StandInAd.post(new Runnable() {
                @Override
                public void run() {
                    listener.centrixlinkSplashADShowFail(new AD_PlayError(1, "app id or app key is empty"));
                }
            });
            return;
        }
        StandInAd.show(activity, "Centrixlink", false, new StandInAd.Listener() {
            @Override
            public void onShown() {
                listener.centrixlinkSplashADDidShow(new HashMap<String, Object>());
            }

            @Override
            public void onClicked() {
                listener.centrixlinkSplashADAction(new HashMap<String, Object>());
            }

            @Override
            public void onClosed() {
                listener.centrixlinkSplashADClosed(new HashMap<String, Object>());
            }
        });
    }

    /** Loads one video when none is playable or loading; answers the video listeners on the main looper. */
    private void preloadVideo() {
        if (mPlayable || mLoading) {
            return;
        }
        final boolean ok = StandInAd.hasIds(mAppId, mAppKey);
        mLoading = ok;
        StandInAd.post(new Runnable() {
            @Override
            public void run() {
                mLoading = false;
                mPlayable = ok;
                for (CentrixlinkVideoADListener l : listeners()) {
                    l.centrixLinkHasPreloadAD(ok);
                }
            }
        });
    }

    private List<CentrixlinkVideoADListener> listeners() {
        return new ArrayList<CentrixlinkVideoADListener>(mListeners);
    }
}
