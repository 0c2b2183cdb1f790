/*
 * Persists USERINSTRUCTIONPERSCREEN rows, which link a dialog to a customer-specific or a general
 * user instruction, and answers queries about which instructions apply on a screen. The
 * constructor hands the inherited CRUD hooks their SQL, and create, store and loadInfo bind and
 * read columns in the order those statements list them. getCollection lists links for dialogs
 * flagged to define instructions and keeps only those whose dialog code is licensed for the
 * session plant. The other public methods join a customer query and a general query with UNION
 * ALL, filter by active dates, session language, workstation plant department and an optional
 * customer, and bind parameters in the same order the SQL text was built.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.ABSModules;
import obvatia.bl.PersistentObject;
import obvatia.bl.ServerMgr;
import obvatia.bl.applicationaccess.CustomerUserInstruction;
import obvatia.bl.applicationaccess.Dialogs;
import obvatia.bl.applicationaccess.GeneralUserInstruction;
import obvatia.bl.applicationaccess.UserInstructionPerScreen;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.rest.ActiveCustomerAndGeneralUserInstructionsDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSStringUtils;
import obvatia.util.SelectionCriteria;

import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDUserInstructionPerScreen extends PersistenceDelegate<UserInstructionPerScreen> {		

	//Objects
	private PDDialogs pdDialogs;

	/**
	 * Supplies the list of dialogs licensed per plant, which isDialogInLicence searches by code.
	 */
	private ServerMgr serverMgr;

	/**
	 * Checked in getSqlForUserInstructions to decide whether the cleanroom exclusion is added to
	 * the customer branch.
	 */
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;


	/*
	 * Statements
	 */
	//SELECTS
	private static String getSQLSelectAll() {
		// The comma join with DIALOGS, together with the group by clause from
		// getSQLSelectAllGroupByClause, gives one row per link; LISTAGG folds the per-language
		// descriptions into a single column of "languageCode/description" pairs separated by ';'.
		// Callers append " AND ..." conditions directly after the last line, so it must stay a
		// where clause without a trailing group by.
		return "select UIPS.USERINSTRUCTIONPERSCREEN_ID,\n" +       
				"       UIPS.DIALOG_ID,\r\n"+
				"       UIPS.CUSTOMERUSERINSTRUCTION_ID,\n" +
				"       UIPS.GENERALUSERINSTRUCTION_ID,\n" +
				"       UIPS.SYSTEMUSER_ID,\n" +
				"       UIPS.TIMESTAMP,\n" +
				"       D.CODE,\n"+
				"       LISTAGG(LL.CODE || '/' || DD.DESCRIPTION, ';') WITHIN group(order by LL.CODE)\n" +
				"  from USERINSTRUCTIONPERSCREEN UIPS, DIALOGS D\n" +
				"  join DIALOGS_DESC DD\n" +
				"    on D.DIALOG_ID = DD.DIALOG_ID\n" +
				" right join LICENSE_LANGUAGES LL\n" +
				"    on DD.LICENSE_LANGUAGE_ID = LL.LICENSE_LANGUAGE_ID\n" +
				" where UIPS.DIALOG_ID = D.DIALOG_ID\n" +
				"   and D.DEFINEUSERINSTRUCTIONS = 1\n" ;
	}

	private static String getSQLSelectAllGroupByClause() {
		// Appended after any extra where conditions; it lists every non-aggregated column of
		// getSQLSelectAll, so a column added to that select must be added here too.
		return  " group by UIPS.USERINSTRUCTIONPERSCREEN_ID,\n" +
				"          UIPS.DIALOG_ID,\n" +
				"          UIPS.CUSTOMERUSERINSTRUCTION_ID,\n" +
				"          UIPS.GENERALUSERINSTRUCTION_ID,\n" +
				"          UIPS.SYSTEMUSER_ID,\n" +
				"          UIPS.TIMESTAMP,\n" +
				"          D.CODE";
	}

	private static String getSQLSelectOneRecord() {
		// Column order matters: loadInfo skips column 1 and reads the remaining five by position.
		return  "select USERINSTRUCTIONPERSCREEN_ID, DIALOG_ID, CUSTOMERUSERINSTRUCTION_ID, GENERALUSERINSTRUCTION_ID, SYSTEMUSER_ID, TIMESTAMP from USERINSTRUCTIONPERSCREEN where USERINSTRUCTIONPERSCREEN_ID = ?";	
	}

	// LOCKS
	private static String getLockAndGetUpdateInfo() {
		// The FOR UPDATE locks the row for the rest of the transaction while its last editor and
		// timestamp are read.
		return "select SYSTEMUSER_ID, TIMESTAMP from USERINSTRUCTIONPERSCREEN where USERINSTRUCTIONPERSCREEN_ID = ? for update ";		
	}

	//INSERT
	private static String getSQLInsert() {
		// Six placeholders in the same order createOrStore binds them when createOperation is
		// true, with the ID first.
		return  "insert into USERINSTRUCTIONPERSCREEN (USERINSTRUCTIONPERSCREEN_ID, DIALOG_ID, CUSTOMERUSERINSTRUCTION_ID, GENERALUSERINSTRUCTION_ID, SYSTEMUSER_ID, TIMESTAMP ) values ( " + getParams(6) + " )";
	}


	//UPDATE
	private static String getSQLUpdate() {
		// Unlike the insert, the ID placeholder comes last here, which is why createOrStore binds
		// it only after the timestamp when storing.
		return  "update USERINSTRUCTIONPERSCREEN set DIALOG_ID = ?, CUSTOMERUSERINSTRUCTION_ID = ?, GENERALUSERINSTRUCTION_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?  where USERINSTRUCTIONPERSCREEN_ID = ? " ;
	}

	//DELETE
	private static String getSQLDelete() {
		return  "delete from USERINSTRUCTIONPERSCREEN where USERINSTRUCTIONPERSCREEN_ID = ? "; 
	}


	/**
	 * Assigns this table's statements to the SQL fields inherited from PersistenceDelegate; the
	 * bind order in createOrStore and loadInfo depends on these exact texts.
	 */
	public PDUserInstructionPerScreen() {

		/*
		 * Initialization of some SQLs
		 */
		CREATE = getSQLInsert();

		STORE = getSQLUpdate();

		REMOVE = getSQLDelete();

		LOAD = getSQLSelectOneRecord();

		LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo() ;

	}


	/**
	 * *  getCollection
	 * 
	 * @param sc SelectionCriteria
	 * @return  ArrayList a collection of objects matching specified selection criteria
	 * @exception ServerArchipelException
	 * 
	 **/
	@Override
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {

		// GET CONNECTION      
		Connection con = Transaction.getConnection();	
		PreparedStatement stmt = null ;
		ResultSet rs= null;	
		ArrayList al = null;
		// Set when the caller adds a "justFirstRecord" condition; the loop then stops at the first
		// row whose dialog is licensed.
		boolean retrieveJustFirstRecord = false;


		try {
			String sqlStatement = getSQLSelectAll();
			// check if i retrieve justFirstRecord
			SelectionCriteria.ConditionObject co = sc.getConditionForField("justFirstRecord");

			// The flag is removed before getSQLWhere runs because it is not a column filter, and
			// getDBColumnByProperty would throw for that property name.
			if(co != null){
				retrieveJustFirstRecord = true;
				sc.removeCondition(co);
			}


			// Extra conditions go between the fixed where clause and the group by; parameters are
			// bound only when there is a where clause, since the base query has none.
			String sqlWhere = getSQLWhere(sc);
			if(sqlWhere!=null)
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			sqlStatement = sqlStatement.concat(getSQLSelectAllGroupByClause());
			stmt = con.prepareStatement(sqlStatement);

			if(sqlWhere!=null)
				doBindVariables(stmt, sc);

			rs = stmt.executeQuery();

			int index;
			// The fetch size only serves as an initial capacity hint; the list grows as rows are
			// added.
			al = new ArrayList(rs.getFetchSize());

			boolean foundLicence;
			// Reads until the rows run out; with retrieveJustFirstRecord the while condition
			// becomes false as soon as a licensed row is added, so at most one element is
			// returned.
			do{
				if(! rs.next())
					break;

				long id = rs.getLong(1);
				// Column 1 already gave the ID to the constructor, so index is moved to 2 before
				// the dialog ID is read.
				index = 1;
				UserInstructionPerScreen userInstruction = new UserInstructionPerScreen(id);
				index++;
				//Dialogs
				long id1 = rs.getLong(index++);
				// wasNull is needed because getLong returns 0 for SQL NULL, which would otherwise
				// become a reference to ID 0.
				if(rs.wasNull())   {
					userInstruction.setDialog(null);
				}				
				else{
					userInstruction.setDialog(new Dialogs(id1));
				}
				//CustUsrInstr
				long id2 = rs.getLong(index++);
				if(rs.wasNull())   {
					userInstruction.setCustomerUserInstruction(null);
				}				
				else{
					userInstruction.setCustomerUserInstruction(new CustomerUserInstruction(id2));
				}
				//GenUsrInstr
				long id3 = rs.getLong(index++);
				if(rs.wasNull())   {
					userInstruction.setGeneralUserInstruction(null);
				}				
				else{
					userInstruction.setGeneralUserInstruction(new GeneralUserInstruction(id3));
				}
				userInstruction.setSystemUserID(rs.getLong(index++));
				userInstruction.setTimestamp(rs.getTimestamp(index++));
				// Column 7 is D.CODE; the where clause joins DIALOGS to every row, so the dialog
				// reference is set by this point.
				userInstruction.getDialog().setCode(rs.getString(index++));

				// Example: "EN/Issue;FR/Sortie" splits into two entries and gives
				// setDescription("EN","Issue") and setDescription("FR","Sortie"); only the first
				// '/' in each entry separates code from text.
				String dialogDescriptions = rs.getString(index);
				String[] dialogDescriptionsForLanguage = dialogDescriptions.split(";");

				for (String dialogDescriptionForLanguage : dialogDescriptionsForLanguage) {
					int indexOfSeparator = dialogDescriptionForLanguage.indexOf('/');
					userInstruction.getDialog().setDescription(dialogDescriptionForLanguage.substring(0, indexOfSeparator ), dialogDescriptionForLanguage.substring( indexOfSeparator + 1));
				}

				// load the dialog details
				this.genericLoadInfo(userInstruction.getDialog());

				// Adds the license data to the dialog after its own details are loaded, before the
				// licence filter below runs on its code.
				pdDialogs.loadInfoFromLicense(userInstruction.getDialog());

				//FILTER ON LICENCE
				foundLicence = isDialogInLicence(userInstruction.getDialog().getCode());

				// Rows for dialogs not licensed for the session plant are dropped, and with
				// justFirstRecord the loop goes on to the next row.
				if(foundLicence == true)
					al.add(userInstruction);	
			}while (foundLicence == false || retrieveJustFirstRecord == false);
		} catch (Exception e) {
			// If the handler returns without throwing, al is returned as filled so far, or null
			// when the failure happened before it was created.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return al;
	}


	/**
	 * LOAD
	 * @param stmt
	 * @param po
	 * @throws Exception 
	 */
	@Override
	public void loadInfo(PreparedStatement stmt, UserInstructionPerScreen po ) throws Exception {

		// The ID in column 1 is already known from po and is bound as the only parameter, so
		// reading starts by moving index past it.
		int index=1;
		UserInstructionPerScreen userInstruction = po;
		stmt.setLong(1, userInstruction.getID());
		ResultSet rs=null;
		try {
			rs = stmt.executeQuery();
			// Exactly one row is expected for the primary key; no row raises an SQLException with
			// vendor code 1403.
			if (rs.next()){
				index++;
				//Dialogs
				long id4 = rs.getLong(index++);
				// As in getCollection, a NULL foreign key leaves the reference null rather than
				// pointing at ID 0.
				if(rs.wasNull())   {
					userInstruction.setDialog(null);
				}				
				else{
					userInstruction.setDialog(new Dialogs(id4));
				}
				//CustUsrInstr
				long id5 = rs.getLong(index++);
				if(rs.wasNull())   {
					userInstruction.setCustomerUserInstruction(null);
				}				
				else{
					userInstruction.setCustomerUserInstruction(new CustomerUserInstruction(id5));
				}
				//GenUsrInstr
				long id6 = rs.getLong(index++);
				if(rs.wasNull())   {
					userInstruction.setGeneralUserInstruction(null);
				}				
				else{
					userInstruction.setGeneralUserInstruction(new GeneralUserInstruction(id6));
				}
				userInstruction.setSystemUserID(rs.getLong(index++));
				userInstruction.setTimestamp(rs.getTimestamp(index++));

			} else {
				throw new SQLException("", "", 1403);
			}
		} finally {
			DbUtils.close(rs);
		}
	} //load

	/*
	 *
	 * THINGS TO LOAD ON DETAILS
	 */

	@Override
	public void loadDetails(UserInstructionPerScreen po) throws ServerArchipelException {
		UserInstructionPerScreen userInstruction = po;

		// Only the dialog's details are loaded; the linked customer and general instructions keep
		// just the IDs set by loadInfo.
		genericLoadInfo(userInstruction.getDialog());
	}


	/**
	 * Used to create or store the object
	 * 
	 * @param stmt PreparedStatement object
	 * @param po reference to UserInstructionPerScreen object
	 * @param sysUserID long
	 * @return long id of the created object
	 * @exception Exception
	 */
	public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation)
			throws Exception {

		// Stays 0 on store, so only create returns a meaningful ID.
		long id = 0;
		int index=1;
		UserInstructionPerScreen userInstruction = (UserInstructionPerScreen) po;		

		// On create, the next table ID is fetched, written back to the object and bound to
		// parameter 1, which moves every later parameter up by one.
		if(createOperation) {
			// get the next id
			try{
				id=getTableNextID(Transaction.getConnection(), "USERINSTRUCTIONPERSCREEN");
			} catch (Exception ex) {
				// Any failure getting the ID is rethrown as an SQLException carrying the localized
				// message and the original cause.
				throw new SQLException (getResourceBundle().getString("msgFail_to_get_nextID"), ex);
			}

			userInstruction.setID(id);
			stmt.setLong(1, userInstruction.getID());
			index++;
		}


		// Dialogs
		if(userInstruction.getDialog()==null)
			stmt.setNull(index,java.sql.Types.NUMERIC);
		else
			stmt.setLong(index,userInstruction.getDialog().getID());
		// A null reference is bound as NUMERIC NULL; the same pattern follows for both instruction
		// references, so each link may have either, both or neither set as far as this method
		// checks.
		index++;

		// CustomerUserInstruction
		if(userInstruction.getCustomerUserInstruction()==null)
			stmt.setNull(index,java.sql.Types.NUMERIC);
		else
			stmt.setLong(index,userInstruction.getCustomerUserInstruction().getID());
		index++;

		// GeneralUserInstruction
		if(userInstruction.getGeneralUserInstruction()==null)
			stmt.setNull(index,java.sql.Types.NUMERIC);
		else
			stmt.setLong(index,userInstruction.getGeneralUserInstruction().getID());
		index++;


		// The caller's user ID and the current time are written on both create and store,
		// recording the last editor and change time that getLockAndGetUpdateInfo reads.
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));

		// For an update the ID goes into the sixth and last placeholder, after the timestamp,
		// matching getSQLUpdate.
		if(! createOperation)
			stmt.setLong(index++, po.getID());


		int rows = stmt.executeUpdate();

		// An update matching no row is reported with vendor code 1403, the same code loadInfo uses
		// for a missing row; an insert is not checked.
		if (! createOperation && rows == 0)
			throw new SQLException("", "", 1403);

		return id;
	}

	/**
	 * Create the user instruction per screen in the DB
	 * @param stmt PreparedStatement object
	 * @param po reference to UserInstructionPerScreen object
	 * @param sysUserID long
	 * @return long id of the created object
	 * @exception Exception
	 */
	@Override
	public long create(PreparedStatement stmt, UserInstructionPerScreen po, long sysUserID) throws Exception {
		// Passing true makes createOrStore fetch and bind a new ID first.
		return createOrStore(stmt, po, sysUserID, true);
	}

	/**
	 * Store the user instruction per screen in the DB
	 * @param stmt PreparedStatement object
	 * @param po reference to UserInstructionPerScreen object
	 * @param sysUserID long
	 * @exception Exception
	 */
	@Override
	public void store(PreparedStatement stmt, UserInstructionPerScreen po, long sysUserID ) throws Exception {
		// The returned 0 is ignored; store only updates the existing row.
		createOrStore(stmt, po, sysUserID, false);
	}

	/**
	 * checks if a dialog is in licence
	 * @param code
	 * @return
	 */
	protected boolean isDialogInLicence(String code) {

		// The list is looked up for the plant of the session's current business unit, so results
		// vary by plant.
		List<Dialogs> licensedDialogs = this.serverMgr.getDialogsPerPlant(getSession().getCurrentBusinessUnit().getPlant().getID());

		// A missing list means no dialog counts as licensed and every row in getCollection is
		// filtered out.
		if(licensedDialogs == null)
			return false;

		Iterator<Dialogs> it = licensedDialogs.iterator();

		while(it.hasNext()) {

			Dialogs dLic = it.next();

			// Matching is by exact, case-sensitive code; the first match ends the search.
			if(dLic.getCode().equals(code))
				return true;
		}
		return false;

	}


	@Override
	public String getDBColumnByProperty(String property) {
		// The returned names carry the UIPS and D aliases of getSQLSelectAll; any other property
		// is rejected with IllegalArgumentException.
		if(property.equals(			"generalUserInstruction") )
			return "UIPS.GENERALUSERINSTRUCTION_ID";
		else if(property.equals("customerUserInstruction") )
			return "UIPS.CUSTOMERUSERINSTRUCTION_ID";
		else if(property.equals("code") )
			return "D.CODE";
		else
			throw new IllegalArgumentException("Wrong property : " + property);
	}

	/**
	 * Each branch returns custVsGeneral (1 for customer, 2 for general), the customer ID, the
	 * instruction ID, the instruction text and DATEACTIVE. COALESCE takes the text in the first
	 * language parameter and falls back to the second one.
	 */
	private String getSqlForUserInstructions(long customerId) {
		String sqlStatement = 
				//specific customer user instructions
				"SELECT 1 custVsGeneral, CUI.Customer_Id, CUI.CUSTOMERUSERINSTRUCTION_ID, COALESCE ( \n" + 
						"         (select CUID_1.INSTRUCTION from CUSTOMERUSERINSTRUCTION_DESC CUID_1 \n" + 
						"          where CUI.CUSTOMERUSERINSTRUCTION_ID = CUID_1.CUSTOMERUSERINSTRUCTION_ID AND CUID_1.LANGUAGE_ID = ?), \n" + 
						"         (select CUID_2.INSTRUCTION from CUSTOMERUSERINSTRUCTION_DESC CUID_2 \n" + 
						"          where CUI.CUSTOMERUSERINSTRUCTION_ID = CUID_2.CUSTOMERUSERINSTRUCTION_ID AND CUID_2.LANGUAGE_ID = ?) \n" + 
						"       ) , CUI.DATEACTIVE dateactive " + 
						" from DIALOGS D, USERINSTRUCTIONPERSCREEN UIPS, CUSTOMERUSERINSTRUCTION CUI " + 
						"where D.CODE = ?" + 
						" and D.DIALOG_ID = UIPS.DIALOG_ID" + 
						" and UIPS.CUSTOMERUSERINSTRUCTION_ID = CUI.CUSTOMERUSERINSTRUCTION_ID" + 
						" and UIPS.GENERALUSERINSTRUCTION_ID IS NULL";
		// Instructions excluded for the workstation's plant department are dropped; this check
		// must match the one in getInstructionsPerScreen that binds the department parameter, or
		// the parameters shift.
		if(getSession().getWorkstation()!=null && getSession().getWorkstation().getPlantDepartment()!=null)
			sqlStatement = sqlStatement + 
			" and not exists (select 1 " + 
			"                 from   CUSTOMERUSERINSTRUCTIONEXCLPD CUIEPD " + 
			"                 where\t CUIEPD.CUSTOMERUSERINSTRUCTION_ID = CUI.CUSTOMERUSERINSTRUCTION_ID " + 
			"                 and    CUIEPD.PLANTDEPARTMENT_ID = ?)";
		// A customerId of 0 or below leaves the customer unfiltered, so instructions of all
		// customers come back.
		if(customerId>0)
			sqlStatement = sqlStatement + " and CUI.CUSTOMER_ID = ?";
		// Both dates are bound to today, so only instructions active on the current date are kept.
		sqlStatement = sqlStatement + " and CUI.DATEACTIVE <= ? and CUI.DATEINACTIVE >= ?";
		// With the enhanced cleanroom module, customer instructions whose type is used by a
		// cleanroom batch step are left out; the general branch has no such filter, and this part
		// adds no parameters.
		if(systemSettingsAndModulesMgr.hasModule(ABSModules.ENHANCEDCLEANROOM)) 
			sqlStatement = sqlStatement + " and not exists\r\n" + 
			" \t\t\t(select 1\r\n" + 
			"           from CLEANROOMBATCHSTEP CBS\r\n" + 
			"           where CBS.USERINSTRUCTIONTYPE_ID = CUI.USERINSTRUCTIONTYPE_ID)";
		// The general branch reaches customers through GENERALUSERINSTRUCTIONPERCUST, so one
		// general instruction produces a row per linked customer.
		sqlStatement = sqlStatement + " union all " + 

				//general user instructions
				" SELECT 2 custVsGeneral,  GUIPC.CUSTOMER_ID, GUI.GENERALUSERINSTRUCTION_ID , COALESCE( \n" + 
				"         (select GUID_1.INSTRUCTION from GENERALUSERINSTRUCTION_DESC GUID_1 \n" + 
				"          where GUI.GENERALUSERINSTRUCTION_ID = GUID_1.GENERALUSERINSTRUCTION_ID AND GUID_1.LANGUAGE_ID = ?), \n" + 
				"         (select GUID_2.INSTRUCTION from GENERALUSERINSTRUCTION_DESC GUID_2\n" + 
				"          where GUI.GENERALUSERINSTRUCTION_ID = GUID_2.GENERALUSERINSTRUCTION_ID AND GUID_2.LANGUAGE_ID = ?) \n" + 
				"       ) , GUI.DATEACTIVE dateactive " +   
				" from DIALOGS D, USERINSTRUCTIONPERSCREEN UIPS, GENERALUSERINSTRUCTIONPERCUST GUIPC, GENERALUSERINSTRUCTION GUI " + 
				" where D.CODE = ?" + 
				" and D.DIALOG_ID = UIPS.DIALOG_ID" + 
				" and UIPS.GENERALUSERINSTRUCTION_ID = GUI.GENERALUSERINSTRUCTION_ID" + 
				" and GUIPC.GENERALUSERINSTRUCTION_ID = GUI.GENERALUSERINSTRUCTION_ID" + 
				" and UIPS.CUSTOMERUSERINSTRUCTION_ID IS NULL";
		// Same department exclusion as the customer branch, against the general exclusion table.
		if(getSession().getWorkstation()!=null && getSession().getWorkstation().getPlantDepartment()!=null)
			sqlStatement = sqlStatement + " and not exists (select 1 " +
					"                 from \t GENERALUSERINSTRUCTIONEXCLPD GUIEPD " + 
					"                 where  GUIEPD.GENERALUSERINSTRUCTION_ID = GUI.GENERALUSERINSTRUCTION_ID " + 
					"                 and    GUIEPD.PLANTDEPARTMENT_ID = ?)"; 
		if(customerId>0)
			sqlStatement = sqlStatement + " and GUIPC.CUSTOMER_ID = ?";
		sqlStatement = sqlStatement + " and GUI.DATEACTIVE <= ? and GUI.DATEINACTIVE >= ? ";
		// Sorting by customer (column 2) keeps each customer's rows together, which
		// getInstructionsPerScreen relies on to group them; within a customer the newest
		// DATEACTIVE comes first, then customer before general.
		sqlStatement = sqlStatement + " order by 2, 5 desc, custVsGeneral  ";
		return sqlStatement;
	}

	/**
	 * A null customer becomes -1, which turns off the customer filter and returns instructions for
	 * every customer.
	 */
	public HashMap getInstructionsPerScreen(Customer customer, String dialogName) throws ServerArchipelException {

		long customerId = -1;
		if(customer!=null)
			customerId = customer.getID(); 
		return getInstructionsPerScreen(customerId, dialogName, false);
	}
	
		/**
		 * Returns a map from customer ID to a list of instruction texts, each prefixed with "1" or
		 * "2" for customer or general; with checkIfExists the values are Boolean flags instead of
		 * lists.
		 */
		public HashMap getInstructionsPerScreen(long customerId, String dialogName, boolean checkIfExists) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null ;
		ResultSet rs= null;	
		ArrayList al = null;
		HashMap hashMap = null;
		// One date is used for all four active-date parameters so both branches test against the
		// same day.
		Date today = Date.valueOf(LocalDate.now());
		try {
			String sqlStatement = getSqlForUserInstructions(customerId);
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			
			// The session language is preferred and the plant language of the current business
			// unit is the fallback in each COALESCE.
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			stmt.setLong(index++, getSession().getCurrentBusinessUnit().getPlant().getLanguage().getID());

			// The bind order below must follow the order in which getSqlForUserInstructions
			// appended its conditions: languages, dialog code, optional department, optional
			// customer, dates.
			stmt.setString(index++, dialogName); // cu
			// This session check repeats the one used while building the SQL so both agree on
			// whether the department parameter exists.
			if(getSession().getWorkstation()!=null && getSession().getWorkstation().getPlantDepartment()!=null)
				stmt.setLong(index++, getSession().getWorkstation().getPlantDepartment().getID());
			if(customerId>0)
				stmt.setLong(index++, customerId);
			stmt.setDate(index++, today);
			stmt.setDate(index++, today);

			// The general branch takes the same parameter sequence again, starting at the index
			// the customer branch stopped at.
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			stmt.setLong(index++, getSession().getCurrentBusinessUnit().getPlant().getLanguage().getID());

			stmt.setString(index++, dialogName); // gen
			if(getSession().getWorkstation()!=null && getSession().getWorkstation().getPlantDepartment()!=null)
				stmt.setLong(index++, getSession().getWorkstation().getPlantDepartment().getID());
			if(customerId>0)
				stmt.setLong(index++, customerId);
			stmt.setDate(index++, today);
			stmt.setDate(index++, today);

			rs = stmt.executeQuery();
			
			al = new ArrayList();
			hashMap = new HashMap<>();
			Clob instrClob;
			String instr;
			// -1 marks that no instruction has been collected yet; the first non-empty row goes to
			// the else branch and sets it.
			long prevCust = -1;
			int custVsGeneral;
			long custId = -2;
			while (rs.next()) {
				index = 1;
				custVsGeneral = rs.getInt(index++);
				custId = rs.getLong(index++);
				// Column 3, the instruction ID, is not needed here and is skipped.
				index++;
				instrClob = rs.getClob(index++);
				instr = ABSStringUtils.getClobToString(instrClob);

				// Blank or missing instructions are skipped entirely and do not change the current
				// customer.
				if(instr!=null && !"".equals(instr.trim())){

					// Example: a general instruction "Wear gloves" is stored as "2Wear gloves".
					instr = ("" + custVsGeneral).concat(instr);

					// Example: rows for customers 10, 10, 20 with texts A, B, C give 10 → [A, B]
					// when 20 first appears, then 20 → [C] after the loop; this relies on rows
					// being sorted by customer.
					if(prevCust != custId && prevCust != -1) {
						// In existence mode the previous customer gets true when its list is
						// non-empty, which holds whenever at least one text was added for it.
						if(checkIfExists) {
							Boolean b = ( al!=null && !al.isEmpty() ? true : false );
							hashMap.put(prevCust, b);
						}
						else
						// store for previous customer
						hashMap.put(prevCust, al);
						// start adding for new customer
						prevCust = custId;
						al = new ArrayList();
						al.add(instr);
					}
					else {
						al.add(instr);
						prevCust = custId;
					}
				}
			}
			// Nothing collected: for the issue screens listed in isIssueDialog the lookup is
			// repeated once for the dialog code "Issue", otherwise the empty map is returned.
			if(al==null || al.isEmpty()) {
				if(!isIssueDialog(dialogName)) 
					return hashMap;
				else
					return getInstructionsPerScreen(customerId, "Issue", checkIfExists);
			}
			if(checkIfExists) {
				// The last customer's group is never written inside the loop, so it is added here.
				hashMap.put(prevCust, true);
				return hashMap;
			}else {
				// the collected instructions belong to the last customer that had one
				hashMap.put(prevCust, al);
			}
			
		} catch (SQLException e) {
			// Only SQLExceptions reach the handler; other exceptions propagate after the finally
			// block closes the statement.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}


		return hashMap;
	}
		
		public boolean hasUserInstructionsDefinedForDialog(long customerId, String dialogName) throws ServerArchipelException {
			Connection con = Transaction.getConnection();
			PreparedStatement stmt = null ;
			ResultSet rs= null;	
			boolean b = false;
			try {
				// -1 means no plant language is known; language2 then falls back to the session
				// language.
				long plantLanguageId = -1;
				Date today = Date.valueOf(LocalDate.now());				
				if(getSession().getCurrentBusinessUnit()!=null && getSession().getCurrentBusinessUnit().getPlant()!=null) {
					// When the session plant carries no language, a fresh Plant with the same ID
					// is loaded to read it.
					if(getSession().getCurrentBusinessUnit().getPlant().getLanguage() == null) {
						Plant plant = new Plant(getSession().getCurrentBusinessUnit().getPlant().getID());
						genericLoadInfo(plant);
						plantLanguageId = plant.getLanguage().getID();
					} else {
						plantLanguageId = getSession().getCurrentBusinessUnit().getPlant().getLanguage().getID();
					}
				}				
				long language1 = getSession().getCurrentLanguage().getID();
				// Example: session language 3 and no business unit plant gives language1 =
				// language2 = 3, so both COALESCE lookups use language 3.
				long language2 = ( plantLanguageId==-1 ? language1 : plantLanguageId);
				
				// For issue screens both the given dialog code and "Issue" are matched, so
				// instructions defined on the generic issue dialog count too.
				boolean isIssueDialog = isIssueDialog(dialogName);
				long workstationPlantDepartmentId = -1;
				if(getSession().getWorkstation()!=null && getSession().getWorkstation().getPlantDepartment()!=null)
					workstationPlantDepartmentId = getSession().getWorkstation().getPlantDepartment().getID();
				
				// Unlike getSqlForUserInstructions, only dialogs flagged DEFINEUSERINSTRUCTIONS
				// count, and rows whose instruction has no text in either language are dropped by
				// the COALESCE ... is not null test.
				String sqlStatement = "SELECT CUI.Customer_Id \n" + 
		                 "  FROM DIALOGS                  D, \n" + 
		                 "       USERINSTRUCTIONPERSCREEN UIPS, \n" + 
		                 "       CUSTOMERUSERINSTRUCTION  CUI \n" + 
		                 " where "+ (isIssueDialog ? "D.CODE in (?, ?) \n" : "D.CODE = ? \n") +   
		                 "   and D.DIALOG_ID = UIPS.DIALOG_ID \n" + 
		                 "   AND UIPS.CUSTOMERUSERINSTRUCTION_ID = CUI.CUSTOMERUSERINSTRUCTION_ID \n" + 
		                 "   and D.DEFINEUSERINSTRUCTIONS = 1 \n" + 
		                 "    and UIPS.Generaluserinstruction_Id is null \n" ;
				// The department exclusion is added when a workstation department ID was found,
				// and the same test controls its parameter below.
				if(workstationPlantDepartmentId!=-1)
					sqlStatement = sqlStatement +
					           "   and not exists (select 1\n" + 
				               "                   from   CUSTOMERUSERINSTRUCTIONEXCLPD CUIEPD\n" + 
				               "                   where\t CUIEPD.CUSTOMERUSERINSTRUCTION_ID = CUI.CUSTOMERUSERINSTRUCTION_ID\n" + 
				               "                   and    CUIEPD.PLANTDEPARTMENT_ID = ?)\n"; 
				// Placeholder order for each branch is: dialog code or codes, optional department,
				// optional customer, two dates, two languages; the binds below follow it.
				sqlStatement = sqlStatement + 
				               (customerId > 0 ? "   and CUI.CUSTOMER_ID = ? \n" : "") +  
				  		 "   AND CUI.DATEACTIVE <= ? and CUI.DATEINACTIVE >= ? \n" + 
		                 "   and COALESCE ( \n" + 
		                 "         (select CUID_1.INSTRUCTION from CUSTOMERUSERINSTRUCTION_DESC CUID_1 \n" + 
		                 "          where CUI.CUSTOMERUSERINSTRUCTION_ID = CUID_1.CUSTOMERUSERINSTRUCTION_ID AND CUID_1.LANGUAGE_ID = ?), \n" + 
		                 "         (select CUID_2.INSTRUCTION from CUSTOMERUSERINSTRUCTION_DESC CUID_2 \n" + 
		                 "          where CUI.CUSTOMERUSERINSTRUCTION_ID = CUID_2.CUSTOMERUSERINSTRUCTION_ID AND CUID_2.LANGUAGE_ID = ?) \n" + 
		                 "       ) is not null \n" + 
                  "UNION ALL \n" + 
                  "SELECT GUIPC.CUSTOMER_ID \n" + 
                  "  FROM DIALOGS                     D, \n" + 
                  "       USERINSTRUCTIONPERSCREEN      UIPS, \n" + 
                  "       GENERALUSERINSTRUCTIONPERCUST GUIPC, \n" + 
                  "       GENERALUSERINSTRUCTION        GUI \n" + 
                  " where "+ (isIssueDialog ? "D.CODE in (?, ?) \n" : "D.CODE = ? \n") +   
                  "   and D.DIALOG_ID = UIPS.DIALOG_ID \n" + 
                  "   AND UIPS.GENERALUSERINSTRUCTION_ID = GUI.GENERALUSERINSTRUCTION_ID \n" + 
                  "   and D.DEFINEUSERINSTRUCTIONS = 1 \n" + 
                  "    and UIPS.Customeruserinstruction_Id is null \n" + 
                  "   AND GUIPC.GENERALUSERINSTRUCTION_ID = GUI.GENERALUSERINSTRUCTION_ID \n" ;
				if(workstationPlantDepartmentId!=-1)					
					sqlStatement = sqlStatement +
		                 "   and not exists (select 1\n" + 
		                 "                   from   GENERALUSERINSTRUCTIONEXCLPD GUIEPD\n" + 
		                 "                   where  GUIEPD.GENERALUSERINSTRUCTION_ID = GUI.GENERALUSERINSTRUCTION_ID\n" + 
		                 "                   and    GUIEPD.PLANTDEPARTMENT_ID = ?)\n";  
				sqlStatement = sqlStatement +
	            	   (customerId > 0 ? "   and GUIPC.CUSTOMER_ID = ? \n" : "") + 
	            	     "   AND GUI.DATEACTIVE <= ? and GUI.DATEINACTIVE >= ? \n" + 
            	         "   and COALESCE( \n" + 
            	         "         (select GUID_1.INSTRUCTION from GENERALUSERINSTRUCTION_DESC GUID_1 \n" + 
            	         "          where GUI.GENERALUSERINSTRUCTION_ID = GUID_1.GENERALUSERINSTRUCTION_ID AND GUID_1.LANGUAGE_ID = ?), \n" + 
            	         "         (select GUID_2.INSTRUCTION from GENERALUSERINSTRUCTION_DESC GUID_2 \n" + 
            	         "          where GUI.GENERALUSERINSTRUCTION_ID = GUID_2.GENERALUSERINSTRUCTION_ID AND GUID_2.LANGUAGE_ID = ?) \n" + 
            	         "       ) is not null ";
				
				// Only whether any row exists matters, so no ordering is applied.
				stmt = con.prepareStatement(sqlStatement);
				int index = 1;
				
				// The bind sequence below is repeated identically for the general branch.
				stmt.setString(index++, dialogName); // cu
				if(isIssueDialog)
					stmt.setString(index++, "Issue");
				if(workstationPlantDepartmentId!=-1)
					stmt.setLong(index++, workstationPlantDepartmentId);
				if(customerId>0)
					stmt.setLong(index++, customerId);
				stmt.setDate(index++, today);
				stmt.setDate(index++, today);

				// The language IDs come last in each branch because the COALESCE condition is the
				// last part of its where clause.
				stmt.setLong(index++, language1);
				stmt.setLong(index++, language2);

				stmt.setString(index++, dialogName); // gen
				if(isIssueDialog)
					stmt.setString(index++, "Issue");
				if(workstationPlantDepartmentId!=-1)
					stmt.setLong(index++, workstationPlantDepartmentId);
				if(customerId>0)
					stmt.setLong(index++, customerId);
				stmt.setDate(index++, today);
				stmt.setDate(index++, today);

				stmt.setLong(index++, language1);
				stmt.setLong(index++, language2);
				
				rs = stmt.executeQuery();
				

				// Only the first row is read; a NULL customer ID there leaves the result false,
				// any other value makes it true.
				if(rs.next()) {
					rs.getLong(1);
					if(rs.wasNull()) {
						b = false;
					}else
						b = true;
				}

			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			} finally {
				DbUtils.close(rs, stmt);
			}

			return b;
		}

	/**
	 * Specific (customer) instructions can either be Automatic (to be displayed up untill a certain date) or not automatic (to be displayed untill a certain date)
	 * @param customer
	 * @param dialogName
	 * @return
	 * @throws ServerArchipelException
	 */
	public boolean isAutomaticUserDisplay(Customer customer, String dialogName) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null ;
		ResultSet rs= null;	
		Date today = Date.valueOf(LocalDate.now());
		boolean isAutomUserInfo = false;
		
		// Read once so SQL building and binding see the same department.
		long workstationPlantDepartmentId = -1;
		if(getSession().getWorkstation()!=null && getSession().getWorkstation().getPlantDepartment()!=null)
			workstationPlantDepartmentId = getSession().getWorkstation().getPlantDepartment().getID();
		
		try {
			// Looks only at customer-specific instructions linked to the dialog, or also to
			// "Issue" on issue screens.
			String sqlStatement=" select CUI.CUSTOMERUSERINSTRUCTION_ID " + 
					" from DIALOGS D, USERINSTRUCTIONPERSCREEN UIPS, CUSTOMERUSERINSTRUCTION CUI " + 
					" where "+ (isIssueDialog(dialogName) ? "D.CODE in (?, ?) " : "D.CODE = ? ") +   
					" and D.DIALOG_ID = UIPS.DIALOG_ID " + 
					" and D.DEFINEUSERINSTRUCTIONS = 1 " + 
					" and UIPS.CUSTOMERUSERINSTRUCTION_ID = CUI.CUSTOMERUSERINSTRUCTION_ID ";
			if(workstationPlantDepartmentId!=-1)
				sqlStatement = sqlStatement +
	               " and not exists (select 1 " + 
	               "                 from CUSTOMERUSERINSTRUCTIONEXCLPD CUIEPD " + 
	               "                 where\tCUIEPD.CUSTOMERUSERINSTRUCTION_ID = CUI.CUSTOMERUSERINSTRUCTION_ID " + 
	               "                 and CUIEPD.PLANTDEPARTMENT_ID = ?)"; 
			// The automatic display window is open while ENDDATEAUTOMSG lies between today and the
			// ABS maximum date; together with the active-date test, one matching row makes the
			// result true.
			sqlStatement = sqlStatement +
					" and CUI.CUSTOMER_ID = ? and CUI.DATEACTIVE <= ? and CUI.DATEINACTIVE >= ?  and CUI.ENDDATEAUTOMSG >= ? and CUI.ENDDATEAUTOMSG <= ? ";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;

			stmt.setString(index++, dialogName); // cu
			if(isIssueDialog(dialogName))
				stmt.setString(index++, "Issue");
			if(workstationPlantDepartmentId!=-1)
				stmt.setLong(index++, workstationPlantDepartmentId);
			// The customer must not be null; its ID has no optional filter here, unlike
			// getInstructionsPerScreen.
			stmt.setLong(index++, customer.getID());
			stmt.setDate(index++, today);
			stmt.setDate(index++, today);
			stmt.setDate(index++, today);
			// The upper bound comes from ABSDateUtils.getABSMaxDate, as the last of five date or
			// ID parameters after the customer.
			stmt.setDate(index++, ABSDateUtils.getABSMaxDate());


			rs = stmt.executeQuery();

			if(rs.next()) {
				isAutomUserInfo = true;
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return isAutomUserInfo;
	}

	/**
	 * Checks whether general instructions for the customer must be displayed automatically on the dialog
	 * @param customer
	 * @param dialogName
	 * @return
	 * @throws ServerArchipelException
	 */
	public boolean isAutomaticGeneralDisplay(Customer customer, String dialogName) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null ;
		ResultSet rs= null;	
		Date today = Date.valueOf(LocalDate.now());
		boolean isAutomUserInfo = false;
		
		long workstationPlantDepartmentId = -1;
		if(getSession().getWorkstation()!=null && getSession().getWorkstation().getPlantDepartment()!=null)
			workstationPlantDepartmentId = getSession().getWorkstation().getPlantDepartment().getID();
		
		try {
			// Same checks as isAutomaticUserDisplay, applied to general instructions through their
			// per-customer links.
			String sqlStatement="select GUI.GENERALUSERINSTRUCTION_ID " + 
					" from DIALOGS D, USERINSTRUCTIONPERSCREEN UIPS, GENERALUSERINSTRUCTIONPERCUST GUIPC, GENERALUSERINSTRUCTION GUI " + 
					" where "+ (isIssueDialog(dialogName) ? "D.CODE in (?, ?) " : "D.CODE = ? ") +   
					" and D.DIALOG_ID = UIPS.DIALOG_ID " + 
					" and D.DEFINEUSERINSTRUCTIONS = 1 " + 
					" and UIPS.GENERALUSERINSTRUCTION_ID = GUI.GENERALUSERINSTRUCTION_ID " + 
					" and GUIPC.GENERALUSERINSTRUCTION_ID = GUI.GENERALUSERINSTRUCTION_ID ";
			if(workstationPlantDepartmentId!=-1)
				sqlStatement = sqlStatement +
	               " and not exists (select 1 " + 
	               "                 from GENERALUSERINSTRUCTIONEXCLPD GUIEPD " + 
	               "                 where\tGUIEPD.GENERALUSERINSTRUCTION_ID = GUI.GENERALUSERINSTRUCTION_ID " + 
	               "                 and GUIEPD.PLANTDEPARTMENT_ID = ?)"; 
			// The parameter layout matches isAutomaticUserDisplay, so the bind code below has the
			// same shape.
			sqlStatement = sqlStatement +
					" and GUIPC.CUSTOMER_ID = ? and GUI.DATEACTIVE <= ? and GUI.DATEINACTIVE >= ?  and GUI.ENDDATEAUTOMSG >= ? and GUI.ENDDATEAUTOMSG <= ? ";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;

			stmt.setString(index++, dialogName); // cu
			if(isIssueDialog(dialogName))
				stmt.setString(index++, "Issue");
			if(workstationPlantDepartmentId!=-1)
				stmt.setLong(index++, workstationPlantDepartmentId);
			stmt.setLong(index++, customer.getID());
			stmt.setDate(index++, today);
			stmt.setDate(index++, today);
			stmt.setDate(index++, today);
			// A general instruction is shown automatically while ENDDATEAUTOMSG lies between today
			// and the ABS maximum date.
			stmt.setDate(index++, ABSDateUtils.getABSMaxDate());


			rs = stmt.executeQuery();

			if(rs.next()) {
				isAutomUserInfo = true;
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return isAutomUserInfo;
	}

	/**
	 * Check if we are in an issue screen in order to check if user instructions for Cust Issue should also be taken into account 
	 * @param dialogName
	 * @return
	 */
	private boolean isIssueDialog(String dialogName) {

		// Matching is exact and case-sensitive on these six codes; any other name, including null,
		// returns false.
		if ("IssueGarmentsDirect".equals(dialogName)
				|| "IssueGarmentsWODirect".equals(dialogName)
				|| "IssuePoolGarmentsDirect".equals(dialogName)
				|| "IssueGarmentsFromStock".equals(dialogName)
				|| "IssueGarmentsWOFromStock".equals(dialogName)
				|| "IssuePoolGarmentsFromStock".equals(dialogName))
			return true;
		return false;
	}

	public ActiveCustomerAndGeneralUserInstructionsDTO getUserInstructionsPerCustomer(long customerID, String dialogCode)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null ;
		ResultSet rs= null;	

		// A session plant department ID of 0 or below becomes -1, which leaves out the exclusion
		// filter and its parameter.
		long plantDepartmentID = ( getSession().getCurrentPlantDepartmentID() > 0 ?  getSession().getCurrentPlantDepartmentID() : -1);
		// When the workstation has a plant department with a positive ID, it replaces the session
		// value.
		if(getSession().getWorkstation() != null && getSession().getWorkstation().getPlantDepartment() != null
				&& getSession().getWorkstation().getPlantDepartment().getID() > 0) {
			plantDepartmentID = getSession().getWorkstation().getPlantDepartment().getID(); // the workstation's plant department takes precedence
		}
		ActiveCustomerAndGeneralUserInstructionsDTO resultDTO = new ActiveCustomerAndGeneralUserInstructionsDTO();
		try {

			// Both subqueries have the same column layout and parameter sequence, so one UNION ALL
			// statement serves both.
			String sqlStatement = getCustomerSpecificUserInstructionQuery(plantDepartmentID) +
					"union all\r\n" +
					getCustomerGeneralUserInstructionQuery(plantDepartmentID) ;
			// Sorting by column 1 puts customer-specific rows (1) before general rows (2); within
			// each, column 4 orders by DATEACTIVE, oldest first.
			sqlStatement = sqlStatement + 	" order by 1, 4 asc";

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			// bind the specific query first, then the general one
			for(int i = 0; i <= 1; i++) {
				// Per branch the placeholders are: two ENDDATEAUTOMSG comparisons, language,
				// customer, two active dates, optional department, dialog code; the loop binds
				// this sequence twice.
				stmt.setDate(index++,  Date.valueOf(LocalDate.now()));
				stmt.setDate(index++,  Date.valueOf(LocalDate.now()));
				stmt.setLong(index++, getSession().getCurrentLanguage().getID());
				stmt.setLong(index++, customerID);
				stmt.setDate(index++,  Date.valueOf(LocalDate.now()));
				stmt.setDate(index++,  Date.valueOf(LocalDate.now()));
				// The same plantDepartmentID test decided whether each subquery got the exclusion
				// clause, so parameters and SQL stay aligned.
				if(plantDepartmentID > 0)
					stmt.setLong(index++, plantDepartmentID);
				stmt.setString(index++, dialogCode);
			}

			rs = stmt.executeQuery();

			// Each row adds its text to one of the four DTO lists, so the DTO keeps the query
			// order within each list.
			while(rs.next()) {

				fillUserInstructionsDTO(rs, resultDTO);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return resultDTO;
	}

	/**
	 * Fill the ActiveCustomerAndGeneralUserInstructionsDTO
	 * @param rs
	 * @param resultDTO
	 * @throws SQLException
	 */
	private void fillUserInstructionsDTO(ResultSet rs, ActiveCustomerAndGeneralUserInstructionsDTO resultDTO) throws SQLException {

		// Column 1 is the branch marker the queries select; any value other than 1 is treated as
		// general.
		if(rs.getInt(1) == 1) { // customer specific user instruction
			// The CASE columns are exclusive: a non-null ENDDATEAUTOMSG on or after today fills
			// column 2, before today fills column 3, and a NULL date fills neither, so such a row
			// adds nothing.
			if(rs.getString(2) != null && !"".equals(rs.getString(2))) {
				resultDTO.getAutomaticSpecificInstructions().add(rs.getString(2));
			}
			if(rs.getString(3) != null && !"".equals(rs.getString(3))) {
				resultDTO.getNonAutomaticSpecificInstructions().add(rs.getString(3));
			}
		} else { // general user instruction

			// Same split for general instructions into automatic and non-automatic lists.
			if(rs.getString(2) != null && !"".equals(rs.getString(2))) {
				resultDTO.getAutomaticGeneralInstructions().add(rs.getString(2));
			}
			if(rs.getString(3) != null && !"".equals(rs.getString(3))) {
				resultDTO.getNonAutomaticGeneralInstructions().add(rs.getString(3));
			}
		}
	}

	/**
	 * @param plantDepartmentID
	 * @return the general user instruction query
	 */
	private String getCustomerGeneralUserInstructionQuery(long plantDepartmentID) {
		// The inner query picks the instruction text in one language for one customer's active
		// general instructions; the outer query keeps those linked to the dialog code with no
		// customer instruction on the same link.
		String sqlStatement = // generic instructions
				"select 2,\r\n" + 
						"       case\r\n" + 
						"         when (GENERAL.ENDDATEAUTOMSG >= ?) then\r\n" + 
						"          GENERAL.INSTRUCTION\r\n" + 
						"       end AUTOINSTR,\r\n" + 
						"       case\r\n" + 
						"         when (GENERAL.ENDDATEAUTOMSG < ?) then\r\n" + 
						"          GENERAL.INSTRUCTION\r\n" + 
						"       end NONAUTOINSTR,\r\n" + 
						"       GENERAL.DATEACTIVE\r\n" + 
						"  from USERINSTRUCTIONPERSCREEN UIPS,\r\n" + 
						"       DIALOGS D,\r\n" + 
						"       (select GUIDESC.INSTRUCTION,\r\n" + 
						"               GUIDESC.GENERALUSERINSTRUCTION_ID,\r\n" + 
						"               GUI.ENDDATEAUTOMSG,\r\n" + 
						"               GUI.DATEACTIVE\r\n" + 
						"          from GENERALUSERINSTRUCTION_DESC GUIDESC\r\n" + 
						"          join GENERALUSERINSTRUCTION GUI\r\n" + 
						"            on GUI.GENERALUSERINSTRUCTION_ID =\r\n" + 
						"               GUIDESC.GENERALUSERINSTRUCTION_ID\r\n" + 
						"          join GENERALUSERINSTRUCTIONPERCUST GUIPC\r\n" + 
						"            on GUIPC.GENERALUSERINSTRUCTION_ID =\r\n" + 
						"               GUI.GENERALUSERINSTRUCTION_ID\r\n" + 
						"         where GUIDESC.LANGUAGE_ID = ?\r\n" + 
						"           and GUIPC.CUSTOMER_ID = ?\r\n" + 
						"           and GUI.DATEACTIVE <= ?\r\n" + 
						"           and GUI.DATEINACTIVE >= ?\r\n";
		// The exclusion is inside the inner query and its parameter comes after the two active
		// dates, which getUserInstructionsPerCustomer's bind loop relies on.
		if(plantDepartmentID > 0)
			sqlStatement = sqlStatement +
			"           and not exists (select 1\r\n" + 
			"                  from GENERALUSERINSTRUCTIONEXCLPD GUIEPD\r\n" + 
			"                 where GUIEPD.GENERALUSERINSTRUCTION_ID =\r\n" + 
			"                       GUI.GENERALUSERINSTRUCTION_ID\r\n" + 
			"                   and GUIEPD.PLANTDEPARTMENT_ID = ?)"; 
		// The dialog code is the last placeholder of this subquery.
		sqlStatement = sqlStatement +
				" ) GENERAL\r\n" + 
				" where D.CODE = ?\r\n" + 
				"   and D.DIALOG_ID = UIPS.DIALOG_ID\r\n" + 
				"   and UIPS.GENERALUSERINSTRUCTION_ID = GENERAL.GENERALUSERINSTRUCTION_ID\r\n" + 
				"   and UIPS.CUSTOMERUSERINSTRUCTION_ID is null\r\n";
		return sqlStatement;
	}

	/**
	 * @param plantDepartmentID
	 * @return the specific customer user instruction query
	 */
	private String getCustomerSpecificUserInstructionQuery(long plantDepartmentID) {
		// Same shape as getCustomerGeneralUserInstructionQuery with customer-specific tables and
		// marker 1; the two must keep identical column and parameter order for the shared bind
		// loop.
		String sqlStatement = // specific (customer) instructions
				"select 1,\r\n" + 
						"       case\r\n" + 
						"         when CUST_INSTRUCTION.ENDDATEAUTOMSG >= ? then\r\n" + 
						"          CUST_INSTRUCTION.INSTRUCTION\r\n" + 
						"       end AUTOINSTR,\r\n" + 
						"       case\r\n" + 
						"         when CUST_INSTRUCTION.ENDDATEAUTOMSG < ? then\r\n" + 
						"          CUST_INSTRUCTION.INSTRUCTION\r\n" + 
						"       end NONAUTOINSTR,\r\n" + 
						"       CUST_INSTRUCTION.DATEACTIVE\r\n" + 
						"  from USERINSTRUCTIONPERSCREEN UIPS,\r\n" + 
						"       DIALOGS D,\r\n" + 
						"       (select CUID.INSTRUCTION,\r\n" + 
						"               CUID.CUSTOMERUSERINSTRUCTION_ID,\r\n" + 
						"               CUI.ENDDATEAUTOMSG,\r\n" + 
						"               CUI.DATEACTIVE\r\n" + 
						"          from CUSTOMERUSERINSTRUCTION_DESC CUID\r\n" + 
						"          join CUSTOMERUSERINSTRUCTION CUI\r\n" + 
						"            on CUI.CUSTOMERUSERINSTRUCTION_ID =\r\n" + 
						"               CUID.CUSTOMERUSERINSTRUCTION_ID\r\n" + 
						"         where CUID.LANGUAGE_ID = ?\r\n" + 
						"           and CUI.CUSTOMER_ID = ?\r\n" + 
						"           and CUI.DATEACTIVE <= ?\r\n" + 
						"           and CUI.DATEINACTIVE >= ?\r\n";
		// Binding in getUserInstructionsPerCustomer expects this optional parameter between the
		// active dates and the dialog code.
		if(plantDepartmentID > 0)
			sqlStatement = sqlStatement +
			"           and not exists (select 1\r\n" + 
			"                  from CUSTOMERUSERINSTRUCTIONEXCLPD CUIEPD\r\n" + 
			"                 where CUIEPD.CUSTOMERUSERINSTRUCTION_ID =\r\n" + 
			"                       CUI.CUSTOMERUSERINSTRUCTION_ID\r\n" + 
			"                   and CUIEPD.PLANTDEPARTMENT_ID = ?)"; 
		// Links carrying a general instruction as well are excluded by the final condition.
		sqlStatement = sqlStatement +
				" ) CUST_INSTRUCTION\r\n" + 
				" where D.CODE = ?\r\n" + 
				"   and D.DIALOG_ID = UIPS.DIALOG_ID\r\n" + 
				"   and UIPS.CUSTOMERUSERINSTRUCTION_ID =\r\n" + 
				"       CUST_INSTRUCTION.CUSTOMERUSERINSTRUCTION_ID\r\n" + 
				"   and UIPS.GENERALUSERINSTRUCTION_ID is null\r\n";
		return sqlStatement;
	}

	/**
	 * Check if the User instruction type is linked to a CleanroomBatchStep
	 * @param userInstructionTypeID
	 * @return
	 * @throws ServerArchipelException
	 */
	public boolean isUserInstructionLinkedToCleanroomBatchStep(long userInstructionTypeID)
			throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null ;
		ResultSet rs= null;	

		try {
			// Joining through USERINSTRUCTIONTYPE means a type ID with no type row gives false
			// even if batch steps refer to it.
			String sqlStatement = "select CBS.CLEANROOMSTEP_ID\r\n" + 
					"  from USERINSTRUCTIONTYPE UIT, CLEANROOMBATCHSTEP CBS\r\n" + 
					" where CBS.USERINSTRUCTIONTYPE_ID = UIT.USERINSTRUCTIONTYPE_ID\r\n" + 
					"   and UIT.USERINSTRUCTIONTYPE_ID = ?"; 

			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, userInstructionTypeID);


			rs = stmt.executeQuery();

			// Any single linked batch step is enough; the statement is still closed by the finally
			// block after the early return.
			if(rs.next()) {
				return true;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return false;
	}
}
