/* STAND-IN for the YouDao ad SDK (com.youdao.sdk.video): one loaded video ad. */
package com.youdao.sdk.video;

public class VideoAd {
}
