package obvatia.bl.webservices.ra;

import obvatia.bl.billing.RouteTransaction;
import obvatia.bl.billing.Stop;
import obvatia.dto.ra.TransactionDTO;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * The garments a Route Assistant scans when it delivers them on site.
 */
@Service
@Scope("prototype")
public class RAMobileGarmentDeliveryScan extends RouteAssistantMobileBasicWS {

	/**
	 * Scans since the last startLogging call. The service is prototype-scoped, so the count
	 * belongs to this instance only.
	 */
	private int processed;

	/**
	 * Starts a block of delivery scans in the log.
	 */
	public void startLogging() {
		// Resets the count, so the end line counts only this block.
		processed = 0;
		writeMessage("START processing on site garment deliveries");
	}

	/**
	 * Stores the garment delivery of the stop as route transaction.
	 */
	public void processGarmentDeliveryTransaction(TransactionDTO transaction, Stop stop, String versionPDA) throws ServerArchipelException {
		RouteTransaction rt = toRouteTransaction(transaction);
		// Without a stop, the stop taken from the transaction's own stop ID, if any, is kept.
		if (stop != null) {
			rt.setStop(stop);
		}
		pdRouteTransaction.create(rt);
		processed++;
		// Written only at a debug level of 6 or more.
		writeMessage("Garment " + transaction.getString1() + " delivered (app version " + versionPDA + ")", 6);
	}

	/**
	 * Closes the block opened by startLogging with the number of garments stored since then.
	 */
	public void stopLogging() {
		writeMessage("END processing on site garment deliveries: " + processed + " garments");
	}
}
