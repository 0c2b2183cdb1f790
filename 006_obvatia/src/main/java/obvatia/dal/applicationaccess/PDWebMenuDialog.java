/*
 * Maps web menu dialog entries to and from the WEBMENUDIALOG table as a Spring repository, using
 * the connection that Transaction supplies. Reads build WebMenuDialog objects column by column, in
 * the fixed order of the SELECT strings, and attach dialog and per-language descriptions. They
 * also flag entries whose dialog is absent from the licensed dialogs as not in the license and
 * inactive. Writes go through createOrStore, which binds one shared column order for insert and
 * update and then stores descriptions. The after-create and after-store hooks save invoice
 * frequency children. Other methods renumber sequences, deactivate unlicensed entries, reset web
 * user invoice flags after a removal and add missing description rows.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.ServerMgr;
import obvatia.bl.applicationaccess.Dialogs;
import obvatia.bl.applicationaccess.WebMenuDialog;
import obvatia.bl.applicationaccess.WebMenuGroup;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PDPOSequence;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import jakarta.annotation.PostConstruct;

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
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class PDWebMenuDialog extends PDPOSequence<WebMenuDialog> {

	/**
	 * Reads and writes the per-language description rows of each entry. It is bound to
	 * WEBMENUDIALOG_DESC in postConstruct, so it must not be used before that runs.
	 */
	private final DescriptionObjectPDHelper pdDescriptionObject;
	/**
	 * Gives the dialog description in the session language, which both read paths copy onto the
	 * nested Dialogs object.
	 */
	private PDDialogs pdDialogs;
	/**
	 * Loads the invoice frequency list of one entry in loadInfo. getCollection does not use it, so
	 * entries from a collection carry no frequency list.
	 */
	private PDWebMenuDialogInvFrequency pdWebMenuDialogInvFrequency;
	/**
	 * Gives the licensed dialogs for all plants, which the read paths check each entry's dialog
	 * against.
	 */
	private ServerMgr serverMgr;

	@Autowired
	public PDWebMenuDialog(DescriptionObjectPDHelper pdObjectDescription) {
		// The superclass gets the insert, update and delete SQL. The same strings, plus the
		// single-row select and the lock query, are also put into the inherited statement fields
		// below.
		super(getSQLInsert(), getSQLUpdate(), getSQLDelete());
		this.pdDescriptionObject = pdObjectDescription;
		CREATE = getSQLInsert();
		STORE = getSQLUpdate();
		REMOVE = getSQLDelete();
		LOAD = getSQLSelectOneRecord();
		LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
	}

	@PostConstruct
	public void postConstruct() {
		// Runs after injection, because the helper's table name can only be set once the bean
		// exists.
		pdDescriptionObject.initialize("WEBMENUDIALOG_DESC");
	}

	@Override
	public ArrayList<WebMenuDialog> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		WebMenuDialog webmenudialog;
		long id, webMenuGroupID, dialogID;
		ArrayList<WebMenuDialog> al = null;
		// The licensed list is fetched once per call and then scanned linearly for every row.
		ArrayList<Dialogs> licensedDialogs = serverMgr.getDialogsForAllPlants();
		int index;
		try {
			String sqlStatement = getSQLSelectAll();
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				// The base SELECT ends in "where 0=0", so any extra condition can always be joined
				// with AND.
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}

			sqlStatement = sqlStatement.concat(" ORDER BY SEQUENCENUMBER ASC");
			stmt = con.prepareStatement(sqlStatement);
			// Variables are bound only when there is a WHERE fragment, because otherwise the
			// statement has no placeholders.
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			// The fetch size is only a capacity hint for the list. The list still grows as rows
			// are added.
			al = new ArrayList<WebMenuDialog>(rs.getFetchSize());
			while (rs.next()) {
				index = 1;
				// Column positions follow getSQLSelectAll. For example, 1 is WEBMENUDIALOG_ID, 2
				// is WEBMENUGROUP_ID, 3 is DIALOG_ID and 15 is TIMESTAMP, read without a further
				// increment.
				id = rs.getLong(index++);
				webmenudialog = new WebMenuDialog(id);

				webMenuGroupID = rs.getLong(index++);
				// getLong returns 0 for SQL NULL, so wasNull is what tells a missing group apart
				// from ID 0.
				if (rs.wasNull()) {
					webmenudialog.setWebMenuGroup(null);
				}
				else {
					webmenudialog.setWebMenuGroup(new WebMenuGroup(webMenuGroupID));
				}

				dialogID = rs.getLong(index++);
				if (rs.wasNull()) {
					webmenudialog.setDialog(null);
				}
				else {
					webmenudialog.setDialog(new Dialogs(dialogID));
					// A new Transaction.getConnection call is made here, while this method's
					// result set is still open.
					webmenudialog.getDialog().setDescription(pdDialogs.getDialogDescription(Transaction.getConnection(), getSession().getCurrentLanguage().getCode(), webmenudialog.getDialog().getID()));
				}

				webmenudialog.setSequenceNumber(rs.getShort(index++));
				// Flags are stored as 'Y' or 'N'. Any other value, including NULL, reads as false.
				webmenudialog.setActive("Y".equals(rs.getString(index++)));
				webmenudialog.setBiAnalysis(rs.getString(index++));
				webmenudialog.setBiFilter(rs.getInt(index++));
				webmenudialog.setBiWebPortalContent(rs.getInt(index++));
				webmenudialog.setShowForResidentialCustOnly("Y".equals(rs.getString(index++)));
				webmenudialog.setShowForGarmentCustOnly("Y".equals(rs.getString(index++)));
				webmenudialog.setOptionsPrintExport(rs.getByte(index++));
				webmenudialog.setBiShowPrompt("Y".equals(rs.getString(index++)));
				webmenudialog.setBiContentType(rs.getInt(index++));

				webmenudialog.setSystemUserID(rs.getLong(index++));
				webmenudialog.setTimestamp(rs.getTimestamp(index));

				// Load the descriptions
				webmenudialog.setAllDescriptions(pdDescriptionObject.loadDescriptions(webmenudialog.getID()));

				boolean found = false;
				for (Dialogs dLic : licensedDialogs) {
					if (dLic.getID() == webmenudialog.getDialog().getID()) {
						found = true;
						break;
					}
				}
				// Only active entries are flagged here, so an inactive entry that is not licensed
				// keeps notInTheLicense false. loadInfo flags entries whether or not they are
				// active.
				if (!found && webmenudialog.isActive()) {
					webmenudialog.setNotInTheLicense(true);
					webmenudialog.setActive(false);
				}
				al.add(webmenudialog);
			}
		}
		catch (SQLException | ServerArchipelException e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}

		return al;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, WebMenuDialog po) throws Exception {
		int index = 1;
		ArrayList licensedDialogs = serverMgr.getDialogsForAllPlants();
		WebMenuDialog webMenuDialog = po;
		long dialogID;
		long webMenuGroupID;

		stmt.setLong(1, webMenuDialog.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (rs.next()) {
				// Starts at column 2 because column 1 is the ID, which the object already holds.
				index = 2;

				webMenuGroupID = rs.getLong(index++);
				if (rs.wasNull()) {
					webMenuDialog.setWebMenuGroup(null);
				}
				else {
					webMenuDialog.setWebMenuGroup(new WebMenuGroup(webMenuGroupID));
				}

				dialogID = rs.getLong(index++);
				if (rs.wasNull()) {
					webMenuDialog.setDialog(null);
				}
				else {
					webMenuDialog.setDialog(new Dialogs(dialogID));
					// Unlike getCollection, this loads the full Dialogs object through the generic
					// loader before setting its description.
					genericLoad(webMenuDialog.getDialog());
					webMenuDialog.getDialog().setDescription(pdDialogs.getDialogDescription(Transaction.getConnection(),
							getSession().getCurrentLanguage().getCode(), webMenuDialog.getDialog().getID()));
				}

				webMenuDialog.setSequenceNumber(rs.getShort(index++));
				webMenuDialog.setActive("Y".equals(rs.getString(index++)));
				webMenuDialog.setBiAnalysis(rs.getString(index++));
				webMenuDialog.setBiFilter(rs.getInt(index++));
				webMenuDialog.setBiWebPortalContent(rs.getInt(index++));
				webMenuDialog.setShowForResidentialCustOnly("Y".equals(rs.getString(index++)));
				webMenuDialog.setShowForGarmentCustOnly("Y".equals(rs.getString(index++)));
				webMenuDialog.setOptionsPrintExport(rs.getByte(index++));
				webMenuDialog.setBiShowPrompt("Y".equals(rs.getString(index++)));
				webMenuDialog.setBiContentType(rs.getInt(index++));
				webMenuDialog.setSystemUserID(rs.getLong(index++));
				webMenuDialog.setTimestamp(rs.getTimestamp(index));

				// Load the descriptions
				webMenuDialog.setAllDescriptions(pdDescriptionObject.loadDescriptions(webMenuDialog.getID()));

				// Load the webmenudialoginvfrequency
				webMenuDialog.setWebMenuDialogInvFrequencyList(pdWebMenuDialogInvFrequency.
						getAllInvoiceFrequenciesForWebMenuDialogID(webMenuDialog.getID()));

				boolean found = false;
				for (Iterator it = licensedDialogs.iterator(); it.hasNext(); ) {
					Dialogs dLic = (Dialogs) it.next();
					if (dLic.getID() == webMenuDialog.getDialog().getID()) {
						found = true;
						break;
					}
				}
				// Any entry whose dialog is not licensed is forced inactive here, even if it was
				// stored as active.
				if (!found) {
					webMenuDialog.setActive(false);
					webMenuDialog.setNotInTheLicense(true);
				}
			}
			else {
				throw new SQLException("", "", 1403);
			}
		}
		finally {DbUtils.close(rs);}
	}

	@Override
	public void load(WebMenuDialog obj) throws ServerArchipelException {
		// Delegates to the inherited two-argument loadInfo, which is expected to prepare the LOAD
		// statement and call loadInfo above.
		loadInfo(obj, true);
	}

	@Override
	public ArrayList loadAll(long parentID) throws ServerArchipelException {
		return null;
	}

	/**
	 * Binds one shared parameter layout for insert and update. On insert, 1 is the new ID, 2 to 13
	 * are the group through BICONTENTTYPE, 14 is the user and 15 is the timestamp. On update,
	 * everything shifts down by one, so the user is 13, the timestamp is 14 and the WHERE ID is
	 * 15. It returns the new ID on create and 0 on store.
	 */
	public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID,
							  boolean createOperation) throws Exception {
		long id = 0;
		int index = 1;
		WebMenuDialog webmenudialog = (WebMenuDialog) po;

		if (createOperation) {
			// Get the next id
			try {
				// The new ID comes from getTableNextID for WEBMENUDIALOG. It is written back onto
				// the object before binding, so later steps and the hooks see it.
				id = getTableNextID(Transaction.getConnection(), "WEBMENUDIALOG");
			} catch (Exception ex) {
				throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"), ex);
			}
			webmenudialog.setID(id);

			stmt.setLong(1, webmenudialog.getID());
			// Moving the index past the ID slot is what aligns the remaining columns with the
			// insert column list.
			index++;
		}

		if (webmenudialog.getWebMenuGroup() == null) {
			// A missing group or dialog is written as SQL NULL, which matches the wasNull checks
			// on the read side.
			stmt.setNull(index, Types.NUMERIC);
		}
		else {
			stmt.setLong(index, webmenudialog.getWebMenuGroup().getID());
		}
		index++;

		if (webmenudialog.getDialog() == null) {
			stmt.setNull(index, Types.NUMERIC);
		}
		else {
			stmt.setLong(index, webmenudialog.getDialog().getID());
		}
		index++;

		// Setting sequence number.
		if (createOperation) {
			// A created entry takes its sequence number from SEQ_WEBMENUDIALOG, cast to short, and
			// ignores any value set on the object. That value is not copied back onto the object.
			stmt.setShort(index++, (short) getSequenceNextVal(Transaction.getConnection(), "SEQ_WEBMENUDIALOG"));
		}
		else {
			stmt.setShort(index++, webmenudialog.getSequenceNumber());
		}

		stmt.setString(index++, webmenudialog.isActive() ? "Y" : "N");
		stmt.setString(index++, webmenudialog.getBiAnalysis());
		stmt.setInt(index++, webmenudialog.getBiFilter());
		stmt.setInt(index++, webmenudialog.getBiWebPortalContent());
		stmt.setString(index++, webmenudialog.isShowForResidentialCustOnly() ? "Y" : "N");
		stmt.setString(index++, webmenudialog.isShowForGarmentCustOnly() ? "Y" : "N");
		stmt.setByte(index++, webmenudialog.getOptionsPrintExport());
		stmt.setString(index++, webmenudialog.isBiShowPrompt() ? "Y" : "N");
		stmt.setInt(index++, webmenudialog.getBiContentType());

		stmt.setLong(index++, sysUserID);
		// The stored timestamp is always the server's current time, never the one the object
		// holds.
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));

		if (!createOperation) {
			stmt.setLong(index, po.getID());
		}

		int rows = stmt.executeUpdate();
		// An update that matched no row throws with vendor code 1403. An insert does not check the
		// row count.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", 1403);
		}

		// Descriptions are stored on both create and update, after the main row has been written.
		pdDescriptionObject.storeDescriptions(webmenudialog.getID(), sysUserID, webmenudialog.getAllDescriptions());

		return id;
	}

	@Override
	protected void actionsAfterCreate(WebMenuDialog webMenuDialog) throws ServerArchipelException {

		// A null or empty frequency list stores nothing.
		if (webMenuDialog.getWebMenuDialogInvFrequencyList() != null &&
				webMenuDialog.getWebMenuDialogInvFrequencyList().size() > 0) {
			// Each frequency's ID is set to the newly created dialog ID before the list is passed
			// to genericStoreAll under that dialog ID as parent.
			genericStoreAll(webMenuDialog.getID(), (List) webMenuDialog.getWebMenuDialogInvFrequencyList().stream().
					peek(webMenuDialogInvFrequency -> webMenuDialogInvFrequency.
							setID(webMenuDialog.getID())).
					collect(Collectors.toCollection(ArrayList::new)));
		}
	}

	@Override
	protected void actionsAfterStore(WebMenuDialog webMenuDialog) throws ServerArchipelException {

		if (webMenuDialog.getWebMenuDialogInvFrequencyList() != null &&
				webMenuDialog.getWebMenuDialogInvFrequencyList().size() > 0) {
			// On store the children's IDs are not reset. The list is copied into an ArrayList and
			// stored under the dialog ID.
			genericStoreAll(webMenuDialog.getID(), (List) webMenuDialog.getWebMenuDialogInvFrequencyList().stream().
					collect(Collectors.toCollection(ArrayList::new)));
		}
	}



	/**
	 * Renumbers entries in two steps. First each listed row gets its own sequence number plus
	 * 27767. Then a single update with no WHERE clause subtracts 27767 from SEQUENCENUMBER and
	 * sets the user and timestamp on every row. For example, an entry with target 3 is written as
	 * 27770 and ends at 3.
	 */
	public void updateAllWebMenuDialogsSequences(ArrayList webMenuDialogs) throws Exception {
		PreparedStatement stmt = null, stmtUpdateAll = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(
					"update " +
							"WEBMENUDIALOG " +
							// the systemuser_id and the timestamp are not updated by this first step
							"set SEQUENCENUMBER = ? " +
							"where WEBMENUDIALOG_ID = ? ");
			stmtUpdateAll = Transaction.getConnection().prepareStatement(
					"update " +
							"WEBMENUDIALOG " +
							// the systemuser_id and timestamp are updated in this second step
							"set SEQUENCENUMBER = SEQUENCENUMBER - ?, " +
							"SYSTEMUSER_ID = ?, " +
							"TIMESTAMP = ? ");
			for (Iterator it = webMenuDialogs.iterator(); it.hasNext(); ) {
				WebMenuDialog webMenuDialog = (WebMenuDialog) it.next();

				// The sum is cast to short, so only sequence numbers up to 5000 stay within the
				// short range (5000 + 27767 = 32767).
				stmt.setShort(1, (short) (webMenuDialog.getSequenceNumber() + 27767));
				stmt.setLong(2, webMenuDialog.getID());
				int rows = stmt.executeUpdate();

				// If a listed ID matches no row, both statements are closed and the method throws
				// with vendor code 1403, so the second step is never run.
				if (rows == 0) {
					DbUtils.close(stmt);
					if (stmtUpdateAll != null)
						stmtUpdateAll.close();
					throw new SQLException(
							"", "", 1403);
				}
			}
			// update all the sequence numbers to the right range
			stmtUpdateAll.setShort(1, (short) 27767);
			stmtUpdateAll.setLong(2, getSysUserID());
			stmtUpdateAll.setTimestamp(3, Timestamp.valueOf(LocalDateTime.now()));
			// The second step throws with vendor code 1403 if the table had no rows at all.
			int rows = stmtUpdateAll.executeUpdate();
			if (rows == 0) {
				throw new SQLException(
						"", "", 1403);
			}
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			try {
				DbUtils.close(stmt);
				if (stmtUpdateAll != null)
					stmtUpdateAll.close();
			}
			catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}

	/**
	 * Writes ACTIVE = 'N' for each entry that getCollection flagged as not in the license, and
	 * returns how many it updated. Any failure is only logged, and the count returned is then 0.
	 */
	public int setInactiveWebMenuDialogs() throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		boolean found = false;
		int dialogsFound = 0;

