/*
 * Stores location contents in ACTIVESTOCKLOCATIONCONTENT. Each row ties a stock location to an
 * optional customer, product, size definition and finishing method. Rows go through the
 * PersistenceDelegate create, store, load and remove flow, with readRow and bindRow following
 * COLUMNS. The extra duplicate check asks whether another content row of the same location matches
 * a given content, treating each reference it leaves unset as a match for any value.
 */
package obvatia.dal.scan;

import obvatia.bl.customer.Customer;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.ActiveStockLocation;
import obvatia.bl.scan.ActiveStockLocationContent;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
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

@Repository
public class PDActiveStockLocationContent extends PersistenceDelegate<ActiveStockLocationContent> {

	/**
	 * Seven columns; the optional references are read with wasNull and bound as a NUMERIC NULL, so
	 * a null value comes back as null after a store and load.
	 */
	private static final String COLUMNS = "ACTIVESTOCKLOCATION_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, SYSTEMUSER_ID, TIMESTAMP";

	public PDActiveStockLocationContent() {
		// Eight placeholders: the ID, then the seven COLUMNS values.
		CREATE = "insert into ACTIVESTOCKLOCATIONCONTENT (ACTIVESTOCKLOCATIONCONTENT_ID, " + COLUMNS + ") values (" + getParams(8) + ")";
		STORE = "update ACTIVESTOCKLOCATIONCONTENT set ACTIVESTOCKLOCATION_ID = ?, CUSTOMER_ID = ?, PRODUCT_ID = ?, SIZEDEFINITION_ID = ?, FINISHINGMETHOD_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where ACTIVESTOCKLOCATIONCONTENT_ID = ?";
		LOAD = "select " + COLUMNS + " from ACTIVESTOCKLOCATIONCONTENT where ACTIVESTOCKLOCATIONCONTENT_ID = ?";
		REMOVE = "delete from ACTIVESTOCKLOCATIONCONTENT where ACTIVESTOCKLOCATIONCONTENT_ID = ?";
	}

	@Override
	public ArrayList<ActiveStockLocationContent> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<ActiveStockLocationContent> list = new ArrayList<>();
		try {
			// "0 = 0" lets the criteria be appended with " and " without checking for an existing
			// where clause.
			String sqlStatement = "select ACTIVESTOCKLOCATIONCONTENT_ID, " + COLUMNS + " from ACTIVESTOCKLOCATIONCONTENT where 0 = 0";
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement += " and " + sqlWhere;
			}
			stmt = con.prepareStatement(sqlStatement + " order by ACTIVESTOCKLOCATIONCONTENT_ID");
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				ActiveStockLocationContent obj = new ActiveStockLocationContent(rs.getLong(1));
				readRow(rs, obj, 2);
				list.add(obj);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		if ("id".equals(property)) {
			return "ACTIVESTOCKLOCATIONCONTENT_ID";
		}
		// "customer.id" and the like name the reference column CUSTOMER_ID
		return property.endsWith(".id") ? property.substring(0, property.length() - 3).toUpperCase() + "_ID" : property.toUpperCase();
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ActiveStockLocationContent obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			// If no row has the ID, the load ends with an SQLException carrying code 1403 and
			// readRow is never reached.
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			readRow(rs, obj, 1);
		} finally {
			DbUtils.close(rs);
		}
	}

	/** Reads the columns of COLUMNS in their order, starting at idx. */
	int readRow(ResultSet rs, ActiveStockLocationContent obj, int idx) throws SQLException {
		// The location is wrapped without a null check, so a NULL column gives ID 0; the four
		// references after it use wasNull and become null.
		obj.setActiveStockLocation(new ActiveStockLocation(rs.getLong(idx++)));
		long customerID = rs.getLong(idx++);
		obj.setCustomer(rs.wasNull() ? null : new Customer(customerID));
		long productID = rs.getLong(idx++);
		obj.setProduct(rs.wasNull() ? null : new Product(productID));
		long sizeDefinitionID = rs.getLong(idx++);
		obj.setSizeDefinition(rs.wasNull() ? null : new SizeDefinition(sizeDefinitionID));
		long finishingMethodID = rs.getLong(idx++);
		obj.setFinishingMethod(rs.wasNull() ? null : new FinishingMethod(finishingMethodID));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/**
	 * Binds the seven values from idx on and returns the next index; the user and timestamp come
	 * from the argument and the clock, not from obj.
	 */
	private int bindRow(PreparedStatement stmt, ActiveStockLocationContent obj, long sysUserID, int idx) throws SQLException {
		stmt.setObject(idx++, obj.getActiveStockLocation() != null ? (Object) obj.getActiveStockLocation().getID() : null, Types.NUMERIC);
		stmt.setObject(idx++, obj.getCustomer() != null ? (Object) obj.getCustomer().getID() : null, Types.NUMERIC);
		stmt.setObject(idx++, obj.getProduct() != null ? (Object) obj.getProduct().getID() : null, Types.NUMERIC);
		stmt.setObject(idx++, obj.getSizeDefinition() != null ? (Object) obj.getSizeDefinition().getID() : null, Types.NUMERIC);
		stmt.setObject(idx++, obj.getFinishingMethod() != null ? (Object) obj.getFinishingMethod().getID() : null, Types.NUMERIC);
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public long create(PreparedStatement stmt, ActiveStockLocationContent obj, long sysUserID) throws Exception {
		// The ID goes to position 1 and the content values to positions 2 to 8.
		long id = getTableNextID(Transaction.getConnection(), "ACTIVESTOCKLOCATIONCONTENT");
		stmt.setLong(1, id);
		bindRow(stmt, obj, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, ActiveStockLocationContent obj, long sysUserID) throws Exception {
		// bindRow fills positions 1 to 7 and returns 8, the ID position in STORE.
		int idx = bindRow(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/** True when the location already holds content for the same customer, product, size and finishing method (a missing reference matches any). */
	public boolean existsActiveStockLocationContent(ActiveStockLocationContent content) throws ServerArchipelException {
		// Each reference is bound twice, first for the "? < 0" test and then for the comparison,
		// and the ten arguments follow the placeholders in that order. "ID <> ?" stops the content
		// from matching its own stored row. For example, customer 5 with no product matches rows
		// of customer 5 with any product. It does not match rows whose CUSTOMER_ID is NULL, since
		// NULL = 5 is not true.
		return obvatia.dal.billing.BillingSql.exists("select 1 from ACTIVESTOCKLOCATIONCONTENT where ACTIVESTOCKLOCATIONCONTENT_ID <> ?"
				+ " and ACTIVESTOCKLOCATION_ID = ? and (? < 0 or CUSTOMER_ID = ?) and (? < 0 or PRODUCT_ID = ?) and (? < 0 or SIZEDEFINITION_ID = ?) and (? < 0 or FINISHINGMETHOD_ID = ?)",
				content.getID(), idOf(content.getActiveStockLocation()), idOf(content.getCustomer()), idOf(content.getCustomer()), idOf(content.getProduct()), idOf(content.getProduct()),
				idOf(content.getSizeDefinition()), idOf(content.getSizeDefinition()), idOf(content.getFinishingMethod()), idOf(content.getFinishingMethod()));
	}

	private static long idOf(obvatia.bl.PersistentObject po) {
		// -1 marks a missing reference; any negative ID would take the same path in the "? < 0"
		// test.
		return po != null ? po.getID() : -1;
	}
}
