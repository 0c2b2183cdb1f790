/*
 * Maps SoilHistory objects to rows of the SOILHISTORY table for the PersistenceDelegate base
 * class, which runs the SQL strings set up in the constructor. The base prepares LOAD, CREATE or
 * STORE and hands the statement to loadInfo, create or store. These share createOrStore for
 * binding and readDataIntoObject for reading, and both walk the columns in TABLE_FIELDS order, so
 * the column list, the SQL strings and the two methods must be changed together. getUnique looks
 * up the saved row for a customer, product, size, distribution point and day, and falls back to a
 * fresh object when there is none.
 */
package obvatia.dal.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.SoilHistory;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.BagTag;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;

import org.springframework.stereotype.Repository;

@Repository
public class PDSoilHistory extends PersistenceDelegate<SoilHistory> {

	public PDSoilHistory() {
		// The ID comes first and the other 19 columns follow in the order readDataIntoObject reads
		// them and createOrStore binds them. Adding a column means updating getParams below, STORE
		// and both methods.
		TABLE_FIELDS = "SOILHISTORY_ID, BAGTAG_ID, CUSTOMER_LINK_ID, DISTRIBUTIONPOINT_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, INVOICEBUSINESSUNIT_ID, PROCESSBUSINESSUNIT_ID, INVOICEHEADER_ID, YEAR, WEEK, DAYNUMBER, RECEIVINGDATE, QUANTITYSOIL, QUANTITYABUSED, QUANTITYCLEANRETURN, QUANTITYHEAVYSOIL, QUANTITYLOSS, SYSTEMUSER_ID, TIMESTAMP";
		TABLENAME = "SOILHISTORY";
		TABLENAME_ID = "SOILHISTORY_ID";
		LOAD = "select " + TABLE_FIELDS + " from SOILHISTORY where SOILHISTORY_ID = ?";
		// 20 placeholders, one per column of TABLE_FIELDS.
		CREATE = "insert into SOILHISTORY (" + TABLE_FIELDS + ") values (" + getParams(20) + ")";
		// The same 19 non-ID columns as TABLE_FIELDS, in the same order, with the ID moved to the
		// end for the WHERE clause; this is why createOrStore binds the ID last on update.
		STORE = "update SOILHISTORY set BAGTAG_ID = ?, CUSTOMER_LINK_ID = ?, DISTRIBUTIONPOINT_ID = ?, PRODUCT_LINK_ID = ?, SIZEDEFINITION_LINK_ID = ?, INVOICEBUSINESSUNIT_ID = ?, PROCESSBUSINESSUNIT_ID = ?, INVOICEHEADER_ID = ?, YEAR = ?, WEEK = ?, DAYNUMBER = ?, RECEIVINGDATE = ?, QUANTITYSOIL = ?, QUANTITYABUSED = ?, QUANTITYCLEANRETURN = ?, QUANTITYHEAVYSOIL = ?, QUANTITYLOSS = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SOILHISTORY_ID = ?";
		REMOVE = "delete from SOILHISTORY where SOILHISTORY_ID = ?";
		// The row lock taken with for update lasts until the transaction ends.
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from SOILHISTORY where SOILHISTORY_ID = ? for update";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, SoilHistory po) throws Exception {
		ResultSet rs = null;
		try {
			// The statement is LOAD, whose only parameter is the ID. The statement stays open for
			// the caller; only the result set is closed here.
			stmt.setLong(1, po.getID());
			rs = stmt.executeQuery();
			// A missing row is reported as an SQLException with vendor code 1403, the same code
			// createOrStore throws when an update matches nothing.
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// Column 1 is the ID the object already carries, so reading starts at 2.
			readDataIntoObject(rs, po, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, SoilHistory po, int idx, boolean loadAll) throws SQLException {
		// The loadAll flag has no effect here; every column is read.
		return readDataIntoObject(rs, po, idx);
	}

	/** Reads the columns of TABLE_FIELDS that follow the ID, starting at idx. */
	@Override
	public int readDataIntoObject(ResultSet rs, SoilHistory po, int idx) throws SQLException {
		// rs.getLong returns 0 for SQL NULL, so wasNull is what tells a missing reference from ID
		// 0. A NULL column leaves the reference null, and each reference object is built from its
		// ID alone.
		long bagTagID = rs.getLong(idx++);
		po.setBagTag(rs.wasNull() ? null : new BagTag(bagTagID));
		long customerLinkID = rs.getLong(idx++);
		po.setCustomerLink(rs.wasNull() ? null : new CustomerLink(customerLinkID));
		long distributionPointID = rs.getLong(idx++);
		po.setDistributionPoint(rs.wasNull() ? null : new DistributionPoint(distributionPointID));
		long productLinkID = rs.getLong(idx++);
		po.setProductLink(rs.wasNull() ? null : new ProductLink(productLinkID));
		long sizeDefinitionLinkID = rs.getLong(idx++);
		po.setSizeDefinitionLink(rs.wasNull() ? null : new SizeDefinitionLink(sizeDefinitionLinkID));
		long invoiceBusinessUnitID = rs.getLong(idx++);
		po.setInvoiceBusinessUnit(rs.wasNull() ? null : new BusinessUnit(invoiceBusinessUnitID));
		long processBusinessUnitID = rs.getLong(idx++);
		po.setProcessBusinessUnit(rs.wasNull() ? null : new BusinessUnit(processBusinessUnitID));
		long invoiceHeaderID = rs.getLong(idx++);
		po.setInvoiceHeader(rs.wasNull() ? null : new InvoiceHeader(invoiceHeaderID));
		// Integer columns that are NULL come back as 0.
		po.setYear(rs.getInt(idx++));
		po.setWeek(rs.getInt(idx++));
		po.setDayNumber(rs.getInt(idx++));
		po.setReceivingDate(rs.getDate(idx++));
		po.setQuantitySoil(rs.getInt(idx++));
		po.setQuantityAbused(rs.getInt(idx++));
		po.setQuantityCleanReturn(rs.getInt(idx++));
		po.setQuantityHeavySoil(rs.getInt(idx++));
		po.setQuantityLoss(rs.getInt(idx++));
		po.setSystemUserID(rs.getLong(idx++));
		po.setTimestamp(rs.getTimestamp(idx++));
		// Returns the index after the last column read. Starting at 2, the 19 columns take indexes
		// 2 to 20 and 21 is returned, so a caller reading a wider row can continue from there.
		return idx;
	}

	/** Binds CREATE (new ID first) or STORE (ID last, for the WHERE clause) in TABLE_FIELDS order. */
	private long createOrStore(PreparedStatement stmt, SoilHistory po, long sysUserID, boolean createOperation) throws Exception {
		int idx = 1;
		long id = 0;
		if (createOperation) {
			// The new ID is written into po before the insert runs, so po already carries it if
			// executeUpdate then fails.
			id = getTableNextID(Transaction.getConnection(), "SOILHISTORY");
			po.setID(id);
			stmt.setLong(idx++, id);
		}
		// A null reference is bound as SQL NULL; otherwise only its ID is stored.
		if (po.getBagTag() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, po.getBagTag().getID());
		}
		if (po.getCustomerLink() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, po.getCustomerLink().getID());
		}
		if (po.getDistributionPoint() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, po.getDistributionPoint().getID());
		}
		if (po.getProductLink() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, po.getProductLink().getID());
		}
		if (po.getSizeDefinitionLink() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, po.getSizeDefinitionLink().getID());
		}
		if (po.getInvoiceBusinessUnit() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, po.getInvoiceBusinessUnit().getID());
		}
		if (po.getProcessBusinessUnit() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, po.getProcessBusinessUnit().getID());
		}
		if (po.getInvoiceHeader() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, po.getInvoiceHeader().getID());
		}
		stmt.setInt(idx++, po.getYear());
		stmt.setInt(idx++, po.getWeek());
		stmt.setInt(idx++, po.getDayNumber());
		stmt.setDate(idx++, po.getReceivingDate());
		stmt.setInt(idx++, po.getQuantitySoil());
		stmt.setInt(idx++, po.getQuantityAbused());
		stmt.setInt(idx++, po.getQuantityCleanReturn());
		stmt.setInt(idx++, po.getQuantityHeavySoil());
		stmt.setInt(idx++, po.getQuantityLoss());
		// The user and timestamp stored are the caller's sysUserID and the current time, not the
		// values held in po.
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		// On update the ID fills the 20th placeholder, the WHERE clause of STORE.
		if (!createOperation) {
			stmt.setLong(idx++, po.getID());
		}
		int rows = stmt.executeUpdate();
		// An update that touched no row means the ID is not in the table. Inserts are not checked.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", 1403);
		}
		// Returns the new ID for create and 0 for store.
		return id;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Maps bean property names to columns. Any other name, including the ID, systemUserID and
		// timestamp, gives null.
		switch (property) {
		case "bagTag":
			return "BAGTAG_ID";
		case "customerLink":
			return "CUSTOMER_LINK_ID";
		case "distributionPoint":
			return "DISTRIBUTIONPOINT_ID";
		case "productLink":
			return "PRODUCT_LINK_ID";
		case "sizeDefinitionLink":
			return "SIZEDEFINITION_LINK_ID";
		case "invoiceBusinessUnit":
			return "INVOICEBUSINESSUNIT_ID";
		case "processBusinessUnit":
			return "PROCESSBUSINESSUNIT_ID";
		case "invoiceHeader":
			return "INVOICEHEADER_ID";
		case "year":
			return "YEAR";
		case "week":
			return "WEEK";
		case "dayNumber":
			return "DAYNUMBER";
		case "receivingDate":
			return "RECEIVINGDATE";
		case "quantitySoil":
			return "QUANTITYSOIL";
		case "quantityAbused":
			return "QUANTITYABUSED";
		case "quantityCleanReturn":
			return "QUANTITYCLEANRETURN";
		case "quantityHeavySoil":
			return "QUANTITYHEAVYSOIL";
		case "quantityLoss":
			return "QUANTITYLOSS";
		default:
			return null;
		}
	}

	@Override
	public long create(PreparedStatement stmt, SoilHistory po, long sysUserID) throws Exception {
		return createOrStore(stmt, po, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, SoilHistory po, long sysUserID) throws Exception {
		createOrStore(stmt, po, sysUserID, false);
	}

	/** @return the saved history of the same customer, product, size, distribution point and day, or a new one (ID -1) */
	public SoilHistory getUnique(SoilHistory soilHistory, boolean loadAll) throws ServerArchipelException {
		// The seven values are bound in placeholder order. The reference IDs go through id(), so a
		// missing reference is passed as null.
		SoilHistory found = BillingSql.first("select " + TABLE_FIELDS + " from SOILHISTORY where CUSTOMER_LINK_ID = ? and PRODUCT_LINK_ID = ? and SIZEDEFINITION_LINK_ID = ? "
				+ "and DISTRIBUTIONPOINT_ID = ? and YEAR = ? and WEEK = ? and DAYNUMBER = ?", rs -> {
					// Rows are mapped as in loadInfo: the ID from column 1, then the rest from
					// column 2.
					SoilHistory existing = new SoilHistory(rs.getLong(1));
					readDataIntoObject(rs, existing, 2);
					return existing;
				}, id(soilHistory.getCustomerLink()), id(soilHistory.getProductLink()), id(soilHistory.getSizeDefinitionLink()),
				id(soilHistory.getDistributionPoint()), soilHistory.getYear(), soilHistory.getWeek(), soilHistory.getDayNumber());
		// When nothing is found, a fresh SoilHistory is returned instead of null, so callers can
		// fill it in and save it either way.
		return found != null ? found : new SoilHistory();
	}

	private static Long id(PersistentObject po) {
		// Lets getUnique bind a reference that may be absent.
		return po == null ? null : po.getID();
	}
}
