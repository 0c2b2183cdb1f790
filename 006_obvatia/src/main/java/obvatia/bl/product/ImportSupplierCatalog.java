/*
 * Imports supplier purchase prices from a list of text lines. Each line is split by the separator
 * that the format code selects and its price is parsed. The supplier product is looked up by
 * supplier, product code and size code, and the price is saved from the start date. Bad or unknown
 * lines are counted as failed and reported as warnings, and the loop moves on to the next line.
 * Totals go to the callback at the end, even after a cancel, and a null callback makes every
 * message silent.
 */
package obvatia.bl.product;

import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.product.PDSupplierProduct;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;

import java.sql.Date;
import java.util.List;
import java.util.regex.Pattern;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Imports the purchase prices of a supplier's catalog. Each line of the file holds the supplier
 * product code, the supplier size code (may be empty) and the price, separated as the import format
 * says (1 semicolon, 2 tab, 3 comma); the price is valid from the start date. Lines of unknown
 * supplier products are reported and skipped.
 */
@Service
@Scope("prototype")
public class ImportSupplierCatalog {

	public static final int FORMAT_SEMICOLON = 1;
	public static final int FORMAT_TAB = 2;
	public static final int FORMAT_COMMA = 3;

	/**
	 * Used for the code lookup and the price save of every line that gets past the format and
	 * price checks.
	 */
	private PDSupplierProduct pdSupplierProduct;

	public void initialize(CallbackObject progress, long supplierID, int importFormat, String fileName, Date startDate, List<?> linesFile, Session session)
			throws ServerArchipelException {
		ABSResourceBundle res = ABSResourceBundle.getBundle("ImportProduct_Res", session.getLocale());
		message(progress, res.getString("msgImportSupplierCatalog_start") + " " + fileName, false);
		// Any format value other than 2 or 3 falls back to semicolon, including 1 and unknown
		// codes.
		String separator = importFormat == FORMAT_TAB ? "\t" : importFormat == FORMAT_COMMA ? "," : ";";
		int imported = 0;
		int failed = 0;
		int lineNr = 0;
		if (progress != null) {
			// The bar counts every line, blank ones included, which is why it is advanced before
			// the blank check below.
			progress.setNoOfUnitsBar(linesFile == null ? 0 : linesFile.size());
		}
		// A null list is treated as empty, so only the start message and totals of 0 are reported.
		for (Object o : linesFile == null ? List.of() : linesFile) {
			// Counted before any skip so that the number in a message is the 1-based position of
			// the line in the file.
			lineNr++;
			if (progress != null) {
				if (progress.isProcessCancelled()) {
					break;
				}
				progress.incrementBar();
			}
			String line = o == null ? "" : o.toString();
			if (line.isBlank()) {
				continue;
			}
			// Pattern.quote makes the separator literal, and limit -1 keeps empty fields, so
			// "A12;;9.50" gives an empty size code rather than too few fields; fields after the
			// third are ignored.
			String[] values = line.split(Pattern.quote(separator), -1);
			String prefix = res.getString("msgImportSupplierCatalog_line") + " " + lineNr + ": ";
			if (values.length < 3) {
				message(progress, prefix + res.getString("msgImportSupplierCatalog_format"), true);
				failed++;
				continue;
			}
			double price;
			try {
				// A decimal comma is turned into a dot, so "12,5" parses as 12.5.
				price = Double.parseDouble(values[2].trim().replace(',', '.'));
			} catch (NumberFormatException e) {
				message(progress, prefix + res.getString("msgImportSupplierCatalog_price") + " " + values[2], true);
				failed++;
				continue;
			}
			long supplierProductID = pdSupplierProduct.getSupplierProductIDForCodes(supplierID, values[0].trim(), values[1].trim());
			// An ID of zero or less is taken to mean that the codes match no product of this
			// supplier.
			if (supplierProductID <= 0) {
				message(progress, prefix + res.getString("msgImportSupplierCatalog_unknown") + " " + values[0].trim() + " " + values[1].trim(), true);
				failed++;
				continue;
			}
			pdSupplierProduct.savePurchasePrice(supplierProductID, price, startDate);
			imported++;
		}
		message(progress, res.getString("msgImportSupplierCatalog_done") + " " + imported, false);
		// The failed total is sent as a warning only when at least one line failed.
		message(progress, res.getString("msgImportSupplierCatalog_failed") + " " + failed, failed > 0);
	}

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
