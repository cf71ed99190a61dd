/* STAND-IN for the GDT ad SDK (com.qq.e.ads.nativ): only the members this SDK calls; plain local behaviour. */
package com.qq.e.ads.nativ;

import android.content.Context;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import standin.StandInAd;

/**
 * GDT native ads for one app id and position id. loadAD(count) reports onADLoaded with count ads
 * when both ids are non-empty, onNoAD otherwise. Each ad's texts come from the ids; its pictures
 * are the stand-in server's files/icon.png and files/image.png. GDT picture URLs carry the
 * picture's name between "/0/" and the last "/", so the stand-in URLs end in a query of that form.
 */
public class NativeAD {

    /** Callbacks of a {@link NativeAD}, all on the main looper. */
    public interface NativeAdListener {

        void onADLoaded(List<NativeADDataRef> list);

        void onNoAD(int errorCode);

        void onADStatusChanged(NativeADDataRef ref);

        void onADError(NativeADDataRef ref, int errorCode);
    }

    private static final String TAG = "StandIn_GDT_NativeAD";

    /** Error code reported when the app id or the position id is empty. */
    private static final int ERROR_MISSING_ID = 1;

    private final String appId;
    private final String posId;
    private final NativeAdListener listener;

    public NativeAD(Context context, String appId, String posId, NativeAdListener listener) {
        this.appId = appId;
        this.posId = posId;
        this.listener = listener;
    }

    public void loadAD(final int count) {
        StandInAd.post(new Runnable() {
            @Override
            public void run() {
                if (!StandInAd.hasIds(appId, posId)) {
                    listener.onNoAD(ERROR_MISSING_ID);
                    return;
                }
                List<NativeADDataRef> list = new ArrayList<NativeADDataRef>();
                for (int i = 1; i <= Math.max(count, 1); i++) {
                    list.add(new DataRef("GDT ad " + posId,
                            "GDT native ad " + i + " for app " + appId,
                            StandInAd.serverUrl("files/icon.png") + "?gdt=/0/gdt_icon.png/0",
                            StandInAd.serverUrl("files/image.png") + "?gdt=/0/gdt_image.png/0"));
                }
                listener.onADLoaded(list);
            }
        });
    }

    private static final class DataRef implements NativeADDataRef {
        private final String title;
        private final String desc;
        private final String iconUrl;
        private final String imgUrl;

        DataRef(String title, String desc, String iconUrl, String imgUrl) {
            this.title = title;
            this.desc = desc;
            this.iconUrl = iconUrl;
            this.imgUrl = imgUrl;
        }

        @Override
        public String getTitle() {
            return title;
        }

        @Override
        public String getDesc() {
            return desc;
        }

        @Override
        public String getIconUrl() {
            return iconUrl;
        }

        @Override
        public String getImgUrl() {
            return imgUrl;
        }

        @Override
        public void onExposured(View view) {
            Log.v(TAG, "impression: " + title);
        }

        @Override
        public void onClicked(View view) {
            Log.v(TAG, "click: " + title);
        }
    }
}
