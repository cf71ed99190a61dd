/* STAND-IN for the AppLovin SDK (com.applovin): only the members this SDK calls; plain local behaviour. */
package com.applovin.adview;

import android.app.Activity;
import android.content.Context;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinSdk;

import standin.StandInAd;

/**
 * The sdk argument is ignored in this stub, while AppLovin's create builds a dialog tied to the
 * SDK instance it is given.
 */
public class AppLovinInterstitialAd {

    /** A dialog that renders loaded ads on the given activity. */
    public static AppLovinInterstitialAdDialog create(AppLovinSdk sdk, Context context) {
        return new Dialog((Activity) context);
    }

    private static class Dialog implements AppLovinInterstitialAdDialog {

        private final Activity mActivity;
        private AppLovinAdDisplayListener mDisplayListener;
        private AppLovinAdClickListener mClickListener;

        Dialog(Activity activity) {
            mActivity = activity;
        }

        @Override
        public void setAdDisplayListener(AppLovinAdDisplayListener listener) {
            mDisplayListener = listener;
        }

        @Override
        public void setAdClickListener(AppLovinAdClickListener listener) {
            mClickListener = listener;
        }

        @Override
        public void showAndRender(final AppLovinAd ad) {
            StandInAd.show(mActivity, "AppLovin", false, new StandInAd.Listener() {
                @Override
                public void onShown() {
                    if (mDisplayListener != null) {
                        mDisplayListener.adDisplayed(ad);
                    }
                }

                @Override
                public void onClicked() {
                    if (mClickListener != null) {
                        mClickListener.adClicked(ad);
                    }
                }

                @Override
                public void onClosed() {
                    if (mDisplayListener != null) {
                        mDisplayListener.adHidden(ad);
                    }
                }
            });
        }
    }
}
