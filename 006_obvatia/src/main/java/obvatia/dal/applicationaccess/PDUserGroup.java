/*
 * Maps user groups to the USERGROUP table and keeps their child collections in step. The
 * constructor builds the CREATE, LOAD, STORE and REMOVE SQL. create, store and loadInfo only bind
 * or read positional values on the prepared statement they are given, so every index must follow
 * the column order of the matching SQL text. After a create or store, the actionsAfter hooks
 * rewrite business units, dialog access and general access rights through the generic helpers and
 * pdUserAccessRightsList. The remaining public methods run their own queries on the connection
 * from Transaction.getConnection() to return lists, ids or single flags for a system user.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.ABSModules;
import obvatia.bl.applicationaccess.BusinessUnitPerUserGroup;
import obvatia.bl.applicationaccess.UserAccessRightsList;
import obvatia.bl.applicationaccess.UserGroup;
import obvatia.bl.applicationaccess.UserGroupAccessRightsList;
import obvatia.bl.contract.ContractUserGroup;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate responsible for storing and retrieving UserGroup object
 * instances and their children.
 */
@Repository
public class PDUserGroup extends PersistenceDelegate<UserGroup> {
	/**
	 * Used by loadDetails to read the group's dialog access entries; the create and store hooks
	 * write them back through genericStoreAll instead.
	 */
	private PDUserGroupDialogAccess pdUserGroupDialogAccess;
	/**
	 * Receives the full old and the full new set of general access rights after each create or
	 * store, keyed by the group id.
	 */
	private PDUserAccessRightsList pdUserAccessRightsList;
	/**
	 * Used only by getUserGroupsForContract, to attach business units when the UNFCUSTOM module is
	 * present.
	 */
	private PDBusinessUnitPerUserGroup pdBusinessUnitPerUserGroup;
	/**
	 * Asked once per getUserGroupsForContract call whether the UNFCUSTOM module is present.
	 */
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * Constructor.
	 */
	public PDUserGroup() {
		super();
		// Lists 44 columns, so the count passed to getParams must stay 44; create binds them in
		// exactly this order, from usergroup_id as parameter 1 to EDITCONTRACTCUSTSTARTDATE as
		// parameter 44, and adding a column means changing the list, the count and create
		// together.
		CREATE = "insert into " + "USERGROUP"
				+ " (usergroup_id, groupname, description, active, remark, contactmanageractive "
				+ "	, systemuser_id, timestamp, singletask, enableleasebuyback,allowchngcustpaymentterm"
				+ ", dashboard, authrightscontract, authrightspricelist, passwordrequired, multipleloginallowed"
				+ ", passwordchangeallowed, passwordcomplexity, minpasswordlength, invoicedtilldate"
				+ ", servicechargeaccess, switchboardwearers, switchboardclients, switchboarddepartments"
				+ ", disableprinttable, disableexporttable, settlementadjustments, fullaccesssterilizationruns"
				+ ", allowinvoiceperiodclosedate, allowcontractcoefficient, allowcontactmgrreview, allowcontactmgrclose"
				+ ", allowCredits, BILLINGMETHOD6ADVANCED, ALLOWDELETEFINALINVOICES, ROUTESTOPACCESS, ALLOWENTERINVOICEDATE"
				+ ", ALLOWADDINACTIVECUSTCIRCINV, ALLOWROUTERETURNS, ALLOWREPLACESBC, ALLOWRESETREFMAX, ALLOWWEBROUTECHECKIN"
				+ ", INVOICEINCOMPLETEBULKROUTES, EDITCONTRACTCUSTSTARTDATE) "
				+ "values (" + getParams(44) + ")";

		// Selects the same 44 columns as CREATE, keyed by usergroup_id; loadInfo binds the id as
		// parameter 1 and starts reading at column 2 because the id is already on the object.
		LOAD = "select usergroup_id, groupname, description, active, remark, contactmanageractive "
				+ "	, systemuser_id, timestamp, singletask, enableleasebuyback,allowchngcustpaymentterm"
				+ ", dashboard, authrightscontract, authrightspricelist, passwordrequired, multipleloginallowed"
				+ ", passwordchangeallowed, passwordcomplexity, minpasswordlength, invoicedtilldate"
				+ ", servicechargeaccess, switchboardwearers, switchboardclients, switchboarddepartments"
				+ ", disableprinttable, disableexporttable, settlementadjustments "
				+ ", fullaccesssterilizationruns, allowinvoiceperiodclosedate, allowcontractcoefficient"
				+ ", allowcontactmgrreview, allowcontactmgrclose, allowCredits, BILLINGMETHOD6ADVANCED"
				+ ", ALLOWDELETEFINALINVOICES, ROUTESTOPACCESS" 
				+ ", ALLOWENTERINVOICEDATE, ALLOWADDINACTIVECUSTCIRCINV, ALLOWROUTERETURNS, ALLOWREPLACESBC"
				+ ", ALLOWRESETREFMAX, ALLOWWEBROUTECHECKIN, INVOICEINCOMPLETEBULKROUTES, EDITCONTRACTCUSTSTARTDATE "
				+ "from " + "USERGROUP" + 
				" where usergroup_id = ? ";
		
		// Sets 43 columns and takes the id as parameter 44 in the where clause, so store must bind
		// the id after every column value; usergroup_id itself is never updated.
		STORE = "update " + "USERGROUP" + " set groupname = ?, description = ?, active = ?, remark = ?, " 
				+ " \tcontactmanageractive = ?, systemuser_id = ?, timestamp = ?, singletask = ?"
				+ ", enableleasebuyback = ?,allowchngcustpaymentterm = ?, dashboard=?"
				+ ", authrightscontract = ?, authrightspricelist =?, passwordrequired = ?"
				+ ", multipleloginallowed = ?, passwordchangeallowed = ?, passwordcomplexity = ?"
				+ ", minpasswordlength =?, invoicedtilldate = ?, servicechargeaccess = ?"
				+ ", switchboardwearers = ?, switchboardclients = ?, switchboarddepartments = ?"
				+ ", disableprinttable = ?, disableexporttable = ?,settlementadjustments = ?"
				+ ", fullaccesssterilizationruns = ?, allowinvoiceperiodclosedate = ?"
				+ ", allowcontractcoefficient = ?,allowcontactmgrreview = ?, allowcontactmgrclose = ?, allowCredits = ?"
				+ ", BILLINGMETHOD6ADVANCED = ?, ALLOWDELETEFINALINVOICES = ?, ROUTESTOPACCESS = ?, ALLOWENTERINVOICEDATE = ?"
				+ ", ALLOWADDINACTIVECUSTCIRCINV = ?, ALLOWROUTERETURNS = ?, ALLOWREPLACESBC = ?, ALLOWRESETREFMAX = ?"
				+ ", ALLOWWEBROUTECHECKIN = ?, INVOICEINCOMPLETEBULKROUTES = ?, EDITCONTRACTCUSTSTARTDATE = ?  "
				+ " where usergroup_id = ?";
		
		// Takes the group id as its single parameter.
		REMOVE = "delete from " + "USERGROUP" + " where usergroup_id = ?";
	} // End PDUserGroup(...)

