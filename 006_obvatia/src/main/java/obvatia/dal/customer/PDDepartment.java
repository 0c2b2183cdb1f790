/*
 * Persists Department rows and answers the server's department queries over JDBC. The constructor
 * fills the inherited CREATE, STORE, LOAD and REMOVE templates, which create, store, loadInfo and
 * readDataIntoObject bind and read in one shared column order. The overridden after-create,
 * after-store and before-remove hooks then keep the DELIVERYDAY exclusions, usage days,
 * distribution points, rooms, flex fields and the mirrored department_link row in step. Statements
 * take their connection from Transaction.getConnection() or from the statement passed in, so they
 * join the caller's transaction. Caught exceptions go to ExceptionHandlerServer.handle; if that
 * call returns, the method falls through to a fallback value.
 */
package obvatia.dal.customer;

import obvatia.bl.HelperService;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Chain;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DepartmentStockForWeb;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.pwb.DepartmentRoom;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.PDDialogFlexFieldHelper;
import obvatia.dto.ra.DepartmentDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

/**
 * Spring repository for Department. The pdCustomer and dialogFlexFieldPDHelper fields are only
 * read in this class: pdCustomer supplies the customer's delivery days and the uses-bundles
 * update, and the helper loads and stores the flex fields under the key "Department".
 */
@Repository
public class PDDepartment extends PersistenceDelegate<Department> {

	/**
	 * Column order is the contract here. TABLE_FIELDS and CREATE list the same 21 columns,
	 * getParams(21) yields one placeholder per column, and create binds 21 values in that order.
	 * STORE sets 20 columns and takes department_id as its 21st parameter, matching the order used
	 * in store. Adding a column means changing the four strings, create, store and
	 * readDataIntoObject together.
	 */
	public PDDepartment() {
		CREATE = "insert into DEPARTMENT (department_id, departmentnumber, description, costcenter_id, occupancy, standardpackamount " +
				"\t, active, customer_id, systemuser_id, legacydepartmentcode, timestamp, contactperson_id " +
				"\t, delnotetoemail, bulkdeliveriesdept, excludefrombulkdelivery, plantdepartment_id, sortaddress, consignmentnotetoemail, onlyrentorsalesitems, workordersupapprovalreq, allowedForSoilWeighing)" +
				" values (" + getParams(21) + ")";
		TABLE_FIELDS = "department_id, departmentnumber, description, costcenter_id, occupancy, standardpackamount " +
				"\t, active, customer_id, systemuser_id, legacydepartmentcode, timestamp, contactperson_id " +
				"\t, delnotetoemail, bulkdeliveriesdept, excludefrombulkdelivery, plantdepartment_id, sortaddress, " +
				" consignmentnotetoemail, onlyrentorsalesitems, workordersupapprovalreq, allowedForSoilWeighing ";
		// Reuses TABLE_FIELDS, so loadInfo can hand the row to readDataIntoObject starting at
		// index 1 and get the fields in the CREATE order.
		LOAD = "select " + TABLE_FIELDS + " from DEPARTMENT where department_id = ? ";
		REMOVE = "delete from DEPARTMENT where department_id = ? ";
		STORE = "update DEPARTMENT set departmentnumber = ?, description = ?, costcenter_id = ?, occupancy = ?, " +
				"\tstandardpackamount = ?, active = ?, customer_id = ?, systemuser_id = ?, legacydepartmentcode = ?, timestamp = ?, " +
				"\tcontactperson_id = ?, delnotetoemail = ?, bulkdeliveriesdept = ?, excludefrombulkdelivery = ?, plantdepartment_id = ?, " +
				" sortaddress = ?, consignmentnotetoemail = ?, onlyrentorsalesitems = ?, workordersupapprovalreq = ?, allowedForSoilWeighing = ? " +
				"  where department_id = ? ";
		// Reads the row's last user and change stamp with FOR UPDATE, so the row stays locked
		// until the surrounding transaction ends.
		LOCK_AND_GET_UPD_INFO = "select systemuser_id, timestamp from DEPARTMENT where department_id = ? for update";
		// Each row lists indexes from getDBColumnNameByIndex, followed by the key column those
		// indexes depend on. Indexes 1 and 17 are the business unit code and description, 10 to 13
		// are the address fields, and 14 to 16 are the cost center fields. dynamicGetCollection
		// reads the business unit, address and cost center keys under extraColumns[0], [1] and
		// [2], in this order, before it fills those visible columns.
		additionalColumnsByRowNum = new Object[][] {
			{ 1, 17, "bu.businessunit_id" },
			{ 10, 11, 12, 13, "a.address_id" },
			{ 14, 15, 16, "cc.costcenter_id" },
		};
	};
	//------------------------------------------------------------------------------------------------------------------
	// Constants
	//------------------------------------------------------------------------------------------------------------------
	private static final String LOAD_DELIVERYDAYS = 
			"select distinct CUSTOMERDELIVERYDAY.DAY_ID,  DAY.DAYNUMBER  " +
			"from CUSTOMERDELIVERYDAY, DAY  " +
			"where CUSTOMERDELIVERYDAY.CUSTOMER_ID = (select CUSTOMER_ID from DEPARTMENT where DEPARTMENT_ID=?) and  " +
			"CUSTOMERDELIVERYDAY.DAY_ID = DAY.DAY_ID and  " +
			"not exists (select 1 from DELIVERYDAY  where DEPARTMENT_ID = ? and CUSTOMERDELIVERYDAY.DAY_ID = DELIVERYDAY.DAY_ID)  " +
			"order by DAY.DAYNUMBER ";

	/**
	 * DELIVERYDAY rows list the customer delivery days a department does not take.
	 * LOAD_DELIVERYDAYS returns the customer's days minus these rows, and actionsAfterStorePO
	 * writes the customer's days minus the department's chosen days back here. A department that
	 * keeps no days therefore gets a row for every customer day, and a department with no rows
	 * follows every customer day.
	 */
	private static final String ADD_DELIVERYDAY = 
			"insert into DELIVERYDAY (DEPARTMENT_ID,DAY_ID,SYSTEMUSER_ID,TIMESTAMP) values (?,?,?,?) ";

	/**
	 * Used by storeDeliveryDays, which always clears a department's exclusions before writing the
	 * new set, so stale days cannot survive a store.
	 */
	private static final String REMOVEALL_DELIVERYDAYS =
			"delete from DELIVERYDAY where DEPARTMENT_ID = ? ";

	/**
	 * Loads the department's mapping from delivery day to usage day; loadDeliveryUsageDays turns
	 * each row into one map entry.
	 */
	private static final String LOAD_DELIVERYUSAGEDAYS =
			"select DEPARTMENTUSAGEDAY.DAY_ID, DEPARTMENTUSAGEDAY.USAGEDAY_ID  " +
					"from DEPARTMENTUSAGEDAY  " +
					"where DEPARTMENTUSAGEDAY.DEPARTMENT_ID = ?  ";

	/**
	 * The row key is not generated by the database; storeDeliveryUsageDays fetches one from
	 * getTableNextID for each inserted row.
	 */
	private static final String ADD_DELIVERYUSAGEDAY =
			"insert into DEPARTMENTUSAGEDAY (DEPARTMENTUSAGEDAY_ID,DEPARTMENT_ID,DAY_ID,USAGEDAY_ID,SYSTEMUSER_ID,TIMESTAMP) values (?,?,?,?,?,?) ";

	/**
	 * Run before every rewrite in storeDeliveryUsageDays, even when the new map is null.
	 */
	private static final String REMOVEALL_DELIVERYUSAGEDAYS =
			"delete from DEPARTMENTUSAGEDAY where DEPARTMENT_ID = ? ";

	/**
	 * Customer delegate that actionsAfterStorePO uses for the customer's delivery days and for
	 * updating the customer's uses-bundles flag.
	 */
	private PDCustomer pdCustomer;

	/**
	 * Binds CREATE for a new department. It takes the next DEPARTMENT id, writes it into obj
	 * before any other binding, runs the insert and then adds the matching department_link row,
	 * and it returns the new id. getCostCenter() and getCustomer() must not be null, since their
	 * getID() is read unguarded.
	 */
	@Override
	public long create(PreparedStatement stmt, Department obj, long sysUserID) throws Exception {
		Department department = obj;
		int idx;
		long id = 0;
		// The id comes from getTableNextID on the transaction's connection, not from the
		// statement, so the same id is available to createLink afterwards.
		id = getTableNextID(Transaction.getConnection(), "DEPARTMENT");
		stmt.setLong(1, id);
		obj.setID(id);
		// idx starts over at 1, so parameter 1 is bound again from department.getID(), which
		// already holds id; every later value follows the CREATE column order.
		idx = 1;
		stmt.setLong(idx++, department.getID());
		stmt.setLong(idx++, department.getNumber());
		stmt.setString(idx++, department.getDescription());
		stmt.setLong(idx++, department.getCostCenter().getID());
		stmt.setShort(idx++, department.getOccupancy());
		// Booleans are stored as Y or N. Readers decode them with "Y".equals, so any other stored
		// value reads back as false.
		stmt.setString(idx++, (department.isStandardPackAmount()) ? "Y" : "N");
		stmt.setString(idx++, (department.isActive()) ? "Y" : "N");
		stmt.setLong(idx++, department.getCustomer().getID());
		stmt.setLong(idx++, sysUserID);
		stmt.setString(idx++, department.getLegacyDepartmentCode());
		// The change stamp is taken from the application clock at bind time; store and storeLink
		// stamp their rows the same way.
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		// A missing contact person becomes a NUMERIC null, which readDataIntoObject detects with
		// wasNull and maps back to a null ContactPerson.
		if (department.getContactPerson() == null) {
			stmt.setNull(idx++, java.sql.Types.NUMERIC);
		} else {
			stmt.setLong(idx++, department.getContactPerson().getID());
		}

		stmt.setString(idx++, (department.isDelNoteToEmail()) ? "Y" : "N");
		stmt.setString(idx++, (department.isBulkDeliveries()) ? "Y" : "N");
		stmt.setString(idx++, (department.isExcludeFromBulkDelivery()) ? "Y" : "N");
		// Same null handling for the plant department, read back in readDataIntoObject through the
		// wasNull check after id16.
		if(department.getPlantDepartment() == null)
			stmt.setNull(idx++, java.sql.Types.NUMERIC);
		else
			stmt.setLong(idx++, department.getPlantDepartment().getID());
		stmt.setString(idx++, department.getSortAddress());
		stmt.setString(idx++, (department.isConsignmentnoteToEmail()) ? "Y" : "N");
		// These two ints are stored as given; no Y/N mapping is applied.
		stmt.setInt  (idx++, department.getOnlyRentOrSalesItems());
		stmt.setInt  (idx++, department.getWorkOrderSupApprovalReq());
		stmt.setString(idx++, department.isAllowedForSoilWeighing() ? "Y" : "N");

		stmt.execute();
		// Runs after the insert, so the department_link row gets the id just assigned. Errors
		// inside createLink go to ExceptionHandlerServer.handle instead of propagating.
		createLink(Transaction.getConnection(), department, sysUserID);
		return department.getID();
	}

	/**
	 * Passes newDepartment = true, which makes the shared post-store step skip the department-room
	 * CRUD. It calls the two-argument version directly, which itself stores the flex fields at its
	 * end.
	 */
	@Override
	protected void actionsAfterCreatePO(Department obj) throws ServerArchipelException {
		actionsAfterStorePO(obj, true);
	}

	/**
	 * Binds STORE in its SET order and puts the department id last for the WHERE clause, then
	 * refreshes the department_link row on the same connection. As in create, the cost center and
	 * customer must be set.
	 */
	@Override
	public void store(PreparedStatement stmt, Department obj, long sysUserID) throws Exception {
		Department department = obj;
		int idx = 1;

		stmt.setLong(idx++, department.getNumber());
		stmt.setString(idx++, department.getDescription());
		stmt.setLong(idx++, department.getCostCenter().getID());
		stmt.setShort(idx++, department.getOccupancy());
		stmt.setString(idx++, (department.isStandardPackAmount()) ? "Y" : "N");

		stmt.setString(idx++, (department.isActive()) ? "Y" : "N");
		stmt.setLong(idx++, department.getCustomer().getID());
		stmt.setLong(idx++, sysUserID);
		stmt.setString(idx++, department.getLegacyDepartmentCode());
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		if (department.getContactPerson() == null)
			stmt.setNull(idx++, java.sql.Types.NUMERIC);
		else
			stmt.setLong(idx++, department.getContactPerson().getID());

		stmt.setString(idx++, (department.isDelNoteToEmail()) ? "Y" : "N");
		stmt.setString(idx++, (department.isBulkDeliveries()) ? "Y" : "N");
		stmt.setString(idx++, (department.isExcludeFromBulkDelivery()) ? "Y" : "N");
		if(department.getPlantDepartment() == null)
			stmt.setNull(idx++, java.sql.Types.NUMERIC);
		else
			stmt.setLong(idx++, department.getPlantDepartment().getID());
		stmt.setString(idx++, department.getSortAddress());
		stmt.setString(idx++, (department.isConsignmentnoteToEmail()) ? "Y" : "N");
		stmt.setInt  (idx++, department.getOnlyRentOrSalesItems());
		stmt.setInt  (idx++, department.getWorkOrderSupApprovalReq());
		stmt.setString(idx++, department.isAllowedForSoilWeighing() ? "Y" : "N");

		stmt.setLong(idx++, obj.getID());
		// executeUpdate returns the matched row count; zero means no DEPARTMENT row has this id.
		int rows = stmt.executeUpdate();
		// Zero rows raise an SQLException with vendor code 1403, the same code loadInfo raises for
		// a missing row, so callers can treat both cases alike.
		if (rows == 0)
			throw new SQLException("", "", 1403);
		// The link update runs only after the department update succeeded. The finally block
		// closes its statement even when storeLink throws.
		PreparedStatement stmtLink = null;
		try {
			stmtLink = stmt.getConnection().prepareStatement(STORELINK);
			storeLink(stmtLink, department, sysUserID);
		}
		finally {
			if (stmtLink != null)
				stmtLink.close();
		}
	}

	//-------------------------------------------------------------
	// Customer Links
	//-------------------------------------------------------------
	private static final String CREATELINK =
			"insert into department_link ( " + 
					"\t\tdepartment_link_id,  " +
					"\t\tdepartment_id,  " + 
					"\t\tcustomer_link_id,  " + 
					"\t\tdepartmentnumber,  " + 
					"\t\tdescription,  " + 
					"\t\tlegacydepartmentcode,  " +
					"\t\tsystemuser_id,  " + 
					"\t\ttimestamp) values ( ?, ?, ?, ?, ?, ?, ?, ? ) ";

	/**
	 * Only the number, description, user and stamp are copied to department_link; a change of
	 * legacy code or customer is not carried over by store.
	 */
	private static final String STORELINK =
			"update department_link  " + 
					"set  departmentnumber = ? , description = ? ,     " + 
					"  systemuser_id = ? , timestamp = ? where department_id = ? ";

	private static final String SPACE = " ";
	private PDDialogFlexFieldHelper<Department> dialogFlexFieldPDHelper;

	/**
	 * Store path: the flex fields are stored first, then the shared post-store work runs with
	 * newDepartment = false. That work also runs the room CRUD and ends by storing the flex
	 * fields.
	 */
	@Override
	protected void actionsAfterStorePO(Department obj) throws ServerArchipelException {
		dialogFlexFieldPDHelper.storeFlexFields(obj,"Department");
		actionsAfterStorePO(obj, false);
	}

	/**
	 * Uses the transaction's connection and the current session's user id.
	 */
	public void createLink(Department department) throws ServerArchipelException {

		createLink(Transaction.getConnection(), department, getSysUserID());
	}

