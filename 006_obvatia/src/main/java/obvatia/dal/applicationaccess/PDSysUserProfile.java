/*
 * Maps rows of the SYSTEMUSER table to SysUserProfile objects. The CREATE, STORE, REMOVE and LOAD
 * statements prepared in the constructor are the ones whose placeholders create, store and
 * loadInfo bind. Passwords are written as PBKDF2SHA256B64 hashes keyed by the user's ID. Rows
 * still marked PBEMD5DES are decrypted and re-hashed either when stored or in bulk through
 * retrieveAndHashNonHashedSystemUsers. After the base row is written, the actionsAfter hooks
 * rewrite access rights, app defaults, business-intelligence access and REST resource permissions,
 * and actionsBeforeRemovePO clears saved selection criteria first. Most other public methods are
 * single-purpose queries and updates for login, logout, lockout counting and lookups by name,
 * employee or group, run on the connection from Transaction.getConnection.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.ABSModules;
import obvatia.bl.HelperService;
import obvatia.bl.ServerMgr;
import obvatia.bl.applicationaccess.ApplicationServer;
import obvatia.bl.applicationaccess.DTOSystemUser;
import obvatia.bl.applicationaccess.Dialogs;
import obvatia.bl.applicationaccess.RestResourceUser;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.applicationaccess.SystemUserAppDefaults;
import obvatia.bl.applicationaccess.SystemUserDTO;
import obvatia.bl.applicationaccess.UserAccessRightsList;
import obvatia.bl.applicationaccess.UserGroup;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.customer.Language;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.dal.DbUtils;
import obvatia.dal.PDSelectionCriteria;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.PDLanguage;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.dto.DTORouteSystemUserManager;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.InvalidSysUserException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.entities.LanguageResource;
import obvatia.rest.client.entities.SystemUserResource;
import obvatia.rest.client.entities.UserGroupResource;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCripto;
import obvatia.util.ABSEncryption;
import obvatia.util.ABSEncryptionFactory;
import obvatia.util.ABSNumberUtils;
import obvatia.util.ABSStringUtils;
import obvatia.util.SelectionCriteria;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.stereotype.Repository;

/**
 * Spring repository bean; the collaborator fields below serve the detail loading and the
 * after-save and before-remove hooks.
 */
@Repository
@SuppressWarnings({"java:S100", "java:S117"})
public class PDSysUserProfile extends PersistenceDelegate<SysUserProfile> {

	// Deletes the saved selection criteria of a user in actionsBeforeRemovePO, before the
	// SYSTEMUSER row itself goes.
	private PDSelectionCriteria pdSelectionCriteria;

	// Supplies the business-unit list that firstBusinessUnit reads from.
	private PDBusinessUnit pdBusinessUnit;
	
	// Tells whether a SystemUserAppDefaults row exists for a user ID and creates or stores it;
	// loadDetails and both after-save hooks depend on it.
	private PDSystemUserAppDefaults pdSystemUserAppDefaults; 
	
	// Business-intelligence access records; touched only when hasBUSINESSINTELLIGENCE is true.
	private PDBIUserAccess pdBIUserAccess;
	
	private ServerMgr serverMgr;
	
	// Answers hasModule for hasBUSINESSINTELLIGENCE.
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;	
	
	// Login lookup used by findSysUser; the PASSWORD bound here must be the hash from
	// getHashedPassword, not the plain text, because the column holds hashes.
	private static final String FIND =
	   "select SYSTEMUSER_ID from SYSTEMUSER where USERNAME=? and PASSWORD=? ";
	
	// Looks a user up by exact USERNAME with no password check; used by findSysUser(String).
	private static final String FIND_BY_NAME =   
	   "select SYSTEMUSER_ID from SYSTEMUSER where USERNAME=? ";
	
	// Username of the built-in administrator row, read by getABSSysUser and exempted from the
	// ACTIVE test in getIncorrectLoginsSincePwChange.
	private static final String ABSADM_USER = "ABSADM";
	
	// The column order of each statement is a contract with the binding code. create binds the
	// CREATE placeholders in listed order starting with the new ID, store binds 40 SET values and
	// then the ID for the WHERE, and loadInfo reads LOAD by position. In LOAD, PASSWORDENCRYPTION
	// is the last column (41), although it is fifth in CREATE and STORE.
	public PDSysUserProfile() {
		// getParams(41) has to match the 41 columns listed; adding a column means raising this
		// count and adding a set call in create at the same position.
		CREATE = "insert into SYSTEMUSER (systemuser_id, usergroup_id, language_id, username, password, PASSWORDENCRYPTION, fullname \t, active, sysadmin, remark, contactmgrfullrights, creditcardauthorised, showcontactlogin, LASTLOGINTIMESTAMP,  passwordchangetimestamp, lockedout, lastloginatworkstation, lastloginatappserver, lastincorrectlogintimestamp, incorrectloginssincepwchange, loggedin, passwordexpires, changepasswordnexlogin, employee_id,  maychangedeliverywo, maychangedeliverysn, maychangestockroomforwo, maychangestockroomformo, maychangepriorityforwo,weightoverride,"
				+ "mayundostockreception, debugonserver, mayrundbscripts, oosallowed, ratificationauthorization, domainUser, overridepreqotherusers, "
				+ "updatedbysystemuser_id, timestamp, MANAGELICENSES, ACHAUTHORISED ) values (" + getParams(41) + ") ";
        REMOVE = "delete from SYSTEMUSER where systemuser_id = ? ";
		// Forty assignments followed by the key; store binds them by a running index, so a column
		// added here needs a set call at the same position there.
		STORE = "update SYSTEMUSER set "
				+ "  usergroup_id = ?, language_id = ?, username = ?, password = ?, PASSWORDENCRYPTION = ?," 
				+ "\tfullname = ?, active = ?, sysadmin = ?, remark = ?, contactmgrfullrights = ?, creditcardauthorised = ?, showcontactlogin = ?, LASTLOGINTIMESTAMP = ?, "
				+ " passwordchangetimestamp = ?, lockedout = ?, lastloginatworkstation = ?, lastloginatappserver = ?, "
				+ "lastincorrectlogintimestamp = ?, incorrectloginssincepwchange = ?, loggedin = ?, "
				+ "passwordexpires = ?, changepasswordnexlogin = ?, employee_id = ?,  maychangedeliverywo = ?, "
				+ "maychangedeliverysn = ?, maychangestockroomforwo = ?, maychangestockroomformo = ? , maychangepriorityforwo = ?," 
				+ "weightoverride = ?, mayundostockreception = ?, debugonserver = ?, "
				+ "mayrundbscripts = ?, oosallowed = ?, ratificationauthorization = ?, domainUser = ?, overridepreqotherusers = ? , "
				+ "updatedbysystemuser_id = ?, timestamp = ?, MANAGELICENSES = ?, ACHAUTHORISED = ? "
				+ " where systemuser_id = ? ";
		// Positions here are read by number in loadInfo; inserting a column shifts every later
		// index there.
		LOAD = "select systemuser_id, usergroup_id, language_id, username, password, fullname \t, active, sysadmin, remark, "
				+ "contactmgrfullrights, creditcardauthorised, showcontactlogin, LASTLOGINTIMESTAMP, "
				+ " passwordchangetimestamp, lockedout, lastloginatworkstation, lastloginatappserver, "
				+ "lastincorrectlogintimestamp, incorrectloginssincepwchange, "
				+ "loggedin, passwordexpires, changepasswordnexlogin, employee_id,  "
				+ "maychangedeliverywo, maychangedeliverysn, maychangestockroomforwo, maychangestockroomformo, maychangepriorityforwo,weightoverride, "
				+ "mayundostockreception, debugonserver, "
				+ "mayrundbscripts, oosallowed, ratificationauthorization, domainUser, overridepreqotherusers, "
				+ "updatedbysystemuser_id, timestamp, MANAGELICENSES, ACHAUTHORISED, PASSWORDENCRYPTION "
				+ " from SYSTEMUSER where systemuser_id = ? ";
	}

