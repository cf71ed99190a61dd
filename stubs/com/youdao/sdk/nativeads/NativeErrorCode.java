/* STAND-IN for the YouDao ad SDK (com.youdao.sdk.nativeads): the error kinds this stand-in reports. */
package com.youdao.sdk.nativeads;

public enum NativeErrorCode {
    INVALID_ARGUMENT,
    NO_AD_READY
}
