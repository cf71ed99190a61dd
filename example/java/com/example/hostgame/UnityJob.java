package com.example.hostgame;

/** J5 (Unity bridge) in the example: calls the job's public calls as a host does and prints what comes back. */
public class UnityJob {

    public static void run(Host host, String appkey) throws Exception {
        // TODO(J5)
    }
}
