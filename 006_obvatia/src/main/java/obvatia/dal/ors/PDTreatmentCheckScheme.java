/*
 * Maps TREATMENTCHECKSCHEME rows, which hold a code and a description, to TreatmentCheckScheme
 * objects for the PersistenceDelegate base class. create, store and loadInfo bind or read the
 * columns in TABLE_FIELDS order, and all reading goes through readDataIntoObject.
 */
package obvatia.dal.ors;

import obvatia.bl.ors.TreatmentCheckScheme;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.garment.PDRowSupport;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.stereotype.Repository;

@Repository
public class PDTreatmentCheckScheme extends PersistenceDelegate<TreatmentCheckScheme> {

	public PDTreatmentCheckScheme() {
		// This order is shared by getParams(5), the create bind and readDataIntoObject, so
		// changing it means changing all three together.
		TABLE_FIELDS = "TREATMENTCHECKSCHEME_ID, CODE, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into TREATMENTCHECKSCHEME (" + TABLE_FIELDS + ") values (" + getParams(5) + ")";
		LOAD = "select " + TABLE_FIELDS + " from TREATMENTCHECKSCHEME where TREATMENTCHECKSCHEME_ID = ?";
		STORE = "update TREATMENTCHECKSCHEME set CODE = ?, DESCRIPTION = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where TREATMENTCHECKSCHEME_ID = ?";
		REMOVE = "delete from TREATMENTCHECKSCHEME where TREATMENTCHECKSCHEME_ID = ?";
		TABLENAME = "TREATMENTCHECKSCHEME";
	}

	@Override
	public long create(PreparedStatement stmt, TreatmentCheckScheme obj, long sysUserID) throws Exception {
		// The generated ID is set on the object before binding, so both obj and the return value
		// carry it.
		obj.setID(getTableNextID(Transaction.getConnection(), "TREATMENTCHECKSCHEME"));
		BillingSql.bind(stmt, obj.getID(), obj.getCode(), obj.getDescription(), sysUserID, PDRowSupport.now());
		stmt.execute();
		return obj.getID();
	}

	@Override
	public void store(PreparedStatement stmt, TreatmentCheckScheme obj, long sysUserID) throws Exception {
		// The ID is bound last to fill the where clause of STORE.
		BillingSql.bind(stmt, obj.getCode(), obj.getDescription(), sysUserID, PDRowSupport.now(), obj.getID());
		// An update that changes no row, because the ID is unknown, is reported as an SQLException
		// with code 1403.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, TreatmentCheckScheme obj) throws Exception {
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			if (!rs.next())
				throw new SQLException("", "", 1403);
			readDataIntoObject(rs, obj, 1);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, TreatmentCheckScheme obj, int idx) throws SQLException {
		// Starting at 1, the reader consumes five columns and returns 6.
		obj.setID(rs.getLong(idx++));
		obj.setCode(rs.getString(idx++));
		obj.setDescription(rs.getString(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}
}
