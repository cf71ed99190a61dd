/*
 * Loads and shows an OPPO SDK interstitial ad for one aggregation ad slot, drawing it into a
 * transparent full-screen overlay that is added to the activity's window through WindowManager.
 * preload checks that the SDK is on the classpath, records the activity, keys and listener, and
 * initializes the SDK once per process. It then creates the InterstitialAd after a one-second
 * delay when none exists yet, or reloads the existing one. The SDK callbacks move statusCode
 * through loading, ready, shown and failed, send report events and forward to the aggregation
 * listener. show acts only once statusCode is ready, attaching the overlay and handing it to the
 * SDK; dismissal or a tap on the overlay removes it again.
 */
package com.valretix.aggregationad.platform;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.valretix.aggregationad.AggregationAdConfiguration;
import com.valretix.aggregationad.AnalysisBuilder;
import com.valretix.aggregationad.InterstitalAggregationSDK;
import com.valretix.aggregationad.listener.InterstitialAggregationAdEventListener;
import com.oppo.mobad.MobAdManager;
import com.oppo.mobad.ad.InterstitialAd;
import com.oppo.mobad.listener.IInterstitialAdListener;

/**
 * OPPO 平台插屏广告
 */

public class OppoInterstitial extends BasePlatform {

    private static final String TAG = "InterstitialAd_Oppo";

    /**
     * Replaced only when preload receives a non-null listener, so callbacks from the single
     * InterstitialAd go to the most recent one.
     */
    private InterstitialAggregationAdEventListener mInterstitialAggregationAdEventListener;
    /**
     * Set inside the delayed runnable and reused afterwards; its blockId and listener are fixed
     * when it is built, so a preload that finds it already set only calls loadAd again.
     */
    private InterstitialAd mInterstitialAd;
    private Context mContext;
    private Activity mActivity;
    /**
     * Starts empty so report events always have a value; an empty ourBlockId passed to preload
     * keeps the previous value.
     */
    private String mOurBlockId = "";
    private String mAppkey;
    /**
     * mWindowManager and mRelativeLayout are always set together by initView from mActivity; the
     * layout is the container the SDK draws into.
     */
    private WindowManager mWindowManager;
    private RelativeLayout mRelativeLayout;
    //广告状态码
    //0:未加载,1:开始加载,2:加载成功,3:播放开始,4:加载失败
    private int statusCode = AggregationAdConfiguration.STATUS_CODE_INIT;

