/*
 * Adapts SLF4J logging calls onto a wrapped com.inet.logging.Logger. Every public log method hands
 * its text, arguments and throwable to one of five private level helpers, and markers are dropped
 * along the way. Each helper checks the wrapped logger's level flag before calling getMessage, so
 * a disabled level never pays for formatting. The message is then written, followed by the
 * throwable as a second entry of the same level. A static per-thread flag, set only while
 * getMessage formats, lets toTrace skip trace calls that happen on that thread during formatting.
 */
package com.inet.slf4j;

import javax.annotation.Nonnull;

import org.slf4j.Marker;
import org.slf4j.helpers.MessageFormatter;

/**
 * Logger class that maps the SLF4J log calls to the matching ServerLog levels. Trace is mapped to the debug level.
 */
public class InetSLF4JLogger implements org.slf4j.Logger {

    /**
     * Target of every level check and every write; set once in the constructor and never
     * reassigned.
     */
    private final com.inet.logging.Logger logger;

    /**
     * Create a new ServerLog SFL4j logger;
     *
     * @param logger bound ServerLog to this logger
     */
    InetSLF4JLogger( @Nonnull com.inet.logging.Logger logger ) {
        // The annotation does not check for null, so a null logger surfaces as a
        // NullPointerException on the first log or isXxxEnabled call.
        this.logger = logger;
    }

    /**
     * The level check comes before getMessage, so argument toString calls only run when debug
     * output is on.
     */
    private void toDebug( Throwable t, String msg, Object... arguments ) {
        if( !logger.isDebug() ) {
            return;
        }
        // Formatted text goes first; the throwable, if any, follows as its own debug entry.
        logger.debug( getMessage( msg, arguments ) );
        if( t != null ) {
            logger.debug( t );
        }
    }

    /**
     * Same check, format, write sequence as toDebug, at the error level.
     */
    private void toError( Throwable t, String msg, Object... arguments ) {
        if( !logger.isError() ) {
            return;
        }
        logger.error( getMessage( msg, arguments ) );
        if( t != null ) {
            logger.error( t );
        }
    }

    /**
     * Same check, format, write sequence as toDebug, at the info level.
     */
    private void toInfo( Throwable t, String msg, Object... arguments ) {
        if( !logger.isInfo() ) {
            return;
        }
        logger.info( getMessage( msg, arguments ) );
        if( t != null ) {
            logger.info( t );
        }
    }

    // set while a message is formatted, so that trace calls made during formatting are skipped
    private static final ThreadLocal<Object> isCalling = new ThreadLocal<>();

    /**
     * Trace has no level of its own here: it is gated by isDebug and written with debug.
     */
    private void toTrace( Throwable t, String msg, Object... arguments ) {
        // Non-null only while getMessage on this same thread is formatting, for example when an
        // argument's toString itself logs at trace. Such a call returns before anything is
        // written.
        if( isCalling.get() != null ) {
            return;
        }
        if( !logger.isDebug() ) {
            return;
        }
        logger.debug( getMessage( msg, arguments ) );
        if( t != null ) {
            logger.debug( t );
        }
    }

    /**
     * Warn is gated by isWarning and written with warn.
     */
    private void toWarn( Throwable t, String msg, Object... arguments ) {
        if( !logger.isWarning() ) {
            return;
        }
        logger.warn( getMessage( msg, arguments ) );
        if( t != null ) {
            logger.warn( t );
        }
    }

    /**
     * Shared by all helpers. A null msg becomes the text "null". Example: msg "a {} b" with
     * arguments [5] gives "a 5 b".
     */
    private static String getMessage( String msg, Object... arguments ) {
        String result = msg != null ? msg : "null";
        // With no arguments the text is returned as is, so a message such as "x {}" keeps its
        // braces.
        if( arguments != null && arguments.length > 0 ) {
            try {
                // Set before formatting because arrayFormat calls toString on the arguments, which
                // may log again.
                isCalling.set( Boolean.TRUE );
                // If formatting throws, result still holds the unformatted pattern, and that is
                // what gets logged.
                result = MessageFormatter.arrayFormat( result, arguments, null ).getMessage();
            } catch( Exception e ) {
                // ignore
            } finally {
                // Cleared in finally so the flag is reset on this thread even when formatting
                // failed.
                isCalling.set( null );
            }
        }
        return result;
    }

