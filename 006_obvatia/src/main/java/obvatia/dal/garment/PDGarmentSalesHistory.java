/*
 * Persists garment sales as GARMENTSALESHISTORY rows and moves them through packing notes and
 * invoicing. The generic create, store and loadInfo methods bind and read all 33 columns in the
 * order of TABLE_FIELDS, and readDataIntoObject, wrapped by read, also maps rows for the list
 * queries. Sales are first fetched for a packing note, then bulk-linked to packing note lines,
 * then selected for invoicing and linked to an invoice header by line, by sales order line, emblem
 * or work order; only rows whose link column is still null are taken in the bulk updates. A last
 * query builds export lines that carry their invoice header, loaded through pdInvoiceHeader.
 */
package obvatia.dal.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.garment.DTOGarmentSalesHistory;
import obvatia.bl.garment.GarmentSalesHistory;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.SalesWearer;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.VGarmentSalesHistory;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.garment.WorkOrderLineEmblem;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.billing.PDInvoiceHeader;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

/**
 * Garments sold (GARMENTSALESHISTORY), put on packing notes and invoiced once.
 */
@Repository
public class PDGarmentSalesHistory extends PersistenceDelegate<GarmentSalesHistory> {

	/**
	 * Loads the invoice header attached to each export line in getLinesStralforsExport_Sales.
	 */
	private PDInvoiceHeader pdInvoiceHeader;

	public PDGarmentSalesHistory() {
		// Thirty-three columns, matching getParams(33) in CREATE and the 33 values bound in
		// create; UNIQUEITEM_ID sits thirty-first, just before the user and timestamp columns.
		TABLE_FIELDS = "GARMENTSALESHISTORY_ID, AMOUNT, CUSTOMER_ID, CUSTOMERRELATED, DAY, DEPARTMENT_ID, DISCOUNTPERCENTAGE, DISTRIBUTIONPOINT_ID, INVOICEBUSINESSUNIT_ID, PROCESSBUSINESSUNIT_ID, PRODUCT_ID, QUALITYGRADE_ID, QUANTITY, REASONCODE_ID, RESVALPERCENTAGE, SALESPRICE, SALESDATE, SIZEDEFINITION_ID, STATUS, STOCKROOM_ID, WEAREREMPLOYMENT_ID, WEEK, WORKORDERLINE_ID, WORKORDERLINEEMBLEM_ID, YEAR, CURRENCY_ID, PACKINGNOTELINE_ID, PRIMARYID, SALESWEARER_ID, INVOICEHEADER_ID, UNIQUEITEM_ID, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into GARMENTSALESHISTORY (" + TABLE_FIELDS + ") values (" + getParams(33) + ")";
		LOAD = "select " + TABLE_FIELDS + " from GARMENTSALESHISTORY where GARMENTSALESHISTORY_ID = ?";
		STORE = "update GARMENTSALESHISTORY set AMOUNT = ?, CUSTOMER_ID = ?, CUSTOMERRELATED = ?, DAY = ?, DEPARTMENT_ID = ?, DISCOUNTPERCENTAGE = ?, DISTRIBUTIONPOINT_ID = ?, INVOICEBUSINESSUNIT_ID = ?, PROCESSBUSINESSUNIT_ID = ?, PRODUCT_ID = ?, QUALITYGRADE_ID = ?, QUANTITY = ?, REASONCODE_ID = ?, RESVALPERCENTAGE = ?, SALESPRICE = ?, SALESDATE = ?, SIZEDEFINITION_ID = ?, STATUS = ?, STOCKROOM_ID = ?, WEAREREMPLOYMENT_ID = ?, WEEK = ?, WORKORDERLINE_ID = ?, WORKORDERLINEEMBLEM_ID = ?, YEAR = ?, CURRENCY_ID = ?, PACKINGNOTELINE_ID = ?, PRIMARYID = ?, SALESWEARER_ID = ?, INVOICEHEADER_ID = ?, UNIQUEITEM_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where GARMENTSALESHISTORY_ID = ?";
		REMOVE = "delete from GARMENTSALESHISTORY where GARMENTSALESHISTORY_ID = ?";
		TABLENAME = "GARMENTSALESHISTORY";
	}

