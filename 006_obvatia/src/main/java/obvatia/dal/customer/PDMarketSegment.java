/*
 * Persists market segments in MARKETSEGMENT, with their per-language descriptions kept by a
 * DescriptionObjectPDHelper set to the MARKETSEGMENT_DESC table. Loading reads the segment row and
 * then its descriptions; creating and storing write the row first and then the descriptions under
 * the same id. The helper is initialized by postConstruct, which has to run before any of these
 * calls.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.MarketSegment;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;

import jakarta.annotation.PostConstruct;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.springframework.stereotype.Repository;

/**
 * The market segments a customer is stored with (CUSTOMER.MARKETSEGMENT_ID), with their descriptions
 * per language.
 */
@Repository
public class PDMarketSegment extends PersistenceDelegate<MarketSegment> {

	private final DescriptionObjectPDHelper pdDescriptionObject;

	public PDMarketSegment(DescriptionObjectPDHelper pdDescriptionObject) {
		this.pdDescriptionObject = pdDescriptionObject;
		CREATE = "insert into MARKETSEGMENT (MARKETSEGMENT_ID, CODE, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(4) + ")";
		STORE = "update MARKETSEGMENT set CODE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where MARKETSEGMENT_ID = ?";
		LOAD = "select CODE, SYSTEMUSER_ID, TIMESTAMP from MARKETSEGMENT where MARKETSEGMENT_ID = ?";
		REMOVE = "delete from MARKETSEGMENT where MARKETSEGMENT_ID = ?";
	}

	@PostConstruct
	public void postConstruct() {
		// The helper is given its description table once, after injection and before the delegate
		// serves calls.
		pdDescriptionObject.initialize("MARKETSEGMENT_DESC");
	}

	@Override
	public void loadInfo(PreparedStatement stmt, MarketSegment obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// LOAD selects no id column, so CODE is column 1 here.
			obj.setCode(rs.getString(1));
			obj.setSystemUserID(rs.getLong(2));
			obj.setTimestamp(rs.getTimestamp(3));
			obj.setAllDescriptions(pdDescriptionObject.loadDescriptions(obj.getID()));
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public long create(PreparedStatement stmt, MarketSegment obj, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "MARKETSEGMENT");
		stmt.setLong(1, id);
		// Parameter 1 is the new id and bind fills 2 to 4; the descriptions are written only after
		// the row insert, under the new id.
		bind(stmt, obj, sysUserID, 2);
		stmt.executeUpdate();
		pdDescriptionObject.storeDescriptions(id, sysUserID, obj.getAllDescriptions());
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, MarketSegment obj, long sysUserID) throws Exception {
		// bind fills 1 to 3 and returns 4, the MARKETSEGMENT_ID placeholder; descriptions are
		// stored only when the update found the row.
		stmt.setLong(bind(stmt, obj, sysUserID, 1), obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
		pdDescriptionObject.storeDescriptions(obj.getID(), sysUserID, obj.getAllDescriptions());
	}

	private static int bind(PreparedStatement stmt, MarketSegment obj, long sysUserID, int idx) throws SQLException {
		stmt.setString(idx++, obj.getCode());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}
}
