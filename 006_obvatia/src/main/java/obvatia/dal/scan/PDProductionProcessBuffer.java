/*
 * Maps PRODUCTIONPROCESSBUFFER rows, each a code plus audit user and timestamp, to
 * ProductionProcessBuffer objects for the inherited create, store, load and remove statements.
 * readRow and bindRow share the order of COLUMNS. Two lookups run through BillingSql and return
 * objects holding only ID and code. One finds the workstations that feed a buffer through
 * PRODUCTIONPROCESSBUFFERFEED; the other finds a plant's buffers, narrowed by a monitor filter.
 */
package obvatia.dal.scan;

import obvatia.bl.scan.ProductionProcessBuffer;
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
import obvatia.bl.applicationaccess.Workstation;
import obvatia.dal.billing.BillingSql;
import java.util.List;
import obvatia.dto.uhf.FilterOptionsMonitorSelectionDTO;

@Repository
public class PDProductionProcessBuffer extends PersistenceDelegate<ProductionProcessBuffer> {

	/**
	 * Three columns follow the key, and CREATE's getParams(4) adds the key's placeholder.
	 */
	private static final String COLUMNS = "CODE, SYSTEMUSER_ID, TIMESTAMP";

	public PDProductionProcessBuffer() {
		CREATE = "insert into PRODUCTIONPROCESSBUFFER (PRODUCTIONPROCESSBUFFER_ID, " + COLUMNS + ") values (" + getParams(4) + ")";
		STORE = "update PRODUCTIONPROCESSBUFFER set CODE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PRODUCTIONPROCESSBUFFER_ID = ?";
		LOAD = "select " + COLUMNS + " from PRODUCTIONPROCESSBUFFER where PRODUCTIONPROCESSBUFFER_ID = ?";
		REMOVE = "delete from PRODUCTIONPROCESSBUFFER where PRODUCTIONPROCESSBUFFER_ID = ?";
	}

