/*
 * Holds the SDK version string as a compile-time constant for other code.
 */
package com.galvano.platform;

public class GalvanoConfig {
    public static final String JOYPLE_SDK_VERSION = "2.16.3";
}
