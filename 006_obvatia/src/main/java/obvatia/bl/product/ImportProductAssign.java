/*
 * importProduct walks the folder's files and lines and hands each split line to importLine.
 * importLine returns null on success or a reason text, which importProduct counts and reports. All
 * output goes through message, which ignores a null callback. The order of checks in importLine
 * decides which single reason a bad line reports.
 */
package obvatia.bl.product;

import obvatia.bl.pwb.UniqueResidentialItemProduct;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.pwb.PDUniqueResidentialItem;
import obvatia.dal.pwb.PDUniqueResidentialItemProduct;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSResourceBundle;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Date;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

import org.springframework.stereotype.Service;

/**
 * Imports the product assignments of residential items: each line of the files in the folder of
 * the plant setting IMPORTPRODUCTASSIGNPATH (customer number; barcode; product code; finishing
 * method code; assign date yyyyMMdd) gives the item of the customer with the barcode (primary or
 * secondary ID) its product, when the item has none yet and the product with the finishing method
 * is active in the customer's product list on the assign date. Read files move to the subfolder
 * "processed". A test run only checks and reports.
 */
@Service
public class ImportProductAssign {

	/**
	 * Dates must be exactly eight digits with no separators: year, month, day.
	 */
	private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyyMMdd");

	private PDUniqueResidentialItem pdUniqueResidentialItem;
	private PDUniqueResidentialItemProduct pdUniqueResidentialItemProduct;
	private PDProductListPerCustomer pdProductListPerCustomer;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * progress may be null. Then nothing is reported and cancellation is never checked, though the
	 * import itself still runs.
	 */
	public void importProduct(CallbackObject progress, boolean testRun) throws ServerArchipelException {
		Session session = ServerSessionMgr.getCurrentSession();
		ABSResourceBundle res = ABSResourceBundle.getBundle("ImportProduct_Res", session.getLocale());
		message(progress, res.getString("msgImportProductAssign_start"), false);
		if (testRun) {
			message(progress, res.getString("msgImportProductAssign_testRun"), false);
		}
		String path = systemSettingsAndModulesMgr.getStringSettingValue(session.getCurrentBusinessUnit().getPlant(), "IMPORTPRODUCTASSIGNPATH");
		// A missing setting becomes an empty path, which is no directory, so the run ends at the
		// noFolder message below.
		File folder = new File(path == null ? "" : path);
		// Only plain files are listed, so the "processed" subfolder and its moved files are not
		// read again. listFiles may also give null if the folder cannot be read.
		File[] files = folder.isDirectory() ? folder.listFiles(File::isFile) : null;
		if (files == null) {
			message(progress, res.getString("msgImportProductAssign_noFolder") + " " + path, true);
			return;
		}
		int imported = 0;
		int failed = 0;
		for (File file : files) {
			// Cancellation is checked only between files, so a file already started is read to its
			// end and moved.
			if (progress != null && progress.isProcessCancelled()) {
				break;
			}
			try {
				int lineNr = 0;
				for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
					// lineNr counts blank lines too, so reported numbers match the file's own
					// lines.
					lineNr++;
					if (line.isBlank()) {
						continue;
					}
					// The limit -1 keeps trailing empty fields. For example, "12;AB;P;F;" gives
					// five values with the last one empty, so it fails as a bad date rather than
					// as too few fields.
					String error = importLine(line.split(";", -1), testRun, res);
					if (error == null) {
						imported++;
					} else {
						failed++;
						message(progress, file.getName() + " " + res.getString("msgImportProductAssign_line") + " " + lineNr + ": " + error, true);
					}
				}
				// A file is moved even when some of its lines failed; in a test run it stays in
				// place for the real run.
				if (!testRun) {
					File processed = new File(folder, "processed");
					processed.mkdirs();
					// REPLACE_EXISTING overwrites a file of the same name already in "processed".
					Files.move(file.toPath(), new File(processed, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
			} catch (IOException e) {
				// A file that cannot be read or moved counts as one failure, and lines already
				// imported from it stay counted.
				failed++;
				ExceptionHandlerServer.handleWithLogOnly(e, "Cannot read " + file.getPath());
				message(progress, file.getPath() + ": " + e.getMessage(), true);
			}
		}
		message(progress, res.getString("msgImportProductAssign_done") + " " + imported, false);
		// The failure count is shown as a warning only when it is above zero.
		message(progress, res.getString("msgImportProductAssign_failed") + " " + failed, failed > 0);
	}

	/** Assigns the product of the line; returns null when done, otherwise why not. */
	private String importLine(String[] values, boolean testRun, ABSResourceBundle res) throws ServerArchipelException {
		// A line with fewer than five fields is rejected; extra fields beyond five are ignored.
		if (values.length < 5) {
			return res.getString("msgImportProductAssign_format");
		}
		long customerID;
		Date assignDate;
		try {
			// A non-numeric customer number throws NumberFormatException before the query runs.
			// The catch covers both the number and the date parse.
			customerID = BillingSql.longValue("select CUSTOMER_ID from CUSTOMER where CUSTOMERNUMBER = ?", Long.parseLong(values[0].trim()));
			assignDate = Date.valueOf(LocalDate.parse(values[4].trim(), DATE));
		} catch (NumberFormatException | DateTimeParseException e) {
			return res.getString("msgImportProductAssign_format");
		}
		// A non-positive ID is treated as an unknown customer number.
		if (customerID <= 0) {
			return res.getString("msgImportProductAssign_customer") + " " + values[0].trim();
		}
		String barcode = values[1].trim();
		String linkedProduct = pdUniqueResidentialItem.checksForImportProdAssign(barcode, customerID);
		// The check result "ERROR" means the barcode is rejected. Any other non-empty result is
		// the product already linked to the item.
		if ("ERROR".equals(linkedProduct)) {
			return res.getString("msgImportProductAssign_barcode") + " " + barcode;
		}
		if (linkedProduct != null && !linkedProduct.isEmpty()) {
			return res.getString("msgImportProductAssign_assigned") + " " + linkedProduct + ": " + barcode;
		}
		// Both codes are looked up before either is checked, so one message names both.
		long productID = BillingSql.longValue("select PRODUCT_ID from PRODUCT where CODE = ?", values[2].trim());
		long finishingMethodID = BillingSql.longValue("select FINISHINGMETHOD_ID from FINISHINGMETHOD where CODE = ?", values[3].trim());
		if (productID <= 0 || finishingMethodID <= 0) {
			return res.getString("msgImportProductAssign_product") + " " + values[2].trim() + " " + values[3].trim();
		}
		// Only a result of exactly 1 is accepted; any other count refuses the line.
		if (pdProductListPerCustomer.checkImpProductAssignPLPC(customerID, productID, finishingMethodID, assignDate) != 1) {
			return res.getString("msgImportProductAssign_plpc") + " " + values[2].trim() + " " + values[3].trim();
		}
		long itemID = pdUniqueResidentialItem.getUniqueResidentialItemID(barcode, false);
		if (itemID <= 0) {
			return res.getString("msgImportProductAssign_barcode") + " " + barcode;
		}
		// A test run passes every check but creates nothing, so its imported count tells how many
		// lines a real run would import.
		if (!testRun) {
			UniqueResidentialItemProduct urip = new UniqueResidentialItemProduct(itemID);
			urip.setProduct(new Product(productID));
			urip.setFinishingMethod(new FinishingMethod(finishingMethodID));
			urip.setAssignDate(assignDate);
			pdUniqueResidentialItemProduct.create(urip);
		}
		return null;
	}

	/**
	 * Warnings go to setWarningMessage, other texts to setMessage; with no callback, the text is
	 * dropped.
	 */
	private static void message(CallbackObject progress, String text, boolean warning) {
		if (progress == null) {
			return;
		}
		if (warning) {
			progress.setWarningMessage(text);
		} else {
			progress.setMessage(text);
		}
	}
}
