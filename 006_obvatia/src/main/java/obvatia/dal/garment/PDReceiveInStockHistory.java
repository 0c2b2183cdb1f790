/*
 * Stores RECEIVEINSTOCKHISTORY rows, each a receipt of garments into stock, and maps them to and
 * from ReceiveInStockHistory objects. Most columns are references written as the referenced
 * object's ID, or NULL through PDRowSupport.id, and read back as bare objects holding only that ID
 * through PDRowSupport.ref. Besides the generic create, store, load and collection methods,
 * queries serve the export of unexported receipts per plant, quantity corrections, and the
 * check-in monitor's put-away figures. Several of those queries combine receipts with
 * STOCKQUANTITY at the same stock room location and reservation per grade to work out what is
 * still to be put away or still on stock.
 */
package obvatia.dal.garment;

import obvatia.bl.customer.Customer;
import obvatia.bl.garment.PurchaseOrderLine;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.ReceiveInStockHistory;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.TransactionType;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingSql;
import obvatia.dto.garment.DTOCheckinMonitorReplenishment;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Receipts of garments into stock (from purchase orders or without), exported to the financial interface once.
 */
@Repository
public class PDReceiveInStockHistory extends PersistenceDelegate<ReceiveInStockHistory> {

	public PDReceiveInStockHistory() {
		// The 28 columns in this order are shared by CREATE, the binds in create and store, and
		// readDataIntoObject; a column added here must be added to all of them at the same
		// position.
		TABLE_FIELDS = "RECEIVEINSTOCKHISTORY_ID, CUSTOMER_ID, CUSTOMEROWNED, LOCATIONCODE, LOTNUMBER, PRIMARYID, PROCESSBUSINESSUNIT_ID, PRODUCT_ID, PURCHASEORDERLINE_ID, PURCHASEORDERNUMBER, QUALITYGRADE_ID, QUANTITY, RECEIPTNUMBER, RECEIVEDATE, ROWCODE, SIZEDEFINITION_ID, STOCKRESERVATIONPERGRADE_ID, STOCKROOM_ID, STOCKROOMLOCATION_ID, SUPPLIERDELNOTENUMBER, AREACODE, TRANSACTIONTYPE_ID, WORKSTATIONCODE, REASONCODE_ID, RECEIPTLINENUMBER, EXPORTED, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into RECEIVEINSTOCKHISTORY (" + TABLE_FIELDS + ") values (" + getParams(28) + ")";
		LOAD = "select " + TABLE_FIELDS + " from RECEIVEINSTOCKHISTORY where RECEIVEINSTOCKHISTORY_ID = ?";
		// RECEIVEINSTOCKHISTORY_ID comes last in this statement, so store binds obj.getID() as the
		// 28th value.
		STORE = "update RECEIVEINSTOCKHISTORY set CUSTOMER_ID = ?, CUSTOMEROWNED = ?, LOCATIONCODE = ?, LOTNUMBER = ?, PRIMARYID = ?, PROCESSBUSINESSUNIT_ID = ?, PRODUCT_ID = ?, PURCHASEORDERLINE_ID = ?, PURCHASEORDERNUMBER = ?, QUALITYGRADE_ID = ?, QUANTITY = ?, RECEIPTNUMBER = ?, RECEIVEDATE = ?, ROWCODE = ?, SIZEDEFINITION_ID = ?, STOCKRESERVATIONPERGRADE_ID = ?, STOCKROOM_ID = ?, STOCKROOMLOCATION_ID = ?, SUPPLIERDELNOTENUMBER = ?, AREACODE = ?, TRANSACTIONTYPE_ID = ?, WORKSTATIONCODE = ?, REASONCODE_ID = ?, RECEIPTLINENUMBER = ?, EXPORTED = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where RECEIVEINSTOCKHISTORY_ID = ?";
		REMOVE = "delete from RECEIVEINSTOCKHISTORY where RECEIVEINSTOCKHISTORY_ID = ?";
		TABLENAME = "RECEIVEINSTOCKHISTORY";
	}

