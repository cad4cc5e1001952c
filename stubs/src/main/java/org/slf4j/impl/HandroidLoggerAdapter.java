// Stand-in for the logging binding's settings class that App sets. Logging itself reaches android.util.Log
// through the served binding org.slf4j:slf4j-android (its StaticLoggerBinder); this class only holds the values.
package org.slf4j.impl;

/**
 * The served binding offers no hook for either value: it tags each message with the logger's (shortened)
 * class name and lets {@code android.util.Log.isLoggable} decide whether debug messages are written. So
 * {@link #DEBUG} and {@link #APP_NAME} are plain fields here that nothing else reads.
 */
public final class HandroidLoggerAdapter {
    /** Whether debug logging was asked for; kept only. */
    public static boolean DEBUG = false;
    /** The application's name for log lines; kept only. */
    public static String APP_NAME = null;

    private HandroidLoggerAdapter() {
    }
}