	@Override
	public ArrayList<ProductionProcessBuffer> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<ProductionProcessBuffer> list = new ArrayList<>();
		try {
			// The 0 = 0 clause gives the optional filter a place to attach with " and ".
			String sqlStatement = "select PRODUCTIONPROCESSBUFFER_ID, " + COLUMNS + " from PRODUCTIONPROCESSBUFFER where 0 = 0";
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement += " and " + sqlWhere;
			}
			stmt = con.prepareStatement(sqlStatement + " order by PRODUCTIONPROCESSBUFFER_ID");
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				ProductionProcessBuffer obj = new ProductionProcessBuffer(rs.getLong(1));
				readRow(rs, obj, 2);
				list.add(obj);
			}
		} catch (Exception e) {
			// Failures go to ExceptionHandlerServer.handle; if it returns, the rows read so far
			// are returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Everything except the key goes through the generic rule. For example, "code" maps to
		// CODE and "systemUser.id" to SYSTEMUSER_ID.
		if ("id".equals(property)) {
			return "PRODUCTIONPROCESSBUFFER_ID";
		}
		// "customer.id" and the like name the reference column CUSTOMER_ID
		return property.endsWith(".id") ? property.substring(0, property.length() - 3).toUpperCase() + "_ID" : property.toUpperCase();
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ProductionProcessBuffer obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// A missing key is reported as an SQLException with vendor code 1403.
				throw new SQLException("", "", 1403);
			}
			readRow(rs, obj, 1);
		} finally {
			DbUtils.close(rs);
		}
	}

	/** Reads the columns of COLUMNS in their order, starting at idx. */
	int readRow(ResultSet rs, ProductionProcessBuffer obj, int idx) throws SQLException {
		obj.setCode(rs.getString(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/**
	 * Binds the code, the caller's user ID and the current time from idx, and returns idx + 3. The
	 * timestamp on obj is not used.
	 */
	private int bindRow(PreparedStatement stmt, ProductionProcessBuffer obj, long sysUserID, int idx) throws SQLException {
		stmt.setString(idx++, obj.getCode());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public long create(PreparedStatement stmt, ProductionProcessBuffer obj, long sysUserID) throws Exception {
		// The key is taken first because it fills CREATE's placeholder 1, and only the caller gets
		// it back.
		long id = getTableNextID(Transaction.getConnection(), "PRODUCTIONPROCESSBUFFER");
		stmt.setLong(1, id);
		bindRow(stmt, obj, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, ProductionProcessBuffer obj, long sysUserID) throws Exception {
		// bindRow from 1 ends at 4, the key's slot in STORE. Zero updated rows raise the 1403
		// SQLException.
		int idx = bindRow(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/** The scan stations (workstations) that feed the buffer. */
	public List<Workstation> getScanStationsFeedingThisBuffer(long productionProcessBufferID) throws ServerArchipelException {
		// Each workstation holds only its ID and code, and the list is sorted by code.
		return BillingSql.list("select W.WORKSTATION_ID, W.CODE from WORKSTATION W, PRODUCTIONPROCESSBUFFERFEED F where F.WORKSTATION_ID = W.WORKSTATION_ID"
				+ " and F.PRODUCTIONPROCESSBUFFER_ID = ? order by W.CODE", rs -> {
					Workstation ws = new Workstation(rs.getLong(1));
					ws.setCode(rs.getString(2));
					return ws;
				}, productionProcessBufferID);
	}

	/**
	 * The buffers of the plant's workstations (their own buffer or one they feed); -1 in a filter
	 * field means no filter: the workstation, its unattended scan transaction type, and the product
	 * and customer of the items scanned into the buffer.
	 */
	public List<ProductionProcessBuffer> getProductionProcessBuffersPerPlant(long plantID, FilterOptionsMonitorSelectionDTO filter) throws ServerArchipelException {
		// A plant workstation is joined when the buffer is its own or the feed table links the
		// two, and distinct leaves one row per buffer. Because and binds tighter than or, the
		// product and customer test reads "(both -1) or exists(...)", so the scan lookup is
		// skipped when neither is set. The outer join keeps scans without a unique item, but these
		// pass only while customer is -1. Eleven values fill the placeholders in text order; with
		// product 5 and customer -1, only buffers that received a product 5 scan are kept.
		return BillingSql.list("select distinct B.PRODUCTIONPROCESSBUFFER_ID, B.CODE from PRODUCTIONPROCESSBUFFER B"
				+ " join WORKSTATION W on W.PRODUCTIONPROCESSBUFFER_ID = B.PRODUCTIONPROCESSBUFFER_ID or exists (select 1 from PRODUCTIONPROCESSBUFFERFEED F"
				+ " where F.PRODUCTIONPROCESSBUFFER_ID = B.PRODUCTIONPROCESSBUFFER_ID and F.WORKSTATION_ID = W.WORKSTATION_ID) where W.PLANT_ID = ?"
				+ " and (? = -1 or W.WORKSTATION_ID = ?) and (? = -1 or W.UNATTENDEDSCANTRANSACTTYPE_ID = ?)"
				+ " and (? = -1 and ? = -1 or exists (select 1 from PRODUCTIONPROCESSSCAN S left outer join UNIQUEITEM UI on UI.UNIQUEITEM_ID = S.UNIQUEITEM_LINK_ID"
				+ " where S.TOPRODPROCESSBUFFER_ID = B.PRODUCTIONPROCESSBUFFER_ID and (? = -1 or S.PRODUCT_LINK_ID = ?) and (? = -1 or UI.CUSTOMER_ID = ?)))"
				+ " order by B.CODE", rs -> {
					// Only the ID and code are filled on each buffer.
					ProductionProcessBuffer buffer = new ProductionProcessBuffer(rs.getLong(1));
					buffer.setCode(rs.getString(2));
					return buffer;
				}, plantID, filter.getWorkstationID(), filter.getWorkstationID(), filter.getTransactionTypeID(), filter.getTransactionTypeID(),
				filter.getProductID(), filter.getCustomerID(), filter.getProductID(), filter.getProductID(), filter.getCustomerID(), filter.getCustomerID());
	}
}
