/*
 * Supplies SLF4J with a logger factory that maps each name to the ServerLog, plus the basic marker
 * factory and MDC adapter from SLF4J's helpers.
 */
package com.inet.slf4j;

import org.slf4j.ILoggerFactory;
import org.slf4j.IMarkerFactory;
import org.slf4j.helpers.BasicMDCAdapter;
import org.slf4j.helpers.BasicMarkerFactory;
import org.slf4j.spi.MDCAdapter;
import org.slf4j.spi.SLF4JServiceProvider;

/**
 * SLF4J 2 binding that forwards all logging to the ServerLog. Found by SLF4J through
 * META-INF/services/org.slf4j.spi.SLF4JServiceProvider.
 */
public class InetServiceProvider implements SLF4JServiceProvider {

    /**
     * All three fields stay null until initialize runs, and SLF4J calls initialize before it uses
     * the getters.
     */
    private ILoggerFactory loggerFactory;

    private IMarkerFactory markerFactory;

    private MDCAdapter mdcAdapter;

    @Override
    public ILoggerFactory getLoggerFactory() {
        return loggerFactory;
    }

    @Override
    public IMarkerFactory getMarkerFactory() {
        return markerFactory;
    }

    @Override
    public MDCAdapter getMDCAdapter() {
        return mdcAdapter;
    }

    @Override
    public String getRequestedApiVersion() {
        // This is the SLF4J API version that the binding declares to SLF4J.
        return "2.0.99";
    }

    @Override
    public void initialize() {
        loggerFactory = new InetLoggerFactory();
        markerFactory = new BasicMarkerFactory();
        mdcAdapter = new BasicMDCAdapter();
    }
}
