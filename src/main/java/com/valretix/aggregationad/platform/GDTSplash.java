/*
 * Shows a splash ad in a full-screen overlay window that is added on top of an activity. preload
 * only stores the keys, context and listener and marks the status ready, without contacting the
 * SDK. The SDK request happens in show(): on the UI thread it reads the screen size, builds the
 * overlay layouts, posts request and show events, then passes the inner image layout to SplashAD
 * as the ad's container. When the ad is dismissed or none arrives, the overlay is removed and the
 * listener is told; presentation and clicks post events. getView and removeView rely on fields set
 * by initWindowManager and initView, so those must run first.
 */
package com.valretix.aggregationad.platform;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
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
import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;

import java.io.InputStream;

public class GDTSplash extends BaseSplashPlatform {
    private static final String TAG = "InterstitialAd_GDT_Splash";
    private Context mContext;
    private int statusCode = AggregationAdConfiguration.STATUS_CODE_INIT;
    private String mAppkey;
    private String mBlockId = "";
    private String mOurBlockId = "";
    /**
     * Root of the overlay that is added to the window manager and later removed as a whole.
     */
    private RelativeLayout mRelativeLayout;//总布局
    private InterstitialAggregationAdEventListener mInterstitialAggregationAdEventListener;

    /**
     * 放置图片的父布局
     */
    private RelativeLayout mImageLayout;
    private WindowManager mWindowManager;
    //屏幕的高度
    private int height;
    //屏幕的宽度
    private int width;

    @Override
    public void preload(Activity activity,String appKey,String blockId,String appSecret,String ourBlockId,InterstitialAggregationAdEventListener interstitialAggregationAdEventListener) {
        Log.v(TAG, "GDT_Splash preload");
        if (null == mContext) {
            mContext = activity.getApplicationContext();
        }
        // Empty values keep those from an earlier preload, so show() uses the last non-empty keys
        // it was given.
        if (!TextUtils.isEmpty(appKey)) {
            mAppkey = appKey;
        }
        if (!TextUtils.isEmpty(blockId)) {
            mBlockId = blockId;
        }
        if (!TextUtils.isEmpty(ourBlockId)) {
            mOurBlockId = ourBlockId;
        }
        if (null != interstitialAggregationAdEventListener) {
            mInterstitialAggregationAdEventListener = interstitialAggregationAdEventListener;
        }
        // Ready is reported without loading anything, because the ad is fetched inside show();
        // here the status only means the keys are stored.
        statusCode = AggregationAdConfiguration.STATUS_CODE_READY;
    }

    @SuppressLint({"LongLogTag", "ObsoleteSdkInt"})
    @Override
    public void show(final Activity activity,String blockId, String ourBlockId) {
        // The SDK request and every event use the keys stored by preload, not this call's blockId
        // or ourBlockId.
        Log.v(TAG, "GDT_Splash preload: "+mAppkey+" "+mBlockId+" "+ourBlockId);
        if (null != activity) {
            // Window and view work must run on the UI thread, so the whole sequence is posted
            // there; a null activity makes show() do nothing.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The order matters: initWindowManager sets mWindowManager, width and height,
                    // initView uses them to size and attach the overlay, and getView then returns
                    // the layout initView created.
                    initWindowManager(activity);
                    initView(activity);
                    //上报事件
                    AnalysisBuilder.getInstance().postEvent(mContext,InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId,AggregationAdConfiguration.POST_REQUEST_SPLASH,AggregationAdConfiguration.GDTVersion,"GDT",AggregationAdConfiguration.SplashAd));
                    AnalysisBuilder.getInstance().postEvent(mContext,InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId,AggregationAdConfiguration.POST_SDK_SHOW,AggregationAdConfiguration.GDTVersion,"GDT",AggregationAdConfiguration.SplashAd));
                    //Splash
                    new SplashAD(activity, getView(), mAppkey, mBlockId, new SplashADListener() {
                        @SuppressLint("LongLogTag")
                        @Override
                        public void onADDismissed() {
                            Log.v(TAG, "onADDismissed");
                            AnalysisBuilder.getInstance().postEvent(mContext,InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId,AggregationAdConfiguration.POST_SPLASH_CLOSE,AggregationAdConfiguration.GDTVersion,"GDT",AggregationAdConfiguration.SplashAd));
                            // Removing the overlay first means it is already detached from the
                            // window when the listener's onAdClose runs.
                            removeView();
                            if (null != mInterstitialAggregationAdEventListener) {
                                mInterstitialAggregationAdEventListener.onAdClose(activity, mOurBlockId);
                            }
                        }

                        @SuppressLint("LongLogTag")
                        @Override
                        public void onNoAD(int i) {
                            Log.v(TAG, "onNoAD: "+i);
                            // The overlay is removed here too; otherwise the empty, focus-taking
                            // layer would stay attached over the activity.
                            removeView();
                            if (null != mInterstitialAggregationAdEventListener) {
                                mInterstitialAggregationAdEventListener.onAdFailed(activity, mOurBlockId);
                            }
                        }

                        @SuppressLint("LongLogTag")
                        @Override
                        public void onADPresent() {
                            Log.v(TAG, "onADPresent");
                            AnalysisBuilder.getInstance().postEvent(mContext,InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId,AggregationAdConfiguration.POST_SPLASH_SHOW,AggregationAdConfiguration.GDTVersion,"GDT",AggregationAdConfiguration.SplashAd));
                            if (null != mInterstitialAggregationAdEventListener) {
                                mInterstitialAggregationAdEventListener.onAdShow(activity, mOurBlockId);
                            }
                        }

