/*
 * Maps cost-center history invoice records to and from the COSTCENTERHISTINVDATA table through the
 * generic PersistenceDelegate hooks. The constructor fixes the SQL texts. loadInfo and
 * getCollection read rows whose first column is the ID and pass the rest to readDataIntoObject.
 * create and store both go through createOrStore, which binds one column order with the ID first
 * for an insert or last for an update. Linked entities are read and written as ID-only objects,
 * with SQL NULL meaning no link, and each write stamps the given system user and the current time.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.CostCenterHistInvData;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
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
public class PDCostCenterHistInvData extends PersistenceDelegate<CostCenterHistInvData> {

	/**
	 * Every statement follows TABLE_FIELDS' order, and readDataIntoObject and createOrStore rely
	 * on it: 13 columns with the ID first, so CREATE needs 13 markers and STORE sets the other 12
	 * before its ID condition.
	 */
	public PDCostCenterHistInvData() {
		TABLE_FIELDS = "COSTCENTERHISTINVDATA_ID, INVOICEHEADER_ID, COSTCENTER_ID, DISTRIBUTIONPOINT_ID, DELIVERYSCHEME_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, STARTDATE, DAYSINPERIOD, ORIGIN, SYSTEMUSER_ID, TIMESTAMP";
		TABLENAME = "COSTCENTERHISTINVDATA";
		TABLENAME_ID = "COSTCENTERHISTINVDATA_ID";
		LOAD = "select " + TABLE_FIELDS + " from COSTCENTERHISTINVDATA where COSTCENTERHISTINVDATA_ID = ?";
		CREATE = "insert into COSTCENTERHISTINVDATA (" + TABLE_FIELDS + ") values (" + getParams(13) + ")";
		STORE = "update COSTCENTERHISTINVDATA set INVOICEHEADER_ID = ?, COSTCENTER_ID = ?, DISTRIBUTIONPOINT_ID = ?, DELIVERYSCHEME_ID = ?, PRODUCT_ID = ?, SIZEDEFINITION_ID = ?, FINISHINGMETHOD_ID = ?, STARTDATE = ?, DAYSINPERIOD = ?, ORIGIN = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where COSTCENTERHISTINVDATA_ID = ?";
		REMOVE = "delete from COSTCENTERHISTINVDATA where COSTCENTERHISTINVDATA_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from COSTCENTERHISTINVDATA where COSTCENTERHISTINVDATA_ID = ? for update";
	}

	/**
	 * Binds the ID to LOAD and throws an SQLException with vendor code 1403 when no row matches;
	 * otherwise fills po from column 2, since column 1 is the ID po already has.
	 */
	@Override
	public void loadInfo(PreparedStatement stmt, CostCenterHistInvData po) throws Exception {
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

	/**
	 * The loadAll flag changes nothing here; both variants read the same columns.
	 */
	@Override
	public int readDataIntoObject(ResultSet rs, CostCenterHistInvData po, int idx, boolean loadAll) throws SQLException {
		return readDataIntoObject(rs, po, idx);
	}

	/** Reads the columns of TABLE_FIELDS that follow the ID, starting at idx. */
	@Override
	public int readDataIntoObject(ResultSet rs, CostCenterHistInvData po, int idx) throws SQLException {
		// Each link column is read as a long and then tested with wasNull, because getLong gives 0
		// for SQL NULL; a NULL column leaves the link null rather than making an object with ID 0.
		long invoiceHeaderID = rs.getLong(idx++);
		po.setInvoiceHeader(rs.wasNull() ? null : new InvoiceHeader(invoiceHeaderID));
		long costCenterID = rs.getLong(idx++);
		po.setCostCenter(rs.wasNull() ? null : new CostCenter(costCenterID));
		long distributionPointID = rs.getLong(idx++);
		po.setDistributionPoint(rs.wasNull() ? null : new DistributionPoint(distributionPointID));
		long deliverySchemeID = rs.getLong(idx++);
		po.setDeliveryScheme(rs.wasNull() ? null : new DeliveryScheme(deliverySchemeID));
		long productID = rs.getLong(idx++);
		po.setProduct(rs.wasNull() ? null : new Product(productID));
		long sizedefinitionID = rs.getLong(idx++);
		po.setSizedefinition(rs.wasNull() ? null : new SizeDefinition(sizedefinitionID));
		long finishingMethodID = rs.getLong(idx++);
		po.setFinishingMethod(rs.wasNull() ? null : new FinishingMethod(finishingMethodID));
		po.setStartdate(rs.getDate(idx++));
		po.setDaysInPeriod(rs.getInt(idx++));
		po.setOrigin(rs.getInt(idx++));
		po.setSystemUserID(rs.getLong(idx++));
		po.setTimestamp(rs.getTimestamp(idx++));
		// Starting at 2, the twelve columns end at 13, so 14 is returned: the index of any column
		// a caller appends after TABLE_FIELDS.
		return idx;
	}

	/** Binds CREATE (new ID first) or STORE (ID last, for the WHERE clause) in TABLE_FIELDS order. */
	private long createOrStore(PreparedStatement stmt, CostCenterHistInvData po, long sysUserID, boolean createOperation) throws Exception {
		int idx = 1;
		long id = 0;
		if (createOperation) {
			// The new ID is written into po before the insert runs, so po holds it even if
			// executeUpdate then fails.
			id = getTableNextID(Transaction.getConnection(), "COSTCENTERHISTINVDATA");
			po.setID(id);
			stmt.setLong(idx++, id);
		}
		if (po.getInvoiceHeader() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, po.getInvoiceHeader().getID());
		}
		if (po.getCostCenter() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, po.getCostCenter().getID());
		}
		if (po.getDistributionPoint() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, po.getDistributionPoint().getID());
		}
		if (po.getDeliveryScheme() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, po.getDeliveryScheme().getID());
		}
		if (po.getProduct() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, po.getProduct().getID());
		}
		if (po.getSizedefinition() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, po.getSizedefinition().getID());
		}
		if (po.getFinishingMethod() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, po.getFinishingMethod().getID());
		}
		stmt.setDate(idx++, po.getStartdate());
		stmt.setInt(idx++, po.getDaysInPeriod());
		stmt.setInt(idx++, po.getOrigin());
		stmt.setLong(idx++, sysUserID);
		// The stored timestamp is the time of this write, not po's own timestamp, which this
		// method leaves unchanged.
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		// For STORE the ID fills the thirteenth marker, the WHERE condition; for CREATE it already
		// took the first.
		if (!createOperation) {
			stmt.setLong(idx++, po.getID());
		}
		int rows = stmt.executeUpdate();
		// Only an update that matches no row fails, with vendor code 1403. store discards the
		// returned id, which stays 0 for updates.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", 1403);
		}
		return id;
	}

	/**
	 * Translates property names to columns; names not listed, such as the ID, the system user or
	 * the timestamp, give null.
	 */
	@Override
	public String getDBColumnByProperty(String property) {
		switch (property) {
		case "invoiceHeader":
			return "INVOICEHEADER_ID";
		case "costCenter":
			return "COSTCENTER_ID";
		case "distributionPoint":
			return "DISTRIBUTIONPOINT_ID";
		case "deliveryScheme":
			return "DELIVERYSCHEME_ID";
		case "product":
			return "PRODUCT_ID";
		case "sizedefinition":
			return "SIZEDEFINITION_ID";
		case "finishingMethod":
			return "FINISHINGMETHOD_ID";
		case "startdate":
			return "STARTDATE";
		case "daysInPeriod":
			return "DAYSINPERIOD";
		case "origin":
			return "ORIGIN";
		default:
			return null;
		}
	}

	/**
	 * Column 1 of each row builds the object with its ID, and the rest is read from column 2; rows
	 * come in ID order. When getSQLWhere returns null, no where clause is added and no variables
	 * are bound.
	 */
	@Override
	public ArrayList<CostCenterHistInvData> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = getSQLWhere(sc);
		String sql = "select " + TABLE_FIELDS + " from COSTCENTERHISTINVDATA" + (where == null ? "" : " where " + where) + " order by COSTCENTERHISTINVDATA_ID";
		ArrayList<CostCenterHistInvData> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			if (where != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				CostCenterHistInvData po = new CostCenterHistInvData(rs.getLong(1));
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
	public long create(PreparedStatement stmt, CostCenterHistInvData po, long sysUserID) throws Exception {
		return createOrStore(stmt, po, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, CostCenterHistInvData po, long sysUserID) throws Exception {
		createOrStore(stmt, po, sysUserID, false);
	}
}
