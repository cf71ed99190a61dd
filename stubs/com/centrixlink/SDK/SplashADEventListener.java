/* STAND-IN for the Centrixlink ad SDK (com.centrixlink.SDK): only the members this SDK calls; plain local behaviour. */
package com.centrixlink.SDK;

import java.util.Map;

public interface SplashADEventListener {

    void centrixlinkSplashADDidShow(Map map);

    void centrixlinkSplashADAction(Map map);

    void centrixlinkSplashADShowFail(AD_PlayError error);

    void centrixlinkSplashADClosed(Map map);

    void centrixlinkSplashADFinished(Map map);

    void centrixlinkSplashADSkip(Map map);
}
