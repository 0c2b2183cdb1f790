package obvatia.bl.applicationaccess;

import obvatia.bl.Main;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.exceptions.ExceptionHandlerServer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Removes the refresh tokens that have expired, in a session of the server. A failure is only
 * logged, so the timer keeps running.
 */
public class TaskRefreshTokenCleaner implements Runnable {

    private final Logger logger = LogManager.getLogger(TaskRefreshTokenCleaner.class);

    @Override
    public void run() {
        try {
            // The current time in milliseconds is the expiry cut-off. The call runs inside a
            // server session, and only the returned count is used.
            Integer removed = Main.getBean(ServerSessionMgr.class)
                    .callInServerSession(mgr -> mgr.cleanUpExpiredRefreshTokens(System.currentTimeMillis()));
            logger.info("{} expired refresh tokens removed", removed);
        } catch (Exception e) {
            // Every Exception is logged and none is rethrown, so a failing run does not end the
            // scheduled task.
            ExceptionHandlerServer.handleWithLogOnly(e, "Cannot remove the expired refresh tokens");
        }
    }
}
