// Stand-in for the report engine API: the engine's own log.
package com.inet.report;

import com.inet.logging.LogManager;
import com.inet.logging.Logger;

/**
 * Writes to the engine's own log, named "ReportEngine".
 */
public class BaseUtils {

    private static final Logger LOGGER = LogManager.getLogger( "ReportEngine" );

    private BaseUtils() {
    }

    /**
     * @param msg a message or a throwable
     */
    public static void error( Object msg ) {
        LOGGER.error( msg );
    }

    /**
     * @param msg a message or a throwable
     */
    public static void debug( Object msg ) {
        LOGGER.debug( msg );
    }
}
