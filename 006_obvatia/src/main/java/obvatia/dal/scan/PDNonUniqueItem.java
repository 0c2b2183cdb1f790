/*
 * Reads and writes NONUNIQUEITEM rows over the connection that Transaction supplies, and runs the
 * bulk flag, charged-for-loss and rag steps that work on those rows. Single rows go through the
 * inherited create, store, load and lock cycle: the instance initializer sets the SQL,
 * createOrStore and loadInfo bind and read its columns by position, and actionsAfterStorePO runs
 * after each store. The other methods each prepare their own statement, most of them keyed by a
 * wearer inventory ID, and bind the automatic flags they fetch through getAutoFlag or
 * appServerCache. Rag processing selects items, loads them and passes each one, with its residual
 * value, to ScanProcedures through ragNonUniqueItem. Many methods pass exceptions to
 * ExceptionHandlerServer.handle and then return a fallback such as null, 0, false, an empty list
 * or a partial count.
 */
package obvatia.dal.scan;

import obvatia.bl.ABSModules;
import obvatia.bl.DescriptionObject;
import obvatia.bl.Main;
import obvatia.bl.POUpdateInfo;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.MBYOProcessing;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.InternalValueCalculationProcess;
import obvatia.bl.scan.NonUniqueItem;
import obvatia.bl.scan.RagReason;
import obvatia.bl.scan.ReturnToStockNonUIPO;
import obvatia.bl.scan.ScanProcedures;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.garment.PDWearerInventory;
import obvatia.dto.ResidualValueAmtPerc;
import obvatia.dto.scan.RagInBatchSelectionDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;

import java.io.IOException;
import java.io.OutputStreamWriter;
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
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

/**
 * Spring registers this delegate as a repository bean. The generic parameter ties the inherited
 * create, store, load and lock routines to NonUniqueItem.
 */
@Repository
public class PDNonUniqueItem extends PersistenceDelegate<NonUniqueItem> {

	/**
	 * In this class it is used only by updateChargedForLoss, to record the loss invoice line on
	 * the replacement inventories that method changed.
	 */
	private PDWearerInventory pdWearerInventory;
	
	/**
	 * Values for the flag type of a rag selection. 1 filters on the item's own flag, 2 on the
	 * wearer or wearer employment flag, and 3 on any of the three. The counting and listing
	 * queries bind one flag triple for each table the chosen type names.
	 */
	public static final int FLAG_TYPE_GARMENT = 1;
	public static final int FLAG_TYPE_WEARER = 2;
	public static final int FLAG_TYPE_ALL = 3;
	
	public static final int maxRecordsLoad = 20000;

	/**
	 * Checked for the merchandise buyout charge module before an item's MBYO start date is moved,
	 * in updateNonUniqueItemFlagWhenReplaced and actionsAfterStorePO.
	 */
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	
	/**
	 * Resolves the flag ID linked to automatic flag 18 in updateNonUniqueItemFlagForCustomerID.
	 */
	private PDAutomaticFlag pdAutomaticFlag;

	{
		// The 17 placeholders follow the column list: the ID first, then the fields in the order
		// createOrStore binds them. STORE lists the same fields in the same order and moves the ID
		// into its WHERE clause, so one binding routine serves both statements and both must
		// change together.
		CREATE = "insert into NONUNIQUEITEM "
				+ "(nonuniqueitem_id, issuedate, sequencenumber, reasoncode_id, wearerinventory_id, flag_id "
				+ " 	, flagstartdate, startrentdate, freeitem, replacementworkorderline_id, systemuser_id, timestamp "
				+ "  , SUBSTITUTEFORPRODUCT_ID, SUBSTITUTEFORSIZEDEFINITION_ID, SUBSTITUTEWORKORDERLINE_ID, chargedforloss, losschargeinvoiceline_id "
				+ ") values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )";
		STORE = "update NONUNIQUEITEM set issuedate = ?, sequencenumber = ?, reasoncode_id = ?, wearerinventory_id = ?, "
				+ " 	flag_id = ?, flagstartdate = ?, startrentdate = ?, freeitem = ?, replacementworkorderline_id = ?, systemuser_id = ?, timestamp = ? "
				+ " , SUBSTITUTEFORPRODUCT_ID = ?, SUBSTITUTEFORSIZEDEFINITION_ID = ?, SUBSTITUTEWORKORDERLINE_ID = ?, chargedforloss = ?, losschargeinvoiceline_id = ? "
				+ "  where nonuniqueitem_id = ?";
		// loadInfo reads this result by position. Here the replacement work order line comes
		// before the system user and the timestamp, which is not the order getCollection uses, so
		// each reader must follow its own query.
		LOAD = "select nonuniqueitem_id, issuedate, sequencenumber, reasoncode_id, wearerinventory_id, flag_id "
				+ " 	, flagstartdate, startrentdate, freeitem, replacementworkorderline_id, systemuser_id, timestamp "
				+ "  , SUBSTITUTEFORPRODUCT_ID, SUBSTITUTEFORSIZEDEFINITION_ID, SUBSTITUTEWORKORDERLINE_ID, chargedforloss, losschargeinvoiceline_id "
				+ "from NONUNIQUEITEM where nonuniqueitem_id = ? ";
		REMOVE = "delete from NONUNIQUEITEM where nonuniqueitem_id = ?";
		// lockAndGetUpdateInfo refuses to run while this is null, so it has to be set together
		// with the other statements.
		LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
	}

	@Override
	public ArrayList<NonUniqueItem> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<NonUniqueItem> al = null;
		try {
			// The constant condition 0=0 lets the criteria be appended with a leading AND whether
			// or not there are any.
			String sqlStatement = "SELECT NONUNIQUEITEM_ID,ISSUEDATE,SEQUENCENUMBER,REASONCODE_ID,WEARERINVENTORY_ID," + "FLAG_ID,FLAGSTARTDATE,STARTRENTDATE, FREEITEM, "
					+ "SYSTEMUSER_ID,TIMESTAMP, replacementworkorderline_id  , SUBSTITUTEFORPRODUCT_ID, SUBSTITUTEFORSIZEDEFINITION_ID, SUBSTITUTEWORKORDERLINE_ID, CHARGEDFORLOSS, losschargeinvoiceline_id "
					+ "FROM NONUNIQUEITEM WHERE 0=0 ";

			String sqlWhere = this.getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}
			stmt = con.prepareStatement(sqlStatement);

