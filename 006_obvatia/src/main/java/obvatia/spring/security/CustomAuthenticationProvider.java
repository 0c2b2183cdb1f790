/*
 * Checks a user name and password login in two steps. First it looks up the system user inside the
 * server session. An unknown or inactive user is refused as bad credentials. Then
 * sessionManagementService.checkLogin runs, and a refusal there becomes an
 * AuthenticationServiceException with the server's message. Only after both checks does it return
 * an authenticated token.
 */
package obvatia.spring.security;

import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.SessionManagementService;
import obvatia.exceptions.ServerArchipelException;

import java.util.Collections;

import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.stereotype.Component;

/**
 * Checks the user name and password of a REST login against the system users of the database,
 * then the licence as every login does (SessionManagementService.checkLogin).
 */
@Component
public class CustomAuthenticationProvider implements AuthenticationProvider {

	private final ServerSessionMgr serverSessionMgr;
	/**
	 * Not set by the constructor, so it has to hold a value by the time authenticate reaches
	 * checkLogin.
	 */
	private SessionManagementService sessionManagementService;

	public CustomAuthenticationProvider(ServerSessionMgr serverSessionMgr) {
		this.serverSessionMgr = serverSessionMgr;
	}

	@Override
	public Authentication authenticate(Authentication authentication) throws AuthenticationException {
		String userName = authentication.getName();
		// Missing credentials become a null password rather than the text "null".
		String password = authentication.getCredentials() == null ? null : authentication.getCredentials().toString();
		SysUserProfile sysUser;
		try {
			sysUser = serverSessionMgr.callInServerSession(mgr -> mgr.getSysUserProfile(userName, password));
		} catch (ServerArchipelException e) {
			// Any failure of the lookup gives the same answer as a wrong password, so the reply
			// does not tell the two apart.
			throw new BadCredentialsException("Invalid user name or password", e);
		}
		// A missing user and an inactive one get the same message.
		if (sysUser == null || !sysUser.isActive()) {
			throw new BadCredentialsException("Invalid user name or password");
		}
		try {
			sessionManagementService.checkLogin(null, sysUser, true);
		} catch (ServerArchipelException e) {
			// Carries the server's own message, which the entry point writes as errorMessage.
			throw new AuthenticationServiceException(e.getMessage(), e);
		}
		// The three-argument constructor marks the token authenticated. The principal is the user
		// name string, and the token grants no authorities.
		return new UsernamePasswordAuthenticationToken(userName, password, Collections.emptyList());
	}

	@Override
	public boolean supports(Class<?> authentication) {
		// Spring Security offers only username and password tokens, or their subclasses, to this
		// provider.
		return UsernamePasswordAuthenticationToken.class.isAssignableFrom(authentication);
	}
}
