/*
 * Wraps the Baidu interstitial SDK behind BasePlatform so the aggregation layer can preload, poll
 * and show one interstitial per instance. preload checks its inputs, stores the activity, context,
 * listener and aggregation block id, posts a request event, then creates the InterstitialAd on the
 * first call and calls loadAd on it every time. The inner listener moves mStatusCode to ready,
 * finished or failed and forwards each SDK event to AnalysisBuilder and the aggregation listener.
 * getStatusCode and show read that shared status, and show displays only when it is ready. preload
 * must run before show, because show relies on mInterstitialAd and mContext.
 */
package com.valretix.aggregationad.platform;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.mobads.AdView;
import com.baidu.mobads.BaiduManager;
import com.baidu.mobads.InterstitialAd;
import com.baidu.mobads.InterstitialAdListener;
import com.baidu.mobads.production.BaiduXAdSDKContext;
import com.valretix.aggregationad.AggregationAdConfiguration;
import com.valretix.aggregationad.AnalysisBuilder;
import com.valretix.aggregationad.InterstitalAggregationSDK;
import com.valretix.aggregationad.listener.InterstitialAggregationAdEventListener;

/**
 * 百度.
 */
public class BaiduInterstitial extends BasePlatform{

    private static final String TAG = "InterstitialAd_Baidu";

    /**
     * Activity from the latest preload that had a non-empty block id; every SDK callback hands it
     * to the aggregation listener, and click and dismiss events also use it as the analytics
     * context.
     */
    private Activity mActivity;

    public static final String CLASS_NAME = "com.baidu.mobads.InterstitialAd";

    /**
     * Application context of that activity; the request, show, ready and present analytics events
     * use it.
     */
    private Context mContext;

    /**
     * Shared lifecycle state: preload writes loading, the SDK callbacks write ready, finished or
     * failed, and getStatusCode can raise it to ready. It holds the int default until the first
     * preload.
     */
    private int mStatusCode;

    /**
     * Created only on the first preload that gets past validation and reused after that, so the
     * activity and block id from that first call stay bound to the ad. Later preloads only call
     * loadAd again.
     */
    private InterstitialAd mInterstitialAd;

    private InterstitialAggregationAdEventListener mAdEventListener;

    private String mBlockId;

    /**
     * Aggregation-level id attached to every report and listener call. preload keeps the old value
     * when given an empty one, but show always overwrites it.
     */
    private String mOurBlockId;

    private long startTime;

    private long endTime;

    /**
     * 销毁.
     */
    public static void onDestory(){
        // Static and not tied to any instance; it calls the SDK's global exit rather than cleaning
        // up one wrapper.
        BaiduXAdSDKContext.exit();
    }

    @Override
    public int getStatusCode( String ourBlockId){
        // Asks the SDK directly via isAdReady, so a cached ad counts as ready even if onAdReady
        // has not yet updated the field. This method can only raise the status to ready, never
        // lower it, and it does not read its argument.
        startTime = System.currentTimeMillis();
        // The null check lets callers poll before any preload has created the ad.
        if(mInterstitialAd != null && mInterstitialAd.isAdReady()){
            mStatusCode = AggregationAdConfiguration.STATUS_CODE_READY;
        }
       Log.d(TAG, "isReady-->" + (mStatusCode == AggregationAdConfiguration.STATUS_CODE_READY));
        return mStatusCode;
    }

