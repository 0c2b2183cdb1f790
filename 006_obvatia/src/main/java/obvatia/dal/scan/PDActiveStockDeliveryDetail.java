/*
 * Maps rows of ACTIVESTOCKDELIVERYDETAIL to ActiveStockDeliveryDetail objects and back, for the
 * create, store, load and remove flow of PersistenceDelegate. The constructor builds the four
 * statement texts from the shared COLUMNS list. readRow and bindRow walk that same list in the
 * same order, so a column added to one must also be added to COLUMNS, to the other method and to
 * the STORE text. Two extra queries run through BillingSql: one counts a delivery's details with
 * detail info 4, the other deletes one item's detail by its unique ID.
 */
package obvatia.dal.scan;

import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.ActiveStockDelivery;
import obvatia.bl.scan.ActiveStockDeliveryDetail;
import obvatia.bl.scan.ActiveStockLocation;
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

@Repository
public class PDActiveStockDeliveryDetail extends PersistenceDelegate<ActiveStockDeliveryDetail> {

	/**
	 * The order matters: readRow and bindRow read and bind these columns by position, and CREATE
	 * puts the table ID in front of them.
	 */
	private static final String COLUMNS = "ACTIVESTOCKDELIVERY_ID, UNIQUEID, ACTIVESTOCKLOCATION_ID, DETAILINFO, SUBSTRPRODUCT_ID, SUBSTRSIZEDEFINITION_ID, SYSTEMUSER_ID, TIMESTAMP";

	public PDActiveStockDeliveryDetail() {
		// The count passed to getParams is one for the ID plus the eight names in COLUMNS; STORE
		// binds the same eight values and then the ID in its where clause.
		CREATE = "insert into ACTIVESTOCKDELIVERYDETAIL (ACTIVESTOCKDELIVERYDETAIL_ID, " + COLUMNS + ") values (" + getParams(9) + ")";
		STORE = "update ACTIVESTOCKDELIVERYDETAIL set ACTIVESTOCKDELIVERY_ID = ?, UNIQUEID = ?, ACTIVESTOCKLOCATION_ID = ?, DETAILINFO = ?, SUBSTRPRODUCT_ID = ?, SUBSTRSIZEDEFINITION_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where ACTIVESTOCKDELIVERYDETAIL_ID = ?";
		LOAD = "select " + COLUMNS + " from ACTIVESTOCKDELIVERYDETAIL where ACTIVESTOCKDELIVERYDETAIL_ID = ?";
		REMOVE = "delete from ACTIVESTOCKDELIVERYDETAIL where ACTIVESTOCKDELIVERYDETAIL_ID = ?";
	}

