/*
 * Maps OUTOFSTOCKHISTORY rows to OutOfStockHistory objects for the inherited create, store, load
 * and remove statements. Each row holds a quantity with its date, day, week and year and
 * references to product, size, grade, stock room, supplier, customer and unique item. readRow and
 * bindRow walk the eighteen COLUMNS in the order shared with the constructor's SQL.
 * getDBColumnByProperty translates filter properties for getCollection, including those whose
 * column names differ. getMaxOutOfStockDate matches the history against a reservation's stock
 * definition to find the latest out-of-stock day.
 */
package obvatia.dal.scan;

import obvatia.bl.customer.Customer;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.Supplier;
import obvatia.bl.scan.OutOfStockHistory;
import obvatia.bl.scan.RagReason;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.garment.PDRowSupport;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import org.springframework.stereotype.Repository;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.dal.billing.BillingSql;
import java.sql.Date;

@Repository
public class PDOutOfStockHistory extends PersistenceDelegate<OutOfStockHistory> {

	/**
	 * Eighteen columns follow the key, and CREATE's getParams(19) adds one placeholder for the
	 * key. Three reference columns end in _LINK_ID, and one property name differs from its column,
	 * so getDBColumnByProperty maps these by hand.
	 */
	private static final String COLUMNS = "CUSTOMEROWNED, OUTOFSTOCKDATE, OUTOFSTOCKDAY, OUTOFSTOCKWEEK, OUTOFSTOCKYEAR, PROCESSBUSINESSUNIT_ID, PRODUCT_LINK_ID, QUALITYGRADE_ID, QUANTITY, RAGREASON_ID, REASONCODE_ID, RELATEDCUSTOMER_ID, SIZEDEFINITION_LINK_ID, STOCKROOM_ID, SUPPLIER_ID, UNIQUEITEM_LINK_ID, SYSTEMUSER_ID, TIMESTAMP";

	public PDOutOfStockHistory() {
		CREATE = "insert into OUTOFSTOCKHISTORY (OUTOFSTOCKHISTORY_ID, " + COLUMNS + ") values (" + getParams(19) + ")";
		STORE = "update OUTOFSTOCKHISTORY set CUSTOMEROWNED = ?, OUTOFSTOCKDATE = ?, OUTOFSTOCKDAY = ?, OUTOFSTOCKWEEK = ?, OUTOFSTOCKYEAR = ?, PROCESSBUSINESSUNIT_ID = ?, PRODUCT_LINK_ID = ?, QUALITYGRADE_ID = ?, QUANTITY = ?, RAGREASON_ID = ?, REASONCODE_ID = ?, RELATEDCUSTOMER_ID = ?, SIZEDEFINITION_LINK_ID = ?, STOCKROOM_ID = ?, SUPPLIER_ID = ?, UNIQUEITEM_LINK_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where OUTOFSTOCKHISTORY_ID = ?";
		LOAD = "select " + COLUMNS + " from OUTOFSTOCKHISTORY where OUTOFSTOCKHISTORY_ID = ?";
		REMOVE = "delete from OUTOFSTOCKHISTORY where OUTOFSTOCKHISTORY_ID = ?";
	}

