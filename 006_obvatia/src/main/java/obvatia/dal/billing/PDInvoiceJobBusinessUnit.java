package obvatia.dal.billing;

import obvatia.bl.billing.InvoiceJob;
import obvatia.bl.billing.InvoiceJobBusinessUnit;
import obvatia.bl.plant.BusinessUnit;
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

import org.springframework.stereotype.Repository;

@Repository
public class PDInvoiceJobBusinessUnit extends PersistenceDelegate<InvoiceJobBusinessUnit> {

	public PDInvoiceJobBusinessUnit() {
		TABLE_FIELDS = "INVOICEJOBBUSINESSUNIT_ID, INVOICEJOB_ID, BUSINESSUNIT_ID, EMAILADDRESS, GENERATIONRUN, SIMULATIONRUN, SYSTEMUSER_ID, TIMESTAMP";
		TABLENAME = "INVOICEJOBBUSINESSUNIT";
		TABLENAME_ID = "INVOICEJOBBUSINESSUNIT_ID";
		LOAD = "select " + TABLE_FIELDS + " from INVOICEJOBBUSINESSUNIT where INVOICEJOBBUSINESSUNIT_ID = ?";
		CREATE = "insert into INVOICEJOBBUSINESSUNIT (" + TABLE_FIELDS + ") values (" + getParams(8) + ")";
		STORE = "update INVOICEJOBBUSINESSUNIT set INVOICEJOB_ID = ?, BUSINESSUNIT_ID = ?, EMAILADDRESS = ?, GENERATIONRUN = ?, SIMULATIONRUN = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where INVOICEJOBBUSINESSUNIT_ID = ?";
		REMOVE = "delete from INVOICEJOBBUSINESSUNIT where INVOICEJOBBUSINESSUNIT_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from INVOICEJOBBUSINESSUNIT where INVOICEJOBBUSINESSUNIT_ID = ? for update";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, InvoiceJobBusinessUnit po) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, po.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			readDataIntoObject(rs, po, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, InvoiceJobBusinessUnit po, int idx, boolean loadAll) throws SQLException {
		return readDataIntoObject(rs, po, idx);
	}

	/** Reads the columns of TABLE_FIELDS that follow the ID, starting at idx. */
	@Override
	public int readDataIntoObject(ResultSet rs, InvoiceJobBusinessUnit po, int idx) throws SQLException {
		long invoiceJobID = rs.getLong(idx++);
		po.setInvoiceJob(rs.wasNull() ? null : new InvoiceJob(invoiceJobID));
		long businessUnitID = rs.getLong(idx++);
		po.setBusinessUnit(rs.wasNull() ? null : new BusinessUnit(businessUnitID));
		po.setEmailAddress(rs.getString(idx++));
		po.setGenerationRun("Y".equals(rs.getString(idx++)));
		po.setSimulationRun("Y".equals(rs.getString(idx++)));
		po.setSystemUserID(rs.getLong(idx++));
		po.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/** Binds CREATE (new ID first) or STORE (ID last, for the WHERE clause) in TABLE_FIELDS order. */
	private long createOrStore(PreparedStatement stmt, InvoiceJobBusinessUnit po, long sysUserID, boolean createOperation) throws Exception {
		int idx = 1;
		long id = 0;
		if (createOperation) {
			id = getTableNextID(Transaction.getConnection(), "INVOICEJOBBUSINESSUNIT");
			po.setID(id);
			stmt.setLong(idx++, id);
		}
		if (po.getInvoiceJob() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, po.getInvoiceJob().getID());
		}
		if (po.getBusinessUnit() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, po.getBusinessUnit().getID());
		}
		stmt.setString(idx++, po.getEmailAddress());
		stmt.setString(idx++, po.isGenerationRun() ? "Y" : "N");
		stmt.setString(idx++, po.isSimulationRun() ? "Y" : "N");
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		if (!createOperation) {
			stmt.setLong(idx++, po.getID());
		}
		int rows = stmt.executeUpdate();
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", 1403);
		}
		return id;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		switch (property) {
		case "businessUnit":
			return "BUSINESSUNIT_ID";
		case "emailAddress":
			return "EMAILADDRESS";
		case "generationRun":
			return "GENERATIONRUN";
		case "simulationRun":
			return "SIMULATIONRUN";
		case "invoiceJob":
			return "INVOICEJOB_ID";
		default:
			return null;
		}
	}

	@Override
	public ArrayList<InvoiceJobBusinessUnit> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = getSQLWhere(sc);
		String sql = "select " + TABLE_FIELDS + " from INVOICEJOBBUSINESSUNIT" + (where == null ? "" : " where " + where) + " order by INVOICEJOBBUSINESSUNIT_ID";
		ArrayList<InvoiceJobBusinessUnit> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			if (where != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				InvoiceJobBusinessUnit po = new InvoiceJobBusinessUnit(rs.getLong(1));
				readDataIntoObject(rs, po, 2);
				result.add(po);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	@Override
	public long create(PreparedStatement stmt, InvoiceJobBusinessUnit po, long sysUserID) throws Exception {
		return createOrStore(stmt, po, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, InvoiceJobBusinessUnit po, long sysUserID) throws Exception {
		createOrStore(stmt, po, sysUserID, false);
	}
}
