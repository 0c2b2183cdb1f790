/*
 * Persists return-rent records of unique items in UNIQUEITEMRETURNRENT through the
 * PersistenceDelegate base, which uses the CREATE, STORE, LOAD and REMOVE statements set in the
 * constructor. readRow and bindRow follow the column order of COLUMNS, so loadInfo, getCollection,
 * create and store all rely on that one list, and every link object is stored as its ID alone.
 * getCollection builds its optional filter from SelectionCriteria through getDBColumnByProperty
 * and binds it with doBindVariables. create draws a fresh ID for each row, while store rewrites
 * every column and fails when no row matched.
 */
package obvatia.dal.scan;

import obvatia.bl.customer.CustomerLink;
import obvatia.bl.garment.WearerEmploymentLink;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.UniqueItemLink;
import obvatia.bl.scan.UniqueItemReturnRent;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import org.springframework.stereotype.Repository;

@Repository
public class PDUniqueItemReturnRent extends PersistenceDelegate<UniqueItemReturnRent> {

	/**
	 * The order must match readRow, bindRow and the STORE set list. There are thirteen columns, so
	 * CREATE needs fourteen placeholders once the ID is added.
	 */
	private static final String COLUMNS = "CUSTOMER_LINK_ID, ENDDATERETURNRENT, FINISHINGMETHOD_ID, OUTOFCIRCDATE, PRODUCT_LINK_ID, RENTWEEK, RENTYEAR, RETURNRENTTYPE, SIZEDEFINITION_LINK_ID, UNIQUEITEM_LINK_ID, WEAREREMPLOYMENT_LINK_ID, SYSTEMUSER_ID, TIMESTAMP";

	public PDUniqueItemReturnRent() {
		CREATE = "insert into UNIQUEITEMRETURNRENT (UNIQUEITEMRETURNRENT_ID, " + COLUMNS + ") values (" + getParams(14) + ")";
		STORE = "update UNIQUEITEMRETURNRENT set CUSTOMER_LINK_ID = ?, ENDDATERETURNRENT = ?, FINISHINGMETHOD_ID = ?, OUTOFCIRCDATE = ?, PRODUCT_LINK_ID = ?, RENTWEEK = ?, RENTYEAR = ?, RETURNRENTTYPE = ?, SIZEDEFINITION_LINK_ID = ?, UNIQUEITEM_LINK_ID = ?, WEAREREMPLOYMENT_LINK_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where UNIQUEITEMRETURNRENT_ID = ?";
		LOAD = "select " + COLUMNS + " from UNIQUEITEMRETURNRENT where UNIQUEITEMRETURNRENT_ID = ?";
		REMOVE = "delete from UNIQUEITEMRETURNRENT where UNIQUEITEMRETURNRENT_ID = ?";
	}

