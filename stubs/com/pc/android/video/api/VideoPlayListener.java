/* STAND-IN for the Pingcoo video SDK (com.pc.android.video.api): the play listener its adapter extends. */
package com.pc.android.video.api;

public class VideoPlayListener {

    /** The video was shown and played to its end. */
    public void onVideoShowSuccess() {
    }

    /** The video was closed before its end. */
    public void onVideoShowFail() {
    }

    /** No video could be fetched to play. */
    public void onVideoRequestFail() {
    }
}
