package obvatia.dal.scan;

import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.dal.billing.BillingSql;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Repository;

/**
 * Reservations of active stock locations for a route (table ACTIVESTOCKLOCATIONRESERVE, rows
 * made by PDActiveStockLocation.reserveStockLocations).
 */
@Repository
public class PDActiveStockLocationReserve implements IPersistenceDelegateBasic {

	/**
	 * True as soon as any reservation row exists for the location.
	 */
	public boolean existsReservationForSelectedStockLocation(long activeStockLocationID) throws ServerArchipelException {
		return BillingSql.exists("select 1 from ACTIVESTOCKLOCATIONRESERVE where ACTIVESTOCKLOCATION_ID = ?", activeStockLocationID);
	}

	/** Drops the reservation of the location. */
	public void remove(long activeStockLocationID) throws ServerArchipelException {
		// Removes every reservation row of the location at once. Nothing happens when there is
		// none.
		BillingSql.update("delete from ACTIVESTOCKLOCATIONRESERVE where ACTIVESTOCKLOCATION_ID = ?", activeStockLocationID);
	}
}
