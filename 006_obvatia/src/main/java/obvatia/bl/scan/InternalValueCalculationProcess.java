/*
 * initialize must be called before runProcess, which needs the plant. runProcess opens one log
 * writer and hands it, with this object, to the two data-access passes. Those passes call back
 * processUniqueItem and processNonUniqueItem, and the writer is closed after both passes.
 */
package obvatia.bl.scan;

import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.CostPriceListPerPlant;
import obvatia.bl.session.AppServerCache;
import obvatia.dal.scan.PDInternalValueHistory;
import obvatia.dal.scan.PDNonUniqueItem;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Locale;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Scheduled internal value calculation (37): every unique item in circulation of the plant gets
 * its internal value (its linearly depreciated value) recorded in the internal value history;
 * the non-unique items are listed. A log file goes to the directory of the setting
 * INTERNALVALUELOGPATH (the temporary directory when not set).
 */
@Service
@Scope("prototype")
public class InternalValueCalculationProcess implements MethodObject {

	/**
	 * Only set by initialize; runProcess fails with a NullPointerException if it was not called
	 * first.
	 */
	private PlantProcess plantProcess;

	private PDUniqueItem pdUniqueItem;
	private PDNonUniqueItem pdNonUniqueItem;
	private PDInternalValueHistory pdInternalValueHistory;
	private ScanService scanService;
	private AppServerCache appServerCache;

	public void initialize(PlantProcess plantProcess) {
		this.plantProcess = plantProcess;
	}

	public void runProcess() throws ServerArchipelException {
		String path = getStringSettingValue(plantProcess.getPlant(), "INTERNALVALUELOGPATH");
		// LocalDate.toString gives yyyy-MM-dd and FileOutputStream truncates, so a second run on
		// the same day replaces that day's log.
		File logFile = new File(path == null || path.isEmpty() ? System.getProperty("java.io.tmpdir") : path, "InternalValue_" + LocalDate.now() + ".log");
		try (OutputStreamWriter log = new OutputStreamWriter(new FileOutputStream(logFile), StandardCharsets.UTF_8)) {
			Status inCirculation = new Status(appServerCache.getStatusID("UI", "20", Locale.getDefault()));
			// An empty price list is passed; the pass calls processUniqueItem back for each
			// matching item.
			pdUniqueItem.processAllUniqueItemsForInternalValue(log, inCirculation, plantProcess.getPlant().getID(), new ArrayList<CostPriceListPerPlant>(), this);
			pdNonUniqueItem.processAllNonUniqueItemsForInternalValue(log, plantProcess.getPlant().getID(), this);
		} catch (IOException e) {
			// Only I/O failures are handled here; ServerArchipelException from the passes
			// propagates to the caller.
			ExceptionHandlerServer.handle(e);
		}
	}

	/**
	 * The history row is created before the log line is written, so a write failure still leaves
	 * the row stored.
	 */
	public void processUniqueItem(OutputStreamWriter log, UniqueItemPool uniqueItem, ArrayList<CostPriceListPerPlant> priceLists) throws ServerArchipelException, IOException {
		Date today = Date.valueOf(LocalDate.now());
		long value = scanService.getResidualValueWithLinearDepreciation(uniqueItem, today);
		InternalValueHistory history = new InternalValueHistory();
		history.setUniqueItem(uniqueItem);
		history.setInternalValue(value);
		history.setCalculationDate(today);
		pdInternalValueHistory.create(history);
		// One "primaryID;value" line per item, the value as computed by linear depreciation for
		// today.
		write(log, uniqueItem.getPrimaryID() + ";" + value);
	}

	public void processNonUniqueItem(OutputStreamWriter log, NonUniqueItem nonUniqueItem) throws IOException {
		write(log, "non unique item " + nonUniqueItem.getID());
	}

	/**
	 * Lines always end in CRLF, whatever the platform.
	 */
	private static void write(OutputStreamWriter log, String line) throws IOException {
		log.write(line + "\r\n");
	}
}
