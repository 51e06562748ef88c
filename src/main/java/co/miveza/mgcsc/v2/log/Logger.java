package co.miveza.mgcsc.v2.log;

import co.miveza.mgcsc.utils.DebugLogger;

/** Static face of DebugLogger for the v2 engine. */
public class Logger {
    private static final DebugLogger logger = new DebugLogger(3);

    public static void debug(String msg) {
        logger.debug(msg);
    }

    public static void setLevel(int level) {
        logger.setLevel(level);
    }
}
