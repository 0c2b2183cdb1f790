/*
 * Logs the creation and destruction of each HTTP session between banner lines. On destruction it
 * first calls Utils.logoutFromAbsServerAndEndConversation with the ending session.
 */
package obvatia.scan.listener;

import obvatia.x.util.Utils;
import obvatia.x.util.WebClientLogger;

import jakarta.servlet.annotation.WebListener;
import jakarta.servlet.http.HttpSessionEvent;
import jakarta.servlet.http.HttpSessionListener;

@WebListener
public class SessionListener implements HttpSessionListener {

    private final WebClientLogger logger = new WebClientLogger(getClass());

    public SessionListener() {
    }

    @Override
    public void sessionCreated(HttpSessionEvent httpSessionEvent) {
        logger.info("************************************************");
        logger.info("HTTP session CREATED: " + httpSessionEvent.getSession().getId());
        logger.info("************************************************");
    }

    @Override
    public void sessionDestroyed(HttpSessionEvent httpSessionEvent) {

        logger.info("************************************************");

        // Any exception from the logout is logged and swallowed, so the destruction message below
        // is still written and nothing propagates to the container.
        try {
            Utils.logoutFromAbsServerAndEndConversation(httpSessionEvent.getSession());
            // Reached only when the logout call returns normally.
            logger.info("Logged out from ABSSolute server OK");
        } catch (Exception e) {
            logger.error(e);
        }

        logger.info("HTTP session DESTROYED: " + httpSessionEvent.getSession().getId());
        logger.info("************************************************");
    }
}
