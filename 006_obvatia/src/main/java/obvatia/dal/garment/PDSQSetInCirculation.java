/*
 * Stores and reads SQSETINCIRCULATION rows as SQSetInCirculation objects and answers two billing
 * queries on them. The constructor sets the SQL the base delegate runs, create, store and loadInfo
 * bind it, and readDataIntoObject turns a row in TABLE_FIELDS order back into an object, which
 * getLinesToInvoiceForCustomer reuses for every listed line. getCurrentOrPreviousRecord instead
 * reads a statement prepared by SQProcessHelper and adds up the count columns of one status quo
 * into a new, unsaved object.
 */
package obvatia.dal.garment;

import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.SQSetInCirculation;
import obvatia.bl.garment.StatusQuoHeader;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingSql;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Repository;

/**
 * Status quo lines of the sets in circulation (SQSETINCIRCULATION) per wearer employment, distribution point, product, size and finishing method.
 */
@Repository
public class PDSQSetInCirculation extends PersistenceDelegate<SQSetInCirculation> {

	/**
	 * TABLE_FIELDS lists 29 columns and getParams(29) must match. Both bind calls and
	 * readDataIntoObject repeat this exact order, so a column that is added or moved has to be
	 * changed in all of them.
	 */
	public PDSQSetInCirculation() {
		TABLE_FIELDS = "SQSETINCIRCULATION_ID, CHANGESPERWEEK, CUSTOMER_LINK_ID, DEPARTMENT_LINK_ID, DISTRIBUTIONPOINT_LINK_ID, FINISHINGMETHOD_ID, FREECIRCINV, FREEMAXINV, MAXINV, NODEPARTMENTBUDGET, NUMBEREMPLCUSTRENTSTOP, NUMBEREMPLOYMENTSCHARGE, NUMBEREMPLOYMENTSFREE, NUMBEREMPLOYMENTSRENTSTOP, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, STATUSQUOHEADER_ID, TOTALCIRCINV, WEAREREMPLOYMENT_LINK_ID, VARIATIONEMPLCUSTRENTSTOP, VARIATIONEMPLOYMENTSCHARGE, VARIATIONEMPLOYMENTSFREE, VARIATIONEMPLOYMENTSRENTSTOP, VARIATIONFREECIRCINV, VARIATIONFREEMAXINV, VARIATIONMAXINV, VARIATIONTOTALCIRCINV, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into SQSETINCIRCULATION (" + TABLE_FIELDS + ") values (" + getParams(29) + ")";
		LOAD = "select " + TABLE_FIELDS + " from SQSETINCIRCULATION where SQSETINCIRCULATION_ID = ?";
		STORE = "update SQSETINCIRCULATION set CHANGESPERWEEK = ?, CUSTOMER_LINK_ID = ?, DEPARTMENT_LINK_ID = ?, DISTRIBUTIONPOINT_LINK_ID = ?, FINISHINGMETHOD_ID = ?, FREECIRCINV = ?, FREEMAXINV = ?, MAXINV = ?, NODEPARTMENTBUDGET = ?, NUMBEREMPLCUSTRENTSTOP = ?, NUMBEREMPLOYMENTSCHARGE = ?, NUMBEREMPLOYMENTSFREE = ?, NUMBEREMPLOYMENTSRENTSTOP = ?, PRODUCT_LINK_ID = ?, SIZEDEFINITION_LINK_ID = ?, STATUSQUOHEADER_ID = ?, TOTALCIRCINV = ?, WEAREREMPLOYMENT_LINK_ID = ?, VARIATIONEMPLCUSTRENTSTOP = ?, VARIATIONEMPLOYMENTSCHARGE = ?, VARIATIONEMPLOYMENTSFREE = ?, VARIATIONEMPLOYMENTSRENTSTOP = ?, VARIATIONFREECIRCINV = ?, VARIATIONFREEMAXINV = ?, VARIATIONMAXINV = ?, VARIATIONTOTALCIRCINV = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SQSETINCIRCULATION_ID = ?";
		REMOVE = "delete from SQSETINCIRCULATION where SQSETINCIRCULATION_ID = ?";
		TABLENAME = "SQSETINCIRCULATION";
	}

