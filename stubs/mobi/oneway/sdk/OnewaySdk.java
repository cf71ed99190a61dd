/*
 * STAND-IN for the Oneway ad SDK (mobi.oneway.sdk.OnewaySdk): only the members this SDK calls;
 * plain local behaviour. One placement, named "video".
 */
package mobi.oneway.sdk;

import android.app.Activity;

import standin.StandInAd;

public class OnewaySdk {

    private static final String PLACEMENT_ID = "video";

    private static Activity sActivity;
    private static String sPublishId;
    private static OnewaySdkListener sListener;
    private static boolean sDebug;
    private static volatile boolean sInited;
    private static volatile boolean sPlayable;

    public static boolean isInited() {
        return sInited;
    }

    /** Records the arguments; with a publish id it is initialised and loads a video by itself (onAdReady). */
    public static void init(Activity activity, String publishId, final OnewaySdkListener listener, boolean debug) {
        sActivity = activity;
        sPublishId = publishId;
        sListener = listener;
        sDebug = debug;
        // Only a null activity or an empty publish id fails here, and a video is then ready on the
        // next main-looper turn without any download; the real Oneway SDK fetches its videos over
        // the network.
        if (activity != null && StandInAd.hasIds(publishId)) {
            sInited = true;
            load();
        } else {
            StandInAd.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onSdkError(OnewaySdkError.INVALID_ARGUMENT, "empty publish id");
                    }
                }
            });
        }
    }

    public static boolean isPlacementAdPlayable() {
        return sPlayable;
    }

    /** Plays the loaded video: onAdStart, then onAdFinish; the next video is loaded afterwards. */
    public static void showAdVideo(final Activity activity) {
        final OnewaySdkListener listener = sListener;
        if (!sPlayable || activity == null) {
            StandInAd.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onAdFinish(PLACEMENT_ID, OnewayVideoFinishType.ERROR);
                    }
                }
            });
            return;
        }
        sPlayable = false;
        StandInAd.post(new Runnable() {
            @Override
            public void run() {
                StandInAd.show(activity, "Oneway", true, new StandInAd.Listener() {
                    private boolean mCompleted;

                    @Override
                    public void onShown() {
                        if (listener != null) {
                            listener.onAdStart(PLACEMENT_ID);
                        }
                    }

                    @Override
                    public void onCompleted() {
                        mCompleted = true;
                    }

                    @Override
                    public void onClosed() {
                        // mCompleted is always true by now, because this stub reports completion
                        // right before each video close, so SKIPPED is never sent here; the real
                        // SDK reports SKIPPED for a video closed early.
                        if (listener != null) {
                            listener.onAdFinish(PLACEMENT_ID,
                                    mCompleted ? OnewayVideoFinishType.COMPLETED : OnewayVideoFinishType.SKIPPED);
                        }
                        load();
                    }
                });
            }
        });
    }

    private static void load() {
        StandInAd.post(new Runnable() {
            @Override
            public void run() {
                if (!sInited) {
                    return;
                }
                sPlayable = true;
                if (sListener != null) {
                    sListener.onAdReady(PLACEMENT_ID);
                }
            }
        });
    }
}
