/*
 * Public callbacks for an interstitial house ad's load, load failure with a code, display, click
 * and close, each given the Activity and block id.
 */
package talvetro.housead.listener;

import android.app.Activity;

/**
 * 自有插屏广告对外回调
 */
public interface InterstitialHouseAdListener {
    void onAdLoaded(Activity activity, String blockId);

    void onAdFailed(Activity activity, String blockId, int code);

    void onAdShow(Activity activity, String blockId);

    void onAdClick(Activity activity, String blockId);

    void onAdClose(Activity activity, String blockId);
}
