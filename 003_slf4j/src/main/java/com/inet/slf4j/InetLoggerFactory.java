package com.inet.slf4j;

import com.inet.logging.LogManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.ILoggerFactory;
import org.slf4j.Logger;

/**
 * Hands out one {@link InetSLF4JLogger} per name, bound to the ServerLog of that name.
 */
public class InetLoggerFactory implements ILoggerFactory {

    private final Map<String, InetSLF4JLogger> loggers = new ConcurrentHashMap<>();

    @Override
    public Logger getLogger( String name ) {
        // computeIfAbsent on the ConcurrentHashMap makes at most one logger per name, even with
        // concurrent calls. The same name always yields the same instance.
        return loggers.computeIfAbsent( name, n -> new InetSLF4JLogger( LogManager.getLogger( n ) ) );
    }
}
