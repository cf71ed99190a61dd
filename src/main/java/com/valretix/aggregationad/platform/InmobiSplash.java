/*
 * Shows an InMobi native ad as a full-screen splash overlay. preload initialises the SDK, creates
 * and loads an InMobiNative and prepares a main-looper handler. When the ad loads, its screenshot
 * URL is downloaded through SplashDownloadManager and the file path is passed to that handler,
 * which decodes it into the overlay's ImageView, reports the show and binds the view to the ad.
 * show separately adds the overlay window over the activity and schedules its removal and the
 * close callback five seconds later. onDestory unbinds the image, removes an overlay that is still
 * attached and drops the handler, so downloads that finish afterwards are ignored.
 */
package com.valretix.aggregationad.platform;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiNative;
import com.inmobi.sdk.InMobiSdk;
import com.valretix.aggregationad.AggregationAdConfiguration;
import com.valretix.aggregationad.AnalysisBuilder;
import com.valretix.aggregationad.InterstitalAggregationSDK;
import com.valretix.aggregationad.download.SplashDownloadManager;
import com.valretix.aggregationad.listener.InterstitialAggregationAdEventListener;
import com.valretix.aggregationad.listener.SplashDownloadListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one overlay, one ad and one status at a time: each preload replaces the ad and each show
 * builds a new overlay.
 */
public class InmobiSplash extends BaseSplashPlatform {

    private static final String TAG = "InterstitialAd_Inmobi_Splash";
    /**
     * Message code the download callback uses to hand the saved image path to mHandler.
     */
    private static final int READY = 1;
    /**
     * Last non-empty app key given to preload, used to initialise the SDK; a blank key on a later
     * call keeps the earlier one.
     */
    private String mAppkey;
    private String mBlockId = "";
    private String mOurBlockId = "";
    private RelativeLayout mRelativeLayout;
    private ImageView mImageView;
    /**
     * Main-looper handler made by initHandler that applies downloaded images; it is null before
     * the first preload and after onDestory.
     */
    private Handler mHandler;
    private InMobiNative inMobiNative;
    /**
     * Parsed from each preload's blockId argument; a non-numeric id such as "12a" becomes 0 and
     * the ad is still created with it.
     */
    private long realBlockId;
    private WindowManager mWindowManager;
    /**
     * Display height and width in pixels, read by initWindowManager on each show and used by
     * initView to size the image.
     */
    private int height;
    private int width;
    /**
     * READY as soon as preload starts a request, FAILED when the load or the image download fails;
     * nothing here sets it to FINISHED.
     */
    private int statusCode = AggregationAdConfiguration.STATUS_CODE_INIT;
    private Context mContext;
    private InterstitialAggregationAdEventListener mInterstitialAggregationAdEventListener;
    /**
     * Main-looper handler created with the instance and used only for the timed close in show.
     */
    private Handler mBaseHandler = new Handler(Looper.getMainLooper());

