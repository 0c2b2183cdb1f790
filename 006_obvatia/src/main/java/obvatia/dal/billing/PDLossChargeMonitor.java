/*
 * Collects the data for the loss charges monitor using read-only queries.
 * getInvLinesForLossChargesMonitor finds the loss lines by SQL and loads each full line through
 * pdInvoiceLine. It then attaches a header, the wearer and the product list end date, and pairs
 * the line with a DTOLossChargesMonitor row. The two wearer inventory queries share
 * WEARER_INVENTORY_SELECT and readWearerInventory; one covers a set of customers and the other a
 * single line's product. Nothing is written, and the only kept state is pdInvoiceLine.
 */
package obvatia.dal.billing;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dto.billing.DTOLossChargesMonitor;
import obvatia.exceptions.ServerArchipelException;

/**
 * Reads for the loss charges monitor: the loss lines (sub types 33 to 39) on invoices not finalized yet and the wearer inventories
 * they are charged for.
 */
@Repository
public class PDLossChargeMonitor {

	/**
	 * Provides the full invoice line for each ID the monitor query returns.
	 * getInvLinesForLossChargesMonitor needs it set before running.
	 */
	private PDInvoiceLine pdInvoiceLine;

	/**
	 * @return per loss line on an invoice not finalized yet (status 1) its monitor row with customer, product, size and next billing
	 *         date, filtered on plant, depot, route number, business unit and customer (-1 for all)
	 */
	public Map<InvoiceLineProduct, DTOLossChargesMonitor> getInvLinesForLossChargesMonitor(long plantID, long depotID, long routeNumber,
			long businessUnitID, long customerID) throws ServerArchipelException {
		// A LinkedHashMap keeps the query order, customer number and then invoice line ID.
		Map<InvoiceLineProduct, DTOLossChargesMonitor> result = new LinkedHashMap<>();
		// Each filter is bound twice for the pattern (? = -1 or column = ?). plantID -1 makes the
		// first test true and drops the filter, while plantID 7 keeps only BU.PLANT_ID = 7. ROUTE
		// is outer joined, so a depot or route number other than -1 excludes invoices without a
		// route, whose R columns are NULL.
		List<Object[]> rows = BillingSql.list("select IL.INVOICELINE_ID, IH.INVOICEHEADER_ID, IH.DELTOCUSTOMER_LINK_ID, C.CUSTOMERNUMBER, IH.INVOICEDATE, "
				+ "IH.STARTDATE, IH.ENDDATE, IH.NEXTPERIODSTARTDATE, P.CODE, SD.CODE "
				+ "  from INVOICELINE IL "
				+ "  join INVOICELINEPRODUCT ILP on ILP.INVOICELINE_ID = IL.INVOICELINE_ID "
				+ "  join INVOICEHEADER IH on IH.INVOICEHEADER_ID = IL.INVOICEHEADER_ID "
				+ "  join CUSTOMER C on C.CUSTOMER_ID = IH.DELTOCUSTOMER_LINK_ID "
				+ "  join BUSINESSUNIT BU on BU.BUSINESSUNIT_ID = IH.INVOICEBUSINESSUNIT_ID "
				+ "  left outer join ROUTE R on R.ROUTE_ID = IH.ROUTE_ID "
				+ "  left outer join PRODUCT P on P.PRODUCT_ID = ILP.PRODUCT_ID "
				+ "  left outer join SIZEDEFINITION SD on SD.SIZEDEFINITION_ID = ILP.SIZEDEFINITION_ID "
				+ " where IL.INVOICELINESUBTYPE between 33 and 39 and IH.DOCUMENTTYPE = 1 "
				+ "   and IH.STATUS_ID = (select S.STATUS_ID from STATUS S where S.STATUSTYPE = 'IN' and S.CODE = '1') "
				+ "   and (? = -1 or BU.PLANT_ID = ?) and (? = -1 or R.DEPOT_ID = ?) and (? = -1 or R.ROUTENUMBER = ?) "
				+ "   and (? = -1 or IH.INVOICEBUSINESSUNIT_ID = ?) and (? = -1 or IH.DELTOCUSTOMER_LINK_ID = ?) "
				+ " order by C.CUSTOMERNUMBER, IL.INVOICELINE_ID", rs -> readRow(rs), plantID, plantID, depotID, depotID, routeNumber, routeNumber,
				businessUnitID, businessUnitID, customerID, customerID);
		for (Object[] row : rows) {
			// The query gives only IDs and pdInvoiceLine supplies the full line. Lines that are
			// not InvoiceLineProduct are skipped and get no monitor row.
			InvoiceLine line = pdInvoiceLine.getInvoiceLine((Long) row[0]);
			if (!(line instanceof InvoiceLineProduct)) {
				continue;
			}
			InvoiceLineProduct ilp = (InvoiceLineProduct) line;
			// Every line gets its own header object, holding only the ID, the delivery customer
			// with its number, and the invoice, start and end dates. The row indexes follow the
			// select list as read by readRow.
			InvoiceHeader ih = new InvoiceHeader((Long) row[1]);
			ih.setCustomer(new Customer((Long) row[2]));
			ih.getCustomer().setNumber((Long) row[3]);
			ih.setInvoiceDate((Date) row[4]);
			ih.setStartDate((Date) row[5]);
			ih.setEndDate((Date) row[6]);
			ilp.setInvoiceHeader(ih);
			// The wearer of the line's employment is replaced by one read from the database. A
			// line with no employment is left as it is.
			loadWearer(ilp.getWearerEmployment());
			if (ilp.getProductListPerCustomer() != null) {
				// Only the end date of the product list entry is refreshed, with one query per
				// line.
				ilp.getProductListPerCustomer().setDateInactive(BillingSql.first("select DATEINACTIVE from PRODUCTLISTPERCUSTOMER "
						+ "where PRODUCTLISTPERCUSTOMER_ID = ?", rs -> rs.getDate(1), ilp.getProductListPerCustomer().getID()));
			}
			DTOLossChargesMonitor dto = new DTOLossChargesMonitor();
			dto.setCustomerID((Long) row[2]);
			dto.setCustomerNumber((Long) row[3]);
			// The invoice's next period start date is used as the next billing date.
			dto.setNextBillingDate((Date) row[7]);
			dto.setProductCode((String) row[8]);
			dto.setSizeCode((String) row[9]);
			dto.setInvoiceLineID(ilp.getID());
			// One entry per remaining line, keyed by the line object itself.
			result.put(ilp, dto);
		}
		return result;
	}