    @Override
    public void debug( String msg ) {
        // No varargs are passed, so arguments is an empty array and the text is not formatted.
        toDebug( null, msg );
    }

    @Override
    public void debug( String format, Object arg ) {
        // The single argument becomes a one-element varargs array.
        toDebug( null, format, arg );
    }

    @Override
    public void debug( String format, Object[] arguments ) {
        // The array itself becomes the varargs array, so a null array reaches getMessage as null
        // and skips formatting.
        toDebug( null, format, arguments );
    }

    @Override
    public void debug( String msg, Throwable t ) {
        // The throwable is logged after the plain message, and the message is not formatted.
        toDebug( t, msg );
    }

    @Override
    public void debug( Marker marker, String msg ) {
        // Marker overloads ignore the marker and behave like their unmarked counterparts.
        toDebug( null, msg );
    }

    @Override
    public void debug( String format, Object arg1, Object arg2 ) {
        toDebug( null, format, arg1, arg2 );
    }

    @Override
    public void debug( Marker marker, String format, Object arg ) {
        toDebug( null, format, arg );
    }

    @Override
    public void debug( Marker marker, String format, Object[] argArray ) {
        toDebug( null, format, argArray );
    }

    @Override
    public void debug( Marker marker, String msg, Throwable t ) {
        toDebug( t, msg );
    }

    @Override
    public void debug( Marker marker, String format, Object arg1, Object arg2 ) {
        toDebug( null, format, arg1, arg2 );
    }

    @Override
    public void error( String msg ) {
        toError( null, msg );
    }

    @Override
    public void error( String format, Object arg ) {
        toError( null, format, arg );
    }

    @Override
    public void error( String format, Object[] arguments ) {
        toError( null, format, arguments );
    }

    @Override
    public void error( String msg, Throwable t ) {
        toError( t, msg );
    }

    @Override
    public void error( Marker marker, String msg ) {
        toError( null, msg );
    }

    @Override
    public void error( String format, Object arg1, Object arg2 ) {
        toError( null, format, arg1, arg2 );
    }

    @Override
    public void error( Marker marker, String format, Object arg ) {
        toError( null, format, arg );
    }

    @Override
    public void error( Marker marker, String format, Object[] argArray ) {
        toError( null, format, argArray );
    }

    @Override
    public void error( Marker marker, String msg, Throwable t ) {
        toError( t, msg );
    }

    @Override
    public void error( Marker marker, String format, Object arg1, Object arg2 ) {
        toError( null, format, arg1, arg2 );
    }

    /**
     * Every instance reports this same name, whichever logger it wraps.
     */
    @Override
    public String getName() {
        // use this class name as logger name
        return InetSLF4JLogger.class.getName();
    }

    @Override
    public void info( String msg ) {
        toInfo( null, msg );
    }

    @Override
    public void info( String format, Object arg ) {
        toInfo( null, format, arg );
    }

    @Override
    public void info( String format, Object[] arguments ) {
        toInfo( null, format, arguments );
    }

    @Override
    public void info( String msg, Throwable t ) {
        toInfo( t, msg );
    }

    @Override
    public void info( Marker marker, String msg ) {
        toInfo( null, msg );
    }

    @Override
    public void info( String format, Object arg1, Object arg2 ) {
        toInfo( null, format, arg1, arg2 );
    }

    @Override
    public void info( Marker marker, String format, Object arg ) {
        toInfo( null, format, arg );
    }

    @Override
    public void info( Marker marker, String format, Object[] argArray ) {
        toInfo( null, format, argArray );
    }

    @Override
    public void info( Marker marker, String msg, Throwable t ) {
        toInfo( t, msg );
    }

