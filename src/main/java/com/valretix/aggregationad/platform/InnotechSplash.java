/*
 * Shows a Lorrilio splash ad inside a full-screen layout that it installs as the activity's
 * content. preload makes no ad request: it only stores ids, the context and the listener, marks
 * the status ready and initialises the controller. show, on the UI thread, builds the layout with
 * an asset background image, posts request and show events, and constructs the splash view with
 * that layout as its container. The splash callbacks post events, remove the layout on close, no
 * fill or failure, and forward each outcome to the listener. preload must run before show, because
 * show's analytics and asset loading use mContext.
 */
package com.valretix.aggregationad.platform;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.valretix.aggregationad.AggregationAdConfiguration;
import com.valretix.aggregationad.AnalysisBuilder;
import com.valretix.aggregationad.InterstitalAggregationSDK;
import com.valretix.aggregationad.listener.InterstitialAggregationAdEventListener;

import java.io.InputStream;

import org.lorrilio.adcore.ads.LorrilioController;
import org.lorrilio.ads.LorrilioAdListener;
import org.lorrilio.ads.LorrilioSplashView;

public class InnotechSplash extends BaseSplashPlatform {

    private static final String TAG = "InterstitialAd_Innotech_Splash";
    private String mAppkey;
    private Context mContext;
    private String mBlockId = "";
    private String mOurBlockId = "";
    /**
     * Set to READY by preload and never changed in this class, so getStatusCode reports READY
     * after any preload, whether or not an ad later fills.
     */
    private int statusCode = AggregationAdConfiguration.STATUS_CODE_INIT;

    private RelativeLayout mImageLayout;
    /**
     * A new container is created on each show; it becomes the activity content and is passed to
     * LorrilioSplashView.
     */
    private RelativeLayout mRelativeLayout;
    private InterstitialAggregationAdEventListener mInterstitialAggregationAdEventListener;//广告 展示监听
    private WindowManager mWindowManager;
    private int height;
    private int width;

    /**
     * onPause, onResume and onDestory do nothing, and no reference to the splash view is kept that
     * they could act on.
     */
    @Override
    public void onPause() {

    }


    @Override
    public void onResume() {

    }

    @Override
    public void onDestory() {

    }

    @Override
    public void preload(Activity context, String appId, String slotId, String channelKey, String ourBlockId, InterstitialAggregationAdEventListener listener) {
        // Empty or null arguments keep the values from an earlier call, as in the interstitial
        // adapter.
        Log.v(TAG, "Innotech_Splash preload");

        if (mContext == null) {
            mContext = context.getApplicationContext();
        }
        if (!TextUtils.isEmpty(appId)) {
            mAppkey = appId;
        }

        if (!TextUtils.isEmpty(slotId)) {
            mBlockId = slotId;
        }

        if (!TextUtils.isEmpty(ourBlockId)) {
            mOurBlockId = ourBlockId;
        }

        if (null != listener) {
            mInterstitialAggregationAdEventListener = listener;
        }

        // The status is READY before any request, because the request only happens inside show.
        statusCode = AggregationAdConfiguration.STATUS_CODE_READY;
        LorrilioController.init(context, false);
    }

    @Override
    public void show(final Activity activity, String blockId, String ourBlockId) {
        // The blockId and ourBlockId arguments are only logged; the stored mBlockId and
        // mOurBlockId are used. A null activity makes show a no-op with no callback.
        Log.v(TAG, "Innotech_Splash show: " + mAppkey + " " + mBlockId + " " + ourBlockId);

        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    initWindowManager(activity);
                    // Must precede the LorrilioSplashView constructor, because getView() returns
                    // the layout built here and would be null otherwise.
                    initView(activity);
                    // Both the request event and the SDK-show event are posted before the splash
                    // view exists, so they are counted even if the ad later fails.
                    AnalysisBuilder.getInstance().postEvent(mContext, InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId,
                            AggregationAdConfiguration.POST_REQUEST_SPLASH, AggregationAdConfiguration.InnotechVersion, "Innotech", AggregationAdConfiguration.SplashAd));

