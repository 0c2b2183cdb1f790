/*
 * Runs the automatic billing of expired sample items for a plant. It reads two reason-code
 * settings, opens a log file, writes a title and a column header, and hands the open writer to
 * pdRentalQuantityAdjustment for the billing itself. The static helpers format the log lines with
 * column widths that match the header.
 */
package obvatia.bl.customer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import obvatia.bl.MethodObject;
import obvatia.bl.contract.ContractService;
import obvatia.bl.plant.Plant;
import obvatia.dal.customer.PDRentalQuantityAdjustment;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.FileEncodingWriter;

import org.springframework.stereotype.Service;

/**
 * Automatic billing of sample items whose sample period has expired (rental quantity adjustments),
 * with a log file per run. The reason codes come from the plant settings RCSAMPLEPERIOD and
 * RCAUTOBILLING.
 */
@Service
public class InterfaceAutomaticBilling implements MethodObject {

	private static final String LINE = "-------------------------------------------------------------------------------------------------------------------";

	private PDRentalQuantityAdjustment pdRentalQuantityAdjustment;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	public void runProcess(Plant plant) throws ServerArchipelException {
		// The int settings are widened to long IDs before they are passed to the data layer.
		long reasonCodeSamplePeriodID = systemSettingsAndModulesMgr.getIntSettingValue(plant, "RCSAMPLEPERIOD");
		long reasonCodeAutoBillingID = systemSettingsAndModulesMgr.getIntSettingValue(plant, "RCAUTOBILLING");
		// The log name carries the plant code and goes to the AutomaticBilling log subfolder.
		File file = ContractService.createLogFile("AutomaticBilling_" + plant.getCode(), "AutomaticBilling");
		// The writer stays open for the whole billing call and is closed after it, even when that
		// call throws.
		try (FileWriter logProcessing = new FileEncodingWriter(file)) {
			showMessage(logProcessing, "Automatic billing of sample items, plant " + plant.getCode() + " " + plant.getName());
			showMessage(logProcessing, LINE);
			// These widths match createLogBody: 12, 12, 12, 20 and 10 left-aligned, quantity
			// right-aligned in 10, then the billed flag.
			showMessage(logProcessing, String.format("%-12s %-12s %-12s %-20s %-10s %10s %s", "Customer", "Department", "Distr.point", "Product", "Size",
					"Quantity", "Billed"));
			showMessage(logProcessing, LINE);
			// The open writer is passed along so that the run's item lines can go to the same
			// file.
			pdRentalQuantityAdjustment.automaticBilling(plant.getID(), reasonCodeSamplePeriodID, reasonCodeAutoBillingID, logProcessing);
		} catch (IOException e) {
			ExceptionHandlerServer.handle(e);
		}
	}

	/**
	 * Writes the message as a line of the log; a failing write is only logged.
	 */
	public static void showMessage(FileWriter logProcessing, String message) {
		// A null writer turns logging off without an error.
		if (logProcessing == null) {
			return;
		}
		try {
			logProcessing.write(message + "\r\n");
			// Flushing after every line keeps the log up to date if the run stops partway.
			logProcessing.flush();
		} catch (IOException e) {
			// A failed write is only logged, so the billing run goes on.
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}
	}

	/**
	 * One log line for a processed sample item.
	 */
	public static void createLogBody(FileWriter logProcessing, long customerNumber, long departmentNumber, long distributionPointNumber,
			String productCode, String sizeCode, int quantity, boolean autoBilled) {
		// Null codes print as empty and the flag as Y or N; for example, customer 1001 with
		// quantity 5 that was billed prints 1001 padded to 12 characters, then the other columns,
		// then "         5 Y".
		showMessage(logProcessing, String.format("%-12d %-12d %-12d %-20s %-10s %10d %s", customerNumber, departmentNumber, distributionPointNumber,
				productCode == null ? "" : productCode, sizeCode == null ? "" : sizeCode, quantity, autoBilled ? "Y" : "N"));
	}
}