try {
	String sqlStatement = "update webmenudialog wmd set wmd.active = 'N' where wmd.webmenudialog_id = ?";
	stmt = con.prepareStatement(sqlStatement);
	// getCollection flags only entries that are currently active, so entries that are already
	// inactive are not counted or updated again.
	ArrayList allWebMenuDialogs = getCollection(null);
	Iterator it = allWebMenuDialogs.iterator();
	while (it.hasNext()) {
		WebMenuDialog wmd = (WebMenuDialog) it.next();
		if (wmd.isNotInTheLicense()) {
			stmt.setLong(1, wmd.getID());
			stmt.executeUpdate();
			dialogsFound++;
		}
	}
} catch (Exception e) {
	dialogsFound = 0;
	ExceptionHandlerServer.handleWithLogOnly(e, null);
}
		finally {
			try {
				DbUtils.close(stmt);
			}
			catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}

		return dialogsFound;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		if (property.equals("webMenuGroup")) {
			return "WEBMENUGROUP_ID";
		}
		else {
			throw new IllegalArgumentException("Wrong property : " + property);
		}

	}

	@Override
	protected String getErrorMessage(PersistentObject po) {
		WebMenuDialog webMenuDialog = (WebMenuDialog) po;
		// The message is the localised "WebMenuDialog" label followed by the entry's ID.
		return getResourceBundle().getString("WebMenuDialog") + " " + webMenuDialog.getID();
	}

	@Override
	protected long getParentID(PersistentObject po) {
		WebMenuDialog webMenuDialog = (WebMenuDialog) po;
		// The parent ID is the ID of the entry's web menu group.
		return webMenuDialog.getWebMenuGroup().getID();
	}

	@Override
	public long create(PreparedStatement stmt, WebMenuDialog po, long sysUserID) throws Exception {
		return createOrStore(stmt, po, sysUserID, true);
	}

	@Override
	@Deprecated
	protected long create(PreparedStatement stmt, long parentID, WebMenuDialog po, long sysUserID)
			throws Exception {
		// The parent ID is ignored, because the group ID is already bound from the object.
		return create(stmt, po, sysUserID);
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, WebMenuDialog po, long sysUserID)
			throws Exception {
		// The parent ID is ignored here too, since createOrStore binds the group from the object.
		store(stmt, po, sysUserID);
	}

	@Override
	public void store(PreparedStatement stmt, WebMenuDialog po, long sysUserID) throws Exception {
		createOrStore(stmt, po, sysUserID, false);
	}

	private static String getSQLSelectAll() {
		// Column order here is the read order of getCollection. The trailing "where 0=0" lets
		// callers append " AND ..." conditions.
		String sql = "select WEBMENUDIALOG_ID, WEBMENUGROUP_ID, DIALOG_ID, SEQUENCENUMBER, ACTIVE, " +
				"\t\t\t\tBIANALYSIS, BIFILTER, BISHOWWEBPORTALCONTENT, SHOWFORRESIDENTIALCUSTONLY, SHOWFORGARMENTCUSTONLY, " +
				"\t\t\t\tOPTIONSPRINTEXPORT, BISHOWPROMPT, BICONTENTTYPE, SYSTEMUSER_ID, TIMESTAMP " +
				"\t from WEBMENUDIALOG " +
				"\twhere 0=0";
		return sql;
	}

	private static String getSQLSelectOneRecord() {
		// Same columns and order as the select-all, limited to one ID bound at parameter 1.
		String sql = "select WEBMENUDIALOG_ID, WEBMENUGROUP_ID, DIALOG_ID, SEQUENCENUMBER, " +
				"\t\t\tACTIVE, BIANALYSIS, BIFILTER, BISHOWWEBPORTALCONTENT, SHOWFORRESIDENTIALCUSTONLY, " +
				"\t\t\t\tSHOWFORGARMENTCUSTONLY, OPTIONSPRINTEXPORT, BISHOWPROMPT, BICONTENTTYPE, SYSTEMUSER_ID, TIMESTAMP " +
				"\t from WEBMENUDIALOG " +
				"\twhere WEBMENUDIALOG_ID = ?";
		return sql;
	}

	private static String getSQLInsert() {
		// The insert lists 15 columns, matching the 15 parameters that createOrStore binds on
		// create.
		String sql = "insert into WEBMENUDIALOG (WEBMENUDIALOG_ID, WEBMENUGROUP_ID, DIALOG_ID, SEQUENCENUMBER, ACTIVE, " +
				" BIANALYSIS, BIFILTER, BISHOWWEBPORTALCONTENT, SHOWFORRESIDENTIALCUSTONLY, SHOWFORGARMENTCUSTONLY, " +
				"\tOPTIONSPRINTEXPORT, BISHOWPROMPT, BICONTENTTYPE, SYSTEMUSER_ID, TIMESTAMP " +
				") values ( " + getParams(15) + " )";
		return sql;
	}

	private static String getSQLUpdate() {
		// The 14 SET columns come before the WHERE ID, which createOrStore binds last, at 15.
		String sql = "update WEBMENUDIALOG " +
				"\t\tset WEBMENUGROUP_ID = ?, DIALOG_ID = ?, SEQUENCENUMBER = ?, ACTIVE = ?, BIANALYSIS = ?, " +
				" \t\t\tBIFILTER = ?, BISHOWWEBPORTALCONTENT = ?, SHOWFORRESIDENTIALCUSTONLY = ?, SHOWFORGARMENTCUSTONLY = ?, " +
				"\t\t\t\tOPTIONSPRINTEXPORT = ?, BISHOWPROMPT = ?, BICONTENTTYPE = ?, SYSTEMUSER_ID = ?, TIMESTAMP =  ? " +
				" \twhere WEBMENUDIALOG_ID = ? ";
		return sql;
	}

	private static String getSQLDelete() {
		return "delete from WEBMENUDIALOG where WEBMENUDIALOG_ID = ? ";
	}

	private static String getLockAndGetUpdateInfo() {
		// FOR UPDATE locks the row until the transaction ends and returns its last user and
		// timestamp.
		return "select SYSTEMUSER_ID, TIMESTAMP from WEBMENUDIALOG where WEBMENUDIALOG_ID = ? for update ";
	}

	// Perform actions after removing Web Menu Dialog
	@Override
	protected void actionsAfterRemovePO(long id) throws ServerArchipelException {
		// The superclass's after-remove work runs first, and then web user flags are adjusted.
		super.actionsAfterRemovePO(id);
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try{
			// For each web user with PAYINVOICES = 1 that is no longer linked to any web menu
			// dialog whose dialog code is WebInvoices or WebStatements, it sets PAYINVOICES to 0
			// and stamps the current user and time.
			String sqlStatement =
					"update WEBUSER WU\n" +
					"set WU.PAYINVOICES = ?,\n" +
					"WU.SYSTEMUSER_ID = ?,\n" +
					"       WU.TIMESTAMP = ?\n" +
					" where WU.PAYINVOICES = ?\n" +
					"   and not exists\n" +
					" (select 1\n" +
					"          from WEBUSERDIALOG WD, WEBMENUDIALOG WM, DIALOGS D\n" +
					"         where WD.WEBMENUDIALOG_ID = WM.WEBMENUDIALOG_ID\n" +
					"           and WM.DIALOG_ID = D.DIALOG_ID\n" +
					"           and WD.WEBUSER_ID = WU.WEBUSER_ID\n" +
					"           and D.CODE in (?, ?))";

			int index = 1;
			stmt = con.prepareStatement(sqlStatement);
			// Bind order: 1 is the new value 0, 2 is the user, 3 is the time, 4 is the old value
			// 1, and 5 and 6 are the two dialog codes.
			stmt.setInt(index++, 0);
			stmt.setLong(index++, getSysUserID());
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setInt(index++, 1);
			stmt.setString(index++, "WebInvoices");
			stmt.setString(index++, "WebStatements");
			stmt.executeUpdate();
		}
		catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Inserts the missing WEBMENUDIALOG_DESC rows for the languages marked for translation,
	 * taking the dialog description in that language or, failing that, the EN_US one.
	 * Rows that already exist are left unchanged.
	 */
	public void synchronizeWebMenuDialogDescriptions() throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			// NVL takes the description in the target language when there is one, and otherwise
			// the EN_US one. LENGTH of NULL is NULL, so pairs with neither description fail the ">
			// 0" test and get no row.
			String sqlStatement =
					"insert into WEBMENUDIALOG_DESC\r\n" +
					"  (WEBMENUDIALOG_ID, LANGUAGE_ID, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP)\r\n" +
					"  select WMD.WEBMENUDIALOG_ID,\r\n" +
					"         L.LANGUAGE_ID,\r\n" +
					"         NVL((select DD.DESCRIPTION\r\n" +
					"               from DIALOGS_DESC DD, LICENSE_LANGUAGES LAN\r\n" +
					"              where DD.LICENSE_LANGUAGE_ID = LAN.LICENSE_LANGUAGE_ID\r\n" +
					"                and LAN.CODE = L.CODE\r\n" +
					"                and DD.DIALOG_ID = WMD.DIALOG_ID),\r\n" +
					"             (select DD.DESCRIPTION\r\n" +
					"                from DIALOGS_DESC DD, LICENSE_LANGUAGES LAN\r\n" +
					"               where DD.LICENSE_LANGUAGE_ID = LAN.LICENSE_LANGUAGE_ID\r\n" +
					"                 and LAN.CODE = 'EN_US'\r\n" +
					"                 and DD.DIALOG_ID = WMD.DIALOG_ID)),\r\n" +
					"         0,\r\n" +
					"         ? \r\n" +
					"    from WEBMENUDIALOG WMD, LANGUAGES L\r\n" +
					"   where L.TRANSLATEDESCRIPTION = 'Y'\r\n" +
					"     and LENGTH(NVL((select DD.DESCRIPTION\r\n" +
					"                      from DIALOGS_DESC DD, LICENSE_LANGUAGES LAN\r\n" +
					"                     where DD.LICENSE_LANGUAGE_ID = LAN.LICENSE_LANGUAGE_ID\r\n" +
					"                       and LAN.CODE = L.CODE\r\n" +
					"                       and DD.DIALOG_ID = WMD.DIALOG_ID),\r\n" +
					"                    (select DD.DESCRIPTION\r\n" +
					"                       from DIALOGS_DESC DD, LICENSE_LANGUAGES LAN\r\n" +
					"                      where DD.LICENSE_LANGUAGE_ID = LAN.LICENSE_LANGUAGE_ID\r\n" +
					"                        and LAN.CODE = 'EN_US'\r\n" +
					"                        and DD.DIALOG_ID = WMD.DIALOG_ID))) > 0\r\n" +
					"     and not exists\r\n" +
					"   (select *\r\n" +
					"            from WEBMENUDIALOG_DESC WMDD\r\n" +
					"           where WMDD.WEBMENUDIALOG_ID = WMD.WEBMENUDIALOG_ID\r\n" +
					"             and WMDD.LANGUAGE_ID = L.LANGUAGE_ID)";

			stmt = con.prepareStatement(sqlStatement);
			// The only placeholder is TIMESTAMP. SYSTEMUSER_ID is written as the literal 0.
			stmt.setTimestamp(1, Timestamp.valueOf(LocalDateTime.now()));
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
	 * Returns true when a row with the given ID exists.
	 */
	public boolean existsWebMenuDialog(long webMenuDialogID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			String sql = "select 1 from WEBMENUDIALOG wmd where wmd.WEBMENUDIALOG_ID = ?";
			stmt = con.prepareStatement(sql);
			stmt.setLong(1, webMenuDialogID);

			rs = stmt.executeQuery();
			// The result set and statement are still closed in finally after this return.
			return  rs.next();
		}
		catch(SQLException ex) {
			ExceptionHandlerServer.handle(ex);
		}
		finally {
			DbUtils.close(rs, stmt);
		}

		// Reached only when the SQL error handler returns instead of throwing.
		return  false;
	}
}
