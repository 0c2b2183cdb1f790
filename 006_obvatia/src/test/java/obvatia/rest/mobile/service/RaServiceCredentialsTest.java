/*
 * Tests RaService.uploadRouteData, which takes its login credentials from the JSON session header
 * text instead of the request's own user and password. setUp puts mocks into the service's fields
 * by name and makes loginMobileUser return session uuid-7. The header values are Base64 that does
 * not decrypt with the app's key, so the service uses them as sent. The tests check the device
 * info passed to login, the logout and unbinding after the upload, and the 999 answer for a header
 * that cannot be parsed.
 */
package obvatia.rest.mobile.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.when;

import obvatia.bl.session.AuthenticationMgr;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.UserSession;
import obvatia.bl.webservices.WebservicesMgr;
import obvatia.dto.DTOMobileDeviceInfo;
import obvatia.dto.WsEndpoint;
import obvatia.dto.ra.request.UploadRequestDTO;
import obvatia.proxy.MobileAppCode;
import obvatia.util.ABSCripto;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * A route assistant upload logs in with the credentials of the session header (used as sent when they do not
 * decrypt), and logs out again whatever the outcome.
 */
class RaServiceCredentialsTest {

	private final RaService service = new RaService();
	private final WebservicesMgr webservicesMgr = mock(WebservicesMgr.class);
	private final AuthenticationMgr authenticationMgr = mock(AuthenticationMgr.class);
	/**
	 * The request supplies app version, plant and device code. Its mobile user and password are
	 * set to "ignored" so that the assertions can show the header values are the ones used.
	 */
	private final UploadRequestDTO request = new UploadRequestDTO();

	@BeforeEach
	void setUp() throws Exception {
		ReflectionTestUtils.setField(service, "webservicesMgr", webservicesMgr);
		ReflectionTestUtils.setField(service, "authenticationMgr", authenticationMgr);
		ReflectionTestUtils.setField(service, "serverSessionMgr", mock(ServerSessionMgr.class));
		UserSession userSession = mock(UserSession.class);
		when(userSession.getSessionUUID()).thenReturn("uuid-7");
		when(authenticationMgr.loginMobileUser(any())).thenReturn(userSession);
		request.setAppVersion("8.0.0");
		request.setPlantCode("P1");
		request.setMobileDeviceCode("DEV1");
		request.setMobileUser("ignored");
		request.setPassword("ignored");
	}

	@AfterEach
	void tearDown() {
		ServerSessionMgr.getCurrentSessionObject().remove();
	}

	/** Base64 text long enough to be tried, but not encrypted with the app's key. */
	private static String notEncrypted(String text) {
		// The fixed suffix is appended before encoding, so the result decodes as Base64 but is not
		// text encrypted with the app's key.
		return Base64.getEncoder().encodeToString((text + " padded to more than twelve bytes").getBytes(StandardCharsets.UTF_8));
	}

	@Test
	void headerCredentialsLogInAndTheSessionEndsAfterTheUpload() throws Exception {
		String user = notEncrypted("driver");
		String password = notEncrypted("secret");
		when(webservicesMgr.uploadRouteData(any(), any(), any(), any(), any(), any())).thenReturn("OK");

		// The header is a JSON object whose systemUser and password hold the two Base64 strings.
		String answer = service.uploadRouteData(request,
				"{\"systemUser\":\"" + user + "\",\"password\":\"" + password + "\"}");

		assertThat(answer).isEqualTo("OK");
		ArgumentCaptor<DTOMobileDeviceInfo> login = ArgumentCaptor.forClass(DTOMobileDeviceInfo.class);
		verify(authenticationMgr).loginMobileUser(login.capture());
		// The login carries the RA app code and the user exactly as sent. The password is the
		// header value passed through ABSCripto.encryptPassword, and the endpoint is
		// WsEndpoint.NONE.
		assertThat(login.getValue().getAppCode()).isEqualTo(MobileAppCode.RA.getCode());
		assertThat(login.getValue().getMobileUser()).isEqualTo(user);
		assertThat(login.getValue().getPassword()).isEqualTo(ABSCripto.encryptPassword(password));
		assertThat(login.getValue().getWsEndpoint()).isEqualTo(WsEndpoint.NONE);
		// After the upload the session for uuid-7 is logged out and no session stays bound to the
		// thread.
		verify(authenticationMgr).logout("uuid-7");
		assertThat(ServerSessionMgr.getCurrentSession()).isNull();
	}

	@Test
	void anUnreadableHeaderGivesTheGeneralErrorWithoutLogin() throws Exception {
		// "not json" cannot be parsed, so the answer is 999, with no login and no upload call.
		assertThat(service.uploadRouteData(request, "not json")).isEqualTo("999");
		verifyNoInteractions(webservicesMgr);
		verify(authenticationMgr, org.mockito.Mockito.never()).loginMobileUser(any());
	}
}