	/**
	 * Initializes the prepared statement for the create operation.
	 *
	 * @param stmt The prepared statement to be initialized.
	 * @param obj  The object of this statement.
	 */
	@Override
	public long create(PreparedStatement stmt, UserGroup obj, long sysUserID) throws Exception {
		UserGroup userGroup = obj;
		long id = 0;
		int index = 1;
		// The new id comes from getTableNextID before anything is bound, and it is written back to
		// obj so that actionsAfterCreatePO can key the child rows by it.
		id = getTableNextID(Transaction.getConnection(), "USERGROUP");
		stmt.setLong(index++, id);
		obj.setID(id);
		stmt.setString(index++, userGroup.getGroupName());
		stmt.setString(index++, userGroup.getDescription());
		// Most flags are stored as 'Y' or 'N' text; loadInfo reads anything other than 'Y',
		// including null, back as false.
		stmt.setString(index++, (userGroup.isActive() ? "Y" : "N"));
		stmt.setString(index++, userGroup.getRemark());
		stmt.setString(index++, userGroup.isContactManagerActive() ? "Y" : "N");
		// The caller's sysUserID, not a value held by the group, goes into systemuser_id, together
		// with the server's local current time.
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		stmt.setString(index++, (userGroup.isSingleTask() ? "Y" : "N"));
		stmt.setString(index++, (userGroup.isEnableLeaseBuyBack() ? "Y" : "N"));
		stmt.setString(index++, (userGroup.isAllowChngCustPaymentTerm() ? "Y" : "N"));
		// The dashboard settings, route-stop access and web route check-in are kept as raw bytes
		// rather than as flags.
		stmt.setByte(index++, userGroup.getDashboard());
		stmt.setString(index++, (userGroup.isAuthRightsContract() ? "Y" : "N"));
		stmt.setString(index++, (userGroup.isAuthRightsPricelist() ? "Y" : "N"));
		// This flag and the three that follow it use 1/0 integers instead of 'Y'/'N'; on load only
		// exactly 1 counts as true, so a stored 2 would read as false.
		stmt.setInt(index++, (userGroup.isPasswordRequired() ? 1 : 0));
		stmt.setInt(index++, (userGroup.isMultipleLoginAllowed() ? 1 : 0));
		stmt.setInt(index++, (userGroup.isPasswordChangeAllowed() ? 1 : 0));
		// Complexity and minimum length are bound as ints, but loadInfo narrows them with a byte
		// cast, so a stored 200 would come back as -56.
		stmt.setInt(index++, userGroup.getPasswordComplexity());
		stmt.setInt(index++, userGroup.getMinPasswordLength());
		stmt.setInt(index++, (userGroup.isInvoicedTillDate() ? 1 : 0));
		stmt.setString(index++, userGroup.hasServiceCharges() ? "Y" : "N");
		stmt.setByte(index++, userGroup.getDashboardWearer());
		stmt.setByte(index++, userGroup.getDashboardClient());
		stmt.setByte(index++, userGroup.getDashboardDepartment());
		stmt.setString(index++, userGroup.isDisablePrintTable() ? "Y" : "N");
		stmt.setString(index++, userGroup.isDisableExportTable() ? "Y" : "N");
		stmt.setString(index++, userGroup.isSettlementAdjustments() ? "Y" : "N");
		stmt.setString(index++, userGroup.isFullAccessSterilizationRuns() ? "Y" : "N");
		stmt.setString(index++, userGroup.isAllowInvoicePeriodCloseDate() ? "Y" : "N");
		stmt.setString(index++, userGroup.isAllowContractCoefficient() ? "Y" : "N");
		stmt.setString(index++, userGroup.isAllowContactMgrReview() ? "Y" : "N");
		stmt.setString(index++, userGroup.isAllowContactMgrClose() ? "Y" : "N");
		stmt.setString(index++, userGroup.isAllowCredits() ? "Y" : "N");
		stmt.setString(index++, userGroup.isBm6AdvancedFeatures() ? "Y" : "N");
		stmt.setString(index++, userGroup.isAllowDeleteFinalInvoices() ? "Y" : "N");
		stmt.setByte(index++, userGroup.getRouteStopAccess());
		stmt.setString(index++, userGroup.isAllowEnterInvoiceDate() ? "Y" : "N");
		stmt.setString(index++, userGroup.isAllowAddInactiveCustCircInv() ? "Y" : "N");
		stmt.setString(index++, userGroup.isAllowRouteReturns() ? "Y" : "N");
		// The smart-barcode property goes into the ALLOWREPLACESBC column; the property and column
		// names differ here, so match them by position.
		stmt.setString(index++, userGroup.isAllowSmartBarcodes() ? "Y" : "N");
		stmt.setString(index++, userGroup.isAllowResetRefMax() ? "Y" : "N");
		stmt.setByte(index++, userGroup.getAllowWebRouteCheckIn());
		stmt.setString(index++, userGroup.isInvoiceIncompleteBulkRoutes() ? "Y" : "N");
		// No post-increment, because index is now 44, the last placeholder.
		stmt.setString(index, userGroup.isEditContractCustStartDate() ? "Y" : "N");
		stmt.execute();
		// Returns the same id that was already set on obj.
		return id;
	} // End create(...)

