/*
 * Adapts the ChangXian SDK to VideoBasePlatform, with a delayed start, a speed gate and a
 * once-a-day limit. The first preload schedules SDK initialisation and a speed test 60 seconds
 * later on the UI thread; later preloads only repeat the speed test. getStatusCode is meant to be
 * polled: once initialisation has run, it turns READY only if no rewarded show has been stored for
 * today and the measured speed exceeds the threshold. show launches the SDK with the inner
 * listener. That listener marks a show as rewarded from the pause duration and saves the time,
 * which blocks showing for the rest of the calendar day.
 */
package com.valretix.aggregationad.platform;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.hy.changxianandroidsdk.ChangXianSdk;
import com.hy.changxianandroidsdk.listener.CXSdkListener;
import com.valretix.aggregationad.AggregationAdConfiguration;
import com.valretix.aggregationad.AnalysisBuilder;
import com.valretix.aggregationad.InterstitalAggregationSDK;
import com.valretix.aggregationad.listener.VideoEventListener;
import com.valretix.aggregationad.utility.PreferenceUtil;

import java.util.Calendar;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ChangxianVideo extends VideoBasePlatform {
    public static final String CLASS_NAME = "com.hy.changxianandroidsdk.ChangXianSdk";
    public static final String NAME = "Changxian";
    /**
     * Preference key holding the millisecond time of the last rewarded show. onStop writes it and
     * isCanShow reads it.
     */
    public static final String EXTRA_LAST_SHOW_TIME = "extra_last_show_time";
    private static final String TAG = "VideoAd_ChangXian";
    private static final String VERSION = "1.0.4";
    private static final int SECOND = 1000;
    /**
     * Used only to build the speed threshold 400 × 1024 = 409,600 in getStatusCode and show.
     */
    private static final int KB_UNIT = 1024;
    private int mStatusCode = AggregationAdConfiguration.STATUS_CODE_INIT;
    private Activity mActivity;
    private Context mContext;
    private VideoEventListener mVideoEventListener;
    private ChangxianListener mListener;
    /**
     * Set on the first preload and never reset, so each instance schedules the 60-second delay
     * only once.
     */
    private boolean isCountDownStarted;
    /**
     * Holds the result of initSdk from the delayed task; getStatusCode checks nothing until this
     * is true.
     */
    private boolean isInitSDk;
    private boolean isReward;
    private String mAppkey;
    private String mBlockId;
    private String mOurBlockId;
    private PreferenceUtil mPreferenceUtil;

    /**
     * Static, so calling it shuts the SDK down for every instance.
     */
    public static void onDestory() {
        ChangXianSdk.finiSdk();
    }

    @Override
    public String getPlatformName() {
        return NAME;
    }

    /**
     * Compares local midnight of today with local midnight of the stored day. A reward at 09:00
     * today maps both to today's midnight, so the result is false. A reward yesterday at 23:59, or
     * the default 0 when nothing is stored, gives a different midnight, so the result is true.
     */
    public static boolean isCanShow() {
        Calendar calendar = Calendar.getInstance();
        long currentDayStartTime = resetDayTime(calendar);
        long lastShowTime = PreferenceUtil.getLong(EXTRA_LAST_SHOW_TIME, 0);
        calendar.setTimeInMillis(lastShowTime);
        long lastShowDayStartTime = resetDayTime(calendar);
        Log.d(TAG, "currentDayStartTime-->" + currentDayStartTime);
        Log.d(TAG, "lastShowDayStartTime-->" + lastShowDayStartTime);
        return currentDayStartTime != lastShowDayStartTime;
    }

    /**
     * Changes the given calendar in place and returns the millis of local midnight on its day.
     */
    public static long resetDayTime(Calendar pCalendar) {
        pCalendar.set(Calendar.HOUR_OF_DAY, 0);
        pCalendar.set(Calendar.MINUTE, 0);
        pCalendar.set(Calendar.SECOND, 0);
        pCalendar.set(Calendar.MILLISECOND, 0);
        return pCalendar.getTimeInMillis();
    }

    @Override
    public int getStatusCode() {
        Log.d(TAG, "getStatusCode isCountDownStarted-->" + isCountDownStarted + "   isInitSDk-->" + isInitSDk);
        // Before the delayed initialisation has run, the stored status (INIT, or LOADING) is
        // returned unchanged.
        if (isCountDownStarted && isInitSDk) {
            if (isCanShow()) {
                long speed = ChangXianSdk.getSpeed();
                Log.d(TAG, "getStatusCode getSpeed-->" + speed);
                // At or below 409,600 a new test is started and the status stays as it is, so a
                // later poll can pass. Each poll that passes calls onVideoReady again.
                if (speed > 400 * KB_UNIT) {
                    mStatusCode = AggregationAdConfiguration.STATUS_CODE_READY;
                    if (mVideoEventListener != null) {
                        mVideoEventListener.onVideoReady(mActivity, mOurBlockId);
                    }
                } else {
                    ChangXianSdk.testSpeed();
                }
            }
        }
        return mStatusCode;
    }

    @Override
    public void preload(final Activity pActivity, String pAppkey, String pBlockId, String pAppSecret, VideoEventListener listener) {
        try {
            Class<?> aClass = Class.forName(CLASS_NAME);
            if (aClass == null) {
                Log.v(TAG, "Changxian is not exist!");
                throw new RuntimeException("Changxian is not exist!");
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        // Empty ids throw, whereas a missing SDK class only makes preload return quietly.
        if (TextUtils.isEmpty(pAppkey)) {
            Log.e(TAG, "appkey not be null");
            throw new RuntimeException("appkey blockId not be null");
        }
        if (TextUtils.isEmpty(pBlockId)) {
            Log.e(TAG, "third party blockId not be null");
            throw new RuntimeException("third party blockId not be null");
        }
        mActivity = pActivity;
        mContext = pActivity.getApplicationContext();
        mVideoEventListener = listener;
        mAppkey = pAppkey;
        mBlockId = pBlockId;
        Log.d(TAG, "appkey-->" + mAppkey + "  blockId-->" + mBlockId);
        if (!isCountDownStarted) {
            mStatusCode = AggregationAdConfiguration.STATUS_CODE_INIT;
            isCountDownStarted = true;
            // A single-thread scheduler runs the task once after 60 seconds. Calling shutdown
            // right after scheduling still lets this delayed task run under the default executor
            // policy, after which the thread ends.
            ScheduledExecutorService pool = Executors.newSingleThreadScheduledExecutor();
            pool.schedule(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "60s onFinish");
                    // The work runs on the UI thread of the activity given to the first preload.
                    // The status stays INIT for the whole 60 seconds and turns LOADING only here.
                    pActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mStatusCode = AggregationAdConfiguration.STATUS_CODE_LOADING;
                            isInitSDk = ChangXianSdk.initSdk(mContext);
                            if (isInitSDk) {
                                ChangXianSdk.testSpeed();
                            }
                            Log.d(TAG, "isInitSDk-->" + isInitSDk);
                        }
                    });
                }
            }, 60, TimeUnit.SECONDS);
            pool.shutdown();
        }else{
            // Later preloads, including those within the 60-second window, rerun the speed test.
            // They initialise the SDK first if isInitSDk is not yet true, without storing the
            // result.
            pActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(isInitSDk) {
                        ChangXianSdk.testSpeed();
                    }else{
                        ChangXianSdk.initSdk(mContext);
                        ChangXianSdk.testSpeed();
                    }
                }
            });
        }
    }

    @Override
    public void show(Activity pActivity, String pBlockId, String pOurBlockId) {
        // A null or empty id keeps the previous one for every later report and callback.
        if (!TextUtils.isEmpty(pOurBlockId)) {
            mOurBlockId = pOurBlockId;
        }
        if (mStatusCode == AggregationAdConfiguration.STATUS_CODE_READY) {
            // Speed is checked again because it may have dropped since getStatusCode returned
            // READY. If it has, nothing happens and the status stays READY.
            long speed = ChangXianSdk.getSpeed();
            if (speed > 400 * KB_UNIT) {
                Log.d(TAG, "大于400");
                // One listener is created lazily and reused for every launch.
                if (mListener == null) {
                    mListener = new ChangxianListener();
                }
                AnalysisBuilder.getInstance().postEvent(mContext, InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId, AggregationAdConfiguration.POST_SDK_SHOW, VERSION, NAME, AggregationAdConfiguration.VideoAd));
                ChangXianSdk.launch(pActivity, mListener, mAppkey, mBlockId);
            }
        }
    }

    private class ChangxianListener implements CXSdkListener {

        public void onStart() {
            Log.d(TAG, "Changxian onStart");
            AnalysisBuilder.getInstance().postEvent(mContext, InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId, AggregationAdConfiguration.POST_START_VIDEO, VERSION, NAME, AggregationAdConfiguration.VideoAd));
            // If the show ends without a reward, no time is stored, so a later poll with enough
            // speed can set READY again on the same day.
            mStatusCode = AggregationAdConfiguration.STATUS_CODE_FINISHED;
            if (mVideoEventListener != null) {
                mVideoEventListener.onVideoStarted(mActivity, mOurBlockId);
            }
        }

        public void onPause(long pTimeSpent) {
            Log.d(TAG, "Changxian onPause duration-->" + pTimeSpent);
            // Crossing 20000 marks the show as rewarded; onStop clears the flag for the next show.
            if (pTimeSpent > 20000) {
                isReward = true;
            }
        }

        public void onStop() {
            Log.d(TAG, "Changxian onStop");
            // The reward report and the stored time come before the end report. The listener
            // receives the flag, which is then cleared so the next show starts unrewarded.
            if (isReward) {
                AnalysisBuilder.getInstance().postEvent(mContext, InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId, AggregationAdConfiguration.POST_TYPE_REWARD, VERSION, NAME, AggregationAdConfiguration.VideoAd));
                PreferenceUtil.putLong(EXTRA_LAST_SHOW_TIME, System.currentTimeMillis());
            }
            AnalysisBuilder.getInstance().postEvent(mContext, InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId, AggregationAdConfiguration.POST_END_VIDEO, VERSION, NAME, AggregationAdConfiguration.VideoAd));
            if (mVideoEventListener != null) {
                mVideoEventListener.onVideoFinished(mActivity, mOurBlockId, isReward);
            }
            isReward = false;
        }

        public void onDownloadClick() {
            Log.d(TAG, "Changxian onDownloadClick");
            // A click posts a report and notifies the listener but leaves the status unchanged.
            AnalysisBuilder.getInstance().postEvent(mContext, InterstitalAggregationSDK.getInstance().generateReportInfoBean(mOurBlockId, AggregationAdConfiguration.POST_TYPE_CLICK, VERSION, NAME, AggregationAdConfiguration.VideoAd));
            if (mVideoEventListener != null) {
                mVideoEventListener.onVideoClick(mActivity, mOurBlockId);
            }
        }
    }
}
