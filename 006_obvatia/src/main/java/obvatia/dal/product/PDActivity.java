/*
 * Persists activities in ACTIVITY, and their descriptions through DescriptionObjectPDHelper, which
 * is pointed at ACTIVITY_DESC after construction. create and store write the row first and then
 * the descriptions. loadInfo reads the row and then replaces the object's descriptions, so the row
 * and its descriptions are handled within the same call. getActivityDefined finds the activity of
 * a product through its product group.
 */
package obvatia.dal.product;

import obvatia.bl.product.Activity;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.garment.PDRowSupport;
import obvatia.exceptions.ServerArchipelException;

import jakarta.annotation.PostConstruct;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.stereotype.Repository;

/**
 * Activities (laundry services) that product groups belong to.
 */
@Repository
public class PDActivity extends PersistenceDelegate<Activity> {

	private final DescriptionObjectPDHelper pdDescriptionObject;

	public PDActivity(DescriptionObjectPDHelper pdDescriptionObject) {
		TABLE_FIELDS = "ACTIVITY_ID, ACTIVE, CODE, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into ACTIVITY (" + TABLE_FIELDS + ") values (" + getParams(5) + ")";
		LOAD = "select " + TABLE_FIELDS + " from ACTIVITY where ACTIVITY_ID = ?";
		STORE = "update ACTIVITY set ACTIVE = ?, CODE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where ACTIVITY_ID = ?";
		REMOVE = "delete from ACTIVITY where ACTIVITY_ID = ?";
		TABLENAME = "ACTIVITY";
		this.pdDescriptionObject = pdDescriptionObject;
	}

	/**
	 * Runs once after injection, so the helper is set to its table before any create, store or
	 * load uses it.
	 */
	@PostConstruct
	public void initialize() {
		pdDescriptionObject.initialize("ACTIVITY_DESC");
	}

	@Override
	public long create(PreparedStatement stmt, Activity obj, long sysUserID) throws Exception {
		obj.setID(getTableNextID(Transaction.getConnection(), "ACTIVITY"));
		// Values follow TABLE_FIELDS order, ID first, as CREATE expects.
		BillingSql.bind(stmt, obj.getID(), obj.isActive(), obj.getCode(), sysUserID, PDRowSupport.now());
		stmt.execute();
		pdDescriptionObject.storeDescriptions(obj.getID(), sysUserID, obj.getAllDescriptions());
		return obj.getID();
	}

	@Override
	public void store(PreparedStatement stmt, Activity obj, long sysUserID) throws Exception {
		// Binds the same values as create, but with the ID moved last for the WHERE clause of
		// STORE.
		BillingSql.bind(stmt, obj.isActive(), obj.getCode(), sysUserID, PDRowSupport.now(), obj.getID());
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
		// Descriptions are stored only after the row update succeeded, because a missing row
		// throws first.
		pdDescriptionObject.storeDescriptions(obj.getID(), sysUserID, obj.getAllDescriptions());
	}

	@Override
	public void loadInfo(PreparedStatement stmt, Activity obj) throws Exception {
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			if (!rs.next())
				throw new SQLException("", "", 1403);
			// Reads from column 1, ID included. readDataIntoObject returns the index after the
			// last column read, which is 6 here.
			readDataIntoObject(rs, obj, 1);
		}
		obj.setAllDescriptions(pdDescriptionObject.loadDescriptions(obj.getID()));
	}

	@Override
	public int readDataIntoObject(ResultSet rs, Activity obj, int idx) throws SQLException {
		obj.setID(rs.getLong(idx++));
		obj.setActive("Y".equals(rs.getString(idx++)));
		obj.setCode(rs.getString(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/**
	 * @return the activity of the product's group (of the business unit's own setting when buID >
	 *         0), -1 when none
	 */
	public long getActivityDefined(long productID, long businessUnitID) throws ServerArchipelException {
		long id = BillingSql.longValue("select PG.ACTIVITY_ID from PRODUCTGROUP PG join PRODUCT P on P.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID where P.PRODUCT_ID = ?", productID);
		// Any result not above 0 is returned as -1.
		return id > 0 ? id : -1;
	}
}