	/**
	 * Stores the business units, dialog access and general access rights of the
	 * user group after it has been created.
	 *
	 * @param obj The user group that was created.
	 */
	@Override
	protected void actionsAfterCreatePO(UserGroup obj) throws ServerArchipelException {
		UserGroup userGroup = obj;
		// Business units and dialog access are written before the rights list is checked, so they
		// are stored even when that list is null.
		genericStoreAll(userGroup.getID(), userGroup.getAllBusinessUnits());
		genericStoreAll(userGroup.getID(), userGroup.getAllUserGroupDialogAccess());
		// The rights held in the database are read first, because after the removal below the old
		// set that pdUserAccessRightsList must delete would no longer be available.
		List<UserGroupAccessRightsList> initialItems = genericLoadAll(userGroup.getID(),
				 UserGroupAccessRightsList.class);
		List<UserGroupAccessRightsList> actualItems = userGroup.getGeneralAccessRightsList();
		// A null rights list leaves the stored rights and the per-user records untouched; an empty
		// list passes this test, so the remove and store steps below still run.
		if (actualItems == null) {
			return;
		}
		// This assignment compiles because UserGroupAccessRightsList is a subtype of
		// UserAccessRightsList; both copies are taken before the table is rewritten.
		ArrayList<UserAccessRightsList> delItems = new ArrayList<>(initialItems);
		ArrayList<UserAccessRightsList> insItems = new ArrayList<>(actualItems);
		// genericRemoveAll runs for the group before genericStoreAll writes the whole current
		// list, so the update replaces every row rather than applying a difference.
		genericRemoveAll(userGroup.getID(), UserGroupAccessRightsList.class);
		genericStoreAll(userGroup.getID(), actualItems);
		// The delegate gets the full old set to delete and then the full new set to store; with
		// old {A,B} and new {B,C}, it deletes A and B and then stores B and C, so B is removed and
		// written again.
		pdUserAccessRightsList.deleteRecordsFromUserGroup(userGroup.getID(), delItems);
		pdUserAccessRightsList.storeRecordsFromUserGroup(userGroup.getID(), insItems);
	} // End actionsAfterCreatePO(...)

