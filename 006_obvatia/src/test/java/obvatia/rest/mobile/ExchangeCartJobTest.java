/*
 * Runs against a running JobServer over its REST port and posts exchange cart assistant login
 * requests. The checks run in order. Without a token the answer is 401. With the token but no
 * licensed module it is ERR_LOGIN_008. The test then registers a license that gives the first
 * licensed plant the EXCHANGECARTASSISTANT module. With that license a wrong password must not
 * succeed and the job password must succeed. The finally block puts the original license back
 * under the same key even if a request throws, so later tests see the license they started with.
 */
package obvatia.rest.mobile;

import static org.junit.jupiter.api.Assertions.assertEquals;

import obvatia.JobServer;
import obvatia.bl.ABSModules;
import obvatia.bl.Module;
import obvatia.bl.PlantInfo;
import obvatia.bl.ServerMgr;
import obvatia.license.LicInfo;
import obvatia.util.ABSCripto;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.Test;

/** The exchange cart assistant's login over REST: only with a token, for a plant licensed for it, with the user's password. */
class ExchangeCartJobTest {

	/**
	 * The password is encrypted with ABSCripto before it goes into the JSON body. The
	 * Authorization header is added only when a token is given.
	 */
	private static HttpResponse<String> login(String password, String token) throws Exception {
		String body = "{\"mobileDeviceInfoDTO\":{\"uuid\":\"ECAJT\",\"businessUnitCode\":\"BU1\",\"appCode\":\"ECA\","
				+ "\"appVersion\":\"1.0\",\"systemUser\":\"JOBS\",\"password\":\"" + ABSCripto.encryptPassword(password) + "\"}}";
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + JobServer.get().restPort + "/mobile/eca/v1/login"))
				.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body));
		if (token != null) {
			request.header("Authorization", "Bearer " + token);
		}
		return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	@Test
	void loginNeedsTokenAndPassword() throws Exception {
		// Without a bearer token, the server answers with HTTP status 401.
		assertEquals(401, login(JobServer.PASSWORD, null).statusCode());
		String token = JobServer.get().restToken();
		// With the token, the plant is not yet licensed for the module, so the body carries
		// ERR_LOGIN_008.
		assertEquals("ERR_LOGIN_008", new ObjectMapper().readTree(login(JobServer.PASSWORD, token).body()).get("errorCode").asText());
		ServerMgr serverMgr = JobServer.get().bean(ServerMgr.class);
		LicInfo licensed = serverMgr.getLatestLicInfo();
		PlantInfo plant = licensed.getPlants().get(0);
		// Copies the plant's code, name and ID and lists only the module, enabled with "Y", so
		// that the license entry matches the stored plant.
		PlantInfo withModule = new PlantInfo(plant.getCode(), plant.getName(), List.of(new Module(ABSModules.EXCHANGECARTASSISTANT.name(), "Y", List.of())));
		withModule.setID(plant.getID());
		LicInfo eca = new LicInfo();
		eca.getPlants().add(withModule);
		serverMgr.addLicense(serverMgr.getLatestLicInfoKey(), eca);
		JsonNode refused;
		JsonNode answer;
		try {
			refused = new ObjectMapper().readTree(login("wrong", token).body());
			// Both requests run inside try, so the original license is restored before any
			// assertion can fail.
			answer = new ObjectMapper().readTree(login(JobServer.PASSWORD, token).body());
		} finally {
			serverMgr.addLicense(serverMgr.getLatestLicInfoKey(), licensed);
		}

		assertEquals("OK", answer.get("errorCode").asText(), answer.toString());
		assertEquals("JOBS", answer.get("systemUser").asText());
		// Any code other than OK is accepted for the wrong password.
		assertEquals(false, "OK".equals(refused.get("errorCode").asText()), refused.toString());
	}
}
