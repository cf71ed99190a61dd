/*
 * Shows an Adview splash ad in a full-screen overlay window on top of the given activity. preload
 * only stores the app key, block id, listener and application context, and marks the status READY
 * at once; the ad is requested only in show. On the UI thread, show measures the screen, adds a
 * transparent overlay holding an inner layout through the WindowManager, and passes that inner
 * layout to AdSpreadBIDView. The SDK callbacks are relayed as analytics events and listener calls.
 * The overlay is removed when the ad fails or closes, or in onDestory while it is still attached.
 */
package com.valretix.aggregationad.platform;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.RelativeLayout;

import com.kuaiyou.adbid.AdSpreadBIDView;
import com.kuaiyou.interfaces.OnAdViewListener;
import com.valretix.aggregationad.AggregationAdConfiguration;
import com.valretix.aggregationad.AnalysisBuilder;
import com.valretix.aggregationad.InterstitalAggregationSDK;
import com.valretix.aggregationad.listener.InterstitialAggregationAdEventListener;

/**
 * 开屏的KY(Adview)实现
 */
public class AdviewSplash extends BaseSplashPlatform {

    private static final String TAG = "InterstitialAd_Adview_Splash";

    private Context mContext;
    private String mAppkey;
    /**
     * mRelativeLayout is the window added to the WindowManager; mImageLayout is its child and the
     * container the SDK draws into.
     */
    private RelativeLayout mRelativeLayout, mImageLayout;
    private WindowManager mWindowManager;
    /**
     * Screen size in pixels, filled in by initWindowManager and read by initView.
     */
    private int height, width;
    private AdSpreadBIDView mAdSpreadBIDView;
    /**
     * Only INIT and READY are ever assigned here; load results reach the listener, not this field.
     */
    private int statusCode = AggregationAdConfiguration.STATUS_CODE_INIT;
    private InterstitialAggregationAdEventListener mInterstitialAggregationAdEventListener;
    private String mOurBlockId = "";

