/* STAND-IN for the Oneway ad SDK (mobi.oneway.sdk): only the listener its adapter implements. */
package mobi.oneway.sdk;

public interface OnewaySdkListener {

    void onAdReady(String placementId);

    void onAdStart(String placementId);

    void onAdFinish(String placementId, OnewayVideoFinishType result);

    void onSdkError(OnewaySdkError error, String message);
}
