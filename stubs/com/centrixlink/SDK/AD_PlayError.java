/* STAND-IN for the Centrixlink ad SDK (com.centrixlink.SDK): only the members this SDK calls; plain local behaviour. */
package com.centrixlink.SDK;

public class AD_PlayError {

    private final int mErrorCode;
    private final String mDesc;

    AD_PlayError(int errorCode, String desc) {
        mErrorCode = errorCode;
        mDesc = desc;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getDesc() {
        return mDesc;
    }
}
