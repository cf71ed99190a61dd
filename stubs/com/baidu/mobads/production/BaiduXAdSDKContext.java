/* STAND-IN for the Baidu ad SDK (com.baidu.mobads): only the members this SDK calls; plain local behaviour. */
package com.baidu.mobads.production;

public class BaiduXAdSDKContext {

    /** Nothing runs in the background locally, so there is nothing to stop. */
    public static void exit() {
    }
}
