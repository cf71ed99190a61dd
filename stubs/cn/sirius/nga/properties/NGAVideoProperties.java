/* STAND-IN for the Aliyun NGA ad SDK (cn.sirius.nga): only the members this SDK calls; plain local behaviour. */
package cn.sirius.nga.properties;

import android.app.Activity;

/** A rewarded-video ad. */
public class NGAVideoProperties extends NGAProperties {

    private NGAVideoListener mListener;

    public NGAVideoProperties(Activity activity, String appId, String positionId) {
        super(activity, appId, positionId);
    }

    public void setListener(NGAVideoListener listener) {
        mListener = listener;
    }

    public NGAVideoListener getListener() {
        return mListener;
    }
}
