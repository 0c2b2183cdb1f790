/*
 * Persists the definitions that sort batches are built from in SORTBATCHDEFINITION. Each holds a
 * batch number, color, day, plant, description and the bypass-sorting and shared-buffer-rail
 * flags. Rows move through the generic delegate statements, with readRow and bindRow mapping
 * columns in the order of COLUMNS. Two direct queries sit beside them: a check whether any
 * definition exists, and a renumbering of a definition's detail rows in SORTBATCHDEFINITIONDETAIL.
 */
package obvatia.dal.delivery;

import obvatia.bl.customer.Day;
import obvatia.bl.delivery.SortBatchDefinition;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.Color;
import obvatia.dal.DbUtils;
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
import org.springframework.stereotype.Repository;
import obvatia.dal.billing.BillingSql;
import java.util.List;

@Repository
public class PDSortBatchDefinition extends PersistenceDelegate<SortBatchDefinition> {

	/**
	 * Nine columns plus the ID give CREATE its ten placeholders; STORE, readRow and bindRow list
	 * them in this same order.
	 */
	private static final String COLUMNS = "BATCHNUMBER, COLOR_ID, DAY_ID, DESCRIPTION, PLANT_ID, BYPASSSORTING, SHAREDBUFFERRAIL, SYSTEMUSER_ID, TIMESTAMP";

	public PDSortBatchDefinition() {
		CREATE = "insert into SORTBATCHDEFINITION (SORTBATCHDEFINITION_ID, " + COLUMNS + ") values (" + getParams(10) + ")";
		STORE = "update SORTBATCHDEFINITION set BATCHNUMBER = ?, COLOR_ID = ?, DAY_ID = ?, DESCRIPTION = ?, PLANT_ID = ?, BYPASSSORTING = ?, SHAREDBUFFERRAIL = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SORTBATCHDEFINITION_ID = ?";
		LOAD = "select " + COLUMNS + " from SORTBATCHDEFINITION where SORTBATCHDEFINITION_ID = ?";
		REMOVE = "delete from SORTBATCHDEFINITION where SORTBATCHDEFINITION_ID = ?";
	}

	@Override
	public ArrayList<SortBatchDefinition> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<SortBatchDefinition> list = new ArrayList<>();
		try {
			// The always-true "0 = 0" lets the criteria join with " and "; the ID is selected
			// first, ahead of COLUMNS.
			String sqlStatement = "select SORTBATCHDEFINITION_ID, " + COLUMNS + " from SORTBATCHDEFINITION where 0 = 0";
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement += " and " + sqlWhere;
			}
			stmt = con.prepareStatement(sqlStatement + " order by SORTBATCHDEFINITION_ID");
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				SortBatchDefinition obj = new SortBatchDefinition(rs.getLong(1));
				// Index 2 because column 1 holds SORTBATCHDEFINITION_ID.
				readRow(rs, obj, 2);
				list.add(obj);
			}
		} catch (Exception e) {
			// Errors are handed to ExceptionHandlerServer; if that returns, the list built so far
			// is what gets returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		if ("id".equals(property)) {
			return "SORTBATCHDEFINITION_ID";
		}
		// "customer.id" and the like name the reference column CUSTOMER_ID
		return property.endsWith(".id") ? property.substring(0, property.length() - 3).toUpperCase() + "_ID" : property.toUpperCase();
	}

	@Override
	public void loadInfo(PreparedStatement stmt, SortBatchDefinition obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// No row for the ID ends in an SQLException with vendor code 1403 before readRow
				// runs.
				throw new SQLException("", "", 1403);
			}
			readRow(rs, obj, 1);
		} finally {
			DbUtils.close(rs);
		}
	}

	/** Reads the columns of COLUMNS in their order, starting at idx. */
	int readRow(ResultSet rs, SortBatchDefinition obj, int idx) throws SQLException {
		// BATCHNUMBER is read as an int here, while SortBatch reads its own BATCHNUMBER as a long.
		obj.setBatchNumber(rs.getInt(idx++));
		// No wasNull check: a NULL COLOR_ID, DAY_ID or PLANT_ID still yields an object, with ID 0.
		obj.setColor(new Color(rs.getLong(idx++)));
		obj.setDay(new Day(rs.getLong(idx++)));
		obj.setDescription(rs.getString(idx++));
		obj.setPlant(new Plant(rs.getLong(idx++)));
		// Only "Y" counts as true; NULL or any other value is false.
		obj.setByPasssorting("Y".equals(rs.getString(idx++)));
		obj.setSharedBufferRail("Y".equals(rs.getString(idx++)));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	private int bindRow(PreparedStatement stmt, SortBatchDefinition obj, long sysUserID, int idx) throws SQLException {
		stmt.setInt(idx++, obj.getBatchNumber());
		// The Object cast lets the conditional produce a boxed ID or null, bound as NUMERIC so a
		// missing reference becomes SQL NULL.
		stmt.setObject(idx++, obj.getColor() != null ? (Object) obj.getColor().getID() : null, Types.NUMERIC);
		stmt.setObject(idx++, obj.getDay() != null ? (Object) obj.getDay().getID() : null, Types.NUMERIC);
		stmt.setString(idx++, obj.getDescription());
		stmt.setObject(idx++, obj.getPlant() != null ? (Object) obj.getPlant().getID() : null, Types.NUMERIC);
		stmt.setString(idx++, obj.isByPasssorting() ? "Y" : "N");
		stmt.setString(idx++, obj.isSharedBufferRail() ? "Y" : "N");
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public long create(PreparedStatement stmt, SortBatchDefinition obj, long sysUserID) throws Exception {
		// The new row's ID comes from getTableNextID, not from the object, and is returned for the
		// caller to use.
		long id = getTableNextID(Transaction.getConnection(), "SORTBATCHDEFINITION");
		stmt.setLong(1, id);
		bindRow(stmt, obj, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, SortBatchDefinition obj, long sysUserID) throws Exception {
		// Parameters 1 to 9 are the columns; the ID goes to 10 in the where clause.
		int idx = bindRow(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		// Zero updated rows means the ID is absent, reported with vendor code 1403.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	public boolean existsSortBatchDefinitions() throws ServerArchipelException {
		// True as soon as the table holds any row at all, with no filter on plant or day.
		return BillingSql.exists("select 1 from SORTBATCHDEFINITION");
	}

	/** Renumbers the detail records of the definition 1, 2, 3 ... in their present order. */
	public void autoOrderSequenceNumberOnSortBatchDefinitionDetailRecordsForSortBatch(long sortBatchDefinitionID) throws ServerArchipelException {
		// Ordering by SEQUENCENUMBER and then by ID gives a fixed order even when numbers repeat.
		// Numbers 5, 5 and 9 become 1, 2 and 3, with the tie settled lower ID first.
		List<Long> details = BillingSql.list("select SORTBATCHDEFINITIONDETAIL_ID from SORTBATCHDEFINITIONDETAIL where SORTBATCHDEFINITION_ID = ? order by SEQUENCENUMBER, SORTBATCHDEFINITIONDETAIL_ID",
				rs -> rs.getLong(1), sortBatchDefinitionID);
		int sequence = 1;
		for (Long id : details) {
			// One update per detail; only SEQUENCENUMBER changes, while SYSTEMUSER_ID and
			// TIMESTAMP stay as they were.
			BillingSql.update("update SORTBATCHDEFINITIONDETAIL set SEQUENCENUMBER = ? where SORTBATCHDEFINITIONDETAIL_ID = ?", sequence++, id);
		}
	}
}
