/* STAND-IN for the house-ad video SDK (com.talvetro.ad.video.housead): only the listener its adapter implements. */
package com.talvetro.ad.video.housead.listener;

import android.app.Activity;

public interface HouseAdListener {

    void onAdClick(Activity activity, String blockId);

    void onAdClose(Activity activity, String blockId);

    void onAdFailed(Activity activity, String blockId, int errorCode);

    void onAdLoaded(Activity activity, String blockId);

    void onAdReward(Activity activity, String blockId);

    void onAdShow(Activity activity, String blockId);

    void onPlayFailed(Activity activity, String blockId);
}
