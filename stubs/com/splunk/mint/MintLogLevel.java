/*
 * Stand-in for Splunk Mint's log level, which no registry here serves. Each level maps to
 * Android's log priority.
 */
package com.splunk.mint;

import android.util.Log;

public enum MintLogLevel {
    Error(Log.ERROR);

    final int priority;

    MintLogLevel(int priority) {
        this.priority = priority;
    }
}
