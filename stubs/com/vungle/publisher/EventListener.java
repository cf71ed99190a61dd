/* STAND-IN for the Vungle ad SDK (com.vungle.publisher): only the listener its adapter implements. */
package com.vungle.publisher;

public interface EventListener {

    void onAdStart();

    void onAdPlayableChanged(boolean isAdPlayable);

    void onVideoView(boolean isCompletedView, int watchedMillis, int videoDurationMillis);

    void onAdEnd(boolean wasSuccessfulView, boolean wasCallToActionClicked);

    void onAdUnavailable(String reason);
}
