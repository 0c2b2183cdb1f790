/*
 * Reads and writes DELIVERYHISTORY rows as DeliveryHistory objects and runs the delivery history
 * queries, updates and database procedures. The CRUD statements, readRow and bindRow follow
 * COLUMNS order. Unlike the plain ID columns, reference columns are read with a NULL check, so an
 * empty reference stays null and binds back as SQL NULL. Lookups by key, by latest date and for
 * allocation map rows through readRow via BillingSql. The client delivery note methods subtract
 * counted-out quantities from the old date's rows, and three procedures of the database package
 * are started per plant or plant process.
 */
package obvatia.dal.delivery;

import obvatia.bl.customer.Currency;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.delivery.DeliveryHistory;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinitionLink;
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
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.dal.billing.BillingSql;
import obvatia.dto.delivery.DTODeliveredAmountPerStatusCode;
import obvatia.dto.applicationaccess.abswebportal.WebLanguagesDTO;
import java.sql.CallableStatement;

@Repository
public class PDDeliveryHistory extends PersistenceDelegate<DeliveryHistory> {

	/**
	 * COLUMNS has 27 names; CREATE uses getParams(28) for them plus DELIVERYHISTORY_ID. STORE
	 * lists them again by hand with the key at 28, so any change must reach COLUMNS, STORE,
	 * readRow, bindRow and the count.
	 */
	private static final String COLUMNS = "AMOUNTDELIVERED, AMOUNTORDERED, AMOUNTSHORTAGE, AMOUNTSTANDARD, CUSTOMER_LINK_ID, DELIVERYDATE, DISTRIBUTIONPOINT_LINK_ID, FINISHINGMETHOD_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, CURRENCY_ID, DAYNUMBER, DEPARTMENT_LINK_ID, INVOICEBUSINESSUNIT_ID, PACKINDICATION, PACKINGNOTELINE_ID, PARENTPACKPRODUCT_ID, PARENTPRODUCT_ID, PIECEWEIGHT, PROCESSBUSINESSUNIT_ID, DELIVERYWEEK, DELIVERYYEAR, DISCOUNT, INTERNALPRICE, PRICE, SYSTEMUSER_ID, TIMESTAMP";

	public PDDeliveryHistory() {
		CREATE = "insert into DELIVERYHISTORY (DELIVERYHISTORY_ID, " + COLUMNS + ") values (" + getParams(28) + ")";
		STORE = "update DELIVERYHISTORY set AMOUNTDELIVERED = ?, AMOUNTORDERED = ?, AMOUNTSHORTAGE = ?, AMOUNTSTANDARD = ?, CUSTOMER_LINK_ID = ?, DELIVERYDATE = ?, DISTRIBUTIONPOINT_LINK_ID = ?, FINISHINGMETHOD_ID = ?, PRODUCT_LINK_ID = ?, SIZEDEFINITION_LINK_ID = ?, CURRENCY_ID = ?, DAYNUMBER = ?, DEPARTMENT_LINK_ID = ?, INVOICEBUSINESSUNIT_ID = ?, PACKINDICATION = ?, PACKINGNOTELINE_ID = ?, PARENTPACKPRODUCT_ID = ?, PARENTPRODUCT_ID = ?, PIECEWEIGHT = ?, PROCESSBUSINESSUNIT_ID = ?, DELIVERYWEEK = ?, DELIVERYYEAR = ?, DISCOUNT = ?, INTERNALPRICE = ?, PRICE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where DELIVERYHISTORY_ID = ?";
		LOAD = "select " + COLUMNS + " from DELIVERYHISTORY where DELIVERYHISTORY_ID = ?";
		REMOVE = "delete from DELIVERYHISTORY where DELIVERYHISTORY_ID = ?";
	}

