package obvatia.bl.garment;

import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.garment.PDWearer;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Date;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.springframework.stereotype.Service;

/**
 * Imports the garment transactions of the LCT interface: each line of the files in the folder of
 * the plant setting LCTIMPORTPATH (customer number; wearer number; product code; transaction
 * number; delivery date yyyyMMdd) books the product on the wearer's (bag) inventory. Read files move
 * to the subfolder "processed". The process ends with status 2 (all imported), 6 (some lines
 * failed) or 3 (nothing imported).
 */
@Service
public class ProcessImportLctTransactions {

	private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyyMMdd");

	private PDWearer pdWearer;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	public void run(PlantProcess plantProcess) throws ServerArchipelException {
		File folder = new File(systemSettingsAndModulesMgr.getStringSettingValue(plantProcess.getPlant(), "LCTIMPORTPATH"));
		// listFiles gives null when the folder is missing or unreadable; then nothing is read and
		// the status is 2. Subfolders, "processed" among them, are skipped.
		File[] files = folder.listFiles(File::isFile);
		int imported = 0;
		int failed = 0;
		if (files != null) {
			for (File file : files) {
				try {
					// A blank line counts as neither imported nor failed.
					for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
						if (line.isBlank()) {
							continue;
						}
						if (importLine(line.split(";"))) {
							imported++;
						} else {
							failed++;
						}
					}
					File processed = new File(folder, "processed");
					processed.mkdirs();
					// The file is moved once all its lines were tried, even when some failed. A
					// file of the same name in "processed" is overwritten. After an IOException
					// the file stays in the folder and counts as one failure.
					Files.move(file.toPath(), new File(processed, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
				} catch (IOException e) {
					failed++;
					ExceptionHandlerServer.handleWithLogOnly(e, "Cannot read " + file.getPath());
				}
			}
		}
		// Example: 10 imported and 1 failed gives 6; 0 imported and 1 failed gives 3. No lines at
		// all gives 2.
		plantProcess.setStatus(failed == 0 ? 2 : imported > 0 ? 6 : 3);
	}

	private boolean importLine(String[] values) {
		try {
			// A line with fewer than five values, a non-numeric number or a bad date throws and
			// counts as failed. So does a customer ID of 0 or less.
			long customerID = BillingSql.longValue("select CUSTOMER_ID from CUSTOMER where CUSTOMERNUMBER = ?", Long.parseLong(values[0].trim()));
			return customerID > 0 && pdWearer.createOrStoreWearerForLtcTransaction(customerID, Long.parseLong(values[1].trim()), values[2].trim(), values[3].trim(),
					Date.valueOf(LocalDate.parse(values[4].trim(), DATE)));
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "LCT transaction not imported: " + String.join(";", values));
			return false;
		}
	}
}
