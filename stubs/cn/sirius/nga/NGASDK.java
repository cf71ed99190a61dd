/* STAND-IN for the Aliyun NGA ad SDK (cn.sirius.nga): only the members this SDK calls; plain local behaviour. */
package cn.sirius.nga;

import android.app.Activity;
import android.content.Context;

import cn.sirius.nga.properties.NGAProperties;

public interface NGASDK {

    void init(Context context, String appId);

    void registerActivity(Class<? extends Activity> activityClass);

    /** Attaches an ad's properties: the SDK answers through the listener the properties carry. */
    void attach(NGAProperties properties);
}
