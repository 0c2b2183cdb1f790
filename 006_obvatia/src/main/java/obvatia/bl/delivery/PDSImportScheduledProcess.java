/*
 * Reads each *.txt file in the directory of the plant's PDSIMPORTPATH setting, sets the delivered
 * amount of the matching delivery note lines, renames the file and logs a count per file.
 * initialize must be called before importPDS, because the plant process gives both the setting's
 * plant and the run's log.
 */
package obvatia.bl.delivery;

import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.garment.PDRowSupport;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Scheduled import of the handheld delivery system (PDS): the files *.txt in the directory of the
 * plant setting PDSIMPORTPATH hold lines "L;note number;product code;size code;delivered" that
 * set the delivered quantity of the note's line; read files are renamed to *.done.
 */
@Service
@Scope("prototype")
public class PDSImportScheduledProcess implements MethodObject {

	static final String SETTING_PATH = "PDSIMPORTPATH";

	private PlantProcess plantProcess;

	public void initialize(PlantProcess plantProcess) {
		this.plantProcess = plantProcess;
	}

	public void importPDS() throws ServerArchipelException {
		ScheduledProcessLogFile log = ScheduledProcessLogFile.forPlantProcess(plantProcess, "PDSImport");
		try {
			// Names are lowercased before the check, so "A.TXT" is read too, while a renamed
			// "a.txt.done" is not. listFiles gives null when the path is not a readable directory.
			File[] files = new File(getStringSettingValue(plantProcess.getPlant(), SETTING_PATH)).listFiles((dir, name) -> name.toLowerCase().endsWith(".txt"));
			if (files == null) {
				log.addMessageLinePlusNewLine("No PDS import directory");
				return;
			}
			for (File file : files) {
				int updated = 0;
				try {
					for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
						String[] f = line.split(";");
						// split drops trailing empty fields, so "L;123;SHIRT;M;" has only four
						// fields and is skipped without a log line; fields after the fifth are
						// ignored.
						if (f.length < 5 || !"L".equals(f[0])) {
							continue;
						}
						try {
							// For "L;123;SHIRT;M;12" the line of note 123 with product SHIRT and
							// size M gets delivered amount 12; the call's result is added to the
							// file's count.
							updated += BillingSql.update("update PACKINGNOTELINE set DELIVEREDAMOUNT = ?, TIMESTAMP = ? where PACKINGNOTE_ID ="
									+ " (select PACKINGNOTE_ID from PACKINGNOTE where NOTENUMBER = ?) and PRODUCT_ID = (select PRODUCT_ID from PRODUCT where CODE = ?)"
									+ " and SIZEDEFINITION_ID = (select SIZEDEFINITION_ID from SIZEDEFINITION where CODE = ?)", Integer.parseInt(f[4].trim()),
									PDRowSupport.now(), Long.parseLong(f[1].trim()), f[2].trim(), f[3].trim());
						} catch (NumberFormatException e) {
							log.addMessageLinePlusNewLine("Line not readable: " + line, 3);
						}
					}
					file.renameTo(new File(file.getPath() + ".done"));
				} catch (IOException e) {
					ExceptionHandlerServer.handleWithLogOnly(e, "PDS import " + file);
				}
				log.addMessageLinePlusNewLine(file.getName() + ": " + updated + " delivery note lines updated");
			}
		} finally {
			ScheduledProcessLogFile.close(log);
		}
	}
}
