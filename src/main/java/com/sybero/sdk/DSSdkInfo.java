/*
 * Exposes the SDK's name and version as compile-time string constants.
 */
package com.sybero.sdk;

public class DSSdkInfo {
    public final static String SDK_NAME = "SybeRo";
    public final static String SDK_VERSION = "1.4.0.0";
}