	@Override
	public ArrayList<OutOfStockHistory> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<OutOfStockHistory> list = new ArrayList<>();
		try {
			// The 0 = 0 clause lets the optional filter join with " and ", and ordering by key
			// keeps the list order stable.
			String sqlStatement = "select OUTOFSTOCKHISTORY_ID, " + COLUMNS + " from OUTOFSTOCKHISTORY where 0 = 0";
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement += " and " + sqlWhere;
			}
			stmt = con.prepareStatement(sqlStatement + " order by OUTOFSTOCKHISTORY_ID");
			if (sqlWhere != null) {
				// Variables are bound only when a filter added placeholders.
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				OutOfStockHistory obj = new OutOfStockHistory(rs.getLong(1));
				readRow(rs, obj, 2);
				list.add(obj);
			}
		} catch (Exception e) {
			// A failure is passed to ExceptionHandlerServer.handle; if that returns, the list read
			// so far is returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		if ("id".equals(property)) {
			return "OUTOFSTOCKHISTORY_ID";
		}
		// The property is processedBusinessUnit but the column is PROCESSBUSINESSUNIT_ID, so the
		// generic rule below would give another name. This check and the next one ignore case.
		if ("processedBusinessUnit.id".equalsIgnoreCase(property)) {
			return "PROCESSBUSINESSUNIT_ID";
		}
		// These three references are stored in _LINK_ID columns. For example, "sizeDefinition.id"
		// drops ".id" and becomes SIZEDEFINITION_LINK_ID, and "uniqueItem.id" also matches because
		// case is ignored.
		if ("product.id".equalsIgnoreCase(property) || "sizeDefinition.id".equalsIgnoreCase(property) || "uniqueitem.id".equalsIgnoreCase(property)) {
			return property.substring(0, property.length() - 3).toUpperCase() + "_LINK_ID";
		}
		// "customer.id" and the like name the reference column CUSTOMER_ID
		return property.endsWith(".id") ? property.substring(0, property.length() - 3).toUpperCase() + "_ID" : property.toUpperCase();
	}

	@Override
	public void loadInfo(PreparedStatement stmt, OutOfStockHistory obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// A key with no row is reported as an SQLException with vendor code 1403.
				throw new SQLException("", "", 1403);
			}
			readRow(rs, obj, 1);
		} finally {
			DbUtils.close(rs);
		}
	}

	/** Reads the columns of COLUMNS in their order, starting at idx. */
	int readRow(ResultSet rs, OutOfStockHistory obj, int idx) throws SQLException {
		// Only "Y" counts as customer owned, and bindRow writes "Y" or "N".
		obj.setCustomerOwned("Y".equals(rs.getString(idx++)));
		// OUTOFSTOCKDATE is read and written as a timestamp, so the time of day is kept.
		obj.setOutOfStockDate(rs.getTimestamp(idx++));
		obj.setOutOfStockDay(rs.getInt(idx++));
		obj.setOutOfStockWeek(rs.getInt(idx++));
		obj.setOutOfStockYear(rs.getInt(idx++));
		// Each reference column goes through PDRowSupport.ref with the constructor of the
		// referenced type, and the unique item is built as a UniqueItemNonPool. The order here
		// must stay that of COLUMNS and bindRow.
		obj.setProcessedBusinessUnit(PDRowSupport.ref(rs, idx++, BusinessUnit::new));
		obj.setProduct(PDRowSupport.ref(rs, idx++, Product::new));
		obj.setQualityGrade(PDRowSupport.ref(rs, idx++, QualityGrade::new));
		obj.setQuantity(rs.getInt(idx++));
		obj.setRagReason(PDRowSupport.ref(rs, idx++, RagReason::new));
		obj.setReasoncode(PDRowSupport.ref(rs, idx++, ReasonCode::new));
		obj.setRelatedCustomer(PDRowSupport.ref(rs, idx++, Customer::new));
		obj.setSizeDefinition(PDRowSupport.ref(rs, idx++, SizeDefinition::new));
		obj.setStockroom(PDRowSupport.ref(rs, idx++, StockRoom::new));
		obj.setSupplier(PDRowSupport.ref(rs, idx++, Supplier::new));
		obj.setUniqueitem(PDRowSupport.ref(rs, idx++, UniqueItemNonPool::new));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/**
	 * Binds the eighteen COLUMNS values from idx and returns idx + 18. Each missing reference
	 * becomes a NUMERIC NULL, the user comes from sysUserID, and the timestamp is the current
	 * time.
	 */
	private int bindRow(PreparedStatement stmt, OutOfStockHistory obj, long sysUserID, int idx) throws SQLException {
		stmt.setString(idx++, obj.isCustomerOwned() ? "Y" : "N");
		stmt.setTimestamp(idx++, obj.getOutOfStockDate());
		stmt.setInt(idx++, obj.getOutOfStockDay());
		stmt.setInt(idx++, obj.getOutOfStockWeek());
		stmt.setInt(idx++, obj.getOutOfStockYear());
		stmt.setObject(idx++, obj.getProcessedBusinessUnit() != null ? (Object) obj.getProcessedBusinessUnit().getID() : null, Types.NUMERIC);
		stmt.setObject(idx++, obj.getProduct() != null ? (Object) obj.getProduct().getID() : null, Types.NUMERIC);
		stmt.setObject(idx++, obj.getQualityGrade() != null ? (Object) obj.getQualityGrade().getID() : null, Types.NUMERIC);
		stmt.setInt(idx++, obj.getQuantity());
		stmt.setObject(idx++, obj.getRagReason() != null ? (Object) obj.getRagReason().getID() : null, Types.NUMERIC);
		stmt.setObject(idx++, obj.getReasoncode() != null ? (Object) obj.getReasoncode().getID() : null, Types.NUMERIC);
		stmt.setObject(idx++, obj.getRelatedCustomer() != null ? (Object) obj.getRelatedCustomer().getID() : null, Types.NUMERIC);
		stmt.setObject(idx++, obj.getSizeDefinition() != null ? (Object) obj.getSizeDefinition().getID() : null, Types.NUMERIC);
		stmt.setObject(idx++, obj.getStockroom() != null ? (Object) obj.getStockroom().getID() : null, Types.NUMERIC);
		stmt.setObject(idx++, obj.getSupplier() != null ? (Object) obj.getSupplier().getID() : null, Types.NUMERIC);
		stmt.setObject(idx++, obj.getUniqueitem() != null ? (Object) obj.getUniqueitem().getID() : null, Types.NUMERIC);
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public long create(PreparedStatement stmt, OutOfStockHistory obj, long sysUserID) throws Exception {
		// The new key fills placeholder 1, so it is fetched before binding from 2. It is returned
		// and not set on obj.
		long id = getTableNextID(Transaction.getConnection(), "OUTOFSTOCKHISTORY");
		stmt.setLong(1, id);
		bindRow(stmt, obj, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, OutOfStockHistory obj, long sysUserID) throws Exception {
		// Binding from 1 ends at 19, the key's slot in STORE's where clause. If no row is updated,
		// the 1403 SQLException is raised.
		int idx = bindRow(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/** The last day an item of the reservation's product, size and grade left the stock, or null. */
	public Date getMaxOutOfStockDate(StockReservationPerGrade reservation) throws ServerArchipelException {
		// Without a stock definition there is no product and size to match, so null is returned
		// without running a query.
		if (reservation.getStockDefinitionPerItem() == null) {
			return null;
		}
		// The stock definition supplies the product and size matched against the _LINK_ID columns.
		// The grade ID, or -1 when there is none, is bound twice because the grade test has two
		// placeholders. With -1 the test "-1 = -1" passes for every grade; with grade 7, only
		// grade 7 rows count. max over no rows is NULL, which comes back as a null Timestamp.
		Timestamp last = BillingSql.first("select max(H.OUTOFSTOCKDATE) from OUTOFSTOCKHISTORY H, STOCKDEFINITIONPERITEM S where S.STOCKDEFINITIONPERITEM_ID = ?"
				+ " and H.PRODUCT_LINK_ID = S.PRODUCT_ID and H.SIZEDEFINITION_LINK_ID = S.SIZEDEFINITION_ID and (? = -1 or H.QUALITYGRADE_ID = ?)", rs -> rs.getTimestamp(1),
				reservation.getStockDefinitionPerItem().getID(), reservation.getQualityGrade() != null ? reservation.getQualityGrade().getID() : -1L,
				reservation.getQualityGrade() != null ? reservation.getQualityGrade().getID() : -1L);
		// The time of day is dropped so the result is a java.sql.Date for the day alone.
		return last != null ? Date.valueOf(last.toLocalDateTime().toLocalDate()) : null;
	}
}
