/*
 * Stores and updates the per-grade stock rows of STOCKRESERVATIONPERGRADE and answers the stock
 * queries built on them. The constructor fills the inherited SQL strings. create, store and
 * loadInfo bind or read columns in the fixed TABLE_FIELDS order, and readDataIntoObject is the one
 * row reader shared by getCollection and the private read mapper handed to BillingSql queries.
 * Quantity changes go through add, which increments one named column in the database and stamps
 * the user and time. apparelCenter groups open work order lines by stock room, product and size
 * (and grade when no priority is given), loading one reservation row per group.
 */
package obvatia.dal.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.SrpgApparelCenter;
import obvatia.bl.garment.StockDefinitionPerItem;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.Supplier;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingSql;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

/**
 * The stock of a stock definition per item per quality grade: quantities on stock, ordered and reserved, unique and non-unique apart.
 */
@Repository
public class PDStockReservationPerGrade extends PersistenceDelegate<StockReservationPerGrade> {

	public PDStockReservationPerGrade() {
		// The column order here is the contract for create's bind order and readDataIntoObject's
		// read order; its 14 names match getParams(14) in CREATE.
		TABLE_FIELDS = "STOCKRESERVATIONPERGRADE_ID, FIRSTLOCATION_ID, QTYNONUNIQUE, QTYNONUNIQUEORDERED, QTYNONUNIQUEORDEREDDIRECTISSUE, QTYNONUNIQUERESERVED, QTYUNIQUEORDERED, QTYUNIQUEORDEREDDIRECTISSUE, QTYUNIQUERESERVED, QTYUNIQUEWIITHMODIFRESERVED, QUALITYGRADE_ID, STOCKDEFINITIONPERITEM_ID, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into STOCKRESERVATIONPERGRADE (" + TABLE_FIELDS + ") values (" + getParams(14) + ")";
		LOAD = "select " + TABLE_FIELDS + " from STOCKRESERVATIONPERGRADE where STOCKRESERVATIONPERGRADE_ID = ?";
		// The ID comes last in this statement, so store binds it as the 14th parameter, after the
		// 13 set columns.
		STORE = "update STOCKRESERVATIONPERGRADE set FIRSTLOCATION_ID = ?, QTYNONUNIQUE = ?, QTYNONUNIQUEORDERED = ?, QTYNONUNIQUEORDEREDDIRECTISSUE = ?, QTYNONUNIQUERESERVED = ?, QTYUNIQUEORDERED = ?, QTYUNIQUEORDEREDDIRECTISSUE = ?, QTYUNIQUERESERVED = ?, QTYUNIQUEWIITHMODIFRESERVED = ?, QUALITYGRADE_ID = ?, STOCKDEFINITIONPERITEM_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where STOCKRESERVATIONPERGRADE_ID = ?";
		REMOVE = "delete from STOCKRESERVATIONPERGRADE where STOCKRESERVATIONPERGRADE_ID = ?";
		TABLENAME = "STOCKRESERVATIONPERGRADE";
	}

	@Override
	public long create(PreparedStatement stmt, StockReservationPerGrade obj, long sysUserID) throws Exception {
		// The new ID is drawn on the transaction's connection before binding, so obj carries it
		// afterwards and the returned value equals obj.getID().
		obj.setID(getTableNextID(Transaction.getConnection(), "STOCKRESERVATIONPERGRADE"));
		// Values follow TABLE_FIELDS exactly; references are bound through PDRowSupport.id, and
		// the user and time come from sysUserID and PDRowSupport.now() rather than from obj.
		BillingSql.bind(stmt, obj.getID(), PDRowSupport.id(obj.getFirstLocation()), obj.getQtyNonUnique(), obj.getQtyNonUniqueOrdered(), obj.getQtyNonUniqueOrderedDirectIssue(), obj.getQtyNonUniqueReserved(), obj.getQtyUniqueOrdered(), obj.getQtyUniqueOrderedDirectIssue(), obj.getQtyUniqueReserved(), obj.getQtyUniqueWithModifReserved(), PDRowSupport.id(obj.getQualityGrade()), PDRowSupport.id(obj.getStockDefinitionPerItem()), sysUserID, PDRowSupport.now());
		stmt.execute();
		return obj.getID();
	}

