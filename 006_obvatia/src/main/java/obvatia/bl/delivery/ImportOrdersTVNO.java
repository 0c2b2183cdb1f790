/*
 * doImport reads each matching file completely as UTF-8, passes every line to importLine, and then
 * renames the file so that later runs skip it. importLine turns the text fields into database IDs
 * with lookups, builds one DeliveryVariations, closes the matching open variations, and then
 * stores the new one. initialize has to be called before doImport, because the plant it stores
 * decides which directory setting is read. A bad line only logs and returns, so the other lines of
 * the file and the other files are still imported.
 */
package obvatia.bl.delivery;

import obvatia.bl.MethodObject;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.delivery.PDDeliveryVariations;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Date;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Scheduled import of orders of the TVNO interface: every file *.txt in the directory of the
 * plant setting TVNOIMPORTPATH holds lines "customer number;distribution point number;product
 * code;size code;quantity;delivery date (yyyy-mm-dd)"; each line closes the open variations of its
 * article at the distribution point and becomes a new delivery variation of it. A read file is
 * renamed to *.done; lines that do not match are logged.
 */
@Service
@Scope("prototype")
public class ImportOrdersTVNO implements MethodObject {

	/**
	 * Read per plant through the plant passed to initialize.
	 */
	static final String SETTING_PATH = "TVNOIMPORTPATH";
	/** Origin of delivery variations imported from an order interface. */
	static final int ORIGIN_IMPORTED_ORDER = 13;

	/**
	 * Set only by initialize; doImport reads its setting from this plant.
	 */
	private Plant plant;
	private PDDeliveryVariations pdDeliveryVariations;

	public void initialize(Plant plant) {
		this.plant = plant;
	}

	public void doImport() throws ServerArchipelException {
		File directory = new File(getStringSettingValue(plant, SETTING_PATH));
		// The name is lower-cased first, so ".TXT" files match as well. A renamed "x.txt.done" no
		// longer ends in ".txt", which keeps imported files out of later runs.
		File[] files = directory.listFiles((dir, name) -> name.toLowerCase().endsWith(".txt"));
		// listFiles returns null when the path is not a directory or cannot be read; the run then
		// ends quietly without a log entry.
		if (files == null) {
			return;
		}
		for (File file : files) {
			try {
				// The whole file is read before any line is imported. A read failure jumps to the
				// catch, skips the rename and leaves the file for the next run.
				List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
				for (String line : lines) {
					// The file name goes along for the log messages and becomes the reference of
					// every variation the file creates.
					importLine(file.getName(), line);
				}
				// The rename happens only after all lines are handled. A file that cannot be
				// renamed keeps its .txt name and is picked up again by the next run.
				if (!file.renameTo(new File(file.getPath() + ".done"))) {
					ExceptionHandlerServer.addToLog("TVNO import: " + file + " could not be renamed");
				}
			} catch (IOException e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}

	private void importLine(String fileName, String line) throws ServerArchipelException {
		// String.split drops trailing empty fields, so a blank line gives one field. A line with
		// fewer than six fields is skipped without a log entry, and fields after the sixth are
		// ignored.
		String[] fields = line.split(";");
		if (fields.length < 6) {
			return;
		}
		// NumberFormatException from the parse calls is an IllegalArgumentException, and so is the
		// error Date.valueOf raises for text that is not yyyy-[m]m-[d]d. A malformed number or
		// date therefore lands in the one catch at the end and is logged.
		try {
			long distributionPointID = BillingSql.longValue("select DP.DISTRIBUTIONPOINT_ID from DISTRIBUTIONPOINT DP join DEPARTMENT D on D.DEPARTMENT_ID = DP.DEPARTMENT_ID"
					+ " join CUSTOMER C on C.CUSTOMER_ID = D.CUSTOMER_ID where C.CUSTOMERNUMBER = ? and DP.DISTRIBUTIONPOINTNUMBER = ?", Long.parseLong(fields[0].trim()),
					Long.parseLong(fields[1].trim()));
			long productID = BillingSql.longValue("select PRODUCT_ID from PRODUCT where CODE = ?", fields[2].trim());
			long sizeID = BillingSql.longValue("select SIZEDEFINITION_ID from SIZEDEFINITION where CODE = ?", fields[3].trim());
			// Any non-positive ID from the three lookups is treated as not found. The whole line
			// is then logged and skipped, so no partial variation is written.
			if (distributionPointID <= 0 || productID <= 0 || sizeID <= 0) {
				ExceptionHandlerServer.addToLog("TVNO import " + fileName + ": unknown customer, product or size in: " + line);
				return;
			}
			// nvl(max(...), -1) always yields one value: the highest finishing method when the
			// customer's product list has several entries for the pair, or -1 when it has none.
			long finishingMethodID = BillingSql.longValue("select nvl(max(FINISHINGMETHOD_ID), -1) from PRODUCTLISTPERCUSTOMER where PRODUCT_ID = ? and SIZEDEFINITION_ID = ?"
					+ " and CUSTOMER_ID = (select D.CUSTOMER_ID from DISTRIBUTIONPOINT DP join DEPARTMENT D on D.DEPARTMENT_ID = DP.DEPARTMENT_ID where DP.DISTRIBUTIONPOINT_ID = ?)",
					productID, sizeID, distributionPointID);
			DeliveryVariations variation = new DeliveryVariations();
			variation.setDistributionPoint(new DistributionPoint(distributionPointID));
			variation.setProduct(new Product(productID));
			variation.setSizeDefinition(new SizeDefinition(sizeID));
			// -1 from the lookup above becomes a variation without a finishing method.
			variation.setFinishingMethod(finishingMethodID > 0 ? new FinishingMethod(finishingMethodID) : null);
			variation.setAmount(Integer.parseInt(fields[4].trim()));
			variation.setDeliveryDate(Date.valueOf(fields[5].trim()));
			variation.setOrigin(ORIGIN_IMPORTED_ORDER);
			variation.setReference(fileName);
			variation.setProcessed(false);
			// The open variations of the same distribution point, product, size and finishing
			// method are handled first. The new row carries the same keys, so creating it
			// afterwards keeps it out of that update.
			pdDeliveryVariations.updateForImportOrdersTVNO(distributionPointID, productID, sizeID, finishingMethodID);
			pdDeliveryVariations.create(variation);
		} catch (IllegalArgumentException e) {
			ExceptionHandlerServer.addToLog("TVNO import " + fileName + ": line not readable: " + line);
		}
	}
}