	@Override
	public long create(PreparedStatement stmt, ReceiveInStockHistory obj, long sysUserID) throws Exception {
		// A fresh ID is always taken from the table's next-ID source, replacing whatever ID the
		// object had.
		obj.setID(getTableNextID(Transaction.getConnection(), "RECEIVEINSTOCKHISTORY"));
		// Each reference goes through PDRowSupport.id, so a missing object or one with an ID of 0
		// or below is written as NULL rather than as its ID.
		BillingSql.bind(stmt, obj.getID(), PDRowSupport.id(obj.getCustomer()), obj.isCustomerOwned(), obj.getLocationCode(), obj.getLotNumber(), obj.getPrimaryId(), PDRowSupport.id(obj.getProcessBusinessUnit()), PDRowSupport.id(obj.getProduct()), PDRowSupport.id(obj.getPurchaseOrderLine()), obj.getPurchaseOrderNumber(), PDRowSupport.id(obj.getQualityGrade()), obj.getQuantity(), obj.getReceiptNumber(), obj.getReceiveDate(), obj.getRowCode(), PDRowSupport.id(obj.getSizeDefinition()), PDRowSupport.id(obj.getStockReservationPerGrade()), PDRowSupport.id(obj.getStockRoom()), PDRowSupport.id(obj.getStockRoomLocation()), obj.getSupplierDelNoteNumber(), obj.getAreaCode(), PDRowSupport.id(obj.getTransactionType()), obj.getWorkstationCode(), PDRowSupport.id(obj.getReasonCode()), obj.getReceiptLineNumber(), obj.isExported(), sysUserID, PDRowSupport.now());
		stmt.execute();
		return obj.getID();
	}

	@Override
	public void store(PreparedStatement stmt, ReceiveInStockHistory obj, long sysUserID) throws Exception {
		BillingSql.bind(stmt, PDRowSupport.id(obj.getCustomer()), obj.isCustomerOwned(), obj.getLocationCode(), obj.getLotNumber(), obj.getPrimaryId(), PDRowSupport.id(obj.getProcessBusinessUnit()), PDRowSupport.id(obj.getProduct()), PDRowSupport.id(obj.getPurchaseOrderLine()), obj.getPurchaseOrderNumber(), PDRowSupport.id(obj.getQualityGrade()), obj.getQuantity(), obj.getReceiptNumber(), obj.getReceiveDate(), obj.getRowCode(), PDRowSupport.id(obj.getSizeDefinition()), PDRowSupport.id(obj.getStockReservationPerGrade()), PDRowSupport.id(obj.getStockRoom()), PDRowSupport.id(obj.getStockRoomLocation()), obj.getSupplierDelNoteNumber(), obj.getAreaCode(), PDRowSupport.id(obj.getTransactionType()), obj.getWorkstationCode(), PDRowSupport.id(obj.getReasonCode()), obj.getReceiptLineNumber(), obj.isExported(), sysUserID, PDRowSupport.now(), obj.getID());
		// No updated row means no receipt with this ID, raised as an SQLException with vendor code
		// 1403.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ReceiveInStockHistory obj) throws Exception {
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			// A missing row is an error rather than an empty object.
			if (!rs.next())
				throw new SQLException("", "", 1403);
			readDataIntoObject(rs, obj, 1);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, ReceiveInStockHistory obj, int idx) throws SQLException {
		obj.setID(rs.getLong(idx++));
		// A NULL reference column gives a null object, and otherwise a new object holding only the
		// ID; the other referenced objects below are read the same way.
		obj.setCustomer(PDRowSupport.ref(rs, idx++, Customer::new));
		obj.setCustomerOwned("Y".equals(rs.getString(idx++)));
		obj.setLocationCode(rs.getString(idx++));
		obj.setLotNumber(rs.getString(idx++));
		obj.setPrimaryId(rs.getString(idx++));
		obj.setProcessBusinessUnit(PDRowSupport.ref(rs, idx++, BusinessUnit::new));
		obj.setProduct(PDRowSupport.ref(rs, idx++, Product::new));
		obj.setPurchaseOrderLine(PDRowSupport.ref(rs, idx++, PurchaseOrderLine::new));
		// The purchase order number is kept as a plain number, not as a reference, so NULL reads
		// as 0.
		obj.setPurchaseOrderNumber(rs.getLong(idx++));
		obj.setQualityGrade(PDRowSupport.ref(rs, idx++, QualityGrade::new));
		obj.setQuantity(rs.getInt(idx++));
		obj.setReceiptNumber(rs.getInt(idx++));
		obj.setReceiveDate(rs.getDate(idx++));
		obj.setRowCode(rs.getString(idx++));
		obj.setSizeDefinition(PDRowSupport.ref(rs, idx++, SizeDefinition::new));
		obj.setStockReservationPerGrade(PDRowSupport.ref(rs, idx++, StockReservationPerGrade::new));
		obj.setStockRoom(PDRowSupport.ref(rs, idx++, StockRoom::new));
		obj.setStockRoomLocation(PDRowSupport.ref(rs, idx++, StockRoomLocation::new));
		obj.setSupplierDelNoteNumber(rs.getString(idx++));
		obj.setAreaCode(rs.getString(idx++));
		obj.setTransactionType(PDRowSupport.ref(rs, idx++, TransactionType::new));
		obj.setWorkstationCode(rs.getString(idx++));
		obj.setReasonCode(PDRowSupport.ref(rs, idx++, ReasonCode::new));
		obj.setReceiptLineNumber(rs.getInt(idx++));
		// Only "Y" marks the receipt as exported; NULL or any other value reads as not exported,
		// the same rule as CUSTOMEROWNED.
		obj.setExported("Y".equals(rs.getString(idx++)));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		// Starting at 1, this returns 29, the index after the 28 columns.
		return idx;
	}

