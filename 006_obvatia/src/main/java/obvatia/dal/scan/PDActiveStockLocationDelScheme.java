package obvatia.dal.scan;

import obvatia.bl.customer.DeliveryScheme;
import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.dal.billing.BillingSql;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Timestamp;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * The delivery schemes an active stock location serves (table ACTIVESTOCKLOCATIONDELSCHEME). The schemes
 * travel on ActiveStockLocation as a list of delivery schemes.
 */
@Repository
public class PDActiveStockLocationDelScheme implements IPersistenceDelegateBasic {

	/**
	 * Ordered by scheme ID, so the list does not keep the order it was stored in. A location
	 * without rows gives an empty list.
	 */
	public List<DeliveryScheme> loadAll(long activeStockLocationID) throws ServerArchipelException {
		return BillingSql.list("select DELIVERYSCHEME_ID from ACTIVESTOCKLOCATIONDELSCHEME where ACTIVESTOCKLOCATION_ID = ? order by DELIVERYSCHEME_ID",
				rs -> new DeliveryScheme(rs.getLong(1)), activeStockLocationID);
	}

	/** Replaces the delivery schemes of the location; null leaves them as they are. */
	public void storeAll(long activeStockLocationID, List<DeliveryScheme> allDelSchemes, long sysUserID) throws ServerArchipelException {
		if (allDelSchemes == null) {
			return;
		}
		// Deletes first, then inserts. An empty list clears every scheme, and a scheme listed
		// twice is inserted twice.
		BillingSql.update("delete from ACTIVESTOCKLOCATIONDELSCHEME where ACTIVESTOCKLOCATION_ID = ?", activeStockLocationID);
		for (DeliveryScheme scheme : allDelSchemes) {
			BillingSql.update("insert into ACTIVESTOCKLOCATIONDELSCHEME (ACTIVESTOCKLOCATION_ID, DELIVERYSCHEME_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?)",
					activeStockLocationID, scheme.getID(), sysUserID, new Timestamp(System.currentTimeMillis()));
		}
	}
}
