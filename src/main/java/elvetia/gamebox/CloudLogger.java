package elvetia.gamebox;

/**
 * The library's log settings: the level from which messages are kept and where they go.
 */
public class CloudLogger {
    private static volatile int sLogLevel;
    private static volatile String sLogPath;

    public static void setLogLevel(int level) {
        sLogLevel = level;
    }

    public static void setLogPath(String path) {
        sLogPath = path;
    }
}
