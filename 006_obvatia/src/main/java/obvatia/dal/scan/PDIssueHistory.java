/*
 * Persists IssueHistory rows of ISSUEHISTORY through JDBC and adds the queries that work orders,
 * shipment lists, stock reservations and invoicing need. The base create, store and load paths
 * share readRow and bindRow, which walk the 36 columns of COLUMNS in order. The extra queries
 * build SQL text and hand it to BillingSql, with readWithID as the row mapper whenever whole
 * IssueHistory objects come back. Invoicing runs as a pair: getLinesToInvoice selects the lines
 * still due, and the setLinesToInvoiced methods stamp them with an invoice header afterwards. The
 * appendix export reads a view and attaches invoice headers looked up through pdInvoiceHeader.
 */
package obvatia.dal.scan;

import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockDefinitionPerItem;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.IssueHistory;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemNonPool;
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
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.customer.Language;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.billing.PDInvoiceHeader;
import obvatia.dto.DTONumber;
import obvatia.dto.DTONumber2;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.util.ABSDateUtils;
import java.util.List;
import obvatia.bl.scan.VIssueHistory;

@Repository
public class PDIssueHistory extends PersistenceDelegate<IssueHistory> {

	private static final String COLUMNS = "AMOUNT, ASSIGNDATE, CUSTOMER_LINK_ID, DISTRIBUTIONPOINT_LINK_ID, FORBUSINESSUNIT_ID, ISSUESTATUS, PROCESSBUSINESSUNIT_ID, PRODUCT_LINK_ID, QUANTITY, REASONCODE_ID, SIZEDEFINITION_LINK_ID, SPECIALSIZECHARGESTATUS, STOCKROOM_ID, WEAREREMPLOYMENT_LINK_ID, CURRENCY_ID, EXCHANGECHARGESTATUS, FROMNONUNIQUESTOCK, INVOICEHEADER_ID, INVOICEBUSINESSUNIT_ID, ISSUEGRADE_ID, ORIGINALGRADE_ID, ORIGINALSTOCKDEFPERITEM_ID, PREPCHARGE, SPECIALSIZECHARGEPRICE, STOCKROOMLOCATION_ID, SUBSTITUTEFORPRODUCT_ID, SUBSTITUTEFORSIZEDEFINITION_ID, WORKORDER_ID, WORKSTATIONCODE, UNIQUEITEM_LINK_ID, RELATEDCUSTOMER_LINK_ID, ISSUEDATE, FREEOFCHARGE, WILLBESOLD, SYSTEMUSER_ID, TIMESTAMP";

	public PDIssueHistory() {
		// Thirty-seven placeholders: the ID followed by the 36 columns of COLUMNS; COLUMNS, STORE,
		// readRow and bindRow must all keep the same order and count.
		CREATE = "insert into ISSUEHISTORY (ISSUEHISTORY_ID, " + COLUMNS + ") values (" + getParams(37) + ")";
		STORE = "update ISSUEHISTORY set AMOUNT = ?, ASSIGNDATE = ?, CUSTOMER_LINK_ID = ?, DISTRIBUTIONPOINT_LINK_ID = ?, FORBUSINESSUNIT_ID = ?, ISSUESTATUS = ?, PROCESSBUSINESSUNIT_ID = ?, PRODUCT_LINK_ID = ?, QUANTITY = ?, REASONCODE_ID = ?, SIZEDEFINITION_LINK_ID = ?, SPECIALSIZECHARGESTATUS = ?, STOCKROOM_ID = ?, WEAREREMPLOYMENT_LINK_ID = ?, CURRENCY_ID = ?, EXCHANGECHARGESTATUS = ?, FROMNONUNIQUESTOCK = ?, INVOICEHEADER_ID = ?, INVOICEBUSINESSUNIT_ID = ?, ISSUEGRADE_ID = ?, ORIGINALGRADE_ID = ?, ORIGINALSTOCKDEFPERITEM_ID = ?, PREPCHARGE = ?, SPECIALSIZECHARGEPRICE = ?, STOCKROOMLOCATION_ID = ?, SUBSTITUTEFORPRODUCT_ID = ?, SUBSTITUTEFORSIZEDEFINITION_ID = ?, WORKORDER_ID = ?, WORKSTATIONCODE = ?, UNIQUEITEM_LINK_ID = ?, RELATEDCUSTOMER_LINK_ID = ?, ISSUEDATE = ?, FREEOFCHARGE = ?, WILLBESOLD = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where ISSUEHISTORY_ID = ?";
		LOAD = "select " + COLUMNS + " from ISSUEHISTORY where ISSUEHISTORY_ID = ?";
		REMOVE = "delete from ISSUEHISTORY where ISSUEHISTORY_ID = ?";
	}

