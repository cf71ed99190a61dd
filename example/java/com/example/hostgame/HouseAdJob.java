package com.example.hostgame;

/** J6 (house-ad interstitial) in the example: calls the job's public calls as a host does and prints what comes back. */
public class HouseAdJob {

    public static void run(Host host, String appkey) throws Exception {
        // TODO(J6)
    }
}