	@Override
	public ArrayList<ActiveStockDeliveryDetail> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<ActiveStockDeliveryDetail> list = new ArrayList<>();
		try {
			// "where 0 = 0" is always true, so the optional criteria can be appended with " and "
			// without checking whether a where clause exists yet.
			String sqlStatement = "select ACTIVESTOCKDELIVERYDETAIL_ID, " + COLUMNS + " from ACTIVESTOCKDELIVERYDETAIL where 0 = 0";
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement += " and " + sqlWhere;
			}
			stmt = con.prepareStatement(sqlStatement + " order by ACTIVESTOCKDELIVERYDETAIL_ID");
			// Variables are bound only when the criteria produced a where text; without criteria
			// the statement has no placeholders to fill.
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				ActiveStockDeliveryDetail obj = new ActiveStockDeliveryDetail(rs.getLong(1));
				// Column 1 holds the ID, so the COLUMNS values start at index 2.
				readRow(rs, obj, 2);
				list.add(obj);
			}
		} catch (Exception e) {
			// If handle returns without throwing, the caller gets the rows read before the
			// failure, possibly none.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		if ("id".equals(property)) {
			return "ACTIVESTOCKDELIVERYDETAIL_ID";
		}
		// "customer.id" and the like name the reference column CUSTOMER_ID
		return property.endsWith(".id") ? property.substring(0, property.length() - 3).toUpperCase() + "_ID" : property.toUpperCase();
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ActiveStockDeliveryDetail obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			// If no row has the ID, the load ends with an SQLException carrying code 1403, and
			// readRow never touches obj.
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			readRow(rs, obj, 1);
		} finally {
			DbUtils.close(rs);
		}
	}

	/** Reads the columns of COLUMNS in their order, starting at idx. */
	int readRow(ResultSet rs, ActiveStockDeliveryDetail obj, int idx) throws SQLException {
		// Delivery and location are wrapped without a null check, so a NULL column gives a
		// reference with ID 0. The substitute product and size use wasNull, so a NULL there
		// becomes null instead.
		obj.setActiveStockDelivery(new ActiveStockDelivery(rs.getLong(idx++)));
		obj.setUniqueID(rs.getString(idx++));
		obj.setActiveStockLocation(new ActiveStockLocation(rs.getLong(idx++)));
		obj.setDetailInfo(rs.getInt(idx++));
		long substrProductID = rs.getLong(idx++);
		obj.setSubstrProduct(rs.wasNull() ? null : new Product(substrProductID));
		long substrSizeDefinitionID = rs.getLong(idx++);
		obj.setSubstrSizedefinition(rs.wasNull() ? null : new SizeDefinition(substrSizeDefinitionID));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/**
	 * Binds the COLUMNS values from idx on and returns the next free index, so store can bind the
	 * ID right after them. The stored user is the sysUserID argument and the timestamp is the
	 * current time, not the values held in obj; a missing reference is bound as a NUMERIC NULL.
	 */
	private int bindRow(PreparedStatement stmt, ActiveStockDeliveryDetail obj, long sysUserID, int idx) throws SQLException {
		stmt.setObject(idx++, obj.getActiveStockDelivery() != null ? (Object) obj.getActiveStockDelivery().getID() : null, Types.NUMERIC);
		stmt.setString(idx++, obj.getUniqueID());
		stmt.setObject(idx++, obj.getActiveStockLocation() != null ? (Object) obj.getActiveStockLocation().getID() : null, Types.NUMERIC);
		stmt.setInt(idx++, obj.getDetailInfo());
		stmt.setObject(idx++, obj.getSubstrProduct() != null ? (Object) obj.getSubstrProduct().getID() : null, Types.NUMERIC);
		stmt.setObject(idx++, obj.getSubstrSizedefinition() != null ? (Object) obj.getSubstrSizedefinition().getID() : null, Types.NUMERIC);
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public long create(PreparedStatement stmt, ActiveStockDeliveryDetail obj, long sysUserID) throws Exception {
		// The new ID comes from getTableNextID on the transaction's connection and is bound at
		// position 1, so the row values take positions 2 to 9.
		long id = getTableNextID(Transaction.getConnection(), "ACTIVESTOCKDELIVERYDETAIL");
		stmt.setLong(1, id);
		bindRow(stmt, obj, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, ActiveStockDeliveryDetail obj, long sysUserID) throws Exception {
		int idx = bindRow(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		// Zero updated rows means no row had this ID, and that is reported with the same code 1403
		// exception as a failed load.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/** Reservations made by the alternative (emergency) procedure carry detail info 4. */
	public int getNoOfEmergencyDetails(long activeStockDeliveryID) throws ServerArchipelException {
		return (int) BillingSql.longValue("select count(*) from ACTIVESTOCKDELIVERYDETAIL where ACTIVESTOCKDELIVERY_ID = ? and DETAILINFO = 4", activeStockDeliveryID);
	}

	/** Removes the detail of the item (by its unique ID) from the delivery row. */
	public void removeActiveStockDetail(String uniqueID, long activeStockDeliveryID) throws ServerArchipelException {
		// Any number of rows with this unique ID in the delivery may match, including none.
		BillingSql.update("delete from ACTIVESTOCKDELIVERYDETAIL where UNIQUEID = ? and ACTIVESTOCKDELIVERY_ID = ?", uniqueID, activeStockDeliveryID);
	}
}
