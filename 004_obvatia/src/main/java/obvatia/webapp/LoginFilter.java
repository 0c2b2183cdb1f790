package obvatia.webapp;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpFilter;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;

/**
 * Sends a visitor without a logged-in session (no proxy to the application server in the HTTP
 * session) from the pages of a web client to its login page.
 */
public class LoginFilter extends HttpFilter {

	private static final long serialVersionUID = 1L;

	private static final String LOGIN_PAGE = "/login.xhtml";

	@Override
	protected void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		// false, so that filtering never creates a session for a visitor who is not logged in.
		HttpSession session = request.getSession(false);
		String path = request.getServletPath() + (request.getPathInfo() == null ? "" : request.getPathInfo());
		// The login page and the Faces resources must always pass. Otherwise the login page would
		// redirect to itself, or render without its scripts and styles.
		if (LOGIN_PAGE.equals(request.getServletPath()) || path.contains("/jakarta.faces.resource/")
				|| session != null && session.getAttribute("KEY_PROXYAPPSERVER") != null) {
			chain.doFilter(request, response);
		} else {
			// Going through the context path makes the redirect hold wherever the application is
			// deployed.
			response.sendRedirect(request.getContextPath() + LOGIN_PAGE);
		}
	}
}
