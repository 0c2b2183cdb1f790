package obvatia.dal.pwb;

import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.dal.billing.BillingSql;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;

import org.springframework.stereotype.Repository;

/**
 * Client checks and removal that span the client's tables.
 */
@Repository
public class ClientPDHelper implements IPersistenceDelegateBasic {

	/** Whether residential items are registered for the client. */
	public boolean existsUriForClient(long clientID) throws ServerArchipelException {
		return BillingSql.exists("select 1 from UNIQUERESIDENTIALITEM where CLIENT_ID = ?", clientID);
	}

	/**
	 * Deletes the client with its settings; refused while items or delivery notes of the client
	 * exist.
	 */
	public void deleteClient(long clientID, ABSResourceBundle res) throws ServerArchipelException {
		// Both checks come before any delete, so a refused client keeps all its rows.
		if (existsUriForClient(clientID) || BillingSql.exists("select 1 from CLIENTDELIVERYNOTE where CLIENT_LINK_ID = ?", clientID)) {
			throw new ServerArchipelException(res.getString("msgClientCannotBeDeleted"), res.getString("msgClientCannotBeDeleted"));
		}
		// Dependent rows go before the CLIENT row itself.
		for (String table : new String[] { "CLIENTCONTACTPERSON", "CLIENTFINISHINGMETHOD", "CLIENTPRODFINISHINGMETHOD", "CLIENTBILLINGINFO", "CLIENTRENTADJUSTMENT" }) {
			BillingSql.update("delete from " + table + " where CLIENT_ID = ?", clientID);
		}
		// Rows where the client is the parent are removed as well.
		BillingSql.update("delete from NOBUDGETCLIENT where CLIENT_ID = ? or PARENT_ID = ?", clientID, clientID);
		BillingSql.update("delete from CLIENT where CLIENT_ID = ?", clientID);
	}
}