	// Binds STORE for an existing user, stamping the acting user and the current time, and
	// upgrades the stored password when needed. A null or empty password is replaced by the hash
	// of the literal EMPTY, and a PBEMD5DES password is decrypted and re-hashed; both change the
	// password and encryption fields on po itself. Any other password is written unchanged, so
	// callers pass an already-hashed value. Zero updated rows raise an SQLException with vendor
	// code 1403, the same code loadInfo raises when no row is found.
	@Override
	public void store(PreparedStatement stmt, SysUserProfile po, long sysUserID) throws Exception {
		SysUserProfile user = po;
		int idx = 1;
		stmt.setLong(idx++, user.getUserGroup().getID());  // USERGROUP_ID
		stmt.setLong(idx++, user.getLanguage().getID());  	// LANGUAGE_ID	
		stmt.setString(idx++, user.getName()); // USERNAME
		//encrypt password
		ABSEncryption absEncryption = new ABSEncryptionFactory().getABSEncryption("PBKDF2SHA256B64");
 		// After this branch the encryption name is PBKDF2SHA256B64, so the legacy check below does
 		// not touch the placeholder hash.
 		if (user.getPassword() == null || "".equals(user.getPassword())) {
			user.setPassword(absEncryption.encrypt("EMPTY", user.getID()));
			user.setPasswordEncryption("PBKDF2SHA256B64");
		}
		//check if old record, then we must translate the password to new encryption
 		if (user.getPasswordEncryption().equals("PBEMD5DES")) {
	 		user.setPassword(absEncryption.encrypt(ABSCripto.decryptPassword(user.getPassword()), user.getID()));
	 		user.setPasswordEncryption("PBKDF2SHA256B64");
 		}
		stmt.setString(idx++, user.getPassword()); // PASSWORD
		stmt.setString(idx++, user.getPasswordEncryption()); // PASSWORDENCRYPTION	
		stmt.setString(idx++, user.getFullName()); // FULLNAME
		// Booleans are stored as Y or N text; the loaders treat any value other than Y as false.
		if (user.isActive() ) 
			stmt.setString(idx++, "Y"); // ACTIVE
		else 
			stmt.setString(idx++, "N"); // ACTIVE
		stmt.setString(idx++, (user.isSysadmin()) ? "Y" : "N"); // SYSADMIN
		stmt.setString(idx++, user.getRemark()); // REMARK
		stmt.setString(idx++, (user.isContactManagerFullRights()) ? "Y" : "N"); // CONTACTMGRFULLRIGHTS
		stmt.setString(idx++, (user.isCreditCardAuthorised()) ? "Y" : "N"); // CREDITCARDAUTHORISED
		stmt.setString(idx++, (user.isShowContactAtLogin()) ? "Y" : "N"); // SHOWCONTACTLOGIN
		// Absent timestamps are written as SQL NULL rather than a zero or default time.
		if ( user.getLastLoginTimeStamp() != null ) 
			stmt.setTimestamp(idx++, user.getLastLoginTimeStamp()); // LASTLOGINTIMESTAMP
		else 
			stmt.setNull(idx++, Types.TIMESTAMP);
		if ( user.getPasswordChangeTimeStamp() != null ) 			
			stmt.setTimestamp(idx++, user.getPasswordChangeTimeStamp());    // passwordchangetimestamp
		else 
			stmt.setNull(idx++, Types.TIMESTAMP);	
		stmt.setString(idx++, (user.isLockedOut()) ? "Y" : "N");
		// Only the referenced IDs are stored; the workstation and application server objects
		// themselves are not saved here.
		if (user.getLastLoginWorkStation() == null) stmt.setNull(idx++, Types.NUMERIC);
		else stmt.setLong(idx++, user.getLastLoginWorkStation().getID());	
		if (user.getLastLoginAppServer() == null) stmt.setNull(idx++, Types.NUMERIC);
		else stmt.setLong(idx++, user.getLastLoginAppServer().getID());
		if ( user.getLastIncorrectLoginTimeStamp() != null ) 
			stmt.setTimestamp(idx++, user.getLastIncorrectLoginTimeStamp()); // lastincorrectlogintimestamp			
		else 
			stmt.setNull(idx++, Types.TIMESTAMP);	
		// The incorrect-login counter and the password-expiry value are shorts; LOGGEDIN is the
		// count that updateUserForLogOut lowers.
		stmt.setShort(idx++, user.getIncorrectLoginsSincePwChange());
		stmt.setLong(idx++, user.getLoggedIn());
		stmt.setShort(idx++,user.getPasswordExpires());
		stmt.setString(idx++, (user.isChangePasswordNexLogin()) ? "Y" : "N");
		// A missing employee clears EMPLOYEE_ID.
		if (user.getEmployee() != null) stmt.setLong(idx++, user.getEmployee().getID());
		else stmt.setNull(idx++, Types.NUMERIC);
		stmt.setString(idx++, (user.isMayChangeDeliveryWO()) ? "Y" : "N");
		stmt.setString(idx++, (user.isMayChangeDeliverySN()) ? "Y" : "N");
		stmt.setString(idx++, (user.isMayChangeStockroomForWO()) ? "Y" : "N");
		stmt.setString(idx++, (user.isMayChangeStockroomForMO()) ? "Y" : "N");
		stmt.setString(idx++, (user.isMayChangePriorityForWO()) ? "Y" : "N");
		stmt.setInt(idx++, user.getWeightOverride());
		stmt.setString(idx++, (user.isMayUndoStockReception()) ? "Y" : "N");
		stmt.setString(idx++, (user.isMayDebugAndMaintainServer()) ? "Y" : "N");
		stmt.setString(idx++, (user.isMayRunDBScripts()) ? "Y" : "N");	
		stmt.setInt(idx++, user.getOosAllowed());
		stmt.setInt(idx++, user.getRatificationAuthorization());
		stmt.setString(idx++, user.getDomainUser());
		stmt.setInt(idx++, user.getOverridePreqOtherUsers());
		// The audit columns record who saved the row and when; the time comes from the server's
		// clock, not the database.
		stmt.setLong(idx++, sysUserID); // updatedbysystemuser_id
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now())); // timestamp
		stmt.setString(idx++, (user.isManageLicenses()) ? "Y" : "N");
		stmt.setString(idx++, (user.isAchInfoAccessAllowed()) ? "Y" : "N");
		// The 41st placeholder is the WHERE key.
		stmt.setLong(idx++, po.getID());
		int rows = stmt.executeUpdate();
		if(rows == 0) throw new SQLException("","",1403);
	}
	
	// Lists users matching sc, ordered by USERNAME, with group description, group route, barcode
	// and check-in flags, language, last workstation, last application server and employee filled
	// in. DISTINCT collapses the repeats that the join to BUSINESSUNITSPERUSERGROUP produces when
	// a group has several business units; that join is also what lets a criterion on
	// BUSINESSUNIT_ID filter users. Each row triggers further loads for its language and the three
	// references, so the cost grows with the row count.
	@Override	
	public ArrayList<SysUserProfile> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		ArrayList<SysUserProfile> dataArray = new ArrayList<>();
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		// Columns 17 and 18 are subselects that return the workstation or application-server ID
		// only when that row still exists, so a dangling reference reads as NULL.
		String sqlStatement = "select distinct SYSTEMUSER.SYSTEMUSER_ID, SYSTEMUSER.USERGROUP_ID, SYSTEMUSER.LANGUAGE_ID, SYSTEMUSER.USERNAME,"
                + " SYSTEMUSER.FULLNAME, SYSTEMUSER.PASSWORD, SYSTEMUSER.ACTIVE, SYSTEMUSER.SYSADMIN, SYSTEMUSER.REMARK, CONTACTMGRFULLRIGHTS, "
                + " USERGROUP.DESCRIPTION, CREDITCARDAUTHORISED, SYSTEMUSER.SHOWCONTACTLOGIN, SYSTEMUSER.LASTLOGINTIMESTAMP, "
                + "SYSTEMUSER.passwordchangetimestamp, SYSTEMUSER.lockedout, "
                + " ( SELECT WS.WORKSTATION_ID FROM WORKSTATION WS WHERE SYSTEMUSER.LASTLOGINATWORKSTATION = WS.WORKSTATION_ID ), "
                + " ( SELECT APPS.APPLICATIONSERVER_ID FROM APPLICATIONSERVER APPS WHERE SYSTEMUSER.LASTLOGINATAPPSERVER = APPS.APPLICATIONSERVER_ID ), "
                + " SYSTEMUSER.lastincorrectlogintimestamp, SYSTEMUSER.incorrectloginssincepwchange, SYSTEMUSER.loggedin, "
                + "SYSTEMUSER.passwordexpires, SYSTEMUSER.changepasswordnexlogin, "
                + " SYSTEMUSER.employee_id, "
                + " SYSTEMUSER.MAYCHANGEDELIVERYWO, SYSTEMUSER.MAYCHANGEDELIVERYSN, SYSTEMUSER.MAYCHANGESTOCKROOMFORWO, SYSTEMUSER.MAYCHANGESTOCKROOMFORMO, SYSTEMUSER.MAYCHANGEPRIORITYFORWO,SYSTEMUSER.weightoverride, "
                + "SYSTEMUSER.MAYUNDOSTOCKRECEPTION, SYSTEMUSER.debugonserver, SYSTEMUSER.mayrundbscripts, "
                + " SYSTEMUSER.OOSALLOWED, SYSTEMUSER.RATIFICATIONAUTHORIZATION, SYSTEMUSER.DOMAINUSER, SYSTEMUSER.OVERRIDEPREQOTHERUSERS, "
                + "SYSTEMUSER.UPDATEDBYSYSTEMUSER_ID, SYSTEMUSER.TIMESTAMP, "
                + " SYSTEMUSER.ACHAUTHORISED, USERGROUP.ALLOWROUTERETURNS, USERGROUP.ALLOWREPLACESBC, USERGROUP.ALLOWWEBROUTECHECKIN ";

		// The comma between the two outer-joined groups is an inner join that linkWhere completes
		// by matching USERGROUP_ID.
		String tables = 
				" SYSTEMUSER left outer join EMPLOYEE on SYSTEMUSER.EMPLOYEE_ID = EMPLOYEE.EMPLOYEE_ID, USERGROUP left outer join BUSINESSUNITSPERUSERGROUP " 
						+ " on  USERGROUP.USERGROUP_ID = BUSINESSUNITSPERUSERGROUP.USERGROUP_ID "; 		
		
		String linkWhere = " WHERE USERGROUP.USERGROUP_ID = SYSTEMUSER.USERGROUP_ID ";
		// A null result means sc added no conditions, and only the group link is applied.
		String sqlWhere = getSQLWhere(sc);
		if(sqlWhere!= null) {
			linkWhere = linkWhere.concat(" AND ");
			// LANGUAGES is added to FROM, with its join condition, only when the generated
			// condition text refers to it, so ordinary lists skip that join.
			if(sqlWhere.indexOf("LANGUAGES") > -1)  {
				tables = tables.concat(", LANGUAGES ");
				linkWhere = linkWhere.concat(" LANGUAGES.LANGUAGE_ID = SYSTEMUSER.LANGUAGE_ID AND ");
			}
			linkWhere = linkWhere.concat(sqlWhere);
		}
		sqlStatement = sqlStatement.concat(" from ").concat(tables).concat(linkWhere).concat(" ORDER BY USERNAME ");
		
		// OVERRIDEPREQOTHERUSERS holds a number (store binds it with setInt), so a Y or N
		// criterion value becomes 1 or 0. This runs after the SQL text is built but before
		// doBindVariables, so only the bound value changes; other values pass through untouched.
		if (sc != null) {
			SelectionCriteria.ConditionObject co =
					sc.getConditionForField("OVERRIDEPREQOTHERUSERS");
			if (co != null) {
				String value = (String)co.getValue();
				if ("Y".equals(value)) {
					co.setValue(1);
				} else if ("N".equals(value)) {
					co.setValue(0);
				}
			}
		}		


		try {
			stmt = con.prepareStatement(sqlStatement);
			// Binding only when a where clause was generated keeps the number of bound values in
			// step with the placeholders in the SQL.
			if(sqlWhere!= null) doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			
			while (rs.next()) {
				SysUserProfile user = new SysUserProfile();
				user.setID(rs.getLong(1));
				user.setUserGroup(new UserGroup(rs.getLong(2)));
				user.getUserGroup().setDescription(rs.getString(11));
				Language lan = new Language(rs.getLong(3));
				// Each row's language is loaded in full through genericLoad.
				genericLoad(lan);
				user.setLanguage(lan);
				user.setName(rs.getString(4));
				user.setFullName(rs.getString(5));
				user.setPassword(rs.getString(6));
				user.setActive("Y".equals(rs.getString(7)));
				user.setSysadmin("Y".equals(rs.getString(8)));
				user.setRemark(rs.getString(9));
				user.setContactManagerFullRights("Y".equals(rs.getString(10)));
				user.setCreditCardAuthorised("Y".equals(rs.getString(12)));
				user.setShowContactAtLogin("Y".equals(rs.getString(13)));
				user.setLastLoginTimeStamp(rs.getTimestamp(14));
				user.setPasswordChangeTimeStamp(rs.getTimestamp(15));
				user.setLockedOut("Y".equals(rs.getString(16)));
				// getLong returns 0 for NULL, so wasNull is checked, and IDs of 0 or below also
				// count as no reference.
				long id17 = rs.getLong(17);
				if (!rs.wasNull() && id17 > 0) {
					user.setLastLoginWorkStation(new Workstation(id17));
				    // A failed workstation load is logged and the reference dropped, so one broken
				    // row does not abort the whole list.
				    try { 
				     genericLoadInfo(user.getLastLoginWorkStation(), false); 	
				    }catch(Exception e ) {
						logger.error("ERROR on pdWorkstation.loadInfo() method. ID " + user.getLastLoginWorkStation().getID() + " does not exist on WORKSTATION table!!!");	
				    	user.setLastLoginWorkStation(null);
				    }
				} else user.setLastLoginWorkStation(null);
				long id18 = rs.getLong(18);
				if (!rs.wasNull() && id18 > 0) {
					user.setLastLoginAppServer(new ApplicationServer(id18));
				    try {
						genericLoadInfo(user.getLastLoginAppServer(), false);
				    }catch(Exception e ) {
						logger.error("ERROR on pdApplicationServer.loadInfo() method. ID " + user.getLastLoginAppServer().getID() + " does not exist on APPLICATIONSERVER table!!!");	
				    	user.setLastLoginAppServer(null);
				    }
				} else user.setLastLoginAppServer(null);				
				user.setLastIncorrectLoginTimeStamp(rs.getTimestamp(19));
				user.setIncorrectLoginsSincePwChange(rs.getShort(20));
				user.setLoggedIn(rs.getLong(21));
				user.setPasswordExpires(rs.getShort(22));
				user.setChangePasswordNexLogin("Y".equals(rs.getString(23)));
				long emp_id = rs.getLong(24);
				// The employee follows the same rule: NULL or non-positive gives none, and a
				// failed load is logged and cleared.
				if (!rs.wasNull() && emp_id > 0) {
					user.setEmployee(new Employee(emp_id));
			        try {
						genericLoadInfo(user.getEmployee(), false);
			        }catch(Exception e ) {
						logger.error("ERROR on pdEmployee.loadInfo method. ID " + user.getEmployee().getID() + " does not exist on EMPLOYEE table!!!");	
			        	user.setEmployee(null);
			        }
				} else user.setEmployee(null);	
				user.setMayChangeDeliveryWO("Y".equals(rs.getString(25)));
				user.setMayChangeDeliverySN("Y".equals(rs.getString(26)));
				user.setMayChangeStockroomForWO("Y".equals(rs.getString(27)));
				user.setMayChangeStockroomForMO("Y".equals(rs.getString(28)));	
				user.setMayChangePriorityForWO("Y".equals(rs.getString(29)));
				user.setWeightOverride(rs.getInt(30));
				user.setMayUndoStockReception("Y".equals(rs.getString(31)));
				user.setMayDebugAndMaintainServer("Y".equals(rs.getString(32)));
				user.setMayRunDBScripts("Y".equals(rs.getString(33)));	
				user.setOosAllowed(rs.getInt(34));
				user.setRatificationAuthorization(rs.getInt(35));
				user.setDomainUser(rs.getString(36));
				user.setOverridePreqOtherUsers(rs.getInt(37));
				user.setUpdatedBySystemUserID(rs.getLong(38));
				user.setTimestamp(rs.getTimestamp(39));
				user.setAchInfoAccessAllowed("Y".equals(rs.getString(40)));
				// Columns 41 to 43 come from USERGROUP and are set on the user's group, not on the
				// user.
				user.getUserGroup().setAllowRouteReturns("Y".equals(rs.getString(41)));
				user.getUserGroup().setAllowSmartBarcodes("Y".equals(rs.getString(42)));
				user.getUserGroup().setAllowWebRouteCheckIn(rs.getByte(43));
				dataArray.add(user);	
			}
		}
		catch (Exception e) {
			// Errors go to ExceptionHandlerServer; if that call returns, the rows read so far are
			// returned.
			ExceptionHandlerServer.handle(e);
		}
		finally {
			try { DbUtils.close(rs, stmt); } catch (Exception e) {ExceptionHandlerServer.handle(e);}
		}
		return dataArray;
	}
	
	// Fills po from the LOAD statement the caller prepared, binding only the ID. Referenced
	// objects (language, group, workstation, application server, employee) get just their IDs
	// here, and loadDetails loads them. Positions follow LOAD and differ from getCollection: here
	// 5 is PASSWORD and 6 is FULLNAME. No row raises an SQLException with vendor code 1403.
	@Override
	public void loadInfo(PreparedStatement stmt,SysUserProfile po) throws Exception {
		SysUserProfile user = po;
		stmt.setLong(1, user.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (rs.next()) { 
				user.setUserGroup(new UserGroup(rs.getLong(2)));
				Language lan = new Language(rs.getLong(3));
				user.setLanguage(lan);
				user.setName(rs.getString(4));
				user.setPassword(rs.getString(5));
				user.setFullName(rs.getString(6));
				user.setActive("Y".equals(rs.getString(7)));
				user.setSysadmin("Y".equals(rs.getString(8)));
				user.setRemark(rs.getString(9));
				user.setContactManagerFullRights("Y".equals(rs.getString(10)));				
				user.setCreditCardAuthorised("Y".equals(rs.getString(11))); 
				user.setShowContactAtLogin("Y".equals(rs.getString(12)));
				user.setLastLoginTimeStamp(rs.getTimestamp(13));
				user.setPasswordChangeTimeStamp(rs.getTimestamp(14));
				user.setLockedOut("Y".equals(rs.getString(15)));				
				// A NULL or non-positive ID leaves the reference null, as in getCollection.
				long id16 = rs.getLong(16);
				if (!rs.wasNull() && id16 > 0)
					user.setLastLoginWorkStation(new Workstation(id16));
				else user.setLastLoginWorkStation(null);
				long id17 = rs.getLong(17);
				if (!rs.wasNull() && id17 > 0)
					user.setLastLoginAppServer(new ApplicationServer(id17));
				else user.setLastLoginAppServer(null);				
				user.setLastIncorrectLoginTimeStamp(rs.getTimestamp(18));
				user.setIncorrectLoginsSincePwChange(rs.getShort(19));
				user.setLoggedIn(rs.getLong(20));
				user.setPasswordExpires(rs.getShort(21));
				user.setChangePasswordNexLogin("Y".equals(rs.getString(22)));				
				long emp_id = rs.getLong(23);
				if (!rs.wasNull() && emp_id > 0) {
					user.setEmployee(new Employee(emp_id));
				}
				else user.setEmployee(null);
				user.setMayChangeDeliveryWO("Y".equals(rs.getString(24)));
				user.setMayChangeDeliverySN("Y".equals(rs.getString(25)));
				user.setMayChangeStockroomForWO("Y".equals(rs.getString(26)));
				user.setMayChangeStockroomForMO("Y".equals(rs.getString(27)));	
				user.setMayChangePriorityForWO("Y".equals(rs.getString(28)));
				user.setWeightOverride(rs.getInt(29));
				user.setMayUndoStockReception("Y".equals(rs.getString(30)));
				user.setMayDebugAndMaintainServer("Y".equals(rs.getString(31)));
				user.setMayRunDBScripts("Y".equals(rs.getString(32)));		
				user.setOosAllowed(rs.getInt(33));
				user.setRatificationAuthorization(rs.getInt(34));
				user.setDomainUser(rs.getString(35));
				user.setOverridePreqOtherUsers(rs.getInt(36));
				user.setUpdatedBySystemUserID(rs.getLong(37));
				user.setTimestamp(rs.getTimestamp(38));
				user.setManageLicenses("Y".equals(rs.getString(39)));
				user.setAchInfoAccessAllowed("Y".equals(rs.getString(40)));
				// This value drives the re-hashing decision in store, so a profile loaded here and
				// stored again is upgraded if it is still PBEMD5DES.
				user.setPasswordEncryption(rs.getString(41));
			}
			else throw new SQLException("","", 1403);
		} finally { DbUtils.close(rs);  }
	}
	
	// Completes a profile whose IDs were set by loadInfo by loading language and user group, then
	// the optional references, access rights, app defaults and the BI flag. Failures loading
	// language or group are not caught here and propagate. A workstation, application server or
	// employee that cannot be loaded is logged and cleared, so the profile stays usable.
	@Override
	public void loadDetails(SysUserProfile obj) throws ServerArchipelException {
		SysUserProfile user = obj;
		Language lan = user.getLanguage();
		genericLoad(lan);
		UserGroup userGroup = user.getUserGroup();
		genericLoadInfo(userGroup);		
		
        // The outer catch only logs, so processing continues to the access-rights load.
        try {
            if (user.getLastLoginWorkStation() != null) {
                try {
                        genericLoadInfo(user.getLastLoginWorkStation(), false); 	
                }catch(Exception e ) {
                        logger.error("ERROR on pdWorkstation.loadInfo() method. ID " + user.getLastLoginWorkStation().getID() + " does not exist on WORKSTATION table!!!");	
                        user.setLastLoginWorkStation(null);
                }
            }
            if ( user.getLastLoginAppServer() != null) {
                try {
                        genericLoadInfo(user.getLastLoginAppServer());
                }catch(Exception e) {
                        logger.error("ERROR on pdApplicationServer.loadInfo() method. ID " + user.getLastLoginAppServer().getID() + " does not exist on APPLICATIONSERVER table!!!");	
                        user.setLastLoginAppServer(null);
                }
            }
            if ( user.getEmployee() != null) {
                try {
                        genericLoadInfo(user.getEmployee(), false);
                } catch(Exception e ) {
                        logger.error("ERROR on pdEmployee.loadInfo method. ID " + user.getEmployee().getID() + " does not exist on EMPLOYEE table!!!");	
                        user.setEmployee(null);
                }
            }			
        }catch(Exception e) {	
            logger.error("ERROR on system ueser.loadDetails() ");
        }
		// Access rights are always reloaded, replacing any list on the profile; a non-null list
		// here means a later store deletes and rewrites all of the user's rights from it.
		user.setGeneralAccessRightsList(genericLoadAll(user.getID(), UserAccessRightsList.class));
		// App defaults are attached only when a row exists, so a null getSystemUserAppDefaults
		// means the user has none.
		if(pdSystemUserAppDefaults.existsRecordForCurrentSystemUser(user.getID())) {
			user.setSystemUserAppDefaults(new SystemUserAppDefaults(user.getID()));
			genericLoad(user.getSystemUserAppDefaults());
		}
		// actionsAfterStorePO deletes BI records when this flag is false, so it has to reflect the
		// database before the profile is stored with the module present.
		if(hasBUSINESSINTELLIGENCE()) {
			user.setExistBIUserAccessRecords(pdBIUserAccess.existsRecordForSystemUser(user.getID()));
		}
	}
	
	// True when systemSettingsAndModulesMgr reports the BUSINESSINTELLIGENCE module.
	private boolean hasBUSINESSINTELLIGENCE() {
		return systemSettingsAndModulesMgr.hasModule(ABSModules.BUSINESSINTELLIGENCE);
	}
	
	// Binds CREATE for a new user. The next SYSTEMUSER ID is drawn and stored on po first, because
	// the password hash is keyed by that ID. A null or empty password becomes the literal EMPTY on
	// po before hashing, matching what findSysUser and findSystemUser substitute at login, so such
	// a user signs in with an empty password. Unlike store, the plain password on po is hashed
	// here and po keeps the plain value. Returns the new ID.
	@Override
	public long create(PreparedStatement stmt, SysUserProfile po, long sysUserID) throws Exception {
		SysUserProfile user = po;
		ABSEncryption absEncryption = new ABSEncryptionFactory().getABSEncryption("PBKDF2SHA256B64");
		int idx = 1;
        long id = 0;
        // po carries the new ID from here on, and actionsAfterCreatePO uses it for the child rows.
        id = getTableNextID("SYSTEMUSER");
		stmt.setLong(idx++, id);	
		po.setID(id);
		stmt.setLong(idx++, user.getUserGroup().getID());  // USERGROUP_ID
		stmt.setLong(idx++, user.getLanguage().getID());  	// LANGUAGE_ID	
		stmt.setString(idx++, user.getName()); // USERNAME
 		if (user.getPassword() == null || "".equals(user.getPassword())) {
			user.setPassword("EMPTY");
		}
		stmt.setString(idx++, absEncryption.encrypt(user.getPassword(), id)); // PASSWORD
		// The encryption name is taken from the same encryption object, so it always matches the
		// hash written beside it.
		stmt.setString(idx++, absEncryption.getPasswordEncryption()); // PASSWORDENCRYPTION	
		stmt.setString(idx++, user.getFullName()); // FULLNAME
		if (user.isActive() ) 
			stmt.setString(idx++, "Y"); // ACTIVE
		else 
			stmt.setString(idx++, "N"); // ACTIVE
		stmt.setString(idx++, (user.isSysadmin()) ? "Y" : "N"); // SYSADMIN
		stmt.setString(idx++, user.getRemark()); // REMARK
		stmt.setString(idx++, (user.isContactManagerFullRights()) ? "Y" : "N"); // CONTACTMGRFULLRIGHTS
		stmt.setString(idx++, (user.isCreditCardAuthorised()) ? "Y" : "N"); // CREDITCARDAUTHORISED
		stmt.setString(idx++, (user.isShowContactAtLogin()) ? "Y" : "N"); // SHOWCONTACTLOGIN
		if ( user.getLastLoginTimeStamp() != null ) 
			stmt.setTimestamp(idx++, user.getLastLoginTimeStamp()); // LASTLOGINTIMESTAMP
		else 
			stmt.setNull(idx++, Types.TIMESTAMP);

		if ( user.getPasswordChangeTimeStamp() != null ) 			
			stmt.setTimestamp(idx++, user.getPasswordChangeTimeStamp());    // passwordchangetimestamp
		else 
			stmt.setNull(idx++, Types.TIMESTAMP);

		stmt.setString(idx++, (user.isLockedOut()) ? "Y" : "N");	
		if (user.getLastLoginWorkStation() == null) 
			stmt.setNull(idx++, Types.NUMERIC);
		else 
			stmt.setLong(idx++, user.getLastLoginWorkStation().getID());	
		if (user.getLastLoginAppServer() == null) 
			stmt.setNull(idx++, Types.NUMERIC);
		else 
			stmt.setLong(idx++, user.getLastLoginAppServer().getID());
		if ( user.getLastIncorrectLoginTimeStamp() != null ) 
			stmt.setTimestamp(idx++, user.getLastIncorrectLoginTimeStamp()); // lastincorrectlogintimestamp			
		else 
			stmt.setNull(idx++, Types.TIMESTAMP);
		stmt.setShort(idx++, user.getIncorrectLoginsSincePwChange());
		stmt.setLong(idx++, user.getLoggedIn());
		stmt.setShort(idx++,user.getPasswordExpires());
		stmt.setString(idx++, (user.isChangePasswordNexLogin()) ? "Y" : "N");
		// An employee with ID 0 or below is written as NULL.
		if (user.getEmployee() != null && user.getEmployee().getID() > 0) 
			stmt.setLong(idx++, user.getEmployee().getID());
		else 
			stmt.setNull(idx++, Types.NUMERIC);
		stmt.setString(idx++, (user.isMayChangeDeliveryWO()) ? "Y" : "N");
		stmt.setString(idx++, (user.isMayChangeDeliverySN()) ? "Y" : "N");
		stmt.setString(idx++, (user.isMayChangeStockroomForWO()) ? "Y" : "N");
		stmt.setString(idx++, (user.isMayChangeStockroomForMO()) ? "Y" : "N");	
		stmt.setString(idx++, (user.isMayChangePriorityForWO()) ? "Y" : "N");
		stmt.setInt(idx++, user.getWeightOverride());
		stmt.setString(idx++, (user.isMayUndoStockReception()) ? "Y" : "N");
		stmt.setString(idx++, (user.isMayDebugAndMaintainServer()) ? "Y" : "N");
		stmt.setString(idx++, (user.isMayRunDBScripts()) ? "Y" : "N");	
		stmt.setInt(idx++, user.getOosAllowed());
		stmt.setInt(idx++, user.getRatificationAuthorization());
		stmt.setString(idx++, user.getDomainUser());
		stmt.setInt(idx++, user.getOverridePreqOtherUsers());			
		stmt.setLong(idx++, sysUserID); // updatedbysystemuser_id
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now())); // timestamp
		stmt.setString(idx++, (user.isManageLicenses()) ? "Y" : "N");
		stmt.setString(idx++, (user.isAchInfoAccessAllowed()) ? "Y" : "N");
		stmt.execute();
		return user.getID();
	}
	
	// Authenticates by username and password and returns a fully loaded profile. The password is
	// hashed with the ID looked up by username, then FIND must match both name and hash; for
	// example, a user with ID 42 and password p matches only if PASSWORD equals the hash of p
	// keyed by 42. An unknown name throws InvalidSysUserException from getHashedPassword, and a
	// wrong password throws one with the message Wrong password!. An SQLException is rewrapped in
	// the same type.
	@SuppressWarnings("unused")
	public SysUserProfile findSysUser(String userName, String password) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		// A null or empty password is checked as the literal EMPTY, the value create hashes for
		// users without one.
		if (password == null || "".equals(password)) password = "EMPTY";
		
		String hashedPassword = getHashedPassword(userName, password);

		try {
			stmt = con.prepareStatement(FIND);
			stmt.setString(1, userName);
			stmt.setString(2, hashedPassword);
			rs = stmt.executeQuery();
			long id = -1;
			if (rs.next())
				id = rs.getLong(1);
			// No row leaves id at -1; any ID of 0 or less counts as no match.
			if (id <= 0) 
				throw new InvalidSysUserException("Wrong password!");
			SysUserProfile user = new SysUserProfile();
			user.setID(id);
			loadInfo(user, false);
			// Details are loaded only when a name was read into the profile.
			if (user.getName() != null) {
				loadDetails(user);
			}
			return user;
		} catch (SQLException ex) {
			throw new InvalidSysUserException(ex.getMessage(), ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	// Produces the value stored in PASSWORD for this user: the PBKDF2SHA256B64 hash of password
	// keyed by the user's ID. The ID comes from USERNAME through HelperService, so the same
	// password hashes differently for different users. A failed lookup becomes
	// InvalidSysUserException with the message Invalid username!.
	private String getHashedPassword(String userName, String password) throws InvalidSysUserException {
		long sysUserID = -1;
		try {
			sysUserID = HelperService.getIDByCode("SYSTEMUSER", "USERNAME", "SYSTEMUSER_ID", userName);
		} catch (ServerArchipelException e) {
			logger.debug("", e);
			throw new InvalidSysUserException("Invalid username!");
		}
		//encrypt password
		ABSEncryption absEncryption = new ABSEncryptionFactory().getABSEncryption("PBKDF2SHA256B64");
        //PBKDF2SHA256B64 Hashed Passwords
		String hashedPassword = absEncryption.encrypt(password, sysUserID);
		return hashedPassword;
	}

	// Loads a user by exact USERNAME without any password check. With no matching row the ID stays
	// -1 and loadInfo is still called. Any exception, including one from that call, is rethrown as
	// InvalidSysUserException; otherwise the profile is returned, with details when a name was
	// read.
	public SysUserProfile findSysUser(String userName) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		SysUserProfile user = null;

		try {
			stmt = con.prepareStatement(FIND_BY_NAME);
			stmt.setString(1, userName);
			rs = stmt.executeQuery();
			long id = -1;
			if (rs.next())
				id = rs.getLong(1);
			// Closed here before loadInfo and loadDetails run; DbUtils.close in finally receives
			// the same, already-closed objects.
			rs.close();
			stmt.close();
			user = new SysUserProfile();
			user.setID(id);
			loadInfo(user, false);
			if (user.getName() != null) {
				loadDetails(user);
			}
		} catch (Exception ex) {
			throw new InvalidSysUserException(ex.getMessage(), ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return user;
	}
	
	// Always throws; no caller can get a result from it.
	public boolean isSingleTaskSysUser(long sysUserID, long plantID) throws ServerArchipelException {		
		throw new ServerArchipelException("Do not call obsolete function PDSysUserProfile.isSingleTaskSysUser()","");
	}
    
    // Returns the negation of the single-task flag of the first dialog whose ID equals dialogID,
    // or false when none matches.
    private boolean isFullTaskDialog(List<Dialogs> dialogs, long dialogID ){
 	   for (int i = 0; i < dialogs.size(); i++){
 		   Dialogs dlg = dialogs.get(i);
 		   if(dialogID ==  dlg.getID())
 			   return (!dlg.isSingleTask());
 	   }
 	   return false;
    }
    
    // Returns the first entry of pdBusinessUnit.getCollectionPerSystemUser; an empty list makes
    // get(0) throw IndexOutOfBoundsException.
    public BusinessUnit firstBusinessUnit() throws ServerArchipelException {

        ArrayList<BusinessUnit> businessUnits = pdBusinessUnit.getCollectionPerSystemUser();

        return businessUnits.get(0);
    }
    
    // Returns a profile holding the ID and user-group ID of the ABSADM row. When no such row
    // exists, the ExhaustedResultSetException is caught and ignored, so the profile comes back
    // with ID 0 and group ID 0 instead of failing.
    public SysUserProfile getABSSysUser() throws ServerArchipelException {
    	SysUserProfile absUser = new SysUserProfile(0);
    	// The same UserGroup object is attached to absUser, so setting its ID below also updates
    	// the profile's group.
    	UserGroup obvaTia = new UserGroup(0);
    	absUser.setUserGroup(obvaTia);
    	
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try
		{	
			stmt = con.prepareStatement("select SYSTEMUSER_ID, USERGROUP_ID from SYSTEMUSER where USERNAME = ?");
			stmt.setString(1, ABSADM_USER);
			rs = stmt.executeQuery(); 
	
			if(rs.next()) {
    			absUser.setID(rs.getLong(1));
    			obvaTia.setID(rs.getLong(2));
	        }
	        else
	        	throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));

		}
		catch(ExhaustedResultSetException e1){}
		catch(Exception e) {ExceptionHandlerServer.handle(e);}
		finally{
			try { DbUtils.close(rs, stmt); } catch (Exception ex) {ExceptionHandlerServer.handle(ex);}
		}
		
		return absUser;
    }	
    
    // Lowers LOGGEDIN by one per logout, floored at 0: 3 becomes 2, 1 becomes 0, and 0 or a
    // negative value becomes 0.
    public void updateUserForLogOut(long systemUserID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		
		try
		{
			stmt = con.prepareStatement("update SYSTEMUSER set LOGGEDIN = (case when LOGGEDIN < 1 then 0 else LOGGEDIN - 1 end) where SYSTEMUSER_ID = ?");
			stmt.setLong(1, systemUserID);
			stmt.executeUpdate();

		}
		catch(Exception e) {ExceptionHandlerServer.handle(e);}
		finally{
			 DbUtils.close(stmt);
		}
    }

	// Maps a property name to a column for getDBColumnByProperty. Matching is exact and
	// case-sensitive, and the keys mix lower-case, camel-case and upper-case spellings, so each
	// must be passed as written. Unknown names throw IllegalArgumentException. businessunit maps
	// to BUSINESSUNITSPERUSERGROUP, which getCollection and getSystemUsersMinimalInfo join, and
	// empName and empNumber map to EMPLOYEE columns.
	public static String getDBColumnByPropertyName(String property) {
		if ("fullname".equals(property)) 
			return "SYSTEMUSER.FULLNAME";
		else if ("loginname".equals(property)) 
			return "SYSTEMUSER.USERNAME";
		else if ("active".equals(property)) 
			return "SYSTEMUSER.ACTIVE";
		else if ("sysadmin".equals(property)) 
			return "SYSTEMUSER.SYSADMIN";
		else if ("lastLogin".equals(property)) 
			return "SYSTEMUSER.LASTLOGINTIMESTAMP";
		else if ("contactmanagerfullrights".equals(property)) 
			return "CONTACTMGRFULLRIGHTS";
		else if ("businessunit".equals(property)) 
			return "BUSINESSUNITSPERUSERGROUP.BUSINESSUNIT_ID";
		else if ("creditcardauthorised".equals(property)) 
			return "CREDITCARDAUTHORISED";
		else if ("showcontactatlogin".equals(property)) 
			return "SHOWCONTACTLOGIN";
		else if ("empName".equals(property)) 
			return "EMPLOYEE.NAME";	
		else if ("empNumber".equals(property)) 
			return "EMPLOYEE.EMPLOYEENUMBER";
		else if (property.equals("MAYCHANGEDELIVERYWO"))
			return "SYSTEMUSER.MAYCHANGEDELIVERYWO";
		else if (property.equals("MAYCHANGEDELIVERYSN"))
			return "SYSTEMUSER.MAYCHANGEDELIVERYSN";
		else if (property.equals("MAYCHANGESTOCKROOMFORWO"))
			return "SYSTEMUSER.MAYCHANGESTOCKROOMFORWO";
		else if (property.equals("MAYCHANGESTOCKROOMFORMO"))
			return "SYSTEMUSER.MAYCHANGESTOCKROOMFORMO";
		else if (property.equals("MAYCHANGEPRIORITYFORWO"))
			return "SYSTEMUSER.MAYCHANGEPRIORITYFORWO";		
		else if (property.equals("WEIGHTOVERRIDE"))
			return "SYSTEMUSER.WEIGHTOVERRIDE";		
		else if (property.equals("MAYUNDOSTOCKRECEPTION"))
			return "SYSTEMUSER.MAYUNDOSTOCKRECEPTION";
		else if (property.equals("DEBUGONSERVER"))
			return "SYSTEMUSER.DEBUGONSERVER";		
		else if (property.equals("PRICERATIFICATION"))
			return "SYSTEMUSER.RATIFICATIONAUTHORIZATION";
		else if (property.equals("DomainUser"))
			return "SYSTEMUSER.DOMAINUSER";		
		else if (property.equals("OVERRIDEPREQOTHERUSERS"))
			return "SYSTEMUSER.OVERRIDEPREQOTHERUSERS";
		else if (property.equals("UPDATEDBYSYSTEMUSER_ID"))
			return "SYSTEMUSER.UPDATEDBYSYSTEMUSER_ID";		
		else if (property.equals("TIMESTAMP"))
			return "SYSTEMUSER.TIMESTAMP";		
		else if (property.equals("ACHAUTHORISED"))
			return "ACHAUTHORISED";		
		
		throw new IllegalArgumentException("Wrong property : " + property);
	}

	// Resolves dotted properties: usergroup.X is passed to PDUserGroup as X and language.X to
	// PDLanguage as X, so usergroup.description becomes description. Anything else goes to the
	// local table above.
	@Override
	public String getDBColumnByProperty(String property) {
		if(property.startsWith("usergroup."))
			return PDUserGroup.getDBColumnByPropertyName(property.substring("usergroup.".length()));
		if(property.startsWith("language."))
			return PDLanguage.getDBColumnByPropertyName(property.substring("language.".length()));
		return getDBColumnByPropertyName(property);
	}
	
	// Returns distinct plant IDs, as Long, for the business units assigned to a user group. The
	// join to SYSTEMUSER means a group with no users yields an empty list even if it has business
	// units. Errors go to ExceptionHandlerServer, and the list gathered so far is returned.
	public ArrayList getPlantsForUserGroup(long userGroupID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sql = "select distinct bu.plant_id \n" +
					"from businessunitsperusergroup bug, businessunit bu, systemuser su\n" +
					"where bug.businessunit_id = bu.businessunit_id\n" +
					"and bug.usergroup_id = su.usergroup_id\n" +
					"and su.usergroup_id = ?";

		ArrayList plantIDs = new ArrayList();
		
		try {
			stmt = con.prepareStatement(sql);
			stmt.setLong(1, userGroupID);
			rs = stmt.executeQuery();

			while(rs.next()) {
				plantIDs.add(Long.valueOf(rs.getLong(1)));
			}		
		}catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		}finally {
			DbUtils.close(rs, stmt);
		}	
		
		return plantIDs;
	}			
	
    // Forces the listed users to change their password at next login, recording the session user
    // and the current time. The ID condition is built by prepareConditionsForSqlInSplitted from
    // the IDs passed in, and only the three SET placeholders are bound below.
    public void updateUsersForChangePasswordNextLogin(List<Long> systemUserIDs) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		
		try
		{
			stmt = con.prepareStatement("update SYSTEMUSER\n" +
					"   set SYSTEMUSER.CHANGEPASSWORDNEXLOGIN = ?,\n" + 
					"       SYSTEMUSER.UPDATEDBYSYSTEMUSER_ID = ?,\n" +
					"       SYSTEMUSER.TIMESTAMP              = ?\n" +
					" where " + 						
					prepareConditionsForSqlInSplitted(
							"systemuser.systemuser_id",
							systemUserIDs, systemUserIDs.size()));
						
			int index = 1;
			stmt.setString(index++, "Y");
			stmt.setLong(index++, getSysUserID());
			stmt.setTimestamp(index, Timestamp.valueOf(LocalDateTime.now()));
			stmt.executeUpdate();

		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}finally{
			DbUtils.close(stmt);
		}
    }	
    
    // Saves the child records after the SYSTEMUSER row is stored. Access rights are deleted and
    // rewritten when a list is present. App defaults are stored or created depending on whether a
    // row exists, and BI records are removed when the profile says none exist. Each REST resource
    // is linked to this user, then created if new (ID 0 or below) or stored if saved before. A
    // saved resource with no permission above 0 is removed, and an unsaved one without permissions
    // is skipped.
    @Override
    protected void actionsAfterStorePO(SysUserProfile systemUser) throws ServerArchipelException {
        removeAndStoreAllAccessRights(systemUser);
        if(systemUser.getSystemUserAppDefaults() != null) {
        	if(pdSystemUserAppDefaults.existsRecordForCurrentSystemUser(systemUser.getID())) {
        		pdSystemUserAppDefaults.store(systemUser.getSystemUserAppDefaults());
        	}else {
        		// App defaults use the user's ID as their own key.
        		systemUser.getSystemUserAppDefaults().setID(systemUser.getID());
        		pdSystemUserAppDefaults.create(systemUser.getSystemUserAppDefaults());
        	}
        }
		if(hasBUSINESSINTELLIGENCE()) {
			if(!systemUser.isExistBIUserAccessRecords())
				pdBIUserAccess.removeAllBIUserAccessRecords(systemUser.getID());
		}
		if (systemUser.getRestResources() != null) {
			for (RestResourceUser rru: systemUser.getRestResources()) {
				rru.setRestSystemUser(new SystemUserDTO(systemUser.getID()));
				if(isAnyRestSettingDefined(rru)) {
		        	if(rru.getID() <= 0) {
	    				genericCreate(rru, RestResourceUser.class);
	    			} else {
	    				genericStore(rru, RestResourceUser.class);
	    			}
		        } else if(rru.getID() > 0){
			        	genericRemove(rru.getID(), RestResourceUser.class);
			    }
			}
		}
    }
    
    // Writes the child records of a newly created user with the ID that create assigned: access
    // rights, app defaults keyed by the user ID, BI access and REST resources. With the module
    // present, BI access is stored when it links an existing BI user and created otherwise. REST
    // resources with no permission above 0 are filtered out before the rest are created.
    @Override
    protected void actionsAfterCreatePO(SysUserProfile systemUser) throws ServerArchipelException {
        removeAndStoreAllAccessRights(systemUser);
        if(systemUser.getSystemUserAppDefaults() != null) {
        	systemUser.getSystemUserAppDefaults().setID(systemUser.getID());
            pdSystemUserAppDefaults.create(systemUser.getSystemUserAppDefaults());
        }
		if(hasBUSINESSINTELLIGENCE()) {
			if(systemUser.getBiUserAccess() != null) {
				systemUser.getBiUserAccess().setBiSystemUser(systemUser);
				if(systemUser.isConnectExistingBIUserToSystemUser()) {
					pdBIUserAccess.store(systemUser.getBiUserAccess());
		        } else {
		        	pdBIUserAccess.create(systemUser.getBiUserAccess());
		        }
		     }
		}
		if(systemUser.getRestResources() != null) {
				List<RestResourceUser> restResourceList = systemUser.getRestResources().stream()
							.filter(resource -> isAnyRestSettingDefined(resource)).collect(Collectors.toList());
			for (RestResourceUser rru: restResourceList) {
				rru.setRestSystemUser(new SystemUserDTO(systemUser.getID()));
				genericCreate(rru, RestResourceUser.class);
			}
		}
    }
    
    // True when at least one of the create, retrieve, delete or update permissions is above 0; a
    // resource with all four at 0 or below counts as undefined.
    private boolean isAnyRestSettingDefined(RestResourceUser restResourceUser) {
    	return restResourceUser.getAllowCreate() > 0 || restResourceUser.getAllowRetrieve() > 0 || restResourceUser.getAllowDelete() > 0 || restResourceUser.getAllowUpdate() > 0;
    }

    // A null list leaves existing rights untouched, while an empty list deletes them all and
    // writes none.
    private void removeAndStoreAllAccessRights(SysUserProfile systemUser) throws ServerArchipelException {
        if(systemUser.getGeneralAccessRightsList() == null) {
        	return;
        }
    	genericRemoveAll(systemUser.getID(), UserAccessRightsList.class);
    	storeAllUserAccessRights(systemUser);
    }
    
    private void storeAllUserAccessRights(SysUserProfile systemUser) throws ServerArchipelException {
    	Iterator<UserAccessRightsList> it = systemUser.getGeneralAccessRightsList().iterator();
    	while(it.hasNext()) {
    		it.next().setDbFlag('I');
    	}
    	genericStoreAll(systemUser.getID(), systemUser.getGeneralAccessRightsList());
    }
    
    // Runs before the SYSTEMUSER row is deleted, so the user's saved selection criteria are
    // removed first.
    @Override
    protected void actionsBeforeRemovePO(long id) throws ServerArchipelException {
    	pdSelectionCriteria.removeRecordsForSystemUser(id);
    }
    
    // Returns the highest SYSTEMUSER_ID linked to the employee, or -1 when there is none. When
    // several users share one employee, the highest-numbered one wins. MAX yields one row with
    // NULL when nothing matches, and toLong maps that to the -1 fallback.
    public long findSysUserForEmployee(long employeeID) throws ServerArchipelException {
		long sysUserID = -1;
		
		String sqlString = 
				" SELECT MAX(SU.SYSTEMUSER_ID) FROM SYSTEMUSER SU, EMPLOYEE EMP " +
				" WHERE EMP.EMPLOYEE_ID=SU.EMPLOYEE_ID ";
		SelectionCriteria sc = new SelectionCriteria();
					sc.addCondition("EMP.EMPLOYEE_ID", 1, Long.valueOf(employeeID), 9);
		
		Object o = selectOneColumnGeneric(Transaction.getConnection(), sqlString, sc);
		
		sysUserID = ABSNumberUtils.toLong(o, -1);
		
		return sysUserID;
    }
    
    public String getUserNameByID(long sysUserID) throws ServerArchipelException {
    	return getUserNameByID(sysUserID, false);
    }
    
    // fullName selects FULLNAME instead of USERNAME; the value from selectOneColumnGeneric is cast
    // to String as is.
    public String getUserNameByID(long sysUserID, boolean fullName) throws ServerArchipelException {
		
		String sqlString = "SELECT "+(fullName? "FULLNAME ":"USERNAME ") +
				"FROM SYSTEMUSER \n" +				
				"WHERE 1 = 1 \n";
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("SYSTEMUSER_ID", 1, Long.valueOf(sysUserID), 9);
		
		Object o = selectOneColumnGeneric(Transaction.getConnection(), sqlString, sc);
			
		return (String)o;
    }
    
	// Returns the user's EMPLOYEE_ID, with -1 as the fallback passed to ABSNumberUtils.toLong.
	public long getEmployeeByID(long sysUserID) throws ServerArchipelException {
		
		String sqlString =  "SELECT employee_id \n" +				
				"FROM SYSTEMUSER \n" +				
				"WHERE 1 = 1 \n";
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("SYSTEMUSER_ID", 1, Long.valueOf(sysUserID), 9);
		
		Object o = selectOneColumnGeneric(Transaction.getConnection(), sqlString, sc);		
			
		return ABSNumberUtils.toLong(o, -1);
    }
	
    // Updates the password, active flag and locked-out flag for one user, each only when its
    // argument is non-null, plus the audit columns. The no-op username assignment lets every
    // optional fragment begin with a comma. Placeholders are bound in the order the fragments are
    // appended; with only active given there are four: active, updated-by, timestamp and user ID.
    // A new password has to be a PBKDF2SHA256B64 hash already, since that name is written beside
    // it and the change time is set to now.
    public void updateUsersForChangePasswordForWebService(long userID, String newPasswordEncryped, Boolean active, Boolean lockedOut) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		
		try
		{
			stmt = con.prepareStatement("update systemuser \n" +
					"set systemuser.username = systemuser.username \n" +		
					(newPasswordEncryped != null ? " , systemuser.password = ?, systemuser.passwordchangetimestamp = ?, systemuser.PASSWORDENCRYPTION = ? " : "") +
					(active != null ? " , systemuser.active = ? " : "") +
					(lockedOut != null ? " , systemuser.lockedout = ? " : "") +
					" , systemuser.updatedbysystemuser_id = ?, systemuser.timestamp = ? where systemuser.systemuser_id = ? ");
						
			int idx = 1;
			Timestamp currentTimestamp = Timestamp.valueOf(LocalDateTime.now());
			if(newPasswordEncryped != null) {
				stmt.setString(idx++, newPasswordEncryped);
				stmt.setTimestamp(idx++, currentTimestamp);
				stmt.setString(idx++, "PBKDF2SHA256B64");
			}
			if(active != null) 
				stmt.setString(idx++, active ? "Y" : "N");
			if(lockedOut != null) 
				stmt.setString(idx++, lockedOut ? "Y" : "N");
			
			stmt.setLong(idx++, getSysUserID());
			stmt.setTimestamp(idx++, currentTimestamp);
			stmt.setLong(idx++, userID);
			int rows = stmt.executeUpdate();
			// Zero updated rows, as for an unknown userID, are only logged at debug level.
			logger.debug((rows <= 0 ? "un-" : "") + "successfuly changed pasword for userID = " + userID);

		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}finally{
			DbUtils.close(stmt);
		}
    }	
    
    // Returns the language of the user whose USERNAME matches case-insensitively. With no match,
    // or after a handled error, an unfilled Language comes back rather than null.
    public Language getLanguageFromSystemUser(String userName) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		String sqlString = "";
		Language language = new Language();
		try {

			sqlString = " SELECT L.LANGUAGE_ID, \n" +
						" L.CODE, L.DESCRIPTION, L.LEGACYLANGUAGECODE, L.TRANSLATEDESCRIPTION, \n" +
						" L.SYSTEMUSER_ID, L.TIMESTAMP, L.USEFORSYSTEMUSER \n" +
						"  FROM SYSTEMUSER SU, LANGUAGES L \n" +
						"  WHERE UPPER(SU.USERNAME) = UPPER(?) \n" +
						"  AND L.LANGUAGE_ID = SU.LANGUAGE_ID ";
			
				stmt = con.prepareStatement(sqlString);
				stmt.setString(1, userName);

				rs = stmt.executeQuery();
				if(rs.next()){
					language.setID(rs.getLong(1));
					language.setCode(rs.getString(2));
					language.setDescription(rs.getString(3));
					language.setLegacyLanguageCode(rs.getString(4));
					language.setTranslateDescription("Y".equals(rs.getString(5)));					
					language.setSystemUserID(rs.getLong(6));
					language.setTimestamp(rs.getTimestamp(7));
					language.setUseForSystemUser("Y".equals(rs.getString(8)));					
				}		
		}catch(Exception e){
				ExceptionHandlerServer.handle(e);
		}finally{
			DbUtils.close(rs, stmt);
		}
		return language;
	}
    
    // Finds the user whose employee has the given mobile-device ID (checkMobileDevice true) or
    // employee number, and loads it in full through load. Returns null when no user matches.
    public SysUserProfile getSystemUserByEmployee(long value, boolean checkMobileDevice) throws ServerArchipelException {
    	SysUserProfile systemUser = null;
		long systemUserID = -1;
		
		String sqlString = 
			"SELECT SU.SYSTEMUSER_ID\n" +
			"FROM SYSTEMUSER SU, EMPLOYEE E\n" +
			"WHERE SU.EMPLOYEE_ID = E.EMPLOYEE_ID\n";
			
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition(checkMobileDevice ? "E.MOBILEDEVICE_ID" : "E.EMPLOYEENUMBER", 1, Long.valueOf(value), 9);
		Object o = selectOneColumnGeneric(Transaction.getConnection(), sqlString, sc);

		systemUserID = ABSNumberUtils.toLong(o, -1);
		
		if (systemUserID != -1) {
			systemUser = new SysUserProfile(systemUserID);
			load(systemUser);
		}
		
		return systemUser;
    }
    
    // Counts the users in a group; a NULL count, or an error that the handler lets through, gives
    // 0.
    public int getNumberOfUsersForUserGroup(long userGroupID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int noOfUsers = 0;
		
		try {
			String sqlStatement = "select count(su.systemuser_id) \n" +
					"from systemuser su \n" +
					"where su.usergroup_id = ? ";
											
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, userGroupID);
			rs = stmt.executeQuery();
			
			if (rs.next()) {
				noOfUsers = rs.getInt(1);
				if (rs.wasNull()) noOfUsers = 0;
			}				 
			
			return noOfUsers;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			noOfUsers = 0;
			return noOfUsers;
		} finally {
			DbUtils.close(rs, stmt);
		}    	
    }
    
	// Returns USERNAME for every user whose DOMAINUSER is set. The list stays null only when the
	// statement fails before results are read.
	public List<String> getAllABSUsersThatDontHaveDomainUsers() throws ServerArchipelException {
		PreparedStatement stmt = null;
		Connection conn = Transaction.getConnection(); 
		ResultSet rs = null;
		List<String> absUsers = null;
		
		String sqlStatement = 
				"select su.username from systemuser su " +
				"where su.domainuser is not null";

		try {
			stmt = conn.prepareStatement(sqlStatement);
			rs = stmt.executeQuery();
			
			absUsers = new ArrayList<>();
			
			while (rs.next()) {
				absUsers.add(rs.getString(1));				
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return absUsers;
	}

	// Returns the stored DOMAINUSER values that match any of the given names case-insensitively.
	// Both sides are upper-cased, with one placeholder per name bound in the Set's iteration
	// order. An empty input returns an empty set without a query. Returned values keep the
	// database's spelling, so their case may differ from the inputs.
	public Set<String> getDomainUsersThatHaveABSUsers(Set<String> allDomainUsers) throws ServerArchipelException {
		if (allDomainUsers.isEmpty()) return new HashSet<>();
		
		Set<String> domainUsersThatHaveABSUsers = new HashSet<>();
		PreparedStatement stmt = null;
		Connection conn = Transaction.getConnection();
		ResultSet rs = null;
		String sqlStatement = 
				"select su.domainuser from systemuser su ";
		
		sqlStatement += "where ";
		sqlStatement += prepareConditionsForSqlInSplitted("upper(su.domainuser)", allDomainUsers.size());

		try {
			stmt = conn.prepareStatement(sqlStatement);
			int index = 0;
			for (String domainUsers : allDomainUsers) {
				stmt.setString(++index, domainUsers.toUpperCase());				
			}
			
			rs = stmt.executeQuery();			
			while (rs.next()) {
				domainUsersThatHaveABSUsers.add(rs.getString(1));
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return domainUsersThatHaveABSUsers;
	}	

	// Stamps who last changed a user and when; the caller supplies both values.
	public void updateSystemUserAndTimestamp(long systemUserID, long updatedBySystemUserID, Timestamp timestamp) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		
		try {
			stmt = con.prepareStatement("update systemuser \n" +
					"set systemuser.updatedbysystemuser_id = ?, systemuser.timestamp = ? \n" +
					"where systemuser.systemuser_id = ? ");
						
			stmt.setLong(1, updatedBySystemUserID);
			stmt.setTimestamp(2, timestamp);
			stmt.setLong(3, systemUserID);

			stmt.executeUpdate();
		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}finally{
			DbUtils.close(stmt);
		}
	}	
	
	// For each route control ID, finds the system user whose employee is the route's manager and
	// returns one DTO per match with user ID, username and route control ID. A control whose
	// manager has no system user produces no entry, and an empty input returns an empty list
	// without a query. No placeholders are bound; the IDs enter through
	// prepareConditionsForSqlInSplitted.
	public List<DTORouteSystemUserManager> getRouteMangerSystemUserForRouteControl(List<String> routeControlIDs) throws ServerArchipelException {
		if (routeControlIDs.isEmpty()) return new ArrayList<>();
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DTORouteSystemUserManager> routeSystemUserManagers = new ArrayList<>();

		try {
			String sqlStatement = "\t select SU.SYSTEMUSER_ID, " + 
					"\t\t\t\t\tSU.USERNAME,\r\n" + 
					"\t\t\t\t\tRC.ROUTECONTROL_ID\r\n" + 
					"  from ROUTECONTROL RC, ROUTE R, SYSTEMUSER SU\r\n" + 
					"  where RC.ROUTE_ID = R.ROUTE_ID\r\n" + 
					"  and R.ROUTEMANAGER_ID = SU.EMPLOYEE_ID\r\n" + 
					"  and " + prepareConditionsForSqlInSplitted("RC.ROUTECONTROL_ID", routeControlIDs, routeControlIDs.size());
			
			stmt = con.prepareStatement(sqlStatement);
			rs = stmt.executeQuery();
			
			while (rs.next()) {
				int index = 1;
				DTORouteSystemUserManager dtoRouteSystemUserManager = new DTORouteSystemUserManager();
				dtoRouteSystemUserManager.setSystemUserID(rs.getLong(index++));
				dtoRouteSystemUserManager.setSystemUsername(rs.getString(index++));
				dtoRouteSystemUserManager.setRouteControlID(rs.getLong(index));
				routeSystemUserManagers.add(dtoRouteSystemUserManager);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return routeSystemUserManagers;
	}

	// Sets the session user's own language by code, which is upper-cased in SQL before the
	// comparison. If no language has that code, the scalar subquery yields NULL and LANGUAGE_ID
	// becomes NULL.
	public void updateLanguageFromSystemUser(String languageCode) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			String sqlStatement = "update systemuser s\r\n" + 
					"   set s.language_id = (select l.language_id from languages l where l.code = upper(?) ),\r\n" + 
					"       s.updatedbysystemuser_id = ?,\r\n" + 
					"       s.timestamp              = ?\r\n" + 
					" where s.systemuser_id = ?";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(1, languageCode);
			stmt.setLong(2, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(3, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(4, getSession().getSysUserProfile().getID());

			stmt.executeUpdate();

		} catch (Exception e) { 
			ExceptionHandlerServer.handle(e); 
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	// Overwrites the incorrect-login counter with logins (for example 0 to reset it) and records
	// the session user as the updater.
	public void updateIncorrectLogins(long sysUserID, int logins) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		
		try {
			String sqlStatement = "UPDATE SYSTEMUSER SET INCORRECTLOGINSSINCEPWCHANGE = ?, TIMESTAMP = ? , "
					+ " UPDATEDBYSYSTEMUSER_ID = ? WHERE SYSTEMUSER_ID = ?";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setInt(1, logins);
			stmt.setTimestamp(2, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(3, getSysUserID());
			stmt.setLong(4, sysUserID);

			stmt.executeUpdate();

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
		
	// Lists users matching sc with only ID, USERNAME and FULLNAME, ordered by USERNAME. The join
	// to BUSINESSUNITSPERUSERGROUP lets criteria filter by business unit, and DISTINCT removes the
	// duplicates it creates. There is no EMPLOYEE or LANGUAGES table in this FROM list.
	public ArrayList<SysUserProfile> getSystemUsersMinimalInfo(SelectionCriteria sc) throws ServerArchipelException {
		ArrayList<SysUserProfile> systemUsers = new ArrayList<SysUserProfile>();
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		String sqlStatement = "select distinct SYSTEMUSER.SYSTEMUSER_ID, SYSTEMUSER.USERNAME,"
				+ " SYSTEMUSER.FULLNAME "
				+ " from SYSTEMUSER, USERGROUP "
				+ " left outer join BUSINESSUNITSPERUSERGROUP "
				+ "   on USERGROUP.USERGROUP_ID = BUSINESSUNITSPERUSERGROUP.USERGROUP_ID "
				+ "where USERGROUP.USERGROUP_ID = SYSTEMUSER.USERGROUP_ID";

		String sqlWhere = getSQLWhere(sc);
		if(sqlWhere!= null) {
			sqlStatement = sqlStatement.concat(" AND ").concat(sqlWhere).concat(" ORDER BY USERNAME ");
		}
		else sqlStatement = sqlStatement.concat(" ORDER BY USERNAME ");

		try {
			stmt = con.prepareStatement(sqlStatement);
			if(sqlWhere!= null) doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			while (rs.next()) {
				SysUserProfile user = new SysUserProfile();
				user.setID(rs.getLong(1));
				user.setName(rs.getString(2));
				user.setFullName(rs.getString(3));
				systemUsers.add(user);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		return systemUsers;
	}
	
	// Returns the ID and USERNAME of every user, in whatever order the database returns them.
	public List<SysUserProfile> getSystemUserList() throws ServerArchipelException {
		List<SysUserProfile> systemUserList = new ArrayList<>();
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		String sqlStatement = "select SU.SYSTEMUSER_ID, SU.USERNAME from SYSTEMUSER SU" ;

		try {
			stmt = con.prepareStatement(sqlStatement);
			rs = stmt.executeQuery();
			
			while (rs.next()) {
				int index = 1;
				SysUserProfile user = new SysUserProfile();
				user.setID(rs.getLong(index++));
				user.setName(rs.getString(index));
				systemUserList.add(user);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return systemUserList;
	}
	
	// Looks up a user after upper-casing the argument, so it matches only a USERNAME stored in
	// upper case. Returns ID, name and full name with systemUserID set to the user's own ID, or
	// null when none match.
	public SysUserProfile getSysUserProfileByUsername(String username) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		SysUserProfile systemUser = null;

		try {
			String sqlStatement = "select SU.SYSTEMUSER_ID, SU.USERNAME, SU.FULLNAME\r\n" + 
					"  from SYSTEMUSER SU\r\n" + 
					" where SU.USERNAME = ?";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(1, username.toUpperCase());
			rs = stmt.executeQuery();
			
			if (rs.next()) {
				int index = 1;
				systemUser = new SysUserProfile(rs.getLong(index++));
				systemUser.setName(rs.getString(index++));
				systemUser.setFullName(rs.getString(index));
				systemUser.setSystemUserID(systemUser.getID());
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return systemUser;
	}

	// Builds the REST login view of a user (ID, full name, language and user group) from one
	// joined query. The user name is copied from the argument, not the row. An unknown user, or
	// one whose language or group row is missing, gives null.
	public SystemUserResource getSystemUserForRestAppsLogin(String username) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		SystemUserResource systemUser = null;
		
		try {
			String sqlStatement = "select SU.SYSTEMUSER_ID,\n" + 
					"       SU.FULLNAME,\n" + 
					"       SU.LANGUAGE_ID,\n" + 
					"       L.CODE,\n" + 
					"       L.DESCRIPTION,\n" + 
					"       UG.USERGROUP_ID,\n" + 
					"       UG.GROUPNAME,\n" + 
					"       UG.DESCRIPTION\n" + 
					"  from SYSTEMUSER SU, LANGUAGES L, USERGROUP UG\n" + 
					" where L.LANGUAGE_ID = SU.LANGUAGE_ID\n" + 
					"   AND UG.USERGROUP_ID = SU.USERGROUP_ID\n" + 
					"   AND SU.USERNAME = ?";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(1, username);

			rs = stmt.executeQuery();
			if (rs.next()) {
				int idx = 1;
				systemUser = new SystemUserResource();
				systemUser.setId(rs.getLong(idx++));
				systemUser.setUserName(username);
				systemUser.setFullName(rs.getString(idx++));
				systemUser.setLanguage(new LanguageResource(rs.getLong(idx++), rs.getString(idx++), rs.getString(idx++)));
				systemUser.setUserGroup(new UserGroupResource(rs.getLong(idx++), rs.getString(idx++), rs.getString(idx)));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return systemUser;
	}
	
	// Returns only the name, locked-out flag and active flag for an exact USERNAME match, or null;
	// the ID is not read.
	public SysUserProfile getSysUserDetailsForAuthentication(String username) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		SysUserProfile systemUser = null;

		try {
			String sqlStatement = "select SU.USERNAME, SU.LOCKEDOUT, SU.ACTIVE\r\n" + 
					"  from SYSTEMUSER SU\r\n" + 
					" where SU.USERNAME = ?";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(1, username);
			rs = stmt.executeQuery();
			
			if (rs.next()) {
				systemUser = new SysUserProfile();
				systemUser.setName(rs.getString(1));
				systemUser.setLockedOut("Y".equals(rs.getString(2)));
				systemUser.setActive("Y".equals(rs.getString(3)));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return systemUser;
	}
	
	// Returns the active user with the lowest SYSTEMUSER_ID, with name, full name and ID, or null
	// when no user is active; only the first row of the ordered result is read.
	public SysUserProfile getMinSystemUser() throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		SysUserProfile systemUser = null;
		int idx = 1;

		try {
			String sqlStatement = "select SU.USERNAME, SU.FULLNAME, SU.SYSTEMUSER_ID\r\n" + 
					"  from SYSTEMUSER SU\r\n" + 
					" where SU.ACTIVE = ?\r\n" + 
					" order by SU.SYSTEMUSER_ID asc\r\n";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(idx++, "Y");
			rs = stmt.executeQuery();
			
			if (rs.next()) {
				idx = 1;
				systemUser = new SysUserProfile();
				systemUser.setName(rs.getString(idx++));
				systemUser.setFullName(rs.getString(idx++));
				systemUser.setID(rs.getLong(idx));
				systemUser.setSystemUserID(systemUser.getID());
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return systemUser;
	}
	
	// Finds the system user for a web contact's follow-up employee. COALESCE prefers the service
	// employee of the business unit's activity and falls back to the customer's. The two derived
	// tables are cross-joined, so a value is produced only when both lookups return a row. Returns
	// the ID and name, or null.
	public SysUserProfile getFollowUpUserForWebContact(long businessUnitID, long activityID, long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		SysUserProfile systemUser = null;

		try {
			String sqlStatement = "select SU.SYSTEMUSER_ID, SU.USERNAME\r\n" + 
					"  from SYSTEMUSER SU\r\n" + 
					" where SU.EMPLOYEE_ID =\r\n" + 
					"       (select COALESCE(BEMP.SERVICEEMPLOYEE_ID, CEMP.SERVICEEMPLOYEE_ID)\r\n" + 
					"          from (select BUA.SERVICEEMPLOYEE_ID\r\n" + 
					"                  from BUSINESSUNITACTIVITIES BUA\r\n" + 
					"                 where BUA.BUSINESSUNIT_ID = ?\r\n" + 
					"                   and BUA.ACTIVITY_ID = ?) BEMP,\r\n" + 
					"               (select C.SERVICEEMPLOYEE_ID\r\n" + 
					"                  from CUSTOMER C\r\n" + 
					"                 where C.CUSTOMER_ID = ?) CEMP)";
			
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, businessUnitID);
			stmt.setLong(index++, activityID);
			stmt.setLong(index, customerID);
			rs = stmt.executeQuery();
			
			if (rs.next()) {
				index = 1;
				systemUser = new SysUserProfile(rs.getLong(index++));
				systemUser.setName(rs.getString(index++));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return systemUser;
	}
	
	// Reads the incorrect-login counter of a domain user whose account is active or is the ABSADM
	// account, or -1 when none matches. If several rows qualify, the first one returned is used.
	public int getIncorrectLoginsSincePwChange(String domainUserName) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int result = -1;
		String sqlStatement =  "select SU.INCORRECTLOGINSSINCEPWCHANGE\r\n" + 
				"  from SYSTEMUSER SU\r\n" + 
				" where SU.DOMAINUSER = ?\r\n" + 
				"   and (SU.ACTIVE = 'Y' or SU.USERNAME = ?)";
		
		try {
			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(1, domainUserName);
			stmt.setString(2, ABSADM_USER);
			rs = stmt.executeQuery();
			
			if (rs.next()) {
				result = rs.getShort(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}
	
	// Adds one to the counter of every row with that DOMAINUSER, whatever its ACTIVE value, and
	// stamps the session user and the time.
	public void increaseIncorrectLoginsSincePwChange(String domainUserName) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		try {
			String sqlStatement = "update SYSTEMUSER\r\n" + 
					"   set INCORRECTLOGINSSINCEPWCHANGE = INCORRECTLOGINSSINCEPWCHANGE + 1,\r\n" + 
					"       timestamp                    = ?,\r\n" + 
					"       UPDATEDBYSYSTEMUSER_ID       = ?\r\n" + 
					" where DOMAINUSER = ?";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index++, getSysUserID());
			stmt.setString(index, domainUserName);
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	// Records the logout time only; the updated-by and timestamp columns are left as they were.
	public void updateSystemUserLogoutTimestamp(long systemUserID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		try {

			String sql = "update SYSTEMUSER set LASTLOGOUTTIMESTAMP = ? where SYSTEMUSER_ID = ?";

			stmt = con.prepareStatement(sql);
			int index = 1;
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index, systemUserID);
			stmt.executeUpdate();

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	// Returns the users still stored under PBEMD5DES, with passwords decrypted by ABSCripto, ready
	// for re-hashing. An SQLException is handled and the current list is returned, which is null
	// if the query never ran. Other exceptions, such as those from decryption, leave the method.
	public List<DTOSystemUser> getAllNonHashedSysUsers() throws GeneralSecurityException, UnsupportedEncodingException, ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DTOSystemUser> users = null;		
		try {
			String sqlStatement = "select SYSTEMUSER_ID, USERNAME, PASSWORD\n" + 
					"  from SYSTEMUSER\n" + 
					" where PASSWORDENCRYPTION = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(1, "PBEMD5DES");
			rs = stmt.executeQuery();
			users = new ArrayList<>();
			while (rs.next()) {
				users.add(new DTOSystemUser(rs.getLong(1), rs.getString(2), ABSCripto.decryptPassword(rs.getString(3))));
			}	
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			return users;
		} finally {
			DbUtils.close(rs, stmt);
		}

		return users;
	}
	
	// Maps each user ID in the group to its stored PASSWORD value; the fetch size only sets the
	// map's starting capacity.
	public Map<Long, String> getAllSysUsersFromUserGroup(long userGroupID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Map<Long, String> users = null;
		
		try {
			String sqlStatement = "select SYSTEMUSER_ID, PASSWORD from SYSTEMUSER where USERGROUP_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, userGroupID);
			rs = stmt.executeQuery();
			users = new HashMap<>(rs.getFetchSize());
			while (rs.next()) {
				users.put(rs.getLong(1), rs.getString(2));
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			return users;
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return users;
	}
	
	// Replaces PASSWORD with the PBKDF2SHA256B64 hash of each plain password keyed by the user's
	// ID and sets PASSWORDENCRYPTION to match. Updates go out in batches of 100: for 250 users a
	// batch runs after the 100th and 200th, and the last 50 after the loop, while for exactly 200
	// nothing is left over. A null or empty list only logs a warning.
	public void hashOldPasswords(List<DTOSystemUser> sysUsers) throws ServerArchipelException {
		if (sysUsers == null || sysUsers.isEmpty()) {
		    logger.warn("There are no system users passwords to hash!");
			return;
		}

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		try {
			String sqlStatement = "update SYSTEMUSER set PASSWORD = ?, PASSWORDENCRYPTION = ? where SYSTEMUSER_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			ABSEncryption absEncryption = new ABSEncryptionFactory().getABSEncryption("PBKDF2SHA256B64");
			final int batchSize = 100;
			int count = 0;
			for (DTOSystemUser sysUser : sysUsers) {
				int idx = 1;
				stmt.setString(idx++, absEncryption.encrypt(sysUser.getPassword(), sysUser.getId()));
				stmt.setString(idx++, absEncryption.getPasswordEncryption());
				stmt.setLong(idx, sysUser.getId());
				stmt.addBatch();
				if (++count % batchSize == 0) {
					stmt.executeBatch();
					stmt.clearBatch();
				}
			}
		    if (count % batchSize != 0) {
		    	stmt.executeBatch();
		    }
			// The count logged is the size of the input list.
			logger.info("Hashed {} system user(s)", sysUsers.size());
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
		logger.info("Completed Hashing of System Users");
	}
	
	// Runs the migration: loads the PBEMD5DES users, logs their usernames, then re-hashes them.
	// Security and encoding failures from decryption are logged and not rethrown, and in that case
	// nothing is updated.
	public void retrieveAndHashNonHashedSystemUsers() throws ServerArchipelException {
		List<DTOSystemUser> users;
		try {
			users = getAllNonHashedSysUsers();
			if (users != null && !users.isEmpty()) {
				List<String> usernames = users.stream().map(DTOSystemUser::getUsername).toList();
				logger.warn("Hashing passwords for the following system users: {}", usernames);
				hashOldPasswords(users);
			}
		} catch (GeneralSecurityException | UnsupportedEncodingException ex) {
			logger.error("", ex);
		}
	}
	
	// Returns FULLNAME for an exact USERNAME match, or null.
	public String getSystemUserFullName(String username) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String result = null;
		String sqlStatement = "select SU.FULLNAME from SYSTEMUSER SU where SU.USERNAME = ?";
		
		try {
			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(1, username);
			rs = stmt.executeQuery();
			
			if (rs.next()) {
				result = rs.getString(1);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return result;
	}
	
	// Checks a username and password and returns a profile with only ID, active flag, locked-out
	// flag and weight override filled in. Unlike findSysUser it does not throw. An unknown
	// username is logged at info level and an empty profile is returned, and a password hash that
	// matches no row also leaves the ID unread. Success shows in the ID, and the active and
	// locked-out flags are returned to the caller rather than enforced here.
	public SysUserProfile findSystemUser(String username, String password) throws ServerArchipelException {
		// A null or empty password is hashed as the literal EMPTY, the same substitution create
		// uses.
		password = ABSStringUtils.isEmpty(password) ? "EMPTY" : password;
		SysUserProfile systemUser = new SysUserProfile();
		String hashedPassword = null;
		try {
			hashedPassword = getHashedPassword(username, password);
		} catch (InvalidSysUserException isue) {
			logger.info("", isue);
			return systemUser;			
		}
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = "    select S.SYSTEMUSER_ID, S.ACTIVE, S.LOCKEDOUT, S.WEIGHTOVERRIDE\n" + 
				"      from SYSTEMUSER S\n" + 
				"     where S.USERNAME = ?\n" + 
				"       and S.PASSWORD = ?\n";
			
		try {
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setString(index++, username);
			stmt.setString(index, hashedPassword);
			rs = stmt.executeQuery();
			
			if (rs.next()) {
				index = 1;
				systemUser.setID(rs.getLong(index++));
				systemUser.setActive("Y".equals(rs.getString(index++)));
				systemUser.setLockedOut("Y".equals(rs.getString(index++)));
				systemUser.setWeightOverride(rs.getInt(index));
			}
		} catch (SQLException ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return systemUser;
	}
}
