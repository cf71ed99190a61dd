/* STAND-IN for the Meizu ad SDK (com.meizu.advertise.api): only the members this SDK calls; plain local behaviour. */
package com.meizu.advertise.api;

public interface ClosableAdListener {

    void onLoadFinished();

    void onNoAd(long code);

    void onError(String message);

    void onExposure();

    void onClick();

    void onClose();
}
