// Stands in for the platform's Log: errors are handed on to the JDK's logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Log {
    private final Logger logger;

    Log(String name) {
        logger = Logger.getLogger(name);
    }

    public void error(Throwable throwable) {
        logger.log(Level.SEVERE, throwable.toString(), throwable);
    }
}
