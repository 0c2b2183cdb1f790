package obvatia.bl.ors;

import obvatia.bl.GenericService;
import obvatia.bl.garment.Stay;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.garment.PDRowSupport;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Timestamp;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class OrsService extends GenericService {

	private PDUniqueItem pdUniqueItem;

	/**
	 * Loads the unique items with primary IDs from first to last (inclusive, compared as numbers)
	 * onto the cart for the assembler: each gets a CARTCONTENT row with the load and assemble
	 * employees, time, type and treatment type, and the stay; the cart gets its volume.
	 *
	 * @return an empty text when items were loaded, else the reason nothing was loaded
	 */
	public String quickLoadORSAssembler(String firstUniqueItemID, String lastUniqueItemID, long cartID, double cartVolume, long loadEmployeeID,
			long assembleEmployeeID, Timestamp timestamp, Stay stay, int type, long treatmentTypeID) throws ServerArchipelException {
		// Both bounds must be whole numbers after trimming. A null or non-numeric bound returns
		// the error text and loads nothing.
		long first;
		long last;
		try {
			first = Long.parseLong(firstUniqueItemID.trim());
			last = Long.parseLong(lastUniqueItemID.trim());
		} catch (NumberFormatException | NullPointerException e) {
			return getResourceBundle(BUNDLE_NAME).getString(ERROR) + ": " + firstUniqueItemID + " - " + lastUniqueItemID;
		}
		// Only primary IDs made entirely of digits take part, compared as numbers, so 12 lies
		// between 5 and 100. The bounds may be given in either order.
		List<Long> items = BillingSql.list("select UNIQUEITEM_ID from UNIQUEITEM where case when regexp_like(PRIMARYID, '^[0-9]+$') then cast(PRIMARYID as number) end"
				+ " between ? and ? order by PRIMARYID",
				rs -> rs.getLong(1), Math.min(first, last), Math.max(first, last));
		// When nothing matches, the text ends in ": 0" and neither cart nor stays change.
		if (items.isEmpty()) {
			return firstUniqueItemID + " - " + lastUniqueItemID + ": 0";
		}
		// All items share one load time: the given one, or now.
		Timestamp loadTime = timestamp == null ? PDRowSupport.now() : timestamp;
		for (Long itemID : items) {
			// Employee and treatment type IDs of zero or less are stored as null.
			BillingSql.update("insert into CARTCONTENT (CARTCONTENT_ID, CART_ID, UNIQUEITEM_ID, LOADEMPLOYEE_ID, ASSEMBLEEMPLOYEE_ID, LOADTIMESTAMP, TYPE,"
					+ " TREATMENTTYPE_ID, SYSTEMUSER_ID, TIMESTAMP) values (SEQ_CARTCONTENT.nextval, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
					cartID, itemID, loadEmployeeID > 0 ? loadEmployeeID : null, assembleEmployeeID > 0 ? assembleEmployeeID : null, loadTime, type,
					treatmentTypeID > 0 ? treatmentTypeID : null, getSession().getSysUserProfile().getID(), PDRowSupport.now());
			if (stay != null) {
				// Runs only when a stay is given; the stay's status and time use the load time.
				pdUniqueItem.updateStayStatusAndTimestampForUniqueItems(itemID, stay.getStayNr(), loadTime);
			}
		}
		// The volume is set once after all items and replaces the old value.
		BillingSql.update("update CART set VOLUME = ?, TIMESTAMP = ? where CART_ID = ?", cartVolume, PDRowSupport.now(), cartID);
		return "";
	}
}
