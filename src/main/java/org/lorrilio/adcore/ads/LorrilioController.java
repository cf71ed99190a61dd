package org.lorrilio.adcore.ads;

import android.content.Context;
import android.util.Log;

import java.io.File;

import org.lorrilio.adcore.utils.AdUtils;

public final class LorrilioController {

    private LorrilioController() {
    }

    /**
     * Sets the ad core up for this app: downloads go to "lorrilio" in the app's cache dir. Calling
     * it again sets the same values. With debug the chosen folder is logged.
     */
    public static void init(Context context, boolean debug) {
        AdUtils.cacheDirPath = new File(context.getApplicationContext().getCacheDir(), "lorrilio").getAbsolutePath();
        if(debug) {
            Log.d("lorrilio-ads", "cache dir " + AdUtils.cacheDirPath);
        }
    }
}
