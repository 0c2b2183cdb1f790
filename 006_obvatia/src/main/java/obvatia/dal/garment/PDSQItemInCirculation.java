/*
 * Maps SQITEMINCIRCULATION rows, the status quo lines of items in circulation, to
 * SQItemInCirculation objects and back, and answers the invoicing queries over them. The generic
 * methods bind and read 53 columns in TABLE_FIELDS order, writing references as IDs or NULL and
 * reading them back as ID-only objects. The invoicing queries join the lines to STATUSQUOHEADER
 * and only consider headers of STATUSQUOTYPE 1. Either they group one customer's lines per header,
 * product, size, finishing method and cost center over a period or a year and week, or they use
 * LAST_HEADER_ON to pick one header on or before a date and sum or group its lines.
 */
package obvatia.dal.garment;

import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerProdSizeFM;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.DTOSQItemsInCirculation;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.SQItemInCirculation;
import obvatia.bl.garment.StatusQuoHeader;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingSql;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Status quo lines of the items in circulation (SQITEMINCIRCULATION) per wearer employment, distribution point, product, size and finishing method.
 */
@Repository
public class PDSQItemInCirculation extends PersistenceDelegate<SQItemInCirculation> {

	public PDSQItemInCirculation() {
		// Fifty-three columns, matching getParams(53); CUSTOMER_LINK_ID, DEPARTMENT_LINK_ID and
		// WEAREREMPLOYMENT_LINK_ID come after the variation columns, and the binds and reads below
		// follow this exact order.
		TABLE_FIELDS = "SQITEMINCIRCULATION_ID, BEYONDLIFETIMECIRC, CHANGESPERWEEK, CHARGEAFTERDEPRECIATION, COGCIRCINV, DISTRIBUTIONPOINT_LINK_ID, EMBLEMTEMPLATE_ID, FINISHINGMETHOD_ID, FREEISSUEDCIRCINV, FREESEASONCIRCINV, MAXFREEINV, MAXINV, PRODUCT_LINK_ID, QTYASSIGNED, QTYCUSTOMERRENTSTOP, QTYRENTEMBLEM, QTYRENTSTOP, QTYRENTEDDEPOSITSTOCK, QTYRENTEDMINRENT, QTYRENTEDOTHER, QTYRENTEDPERPIECE, QTYRENTEDPERPIECEPOOL, QTYRENTEDRETURNRENT, QTYREPLACEMENT, QTYSUBSTITUTE, SIZEDEFINITION_LINK_ID, STATUSQUOHEADER_ID, TOTALCIRCINV, VARIATIONBEYONDLIFETIMECIRC, VARIATIONCHANGESPERWEEK, VARIATIONCOGCIRCINV, VARIATIONFREEISSUEDCIRCINV, VARIATIONFREESEASONCIRCINV, VARIATIONMAXFREEINV, VARIATIONMAXINV, VARIATIONQTYASSIGNED, VARIATIONQTYCUSTOMERRENTSTOP, VARIATIONQTYRENTEMBLEM, VARIATIONQTYRENTSTOP, VARIATIONQTYRENTEDMINRENT, VARIATIONQTYRENTEDRETURNRENT, VARIATIONQTYREPLACEMENT, VARIATIONQTYSUBSTITUTE, VARIATIONRENTEDDEPOSITSTOCK, VARIATIONRENTEDOTHER, VARIATIONRENTEDPERPIECE, VARIATIONRENTEDPERPIECEPOOL, VARIATIONTOTALCIRCINV, CUSTOMER_LINK_ID, DEPARTMENT_LINK_ID, WEAREREMPLOYMENT_LINK_ID, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into SQITEMINCIRCULATION (" + TABLE_FIELDS + ") values (" + getParams(53) + ")";
		LOAD = "select " + TABLE_FIELDS + " from SQITEMINCIRCULATION where SQITEMINCIRCULATION_ID = ?";
		// The key comes last in this statement, so store binds obj.getID() as the 53rd value.
		STORE = "update SQITEMINCIRCULATION set BEYONDLIFETIMECIRC = ?, CHANGESPERWEEK = ?, CHARGEAFTERDEPRECIATION = ?, COGCIRCINV = ?, DISTRIBUTIONPOINT_LINK_ID = ?, EMBLEMTEMPLATE_ID = ?, FINISHINGMETHOD_ID = ?, FREEISSUEDCIRCINV = ?, FREESEASONCIRCINV = ?, MAXFREEINV = ?, MAXINV = ?, PRODUCT_LINK_ID = ?, QTYASSIGNED = ?, QTYCUSTOMERRENTSTOP = ?, QTYRENTEMBLEM = ?, QTYRENTSTOP = ?, QTYRENTEDDEPOSITSTOCK = ?, QTYRENTEDMINRENT = ?, QTYRENTEDOTHER = ?, QTYRENTEDPERPIECE = ?, QTYRENTEDPERPIECEPOOL = ?, QTYRENTEDRETURNRENT = ?, QTYREPLACEMENT = ?, QTYSUBSTITUTE = ?, SIZEDEFINITION_LINK_ID = ?, STATUSQUOHEADER_ID = ?, TOTALCIRCINV = ?, VARIATIONBEYONDLIFETIMECIRC = ?, VARIATIONCHANGESPERWEEK = ?, VARIATIONCOGCIRCINV = ?, VARIATIONFREEISSUEDCIRCINV = ?, VARIATIONFREESEASONCIRCINV = ?, VARIATIONMAXFREEINV = ?, VARIATIONMAXINV = ?, VARIATIONQTYASSIGNED = ?, VARIATIONQTYCUSTOMERRENTSTOP = ?, VARIATIONQTYRENTEMBLEM = ?, VARIATIONQTYRENTSTOP = ?, VARIATIONQTYRENTEDMINRENT = ?, VARIATIONQTYRENTEDRETURNRENT = ?, VARIATIONQTYREPLACEMENT = ?, VARIATIONQTYSUBSTITUTE = ?, VARIATIONRENTEDDEPOSITSTOCK = ?, VARIATIONRENTEDOTHER = ?, VARIATIONRENTEDPERPIECE = ?, VARIATIONRENTEDPERPIECEPOOL = ?, VARIATIONTOTALCIRCINV = ?, CUSTOMER_LINK_ID = ?, DEPARTMENT_LINK_ID = ?, WEAREREMPLOYMENT_LINK_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SQITEMINCIRCULATION_ID = ?";
		REMOVE = "delete from SQITEMINCIRCULATION where SQITEMINCIRCULATION_ID = ?";
		TABLENAME = "SQITEMINCIRCULATION";
	}

