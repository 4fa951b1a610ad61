/*
 * Writes errors and debug messages to the Android log under one tag; a null error message is
 * logged as "null".
 */
package jp.branotix.nobapp.soundanalyzer;

import android.util.Log;

public abstract class ErrorReporter {
    public static void logError(Throwable t) {
        Log.e("ErrorReport", String.valueOf(t.getMessage()));
    }
    public static void logDebug(String message) { Log.d("ErrorReport", message); }
}
