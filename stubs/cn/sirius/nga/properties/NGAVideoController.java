/* STAND-IN for the Aliyun NGA ad SDK (cn.sirius.nga): only the members this SDK calls; plain local behaviour. */
package cn.sirius.nga.properties;

public interface NGAVideoController extends NGAdController {

    void preloadAd();

    boolean hasCacheAd();

    void showAd();
}
