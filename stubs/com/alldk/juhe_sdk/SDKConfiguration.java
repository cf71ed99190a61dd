/* STAND-IN for the Alldk aggregation SDK (com.alldk.juhe_sdk): only the members this SDK calls; plain local behaviour. */
package com.alldk.juhe_sdk;

import android.content.Context;

/** Settings handed to AdViewInterManager.init; it only carries what the builder was given. */
public class SDKConfiguration {

    public enum InstlControlMode {
        UNSPECIFIED
    }

    private final Context mContext;
    private final InstlControlMode mInstlControlMode;

    private SDKConfiguration(Builder builder) {
        mContext = builder.mContext;
        mInstlControlMode = builder.mInstlControlMode;
    }

    public static class Builder {

        private final Context mContext;
        private InstlControlMode mInstlControlMode = InstlControlMode.UNSPECIFIED;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder setInstlControlMode(InstlControlMode mode) {
            mInstlControlMode = mode;
            return this;
        }

        public SDKConfiguration build() {
            return new SDKConfiguration(this);
        }
    }
}
