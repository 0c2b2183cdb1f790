/*
 * Handles login, token refresh, logout and wearer login for a stateless JWT scheme. authenticate
 * checks the application name, decrypts mobile-gateway credentials, verifies them through the
 * AuthenticationManager, then signs a JWT with JwtTokenUtil and asks the server session for the
 * user's details and a new refresh token. refresh renews that refresh token and signs a fresh JWT,
 * and logout removes it. All three set their cookies through buildHeaders, so cookie names and
 * paths stay the same across them. authenticateMUA checks wearer credentials, swaps in the linked
 * system user's login, then hands over to authenticate.
 */
package obvatia.spring.security;

import obvatia.bl.applicationaccess.ApplicationAccessMgr;
import obvatia.bl.applicationaccess.SystemUserDTO;
import obvatia.bl.session.RefreshToken;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dto.mua.response.WearerCredentialsDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.entities.SystemUserResource;
import obvatia.util.ABSAES256MobileEncryption;

import java.time.Instant;
import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.http.HttpCookie;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseCookie;
import org.springframework.http.ResponseEntity;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.ProviderNotFoundException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.stereotype.Service;

@Service
public class AuthenticationService {

	private static final Logger logger = LogManager.getLogger();

	/**
	 * Every session-manager call in this class goes through callInServerSession; a
	 * ServerArchipelException from it becomes a 500 with no body.
	 */
	private ServerSessionMgr serverSessionMgr;

	private AuthenticationManager authenticationManager;

	private JwtTokenUtil jwtTokenUtil;

	public AuthenticationService(AuthenticationManager authenticationManager, JwtTokenUtil jwtTokenUtil) {
		this.authenticationManager = authenticationManager;
		this.jwtTokenUtil = jwtTokenUtil;
	}

	/**
	 * Builds six Set-Cookie headers whose max-age is the seconds left until expiry, e.g. an expiry
	 * 900000 ms from now gives 900; a null expiry gives expiry 0 and max-age 0, which tells the
	 * browser to drop the cookie, and logout relies on this.
	 */
	private static HttpHeaders buildHeaders(String authTokenValue, Date authTokenExpires, RefreshToken refreshToken, String systemUserName, String application) {
		HttpHeaders headers = new HttpHeaders();
		long authTokenExpiresMillis = authTokenExpires != null ? authTokenExpires.getTime() : 0;
		long refreshTokenExpiresMillis = refreshToken != null ? refreshToken.getExpiryTime() : 0;
		long maxAgeAuthToken = authTokenExpiresMillis > 0 ? (authTokenExpiresMillis - Instant.now().toEpochMilli()) / 1000 : 0;
		long maxAgeRefreshToken = refreshTokenExpiresMillis > 0 ? (refreshTokenExpiresMillis - Instant.now().toEpochMilli()) / 1000 : 0;
		headers.add(HttpHeaders.SET_COOKIE, buildCookie("authTokenValue", authTokenValue, maxAgeAuthToken, "/", true).toString());
		headers.add(HttpHeaders.SET_COOKIE, buildCookie("authTokenExpires", "" + authTokenExpiresMillis, maxAgeAuthToken, "/", false).toString());
		// The refresh token value is HttpOnly and scoped to /authentication, so the browser sends
		// it only there, while its expiry cookie is readable on every path.
		headers.add(HttpHeaders.SET_COOKIE, buildCookie("refreshTokenValue", refreshToken != null ? refreshToken.getValue() : null, maxAgeRefreshToken, "/authentication", true).toString());
		headers.add(HttpHeaders.SET_COOKIE, buildCookie("refreshTokenExpires", "" + refreshTokenExpiresMillis, maxAgeRefreshToken, "/", false).toString());
		// User name and application live as long as the refresh token, since refresh takes both
		// alongside the token value.
		headers.add(HttpHeaders.SET_COOKIE, buildCookie("systemUserName", systemUserName, maxAgeRefreshToken, "/", false).toString());
		headers.add(HttpHeaders.SET_COOKIE, buildCookie("application", application, maxAgeRefreshToken, "/", false).toString());
		return headers;
	}

	/**
	 * SameSite Strict stops the browser from sending these cookies on cross-site requests.
	 */
	private static HttpCookie buildCookie(String name, String value, long maxAge, String path, boolean httpOnly) {
		ResponseCookie.ResponseCookieBuilder cookieBuilder = ResponseCookie.from(name, value)
				.path(path)
				.httpOnly(httpOnly)
				.sameSite("Strict")
				.maxAge(maxAge);
		return cookieBuilder.build();
	}

	/**
	 * Returns 204 when the session manager reports nothing removed and 200 otherwise, clearing the
	 * cookies in both cases; a failing session call returns 500 and leaves them in place.
	 */
	public ResponseEntity<Object> logout(String refreshTokenValue) {
		boolean success;
		try {
			success = serverSessionMgr.callInServerSession(mgr -> (mgr).removeRefreshToken(refreshTokenValue));
		} catch (ServerArchipelException e) {
			logger.warn("", e);
			return ResponseEntity.internalServerError().build();
		}
		HttpHeaders headers = buildHeaders(null, null, null, null, null);
		if (!success) {
			return ResponseEntity.noContent().headers(headers).build();
		}
		return ResponseEntity.ok().headers(headers).build();
	}

