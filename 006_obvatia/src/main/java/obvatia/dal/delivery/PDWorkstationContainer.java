/*
 * Maps WorkstationContainer objects to and from the WORKSTATIONCONTAINER table, where each row
 * links a container to a workstation with a scan date, transaction type, business unit and audit
 * columns. The constructor stores insert, update, delete, single-row load and lock-for-update SQL
 * in inherited fields. create, store and loadInfo bind and read columns on an already prepared
 * statement, in the fixed order of those SQL strings. Further finders run their own queries on the
 * connection from Transaction, join container, container type, stay and workstation rows, and fill
 * only the fields each query selects. The cleanup methods delete link rows by workstation and
 * stay, or by container.
 */
package obvatia.dal.delivery;

import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.Container;
import obvatia.bl.delivery.ContainerType;
import obvatia.bl.delivery.WorkstationContainer;
import obvatia.bl.garment.Stay;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.scan.TransactionType;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.springframework.stereotype.Repository;

@Repository
public class PDWorkstationContainer extends PersistenceDelegate<WorkstationContainer> {

	/**
	 * Builds each SQL text once; the placeholder order in these strings must match the bind order
	 * in createOrStore and the read order in loadInfo.
	 */
	public PDWorkstationContainer() {
		CREATE								=	getSQLInsert();
		STORE								=	getSQLUpdate();
		REMOVE								=	getSQLDelete();
		LOAD								=	getSQLSelectOneRecord();
		LOCK_AND_GET_UPD_INFO				=	getLockAndGetUpdateInfo();
	}

