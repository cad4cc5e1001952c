// Stand-in for the MEGA native SDK (nz.mega.sdk), which no registry serves. The mega.nz server cannot be
// had here: every login, node fetch and download finishes with an error.
package nz.mega.sdk;

public class MegaApiAndroid extends MegaApiJava {
    public static final int LOG_LEVEL_WARNING = 2;
    public static final int LOG_LEVEL_INFO = 3;
    public static final int LOG_LEVEL_DEBUG = 4;
    public static final int LOG_LEVEL_MAX = 5;

    public MegaApiAndroid(String appKey, String userAgent, String basePath) {
    }

    /** The stand-in writes no log. */
    public static void addLoggerObject(MegaLoggerInterface megaLogger) {
    }

    public static void setLogLevel(int logLevel) {
    }
}
