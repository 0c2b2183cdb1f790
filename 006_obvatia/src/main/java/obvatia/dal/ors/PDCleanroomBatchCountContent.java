/*
 * Gives read-only access to CLEANROOMBATCHCOUNTCONTENT. create and store always throw, and
 * loadInfo only confirms that a row with the ID exists. One query tells whether rows still
 * reference a batch customer. The constructor sets only the load, remove and table name strings.
 */
package obvatia.dal.ors;

import obvatia.bl.ors.CleanroomBatchCountContent;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.billing.BillingSql;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.stereotype.Repository;

/**
 * The counted (not unique) contents of cleanroom batches (CLEANROOMBATCHCOUNTCONTENT); the rows
 * are written by the soil processing, this delegate reads them.
 */
@Repository
public class PDCleanroomBatchCountContent extends PersistenceDelegate<CleanroomBatchCountContent> {

	public PDCleanroomBatchCountContent() {
		// LOAD selects only the ID, so loadInfo can prove that the row exists but fills no fields.
		LOAD = "select CLEANROOMBATCHCOUNTCONTENT_ID from CLEANROOMBATCHCOUNTCONTENT where CLEANROOMBATCHCOUNTCONTENT_ID = ?";
		REMOVE = "delete from CLEANROOMBATCHCOUNTCONTENT where CLEANROOMBATCHCOUNTCONTENT_ID = ?";
		TABLENAME = "CLEANROOMBATCHCOUNTCONTENT";
	}

	@Override
	public long create(PreparedStatement stmt, CleanroomBatchCountContent obj, long sysUserID) throws Exception {
		// Any attempt to insert fails here before the statement is used.
		throw new UnsupportedOperationException("Count contents are created by the soil processing of the cleanroom batch");
	}

	@Override
	public void store(PreparedStatement stmt, CleanroomBatchCountContent obj, long sysUserID) throws Exception {
		// Updates are refused the same way as inserts.
		throw new UnsupportedOperationException("Count contents are created by the soil processing of the cleanroom batch");
	}

	@Override
	public void loadInfo(PreparedStatement stmt, CleanroomBatchCountContent obj) throws Exception {
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			// A missing row raises the 1403 error; a found row leaves the object as it was.
			if (!rs.next())
				throw new SQLException("", "", 1403);
		}
	}

	/** @return whether count contents still belong to the batch customer */
	public boolean areStillRecordsForCleanroomBatchCustomer(long cleanroomBatchCustomerID) throws ServerArchipelException {
		// This is the counted counterpart of the unique content check in PDCleanroomBatchContent.
		return BillingSql.exists("select 1 from CLEANROOMBATCHCOUNTCONTENT where CLEANROOMBATCHCUSTOMER_ID = ?", cleanroomBatchCustomerID);
	}
}
