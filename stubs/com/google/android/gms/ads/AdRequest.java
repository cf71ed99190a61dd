/* STAND-IN for the Google Mobile Ads SDK (com.google.android.gms.ads): only the members this SDK calls; plain local behaviour. */
package com.google.android.gms.ads;

public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {

        public Builder() {
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
