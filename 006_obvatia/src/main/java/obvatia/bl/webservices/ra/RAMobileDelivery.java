package obvatia.bl.webservices.ra;

import obvatia.bl.billing.Stop;
import obvatia.dal.billing.BillingSql;
import obvatia.dto.ra.DeliveryPickUpDTO;
import obvatia.dto.ra.TransactionDTO;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * What a Route Assistant delivers to and picks up at the consumption points of its stops, and
 * the delivery transactions it sends back.
 */
@Service
@Scope("prototype")
public class RAMobileDelivery extends RouteAssistantMobileBasicWS {

	/**
	 * Starts the soil count of the stops that have none yet: the stops of the route get the
	 * date their soil count starts.
	 */
	public void createSoilCount(List<Stop> stops) throws ServerArchipelException {
		if (stops == null || stops.isEmpty()) {
			return;
		}
		// Only the IDs are used; the stops need not be loaded.
		List<Long> stopIDs = stops.stream().map(Stop::getID).collect(Collectors.toList());
		// "SOILCOUNTSTARTDATE is null" leaves stops that already started untouched. A repeated
		// call changes nothing, and the count is only the newly started stops. All stops get the
		// same timestamp from the server clock.
		int started = BillingSql.update("update STOP set SOILCOUNTSTARTDATE = ? where SOILCOUNTSTARTDATE is null and STOP_ID in ("
				+ BillingSql.marks(stopIDs) + ")", BillingSql.params(stopIDs, new java.sql.Timestamp(System.currentTimeMillis())));
		// Detail level 6 is written only when the plant's debug level is 6 or more.
		writeMessage("Soil count started for " + started + " stops", 6);
	}

	/**
	 * The packing note lines to deliver, the straight even returns to pick up and the soil
	 * counted products at the stops.
	 */
	public List<DeliveryPickUpDTO> exportDelPickUpInfo(List<Long> stopIDs) throws ServerArchipelException {
		// Returns an empty list without a query for a null or empty list.
		if (stopIDs == null || stopIDs.isEmpty()) {
			return new ArrayList<>();
		}
		return pdPackingNote.getDelPickUpInfoForRAMobile(stopIDs);
	}

	/**
	 * Stores the delivery transactions of the device as route transactions.
	 */
	public void processDeliveryTransactions(List<TransactionDTO> deliveryTransactions) throws ServerArchipelException {
		// A null or empty list only logs the message and stores nothing.
		if (deliveryTransactions == null || deliveryTransactions.isEmpty()) {
			writeMessage("No Delivery Transactions found to import!");
			return;
		}
		storeRouteTransactions(deliveryTransactions);
		writeMessage(deliveryTransactions.size() + " Delivery Transactions imported");
	}
}
