/*
 * Persists QUALITYTESTTYPE rows (code and active flag) through PersistenceDelegate, whose SQL
 * strings the constructor sets and whose create, store and loadInfo hooks bind and read them. Two
 * extra queries count a type's links in QUALITYTESTTYPEPERBU and list the active types by code.
 */
package obvatia.dal.product;

import obvatia.bl.product.QualityTestType;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.garment.PDRowSupport;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Quality tests items can be put through; QUALITYTESTTYPEPERBU says which business units do them.
 */
@Repository
public class PDQualityTestType extends PersistenceDelegate<QualityTestType> {

	public PDQualityTestType() {
		TABLE_FIELDS = "QUALITYTESTTYPE_ID, CODE, ACTIVE, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into QUALITYTESTTYPE (" + TABLE_FIELDS + ") values (" + getParams(5) + ")";
		LOAD = "select " + TABLE_FIELDS + " from QUALITYTESTTYPE where QUALITYTESTTYPE_ID = ?";
		STORE = "update QUALITYTESTTYPE set CODE = ?, ACTIVE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where QUALITYTESTTYPE_ID = ?";
		REMOVE = "delete from QUALITYTESTTYPE where QUALITYTESTTYPE_ID = ?";
		TABLENAME = "QUALITYTESTTYPE";
	}

	@Override
	public long create(PreparedStatement stmt, QualityTestType obj, long sysUserID) throws Exception {
		// The ID is set on the object before binding, so after create the object carries the same
		// new ID that is returned.
		obj.setID(getTableNextID(Transaction.getConnection(), "QUALITYTESTTYPE"));
		// The values follow the TABLE_FIELDS order: ID, code, active, user, time.
		BillingSql.bind(stmt, obj.getID(), obj.getCode(), obj.isActive(), sysUserID, PDRowSupport.now());
		stmt.execute();
		return obj.getID();
	}

	@Override
	public void store(PreparedStatement stmt, QualityTestType obj, long sysUserID) throws Exception {
		BillingSql.bind(stmt, obj.getCode(), obj.isActive(), sysUserID, PDRowSupport.now(), obj.getID());
		// Zero updated rows raise a SQLException with vendor code 1403, as a missing row does in
		// loadInfo.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, QualityTestType obj) throws Exception {
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			if (!rs.next())
				throw new SQLException("", "", 1403);
			readDataIntoObject(rs, obj, 1);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, QualityTestType obj, int idx) throws SQLException {
		obj.setID(rs.getLong(idx++));
		obj.setCode(rs.getString(idx++));
		// ACTIVE is true only for 'Y'; null or any other value reads as inactive.
		obj.setActive("Y".equals(rs.getString(idx++)));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	public int countQualityTestTypesPerBU(long qualityTestTypeID) throws ServerArchipelException {
		// Counts the type's links to any business unit, and the long count is narrowed to int.
		return (int) BillingSql.longValue("select count(*) from QUALITYTESTTYPEPERBU where QUALITYTESTTYPE_ID = ?", qualityTestTypeID);
	}

	public ArrayList<QualityTestType> loadAllActiveQualityTestTypesAvailable() throws ServerArchipelException {
		// Only types with ACTIVE = 'Y', ordered by code, each read through readDataIntoObject from
		// column 1.
		return BillingSql.list("select " + TABLE_FIELDS + " from QUALITYTESTTYPE where ACTIVE = 'Y' order by CODE", rs -> {
			QualityTestType type = new QualityTestType();
			readDataIntoObject(rs, type, 1);
			return type;
		});
	}
}
