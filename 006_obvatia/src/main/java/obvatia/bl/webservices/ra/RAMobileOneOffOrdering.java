package obvatia.bl.webservices.ra;

import obvatia.dto.ra.TransactionDTO;
import obvatia.exceptions.ServerArchipelException;

import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * The one-off orders a Route Assistant takes at a stop of a Route Assistant upload.
 */
@Service
@Scope("prototype")
public class RAMobileOneOffOrdering extends RouteAssistantMobileBasicWS {

	/**
	 * Stores the transactions as route transactions.
	 */
	public void processAllOneOffOrderTransactions(List<TransactionDTO> transactions) throws ServerArchipelException {
		// A null or empty list only logs the message and stores nothing.
		if (transactions == null || transactions.isEmpty()) {
			writeMessage("No One-Off Order Transactions found to import!");
			return;
		}
		storeRouteTransactions(transactions);
		writeMessage(transactions.size() + " One-Off Order Transactions imported");
	}
}
