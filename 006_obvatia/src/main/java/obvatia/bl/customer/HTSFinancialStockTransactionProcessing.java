package obvatia.bl.customer;

import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.dal.applicationaccess.PDPlantProcess;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;

import org.springframework.stereotype.Service;

/**
 * The HTS financial stock transaction interface of a plant: collecting the stock transactions into
 * the export table (the database's pack_isapexport.export), and exporting the rows collected, those
 * without error, to a file in the plant's financial export directory (FINEXPORTDIRECTORY), stamped
 * exported; the rows with an error are logged.
 */
@Service
public class HTSFinancialStockTransactionProcessing implements MethodObject {

	private PDPlantProcess pdPlantProcess;

	public void runCollectProcess(PlantProcess plantProcess) throws ServerArchipelException {
		try {
			// A SQLException from the collect is passed to the exception handler and not rethrown
			// as such.
			pdPlantProcess.runCollectProcess(plantProcess);
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}
	}

	public void runExportProcess(PlantProcess plantProcess) throws ServerArchipelException {
		ScheduledProcessLogFile log = ScheduledProcessLogFile.forPlantProcess(plantProcess, "HTSFinancialExport");
		String directory = getStringSettingValue(plantProcess.getPlant(), "FINEXPORTDIRECTORY");
		// A missing setting becomes an empty parent path rather than null. The name carries the
		// time to the second.
		File file = new File(directory == null ? "" : directory.trim(), "HTSFinancial_" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")) + ".csv");
		ArrayList allNoError;
		try (BufferedWriter exportFile = new BufferedWriter(new FileWriter(file))) {
			allNoError = pdPlantProcess.exportHTSFinancial(log, exportFile, plantProcess.getPlant().getID());
		} catch (IOException e) {
			ExceptionHandlerServer.handle(e);
			// Returning here skips the timestamp update, so no row is stamped exported when the
			// file could not be written.
			return;
		} finally {
			// The process log is closed whether or not the export succeeded.
			ScheduledProcessLogFile.close(log);
		}
		// the last element is the number of rows with an error
		allNoError.remove(allNoError.size() - 1);
		// Only the rows exported without an error get the exported stamp; the rows with an error
		// stay unstamped.
		pdPlantProcess.updateTimestampForHTSFinancial(allNoError);
	}
}
