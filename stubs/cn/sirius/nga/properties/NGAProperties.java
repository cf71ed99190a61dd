/* STAND-IN for the Aliyun NGA ad SDK (cn.sirius.nga): only the members this SDK calls; plain local behaviour. */
package cn.sirius.nga.properties;

import android.app.Activity;

/** What every ad's properties carry: the activity, the app id and the position id. */
public abstract class NGAProperties {

    private final Activity mActivity;
    private final String mAppId;
    private final String mPositionId;

    NGAProperties(Activity activity, String appId, String positionId) {
        mActivity = activity;
        mAppId = appId;
        mPositionId = positionId;
    }

    public Activity getActivity() {
        return mActivity;
    }

    public String getAppId() {
        return mAppId;
    }

    public String getPositionId() {
        return mPositionId;
    }
}