	@Override
	public long create(PreparedStatement stmt, GarmentSalesHistory obj, long sysUserID) throws Exception {
		obj.setID(getTableNextID(Transaction.getConnection(), "GARMENTSALESHISTORY"));
		// Argument order must follow TABLE_FIELDS one by one; readDataIntoObject reads
		// CUSTOMERRELATED back as true only for the string "Y".
		BillingSql.bind(stmt, obj.getID(), obj.getAmount(), PDRowSupport.id(obj.getCustomer()), obj.isCustomerRelated(), obj.getDay(), PDRowSupport.id(obj.getDepartment()), obj.getDiscountPercentage(), PDRowSupport.id(obj.getDistributionPoint()), PDRowSupport.id(obj.getInvoiceBusinessUnit()), PDRowSupport.id(obj.getProcessBusinessUnit()), PDRowSupport.id(obj.getProduct()), PDRowSupport.id(obj.getQualityGrade()), obj.getQuantity(), PDRowSupport.id(obj.getReasonCode()), obj.getResValPercentage(), obj.getSalesPrice(), obj.getSalesdate(), PDRowSupport.id(obj.getSizeDefinition()), obj.getStatus(), PDRowSupport.id(obj.getStockRoom()), PDRowSupport.id(obj.getWearerEmployment()), obj.getWeek(), PDRowSupport.id(obj.getWorkOrderLine()), PDRowSupport.id(obj.getWorkOrderLineEmblem()), obj.getYear(), PDRowSupport.id(obj.getCurrency()), PDRowSupport.id(obj.getPackingNoteLine()), obj.getPrimaryID(), PDRowSupport.id(obj.getSalesWearer()), obj.getInvoiceHeaderID(), PDRowSupport.id(obj.getUniqueItem()), sysUserID, PDRowSupport.now());
		stmt.execute();
		return obj.getID();
	}

	@Override
	public void store(PreparedStatement stmt, GarmentSalesHistory obj, long sysUserID) throws Exception {
		// Same values as in create without the leading ID, which goes last to fill the where
		// placeholder of STORE.
		BillingSql.bind(stmt, obj.getAmount(), PDRowSupport.id(obj.getCustomer()), obj.isCustomerRelated(), obj.getDay(), PDRowSupport.id(obj.getDepartment()), obj.getDiscountPercentage(), PDRowSupport.id(obj.getDistributionPoint()), PDRowSupport.id(obj.getInvoiceBusinessUnit()), PDRowSupport.id(obj.getProcessBusinessUnit()), PDRowSupport.id(obj.getProduct()), PDRowSupport.id(obj.getQualityGrade()), obj.getQuantity(), PDRowSupport.id(obj.getReasonCode()), obj.getResValPercentage(), obj.getSalesPrice(), obj.getSalesdate(), PDRowSupport.id(obj.getSizeDefinition()), obj.getStatus(), PDRowSupport.id(obj.getStockRoom()), PDRowSupport.id(obj.getWearerEmployment()), obj.getWeek(), PDRowSupport.id(obj.getWorkOrderLine()), PDRowSupport.id(obj.getWorkOrderLineEmblem()), obj.getYear(), PDRowSupport.id(obj.getCurrency()), PDRowSupport.id(obj.getPackingNoteLine()), obj.getPrimaryID(), PDRowSupport.id(obj.getSalesWearer()), obj.getInvoiceHeaderID(), PDRowSupport.id(obj.getUniqueItem()), sysUserID, PDRowSupport.now(), obj.getID());
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, GarmentSalesHistory obj) throws Exception {
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			if (!rs.next())
				throw new SQLException("", "", 1403);
			// Column 1 is the ID, since LOAD selects the full TABLE_FIELDS list.
			readDataIntoObject(rs, obj, 1);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, GarmentSalesHistory obj, int idx) throws SQLException {
		obj.setID(rs.getLong(idx++));
		obj.setAmount(rs.getDouble(idx++));
		obj.setCustomer(PDRowSupport.ref(rs, idx++, Customer::new));
		// Null or any value other than "Y" gives false.
		obj.setCustomerRelated("Y".equals(rs.getString(idx++)));
		obj.setDay(rs.getInt(idx++));
		obj.setDepartment(PDRowSupport.ref(rs, idx++, Department::new));
		obj.setDiscountPercentage(rs.getDouble(idx++));
		obj.setDistributionPoint(PDRowSupport.ref(rs, idx++, DistributionPoint::new));
		obj.setInvoiceBusinessUnit(PDRowSupport.ref(rs, idx++, BusinessUnit::new));
		obj.setProcessBusinessUnit(PDRowSupport.ref(rs, idx++, BusinessUnit::new));
		obj.setProduct(PDRowSupport.ref(rs, idx++, Product::new));
		obj.setQualityGrade(PDRowSupport.ref(rs, idx++, QualityGrade::new));
		obj.setQuantity(rs.getInt(idx++));
		obj.setReasonCode(PDRowSupport.ref(rs, idx++, ReasonCode::new));
		obj.setResValPercentage(rs.getDouble(idx++));
		obj.setSalesPrice(rs.getDouble(idx++));
		// SALESDATE is read as a timestamp, so its time of day is kept; the invoicing queries rely
		// on this to bound days.
		obj.setSalesdate(rs.getTimestamp(idx++));
		obj.setSizeDefinition(PDRowSupport.ref(rs, idx++, SizeDefinition::new));
		obj.setStatus(rs.getInt(idx++));
		obj.setStockRoom(PDRowSupport.ref(rs, idx++, StockRoom::new));
		obj.setWearerEmployment(PDRowSupport.ref(rs, idx++, WearerEmployment::new));
		obj.setWeek(rs.getInt(idx++));
		obj.setWorkOrderLine(PDRowSupport.ref(rs, idx++, WorkOrderLine::new));
		obj.setWorkOrderLineEmblem(PDRowSupport.ref(rs, idx++, WorkOrderLineEmblem::new));
		obj.setYear(rs.getInt(idx++));
		obj.setCurrency(PDRowSupport.ref(rs, idx++, Currency::new));
		obj.setPackingNoteLine(PDRowSupport.ref(rs, idx++, PackingNoteLine::new));
		obj.setPrimaryID(rs.getString(idx++));
		obj.setSalesWearer(PDRowSupport.ref(rs, idx++, SalesWearer::new));
		// Under JDBC a null INVOICEHEADER_ID reads as 0, so a line not yet invoiced carries 0
		// here.
		obj.setInvoiceHeaderID(rs.getLong(idx++));
		idx++; // the item itself is known by its primary ID
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		// Starting at 1, the 33 columns are consumed and 34 is returned.
		return idx;
	}

