/*
 * Keeps which invoice line types each plant uses, and in what sequence, in PLANTINVOICELINETYPE,
 * and serves that setup to invoicing. The constructor sets the SQL strings the PersistenceDelegate
 * base runs, and loadInfo, create and store go through readDataIntoObject and createOrStore, both
 * following TABLE_FIELDS, where PLANT_ID comes last. getCollection and getPlantInvoiceLineTypes
 * return rows with their InvoiceLineType loaded by genericLoadInfo. The type-number lookups join
 * INVOICELINETYPE on its TYPE column. Two of them take the plant from the current session's
 * business unit, so they need a session with one set.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.billing.PlantInvoiceLineType;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository
public class PDPlantInvoiceLineType extends PersistenceDelegate<PlantInvoiceLineType> {

	public PDPlantInvoiceLineType() {
		// PLANT_ID sits after TIMESTAMP, so reading and binding both handle the plant last; moving
		// it here means moving it in both.
		TABLE_FIELDS = "PLANTINVOICELINETYPE_ID, INVOICELINETYPE_ID, SEQUENCENUMBER, SYSTEMUSER_ID, TIMESTAMP, PLANT_ID";
		TABLENAME = "PLANTINVOICELINETYPE";
		TABLENAME_ID = "PLANTINVOICELINETYPE_ID";
		LOAD = "select " + TABLE_FIELDS + " from PLANTINVOICELINETYPE where PLANTINVOICELINETYPE_ID = ?";
		CREATE = "insert into PLANTINVOICELINETYPE (" + TABLE_FIELDS + ") values (" + getParams(6) + ")";
		STORE = "update PLANTINVOICELINETYPE set INVOICELINETYPE_ID = ?, SEQUENCENUMBER = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?, PLANT_ID = ? where PLANTINVOICELINETYPE_ID = ?";
		REMOVE = "delete from PLANTINVOICELINETYPE where PLANTINVOICELINETYPE_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from PLANTINVOICELINETYPE where PLANTINVOICELINETYPE_ID = ? for update";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, PlantInvoiceLineType po) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, po.getID());
			rs = stmt.executeQuery();
			// A missing row is raised as an SQLException with vendor code 1403.
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			readDataIntoObject(rs, po, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, PlantInvoiceLineType po, int idx, boolean loadAll) throws SQLException {
		// loadAll is ignored; both overloads read the same five columns.
		return readDataIntoObject(rs, po, idx);
	}

	/** Reads the columns of TABLE_FIELDS that follow the ID, starting at idx. */
	@Override
	public int readDataIntoObject(ResultSet rs, PlantInvoiceLineType po, int idx) throws SQLException {
		// wasNull is read right after each getLong, so a NULL link becomes null rather than an ID
		// of 0.
		long invoiceLineTypeID = rs.getLong(idx++);
		po.setInvoiceLineType(rs.wasNull() ? null : new InvoiceLineType(invoiceLineTypeID));
		po.setSequenceNumber(rs.getInt(idx++));
		po.setSystemUserID(rs.getLong(idx++));
		po.setTimestamp(rs.getTimestamp(idx++));
		long plantID = rs.getLong(idx++);
		po.setPlant(rs.wasNull() ? null : new Plant(plantID));
		// Starting at 2 this reads five columns and returns 7.
		return idx;
	}

	/** Binds CREATE (new ID first) or STORE (ID last, for the WHERE clause) in TABLE_FIELDS order. */
	private long createOrStore(PreparedStatement stmt, PlantInvoiceLineType po, long sysUserID, boolean createOperation) throws Exception {
		int idx = 1;
		long id = 0;
		// Create binds ID 1, line type 2, sequence 3, user 4, timestamp 5 and plant 6; store binds
		// line type 1 through plant 5 and the ID at 6.
		if (createOperation) {
			id = getTableNextID(Transaction.getConnection(), "PLANTINVOICELINETYPE");
			po.setID(id);
			stmt.setLong(idx++, id);
		}
		if (po.getInvoiceLineType() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, po.getInvoiceLineType().getID());
		}
		stmt.setInt(idx++, po.getSequenceNumber());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		// The plant is bound after the timestamp to match its place in TABLE_FIELDS and STORE.
		if (po.getPlant() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, po.getPlant().getID());
		}
		if (!createOperation) {
			stmt.setLong(idx++, po.getID());
		}
		int rows = stmt.executeUpdate();
		// An update that changes no row fails with vendor code 1403.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", 1403);
		}
		return id;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Other names, the ID, user and timestamp among them, map to null.
		switch (property) {
		case "invoiceLineType":
			return "INVOICELINETYPE_ID";
		case "sequenceNumber":
			return "SEQUENCENUMBER";
		case "plant":
			return "PLANT_ID";
		default:
			return null;
		}
	}

	@Override
	public ArrayList<PlantInvoiceLineType> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = getSQLWhere(sc);
		// With no criteria there is no where clause and the rows of every plant come back;
		// ordering by ID keeps the result order fixed.
		String sql = "select " + TABLE_FIELDS + " from PLANTINVOICELINETYPE" + (where == null ? "" : " where " + where) + " order by PLANTINVOICELINETYPE_ID";
		ArrayList<PlantInvoiceLineType> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			// Variables are bound only when getSQLWhere produced a clause, since otherwise the
			// statement has no placeholders.
			if (where != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				PlantInvoiceLineType po = new PlantInvoiceLineType(rs.getLong(1));
				readDataIntoObject(rs, po, 2);
				if (po.getInvoiceLineType() != null) {
					// Each row's line type is loaded on its own while the result set is still
					// open, one extra load per row that has a type.
					genericLoadInfo(po.getInvoiceLineType());
				}
				result.add(po);
			}
		} catch (Exception e) {
			// Failures are passed to ExceptionHandlerServer.handle, and the result set and
			// statement are closed in finally either way.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	@Override
	public long create(PreparedStatement stmt, PlantInvoiceLineType po, long sysUserID) throws Exception {
		return createOrStore(stmt, po, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, PlantInvoiceLineType po, long sysUserID) throws Exception {
		createOrStore(stmt, po, sysUserID, false);
	}

	/** @return whether the session's plant uses the line type with that type number */
	public boolean isInvoiceLineTypeDefinedPerPlant(int type) throws ServerArchipelException {
		// The plant comes from the session's current business unit; the result is true as soon as
		// one row of that type exists for it.
		return BillingSql.exists("select 1 from PLANTINVOICELINETYPE P join INVOICELINETYPE T on T.INVOICELINETYPE_ID = P.INVOICELINETYPE_ID "
				+ "where P.PLANT_ID = ? and T.TYPE = ?", getSession().getCurrentBusinessUnit().getPlant().getID(), type);
	}

	/** @return the sequence number of the line type with that type number on the session plant's invoices, 0 when not used */
	public int getPlantInvoiceLineTypeSequence(int type) throws ServerArchipelException {
		return (int) BillingSql.longValue("select P.SEQUENCENUMBER from PLANTINVOICELINETYPE P join INVOICELINETYPE T on T.INVOICELINETYPE_ID = P.INVOICELINETYPE_ID "
				+ "where P.PLANT_ID = ? and T.TYPE = ?", getSession().getCurrentBusinessUnit().getPlant().getID(), type);
	}

	/** @return the line types used on the plant's invoices, each with its line type loaded, in sequence order */
	public ArrayList<PlantInvoiceLineType> getPlantInvoiceLineTypes(long plantID) throws ServerArchipelException {
		// Rows come back in SEQUENCENUMBER order, the order the plant's line types are meant to
		// appear.
		ArrayList<PlantInvoiceLineType> types = BillingSql.list("select " + TABLE_FIELDS + " from PLANTINVOICELINETYPE where PLANT_ID = ? order by SEQUENCENUMBER",
				rs -> {
					PlantInvoiceLineType type = new PlantInvoiceLineType(rs.getLong(1));
					readDataIntoObject(rs, type, 2);
					return type;
				}, plantID);
		// Line types are loaded in a second pass after the list is read, one genericLoadInfo per
		// row that has a type.
		for (PlantInvoiceLineType type : types) {
			if (type.getInvoiceLineType() != null) {
				genericLoadInfo(type.getInvoiceLineType());
			}
		}
		return types;
	}

	/** @return per line type number of the plant the message printed when its prices were increased, where one is set */
	public Map<Integer, String> getPriceIncreaseMessages(long plantID) throws ServerArchipelException {
		Map<Integer, String> messages = new HashMap<>();
		// BillingSql.list only walks the rows here: its returned list is dropped, and the row
		// lambda fills the map. If two rows of the plant share a type number, the one read last
		// wins, and the query sets no order.
		BillingSql.list("select T.TYPE, P.PRICEINCREASEMESSAGE from PLANTINVOICELINETYPE P join INVOICELINETYPE T on T.INVOICELINETYPE_ID = P.INVOICELINETYPE_ID "
				+ "where P.PLANT_ID = ? and P.PRICEINCREASEMESSAGE is not null", rs -> messages.put(rs.getInt(1), rs.getString(2)), plantID);
		return messages;
	}
}
