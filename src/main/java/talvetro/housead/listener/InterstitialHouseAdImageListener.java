/*
 * Callbacks for an ad image download's start, success, or failure with an integer code.
 */
package talvetro.housead.listener;

/**
 * 广告图片下载回调
 */
public interface InterstitialHouseAdImageListener {
    void onDownloadStart();

    void onDownloadSuccess();

    void onDownloadFailed(int errorcode);
}