	@Override
	public long create(PreparedStatement stmt, SQSetInCirculation obj, long sysUserID) throws Exception {
		// The new ID is fetched first because it is bound as the first insert value and returned
		// to the caller.
		obj.setID(getTableNextID(Transaction.getConnection(), "SQSETINCIRCULATION"));
		BillingSql.bind(stmt, obj.getID(), obj.getChangesPerWeek(), PDRowSupport.id(obj.getCustomer()), PDRowSupport.id(obj.getDepartment()), PDRowSupport.id(obj.getDistributionPoint()), PDRowSupport.id(obj.getFinishingMethod()), obj.getFreeCircInv(), obj.getFreeMaxInv(), obj.getMaxInv(), obj.isNoDepartmentBudget(), obj.getNumberEmplCustRentStop(), obj.getNumberEmploymentsCharge(), obj.getNumberEmploymentsFree(), obj.getNumberEmploymentsRentStop(), PDRowSupport.id(obj.getProduct()), PDRowSupport.id(obj.getSizeDefinition()), PDRowSupport.id(obj.getStatusQuoHeader()), obj.getTotalCircInv(), PDRowSupport.id(obj.getWearerEmployment()), obj.getVariationEmplCustRentStop(), obj.getVariationEmploymentsCharge(), obj.getVariationEmploymentsFree(), obj.getVariationEmploymentsRentStop(), obj.getVariationFreeCircInv(), obj.getVariationFreeMaxInv(), obj.getVariationMaxInv(), obj.getVariationTotalCircInv(), sysUserID, PDRowSupport.now());
		stmt.execute();
		return obj.getID();
	}