	/**
	 * Initializes the prepared statement for the store operation.
	 *
	 * @param stmt The prepared statement to be initialized.
	 * @param obj  The object of this statement.
	 * @throws SQLException
	 */
	@Override
	public void store(PreparedStatement stmt, UserGroup obj, long sysUserID) throws Exception {
		UserGroup userGroup = obj;
		int index = 1;
		stmt.setString(index++, userGroup.getGroupName());
		stmt.setString(index++, userGroup.getDescription());
		stmt.setString(index++, (userGroup.isActive() ? "Y" : "N"));
		stmt.setString(index++, userGroup.getRemark());
		stmt.setString(index++, userGroup.isContactManagerActive() ? "Y" : "N");
		// As in create, sysUserID and the current time replace the stored modifier and timestamp
		// on every update.
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		stmt.setString(index++, (userGroup.isSingleTask() ? "Y" : "N"));
		stmt.setString(index++, (userGroup.isEnableLeaseBuyBack() ? "Y" : "N"));
		stmt.setString(index++, (userGroup.isAllowChngCustPaymentTerm() ? "Y" : "N"));
		stmt.setByte(index++, userGroup.getDashboard());
		stmt.setString(index++, (userGroup.isAuthRightsContract() ? "Y" : "N"));
		stmt.setString(index++, (userGroup.isAuthRightsPricelist() ? "Y" : "N"));
		stmt.setInt(index++, (userGroup.isPasswordRequired() ? 1 : 0));
		stmt.setInt(index++, (userGroup.isMultipleLoginAllowed() ? 1 : 0));
		stmt.setInt(index++, (userGroup.isPasswordChangeAllowed() ? 1 : 0));
		stmt.setInt(index++, userGroup.getPasswordComplexity());
		stmt.setInt(index++, userGroup.getMinPasswordLength());
		stmt.setInt(index++, (userGroup.isInvoicedTillDate() ? 1 : 0));
		stmt.setString(index++, userGroup.hasServiceCharges() ? "Y" : "N");
		stmt.setByte(index++, userGroup.getDashboardWearer());
		stmt.setByte(index++, userGroup.getDashboardClient());
		stmt.setByte(index++, userGroup.getDashboardDepartment());
		stmt.setString(index++, userGroup.isDisablePrintTable() ? "Y" : "N");
		stmt.setString(index++, userGroup.isDisableExportTable() ? "Y" : "N");
		stmt.setString(index++, userGroup.isSettlementAdjustments() ? "Y" : "N");
		stmt.setString(index++, userGroup.isFullAccessSterilizationRuns() ? "Y" : "N");
		stmt.setString(index++, userGroup.isAllowInvoicePeriodCloseDate() ? "Y" : "N");
		stmt.setString(index++, userGroup.isAllowContractCoefficient() ? "Y" : "N");
		stmt.setString(index++, userGroup.isAllowContactMgrReview() ? "Y" : "N");
		stmt.setString(index++, userGroup.isAllowContactMgrClose() ? "Y" : "N");
		stmt.setString(index++, userGroup.isAllowCredits() ? "Y" : "N");
		stmt.setString(index++, userGroup.isBm6AdvancedFeatures() ? "Y" : "N");
		stmt.setString(index++, userGroup.isAllowDeleteFinalInvoices() ? "Y" : "N");
		stmt.setByte(index++, userGroup.getRouteStopAccess());
		stmt.setString(index++, userGroup.isAllowEnterInvoiceDate() ? "Y" : "N");
		stmt.setString(index++, userGroup.isAllowAddInactiveCustCircInv() ? "Y" : "N");
		stmt.setString(index++, userGroup.isAllowRouteReturns() ? "Y" : "N");
		stmt.setString(index++, userGroup.isAllowSmartBarcodes() ? "Y" : "N");
		stmt.setString(index++, userGroup.isAllowResetRefMax() ? "Y" : "N");
		stmt.setByte(index++, userGroup.getAllowWebRouteCheckIn());
		stmt.setString(index++, userGroup.isInvoiceIncompleteBulkRoutes() ? "Y" : "N");
		stmt.setString(index++, userGroup.isEditContractCustStartDate() ? "Y" : "N");
		// The id is the final placeholder, matching the where clause of STORE.
		stmt.setLong(index, obj.getID());
		int rows = stmt.executeUpdate();
		// Zero rows means no group with this id exists; an SQLException with vendor code 1403 is
		// thrown, and the SYSTEMUSER update below is skipped.
		if (rows == 0) {
			throw new SQLException("", "", 1403);
		}

		// Update SystemUser records
		inactivateSystemUserContactMgrForInactiveContactMgrGroup(Transaction.getConnection(), userGroup);

	} // End store(...)