	/**
	 * Runs the select-all query, optionally narrowed by the criteria, and builds one object per
	 * row; referenced objects carry only their IDs. An SQLException goes to
	 * ExceptionHandlerServer. The result set and statement are closed in every case, while the
	 * connection, owned by Transaction, stays open.
	 */
	@Override
	public ArrayList<WorkstationContainer> getCollection(SelectionCriteria pSelectionCriteria) throws ServerArchipelException {
		Connection				con		=	Transaction.getConnection();
		PreparedStatement		stmt 	=	null;
        ResultSet				rs 		=	null;
		ArrayList<WorkstationContainer>		list	=	new ArrayList<WorkstationContainer>();

		try {
			String sqlStatement	=	getSQLSelectAll();
			String sqlWhere		=	getSQLWhere(pSelectionCriteria);
			// The base query ends in the always-true "where 0 = 0", so a criteria clause C can be
			// appended as " AND C" with no check for an existing WHERE; parameters are bound only
			// when such a clause was produced.
			if (sqlWhere != null) sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			
			stmt				=	con.prepareStatement(sqlStatement);
			if (sqlWhere != null) doBindVariables(stmt, pSelectionCriteria);
			
			rs					=	stmt.executeQuery();
			while (rs.next()) {
				// The column counter restarts at 1 for each row and follows the select list of
				// getSQLSelectAll.
				int i				=	1;
				WorkstationContainer o = new WorkstationContainer (rs.getLong(i++));
				o.setWorkstation(new Workstation(rs.getLong(i++)));
				o.setContainer(new Container(rs.getLong(i++)));
				o.setScanDate(rs.getTimestamp(i++));
				o.setTransactionType(new TransactionType(rs.getLong(i++)));
				o.setBusinessUnit(new BusinessUnit(rs.getLong(i++)));
				o.setCreationTimestamp(rs.getTimestamp(i++));
				o.setCreationUser(new SysUserProfile(rs.getLong(i++)));
				// NEWITEM is stored as "Y" or "N"; any other value, including NULL, reads as
				// false.
				o.setNewItem("Y".equals(rs.getString(i++)));
				o.setSystemUserID(rs.getLong(i++));
				// TIMESTAMP is the last column, so the counter is not advanced.
				o.setTimestamp	(rs.getTimestamp(i));
				list.add(o);
			}
		} 
		catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
	        DbUtils.close (rs, stmt);
        }
		return list;
	}

	@Override
	public void loadInfo(PreparedStatement pStmt, WorkstationContainer pWorkstationContainer) throws SQLException {
		ResultSet				rs 		=	null;

		try {
			int i	=	1;
			pStmt.setLong(i++, pWorkstationContainer.getID());
			rs = pStmt.executeQuery();
			// No matching row raises an SQLException with vendor code 1403 and an empty message
			// and state, the same signal createOrStore raises when an update touches no row.
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}

			pWorkstationContainer.setWorkstation(new Workstation(rs.getLong(i++)));
			pWorkstationContainer.setContainer(new Container(rs.getLong(i++)));
			pWorkstationContainer.setScanDate(rs.getTimestamp(i++));
			pWorkstationContainer.setTransactionType(new TransactionType(rs.getLong(i++)));
			pWorkstationContainer.setBusinessUnit(new BusinessUnit(rs.getLong(i++)));
			pWorkstationContainer.setCreationTimestamp(rs.getTimestamp(i++));
			pWorkstationContainer.setCreationUser(new SysUserProfile(rs.getLong(i++)));
			pWorkstationContainer.setNewItem("Y".equals(rs.getString(i++)));
			pWorkstationContainer.setSystemUserID(rs.getLong(i++));
			pWorkstationContainer.setTimestamp(rs.getTimestamp(i));
		}
	    finally {
            // Only the result set is closed here; the statement belongs to the caller.
            DbUtils.close (rs);
	    }
	}
	
	/**
	 * Binds one record for either INSERT or UPDATE. On create it allocates a new ID, sets it on
	 * the object and binds it first, giving eleven parameters in insert column order; on store the
	 * ID is bound last, as the WHERE parameter. SYSTEMUSER_ID and TIMESTAMP are always taken from
	 * pSysUserID and the current time, never from the object. Returns the new ID on create and 0
	 * on store.
	 */
	public long createOrStore (PreparedStatement pStmt, WorkstationContainer pWorkstationContainer, long pSysUserID, boolean bCreateOperation) throws SQLException {
		long lNextWorkstationContainerID = 0;
		int i = 1;

		if (bCreateOperation) {
			try {
				// Any failure during ID allocation becomes an SQLException with a localized
				// message, keeping the original as cause.
				lNextWorkstationContainerID =  getTableNextID ("WORKSTATIONCONTAINER");
			}
			catch (Exception ex) {
				throw new SQLException (getResourceBundle().getString("msgFail_to_get_nextID"), ex);
			}
			// The ID is set on the object before the statement runs, so it remains set even if the
			// insert then fails.
			pWorkstationContainer.setID(lNextWorkstationContainerID);
			pStmt.setLong(i++, pWorkstationContainer.getID());
		}
		// Workstation, container, transaction type, business unit and creation user must be
		// non-null here, otherwise getID throws a NullPointerException.
		pStmt.setLong(i++, pWorkstationContainer.getWorkstation().getID());
		pStmt.setLong(i++, pWorkstationContainer.getContainer().getID());
		pStmt.setTimestamp(i++, pWorkstationContainer.getScanDate());
		pStmt.setLong(i++, pWorkstationContainer.getTransactionType().getID());
		pStmt.setLong(i++, pWorkstationContainer.getBusinessUnit().getID());
		pStmt.setTimestamp(i++, pWorkstationContainer.getCreationTimestamp());
		pStmt.setLong(i++, pWorkstationContainer.getCreationUser().getID());
		pStmt.setString(i++, pWorkstationContainer.isNewItem() ? "Y" : "N");
		pStmt.setLong(i++, pSysUserID);
		// TIMESTAMP takes the application server's clock, not the database's.
		pStmt.setTimestamp(i++, Timestamp.valueOf(LocalDateTime.now()));
		if (!bCreateOperation) {
			// On store the counter has reached 11 after the ten column binds, which matches the ID
			// placeholder in the update's WHERE clause.
			pStmt.setLong(i, pWorkstationContainer.getID());
		}
		int iResult = pStmt.executeUpdate();
		// Only updates check the row count; zero rows updated throws vendor code 1403, while an
		// insert's count is ignored.
		if (!bCreateOperation && iResult == 0) {
			throw new SQLException("", "", 1403);
		}
		return lNextWorkstationContainerID;
	}

	@Override
	public long create(PreparedStatement pStmt, WorkstationContainer pWorkstationContainer, long pSysUserID) throws SQLException {
		return createOrStore (pStmt, pWorkstationContainer, pSysUserID, true);
	}

	@Override
	public void store(PreparedStatement pStmt, WorkstationContainer pWorkstationContainer, long pSysUserID) throws SQLException {
		createOrStore (pStmt, pWorkstationContainer, pSysUserID, false);
	}


	/**
	 * getSQLSelectAll: get Select statement for Collection
	 */

	private static String getSQLSelectAll () {
		// Column order here is the read order used in getCollection.
		return "select WORKSTATIONCONTAINER_ID,\r\n" + 
				"       WORKSTATION_ID,\r\n" + 
				"       CONTAINER_ID,\r\n" + 
				"       SCANDATE,\r\n" + 
				"       TRANSACTIONTYPE_ID,\r\n" + 
				"       BUSINESSUNIT_ID,\r\n" + 
				"       CREATIONTIMESTAMP,\r\n" + 
				"       CREATIONUSER_ID,\r\n" + 
				"       NEWITEM,\r\n" + 
				"       SYSTEMUSER_ID,\r\n" + 
				"       TIMESTAMP\r\n" + 
				"  from WORKSTATIONCONTAINER\r\n" + 
				" where 0 = 0";
		}

	/**
	* getSQLSelectOneRecord: get ReadOneRecord Select statement
	*/
	private static String getSQLSelectOneRecord() {
		// Same columns as the select-all query, limited to one ID, which loadInfo binds as the
		// only parameter.
		return "select WORKSTATIONCONTAINER_ID,\r\n" + 
				"       WORKSTATION_ID,\r\n" + 
				"       CONTAINER_ID,\r\n" + 
				"       SCANDATE,\r\n" + 
				"       TRANSACTIONTYPE_ID,\r\n" + 
				"       BUSINESSUNIT_ID,\r\n" + 
				"       CREATIONTIMESTAMP,\r\n" + 
				"       CREATIONUSER_ID,\r\n" + 
				"       NEWITEM,\r\n" + 
				"       SYSTEMUSER_ID,\r\n" + 
				"       TIMESTAMP\r\n" + 
				"  from WORKSTATIONCONTAINER\r\n" + 
				" where WORKSTATIONCONTAINER_ID = ?";
	}
	/**
	 * getSQLInsert: get insert statement
	 * */
	private static String getSQLInsert() {
		// getParams(11) supplies the values list for the eleven columns, which createOrStore binds
		// in this order when creating.
		return "insert into WORKSTATIONCONTAINER\r\n" + 
				"  (WORKSTATIONCONTAINER_ID,\r\n" + 
				"   WORKSTATION_ID,\r\n" + 
				"   CONTAINER_ID,\r\n" + 
				"   SCANDATE,\r\n" + 
				"   TRANSACTIONTYPE_ID,\r\n" + 
				"   BUSINESSUNIT_ID,\r\n" + 
				"   CREATIONTIMESTAMP,\r\n" + 
				"   CREATIONUSER_ID,\r\n" + 
				"   NEWITEM,\r\n" + 
				"   SYSTEMUSER_ID,\r\n" + 
				"   TIMESTAMP)\r\n" + 
				"values\r\n" + 
				"  ( " + getParams (11) + " )";
	}

	/**
	 * getSQLUpdate: get Update statement
	 */
	private static String getSQLUpdate() {
		// Ten SET placeholders followed by the ID, matching the store path of createOrStore.
		return "update WORKSTATIONCONTAINER\r\n" + 
				"   set WORKSTATION_ID     = ?,\r\n" + 
				"       CONTAINER_ID       = ?,\r\n" + 
				"       SCANDATE           = ?,\r\n" + 
				"       TRANSACTIONTYPE_ID = ?,\r\n" + 
				"       BUSINESSUNIT_ID    = ?,\r\n" + 
				"       CREATIONTIMESTAMP  = ?,\r\n" + 
				"       CREATIONUSER_ID    = ?,\r\n" + 
				"       NEWITEM            = ?,\r\n" + 
				"       SYSTEMUSER_ID      = ?,\r\n" + 
				"       TIMESTAMP          = ?\r\n" + 
				" where WORKSTATIONCONTAINER_ID = ?";		
	}

	/**
	* getSQLDelete: get Delete statement
	*/
	private static String getSQLDelete() {
		return "delete from WORKSTATIONCONTAINER\r\n" + 
				" where WORKSTATIONCONTAINER_ID = ?";
	}
	
	/**
	 * Returns the two audit columns that createOrStore stamps on every write, and row-locks the
	 * record with FOR UPDATE until the transaction ends.
	 */
	private static String getLockAndGetUpdateInfo() {
		return "select SYSTEMUSER_ID, TIMESTAMP\r\n" + 
				"  from WORKSTATIONCONTAINER\r\n" + 
				" where WORKSTATIONCONTAINER_ID = ? for update";
	}

	/**
	 * Lists the workstation's link rows whose transaction type is 553 and whose container is in
	 * the stay returned by the cache for (2, 51), ordered oldest creation first. With
	 * loadContainerContentBundles set, one more query per row attaches the container's content
	 * bundles. Any exception, including one from the cache lookup, goes to the handler, and the
	 * rows mapped so far are kept in the list.
	 */
	public List<WorkstationContainer> getWorkstationContainersInProgress (long workstationID, boolean loadContainerContentBundles) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<WorkstationContainer> wsContainersList = new ArrayList<> ();

		try {
			// Passing -1 drops the link-ID predicate, leaving three placeholders: workstation,
			// transaction type and stay.
			String sqlStatement = getWorkstationContainerQuery (workstationID, -1);
			int i = 1;

			stmt = con.prepareStatement(sqlStatement);
			// Bind order follows placeholder order in the built query: the optional ID predicates
			// come before transaction type and stay.
			stmt.setLong(i++, workstationID);
			stmt.setLong(i++, 553L);
			stmt.setLong(i, appServerCache.getStayID(2, 51, Locale.getDefault()));
			rs = stmt.executeQuery();

			while (rs.next()) {
				WorkstationContainer workstationContainer = mapWorkstationContainerResult (rs);
				wsContainersList.add(workstationContainer);
				
				if (loadContainerContentBundles) {
					workstationContainer.getContainer().setContainerContentBundles(pdContainerContentBundle.getContainerContentBundlesForContainer(workstationContainer.getContainer().getID()));
				}
			}
		} 
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		
		return wsContainersList;
	}
	
	/**
	 * Each positive ID adds its own predicate to the join and zero or negative leaves it out, so
	 * callers must bind exactly the IDs they passed as positive, then transaction type and stay.
	 * THEORETICALWEIGHT is the tare weight plus, over all content bundles, quantity times the
	 * size's theoretical weight, using the product's weight when the size's is 0; nvl makes a
	 * container without bundles weigh its tare alone. Example: tare 2.0 and one bundle of 10 with
	 * size weight 0 and product weight 0.5 give 2.0 + 5.0 = 7.0.
	 */
	private static String getWorkstationContainerQuery (long workstationID, long workstationContainerID) {
		return "select WSC.WORKSTATIONCONTAINER_ID,\r\n" + 
				"         WSC.CREATIONTIMESTAMP,\r\n" + 
				"         WSC.NEWITEM,\r\n" + 
				"         C.CONTAINER_ID,\r\n" + 
				"         C.PRIMARYID,\r\n" + 
				"         SC.SECONDARYID,\r\n" + 
				"         C.OWNERCUSTOMER_ID,\r\n" + 
				"         C.DISTRIBUTIONPOINT_ID,\r\n" + 
				"         C.TAREWEIGHT +\r\n" + 
				"         nvl((select sum(UB.QUANTITY *\r\n" + 
				"                        DECODE(PS.THEORETICALWEIGHT,\r\n" + 
				"                               0,\r\n" + 
				"                               PR.THEORETICALWEIGHT,\r\n" + 
				"                               PS.THEORETICALWEIGHT)) THEO\r\n" + 
				"               from CONTAINERCONTENTBUNDLE CCB,\r\n" + 
				"                    UNIQUEBUNDLE           UB,\r\n" + 
				"                    PRODUCT                PR,\r\n" + 
				"                    PRODUCTSIZE            PS\r\n" + 
				"              where UB.UNIQUEBUNDLE_ID = CCB.UNIQUEBUNDLE_ID\r\n" + 
				"                and PR.PRODUCT_ID = UB.PRODUCT_LINK_ID\r\n" + 
				"                and PS.PRODUCT_ID = PR.PRODUCT_ID\r\n" + 
				"                and UB.SIZEDEFINITION_LINK_ID = PS.SIZEDEFINITION_ID\r\n" + 
				"                and CCB.CONTAINER_ID = C.CONTAINER_ID),\r\n" + 
				"             0) as THEORETICALWEIGHT,\r\n" + 
				"         CT.CONTAINERTYPE_ID,\r\n" + 
				"         CT.MAXTHEORETICALWEIGHT\r\n" + 
				"    from WORKSTATIONCONTAINER WSC\r\n" + 
				"    join CONTAINER C\r\n" + 
				"      on WSC.CONTAINER_ID = C.CONTAINER_ID\r\n" + 
				(workstationID > 0 ? "     and WSC.WORKSTATION_ID = ?\r\n" : "") +
				(workstationContainerID > 0 ? "     and WSC.WORKSTATIONCONTAINER_ID = ?\r\n" : "") +
				"     and WSC.TRANSACTIONTYPE_ID = ?\r\n" + 
				"     and C.STAY_ID = ?\r\n" + 
				"    join CONTAINERTYPE CT\r\n" + 
				"      on C.CONTAINERTYPE_ID = CT.CONTAINERTYPE_ID\r\n" +
				"left outer join SECONDARYCONTAINER SC\n" +							
				"    on SC.CONTAINER_ID = C.CONTAINER_ID\n" +
				"order by WSC.CREATIONTIMESTAMP";
	}
	
	/**
	 * Reads the eleven columns of getWorkstationContainerQuery in select order. Workstation, scan
	 * date, transaction type and audit fields are not selected and stay unset on the result. The
	 * computed THEORETICALWEIGHT becomes the container's total weight.
	 */
	private WorkstationContainer mapWorkstationContainerResult (ResultSet rs) throws SQLException {
		int i = 1;

		WorkstationContainer workstationContainer = new WorkstationContainer(rs.getInt(i++));
		workstationContainer.setCreationTimestamp(rs.getTimestamp(i++));
		workstationContainer.setNewItem("Y".equals(rs.getString(i++)));
		
		Container container = new Container(rs.getLong(i++));
		container.setPrimaryID(rs.getString(i++));
		container.setSecondaryID(rs.getString(i++));
		long id = rs.getLong(i++);
		// getLong returns 0 for SQL NULL, so wasNull, checked right after the read, decides
		// whether an owner customer is set at all.
		if (rs.wasNull() == false) {
			container.setOwnerCustomer(new Customer(id));
		}
		id = rs.getLong(i++);
		if (rs.wasNull() == false) {
			container.setDistributionPoint(new DistributionPoint(id));
		}
		container.setTotalWeight(rs.getDouble(i++));
		
		ContainerType containerType = new ContainerType(rs.getLong(i++));
		// Last column, so the counter is not advanced.
		containerType.setMaxTheoreticalWeight(rs.getDouble(i));
		container.setContainerType(containerType);
				
		workstationContainer.setContainer(container);
		
		return workstationContainer;				
	}
	
	
	/**
	 * Uses the shared query with only the link-ID predicate. Returns null when no row matches,
	 * including when the link exists but its container fails the transaction-type or stay filter.
	 * Only the first row is mapped.
	 */
	public WorkstationContainer getWorkstationContainerByID (long workstationContainerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		WorkstationContainer workstationContainer = null;
		
		try {
			// Passing -1 drops the workstation predicate, so the link ID becomes the first
			// placeholder.
			String sqlStatement = getWorkstationContainerQuery (-1, workstationContainerID);
			int i = 1;
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(i++, workstationContainerID);
			stmt.setLong(i++, 553L);
			stmt.setLong(i, appServerCache.getStayID(2, 51, Locale.getDefault()));
			
			rs = stmt.executeQuery();
			if (rs.next()) {
				workstationContainer = mapWorkstationContainerResult(rs);
			}
		} 
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return workstationContainer;
	}
	
	/**
	 * Finds the link row scanned today for the container that received the given unique bundle
	 * today; "today" compares TRUNC of the application server's current time with TRUNC of
	 * SCANDATE and of the bundle's CREATIONTIMESTAMP. Returns null when nothing matches and maps
	 * only the first row. The scalar subquery must yield at most one container, or the database
	 * rejects the query with an error that goes to the handler.
	 */
	public WorkstationContainer getWorkstationContainerByUniqueBundleID (long uniqueBundleID) throws ServerArchipelException {
		Connection		con		=	Transaction.getConnection();
		PreparedStatement		stmt 	=	null;
        ResultSet				rs 		=	null;
		WorkstationContainer workstationContainer = null;

		try {
			String sqlStatement	=	"select WC.WORKSTATIONCONTAINER_ID,\r\n" + 
					"       WC.CONTAINER_ID,\r\n" + 
					"       C.PRIMARYID,\r\n" + 
					"       SC.SECONDARYID,\r\n" + 
					"       S.STAY_ID,\r\n" + 
					"       S.STAYTYPE,\r\n" + 
					"       S.STAYNR,\r\n" + 
					"       W.WORKSTATION_ID,\r\n" + 
					"       W.DESCRIPTION,\r\n" + 
					"       WC.TIMESTAMP,\r\n" + 
					"       WC.SYSTEMUSER_ID\r\n" + 
					"  from WORKSTATIONCONTAINER WC\r\n" + 
					"  join CONTAINER C\r\n" + 
					"    on C.CONTAINER_ID = WC.CONTAINER_ID\r\n" + 
					"  left outer join SECONDARYCONTAINER SC\n" +
					"    on SC.CONTAINER_ID = C.CONTAINER_ID\n" +
					"  join STAY S\r\n" + 
					"    on S.STAY_ID = C.STAY_ID\r\n" + 
					"  join WORKSTATION W\r\n" + 
					"    on W.WORKSTATION_ID = WC.WORKSTATION_ID\r\n" + 
					" where TRUNC(WC.SCANDATE) = TRUNC(?)\r\n" + 
					"   and C.CONTAINER_ID =\r\n" + 
					"       (select CCB.CONTAINER_ID\r\n" + 
					"          from CONTAINERCONTENTBUNDLE CCB\r\n" + 
					"         where CCB.UNIQUEBUNDLE_ID = ?\r\n" + 
					"           and TRUNC(CCB.CREATIONTIMESTAMP) = TRUNC(?))";

			// The current time is bound twice: first for the scan date, then for the bundle's
			// creation date, with the bundle ID between them.
			int i = 1;
			stmt = con.prepareStatement(sqlStatement);
			stmt.setTimestamp(i++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(i++, uniqueBundleID);
			stmt.setTimestamp(i, Timestamp.valueOf(LocalDateTime.now()));
			rs = stmt.executeQuery();

			if (rs.next()) {
				i								=	1;
				workstationContainer			=	new WorkstationContainer(rs.getInt(i++));
				workstationContainer.setContainer(new Container(rs.getLong(i++)));
				workstationContainer.getContainer().setPrimaryID(rs.getString(i++));
				workstationContainer.getContainer().setSecondaryID(rs.getString(i++));
				workstationContainer.getContainer().setStay(new Stay(rs.getLong(i++)));
				// STAYTYPE is read as a short and STAYNR as an int.
				workstationContainer.getContainer().getStay().setStayType(rs.getShort(i++));
				workstationContainer.getContainer().getStay().setStayNr(rs.getInt(i++));
				workstationContainer.setWorkstation(new Workstation(rs.getLong(i++)));
				workstationContainer.getWorkstation().setDescription(rs.getString(i++));
				workstationContainer.setTimestamp((rs.getTimestamp(i++)));
				workstationContainer.setSystemUserID(rs.getLong(i));
			}
		}
		catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
	        DbUtils.close (rs, stmt);
        }
		return workstationContainer;
	}
	
	/**
	 * Deletes this workstation's link rows whose container is in any stay other than the one the
	 * cache returns for (2, 51). Links with no container row, or whose container has a NULL
	 * STAY_ID, are kept, because the EXISTS test finds no row where <> is true. Transaction type
	 * is not checked here.
	 */
	public void removeWorkstationContainersWithWrongStay(long workstationID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		try {
			String deleteWorkstationContainerSQL = 
					"delete from WORKSTATIONCONTAINER WC\r\n" + 
					" where WC.WORKSTATION_ID = ?\r\n" + 
					"   and exists (select 1\r\n" + 
					"          from CONTAINER C\r\n" + 
					"         where C.CONTAINER_ID = WC.CONTAINER_ID\r\n" + 
					"           and C.STAY_ID <> ?)";
			
			stmt = con.prepareStatement(deleteWorkstationContainerSQL);
			
			int i = 1;
			stmt.setLong(i++, workstationID);
			stmt.setLong(i, appServerCache.getStayID(2, 51, Locale.getDefault()));
			
			stmt.executeUpdate();
		}
		catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
	        DbUtils.close (stmt);
		}
	}
	
	/**
	 * Removes every link row for the container on all workstations; deleting zero rows is not
	 * treated as an error.
	 */
	public void disconnectContainerFromWorkstation (long containerID) throws ServerArchipelException {
		PreparedStatement stmt = null;

		try {
			String sqlStatement = "delete from WORKSTATIONCONTAINER WC where WC.CONTAINER_ID = ?";
			stmt = Transaction.getConnection().prepareStatement(sqlStatement);
			stmt.setLong(1, containerID);

			stmt.executeUpdate();
		} 
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * Reports whether the container is linked to any workstation; fetch first row only stops the
	 * scan at the first match.
	 */
	public boolean isContainerLinkedToWorkstationContainer (long containerID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			String sqlStatement = "select 1\n" + 
					"  from WORKSTATIONCONTAINER WC\n" + 
					" where WC.CONTAINER_ID = ?\n" + 
					" fetch first row only";
			
			stmt = Transaction.getConnection().prepareStatement(sqlStatement);
			stmt.setLong(1, containerID);

			rs = stmt.executeQuery();
			// The finally block still closes the result set and statement after this return.
			return rs.next();
		} 
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs , stmt);
		}
		// Reached only when the handler returns after an exception.
		return false;
	}
	
	/**
	 * Consulted only by getWorkstationContainersInProgress, to attach content bundles to each
	 * container.
	 */
	private PDContainerContentBundle pdContainerContentBundle;
}
