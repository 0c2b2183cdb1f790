/*
 * Persists unique item losses in UNIQUEITEMLOSS and supplies the loss and credit queries used to
 * invoice them. The standard CRUD methods share readRow and bindRow in COLUMNS order. The
 * invoicing queries all go through select, which adds an optional product-activity filter and maps
 * rows with readRow. The invoice header columns and FOUNDDATE are never written by create or
 * store; only setLinesInvoiced and updateReturnedDateForInscan change them, so a store leaves
 * those columns unchanged.
 */
package obvatia.dal.scan;

import obvatia.bl.customer.Customer;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.UniqueItemLink;
import obvatia.bl.scan.UniqueItemLoss;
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
import obvatia.bl.customer.CustomerActivities;
import obvatia.dal.billing.BillingSql;
import java.util.List;

@Repository
public class PDUniqueItemLoss extends PersistenceDelegate<UniqueItemLoss> {

	/**
	 * Nine columns shared with readRow, bindRow, STORE and, with an L. prefix, select.
	 */
	private static final String COLUMNS = "COSTCENTER_ID, UNIQUEITEM_LINK_ID, CUSTOMER_LINK_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, LOSSDATE, AMOUNT, SYSTEMUSER_ID, TIMESTAMP";

	public PDUniqueItemLoss() {
		// Ten placeholders: the key plus the nine columns.
		CREATE = "insert into UNIQUEITEMLOSS (UNIQUEITEMLOSS_ID, " + COLUMNS + ") values (" + getParams(10) + ")";
		STORE = "update UNIQUEITEMLOSS set COSTCENTER_ID = ?, UNIQUEITEM_LINK_ID = ?, CUSTOMER_LINK_ID = ?, PRODUCT_LINK_ID = ?, SIZEDEFINITION_LINK_ID = ?, LOSSDATE = ?, AMOUNT = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where UNIQUEITEMLOSS_ID = ?";
		LOAD = "select " + COLUMNS + " from UNIQUEITEMLOSS where UNIQUEITEMLOSS_ID = ?";
		REMOVE = "delete from UNIQUEITEMLOSS where UNIQUEITEMLOSS_ID = ?";
	}

