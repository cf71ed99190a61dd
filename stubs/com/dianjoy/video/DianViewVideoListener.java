/* STAND-IN for the Dianjoy ad SDK (com.dianjoy.video): only the members this SDK calls; plain local behaviour. */
package com.dianjoy.video;

/** Rewarded-video events. */
public interface DianViewVideoListener {

    void onVideoReady();

    void onVideoFailed(String msg);

    void onVideoStart();

    /** The video was played to its end: the user earns the reward. */
    void onVideoComplete();

    void onVideoClick();

    void onVideoClose();

    void onVideoPlayFailed(String msg);
}