    @Override
    public void info( Marker marker, String format, Object arg1, Object arg2 ) {
        toInfo( null, format, arg1, arg2 );
    }

    /**
     * Mirrors the gate used in toDebug, so callers that check first see the same answer.
     */
    @Override
    public boolean isDebugEnabled() {
        return logger.isDebug();
    }

    @Override
    public boolean isDebugEnabled( Marker marker ) {
        // Marker ignored, as in the log methods.
        return logger.isDebug();
    }

    @Override
    public boolean isErrorEnabled() {
        return logger.isError();
    }

    @Override
    public boolean isErrorEnabled( Marker marker ) {
        return logger.isError();
    }

    @Override
    public boolean isInfoEnabled() {
        return logger.isInfo();
    }

    @Override
    public boolean isInfoEnabled( Marker marker ) {
        return logger.isInfo();
    }

    @Override
    public boolean isTraceEnabled() {
        return logger.isDebug(); // trace is mapped to the debug level
    }

    @Override
    public boolean isTraceEnabled( Marker marker ) {
        return logger.isDebug(); // trace is mapped to the debug level
    }

    @Override
    public boolean isWarnEnabled() {
        return logger.isWarning();
    }

    @Override
    public boolean isWarnEnabled( Marker marker ) {
        return logger.isWarning();
    }

    @Override
    public void trace( String msg ) {
        // Routed through toTrace, so it is suppressed during formatting and otherwise written at
        // debug.
        toTrace( null, msg );
    }

    @Override
    public void trace( String format, Object arg ) {
        toTrace( null, format, arg );
    }

    @Override
    public void trace( String format, Object[] argArray ) {
        toTrace( null, format, argArray );
    }

    @Override
    public void trace( String format, Throwable t ) {
        // The format parameter is treated as a plain message: no arguments are passed, so it is
        // never formatted.
        toTrace( t, format );
    }

    @Override
    public void trace( Marker marker, String msg ) {
        toTrace( null, msg );
    }

    @Override
    public void trace( String format, Object arg1, Object arg2 ) {
        toTrace( null, format, arg1, arg2 );
    }

    @Override
    public void trace( Marker marker, String format, Object arg ) {
        toTrace( null, format, arg );
    }

    @Override
    public void trace( Marker marker, String format, Object[] argArray ) {
        toTrace( null, format, argArray );
    }

    @Override
    public void trace( Marker marker, String msg, Throwable t ) {
        // Marker dropped; text and throwable follow the same path as trace(String, Throwable).
        toTrace( t, msg );
    }

    @Override
    public void trace( Marker marker, String format, Object arg1, Object arg2 ) {
        toTrace( null, format, arg1, arg2 );
    }

    @Override
    public void warn( String msg ) {
        // Warn overloads follow the same mapping pattern as the other levels.
        toWarn( null, msg );
    }

    @Override
    public void warn( String format, Object arg ) {
        toWarn( null, format, arg );
    }

    @Override
    public void warn( String format, Object[] arguments ) {
        toWarn( null, format, arguments );
    }

    @Override
    public void warn( String msg, Throwable t ) {
        // The plain message is written first, then the throwable as a second warn entry.
        toWarn( t, msg );
    }

    @Override
    public void warn( Marker marker, String msg ) {
        toWarn( null, msg );
    }

    @Override
    public void warn( String format, Object arg1, Object arg2 ) {
        toWarn( null, format, arg1, arg2 );
    }

    @Override
    public void warn( Marker marker, String format, Object arg ) {
        toWarn( null, format, arg );
    }

    @Override
    public void warn( Marker marker, String format, Object[] argArray ) {
        toWarn( null, format, argArray );
    }

    @Override
    public void warn( Marker marker, String msg, Throwable t ) {
        toWarn( t, msg );
    }

    @Override
    public void warn( Marker marker, String format, Object arg1, Object arg2 ) {
        // Two-argument form; both values become a two-element varargs array for getMessage.
        toWarn( null, format, arg1, arg2 );
    }
}
