/* STAND-IN for the Oneway ad SDK (mobi.oneway.sdk): the error kinds this stand-in reports. */
package mobi.oneway.sdk;

public enum OnewaySdkError {
    INVALID_ARGUMENT
}
