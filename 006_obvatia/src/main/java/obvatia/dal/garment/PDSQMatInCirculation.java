/*
 * Maps SQMatInCirculation objects to SQMATINCIRCULATION rows. Each row holds the mat quantities of
 * one status quo header, customer, department, distribution point, product, size and finishing
 * method, by kind and with their variations. create, store and loadInfo bind and run prepared
 * statements built from the SQL strings set in the constructor, and readDataIntoObject turns a row
 * back into an object. getLinesToInvoiceForCustomer joins the status quo header to pick a
 * customer's lines either by period or by year and week. getDuplicateRecord finds the stored row
 * that a line would repeat.
 */
package obvatia.dal.garment;

import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.SQMatInCirculation;
import obvatia.bl.garment.StatusQuoHeader;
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
 * Status quo lines of the mats in circulation (SQMATINCIRCULATION) per customer, department, distribution point, product, size and finishing method.
 */
@Repository
public class PDSQMatInCirculation extends PersistenceDelegate<SQMatInCirculation> {

	/**
	 * The 22 columns keep one order across TABLE_FIELDS, the values bound by create and store, and
	 * the reads in readDataIntoObject, so a change to one must be made in all. STORE leaves the ID
	 * out of its set list and binds it last, for the where clause.
	 */
	public PDSQMatInCirculation() {
		TABLE_FIELDS = "SQMATINCIRCULATION_ID, CUSTOMER_LINK_ID, DEPARTMENT_LINK_ID, DISTRIBUTIONPOINT_LINK_ID, FINISHINGMETHOD_ID, PRODUCT_LINK_ID, QTYCHARGEABLESTOCK, QTYFREEOFCHARGE, QTYFREESEASON, QTYLOAN, QTYNOMINALSTOCK, QTYRENTSTOP, QTYRENTED, QTYSAMPLE, SIZEDEFINITION_LINK_ID, STATUSQUOHEADER_ID, VARIATIONQTYFREESEASON, VARIATIONQTYRENTSTOP, VARIATIONQTYRENTED, VARIATIONQTYSAMPLE, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into SQMATINCIRCULATION (" + TABLE_FIELDS + ") values (" + getParams(22) + ")";
		LOAD = "select " + TABLE_FIELDS + " from SQMATINCIRCULATION where SQMATINCIRCULATION_ID = ?";
		STORE = "update SQMATINCIRCULATION set CUSTOMER_LINK_ID = ?, DEPARTMENT_LINK_ID = ?, DISTRIBUTIONPOINT_LINK_ID = ?, FINISHINGMETHOD_ID = ?, PRODUCT_LINK_ID = ?, QTYCHARGEABLESTOCK = ?, QTYFREEOFCHARGE = ?, QTYFREESEASON = ?, QTYLOAN = ?, QTYNOMINALSTOCK = ?, QTYRENTSTOP = ?, QTYRENTED = ?, QTYSAMPLE = ?, SIZEDEFINITION_LINK_ID = ?, STATUSQUOHEADER_ID = ?, VARIATIONQTYFREESEASON = ?, VARIATIONQTYRENTSTOP = ?, VARIATIONQTYRENTED = ?, VARIATIONQTYSAMPLE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SQMATINCIRCULATION_ID = ?";
		REMOVE = "delete from SQMATINCIRCULATION where SQMATINCIRCULATION_ID = ?";
		TABLENAME = "SQMATINCIRCULATION";
	}

	@Override
	public long create(PreparedStatement stmt, SQMatInCirculation obj, long sysUserID) throws Exception {
		// The ID is fetched and set on obj before binding, because SQMATINCIRCULATION_ID is the
		// first value and the method returns it.
		obj.setID(getTableNextID(Transaction.getConnection(), "SQMATINCIRCULATION"));
		BillingSql.bind(stmt, obj.getID(), PDRowSupport.id(obj.getCustomer()), PDRowSupport.id(obj.getDepartment()), PDRowSupport.id(obj.getDistributionPoint()), PDRowSupport.id(obj.getFinishingMethod()), PDRowSupport.id(obj.getProduct()), obj.getQtyChargeableStock(), obj.getQtyFreeOfCharge(), obj.getQtyFreeSeason(), obj.getQtyLoan(), obj.getQtyNominalStock(), obj.getQtyRentStop(), obj.getQtyRented(), obj.getQtySample(), PDRowSupport.id(obj.getSizeDefinition()), PDRowSupport.id(obj.getStatusQuoHeader()), obj.getVariationQtyFreeSeason(), obj.getVariationQtyRentStop(), obj.getVariationQtyRented(), obj.getVariationQtySample(), sysUserID, PDRowSupport.now());
		stmt.execute();
		return obj.getID();
	}

