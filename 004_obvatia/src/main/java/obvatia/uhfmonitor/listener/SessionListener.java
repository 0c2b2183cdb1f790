/*
 * Logs each HTTP session's creation and destruction at warn level, with the session id framed by
 * separator lines. When a session is destroyed, it fetches the application-server proxy kept for
 * that session through Utils.getProxy and calls logout on it.
 */
package obvatia.uhfmonitor.listener;

import obvatia.proxy.WebClientProxyAppServer;
import obvatia.uhfmonitor.util.UhfMonitorLogger;
import obvatia.uhfmonitor.util.Utils;

import jakarta.servlet.annotation.WebListener;
import jakarta.servlet.http.HttpSessionEvent;
import jakarta.servlet.http.HttpSessionListener;

@WebListener()
public class SessionListener implements HttpSessionListener {

	private UhfMonitorLogger logger;

	public SessionListener() {
		logger = new UhfMonitorLogger(getClass());
	}

	@Override
	public void sessionCreated(HttpSessionEvent httpSessionEvent) {
		logger.warn("************************************************");
		logger.warn("session CREATED: " + httpSessionEvent.getSession().getId());
		logger.warn("************************************************");
	}

	@Override
	public void sessionDestroyed(HttpSessionEvent httpSessionEvent) {
		logger.warn("************************************************");
		logger.warn("session DESTROYED: " + httpSessionEvent.getSession().getId());
		logger.warn("************************************************");
		// The logout runs after the log lines, so the destruction is recorded even if logout
		// throws.
		WebClientProxyAppServer proxy = Utils.getProxy(httpSessionEvent.getSession());

		// A session that holds no proxy yields null here and has nothing to log out.
		if (proxy != null) {
			proxy.logout();
		}
	}

}
