/* STAND-IN for the Centrixlink ad SDK (com.centrixlink.SDK): only the members this SDK calls; plain local behaviour. */
package com.centrixlink.SDK;

import java.util.Map;

public interface CentrixlinkVideoADListener {

    void centrixLinkHasPreloadAD(boolean hasAD);

    void centrixLinkVideoADWillShow(Map map);

    void centrixLinkVideoADDidShow(Map map);

    /** The map holds "playFinished" (Boolean): the video was played to its end. */
    void centrixLinkVideoADClose(Map map);

    void centrixLinkVideoADShowFail(Map map);

    void centrixLinkVideoADAction(Map map);
}