	/**
	 * Called only from store, after the update has matched a row; create does not call it. When
	 * the group's contact manager flag is off, it sets CONTACTMGRFULLRIGHTS to 'N' for the group's
	 * users, and turning the flag back on restores nothing.
	 */
	private void inactivateSystemUserContactMgrForInactiveContactMgrGroup(Connection conn, UserGroup userGroup)
			throws ServerArchipelException {
		// With the flag on there is nothing to revoke, so no statement is prepared.
		if (userGroup.isContactManagerActive()) {
			return;
		}
		PreparedStatement stmt = null;

		try {
			// Touches every SYSTEMUSER row of the group, whether or not the user currently has
			// full rights.
			String sqlStatement = "update SYSTEMUSER S\n" + "   set S.CONTACTMGRFULLRIGHTS = 'N'\n"
					+ " where S.USERGROUP_ID = ? ";
			stmt = conn.prepareStatement(sqlStatement);
			stmt.setLong(1, userGroup.getID());
			stmt.executeUpdate();
		} catch (Exception e) {
			// Failures go to ExceptionHandlerServer.handle, and the finally block closes the
			// statement in every case.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Method to make any store actions on POs after store is performed.
	 *
	 * 
	 * @param obj The new UserGroup data to be stored.
	 */
	@Override
	protected void actionsAfterStorePO(UserGroup obj) throws ServerArchipelException {
		// Store reuses the create hook, so every update also rebuilds business units, dialog
		// access and general access rights from the object's current lists.
		actionsAfterCreatePO(obj);
	} // End actionsAfterStorePO(...)

	/**
	 * Initializes the prepared statement for the loadInfo operation.
	 *
	 * @param stmt The prepared statement to be initialized.
	 * @param obj  The object of this statement.
	 * @throws SQLException
	 */
	@Override
	public void loadInfo(PreparedStatement stmt, UserGroup obj) throws Exception {
		UserGroup userGroup = obj;
		int index = 1;
		// The id must already be set on obj, because it is the only parameter of LOAD.
		stmt.setLong(index++, userGroup.getID());
		ResultSet rs = null;

		try {
			rs = stmt.executeQuery();
			// When no row matches, an SQLException with vendor code 1403 is thrown before any
			// field is set, so obj is left unchanged.
			if (rs.next() == false) {
				throw new SQLException("", "", 1403);
			}
			// index is now 2, skipping the usergroup_id column
			userGroup.setGroupName(rs.getString(index++));
			userGroup.setDescription(rs.getString(index++));
			userGroup.setActive(("Y".equals(rs.getString(index++))));
			userGroup.setRemark(rs.getString(index++));
			userGroup.setContactManagerActive(("Y".equals(rs.getString(index++))));
			// getLong and getByte return 0 for SQL NULL, so a missing modifier id or byte setting
			// reads as 0.
			userGroup.setSystemUserID(rs.getLong(index++));
			userGroup.setTimestamp(rs.getTimestamp(index++));
			userGroup.setSingleTask(("Y".equals(rs.getString(index++))));
			userGroup.setEnableLeaseBuyBack("Y".equals(rs.getString(index++)));
			userGroup.setAllowChngCustPaymentTerm("Y".equals(rs.getString(index++)));
			userGroup.setDashboard(rs.getByte(index++));
			userGroup.setAuthRightsContract(("Y".equals(rs.getString(index++))));
			userGroup.setAuthRightsPricelist(("Y".equals(rs.getString(index++))));
			userGroup.setPasswordRequired(rs.getInt(index++) == 1);
			userGroup.setMultipleLoginAllowed(rs.getInt(index++) == 1);
			userGroup.setPasswordChangeAllowed(rs.getInt(index++) == 1);
			// The cast keeps only the low byte, so a stored 300 becomes 44.
			userGroup.setPasswordComplexity((byte) rs.getInt(index++));
			userGroup.setMinPasswordLength((byte) rs.getInt(index++));
			userGroup.setInvoicedTillDate(rs.getInt(index++) == 1);
			userGroup.setServiceCharges("Y".equals(rs.getString(index++)));
			userGroup.setDashboardWearer(rs.getByte(index++));
			userGroup.setDashboardClient(rs.getByte(index++));
			userGroup.setDashboardDepartment(rs.getByte(index++));
			userGroup.setDisablePrintTable("Y".equals(rs.getString(index++)));
			userGroup.setDisableExportTable("Y".equals(rs.getString(index++)));
			userGroup.setSettlementAdjustments("Y".equals(rs.getString(index++)));
			userGroup.setFullAccessSterilizationRuns("Y".equals(rs.getString(index++)));
			userGroup.setAllowInvoicePeriodCloseDate("Y".equals(rs.getString(index++)));
			userGroup.setAllowContractCoefficient("Y".equals(rs.getString(index++)));
			userGroup.setAllowContactMgrReview("Y".equals(rs.getString(index++)));
			userGroup.setAllowContactMgrClose("Y".equals(rs.getString(index++)));
			userGroup.setAllowCredits("Y".equals(rs.getString(index++)));
			userGroup.setBm6AdvancedFeatures("Y".equals(rs.getString(index++)));
			userGroup.setAllowDeleteFinalInvoices("Y".equals(rs.getString(index++)));
			userGroup.setRouteStopAccess(rs.getByte(index++));
			userGroup.setAllowEnterInvoiceDate("Y".equals(rs.getString(index++)));
			userGroup.setAllowAddInactiveCustCircInv("Y".equals(rs.getString(index++)));
			userGroup.setAllowRouteReturns("Y".equals(rs.getString(index++)));
			userGroup.setAllowSmartBarcodes("Y".equals(rs.getString(index++)));
			userGroup.setAllowResetRefMax("Y".equals(rs.getString(index++)));
			userGroup.setAllowWebRouteCheckIn(rs.getByte(index++));
			userGroup.setInvoiceIncompleteBulkRoutes("Y".equals(rs.getString(index++)));
			// Column 44, the last one, is read without an increment.
			userGroup.setEditContractCustStartDate("Y".equals(rs.getString(index)));
		} finally {
			// Only the result set is closed here, because the statement was passed in by the
			// caller.
			DbUtils.close(rs);
		}
		
	} // End loadInfo(...)

	/**
	 * Loads the details of a user group (menu flag, business units, dialog access
	 * and general access rights)
	 *
	 * @param obj the object of this statement.
	 */

	@Override
	public void loadDetails(UserGroup obj) throws ServerArchipelException {
		UserGroup userGroup = obj;
		// This only ever sets the flag to true; when there is no menu, obj keeps whatever value it
		// already held.
		if (hasMenuDefined(userGroup.getID())) {
			userGroup.setMenuDefined(true);
		}
		userGroup.setAllBusinessUnits(genericLoadAll(userGroup.getID(), BusinessUnitPerUserGroup.class));
		// Dialog access is loaded through pdUserGroupDialogAccess, while business units and access
		// rights use genericLoadAll keyed by the group id.
		userGroup.setAllUserGroupDialogAccess(pdUserGroupDialogAccess.loadAll(userGroup.getID(), true));
		userGroup.setGeneralAccessRightsList(genericLoadAll(userGroup.getID(), UserGroupAccessRightsList.class));
	} // End loadDetails(...)

	/**
	 * Get all User Group data from the database.
	 *
	 * 
	 * @return Collection Object containing the Records or zero in size.
	 */
	@Override
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<UserGroup> al = null;
		UserGroup userGroup = new UserGroup();
		int index = 1;

		try {
			// Selects 36 columns, and the loop reads them by position in this order. Service
			// charges, print and export table, settlement adjustments, reset-ref-max, web route
			// check-in, invoice-incomplete-bulk-routes and edit-start-date are not selected, so
			// groups in this list do not have those settings loaded.
			String sqlStatement = "SELECT" + " USERGROUP_ID, GROUPNAME, DESCRIPTION, ACTIVE," + "  REMARK," +
					"        CONTACTMANAGERACTIVE, SYSTEMUSER_ID, TIMESTAMP, SINGLETASK, ENABLELEASEBUYBACK," + 
					"                            allowchngcustpaymentterm, dashboard, authrightscontract, authrightspricelist, passwordrequired, multipleloginallowed," +
					"                            passwordchangeallowed, passwordcomplexity, minpasswordlength, invoicedtilldate, switchboardwearers, switchboardclients," + 
					"                            switchboarddepartments, fullaccesssterilizationruns, allowinvoiceperiodclosedate, allowcontractcoefficient, allowcontactmgrreview, " +
					"\t\t\t\t\t\t\t\t\t\t\t\t\t\tallowcontactmgrclose, allowcredits, BILLINGMETHOD6ADVANCED, ALLOWDELETEFINALINVOICES" +
					", ROUTESTOPACCESS, ALLOWENTERINVOICEDATE, ALLOWADDINACTIVECUSTCIRCINV, ALLOWROUTERETURNS, ALLOWREPLACESBC"
					+ "  FROM USERGROUP ";

			// A null where clause means no filter; variables are bound only when a clause was
			// added, so getSQLWhere and doBindVariables must agree on the same criteria.
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat("WHERE " + sqlWhere);
			}
			// Qualified by the bare table name, which works because the FROM clause gives
			// USERGROUP no alias; getDBColumnByPropertyName returns columns qualified in the same
			// way.
			sqlStatement = sqlStatement.concat(" ORDER BY USERGROUP.GROUPNAME");
			stmt = con.prepareStatement(sqlStatement);
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();

			// The fetch size is only an initial capacity; the list still grows to hold every row.
			al = new ArrayList<>(rs.getFetchSize());
			while (rs.next()) {
				index = 1;
				// A fresh UserGroup for each row, so each list entry is its own object.
				userGroup = new UserGroup();
				userGroup.setID(rs.getLong(index++));
				userGroup.setGroupName(rs.getString(index++));
				userGroup.setDescription(rs.getString(index++));
				userGroup.setActive(("Y".equals(rs.getString(index++))));
				userGroup.setRemark(rs.getString(index++));
				userGroup.setContactManagerActive(("Y".equals(rs.getString(index++))));
				userGroup.setSystemUserID(rs.getLong(index++));
				userGroup.setTimestamp(rs.getTimestamp(index++));
				userGroup.setSingleTask(("Y".equals(rs.getString(index++))));
				userGroup.setEnableLeaseBuyBack("Y".equals(rs.getString(index++)));
				userGroup.setAllowChngCustPaymentTerm("Y".equals(rs.getString(index++)));
				userGroup.setDashboard(rs.getByte(index++));
				userGroup.setAuthRightsContract(("Y".equals(rs.getString(index++))));
				userGroup.setAuthRightsPricelist(("Y".equals(rs.getString(index++))));
				userGroup.setPasswordRequired(rs.getInt(index++) == 1);
				userGroup.setMultipleLoginAllowed(rs.getInt(index++) == 1);
				userGroup.setPasswordChangeAllowed(rs.getInt(index++) == 1);
				userGroup.setPasswordComplexity((byte) rs.getInt(index++));
				userGroup.setMinPasswordLength((byte) rs.getInt(index++));
				userGroup.setInvoicedTillDate(rs.getInt(index++) == 1);
				userGroup.setDashboardWearer(rs.getByte(index++));
				userGroup.setDashboardClient(rs.getByte(index++));
				userGroup.setDashboardDepartment(rs.getByte(index++));
				userGroup.setFullAccessSterilizationRuns("Y".equals(rs.getString(index++)));
				userGroup.setAllowInvoicePeriodCloseDate("Y".equals(rs.getString(index++)));
				userGroup.setAllowContractCoefficient("Y".equals(rs.getString(index++)));
				userGroup.setAllowContactMgrReview("Y".equals(rs.getString(index++)));
				userGroup.setAllowContactMgrClose("Y".equals(rs.getString(index++)));
				userGroup.setAllowCredits("Y".equals(rs.getString(index++)));
				userGroup.setBm6AdvancedFeatures("Y".equals(rs.getString(index++)));
				userGroup.setAllowDeleteFinalInvoices("Y".equals(rs.getString(index++)));
				userGroup.setRouteStopAccess(rs.getByte(index++));
				userGroup.setAllowEnterInvoiceDate("Y".equals(rs.getString(index++)));
				userGroup.setAllowAddInactiveCustCircInv("Y".equals(rs.getString(index++)));
				userGroup.setAllowRouteReturns("Y".equals(rs.getString(index++)));
				// Column 36, the last one, is read without an increment.
				userGroup.setAllowSmartBarcodes("Y".equals(rs.getString(index)));
				al.add(userGroup);
			}
		} catch (Exception e) {
			// If handle returns instead of throwing, al is returned as it stood: null when the
			// failure came before the query ran, otherwise the rows read so far.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	} // End getCollection(...)

	/**
	 * Maps the few filterable property names to USERGROUP-qualified columns. Matching is exact and
	 * case-sensitive, and the keys differ in case: 'USERGROUP_ID', 'ACTIVE' and
	 * 'AUTHRIGHTSCONTRACT' are upper case but 'description' is lower case, so 'DESCRIPTION' throws
	 * IllegalArgumentException. A null property throws NullPointerException at the first equals
	 * call.
	 */
	public static String getDBColumnByPropertyName(String property) {
		if (property.equals("USERGROUP_ID")) {
			return "USERGROUP.USERGROUP_ID";
		} else if ("description".equals(property)) {
			return "USERGROUP.DESCRIPTION";
		} else if ("ACTIVE".equals(property)) {
			return "USERGROUP.ACTIVE";
		} else if ("AUTHRIGHTSCONTRACT".equals(property)) {
			return "USERGROUP.AUTHRIGHTSCONTRACT";
		} else {
			throw new IllegalArgumentException("Wrong property : " + property);
		}
	}

	/**
	 * The instance hook delegates to the static mapping, so static and instance callers share one
	 * table.
	 */
	@Override
	public String getDBColumnByProperty(String property) {
		return getDBColumnByPropertyName(property);
	}

	/**
	 * Loads the active user groups that have a business unit in the given plant.
	 *
	 * @return the user groups found, or null if there are none.
	 */
	public ArrayList<UserGroup> getUserGroupsForPlant(long plantID) throws ServerArchipelException {
		// Stays null until the first row arrives, so a plant with no active group yields null
		// rather than an empty list.
		ArrayList<UserGroup> dataArray = null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		// Reaches the plant through businessunitsperusergroup and businessunit; distinct merges a
		// group that has several business units in the plant into one row. Only 13 columns are
		// read, with systemuser_id and timestamp placed before contactmanageractive, unlike the
		// other selects.
		String sqlStatement = "select distinct u.usergroup_id, "
				+ "u.groupname, u.description, u.active, u.remark, "
				+ "u.systemuser_id, u.timestamp, u.contactmanageractive, u.singletask, u.enableleasebuyback, "
				+ "u.disableprinttable, u.disableexporttable, u.billingmethod6advanced "
				+ "from usergroup u, businessunitsperusergroup g, businessunit b "
				+ "where b.plant_id = ? and b.businessunit_id = g.businessunit_id "
				+ "and g.usergroup_id = u.usergroup_id and u.active='Y'";
		try {
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, plantID);
			rs = stmt.executeQuery();

			while (rs.next()) {
				UserGroup ug = new UserGroup();
				int index = 1;
				ug.setID(rs.getLong(index++));
				ug.setGroupName(rs.getString(index++));
				ug.setDescription(rs.getString(index++));
				// The where clause admits only 'Y', so this always sets the group active.
				ug.setActive("Y".equals(rs.getString(index++)));
				ug.setRemark(rs.getString(index++));
				ug.setSystemUserID(rs.getLong(index++));
				ug.setTimestamp(rs.getTimestamp(index++));
				ug.setContactManagerActive(("Y".equals(rs.getString(index++))));
				ug.setSingleTask(("Y".equals(rs.getString(index++))));
				ug.setEnableLeaseBuyBack("Y".equals(rs.getString(index++)));
				ug.setDisablePrintTable("Y".equals(rs.getString(index++)));
				ug.setDisableExportTable("Y".equals(rs.getString(index++)));
				ug.setBm6AdvancedFeatures("Y".equals(rs.getString(index)));
				if (dataArray == null) {
					dataArray = new ArrayList<>();
				}
				dataArray.add(ug);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return dataArray;
	} // End getUserGroupsForPlant(...)

	/**
	 * Checks if a user group has a menu defined or not.
	 *
	 * @return true - if a menu is defined for the user group false - if no menu is
	 *         defined for the user group
	 */
	public boolean hasMenuDefined(long userGroupID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;
		try {
			// count(*) returns one row even when nothing matches, so the else branch is reached
			// only if no row comes back at all; any count above zero gives true.
			stmt = con.prepareStatement("select count(*) from menusperusergroup where usergroup_id = ?");
			stmt.setLong(1, userGroupID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				if (rs.getInt(1) > 0)
					result = true;
			} else
				throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * Checks whether the user's group is allowed to specify an 'Invoiced Till'
	 * date.
	 *
	 * @return true - if so false - otherwise
	 */
	public boolean isUserGroupAllowInvoicedTill(long systemUserID) throws ServerArchipelException {
		boolean result = false;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// Joins the user to their group; the flag is an integer column, so only 1 gives true.
		String sqlStatement = "select u.invoicedtilldate\n" + "                      from usergroup u, systemuser su\n"
				+ "                      where u.usergroup_id = su.usergroup_id\n" + "                      and su.systemuser_id = ?";

		try {
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, systemUserID);
			rs = stmt.executeQuery();
			// An unknown system user leaves the result false.
			if (rs.next()) {
				result = rs.getInt(1) == 1;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * Updates user group to inactive.
	 *
	 */
	public void updateUserGroupToInactive(long userGroupID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			// Only the active flag, timestamp and modifier change; child rows and system users
			// stay as they are, and the contact-manager cleanup run by store is not triggered.
			String sqlStatement = " update usergroup \n" + "    set active = 'N', "
					+ "    timestamp = ?, systemuser_id = ?" + "    where usergroup_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
			// The modifier comes from the delegate's getSysUserID() rather than from a parameter.
			stmt.setLong(idx++, getSysUserID());
			stmt.setLong(idx++, userGroupID);
			// The update count is not checked, so an unknown id changes nothing and raises no
			// error.
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Loads all active user groups that are not single task, except ABSADM.
	 *
	 * @return ArrayList Object containing all the User Groups found.
	 */
	public ArrayList<UserGroup> getUserGroupsForWorkflow() throws ServerArchipelException {
		// Starts as an empty list, so no match returns an empty list rather than null.
		ArrayList<UserGroup> dataArray = new ArrayList<>();
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// The values are bound rather than inlined: active 'Y', single task 'N', and a group name
		// different from ABSADM, compared exactly.
		String sqlStatement = "select UG.USERGROUP_ID, UG.GROUPNAME, UG.DESCRIPTION, UG.SYSTEMUSER_ID, UG.TIMESTAMP\r\n" + 
				" from USERGROUP UG\r\n" + 
				" where UG.ACTIVE = ?\r\n" + 
				"   and UG.SINGLETASK = ?\r\n" + 
				"\t\tand UG.GROUPNAME <> ?";
		try {
			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(1, "Y");
			stmt.setString(2, "N");
			stmt.setString(3, "ABSADM");
			rs = stmt.executeQuery();
			while (rs.next()) {
				int index = 1;
				// Only id, name, description, modifier and timestamp are set on each group.
				UserGroup ug = new UserGroup(rs.getLong(index++));
				ug.setGroupName(rs.getString(index++));
				ug.setDescription(rs.getString(index++));
				ug.setSystemUserID(rs.getLong(index++));
				ug.setTimestamp(rs.getTimestamp(index++));
				dataArray.add(ug);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return dataArray;
	}
	
	/**
	 * Loads the active user groups that have contract authorization rights.
	 **/
	public List<ContractUserGroup> getUserGroupsForContract() throws ServerArchipelException {
		List<ContractUserGroup> dataArray = new ArrayList<>();
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		// Checked once before the query, so the module lookup is not repeated for each row.
		boolean hasUnfCustom = systemSettingsAndModulesMgr.hasModule(ABSModules.UNFCUSTOM);

		// Active groups with contract authorization, sorted by name; only id, name and description
		// are read.
		String sqlStatement = "select UG.USERGROUP_ID, " + 
				"\t\t\t\tUG.GROUPNAME, " + 
				"\t\t\t\tUG.DESCRIPTION" + 
				"  from USERGROUP UG" + 
				"  where UG.ACTIVE = ?" + 
				"    and UG.AUTHRIGHTSCONTRACT = ?" + 
				"  order by UG.GROUPNAME";
		try {
			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(1, "Y");
			stmt.setString(2, "Y");
			rs = stmt.executeQuery();
			while (rs.next()) {
				int index = 1;
				long ugID = rs.getLong(index++);
				ContractUserGroup ug = new ContractUserGroup(ugID);
				ug.setGroupName(rs.getString(index++));
				ug.setDescription(rs.getString(index++));
				
				// With the module present, each group costs one more query through
				// pdBusinessUnitPerUserGroup while this result set is still open; without it,
				// business units are left unset.
				if (hasUnfCustom) {
					ug.setAllBusinessUnits(pdBusinessUnitPerUserGroup.loadMinimalInfo(ugID));
				}
				
				dataArray.add(ug);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return dataArray;
	}
	
	/**
	 * Returns the User Group ID for the MUA User Group
	 */
	public long getUserGroupIDForMUA() throws ServerArchipelException {
		// Remains 0 when no group has the name MYUNIFORMASSISTANT, or when the query fails and
		// handle returns.
		long userGroupID = 0;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		String sqlStatement = "select UG.USERGROUP_ID from USERGROUP UG where UG.GROUPNAME = ?";
		try {
			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(1, "MYUNIFORMASSISTANT");
			rs = stmt.executeQuery();
			// The query has no ordering, so if several groups share the name, whichever row comes
			// first wins.
			if(rs.next()) {
				userGroupID = rs.getLong(1);
			} 
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return userGroupID;
	}
	
	/** Returns the invoice-incomplete-bulk-routes flag of the system user's group;
	 * true if it cannot be determined.
	 */
	public boolean isInvoiceIncompleteBulkRoutesForSystemUser(long systemUserID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		String sqlStatement = 
				"select UG.INVOICEINCOMPLETEBULKROUTES\r\n" + 
				"  from SYSTEMUSER SU\r\n" + 
				"  join USERGROUP UG\r\n" + 
				"    on UG.USERGROUP_ID = SU.USERGROUP_ID\r\n" + 
				" where SU.SYSTEMUSER_ID = ?\r\n" + 
				"";
		try {
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, systemUserID);
			rs = stmt.executeQuery();
			// A system user with no matching row counts as true, while a row whose value is
			// anything but 'Y', including null, gives false.
			if (!rs.next()) {
				return true;
			}
			// Returning inside try still runs the finally block, which closes the result set and
			// the statement.
			return "Y".equals(rs.getString(1));
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		// Reached only after an exception that handle did not rethrow; the fallback is true, the
		// same as the no-row case.
		return true;
	}
	
	/**
	 * Follows the same pattern as isInvoiceIncompleteBulkRoutesForSystemUser for
	 * EDITCONTRACTCUSTSTARTDATE: the result is true when the user has no matching row or after a
	 * handled failure, and otherwise true only for 'Y'.
	 */
	public boolean isEditContractCustStartDateForSystemUser(long systemUserID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		String sqlStatement = "select UG.EDITCONTRACTCUSTSTARTDATE\r\n" + 
				"  from SYSTEMUSER SU\r\n" + 
				"  join USERGROUP UG\r\n" + 
				"    on UG.USERGROUP_ID = SU.USERGROUP_ID\r\n" + 
				" where SU.SYSTEMUSER_ID = ?\r\n" + 
				"";
		try {
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, systemUserID);
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return true;
			}
			return "Y".equals(rs.getString(1));
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return true;
	}
	
} // End class PDUserGroup
