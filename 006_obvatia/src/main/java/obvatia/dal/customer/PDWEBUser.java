/*
 * Maps web user accounts between the WEBUSER table and WEBUser objects, and gathers the session,
 * password, lockout and lookup queries used around web and handheld logins. The constructor fills
 * the inherited CREATE, STORE, LOAD, REMOVE and lock statements. The bind order in createOrStore
 * and the read order in loadInfo must follow those column lists exactly, and getCollection must
 * follow its own select list. Saving a user continues in actionsAfterCreatePO or
 * actionsAfterStorePO, which write customer links, menu dialog links and, on store, a new password
 * hash. Most other methods run one statement on the transaction's shared connection, close their
 * JDBC objects in finally and pass failures to ExceptionHandlerServer.
 */
package obvatia.dal.customer;

import obvatia.bl.ABSModules;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.WebUserDialog;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.WEBUser;
import obvatia.bl.customer.WEBUserCustomer;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.PDWebUserDialog;
import obvatia.dto.ga.GAWebUserDTO;
import obvatia.dto.ga.GAWebUserDepartmentDTO;
import obvatia.dto.la.LAWebUserDTO;
import obvatia.dto.la.LAWebUserDepartmentDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSEncryption;
import obvatia.util.ABSEncryptionFactory;
import obvatia.util.ABSNumberUtils;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import org.springframework.stereotype.Repository;

/**
 * Spring repository for WEBUser rows, built on the generic PersistenceDelegate; besides the
 * standard create, store, load and remove path it offers narrow queries and updates that touch
 * only a few WEBUSER columns or the session tables.
 */
@Repository
public class PDWEBUser extends PersistenceDelegate<WEBUser> {

	/**
	 * Supplies the delivery days for each department returned by
	 * getAllDepartmentsForWEBUserAndCustomer, with one call per department row.
	 */
	private PDDepartment pdDepartment;
	/**
	 * Deletes a user/menu dialog link when actionsAfterStorePO meets an entry flagged 'D'.
	 */
	private PDWebUserDialog pdWebUserDialog;
	/**
	 * Answers the module check in hasTempAssignPoolGarments, whose result goes into the GA login
	 * DTO.
	 */
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr; 

	//============================================================
	// Constants
	//============================================================
	public static final int NO_OF_COLUMNS = 73;

	// ============================================================
	// Constructors
	// ============================================================
	public PDWEBUser() {
		// The base constructor runs first; the inherited SQL strings are then assigned here, so
		// these values are the ones later used by create, store, loadInfo and removal.
		super();
		// Insert column list, 73 names long, matching NO_OF_COLUMNS, from which the values list is
		// produced; adding or removing a column means changing this list, the constant and the
		// bind sequence in createOrStore together. Order matters: createOrStore binds the new ID
		// first, then the login name, then the password hash and its scheme name, then the rest in
		// exactly this order, ending with TWOFACTORAUTHSECRET at position 73.
		CREATE =
			"insert into WEBUSER (webuser_id, loginname, password, passwordencryption, active, accessgarments, accessnongarments " +
     		"	, accesssalesitems, readonly, language_id, welcomemessage, systemuser_id, timestamp " + 
     		"	, allowdeliveryrealloc, allowpatientdayentry, allowbudgetentry, allowcostreports, allowlockerentry " +
     		"  , ACCESSFINANCIALDETAILS " +
     		"  , SHOWGARMENTS, emailaddress, plant_id, lastinlogtimestamp, passwordchanged, passwordexpiresdays, changepasswordnextlogin " +
     		"  , showgarmentgrade, showgarmentissuedate, showgarmentstay, showgarmentwashesissue, showgarmentwashestotal " +
     		"  , showgarmentrepairsissue,showgarmentrepairstotal, showgarmentrewashesissue,showgarmentrewashestotal " +
			" " + 
			" , showparentproduct " +
			" , showgarmentweeksinuseissue, showgarmentweeksinusetotal, showgarmentfreeofcharge, ProductDescriptionOnly, AllowSales, SHOWRESIDENTIALINSCANDATE" +
			" , webReportPreviewer " +
			" , LAUNDRYREPRESENT" +
			" , CUSTOMINFOACCESS" +
			" , USERFOLDERACCESS" +
			" , SECUREFOLDERACCESS" +
			" , lastLogoutTimestamp" +
			" , phoneid" +
			" , allowcreatebudgettransactions " +
			" , convertedpassword " +
			" , wearerAccess, emblemTemplateAccess, extendedWearerSearch" +
			" , SIZESELECTION " + 
			" , WEBREPORTCUSTOMERSELECTION " +
			" , allowMoveWearer " +
			" , allowMoveClient " +
			" , itemdispenseinuse, itemdispenseinquiryonly, itemdispensedefaultdp_id, itemdispensesizerule, itemdispenseoverissuerule " +
			" , itemdispensesoildscan " +
      " , ALLOWCHANGEPASSWORD " +
      " , ALLOWCHANGEEMAIL " +
      " , AUTOCONFIRMWEBORDER " +
      " , FAILEDLOGINS " + 
      " , PAYINVOICES " + 
      " , LOCKEDOUTTIMESTAMP " + 
      " , ALLOWCREATECONTACTS " +
      " , ALLOWCLOSECONTACTS " +
      " , TWOFACTORAUTHSECRET " +
     		") " + 
			"values (" + getParams(NO_OF_COLUMNS) + ")";
		// Same columns as CREATE minus webuser_id, password and passwordencryption, so 70
		// assignments plus the key in the where clause give 71 placeholders. The password is never
		// written by this update; it changes only through updatePassword, changePassword or the
		// converted-password path. createOrStore skips the ID and hash binds when storing and
		// binds the ID last, at position 71.
		STORE =
			"update WEBUSER set loginname = ?, active = ?, accessgarments = ?,  " +
			"	accessnongarments = ?, accesssalesitems = ?, readonly = ?, language_id = ?, welcomemessage = ?, systemuser_id = ?,  " +
			"	timestamp = ?, allowdeliveryrealloc = ?, allowpatientdayentry = ?, allowbudgetentry = ?, allowcostreports = ?, allowlockerentry = ? " + 
			" , ACCESSFINANCIALDETAILS = ?" + 
			" , SHOWGARMENTS = ? " +
			" , emailaddress = ?, plant_id = ?, lastinlogtimestamp = ?, passwordchanged = ?, passwordexpiresdays = ?, changepasswordnextlogin = ? " +
			" , showgarmentgrade = ?, showgarmentissuedate = ?, showgarmentstay = ?, showgarmentwashesissue = ?, showgarmentwashestotal = ? " +
     		" , showgarmentrepairsissue = ?, showgarmentrepairstotal = ?, showgarmentrewashesissue = ?,showgarmentrewashestotal = ? " +
			" " + 
			" , showparentproduct = ? " +
			" , showgarmentweeksinuseissue = ?, showgarmentweeksinusetotal = ?, showgarmentfreeofcharge = ?" +
			" , ProductDescriptionOnly = ?, AllowSales = ?, SHOWRESIDENTIALINSCANDATE = ? " +
			" , webReportPreviewer = ?" +
			" , LAUNDRYREPRESENT = ?" +
            " , CUSTOMINFOACCESS = ?" +
            " , USERFOLDERACCESS = ?" +
            " , SECUREFOLDERACCESS = ?" +
            " , lastLogoutTimestamp = ?" +
            " , phoneid = ?" +
            " , allowcreatebudgettransactions = ? " +
            " , convertedpassword = ? " +
            " , wearerAccess = ?, emblemTemplateAccess = ?, extendedWearerSearch = ? " +
            " , SIZESELECTION = ? " +
            " , WEBREPORTCUSTOMERSELECTION = ? " +
            " , allowMoveWearer = ?, allowMoveClient = ? " +
            " , itemdispenseinuse = ?, itemdispenseinquiryonly = ?, itemdispensedefaultdp_id = ?, itemdispensesizerule = ?, itemdispenseoverissuerule = ? " +
            " , itemdispensesoildscan = ? " +            
            " , ALLOWCHANGEPASSWORD = ? " +
      	    " , ALLOWCHANGEEMAIL = ? " +
      	    " , AUTOCONFIRMWEBORDER = ? " +
      	    " , FAILEDLOGINS = ? " + 
      	    " , PAYINVOICES = ? " + 
      	    " , LOCKEDOUTTIMESTAMP = ? " +
      	    " , ALLOWCREATECONTACTS = ? " +
      	    " , ALLOWCLOSECONTACTS = ? " +
      	    " , TWOFACTORAUTHSECRET = ? " +
			" " + 
			" where webuser_id = ?"; 
		// Two details of this order are relied on by loadInfo: passwordencryption comes before
		// password, unlike CREATE, and two plant-language subqueries sit between
		// itemdispensesoildscan and ALLOWCHANGEPASSWORD. It also returns the stored hash and
		// LOCKEDOUTTIMESTAMP, which getCollection leaves out. The scalar subqueries give null when
		// the user has no plant, so the row is still returned.
		LOAD =
			"select webuser_id, loginname, passwordencryption, password, active, accessgarments, accessnongarments " +
			"	, accesssalesitems, readonly, language_id, welcomemessage, systemuser_id, timestamp " + 
			"	, allowdeliveryrealloc, allowpatientdayentry, allowbudgetentry, allowcostreports, allowlockerentry " + 
			" , ACCESSFINANCIALDETAILS" + 
			" , SHOWGARMENTS " + 
			" , emailaddress, plant_id, lastinlogtimestamp, passwordchanged, passwordexpiresdays, changepasswordnextlogin " +
			" , showgarmentgrade, showgarmentissuedate, showgarmentstay, showgarmentwashesissue, showgarmentwashestotal " +
     		" , showgarmentrepairsissue,showgarmentrepairstotal, showgarmentrewashesissue,showgarmentrewashestotal " +
			" " + 
			" , showparentproduct " +
			" , showgarmentweeksinuseissue, showgarmentweeksinusetotal, showgarmentfreeofcharge, ProductDescriptionOnly, AllowSales, SHOWRESIDENTIALINSCANDATE " + 
			" , webReportPreviewer, LAUNDRYREPRESENT, CUSTOMINFOACCESS, USERFOLDERACCESS, SECUREFOLDERACCESS, lastLogoutTimestamp" +
			" , phoneid" +
			" , allowcreatebudgettransactions " +
			" , convertedpassword, wearerAccess, emblemTemplateAccess, extendedWearerSearch" +
			" , SIZESELECTION " + 
			" , WEBREPORTCUSTOMERSELECTION " +
			" , allowMoveWearer " +
			" , allowMoveClient " +
			" , itemdispenseinuse, itemdispenseinquiryonly, itemdispensedefaultdp_id, itemdispensesizerule, itemdispenseoverissuerule " +
			" , itemdispensesoildscan " +
			// language of the plant the web user belongs to
			" , (select p.language_id from plant p where p.plant_id = webuser.plant_id)" +
			"\n" +
			" , (select l.code\n" +
			"          from languages l\n" +
			"         where l.language_id =\n" +
			"               (select p.language_id\n" +
			"                  from plant p\n" +
			"                 where p.plant_id = webuser.plant_id))\n" +
			" , ALLOWCHANGEPASSWORD " +
	      " , ALLOWCHANGEEMAIL " +
	      " , AUTOCONFIRMWEBORDER " +
	      " , FAILEDLOGINS " + 
	      " , PAYINVOICES " +
	      " , LOCKEDOUTTIMESTAMP " + 
	      " , ALLOWCREATECONTACTS " +
	      " , ALLOWCLOSECONTACTS " +
	      " , TWOFACTORAUTHSECRET " +
	      " from WEBUSER where webuser_id = ? "; 

		// Deletes by key only; actionsAfterRemovePO clears INTERNETORDER references to the same
		// ID.
		REMOVE = "delete from WEBUSER where webuser_id = ? ";
		// Reads the audit columns while taking a row lock with FOR UPDATE, so another transaction
		// writing the same web user waits until this one ends.
		LOCK_AND_GET_UPD_INFO =
			"select systemuser_id, timestamp from WEBUSER where webuser_id = ? " +
			" for update";
	}

	// ===========================================================
	// Methods
	// ===========================================================

	@Override
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// Builds a list query over WEBUSER joined to LANGUAGES and PLANT, strips three special
		// fields out of the criteria before the rest becomes the generic where clause, and maps
		// every row into a WEBUser. Because the joins are inner, users whose language or plant row
		// is missing are not returned, which is why getLanguage() and getPlant() are dereferenced
		// below without a null check. The password hash and lockout time are not selected. If the
		// handler returns after a failure before the list exists, null is returned.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		// selectBySysSetting records that a newwebapp condition was present at all; isNewWebApp
		// holds its value and chooses between the plant filter and the business unit filter.
		boolean selectBySysSetting = false, isNewWebApp = false; 
		
