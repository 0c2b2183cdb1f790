/*
 * Stores a reason code and two work orders, numbers 8901 and 8902, in the job server's business
 * unit, then posts JSON requests to the printing endpoints through pdf and checks the report URLs
 * and error codes. The helper requires status 200 for each call, so even an unknown note number is
 * expected as 200 with an error code in the body rather than an HTTP error.
 */
package obvatia.rest.printing;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertEquals;

import obvatia.JobServer;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WorkOrder;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.Test;

/**
 * The local print server asks over REST for the report server URLs of the PDFs it prints: two work
 * orders made through the managers, each with its own stored report parameters, and the test report.
 */
class ReportPrintingJobTest {

	/**
	 * Posts body as JSON to /printing/ plus path with the job server's bearer token, asserts
	 * status 200 and returns the parsed answer.
	 */
	private static JsonNode pdf(String path, String body) throws Exception {
		JobServer server = JobServer.get();
		HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + server.restPort + "/printing/" + path))
				.header("Content-Type", "application/json").header("Authorization", "Bearer " + server.restToken())
				.POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(200, response.statusCode(), response.body());
		return new ObjectMapper().readTree(response.body());
	}

	@Test
	void workOrderAndTestReportPdfs() throws Exception {
		JobServer server = JobServer.get();
		ReasonCode reason = new ReasonCode();
		reason.setCode("RPJT");
		// Created first because each work order below refers to it.
		server.inServerSession(mgr -> mgr.genericCreate(reason));
		for (long number : new long[] { 8901, 8902 }) {
			WorkOrder workOrder = new WorkOrder();
			workOrder.setReasonCode(reason);
			workOrder.setWorkOrderNumber(number);
			workOrder.setBusinessUnit(server.businessUnit);
			server.inServerSession(mgr -> mgr.genericCreate(workOrder));
		}

		// The work order is named by noteNr as a string; business unit and workstation are given
		// by their codes.
		JsonNode first = pdf("getWorkOrderPDF", "{\"noteNr\":\"8901\",\"buCode\":\"BU1\",\"wsCode\":\"WS1\"}");
		JsonNode second = pdf("getWorkOrderPDF", "{\"noteNr\":\"8902\",\"buCode\":\"BU1\",\"wsCode\":\"WS1\"}");
		assertEquals("OK", first.get("errorCode").asText(), first.toString());
		assertThat(first.get("url").asText()).contains("report=WorkOrder.rpt", "export_fmt=pdf", "workstation=WS1");
		// Only the note number differs between the two requests, yet the URLs must differ.
		assertThat(second.get("url").asText()).isNotEqualTo(first.get("url").asText());
		assertThat(pdf("getTestReportForLPSPDF", "{\"wsCode\":\"WS1\"}").get("url").asText()).contains("report=TestReportForLPS.rpt");
		// 8999 was never created, so the answer carries NOTENRNOTFOUND instead of a URL, still
		// with status 200.
		assertEquals("NOTENRNOTFOUND", pdf("getWorkOrderPDF", "{\"noteNr\":\"8999\",\"buCode\":\"BU1\",\"wsCode\":\"WS1\"}").get("errorCode").asText());
	}
}
