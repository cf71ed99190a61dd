package com.example.hostgame;

/** J7 (Lorrilio HTTP layer) in the example: calls the job's public calls as a host does and prints what comes back. */
public class HttpJob {

    public static void run(Host host, String appkey) throws Exception {
        // TODO(J7)
    }
}
