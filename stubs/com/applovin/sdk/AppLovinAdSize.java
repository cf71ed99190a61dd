/* STAND-IN for the AppLovin SDK (com.applovin): only the members this SDK calls; plain local behaviour. */
package com.applovin.sdk;

public class AppLovinAdSize {

    public static final AppLovinAdSize INTERSTITIAL = new AppLovinAdSize();

    private AppLovinAdSize() {
    }
}