	/**
	 * Prepares CREATELINK and delegates the binding to the statement overload. Any exception,
	 * including a failed close, goes to ExceptionHandlerServer.handle rather than to the caller.
	 */
	public void createLink(Connection con, Department department, long sysUserID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			stmt = con.prepareStatement(CREATELINK);
			createLink(stmt, department, sysUserID );
		}catch (Exception e){
			ExceptionHandlerServer.handle(e);
		}finally{
			try{
				DbUtils.close(stmt);
			}
			catch (Exception e){
				ExceptionHandlerServer.handle(e);
			}
		}
	}

	/**
	 * The link row reuses the department id both as its own key and as department_id, and takes
	 * customer_link_id from the customer id, so link ids mirror the base ids. The statement is
	 * closed here after executing.
	 */
	public void createLink(PreparedStatement stmt, Department department, long sysUserID) throws SQLException{

		stmt.setLong(1, department.getID());
		stmt.setLong(2, department.getID());
		stmt.setLong(3, department.getCustomer().getID());
		stmt.setLong(4, department.getNumber());
		stmt.setString(5, department.getDescription());
		stmt.setString(6, department.getLegacyDepartmentCode());
		stmt.setLong(7, sysUserID);
		stmt.setTimestamp(8, Timestamp.valueOf(LocalDateTime.now()));
		stmt.executeUpdate();
		stmt.close();
	}

	/**
	 * Convenience form that uses the transaction's connection and the session user.
	 */
	public void storeLink(Department department) throws ServerArchipelException {
		storeLink(Transaction.getConnection(), department, getSysUserID());
	}

	/**
	 * Same error routing as createLink(Connection, ...): exceptions go to
	 * ExceptionHandlerServer.handle, and the statement is closed in finally.
	 */
	public void storeLink(Connection con, Department department, long sysUserID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try{
			stmt = con.prepareStatement(STORELINK);
			storeLink(stmt, department, sysUserID);
		}
		catch (Exception e){
			ExceptionHandlerServer.handle(e);
		}
		finally{
			try{
				DbUtils.close(stmt);
			}
			catch (Exception e){
				ExceptionHandlerServer.handle(e);
			}
		}
	}

	/**
	 * Binds STORELINK with number, description, user and now, then department_id as the key. An id
	 * without a link row updates nothing and raises no error.
	 */
	public void storeLink(PreparedStatement stmt, Department department, long sysUserID) throws SQLException{
		stmt.setLong(1, department.getNumber());
		stmt.setString(2, department.getDescription());
		stmt.setLong(3, sysUserID);
		stmt.setTimestamp(4, Timestamp.valueOf(LocalDateTime.now()));
		stmt.setLong(5, department.getID());
		stmt.executeUpdate();
		stmt.close();
	}
	//--------------------------end of customer links----------------------------

	protected void actionsAfterStorePO(PersistentObject obj, boolean newDepartment) throws ServerArchipelException {
		// Shared post-create and post-store work. It recomputes and rewrites the DELIVERYDAY
		// exclusions and rewrites the usage days and distribution points. It adjusts the
		// customer's uses-bundles flag when the standard-pack setting changed and clears the bulk
		// flag on sibling departments. It runs the room CRUD on updates only and stores the flex
		// fields. obj must be a Department.
		Department department = (Department) obj;

		// Starts from the customer's delivery days for argument 1. When the department carries a
		// day list, the days for argument 2 are added and every day the department keeps is
		// removed, leaving the days it excludes. Example: customer days {1,2,3,5} with department
		// days {1,3} leave {2,5}, which are stored as exclusions.
		ArrayList resultDeliveryDays = pdCustomer.getAllDeliveryDays(department.getCustomer().getID(), 1);
		if(resultDeliveryDays!=null && department.getAllDeliveryDays() != null){
			resultDeliveryDays.addAll(pdCustomer.getAllDeliveryDays(department.getCustomer().getID(), 2));
			Iterator it = resultDeliveryDays.iterator();
			while (it.hasNext()){
				Day day = (Day)it.next();
				// contains relies on Day equality, so a kept day is removed only when an equal Day
				// is in the department's list.
				if (department.getAllDeliveryDays().contains(day)){
					it.remove();
				}
			}
		}


		// Drops repeats, since a day can come from both calls, while keeping first-seen order, so
		// the insert loop never writes the same DEPARTMENT_ID/DAY_ID pair twice.
		if(resultDeliveryDays!=null){
			Iterator it = resultDeliveryDays.iterator();
			ArrayList depDD = new ArrayList();
			while (it.hasNext()){
				Day day = (Day)it.next();
				if (!depDD.contains(day)){
					depDD.add(day);
				}
			}
			resultDeliveryDays =depDD;
		}

		// A null list only clears the exclusions; see storeDeliveryDays.
		storeDeliveryDays(department.getID(),resultDeliveryDays);
		storeDeliveryUsageDays(department.getID(), department.getDeliveryUsageDays());
		// Distribution points are written through the inherited generic store, keyed by this
		// department id.
		genericStoreAll(department.getID(), department.getDistributionPoints());		
		//isStandardPackAmountUpdated is used for deciding which portion of code should be applied for updating "uses bundles"
		boolean isStandardPackAmountUpdated = department.isStandardPackAmount();
		//when the flag changed, "uses bundles" on customer level follows it, but only if no other active department uses standard pack amount
		if(isStandardPackAmountUpdated != department.isPreviousStandardPackAmount()){
			//in case when no other departments have standard pack amount box equal to 'Y'
			if(otherDepartmentsUseNoPackAmount(department))
				pdCustomer.updateUsesBundles(department.getCustomer().getID(),isStandardPackAmountUpdated);
		}

		// Setting the bulk flag here clears it on every other department of the same customer, so
		// after this store only this department of the customer carries it.
		if(department.isBulkDeliveries())
			updateDepartmentsForBulkDeliveries(department);

		// Store requires CRUD processing
		if (!newDepartment)
			genericStoreAll(department.getID(), department.getAllDepartmentRooms());

		// On the store path this is the second flex-field store, since the one-argument override
		// already stored them; on the create path it is the only one.
		dialogFlexFieldPDHelper.storeFlexFields(department,"Department");		
	}

	/**
	 * Returns true when no other active department of the same customer has the standard pack
	 * amount set. The current department is excluded by id, so its own new value does not count.
	 * Example: if sibling A is active with Y, the result is false.
	 */
	private boolean otherDepartmentsUseNoPackAmount(final Department currentDepartment) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select count(*) from DEPARTMENT " +
					"where ACTIVE = 'Y' and CUSTOMER_ID = ? and STANDARDPACKAMOUNT = 'Y' " +
					"and DEPARTMENT_ID <> ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, currentDepartment.getCustomer().getID());
			stmt.setLong(2, currentDepartment.getID());
			rs = stmt.executeQuery();
			// count(*) yields one row even when nothing matches, giving 0 and therefore true.
			if(rs.next()){
				int departmentCounter = rs.getInt(1);
				return (departmentCounter == 0);
			}
			else
			{
				throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
			}
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {

			DbUtils.close(rs, stmt);
		}
		// Reached only when ExceptionHandlerServer.handle returns after an error; false leaves the
		// customer's uses-bundles flag unchanged.
		return false;
	}

	/**
	 * True when a DELIVERYDAY exclusion row exists for the department. dayNo is compared with
	 * day_id, not with the day number.
	 */
	public boolean existsDeliveryDayForDepartment(int dayNo, long departmentID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "  select 1   " +
					"  from deliveryday dd   " +
					" where dd.day_id = ?   " +
					"   and dd.department_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, dayNo);
			stmt.setLong(2, departmentID);
			rs = stmt.executeQuery();
			return rs.next();
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}

	/**
	 * Runs before a department is deleted. It detaches the distribution-point links and the
	 * department_link row by nulling their ids, stamping each with the session user and now, and
	 * it deletes the department's non-business days. The first query only checks that the customer
	 * has at least one other department. If it has none, the ExhaustedResultSetException lands in
	 * the empty catch below and none of the updates or deletes run.
	 */
	@Override
	protected void actionsBeforeRemovePO(long id) throws ServerArchipelException {
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = conn.prepareStatement("select b.department_id " + 
					"\tfrom department a, department b " +
					"\twhere a.department_id != b.department_id and " +

					"\t\t\t\ta.customer_id = b.customer_id and  " + 
					"\t\t\t\ta.department_id = ?");

			stmt.setLong(1, id);
			rs = stmt.executeQuery();
			if (rs.next()) {
				// The value is read but not kept; only whether a row exists matters.
				rs.getLong(1);
			}
			else {
				throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
			}
			rs.close();
			stmt.close();

			// Nulls distributionpoint_id on every distribution-point link whose department link
			// belongs to this department. It must run before the next statement, which nulls the
			// department_link.department_id that this subquery joins on.
			String sqlStatement =  "update distributionpoint_link " +
					" set distributionpoint_id = null, SYSTEMUSER_ID = ? , TIMESTAMP = ?" +
					" where distributionpoint_link_id in        (select distributionpoint_link_id  " +
					"\t\t\t from distributionpoint_link a, department_link b " +
					"\t\t\t where a.department_link_id = b.department_link_id " +
					"\t\t\t\t\t\t and b.department_id = ? ) ";			

			stmt = conn.prepareStatement(sqlStatement);
			stmt.setLong(1, getSysUserID());
			stmt.setTimestamp(2, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(3, id);
			stmt.executeUpdate();
			stmt.close();
			// Keeps the department_link row but unhooks it from the department that is about to be
			// removed.
			sqlStatement = "update department_link set department_id = null, SYSTEMUSER_ID = ? , TIMESTAMP = ? where department_id = ?";
			stmt = conn.prepareStatement(sqlStatement);
			stmt.setLong(1, getSysUserID());
			stmt.setTimestamp(2, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(3, id);
			stmt.executeUpdate();
			stmt.close();
			// Non-business days are deleted outright rather than unhooked.
			sqlStatement = "delete from nonbusinessday where department_id = ?";
			stmt = conn.prepareStatement(sqlStatement);
			stmt.setLong(1, id);
			stmt.executeUpdate();
			stmt.close();
		}
		catch (ExhaustedResultSetException e) {
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {

			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Fills po from the current row, reading columns in TABLE_FIELDS order from idx onward. It
	 * returns the index after the last column read, so callers can continue with appended columns.
	 * Related objects are created as id-only stubs; loadDetails loads the cost center, contact
	 * person and plant department.
	 */
	@Override
	public int readDataIntoObject(final ResultSet rs, final Department po, int idx) throws SQLException {
		Department department = po;
		department.setID(rs.getLong(idx++));
		department.setNumber(rs.getLong(idx++));
		department.setDescription(rs.getString(idx++));
		department.setCostCenter(new CostCenter(rs.getLong(idx++)));
		department.setOccupancy(rs.getShort(idx++));
		department.setStandardPackAmount(("Y".equals(rs.getString(idx++))));
		// Snapshot of the stored value. actionsAfterStorePO compares it with the current flag to
		// detect a change of the standard-pack setting.
		department.setPreviousStandardPackAmount(department.isStandardPackAmount());
		department.setActive(("Y".equals(rs.getString(idx++))));

		department.setCustomer( new Customer(rs.getLong(idx++)));
		department.setSystemUserID( rs.getLong(idx++));
		department.setLegacyDepartmentCode(rs.getString(idx++));
		department.setTimestamp(rs.getTimestamp(idx++));

		long cpID;
		// getLong returns 0 for SQL NULL, so wasNull decides between null and a ContactPerson
		// stub.
		cpID = rs.getLong(idx++);
		department.setContactPerson((rs.wasNull()) ? null : new ContactPerson(cpID));
		department.setDelNoteToEmail(("Y".equals(rs.getString(idx++))));
		department.setBulkDeliveries(("Y".equals(rs.getString(idx++))));
		department.setExcludeFromBulkDelivery(("Y".equals(rs.getString(idx++))));
		long id16 = rs.getLong(idx++);
		if(rs.wasNull())
			department.setPlantDepartment(null);
		else
			department.setPlantDepartment(new PlantDepartment(id16));
		department.setSortAddress(rs.getString(idx++));
		department.setConsignmentnoteToEmail(("Y".equals(rs.getString(idx++))));
		department.setOnlyRentOrSalesItems(rs.getInt(idx++));
		department.setWorkOrderSupApprovalReq(rs.getInt(idx++));
		department.setAllowedForSoilWeighing("Y".equals(rs.getString(idx++)));

		return idx;
	}

	/**
	 * Loads one department by id through the LOAD statement, then its delivery days with one more
	 * query. A missing row raises an SQLException with vendor code 1403.
	 */
	@Override
	public void loadInfo(PreparedStatement stmt, Department obj)
			throws Exception {
		ResultSet rs = null;
		try {
			Department department = obj;
			stmt.setLong(1, department.getID());
			rs = stmt.executeQuery();
			if (rs.next()) {
				readDataIntoObject(rs, department, 1);
				department.setAllDeliveryDays(loadDeliveryDays(department.getID()));
			}
			else
				throw new SQLException("", "", 1403);
		}
		finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * Loads what readDataIntoObject left as stubs or skipped: the cost center, contact person and
	 * plant department in full, plus usage days, distribution points, rooms and flex fields. Each
	 * step issues its own query, and getCostCenter() must not be null.
	 */
	@Override
	public void loadDetails(final Department obj) throws ServerArchipelException {
		Department department = obj;
		genericLoadInfo(department.getCostCenter());
		if (department.getContactPerson() != null)
			genericLoadInfo(department.getContactPerson());
		department.setDeliveryUsageDays(loadDeliveryUsageDays(department.getID()));
		department.setDistributionPoints(genericLoadAll(department.getID(), DistributionPoint.class));
		department.setAllDepartmentRooms(genericLoadAll(department.getID(), DepartmentRoom.class));
		if (department.getPlantDepartment() != null)
			genericLoadInfo(department.getPlantDepartment());
		dialogFlexFieldPDHelper.loadFlexFields(department,"Department");
	}

	/**
	 * Variant that filters by plant department without the null-or-0 alternative (alsoNvlPlantDep
	 * = false). It applies no allocation or PWB check and loads the delivery days.
	 */
	public ArrayList getCollectionPerPlantDep(long customerID, boolean onlyActive, long plantDepartmentID) throws ServerArchipelException {
		return getInfoCollectionConsiderAllocationMethod(customerID, onlyActive, plantDepartmentID, false, 0, false, true, false);
	}

	/**
	 * Shortcut with no plant-department filter (0).
	 */
	public ArrayList<Department> getInfoCollection(long customerID, boolean onlyActive)  throws ServerArchipelException {
		return getInfoCollection(customerID, onlyActive, 0);
	}

	/**
	 * Defaults to no allocation filter and allowNonBulkDepDelVar 0; the further overloads add no
	 * PWB check, loaded delivery days and the null-or-0 plant-department alternative.
	 */
	public ArrayList<Department> getInfoCollection(long customerID, boolean onlyActive, long plantDepartmentID)  throws ServerArchipelException {
		return getInfoCollectionConsiderAllocationMethod(customerID, onlyActive, plantDepartmentID, false, 0);
	}

	/**
	 * Each overload in this chain fills one more trailing argument with its default: pwbCheck
	 * false, then loadDeliveryDays true, then alsoNvlPlantDep true.
	 */
	public ArrayList<Department> getInfoCollectionConsiderAllocationMethod(long customerID, boolean onlyActive, long plantDepartmentID, boolean considerAllocationMethod, int allowNonBulkDepDelVar)  throws ServerArchipelException {
		return getInfoCollectionConsiderAllocationMethod(customerID, onlyActive, plantDepartmentID,
				considerAllocationMethod, allowNonBulkDepDelVar, false);
	}

	public ArrayList<Department> getInfoCollectionConsiderAllocationMethod(long customerID, boolean onlyActive, long plantDepartmentID, boolean considerAllocationMethod, int allowNonBulkDepDelVar, boolean pwbCheck)  throws ServerArchipelException {
		return getInfoCollectionConsiderAllocationMethod(customerID, onlyActive, plantDepartmentID,
				considerAllocationMethod, allowNonBulkDepDelVar, pwbCheck, true);
	}

	public ArrayList getInfoCollectionConsiderAllocationMethod(long customerID, boolean onlyActive, long plantDepartmentID, boolean considerAllocationMethod, int allowNonBulkDepDelVar, boolean pwbCheck, boolean loadDeliveryDays)  throws ServerArchipelException {
		return getInfoCollectionConsiderAllocationMethod(customerID, onlyActive, plantDepartmentID,
				considerAllocationMethod, allowNonBulkDepDelVar, pwbCheck, loadDeliveryDays, true);
	}

	/**
	 * Lists a customer's departments ordered by number with a reduced column set; sort address,
	 * soil weighing and work-order fields are not read. onlyActive keeps active departments.
	 * plantDepartmentID > 0 keeps that plant department, plus unassigned departments when
	 * alsoNvlPlantDep. The allocation method with allowNonBulkDepDelVar 0 keeps bulk or
	 * excluded-from-bulk departments. pwbCheck with customerClients 0 keeps departments that have
	 * rooms. Returns null if an error was handled before the list was created.
	 */
	public ArrayList<Department> getInfoCollectionConsiderAllocationMethod(long customerID, boolean onlyActive, long plantDepartmentID, boolean considerAllocationMethod, int allowNonBulkDepDelVar, boolean pwbCheck, boolean loadDeliveryDays, boolean alsoNvlPlantDep)  throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Department> resultArrayList = null;
		String sqlStatement = null;
		boolean isAllocationMethod = false;
		int customerClients = -1;
		if (considerAllocationMethod) {
			try
			{
				// The customer's allocationmethod value is fetched as a BigDecimal, and any value
				// above 0 enables the allocation filter. A lookup error is handled and leaves the
				// filter off.
				isAllocationMethod = ((BigDecimal)HelperService.getObjectByCode("customer", "allocationmethod", 1,
						new String[]{"customer_id"}, new Object[]{customerID})).intValue() > 0;
			}
			catch (Exception e)
			{
				ExceptionHandlerServer.handle(e);
			}
		}
		try {
			if (pwbCheck) {
				// customerClients stays -1 when the customer has no residential settings row, and
				// the room filter below is then not applied.
				String sql = "select crs.customerclients from customerresidentialsettings crs\n" +
						"where crs.customer_id = ? ";
				stmt = con.prepareStatement(sql);
				stmt.setLong(1, customerID);
				rs = stmt.executeQuery();
				if (rs.next()) {
					customerClients = rs.getInt(1);
				}
				rs.close();
				stmt.close();
			}

			sqlStatement = "SELECT DEPARTMENT_ID, DEPARTMENTNUMBER, LEGACYDEPARTMENTCODE, DESCRIPTION, " +
					"COSTCENTER_ID, CONTACTPERSON_ID, DELNOTETOEMAIL, OCCUPANCY," +
					" ACTIVE, STANDARDPACKAMOUNT, SYSTEMUSER_ID, TIMESTAMP, PLANTDEPARTMENT_ID, ONLYRENTORSALESITEMS, BULKDELIVERIESDEPT " +
					"FROM DEPARTMENT WHERE CUSTOMER_ID = ? ";
			if (onlyActive)
				sqlStatement += " and ACTIVE = ? ";
			// The plant department id is written into the SQL text, so it takes no bind slot.
			// Example: plantDepartmentID 7 with alsoNvlPlantDep gives " and
			// (nvl(PLANTDEPARTMENT_ID, 0) = 0 or  PLANTDEPARTMENT_ID = 7)", which also admits
			// departments without a plant department.
			if (plantDepartmentID > 0)
				sqlStatement += " and (" + (alsoNvlPlantDep ? "nvl(PLANTDEPARTMENT_ID, 0) = 0 or " : "") + " PLANTDEPARTMENT_ID = " + plantDepartmentID + ")";
			// With any nonzero allowNonBulkDepDelVar nothing is appended, so the allocation method
			// narrows the list only when that argument is 0.
			if (isAllocationMethod)
				sqlStatement += (allowNonBulkDepDelVar == 0
						? " and (BULKDELIVERIESDEPT = 'Y' or EXCLUDEFROMBULKDELIVERY = 'Y')"
						: "");
			if (pwbCheck && customerClients == 0) {
				sqlStatement += " and exists (select 1 from departmentroom dr where dr.department_id = DEPARTMENT.DEPARTMENT_ID) ";
			}
			stmt = con.prepareStatement(sqlStatement +	" ORDER BY DEPARTMENTNUMBER ");

			// Slot 1 is always the customer; slot 2 exists only when onlyActive added the ACTIVE
			// placeholder.
			stmt.setLong(1, customerID);
			if (onlyActive)
				stmt.setString(2, "Y");
			rs = stmt.executeQuery();
			// The fetch size is only an initial capacity; the list grows with the rows read.
			resultArrayList = new ArrayList<>(rs.getFetchSize());
			while (rs.next()) {
				Department department = new Department(rs.getLong(1));
				department.setNumber(rs.getLong(2));
				department.setLegacyDepartmentCode(rs.getString(3));
				department.setDescription(rs.getString(4));
				CostCenter cc = new CostCenter(rs.getLong(5));
				department.setCostCenter(cc);
				// The stub is built before wasNull is checked and is discarded when the column was
				// NULL.
				ContactPerson cp = new ContactPerson(rs.getLong(6));
				if (rs.wasNull())
					department.setContactPerson(null);
				else
					department.setContactPerson(cp);
				department.setDelNoteToEmail(("Y".equals(rs.getString(7))));
				department.setOccupancy(rs.getShort(8));
				department.setActive(("Y".equals(rs.getString(9))));
				department.setStandardPackAmount(("Y".equals(rs.getString(10))));
				department.setSystemUserID(rs.getLong(11));
				department.setTimestamp(rs.getTimestamp(12));
				long id13 = rs.getLong(13);
				if(rs.wasNull())
					department.setPlantDepartment(null);
				else
					department.setPlantDepartment(new PlantDepartment(id13));
				department.setOnlyRentOrSalesItems(rs.getInt(14));
				department.setBulkDeliveries(("Y".equals(rs.getString(15))));
				// One extra query per department; pass loadDeliveryDays = false for large lists
				// that do not need the days.
				if (loadDeliveryDays) {
					department.setAllDeliveryDays(loadDeliveryDays(con, department.getID()));
				}
				resultArrayList.add(department);
			}
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {

			DbUtils.close(rs, stmt);
		}
		return resultArrayList;
	}

	/**
	 * Returns the active departments of a customer that the session's current business unit
	 * processes internally for the session's current plant department, each with its delivery days
	 * loaded. It calls getSession(), so it needs a session with a current business unit.
	 */
	public List<Department> getDepartmentsForInternalCalcAndBatchJob(long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<Department> resultArrayList = null;
		long currentBUID = getSession().getCurrentBusinessUnit().getID();
		long currentPlantDeptID = getSession().getCurrentPlantDepartmentID();
		int idx = 1;
		try {
			String sqlStatement = getDepartmentsForInternalCalcAndBatchJobSqlStatement();
			stmt = con.prepareStatement(sqlStatement);
			// Five slots in SQL order: the customer, then business unit and plant department for
			// the customer-level branch, then business unit and plant department for the
			// department-level branch.
			stmt.setLong(idx++, customerID);
			stmt.setLong(idx++, currentBUID);
			stmt.setLong(idx++, currentPlantDeptID);
			stmt.setLong(idx++, currentBUID);
			stmt.setLong(idx, currentPlantDeptID);
			rs = stmt.executeQuery();
			resultArrayList = new ArrayList<>(rs.getFetchSize());
			while (rs.next()) {
				Department department = loadDepartmentForInternalCalcAndBatchJob(rs);
				department.setAllDeliveryDays(loadDeliveryDays(con, department.getID()));
				resultArrayList.add(department);
			}
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {

			DbUtils.close(rs, stmt);
		}
		return resultArrayList;
	}

	/**
	 * A department qualifies in one of two ways. Either a customer-level PLANTDEPTPERCUSTACT row
	 * exists for the business unit and plant department, and no department-level
	 * PLANTDEPTPERCUSTACTDEPT row for the same customer, activity and business units sends this
	 * department to a different plant department. Or a department-level row for this department
	 * names the plant department directly. The column order must match
	 * loadDepartmentForInternalCalcAndBatchJob.
	 */
	private String getDepartmentsForInternalCalcAndBatchJobSqlStatement() {
		return "select D.DEPARTMENT_ID,\r\n" +
				"       D.DEPARTMENTNUMBER,\r\n" +
				"       D.LEGACYDEPARTMENTCODE,\r\n" +
				"       D.DESCRIPTION,\r\n" +
				"       D.COSTCENTER_ID,\r\n" +
				"       D.CONTACTPERSON_ID,\r\n" +
				"       D.DELNOTETOEMAIL,\r\n" +
				"       D.OCCUPANCY,\r\n" +
				"       D.ACTIVE,\r\n" +
				"       D.STANDARDPACKAMOUNT,\r\n" +
				"       D.SYSTEMUSER_ID,\r\n" +
				"       D.TIMESTAMP,\r\n" +
				"       D.PLANTDEPARTMENT_ID,\r\n" +
				"       D.ONLYRENTORSALESITEMS,\r\n" +
				"       D.BULKDELIVERIESDEPT\r\n" +
				"  from DEPARTMENT D\r\n" +
				" where D.CUSTOMER_ID = ?\r\n" +
				"   and (exists\r\n" +
				" (select 1\r\n" +
				"          from PLANTDEPTPERCUSTACT PDCA\r\n" +
				"         where PDCA.CUSTOMER_ID = D.CUSTOMER_ID\r\n" +
				"           and PDCA.INTERNALPROCESSINGBU_ID = ?\r\n" +
				"           and PDCA.PLANTDEPARTMENT_ID = ?\r\n" +
				"           and not exists\r\n" +
				"         (select 1\r\n" +
				"                  from PLANTDEPTPERCUSTACTDEPT PDCAD\r\n" +
				"                 where PDCA.CUSTOMER_ID = PDCAD.CUSTOMER_ID\r\n" +
				"                   and PDCA.ACTIVITY_ID = PDCAD.ACTIVITY_ID\r\n" +
				"                   and PDCA.PROCESSBUSINESSUNIT_ID =\r\n" +
				"                       PDCAD.PROCESSBUSINESSUNIT_ID\r\n" +
				"                   and PDCA.INTERNALPROCESSINGBU_ID =\r\n" +
				"                       PDCAD.INTERNALPROCESSINGBU_ID\r\n" +
				"                   and PDCAD.DEPARTMENT_ID = D.DEPARTMENT_ID\r\n" +
				"                   and PDCAD.PLANTDEPARTMENT_ID != PDCA.PLANTDEPARTMENT_ID))\r\n" +
				"      \r\n" +
				"    or exists (select 1\r\n" +
				"          from PLANTDEPTPERCUSTACTDEPT PDCAD\r\n" +
				"         where PDCAD.CUSTOMER_ID = D.CUSTOMER_ID\r\n" +
				"           and PDCAD.INTERNALPROCESSINGBU_ID = ?\r\n" +
				"           and PDCAD.DEPARTMENT_ID = D.DEPARTMENT_ID\r\n" +
				"           and PDCAD.PLANTDEPARTMENT_ID = ?))\r\n" +
				"   and ACTIVE = 'Y'\r\n" +
				" order by DEPARTMENTNUMBER\r\n";
	}

	/**
	 * Maps the 15 columns of the internal-calc query in order, using the same layout as
	 * getInfoCollectionConsiderAllocationMethod; wasNull decides a null contact person and plant
	 * department.
	 */
	private Department loadDepartmentForInternalCalcAndBatchJob(ResultSet rs) throws Exception {
		int idx = 1;
		Department department = new Department(rs.getLong(idx++));
		department.setNumber(rs.getLong(idx++));
		department.setLegacyDepartmentCode(rs.getString(idx++));
		department.setDescription(rs.getString(idx++));
		CostCenter cc = new CostCenter(rs.getLong(idx++));
		department.setCostCenter(cc);
		ContactPerson cp = new ContactPerson(rs.getLong(idx++));
		if (rs.wasNull())
			department.setContactPerson(null);
		else
			department.setContactPerson(cp);
		department.setDelNoteToEmail(("Y".equals(rs.getString(idx++))));
		department.setOccupancy(rs.getShort(idx++));
		department.setActive(("Y".equals(rs.getString(idx++))));
		department.setStandardPackAmount(("Y".equals(rs.getString(idx++))));
		department.setSystemUserID(rs.getLong(idx++));
		department.setTimestamp(rs.getTimestamp(idx++));
		long deptPlantDeptID = rs.getLong(idx++);
		if(rs.wasNull())
			department.setPlantDepartment(null);
		else
			department.setPlantDepartment(new PlantDepartment(deptPlantDeptID));
		department.setOnlyRentOrSalesItems(rs.getInt(idx++));
		// The last column is read without advancing idx, so new columns go before this line or
		// need the increment restored.
		department.setBulkDeliveries(("Y".equals(rs.getString(idx))));
		return department;
	}

	/**
	 * Returns the lowest-numbered active department of the customer. If none is active, it returns
	 * the lowest-numbered department in any state, and -1 when the customer has no department.
	 */
	public long getFirstDepartmentIdForCustomer(long custId) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long id = -1;
		try {
			String sqlStatement = "SELECT D.DEPARTMENT_ID FROM DEPARTMENT D WHERE D.CUSTOMER_ID = ? and D.ACTIVE = 'Y' ORDER BY D.DEPARTMENTNUMBER";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, custId);
			rs = stmt.executeQuery();
			if (rs.next()) {
				id = rs.getLong(1);
			}
			// id is still -1 only when the active query found no row. The first statement and
			// result set are closed before they are replaced, and the finally block closes the
			// second pair.
			if (id < 0) {
				DbUtils.close(rs, stmt);
				sqlStatement = "SELECT D.DEPARTMENT_ID FROM DEPARTMENT D WHERE D.CUSTOMER_ID = ? ORDER BY D.DEPARTMENTNUMBER";
				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1, custId);
				rs = stmt.executeQuery();
				if (rs.next()) {
					id = rs.getLong(1);
				}
			}

		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {

			DbUtils.close(rs, stmt);
		}
		return id;
	}




	/**
	 * Lowest-numbered distribution point of the department, or -1 when it has none; inactive
	 * points are included.
	 */
	public long getFirstDistribPointIdForDepartment(long departmentId) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long id = -1;
		try {
			String sqlStatement = "SELECT DP.DISTRIBUTIONPOINT_ID FROM DISTRIBUTIONPOINT DP WHERE DP.DEPARTMENT_ID = ? ORDER BY DP.DISTRIBUTIONPOINTNUMBER";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, departmentId);
			rs = stmt.executeQuery();
			if (rs.next()) {
				id = rs.getLong(1);
			}
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {

			DbUtils.close(rs, stmt);
		}
		return id;
	}

	/**
	 * Generic list query for the inherited SelectionCriteria search. It builds the SELECT with
	 * left joins to contact person and plant department, adds the WHERE clause from getSQLWhere,
	 * and reads every department with its delivery days. Only SQLException is caught here, so
	 * other exceptions propagate.
	 */
	@Override
	public ArrayList getCollection(final SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		ArrayList<Department> resultArrayList = null;
		String sqlLinkWithCustomer = "";
		String sqlWhereForCustomer = "";
		String existsActiveDistrPoints = "";
		long custNr = -1;
		try {
			// A customernumber condition needs the CUSTOMER table, because
			// getDBColumnByPropertyName maps that property to CUSTOMER.CUSTOMERNUMBER. Its value
			// is also kept to tag each result's Customer stub.
			if (sc != null && sc.getConditionForField("customernumber") != null) {
				sqlLinkWithCustomer = " , CUSTOMER ";
				sqlWhereForCustomer = "  AND CUSTOMER.CUSTOMER_ID = DEPARTMENT.CUSTOMER_ID ";
				SelectionCriteria.ConditionObject co = sc.getConditionForField("customernumber");
				// The condition value must be a Long, or the cast throws ClassCastException.
				custNr = ((Long) co.getValue()).longValue();
			}
			sqlStatement = "SELECT DEPARTMENT.DEPARTMENT_ID, DEPARTMENT.DEPARTMENTNUMBER, DEPARTMENT.LEGACYDEPARTMENTCODE, DEPARTMENT.DESCRIPTION, " + 
				"DEPARTMENT.COSTCENTER_ID, DEPARTMENT.CONTACTPERSON_ID, DEPARTMENT.DELNOTETOEMAIL, DEPARTMENT.OCCUPANCY, " +
				"DEPARTMENT.ACTIVE, DEPARTMENT.STANDARDPACKAMOUNT, DEPARTMENT.SYSTEMUSER_ID, DEPARTMENT.TIMESTAMP, DEPARTMENT.BULKDELIVERIESDEPT, CONTACTPERSON.CONTACTPERSONNUMBER, " +
				"CONTACTPERSON.NAME, DEPARTMENT.EXCLUDEFROMBULKDELIVERY, DEPARTMENT.PLANTDEPARTMENT_ID, PD.CODE, DEPARTMENT.SORTADDRESS, DEPARTMENT.CONSIGNMENTNOTETOEMAIL, DEPARTMENT.ONLYRENTORSALESITEMS, " +
				"DEPARTMENT.WORKORDERSUPAPPROVALREQ, ALLOWEDFORSOILWEIGHING "+
				"FROM DEPARTMENT " +
				" left outer join CONTACTPERSON on DEPARTMENT.CONTACTPERSON_ID = CONTACTPERSON.CONTACTPERSON_ID " + //CONTACTPERSON can be null 
				" left outer join PLANTDEPARTMENT PD on DEPARTMENT.PLANTDEPARTMENT_ID = PD.PLANTDEPARTMENT_ID " +
				sqlLinkWithCustomer;
			// Called before getSQLWhere, so the marker is taken out of sc first; its presence only
			// switches on the exists clause on active distribution points.
			if (sc != null && sc.getAndRemoveCondition("existsActiveDistrPoints") != null)
				existsActiveDistrPoints = " and exists (select 1 from DISTRIBUTIONPOINT DP where DP.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT_ID and DP.ACTIVE = 'Y')";
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null)
			{
				// The customer join and the active-distribution-point clause are appended only in
				// this branch. Without other conditions, only the customer join is added, under
				// WHERE 1 = 1.
				sqlStatement = sqlStatement.concat(" WHERE " + sqlWhere + sqlWhereForCustomer + existsActiveDistrPoints);
			}
			else
			{
				if (!sqlWhereForCustomer.isEmpty())
				{
					sqlStatement = sqlStatement.concat("   WHERE 1 = 1 " + sqlWhereForCustomer);
				}
			}
			stmt = con.prepareStatement(sqlStatement);
			if(sqlWhere != null)
			{
				// Bind variables exist only when getSQLWhere produced a clause.
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			resultArrayList = new ArrayList<>(rs.getFetchSize());
			// Caches the cost centers loaded with genericLoad by id for this call, so departments
			// sharing a cost center reuse one object and one query.
			Map<Long, CostCenter> costCenterMap = new HashMap<>();
			while (rs.next()) {
				int idx = 1;

				Department department = new Department(rs.getLong(idx++));
				department.setNumber(rs.getLong(idx++));
				department.setLegacyDepartmentCode(rs.getString(idx++));
				department.setDescription(rs.getString(idx++));
				long costCenterId = rs.getLong(idx++);
				if (costCenterMap.containsKey(costCenterId)) {
					department.setCostCenter(costCenterMap.get(costCenterId));
				}
				else {
					CostCenter cc = new CostCenter(costCenterId);
					genericLoad(cc);
					department.setCostCenter(cc);
					costCenterMap.put(costCenterId, cc);
				}
				long id = rs.getLong(idx++);
				if (!rs.wasNull()) {
					department.setContactPerson(new ContactPerson(id));
				}
				else {
					department.setContactPerson(null);
				}
				department.setDelNoteToEmail(("Y".equals(rs.getString(idx++))));
				department.setOccupancy(rs.getShort(idx++));
				department.setActive(("Y".equals(rs.getString(idx++))));
				department.setStandardPackAmount(("Y".equals(rs.getString(idx++))));
				department.setSystemUserID(rs.getLong(idx++));
				department.setTimestamp(rs.getTimestamp(idx++));

				department.setBulkDeliveries(("Y".equals(rs.getString(idx++))));
				// The contact person number and name come from the left join. When the department
				// has no contact person, both columns are skipped by advancing idx twice so the
				// following columns stay aligned. Example: with column 6 NULL, columns 14 and 15
				// are skipped and the next read is column 16.
				if (department.getContactPerson() != null) {
					department.getContactPerson().setContactPersonNumber(rs.getInt(idx++));
					department.getContactPerson().setName(rs.getString(idx++));	
				} else {
					idx++;
					idx++;
				}
				department.setExcludeFromBulkDelivery(("Y".equals(rs.getString(idx++))));
				// Same alignment rule for the plant department: when its id is NULL the PD.CODE
				// column is skipped; otherwise the code is read into the stub.
				long id17 = rs.getLong(idx++);
				if(rs.wasNull()){
					department.setPlantDepartment(null);
					idx++;
				}
				else {
					department.setPlantDepartment(new PlantDepartment(id17));
					department.getPlantDepartment().setCode(rs.getString(idx++));
				}
				department.setSortAddress(rs.getString(idx++));
				department.setConsignmentnoteToEmail(("Y".equals(rs.getString(idx++))));
				department.setOnlyRentOrSalesItems(rs.getInt(idx++));
				department.setWorkOrderSupApprovalReq(rs.getInt(idx++));
				department.setAllowedForSoilWeighing("Y".equals(rs.getString(idx++)));

				// One delivery-day query per row, on the same connection.
				department.setAllDeliveryDays(loadDeliveryDays(con, department.getID()));

				// With a customernumber condition, each department gets a Customer that carries
				// only that number and no id.
				if (custNr != -1) {
					department.setCustomer(new Customer());
					department.getCustomer().setNumber(custNr);
				}
				resultArrayList.add(department);
			}
		}
		catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}
		finally{
			DbUtils.close(rs, stmt);
		}
		return resultArrayList;
	}
	/**
	 * Maps a search property name to the SQL expression used in WHERE clauses. The plain names
	 * target the DEPARTMENT columns of getCollection, while the SEARCH_ and active_ names use the
	 * aliases dep, dp, delivp, a, cc and c of the joined search queries. Any other name throws
	 * IllegalArgumentException, and a null name throws NullPointerException at the first
	 * property.equals call.
	 */
	public static String getDBColumnByPropertyName(String property) {
		if ("code".equals(property)) return "DEPARTMENT.DEPARTMENTNUMBER";
		if ("description".equals(property)) return "DEPARTMENT.DESCRIPTION";
		else if ("occupancy".equals(property)) return "DEPARTMENT.OCCUPANCY";
		else if ("active".equals(property)) return "DEPARTMENT.ACTIVE";
		else if ("customer_id".equals(property)) return "DEPARTMENT.CUSTOMER_ID";
		else if("bulkdeliveries".equals(property)) return "DEPARTMENT.BULKDELIVERIESDEPT";
		else if(property.equals("customernumber")) {
			return "CUSTOMER.CUSTOMERNUMBER";
		}
		else if (property.equals("SEARCH_DEPARTMENT_NUMBER"))
		{
			return "dep.departmentnumber";
		}
		else if (property.equals("SEARCH_DEPARTMENT_DESC"))
		{
			return "UPPER(dep.description)";
		}
		else if (property.equals("SEARCH_DISTRIBPOINT_NUMBER"))
		{
			return "dp.distributionpointnumber";
		}
		else if (property.equals("SEARCH_DISTRIBPOINT_DESC"))
		{
			return "UPPER(dp.description)";
		}
		else if (property.equals("SEARCH_DELIVERYPOINT_CODE"))
		{
			return "UPPER(delivp.code)";
		}
		else if (property.equals("SEARCH_DELIVERYPOINT_DESC"))
		{
			return "UPPER(delivp.description)";
		}
		else if (property.equals("SEARCH_DELIVERYPOINT_STREET"))
		{
			return "UPPER(a.street)";
		}
		else if (property.equals("SEARCH_DELIVERYPOINT_STREET2"))
		{
			return "UPPER(a.street2)";
		}
		else if (property.equals("SEARCH_DELIVERYPOINT_ZIPCODE"))
		{
			return "UPPER(a.zipcode)";
		}
		else if (property.equals("SEARCH_DELIVERYPOINT_CITY"))
		{
			return "UPPER(a.city)";
		}
		else if (property.equals("SEARCH_COSTCENTER_CODE"))
		{
			return "UPPER(cc.code)";
		}
		else if (property.equals("SEARCH_COSTCENTER_DESC"))
		{
			return "UPPER(cc.description)";
		}
		else if (property.equals("SEARCH_COSTCENTER_PONUMBER"))
		{
			return "UPPER(cc.ponumber)";
		}
		else if(property.equals("active_department"))
		{
			return "dep.active";
		}
		else if(property.equals("active_customer"))
		{
			return "c.active";
		}
		else throw new IllegalArgumentException("Wrong property : " + property);
	}

	@Override
	public String getDBColumnByProperty(String property)
	{
		// Names prefixed with "customer." go to PDCustomer after the 9-character prefix is cut.
		// Example: "customer.name" becomes PDCustomer.getDBColumnByPropertyName("name").
		if(property.startsWith("customer."))
			return PDCustomer.getDBColumnByPropertyName(property.substring(9));
		return getDBColumnByPropertyName (property);
	}

	/**
	 * Returns the department links under the customer link that has the given customer number. The
	 * Department objects carry link ids (DEPARTMENT_LINK_ID) rather than department ids, and the
	 * Customer stub carries CUSTOMER_LINK_ID.
	 */
	public ArrayList getAllDepartmentLinksForCustomer(long customerNumber) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList resultArrayList = null;
		long lastDep=-1;
		String sqlStatement = null;
		try{
			sqlStatement = "SELECT DISTINCT D.DEPARTMENT_LINK_ID, D.DEPARTMENTNUMBER, D.DESCRIPTION, C.CUSTOMER_LINK_ID, C.CUSTOMERNUMBER FROM "
					+ "DEPARTMENT_LINK D, CUSTOMER_LINK C WHERE D.CUSTOMER_LINK_ID = C.CUSTOMER_LINK_ID AND C.CUSTOMERNUMBER = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerNumber);
			rs = stmt.executeQuery();
			resultArrayList = new ArrayList<>(rs.getFetchSize());
			while (rs.next()) {
				Department department = new Department(rs.getLong(1));
				department.setNumber(rs.getLong(2));
				department.setDescription(rs.getString(3));
				department.setCustomer(new Customer(rs.getLong(4)));
				department.getCustomer().setNumber(rs.getLong(5));
				// A row is kept only when its number differs from the previously kept one, so only
				// adjacent repeats are dropped. Example: numbers 1, 1, 2 become 1, 2.
				if (lastDep!=department.getNumber()){
					resultArrayList.add(department);
					lastDep = department.getNumber();
				}
			}
		}catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		}finally{

			DbUtils.close(rs, stmt);
		}
		return resultArrayList;
	}

	/**
	 * Returns the customer's departments with no NONBUSINESSDAY row on the given date, each fully
	 * loaded through loadInfo; the SQL has no ACTIVE filter. With skipSCNotReceived, only
	 * departments that still have an unprocessed delivery variation of origin 2 without a packing
	 * note on that date are kept.
	 */
	public ArrayList getAllActiveDepartmentsForCustomer(long customerID, java.sql.Date date, boolean skipSCNotReceived) throws ServerArchipelException   {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		try{
			con = Transaction.getConnection();
			stmt = null;
			rs = null;
			String sqlStatement = "select DEPARTMENT.DEPARTMENT_ID from DEPARTMENT where DEPARTMENT.CUSTOMER_ID = ? " +
					"and not exists (select * from NONBUSINESSDAY where NONBUSINESSDAY.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT_ID " +
					"and NONBUSINESSDAY = ?) ";
			if (skipSCNotReceived)
				sqlStatement = sqlStatement.concat(" and exists (select * from DELIVERYVARIATIONS, DISTRIBUTIONPOINT " +
						"where DELIVERYVARIATIONS.DISTRIBUTIONPOINT_ID = DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID " +
						"and DISTRIBUTIONPOINT.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT_ID " +
						"and nvl(DELIVERYVARIATIONS.PACKINGNOTE_ID, 0) = 0 " +
						"and DELIVERYVARIATIONS.PROCESSED = 'N' " +
						"and DELIVERYVARIATIONS.DELIVERYDATE = ? " +
						"and DELIVERYVARIATIONS.ORIGIN = 2)");
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setDate(2, date);
			// The date fills slot 2 for the non-business-day test, and slot 3 only when the
			// variation clause was appended.
			if (skipSCNotReceived)
				stmt.setDate(3, date);	

			rs = stmt.executeQuery();
			al = new ArrayList<>(rs.getFetchSize());
			while (rs.next()) {
				Department dep = new Department(rs.getLong(1));
				// loadInfo issues two queries per department, one for the row and one for the
				// delivery days.
				loadInfo(dep);
				al.add(dep);
			}
		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}finally{

			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * True when the department gets a delivery on date. The customer must have a delivery day of
	 * type B or D for that weekday, the department must have no DELIVERYDAY exclusion for it, and
	 * the department must not be closed on the date. dayNumber comes from
	 * ABSDateUtils.getABSDayOfWeek and is matched against DAY.DAYNUMBER.
	 */
	public boolean isDepartmentDeliveredOnDate(long departmentID, java.sql.Date date) throws ServerArchipelException  {
		byte dayNumber = (byte)ABSDateUtils.getABSDayOfWeek(date);
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;
		String sqlStatement = null;

		try {

			// Closure rule: a department NONBUSINESSDAY row with closestatus below 2 blocks the
			// delivery. The exception is a customer-level or plant-level row below 2 for the date
			// while the department has its own row with closestatus 3. The plant is the current
			// business unit's plant from the session.
			sqlStatement = "select distinct d.department_id " +
					" from department d, day y, customerdeliveryday cd " +
					"where y.daynumber = ? and d.department_id = ? and cd.customer_id = d.customer_id and cd.day_id = y.day_id and ((cd.deliverytype = 'B') or (cd.deliverytype = 'D')) " +
					"and not exists (select * from deliveryday where deliveryday.department_id = d.department_id and cd.day_id = deliveryday.day_id) " +
					"and ( not exists (select * from nonbusinessday where nonbusinessday = ? and nonbusinessday.department_id = d.department_id and nonbusinessday.closestatus < 2) " +
					"or exists (select * from nonbusinessday where nonbusinessday = ? and nonbusinessday.customer_id = d.customer_id and nonbusinessday.closestatus < 2 and exists (select * from nonbusinessday  where nonbusinessday = ? and nonbusinessday.department_id = ? and nonbusinessday.closestatus =3) )" +
					"or exists (select * from nonbusinessday where nonbusinessday = ? and nonbusinessday.plant_id = ? and nonbusinessday.closestatus < 2 and exists (select * from nonbusinessday  where nonbusinessday = ? and nonbusinessday.department_id = ? and nonbusinessday.closestatus =3))) ";
			stmt = con.prepareStatement(sqlStatement);
			// Slots in order: 1 weekday and 2 department; 3 date for the department check; 4 and 5
			// date with 6 department for the customer branch; 7 date, 8 plant, 9 date and 10
			// department for the plant branch.
			stmt.setByte(1, dayNumber);
			stmt.setLong(2, departmentID);
			stmt.setDate(3, date);
			stmt.setDate(4, date);
			stmt.setDate(5, date);
			stmt.setLong(6, departmentID);
			stmt.setDate(7, date);
			stmt.setLong(8, getSession().getCurrentBusinessUnit().getPlant().getID());
			stmt.setDate(9, date);
			stmt.setLong(10, departmentID);
			rs = stmt.executeQuery();

			if (rs.next()) {
				result = true;
			}
		}catch (Exception e){
			ExceptionHandlerServer.handle(e);
		}finally{

			DbUtils.close(rs, stmt);
		}
		return result;	
	}

	/**
	 * Public form on the transaction's connection; returns the customer days the department has
	 * not excluded, ordered by day number.
	 */
	public ArrayList loadDeliveryDays(long departmentID) throws ServerArchipelException  {
		return loadDeliveryDays(Transaction.getConnection(), departmentID);
	}

	/**
	 * Returns the delivery-day to usage-day map, which is empty when there are no rows; it is null
	 * only when an error was handled.
	 */
	private Map<Long,Long> loadDeliveryUsageDays(long departmentID) throws ServerArchipelException {
		PreparedStatement stmtLoadAll = null;
		ResultSet rs = null;

		try {
			Connection con = Transaction.getConnection();
			stmtLoadAll = con.prepareStatement(LOAD_DELIVERYUSAGEDAYS);
			stmtLoadAll.setLong(1, departmentID);
			rs = stmtLoadAll.executeQuery();

			Map<Long,Long> deliveryDays = new HashMap<>();
			while ( rs.next() ) {
				Long day = rs.getLong(1);
				Long usageday = rs.getLong(2);
				// Keys are DAY_IDs, so a second row for the same day would replace the first
				// value.
				deliveryDays.put(day, usageday);
			}
			return deliveryDays;
		}
		catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		}
		finally {

			DbUtils.close(rs, stmtLoadAll);


		}
		return null;
	}

	/**
	 * Both placeholders get the department id, one to find its customer and one for the
	 * DELIVERYDAY exclusions. DAY_ID becomes the Day id and DAYNUMBER its day number. Returns null
	 * if an error was handled.
	 */
	private ArrayList<Day> loadDeliveryDays(Connection con, long departmentID) throws ServerArchipelException  {
		PreparedStatement stmtLoadAll = null;
		ResultSet rs = null;

		try {
			stmtLoadAll = con.prepareStatement(LOAD_DELIVERYDAYS);
			stmtLoadAll.setLong(1, departmentID);
			stmtLoadAll.setLong(2, departmentID);
			rs = stmtLoadAll.executeQuery();

			ArrayList<Day> deliveryDays = new ArrayList<>();
			Day day = null;
			while ( rs.next() ) {
				day = new Day(rs.getLong(1));
				day.setDayNumber(rs.getByte(2));
				deliveryDays.add(day);
			}
			return deliveryDays;
		}
		catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		}
		finally {
			try {
				if (stmtLoadAll != null)
					stmtLoadAll.close();
				DbUtils.close(rs);
			}
			catch (Exception ex) {
				ExceptionHandlerServer.handle(ex);
			}

		}
		return null;
	}

	/**
	 * Same as LOAD_DELIVERYDAYS, but limited to customer delivery days of the given merchandise
	 * type; returns null if an error was handled.
	 */
	public ArrayList loadDeliveryDaysWithMerchandise(long departmentID, int typeOfMerchandise) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement =	"select distinct CUSTOMERDELIVERYDAY.DAY_ID, DAY.DAYNUMBER\n" +
				"  from CUSTOMERDELIVERYDAY, DAY\n" +
				" where CUSTOMERDELIVERYDAY.CUSTOMER_ID =\n" +
				"       (select CUSTOMER_ID from DEPARTMENT where DEPARTMENT_ID = ?)\n" +
				"   and CUSTOMERDELIVERYDAY.DAY_ID = DAY.DAY_ID\n" +
				"   and not exists\n" +
				" (select 1\n" +
				"          from DELIVERYDAY\n" +
				"         where DEPARTMENT_ID = ?\n" +
				"           and CUSTOMERDELIVERYDAY.DAY_ID = DELIVERYDAY.DAY_ID)\n" +
				"   AND CUSTOMERDELIVERYDAY.TYPEOFMERCHADISE = ?\n" +
				" order by DAY.DAYNUMBER";

		try {
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, departmentID);
			stmt.setLong(2, departmentID);

			stmt.setInt(3, typeOfMerchandise);
			rs = stmt.executeQuery();

			ArrayList deliveryDays = new ArrayList();
			Day day = null;
			while ( rs.next() ) {
				day = new Day(rs.getLong(1));
				day.setDayNumber(rs.getByte(2));
				deliveryDays.add(day);
			}
			return deliveryDays;
		}
		catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		}
		finally {

			DbUtils.close(rs, stmt);
		}
		return null;
	}

	/**
	 * Replaces the department's usage days: it deletes all rows, then inserts one row per map
	 * entry with a fresh id, the session user and one shared timestamp. A null map, like an empty
	 * one, leaves the department with no usage days.
	 */
	public void storeDeliveryUsageDays(long departmentID, Map<Long, Long> deliveryUsageDays) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		Timestamp sysDate = Timestamp.valueOf(LocalDateTime.now());

		try {
			stmt = con.prepareStatement(REMOVEALL_DELIVERYUSAGEDAYS);
			stmt.setLong(1, departmentID);
			stmt.execute();
			DbUtils.close(stmt);
			if(deliveryUsageDays == null) return;

			stmt = con.prepareStatement(ADD_DELIVERYUSAGEDAY);
			for (Map.Entry<Long, Long> entry : deliveryUsageDays.entrySet())
			{
				// getTableNextID is called for each entry on the same connection, so each row gets
				// its own key.
				long id = getTableNextID(con, "DEPARTMENTUSAGEDAY");
				long delivery = entry.getKey().longValue();
				long usage = entry.getValue().longValue();
				int idx = 1;
				stmt.setLong(idx++, id);
				stmt.setLong(idx++, departmentID);
				stmt.setLong(idx++, delivery);
				stmt.setLong(idx++, usage);
				stmt.setLong(idx++, getSysUserID());
				stmt.setTimestamp(idx, sysDate);
				stmt.execute();
			}
		}
		catch (SQLException sqle) {
			ExceptionHandlerServer.handle(sqle);
		}
		finally {

			DbUtils.close(stmt);

		}
	}
	/**
	 * Replaces the department's DELIVERYDAY exclusions: it deletes them all, then inserts one row
	 * per Day in deliveryDays with the session user and one shared timestamp. A null or empty list
	 * leaves no exclusions, so the department then follows every customer delivery day. Elements
	 * must be Day instances.
	 */
	public void storeDeliveryDays(long departmentID, ArrayList deliveryDays) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		Timestamp sysDate = Timestamp.valueOf(LocalDateTime.now());

		try {
			stmt = con.prepareStatement(REMOVEALL_DELIVERYDAYS);
			stmt.setLong(1, departmentID);
			stmt.execute();
			DbUtils.close(stmt);
			if (deliveryDays == null)
				return;

			stmt = con.prepareStatement(ADD_DELIVERYDAY);
			Day day;
			int idx;
			for (Iterator iter = deliveryDays.iterator(); iter.hasNext();)
			{
				day = (Day)iter.next();
				idx = 1;
				stmt.setLong(idx++, departmentID);
				stmt.setLong(idx++, day.getID());
				stmt.setLong(idx++, getSysUserID());
				stmt.setTimestamp(idx++, sysDate);
				stmt.execute();
			}
		}
		catch (SQLException sqle) {
			ExceptionHandlerServer.handle(sqle);
		}
		finally {

			DbUtils.close(stmt);

		}
	}

	/**
	 * Returns the first department of the customer flagged for bulk deliveries, or -1.
	 * updateDepartmentsForBulkDeliveries clears the flag on the others whenever a flagged
	 * department is stored; the query has no ORDER BY.
	 */
	public long getBulkDepartmentOfCustomer(long customerID) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		try {

			sqlStatement = "select DEPARTMENT_ID from DEPARTMENT where CUSTOMER_ID = ? and BULKDELIVERIESDEPT = 'Y' ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				return rs.getLong(1);
			}
			else
				return -1;
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {

			DbUtils.close(rs, stmt);
		}
		return -1;
	}

	/**
	 * Defaults to searchForActive = false, so departments in any state count.
	 */
	public long getFirstDepartmentOfCustomer(long customerID) throws ServerArchipelException  {
		return getFirstDepartmentOfCustomer(customerID, false);
	}

	/**
	 * Returns the lowest-numbered department id of the customer, considering only active
	 * departments when searchForActive is set. No row throws ExhaustedResultSetException inside
	 * the try, which goes to ExceptionHandlerServer.handle; if that returns, 0 comes back.
	 */
	public long getFirstDepartmentOfCustomer(long customerID, boolean searchForActive) throws ServerArchipelException  {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		long id = 0;
		try {

			sqlStatement =
					"SELECT DEPARTMENT_ID FROM DEPARTMENT WHERE CUSTOMER_ID = ? " +
							(searchForActive ? " and ACTIVE = 'Y' " : " ") +
							"ORDER BY DEPARTMENTNUMBER ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				id = rs.getLong(1);
			}
			else
				throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {

			DbUtils.close(rs, stmt);
		}
		return id;
	}

	/**
	 * Writes only the occupancy plus user and stamp; a depID with no row updates nothing and
	 * raises no error.
	 */
	public void updateOccupancy(long depID, short occupancy) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		Timestamp timestamp = Timestamp.valueOf(LocalDateTime.now());
		try {
			String sqlStatement = "update DEPARTMENT set OCCUPANCY = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where DEPARTMENT_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setShort(1, occupancy);
			stmt.setLong(2, getSysUserID());
			stmt.setTimestamp(3, timestamp);
			stmt.setLong(4, depID);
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
	 * Clears BULKDELIVERIESDEPT on every other department of the same customer that still has it
	 * and stamps them with the session user. Called from actionsAfterStorePO when the stored
	 * department has the flag.
	 */
	public void updateDepartmentsForBulkDeliveries(Department department) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		Timestamp timestamp = Timestamp.valueOf(LocalDateTime.now());
		try {
			String sqlStatement =
					"update DEPARTMENT " + 
							" set DEPARTMENT.BULKDELIVERIESDEPT = 'N', " +
							"    SYSTEMUSER_ID = ?, " +
							"     TIMESTAMP = ? " + 
							"where DEPARTMENT.CUSTOMER_ID = ? " + 
							"AND DEPARTMENT.DEPARTMENT_ID <> ? " +
							"      AND DEPARTMENT.BULKDELIVERIESDEPT = 'Y' ";
			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, getSysUserID());
			stmt.setTimestamp(2, timestamp);
			stmt.setLong(3, department.getCustomer().getID());
			stmt.setLong(4, department.getID());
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
	 * Returns the customer's departments that have at least one distribution point at the given
	 * delivery point, with id, number and description, ordered by number. DISTINCT collapses
	 * several points per department.
	 */
	public ArrayList getAllDepartmentsForASCIIOrderForm(final long customerID, long deliveryPointID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList departments = null;
		String sqlStatement = null;
		try {
			sqlStatement = "select DISTINCT d.department_id, d.departmentnumber, d.description from ";

			sqlStatement += "department d, distributionpoint dp where ";
			sqlStatement += "d.department_id = dp.department_id ";
			sqlStatement += "      and d.customer_id = ? and dp.deliverypoint_id = ? ";
			sqlStatement += "order by d.departmentnumber ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setLong(2, deliveryPointID);
			int index = 1;
			Department d = null;
			rs = stmt.executeQuery();
			while(rs.next()){
				// The list is created on the first row, so no matching departments yields null
				// rather than an empty list.
				if (departments == null) {
					departments = new ArrayList();
				}
				index = 1;
				d = new Department(rs.getLong(index++));
				d.setNumber(rs.getLong(index++));
				d.setDescription(rs.getString(index++));
				departments.add(d);
			}
		}catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}finally{

			DbUtils.close(rs, stmt);
		}
		return departments;
	}

	/**
	 * True when no other distribution point of the same customer uses the barcode;
	 * distributionpointID excludes the point being edited. Example: a count of 0 gives true and 1
	 * gives false. Returns false if an error was handled.
	 */
	public boolean isBarcodeUniquePerCustomer(long customerID, String barcode, long distributionpointID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement =
					 "SELECT COUNT(d.customer_id) FROM distributionpoint t JOIN department d ON t.department_id = d.department_id " +
					 "WHERE t.proofofvisitbarcode = ? AND d.customer_id = ?" +
					 "AND t.distributionpoint_id<> ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(1, barcode);
			stmt.setLong(2, customerID);
			stmt.setLong(3, distributionpointID);
			rs = stmt.executeQuery();
			rs.next();
			return rs.getLong(1)<1;
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {

			DbUtils.close(rs, stmt);
		}
		return false;
	}

	/**
	 * Builds the department overview query for customers grouped with customerNumber's customer:
	 * custType 2 groups through a shared debtor, 3 through a shared master account, and 1 through
	 * a common customer. With selectOnly it selects the listed columns and joins the default
	 * business unit. Without selectOnly it wraps the rows in an exists test that returns at most
	 * one row. The statement is returned open and the caller closes it; it is null if an error was
	 * handled.
	 */
	public PreparedStatement prepDepartmentOverviewStmt(long customerNumber, int custType, boolean selectOnly) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			String sqlStatement = " ";
			if (!selectOnly)
				sqlStatement += "select 1 from dual where exists ( ";
			if (custType == 2) {
				sqlStatement += "select " + (selectOnly ? " d.departmentnumber, d.description, b.code, d.department_id, c1.customer_id, b.businessunit_id, d.active, c1.customernumber, b.description " : " 1 ") +
						"  from department d, customer c, customer debt, customer c1" + (selectOnly ? ", businessunit b " : "") +
						" where c.debtor_id = debt.customer_id    and c1.debtor_id = debt.customer_id    and c1.customer_id = d.customer_id    and c.customernumber = ? " +
						(selectOnly ? "   and c1.defaultbusinessunit_id = b.businessunit_id " : "");
			}
			if (custType == 3) {
				sqlStatement += "select " + (selectOnly ? " d.departmentnumber, d.description, b.code, d.department_id, c1.customer_id, b.businessunit_id, d.active, c1.customernumber, b.description " : " 1 ") +
						"  from department d, customer c, customer ma, customer c1" + (selectOnly ? ", businessunit b " : "") +
						" where c.masteraccount_id = ma.customer_id    and c1.masteraccount_id = ma.customer_id    and c1.customer_id = d.customer_id    and c.customernumber = ? " +
						(selectOnly ? "   and c1.defaultbusinessunit_id = b.businessunit_id " : "");
			}
			// The common-customer case unions the common customer's own departments with those of
			// every customer sharing that common customer. The own departments are left out when
			// the common customer points to itself, because the second part already includes them.
			// This is why customerNumber is bound twice.
			if (custType == 1) {
				sqlStatement += " select " + (selectOnly ? " d.departmentnumber, d.description, b.code, d.department_id, coc.customer_id, b.businessunit_id, d.active, coc.customernumber, b.description " : " 1 ") +
						"  from department d, customer c, customer coc" + (selectOnly ? ", businessunit b " : "") +
						" where c.commoncustomer_id = coc.customer_id  " +
						"and coc.customer_id = d.customer_id    and c.customernumber = ?  " +
						"and (nvl(coc.commoncustomer_id, 0) = 0 or coc.commoncustomer_id <> coc.customer_id) " +
						(selectOnly ? "   and coc.defaultbusinessunit_id = b.businessunit_id " : "") +
						"union all " +
						"select " + (selectOnly ? " d.departmentnumber, d.description, b.code, d.department_id, c1.customer_id, b.businessunit_id, d.active, c1.customernumber, b.description " : " 1 ") +
						"  from department d, customer c, customer coc, customer c1" + (selectOnly ? ", businessunit b " : "") +
						" where c.commoncustomer_id = coc.customer_id    and c1.commoncustomer_id = coc.customer_id    and c1.customer_id = d.customer_id    and c.customernumber = ? " +
						(selectOnly ? "   and c1.defaultbusinessunit_id = b.businessunit_id " : "");
			}
			// Overview rows are ordered by department description, then customer number (select
			// positions 2 and 8).
			sqlStatement += (selectOnly ? " order by 2, 8  " : " ) ");
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// The bind count follows the branch: one slot for types 2 and 3, two for type 1.
			if (custType == 2) {
				stmt.setLong(index++, customerNumber);
			}
			if (custType == 3) {
				stmt.setLong(index++, customerNumber);
			}
			if (custType == 1) {
				stmt.setLong(index++, customerNumber);
				stmt.setLong(index++, customerNumber);
			}
		}catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		}
		return stmt;
	}

	/**
	 * Maps overview rows into Department objects whose Customer carries an id, a number and a
	 * default business unit with code and description. Columns are read by select position;
	 * position 4 is the department id. Returns null when there are no rows, when
	 * prepDepartmentOverviewStmt returned null, or after a handled error.
	 */
	public ArrayList getDepartmentOverview(long customerNumber, int custType) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList a = null;
		try {
			stmt = prepDepartmentOverviewStmt(customerNumber, custType, true);
			if (stmt == null)
				return null;
			rs = stmt.executeQuery();
			while (rs.next()) {
				Department dp = new Department(rs.getLong(4));
				dp.setNumber(rs.getLong(1));
				dp.setDescription(rs.getString(2));
				dp.setCustomer(new Customer(rs.getLong(5)));
				dp.getCustomer().setDefaultBU(new BusinessUnit(rs.getLong(6)));
				dp.getCustomer().getDefaultBU().setCode(rs.getString(3));
				dp.getCustomer().getDefaultBU().setDescription(rs.getString(9));
				dp.setActive("Y".equals(rs.getString(7)));
				dp.getCustomer().setNumber(rs.getLong(8));
				if (a == null)
					a = new ArrayList();
				a.add(dp);
			}
		}catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return a;
	}

	/**
	 * True when the overview query returns at least one row; it prepares the selecting form
	 * (selectOnly = true) and looks only at the first row.
	 */
	public boolean existsDepartmentOverview(long customerNumber, int custType) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = prepDepartmentOverviewStmt(customerNumber, custType, true);
			if (stmt == null)
				return false;
			rs = stmt.executeQuery();
			if (!rs.next())
				return false;
			return true;
		}catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}

	/**
	 * Returns the last visit of the distribution point as date, barcode and whether it was
	 * scanned or entered manually, or null if there is no visit.
	 */
	public String getLastVisitInformation(long distributionPointNo) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String proofOfVisit = null;
		try {
			String sqlStatement = "select visitdatetime, barcode, scanned " +
					"                    from proofofvisithistory pv " +
					"                    where pv.distributionpoint_link_id = ? " +
					"                     order by visitdatetime desc ";
			stmt = con.prepareStatement(sqlStatement);
			// The argument is matched against distributionpoint_link_id. Rows come newest first,
			// so only the latest visit is read.
			stmt.setLong(1, distributionPointNo);
			rs = stmt.executeQuery();
			String barcode= "";
			if(rs.next()){
				Timestamp visitDateTime = rs.getTimestamp(1);
				barcode = rs.getString(2);
				boolean scanned = "Y".equals(rs.getString(3));
				String scan = "";
				if(scanned){
					scan = getResourceBundle().getString("lblScanned_txt");
				}else{
					scan = getResourceBundle().getString("lblManual_txt");
				}
				// Result layout: the date and time as dd-MM-yyyy HH:mm, then the lblBarcode_txt
				// label, the barcode, and the scanned or manual label, separated by single spaces.
				SimpleDateFormat sdf_DateTime = new SimpleDateFormat("dd-MM-yyyy' 'HH':'mm");
				proofOfVisit =  sdf_DateTime.format(visitDateTime)+ " " + getResourceBundle().getString("lblBarcode_txt")+ " "+barcode+" "+scan; 
			}
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {

			DbUtils.close(rs, stmt);
		}
		return proofOfVisit;
	}



	/**
	 * Finds the customer's department by legacy code and loads it fully, or returns null when none
	 * matches. MIN resolves several matches to the lowest department_id.
	 */
	public Department getDepartmentByNumber(long customerID, String legacyDepartmentNumber) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Department dep = null;
		String sqlStatement = null;
		try {
			sqlStatement =
					" select MIN(d.department_id) from department d where d.customer_id = ? " +
							"and d.LEGACYDEPARTMENTCODE = ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			String hlp = legacyDepartmentNumber;
			// Codes whose trimmed length exceeds 12 are trimmed and cut to 12 characters, while
			// shorter ones are sent untrimmed. Example: " ABCDEFGHIJKLMNO " becomes
			// "ABCDEFGHIJKL", while " AB " is bound as is.
			if (hlp != null && hlp.trim().length() > 12)
				hlp = hlp.trim().substring(0, 12);
			stmt.setString(2, hlp);
			rs = stmt.executeQuery();
			if (rs.next()) {
				long id = rs.getLong(1);
				// MIN returns a single row even without matches, holding NULL, so wasNull rather
				// than rs.next() tells whether a department was found.
				if (!rs.wasNull()) {
					dep = new Department(id);
					loadInfo(dep);
				}
			}
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {

			DbUtils.close(rs, stmt);
		}
		return dep;
	}


	/**
	 * Lists departments of customers served by the session's current business unit, either as
	 * default business unit or as invoice business unit of a customer activity, ordered by
	 * customer number and department number. custMin and custMax limit the customer-number range
	 * only when neither is -1. valueSelected 1 keeps never-exported departments, and 2 also keeps
	 * those changed after their last export; other values apply no export filter.
	 */
	public ArrayList exportDepartmentsToProteus(long custMin, long custMax, int valueSelected) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList a = null;
		try  {
			String sqlStatement = "  select c.customer_id, c.customernumber, c.name, d.department_id, d.departmentnumber, d.exportdate, d.active, d.description  \n " +
					"      from customer c, department d    \n" +
					"       where  c.customer_id = d.customer_id and  \n" +
					"             ((c.defaultbusinessunit_id = ? ) or \n" +
					"               exists (select * from customeractivities ca where ca.customer_id = c.customer_id and ca.invoicebusinessunit_id = ?)) ";

			if (custMin != -1 && custMax != -1) {
				sqlStatement += " and c.customernumber >= ? and c.customernumber <= ? ";
			}

			// nvl maps a null export date to the same sentinel date the comparison uses, so null
			// and the sentinel both count as never exported.
			if (valueSelected == 1) {
				sqlStatement += " and nvl(d.exportdate, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy') ";
			}

			// exportdate < timestamp catches departments stamped after their export. The next
			// method sets both to the same instant, so a freshly exported department drops out
			// until its next change.
			if (valueSelected == 2) {
				sqlStatement += " and (nvl(d.exportdate, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy') or d.exportdate < d.timestamp ) ";
			}

			sqlStatement += " order by 2, 5 ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, getSession().getCurrentBusinessUnit().getID());
			stmt.setLong(2, getSession().getCurrentBusinessUnit().getID());


			if (custMin != -1 && custMax != -1) {
				stmt.setLong(3, custMin);
				stmt.setLong(4, custMax);
			}
			rs = stmt.executeQuery();
			a = new ArrayList<>(rs.getFetchSize());
			Department dept = null;
			while (rs.next()) {
				dept = new Department(rs.getLong(4));
				dept.setCustomer(new Customer(rs.getLong(1)));
				dept.getCustomer().setNumber(rs.getLong(2));
				dept.getCustomer().setName(rs.getString(3));
				dept.setNumber(rs.getLong(5));
				dept.setExportDate(rs.getDate(6));
				dept.setActive("Y".equals(rs.getString(7)));
				dept.setDescription(rs.getString(8));
				a.add(dept);
			}
		}catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}finally{

			DbUtils.close(rs, stmt);
		}
		return a;
	}

	/**
	 * Marks a department as exported: EXPORTDATE and TIMESTAMP get the same instant, and the user
	 * comes from the session's user profile rather than from getSysUserID.
	 */
	public void updateDeptForProteusExport(long depID) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		long sysUserID = getSession().getSysUserProfile().getID();
		Timestamp timeStamp = Timestamp.valueOf(LocalDateTime.now());

		try {
			String sqlStatement = "UPDATE DEPARTMENT SET EXPORTDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?  WHERE DEPARTMENT_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setTimestamp(index++,timeStamp);
			stmt.setLong(index++, sysUserID);
			stmt.setTimestamp(index++,timeStamp);
			stmt.setLong(index++, depID);
			stmt.executeUpdate();

		}catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}finally{

			DbUtils.close(stmt);
		}
	}

	/**
	 * Returns departments of customers tied to the plant through their default business unit or
	 * through a customer-activity processbusinessunit_id in that plant. All three slots get
	 * plantId. No ORDER BY is applied, and the Customer stubs carry only the number.
	 */
	public ArrayList getDepartmentsForExportToIndaut(long plantId) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = new ArrayList();
		Department dep = null;
		Customer cu = null;
		try {
			Connection con = Transaction.getConnection();
			String sqlStatement =
					"select dep.department_id, cu.customernumber, dep.departmentnumber, dep.description," + '\n' +
							"       dep.occupancy, dep.standardpackamount                                                               " + '\n' +
							"from   customer cu , department dep, businessunit dbu " + '\n' +
							"where cu.defaultbusinessunit_id = dbu.businessunit_id and " + '\n' +
							"( dbu.plant_id = ? " + '\n' +
							"or exists (select 1 " + '\n' +
							"          from customeractivities cua , businessunit buproc " + '\n' +
							"          where cua.processbusinessunit_id = buproc.businessunit_id " + '\n' +
							"          and cua.customer_id=cu.customer_id" + '\n' +
							"          and buproc.plant_id = ? )" + '\n' +
							"or exists (select 1 " + '\n' +
							"          from customeractivities cua , businessunit buinv " + '\n' +
							"          where cua.processbusinessunit_id = buinv.businessunit_id " + '\n' +
							"          and cua.customer_id=cu.customer_id" + '\n' +
							"          and buinv.plant_id = ? )) " + '\n' +
							"and dep.customer_id = cu.customer_id";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, plantId);
			stmt.setLong(2, plantId);
			stmt.setLong(3, plantId);
			int idx;
			rs = stmt.executeQuery();
			while (rs.next()) {
				idx = 1;
				dep = new Department(rs.getLong(idx++));
				cu = new Customer();
				cu.setNumber(rs.getLong(idx++));
				dep.setCustomer(cu);
				dep.setNumber(rs.getLong(idx++));
				dep.setDescription(rs.getString(idx++));
				dep.setOccupancy(rs.getShort(idx++));
				dep.setStandardPackAmount("Y".equals(rs.getString(idx++)));
				al.add(dep);
			}
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * Returns one row per active department and scheduled distribution point of a stock count
	 * schedule, where the point has a product list and an internet order with at least one line on
	 * orderdate. A positive webUserID limits the rows to the user's assigned departments for the
	 * customer; otherwise rows are kept only when that id has no department assignments for the
	 * customer. Rows are ordered by count sequence, then distribution point number.
	 */
	public ArrayList<DepartmentStockForWeb> getDepartmentsForWebStockCount(final long stockCountID, final long customerID, final long webUserID, final java.sql.Date orderdate) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<DepartmentStockForWeb> al = new ArrayList<>();
		try {
			Connection con = Transaction.getConnection();

			String sqlStatement =
					"select dep.department_id," + '\n' +
							"       dp.distributionpoint_id," + '\n' +
							"       dep.departmentnumber," + '\n' +
							"       dep.description," + '\n' +
							"       dep.occupancy," + '\n' +
							"       dp.distributionpointnumber," + '\n' +
							"       dp.description," + '\n' +
							"       (select io.status" + '\n' +
							"          from internetorder io" + '\n' +
							"         where io.distributionpoint_link_id = dp.distributionpoint_id" + '\n' +
							"           and io.orderdate = ?) orderStatus, " + '\n' +
							"           scsd.countsequence " + '\n' +
							"  from department dep, stockcountscheduledist scsd, distributionpoint dp" + '\n' +
							" where dp.distributionpoint_id = scsd.distributionpoint_id" + '\n' +
							"   and dp.department_id = dep.department_id" + '\n' +

							"   and dep.active = 'Y'" + '\n' +
							"   and scsd.stockcountschedule_id = ?" + '\n' +
							"   and exists ( select 1 from internetorder io where io.orderdate = ?" + '\n' +
							"                and io.distributionpoint_link_id = dp.distributionpoint_id" + '\n' +
							"                 and exists (select 1 from internetorderline iol where iol.internetorder_id = io.internetorder_id))" + '\n' +
							"   and exists" + '\n' +
							"   (select 1" + '\n' +
							"          from productlistperdistribpoint plpd" + '\n' +
							"         where plpd.distributionpoint_id = dp.distributionpoint_id)" + '\n';
			if (webUserID > 0)
				sqlStatement +=
						"   and dep.department_id in" + '\n' +
								"       (select wud.department_id" + '\n' +
								"          from webuserdepartment wud, webusercustomer wuc" + '\n' +
								"         where wud.webusercustomer_id = wuc.webusercustomer_id" + '\n' +
								"           and wuc.webuser_id = ?" + '\n' +
								"           and wuc.customer_id = ?)" + '\n';
			else
				sqlStatement +=
						"   and not exists" + '\n' +
								" (select wud.department_id" + '\n' +
								"          from webuserdepartment wud, webusercustomer wuc" + '\n' +
								"         where wud.webusercustomer_id = wuc.webusercustomer_id" + '\n' +
								"           and wuc.webuser_id = ?" + '\n' +
								"           and wuc.customer_id = ?)" + '\n';
			sqlStatement += "      ORDER BY 9, 6";

			stmt = con.prepareStatement(sqlStatement);
			// Slots: orderdate for the status subquery, the schedule id, orderdate for the exists
			// test, then the web user and customer for the assignment clause in either branch.
			stmt.setDate(1, orderdate);
			stmt.setLong(2, stockCountID);
			stmt.setDate(3, orderdate);
			stmt.setLong(4, webUserID);
			stmt.setLong(5, customerID);
			rs = stmt.executeQuery();
			int idx;
			// ID is a running row number starting at 1, not a database id.
			int ID = 1;
			while (rs.next()) {
				idx = 1;
				DepartmentStockForWeb dep = new DepartmentStockForWeb();
				dep.setID(ID++);
				dep.setDepartmentID(rs.getLong(idx++));
				dep.setDistributionPointID(rs.getLong(idx++));
				dep.setDepartmentNumber(rs.getLong(idx++));
				dep.setDepartmentDescription(rs.getString(idx++));
				dep.setOccupancy(rs.getInt(idx++));
				dep.setDistributionNumber(rs.getLong(idx++));
				dep.setDistributionDescription(rs.getString(idx++));
				// A NULL status, meaning the scalar subquery found no order, leaves the status and
				// description unset. Otherwise the description comes from the web resource bundle
				// key internetOrderStatus_ plus the status, for example internetOrderStatus_2.
				int sta = rs.getInt(idx++);
				if(rs.wasNull())
					sta = -1;
				else
				{
					dep.setStatus(sta);
					dep.setStatusDescription(getResourceBundle("WebApplicationResources_Res").getString("internetOrderStatus_" + sta));
				}
				al.add(dep);
			}
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {

			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * Returns the login name of an active web user of the customer who would see only this active
	 * department, or null. With exactly one active department, the user must be assigned to it or
	 * have no department assignments. With several, the user must have exactly one assigned active
	 * department and no assignment other than this one. Row order is unspecified, so with several
	 * matches any one name can come back.
	 */
	public String existsDepartmentsForWebUsers(long customerID, long departmentID)
			throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			Connection con = Transaction.getConnection();
			String sqlStatement ="select wu.loginname" + '\n'+
					"from webusercustomer wcu, department dpt, webuser wu " + '\n' +
					"where dpt.customer_id = wcu.customer_id" + '\n' +
					"and wu.webuser_id = wcu.webuser_id" + '\n' +
					"and dpt.active = 'Y'" + '\n' +
					"and wu.active = 'Y'" + '\n' +
					"and wcu.customer_id = ?" + '\n' +

					"and dpt.department_id = ?" + '\n' +
					"and (" + '\n' +
					"      (" + '\n' +
					"      ((select count(*)" + '\n' +
					"          from department d" + '\n' +
					"         where d.customer_id = ?" + '\n' +
					"           and d.active = 'Y') = 1)" + '\n' +
					"       and" + '\n' +
					"       ((dpt.department_id in (select wd.department_id" + '\n' +
					"                                from webusercustomer wc, webuserdepartment wd" + '\n' +

					"                               where wd.webusercustomer_id = wc.webusercustomer_id" + '\n' +
					"                                 and wc.customer_id = ?" + '\n' +
					"                                 and wd.department_id = ?" + '\n' +
					"                                 and wc.webuser_id = wcu.webuser_id))" + '\n' +
					"         or  (not exists (select 1" + '\n' +
					"                            from webusercustomer wc, webuserdepartment wd" + '\n' +
					"                           where wd.webusercustomer_id = wc.webusercustomer_id" + '\n' +
					"                             and wc.customer_id = ?" + '\n' +
					"                             and wc.webuser_id = wcu.webuser_id)))" + '\n' +
					"      )" + '\n' +
					"    or" + '\n' +
					"      (" + '\n' +
					"      ((select count(*)" + '\n' +
					"          from department d" + '\n' +
					"         where d.customer_id = ?" + '\n' +
					"           and d.active = 'Y') > 1)" + '\n' +
					"       and" + '\n' +
					"      ((select count(*)" + '\n' +
					"          from webusercustomer wc, webuserdepartment wd, department dp" + '\n' +
					"         where wd.webusercustomer_id = wc.webusercustomer_id" + '\n' +
					"           and dp.department_id = wd.department_id" + '\n' +
					"           and wc.customer_id = ?" + '\n' +
					"           and wc.webuser_id = wcu.webuser_id" + '\n' +
					"           and dp.active = 'Y') = 1)" + '\n' +
					"       and not exists          (select 1" + '\n' +
					"           from webusercustomer wc, webuserdepartment wd" + '\n' +
					"          where wd.webusercustomer_id = wc.webusercustomer_id" + '\n' +
					"           and wc.customer_id = ?" + '\n' +
					"           and wd.department_id <> ?" + '\n' +
					"           and wc.webuser_id = wcu.webuser_id" + '\n' +
					"         )" + '\n' +
					"      )" + '\n' +
					"    )" + '\n';
			stmt = con.prepareStatement(sqlStatement);

			// Ten slots in SQL order: customer and department for the outer filter; customer for
			// the one-department count; customer, department and customer for the first case's
			// assignment checks; customer for the several-department count; then customer,
			// customer and department for the second case.
			int idx = 1;
			stmt.setLong(idx++, customerID);
			stmt.setLong(idx++, departmentID);

			stmt.setLong(idx++, customerID);

			stmt.setLong(idx++, customerID);
			stmt.setLong(idx++, departmentID);
			stmt.setLong(idx++, customerID);

			stmt.setLong(idx++, customerID);
			stmt.setLong(idx++, customerID);
			stmt.setLong(idx++, customerID);
			stmt.setLong(idx++, departmentID);
			rs = stmt.executeQuery();
			if (!rs.next())
				return null;
			return rs.getString(1);
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {

			DbUtils.close(rs, stmt);
		}
		return null;
	}
	
	/**
	 * Returns the customer's departments that are active or have any room, active or not, ordered
	 * by description; all of them share one Customer stub.
	 */
	public ArrayList getDepartmentsWithRooms(long customerID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = new ArrayList();
		Department dep = null;
		Customer cu = new Customer(customerID);
		try {
			Connection con = Transaction.getConnection();
			String sqlStatement =
					"select distinct dep.department_id,dep.departmentnumber,dep.description,dep.active " + '\n' +
							"from department dep" + '\n' +
							"where  dep.customer_id = ?" + '\n' +
							"and (dep.active='Y' or exists (select 1 from departmentroom dproom where dep.department_id = dproom.department_id ))" + '\n' +
							"order by dep.description";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			int idx;
			rs = stmt.executeQuery();
			while (rs.next()) {
				idx = 1;
				dep = new Department(rs.getLong(idx++));
				dep.setCustomer(cu);
				dep.setNumber(rs.getLong(idx++));
				dep.setDescription(rs.getString(idx++));
				dep.setActive("Y".equals(rs.getString(idx++)));
				al.add(dep);
			}
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {

			DbUtils.close(rs, stmt);
		}
		return al;
	}


	/**
	 * Returns the customer's departments with at least one active room; active = true also
	 * requires the department itself to be active.
	 */
	public ArrayList getDepartmentsWithActiveRooms(long customerID, boolean active) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = new ArrayList();
		Department dep = null;
		Customer cu = new Customer(customerID);
		try {
			Connection con = Transaction.getConnection();
			String sqlStatement =
					"select distinct dep.department_id,dep.departmentnumber,dep.description,dep.active " + '\n' +
							"from department dep" + '\n' +
							"where  dep.customer_id = ?" + '\n' +
							(active ? " and dep.active='Y'\n" : "") +
							"and  exists (select 1 from departmentroom dproom where dep.department_id = dproom.department_id and dproom.active='Y')" + '\n' +
							"order by dep.description";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			int idx;
			rs = stmt.executeQuery();
			while (rs.next()) {
				idx = 1;
				dep = new Department(rs.getLong(idx++));
				dep.setCustomer(cu);
				dep.setNumber(rs.getLong(idx++));
				dep.setDescription(rs.getString(idx++));
				dep.setActive("Y".equals(rs.getString(idx++)));
				al.add(dep);
			}
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {

			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * Returns the customer's departments that have rooms; a positive webUserID restricts them to
	 * the user's assigned departments. Unlike the cost-center queries, a user without assignments
	 * sees nothing here, because the IN subquery then returns no rows.
	 */
	public ArrayList<Department> getAllDepartmentsForPwbWeb(long customerID, final long webUserID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Department> al = new ArrayList<>();
		try {
			Connection con = Transaction.getConnection();
			String sqlStatement =
					" SELECT d.department_id, d.departmentnumber, d.description " + '\n' +
							" FROM department d " + '\n' +
							" WHERE d.customer_id = ? " + '\n' +
							(webUserID > 0 ?
									"      AND d.department_id IN " + '\n' +
											"          (SELECT wd.department_id from webuserdepartment wd, webusercustomer wc \n" +
											"           WHERE wd.webusercustomer_id = wc.webusercustomer_id \n" +
											"                 AND wc.webuser_id = ? \n" +
											"                 AND wc.customer_id = ?) " + '\n'
									: " ") +
							"      AND EXISTS (SELECT 1 FROM departmentroom dr WHERE dr.department_id = d.department_id) " +
							'\n' +
							" ORDER BY d.departmentnumber ";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, customerID);
			// The two extra slots are bound only when the web-user clause was added, keeping the
			// bind order in step with the text.
			if (webUserID > 0) {
				stmt.setLong(idx++, webUserID);
				stmt.setLong(idx++, customerID);
			}
			Department dep = null;
			rs = stmt.executeQuery();
			while (rs.next()) {
				idx = 1;
				dep = new Department(rs.getLong(idx++));
				dep.setNumber(rs.getLong(idx++));
				dep.setDescription(rs.getString(idx++));
				al.add(dep);
			}
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {

			DbUtils.close(rs, stmt);
		}
		return al;
	}


	/**
	 * Returns the customer's active departments with an active distribution point on the cost
	 * center that are visible to the web user. If the user has department assignments for the
	 * customer, only those count; otherwise all departments do. All results share one Customer
	 * stub, and no ORDER BY is applied.
	 */
	public ArrayList<Department> getDepartmentsByCostCenter(long customerID, long costcenterID, long webUserID ) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = new ArrayList();
		Department dep = null;
		Customer cu = new Customer(customerID);
		try {
			Connection con = Transaction.getConnection();
			String sqlStatement ="select dpt.department_id, dpt.departmentnumber, dpt.description, dpt.active" + '\n' +
					"  from department dpt" + '\n' +
					" where dpt.active = 'Y'" + '\n' +
					"   and dpt.customer_id = ?" + '\n' +
					"   and ((dpt.department_id in" + '\n' +
					"       (select wd.department_id" + '\n' +
					"            from webusercustomer wc, webuserdepartment wd" + '\n' +
					"           where wd.webusercustomer_id = wc.webusercustomer_id" + '\n' +
					"             and wc.customer_id = ?" + '\n' +
					"             and wc.webuser_id = ?)) or" + '\n' +
					"       (not exists (select 1" + '\n' +
					"                       from webusercustomer wc, webuserdepartment wd" + '\n' +
					"                      where wd.webusercustomer_id = wc.webusercustomer_id" + '\n' +
					"                        and wc.customer_id = ?" + '\n' +
					"                        and wc.webuser_id = ?)))" + '\n' +
					"   and exists (select 1" + '\n' +
					"          from distributionpoint dp" + '\n' +
					"         where dp.department_id = dpt.department_id" + '\n' +
					"           and dp.active = 'Y' and dp.costcenter_id = ?)" + '\n';
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setLong(2, customerID);
			stmt.setLong(3, webUserID);
			stmt.setLong(4, customerID);
			stmt.setLong(5, webUserID);
			stmt.setLong(6, costcenterID);

			int idx;
			rs = stmt.executeQuery();
			while (rs.next()) {
				idx = 1;
				dep = new Department(rs.getLong(idx++));
				dep.setCustomer(cu);
				dep.setNumber(rs.getLong(idx++));
				dep.setDescription(rs.getString(idx++));
				dep.setActive("Y".equals(rs.getString(idx++)));
				al.add(dep);
			}
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {

			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * Same visibility rule and cost-center condition as getDepartmentsByCostCenter, but the user
	 * must also be linked to the customer through webusercustomer. DISTINCT collapses several
	 * points per department.
	 */
	public ArrayList<Department> getDepartmentsByCostCenterForWeb(long customerID, long webUserID, long costcenterID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Department> al = new ArrayList<>();
		try {
			Connection con = Transaction.getConnection();
			String sqlStatement ="select distinct dpt.department_id, dpt.departmentnumber, dpt.description" + '\n' +
					"  from distributionpoint dp, webusercustomer wuc, department dpt, costcenter cc" + '\n' +
					" where dpt.customer_id = wuc.customer_id" + '\n' +
					"   and dp.department_id = dpt.department_id" + '\n' +
					"   and cc.costcenter_id = dp.costcenter_id" + '\n' +
					"   and dpt.active = 'Y'" + '\n' +
					"   and dp.active = 'Y'" + '\n' +
					"   and wuc.customer_id = ?" + '\n' +
					"   and wuc.webuser_id = ?" + '\n' +
					"   and cc.costcenter_id = ?" + '\n' +
					"   and ((dpt.department_id in" + '\n' +
					"       (select wd.department_id" + '\n' +
					"            from webusercustomer wc, webuserdepartment wd" + '\n' +
					"           where wd.webusercustomer_id = wc.webusercustomer_id" + '\n' +
					"             and wc.customer_id = ?" + '\n' +
					"             and wc.webuser_id = ?))" + '\n' +
					"   or  (not exists (select 1" + '\n' +
					"                      from webusercustomer wc, webuserdepartment wd" + '\n' +
					"                     where wd.webusercustomer_id = wc.webusercustomer_id" + '\n' +
					"                       and wc.customer_id = ?" + '\n' +
					"                       and wc.webuser_id = ?)))";

			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, customerID);
			stmt.setLong(idx++, webUserID);
			stmt.setLong(idx++, costcenterID);
			stmt.setLong(idx++, customerID);
			stmt.setLong(idx++, webUserID);
			stmt.setLong(idx++, customerID);
			stmt.setLong(idx++, webUserID);

			Department dep = null;
			rs = stmt.executeQuery();
			while (rs.next()) {
				idx = 1;
				dep = new Department(rs.getLong(idx++));
				dep.setNumber(rs.getLong(idx++));
				dep.setDescription(rs.getString(idx++));
				al.add(dep);
			}
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally { DbUtils.close(rs, stmt); }
		return al;
	}

	/**
	 * Returns the distribution points of active departments with product lists for the customer,
	 * visible to the web user by the assignment rule, ordered by department number and point
	 * number. With webOrderID > -1, three counts per point feed setDepartmentStatus; otherwise
	 * every row gets status 1. webOrderStatus 1 also limits the rows to points that have lines in
	 * the web order.
	 */
	public ArrayList<DepartmentStockForWeb> getDepartmentsForWebOrderByDate(
			long customerID, long webUserID, long webOrderID, int webOrderStatus) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<DepartmentStockForWeb> al = new ArrayList<>();

		// Packing-note status ids are looked up from the application cache for the session locale
		// and written into the SQL as numbers.
		final long statusProcessed = appServerCache.getStatusID("PN", "30",
				getSession().getLocale());
		final long statusCancelled = appServerCache.getStatusID("PN", "40",
				getSession().getLocale());
		try {
			Connection con = Transaction.getConnection();
			String sqlStatement =
					"select DEP.DEPARTMENT_ID," + '\n' +
							"       DP.DISTRIBUTIONPOINT_ID," + '\n' +
							"       DEP.DEPARTMENTNUMBER," + '\n' +
							"       DEP.DESCRIPTION," + '\n' +
							"       DP.DISTRIBUTIONPOINTNUMBER," + '\n' +
							"       DP.DESCRIPTION" + '\n';
			// Counts per point: order lines with an ordered quantity above 0; lines whose packing
			// note is in neither status above; and lines whose packing note has statusProcessed.
			// Each count binds webOrderID once.
			if (webOrderID > -1) {
				sqlStatement +=
						",    (select count(1)" + '\n' +
								"          from WEBORDERLINE WL" + '\n' +
								"          where WL.WEBORDER_ID = ?" + '\n' +
								"          and WL.QUANTITYORDERED > 0" + '\n' +
								"          and WL.DISTRIBUTIONPOINT_LINK_ID = DP.DISTRIBUTIONPOINT_ID)," + '\n' +
								"       (select count(1)" + '\n' +

								"          from WEBORDERLINE WL, DELIVERYVARIATIONS DV, PACKINGNOTE PN" + '\n' +
								"         where DV.WEBORDERLINE_ID = WL.WEBORDERLINE_ID" + '\n' +
								"           and WL.WEBORDER_ID = ?" + '\n' +
								"           and PN.PACKINGNOTE_ID = DV.PACKINGNOTE_ID" + '\n' +
								"           and WL.DISTRIBUTIONPOINT_LINK_ID = DP.DISTRIBUTIONPOINT_ID" + '\n' +
								"           and PN.STATUS_ID not in (" + statusProcessed + ", " + statusCancelled + ")),"
								+ '\n' +
								"       (select count(1)" + '\n' +
								"          from WEBORDERLINE WL, DELIVERYVARIATIONS DV, PACKINGNOTE PN" + '\n' +
								"         where DV.WEBORDERLINE_ID = WL.WEBORDERLINE_ID" + '\n' +
								"           and WL.WEBORDER_ID = ?" + '\n' +
								"           and PN.PACKINGNOTE_ID = DV.PACKINGNOTE_ID" + '\n' +
								"           and WL.DISTRIBUTIONPOINT_LINK_ID = DP.DISTRIBUTIONPOINT_ID" + '\n' +
								"           and PN.STATUS_ID = " + statusProcessed + ")" + '\n';
			}
			sqlStatement +=
					"  from DEPARTMENT DEP, DISTRIBUTIONPOINT DP" + '\n' +
							"  where DP.DEPARTMENT_ID = DEP.DEPARTMENT_ID" + '\n' +
							"   and DEP.ACTIVE = 'Y'" + '\n' +
							"   and DP.ACTIVE = 'Y'" + '\n' +
							"   and (not exists (select WUD.DEPARTMENT_ID" + '\n' +
							"                      from WEBUSERDEPARTMENT WUD, WEBUSERCUSTOMER WUC" + '\n' +
							"                     where WUD.WEBUSERCUSTOMER_ID = WUC.WEBUSERCUSTOMER_ID" + '\n' +
							"                       and WUC.WEBUSER_ID = ?" + '\n' +
							"                       and WUC.CUSTOMER_ID = ?) " + '\n' +
							"        or DEP.DEPARTMENT_ID in" + '\n' +
							"        (select WUD.DEPARTMENT_ID" + '\n' +
							"                      from WEBUSERDEPARTMENT WUD, WEBUSERCUSTOMER WUC" + '\n' +
							"                     where WUD.WEBUSERCUSTOMER_ID = WUC.WEBUSERCUSTOMER_ID" + '\n' +
							"                       and WUC.WEBUSER_ID = ?" + '\n' +
							"                       and WUC.CUSTOMER_ID = ?))" + '\n' +
							"   and exists" + '\n' +
							"   (select 1 " + '\n' +
							"          from PRODUCTLISTPERDISTRIBPOINT PLPD" + '\n' +
							"         where PLPD.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID)" + '\n' +
							"   and DEP.CUSTOMER_ID = ?" + '\n';

			if (webOrderStatus == 1)
				sqlStatement += "  and DP.DISTRIBUTIONPOINT_ID in (select WOL.DISTRIBUTIONPOINT_LINK_ID from WEBORDERLINE WOL " +
						"  where WOL.DISTRIBUTIONPOINT_LINK_ID = DP.DISTRIBUTIONPOINT_ID and WOL.WEBORDER_ID = ?) ";
			sqlStatement += "   order by DEP.DEPARTMENTNUMBER,DP.DISTRIBUTIONPOINTNUMBER";

			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			// Slot order: the three webOrderID counts when present, web user and customer twice
			// for the visibility clause, the customer filter, then webOrderID again for the
			// status-1 filter.
			if (webOrderID > -1) {
				stmt.setLong(idx++, webOrderID);
				stmt.setLong(idx++, webOrderID);
				stmt.setLong(idx++, webOrderID);
			}
			stmt.setLong(idx++, webUserID);
			stmt.setLong(idx++, customerID);
			stmt.setLong(idx++, webUserID);
			stmt.setLong(idx++, customerID);
			stmt.setLong(idx++, customerID);
			if (webOrderStatus == 1)
				stmt.setLong(idx++, webOrderID);

			rs = stmt.executeQuery();
			// Running row number from 1, used as the object id rather than a department id.
			int departmentId = 1;
			while (rs.next()) {
				idx = 1;
				DepartmentStockForWeb dep = new DepartmentStockForWeb();
				dep.setID(departmentId++);
				dep.setDepartmentID(rs.getLong(idx++));
				dep.setDistributionPointID(rs.getLong(idx++));
				dep.setDepartmentNumber(rs.getLong(idx++));
				dep.setDepartmentDescription(rs.getString(idx++));
				dep.setDistributionNumber(rs.getLong(idx++));
				dep.setDistributionDescription(rs.getString(idx++));
				if (webOrderID > -1) {
					final boolean existsWOL = rs.getInt(idx++) > 0;
					final boolean isPackingStarted = rs.getInt(idx++) > 0;
					final boolean isPackingCompleted = rs.getInt(idx++) > 0;
					setDepartmentStatus(webOrderStatus, dep, existsWOL, isPackingStarted, isPackingCompleted);
				}
				else
					dep.setStatus(1);
				
				al.add(dep);
				
				
			}
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally { DbUtils.close(rs, stmt); }
		return al;
	}

	/**
	 * For other order states the packing counts decide. Any unfinished packing note gives 4 even
	 * when processed notes also exist; otherwise a processed note gives 5, and 3 means neither.
	 * Example: state 3 with no open note and one processed note gives 5.
	 */
	private void setDepartmentStatus(int webOrderStatus, DepartmentStockForWeb dep,
			final boolean existsWOL, final boolean isPackingStarted, final boolean isPackingCompleted) {
		// order states 0 and 5 only distinguish whether the department has order lines
		if ((webOrderStatus == 0) || (webOrderStatus == 5))
			dep.setStatus(existsWOL ? 2 : 1);
		else if (isPackingStarted)
			dep.setStatus(4);
		else
			dep.setStatus(isPackingCompleted ? 5 : 3);
	}

	/**
	 * Resolves departmentDetails to a department of the customer: text that parses as a long is
	 * matched against the department number, and other text against the description. Several
	 * matches give the lowest id. Only an unmatched description falls back to the customer's
	 * lowest-id department; an unmatched number returns null.
	 */
	public Department getDepartmentByNumberForGD(
			final long customerID, String departmentDetails) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Department dep = null;
		String sqlStatement = null;
		long departmentNO = -1;
		try {
			try{
				// Long.parseLong decides the mode: "12" searches for department number 12, while
				// "Kitchen" or "12a" search the description.
				departmentNO = Long.parseLong(departmentDetails);
				sqlStatement = " select MIN(d.department_id) from department d where d.customer_id = ? " +
						"and d.departmentnumber = ? ";
			}catch (NumberFormatException nfe){
				departmentNO = -1;
				sqlStatement = " select MIN(d.department_id) from department d where d.customer_id = ? " +
						"and d.description = ? ";
			}
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			
			if(departmentNO != -1)
				stmt.setLong(2, departmentNO);
			else
				stmt.setString(2, departmentDetails);
			
			rs = stmt.executeQuery();
			if (rs.next()) {
				long id = rs.getLong(1);
				if (!rs.wasNull()) {
					dep = new Department(id);
					loadInfo(dep);
				}else if (departmentNO == -1){
					rs.close();
					stmt.close();
					sqlStatement = " select MIN(d.department_id) from department d where d.customer_id = ?";
					stmt = con.prepareStatement(sqlStatement);
					stmt.setLong(1, customerID);
					rs = stmt.executeQuery();
					if (rs.next()) {
						id = rs.getLong(1);
						if (!rs.wasNull()) {
							dep = new Department(id);
							loadInfo(dep);
						}
					}
				}
			}
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {

			DbUtils.close(rs, stmt);
		}
		return dep;
	}

	/**
	 * False both for a missing department and for any flag other than Y.
	 */
	public boolean isDeliveryNoteEmail(final long departmentID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		try {
			Connection con = Transaction.getConnection();
			sqlStatement = "select dp.delnotetoemail" + '\n' +
					"from department dp" + '\n' +
					"where dp.department_id = ?";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, departmentID);
			rs = stmt.executeQuery();
			if (!rs.next())
				return false;
			int idx = 1;
			return "Y".equals(rs.getString(idx++));
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}

	/**
	 * Maps a visible-column index of dynamicGetCollection to its select expression; the column
	 * flags there are read in this index order. Indexes 21 to 27 each yield 1 when the customer
	 * has that DAY_ID (1 to 7) as a delivery day of merchandise type 1 or 2 and the department has
	 * no DELIVERYDAY exclusion for it; otherwise they yield NULL.
	 */
	@Override
	public String getDBColumnNameByIndex(int index) {
		switch(index){
		case 0 : return "chain.code";
		case 1 : return "bu.code";
		case 2 : return "c.name";
		case 3 : return "c.customernumber";
		case 4 : return "dep.departmentnumber";
		case 5 : return "dep.description";
		case 6 : return "dp.distributionpointnumber";
		case 7 : return "dp.description";
		case 8 : return "delivp.code";
		case 9 : return "delivp.description";
		case 10 : return "a.street";
		case 11 : return "a.street2";
		case 12 : return "a.zipcode";
		case 13 : return "a.city";
		case 14 : return "cc.code";
		case 15 : return "cc.description";
		case 16 : return "cc.ponumber";
		case 17 : return "bu.description";
		case 18 : return "dep.systemuser_id";
		case 19 : return "dep.timestamp";
		case 20 : return "dep.occupancy";
		case 21 : return 	"(select min(1) from customerdeliveryday CCD\n" +
				"where CCD.Customer_ID = dep.Customer_ID\n" +
				"   and CCD.DAY_ID = 1\n" +
				"    and not exists (select 1 from DELIVERYDAY \n" +
				"                       where DEPARTMENT_ID = dep.department_id and ccd.DAY_ID = DELIVERYDAY.DAY_ID)" +
				"   and CCD.TypeOfMerchadise  in (1,2))";
		case 22 : return 	"(select min(1) from customerdeliveryday CCD\n" +
				"where CCD.Customer_ID = dep.Customer_ID\n" +
				"   and CCD.DAY_ID = 2\n" +
				"   and not exists (select 1 from DELIVERYDAY \n" +
				"                       where DEPARTMENT_ID = dep.department_id and ccd.DAY_ID = DELIVERYDAY.DAY_ID)" +
				"   and CCD.TypeOfMerchadise  in (1,2))";
		case 23 : return 	"(select min(1) from customerdeliveryday CCD\n" +
				"where CCD.Customer_ID = dep.Customer_ID\n" +
				"   and CCD.DAY_ID = 3\n" +
				"   and not exists (select 1 from DELIVERYDAY \n" +
				"                       where DEPARTMENT_ID = dep.department_id and ccd.DAY_ID = DELIVERYDAY.DAY_ID)" +
				"   and CCD.TypeOfMerchadise  in (1,2))";
		case 24 : return 	"(select min(1) from customerdeliveryday CCD\n" +
				"where CCD.Customer_ID = dep.Customer_ID\n" +
				"   and CCD.DAY_ID = 4\n" +
				"   and not exists (select 1 from DELIVERYDAY \n" +
				"                       where DEPARTMENT_ID = dep.department_id and ccd.DAY_ID = DELIVERYDAY.DAY_ID)" +
				"   and CCD.TypeOfMerchadise  in (1,2))";
		case 25 : return 	"(select min(1) from customerdeliveryday CCD\n" +
				"where CCD.Customer_ID = dep.Customer_ID\n" +
				"   and CCD.DAY_ID = 5\n" +
				"   and not exists (select 1 from DELIVERYDAY \n" +
				"                       where DEPARTMENT_ID = dep.department_id and ccd.DAY_ID = DELIVERYDAY.DAY_ID)" +
				"   and CCD.TypeOfMerchadise  in (1,2))";
		case 26 : return 	"(select min(1) from customerdeliveryday CCD\n" +
				"where CCD.Customer_ID = dep.Customer_ID\n" +
				"   and CCD.DAY_ID = 6\n" +
				"   and not exists (select 1 from DELIVERYDAY \n" +
				"                       where DEPARTMENT_ID = dep.department_id and ccd.DAY_ID = DELIVERYDAY.DAY_ID)" +
				"   and CCD.TypeOfMerchadise  in (1,2))";
		case 27 : return 	"(select min(1) from customerdeliveryday CCD\n" +
				"where CCD.Customer_ID = dep.Customer_ID\n" +
				"   and CCD.DAY_ID = 7\n" +
				"   and not exists (select 1 from DELIVERYDAY \n" +
				"                       where DEPARTMENT_ID = dep.department_id and ccd.DAY_ID = DELIVERYDAY.DAY_ID)" +
				"   and CCD.TypeOfMerchadise  in (1,2))";

		}
		// Unknown indexes yield an empty expression.
		return "";
	}

	/**
	 * Dynamic search over departments joined with customer, business unit, chain, distribution
	 * points, delivery points, standard deliveries, cost centers and addresses. The visible
	 * columns come from sc, and persistenceDelegateHelper.prepareDynamicSql builds the final SQL
	 * text. Each row carries its standard delivery id as the dummy distribution point id. In count
	 * mode the result is a one-element list holding the count.
	 */
	@Override
	public List dynamicGetCollection(final SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		Department department = new Department();
		try {
			// Fixed joins: each row needs a customer with a default business unit, a distribution
			// point with a standard delivery, a cost center, and a delivery point with an address;
			// chain is the only outer join. The two WHERE builders extend the trailing text.
			String sqlStatement = " from department dep, businessunit bu, customer c " +
					" left outer join chain  on  chain.chain_id = c.chain_id , costcenter cc, distributionpoint dp, deliverypoint delivp, standarddelivery sd , address a \n" +
					"where dep.customer_id = c.customer_id\n"+
					"and c.defaultbusinessunit_id = bu.businessunit_id and sd.distributionpoint_id = dp.distributionpoint_id and cc.costcenter_id = dp.costcenter_id and dp.department_id = dep.department_id and a.address_id = delivp.deliveryaddress_id and delivp.deliverypoint_id = dp.deliverypoint_id ";
			// getSQLWhereForDynamicCollections must run before getSQLWhere, because it removes the
			// SRCH_ conditions from sc and writes them inline; getSQLWhere then works on what
			// remains.
			String whereClauseDynamic = getSQLWhereForDynamicCollections(sc);
			String whereClause = getSQLWhere(sc);
			sqlStatement+=  whereClauseDynamic+  (whereClause != null ? " and "+ whereClause : "");
			// 28 flags, one per index of getDBColumnNameByIndex.
			boolean[] columns = getVisibleColumns(sc, 28);
			boolean[] extraColumns = getVisibleAdditionalColumns(sc);
			// Read first in every row: department id, standard delivery id, customer id, customer
			// active flag and inactive date.
			String sqlFixedColumns = "dep.department_id, sd.standarddelivery_id, c.customer_id , c.active, c.dateinactive ";
			String sqlToExecute = persistenceDelegateHelper.prepareDynamicSql(sc, sqlStatement, sqlFixedColumns, "dep.department_id", this);
			stmt = con.prepareStatement(sqlToExecute);
			// Bind variables of getSQLWhere start at slot 1, since the dynamic part is written
			// inline.
			if(whereClause!=null)
				doBindVariables(1, stmt, sc);
			doBindRowLoadVariables(stmt, sc);
			rs = stmt.executeQuery();
			al = new ArrayList(rs.getFetchSize());

			// In count mode the first row's value is returned as the only element, and no rows are
			// mapped.
			if (isCountSelect(sc) && rs.next())
			{
				al.add(Long.valueOf(rs.getLong(1)));
				return al;
			}
			while (rs.next()) {
				int idx = 1;
				// idx advances once per selected column, so the order of these reads must match
				// the column order the SQL was built with: fixed columns, then the three extra
				// keys, then visible columns by index.
				long id = rs.getLong(idx++);
				department = new Department(id);
				department.setDummyDistributionPointID(rs.getLong(idx++));
				department.setCustomer(new Customer(rs.getLong(idx++)));
				department.getCustomer().setActive("Y".equals(rs.getString(idx++)));
				department.getCustomer().setDateInactive(rs.getDate(idx++));
				// The extra keys create the objects that later columns fill: the business unit for
				// columns 1 and 17, the address for 10 to 13, and the cost center for 14 to 16.
				if(extraColumns[0])
					department.getCustomer().setDefaultBU(new BusinessUnit(rs.getLong(idx++)));
				if (extraColumns[1])
					department.setDeliveryPointAddress(new Address(rs.getLong(idx++)));
				if (extraColumns[2])
					department.setCostCenter(new CostCenter(rs.getLong(idx++)));
				ArrayList allDays = new ArrayList();
				department.setAllDeliveryDays(allDays);
				int dayID = 0;
				// A NULL chain code leaves the customer without a Chain.
				if (columns[0]) {
					String chain = rs.getString(idx++);
					if (!rs.wasNull()) {
						Chain ch = new Chain();
						ch.setCode(chain);
						department.getCustomer().setChain(ch);
					}
				}
				if (columns[1])
					department.getCustomer().getDefaultBU().setCode(rs.getString(idx++));
				if (columns[2])
					department.getCustomer().setName(rs.getString(idx++));
				if (columns[3])
					department.getCustomer().setNumber(rs.getLong(idx++));
				if (columns[4])
					department.setNumber(rs.getLong(idx++));
				if (columns[5])
					department.setDescription(rs.getString(idx++));
				if (columns[6]){
					department.setConsumptionPointNumber(rs.getLong(idx++));
				}
				if (columns[7]){
					department.setConsumptionPointDesc(rs.getString(idx++));
				}
				if (columns[8]){
					department.setDeliveryPointCode(rs.getString(idx++));
				}
				if (columns[9]){
					department.setDeliveryPointDesc(rs.getString(idx++));

				}
				if (columns[10]){
					department.getDeliveryPointAddress().setStreet(rs.getString(idx++));
				}
				if (columns[11]){
					department.getDeliveryPointAddress().setStreet2(rs.getString(idx++));
				}
				if (columns[12]){
					department.getDeliveryPointAddress().setZipCode(rs.getString(idx++));
				}
				if (columns[13]){
					department.getDeliveryPointAddress().setCity(rs.getString(idx++));
				}
				if (columns[14]){
					department.getCostCenter().setCode(rs.getString(idx++));
				}
				if (columns[15]){
					department.getCostCenter().setDescription(rs.getString(idx++));
				}
				if (columns[16]){
					department.getCostCenter().setPONumber(rs.getString(idx++));
				}
				if (columns[17])
					department.getCustomer().getDefaultBU().setDescription(rs.getString(idx++));
				if (columns[18])
					department.setSystemUserID(rs.getLong(idx++));
				if (columns[19])
					department.setTimestamp(rs.getTimestamp(idx++));

				if (columns[20])
					department.setOccupancy(rs.getShort(idx++));

				// Each day column holds 1 or NULL. A non-null value adds a Day for that weekday
				// with the same id and day number, so allDeliveryDays lists only the days that are
				// shown and not excluded.
				if (columns[21]){
					dayID = rs.getInt(idx++);
					if(!rs.wasNull()){
						Day d = new Day(dayID);
						d.setDayNumber((byte)1);
						department.getAllDeliveryDays().add(d);
					}
				}
				if (columns[22]) {
					dayID = rs.getInt(idx++);
					if(!rs.wasNull()){
						Day d = new Day(2L);
						d.setDayNumber((byte)2);
						department.getAllDeliveryDays().add(d);
					}
				}
				if (columns[23]){
					dayID = rs.getInt(idx++);
					if(!rs.wasNull()){
						Day d = new Day(3L);
						d.setDayNumber((byte)3);
						department.getAllDeliveryDays().add(d);
					}

				}
				if (columns[24]){
					dayID = rs.getInt(idx++);
					if(!rs.wasNull()){
						Day d = new Day(4L);
						d.setDayNumber((byte)4);
						department.getAllDeliveryDays().add(d);
					}
				}
				if (columns[25]){
					dayID = rs.getInt(idx++);
					if(!rs.wasNull()){
						Day d = new Day(5L);
						d.setDayNumber((byte)5);
						department.getAllDeliveryDays().add(d);
					}
				}
				if (columns[26]){
					dayID = rs.getInt(idx++);
					if(!rs.wasNull()){
						Day d = new Day(6L);
						d.setDayNumber((byte)6);
						department.getAllDeliveryDays().add(d);
					}
				}
				if (columns[27]){
					dayID = rs.getInt(idx++);
					if(!rs.wasNull()){
						Day d = new Day(7L);
						d.setDayNumber((byte)7);
						department.getAllDeliveryDays().add(d);
					}
				}
				al.add(department);
			}
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {

			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * Turns the SRCH_BUSINESSUNIT, SRCH_CUSTOMER, SRCH_CHAIN, SRCH_DELIVERYPOINT and
	 * SRCH_DISTRIBUTIONPOINT conditions into inline AND clauses and removes each from sc. Values
	 * must be Longs; a value of 0 or less is removed but adds no clause. A null sc is replaced by
	 * an empty one, which yields an empty string.
	 */
	@SuppressWarnings({"rawtypes" ,"unchecked"})
	private String getSQLWhereForDynamicCollections(SelectionCriteria sc) {

		SelectionCriteria.ConditionObject co;
		String sql1 = "";
		long buID = -1;

		if (sc == null)
			sc = new SelectionCriteria();

		co = sc.getConditionForField("SRCH_BUSINESSUNIT");
		if (co != null) {
			buID = ((Long)co.getValue()).longValue();
			sc.removeCondition(co);
		}
		if (buID > 0) {
			// Business unit filter: the customer's default or default invoice business unit, or
			// any customer activity that invoices or processes through it. Example: buID 4 is
			// written into all four comparisons.
			sql1+=" and (c.defaultbusinessunit_id = " + buID + " or c.defaultinvoicebusinessunit_id = " + buID + " or c.customer_id in \n"+
					"                   (select ca.customer_id from customeractivities ca where ca.invoicebusinessunit_id = " + buID + " or ca.processbusinessunit_id = " + buID + "\n"+
					"                   )) \n";
		}
		long customerID = -1;

		co = sc.getConditionForField("SRCH_CUSTOMER");
		if (co != null) {
			customerID = ((Long)co.getValue()).longValue();
			sc.removeCondition(co);
		}
		if (customerID > 0) {
			sql1 += " and c.customer_id = "+customerID+" \n";
		}



		long chainID = -1;

		co = sc.getConditionForField("SRCH_CHAIN");
		if (co != null) {
			chainID = ((Long)co.getValue()).longValue();
			sc.removeCondition(co);
		}
		if (chainID > 0) {
			sql1 += " and chain.chain_id = "+chainID+" \n";
		}

		long deliveryPointID = -1;

		co = sc.getConditionForField("SRCH_DELIVERYPOINT");
		if (co != null) {
			deliveryPointID = ((Long)co.getValue()).longValue();
			sc.removeCondition(co);
		}
		if (deliveryPointID > 0) {
			sql1 += " and dp.deliverypoint_id = "+deliveryPointID+" \n";
		}

		long distributionPointID = -1;

		co = sc.getConditionForField("SRCH_DISTRIBUTIONPOINT");
		if (co != null) {
			distributionPointID = ((Long)co.getValue()).longValue();
			sc.removeCondition(co);
		}
		if (distributionPointID > 0) {
			sql1 += " and dp.distributionpoint_id = "+distributionPointID+" \n";
		}

		return sql1;
	}

	/**
	 * Returns a comma-separated list of the department numbers of department links under customer
	 * link customerID that have a DELIVERYDAY exclusion for dayNo. A positive deliveryPointID
	 * keeps only departments with an active distribution point there. Example: numbers 3 and 7
	 * give "3,7", and no rows give null.
	 */
	public String findNotDeliveredDepartmentsOnDay(long dayNo, long customerID, long deliveryPointID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		StringBuilder sb = null;
		try {
			String sqlStatement= "select dep.departmentnumber" +'\n'+
					"from department_link dep, deliveryday dd " +'\n'+
					"where dd.department_id = dep.department_id" +'\n'+
					"and dep.customer_link_id = ?" +'\n'+
					"and dd.day_id = ?" + '\n';
			if(deliveryPointID > 0){
				sqlStatement+="and exists( select 1 from distributionpoint dp " +'\n'+
						"               where dp.department_id = dep.department_id" +'\n'+
						"               and dp.deliverypoint_id = ?" +'\n'+
						"               and dp.active = 'Y'" +'\n'+
						"          )";
			}
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setLong(2, dayNo);
			if (deliveryPointID > 0){
				stmt.setLong(3, deliveryPointID);
			}
			rs = stmt.executeQuery();
			while(rs.next()){
				if (sb == null)
					sb = new StringBuilder();
				else sb.append(",");
				sb.append(rs.getLong(1));
			}
		}
		catch (Exception e){
			ExceptionHandlerServer.handle(e);
		}
		finally {

			DbUtils.close(rs, stmt);
		}
		return sb!=null ? sb.toString(): null;
	}

	/**
	 * Looks up a department link by number under a customer link. The returned DepartmentLink is
	 * built from the row's DEPARTMENT_ID, not the link id. Returns null when none matches or an
	 * error was handled.
	 */
	public DepartmentLink existsDepartmentForCustomer(long departmentNumber, long customerLinkID) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement =
				" SELECT D.DEPARTMENT_ID " +
						" FROM DEPARTMENT_LINK D " +
						" WHERE D.DEPARTMENTNUMBER = ? " +
						" AND D.CUSTOMER_LINK_ID = ? ";
		try{
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, departmentNumber);
			stmt.setLong(2, customerLinkID);
			rs = stmt.executeQuery();
			if(rs.next()){
				return new DepartmentLink(rs.getLong(1));
			}else{
				return null;
			}
		}
		catch (Exception e){
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Counts distinct active departments of the customer that have an active distribution point
	 * and are visible to the web user by the assignment rule, which also requires a
	 * webusercustomer link. Returns -1 only after a handled error.
	 */
	public int countDepartmentsForWebMoveEmployment(long webUserId, long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = "select count(distinct dpt.department_id)" +'\n'+
				"from webusercustomer wcu, department dpt, distributionpoint dp " +'\n'+
				"where dpt.customer_id = wcu.customer_id" +'\n'+
				"and dp.department_id = dpt.department_id" +'\n'+
				"and dpt.active = 'Y'" +'\n'+
				"and dp.active = 'Y'" +'\n'+
				"and wcu.customer_id = ? " +'\n'+
				"and wcu.webuser_id = ? " +'\n'+
				"and ((dpt.department_id in (select wd.department_id" +'\n'+
				"                             from webusercustomer wc, webuserdepartment wd" +'\n'+
				"                            where wd.webusercustomer_id = wc.webusercustomer_id" +'\n'+
				"                              and wc.customer_id = ? " +'\n'+
				"                              and wc.webuser_id = ? ))" +'\n'+

				" or  (not exists (select 1" +'\n'+
				"                    from webusercustomer wc, webuserdepartment wd" +'\n'+
				"                   where wd.webusercustomer_id = wc.webusercustomer_id" +'\n'+
				"                     and wc.customer_id = ? " +'\n'+
				"                     and wc.webuser_id = ? )))" + '\n';
		try {
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setLong(2, webUserId);
			stmt.setLong(3, customerID);
			stmt.setLong(4, webUserId);
			stmt.setLong(5, customerID);
			stmt.setLong(6, webUserId);
			rs = stmt.executeQuery();
			if(rs.next()){
				return rs.getInt(1);
			}else{
				throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
			}
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {

			DbUtils.close(rs, stmt);
		}
		return -1;
	}

	/**
	 * Returns the department of the distribution point only when it belongs to the customer,
	 * either as an id-only stub or fully loaded when loadInfo is set; otherwise null.
	 */
	public Department getDepartmentForCustomerDistributionPoint(long customerID, long distributionPointID, boolean loadInfo) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Department dep = null;
		String sqlStatement = null;
		try {
			sqlStatement =
					" select d.department_id" +'\n'+
							"  from department d, distributionpoint dp" +'\n'+
							" where d.customer_id = ?" +'\n'+
							"   and d.department_id = dp.department_id" +'\n'+
							"   and dp.distributionpoint_id = ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setLong(2, distributionPointID);

			rs = stmt.executeQuery();
			if (rs.next()) {
				long id = rs.getLong(1);
				if (!rs.wasNull()) {
					dep = new Department(id);
					if(loadInfo)loadInfo(dep);
				}
			}
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {

			DbUtils.close(rs, stmt);
		}
		return dep;
	}
	
	/**
	 * Builds one DepartmentDTO per department of the listed customers, with its service days for
	 * routeDate; returns null for a null or empty list. prepareConditionsForSqlInSplitted puts the
	 * customer ids into the SQL text, so the statement has no bind variables.
	 */
	public List<DepartmentDTO> getAllDepartmentsForRA(List<Long> customerIDList, Date routeDate) throws ServerArchipelException {

		if(customerIDList == null || customerIDList.isEmpty())
			return null;

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		PreparedStatement stmtDeliveryDays = null;
		ResultSet rs = null;
		ResultSet rsDeliveryDays = null;
		List<DepartmentDTO> list = null;
		String sqlStatement = null;
		String sqlStatementDeliveryDays = null;

		try {
			sqlStatement = "select D.DEPARTMENT_ID," + '\n'
					+ "       D.CUSTOMER_ID," + '\n'
					+ "       D.DEPARTMENTNUMBER," + '\n'
					+ "       D.DESCRIPTION," + '\n'
					+ "       D.ACTIVE" + '\n'
					+ "  from DEPARTMENT D where "
					+ prepareConditionsForSqlInSplitted("D.CUSTOMER_ID", customerIDList, customerIDList.size());

			stmt = con.prepareStatement(sqlStatement);
			rs = stmt.executeQuery();

			// Service days are the distinct DAY_IDs where the customer delivery day equals the
			// driving day of a route whose stop for the customer is active on routeDate
			// (DATEACTIVE <= date < DATEINACTIVE), minus the department's DELIVERYDAY exclusions.
			// LISTAGG without a delimiter concatenates them in order; for example, days 1, 3 and 5
			// give "135".
			sqlStatementDeliveryDays = ""
					+ " select LISTAGG(DAY_ID) WITHIN group(order by DAY_ID)" + '\n'
					+ "   from (select distinct CD.DAY_ID as DAY_ID" + '\n'
					+ "           from CUSTOMERDELIVERYDAY CD" + '\n'
					+ "           join DEPARTMENT D" + '\n'
					+ "             on CD.CUSTOMER_ID = D.CUSTOMER_ID" + '\n'
					+ "           join ROUTESTOP RS" + '\n'
					+ "             on CD.CUSTOMER_ID = RS.CUSTOMER_ID" + '\n'
					+ "           join ROUTE R" + '\n'
					+ "             on RS.ROUTE_ID = R.ROUTE_ID" + '\n'
					+ "            and CD.DAY_ID = R.DRIVINGDAY_ID" + '\n'
					+ "            and D.DEPARTMENT_ID = ?" + '\n'
					+ "            and RS.DATEACTIVE <= ?" + '\n'
					+ "            and RS.DATEINACTIVE > ?" + '\n'
					+ "            and not exists (select 1" + '\n'
					+ "                              from DELIVERYDAY DD" + '\n'
					+ "                             where DD.DEPARTMENT_ID = D.DEPARTMENT_ID" + '\n'
					+ "                               and DD.DAY_ID = CD.DAY_ID))" + '\n';

			list = new ArrayList<DepartmentDTO>(rs.getFetchSize());

			while (rs.next()) {
				//DepartmentDTO
				DepartmentDTO dDTO = new DepartmentDTO();

				//ID
				dDTO.setId(rs.getLong(1));
				//Customer ID
				dDTO.setCustomerID(rs.getLong(2));
				//department number
				dDTO.setDepartmentNumber(rs.getInt(3));
				//department description
				dDTO.setDepartmentDescription(rs.getString(4));

				dDTO.setActiveYn("Y".equals(rs.getString(5)));

				// The day query is prepared again for each department, and the previous pair is
				// closed first so only one is open at a time; finally closes the last one.
				DbUtils.close(rsDeliveryDays, stmtDeliveryDays);
				stmtDeliveryDays = con.prepareStatement(sqlStatementDeliveryDays);
				stmtDeliveryDays.setLong(1, dDTO.getId());
				stmtDeliveryDays.setDate(2, routeDate);
				stmtDeliveryDays.setDate(3, routeDate);

				rsDeliveryDays = stmtDeliveryDays.executeQuery();
				// The aggregate always yields one row; with no days its value is NULL, so the
				// service days become null.
				if (rsDeliveryDays.next()) {
					dDTO.setServiceDays(rsDeliveryDays.getString(1));
				}

				list.add(dDTO);

			}

		} catch (SQLException sqle) {
			ExceptionHandlerServer.handle(sqle);

		} finally {
			DbUtils.close(rs, stmt);
			DbUtils.close(rsDeliveryDays, stmtDeliveryDays);
		}

		return list;
	}
	
	/**
	 * Moves every department from contactPersonID to replaceContactPersonID. Unlike the other
	 * updates here, the user and timestamp are left untouched.
	 */
	public void updateDepartmentsForReplacedPerson(long contactPersonID, long replaceContactPersonID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		try {
			sqlStatement =
					"update department d" +'\n'+
							"   set d.contactperson_id = ?" +'\n'+
							" where d.contactperson_id = ?" ;

			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, replaceContactPersonID);
			stmt.setLong(2, contactPersonID);

			stmt.executeUpdate();
		}
		catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {

			DbUtils.close(stmt);
		}
	}

	/* Active departments of the customer whose cost center is budget relevant */
	public ArrayList<Department> getAllDepartmentsForWEBBudgetRelevant(long customerID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Department> result = new ArrayList<Department>();

		try  {
			String sqlStatement = "select DEP.DEPARTMENT_ID, DEP.DEPARTMENTNUMBER, DEP.DESCRIPTION, DEP.COSTCENTER_ID, CC.CODE, CC.DESCRIPTION " +
					"from DEPARTMENT DEP,COSTCENTER CC " +
					"where DEP.CUSTOMER_ID = ? and DEP.ACTIVE = 'Y' " +
					"AND CC.COSTCENTER_ID = DEP.COSTCENTER_ID" + '\n' +
					"   AND CC.BUDGETRELEVANT = 'Y'";
			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, customerID);

			rs = stmt.executeQuery();
			while (rs.next()) {
				Department department = new Department(rs.getLong(1));
				department.setNumber(rs.getLong(2));
				department.setDescription(rs.getString(3));
				// The cost center gets its code and description from the join, so callers need no
				// further load.
				CostCenter cc = new CostCenter(rs.getLong(4));
				cc.setCode(rs.getString(5));
				cc.setDescription(rs.getString(6));
				department.setCostCenter(cc);
				result.add(department);
			}
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {

			DbUtils.close(rs, stmt);
		}
		return result;

	}

	/**
	 * Department number for an id, or -1 when no row exists.
	 */
	public long getDepartmentNumberById(long departmentID) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		long departmentNumber = -1;
		try {
			sqlStatement = "select d.departmentnumber from department d where d.department_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, departmentID);
			rs = stmt.executeQuery();
			if(rs.next()){
				departmentNumber = rs.getLong(1);
			}
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {

			DbUtils.close(rs, stmt);
		}
		return departmentNumber;
	}

	/**
	 * Department id for a customer's department number, or -1; with several matches, the first row
	 * returned wins.
	 */
	public long getDepartmentIdByNumber(long custID, long departmentNumber) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		long depId = -1;
		try {
			sqlStatement = "select d.department_id from department d where d.departmentnumber = ? and d.customer_id = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, departmentNumber);
			stmt.setLong(2, custID);
			rs = stmt.executeQuery();
			if(rs.next()){
				depId = rs.getLong(1);
			}
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {

			DbUtils.close(rs, stmt);
		}
		return depId;
	}

	/**
	 * Department of the distribution point the wearer employment is assigned to, or -1 when the
	 * employment does not exist or an error was handled.
	 */
	public long getDepartmentIDForWearerEmployment(long wearerEmploymentID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		try {
			sqlStatement = 	"select dp.department_id\n" +
					"  from weareremployment we, distributionpoint dp\n" +
					" where we.distributionpoint_id = dp.distributionpoint_id\n" +
					"   and we.weareremployment_id = ? \n";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wearerEmploymentID);

			rs = stmt.executeQuery();
			if(!rs.next()){
				return -1;

			}
			return rs.getLong(1);
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {

			DbUtils.close(rs, stmt);
		}
		return -1;
	}
	
	/**
	 * Sets one plant department on every department of the customer, stamping each with the
	 * session user and now.
	 */
	public void updatePlantDepartmensForCustomerDepartments(final long customerID, long plantDepartmentID) throws ServerArchipelException {
	      Connection con = Transaction.getConnection();
	      PreparedStatement stmt = null;
	      String sqlStatement = null;
	      try {
	         sqlStatement = "update DEPARTMENT\n" + 
	                        "   set PLANTDEPARTMENT_ID = ?,\n" + 
	                        "       SYSTEMUSER_ID      = ?,\n" + 
	                        "       timestamp          = ?\n" + 
	                        " where CUSTOMER_ID = ?";
	         stmt = con.prepareStatement(sqlStatement);
	         int index = 1;
	         stmt.setLong(index++,plantDepartmentID);
	         stmt.setLong(index++,getSysUserID());
	         stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));    
	         stmt.setLong(index++, customerID);    
	         stmt.executeUpdate();
	      }
	      catch (SQLException e) {
	         ExceptionHandlerServer.handle(e);
	      }
	      finally {
	         DbUtils.close(stmt);
	      }         
	   }
	
	 /**
	  * Number of active departments of the customer; count always returns a row, so 0 also means
	  * none.
	  */
	 public long getNumberOfActiveDepartmentsForCustomerID(final long customerID) throws ServerArchipelException
	 {
	    Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        try
        {
           sqlStatement = "select count(1) \n" + 
           		          "  from DEPARTMENT D \n" + 
           		          " where D.CUSTOMER_ID = ?\n" + 
           		          "\t\tand D.ACTIVE = ?";
           stmt = con.prepareStatement(sqlStatement);
           stmt.setLong(1, customerID);
           stmt.setString(2, "Y");
           rs = stmt.executeQuery();
           if (!rs.next())
           {
              return 0;
           }
           return rs.getLong(1);
        }
        catch (Exception e)
        {
           ExceptionHandlerServer.handle(e);
        }
        finally
        {
           DbUtils.close(rs, stmt);
        }
        return 0;
	 }
	 
	   /**
	    * Returns the department of a distribution point with id, number, description and a
	    * Customer stub, or null when the point does not exist.
	    */
	   public Department getDepartmentForDistributionPointId(long distributionPointID) throws ServerArchipelException {
	      Connection con = Transaction.getConnection();
	      PreparedStatement stmt = null;
	      ResultSet rs = null;
	      String sqlStatement = null;
	      try {
	         sqlStatement = "select D.DEPARTMENT_ID, D.DEPARTMENTNUMBER, D.DESCRIPTION, D.CUSTOMER_ID\n" + 
	                        "  from DEPARTMENT D\n" + 
	                        " where D.DEPARTMENT_ID =\n" + 
	                        "       (select DP.DEPARTMENT_ID\n" + 
	                        "          from DISTRIBUTIONPOINT DP\n" + 
	                        "         where DP.DISTRIBUTIONPOINT_ID = ?)";
	         stmt = con.prepareStatement(sqlStatement);
	         stmt.setLong(1, distributionPointID);
	         rs = stmt.executeQuery();
	         if (!rs.next()) return null;
	         int index = 1;
	         Department department = new Department(rs.getLong(index++));
	         department.setNumber(rs.getLong(index++));
	         department.setDescription(rs.getString(index++));
	         department.setCustomer(new Customer(rs.getLong(index)));
	         return department;
	      }
	      catch (Exception e) {
	         ExceptionHandlerServer.handle(e);
	      }
	      finally  {      
	    	  DbUtils.close(rs, stmt);
	      }
	      return null;
	   }
	   
	   /**
	    * Returns the customer's active departments ordered by number, restricted by the web-user
	    * assignment rule: only assigned departments, or all when the user has no assignments for
	    * the customer. Both web-user slots take the same id.
	    */
	   public List<Department> getDepartmentsForWebUserCustomer(long webUserID, long customerID) throws ServerArchipelException
	   {
	      Connection con = Transaction.getConnection();
	      PreparedStatement stmt = null;
	      ResultSet rs = null;
	      String sqlStatement = null;
	      List<Department> departmentList = new ArrayList<>();
	      try
	      {
	         sqlStatement = "select D.DEPARTMENT_ID, D.DEPARTMENTNUMBER, D.DESCRIPTION\r\n" + 
	         		        "  from DEPARTMENT D\r\n" + 
	         		        " where D.CUSTOMER_ID = ?\r\n" + 
	         		        "   and D.ACTIVE = ?\r\n" + 
	         		        "   and (exists\r\n" + 
	         		        "        (select 1\r\n" + 
	         		        "           from WEBUSERDEPARTMENT WD, WEBUSERCUSTOMER WC\r\n" + 
	         		        "          where WD.WEBUSERCUSTOMER_ID = WC.WEBUSERCUSTOMER_ID\r\n" + 
	         		        "            and WC.WEBUSER_ID = ?\r\n" + 
	         		        "            and WC.CUSTOMER_ID = D.CUSTOMER_ID\r\n" + 
	         		        "            and WD.DEPARTMENT_ID = D.DEPARTMENT_ID) or not exists\r\n" + 
	         		        "        (select 1\r\n" + 
	         		        "           from WEBUSERDEPARTMENT WD, WEBUSERCUSTOMER WC\r\n" + 
	         		        "          where WD.WEBUSERCUSTOMER_ID = WC.WEBUSERCUSTOMER_ID\r\n" + 
	         		        "            and WC.WEBUSER_ID = ?\r\n" + 
	         		        "            and WC.CUSTOMER_ID = D.CUSTOMER_ID))\r\n" + 
	         		        " order by D.DEPARTMENTNUMBER asc";
	         stmt = con.prepareStatement(sqlStatement);
	         int index = 1;
	         stmt.setLong(index++, customerID);
	         stmt.setString(index++, "Y");
	         stmt.setLong(index++, webUserID);
	         stmt.setLong(index, webUserID);
	         rs = stmt.executeQuery();
	         while (rs.next())
	         {
	        	index = 1;
	            Department department = new Department(rs.getLong(index++));
	            department.setNumber(rs.getLong(index++));
	            department.setDescription(rs.getString(index++));
	            department.setCustomer(new Customer(customerID));
	            departmentList.add(department);
	         }
	      }
	      catch (Exception e)
	      {
	         ExceptionHandlerServer.handle(e);
	      }
	      finally
	      {
	         DbUtils.close(rs, stmt);
	      }
	      return departmentList;
	   }
	   
	   /**
	    * Returns the customer's active departments ordered by description, optionally only those
	    * allowed for soil weighing. The customer is not set on the results.
	    */
	   public List<Department> getDepartmentsForCustomer(long customerID, boolean forSoilWeighing) throws ServerArchipelException
	   {
	      Connection con = Transaction.getConnection();
	      PreparedStatement stmt = null;
	      ResultSet rs = null;
	      List<Department> departmentList = new ArrayList<>();
	      try
	      {
	         String sqlStatement = "select D.DEPARTMENT_ID, D.DEPARTMENTNUMBER, D.DESCRIPTION\r\n" + 
	         		        "  from DEPARTMENT D\r\n" + 
	         		        " where D.CUSTOMER_ID = ?\r\n" + 
	         		        "   and D.ACTIVE = ?\r\n" +
	                       (forSoilWeighing ? "   and D.ALLOWEDFORSOILWEIGHING = 'Y'\n" : "") +
	         		        " order by D.DESCRIPTION";
	         stmt = con.prepareStatement(sqlStatement);
	         int index = 1;
	         stmt.setLong(index++, customerID);
	         stmt.setString(index, "Y");
	         rs = stmt.executeQuery();
	         while (rs.next())
	         {
	        	index = 1;
	            Department department = new Department(rs.getLong(index++));
	            department.setNumber(rs.getLong(index++));
	            department.setDescription(rs.getString(index));
	            departmentList.add(department);
	         }
	      }
	      catch (Exception e)
	      {
	         ExceptionHandlerServer.handle(e);
	      }
	      finally
	      {
	         DbUtils.close(rs, stmt);
	      }
	      return departmentList;
	   }
	   
	   /**
	    * True when the customer has at least one active department allowed for soil weighing.
	    */
	   public boolean hasCustomerSoilWeighingDepartments(long customerID) throws ServerArchipelException {
		   PreparedStatement stmt = null;
		   ResultSet rs = null;
		   try {
			   String sqlStatement = "select 1\n" +
	           				 		 "  from DEPARTMENT DEP\n" +
	           				 		 " where DEP.CUSTOMER_ID = ?\n" +
	           				         "   and DEP.ALLOWEDFORSOILWEIGHING = 'Y'" +
	           				         "   and DEP.ACTIVE = 'Y'";
			   stmt = Transaction.getConnection().prepareStatement(sqlStatement);
			   stmt.setLong(1, customerID);
			   rs = stmt.executeQuery();
			   return rs.next();
			   
		   } catch (Exception e) {
			   ExceptionHandlerServer.handle(e);
		   } finally {
			   DbUtils.close(rs, stmt);
		   }
		   return false;
	   }

	/**
	 * Refreshes only the soil-weighing flag, description and active flag of department; a missing
	 * row leaves it unchanged.
	 */
	public void loadInfoForSoilWeighing(Department department) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select DEP.ALLOWEDFORSOILWEIGHING, DEP.DESCRIPTION, DEP.ACTIVE\n" +
							 	  "  from DEPARTMENT DEP\n" +
								  " where DEP.DEPARTMENT_ID = ?";
			stmt = Transaction.getConnection().prepareStatement(sqlStatement);
			stmt.setLong(1, department.getID());
			rs = stmt.executeQuery();
			if (rs.next()) {
				int index = 1;
				department.setAllowedForSoilWeighing("Y".equals(rs.getString(index++)));
				department.setDescription(rs.getString(index++));
				department.setActive("Y".equals(rs.getString(index)));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
	   
}
