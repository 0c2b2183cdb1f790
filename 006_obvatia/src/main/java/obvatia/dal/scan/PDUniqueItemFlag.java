/*
 * Reads and writes the UNIQUEITEMFLAG link rows that attach flags to unique items, each row keyed
 * by item ID and flag ID and carrying a start date, free text, an optional treatment type and
 * audit columns. PDPOChild drives the generic create, store and remove of UniqueItemFlag children
 * through the SQL and binding hooks defined here. The remaining methods are set-based routines for
 * batch filters, replacement, substitute, loss, customer-end and duplicate-ID flags. Every method
 * takes its connection from Transaction.getConnection, so all of them join the caller's
 * transaction. A start date equal to ABSDateUtils.getABSMaxDate marks a waiting flag that several
 * routines later move to a real date.
 */
package obvatia.dal.scan;

import obvatia.bl.ABSModules;
import obvatia.bl.DescriptionObject;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.MBYOProcessing;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.product.TreatmentType;
import obvatia.bl.scan.RepairPointerInfo;
import obvatia.bl.scan.RepairType;
import obvatia.bl.scan.UniqueItemFlag;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.bl.scan.UniqueItemsSelectFilter;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.garment.PDWorkOrder;
import obvatia.dto.applicationaccess.abswebportal.WebLanguagesDTO;
import obvatia.dto.id.ItemDispenseUIFlagDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStringUtils;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Repository;

/**
 * Spring repository for UniqueItemFlag children of a unique item. It overrides the PDPOChild hooks
 * for binding, parent lookup, removal, error text and post-store work. Most methods catch their
 * own exceptions and hand them to ExceptionHandlerServer.handle instead of letting SQLException
 * escape, and then return an empty list, null, 0, -1 or false.
 */
@Repository
public class PDUniqueItemFlag extends PDPOChild<UniqueItemFlag> {
	/**
	 * A flag counts as active when its start date is on or before the second parameter, which
	 * loadAll binds to today. FLAG is joined only for the ordering: lower FLAG.PRIORITY comes
	 * first, and among equal priorities the flag definition with the newer FLAG.TIMESTAMP comes
	 * first. loadAll reads columns 2 to 7 by position, so this column list must stay in the same
	 * order as the unfiltered query in loadAll.
	 */
	private static final String LOAD_ACTIVE_FLAGS = 
		"select UNIQUEITEMFLAG.UNIQUEITEM_ID, UNIQUEITEMFLAG.FLAG_ID, UNIQUEITEMFLAG.STARTDATE," +
			"         UNIQUEITEMFLAG.FREETEXTITEM, UNIQUEITEMFLAG.SYSTEMUSER_ID, UNIQUEITEMFLAG.TIMESTAMP, UNIQUEITEMFLAG.TREATMENTTYPE_ID" +
			"     from UNIQUEITEMFLAG, FLAG" +
			"     where UNIQUEITEM_ID = ? and" +
			"             FLAG.FLAG_ID = UNIQUEITEMFLAG.FLAG_ID and" +
			"             UNIQUEITEMFLAG.STARTDATE <= ?" +
			"      order by FLAG.PRIORITY asc, FLAG.TIMESTAMP desc";
	
	/**
	 * Maps an automatic flag number to its linked flag ID. The PLPC, service-flag and customer-end
	 * routines below call it with 17, 18 and 42.
	 */
	private PDAutomaticFlag pdAutomaticFlag;
	
	/**
	 * Read by deleteUniqueItemFlagWhenReplaced for the RAREPLACEMENTAUTORETURN setting, and by
	 * actionsAfterStore to check for the merchandise buy-out charge module.
	 */
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	
	/**
	 * Used only by updateUniqueItemFlagWhenReplaced, to read the start-rent value stored on the
	 * replacement work order.
	 */
	private PDWorkOrder pdWorkOrder;
	
	/**
	 * Hands the insert, update and delete SQL to PDPOChild in that order. createOrStore binds the
	 * placeholders of the first two and remove binds the third, so a change to a column list here
	 * needs the same change in those binders. Rows are addressed by the pair uniqueitem_id and
	 * flag_id, not by a separate row key.
	 */
	public PDUniqueItemFlag() {
		super(	"insert into UNIQUEITEMFLAG (uniqueitem_id, flag_id, startdate, freetextitem, systemuser_id, timestamp, treatmenttype_id) values (?, ?, ?, ?, ?, ?, ?)",
				"update UNIQUEITEMFLAG set startdate = ?, freetextitem = ?, systemuser_id = ?, timestamp = ?, treatmenttype_id = ?" +
				"  where uniqueitem_id = ? and flag_id = ?",
				"delete from UNIQUEITEMFLAG where uniqueitem_id = ? and flag_id = ? ");
			
		// Set after super so this text replaces whatever LOAD PDPOChild set. Unlike
		// LOAD_ACTIVE_FLAGS it has no start-date filter and does not select flag_id.
		LOAD = "select startdate, freetextitem, systemuser_id, timestamp, treatmenttype_id" +
			"  from uniqueitemflag where uniqueitem_id = ? ";
	}
	
	/**
	 * The generic child load returns only flags whose start date is today or earlier. Callers that
	 * also need future-dated or waiting flags must call the two-argument form with false.
	 */
	@Override
	public ArrayList<UniqueItemFlag> loadAll(long parentID) throws ServerArchipelException {
		return loadAll(parentID, true);
	}
	
