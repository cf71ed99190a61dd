/* STAND-IN for the Alldk aggregation SDK (com.alldk.juhe_sdk): only the members this SDK calls; plain local behaviour. */
package com.alldk.juhe_sdk.interfaces;

public interface AdViewInterListener {

    void onAdClick(String key);

    void onAdDisplay(String key);

    void onAdDismiss(String key);

    void onAdRecieved(String key);

    void onAdFailed(String key);
}
