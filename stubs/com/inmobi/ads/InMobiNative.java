/* STAND-IN for the InMobi ad SDK (com.inmobi.ads): only the members this SDK calls; plain local behaviour. */
package com.inmobi.ads;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import com.inmobi.sdk.InMobiSdk;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

import standin.StandInAd;

/**
 * An InMobi native ad for one placement. load() reports onAdLoadSucceeded when InMobiSdk.init was
 * given an account id and the placement is not 0, onAdLoadFailed otherwise. The loaded ad's
 * content is a JSON string: title and description from the ids, landingURL, and icon and
 * screenshots objects whose url points at the stand-in server's files/icon.png and files/image.png.
 */
public class InMobiNative {

    /** Callbacks of an {@link InMobiNative}, all on the main looper. */
    public interface NativeAdListener {

        void onAdLoadSucceeded(InMobiNative ad);

        void onAdLoadFailed(InMobiNative ad, InMobiAdRequestStatus status);

        void onAdDisplayed(InMobiNative ad);

        void onAdDismissed(InMobiNative ad);

        void onUserLeftApplication(InMobiNative ad);
    }

    private static final String TAG = "StandIn_InMobiNative";

    private final Context context;
    private final long placementId;
    private final NativeAdListener listener;
    private String adContent;
    private String landingUrl;

    public InMobiNative(Context context, long placementId, NativeAdListener listener) {
        this.context = context;
        this.placementId = placementId;
        this.listener = listener;
    }

    public void setExtras(Map<String, String> extras) {
    }

    public void load() {
        final String accountId = InMobiSdk.getAccountId();
        StandInAd.post(new Runnable() {
            @Override
            public void run() {
                if (!StandInAd.hasIds(accountId) || placementId == 0) {
                    adContent = null;
                    listener.onAdLoadFailed(InMobiNative.this, InMobiAdRequestStatus.invalid(accountId, placementId));
                    return;
                }
                try {
                    JSONObject content = new JSONObject();
                    content.put("title", "InMobi ad " + placementId);
                    content.put("description", "InMobi native ad for account " + accountId);
                    landingUrl = StandInAd.serverUrl("");
                    content.put("landingURL", landingUrl);
                    content.put("icon", new JSONObject().put("url", StandInAd.serverUrl("files/icon.png")));
                    content.put("screenshots", new JSONObject().put("url", StandInAd.serverUrl("files/image.png")));
                    adContent = content.toString();
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                listener.onAdLoadSucceeded(InMobiNative.this);
            }
        });
    }

    /** The loaded ad's JSON content (a String), null before a load succeeds. */
    public Object getAdContent() {
        return adContent;
    }

    /** Records the impression of the ad shown in the view. */
    public static void bind(View view, InMobiNative ad) {
        Log.v(TAG, "impression: placement " + ad.placementId);
    }

    public static void unbind(View view) {
    }

    public void reportAdClick(Map<String, String> params) {
        Log.v(TAG, "click: placement " + placementId);
    }

    /** Reports the click, opens the landing page and reports that the user left the app. */
    public void reportAdClickAndOpenLandingPage(Map<String, String> params) {
        Log.v(TAG, "click: placement " + placementId);
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(landingUrl));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "landing page not opened: " + e);
        }
        StandInAd.post(new Runnable() {
            @Override
            public void run() {
                listener.onUserLeftApplication(InMobiNative.this);
            }
        });
    }
}
