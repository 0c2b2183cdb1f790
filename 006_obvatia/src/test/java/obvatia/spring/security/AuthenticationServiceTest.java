/*
 * Builds AuthenticationService by hand with a mocked authentication manager and a spied
 * JwtTokenUtil, and swaps in a mocked server session manager that runs each session call directly
 * against the mocked ApplicationAccessMgr. Each test stubs only the access manager calls its path
 * reaches; an unstubbed Mockito method returns null, which the unknown refresh token test relies
 * on. The spy keeps real token signing and validation while letting tests verify and capture
 * generateToken calls.
 */
package obvatia.spring.security;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.when;

import obvatia.bl.ServerMgr;
import obvatia.bl.applicationaccess.ApplicationAccessMgr;
import obvatia.bl.session.RefreshToken;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.ServerSessionMgr.ServerSessionCall;
import obvatia.dto.mua.response.WearerCredentialsDTO;
import obvatia.rest.client.entities.SystemUserResource;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.ProviderNotFoundException;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * Login, token refresh and the wearer login of the REST clients.
 */
class AuthenticationServiceTest {

	private final AuthenticationManager authenticationManager = mock(AuthenticationManager.class);
	private final ApplicationAccessMgr applicationAccessMgr = mock(ApplicationAccessMgr.class);
	/**
	 * A spy, so tests can check generateToken calls while the tokens it makes stay real and
	 * verifiable.
	 */
	private JwtTokenUtil jwtTokenUtil;
	private AuthenticationService service;

	@BeforeEach
	void setUp() throws Exception {
		ServerMgr serverMgr = mock(ServerMgr.class);
		// The signing secret of the real JwtTokenUtil below; the tokens checked in these tests are
		// signed and validated with it.
		when(serverMgr.getJwtSecret()).thenReturn("secret");
		jwtTokenUtil = spy(new JwtTokenUtil(serverMgr));
		ServerSessionMgr serverSessionMgr = mock(ServerSessionMgr.class);
		// Runs the given ServerSessionCall at once with the mocked access manager, so service code
		// that works inside a server session reaches the stubs of each test.
		when(serverSessionMgr.callInServerSession(any())).thenAnswer(call -> ((ServerSessionCall<?>) call.getArgument(0)).call(applicationAccessMgr));
		service = new AuthenticationService(authenticationManager, jwtTokenUtil);
		// serverSessionMgr is no constructor argument, so it is written into the field by
		// reflection; the string must match the field name in AuthenticationService.
		ReflectionTestUtils.setField(service, "serverSessionMgr", serverSessionMgr);
	}

	/**
	 * Builds a login request; application null stands for a login without an application.
	 */
	private static AuthenticationRequest request(String user, String password, String application) {
		AuthenticationRequest request = new AuthenticationRequest();
		request.setUsername(user);
		request.setPassword(password);
		request.setApplication(application);
		return request;
	}

	@Test
	void loginWithoutApplicationGivesAGeneralTokenAndItsCookies() throws Exception {
		SystemUserResource user = new SystemUserResource();
		user.setId(7);
		when(applicationAccessMgr.getRestAppsLoginDetails("clerk")).thenReturn(user);
		// Refresh token id, user id 7 and GENERAL, valid for one more minute; 7 matches the id of
		// the user returned above.
		when(applicationAccessMgr.createRefreshToken(7, "GENERAL")).thenReturn(new RefreshToken("refresh", 7, "GENERAL", System.currentTimeMillis() + 60_000));

		ResponseEntity<Object> response = service.authenticate(request("clerk", "pw", null));

		assertThat(response.getStatusCode()).isEqualTo(HttpStatus.OK);
		String token = ((LoginResponseDTO) response.getBody()).getAuthToken();
		assertThat(jwtTokenUtil.validateToken(token)).isTrue();
		assertThat(jwtTokenUtil.getUsernameFromToken(token)).isEqualTo("clerk");
		// Three cookies are expected: the auth token itself, the refresh token limited to path
		// /authentication and HttpOnly, and application GENERAL, used when no application was
		// asked for.
		assertThat(response.getHeaders().get(HttpHeaders.SET_COOKIE)).anySatisfy(c -> assertThat(c).startsWith("authTokenValue=" + token + ";"))
				.anySatisfy(c -> assertThat(c).startsWith("refreshTokenValue=refresh;").contains("Path=/authentication", "HttpOnly"))
				.anySatisfy(c -> assertThat(c).startsWith("application=GENERAL;"));
	}

	@Test
	void unknownApplicationIsRefusedBeforeTheCredentialsAreChecked() {
		// SCANNER is not an accepted application name, so the service answers 401 with an error
		// message.
		ResponseEntity<Object> response = service.authenticate(request("clerk", "pw", "SCANNER"));

		assertThat(response.getStatusCode()).isEqualTo(HttpStatus.UNAUTHORIZED);
		assertThat(((LoginResponseDTO) response.getBody()).getErrorMessage()).isEqualTo("Invalid Application Name!");
		// The application is checked first, so the credentials never reach the authentication
		// manager.
		verifyNoInteractions(authenticationManager);
	}

	@Test
	void unknownRefreshTokenGivesNoNewToken() throws Exception {
		// renewRefreshToken is not stubbed, so the mock returns null and the service answers 204
		// without a token.
		ResponseEntity<Object> response = service.refresh("stale", "clerk", "GENERAL");

		assertThat(response.getStatusCode()).isEqualTo(HttpStatus.NO_CONTENT);
		verify(jwtTokenUtil, never()).generateToken(any());
	}

	@Test
	void refreshedTokenIsForTheApplicationOfTheRefreshToken() throws Exception {
		// The renewed token names MOBILE_GATEWAY although GENERAL was passed in.
		when(applicationAccessMgr.renewRefreshToken("refresh", "clerk", "GENERAL"))
				.thenReturn(new RefreshToken("renewed", 7, "MOBILE_GATEWAY", System.currentTimeMillis() + 60_000));

		ResponseEntity<Object> response = service.refresh("refresh", "clerk", "GENERAL");

		assertThat(response.getStatusCode()).isEqualTo(HttpStatus.OK);
		ArgumentCaptor<AuthenticationRequest> made = ArgumentCaptor.forClass(AuthenticationRequest.class);
		verify(jwtTokenUtil).generateToken(made.capture());
		// The new JWT is made for the renewed token's application, not for the one given to
		// refresh.
		assertThat(made.getValue().getApplication()).isEqualTo("MOBILE_GATEWAY");
		assertThat(response.getHeaders().get(HttpHeaders.SET_COOKIE)).anySatisfy(c -> assertThat(c).startsWith("refreshTokenValue=renewed;"));
	}

	@Test
	void wearerWithAnotherPasswordIsNotLoggedIn() throws Exception {
		WearerCredentialsDTO credentials = new WearerCredentialsDTO();
		credentials.setPassword("right");
		when(applicationAccessMgr.getWearerCredentialsForMUA("wearer@example.com")).thenReturn(credentials);

		// The stored password is right and the request sends wrong, so authenticateMUA throws
		// ProviderNotFoundException without asking the authentication manager.
		assertThrows(ProviderNotFoundException.class, () -> service.authenticateMUA(request("wearer@example.com", "wrong", null)));
		verifyNoInteractions(authenticationManager);
	}
}
