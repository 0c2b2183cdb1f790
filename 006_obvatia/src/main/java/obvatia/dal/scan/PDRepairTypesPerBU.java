package obvatia.dal.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.scan.RepairType;
import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.dal.billing.BillingSql;
import obvatia.exceptions.ServerArchipelException;
import obvatia.bl.session.ServerSessionMgr;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * The repair types a business unit works with (table REPAIRTYPESPERBU, one row per business
 * unit and repair type).
 */
@Repository
public class PDRepairTypesPerBU implements IPersistenceDelegateBasic {

	private PDRepairType pdRepairType;

	/** The repair types of the business unit. */
	public List<RepairType> loadAll(long businessUnitID) throws ServerArchipelException {
		// Only repair types with a matching REPAIRTYPE row are returned, because the inner join
		// drops link rows without one.
		return loadRepairTypes("B.BUSINESSUNIT_ID = ?", businessUnitID);
	}

	private ArrayList<RepairType> loadRepairTypes(String where, Object... params) throws ServerArchipelException {
		ArrayList<RepairType> types = new ArrayList<>();
		// The caller's where text is appended after "and", so it must use the aliases B and R and
		// contain one ? per value in params, in order. Rows come sorted by repair type code.
		for (Long id : BillingSql.list("select B.REPAIRTYPE_ID from REPAIRTYPESPERBU B, REPAIRTYPE R where R.REPAIRTYPE_ID = B.REPAIRTYPE_ID and " + where + " order by R.CODE",
				rs -> rs.getLong(1), params)) {
			RepairType rt = new RepairType(id);
			// Each repair type is fully loaded with its own query, so N links cost N+1 round
			// trips.
			pdRepairType.loadInfo(rt);
			types.add(rt);
		}
		return types;
	}

	/** Links the business unit to exactly the repair types of the list. */
	public void storeAll(long businessUnitID, List repairTypes) throws ServerArchipelException {
		// The old links are deleted before any insert, so the list replaces them. A null or empty
		// list leaves the business unit with no repair types.
		BillingSql.update("delete from REPAIRTYPESPERBU where BUSINESSUNIT_ID = ?", businessUnitID);
		if (repairTypes == null) {
			return;
		}
		long sysUserID = ServerSessionMgr.getCurrentSession().getSysUserProfile().getID();
		// Every element must be a PersistentObject. Any other element throws ClassCastException
		// after the delete has run. An element listed twice is inserted twice.
		for (Object o : repairTypes) {
			BillingSql.update("insert into REPAIRTYPESPERBU (BUSINESSUNIT_ID, REPAIRTYPE_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?)",
					businessUnitID, ((PersistentObject) o).getID(), sysUserID, new Timestamp(System.currentTimeMillis()));
		}
	}

	public void removeRepairTypesPerBU(long businessUnitID, long repairTypeID) throws ServerArchipelException {
		BillingSql.update("delete from REPAIRTYPESPERBU where BUSINESSUNIT_ID = ? and REPAIRTYPE_ID = ?", businessUnitID, repairTypeID);
	}

	/**
	 * The active repair types of the current business unit for customer owned items or not, and
	 * for the customer (or for all customers when customerID is -1 or the type has no customer).
	 */
	public ArrayList loadRepairTypes(boolean customerOwned, long customerID) throws ServerArchipelException {
		// With customerID -1 the clause becomes "is null or = -1 or is not null", which matches
		// every customer. The value is still bound, so the number of placeholders stays the same
		// in both cases.
		return loadRepairTypes("B.BUSINESSUNIT_ID = ? and R.ACTIVE = 'Y' and coalesce(R.CUSTOMEROWNED, 'N') = ? and (R.CUSTOMER_ID is null or R.CUSTOMER_ID = ?" + (customerID == -1 ? " or R.CUSTOMER_ID is not null)" : ")"),
				ServerSessionMgr.getCurrentSession().getCurrentBusinessUnit().getID(), customerOwned, customerID);
	}
}
