package com.obrozo.thinkgear;

import android.util.Log;

/**
* A class to store meta information about this ThinkGear SDK, such as the
* build date and an exact version number to differentiate different public
* releases of this SW and their contents.
*/
public final class TGconfig {

    /** Major version of this API (non-incremental) */
    public static final int version      = 49;

    /** Incremental/minor version of this API */
    public static final int minorversion = 50;

    /** The host/IP of the Builder/Compiler of this code */
    public static final String builder = "sdkbuilder";

    /** The Title/Date of the official release */
    public static final String build_title =
        "2014-09-15 SDK Release";

    /** A flag for when the SDK is in STUB mode returning dummy data */
    public static final boolean TGstubs = false;

    /**
     * Get the version from the configuration
     * @return A positive version number of this SDK
     */
    public static int getVersion() { return version; }

    /**
     * Get the minor version from the configuration
     * @return A positive minor version number of this SDK
     */
    public static int getMinorVersion() { return minorversion; }

    /**
     * Get the descriptive title of this version from the configuration
     * @return A string containing a full description of this SDK
     */
    public static String getTitle() { return build_title; }

    /**
     * A logging tool to capture calls to services that are not provided
     * in a particular build.
     * @param service The string descriptive name of the called service
     */
    public static void logNonProvisioned(String service) {
        // Only logs at warning level under the tag ThinkGear-SDK and does not throw, so execution
        // continues past the unprovided call.
        Log.w("ThinkGear-SDK", "called but not provisioned: " + service + 
            " is not provided in this configuration");
    }
}
