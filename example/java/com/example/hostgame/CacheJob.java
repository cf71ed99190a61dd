package com.example.hostgame;

/** J8 (Pingcoo resource cache) in the example: calls the job's public calls as a host does and prints what comes back. */
public class CacheJob {

    public static void run(Host host, String appkey) throws Exception {
        // TODO(J8)
    }
}
