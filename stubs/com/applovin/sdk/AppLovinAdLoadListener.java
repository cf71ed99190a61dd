/* STAND-IN for the AppLovin SDK (com.applovin): only the members this SDK calls; plain local behaviour. */
package com.applovin.sdk;

public interface AppLovinAdLoadListener {

    void adReceived(AppLovinAd ad);

    void failedToReceiveAd(int errorCode);
}
