/* STAND-IN for the Adview ad SDK (com.kuaiyou.adbid): only the members this SDK calls; plain local behaviour. */
package com.kuaiyou.adbid;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.kuaiyou.interfaces.OnAdViewListener;

import standin.StandInAd;

/**
 * An Adview splash for one app key, shown in the container the app hands it. The request starts
 * when the listener is set: with a non-empty key it reports onAdRecieved, shows the ad (onAdDisplayed),
 * onAdClicked on a click and onAdClosedAd on Close; with an empty key onAdRecieveFailed.
 */
public class AdSpreadBIDView {

    private final String appKey;
    private final ViewGroup container;

    public AdSpreadBIDView(Context context, String appKey, ViewGroup container) {
        this.appKey = appKey;
        this.container = container;
    }

    public void setSpreadNotifyType(int type) {
    }

    public void setOnAdSpreadListener(final OnAdViewListener listener) {
        StandInAd.post(new Runnable() {
            @Override
            public void run() {
                if (!StandInAd.hasIds(appKey)) {
                    listener.onAdRecieveFailed(null, "empty app key");
                    return;
                }
                listener.onAdRecieved(null);
                final View[] ad = new View[1];
                ad[0] = StandInAd.show(container, "Adview", false, new StandInAd.Listener() {
                    @Override
                    public void onShown() {
                        listener.onAdDisplayed(ad[0]);
                    }

                    @Override
                    public void onClicked() {
                        listener.onAdClicked(ad[0]);
                    }

                    @Override
                    public void onClosed() {
                        listener.onAdClosedAd(ad[0]);
                    }
                });
            }
        });
    }
}