                        @SuppressLint("LongLogTag")
                        @Override
                        public void onADClicked() {
                            Log.v(TAG, "onADClicked");
                            // A click only posts an event; the aggregation listener is not told.
                            AnalysisBuilder.getInstance().postEvent(mContext,InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId,AggregationAdConfiguration.POST_SPLASH_CLICK,AggregationAdConfiguration.GDTVersion,"GDT",AggregationAdConfiguration.SplashAd));
                        }

                        @SuppressLint("LongLogTag")
                        @Override
                        public void onADTick(long l) {
                            Log.v(TAG, "onADTick: "+l);
                        }
                    },3000);
                }
            });
        }
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onDestory() {

    }

    //statusCode: 4-失败 3-已经展示 2-缓存完成 1-正在缓存 0-初始化
    @Override
    public int getStatusCode(String ourBlockId) {
        // Always returns the value set by preload, since none of the splash callbacks update
        // statusCode; the argument is ignored.
        return statusCode;
    }

    /**
     * 初始化WindowManager管理类
     */
    private void initWindowManager(Activity activity) {
        // The display size in pixels is read again on every show, so rotation between shows is
        // reflected.
        mWindowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        //获取手机的屏幕像素
        mWindowManager.getDefaultDisplay().getMetrics(dm);
        //屏幕的高
        height = dm.heightPixels;
        //屏幕的宽
        width = dm.widthPixels;
    }

    /**
     * 初始化视图布局
     */
    private void initView(Activity activity) {

        //添加显示视频的后盖层
        mRelativeLayout = new RelativeLayout(activity);
        mRelativeLayout.setFocusable(true);
        mRelativeLayout.requestFocus(View.FOCUS_DOWN);
        // A transparent background lets the activity show through wherever the ad container does
        // not cover it.
        mRelativeLayout.setBackgroundColor(Color.TRANSPARENT);
        mRelativeLayout.setVisibility(View.VISIBLE);

        //用于放置图片的父布局，高为屏幕高度的1080/1280
        mImageLayout = new RelativeLayout(activity);
        mImageLayout.setBackgroundColor(Color.TRANSPARENT);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // On a 1920-pixel-tall screen this is 1080 * 1920 / 1280 = 1620 pixels, with the width set
        // to the full screen width.
        layoutParams.height = (int) (1080.0F * height / 1280.0F);
        layoutParams.width = width;
        layoutParams.addRule(RelativeLayout.ABOVE);

        mImageLayout.setLayoutParams(layoutParams);
        // The same params object is passed to setLayoutParams and to addView, so the container
        // keeps the computed size.
        mRelativeLayout.addView(mImageLayout, layoutParams);

        try {
            //添加显示“开屏”的容器
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            // A match-parent, translucent application window with full-screen and outside-touch
            // flags; if addView throws, the catch leaves nothing attached while the splash request
            // still goes ahead.
            params.flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_FULLSCREEN;
            params.format = PixelFormat.TRANSLUCENT;
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION;
            // 使用居中对其
            params.gravity = Gravity.CENTER;

            mWindowManager.addView(mRelativeLayout, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取视图对象
     */
    private ViewGroup getView() {
        return mImageLayout;
    }

    /**
     * 移除视图
     */
    private void removeView() {
        // Guards against a callback arriving before initView ran; removeViewImmediate detaches
        // synchronously, and its exception when the view was never added is swallowed.
        if (null != mRelativeLayout) {
            try {
                mWindowManager.removeViewImmediate(mRelativeLayout);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 获取assets中的图片
     *
     * @param img 图片名称
     */
    private Drawable getResource(String img) {
        AssetManager am = mContext.getAssets();
        Drawable drawable = null;
        InputStream inputStream;
        try {
            inputStream = am.open(img);
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            if (null != bitmap) {
                drawable = new BitmapDrawable(mContext.getResources(), bitmap);
            }
            inputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (null == drawable) {
            Log.w(TAG, "Failed to drawable the picture resource");
        }
        return drawable;
    }
}