	@Override
	public long create(PreparedStatement stmt, SQItemInCirculation obj, long sysUserID) throws Exception {
		// The ID always comes from the table's next-ID source before binding, replacing any ID the
		// object had.
		obj.setID(getTableNextID(Transaction.getConnection(), "SQITEMINCIRCULATION"));
		// Value order must match TABLE_FIELDS position for position; a swapped pair of integer
		// getters would still bind without error and store the values in each other's columns.
		BillingSql.bind(stmt, obj.getID(), obj.getBeyondLifeTimeCirc(), obj.getChangesPerWeek(), obj.isChargeAfterDepreciation(), obj.getCogCircInv(), PDRowSupport.id(obj.getDistributionPoint()), PDRowSupport.id(obj.getEmblemTemplate()), PDRowSupport.id(obj.getFinishingMethod()), obj.getFreeIssuedCircInv(), obj.getFreeSeasonCircInv(), obj.getMaxFreeInv(), obj.getMaxInv(), PDRowSupport.id(obj.getProduct()), obj.getQtyAssigned(), obj.getQtyCustomerRentStop(), obj.getQtyRentEmblem(), obj.getQtyRentStop(), obj.getQtyRentedDepositStock(), obj.getQtyRentedMinRent(), obj.getQtyRentedOther(), obj.getQtyRentedPerPiece(), obj.getQtyRentedPerPiecePool(), obj.getQtyRentedReturnRent(), obj.getQtyReplacement(), obj.getQtySubstitute(), PDRowSupport.id(obj.getSizeDefinition()), PDRowSupport.id(obj.getStatusQuoHeader()), obj.getTotalCircInv(), obj.getVariationBeyondLifeTimeCirc(), obj.getVariationChangesPerWeek(), obj.getVariationCogCircInv(), obj.getVariationFreeIssuedCircInv(), obj.getVariationFreeSeasonCircInv(), obj.getVariationMaxFreeInv(), obj.getVariationMaxInv(), obj.getVariationQtyAssigned(), obj.getVariationQtyCustomerRentStop(), obj.getVariationQtyRentEmblem(), obj.getVariationQtyRentStop(), obj.getVariationQtyRentedMinRent(), obj.getVariationQtyRentedReturnRent(), obj.getVariationQtyReplacement(), obj.getVariationQtySubstitute(), obj.getVariationRentedDepositStock(), obj.getVariationRentedOther(), obj.getVariationRentedPerPiece(), obj.getVariationRentedPerPiecePool(), obj.getVariationTotalCircInv(), PDRowSupport.id(obj.getCustomer()), PDRowSupport.id(obj.getDepartment()), PDRowSupport.id(obj.getWearerEmployment()), sysUserID, PDRowSupport.now());
		stmt.execute();
		return obj.getID();
	}

