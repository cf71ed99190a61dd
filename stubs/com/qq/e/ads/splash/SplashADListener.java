/* STAND-IN for the GDT ad SDK (com.qq.e.ads.splash): only the members this SDK calls; plain local behaviour. */
package com.qq.e.ads.splash;

/** Callbacks of a {@link SplashAD}, all on the main looper. */
public interface SplashADListener {

    void onADDismissed();

    void onNoAD(int errorCode);

    void onADPresent();

    void onADClicked();

    void onADTick(long millisUntilFinished);
}