    @Override
    public void preload(Activity pActivity,String appKey ,  String blockId , String pAppSecret , String pOurBlockId , InterstitialAggregationAdEventListener pListener){
        // Probes for the SDK class by name. When the class is absent, Class.forName throws, the
        // catch prints the trace, and preload returns before touching any field, so this platform
        // just yields no ad.
        try {
            Class baidu = Class.forName(CLASS_NAME);
            if(baidu == null){
                throw new RuntimeException("Baidu is not exist!");
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        // A null activity or an empty app key throws to the caller. An empty block id only logs
        // and returns with no state changed.
        if(pActivity == null ){
            throw new RuntimeException("context must not be null");
        }
        if(TextUtils.isEmpty(appKey)){
            throw new RuntimeException("appKey must not be null");
        }
        if(TextUtils.isEmpty(blockId)){
            Log.e(TAG,"blockId must not be null");
        }else{

            Log.d(TAG,"baidu appkey-->" + appKey);
            Log.d(TAG,"baidu blockid-->" + blockId);
            mActivity = pActivity;
            mContext = pActivity.getApplicationContext();
            mAdEventListener = pListener;
            // An empty aggregation id leaves the previous one in place, so reloads can omit it.
            if (!TextUtils.isEmpty(pOurBlockId)) {
                mOurBlockId = pOurBlockId;
            }

            // Posted on every preload that reaches this point, including reloads of the existing
            // ad, and always before loadAd.
            AnalysisBuilder.getInstance().postEvent(mContext, InterstitalAggregationSDK.getInstance().
                    generateReportInfoBean(mOurBlockId, AggregationAdConfiguration.POST_REQUEST_AD, AggregationAdConfiguration.BaiduVersion, "Baidu", AggregationAdConfiguration.InterstitialAd));
            if(mInterstitialAd == null){

                // First-time setup order: register the app id and init the manager, then build the
                // ad, then attach the listener before loadAd so ready or failed callbacks from
                // this load are received.
                AdView.setAppSid(pActivity.getApplicationContext(), appKey);
                BaiduManager.init(mContext);
                BaiduInterstitialListener baiduInterstitialListener = new BaiduInterstitialListener();
                mInterstitialAd = new InterstitialAd(pActivity, blockId);
                mInterstitialAd.setListener(baiduInterstitialListener);
                // Status is set to loading before loadAd, so a callback that marks the ad ready is
                // not overwritten afterwards.
                mStatusCode = AggregationAdConfiguration.STATUS_CODE_LOADING;
                mInterstitialAd.loadAd();
            }else {
                mStatusCode = AggregationAdConfiguration.STATUS_CODE_LOADING;
                mInterstitialAd.loadAd();
            }
        }
    }

    @Override
    public void show( final Activity activity , String blockId , String pOurBlockId ){
        // Updated even when nothing is shown, so later callbacks report this id.
        mOurBlockId = pOurBlockId;
        Log.d(TAG, "show-->" + (mStatusCode == AggregationAdConfiguration.STATUS_CODE_READY));
        // Any status other than ready makes show a silent no-op: no event is posted and no failure
        // callback is made.
        if( mStatusCode == AggregationAdConfiguration.STATUS_CODE_READY){
            AnalysisBuilder.getInstance().postEvent(mContext, InterstitalAggregationSDK.getInstance().generateReportInfoBean(
                    mOurBlockId, AggregationAdConfiguration.POST_SDK_SHOW, AggregationAdConfiguration.BaiduVersion, "Baidu", AggregationAdConfiguration.InterstitialAd));
            // Posts to the UI thread of the activity passed here, not the one stored by preload,
            // so show may be called from any thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mInterstitialAd.showAd(activity);
                }
            });
        }
    }

    /**
     * Non-static inner class, so each callback writes the outer instance's mStatusCode and reads
     * its current mOurBlockId and listener.
     */
    private class BaiduInterstitialListener implements InterstitialAdListener{
        public void onAdReady(){
            Log.d(TAG,"Baidu onAdReady");
            //全插屏物料准备完成的回调,以便尽早展示广告
            mStatusCode = AggregationAdConfiguration.STATUS_CODE_READY;
            AnalysisBuilder.getInstance().postEvent(mContext, InterstitalAggregationSDK.getInstance().generateReportInfoBean(
                    mOurBlockId, AggregationAdConfiguration.POST_CACHE_READY, AggregationAdConfiguration.BaiduVersion, "Baidu", AggregationAdConfiguration.InterstitialAd));


        }
        public void onAdPresent(){
            Log.d(TAG,"Baidu onAdPresent");
            // Finished stops show from displaying the same ad again until onAdReady or
            // getStatusCode marks a newly loaded ad ready.
            mStatusCode = AggregationAdConfiguration.STATUS_CODE_FINISHED;
            AnalysisBuilder.getInstance().postEvent(mContext, InterstitalAggregationSDK.getInstance().generateReportInfoBean(
                    mOurBlockId, AggregationAdConfiguration.POST_ONADSHOW, AggregationAdConfiguration.BaiduVersion, "Baidu", AggregationAdConfiguration.InterstitialAd));

            if (mAdEventListener != null) {
                mAdEventListener.onAdShow(mActivity,
                        mOurBlockId);
            }
        }
        public void onAdClick(InterstitialAd pInterstitialAd){
            Log.d(TAG,"Baidu onAdClick");
            AnalysisBuilder.getInstance().postEvent(mActivity, InterstitalAggregationSDK.getInstance().generateReportInfoBean(
                    mOurBlockId, AggregationAdConfiguration.POST_ONADCLICK, AggregationAdConfiguration.BaiduVersion, "Baidu", AggregationAdConfiguration.InterstitialAd));

            if (mAdEventListener != null) {
                mAdEventListener.onAdClick(mActivity,
                        mOurBlockId);
            }
        }
        public void onAdDismissed(){
            Log.d(TAG,"Baidu onAdDismissed");
            AnalysisBuilder.getInstance().postEvent(mActivity, InterstitalAggregationSDK.getInstance().generateReportInfoBean(
                    mOurBlockId, AggregationAdConfiguration.POST_ONADCLOSE, AggregationAdConfiguration.BaiduVersion, "Baidu", AggregationAdConfiguration.InterstitialAd));
            if (mAdEventListener != null) {
                mAdEventListener.onAdClose(mActivity,
                        mOurBlockId);
            }
        }
        /**
         * Failure changes the status and notifies the listener but posts no analytics event. The
         * next preload puts the status back to loading.
         */
        public void onAdFailed(String pReason){
            Log.d(TAG,"Baidu onAdFailed-->" + pReason);
            mStatusCode = AggregationAdConfiguration.STATUS_CODE_FAILED;
            if (mAdEventListener != null) {
                mAdEventListener.onAdFailed(mActivity,
                        mOurBlockId);
            }
        }
    }
}