	@Override
	public ArrayList<UniqueItemReturnRent> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<UniqueItemReturnRent> list = new ArrayList<>();
		try {
			// "0 = 0" lets the optional filter always be appended with " and ".
			String sqlStatement = "select UNIQUEITEMRETURNRENT_ID, " + COLUMNS + " from UNIQUEITEMRETURNRENT where 0 = 0";
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement += " and " + sqlWhere;
			}
			stmt = con.prepareStatement(sqlStatement + " order by UNIQUEITEMRETURNRENT_ID");
			// Variables are bound only when a filter was added; otherwise the statement has no
			// placeholders.
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				UniqueItemReturnRent obj = new UniqueItemReturnRent(rs.getLong(1));
				readRow(rs, obj, 2);
				list.add(obj);
			}
		} catch (Exception e) {
			// Any failure, SQL or otherwise, is passed to ExceptionHandlerServer.handle.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Only the bare "id" maps to the primary key. Other plain properties are just upper-cased,
		// so "rentWeek" becomes RENTWEEK.
		if ("id".equals(property)) {
			return "UNIQUEITEMRETURNRENT_ID";
		}
		// "customer.id" and the like name the reference column CUSTOMER_ID
		return property.endsWith(".id") ? property.substring(0, property.length() - 3).toUpperCase() + "_ID" : property.toUpperCase();
	}

	@Override
	public void loadInfo(PreparedStatement stmt, UniqueItemReturnRent obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			// A missing row raises an SQLException with error code 1403 instead of leaving obj
			// unchanged.
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// Reading starts at 1 because LOAD selects no ID column; getCollection starts at 2,
			// after the ID.
			readRow(rs, obj, 1);
		} finally {
			DbUtils.close(rs);
		}
	}

	/** Reads the columns of COLUMNS in their order, starting at idx. */
	int readRow(ResultSet rs, UniqueItemReturnRent obj, int idx) throws SQLException {
		// getLong returns 0 for SQL NULL, so an empty reference column still yields a link object,
		// wrapping ID 0.
		obj.setCustomerLink(new CustomerLink(rs.getLong(idx++)));
		obj.setEndDateReturnRent(rs.getDate(idx++));
		obj.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
		obj.setOutofcircDate(rs.getDate(idx++));
		obj.setProduct(new Product(rs.getLong(idx++)));
		obj.setRentWeek(rs.getInt(idx++));
		obj.setRentYear(rs.getInt(idx++));
		obj.setReturnRentType(rs.getInt(idx++));
		obj.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
		obj.setUniqueItemLink(new UniqueItemLink(rs.getLong(idx++)));
		obj.setWearerEmploymentLink(new WearerEmploymentLink(rs.getLong(idx++)));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		// Returns the next unread position; starting at 1, that is 14.
		return idx;
	}

	/**
	 * Binds the thirteen COLUMNS values from idx onward and returns the position after the last
	 * one, so callers can bind a trailing key there.
	 */
	private int bindRow(PreparedStatement stmt, UniqueItemReturnRent obj, long sysUserID, int idx) throws SQLException {
		// A null link binds SQL NULL typed as NUMERIC.
		stmt.setObject(idx++, obj.getCustomerLink() != null ? (Object) obj.getCustomerLink().getID() : null, Types.NUMERIC);
		stmt.setDate(idx++, obj.getEndDateReturnRent());
		stmt.setObject(idx++, obj.getFinishingMethod() != null ? (Object) obj.getFinishingMethod().getID() : null, Types.NUMERIC);
		stmt.setDate(idx++, obj.getOutofcircDate());
		stmt.setObject(idx++, obj.getProduct() != null ? (Object) obj.getProduct().getID() : null, Types.NUMERIC);
		stmt.setInt(idx++, obj.getRentWeek());
		stmt.setInt(idx++, obj.getRentYear());
		stmt.setInt(idx++, obj.getReturnRentType());
		stmt.setObject(idx++, obj.getSizeDefinition() != null ? (Object) obj.getSizeDefinition().getID() : null, Types.NUMERIC);
		stmt.setObject(idx++, obj.getUniqueItemLink() != null ? (Object) obj.getUniqueItemLink().getID() : null, Types.NUMERIC);
		stmt.setObject(idx++, obj.getWearerEmploymentLink() != null ? (Object) obj.getWearerEmploymentLink().getID() : null, Types.NUMERIC);
		stmt.setLong(idx++, sysUserID);
		// The stored timestamp is the current time, not obj's timestamp.
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public long create(PreparedStatement stmt, UniqueItemReturnRent obj, long sysUserID) throws Exception {
		// A fresh ID is drawn before the insert; it fills position 1 and the columns follow from
		// 2.
		long id = getTableNextID(Transaction.getConnection(), "UNIQUEITEMRETURNRENT");
		stmt.setLong(1, id);
		bindRow(stmt, obj, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, UniqueItemReturnRent obj, long sysUserID) throws Exception {
		// bindRow fills positions 1 to 13 and returns 14, the position of the where-clause ID.
		int idx = bindRow(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		// Zero updated rows raises an SQLException with error code 1403.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}
}
