/* STAND-IN for the Facebook Audience Network SDK (com.facebook.ads): only the members this SDK calls; plain local behaviour. */
package com.facebook.ads;

public class AdError {

    private final String mErrorMessage;

    public AdError(String errorMessage) {
        mErrorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }
}
