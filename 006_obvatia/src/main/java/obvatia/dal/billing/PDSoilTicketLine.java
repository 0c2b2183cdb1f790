/*
 * Maps SoilTicketLine objects to rows of the SOILTICKETLINE table for the PersistenceDelegate base
 * class; each line holds the counts of one product, size and finishing method on a soil ticket.
 * loadInfo, create and store use the constructor's SQL and share readDataIntoObject and
 * createOrStore, which follow the TABLE_FIELDS order exactly. The other methods reach lines
 * through their ticket, joining or subselecting SOILTICKET to filter by ticket, customer, business
 * unit or stop. They load a ticket's lines, move unprocessed lines to another finishing method,
 * compute recent soil figures and list a stop's lines as DTOs.
 */
package obvatia.dal.billing;

import obvatia.dto.ra.SoilTicketLineDTO;
import obvatia.bl.billing.Stop;
import obvatia.bl.billing.SoilReasonability;
import obvatia.bl.billing.SoilTicket;
import obvatia.bl.billing.SoilTicketLine;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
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
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDSoilTicketLine extends PersistenceDelegate<SoilTicketLine> {

	public PDSoilTicketLine() {
		// 24 columns: the ID, then 23 in the order readDataIntoObject reads them and createOrStore
		// binds them. Changing one means changing getParams, STORE and both methods.
		TABLE_FIELDS = "SOILTICKETLINE_ID, SOILTICKET_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, COUNTED, ABUSED, CLEANRETURN, HEAVYSOIL, COUNTABUSED, COUNTCLEANRETURN, COUNTCONVERTED, COUNTHEAVYSOIL, COUNTKEYPAD, COUNTLIGHTFRAME, COUNTLOSS, DELAYEDEVENEXCHANGE, REJECTEDTYPED, SHORTAGETYPED, UNRELATEDLOAN, INVENTORY, INVOICELINENUMBER, SYSTEMUSER_ID, TIMESTAMP";
		TABLENAME = "SOILTICKETLINE";
		TABLENAME_ID = "SOILTICKETLINE_ID";
		LOAD = "select " + TABLE_FIELDS + " from SOILTICKETLINE where SOILTICKETLINE_ID = ?";
		CREATE = "insert into SOILTICKETLINE (" + TABLE_FIELDS + ") values (" + getParams(24) + ")";
		// The 23 non-ID columns in TABLE_FIELDS order, with the ID last for the WHERE clause.
		STORE = "update SOILTICKETLINE set SOILTICKET_ID = ?, PRODUCT_ID = ?, SIZEDEFINITION_ID = ?, FINISHINGMETHOD_ID = ?, COUNTED = ?, ABUSED = ?, CLEANRETURN = ?, HEAVYSOIL = ?, COUNTABUSED = ?, COUNTCLEANRETURN = ?, COUNTCONVERTED = ?, COUNTHEAVYSOIL = ?, COUNTKEYPAD = ?, COUNTLIGHTFRAME = ?, COUNTLOSS = ?, DELAYEDEVENEXCHANGE = ?, REJECTEDTYPED = ?, SHORTAGETYPED = ?, UNRELATEDLOAN = ?, INVENTORY = ?, INVOICELINENUMBER = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SOILTICKETLINE_ID = ?";
		REMOVE = "delete from SOILTICKETLINE where SOILTICKETLINE_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from SOILTICKETLINE where SOILTICKETLINE_ID = ? for update";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, SoilTicketLine po) throws Exception {
		ResultSet rs = null;
		try {
			// LOAD's only parameter is the ID. The caller owns the statement, so only the result
			// set is closed.
			stmt.setLong(1, po.getID());
			rs = stmt.executeQuery();
			// A missing row raises an SQLException with vendor code 1403.
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			readDataIntoObject(rs, po, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, SoilTicketLine po, int idx, boolean loadAll) throws SQLException {
		// loadAll has no effect; all columns are read.
		return readDataIntoObject(rs, po, idx);
	}

	/** Reads the columns of TABLE_FIELDS that follow the ID, starting at idx. */
	@Override
	public int readDataIntoObject(ResultSet rs, SoilTicketLine po, int idx) throws SQLException {
		// getLong gives 0 for NULL, so wasNull decides whether a reference is set. Each reference
		// is built from its ID alone.
		long soilTicketID = rs.getLong(idx++);
		po.setSoilTicket(rs.wasNull() ? null : new SoilTicket(soilTicketID));
		long productID = rs.getLong(idx++);
		po.setProduct(rs.wasNull() ? null : new Product(productID));
		long sizeDefinitionID = rs.getLong(idx++);
		po.setSizeDefinition(rs.wasNull() ? null : new SizeDefinition(sizeDefinitionID));
		long finishingMethodID = rs.getLong(idx++);
		po.setFinishingMethod(rs.wasNull() ? null : new FinishingMethod(finishingMethodID));
		// The count columns read NULL as 0.
		po.setCounted(rs.getInt(idx++));
		po.setAbused(rs.getInt(idx++));
		po.setCleanReturn(rs.getInt(idx++));
		po.setHeavySoil(rs.getInt(idx++));
		po.setCountAbused(rs.getInt(idx++));
		po.setCountCleanReturn(rs.getInt(idx++));
		po.setCountConverted(rs.getInt(idx++));
		po.setCountHeavySoil(rs.getInt(idx++));
		po.setCountKeyPad(rs.getInt(idx++));
		po.setCountLightFrame(rs.getInt(idx++));
		po.setCountLoss(rs.getInt(idx++));
		po.setDelayedEvenExchange(rs.getInt(idx++));
		po.setRejectedTyped(rs.getInt(idx++));
		po.setShortageTyped(rs.getInt(idx++));
		// Only "Y" reads as true; NULL or "N" gives false.
		po.setUnrelatedLoan("Y".equals(rs.getString(idx++)));
		po.setInventory(rs.getInt(idx++));
		po.setInvoiceLineNumber(rs.getInt(idx++));
		po.setSystemUserID(rs.getLong(idx++));
		po.setTimestamp(rs.getTimestamp(idx++));
		// Returns the next index: starting from 2, the 23 columns use indexes 2 to 24 and 25 is
		// returned.
		return idx;
	}

	/** Binds CREATE (new ID first) or STORE (ID last, for the WHERE clause) in TABLE_FIELDS order. */
	private long createOrStore(PreparedStatement stmt, SoilTicketLine po, long sysUserID, boolean createOperation) throws Exception {
		int idx = 1;
		long id = 0;
		if (createOperation) {
			// The new ID is set on po before the insert runs, so po carries it even if the insert
			// fails.
			id = getTableNextID(Transaction.getConnection(), "SOILTICKETLINE");
			po.setID(id);
			stmt.setLong(idx++, id);
		}
		if (po.getSoilTicket() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, po.getSoilTicket().getID());
		}
		if (po.getProduct() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, po.getProduct().getID());
		}
		if (po.getSizeDefinition() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, po.getSizeDefinition().getID());
		}
		if (po.getFinishingMethod() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, po.getFinishingMethod().getID());
		}
		stmt.setInt(idx++, po.getCounted());
		stmt.setInt(idx++, po.getAbused());
		stmt.setInt(idx++, po.getCleanReturn());
		stmt.setInt(idx++, po.getHeavySoil());
		stmt.setInt(idx++, po.getCountAbused());
		stmt.setInt(idx++, po.getCountCleanReturn());
		stmt.setInt(idx++, po.getCountConverted());
		stmt.setInt(idx++, po.getCountHeavySoil());
		stmt.setInt(idx++, po.getCountKeyPad());
		stmt.setInt(idx++, po.getCountLightFrame());
		stmt.setInt(idx++, po.getCountLoss());
		stmt.setInt(idx++, po.getDelayedEvenExchange());
		stmt.setInt(idx++, po.getRejectedTyped());
		stmt.setInt(idx++, po.getShortageTyped());
		// Stored as "Y" or "N", matching the test in readDataIntoObject.
		stmt.setString(idx++, po.isUnrelatedLoan() ? "Y" : "N");
		stmt.setInt(idx++, po.getInventory());
		stmt.setInt(idx++, po.getInvoiceLineNumber());
		// The caller's sysUserID and the current time are stored, not the values in po.
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		if (!createOperation) {
			// Fills the 24th placeholder, the WHERE clause of STORE.
			stmt.setLong(idx++, po.getID());
		}
		int rows = stmt.executeUpdate();
		// An update that matches no row throws vendor code 1403. Inserts are not checked.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", 1403);
		}
		return id;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Names not listed, such as the ID, systemUserID and timestamp, give null.
		switch (property) {
		case "soilTicket":
			return "SOILTICKET_ID";
		case "product":
			return "PRODUCT_ID";
		case "sizeDefinition":
			return "SIZEDEFINITION_ID";
		case "finishingMethod":
			return "FINISHINGMETHOD_ID";
		case "counted":
			return "COUNTED";
		case "abused":
			return "ABUSED";
		case "cleanReturn":
			return "CLEANRETURN";
		case "heavySoil":
			return "HEAVYSOIL";
		case "countAbused":
			return "COUNTABUSED";
		case "countCleanReturn":
			return "COUNTCLEANRETURN";
		case "countConverted":
			return "COUNTCONVERTED";
		case "countHeavySoil":
			return "COUNTHEAVYSOIL";
		case "countKeyPad":
			return "COUNTKEYPAD";
		case "countLightFrame":
			return "COUNTLIGHTFRAME";
		case "countLoss":
			return "COUNTLOSS";
		case "delayedEvenExchange":
			return "DELAYEDEVENEXCHANGE";
		case "rejectedTyped":
			return "REJECTEDTYPED";
		case "shortageTyped":
			return "SHORTAGETYPED";
		case "unrelatedLoan":
			return "UNRELATEDLOAN";
		case "inventory":
			return "INVENTORY";
		case "invoiceLineNumber":
			return "INVOICELINENUMBER";
		default:
			return null;
		}
	}

	@Override
	public long create(PreparedStatement stmt, SoilTicketLine po, long sysUserID) throws Exception {
		return createOrStore(stmt, po, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, SoilTicketLine po, long sysUserID) throws Exception {
		createOrStore(stmt, po, sysUserID, false);
	}

	public List<SoilTicketLine> loadAll(long soilTicketID) throws ServerArchipelException {
		// Lines come back in ID order and are mapped as in loadInfo: the ID from column 1, the
		// fields from column 2.
		return BillingSql.list("select " + TABLE_FIELDS + " from SOILTICKETLINE where SOILTICKET_ID = ? order by SOILTICKETLINE_ID", rs -> {
			SoilTicketLine line = new SoilTicketLine(rs.getLong(1));
			readDataIntoObject(rs, line, 2);
			return line;
		}, soilTicketID);
	}

	/**
	 * Moves the customer's not processed soil ticket lines of the product and size (and of the "*"
	 * size when its ID is given) to the new finishing method.
	 *
	 * @return [number of lines changed]
	 */
	public ArrayList<Integer> changeFinishingMethod(long customerID, long productID, long sizeDefinitionID, long oldFinishingMethodID, long newFinishingMethodID,
			long sizeStarID) throws ServerArchipelException {
		// Both size IDs go into the IN list, so lines of either size change. Only lines still on
		// the old finishing method, on the customer's tickets that are not yet processed
		// (PROCESSED 'N' or NULL), are touched. The bound values follow the placeholder order: new
		// method, product, old method, the two sizes, then the customer.
		int rows = BillingSql.update("update SOILTICKETLINE set FINISHINGMETHOD_ID = ? where PRODUCT_ID = ? and FINISHINGMETHOD_ID = ? "
				+ "and SIZEDEFINITION_ID in (?, ?) and SOILTICKET_ID in (select SOILTICKET_ID from SOILTICKET where CUSTOMER_ID = ? "
				+ "and coalesce(PROCESSED, 'N') = 'N')", newFinishingMethodID, productID, oldFinishingMethodID, sizeDefinitionID, sizeStarID, customerID);
		// The count of changed rows is wrapped as the single element of the list.
		ArrayList<Integer> result = new ArrayList<>();
		result.add(rows);
		return result;
	}

	/**
	 * @return the soil figures of the customer's product on that weekday: the quantity picked up on
	 *         the last ticket, the one before, and the average over the tickets
	 */
	public SoilReasonability getSoilReasonability(long businessUnitID, long customerID, long productID, long sizeDefinitionID, long finishingMethodID, int dayOfWeek)
			throws ServerArchipelException {
		// Reads COUNTED of every matching line as a double, newest count date first.
		List<Double> counts = BillingSql.list("select STL.COUNTED from SOILTICKETLINE STL join SOILTICKET ST on ST.SOILTICKET_ID = STL.SOILTICKET_ID "
				+ "where ST.CUSTOMER_ID = ? and ST.PROCESSBUSINESSUNIT_ID = ? and STL.PRODUCT_ID = ? and STL.SIZEDEFINITION_ID = ? and STL.FINISHINGMETHOD_ID = ? "
				+ "order by ST.COUNTDATE desc", rs -> rs.getDouble(1), customerID, businessUnitID, productID, sizeDefinitionID, finishingMethodID);
		SoilReasonability reasonability = new SoilReasonability();
		// With no lines, the object is returned as constructed.
		if (!counts.isEmpty()) {
			// Example: counts 12, 10 and 8, newest first, give current 12, pickup 10 and average
			// 10. With a single count of 12, pickup is 0 and the average is 12.
			reasonability.setCurrentQty(counts.get(0));
			reasonability.setPickupQty1(counts.size() > 1 ? counts.get(1) : 0);
			reasonability.setSoilAverage(counts.stream().mapToDouble(Double::doubleValue).average().orElse(0));
		}
		return reasonability;
	}

	/** The lines of the soil tickets of the stop. */
	public List<SoilTicketLineDTO> getSoilTicketListForRA(Stop stop) throws ServerArchipelException {
		// Builds one DTO per line on any ticket of the stop, in line ID order; the quantity is the
		// counted number.
		return BillingSql.list("select STL.SOILTICKETLINE_ID, ST.STOP_ID, STL.PRODUCT_ID, STL.SIZEDEFINITION_ID, STL.COUNTED from SOILTICKETLINE STL"
				+ " join SOILTICKET ST on ST.SOILTICKET_ID = STL.SOILTICKET_ID where ST.STOP_ID = ? order by STL.SOILTICKETLINE_ID", rs -> {
					SoilTicketLineDTO dto = new SoilTicketLineDTO();
					dto.setId(rs.getLong(1));
					dto.setStopID(rs.getLong(2));
					dto.setProductID(rs.getLong(3));
					dto.setSizeID(rs.getLong(4));
					dto.setQuantity(rs.getLong(5));
					// The stop must be non-null, since its ID is read here to bind the query.
					return dto;
				}, stop.getID());
	}
}
