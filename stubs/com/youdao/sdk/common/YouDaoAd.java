/* STAND-IN for the YouDao ad SDK (com.youdao.sdk.common.YouDaoAd): only the members this SDK calls. */
package com.youdao.sdk.common;

public class YouDaoAd {

    private static YouDaoOptions sOptions;

    public static synchronized YouDaoOptions getYouDaoOptions() {
        if (sOptions == null) {
            sOptions = new YouDaoOptions();
        }
        return sOptions;
    }
}
