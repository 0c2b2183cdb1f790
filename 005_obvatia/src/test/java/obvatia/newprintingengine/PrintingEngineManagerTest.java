/*
 * Checks the printing manager: the report URL it builds from server, report name, prompts and
 * export format, how it splits a command line, and that a failing command raises IOException.
 */
package obvatia.newprintingengine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Report URLs built for the report server, and commands run for printing.
 */
class PrintingEngineManagerTest {

	@Test
	void reportURLCarriesReportPromptsAndExportFormat() throws Exception {
		PrintingEngineManager manager = PrintingEngineManager.getInstance();
		manager.setReportServerName("reports.local");
		manager.setReportServerPort(9000);
		manager.setWorkstationCode(null);
		ReportEngineNew report = new ReportEngineNew("DeliveryNote.rpt");
		report.setParameter("{?PARAM_REPORT_RUN_ID}", "42");
		report.setParameter("{?PARAM_LANGUAGECODE}", "en gb");

		String url = manager.setReportURL(PrintingEngineManager.OPERATION_EXPORT_PDF, report);

		// Each parameter becomes a prompt: the "{?" and "}" around its name are dropped, the value
		// is form-encoded so its space becomes "+", and the export format comes last.
		assertEquals("http://reports.local:9000/?report=DeliveryNote.rpt&promptPARAM_REPORT_RUN_ID=42"
				+ "&promptPARAM_LANGUAGECODE=en+gb&export_fmt=pdf", url);
		assertEquals(url, report.getReportURL());
	}

	@Test
	void commandLineSplitKeepsQuotedParts() {
		// Quotes keep spaces inside a part and are removed, and the double space between parts
		// gives no empty part.
		assertEquals(List.of("print.sh", "/jobs/a b.txt", "HP 1"), PrintingEngineManager.splitCommand("print.sh \"/jobs/a b.txt\"  \"HP 1\""));
	}

	@Test
	void failingCommandIsReported() {
		// The Unix false command ends with a failure status, which executeCommand reports as
		// IOException.
		assertThrows(IOException.class, () -> PrintingEngineManager.executeCommand(null, "false"));
	}
}