	@Override
	public void store(PreparedStatement stmt, SQMatInCirculation obj, long sysUserID) throws Exception {
		BillingSql.bind(stmt, PDRowSupport.id(obj.getCustomer()), PDRowSupport.id(obj.getDepartment()), PDRowSupport.id(obj.getDistributionPoint()), PDRowSupport.id(obj.getFinishingMethod()), PDRowSupport.id(obj.getProduct()), obj.getQtyChargeableStock(), obj.getQtyFreeOfCharge(), obj.getQtyFreeSeason(), obj.getQtyLoan(), obj.getQtyNominalStock(), obj.getQtyRentStop(), obj.getQtyRented(), obj.getQtySample(), PDRowSupport.id(obj.getSizeDefinition()), PDRowSupport.id(obj.getStatusQuoHeader()), obj.getVariationQtyFreeSeason(), obj.getVariationQtyRentStop(), obj.getVariationQtyRented(), obj.getVariationQtySample(), sysUserID, PDRowSupport.now(), obj.getID());
		// An update that reaches no row, because no line has this ID, fails with an SQLException
		// that carries vendor code 1403.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, SQMatInCirculation obj) throws Exception {
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			// An ID with no row fails the same way as in store.
			if (!rs.next())
				throw new SQLException("", "", 1403);
			readDataIntoObject(rs, obj, 1);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, SQMatInCirculation obj, int idx) throws SQLException {
		// Starting at idx, reads the 22 columns in TABLE_FIELDS order and returns the next index,
		// e.g. 1 gives 23. Free season, rent stop, rented and sample quantities and all variations
		// are read as long; the other quantities are read as int.
		obj.setID(rs.getLong(idx++));
		obj.setCustomer(PDRowSupport.ref(rs, idx++, Customer::new));
		obj.setDepartment(PDRowSupport.ref(rs, idx++, Department::new));
		obj.setDistributionPoint(PDRowSupport.ref(rs, idx++, DistributionPoint::new));
		obj.setFinishingMethod(PDRowSupport.ref(rs, idx++, FinishingMethod::new));
		obj.setProduct(PDRowSupport.ref(rs, idx++, Product::new));
		obj.setQtyChargeableStock(rs.getInt(idx++));
		obj.setQtyFreeOfCharge(rs.getInt(idx++));
		obj.setQtyFreeSeason(rs.getLong(idx++));
		obj.setQtyLoan(rs.getInt(idx++));
		obj.setQtyNominalStock(rs.getInt(idx++));
		obj.setQtyRentStop(rs.getLong(idx++));
		obj.setQtyRented(rs.getLong(idx++));
		obj.setQtySample(rs.getLong(idx++));
		obj.setSizeDefinition(PDRowSupport.ref(rs, idx++, SizeDefinition::new));
		obj.setStatusQuoHeader(PDRowSupport.ref(rs, idx++, StatusQuoHeader::new));
		obj.setVariationQtyFreeSeason(rs.getLong(idx++));
		obj.setVariationQtyRentStop(rs.getLong(idx++));
		obj.setVariationQtyRented(rs.getLong(idx++));
		obj.setVariationQtySample(rs.getLong(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	public ArrayList<SQMatInCirculation> getLinesToInvoiceForCustomer(long customerID, long invoiceBusinessUnitID, Date fromDate, Date toDate, int lastYear, int lastWeek,
			List<?> sqSubTypes) throws ServerArchipelException {
		// Delegates with no activity list.
		return getLinesToInvoiceForCustomer(customerID, invoiceBusinessUnitID, fromDate, toDate, lastYear, lastWeek, sqSubTypes, null);
	}

	/**
	 * The customer's mat lines of the status quos in the period, or (without period) of the status
	 * quo of the year and week; of the invoice business unit (-1 for all), sub types and activities
	 * when given.
	 */
	public ArrayList<SQMatInCirculation> getLinesToInvoiceForCustomer(long customerID, long invoiceBusinessUnitID, Date fromDate, Date toDate, int lastYear, int lastWeek,
			List<?> sqSubTypes, List<?> customerActivities) throws ServerArchipelException {
		// Values are added in the order their placeholders appear: the customer, then the business
		// unit twice for the (? <= 0 or ...) test, then the two period values. The values of the
		// sub type and activity fragments come last, because those fragments follow the period in
		// the SQL.
		List<Object> params = new ArrayList<>(List.of(customerID, invoiceBusinessUnitID, invoiceBusinessUnitID));
		String period;
		// Both dates are needed for a date range. A fromDate with a null toDate still selects by
		// lastYear and lastWeek.
		if (fromDate != null && toDate != null) {
			period = " and SQH.STATUSQUODATE between ? and ?";
			params.addAll(List.of(fromDate, toDate));
		} else {
			period = " and SQH.YEAR = ? and SQH.WEEK = ?";
			params.addAll(List.of(lastYear, lastWeek));
		}
		String filter = SQProcessHelper.subTypeCondition("SQH", sqSubTypes, params) + SQProcessHelper.activityCondition("SQ.PRODUCT_LINK_ID", customerActivities, params);
		// Only headers with STATUSQUOTYPE 7 are read. An invoice business unit of 0 or less, such
		// as -1, drops the unit filter. Lines are sorted by status quo date, then by product and
		// size.
		return BillingSql.list("select " + getTableFields("SQ") + " from SQMATINCIRCULATION SQ  join STATUSQUOHEADER SQH on SQH.STATUSQUOHEADER_ID = SQ.STATUSQUOHEADER_ID where SQ.CUSTOMER_LINK_ID = ? and SQH.STATUSQUOTYPE = 7"
				+ " and (? <= 0 or SQH.INVOICEBUSINESSUNIT_ID = ?)" + period + filter + " order by SQH.STATUSQUODATE, SQ.PRODUCT_LINK_ID, SQ.SIZEDEFINITION_LINK_ID",
				this::read, params.toArray());
	}

	/** The line already stored for the same status quo, customer, department, distribution point, product, size and finishing method. */
	public SQMatInCirculation getDuplicateRecord(SQMatInCirculation sq) throws ServerArchipelException {
		// coalesce maps a NULL department, distribution point or finishing method to 0, and the
		// null checks bind 0 for a missing reference. So a line without a department matches a
		// stored row whose DEPARTMENT_LINK_ID is NULL. Product and size are compared without
		// coalesce, so a NULL stored in either column never matches.
		return BillingSql.first("select " + getTableFields() + " from SQMATINCIRCULATION where STATUSQUOHEADER_ID = ? and CUSTOMER_LINK_ID = ?"
				+ " and coalesce(DEPARTMENT_LINK_ID, 0) = ? and coalesce(DISTRIBUTIONPOINT_LINK_ID, 0) = ? and PRODUCT_LINK_ID = ? and SIZEDEFINITION_LINK_ID = ?"
				+ " and coalesce(FINISHINGMETHOD_ID, 0) = ?", this::read, PDRowSupport.id(sq.getStatusQuoHeader()), PDRowSupport.id(sq.getCustomer()),
				sq.getDepartment() == null ? 0 : sq.getDepartment().getID(), sq.getDistributionPoint() == null ? 0 : sq.getDistributionPoint().getID(),
				PDRowSupport.id(sq.getProduct()), PDRowSupport.id(sq.getSizeDefinition()), sq.getFinishingMethod() == null ? 0 : sq.getFinishingMethod().getID());
	}

	/**
	 * Builds a new object from a row whose columns start at index 1, in the order
	 * readDataIntoObject reads them.
	 */
	private SQMatInCirculation read(ResultSet rs) throws SQLException {
		SQMatInCirculation sq = new SQMatInCirculation();
		readDataIntoObject(rs, sq, 1);
		return sq;
	}
}
