package obvatia.bl.webservices.ra;

import obvatia.dto.ra.TransactionDTO;
import obvatia.exceptions.ServerArchipelException;

import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * The garments a Route Assistant scans as returned of a Route Assistant upload.
 */
@Service
@Scope("prototype")
public class RAMobileGarmentScanReturn extends RouteAssistantMobileBasicWS {

	/**
	 * Stores the transactions as route transactions.
	 */
	public void processAllGarmentScanReturnTransactions(List<TransactionDTO> transactions) throws ServerArchipelException {
		// A null or empty list only logs the message and stores nothing.
		if (transactions == null || transactions.isEmpty()) {
			writeMessage("No Garment Scan Return Transactions found to import!");
			return;
		}
		storeRouteTransactions(transactions);
		// The count is the list size, because every transaction is stored or an exception ends the
		// method.
		writeMessage(transactions.size() + " Garment Scan Return Transactions imported");
	}
}
