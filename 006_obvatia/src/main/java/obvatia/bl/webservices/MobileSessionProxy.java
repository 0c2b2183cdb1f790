/*
 * Keeps one shared user session per proxy and hands it to callers, replacing it only when the
 * authentication manager reports it as logged out. initOrReuseUserSessionForWebUser checks the
 * inputs, asks isLogoutWebMobileUser, and on a logout closes the old session by UUID and logs in
 * again. It then returns the shared field. A single-permit semaphore lets only one thread at a
 * time run this check-and-replace sequence.
 */
package obvatia.bl.webservices;

import obvatia.bl.session.AuthenticationMgr;
import obvatia.bl.session.UserSession;
import obvatia.exceptions.WebServicesException;
import obvatia.util.ABSStringUtils;

import java.util.concurrent.Semaphore;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public abstract class MobileSessionProxy {

    @Autowired
    private AuthenticationMgr authenticationMgr;
    protected AppServerProperties appServerProperties;
    protected UserSession userSession;
    /**
     * One permit, so the check, logout and relogin on userSession never interleave between
     * threads.
     */
    private final Semaphore loginSemaphore = new Semaphore(1);

    protected obvatia.proxy.MobileAppCode mobileAppCode;

    public UserSession initOrReuseUserSessionForWebUser(String systemUser, String systemPass, String workstation) throws Exception {
        loginSemaphore.acquire();
        try {
            // Only user and workstation are required here; systemPass is passed on to the login as
            // given.
            if (ABSStringUtils.isEmpty(systemUser) || ABSStringUtils.isEmpty(workstation)) {
                throw new WebServicesException("1000");
            }

            boolean isLoggedOut = isLogoutWebMobileUser(userSession);

            if (isLoggedOut) {
                // logout
                logoutWebMobileUser(userSession);

                // reconnect
                userSession = loginWebMobileUser(systemUser, systemPass, workstation);

            }

            // If the relogin returns null, or no session exists and no logout was reported, the
            // caller gets error "1000" rather than a null session.
            if (userSession == null) {
                throw new WebServicesException("1000");
            }
        } finally {
            // Released in finally so a thrown validation or login error does not hold the permit
            // and block later callers.
            loginSemaphore.release();
        }


        return userSession;
    }

    public boolean isLogoutWebMobileUser(UserSession userSession) throws Exception {
        return authenticationMgr.isLogoutWebMobileUser(userSession);
    }

    public void logoutWebMobileUser(UserSession userSession) {
        // A session that was never created has nothing to log out, so the reconnect goes straight
        // to a fresh login.
        if (userSession == null) {
            return;
        }
        authenticationMgr.logout(userSession.getSessionUUID());
    }

    public UserSession loginWebMobileUser(String mobileUser, String password, String workstation) throws Exception {
        return authenticationMgr.loginWebMobileUser(mobileUser, password, workstation);
    }
}
