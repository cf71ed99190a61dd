/* STAND-IN for the YouDao ad SDK (com.youdao.sdk.common): the global options this SDK reads and sets. */
package com.youdao.sdk.common;

import com.youdao.sdk.video.VideoStrategy;

public class YouDaoOptions {

    private VideoStrategy mVideoStrategy;

    YouDaoOptions() {
    }

    public synchronized VideoStrategy getDefaultVideoStrategy() {
        if (mVideoStrategy == null) {
            mVideoStrategy = new VideoStrategy();
        }
        return mVideoStrategy;
    }

    public synchronized void setVideoStrategy(VideoStrategy videoStrategy) {
        mVideoStrategy = videoStrategy;
    }
}
