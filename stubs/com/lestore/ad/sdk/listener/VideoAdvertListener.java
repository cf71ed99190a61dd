/* STAND-IN for the Lenovo ad SDK (com.lestore.ad.sdk): only the members this SDK calls; plain local behaviour. */
package com.lestore.ad.sdk.listener;

public interface VideoAdvertListener {

    void onVideoRequestSuccess();

    void onVideoRequestFailed(String message);

    void onVideoShowSuccess();

    void onVideoDismiss();
}
