/* STAND-IN for the AppLovin SDK (com.applovin): only the members this SDK calls; plain local behaviour. */
package com.applovin.sdk;

public interface AppLovinAdDisplayListener {

    void adDisplayed(AppLovinAd ad);

    void adHidden(AppLovinAd ad);
}
