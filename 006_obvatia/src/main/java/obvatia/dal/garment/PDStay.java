/*
 * Persists rows of the STAY table together with their descriptions, which a
 * DescriptionObjectPDHelper set to STAY_DESC stores and loads by stay ID alongside each create,
 * store and load. Besides the row mapping, it offers a lookup of a stay by stay type and stay
 * number, and a map of all stays grouped by type and number.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.Stay;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingSql;
import obvatia.exceptions.ServerArchipelException;

import jakarta.annotation.PostConstruct;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.springframework.stereotype.Repository;

/**
 * Stays: where an item is (stay type) and in which state (stay number).
 */
@Repository
public class PDStay extends PersistenceDelegate<Stay> {

	/**
	 * Shared by create, store and loadInfo to handle the descriptions of each stay.
	 */
	private final DescriptionObjectPDHelper pdDescriptionObject;

	public PDStay(DescriptionObjectPDHelper pdDescriptionObject) {
		TABLE_FIELDS = "STAY_ID, STAYNR, CODE, FACTORYDESCRIPTION, INCLUDEDRAGINBATCH, LOCATION, STAYTYPE, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into STAY (" + TABLE_FIELDS + ") values (" + getParams(9) + ")";
		LOAD = "select " + TABLE_FIELDS + " from STAY where STAY_ID = ?";
		STORE = "update STAY set STAYNR = ?, CODE = ?, FACTORYDESCRIPTION = ?, INCLUDEDRAGINBATCH = ?, LOCATION = ?, STAYTYPE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where STAY_ID = ?";
		REMOVE = "delete from STAY where STAY_ID = ?";
		TABLENAME = "STAY";
		this.pdDescriptionObject = pdDescriptionObject;
	}

	/**
	 * Runs once after construction, so the helper already has STAY_DESC before any create, store
	 * or load call reaches it.
	 */
	@PostConstruct
	public void initialize() {
		pdDescriptionObject.initialize("STAY_DESC");
	}

	@Override
	public long create(PreparedStatement stmt, Stay obj, long sysUserID) throws Exception {
		obj.setID(getTableNextID(Transaction.getConnection(), "STAY"));
		BillingSql.bind(stmt, obj.getID(), obj.getStayNr(), obj.getCode(), obj.getFactoryDescription(), obj.isIncludedRagInBatch(), obj.getLocation(), obj.getStayType(), sysUserID, PDRowSupport.now());
		stmt.execute();
		// Descriptions are written only after the insert, under the ID just assigned.
		pdDescriptionObject.storeDescriptions(obj.getID(), sysUserID, obj.getAllDescriptions());
		return obj.getID();
	}

	@Override
	public void store(PreparedStatement stmt, Stay obj, long sysUserID) throws Exception {
		BillingSql.bind(stmt, obj.getStayNr(), obj.getCode(), obj.getFactoryDescription(), obj.isIncludedRagInBatch(), obj.getLocation(), obj.getStayType(), sysUserID, PDRowSupport.now(), obj.getID());
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
		// If no row was updated, the exception above is thrown first, so descriptions are never
		// written for a missing stay.
		pdDescriptionObject.storeDescriptions(obj.getID(), sysUserID, obj.getAllDescriptions());
	}

	@Override
	public void loadInfo(PreparedStatement stmt, Stay obj) throws Exception {
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			if (!rs.next())
				throw new SQLException("", "", 1403);
			readDataIntoObject(rs, obj, 1);
		}
		obj.setAllDescriptions(pdDescriptionObject.loadDescriptions(obj.getID()));
	}

	@Override
	public int readDataIntoObject(ResultSet rs, Stay obj, int idx) throws SQLException {
		obj.setID(rs.getLong(idx++));
		obj.setStayNr(rs.getInt(idx++));
		obj.setCode(rs.getString(idx++));
		obj.setFactoryDescription(rs.getString(idx++));
		// Only the text "Y" gives true; any other value, including null, gives false.
		obj.setIncludedRagInBatch("Y".equals(rs.getString(idx++)));
		obj.setLocation(rs.getInt(idx++));
		obj.setStayType(rs.getShort(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/** @return the stay of the type and number, -1 when there is none */
	public long getStayID(int stayType, int stayNr) throws ServerArchipelException {
		long id = BillingSql.longValue("select STAY_ID from STAY where STAYTYPE = ? and STAYNR = ?", stayType, stayNr);
		// An ID of zero or below is reported as -1, the value callers test for.
		return id > 0 ? id : -1;
	}

	/** All stays: per stay type the stay IDs by stay number. */
	public ConcurrentMap<Integer, ConcurrentMap<Integer, Long>> getInnitialCollection() throws ServerArchipelException {
		ConcurrentMap<Integer, ConcurrentMap<Integer, Long>> stays = new ConcurrentHashMap<>();
		// Each row becomes a long array of stay type, stay number and stay ID.
		for (long[] stay : BillingSql.list("select STAYTYPE, STAYNR, STAY_ID from STAY", rs -> new long[] { rs.getLong(1), rs.getLong(2), rs.getLong(3) })) {
			// Groups by type, then by number. Rows (1,5,100), (1,6,101) and (2,5,200) give
			// {1={5=100, 6=101}, 2={5=200}}, and a repeated type and number pair keeps the ID put
			// last.
			stays.computeIfAbsent((int) stay[0], type -> new ConcurrentHashMap<>()).put((int) stay[1], stay[2]);
		}
		return stays;
	}
}
