package com.example.hostgame;

import android.widget.TextView;

import com.unity3d.player.UnityPlayer;
import com.valretix.unityplugin.UntiyAndroidAdActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/**
 * J5 (Unity bridge) in the example: UntiyAndroidAdActivity runs as the game's activity and the
 * game's script calls its public methods (interstitial block B1, video blocks V1 and V2 with
 * showLimit 1); the answers come back through UnityPlayer.UnitySendMessage.
 */
public class UnityJob {

    /** The game object the script names for the answers. */
    private static final String GAME_OBJECT = "AdManager";

    private static int sSeen;

    public static void run(Host host, String appkey) throws Exception {
        ActivityController<UntiyAndroidAdActivity> controller =
                Robolectric.buildActivity(UntiyAndroidAdActivity.class).setup();
        UntiyAndroidAdActivity game = controller.get();
        sSeen = UnityPlayer.getSentMessages().size();

        Host.say("J5 initInterstitialAd(sample-interstitial)");
        game.initInterstitialAd("sample-interstitial");
        Host.waitFor(() -> host.stats("12") > 0, 10000);
        Host.waitFor(() -> false, 1000);
        Host.say("J5 getInterstitialAdCacheReady(" + GAME_OBJECT + ", onInterstitialReady, B1) = "
                + game.getInterstitialAdCacheReady(GAME_OBJECT, "onInterstitialReady", "B1"));
        messages();
        Host.say("J5 showInterstitialAd(B1)");
        game.showInterstitialAd("B1");
        closeAd(game);

        Host.say("J5 initVideoAd(" + GAME_OBJECT + ", onVideo, " + appkey + ") = \""
                + game.initVideoAd(GAME_OBJECT, "onVideo", appkey) + "\"");
        Host.waitFor(() -> sent("onVideoReady"), 10000);
        messages();
        for (String blockId : new String[] {"V1", "V2", "V2"}) {
            Host.waitFor(() -> !VideoJob.statuses().contains("=1"), 5000);
            Host.say("J5 getVideoAdCacheReady(" + GAME_OBJECT + ", onVideoCacheReady, " + blockId + ") = "
                    + game.getVideoAdCacheReady(GAME_OBJECT, "onVideoCacheReady", blockId));
            messages();
            Host.say("J5 showVideoAd(" + blockId + ")");
            game.showVideoAd(blockId);
            closeAd(game);
        }

        Host.say("J5 the game's activity ends (onPause, onStop, onDestroy)");
        controller.pause().stop().destroy();
        messages();
    }

    /** Presses the Close of the ad on screen, if any, and prints the messages that follow. */
    private static void closeAd(UntiyAndroidAdActivity game) {
        TextView[] close = new TextView[1];
        Host.waitFor(() -> (close[0] = Host.closeButton(game)) != null || sent("onPlayFailed"), 3000);
        Host.say("J5   ad on screen = " + (close[0] == null ? "none" : Host.adName(close[0])));
        if (close[0] != null) {
            close[0].performClick();
            Host.say("J5   Close pressed");
            Host.waitFor(() -> false, 500);
        }
        messages();
    }

    /** Whether a message to this method came since the last printed ones. */
    private static boolean sent(String method) {
        List<String[]> all = UnityPlayer.getSentMessages();
        for (String[] message : all.subList(sSeen, all.size())) {
            if (method.equals(message[1])) {
                return true;
            }
        }
        return false;
    }

    /** Prints the messages sent to the game since the last call. */
    private static void messages() {
        List<String[]> all = UnityPlayer.getSentMessages();
        for (String[] message : all.subList(sSeen, all.size())) {
            Host.say("J5   UnitySendMessage(" + message[0] + ", " + message[1] + ", " + message[2] + ")");
        }
        sSeen = all.size();
    }
}