    /**
     * Returns with no field changed when the SDK class cannot be found. A null activity returns
     * after only the listener is stored. An empty blockId logs an error and returns after appKey
     * and ourBlockId are stored, but before any view, report or load.
     */
    @Override
    public void preload(final Activity activity, final String appKey, final String blockId, String appSecret, String ourBlockId,
                        InterstitialAggregationAdEventListener interstitialAggregationAdEventListener) {

        Log.v(TAG, "Oppo preload： " + appKey + " " + blockId + " " + ourBlockId);

        Class oppo = null;
        try {
            // Class.forName throws rather than returning null for an absent class, so the catch
            // leaves oppo null and the next check ends the call.
            oppo = Class.forName("com.oppo.mobad.ad.InterstitialAd");
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (oppo == null) {
            return;
        }

        if (interstitialAggregationAdEventListener != null) {
            mInterstitialAggregationAdEventListener = interstitialAggregationAdEventListener;
        }

        if (activity == null) {
            return;
        }

        mActivity = activity;
        // Report events use the application context, while the SDK and the overlay use mActivity.
        mContext = activity.getApplicationContext();

        // Empty values keep what an earlier preload stored; for example, a second call with
        // ourBlockId "" still reports under the first slot id.
        if (!TextUtils.isEmpty(appKey)) {
            mAppkey = appKey;
        }

        if (!TextUtils.isEmpty(ourBlockId)) {
            mOurBlockId = ourBlockId;
        }

        if (TextUtils.isEmpty(blockId)) {
            Log.e(TAG, "Oppo blockId error: " + mOurBlockId);
            return;
        }

        // 使用代码WindowMangage 展示插屏广告
        if (mWindowManager == null) {
            // The overlay and window manager are built once and reused by every later preload, and
            // by every show on the same activity.
            initView();
        }

        // The request report is sent once for each preload that passes the checks above, before
        // the load is scheduled.
        AnalysisBuilder.getInstance().postEvent(mContext, InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId, AggregationAdConfiguration.POST_REQUEST_AD, AggregationAdConfiguration.OppoVersion, "Oppo", AggregationAdConfiguration.InterstitialAd));

        // Loading from here on, so a preload before the first ad exists does not create a second.
        statusCode = AggregationAdConfiguration.STATUS_CODE_LOADING;
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // oppoStatus is a static flag on AggregationAdConfiguration, so MobAdManager is
                // initialized with the first appKey seen in the process, across all instances of
                // this class; later keys are not passed to it.
                if (!AggregationAdConfiguration.oppoStatus) {
                    AggregationAdConfiguration.oppoStatus = true;
                    MobAdManager.getInstance(mActivity).init(appKey);
                    MobAdManager.getInstance(mActivity).enableDebugLog();
                }

                if (mInterstitialAd != null) {

                    // Reloading the existing ad is posted to the main looper rather than run
                    // inline, so it happens after this runnable returns.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            statusCode = AggregationAdConfiguration.STATUS_CODE_LOADING;
                            mInterstitialAd.loadAd();
                        }
                    });

                } else {

                    // The first creation runs 1000 ms after the SDK initialization above, and
                    // loadAd follows as soon as the ad object exists.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The anonymous listener reads this instance's fields when each
                            // callback fires, so it sees the current mActivity, mOurBlockId and
                            // listener, not those of the preload that created it.
                            mInterstitialAd = new InterstitialAd(mActivity, blockId, new IInterstitialAdListener() {
                                @Override
                                public void onAdDismissed() {
                                    // statusCode is left at finished here, so show does nothing
                                    // after a dismissal until a new load reaches ready.
                                    Log.v(TAG, "onAdDismissed");
                                    AnalysisBuilder.getInstance().postEvent(mContext, InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId, AggregationAdConfiguration.POST_ONADCLOSE, AggregationAdConfiguration.OppoVersion, "Oppo", AggregationAdConfiguration.InterstitialAd));
                                    try {
                                        if (mRelativeLayout != null) {
                                            // removeView throws when the overlay is not attached,
                                            // for example after a tap already removed it; the
                                            // catch keeps onAdClose firing.
                                            mWindowManager.removeView(mRelativeLayout);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    if (mInterstitialAggregationAdEventListener != null) {
                                        mInterstitialAggregationAdEventListener.onAdClose(mActivity, mOurBlockId);
                                    }
                                }

                                @Override
                                public void onAdShow() {
                                    Log.v(TAG, "onAdShow");
                                    // Moves the status off ready, and since show requires ready,
                                    // the same loaded ad cannot be shown twice.
                                    statusCode = AggregationAdConfiguration.STATUS_CODE_FINISHED;
                                    AnalysisBuilder.getInstance().postEvent(mContext, InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId, AggregationAdConfiguration.POST_ONADSHOW, AggregationAdConfiguration.OppoVersion, "Oppo", AggregationAdConfiguration.InterstitialAd));
                                    if (mInterstitialAggregationAdEventListener != null) {
                                        mInterstitialAggregationAdEventListener.onAdShow(mActivity, mOurBlockId);
                                    }
                                }

                                @Override
                                public void onAdFailed(String msg) {
                                    Log.v(TAG, "onAdFailed: " + msg);
                                    // Failure sets the status and notifies the listener only; no
                                    // report event is sent and the overlay is not touched.
                                    statusCode = AggregationAdConfiguration.STATUS_CODE_FAILED;
                                    if (mInterstitialAggregationAdEventListener != null) {
                                        mInterstitialAggregationAdEventListener.onAdFailed(mActivity, mOurBlockId);
                                    }
                                }

                                @Override
                                public void onAdReady() {
                                    Log.v(TAG, "onAdReady");
                                    // The only place statusCode becomes ready, which is the
                                    // condition show waits for.
                                    statusCode = AggregationAdConfiguration.STATUS_CODE_READY;
                                    AnalysisBuilder.getInstance().postEvent(mContext, InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId, AggregationAdConfiguration.POST_CACHE_READY, AggregationAdConfiguration.OppoVersion, "Oppo", AggregationAdConfiguration.InterstitialAd));
                                    if (mInterstitialAggregationAdEventListener != null) {
                                        mInterstitialAggregationAdEventListener.onCacheReady(mActivity, mOurBlockId);
                                    }

                                }

                                @Override
                                public void onAdClick() {
                                    Log.v(TAG, "onAdClick");
                                    AnalysisBuilder.getInstance().postEvent(mContext, InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId, AggregationAdConfiguration.POST_ONADCLICK, AggregationAdConfiguration.OppoVersion, "Oppo", AggregationAdConfiguration.InterstitialAd));
                                    if (mInterstitialAggregationAdEventListener != null) {
                                        mInterstitialAggregationAdEventListener.onAdClick(mActivity, mOurBlockId);
                                    }
                                }

                                @Override
                                public void onVerify(int type, String msg) {
                                    // Verification results are only logged and leave statusCode
                                    // unchanged.
                                    Log.v(TAG, "onVerify: " + type + "  " + msg);
                                }
                            });

                            statusCode = AggregationAdConfiguration.STATUS_CODE_LOADING;
                            mInterstitialAd.loadAd();

                        }
                    }, 1000);

                }
            }

        });


    }

    /**
     * Does nothing and raises no callback unless the ad exists and statusCode is ready; report
     * events use mOurBlockId from preload.
     */
    @Override
    public void show(final Activity activity, String blockId, String ourBlockId) {

        Log.v(TAG, "Oppo show:  " + ourBlockId);
        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mInterstitialAd != null && statusCode == AggregationAdConfiguration.STATUS_CODE_READY) {
                        AnalysisBuilder.getInstance().postEvent(mContext, InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId, AggregationAdConfiguration.POST_SDK_SHOW, AggregationAdConfiguration.OppoVersion, "Oppo", AggregationAdConfiguration.InterstitialAd));
                        // The overlay is built again for an activity other than the one it
                        // belongs to, whose window may be gone. It must be attached before showAd,
                        // because it is passed in as the ad's container.
                        if (mRelativeLayout.getContext() != activity) {
                            // mContext stays as set by preload; only mActivity, the overlay and
                            // its WindowManager follow the new activity.
                            mActivity = activity;
                            initView();
                        }
                        showView();
                        mInterstitialAd.showAd(mRelativeLayout);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * One status is kept per instance, so the ourBlockId argument selects nothing.
     */
    @Override
    public int getStatusCode(String ourBlockId) {
        Log.v(TAG, "Oppo getStatusCode： " + statusCode);
        return statusCode;
    }


    /**
     * Builds a new overlay for mActivity and takes the WindowManager from that same activity, so
     * the overlay can only be added to that activity's window. It starts GONE and is made visible
     * by showView.
     */
    private void initView() {

        // 构造LayoutParams
        mWindowManager = (WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        mWindowManager.getDefaultDisplay().getMetrics(displayMetrics);

        // 构造图层
        mRelativeLayout = new RelativeLayout(mActivity);
        mRelativeLayout.setFocusable(true);

        mRelativeLayout.requestFocus(View.FOCUS_DOWN);
        RelativeLayout.LayoutParams relativelayoutparams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mRelativeLayout.setLayoutParams(relativelayoutparams);
        // Transparent, so only the ad content is visible.
        mRelativeLayout.setBackgroundColor(Color.TRANSPARENT);

        mRelativeLayout.setVisibility(View.GONE);
        // A tap anywhere on the overlay hides it and removes it from the window, without notifying
        // the listener or changing statusCode; a later onAdDismissed then finds it already
        // removed.
        mRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    mRelativeLayout.setVisibility(View.GONE);
                    if (mWindowManager != null) {
                        mWindowManager.removeView(mRelativeLayout);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * @return void 返回类型
     * @Title: showView
     * @Description: 展示广告位
     */
    private void showView() {

        Log.v(TAG, "showView");

        mRelativeLayout.setVisibility(View.VISIBLE);

        // Full-screen translucent window of application type, which needs the window token
        // supplied by this activity's window manager.
        final WindowManager.LayoutParams wlp = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        wlp.flags = WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
        wlp.format = PixelFormat.TRANSLUCENT;
        wlp.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        wlp.gravity = Gravity.CENTER;

        // Needs both objects from initView; addView throws if the overlay is still attached from
        // an earlier show.
        mWindowManager.addView(mRelativeLayout, wlp);

    }

}
