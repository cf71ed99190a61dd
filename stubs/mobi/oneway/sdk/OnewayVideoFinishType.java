/* STAND-IN for the Oneway ad SDK (mobi.oneway.sdk): how a video ended. */
package mobi.oneway.sdk;

public enum OnewayVideoFinishType {
    SKIPPED,
    COMPLETED,
    ERROR
}
