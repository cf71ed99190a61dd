/* STAND-IN for the Yumi ad SDK (com.yumi.android.sdk.ads.publish): only the members this SDK calls; plain local behaviour. */
package com.yumi.android.sdk.ads.publish.enumbean;

public enum LayerErrorCode {

    ERROR_INVALID(1, "slot id is empty");

    private final int mCode;
    private final String mMsg;

    LayerErrorCode(int code, String msg) {
        mCode = code;
        mMsg = msg;
    }

    public int getCode() {
        return mCode;
    }

    public String getMsg() {
        return mMsg;
    }
}
