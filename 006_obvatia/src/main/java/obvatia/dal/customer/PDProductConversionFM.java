/*
 * Persists the finishing method pairs of a product conversion in PRODUCTCONVERSIONFM, each mapping
 * an optional source finishing method to an optional destination one. It follows the same
 * parent-child pattern as the other conversion children. The base class gets the insert, update
 * and delete statements, create and store bind the ID and parent around a shared bind, and readRow
 * with readDataIntoObject map rows. updateFinishingMethodID rewrites one side of the pairs in bulk
 * for a conversion.
 */
package obvatia.dal.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.ProductConversionFM;
import obvatia.bl.product.FinishingMethod;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDProductConversionFM extends PDPOChild<ProductConversionFM> {

	/**
	 * Column order used by every statement here and by bind and readDataIntoObject.
	 */
	private static final String FIELDS = "PRODUCTCONVERSIONFM_ID, PRODUCTCONVERSION_ID, SOURCEFINMETHOD_ID, DESTINATIONFINMETHOD_ID, SYSTEMUSER_ID, TIMESTAMP";

	public PDProductConversionFM() {
		super("insert into PRODUCTCONVERSIONFM (" + FIELDS + ") values (" + getParams(6) + ")",
				"update PRODUCTCONVERSIONFM set PRODUCTCONVERSION_ID = ?, SOURCEFINMETHOD_ID = ?, DESTINATIONFINMETHOD_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PRODUCTCONVERSIONFM_ID = ?",
				"delete from PRODUCTCONVERSIONFM where PRODUCTCONVERSIONFM_ID = ?");
		TABLE_FIELDS = FIELDS;
		LOAD = "select " + FIELDS + " from PRODUCTCONVERSIONFM where PRODUCTCONVERSIONFM_ID = ?";
		REMOVE_ALL = "delete from PRODUCTCONVERSIONFM where PRODUCTCONVERSION_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from PRODUCTCONVERSIONFM where PRODUCTCONVERSIONFM_ID = ? for update";
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, ProductConversionFM obj, long sysUserID) throws Exception {
		// The new ID and the parent ID take placeholders 1 and 2; bind fills 3 to 6.
		long id = getTableNextID(Transaction.getConnection(), "PRODUCTCONVERSIONFM");
		int idx = 1;
		stmt.setLong(idx++, id);
		stmt.setLong(idx++, parentID);
		bind(stmt, obj, sysUserID, idx);
		stmt.executeUpdate();
		return id;
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, ProductConversionFM obj, long sysUserID) throws Exception {
		// The parent ID is placeholder 1; bind fills 2 to 5 and returns 6 for the ID in the where
		// clause.
		stmt.setLong(1, parentID);
		int idx = bind(stmt, obj, sysUserID, 2);
		stmt.setLong(idx, obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * Binds the source and destination finishing methods, the user and the current time from idx
	 * and returns the next index; a missing finishing method is written as NULL.
	 */
	private int bind(PreparedStatement stmt, ProductConversionFM obj, long sysUserID, int idx) throws SQLException {
		if (obj.getSourceFM() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getSourceFM().getID());
		}
		if (obj.getDestinationFM() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getDestinationFM().getID());
		}
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public void load(ProductConversionFM obj) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = con.prepareStatement(LOAD);
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			readDataIntoObject(rs, obj, 2);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public ArrayList<ProductConversionFM> loadAll(long parentID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<ProductConversionFM> result = new ArrayList<>();
		try {
			// There is no order by, so the database decides the order of the pairs.
			stmt = con.prepareStatement("select " + FIELDS + " from PRODUCTCONVERSIONFM where PRODUCTCONVERSION_ID = ?");
			stmt.setLong(1, parentID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				result.add(readRow(rs));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	@Override
	public int readDataIntoObject(ResultSet rs, ProductConversionFM obj, int idx) throws SQLException {
		// Skips the parent ID column, so the object's product conversion is left as it was; from
		// idx 2 this reads columns 3 to 6 and returns 7. wasNull after each getLong keeps a NULL
		// finishing method apart from an ID of 0.
		idx++;
		long sourceFMID = rs.getLong(idx++);
		obj.setSourceFM(rs.wasNull() ? null : new FinishingMethod(sourceFMID));
		long destinationFMID = rs.getLong(idx++);
		obj.setDestinationFM(rs.wasNull() ? null : new FinishingMethod(destinationFMID));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/**
	 * Reads one full row whose first column is PRODUCTCONVERSIONFM_ID and second the parent id.
	 */
	private ProductConversionFM readRow(ResultSet rs) throws SQLException {
		ProductConversionFM obj = new ProductConversionFM(rs.getLong(1));
		readDataIntoObject(rs, obj, 2);
		return obj;
	}

	@Override
	protected long getParentID(PersistentObject po) {
		ProductConversionFM obj = (ProductConversionFM) po;
		// -1 when the pair has no product conversion attached.
		return obj.getProductConversion() == null ? -1 : obj.getProductConversion().getID();
	}

	@Override
	protected String getErrorMessage(PersistentObject po) {
		return po.toString();
	}

	/**
	 * Replaces a finishing method in the finishing method pairs of the product conversion: the
	 * source finishing method when sourceFMID is given (not -1), otherwise the destination one.
	 * Returns the number of pairs changed.
	 */
	public int updateFinishingMethodID(long productConversionID, long sourceFMID, long destinationFMID, long newFMID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			// The column is one of two fixed names, so the built statement contains no caller
			// text. Example: sourceFMID 5, destinationFMID 9 and newFMID 7 set SOURCEFINMETHOD_ID
			// to 7 on the conversion's pairs whose source is 5, and the 9 is ignored; with
			// sourceFMID -1, the pairs whose destination is 9 become 7.
			String column = sourceFMID != -1 ? "SOURCEFINMETHOD_ID" : "DESTINATIONFINMETHOD_ID";
			stmt = con.prepareStatement("update PRODUCTCONVERSIONFM set " + column + " = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PRODUCTCONVERSION_ID = ? and " + column + " = ?");
			stmt.setLong(1, newFMID);
			stmt.setLong(2, getSysUserID());
			stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(4, productConversionID);
			stmt.setLong(5, sourceFMID != -1 ? sourceFMID : destinationFMID);
			// executeUpdate gives the count of pairs changed; 0 is also returned if the exception
			// handler returns.
			return stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
		return 0;
	}
}
