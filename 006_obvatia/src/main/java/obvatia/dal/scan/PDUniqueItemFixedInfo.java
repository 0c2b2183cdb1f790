/*
 * Maps UniqueItemFixedInfo objects to and from the UNIQUEITEMFIXEDINFO table, which holds one row
 * per unique item keyed by uniqueitem_id. The constructor fills the inherited CREATE, STORE, LOAD
 * and REMOVE SQL. create, store and loadInfo then bind or read columns by position in exactly that
 * order, through createStatement and positional getters, so a column list and its bind sequence
 * must always change together. Narrower methods update single columns or set the loss-charge
 * invoice link across many rows, and four stored-procedure wrappers fill supplier, currency, price
 * and purchase order line on an object the caller passes in. Methods that open their own
 * statements take the connection from Transaction.getConnection(), and most hand failures to
 * ExceptionHandlerServer.handle.
 */
package obvatia.dal.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.customer.Currency;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.PurchaseOrderHeader;
import obvatia.bl.garment.PurchaseOrderLine;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.product.Supplier;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.garment.PDPurchaseOrderLine;
import obvatia.dal.garment.PDQualityGrade;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSNumberUtils;
import obvatia.util.SelectionCriteria;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for UniqueItemFixedInfo; the Spring stereotype makes it a component that
 * other repository code can be wired with.
 */
