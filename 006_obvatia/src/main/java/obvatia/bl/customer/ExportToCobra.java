/*
 * Writes the plant's customer rows from pdCustomerProcessing to a timestamped CSV file with CRLF
 * line endings, after a fixed header line. Each value is flattened so that it cannot break the
 * field or line structure.
 */
package obvatia.bl.customer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import obvatia.bl.MethodObject;
import obvatia.bl.plant.Plant;
import obvatia.dal.customer.PDCustomerProcessing;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.FileEncodingWriter;
import obvatia.util.HelperTools;

import org.springframework.stereotype.Service;

/**
 * Export of the plant's active customers to the Cobra address management, as a semicolon
 * separated file in the folder of the plant setting COBRAEXPORTPATH.
 */
@Service
public class ExportToCobra implements MethodObject {

	private static final String SEPARATOR = ";";
	private static final String HEADER = "CUSTOMERNUMBER;NAME;SEARCHNAME;STREET;ZIPCODE;CITY;PHONE;FAX;EMAIL;VATNUMBER";

	private PDCustomerProcessing pdCustomerProcessing;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * Writes the file and returns it; null when no export folder is set.
	 */
	public File createExportFile(Plant plant) throws ServerArchipelException {
		String folder = systemSettingsAndModulesMgr.getStringSettingValue(plant, "COBRAEXPORTPATH");
		// A blank or whitespace-only setting means no export; a non-blank value is used untrimmed
		// below.
		if (folder == null || folder.trim().isEmpty()) {
			return null;
		}
		HelperTools.makeFolder(folder);
		// The timestamp goes down to the second, so two runs within the same second for one plant
		// produce the same file name.
		String fileName = "Cobra_" + plant.getCode() + "_" + DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss").format(LocalDateTime.now()) + ".csv";
		File file = new File(folder, fileName);
		List<String[]> rows = pdCustomerProcessing.getCustomersForCobraExport(plant.getID());
		try (FileWriter writer = new FileEncodingWriter(file)) {
			// The header has ten fields; each row is written with as many fields as the query
			// returns.
			writer.write(HEADER + "\r\n");
			for (String[] row : rows) {
				StringBuilder line = new StringBuilder();
				for (int i = 0; i < row.length; i++) {
					if (i > 0) {
						line.append(SEPARATOR);
					}
					// Null becomes empty, semicolons become commas and CR/LF become spaces, so
					// "A;B" is written as "A,B" and each customer stays on one line.
					line.append(row[i] == null ? "" : row[i].replace(SEPARATOR, ",").replace('\r', ' ').replace('\n', ' '));
				}
				writer.write(line.append("\r\n").toString());
			}
		} catch (IOException e) {
			// Write errors go to ExceptionHandlerServer, and the file is still returned even if it
			// was left incomplete.
			ExceptionHandlerServer.handle(e);
		}
		return file;
	}
}
