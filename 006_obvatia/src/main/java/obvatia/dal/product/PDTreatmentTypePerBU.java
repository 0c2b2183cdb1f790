/*
 * Persists the links between a treatment type and a business unit in the TREATMENTTYPEPERBU table,
 * binding each reference as its ID on write and rebuilding a reference from the ID column on read.
 */
package obvatia.dal.product;

import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.TreatmentType;
import obvatia.bl.product.TreatmentTypePerBU;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.garment.PDRowSupport;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.stereotype.Repository;

@Repository
public class PDTreatmentTypePerBU extends PersistenceDelegate<TreatmentTypePerBU> {

	/**
	 * Five columns; create binds them in this order, and STORE moves TREATMENTTYPEPERBU_ID to the
	 * last placeholder, as store binds it.
	 */
	public PDTreatmentTypePerBU() {
		TABLE_FIELDS = "TREATMENTTYPEPERBU_ID, TREATMENTTYPE_ID, BUSINESSUNIT_ID, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into TREATMENTTYPEPERBU (" + TABLE_FIELDS + ") values (" + getParams(5) + ")";
		LOAD = "select " + TABLE_FIELDS + " from TREATMENTTYPEPERBU where TREATMENTTYPEPERBU_ID = ?";
		STORE = "update TREATMENTTYPEPERBU set TREATMENTTYPE_ID = ?, BUSINESSUNIT_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where TREATMENTTYPEPERBU_ID = ?";
		REMOVE = "delete from TREATMENTTYPEPERBU where TREATMENTTYPEPERBU_ID = ?";
		TABLENAME = "TREATMENTTYPEPERBU";
	}

	@Override
	public long create(PreparedStatement stmt, TreatmentTypePerBU obj, long sysUserID) throws Exception {
		// The new ID from getTableNextID is set on the object before binding, so the caller sees
		// it after the insert and gets it back as the result.
		obj.setID(getTableNextID(Transaction.getConnection(), "TREATMENTTYPEPERBU"));
		BillingSql.bind(stmt, obj.getID(), PDRowSupport.id(obj.getTreatmentType()), PDRowSupport.id(obj.getBusinessUnit()), sysUserID, PDRowSupport.now());
		stmt.execute();
		return obj.getID();
	}

	@Override
	public void store(PreparedStatement stmt, TreatmentTypePerBU obj, long sysUserID) throws Exception {
		BillingSql.bind(stmt, PDRowSupport.id(obj.getTreatmentType()), PDRowSupport.id(obj.getBusinessUnit()), sysUserID, PDRowSupport.now(), obj.getID());
		// An update that touches no row throws an SQLException with vendor code 1403.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, TreatmentTypePerBU obj) throws Exception {
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			if (!rs.next())
				throw new SQLException("", "", 1403);
			readDataIntoObject(rs, obj, 1);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, TreatmentTypePerBU obj, int idx) throws SQLException {
		obj.setID(rs.getLong(idx++));
		obj.setTreatmentType(PDRowSupport.ref(rs, idx++, TreatmentType::new));
		// Both references are rebuilt from their ID columns with PDRowSupport.ref and the type's
		// constructor; no other columns of the treatment type or business unit are read here.
		obj.setBusinessUnit(PDRowSupport.ref(rs, idx++, BusinessUnit::new));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		// Returns 6 when reading started at 1, the index past the five columns.
		return idx;
	}
}
