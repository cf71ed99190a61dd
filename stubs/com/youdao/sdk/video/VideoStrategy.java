/* STAND-IN for the YouDao ad SDK (com.youdao.sdk.video): the video playing options this SDK sets. */
package com.youdao.sdk.video;

public class VideoStrategy {

    private boolean mBackPlay;

    public void setBackPlay(boolean backPlay) {
        mBackPlay = backPlay;
    }

    public boolean isBackPlay() {
        return mBackPlay;
    }
}