			// Values are bound only when a WHERE fragment was added. doBindVariables fills the
			// placeholders that getSQLWhere produced for the same criteria, so both must see the
			// same SelectionCriteria.
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}

			rs = stmt.executeQuery();

			// The fetch size only sizes the list at the start. The list still grows with every row
			// that is read.
			al = new ArrayList<NonUniqueItem>(rs.getFetchSize());
			NonUniqueItem nonuniqueitem;
			while (rs.next()) {
				long id = rs.getLong(1);

				nonuniqueitem = new NonUniqueItem(id);

				nonuniqueitem.setIssueDate(rs.getDate(2));
				nonuniqueitem.setSequenceNumber(rs.getInt(3));
				// getLong returns 0 for SQL NULL. wasNull is therefore checked right after each
				// nullable ID is read, so that a missing link stays null instead of becoming an
				// object with ID 0.
				long id4 = rs.getLong(4);
				if (rs.wasNull()) {
					nonuniqueitem.setReasonCode((ReasonCode) null);
				} else {
					nonuniqueitem.setReasonCode(new ReasonCode(id4));
				}

				long id5 = rs.getLong(5);
				if (rs.wasNull()) {
					nonuniqueitem.setWearerInventory(((WearerInventory) null));
				} else {
					nonuniqueitem.setWearerInventory(new WearerInventory(id5));
				}

				long id6 = rs.getLong(6);
				if (rs.wasNull()) {
					nonuniqueitem.setFlag(((Flag) null));
				} else {
					nonuniqueitem.setFlag(new Flag(id6));
				}

				nonuniqueitem.setFlagStartDate(rs.getDate(7));
				nonuniqueitem.setStartRentDate(rs.getDate(8));
				// The text Y maps to true. N, NULL or any other text maps to false.
				nonuniqueitem.setFreeItem("Y".equals(rs.getString(9)));
				nonuniqueitem.setSystemUserID(rs.getLong(10));
				nonuniqueitem.setTimestamp(rs.getTimestamp(11));

				// This query selects the replacement work order line in twelfth place, after the
				// system user and the timestamp. loadInfo reads it in tenth place because LOAD
				// orders the columns differently.
				long id12 = rs.getLong(12);
				if (rs.wasNull()) {
					nonuniqueitem.setReplacementWorkOrderLine(((WorkOrderLine) null));
				} else {
					nonuniqueitem.setReplacementWorkOrderLine(new WorkOrderLine(id12));
				}

				long id13 = rs.getLong(13);
				if (rs.wasNull()) {
					nonuniqueitem.setSubstituteProduct(null);
				} else {
					nonuniqueitem.setSubstituteProduct(new Product(id13));
				}

				long id14 = rs.getLong(14);
				if (rs.wasNull()) {
					nonuniqueitem.setSubstituteSizeDefinition(null);
				} else {
					nonuniqueitem.setSubstituteSizeDefinition(new SizeDefinition(id14));
				}

				long id15 = rs.getLong(15);
				if (rs.wasNull()) {
					nonuniqueitem.setSubstituteWorkOrderLine(null);
				} else {
					nonuniqueitem.setSubstituteWorkOrderLine(new WorkOrderLine(id15));
				}

				// The flag is expanded only when it is present. An item without a flag keeps a
				// null flag.
				if (nonuniqueitem.getFlag() != null) {
					genericLoadInfo(nonuniqueitem.getFlag());
				}

				genericLoadInfo(nonuniqueitem.getReasonCode());
				nonuniqueitem.setChargedForLoss("Y".equals(rs.getString(16)));
				long id17 = rs.getLong(17);
				// This column has no wasNull check: NULL reads as 0, and any value that is not
				// above 0 leaves the item without a loss charge invoice line.
				// updateChargedForLossToNo and resetChargedForLoss store 0, which reads back the
				// same way.
				nonuniqueitem.setLossChargeInvoiceLine(id17 > 0 ? new InvoiceLineProduct(id17) : null);
				al.add(nonuniqueitem);
			}
		} catch (Exception e) {
			// If handle returns normally, the caller gets the rows read before the failure. The
			// result is null when the failure happened before the list was created.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, NonUniqueItem po) throws Exception {
		ResultSet rs = null;
		try {
			NonUniqueItem nonuniqueitem = po;
			stmt.setLong(1, nonuniqueitem.getID());
			rs = stmt.executeQuery();
			if (rs.next()) {
				nonuniqueitem.setIssueDate(rs.getDate(2));
				nonuniqueitem.setSequenceNumber(rs.getInt(3));
				long id4 = rs.getLong(4);
				if (rs.wasNull()) {
					nonuniqueitem.setReasonCode((ReasonCode) null);
				} else {
					nonuniqueitem.setReasonCode(new ReasonCode(id4));
				}

				long id5 = rs.getLong(5);
				if (rs.wasNull()) {
					nonuniqueitem.setWearerInventory(((WearerInventory) null));
				} else {
					nonuniqueitem.setWearerInventory(new WearerInventory(id5));
				}

				long id6 = rs.getLong(6);
				if (rs.wasNull()) {
					nonuniqueitem.setFlag(((Flag) null));
				} else {
					nonuniqueitem.setFlag(new Flag(id6));
				}

				nonuniqueitem.setFlagStartDate(rs.getDate(7));
				nonuniqueitem.setStartRentDate(rs.getDate(8));
				nonuniqueitem.setFreeItem("Y".equals(rs.getString(9)));
				// Position 10 holds the replacement work order line in LOAD, while getCollection
				// reads it at 12.
				long id10 = rs.getLong(10);
				if (rs.wasNull()) {
					nonuniqueitem.setReplacementWorkOrderLine(((WorkOrderLine) null));
				} else {
					nonuniqueitem.setReplacementWorkOrderLine(new WorkOrderLine(id10));
				}

				nonuniqueitem.setSystemUserID(rs.getLong(11));
				nonuniqueitem.setTimestamp(rs.getTimestamp(12));

				long id13 = rs.getLong(13);
				if (rs.wasNull()) {
					nonuniqueitem.setSubstituteProduct(null);
				} else {
					nonuniqueitem.setSubstituteProduct(new Product(id13));
				}

				long id14 = rs.getLong(14);
				if (rs.wasNull()) {
					nonuniqueitem.setSubstituteSizeDefinition(null);
				} else {
					nonuniqueitem.setSubstituteSizeDefinition(new SizeDefinition(id14));
				}

				long id15 = rs.getLong(15);
				if (rs.wasNull()) {
					nonuniqueitem.setSubstituteWorkOrderLine(null);
				} else {
					nonuniqueitem.setSubstituteWorkOrderLine(new WorkOrderLine(id15));
				}

				nonuniqueitem.setChargedForLoss("Y".equals(rs.getString(16)));
				long id17 = rs.getLong(17);
				nonuniqueitem.setLossChargeInvoiceLine(id17 > 0 ? new InvoiceLineProduct(id17) : null);

			} else {
				// A missing row is reported as a SQLException with vendor code 1403. createOrStore
				// uses the same code when an update touches no row, so callers can treat both
				// cases alike.
				throw new SQLException("", "", 1403);
			}
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * Binds one item into CREATE or STORE with a single running index, so the order of the
	 * bindings below is the column order of both statements. On create it draws a new ID, binds it
	 * first and returns it. On store it returns 0 and binds the item ID last, as the WHERE
	 * parameter.
	 */
	public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {
		long id = 0;
		NonUniqueItem nonuniqueitem = (NonUniqueItem) po;
		int index = 1;
		if (createOperation) {
			// The ID comes from getTableNextID on the current transaction connection. It is drawn
			// before any other value is bound because it fills the first placeholder.
			id = this.getTableNextID(Transaction.getConnection(), "NONUNIQUEITEM");
			stmt.setLong(index++, id);
		}

		stmt.setDate(index++, nonuniqueitem.getIssueDate());
		stmt.setInt(index++, nonuniqueitem.getSequenceNumber());
		// Each optional reference is written as a NUMERIC NULL when absent. This keeps the index
		// moving, so the later values stay in their places.
		if (nonuniqueitem.getReasonCode() == null) {
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, nonuniqueitem.getReasonCode().getID());
		}

		if (nonuniqueitem.getWearerInventory() == null) {
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, nonuniqueitem.getWearerInventory().getID());
		}

		if (nonuniqueitem.getFlag() == null) {
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, nonuniqueitem.getFlag().getID());
		}

		stmt.setDate(index++, nonuniqueitem.getFlagStartDate());
		stmt.setDate(index++, nonuniqueitem.getStartRentDate());
		// Booleans are stored as Y or N, which matches the Y test used when rows are read back.
		stmt.setString(index++, nonuniqueitem.isFreeItem() ? "Y" : "N");

		if (nonuniqueitem.getReplacementWorkOrderLine() == null) {
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, nonuniqueitem.getReplacementWorkOrderLine().getID());
		}

		// The audit user is the sysUserID the caller passed. The timestamp is always the server's
		// current time, never a value carried by the item.
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));

		if (nonuniqueitem.getSubstituteProduct() == null) {
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, nonuniqueitem.getSubstituteProduct().getID());
		}

		if (nonuniqueitem.getSubstituteSizeDefinition() == null) {
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, nonuniqueitem.getSubstituteSizeDefinition().getID());
		}

		if (nonuniqueitem.getSubstituteWorkOrderLine() == null) {
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, nonuniqueitem.getSubstituteWorkOrderLine().getID());
		}

		stmt.setString(index++, nonuniqueitem.isChargedForLoss() ? "Y" : "N");
		// A missing invoice line is written as NULL. The readers treat NULL and 0 alike.
		if (nonuniqueitem.getLossChargeInvoiceLine() != null) {
			stmt.setLong(index++, nonuniqueitem.getLossChargeInvoiceLine().getID());
		} else {
			stmt.setNull(index++, Types.NUMERIC);
		}
		
		// For STORE the 17th placeholder is the item ID in the WHERE clause. A create has used all
		// 17 placeholders by this point: the ID plus 16 fields.
		if (!createOperation) {
			stmt.setLong(index++, po.getID());
		}
		int rows = stmt.executeUpdate();
		// An update that matches no row, for example for an ID that does not exist, raises the
		// same 1403 SQLException as loadInfo. The insert count is not checked.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", 1403);
		}
		return id;
	}

	@Override
	public long create(PreparedStatement stmt, NonUniqueItem po, long sysUserID) throws Exception {
		// Returns the ID that createOrStore generated.
		return createOrStore(stmt, po, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, NonUniqueItem po, long sysUserID) throws Exception {
		createOrStore(stmt, po, sysUserID, false);
	}

	/**
	 * Sets the flag and flag start date of one item by its ID. The audit user comes from
	 * getSysUserID, not from a parameter. An unknown ID updates nothing and raises no error.
	 */
	public void updateFlag(long id, long flagID, Date startDate) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			String sqlStatement = "update NONUNIQUEITEM set FLAG_ID = ?, FLAGSTARTDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where NONUNIQUEITEM_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, flagID);
			stmt.setDate(2, startDate);
			stmt.setLong(3, getSysUserID());
			stmt.setTimestamp(4, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(5, id);
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	@Override
	public String getDBColumnByProperty(String property) {

		// Only the wearerInventory property maps to a column. Any other name throws
		// IllegalArgumentException, so criteria on other properties cannot be turned into SQL by
		// this delegate.
		if (property.equals("wearerInventory")) {
			return "NONUNIQUEITEM.WEARERINVENTORY_ID";
		} else {
			throw new IllegalArgumentException("Wrong column property " + property);
		}
	}

	/**
	 * Returns, in ascending order, each sequence number that directly follows a used one and is
	 * itself unused. With used numbers 1, 2 and 4, the candidates are 2, 3 and 5; 2 is taken, so
	 * the result is 3 and 5. A gap below the lowest used number is never returned, and an
	 * inventory with no items gives an empty list.
	 */
	public ArrayList getAvailableSequencesWI(long wearerInventoryID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select NUI.SEQUENCENUMBER + 1 from NONUNIQUEITEM NUI where NUI.WEARERINVENTORY_ID = ? "
					+ "and not exists (select * from NONUNIQUEITEM NUI1 where NUI1.WEARERINVENTORY_ID = NUI.WEARERINVENTORY_ID "
					+ "and NUI1.SEQUENCENUMBER = (NUI.SEQUENCENUMBER + 1)) order by 1 ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wearerInventoryID);
			rs = stmt.executeQuery();
			ArrayList al = new ArrayList(rs.getFetchSize());
			while (rs.next()) {
				al.add(rs.getInt(1));
			}

			return al;
		} catch (Exception e) {
			// After a handled error the result is null, which differs from the empty list of a
			// successful query with no rows.
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Returns every sequence number of the inventory's items in ascending order, with duplicates
	 * kept. After a handled error it returns null.
	 */
	public ArrayList getUsedSequencesWI(long wearerInventoryID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			String sqlStatement = "select NUI.SEQUENCENUMBER from NONUNIQUEITEM NUI where NUI.WEARERINVENTORY_ID = ? " + "order by 1 ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wearerInventoryID);
			rs = stmt.executeQuery();
			ArrayList al = new ArrayList(rs.getFetchSize());
			while (rs.next()) {
				al.add(rs.getInt(1));
			}

			return al;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Counts the items that a rag-in-batch selection would cover for the session's current
	 * business unit. The WHERE text is built piece by piece here, and
	 * bindVariablesForCountingNonUniqueItemsToRag binds it in the same order, so any new condition
	 * must be added to both at the same position.
	 */
	public int getCountOfNonUniqueItemsToRag(RagInBatchSelectionDTO selection) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			String sqlTables = "NONUNIQUEITEM, WEARERINVENTORY, WEAREREMPLOYMENT, WEARER, CUSTOMER, CUSTOMERACTIVITIES, "
					+ " PRODUCT, PRODUCTGROUP, SIZEDEFINITION ";

			// The joins run from item to inventory, employment, wearer and customer. Only
			// customers whose activity for the product group is processed by the business unit
			// bound first are kept.
			String sqlWhere = " NONUNIQUEITEM.WEARERINVENTORY_ID = WEARERINVENTORY.WEARERINVENTORY_ID "
					+ " and WEARERINVENTORY.WEAREREMPLOYMENT_ID = WEAREREMPLOYMENT.WEAREREMPLOYMENT_ID "
					+ " and WEAREREMPLOYMENT.WEARER_ID = WEARER.WEARER_ID "
					+ " and WEARER.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID "
					+ " and WEARERINVENTORY.PRODUCT_ID = PRODUCT.PRODUCT_ID "
					+ " and WEARERINVENTORY.SIZEDEFINITION_ID = SIZEDEFINITION.SIZEDEFINITION_ID "
					+ " and CUSTOMERACTIVITIES.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID "
					+ " and PRODUCT.PRODUCTGROUP_ID = PRODUCTGROUP.PRODUCTGROUP_ID "
					+ " and CUSTOMERACTIVITIES.ACTIVITY_ID = PRODUCTGROUP.ACTIVITY_ID "
					+ " and CUSTOMERACTIVITIES.PROCESSBUSINESSUNIT_ID = ? ";

			// Related to PRODUCT, SIZEDEFINITION
			if ((selection.getMinProductCode() != null) && (selection.getMaxProductCode() != null)) {
				sqlWhere += " and PRODUCT.CODE >= ? and PRODUCT.CODE <= ? ";
				// The size range applies only inside a product range. A size range on its own is
				// ignored, both here and in the binding step.
				if ((selection.getMinSizeCode() != null) && (selection.getMaxSizeCode() != null)) {
					sqlWhere += " and SIZEDEFINITION.CODE >= ? and SIZEDEFINITION.CODE <= ? ";
				}
			}

			// Related to CUSTOMER
			if ((selection.getMinCustomerNo() > -1) && (selection.getMaxCustomerNo() > -1)) {
				// A numeric range counts only when both ends are above -1, so -1 on either side
				// turns that filter off. Both bounds are inclusive.
				sqlWhere += " and CUSTOMER.CUSTOMERNUMBER >= ?  and CUSTOMER.CUSTOMERNUMBER <= ?";
			}

			// Related to WEARER
			if ((selection.getMinWearerNo() > -1) && (selection.getMaxWearerNo() > -1)) {
				sqlWhere += " and WEARER.WEARERNUMBER >= ? and WEARER.WEARERNUMBER <= ?";
			}

			// Related to WEAREREMPLOYMENT
			if ((selection.getMinWearerEmpNo() > -1) && (selection.getMaxWearerEmpNo() > -1)) {
				sqlWhere += " and WEAREREMPLOYMENT.SEQUENCENUMBER >= ?  and WEAREREMPLOYMENT.SEQUENCENUMBER <= ? ";
			}

			// Related to DEPARTMENT
			if ((selection.getMinDepartmentNo() > -1) && (selection.getMaxDepartmentNo() > -1)) {
				// Filtering by department needs two more tables, joined through the employment's
				// distribution point.
				sqlTables += ", DEPARTMENT, DISTRIBUTIONPOINT ";
				sqlWhere += " and WEAREREMPLOYMENT.DISTRIBUTIONPOINT_ID = DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID "
						+ " and DISTRIBUTIONPOINT.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT_ID "
						+ " and DEPARTMENT.DEPARTMENTNUMBER >= ? and DEPARTMENT.DEPARTMENTNUMBER <= ?";
			}

			// Appends the flag condition, or nothing when the selection has no flag. Its
			// placeholders follow the ranges.
			sqlWhere += getFlagWhereClauseForRagInBatch(selection);

			// Condition related to RAG reasons
			if (selection.getRagReason() != null) {
				// With a rag reason, customers that have no rag reasons of their own pass.
				// Customers that do have some pass only when the given reason is among them.
				sqlWhere += "   and (not exists (select 1 from CUSTOMERRAGREASON CRG where CRG.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID) "
							+ "				 	or exists (select 1 from CUSTOMERRAGREASON CRG where CRG.RAGREASON_ID = ? and CRG.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID)) ";
			}

			String sqlStatement = "select COUNT(1) from " + sqlTables + " where " + sqlWhere;
			stmt = con.prepareStatement(sqlStatement);

			bindVariablesForCountingNonUniqueItemsToRag(selection, stmt);

			// Retrieve values from db
			rs = stmt.executeQuery();
			// COUNT without GROUP BY always returns one row, so the result of next is not checked.
			rs.next();
			return rs.getInt(1);

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Reached only after a handled error.
		return 0;
	}

	/**
	 * Returns the flag condition for the count query, or an empty string when no flag is selected.
	 * Each variant holds three placeholders for each table it checks: the flag ID and the lowest
	 * and highest start date, both inclusive.
	 */
	private String getFlagWhereClauseForRagInBatch(RagInBatchSelectionDTO selection) {
		String sqlFlag = "";
		
		if (selection.getFlag() == null) {
			return sqlFlag;
		}
		
		// Related to NONUNIQUEITEM
		if (selection.getFlagType() == FLAG_TYPE_GARMENT) {
			sqlFlag = " and NONUNIQUEITEM.FLAG_ID = ? "
					+ " and NONUNIQUEITEM.FLAGSTARTDATE >= ? "
					+ " and NONUNIQUEITEM.FLAGSTARTDATE <= ? ";
		}

		// Related to WEARER, WEAREREMPLOYMENT
		if (selection.getFlagType() == FLAG_TYPE_WEARER) {
			// Either the wearer or the employment may carry the flag, which gives six
			// placeholders.
			sqlFlag = " and ((WEARER.FLAG_ID = ? and WEARER.FLAGSTARTDATE >= ? and "
					+ "       WEARER.FLAGSTARTDATE <= ?) or "
					+ "(WEAREREMPLOYMENT.FLAG_ID = ? and "
					+ "       WEAREREMPLOYMENT.FLAGSTARTDATE >= ? and "
					+ "       WEAREREMPLOYMENT.FLAGSTARTDATE <= ?)) ";
		}
		
		// Related to NONUNIQUEITEM, WEARER, WEAREREMPLOYMENT
		if (selection.getFlagType() == FLAG_TYPE_ALL) {
			// Nine placeholders: the same triple for the item, the wearer and the employment.
			sqlFlag = " and ((NONUNIQUEITEM.FLAG_ID = ? "
					+ "     and NONUNIQUEITEM.FLAGSTARTDATE >= ? "
					+ "     and NONUNIQUEITEM.FLAGSTARTDATE <= ? ) or "
					+ "       (WEARER.FLAG_ID = ? and WEARER.FLAGSTARTDATE >= ? and "
					+ "       WEARER.FLAGSTARTDATE <= ?) or "
					+ "(WEAREREMPLOYMENT.FLAG_ID = ? and "
					+ "       WEAREREMPLOYMENT.FLAGSTARTDATE >= ? and "
					+ "       WEAREREMPLOYMENT.FLAGSTARTDATE <= ?))";
		}
		
		return sqlFlag;
	}

	/**
	 * Binds in the order in which getCountOfNonUniqueItemsToRag appends its conditions. It uses
	 * the same tests to decide which ranges are present, so both methods must change together.
	 */
	private void bindVariablesForCountingNonUniqueItemsToRag(RagInBatchSelectionDTO selection, PreparedStatement stmt) throws SQLException {
		
		int index = 1;
		// Related to CUSTOMERACTIVITIES.PROCESSBUSINESSUNIT_ID
		stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());

		// Related to PRODUCT, SIZEDEFINITION
		if ((selection.getMinProductCode() != null) && (selection.getMaxProductCode() != null)) {
			stmt.setString(index++, selection.getMinProductCode());
			stmt.setString(index++, selection.getMaxProductCode());
			if ((selection.getMinSizeCode() != null) && (selection.getMaxSizeCode() != null)) {
				stmt.setString(index++, selection.getMinSizeCode());
				stmt.setString(index++, selection.getMaxSizeCode());
			}
		}

		// Related to CUSTOMER
		if ((selection.getMinCustomerNo() > -1) && (selection.getMaxCustomerNo() > -1)) {
			stmt.setLong(index++, selection.getMinCustomerNo());
			stmt.setLong(index++, selection.getMaxCustomerNo());
		}

		// Related to WEARER
		if ((selection.getMinWearerNo() > -1) && (selection.getMaxWearerNo() > -1)) {
			stmt.setLong(index++, selection.getMinWearerNo());
			stmt.setLong(index++, selection.getMaxWearerNo());
		}

		// Related to WEAREREMPLOYMENT
		if ((selection.getMinWearerEmpNo() > -1) && (selection.getMaxWearerEmpNo() > -1)) {
			stmt.setLong(index++, selection.getMinWearerEmpNo());
			stmt.setLong(index++, selection.getMaxWearerEmpNo());
		}

		// Related to DEPARTMENT
		if ((selection.getMinDepartmentNo() > -1) && (selection.getMaxDepartmentNo() > -1)) {
			stmt.setLong(index++, selection.getMinDepartmentNo());
			stmt.setLong(index++, selection.getMaxDepartmentNo());
		}

		// Related to flag status
		int timesRepeatBindings = 1;
		if (selection.getFlag() != null) {
			// Related to WEARER, WEAREREMPLOYMENT
			if (selection.getFlagType() == FLAG_TYPE_WEARER)
				timesRepeatBindings = 2;
			else
				// Related to NONUNIQUEITEM, WEARER, WEAREREMPLOYMENT
				if (selection.getFlagType() == FLAG_TYPE_ALL)
					timesRepeatBindings = 3;
			
			for (int i = 0; i < timesRepeatBindings; i++) {
				stmt.setLong(index++, selection.getFlag().getID());
				stmt.setDate(index++, selection.getMinFlagDate());
				stmt.setDate(index++, selection.getMaxFlagDate());
			}
		}
		
		// RAG reason
		if (selection.getRagReason() != null) {
			// This is the last placeholder, so the index is not advanced.
			stmt.setLong(index, selection.getRagReason().getID());
		}
	}

	/**
	 * Lists the items to rag for the selection held in SelectionCriteria, ordered by customer
	 * number, wearer number, product code and size code. Each item comes with a partly filled
	 * inventory, employment, wearer and customer tree. Unlike the count query, this one writes the
	 * numeric ranges and the business unit into the SQL text and binds only the language, the
	 * codes and the flag values.
	 */
	public List<NonUniqueItem> getNonUniqueItemsToRag(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<NonUniqueItem> al = new ArrayList<NonUniqueItem>();

		String sqlColumns = "";
		String sqlTables = "";
		String sqlWhere = "";

		SelectionCriteria.ConditionObject co = null;

		// Selection criteria
		boolean testRun = true;
		long minCustomerNo = -1;
		long maxCustomerNo = -1;
		long minDepartmentNo = -1;
		long maxDepartmentNo = -1;
		long minWearerNo = -1;
		long maxWearerNo = -1;
		long minWearerEmpNo = -1;
		long maxWearerEmpNo = -1;
		String minProductCode = null;
		String maxProductCode = null;
		String minSizeCode = null;
		String maxSizeCode = null;
		Flag flag = null;
		Date flagStartDate_StartDate = null;
		Date flagStartDate_EndDate = null;
		int flagType = 0;

		try {
			// Each criterion is optional, and a missing one keeps its -1 or null default. The
			// casts expect Long, String, Flag, Date, Boolean and Integer values; any other type
			// fails with a ClassCastException, which the catch below handles.
			co = sc.getConditionForField("minCustomerNo");
			if (co != null)
				minCustomerNo = ((Long) co.getValue()).longValue();
			co = sc.getConditionForField("maxCustomerNo");
			if (co != null)
				maxCustomerNo = ((Long) co.getValue()).longValue();

			co = sc.getConditionForField("minDepartmentNo");
			if (co != null)
				minDepartmentNo = ((Long) co.getValue()).longValue();
			co = sc.getConditionForField("maxDepartmentNo");
			if (co != null)
				maxDepartmentNo = ((Long) co.getValue()).longValue();

			co = sc.getConditionForField("minWearerNo");
			if (co != null)
				minWearerNo = ((Long) co.getValue()).longValue();
			co = sc.getConditionForField("maxWearerNo");
			if (co != null)
				maxWearerNo = ((Long) co.getValue()).longValue();

			co = sc.getConditionForField("minWearerEmpNo");
			if (co != null)
				minWearerEmpNo = ((Long) co.getValue()).longValue();
			co = sc.getConditionForField("maxWearerEmpNo");
			if (co != null)
				maxWearerEmpNo = ((Long) co.getValue()).longValue();

			co = sc.getConditionForField("minProductCode");
			if (co != null)
				minProductCode = (String) co.getValue();
			co = sc.getConditionForField("maxProductCode");
			if (co != null)
				maxProductCode = (String) co.getValue();

			co = sc.getConditionForField("minSizeCode");
			if (co != null)
				minSizeCode = (String) co.getValue();
			co = sc.getConditionForField("maxSizeCode");
			if (co != null)
				maxSizeCode = (String) co.getValue();

			co = sc.getConditionForField("flag");
			if (co != null)
				flag = (Flag) co.getValue();
			co = sc.getConditionForField("flagStartDate_StartDate");
			if (co != null)
				flagStartDate_StartDate = (Date) co.getValue();
			co = sc.getConditionForField("flagStartDate_EndDate");
			if (co != null)
				flagStartDate_EndDate = (Date) co.getValue();

			co = sc.getConditionForField("testRun");
			if (co != null)
				testRun = ((Boolean) co.getValue()).booleanValue();

			co = sc.getConditionForField("flagType");
			if (co != null)
				flagType = ((Integer) co.getValue()).intValue();

			// Build columns in the SQL statement
			sqlColumns = "NONUNIQUEITEM.NONUNIQUEITEM_ID, CUSTOMER.CUSTOMERNUMBER, WEARER.WEARERNUMBER, "
					+ "WEARERINVENTORY.WEARERINVENTORY_ID, WEAREREMPLOYMENT.WEAREREMPLOYMENT_ID, WEARER.WEARER_ID, "
					+ "CUSTOMER.CUSTOMER_ID, PRODUCT.PRODUCT_ID, PRODUCT.CODE, "
					+ getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT")
					+ ", SIZEDEFINITION.SIZEDEFINITION_ID, SIZEDEFINITION.CODE, " + getCFsDescriptionSubSelect("SIZEDEFINITION.SIZEDEFINITION_ID", "SIZEDEFINITION")
					+ ", FREEITEM, ISSUEDATE, WEAREREMPLOYMENT.DISTRIBUTIONPOINT_ID, "
					+ "CUSTOMER.DEFAULTBUSINESSUNIT_ID, CUSTOMER.NAME, WEARER.FULLNAME, WEARERINVENTORY.FINISHINGMETHOD_ID, NONUNIQUEITEM.FLAG_ID, NONUNIQUEITEM.FLAGSTARTDATE ";

			// Build the FROM clause in the SQL statement
			sqlTables = " NONUNIQUEITEM ";

			sqlTables += ", WEARERINVENTORY, WEAREREMPLOYMENT, WEARER, CUSTOMER, CUSTOMERACTIVITIES, "
					+ " PRODUCT, PRODUCTGROUP, SIZEDEFINITION ";

			// Build the WHERE clause in the SQL statement
			sqlWhere = " NONUNIQUEITEM.WEARERINVENTORY_ID = WEARERINVENTORY.WEARERINVENTORY_ID "
					+ " AND WEARERINVENTORY.WEAREREMPLOYMENT_ID = WEAREREMPLOYMENT.WEAREREMPLOYMENT_ID "
					+ " AND WEAREREMPLOYMENT.WEARER_ID  = WEARER.WEARER_ID " + " AND WEARER.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID "
					+ " AND WEARERINVENTORY.PRODUCT_ID = PRODUCT.PRODUCT_ID "
					+ " AND WEARERINVENTORY.SIZEDEFINITION_ID = SIZEDEFINITION.SIZEDEFINITION_ID "
					+ " AND CUSTOMERACTIVITIES.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID "
					+ " AND PRODUCT.PRODUCTGROUP_ID = PRODUCTGROUP.PRODUCTGROUP_ID "
					+ " AND CUSTOMERACTIVITIES.ACTIVITY_ID = PRODUCTGROUP.ACTIVITY_ID " + " AND CUSTOMERACTIVITIES.PROCESSBUSINESSUNIT_ID = "
					+ getSession().getCurrentBusinessUnit().getID() + " ";

			// Related to PRODUCT, SIZEDEFINITION
			if ((minProductCode != null) && (maxProductCode != null)) {
				sqlWhere += " AND PRODUCT.CODE >= ? AND PRODUCT.CODE <= ?";
				if ((minSizeCode != null) && (maxSizeCode != null)) {
					sqlWhere += " AND SIZEDEFINITION.CODE >= ? AND SIZEDEFINITION.CODE <= ?";
				}
			}

			// Related to CUSTOMER
			if ((minCustomerNo > -1) && (maxCustomerNo > -1)) {
				// The customer, wearer, employment and department bounds are concatenated as
				// numbers. They therefore add no placeholders, and the binding step skips them.
				sqlWhere += " AND CUSTOMER.CUSTOMERNUMBER >= " + minCustomerNo + " AND CUSTOMER.CUSTOMERNUMBER <= "
						+ maxCustomerNo;
			}

			// Related to WEARER
			if ((minWearerNo > -1) && (maxWearerNo > -1)) {
				sqlWhere += " AND WEARER.WEARERNUMBER >= " + minWearerNo + " AND WEARER.WEARERNUMBER <= " + maxWearerNo;
			}

			// Related to WEAREREMPLOYMENT
			if ((minWearerEmpNo > -1) && (maxWearerEmpNo > -1)) {
				sqlWhere += " AND WEAREREMPLOYMENT.SEQUENCENUMBER >= " + minWearerEmpNo
						+ " AND WEAREREMPLOYMENT.SEQUENCENUMBER <= " + maxWearerEmpNo;
			}

			// Related to DEPARTMENT
			if ((minDepartmentNo > -1) && (maxDepartmentNo > -1)) {
				sqlTables += ", DEPARTMENT, DISTRIBUTIONPOINT ";
				sqlWhere += " AND WEAREREMPLOYMENT.DISTRIBUTIONPOINT_ID = DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID "
						+ " AND DISTRIBUTIONPOINT.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT_ID "
						+ " AND DEPARTMENT.DEPARTMENTNUMBER >= " + minDepartmentNo + " AND DEPARTMENT.DEPARTMENTNUMBER <= "
						+ maxDepartmentNo;
			}

			// Related to flag status
			if (flag != null) {
				// NONUNIQUEITEM
				if (flagType == FLAG_TYPE_GARMENT) {
					sqlWhere += " AND NONUNIQUEITEM.FLAG_ID = ? " + " AND NONUNIQUEITEM.FLAGSTARTDATE >= ? " + " AND NONUNIQUEITEM.FLAGSTARTDATE <= ? ";
				}
				// WEARER, WEAREREMPLOYMENT
				if (flagType == FLAG_TYPE_WEARER) {
					sqlWhere += " AND ((WEARER.FLAG_ID = ? AND WEARER.FLAGSTARTDATE >= ? AND "
							+ "       WEARER.FLAGSTARTDATE <= ?) OR "
							+ "(WEAREREMPLOYMENT.FLAG_ID = ? AND "
							+ "       WEAREREMPLOYMENT.FLAGSTARTDATE >= ? AND "
							+ "       WEAREREMPLOYMENT.FLAGSTARTDATE <= ?)) ";
				}
				// NONUNIQUEITEM, WEARER, WEAREREMPLOYMENT
				if (flagType == FLAG_TYPE_ALL) {
					sqlWhere += " AND ((NONUNIQUEITEM.FLAG_ID = ? "
							+ "     AND NONUNIQUEITEM.FLAGSTARTDATE >= ? "
							+ "     AND NONUNIQUEITEM.FLAGSTARTDATE <= ? ) OR "
							+ "       (WEARER.FLAG_ID = ? AND WEARER.FLAGSTARTDATE >= ? AND "
							+ "       WEARER.FLAGSTARTDATE <= ?) OR "
							+ "(WEAREREMPLOYMENT.FLAG_ID = ? AND "
							+ "       WEAREREMPLOYMENT.FLAGSTARTDATE >= ? AND "
							+ "       WEAREREMPLOYMENT.FLAGSTARTDATE <= ?))";
				}
			}

			// Create the SQL statement and retrieve values from db
			String sqlStatement = "SELECT " + sqlColumns + " from " + sqlTables + " where " + sqlWhere
					+ " order by CUSTOMER.CUSTOMERNUMBER, WEARER.WEARERNUMBER, PRODUCT.CODE, SIZEDEFINITION.CODE ";
			// Outside a test run, FOR UPDATE locks the selected rows until the transaction ends.
			if (!testRun) {
				sqlStatement += " for update ";
			}
			stmt = con.prepareStatement(sqlStatement);

			// Bind variables
			int index = 1;

			// The WHERE clause starts its placeholders with the product codes. The first two
			// placeholders must therefore belong to the product and size description sub-selects
			// in the column list, and both take the session language.
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());

			// Related to PRODUCT, SIZEDEFINITION
			if ((minProductCode != null) && (maxProductCode != null)) {
				stmt.setString(index++, minProductCode);
				stmt.setString(index++, maxProductCode);
				if ((minSizeCode != null) && (maxSizeCode != null)) {
					stmt.setString(index++, minSizeCode);
					stmt.setString(index++, maxSizeCode);
				}
			}

			// Related to flag status, one set of bindings per flagged table
			if (flag != null) {
				// The first triple serves every flag type. A second triple is added for types 2
				// and 3, and a third for type 3, matching the clauses built above.
				stmt.setLong(index++, flag.getID());
				stmt.setDate(index++, flagStartDate_StartDate);
				stmt.setDate(index++, flagStartDate_EndDate);
				if ((flagType == FLAG_TYPE_WEARER) || (flagType == FLAG_TYPE_ALL)) {
					stmt.setLong(index++, flag.getID());
					stmt.setDate(index++, flagStartDate_StartDate);
					stmt.setDate(index++, flagStartDate_EndDate);
				}
				if (flagType == FLAG_TYPE_ALL) {
					stmt.setLong(index++, flag.getID());
					stmt.setDate(index++, flagStartDate_StartDate);
					stmt.setDate(index++, flagStartDate_EndDate);
				}
			}

			rs = stmt.executeQuery();

			while (rs.next()) {

				NonUniqueItem nonUniqueItem = new NonUniqueItem(rs.getLong(1));

				// Wearer inventory details
				nonUniqueItem.setWearerInventory(new WearerInventory(rs.getLong(4)));

				// Wearer employment details
				nonUniqueItem.getWearerInventory().setWearerEmployment(new WearerEmployment(rs.getLong(5)));

				// Wearer details
				nonUniqueItem.getWearerInventory().getWearerEmployment().setWearer(new Wearer(rs.getLong(6)));

				// Customer details
				nonUniqueItem.getWearerInventory().getWearerEmployment().getWearer().setCustomer(new Customer(rs.getLong(7)));
				nonUniqueItem.getWearerInventory().getWearerEmployment().getWearer().getCustomer().setNumber(rs.getLong(2));
				nonUniqueItem.getWearerInventory().getWearerEmployment().getWearer().setWearerNumber(rs.getLong(3));

				// Product details
				nonUniqueItem.getWearerInventory().setProduct(new Product(rs.getLong(8)));
				nonUniqueItem.getWearerInventory().getProduct().setCode(rs.getString(9));
				nonUniqueItem.getWearerInventory().getProduct().addDescription(new DescriptionObject(' ', getSession().getCurrentLanguage(), rs.getString(10)));

				// Size definition details
				nonUniqueItem.getWearerInventory().setSizeDefinition(new SizeDefinition(rs.getLong(11)));
				nonUniqueItem.getWearerInventory().getSizeDefinition().setCode(rs.getString(12));
				nonUniqueItem.getWearerInventory().getSizeDefinition().addDescription(new DescriptionObject(' ', getSession().getCurrentLanguage(), rs.getString(13)));

				// Non-unique item details
				nonUniqueItem.setFreeItem("Y".equals(rs.getString(14)));
				nonUniqueItem.setIssueDate(rs.getDate(15));
				// Distribution point details
				nonUniqueItem.getWearerInventory().getWearerEmployment().setDistributionPoint(new DistributionPoint(rs.getLong(16)));
				// Business unit details
				nonUniqueItem.getWearerInventory().getWearerEmployment().getWearer().getCustomer().setDefaultBU(new BusinessUnit(rs.getLong(17)));
				// Customer name
				nonUniqueItem.getWearerInventory().getWearerEmployment().getWearer().getCustomer().setName(rs.getString(18));
				// Wearer full name
				nonUniqueItem.getWearerInventory().getWearerEmployment().getWearer().setFullName(rs.getString(19));
				// Finishing method details
				nonUniqueItem.getWearerInventory().setFinishingMethod(new FinishingMethod(rs.getLong(20)));

				// The item's own flag is read with wasNull, so a missing flag stays null instead
				// of becoming Flag 0.
				long id21 = rs.getLong(21);
				if (rs.wasNull()) {
					nonUniqueItem.setFlag(((Flag) null));
				} else {
					nonUniqueItem.setFlag(new Flag(id21));
				}
				nonUniqueItem.setFlagStartDate(rs.getDate(22));

				al.add(nonUniqueItem);
			}

		} catch (Exception e) {
			// After a handled error the rows read so far are returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * Overload that uses the current transaction connection.
	 */
	public int updateNonUniqueItemFlagWhenReplaced(long replacementWorkOrderLineID, long replacementWorkOrderID, int quantity) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		return updateNonUniqueItemFlagWhenReplaced(con, replacementWorkOrderLineID, replacementWorkOrderID, quantity);
	}

	/**
	 * Activates the replacement flag for items that wait on a replacement work order line, or on
	 * any line of a work order when the line ID is -1. Items are taken oldest issue date first. Up
	 * to quantity of them get today as flag start date, and each one adds 1 to its inventory's
	 * quantity to be returned as replacement. A quantity of -1 means no limit; with quantity 2 and
	 * three waiting items, the two oldest are activated and 2 is returned.
	 */
	public int updateNonUniqueItemFlagWhenReplaced(Connection con, long replacementWorkOrderLineID, long replacementWorkOrderID, int quantity) throws ServerArchipelException {
		String sqlStatement = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		PreparedStatement stmt2 = null;
		PreparedStatement stmt3 = null;
		Flag autoReplacementFlag = null;
		long nonUniqueItemToBeReplacedID;
		long wearerInventoryID;

		try {
			// Automatic flag 4 is read from the cache. If it cannot be found, nothing is changed
			// and 0 is returned.
			autoReplacementFlag = appServerCache.getAutoFlag(4);
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}
		// No Automatic flag for purchase replacement
		if (autoReplacementFlag == null) {
			return 0;
		}
		
		int countOnSuccess = 0;
		int noOfItemsReplaced = 0;
		
		Date today = Date.valueOf(LocalDate.now());

		try {
			// An item is waiting when it carries that automatic flag with a start date after
			// today. For line ID -1 the WORKORDERLINE table is joined, and the bound ID is
			// compared with its work order ID instead.
			sqlStatement = "SELECT NONUNIQUEITEM_ID, WEARERINVENTORY_ID FROM NONUNIQUEITEM " + (replacementWorkOrderLineID == -1 ? ", WORKORDERLINE " : " ") + "WHERE REPLACEMENTWORKORDERLINE_ID = "
					+ (replacementWorkOrderLineID == -1 ? " WORKORDERLINE.WORKORDERLINE_ID AND  WORKORDERLINE.WORKORDER_ID = " : " ") + "? AND  FLAG_ID = ? AND FLAGSTARTDATE > ? ORDER BY ISSUEDATE ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, replacementWorkOrderLineID != -1 ? replacementWorkOrderLineID : replacementWorkOrderID);
			stmt.setLong(2, autoReplacementFlag.getID());
			stmt.setDate(3, today);
			rs = stmt.executeQuery();

			sqlStatement = "UPDATE NONUNIQUEITEM SET FLAGSTARTDATE = ?, TIMESTAMP = ?, SYSTEMUSER_ID = ?  WHERE NONUNIQUEITEM_ID = ? ";
			stmt2 = con.prepareStatement(sqlStatement);

			sqlStatement = "UPDATE WEARERINVENTORY SET QTYTOBERETURNEDREPLACEMENT = QTYTOBERETURNEDREPLACEMENT + 1, TIMESTAMP = ?, SYSTEMUSER_ID = ?  WHERE WEARERINVENTORY_ID = ? ";
			stmt3 = con.prepareStatement(sqlStatement);

			// The quantity test runs after next, so once the limit is reached one more row is
			// fetched than is processed. That row is never updated.
			while (rs.next() && ((quantity == -1) || (noOfItemsReplaced < quantity))) {
				nonUniqueItemToBeReplacedID = rs.getLong(1);
				wearerInventoryID = rs.getLong(2);

				// Activate the NONUNIQUEITEM flag for replacement and set the flag start date to today
				stmt2.setDate(1, today);
				stmt2.setTimestamp(2, Timestamp.valueOf(LocalDateTime.now()));
				stmt2.setLong(3, getSession().getSysUserProfile().getID());
				stmt2.setLong(4, nonUniqueItemToBeReplacedID);
				stmt2.execute();
				
				// With the merchandise buyout charge module, the item's MBYO start date is moved
				// to the same day.
				if (systemSettingsAndModulesMgr.hasModule(ABSModules.MERCHANDISEBUYOUTCHARGE)) {
					// Update the start date of the MBYO record of the item
					MBYOProcessing mbyoProcessing = Main.getBean(MBYOProcessing.class);
					mbyoProcessing.updateNonUniqueMBYOStartDate(nonUniqueItemToBeReplacedID, today);
				}
				
				// Increase the number of 'to be returned as replacement' items
				stmt3.setTimestamp(1, Timestamp.valueOf(LocalDateTime.now()));
				stmt3.setLong(2, getSession().getSysUserProfile().getID());
				stmt3.setLong(3, wearerInventoryID);
				stmt3.execute();
				noOfItemsReplaced++;
			}
			
			countOnSuccess = noOfItemsReplaced;
	
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// After a handled error, the count of items already updated is returned. Those updates
			// are not undone here.
			countOnSuccess = noOfItemsReplaced;
		} finally {
			try {
				DbUtils.close(rs, stmt);
				DbUtils.close(stmt2);
				DbUtils.close(stmt3);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		return countOnSuccess;
	}

	/**
	 * Activates automatic flag 12 on items parked with the getABSMaxDate value as flag start date.
	 * Items are linked through the substitute work order line, or through any line of the work
	 * order when the line ID is -1. Activation sets the start date to today.
	 */
	public int activateNonUniqueItemFlagForSubstitute(long substituteWorkOrderID, long substituteWorkOrderLineID, int quantity) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		String sqlStatement = null;
		PreparedStatement stmt = null;
		PreparedStatement stmt2 = null;
		PreparedStatement stmt3 = null;
		ResultSet rs = null;
		Flag autoSubstituteFlag = null;
		
		try {
			autoSubstituteFlag = appServerCache.getAutoFlag(12);
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}
		// No Automatic flag for replacement of substitute orders
		if (autoSubstituteFlag == null) {
			return 0;
		}

		int countOnSuccess = 0;
		int qtyActivated = 0;
		
		try {
			
			// A quantity of -1 activates all matching items in one UPDATE and returns -1, not the
			// number of rows changed.
			if (quantity == -1) {
				int line = 1;
				
				// The EXISTS ties each item's substitute line to the given line, or to a line of
				// the given work order. Only items that still carry the maximum date are changed.
				sqlStatement = "update nonuniqueitem set flagstartdate = ?, systemuser_id = ?, timestamp = ? where exists (select wol.workorderline_id from workorderline wol " +
					   			(substituteWorkOrderLineID == -1 ? ", workorder wo " : "") +
					   			"where nonuniqueitem.substituteworkorderline_id = wol.workorderline_id and " + 
					   			(substituteWorkOrderLineID == -1 ?
					   			"wol.workorder_id = wo.workorder_id and wo.workorder_id = ?) " :
					   			"wol.workorderline_id = ? ) ") +
					   	 " and flag_id = ? " + 
					   	 " and flagstartdate = ? ";
				stmt = con.prepareStatement(sqlStatement);
				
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
				countOnSuccess = -1;
			}
			else {
				// For a limited quantity, the parked items are listed oldest issue date first and
				// updated one at a time.
				sqlStatement = "select u.nonuniqueitem_id from nonuniqueitem u " +
						   	   (substituteWorkOrderLineID == -1 ? ", workorder wo, workorderline wol " : "") + 
						   	   "where u.flag_id =  ? " +
						   	   "and u.flagstartdate = ? " +
						   	   "and u.substituteworkorderline_id =  " + 
						   	   (substituteWorkOrderLineID == -1 ?
						   	   " wol.workorderline_id and wol.workorder_id = wo.workorder_id and wo.workorder_id = ? " :
						   	   " ? ") +
						   	   "order by u.issuedate ";
				stmt2 = con.prepareStatement(sqlStatement);
		
				// The UPDATE also requires the item to still carry the automatic flag.
				sqlStatement = "update nonuniqueitem  set flagstartdate = ?, systemuser_id = ?, timestamp = ? where nonuniqueitem_id = ? and flag_id = ? ";
				stmt3 = con.prepareStatement(sqlStatement);
				
				// Retrieve non unique items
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
		
				// A quantity of 0, or any negative value other than -1, activates nothing and
				// returns 0.
				while (rs.next() && qtyActivated < quantity) {
					id = rs.getLong(1);
					
					// Activate the NONUNIQUEITEM for replacement
					line = 1;
					stmt3.setDate(line++, Date.valueOf(LocalDate.now()));
					stmt3.setLong(line++, getSession().getSysUserProfile().getID());
					stmt3.setTimestamp(line++, Timestamp.valueOf(LocalDateTime.now()));
					stmt3.setLong(line++, id);
					stmt3.setLong(line++, autoSubstituteFlag.getID());
					stmt3.execute();
					qtyActivated++;
				}
				countOnSuccess = qtyActivated;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// After a handled error, the number already activated is returned.
			countOnSuccess = qtyActivated;
		} finally {
			try {
				DbUtils.close(stmt);
				if (stmt2 != null) {
					stmt2.close();
				}
				if (stmt3 != null) {
					stmt3.close();
				}
				DbUtils.close(rs);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		return countOnSuccess;
	}

	/**
	 * Same activation as the limited path of activateNonUniqueItemFlagForSubstitute, but for a
	 * single substitute work order line. Here a quantity of -1 updates all parked items one by one
	 * and returns the real count.
	 */
	public int updateNonUniqueItemFlagWhenSubstitute(long workOrderLineID, int quantity) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		String sqlStatement = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		PreparedStatement stmt2 = null;
		Flag autoSubstituteFlag = null;
		long nonUniqueItemToBeReplacedID;

		try {
			autoSubstituteFlag = appServerCache.getAutoFlag(12);
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}
		// No Automatic flag for replacement of substitute orders
		if (autoSubstituteFlag == null) {
			return 0;
		}

		int countOnSuccess = 0;
		int noOfItems = 0;

		try {
			// Parked items carry automatic flag 12 with the getABSMaxDate value, and are taken
			// oldest issue date first.
			sqlStatement = "SELECT NONUNIQUEITEM_ID FROM NONUNIQUEITEM WHERE SUBSTITUTEWORKORDERLINE_ID = ? AND  FLAG_ID = ? AND FLAGSTARTDATE = ? ORDER BY ISSUEDATE ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, workOrderLineID);
			stmt.setLong(2, autoSubstituteFlag.getID());
			stmt.setDate(3, ABSDateUtils.getABSMaxDate());
			rs = stmt.executeQuery();

			sqlStatement = "UPDATE NONUNIQUEITEM SET FLAGSTARTDATE = ?, TIMESTAMP = ?, SYSTEMUSER_ID = ?  WHERE NONUNIQUEITEM_ID = ? ";
			stmt2 = con.prepareStatement(sqlStatement);

			while (rs.next() && ((quantity == -1) || (noOfItems < quantity))) {
				nonUniqueItemToBeReplacedID = rs.getLong(1);
				stmt2.setDate(1, Date.valueOf(LocalDate.now()));
				stmt2.setTimestamp(2, Timestamp.valueOf(LocalDateTime.now()));
				stmt2.setLong(3, getSession().getSysUserProfile().getID());
				stmt2.setLong(4, nonUniqueItemToBeReplacedID);
				stmt2.execute();
				noOfItems++;
			}

			countOnSuccess = noOfItems;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			countOnSuccess = noOfItems;
		} finally {
			try {
				DbUtils.close(stmt);
				if (stmt2 != null) {
					stmt2.close();
				}
				DbUtils.close(rs);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		return countOnSuccess;
	}

	public void ragInBatch(List<Long> wiList, ReasonCode adjustmentReason, RagReason ragReason) throws ServerArchipelException {
		// Passes onlyReplacedItems false and no invoice date, so the flag and date filter of the
		// full overload is never added.
		ragInBatch(wiList, adjustmentReason, ragReason, false, null, false);
	}

	public void ragInBatch(List<Long> wiList, ReasonCode adjustmentReason, RagReason ragReason, boolean onlyReplacedItems,
			Date invoiceDate, boolean fromSettlement) throws ServerArchipelException {
		// Wraps the arguments in a RagInBatchParameter. The flag and the loss charge invoice line
		// stay at whatever that class sets when they are not given.
		RagInBatchParameter ragInBatchParameter = new RagInBatchParameter().setAdjustmentReason(adjustmentReason)
				.setRagReason(ragReason).setOnlyReplacedItems(onlyReplacedItems).setFlagStartDate(invoiceDate).setFromSettlement(fromSettlement);
		ragInBatch(wiList, ragInBatchParameter);
	}
	
	/**
	 * Rags the charged-for-loss items of each listed inventory. When onlyReplacedItems is set and
	 * a flag start date is given, only items are taken that carry the chosen automatic flag (or
	 * flag 4 or 7 when the flag is 0) with a start date on or before that date.
	 */
	public void ragInBatch(List<Long> wiList, RagInBatchParameter paramsObj) throws ServerArchipelException {

		// No items to be RAGed
		if (ABSCollectionsUtils.isEmpty(wiList)
				|| (paramsObj.getFlag() != 0 && paramsObj.getFlag() != 7 && paramsObj.getFlag() != 4)) {
			return;
		}

		boolean replaceForFlags = paramsObj.isOnlyReplacedItems() && paramsObj.getFlagStartDate() != null;
		setAutoFlagsForRagInBatch(paramsObj, replaceForFlags);

		// No automatic flag for replacement and decrease loss item
		if (replaceForFlags && paramsObj.getFlag() != 0 && paramsObj.getAutoFlag() == null) {
			return;
		}
		
		Connection conn = null;
		PreparedStatement stmt = null;

		try {
			// ScanProcedures is taken from the bean container and initialized once for the whole
			// batch.
			ScanProcedures scanProcedures = Main.getBean(ScanProcedures.class);
			scanProcedures.initialize(null);

			conn = Transaction.getConnection();
			// One statement is prepared for the whole batch and bound again for each inventory.
			String sqlStatement = getSqlStmtForRagInBatch(paramsObj.getFlag(), paramsObj.getLossChargeInvoiceLineId(), replaceForFlags);
		
			stmt = conn.prepareStatement(sqlStatement);
			
			// These two objects are reused for every row of every inventory. Each iteration
			// overwrites their ID and loaded fields, so nothing should keep a reference to them
			// between iterations.
			NonUniqueItem nonUniqueItem = new NonUniqueItem();
			WearerInventory wearerInventory = new WearerInventory();

			for (Long wiID : wiList) {
				ragInBatchByWearerInventory(wiID, paramsObj, 
						replaceForFlags, stmt, scanProcedures, nonUniqueItem, wearerInventory);
			}
		} catch (SQLException ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * Binds the shared statement for one inventory in the placeholder order of
	 * getSqlStmtForRagInBatch, reloads the shared inventory and rags each item returned.
	 */
	private void ragInBatchByWearerInventory(Long wiID, RagInBatchParameter parametersObject,
			boolean replaceForFlags, PreparedStatement stmt, ScanProcedures scanProcedures, 
			NonUniqueItem nonUniqueItem, WearerInventory wearerInventory) throws SQLException, ServerArchipelException {
		
		int idx = 1;
		
		stmt.setLong(idx++, wiID);
		
		if (replaceForFlags) {
			if (parametersObject.getFlag() != 0) {
				stmt.setLong(idx++, parametersObject.getAutoFlag().getID());
			} else {
				stmt.setLong(idx++, parametersObject.getAutoReplacementFlag().getID()); 
				stmt.setLong(idx++, parametersObject.getAutoDecreaseFlag().getID()); 
			}
			stmt.setDate(idx++, parametersObject.getFlagStartDate());
		}
		
		if (parametersObject.getLossChargeInvoiceLineId() > 0) {
			stmt.setLong(idx, parametersObject.getLossChargeInvoiceLineId());
		}
		
		ResultSet rs = stmt.executeQuery();
		
		wearerInventory.setID(wiID);
		// genericLoadInfo fills the inventory once for each inventory. ragNonUniqueItem later
		// reads its product, size and finishing method.
		genericLoadInfo(wearerInventory);
		
		while (rs.next()) {
			
			idx = 1;
		
			nonUniqueItem.setID(rs.getLong(idx++)); //nonUniqueItemId
			
			long customerID = rs.getLong(idx++); //customerId
			long defBusinessUnitID = rs.getLong(idx++); //defBusinessUnitId
			long weID = rs.getLong(idx++); //weId
			// Column 5 is the last one, so the index is not advanced.
			long dipID = rs.getLong(idx);  //dipId
			
			// loadInfo reloads the item under its new ID. The shared, fully loaded inventory then
			// replaces the bare one that loadInfo created.
			loadInfo(nonUniqueItem);
			
			nonUniqueItem.setWearerInventory(wearerInventory);
			
			ragNonUniqueItem(nonUniqueItem, parametersObject.getAdjustmentReason(), 
					parametersObject.getRagReason(), customerID, 
					defBusinessUnitID, weID, dipID, 
					scanProcedures, parametersObject.isFromSettlement());
		}
		
		// If an exception leaves the loop, the result set is closed together with the statement in
		// ragInBatch's finally block, because closing a JDBC statement closes its current result
		// set.
		rs.close();
	}
	
	/**
	 * Fetches automatic flags only when replaceForFlags holds: the requested flag when it is
	 * nonzero, otherwise both 4 and 7. They are stored on the parameter object for the binding
	 * step.
	 */
	private void setAutoFlagsForRagInBatch(RagInBatchParameter parametersObject, boolean replaceForFlags) {
		
		if (replaceForFlags) {
			if (parametersObject.getFlag() != 0) {
				parametersObject.setAutoFlag(getAutoFlag(parametersObject.getFlag()));
			} else {
				parametersObject.setAutoReplacementFlag(getAutoFlag(4)); // Replacement flag
				parametersObject.setAutoDecreaseFlag(getAutoFlag(7)); // Inventory decrease flag
			}
		}
	}
	
	/**
	 * Builds the per-inventory select over charged-for-loss items only. It can be narrowed by flag
	 * and start date and by loss charge invoice line, and its placeholders come in the order
	 * inventory, flag or flags, date, invoice line.
	 */
	private String getSqlStmtForRagInBatch(int flag, long lossChargeInvoiceLineId, boolean replaceForFlags) {
		
		String sqlStatement = ""
			+ "select NUI.NONUNIQUEITEM_ID, C.CUSTOMER_ID, C.DEFAULTBUSINESSUNIT_ID, WE.WEAREREMPLOYMENT_ID, WE.DISTRIBUTIONPOINT_ID "
			+ " from NONUNIQUEITEM NUI "
			+ "  join WEARERINVENTORY WI on WI.WEARERINVENTORY_ID = NUI.WEARERINVENTORY_ID "
			+ " join WEAREREMPLOYMENT WE on WE.WEAREREMPLOYMENT_ID = WI.WEAREREMPLOYMENT_ID "
			+ "  join WEARER W on W.WEARER_ID = WE.WEARER_ID "
			+ "  join CUSTOMER C on C.CUSTOMER_ID = W.CUSTOMER_ID "
			+ " where NUI.WEARERINVENTORY_ID = ? "
			+ "   and NUI.CHARGEDFORLOSS = 'Y' ";
		
		if (replaceForFlags) {
			// Flag 0 needs two flag IDs, hence IN (?, ?). The start date is inclusive.
			sqlStatement += "   and " + (flag != 0 ? "NUI.FLAG_ID = ? " : "NUI.FLAG_ID IN (?, ?) ") 
						 + "   and nui.FLAGSTARTDATE <= ?";
		}
		
		if (lossChargeInvoiceLineId > 0) {
			sqlStatement += " and NUI.LOSSCHARGEINVOICELINE_ID = ? ";
		}
		return sqlStatement;
	}

	/**
	 * Rags every item of the given, already loaded inventory. The customer, default business unit,
	 * employment and distribution point come from the inventory's object tree, not from SQL.
	 * Returns the number of items passed on, or 0 after a handled error, whatever was processed
	 * before it.
	 */
	public int ragInBatch(WearerInventory wInv, ReasonCode adjustmentReason, RagReason ragReason, ScanProcedures scanProcedures) throws ServerArchipelException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int count = 0;

		try {
			conn = Transaction.getConnection();
			// The joins to employment, wearer and customer add no columns. As inner joins, they
			// only drop items whose chain is incomplete.
			String sqlStatement = "select nui.nonuniqueitem_id " + " from nonuniqueitem nui, wearerinventory wi, weareremployment we, wearer w, customer c " + " where nui.wearerinventory_id = ? and "
					+ " 			nui.wearerinventory_id = wi.wearerinventory_id and "
					+ " 			wi.weareremployment_id = we.weareremployment_id and "
					+ " 			we.wearer_id = w.wearer_id and "					
					+ " 			w.customer_id = c.customer_id";
			
			stmt = conn.prepareStatement(sqlStatement);

			stmt.setLong(1, wInv.getID());

			rs = stmt.executeQuery();

			NonUniqueItem nonUniqueItem;
			// These values are read once and shared by every item of the inventory.
			Customer cust = wInv.getWearerEmployment().getWearer().getCustomer();
			BusinessUnit bu = wInv.getWearerEmployment().getWearer().getCustomer().getDefaultBU();
			WearerEmployment wemp = wInv.getWearerEmployment();
			DistributionPoint dip = wInv.getWearerEmployment().getDistributionPoint();
			
			while (rs.next()) {
				nonUniqueItem = new NonUniqueItem(rs.getLong(1));

				loadInfo(nonUniqueItem);
				
				nonUniqueItem.setWearerInventory(wInv);
			
				ragNonUniqueItem(nonUniqueItem, adjustmentReason, ragReason, cust.getID(), bu.getID(), wemp.getID(), dip.getID(), scanProcedures, false);
				count++;
			}

		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			count = 0;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return count;
	}

	/**
	 * Wraps one item in a ReturnToStockNonUIPO with quantity 1 and hands it to ScanProcedures.
	 * determineResidualValue gets the item's issue date and today's date and returns a list: the
	 * norm lifetime first, the calculated percentage second. The calculated percentage also serves
	 * as the entered percentage, and a wearer garment budget transaction is requested.
	 */
	private void ragNonUniqueItem(NonUniqueItem nonUniqueItem, ReasonCode adjustmentReason, RagReason ragReason, long customerID, long defBusinessUnitID, long weID,
			long dipID, ScanProcedures sp, boolean fromSettlement) throws ServerArchipelException {
		ArrayList normValueAndResValue = sp.determineResidualValue(customerID, nonUniqueItem.getWearerInventory().getProduct().getID(), nonUniqueItem.getWearerInventory().getSizeDefinition().getID(),
				nonUniqueItem.getWearerInventory().getFinishingMethod().getID(), nonUniqueItem.getIssueDate(), Date.valueOf(LocalDate.now()));

		int normLifeTime = (int) normValueAndResValue.get(0);
		double calculatedPercentage = (double) normValueAndResValue.get(1);

		ArrayList<NonUniqueItem> nonUniqueItems = new ArrayList<NonUniqueItem>();
		nonUniqueItems.add(nonUniqueItem);

		ReturnToStockNonUIPO dto = new ReturnToStockNonUIPO();

		dto.setNonUniqueItems(nonUniqueItems);
		dto.setQuantity(nonUniqueItems.size());
		dto.setProductID(nonUniqueItem.getWearerInventory().getProduct().getID());
		dto.setSizeID(nonUniqueItem.getWearerInventory().getSizeDefinition().getID());
		dto.setCustomerID(customerID);
		dto.setDefaultBUID(defBusinessUnitID);
		dto.setWEmplID(weID);
		dto.setDipID(dipID);
		dto.setCalculatedPercentage(calculatedPercentage);
		dto.setEnteredPercentage(new ResidualValueAmtPerc(calculatedPercentage));
		dto.setReasonCode(adjustmentReason);
		dto.setNormLifeTime(normLifeTime);
		dto.setCreateWearerGarmBudgetTrans(true);

		sp.ragNonUniqueItem(dto, ragReason,fromSettlement);

	}

	// Sets the given flag on the charged-for-loss items of the wearer inventories
	public void updateNonUniqueItemFlagWhenMakeCOG(List<Long> wiList, long flagID, Date invoiceDate) throws ServerArchipelException {
		// A null or empty list returns at once.
		if (wiList == null || wiList.size() < 1) {
			return;
		}

		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;

		try {
			// One UPDATE runs per inventory, with its values bound again each time. The audit user
			// is the session's profile.
			String sqlStatement = "update nonuniqueitem  set flag_id = ?, "
					+ "     flagstartdate = ?, " + "      systemuser_id = ?, "
					+ "      timestamp = ? " + " where wearerinventory_id = ? " + "and chargedforloss = 'Y' " ;
			stmt = conn.prepareStatement(sqlStatement);
			
			Iterator it = wiList.iterator();
			while (it.hasNext()) {
				long wiID = ((Long) it.next()).longValue();

				stmt.setLong(1, flagID);
				stmt.setDate(2, invoiceDate);
				stmt.setLong(3, getSession().getSysUserProfile().getID());
				stmt.setTimestamp(4, Timestamp.valueOf(LocalDateTime.now()));
				stmt.setLong(5, wiID);
				stmt.executeUpdate();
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
	 * Clears the replacement work order line of the listed items of one inventory. The list values
	 * are bound against NONUNIQUEITEM_ID, and an empty list returns at once.
	 */
	public void removeReplacementWOLIdWhenUpdWearerInv(long wearerInvID, List<Long> workOrderIssuedByNonUniqueItem) throws ServerArchipelException {

		if (ABSCollectionsUtils.isEmpty(workOrderIssuedByNonUniqueItem)) {
			return;
		}
		
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;

		try {
			
			String sqlStmt = "update nonuniqueitem set replacementworkorderline_id = NULL, systemuser_id = ?, timestamp = ? "
							+ " where wearerinventory_id = ? and "
							+ prepareConditionsForSqlInSplitted("NONUNIQUEITEM_ID", workOrderIssuedByNonUniqueItem.size());
			
			stmt = conn.prepareStatement(sqlStmt);
			
			int i = 1;
			stmt.setLong(i++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(i++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(i++, wearerInvID);
			
			for (Long id : workOrderIssuedByNonUniqueItem) {
				stmt.setLong(i++, id);
			}
			stmt.executeUpdate();

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	// Update Wearer Inventory
	public void updateNonUniqueItemFlagWhenUpdWearerInv(long flagID, long reasoncodeID, Date flagDate, long wearerInvID, boolean removeFlag, boolean updateOnlyFutureDate) throws ServerArchipelException {
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;

		try {
			String sqlStatement = "update nonuniqueitem  set flag_id = ?, "
					+ "     flagstartdate = ?,  " 
					+ (reasoncodeID > 0 ? "     reasoncode_id = ?, " : "")
					+ "     systemuser_id = ?, "
					+ "      timestamp = ? " 
					+ "  where wearerinventory_id = ?" 
					+ (removeFlag ? " and flag_id = ?" : "")
					+ (updateOnlyFutureDate ? " and flagstartdate > ?" : "");
			
			stmt = conn.prepareStatement(sqlStatement);
			
			// Bindings follow the optional SQL parts in order: flag and date, reason code, audit
			// fields, inventory, then the removeFlag flag ID and the date filter. With removeFlag,
			// updateOnlyFutureDate and reason code 0, the values are NULL, NULL, user, time,
			// inventory, flagID, flagDate.
			int i = 1;
			if (!removeFlag) {
				stmt.setLong(i++, flagID);
			} else {
				stmt.setNull(i++, Types.NUMERIC);
			}
			
			if (!removeFlag) {
				stmt.setDate(i++, flagDate);
			} else {
				stmt.setNull(i++, Types.DATE);
			}
			
			if (reasoncodeID > 0) {
				stmt.setLong(i++, reasoncodeID);
			}
			stmt.setLong(i++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(i++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(i++, wearerInvID);

			if (removeFlag) {
				stmt.setLong(i++, flagID);
			}
			
			if (updateOnlyFutureDate) {
				stmt.setDate(i++, flagDate);
			}
			stmt.executeUpdate();

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	// Calculate Internal Value
	public void processAllNonUniqueItemsForInternalValue(OutputStreamWriter logProcessing, long plantID, InternalValueCalculationProcess internalValueCalculationProcess) throws ServerArchipelException {
		Connection conn = null;
		ResultSet rsNUI = null;
		PreparedStatement stmtNUI = null;

		try {
			conn = Transaction.getConnection();
			stmtNUI = conn
					.prepareStatement("select distinct(NU.NONUNIQUEITEM_ID), "
							+ "       NU.ISSUEDATE, "
							+ "       W.CUSTOMER_ID, "
							+ "       NU.WEARERINVENTORY_ID, "
							+ "       WINV.PRODUCT_ID, "
							+ "       WINV.SIZEDEFINITION_ID, "
							+ "       WINV.FINISHINGMETHOD_ID, "
							+ "       P.CODE, "
							+ "       S.CODE, "
							+ "       WINV.WEAREREMPLOYMENT_ID, "
							+ "       WEMP.WEARER_ID, "
							+ "       W.WEARERNUMBER "
							+ "  from NONUNIQUEITEM    NU, "
							+ "       WEARERINVENTORY  WINV, "
							+ "       WEAREREMPLOYMENT WEMP, "
							+ "       WEARER           W, "
							+ "       CUSTOMER         C, "
							+ "       BUSINESSUNIT     BU, "
							+ "       PRODUCT          P, "
							+ "       SIZEDEFINITION   S "
							+ " where NU.WEARERINVENTORY_ID = WINV.WEARERINVENTORY_ID "
							+ "   and WINV.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID "
							+ "   and WEMP.WEARER_ID = W.WEARER_ID "
							+ "   and W.CUSTOMER_ID = C.CUSTOMER_ID "
							+ "   and C.DEFAULTBUSINESSUNIT_ID = BU.BUSINESSUNIT_ID "
							+ "   and BU.PLANT_ID = ? " + "   and WINV.PRODUCT_ID = P.PRODUCT_ID "
							+ "   and WINV.SIZEDEFINITION_ID = S.SIZEDEFINITION_ID " + " order by W.CUSTOMER_ID,           WINV.PRODUCT_ID,           WINV.SIZEDEFINITION_ID,           WINV.FINISHINGMETHOD_ID");
			stmtNUI.setLong(1, plantID);

			rsNUI = stmtNUI.executeQuery();

			NonUniqueItem nu;
			while (rsNUI.next()) {
				nu = new NonUniqueItem(rsNUI.getLong(1));
				nu.setIssueDate(rsNUI.getDate(2));
				nu.setCustID(rsNUI.getLong(3));
				nu.setWearerInventory(new WearerInventory(rsNUI.getLong(4)));
				nu.getWearerInventory().setProduct(new Product(rsNUI.getLong(5)));
				nu.getWearerInventory().setSizeDefinition(new SizeDefinition(rsNUI.getLong(6)));
				nu.getWearerInventory().setFinishingMethod(new FinishingMethod(rsNUI.getLong(7)));
				nu.getWearerInventory().getProduct().setCode(rsNUI.getString(8));
				nu.getWearerInventory().getSizeDefinition().setCode(rsNUI.getString(9));
				nu.getWearerInventory().setWearerEmployment(new WearerEmployment(rsNUI.getLong(10)));
				nu.getWearerInventory().getWearerEmployment().setWearer(new Wearer(rsNUI.getLong(11)));
				nu.getWearerInventory().getWearerEmployment().getWearer().setWearerNumber(rsNUI.getLong(12));

				internalValueCalculationProcess.processNonUniqueItem(logProcessing, nu);
			}
		} catch (SQLException | IOException ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			try {
				if (stmtNUI != null) {
					stmtNUI.close();
				}
				if (rsNUI != null) {
					rsNUI.close();
				}
			} catch (SQLException ex) {
				ExceptionHandlerServer.handle(ex);
			}
		}
	}
	
	/**
	 * Returns the items of one inventory that have no MBYO record yet and whose reason code's
	 * inventory trigger differs from 9. An item without a reason code makes the sub-select return
	 * no row, so the comparison is not true and such items are left out as well.
	 */
	public List<NonUniqueItem> getAllNonUniqueItemsPerWearerInvForMBYO(long wInvID)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			String sqlStatement = "select NUI.NONUNIQUEITEM_ID, " +
								  "			NUI.WEARERINVENTORY_ID, " +
								  "       WI.PRODUCT_ID, " +
								  "       WI.SIZEDEFINITION_ID, " +
								  "       WI.FINISHINGMETHOD_ID, " +
								  "       WI.LOSSCHARGEMAXINVOICELINE_ID " +
								  "  from NONUNIQUEITEM NUI " +
								  "  left outer join WEARERINVENTORY WI " +
								  "    on NUI.WEARERINVENTORY_ID = WI.WEARERINVENTORY_ID " +
								  "	where NUI.WEARERINVENTORY_ID = ? " + 
								  " 	and ? <> (select RC.INVENTORYTRIGGER " + 
								  "             from REASONCODE RC " + 
								  "            where RC.REASONCODE_ID = NUI.REASONCODE_ID) " +
								  " 	and not exists " +
								  "			  (select 1 " +
								  "           	 from NONUNIQUEITEMMBYO UM " +
								  "          		where UM.NONUNIQUEITEM_ID = NUI.NONUNIQUEITEM_ID)";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wInvID);
			stmt.setInt(2, 9);
			rs = stmt.executeQuery();

			return getNonUniqueItemList(rs);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return new ArrayList<NonUniqueItem>();
	}
	
	/**
	 * Returns all items of the inventory and locks them for the transaction with FOR UPDATE OF on
	 * the item table.
	 */
	public List<NonUniqueItem> getAllNonUniqueItemsPerWearerInvForMoveWearerInventory(long wInvID)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			String sqlStatement = "select NUI.NONUNIQUEITEM_ID, " +
					  			"			NUI.WEARERINVENTORY_ID, " +
					  			"       WI.PRODUCT_ID, " +
					  			"       WI.SIZEDEFINITION_ID, " +
					  			"       WI.FINISHINGMETHOD_ID, " +
					  			"       WI.LOSSCHARGEMAXINVOICELINE_ID " +
					  			"  from NONUNIQUEITEM NUI " +
					  			"  left outer join WEARERINVENTORY WI " +
					  			"    on NUI.WEARERINVENTORY_ID = WI.WEARERINVENTORY_ID " +
					  			"	where NUI.WEARERINVENTORY_ID = ?  for update of NUI.NONUNIQUEITEM_ID ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wInvID);
			rs = stmt.executeQuery();
			
			return getNonUniqueItemList(rs);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return new ArrayList<NonUniqueItem>();
	}
	
	/**
	 * Reads the six-column layout that the three list queries share: item, inventory, product,
	 * size, finishing method and the inventory's maximum loss charge invoice line. That line is
	 * set only when its value is above 0.
	 */
	private List<NonUniqueItem> getNonUniqueItemList(ResultSet rs) throws SQLException {
		
		List<NonUniqueItem> nonUniqueItems = new ArrayList<NonUniqueItem>();
		
		while (rs.next()) {
			int idx = 1;
			NonUniqueItem nonUniqueItem = new NonUniqueItem(rs.getLong(idx++));
			
			nonUniqueItem.setWearerInventory(new WearerInventory(rs.getLong(idx++)));
			nonUniqueItem.getWearerInventory().setProduct(new Product(rs.getLong(idx++)));
			nonUniqueItem.getWearerInventory().setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
			nonUniqueItem.getWearerInventory().setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
			
			long lossChargeMaxInvoiceLineID = rs.getLong(idx);
			if (lossChargeMaxInvoiceLineID > 0) {
				nonUniqueItem.getWearerInventory().setLossChargeMaxInvoiceLine(new InvoiceLineProduct(lossChargeMaxInvoiceLineID));
			}
			
			nonUniqueItems.add(nonUniqueItem);
		}
		
		return nonUniqueItems;
	}

	/**
	 * Marks items as charged for loss in two passes, linking each one to an invoice line.
	 */
	public void updateChargedForLoss(List wearerInventories, List wearerInventoriesReplacement, Date invoiceDate) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		try {
			// update for decrease inventory

			String sqlStatementNUI = "update NONUNIQUEITEM " 
					+ "		set CHARGEDFORLOSS = 'Y', " 
					+ "				LOSSCHARGEINVOICELINE_ID = ?, "
					+ "				SYSTEMUSER_ID = ?, " 
					+ "				TIMESTAMP = ? " 
					+ " where NONUNIQUEITEM_ID in ( "
					+ "select NONUNIQUEITEM_ID    " + " FROM NONUNIQUEITEM A\n" 
					+ "   WHERE A.chargedforloss = 'N'\n"
					+ "   AND A.freeitem = 'N'  and A.WEARERINVENTORY_ID = ? )";
			stmt = con.prepareStatement(sqlStatementNUI);

			if (wearerInventories != null && !wearerInventories.isEmpty()) {

				Iterator it = wearerInventories.iterator();
				while (it.hasNext()) {
					WearerInventory wInv = (WearerInventory) it.next();
					
					// Charge items with a loss charge invoice line or with an activated dummy flag
					if (wInv.getLossChargeInvoiceLine() != null 
							|| (wInv.getDummyLossChargeInvoiceLine() != null 
									&& !((wInv.getDummyFlagStartDate() == null || ABSDateUtils.compareSQLDates(wInv.getDummyFlagStartDate(), ABSDateUtils.getABSMaxDate()) == 0)
											&& (wInv.getDummyFlagDecreaseStartDate() == null || 
												ABSDateUtils.compareSQLDates(wInv.getDummyFlagDecreaseStartDate(), ABSDateUtils.getABSMaxDate()) == 0)))) {
						// The real line takes precedence over the dummy one.
						stmt.setLong(1,
								wInv.getLossChargeInvoiceLine() != null ? wInv.getLossChargeInvoiceLine().getID() : wInv.getDummyLossChargeInvoiceLine().getID());
						stmt.setLong(2, getSysUserID());
						stmt.setTimestamp(3, Timestamp.valueOf(LocalDateTime.now()));
						stmt.setLong(4, wInv.getID());
						stmt.executeUpdate();
					}
				}

			}

			
			// Second pass: only items with automatic flag 4 whose start date is on or before the
			// invoice date.
			if (wearerInventoriesReplacement != null && !wearerInventoriesReplacement.isEmpty()) {
				// update for replace
				sqlStatementNUI = "update nonuniqueitem n set chargedforloss = 'Y', losschargeinvoiceline_id = ?, \n" + "SYSTEMUSER_ID = ?, TIMESTAMP = ? where "
						+ "nonuniqueitem_id in ( " + "select a.nonuniqueitem_id from nonuniqueitem a " + "          where a.flag_id = ? " + "            and a.flagstartdate <= ? "
						+ "            and a.chargedforloss = 'N' and a.wearerinventory_id = ? )";

				// The first statement is closed before the second is prepared into the same
				// variable.
				DbUtils.close(stmt);
				stmt = con.prepareStatement(sqlStatementNUI);

				Flag autoReplacementFlag = appServerCache.getAutoFlag(4);

				Iterator it = wearerInventoriesReplacement.iterator();
				
				ArrayList wearerInventoriesReplacementForUpdate = new ArrayList();

				while (it.hasNext()) {
					WearerInventory wInv = (WearerInventory) it.next();

					// Only inventories with a loss charge invoice line not handled above
					if (wInv.getLossChargeInvoiceLine() != null && (wearerInventories == null || !wearerInventories.contains(wInv))) {

						stmt.setLong(1,
								wInv.getLossChargeInvoiceLine() != null ? wInv.getLossChargeInvoiceLine().getID() : wInv.getDummyLossChargeInvoiceLine().getID());
						stmt.setLong(2, getSysUserID());
						stmt.setTimestamp(3, Timestamp.valueOf(LocalDateTime.now()));
						stmt.setLong(4, autoReplacementFlag.getID());
						stmt.setDate(5, invoiceDate);
						stmt.setLong(6, wInv.getID());

						stmt.executeUpdate();
						wearerInventoriesReplacementForUpdate.add(wInv);
					}

				}
				// pdWearerInventory receives only the inventories updated in this pass; the list
				// may be empty.
				pdWearerInventory.updateLossInvoiceLine(wearerInventoriesReplacementForUpdate);
			}

		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Same charging as the second pass of updateChargedForLoss, but for automatic flag 7, with the
	 * decrease loss charge invoice line taking precedence over the regular one.
	 */
	public void updateChargedForLossDecreaseInv(List wearerInventoriesReplacement, Date invoiceDate) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatementNUI = null;

		try {

			if (wearerInventoriesReplacement != null && !wearerInventoriesReplacement.isEmpty()) {
				// update for inventory decrease
				sqlStatementNUI = "update nonuniqueitem n set chargedforloss = 'Y', losschargeinvoiceline_id = ?, \n" + "SYSTEMUSER_ID = ?, TIMESTAMP = ? where "
						+ "nonuniqueitem_id in ( " + "select a.nonuniqueitem_id from nonuniqueitem a " + "          where a.flag_id = ? " + "            and a.flagstartdate <= ? "
						+ "            and a.chargedforloss = 'N' and a.wearerinventory_id = ? )";

				DbUtils.close(stmt);
				stmt = con.prepareStatement(sqlStatementNUI);

				Flag autoDecreaseMaxInvFlag = appServerCache.getAutoFlag(7);

				Iterator it = wearerInventoriesReplacement.iterator();

				while (it.hasNext()) {
					WearerInventory wInv = (WearerInventory) it.next();

					// Only inventories with a loss charge invoice line
					if (wInv.getLossChargeInvoiceLine() != null || wInv.getDecreaseLossChargeInvoiceLine() != null) {

						stmt.setLong(1, wInv.getDecreaseLossChargeInvoiceLine() != null ? wInv.getDecreaseLossChargeInvoiceLine().getID() : wInv.getLossChargeInvoiceLine().getID());
						stmt.setLong(2, getSysUserID());
						stmt.setTimestamp(3, Timestamp.valueOf(LocalDateTime.now()));
						stmt.setLong(4, autoDecreaseMaxInvFlag.getID());
						stmt.setDate(5, invoiceDate);
						stmt.setLong(6, wInv.getID());

						stmt.executeUpdate();
					}
				}
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	public void updateChargedForLossToNo(List<WearerInventory> wearerInventories, double qty) throws ServerArchipelException {

		if (qty <= 0) {
			return;
		}
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		try {
			String sqlStatementNUI = "update nonuniqueitem \n" 
								+ "set chargedforloss = 'N',\n" + "losschargeinvoiceline_id = 0, \n" 
								+ "SYSTEMUSER_ID = ?, TIMESTAMP = ? where nonuniqueitem_id in ( " 
								+ "select nonuniqueitem_id    " + "FROM NONUNIQUEITEM A\n"
								+ "   WHERE A.chargedforloss = 'Y'\n" 
								+ "   AND A.freeitem = 'N'  and A.wearerinventory_id = ? ) and rownum <= ?";
			stmt = con.prepareStatement(sqlStatementNUI);

			if (wearerInventories != null && !wearerInventories.isEmpty()) {

				Iterator it = wearerInventories.iterator();
				while (it.hasNext()) {
					WearerInventory wInv = (WearerInventory) it.next();

					// An inventory qualifies with a loss charge invoice line, or with a dummy flag
					// start date that is either not the getABSMaxDate value or comes with a
					// decrease inventory above 0.
					if (wInv.getLossChargeInvoiceLine() != null || (wInv.getDummyFlagStartDate() != null
							&& (ABSDateUtils.compareSQLDates(wInv.getDummyFlagStartDate(), ABSDateUtils.getABSMaxDate()) != 0
									|| wInv.getDecreaseInventory() > 0))) {
						stmt.setLong(1, getSysUserID());
						stmt.setTimestamp(2, Timestamp.valueOf(LocalDateTime.now()));
						stmt.setLong(3, wInv.getID());
						// qty is bound as a double, so a value such as 1.5 lets exactly one row
						// through.
						stmt.setDouble(4, qty);
						stmt.executeUpdate();
					}
				}

			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Returns true when the item's current flag is the one linked to the given automatic flag ID.
	 * Returns false when it is not, when the item has no flag, or after a handled error.
	 */
	public boolean existsAutomaticFlagForNonUnique(int automaticFlag, long nonUniqueItem_ID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			String sqlStatement = "select af.flag_id\n" + "  from nonuniqueitem nuiq, flag f, automaticflag af \n" + " where nuiq.flag_id = f.flag_id \n"
					+ "   and af.flag_id = f.flag_id \n" + "   and af.automaticflag_id = ? \n" + "   and nuiq.nonuniqueitem_id = ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setInt(1, automaticFlag);
			stmt.setLong(2, nonUniqueItem_ID);
			rs = stmt.executeQuery();

			if (rs.next()) {
				return true;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}
	
	// return flag stored in cache
	@Override
	public Flag getAutoFlag(int type) {
		Flag flag = null;
		try {
			flag = appServerCache.getAutoFlag(type);
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}
		
		return flag;
	}

	/**
	 * Returns a list for every given inventory. The list is empty when the inventory has no item
	 * with the flag; otherwise it holds the non-free count at index 0 and the free count at index
	 * 1. Three flagged items of which one is free give [2, 1], and a FREEITEM other than Y, NULL
	 * included, counts as non-free.
	 */
	public Map<Long, ArrayList<Integer>> getNoOfNonUniqueItemForReplacementFlag(List<WearerInventory> wiList, long autoReplacementFlagID) throws ServerArchipelException  {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		HashMap<Long, ArrayList<Integer>> noOfNonUniqueItemNonPoolForWI = new HashMap<Long, ArrayList<Integer>>();

		try {
			String sqlStatement = " select UN.wearerinventory_id,"
					+ "			count(case when UN.FREEITEM = ? then null else 1 end) countNonFree,\n"
					+ "       count(case when UN.FREEITEM = ? then 1 else null end) countFree\n" + "  from NONUNIQUEITEM UN\n" + " where UN.FLAG_ID = ?\n" + "		and "
					+ prepareConditionsForSqlInSplitted("UN.WEARERINVENTORY_ID", wiList.size()) + "\n" + " group by UN.wearerinventory_id\n";

			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;
			stmt.setString(idx++, "Y");
			stmt.setString(idx++, "Y");
			stmt.setLong(idx++, autoReplacementFlagID);
			for (WearerInventory wi : wiList) {
				stmt.setLong(idx++, wi.getID());
				// The map is seeded before the query, so inventories without matching rows still
				// appear, and duplicate inventories share one entry. One ID is bound for each
				// inventory, so the IN condition must hold one placeholder per list element.
				noOfNonUniqueItemNonPoolForWI.put(wi.getID(), new ArrayList<Integer>(2));
			}
			rs = stmt.executeQuery();
			ArrayList<Integer> quantities;
			while (rs.next()) {
				quantities = noOfNonUniqueItemNonPoolForWI.get(rs.getLong(1));
				if (quantities != null) {
					quantities.add(0, rs.getInt(2));
					quantities.add(1, rs.getInt(3));
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return noOfNonUniqueItemNonPoolForWI;
	
	}
	
	/**
	 * The FOR UPDATE lock on the row lasts until the transaction ends.
	 */
	private static String getLockAndGetUpdateInfo() {
		return ("select SYSTEMUSER_ID, TIMESTAMP from NONUNIQUEITEM where NONUNIQUEITEM_ID = ? for update ");
	}
	
	@Override
	public POUpdateInfo lockAndGetUpdateInfo(NonUniqueItem obj, String waitForLock) throws ServerArchipelException {

		if (LOCK_AND_GET_UPD_INFO == null) {
			throw new ServerArchipelException("Stored procedure LOCK_AND_GET_UPD_INFO not specified in " + this.getClass().getName(), "");
		}

		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long sysUserID = 0;
		
		try {
			conn = Transaction.getConnection();
			
			if (waitForLock == null || "".equals(waitForLock))
				stmt = conn.prepareStatement(LOCK_AND_GET_UPD_INFO);
			else
				stmt = conn.prepareStatement(LOCK_AND_GET_UPD_INFO + " " + waitForLock);
				
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			
			if (rs.next()) {
				sysUserID = rs.getLong(1);
				return new POUpdateInfo(sysUserID, rs.getTimestamp(2));
			} else {
				throw new ServerArchipelException("", "Item was already processed by another user.");
			}
			
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception ex) {
				ExceptionHandlerServer.handle(ex);
			}
		}
	}
	
	@Override
	protected void actionsAfterStorePO(NonUniqueItem po) throws ServerArchipelException {		
		
		// Items without a flag are left out.
		Flag autoFlag = getAutoFlag(4);
			
		// Only for replacement flag and module merchandise buyout charge
		if (autoFlag != null && systemSettingsAndModulesMgr.hasModule(ABSModules.MERCHANDISEBUYOUTCHARGE)
				&& po.getFlag() != null && po.getFlag().getID() == autoFlag.getID()
			    && ABSDateUtils.compareSQLDates(po.getFlagStartDate(), ABSDateUtils.getABSMaxDate()) != 0) {
			// Update the start date of the MBYO record of the item
			MBYOProcessing mbyoProcessing = Main.getBean(MBYOProcessing.class);
			mbyoProcessing.updateNonUniqueMBYOStartDate(po.getID(), po.getFlagStartDate());
		}
		
		super.actionsAfterStorePO(po);
	}

	/**
	 * Rags every item that has an MBYO record on a line of the given invoice header. The customer
	 * is reached through the distribution point's department here, not through the wearer as in
	 * the other rag queries.
	 */
	public void ragInBatchForMBYO(ReasonCode adjustmentReason, RagReason ragReason,
			long invoiheaderID) throws ServerArchipelException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// A single item object is reused for every row, and loadInfo overwrites its fields each
		// time.
		NonUniqueItem nonUniqueItem = new NonUniqueItem();
		
		try {
			ScanProcedures scanProcedures = Main.getBean(ScanProcedures.class);
			scanProcedures.initialize(null);
			
			conn = Transaction.getConnection();
			String  sqlStatement = "select nui.nonuniqueitem_id, c.customer_id, c.defaultbusinessunit_id, "
					+ "wi.wearerinventory_id, dp.distributionpoint_id\r\n"
					+ "from nonuniqueitemmbyo nui join invoiceline il on nui.invoiceline_id = il.invoiceline_id\r\n"
					+ "                           join nonuniqueitem n on n.nonuniqueitem_id = nui.nonuniqueitem_id\r\n"
					+ "                           join wearerinventory wi on n.wearerinventory_id = wi.wearerinventory_id\r\n"
					+ "                           join weareremployment we on wi.weareremployment_id = we.weareremployment_id\r\n"
					+ "                           join distributionpoint dp on we.distributionpoint_id = dp.distributionpoint_id\r\n"
					+ "                           join department dep on dp.department_id = dep.department_id\r\n"
					+ "                           join customer c on dep.customer_id = c.customer_id\r\n" 
					+ "where il.invoiceheader_id = ?  ";
			stmt = conn.prepareStatement(sqlStatement);
			stmt.setLong(1, invoiheaderID);
			
			rs = stmt.executeQuery();
			
			while (rs.next()) {
				nonUniqueItem.setID(rs.getLong(1)); //nonUniqueItemId
				long customerID = rs.getLong(2); //customerId
				long defBusinessUnitID = rs.getLong(3); //defBusinessUnitId
				// Column 4 is the wearer inventory ID. The employment ID passed on comes from the
				// inventory after genericLoadInfo has filled it.
				long weID = rs.getLong(4); //wearerInventoryId
				long dipID = rs.getLong(5);  //dipId
				loadInfo(nonUniqueItem);
				WearerInventory wearerInventory = new WearerInventory(weID);
				genericLoadInfo(wearerInventory);
				nonUniqueItem.setWearerInventory(wearerInventory);
				ragNonUniqueItem(nonUniqueItem, adjustmentReason, ragReason, customerID, 
						defBusinessUnitID, wearerInventory.getWearerEmployment().getID(), dipID, scanProcedures, false);
			}
			
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception ex) {
				ExceptionHandlerServer.handle(ex);
			}
		}
	}
	
	/**
	 * Returns a one-entry, unmodifiable map from an item ID of the inventory to that item's flag
	 * ID. When there is no item the entry is -1 to -1, and a NULL flag reads as 0.
	 */
	public Map<Long, Long> getOneNonUniqueItemForWearerInventory(long wearerInventoryId) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long nonUniqueID = -1;
		long flagID = -1;

		try {
			String sqlStatement = "select NUI.NONUNIQUEITEM_ID, NUI.FLAG_ID " + " from NONUNIQUEITEM NUI " + " where NUI.WEARERINVENTORY_ID = ? and ROWNUM < 2 "
					+ " order by NUI.FLAG_ID nulls first";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wearerInventoryId);
			rs = stmt.executeQuery();

			if (rs.next()) {
				nonUniqueID = rs.getLong(1);
				flagID = rs.getLong(2);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return Collections.singletonMap(nonUniqueID, flagID);
	}
	
	/**
	 * Returns one item of the inventory with its ID, issue date and flag, or null when the
	 * inventory has none. The query has no ORDER BY, so which item comes back is not fixed.
	 */
	public NonUniqueItem selectOneNonUniqueItemForWearerInventory(long wearerInventoryId) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmtSelect = null;
		ResultSet rs = null;
		NonUniqueItem nonUniqueItem = null;
		
		try {
			String sqlSelectStatement = "select NUI.NONUNIQUEITEM_ID, " +
										"			NUI.ISSUEDATE, " +
										"			NUI.FLAG_ID " +
										"  from NONUNIQUEITEM NUI" +
										" where NUI.WEARERINVENTORY_ID = ? " +
  					                    "   and ROWNUM < 2"; 
  					                           
			stmtSelect = con.prepareStatement(sqlSelectStatement);
			stmtSelect.setLong(1, wearerInventoryId);
			rs = stmtSelect.executeQuery();
			if (rs.next()) {
				nonUniqueItem = new NonUniqueItem(rs.getLong(1));
				nonUniqueItem.setIssueDate(rs.getDate(2));
				long flagID = rs.getLong(3);
				if (!rs.wasNull()) {
					nonUniqueItem.setFlag(new Flag(flagID));
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmtSelect);
		}
		return nonUniqueItem;
	}
	
	// update nonuniqueitem to be charged for loss
	public void setItemChargedForLoss(long wearerInvID, int flag, Date invoiceDate) throws ServerArchipelException {
		// Permitted calls: flag 0 without an invoice date charges every item of the inventory, and
		// flag 4 or 7 charges the items with that automatic flag, limited to start dates on or
		// before the invoice date when one is given. A positive flag other than 4 or 7, or flag 0
		// with a date, returns without work.
		if (flag > 0 && flag != 7 && flag != 4 || flag == 0 && invoiceDate != null ) {
			return;
		}
		
		Flag autoFlag = null;
		if (flag != 0) {
			autoFlag = getAutoFlag(flag);
			// A missing automatic flag ends the call, because its ID must be bound.
			if (autoFlag == null) {
				return;
			}
		} 
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		
		try {
			String sqlStatement = "   update NONUNIQUEITEM NUI " + 
								  "                        set NUI.CHARGEDFORLOSS = 'Y', NUI.SYSTEMUSER_ID = ?, NUI.TIMESTAMP = ? "  + 
								  "                      where NUI.WEARERINVENTORY_ID = ? " +
								  (flag != 0 ? "           and NUI.FLAG_ID = ? " + 
								  		(invoiceDate != null ? " and NUI.FLAGSTARTDATE <= ? " : "") : "");
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, getSysUserID());
			stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(idx++, wearerInvID);
			if (flag != 0) {
				stmt.setLong(idx++, autoFlag.getID());
				if (invoiceDate != null) {
					stmt.setDate(idx++, invoiceDate);
				}
			}
			
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Returns up to decreasedQty items of the inventory that have no MBYO record, in the shared
	 * six-column layout.
	 */
	public List<NonUniqueItem> getAllNonUniqueItemsPerWearerInv(long wearerInventoryID, int decreasedQty) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			String sqlStatement = "	select NUI.NONUNIQUEITEM_ID, " +
								  " 				 NUI.WEARERINVENTORY_ID," +
								  "         WI.PRODUCT_ID," +
								  "         WI.SIZEDEFINITION_ID," +
								  "         WI.FINISHINGMETHOD_ID," +
								  "         WI.LOSSCHARGEMAXINVOICELINE_ID" +
								  "   	from NONUNIQUEITEM NUI" +
								  "   	left outer join WEARERINVENTORY WI" +
								  "     	on NUI.WEARERINVENTORY_ID = WI.WEARERINVENTORY_ID" + 
								  "   where NUI.WEARERINVENTORY_ID = ? " + 
								  "    and not exists" +
								  "  						(" +
								  "select 1 " +
								  "          	 			from NONUNIQUEITEMMBYO NUIM " +
								  "         	 		   where NUIM.NONUNIQUEITEM_ID = NUI.NONUNIQUEITEM_ID" +
								  ")" +
								  "   and ROWNUM <= ? " +
								  "   order by NUI.ISSUEDATE, NUI.SEQUENCENUMBER ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wearerInventoryID);
			stmt.setInt(2, decreasedQty);
			rs = stmt.executeQuery();
			return getNonUniqueItemList(rs);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return new ArrayList<NonUniqueItem>();
	}
 
	/**
	 * Resets charged, non-free items of each qualifying inventory that carry automatic flag 4 or 7
	 * with a start date strictly before date. A positive qty caps the rows per inventory and is
	 * concatenated into the text as a double, so 2 becomes rownum <= 2.0; a qty of 0 or less adds
	 * no cap.
	 */
	public void resetChargedForLoss(List<WearerInventory> wearerInventories, double qty, Date date, int flag) throws ServerArchipelException {
		
		if (ABSCollectionsUtils.isEmpty(wearerInventories) || (flag != 7 && flag != 4)) {
			return;
		}

		Flag autoFlag = getAutoFlag(flag);
		if (autoFlag == null) {
			return;
		}		
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		try {
			String sqlStatementNUI = "update nonuniqueitem \n" 
								+ "set chargedforloss = 'N',\n" + "losschargeinvoiceline_id = 0, \n" 
								+ "SYSTEMUSER_ID = ?, TIMESTAMP = ? where nonuniqueitem_id in ( " 
								+ "select nonuniqueitem_id    " + "FROM NONUNIQUEITEM A\n"
								+ "   WHERE A.chargedforloss = 'Y'\n" 
								+ "   AND A.freeitem = 'N'  and A.wearerinventory_id = ? and  FLAG_ID = ? AND FLAGSTARTDATE < ? )" +
								(qty > 0 ? " and  rownum <= " + qty : "");
			stmt = con.prepareStatement(sqlStatementNUI);

			//check if item is charged for loss and perform update 
			Iterator it = wearerInventories.iterator();
			while (it.hasNext()) {
				WearerInventory wInv = (WearerInventory) it.next();

				// Uses the same qualification as updateChargedForLossToNo: a loss charge invoice
				// line, or a dummy flag start date that is not the maximum date or comes with a
				// decrease inventory above 0.
				if (wInv.getLossChargeInvoiceLine() != null || (wInv.getDummyFlagStartDate() != null
						&& (ABSDateUtils.compareSQLDates(wInv.getDummyFlagStartDate(), ABSDateUtils.getABSMaxDate()) != 0
								|| wInv.getDecreaseInventory() > 0))) {
					stmt.setLong(1, getSysUserID());
					stmt.setTimestamp(2, Timestamp.valueOf(LocalDateTime.now()));
					stmt.setLong(3, wInv.getID());
					stmt.setLong(4, autoFlag.getID());
					stmt.setDate(5, date);
					stmt.executeUpdate();
				}
			}
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * Always refreshes the audit fields. Passing -1 skips the inventory change or the flag change,
	 * and a flag change also sets the start date to today.
	 */
	public void updateNonUniqueItemWhenFlagOrWearerInventoryWasChanged(long nonUniqueItemID, long toWearerInventoryID, long flagID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			String sqlStatementNUI = "update NONUNIQUEITEM NUI" +
					"		set NUI.SYSTEMUSER_ID = ?, " +
					"       NUI.TIMESTAMP = ? ";
			if (toWearerInventoryID != -1) {
				sqlStatementNUI += "," +
					"       NUI.WEARERINVENTORY_ID = ? ";
			}
			if (flagID != -1) {
				sqlStatementNUI += "," +
					"       NUI.FLAG_ID = ? ," +
					"       NUI.FLAGSTARTDATE = ? ";
			}
			sqlStatementNUI +=  "	where NUI.NONUNIQUEITEM_ID = ? ";
			
			stmt = con.prepareStatement(sqlStatementNUI);
			int index = 1;
			stmt.setLong(index++, getSysUserID());
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			if (toWearerInventoryID != -1) {
				stmt.setLong(index++, toWearerInventoryID);
			}
			if (flagID != -1) {
				stmt.setLong(index++, flagID);
				stmt.setDate(index++, Date.valueOf(LocalDate.now()));
			}
			stmt.setLong(index, nonUniqueItemID);
			
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Applies only to a customer that is not charged loss charges. It marks as charged the
	 * uncharged, non-free items of the customer's inventories that still hold stock, meaning
	 * maximum inventory minus returned quantity is above 0. An item qualifies when its inventory
	 * became inactive on or before the invoice date, or when it carries automatic flag 4 or 7
	 * started on or before that date while the inventory becomes inactive only after it.
	 */
	public void updateNonUniqueChargedForLossWhenCustomerIsGarmentNotChargeLoss(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		if (invoiceHeader.getCustomer().isChargeLossCharge()) {
			return;
		}
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			// The two UNION ALL branches test the inactive date with <= and >, so no item appears
			// twice, and MERGE cannot update the same target row twice in one statement.
			// Inventories with a NULL inactive date match neither branch.
			String sqlStatementUI = "merge into NONUNIQUEITEM NUI\n" +
			"using (\n" + 
			"  with WI as\n" + 
			"   (select WINV.WEARERINVENTORY_ID,\n" + 
			"           WINV.WEAREREMPLOYMENT_ID,\n" + 
			"           WINV.DATEINACTIVE WIINACTIVE\n" + 
			"      from WEARERINVENTORY WINV, WEARER W, WEAREREMPLOYMENT WEMP, CUSTOMER C\n" + 
			"     where WINV.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID\n" + 
			"       and WEMP.WEARER_ID = W.WEARER_ID\n" + 
			"       and W.CUSTOMER_ID = C.CUSTOMER_ID\n" + 
			"       and W.CUSTOMER_ID = ?\n" + 
			"       and C.CHARGELOSSCHARGE = 'N'\n" + 
			"       and WINV.MAXINVENTORY - WINV.RETURNEDQTY > 0),\n" + 
			"  ITEMS as\n" + 
			"   (select A.NONUNIQUEITEM_ID, A.FLAG_ID, A.FLAGSTARTDATE, WI.WIINACTIVE\n" + 
			"      from NONUNIQUEITEM A, WI\n" + 
			"     where A.CHARGEDFORLOSS = 'N'\n" + 
			"       and A.FREEITEM = 'N'\n" + 
			"       and A.WEARERINVENTORY_ID = WI.WEARERINVENTORY_ID)\n" + 
			"  select ITEMS.NONUNIQUEITEM_ID\n" + 
			"    from ITEMS\n" + 
			"   where ITEMS.WIINACTIVE <= ?\n" + 
			"  union all\n" + 
			"  select ITEMS.NONUNIQUEITEM_ID\n" + 
			"    from ITEMS\n" + 
			"   where exists (select 1 from AUTOMATICFLAG F where F.FLAG_ID = ITEMS.FLAG_ID\n" + 
			"     and F.AUTOMATICFLAG_ID in (4, 7))\n" + 
			"     and ITEMS.FLAGSTARTDATE <= ?\n" + 
			"     and ITEMS.WIINACTIVE > ?) LOSSNUI on (NUI.NONUNIQUEITEM_ID = LOSSNUI.NONUNIQUEITEM_ID) when matched then \n" + 
			"   update \n" + 
			"       set NUI.CHARGEDFORLOSS = 'Y',\n" + 
			"           NUI.SYSTEMUSER_ID  = ?,\n" + 
			"           NUI.TIMESTAMP      = ?";
			
			stmt = con.prepareStatement(sqlStatementUI);
			
			int i = 1;
			// The invoice date fills all three date placeholders.
			stmt.setLong(i++, invoiceHeader.getCustomer().getID());
			stmt.setDate(i++, invoiceHeader.getInvoiceDate());
			stmt.setDate(i++, invoiceHeader.getInvoiceDate());
			stmt.setDate(i++, invoiceHeader.getInvoiceDate());
			stmt.setLong(i++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(i, Timestamp.valueOf(LocalDateTime.now()));
			stmt.executeUpdate();
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
		
	}

	/**
	 * Returns the work order of the item's replacement work order line, or 0 when there is none.
	 */
	public long getReplacementWorkOrder(long nonUniqueItemID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long result = 0;
		try {
			String sqlStatement = "	select WOL.WORKORDER_ID " +
								  "  from NONUNIQUEITEM NUI" +
								  "   join WORKORDERLINE WOL" +
								  "     on WOL.WORKORDERLINE_ID = NUI.REPLACEMENTWORKORDERLINE_ID" + 
								  "  where NUI.NONUNIQUEITEM_ID = ? "; 
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, nonUniqueItemID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				result = rs.getLong(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}
	
	/**
	 * Only flags 4 and 7 are counted; the ID of the linked automatic flag is bound as the flag ID.
	 */
	public int getNumberOfFlaggedNonUniques(long wearerInvID, int flag) throws ServerArchipelException {
		
		if (flag != 7 && flag != 4) {
			return 0;
		}
		// Only items not yet charged for loss are counted, and 0 is also returned when the
		// automatic flag is missing.
		Flag autoFlag = getAutoFlag(flag);
		if (autoFlag == null) {
			return 0;
		}
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int nrItemsFound = 0;
		try {
			String sqlStatement = "	select count(distinct NUI.NONUNIQUEITEM_ID) " +
								  "  from NONUNIQUEITEM NUI" +
								  "  where NUI.WEARERINVENTORY_ID = ? " + 
								  "   and NUI.FLAG_ID = ? " +
								  "   and NUI.CHARGEDFORLOSS = 'N'"; 
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, wearerInvID);
			stmt.setLong(idx, autoFlag.getID());
			rs = stmt.executeQuery();
			if (rs.next()) {
				nrItemsFound = rs.getInt(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return nrItemsFound;
	}
	
	/**
	 * Clears the flag and start date of up to nrOfItemsToBeUpdated items of the inventory that
	 * carry automatic flag 7. Without that flag nothing is done. The cache is read outside the
	 * try, so its exceptions are not handled here.
	 */
	public void updateNonUniqueItemDecreaseFlag(long wearerInventoryID, int nrOfItemsToBeUpdated) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		long autoDecreaseFlagID = -1;
		Flag autoFlag = appServerCache.getAutoFlag(7);
		
		if (autoFlag != null) {
			autoDecreaseFlagID = autoFlag.getID();
		}
		
		try {
			if (autoDecreaseFlagID > 0) {
				String sqlStatement = "update NONUNIQUEITEM N\n" + 
						 			"   set N.FLAG_ID       = ?,\n" + 
						 			"       N.FLAGSTARTDATE = ?,\n" + 
						 			"       N.SYSTEMUSER_ID = ?,\n" + 
						 			"       N.TIMESTAMP     = ?\n" + 
						 			" where N.WEARERINVENTORY_ID = ?\n" + 
						 			"   and N.FLAG_ID = ?\n" + 
						 			"   and ROWNUM <= ?";
				stmt = con.prepareStatement(sqlStatement);
				int idx = 1;
				
				stmt.setNull(idx++, Types.NUMERIC);
				stmt.setNull(idx++, Types.DATE);
				stmt.setLong(idx++, getSession().getSysUserProfile().getID());
				stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
				stmt.setLong(idx++, wearerInventoryID);
				stmt.setLong(idx++, autoDecreaseFlagID);
				stmt.setInt(idx, nrOfItemsToBeUpdated);
				
				stmt.executeUpdate();
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Returns the highest sequence number of the inventory's items. MAX gives NULL when there are
	 * none, which getInt reads as 0.
	 */
	public int getMaxSequenceForWearerInventory(long wearerInventoryID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int sequence = 0;
		try {
			String sqlStatement = "select max(NONUI.SEQUENCENUMBER)\n" +
								 "  from NONUNIQUEITEM NONUI\n" +
								 " where NONUI.WEARERINVENTORY_ID = ?\n";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wearerInventoryID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				sequence = rs.getInt(1); 
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return sequence;
	}

	/**
	 * With a start date, every item in the customer's inventories gets the flag linked to
	 * automatic flag 18 and that date; with null, both are cleared. The lookup runs before the
	 * try, so its errors are not handled here.
	 */
	public void updateNonUniqueItemFlagForCustomerID(long customerID, Date flagStartDate) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		Long flagID = flagStartDate == null ? null : Long.valueOf(pdAutomaticFlag.getFlagID_LinkedToAutomaticFlag(18L));
		try {
			String sqlStatement = "update NONUNIQUEITEM N\n" +
						 			"   set N.FLAG_ID       = ?,\n" + 
						 			"       N.FLAGSTARTDATE = ?,\n" +
						 			"       N.TIMESTAMP     = ?,\n" + 
						 			"       N.SYSTEMUSER_ID = ?\n" + 
						 			" where N.WEARERINVENTORY_ID in\n" +
						 			"       (select WI.WEARERINVENTORY_ID\n" +
						 			"          from WEARER W\n" +
						 			"          join WEAREREMPLOYMENT WE\n" +
						 			"            on W.WEARER_ID = WE.WEARER_ID\n" +
						 			"          join WEARERINVENTORY WI\n" +
						 			"            on WE.WEAREREMPLOYMENT_ID = WI.WEAREREMPLOYMENT_ID\n" +
						 			"           and W.CUSTOMER_ID = ?)";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			if (flagID == null) {
				stmt.setNull(idx++, Types.NUMERIC);
			} else {
				stmt.setLong(idx++, flagID);
			}
			stmt.setDate(idx++, flagStartDate);
			stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(idx++, getSession().getSysUserProfile().getID());
			stmt.setLong(idx, customerID);
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Counts uncharged, non-free items with a start date on or before the invoice date that carry
	 * one of the given flags. Only four placeholders are bound, so the flag list condition must
	 * carry its values in the SQL text.
	 */
	public int getNoOfNonUniqueItemsFlagged(List<Long> flagIDs, long wearerInventoryID, Date invoiceDate) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = " select count(*) from NONUNIQUEITEM NUI \n" + 
								  "where NUI.WEARERINVENTORY_ID = ? \n" +
								  "		and NUI.FLAGSTARTDATE <= ? " +
								  "	and NUI.CHARGEDFORLOSS = ?" +
								  "		and NUI.FREEITEM = ? "+
								  "	and " + prepareConditionsForSqlInSplitted("NUI.FLAG_ID", flagIDs, flagIDs.size());
			int idx = 1;
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(idx++, wearerInventoryID);
			stmt.setDate(idx++, invoiceDate);
			stmt.setString(idx++, "N");
			stmt.setString(idx, "N");
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return 0;
			} else {
				return rs.getInt(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return 0;
	}
	
	/**
	 * ROWNUM = 1 stops at the first joined row, so the count is 0 or 1 and only tells whether any
	 * item exists.
	 */
	public boolean existNonUniqueItemsByWearerId(long wearerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean existNonUniqueItems = false;

		try {
			String sqlStatement = "select count(*)\n" +
								 "  from WEAREREMPLOYMENT WE\n" +
								 "  join WEARERINVENTORY WI\n" +
								 "    on WI.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID\n" +
								 "  join NONUNIQUEITEM NUI\n" +
								 "    on NUI.WEARERINVENTORY_ID = WI.WEARERINVENTORY_ID\n" +
								 " where WE.WEARER_ID = ?\r\n" +
								 "   and ROWNUM = 1";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wearerID);
			rs = stmt.executeQuery();
			existNonUniqueItems = rs.next() && rs.getInt(1) > 0;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return existNonUniqueItems;
	}
	
	/**
	 * Counts the items with automatic flag 4 or 7. A missing flag is bound as -1 in its half of
	 * the IN list, and 0 is returned without a query when both are missing.
	 */
	public int getNoOfNonUniqueItemsWithDecreaseAndReplacementFlag(long wearerInventoryID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int ret = 0;
		try {
			Flag replacementFlag = appServerCache.getAutoFlag(4);
			Flag decreaseFlag = appServerCache.getAutoFlag(7);
			if (replacementFlag == null && decreaseFlag ==null) {
				return ret;
			}
			
			String sqlStatement = " select count(*) \r\n" + 
					"from NONUNIQUEITEM NUI \r\n" + 
					" where NUI.WEARERINVENTORY_ID = ? \r\n"
					+ "  and NUI.FLAG_ID in (?, ?) \r\n";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, wearerInventoryID);
			stmt.setLong(idx++, replacementFlag == null ? -1 : replacementFlag.getID());
			stmt.setLong(idx, decreaseFlag == null ? -1 : decreaseFlag.getID());
			rs = stmt.executeQuery();
			if (rs.next()) {
				ret = rs.getInt(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return ret;
	}
	
}
