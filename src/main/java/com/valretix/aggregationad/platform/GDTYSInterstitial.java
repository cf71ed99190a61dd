/*
 * Loads one GDT native ad, caches its icon and large image through YSDownloadManager, and shows
 * them as a full-screen view over the activity's content. preload reports a request, builds the
 * NativeAD once on the UI thread and asks for one ad. onADLoaded copies the first ad into a
 * NativeAdBean and starts the download. The download listener then moves statusCode to ready, or
 * to failed through failed(), which every load error also uses. show draws only when statusCode is
 * ready, on the main looper, and showAd then marks it finished. statusCode, mOurBlockId,
 * nativeADDataRef and mNativeAdBean are shared by these callbacks, so a show that draws must come
 * after the cache-ready callback.
 */
package com.valretix.aggregationad.platform;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valretix.aggregationad.AggregationAdConfiguration;
import com.valretix.aggregationad.AnalysisBuilder;
import com.valretix.aggregationad.InterstitalAggregationSDK;
import com.valretix.aggregationad.bean.NativeAdBean;
import com.valretix.aggregationad.download.YSDownloadManager;
import com.valretix.aggregationad.listener.InterstitalDownloadListener;
import com.valretix.aggregationad.listener.InterstitialAggregationAdEventListener;
import com.qq.e.ads.nativ.NativeAD;
import com.qq.e.ads.nativ.NativeADDataRef;

import java.util.List;

/**
 * GDT_YS interstitial: the icon and large image of a GDT native ad are downloaded through
 * YSDownloadManager, then shown full screen over the activity.
 */
public class GDTYSInterstitial extends BasePlatform {

    private static final String TAG = "InterstitialAd_GDT_YS";

    // statusCode: 4-失败 3-已经展示 2-缓存完成 1-正在缓存 0-初始化
    private int statusCode = AggregationAdConfiguration.STATUS_CODE_INIT;
    /**
     * Starts empty and is replaced only by a non-empty ourBlockId from preload or show, so reports
     * and listener calls carry the latest non-empty id.
     */
    private String mOurBlockId = "";
    /**
     * Set together with mActivity on the first preload only; every later listener call passes that
     * first activity.
     */
    private Context mContext;
    private Activity mActivity;
    private NativeAD nativeAD;
    /**
     * The ad from the latest successful load; showAd calls its onClicked and onExposured.
     */
    private NativeADDataRef nativeADDataRef;
    /**
     * Holds the URLs that showAd turns into cached file paths through localPath.
     */
    private NativeAdBean mNativeAdBean;
    private InterstitialAggregationAdEventListener mInterstitialAggregationAdEventListener;
    /**
     * YSDownloadManager keeps only the first listener of a block id, so one listener serves every
     * download of this adapter. Its callbacks arrive on download threads and are posted to the
     * main looper.
     */
    private InterstitalDownloadListener mDownloadListener;
    /**
     * Static and bound to the main looper, so posted status changes and view work from every
     * instance run on the UI thread, in the order they were posted.
     */
    private static Handler mHandler = new Handler(Looper.getMainLooper());

