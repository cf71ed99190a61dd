/* STAND-IN for the Smaato SDK (com.smaato.soma): only the members this SDK calls; plain local behaviour. */
package com.smaato.soma;

/** The ids and options an ad is requested with. */
public class AdSettings {

    private long mPublisherId;
    private long mAdspaceId;
    private boolean mHttpsOnly;

    public void setPublisherId(long publisherId) {
        mPublisherId = publisherId;
    }

    public void setAdspaceId(long adspaceId) {
        mAdspaceId = adspaceId;
    }

    public void setHttpsOnly(boolean httpsOnly) {
        mHttpsOnly = httpsOnly;
    }

    public long getPublisherId() {
        return mPublisherId;
    }

    public long getAdspaceId() {
        return mAdspaceId;
    }
}
