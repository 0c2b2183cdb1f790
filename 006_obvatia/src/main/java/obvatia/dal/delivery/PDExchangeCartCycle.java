/*
 * Persists exchange cart cycles to EXCHANGECARTCYCLE: counted and calculated scanned quantities
 * for a product, finishing method and size definition on a cart. The generic methods share readRow
 * and bindRow, which walk COLUMNS in order and turn the four references into objects built from an
 * id. Two BillingSql queries work on a cart's rows whose PICKUPDATE is still empty: one lists them
 * by product and size, the other sums their expected weight. PICKUPDATE is never read or written
 * here.
 */
package obvatia.dal.delivery;

import obvatia.bl.delivery.ExchangeCart;
import obvatia.bl.delivery.ExchangeCartCycle;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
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
import obvatia.dal.billing.BillingSql;
import java.util.List;

@Repository
public class PDExchangeCartCycle extends PersistenceDelegate<ExchangeCartCycle> {

	/**
	 * This order drives readRow, bindRow and STORE, so adding a column means changing all of them
	 * and the placeholder count.
	 */
	private static final String COLUMNS = "CALCULATEDSCANNEDIN, COUNTEDIN, EXCHANGECART_ID, FINISHINGMETHOD_ID, PRODUCT_ID, SIZEDEFINITION_ID, SYSTEMUSER_ID, TIMESTAMP";

	public PDExchangeCartCycle() {
		// Nine placeholders: the id plus the eight columns.
		CREATE = "insert into EXCHANGECARTCYCLE (EXCHANGECARTCYCLE_ID, " + COLUMNS + ") values (" + getParams(9) + ")";
		STORE = "update EXCHANGECARTCYCLE set CALCULATEDSCANNEDIN = ?, COUNTEDIN = ?, EXCHANGECART_ID = ?, FINISHINGMETHOD_ID = ?, PRODUCT_ID = ?, SIZEDEFINITION_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where EXCHANGECARTCYCLE_ID = ?";
		LOAD = "select " + COLUMNS + " from EXCHANGECARTCYCLE where EXCHANGECARTCYCLE_ID = ?";
		REMOVE = "delete from EXCHANGECARTCYCLE where EXCHANGECARTCYCLE_ID = ?";
	}

	@Override
	public ArrayList<ExchangeCartCycle> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<ExchangeCartCycle> list = new ArrayList<>();
		try {
			String sqlStatement = "select EXCHANGECARTCYCLE_ID, " + COLUMNS + " from EXCHANGECARTCYCLE where 0 = 0";
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement += " and " + sqlWhere;
			}
			stmt = con.prepareStatement(sqlStatement + " order by EXCHANGECARTCYCLE_ID");
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				ExchangeCartCycle obj = new ExchangeCartCycle(rs.getLong(1));
				// Index 2 skips the id in column 1.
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
		// Any other plain property is upper-cased, for example countedIn to COUNTEDIN.
		if ("id".equals(property)) {
			return "EXCHANGECARTCYCLE_ID";
		}
		// "customer.id" and the like name the reference column CUSTOMER_ID
		return property.endsWith(".id") ? property.substring(0, property.length() - 3).toUpperCase() + "_ID" : property.toUpperCase();
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ExchangeCartCycle obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// A missing row is raised as an SQLException.
				throw new SQLException("", "", 1403);
			}
			readRow(rs, obj, 1);
		} finally {
			DbUtils.close(rs);
		}
	}

	/** Reads the columns of COLUMNS in their order, starting at idx. */
	int readRow(ResultSet rs, ExchangeCartCycle obj, int idx) throws SQLException {
		// getInt and getLong read SQL NULL as 0, so an empty count becomes 0 and an empty
		// reference becomes an object built with id 0.
		obj.setCalculatedScannedIn(rs.getInt(idx++));
		obj.setCountedIn(rs.getInt(idx++));
		obj.setExchangeCart(new ExchangeCart(rs.getLong(idx++)));
		obj.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
		obj.setProduct(new Product(rs.getLong(idx++)));
		obj.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	private int bindRow(PreparedStatement stmt, ExchangeCartCycle obj, long sysUserID, int idx) throws SQLException {
		stmt.setInt(idx++, obj.getCalculatedScannedIn());
		stmt.setInt(idx++, obj.getCountedIn());
		// Each absent reference binds SQL NULL typed NUMERIC, which avoids calling getID on a null
		// object.
		stmt.setObject(idx++, obj.getExchangeCart() != null ? (Object) obj.getExchangeCart().getID() : null, Types.NUMERIC);
		stmt.setObject(idx++, obj.getFinishingMethod() != null ? (Object) obj.getFinishingMethod().getID() : null, Types.NUMERIC);
		stmt.setObject(idx++, obj.getProduct() != null ? (Object) obj.getProduct().getID() : null, Types.NUMERIC);
		stmt.setObject(idx++, obj.getSizeDefinition() != null ? (Object) obj.getSizeDefinition().getID() : null, Types.NUMERIC);
		stmt.setLong(idx++, sysUserID);
		// The stored timestamp is always the time of the write.
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public long create(PreparedStatement stmt, ExchangeCartCycle obj, long sysUserID) throws Exception {
		// The id is taken before the insert, bound at position 1 and returned.
		long id = getTableNextID(Transaction.getConnection(), "EXCHANGECARTCYCLE");
		stmt.setLong(1, id);
		bindRow(stmt, obj, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, ExchangeCartCycle obj, long sysUserID) throws Exception {
		int idx = bindRow(stmt, obj, sysUserID, 1);
		// idx is 9 here, the id placeholder of STORE.
		stmt.setLong(idx, obj.getID());
		// Zero updated rows, for an id no longer present, raise an SQLException.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/** The products (with their counted and scanned quantities) of the exchange cart's current cycle. */
	public List<ExchangeCartCycle> getProductsLinkedToExchangeCart(long exchangeCartID) throws ServerArchipelException {
		// Only rows with an empty PICKUPDATE are listed, ordered by product and then size
		// definition, and each is read with the same readRow as the generic loads.
		return BillingSql.list("select EXCHANGECARTCYCLE_ID, " + COLUMNS + " from EXCHANGECARTCYCLE where EXCHANGECART_ID = ? and PICKUPDATE is null order by PRODUCT_ID, SIZEDEFINITION_ID",
				rs -> {
					ExchangeCartCycle ecc = new ExchangeCartCycle(rs.getLong(1));
					readRow(rs, ecc, 2);
					return ecc;
				}, exchangeCartID);
	}

	/** The weight the cart should have: the counted quantities of its current cycle times the products' piece weight. */
	public double getCalculatedWeight(long exchangeCartID) throws ServerArchipelException {
		// The inner join drops cycles whose product has no PRODUCT row, and coalesce turns an
		// empty sum into 0. Example: 10 counted of a product weighing 0.5 and 4 of one weighing
		// 2.0 give 5 + 8 = 13.
		return BillingSql.doubleValue("select coalesce(sum(ECC.COUNTEDIN * P.THEORETICALWEIGHT), 0) from EXCHANGECARTCYCLE ECC, PRODUCT P where P.PRODUCT_ID = ECC.PRODUCT_ID"
				+ " and ECC.EXCHANGECART_ID = ? and ECC.PICKUPDATE is null", exchangeCartID);
	}
}
