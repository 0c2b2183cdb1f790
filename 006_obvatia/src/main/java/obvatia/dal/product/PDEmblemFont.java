/*
 * Reads and writes emblem fonts in EMBLEMFONT, one row per font holding an active flag and a
 * description, using the inherited pattern of create, store and load by ID.
 */
package obvatia.dal.product;

import obvatia.bl.product.EmblemFont;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.garment.PDRowSupport;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.stereotype.Repository;

@Repository
public class PDEmblemFont extends PersistenceDelegate<EmblemFont> {

	/**
	 * There are five columns, hence getParams(5); STORE puts the ID last for its where clause.
	 */
	public PDEmblemFont() {
		TABLE_FIELDS = "EMBLEMFONT_ID, ACTIVE, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into EMBLEMFONT (" + TABLE_FIELDS + ") values (" + getParams(5) + ")";
		LOAD = "select " + TABLE_FIELDS + " from EMBLEMFONT where EMBLEMFONT_ID = ?";
		STORE = "update EMBLEMFONT set ACTIVE = ?, DESCRIPTION = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where EMBLEMFONT_ID = ?";
		REMOVE = "delete from EMBLEMFONT where EMBLEMFONT_ID = ?";
		TABLENAME = "EMBLEMFONT";
	}

	@Override
	public long create(PreparedStatement stmt, EmblemFont obj, long sysUserID) throws Exception {
		// The new ID is taken before binding and is bound first, in TABLE_FIELDS order.
		obj.setID(getTableNextID(Transaction.getConnection(), "EMBLEMFONT"));
		BillingSql.bind(stmt, obj.getID(), obj.isActive(), obj.getDescription(), sysUserID, PDRowSupport.now());
		stmt.execute();
		return obj.getID();
	}

	@Override
	public void store(PreparedStatement stmt, EmblemFont obj, long sysUserID) throws Exception {
		BillingSql.bind(stmt, obj.isActive(), obj.getDescription(), sysUserID, PDRowSupport.now(), obj.getID());
		// A store that updates no row throws an SQLException with code 1403.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, EmblemFont obj) throws Exception {
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			if (!rs.next())
				throw new SQLException("", "", 1403);
			readDataIntoObject(rs, obj, 1);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, EmblemFont obj, int idx) throws SQLException {
		obj.setID(rs.getLong(idx++));
		// Only the text Y makes a font active; null or any other value reads as inactive.
		obj.setActive("Y".equals(rs.getString(idx++)));
		obj.setDescription(rs.getString(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}
}
