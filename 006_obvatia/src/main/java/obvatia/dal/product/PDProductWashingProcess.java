/*
 * Keeps PRODUCTWASHINGPROCESS rows, each linking a product (the parent key) to a washing process,
 * through the PDPOChild create, store, load and loadAll hooks. The constructor's SQL strings fix
 * the placeholder order that create and store bind in, and every read goes through
 * readDataIntoObject with the four columns of FIELDS. removeProductWashingProcess deletes by
 * product and process instead of by row ID.
 */
package obvatia.dal.product;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.ProductWashingProcess;
import obvatia.bl.product.WashingProcess;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.garment.PDRowSupport;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * The washing processes of a product (parent PRODUCT_ID).
 */
@Repository
public class PDProductWashingProcess extends PDPOChild<ProductWashingProcess> {

	/**
	 * Leaves out PRODUCT_ID, so objects read through it carry no product from the row; the column
	 * order must match readDataIntoObject.
	 */
	private static final String FIELDS = "PRODUCTWASHINGPROCESS_ID, WASHINGPROCESS_ID, SYSTEMUSER_ID, TIMESTAMP";

	public PDProductWashingProcess() {
		super("insert into PRODUCTWASHINGPROCESS (PRODUCTWASHINGPROCESS_ID, PRODUCT_ID, WASHINGPROCESS_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(5) + ")",
				"update PRODUCTWASHINGPROCESS set WASHINGPROCESS_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PRODUCTWASHINGPROCESS_ID = ?",
				"delete from PRODUCTWASHINGPROCESS where PRODUCTWASHINGPROCESS_ID = ?");
		LOAD = "select " + FIELDS + " from PRODUCTWASHINGPROCESS where PRODUCTWASHINGPROCESS_ID = ?";
		REMOVE_ALL = "delete from PRODUCTWASHINGPROCESS where PRODUCT_ID = ?";
		TABLENAME = "PRODUCTWASHINGPROCESS";
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, ProductWashingProcess obj, long sysUserID) throws Exception {
		// The ID is fetched first because it is both the first insert value and the return value;
		// the values follow the insert columns: ID, product, process, user, time.
		long id = getTableNextID(Transaction.getConnection(), "PRODUCTWASHINGPROCESS");
		BillingSql.bind(stmt, id, parentID, PDRowSupport.id(obj.getWashingProcess()), sysUserID, PDRowSupport.now());
		stmt.execute();
		return id;
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, ProductWashingProcess obj, long sysUserID) throws Exception {
		// The set values come first and the row ID last, matching the update's where clause.
		BillingSql.bind(stmt, PDRowSupport.id(obj.getWashingProcess()), sysUserID, PDRowSupport.now(), obj.getID());
		// No updated row means the ID is gone, and this is reported as a SQLException with vendor
		// code 1403.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
	}

	@Override
	public void load(ProductWashingProcess obj) throws ServerArchipelException {
		// The statement is closed in finally; the Transaction connection is left open.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			stmt = con.prepareStatement(LOAD);
			loadRow(stmt, obj);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	private void loadRow(PreparedStatement stmt, ProductWashingProcess obj) throws Exception {
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			if (!rs.next())
				throw new SQLException("", "", 1403);
			readDataIntoObject(rs, obj, 1);
		}
	}

	@Override
	public ArrayList<ProductWashingProcess> loadAll(long parentID) throws ServerArchipelException {
		// Sorted by row ID, so each product's list keeps a stable order.
		return BillingSql.list("select " + FIELDS + " from PRODUCTWASHINGPROCESS where PRODUCT_ID = ? order by PRODUCTWASHINGPROCESS_ID", rs -> {
			ProductWashingProcess obj = new ProductWashingProcess();
			readDataIntoObject(rs, obj, 1);
			return obj;
		}, parentID);
	}

	@Override
	protected long getParentID(PersistentObject po) {
		// Throws NullPointerException when the object has no product.
		return ((ProductWashingProcess) po).getProduct().getID();
	}

	@Override
	protected String getErrorMessage(PersistentObject po) {
		return "ProductWashingProcess " + po.getID();
	}

	@Override
	public int readDataIntoObject(ResultSet rs, ProductWashingProcess obj, int idx) throws SQLException {
		// Reads four columns starting at idx and returns the next index, e.g. 1 in gives 5 out.
		obj.setID(rs.getLong(idx++));
		obj.setWashingProcess(PDRowSupport.ref(rs, idx++, WashingProcess::new));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	public void removeProductWashingProcess(long productID, long washingProcessID) throws ServerArchipelException {
		// Deletes every link between the product and the process, whether none or several, without
		// error when none exist.
		BillingSql.update("delete from PRODUCTWASHINGPROCESS where PRODUCT_ID = ? and WASHINGPROCESS_ID = ?", productID, washingProcessID);
	}
}
