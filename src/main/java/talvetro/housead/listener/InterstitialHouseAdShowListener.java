/*
 * Callbacks for an interstitial ad view being displayed, failing with an error code, being
 * dismissed and being clicked, each passing the ad's AdConfigBean.
 */
package talvetro.housead.listener;

import talvetro.housead.bean.AdConfigBean;

/**
 * 插屏广告view的展示回调
 */
public interface InterstitialHouseAdShowListener {
    void onAdDisplay(AdConfigBean adConfigBean);

    void onAdFailed(AdConfigBean adConfigBean, int errorcode);

    void onAdDismiss(AdConfigBean adConfigBean);

    void onAdClick(AdConfigBean adConfigBean);
}
