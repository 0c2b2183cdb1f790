/*
 * Creates a local print server with code PRJT, an active dialog with two predefined reports, and a
 * workstation that joins that print server to one print configuration per report, each create in
 * its own server session. It then asks the printing REST endpoint for the configurations of that
 * print server and checks the JSON lines it returns. The objects are stored in the order they
 * refer to each other: print server and dialog first, then the reports, and the workstation last,
 * carrying its configurations.
 */
package obvatia.rest.printing;

import static org.junit.jupiter.api.Assertions.assertEquals;

import obvatia.JobServer;
import obvatia.bl.applicationaccess.Dialogs;
import obvatia.bl.applicationaccess.FormPrintConfiguration;
import obvatia.bl.applicationaccess.LocalPrintServer;
import obvatia.bl.applicationaccess.PredefinedReport;
import obvatia.bl.applicationaccess.PreferenceReopenLastUsedEnum;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.applicationaccess.WorkstationExtraInfo;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.Test;

/** The local print server reads over REST how the workstations printing on it print the dialogs' reports. */
class PrintingJobTest {

	@Test
	void printConfigurationsOfTheLocalPrintServer() throws Exception {
		JobServer server = JobServer.get();
		LocalPrintServer printServer = new LocalPrintServer();
		printServer.setCode("PRJT");
		printServer.setHostname("localhost");
		// Stored before the workstation, which points at this print server.
		server.inServerSession(mgr -> mgr.genericCreate(printServer));
		Dialogs dialog = new Dialogs();
		dialog.setCode("PRJTDialog");
		dialog.setActive(true);
		server.inServerSession(mgr -> mgr.genericCreate(dialog));
		List<FormPrintConfiguration> configurations = new ArrayList<>();
		// Two reports give two configurations, so two lines are expected back: PackingNote first,
		// WorkOrder second.
		for (String report : List.of("PackingNote", "WorkOrder")) {
			PredefinedReport predefined = new PredefinedReport();
			predefined.setDialogs(dialog);
			predefined.setRptFileName(report + ".rpt");
			server.inServerSession(mgr -> mgr.genericCreate(predefined));
			FormPrintConfiguration configuration = new FormPrintConfiguration();
			configuration.setPredefinedReportSettings(predefined);
			configuration.setPrinterName("Printer " + report);
			configuration.setNumberOfCopies(2);
			// The configurations get no create call of their own; they reach the server only
			// through the workstation's list below.
			configuration.setDbFlag('I');
			configurations.add(configuration);
		}
		Workstation workstation = new Workstation();
		workstation.setCode("PRJT");
		workstation.setDescription("Printing");
		workstation.setPlant(server.plant);
		workstation.setBusinessUnit(server.businessUnit);
		workstation.setWorkstationExtraInfo(new WorkstationExtraInfo());
		// Any constant serves here; the first one of the enum is taken.
		workstation.setPreferenceOpenLastUsed(PreferenceReopenLastUsedEnum.values()[0]);
		workstation.setLocalPrintServer(printServer);
		workstation.setFormPrintConfigurations(configurations);
		server.inServerSession(mgr -> mgr.genericCreate(workstation));

		// The endpoint is called with PUT and an empty body; the print server is picked by the
		// query parameter PRJT, the code set above, and the job server's bearer token authorizes
		// the call.
		HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + server.restPort
				+ "/printing/GetListFormPrintConfiguration?LocalPrintServerCode=PRJT")).header("Authorization", "Bearer " + server.restToken())
				.PUT(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString());
		// The body is the failure message, so a refused call shows the server's error text.
		assertEquals(200, response.statusCode(), response.body());
		JsonNode lines = new ObjectMapper().readTree(response.body()).get("lines");
		assertEquals(2, lines.size());
		// Index 1 holds WorkOrder, so the lines come back in the order the configurations were
		// added.
		assertEquals("Printer WorkOrder", lines.get(1).get("printerName").asText());
	}
}
