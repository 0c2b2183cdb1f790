/*
 * Maps WeighingTransaction objects to and from rows of the WEIGHINGTRANSACTION table through plain
 * JDBC on the connection that Transaction.getConnection() supplies. The constructor hands the base
 * PersistenceDelegate its insert, update, delete, single-row select and row-locking select.
 * create, store and loadInfo then bind or read columns in exactly the order those statements list
 * them, so a column change must be made in the SQL and in the matching bind or read sequence
 * together. Rows form groups through PARENTWEIGHINGTRANSACTION_ID: a row whose parent ID equals
 * its own ID heads its group, and the parent-update, child-update, child-check and
 * last-for-container queries all filter on that self-reference. Each insert and update statement
 * here writes the acting user into SYSTEMUSER_ID and the current time into TIMESTAMP.
 */
package obvatia.dal.delivery;

import obvatia.bl.DescriptionObject;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.AbsLogProcessJobPart;
import obvatia.bl.applicationaccess.LogProcessJob;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.Container;
import obvatia.bl.delivery.ContainerType;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.WeighingTicketLine;
import obvatia.bl.delivery.WeighingTransaction;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.bl.product.WeighingCategory;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for WeighingTransaction, registered as a Spring repository bean; besides
 * the inherited create/store/load cycle it offers session-aware queries and group updates that run
 * on the current transaction's connection.
 */
@Repository
public class PDWeighingTransaction extends PersistenceDelegate<WeighingTransaction>{

	/**
	 * Fills the inherited statement fields with this table's SQL once per instance; the bind order
	 * in createOrStore and the read order in loadInfo depend on the column order of these strings.
	 */
	public PDWeighingTransaction() {
		CREATE = getSQLInsert();
		STORE = getSQLUpdate();
		REMOVE = getSQLDelete();
		LOAD = getSQLSelectOneRecord();
		LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
	}

	/**
	 * Builds the full column list plus the criteria's WHERE text, runs it, and turns each row into
	 * a WeighingTransaction whose related objects carry only their IDs. Result columns are read by
	 * position, so the index sequence below must follow getSQLSelectAll column by column.
	 */
	@Override
	public ArrayList<WeighingTransaction> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		ArrayList<WeighingTransaction> weighingTransactions = new ArrayList<WeighingTransaction>();

		try {
			String sqlStatement = getSQLSelectAll();
			// A null return from getSQLWhere means the criteria add no filter, so the base query
			// runs unfiltered and nothing is bound.
			String sqlWhere = getSQLWhere(sc);
			
			if (sqlWhere != null) {
				// The base query already ends with "where 0 = 0", so prefixing " AND " always
				// yields valid SQL whether or not this is the first condition.
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}
			
			stmt = con.prepareStatement(sqlStatement);
			// Placeholders exist only when a WHERE fragment was appended, which is why binding is
			// tied to the same null test.
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}

