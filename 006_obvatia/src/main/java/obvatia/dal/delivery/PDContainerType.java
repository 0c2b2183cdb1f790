/*
 * Reads and writes CONTAINERTYPE rows as ContainerType objects, together with their descriptions
 * held through DescriptionObjectPDHelper. Rows go through readRow and bindRow in COLUMNS order,
 * with the two flags stored as "Y" or "N". Every read then loads the descriptions for the row's
 * ID, and every create or store writes them after the main row. postConstruct binds the helper to
 * its description table once the bean is built.
 */
package obvatia.dal.delivery;

import obvatia.bl.delivery.ContainerType;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import jakarta.annotation.PostConstruct;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class PDContainerType extends PersistenceDelegate<ContainerType> {

	private static final String COLUMNS = "DEFAULTTARAWEIGHT, ACTIVE, CODE, MAXTHEORETICALWEIGHT, DISINFECTBEFOREDELIVERY, SYSTEMUSER_ID, TIMESTAMP";

	private final DescriptionObjectPDHelper pdDescriptionObject;

	@Autowired
	public PDContainerType(DescriptionObjectPDHelper pdDescriptionObject) {
		this.pdDescriptionObject = pdDescriptionObject;
		// getParams(8) covers CONTAINERTYPE_ID plus the seven names in COLUMNS. STORE repeats
		// those names by hand with the key last, so all three must change together.
		CREATE = "insert into CONTAINERTYPE (CONTAINERTYPE_ID, " + COLUMNS + ") values (" + getParams(8) + ")";
		STORE = "update CONTAINERTYPE set DEFAULTTARAWEIGHT = ?, ACTIVE = ?, CODE = ?, MAXTHEORETICALWEIGHT = ?, DISINFECTBEFOREDELIVERY = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTAINERTYPE_ID = ?";
		LOAD = "select " + COLUMNS + " from CONTAINERTYPE where CONTAINERTYPE_ID = ?";
		REMOVE = "delete from CONTAINERTYPE where CONTAINERTYPE_ID = ?";
	}

	@PostConstruct
	public void postConstruct() {
		// Runs once after injection, so the helper knows its description table before the
		// repository serves any call.
		pdDescriptionObject.initialize("CONTAINERTYPE_DESC");
	}

	@Override
	public ArrayList<ContainerType> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<ContainerType> list = new ArrayList<>();
		try {
			String sqlStatement = "select CONTAINERTYPE_ID, " + COLUMNS + " from CONTAINERTYPE where 0 = 0";
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement += " and " + sqlWhere;
			}
			stmt = con.prepareStatement(sqlStatement + " order by CONTAINERTYPE_ID");
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				ContainerType obj = new ContainerType(rs.getLong(1));
				readRow(rs, obj, 2);
				// Each row costs one more description lookup, so a large collection issues one
				// extra query per container type.
				obj.setAllDescriptions(pdDescriptionObject.loadDescriptions(obj.getID()));
				list.add(obj);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		if ("id".equals(property)) {
			return "CONTAINERTYPE_ID";
		}
		// "customer.id" and the like name the reference column CUSTOMER_ID
		return property.endsWith(".id") ? property.substring(0, property.length() - 3).toUpperCase() + "_ID" : property.toUpperCase();
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ContainerType obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			readRow(rs, obj, 1);
			obj.setAllDescriptions(pdDescriptionObject.loadDescriptions(obj.getID()));
		} finally {
			DbUtils.close(rs);
		}
	}

	/** Reads the columns of COLUMNS in their order, starting at idx. */
	int readRow(ResultSet rs, ContainerType obj, int idx) throws SQLException {
		obj.setDefaultTareWeight(rs.getDouble(idx++));
		// Only the exact string "Y" reads as true; "N", any other value and NULL read as false.
		obj.setActive("Y".equals(rs.getString(idx++)));
		obj.setCode(rs.getString(idx++));
		obj.setMaxTheoreticalWeight(rs.getDouble(idx++));
		obj.setDisinfectBeforeDelivery("Y".equals(rs.getString(idx++)));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/**
	 * Writes the seven columns in COLUMNS order and returns the next index; from 1 it returns 8,
	 * where store binds the key. SYSTEMUSER_ID and TIMESTAMP come from the caller and the clock,
	 * not from obj.
	 */
	private int bindRow(PreparedStatement stmt, ContainerType obj, long sysUserID, int idx) throws SQLException {
		stmt.setDouble(idx++, obj.getDefaultTareWeight());
		stmt.setString(idx++, obj.getActive() ? "Y" : "N");
		stmt.setString(idx++, obj.getCode());
		stmt.setDouble(idx++, obj.getMaxTheoreticalWeight());
		stmt.setString(idx++, obj.isDisinfectBeforeDelivery() ? "Y" : "N");
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public long create(PreparedStatement stmt, ContainerType obj, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "CONTAINERTYPE");
		stmt.setLong(1, id);
		bindRow(stmt, obj, sysUserID, 2);
		stmt.executeUpdate();
		// Descriptions are stored under the new ID after the insert, so they refer to the row just
		// written.
		pdDescriptionObject.storeDescriptions(id, sysUserID, obj.getAllDescriptions());
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, ContainerType obj, long sysUserID) throws Exception {
		int idx = bindRow(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		// A missing row throws the 1403 SQLException before the descriptions are written, so a
		// failed store leaves them untouched.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
		pdDescriptionObject.storeDescriptions(obj.getID(), sysUserID, obj.getAllDescriptions());
	}
}
