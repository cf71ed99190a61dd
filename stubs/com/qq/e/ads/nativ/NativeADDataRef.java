/* STAND-IN for the GDT ad SDK (com.qq.e.ads.nativ): only the members this SDK calls; plain local behaviour. */
package com.qq.e.ads.nativ;

import android.view.View;

/** One loaded GDT native ad: its texts, picture URLs, and the impression and click reports. */
public interface NativeADDataRef {

    String getTitle();

    String getDesc();

    String getIconUrl();

    String getImgUrl();

    void onExposured(View view);

    void onClicked(View view);
}
