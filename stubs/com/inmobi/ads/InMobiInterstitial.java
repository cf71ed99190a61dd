/* STAND-IN for the InMobi ad SDK (com.inmobi.ads): only the members this SDK calls; plain local behaviour. */
package com.inmobi.ads;

import android.app.Activity;
import android.content.Context;

import com.inmobi.sdk.InMobiSdk;

import java.util.HashMap;
import java.util.Map;

import standin.StandInAd;

/**
 * An InMobi interstitial for one placement. load() reports onAdReceived and onAdLoadSucceeded when
 * InMobiSdk.init was given an account id and the placement is not 0, onAdLoadFailed otherwise.
 * show() puts the loaded ad on the activity it was created with (the project passes one), once.
 */
public class InMobiInterstitial {

    /** Callbacks of an {@link InMobiInterstitial}, all on the main looper. */
    public interface InterstitialAdListener2 {

        void onAdWillDisplay(InMobiInterstitial ad);

        void onAdRewardActionCompleted(InMobiInterstitial ad, Map<Object, Object> rewards);

        void onAdReceived(InMobiInterstitial ad);

        void onAdLoadSucceeded(InMobiInterstitial ad);

        void onAdLoadFailed(InMobiInterstitial ad, InMobiAdRequestStatus status);

        void onAdInteraction(InMobiInterstitial ad, Map<Object, Object> params);

        void onAdDisplayed(InMobiInterstitial ad);

        void onAdDisplayFailed(InMobiInterstitial ad);

        void onAdDismissed(InMobiInterstitial ad);

        void onUserLeftApplication(InMobiInterstitial ad);
    }

    private final Context context;
    private final long placementId;
    private final InterstitialAdListener2 listener;
    private boolean ready;

    public InMobiInterstitial(Context context, long placementId, InterstitialAdListener2 listener) {
        this.context = context;
        this.placementId = placementId;
        this.listener = listener;
    }

    public void load() {
        final String accountId = InMobiSdk.getAccountId();
        StandInAd.post(new Runnable() {
            @Override
            public void run() {
                if (StandInAd.hasIds(accountId) && placementId != 0) {
                    ready = true;
                    listener.onAdReceived(InMobiInterstitial.this);
                    listener.onAdLoadSucceeded(InMobiInterstitial.this);
                } else {
                    ready = false;
                    listener.onAdLoadFailed(InMobiInterstitial.this,
                            InMobiAdRequestStatus.invalid(accountId, placementId));
                }
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void show() {
        if (!ready) {
            return;
        }
        ready = false;
        listener.onAdWillDisplay(this);
        StandInAd.show((Activity) context, "InMobi", false, new StandInAd.Listener() {
            @Override
            public void onShown() {
                listener.onAdDisplayed(InMobiInterstitial.this);
            }

            @Override
            public void onClicked() {
                listener.onAdInteraction(InMobiInterstitial.this, new HashMap<Object, Object>());
            }

            @Override
            public void onClosed() {
                listener.onAdDismissed(InMobiInterstitial.this);
            }
        });
    }
}
