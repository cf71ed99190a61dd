/*
 * Callbacks for a video ad block's lifecycle, each receiving the Activity and the ad block ID:
 * ready, started, finished with a rewarded flag, clicked, load and play failures, and a repeated
 * preload.
 */
package com.valretix.aggregationad.listener;

import android.app.Activity;

public interface VideoEventListener {


    public void onVideoReady(Activity activity, String adBlockId);

    public void onVideoStarted(Activity activity, String adBlockId);

    public void onVideoFinished(Activity activity, String adBlockId, boolean rewarded);

    public void onVideoClick(Activity activity, String adBlockId);

    public void onVideoFailed(Activity activity, String adBlockId);

    public void onPlayFailed(Activity activity, String adBlockId);

    public void onVideoPreloadAgain(Activity activity, String adBlockId);

    @Deprecated
    public void onVideoReward(Activity activity, String adBlockId);
}
