/*
 * Shows a Baidu splash ad in a full-screen transparent overlay added straight to the activity's
 * window manager. preload only records the app key, block ids and listener and marks the status
 * ready at once; nothing is fetched there. show then works on the UI thread: it measures the
 * display, builds the overlay, posts request and show events, and builds a SplashAd that renders
 * into the overlay's inner container. The SDK callbacks report to AnalysisBuilder, remove the
 * overlay on dismiss or failure, and notify the aggregation listener. onDestory removes the
 * overlay if it is still attached.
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
import android.widget.RelativeLayout;

import com.baidu.mobads.AdView;
import com.baidu.mobads.SplashAd;
import com.baidu.mobads.SplashAdListener;
import com.valretix.aggregationad.AggregationAdConfiguration;
import com.valretix.aggregationad.AnalysisBuilder;
import com.valretix.aggregationad.InterstitalAggregationSDK;
import com.valretix.aggregationad.listener.InterstitialAggregationAdEventListener;

public class BaiduSplash extends BaseSplashPlatform {

    /**
     * Root overlay added as its own window. It is rebuilt on each show and not cleared after
     * removal, so onDestory checks its parent instead of null.
     */
    private RelativeLayout mRelativeLayout;
    /**
     * Inner container handed to SplashAd; the ad's content is placed here, not in the root.
     */
    private RelativeLayout mImageLayout;

    /**
     * Window manager of the activity last passed to show. removeView must use the same one that
     * added the overlay.
     */
    private WindowManager mWindowManager;
    private Context mContext;

    private String mAppkey;

    private InterstitialAggregationAdEventListener mInterstitialAggregationAdEventListener;

    private static final String TAG = "InterstitialAd_Baidu_Splash";

    /**
     * Starts at INIT and becomes READY on the first preload. None of the callbacks change it, so
     * it stays READY after that.
     */
    private int statusCode = AggregationAdConfiguration.STATUS_CODE_INIT;

    /**
     * Display height in pixels, captured by initWindowManager; initView needs it set first to size
     * the container.
     */
    private int height ;

    private int width;


    /**
     * Empty until a preload gives a non-empty block id; show passes the stored value to SplashAd.
     */
    private String mBlockId = "";

    private String mOurBlockId = "";

    @Override
    public void preload(Activity activity, String appKey, String blockId, String pAppSecret, String pOurBlockId, InterstitialAggregationAdEventListener pListener) {

        // Each argument below replaces the stored value only when non-empty or non-null, so later
        // calls with blanks keep earlier settings.
        Log.v(TAG,"Baidu_Splash preload: " + appKey +"   " + blockId);

        if (mContext == null) {
            // The context comes from the first call only, which is why activity must be non-null
            // on that call.
            mContext = activity.getApplicationContext();
        }

        //初始化Baidu参数
        if (!TextUtils.isEmpty(appKey)){
            mAppkey = appKey;
            // The app id is registered with the SDK on every preload that carries a key, before
            // any SplashAd is built in show.
            AdView.setAppSid(mContext, mAppkey);
        }

        if( !TextUtils.isEmpty(blockId)){
            mBlockId = blockId;

        }
        if( !TextUtils.isEmpty(pOurBlockId)){
            mOurBlockId = pOurBlockId;

        }

        if (pListener != null){
            mInterstitialAggregationAdEventListener = pListener;
        }

        // Ready is reported without loading anything; the ad is requested only when show builds
        // the SplashAd.
        statusCode = AggregationAdConfiguration.STATUS_CODE_READY;
    }

    @Override
    public void show(final Activity activity, String blockId, String pOurBlockId) {

        // The blockId and pOurBlockId arguments are only logged here; the request uses the values
        // stored by preload.
        Log.v(TAG,"Baidu_Splash show: " + mAppkey +" "+ mBlockId+" "+pOurBlockId);

        // A null activity makes show a no-op with no callback.
        if( activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // Order matters: initView reads width, height and mWindowManager from
                    // initWindowManager, and SplashAd needs mImageLayout from initView through
                    // getView.
                    initWindowManager(activity);
                    initView(activity);

                    AnalysisBuilder.getInstance().postEvent(mContext, InterstitalAggregationSDK.getInstance().generateReportInfoBean(
                            mOurBlockId, AggregationAdConfiguration.POST_REQUEST_SPLASH, AggregationAdConfiguration.BaiduVersion, "Baidu", AggregationAdConfiguration.SplashAd));

                    AnalysisBuilder.getInstance().postEvent(mContext, InterstitalAggregationSDK.getInstance().generateReportInfoBean(
                            mOurBlockId, AggregationAdConfiguration.POST_SDK_SHOW, AggregationAdConfiguration.BaiduVersion, "Baidu", AggregationAdConfiguration.SplashAd));

                    // The SplashAd instance is not kept; everything after this point arrives
                    // through the listener.
                    new SplashAd(activity, getView(), new SplashAdListener() {

                        @Override
                        public void onAdPresent() {
                            Log.v(TAG, "onAdPresent");


                            AnalysisBuilder.getInstance().postEvent(mContext, InterstitalAggregationSDK.getInstance().generateReportInfoBean(
                                    mOurBlockId, AggregationAdConfiguration.POST_SPLASH_SHOW, AggregationAdConfiguration.BaiduVersion, "Baidu", AggregationAdConfiguration.SplashAd));

                            //显示启动图
                            if (mInterstitialAggregationAdEventListener != null){
                                mInterstitialAggregationAdEventListener.onAdShow(activity,
                                        mOurBlockId);
                            }

                        }

                        @Override
                        public void onAdDismissed() {
                            Log.v(TAG, "onAdDismissed");

                            AnalysisBuilder.getInstance().postEvent(mContext, InterstitalAggregationSDK.getInstance().generateReportInfoBean(
                                    mOurBlockId, AggregationAdConfiguration.POST_SPLASH_CLOSE, AggregationAdConfiguration.BaiduVersion, "Baidu", AggregationAdConfiguration.SplashAd));


                            //接口中只用了广告的加载，没有view 呈现。要自己写view
                            removeView();
                            // The overlay is already removed before the listener runs, so the
                            // caller regains an unobstructed activity.
                            if (mInterstitialAggregationAdEventListener != null){
                                mInterstitialAggregationAdEventListener.onAdClose(activity,
                                        mOurBlockId);
                            }

                        }

                        @Override
                        public void onAdFailed(String s) {
                            Log.v(TAG, "onAdFailed: " + s);
                            // Failure also takes the overlay down but posts no analytics event and
                            // leaves statusCode unchanged.
                            removeView();

                            if (mInterstitialAggregationAdEventListener != null){
                                mInterstitialAggregationAdEventListener.onAdFailed(activity,
                                        mOurBlockId);
                            }
                        }

                        @Override
                        public void onAdClick() {
                            Log.v(TAG, "onAdClick");

                            // Clicks are reported to analytics only; the aggregation listener gets
                            // no click call on this path.
                            AnalysisBuilder.getInstance().postEvent(mContext, InterstitalAggregationSDK.getInstance().generateReportInfoBean(
                                    mOurBlockId, AggregationAdConfiguration.POST_SPLASH_CLICK, AggregationAdConfiguration.BaiduVersion, "Baidu", AggregationAdConfiguration.SplashAd));
                        }
                    }, mBlockId, true);
                }
            });
        }
    }


    @Override
    public int getStatusCode(String ourBlockId) {
        // Returns the per-instance state set by preload; the argument is not read.
        return statusCode;
    }

    @Override
    public void onPause(){

    }
    @Override
    public void onResume(){

    }
    @Override
    public void onDestory(){
        // The overlay is a window of the splash activity and must not outlive it. Once removed
        // (the ad closed or failed) it has no parent.
        if (mRelativeLayout != null && mRelativeLayout.getParent() != null) {
            removeView();
        }
    }


    private void initWindowManager(Activity activity){
        // getMetrics fills the full display size in pixels, which initView uses to size the
        // overlay.
        mWindowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        mWindowManager.getDefaultDisplay().getMetrics(metrics);
        height = metrics.heightPixels;
        width = metrics.widthPixels;
    }

    /**
     * Builds the root overlay and its inner ad container, then attaches the root as a window. It
     * must run on the UI thread, which show ensures.
     */
    private void initView(Activity activity){

        mRelativeLayout = new RelativeLayout(activity);
        mRelativeLayout.setFocusable(true);
        mRelativeLayout.requestFocus(View.FOCUS_DOWN);
        mRelativeLayout.setBackgroundColor(Color.TRANSPARENT);
        mRelativeLayout.setVisibility(View.VISIBLE);

        // 设置下半部分的图片等信息布局规则
        mImageLayout = new RelativeLayout(activity);
        mImageLayout.setBackgroundColor(Color.TRANSPARENT);
        RelativeLayout.LayoutParams imageLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The container height scales the display height by 1080/1280. For example, a display 1920
        // pixels tall gives 1080 * 1920 / 1280 = 1620 pixels, cast to int, at the full display
        // width.
        float containerHeight = 1080f * height / 1280f;
        imageLayoutParams.height = (int) containerHeight;
        imageLayoutParams.width = width;
        imageLayoutParams.addRule(RelativeLayout.ABOVE);
        mImageLayout.setLayoutParams(imageLayoutParams);
        //加载下半部分信息布局
        mRelativeLayout.addView(mImageLayout, imageLayoutParams);

        try {
            // A full-screen, translucent application window centred on screen. As TYPE_APPLICATION
            // it is tied to the activity whose window manager was fetched in initWindowManager.
            WindowManager.LayoutParams wlp = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.FILL_PARENT,
                    WindowManager.LayoutParams.FILL_PARENT);
            wlp.flags = WindowManager.LayoutParams.FLAG_FULLSCREEN
                    | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
            wlp.format = PixelFormat.TRANSLUCENT;
            wlp.type = WindowManager.LayoutParams.TYPE_APPLICATION;
            wlp.gravity = Gravity.CENTER;
            // If addView throws, the exception is only printed, and SplashAd still receives
            // mImageLayout even though the overlay is not on screen.
            mWindowManager.addView(mRelativeLayout, wlp);

        } catch (Exception e) {
            e.printStackTrace();
        };
    }

    /**
     * 这个必须ImageLayout
     */
    private ViewGroup getView(){
        // Returns the inner container rather than the root, so the ad fills only the sized area.
        return mImageLayout;
    }

    private void removeView(){
        if(mRelativeLayout != null){
            try {
                // removeViewImmediate detaches the window synchronously. A view that is not
                // attached raises an exception, which is printed and swallowed, so repeated calls
                // from dismiss, failure and onDestory do no harm.
                mWindowManager.removeViewImmediate(mRelativeLayout);
            } catch (Exception e) {
                e.printStackTrace();}
        }
    }
}