@Repository
public class PDUniqueItemFixedInfo extends
		PersistenceDelegate<UniqueItemFixedInfo> {

	/**
	 * Used by loadDetails to look up the purchase order number belonging to the item's purchase
	 * order line.
	 */
	private PDPurchaseOrderLine pdPurchaseOrderLine;

	private PDQualityGrade pdQualityGrade;

	public PDUniqueItemFixedInfo() {

		// The column order here defines bind positions 1 to 27 in createStatement when it creates
		// a row: uniqueitem_id comes first and histreplacementpricelastissue last, so
		// getParams(27) must match the column count.
		CREATE = "insert into UNIQUEITEMFIXEDINFO "
				+ "(uniqueitem_id, purchasedate, lastonstockdate, firstissuedate, lastissuedate, numberofissues "
				+ "	, enddatefullrent, daysincircprevissue, daysinstockprevious, purchaseprice, remark, qualitygrade_id "
				+ "	, supplier_id, currency_id, issuedbyworkorder_id, reasoncode_id, systemuser_id, timestamp "
				+ "	, stockroomlocation_id, temporaryid, losschargedate, losschargeinvoiceline_id, wearerinventorycredit_id, purchaseorderline_id, supplierdelnotenumber, histreplacementpricefirstissue, histreplacementpricelastissue) "
				+ " values ( " + getParams(27) + " ) ";

		// Holds 26 SET columns in the same order as CREATE minus the key, with uniqueitem_id as
		// the 27th parameter in the WHERE clause; createStatement binds the ID last for this
		// layout.
		STORE = "update UNIQUEITEMFIXEDINFO set purchasedate = ?, lastonstockdate = ?, firstissuedate = ?, lastissuedate = ?, "
				+ " 	numberofissues = ?, enddatefullrent = ?, daysincircprevissue = ?, daysinstockprevious = ?, purchaseprice = ?, remark = ?, "
				+ " 	qualitygrade_id = ?, supplier_id = ?, currency_id = ?, issuedbyworkorder_id = ?, reasoncode_id = ?, systemuser_id = ?, "
				+ " 	timestamp = ?, stockroomlocation_id = ?, temporaryid = ?, losschargedate = ?, losschargeinvoiceline_id = ?, wearerinventorycredit_id = ?, purchaseorderline_id = ?, supplierdelnotenumber = ?, histreplacementpricefirstissue = ?, histreplacementpricelastissue = ? "
				+ "  where uniqueitem_id = ?";

		// loadInfo reads results by position, so positions 2 to 27 of this select list must keep
		// the same order as the setter calls there.
		LOAD = "select uniqueitem_id, purchasedate, lastonstockdate, firstissuedate, lastissuedate, numberofissues "
				+ "	, enddatefullrent, daysincircprevissue, daysinstockprevious, purchaseprice, remark, qualitygrade_id "
				+ "	, supplier_id, currency_id, issuedbyworkorder_id, reasoncode_id, systemuser_id, timestamp "
				+ "	, stockroomlocation_id, temporaryid, losschargedate, losschargeinvoiceline_id, wearerinventorycredit_id, purchaseorderline_id, supplierdelnotenumber, histreplacementpricefirstissue, histreplacementpricelastissue"
				+ " from UNIQUEITEMFIXEDINFO where uniqueitem_id = ? ";

		REMOVE = "delete from UNIQUEITEMFIXEDINFO where uniqueitem_id = ?";

	}

	/**
	 * Builds a filtered select from the criteria and turns each row into a UniqueItemFixedInfo.
	 * Only the fields up to the timestamp are filled; the referenced objects carry only their IDs.
	 */
	@Override
	public ArrayList<UniqueItemFixedInfo> getCollection(SelectionCriteria c)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<UniqueItemFixedInfo> al = null;

		try {

			long id;
			// WHERE 0=0 lets an optional criteria clause always be appended with a leading AND.
			String sqlStatement = "SELECT * FROM UNIQUEITEMFIXEDINFO "
					+ "WHERE 0=0 ";

			String sqlWhere = getSQLWhere(c);
			if (sqlWhere != null)
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);

			stmt = con.prepareStatement(sqlStatement);

			// Variables are bound only when a WHERE fragment was produced, because without one the
			// statement has no placeholders.
			if (sqlWhere != null)
				doBindVariables(stmt, c);
			rs = stmt.executeQuery();

			// The fetch size serves only as an initial capacity hint; the list still grows to hold
			// every row.
			al = new ArrayList<UniqueItemFixedInfo>(rs.getFetchSize());

			while (rs.next()) {
				// SELECT * is read by position, so the mapping depends on the table's physical
				// column order starting with uniqueitem_id, purchasedate and so on.
				id = rs.getLong(1);
				UniqueItemFixedInfo uniqueItemFixedInfo = new UniqueItemFixedInfo(
						id);
				uniqueItemFixedInfo.setPurchaseDate(rs.getDate(2));
				uniqueItemFixedInfo.setLastOnStockDate(rs.getDate(3));
				uniqueItemFixedInfo.setFirstIssueDate(rs.getDate(4));
				uniqueItemFixedInfo.setLastIssueDate(rs.getDate(5));
				uniqueItemFixedInfo.setNumberOfIssues(rs.getInt(6));
				uniqueItemFixedInfo.setEndDateFullRent(rs.getDate(7));
				uniqueItemFixedInfo.setDaysInCircPrevIssue(rs.getInt(8));
				uniqueItemFixedInfo.setDaysInStockPrevious(rs.getInt(9));
				uniqueItemFixedInfo.setPurchasePrice(rs.getDouble(10));
				uniqueItemFixedInfo.setRemark(rs.getString(11));

				// getLong returns 0 for a SQL NULL, so wasNull() right after it is the only way to
				// tell a missing foreign key from an ID of 0; each reference below follows the
				// same pattern.
				long qualityGradeId = rs.getLong(12);

				if (rs.wasNull()) {
					uniqueItemFixedInfo.setQualityGrade(null);
				} else {
					uniqueItemFixedInfo.setQualityGrade(new QualityGrade(
							qualityGradeId));
				}

				long supplierId = rs.getLong(13);

				if (rs.wasNull()) {
					uniqueItemFixedInfo.setSupplier(null);
				} else {
					uniqueItemFixedInfo.setSupplier(new Supplier(supplierId));
				}

				long currencyId = rs.getLong(14);

				if (rs.wasNull()) {
					uniqueItemFixedInfo.setCurrency(null);
				} else {
					uniqueItemFixedInfo.setCurrency(new Currency(currencyId));
				}

				long workOrderId = rs.getLong(15);

				if (rs.wasNull()) {
					uniqueItemFixedInfo.setIssuedByWorkOrder(null);
				} else {
					uniqueItemFixedInfo.setIssuedByWorkOrder(new WorkOrder(
							workOrderId));
				}

				long reasonCodeId = rs.getLong(16);

				if (rs.wasNull()) {
					uniqueItemFixedInfo.setReasonCode(null);
				} else {
					uniqueItemFixedInfo.setReasonCode(new ReasonCode(
							reasonCodeId));
				}

				// The system user ID is read without a null check, so a NULL column yields 0.
				uniqueItemFixedInfo.setSystemUserID(rs.getLong(17));
				uniqueItemFixedInfo.setTimestamp(rs.getTimestamp(18));
				al.add(uniqueItemFixedInfo);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return al;

	}

	/**
	 * Fills an existing object from the LOAD statement, whose single parameter is the object's own
	 * ID.
	 */
	@Override
	public void loadInfo(PreparedStatement stmt, UniqueItemFixedInfo po)
			throws Exception {
		ResultSet rs = null;
		try {
			UniqueItemFixedInfo uniqueItemFixedInfo = po;
			stmt.setLong(1, uniqueItemFixedInfo.getID());
			rs = stmt.executeQuery();

			// When no row matches, an SQLException with vendor code 1403 is raised so the caller
			// sees a failure rather than an object left unfilled.
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}

			uniqueItemFixedInfo.setPurchaseDate(rs.getDate(2));
			uniqueItemFixedInfo.setLastOnStockDate(rs.getDate(3));
			uniqueItemFixedInfo.setFirstIssueDate(rs.getDate(4));
			uniqueItemFixedInfo.setLastIssueDate(rs.getDate(5));
			uniqueItemFixedInfo.setNumberOfIssues(rs.getInt(6));
			uniqueItemFixedInfo.setEndDateFullRent(rs.getDate(7));
			uniqueItemFixedInfo.setDaysInCircPrevIssue(rs.getInt(8));
			uniqueItemFixedInfo.setDaysInStockPrevious(rs.getInt(9));
			uniqueItemFixedInfo.setPurchasePrice(rs.getDouble(10));
			uniqueItemFixedInfo.setRemark(rs.getString(11));

			long qualityGradeId = rs.getLong(12);
			if (rs.wasNull()) {
				uniqueItemFixedInfo.setQualityGrade(null);
			} else {
				uniqueItemFixedInfo
						.setQualityGrade(new QualityGrade(qualityGradeId));
			}

			long supplierId = rs.getLong(13);
			if (rs.wasNull()) {
				uniqueItemFixedInfo.setSupplier(null);
			} else {
				uniqueItemFixedInfo.setSupplier(new Supplier(supplierId));
			}

			long currencyId = rs.getLong(14);
			if (rs.wasNull()) {
				uniqueItemFixedInfo.setCurrency(null);
			} else {
				uniqueItemFixedInfo.setCurrency(new Currency(currencyId));
			}

			long workOrderId = rs.getLong(15);
			if (rs.wasNull()) {
				uniqueItemFixedInfo.setIssuedByWorkOrder(null);
			} else {
				uniqueItemFixedInfo.setIssuedByWorkOrder(new WorkOrder(
						workOrderId));
			}

			long reasonCodeId = rs.getLong(16);
			if (rs.wasNull()) {
				uniqueItemFixedInfo.setReasonCode(null);
			} else {
				uniqueItemFixedInfo.setReasonCode(new ReasonCode(reasonCodeId));
			}

			uniqueItemFixedInfo.setSystemUserID(rs.getLong(17));
			uniqueItemFixedInfo.setTimestamp(rs.getTimestamp(18));

			// A NULL stock room location becomes null rather than a location object with ID 0.
			long stockRoomLocationId = rs.getLong(19);
			uniqueItemFixedInfo
					.setStockRoomLocation(rs.wasNull() ? null
							: new StockRoomLocation(stockRoomLocationId));

			// Only the exact string "Y" counts as true; "N", NULL or any other value gives false,
			// mirroring the Y/N written by createStatement.
			uniqueItemFixedInfo.setTemporaryID("Y".equals(rs.getString(20)));

			uniqueItemFixedInfo.setLossChargeDate(rs.getDate(21));
			// Unlike the other references, this link is tested with > 0 instead of wasNull,
			// because createStatement writes 0 for a missing invoice line. Example: a stored 0 or
			// a NULL (read as 0) loads as null, and 512 loads as an InvoiceLineProduct with ID
			// 512.
			long lossChargeInvoiceLineId = rs.getLong(22);
			uniqueItemFixedInfo
					.setLossChargeInvoiceLine(lossChargeInvoiceLineId > 0 ? new InvoiceLineProduct(
							lossChargeInvoiceLineId) : null);
			// The wearer inventory credit is kept as a plain ID, not as an object reference.
			uniqueItemFixedInfo.setWearerInventoryCreditID(rs.getLong(23));

			long purchaseOrderLineId = rs.getLong(24);
			if (rs.wasNull()) {
				uniqueItemFixedInfo.setPurchaseOrderLine(null);
			} else {
				uniqueItemFixedInfo.setPurchaseOrderLine(new PurchaseOrderLine(
						purchaseOrderLineId));
			}
			uniqueItemFixedInfo.setSupplierDelNoteNumber(rs.getString(25));
			uniqueItemFixedInfo.setHistReplacementPriceFirstUse(rs
					.getDouble(26));
			uniqueItemFixedInfo.setHistReplacementPriceLastUse(rs.getDouble(27));
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * Completes the references that loadInfo left as bare IDs: currency, reason code, quality
	 * grade, supplier and work order are each loaded in full when present.
	 */
	@Override
	public void loadDetails(UniqueItemFixedInfo po) throws ServerArchipelException {
		final UniqueItemFixedInfo uniqueItemFixedInfo = po;

		if (uniqueItemFixedInfo.getCurrency() != null)
			genericLoadInfo(uniqueItemFixedInfo.getCurrency());

		if (uniqueItemFixedInfo.getReasonCode() != null)
			genericLoadInfo(uniqueItemFixedInfo.getReasonCode());

		if (uniqueItemFixedInfo.getQualityGrade() != null)
			genericLoadInfo(uniqueItemFixedInfo.getQualityGrade());

		if (uniqueItemFixedInfo.getSupplier() != null)
			genericLoadInfo(uniqueItemFixedInfo.getSupplier());
		
		if (uniqueItemFixedInfo.getIssuedByWorkOrder() != null)
			genericLoadInfo(uniqueItemFixedInfo.getIssuedByWorkOrder());

		// For the purchase order line only the order number is fetched. A fresh header holding
		// just that number is attached when the number is positive; otherwise the line keeps
		// whatever header it already had.
		if (uniqueItemFixedInfo.getPurchaseOrderLine() != null) {
			long pohNumber = pdPurchaseOrderLine
					.getPurchaseOrderNumber(uniqueItemFixedInfo
							.getPurchaseOrderLine().getID());
			if (pohNumber > 0) {
				uniqueItemFixedInfo.getPurchaseOrderLine().setPurchaseOrderHeader(new PurchaseOrderHeader());
				uniqueItemFixedInfo.getPurchaseOrderLine()
						.getPurchaseOrderHeader()
						.setPurchaseOrderNumber(pohNumber);
			}
		}
	}

	/**
	 * Shared body of create and store. The only difference in binding is where the item ID goes,
	 * and the return value is the object's own ID, since no generated key is read.
	 */
	public long createOrStore(PreparedStatement stmt, PersistentObject po,
			long sysUserID, boolean createOperation) throws Exception {
		final UniqueItemFixedInfo uniqueItemFixedInfo = (UniqueItemFixedInfo) po;
		createStatement(stmt, uniqueItemFixedInfo, sysUserID, createOperation);

		int rows = stmt.executeUpdate();

		// An insert is trusted by its row count, but an update that touches zero rows means the
		// item row does not exist, so it is reported with the same 1403 vendor code as a failed
		// load.
		if (!createOperation && rows == 0) {

			throw new SQLException("", "", 1403);
		}

		return uniqueItemFixedInfo.getID();
	}

	/**
	 * Binds every column in CREATE or STORE order. For create the ID takes position 1 and the data
	 * runs from 2 to 27; for store the data runs from 1 to 26 and the ID takes 27 for the WHERE
	 * clause.
	 */
	private void createStatement(PreparedStatement stmt,
			final UniqueItemFixedInfo uniqueItemFixedInfo, long sysUserID,
			boolean createOperation) throws SQLException {
		int index = 1;

		if (createOperation)
			stmt.setLong(index++, uniqueItemFixedInfo.getID());

		stmt.setDate(index++, uniqueItemFixedInfo.getPurchaseDate());
		stmt.setDate(index++, uniqueItemFixedInfo.getLastOnStockDate());

		stmt.setDate(index++, uniqueItemFixedInfo.getFirstIssueDate());

		stmt.setDate(index++, uniqueItemFixedInfo.getLastIssueDate());

		stmt.setInt(index++, uniqueItemFixedInfo.getNumberOfIssues());
		stmt.setDate(index++, uniqueItemFixedInfo.getEndDateFullRent());

		stmt.setInt(index++, uniqueItemFixedInfo.getDaysInCircPrevIssue());
		stmt.setInt(index++, uniqueItemFixedInfo.getDaysInStockPrevious());

		stmt.setDouble(index++, uniqueItemFixedInfo.getPurchasePrice());

		stmt.setString(index++, uniqueItemFixedInfo.getRemark());

		// Missing references are written as typed NUMERIC NULLs so the foreign key column stays
		// empty instead of holding 0.
		if (uniqueItemFixedInfo.getQualityGrade() == null) {
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		} else {
			stmt.setLong(index++, uniqueItemFixedInfo.getQualityGrade().getID());
		}

		if (uniqueItemFixedInfo.getSupplier() == null) {
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		} else {
			stmt.setLong(index++, uniqueItemFixedInfo.getSupplier().getID());
		}

		if (uniqueItemFixedInfo.getCurrency() == null) {
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		} else {
			stmt.setLong(index++, uniqueItemFixedInfo.getCurrency().getID());
		}

		if (uniqueItemFixedInfo.getIssuedByWorkOrder() == null) {
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		} else {
			stmt.setLong(index++, uniqueItemFixedInfo.getIssuedByWorkOrder()
					.getID());
		}

		if (uniqueItemFixedInfo.getReasonCode() == null) {
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		} else {
			stmt.setLong(index++, uniqueItemFixedInfo.getReasonCode().getID());
		}

		// The audit columns take the caller's user ID and the current time at bind time; the
		// object's own timestamp is not written back.
		stmt.setLong(index++, sysUserID);

		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));

		if (uniqueItemFixedInfo.getStockRoomLocation() == null) {
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		} else {
			stmt.setLong(index++, uniqueItemFixedInfo.getStockRoomLocation()
					.getID());
		}

		stmt.setString(index++, uniqueItemFixedInfo.isTemporaryID() ? "Y" : "N");

		stmt.setDate(index++, uniqueItemFixedInfo.getLossChargeDate());
		// A missing loss-charge invoice line is stored as 0 rather than NULL; loadInfo reads any
		// value <= 0 back as no link.
		stmt.setLong(
				index++,
				uniqueItemFixedInfo.getLossChargeInvoiceLine() == null ? 0
						: uniqueItemFixedInfo.getLossChargeInvoiceLine()
								.getID());
		stmt.setLong(index++, uniqueItemFixedInfo.getWearerInventoryCreditID());
		if (uniqueItemFixedInfo.getPurchaseOrderLine() == null) {
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		} else {
			stmt.setLong(index++, uniqueItemFixedInfo.getPurchaseOrderLine()
					.getID());
		}
		stmt.setString(index++, uniqueItemFixedInfo.getSupplierDelNoteNumber());
		stmt.setDouble(index++,
				uniqueItemFixedInfo.getHistReplacementPriceFirstUse());
		stmt.setDouble(index++,
				uniqueItemFixedInfo.getHistReplacementPriceLastUse());

		// Uses index without incrementing: after the 26 data columns of a store it is 27, the
		// WHERE placeholder.
		if (!createOperation)
			stmt.setLong(index, uniqueItemFixedInfo.getID());
	}

	@Override
	public long create(PreparedStatement stmt, UniqueItemFixedInfo po,
			long sysUserID) throws Exception {
		return createOrStore(stmt, po, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, UniqueItemFixedInfo po,
			long sysUserID) throws Exception {
		createOrStore(stmt, po, sysUserID, false);
	}

	/**
	 * Sets only the last issue date plus the audit columns for one item; the number of rows
	 * updated is not checked.
	 */
	public void updateLastIssueDate(long id, Date date)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			String sqlStatement = "update UNIQUEITEMFIXEDINFO set LASTISSUEDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where UNIQUEITEM_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setDate(1, date);
			stmt.setLong(2, getSysUserID());
			stmt.setTimestamp(3, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(4, id);
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Sets the end date of the full rent of the item, with the audit columns.
	 */
	public void updateEndDateFullRent(long uniqueItemID, Date endDateFullRent)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			stmt = con.prepareStatement("update UNIQUEITEMFIXEDINFO set ENDDATEFULLRENT = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where UNIQUEITEM_ID = ? ");
			stmt.setDate(1, endDateFullRent);
			stmt.setLong(2, getSysUserID());
			stmt.setTimestamp(3, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(4, uniqueItemID);
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Keyed by loss-charge invoice line rather than by item, so every item linked to that invoice
	 * line gets the same date.
	 */
	public void updateLossChargeDate(long lossChargeInvoiceLineID, Date date)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			stmt = con.prepareStatement("update UNIQUEITEMFIXEDINFO set LOSSCHARGEDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where LOSSCHARGEINVOICELINE_ID = ? ");
			stmt.setDate(1, date);
			stmt.setLong(2, getSysUserID());
			stmt.setTimestamp(3, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(4, lossChargeInvoiceLineID);
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Update StockRoomLocation of UniqueItemFixedInfo
	 * 
	 * @param uniqueItemId
	 * @param newStockRoomLocationId
	 * @throws ServerArchipelException
	 */
	public void updateStockRoomLocation(long uniqueItemId,
			long newStockRoomLocationId) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		// uif is never read in this method.
		UniqueItemFixedInfo uif = null;

		try {
			String sqlStatement = "UPDATE uniqueitemfixedinfo "
					+ "SET stockroomlocation_id = ?, "
					+ "systemuser_id = ?, " + "timestamp = ? "
					+ "WHERE uniqueitem_id = ? ";

			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, newStockRoomLocationId);
			stmt.setLong(idx++, getSysUserID());
			stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(idx++, uniqueItemId);
			stmt.executeUpdate();

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Finds the item of a wearer inventory that already carries a loss-charge invoice link. It
	 * returns null when there is none, an object holding only the ID and loss-charge date when
	 * there is exactly one, and an object with ID -1 when the query yields a second row, so
	 * callers can tell those cases apart by checking the ID.
	 */
	public PersistentObject getUniqueItemForLossCharge(long wiID)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		UniqueItemFixedInfo uif = null;

		try {
			String sqlStatement = " select distinct uifi.uniqueitem_id, uifi.losschargedate from uniqueitemnonpool uinp, uniqueitemfixedinfo uifi "
					+ " where uinp.wearerinventory_id = ? and "
					+ "  uinp.uniqueitem_id = uifi.uniqueitem_id and uifi.losschargeinvoiceline_id <> 0 ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wiID);
			rs = stmt.executeQuery();
			if (!rs.next())
				return uif;
			uif = new UniqueItemFixedInfo(rs.getLong(1));
			uif.setLossChargeDate(rs.getDate(2));
			if (rs.next()) // Mehr als ein Datensatz, was nicht sein darf.
				return new UniqueItemFixedInfo(-1);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return uif;
	}

	/**
	 * Both IDs are written into the SQL text as numbers rather than bound, and the audit columns
	 * are left unchanged by this update.
	 */
	public void updateRewashEmployeeID(long uniqueItemID, long rewashEmployeeID)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			stmt = con.prepareStatement("update UNIQUEITEMFIXEDINFO set rewashemployee_id = "
					+ rewashEmployeeID
					+ " where uniqueitem_id = "
					+ uniqueItemID);
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Convenience form that forwards with no invoice date and with invoiceAgain false.
	 */
	public void updateLossInvoiceLine( List wearerInventories, boolean updateBasedOnStay)
			throws ServerArchipelException {
		updateLossInvoiceLine(wearerInventories, null, updateBasedOnStay);
	}

	/**
	 * Forwards to the four-argument form with invoiceAgain false.
	 */
	public void updateLossInvoiceLine(List wearerInventories,
			Date invoiceDate, boolean updateBasedOnStay)
			throws ServerArchipelException {
		updateLossInvoiceLine(wearerInventories,
				null, updateBasedOnStay, false);
	}

	/**
	 * Undoes loss charging: invoiceAgain true writes 0 as the link and drops the filter on already
	 * charged items, and a positive qty caps how many rows each per-inventory update may touch.
	 */
	public void resetChargedForLossInvoiceLine(List<WearerInventory> wearerInventories, double qty)
			throws ServerArchipelException {
		updateLossInvoiceLine(wearerInventories , null, false, true, qty );
	}
	
	/**
	 * Forwards with qty 0.0, which adds no row limit.
	 */
	public void updateLossInvoiceLine(List<WearerInventory> wearerInventories,
			Date invoiceDate, boolean updateBasedOnStay, boolean invoiceAgain )
			throws ServerArchipelException {
		updateLossInvoiceLine(wearerInventories, invoiceDate, updateBasedOnStay, invoiceAgain, 0.0 );
	}

	/**
	 * Builds one UPDATE whose optional clauses depend on the flags, then executes it once for each
	 * wearer inventory that has a real or dummy loss-charge invoice line. Matching items are those
	 * of that inventory with its product and size, with the status looked up for "UI"/"20", and
	 * not customer owned.
	 */
	public void updateLossInvoiceLine(List<WearerInventory> wearerInventories,
			Date invoiceDate, boolean updateBasedOnStay, boolean invoiceAgain, double qty )
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		// One timestamp is taken before the loop, so all rows touched in a single call share the
		// same audit time.
		Timestamp timestamp = Timestamp.valueOf(LocalDateTime.now());
		try {
			// The flag is fetched even when no invoice date is given; it is bound only when
			// invoiceDate adds the UNIQUEITEMFLAG join.
			final Flag autoDecreaseFlag = appServerCache.getAutoFlag(7);

			if ( wearerInventories == null || wearerInventories.isEmpty())
				return;

			// Placeholder layout: 1 link, 2 user, 3 timestamp, 4 wearer inventory, 5 product, 6
			// size, 7 item status, and only with an invoice date 8 flag and 9 flag start date. The
			// closing parenthesis of the EXISTS subquery comes from whichever branch of the last
			// conditional is used, so both branches must keep it.
			String sqlStatement = "update uniqueitemfixedinfo\n"
					+ "   set "
					+ " losschargeinvoiceline_id = ? , \n"
                    + "   SYSTEMUSER_ID = ?, "
                    + "   TIMESTAMP = ? "
					+ " where "+
                    ( qty > 0.0 ? " rownum <=  " + qty + "and " : "") +
					 " exists (select uif.uniqueitem_id\n"
					+ "          from  wearerinventory wi, uniqueitemfixedinfo uif, uniqueitemnonpool uinp, uniqueitem ui, stay s "
					+ ( invoiceDate != null ? ", UNIQUEITEMFLAG UIFL \n" :  " " )
					+ "         where wi.wearerinventory_id = uinp.wearerinventory_id\n"
					+ "           and uinp.uniqueitem_id = uif.uniqueitem_id\n"
					+ "           and uif.uniqueitem_id = uniqueitemfixedinfo.uniqueitem_id\n"
					+ "           and wi.wearerinventory_id = ?\n"
					+ "           and wi.product_id = ?\n"
					+ "           and wi.sizedefinition_id = ?"
					+ (!invoiceAgain ? " and uif.losschargeinvoiceline_id <= 0 " : "")
					+ "           and uif.uniqueitem_id = ui.uniqueitem_id "
					+ "           and UI.STAY_ID = S.STAY_ID \n"
					+ ( updateBasedOnStay ? "           AND S.STAYTYPE = 1\n"
						  + "           AND S.STAYNR IN ( 20, 22, 23, 24, 25, 26, 29 )\n" : " " )
					+ "           AND UI.STATUS_ID = ? AND" 
					+ "           UI.customerowned = 'N' "
					+ ( invoiceDate != null ? "           and  UIFL.UNIQUEITEM_ID = uinp.UNIQUEITEM_ID  and " 
							+ "            UIFL.FLAG_ID = ? and " 
							+ "            UIFL.STARTDATE <= ? )" :  " )" )
					;
					

			stmt = con.prepareStatement(sqlStatement);
			Iterator<WearerInventory> it = wearerInventories.iterator();
			while (it.hasNext()) {
				WearerInventory wInv = it.next();
					// Inventories with neither a real nor a dummy loss-charge line are skipped
					// without any update.
					if (wInv.getLossChargeInvoiceLine() != null
							|| wInv.getDummyLossChargeInvoiceLine() != null) {
						if ( ! invoiceAgain )
							stmt.setLong(1, wInv.getLossChargeInvoiceLine().getID());
						else
							stmt.setLong(1, 0);
						stmt.setLong(2, getSysUserID());
						stmt.setTimestamp(3, timestamp);
						stmt.setLong(4, wInv.getID());

						// The product and size IDs are needed for binding, so an inventory whose
						// product is not loaded is completed first.
						if (wInv.getProduct() == null)
							genericLoadInfo(wInv);
						stmt.setLong(5, wInv.getProduct().getID());
						stmt.setLong(6, wInv.getSizeDefinition().getID());
						stmt.setLong(
								7,
								appServerCache
										.getStatusID(
												"UI",
												"20",
												getSession().getLocale()));
						if (invoiceDate != null) {
							stmt.setLong(8, autoDecreaseFlag.getID());
							stmt.setDate(9, invoiceDate);
						}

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
	 * Returns true when the newest out-of-service entry, the one with the highest sequence number,
	 * for the item's stock reservation has a positive status. That entry is matched by product,
	 * size, quality grade, stock room, customer ownership and related customer.
	 */
	public boolean checkOutOfService(long uniqueItemID)
			throws ServerArchipelException {
		long oosID = -1;

		final String sqlString = " select nvl( ofsp.status, -1 ) \n"
				+ ",ui.relatedcustomer_id, sdi.customer_id, ui.relatedcustomer_id\n"
				+ "from \n"
				+ "uniqueitemfixedinfo uifi  join  uniqueitem ui on ui.uniqueitem_id=uifi.uniqueitem_id\n"
				+ "join stockroomlocation srl on srl.stockroomlocation_id=uifi.stockroomlocation_id,\n"
				+ "outofserviceproduct ofsp, stockreservationpergrade srg, stockdefinitionperitem sdi, qualitygrade qg\n"
				+ "where ofsp.stockreservationpergrade_id=srg.stockreservationpergrade_id\n"
				+ "and srg.stockdefinitionperitem_id=sdi.stockdefinitionperitem_id\n"
				+ "and qg.qualitygrade_id=srg.qualitygrade_id\n"
				+ "and sdi.product_id=ui.product_id\n"
				+ "and sdi.sizedefinition_id=ui.sizedefinition_id\n"
				+ "and qg.qualitygrade_id=uifi.qualitygrade_id\n"
				+ "and ui.customerowned = sdi.customerowned\n"
				+ "and ((ui.relatedcustomer_id = sdi.customer_id) \n"
				+ "or ((nvl(ui.relatedcustomer_id, 0) = 0) and (nvl(sdi.customer_id, 0) = 0))) \n"
				+ " and srl.stockroom_id=sdi.stockroom_id   "
				+ " and ofsp.sequencenumber = (\n"
				+ " select max( ofspmax.sequencenumber ) from outofserviceproduct ofspmax\n"
				+ " where ofspmax.stockreservationpergrade_id=ofsp.stockreservationpergrade_id\n"
				+ " )";

		// These conditions narrow the query to this unique item, the item status found for
		// "UI"/"10" and the stay returned by getStayID(1, 10, ...); they are added to the SQL by
		// selectOneColumnGeneric.
		final SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("ui.uniqueitem_id", 1,
				Long.valueOf(uniqueItemID), 9);
		sc.addCondition("ui.status_id", 1,
				Long.valueOf(appServerCache.getStatusID("UI",
						"10", getSession().getLocale())),
				9);
		sc.addCondition("ui.stay_id", 1,
				Long.valueOf(appServerCache.getStayID(1, 10, getSession().getLocale())),
				9);

		// The first column is nvl(status, -1) and -1 is passed as the fallback, so a NULL status
		// gives -1 and false. Example: status 2 gives true, and status 0 or -1 gives false.
		oosID = ABSNumberUtils.toInt(
				selectOneColumnGeneric(Transaction.getConnection(),
						sqlString.toString(), sc), -1);

		// wir haben ein OOS
		return oosID > 0;
	}

	/**
	 * Calls GetFIFOPurchaseInfoViaWO with seven inputs and reads four outputs at positions 8 to
	 * 11: supplier, currency, price and purchase order line ID.
	 */
	public void getFIFOPurchaseInfoViaWO(
			UniqueItemFixedInfo uniqueItemFixedInfo, long stockroomID,
			long workorderID, long productID, long sizeID, long qgID, Date date)
			throws ServerArchipelException {
		// Beeinflusst die übergebene UniqueItemFixedInfo (plus deren Order-Line) nach Ausführung
		
		final Connection con = Transaction.getConnection();
		long lReturn;
		double dReturn;
		ResultSet rs = null;
		CallableStatement stmt = null;

		try {
			stmt = con
					.prepareCall("{call GetFIFOPurchaseInfoViaWO(?,?,?,?,?,?,?,  ?,?,?,?)}");
			int indx = 1;

			stmt.setLong(indx++, stockroomID);
			stmt.setLong(indx++, workorderID);
			stmt.setLong(indx++, productID);
			stmt.setLong(indx++, sizeID);
			stmt.setLong(indx++, qgID);
			// The item's current purchase order line is passed to the procedure, or -1 when it has
			// none.
			stmt.setLong(indx++, 
				(uniqueItemFixedInfo.getPurchaseOrderLine() != null ? uniqueItemFixedInfo.getPurchaseOrderLine().getID() : -1));
			stmt.setDate(indx++, date);
			stmt.registerOutParameter(indx, java.sql.Types.NUMERIC);
			stmt.registerOutParameter(indx + 1, java.sql.Types.NUMERIC);
			stmt.registerOutParameter(indx + 2, java.sql.Types.DOUBLE);
			stmt.registerOutParameter(indx + 3, java.sql.Types.NUMERIC); // polID
			stmt.execute();

			// Reading the outputs advances indx from 8, so each getter must stay in the same order
			// as the registerOutParameter calls.
			lReturn = stmt.getLong(indx++);
			uniqueItemFixedInfo.setSupplier(lReturn > 0 ? new Supplier(
					lReturn) : null);

			// When no supplier comes back, currency, price and order line are left untouched.
			if (lReturn > 0) {
				lReturn = stmt.getLong(indx++);

				// A missing currency falls back to the default currency of the country of the
				// session's current business unit plant.
				if (lReturn > 0)
					uniqueItemFixedInfo.setCurrency(new Currency(lReturn));
				else
					uniqueItemFixedInfo.setCurrency(getSession()
							.getCurrentBusinessUnit().getPlant().getCountry()
							.getDefaultCurrency());

				dReturn = stmt.getDouble(indx++);
				long polID = stmt.getLong(indx++);
				// Price and order line are set only when the procedure returns a positive order
				// line ID; otherwise the item keeps its previous price.
				if (polID > 0) {
					uniqueItemFixedInfo.setPurchasePrice(dReturn);
					uniqueItemFixedInfo.setPurchaseOrderLine(new PurchaseOrderLine(polID));
					
				}
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(rs, stmt);
				if (stmt != null)
					stmt.close();
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}

		}
	}

	/**
	 * Calls GetDefaultSupplierPurchaseInfo with four inputs and reads supplier, currency and price
	 * from positions 5 to 7; the purchase order line is not changed.
	 */
	public void getDefaultSupplierPurchaseInfo(
			UniqueItemFixedInfo uniqueItemFixedInfo, long stockroomID,
			long productID, long sizeID, Date date)
			throws ServerArchipelException {

		final Connection con = Transaction.getConnection();
		long lReturn;
		ResultSet rs = null;
		CallableStatement stmt = null;

		try {
			stmt = con
					.prepareCall("{call GetDefaultSupplierPurchaseInfo(?,?,?,?, ?,?,?)}");
			int indx = 1;

			stmt.setLong(indx++, stockroomID);
			stmt.setLong(indx++, productID);
			stmt.setLong(indx++, sizeID);
			stmt.setDate(indx++, date);

			stmt.registerOutParameter(indx, java.sql.Types.NUMERIC);
			stmt.registerOutParameter(indx + 1, java.sql.Types.NUMERIC);
			stmt.registerOutParameter(indx + 2, java.sql.Types.DOUBLE);
			stmt.execute();

			lReturn = stmt.getLong(indx++);
			uniqueItemFixedInfo.setSupplier(lReturn > 0 ? new Supplier(lReturn)
					: null);

			// A non-positive currency leaves the object's currency as it was, while the price is
			// always overwritten.
			lReturn = stmt.getLong(indx++);
			if (lReturn > 0)
				uniqueItemFixedInfo.setCurrency(new Currency(lReturn));

			uniqueItemFixedInfo.setPurchasePrice(stmt.getDouble(indx++));

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(rs, stmt);
				if (stmt != null)
					stmt.close();
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}

	/**
	 * Calls GetPurchaseInfoDirectViaWOL for one work order line. Each of the four outputs at
	 * positions 3 to 6 is written to the object, with null for a non-positive supplier, currency
	 * or order line ID.
	 */
	public void getPurchaseInfoDirectViaWOL(
			UniqueItemFixedInfo uniqueItemFixedInfo, long workorderLineID,
			Date date) throws ServerArchipelException {

		final Connection con = Transaction.getConnection();
		long lReturn;
		ResultSet rs = null;
		CallableStatement stmt = null;

		try {
			stmt = con
					.prepareCall("{call GetPurchaseInfoDirectViaWOL(?,?, ?,?,?,?)}");
			int indx = 1;

			stmt.setLong(indx++, workorderLineID);
			stmt.setDate(indx++, date);

			stmt.registerOutParameter(indx, java.sql.Types.NUMERIC);
			stmt.registerOutParameter(indx + 1, java.sql.Types.NUMERIC);
			stmt.registerOutParameter(indx + 2, java.sql.Types.DOUBLE);
			stmt.registerOutParameter(indx + 3, java.sql.Types.NUMERIC);
			stmt.execute();

			lReturn = stmt.getLong(indx++);
			uniqueItemFixedInfo.setSupplier(lReturn > 0 ? new Supplier(lReturn)
					: null);

			lReturn = stmt.getLong(indx++);
			uniqueItemFixedInfo.setCurrency(lReturn > 0 ? new Currency(lReturn)
					: null);

			uniqueItemFixedInfo.setPurchasePrice(stmt.getDouble(indx++));
			lReturn = stmt.getLong(indx++);
			uniqueItemFixedInfo
					.setPurchaseOrderLine(lReturn > 0 ? new PurchaseOrderLine(lReturn)
							: null);

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Calls GetOldestFIFOPurchaseInfo with five inputs and reads supplier, currency, price and
	 * order line from positions 6 to 9. Every non-positive ID becomes null.
	 */
	public void getOldestFIFOPurchaseInfo(
			UniqueItemFixedInfo uniqueItemFixedInfo, long stockroomID,
			long productID, long sizeID, long qgID, Date date)
			throws ServerArchipelException {

		final Connection con = Transaction.getConnection();
		long lReturn;
		ResultSet rs = null;
		CallableStatement stmt = null;

		try {
			stmt = con
					.prepareCall("{call GetOldestFIFOPurchaseInfo(?,?,?,?,?, ?,?,?,?)}");
			int indx = 1;

			stmt.setLong(indx++, stockroomID);
			stmt.setLong(indx++, productID);
			stmt.setLong(indx++, sizeID);
			stmt.setLong(indx++, qgID);
			stmt.setDate(indx++, date);

			stmt.registerOutParameter(indx, java.sql.Types.NUMERIC);
			stmt.registerOutParameter(indx + 1, java.sql.Types.NUMERIC);
			stmt.registerOutParameter(indx + 2, java.sql.Types.DOUBLE);
			stmt.registerOutParameter(indx + 3, java.sql.Types.NUMERIC);
			stmt.execute();

			lReturn = stmt.getLong(indx++);
			uniqueItemFixedInfo.setSupplier(lReturn > 0 ? new Supplier(lReturn)
					: null);

			lReturn = stmt.getLong(indx++);
			uniqueItemFixedInfo.setCurrency(lReturn > 0 ? new Currency(lReturn)
					: null);

			uniqueItemFixedInfo.setPurchasePrice(stmt.getDouble(indx++));
			lReturn = stmt.getLong(indx++);
			uniqueItemFixedInfo
					.setPurchaseOrderLine(lReturn > 0 ? new PurchaseOrderLine(lReturn)
							: null);

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Replaces the remark of one item and stamps the audit columns with the session user and the
	 * current time.
	 */
	public void updateRemark(long uniqueItemID, String remark)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			String sqlStatement = "update UNIQUEITEMFIXEDINFO "
					+ "   set REMARK = ?, "
					+ "       SYSTEMUSER_ID = ?, "
					+ "       TIMESTAMP = ? "
					+ " where UNIQUEITEM_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(1, remark);
			stmt.setLong(2, getSysUserID());
			stmt.setTimestamp(3, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(4, uniqueItemID);
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Links every item whose primary ID is in the list to the given invoice line and sets its
	 * loss-charge date to the invoice header date. The MERGE has only a matched branch, so items
	 * without a fixed-info row are not inserted.
	 */
	public void setDamageInvoiceLink(InvoiceLine invoiceLine, List<String> primaryIds)
			throws ServerArchipelException {

		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		try {
			// Binding starts at 1 for the SET values, so the generated PRIMARYID condition must
			// carry its values inline rather than as placeholders.
			String sqlStatement = "merge into UNIQUEITEMFIXEDINFO UIFI\r\n"
					+ "using (select UI.UNIQUEITEM_ID\r\n"
					+ "         from UNIQUEITEM UI\r\n"
					+ "        where "
					+ prepareConditionsForSqlInSplitted("UI.PRIMARYID", primaryIds,primaryIds.size())
					+ ") CALCQUERY\r\n"
					+ "on (UIFI.UNIQUEITEM_ID = CALCQUERY.UNIQUEITEM_ID)\r\n"
					+ "when matched then\r\n"
					+ "  update\r\n"
					+ "     set UIFI.LOSSCHARGEINVOICELINE_ID = ?,\r\n"
					+ "         UIFI.LOSSCHARGEDATE           = ?,\r\n"
					+ "         UIFI.SYSTEMUSER_ID            = ?,\r\n"
					+ "         UIFI.TIMESTAMP                = ?";

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;

			stmt.setLong(index++, invoiceLine.getID());
			stmt.setDate(index++, invoiceLine.getInvoiceHeader()
					.getInvoiceDate());
			// The audit user comes from the session's system user profile instead of
			// getSysUserID().
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index, Timestamp.valueOf(LocalDateTime.now()));

			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Same MERGE as setDamageInvoiceLink, but it writes only the invoice line link and the audit
	 * columns and leaves the loss-charge date unchanged.
	 */
	public void setLossChargeInvoiceLink(long invoiceLineId,
			List<String> primaryIds) throws ServerArchipelException {

		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		try {
			String sqlStatement = "merge into UNIQUEITEMFIXEDINFO UIFI\r\n"
					+ "using (select UI.UNIQUEITEM_ID\r\n"
					+ "         from UNIQUEITEM UI\r\n"
					+ "        where "
					+ prepareConditionsForSqlInSplitted("UI.PRIMARYID",
						primaryIds, primaryIds.size())
					+ ") CALCQUERY\r\n"
					+ "on (UIFI.UNIQUEITEM_ID = CALCQUERY.UNIQUEITEM_ID)\r\n"
					+ "when matched then\r\n"
					+ "  update\r\n"
					+ "     set UIFI.LOSSCHARGEINVOICELINE_ID = ?,\r\n"
					+ "         UIFI.SYSTEMUSER_ID            = ?,\r\n"
					+ "         UIFI.TIMESTAMP                = ?";

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;

			stmt.setLong(index++, invoiceLineId);
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index, Timestamp.valueOf(LocalDateTime.now()));

			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Clears the loss-charge link by writing 0 for items listed in route transactions of one
	 * wearer inventory. It uses fixed route transaction type and settlement status values bound at
	 * positions 4 and 5.
	 */
	public void resetChargedForLossInvoiceLineForReturnedItems(List<WearerInventory> wearerInventories)
			throws ServerArchipelException {

		if (wearerInventories == null || wearerInventories.isEmpty())
			return;

		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		try {
			final String sqlStatementUI = "update UNIQUEITEMFIXEDINFO UNFI\n" +
											  "   set UNFI.LOSSCHARGEINVOICELINE_ID = ?,\n" +
					                          "       UNFI.SYSTEMUSER_ID  = ?,\n" +
					                          "       UNFI.TIMESTAMP      = ?\n" +
					                          " where UNFI.UNIQUEITEM_ID in\n" +
					                          "       (select RT.NUMBERVALUE1\n" +
				                              "  from ROUTETRANSACTION RT\n" +
				                              "  join ROUTECONTROL RC\n" +
				                              "    on RT.ROUTECONTROL_ID = RC.ROUTECONTROL_ID\n" +
				                              " where RT.ROUTETRANSACTIONTYPE_ID = ?\n" +
				                              "   and RC.SETTLEMENTSTATUS = ?\n" +
				                              "   and RT.WEARERINVENTORY_ID = ?)";
		    stmt = con.prepareStatement(sqlStatementUI);

			for(WearerInventory wearerInventory : wearerInventories) {
				
				// Because && binds tighter than ||, an inventory qualifies if it has a loss-charge
				// invoice line, or if it has a dummy flag start date that is either not the ABS
				// maximum date or comes with a positive inventory decrease.
				if (wearerInventory.getLossChargeInvoiceLine() != null ||
					wearerInventory.getDummyFlagStartDate() != null &&
					(ABSDateUtils.compareSQLDates(wearerInventory.getDummyFlagStartDate(), ABSDateUtils.getABSMaxDate()) != 0 ||
					 wearerInventory.getDecreaseInventory() > 0)) {
					int index = 1;

					stmt.setLong(index++, 0);
					stmt.setLong(index++, getSysUserID());
					stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
					stmt.setLong(index++, 804L);
					stmt.setLong(index++, 2L);
					stmt.setLong(index++, wearerInventory.getID());
					stmt.executeUpdate();
					return;
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Inserts all given unique item fixed infos in one batch.
	 * @param uniqueItemFixedInfoList
	 * @throws ServerArchipelException
	 */
	public void insertAllUniqueItemFixedInfoInBatch(List<UniqueItemFixedInfo> uniqueItemFixedInfoList)
			throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		try {
			stmt = con.prepareStatement(CREATE);
			for (UniqueItemFixedInfo uniqueItemFixedInfo : uniqueItemFixedInfoList) {
				createStatement(stmt, uniqueItemFixedInfo, getSysUserID(), true );
				stmt.addBatch();
			}
			stmt.executeBatch();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
}