	@Override
	public ArrayList<IssueHistory> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<IssueHistory> list = new ArrayList<>();
		try {
			// The "0 = 0" condition lets optional criteria always be added with " and ".
			String sqlStatement = "select ISSUEHISTORY_ID, " + COLUMNS + " from ISSUEHISTORY where 0 = 0";
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement += " and " + sqlWhere;
			}
			stmt = con.prepareStatement(sqlStatement + " order by ISSUEHISTORY_ID");
			// Variables are bound only when the criteria produced a where clause, keeping
			// placeholders and values in step.
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Column 1 is the ID, so the fields are read from column 2 on.
				IssueHistory obj = new IssueHistory(rs.getLong(1));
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
		if ("id".equals(property)) {
			return "ISSUEHISTORY_ID";
		}
		// "customer.id" and the like name the reference column, CUSTOMER_LINK_ID where the table has one, else CUSTOMER_ID
		if (property.endsWith(".id")) {
			// Example: "customer.id" gives CUSTOMER, and ", CUSTOMER_LINK_ID," occurs in the
			// wrapped list, so CUSTOMER_LINK_ID is returned; "stockRoom.id" finds no ",
			// STOCKROOM_LINK_ID," and gives STOCKROOM_ID.
			String base = property.substring(0, property.length() - 3).toUpperCase();
			// Wrapping COLUMNS in ", " and "," lets the first and last columns match too and keeps
			// names whole, so CUSTOMER does not match inside RELATEDCUSTOMER_LINK_ID.
			return (", " + COLUMNS + ",").contains(", " + base + "_LINK_ID,") ? base + "_LINK_ID" : base + "_ID";
		}
		return property.toUpperCase();
	}

	@Override
	public void loadInfo(PreparedStatement stmt, IssueHistory obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			// A missing row raises an SQLException with vendor code 1403 instead of leaving obj
			// unfilled.
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// LOAD selects no ID column, so reading starts at column 1.
			readRow(rs, obj, 1);
		} finally {
			DbUtils.close(rs);
		}
	}

	/** Reads the columns of COLUMNS in their order, starting at idx. */
	int readRow(ResultSet rs, IssueHistory obj, int idx) throws SQLException {
		obj.setAmount(rs.getDouble(idx++));
		obj.setAssignDate(rs.getDate(idx++));
		// SQL NULL links read as 0 through getLong, so each reference object is always created and
		// may carry ID 0.
		obj.setCustomer(new Customer(rs.getLong(idx++)));
		obj.setDistributionPoint(new DistributionPoint(rs.getLong(idx++)));
		obj.setForBusinessUnit(new BusinessUnit(rs.getLong(idx++)));
		obj.setIssueStatus(rs.getInt(idx++));
		obj.setProcessBusinessUnit(new BusinessUnit(rs.getLong(idx++)));
		obj.setProduct(new Product(rs.getLong(idx++)));
		obj.setQuantity(rs.getInt(idx++));
		obj.setReasonCode(new ReasonCode(rs.getLong(idx++)));
		obj.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
		obj.setSpecialSizeChargeStatus(rs.getByte(idx++));
		obj.setStockRoom(new StockRoom(rs.getLong(idx++)));
		obj.setWearerEmployment(new WearerEmployment(rs.getLong(idx++)));
		obj.setCurrency(new Currency(rs.getLong(idx++)));
		obj.setExchangeChargeStatus(rs.getByte(idx++));
		// Flags are stored as "Y" or "N"; anything other than "Y", including NULL, reads as false.
		obj.setFromNonUniqueStock("Y".equals(rs.getString(idx++)));
		// A NULL invoice header reads as 0 through getInt.
		obj.setInvoiceHeaderID(rs.getInt(idx++));
		obj.setInvoicedBusinessUnit(new BusinessUnit(rs.getLong(idx++)));
		obj.setIssueGrade(new QualityGrade(rs.getLong(idx++)));
		obj.setOriginalGrade(new QualityGrade(rs.getLong(idx++)));
		obj.setOriginalStockDefPerItem(new StockDefinitionPerItem(rs.getLong(idx++)));
		obj.setPrepCharge(rs.getInt(idx++));
		obj.setSpecialSizeChargePrice(rs.getDouble(idx++));
		obj.setStockRoomLocation(new StockRoomLocation(rs.getLong(idx++)));
		obj.setSubstituteProduct(new Product(rs.getLong(idx++)));
		obj.setSubstituteSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
		obj.setWorkOrder(new WorkOrder(rs.getLong(idx++)));
		obj.setWorkstationCode(rs.getString(idx++));
		obj.setUniqueItem(new UniqueItemNonPool(rs.getLong(idx++)));
		obj.setRelatedCustomer(new Customer(rs.getLong(idx++)));
		obj.setIssueDate(rs.getDate(idx++));
		obj.setFreeOfCharge("Y".equals(rs.getString(idx++)));
		obj.setWillBeSold("Y".equals(rs.getString(idx++)));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		// The returned index is one past the last column, e.g. starting at 2 reads columns 2 to 37
		// and returns 38.
		return idx;
	}

	private int bindRow(PreparedStatement stmt, IssueHistory obj, long sysUserID, int idx) throws SQLException {
		stmt.setDouble(idx++, obj.getAmount());
		stmt.setDate(idx++, obj.getAssignDate());
		// Each missing reference binds SQL NULL rather than failing on a missing ID.
		stmt.setObject(idx++, obj.getCustomer() != null ? (Object) obj.getCustomer().getID() : null, Types.NUMERIC);
		stmt.setObject(idx++, obj.getDistributionPoint() != null ? (Object) obj.getDistributionPoint().getID() : null, Types.NUMERIC);
		stmt.setObject(idx++, obj.getForBusinessUnit() != null ? (Object) obj.getForBusinessUnit().getID() : null, Types.NUMERIC);
		stmt.setInt(idx++, obj.getIssueStatus());
		stmt.setObject(idx++, obj.getProcessBusinessUnit() != null ? (Object) obj.getProcessBusinessUnit().getID() : null, Types.NUMERIC);
		stmt.setObject(idx++, obj.getProduct() != null ? (Object) obj.getProduct().getID() : null, Types.NUMERIC);
		stmt.setInt(idx++, obj.getQuantity());
		stmt.setObject(idx++, obj.getReasonCode() != null ? (Object) obj.getReasonCode().getID() : null, Types.NUMERIC);
		stmt.setObject(idx++, obj.getSizeDefinition() != null ? (Object) obj.getSizeDefinition().getID() : null, Types.NUMERIC);
		stmt.setByte(idx++, obj.getSpecialSizeChargeStatus());
		stmt.setObject(idx++, obj.getStockRoom() != null ? (Object) obj.getStockRoom().getID() : null, Types.NUMERIC);
		stmt.setObject(idx++, obj.getWearerEmployment() != null ? (Object) obj.getWearerEmployment().getID() : null, Types.NUMERIC);
		stmt.setObject(idx++, obj.getCurrency() != null ? (Object) obj.getCurrency().getID() : null, Types.NUMERIC);
		stmt.setByte(idx++, obj.getExchangeChargeStatus());
		stmt.setString(idx++, obj.isFromNonUniqueStock() ? "Y" : "N");
		stmt.setInt(idx++, obj.getInvoiceHeaderID());
		stmt.setObject(idx++, obj.getInvoicedBusinessUnit() != null ? (Object) obj.getInvoicedBusinessUnit().getID() : null, Types.NUMERIC);
		stmt.setObject(idx++, obj.getIssueGrade() != null ? (Object) obj.getIssueGrade().getID() : null, Types.NUMERIC);
		stmt.setObject(idx++, obj.getOriginalGrade() != null ? (Object) obj.getOriginalGrade().getID() : null, Types.NUMERIC);
		stmt.setObject(idx++, obj.getOriginalStockDefPerItem() != null ? (Object) obj.getOriginalStockDefPerItem().getID() : null, Types.NUMERIC);
		stmt.setInt(idx++, obj.getPrepCharge());
		stmt.setDouble(idx++, obj.getSpecialSizeChargePrice());
		stmt.setObject(idx++, obj.getStockRoomLocation() != null ? (Object) obj.getStockRoomLocation().getID() : null, Types.NUMERIC);
		stmt.setObject(idx++, obj.getSubstituteProduct() != null ? (Object) obj.getSubstituteProduct().getID() : null, Types.NUMERIC);
		stmt.setObject(idx++, obj.getSubstituteSizeDefinition() != null ? (Object) obj.getSubstituteSizeDefinition().getID() : null, Types.NUMERIC);
		stmt.setObject(idx++, obj.getWorkOrder() != null ? (Object) obj.getWorkOrder().getID() : null, Types.NUMERIC);
		stmt.setString(idx++, obj.getWorkstationCode());
		stmt.setObject(idx++, obj.getUniqueItem() != null ? (Object) obj.getUniqueItem().getID() : null, Types.NUMERIC);
		stmt.setObject(idx++, obj.getRelatedCustomer() != null ? (Object) obj.getRelatedCustomer().getID() : null, Types.NUMERIC);
		stmt.setDate(idx++, obj.getIssueDate());
		stmt.setString(idx++, obj.isFreeOfCharge() ? "Y" : "N");
		stmt.setString(idx++, obj.isWillBeSold() ? "Y" : "N");
		// The stored user and timestamp are the caller's ID and the current time, not the values
		// held on obj.
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public long create(PreparedStatement stmt, IssueHistory obj, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "ISSUEHISTORY");
		stmt.setLong(1, id);
		// Starting at 2 fills placeholders 2 to 37 after the ID at placeholder 1.
		bindRow(stmt, obj, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, IssueHistory obj, long sysUserID) throws Exception {
		// Starting at 1 fills placeholders 1 to 36; the returned 37 is the placeholder of the
		// where clause's ID.
		int idx = bindRow(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		// When no row has this ID, nothing is updated and the same 1403 SQLException is raised.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * Used only by the appendix export below, to fetch each invoice header's details.
	 */
	private PDInvoiceHeader pdInvoiceHeader;

	/**
	 * Row mapper for queries that select ISSUEHISTORY_ID first and then COLUMNS in order.
	 */
	private IssueHistory readWithID(ResultSet rs) throws SQLException {
		IssueHistory ih = new IssueHistory(rs.getLong(1));
		readRow(rs, ih, 2);
		return ih;
	}

	/**
	 * The where text is inserted as given, so its placeholders must match params in number and
	 * order; results are sorted by ID.
	 */
	private ArrayList<IssueHistory> select(String where, Object... params) throws ServerArchipelException {
		return BillingSql.list("select ISSUEHISTORY_ID, " + COLUMNS + " from ISSUEHISTORY where " + where + " order by ISSUEHISTORY_ID", this::readWithID, params);
	}

	public ArrayList<IssueHistory> getIssuedItemsForWorkOrder(long workOrderID) throws ServerArchipelException {
		return select("WORKORDER_ID = ?", workOrderID);
	}

	/** The product (number) and size (number2) issued as substitute for the ordered product and size on the work order, or null. */
	public DTONumber2 getIssuedSubstituteItemsForWorkOrder(long workOrderID, long productID, long sizeDefinitionID) throws ServerArchipelException {
		// Sorting by ID descending puts the most recent matching issue first, and that row
		// supplies the product and size.
		return BillingSql.first("select PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID from ISSUEHISTORY where WORKORDER_ID = ? and SUBSTITUTEFORPRODUCT_ID = ? and SUBSTITUTEFORSIZEDEFINITION_ID = ?"
				+ " order by ISSUEHISTORY_ID desc", rs -> new DTONumber2(workOrderID, rs.getLong(1), rs.getLong(2)), workOrderID, productID, sizeDefinitionID);
	}

	/** The issues made for the shipment list lines (the numbers of the DTOs). */
	public ArrayList<IssueHistory> getItemsOnShipmentList(ArrayList<DTONumber> shipmentListLineIDs) throws ServerArchipelException {
		// Returns early for null or empty input, which also avoids an empty "in ()" list in the
		// SQL.
		if (shipmentListLineIDs == null || shipmentListLineIDs.isEmpty()) {
			return new ArrayList<>();
		}
		List<Long> ids = new ArrayList<>();
		for (DTONumber dto : shipmentListLineIDs) {
			ids.add(dto.getNumber());
		}
		// The IDs are passed in list order, matching the placeholders that marks builds from the
		// same list.
		return select("SHIPMENTLISTLINE_ID in (" + BillingSql.marks(ids) + ")", ids.toArray());
	}

	/** The last assign date of an item of the reservation's stock definition and grade, or null. */
	public Date getMaxAssignDate(StockReservationPerGrade reservation) throws ServerArchipelException {
		// The grade ID is bound twice: the first copy tests for -1, meaning no grade, which turns
		// the grade filter off, and the second is compared with ORIGINALGRADE_ID. Example: with no
		// grade both are -1, so "-1 = -1" holds and every grade counts. With no matching rows, max
		// gives SQL NULL and the result is null.
		return BillingSql.first("select max(ASSIGNDATE) from ISSUEHISTORY where ORIGINALSTOCKDEFPERITEM_ID = ? and (? = -1 or ORIGINALGRADE_ID = ?)", rs -> rs.getDate(1),
				reservation.getStockDefinitionPerItem() != null ? reservation.getStockDefinitionPerItem().getID() : -1,
				reservation.getQualityGrade() != null ? reservation.getQualityGrade().getID() : -1L, reservation.getQualityGrade() != null ? reservation.getQualityGrade().getID() : -1L);
	}

	/** Sets the date the item came into circulation on its latest issue that has none yet. */
	public void updateInCirculationDate(long uniqueItemID, Date date) throws ServerArchipelException {
		// The subquery picks the highest issue ID of the unique item, so only its latest issue is
		// touched; if that issue already has a date, nothing changes and earlier issues are never
		// filled. The year and week both come from the same date.
		BillingSql.update("update ISSUEHISTORY set INCIRCDATE = ?, INCIRCYEAR = ?, INCIRCWEEK = ? where ISSUEHISTORY_ID = (select max(I.ISSUEHISTORY_ID) from ISSUEHISTORY I"
				+ " where I.UNIQUEITEM_LINK_ID = ?) and INCIRCDATE is null", date, ABSDateUtils.getYearNumberOfWeek(date), ABSDateUtils.getWeekNumber(date), uniqueItemID);
	}

	/** Lines to invoice: not invoiced yet, or with a special size or exchange charge still to invoice (status 1). */
	private static final String TO_INVOICE = " and (coalesce(IH.INVOICEHEADER_ID, 0) = 0 or IH.SPECIALSIZECHARGESTATUS = 1 or IH.EXCHANGECHARGESTATUS = 1)";

	public ArrayList<IssueHistory> getLinesToInvoice(BusinessUnit invoiceBU, Customer customer, Date invoiceDate) throws ServerArchipelException {
		// The invoice date serves as the end date, with no start date, no activity filter and
		// free-of-charge issues included.
		return getLinesToInvoice(invoiceBU, customer, null, invoiceDate, null, false);
	}

	/**
	 * Issues of the customer up to the end date (from the start date when given) still to
	 * invoice, for the invoicing business unit when given and for the activities when given.
	 * withoutFreeOfCharge leaves the free of charge issues out.
	 */
	public ArrayList<IssueHistory> getLinesToInvoice(BusinessUnit invoiceBU, Customer customer, Date startDate, Date endDate, ArrayList<CustomerActivities> activities,
			boolean withoutFreeOfCharge) throws ServerArchipelException {
		List<Object> params = new ArrayList<>();
		// COLUMNS.replace prefixes every column after the first with "IH.", and the literal
		// supplies the first, e.g. "AMOUNT, ASSIGNDATE" becomes "IH.AMOUNT, IH.ASSIGNDATE". The
		// joins to PRODUCT and PRODUCTGROUP leave out issues whose product has no product row or
		// no product group row.
		StringBuilder sql = new StringBuilder("select IH.ISSUEHISTORY_ID, IH." + COLUMNS.replace(", ", ", IH.") + " from ISSUEHISTORY IH, PRODUCT P, PRODUCTGROUP PG"
				+ " where P.PRODUCT_ID = IH.PRODUCT_LINK_ID and PG.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID and IH.CUSTOMER_LINK_ID = ? and IH.ISSUEDATE <= ?" + TO_INVOICE);
		// Parameters are added in placeholder order: customer, end date, then each optional filter
		// in the order its SQL is appended. The customer must not be null.
		params.add(customer.getID());
		params.add(endDate);
		if (startDate != null) {
			sql.append(" and IH.ISSUEDATE >= ?");
			params.add(startDate);
		}
		if (invoiceBU != null) {
			sql.append(" and IH.INVOICEBUSINESSUNIT_ID = ?");
			params.add(invoiceBU.getID());
		}
		if (activities != null && !activities.isEmpty()) {
			// One activity ID is added per activity, in list order, to fill the placeholders that
			// marks builds from the same list.
			sql.append(" and PG.ACTIVITY_ID in (").append(BillingSql.marks(activities)).append(")");
			for (CustomerActivities activity : activities) {
				params.add(activity.getActivity().getID());
			}
		}
		if (withoutFreeOfCharge) {
			sql.append(" and coalesce(IH.FREEOFCHARGE, 'N') = 'N'");
		}
		// Lines come grouped by processing business unit and in ID order within each unit.
		sql.append(" order by IH.PROCESSBUSINESSUNIT_ID, IH.ISSUEHISTORY_ID");
		return BillingSql.list(sql.toString(), this::readWithID, params.toArray());
	}

	public void setLinesToInvoiced(ArrayList<IssueHistory> lines, InvoiceHeader invoiceHeader) throws ServerArchipelException {
		// Overwrites the header of every line with this invoice's ID.
		setInvoiced(lines, "INVOICEHEADER_ID = ?", invoiceHeader.getID());
	}

	/** Marks the special size charge of the lines as invoiced (status 2). */
	public void setLinesToInvoicedForSpecialSizeCharge(ArrayList<IssueHistory> lines, InvoiceHeader invoiceHeader) throws ServerArchipelException {
		// Coalesce keeps a header already on the line and fills in this invoice only where the
		// column is NULL.
		setInvoiced(lines, "SPECIALSIZECHARGESTATUS = 2, INVOICEHEADER_ID = coalesce(INVOICEHEADER_ID, ?)", invoiceHeader.getID());
	}

	/** Marks the exchange charge of the lines as invoiced (status 2). */
	public void setLinesToInvoicedForExchangeCharge(ArrayList<IssueHistory> lines, InvoiceHeader invoiceHeader) throws ServerArchipelException {
		setInvoiced(lines, "EXCHANGECHARGESTATUS = 2, INVOICEHEADER_ID = coalesce(INVOICEHEADER_ID, ?)", invoiceHeader.getID());
	}

	private void setInvoiced(List<IssueHistory> lines, String set, long invoiceHeaderID) throws ServerArchipelException {
		// A null list does nothing; an empty list runs no updates.
		if (lines == null) {
			return;
		}
		// One timestamp is shared by all lines of the call.
		Timestamp now = new Timestamp(System.currentTimeMillis());
		for (IssueHistory line : lines) {
			// Runs one update per line. The invoice ID is bound first, so the set text must
			// contain exactly one placeholder and it must come before SYSTEMUSER_ID.
			BillingSql.update("update ISSUEHISTORY set " + set + ", SYSTEMUSER_ID = ?, TIMESTAMP = ? where ISSUEHISTORY_ID = ?", invoiceHeaderID, getSysUserID(), now, line.getID());
		}
	}

	/** The issue lines with prep charge of the invoice (or of the invoices under the parent invoice), in the debtor's language, for the Stralfors appendix. */
	public ArrayList getLinesStralforsExport_IssueHistory(long invoiceHeaderID, long parentHeaderID, Language language) throws ServerArchipelException {
		ArrayList<VIssueHistory> lines = new ArrayList<>();
		InvoiceHeader header = null;
		long headerID = -1;
		// With a parent ID above 0, the lines of all child invoices of that parent are read;
		// otherwise those of the single invoice. Only lines with a nonzero prep charge in the
		// given language are read.
		for (VIssueHistory v : BillingSql.list("select V.PREPCHARGE, V.PRODUCTCODE, V.PRODUCTDESC, V.QUANTITY, V.SIZEDEFINITIONCODE, V.SIZEDEFINITIONDESC, V.WEARERNAME, V.WEARERNUMBER,"
				+ " V.ISSUEYEAR, V.ISSUEWEEK, V.DEPARTMENTNUMBER, V.DEPARTMENTDESC, V.INVOICEHEADER_ID from V_ISSUEHISTORY V where "
				+ (parentHeaderID > 0 ? "V.INVOICEHEADER_ID in (select H.INVOICEHEADER_ID from INVOICEHEADER H where H.PARENTINVOICEHEADER_ID = ?)" : "V.INVOICEHEADER_ID = ?")
				+ " and V.PREPCHARGE <> 0 and V.LANGUAGE_ID = ? order by V.INVOICEHEADER_ID", rs -> {
					VIssueHistory v = new VIssueHistory();
					int i = 1;
					v.setPrepCharge(rs.getDouble(i++));
					v.setProductCode(rs.getString(i++));
					v.setProductDesc(rs.getString(i++));
					v.setQuantity(rs.getInt(i++));
					v.setSizeDefinitionCode(rs.getString(i++));
					v.setSizeDefinitionDesc(rs.getString(i++));
					v.setWearerName(rs.getString(i++));
					v.setWearerNumber(rs.getLong(i++));
					v.setYear(rs.getInt(i++));
					v.setWeek(rs.getInt(i++));
					v.setDepartmentNumber(rs.getLong(i++));
					v.setDepartmentDesc(rs.getString(i++));
					v.setID(rs.getLong(i));
					return v;
				}, parentHeaderID > 0 ? parentHeaderID : invoiceHeaderID, language.getID())) {
			// the row's ID carries the invoice header until the header is attached; rows come ordered by header
			if (v.getID() != headerID) {
				headerID = v.getID();
				header = pdInvoiceHeader.getInvoiceHeaderInfoForStralfors(headerID, language);
			}
			v.setInvoiceHeader(header);
			// The temporary header ID is cleared once the header object is attached.
			v.setID(-1);
			lines.add(v);
		}
		return lines;
	}
}