	/**
	 * True when any sale points at a line of the work order.
	 */
	public boolean existsGarmentSalesHistory(long workOrderID) throws ServerArchipelException {
		return BillingSql.exists("select 1 from GARMENTSALESHISTORY GSH join WORKORDERLINE WOL on WOL.WORKORDERLINE_ID = GSH.WORKORDERLINE_ID where WOL.WORKORDER_ID = ?",
				workOrderID);
	}

	/** The sales of the work order not on a packing note yet. */
	public List<GarmentSalesHistory> getLinesForPackingNote(long workOrderID) throws ServerArchipelException {
		// getTableFields("GSH") gives the same columns as TABLE_FIELDS with the alias, so read can
		// map them positionally.
		return BillingSql.list("select " + getTableFields("GSH") + " from GARMENTSALESHISTORY GSH join WORKORDERLINE WOL on WOL.WORKORDERLINE_ID = GSH.WORKORDERLINE_ID"
				+ " where WOL.WORKORDER_ID = ? and GSH.PACKINGNOTELINE_ID is null order by GSH.GARMENTSALESHISTORY_ID", this::read, workOrderID);
	}

	/**
	 * Puts the sales not on a note yet of the product and size of each packing note line, of the
	 * note's distribution point, on the line.
	 */
	public void updateGarmentSalesHistoryForPackingNote(List<PackingNoteLine> lines) throws ServerArchipelException {
		// Lines without a product, size or packing note are skipped; each update can move many
		// sales, and since only sales with no packing note line are taken, an earlier line in the
		// list claims the shared sales when two lines match the same product, size and
		// distribution point.
		for (PackingNoteLine line : lines) {
			if (line.getProduct() != null && line.getSizeDefinition() != null && line.getPackingNote() != null) {
				BillingSql.update("update GARMENTSALESHISTORY set PACKINGNOTELINE_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PACKINGNOTELINE_ID is null and PRODUCT_ID = ?"
						+ " and SIZEDEFINITION_ID = ? and DISTRIBUTIONPOINT_ID = (select DISTRIBUTIONPOINT_ID from PACKINGNOTE where PACKINGNOTE_ID = ?)", line.getID(),
						getSysUserID(), PDRowSupport.now(), line.getProduct().getID(), line.getSizeDefinition().getID(), line.getPackingNote().getID());
			}
		}
	}

