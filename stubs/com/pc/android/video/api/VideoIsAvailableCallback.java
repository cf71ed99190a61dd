/* STAND-IN for the Pingcoo video SDK (com.pc.android.video.api): only the callback its adapter implements. */
package com.pc.android.video.api;

public interface VideoIsAvailableCallback {

    void onDisabled();

    void onAvailable(boolean isAvailable);
}