	@Override
	public void store(PreparedStatement stmt, SQItemInCirculation obj, long sysUserID) throws Exception {
		BillingSql.bind(stmt, obj.getBeyondLifeTimeCirc(), obj.getChangesPerWeek(), obj.isChargeAfterDepreciation(), obj.getCogCircInv(), PDRowSupport.id(obj.getDistributionPoint()), PDRowSupport.id(obj.getEmblemTemplate()), PDRowSupport.id(obj.getFinishingMethod()), obj.getFreeIssuedCircInv(), obj.getFreeSeasonCircInv(), obj.getMaxFreeInv(), obj.getMaxInv(), PDRowSupport.id(obj.getProduct()), obj.getQtyAssigned(), obj.getQtyCustomerRentStop(), obj.getQtyRentEmblem(), obj.getQtyRentStop(), obj.getQtyRentedDepositStock(), obj.getQtyRentedMinRent(), obj.getQtyRentedOther(), obj.getQtyRentedPerPiece(), obj.getQtyRentedPerPiecePool(), obj.getQtyRentedReturnRent(), obj.getQtyReplacement(), obj.getQtySubstitute(), PDRowSupport.id(obj.getSizeDefinition()), PDRowSupport.id(obj.getStatusQuoHeader()), obj.getTotalCircInv(), obj.getVariationBeyondLifeTimeCirc(), obj.getVariationChangesPerWeek(), obj.getVariationCogCircInv(), obj.getVariationFreeIssuedCircInv(), obj.getVariationFreeSeasonCircInv(), obj.getVariationMaxFreeInv(), obj.getVariationMaxInv(), obj.getVariationQtyAssigned(), obj.getVariationQtyCustomerRentStop(), obj.getVariationQtyRentEmblem(), obj.getVariationQtyRentStop(), obj.getVariationQtyRentedMinRent(), obj.getVariationQtyRentedReturnRent(), obj.getVariationQtyReplacement(), obj.getVariationQtySubstitute(), obj.getVariationRentedDepositStock(), obj.getVariationRentedOther(), obj.getVariationRentedPerPiece(), obj.getVariationRentedPerPiecePool(), obj.getVariationTotalCircInv(), PDRowSupport.id(obj.getCustomer()), PDRowSupport.id(obj.getDepartment()), PDRowSupport.id(obj.getWearerEmployment()), sysUserID, PDRowSupport.now(), obj.getID());
		// No updated row means no line with this ID, raised as an SQLException with vendor code
		// 1403.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, SQItemInCirculation obj) throws Exception {
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			// A missing row is an error rather than an empty object.
			if (!rs.next())
				throw new SQLException("", "", 1403);
			readDataIntoObject(rs, obj, 1);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, SQItemInCirculation obj, int idx) throws SQLException {
		// Starting at 1, the reads below cover columns 1 to 53 and return 54.
		obj.setID(rs.getLong(idx++));
		obj.setBeyondLifeTimeCirc(rs.getInt(idx++));
		obj.setChangesPerWeek(rs.getInt(idx++));
		// Only "Y" sets the flag; NULL or any other value leaves it false.
		obj.setChargeAfterDepreciation("Y".equals(rs.getString(idx++)));
		obj.setCogCircInv(rs.getInt(idx++));
		// A NULL reference column gives a null object, and otherwise an object holding only the
		// ID; the other references below are read the same way.
		obj.setDistributionPoint(PDRowSupport.ref(rs, idx++, DistributionPoint::new));
		obj.setEmblemTemplate(PDRowSupport.ref(rs, idx++, EmblemTemplate::new));
		obj.setFinishingMethod(PDRowSupport.ref(rs, idx++, FinishingMethod::new));
		obj.setFreeIssuedCircInv(rs.getInt(idx++));
		obj.setFreeSeasonCircInv(rs.getInt(idx++));
		obj.setMaxFreeInv(rs.getInt(idx++));
		obj.setMaxInv(rs.getInt(idx++));
		obj.setProduct(PDRowSupport.ref(rs, idx++, Product::new));
		obj.setQtyAssigned(rs.getInt(idx++));
		obj.setQtyCustomerRentStop(rs.getInt(idx++));
		obj.setQtyRentEmblem(rs.getInt(idx++));
		obj.setQtyRentStop(rs.getInt(idx++));
		obj.setQtyRentedDepositStock(rs.getInt(idx++));
		obj.setQtyRentedMinRent(rs.getInt(idx++));
		obj.setQtyRentedOther(rs.getInt(idx++));
		obj.setQtyRentedPerPiece(rs.getInt(idx++));
		obj.setQtyRentedPerPiecePool(rs.getInt(idx++));
		obj.setQtyRentedReturnRent(rs.getInt(idx++));
		obj.setQtyReplacement(rs.getInt(idx++));
		obj.setQtySubstitute(rs.getInt(idx++));
		obj.setSizeDefinition(PDRowSupport.ref(rs, idx++, SizeDefinition::new));
		obj.setStatusQuoHeader(PDRowSupport.ref(rs, idx++, StatusQuoHeader::new));
		obj.setTotalCircInv(rs.getInt(idx++));
		obj.setVariationBeyondLifeTimeCirc(rs.getInt(idx++));
		obj.setVariationChangesPerWeek(rs.getInt(idx++));
		obj.setVariationCogCircInv(rs.getInt(idx++));
		obj.setVariationFreeIssuedCircInv(rs.getInt(idx++));
		obj.setVariationFreeSeasonCircInv(rs.getInt(idx++));
		obj.setVariationMaxFreeInv(rs.getInt(idx++));
		obj.setVariationMaxInv(rs.getInt(idx++));
		obj.setVariationQtyAssigned(rs.getInt(idx++));
		obj.setVariationQtyCustomerRentStop(rs.getInt(idx++));
		obj.setVariationQtyRentEmblem(rs.getInt(idx++));
		obj.setVariationQtyRentStop(rs.getInt(idx++));
		obj.setVariationQtyRentedMinRent(rs.getInt(idx++));
		obj.setVariationQtyRentedReturnRent(rs.getInt(idx++));
		obj.setVariationQtyReplacement(rs.getInt(idx++));
		obj.setVariationQtySubstitute(rs.getInt(idx++));
		obj.setVariationRentedDepositStock(rs.getInt(idx++));
		obj.setVariationRentedOther(rs.getInt(idx++));
		obj.setVariationRentedPerPiece(rs.getInt(idx++));
		obj.setVariationRentedPerPiecePool(rs.getInt(idx++));
		obj.setVariationTotalCircInv(rs.getInt(idx++));
		// These three references are read last because they come last in TABLE_FIELDS.
		obj.setCustomer(PDRowSupport.ref(rs, idx++, Customer::new));
		obj.setDepartment(PDRowSupport.ref(rs, idx++, Department::new));
		obj.setWearerEmployment(PDRowSupport.ref(rs, idx++, WearerEmployment::new));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/**
	 * Used in a where clause: picks the header with the highest ID among type 1 headers that have
	 * lines for the customer and carry the latest status quo date on or before the date. With
	 * headers 40 and 41 both dated on the latest such day and 39 dated earlier, header 41 is used.
	 * It takes three bind values in order: customer, customer, date.
	 */
	private static final String LAST_HEADER_ON = "SQH.STATUSQUOHEADER_ID = (select max(L.STATUSQUOHEADER_ID) from STATUSQUOHEADER L join SQITEMINCIRCULATION LSQ"
			+ " on LSQ.STATUSQUOHEADER_ID = L.STATUSQUOHEADER_ID where LSQ.CUSTOMER_LINK_ID = ? and L.STATUSQUOTYPE = 1 and L.STATUSQUODATE = (select max(D.STATUSQUODATE)"
			+ " from STATUSQUOHEADER D join SQITEMINCIRCULATION DSQ on DSQ.STATUSQUOHEADER_ID = D.STATUSQUOHEADER_ID where DSQ.CUSTOMER_LINK_ID = ? and D.STATUSQUOTYPE = 1"
			+ " and D.STATUSQUODATE <= ?))";

	/**
	 * Same query without an activity filter, passing null activities.
	 */
	public ArrayList<DTOSQItemsInCirculation> getLinesToInvoiceForCustomer(long customerID, long invoiceBusinessUnitID, Date fromDate, Date toDate, int lastYear,
			int lastWeek, List<?> sqSubTypes) throws ServerArchipelException {
		return getLinesToInvoiceForCustomer(customerID, invoiceBusinessUnitID, fromDate, toDate, lastYear, lastWeek, sqSubTypes, null);
	}

	/**
	 * The customer's items in circulation per status quo, product, size, finishing method and cost
	 * center: of the status quos in the period, or (without period) of the status quo of the year
	 * and week; of the invoice business unit (-1 for all), sub types and activities when given.
	 */
	public ArrayList<DTOSQItemsInCirculation> getLinesToInvoiceForCustomer(long customerID, long invoiceBusinessUnitID, Date fromDate, Date toDate, int lastYear,
			int lastWeek, List<?> sqSubTypes, List<?> customerActivities) throws ServerArchipelException {
		// The customer fills SQ.CUSTOMER_LINK_ID, and the business unit is bound twice for "(? <=
		// 0 or SQH.INVOICEBUSINESSUNIT_ID = ?)", so -1 or 0 turns the filter off and includes
		// every invoice business unit.
		List<Object> params = new ArrayList<>(List.of(customerID, invoiceBusinessUnitID, invoiceBusinessUnitID));
		String period;
		// Both dates are needed for the period; if either is null, the year and week select the
		// status quo instead.
		if (fromDate != null && toDate != null) {
			period = " and SQH.STATUSQUODATE between ? and ?";
			params.addAll(List.of(fromDate, toDate));
		} else {
			period = " and SQH.YEAR = ? and SQH.WEEK = ?";
			params.addAll(List.of(lastYear, lastWeek));
		}
		// Both helpers receive params, so any values they add come after the period's values, in
		// the same order as their SQL text is appended.
		String filter = SQProcessHelper.subTypeCondition("SQH", sqSubTypes, params) + SQProcessHelper.activityCondition("SQ.PRODUCT_LINK_ID", customerActivities, params);
		// Lines with no department fall into cost center 0 through coalesce, while the group by
		// uses the raw column, under which all such lines form one group. The sums are read as
		// doubles, and the rows are ordered by date, then product, then size.
		return BillingSql.list("select SQH.STATUSQUOHEADER_ID, SQH.YEAR, SQH.WEEK, SQH.STATUSQUODATE, SQ.PRODUCT_LINK_ID, SQ.SIZEDEFINITION_LINK_ID, SQ.FINISHINGMETHOD_ID,"
				+ " coalesce(D.COSTCENTER_ID, 0), sum(SQ.MAXINV), sum(SQ.TOTALCIRCINV), sum(SQ.COGCIRCINV) from SQITEMINCIRCULATION SQ join STATUSQUOHEADER SQH on SQH.STATUSQUOHEADER_ID = SQ.STATUSQUOHEADER_ID"
				+ " left join DEPARTMENT D on D.DEPARTMENT_ID = SQ.DEPARTMENT_LINK_ID where SQ.CUSTOMER_LINK_ID = ? and SQH.STATUSQUOTYPE = 1"
				+ " and (? <= 0 or SQH.INVOICEBUSINESSUNIT_ID = ?)" + period + filter
				+ " group by SQH.STATUSQUOHEADER_ID, SQH.YEAR, SQH.WEEK, SQH.STATUSQUODATE, SQ.PRODUCT_LINK_ID, SQ.SIZEDEFINITION_LINK_ID, SQ.FINISHINGMETHOD_ID, D.COSTCENTER_ID"
				+ " order by SQH.STATUSQUODATE, SQ.PRODUCT_LINK_ID, SQ.SIZEDEFINITION_LINK_ID", rs -> {
					DTOSQItemsInCirculation dto = new DTOSQItemsInCirculation();
					// The header object holds only the columns selected here: ID, year, week and
					// date.
					StatusQuoHeader sqh = new StatusQuoHeader(rs.getLong(1));
					sqh.setYear(rs.getInt(2));
					sqh.setWeek(rs.getInt(3));
					sqh.setStatusQuoDate(rs.getDate(4));
					dto.setStatusQuoHeader(sqh);
					dto.setProductID(rs.getLong(5));
					dto.setSizeDefID(rs.getLong(6));
					dto.setFinishingMethodID(rs.getLong(7));
					dto.setCostCenterID(rs.getLong(8));
					dto.setMaxInv(rs.getDouble(9));
					dto.setTotalCircInv(rs.getDouble(10));
					dto.setCogCircInv(rs.getDouble(11));
					return dto;
				}, params.toArray());
	}

	/** The customer's items in circulation per product, size and finishing method in the last status quo on or before the date. */
	public ArrayList<CustomerProdSizeFM> getLinesToInvoiceForCustomerPerPSFM(long customerID, Date date) throws ServerArchipelException {
		// Sums TOTALCIRCINV per product, size and finishing method.
		return perPSFM("TOTALCIRCINV", customerID, date);
	}

	/** As getLinesToInvoiceForCustomerPerPSFM with the maximum inventory. */
	public ArrayList<CustomerProdSizeFM> getLinesToInvoiceForCustomerPerPSFM_MaxQty(long customerID, Date date) throws ServerArchipelException {
		// Same grouping as above, summing MAXINV instead.
		return perPSFM("MAXINV", customerID, date);
	}

	/** The customer's items in circulation in the last status quo on or before the date. */
	public int getInCircInventoryForCustomer(long customerID, Date date) throws ServerArchipelException {
		// Total of TOTALCIRCINV over the chosen header's lines, 0 when there are none.
		return total("TOTALCIRCINV", customerID, date);
	}

	/** The customer's maximum inventory in the last status quo on or before the date. */
	public int getMaxInventoryForCustomer(long customerID, Date date) throws ServerArchipelException {
		// Total of MAXINV over the chosen header's lines, 0 when there are none.
		return total("MAXINV", customerID, date);
	}

	/**
	 * The column name is concatenated into the SQL; within this class it is only called with
	 * TOTALCIRCINV or MAXINV. Groups with a sum of 0 or less are left out of the list.
	 */
	private ArrayList<CustomerProdSizeFM> perPSFM(String column, long customerID, Date date) throws ServerArchipelException {
		return BillingSql.list("select SQ.PRODUCT_LINK_ID, SQ.SIZEDEFINITION_LINK_ID, SQ.FINISHINGMETHOD_ID, sum(SQ." + column + ") from SQITEMINCIRCULATION SQ join STATUSQUOHEADER SQH on SQH.STATUSQUOHEADER_ID = SQ.STATUSQUOHEADER_ID"
				+ " where SQ.CUSTOMER_LINK_ID = ? and " + LAST_HEADER_ON + " group by SQ.PRODUCT_LINK_ID, SQ.SIZEDEFINITION_LINK_ID, SQ.FINISHINGMETHOD_ID"
				+ " having sum(SQ." + column + ") > 0", rs -> {
					CustomerProdSizeFM psfm = new CustomerProdSizeFM();
					// The customer comes from the argument, since it is not among the selected
					// columns.
					psfm.setCustomer(new Customer(customerID));
					psfm.setProduct(new Product(rs.getLong(1)));
					psfm.setSizeDefinition(new SizeDefinition(rs.getLong(2)));
					psfm.setFinishingMethod(new FinishingMethod(rs.getLong(3)));
					psfm.setQty(rs.getInt(4));
					return psfm;
				}, customerID, customerID, customerID, date);
	}

	private int total(String column, long customerID, Date date) throws ServerArchipelException {
		// coalesce makes a customer with no lines in the chosen header, or no header at all, give
		// 0; the sum is narrowed to int, and the binds follow the same four-value order as
		// perPSFM.
		return (int) BillingSql.longValue("select coalesce(sum(SQ." + column + "), 0) from SQITEMINCIRCULATION SQ  join STATUSQUOHEADER SQH on SQH.STATUSQUOHEADER_ID = SQ.STATUSQUOHEADER_ID where SQ.CUSTOMER_LINK_ID = ? and "
				+ LAST_HEADER_ON, customerID, customerID, customerID, date);
	}
}