	@Override
	public ArrayList<UniqueItemLoss> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<UniqueItemLoss> list = new ArrayList<>();
		try {
			// The always-true 0 = 0 lets criteria be appended with " and ".
			String sqlStatement = "select UNIQUEITEMLOSS_ID, " + COLUMNS + " from UNIQUEITEMLOSS where 0 = 0";
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement += " and " + sqlWhere;
			}
			stmt = con.prepareStatement(sqlStatement + " order by UNIQUEITEMLOSS_ID");
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				UniqueItemLoss obj = new UniqueItemLoss(rs.getLong(1));
				// The key is column 1, so the loss fields start at index 2.
				readRow(rs, obj, 2);
				list.add(obj);
			}
		} catch (Exception e) {
			// If the handler returns rather than throwing, the rows read so far are returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		if ("id".equals(property)) {
			// "id" maps to the key column, and "lossDate" becomes LOSSDATE.
			return "UNIQUEITEMLOSS_ID";
		}
		// "customer.id" and the like name the reference column CUSTOMER_ID
		return property.endsWith(".id") ? property.substring(0, property.length() - 3).toUpperCase() + "_ID" : property.toUpperCase();
	}

	@Override
	public void loadInfo(PreparedStatement stmt, UniqueItemLoss obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// A missing row raises a SQLException with vendor code 1403.
				throw new SQLException("", "", 1403);
			}
			readRow(rs, obj, 1);
		} finally {
			DbUtils.close(rs);
		}
	}

	/** Reads the columns of COLUMNS in their order, starting at idx. */
	int readRow(ResultSet rs, UniqueItemLoss obj, int idx) throws SQLException {
		obj.setCostCenterID(rs.getLong(idx++));
		// Each reference column becomes an object holding the ID read, and a NULL column gives ID
		// 0.
		obj.setUniqueItemLink(new UniqueItemLink(rs.getLong(idx++)));
		obj.setCustomer(new Customer(rs.getLong(idx++)));
		obj.setProduct(new Product(rs.getLong(idx++)));
		obj.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
		obj.setLossDate(rs.getDate(idx++));
		// AMOUNT reads as a double, and NULL gives 0.0.
		obj.setAmount(rs.getDouble(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	private int bindRow(PreparedStatement stmt, UniqueItemLoss obj, long sysUserID, int idx) throws SQLException {
		// The cost center is bound as a plain long, unlike the nullable references after it.
		stmt.setLong(idx++, obj.getCostCenterID());
		stmt.setObject(idx++, obj.getUniqueItemLink() != null ? (Object) obj.getUniqueItemLink().getID() : null, Types.NUMERIC);
		stmt.setObject(idx++, obj.getCustomer() != null ? (Object) obj.getCustomer().getID() : null, Types.NUMERIC);
		stmt.setObject(idx++, obj.getProduct() != null ? (Object) obj.getProduct().getID() : null, Types.NUMERIC);
		stmt.setObject(idx++, obj.getSizeDefinition() != null ? (Object) obj.getSizeDefinition().getID() : null, Types.NUMERIC);
		stmt.setDate(idx++, obj.getLossDate());
		stmt.setDouble(idx++, obj.getAmount());
		stmt.setLong(idx++, sysUserID);
		// The audit columns get the caller's user ID and the current time.
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public long create(PreparedStatement stmt, UniqueItemLoss obj, long sysUserID) throws Exception {
		// The key is drawn from getTableNextID, and bindRow fills positions 2 to 10.
		long id = getTableNextID(Transaction.getConnection(), "UNIQUEITEMLOSS");
		stmt.setLong(1, id);
		bindRow(stmt, obj, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, UniqueItemLoss obj, long sysUserID) throws Exception {
		// bindRow fills positions 1 to 9 and returns 10, the key's position.
		int idx = bindRow(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * Losses of pool items (loss invoice LOSSINVOICEHEADER_ID, credit CREDITINVOICEHEADER_ID):
	 * a loss is charged once; when the item turns up again after it was charged, the loss is
	 * credited (FOUNDDATE set). With loss for pool method 1 the loss counts from LOSSDATE,
	 * otherwise only once the item has been lost for the whole period (FLAGDATE).
	 */
	private ArrayList<UniqueItemLoss> select(String where, List<Object> params, ArrayList<CustomerActivities> activities) throws ServerArchipelException {
		// Prefixing each comma-separated name with L. yields L.COSTCENTER_ID, L.UNIQUEITEM_LINK_ID
		// and so on; the first name gets its L. from the literal before it.
		StringBuilder sql = new StringBuilder("select L.UNIQUEITEMLOSS_ID, L." + COLUMNS.replace(", ", ", L.") + " from UNIQUEITEMLOSS L where " + where);
		// The activity placeholders come after those in where, so their IDs are appended to params
		// in the same order. params is therefore changed for the caller and must be mutable.
		if (activities != null && !activities.isEmpty()) {
			sql.append(" and L.PRODUCT_LINK_ID in (select P.PRODUCT_ID from PRODUCT P, PRODUCTGROUP PG where PG.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID and PG.ACTIVITY_ID in (")
					.append(BillingSql.marks(activities)).append("))");
			for (CustomerActivities activity : activities) {
				params.add(activity.getActivity().getID());
			}
		}
		// Rows come back in key order, each mapped by readRow from index 2.
		return BillingSql.list(sql.append(" order by L.UNIQUEITEMLOSS_ID").toString(), rs -> {
			UniqueItemLoss loss = new UniqueItemLoss(rs.getLong(1));
			readRow(rs, loss, 2);
			return loss;
		}, params.toArray());
	}

	private static String lossDateColumn(int lossForPoolMethod) {
		// Method 1 tests LOSSDATE; any other value, such as 2, tests FLAGDATE.
		return lossForPoolMethod == 1 ? "L.LOSSDATE" : "L.FLAGDATE";
	}

	/** Charged losses of the customer's items found again by the end date that are not credited yet. */
	public ArrayList<UniqueItemLoss> getUniqueItemCreditForPool(long customerID, Date endDate, ArrayList<CustomerActivities> activities) throws ServerArchipelException {
		// The list is copied into an ArrayList because select appends activity IDs and a List.of
		// list cannot grow.
		List<Object> params = new ArrayList<>(List.of(customerID, endDate));
		return select("L.CUSTOMER_LINK_ID = ? and L.FOUNDDATE <= ? and L.LOSSINVOICEHEADER_ID is not null and L.CREDITINVOICEHEADER_ID is null", params, activities);
	}

	/** Losses of the customer's items in the period that are not charged yet and were not found again. */
	public ArrayList<UniqueItemLoss> getUniqueItemLossForPool(long customerID, Date startDate, Date endDate, int lossForPoolMethod, ArrayList<CustomerActivities> activities)
			throws ServerArchipelException {
		List<Object> params = new ArrayList<>(List.of(customerID, startDate, endDate));
		String date = lossDateColumn(lossForPoolMethod);
		// Both bounds are inclusive, so a loss whose chosen date equals endDate is included.
		return select("L.CUSTOMER_LINK_ID = ? and " + date + " >= ? and " + date + " <= ? and L.LOSSINVOICEHEADER_ID is null and L.FOUNDDATE is null", params, activities);
	}

	/** For a direct invoice: the credits (credit true) or the losses still to invoice up to the invoice date. */
	public ArrayList<UniqueItemLoss> getUniqueItemLossToDirectInvoice(long customerID, Date invoiceDate, boolean credit, int lossForPoolMethod) throws ServerArchipelException {
		if (credit) {
			// The credit case reuses the pool credit query with no activity filter.
			return getUniqueItemCreditForPool(customerID, invoiceDate, null);
		}
		List<Object> params = new ArrayList<>(List.of(customerID, invoiceDate));
		// There is no start bound, so every uncharged, unfound loss dated on or before the invoice
		// date is picked.
		return select("L.CUSTOMER_LINK_ID = ? and " + lossDateColumn(lossForPoolMethod) + " <= ? and L.LOSSINVOICEHEADER_ID is null and L.FOUNDDATE is null", params, null);
	}

	/** Marks the lines as charged (loss true) or credited on the invoice. */
	public void setLinesInvoiced(ArrayList lines, long invoiceHeaderID, boolean loss) throws ServerArchipelException {
		// A null list does nothing. Each element must be a UniqueItemLoss and is updated with its
		// own statement.
		if (lines == null) {
			return;
		}
		for (Object o : lines) {
			// loss picks which invoice header column receives invoiceHeaderID.
			BillingSql.update("update UNIQUEITEMLOSS set " + (loss ? "LOSSINVOICEHEADER_ID" : "CREDITINVOICEHEADER_ID") + " = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where UNIQUEITEMLOSS_ID = ?",
					invoiceHeaderID, getSysUserID(), new Timestamp(System.currentTimeMillis()), ((UniqueItemLoss) o).getID());
		}
	}

	/** The item came back in with an in scan: its losses not found yet count as found on the date. */
	public void updateReturnedDateForInscan(long uniqueItemID, Date returnedDate) throws ServerArchipelException {
		// The given ID is matched against UNIQUEITEM_LINK_ID, and only losses with no FOUNDDATE
		// are touched, so a found date set earlier is kept.
		BillingSql.update("update UNIQUEITEMLOSS set FOUNDDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where UNIQUEITEM_LINK_ID = ? and FOUNDDATE is null",
				returnedDate, getSysUserID(), new Timestamp(System.currentTimeMillis()), uniqueItemID);
	}
}
