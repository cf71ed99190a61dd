/* STAND-IN for the Uniplay ad SDK (com.uniplay.adsdk): only the members this SDK calls; plain local behaviour. */
package com.uniplay.adsdk;

public interface VideoAdListener {

    void onVideoAdReady();

    void onVideoAdStart();

    void onVideoAdProgress(int position, int duration);

    void onVideoAdFailed(String message);

    void onVideoAdComplete();

    void onVideoAdClose();
}