	private static Object[] readRow(ResultSet rs) throws SQLException {
		// Values are in select order. getLong gives 0 for NULL, while dates and the product and
		// size codes stay null, for example when the outer joins find no product or size.
		return new Object[] { rs.getLong(1), rs.getLong(2), rs.getLong(3), rs.getLong(4), rs.getDate(5), rs.getDate(6), rs.getDate(7), rs.getDate(8),
				rs.getString(9), rs.getString(10) };
	}

	private void loadWearer(WearerEmployment employment) throws ServerArchipelException {
		if (employment == null) {
			return;
		}
		// The mapper fills the employment as a side effect and its return value goes unused. When
		// no row matches, the employment keeps whatever wearer it already had.
		BillingSql.first("select W.WEARER_ID, W.WEARERNUMBER, W.FULLNAME, W.DATEINACTIVE, W.CUSTOMER_ID from WEAREREMPLOYMENT WE join WEARER W "
				+ "on W.WEARER_ID = WE.WEARER_ID where WE.WEAREREMPLOYMENT_ID = ?", rs -> {
					employment.setWearer(readWearer(rs, 1));
					return employment;
				}, employment.getID());
	}

	private static Wearer readWearer(ResultSet rs, int idx) throws SQLException {
		// Reads five columns from idx: ID, number, full name, inactive date and customer ID.
		// loadWearer starts at 1 and readWearerInventory at 3, so both select lists must keep this
		// order.
		Wearer wearer = new Wearer(rs.getLong(idx++));
		wearer.setWearerNumber(rs.getLong(idx++));
		wearer.setFullName(rs.getString(idx++));
		wearer.setDateInactive(rs.getDate(idx++));
		wearer.setCustomer(new Customer(rs.getLong(idx++)));
		return wearer;
	}

	/**
	 * Thirteen columns and no where clause. The trailing space lets callers append one, and
	 * readWearerInventory reads the columns by position.
	 */
	private static final String WEARER_INVENTORY_SELECT = "select WI.WEARERINVENTORY_ID, WI.WEAREREMPLOYMENT_ID, W.WEARER_ID, W.WEARERNUMBER, W.FULLNAME, "
			+ "W.DATEINACTIVE, W.CUSTOMER_ID, WI.PRODUCT_ID, WI.SIZEDEFINITION_ID, WI.FINISHINGMETHOD_ID, WI.DATEINACTIVE, WI.CIRCINVENTORY, WE.FLAGSTARTDATE "
			+ "  from WEARERINVENTORY WI "
			+ "  join WEAREREMPLOYMENT WE on WE.WEAREREMPLOYMENT_ID = WI.WEAREREMPLOYMENT_ID "
			+ "  join WEARER W on W.WEARER_ID = WE.WEARER_ID ";

