package obvatia.dal.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.scan.MultiReadExceptionReason;
import obvatia.bl.scan.MultiReadExceptionReasonInfo;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.dtos.MultireadRejectedTagsReasonCodeDTO;
import obvatia.rest.client.dtos.RejectedMultiReadOutscanPoolUniqueItemDTO;
import obvatia.util.SelectionCriteria;

import jakarta.annotation.PostConstruct;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Title: MultiReadExceptionReason persistence delegate
 * <br><br>
 * The class contains methods to support PersistentObject state transitioning
 */

@Repository
public class PDMultiReadExceptionReason extends PersistenceDelegate<MultiReadExceptionReason> {

	/* Descriptions persistance delegate object */
	private final DescriptionObjectPDHelper pdDescriptionObject;

	@Autowired
    public PDMultiReadExceptionReason(DescriptionObjectPDHelper pdDescriptionObject) {
		this.pdDescriptionObject = pdDescriptionObject;

		// The statements are assigned to the inherited fields here so the base class's generic
		// create, store, remove, load and lock operations use this table's SQL.
		CREATE                  = getSQLInsert();
		STORE                   = getSQLUpdate();
		REMOVE                  = getSQLDelete();
		LOAD                    = getSQLSelectOneRecord();
		LOCK_AND_GET_UPD_INFO   = getLockAndGetUpdateInfo();
	}

	@PostConstruct
	public void postConstruct() {
	    // Description support is prepared for the named description table after injection, before
	    // any load or store can use it.
	    pdDescriptionObject.initialize("MULTIREADEXCEPTIONREASON_DESC");
	}

	@Override
	public ArrayList<MultiReadExceptionReason> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		ArrayList<MultiReadExceptionReason> al = null;
		try {
			String sqlStatement = getSQLSelectAll();
			String sqlWhere = getSQLWhere(sc);
			// The base select ends with "where 0=0", so extra criteria can always be appended with
			// AND. Variables are bound only when criteria produced a WHERE fragment.
			if (sqlWhere != null)
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);

			stmt = con.prepareStatement(sqlStatement);
			if (sqlWhere != null)
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();