    @Override
    public void preload(final Activity activity, final String appKey, String blockId, String appSecret, String ourBlockId, InterstitialAggregationAdEventListener interstitialAggregationAdEventListener) {
        try {
            Class<?> targetClass = Class.forName("com.inmobi.ads.InMobiNative");
            if (targetClass == null) {
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        Log.v(TAG, "Inmobi_Splash preload");
        if (mContext == null) {
            mContext = activity.getApplicationContext();
        }
        if (!TextUtils.isEmpty(appKey)) {
            mAppkey = appKey;
        }
        if (!TextUtils.isEmpty(blockId)) {
            mBlockId = blockId;
        }
        try {
            // Parsed from the argument rather than mBlockId, so an earlier stored id is not reused
            // when this call's id is blank.
            realBlockId = Long.valueOf(blockId);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            realBlockId = 0;
        }
        if (!TextUtils.isEmpty(ourBlockId)) {
            mOurBlockId = ourBlockId;
        }
        if (interstitialAggregationAdEventListener != null) {
            mInterstitialAggregationAdEventListener = interstitialAggregationAdEventListener;
        }
        InMobiSdk.init(activity, mAppkey);
        InMobiSdk.setLogLevel(InMobiSdk.LogLevel.ERROR);
        AnalysisBuilder.getInstance().postEvent(mContext, InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId, AggregationAdConfiguration.POST_REQUEST_SPLASH, AggregationAdConfiguration.InmobiVersion, "Inmobi", AggregationAdConfiguration.SplashAd));
        // Every preload builds a new InMobiNative with a new listener, replacing the previous ad.
        inMobiNative = new InMobiNative(activity, realBlockId, new InMobiNative.NativeAdListener() {
            @Override
            public void onAdLoadSucceeded(final InMobiNative inMobiNative) {
                Log.v(TAG, "onAdLoadSucceeded: " + mOurBlockId);
                try {
                    JSONObject ad = new JSONObject((String) inMobiNative.getAdContent());
                    Log.v(TAG, "InMobiNative getAdContent： " + ad.toString());
                    String imageUrl;
                    try {
                        JSONObject imageJSONObject = new JSONObject(ad.getString("screenshots"));
                        imageUrl = imageJSONObject.getString("url");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        imageUrl = "";
                    }
                    // Only the screenshot is used for the splash; when it is missing, the empty
                    // URL is still handed to the download manager as it is.
                    SplashDownloadManager.getInstance().download(mContext, imageUrl, new SplashDownloadListener() {
                        @Override
                        public void onDownloadSucceeded(String path) {
                            //成功下载
                            AnalysisBuilder.getInstance().postEvent(mContext, InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId, AggregationAdConfiguration.POST_SPLASH_CACHE_READY, AggregationAdConfiguration.InmobiVersion, "Inmobi", AggregationAdConfiguration.SplashAd));
                            // The file path is handed to mHandler so the ImageView is updated on
                            // the main looper, whatever thread the download listener runs on.
                            // After onDestory there is no handler and the image is dropped.
                            Message ready = new Message();
                            ready.what = READY;
                            Bundle bundle = new Bundle();
                            bundle.putString("path", path);
                            ready.setData(bundle);
                            if (mHandler != null) {
                                mHandler.sendMessage(ready);
                            }
                        }

                        @Override
                        public void onDownloadFailed() {
                            Log.v(TAG, "onDownloadFailed");
                            statusCode = AggregationAdConfiguration.STATUS_CODE_FAILED;
                            if (mInterstitialAggregationAdEventListener != null) {
                                mInterstitialAggregationAdEventListener.onAdFailed(activity, mOurBlockId);
                            }
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onAdLoadFailed(InMobiNative inMobiNative, InMobiAdRequestStatus inMobiAdRequestStatus) {
                Log.v(TAG, "onAdLoadFailed: " + inMobiAdRequestStatus.getMessage() + " " + inMobiAdRequestStatus.getStatusCode());
                statusCode = AggregationAdConfiguration.STATUS_CODE_FAILED;
                if (mInterstitialAggregationAdEventListener != null) {
                    mInterstitialAggregationAdEventListener.onAdFailed(activity, mOurBlockId);
                }
            }

            @Override
            public void onAdDisplayed(InMobiNative inMobiNative) {
                Log.v(TAG, "onAdDisplayed");
            }

            @Override
            public void onAdDismissed(InMobiNative inMobiNative) {
                Log.v(TAG, "onAdDismissed");
            }

            @Override
            public void onUserLeftApplication(InMobiNative inMobiNative) {
                Log.v(TAG, "onUserLeftApplication");
                // The splash click event and onAdClick are sent when InMobi reports that the user
                // left the app, not from the image's own click handler.
                AnalysisBuilder.getInstance().postEvent(mContext, InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId, AggregationAdConfiguration.POST_SPLASH_CLICK, AggregationAdConfiguration.InmobiVersion, "Inmobi", AggregationAdConfiguration.SplashAd));
                if (mInterstitialAggregationAdEventListener != null) {
                    mInterstitialAggregationAdEventListener.onAdClick(activity, mOurBlockId);
                }
            }
        });
        inMobiNative.load();
        // The handler is created right after load() is called, and one from an earlier preload is
        // kept.
        initHandler(activity);
        // READY is recorded as soon as the request is started; the load and download callbacks can
        // later change it to FAILED.
        statusCode = AggregationAdConfiguration.STATUS_CODE_READY;
    }

    @Override
    public void show(final Activity activity, String blockId, String ourBlockId) {
        Log.v(TAG, "Inmobi_Splash show: " + mAppkey + " " + mBlockId + " " + ourBlockId);
        // The display size must be read before initView, which sizes the image from it.
        initWindowManager(activity);
        initView(activity);
        if (mBaseHandler != null) {
            // The overlay is removed 5000 ms after show whether or not an image arrived or the
            // user tapped it, and only then are the close event and onAdClose sent.
            mBaseHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    removeView();
                    AnalysisBuilder.getInstance().postEvent(mContext, InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId, AggregationAdConfiguration.POST_SPLASH_CLOSE, AggregationAdConfiguration.InmobiVersion, "Inmobi", AggregationAdConfiguration.SplashAd));
                    if (mInterstitialAggregationAdEventListener != null) {
                        mInterstitialAggregationAdEventListener.onAdClose(activity, mOurBlockId);
                    }
                }
            }, 5000);

        }
    }

