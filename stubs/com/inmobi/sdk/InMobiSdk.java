/* STAND-IN for the InMobi ad SDK (com.inmobi.sdk): only the members this SDK calls; plain local behaviour. */
package com.inmobi.sdk;

import android.content.Context;

/** Process-wide InMobi set-up: the account id that every later ad request uses. */
public class InMobiSdk {

    public enum LogLevel { ERROR }

    private static String sAccountId;

    public static void init(Context context, String accountId) {
        sAccountId = accountId;
    }

    public static void setLogLevel(LogLevel level) {
    }

    /** Stand-in only: the account id given to the last init (null before it). */
    public static String getAccountId() {
        return sAccountId;
    }
}
