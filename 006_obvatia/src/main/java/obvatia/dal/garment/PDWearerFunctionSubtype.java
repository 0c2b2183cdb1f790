/*
 * Stores the subtypes of a wearer function in WEARERFUNCTIONSUBTYPE: code and description per row,
 * keyed to the parent function. The parent ID reaches the insert only as a parameter, because the
 * subtype object does not carry it, and every read fills objects through readDataIntoObject.
 */
package obvatia.dal.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.WearerFunctionSubtype;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingSql;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Subtypes of a wearer function (parent WEARERFUNCTION_ID).
 */
@Repository
public class PDWearerFunctionSubtype extends PDPOChild<WearerFunctionSubtype> {

	/**
	 * No WEARERFUNCTION_ID here, so subtypes read back do not know their function.
	 */
	private static final String FIELDS = "WEARERFUNCTIONSUBTYPE_ID, CODE, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP";

	public PDWearerFunctionSubtype() {
		// The parent column comes second in the insert, so create binds parentID right after the
		// new ID.
		super("insert into WEARERFUNCTIONSUBTYPE (WEARERFUNCTIONSUBTYPE_ID, WEARERFUNCTION_ID, CODE, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(6) + ")",
				"update WEARERFUNCTIONSUBTYPE set CODE = ?, DESCRIPTION = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WEARERFUNCTIONSUBTYPE_ID = ?",
				"delete from WEARERFUNCTIONSUBTYPE where WEARERFUNCTIONSUBTYPE_ID = ?");
		LOAD = "select " + FIELDS + " from WEARERFUNCTIONSUBTYPE where WEARERFUNCTIONSUBTYPE_ID = ?";
		// Removes every subtype of one wearer function at once.
		REMOVE_ALL = "delete from WEARERFUNCTIONSUBTYPE where WEARERFUNCTION_ID = ?";
		TABLENAME = "WEARERFUNCTIONSUBTYPE";
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, WearerFunctionSubtype obj, long sysUserID) throws Exception {
		// The new ID is returned, not set on obj.
		long id = getTableNextID(Transaction.getConnection(), "WEARERFUNCTIONSUBTYPE");
		BillingSql.bind(stmt, id, parentID, obj.getCode(), obj.getDescription(), sysUserID, PDRowSupport.now());
		stmt.execute();
		return id;
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, WearerFunctionSubtype obj, long sysUserID) throws Exception {
		// parentID is not bound; a subtype cannot move to another function through store. Zero
		// rows changed raises an SQLException with vendor code 1403.
		BillingSql.bind(stmt, obj.getCode(), obj.getDescription(), sysUserID, PDRowSupport.now(), obj.getID());
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
	}

	@Override
	public void load(WearerFunctionSubtype obj) throws ServerArchipelException {
		// Missing rows and SQL errors end up in ExceptionHandlerServer; the statement is closed in
		// finally.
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

	private void loadRow(PreparedStatement stmt, WearerFunctionSubtype obj) throws Exception {
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			if (!rs.next())
				throw new SQLException("", "", 1403);
			readDataIntoObject(rs, obj, 1);
		}
	}

	@Override
	public ArrayList<WearerFunctionSubtype> loadAll(long parentID) throws ServerArchipelException {
		// Ordered by ID, so subtypes come back in ID order, not by code.
		return BillingSql.list("select " + FIELDS + " from WEARERFUNCTIONSUBTYPE where WEARERFUNCTION_ID = ? order by WEARERFUNCTIONSUBTYPE_ID", rs -> {
			WearerFunctionSubtype obj = new WearerFunctionSubtype();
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
		return "WearerFunctionSubtype " + po.getID();
	}

	@Override
	public int readDataIntoObject(ResultSet rs, WearerFunctionSubtype obj, int idx) throws SQLException {
		obj.setID(rs.getLong(idx++));
		obj.setCode(rs.getString(idx++));
		obj.setDescription(rs.getString(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/** Fills code and description of the subtype of an emblem line. */
	public void loadForEmblemLine(WearerFunctionSubtype subtype) throws ServerArchipelException {
		// Uses the plain load, so a subtype whose row is gone is passed to ExceptionHandlerServer
		// rather than left unfilled.
		load(subtype);
	}
}
