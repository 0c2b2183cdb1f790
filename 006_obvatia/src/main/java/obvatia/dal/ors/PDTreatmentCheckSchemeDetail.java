/*
 * Maps TREATMENTCHECKSCHEMEDETAIL rows to objects. Each row holds a check percentage, a flag, a
 * treatment type and a range of wash counts. create, store and loadInfo bind or read columns in
 * TABLE_FIELDS order through readDataIntoObject. getCollection reads all rows, or only those
 * matching SelectionCriteria, ordered by ID.
 */
package obvatia.dal.ors;

import obvatia.bl.garment.Flag;
import obvatia.bl.ors.TreatmentCheckSchemeDetail;
import obvatia.bl.product.TreatmentType;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.garment.PDRowSupport;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDTreatmentCheckSchemeDetail extends PersistenceDelegate<TreatmentCheckSchemeDetail> {

	public PDTreatmentCheckSchemeDetail() {
		// There are eight columns. getParams(8), the create bind and readDataIntoObject must all
		// keep this order.
		TABLE_FIELDS = "TREATMENTCHECKSCHEMEDETAIL_ID, CHECKPERCENTAGE, FLAG_ID, TREATMENTTYPE_ID, FROMNUMBEROFWASHES, TONUMBEROFWASHES, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into TREATMENTCHECKSCHEMEDETAIL (" + TABLE_FIELDS + ") values (" + getParams(8) + ")";
		LOAD = "select " + TABLE_FIELDS + " from TREATMENTCHECKSCHEMEDETAIL where TREATMENTCHECKSCHEMEDETAIL_ID = ?";
		STORE = "update TREATMENTCHECKSCHEMEDETAIL set CHECKPERCENTAGE = ?, FLAG_ID = ?, TREATMENTTYPE_ID = ?, FROMNUMBEROFWASHES = ?, TONUMBEROFWASHES = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where TREATMENTCHECKSCHEMEDETAIL_ID = ?";
		REMOVE = "delete from TREATMENTCHECKSCHEMEDETAIL where TREATMENTCHECKSCHEMEDETAIL_ID = ?";
		TABLENAME = "TREATMENTCHECKSCHEMEDETAIL";
	}

	@Override
	public long create(PreparedStatement stmt, TreatmentCheckSchemeDetail obj, long sysUserID) throws Exception {
		// The generated ID is set on the object before binding, so both obj and the return value
		// carry it.
		obj.setID(getTableNextID(Transaction.getConnection(), "TREATMENTCHECKSCHEMEDETAIL"));
		BillingSql.bind(stmt, obj.getID(), obj.getCheckPercentage(), PDRowSupport.id(obj.getFlag()), PDRowSupport.id(obj.getTreatmentType()), obj.getFromNumberOfWashes(), obj.getToNumberOfWashes(), sysUserID, PDRowSupport.now());
		stmt.execute();
		return obj.getID();
	}

	@Override
	public void store(PreparedStatement stmt, TreatmentCheckSchemeDetail obj, long sysUserID) throws Exception {
		// The ID comes last to match the where clause of STORE.
		BillingSql.bind(stmt, obj.getCheckPercentage(), PDRowSupport.id(obj.getFlag()), PDRowSupport.id(obj.getTreatmentType()), obj.getFromNumberOfWashes(), obj.getToNumberOfWashes(), sysUserID, PDRowSupport.now(), obj.getID());
		// No updated row, meaning an unknown ID, becomes an SQLException with code 1403.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, TreatmentCheckSchemeDetail obj) throws Exception {
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			// Only the first row is read, and an unknown ID raises the same 1403 SQLException.
			if (!rs.next())
				throw new SQLException("", "", 1403);
			readDataIntoObject(rs, obj, 1);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, TreatmentCheckSchemeDetail obj, int idx) throws SQLException {
		obj.setID(rs.getLong(idx++));
		// getInt returns 0 for NULL, so a missing percentage or wash bound reaches the object as
		// 0.
		obj.setCheckPercentage(rs.getInt(idx++));
		obj.setFlag(PDRowSupport.ref(rs, idx++, Flag::new));
		obj.setTreatmentType(PDRowSupport.ref(rs, idx++, TreatmentType::new));
		// The from and to wash counts are copied as stored. Nothing here checks that from is at
		// most to.
		obj.setFromNumberOfWashes(rs.getInt(idx++));
		obj.setToNumberOfWashes(rs.getInt(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	@Override
	public ArrayList<TreatmentCheckSchemeDetail> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// Null criteria, or a null clause from getSQLWhere, select every row.
		String where = sc == null ? null : getSQLWhere(sc);
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ArrayList<TreatmentCheckSchemeDetail> list = new ArrayList<>();
		try {
			// Ordering by ID keeps the result order stable between calls.
			stmt = con.prepareStatement("select " + TABLE_FIELDS + " from TREATMENTCHECKSCHEMEDETAIL" + (where == null ? "" : " where " + where) + " order by TREATMENTCHECKSCHEMEDETAIL_ID");
			// Variables are bound only when there is a where clause to hold placeholders.
			if (where != null)
				doBindVariables(stmt, sc);
			try (ResultSet rs = stmt.executeQuery()) {
				while (rs.next()) {
					TreatmentCheckSchemeDetail obj = new TreatmentCheckSchemeDetail();
					readDataIntoObject(rs, obj, 1);
					list.add(obj);
				}
			}
		} catch (Exception e) {
			// If ExceptionHandlerServer.handle returns, the list returned holds the rows read
			// before the failure.
			ExceptionHandlerServer.handle(e);
		} finally {
			// The statement is closed whether or not the query succeeded.
			DbUtils.close(stmt);
		}
		return list;
	}
}
