/* STAND-IN for the Yumi ad SDK (com.yumi.android.sdk.ads.publish): only the members this SDK calls; plain local behaviour. */
package com.yumi.android.sdk.ads.publish.listener;

import com.yumi.android.sdk.ads.publish.enumbean.LayerErrorCode;

/** Rewarded-video (media) events. */
public interface IYumiMediaListener {

    void onMediaPrepared();

    void onMediaPreparedFailed(LayerErrorCode errorCode);

    void onMediaExposure();

    void onMediaClicked();

    /** The video was watched to its end: the user earns the reward. */
    void onMediaIncentived();

    void onMediaClosed();
}
