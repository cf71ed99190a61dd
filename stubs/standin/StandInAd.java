/*
 * STAND-IN (not a real ad network): the one shared helper that every ad-network stand-in in stubs/
 * uses to answer on the main looper and to put a plain visible ad on an activity.
 */
package standin;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

public final class StandInAd {

    /** What a shown stand-in ad reports; a network's stand-in forwards each to its own listener. */
    public abstract static class Listener {
        public void onShown() {}
        public void onClicked() {}
        /** Video only: the video played to its end (completion / reward), reported before the close. */
        public void onCompleted() {}
        public void onClosed() {}
    }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private StandInAd() {}

    /** Runs the callback later on the main looper, as an ad SDK answers. */
    public static void post(Runnable callback) {
        MAIN.post(callback);
    }

    /** True when every id is non-empty: a stand-in loads only with the ids its SDK needs. */
    public static boolean hasIds(String... ids) {
        if (ids == null || ids.length == 0) {
            return false;
        }
        for (String id : ids) {
            if (id == null || id.trim().length() == 0) {
                return false;
            }
        }
        return true;
    }

    /** Base URL of the stand-in ad server (set by the server when it starts). */
    public static String serverUrl(String path) {
        return System.getProperty("standin.server", "http://127.0.0.1:8080/") + path;
    }

    /**
     * Puts one solid full-screen view with the network's name on the activity: its body reports a
     * click, its "Close" button removes it and reports the close (a video reports completion first).
     */
    public static View show(Activity activity, String network, boolean video, Listener listener) {
        return show((ViewGroup) activity.getWindow().getDecorView().findViewById(android.R.id.content),
                network, video, listener);
    }

    /** The same, inside a container that the app hands its SDK (a splash or banner slot). */
    public static View show(ViewGroup container, String network, final boolean video, final Listener listener) {
        android.content.Context context = container.getContext();
        final FrameLayout ad = new FrameLayout(context);
        ad.setBackgroundColor(video ? Color.rgb(20, 60, 120) : Color.rgb(30, 110, 60));
        ad.setContentDescription(network + (video ? " video ad" : " ad"));
        TextView label = new TextView(context);
        label.setText(network + (video ? " video ad" : " ad"));
        label.setTextColor(Color.WHITE);
        label.setTextSize(24);
        label.setGravity(Gravity.CENTER);
        ad.addView(label, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        ad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClicked();
            }
        });
        Button close = new Button(context);
        close.setText("Close");
        close.setTextColor(Color.BLACK);
        close.setBackgroundColor(Color.rgb(230, 230, 230));
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewGroup parent = (ViewGroup) ad.getParent();
                if (parent != null) {
                    parent.removeView(ad);
                }
                if (video) {
                    listener.onCompleted();
                }
                listener.onClosed();
            }
        });
        ad.addView(close, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        container.addView(ad, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        post(new Runnable() {
            @Override
            public void run() {
                listener.onShown();
            }
        });
        return ad;
    }
}
