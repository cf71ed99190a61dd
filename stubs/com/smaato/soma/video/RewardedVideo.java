/* STAND-IN for the Smaato SDK (com.smaato.soma): only the members this SDK calls; plain local behaviour. */
package com.smaato.soma.video;

/** Only probed by name (VideoAdControlSdk lists "Smaato" when it exists); no member is called. */
public class RewardedVideo {
}
