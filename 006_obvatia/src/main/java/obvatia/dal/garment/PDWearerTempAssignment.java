package obvatia.dal.garment;

import obvatia.bl.garment.WearerTempAssignment;
import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.dal.billing.BillingSql;
import obvatia.exceptions.ServerArchipelException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.springframework.stereotype.Repository;

/**
 * Temporary assignments of (pool) garments to a wearer (WEARERTEMPASSIGNMENT): issued to the wearer
 * and returned (soiled) by them; an assignment without return date is still open.
 */
@Repository
public class PDWearerTempAssignment implements IPersistenceDelegateBasic {

	/**
	 * read() takes the columns by position in this order. Callers append further conditions with
	 * "and" after the item filter.
	 */
	private static final String SELECT = "select WEARERTEMPASSIGNMENT_ID, ISSUETOWEARERDATE, RETURNFROMWEARERDATE from WEARERTEMPASSIGNMENT where UNIQUEITEM_LINK_ID = ?";

	/** The open assignment of the item, or null. */
	public WearerTempAssignment getWearerTempAssignment(long uniqueItemID) throws ServerArchipelException {
		// If the item has several open assignments, the one issued most recently is returned.
		return BillingSql.first(SELECT + " and RETURNFROMWEARERDATE is null order by ISSUETOWEARERDATE desc", this::read, uniqueItemID);
	}

	/** The latest assignment of the item (open or returned), which tells its last user; null when none. */
	public WearerTempAssignment getWearerTempAssignmentDetailsForLastUser(long uniqueItemID) throws ServerArchipelException {
		// The ID breaks ties between assignments issued at the same time, so the result is the
		// same on every call.
		return BillingSql.first(SELECT + " order by ISSUETOWEARERDATE desc, WEARERTEMPASSIGNMENT_ID desc", this::read, uniqueItemID);
	}

	public boolean alreadyAssigned(long uniqueItemID) throws ServerArchipelException {
		return BillingSql.exists("select 1 from WEARERTEMPASSIGNMENT where UNIQUEITEM_LINK_ID = ? and RETURNFROMWEARERDATE is null", uniqueItemID);
	}

	/** Ends the open assignment of the pool garment (it comes back to the pool). */
	public void disconnectPoolGarmentFromTemporaryAssignment(long uniqueItemID) throws ServerArchipelException {
		// Every open assignment of the item is closed, not only the latest one.
		BillingSql.update("update WEARERTEMPASSIGNMENT set RETURNFROMWEARERDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where UNIQUEITEM_LINK_ID = ? and RETURNFROMWEARERDATE is null",
				PDRowSupport.now(), PDRowSupport.sysUserID(), PDRowSupport.now(), uniqueItemID);
	}

	/** The latest assignment of the item issued (after cleaning) before the soil time and not returned yet, or null. */
	public WearerTempAssignment getHighestCleanedLowerThanSoiled(long uniqueItemID, Timestamp soiledTime) throws ServerArchipelException {
		// The issue time must be strictly before the soil time, so an issue at exactly soiledTime
		// does not match.
		return BillingSql.first(SELECT + " and ISSUETOWEARERDATE < ? and RETURNFROMWEARERDATE is null order by ISSUETOWEARERDATE desc", this::read, uniqueItemID,
				soiledTime);
	}

	/** Records the return of the garment from the wearer by the transaction type at the time. */
	public void updateWearerTempAssignment(long wearerTempAssignmentID, long transactionTypeID, Timestamp returnTime) throws ServerArchipelException {
		BillingSql.update("update WEARERTEMPASSIGNMENT set RETURNFROMWEARERDATE = ?, TRANSACTIONTYPE_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WEARERTEMPASSIGNMENT_ID = ?",
				returnTime, transactionTypeID, PDRowSupport.sysUserID(), PDRowSupport.now(), wearerTempAssignmentID);
	}

	private WearerTempAssignment read(ResultSet rs) throws SQLException {
		// A null return date marks the assignment as still open.
		WearerTempAssignment wta = new WearerTempAssignment(rs.getLong(1));
		wta.setIssueToWearerDate(rs.getTimestamp(2));
		wta.setReturnFromWearerDate(rs.getTimestamp(3));
		return wta;
	}
}
