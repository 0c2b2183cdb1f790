/*
 * Keeps the on-site inventory of customers' product list lines at distribution points as a ledger
 * of dated adjustments in ONSITEINVENTORYADJUSTMENT; the quantities summed up to a date give the
 * balance. The base class statements handle single rows, bound and read by bindRow and readRow in
 * the order of COLUMNS, and select reads filtered lists with the same readRow. Bookings first
 * resolve the product list line with findPLPD, then either add to a matching adjustment or create
 * a new one. Invoicing reads uninvoiced lines with getOnSiteInventoryAdjustmentLine and then marks
 * them with setLinesToInvoiced, which keeps them out of later reads.
 */
package obvatia.dal.delivery;

import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.delivery.InternetOrder;
import obvatia.bl.delivery.OnSiteInventoryAdjustment;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.scan.UniqueItem;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import org.springframework.stereotype.Repository;
import obvatia.dal.billing.BillingSql;
import java.util.List;

@Repository
public class PDOnSiteInventoryAdjustment extends PersistenceDelegate<OnSiteInventoryAdjustment> {

	/**
	 * INVOICEHEADER_ID, SPECIALSIZE and PROCESSBUSINESSUNIT_ID are not listed, so loads leave them
	 * out and store never changes them; here only setLinesToInvoiced writes INVOICEHEADER_ID.
	 */
	private static final String COLUMNS = "PRODUCTLISTPERDISTRIBPOINT_ID, INVENTORYDATE, QUANTITY, ADJUSTMENTTYPE, REFERENCE, REASONCODE_ID, INTERNETORDER_ID, SYSTEMUSER_ID, TIMESTAMP";

	public PDOnSiteInventoryAdjustment() {
		// The ten markers cover the key plus the nine COLUMNS, in the same order that bindRow uses
		// from index 2.
		CREATE = "insert into ONSITEINVENTORYADJUSTMENT (ONSITEINVENTORYADJUSTMENT_ID, " + COLUMNS + ") values (" + getParams(10) + ")";
		STORE = "update ONSITEINVENTORYADJUSTMENT set PRODUCTLISTPERDISTRIBPOINT_ID = ?, INVENTORYDATE = ?, QUANTITY = ?, ADJUSTMENTTYPE = ?, REFERENCE = ?, REASONCODE_ID = ?, INTERNETORDER_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where ONSITEINVENTORYADJUSTMENT_ID = ?";
		LOAD = "select " + COLUMNS + " from ONSITEINVENTORYADJUSTMENT where ONSITEINVENTORYADJUSTMENT_ID = ?";
		REMOVE = "delete from ONSITEINVENTORYADJUSTMENT where ONSITEINVENTORYADJUSTMENT_ID = ?";
	}