		// perfImprove swaps the per-user customer load for one aggregated subquery column;
		// showAllPlants switches the session-based filter off entirely.
		boolean perfImprove = false, showAllPlants = false;
		try {
			// added for performance improve
			SelectionCriteria.ConditionObject co = sc.getConditionForField("perfImprove");
			if (co != null) {
				perfImprove = true;
				sc.removeCondition(co);
			}
			
			// With perfImprove the extra last column joins the number of customer links, the
			// smallest customer name and the smallest customer number with '&', for example
			// '3&Alpha&1001'; the two minima are taken separately, so name and number need not
			// come from the same customer. Oracle concatenation treats null as empty, so a user
			// without links gives '0&&'. The row mapping reads this text last into
			// setTextMultiple.
			String sqlStatement = 
				"SELECT A.WEBUSER_ID,A.LOGINNAME, A.PASSWORDENCRYPTION, A.ACTIVE,A.ACCESSGARMENTS,A.ACCESSNONGARMENTS,A.ACCESSSALESITEMS,A.READONLY,A.LANGUAGE_ID,A.WELCOMEMESSAGE,A.SYSTEMUSER_ID,A.TIMESTAMP,LANGUAGES.CODE, ALLOWDELIVERYREALLOC, ALLOWPATIENTDAYENTRY,ALLOWBUDGETENTRY,ALLOWCOSTREPORTS,ALLOWLOCKERENTRY,ACCESSFINANCIALDETAILS,SHOWGARMENTS" +
				" , emailaddress, a.plant_id, plant.code, plant.name, lastinlogtimestamp, passwordchanged, passwordexpiresdays, changepasswordnextlogin " +						
				" , showgarmentgrade, showgarmentissuedate, showgarmentstay, showgarmentwashesissue, showgarmentwashestotal " +
				" , showgarmentrepairsissue,showgarmentrepairstotal, showgarmentrewashesissue,showgarmentrewashestotal " +
				" " +
				" , showparentproduct " +
				" , showgarmentweeksinuseissue, showgarmentweeksinusetotal, showgarmentfreeofcharge, ProductDescriptionOnly, AllowSales, A.SHOWRESIDENTIALINSCANDATE " + 
				" " +
				" , webReportPreviewer, A.LAUNDRYREPRESENT, A.CUSTOMINFOACCESS, A.USERFOLDERACCESS, A.SECUREFOLDERACCESS, a.lastLogoutTimestamp, a.phoneid, allowcreatebudgettransactions, a.convertedpassword" +
				" , A.wearerAccess, A.emblemTemplateAccess, extendedWearerSearch " +
				" " + 
				" , SIZESELECTION " +
				" , WEBREPORTCUSTOMERSELECTION " +
				" " + 
				" , allowMoveWearer " +
				" , allowMoveClient " +
				" , A.itemdispenseinuse, A.itemdispenseinquiryonly, A.itemdispensedefaultdp_id, A.itemdispensesizerule, A.itemdispenseoverissuerule " +
				" , A.itemdispensesoildscan " +
        " , A.ALLOWCHANGEPASSWORD, A.ALLOWCHANGEEMAIL, AUTOCONFIRMWEBORDER, A.FAILEDLOGINS, A.PAYINVOICES " + 
        " , ALLOWCREATECONTACTS, ALLOWCLOSECONTACTS " +
        " , A.TWOFACTORAUTHSECRET " +
				(perfImprove ? ", (select count(1)||'&'||min(c.name)||'&'||min(c.customernumber) FROM WEBUSERCUSTOMER w left join customer c on c.customer_id = w.CUSTOMER_ID where w.webuser_id = a.webuser_id)" : "") +
				"FROM WEBUSER A, LANGUAGES, plant WHERE A.LANGUAGE_ID = LANGUAGES.LANGUAGE_ID and a.plant_id = plant.plant_id";
			
			// newwebapp must carry a Boolean value; anything else fails the cast and the exception
			// goes to the handler.
			co = sc.getConditionForField("newwebapp");
			if (co != null) {
				selectBySysSetting = true;
				isNewWebApp = ((Boolean)co.getValue()).booleanValue();
				sc.removeCondition(co);
			}
			
			// showAllPlants overrides newwebapp: when true, no plant or business unit restriction
			// is added even though newwebapp was given.
			co = sc.getConditionForField("showAllPlants");
			if (co != null) {
				showAllPlants = ((Boolean)co.getValue()).booleanValue();
				sc.removeCondition(co);
			}
			
			// New web app: keep users of the session business unit's plant. Otherwise keep users
			// with no customer links at all, plus users linked to at least one customer whose
			// default business unit, or one of whose activity process business units, is the
			// session business unit; the same unit ID fills both placeholders.
			if (selectBySysSetting && !showAllPlants) {
				sqlStatement +=
						isNewWebApp ? (" AND A.PLANT_ID = ? ") : 
								" AND (" +
						"        (NOT EXISTS(SELECT 1 FROM WEBUSERCUSTOMER WEC WHERE WEC.WEBUSER_ID = A.WEBUSER_ID))" + 
						"        OR" + 
						"        EXISTS(" + 
						"            SELECT 1" +  
						"              FROM WEBUSERCUSTOMER WEC, CUSTOMER C" + 
						"             WHERE WEC.WEBUSER_ID = A.WEBUSER_ID" + 
						"               AND C.CUSTOMER_ID = WEC.CUSTOMER_ID" + 
						"               AND (C.DEFAULTBUSINESSUNIT_ID = ?" +
						"                    OR EXISTS(" +
						"                          SELECT 1" + 
						"                            FROM CUSTOMERACTIVITIES CA" + 
						"                           WHERE CA.CUSTOMER_ID = C.CUSTOMER_ID" + 
						"                             AND CA.PROCESSBUSINESSUNIT_ID = ?" +
						"                             )" +
						"                   )" + 
						"        )" +
						"      )";
			}
			
			// Generic criteria are appended after the session filter, so their placeholders follow
			// the one or two bound below; idx carries the next free position into doBindVariables.
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			
			// Binds must mirror the SQL text: one plant ID for the new web app, or the business
			// unit ID twice for the two customer subqueries. Example: old app with one generic
			// condition binds positions 1 and 2 here and the condition at 3.
			if (selectBySysSetting && !showAllPlants) {
				if (isNewWebApp) {
					stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getPlant().getID());	
				} else {
					stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getID());	
					stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getID());	
				}
			}
			
			if(sqlWhere!=null)
				doBindVariables(idx,stmt,sc);
			
			rs = stmt.executeQuery();
			// Fetch size only sets the initial capacity; the list grows as rows are added.
			al = new ArrayList(rs.getFetchSize());
			while (rs.next()) {
				long id = rs.getLong(1);
				// Reading starts at column 2 because column 1, the ID, was already taken into id.
				int index = 1;
				index++;
				WEBUser webuser = new WEBUser(id);
				webuser.setLoginName(rs.getString(index++));
				webuser.setPasswordEncryption(rs.getString(index++));
				
				// Y/N flags here need an exact 'Y' to become true; null, 'N', lowercase 'y' or any
				// other text give false.
				webuser.setActive("Y".equals(rs.getString(index++))); 
				webuser.setAccessGarments("Y".equals(rs.getString(index++))); 
				webuser.setAccessNonGarments("Y".equals(rs.getString(index++))); 
				webuser.setAccessSalesItems("Y".equals(rs.getString(index++))); 
				webuser.setReadOnly("Y".equals(rs.getString(index++))); 
				// getLong returns 0 for SQL null, so wasNull tells a real language ID from no
				// language.
				long languageId = rs.getLong(index++);
				if (rs.wasNull())
					webuser.setLanguage(null);
				else
					webuser.setLanguage(new Language(languageId));				
				webuser.setWelcomeMessage(rs.getString(index++)); 
				webuser.setSystemUserID(rs.getLong(index++)); 
				webuser.setTimestamp(rs.getTimestamp(index++));
				// Column 13 is LANGUAGES.CODE from the join, read between TIMESTAMP and
				// ALLOWDELIVERYREALLOC because the select list puts it there; moving it in the SQL
				// means moving this read.
				webuser.getLanguage().setCode(rs.getString(index++));
				webuser.setAllowDeliveryRealoc("Y".equals(rs.getString(index++))); 
				webuser.setAllowPatientDayEntry("Y".equals(rs.getString(index++))); 
				webuser.setAllowBudgetEntry("Y".equals(rs.getString(index++)));
				webuser.setAllowCostReports("Y".equals(rs.getString(index++)));
				webuser.setAllowLockerEntry("Y".equals(rs.getString(index++))); 
				webuser.setAccessFinancialDetails("Y".equals(rs.getString(index++))); 
				// SHOWGARMENTS is an integer setting, so null reads as 0 rather than false.
				webuser.setShowGarments(rs.getInt(index++)); 
				// Without perfImprove every row triggers a separate load of that user's
				// WEBUserCustomer links, so a list of 500 users costs 500 extra loads; perfImprove
				// avoids them and leaves the customer list unset.
				if (!perfImprove)
					webuser.setAllCustomers(genericLoadAll(webuser.getID(), WEBUserCustomer.class));
				webuser.setEmailAddress(rs.getString(index++));
				// The inner join with PLANT means a plant ID, code and name are present for every
				// returned row, so the plant object below is filled directly.
				long plantId = rs.getLong(index++);
				if (rs.wasNull())
					webuser.setPlant(null);
				else
					webuser.setPlant(new Plant(plantId));				
				webuser.getPlant().setCode(rs.getString(index++));				
				webuser.getPlant().setName(rs.getString(index++));				
				// getTimestamp already returns null for SQL null, so the stored value is null
				// exactly when the column is.
				Timestamp lastinLogTs = rs.getTimestamp(index++);
				if (rs.wasNull()) {
					webuser.setLastinLogTimestamp(null);
				} else {
					webuser.setLastinLogTimestamp(lastinLogTs);
				}
				Timestamp passwordChangedTs = rs.getTimestamp(index++);
				if (rs.wasNull()) {
					webuser.setPasswordChanged(null);
				} else {
					webuser.setPasswordChanged(passwordChangedTs);
				}
				// A null expiry period reads as 0.
				webuser.setPasswordExpiresDays(rs.getInt(index++));
				webuser.setChangePasswordNextLogin("Y".equals(rs.getString(index++)));
				webuser.setShowGarmentGrade("Y".equals(rs.getString(index++)));
				webuser.setShowGarmentIssueDate("Y".equals(rs.getString(index++)));
				webuser.setShowGarmentStay("Y".equals(rs.getString(index++)));
				webuser.setShowGarmentWashesIssue("Y".equals(rs.getString(index++)));
				webuser.setShowGarmentWashesTotal("Y".equals(rs.getString(index++)));
    			webuser.setShowGarmentRepairsIssue("Y".equals(rs.getString(index++)));
				webuser.setShowGarmentRepairsTotal("Y".equals(rs.getString(index++)));
    			webuser.setShowGarmentRewashesIssue("Y".equals(rs.getString(index++)));
				webuser.setShowGarmentRewashesTotal("Y".equals(rs.getString(index++)));
				
				webuser.setShowParentProduct("Y".equals(rs.getString(index++)));
				webuser.setShowGarmentWeeksInUseIssue("Y".equals(rs.getString(index++)));
				webuser.setShowGarmentWeeksInUseTotal("Y".equals(rs.getString(index++)));
				webuser.setShowGarmentFreeOfCharge("Y".equals(rs.getString(index++)));
				webuser.setProductDescriptionOnly("Y".equals(rs.getString(index++)));
				webuser.setAllowSales("Y".equals(rs.getString(index++)));
				webuser.setShowResidentialInscanDate("Y".equals(rs.getString(index++)));
				// webReportPreviewer and the access levels further down are integers, not Y/N
				// strings; null yields 0.
				webuser.setWebReportPreviewer(rs.getInt(index++));
				// From here some flags use equalsIgnoreCase, so 'y' also counts as true for them,
				// unlike the flags above.
				webuser.setLaundryRepresent("Y".equalsIgnoreCase(rs.getString(index++)));
				webuser.setCustomInfoAccess("Y".equalsIgnoreCase(rs.getString(index++)));
				webuser.setUserFolderAccess("Y".equalsIgnoreCase(rs.getString(index++)));
				webuser.setSecureFolderAccess("Y".equalsIgnoreCase(rs.getString(index++)));
				webuser.setLastLogoutTimestamp(rs.getTimestamp(index++));
				webuser.setPhoneID(rs.getString(index++));
				// Read as a byte and written back with setByte in createOrStore, so both sides
				// keep the same type.
				webuser.setAllowCreateBudgetTransactions(rs.getByte(index++));
				String convertedPassword = rs.getString(index++);
				webuser.setConvertedPassword(convertedPassword);
				webuser.setWearerAccess(rs.getInt(index++));
				webuser.setEmblemTemplateAccess(rs.getInt(index++));
				webuser.setExtendedWearerSearch(rs.getInt(index++));
				webuser.setSizeSelection(rs.getInt(index++));
				webuser.setWebReportCustomerSelection(rs.getInt(index++));
				webuser.setAllowMoveWearer(rs.getInt(index++));
				webuser.setAllowMoveClient(rs.getInt(index++));
				webuser.setItemDispenseInUse("Y".equalsIgnoreCase(rs.getString(index++)));
				webuser.setItemDispenseInquiryOnly("Y".equalsIgnoreCase(rs.getString(index++)));
				// A null default distribution point leaves the user without one instead of an
				// object with ID 0.
				long distributionPointID = rs.getLong(index++);
				if (rs.wasNull()) {
					webuser.setDistributionPoint(null);
				} else {
					webuser.setDistributionPoint(new DistributionPoint(distributionPointID));
				}
				webuser.setItemDispenseSizeRule(rs.getString(index++));
				webuser.setItemDispenseOverIssueRule(rs.getString(index++));
				webuser.setItemDispenseSoiledScanType(rs.getString(index++));
				webuser.setAllowChangePassword(rs.getInt(index++));
				webuser.setAllowChangeEmail(rs.getInt(index++));
				webuser.setAutoConfirmWebOrders(rs.getInt(index++));
				webuser.setFailedLogins(rs.getInt(index++));
				// PAYINVOICES is numeric: only 1 means true, so 0, null or 2 all give false.
				webuser.setPayInvoices(rs.getInt(index++) == 1);
				webuser.setAllowCreateContacts(rs.getInt(index++));
				webuser.setAllowCloseContacts(rs.getInt(index++));
				webuser.setTwoFactorAuthSecret(rs.getString(index++));
				
				//perfImprove
				if (perfImprove) 
					webuser.setTextMultiple(rs.getString(index++));
				
				// Each row becomes its own WEBUser; no deduplication is done, and the inner joins
				// give one row per user.
				al.add(webuser);
			}
		} catch (Exception e) {
			// Any failure, including bind or mapping errors, goes to the handler; if it returns,
			// the method returns the rows built so far, or null.
			ExceptionHandlerServer.handle(e);
		} finally {
			// Closing here runs on success and failure alike, so the cursor is released even when
			// mapping throws.
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * Reads one row of the LOAD statement into the given WEBUser in place, using the statement
	 * passed in. The ID is the only parameter. An empty result raises an SQLException with the
	 * same code createOrStore uses when an update hits no row. Unlike getCollection it brings the
	 * stored hash, the plant's language and LOCKEDOUTTIMESTAMP, and leaves the customer list
	 * alone; loadDetails fills that.
	 */
	@Override
	public void loadInfo(PreparedStatement stmt, WEBUser po) throws Exception {
		ResultSet rs = null;
		try {
			int index = 1;
			WEBUser webuser = po;
			// The user's own ID is the sole where parameter of LOAD.
			stmt.setLong(1, webuser.getID());
			index++;
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403); // 1403 - NOT_FOUND
			}
			// Column 1 is the known ID; reading starts at 2 with loginname, then
			// passwordencryption before password, following LOAD's order.
			index = 2;
			webuser.setLoginName(rs.getString(index++));
			webuser.setPasswordEncryption(rs.getString(index++));
			webuser.setEncryptedPassword(rs.getString(index++));
			webuser.setActive("Y".equals(rs.getString(index++))); 
			webuser.setAccessGarments("Y".equals(rs.getString(index++))); 
			webuser.setAccessNonGarments("Y".equals(rs.getString(index++))); 
			webuser.setAccessSalesItems("Y".equals(rs.getString(index++))); 
			webuser.setReadOnly("Y".equals(rs.getString(index++)));
			// The Language is built before the null test from a value that is 0 for SQL null; that
			// object is dropped when wasNull is true.
			long languageId = rs.getLong(index++);
			Language language = new Language(languageId);
			if (rs.wasNull())
				webuser.setLanguage(null);
			else
				webuser.setLanguage(language);
			// The audit columns systemuser_id and timestamp are read into the object, though
			// createOrStore overwrites them on the next save.
			webuser.setWelcomeMessage(rs.getString(index++));
			webuser.setSystemUserID(rs.getLong(index++));
			webuser.setTimestamp(rs.getTimestamp(index++));
			webuser.setAllowDeliveryRealoc("Y".equals(rs.getString(index++))); 
			webuser.setAllowPatientDayEntry("Y".equals(rs.getString(index++))); 
			webuser.setAllowBudgetEntry("Y".equals(rs.getString(index++)));
			webuser.setAllowCostReports("Y".equals(rs.getString(index++)));
			webuser.setAllowLockerEntry("Y".equals(rs.getString(index++)));
			webuser.setAccessFinancialDetails("Y".equals(rs.getString(index++))); 
			webuser.setShowGarments(rs.getInt(index++));
			webuser.setEmailAddress(rs.getString(index++));
			
			// Plant stays null when PLANT_ID is null; the plant language block below creates an
			// empty Plant in that case.
			long plantId = rs.getLong(index++);
			if (rs.wasNull())
				webuser.setPlant(null);
			else
				webuser.setPlant(new Plant(plantId));				
			
			// Null timestamps stay null in the object, and createOrStore writes them back as SQL
			// null.
			Timestamp lastinLogTs = rs.getTimestamp(index++);
			if (rs.wasNull()) {
				webuser.setLastinLogTimestamp(null);
			} else {
				webuser.setLastinLogTimestamp(lastinLogTs);
			}
			Timestamp passwordChangedTs = rs.getTimestamp(index++);
			if (rs.wasNull()) {
				webuser.setPasswordChanged(null);
			} else {
				webuser.setPasswordChanged(passwordChangedTs);
			}
			webuser.setPasswordExpiresDays(rs.getInt(index++));
			webuser.setChangePasswordNextLogin("Y".equals(rs.getString(index++)));
			webuser.setShowGarmentGrade("Y".equals(rs.getString(index++)));
			webuser.setShowGarmentIssueDate("Y".equals(rs.getString(index++)));
			webuser.setShowGarmentStay("Y".equals(rs.getString(index++)));
			webuser.setShowGarmentWashesIssue("Y".equals(rs.getString(index++)));
			webuser.setShowGarmentWashesTotal("Y".equals(rs.getString(index++)));
			webuser.setShowGarmentRepairsIssue("Y".equals(rs.getString(index++)));
			webuser.setShowGarmentRepairsTotal("Y".equals(rs.getString(index++)));
			webuser.setShowGarmentRewashesIssue("Y".equals(rs.getString(index++)));
			webuser.setShowGarmentRewashesTotal("Y".equals(rs.getString(index++)));
			webuser.setShowParentProduct("Y".equals(rs.getString(index++)));
			webuser.setShowGarmentWeeksInUseIssue("Y".equals(rs.getString(index++)));
			webuser.setShowGarmentWeeksInUseTotal("Y".equals(rs.getString(index++)));
			webuser.setShowGarmentFreeOfCharge("Y".equals(rs.getString(index++)));
			webuser.setProductDescriptionOnly("Y".equals(rs.getString(index++)));
			webuser.setAllowSales("Y".equals(rs.getString(index++)));
			webuser.setShowResidentialInscanDate("Y".equals(rs.getString(index++)));
			webuser.setWebReportPreviewer(rs.getInt(index++));
			webuser.setLaundryRepresent("Y".equalsIgnoreCase(rs.getString(index++)));
			webuser.setCustomInfoAccess("Y".equalsIgnoreCase(rs.getString(index++)));
			webuser.setUserFolderAccess("Y".equalsIgnoreCase(rs.getString(index++)));
			webuser.setSecureFolderAccess("Y".equalsIgnoreCase(rs.getString(index++)));
			webuser.setLastLogoutTimestamp(rs.getTimestamp(index++));
			webuser.setPhoneID(rs.getString(index++));
            webuser.setAllowCreateBudgetTransactions(rs.getByte(index++));
			String convertedPassword = rs.getString(index++);
			webuser.setConvertedPassword(convertedPassword);
			webuser.setWearerAccess(rs.getInt(index++));
			webuser.setEmblemTemplateAccess(rs.getInt(index++));
            webuser.setExtendedWearerSearch(rs.getInt(index++));
            webuser.setSizeSelection(rs.getInt(index++));
            webuser.setWebReportCustomerSelection(rs.getInt(index++));
            webuser.setAllowMoveWearer(rs.getInt(index++));
            webuser.setAllowMoveClient(rs.getInt(index++));
            webuser.setItemDispenseInUse("Y".equalsIgnoreCase(rs.getString(index++)));
            webuser.setItemDispenseInquiryOnly("Y".equalsIgnoreCase(rs.getString(index++)));
            long distributionPointID = rs.getLong(index++);
            if (rs.wasNull()) {
            	webuser.setDistributionPoint(null);
            } else {
            	webuser.setDistributionPoint(new DistributionPoint(distributionPointID));
            }
            webuser.setItemDispenseSizeRule(rs.getString(index++));
            webuser.setItemDispenseOverIssueRule(rs.getString(index++));
            webuser.setItemDispenseSoiledScanType(rs.getString(index++));
            
            // plant language
            if (webuser.getPlant() == null)
            	webuser.setPlant(new Plant());
			// When the user has no plant, the empty Plant created just above lets the plant
			// language still be attached; the subquery then returned null, so that language gets
			// ID 0 and a null code.
			webuser.getPlant().setLanguage(new Language(rs.getLong(index++)));
			webuser.getPlant().getLanguage().setCode(rs.getString(index++));
         	
			// These three are numeric settings read as ints; null yields 0.
			webuser.setAllowChangePassword(rs.getInt(index++));
			webuser.setAllowChangeEmail(rs.getInt(index++));
			webuser.setAutoConfirmWebOrders(rs.getInt(index++));
			
			//LOCKOUT
			webuser.setFailedLogins(rs.getInt(index++));
			// As in getCollection, only 1 counts as true for PAYINVOICES.
			webuser.setPayInvoices(rs.getInt(index++) == 1);
			// A null lockout time means not locked; isWebUserLocked checks the same column in the
			// database.
			webuser.setLockedOutTimestamp(rs.getTimestamp(index++));
			webuser.setAllowCreateContacts(rs.getInt(index++));
			webuser.setAllowCloseContacts(rs.getInt(index++));
			// Last column, read without advancing the index since nothing follows.
			webuser.setTwoFactorAuthSecret(rs.getString(index));
		} finally {
			// Only the result set is closed; the statement belongs to the caller that passed it
			// in.
			DbUtils.close(rs);
		}
	}

	/**
	 * Carrega detalhes do WebUser.
	 *
	 * @param po WEBUser
	 * @throws ServerArchipelException
	 */
	@Override
	public void loadDetails(WEBUser po) throws ServerArchipelException {
		// Replaces the ID-only Language and Plant that loadInfo created with fully loaded ones,
		// then reloads the customer links. Either reference may be null after loadInfo, and that
		// load is then skipped; the customer list is reloaded every time, replacing anything set
		// before.
		WEBUser webuser = po;
		if (webuser.getLanguage() != null) {
			genericLoadInfo(webuser.getLanguage());
		}
		if (webuser.getPlant() != null) {
			genericLoadInfo(webuser.getPlant());
		}
		webuser.setAllCustomers(genericLoadAll(webuser.getID(), WEBUserCustomer.class));
	}

	/**
	 * Loads the details of the language of the given web user, if it has one.
	 * @param webuser
	 * @throws ServerArchipelException
	 */
	public void loadLanguagePerWebUser(WEBUser webuser) throws ServerArchipelException {
		// Unlike loadDetails this leaves plant and customer links untouched, for callers that only
		// need the language details.
		if (webuser.getLanguage() != null) {
			genericLoadInfo(webuser.getLanguage());
		}
	}

	/**
	 * Binds every column of CREATE or STORE from the WEBUser and runs the statement. Both
	 * statements share one bind sequence: create adds the new ID at position 1 and the hash pair
	 * after the login name; store leaves those out and binds the ID as the last, where-clause
	 * parameter. The audit columns take the given system user and the current JVM local time, not
	 * the object's values. Returns the new ID on create and 0 on store.
	 */
	public long createOrStore(PreparedStatement stmt, PersistentObject po, 
			long sysUserID, boolean createOperation) throws Exception{
		long id = 0;
		int index = 1;
		WEBUser webuser = (WEBUser) po;
		if (createOperation) {
			// A new key is drawn for WEBUSER and also set on the object, so the hash below and the
			// child rows written by actionsAfterCreatePO use the same ID.
			id = getTableNextID(Transaction.getConnection(), "WEBUSER");
			stmt.setLong(index++, id);
			po.setID(id);
		}
		stmt.setString(index++, webuser.getLoginName());
		if (createOperation) {
			// The plain password is hashed with the user ID as second argument, so the ID must
			// exist first; the scheme name reported by the encryption object is stored next to the
			// hash, and checkOldPassword later picks its verifier by that name.
			ABSEncryption absEncryption = new ABSEncryptionFactory().getABSEncryption("PBKDF2SHA256B64");
			stmt.setString(index++, absEncryption.encrypt(webuser.getPlainPassword(), id));
			stmt.setString(index++, absEncryption.getPasswordEncryption());
		}
		// Booleans are stored as 'Y' or 'N', which the exact-'Y' test in the readers turns back
		// into the same values.
		stmt.setString(index++, webuser.isActive() ? "Y" : "N");
		stmt.setString(index++, webuser.isAccessGarments() ? "Y" : "N");
		stmt.setString(index++, webuser.isAccessNonGarments() ? "Y" : "N");
		stmt.setString(index++, webuser.isAccessSalesItems() ? "Y" : "N");
		stmt.setString(index++, webuser.isReadOnly() ? "Y" : "N");
		// The language binds do not advance index inside the branches; the separate increment
		// below keeps both cases on the same next position.
		if (webuser.getLanguage() == null)
			stmt.setNull(index, java.sql.Types.NUMERIC);
		else
			stmt.setLong(index, webuser.getLanguage().getID());
		index++;
		stmt.setString(index++, webuser.getWelcomeMessage());
		// systemuser_id and timestamp are set from the caller and the clock on every create and
		// store, overwriting whatever the object holds.
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		stmt.setString(index++, webuser.isAllowDeliveryRealoc() ? "Y" : "N");
		stmt.setString(index++, webuser.isAllowPatientDayEntry() ? "Y" : "N");
		stmt.setString(index++, webuser.isAllowBudgetEntry() ? "Y" : "N");
		stmt.setString(index++, webuser.isAllowCostReports() ? "Y" : "N");
		stmt.setString(index++, webuser.isAllowLockerEntry() ? "Y" : "N");
		stmt.setString(index++, webuser.isAccessFinancialDetails() ? "Y" : "N");
		stmt.setInt(index++, webuser.getShowGarments());
	    stmt.setString(index++, webuser.getEmailAddress());
	    // A user without a plant gets SQL null here; with a plant only its ID is written.
	    if (webuser.getPlant() == null)
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		else
			stmt.setLong(index++, webuser.getPlant().getID());
	    // A null last-login or password-changed time is written as SQL null; otherwise the
	    // object's timestamp is stored as it is.
	    if (webuser.getLastinLogTimestamp() == null) {
	    	stmt.setNull(index++, java.sql.Types.DATE);
		} else {
			stmt.setTimestamp(index++, webuser.getLastinLogTimestamp());
		}
	    if (webuser.getPasswordChanged() == null) {
	    	stmt.setNull(index++, java.sql.Types.DATE);
		} else {
			stmt.setTimestamp(index++, webuser.getPasswordChanged());
		}
	    // The expiry period is written as a plain int, so 0 is stored when the object was never
	    // given one.
	    stmt.setInt(index++, webuser.getPasswordExpiresDays());
	    stmt.setString(index++, webuser.isChangePasswordNextLogin() ? "Y" : "N");
		stmt.setString(index++, webuser.isShowGarmentGrade() ? "Y" : "N");
		stmt.setString(index++, webuser.isShowGarmentIssueDate() ? "Y" : "N");
		stmt.setString(index++, webuser.isShowGarmentStay() ? "Y" : "N");
		stmt.setString(index++, webuser.isShowGarmentWashesIssue() ? "Y" : "N");
		stmt.setString(index++, webuser.isShowGarmentWashesTotal() ? "Y" : "N");
		stmt.setString(index++, webuser.isShowGarmentRepairsIssue() ? "Y" : "N");
		stmt.setString(index++, webuser.isShowGarmentRepairsTotal() ? "Y" : "N");
		stmt.setString(index++, webuser.isShowGarmentRewashesIssue() ? "Y" : "N");
		stmt.setString(index++, webuser.isShowGarmentRewashesTotal() ? "Y" : "N");
		stmt.setString(index++, webuser.isShowParentProduct() ? "Y" : "N");
		stmt.setString(index++, webuser.isShowGarmentWeeksInUseIssue() ? "Y" : "N");
		stmt.setString(index++, webuser.isShowGarmentWeeksInUseTotal() ? "Y" : "N");
		stmt.setString(index++, webuser.isShowGarmentFreeOfCharge() ? "Y" : "N");
		stmt.setString(index++, webuser.isProductDescriptionOnly() ? "Y" : "N");
		stmt.setString(index++, webuser.isAllowSales() ? "Y" : "N");
		stmt.setString(index++, webuser.isShowResidentialInscanDate() ? "Y" : "N");
		stmt.setInt(index++, webuser.getWebReportPreviewer());
		stmt.setString(index++, webuser.isLaundryRepresent() ? "Y" : "N");
		stmt.setString(index++, webuser.isCustomInfoAccess() ? "Y" : "N");
		stmt.setString(index++, webuser.isUserFolderAccess() ? "Y" : "N");
		stmt.setString(index++, webuser.isSecureFolderAccess() ? "Y" : "N");
		stmt.setTimestamp(index++, webuser.getLastLogoutTimestamp());
		stmt.setString(index++, webuser.getPhoneID());
        stmt.setByte(index++, webuser.getAllowCreateBudgetTransactions());
        stmt.setString(index++,  webuser.getConvertedPassword());
        stmt.setInt(index++, webuser.getWearerAccess());
        stmt.setInt(index++, webuser.getEmblemTemplateAccess());
        stmt.setInt(index++, webuser.getExtendedWearerSearch());
        stmt.setInt(index++, webuser.getSizeSelection());
        stmt.setInt(index++, webuser.getWebReportCustomerSelection());
        stmt.setInt(index++, webuser.getAllowMoveWearer());
        stmt.setInt(index++, webuser.getAllowMoveClient());
        stmt.setString(index++, webuser.isItemDispenseInUse() ? "Y" : "N");
		stmt.setString(index++, webuser.isItemDispenseInquiryOnly() ? "Y" : "N");
		// Without a default distribution point the column gets SQL null, matching the wasNull
		// handling in the readers.
		if (webuser.getDistributionPoint() == null) {
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		} else {
			stmt.setLong(index++, webuser.getDistributionPoint().getID());
		}
		stmt.setString(index++, webuser.getItemDispenseSizeRule());
		stmt.setString(index++, webuser.getItemDispenseOverIssueRule());
		stmt.setString(index++, webuser.getItemDispenseSoiledScanType());
		stmt.setInt(index++, webuser.getAllowChangePassword());
		stmt.setInt(index++, webuser.getAllowChangeEmail());
		stmt.setInt(index++, webuser.getAutoConfirmWebOrders());
		
		//LOCKOUT
		stmt.setInt(index++, webuser.getFailedLogins());
		// PAYINVOICES is stored as 1 or 0, matching the == 1 test when reading.
		stmt.setInt(index++, (webuser.isPayInvoices() ? 1 : 0));
		stmt.setTimestamp(index++, webuser.getLockedOutTimestamp());
		stmt.setInt(index++, webuser.getAllowCreateContacts());
		stmt.setInt(index++, webuser.getAllowCloseContacts());
		// TWOFACTORAUTHSECRET is the last set column, at position 73 on create and 70 on store.
		stmt.setString(index++, webuser.getTwoFactorAuthSecret());
		
		// On store the key goes into the next position, 71, for the where clause.
		if (!createOperation)
			stmt.setLong(index, po.getID());
		int rows = stmt.executeUpdate();
		// An update that hits no row raises an SQLException with the same 1403 code loadInfo uses,
		// so a missing user is not silently ignored; the insert's row count is not checked.
		if (!createOperation && rows == 0)
			throw new SQLException("", "", 1403); // 1403 - NOT_FOUND
		return id;
	}
	
	/**
	 * Delegates with createOperation true; the returned value is the new ID.
	 */
	@Override
	public long create(PreparedStatement stmt, WEBUser po, 
			long sysUserID) throws Exception{
		return createOrStore(stmt, po, sysUserID, true);
	}

	/**
	 * Delegates with createOperation false; the 0 result is ignored.
	 */
	@Override
	public void store(PreparedStatement stmt, WEBUser po, 
			long sysUserID) throws Exception{
		createOrStore(stmt, po, sysUserID, false);
	}

	/**
	 * Finds the lowest web user ID that can see a working menu: linked to an active customer,
	 * holding an active dialog in an active menu group, and with a non-null description for both
	 * group and dialog in the user's language, falling back to the group's factory text and the
	 * EN_US dialog description. That user is then fully loaded through the inherited load. After a
	 * handled failure null is returned.
	 */
	public WEBUser getWEBUserForABSWEBTEST() throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = 
				"select min(WU.WEBUSER_ID)\n" +
				"  from WEBUSER         WU,\n" +
				"       WEBUSERCUSTOMER WUC,\n" +
				"       CUSTOMER        C,\n" +
				"       WEBUSERDIALOG   WUD,\n" +
				"       WEBMENUDIALOG   WMD,\n" +
				"       WEBMENUGROUP    WMG,\n" +
				"       DIALOGS         D\n" +
				" where WU.WEBUSER_ID = WUC.WEBUSER_ID\n" +
				"   and C.CUSTOMER_ID = WUC.CUSTOMER_ID\n" +
				"   and WUD.WEBUSER_ID = WU.WEBUSER_ID\n" +
				"   and WMD.WEBMENUDIALOG_ID = WUD.WEBMENUDIALOG_ID\n" +
				"   and WMG.WEBMENUGROUP_ID = WMD.WEBMENUGROUP_ID\n" +
				"   and D.DIALOG_ID = WMD.DIALOG_ID\n" +
				"   and WMD.ACTIVE = 'Y'\n" +
				"   and WMG.ACTIVE = 'Y'\n" +
				"   and C.ACTIVE = 'Y'\n" +
				"   and NVL((select WMGD.DESCRIPTION\n" +
				"             from WEBMENUGROUP_DESC WMGD\n" +
				"            where WMGD.WEBMENUGROUP_ID = WMG.WEBMENUGROUP_ID\n" +
				"              and WMGD.LANGUAGE_ID = WU.LANGUAGE_ID),\n" +
				"           WMG.FACTORYDESCRIPTION) is not null\n" +
				"   and NVL((select WMDD.DESCRIPTION\n" +
				"             from WEBMENUDIALOG_DESC WMDD\n" +
				"            where WMDD.WEBMENUDIALOG_ID = WMD.WEBMENUDIALOG_ID\n" +
				"              and WMDD.LANGUAGE_ID = WU.LANGUAGE_ID),\n" +
				"           (select DD.DESCRIPTION\n" +
				"              from DIALOGS_DESC DD\n" +
				"             where DD.DIALOG_ID = D.DIALOG_ID\n" +
				"               and DD.LICENSE_LANGUAGE_ID =\n" +
				"                   (select LL.LICENSE_LANGUAGE_ID\n" +
				"                      from LICENSE_LANGUAGES LL\n" +
				"                     where LL.CODE = 'EN_US'))) is not null";

			stmt = con.prepareStatement(sqlStatement);
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
			WEBUser webUser = new WEBUser(rs.getLong(1));
			load(webUser);
			return webUser;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	/**
	 * Supports login with a converted password: when a row matches both the login name and the
	 * stored convertedpassword value, updatePasswordForConvertedWebUser makes that value the real
	 * password and clears the column, so the match can succeed only once. No match changes
	 * nothing.
	 */
	public void checkForConvertedPassword(String userName, String convertedPassword) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "SELECT WEBUSER_ID FROM WEBUSER WHERE LOGINNAME = ? AND CONVERTEDPASSWORD = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(1, userName);
			stmt.setString(2, convertedPassword);
			rs = stmt.executeQuery();
			if (rs.next())
				updatePasswordForConvertedWebUser(rs.getLong(1), convertedPassword);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	// fromWebPortal determines the address format: when set, STREET2 is appended to the street
	public ArrayList<Customer> getAllCustomersForWEBPortalUser(long webUserID, boolean fromWebPortal) throws ServerArchipelException {
		// Lists the customers linked to the web user, ordered by customer number, each with a
		// visit address holding only street and city. The inner join with ADDRESS drops customers
		// whose visit address row is missing.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Customer> result = new ArrayList<Customer>();
		try {
			String sqlStatement = "select CUSTOMER.CUSTOMER_ID," +
					" CUSTOMER.CUSTOMERNUMBER," +
					" CUSTOMER.NAME," +
					" CUSTOMER.Visitaddress_Id," +
					" ADDRESS.STREET," +
					(fromWebPortal ? " ADDRESS.STREET2," : "") +
					" ADDRESS.CITY" +
					" from WEBUSERCUSTOMER, CUSTOMER, ADDRESS" +
					" where WEBUSERCUSTOMER.WEBUSER_ID = ?" +
					" and WEBUSERCUSTOMER.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID" +
					" and CUSTOMER.Visitaddress_Id = ADDRESS.ADDRESS_ID" +
					" order by CUSTOMER.CUSTOMERNUMBER";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, webUserID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				int idx = 1;
				// Columns are read through a running index because the portal variant inserts
				// STREET2 in the middle.
				Customer cust = new Customer(rs.getLong(idx++));
				cust.setNumber(rs.getLong(idx++));
				cust.setName(rs.getString(idx++));
				Address address = new Address(rs.getLong(idx++));
				String street = rs.getString(idx++);
				// A null street becomes an empty string first, so the joining below never produces
				// the text 'null'.
				if (rs.wasNull())
					street = "";
				// STREET2 is selected only in portal mode, which moves CITY from column 6 to 7.
				// Example: 'Main St 1' and 'Unit 4' give 'Main St 1,Unit 4'; a null STREET2 leaves
				// 'Main St 1'; a null STREET with 'Unit 4' gives ',Unit 4'.
				if (fromWebPortal) {
					String street2 = rs.getString(idx++);
					street = street + (!rs.wasNull() ? "," + street2 : "");
				}
				address.setStreet(street);
				String city = rs.getString(idx++);
				// A null city is stored as an empty string, so callers can display the address
				// without null checks.
				address.setCity(!rs.wasNull() ? city : "");
				cust.setVisitAddress(address);
				result.add(cust);
			}
			return result;
		} catch (Exception e) {
			// After a handled failure the customers read so far are returned, never null.
			ExceptionHandlerServer.handle(e);
			return result;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	/**
	 * Returns the active departments of one customer that are assigned to the web user through
	 * WEBUSERDEPARTMENT, each with its delivery days. The join runs through WEBUSERCUSTOMER, so a
	 * department appears only when the user is linked to that customer and the department to that
	 * link. Each row costs one extra delivery-day load.
	 */
	public ArrayList<Department> getAllDepartmentsForWEBUserAndCustomer(long webUserID, long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Department> result = new ArrayList<Department>();
		try {
			String sqlStatement = "select DEP.DEPARTMENT_ID," +
					" DEP.DEPARTMENTNUMBER," +
					" DEP.LEGACYDEPARTMENTCODE," +
					" DEP.DESCRIPTION," +
					" DEP.COSTCENTER_ID," +
					" DEP.CONTACTPERSON_ID," +
					" DEP.DELNOTETOEMAIL," +
					" DEP.OCCUPANCY," +
					" DEP.ACTIVE," +
					" DEP.STANDARDPACKAMOUNT," +
					" DEP.SYSTEMUSER_ID," +
					" DEP.TIMESTAMP," +
					" DEP.BULKDELIVERIESDEPT" +
					" from DEPARTMENT DEP, WEBUSERDEPARTMENT WDEP, WEBUSERCUSTOMER WCUST" +
					" where WCUST.WEBUSER_ID = ?" +
					" and WCUST.CUSTOMER_ID = ?" +
					" and WDEP.WEBUSERCUSTOMER_ID = WCUST.WEBUSERCUSTOMER_ID" +
					" and WDEP.DEPARTMENT_ID = DEP.DEPARTMENT_ID" +
					" and DEP.ACTIVE = 'Y'";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, webUserID);
			stmt.setLong(2, customerID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				Department department = new Department(rs.getLong(1));
				department.setNumber(rs.getLong(2));
				department.setLegacyDepartmentCode(rs.getString(3));
				department.setDescription(rs.getString(4));
				// A CostCenter is attached in every case; a null COSTCENTER_ID gives one with ID
				// 0, since getLong returns 0 for null.
				CostCenter cc = new CostCenter(rs.getLong(5));
				department.setCostCenter(cc);
				// The contact person object is built before the null test and kept only when the
				// column was not null.
				ContactPerson cp = new ContactPerson(rs.getLong(6));
				if (rs.wasNull())
					department.setContactPerson(null);
				else
					department.setContactPerson(cp);
				department.setDelNoteToEmail("Y".equals(rs.getString(7)));
				department.setOccupancy(rs.getShort(8));
				department.setActive("Y".equals(rs.getString(9)));
				// STANDARDPACKAMOUNT is treated as a Y/N flag like the other department columns.
				department.setStandardPackAmount("Y".equals(rs.getString(10)));
				department.setSystemUserID(rs.getLong(11));
				department.setTimestamp(rs.getTimestamp(12));
				department.setBulkDeliveries("Y".equals(rs.getString(13)));
				// Delivery days are loaded per department by ID through pdDepartment before the
				// department is added.
				department.setAllDeliveryDays(pdDepartment.loadDeliveryDays(
								department.getID()));
				result.add(department);
			}
			return result;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return result;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * After the WEBUSER update, rewrites the customer links and applies pending menu dialog
	 * changes. Dialog entries carry a database flag: 'D' deletes the user/dialog pair, 'I' inserts
	 * a new link, and any other flag is left alone, so an unchanged dialog must carry neither
	 * flag.
	 */
	@Override
	protected void actionsAfterStorePO(WEBUser obj) throws ServerArchipelException {
		WEBUser webUser = obj;
		genericStoreAll(webUser.getID(), webUser.getAllCustomers());
		if (webUser.getMenuDialogs() != null) {
			Iterator it = webUser.getMenuDialogs().iterator();
			while (it.hasNext()) {
				WebUserDialog wumd = (WebUserDialog) it.next();
				if (wumd.getDbFlag() == 'D')
					pdWebUserDialog.deleteWebUserDialog(webUser.getID(),
							wumd.getWebMenuDialog().getID());
				if (wumd.getDbFlag() == 'I')
					genericCreate(new WebUserDialog(webUser.getID(),
							wumd.getWebMenuDialog().getID()));
			}
		}
		// STORE never writes the hash, so a password change on save happens only here; a null,
		// empty or all-spaces plain password means no change.
		if (webUser.getPlainPassword() != null && !"".equals(webUser.getPlainPassword().trim()))
			updatePassword(webUser.getID(), webUser.getPlainPassword());
	}

	/**
	 * On create the insert already wrote the hash, so only customer links and menu dialogs are
	 * saved here; every dialog in the list is inserted whatever its flag, because a new user has
	 * no existing links.
	 */
	@Override
	protected void actionsAfterCreatePO(WEBUser obj) throws ServerArchipelException {
		WEBUser webUser = obj;
		genericStoreAll(webUser.getID(), webUser.getAllCustomers());
		if (webUser.getMenuDialogs() != null) {
			Iterator it = webUser.getMenuDialogs().iterator();
			while (it.hasNext()) {
				WebUserDialog wumd = (WebUserDialog) it.next();
				genericCreate(new WebUserDialog(webUser.getID(),
						wumd.getWebMenuDialog().getID()));
			}
		}
	}

	/**
	 * Translates a criteria property name into a column expression of getCollection's query, so
	 * the aliases A, LANGUAGES and PLANT must stay as defined there. Matching is case-sensitive
	 * and the accepted spelling varies: 'loginName' is camel case, 'ACCESSFINANCIALDETAILS' upper
	 * case, 'plantcode' and 'showresidentialinscandate' lower case. Any other name throws
	 * IllegalArgumentException, which is why getCollection removes its special fields first.
	 */
	@Override
	public String getDBColumnByProperty(String property) {
		if (property.equals("webUserID"))
			return "A.WEBUSER_ID";
		if (property.equals("loginName"))
			return "A.LOGINNAME";
		if (property.equals("active"))
			return "A.ACTIVE";
		if (property.equals("accessGarments"))
			return "A.ACCESSGARMENTS";
		if (property.equals("accessNonGarments"))
			return "A.ACCESSNONGARMENTS";
		if (property.equals("accessSalesItems"))
			return "A.ACCESSSALESITEMS";
		if (property.equals("readOnly"))
			return "A.READONLY";
		// 'language' filters on the language code, not the language ID.
		if (property.equals("language"))
			return "LANGUAGES.CODE";
		if (property.equals("allowDeliveryRealoc"))
			return "A.ALLOWDELIVERYREALLOC";
		if (property.equals("allowPatientDayEntry"))
			return "A.ALLOWPATIENTDAYENTRY";
		if (property.equals("allowBudgetEntry"))
			return "A.ALLOWBUDGETENTRY";
		if (property.equals("allowCostReports"))
			return "A.ALLOWCOSTREPORTS";
		if (property.equals("allowLockerEntry"))
			return "A.ALLOWLOCKERENTRY";
		if (property.equals("ACCESSFINANCIALDETAILS"))
			return "A.ACCESSFINANCIALDETAILS";
		if (property.equals("showGarments"))
			return "A.SHOWGARMENTS";
		if (property.equals("emailAddress"))
			return "A.EMAILADDRESS";
		if ("plantcode".equals(property))
			return "PLANT.CODE";
		if ("plantname".equals(property))
			return "PLANT.NAME";
		if (property.equals("lastinLogTimestamp"))
			return "A.LASTINLOGTIMESTAMP";
		if (property.equals("passwordChanged"))
			return "A.PASSWORDCHANGED";
		if (property.equals("passwordExpiresDays"))
			return "A.PASSWORDEXPIRESDAYS";
		if (property.equals("changePasswordNextLogin"))
			return "A.CHANGEPASSWORDNEXTLOGIN";
		if (property.equals("showGarmentGrade"))
			return "A.SHOWGARMENTGRADE";
		if (property.equals("showGarmentIssueDate"))
			return "A.SHOWGARMENTISSUEDATE";
		if (property.equals("showGarmentStay"))
			return "A.SHOWGARMENTSTAY";
		if (property.equals("showGarmentWashesIssue"))
			return "A.SHOWGARMENTWASHESISSUE";
		if (property.equals("showGarmentWashesTotal"))
			return "A.SHOWGARMENTWASHESTOTAL";
		if (property.equals("showGarmentRepairsIssue"))
			return "A.SHOWGARMENTREPAIRSISSUE";
		if (property.equals("showGarmentRepairsTotal"))
			return "A.SHOWGARMENTREPAIRSTOTAL";
		if (property.equals("showGarmentRewashesIssue"))
			return "A.SHOWGARMENTREWASHESISSUE";
		if (property.equals("showGarmentRewashesTotal"))
			return "A.SHOWGARMENTREWASHESTOTAL";
		if (property.equals("showGarmentWeeksInUseIssue"))
			return "A.SHOWGARMENTWEEKSINUSEISSUE";
		if (property.equals("showGarmentWeeksInUseTotal"))
			return "A.SHOWGARMENTWEEKSINUSETOTAL";
		if (property.equals("showGarmentFreeOfCharge"))
			return "A.SHOWGARMENTFREEOFCHARGE";
		if (property.equals("productDescriptionOnly"))
			return "A.PRODUCTDESCRIPTIONONLY";
		if (property.equals("allowSales"))
			return "A.ALLOWSALES";
		if(property.equals("showresidentialinscandate"))
			return "A.SHOWRESIDENTIALINSCANDATE";
		if (property.equals("webReportPreviewer"))
			return "A.WEBREPORTPREVIEWER";
		if (property.equals("LAUNDRYREPRESENT"))
			return "A.LAUNDRYREPRESENT";
		if (property.equals("CUSTOMINFOACCESS"))
			return "A.CUSTOMINFOACCESS";
		if (property.equals("USERFOLDERACCESS"))
			return "A.USERFOLDERACCESS";
		if (property.equals("SECUREFOLDERACCESS"))
			return "A.SECUREFOLDERACCESS";
		if (property.equals("ALLOWCREATEBUDGETTRANSACTIONS"))
			return "A.ALLOWCREATEBUDGETTRANSACTIONS";
		if (property.equals("WEARERACCESS"))
			return "A.WEARERACCESS";
		if (property.equals("EMBLEMTEMPLATEACCESS"))
			return "A.EMBLEMTEMPLATEACCESS";
		if (property.equals("EXTENDEDWEARERSEARCH"))
			return "A.EXTENDEDWEARERSEARCH";
		if (property.equals("SIZESELECTION"))
			return "A.SIZESELECTION";
		if (property.equals("WEBREPORTCUSTOMERSELECTION"))
			return "A.WEBREPORTCUSTOMERSELECTION";
		if (property.equals("ALLOWMOVEWEARER"))
			return "A.ALLOWMOVEWEARER";
		throw new IllegalArgumentException("Wrong property : " + property);
	}
	
	/**
	 * sets WEBSession and WEBUSERSESSION table to empty
	 * @param newWebApp - if set to true, the WEBUsersession table will be cleanup and all web users for which the last logout timestamp is null will be set as logged out
	 * @throws ServerArchipelException
	 */
	public void cleanUpWEBSessions(boolean newWebApp) throws ServerArchipelException {
		// Deletes every row of the chosen session table without any condition; only one of the two
		// tables is cleared per call.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			String sqlStatement = "";
			if (newWebApp)
				sqlStatement = "delete from WEBUSERSESSION";
			else
				sqlStatement = "delete from WEBSESSION";
			stmt = con.prepareStatement(sqlStatement);
			stmt.execute();
			if (newWebApp) {
				// The delete statement is closed before the variable is reused; finally only
				// closes the last statement assigned.
				stmt.close();
				sqlStatement = " UPDATE webuser w \n" +
						       " SET w.lastlogouttimestamp = ?, w.systemuser_id = ?, w.timestamp = ? \n" +
						       " WHERE w.lastlogouttimestamp IS NULL ";
				stmt = con.prepareStatement(sqlStatement);
				// One clock reading serves both the logout time and the audit timestamp, so the
				// two columns match.
				Timestamp sysdate = Timestamp.valueOf(LocalDateTime.now());
				stmt.setTimestamp(1, sysdate);
				stmt.setLong(2,getSysUserID());
				stmt.setTimestamp(3,sysdate);
				stmt.execute();
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			// Closing is wrapped so a close failure also goes to the handler instead of escaping
			// from finally.
			try {
				DbUtils.close(stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}
	
	/**
	 * deletes the given WEBSession
	 * @param sessionID
	 * @throws ServerArchipelException
	 */
	public void cleanUpWEBSession(String sessionID, boolean newWebApp) throws ServerArchipelException {
		// Same table choice as cleanUpWEBSessions, but one row by its WEBSESSION_ID string; an
		// unknown ID deletes nothing and is not an error.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			String sqlStatement = "";
			if (newWebApp)
				sqlStatement = "delete from WEBUSERSESSION where WEBSESSION_ID = ?";
			else
				sqlStatement = "delete from WEBSESSION where WEBSESSION_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(1, sessionID);
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}
	
	/**
	 * updates the webuser with logIn by setting the last intime timestamp and last logout timestamp with the system date and null
	 * @param webUserId
	 * @param logIn
	 * @throws ServerArchipelException
	 */
	public void updateWebUserForLogInLogOff(long webUserId, boolean logIn) throws ServerArchipelException {
		// Both variants also stamp the audit columns. Login binds five values: login time, null
		// logout, system user, timestamp, user ID; logoff binds four: logout time, system user,
		// timestamp, user ID. A null logout time is what cleanUpWEBSessions treats as still logged
		// in. An unknown user ID updates nothing and raises no error.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			String sqlStatement = "";
			if (logIn)
				sqlStatement = "UPDATE WEBUSER W \n" +
						   "SET W.LASTINLOGTIMESTAMP = ?, W.LASTLOGOUTTIMESTAMP = ?, W.SYSTEMUSER_ID = ?, W.TIMESTAMP = ? \n" + 
						   "WHERE W.WEBUSER_ID = ?";
			else
				sqlStatement = "UPDATE WEBUSER W \n" +
				   "SET W.LASTLOGOUTTIMESTAMP = ?, W.SYSTEMUSER_ID = ?, W.TIMESTAMP = ? \n" +
				   "WHERE W.WEBUSER_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			// One clock reading serves as both the event time and the audit timestamp.
			Timestamp sysdate = Timestamp.valueOf(LocalDateTime.now());
			if (logIn) {
				stmt.setTimestamp(idx++, sysdate);
				stmt.setNull(idx++, Types.TIMESTAMP);	
			} else {
				stmt.setTimestamp(idx++, sysdate);
			}
			stmt.setLong(idx++,getSysUserID());
			stmt.setTimestamp(idx++,sysdate);
			stmt.setLong(idx++,webUserId);
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * updates the WebSession in table WEBUSERSESSION with the given customer id. This is done if the web user has selected a customer from the list of customers he has access to
	 * @param webUserSessionId
	 * @param customerID
	 * @throws ServerArchipelException
	 */
	public void webUserCustomerSelected(long webUserSessionId, long customerID) throws ServerArchipelException {
		// Binds the customer first and the session row second, matching the SET and WHERE order; a
		// missing session ID updates zero rows without error.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			String sqlStatement = " UPDATE WEBUSERSESSION W SET W.CUSTOMER_ID = ? WHERE W.WEBUSERSESSION_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setLong(2, webUserSessionId);
			stmt.executeUpdate();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * Inserts a WebSession if not already inserted. If already existing, update with the given customerid
	 * @param customerID
	 * @throws ServerArchipelException
	 */
	public void insertOrUpdateWEBSession(String sessionID, long customerID) throws ServerArchipelException {
		// Tries the insert first and, on any exception, such as a session ID that already exists,
		// closes that statement and updates the existing row's customer instead. Every failure of
		// the insert leads to the update attempt, not only a duplicate key.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			String sqlStatement = "insert into WEBSESSION (WEBSESSION_ID, CUSTOMER_ID) values (?, ?) ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(1, sessionID);
			stmt.setLong(2, customerID);
			stmt.executeUpdate();
		} catch (Exception e) {
			try {
				DbUtils.close(stmt);
				String sqlStatement = "update WEBSESSION set CUSTOMER_ID = ? where WEBSESSION_ID = ? ";
				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1, customerID);
				stmt.setString(2, sessionID);
				stmt.executeUpdate();
			} catch (Exception ex) {
				ExceptionHandlerServer.handle(e);
			}
		} finally {
			try {
				DbUtils.close(stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}
	
	/**
	 * Updates the password field for the web user with the given id with the new password field passed as argument.
	 * @param webUserID
	 * @param password
	 * @throws ServerArchipelException
	 */
	public void updatePassword(long webUserID, String password) throws ServerArchipelException {
		// Writes a fresh hash and its scheme name but leaves the audit columns, the
		// change-at-next-login flag and the password-changed time untouched; changePassword is the
		// variant that also sets those. The same user ID given to encrypt here is the one
		// checkOldPassword passes to verify.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			String sqlStatement = " UPDATE WEBUSER SET PASSWORD = ?, PASSWORDENCRYPTION = ? WHERE WEBUSER_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			ABSEncryption absEncryption = new ABSEncryptionFactory().getABSEncryption("PBKDF2SHA256B64");
			stmt.setString(idx++, absEncryption.encrypt(password, webUserID));
			stmt.setString(idx++, absEncryption.getPasswordEncryption());
			stmt.setLong(idx++, webUserID);
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	
	/**
	 * Used for a password change that should count as done: besides the new hash it clears the
	 * change-at-next-login flag and records the change, with one timestamp shared by
	 * PASSWORDCHANGED and TIMESTAMP.
	 */
	public void changePassword(long webUserID, String newPassword) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			String sqlStatement = " UPDATE WEBUSER SET PASSWORD = ?, PASSWORDENCRYPTION = ?, CHANGEPASSWORDNEXTLOGIN = ?, PASSWORDCHANGED = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? WHERE WEBUSER_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			Timestamp now = Timestamp.valueOf(LocalDateTime.now());
			ABSEncryption absEncryption = new ABSEncryptionFactory().getABSEncryption("PBKDF2SHA256B64");
			stmt.setString(idx++, absEncryption.encrypt(newPassword, webUserID));
			stmt.setString(idx++, absEncryption.getPasswordEncryption());
			stmt.setString(idx++, "N"); //changePasswordNextLogin
			stmt.setTimestamp(idx++, now); //passwordChanged
			stmt.setLong(idx++, getSysUserID()); //systemUserId
			stmt.setTimestamp(idx++, now); //timestamp
			stmt.setLong(idx++, webUserID);
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
		
	}
	
	/**
	 * Updates only the address and the audit columns; no format or uniqueness check is made here.
	 */
	public void changeEmailAddress(long webUserID, String newEmail) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			String sqlStatement = " UPDATE WEBUSER SET EMAILADDRESS = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? WHERE WEBUSER_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setString(idx++, newEmail);
			stmt.setLong(idx++, getSysUserID());
			stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(idx++, webUserID);
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * Looks up the ID by login name, then loads the full row through the inherited single-argument
	 * loadInfo. No match returns null; if several rows share the login name, whichever the
	 * database returns first is used.
	 */
	public WEBUser getWEBUserByLoginName(String loginName) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		WEBUser webUser = null;
		try {
			String sqlStatement = "SELECT WEBUSER_ID FROM WEBUSER WHERE LOGINNAME = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(1, loginName);
			rs = stmt.executeQuery();
			if (!rs.next()) 
				return null;
			webUser = new WEBUser(rs.getLong(1));
			loadInfo(webUser);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return webUser;
	}
	
	/**
	 * The verifier comes from the scheme name stored with each hash, so a hash is checked by the
	 * factory entry named in its own PASSWORDENCRYPTION value rather than the one used for new
	 * hashes. Returns false for an unknown user, and also false after a handled exception.
	 */
	public boolean checkOldPassword(long webUserID, String oldPassword) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean isValidPassword = false;
		try {
			String sqlStatement = "SELECT PASSWORD, PASSWORDENCRYPTION FROM WEBUSER WHERE WEBUSER_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, webUserID);
			rs = stmt.executeQuery();
			if (!rs.next()) 
				return false;
			String password = rs.getString(1);
			String passwordEncryption = rs.getString(2);
			ABSEncryption absEncryption = new ABSEncryptionFactory().getABSEncryption(passwordEncryption);
			return absEncryption.verify(oldPassword, password, webUserID);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return isValidPassword;
	}
	
	/**
	 * Lists the users linked to one customer with only the columns a list view needs, ordered by
	 * login name. The inner join with PLANT drops users without a matching plant, and the Plant
	 * object carries code and name but no ID. The list stays null if an exception is handled
	 * before the query runs.
	 */
	public List<WEBUser> getWebUsersPerCustomer(long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<WEBUser> webUserList = null;
		WEBUser webUser = null;
		try {
			String sqlStatement = "select WU.WEBUSER_ID,\n" +
					"       WU.LOGINNAME,\n" +
					"       WU.ACTIVE,\n" +
					"       P.CODE,\n" +
					"       WU.READONLY,\n" +
					"       WU.ACCESSGARMENTS,\n" +
					"       WU.ACCESSNONGARMENTS,\n" +
					"       WU.ACCESSSALESITEMS,\n" +
					"       WU.LASTINLOGTIMESTAMP,\n" +
					"       P.NAME,\n" +
					"       WU.SHOWGARMENTS,\n" +
					"       WU.PHONEID,\n" +
					"       WU.PAYINVOICES\n" +
					"  from WEBUSER WU\n" +
					"  join WEBUSERCUSTOMER WUC\n" +
					"    on WU.WEBUSER_ID = WUC.WEBUSER_ID\n" +
					"  join PLANT P\n" +
					"    on P.PLANT_ID = WU.PLANT_ID\n" +
					" where WUC.CUSTOMER_ID = ?\n" +
					" order by WU.LOGINNAME";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();
			webUserList = new ArrayList<WEBUser>(rs.getFetchSize());
			int idx = 1;
			while (rs.next()) {
				idx = 1;
				webUser = new WEBUser(rs.getLong(idx++));
				webUser.setLoginName(rs.getString(idx++));
				webUser.setActive("Y".equals(rs.getString(idx++))); 
				webUser.setPlant(new Plant());
				webUser.getPlant().setCode(rs.getString(idx++));
				webUser.setReadOnly("Y".equals(rs.getString(idx++))); 
				webUser.setAccessGarments("Y".equals(rs.getString(idx++)));
				webUser.setAccessNonGarments("Y".equals(rs.getString(idx++)));
				webUser.setAccessSalesItems("Y".equals(rs.getString(idx++)));
				webUser.setLastinLogTimestamp(rs.getTimestamp(idx++));
				webUser.getPlant().setName(rs.getString(idx++));
				webUser.setShowGarments(rs.getInt(idx++));
				webUser.setPhoneID(rs.getString(idx++));
				webUser.setPayInvoices(rs.getInt(idx++) == 1); 
				webUserList.add(webUser);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return webUserList;
	}
	
	/**
	 * The constant condition in the where clause lets the login name condition from the criteria
	 * be appended with AND.
	 */
	public long getSystemUserByWebUser(String webUser) throws ServerArchipelException{
		
		final String sqlString = "SELECT systemuser_id \n" +
								 "FROM webuser \n" +
								 "WHERE 1 = 1 \n";
		
		SelectionCriteria sc = new SelectionCriteria();
		
		sc.addCondition("loginname", 1, webUser, 9);
		
		 Object result = selectOneColumnGeneric(Transaction.getConnection(), sqlString, sc);
		 
		 // -1 is the default toLong is given for a result that does not convert.
		 return ABSNumberUtils.toLong(result, -1);
	}
	
	/**
	 * -1 marks an unknown user or a handled failure; a user with a null PLANT_ID gives 0, since
	 * getLong returns 0 for null.
	 */
	public long getWEBUserPlantID(long webUserID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "SELECT PLANT_ID FROM WEBUSER WHERE WEBUSER_ID = ?  ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, webUserID);
			rs = stmt.executeQuery();
			if (!rs.next()) 
				return -1;
			return rs.getLong(1);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return -1;
	}
	
	/**
	 * Passing -1 as department ID means any assigned department counts.
	 */
	public boolean existsDepartmentsForWEBUserAndCustomer(long webUserID, long customerID) throws ServerArchipelException {
		return existsDepartmentsForWEBUserAndCustomer(webUserID, customerID, -1);
	}
	
	/**
	 * Counts instead of listing; with departmentId above 0 the count is narrowed to that
	 * department, its placeholder bound third. Example: user 7, customer 12, department -1 binds
	 * two values and returns true if any active assigned department exists.
	 */
	public boolean existsDepartmentsForWEBUserAndCustomer(long webUserID, long customerID, long departmentId) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select count(1) from DEPARTMENT DEP, WEBUSERDEPARTMENT WDEP, WEBUSERCUSTOMER WCUST" +
					" where WCUST.WEBUSER_ID = ?" +
					" and WCUST.CUSTOMER_ID = ?" +
					" and WDEP.WEBUSERCUSTOMER_ID = WCUST.WEBUSERCUSTOMER_ID" +
					" and WDEP.DEPARTMENT_ID = DEP.DEPARTMENT_ID" +
					" and DEP.ACTIVE = 'Y'";
			if (departmentId > 0)
				sqlStatement += " AND DEP.DEPARTMENT_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, webUserID);
			stmt.setLong(2, customerID);
			if (departmentId > 0)
				stmt.setLong(3, departmentId);
			rs = stmt.executeQuery();
			return rs.next() && rs.getInt(1) > 0;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}
	
	/**
	 * Makes the converted password the real one: hashes it with the current scheme and sets
	 * convertedpassword to null, so checkForConvertedPassword cannot match this user again.
	 */
	public void updatePasswordForConvertedWebUser(long webuserID, String convertedPassword) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			String sqlStatement = " update webuser wu set wu.password = ?, wu.passwordencryption = ?, " +
					"    wu.convertedpassword = ? " +
					" where wu.webuser_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			ABSEncryption absEncryption = new ABSEncryptionFactory().getABSEncryption("PBKDF2SHA256B64");
			stmt.setString(1, absEncryption.encrypt(convertedPassword, webuserID));
			stmt.setString(2, absEncryption.getPasswordEncryption());
			stmt.setString(3, null);
			stmt.setLong(4, webuserID);
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * Gathers what a handheld login needs in one row: credentials, flags, plant, laundry code,
	 * per-plant system settings and the number of linked customers. The plain join with
	 * systemsetting on PRIMARYORSECONDARYIDLA means a user whose plant lacks that setting gets no
	 * row, and null is returned. decode turns a setting value of 2 into 'N' and any other value,
	 * null included, into 'Y' before it goes to the database function fsget_idcodelengths.
	 */
	public LAWebUserDTO getWebUserLALogin(String webUserUsername) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = 
					"select w.webuser_id, " +
					"       w.loginname, " +
					"       w.password, " + 
					"       w.passwordencryption, " +
					"       w.active, " +
					"       w.readonly, " +
					"       w.accessnongarments, " +
					"       w.accessgarments, " +
					"       w.accesssalesitems, " +
					"       w.plant_id, " +
					"       p.code plantcode, " +
					"       (select min(d.code) from databasesettings d) laundry_code, " +
					"       (select s.value " +
					"          from systemsetting s " +
					"         where s.plant_id = w.plant_id " +
					"           and s.name = 'CUSTOMERSERVICEPHONE') CustServicePhone, " +
					"       (select s.value " +
					"          from systemsetting s " +
					"         where s.plant_id = w.plant_id " +
					"           and s.name = 'CUSTOMERSERVICEEMAIL') CustServiceEmail, " +
					"       to_number((select s.value " +
					"                    from systemsetting s " +
					"                   where s.plant_id = w.plant_id " +
					"                     and s.name = 'ORDERAPPGRACETIME')) OrderAppGraceTime, " +
					"	    (select s.value " +
					"           from systemsetting s " +
					"          where s.plant_id = w.plant_id " +
					"            and s.name = 'ALLOWREMEMBCREDENTIALSLA') AllowRememberCredentials, " +
					"       (select s.value " +
					"          from systemsetting s " +
					"         where s.plant_id = w.plant_id " +
					"           and s.name = 'SETTINGSPASSWORDLA') SettingPassword, " +
					"       fsget_idcodelengths(w.plant_id, 1, decode(s.value,2,'N','Y')) IDCodeLengths, " +
					"       (select count(1) " +
					"          from webusercustomer wc " +
					"         where wc.webuser_id = w.webuser_id) nrofcustomers " +
					"  from webuser w, plant p, systemsetting s " +
					" where p.plant_id = w.plant_id " +
					"   and s.plant_id = w.plant_id " +
					"   and s.name = 'PRIMARYORSECONDARYIDLA'   " +
					"   and w.loginname = ? " +
					"                     ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(1, webUserUsername);
			rs = stmt.executeQuery();
			if (!rs.next()) 
				return null;
			LAWebUserDTO webUser = new LAWebUserDTO();
			int index = 1;
			webUser.setWebUserID(rs.getLong(index++));
			webUser.setUsername(rs.getString(index++));
			webUser.setPassword(rs.getString(index++));
			webUser.setPasswordEncryption(rs.getString(index++));
			webUser.setActive("Y".equalsIgnoreCase(rs.getString(index++)));
			webUser.setReadOnly("Y".equalsIgnoreCase(rs.getString(index++)));
			webUser.setAccessNonGarments("Y".equalsIgnoreCase(rs.getString(index++)));
			webUser.setAccessGarments("Y".equalsIgnoreCase(rs.getString(index++)));
			webUser.setAccessSalesItems("Y".equalsIgnoreCase(rs.getString(index++)));
			webUser.setPlantID(rs.getLong(index++));
			webUser.setPlantCode(rs.getString(index++));
			webUser.setLaundryCode(rs.getString(index++));
			webUser.setCustomerServicePhone(rs.getString(index++));
			webUser.setCustomerServiceEmail(rs.getString(index++));
			// to_number turns the grace time setting into a number; a missing setting reads as 0
			// through getLong, while text that is not numeric makes the whole query fail.
			webUser.setOrderAppGraceTime(rs.getLong(index++));
			// wasNull refers to the column just read, so a missing remember-credentials setting
			// allows remembering, and only a present value other than 'Y' in any case disables it.
			// Example: null gives true, 'y' true, 'N' false.
			boolean allowRememberCredentials = "Y".equalsIgnoreCase(rs.getString(index++));
			if (rs.wasNull())
				webUser.setAllowRememberCredentials(true);
			else
				webUser.setAllowRememberCredentials(allowRememberCredentials);
			String pdaSettingsPassword = rs.getString(index++);
			if (rs.wasNull())
				webUser.setPdaSettingsPassword("123");
			else
				webUser.setPdaSettingsPassword(pdaSettingsPassword);
			webUser.setIdCodeLengths(rs.getString(index++));
			// The customer count comes from the correlated subquery, so a user without links gets
			// 0 rather than no row.
			webUser.setNoOfCustomers(rs.getInt(index++));
			return webUser;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}
	
	/**
	 * Same shape as the LA login query but without the grace time column and without the
	 * PRIMARYORSECONDARYIDLA join, so every user with a plant gets a row. The ID code length
	 * function receives a fixed 'B', and the GA variants of the remember-credentials and
	 * settings-password settings are read. It also reports whether the temporary pool garment
	 * module is present.
	 */
	public GAWebUserDTO getWebUserGALogin(String webUserUsername) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = 
					"select w.webuser_id, " +
					"       w.loginname, " +
					"       w.password, " + 
					"       w.passwordencryption, " +
					"       w.active, " +
					"       w.readonly, " +
					"       w.accessnongarments, " +
					"       w.accessgarments, " +
					"       w.accesssalesitems, " +
					"       w.plant_id, " +
					"       p.code plantcode, " +
					"       (select min(d.code) from databasesettings d) laundry_code, " +
					"       (select s.value " + 
					"          from systemsetting s " +
					"         where s.plant_id = w.plant_id " +
					"           and s.name = 'CUSTOMERSERVICEPHONE') CustServicePhone, " +
					"       (select s.value " +
					"          from systemsetting s " +
					"         where s.plant_id = w.plant_id " +
					"           and s.name = 'CUSTOMERSERVICEEMAIL') CustServiceEmail, " +
					"       (select s.value " +
					"          from systemsetting s " +
					"         where s.plant_id = w.plant_id " +
					"           and s.name = 'ALLOWREMEMBCREDENTIALSGA') AllowRememberCredentials, " +
					"       (select s.value " +
					"          from systemsetting s " +
					"         where s.plant_id = w.plant_id " +
					"           and s.name = 'SETTINGSPASSWORDGA') SettingPassword, " +
					"       fsget_idcodelengths(w.plant_id, 1, 'B') IDCodeLengths, " +
					"       (select count(1) " +
					"          from webusercustomer wc " +
					"         where wc.webuser_id = w.webuser_id) nrofcustomers " +
					"  from webuser w, plant p " +
					" where p.plant_id = w.plant_id" +
					"   and w.loginname = ? ";
				
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(1, webUserUsername);
			rs = stmt.executeQuery();
			if (!rs.next()) 
				return null;
			GAWebUserDTO webUser = new GAWebUserDTO();
			int index = 1;
			webUser.setWebUserID(rs.getLong(index++));
			webUser.setUsername(rs.getString(index++));
			webUser.setPassword(rs.getString(index++));
			webUser.setPasswordEncryption(rs.getString(index++));
			webUser.setActive("Y".equalsIgnoreCase(rs.getString(index++)));
			webUser.setReadOnly("Y".equalsIgnoreCase(rs.getString(index++)));
			webUser.setAccessNonGarments("Y".equalsIgnoreCase(rs.getString(index++)));
			webUser.setAccessGarments("Y".equalsIgnoreCase(rs.getString(index++)));
			webUser.setAccessSalesItems("Y".equalsIgnoreCase(rs.getString(index++)));
			webUser.setPlantID(rs.getLong(index++));
			webUser.setPlantCode(rs.getString(index++));
			webUser.setLaundryCode(rs.getString(index++));
			webUser.setCustomerServicePhone(rs.getString(index++));
			webUser.setCustomerServiceEmail(rs.getString(index++));
			// Same rule as the LA login: a missing setting allows remembering credentials, a
			// present value must be 'Y' in any case to allow it.
			boolean allowRememberCredentials = "Y".equalsIgnoreCase(rs.getString(index++));
			if (rs.wasNull())
				webUser.setAllowRememberCredentials(true);
			else
				webUser.setAllowRememberCredentials(allowRememberCredentials);
			String pdaSettingsPassword = rs.getString(index++);
			if (rs.wasNull())
				webUser.setPdaSettingsPassword("123");
			else
				webUser.setPdaSettingsPassword(pdaSettingsPassword);
			webUser.setIdCodeLengths(rs.getString(index++));
			webUser.setNoOfCustomers(rs.getInt(index++));
			// The module check runs per login through the settings manager, after the row is read.
			webUser.setTempAssignPoolGarmentsModule(hasTempAssignPoolGarments());
			return webUser;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	/**
	 * Always records the phone and the login time; each assistant flag adds its own SET clause,
	 * which shifts the placeholders. Example: both flags true binds phone, time, 'Y', 'Y', user ID
	 * at 1 to 5; neither binds phone, time, user ID at 1 to 3. The flags can only set 'Y' here,
	 * never clear it.
	 */
	public void updatePhoneId(long webUserID, String phoneID, boolean usesLinenAssistant, boolean usesGarmentAssistant) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			String sqlStatement = "UPDATE WEBUSER WU SET WU.PHONEID = ?, WU.LASTINLOGTIMESTAMP = ? "
					+ (usesLinenAssistant ? ", WU.LINENASSISTANTINUSE = ? " : "")
					+ (usesGarmentAssistant ? ", WU.GARMENTASSISTANTINUSE = ? " : "")
					+ " WHERE WU.WEBUSER_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setString(index++, phoneID);
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			if (usesLinenAssistant)
				stmt.setString(index++, "Y");
			if (usesGarmentAssistant)
				stmt.setString(index++, "Y");
			stmt.setLong(index++, webUserID);
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * Flattens the user's department assignments into user, customer and department ID triples,
	 * one per WEBUSERDEPARTMENT row, without checking whether the departments are active.
	 */
	public ArrayList<LAWebUserDepartmentDTO> getWebUserDepartments(long webUserId) throws ServerArchipelException {
		ArrayList<LAWebUserDepartmentDTO> webUserDepartments = new ArrayList<LAWebUserDepartmentDTO>();
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = 
			    "select wc.webuser_id, wc.customer_id, wd.department_id\n" +
		         "  from webuserdepartment wd, webusercustomer wc\n" +
		         " where wc.webusercustomer_id = wd.webusercustomer_id\n" +
		         "   and wc.webuser_id = ?";
		
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, webUserId);
			rs = stmt.executeQuery();
			LAWebUserDepartmentDTO webUserDepartment = null;
			while (rs.next()) {
				webUserDepartment = new LAWebUserDepartmentDTO();
				webUserDepartment.setWebUserID(rs.getLong(1));
				webUserDepartment.setCustomerID(rs.getLong(2));
				webUserDepartment.setDepartmentID(rs.getLong(3));
				webUserDepartments.add(webUserDepartment);	
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return webUserDepartments;
	}
	
	/**
	 * Same query and mapping as getWebUserDepartments, filled into the GA DTO type.
	 */
	public ArrayList<GAWebUserDepartmentDTO> getWebUserDepartmentsGA(long webUserId) throws ServerArchipelException {
		ArrayList<GAWebUserDepartmentDTO> webUserDepartments = new ArrayList<GAWebUserDepartmentDTO>();

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select wc.webuser_id, wc.customer_id, wd.department_id\n" + "  from webuserdepartment wd, webusercustomer wc\n"
					+ " where wc.webusercustomer_id = wd.webusercustomer_id\n" + "   and wc.webuser_id = ?";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, webUserId);
			rs = stmt.executeQuery();
			GAWebUserDepartmentDTO webUserDepartment = null;
			while (rs.next()) {
				webUserDepartment = new GAWebUserDepartmentDTO();
				webUserDepartment.setWebUserID(rs.getLong(1));
				webUserDepartment.setCustomerID(rs.getLong(2));
				webUserDepartment.setDepartmentID(rs.getLong(3));
				webUserDepartments.add(webUserDepartment);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return webUserDepartments;
	}
	
	/**
	 * Returns the active, budget relevant departments of the given customer the web user has access to.
	 * @param webUserID
	 * @param customerID
	 * @return list of departments with their cost center
	 * @throws ServerArchipelException
	 */
	public ArrayList getAllDepartmentsForWEBUserAndCustomerBudgetRelevant(long webUserID, long customerID) throws ServerArchipelException {
		// Narrows the departments of getAllDepartmentsForWEBUserAndCustomer to those whose cost
		// center is marked budget relevant; departments without a cost center drop out through the
		// inner join. Cost center code and description are filled, but no delivery days or other
		// department fields.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList result = new ArrayList();
		try {
			String sqlStatement = "select DEP.DEPARTMENT_ID," +
					" DEP.DEPARTMENTNUMBER," +
					" DEP.DESCRIPTION," +
					" DEP.COSTCENTER_ID," +
					" CC.CODE," +
					" CC.DESCRIPTION" +
					" from DEPARTMENT DEP, WEBUSERDEPARTMENT WDEP, WEBUSERCUSTOMER WCUST,COSTCENTER CC" +
					" where WCUST.WEBUSER_ID = ?" +
					" and WCUST.CUSTOMER_ID = ?" +
					" and WDEP.WEBUSERCUSTOMER_ID = WCUST.WEBUSERCUSTOMER_ID" +
					" and WDEP.DEPARTMENT_ID = DEP.DEPARTMENT_ID" +
					" and DEP.ACTIVE = 'Y'" +
					" AND CC.COSTCENTER_ID = DEP.COSTCENTER_ID"+
				       "   AND CC.BUDGETRELEVANT = 'Y'";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, webUserID);
			stmt.setLong(2, customerID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				Department department = new Department(rs.getLong(1));
				department.setNumber(rs.getLong(2));
				department.setDescription(rs.getString(3));
				CostCenter cc = new CostCenter(rs.getLong(4));
				cc.setCode(rs.getString(5));
				cc.setDescription(rs.getString(6));
				department.setCostCenter(cc);
				result.add(department);
			}
			return result;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return result;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	/**
	 * Minimal credential lookup by login name: ID, login, hash, scheme name, active and read-only
	 * flags. The object is built without an ID and gets it set afterwards; null means no such
	 * login.
	 */
	public WEBUser getWebUserSILogin(String webUserUsername) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = 
				"      select w.webuser_id,  \n" +
				"             w.loginname,  \n" +
				"             w.password,  \n" +
				"             w.passwordencryption,  \n" +
				"             w.active,  \n" +
		 		"             w.readonly \n" +
				"             from webuser w where  \n" +
				"             w.loginname = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(1, webUserUsername);
			rs = stmt.executeQuery();
			if (!rs.next()) 
				return null;
			WEBUser webUser = new WEBUser();
			int index = 1;
			webUser.setID(rs.getLong(index++));
			webUser.setLoginName(rs.getString(index++));
			webUser.setEncryptedPassword(rs.getString(index++));
			webUser.setPasswordEncryption(rs.getString(index++));
			webUser.setActive("Y".equalsIgnoreCase(rs.getString(index++)));
			webUser.setReadOnly("Y".equalsIgnoreCase(rs.getString(index++)));
 
			return webUser;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}
	
	/**
	 * Login lookup that adds what item dispensing needs: language, plant with its code, default
	 * distribution point and the dispense rules and flags. The plant code comes from a scalar
	 * subquery, so a user without a plant still returns a row.
	 */
	public WEBUser getWebUserItemDispLogin(String webUsername) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = 
					"select W.WEBUSER_ID, \n" +
					"       W.LOGINNAME, \n" +
					"       W.PASSWORD, \n" +
					"       W.PASSWORDENCRYPTION, \n" +
					"       W.ACTIVE, \n" +
					"       W.READONLY, \n" +
					"       W.LANGUAGE_ID, \n" +
					"       W.PLANT_ID, \n" +
					"		(select P.CODE from PLANT P where P.PLANT_ID = W.PLANT_ID) PLANTCODE, \n" +
					"       W.ITEMDISPENSEINUSE, \n" +
					"       W.ITEMDISPENSEINQUIRYONLY, \n" +
					"       W.ITEMDISPENSEDEFAULTDP_ID, \n" +
					"       W.ITEMDISPENSESIZERULE, \n" +
					"       W.ITEMDISPENSEOVERISSUERULE, \n" +
					"       W.ITEMDISPENSESOILDSCAN \n" +
					"  from WEBUSER W \n" +
					" where W.LOGINNAME = ?";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(1, webUsername);
			rs = stmt.executeQuery();
			if (!rs.next()) 
				return null;
			WEBUser webUser = new WEBUser();
			int index = 1;
			webUser.setID(rs.getLong(index++));
			webUser.setLoginName(rs.getString(index++));
			webUser.setEncryptedPassword(rs.getString(index++));
			webUser.setPasswordEncryption(rs.getString(index++));
			webUser.setActive("Y".equalsIgnoreCase(rs.getString(index++)));
			webUser.setReadOnly("Y".equalsIgnoreCase(rs.getString(index++)));
			webUser.setLanguage(new Language(rs.getLong(index++)));
			webUser.setPlant(new Plant(rs.getLong(index++)));
			webUser.getPlant().setCode(rs.getString(index++));
			webUser.setItemDispenseInUse("Y".equalsIgnoreCase(rs.getString(index++)));
			webUser.setItemDispenseInquiryOnly("Y".equalsIgnoreCase(rs.getString(index++)));
			webUser.setDistributionPoint(new DistributionPoint(rs.getLong(index++)));
			webUser.setItemDispenseSizeRule(rs.getString(index++));
			webUser.setItemDispenseOverIssueRule(rs.getString(index++));
			webUser.setItemDispenseSoiledScanType(rs.getString(index++));
			return webUser;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}
	
	/**
	 * Returns WEBUser objects holding only their IDs, for users of the plant with item dispensing
	 * set to 'Y'; callers load any other field themselves.
	 */
	public List<WEBUser> getWebUsersThatUseItemDispense(long plantID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<WEBUser> result = new ArrayList<WEBUser>();
		try {
			String sqlStatement = 
					"select U.WEBUSER_ID " +
					" from WEBUSER U " +
					" where U.PLANT_ID = ? " +
					" and U.ITEMDISPENSEINUSE = 'Y'";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, plantID);
			rs = stmt.executeQuery();
			while (rs.next()) 
				result.add(new WEBUser(rs.getLong(1))) ;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}
	
	/**
	 * Collects the distribution points of departments belonging to the given customers and, when
	 * department IDs are also given, of those departments, combined with UNION so a point reached
	 * both ways appears once. The ID lists are written into the SQL text by
	 * prepareConditionsForSqlInSplitted, so nothing is bound. A null or empty department list
	 * drops the second branch.
	 */
	public List<DistributionPoint> getAllDistributionPointsForWebUser(List<Long> departmentIDList,List<Long> customerIDList) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DistributionPoint> result = new ArrayList<DistributionPoint>();
		try {
			String sqlStatement = 
					"select DP.DISTRIBUTIONPOINT_ID, DP.DISTRIBUTIONPOINTNUMBER, DP.DESCRIPTION " +
					" from DEPARTMENT DEP, DISTRIBUTIONPOINT DP, CUSTOMER C " +
					" where DEP.DEPARTMENT_ID = DP.DEPARTMENT_ID " +
					" and DEP.CUSTOMER_ID = C.CUSTOMER_ID " +
					" and " + prepareConditionsForSqlInSplitted("C.CUSTOMER_ID", customerIDList, customerIDList.size())  +
					(departmentIDList != null && !departmentIDList.isEmpty() 
						? " UNION " +
						" select DP.DISTRIBUTIONPOINT_ID, DP.DISTRIBUTIONPOINTNUMBER, DP.DESCRIPTION " +
						" from DEPARTMENT DEP, DISTRIBUTIONPOINT DP " +
						" where DEP.DEPARTMENT_ID = DP.DEPARTMENT_ID " +
						" and " + prepareConditionsForSqlInSplitted("DEP.DEPARTMENT_ID", departmentIDList, departmentIDList.size()) 
						: "");
			stmt = con.prepareStatement(sqlStatement);
			rs = stmt.executeQuery();
			while (rs.next()) {
				DistributionPoint dp = new DistributionPoint(rs.getLong(1));
				dp.setDistributionPointNumber(rs.getLong(2));
				dp.setDescription(rs.getString(3));
				result.add(dp);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}
	
	/**
	 * Returns true only when an active user exists whose PASSWORD column equals the given string
	 * exactly. Any exception yields false and, unlike the other methods, is not passed to the
	 * handler.
	 */
	public boolean checkCredentialsForAuthentication(String userName, String password){
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try{
			String query = "select 1 from WEBUSER W where W.LOGINNAME = ? and W.PASSWORD = ? and W.ACTIVE = 'Y' ";
			stmt = con.prepareStatement(query);
			stmt.setString(1, userName);
			stmt.setString(2, password);
			rs = stmt.executeQuery();
			return rs.next();
		} catch (Exception e){ 
			return false;
		} finally{
			DbUtils.close(rs,stmt);
		}
	}
	
	/**
	 * Returns a Language holding only its ID, or null for an unknown user; a null LANGUAGE_ID
	 * gives ID 0.
	 */
	public Language getLanguage(long webUserId) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Language lang = null;
		try{
			String query = "select W.LANGUAGE_ID from WEBUSER W where W.WEBUSER_ID = ?\n";
			stmt = con.prepareStatement(query);
			stmt.setLong(1, webUserId);
			rs = stmt.executeQuery();
			if (rs.next()) {
				lang = new Language();
				lang.setID(rs.getLong(1));
			}
		} catch (Exception e) { 
			ExceptionHandlerServer.handle(e);
		} finally{
			DbUtils.close(rs,stmt);
		}
		return lang;		
	}
	
	/**
	 * Plant with ID and code only; null when the user is unknown or has no matching plant row.
	 */
	public Plant getWEBUserPlant(long webUserID) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Plant plant = null;
		try{
			String sqlStatement	= "select P.PLANT_ID, P.CODE " + 
					" from WEBUSER WU, PLANT P " + 
					" where P.PLANT_ID = WU.PLANT_ID " +
					"and WU.WEBUSER_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, webUserID);
			rs = stmt.executeQuery();
			if(rs.next()){
				plant = new Plant();
				plant.setID(rs.getLong(1));
				plant.setCode(rs.getString(2));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally{
			DbUtils.close(rs,stmt);
		}
		return plant;		
	}
	
	/**
	 * The lockout time is not taken from the object: a non-null value only chooses the database's
	 * sysdate, a null one clears the lockout. Example: five failed logins with a lockout set store
	 * sysdate and 5; sending 0 and null unlocks the user. Using sysdate keeps the stored time on
	 * the same clock isWebUserLocked reads.
	 */
	public void updateSecurityInfo(WEBUser webUser) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "UPDATE webuser SET lockedouttimestamp = ";
			if (webUser.getLockedOutTimestamp() != null)
				sqlStatement += "sysdate";
			else
				sqlStatement += "null";
			sqlStatement += ", failedlogins = ? WHERE webuser_id = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setInt(1, webUser.getFailedLogins());
			stmt.setLong(2, webUser.getID());
			stmt.executeUpdate();
		} catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally{
			DbUtils.close(rs,stmt);
		}
	}
	
	/**
	 * Computes whole minutes since lockout inside the database, so both times come from its clock.
	 * Example: locked at 10:00:00, checked at 10:14:50, gives FLOOR(14.83) = 14; with a 15 minute
	 * duration 14 < 15 means still locked, and from 10:15:00 it does not. No user or a null
	 * timestamp means not locked.
	 */
	public boolean isWebUserLocked(long webUserID, int accountLockoutDuration) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = 
					"SELECT lockedouttimestamp, " +
					"FLOOR((CAST(sysdate AS date) - CAST(lockedouttimestamp AS date))* 24 * 60) " +
					"from webuser where webuser_id = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, webUserID);
			rs = stmt.executeQuery();
			if (!rs.next()) 
				return false;
			if (rs.getTimestamp(1) == null)
				return false;
			return (rs.getInt(2) < accountLockoutDuration);
		} catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally{
			DbUtils.close(rs,stmt);
		}
		return false;
	}
	
	/**
	 * True when the settings manager reports the TEMPASSIGNPOOLGARMENTS module.
	 */
	private boolean hasTempAssignPoolGarments() {
		return systemSettingsAndModulesMgr.hasModule(ABSModules.TEMPASSIGNPOOLGARMENTS);
	}
	
	/**
	 * Runs the base cleanup first, then sets INTERNETORDER.WEBUSER_ID to null wherever it held the
	 * removed ID, so those orders remain without a user reference. Failures are passed to the
	 * handler.
	 */
	@Override
	protected void actionsAfterRemovePO(long id) throws ServerArchipelException {
		super.actionsAfterRemovePO(id);
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try{
			String  sqlStatement =  "UPDATE INTERNETORDER IO " + 
				  " SET IO.WEBUSER_ID = ? WHERE IO.WEBUSER_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setNull(idx++, Types.NUMERIC);
			stmt.setLong(idx, id);
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally{
			DbUtils.close(stmt);
		}
		
	
	}
	        /**
	         * Returns a WEBUser holding only its language ID and a plant holding only a language
	         * ID, so callers can choose between user and plant language. A user without a matching
	         * plant gives null.
	         */
	        public WEBUser getWebUserLanguages(long webUserId) throws ServerArchipelException{
                Connection con = Transaction.getConnection();
                PreparedStatement stmt = null;
                ResultSet rs = null;
                try{
                        String query = "select WU.LANGUAGE_ID, P.LANGUAGE_ID\r\n" +
                                              "  from WEBUSER WU, PLANT P\r\n" +
                                              " where WU.PLANT_ID = P.PLANT_ID\r\n" +
                                              "   and WU.WEBUSER_ID = ?\r\n";	   
                        stmt = con.prepareStatement(query);
                        stmt.setLong(1, webUserId);
                        rs = stmt.executeQuery();
                        if (rs.next()) {
                                WEBUser wUser = new WEBUser(webUserId);
				wUser.setLanguage(new Language(rs.getLong(1)));
				wUser.setPlant(new Plant());
				wUser.getPlant().setLanguage(new Language(rs.getLong(2)));
				return wUser;
                        }
                } catch (Exception e) {
                        ExceptionHandlerServer.handle(e);
                } finally{
                        DbUtils.close(rs, stmt);
                }

		return null;
	}
	
	
	/**
	 * Returns the timezone for the Plant the user belongs to.
	 * @param webUserId
	 * @return
	 * @throws ServerArchipelException
	 */
	public String getPlantTimezoneForWebUser(long webUserId) throws ServerArchipelException{
		// Returns the plant's TIMEZONE text as stored, so a null column gives null. Only when the
		// user or plant is not found, or after a handled exception, does it fall back to the JVM
		// default zone ID.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try{
			String query = "select P.TIMEZONE\n" +
                    "  from WEBUSER WU\n" +
                    "  join PLANT P\n" +
                    "  on WU.PLANT_ID = P.PLANT_ID\n" +
                    "  where WU.WEBUSER_ID = ?";	   
			stmt = con.prepareStatement(query);
			int idx = 1;
			stmt.setLong(idx, webUserId);
			rs = stmt.executeQuery();
			if (rs.next()) {
                // idx, still 1, doubles as the index of the single selected column.
                return rs.getString(idx);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally{
			DbUtils.close(rs, stmt);
		}

		return TimeZone.getDefault().getID();
	}

}