	public ResponseEntity<Object> authenticate(AuthenticationRequest authenticationRequest) {
		// A missing application defaults to GENERAL; a name that is not a ServerAuthorizedAppEnum
		// constant gets 401 with an error body before any credential check.
		if (authenticationRequest.getApplication() == null) {
			authenticationRequest.setApplication("GENERAL");
		}
		try {
			ServerAuthorizedAppEnum.valueOf(authenticationRequest.getApplication());
		} catch (IllegalArgumentException e) {
			LoginResponseDTO errorResponse = new LoginResponseDTO();
			errorResponse.setErrorMessage("Invalid Application Name!");
			return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body(errorResponse);
		}

		// The setters run only after both decryptions succeed, so if either throws, username and
		// password both stay as sent.
		if (authenticationRequest.getApplication() != null && ServerAuthorizedAppEnum.MOBILE_GATEWAY.toString().equals(authenticationRequest.getApplication())) {
			try {
				String username =  ABSAES256MobileEncryption.decrypt(authenticationRequest.getUsername());
				String password = ABSAES256MobileEncryption.decrypt(authenticationRequest.getPassword());
				authenticationRequest.setUsername(username);
				authenticationRequest.setPassword(password);
			} catch (Exception e) {
				//decryption failed, keep the credentials as sent
			}
		}

		final String userName = authenticationRequest.getUsername();

		// Throws an AuthenticationException on bad credentials, so nothing below runs for a failed
		// login.
		authenticationManager.authenticate(new UsernamePasswordAuthenticationToken(userName, authenticationRequest.getPassword()));

		// The token is built from the request after decryption and defaulting, so it sees the
		// plain username and the resolved application.
		String authToken = jwtTokenUtil.generateToken(authenticationRequest);

		LoginResponseDTO response = new LoginResponseDTO(authToken);
		RefreshToken refreshToken;
		try {
			response.setSystemUser(serverSessionMgr.callInServerSession(mgr -> {
				return (mgr).getRestAppsLoginDetails(userName);
			}));

			// Depends on the system user loaded just above, whose id keys the new refresh token.
			refreshToken = serverSessionMgr.callInServerSession(mgr -> {
				return (mgr).createRefreshToken(response.getSystemUser().getId(), authenticationRequest.getApplication());
			});
		} catch (ServerArchipelException e) {
			logger.warn("", e);
			return ResponseEntity.internalServerError().build();
		}
		// Cookie lifetime follows the expiry date read back from the signed token.
		Date authTokenExpires = jwtTokenUtil.getExpirationDateFromToken(authToken);
		HttpHeaders headers = buildHeaders(authToken, authTokenExpires, refreshToken, userName, authenticationRequest.getApplication());
		return ResponseEntity.ok().headers(headers).body(response);
	}

	/**
	 * A null renewal result gives 204 with no cookie changes, so the caller keeps whatever cookies
	 * it has.
	 */
	public ResponseEntity<Object> refresh(String refreshTokenValue, String systemUserName, String application) {
		RefreshToken refreshToken;
		try {
			refreshToken = serverSessionMgr.callInServerSession(mgr -> (mgr).renewRefreshToken(refreshTokenValue, systemUserName, application));
		} catch (ServerArchipelException e) {
			logger.warn("", e);
			return ResponseEntity.internalServerError().build();
		}
		if (refreshToken == null) {
			return ResponseEntity.noContent().build();
		}

		AuthenticationRequest dummyAuthRequest = new AuthenticationRequest();
		dummyAuthRequest.setUsername(systemUserName);
		dummyAuthRequest.setApplication(refreshToken.getApplication());  //set the application from the refresh token and not use the one from the controllers

		String authToken = jwtTokenUtil.generateToken(dummyAuthRequest);
		Date authTokenExpires = jwtTokenUtil.getExpirationDateFromToken(authToken);
		// The cookies take the caller's application, while the JWT takes the one stored with the
		// refresh token.
		HttpHeaders headers = buildHeaders(authToken, authTokenExpires, refreshToken, systemUserName, application);
		return ResponseEntity.ok().headers(headers).build();
	}
	
	/**
	 * The password must equal the stored wearer password exactly, otherwise a
	 * ProviderNotFoundException is thrown and not caught here. On a match the request's username
	 * and password are overwritten with the linked system user's, which also changes the caller's
	 * object, and authenticate then runs with them, defaulting a null application to GENERAL.
	 */
	public ResponseEntity<Object> authenticateMUA(AuthenticationRequest authenticationRequest) {
		SystemUserDTO sysUserRes = null;
		try {
			WearerCredentialsDTO wearerCredentials = serverSessionMgr.callInServerSession(mgr -> (mgr)
					.getWearerCredentialsForMUA(authenticationRequest.getUsername()));
			
			if(!authenticationRequest.getPassword().equals(wearerCredentials.getPassword())) {
				throw new ProviderNotFoundException("Invalid wearer credentials");
			}
			
			sysUserRes = serverSessionMgr
					.callInServerSession(mgr -> (mgr)
					.getRestLoginDetailsForMUA(authenticationRequest.getUsername()));
			
			authenticationRequest.setUsername(sysUserRes.getUserName());
			authenticationRequest.setPassword(sysUserRes.getPassword());
			
			
		} catch (ServerArchipelException e) {
			logger.warn("", e);
			return ResponseEntity.internalServerError().build();
		}
		return authenticate(authenticationRequest);
	}
}
