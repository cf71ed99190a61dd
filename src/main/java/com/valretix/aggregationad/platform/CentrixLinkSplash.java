/*
 * Plays a Centrixlink splash ad for the aggregation layer. preload records the app key, app
 * secret, block ids and listener and marks the status ready at once, without contacting the SDK.
 * show moves to the UI thread, posts request and show events, starts the shared Centrixlink
 * instance with the stored credentials and asks it to play a splash against the given activity.
 * The anonymous listener posts show, click and close events to AnalysisBuilder and forwards show,
 * click, close and failure to the aggregation listener. Unlike the Baidu splash, playback receives
 * only the activity and the listener, not a container built here.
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

import com.centrixlink.SDK.AD_PlayError;
import com.centrixlink.SDK.Centrixlink;
import com.centrixlink.SDK.SplashADEventListener;
import com.valretix.aggregationad.AggregationAdConfiguration;
import com.valretix.aggregationad.AnalysisBuilder;
import com.valretix.aggregationad.InterstitalAggregationSDK;
import com.valretix.aggregationad.listener.InterstitialAggregationAdEventListener;

import java.util.Map;

public class CentrixLinkSplash extends BaseSplashPlatform {
    private RelativeLayout mRelativeLayout;
    private RelativeLayout mImageLayout;

    private WindowManager mWindowManager;
    /**
     * Application context from the first preload; every analytics event posted in show and its
     * callbacks uses it.
     */
    private Context mContext;

    /**
     * The app key and secret are passed to startWithAppID on every show; each keeps its last
     * non-empty value from preload and is null if none was ever given.
     */
    private String mAppkey;
    private String mAppSecret;

    private InterstitialAggregationAdEventListener mInterstitialAggregationAdEventListener;

    private static final String TAG = "InterstitialAd_Centrixlink_Splash";

    /**
     * Starts at INIT and becomes READY on the first preload. No callback changes it, so failures
     * are not reflected here.
     */
    private int statusCode = AggregationAdConfiguration.STATUS_CODE_INIT;

    private int height ;

    private int width;

    private String mBlockId = "";

    private String mOurBlockId = "";

    @Override
    public void preload(Activity activity, String appKey, String blockId, String pAppSecret, String pOurBlockId, InterstitialAggregationAdEventListener pListener) {

        Log.v(TAG,"Centrixlink_Splash preload: " + appKey +"   " + blockId);

        // Set unconditionally, so passing null clears a listener left by an earlier preload.
        mInterstitialAggregationAdEventListener = pListener;

        if (mContext == null) {
            // The context is taken only on the first call, which therefore needs a non-null
            // activity.
            mContext = activity.getApplicationContext();
        }

        //初始化Centrixlink参数
        if (!TextUtils.isEmpty(appKey)){
            mAppkey = appKey;
        }

        if (!TextUtils.isEmpty(pAppSecret)){
            mAppSecret = pAppSecret;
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

        // Ready is reported without any fetch; the SDK is first started in show.
        statusCode = AggregationAdConfiguration.STATUS_CODE_READY;
    }

    @Override
    public void show(final Activity activity, String blockId, String pOurBlockId) {

        // The blockId and pOurBlockId arguments are only logged; the stored mOurBlockId is what
        // gets reported.
        Log.v(TAG,"Centrixlink_Splash show: " + mAppkey +" "+ mBlockId+" "+pOurBlockId);

        // A null activity makes show a no-op with no callback.
        if( activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // Both the request and the show events are posted before the SDK starts, so a
                    // show is counted even when playback then fails.
                    AnalysisBuilder.getInstance().postEvent(mContext, InterstitalAggregationSDK.getInstance().generateReportInfoBean(
                            mOurBlockId, AggregationAdConfiguration.POST_REQUEST_SPLASH, AggregationAdConfiguration.CentrixlinkVersion, "CentrixLink", AggregationAdConfiguration.SplashAd));

                    AnalysisBuilder.getInstance().postEvent(mContext, InterstitalAggregationSDK.getInstance().generateReportInfoBean(
                            mOurBlockId, AggregationAdConfiguration.POST_SDK_SHOW, AggregationAdConfiguration.CentrixlinkVersion, "CentrixLink", AggregationAdConfiguration.SplashAd));

                    // The SDK is started with the stored credentials on every show, right before
                    // playSplashAD, so playback uses the key and secret current at that moment.
                    Centrixlink centrixlink = Centrixlink.sharedInstance();
                    centrixlink.startWithAppID(activity, mAppkey, mAppSecret);

                    // The callbacks capture the activity passed to this show and hand it to the
                    // aggregation listener.
                    SplashADEventListener splashADEventListener = new SplashADEventListener() {
                        @Override
                        public void centrixlinkSplashADDidShow(Map map) {

                            Log.v(TAG, "centrixlinkSplashADDidShow");

                            AnalysisBuilder.getInstance().postEvent(mContext, InterstitalAggregationSDK.getInstance().generateReportInfoBean(
                                    mOurBlockId, AggregationAdConfiguration.POST_SPLASH_SHOW, AggregationAdConfiguration.CentrixlinkVersion, "CentrixLink", AggregationAdConfiguration.SplashAd));

                            if (mInterstitialAggregationAdEventListener != null){
                                mInterstitialAggregationAdEventListener.onAdShow(activity,mOurBlockId);
                            }
                        }

                        @Override
                        public void centrixlinkSplashADAction(Map map) {

                            Log.v(TAG, "centrixlinkSplashADAction");

                            // Unlike the Baidu splash, a click here both posts an analytics event
                            // and notifies the aggregation listener.
                            AnalysisBuilder.getInstance().postEvent(mContext, InterstitalAggregationSDK.getInstance().generateReportInfoBean(
                                    mOurBlockId, AggregationAdConfiguration.POST_SPLASH_CLICK, AggregationAdConfiguration.CentrixlinkVersion, "CentrixLink", AggregationAdConfiguration.SplashAd));

                            if (mInterstitialAggregationAdEventListener != null){
                                mInterstitialAggregationAdEventListener.onAdClick(activity,mOurBlockId);
                            }
                        }

                        @Override
                        public void centrixlinkSplashADShowFail(AD_PlayError ad_playError) {
                            // Failure logs the SDK's error code and description and notifies the
                            // listener, but posts no analytics event and leaves statusCode
                            // unchanged.
                            Log.v(TAG, "centrixlinkSplashADShowFail: " + ad_playError.getErrorCode() + "   " + ad_playError.getDesc());

                            if (mInterstitialAggregationAdEventListener != null){
                                mInterstitialAggregationAdEventListener.onAdFailed(activity,
                                        mOurBlockId);
                            }
                        }

                        @Override
                        public void centrixlinkSplashADClosed(Map map) {
                            Log.v(TAG, "centrixlinkSplashADClosed");

                            // The close event and onAdClose are the only end-of-ad signals passed
                            // on.
                            AnalysisBuilder.getInstance().postEvent(mContext, InterstitalAggregationSDK.getInstance().generateReportInfoBean(
                                    mOurBlockId, AggregationAdConfiguration.POST_SPLASH_CLOSE, AggregationAdConfiguration.CentrixlinkVersion, "CentrixLink", AggregationAdConfiguration.SplashAd));

                            if (mInterstitialAggregationAdEventListener != null){
                                mInterstitialAggregationAdEventListener.onAdClose(activity,
                                        mOurBlockId);
                            }
                        }

                        @Override
                        public void centrixlinkSplashADFinished(Map map) {
                            // Finished is only logged; the aggregation listener learns of the end
                            // only through centrixlinkSplashADClosed.
                            Log.v(TAG, "centrixlinkSplashADFinished");
                        }

                        @Override
                        public void centrixlinkSplashADSkip(Map map) {
                            // Skip is only logged, with no analytics event and no listener call.
                            Log.v(TAG, "centrixlinkSplashADSkip");
                        }
                    };

                    // Playback gets just the activity and the listener; any display of the ad is
                    // left to the SDK.
                    centrixlink.playSplashAD(activity, splashADEventListener);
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

    }


    private void initWindowManager(Activity activity){
        mWindowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        mWindowManager.getDefaultDisplay().getMetrics(metrics);
        height = metrics.heightPixels;
        width = metrics.widthPixels;
    }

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
        float containerHeight = 1080f * height / 1280f;
        imageLayoutParams.height = (int) containerHeight;
        imageLayoutParams.width = width;
        imageLayoutParams.addRule(RelativeLayout.ABOVE);
        mImageLayout.setLayoutParams(imageLayoutParams);
        //加载下半部分信息布局
        mRelativeLayout.addView(mImageLayout, imageLayoutParams);

        try {
            WindowManager.LayoutParams wlp = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.FILL_PARENT,
                    WindowManager.LayoutParams.FILL_PARENT);
            wlp.flags = WindowManager.LayoutParams.FLAG_FULLSCREEN
                    | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
            wlp.format = PixelFormat.TRANSLUCENT;
            wlp.type = WindowManager.LayoutParams.TYPE_APPLICATION;
            wlp.gravity = Gravity.CENTER;
            mWindowManager.addView(mRelativeLayout, wlp);

        } catch (Exception e) {
            e.printStackTrace();
        };
    }

    /**
     * 这个必须ImageLayout
     */
    private ViewGroup getView(){
        return mImageLayout;
    }

    private void removeView(){
        if(mRelativeLayout != null){
            try {
                mWindowManager.removeViewImmediate(mRelativeLayout);
            } catch (Exception e) {
                e.printStackTrace();}
        }
    }
}