    @Override
    public void preload(final Activity activity, String appKey, String blockId, String appSecret,
        String ourBlockId, InterstitialAggregationAdEventListener listener) {
        Log.v(TAG, "Adview_Splash preload: " + appKey + " " + ourBlockId);

        // The first activity's application context is kept for all analytics posts.
        if (mContext == null) {
            mContext = activity.getApplicationContext();
        }

        // Empty or null arguments leave the values from an earlier preload in place.
        if (!TextUtils.isEmpty(appKey)) {
            mAppkey = appKey;
        }

        if (!TextUtils.isEmpty(ourBlockId)) {
            mOurBlockId = ourBlockId;
        }

        // 保存回调
        if (listener != null) {
            mInterstitialAggregationAdEventListener = listener;
        }

        // No network request happens here, so a splash counts as ready as soon as preload has run
        // once.
        statusCode = AggregationAdConfiguration.STATUS_CODE_READY;
    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onDestory() {
        // The overlay is a window of the splash activity and must not outlive it. Once removed
        // (the ad closed or failed) it has no parent.
        if (mRelativeLayout != null && mRelativeLayout.getParent() != null) {
            removeView();
        }
    }

    @Override
    public void show(final Activity activity, String blockId, String ourBlockId) {
        Log.v(TAG, "Adview_Splash show: " + ourBlockId);

        // With a null activity nothing is shown and the listener hears nothing.
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The order matters: initWindowManager sets the size initView uses, and
                    // initView creates the layout getView hands to the SDK below.
                    initWindowManager(activity);
                    initView(activity);

                    // The request event and the SDK-show event are both posted before the SDK view
                    // exists.
                    AnalysisBuilder.getInstance().postEvent(mContext,
                        InterstitalAggregationSDK.getInstance()
                            .generateReportInfoBean(mOurBlockId, AggregationAdConfiguration.POST_REQUEST_SPLASH, AggregationAdConfiguration.AdViewVersion, "Adview", AggregationAdConfiguration.SplashAd));

                    AnalysisBuilder.getInstance().postEvent(mContext,
                        InterstitalAggregationSDK.getInstance()
                            .generateReportInfoBean(mOurBlockId, AggregationAdConfiguration.POST_SDK_SHOW, AggregationAdConfiguration.AdViewVersion, "Adview", AggregationAdConfiguration.SplashAd));

                    // The app key comes from preload; if preload never ran it is null here.
                    mAdSpreadBIDView = new AdSpreadBIDView(activity, mAppkey, getView());
                    mAdSpreadBIDView.setSpreadNotifyType(1);
                    mAdSpreadBIDView.setOnAdSpreadListener(new OnAdViewListener() {
                        @Override
                        public void onAdClicked(View view) {
                            Log.v(TAG, "onAdClicked");

                            AnalysisBuilder.getInstance().postEvent(mContext,
                                InterstitalAggregationSDK.getInstance()
                                    .generateReportInfoBean(mOurBlockId, AggregationAdConfiguration.POST_SPLASH_CLICK, AggregationAdConfiguration.AdViewVersion, "Adview", AggregationAdConfiguration.SplashAd));
                        }

                        @Override
                        public void onAdDisplayed(View view) {
                            Log.v(TAG, "onAdDisplayed");

                            AnalysisBuilder.getInstance().postEvent(mContext,
                                InterstitalAggregationSDK.getInstance()
                                    .generateReportInfoBean(mOurBlockId, AggregationAdConfiguration.POST_SPLASH_SHOW, AggregationAdConfiguration.AdViewVersion, "Adview", AggregationAdConfiguration.SplashAd));
                        }

                        // Receipt of the ad is what the listener hears as onAdShow; onAdDisplayed
                        // above only posts an event.
                        @Override
                        public void onAdRecieved(View view) {
                            Log.v(TAG, "onAdRecieved");

                            AnalysisBuilder.getInstance().postEvent(mContext,
                                InterstitalAggregationSDK.getInstance()
                                    .generateReportInfoBean(mOurBlockId, AggregationAdConfiguration.POST_SPLASH_CACHE_READY, AggregationAdConfiguration.AdViewVersion, "Adview", AggregationAdConfiguration.SplashAd));

                            if (mInterstitialAggregationAdEventListener != null) {
                                mInterstitialAggregationAdEventListener.onAdShow(activity, mOurBlockId);
                            }
                        }

                        @Override
                        public void onAdRecieveFailed(View view, String error) {
                            Log.v(TAG, "onAdRecieveFailed: " + error);
                            // The overlay is removed before the listener hears of the failure.
                            removeView();

                            if (mInterstitialAggregationAdEventListener != null) {
                                mInterstitialAggregationAdEventListener.onAdFailed(activity, mOurBlockId);
                            }
                        }

                        // Each of the three close callbacks posts a close event, removes the
                        // overlay and calls onAdClose. If more than one fires, each is reported,
                        // and the repeat removal of a detached view fails inside removeView, where
                        // it is caught.
                        @Override
                        public void onAdClosedAd(View view) {
                            Log.v(TAG, "onAdClosedAd");

                            AnalysisBuilder.getInstance().postEvent(mContext,
                                InterstitalAggregationSDK.getInstance()
                                    .generateReportInfoBean(mOurBlockId, AggregationAdConfiguration.POST_SPLASH_CLOSE, AggregationAdConfiguration.AdViewVersion, "Adview", AggregationAdConfiguration.SplashAd));

                            removeView();

                            if (mInterstitialAggregationAdEventListener != null) {
                                mInterstitialAggregationAdEventListener.onAdClose(activity, mOurBlockId);
                            }
                        }

                        @Override
                        public void onAdSpreadPrepareClosed() {
                            Log.v(TAG, "onAdSpreadPrepareClosed");

                            AnalysisBuilder.getInstance().postEvent(mContext,
                                InterstitalAggregationSDK.getInstance()
                                    .generateReportInfoBean(mOurBlockId, AggregationAdConfiguration.POST_SPLASH_CLOSE, AggregationAdConfiguration.AdViewVersion, "Adview", AggregationAdConfiguration.SplashAd));

                            removeView();

                            if (mInterstitialAggregationAdEventListener != null) {
                                mInterstitialAggregationAdEventListener.onAdClose(activity, mOurBlockId);
                            }
                        }

                        @Override
                        public void onAdClosedByUser() {
                            Log.v(TAG, "onAdClosedByUser");

                            AnalysisBuilder.getInstance().postEvent(mContext,
                                InterstitalAggregationSDK.getInstance()
                                    .generateReportInfoBean(mOurBlockId, AggregationAdConfiguration.POST_SPLASH_CLOSE, AggregationAdConfiguration.AdViewVersion, "Adview", AggregationAdConfiguration.SplashAd));

                            removeView();

                            if (mInterstitialAggregationAdEventListener != null) {
                                mInterstitialAggregationAdEventListener.onAdClose(activity, mOurBlockId);
                            }
                        }

                        @Override
                        public void onAdNotifyCustomCallback(ViewGroup arg0, int arg1, int arg2) {
                            Log.v(TAG, "onAdNotifyCustomCallback");
                        }
                    });
                }
            });
        }
    }

    @Override
    public int getStatusCode(String ourBlockId) {
        Log.v(TAG, "getStatusCode: " + statusCode);
        return statusCode;
    }

    /**
     * Reads the full display size from the activity's window manager, which is also the one later
     * used to add and remove the overlay.
     */
    private void initWindowManager(Activity activity) {
        mWindowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        mWindowManager.getDefaultDisplay().getMetrics(displayMetrics);

        height = displayMetrics.heightPixels;
        width = displayMetrics.widthPixels;
    }

    private void initView(Activity activity) {
        mRelativeLayout = new RelativeLayout(activity);
        // Focus is requested on the overlay so key and touch input go to it rather than to the
        // activity underneath.
        mRelativeLayout.setFocusable(true);
        mRelativeLayout.requestFocus(View.FOCUS_DOWN);
        mRelativeLayout.setBackgroundColor(Color.TRANSPARENT);
        mRelativeLayout.setVisibility(View.VISIBLE);

        mImageLayout = new RelativeLayout(activity);
        mImageLayout.setBackgroundColor(Color.TRANSPARENT);
        RelativeLayout.LayoutParams imageLayoutParams =
            new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The inner layout takes 1080/1280 of the screen height and the full width; for example, a
        // height of 1920 gives 1920 * 1080 / 1280 = 1620 pixels.
        imageLayoutParams.height = (int) (height * 1080 / 1280.0f);
        imageLayoutParams.width = width;
        imageLayoutParams.addRule(RelativeLayout.ABOVE);
        mImageLayout.setLayoutParams(imageLayoutParams);
        mRelativeLayout.addView(mImageLayout, imageLayoutParams);

        try {
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            params.flags = LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | LayoutParams.FLAG_FULLSCREEN;
            params.format = PixelFormat.TRANSLUCENT;
            // An application-type window full-screen and translucent, so the transparent
            // background lets the activity show where the ad does not draw.
            params.type = LayoutParams.TYPE_APPLICATION;
            params.gravity = Gravity.CENTER;

            // If adding fails, the exception is printed and show continues; the SDK then draws
            // into a layout that is not on screen.
            mWindowManager.addView(mRelativeLayout, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private RelativeLayout getView() {
        return mImageLayout;
    }

    /**
     * mWindowManager is set before mRelativeLayout in show, so it is non-null whenever this check
     * passes.
     */
    private void removeView() {
        if (mRelativeLayout != null) {
            try {
                mWindowManager.removeViewImmediate(mRelativeLayout);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
