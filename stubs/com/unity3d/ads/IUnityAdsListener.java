/* STAND-IN for the Unity Ads SDK (com.unity3d.ads): only the listener its adapter implements. */
package com.unity3d.ads;

public interface IUnityAdsListener {

    void onUnityAdsError(UnityAds.UnityAdsError error, String message);

    void onUnityAdsReady(String placementId);

    void onUnityAdsStart(String placementId);

    void onUnityAdsFinish(String placementId, UnityAds.FinishState state);
}
