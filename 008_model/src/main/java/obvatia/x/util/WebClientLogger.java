/*
 * Wraps a Log4j logger for one category and fetches it lazily, so the wrapper can be written out
 * and read back holding only the category string. The info, warn and error methods pass straight
 * through to Log4j. The debug method checks the level first, then looks up the current Faces
 * context for its prefix.
 */
package obvatia.x.util;

import jakarta.faces.component.UIViewRoot;
import jakarta.faces.context.FacesContext;
import jakarta.servlet.http.HttpSession;

import java.io.Serializable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Log4j wrapper of the web clients; it is kept in session and view beans, so it serializes by
 * its category name. Debug lines carry the session ID and the current view ID.
 */
public final class WebClientLogger implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String category;

    /**
     * Not serialized: after deserialization it is null until log() runs again.
     */
    private transient Logger logger;

    public WebClientLogger(Class<?> clasz) {
        this.category = clasz.getName();
    }

    /**
     * Every logging method goes through here, so a logger dropped by serialization is looked up
     * again on first use.
     */
    private Logger log() {
        if (logger == null) {
            logger = LogManager.getLogger(category);
        }
        return logger;
    }

    public void info(String message) {
        log().info(message);
    }

    public void warn(String message) {
        log().warn(message);
    }

    public void error(String message) {
        log().error(message);
    }

    public void error(Throwable th) {
        log().error(th.getMessage(), th);
    }

    public void error(String message, Throwable th) {
        log().error(message, th);
    }

    public void debug(String message) {
        // Returning here skips the Faces context lookups whenever debug is off.
        if (!log().isDebugEnabled()) {
            return;
        }
        // These placeholders stay when there is no Faces context, no HTTP session or no view root.
        String sessionId = "-1";
        String viewId = "-";
        FacesContext ctx = FacesContext.getCurrentInstance();
        if (ctx != null) {
            // With false, getSession returns null rather than creating a session just for logging.
            Object session = ctx.getExternalContext().getSession(false);
            if (session instanceof HttpSession) {
                sessionId = ((HttpSession) session).getId();
            }
            UIViewRoot viewRoot = ctx.getViewRoot();
            if (viewRoot != null) {
                viewId = viewRoot.getViewId();
            }
        }
        // For example, "A1B2 view ID : /codes.xhtml saved" for the message "saved".
        log().debug(sessionId + " view ID : " + viewId + " " + message);
    }
}
