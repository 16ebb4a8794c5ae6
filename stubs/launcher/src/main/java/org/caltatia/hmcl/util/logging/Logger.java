// Stand-in for the launcher core's logger: lines with time and level on standard output.
package org.caltatia.hmcl.util.logging;

import java.time.LocalTime;
import java.time.temporal.ChronoUnit;

public final class Logger {
    public static final Logger LOG = new Logger();

    private Logger() {
    }

    public void info(String message) {
        log("INFO", message, null);
    }

    public void warning(String message) {
        log("WARN", message, null);
    }

    public void warning(String message, Throwable exception) {
        log("WARN", message, exception);
    }

    private synchronized void log(String level, String message, Throwable exception) {
        System.out.println("[" + LocalTime.now().truncatedTo(ChronoUnit.MILLIS) + "] [" + level + "] " + message);
        if (exception != null) exception.printStackTrace(System.out);
    }
}
