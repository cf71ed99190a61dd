/* STAND-IN for the Aliyun NGA ad SDK (cn.sirius.nga): only the members this SDK calls; plain local behaviour. */
package cn.sirius.nga.properties;

public interface NGAInsertListener {

    void onInitFinish();

    void onReadyAd();

    void onGetAdController(NGAdController controller);

    void onShowAd();

    void onClickAd();

    void onCloseAd(boolean closed);

    boolean onCloseAd();

    void onErrorAd(int code, String msg);
}
