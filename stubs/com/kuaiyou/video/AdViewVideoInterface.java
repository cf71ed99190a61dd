/* STAND-IN for the Adview ad SDK (com.kuaiyou.video): only the members this SDK calls; plain local behaviour. */
package com.kuaiyou.video;

/** Callbacks of an {@link AdViewVideoManager}, all on the main looper. */
public interface AdViewVideoInterface {

    void onReceivedVideo(String vast);

    void onFailedReceivedVideo(String error);

    void onVideoReady();

    void onVideoStartPlayed();

    void onVideoFinished();

    void onVideoClosed();

    void onPlayedError(String error);
}
