package obvatia.dal.delivery;

import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.dal.billing.BillingSql;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.sql.Timestamp;

import org.springframework.stereotype.Repository;

/**
 * The moment orders for a delivery date of a plant must be in (table ORDERDEADLINE).
 */
@Repository
public class PDOrderDeadLine implements IPersistenceDelegateBasic {

	/** The order deadline of the plant for the delivery date, or null when none is set. */
	public Timestamp getOrderDeadLine(long plantID, Date deliveryDate) throws ServerArchipelException {
		// Exact match on plant and delivery date; if several rows match, the query sets no order,
		// so which deadline comes back is not fixed.
		return BillingSql.first("select DEADLINE from ORDERDEADLINE where PLANT_ID = ? and DELIVERYDATE = ?", rs -> rs.getTimestamp(1), plantID, deliveryDate);
	}
}
