/* STAND-IN for the Aliyun NGA ad SDK (cn.sirius.nga): only the members this SDK calls; plain local behaviour. */
package cn.sirius.nga.properties;

public interface NGAInsertController extends NGAdController {

    void showAd();
}
