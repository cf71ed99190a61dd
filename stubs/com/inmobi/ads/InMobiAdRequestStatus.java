/* STAND-IN for the InMobi ad SDK (com.inmobi.ads): only the members this SDK calls; plain local behaviour. */
package com.inmobi.ads;

/** Why an InMobi ad request failed. */
public class InMobiAdRequestStatus {

    /** Status code of a request made without an account id or with placement 0. */
    static final int REQUEST_INVALID = 1;

    private final int statusCode;
    private final String message;

    InMobiAdRequestStatus(int statusCode, String message) {
        this.statusCode = statusCode;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /** The failure of a request made without an account id (InMobiSdk.init) or with placement 0. */
    static InMobiAdRequestStatus invalid(String accountId, long placementId) {
        return new InMobiAdRequestStatus(REQUEST_INVALID,
                "invalid request: account id '" + accountId + "', placement " + placementId);
    }
}
