/*
 * STAND-IN for Unity's player (com.unity3d.player): only UnitySendMessage, which prints each
 * message and keeps it for a runner to read, in place of handing it to the game's scripts.
 */
package com.unity3d.player;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {

    private static final List<String[]> sMessages = new ArrayList<String[]>();

    public static void UnitySendMessage(String gameObject, String method, String message) {
        synchronized (sMessages) {
            sMessages.add(new String[] {gameObject, method, message});
        }
        System.out.println("[UnityPlayer] UnitySendMessage " + gameObject + " " + method + " " + message);
    }

    /** The messages sent so far, oldest first, each as {gameObject, method, message}. */
    public static List<String[]> getSentMessages() {
        synchronized (sMessages) {
            return new ArrayList<String[]>(sMessages);
        }
    }
}
