/* STAND-IN for the Aliyun NGA ad SDK (cn.sirius.nga): only the members this SDK calls; plain local behaviour. */
package cn.sirius.nga;

import android.app.Activity;
import android.content.Context;

import cn.sirius.nga.properties.NGAInsertController;
import cn.sirius.nga.properties.NGAInsertListener;
import cn.sirius.nga.properties.NGAInsertProperties;
import cn.sirius.nga.properties.NGAProperties;
import cn.sirius.nga.properties.NGAVideoController;
import cn.sirius.nga.properties.NGAVideoListener;
import cn.sirius.nga.properties.NGAVideoProperties;
import standin.StandInAd;

/**
 * Hands out one shared NGASDK whose ads come from StandInAd on the device. attach checks the app
 * id given to init, then the ad's own app and position ids, and posts to the ad's listener either
 * an error (10001 or 10002) or a controller. An interstitial controller is marked ready and shown
 * at once, while a video controller caches only after preloadAd. Showing with nothing ready posts
 * error 13002. After a close, the interstitial reports ready again and the video preloads again by
 * itself. registerActivity does nothing here.
 */
public class NGASDKFactory {

    /** Error codes of this stand-in. */
    static final int ERROR_NOT_INITIALISED = 10001;
    static final int ERROR_NO_IDS = 10002;
    static final int ERROR_NO_AD = 13002;

    private static NGASDK sSdk;

    public static synchronized NGASDK getNGASDK() {
        if (sSdk == null) {
            sSdk = new LocalSdk();
        }
        return sSdk;
    }

    /**
     * Ads attach only after init with an app id. An attached interstitial is loaded and shown; an
     * attached video hands over its controller, which preloads on request. After a close the next
     * ad of the same kind is loaded by itself.
     */
    private static final class LocalSdk implements NGASDK {

        private String mAppId;

        @Override
        public void init(Context context, String appId) {
            mAppId = appId;
        }

        @Override
        public void registerActivity(Class<? extends Activity> activityClass) {
        }

        @Override
        public void attach(NGAProperties properties) {
            final int error;
            if (!StandInAd.hasIds(mAppId)) {
                error = ERROR_NOT_INITIALISED;
            } else if (!StandInAd.hasIds(properties.getAppId(), properties.getPositionId())) {
                error = ERROR_NO_IDS;
            } else {
                error = 0;
            }
            if (properties instanceof NGAInsertProperties) {
                final NGAInsertProperties insert = (NGAInsertProperties) properties;
                StandInAd.post(new Runnable() {
                    @Override
                    public void run() {
                        NGAInsertListener l = insert.getListener();
                        if (l == null) {
                            return;
                        }
                        if (error != 0) {
                            l.onErrorAd(error, message(error));
                            return;
                        }
                        InsertController controller = new InsertController(insert);
                        l.onGetAdController(controller);
                        controller.ready = true;
                        l.onReadyAd();
                        controller.showAd();
                    }
                });
            } else if (properties instanceof NGAVideoProperties) {
                final NGAVideoProperties video = (NGAVideoProperties) properties;
                StandInAd.post(new Runnable() {
                    @Override
                    public void run() {
                        NGAVideoListener l = video.getListener();
                        if (l == null) {
                            return;
                        }
                        if (error != 0) {
                            l.onErrorAd(error, message(error));
                            return;
                        }
                        l.onGetAdController(new VideoController(video));
                    }
                });
            }
        }
    }

    private static String message(int error) {
        switch (error) {
            case ERROR_NOT_INITIALISED:
                return "NGASDK is not initialised with an app id";
            case ERROR_NO_IDS:
                return "app id or position id is empty";
            default:
                return "no ad ready";
        }
    }

    private static final class InsertController implements NGAInsertController {

        private final NGAInsertProperties mProperties;
        boolean ready;

        InsertController(NGAInsertProperties properties) {
            mProperties = properties;
        }

        @Override
        public void showAd() {
            final NGAInsertListener l = mProperties.getListener();
            if (!ready) {
                StandInAd.post(new Runnable() {
                    @Override
                    public void run() {
                        l.onErrorAd(ERROR_NO_AD, message(ERROR_NO_AD));
                    }
                });
                return;
            }
            ready = false;
            StandInAd.Listener events = new StandInAd.Listener() {
                @Override
                public void onShown() {
                    l.onShowAd();
                }

                @Override
                public void onClicked() {
                    l.onClickAd();
                }

                @Override
                public void onClosed() {
                    l.onCloseAd(true);
                    StandInAd.post(new Runnable() {
                        @Override
                        public void run() {
                            ready = true;
                            l.onReadyAd();
                        }
                    });
                }
            };
            if (mProperties.getContainer() != null) {
                StandInAd.show(mProperties.getContainer(), "Aliyun", false, events);
            } else {
                StandInAd.show(mProperties.getActivity(), "Aliyun", false, events);
            }
        }
    }

    private static final class VideoController implements NGAVideoController {

        private final NGAVideoProperties mProperties;
        private boolean mCached;

        VideoController(NGAVideoProperties properties) {
            mProperties = properties;
        }

        @Override
        public void preloadAd() {
            StandInAd.post(new Runnable() {
                @Override
                public void run() {
                    mCached = true;
                    mProperties.getListener().onPreloadAd();
                }
            });
        }

        @Override
        public boolean hasCacheAd() {
            return mCached;
        }

        @Override
        public void showAd() {
            final NGAVideoListener l = mProperties.getListener();
            if (!mCached) {
                StandInAd.post(new Runnable() {
                    @Override
                    public void run() {
                        l.onErrorAd(ERROR_NO_AD, message(ERROR_NO_AD));
                    }
                });
                return;
            }
            mCached = false;
            StandInAd.show(mProperties.getActivity(), "Aliyun", true, new StandInAd.Listener() {
                @Override
                public void onShown() {
                    l.onShowAd();
                }

                @Override
                public void onClicked() {
                    l.onClickAd();
                }

                @Override
                public void onCompleted() {
                    l.onCompletedAd();
                }

                @Override
                public void onClosed() {
                    l.onCloseAd();
                    preloadAd();
                }
            });
        }
    }
}
