/* STAND-IN for the Aliyun NGA ad SDK (cn.sirius.nga): only the members this SDK calls; plain local behaviour. */
package cn.sirius.nga.properties;

import android.app.Activity;
import android.view.ViewGroup;

/** An interstitial (insert) ad; shown inside the container when one is given, else on the activity. */
public class NGAInsertProperties extends NGAProperties {

    private final ViewGroup mContainer;
    private NGAInsertListener mListener;

    public NGAInsertProperties(Activity activity, String appId, String positionId, ViewGroup container) {
        super(activity, appId, positionId);
        mContainer = container;
    }

    public void setListener(NGAInsertListener listener) {
        mListener = listener;
    }

    public NGAInsertListener getListener() {
        return mListener;
    }

    public ViewGroup getContainer() {
        return mContainer;
    }
}