			// execute the statement
			rs = stmt.executeQuery();
			while (rs.next()) {
				// The index restarts at 1 for every row; column 1 is the ID handed to the
				// constructor and the others follow in select-list order up to column 30,
				// TIMESTAMP.
				int index = 1;
				WeighingTransaction weighingTransaction = new WeighingTransaction(rs.getLong(index++));
				weighingTransaction.setWeighingDate(rs.getDate(index++));
				weighingTransaction.setBusinessUnit(new BusinessUnit(rs.getLong(index++)));
				// getLong returns 0 for SQL NULL, so wasNull right after the read is what tells an
				// absent container from ID 0; when it is absent the setter is skipped and the
				// object keeps whatever the constructor gave it.
				long id = rs.getLong(index++);
				if (!rs.wasNull())
					weighingTransaction.setContainer(new Container(id));
				weighingTransaction.setContainerType(new ContainerType(rs.getLong(index++)));
				weighingTransaction.setCustomer(new Customer(rs.getLong(index++)));
				weighingTransaction.setDepartment(new Department(rs.getLong(index++)));
				id = rs.getLong(index++);
				if (!rs.wasNull())
					weighingTransaction.setDistributionPoint(new DistributionPoint(id));
				weighingTransaction.setWeighingCategory(new WeighingCategory(rs.getLong(index++)));
				weighingTransaction.setGrossWeight(rs.getDouble(index++));
				weighingTransaction.setTareWeight(rs.getDouble(index++));
				weighingTransaction.setWeightDecimals(rs.getInt(index++));
				weighingTransaction.setWeighingSequenceNr(rs.getString(index++));
				id = rs.getLong(index++);
				if (!rs.wasNull())
					weighingTransaction.setEmployee(new Employee(id));
				weighingTransaction.setWeighingTransactionType(rs.getInt(index++));
				weighingTransaction.setOrigin(rs.getInt(index++));
				weighingTransaction.setCreationWorkstation(rs.getString(index++));
				weighingTransaction.setBrandType(rs.getString(index++));
				weighingTransaction.setLastInDate(rs.getDate(index++));
				id = rs.getLong(index++); 
				if (!rs.wasNull())
					weighingTransaction.setLastInRoute(new Route(id));
				weighingTransaction.setDeliveryDate(rs.getDate(index++));
				weighingTransaction.setCreationTimestamp(rs.getTimestamp(index++));
				weighingTransaction.setCreationUser(new SysUserProfile(rs.getLong(index++)));
				id = rs.getLong(index++);
				if (!rs.wasNull())
					weighingTransaction.setCancellationUser(new SysUserProfile(id));
				weighingTransaction.setCancellationTimestamp(rs.getTimestamp(index++));
				id = rs.getLong(index++);
				if (!rs.wasNull())
					weighingTransaction.setWeighingTicketLine(new WeighingTicketLine(id));
				weighingTransaction.setTransferStatus(rs.getInt(index++));
				// The parent reference is built from whatever the column holds without a wasNull
				// check, unlike the optional references above.
				weighingTransaction.setParentWeighingTransaction(new WeighingTransaction(rs.getLong(index++)));
				weighingTransaction.setSystemUserID(rs.getLong(index++));
				// The last column is read with the plain index, not index++, because no further
				// column follows.
				weighingTransaction.setTimestamp(rs.getTimestamp(index));

				weighingTransactions.add(weighingTransaction);
			}
		} // try
		catch (Exception e) {
			// Any failure while preparing, binding or reading goes to the server exception
			// handler; if that handler returns normally, the rows read before the failure are what
			// gets returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			// close the statement & result set
			DbUtils.close(rs, stmt);
		}
		// When no row matches, the result is an empty list, never null.
		return weighingTransactions;
	}

	/**
	 * Runs the prepared single-row select for the ID already stored in the given object and
	 * overwrites that object's fields from the row, so the caller's instance is refreshed in place
	 * rather than replaced.
	 */
	@Override
	public void loadInfo(PreparedStatement stmt, WeighingTransaction weighingTransaction) throws SQLException {
		int index = 1;
		ResultSet rs = null;
		try {
			// The same counter serves the one bind parameter and then the result columns: after
			// binding the ID it is 2, so reading starts at column 2 (WEIGHINGDATE) and skips the
			// ID that the object already holds.
			stmt.setLong(index++, weighingTransaction.getID());
			rs = stmt.executeQuery();
			// When no row has this ID, an SQLException with vendor code 1403 is thrown instead of
			// leaving the object half-filled.
			if (!rs.next()) throw new SQLException("","",1403);
			weighingTransaction.setWeighingDate(rs.getDate(index++));
			weighingTransaction.setBusinessUnit(new BusinessUnit(rs.getLong(index++)));
			long id = rs.getLong(index++);
			// Unlike getCollection, a NULL here explicitly clears the reference, because the
			// object being refreshed may still hold a container from earlier.
			if (rs.wasNull()) weighingTransaction.setContainer(null);
			else weighingTransaction.setContainer(new Container(id));
			weighingTransaction.setContainerType(new ContainerType(rs.getLong(index++)));
			weighingTransaction.setCustomer(new Customer(rs.getLong(index++)));
			weighingTransaction.setDepartment(new Department(rs.getLong(index++)));
			id = rs.getLong(index++);
			if (rs.wasNull()) weighingTransaction.setDistributionPoint(null);
			else weighingTransaction.setDistributionPoint(new DistributionPoint(id));
			weighingTransaction.setWeighingCategory(new WeighingCategory(rs.getLong(index++)));
			weighingTransaction.setGrossWeight(rs.getDouble(index++));
			weighingTransaction.setTareWeight(rs.getDouble(index++));
			weighingTransaction.setWeightDecimals(rs.getInt(index++));
			weighingTransaction.setWeighingSequenceNr(rs.getString(index++));
			id = rs.getLong(index++);
			if (rs.wasNull()) weighingTransaction.setEmployee(null);
			else weighingTransaction.setEmployee(new Employee(id));
			weighingTransaction.setWeighingTransactionType(rs.getInt(index++));
			weighingTransaction.setOrigin(rs.getInt(index++));
			weighingTransaction.setCreationWorkstation(rs.getString(index++));
			weighingTransaction.setBrandType(rs.getString(index++));
			weighingTransaction.setLastInDate(rs.getDate(index++));
			id = rs.getLong(index++);
			if (rs.wasNull()) weighingTransaction.setLastInRoute(null);
			else weighingTransaction.setLastInRoute(new Route(id));
			weighingTransaction.setDeliveryDate(rs.getDate(index++));
			weighingTransaction.setCreationTimestamp(rs.getTimestamp(index++));
			weighingTransaction.setCreationUser(new SysUserProfile(rs.getLong(index++)));
			id = rs.getLong(index++);
			if (rs.wasNull()) weighingTransaction.setCancellationUser(null);
			else weighingTransaction.setCancellationUser(new SysUserProfile(id));
			weighingTransaction.setCancellationTimestamp(rs.getTimestamp(index++));
			id = rs.getLong(index++);
			if (rs.wasNull()) weighingTransaction.setWeighingTicketLine(null);
			else weighingTransaction.setWeighingTicketLine(new WeighingTicketLine(id));
			weighingTransaction.setTransferStatus(rs.getInt(index++));
			weighingTransaction.setParentWeighingTransaction(new WeighingTransaction(rs.getLong(index++)));
			weighingTransaction.setSystemUserID(rs.getLong(index++));
			weighingTransaction.setTimestamp(rs.getTimestamp(index));
		}
		finally {
			// Only the result set is closed here; the prepared statement was passed in and belongs
			// to the caller.
			DbUtils.close(rs);
		}
	}

	/**
	 * Shared binding for insert and update, which differ only in where the ID goes and in which
	 * creation fields are taken from the object. For create the ID is bound first, so WEIGHINGDATE
	 * lands at parameter 2 and TIMESTAMP at 30; for store WEIGHINGDATE is parameter 1, TIMESTAMP
	 * 29, and the ID is bound last at 30 for the WHERE clause. Returns the new ID on create and 0
	 * on store.
	 */
	public long createOrStore(PreparedStatement stmt, WeighingTransaction weighingTransaction, long sysUserID, boolean createOperation) throws SQLException {
		long id = 0;
		int index = 1;
		
		// A new ID is fetched from the table's sequence and written back into the object before
		// binding, so the caller's instance carries its database ID after the insert.
		if (createOperation) {
			try {
				id = getTableNextID("WEIGHINGTRANSACTION");
			} catch (Exception ex) {
				// Any failure to obtain the next ID becomes an SQLException with a localized
				// message, so nothing is inserted without an ID.
				throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
			}
			weighingTransaction.setID(id);
			stmt.setLong(index++, weighingTransaction.getID());
		}
		
		// One timestamp is taken so the creation time and the audit TIMESTAMP of a new row are
		// identical.
		Timestamp currentTimestamp = Timestamp.valueOf(LocalDateTime.now());
		stmt.setDate(index++, weighingTransaction.getWeighingDate());
		stmt.setLong(index++, weighingTransaction.getBusinessUnit().getID());
		// Optional references (container, distribution point, employee, last-in route,
		// cancellation user, ticket line) are bound as NUMERIC NULL when absent; the other
		// references are dereferenced directly and so must be set on the object.
		if (weighingTransaction.getContainer() == null)
			stmt.setNull(index++, Types.NUMERIC);
		else
			stmt.setLong(index++, weighingTransaction.getContainer().getID());
		stmt.setLong(index++, weighingTransaction.getContainerType().getID());
		stmt.setLong(index++, weighingTransaction.getCustomer().getID());
		stmt.setLong(index++, weighingTransaction.getDepartment().getID());
		if (weighingTransaction.getDistributionPoint() == null)
			stmt.setNull(index++, Types.NUMERIC);
		else
			stmt.setLong(index++, weighingTransaction.getDistributionPoint().getID());
		stmt.setLong(index++, weighingTransaction.getWeighingCategory().getID());
		stmt.setDouble(index++, weighingTransaction.getGrossWeight());
		stmt.setDouble(index++, weighingTransaction.getTareWeight());
		stmt.setInt(index++, weighingTransaction.getWeightDecimals());
		stmt.setString(index++, weighingTransaction.getWeighingSequencenr());
		if (weighingTransaction.getEmployee() == null)
			stmt.setNull(index++, Types.NUMERIC);
		else
			stmt.setLong(index++, weighingTransaction.getEmployee().getID());
		stmt.setInt(index++, weighingTransaction.getWeighingTransactionType());
		stmt.setInt(index++, weighingTransaction.getOrigin());
		// On create, the creation workstation comes from the current session; on store, the value
		// already on the object is written back unchanged.
		stmt.setString(index++, (createOperation) ? getSession().getWorkstationCode() : weighingTransaction.getCreationWorkstation());
		stmt.setString(index++, weighingTransaction.getBrandType());
		stmt.setDate(index++, weighingTransaction.getLastInDate());
		if (weighingTransaction.getLastInRoute() == null)
			stmt.setNull(index++, Types.NUMERIC);
		else
			stmt.setLong(index++, weighingTransaction.getLastInRoute().getID());
		stmt.setDate(index++, weighingTransaction.getDeliveryDate());
		// Creation time and creation user are fixed at insert: create uses the current time and
		// the acting user, store rewrites the values loaded into the object.
		stmt.setTimestamp(index++, (createOperation) ? currentTimestamp : weighingTransaction.getCreationTimestamp());
		stmt.setLong(index++, (createOperation) ? sysUserID : weighingTransaction.getCreationUser().getID());
		if (weighingTransaction.getCancellationUser() == null)
			stmt.setNull(index++, Types.NUMERIC);
		else
			stmt.setLong(index++, weighingTransaction.getCancellationUser().getID());
		stmt.setTimestamp(index++, weighingTransaction.getCancellationTimestamp());
		if (weighingTransaction.getWeighingTicketLine() == null)
			stmt.setNull(index++, Types.NUMERIC);
		else
			stmt.setLong(index++, weighingTransaction.getWeighingTicketLine().getID());
		stmt.setInt(index++, weighingTransaction.getTransferStatus());
		// With no parent set on create, the freshly fetched ID is bound, making the new row head
		// of its own group.
		stmt.setLong(index++, (weighingTransaction.getParentWeighingTransaction() == null) ? id : weighingTransaction.getParentWeighingTransaction().getID());
		// SYSTEMUSER_ID and TIMESTAMP are refreshed on every insert and update with the acting
		// user and the time taken above.
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, currentTimestamp);
		// Only the update statement has the trailing WHERE placeholder for the ID.
		if (!createOperation)
			stmt.setLong(index++, weighingTransaction.getID());
		int rows = stmt.executeUpdate();
		// An update that touches no row means the ID no longer exists, and raises the same 1403
		// SQLException as loadInfo; an insert is not checked this way.
		if (!createOperation && rows == 0)
			throw new SQLException("","",1403);
		return id;
	}

	/**
	 * Inserts a new weighing transaction record
	 */
	@Override
	public long create(PreparedStatement stmt, WeighingTransaction weighingTransaction, long sysUserID) throws SQLException {
		// Returns the ID assigned inside createOrStore, which has also been set on the given
		// object.
		return createOrStore(stmt, weighingTransaction, sysUserID, true);
	}

	/**
	 * Writes every column of the existing row identified by the object's ID, keeping its creation
	 * data; the returned 0 is discarded.
	 */
	@Override
	public void store(PreparedStatement stmt, WeighingTransaction weighingTransaction, long sysUserID) throws SQLException {
		createOrStore(stmt, weighingTransaction, sysUserID, false);
	}

	/**
	 * Full-table select with the 30 columns in the order getCollection reads them; the always-true
	 * "0 = 0" condition lets callers append " AND ..." filters.
	 */
	private static String getSQLSelectAll() {
		String qString = 
			"select WEIGHINGTRANSACTION_ID,\r\n" + 
			"       WEIGHINGDATE,\r\n" + 
			"       BUSINESSUNIT_ID,\r\n" + 
			"       CONTAINER_ID,\r\n" + 
			"       CONTAINERTYPE_ID,\r\n" + 
			"       CUSTOMER_LINK_ID,\r\n" + 
			"       DEPARTMENT_LINK_ID,\r\n" + 
			"       DISTRIBUTIONPOINT_LINK_ID,\r\n" + 
			"       WEIGHINGCATEGORY_LINK_ID,\r\n" + 
			"       GROSSWEIGHT,\r\n" + 
			"       TAREWEIGHT,\r\n" + 
			"       WEIGHTDECIMALS,\r\n" + 
			"       WEIGHINGSEQUENCENR,\r\n" + 
			"       EMPLOYEE_ID,\r\n" + 
			"       WEIGHINGTRANSACTIONTYPE,\r\n" + 
			"       ORIGIN,\r\n" + 
			"       CREATIONWORKSTATION,\r\n" + 
			"       BRANDTYPE,\r\n" + 
			"       LASTINDATE,\r\n" + 
			"       LASTINROUTE_ID,\r\n" + 
			"       DELIVERYDATE,\r\n" + 
			"       CREATIONTIMESTAMP,\r\n" + 
			"       CREATIONUSER_ID,\r\n" + 
			"       CANCELLATIONUSER_ID,\r\n" + 
			"       CANCELLATIONTIMESTAMP,\r\n" + 
			"       WEIGHINGTICKETLINE_ID,\r\n" + 
			"       TRANSFERSTATUS,\r\n" + 
			"       PARENTWEIGHINGTRANSACTION_ID,\r\n" + 
			"       SYSTEMUSER_ID,\r\n" + 
			"       TIMESTAMP\r\n" + 
			"  from WEIGHINGTRANSACTION\r\n" + 
			" where 0 = 0 ";
		return qString;
	}

	/**
	 * Same column list as getSQLSelectAll, restricted to one ID; loadInfo depends on this order.
	 */
	private static String getSQLSelectOneRecord() {
		String qString = 
			"select WEIGHINGTRANSACTION_ID,\r\n" + 
			"       WEIGHINGDATE,\r\n" + 
			"       BUSINESSUNIT_ID,\r\n" + 
			"       CONTAINER_ID,\r\n" + 
			"       CONTAINERTYPE_ID,\r\n" + 
			"       CUSTOMER_LINK_ID,\r\n" + 
			"       DEPARTMENT_LINK_ID,\r\n" + 
			"       DISTRIBUTIONPOINT_LINK_ID,\r\n" + 
			"       WEIGHINGCATEGORY_LINK_ID,\r\n" + 
			"       GROSSWEIGHT,\r\n" + 
			"       TAREWEIGHT,\r\n" + 
			"       WEIGHTDECIMALS,\r\n" + 
			"       WEIGHINGSEQUENCENR,\r\n" + 
			"       EMPLOYEE_ID,\r\n" + 
			"       WEIGHINGTRANSACTIONTYPE,\r\n" + 
			"       ORIGIN,\r\n" + 
			"       CREATIONWORKSTATION,\r\n" + 
			"       BRANDTYPE,\r\n" + 
			"       LASTINDATE,\r\n" + 
			"       LASTINROUTE_ID,\r\n" + 
			"       DELIVERYDATE,\r\n" + 
			"       CREATIONTIMESTAMP,\r\n" + 
			"       CREATIONUSER_ID,\r\n" + 
			"       CANCELLATIONUSER_ID,\r\n" + 
			"       CANCELLATIONTIMESTAMP,\r\n" + 
			"       WEIGHINGTICKETLINE_ID,\r\n" + 
			"       TRANSFERSTATUS,\r\n" + 
			"       PARENTWEIGHINGTRANSACTION_ID,\r\n" + 
			"       SYSTEMUSER_ID,\r\n" + 
			"       TIMESTAMP\r\n" + 
			"  from WEIGHINGTRANSACTION\r\n" + 
			" where WEIGHINGTRANSACTION_ID = ? ";
		return qString;
	}

	/**
	 * Insert of all 30 columns, with the ID first; createOrStore binds in exactly this order when
	 * creating.
	 */
	private static String getSQLInsert() {
		String qString = 
			"insert into WEIGHINGTRANSACTION\r\n" + 
			"  (WEIGHINGTRANSACTION_ID,\r\n" + 
			"   WEIGHINGDATE,\r\n" + 
			"   BUSINESSUNIT_ID,\r\n" + 
			"   CONTAINER_ID,\r\n" + 
			"   CONTAINERTYPE_ID,\r\n" + 
			"   CUSTOMER_LINK_ID,\r\n" + 
			"   DEPARTMENT_LINK_ID,\r\n" + 
			"   DISTRIBUTIONPOINT_LINK_ID,\r\n" + 
			"   WEIGHINGCATEGORY_LINK_ID,\r\n" + 
			"   GROSSWEIGHT,\r\n" + 
			"   TAREWEIGHT,\r\n" + 
			"   WEIGHTDECIMALS,\r\n" + 
			"   WEIGHINGSEQUENCENR,\r\n" + 
			"   EMPLOYEE_ID,\r\n" + 
			"   WEIGHINGTRANSACTIONTYPE,\r\n" + 
			"   ORIGIN,\r\n" + 
			"   CREATIONWORKSTATION,\r\n" + 
			"   BRANDTYPE,\r\n" + 
			"   LASTINDATE,\r\n" + 
			"   LASTINROUTE_ID,\r\n" + 
			"   DELIVERYDATE,\r\n" + 
			"   CREATIONTIMESTAMP,\r\n" + 
			"   CREATIONUSER_ID,\r\n" + 
			"   CANCELLATIONUSER_ID,\r\n" + 
			"   CANCELLATIONTIMESTAMP,\r\n" + 
			"   WEIGHINGTICKETLINE_ID,\r\n" + 
			"   TRANSFERSTATUS,\r\n" + 
			"   PARENTWEIGHINGTRANSACTION_ID,\r\n" + 
			"   SYSTEMUSER_ID,\r\n" + 
			"   TIMESTAMP)\r\n" + 
			"values ( " + getParams(30) + " )";
		return qString;
	}

	/**
	 * Update of 29 columns followed by the ID in the WHERE clause, 30 parameters in all, matching
	 * the store branch of createOrStore.
	 */
	private static String getSQLUpdate() {
		String qString = 
			"update WEIGHINGTRANSACTION\r\n" + 
			"   set WEIGHINGDATE                 = ?,\r\n" + 
			"       BUSINESSUNIT_ID              = ?,\r\n" + 
			"       CONTAINER_ID                 = ?,\r\n" + 
			"       CONTAINERTYPE_ID             = ?,\r\n" + 
			"       CUSTOMER_LINK_ID             = ?,\r\n" + 
			"       DEPARTMENT_LINK_ID           = ?,\r\n" + 
			"       DISTRIBUTIONPOINT_LINK_ID    = ?,\r\n" + 
			"       WEIGHINGCATEGORY_LINK_ID     = ?,\r\n" + 
			"       GROSSWEIGHT                  = ?,\r\n" + 
			"       TAREWEIGHT                   = ?,\r\n" + 
			"       WEIGHTDECIMALS               = ?,\r\n" + 
			"       WEIGHINGSEQUENCENR           = ?,\r\n" + 
			"       EMPLOYEE_ID                  = ?,\r\n" + 
			"       WEIGHINGTRANSACTIONTYPE      = ?,\r\n" + 
			"       ORIGIN                       = ?,\r\n" + 
			"       CREATIONWORKSTATION          = ?,\r\n" + 
			"       BRANDTYPE                    = ?,\r\n" + 
			"       LASTINDATE                   = ?,\r\n" + 
			"       LASTINROUTE_ID               = ?,\r\n" + 
			"       DELIVERYDATE                 = ?,\r\n" + 
			"       CREATIONTIMESTAMP            = ?,\r\n" + 
			"       CREATIONUSER_ID              = ?,\r\n" + 
			"       CANCELLATIONUSER_ID          = ?,\r\n" + 
			"       CANCELLATIONTIMESTAMP        = ?,\r\n" + 
			"       WEIGHINGTICKETLINE_ID        = ?,\r\n" + 
			"       TRANSFERSTATUS               = ?,\r\n" + 
			"       PARENTWEIGHINGTRANSACTION_ID = ?,\r\n" + 
			"       SYSTEMUSER_ID                = ?,\r\n" + 
			"       TIMESTAMP                    = ?\r\n" + 
			" where WEIGHINGTRANSACTION_ID = ? ";
		return qString;
	}

	/**
	 * Delete of one row by ID; the base class binds and runs it.
	 */
	private static String getSQLDelete() {
		String qString = 
			"delete from WEIGHINGTRANSACTION " + 
			" where WEIGHINGTRANSACTION_ID = ? ";
		return qString;
	}

	/**
	 * Locks the row with "for update" and reads back SYSTEMUSER_ID and TIMESTAMP, the two columns
	 * every write here refreshes.
	 */
	private static String getLockAndGetUpdateInfo() {
		String qString = 
			"select SYSTEMUSER_ID, TIMESTAMP\r\n" + 
			"  from WEIGHINGTRANSACTION\r\n" + 
			" where WEIGHINGTRANSACTION_ID = ?\r\n" + 
			"   for update";
		return qString;
	}

	/**
	 * Records a job part for the plant process and then runs the GENERATE_WEIGHING_TICKETS stored
	 * procedure for that plant. The job part has to exist first, because the procedure receives
	 * its ID as the second argument.
	 */
	public void generateWeighingTickets(PlantProcess plantProcess) throws ServerArchipelException {
		Connection conn = Transaction.getConnection();
		CallableStatement stmt = null;

		AbsLogProcessJobPart absLogProcessJobPart;
		
		try {
			// create a Process Job Part record
			absLogProcessJobPart = new AbsLogProcessJobPart();
			// A fresh AbsLogProcessJob carrying only the ID is attached, so the job part refers to
			// the process's job by ID alone.
			absLogProcessJobPart.setAbsLogProcessJob(new AbsLogProcessJob(plantProcess.getAbsLogProcessJob().getID()));
			absLogProcessJobPart.setProcessName(plantProcess.getProcess().getDescription());
			// The returned instance replaces the local one so that its ID, passed to the procedure
			// below, is available.
			absLogProcessJobPart = Main.getBean(LogProcessJob.class).createAbsLogProcessJobPart(absLogProcessJobPart);
			
			// and execute the Stored Procedure
			stmt = conn.prepareCall("{call GENERATE_WEIGHING_TICKETS(?,?,?)}");
			int index = 1;
			
			stmt.setLong(index++, plantProcess.getPlant().getID());
			stmt.setLong(index++, absLogProcessJobPart.getID());
			stmt.setLong(index++, plantProcess.getSystemUserID());
			
			stmt.execute();
		} // try
		catch (Exception ex) {
			// Failures are passed to handleWithLogOnly rather than to handle as elsewhere in this
			// class, and the method then returns normally.
			ExceptionHandlerServer.handleWithLogOnly(ex,"");
		} finally {
			// close the statement
			try {
				// Closing is wrapped separately so that a failure while closing is also only
				// logged.
				DbUtils.close(stmt);
			} catch (Exception ex2) {
				ExceptionHandlerServer.handleWithLogOnly(ex2,"");
			}
		}
	}
	
	/**
	 * Lists up to 50 transactions created from the session's workstation within a recent time
	 * window, newest first, with descriptive fields joined in for display. Container and the two
	 * description tables are outer joins and may be missing; customer, department and weighing
	 * category are inner joins, so a row lacking any of them is left out.
	 */
	public List<WeighingTransaction> getLatestWeighingTransactionsFromCurrentWorkstation() throws ServerArchipelException {
		List<WeighingTransaction> weighingTransactionsList = new ArrayList<WeighingTransaction>();
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			String sqlStatement = 
					"select WT.WEIGHINGTRANSACTION_ID,\n" + 
							"       WT.CREATIONTIMESTAMP,\n" + 
							"       WT.CONTAINER_ID,\n" + 
							"       CO.PRIMARYID,\n" + 
							"       WT.CONTAINERTYPE_ID,\n" + 
							"       CTD.DESCRIPTION,\n" + 
							"       WT.CUSTOMER_LINK_ID,\n" + 
							"       CUST.CUSTOMERNUMBER,\n" + 
							"       CUST.NAME,\n" + 
							"       WT.DEPARTMENT_LINK_ID,\n" + 
							"       D.DEPARTMENTNUMBER,\n" + 
							"       D.DESCRIPTION,\n" + 
							"       WT.WEIGHINGCATEGORY_LINK_ID,\n" + 
							"       WCL.CODE,\n" +
							"       WCD.DESCRIPTION,\n" + 
							"       WT.GROSSWEIGHT,\n" + 
							"       WT.WEIGHTDECIMALS,\n" + 
							"       WT.TAREWEIGHT,\n" + 
							"       WT.PARENTWEIGHINGTRANSACTION_ID,\n" + 
							"       WT.TRANSFERSTATUS,\n" + 
							"       WT.CANCELLATIONTIMESTAMP\n" + 
							"  from WEIGHINGTRANSACTION WT\n" + 
							"  left join CONTAINER CO\n" + 
							"    on WT.CONTAINER_ID = CO.CONTAINER_ID\n" + 
							"  left join CONTAINERTYPE_DESC CTD\n" + 
							"\t on WT.CONTAINERTYPE_ID = CTD.CONTAINERTYPE_ID\n" + 
							"\tand CTD.LANGUAGE_ID = ?\n" + 
							"  join CUSTOMER_LINK CUST\n" + 
							"    on WT.CUSTOMER_LINK_ID = CUST.CUSTOMER_LINK_ID\n" + 
							"  join DEPARTMENT_LINK D\n" + 
							"    on WT.DEPARTMENT_LINK_ID = D.DEPARTMENT_LINK_ID\n" + 
							"  join WEIGHINGCATEGORY_LINK WCL\n" + 
							"    on WT.WEIGHINGCATEGORY_LINK_ID = WCL.WEIGHINGCATEGORY_LINK_ID\n" + 
							"  left join WEIGHINGCATEGORY_DESC WCD\n" + 
							"\t on WCL.WEIGHINGCATEGORY_ID = WCD.WEIGHINGCATEGORY_ID\n" + 
							"\tand WCD.LANGUAGE_ID = ?\n" + 
							" where WT.CREATIONWORKSTATION = ?\n" + 
							"   and WT.CREATIONTIMESTAMP > (? - 12 / 24)\n" + 
							" order by WT.CREATIONTIMESTAMP desc\n" + 
							" fetch first 50 ROWS only\n";
			stmt = conn.prepareStatement(sqlStatement);
			
			int index = 1;
			
			// The language ID is bound twice because both description joins, container type and
			// weighing category, filter on it.
			long languageID = getSession().getCurrentLanguage().getID();
			stmt.setLong(index++, languageID);
			stmt.setLong(index++, languageID);
			stmt.setString(index++, ServerSessionMgr.getCurrentSession().getWorkstationCode());
			// The window's upper bound is the application server's clock, not the database's; the
			// SQL subtracts 12 / 24 from it using the database's date arithmetic.
			stmt.setTimestamp(index, Timestamp.valueOf(LocalDateTime.now()));
			
			rs = stmt.executeQuery();
			
			while (rs.next()) {
				// Result columns: 1 ID, 2 creation time, 3-4 container ID and primary ID, 5-6
				// container type and description, 7-9 customer, 10-12 department, 13-15 category,
				// 16 gross, 17 decimals, 18 tare, 19 parent, 20 transfer status, 21 cancellation
				// time.
				index = 1;
				WeighingTransaction weighingTransaction = new WeighingTransaction(rs.getLong(index++));
				weighingTransaction.setCreationTimestamp(rs.getTimestamp(index++));
				long containerID = rs.getLong(index++);
				if (!rs.wasNull()) {
					Container container = new Container(containerID);
					container.setPrimaryID(rs.getString(index++));
					weighingTransaction.setContainer(container);
				} else index++;
				ContainerType containerType = new ContainerType(rs.getLong(index++));
				// The description is attached in the session's current language, the same one
				// bound into the query.
				containerType.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(index++)));
				weighingTransaction.setContainerType(containerType);
				Customer customer = new Customer(rs.getLong(index++));
				customer.setNumber(rs.getLong(index++));
				customer.setName(rs.getString(index++));
				weighingTransaction.setCustomer(customer);
				Department department = new Department(rs.getLong(index++));
				department.setNumber(rs.getLong(index++));
				department.setDescription(rs.getString(index++));
				weighingTransaction.setDepartment(department);
				WeighingCategory weighingCategory = new WeighingCategory(rs.getLong(index++));
				weighingCategory.setCode(rs.getString(index++));
				weighingCategory.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(index++)));
				weighingTransaction.setWeighingCategory(weighingCategory);
				weighingTransaction.setGrossWeight(rs.getDouble(index++));
				weighingTransaction.setWeightDecimals(rs.getInt(index++));
				// A NULL tare leaves the object's tare untouched instead of storing 0.
				double tareWeight = rs.getDouble(index++);
				if (!rs.wasNull()) {
					weighingTransaction.setTareWeight(tareWeight);
				}
				weighingTransaction.setParentWeighingTransaction(new WeighingTransaction(rs.getLong(index++)));
				weighingTransaction.setTransferStatus(rs.getInt(index++));
				weighingTransaction.setCancellationTimestamp(rs.getTimestamp(index));
				weighingTransactionsList.add(weighingTransaction);
			}
		}
		catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			// close the statement
			DbUtils.close(stmt);
		}

		return weighingTransactionsList;
	}

	/**
	 * Copies the group-level fields (customer, department, distribution point, weighing category)
	 * of the given transaction onto the row that heads its group. The second condition limits the
	 * update to the row whose ID equals its own parent ID, so child rows are left for
	 * updateChildrenWeighingTransactions.
	 */
	public void updateParentWeighingTransactions(WeighingTransaction parentWeighingTransaction) throws ServerArchipelException {
		PreparedStatement stmt = null;
		
		try {
			String sqlStatement = 
							"       update WEIGHINGTRANSACTION WT\n" + 
							"          set\n" + 
							"              WT.CUSTOMER_LINK_ID          = ?,\n" + 
							"         WT.DEPARTMENT_LINK_ID        = ?,\n" + 
							"              WT.DISTRIBUTIONPOINT_LINK_ID = ?,\n" + 
							"              WT.WEIGHINGCATEGORY_LINK_ID  = ?,\n" + 
							"              WT.SYSTEMUSER_ID             = ?,\n" +
							"              WT.TIMESTAMP                 = ?\n" + 
							"        where WT.PARENTWEIGHINGTRANSACTION_ID = ?\n" + 
							"          and WT.PARENTWEIGHINGTRANSACTION_ID = WT.WEIGHINGTRANSACTION_ID\n";

			stmt = Transaction.getConnection().prepareStatement(sqlStatement);

			int index = 1;

			stmt.setLong(index++, parentWeighingTransaction.getCustomer().getID());
			stmt.setLong(index++, parentWeighingTransaction.getDepartment().getID());
			// A missing distribution point is written as NULL; customer, department and category
			// are dereferenced directly and must be set.
			if (parentWeighingTransaction.getDistributionPoint() != null)
				stmt.setLong(index++, parentWeighingTransaction.getDistributionPoint().getID());
			else stmt.setNull(index++, Types.NUMERIC);
			stmt.setLong(index++, parentWeighingTransaction.getWeighingCategory().getID());
			// The audit columns take the session's user and the application server's current time.
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index, parentWeighingTransaction.getID());
			stmt.executeUpdate();
		}
		catch (SQLException ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			// close the statement
			DbUtils.close(stmt);
		}
	}

	/**
	 * Pushes the given transaction's department and distribution point onto every child row of its
	 * group, excluding the row that is its own parent. Customer and weighing category are not
	 * touched here.
	 */
	public void updateChildrenWeighingTransactions(WeighingTransaction parentWeighingTransaction) throws ServerArchipelException {
		PreparedStatement stmt = null;
		
		try {
			String sqlStatement = 
							"       update WEIGHINGTRANSACTION WT\n" + 
							"          set\n" + 
							"         WT.DEPARTMENT_LINK_ID        = ?,\n" + 
							"              WT.DISTRIBUTIONPOINT_LINK_ID = ?,\n" + 
							"              WT.SYSTEMUSER_ID             = ?,\n" +
							"              WT.TIMESTAMP                 = ?\n" + 
							"        where WT.PARENTWEIGHINGTRANSACTION_ID = ?\n" + 
							"          and WT.PARENTWEIGHINGTRANSACTION_ID <> WT.WEIGHINGTRANSACTION_ID\n";

			stmt = Transaction.getConnection().prepareStatement(sqlStatement);

			int index = 1;

			stmt.setLong(index++, parentWeighingTransaction.getDepartment().getID());
			if (parentWeighingTransaction.getDistributionPoint() != null)
				stmt.setLong(index++, parentWeighingTransaction.getDistributionPoint().getID());
			else stmt.setNull(index++, Types.NUMERIC);
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index, parentWeighingTransaction.getID());
			stmt.executeUpdate();
		}
		catch (SQLException ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			// close the statement
			DbUtils.close(stmt);
		}
	}

	/**
	 * Marks one transaction as cancelled by the session's user at the current time. Nothing checks
	 * how many rows were updated, so an unknown ID passes silently.
	 */
	public void cancelWeighingTransaction(long weighingTransactionID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		
		try {
			String sqlStatement = 
							"update WEIGHINGTRANSACTION WT\n" + 
							"  set WT.CANCELLATIONUSER_ID   = ?,\n" + 
							"      WT.CANCELLATIONTIMESTAMP = ?,\n" + 
							"      WT.SYSTEMUSER_ID         = ?,\n" + 
							"      WT.TIMESTAMP             = ?\n" + 
							"where WT.WEIGHINGTRANSACTION_ID = ?";

			stmt = Transaction.getConnection().prepareStatement(sqlStatement);

			int index = 1;

			long systemUserID = getSession().getSysUserProfile().getID();
			stmt.setLong(index++, systemUserID);
			// A single timestamp serves both the cancellation time and the audit TIMESTAMP, so the
			// two always match for a cancellation.
			Timestamp currentTimestamp = Timestamp.valueOf(LocalDateTime.now());
			stmt.setTimestamp(index++, currentTimestamp);
			stmt.setLong(index++, systemUserID);
			stmt.setTimestamp(index++, currentTimestamp);
			stmt.setLong(index, weighingTransactionID);
			stmt.executeUpdate();
		}
		catch (SQLException ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			// close the statement
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * Reports whether any row besides the parent itself has the given parent ID; only the
	 * existence of a first row is checked.
	 */
	public boolean hasChildTransaction(long parentTransactionID) throws ServerArchipelException {
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			String sqlStatement = "select 1\n" + 
							"\tfrom WEIGHINGTRANSACTION WT\n" + 
							"\twhere WT.PARENTWEIGHINGTRANSACTION_ID = ?\n" + 
							"\tand WT.WEIGHINGTRANSACTION_ID <> WT.PARENTWEIGHINGTRANSACTION_ID";
			stmt = conn.prepareStatement(sqlStatement);

			stmt.setLong(1, parentTransactionID);
			rs = stmt.executeQuery();
			// Returns true when the query yields any row and false when it yields none.
			return rs.next();
		}
		catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			// close the statement
			DbUtils.close(stmt);
		}

		// Reached only when the exception handler returns normally, in which case the answer is
		// false.
		return false;
	}

	/**
	 * Finds today's most recent group-heading transaction for the given container in the session's
	 * business unit, or returns null when there is none. The returned object holds display fields
	 * plus the container ID passed in.
	 */
	public WeighingTransaction getLastWeighingTransactionForContainer(long containerID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			String sqlStatement = 
					"select WT.WEIGHINGTRANSACTION_ID,\n" + 
							"      WT.CREATIONTIMESTAMP,\n" + 
							"      WT.CUSTOMER_LINK_ID,\n" + 
							"      CUST.CUSTOMERNUMBER,\n" + 
							"      CUST.NAME,\n" + 
							"      WT.DEPARTMENT_LINK_ID,\n" + 
							"      D.DEPARTMENTNUMBER,\n" + 
							"      D.DESCRIPTION,\n" + 
							"      WT.WEIGHINGCATEGORY_LINK_ID,\n" + 
							"      WC.CODE,\n" + 
							"      (select WCD.DESCRIPTION from WEIGHINGCATEGORY_DESC WCD where WCD.WEIGHINGCATEGORY_ID = WC.WEIGHINGCATEGORY_ID and WCD.LANGUAGE_ID = ?),\n" + 
							"      WT.PARENTWEIGHINGTRANSACTION_ID,\n" + 
							"      WT.TRANSFERSTATUS,\n" + 
							"      WT.CANCELLATIONTIMESTAMP\n" + 
							"  from WEIGHINGTRANSACTION WT\n" + 
							"  join CUSTOMER_LINK CUST on WT.CUSTOMER_LINK_ID = CUST.CUSTOMER_LINK_ID\n" + 
							"  join DEPARTMENT_LINK D on D.DEPARTMENT_LINK_ID = WT.DEPARTMENT_LINK_ID\n" + 
							"  join WEIGHINGCATEGORY_LINK WC on WC.WEIGHINGCATEGORY_LINK_ID = WT.WEIGHINGCATEGORY_LINK_ID\n" + 
							"where WT.WEIGHINGDATE = ?\n" + 
							"   and WT.WEIGHINGTRANSACTION_ID = WT.PARENTWEIGHINGTRANSACTION_ID\n" + 
							"   and WT.BUSINESSUNIT_ID = ?\n" + 
							"   and WT.CONTAINER_ID = ?\n" + 
							"   order by WT.WEIGHINGTRANSACTION_ID desc\n" + 
							"   fetch first row only";

			stmt = Transaction.getConnection().prepareStatement(sqlStatement);
			
			int index = 1;
			
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			// WEIGHINGDATE is compared with the application server's current date, so only
			// transactions weighed today qualify.
			stmt.setDate(index++, Date.valueOf(LocalDate.now()));
			stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
			stmt.setLong(index, containerID);
			
			rs = stmt.executeQuery();
			
			// With no match null is returned, the same value as when the exception handler returns
			// normally.
			if (!rs.next()) return null;
			
			index = 1;
			
			// Columns: 1 ID, 2 creation time, 3-5 customer ID, number and name, 6-8 department,
			// 9-11 category ID, code and description, 12 parent, 13 transfer status, 14
			// cancellation time.
			WeighingTransaction weighingTransaction = new WeighingTransaction(rs.getLong(index++));
			weighingTransaction.setCreationTimestamp(rs.getTimestamp(index++));
			long id = rs.getLong(index++);
			long customerNumber = rs.getLong(index++);
			String customerName = rs.getString(index++);
			weighingTransaction.setCustomer(new Customer(id, customerNumber, customerName));
			Department department = new Department(rs.getLong(index++));
			department.setNumber(rs.getLong(index++));
			department.setDescription(rs.getString(index++));
			weighingTransaction.setDepartment(department);
			id = rs.getLong(index++);
			String weighingCategoryCode = rs.getString(index++);
			String weighingCategoryDescription = rs.getString(index++);
			WeighingCategory weighingCategory = new WeighingCategory(id, weighingCategoryCode, new DescriptionObject('X', getSession().getCurrentLanguage(), weighingCategoryDescription));
			weighingTransaction.setWeighingCategory(weighingCategory);
			weighingTransaction.setParentWeighingTransaction(new WeighingTransaction(rs.getLong(index++)));
			weighingTransaction.setTransferStatus(rs.getInt(index++));
			weighingTransaction.setCancellationTimestamp(rs.getTimestamp(index));
			// The container is not selected; the object is given the ID the caller searched with,
			// which the WHERE clause guarantees is the row's value.
			weighingTransaction.setContainer(new Container(containerID));
			
			return weighingTransaction;
		}
		catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			// close the statement
			DbUtils.close(stmt);
		}
		return null;
	}
	
} // class PDWeighingTransaction