	/**
	 * The customer's sales in the period not invoiced yet (all when tgForecastGen), of the invoice
	 * business unit when given, of the product groups of the activities when given.
	 */
	public ArrayList<GarmentSalesHistory> getLinesToInvoice(BusinessUnit invoiceBU, Customer customer, Date startDate, Date endDate, boolean tgForecastGen,
			List<?> customerActivities) throws ServerArchipelException {
		List<Long> activities = new ArrayList<>();
		if (customerActivities != null) {
			// Every element is cast to CustomerActivities, so any other type throws
			// ClassCastException; activities with no activity are left out.
			for (Object o : customerActivities) {
				CustomerActivities ca = (CustomerActivities) o;
				if (ca.getActivity() != null) {
					activities.add(ca.getActivity().getID());
				}
			}
		}
		// The end bound adds one day less one millisecond, so for an endDate at midnight the range
		// covers that whole day up to 23:59:59.999. A null invoiceBU binds -1 into both
		// placeholders of the business unit test, where "? <= 0" then makes it pass for every row.
		List<Object> params = new ArrayList<>(List.of(customer.getID(), new Timestamp(startDate.getTime()), new Timestamp(endDate.getTime() + 86_400_000L - 1),
				invoiceBU == null ? -1L : invoiceBU.getID(), invoiceBU == null ? -1L : invoiceBU.getID()));
		// Activity IDs follow the five fixed values, matching the order of their marks in the SQL.
		params.addAll(activities);
		// With tgForecastGen invoiced sales are included as well; with no activities the product
		// group filter is left out.
		return BillingSql.list("select " + getTableFields("GSH") + " from GARMENTSALESHISTORY GSH where GSH.CUSTOMER_ID = ? and GSH.SALESDATE between ? and ?"
				+ " and (? <= 0 or GSH.INVOICEBUSINESSUNIT_ID = ?)" + (tgForecastGen ? "" : " and GSH.INVOICEHEADER_ID is null")
				+ (activities.isEmpty() ? "" : " and GSH.PRODUCT_ID in (select P.PRODUCT_ID from PRODUCT P join PRODUCTGROUP PG on PG.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID"
						+ " where PG.ACTIVITY_ID in (" + BillingSql.marks(activities) + "))") + " order by GSH.SALESDATE", this::read, params.toArray());
	}

	/** The customer's sales up to the invoice date not invoiced yet, of the business unit. */
	public ArrayList<GarmentSalesHistory> getLinesToInvoice(BusinessUnit invoiceBU, Customer customer, Date invoiceDate) throws ServerArchipelException {
		// Adding a full day and using "<" takes every sale up to the end of the invoice date when
		// that date is at midnight. The unaliased TABLE_FIELDS fits because the table has no alias
		// here.
		return BillingSql.list("select " + TABLE_FIELDS + " from GARMENTSALESHISTORY where CUSTOMER_ID = ? and SALESDATE < ? and (? <= 0 or INVOICEBUSINESSUNIT_ID = ?)"
				+ " and INVOICEHEADER_ID is null order by SALESDATE", this::read, customer.getID(), new Timestamp(invoiceDate.getTime() + 86_400_000L),
				invoiceBU == null ? -1L : invoiceBU.getID(), invoiceBU == null ? -1L : invoiceBU.getID());
	}

	/** Links the sales lines to the invoice. */
	public void setLinesToInvoiced(List<?> lines, InvoiceHeader invoiceHeader) throws ServerArchipelException {
		// A null list does nothing; each element is taken as a PersistentObject and linked by its
		// ID.
		if (lines == null) {
			return;
		}
		for (Object o : lines) {
			setInvoiced(((PersistentObject) o).getID(), invoiceHeader);
		}
	}

	/** Links the sales of the sales order lines (their work order lines or emblems) to the invoice. */
	public void setLinesToInvoicedForSalesOrder(List<DTOGarmentSalesHistory> lines, InvoiceHeader invoiceHeader) throws ServerArchipelException {
		if (lines == null) {
			return;
		}
		for (DTOGarmentSalesHistory dto : lines) {
			// With an emblem ID above zero every not yet invoiced sale of that emblem is linked,
			// not only the DTO's own row; otherwise the single row with the DTO's ID is linked.
			if (dto.getWorkOrderLineEmblemId() > 0) {
				BillingSql.update("update GARMENTSALESHISTORY set INVOICEHEADER_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WORKORDERLINEEMBLEM_ID = ? and INVOICEHEADER_ID is null",
						invoiceHeader.getID(), getSysUserID(), PDRowSupport.now(), dto.getWorkOrderLineEmblemId());
			} else {
				setInvoiced(dto.getID(), invoiceHeader);
			}
		}
	}

