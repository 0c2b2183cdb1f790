package obvatia.rest.client.controllers.scan;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertEquals;

import obvatia.JobServer;
import obvatia.bl.scan.MultiReadExceptionReason;
import obvatia.bl.scan.MultiReadScanBatchContents;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Base64;

import org.junit.jupiter.api.Test;

/**
 * Multi-read scan batches over REST as the UHF tunnel of the scan screens sends them: a batch is
 * opened, the read tags are validated and processed into it, the bundle out-scan is completed and
 * the batch removed.
 */
public class MultiReadScanBatchJobTest {

	private static final String BATCHES = "/client/multiReadScanBatch";

	@Test
	void readTagsAreStoredAndProcessedInTheBatch() throws Exception {
		JobServer server = JobServer.get();
		String token = server.restToken();
		// Posting 0 opens a batch and answers its ID as plain text.
		long batchID = Long.parseLong(call(server, token, "POST", BATCHES, "0"));

		String tags = "{\"dialogCode\":\"ConfirmPacking\",\"operationType\":3,\"subBatchNumber\":1,"
				+ "\"scanEvents\":[{\"idCode\":\"MRB1\",\"containerTag\":false},{\"idCode\":\"MRB2\",\"containerTag\":false}]}";
		// The first processing of the two new tags reports result 0.
		assertThat(call(server, token, "POST", BATCHES + "/" + batchID + "/validateAndProcessBatch", tags)).contains("\"multireadProcedureResult\":0");
		// tags already in the batch are not stored again, so nothing new is processed
		assertThat(call(server, token, "POST", BATCHES + "/" + batchID + "/validateAndProcessBatch", tags)).isEmpty();

		call(server, token, "POST", BATCHES + "/" + batchID + "/completeBundleOutscan", "");
		// The batch is removed at the end of the test.
		call(server, token, "DELETE", BATCHES + "/" + batchID, null);
	}

	@Test
	void exceptionReasonIsCreated() throws Exception {
		JobServer server = JobServer.get();
		MultiReadExceptionReason reason = new MultiReadExceptionReason();
		reason.setFactoryDescription("Torn tag");
		// Created in a server session and read back through the client's scan manager.
		long id = server.inServerSession(mgr -> mgr.genericCreate(reason));
		assertThat(server.client().getScanMgr(null).genericLoad(id, MultiReadExceptionReason.class).getFactoryDescription()).isEqualTo("Torn tag");
	}

	@Test
	void storedTagIsLoadedBack() throws Exception {
		JobServer server = JobServer.get();
		String token = server.restToken();
		long batchID = Long.parseLong(call(server, token, "POST", BATCHES, "0"));
		call(server, token, "POST", BATCHES + "/" + batchID + "/validateAndProcessBatch", "{\"dialogCode\":\"ConfirmPacking\",\"operationType\":3,"
				+ "\"subBatchNumber\":1,\"scanEvents\":[{\"idCode\":\"MRB3\",\"containerTag\":false}]}");
		// Loading by the batch ID returns the contents holding the single tag sent.
		assertThat(server.client().getScanMgr(null).genericLoad(batchID, MultiReadScanBatchContents.class).getIDCode()).isEqualTo("MRB3");
		call(server, token, "DELETE", BATCHES + "/" + batchID, null);
	}

	/** A call of the REST path with the token and the session header of the job tests' workstation; answers the body. */
	public static String call(JobServer server, String token, String method, String path, String json) throws Exception {
		// The session header is Base64 of JSON naming the job server's user, workstation, business
		// unit and language, with session ID 0.
		String session = Base64.getEncoder().encodeToString(("{\"sessionID\":0,\"sessionUUID\":\"jobs\",\"sysUserProfileID\":" + server.user.getID()
				+ ",\"workstationID\":" + server.workstation.getID() + ",\"businessUnitID\":" + server.businessUnit.getID() + ",\"languageID\":"
				+ server.user.getLanguage().getID() + "}").getBytes());
		// A null json sends no body, as the DELETE calls need.
		HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + server.restPort
				+ path)).header("Authorization", "Bearer " + token).header("X-Abs-Session", session)
				.header("Content-Type", "application/json").method(method, json == null ? HttpRequest.BodyPublishers.noBody()
						: HttpRequest.BodyPublishers.ofString(json)).build(), HttpResponse.BodyHandlers.ofString());
		// Any status other than 200 fails with the body as message, so callers only ever get
		// successful bodies.
		assertEquals(200, response.statusCode(), response.body());
		return response.body();
	}
}
