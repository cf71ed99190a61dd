/* STAND-IN for the Baidu ad SDK (com.baidu.mobads): only the members this SDK calls; plain local behaviour. */
package com.baidu.mobads;

public interface SplashAdListener {

    void onAdPresent();

    void onAdDismissed();

    void onAdFailed(String reason);

    void onAdClick();
}
