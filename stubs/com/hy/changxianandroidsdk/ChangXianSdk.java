/*
 * STAND-IN for the Changxian ad SDK (com.hy.changxianandroidsdk.ChangXianSdk): only the members
 * this SDK calls; plain local behaviour. The speed test times a download of
 * files/speedtest.bin from the stand-in ad server (a missing file measures 0).
 */
package com.hy.changxianandroidsdk;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.SystemClock;

import com.hy.changxianandroidsdk.listener.CXSdkListener;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import standin.StandInAd;

public class ChangXianSdk {

    public static final String SPEED_TEST_FILE = "files/speedtest.bin";

    private static Context sContext;
    private static volatile boolean sInited;
    /** Bytes per second of the last speed test, 0 before one has finished or after a failed one. */
    private static volatile long sSpeed;

    /** Devices from API 14 on are supported. */
    public static boolean isSupport() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    public static boolean initSdk(Context context) {
        if (context == null) {
            return false;
        }
        sContext = context.getApplicationContext();
        sInited = true;
        return true;
    }

    public static void finiSdk() {
        sInited = false;
        sSpeed = 0;
        sContext = null;
    }

    /** Starts a speed test on a worker thread; getSpeed() gives its result once it has finished. */
    public static void testSpeed() {
        if (!sInited) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                sSpeed = measure(StandInAd.serverUrl(SPEED_TEST_FILE));
            }
        }, "ChangXianSpeedTest").start();
    }

    public static long getSpeed() {
        return sSpeed;
    }

    /**
     * Plays a video: onStart, onDownloadClick on a click, onPause with the time watched when it
     * ends, then onStop. Without init or ids the launch stops at once (onStop only).
     */
    public static void launch(final Activity activity, final CXSdkListener listener, String appId, String posId) {
        if (!sInited || activity == null || !StandInAd.hasIds(appId, posId)) {
            StandInAd.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onStop();
                    }
                }
            });
            return;
        }
        StandInAd.post(new Runnable() {
            @Override
            public void run() {
                StandInAd.show(activity, "Changxian", true, new StandInAd.Listener() {
                    private long mStartMillis;

                    @Override
                    public void onShown() {
                        mStartMillis = SystemClock.elapsedRealtime();
                        if (listener != null) {
                            listener.onStart();
                        }
                    }

                    @Override
                    public void onClicked() {
                        if (listener != null) {
                            listener.onDownloadClick();
                        }
                    }

                    @Override
                    public void onCompleted() {
                        if (listener != null) {
                            listener.onPause(SystemClock.elapsedRealtime() - mStartMillis);
                        }
                    }

                    @Override
                    public void onClosed() {
                        if (listener != null) {
                            listener.onStop();
                        }
                    }
                });
            }
        });
    }

    private static long measure(String url) {
        HttpURLConnection connection = null;
        try {
            long start = System.nanoTime();
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return 0;
            }
            long bytes = 0;
            byte[] buffer = new byte[8192];
            InputStream in = connection.getInputStream();
            try {
                int read;
                while ((read = in.read(buffer)) != -1) {
                    bytes += read;
                }
            } finally {
                in.close();
            }
            long nanos = Math.max(1, System.nanoTime() - start);
            return (long) (bytes * 1000000000.0 / nanos);
        } catch (Exception e) {
            return 0;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