	@Override
	public ArrayList<ReceiveInStockHistory> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// A null criteria object leaves out the where clause and returns every receipt, ordered by
		// ID.
		String where = sc == null ? null : getSQLWhere(sc);
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ArrayList<ReceiveInStockHistory> list = new ArrayList<>();
		try {
			stmt = con.prepareStatement("select " + TABLE_FIELDS + " from RECEIVEINSTOCKHISTORY" + (where == null ? "" : " where " + where) + " order by RECEIVEINSTOCKHISTORY_ID");
			if (where != null)
				doBindVariables(stmt, sc);
			try (ResultSet rs = stmt.executeQuery()) {
				while (rs.next()) {
					ReceiveInStockHistory obj = new ReceiveInStockHistory();
					readDataIntoObject(rs, obj, 1);
					list.add(obj);
				}
			}
		} catch (Exception e) {
			// Any failure goes to the handler; if the handler returns, the receipts read before
			// the failure are returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
		return list;
	}

	/** The plant's receipts not exported yet. */
	public ArrayList<ReceiveInStockHistory> getRSHForPosExport(Plant plant) throws ServerArchipelException {
		// The plant is found through the receipt's process business unit, so a receipt whose
		// PROCESSBUSINESSUNIT_ID is NULL never matches; only rows with EXPORTED exactly 'N' are
		// taken, oldest ID first.
		return BillingSql.list("select " + getTableFields("R") + " from RECEIVEINSTOCKHISTORY R join BUSINESSUNIT BU on BU.BUSINESSUNIT_ID = R.PROCESSBUSINESSUNIT_ID"
				+ " where BU.PLANT_ID = ? and R.EXPORTED = 'N' order by R.RECEIVEINSTOCKHISTORY_ID", this::read, plant.getID());
	}

	/** The latest receipt date of the reservation, or null. */
	public Date getMaxReceiveDate(StockReservationPerGrade stockReservationPerGrade) throws ServerArchipelException {
		// max over no rows gives a single NULL, so the result is null when the reservation has no
		// receipts.
		return BillingSql.first("select max(RECEIVEDATE) from RECEIVEINSTOCKHISTORY where STOCKRESERVATIONPERGRADE_ID = ?", rs -> rs.getDate(1), stockReservationPerGrade.getID());
	}

	/** Whether the receipt was put away at the location. */
	public boolean checkRowLocation(long stockRoomLocationID, long receiveInStockHistoryID) throws ServerArchipelException {
		// The receipt ID is bound first because it comes first in the where clause; the arguments
		// are reversed compared with the method's parameters.
		return BillingSql.exists("select 1 from RECEIVEINSTOCKHISTORY where RECEIVEINSTOCKHISTORY_ID = ? and STOCKROOMLOCATION_ID = ?", receiveInStockHistoryID, stockRoomLocationID);
	}