	@Override
	public void store(PreparedStatement stmt, SQSetInCirculation obj, long sysUserID) throws Exception {
		// Values follow the STORE order, ending with the ID that the where clause matches.
		BillingSql.bind(stmt, obj.getChangesPerWeek(), PDRowSupport.id(obj.getCustomer()), PDRowSupport.id(obj.getDepartment()), PDRowSupport.id(obj.getDistributionPoint()), PDRowSupport.id(obj.getFinishingMethod()), obj.getFreeCircInv(), obj.getFreeMaxInv(), obj.getMaxInv(), obj.isNoDepartmentBudget(), obj.getNumberEmplCustRentStop(), obj.getNumberEmploymentsCharge(), obj.getNumberEmploymentsFree(), obj.getNumberEmploymentsRentStop(), PDRowSupport.id(obj.getProduct()), PDRowSupport.id(obj.getSizeDefinition()), PDRowSupport.id(obj.getStatusQuoHeader()), obj.getTotalCircInv(), PDRowSupport.id(obj.getWearerEmployment()), obj.getVariationEmplCustRentStop(), obj.getVariationEmploymentsCharge(), obj.getVariationEmploymentsFree(), obj.getVariationEmploymentsRentStop(), obj.getVariationFreeCircInv(), obj.getVariationFreeMaxInv(), obj.getVariationMaxInv(), obj.getVariationTotalCircInv(), sysUserID, PDRowSupport.now(), obj.getID());
		// No updated row means no line with this ID exists, and this is reported as an
		// SQLException.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, SQSetInCirculation obj) throws Exception {
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			// A missing row raises an SQLException; otherwise the columns are read starting at
			// index 1.
			if (!rs.next())
				throw new SQLException("", "", 1403);
			readDataIntoObject(rs, obj, 1);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, SQSetInCirculation obj, int idx) throws SQLException {
		obj.setID(rs.getLong(idx++));
		obj.setChangesPerWeek(rs.getInt(idx++));
		obj.setCustomer(PDRowSupport.ref(rs, idx++, Customer::new));
		obj.setDepartment(PDRowSupport.ref(rs, idx++, Department::new));
		obj.setDistributionPoint(PDRowSupport.ref(rs, idx++, DistributionPoint::new));
		obj.setFinishingMethod(PDRowSupport.ref(rs, idx++, FinishingMethod::new));
		obj.setFreeCircInv(rs.getLong(idx++));
		obj.setFreeMaxInv(rs.getLong(idx++));
		obj.setMaxInv(rs.getLong(idx++));
		// Only the text Y counts as true; any other value, or a null column, gives false.
		obj.setNoDepartmentBudget("Y".equals(rs.getString(idx++)));
		obj.setNumberEmplCustRentStop(rs.getLong(idx++));
		obj.setNumberEmploymentsCharge(rs.getLong(idx++));
		obj.setNumberEmploymentsFree(rs.getLong(idx++));
		obj.setNumberEmploymentsRentStop(rs.getLong(idx++));
		obj.setProduct(PDRowSupport.ref(rs, idx++, Product::new));
		obj.setSizeDefinition(PDRowSupport.ref(rs, idx++, SizeDefinition::new));
		obj.setStatusQuoHeader(PDRowSupport.ref(rs, idx++, StatusQuoHeader::new));
		obj.setTotalCircInv(rs.getLong(idx++));
		obj.setWearerEmployment(PDRowSupport.ref(rs, idx++, WearerEmployment::new));
		obj.setVariationEmplCustRentStop(rs.getLong(idx++));
		obj.setVariationEmploymentsCharge(rs.getLong(idx++));
		obj.setVariationEmploymentsFree(rs.getLong(idx++));
		obj.setVariationEmploymentsRentStop(rs.getLong(idx++));
		obj.setVariationFreeCircInv(rs.getLong(idx++));
		obj.setVariationFreeMaxInv(rs.getLong(idx++));
		obj.setVariationMaxInv(rs.getLong(idx++));
		obj.setVariationTotalCircInv(rs.getLong(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		// Returns the index after the timestamp column so a caller can keep reading a wider row.
		return idx;
	}

	public ArrayList<SQSetInCirculation> getLinesToInvoiceForCustomer(long customerID, long invoiceBusinessUnitID, Date fromDate, Date toDate) throws ServerArchipelException {
		// Runs the same query without an activity list.
		return getLinesToInvoiceForCustomer(customerID, invoiceBusinessUnitID, fromDate, toDate, null);
	}

	/**
	 * The customer's set lines of the status quos in the period, or (without period) of the
	 * customer's last status quo; of the invoice business unit (-1 for all) and activities when given.
	 */
	public ArrayList<SQSetInCirculation> getLinesToInvoiceForCustomer(long customerID, long invoiceBusinessUnitID, Date fromDate, Date toDate, List<?> customerActivities)
			throws ServerArchipelException {
		// The business unit is passed twice for (? <= 0 or SQH.INVOICEBUSINESSUNIT_ID = ?). A
		// value of 0 or below, such as -1, makes the first test true and keeps every business
		// unit, while a positive value keeps only that unit. The list must follow the placeholder
		// order: customer, unit, unit, then the period values, then the activity values.
		List<Object> params = new ArrayList<>(List.of(customerID, invoiceBusinessUnitID, invoiceBusinessUnitID));
		String period;
		// A period needs both dates. If either one is null, the lines of the customer's latest
		// status quo are used instead.
		if (fromDate != null && toDate != null) {
			period = " and SQH.STATUSQUODATE between ? and ?";
			params.addAll(List.of(fromDate, toDate));
		} else {
			// The subquery takes the latest STATUSQUODATE among the customer's type 2 headers that
			// have set lines, so it needs the customer ID as one more value. It does not filter by
			// business unit itself; the outer query does.
			period = " and SQH.STATUSQUODATE = (select max(L.STATUSQUODATE) from STATUSQUOHEADER L join SQSETINCIRCULATION LSQ on LSQ.STATUSQUOHEADER_ID = L.STATUSQUOHEADER_ID"
					+ " where LSQ.CUSTOMER_LINK_ID = ? and L.STATUSQUOTYPE = 2)";
			params.add(customerID);
		}
		// activityCondition is given the parameter list so that the values of its condition can
		// follow the period values, matching where its text is appended.
		String activities = SQProcessHelper.activityCondition("SQ.PRODUCT_LINK_ID", customerActivities, params);
		// Lines come sorted by status quo date, then wearer employment, then product.
		return BillingSql.list("select " + getTableFields("SQ") + " from SQSETINCIRCULATION SQ  join STATUSQUOHEADER SQH on SQH.STATUSQUOHEADER_ID = SQ.STATUSQUOHEADER_ID where SQ.CUSTOMER_LINK_ID = ? and SQH.STATUSQUOTYPE = 2"
				+ " and (? <= 0 or SQH.INVOICEBUSINESSUNIT_ID = ?)" + period + activities + " order by SQH.STATUSQUODATE, SQ.WEAREREMPLOYMENT_LINK_ID, SQ.PRODUCT_LINK_ID",
				rs -> {
					SQSetInCirculation sq = new SQSetInCirculation();
					// getTableFields("SQ") puts the SQSETINCIRCULATION columns first in the
					// select, so reading from index 1 fills the object from them.
					readDataIntoObject(rs, sq, 1);
					return sq;
				}, params.toArray());
	}

	/**
	 * The set line of the year and week (current) or of the last status quo before it, read with the
	 * helper's statement; the lines of all invoiced sizes are summed when the size is -1 (all sizes
	 * when none are given). Null when there is none.
	 */
	public SQSetInCirculation getCurrentOrPreviousRecord(SQProcessHelper helper, int year, int week, long wearerEmploymentID, long distributionPointID, long productID,
			long sizeDefinitionID, long finishingMethodID, int changesPerWeek, boolean current, long invoiceBusinessUnitID, List<?> sizesInvoiced, Date startDate,
			Date endDate) throws ServerArchipelException {
		// Year and week are combined into one comparable number, year times 100 plus week: week 5
		// of year Y gives Y*100+5.
		int yearWeek = year * 100 + week;
		Set<Long> sizes = new HashSet<>();
		// A positive size ID narrows the sum to that size. Otherwise the invoiced sizes are used,
		// and an empty set means no size filter at all. The elements of sizesInvoiced must be
		// SizeDefinition objects because of the cast.
		if (sizeDefinitionID > 0) {
			sizes.add(sizeDefinitionID);
		} else if (sizesInvoiced != null) {
			for (Object o : sizesInvoiced) {
				sizes.add(((SizeDefinition) o).getID());
			}
		}
		// headerID stays -1 until the first line that passes the size filter, so lines skipped
		// before that never fix the header.
		SQSetInCirculation sum = null;
		long headerID = -1;
		// The last two arguments are the year-week twice when current is set; otherwise they are 0
		// and the year-week minus one. For week 1 of year Y the second value is Y*100, which is
		// still above every week of year Y-1.
		try (ResultSet rs = helper.bindSQSetLines(wearerEmploymentID, distributionPointID, productID, finishingMethodID, changesPerWeek, current ? yearWeek : 0,
				current ? yearWeek : yearWeek - 1).executeQuery()) {
			while (rs.next()) {
				// Once a header is chosen, the first row of another header ends the loop, so the
				// sum covers one status quo only. Which header comes first is set by the order of
				// the helper's statement.
				if (headerID > 0 && rs.getLong(10) != headerID) {
					break;
				}
				// Column 9 is the line's size. A size of 0 or below is always kept, and a positive
				// size outside a non-empty set is skipped. For example, size ID -1 with invoiced
				// sizes A and B skips a row of size C.
				long size = rs.getLong(9);
				if (size > 0 && !sizes.isEmpty() && !sizes.contains(size)) {
					continue;
				}
				// The first kept row creates the result from the method's arguments and from the
				// header's ID, year and week in columns 10 to 12. The size stays null when lines
				// of several sizes are summed.
				if (sum == null) {
					headerID = rs.getLong(10);
					sum = new SQSetInCirculation();
					StatusQuoHeader sqh = new StatusQuoHeader(headerID);
					sqh.setYear(rs.getInt(11));
					sqh.setWeek(rs.getInt(12));
					sum.setStatusQuoHeader(sqh);
					sum.setWearerEmployment(new WearerEmployment(wearerEmploymentID));
					sum.setDistributionPoint(new DistributionPoint(distributionPointID));
					sum.setProduct(new Product(productID));
					sum.setSizeDefinition(sizeDefinitionID > 0 ? new SizeDefinition(sizeDefinitionID) : null);
					sum.setFinishingMethod(new FinishingMethod(finishingMethodID));
					sum.setChangesPerWeek(changesPerWeek);
				}
				// Columns 1 to 8 are added into the matching counts, which start from the values
				// of the newly created object.
				sum.setMaxInv(sum.getMaxInv() + rs.getLong(1));
				sum.setTotalCircInv(sum.getTotalCircInv() + rs.getLong(2));
				sum.setFreeMaxInv(sum.getFreeMaxInv() + rs.getLong(3));
				sum.setFreeCircInv(sum.getFreeCircInv() + rs.getLong(4));
				sum.setNumberEmploymentsCharge(sum.getNumberEmploymentsCharge() + rs.getLong(5));
				sum.setNumberEmploymentsFree(sum.getNumberEmploymentsFree() + rs.getLong(6));
				sum.setNumberEmploymentsRentStop(sum.getNumberEmploymentsRentStop() + rs.getLong(7));
				sum.setNumberEmplCustRentStop(sum.getNumberEmplCustRentStop() + rs.getLong(8));
			}
		} catch (SQLException e) {
			// Any SQLException is passed to the server exception handler.
			ExceptionHandlerServer.handle(e);
		}
		// Returns null when no row passed the filters.
		return sum;
	}
}