	/**
	 * Builds one UniqueItemFlag per row. The flag definition is filled through genericLoadInfo,
	 * then the link columns are copied onto the object. If the query fails partway, the failure is
	 * handled and the flags read so far are returned, so an empty list does not prove that the
	 * item has no flags. With justActive false there is neither a date bind nor an ORDER BY, so
	 * the order is whatever the database returns.
	 */
	public ArrayList<UniqueItemFlag> loadAll(long parentID, boolean justActive) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		ArrayList<UniqueItemFlag> uniqueItemFlags = new ArrayList<UniqueItemFlag>();
		PreparedStatement stmtLoadAll = null;
		ResultSet rs = null;
		try {
			if (justActive) {
				stmtLoadAll = con.prepareStatement(LOAD_ACTIVE_FLAGS);
			} else {
				stmtLoadAll = con.prepareStatement("select uif.uniqueitem_id, uif.flag_id, uif.startdate, uif.freetextitem, uif.systemuser_id, uif.timestamp, uif.treatmenttype_id" +
						"  from uniqueitemflag uif, flag f where uniqueitem_id = ? and f.flag_id = uif.flag_id");
			}
			stmtLoadAll.setLong(1, parentID);
			if (justActive) {
				// Today is taken at call time, so a flag that starts tomorrow stays out of the
				// result until the next day. The unfiltered query has no second placeholder, which
				// is why this bind depends on the same switch.
				stmtLoadAll.setDate(2, Date.valueOf(LocalDate.now()));
			}
			rs = stmtLoadAll.executeQuery();
			while (rs.next()) {		
				// The object's ID is the flag ID, not a row ID. The unique item is implied by
				// parentID and is not stored on the object here.
				UniqueItemFlag uif = new UniqueItemFlag(rs.getLong(2));
				// A failure while loading the flag definition is handled for that row only. The
				// row is still filled from the result set and added to the list.
				try {
					genericLoadInfo(uif, Flag.class);
				} catch (ServerArchipelException sae) {
					ExceptionHandlerServer.handle(sae);
				}
				uif.setStartDate(rs.getDate(3));
				uif.setFreeText(rs.getString(4));
				uif.setSystemUserID(rs.getLong(5));
				uif.setTimestamp(rs.getTimestamp(6));
				// getLong returns 0 for SQL NULL, so wasNull must be checked right after this read
				// to tell a missing treatment type from a real ID.
				long treatmentTypeID = rs.getLong(7);
				// A NULL column gives a null treatment type, and createOrStore writes a null
				// treatment type back as NULL. A flag with no treatment type therefore survives a
				// load-and-store round trip unchanged.
				uif.setTreatmentType(rs.wasNull() ? null : new TreatmentType(treatmentTypeID));
				uniqueItemFlags.add(uif);
			}
		} catch (Exception sqle) {
			ExceptionHandlerServer.handle(sqle);
		} finally {
			DbUtils.close(rs, stmtLoadAll);
		}
		return uniqueItemFlags;
	}
	
	/**
	 * Returns the free text of the item's automatic flag 3 row if that row has started by today.
	 * It returns null when getAutoFlag(3) yields no flag, when no such row is active, or when the
	 * query fails. Only the first matching row is read.
	 */
	public String getFreeTextRepairFlag(long uniqueItemId) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		// automatic flag: repair pointer
		Flag autoFlagRepairPointer = getAutoFlag(3);
		if (autoFlagRepairPointer == null) {
			return null;
		}
		
		String retData = null;
		try {
			String sqlStatement = "SELECT uif.freetextitem " +
									"FROM uniqueitemflag uif " +
									"WHERE uif.uniqueitem_id = ? " +
									"AND uif.startdate <= ? " +
									"AND uif.flag_id = ?";
			
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, uniqueItemId);
			// The bind order is item, today's date, flag ID, which matches the three markers in
			// the select.
			stmt.setDate(idx++, Date.valueOf(LocalDate.now()));
			stmt.setLong(idx++, autoFlagRepairPointer.getID());
			
			rs = stmt.executeQuery();
			if(rs.next()) {
				retData = rs.getString(1);
			}
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return retData;
	}

	/**
	 * One binder serves both the CREATE and the STORE statements from the constructor. On insert,
	 * the key (parentID, flag ID) comes first; on update it comes last, after the five data
	 * columns, to match the where clause. Example for item 10 and flag 7: the insert binds 10, 7,
	 * start date, free text, user, now, treatment type at positions 1 to 7. The update binds start
	 * date, free text, user, now, treatment type at 1 to 5, then 10 and 7 at 6 and 7.
	 */
	public long createOrStore(
		PreparedStatement stmt, long parentID, PersistentObject po,
		long sysUserID, boolean createOperation) throws SQLException {
		
		UniqueItemFlag uniqueitemflag = (UniqueItemFlag) po;
		
		int idx = 1;
		if (createOperation) {
			stmt.setLong(idx++, parentID);
			stmt.setLong(idx++, uniqueitemflag.getID());
		}
		
		stmt.setDate(idx++, uniqueitemflag.getStartDate());
		String freeText = uniqueitemflag.getFreeText();
		// A null free text is sent as an explicit VARCHAR NULL rather than through setString.
		if (freeText != null) {
			stmt.setString(idx++, freeText);
		} else {
			stmt.setNull(idx++, Types.VARCHAR);
		}
		
		stmt.setLong(idx++, sysUserID);
		// The stored timestamp is the server clock at bind time, not the timestamp held on the
		// object.
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		TreatmentType tt = uniqueitemflag.getTreatmentType();
		if (tt != null) {
			stmt.setLong(idx++, tt.getID());
		} else {
			stmt.setNull(idx++, Types.NUMERIC);
		}
		
		if (!createOperation) {
			stmt.setLong(idx++, parentID);
			stmt.setLong(idx, uniqueitemflag.getID());
		}
		
		int rows = stmt.executeUpdate();
		// Only the store path checks the row count. A missing row on update becomes an
		// SQLException, which the caller of store receives.
		if (!createOperation && rows == 0) {
			// no row updated: record was changed or removed
			throw new SQLException("", "", 1403);
		}
		// Returns the flag ID, not a generated key. The row is identified by the item and flag
		// pair.
		return uniqueitemflag.getID();
	}
	
	/**
	 * create and store both delegate to createOrStore. The boolean only selects where the key
	 * columns go in the parameter list.
	 */
	@Override
	public long create(PreparedStatement stmt, long parentID, UniqueItemFlag po, long sysUserID)
		throws SQLException {
		return createOrStore(stmt, parentID, po, sysUserID, true);
	}
	
	@Override
	public void store(PreparedStatement stmt, long parentID, UniqueItemFlag po, long sysUserID)
		throws SQLException {
		createOrStore(stmt, parentID, po, sysUserID, false);
	}
	
	/**
	 * PDPOChild calls this to find the unique item a flag belongs to. The value comes from the
	 * object itself, not from the database.
	 */
	@Override
	public long getParentID(PersistentObject po) {
		UniqueItemFlag uniqueitemflag = (UniqueItemFlag) po;
		return uniqueitemflag.getUniqueItemID();
	}

	/**
	 * Binds the REMOVE statement's two key columns, item first. The result of execute is not
	 * checked, so deleting a row that is already gone raises no error here.
	 */
	@Override
	protected void remove(
		PreparedStatement stmt, long parentID, UniqueItemFlag po) throws SQLException {
		stmt.setLong(1, parentID);
		stmt.setLong(2, po.getID());
		stmt.execute();
	}
	
	/**
	 * Before a flag row is deleted, stamps the parent UNIQUEITEM row with the session user and the
	 * current time. The item therefore records a change even though only one of its flag links
	 * goes away. Failures are passed to ExceptionHandlerServer.handle rather than thrown as
	 * SQLException.
	 */
	@Override
	protected void actionsBeforeRemove(
		long parentID, UniqueItemFlag po) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			String sqlStatement = " update UNIQUEITEM UI " +
								  "\r\n    set UI.SYSTEMUSER_ID = ? , UI.TIMESTAMP = ? " +
								  "\r\n  where UI.UNIQUEITEM_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(2, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(3, parentID);

			stmt.executeUpdate();
			stmt.close();
			

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * Formats the msgFlagCannotBeSaved pattern from the PutRemoveFlagsInBatch_Res bundle, with the
	 * flag code as argument {0}. A null code is replaced by an empty string so the pattern still
	 * formats.
	 */
	@Override
	public String getErrorMessage(PersistentObject po) {
		UniqueItemFlag uniqueitemflag = (UniqueItemFlag) po;
		String errorMessage = 
			getPutRemoveFlagsInBatchResourceBundle().getString("msgFlagCannotBeSaved");
		MessageFormat messageFormat = new MessageFormat(errorMessage);
		Object[] values = { 
				(uniqueitemflag.getCode() != null ? uniqueitemflag.getCode() : "") 
			};		
		errorMessage = messageFormat.format(values);
		return errorMessage;
	}
	

	/**
	 * Counts the items a batch put or remove would touch. It runs the SQL that
	 * getUniqueItemsCollectionExtended builds and scrolls to the last row, because getRow on the
	 * last row equals the row count. Example: 250 matching rows puts last() on row 250, so the
	 * result is 250. An empty or null SQL string gives 0, and so does any exception.
	 */
	public long getCountForUniqueItemsFlag(boolean bPutFlag, Flag flag, String flagRemark, Date flagDate, UniqueItemsSelectFilter filter) throws ServerArchipelException {
		int uniqueItemsNr = 0;
		ResultSet rs = null;		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		List<Object> bindVariables = new ArrayList<Object>();
		try {			
			String sqlStatement = getUniqueItemsCollectionExtended(filter, bPutFlag, flag.getID(), bindVariables);
			if (sqlStatement != null && !"".equals(sqlStatement)) {	
				// A scroll-insensitive, read-only cursor is requested because last() needs a
				// scrollable result set.
				stmt = con.prepareStatement(sqlStatement,ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY);
				// Values are bound with setObject in the order the builder appended them. That
				// order has to match the order of the '?' markers in the built text.
				for (int i=0; i<bindVariables.size(); i++) {
					stmt.setObject(i+1, bindVariables.get(i));
				}
				
				rs = stmt.executeQuery();
			}
			if (rs != null) {
				// On an empty result, last() finds no row and getRow returns 0, so the count comes
				// out as 0 without special handling.
				rs.last();
				uniqueItemsNr = rs.getRow();
			}
			
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return 0;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return uniqueItemsNr;
	}
	
	/**
	 * Inserts one flag row for the item through the CREATE statement, using the session's system
	 * user. It returns the flag ID that create returns, not a row count. If create throws, only
	 * the message is logged and 0 is returned. prepareStatement sits outside the try, so a failure
	 * there propagates as SQLException.
	 */
	public long createUniqueItemFlag(long uniqueItemID, UniqueItemFlag uif) throws SQLException {
		Connection con = Transaction.getConnection();
		
		long rowsInserted = 0;
		PreparedStatement stmtAdd = con.prepareStatement(CREATE);
		try {
			rowsInserted = create(stmtAdd, uniqueItemID, uif, getSysUserID());
		} catch (Exception e) {
			ExceptionHandlerServer.addToLogOnly(e.getMessage());
		} finally {
			DbUtils.close(stmtAdd);
		}
		return rowsInserted;
	}
	
	
	/**
	 * Writes the header of the batch put/remove progress log: a title, then one "label : value"
	 * line per filter criterion, then the flag, start date and remark, and finally column
	 * headings. The lines that appear depend on personalized versus pool items, on filter type 1
	 * to 3, and on the flag-filter and process sub-types. A type value not tested here adds no
	 * line for that section.
	 */
	public void setMessagesPutUniqueItemsFlag(ProxyCallbackProgressListener proxyPL, UniqueItemsSelectFilter filter, 
						boolean bPutFlag, Flag flag, String flagRemark, Date flagDate) throws ServerArchipelException {
		// Every label is right-padded to this width, so the colons that follow line up in the
		// progress window.
		final int LEN = 35;
		final String BLANK = " ";
		
		if (bPutFlag) {
			proxyPL.setMessage(getPutRemoveFlagsInBatchResourceBundle().getString("lblTitle_put"));	
		} else {
			proxyPL.setMessage(getPutRemoveFlagsInBatchResourceBundle().getString("lblTitle_remove"));
		}
		
		
		// The action line names personalized garments or pool items, depending on the same switch
		// that decides the joins in getUniqueItemsCollectionExtended.
		proxyPL.setMessage(ABSStringUtils.rightPad(getPutRemoveFlagsInBatchResourceBundle().getString("lblTitle_Action"), LEN, ' ') +
				":" + BLANK + (filter.isPersonalizedGarments() ? 
						getPutRemoveFlagsInBatchResourceBundle().getString("lblTitle_Personalized_garm") : 
						getPutRemoveFlagsInBatchResourceBundle().getString("lblTitle_Pool_items"))
					);

		// Each range is printed as the filter's own from-text, a blank, the bundle's lblTo text,
		// and then the to-text. No blank is added after lblTo, so any space there has to come from
		// the bundle text.
		proxyPL.setMessage(ABSStringUtils.rightPad(getPutRemoveFlagsInBatchResourceBundle().getString("lblTitle_Customer"), LEN, ' ') + ":" + BLANK + 
				filter.toStringFromCustomer() + BLANK+getPutRemoveFlagsInBatchResourceBundle().getString("lblTo") + filter.toStringToCustomer());
		proxyPL.setMessage(ABSStringUtils.rightPad(getPutRemoveFlagsInBatchResourceBundle().getString("lblTitle_Department"), LEN, ' ') + ":" + BLANK + 
				filter.toStringFromDepartment() + BLANK+getPutRemoveFlagsInBatchResourceBundle().getString("lblTo") + filter.toStringToDepartment());

		
		// The wearer, employment and function ranges are printed only for personalized garments.
		if (filter.isPersonalizedGarments()) {
			proxyPL.setMessage(ABSStringUtils.rightPad(getPutRemoveFlagsInBatchResourceBundle().getString("lblTitle_Wearer"), LEN, ' ') + ":" + BLANK + 
					filter.toStringFromWearer() + BLANK+getPutRemoveFlagsInBatchResourceBundle().getString("lblTo") + filter.toStringToWearer());
			
			proxyPL.setMessage(ABSStringUtils.rightPad(getPutRemoveFlagsInBatchResourceBundle().getString("lblTitle_Employment"), LEN, ' ') + ":" + BLANK + 
					filter.toStringFromEmployment() + BLANK+getPutRemoveFlagsInBatchResourceBundle().getString("lblTo") + filter.toStringToEmployment());

			proxyPL.setMessage(ABSStringUtils.rightPad(getPutRemoveFlagsInBatchResourceBundle().getString("lblTitle_Function"), LEN, ' ') + ":" + BLANK + 
					filter.toStringFromFunction() + BLANK+getPutRemoveFlagsInBatchResourceBundle().getString("lblTo") + filter.toStringToFunction());
		}
		
		proxyPL.setMessage(ABSStringUtils.rightPad(getPutRemoveFlagsInBatchResourceBundle().getString("lblTitle_Product"), LEN, ' ') + ":" + BLANK + 
				filter.toStringFromProduct() + BLANK+getPutRemoveFlagsInBatchResourceBundle().getString("lblTo") + filter.toStringToProduct());
		
		proxyPL.setMessage(ABSStringUtils.rightPad(getPutRemoveFlagsInBatchResourceBundle().getString("lblTitle_Size"), LEN, ' ') + ":" + BLANK + 
				filter.toStringFromSize() + BLANK+getPutRemoveFlagsInBatchResourceBundle().getString("lblTo") + filter.toStringToSize());
		
		proxyPL.setMessage(ABSStringUtils.rightPad(getPutRemoveFlagsInBatchResourceBundle().getString("lblTitle_FinMeth"), LEN, ' ') + ":" + BLANK + 
				filter.toStringFromFinishingMethod() + BLANK+getPutRemoveFlagsInBatchResourceBundle().getString("lblTo") + filter.toStringToFinishingMethod());

		// Filter type 1 only states that there is no extra filter. Type 2 lists the washes,
		// not-scanned, last-issue and flag-date ranges. Type 3 describes the flag-count options.
		// The same type numbers select conditions in buildWhereClauseFromFilter (type 2) and the
		// ordering in getUniqueItemsCollectionExtended (type 3).
		if (filter.getFilterType() == 1) {
			proxyPL.setMessage(ABSStringUtils.rightPad(getPutRemoveFlagsInBatchResourceBundle().getString("titleMiscellaneousFilter"), LEN, ' ') + ":" + BLANK + 
					getPutRemoveFlagsInBatchResourceBundle().getString("rbNoAddFilter"));
		}
		if (filter.getFilterType() == 2) {
			proxyPL.setMessage(ABSStringUtils.rightPad(getPutRemoveFlagsInBatchResourceBundle().getString("titleMiscellaneousFilter"), LEN, ' ') + ":" + BLANK + 
					getPutRemoveFlagsInBatchResourceBundle().getString("rbFilterDateWashes"));

			proxyPL.setMessage(ABSStringUtils.rightPad(getPutRemoveFlagsInBatchResourceBundle().getString("lblTitle_NoWashes"), LEN, ' ') + ":" + BLANK + 
					filter.toStringFromNrOfWashes() + BLANK+getPutRemoveFlagsInBatchResourceBundle().getString("lblTo") + filter.toStringToNrOfWashes());

			proxyPL.setMessage(ABSStringUtils.rightPad(getPutRemoveFlagsInBatchResourceBundle().getString("lblTitle_Not_Scanned_From") , LEN, ' ') + ":" + BLANK + 
					filter.toStringNotScannedFrom() + BLANK+getPutRemoveFlagsInBatchResourceBundle().getString("lblTo") + filter.toStringNotScannedTo());

			proxyPL.setMessage(ABSStringUtils.rightPad(getPutRemoveFlagsInBatchResourceBundle().getString("lblTitle_Last_issue_date"), LEN, ' ') + ":" + BLANK + 
					filter.toStringIssueDateFrom() + BLANK+getPutRemoveFlagsInBatchResourceBundle().getString("lblTo") + filter.toStringIssueDateTo());

			proxyPL.setMessage(ABSStringUtils.rightPad(getPutRemoveFlagsInBatchResourceBundle().getString("lblTitle_Date_flag_put"), LEN, ' ') + ":" + BLANK + 
					filter.toStringFlagDateFrom() + BLANK+getPutRemoveFlagsInBatchResourceBundle().getString("lblTo") + filter.toStringFlagDateTo());
			
			if (filter.isPersonalizedGarments()) {
				proxyPL.setMessage(ABSStringUtils.rightPad(getPutRemoveFlagsInBatchResourceBundle().getString("lblTitleWearerDateInactive"), LEN, ' ') + ":" + BLANK + 
						filter.toStringdateInactivFrom() + BLANK+getPutRemoveFlagsInBatchResourceBundle().getString("lblTo") + filter.toStringdateInactiveTo());

			}
		}
		if (filter.getFilterType() == 3) {
			proxyPL.setMessage(ABSStringUtils.rightPad(getPutRemoveFlagsInBatchResourceBundle().getString("titleMiscellaneousFilter"), LEN, ' ') + ":" + BLANK + 
					getPutRemoveFlagsInBatchResourceBundle().getString("rbFilterOnNrOfFlags"));
			
			// Flag filter type 1 prints the items-per-wearer limit and type 2 prints the number of
			// items to leave unflagged. Other values print neither line.
			if (filter.getFlagFilterType() == 1) {
				proxyPL.setMessage(ABSStringUtils.rightPad(getPutRemoveFlagsInBatchResourceBundle().getString("titleFlagOnlyNumberOfItems"), LEN, ' ') + ":" + BLANK + 
						filter.toStringFlagFilterItemsPerWearer());				
			}
			if (filter.getFlagFilterType() == 2) {
				proxyPL.setMessage(ABSStringUtils.rightPad(getPutRemoveFlagsInBatchResourceBundle().getString("titleLeaveNumberOfItemsUnFlagged"), LEN, ' ') + ":" + BLANK + 
						filter.toStringFlagFilterItemsUnFlagged());				
			}
			// The max-inventory line appears only for a positive value, the same test that adds
			// the winv join in getUniqueItemsCollectionExtended.
			if (filter.getOnlyInvLinesWithMaxInventory() > 0) {
				proxyPL.setMessage(ABSStringUtils.rightPad(getPutRemoveFlagsInBatchResourceBundle().getString("titleOnlyMaxInventory"), LEN, ' ') + ":" + BLANK + 
						filter.toStringOnlyInvLinesWithMaxInventory());
			}
			
			// Process type 1 is printed as oldest items and type 2 as youngest items. These match
			// the ASC and DESC ordering on last issue date that the builder uses for filter type
			// 3.
			if (filter.getProcessFlagType() == 1) {
				proxyPL.setMessage(ABSStringUtils.rightPad(getPutRemoveFlagsInBatchResourceBundle().getString("titlePutFlagOn"), LEN, ' ') + ":" + BLANK + 
						getPutRemoveFlagsInBatchResourceBundle().getString("titleOldestItems"));				
			}
			if (filter.getProcessFlagType() == 2) {
				proxyPL.setMessage(ABSStringUtils.rightPad(getPutRemoveFlagsInBatchResourceBundle().getString("titlePutFlagOn"), LEN, ' ') + ":" + BLANK + 
						getPutRemoveFlagsInBatchResourceBundle().getString("titleYoungestItems"));				
			}
		}
		// The flag line shows the code followed by the description in the session language. A null
		// flag prints an empty value. A null description leaves only the code and a trailing
		// blank.
		proxyPL.setMessage((bPutFlag ? ABSStringUtils.rightPad(getPutRemoveFlagsInBatchResourceBundle().getString("lblTitle_Flag_put"), LEN, ' ') : ABSStringUtils.rightPad(getPutRemoveFlagsInBatchResourceBundle().getString("lblTitle_Flag_removed"), LEN, ' ')) + ":" + BLANK + 
				(flag == null ? "" : flag.getCode() + BLANK + (flag.getDescription(getSession().getCurrentLanguage()) != null ? "" + flag.getDescription(getSession().getCurrentLanguage()) : ""))
				);
		
		// The start date is formatted with the MEDIUM style of the JVM default locale, not the
		// session locale. A null date prints as empty.
		proxyPL.setMessage(ABSStringUtils.rightPad(getPutRemoveFlagsInBatchResourceBundle().getString("lblTitle_Start_date"), LEN, ' ') + ":" + BLANK + 
				(flagDate == null ? "" : DateFormat.getDateInstance(DateFormat.MEDIUM).format(flagDate)));
		
		proxyPL.setMessage(ABSStringUtils.rightPad(getPutRemoveFlagsInBatchResourceBundle().getString("lblTitle_Remark"), LEN, ' ') + ":" + BLANK + 
				(flagRemark == null ? "" : flagRemark));       
        // The blank message separates the criteria block from the column headings written next.
        proxyPL.setMessage(" ");
		
        // The number of headings follows the extra columns the builder selects: four for
        // personalized garments, and for pool items one, two or three, depending on pool items
        // type 1, 2 or 3.
        if (filter.isPersonalizedGarments()) {
        	// Put an ABSOLUTE position column-headers for ProgressInfo on screen
            proxyPL.setMessage(	
            		getPutRemoveFlagsInBatchResourceBundle().getString("lblTitle_Title1") + BLANK +
        	        getPutRemoveFlagsInBatchResourceBundle().getString("lblTitle_Title2") + BLANK +
        	        getPutRemoveFlagsInBatchResourceBundle().getString("lblTitle_Title3") + BLANK +
        	        getPutRemoveFlagsInBatchResourceBundle().getString("lblTitle_Title")
    	   );
         } else { // pool items
        	 if (filter.getPoolItemsType() == 1) {
	           proxyPL.setMessage(
	        		   getPutRemoveFlagsInBatchResourceBundle().getString("lblTitle_Title")
	            );
         	}
         	
         	if (filter.getPoolItemsType() == 2) {
	           proxyPL.setMessage(
	    		   getPutRemoveFlagsInBatchResourceBundle().getString("lblTitle_Title1") + BLANK +
	    		   getPutRemoveFlagsInBatchResourceBundle().getString("lblTitle_Title")
	            );
         	}

         	if (filter.getPoolItemsType() == 3) {
	           proxyPL.setMessage(
	        		   getPutRemoveFlagsInBatchResourceBundle().getString("lblTitle_Title1") + BLANK +
	        		   getPutRemoveFlagsInBatchResourceBundle().getString("lblTitle_Title2") + BLANK +
	        		   getPutRemoveFlagsInBatchResourceBundle().getString("lblTitle_Title")
	            );
         	}
         }
	}

	/**
	 * Builds the select for the batch flag put or remove from the filter and returns it as text.
	 * Each bind value is appended to bindVariables in the same order as its '?' marker appears in
	 * the text. The pieces collect in three builders (outer joins, extra comma-joined tables and
	 * extra where conditions), which are spliced into a fixed skeleton. All markers sit in
	 * sqlWhere, so the order of the appends to sqlWhere is the bind order.
	 */
	public String getUniqueItemsCollectionExtended(UniqueItemsSelectFilter filter, boolean bPutFlag, long flagID, List<Object> bindVariables) throws ServerArchipelException {
        StringBuilder leftOuterJoin = new StringBuilder();
        StringBuilder sqlTables = new StringBuilder();
		StringBuilder sqlWhere = new StringBuilder();
		        
		String sqlColumns = "";
        int iParameter = 1;
        String sqlStatement = "";
        try {
        	// Personalized items also select customer, department, distribution point, employment
        	// and wearer keys. For filter type 3 the wearer inventory ID is added as well, to go
        	// with the ORDER BY on unp.wearerinventory_id.
        	if (filter.isPersonalizedGarments()) {
        		sqlColumns = ", c.customer_id, c.customernumber, d.department_id, d.departmentnumber, dp.distributionpoint_id" +
        				", we.weareremployment_id ," + 
        				" w.wearer_id, w.wearernumber " + (filter.getFilterType() == 3 ? " , unp.wearerinventory_id " : " ");
        		
        		// inner joins when filtering on a customer range or on max inventory, otherwise left outer joins
        		if ( (filter.getFromCustomer() != null && filter.getToCustomer() != null) || (filter.getFilterType() == 3 && filter.getOnlyInvLinesWithMaxInventory() > 0) ) {
	        		// These comma joins drop items that have no non-pool link, wearer, department
	        		// or customer. A customer range or a max-inventory test would exclude those
	        		// items anyway.
	        		sqlTables.append(", uniqueitemnonpool unp, weareremployment we, wearer w, customer c, department d, distributionpoint dp " + (filter.getFilterType() == 3 ? " , uniqueitemfixedinfo uifx " : " ") );
	        		// uniqueitemfixedinfo is joined for type 3 only, because the type 3 ORDER BY
	        		// reads uifx.lastissuedate.
	        		sqlWhere.append(" and  u.uniqueitem_id = unp.uniqueitem_id and " + (filter.getFilterType() == 3 ? " uifx.uniqueitem_id = u.uniqueitem_id and " : "")+
	        						" unp.weareremployment_id = we.weareremployment_id and " + 
	        						"  we.wearer_id = w.wearer_id and" + 
	        						"  we.distributionpoint_id = dp.distributionpoint_id and" + 
	        						"  dp.department_id = d.department_id and" + 
	        						"  d.customer_id = c.customer_id    " +
	        						(filter.getFromCustomer() != null && filter.getToCustomer() != null ? " and c.customernumber >=? and c.customernumber<=? " : " "));
	        		// The customer range applies only when both ends are set. The from-number and
	        		// the to-number are appended in the same order as the two markers just added.
	        		if (filter.getFromCustomer() != null && filter.getToCustomer() != null) {
		        		bindVariables.add(filter.getFromCustomer().getNumber());
		        		iParameter++;
		        		bindVariables.add(filter.getToCustomer().getNumber());
		        		iParameter++;
	        		}
	        		// Keeps only items on inventory lines whose maxinventory equals the filter
	        		// value; a filter value of 2 keeps lines with maxinventory 2.
	        		if(filter.getFilterType() == 3 && filter.getOnlyInvLinesWithMaxInventory() > 0) {
	        			sqlTables.append(" , wearerInventory winv ");
	        			sqlWhere.append(" and unp.wearerinventory_id = winv.wearerinventory_id and  " + "winv.maxinventory = ? ");
		        		bindVariables.add(filter.getOnlyInvLinesWithMaxInventory());
		        		iParameter++;
	        		}
        		} else {
        			// Without a customer range, items keep their row even when a link is missing,
        			// and the missing columns come back null. buildWhereClauseFromFilter can still
        			// add department, wearer or employment ranges on these aliases. A null never
        			// satisfies >= or <=, so such a range drops those rows just as an inner join
        			// would.
        			leftOuterJoin.append("left outer join ( uniqueitemnonpool unp" + 
        					"    left outer join" + 
        					"    ( weareremployment we" + 
        					"           left outer join wearer w on we.wearer_id = w.wearer_id" + 
        					"            left outer join (" + 
        					"               distributionpoint dp" + 
        					"                           left outer join (department d left outer join customer c on d.customer_id = c.customer_id" + 
        					"                                            )on dp.department_id = d.department_id" + 
        					"                        )on we.distributionpoint_id = dp.distributionpoint_id" + 
        					"      ) on unp.weareremployment_id = we.weareremployment_id" + 
        					" )   on u.uniqueitem_id = unp.uniqueitem_id ");
        			// Type 3 still needs uifx for its ORDER BY, so the fixed info table is joined
        			// even in the outer-join branch.
        			if (filter.getFilterType() == 3) {
        				sqlTables.append(", uniqueitemfixedinfo uifx " );
        				sqlWhere.append(" and uifx.uniqueitem_id = u.uniqueitem_id ");
        			}
        		 }
        	} else if ( filter.getPoolItemsType() == 1 ) {
        		// Pool items type 1 are items with no related customer. nvl maps a null to 0, so
        		// both null and 0 qualify.
        		sqlWhere.append(" and  nvl(u.relatedcustomer_id, 0) = 0 ");
        	} else if ( filter.getPoolItemsType() == 2 ) {
        		// Pool items type 2 filter on a single customer. Only the from-customer's number
        		// is bound, and the to-customer is not read. A null from-customer throws inside
        		// the try, which resets the SQL to empty.
        		sqlColumns =  ", c.customer_id, c.customernumber ";
        		sqlTables.append(", customer c ");
        		sqlWhere.append(" and  u.relatedcustomer_id = c.customer_id and  c.customernumber =?  ");
   		        bindVariables.add(filter.getFromCustomer().getNumber());
		        iParameter++;
        	} else if ( filter.getPoolItemsType() == 3 ) {
        		// Pool items type 3 are tied to a distribution point whose customer lies in the
        		// range. Both ends must be set here, because both are read without a null check.
        		sqlColumns = ", c.customer_id, c.customernumber, d.department_id, d.departmentnumber" +
        							", dp.distributionpoint_id ";
        		sqlTables.append (", customer c, department d, distributionpoint dp ");
        		sqlWhere.append(" and  u.distributionpoint_id = dp.distributionpoint_id and  dp.department_id = d.department_id and  d.customer_id = c.customer_id and    c.customernumber >=? and c.customernumber<=? ");
   		        bindVariables.add(filter.getFromCustomer().getNumber());
		        iParameter++;
		        bindVariables.add(filter.getToCustomer().getNumber());
		        iParameter++;
        	}
        	
        	        	
			// For a remove, only items that already carry the flag are selected. For a put, items
			// that already have it are not excluded at this stage.
			if (!bPutFlag) {
				sqlWhere.append(" and  exists (select uif.uniqueitem_id from uniqueitemflag uif " +
									"\t\t\t\t\t\twhere u.uniqueitem_id = uif.uniqueitem_id and uif.flag_id = ?) ");
				bindVariables.add(flagID);
				iParameter++;
			}

			// Runs after the flag marker, so the ranges built there bind after flagID in
			// bindVariables.
			buildWhereClauseFromFilter(filter, bindVariables, iParameter, sqlTables, leftOuterJoin, sqlWhere);
			
			// u.businessunit_id is inlined from the session rather than bound. Personalized items
			// select poolitem 2 and pool items select poolitem 1. The outer joins come directly
			// after u, ahead of the comma-separated tables, because their ON conditions refer to
			// u. The secondary item is outer-joined so items without a secondary ID still appear.
			sqlStatement = "SELECT u.uniqueitem_id, " + 
			 " p.product_id, p.code, s.sizedefinition_id ," + 
			 " s.code, f.finishingmethod_id ," + 
			 " f.code, u.primaryid , sui.secondaryid " + 
			 sqlColumns + 
			 "\nFROM UNIQUEITEM u left outer join secondaryuniqueitem sui on u.uniqueitem_id = sui.uniqueitem_id " + leftOuterJoin.toString() + ", product p, sizedefinition s  " +
			 		sqlTables.toString() + 
			 "\nWHERE u.product_id = p.product_id and  u.businessunit_id = " + getSession().getCurrentBusinessUnit().getID() + " and "+
			 					(filter.isPersonalizedGarments() ? " u.poolitem = 2 and " : " u.poolitem = 1 and ") +
			 			 " u.sizedefinition_id = s.sizedefinition_id "+
			 sqlWhere.toString();
					
           // Type 3 groups rows by inventory line, then orders them by last issue date and item
           // ID: ascending for process type 1, descending otherwise. Within one line the item
           // issued earliest therefore comes first for type 1 and last for the others.
           if (filter.getFilterType() == 3)	{	
            	sqlStatement += " ORDER BY unp.wearerinventory_id, uifx.lastissuedate " + (filter.getProcessFlagType() == 1 ? " ASC " : " DESC ") +
            					"          , u.uniqueitem_id " + (filter.getProcessFlagType() == 1 ? " ASC " : " DESC ");
            }

		} catch (Exception e) {
			// On any failure the text is reset to empty, and callers treat empty as no query.
			// bindVariables may already hold values by then.
			sqlStatement = "";
			ExceptionHandlerServer.handle(e);
		}
		
		return sqlStatement;
	}

	/**
	 * Appends the range conditions that do not depend on the item kind. A range applies only when
	 * both ends are set; for numeric ranges, both ends must meet the method's threshold. After its
	 * two markers, each range appends the from-value and then the to-value, which keeps
	 * bindVariables aligned with the text. The iParameter argument is a copy, so changes made here
	 * do not reach the caller.
	 */
	private void buildWhereClauseFromFilter(UniqueItemsSelectFilter filter, List<Object> bindVariables, int iParameter, StringBuilder sqlTables, StringBuilder leftOuterJoin, StringBuilder sqlWhere) {
		// scan transaction types that do not count as a scan
		String[] excludedScans = {"0", "41", "43", "77", "78", "79", "80", "81", "82", "83", "87"};
		// The department range refers to alias d. The builder joins d for personalized items and
		// for pool items type 3.
		if (filter.getFromDepartment() != null && filter.getToDepartment() != null) {
			sqlWhere.append(" and d.departmentnumber >=? and d.departmentnumber <=? ");
			bindVariables.add(filter.getFromDepartment().getNumber());
			iParameter++;
			bindVariables.add(filter.getToDepartment().getNumber());
			iParameter++;
		}
		if (filter.getFromWearer() != null && filter.getToWearer() != null) {
			sqlWhere.append(" and w.wearernumber >=? and w.wearernumber <=? ");
			bindVariables.add(filter.getFromWearer().getWearerNumber());
			iParameter++;
			bindVariables.add(filter.getToWearer().getWearerNumber());
			iParameter++;
		}
		// Employment sequence numbers enable the range only when both are at least 1, so 0 on
		// either end turns it off. A range from 1 to 3 keeps employments with sequence 1, 2 or 3.
		if (filter.getFromEmployment() >= 1 && filter.getToEmployment() >= 1
				) {			
			sqlWhere.append(" AND we.SEQUENCENUMBER >=? and  we.SEQUENCENUMBER <=?");
			bindVariables.add(filter.getFromEmployment());
			iParameter++;
			bindVariables.add(filter.getToEmployment());
			iParameter++;
		}
		// A function range adds wearerfunction as a comma join through the employment's
		// wearerfunction_id and compares function codes as text.
		if (filter.getFromFunction() != null && filter.getToFunction() != null) {
			sqlTables.append(" , wearerfunction wf ");
			sqlWhere.append(" and we.wearerfunction_id = wf.wearerfunction_id and  wf.code >= ? and  wf.code <= ? ");
			bindVariables.add(filter.getFromFunction().getCode());
			iParameter++;
			bindVariables.add(filter.getToFunction().getCode());
			iParameter++;
		}
		
		if (filter.getFromProduct() != null && filter.getToProduct() != null) {
			sqlWhere.append(" and p.code >= ? and p.code <= ? ");
			bindVariables.add(filter.getFromProduct().getCode());
			iParameter++;
			bindVariables.add(filter.getToProduct().getCode());
			iParameter++;
		}
		
		if (filter.getFromSize() != null && filter.getToSize() != null) {
			sqlWhere.append(" and s.code >= ? and s.code <= ? ");
			bindVariables.add(filter.getFromSize().getCode());
			iParameter++;
			bindVariables.add(filter.getToSize().getCode());
			iParameter++;
		}
		
		// The finishing method is joined in one of two ways. With a range it is an inner comma
		// join, so only items with such a method stay. Without one it is an outer join. Either way
		// alias f exists for f.finishingmethod_id and f.code in the select list.
		if (filter.getFromFinishingMethod() != null && filter.getToFinishingMethod() != null) {
			sqlTables.append(" , finishingmethod f ");
			sqlWhere.append(" and u.finishingmethod_id = f.finishingmethod_id and  f.code >= ? and f.code <= ? ");
			bindVariables.add(filter.getFromFinishingMethod().getCode());
			iParameter++;
			bindVariables.add(filter.getToFinishingMethod().getCode());
			iParameter++;
		} else {
			leftOuterJoin.append(" left outer join finishingmethod f on u.finishingmethod_id = f.finishingmethod_id ");
		}
		
		// The washes, not-scanned, issue-date, flag-date and inactive-date ranges apply only for
		// filter type 2.
		if (filter.getFilterType() == 2) {
					
        	// Both wash bounds must be 0 or more, so a negative bound turns the range off. A range
        	// from 0 to 0 keeps items with no washes.
        	if (filter.getFromNrOfWashes() >= 0 && filter.getToNrOfWashes() >= 0) {
        		sqlWhere.append(" and u.washestotal >= ? and u.washestotal <= ? ");
        		bindVariables.add(filter.getFromNrOfWashes());
        		iParameter++;
        		bindVariables.add(filter.getToNrOfWashes());
        		iParameter++;
        	}
 			// An item matches when it has no counted scan between the two timestamps and its
 			// lastscandate is null or falls outside that period, on or before the start or on or
 			// after the end. The start and end are bound twice, first for the subquery and then
 			// for the lastscandate test.
 			if (filter.getNotScannedFrom() != null && filter.getNotScannedTo() != null) {
        		sqlWhere.append(" and ((select count(1)  from scan  where scan.uniqueitem_link_id = u.uniqueitem_id and " + 
									" scan.scantimestamp >= ? and scan.scantimestamp <= ?  "); // not scanned from   to
        		
				// The excluded transaction types are written into the text as literals, not bound.
				// For the entries "0" and "41", the loop and the last append produce "not in ( 0,
				// 41) ".
				if (excludedScans != null && excludedScans.length > 0 ) {
	        			sqlWhere.append(" and scan.transactiontype_ID not in (");
					for (int i=0;i<excludedScans.length-1;i++) {
	        					sqlWhere.append(" " + excludedScans[i] + ",");
					}
					sqlWhere.append(" " + excludedScans[excludedScans.length-1]);
					sqlWhere.append(") ");
				}
				
				sqlWhere.append(") = 0 and (u.lastscandate <= ? OR u.lastscandate >= ? OR u.lastscandate is null))");
        		bindVariables.add(filter.getNotScannedFrom());
        		iParameter++;
        		bindVariables.add(filter.getNotScannedTo());
        		iParameter++;
        		bindVariables.add(filter.getNotScannedFrom());
        		iParameter++;
        		bindVariables.add(filter.getNotScannedTo());
        		iParameter++;
        	}

			// The fixed info table gets its own alias uf here. For type 3 the builder adds it
			// again under alias uifx, which is a different join.
			if (filter.getIssueDateFrom() != null && filter.getIssueDateTo() != null) {
				sqlTables.append(" , uniqueitemfixedinfo uf ");
				sqlWhere.append(" and u.uniqueitem_id = uf.uniqueitem_id and " + 
									"uf.lastissuedate >= ? and uf.lastissuedate <= ? ");
				bindVariables.add(filter.getIssueDateFrom());
        		iParameter++;
				bindVariables.add(filter.getIssueDateTo());
        		iParameter++;
			}

			// Keeps items that carry the flag from getFlagToBeRemoved with a start date in the
			// range. The binds are from, to, then the flag ID. The alias uif added to the outer
			// tables is separate from the uif inside the remove subquery, which has its own scope.
			if (filter.getFlagDateFrom() != null && filter.getFlagDateTo() != null) {
				sqlTables.append(" , uniqueitemflag uif ");
				sqlWhere.append(" and u.uniqueitem_id = uif.uniqueitem_id and " + 
									" uif.startdate >= ? and uif.startdate <= ? and " + 
									" uif.FLAG_ID = ? ");
				bindVariables.add(filter.getFlagDateFrom());
        		iParameter++;
				bindVariables.add(filter.getFlagDateTo());
        		iParameter++;
				bindVariables.add(filter.getFlagToBeRemoved().getID());
        		iParameter++;
			}
				
			// The wearer inactive-date range uses alias w, which only the personalized joins
			// define.
			if (filter.getDateInactiveFrom() != null && filter.getDateInactiveTo() != null) {
				sqlWhere.append(" and w.dateinactive >=? and w.dateinactive <=? ");
        		bindVariables.add(filter.getDateInactiveFrom());
        		iParameter++;
        		bindVariables.add(filter.getDateInactiveTo());
        		iParameter++;
        	}
        		
        }
	}
	
    /**
     * The shorter overloads fill in defaults and reach the eight-argument version: inscan false,
     * start rent from 1, start rent date today, and both trailing switches false.
     */
    public int updateUniqueItemFlagWhenReplaced(long replacementWorkOrderLineID, long replacementWorkOrderID, int quantity) throws ServerArchipelException {
    	return updateUniqueItemFlagWhenReplaced(replacementWorkOrderLineID, replacementWorkOrderID, quantity, false);
    }
    public int updateUniqueItemFlagWhenReplaced(long replacementWorkOrderLineID, long replacementWorkOrderID, int quantity, boolean inscan) throws ServerArchipelException {
    	return updateUniqueItemFlagWhenReplaced(replacementWorkOrderLineID,replacementWorkOrderID, quantity, inscan, 1,Date.valueOf(LocalDate.now()));
    }

    public int updateUniqueItemFlagWhenReplaced(long replacementWorkOrderLineID, long replacementWorkOrderID, int quantity, boolean inscan,
    											int startRentFrom, Date startRentDate) throws ServerArchipelException {
    	return updateUniqueItemFlagWhenReplaced(replacementWorkOrderLineID, replacementWorkOrderID, quantity, inscan, startRentFrom, startRentDate, false, false);
    }
    
    
    /**
     * @param issuedByWorkOrderID: the workorder the quantity being sent to a customer sending out a WorkOrder
     * that will replace items issued in a previous workorder
     * @param workOrderLineID: previous workorderline id being replaced
     * @param quantity: quantity to be issued
     * @param cancelWO: if workorder is changed to cancelled we don't need the flagid anymore
     * @return wearerinventories that need replacing items
     * @throws ServerArchipelException
     */
    public Set<Long> removeUniqueItemFlagWhenReplaced(long issuedByWorkOrderID, long workOrderLineID, int quantity, boolean cancelWO) throws ServerArchipelException {
		// Selects items whose replacement work order line matches a single line, or every line of
		// the work order when workOrderLineID is -1, taking at most quantity of them in last issue
		// date order. It then deletes their automatic flag 20 rows. Unless cancelWO is set, only
		// items whose automatic flag 4 row still has the maximum start date are chosen. The
		// inventory IDs of the chosen items are returned even if the delete fails.
		PreparedStatement stmt = null;
		Connection con = Transaction.getConnection();
		List<Long> uniqueItemIDs = new ArrayList<Long>();
		Set<Long> wearerInventoryIDs = new HashSet<Long>();
		ResultSet rs = null;

		
		// Both automatic flags must exist. Without either one, an empty set comes back and nothing
		// is read or deleted.
		Flag autoShowReplacementFlag = getAutoFlag(20);
		if (autoShowReplacementFlag == null) {
			return wearerInventoryIDs;
		}
		
		Flag autoReplacement = getAutoFlag(4);
		if (autoReplacement == null) {
			return wearerInventoryIDs;
		}
		
		try {
			String sqlStatement =
						"select UP.UNIQUEITEM_ID, " + 
						"\t\t\t\tUP.WEARERINVENTORY_ID " +  
						"  from UNIQUEITEMNONPOOL UP, " + 
						"\t\t\t\tWORKORDER WO, " + 
						"\t\t\t\tWORKORDERLINE WL, " + 
						"\t\t\t\tUNIQUEITEMFIXEDINFO INF " + 
						(!cancelWO ? ", UNIQUEITEMFLAG UF " : "") +
						"where UP.REPLACEMENTWORKORDERLINE_ID = WL.WORKORDERLINE_ID " + 
						"\t and WO.WORKORDER_ID = WL.WORKORDER_ID "+
						(workOrderLineID == -1 ? "and WO.WORKORDER_ID = ? " : "and WL.WORKORDERLINE_ID = ? " ) +  
						"\t and INF.UNIQUEITEM_ID = UP.UNIQUEITEM_ID " +
						(!cancelWO ? "and UF.UNIQUEITEM_ID = UP.UNIQUEITEM_ID " : "") +
						(!cancelWO ? "and UF.FLAG_ID = ? " : "") +
						(!cancelWO ? "and UF.STARTDATE =  ? " : "") +
						"order by INF.LASTISSUEDATE, INF.UNIQUEITEM_ID ";

			// The flag 4 markers are added only when cancelWO is false, and the binds below are
			// added on the same condition. Both must follow that one switch to stay aligned.
			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;
			// get valid items that need replacing, not more than quantity
			if (workOrderLineID > 0) {
				// from one workorderline
				stmt.setLong(idx++, workOrderLineID);
			} else {
				// all workorderlines from a workorder
				stmt.setLong(idx++, issuedByWorkOrderID);
			}
			if (!cancelWO) {
				stmt.setLong(idx++, autoReplacement.getID());
				stmt.setDate(idx++, ABSDateUtils.getABSMaxDate());
			}
			rs = stmt.executeQuery();
			int noOfItemsReplaced = 0;
			// A quantity of -1 means no limit. With quantity 2 and five matching rows, the two
			// items issued earliest are taken. The inventory IDs are kept in a set, so two items
			// on the same line give one entry.
			while (rs.next() && (quantity == -1 || noOfItemsReplaced < quantity)) {
				uniqueItemIDs.add(rs.getLong(1));
				wearerInventoryIDs.add(rs.getLong(2));
				noOfItemsReplaced++;
			}
			stmt.close();
			
			// Returning here avoids preparing a delete with an empty in-list.
			if (uniqueItemIDs.isEmpty()) {
				return wearerInventoryIDs;
			}
			
			// The flag ID binds at position 1 and the item IDs from position 2 on, so getParams
			// must produce exactly one marker per item.
			sqlStatement = "delete from UNIQUEITEMFLAG UF " +
						" where UF.FLAG_ID = ? " + 
						"\t\tand UF.UNIQUEITEM_ID in "
						+ " (" + getParams(uniqueItemIDs.size()) + ")";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, autoShowReplacementFlag.getID());
			for (int j = 0; j < uniqueItemIDs.size(); j++) {
				stmt.setLong(j + 2, uniqueItemIDs.get(j));
			}
			stmt.executeUpdate();
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return wearerInventoryIDs;
    }
    
    
    /**
     * Updates the start date of the replacement flag of the items replaced by the given replacement
     * workorder (line), increments the quantity to be returned on their wearer inventory and removes
     * the show before replacement flags when requested.
     * @param replacementWorkOrderLineID
     * @param replacementWorkOrderID
     * @param quantity (in case we don't scan all the items we don't replace them all)
     * @return number of processed items
     * @throws ServerArchipelException
     */
    public int updateUniqueItemFlagWhenReplaced(long replacementWorkOrderLineID, long replacementWorkOrderID, int quantity, 
							boolean inscan, int startRentFrom, Date startRentDate,
    						boolean detStartRentNotAtMomentOfGenerationWO, boolean removeUniqueItemFlagBeforeReplacement) throws ServerArchipelException {
		// Finds old items waiting to be replaced by the given work order or line that still carry
		// automatic flag 4. For each item, up to quantity of them, it may move that flag's start
		// date, move the automatic flag 32 start date too, and raise the wearer inventory's return
		// count. After the loop it may delete their automatic flag 20 rows. Rows are read in last
		// issue date order. The return value counts every row processed, including rows whose flag
		// date was left unchanged.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		PreparedStatement stmt2 = null;
		PreparedStatement stmt3 = null;

		// Without automatic flag 4 nothing can be matched, so the method returns 0 before running
		// any SQL.
		Flag autoReplacementFlag = getAutoFlag(4);
		if (autoReplacementFlag == null) {
			return 0;
		}

		Date currentDate = Date.valueOf(LocalDate.now()); // in order to make sure that changes of date time during runtime do not alter properties (e.g. crossing midnight)
		// One timestamp is captured for the whole call, so every row updated here carries the same
		// audit time.
		Timestamp currentTime = Timestamp.valueOf(LocalDateTime.now());
		// Keeps the caller's start-rent value. When the start rent is determined after generation
		// and a work order ID is given, startRentFrom is replaced by the value stored on that work
		// order. The start-date decision then uses the caller's original value, and every other
		// step uses the looked-up one.
		long startRentFromOrig= startRentFrom;
		if(detStartRentNotAtMomentOfGenerationWO && replacementWorkOrderID > 0) {
			startRentFrom = pdWorkOrder.getStartRentForWorkOrderID(replacementWorkOrderID);
		}
		// With the defaults, start rent from is 1, so the flag start date is updated. A value of
		// 0, 2 or 3 leaves it unchanged.
		boolean updateFlagStartDate = shouldUpdateFlagStartDateForReplace(detStartRentNotAtMomentOfGenerationWO? startRentFromOrig : startRentFrom);
		boolean  shouldBeRemoved = shouldRemoveFlagForReplace(startRentFrom, startRentDate, detStartRentNotAtMomentOfGenerationWO, removeUniqueItemFlagBeforeReplacement);
		// Automatic flag 32 is optional. When it is missing, only the flag 4 row is moved.
		Flag autoScannedDamagedFlag = getAutoFlag(32);
		int noOfItemsReplaced = 0;
		
		ArrayList<Long> arrayUIFlagsToBeRemoved = new ArrayList<Long>();
		
		try {
			// we are looking for the workorder that orders the replacement garments, so we can see which (old) garments need replacing
			String sqlStatement = "select UNIQUEITEMNONPOOL.UNIQUEITEM_ID, UNIQUEITEMNONPOOL.WEARERINVENTORY_ID, WORKORDER.ACTIVATEREPLACEMENTFLAG\n"+
			"from UNIQUEITEMNONPOOL, UNIQUEITEMFIXEDINFO, UNIQUEITEMFLAG, WORKORDERLINE, WORKORDER\n"+
			"where UNIQUEITEMNONPOOL.REPLACEMENTWORKORDERLINE_ID = WORKORDERLINE.WORKORDERLINE_ID\n"+
			"and WORKORDERLINE.WORKORDER_ID = WORKORDER.WORKORDER_ID\n"+
            (replacementWorkOrderLineID == -1 ? "and WORKORDER.WORKORDER_ID = ?\n" : "and WORKORDERLINE.WORKORDERLINE_ID = ?\n" );
			// For a garment issue, work orders pass when ACTIVATEREPLACEMENTFLAG is neither 1 nor
			// 3, or when it is 3 and the order's STARTRENTFROM equals the startRentFrom value
			// written into the text. With startRentFrom 1, an order with flag 3 and start rent 1
			// passes, and an order with flag 3 and start rent 2 is excluded.
			if (!inscan) {
				// garment issue
				sqlStatement +=
					"and ((WORKORDER.ACTIVATEREPLACEMENTFLAG <> 3\n" +
					"\t\t\t\tand WORKORDER.ACTIVATEREPLACEMENTFLAG <> 1\t\t\t) or " +
					"(WORKORDER.ACTIVATEREPLACEMENTFLAG = 3\n"+
					"\tand WORKORDER.STARTRENTFROM = "+ startRentFrom +") )\n";
			} else {
				// In the inscan case, orders are filtered only when the start rent is determined
				// later. The "not in (2, 3)" test is on the Java value, so it keeps or drops every
				// order with ACTIVATEREPLACEMENTFLAG 3 for the whole query at once.
				if(detStartRentNotAtMomentOfGenerationWO) {

				sqlStatement +=
				"and ((WORKORDER.ACTIVATEREPLACEMENTFLAG <> 3\n" +
				"\t\t\t\tand WORKORDER.ACTIVATEREPLACEMENTFLAG <> 1\t\t\t) or " +
				"(WORKORDER.ACTIVATEREPLACEMENTFLAG = 3 and\n"+
				startRentFrom + " not in (2, 3) ))\n";
				}
			}
			// When flags are removed before replacement, only rows whose start date equals the
			// bound maximum date match. Otherwise rows dated on or after the bound date match,
			// which includes waiting rows at the maximum date.
			sqlStatement +=
			"and UNIQUEITEMFIXEDINFO.UNIQUEITEM_ID = UNIQUEITEMNONPOOL.UNIQUEITEM_ID and\n"+
			"UNIQUEITEMFLAG.UNIQUEITEM_ID = UNIQUEITEMNONPOOL.UNIQUEITEM_ID and\n"+
			"UNIQUEITEMFLAG.FLAG_ID = ?\n" + // and the replacement flag exists
			"and UNIQUEITEMFLAG.STARTDATE "+(removeUniqueItemFlagBeforeReplacement? "= ?\n": " >= ?\n")+
			"order by UNIQUEITEMFIXEDINFO.LASTISSUEDATE, UNIQUEITEMFIXEDINFO.UNIQUEITEM_ID";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			if (replacementWorkOrderLineID != -1) {
				stmt.setLong(idx++, replacementWorkOrderLineID);
			} else {
				stmt.setLong(idx++, replacementWorkOrderID);
			}
			stmt.setLong(idx++, autoReplacementFlag.getID());
			// The bound date is the maximum date for the remove case, otherwise the start rent
			// date when it applies, otherwise today; example: det true with startRentFrom 4 binds
			// startRentDate.
			stmt.setDate(idx++, getUniqueItemFlagStartDateForReplace(startRentDate, detStartRentNotAtMomentOfGenerationWO && startRentFrom == 4, removeUniqueItemFlagBeforeReplacement));
			rs = stmt.executeQuery();
			
			// stmt2 is reused for both the flag 4 and the flag 32 updates. bindDataOnStatement
			// rebinds all five parameters on each use, so no value carries over between them.
			stmt2 = getStmtUpdateUniqueItemFlagForReplace(con);
			stmt3 = getStmtUpdateWearerInventoryForReplace(con);
			int resultUpdateDamagedFlag = 0;
			while (rs.next() && (quantity == -1 || noOfItemsReplaced < quantity)) { 
				long uniqueItemToBeReplacedID = rs.getLong(1);
				int activateReplacementFlag = rs.getInt(3);
				// Flag dates move for work orders with ACTIVATEREPLACEMENTFLAG 2, or whenever
				// updateFlagStartDate allows it.
				if (activateReplacementFlag == 2 || updateFlagStartDate) {				
					bindDataOnStatement(startRentFrom, startRentDate, detStartRentNotAtMomentOfGenerationWO, stmt2, autoReplacementFlag, currentDate,
										currentTime, uniqueItemToBeReplacedID, activateReplacementFlag);
					stmt2.execute();
					//remove if before replacement flag
					if(shouldBeRemoved) {
						// Removal is deferred and done with one delete after the loop, rather than
						// one delete per item.
						arrayUIFlagsToBeRemoved.add(uniqueItemToBeReplacedID);
					}
					//also update the start date of the scanned damaged flag
					if(autoScannedDamagedFlag != null) {
						bindDataOnStatement(startRentFrom, startRentDate, detStartRentNotAtMomentOfGenerationWO, stmt2, 
								autoScannedDamagedFlag, 	currentDate, currentTime, uniqueItemToBeReplacedID,
								activateReplacementFlag);
						// The row count tells activateReplacementFlagWhenReplace whether the item
						// had a flag 32 row to move. A positive count skips the inventory
						// increment.
						resultUpdateDamagedFlag = stmt2.executeUpdate();
					}
						
				}
				//increment the return nr on the wearerinventory
				activateReplacementFlagWhenReplace(stmt3, resultUpdateDamagedFlag, rs.getLong(2), activateReplacementFlag);
				// The counter rises for every row taken within the quantity limit, whether or not
				// a flag was updated.
				noOfItemsReplaced++;
			}
			// The helper returns early when automatic flag 20 is missing. It deletes only when
			// removal was requested, the list is not empty, and the RAREPLACEMENTAUTORETURN
			// setting is 0.
			deleteUniqueItemFlagWhenReplaced(arrayUIFlagsToBeRemoved, removeUniqueItemFlagBeforeReplacement); 
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
			DbUtils.close(stmt2);
			DbUtils.close(stmt3);
		}
		return noOfItemsReplaced;
    }

	/**
	 * Adds 1 to QTYTOBERETURNEDREPLACEMENT on each call, so running it twice for the same item
	 * would count that item twice.
	 */
	private PreparedStatement getStmtUpdateWearerInventoryForReplace(Connection con) throws SQLException {
	    String sqlStatement = "update WEARERINVENTORY set QTYTOBERETURNEDREPLACEMENT = QTYTOBERETURNEDREPLACEMENT + 1, TIMESTAMP = ?, SYSTEMUSER_ID = ?\n" +
	    		"where WEARERINVENTORY_ID = ?";
	    return con.prepareStatement(sqlStatement);
	}

	/**
	 * The parameter order is start date, timestamp, user, item, flag. bindDataOnStatement binds in
	 * exactly this order.
	 */
	private PreparedStatement getStmtUpdateUniqueItemFlagForReplace(Connection con) throws SQLException {
		String sqlStatement = "update UNIQUEITEMFLAG set STARTDATE = ?, TIMESTAMP = ?, SYSTEMUSER_ID = ?\n" + 
						"where UNIQUEITEM_ID = ? and FLAG_ID = ?";
		
		return con.prepareStatement(sqlStatement);
	}

	/**
	 * True only when removal was requested and startRentFrom is not 3, and in addition the start
	 * rent is not determined later, or startRentFrom is not 4, or the start rent date compares at
	 * or before today. Example: removal requested, determined later, startRentFrom 4, and a date
	 * after today gives false, so flag 20 stays.
	 */
	private boolean shouldRemoveFlagForReplace(int startRentFrom, Date startRentDate,
			boolean detStartRentNotAtMomentOfGenerationWO, boolean removeUniqueItemFlagBeforeReplacement) {
		return (removeUniqueItemFlagBeforeReplacement && ((!detStartRentNotAtMomentOfGenerationWO 
				|| startRentFrom != 4 || ABSDateUtils.compareSQLDates(startRentDate, Date.valueOf(LocalDate.now())) <= 0)
				&& startRentFrom != 3));
	}
	
	/**
	 * Returns true for any value other than 0, 2 or 3. For example, 1 and 4 both allow the start
	 * date update.
	 */
	private boolean shouldUpdateFlagStartDateForReplace(long startRentFromCalculated) {
		return ((startRentFromCalculated != 0 && startRentFromCalculated != 3
				 && startRentFromCalculated != 2));
	}

	/**
	 * The maximum date matches the "= ?" form of the select. Otherwise the select's ">= ?"
	 * compares with the start rent date or with today.
	 */
	private Date getUniqueItemFlagStartDateForReplace(Date startRentDate, boolean useStartRentDate, boolean removeUniqueItemFlagBeforeReplacement) {
		return removeUniqueItemFlagBeforeReplacement ? ABSDateUtils.getABSMaxDate() : (useStartRentDate ? startRentDate :Date.valueOf(LocalDate.now()));
	}

	/**
	 * Raises the return count unless the work order's ACTIVATEREPLACEMENTFLAG is 3 or the flag 32
	 * update touched a row.
	 */
	private void activateReplacementFlagWhenReplace(PreparedStatement stmt3, int resultUpdateDamagedFlag, long wearerInventoryID,
					int activateReplacementFlag) throws SQLException {
		if(activateReplacementFlag != 3 && resultUpdateDamagedFlag == 0) {
			stmt3.setTimestamp(1, Timestamp.valueOf(LocalDateTime.now()));
			stmt3.setLong(2, getSession().getSysUserProfile().getID());
			stmt3.setLong(3, wearerInventoryID);		
			stmt3.execute();
		}
	}

	/**
	 * The new start date is today for ACTIVATEREPLACEMENTFLAG 2. It is also today in the other
	 * cases, unless the start rent is determined later with startRentFrom 4, which gives the start
	 * rent date instead. The flag parameter receives whichever flag is being moved, flag 32 as
	 * well as flag 4.
	 */
	private void bindDataOnStatement(int startRentFrom, Date startRentDate, boolean detStartRentNotAtMomentOfGenerationWO, PreparedStatement statement, Flag autoReplacementFlag,
								Date currentDate, Timestamp currentTime, long uniqueItemToBeReplacedID, int activateReplacementFlag) throws SQLException {
		if (activateReplacementFlag == 2) {
			statement.setDate(1, currentDate);
		} else {
			if (detStartRentNotAtMomentOfGenerationWO && startRentFrom == 4) {
				statement.setDate(1, startRentDate);
			} else {
				statement.setDate(1, currentDate);
			}
		}
		statement.setTimestamp(2, currentTime);
		statement.setLong(3, getSession().getSysUserProfile().getID());
		statement.setLong(4, uniqueItemToBeReplacedID);
		statement.setLong(5, autoReplacementFlag.getID());
	}

	/**
	 * Deletes automatic flag 20 rows for the collected items in one statement, with the flag at
	 * position 1 and the item IDs from position 2 on. The RAREPLACEMENTAUTORETURN setting is read
	 * on every call.
	 */
	private void deleteUniqueItemFlagWhenReplaced(ArrayList<Long> arrayUIFlagsToBeRemoved, boolean removeUniqueItemFlagBeforeReplacement) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmtDelete = null;
		Flag autoShowReplacementFlag = getAutoFlag(20);
		if (autoShowReplacementFlag == null) {
			return;
		}
		try {
			if (removeUniqueItemFlagBeforeReplacement && !arrayUIFlagsToBeRemoved.isEmpty() 
											&& systemSettingsAndModulesMgr.getIntSettingValue("RAREPLACEMENTAUTORETURN") == 0) {
				String sqlStatementDelete = "delete from UNIQUEITEMFLAG UF\n" +
				"where UF.FLAG_ID = ?\n"+
				"and UF.UNIQUEITEM_ID in  ("+getParams(arrayUIFlagsToBeRemoved.size()) +")";
				stmtDelete = con.prepareStatement(sqlStatementDelete);
				
				stmtDelete.setLong(1, autoShowReplacementFlag.getID());
				for(int j = 0; j < arrayUIFlagsToBeRemoved.size(); j++) {
					stmtDelete.setLong(j+2, arrayUIFlagsToBeRemoved.get(j));
				}
				stmtDelete.executeUpdate();
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmtDelete);
		}
	}
	
	 /**
	  * Loads one item's flags for the web portal, limited to FLAG.FLAGTYPE 1 with
	  * USEINWEBAPPLICATION 'Y'. The description subselect comes before the item marker, and the
	  * code binds two language IDs ahead of the item ID. getCFsDescriptionSubSelectForWeb must
	  * therefore emit exactly two markers. If the query fails before the list is created, null is
	  * returned instead of an empty list.
	  */
	 public List<UniqueItemFlag> loadAllForWEB(long uiID, WebLanguagesDTO languages) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<UniqueItemFlag> al = null;
		try {
			String sqlStatement = "select UIF.FLAG_ID, UIF.STARTDATE, UIF.FREETEXTITEM, FLAG.CODE, " + 
					getCFsDescriptionSubSelectForWeb("UIF.FLAG_ID", "FLAG")+
					" ,(select min(selectable) from automaticflag where automaticflag.flag_id = FLAG.flag_id)\n"+
					"from UNIQUEITEMFLAG UIF, FLAG where UIF.UNIQUEITEM_ID = ? and " + 
					"UIF.FLAG_ID = FLAG.FLAG_ID and FLAG.FLAGTYPE = 1 and "+
					"FLAG.USEINWEBAPPLICATION = 'Y' " ;

			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, languages.getWebUserLanguageID());
			stmt.setLong(idx++, languages.getWebUserPlantLanguageID());	
			stmt.setLong(idx, uiID);		
			
			rs = stmt.executeQuery();
			
			// getFetchSize serves only as an initial capacity for the list; it is not the number
			// of rows.
			al = new ArrayList<UniqueItemFlag>(rs.getFetchSize());
			while(rs.next()) {
				UniqueItemFlag flag = new UniqueItemFlag(rs.getLong(1));
				flag.setStartDate(rs.getDate(2));
				flag.setFreeText(rs.getString(3));
				flag.setCode(rs.getString(4));
				String description = rs.getString(5);
				flag.addDescription(new DescriptionObject('X', null, description));
				// min(selectable) is null when the flag has no automaticflag row, so wasNull
				// separates manual flags from automatic ones. Among several rows, 'N' sorts before
				// 'Y', so a single 'N' marks the flag as not selectable.
				String selectable = rs.getString(6); //automatic flag selectable ?
				if(!rs.wasNull()) { //automatic flag
					flag.setAutoFlag(true);
					flag.setAutoNotSelectableFlag("N".equals(selectable));
				} else {
					flag.setAutoFlag(false);
					flag.setAutoNotSelectableFlag(false);
				}
				al.add(flag);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
		
	}

	public UniqueItemFlag getUniqueItemFlag(long uniqueItemID, long flagID) throws ServerArchipelException {
		return getUniqueItemFlag(uniqueItemID, flagID, true);
	}

	/**
	 * Returns null when no row exists or the query fails. With loadInfo false, only the flag ID is
	 * set. The select does not include treatmenttype_id, so the result never carries a treatment
	 * type.
	 */
	public UniqueItemFlag getUniqueItemFlag(long uniqueItemID, long flagID, boolean loadInfo) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
	    ResultSet rs = null;
	      try {
	        String sqlStatement = 
	          "select uniqueitem_id, flag_id, startdate, freetextitem, systemuser_id, timestamp " + 
	          " from UNIQUEITEMFLAG" + 
	          " where UNIQUEITEM_ID = ? and FLAG_ID = ? ";

	      stmt = con.prepareStatement(sqlStatement);
	      stmt.setLong(1, uniqueItemID);
	      stmt.setLong(2, flagID);
	      rs = stmt.executeQuery();
	      
	      // No matching row is a normal outcome and returns null without going through the
	      // exception handler.
	      if (!rs.next()) {
	    	   return null;
	    }
	      
	      UniqueItemFlag uif = new UniqueItemFlag(rs.getLong(2));
	      if(!loadInfo) {
	    	  return uif;
	      }
	      
	      // load uif flag info
		  try {
		    genericLoadInfo(uif, Flag.class);
		  } catch (ServerArchipelException sae) {
			ExceptionHandlerServer.handle(sae);
		  }
  	      
		  uif.setStartDate(rs.getDate(3));
		  uif.setFreeText(rs.getString(4));
		  uif.setSystemUserID(rs.getLong(5));
		  uif.setTimestamp(rs.getTimestamp(6));
  		  
		  return uif;
	      } catch (Exception e) {
	    	  ExceptionHandlerServer.handle(e);
	      } finally {
	        DbUtils.close(rs, stmt);
	      }
		return null;
	}

	
	 /** Activates the substitute flag (start date today) of the items replaced by the given
	  * substitute workorder (line), for at most quantity items (-1 = all items).
	 */
	public int activateUniqueItemFlagForSubstitute(long substituteWorkOrderID, long substituteWorkOrderLineID, int quantity) throws ServerArchipelException {
		// The quantity -1 path moves every waiting automatic flag 12 row in one update and returns
		// -1 rather than a count. The limited path reads the waiting items in last issue date
		// order and updates them one by one, returning the number activated. Without automatic
		// flag 12, 0 is returned.
		Connection con = Transaction.getConnection();
		String sqlStatement = null;
		
		PreparedStatement stmt = null;
		PreparedStatement stmt2 = null;
		PreparedStatement stmt3 = null;
		ResultSet rs = null;
		
		Flag autoSubstituteFlag = getAutoFlag(12);
		if (autoSubstituteFlag == null) {
			return 0;
		}
		int qtyActivated = 0;
		try {
			// A quantity of 0, or any negative value other than -1, skips the update loop and
			// returns 0.
			if (quantity == -1) { //  Quantity = -1  means we cant have limitation
				// The bind order is today, user, timestamp, then the work order or line ID inside
				// the exists subquery, and finally the flag ID and the maximum date that select
				// waiting rows.
				sqlStatement = 
					"update uniqueitemflag  set startdate = ?, systemuser_id = ?, timestamp = ? where exists " +
								"(select u.uniqueitem_id from uniqueitem u " +
								(substituteWorkOrderLineID == -1 ? ", workorder wo, workorderline wol " : "") +
					"where u.uniqueitem_id = uniqueitemflag.uniqueitem_id and " +
				(substituteWorkOrderLineID == -1 ? "u.substituteworkorderline_id = wol.workorderline_id and wol.workorder_id = wo.workorder_id and wo.workorder_id = ?) " : "u.substituteworkorderline_id = ? ) ")+
					" and flag_id = ?  and startdate = ? ";
				
				stmt = con.prepareStatement(sqlStatement);
				int line = 1;
				stmt.setDate(line++, Date.valueOf(LocalDate.now()));
				stmt.setLong(line++, getSession().getSysUserProfile().getID());
				stmt.setTimestamp(line++, Timestamp.valueOf(LocalDateTime.now()));
				if (substituteWorkOrderLineID == -1) {
					stmt.setLong(line++, substituteWorkOrderID);
				} else {
					stmt.setLong(line++, substituteWorkOrderLineID);
				}
				
				stmt.setLong(line++, autoSubstituteFlag.getID());
				stmt.setDate(line++, ABSDateUtils.getABSMaxDate());
				
				stmt.execute();
				return -1; //unlimited
			} 	
			
			sqlStatement = "select u.uniqueitem_id from uniqueitem u, uniqueitemflag uf, uniqueitemfixedinfo ui " +
										(substituteWorkOrderLineID == -1 ? ", workorder wo, workorderline wol " : "") +
						  "where u.uniqueitem_id = uf.uniqueitem_id and u.uniqueitem_id = ui.uniqueitem_id and uf.flag_id =  ?" + 
						  		" and uf.startdate = ? and u.substituteworkorderline_id =  "+ (substituteWorkOrderLineID == -1 ? " wol.workorderline_id " +
						  		"and wol.workorder_id = wo.workorder_id and wo.workorder_id = ? " : " ? ")+"order by ui.lastissuedate ";
			stmt2 = con.prepareStatement(sqlStatement);
			
			sqlStatement = "update uniqueitemflag  set startdate = ?, systemuser_id = ?, timestamp = ? where uniqueitem_id = ? and flag_id = ? ";
			stmt3 = con.prepareStatement(sqlStatement);
			
			int line = 1; 
			stmt2.setLong(line++, autoSubstituteFlag.getID());
			stmt2.setDate(line++, ABSDateUtils.getABSMaxDate());
			if (substituteWorkOrderLineID == -1) {
				stmt2.setLong(line++, substituteWorkOrderID);
			} else {
				stmt2.setLong(line++, substituteWorkOrderLineID);
			}
			rs = stmt2.executeQuery();
			
			long id = -1;
			// With quantity 3 and five waiting items, the three issued earliest are activated and
			// 3 is returned.
			while (rs.next() &&  qtyActivated < quantity) {
				id = rs.getLong(1);
			
				line = 1;
				stmt3.setDate(line++, Date.valueOf(LocalDate.now()));
				stmt3.setLong(line++, getSession().getSysUserProfile().getID());
				stmt3.setTimestamp(line++, Timestamp.valueOf(LocalDateTime.now()));
				stmt3.setLong(line++, id);
				stmt3.setLong(line++, autoSubstituteFlag.getID());
	
				stmt3.execute();
				
				qtyActivated++;
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(stmt);
				if (stmt2 != null ) stmt2.close();
				if (stmt3 != null ) stmt3.close();
				DbUtils.close(rs);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		return qtyActivated;
	}
	
	/**
	 * Handles one line only, with -1 meaning no limit. It activates automatic flag 12 rows whose
	 * start date truncates to the maximum date, earliest issue first, and returns how many were
	 * updated. TRUNC on both sides ignores any time part of the stored date.
	 */
	public int updateUniqueItemFlagWhenSubstitute(long workOrderLineID, int quantity) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
	    ResultSet rs = null;
		PreparedStatement stmt2 = null;
		
		Flag autoSubstituteFlag = getAutoFlag(12);
		if (autoSubstituteFlag == null) {
			return 0;
		}
		int noOfItems = 0;
	      try {
			String sqlStatement = "SELECT UNIQUEITEM.UNIQUEITEM_ID FROM UNIQUEITEM ,  UNIQUEITEMFIXEDINFO ," +
							"UNIQUEITEMFLAG WHERE UNIQUEITEM.SUBSTITUTEWORKORDERLINE_ID = ? AND  UNIQUEITEMFLAG." +
							"UNIQUEITEM_ID = UNIQUEITEM.UNIQUEITEM_ID AND  UNIQUEITEM.UNIQUEITEM_ID = UNIQUEITEMFIXEDINFO" +
							".UNIQUEITEM_ID AND  UNIQUEITEMFLAG.FLAG_ID = ? AND TRUNC(UNIQUEITEMFLAG.STARTDATE) = TRUNC(?) " +
							"ORDER BY UNIQUEITEMFIXEDINFO.LASTISSUEDATE ";
								
			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, workOrderLineID);
			stmt.setLong(2, autoSubstituteFlag.getID());
			stmt.setDate(3, ABSDateUtils.getABSMaxDate());
			
			rs = stmt.executeQuery();

			sqlStatement =  "UPDATE UNIQUEITEMFLAG SET STARTDATE = ?, TIMESTAMP = ?, SYSTEMUSER_ID = ?  WHERE UNIQUEITEM_ID = " +
							"? AND FLAG_ID = ?";

			stmt2 = con.prepareStatement(sqlStatement);
			while(rs.next() && (quantity == -1 || noOfItems < quantity)) {
				long uniqueItemToBeReplacedID = rs.getLong(1);
				stmt2.setDate(1, Date.valueOf(LocalDate.now()));
				stmt2.setTimestamp(2, Timestamp.valueOf(LocalDateTime.now()));
				stmt2.setLong(3, getSession().getSysUserProfile().getID());
				stmt2.setLong(4, uniqueItemToBeReplacedID);
				stmt2.setLong(5, autoSubstituteFlag.getID());
				stmt2.execute();
				noOfItems++;
			}
	      } catch (Exception e) {
	    	  ExceptionHandlerServer.handle(e);
	      } finally {
	        try {
				DbUtils.close(stmt);
				if (stmt2 != null ) stmt2.close();
				DbUtils.close(rs);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
	      }
		return noOfItems;
	}

	/**
	 * For each wearer inventory, inserts flagID starting on invoiceDate for every item of that
	 * inventory marked chargedforloss 'Y' that does not yet carry flagID. The not-exists test
	 * means running it again adds no second row. A null or empty list returns before any
	 * connection work.
	 */
	public void createUniqueItemFlagWhenMakeCOG(
		List<Long> wiList, long flagID, Date invoiceDate) throws ServerArchipelException {
		if(wiList == null || wiList.size() < 1){
			return;
		}
		
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			conn = Transaction.getConnection(); 
			String sqlInsert = 
				"insert into uniqueitemflag (uniqueitem_id, flag_id, startdate, systemuser_id, timestamp)  select uinp.uniqueitem_id, ?, ?, ?, ?  \tfrom uniqueitemnonpool uinp, uniqueitem ui  \twhere ui.uniqueitem_id = uinp.uniqueitem_id and          uinp.wearerinventory_id = ? and uinp.chargedforloss = 'Y' and          not exists (select uif.uniqueitem_id from uniqueitemflag uif  \t\t\t \t\t\t\t\t\t\twhere uif.uniqueitem_id = ui.uniqueitem_id and                            uif.flag_id = ?)";
			Iterator<Long> it = wiList.iterator(); 
			while(it.hasNext()){
				// A statement is prepared and closed per inventory ID. The finally block closes
				// the last one again if the loop stopped with an error.
				stmt = conn.prepareStatement(sqlInsert);
				long wiID = it.next();
				
				stmt.setLong(1, flagID);
				stmt.setDate(2, invoiceDate);
				stmt.setLong(3, getSession().getSysUserProfile().getID());
				stmt.setTimestamp(4, Timestamp.valueOf(LocalDateTime.now()));
				stmt.setLong(5, wiID);				
				stmt.setLong(6, flagID);
				
				stmt.executeUpdate();
				DbUtils.close(stmt);
			}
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
	 * Deletes one link row with the REMOVE statement. This direct call does not run
	 * actionsBeforeRemove, so the item's audit columns are left unchanged.
	 */
	public void removeUniqueItemFlag(long uniqueItemID, long uifID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			stmt = con.prepareStatement(REMOVE);
			stmt.setLong(1, uniqueItemID);
			stmt.setLong(2, uifID);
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
	 * Inserts flagID starting on invoiceDate for every item whose fixed info points at the
	 * loss-charge invoice line, skipping items that already carry it.
	 */
	public void createUniqueItemFlagWhenForReplacedItems(
			long lossChargeInvoiceLineID, long flagID, Date invoiceDate) throws ServerArchipelException {
			Connection conn = Transaction.getConnection();
			PreparedStatement stmt = null;
			try {
				conn = Transaction.getConnection(); 
				String sqlInsert = 
					"insert into uniqueitemflag (uniqueitem_id, flag_id, startdate, systemuser_id, timestamp)  select uifi.uniqueitem_id, ?, ?, ?, ?  \tfrom uniqueitemfixedinfo uifi  \twhere uifi.losschargeinvoiceline_id = ? and          not exists (select uif.uniqueitem_id from uniqueitemflag uif  \t\t\t \t\t\t\t\t\t\twhere uif.uniqueitem_id = uifi.uniqueitem_id and                            uif.flag_id = ?)";
				stmt = conn.prepareStatement(sqlInsert);
				
				stmt.setLong(1, flagID);
				stmt.setDate(2, invoiceDate);
				stmt.setLong(3, getSession().getSysUserProfile().getID());
				stmt.setTimestamp(4, Timestamp.valueOf(LocalDateTime.now()));
				stmt.setLong(5, lossChargeInvoiceLineID);
				stmt.setLong(6, flagID);
				
				stmt.executeUpdate();
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			} finally {
				DbUtils.close(stmt);
			}
		
	}
	
	/**
	 * Runs when a packing note is delivered. Each delivered item that was issued by a replacement
	 * work order for the same product, size and finishing method moves the waiting automatic flag
	 * 4 row of one old item to the delivery date and raises that inventory's return count. Fully
	 * covered old inventories are then deactivated, extra old items of completed lines get the
	 * same treatment, and automatic flag 20 is deleted from every processed old item.
	 */
	public void updateUniqueItemFlagReplacementOnDeliveryNoteProcessing(long packingNoteID, Date deliveryDate) throws ServerArchipelException {
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		PreparedStatement stmtFlag = null;
		PreparedStatement stmtWI = null;
		PreparedStatement stmtRemoveFlag = null;
		PreparedStatement stmtExtraReplacedItems = null;
		PreparedStatement stmtCheckIssuedItems = null;
		PreparedStatement stmtUpdateWearerInvDateInactive = null;
		PreparedStatement stmtVerifyReplacementOfEntireWI = null;  
		ResultSet rs = null;
		
		// Without automatic flag 4 there is nothing to activate, so the method returns before any
		// SQL.
		Flag autoReplacementFlag = getAutoFlag(4);
		if (autoReplacementFlag == null) {
			return;
		}
		
		// The status IDs are looked up by type and code in the session locale. They are bound as
		// values rather than inlined.
		long uiStatusInCirc = appServerCache.getStatusID("UI", "20", getSession().getLocale());
		long woCompletedID = appServerCache.getStatusID("WO", "30", getSession().getLocale());
		long woCancelledID = appServerCache.getStatusID("WO", "40", getSession().getLocale());
		
		try {
			// The flag update and the inventory increment are prepared once and rebound for every
			// processed item.
			stmtFlag = conn.prepareStatement("UPDATE UNIQUEITEMFLAG  " +
												"SET STARTDATE = ?, TIMESTAMP = ?, SYSTEMUSER_ID = ? " + 
												" WHERE UNIQUEITEM_ID = ? AND FLAG_ID = ?");
			stmtWI = conn.prepareStatement("UPDATE WEARERINVENTORY  " +
										"SET QTYTOBERETURNEDREPLACEMENT = QTYTOBERETURNEDREPLACEMENT + 1, " +
										"     TIMESTAMP = ?, SYSTEMUSER_ID = ? " +
										" WHERE WEARERINVENTORY_ID = ? ");
			
			// Returns circulation inventory minus quantity to be returned, for the old inventory
			// lines reached through the delivered item's issue history. Only lines still active
			// after the delivery date count. A value of 0 means every item in circulation there is
			// already due for return.
			stmtVerifyReplacementOfEntireWI = conn.prepareStatement("select "+
					" WI.CIRCINVENTORY " +
					" - WI.QTYTOBERETURNEDREPLACEMENT " + 
					" FROM WEARERINVENTORY WI " + 
					" WHERE WI.WEARERINVENTORY_ID in " + 
					"        (select wol.oldwearerinventory_id " +
					"           from workorder         wo, " + 
					"                issuehistory      ih, " + 
					"                uniqueitem        ui, " + 
					"                uniqueitemnonpool uinp, " + 
					"                workorderline     wol, " + 
					"                wearerinventory   wi2 " + 
					"         where wo.workorder_id = ih.workorder_id " + 
					"           and ih.uniqueitem_link_id = ui.uniqueitem_id " + 
					"           and (wo.status_id = ? or " + 
					"               (wo.status_id = ? and wol.quantityfilled > 0)) " + 
					"           and wo.activatereplacementflag = ? " + 
					"           and ui.uniqueitem_id = uinp.uniqueitem_id " + 
					"           and ui.uniqueitem_id = ? " + 
					"           and wol.workorder_id = wo.workorder_id " + 
					"           and wi2.wearerinventory_id = wol.oldwearerinventory_id " + 
					"           and wi2.dateinactive > ?) "); 
					
			// Uses the same subquery as the check above, with the same bind order after the three
			// set values, so the deactivated lines are exactly the ones that were checked.
			stmtUpdateWearerInvDateInactive = conn.prepareStatement("update wearerinventory wi " + 
					"   set wi.dateinactive = ?, wi.systemuser_id = ?, wi.timestamp = ? " + 
					" where wi.wearerinventory_id in " + 
					"       (select wol.oldwearerinventory_id " + 
					"          from workorder         wo, " + 
					"               issuehistory      ih, " + 
					"               uniqueitem        ui, " + 
					"               uniqueitemnonpool uinp, " + 
					"               workorderline     wol, " + 
					"               wearerinventory   wi2 " + 
					"         where wo.workorder_id = ih.workorder_id " + 
					"           and ih.uniqueitem_link_id = ui.uniqueitem_id " + 
					"           and (wo.status_id = ? or " + 
					"               (wo.status_id = ? and wol.quantityfilled > 0)) " + 
					"           and wo.activatereplacementflag = ? " + 
					"           and ui.uniqueitem_id = uinp.uniqueitem_id " + 
					"           and ui.uniqueitem_id = ? " + 
					"           and wol.workorder_id = wo.workorder_id " + 
					"           and wi2.wearerinventory_id = wol.oldwearerinventory_id " + 
					"           and wi2.dateinactive > ?) "); 
			
			// For every delivered item, lists the candidate old items of matching replacement
			// lines, each with its inventory, line and open quantity (ordered minus filled minus
			// cancelled). Rows are ordered by issued item and then by last issue date, so the
			// first row of each issued item is its oldest candidate.
			stmt = conn.prepareStatement("select " +
					" ds.uniqueitem_link_id, " +
					"replUINP.Uniqueitem_Id, " + 
          "replUINP.Wearerinventory_Id, " + 
					"replUIFI.Lastissuedate, " + 
					"replUINP.Replacementworkorderline_Id, " +
          "(replWOL.QUANTITYORDERED - replWOL.QUANTITYFILLED - replWOL.QUANTITYCANCELLED) " +
					"from deliveryscan        ds, " + 
					"uniqueitemfixedinfo issueUIFI, " + 
					"workorder           replWO, " +
					"reasoncode          rc, " +
					"workorderline       replWOL, " +
					"uniqueitemflag      replUIF, " + 
					"uniqueitemnonpool   replUINP, " + 
					"uniqueitemfixedinfo replUIFI " +
					"where ds.packingnote_id = ? " + 
					"and issueUIFI.Uniqueitem_Id = ds.uniqueitem_link_id " + 
					"and issueUIFI.Issuedbyworkorder_Id = replWO.Workorder_Id " +
          "and replWO.reasoncode_id = rc.reasoncode_id " +
          "and rc.inventorytrigger = ? " +
          "and replWO.activatereplacementflag = ? " +
          "and replWO.startrentfrom <= ? " +
          "and replWOL.Workorder_Id = replWO.Workorder_Id " +
          "and replWOL.Product_Link_Id = ds.product_link_id " +
          "and replWOL.Sizedefinition_Link_Id = ds.sizedefinition_link_id " +
          "and replWOL.Finishingmethod_Id = ds.finishingmethod_id " +
          "and replUINP.Replacementworkorderline_Id = replWOL.Workorderline_Id " +
          "and replUIF.Uniqueitem_Id = replUINP.Uniqueitem_Id " +
          "and replUIF.Flag_Id = ? " +
          "and replUIF.startdate = ? " +
          "and replUINP.Uniqueitem_Id = replUIFI.Uniqueitem_Id " +
          "order by ds.uniqueitem_link_id " + 
          ", replUIFI.Lastissuedate asc " ); 

			int i = 1;
			stmt.setLong(i++, packingNoteID);
			// Fixed codes are bound for the reason code inventory trigger, the work order's
			// activate replacement flag, and the upper limit on start rent from.
			stmt.setInt(i++, 6);
			stmt.setInt(i++, 3);
			stmt.setInt(i++, 2);
			stmt.setLong(i++, autoReplacementFlag.getID());
			// Only old items whose flag 4 row still holds the maximum date are candidates. The
			// same date object is reused later for the extra-items query.
			Date dt = ABSDateUtils.getABSMaxDate();
			stmt.setDate(i++, dt);
			
			rs = stmt.executeQuery();

			// Remembers the last issued item that consumed an old item, so later rows for that
			// same issued item are skipped.
			long prevIssueID = -1;
			long issuedID = -1;
			long replacedID = -1;
			long wiID = -1;
			// replaced items already processed
			ArrayList replacedIDs = new ArrayList();
			// completed replacement workorderlines
			ArrayList replWOLIDs = new ArrayList();
			Long id = null;
			while (rs.next()) {
				issuedID = rs.getLong(1);
				replacedID = rs.getLong(2); 
				wiID = rs.getLong(3);
				long replWOL = rs.getLong(5);
				// A line with an open quantity of 0 or less counts as completed. Each completed
				// line is stored once for the extra-items pass.
				boolean replWOLcompleted = rs.getInt(6) <= 0;
				Long wolID = replWOL;
				if (replWOLcompleted && !replWOLIDs.contains(wolID)) {
					replWOLIDs.add(wolID);	
				}
				
				if (prevIssueID != issuedID) {
					// it is possible that two or more issued items were replaced by the same replacement.
					// only need to process such replaced item once
					id = replacedID;
					// prevIssueID moves only when an old item is consumed. Example: issued A and B
					// both list old X then Y. A takes X. B's row for X is skipped, and B then
					// takes Y.
					if (!replacedIDs.contains(id)) {
						stmtFlag.setDate(1, deliveryDate);
						stmtFlag.setTimestamp(2, Timestamp.valueOf(LocalDateTime.now()));
						stmtFlag.setLong(3, getSession().getSysUserProfile().getID());
						stmtFlag.setLong(4, replacedID);
						stmtFlag.setLong(5, autoReplacementFlag.getID());
						stmtFlag.executeUpdate();
						
						stmtWI.setTimestamp(1, Timestamp.valueOf(LocalDateTime.now()));
						stmtWI.setLong(2, getSession().getSysUserProfile().getID());
						stmtWI.setLong(3, wiID);
						stmtWI.executeUpdate();
						replacedIDs.add(id);
						prevIssueID = issuedID;
					}
				}
				
				// check if the entire old wearer inventory has been replaced
				int index = 1;
				// This check runs for every row, processed or not, keyed by the issued item.
				stmtVerifyReplacementOfEntireWI.setLong(index++, woCompletedID);
				stmtVerifyReplacementOfEntireWI.setLong(index++, woCancelledID);
				stmtVerifyReplacementOfEntireWI.setInt(index++, 3);
				stmtVerifyReplacementOfEntireWI.setLong(index++, issuedID);
				stmtVerifyReplacementOfEntireWI.setDate(index++, deliveryDate);
				ResultSet rsWI = stmtVerifyReplacementOfEntireWI.executeQuery();
				
				// Only the first row is read. With circulation 3 and 3 to be returned, the value
				// is 0 and the old line gets the delivery date as its inactive date.
				if (rsWI.next() && rsWI.getInt(1) == 0) {
					// deactivate the old wearer inventory
					index = 1;
					stmtUpdateWearerInvDateInactive.setDate(index++, deliveryDate);
					stmtUpdateWearerInvDateInactive.setLong(index++, getSession().getSysUserProfile().getID());
					stmtUpdateWearerInvDateInactive.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
					stmtUpdateWearerInvDateInactive.setLong(index++, woCompletedID);
					stmtUpdateWearerInvDateInactive.setLong(index++, woCancelledID);
					stmtUpdateWearerInvDateInactive.setInt(index++, 3);
					stmtUpdateWearerInvDateInactive.setLong(index++, issuedID);
					stmtUpdateWearerInvDateInactive.setDate(index++, deliveryDate);
					stmtUpdateWearerInvDateInactive.executeUpdate();
				}
				// The result set is closed every iteration because the statement is executed again
				// for the next row.
				rsWI.close();
			}
      // process the extra replaced items of the completed replacement workorderlines
      if (!replWOLIDs.isEmpty()) {
        Iterator wolIt = replWOLIDs.iterator();
        // Counts items with status uiStatusInCirc, customerowned 'N' and freeextragarment other
        // than 'Y' on the wearer's other lines for the same product, size and finishing method,
        // then subtracts the line's ordered minus cancelled quantity. Example: 4 ordered, none
        // cancelled and 5 such items gives 1. A result of 0 or more sends the line's waiting old
        // items through the extra pass.
        String sqlCheckIssuedItems = "SELECT COUNT(A.UNIQUEITEM_ID)- MAX(WOL.QUANTITYORDERED - WOL.QUANTITYCANCELLED) " + 
          "  FROM WORKORDER         WO, " + 
          "       WORKORDERLINE     WOL, " + 
          "       WEARERINVENTORY   WI, " + 
          "       UNIQUEITEM        A, " + 
          "       UNIQUEITEMNONPOOL B " + 
          " WHERE WO.WORKORDER_ID = WOL.WORKORDER_ID " + 
          "   AND WOL.PRODUCT_LINK_ID = WI.PRODUCT_ID " + 
          "   AND WOL.SIZEDEFINITION_LINK_ID = WI.SIZEDEFINITION_ID " + 
          "   AND WOL.FINISHINGMETHOD_ID = WI.FINISHINGMETHOD_ID " + 
         "   AND WO.WEAREREMPLOYMENT_LINK_ID = WI.WEAREREMPLOYMENT_ID " + 
          "   AND WI.WEARERINVENTORY_ID <> WOL.OLDWEARERINVENTORY_ID " +
          "   and A.UNIQUEITEM_ID = B.UNIQUEITEM_ID " +
          "   AND B.WEARERINVENTORY_ID = WI.WEARERINVENTORY_ID " +  
          "   AND A.STATUS_ID = ? " +     
          "   AND A.CUSTOMEROWNED = ? " +
          "   AND B.FREEEXTRAGARMENT <> ? " +
          "   AND WOL.WORKORDERLINE_ID = ?";
        
        // Selects waiting flag 4 items of a completed line whose old inventory has maxinventory 0,
        // ordered by start date.
        stmtExtraReplacedItems = conn.prepareStatement("SELECT " +
          "  UINP.UNIQUEITEM_ID, WOL.OLDWEARERINVENTORY_ID, UF.STARTDATE, WOL.QUANTITYORDERED- WOL.QUANTITYCANCELLED QTY " + 
          "  FROM UNIQUEITEMNONPOOL UINP, " + 
          "       WORKORDERLINE     WOL, " + 
          "       WEARERINVENTORY   WI, " + 
          "       UNIQUEITEMFLAG    UF, FLAG F " + 
          " WHERE UINP.REPLACEMENTWORKORDERLINE_ID = WOL.WORKORDERLINE_ID " + 
          "   AND WI.WEARERINVENTORY_ID = WOL.OLDWEARERINVENTORY_ID " + 
          "   AND WI.MAXINVENTORY = 0 " + 
          "   AND WOL.QUANTITYORDERED - WOL.QUANTITYFILLED - WOL.QUANTITYCANCELLED = 0 " + 
          "   AND UINP.UNIQUEITEM_ID = UF.UNIQUEITEM_ID " + 
          "   AND UF.FLAG_ID  = F.FLAG_ID " + 
          "   AND F.FLAG_ID = ? " + 
          "   AND UF.STARTDATE = ? " +
          "   AND UINP.REPLACEMENTWORKORDERLINE_ID = ? ORDER BY UF.STARTDATE");
        
        stmtCheckIssuedItems = conn.prepareStatement(sqlCheckIssuedItems);  
          
        while (wolIt.hasNext()) {
          i = 1;
          long wolId = (Long) wolIt.next();
          stmtCheckIssuedItems.setLong(i++, uiStatusInCirc);
          stmtCheckIssuedItems.setString(i++, "N");
          stmtCheckIssuedItems.setString(i++, "Y");
          stmtCheckIssuedItems.setLong(i++, wolId);

          // The result set from the main query or the previous line is closed before rs is reused.
          DbUtils.close(rs);
          rs = stmtCheckIssuedItems.executeQuery();
          // An aggregate without GROUP BY returns exactly one row. When nothing joins, MAX is
          // NULL, the difference is NULL, and getInt reads it as 0, which passes the test below.
          rs.next();
          
          int noNotIssued = rs.getInt(1);
          i = 1;
          if (noNotIssued >= 0) {          
            stmtExtraReplacedItems.setLong(i++, autoReplacementFlag.getID());
            stmtExtraReplacedItems.setDate(i++, dt);
            stmtExtraReplacedItems.setLong(i++, wolId);
              
            rs = stmtExtraReplacedItems.executeQuery();
            while (rs .next()) {     
              replacedID = rs.getLong(1);
              wiID = rs.getLong(2);
              stmtFlag.setDate(1, deliveryDate);
              stmtFlag.setTimestamp(2, Timestamp.valueOf(LocalDateTime.now()));
              stmtFlag.setLong(3, getSession().getSysUserProfile().getID());
              stmtFlag.setLong(4, replacedID);
              stmtFlag.setLong(5, autoReplacementFlag.getID());
              stmtFlag.executeUpdate();
              
              stmtWI.setTimestamp(1, Timestamp.valueOf(LocalDateTime.now()));
              stmtWI.setLong(2, getSession().getSysUserProfile().getID());
              stmtWI.setLong(3, wiID);
              stmtWI.executeUpdate();
              // An old item processed in the first pass can be added again here, which only
              // repeats its ID in the delete list.
              replacedIDs.add(replacedID);            
            }            
          }
        }
      }

      // With no processed old items there is nothing to clear, so the flag 20 lookup and the
      // delete are skipped.
      if (replacedIDs.isEmpty()) {
				return;
			}
			
			// Despite its name, this variable holds automatic flag 20. Its rows are deleted from
			// the processed old items.
			Flag autoReplacement = getAutoFlag(20);
			if (autoReplacement == null) {
				return;
			}
			
			// prepareConditionsForSqlInSplitted supplies the condition for the number of IDs. The
			// loop binds them from position 2 on, after the flag ID.
			stmtRemoveFlag = conn.prepareStatement("delete\n" +
							"from uniqueitemflag uf\n"+
							"where uf.flag_id = ?\n" +
   		   		"and "+prepareConditionsForSqlInSplitted("uf.uniqueitem_id", replacedIDs.size()));
			
			stmtRemoveFlag.setLong(1, autoReplacement.getID());
        	for (int j = 0; j < replacedIDs.size(); j++) {
        		stmtRemoveFlag.setLong(j + 2, (Long) replacedIDs.get(j));
        	}
			stmtRemoveFlag.executeUpdate();
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
			DbUtils.close(stmtFlag);
			DbUtils.close(stmtWI);
			DbUtils.close(stmtRemoveFlag);
			DbUtils.close(stmtExtraReplacedItems);
			DbUtils.close(stmtCheckIssuedItems);
			DbUtils.close(stmtUpdateWearerInvDateInactive);
			DbUtils.close(stmtVerifyReplacementOfEntireWI);
		}
	}
	
	/**
	 * Puts the automatic flag 17 flag on a customer's personalized items of a product, finishing
	 * method and optional size. Existing rows get the new start date first, then items without the
	 * flag get a row, then matching non-unique items get the flag in their own columns. A size of
	 * -1 means any size; the builder and the binder both skip the size marker then, which keeps
	 * positions aligned.
	 */
	public void createOrUpdateUniqueItemFlagForPLPC(
		long customerID, long productID, long sizeDefinitionID, 
		long finishingMethodID, Date flagStartDate) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			// automatic flag: product customer end
			long productCustomerEndFlagId = pdAutomaticFlag.getFlagID_LinkedToAutomaticFlag(17L);
			String strStatement = " update UNIQUEITEMFLAG " +
								  "                     set STARTDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
								  "                   where UNIQUEITEM_ID in (" + 
										builSqlQueryUniqueItemFlagUpdatePlpc(false, false, sizeDefinitionID) + ")" + 
								  "                     and FLAG_ID = ?";
			stmt = con.prepareStatement(strStatement);
			int idx = 1;
			stmt.setDate(idx++, flagStartDate);
			stmt.setLong(idx++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
			// With a size given, the update binds nine values: start date, user, now, then flag,
			// customer, product, size and finishing method from the binder, and finally the outer
			// FLAG_ID. The binder returns the next free index, which receives the last one.
			idx = setParamSqlQueryUniqueItemFlagUpdatePlpc(stmt, idx, false, false, customerID, productID, sizeDefinitionID, 
														   finishingMethodID, productCustomerEndFlagId, null);
			stmt.setLong(idx++, productCustomerEndFlagId);
			stmt.executeUpdate();
			DbUtils.close(stmt);
						
			// For the insert, the select-list markers (flag, date, user, timestamp) come before
			// the where markers, and the not-exists flag comes last. The binder follows that order
			// when insertFlag is true.
			strStatement = "insert into UNIQUEITEMFLAG (UNIQUEITEM_ID, FLAG_ID, STARTDATE, SYSTEMUSER_ID, TIMESTAMP)" +
						   builSqlQueryUniqueItemFlagUpdatePlpc(true, false, sizeDefinitionID);
			stmt = con.prepareStatement(strStatement);
			setParamSqlQueryUniqueItemFlagUpdatePlpc(stmt, 1, true, false, customerID, productID, sizeDefinitionID,
													 finishingMethodID, productCustomerEndFlagId, flagStartDate);
			stmt.executeUpdate();
			DbUtils.close(stmt);
			
			// The non-unique item's FLAG_ID column is overwritten no matter which flag it held
			// before.
			strStatement = "update NONUNIQUEITEM " +
						   "             set FLAG_ID = ?, FLAGSTARTDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
						   "           where NONUNIQUEITEM_ID in (" + 
									builSqlQueryNonUniqueItemFlagUpdatePlpc(sizeDefinitionID) + ")";
			stmt = con.prepareStatement(strStatement);
			idx = 1;
			stmt.setLong(idx++, productCustomerEndFlagId);
			stmt.setDate(idx++, flagStartDate);
			stmt.setLong(idx++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
			setParamSqlQueryNonUniqueItemFlagUpdatePlpc(stmt, idx, customerID, productID, sizeDefinitionID, finishingMethodID);
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}	
	}
	
	/**
	 * Deletes the automatic flag 17 rows for the same scope; the subquery needs no flag join
	 * because the outer FLAG_ID already restricts it. On non-unique items the flag columns are
	 * cleared only where FLAG_ID is that flag, so another flag set there stays.
	 */
	public void removeUniqueItemFlagForPLPC(
		long customerID, long productID, long sizeDefinitionID, long finishingMethodID) 
		throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {			
			// automatic flag: product customer end
			long productCustomerEndFlagId = pdAutomaticFlag.getFlagID_LinkedToAutomaticFlag(17L);
			String strStatement = " delete UNIQUEITEMFLAG " +
								  "                   where UNIQUEITEM_ID in (" + 
											builSqlQueryUniqueItemFlagUpdatePlpc(false, true, sizeDefinitionID) + ")" + 
								  "                     and FLAG_ID = ?";
			stmt = con.prepareStatement(strStatement);
			int idx = 1;
			idx = setParamSqlQueryUniqueItemFlagUpdatePlpc(stmt, idx, false, true, customerID, productID, sizeDefinitionID, 
					 									   finishingMethodID, productCustomerEndFlagId, null);
			stmt.setLong(idx++, productCustomerEndFlagId);
			stmt.executeUpdate();			
			DbUtils.close(stmt);
			
			strStatement = "update NONUNIQUEITEM " +
			   "             set FLAG_ID = null, FLAGSTARTDATE = null, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
			   "           where NONUNIQUEITEM_ID in (" + 
							builSqlQueryNonUniqueItemFlagUpdatePlpc(sizeDefinitionID) + ")" +
			   "             and FLAG_ID = ?";
			stmt = con.prepareStatement(strStatement);
			idx = 1;
			stmt.setLong(idx++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
			idx = setParamSqlQueryNonUniqueItemFlagUpdatePlpc(stmt, idx, customerID, productID, sizeDefinitionID, finishingMethodID);
			stmt.setLong(idx++, productCustomerEndFlagId);
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}	
	}
	
	/**
	 * Produces three shapes. With insertFlag it selects the item ID plus four markers and adds a
	 * not-exists test. With neither switch it joins the existing flag rows through a marker. With
	 * deleteFlag it selects only the item ID.
	 */
	private String builSqlQueryUniqueItemFlagUpdatePlpc(boolean insertFlag, boolean deleteFlag, long sizeDefinitionID) {
		return (insertFlag ? "        select UI.UNIQUEITEM_ID, ?, ?, ?, ?" :
						 	         "select UI.UNIQUEITEM_ID") +
				 "                               from WEARER W " +
				 "                               join WEAREREMPLOYMENT WE on WE.WEARER_ID = W.WEARER_ID " +
				 "                               join UNIQUEITEMNONPOOL UINP on UINP.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID " +
				 "                               join UNIQUEITEM UI on UI.UNIQUEITEM_ID = UINP.UNIQUEITEM_ID" +
	             (!insertFlag && !deleteFlag ? " join UNIQUEITEMFLAG UIF on UIF.UNIQUEITEM_ID = UINP.UNIQUEITEM_ID and UIF.FLAG_ID = ?" : "") + 
				 "                              where W.CUSTOMER_ID = ? " +
				 "                                and UI.PRODUCT_ID = ?" + 
				 								   (sizeDefinitionID != -1 ? " and UI.SIZEDEFINITION_ID = ?" : "") +
				 "                                and UI.FINISHINGMETHOD_ID = ?" +
				 							       (insertFlag ? " and not exists(select UIF.UNIQUEITEM_ID" + 
				 							    						    "                                                from UNIQUEITEMFLAG UIF " + 
				 							    						    "                                               where UIF.UNIQUEITEM_ID = UI.UNIQUEITEM_ID  " + 
				 							    						    "                                                 and UIF.FLAG_ID = ?)" : "");
	}

	/**
	 * Binds in the same order the builder emits its markers and returns the next free index, so
	 * callers can bind further values after it.
	 */
	private int setParamSqlQueryUniqueItemFlagUpdatePlpc(
		PreparedStatement stmt, int idx, boolean insertFlag, boolean deleteFlag, long customerID, 
		long productID, long sizeDefinitionID, long finishingMethodID, long flagId, Date flagStartDate) 
		throws SQLException {
		if (insertFlag) {
			stmt.setLong(idx++, flagId);
			stmt.setDate(idx++, flagStartDate);
			stmt.setLong(idx++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		}
		if (!insertFlag && !deleteFlag) {
			stmt.setLong(idx++, flagId);
		}
		stmt.setLong(idx++, customerID);
		stmt.setLong(idx++, productID);
		if (sizeDefinitionID != -1) {
			stmt.setLong(idx++, sizeDefinitionID);
		}
		stmt.setLong(idx++, finishingMethodID);
		if (insertFlag) {
			stmt.setLong(idx++, flagId);
		}
		return idx;
	}

	/**
	 * The size condition is present only when sizeDefinitionID is not -1, the same rule
	 * setParamSqlQueryNonUniqueItemFlagUpdatePlpc follows when binding.
	 */
	private String builSqlQueryNonUniqueItemFlagUpdatePlpc(long sizeDefinitionID) {
		return "                 select NUI.NONUNIQUEITEM_ID " +
		   "                      from NONUNIQUEITEM NUI " +
		   "                      join WEARERINVENTORY WI on WI.WEARERINVENTORY_ID = NUI.WEARERINVENTORY_ID " +
		   "                      join WEAREREMPLOYMENT WE on WE.WEAREREMPLOYMENT_ID = WI.WEAREREMPLOYMENT_ID " +
		   "                      join WEARER W on W.WEARER_ID = WE.WEARER_ID " +
		   "                     where W.CUSTOMER_ID = ? " +
		   "                       and WI.PRODUCT_ID = ?" +	  
		   									(sizeDefinitionID != -1 ? " and WI.SIZEDEFINITION_ID = ?" : "") +
		   "                       and WI.FINISHINGMETHOD_ID = ?";
	}
	
	private int setParamSqlQueryNonUniqueItemFlagUpdatePlpc(
		PreparedStatement stmt, int idx, long customerID, long productID, 
		long sizeDefinitionID, long finishingMethodID) throws SQLException {
		stmt.setLong(idx++, customerID);
		stmt.setLong(idx++, productID);
		if (sizeDefinitionID != -1) {
			stmt.setLong(idx++, sizeDefinitionID);
		}
		stmt.setLong(idx++, finishingMethodID);
		return idx;
	}
	
	/**
	 * Applies the automatic flag 18 flag to every wearer of the customer, since -1 means no wearer
	 * filter.
	 */
	public void createOrUpdateUniqueItemFlag(
		long customer_ID, Date flagStartDate) throws ServerArchipelException {
		// automatic flag: customer end
		long flag_id = pdAutomaticFlag.getFlagID_LinkedToAutomaticFlag(18L);
		createOrUpdateUniqueItemFlag(customer_ID, -1, flag_id, flagStartDate);
	}
	
	public void createOrUpdateUniqueItemFlag(
		long customer_ID, long wearer_id, long flag_id, Date flagStartDate) throws ServerArchipelException {
		createOrUpdateUniqueItemFlag(customer_ID, wearer_id, flag_id, flagStartDate, null);
	}
	
	public void createOrUpdateUniqueItemFlag(long customer_ID, long wearer_id, long flag_id, Date flagStartDate, String freeText) throws ServerArchipelException {
		createOrUpdateUniqueItemFlag(customer_ID, wearer_id, flag_id, flagStartDate, freeText, null);
	}
	
	/**
	 * Update-then-insert over a customer's personalized items, optionally narrowed to one wearer
	 * (wearer_id not -1) and to a list of employment IDs, which must be Long values. Existing rows
	 * of flag_id get the new start date and free text, and items without it get a new row. Unlike
	 * most methods here, it commits itself: after the update if rows changed, and again after the
	 * insert. It rolls back on error.
	 */
	public void createOrUpdateUniqueItemFlag(long customer_ID, long wearer_id, long flag_id, Date flagStartDate, String freeText, ArrayList changedEmployments) throws ServerArchipelException {
		// A flag_id of -1 is logged and rejected before any SQL runs.
		if (flag_id == -1) {
			logger.error("createOrUpdateUniqueItemFlag called with a wrong flag_id: " + flag_id);
			return;
		}
		
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			int rows = 0;
			stmt =
			 conn.prepareStatement(
				" UPDATE UNIQUEITEMFLAG" + 
				" SET STARTDATE = ?, TIMESTAMP = ? , SYSTEMUSER_ID = ? , FREETEXTITEM = ? " + 
				"  WHERE UNIQUEITEM_ID in (select ui.uniqueitem_id " + 
										  "     from wearer w, weareremployment we, uniqueitemnonpool ui, uniqueitemflag uif "+ 
										  "      where w.customer_id  = ? and w.wearer_id = we.wearer_id and "+
										      (changedEmployments != null ? "we.weareremployment_id in (" + getParams(changedEmployments.size()) + ") and " : "") + 
										  " we.weareremployment_id = ui.weareremployment_id  and "+
											(wearer_id != -1 ? " w.wearer_id = ? and " : " ")	+ 
 										  "           ui.uniqueitem_id = uif.uniqueitem_id and uif.flag_id = ? ) "+
				"           and flag_id = ? ");
						
			int idx = 1;			
			stmt.setDate(idx++, flagStartDate);
			stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(idx++, getSession().getSysUserProfile().getID());
			// The free text is always bound, so a null freeText clears the text of existing rows.
			stmt.setString(idx++, freeText); 
			stmt.setLong(idx++, customer_ID);
			if (changedEmployments != null) {
				for (int i=0; i<changedEmployments.size(); i++) {
					stmt.setLong(idx++, ((Long)changedEmployments.get(i)).longValue());
				}			
			}
			if (wearer_id != -1) {
				stmt.setLong(idx++, wearer_id);
			}
			stmt.setLong(idx++, flag_id);
			stmt.setLong(idx++, flag_id);
			
			rows = stmt.executeUpdate();
		
			if (rows > 0) {	//only commit here if a row was updated
				Transaction.commit();
			}
			DbUtils.close(stmt);
			stmt =
			 conn.prepareStatement(
				
			"insert into uniqueitemflag (uniqueitem_id, flag_id, startdate, systemuser_id, timestamp, freetextitem) "+
           "   select ui.uniqueitem_id, ?, ?, ?, ?, ? "+
 	        " from wearer w, weareremployment we, uniqueitemnonpool ui "+
 	       " where w.customer_id  = ? and w.wearer_id = we.wearer_id and "+
 	       (changedEmployments != null ? "we.weareremployment_id in (" + getParams(changedEmployments.size()) + ") and " : "") + 
 	       " we.weareremployment_id = ui.weareremployment_id  and "+
 	       (wearer_id != -1 ? " w.wearer_id = ? and " : " ")	+ 
 	       "     not exists(select uif.uniqueitem_id  "+
 	       "from uniqueitemflag uif  "+
 	       "      where ui.uniqueitem_id = uif.uniqueitem_id and uif.flag_id = ? )");
						
			idx = 1;
			stmt.setLong(idx++, flag_id);
			stmt.setDate(idx++, flagStartDate);
			stmt.setLong(idx++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setString(idx++, freeText);
			stmt.setLong(idx++, customer_ID);
			if (changedEmployments != null) {
				for (int i=0; i<changedEmployments.size(); i++) {
					stmt.setLong(idx++, ((Long)changedEmployments.get(i)).longValue());
				}			
			}			
			if (wearer_id != -1) {
				stmt.setLong(idx++, wearer_id);
			}
			stmt.setLong(idx++, flag_id);
			
			rows = stmt.executeUpdate();					

			Transaction.commit();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			Transaction.rollback();
		} finally {
			DbUtils.close(stmt);
		}	
	}
	
	/**
	 * Deletes the automatic flag 18 rows of every personalized item belonging to the customer's
	 * wearers.
	 */
	public void removeUniqueItemFlag(long customer_ID) throws ServerArchipelException {
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			// automatic flag: customer end
			long flagId = pdAutomaticFlag.getFlagID_LinkedToAutomaticFlag(18L);
			stmt = conn.prepareStatement(
				"delete from uniqueitemflag WHERE UNIQUEITEM_ID in (select ui.uniqueitem_id " +
										 "          from wearer w, weareremployment we, uniqueitemnonpool ui, uniqueitemflag uif " +
										 "         where w.customer_id  = ? and w.wearer_id = we.wearer_id and " +
										 "                   we.weareremployment_id = ui.weareremployment_id  and " +
										 "                   ui.uniqueitem_id = uif.uniqueitem_id and uif.flag_id = ? ) "+
										 "                   and flag_id = ? ");
			stmt.setLong(1, customer_ID);
			stmt.setLong(2, flagId);
			stmt.setLong(3, flagId);
			stmt.executeUpdate();										 				
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * Writes the start date and free text held on the object to its row, found by item and flag
	 * ID. A row count of 0 raises an SQLException, which the catch below passes to
	 * ExceptionHandlerServer.
	 */
	public void updateUniqueItemFlagForWS(UniqueItemFlag uif) throws ServerArchipelException {
		Connection conn = Transaction.getConnection();
		PreparedStatement stmtFlag = null;
		
		try {
			stmtFlag = conn.prepareStatement(
									"UPDATE UNIQUEITEMFLAG  " +
									"SET STARTDATE = ?, TIMESTAMP = ?, SYSTEMUSER_ID = ?, FREETEXTITEM = ? " + 
									" WHERE UNIQUEITEM_ID = ? AND FLAG_ID = ?");
			
			stmtFlag.setDate(1, uif.getStartDate());
			stmtFlag.setTimestamp(2, Timestamp.valueOf(LocalDateTime.now()));
			stmtFlag.setLong(3, getSession().getSysUserProfile().getID());
			stmtFlag.setString(4, uif.getFreeText());
			stmtFlag.setLong(5, uif.getUniqueItemID());
			stmtFlag.setLong(6, uif.getID());
			
			stmtFlag.executeUpdate();
			
			int rows = stmtFlag.executeUpdate();
			if (rows == 0) {
				throw new SQLException("", "", 1403);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				if (stmtFlag != null) {
					stmtFlag.close();
				}
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}
	
	/**
	 * Deletes the row for one item and one flag and logs the count at debug level, so a count of 0
	 * is visible in the log but raises no error.
	 */
	public void removeUniqueItemFlagForFlag(long uniqueItemId, long flagId) throws ServerArchipelException {
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			
			stmt = conn.prepareStatement(
				"delete uniqueitemflag ui\n"+
				"where ui.uniqueitem_id = ? \n"+
				"and ui.flag_id = ? ");
			stmt.setLong(1, uniqueItemId);										 				
			stmt.setLong(2, flagId);
			int rows = stmt.executeUpdate();
			logger.debug("deleted " + rows + "from  UNIQUEITEMFLAG ( having flagId = " + flagId + " ) ");
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
		
	}

	
	/**
	 * Returns one TreatmentType per distinct treatment type on the item's flags. Each holds only
	 * its ID, and rows without a treatment type are left out.
	 */
	public ArrayList getAllTreatmentTypesForUniqueItem(long uniqueItemID) throws ServerArchipelException {
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList treatmentTypes = new ArrayList();
		TreatmentType tt = null;
		try {
			stmt = conn.prepareStatement(
				"select distinct treatmenttype_id " +
				"from uniqueitemflag where uniqueitem_id = " + uniqueItemID + " and " +
				"treatmenttype_id is not null");
			rs = stmt.executeQuery();
			while (rs.next()) {
				tt = new TreatmentType(rs.getLong(1));
				treatmentTypes.add(tt);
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
		return treatmentTypes;
	}
	
	/**
	 * The IDs must be Long values. They are joined with commas into the in-list, so IDs 3 and 5
	 * give "treatmenttype_id in (3,5)". A null or empty list returns without running SQL.
	 */
	public void removeForTreatmentTypeIDs(long uniqueItemID, ArrayList toBeRemoved) throws ServerArchipelException {
		if (toBeRemoved == null || toBeRemoved.isEmpty()) {
			return;
		}
		StringBuffer str = new StringBuffer();
		int j = toBeRemoved.size();
		for (int i=0; i<j; i++) {
			str.append(((Long)toBeRemoved.get(i)).longValue());
			if (i < j-1) 
				str.append(",");
		}
		PreparedStatement stmt = null;
		
		try {
			Connection conn = Transaction.getConnection();
			stmt = conn.prepareStatement(
				"delete from uniqueitemflag where uniqueitem_id = " + uniqueItemID + " and " + 
				"treatmenttype_id in (" + str.toString() + ")");
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
				 		
	}
	
    /**
     * Deletes the item's flags whose remove option is 'Y' for the OutScan dialog. The plant option
     * for the session's plant takes precedence; nvl falls back to the general flagoptions row only
     * when the plant value is null or missing. Example: a plant value of 'N' keeps the flag even
     * when the general option is 'Y'. Each subselect must return at most one row per flag.
     */
    public void deleteUPUCRemovableFlags(long uniqueItemID) throws ServerArchipelException {
       Connection con = Transaction.getConnection();
       PreparedStatement stmt = null;
       try {
          String sqlString = "delete from uniqueitemflag uif\n" +
                " where uif.uniqueitem_id = ?\n" +
                "   and 'Y' = upper(nvl((select pfo.remove\n" +
                "                         from plantflagoptions pfo, dialogs d\n" +
                "                        where pfo.plant_id = ?\n" +
                "                          and pfo.dialog_id = d.dialog_id\n" +
                "                          and upper(d.code) = upper(?)\n" +
                "                          and pfo.flag_id = uif.flag_id),\n" +
                "                       \n" +
                "                       (select fo.remove\n" +
                "                          from flagoptions fo, dialogs d\n" +
                "                         where fo.remove = 'Y'\n" +
                "                           and fo.dialog_id = d.dialog_id\n" +
                "                           and upper(d.code) = upper(?)\n" +
                "                           and fo.flag_id = uif.flag_id)))";
          
          stmt = con.prepareStatement(sqlString);
          
          int index = 1;
          stmt.setLong(index++, uniqueItemID);
          stmt.setLong(index++, getSession().getCurrentBusinessUnit().getPlant().getID());
          stmt.setString(index++, "OutScan");
          stmt.setString(index++, "OutScan");
          
          stmt.executeUpdate();
          
       } catch (Exception ex) {
          ExceptionHandlerServer.handle(ex);
       } finally {
          DbUtils.close(stmt);
       }
    }
	
	 /**
	  * Returns the free text of the item's automatic flag 4 row dated after today, but only when
	  * the item has no automatic flag 20 row at all. Waiting rows at the maximum date also count
	  * as after today. Null comes back when either flag is not configured, nothing matches, or the
	  * query fails.
	  */
	 public String getFreeTextReplacementFlagFutureDate(long uiID) throws ServerArchipelException {
	      Connection con = Transaction.getConnection();
	      PreparedStatement stmt = null;
	      ResultSet rs = null;
	     
	      Flag autoShowReplacementFlag = getAutoFlag(4);
			if (autoShowReplacementFlag == null) {
				return null;
			}
			
			Flag autoShowBeforeReplacementFlag = getAutoFlag(20);
			if (autoShowBeforeReplacementFlag == null) {
				return null;
			}
			
			// Today is fixed before the query so the comparison uses a single date value.
			Date today = Date.valueOf(LocalDate.now());
			
	      try {
	        String sqlStatement = " select uf.freetextitem " +
				                "\nfrom uniqueitemflag uf" +
				                "\nwhere uf.uniqueitem_id = ? " +
					            "\nand uf.flag_id = ? and uf.startdate > ? and not exists (select 1 from uniqueitemflag uflag where uflag.uniqueitem_id = uf.uniqueitem_id " +
				                " and uflag.flag_id = ?)";
	        stmt = con.prepareStatement(sqlStatement);
	        stmt.setLong(1, uiID);
	        stmt.setLong(2, autoShowReplacementFlag.getID());
	        stmt.setDate(3, today);
	        stmt.setLong(4, autoShowBeforeReplacementFlag.getID());
	        
	        rs = stmt.executeQuery();
	        if (!rs.next()) {
	          return null;
	        }
	        return rs.getString(1);
	      } catch (Exception e) {
	    	 ExceptionHandlerServer.handle(e);
	      } finally {
	          DbUtils.close(rs, stmt);
	      }
	      return null;
	}
	
	/**
	 * Lists an item's repair pointers ordered by sequence number and then repair type code. The
	 * description subselect inlines the session language ID. The item ID is taken from the
	 * uniqueItemID condition and must be a Long; without that condition, -1 is bound.
	 */
	public ArrayList<RepairPointerInfo> getAllRepairPointers(SelectionCriteria selections) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<RepairPointerInfo> allRepairPointer = new ArrayList<RepairPointerInfo>();
		try {
			String sqlStatement = "select rp.front," +
                    "        rt.repairtype_id," + 
                    "        rt.code," +
                    "        rp.sequencenumber, " +
					getCFsDescriptionSubSelect("rt.repairtype_id", "repairtype", "" +
							getSession().getCurrentLanguage().getID()) + 
                    "  from repairpointer rp, repairtype rt" +
                    "  where rp.uniqueitem_id = ?" +
                    "    and rp.repairtype_id = rt.repairtype_id" +
                    "  order by rp.sequencenumber, rt.code";
			stmt = con.prepareStatement(sqlStatement);
			
			long uniqueItemId = -1;
			SelectionCriteria.ConditionObject co = selections.getConditionForField("uniqueItemID");
			if (co != null) {
				uniqueItemId = (Long)co.getValue();
			}
			
			stmt.setLong(1, uniqueItemId);		 
			rs = stmt.executeQuery();
			while (rs.next()) {
				int index = 1;
				RepairPointerInfo repairPointer = new RepairPointerInfo();
				repairPointer.setFront("Y".equals(rs.getString(index++)));
				repairPointer.setRepairType(new RepairType(rs.getLong(index++)));
				repairPointer.getRepairType().setCode(rs.getString(index++));
				repairPointer.setSequence(rs.getInt(index++));
				// The description is stored in the session's current language. genericLoadInfo
				// then completes the repair type from its own data.
				repairPointer.getRepairType().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(index++)));
				genericLoadInfo(repairPointer.getRepairType());
				allRepairPointer.add(repairPointer);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return allRepairPointer;		
	}
	
	/**
	 * True when any flag on the item is linked to the given automatic flag number. False when
	 * there is none, or when the query fails.
	 */
	public boolean existsAutomaticFlagForUnique(int automaticFlag, long uniqueItem_ID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select af.flag_id\n" +
					"  from uniqueitemflag uiqf, flag f, automaticflag af \n"+
					" where uiqf.flag_id = f.flag_id \n"+
					"   and af.flag_id = f.flag_id \n"+
					"   and af.automaticflag_id =? \n"+ 
		            "   and uiqf.uniqueitem_id = ? ";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setInt(1, automaticFlag);
			stmt.setLong(2, uniqueItem_ID);
						
			rs = stmt.executeQuery();
			return rs.next();
				   
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		return false;
	}
	
     /**
      * Removes the given flag from all items of the wearer inventory.
      * @throws ServerArchipelException
      */
	public void removeUniqueItemFlagsForWearerInv(long wearerInventoryId, long flagId) throws ServerArchipelException {
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			stmt = conn.prepareStatement(
				"delete from UNIQUEITEMFLAG UF\n"+
				"where UF.UNIQUEITEM_ID in\n"+
				  "(select UI.UNIQUEITEM_ID from UNIQUEITEM UI, UNIQUEITEMNONPOOL UINP\n" + 
				  "\t\twhere UI.UNIQUEITEM_ID = UINP.UNIQUEITEM_ID\n" +
				  "\t\tand UINP.WEARERINVENTORY_ID = ?)\n "+
				"and UF.FLAG_ID = ? ");
			
			stmt.setLong(1, wearerInventoryId);										 				
			stmt.setLong(2, flagId);	
			
			
			stmt.executeUpdate();										 				
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * True when the item carries the flag at all, whatever its start date. False also when the
	 * query fails.
	 */
	public boolean existsFlagForUniqueItem(long flagID, long uniqueItem_ID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select 1\r\n" + 
					"  from UNIQUEITEMFLAG UIQF\r\n" + 
					" where UIQF.UNIQUEITEM_ID = ?\r\n" + 
					"   and UIQF.FLAG_ID = ?";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, uniqueItem_ID);
			stmt.setLong(2, flagID);
						
			rs = stmt.executeQuery();
			return rs.next();
				   
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		return false;
	}
	
	/**
	 * A plain insert without an existence check, unlike the insert-select methods here. The
	 * treatment type column is not written.
	 */
	public void addUniqueItemFlagRA(long uniqueItem_ID, long flagID, Date startDate, String freeTextItem) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			String sqlStatement = "INSERT INTO UNIQUEITEMFLAG (uniqueitem_id, flag_id, startdate, freetextitem, systemuser_id, timestamp) VALUES (?, ?, ?, ?, ?, ?)";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, uniqueItem_ID);
			stmt.setLong(2, flagID);
			stmt.setDate(3, startDate);
			stmt.setString(4, freeTextItem);
			stmt.setLong(5, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(6, Timestamp.valueOf(LocalDateTime.now()));
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Returns the start date as text through getString, so its format is the driver's. Only the
	 * first matching row is used, and null is returned when there is none or on error.
	 */
	public String getStartDateForUniqueItemAutomaticFlag(int automaticFlagID, long uniqueItemID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select uif.startdate\n" +
					"  from uniqueitemflag uif, flag f, automaticflag af \n"+
					" where uif.flag_id = f.flag_id \n"+
					"   and af.flag_id = f.flag_id \n"+
					"   and af.automaticflag_id =? \n"+ 
		            "   and uif.uniqueitem_id = ? ";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setInt(1, automaticFlagID);
			stmt.setLong(2, uniqueItemID);
						
			rs = stmt.executeQuery();
			if (rs.next()) {
				return rs.getString(1);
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
		return null;
	}
	
	/**
	 * All batch put/remove texts, including the save error message, come from this one bundle.
	 */
	private ABSResourceBundle getPutRemoveFlagsInBatchResourceBundle() {
		return getResourceBundle("PutRemoveFlagsInBatch_Res");
	}
	
	/**
	 * Lists the flags of items related to any customer of the web user, with no start-date filter,
	 * so waiting and future flags are included. The start date is returned as a long through
	 * ABSDateUtils.fromDateToLong.
	 */
	public List<ItemDispenseUIFlagDTO> getAllUniqueItemFlagsForItemDispense(long webUserId) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<ItemDispenseUIFlagDTO> uiFlags = new ArrayList<ItemDispenseUIFlagDTO>();
		try {
			String sqlStatement = "select distinct UIF.UNIQUEITEM_ID, UIF.FLAG_ID, UIF.STARTDATE \r\n" + 
					"  from UNIQUEITEMFLAG UIF \r\n" + 
					" where UIF.UNIQUEITEM_ID in \r\n" + 
					"       (select UI.UNIQUEITEM_ID \r\n" + 
					"          from UNIQUEITEM UI \r\n" + 
					"         where UI.RELATEDCUSTOMER_ID in \r\n" + 
					"               (select W.CUSTOMER_ID \r\n" + 
					"                  from WEBUSERCUSTOMER W \r\n" + 
					"                 where W.WEBUSER_ID = ?))";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, webUserId);
			rs = stmt.executeQuery();
			while (rs.next()) {
				ItemDispenseUIFlagDTO uiFlag = new ItemDispenseUIFlagDTO();
				uiFlag.setUniqueItemId(rs.getLong(1));
				uiFlag.setFlagId(rs.getLong(2));
				uiFlag.setRaisedDate(ABSDateUtils.fromDateToLong((rs.getDate(3))));
				uiFlags.add(uiFlag);
			}
		} catch (Exception exception) {
			ExceptionHandlerServer.handle(exception);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return uiFlags;
	}
	
	public void removeFlagForUniqueItemsPerFabricCharge(List<UniqueItemPool> uniqueItems, long flagID) throws ServerArchipelException 
	{
    	Connection con = Transaction.getConnection();
    	PreparedStatement stmt = null;
    	// Only flags that have already started (start date on or before today) are deleted. Item
    	// IDs bind from position 3, after the flag and the date.
    	Date today = Date.valueOf(LocalDate.now());
    	
    	try {
    		String sqlStatement = " delete from UNIQUEITEMFLAG UIF " +
    								" where UIF.FLAG_ID = ? " +
    								" and UIF.STARTDATE <= ? " +
    								" and UIF.UNIQUEITEM_ID in (" + getParams(uniqueItems.size()) + ")";
    		stmt = con.prepareStatement(sqlStatement);
    		stmt.setLong(1, flagID);
    		stmt.setDate(2, today);
    		for (int idx = 0; idx < uniqueItems.size(); idx++) {
    			stmt.setLong(idx + 3, uniqueItems.get(idx).getID());
    		}
    		
    		stmt.executeUpdate();
    	} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * Returns per wearer inventory the number of items (not route returned) that carry the given replacement flag.
	 * @param wiList
	 * @param autoReplacementFlagID
	 * @return per wearer inventory id: index 0 the number of non free items, index 1 the number of free extra items
	 * @throws ServerArchipelException
	 */
	public Map<Long, ArrayList<Integer>> getNoOfUniqueItemNonPoolForReplacementFlag(List<WearerInventory> wiList, long autoReplacementFlagID) throws ServerArchipelException 
	{
		// Every requested inventory gets a map entry before the query runs, so an inventory with
		// no flagged items maps to an empty list instead of being absent. Callers must check the
		// size before reading index 0 or 1. Items whose status matches routeReturnedStatusID are
		// excluded.
		long routeReturnedStatusID = appServerCache.getStatusID("UI", "80", getSession().getLocale());
		Connection con = Transaction.getConnection();
	    PreparedStatement stmt = null;
	    ResultSet rs = null;
	    HashMap<Long, ArrayList<Integer>> noOfUniqueItemNonPoolForWI = new HashMap<Long, ArrayList<Integer>>(); 
		try {
			// COUNT skips nulls, so each CASE counts one group. Three non-free and one free
			// flagged item give countNonFree 3 and countFree 1.
			String sqlStatement = " select UINP.wearerinventory_id, " +
					" \t\t\tcount(case when UINP.FREEEXTRAGARMENT = 'Y' then null else 1 end) countNonFree,\n" +
					"       count(case when UINP.FREEEXTRAGARMENT = 'Y' then 1 else null end) countFree\n" +
					"  from UNIQUEITEMNONPOOL UINP, UNIQUEITEMFLAG UIF, UNIQUEITEM UI\r\n" +
					" where UI.UNIQUEITEM_ID = UINP.UNIQUEITEM_ID\n" + 
					"   and UIF.UNIQUEITEM_ID = UINP.UNIQUEITEM_ID\n" + 
					"   and UIF.FLAG_ID = ?\n" + 
			        "   and UI.STATUS_ID <> ?\n" +
					"\t\tand " + prepareConditionsForSqlInSplitted("UINP.WEARERINVENTORY_ID", wiList.size()) +
					"\n group by UINP.wearerinventory_id\n";
			stmt =   con.prepareStatement(sqlStatement);
			int idx = 1;
	        stmt.setLong(idx++, autoReplacementFlagID);
	        stmt.setLong(idx++, routeReturnedStatusID);
			for(WearerInventory wi:wiList) {
				stmt.setLong(idx++, wi.getID());
				noOfUniqueItemNonPoolForWI.put(wi.getID(), new ArrayList<Integer>(2));
			}
			rs = stmt.executeQuery();
			while(rs.next()){
				ArrayList<Integer> quantities = noOfUniqueItemNonPoolForWI.get(rs.getLong(1));
				if(quantities != null) {
					quantities.add(0, rs.getInt(2));
					quantities.add(1, rs.getInt(3));
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return noOfUniqueItemNonPoolForWI;
	}	
	
	@Override
	protected void actionsAfterStore(UniqueItemFlag po) throws ServerArchipelException {
		Flag autoFlag = getAutoFlag(4);
		// The buy-out start date is synchronised only when automatic flag 4 exists, the
		// merchandise buy-out module is present, the stored flag has the same flag type as flag 4,
		// and its start date is not the maximum date. A waiting flag therefore leaves the buy-out
		// date alone.
		if(autoFlag != null && systemSettingsAndModulesMgr.hasModule(ABSModules.MERCHANDISEBUYOUTCHARGE) && po.getFlagType() == autoFlag.getFlagType() && ABSDateUtils.compareSQLDates(po.getStartDate(), ABSDateUtils.getABSMaxDate()) != 0) {
			MBYOProcessing mbyoProcessing = Main.getBean(MBYOProcessing.class);
			mbyoProcessing.updateUniqueMBYOStartDate(po.getID(), po.getStartDate());
		}
		super.actionsAfterStore(po);
	}
	
	/**
	 * Creates the flag, starting today and carrying the given free text, on each of the wearer's
	 * items with the status looked up for code 20, on lines with circulation above 0 that are
	 * still active after today. A productID of 0 or less means any product. Each row goes through
	 * the inherited create. The wearer's full name from the first row is returned, or null when
	 * nothing matched.
	 */
	public String createLostItemFlagForWearerGarments(long wearerID, long productID, long flagID, String uiFreeText) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
	    PreparedStatement stmt = null;
	    ResultSet rs = null;
	    UniqueItemFlag uif = null;
	    String wearerFullName = null;
	    try {
	    	
	    	long statusID = appServerCache.getStatusID("UI", "20", ServerSessionMgr.getCurrentSession().getLocale());
			String sqlStatement = "select UI.UNIQUEITEM_ID, W.FULLNAME from UNIQUEITEM UI " +
									"join UNIQUEITEMNONPOOL UINP on UI.UNIQUEITEM_ID = UINP.UNIQUEITEM_ID " +
									"join WEARERINVENTORY WI on WI.WEARERINVENTORY_ID = UINP.WEARERINVENTORY_ID " +
									"join WEAREREMPLOYMENT WE on WE.WEAREREMPLOYMENT_ID = WI.WEAREREMPLOYMENT_ID " +
									"join WEARER W on W.WEARER_ID = WE.WEARER_ID " +
									"where WI.CIRCINVENTORY > 0 " +
									"and WE.WEARER_ID = ? " +
									"and UI.STATUS_ID = ? " + 
									"and WI.DATEINACTIVE > ? ";
			// The product marker is appended last, so its value binds at position 4 only when the
			// condition is added.
			if (productID > 0) {
				sqlStatement += " and UI.PRODUCT_ID = ?"; 
			}
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wearerID);
			stmt.setLong(2, statusID);
			stmt.setDate(3, Date.valueOf(LocalDate.now()));
			if (productID > 0) {
				stmt.setLong(4, productID);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				uif = new UniqueItemFlag();
				uif.setUniqueItemID(rs.getLong(1));
				uif.setID(flagID);
				uif.setStartDate(Date.valueOf(LocalDate.now()));
				uif.setFreeText(uiFreeText);
				if(wearerFullName == null) {
					wearerFullName = rs.getString(2);
				}
				create(uif);
			}
	    } catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return wearerFullName;
	}

	/**
	 * Deletes the flag only where its start date equals the given one, across all items of the
	 * wearer's employments. The same flag put on another date is left in place.
	 */
	public void removeUniqueItemFlagsWhenLostItemIsFound(UniqueItemFlag uif, long wearerID) 
		throws ServerArchipelException {
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			String sqlDelete = 
				" delete from UNIQUEITEMFLAG UIF" +
	            " where UIF.STARTDATE = ? " +
				"   and UIF.FLAG_ID = ? " + 
	            "   and UIF.UNIQUEITEM_ID in " +
	            "       (select UINP.UNIQUEITEM_ID " + 
	            "          from UNIQUEITEMNONPOOL UINP, WEAREREMPLOYMENT WE" +
	            "         where WE.WEAREREMPLOYMENT_ID = UINP.WEAREREMPLOYMENT_ID" +
	            "           and WE.WEARER_ID = ?)";
			stmt = conn.prepareStatement(sqlDelete);
			stmt.setDate(1, uif.getStartDate());
			stmt.setLong(2, uif.getID());
			stmt.setLong(3, wearerID);
			
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}


	/**
	 * Returns the wearer of the employment the flagged item belongs to. It returns -1 when the
	 * item lacks the flag or has no such link, and also on error.
	 */
	public long getWearerForUniqueItemFlag(long flag, long uniqueItemID) throws ServerArchipelException {
				
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select WE.WEARER_ID " + 
									" from WEAREREMPLOYMENT WE, UNIQUEITEMNONPOOL UINP, UNIQUEITEMFLAG UIF" +
									" where UINP.UNIQUEITEM_ID = UIF.UNIQUEITEM_ID " +
								    "  and WE.WEAREREMPLOYMENT_ID = UINP.WEAREREMPLOYMENT_ID " +  
								    "  and UIF.FLAG_ID = ? " + // and we look for the garment flag 
									"  and UIF.UNIQUEITEM_ID = ?"; // uniqueitemID for the item requested
		
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
		
			stmt.setLong(idx++, flag);	
			stmt.setLong(idx++, uniqueItemID);
			rs = stmt.executeQuery();
			if (!rs.next()) {
			    return -1;
			}
			return rs.getLong(1);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return -1;
	}
	
	/**
	 * Turns off logging of unique-constraint errors while storeAll runs. The finally block turns
	 * it back on even when storeAll throws.
	 */
	public void storeAllFlags(long uniqueItemID, List<UniqueItemFlag> uniqueItemFlags) throws ServerArchipelException {
		try {
			setLogUniqueConstrainedException(false);
			storeAll(uniqueItemID, uniqueItemFlags);
		} finally {
			setLogUniqueConstrainedException(true);
		}
	}

	/**
	 * Puts the automatic flag 42 flag on items related to the customer with the given product,
	 * finishing method and size, in either of the two statuses looked up for codes 20 and 30.
	 * Existing rows are re-dated and missing rows are inserted. The status IDs are looked up in
	 * the JVM default locale, not the session locale. Unlike the wearer PLPC routine, the size is
	 * always required.
	 */
	public void createOrUpdateUniqueItemServiceFlagForPLPC(
		long customerID, long prodID, long fmID, long sdID, Date flagStartDate) throws ServerArchipelException {
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			// automatic flag: product customer put service
			long flagID = pdAutomaticFlag.getFlagID_LinkedToAutomaticFlag(42L);
			String sqlUpdate = 
				"  update UNIQUEITEMFLAG\r\n" +
				"      set STARTDATE = ?, timestamp = ?, SYSTEMUSER_ID = ?\r\n" + 
				"    where UNIQUEITEM_ID in\r\n" + 
				"          (select UI.UNIQUEITEM_ID\r\n" + 
				"             from UNIQUEITEM UI\r\n" + 
				"            where UI.RELATEDCUSTOMER_ID = ?\r\n" + 
				"              and UI.PRODUCT_ID = ?\r\n" + 
				"              and UI.FINISHINGMETHOD_ID = ?\r\n" + 
				"              and UI.STATUS_ID in (?, ?) \r\n" + 
				"              and UI.SIZEDEFINITION_ID = ?) \r\n" + 
				"      and FLAG_ID = ?";
			stmt = conn.prepareStatement(sqlUpdate);
			int idx = 1;
			stmt.setDate(idx++, flagStartDate);
			stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(idx++, getSession().getSysUserProfile().getID());
			stmt.setLong(idx++, customerID);
			stmt.setLong(idx++, prodID);
			stmt.setLong(idx++, fmID);
			stmt.setLong(idx++, appServerCache.getStatusID("UI", "20", Locale.getDefault()));
			stmt.setLong(idx++, appServerCache.getStatusID("UI", "30", Locale.getDefault()));
			stmt.setLong(idx++, sdID);
			stmt.setLong(idx, flagID);
			stmt.executeUpdate();
			
			sqlUpdate = 
				"  insert into UNIQUEITEMFLAG\r\n" +  
				"    (UNIQUEITEM_ID, FLAG_ID, STARTDATE, SYSTEMUSER_ID, timestamp)\r\n" + 
				"    select UI.UNIQUEITEM_ID, ?, ?, ?, ?\r\n" + 
				"      from UNIQUEITEM UI\r\n" + 
				"     where UI.RELATEDCUSTOMER_ID = ?\r\n" + 
				"       and UI.PRODUCT_ID = ?\r\n" + 
				"       and UI.FINISHINGMETHOD_ID = ?\r\n" + 
				"       and UI.STATUS_ID in (?, ?)\r\n" +
				"       and UI.SIZEDEFINITION_ID = ?       \r\n" + 
				"       and not exists (select UIF.UNIQUEITEM_ID\r\n" + 
				"              from UNIQUEITEMFLAG UIF\r\n" + 
				"             where UI.UNIQUEITEM_ID = UIF.UNIQUEITEM_ID\r\n" + 
				"               and UIF.FLAG_ID = ?) ";
			
			DbUtils.close(stmt);
			stmt = conn.prepareStatement(sqlUpdate);
			idx = 1;
			stmt.setLong(idx++, flagID);
			stmt.setDate(idx++, flagStartDate);
			stmt.setLong(idx++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(idx++, customerID);
			stmt.setLong(idx++, prodID);
			stmt.setLong(idx++, fmID);
			stmt.setLong(idx++, appServerCache.getStatusID("UI", "20", Locale.getDefault()));
			stmt.setLong(idx++, appServerCache.getStatusID("UI", "30", Locale.getDefault()));
			stmt.setLong(idx++, sdID);
			stmt.setLong(idx, flagID);
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}	
	}
	
	/**
	 * Deletes the automatic flag 42 rows for the same item scope and the same two statuses as the
	 * put above.
	 */
	public void removeUniqueItemServiceFlagForPLPC(
		long customerID, long prodID, long fmID, long sdID) throws ServerArchipelException {
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			// automatic flag: product customer put service
			long flagID = pdAutomaticFlag.getFlagID_LinkedToAutomaticFlag(42L);
			String sqlDelete = 
				"  delete from UNIQUEITEMFLAG \r\n" + 
				"   where UNIQUEITEM_ID in \r\n" + 
				"         (select UI.UNIQUEITEM_ID \r\n" + 
				"            from UNIQUEITEM UI \r\n" + 
				"           where UI.RELATEDCUSTOMER_ID = ? \r\n" + 
				"             and UI.PRODUCT_ID = ? \r\n" + 
				"             and UI.FINISHINGMETHOD_ID = ? \r\n" + 
				"             and UI.STATUS_ID in (?, ?) \r\n" +
				"             and UI.SIZEDEFINITION_ID = ?) \r\n" +
				"     and FLAG_ID = ? ";
			stmt = conn.prepareStatement(sqlDelete);
			int idx = 1;
			stmt.setLong(idx++, customerID);
			stmt.setLong(idx++, prodID);
			stmt.setLong(idx++, fmID);
			stmt.setLong(idx++, appServerCache.getStatusID("UI", "20", Locale.getDefault()));
			stmt.setLong(idx++, appServerCache.getStatusID("UI", "30", Locale.getDefault()));
			stmt.setLong(idx++, sdID);
			stmt.setLong(idx, flagID);
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}	
	}
	
	/**
	 * Flags every item whose primary ID occurs both among the customer's items in the source unit
	 * and in the target unit. Status code 10 is excluded on both sides, and items already carrying
	 * the flag are skipped. The CTEs collect the customer's employments, then the primary IDs of
	 * its personalized and related pool items in the source unit, then those that also exist in
	 * the target. Example: primary ID P present in both units flags both items.
	 */
	public void createFlagDuplicateIDCodeForTransferCustomer(
		long customerID, long fromBUID, long toBUID, long flagId) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			String sqlInsert = 
				"insert into UNIQUEITEMFLAG\n" +
				"  (UNIQUEITEM_ID, FLAG_ID, STARTDATE, SYSTEMUSER_ID, TIMESTAMP)\n" + 
				"  with WEAREREMPLID as\n" + 
				"   (select WE.WEAREREMPLOYMENT_ID\n" + 
				"      from WEAREREMPLOYMENT WE\n" + 
				"      join WEARER W\n" + 
				"        on W.WEARER_ID = WE.WEARER_ID\n" + 
				"     where W.CUSTOMER_ID = ?),\n" + 
				"  CUSTUNIQUEITEMS as\n" + 
				"   (select UINONPOOL.PRIMARYID\n" + 
				"      from UNIQUEITEM UINONPOOL\n" + 
				"      join UNIQUEITEMNONPOOL UINP\n" + 
				"        on UINONPOOL.UNIQUEITEM_ID = UINP.UNIQUEITEM_ID\n" + 
				"      join WEAREREMPLID WEID\n" + 
				"        on WEID.WEAREREMPLOYMENT_ID = UINP.WEAREREMPLOYMENT_ID\n" + 
				"     where UINONPOOL.BUSINESSUNIT_ID = ?\n" +
				"    union all\n" +
				"    select UIPOOL.PRIMARYID\n" +
				"      from UNIQUEITEM UIPOOL\n" +
				"     where UIPOOL.BUSINESSUNIT_ID = ?\n" +
				"       and UIPOOL.RELATEDCUSTOMER_ID = ?),\n" +
				"  DUPLICATES as\n" +
				"   (select UIDEST.PRIMARYID\n" +
				"      from UNIQUEITEM UIDEST\n" +
				"      join CUSTUNIQUEITEMS CUI\n" +
				"        on UIDEST.PRIMARYID = CUI.PRIMARYID\n" +
				"     where UIDEST.BUSINESSUNIT_ID = ?\n" +
				"      and UIDEST.STATUS_ID <> "+appServerCache.getStatusID("UI", "10", getSession().getLocale())+"\n" +
				"      group by UIDEST.PRIMARYID)\n" +
				"  select UI.UNIQUEITEM_ID, ?, ?, ?, ?\n" + 
				"    from UNIQUEITEM UI\n" + 
				"    join DUPLICATES\n" + 
				"      on DUPLICATES.PRIMARYID = UI.PRIMARYID\n" + 
				"   where UI.BUSINESSUNIT_ID in (?, ?)\n" + 
				"     and UI.STATUS_ID <> "+appServerCache.getStatusID("UI", "10", getSession().getLocale())+"\n" +
				"     and not exists (select UIF.UNIQUEITEM_ID\n" + 
				"            from UNIQUEITEMFLAG UIF\n" + 
				"           where UIF.UNIQUEITEM_ID = UI.UNIQUEITEM_ID\n" + 
				"             and UIF.FLAG_ID = ?)";
			// Twelve binds follow the marker order: customer, source unit twice, customer, target
			// unit, then flag, today, user and timestamp for the select list, then source and
			// target units and the flag for the not-exists test.
			stmt = con.prepareStatement(sqlInsert);
			int index = 1;
			stmt.setLong(index++, customerID);
			stmt.setLong(index++, fromBUID);
			stmt.setLong(index++, fromBUID);
			stmt.setLong(index++, customerID);
			stmt.setLong(index++, toBUID);
			stmt.setLong(index++, flagId);
			stmt.setDate(index++, Date.valueOf(LocalDate.now()));
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index++, fromBUID);
			stmt.setLong(index++, toBUID);
			stmt.setLong(index++, flagId);
			stmt.executeUpdate();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * Finds the primary IDs in the business unit that only one flagged item still has, and removes
	 * the duplicate flag from that item. The primary IDs are returned. Example: if items 11 and 12
	 * with primary ID P both carry the flag, P is left alone; if only 11 does, 11 loses it. A flag
	 * ID of 0 or less returns an empty list without querying.
	 */
	public List<String> removeFlagDuplicate(String primaryId, long businessUnitId, long flagIDForDuplicate) throws ServerArchipelException {
		
		List<String> duplicatePrimaryIdList = new ArrayList<String>();
		if (flagIDForDuplicate <= 0) {
			return duplicatePrimaryIdList;
		}
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			// min(UNIQUEITEM_ID) with HAVING count(*) = 1 simply yields the single flagged item of
			// each such primary ID.
			String sqlSelect = "select UI.PRIMARYID, min(UI.UNIQUEITEM_ID)\n" + 
				"from UNIQUEITEM UI\n" + 
				"where UI.BUSINESSUNIT_ID = ?\n" + 
				"and exists (select 1 from UNIQUEITEMFLAG UF where UI.UNIQUEITEM_ID = UF.UNIQUEITEM_ID and UF.FLAG_ID = "+flagIDForDuplicate+")\n"+
				(primaryId != null ? "and UI.PRIMARYID = ?\n" : "") +
				"group by UI.PRIMARYID\n" + 
				"having count(*) = 1";
			
			stmt = con.prepareStatement(sqlSelect);
			int index = 1;
			stmt.setLong(index++, businessUnitId);
			if (primaryId != null) {
				stmt.setString(index, primaryId);
			}
			
			ResultSet rs = stmt.executeQuery();
			List<Long> duplicateUniqueItemIdList = new ArrayList<Long>();
			while (rs.next()) {
				index = 1;
				duplicatePrimaryIdList.add(rs.getString(index++));
				duplicateUniqueItemIdList.add(rs.getLong(index));
			}
			
			DbUtils.close(rs, stmt);
			if (duplicatePrimaryIdList.isEmpty()) {
				return duplicatePrimaryIdList;
			}
			
			// The flag ID is inlined and the item IDs bind from position 1, so
			// addMarksInSQLStatement must supply the parenthesised markers for exactly that many
			// IDs.
			String sqlStatement = "delete from UNIQUEITEMFLAG UF\n" + 
				"where UF.FLAG_ID = "+flagIDForDuplicate+"\n" + 
				"and UF.UNIQUEITEM_ID in "+addMarksInSQLStatement(duplicateUniqueItemIdList.size());
			
			stmt = con.prepareStatement(sqlStatement);
			index = 1;
			for (Long duplicateUniqueItemId : duplicateUniqueItemIdList) {
				stmt.setLong(index++, duplicateUniqueItemId);
			}
			
			stmt.executeUpdate();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
		return duplicatePrimaryIdList;
	}
	
	/**
	 * Sets the given flag's start date to wearerEndDate on every item of one wearer inventory
	 * line.
	 */
	public void updateStartDate(Date wearerEndDate, long wearerInventoryId, long flagId) throws ServerArchipelException{

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		try {
			String sqlInsert = 
					"\t\t\t\t\tupdate UNIQUEITEMFLAG UIF\n"+
					"\t\t\t\t\t\t set UIF.STARTDATE = ?,\n"+
					"\t\t\t\t\t\t\t\t UIF.SYSTEMUSER_ID = ?,\n"+
					"\t\t\t\t\t\t\t\t UIF.TIMESTAMP = ?\n"+
					"     \t\t  where UIF.UNIQUEITEM_ID in\n"+
					"     \t\t  \t(select UI.UNIQUEITEM_ID\n"+
					"     \t\t    from UNIQUEITEMNONPOOL UINP\n"+
					"     \t\t    join UNIQUEITEM UI\n"+
					"     \t\t      on UINP.UNIQUEITEM_ID = UI.UNIQUEITEM_ID\n"+
					"     \t\t    join WEARERINVENTORY WRI\n"+
					"     \t\t      on UINP.WEARERINVENTORY_ID = WRI.WEARERINVENTORY_ID\n"+
					"\t\t\t\t\t \twhere WRI.WEARERINVENTORY_ID = ?)\n"+
					"\t\t\t\t\tand UIF.FLAG_ID = ?\n" ;
			stmt = con.prepareStatement(sqlInsert);

			int index = 1;
			stmt.setDate(index++, wearerEndDate);
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index++, wearerInventoryId);
			stmt.setLong(index, flagId);

			stmt.executeUpdate();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * wearerEndDate serves twice: as the new start date, and as the filter on the inactive date of
	 * the wearer's inventory lines. Only items on lines ending that day are re-dated.
	 */
	public void updateAllUniqueItemFlagsStartDate(Date wearerEndDate, long wearerId, long flagId) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		try {
			String sqlInsert = 
					"\t\t\t\t\tupdate UNIQUEITEMFLAG UIF\n"+
					"\t\t\t\t\t\t set UIF.STARTDATE = ?,\n"+
					"\t\t\t\t\t\t\t\t UIF.SYSTEMUSER_ID = ?,\n"+
					"\t\t\t\t\t\t\t\t UIF.TIMESTAMP = ?\n"+
					"     \t\t  where UIF.UNIQUEITEM_ID in\n"+
					"     \t\t  \t(select UI.UNIQUEITEM_ID\n"+
					"     \t\t    from UNIQUEITEMNONPOOL UINP\n"+
					"     \t\t    join UNIQUEITEM UI\n"+
					"     \t\t      on UINP.UNIQUEITEM_ID = UI.UNIQUEITEM_ID\n"+
					"     \t\t    join WEAREREMPLOYMENT WRL\n"+
					"     \t\t      on UINP.WEAREREMPLOYMENT_ID = WRL.WEAREREMPLOYMENT_ID\n"+
					"     \t\t    join WEARERINVENTORY WI\n"+
					"    \t\t\t\t\ton WI.WEAREREMPLOYMENT_ID = WRL.WEAREREMPLOYMENT_ID\n"+
					"\t\t\t\t\t \twhere WRL.WEARER_ID = ?\n"+
					"\t\t\t\t\t \tand WI.DATEINACTIVE = ?\n"+
					"\t\t\t\t\t \tand UINP.WEARERINVENTORY_ID = WI.WEARERINVENTORY_ID)\n"+
					"\t\t\t\t\tand UIF.FLAG_ID = ?\n" ;
			stmt = con.prepareStatement(sqlInsert);

			int index = 1;
			stmt.setDate(index++, wearerEndDate);
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index++, wearerId);
			stmt.setDate(index++, wearerEndDate);
			stmt.setLong(index, flagId);

			stmt.executeUpdate();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/** The number of garments in the wearer inventory line that carry one of the flags. */
	public int countItemsOfWearerInventoryWithFlags(long wearerInventoryID, java.util.List<Long> flagIDs) throws ServerArchipelException {
		// An empty or null list returns 0 without a query, which avoids an empty in-list.
		// count(distinct) counts an item once even when it carries several of the listed flags.
		if (flagIDs == null || flagIDs.isEmpty()) {
			return 0;
		}
		return (int) obvatia.dal.billing.BillingSql.longValue("select count(distinct UIF.UNIQUEITEM_ID) from UNIQUEITEMFLAG UIF join UNIQUEITEMNONPOOL UINP on UINP.UNIQUEITEM_ID = UIF.UNIQUEITEM_ID"
				+ " where UINP.WEARERINVENTORY_ID = ? and UIF.FLAG_ID in (" + obvatia.dal.billing.BillingSql.marks(flagIDs) + ")",
				obvatia.dal.billing.BillingSql.params(flagIDs, wearerInventoryID));
	}
}
