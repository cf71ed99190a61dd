/* STAND-IN for the Adview ad SDK (com.kuaiyou.interfaces): only the members this SDK calls; plain local behaviour. */
package com.kuaiyou.interfaces;

import android.view.View;
import android.view.ViewGroup;

/** Callbacks of an Adview interstitial or splash view, all on the main looper. */
public interface OnAdViewListener {

    void onAdClicked(View view);

    void onAdClosedAd(View view);

    void onAdDisplayed(View view);

    void onAdNotifyCustomCallback(ViewGroup viewGroup, int a, int b);

    void onAdRecieveFailed(View view, String error);

    void onAdRecieved(View view);

    void onAdSpreadPrepareClosed();

    void onAdClosedByUser();
}
