package obvatia.bl.webservices.ra;

import obvatia.dal.billing.BillingSql;
import obvatia.dal.garment.PDRowSupport;
import obvatia.dto.ra.TransactionDTO;
import obvatia.exceptions.ServerArchipelException;

import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * The Mat transport transactions (mats carried in carry units) of a Route Assistant upload.
 */
@Service
@Scope("prototype")
public class RAMobileMatCarryUnit extends RouteAssistantMobileBasicWS {

	/**
	 * Stores the transactions as route transactions.
	 */
	public void processMatTransportTransactions(List<TransactionDTO> transactions) throws ServerArchipelException {
		// A null or empty list only logs the message and stores nothing.
		if (transactions == null || transactions.isEmpty()) {
			writeMessage("No Mat Transport Transactions found to import!");
			return;
		}
		storeRouteTransactions(transactions);
		writeMessage(transactions.size() + " Mat Transport Transactions imported");
	}

	/** ROUTECONTROLCONTAINER status of a mat carry unit loaded on a route, and of one back in the plant. */
	private static final int LOADED = 1;
	private static final int RETURNED = 2;

	/**
	 * At the end of a route, the mat carry units still loaded on the (main) route control are
	 * back in the plant.
	 */
	public void processRouteControlContainers(long routeControlID) throws ServerArchipelException {
		// Only rows still LOADED change, so a second call for the same route control changes none
		// and logs 0. Each changed row gets the current user and time.
		int returned = BillingSql.update("update ROUTECONTROLCONTAINER set STATUS = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where ROUTECONTROL_ID = ? and STATUS = ?",
				RETURNED, PDRowSupport.sysUserID(), PDRowSupport.now(), routeControlID, LOADED);
		// Written only at a debug level of 6 or more.
		writeMessage(returned + " mat carry units returned for route control id " + routeControlID, 6);
	}
}
