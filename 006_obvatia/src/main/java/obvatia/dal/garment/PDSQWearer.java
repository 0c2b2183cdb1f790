/*
 * Maps SQWEARER rows to SQWearer objects and back. The constructor fills the SQL strings, create
 * and store bind an object's counts, linked IDs, user and time in the same column order as those
 * strings, and loadInfo and the listing query read rows back through readDataIntoObject. Each row
 * holds wearer and employment counts, their variations and locker use for one status quo header,
 * with customer, department, distribution point and wearer function links. Every write stamps the
 * row with the given system user and PDRowSupport.now().
 */
package obvatia.dal.garment;

import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.SQWearer;
import obvatia.bl.garment.StatusQuoHeader;
import obvatia.bl.garment.WearerFunction;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingSql;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Status quo lines of the wearers (SQWEARER) per customer, department, distribution point and wearer function.
 */
@Repository
public class PDSQWearer extends PersistenceDelegate<SQWearer> {

	/**
	 * TABLE_FIELDS lists 24 columns, and CREATE, LOAD and the readers rely on this exact order.
	 * getParams(24) must stay equal to that count when a column is added or removed.
	 */
	public PDSQWearer() {
		TABLE_FIELDS = "SQWEARER_ID, ACTIVEEMPLOYMENTS, ACTIVEEMPLOYMENTSWITHGARMENTS, ACTIVEWEARERS, ACTIVEWEARERSWITHFUNCTION, ACTIVEWEARERSWITHGARMENTS, CUSTOMER_LINK_ID, DEPARTMENT_LINK_ID, DISTRIBUTIONPOINT_LINK_ID, INACTIVEEMPLOYMENTS, INACTIVEWEARERS, LOCKERSINUSE, STATUSQUOHEADER_ID, WEARERFUNCTION_ID, VARIATIONACTIVEEMPLOYMENTS, VARIATIONACTIVEEMPLOYWITHGARM, VARIATIONACTIVEWEARERS, VARIATIONACTIVEWEARERSWITHFUNC, VARIATIONACTIVEWEARERSWITHGARM, VARIATIONINACTIVEEMPLOYMENTS, VARIATIONINACTIVEWEARERS, VARIATIONLOCKERSINUSE, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into SQWEARER (" + TABLE_FIELDS + ") values (" + getParams(24) + ")";
		LOAD = "select " + TABLE_FIELDS + " from SQWEARER where SQWEARER_ID = ?";
		// STORE sets the 23 non-key columns in TABLE_FIELDS order and takes the ID as the last
		// parameter, which is why store binds obj.getID() at the end.
		STORE = "update SQWEARER set ACTIVEEMPLOYMENTS = ?, ACTIVEEMPLOYMENTSWITHGARMENTS = ?, ACTIVEWEARERS = ?, ACTIVEWEARERSWITHFUNCTION = ?, ACTIVEWEARERSWITHGARMENTS = ?, CUSTOMER_LINK_ID = ?, DEPARTMENT_LINK_ID = ?, DISTRIBUTIONPOINT_LINK_ID = ?, INACTIVEEMPLOYMENTS = ?, INACTIVEWEARERS = ?, LOCKERSINUSE = ?, STATUSQUOHEADER_ID = ?, WEARERFUNCTION_ID = ?, VARIATIONACTIVEEMPLOYMENTS = ?, VARIATIONACTIVEEMPLOYWITHGARM = ?, VARIATIONACTIVEWEARERS = ?, VARIATIONACTIVEWEARERSWITHFUNC = ?, VARIATIONACTIVEWEARERSWITHGARM = ?, VARIATIONINACTIVEEMPLOYMENTS = ?, VARIATIONINACTIVEWEARERS = ?, VARIATIONLOCKERSINUSE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SQWEARER_ID = ?";
		REMOVE = "delete from SQWEARER where SQWEARER_ID = ?";
		TABLENAME = "SQWEARER";
	}

	@Override
	public long create(PreparedStatement stmt, SQWearer obj, long sysUserID) throws Exception {
		// The ID comes from getTableNextID on the transaction's connection and is set on obj
		// before binding, so the caller gets the new ID both on the object and as the return
		// value.
		obj.setID(getTableNextID(Transaction.getConnection(), "SQWEARER"));
		// The 24 values follow TABLE_FIELDS exactly: linked objects are written as their IDs
		// through PDRowSupport.id, and the last two are the given sysUserID and the current time.
		BillingSql.bind(stmt, obj.getID(), obj.getActiveEmployments(), obj.getActiveEmploymentsWithGarments(), obj.getActiveWearers(), obj.getActiveWearersWithFunction(), obj.getActiveWearersWithGarments(), PDRowSupport.id(obj.getCustomer()), PDRowSupport.id(obj.getDepartment()), PDRowSupport.id(obj.getDistributionPoint()), obj.getInactiveEmployments(), obj.getInactiveWearers(), obj.getLockersInUse(), PDRowSupport.id(obj.getStatusQuoHeader()), PDRowSupport.id(obj.getWearerFunction()), obj.getVariationActiveEmployments(), obj.getVariationActiveEmploymentsWithGarments(), obj.getVariationActiveWearers(), obj.getVariationActiveWearersWithFunction(), obj.getVariationActiveWearersWithGarments(), obj.getVariationInactiveEmployments(), obj.getVariationInactiveWearers(), obj.getVariationLockersInUse(), sysUserID, PDRowSupport.now());
		stmt.execute();
		return obj.getID();
	}