    @Override
    public void preload(final Activity activity, final String appKey, final String blockId, String appSecret,
                        String ourBlockId, InterstitialAggregationAdEventListener interstitialAggregationAdEventListener) {
        // If the GDT SDK class cannot be loaded, Class.forName throws and the catch returns before
        // any state change, report or listener call.
        try {
            Class clazz = Class.forName("com.qq.e.ads.nativ.NativeAD");
            if (null == clazz) {
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        Log.v(TAG, "GDT_YS preload: " + appKey + " " + blockId + " " + ourBlockId);
        // A null listener keeps the one from an earlier preload.
        if (null != interstitialAggregationAdEventListener) {
            mInterstitialAggregationAdEventListener = interstitialAggregationAdEventListener;
        }
        // Only the first preload stores an activity and context; later preloads keep them even
        // when called with another activity.
        if (null == mContext) {
            mActivity = activity;
            mContext = activity.getApplicationContext();
        }
        if (!TextUtils.isEmpty(ourBlockId)) {
            mOurBlockId = ourBlockId;
        }

        //上报事件
        AnalysisBuilder.getInstance().postEvent(mContext, InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId, AggregationAdConfiguration.POST_REQUEST_AD, AggregationAdConfiguration.GDTVersion, AggregationAdConfiguration.GDT_YS, AggregationAdConfiguration.InterstitialAd));

        // The NativeAD is created and loaded on the UI thread; the report above is sent from the
        // calling thread first.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The first preload builds the NativeAD with its appKey and blockId; later preloads
                // only load again.
                if (null == nativeAD) {
                    nativeAD = new NativeAD(activity, appKey, blockId, new NativeAD.NativeAdListener() {
                        @Override
                        public void onADLoaded(List<NativeADDataRef> list) {
                            Log.v(TAG, "onADLoaded: " + list.size());
                            // An empty list is handled like onNoAD, as a failure.
                            if (list.size() > 0) {
                                // Only the first ad is used, which matches the single ad requested
                                // by loadAD(1).
                                nativeADDataRef = list.get(0);
                                NativeAdBean nativeAdBean = new NativeAdBean();
                                nativeAdBean.platformName = AggregationAdConfiguration.GDT_YS;
                                nativeAdBean.ourBlockId = mOurBlockId;
                                nativeAdBean.iconUrl = nativeADDataRef.getIconUrl();
                                nativeAdBean.imageUrl = nativeADDataRef.getImgUrl();
                                nativeAdBean.title = nativeADDataRef.getTitle();
                                nativeAdBean.desc = nativeADDataRef.getDesc();
                                // These stay empty; a click in showAd is passed to the
                                // NativeADDataRef, not to a URL.
                                nativeAdBean.clickUrl = "";
                                nativeAdBean.adId = "";
                                // Stored before the download starts, so show finds the bean once
                                // the download callback sets ready.
                                mNativeAdBean = nativeAdBean;
                                // 下载图片
                                YSDownloadManager.getInstance().download(mContext, mOurBlockId, nativeAdBean, getDownloadListener());
                            } else {
                                // Same failure path as onNoAD and onADError: status 4 and
                                // onAdFailed.
                                failed();
                            }
                        }

                        @Override
                        public void onNoAD(int i) {
                            Log.v(TAG, "onNoAD: " + i);
                            failed();
                        }

                        @Override
                        public void onADStatusChanged(NativeADDataRef nativeADDataRef) {

                        }

                        @Override
                        public void onADError(NativeADDataRef nativeADDataRef, int i) {
                            Log.v(TAG, "onADError: " + i);
                            failed();
                        }
                    });
                }
                // Set on every preload, so a re-preload moves an ad that was ready back to loading
                // until the new download finishes.
                statusCode = AggregationAdConfiguration.STATUS_CODE_LOADING;
                nativeAD.loadAD(1);
            }
        });
    }

    /**
     * Created once and then reused, so every download of this adapter reports to the same object.
     */
    private InterstitalDownloadListener getDownloadListener() {
        if (null == mDownloadListener) {
            mDownloadListener = new InterstitalDownloadListener() {
                @Override
                public void onDownloadSucceeded(NativeAdBean nativeBean) {
                    // Posting keeps the write of statusCode and the onCacheReady call on the main
                    // thread, the same thread where show reads the status.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Log.v(TAG, "onDownloadSucceeded: " + mOurBlockId);
                            // From here show draws the ad; getStatusCode returns 2.
                            statusCode = AggregationAdConfiguration.STATUS_CODE_READY;
                            //上报事件
                            AnalysisBuilder.getInstance().postEvent(mContext, InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId, AggregationAdConfiguration.POST_CACHE_READY, AggregationAdConfiguration.GDTVersion, AggregationAdConfiguration.GDT_YS, AggregationAdConfiguration.InterstitialAd));
                            if (null != mInterstitialAggregationAdEventListener) {
                                mInterstitialAggregationAdEventListener.onCacheReady(mActivity, mOurBlockId);
                            }
                        }
                    });
                }

                @Override
                public void onDownloadFailed(NativeAdBean nativeBean) {
                    Log.v(TAG, "onDownloadFailed");
                    // The failure is also posted, so it reaches statusCode on the main thread in
                    // order with the success path.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            failed();
                        }
                    });
                }
            };
        }
        return mDownloadListener;
    }

    /**
     * Shared by load and download failures: status 4, then onAdFailed with the first preload's
     * activity and the current block id.
     */
    private void failed() {
        statusCode = AggregationAdConfiguration.STATUS_CODE_FAILED;
        if (null != mInterstitialAggregationAdEventListener) {
            mInterstitialAggregationAdEventListener.onAdFailed(mActivity, mOurBlockId);
        }
    }

    @Override
    public void show(final Activity activity, String blockId, String ourBlockId) {
        Log.v(TAG, "GDT_YS show: " + blockId + " " + ourBlockId);
        if (!TextUtils.isEmpty(ourBlockId)) {
            mOurBlockId = ourBlockId;
        }
        // The status check runs on the main looper, after any download callback that was already
        // posted.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // 缓存成功后才展示
                if (statusCode == AggregationAdConfiguration.STATUS_CODE_READY) {
                    // In any other state show does nothing and calls no listener; a second show
                    // after showAd finds status 3 and is skipped.
                    AnalysisBuilder.getInstance().postEvent(mContext, InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId, AggregationAdConfiguration.POST_SDK_SHOW, AggregationAdConfiguration.GDTVersion, AggregationAdConfiguration.GDT_YS, AggregationAdConfiguration.InterstitialAd));
                    showAd(activity, nativeADDataRef, mNativeAdBean);
                }
            }
        });
    }

    /**
     * Puts the downloaded image (with icon, title and desc below it) full screen over the activity's
     * content, with a close button. A tap on the ad is its click.
     */
    private void showAd(final Activity activity, final NativeADDataRef dataRef, NativeAdBean nativeAdBean) {
        // The overlay is added as the last child of the activity's content frame, so it draws over
        // the existing views.
        final ViewGroup content = activity.findViewById(android.R.id.content);
        final FrameLayout adLayout = new FrameLayout(activity);
        adLayout.setBackgroundColor(Color.BLACK);

        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER);
        ImageView imageView = new ImageView(activity);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The image is read from the file the downloader stored, found by turning the image URL
        // into a path with localPath.
        imageView.setImageBitmap(BitmapFactory.decodeFile(localPath(nativeAdBean.imageUrl)));
        // Height 0 with weight 1 gives the image all the height left after the info row below it.
        column.addView(imageView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout info = new LinearLayout(activity);
        info.setOrientation(LinearLayout.HORIZONTAL);
        info.setGravity(Gravity.CENTER_VERTICAL);
        ImageView iconView = new ImageView(activity);
        iconView.setImageBitmap(BitmapFactory.decodeFile(localPath(nativeAdBean.iconUrl)));
        // The icon is fixed at 120 by 120 pixels.
        info.addView(iconView, new LinearLayout.LayoutParams(120, 120));
        TextView textView = new TextView(activity);
        textView.setTextColor(Color.WHITE);
        textView.setText(nativeAdBean.title + "\n" + nativeAdBean.desc);
        info.addView(textView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        column.addView(info, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        adLayout.addView(column, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // A tap anywhere on the overlay except the close button counts as a click; the overlay
        // stays up after it.
        adLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dataRef.onClicked(view);
                //上报事件
                AnalysisBuilder.getInstance().postEvent(mContext, InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId, AggregationAdConfiguration.POST_ONADCLICK, AggregationAdConfiguration.GDTVersion, AggregationAdConfiguration.GDT_YS, AggregationAdConfiguration.InterstitialAd));
                if (null != mInterstitialAggregationAdEventListener) {
                    mInterstitialAggregationAdEventListener.onAdClick(activity, mOurBlockId);
                }
            }
        });

        Button close = new Button(activity);
        close.setText("Close");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Removing the overlay from the content frame is the only way it is dismissed.
                content.removeView(adLayout);
                //上报事件
                AnalysisBuilder.getInstance().postEvent(mContext, InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId, AggregationAdConfiguration.POST_ONADCLOSE, AggregationAdConfiguration.GDTVersion, AggregationAdConfiguration.GDT_YS, AggregationAdConfiguration.InterstitialAd));
                if (null != mInterstitialAggregationAdEventListener) {
                    mInterstitialAggregationAdEventListener.onAdClose(activity, mOurBlockId);
                }
            }
        });
        // Added after the column, so the button draws on top of the image, in the top end corner.
        adLayout.addView(close, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));

        content.addView(adLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Exposure is reported to GDT only after the overlay is attached to the content frame.
        dataRef.onExposured(adLayout);
        // Status 3 makes later show calls skip until a new preload and download reach ready again.
        statusCode = AggregationAdConfiguration.STATUS_CODE_FINISHED;
        //上报事件
        AnalysisBuilder.getInstance().postEvent(mContext, InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId, AggregationAdConfiguration.POST_ONADSHOW, AggregationAdConfiguration.GDTVersion, AggregationAdConfiguration.GDT_YS, AggregationAdConfiguration.InterstitialAd));
        if (null != mInterstitialAggregationAdEventListener) {
            mInterstitialAggregationAdEventListener.onAdShow(activity, mOurBlockId);
        }
    }

    /**
     * The file YSDownloadManager stores a picture URL under: the text between the first "/0/" and
     * the last "/", in AD_YS_PICTURE_ROOT_PATH.
     */
    private static String localPath(String url) {
        // For a URL such as "x/0/ab/cd.jpg" the text after the first "/0/" up to the last "/" is
        // "ab", so the path is AD_YS_PICTURE_ROOT_PATH + "ab".
        return AggregationAdConfiguration.AD_YS_PICTURE_ROOT_PATH + url.substring(url.indexOf("/0/") + 3, url.lastIndexOf("/"));
    }

    @Override
    public int getStatusCode(String ourBlockId) {
        // The status belongs to this instance; the ourBlockId argument is not used.
        Log.v(TAG, "GDT_YS getStatusCode: " + statusCode);
        return statusCode;
    }
}