	@Override
	public ArrayList<DeliveryHistory> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<DeliveryHistory> list = new ArrayList<>();
		try {
			// The always-true 0 = 0 lets the optional criteria clause join with " and "; column 1
			// is the ID, so readRow starts at 2.
			String sqlStatement = "select DELIVERYHISTORY_ID, " + COLUMNS + " from DELIVERYHISTORY where 0 = 0";
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement += " and " + sqlWhere;
			}
			stmt = con.prepareStatement(sqlStatement + " order by DELIVERYHISTORY_ID");
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				DeliveryHistory obj = new DeliveryHistory(rs.getLong(1));
				readRow(rs, obj, 2);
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
		// For a property ending in ".id", a trailing LINK in the upper-cased name gains an
		// underscore: "customerLink.id" becomes "CUSTOMERLINK", then "CUSTOMER_LINK", then
		// "CUSTOMER_LINK_ID". "finishingMethod.id" has no LINK and becomes "FINISHINGMETHOD_ID".
		if ("id".equals(property)) {
			return "DELIVERYHISTORY_ID";
		}
		// "customer.id" and the like name the reference column CUSTOMER_ID
		return property.endsWith(".id") ? property.substring(0, property.length() - 3).toUpperCase().replaceAll("LINK$", "_LINK") + "_ID" : property.toUpperCase();
	}

	@Override
	public void loadInfo(PreparedStatement stmt, DeliveryHistory obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			// LOAD selects no ID, so readRow starts at 1; a missing row raises the 1403
			// SQLException.
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			readRow(rs, obj, 1);
		} finally {
			DbUtils.close(rs);
		}
	}

	/** Reads the columns of COLUMNS in their order, starting at idx. */
	int readRow(ResultSet rs, DeliveryHistory obj, int idx) throws SQLException {
		obj.setAmountDelivered(rs.getLong(idx++));
		obj.setAmountOrdered(rs.getLong(idx++));
		obj.setAmountShortage(rs.getLong(idx++));
		obj.setAmountStandard(rs.getInt(idx++));
		// wasNull reports on the last column read, so each reference is first read into ref and
		// checked before the next get. For example, a NULL CUSTOMER_LINK_ID reads as 0, wasNull is
		// true, and the link is set to null.
		long ref = rs.getLong(idx++);
		obj.setCustomerLink(rs.wasNull() ? null : new CustomerLink(ref));
		obj.setDeliveryDate(rs.getDate(idx++));
		ref = rs.getLong(idx++);
		obj.setDistributionPointLink(rs.wasNull() ? null : new DistributionPointLink(ref));
		ref = rs.getLong(idx++);
		obj.setFinishingMethod(rs.wasNull() ? null : new FinishingMethod(ref));
		ref = rs.getLong(idx++);
		obj.setProductLink(rs.wasNull() ? null : new ProductLink(ref));
		ref = rs.getLong(idx++);
		obj.setSizeDefinitionLink(rs.wasNull() ? null : new SizeDefinitionLink(ref));
		ref = rs.getLong(idx++);
		obj.setCurrency(rs.wasNull() ? null : new Currency(ref));
		obj.setDayNumber(rs.getInt(idx++));
		ref = rs.getLong(idx++);
		obj.setDepartmentLink(rs.wasNull() ? null : new DepartmentLink(ref));
		ref = rs.getLong(idx++);
		obj.setInvoiceBusinessUnit(rs.wasNull() ? null : new BusinessUnit(ref));
		obj.setPackIndication(rs.getShort(idx++));
		// These IDs are plain longs read without a NULL check, so an empty column reads as 0.
		obj.setPackingNoteLineID(rs.getLong(idx++));
		obj.setParentPackProductID(rs.getLong(idx++));
		obj.setParentProductID(rs.getLong(idx++));
		obj.setPieceWeight(rs.getDouble(idx++));
		ref = rs.getLong(idx++);
		obj.setProcessBusinessUnit(rs.wasNull() ? null : new BusinessUnit(ref));
		obj.setWeek(rs.getInt(idx++));
		obj.setYear(rs.getInt(idx++));
		obj.setDiscount(rs.getInt(idx++));
		obj.setInternalPrice(rs.getInt(idx++));
		obj.setPrice(rs.getInt(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/**
	 * Mirrors readRow in COLUMNS order: a null reference binds SQL NULL of type NUMERIC, so a NULL
	 * read by readRow is written back as NULL. From 1 the method returns 28, where store binds the
	 * key.
	 */
	private int bindRow(PreparedStatement stmt, DeliveryHistory obj, long sysUserID, int idx) throws SQLException {
		stmt.setLong(idx++, obj.getAmountDelivered());
		stmt.setLong(idx++, obj.getAmountOrdered());
		stmt.setLong(idx++, obj.getAmountShortage());
		stmt.setInt(idx++, obj.getAmountStandard());
		stmt.setObject(idx++, obj.getCustomerLink() != null ? (Object) obj.getCustomerLink().getID() : null, Types.NUMERIC);
		stmt.setDate(idx++, obj.getDeliveryDate());
		stmt.setObject(idx++, obj.getDistributionPointLink() != null ? (Object) obj.getDistributionPointLink().getID() : null, Types.NUMERIC);
		stmt.setObject(idx++, obj.getFinishingMethod() != null ? (Object) obj.getFinishingMethod().getID() : null, Types.NUMERIC);
		stmt.setObject(idx++, obj.getProductLink() != null ? (Object) obj.getProductLink().getID() : null, Types.NUMERIC);
		stmt.setObject(idx++, obj.getSizeDefinitionLink() != null ? (Object) obj.getSizeDefinitionLink().getID() : null, Types.NUMERIC);
		stmt.setObject(idx++, obj.getCurrency() != null ? (Object) obj.getCurrency().getID() : null, Types.NUMERIC);
		stmt.setInt(idx++, obj.getDayNumber());
		stmt.setObject(idx++, obj.getDepartmentLink() != null ? (Object) obj.getDepartmentLink().getID() : null, Types.NUMERIC);
		stmt.setObject(idx++, obj.getInvoiceBusinessUnit() != null ? (Object) obj.getInvoiceBusinessUnit().getID() : null, Types.NUMERIC);
		stmt.setShort(idx++, obj.getPackIndication());
		stmt.setLong(idx++, obj.getPackingNoteLineID());
		stmt.setLong(idx++, obj.getParentPackProductID());
		stmt.setLong(idx++, obj.getParentProductID());
		stmt.setDouble(idx++, obj.getPieceWeight());
		stmt.setObject(idx++, obj.getProcessBusinessUnit() != null ? (Object) obj.getProcessBusinessUnit().getID() : null, Types.NUMERIC);
		stmt.setInt(idx++, obj.getWeek());
		stmt.setInt(idx++, obj.getYear());
		stmt.setInt(idx++, obj.getDiscount());
		stmt.setInt(idx++, obj.getInternalPrice());
		stmt.setInt(idx++, obj.getPrice());
		// SYSTEMUSER_ID comes from the caller and TIMESTAMP from the clock at bind time, not from
		// obj.
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public long create(PreparedStatement stmt, DeliveryHistory obj, long sysUserID) throws Exception {
		// The new ID from getTableNextID is bound at 1 and returned; the columns start at 2.
		long id = getTableNextID(Transaction.getConnection(), "DELIVERYHISTORY");
		stmt.setLong(1, id);
		bindRow(stmt, obj, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, DeliveryHistory obj, long sysUserID) throws Exception {
		int idx = bindRow(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		// No updated row means the history row is gone, and the 1403 SQLException reports it.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * The ten placeholders follow the order of the getUnique parameters. The coalesce lets a row
	 * with no parent product match on its own product: a row with PRODUCT_LINK_ID 7 and
	 * PARENTPRODUCT_ID NULL matches parentProductID 7.
	 */
	private static final String KEY = "CUSTOMER_LINK_ID = ? and DEPARTMENT_LINK_ID = ? and DISTRIBUTIONPOINT_LINK_ID = ? and PRODUCT_LINK_ID = ? and SIZEDEFINITION_LINK_ID = ?"
			+ " and FINISHINGMETHOD_ID = ? and DELIVERYDATE = ? and PROCESSBUSINESSUNIT_ID = ? and coalesce(PARENTPRODUCT_ID, PRODUCT_LINK_ID) = ? and PACKINDICATION = ?";

	/**
	 * where is appended as SQL text after "where", and params bind to its placeholders in order.
	 * Rows map through readRow from index 2, behind the ID.
	 */
	private DeliveryHistory first(String where, Object... params) throws ServerArchipelException {
		return BillingSql.first("select DELIVERYHISTORY_ID, " + COLUMNS + " from DELIVERYHISTORY where " + where, rs -> {
			DeliveryHistory dh = new DeliveryHistory(rs.getLong(1));
			readRow(rs, dh, 2);
			return dh;
		}, params);
	}

	/** The history row of the key (customer, department, distribution point, product, size, finishing method, date, processing unit, parent product, pack indication), or null. */
	public PersistentObject getUnique(long customerID, long departmentID, long distributionPointID, long productID, long sizeDefinitionID, long finishingMethodID, Date deliveryDate,
			long processBusinessUnitID, long parentProductID, short packIndication) throws ServerArchipelException {
		// Reads without a row lock.
		return getUnique(false, customerID, departmentID, distributionPointID, productID, sizeDefinitionID, finishingMethodID, deliveryDate, processBusinessUnitID, parentProductID, packIndication);
	}

	/** As getUnique; lock keeps the row locked for the rest of the transaction. */
	public PersistentObject getUnique(boolean lock, long customerID, long departmentID, long distributionPointID, long productID, long sizeDefinitionID, long finishingMethodID,
			Date deliveryDate, long processBusinessUnitID, long parentProductID, short packIndication) throws ServerArchipelException {
		// With lock, " for update" is appended after KEY, which has no order by, so the locking
		// clause ends the statement.
		return first(KEY + (lock ? " for update" : ""), customerID, departmentID, distributionPointID, productID, sizeDefinitionID, finishingMethodID, deliveryDate,
				processBusinessUnitID, parentProductID, packIndication);
	}

	public boolean existsDHForFinMethod(long finishingMethodID) throws ServerArchipelException {
		// True when at least one history row uses the finishing method.
		return BillingSql.exists("select 1 from DELIVERYHISTORY where FINISHINGMETHOD_ID = ?", finishingMethodID);
	}

	/** The newest delivery of the product and size with the finishing method to the distribution point, or null. */
	public DeliveryHistory findLastDelivery(long customerID, long departmentID, long distributionPointID, long productID, long sizeDefinitionID, long finishingMethodID)
			throws ServerArchipelException {
		// Sorting by DELIVERYDATE descending puts the newest delivery first, and the higher
		// DELIVERYHISTORY_ID breaks ties on the same date.
		return first("CUSTOMER_LINK_ID = ? and DEPARTMENT_LINK_ID = ? and DISTRIBUTIONPOINT_LINK_ID = ? and PRODUCT_LINK_ID = ? and SIZEDEFINITION_LINK_ID = ? and FINISHINGMETHOD_ID = ?"
				+ " order by DELIVERYDATE desc, DELIVERYHISTORY_ID desc", customerID, departmentID, distributionPointID, productID, sizeDefinitionID, finishingMethodID);
	}

	/**
	 * The deliveries of the date to the customer's distribution points with numbers from fromDipID
	 * up to toDipID (-1: no bound), of the replenishment schedule when it is > 0, to allocate
	 * per department. The web languages are the client's; the rows carry no descriptions.
	 */
	public ArrayList getDeliveriesToAllocateNew(long customerID, WebLanguagesDTO languages, Date deliveryDate, long fromDipID, long toDipID, long replenishmentScheduleID)
			throws ServerArchipelException {
		// Each bound is passed twice, once for its "? = -1" or "? <= 0" test and once for the
		// comparison. For example, fromDipID 10, toDipID -1 and replenishmentScheduleID 0 select
		// distribution point numbers from 10 upward with no schedule filter. The replace qualifies
		// every column with DH., and rows come ordered by department, distribution point number
		// and product.
		return BillingSql.list("select DH.DELIVERYHISTORY_ID, DH." + COLUMNS.replace(", ", ", DH.") + " from DELIVERYHISTORY DH, DISTRIBUTIONPOINT DP"
				+ " where DP.DISTRIBUTIONPOINT_ID = DH.DISTRIBUTIONPOINT_LINK_ID and DH.CUSTOMER_LINK_ID = ? and DH.DELIVERYDATE = ?"
				+ " and (? = -1 or DP.DISTRIBUTIONPOINTNUMBER >= ?) and (? = -1 or DP.DISTRIBUTIONPOINTNUMBER <= ?) and (? <= 0 or DP.REPLENISHMENTSCHEDULE_ID = ?)"
				+ " order by DH.DEPARTMENT_LINK_ID, DP.DISTRIBUTIONPOINTNUMBER, DH.PRODUCT_LINK_ID", rs -> {
					DeliveryHistory dh = new DeliveryHistory(rs.getLong(1));
					readRow(rs, dh, 2);
					return dh;
				}, customerID, deliveryDate, fromDipID, fromDipID, toDipID, toDipID, replenishmentScheduleID, replenishmentScheduleID);
	}

	/** The status code of the line's delivery note and the quantity the line delivered. */
	public DTODeliveredAmountPerStatusCode getSumDeliveryHistoryForProcessingNote(long deliveryHistoryID, long packingNoteLineID) throws ServerArchipelException {
		// The placeholders take packingNoteLineID first and deliveryHistoryID second, the reverse
		// of the method's parameter order. The history row only filters: it must exist and have
		// the line's product, or no row comes back. coalesce turns a sum of NULLs into 0, and
		// grouping by S.CODE gives one row per status code.
		return BillingSql.first("select S.CODE, coalesce(sum(L.STANDARDAMOUNT + L.VARIATIONAMOUNT), 0) from PACKINGNOTELINE L, PACKINGNOTE PN, STATUS S, DELIVERYHISTORY DH"
				+ " where L.PACKINGNOTELINE_ID = ? and PN.PACKINGNOTE_ID = L.PACKINGNOTE_ID and S.STATUS_ID = PN.STATUS_ID and DH.DELIVERYHISTORY_ID = ?"
				+ " and DH.PRODUCT_LINK_ID = L.PRODUCT_ID group by S.CODE", rs -> {
					DTODeliveredAmountPerStatusCode dto = new DTODeliveredAmountPerStatusCode();
					dto.setStatusCode(rs.getString(1));
					dto.setDeliveredAmount(rs.getDouble(2));
					return dto;
				}, packingNoteLineID, deliveryHistoryID);
	}

	/** Takes the lines of a resident's client delivery note off the delivery history of the old date (they are booked again on the new date). */
	public void updateForClientDeliveryNotesClientResident(long clientID, long clientDeliveryNoteID, long customerID, Date oldDate, Date newDate) throws ServerArchipelException {
		// Passes the resident client table, and oldDate picks the history rows to reduce.
		unbookClientDeliveryNote("CLIENTRESIDENT", clientID, clientDeliveryNoteID, customerID, oldDate);
	}

	public void updateForClientDeliveryNotesClientPrivatePerson(long clientID, long clientDeliveryNoteID, long customerID, Date oldDate, Date newDate) throws ServerArchipelException {
		// Same as the resident case, except the client's distribution point is looked up in
		// CLIENTPRIVATEPERSON.
		unbookClientDeliveryNote("CLIENTPRIVATEPERSON", clientID, clientDeliveryNoteID, customerID, oldDate);
	}

	/**
	 * clientTable is joined into the SQL text, so it must name a table with CLIENT_ID and
	 * DISTRIBUTIONPOINT_ID columns; both callers pass a fixed name.
	 */
	private void unbookClientDeliveryNote(String clientTable, long clientID, long clientDeliveryNoteID, long customerID, Date oldDate) throws ServerArchipelException {
		// The correlated subquery sums QTYCOUNTEDOUT over the note's lines with the row's product,
		// size and finishing method: AMOUNTDELIVERED 12 with matching lines counting 5 becomes 7.
		// coalesce makes rows without matching lines subtract 0, though their SYSTEMUSER_ID and
		// TIMESTAMP are still updated. If the client has no row in clientTable, the distribution
		// point subquery yields NULL and no history row matches.
		BillingSql.update("update DELIVERYHISTORY DH set AMOUNTDELIVERED = AMOUNTDELIVERED - (select coalesce(sum(L.QTYCOUNTEDOUT), 0) from CLIENTDELIVERYNOTELINE L"
				+ " where L.CLIENTDELIVERINOTE_ID = ? and L.PRODUCT_LINK_ID = DH.PRODUCT_LINK_ID and L.SIZEDEFINITION_LINK_ID = DH.SIZEDEFINITION_LINK_ID"
				+ " and L.FINISHINGMETHOD_ID = DH.FINISHINGMETHOD_ID), SYSTEMUSER_ID = ?, TIMESTAMP = ?"
				+ " where DH.CUSTOMER_LINK_ID = ? and DH.DELIVERYDATE = ? and DH.DISTRIBUTIONPOINT_LINK_ID = (select C.DISTRIBUTIONPOINT_ID from " + clientTable + " C where C.CLIENT_ID = ?)",
				clientDeliveryNoteID, getSysUserID(), new Timestamp(System.currentTimeMillis()), customerID, oldDate, clientID);
	}

	/** Fills the planned delivered quantities of the plant through the database package. */
	/** The caller handles a failure of the database procedure. */
	public void processDeliveredQuantitiesPlannedData(long plantID, long plantProcessID, long systemUserID) throws SQLException {
		// try-with-resources closes the statement on both paths. The three IDs bind in the
		// procedure's order: plant, plant process, system user.
		try (CallableStatement stmt = Transaction.getConnection().prepareCall("{call PACK_DELIVERYHISTORY.DELIVEREDQUANTITIESPLANNEDDATA(?, ?, ?)}")) {
			stmt.setLong(1, plantID);
			stmt.setLong(2, plantProcessID);
			stmt.setLong(3, systemUserID);
			stmt.execute();
		}
	}

	/**
	 * Passes the plant ID and then the plant process ID to the database procedure through call.
	 */
	public void processRecalculateNormStockLevels(PlantProcess plantProcess) throws ServerArchipelException {
		call("{call PACK_DELIVERYHISTORY.RECALCULATENORMSTOCKLEVELS(?, ?)}", plantProcess.getPlant().getID(), plantProcess.getID());
	}

	/**
	 * Takes the same parameters as the norm stock level recalculation, for the standard deliveries
	 * procedure.
	 */
	public void processRecalculateStandardDeliveries(PlantProcess plantProcess) throws ServerArchipelException {
		call("{call PACK_DELIVERYHISTORY.RECALCULATESTANDARDDELIVERIES(?, ?)}", plantProcess.getPlant().getID(), plantProcess.getID());
	}

	/**
	 * Binds each param with setObject at its position plus one, so the first value fills
	 * placeholder 1. Failures go to ExceptionHandlerServer, and the statement is closed in
	 * finally.
	 */
	private static void call(String call, Object... params) throws ServerArchipelException {
		CallableStatement stmt = null;
		try {
			stmt = Transaction.getConnection().prepareCall(call);
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(i + 1, params[i]);
			}
			stmt.execute();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
}
