package obvatia.dal.delivery;

import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.dal.billing.BillingSql;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Repository;

/**
 * The exchange carts delivered with a packing note (table PACKINGNOTEEXCHANGECART).
 */
@Repository
public class PDPackingNoteExchangeCart implements IPersistenceDelegateBasic {

	/** The exchange cart of the packing note, -1 when it has none. */
	public long getExchangeCartIdFromPackingNoteExchangeCart(long packingNoteID) throws ServerArchipelException {
		// rs.getLong gives 0 for a NULL EXCHANGECART_ID, so such a row returns 0; -1 only means
		// the note has no row.
		Long id = BillingSql.first("select EXCHANGECART_ID from PACKINGNOTEEXCHANGECART where PACKINGNOTE_ID = ?", rs -> rs.getLong(1), packingNoteID);
		return id != null ? id : -1;
	}
}