	private static WearerInventory readWearerInventory(ResultSet rs) throws SQLException {
		WearerInventory wi = new WearerInventory(rs.getLong(1));
		WearerEmployment employment = new WearerEmployment(rs.getLong(2));
		employment.setWearer(readWearer(rs, 3));
		wi.setWearerEmployment(employment);
		// Product, size and finishing method are set as objects holding only their IDs.
		wi.setProduct(new Product(rs.getLong(8)));
		wi.setSizeDefinition(new SizeDefinition(rs.getLong(9)));
		wi.setFinishingMethod(new FinishingMethod(rs.getLong(10)));
		wi.setDateInActive(rs.getDate(11));
		wi.setCircInventory(rs.getInt(12));
		wi.setDummyFlagStartDate(rs.getDate(13));
		return wi;
	}

	/**
	 * @return the wearer inventories of the customers not charged for loss yet that ended (inventory or wearer inactive) or still have
	 *         replaced items to charge, with items in circulation (using stay) or a maximum inventory
	 */
	public List<WearerInventory> getOldWearerInvOrWithReplacedItemsToInvoiceForLossChargeMonitor(List<Long> customerIDs, boolean usingStay)
			throws ServerArchipelException {
		// No customers means an early return, since an empty in list would not be valid SQL.
		if (customerIDs.isEmpty()) {
			return new ArrayList<>();
		}
		// usingStay chooses the inventory column written into the SQL text; true gives
		// WI.CIRCINVENTORY > 0. marks supplies the placeholders for the customer IDs bound from
		// the array.
		return BillingSql.list(WEARER_INVENTORY_SELECT + " where WI.LOSSCHARGEDATE is null and (WI.DATEINACTIVE is not null or W.DATEINACTIVE is not null "
				+ "or nvl(WI.REPL_STILLTOBECHARGED, 0) > 0) and " + (usingStay ? "WI.CIRCINVENTORY" : "WI.MAXINVENTORY") + " > 0 and W.CUSTOMER_ID in ("
				+ BillingSql.marks(customerIDs) + ")", PDLossChargeMonitor::readWearerInventory, customerIDs.toArray());
	}

	/**
	 * @return the customer's wearer inventories of the line's product (any size when the line has the special size, all wearers when the
	 *         customer rents all garments, else the line's wearer) active on the next billing date and not charged for loss; with
	 *         onlyInactive only those that ended
	 */
	public List<WearerInventory> getWearerInvToInvoiceForLossChargeMonitor(long customerID, Date nextBillingDate, boolean allGarmentRentSpecification,
			boolean usingStay, InvoiceLineProduct ilp, long specialSizeID, boolean onlyInactive) throws ServerArchipelException {
		// -1 stands for a line without size or finishing method. The size test (? = ? or
		// WI.SIZEDEFINITION_ID = ?) binds sizeID, specialSizeID, sizeID. For example, with size 5
		// and specialSizeID 5, the test 5 = 5 matches every size; with specialSizeID 9 only size 5
		// matches.
		long sizeID = ilp.getSizeDefinition() == null ? -1 : ilp.getSizeDefinition().getID();
		long finishingMethodID = ilp.getFinishingMethod() == null ? -1 : ilp.getFinishingMethod().getID();
		// -1 turns off the employment filter, so with allGarmentRentSpecification or no employment
		// every wearer of the customer matches.
		long employmentID = allGarmentRentSpecification || ilp.getWearerEmployment() == null ? -1 : ilp.getWearerEmployment().getID();
		// getProduct must not be null, since its ID is bound directly. onlyInactive is compared
		// with 'N', and an inactive date is required only when the bound value differs from 'N'.
		return BillingSql.list(WEARER_INVENTORY_SELECT + " where W.CUSTOMER_ID = ? and WI.PRODUCT_ID = ? and (? = ? or WI.SIZEDEFINITION_ID = ?) "
				+ "and (? = -1 or WI.FINISHINGMETHOD_ID = ?) and (? = -1 or WI.WEAREREMPLOYMENT_ID = ?) and WI.LOSSCHARGEDATE is null "
				+ "and WI.DATEACTIVE <= ? and (? = 'N' or WI.DATEINACTIVE is not null) and " + (usingStay ? "WI.CIRCINVENTORY" : "WI.MAXINVENTORY") + " > 0",
				PDLossChargeMonitor::readWearerInventory, customerID, ilp.getProduct().getID(), sizeID, specialSizeID, sizeID, finishingMethodID,
				finishingMethodID, employmentID, employmentID, nextBillingDate, onlyInactive);
	}
}