	@Override
	public ArrayList<OnSiteInventoryAdjustment> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<OnSiteInventoryAdjustment> list = new ArrayList<>();
		try {
			String sqlStatement = "select ONSITEINVENTORYADJUSTMENT_ID, " + COLUMNS + " from ONSITEINVENTORYADJUSTMENT where 0 = 0";
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement += " and " + sqlWhere;
			}
			stmt = con.prepareStatement(sqlStatement + " order by ONSITEINVENTORYADJUSTMENT_ID");
			if (sqlWhere != null) {
				// Binding happens only when the criteria added a where clause with markers.
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				OnSiteInventoryAdjustment obj = new OnSiteInventoryAdjustment(rs.getLong(1));
				readRow(rs, obj, 2);
				list.add(obj);
			}
		} catch (Exception e) {
			// The list read so far is returned whenever the handler does not rethrow.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		if ("id".equals(property)) {
			// Other properties follow the same rule, so "reasonCode.id" gives REASONCODE_ID and
			// "quantity" gives QUANTITY.
			return "ONSITEINVENTORYADJUSTMENT_ID";
		}
		// "customer.id" and the like name the reference column CUSTOMER_ID
		return property.endsWith(".id") ? property.substring(0, property.length() - 3).toUpperCase() + "_ID" : property.toUpperCase();
	}

	@Override
	public void loadInfo(PreparedStatement stmt, OnSiteInventoryAdjustment obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// If no row has the ID, an SQLException with vendor code 1403 is thrown.
				throw new SQLException("", "", 1403);
			}
			readRow(rs, obj, 1);
		} finally {
			DbUtils.close(rs);
		}
	}

	/** Reads the columns of COLUMNS in their order, starting at idx. */
	int readRow(ResultSet rs, OnSiteInventoryAdjustment obj, int idx) throws SQLException {
		// The product list line is read without a wasNull check, so a NULL column would give ID 0.
		// The reason code and internet order below become null when their column is NULL.
		obj.setProductListPerDistribPoint(new ProductListPerDistributionPoint(rs.getLong(idx++)));
		obj.setInventoryDate(rs.getDate(idx++));
		obj.setQuantity(rs.getInt(idx++));
		obj.setAdjustmentType(rs.getInt(idx++));
		obj.setReference(rs.getString(idx++));
		long reasonCodeID = rs.getLong(idx++);
		obj.setReasonCode(rs.wasNull() ? null : new ReasonCode(reasonCodeID));
		long internetOrderID = rs.getLong(idx++);
		obj.setInternetOrder(rs.wasNull() ? null : new InternetOrder(internetOrderID));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		// Returns the next index, 11 when reading started at 2.
		return idx;
	}

	private int bindRow(PreparedStatement stmt, OnSiteInventoryAdjustment obj, long sysUserID, int idx) throws SQLException {
		// Each reference that is not set is written as an SQL NULL typed NUMERIC.
		stmt.setObject(idx++, obj.getProductListPerDistribPoint() != null ? (Object) obj.getProductListPerDistribPoint().getID() : null, Types.NUMERIC);
		stmt.setDate(idx++, obj.getInventoryDate());
		stmt.setInt(idx++, obj.getQuantity());
		stmt.setInt(idx++, obj.getAdjustmentType());
		stmt.setString(idx++, obj.getReference());
		stmt.setObject(idx++, obj.getReasonCode() != null ? (Object) obj.getReasonCode().getID() : null, Types.NUMERIC);
		// The booking methods below never set an internet order, so the rows they create have
		// INTERNETORDER_ID NULL.
		stmt.setObject(idx++, obj.getInternetOrder() != null ? (Object) obj.getInternetOrder().getID() : null, Types.NUMERIC);
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public long create(PreparedStatement stmt, OnSiteInventoryAdjustment obj, long sysUserID) throws Exception {
		// The key is generated from the table's next ID on the transaction's connection and
		// returned to the caller.
		long id = getTableNextID(Transaction.getConnection(), "ONSITEINVENTORYADJUSTMENT");
		stmt.setLong(1, id);
		bindRow(stmt, obj, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, OnSiteInventoryAdjustment obj, long sysUserID) throws Exception {
		// bindRow fills markers 1 to 9 and returns 10, the key's marker in STORE.
		int idx = bindRow(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/** Adjustment types: delivered (2) and correction ticket (3) come from delivery notes, 4 is a correction of the on-site balance. */
	static final int CORRECTION = 4;

	private ArrayList<OnSiteInventoryAdjustment> select(String where, Object... params) throws ServerArchipelException {
		// The replace prefixes every column with the alias, for example
		// "PRODUCTLISTPERDISTRIBPOINT_ID, INVENTORYDATE" becomes "A.PRODUCTLISTPERDISTRIBPOINT_ID,
		// A.INVENTORYDATE". The where clauses need this because their subqueries use other tables.
		return BillingSql.list("select A.ONSITEINVENTORYADJUSTMENT_ID, A." + COLUMNS.replace(", ", ", A.") + " from ONSITEINVENTORYADJUSTMENT A where " + where, rs -> {
			OnSiteInventoryAdjustment a = new OnSiteInventoryAdjustment(rs.getLong(1));
			readRow(rs, a, 2);
			return a;
		}, params);
	}

	/** The customer's product list line at the distribution point for product, size and finishing method, -1 when there is none. */
	private long findPLPD(long customerID, long distributionPointID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {
		Long id = BillingSql.first("select PLPD.PRODUCTLISTPERDISTRIBPOINT_ID from PRODUCTLISTPERDISTRIBPOINT PLPD, PRODUCTLISTPERCUSTOMER PLPC"
				+ " where PLPC.PRODUCTLISTPERCUSTOMER_ID = PLPD.PRODUCTLISTPERCUSTOMER_ID and PLPC.CUSTOMER_ID = ? and PLPD.DISTRIBUTIONPOINT_ID = ? and PLPC.PRODUCT_ID = ?"
				+ " and PLPC.SIZEDEFINITION_ID = ? and PLPC.FINISHINGMETHOD_ID = ?", rs -> rs.getLong(1), customerID, distributionPointID, productID, sizeDefinitionID, finishingMethodID);
		// BillingSql.first gives null when nothing matches, and that is turned into -1.
		return id != null ? id : -1;
	}

	public void updateOnSiteInventoryAdjustment(Date date, long customerID, long distributionPointID, long productID, long sizeDefinitionID, long finishingMethodID, int type,
			String reference, int quantity) throws ServerArchipelException {
		// The defaults are always a new row, no reason code, and a silent skip when the product
		// list line is missing.
		updateOnSiteInventoryAdjustment(date, customerID, distributionPointID, productID, sizeDefinitionID, finishingMethodID, type, reference, quantity, false, null, false);
	}

	public void updateOnSiteInventoryAdjustment(Date date, long customerID, long distributionPointID, long productID, long sizeDefinitionID, long finishingMethodID, int type,
			String reference, int quantity, boolean addToExisting, UniqueItem uniqueItem) throws ServerArchipelException {
		// A booking for a scanned item reports a missing product list line.
		updateOnSiteInventoryAdjustment(date, customerID, distributionPointID, productID, sizeDefinitionID, finishingMethodID, type, reference, quantity, addToExisting, null, uniqueItem != null);
	}

	/**
	 * Books the quantity on the on-site inventory of the customer's product list line at the
	 * distribution point on the date. With addToExisting an adjustment of the same type and
	 * reference that day gets the quantity added instead of a new row; without a product list
	 * line nothing is booked (reported when mustExist).
	 */
	public void updateOnSiteInventoryAdjustment(Date date, long customerID, long distributionPointID, long productID, long sizeDefinitionID, long finishingMethodID, int type,
			String reference, int quantity, boolean addToExisting, ReasonCode reasonCode, boolean mustExist) throws ServerArchipelException {
		// Any result of 0 or less, including the -1 from findPLPD, counts as no line, and the
		// booking is dropped.
		long plpdID = findPLPD(customerID, distributionPointID, productID, sizeDefinitionID, finishingMethodID);
		if (plpdID <= 0) {
			if (mustExist) {
				logger.warn("No product list line at distribution point " + distributionPointID + " for product " + productID + ", size " + sizeDefinitionID
						+ ", finishing method " + finishingMethodID + ": on-site inventory not updated");
			}
			return;
		}
		// One statement adds the quantity to every adjustment of the line with the same date, type
		// and reference. A null reference matches a null reference because both become '-', and
		// adding 2 to a stored 5 gives 7. A new row is created only when no row changed.
		if (addToExisting && BillingSql.update("update ONSITEINVENTORYADJUSTMENT set QUANTITY = QUANTITY + ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PRODUCTLISTPERDISTRIBPOINT_ID = ?"
				+ " and INVENTORYDATE = ? and ADJUSTMENTTYPE = ? and coalesce(REFERENCE, '-') = coalesce(?, '-')", quantity, getSysUserID(), new Timestamp(System.currentTimeMillis()),
				plpdID, date, type, reference) > 0) {
			return;
		}
		// The quantity is stored as given, so the caller decides its sign.
		OnSiteInventoryAdjustment a = new OnSiteInventoryAdjustment();
		a.setProductListPerDistribPoint(new ProductListPerDistributionPoint(plpdID));
		a.setInventoryDate(date);
		a.setAdjustmentType(type);
		a.setReference(reference);
		a.setQuantity(quantity);
		a.setReasonCode(reasonCode);
		// create returns the generated ID, which is kept on the object.
		a.setID(create(a));
	}

	/** Lowers the on-site balance of the line by the quantity, as a correction for the reason. */
	public void createOnSiteInvAdj(long plpdID, int quantity, ReasonCode reasonCode) throws ServerArchipelException {
		OnSiteInventoryAdjustment a = new OnSiteInventoryAdjustment();
		a.setProductListPerDistribPoint(new ProductListPerDistributionPoint(plpdID));
		// The inventory date is today, taken from the current time.
		a.setInventoryDate(new Date(System.currentTimeMillis()));
		a.setAdjustmentType(CORRECTION);
		// The quantity is stored negative so the sums lower the balance: a quantity of 3 is booked
		// as -3.
		a.setQuantity(-quantity);
		a.setReasonCode(reasonCode);
		a.setID(create(a));
	}

	public void deleteOnSiteInventoryForRevokedInternetOrders(List<Long> internetOrderIDs) throws ServerArchipelException {
		// Null or empty input returns without a statement, which would otherwise end in an empty
		// "in ()".
		if (internetOrderIDs == null || internetOrderIDs.isEmpty()) {
			return;
		}
		BillingSql.update("delete from ONSITEINVENTORYADJUSTMENT where INTERNETORDER_ID in (" + BillingSql.marks(internetOrderIDs) + ")", internetOrderIDs.toArray());
	}

	public ArrayList getAllOnSiteInventoryAdjustmentsPerDP(Date date, long distributionPointID) throws ServerArchipelException {
		// Returns only adjustments dated exactly on date, for every product list line of the
		// distribution point, ordered by line.
		return select("A.INVENTORYDATE = ? and A.PRODUCTLISTPERDISTRIBPOINT_ID in (select PLPD.PRODUCTLISTPERDISTRIBPOINT_ID from PRODUCTLISTPERDISTRIBPOINT PLPD"
				+ " where PLPD.DISTRIBUTIONPOINT_ID = ?) order by A.PRODUCTLISTPERDISTRIBPOINT_ID", date, distributionPointID);
	}

	/** Stores the changed lines and creates the new ones. */
	public void updateOnSiteInventories(ArrayList lines) throws ServerArchipelException {
		if (lines == null) {
			return;
		}
		for (Object o : lines) {
			// Each element must be an OnSiteInventoryAdjustment, or the cast fails.
			OnSiteInventoryAdjustment a = (OnSiteInventoryAdjustment) o;
			// An ID above 0 marks a row already stored, which is updated. Otherwise the row is
			// created and takes the new ID, so a second call stores it instead of inserting it
			// again.
			if (a.getID() > 0) {
				store(a);
			} else {
				a.setID(create(a));
			}
		}
	}

	/** Creates the new adjustments of the product list line (created just before). */
	public void storeAllForProductListPerDistribPoint(List adjustments, long plpdID) throws ServerArchipelException {
		if (adjustments == null) {
			return;
		}
		for (Object o : adjustments) {
			OnSiteInventoryAdjustment a = (OnSiteInventoryAdjustment) o;
			// Every element is moved to plpdID before saving, replacing whatever line it had.
			a.setProductListPerDistribPoint(new ProductListPerDistributionPoint(plpdID));
			if (a.getID() > 0) {
				store(a);
			} else {
				a.setID(create(a));
			}
		}
	}

	public int getLineCountPerPLPDP(long plpdID) throws ServerArchipelException {
		// Counts the rows of every date and type for the line.
		return (int) BillingSql.longValue("select count(*) from ONSITEINVENTORYADJUSTMENT where PRODUCTLISTPERDISTRIBPOINT_ID = ?", plpdID);
	}

	/** The on-site balance of the line on the date: all adjustments up to it. */
	public int getOnSiteInvQuantityPerPLPDP(long plpdID, Date date) throws ServerArchipelException {
		// The balance is cumulative over every adjustment dated on or before date, so +10 and -3
		// give 7; coalesce makes it 0 when there are none.
		return (int) BillingSql.longValue("select coalesce(sum(QUANTITY), 0) from ONSITEINVENTORYADJUSTMENT where PRODUCTLISTPERDISTRIBPOINT_ID = ? and INVENTORYDATE <= ?", plpdID, date);
	}

	/** The on-site balance over all distribution points of the customer's product list line on the date. */
	public int getOnSiteInvQuantityPerPLPC(long plpcID, Date date) throws ServerArchipelException {
		// Sums across every distribution point line that belongs to the customer line, up to and
		// including date.
		return (int) BillingSql.longValue("select coalesce(sum(A.QUANTITY), 0) from ONSITEINVENTORYADJUSTMENT A, PRODUCTLISTPERDISTRIBPOINT PLPD"
				+ " where PLPD.PRODUCTLISTPERDISTRIBPOINT_ID = A.PRODUCTLISTPERDISTRIBPOINT_ID and PLPD.PRODUCTLISTPERCUSTOMER_ID = ? and A.INVENTORYDATE <= ?", plpcID, date);
	}

	public Integer getTotalOSIQuantity(long plpdID, Date date) throws ServerArchipelException {
		// Returns the same balance as getOnSiteInvQuantityPerPLPDP.
		return getOnSiteInvQuantityPerPLPDP(plpdID, date);
	}

	public Integer getTotalOSIQuantity(long plpdID) throws ServerArchipelException {
		// With no date bound, the sum covers every adjustment of the line, later-dated ones
		// included.
		return (int) BillingSql.longValue("select coalesce(sum(QUANTITY), 0) from ONSITEINVENTORYADJUSTMENT where PRODUCTLISTPERDISTRIBPOINT_ID = ?", plpdID);
	}

	/**
	 * The customer's adjustments of the product, size and finishing method in the period that are
	 * not invoiced yet, booked by the business unit's processing; specialSize picks the lines
	 * flagged for the special size charge.
	 */
	public List getOnSiteInventoryAdjustmentLine(long customerID, long productID, long sizeDefinitionID, long businessUnitID, long finishingMethodID, Date startDate, Date endDate,
			boolean specialSize) throws ServerArchipelException {
		// Both dates are inclusive, invoiced rows are left out, and a NULL SPECIALSIZE counts as
		// 'N'. The business unit ID is bound three times: 0 or less turns that filter off, while 7
		// keeps rows with PROCESSBUSINESSUNIT_ID 7 or NULL.
		return select("A.INVENTORYDATE >= ? and A.INVENTORYDATE <= ? and A.INVOICEHEADER_ID is null and coalesce(A.SPECIALSIZE, 'N') = ? and A.PRODUCTLISTPERDISTRIBPOINT_ID in"
				+ " (select PLPD.PRODUCTLISTPERDISTRIBPOINT_ID from PRODUCTLISTPERDISTRIBPOINT PLPD, PRODUCTLISTPERCUSTOMER PLPC where PLPC.PRODUCTLISTPERCUSTOMER_ID = PLPD.PRODUCTLISTPERCUSTOMER_ID"
				+ " and PLPC.CUSTOMER_ID = ? and PLPC.PRODUCT_ID = ? and PLPC.SIZEDEFINITION_ID = ? and PLPC.FINISHINGMETHOD_ID = ?)"
				+ " and (? <= 0 or coalesce(A.PROCESSBUSINESSUNIT_ID, ?) = ?) order by A.INVENTORYDATE", startDate, endDate, specialSize, customerID, productID, sizeDefinitionID,
				finishingMethodID, businessUnitID, businessUnitID, businessUnitID);
	}

	public void setLinesToInvoiced(ArrayList<OnSiteInventoryAdjustment> lines, long invoiceHeaderID) throws ServerArchipelException {
		if (lines == null) {
			return;
		}
		for (OnSiteInventoryAdjustment a : lines) {
			// Runs one update per line by ID; once INVOICEHEADER_ID is set,
			// getOnSiteInventoryAdjustmentLine no longer returns the line.
			BillingSql.update("update ONSITEINVENTORYADJUSTMENT set INVOICEHEADER_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where ONSITEINVENTORYADJUSTMENT_ID = ?",
					invoiceHeaderID, getSysUserID(), new Timestamp(System.currentTimeMillis()), a.getID());
		}
	}
}
