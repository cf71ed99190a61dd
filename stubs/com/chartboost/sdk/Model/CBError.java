/* STAND-IN for the Chartboost SDK (com.chartboost.sdk): only the members this SDK calls; plain local behaviour. */
package com.chartboost.sdk.Model;

public class CBError {

    public enum CBImpressionError {
        NO_AD_FOUND
    }
}
