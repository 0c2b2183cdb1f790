/*
 * Checks the SLF4J binding through the public LoggerFactory. Output is captured from System.err,
 * where the ServerLog writes in these tests, and compared with the expected level and message
 * text. Each test sets the ServerLog level first, because the SLF4J logger of that name logs
 * through that ServerLog.
 */
package com.inet.slf4j;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.logging.LogManager;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class InetSLF4JLoggerTest {

    /**
     * Swaps System.err for a buffer while the calls run and restores it in finally, so a call that
     * throws still leaves the real stream in place.
     */
    private static String serverLogOutput( Runnable calls ) {
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setErr( new PrintStream( out, true, StandardCharsets.UTF_8 ) );
        try {
            calls.run();
        } finally {
            System.setErr( err );
        }
        return out.toString( StandardCharsets.UTF_8 );
    }

    @Test
    void slf4jCallsReachTheServerLogOfTheirName() {
        com.inet.logging.Logger serverLog = LogManager.getLogger( "slf4j.test" );
        serverLog.setLogLevel( com.inet.logging.Logger.DEBUG );
        Logger logger = LoggerFactory.getLogger( "slf4j.test" );
        // Shows that SLF4J picked InetServiceProvider rather than some other binding.
        assertInstanceOf( InetSLF4JLogger.class, logger );

        String log = serverLogOutput( () -> {
            logger.trace( "trace {}", 1 );
            logger.debug( "debug {} {}", 2, 3 );
            logger.info( "info {}", 4 );
            logger.warn( "warn {} {} {}", 5, 6, 7 );
            logger.error( "failed", new IllegalStateException( "boom" ) );
        } );

        // The trace call comes out at DEBUG, and its placeholder is filled in.
        assertTrue( log.contains( "[DEBUG] slf4j.test: trace 1" ), log );
        assertTrue( log.contains( "[DEBUG] slf4j.test: debug 2 3" ), log );
        assertTrue( log.contains( "[INFO] slf4j.test: info 4" ), log );
        assertTrue( log.contains( "[WARN] slf4j.test: warn 5 6 7" ), log );
        // The exception's stack trace must appear after the message line.
        int message = log.indexOf( "[ERROR] slf4j.test: failed" );
        int throwable = log.indexOf( "java.lang.IllegalStateException: boom" );
        assertTrue( message >= 0 && throwable > message, log );
    }

    @Test
    void levelThatIsOffFormatsNothing() {
        // At ERROR level, trace, debug, info and warn are all off.
        LogManager.getLogger( "slf4j.off" ).setLogLevel( com.inet.logging.Logger.ERROR );
        Logger logger = LoggerFactory.getLogger( "slf4j.off" );
        AtomicInteger formatted = new AtomicInteger();
        // Counts each toString call, so the test can see whether any message was formatted.
        Object argument = new Object() {
            @Override
            public String toString() {
                formatted.incrementAndGet();
                return "argument";
            }
        };

        String log = serverLogOutput( () -> {
            logger.trace( "trace {}", argument );
            logger.debug( "debug {}", argument );
            logger.info( "info {}", argument );
            logger.warn( "warn {}", argument );
        } );

        assertEquals( "", log );
        // No argument is formatted for a level that is off, so those calls cost no toString.
        assertEquals( 0, formatted.get() );
    }
}
