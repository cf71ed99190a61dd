/* STAND-IN for the Aliyun NGA ad SDK (cn.sirius.nga): only the members this SDK calls; plain local behaviour. */
package cn.sirius.nga.properties;

public interface NGAVideoListener {

    void onPreloadAd();

    void onClickAd();

    /** The video was played to its end: the user earns the reward. */
    void onCompletedAd();

    boolean onCloseAd();

    void onErrorAd(int code, String msg);

    void onGetAdController(NGAdController controller);

    void onShowAd();
}
