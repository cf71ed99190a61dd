/* STAND-IN for the Baidu ad SDK (com.baidu.mobads): only the members this SDK calls; plain local behaviour. */
package com.baidu.mobads;

import android.content.Context;

public class BaiduManager {

    /** Nothing to set up locally: the loads only need the app id given to AdView.setAppSid. */
    public static void init(Context context) {
    }
}
