/* STAND-IN for the Domob video SDK (com.pad.android_independent_video_sdk): the listener its adapter implements. */
package com.pad.android_independent_video_sdk;

public interface IndependentVideoListener {

    void onVideoLoaded();

    void onVideoLoadFailed(String reason);

    void onVideoStart();

    void onVideoClick();

    void onVideoComplete();

    void onVideoClose();

    void onVideoPlayFailed(String reason);
}