                    AnalysisBuilder.getInstance().postEvent(mContext, InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId,
                            AggregationAdConfiguration.POST_SDK_SHOW, AggregationAdConfiguration.InnotechVersion, "Innotech", AggregationAdConfiguration.SplashAd));

                    // The view object is not stored; constructing it is the only step this code
                    // takes on it.
                    new LorrilioSplashView(activity, mBlockId, getView(), new LorrilioAdListener() {
                        @Override
                        public void onAdExposured() {
                            // Exposure only logs; the show event and onAdShow come from onAdPlay.
                            Log.v(TAG, "onAdExposured");
                        }


                        @Override
                        public void onAdClosed() {
                            Log.v(TAG, "onAdClosed");
                            AnalysisBuilder.getInstance().postEvent(mContext, InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId,
                                    AggregationAdConfiguration.POST_SPLASH_CLOSE, AggregationAdConfiguration.InnotechVersion, "Innotech", AggregationAdConfiguration.SplashAd));
                            // The layout is removed before the listener hears of the close, so the
                            // listener runs after the splash container is detached.
                            removeView();
                            if(null != mInterstitialAggregationAdEventListener){
                                mInterstitialAggregationAdEventListener.onAdClose(activity,mOurBlockId);
                            }
                        }

                        @Override
                        public void onAdClicked() {
                            Log.v(TAG, "onAdClicked");
                            AnalysisBuilder.getInstance().postEvent(mContext, InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId,
                                    AggregationAdConfiguration.POST_SPLASH_CLICK, AggregationAdConfiguration.InnotechVersion, "Innotech", AggregationAdConfiguration.SplashAd));
                            if(null != mInterstitialAggregationAdEventListener){
                                mInterstitialAggregationAdEventListener.onAdClick(activity,mOurBlockId);
                            }
                        }

                        @Override
                        public void onLandingPageOpened() {
                            Log.v(TAG, "onLandingPageOpened");

                        }
                        @Override
                        public void onAdTimeout() {
                            Log.v(TAG, "onAdTimeout");
                        }

                        @Override
                        public void onNoAd() {
                            Log.v(TAG, "onNoAd");
                            // No fill removes the layout and reports failure, but posts no
                            // analytics event.
                            removeView();
                            if(null != mInterstitialAggregationAdEventListener){
                                mInterstitialAggregationAdEventListener.onAdFailed(activity, mOurBlockId);
                            }
                        }

                        @Override
                        public void onAdPlay() {
                            // onAdPlay is reported as the show and onAdPreDraw as cache ready, a
                            // different mapping from the interstitial adapter.
                            Log.v(TAG, "onAdPlay");
                            AnalysisBuilder.getInstance().postEvent(mContext, InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId,
                                    AggregationAdConfiguration.POST_SPLASH_SHOW, AggregationAdConfiguration.InnotechVersion, "Innotech", AggregationAdConfiguration.SplashAd));
                            if(null != mInterstitialAggregationAdEventListener){
                                mInterstitialAggregationAdEventListener.onAdShow(activity, mOurBlockId);
                            }
                        }

                        @Override
                        public void onLoadAdFailed() {
                            Log.v(TAG, "onLoadAdFailed");
                            removeView();
                            if(null != mInterstitialAggregationAdEventListener){
                                mInterstitialAggregationAdEventListener.onAdFailed(activity, mOurBlockId);
                            }
                        }

                        @Override
                        public void onAdPreDraw() {
                            Log.v(TAG, "onAdPreDraw");
                            AnalysisBuilder.getInstance().postEvent(mContext, InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId,
                                    AggregationAdConfiguration.POST_SPLASH_CACHE_READY, AggregationAdConfiguration.InnotechVersion, "Innotech", AggregationAdConfiguration.SplashAd));
                            if(null != mInterstitialAggregationAdEventListener){
                                mInterstitialAggregationAdEventListener.onCacheReady(activity, mOurBlockId);
                            }
                        }
                    });
                }
            });
        }
    }

    @Override
    public int getStatusCode(String ourBlockId) {
        Log.v(TAG, "getStatusCode: "+statusCode);
        return statusCode;
    }

    /**
     * 初始化WindowManager
     * @param context
     */
    private void initWindowManager(final Activity context) {
        // Stores the default display's pixel height and width in the height and width fields.
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        mWindowManager.getDefaultDisplay().getMetrics(outMetrics);
        height = outMetrics.heightPixels;
        width = outMetrics.widthPixels;
    }

    /**
     * 初始化View
     */
    private void initView(final Activity context) {
        // Each call replaces the reference, so removeView only ever detaches the most recently
        // built layout.
        mRelativeLayout = new RelativeLayout(context);
        mRelativeLayout.setBackgroundColor(Color.TRANSPARENT);
        mRelativeLayout.setVisibility(View.VISIBLE);
        //实例化一个单位大小为填满整个屏幕
        RelativeLayout.LayoutParams layoutParamsFull = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        //设置闪屏组件
        setBaseImageView(context);

        // setContentView replaces the activity's earlier content with this layout, and removeView
        // does not put that content back.
        context.setContentView(mRelativeLayout,layoutParamsFull);
    }

    private ViewGroup getView() {
        return mRelativeLayout;
    }

    /**
     * 设置全屏底图
     * @param context
     */
    private void setBaseImageView(final Activity context) {
        // This is non-null here because initView creates the layout just before calling this
        // method.
        if (null != mRelativeLayout) {
            ImageView gifView = new ImageView(context);
            gifView.setBackgroundColor(Color.TRANSPARENT);
            gifView.setScaleType(ImageView.ScaleType.FIT_XY);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            // If the asset cannot be read, getResource returns null and the ImageView has no
            // image, leaving only the transparent background.
            gifView.setImageDrawable(getResource("splashbaseimage.png"));
            mRelativeLayout.addView(gifView,layoutParams);
        }
    }

    /**
     * 获取assets的资源
     * @param name
     * @return
     */
    private Drawable getResource(String name) {
        // This is the application context stored by preload, so calling show without a prior
        // preload fails here.
        AssetManager am = mContext.getAssets();
        Drawable drawable = null;
        try {
            // A missing asset throws and is caught below. Undecodable data makes decodeStream
            // return null, and either case returns null.
            InputStream is = am.open(name);
            Bitmap bitmap = BitmapFactory.decodeStream(is);
            if (bitmap != null) {
                drawable = new BitmapDrawable(mContext.getResources(), bitmap);
            }
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (drawable == null) {
            Log.w(TAG, "Failed to drawable the picture resource");
        }
        return drawable;
    }

    /**
     * 移除View
     */
    private void removeView() {
        if (null != mRelativeLayout) {
            // The layout is the activity's content, not a window of its own. Removal failures
            // (a second removal finds no parent) are caught and printed, so the listener callbacks
            // after this call still run.
            try {
                ((ViewGroup) mRelativeLayout.getParent()).removeView(mRelativeLayout);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
