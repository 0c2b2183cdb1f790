package obvatia.bl.scan;

import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.dal.applicationaccess.PDPlantProcess;
import obvatia.dal.scan.PDScan;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.time.LocalDate;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Scheduled clean up of old scans of the plant (processes 33 for garment scans, 34 for container
 * scans): per transaction type configured for the plant, the scans older than the configured
 * number of weeks are deleted by the database procedure, keeping at least the configured number
 * of scans per item. The result is written to the run's log.
 */
@Service
public class ScansCleaning {

	/** Transaction types of garment scans are below this one, those of container scans from it. */
	private static final int FIRST_CONTAINER_TRANSACTION_TYPE = 500;
	/**
	 * Upper bound of the transaction types read for container scans; garment scans are read from 0
	 * up to FIRST_CONTAINER_TRANSACTION_TYPE.
	 */
	private static final int LAST_CONTAINER_TRANSACTION_TYPE = 1000;

	private PDScan pdScan;
	private PDPlantProcess pdPlantProcess;

	/**
	 * @param garmentScans true: the garment scans, false: the container scans
	 */
	public void cleanUpScans(PlantProcess plantProcess, boolean garmentScans) throws ServerArchipelException {
		pdPlantProcess.load(plantProcess);
		long plantID = plantProcess.getPlant().getID();
		ScheduledProcessLogFile log = ScheduledProcessLogFile.forPlantProcess(plantProcess, garmentScans ? "CleanUpGarmentScans" : "CleanUpContainerScans");
		try {
			List<CleanUpScanConfiguration> configurations = garmentScans
					? pdScan.getCleanUpScanConfigurations(0, FIRST_CONTAINER_TRANSACTION_TYPE, plantID)
					: pdScan.getCleanUpScanConfigurations(FIRST_CONTAINER_TRANSACTION_TYPE, LAST_CONTAINER_TRANSACTION_TYPE, plantID);
			// With nothing configured, the run ends after one log line; the finally block still
			// closes the log.
			if (configurations.isEmpty()) {
				log.addMessageLinePlusNewLine("No scan clean up is configured for the plant");
				return;
			}
			// The plant's scan count is logged only for garment scans, before and after the
			// deletes.
			if (garmentScans) {
				log.addMessageLinePlusNewLine("Scans of the plant before: " + pdScan.getNrOfScansPerPlant(plantID));
			}
			int total = 0;
			LocalDate today = LocalDate.now();
			for (CleanUpScanConfiguration configuration : configurations) {
				TransactionType transactionType = configuration.getTransactionType();
				// Zero or a negative number of weeks turns the clean up off for this transaction
				// type: no procedure call and no log line.
				if (configuration.getCleanScansUpToWeek() <= 0) {
					continue;
				}
				// The cut-off counts back whole weeks from today with no time of day. For example,
				// 4 weeks on a Wednesday gives the Wednesday 28 days earlier.
				Date upToDate = Date.valueOf(today.minusWeeks(configuration.getCleanScansUpToWeek()));
				int deleted = pdScan.callCleanUpProcedure(garmentScans, plantID, upToDate, transactionType.getID(), configuration.getMinNoScansRemaining());
				total += deleted;
				log.addMessageLinePlusNewLine("Transaction type " + transactionType.getID()
						+ (transactionType.getDescription() == null ? "" : " " + transactionType.getDescription())
						+ ": " + deleted + " scans before " + upToDate + " deleted (at least " + configuration.getMinNoScansRemaining() + " kept per item)");
			}
			log.addMessageLinePlusNewLine(total + " scans deleted");
			if (garmentScans) {
				log.addMessageLinePlusNewLine("Scans of the plant after: " + pdScan.getNrOfScansPerPlant(plantID));
			}
		} finally {
			// Closed in finally, so the log is also ended when the procedure call throws or no
			// configuration exists.
			ScheduledProcessLogFile.close(log);
		}
	}
}
