/* STAND-IN for the YouDao ad SDK (com.youdao.sdk.video): the video playing options this SDK sets. */
package com.youdao.sdk.video;

public class VideoStrategy {

    /** The stand-in's video plays the same way either way. */
    public void setBackPlay(boolean backPlay) {
    }
}
