/* STAND-IN for the Changxian ad SDK (com.hy.changxianandroidsdk): only the listener its adapter implements. */
package com.hy.changxianandroidsdk.listener;

public interface CXSdkListener {

    void onStart();

    void onPause(long timeSpent);

    void onStop();

    void onDownloadClick();
}
