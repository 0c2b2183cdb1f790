/*
 * Tests EcaService.login's handling of the session. Mocks are put into the service's private
 * fields by name with ReflectionTestUtils. setUp makes loginMobileUser return a user session with
 * UUID uuid-1, and serverSessionMgr maps that UUID to the session mock. The tests then vary only
 * what webservicesMgr does, or make the login return null. Session binding lives in the holder
 * that ServerSessionMgr.getCurrentSessionObject returns, and tearDown clears it so that a session
 * bound by one test does not show up in the next one run on the same thread.
 */
package obvatia.rest.mobile.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.when;

import obvatia.bl.session.AuthenticationMgr;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.bl.session.UserSession;
import obvatia.bl.webservices.WebservicesMgr;
import obvatia.dto.eca.request.ECALoginRequestDTO;
import obvatia.dto.eca.response.ECALoginResponseDTO;
import obvatia.exceptions.WebServicesException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * An exchange cart assistant call logs the device in and binds the session to the thread; the session outlives the
 * call only when the operation answers without an error.
 */
class EcaServiceSessionTest {

	private final EcaService service = new EcaService();
	private final WebservicesMgr webservicesMgr = mock(WebservicesMgr.class);
	private final AuthenticationMgr authenticationMgr = mock(AuthenticationMgr.class);
	private final ServerSessionMgr serverSessionMgr = mock(ServerSessionMgr.class);
	private final Session session = mock(Session.class);
	/**
	 * Deep stubs make any nested getter the service reads on the request return a mock rather than
	 * null.
	 */
	private final ECALoginRequestDTO request = mock(ECALoginRequestDTO.class, RETURNS_DEEP_STUBS);

	@BeforeEach
	void setUp() throws Exception {
		// The fields are found by name, so renaming them in EcaService breaks this setup.
		ReflectionTestUtils.setField(service, "webservicesMgr", webservicesMgr);
		ReflectionTestUtils.setField(service, "authenticationMgr", authenticationMgr);
		ReflectionTestUtils.setField(service, "serverSessionMgr", serverSessionMgr);
		UserSession userSession = mock(UserSession.class);
		when(userSession.getSessionUUID()).thenReturn("uuid-1");
		when(authenticationMgr.loginMobileUser(any())).thenReturn(userSession);
		// The UUID links the login to the session lookup; the service binds the session found
		// under it.
		when(serverSessionMgr.getSessionByUUID("uuid-1")).thenReturn(session);
	}

	@AfterEach
	void tearDown() {
		ServerSessionMgr.getCurrentSessionObject().remove();
	}

	private static ECALoginResponseDTO answer(String errorCode) {
		ECALoginResponseDTO response = new ECALoginResponseDTO();
		response.setErrorCode(errorCode);
		return response;
	}

	@Test
	void aSuccessfulLoginKeepsTheSessionOnTheThread() throws Exception {
		// An OK answer leaves the session bound after the call, and logout is never called.
		when(webservicesMgr.loginECAUserAndRetrieveData(request)).thenReturn(answer("OK"));

		assertThat(service.login(request).getErrorCode()).isEqualTo("OK");
		assertThat(ServerSessionMgr.getCurrentSession()).isSameAs(session);
		verify(authenticationMgr, never()).logout(any());
	}

	@Test
	void anErrorFromTheOperationLogsOutAndUnbindsTheSession() throws Exception {
		// The thrown WebServicesException comes back as an answer carrying its code instead of
		// escaping. The test also requires a logout for uuid-1 and no session left bound.
		when(webservicesMgr.loginECAUserAndRetrieveData(request)).thenThrow(new WebServicesException("ERR_LOGIN_002"));

		assertThat(service.login(request).getErrorCode()).isEqualTo("ERR_LOGIN_002");
		verify(authenticationMgr).logout("uuid-1");
		assertThat(ServerSessionMgr.getCurrentSession()).isNull();
	}

	@Test
	void noSessionFromLoginGivesCode1000WithoutRunningTheOperation() throws Exception {
		// A null user session gives code 1000, and webservicesMgr is never touched.
		when(authenticationMgr.loginMobileUser(any())).thenReturn(null);

		assertThat(service.login(request).getErrorCode()).isEqualTo("1000");
		verifyNoInteractions(webservicesMgr);
	}
}
