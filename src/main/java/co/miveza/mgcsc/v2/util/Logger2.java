package co.miveza.mgcsc.v2.util;

import co.miveza.mgcsc.utils.DebugLogger;

/** The v2 name of DebugLogger. */
public class Logger2 extends DebugLogger {
    public Logger2(int level) {
        super(level);
    }
}
