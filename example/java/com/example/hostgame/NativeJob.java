package com.example.hostgame;

/** J3 (native ads) in the example: calls the job's public calls as a host does and prints what comes back. */
public class NativeJob {

    public static void run(Host host, String appkey) throws Exception {
        // TODO(J3)
    }
}
