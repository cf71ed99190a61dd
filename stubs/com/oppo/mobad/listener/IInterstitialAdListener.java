/* STAND-IN for the Oppo ad SDK (com.oppo.mobad): only the members this SDK calls; plain local behaviour. */
package com.oppo.mobad.listener;

public interface IInterstitialAdListener {

    void onAdDismissed();

    void onAdShow();

    void onAdFailed(String message);

    void onAdReady();

    void onAdClick();

    void onVerify(int type, String message);
}
