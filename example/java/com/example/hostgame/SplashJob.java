package com.example.hostgame;

/** J4 (splash) in the example: calls the job's public calls as a host does and prints what comes back. */
public class SplashJob {

    public static void run(Host host, String appkey) throws Exception {
        // TODO(J4)
    }
}