			// The fetch size is only a sizing hint; the list grows as needed.
			al = new ArrayList<MultiReadExceptionReason>(rs.getFetchSize());
			while (rs.next()) {
				long id = rs.getLong(1);
				// Column 1 holds the ID and is already read above, so the remaining fields are
				// read from column 2 by pre-incrementing.
				int index = 1; // next line uses the index
				MultiReadExceptionReason multireadexceptionreason = new MultiReadExceptionReason(id);
				multireadexceptionreason.setFactoryDescription(rs.getString(++index));
				multireadexceptionreason.setStoreLog("Y".equals(rs.getString(++index)));
				multireadexceptionreason.setPriorityExceptionYN((rs.getString(++index)));
				multireadexceptionreason.setSystemUserID(rs.getLong(++index));
				multireadexceptionreason.setTimestamp(rs.getTimestamp(++index));

				// Load descriptions
				multireadexceptionreason.setAllDescriptions(pdDescriptionObject.loadDescriptions(multireadexceptionreason.getID()));

				al.add(multireadexceptionreason);
			}
		} catch (Exception e) {
			// Failures go to the shared handler. If it does not throw, the method returns null, or
			// a partly filled list when the failure happens during iteration.
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e1) {
				ExceptionHandlerServer.handle(e1);
			}
		}
		return al;
	}

	/**
	 * Selects all reject reasons and their count for specific multiread scan batch.
	 *
	 * @param 	multiReadScanBatchID 		ID of multiread scan batch
	 * @return 	List of all reject reasons for the specific multiread scan batch
	 * @throws 	ServerArchipelException 	In case of error
	 */
	public List<MultiReadExceptionReasonInfo> getAllRejectReasonsForBatch(long multiReadScanBatchID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// List of reject reasons for multiread scan batch
		ArrayList<MultiReadExceptionReasonInfo> al = null;
		try {
			// Counts from the contents table and the container table are combined with union all
			// and summed per reason, so a reason found in both tables gets a single row with the
			// total. The localized description falls back to the factory description when the
			// session language has none.
			String sqlStatement = "select e.multireadexceptionreason_id error_code,\n" +
					"       nvl((select ed.description\n" +
					"             from multireadexceptionreason_desc ed\n" +
					"            where ed.multireadexceptionreason_id = x.multireadexception_id\n" +
					"              and ed.language_id = ?),\n" +
					"           e.factorydescription) description,\n" +
					"       x.qty\n" +
					"  from multireadexceptionreason e,\n" +
					"       (select y.multireadexception_id, \n" +
					"               sum(y.qty) qty\n" +
					"          from (select t.multireadexception_id, count(*) qty\n" +
					"                  from multireadscanbatchcontents t\n" +
					"                 where t.multireadscanbatch_id = ?\n" +
					"                   and t.multireadexception_id is not null\n" +
					"                 group by t.multireadexception_id\n" +
					"                union all\n" +
					"                select t.multireadexception_id, count(*) qty\n" +
					"                  from multireadscanbatchcontknt t\n" +
					"                 where t.multireadscanbatch_id = ?\n" +
					"                   and t.multireadexception_id is not null\n" +
					"                 group by t.multireadexception_id ) y\n" +
					"           group by y.multireadexception_id) x\n" +
					" where e.multireadexceptionreason_id = x.multireadexception_id\n" +
					" order by e.multireadexceptionreason_id\n";

			stmt = con.prepareStatement(sqlStatement);
			// The batch ID is bound twice because both branches of the union filter on it; the
			// language ID comes first to match placeholder order in the text.
			stmt.setLong(1, getSession().getCurrentLanguage().getID());
			stmt.setLong(2, multiReadScanBatchID);
			stmt.setLong(3, multiReadScanBatchID);

			rs = stmt.executeQuery();

			al = new ArrayList<>(rs.getFetchSize());
			MultiReadExceptionReasonInfo line = null;
			// Column 1 (the reason ID) is selected only for ordering and is never read, so reading
			// starts at column 2.
			int idx = 2;
			while (rs.next()) {
				idx = 2;
				line = new MultiReadExceptionReasonInfo();
				line.setReasonDescription(rs.getString(idx++));
				line.setQuantity(rs.getLong(idx++));
				al.add(line);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e1) {
				ExceptionHandlerServer.handle(e1);
			}
		}
		return al;
	}

	/**
	 * Selects all reject reasons for bundle and their count for specific multiread scan batch.
	 *
	 * @param 	multiReadScanBatchID 		ID of multiread scan batch
	 * @return 	List of all reject reasons for the specific multiread scan batch
	 * @throws 	ServerArchipelException 	In case of error
	 */
	public List<MultiReadExceptionReasonInfo> getAllRejectReasonsForBatchWithBundle(long multiReadScanBatchID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// List of reject reasons for multiread scan batch with bundle
		ArrayList<MultiReadExceptionReasonInfo> al = null;
		try {
			String sqlStatement = "select V.DESCRIPTION, V.BUNDLEID, V.QTY\n" +
					"  from V_MULTIREADEXCEPTIONWITHBUNDLE V\n" +
					" where V.MULTIREADSCANBATCH_ID = ?\n" +
					"   and V.LANGUAGE_ID = ?";
			int idx = 1;

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(idx++, multiReadScanBatchID);
			stmt.setLong(idx, getSession().getCurrentLanguage().getID());

			rs = stmt.executeQuery();

			al = new ArrayList<>(rs.getFetchSize());
			MultiReadExceptionReasonInfo line = null;
			while (rs.next()) {
				idx = 1;
				line = new MultiReadExceptionReasonInfo();
				line.setReasonDescription(rs.getString(idx++));
				line.setBundleId(rs.getString(idx++));
				line.setQuantity(rs.getLong(idx));
				al.add(line);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			// Unlike the methods above, a failure while closing resources here is not passed to
			// the handler.
			DbUtils.close(rs, stmt);
		}
		return al;
	}

/**
 * Loads PersistentObject data from database.
 * Called from PersistenceDelegate load() only
 */
	@Override
	public void loadInfo(PreparedStatement stmt, MultiReadExceptionReason po) throws Exception {
		int index = 1;
		MultiReadExceptionReason multireadexceptionreason = po;
		ResultSet rs = null;
		try {
			// The select always returns the ID first, so values are read from column 2 onward;
			// index starts at 1 and is pre-incremented before each read.
			stmt.setLong(1, multireadexceptionreason.getID()); // Position 1 is PK ID

			rs = stmt.executeQuery();

			if (rs.next()) {
				index = 1; // next line uses the index
				multireadexceptionreason.setFactoryDescription(rs.getString(++index));
				multireadexceptionreason.setStoreLog("Y".equals(rs.getString(++index)));
				multireadexceptionreason.setPriorityExceptionYN((rs.getString(++index)));
				multireadexceptionreason.setSystemUserID(rs.getLong(++index));
				multireadexceptionreason.setTimestamp(rs.getTimestamp(++index));

				// Load descriptions
				multireadexceptionreason.setAllDescriptions(pdDescriptionObject.loadDescriptions(multireadexceptionreason.getID()));

			} else {
				// Error code 1403 is raised when no row has the given ID, so a missing record
				// surfaces as an SQLException instead of leaving the object half-filled.
				throw new SQLException("", "", 1403);
			}
		} finally {
			DbUtils.close(rs);
		}
	}

/**
 * Method is called by create() and store() of PersistenceDelegate
 */
	public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {
		long id = 0L;
		int index = 1;
		MultiReadExceptionReason multireadexceptionreason = (MultiReadExceptionReason) po;
	
		// Get the next ID for a new record
		if (createOperation) {
			try {
				// The new ID is set on the object before binding, so the descriptions stored below
				// are written under the same ID as the main row.
				id = getTableNextID(Transaction.getConnection(), "MULTIREADEXCEPTIONREASON");
			} catch (Exception ex) {
				throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"), ex);
			}
			multireadexceptionreason.setID(id);
			stmt.setLong(1, multireadexceptionreason.getID()); // Position 1 is PK ID
			// On create the ID takes position 1, so the remaining values shift one place right; on
			// update they start at position 1 and the ID is bound last to match the WHERE clause.
			index++;
		}

		stmt.setString(index++, multireadexceptionreason.getFactoryDescription());
		stmt.setString(index++, (multireadexceptionreason.isStoreLog() ? "Y" : "N"));
		stmt.setString(index++, multireadexceptionreason.getPriorityExceptionYN());
		stmt.setLong(index++, sysUserID);
		// The timestamp always comes from the application clock at write time, not from any value
		// held on the object.
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
	
		if (!createOperation)
			stmt.setLong(index++, po.getID()); // Last position is PK ID


		int rows = stmt.executeUpdate();
	
		// Zero updated rows means no record has this ID, which is reported with the same 1403 code
		// as a failed load. On create the row count is not checked.
		if (!createOperation)
			if (rows == 0)
				throw new SQLException("", "", 1403);

		// Store descriptions
		pdDescriptionObject.storeDescriptions(multireadexceptionreason.getID(), sysUserID, multireadexceptionreason.getAllDescriptions());
	
		// For a store this returns 0, because only a create assigns a new ID.
		return id;
	}

	@Override
	public long create(PreparedStatement stmt, MultiReadExceptionReason po, long sysUserID) throws Exception {
		return createOrStore(stmt, po, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, MultiReadExceptionReason po, long sysUserID)
			throws Exception {
		createOrStore(stmt, po, sysUserID, false);
	}


	/**
	 * Fetches exception reasons and counts for a given multiread scan batch ID
	 * and returns them as a list of MultireadRejectedTagsReasonCodeDTO.
	 * 
	 * @param multireadScanBatchID  The ID of the multiread scan batch.
	 * @param allowScanContainers   Flag indicating if scan containers are allowed.
	 * @return List of exception reason DTOs.
	 * @throws ServerArchipelException If an error occurs during DB access.
	 */
	public List<MultireadRejectedTagsReasonCodeDTO> getExceptionReasonsAndCounts(long multireadScanBatchID, boolean allowScanContainers) throws ServerArchipelException {
		// Initialize the list to hold reason codes
		List<MultireadRejectedTagsReasonCodeDTO> reasonCodesList = new ArrayList<>();

		// Connect to database
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			// Construct the SQL statement
			String sqlStatement = "select MER.PRIORITYEXCEPTIONYN,\r\n"
					+ "       NVL((select MERD.DESCRIPTION\r\n"
					+ "             from MULTIREADEXCEPTIONREASON_DESC MERD\r\n"
					+ "            where MERD.MULTIREADEXCEPTIONREASON_ID =\r\n"
					+ "                  MER.MULTIREADEXCEPTIONREASON_ID\r\n"
					+ "              and MERD.LANGUAGE_ID = ?),\r\n"
					+ "           MER.FACTORYDESCRIPTION) DESCRIPTION,\r\n"
					+ "       count(*)\r\n"
					+ "  from (select M.MULTIREADEXCEPTION_ID\r\n"
					+ "          from MULTIREADSCANBATCHCONTENTS M\r\n"
					+ "         where M.MULTIREADSCANBATCH_ID = ?\r\n"
					+ "           and M.MULTIREADEXCEPTION_ID is not null\r\n"
					+ (allowScanContainers ? "        union all\r\n"
							+ "        select MC.MULTIREADEXCEPTION_ID\r\n"
							+ "          from MULTIREADSCANBATCHCONTKNT MC\r\n"
							+ "         where MC.MULTIREADSCANBATCH_ID = ?\r\n"
							+ "           and MC.MULTIREADEXCEPTION_ID is not null" : "")
					+ ") X\r\n"
					+ "  join MULTIREADEXCEPTIONREASON MER\r\n"
					+ "    on MER.MULTIREADEXCEPTIONREASON_ID = X.MULTIREADEXCEPTION_ID\r\n"
					+ " group by X.MULTIREADEXCEPTION_ID,\r\n"
					+ "          MER.PRIORITYEXCEPTIONYN,\r\n"
					+ "          MER.MULTIREADEXCEPTIONREASON_ID,\r\n"
					+ "          MER.FACTORYDESCRIPTION\r\n"
					+ " order by MER.PRIORITYEXCEPTIONYN desc, count(*) desc";
			int index = 1;

			// Set parameters for the SQL statement
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(index++, this.getSession().getCurrentLanguage().getID());
			stmt.setLong(index, multireadScanBatchID);
			// The parameter count must match the SQL text: two placeholders without containers,
			// three with them.
			if (allowScanContainers) {
				index++;
				stmt.setLong(index, multireadScanBatchID);
			}

			rs = stmt.executeQuery();

			// Process each row in the ResultSet
			while (rs.next()) {
				// Reset the index for each record
				index = 1;
				// Initialize a new data transfer object for each row
				MultireadRejectedTagsReasonCodeDTO exceptionReason = new MultireadRejectedTagsReasonCodeDTO();

				exceptionReason.setPriority("Y".equals(rs.getString(index++))); // Set priority based on DB value
				exceptionReason.setReasonDescription(rs.getString(index++)); // Set reason description
				exceptionReason.setNumberOfTags(rs.getInt(index)); // Set number of tags

				// Add the data transfer object to the list
				reasonCodesList.add(exceptionReason);
			}
		} catch (Exception e) {
			// Handle any exceptions during DB access
			ExceptionHandlerServer.handle(e);
		} finally {
			// Ensure that resources are closed even in case of an exception
			DbUtils.close(rs, stmt);
		}

		return reasonCodesList;
	}

	/**
	 * Fetches all rejected multi-read outscan pool unique items for a given multi-read scan batch ID.
	 * 
	 * @param multireadScanBatchID The ID of the multi-read scan batch.
	 * @return List of rejected multi-read outscan pool unique item DTOs.
	 * @throws ServerArchipelException If an error occurs during DB access.
	 */
	public List<RejectedMultiReadOutscanPoolUniqueItemDTO>  getRejectedMultiReadOutscanPoolUniqueItems(long multireadScanBatchID) throws ServerArchipelException {
		// Initialize the list to hold rejected multi-read outscan pool unique items
		List<RejectedMultiReadOutscanPoolUniqueItemDTO> rejectedMultiReadOutscanPoolUniqueItems = new ArrayList<>();

		// Connect to the database
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			// Construct the SQL query to fetch rejected multi-read outscan pool unique items
			String sqlStatement = "select MSBC.IDCODE,\n" +
					"       NVL(PD.DESCRIPTION, '') PRODUCTDESC,\n" +
					"       NVL(MD.DESCRIPTION, ME.FACTORYDESCRIPTION) REASONDESC\n" +
					"  from MULTIREADSCANBATCHCONTENTS MSBC\n" +
					"  join MULTIREADEXCEPTIONREASON ME\n" +
					"    on ME.MULTIREADEXCEPTIONREASON_ID = MSBC.MULTIREADEXCEPTION_ID\n" +
					"  left outer join MULTIREADEXCEPTIONREASON_DESC MD\n" +
					"    on MD.MULTIREADEXCEPTIONREASON_ID = MSBC.MULTIREADEXCEPTION_ID\n" +
					"   and MD.LANGUAGE_ID = ?\n" +
					"  left outer join PRODUCT_DESC PD\n" +
					"    on PD.PRODUCT_ID = MSBC.PRODUCT_ID\n" +
					"   and PD.LANGUAGE_ID = ?\n" +
					" where MSBC.MULTIREADSCANBATCH_ID = ?\n" +
					"   and ME.PRIORITYEXCEPTIONYN = 'Y'\n" +
					" order by MSBC.SCANTIMESTAMP desc";
			int index = 1;

			// Set parameters for the SQL statement
			stmt = con.prepareStatement(sqlStatement);
			// The same language ID is bound twice, once for the reason description join and once
			// for the product description join.
			stmt.setLong(index++, this.getSession().getCurrentLanguage().getID());
			stmt.setLong(index++, this.getSession().getCurrentLanguage().getID());
			stmt.setLong(index, multireadScanBatchID);

			rs = stmt.executeQuery();

			// Process each row in the ResultSet
			while (rs.next()) {
				// Reset the index for each record
				index = 1;
				// Create a new DTO for each row
				RejectedMultiReadOutscanPoolUniqueItemDTO rejectedMultiReadOutscanPoolUniqueItem = new RejectedMultiReadOutscanPoolUniqueItemDTO();

				rejectedMultiReadOutscanPoolUniqueItem.setIdCode(rs.getString(index++)); // Set ID code
				rejectedMultiReadOutscanPoolUniqueItem.setProductDescription(rs.getString(index++)); // Set product description
				rejectedMultiReadOutscanPoolUniqueItem.setMultiReadExceptionReasonDescription(rs.getString(index)); // Set reason description

				// Add the DTO to the list
				rejectedMultiReadOutscanPoolUniqueItems.add(rejectedMultiReadOutscanPoolUniqueItem);
			}
		} catch (Exception e) {
			// Handle any exceptions during DB access
			ExceptionHandlerServer.handle(e);
		} finally {
			// Ensure that resources are closed even in case of an exception
			DbUtils.close(rs, stmt);
		}

		return rejectedMultiReadOutscanPoolUniqueItems;
	}

	// Helper method to generate the SQL statement to select all rows from the MULTIREADEXCEPTIONREASON table
	private static String getSQLSelectAll() {
		return " select MULTIREADEXCEPTIONREASON_ID, FACTORYDESCRIPTION, STORELOGYN, PRIORITYEXCEPTIONYN, SYSTEMUSER_ID, TIMESTAMP  from MULTIREADEXCEPTIONREASON  where 0=0";
	}

	// Helper method to generate the SQL statement to select a single row from the MULTIREADEXCEPTIONREASON table by its MULTIREADEXCEPTIONREASON_ID
	private static String getSQLSelectOneRecord() {
		return " select MULTIREADEXCEPTIONREASON_ID, FACTORYDESCRIPTION, STORELOGYN, PRIORITYEXCEPTIONYN, SYSTEMUSER_ID, TIMESTAMP  from MULTIREADEXCEPTIONREASON  where MULTIREADEXCEPTIONREASON_ID = ? ";
	}

	// Helper method to generate the SQL statement to insert a new row into the MULTIREADEXCEPTIONREASON table
	private static String getSQLInsert() {
		// Six placeholders are needed here, for the ID plus the five data columns. The update
		// statement, by contrast, takes the ID last.
		return " insert into MULTIREADEXCEPTIONREASON  (MULTIREADEXCEPTIONREASON_ID, FACTORYDESCRIPTION, STORELOGYN, PRIORITYEXCEPTIONYN, SYSTEMUSER_ID, TIMESTAMP )  values ( " + getParams(6) + " )";
	}

	// Helper method to generate the SQL statement to update a row in the MULTIREADEXCEPTIONREASON table based on its MULTIREADEXCEPTIONREASON_ID
	private static String getSQLUpdate() {
		return " update MULTIREADEXCEPTIONREASON  set  FACTORYDESCRIPTION = ?, STORELOGYN = ?, PRIORITYEXCEPTIONYN = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?  where MULTIREADEXCEPTIONREASON_ID = ? ";
	}

	// Helper method to generate the SQL statement to delete a row from the MULTIREADEXCEPTIONREASON table based on its MULTIREADEXCEPTIONREASON_ID
	private static String getSQLDelete() {
		return " delete from MULTIREADEXCEPTIONREASON where MULTIREADEXCEPTIONREASON_ID = ? ";
	}

	// Helper method to generate the SQL statement to lock a row in the MULTIREADEXCEPTIONREASON table for updating, based on its MULTIREADEXCEPTIONREASON_ID
	private static String getLockAndGetUpdateInfo() {
		// The row lock is held until the surrounding transaction ends.
		return " select SYSTEMUSER_ID, TIMESTAMP from MULTIREADEXCEPTIONREASON where MULTIREADEXCEPTIONREASON_ID = ? for update ";
	}

	// Helper methods for MULTIREADEXCEPTIONREASON_DESC table operations
	private static String getSQLInsertDesc() {
		return "insert into MULTIREADEXCEPTIONREASON_DESC (MULTIREADEXCEPTIONREASON_ID, LANGUAGE_ID, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP ) values ( " + getParams(5) + " )";
	}

	private static String getSQLUpdateDesc() {
		return "update MULTIREADEXCEPTIONREASON_DESC set DESCRIPTION = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?  where MULTIREADEXCEPTIONREASON_ID = ? ";
	}

	private static String getSQLDeleteDesc() {
		return "delete from MULTIREADEXCEPTIONREASON_DESC where MULTIREADEXCEPTIONREASON_ID = ? ";
	}

	private static String getSQLSelectOneRecordDesc() {
		return "select MULTIREADEXCEPTIONREASON_ID, LANGUAGE_ID, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP from MULTIREADEXCEPTIONREASON_DESC where MULTIREADEXCEPTIONREASON_ID = ?";
	}


}