	@Override
	public void store(PreparedStatement stmt, StockReservationPerGrade obj, long sysUserID) throws Exception {
		BillingSql.bind(stmt, PDRowSupport.id(obj.getFirstLocation()), obj.getQtyNonUnique(), obj.getQtyNonUniqueOrdered(), obj.getQtyNonUniqueOrderedDirectIssue(), obj.getQtyNonUniqueReserved(), obj.getQtyUniqueOrdered(), obj.getQtyUniqueOrderedDirectIssue(), obj.getQtyUniqueReserved(), obj.getQtyUniqueWithModifReserved(), PDRowSupport.id(obj.getQualityGrade()), PDRowSupport.id(obj.getStockDefinitionPerItem()), sysUserID, PDRowSupport.now(), obj.getID());
		// Zero updated rows means no row has this ID; it is reported with the same vendor code
		// loadInfo uses when no row is found.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, StockReservationPerGrade obj) throws Exception {
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			if (!rs.next())
				throw new SQLException("", "", 1403);
			// LOAD selects exactly TABLE_FIELDS, so reading starts at column 1.
			readDataIntoObject(rs, obj, 1);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, StockReservationPerGrade obj, int idx) throws SQLException {
		// Reads 14 columns from idx onward and returns the next free index, e.g. idx 1 returns 15,
		// so a caller can keep reading joined columns after this block.
		obj.setID(rs.getLong(idx++));
		obj.setFirstLocation(PDRowSupport.ref(rs, idx++, StockRoomLocation::new));
		obj.setQtyNonUnique(rs.getLong(idx++));
		obj.setQtyNonUniqueOrdered(rs.getLong(idx++));
		obj.setQtyNonUniqueOrderedDirectIssue(rs.getLong(idx++));
		obj.setQtyNonUniqueReserved(rs.getLong(idx++));
		obj.setQtyUniqueOrdered(rs.getLong(idx++));
		obj.setQtyUniqueOrderedDirectIssue(rs.getLong(idx++));
		obj.setQtyUniqueReserved(rs.getLong(idx++));
		obj.setQtyUniqueWithModifReserved(rs.getLong(idx++));
		obj.setQualityGrade(PDRowSupport.ref(rs, idx++, QualityGrade::new));
		obj.setStockDefinitionPerItem(PDRowSupport.ref(rs, idx++, StockDefinitionPerItem::new));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	@Override
	public ArrayList<StockReservationPerGrade> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// A null criteria object gives no where clause, so every row is returned.
		String where = sc == null ? null : getSQLWhere(sc);
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ArrayList<StockReservationPerGrade> list = new ArrayList<>();
		try {
			// Ordering by ID gives callers a stable row order.
			stmt = con.prepareStatement("select " + TABLE_FIELDS + " from STOCKRESERVATIONPERGRADE" + (where == null ? "" : " where " + where) + " order by STOCKRESERVATIONPERGRADE_ID");
			if (where != null)
				doBindVariables(stmt, sc);
			try (ResultSet rs = stmt.executeQuery()) {
				while (rs.next()) {
					StockReservationPerGrade obj = new StockReservationPerGrade();
					readDataIntoObject(rs, obj, 1);
					list.add(obj);
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			// The statement is closed here whether or not the query failed; the result set is
			// closed by its own try block.
			DbUtils.close(stmt);
		}
		return list;
	}

	private void add(String column, long stockReservationPerGradeID, long quantity) throws ServerArchipelException {
		// The increment runs in the database (column = column + ?), so there is no read-then-write
		// in Java; a negative quantity lowers the column. No affected-row check is made, so an
		// unknown ID changes nothing silently.
		BillingSql.update("update STOCKRESERVATIONPERGRADE set " + column + " = " + column + " + ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where STOCKRESERVATIONPERGRADE_ID = ?",
				quantity, getSysUserID(), PDRowSupport.now(), stockReservationPerGradeID);
	}

	/** Adds the quantity to the ordered (unique or non-unique) quantity. */
	public void updateQtyOrdered(long stockReservationPerGradeID, int quantity, boolean unique) throws ServerArchipelException {
		// The int quantity is widened to long for add.
		add(unique ? "QTYUNIQUEORDERED" : "QTYNONUNIQUEORDERED", stockReservationPerGradeID, quantity);
	}

	/** Adds the quantity to the quantity ordered for direct issue. */
	public void updateQtyOrderedDirectIssue(long stockReservationPerGradeID, int quantity, boolean unique) throws ServerArchipelException {
		add(unique ? "QTYUNIQUEORDEREDDIRECTISSUE" : "QTYNONUNIQUEORDEREDDIRECTISSUE", stockReservationPerGradeID, quantity);
	}

	/** Adds the quantities to the ordered quantity and the quantity ordered for direct issue. */
	public void updateQtyOrderedDirectIssue(long stockReservationPerGradeID, long quantityOrdered, long quantityDirectIssue, boolean unique) throws ServerArchipelException {
		// Two separate updates, e.g. non-unique with 5 ordered and 2 direct issue:
		// QTYNONUNIQUEORDERED grows by 5, then QTYNONUNIQUEORDEREDDIRECTISSUE by 2.
		add(unique ? "QTYUNIQUEORDERED" : "QTYNONUNIQUEORDERED", stockReservationPerGradeID, quantityOrdered);
		add(unique ? "QTYUNIQUEORDEREDDIRECTISSUE" : "QTYNONUNIQUEORDEREDDIRECTISSUE", stockReservationPerGradeID, quantityDirectIssue);
	}

	/** Sets the non-unique quantity on stock. */
	public void updateQtyNONUnique(long stockReservationPerGradeID, int quantity) throws ServerArchipelException {
		// Unlike add, this overwrites QTYNONUNIQUE with the given value instead of adding to it.
		BillingSql.update("update STOCKRESERVATIONPERGRADE set QTYNONUNIQUE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where STOCKRESERVATIONPERGRADE_ID = ?",
				quantity, getSysUserID(), PDRowSupport.now(), stockReservationPerGradeID);
	}

	/** Adds the quantities to the reserved non-unique and unique quantities. */
	public void updateQtyNONUniqueReserved(long stockReservationPerGradeID, long nonUniqueQuantity, long uniqueQuantity) throws ServerArchipelException {
		// The non-unique column is always updated, even by 0.
		add("QTYNONUNIQUERESERVED", stockReservationPerGradeID, nonUniqueQuantity);
		// A zero unique quantity skips the second update.
		if (uniqueQuantity != 0) {
			add("QTYUNIQUERESERVED", stockReservationPerGradeID, uniqueQuantity);
		}
	}

	/**
	 * The reservation of the stock room's (customer's own, when customerOwned) product size in the
	 * grade, or null.
	 */
	public PersistentObject getStockReservationPerGrade(long stockRoomID, long productID, long sizeDefinitionID, boolean customerOwned, long customerID, long qualityGradeID)
			throws ServerArchipelException {
		// customerOwned is bound twice: once for CUSTOMEROWNED and once for the comparison with
		// 'N', so when it is false the customer ID is not filtered. Only the first matching row is
		// returned.
		return BillingSql.first("select " + getTableFields("SRPG") + " from STOCKRESERVATIONPERGRADE SRPG join STOCKDEFINITIONPERITEM SDI"
				+ " on SDI.STOCKDEFINITIONPERITEM_ID = SRPG.STOCKDEFINITIONPERITEM_ID where SDI.STOCKROOM_ID = ? and SDI.PRODUCT_ID = ? and SDI.SIZEDEFINITION_ID = ?"
				+ " and SDI.CUSTOMEROWNED = ? and (? = 'N' or SDI.CUSTOMER_ID = ?) and SRPG.QUALITYGRADE_ID = ?", this::read,
				stockRoomID, productID, sizeDefinitionID, customerOwned, customerOwned, customerID, qualityGradeID);
	}

	/**
	 * The reservation of the stock definition per item in the grade, or null.
	 */
	public PersistentObject getStockReservationPerGrade(long stockDefinitionPerItemID, long qualityGradeID) throws ServerArchipelException {
		// No order by, so with several matching rows which one comes first is up to the database.
		return BillingSql.first("select " + getTableFields("SRPG") + " from STOCKRESERVATIONPERGRADE SRPG"
				+ " where SRPG.STOCKDEFINITIONPERITEM_ID = ? and SRPG.QUALITYGRADE_ID = ?", this::read, stockDefinitionPerItemID, qualityGradeID);
	}

	/**
	 * The reservations the criteria select; withSums fills the sums of the quantities on stock
	 * (non-unique quantities and unique items) of the reservation.
	 */
	public ArrayList<StockReservationPerGrade> getCollection(SelectionCriteria sc, boolean withSums) throws ServerArchipelException {
		// With withSums false this is the same as getCollection(sc).
		ArrayList<StockReservationPerGrade> result = getCollection(sc);
		if (withSums) {
			for (StockReservationPerGrade srpg : result) {
				// Two extra queries run per reservation. The non-unique sum adds
				// STOCKQUANTITY.QUANTITY, and coalesce turns no rows into 0.
				srpg.setSumQtyNonUnique(BillingSql.longValue("select coalesce(sum(QUANTITY), 0) from STOCKQUANTITY where STOCKRESERVATIONPERGRADE_ID = ?", srpg.getID()));
				// The unique sum counts UNIQUEITEMFIXEDINFO rows of the reservation.
				srpg.setSumQtyUnique(BillingSql.longValue("select count(*) from UNIQUEITEMFIXEDINFO where STOCKRESERVATIONPERGRADE_ID = ?", srpg.getID()));
			}
		}
		return result;
	}

	/**
	 * Per stock room, product and size of the work order lines (open, apparel center orders): the
	 * stock of the grade of the priority with its definition, default supplier, physical and reserved
	 * quantity, the lines and their open quantity.
	 */
	public ArrayList<SrpgApparelCenter> getStockReservationPerGradeForApparelCenter(List<Long> workOrderLineIDs, int gradePriority) throws ServerArchipelException {
		// An empty list returns at once, since "in ()" would not be valid SQL.
		if (workOrderLineIDs.isEmpty()) {
			return new ArrayList<>();
		}
		// marks builds one placeholder per ID, and the IDs themselves are passed as bind values.
		return apparelCenter("WOL.WORKORDERLINE_ID in (" + BillingSql.marks(workOrderLineIDs) + ")", workOrderLineIDs, gradePriority);
	}

	/** As getStockReservationPerGradeForApparelCenter, for the lines of the (picked) work orders, in the grade they ask. */
	public ArrayList<SrpgApparelCenter> getStockReservationPerGradeForPickedOrdersAC(List<?> workOrderIDs) throws ServerArchipelException {
		if (workOrderIDs.isEmpty()) {
			return new ArrayList<>();
		}
		// A priority of -1 makes apparelCenter match each line's own requested grade and group per
		// grade.
		return apparelCenter("WOL.WORKORDER_ID in (" + BillingSql.marks(workOrderIDs) + ")", workOrderIDs, -1);
	}

	private ArrayList<SrpgApparelCenter> apparelCenter(String lineCondition, List<?> ids, int gradePriority) throws ServerArchipelException {
		// Each row array holds: 0 line ID, 1 work order ID, 2 work order number, 3 processing
		// stock room, 4 product, 5 size, 6 open quantity (ordered minus cancelled minus filled), 7
		// requested grade. Lines without a processing stock room are left out, and sorting by work
		// order number fixes the group and log order.
		List<Object[]> lines = BillingSql.list("select WOL.WORKORDERLINE_ID, WO.WORKORDER_ID, WO.WORKORDERNUMBER, WO.PROCESSINGSTOCKROOM_ID, WOL.PRODUCT_LINK_ID,"
				+ " WOL.SIZEDEFINITION_LINK_ID, WOL.QUANTITYORDERED - WOL.QUANTITYCANCELLED - WOL.QUANTITYFILLED, WOL.REQUESTEDGRADE_ID from WORKORDERLINE WOL"
				+ " join WORKORDER WO on WO.WORKORDER_ID = WOL.WORKORDER_ID where " + lineCondition + " and WO.PROCESSINGSTOCKROOM_ID is not null order by WO.WORKORDERNUMBER",
				rs -> new Object[] { rs.getLong(1), rs.getLong(2), rs.getLong(3), rs.getLong(4), rs.getLong(5), rs.getLong(6), rs.getLong(7), rs.getLong(8) }, ids.toArray());
		// LinkedHashMap keeps groups in first-seen order, which is work order number order.
		Map<String, SrpgApparelCenter> groups = new LinkedHashMap<>();
		for (Object[] line : lines) {
			// E.g. stock room 3, product 10, size 7, grade 2 gives key "3|10|7" when gradePriority
			// > 0, else "3|10|7|2".
			String key = line[3] + "|" + line[4] + "|" + line[5] + (gradePriority > 0 ? "" : "|" + line[7]);
			SrpgApparelCenter group = groups.get(key);
			if (group == null) {
				// Runs once per new key and only on general stock (CUSTOMEROWNED 'N'). With
				// gradePriority > 0 the grade is matched by QG.PRIORITY, otherwise by the line's
				// requested grade. Reserved is unique plus non-unique reserved, and physical is
				// summed from STOCKQUANTITY.
				group = BillingSql.first("select SRG.STOCKRESERVATIONPERGRADE_ID, SDI.STOCKDEFINITIONPERITEM_ID, SDI.DEFAULTSUPPLIER_ID, SRG.QTYUNIQUERESERVED + SRG.QTYNONUNIQUERESERVED,"
						+ " (select coalesce(sum(SQ.QTYUNIQUE + SQ.QTYNONUNIQUE), 0) from STOCKQUANTITY SQ where SQ.STOCKRESERVATIONPERGRADE_ID = SRG.STOCKRESERVATIONPERGRADE_ID),"
						+ " (select CODE from PRODUCT where PRODUCT_ID = SDI.PRODUCT_ID), (select CODE from SIZEDEFINITION where SIZEDEFINITION_ID = SDI.SIZEDEFINITION_ID)"
						+ " from STOCKRESERVATIONPERGRADE SRG join STOCKDEFINITIONPERITEM SDI on SDI.STOCKDEFINITIONPERITEM_ID = SRG.STOCKDEFINITIONPERITEM_ID"
						+ " join QUALITYGRADE QG on QG.QUALITYGRADE_ID = SRG.QUALITYGRADE_ID where SDI.STOCKROOM_ID = ? and SDI.PRODUCT_ID = ? and SDI.SIZEDEFINITION_ID = ?"
						+ " and SDI.CUSTOMEROWNED = 'N' and ((? > 0 and QG.PRIORITY = ?) or (? <= 0 and SRG.QUALITYGRADE_ID = ?))", rs -> {
							SrpgApparelCenter ac = new SrpgApparelCenter();
							ac.setStockReservationPerGrade(new StockReservationPerGrade(rs.getLong(1)));
							ac.setStockDefinitionPerItem(new StockDefinitionPerItem(rs.getLong(2)));
							ac.setSupplier(PDRowSupport.ref(rs, 3, Supplier::new));
							// Both quantities are read with getInt and narrowed to int.
							ac.setQtyReserved(rs.getInt(4));
							ac.setQtyPhysicalOnStock(rs.getInt(5));
							// Product and size IDs come from the line, and their codes from the
							// query.
							Product product = new Product((Long) line[4]);
							product.setCode(rs.getString(6));
							ac.setProduct(product);
							SizeDefinition size = new SizeDefinition((Long) line[5]);
							size.setCode(rs.getString(7));
							ac.setSizeDefinition(size);
							ac.setStockRoom(new StockRoom((Long) line[3]));
							// The work order is taken from the first line of the group; later
							// lines from other orders only add lines, quantity and log numbers.
							ac.setWorkOrder(new WorkOrder((Long) line[1]));
							ac.setWorkOrderLines(new ArrayList<>());
							ac.setWorkOrderNumbersForLog("");
							return ac;
						}, line[3], line[4], line[5], gradePriority, gradePriority, gradePriority, line[7]);
				// A line without a matching reservation is skipped. The key is not stored, so a
				// later line with the same key repeats the lookup.
				if (group == null) {
					continue;
				}
				groups.put(key, group);
			}
			group.getWorkOrderLines().add(new WorkOrderLine((Long) line[0]));
			// Both totals add the open quantity, e.g. lines with 4 and 6 open give 10 in each.
			group.setQtyOrdererd(group.getQtyOrdererd() + (Long) line[6]);
			group.setSumWolOrdered(group.getSumWolOrdered() + (Long) line[6]);
			// Numbers are joined with ", ", e.g. "1001, 1002"; a work order with several lines in
			// the group appears once per line.
			group.setWorkOrderNumbersForLog(group.getWorkOrderNumbersForLog().isEmpty() ? String.valueOf(line[2]) : group.getWorkOrderNumbersForLog() + ", " + line[2]);
		}
		// Returns a new list of the groups in map order.
		return new ArrayList<>(groups.values());
	}

	/** Called for each ID of a list: a failed delete is only logged and does not stop the others. */
	public void deleteStockReservationPerGrade(Long stockReservationPerGradeID) {
		try {
			BillingSql.update("delete from STOCKRESERVATIONPERGRADE where STOCKRESERVATIONPERGRADE_ID = ?", stockReservationPerGradeID);
		} catch (ServerArchipelException e) {
			// The error is only logged and swallowed, so the caller cannot tell a failed delete
			// from a successful one.
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}
	}

	/**
	 * Row mapper for the BillingSql queries: a fresh object per row, filled from column 1.
	 */
	private StockReservationPerGrade read(ResultSet rs) throws SQLException {
		StockReservationPerGrade obj = new StockReservationPerGrade();
		readDataIntoObject(rs, obj, 1);
		return obj;
	}
}
