/*
 * Keeps one treatment check factor per customer product in PLPCTREATMENTCHECKSCHEME. create, store
 * and loadInfo follow the base-class pattern, binding and reading columns in TABLE_FIELDS order.
 * getUnique finds an existing row by its customer product instead of by ID.
 */
package obvatia.dal.ors;

import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.ors.PLPCTreatmentCheckScheme;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.garment.PDRowSupport;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.stereotype.Repository;

/**
 * The treatment check factor of a customer product (one row per PRODUCTLISTPERCUSTOMER_ID).
 */
@Repository
public class PDPLPCTreatmentCheckScheme extends PersistenceDelegate<PLPCTreatmentCheckScheme> {

	public PDPLPCTreatmentCheckScheme() {
		// Five columns, in the order shared by getParams(5), the create bind and
		// readDataIntoObject.
		TABLE_FIELDS = "PLPCTREATMENTCHECKSCHEME_ID, FACTOR, PRODUCTLISTPERCUSTOMER_ID, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into PLPCTREATMENTCHECKSCHEME (" + TABLE_FIELDS + ") values (" + getParams(5) + ")";
		LOAD = "select " + TABLE_FIELDS + " from PLPCTREATMENTCHECKSCHEME where PLPCTREATMENTCHECKSCHEME_ID = ?";
		STORE = "update PLPCTREATMENTCHECKSCHEME set FACTOR = ?, PRODUCTLISTPERCUSTOMER_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PLPCTREATMENTCHECKSCHEME_ID = ?";
		REMOVE = "delete from PLPCTREATMENTCHECKSCHEME where PLPCTREATMENTCHECKSCHEME_ID = ?";
		TABLENAME = "PLPCTREATMENTCHECKSCHEME";
	}

	@Override
	public long create(PreparedStatement stmt, PLPCTreatmentCheckScheme obj, long sysUserID) throws Exception {
		// The generated ID is set on the object before binding, so both obj and the return value
		// carry it.
		obj.setID(getTableNextID(Transaction.getConnection(), "PLPCTREATMENTCHECKSCHEME"));
		BillingSql.bind(stmt, obj.getID(), obj.getFactor(), PDRowSupport.id(obj.getProductListPerCustomer()), sysUserID, PDRowSupport.now());
		stmt.execute();
		return obj.getID();
	}

	@Override
	public void store(PreparedStatement stmt, PLPCTreatmentCheckScheme obj, long sysUserID) throws Exception {
		// The ID is bound last to match the where clause of STORE.
		BillingSql.bind(stmt, obj.getFactor(), PDRowSupport.id(obj.getProductListPerCustomer()), sysUserID, PDRowSupport.now(), obj.getID());
		// Zero updated rows means the ID is unknown, which is reported as an SQLException with
		// code 1403.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, PLPCTreatmentCheckScheme obj) throws Exception {
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			if (!rs.next())
				throw new SQLException("", "", 1403);
			readDataIntoObject(rs, obj, 1);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, PLPCTreatmentCheckScheme obj, int idx) throws SQLException {
		obj.setID(rs.getLong(idx++));
		// getDouble returns 0.0 for a NULL FACTOR.
		obj.setFactor(rs.getDouble(idx++));
		obj.setProductListPerCustomer(PDRowSupport.ref(rs, idx++, ProductListPerCustomer::new));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	@Override
	public long getUnique(PLPCTreatmentCheckScheme po) throws ServerArchipelException {
		// The lookup uses PRODUCTLISTPERCUSTOMER_ID alone, so that column is what makes a row
		// unique here.
		long id = BillingSql.longValue("select PLPCTREATMENTCHECKSCHEME_ID from PLPCTREATMENTCHECKSCHEME where PRODUCTLISTPERCUSTOMER_ID = ?",
				PDRowSupport.id(po.getProductListPerCustomer()));
		// Example: a match with ID 42 returns 42, while no match or any non-positive value returns
		// -1.
		return id > 0 ? id : -1;
	}
}
