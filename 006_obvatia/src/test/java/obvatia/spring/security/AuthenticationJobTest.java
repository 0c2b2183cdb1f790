/*
 * Sends plain HTTP requests to the REST port of the shared job server through one client whose
 * cookie manager keeps the cookies a login sets, so later refresh and logout calls carry them
 * without any token in the request. The single test runs in a fixed order: a wrong password and a
 * call without token are refused, the job server's own token opens the printing test endpoint,
 * then a real login, a refresh, a call with the refreshed cookie token and a logout follow.
 */
package obvatia.spring.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import obvatia.JobServer;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/** The REST login on the shared job server: refused with a wrong password, else a token that reaches a controller, refreshed and ended. */
class AuthenticationJobTest {

	/**
	 * Shared by each request of the test; refresh and logout send no token and depend on the
	 * cookies stored here.
	 */
	private final CookieManager cookies = new CookieManager();
	private final HttpClient http = HttpClient.newBuilder().cookieHandler(cookies).build();

	private HttpResponse<String> send(String method, String path, String body, String token) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + JobServer.get().restPort + path))
				.header("Content-Type", "application/json").method(method, HttpRequest.BodyPublishers.ofString(body));
		// With token null no Authorization header is set, so only cookies can authenticate the
		// call.
		return http.send(token == null ? request.build() : request.header("Authorization", "Bearer " + token).build(), HttpResponse.BodyHandlers.ofString());
	}

	private String authCookie() {
		// Throws NoSuchElementException while no authTokenValue cookie has been set.
		return cookies.getCookieStore().getCookies().stream().filter(c -> c.getName().equals("authTokenValue")).findFirst().get().getValue();
	}

	@Test
	void loginRefreshAndLogout() throws Exception {
		HttpResponse<String> refused = send("POST", "/authentication/login", "{\"username\":\"JOBS\",\"password\":\"wrong\"}", null);
		assertEquals(401, refused.statusCode());
		assertTrue(refused.body().contains("\"errorStatus\":401"), refused.body());
		assertEquals(401, send("PUT", "/printing/Test", "", null).statusCode());

		String token = JobServer.get().restToken();
		assertEquals(200, send("PUT", "/printing/Test", "", token).statusCode());
		assertEquals(200, send("POST", "/authentication/login", "{\"username\":\"JOBS\",\"password\":\"jobs-secret\"}", null).statusCode());
		String first = authCookie();
		// Waits a little over a second before refreshing, so the new token is made at a later time
		// than the first and the inequality below can hold.
		Thread.sleep(1100);
		assertEquals(200, send("POST", "/authentication/refresh", "", null).statusCode());
		assertNotEquals(first, authCookie());
		assertEquals(200, send("PUT", "/printing/Test", "", authCookie()).statusCode());
		assertEquals(200, send("POST", "/authentication/logout", "", null).statusCode());
		// After logout the refresh cookie no longer yields a token: refresh answers 204 instead of
		// 200.
		assertEquals(204, send("POST", "/authentication/refresh", "", null).statusCode());
	}
}
