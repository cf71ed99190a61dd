/* STAND-IN for the Chartboost SDK (com.chartboost.sdk): only the members this SDK calls; plain local behaviour. */
package com.chartboost.sdk;

public class CBLocation {

    public static final String LOCATION_DEFAULT = "Default";
}