	/** Adds the value to the numeric property (quantity) of the receipt. */
	public void updateQuantity(long receiveInStockHistoryID, String property, int value) throws ServerArchipelException {
		// Only "quantity", in any letter case, is accepted; any other property name throws before
		// the database is touched.
		if (!"quantity".equalsIgnoreCase(property)) {
			throw new IllegalArgumentException("Wrong property : " + property);
		}
		// The value is added in SQL, so a negative value subtracts: a quantity of 10 with value -3
		// becomes 7; the changer is the inherited session user, not a passed-in one.
		BillingSql.update("update RECEIVEINSTOCKHISTORY set QUANTITY = QUANTITY + ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where RECEIVEINSTOCKHISTORY_ID = ?",
				value, getSysUserID(), PDRowSupport.now(), receiveInStockHistoryID);
	}

	/**
	 * What was received for the reservation and still has to be put away at the location (the
	 * quantity received there not yet on stock), for the check-in monitor.
	 */
	public ArrayList<DTOCheckinMonitorReplenishment> getCheckinPutAwayLines(long stockRoomLocationID, long stockReservationPerGradeID, int typeOfMerchandise)
			throws ServerArchipelException {
		// Sums the quantity received for the location and reservation and subtracts the stock
		// quantity already there, treating no stock as 0; for receipts of 12 and 5 against stock
		// of 10 the line shows 7. With no receipts the group by yields no rows and the list is
		// empty; typeOfMerchandise is not used in the query.
		return BillingSql.list("select R.STOCKROOMLOCATION_ID, sum(R.QUANTITY) - coalesce((select sum(SQ.QUANTITY) from STOCKQUANTITY SQ where SQ.STOCKROOMLOCATION_ID"
				+ " = R.STOCKROOMLOCATION_ID and SQ.STOCKRESERVATIONPERGRADE_ID = R.STOCKRESERVATIONPERGRADE_ID), 0) from RECEIVEINSTOCKHISTORY R"
				+ " where R.STOCKROOMLOCATION_ID = ? and R.STOCKRESERVATIONPERGRADE_ID = ? group by R.STOCKROOMLOCATION_ID, R.STOCKRESERVATIONPERGRADE_ID", rs -> {
					DTOCheckinMonitorReplenishment dto = new DTOCheckinMonitorReplenishment();
					dto.setStockRoomLocationID(rs.getLong(1));
					// More stock than receipts would give a negative number, such as 17 received
					// against 20 on stock giving -3, so it is clamped to 0.
					dto.setReplenishmentQty(Math.max(0, rs.getInt(2)));
					return dto;
				}, stockRoomLocationID, stockReservationPerGradeID);
	}

	/**
	 * Row mapper for the BillingSql queries, reading the receipt columns from index 1.
	 */
	private ReceiveInStockHistory read(ResultSet rs) throws SQLException {
		ReceiveInStockHistory obj = new ReceiveInStockHistory();
		readDataIntoObject(rs, obj, 1);
		return obj;
	}

	/**
	 * How much of the (non-unique) receipt is still on stock: its quantity, at most the non-unique
	 * quantity of its stock (reservation per grade) at the location it was put away at; 0 when none.
	 */
	public int getAvailableQtyForReceiveHistory(long receiveInStockHistoryID) throws ServerArchipelException {
		// Takes the smaller of the receipt quantity and the non-unique stock quantity at the
		// receipt's location and reservation, with missing stock counted as 0: a receipt of 8
		// against 5 on stock gives 5, against 12 on stock gives 8, and with no stock row it gives
		// 0.
		return (int) BillingSql.longValue("select case when coalesce(SQ.QTYNONUNIQUE, 0) < RSH.QUANTITY then coalesce(SQ.QTYNONUNIQUE, 0) else RSH.QUANTITY end"
				+ " from RECEIVEINSTOCKHISTORY RSH left outer join STOCKQUANTITY SQ on SQ.STOCKRESERVATIONPERGRADE_ID = RSH.STOCKRESERVATIONPERGRADE_ID"
				+ " and SQ.STOCKROOMLOCATION_ID = RSH.STOCKROOMLOCATION_ID where RSH.RECEIVEINSTOCKHISTORY_ID = ?", receiveInStockHistoryID);
	}
}
