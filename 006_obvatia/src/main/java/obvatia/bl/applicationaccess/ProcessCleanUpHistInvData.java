/*
 * Deletes the plant's COSTCENTERHISTINVDATA rows that started before a cutoff derived from the
 * purge configuration, then logs the row count. The log file is closed in finally, even when the
 * lookup or the delete throws.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.MethodObject;
import obvatia.dal.applicationaccess.PDPurgePlantConfig;
import obvatia.dal.applicationaccess.SqlRunner;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.time.LocalDate;

import org.springframework.stereotype.Service;

/**
 * Scheduled process: removes the cost center history of the plant's invoices whose period
 * started before the weeks the plant's purge configuration keeps for COSTCENTERHISTINVDATA.
 */
@Service
public class ProcessCleanUpHistInvData implements MethodObject {

	private PDPurgePlantConfig pdPurgePlantConfig;

	public void run(PlantProcess plantProcess) throws ServerArchipelException {
		long plantID = plantProcess.getPlant().getID();
		ScheduledProcessLogFile log = ScheduledProcessLogFile.forPlantProcess(plantProcess, "ProcessCleanUpHistInvData");
		try {
			long weeks = pdPurgePlantConfig.getWeeksToKeep(plantID, "COSTCENTERHISTINVDATA");
			// A negative week count means the plant has no configuration for this table, so the
			// run logs that and deletes nothing.
			if (weeks < 0) {
				log.addMessageLinePlusNewLine("No purge configuration for COSTCENTERHISTINVDATA: nothing deleted");
				return;
			}
			// The cutoff is today minus the weeks to keep. For example, 2 weeks gives the date 14
			// days ago, and 0 weeks deletes everything that started before today.
			Date limit = Date.valueOf(LocalDate.now().minusWeeks(weeks));
			// Rows belong to the plant through the plant of their invoice's invoicing business
			// unit. The two placeholders take the cutoff first, then the plant ID.
			int rows = SqlRunner.update("delete from COSTCENTERHISTINVDATA where STARTDATE < ? and INVOICEHEADER_ID in "
					+ "(select IH.INVOICEHEADER_ID from INVOICEHEADER IH join BUSINESSUNIT BU on BU.BUSINESSUNIT_ID = IH.INVOICEBUSINESSUNIT_ID "
					+ "where BU.PLANT_ID = ?)", limit, plantID);
			log.addMessageLinePlusNewLine(rows + " cost center history rows started before " + limit + " deleted");
		} finally {
			ScheduledProcessLogFile.close(log);
		}
	}
}
