/* STAND-IN for the Yumi ad SDK (com.yumi.android.sdk.ads.publish): only the members this SDK calls; plain local behaviour. */
package com.yumi.android.sdk.ads.publish.listener;

import com.yumi.android.sdk.ads.publish.enumbean.LayerErrorCode;

public interface IYumiInterstititalListener {

    void onInterstitialClicked();

    void onInterstitialPrepared();

    void onInterstitialPreparedFailed(LayerErrorCode errorCode);

    void onInterstitialExposure();

    void onInterstitialClosed();
}
