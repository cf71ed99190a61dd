/* STAND-IN for the Adview ad SDK (com.kuaiyou.video): only the members this SDK calls; plain local behaviour. */
package com.kuaiyou.video;

import android.app.Activity;

import standin.StandInAd;

/**
 * An Adview rewarded video for one app id and position id. Creating it starts the request
 * (answered later on the main looper): onReceivedVideo and onVideoReady with both ids non-empty,
 * onFailedReceivedVideo otherwise. playVideo plays the ready video once: onVideoStartPlayed,
 * then on Close onVideoFinished and onVideoClosed; without a ready video onPlayedError.
 */
public class AdViewVideoManager {

    private final String posId;
    private final AdViewVideoInterface listener;
    private boolean ready;

    public AdViewVideoManager(Activity activity, final String appId, final String posId,
                              final AdViewVideoInterface listener, boolean b) {
        this.posId = posId;
        this.listener = listener;
        StandInAd.post(new Runnable() {
            @Override
            public void run() {
                if (!StandInAd.hasIds(appId, posId)) {
                    listener.onFailedReceivedVideo("empty app id or position id");
                    return;
                }
                listener.onReceivedVideo("Adview video for app " + appId + ", position " + posId);
                ready = true;
                listener.onVideoReady();
            }
        });
    }

    public void setVideoOrientation(int orientation) {
    }

    public void playVideo(Activity activity) {
        if (!ready) {
            StandInAd.post(new Runnable() {
                @Override
                public void run() {
                    listener.onPlayedError("no video ready for position " + posId);
                }
            });
            return;
        }
        ready = false;
        StandInAd.show(activity, "Adview", true, new StandInAd.Listener() {
            @Override
            public void onShown() {
                listener.onVideoStartPlayed();
            }

            @Override
            public void onCompleted() {
                listener.onVideoFinished();
            }

            @Override
            public void onClosed() {
                listener.onVideoClosed();
            }
        });
    }
}
