/*
 * Passes login, token refresh and logout, all POSTs under /authentication, to
 * AuthenticationService, which builds the whole ResponseEntity: status, headers and body. Any
 * AuthenticationException thrown by these methods goes to AuthenticationExceptionEntryPoint, so a
 * refusal here gets the same 401 JSON body it writes elsewhere.
 */
package obvatia.spring.security;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.http.ResponseEntity;
import org.springframework.security.core.AuthenticationException;
import org.springframework.web.bind.annotation.CookieValue;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * The REST login: logs a client in (token and refresh token as cookies), renews its token with the
 * refresh token cookie, and ends it. A refused login answers 401 as every unauthenticated request.
 */
@RestController
@RequestMapping("/authentication")
public class AuthenticationController {

	private final AuthenticationService authenticationService;
	private final AuthenticationExceptionEntryPoint entryPoint;

	/**
	 * Constructor injection fills both final fields once, and Spring uses this only constructor.
	 */
	public AuthenticationController(AuthenticationService authenticationService, AuthenticationExceptionEntryPoint entryPoint) {
		this.authenticationService = authenticationService;
		this.entryPoint = entryPoint;
	}

	@PostMapping("/login")
	public ResponseEntity<Object> login(@RequestBody AuthenticationRequest authenticationRequest) {
		// The JSON body is bound into AuthenticationRequest: username, password and application.
		return authenticationService.authenticate(authenticationRequest);
	}

	@PostMapping("/refresh")
	public ResponseEntity<Object> refresh(@CookieValue(name = "refreshTokenValue", required = false) String refreshTokenValue,
			@CookieValue(name = "systemUserName", required = false) String systemUserName,
			@CookieValue(name = "application", required = false) String application) {
		// All three cookies are optional, so a missing one arrives as null instead of Spring
		// refusing the request with 400. The service decides what a null means.
		return authenticationService.refresh(refreshTokenValue, systemUserName, application);
	}

	@PostMapping("/logout")
	public ResponseEntity<Object> logout(@CookieValue(name = "refreshTokenValue", required = false) String refreshTokenValue) {
		// Logout reads only the refresh token cookie, which is null when absent.
		return authenticationService.logout(refreshTokenValue);
	}

	/**
	 * Catches only AuthenticationException from this controller's handlers; other exceptions go to
	 * Spring's own handling.
	 */
	@ExceptionHandler(AuthenticationException.class)
	public void refused(AuthenticationException e, HttpServletRequest request, HttpServletResponse response) throws IOException {
		// The entry point writes status and body itself; because the method returns void after
		// that, Spring adds nothing more.
		entryPoint.commence(request, response, e);
	}
}
