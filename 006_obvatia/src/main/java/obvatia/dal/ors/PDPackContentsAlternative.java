/*
 * Persists the alternatives of a pack content line as children of the pack product through
 * PDPOChild. The object does not hold the parent PRODUCT_ID, so create takes it as parentID and
 * the read column list leaves it out. load and loadRow read a single row by its ID. loadAll reads
 * every alternative of one pack, and REMOVE_ALL deletes them all in one statement.
 */
package obvatia.dal.ors;

import obvatia.bl.PersistentObject;
import obvatia.bl.ors.PackContentsAlternative;
import obvatia.bl.product.PackContents;
import obvatia.bl.product.Product;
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
 * Alternative products for the contents of a pack (parent PRODUCT_ID, the pack; PACKCONTENTS_ID the content line).
 */
@Repository
public class PDPackContentsAlternative extends PDPOChild<PackContentsAlternative> {

	/**
	 * PRODUCT_ID is left out, so readDataIntoObject reads five columns and a loaded object never
	 * learns its pack.
	 */
	private static final String FIELDS = "PACKCONTENTSALTERNATIVE_ID, PACKCONTENTS_ID, ALTERNATIVEPRODUCT_ID, SYSTEMUSER_ID, TIMESTAMP";

	public PDPackContentsAlternative() {
		// The insert has six columns with PRODUCT_ID second. The update does not touch PRODUCT_ID,
		// so store cannot move a row to another pack.
		super("insert into PACKCONTENTSALTERNATIVE (PACKCONTENTSALTERNATIVE_ID, PRODUCT_ID, PACKCONTENTS_ID, ALTERNATIVEPRODUCT_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(6) + ")",
				"update PACKCONTENTSALTERNATIVE set PACKCONTENTS_ID = ?, ALTERNATIVEPRODUCT_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PACKCONTENTSALTERNATIVE_ID = ?",
				"delete from PACKCONTENTSALTERNATIVE where PACKCONTENTSALTERNATIVE_ID = ?");
		LOAD = "select " + FIELDS + " from PACKCONTENTSALTERNATIVE where PACKCONTENTSALTERNATIVE_ID = ?";
		REMOVE_ALL = "delete from PACKCONTENTSALTERNATIVE where PRODUCT_ID = ?";
		TABLENAME = "PACKCONTENTSALTERNATIVE";
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, PackContentsAlternative obj, long sysUserID) throws Exception {
		// The new ID stays local and is not set on obj here; the caller gets it only from the
		// return value.
		long id = getTableNextID(Transaction.getConnection(), "PACKCONTENTSALTERNATIVE");
		// Values are bound in insert order: id, then parentID for PRODUCT_ID, then the content
		// line, the alternative, and the audit columns.
		BillingSql.bind(stmt, id, parentID, PDRowSupport.id(obj.getPackContents()), PDRowSupport.id(obj.getAlternativeProduct()), sysUserID, PDRowSupport.now());
		stmt.execute();
		return id;
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, PackContentsAlternative obj, long sysUserID) throws Exception {
		// parentID is not bound, because STORE leaves PRODUCT_ID unchanged.
		BillingSql.bind(stmt, PDRowSupport.id(obj.getPackContents()), PDRowSupport.id(obj.getAlternativeProduct()), sysUserID, PDRowSupport.now(), obj.getID());
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
	}

	@Override
	public void load(PackContentsAlternative obj) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			// LOAD is prepared again on each call and closed in the finally block, including when
			// loadRow throws.
			stmt = con.prepareStatement(LOAD);
			loadRow(stmt, obj);
		} catch (Exception e) {
			// The 1403 SQLException for an unknown ID also ends up here, as does any other
			// failure.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	private void loadRow(PreparedStatement stmt, PackContentsAlternative obj) throws Exception {
		// An unknown ID yields no row and raises an SQLException with code 1403.
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			if (!rs.next())
				throw new SQLException("", "", 1403);
			readDataIntoObject(rs, obj, 1);
		}
	}

	@Override
	public ArrayList<PackContentsAlternative> loadAll(long parentID) throws ServerArchipelException {
		// Rows are selected by the parent PRODUCT_ID and ordered by their own ID.
		return BillingSql.list("select " + FIELDS + " from PACKCONTENTSALTERNATIVE where PRODUCT_ID = ? order by PACKCONTENTSALTERNATIVE_ID", rs -> {
			PackContentsAlternative obj = new PackContentsAlternative();
			readDataIntoObject(rs, obj, 1);
			return obj;
		}, parentID);
	}

	@Override
	protected long getParentID(PersistentObject po) {
		// The object does not hold its parent; storeAll passes the parent ID.
		return -1;
	}

	@Override
	protected String getErrorMessage(PersistentObject po) {
		// Example: the object with ID 15 gives "PackContentsAlternative 15".
		return "PackContentsAlternative " + po.getID();
	}

	@Override
	public int readDataIntoObject(ResultSet rs, PackContentsAlternative obj, int idx) throws SQLException {
		// Columns are read in FIELDS order; starting at 1, the method returns 6.
		obj.setID(rs.getLong(idx++));
		obj.setPackContents(PDRowSupport.ref(rs, idx++, PackContents::new));
		obj.setAlternativeProduct(PDRowSupport.ref(rs, idx++, Product::new));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/** Whether alternatives exist for the pack content line. */
	public boolean existAlternativeProducts(long packContentsID) throws ServerArchipelException {
		// The filter is on the content line rather than the pack product, and select 1 only tests
		// whether such a row exists.
		return BillingSql.exists("select 1 from PACKCONTENTSALTERNATIVE where PACKCONTENTS_ID = ?", packContentsID);
	}
}
