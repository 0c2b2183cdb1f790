package obvatia.bl.webservices.ra;

import obvatia.dto.ra.TransactionDTO;
import obvatia.exceptions.ServerArchipelException;

import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * The unique item service transactions (services on garments at the customer) of a Route Assistant upload.
 */
@Service
@Scope("prototype")
public class RAMobileUniqueItemService extends RouteAssistantMobileBasicWS {

	/**
	 * Stores the transactions as route transactions.
	 */
	public void processAllServiceTransactions(List<TransactionDTO> transactions) throws ServerArchipelException {
		// A null or empty list only logs the message and stores nothing.
		if (transactions == null || transactions.isEmpty()) {
			writeMessage("No Service Transactions found to import!");
			return;
		}
		storeRouteTransactions(transactions);
		writeMessage(transactions.size() + " Service Transactions imported");
	}
}
