package obvatia.bl.billing;

import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSStringUtils;

import java.sql.Timestamp;
import java.time.LocalDateTime;

/**
 * The log file of one route assistant session; priority 1 is a message, 2 a warning and 3 an
 * error. A failure to write is logged and does not stop the session.
 */
public class RALogFile {
    private final ScheduledProcessLogFile log;
    /**
     * Only stored here; it is up to the callers to name route controls in their messages.
     */
    private boolean loggingRouteControlId;

    public RALogFile(String logName) {
        // Stays null when opening fails. Writes are then dropped instead of stopping the session.
        ScheduledProcessLogFile logFile = null;
        try {
            // destination 1: a log file only, no log job in the database
            logFile = new ScheduledProcessLogFile(logName, ABSStringUtils.getTimestampToString(Timestamp.valueOf(LocalDateTime.now())), -1, 1);
        } catch (ServerArchipelException e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "Cannot open the route assistant log " + logName);
        }
        this.log = logFile;
    }

    public void write(String message) {
        write(message, 1);
    }

    public void write(String message, int priority) {
        // Messages to a log that never opened are dropped without notice.
        if (log == null) {
            return;
        }
        try {
            // Priorities above 3 also count as errors. Anything below 2 gets no prefix.
            log.addMessageLinePlusNewLine((priority >= 3 ? "ERROR: " : priority == 2 ? "WARNING: " : "") + message);
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "Cannot write to the route assistant log");
        }
    }

    /**
     * Whether the messages name the route control they are about.
     */
    public boolean isLoggingRouteControlId() {
        return loggingRouteControlId;
    }

    public void setLoggingRouteControlId(boolean loggingRouteControlId) {
        this.loggingRouteControlId = loggingRouteControlId;
    }

    public void close() {
        try {
            // A log that never opened makes this call fail, and the failure is only logged.
            log.end();
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "Cannot close the route assistant log");
        }
    }
}
