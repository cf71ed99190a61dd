/*
 * Callbacks for the stages of a configuration request: start, success, failure with an error code,
 * and finish for an app key.
 */
package talvetro.housead.listener;

/**
 * 配置请求状态回调
 */
public interface InterstitialHouseAdRequestStateListener {
    void onRequestStart();

    void onRequestSuccess();

    void onRequestFailed(int errorCode);

    void onConfigRequestFinished(String appkey);
}
