/* STAND-IN for the Facebook Audience Network SDK (com.facebook.ads): only the members this SDK calls; plain local behaviour. */
package com.facebook.ads;

public interface Ad {

    String getPlacementId();
}
