package obvatia.dal.garment;

import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.dal.billing.BillingSql;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Repository;

/**
 * Items scanned at a workstation for shipping out of a stock room (STOCKROOMSHIPPINGSCAN).
 */
@Repository
public class PDStockroomShippingScan implements IPersistenceDelegateBasic {

	public void removeStockroomShippingScansForWS(long workstationID) throws ServerArchipelException {
		// Removes the workstation's scans for every stock room at once.
		BillingSql.update("delete from STOCKROOMSHIPPINGSCAN where WORKSTATION_ID = ?", workstationID);
	}
}