    @Override
    public int getStatusCode(String ourBlockId) {
        // The ourBlockId argument is not used; one status covers the whole instance.
        return statusCode;
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onDestory() {
        if (mRelativeLayout != null && inMobiNative != null) {
            // The image view is unbound only when show has built an overlay and an ad exists.
            InMobiNative.unbind(mImageView);
        }
        // The overlay is a window of the splash activity and must not outlive it. Once removed
        // (the ad closed or failed) it has no parent.
        if (mRelativeLayout != null && mRelativeLayout.getParent() != null) {
            removeView();
        }
        if (mHandler != null) {
            mHandler = null;
        }
    }

    private void initHandler(final Activity activity) {
        if (mHandler == null) {
            // Runs on the main looper, so decoding the file and updating the ImageView happen on
            // the UI thread.
            mHandler = new Handler(Looper.getMainLooper()) {

                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == READY) {
                        Bundle bundle = msg.getData();
                        String path = bundle.getString("path");
                        try {
                            // mImageView is created by show; if the image arrives before show, the
                            // exception is caught and nothing is displayed or reported. decodeFile
                            // returns null for an unreadable file, which leaves the view empty
                            // while onAdShow still fires.
                            mImageView.setImageBitmap(BitmapFactory.decodeFile(path));
                            if (mInterstitialAggregationAdEventListener != null) {
                                mInterstitialAggregationAdEventListener.onAdShow(activity, mOurBlockId);
                            }
                            AnalysisBuilder.getInstance().postEvent(mContext, InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId, AggregationAdConfiguration.POST_SPLASH_SHOW, AggregationAdConfiguration.InmobiVersion, "Inmobi", AggregationAdConfiguration.SplashAd));
                            AnalysisBuilder.getInstance().postEvent(mContext, InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId, AggregationAdConfiguration.POST_SDK_SHOW, AggregationAdConfiguration.InmobiVersion, "Inmobi", AggregationAdConfiguration.SplashAd));
                            // The view is bound to the ad only after the image is set and the show
                            // has been reported.
                            InMobiNative.bind(mImageView, inMobiNative);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    super.handleMessage(msg);
                }
            };
        }
    }

    private void initWindowManager(final Activity activity) {
        mWindowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        mWindowManager.getDefaultDisplay().getMetrics(outMetrics);
        height = outMetrics.heightPixels;
        width = outMetrics.widthPixels;
    }


    private void initView(final Activity activity) {
        mRelativeLayout = new RelativeLayout(activity);
        mRelativeLayout.setFocusable(true);
        mRelativeLayout.requestFocus(View.FOCUS_DOWN);
        mRelativeLayout.setBackgroundColor(Color.TRANSPARENT);
        mRelativeLayout.setVisibility(View.VISIBLE);
        mImageView = new ImageView(activity);
        mImageView.setBackgroundColor(Color.TRANSPARENT);
        RelativeLayout.LayoutParams imageViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The image takes 1080/1280 of the screen height at full width; a 1920 px tall screen
        // gives 1080 * 1920 / 1280 = 1620 px, and FIT_XY stretches the bitmap to fill that box.
        imageViewParams.height = (int) (1080 * height / 1280.0f);
        imageViewParams.width = width;
        imageViewParams.addRule(RelativeLayout.ABOVE);
        mImageView.setLayoutParams(imageViewParams);
        mImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        mRelativeLayout.addView(mImageView, imageViewParams);
        mImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the image reports the click and opens the landing page through the SDK
                // in a single call.
                if (inMobiNative != null) {
                    inMobiNative.reportAdClickAndOpenLandingPage(null);
                }
            }
        });

        try {
            // The overlay is an application window the size of the activity, translucent so its
            // transparent parts show the activity beneath; if adding it fails, the error is logged
            // and the splash simply never appears.
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT
            );
            layoutParams.flags = WindowManager.LayoutParams.FLAG_FULLSCREEN |
                    WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
            layoutParams.format = PixelFormat.TRANSLUCENT;
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
            layoutParams.gravity = Gravity.CENTER;
            mWindowManager.addView(mRelativeLayout, layoutParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private View getView() {
        return mImageView;
    }

    private void removeView() {
        if (mRelativeLayout != null) {
            try {
                // Detaches at once rather than later; it is called by both the timed close and
                // onDestory, and a removal of a view that is no longer attached throws and is only
                // logged.
                mWindowManager.removeViewImmediate(mRelativeLayout);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
