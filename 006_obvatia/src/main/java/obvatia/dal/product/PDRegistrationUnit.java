/*
 * Persists REGISTRATIONUNIT rows (code and number of decimals) through PersistenceDelegate and
 * keeps their translated descriptions in step through DescriptionObjectPDHelper. The helper is set
 * up once after construction for REGISTRATIONUNIT_DESC. create, store and loadInfo each pair the
 * main row with a description call, the row first and the descriptions after it.
 */
package obvatia.dal.product;

import obvatia.bl.product.RegistrationUnit;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.garment.PDRowSupport;

import jakarta.annotation.PostConstruct;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.stereotype.Repository;

@Repository
public class PDRegistrationUnit extends PersistenceDelegate<RegistrationUnit> {

	/**
	 * Injected through the constructor and used by create, store and loadInfo for the descriptions
	 * of each unit's ID.
	 */
	private final DescriptionObjectPDHelper pdDescriptionObject;

	public PDRegistrationUnit(DescriptionObjectPDHelper pdDescriptionObject) {
		TABLE_FIELDS = "REGISTRATIONUNIT_ID, CODE, DECIMALS, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into REGISTRATIONUNIT (" + TABLE_FIELDS + ") values (" + getParams(5) + ")";
		LOAD = "select " + TABLE_FIELDS + " from REGISTRATIONUNIT where REGISTRATIONUNIT_ID = ?";
		STORE = "update REGISTRATIONUNIT set CODE = ?, DECIMALS = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where REGISTRATIONUNIT_ID = ?";
		REMOVE = "delete from REGISTRATIONUNIT where REGISTRATIONUNIT_ID = ?";
		TABLENAME = "REGISTRATIONUNIT";
		this.pdDescriptionObject = pdDescriptionObject;
	}

	@PostConstruct
	public void initialize() {
		// Runs after injection and before the bean is handed out, so the helper knows its
		// description table before any description is stored or loaded.
		pdDescriptionObject.initialize("REGISTRATIONUNIT_DESC");
	}

	@Override
	public long create(PreparedStatement stmt, RegistrationUnit obj, long sysUserID) throws Exception {
		obj.setID(getTableNextID(Transaction.getConnection(), "REGISTRATIONUNIT"));
		BillingSql.bind(stmt, obj.getID(), obj.getCode(), obj.getDecimals(), sysUserID, PDRowSupport.now());
		stmt.execute();
		// Descriptions are stored after the insert, keyed by the new ID that setID gave the
		// object.
		pdDescriptionObject.storeDescriptions(obj.getID(), sysUserID, obj.getAllDescriptions());
		return obj.getID();
	}

	@Override
	public void store(PreparedStatement stmt, RegistrationUnit obj, long sysUserID) throws Exception {
		BillingSql.bind(stmt, obj.getCode(), obj.getDecimals(), sysUserID, PDRowSupport.now(), obj.getID());
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
		pdDescriptionObject.storeDescriptions(obj.getID(), sysUserID, obj.getAllDescriptions());
	}

	@Override
	public void loadInfo(PreparedStatement stmt, RegistrationUnit obj) throws Exception {
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			if (!rs.next())
				throw new SQLException("", "", 1403);
			readDataIntoObject(rs, obj, 1);
		}
		// Descriptions are loaded only after the result set is closed, and only when the row was
		// found.
		obj.setAllDescriptions(pdDescriptionObject.loadDescriptions(obj.getID()));
	}

	@Override
	public int readDataIntoObject(ResultSet rs, RegistrationUnit obj, int idx) throws SQLException {
		obj.setID(rs.getLong(idx++));
		obj.setCode(rs.getString(idx++));
		obj.setDecimals(rs.getInt(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}
}
