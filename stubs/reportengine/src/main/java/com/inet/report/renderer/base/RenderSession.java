// Stand-in for the report engine API: the report run of the current thread.
package com.inet.report.renderer.base;

import com.inet.report.Engine;

/**
 * The report run going on in the current thread.
 */
public class RenderSession implements AutoCloseable {

    private static final ThreadLocal<RenderSession> CURRENT = new ThreadLocal<>();

    private final Engine mainEngine;

    private RenderSession( Engine mainEngine ) {
        this.mainEngine = mainEngine;
    }

    /**
     * Starts the run of a report in the current thread; close ends it.
     *
     * @param engine the report that runs
     * @return the session
     */
    public static RenderSession start( Engine engine ) {
        RenderSession session = new RenderSession( engine );
        CURRENT.set( session );
        return session;
    }

    /**
     * @return the run of the current thread, or null if no report runs in it
     */
    public static RenderSession getCurrent() {
        return CURRENT.get();
    }

    /**
     * @return the report that runs
     */
    public Engine getMainEngine() {
        return mainEngine;
    }

    @Override
    public void close() {
        CURRENT.remove();
    }
}
