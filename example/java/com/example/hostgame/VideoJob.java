package com.example.hostgame;

/** J2 (rewarded video) in the example: calls the job's public calls as a host does and prints what comes back. */
public class VideoJob {

    public static void run(Host host, String appkey) throws Exception {
        // TODO(J2)
    }
}
