/*
 * Counts the delivery scans per distribution point, then writes one file for the route control,
 * named after its route number and the delivery date. The file holds one card per point, sorted by
 * point ID and separated by form feeds. initialize must set the delivery date first; it goes into
 * the file name and onto every card.
 */
package obvatia.bl.delivery;

import obvatia.bl.MethodObject;
import obvatia.bl.scan.DeliveryScan;
import obvatia.dal.billing.BillingSql;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Dispatch cards (module DISPATCHCARDS): per route control a text file in the directory of the
 * setting DISPATCHCARDSPATH with one card per distribution point of the delivery scans, giving the
 * delivery date, route and the number of items.
 */
@Service
@Scope("prototype")
public class PrintDispatchCardsToTextFile implements MethodObject {

	static final String SETTING_PATH = "DISPATCHCARDSPATH";

	private Date deliveryDate;

	public void initialize(Date deliveryDate) {
		this.deliveryDate = deliveryDate;
	}

	public void printDispatchCards(ProxyCallbackProgressListener progress, ArrayList deliveryScans, long routeControlID) throws ServerArchipelException {
		// TreeMap keeps the cards in ascending distribution point ID order.
		Map<Long, Integer> itemsPerDistributionPoint = new TreeMap<>();
		for (Object o : deliveryScans) {
			DeliveryScan scan = (DeliveryScan) o;
			if (scan.getDistributionPointLink() != null) {
				// Each scan adds one, so three scans for point 7 give the entry 7 → 3; scans
				// without a distribution point are left out.
				itemsPerDistributionPoint.merge(scan.getDistributionPointLink().getID(), 1, Integer::sum);
			}
		}
		// With no counted scan, no file is written and no progress message is set.
		if (itemsPerDistributionPoint.isEmpty()) {
			return;
		}
		int routeNumber = (int) BillingSql.longValue("select R.ROUTENUMBER from ROUTECONTROL RC join ROUTE R on R.ROUTE_ID = RC.ROUTE_ID where RC.ROUTECONTROL_ID = ?",
				routeControlID);
		File file = new File(getStringSettingValue(SETTING_PATH), "DISPATCH_" + routeNumber + "_" + deliveryDate + ".txt");
		try (PrintWriter writer = new PrintWriter(file, StandardCharsets.UTF_8.name())) {
			for (Map.Entry<Long, Integer> card : itemsPerDistributionPoint.entrySet()) {
				String name = BillingSql.stringValue("select DESCRIPTION from DISTRIBUTIONPOINT where DISTRIBUTIONPOINT_ID = ?", card.getKey());
				writer.println("DISPATCH CARD");
				writer.println("Date:  " + deliveryDate + "   Route: " + routeNumber);
				// A point without a description is shown by its ID.
				writer.println("Point: " + (name == null ? card.getKey() : name));
				writer.println("Items: " + card.getValue());
				// The form feed after each card starts the next card on a new page when printed.
				writer.println("\f");
			}
		} catch (IOException e) {
			ExceptionHandlerServer.handle(e);
		}
		if (progress != null) {
			progress.setMessage(itemsPerDistributionPoint.size() + " dispatch cards written to " + file.getAbsolutePath());
		}
	}
}
