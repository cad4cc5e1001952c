// Stand-in for the MEGA native SDK (nz.mega.sdk), which no registry serves: it logs in, fetches the account's tree and
// downloads over a plain JSON route of the Mega replacement server (stubs/.../standin/mega); Mega's own ciphered
// protocol is not rebuilt.
package nz.mega.sdk;

public class MegaApiAndroid extends MegaApiJava {
    public static final int LOG_LEVEL_WARNING = 2;
    public static final int LOG_LEVEL_INFO = 3;
    public static final int LOG_LEVEL_DEBUG = 4;
    public static final int LOG_LEVEL_MAX = 5;

    /** The stand-in keeps the account's nodes in memory, so basePath (the SDK's local cache) stays unused. */
    public MegaApiAndroid(String appKey, String userAgent, String basePath) {
    }

    /** Adds a logger that the requests are logged to, at or below the log level. */
    public static void addLoggerObject(MegaLoggerInterface megaLogger) {
        loggers.add(megaLogger);
    }

    public static void setLogLevel(int logLevel) {
        MegaApiJava.logLevel = logLevel;
    }
}
