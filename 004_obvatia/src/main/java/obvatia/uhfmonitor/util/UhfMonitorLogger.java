package obvatia.uhfmonitor.util;

import jakarta.faces.component.UIViewRoot;
import jakarta.faces.context.ExternalContext;
import jakarta.faces.context.FacesContext;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Log4j wrapper; debug messages are prefixed with the session ID and the current view ID.
 */
public final class UhfMonitorLogger {

	/**
	 * Logger is resolved once per wrapper from the class passed in, so log categories follow that
	 * class.
	 */
	private Logger logger;

	public UhfMonitorLogger(Class<?> clasz) {
		logger= LogManager.getLogger(clasz);

	}

	public final void warn(String message) {
		logger.warn(message);
	}

	public final void error(String message, Throwable th) {
		logger.error(message, th);
	}


	public final void error(String message) {
		logger.error(message);
	}
	
	public final void debug(String message) {
		// Outside a Faces request getCurrentInstance() is null; the message is then logged
		// without session or view details.
		FacesContext current = FacesContext.getCurrentInstance();
		if(current==null) {
			logger.debug("-1 view ID : - " + message);
			return;
		}
		ExternalContext context = current.getExternalContext();
		HttpServletRequest request = (HttpServletRequest) context.getRequest();
		HttpSession session = request.getSession();
		String viewId = "-";
		FacesContext ctx = FacesContext.getCurrentInstance();
		UIViewRoot viewRoot = null;
		if(ctx!=null) {
			viewRoot = ctx.getViewRoot();
		}
		if(viewRoot!=null) {
			viewId = viewRoot.getViewId();
		}
		// request.getSession() with no argument creates a session when none exists, so the "-1"
		// branch is only reached if the container returns null; every debug call therefore may
		// start a session.
		logger.debug((session==null ? "-1" : session.getId())+ " view ID : "+viewId+" " + message);
	}
	

}