	@Override
	public void store(PreparedStatement stmt, SQWearer obj, long sysUserID) throws Exception {
		BillingSql.bind(stmt, obj.getActiveEmployments(), obj.getActiveEmploymentsWithGarments(), obj.getActiveWearers(), obj.getActiveWearersWithFunction(), obj.getActiveWearersWithGarments(), PDRowSupport.id(obj.getCustomer()), PDRowSupport.id(obj.getDepartment()), PDRowSupport.id(obj.getDistributionPoint()), obj.getInactiveEmployments(), obj.getInactiveWearers(), obj.getLockersInUse(), PDRowSupport.id(obj.getStatusQuoHeader()), PDRowSupport.id(obj.getWearerFunction()), obj.getVariationActiveEmployments(), obj.getVariationActiveEmploymentsWithGarments(), obj.getVariationActiveWearers(), obj.getVariationActiveWearersWithFunction(), obj.getVariationActiveWearersWithGarments(), obj.getVariationInactiveEmployments(), obj.getVariationInactiveWearers(), obj.getVariationLockersInUse(), sysUserID, PDRowSupport.now(), obj.getID());
		// An update that matches no row means no SQWEARER row has this ID, and it is raised as an
		// SQLException with vendor code 1403 instead of passing silently.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, SQWearer obj) throws Exception {
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			// A missing row for the ID raises the same SQLException with code 1403 as store does.
			if (!rs.next())
				throw new SQLException("", "", 1403);
			readDataIntoObject(rs, obj, 1);
		}
	}

	/**
	 * Reads 24 consecutive columns starting at idx and returns the index after the last one, for
	 * example 25 when called with 1, so a caller can read further columns of a wider row.
	 */
	@Override
	public int readDataIntoObject(ResultSet rs, SQWearer obj, int idx) throws SQLException {
		obj.setID(rs.getLong(idx++));
		obj.setActiveEmployments(rs.getInt(idx++));
		obj.setActiveEmploymentsWithGarments(rs.getInt(idx++));
		obj.setActiveWearers(rs.getInt(idx++));
		obj.setActiveWearersWithFunction(rs.getInt(idx++));
		obj.setActiveWearersWithGarments(rs.getInt(idx++));
		obj.setCustomer(PDRowSupport.ref(rs, idx++, Customer::new));
		obj.setDepartment(PDRowSupport.ref(rs, idx++, Department::new));
		obj.setDistributionPoint(PDRowSupport.ref(rs, idx++, DistributionPoint::new));
		obj.setInactiveEmployments(rs.getInt(idx++));
		obj.setInactiveWearers(rs.getInt(idx++));
		obj.setLockersInUse(rs.getInt(idx++));
		obj.setStatusQuoHeader(PDRowSupport.ref(rs, idx++, StatusQuoHeader::new));
		obj.setWearerFunction(PDRowSupport.ref(rs, idx++, WearerFunction::new));
		obj.setVariationActiveEmployments(rs.getInt(idx++));
		obj.setVariationActiveEmploymentsWithGarments(rs.getInt(idx++));
		obj.setVariationActiveWearers(rs.getInt(idx++));
		obj.setVariationActiveWearersWithFunction(rs.getInt(idx++));
		obj.setVariationActiveWearersWithGarments(rs.getInt(idx++));
		obj.setVariationInactiveEmployments(rs.getInt(idx++));
		obj.setVariationInactiveWearers(rs.getInt(idx++));
		obj.setVariationLockersInUse(rs.getInt(idx++));
		// SYSTEMUSER_ID and TIMESTAMP hold the user and time of the last create or store.
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/** The customer's wearer lines of the business unit's status quos (-1 for all) in the period. */
	public ArrayList<SQWearer> getLinesToInvoiceForCustomer(long customerID, long invoiceBusinessUnitID, Date fromDate, Date toDate) throws ServerArchipelException {
		// The business unit ID is bound twice. A value of zero or below, such as -1, makes the
		// first test true and skips the unit filter, while 7 keeps only lines whose header has
		// invoice business unit 7. The date range includes both ends, and rows come ordered by
		// status quo date, then line ID.
		return BillingSql.list("select " + getTableFields("SQ") + " from SQWEARER SQ  join STATUSQUOHEADER SQH on SQH.STATUSQUOHEADER_ID = SQ.STATUSQUOHEADER_ID where SQ.CUSTOMER_LINK_ID = ? and (? <= 0 or SQH.INVOICEBUSINESSUNIT_ID = ?)"
				+ " and SQH.STATUSQUODATE between ? and ? order by SQH.STATUSQUODATE, SQ.SQWEARER_ID", rs -> {
					SQWearer sq = new SQWearer();
					// Columns are read from 1, so the select list has to start with the SQWEARER
					// columns in TABLE_FIELDS order.
					readDataIntoObject(rs, sq, 1);
					return sq;
				}, customerID, invoiceBusinessUnitID, invoiceBusinessUnitID, fromDate, toDate);
	}
}
