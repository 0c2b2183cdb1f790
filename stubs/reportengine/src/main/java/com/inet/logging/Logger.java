// Stand-in for the report engine API: a named engine log with levels, written to standard error.
package com.inet.logging;

import java.io.PrintStream;

/**
 * A named log of the engine. Each entry is one line "[LEVEL] name: message" on standard error; a
 * throwable is written with its stack trace. Entries above the log's level are dropped.
 */
public class Logger {

    /** Level that writes nothing. */
    public static final int OFF = 0;

    /** Level that writes errors only. */
    public static final int ERROR = 1;

    /** Level that writes errors and warnings. */
    public static final int WARN = 2;

    /** Level that writes errors, warnings and information. */
    public static final int INFO = 3;

    /** Level that writes everything. */
    public static final int DEBUG = 4;

    private final String name;

    private volatile int level = INFO;

    Logger( String name ) {
        this.name = name;
    }

    /**
     * @param level one of {@link #OFF}, {@link #ERROR}, {@link #WARN}, {@link #INFO}, {@link #DEBUG}
     */
    public void setLogLevel( int level ) {
        this.level = level;
    }

    public boolean isError() {
        return level >= ERROR;
    }

    public boolean isWarning() {
        return level >= WARN;
    }

    public boolean isInfo() {
        return level >= INFO;
    }

    public boolean isDebug() {
        return level >= DEBUG;
    }

    public void error( Object msg ) {
        if( isError() ) {
            write( "ERROR", msg );
        }
    }

    public void warn( Object msg ) {
        if( isWarning() ) {
            write( "WARN", msg );
        }
    }

    public void info( Object msg ) {
        if( isInfo() ) {
            write( "INFO", msg );
        }
    }

    public void debug( Object msg ) {
        if( isDebug() ) {
            write( "DEBUG", msg );
        }
    }

    private void write( String levelName, Object msg ) {
        PrintStream out = System.err;
        synchronized( out ) {
            if( msg instanceof Throwable ) {
                out.println( "[" + levelName + "] " + name + ":" );
                ((Throwable)msg).printStackTrace( out );
            } else {
                out.println( "[" + levelName + "] " + name + ": " + msg );
            }
        }
    }
}
