/*
 * Stand-in for Splunk Mint, a crash and event reporting service that no registry here serves.
 * It writes each event to Android's log instead of sending it.
 */
package com.splunk.mint;

import android.util.Log;

public final class Mint {

    private Mint() {
    }

    public static void logEvent(String name, MintLogLevel level, String key, String value) {
        Log.println(level.priority, "Mint", name + " " + key + "=" + value);
    }
}
