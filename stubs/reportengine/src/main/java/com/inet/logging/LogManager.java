// Stand-in for the report engine API: hands out the engine's named logs.
package com.inet.logging;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Gives the engine log of a name; the same name always gives the same log.
 */
public class LogManager {

    private static final Map<String, Logger> LOGGERS = new ConcurrentHashMap<>();

    private LogManager() {
    }

    /**
     * @param name the name of the log
     * @return the log of this name, created at level {@link Logger#INFO} on first use
     */
    public static Logger getLogger( String name ) {
        return LOGGERS.computeIfAbsent( name, Logger::new );
    }
}
