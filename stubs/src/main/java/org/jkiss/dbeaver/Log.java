// Stand-in for the host application's API: writes to java.util.logging.
package org.jkiss.dbeaver;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Only debug and error exist here. DBeaver's Log also has info and warn.
 */
public class Log {

    private final Logger logger;

    private Log(Logger logger) {
        this.logger = logger;
    }

    public static Log getLog(Class<?> type) {
        return new Log(Logger.getLogger(type.getName()));
    }

    public void debug(Object message) {
        logger.fine(String.valueOf(message));
    }

    public void debug(Object message, Throwable error) {
        logger.log(Level.FINE, String.valueOf(message), error);
    }

    public void error(Object message) {
        logger.severe(String.valueOf(message));
    }
}