	/** Links the sales of the work orders (and their credit notes) to the invoice. */
	public void setLinesToInvoicedForWO(List<?> workOrders, InvoiceHeader invoiceHeader) throws ServerArchipelException {
		if (workOrders == null) {
			return;
		}
		for (Object o : workOrders) {
			// One update per element, whose ID is used as the work order ID; sales already on an
			// invoice are left as they are.
			BillingSql.update("update GARMENTSALESHISTORY set INVOICEHEADER_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where INVOICEHEADER_ID is null and WORKORDERLINE_ID in"
					+ " (select WORKORDERLINE_ID from WORKORDERLINE where WORKORDER_ID = ?)", invoiceHeader.getID(), getSysUserID(), PDRowSupport.now(), ((PersistentObject) o).getID());
		}
	}

	private void setInvoiced(long garmentSalesHistoryID, InvoiceHeader invoiceHeader) throws ServerArchipelException {
		// Links by ID whether or not the row is invoiced already; a null header writes NULL and so
		// unlinks the sale.
		BillingSql.update("update GARMENTSALESHISTORY set INVOICEHEADER_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where GARMENTSALESHISTORY_ID = ?",
				invoiceHeader == null ? null : invoiceHeader.getID(), getSysUserID(), PDRowSupport.now(), garmentSalesHistoryID);
	}

	/** Per invoice line of the invoice the name of the sales wearer it was sold to. */
	public Map<Long, String> getSalesWearersByInvoiceLines(long invoiceHeaderID) throws ServerArchipelException {
		// When two sales share an invoice line, the name of the row read last is kept.
		Map<Long, String> result = new HashMap<>();
		for (Object[] row : BillingSql.list("select GSH.INVOICELINE_ID, SW.NAME from GARMENTSALESHISTORY GSH join SALESWEARER SW on SW.SALESWEARER_ID = GSH.SALESWEARER_ID"
				+ " where GSH.INVOICEHEADER_ID = ? and GSH.INVOICELINE_ID is not null", rs -> new Object[] { rs.getLong(1), rs.getString(2) }, invoiceHeaderID)) {
			result.put((Long) row[0], (String) row[1]);
		}
		return result;
	}

	/**
	 * The sales of the invoice (or of the invoices under the parent invoice), in the debtor's
	 * language, for the Stralfors appendix.
	 */
	public ArrayList getLinesStralforsExport_Sales(long invoiceHeaderID, long parentHeaderID, Language language) throws ServerArchipelException {
		ArrayList<VGarmentSalesHistory> lines = new ArrayList<>();
		InvoiceHeader header = null;
		long headerID = -1;
		// With a parent header above zero the sales of all its child invoices are selected,
		// otherwise those of the one invoice; the single placeholder takes whichever ID applies.
		for (VGarmentSalesHistory v : BillingSql.list("select V.AMOUNT, V.DISCOUNTPERCENTAGE, V.PRODUCTCODE, V.PRODUCTDESC, V.QUANTITY, V.SALESPRICE, V.SIZECODE, V.WEARERNAME,"
				+ " V.WEARERNUMBER, V.SALESYEAR, V.SALESWEEK, V.DEPARTMENTNUMBER, V.DEPARTMENTDESC, V.INVOICEHEADER_ID from V_GARMENTSALESHISTORY V where "
				+ (parentHeaderID > 0 ? "V.INVOICEHEADER_ID in (select H.INVOICEHEADER_ID from INVOICEHEADER H where H.PARENTINVOICEHEADER_ID = ?)" : "V.INVOICEHEADER_ID = ?")
				+ " and V.LANGUAGE_ID = ? order by V.INVOICEHEADER_ID", rs -> {
					VGarmentSalesHistory v = new VGarmentSalesHistory();
					int i = 1;
					v.setAmount(rs.getDouble(i++));
					v.setDiscountPercentage(rs.getDouble(i++));
					v.setProductCode(rs.getString(i++));
					v.setProductDesc(rs.getString(i++));
					v.setQuantity(rs.getInt(i++));
					v.setSalesPrice(rs.getDouble(i++));
					v.setSizeCode(rs.getString(i++));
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
			// The ID is set to -1 once the header is attached, so no export line keeps the header
			// ID as its own.
			v.setID(-1);
			lines.add(v);
		}
		return lines;
	}

	/**
	 * Row mapper passed to the list queries; it reads from column 1, so those queries must select
	 * the full column list first.
	 */
	private GarmentSalesHistory read(ResultSet rs) throws SQLException {
		GarmentSalesHistory obj = new GarmentSalesHistory();
		readDataIntoObject(rs, obj, 1);
		return obj;
	}
}
