package obvatia.bl.delivery;

import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.scan.IScheduledProcessProcessor;
import obvatia.dal.billing.BillingSql;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.time.LocalDate;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Scheduled process (170): negative delivery variations of the plant's business units that were
 * never processed and lie before today (their delivery is past, so they can no longer reduce a
 * delivery note) and are not linked to a packing note are removed.
 */
@Service
@Scope("prototype")
public class ProcessCleanUpNegativeDeliveryVariations implements IScheduledProcessProcessor, MethodObject {

	@Override
	public boolean validateSettings(PlantProcess plantProcess, ScheduledProcessLogFile logFile) throws ServerArchipelException {
		return plantProcess.getPlant() != null;
	}

	@Override
	public void execute(PlantProcess plantProcess, ScheduledProcessLogFile logFile) throws ServerArchipelException {
		int removed = BillingSql.update("delete from DELIVERYVARIATIONS where AMOUNT < 0 and PROCESSED = 'N' and PACKINGNOTE_ID is null and DELIVERYDATE < ?"
				+ " and PROCESSBUSINESSUNIT_ID in (select BUSINESSUNIT_ID from BUSINESSUNIT where PLANT_ID = ?)", Date.valueOf(LocalDate.now()),
				plantProcess.getPlant().getID());
		logFile.addMessageLinePlusNewLine(removed + " negative delivery variations of past deliveries removed");
	}
}
