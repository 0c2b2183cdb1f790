/*
 * Maps rows of table REPAIRHISTORY to RepairHistory objects and back, and adds the queries that
 * scanning and invoicing run on them. The CREATE, STORE and LOAD statements, readRow and bindRow
 * all follow the column order of COLUMNS, so a column added there must be added to each of them at
 * the same position. getCollection and loadInfo run JDBC directly on the transaction's connection,
 * while the named queries go through select and BillingSql with positional parameters. Invoicing
 * reads lines with no invoice header through getLinesToInvoice and then stamps them with
 * setLinesToInvoiced. The export method reads invoiced lines from V_REPAIRHISTORY and attaches
 * their invoice headers.
 */
package obvatia.dal.scan;

import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.bl.product.Supplier;
import obvatia.bl.scan.RepairHistory;
import obvatia.bl.scan.RepairType;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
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
import obvatia.bl.scan.VRepairHistory;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.billing.PDInvoiceHeader;
import java.sql.Date;
import java.util.List;

@Repository
public class PDRepairHistory extends PersistenceDelegate<RepairHistory> {

	/**
	 * Twenty-five columns whose order is shared by CREATE, STORE, LOAD, readRow and bindRow; the
	 * primary key is kept out so that each statement can put it first or last.
	 */
	private static final String COLUMNS = "AMOUNT, BUSINESSUNIT_ID, CUSTOMER_LINK_ID, DISTRIBUTIONPOINT_LINK_ID, REPAIRPOINTER, MINUTES, PRICEPERMINUTE, QUANTITY, REPAIRDATE, REPAIRTYPE_ID, SEQUENCENUMBER, STATUS, UNIQUEITEM_LINK_ID, UNITPRICE, WEAREREMPLOYMENT_LINK_ID, CUSTOMEROWNED, REPAIRDAY, POOL, PRIMARYID, PRODUCT_LINK_ID, SUPPLIER_ID, REPAIRWEEK, REPAIRYEAR, SYSTEMUSER_ID, TIMESTAMP";

	public PDRepairHistory() {
		// Twenty-six placeholders: the new ID first, then the 25 columns of COLUMNS, which create
		// binds from index 2.
		CREATE = "insert into REPAIRHISTORY (REPAIRHISTORY_ID, " + COLUMNS + ") values (" + getParams(26) + ")";
		// The set list follows COLUMNS exactly, so bindRow starting at 1 fills placeholders 1 to
		// 25 and the ID goes into placeholder 26.
		STORE = "update REPAIRHISTORY set AMOUNT = ?, BUSINESSUNIT_ID = ?, CUSTOMER_LINK_ID = ?, DISTRIBUTIONPOINT_LINK_ID = ?, REPAIRPOINTER = ?, MINUTES = ?, PRICEPERMINUTE = ?, QUANTITY = ?, REPAIRDATE = ?, REPAIRTYPE_ID = ?, SEQUENCENUMBER = ?, STATUS = ?, UNIQUEITEM_LINK_ID = ?, UNITPRICE = ?, WEAREREMPLOYMENT_LINK_ID = ?, CUSTOMEROWNED = ?, REPAIRDAY = ?, POOL = ?, PRIMARYID = ?, PRODUCT_LINK_ID = ?, SUPPLIER_ID = ?, REPAIRWEEK = ?, REPAIRYEAR = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where REPAIRHISTORY_ID = ?";
		// The ID is not selected here, so loadInfo reads the row starting at column 1, while the
		// collection queries read it from column 2.
		LOAD = "select " + COLUMNS + " from REPAIRHISTORY where REPAIRHISTORY_ID = ?";
		REMOVE = "delete from REPAIRHISTORY where REPAIRHISTORY_ID = ?";
	}

	@Override
	public ArrayList<RepairHistory> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<RepairHistory> list = new ArrayList<>();
		try {
			// The always-true 0 = 0 lets an optional criteria clause be appended with " and "
			// without checking whether a where clause already exists.
			String sqlStatement = "select REPAIRHISTORY_ID, " + COLUMNS + " from REPAIRHISTORY where 0 = 0";
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement += " and " + sqlWhere;
			}
			// Ordering by the primary key gives callers the rows in a stable, repeatable order.
			stmt = con.prepareStatement(sqlStatement + " order by REPAIRHISTORY_ID");
			if (sqlWhere != null) {
				// Variables are bound only when the criteria produced a clause; with no clause the
				// statement has no placeholders.
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Column 1 is the ID and the COLUMNS values follow from column 2, which is why
				// readRow is started at 2.
				RepairHistory obj = new RepairHistory(rs.getLong(1));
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
		// The property "id" maps to the primary key; any other name without ".id" is only
		// upper-cased, so "amount" becomes "AMOUNT".
		if ("id".equals(property)) {
			return "REPAIRHISTORY_ID";
		}
		// "customer.id" and the like name the reference column CUSTOMER_ID
		return property.endsWith(".id") ? property.substring(0, property.length() - 3).toUpperCase() + "_ID" : property.toUpperCase();
	}

	@Override
	public void loadInfo(PreparedStatement stmt, RepairHistory obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// A missing row is reported as an SQLException with an empty message and state and
				// the vendor code 1403, the same code store raises when no row is updated.
				throw new SQLException("", "", 1403);
			}
			readRow(rs, obj, 1);
		} finally {
			DbUtils.close(rs);
		}
	}

	/** Reads the columns of COLUMNS in their order, starting at idx. */
	int readRow(ResultSet rs, RepairHistory obj, int idx) throws SQLException {
		// Reads the 25 values in COLUMNS order and returns the index after the last one; started
		// at 2 it returns 27.
		obj.setAmount(rs.getDouble(idx++));
		// Each reference gets a fresh object that holds only its ID; getLong returns 0 for an SQL
		// NULL, so an unset link arrives as an object with ID 0 and not as null.
		obj.setBusinessUnit(new BusinessUnit(rs.getLong(idx++)));
		obj.setCustomer(new Customer(rs.getLong(idx++)));
		obj.setDistributionPoint(new DistributionPoint(rs.getLong(idx++)));
		// Only "Y" gives true; "N", any other value and NULL all give false.
		obj.setIsRepairPointer("Y".equals(rs.getString(idx++)));
		obj.setMinutes(rs.getInt(idx++));
		obj.setPricePerMinute(rs.getDouble(idx++));
		obj.setQuantity(rs.getInt(idx++));
		obj.setRepairDate(rs.getTimestamp(idx++));
		obj.setRepairType(new RepairType(rs.getLong(idx++)));
		obj.setSequenceNumber(rs.getInt(idx++));
		obj.setStatus(rs.getInt(idx++));
		// The item link is always built as a UniqueItemNonPool, whatever the POOL flag that is
		// read a few columns later.
		obj.setUniqueItem(new UniqueItemNonPool(rs.getLong(idx++)));
		obj.setUnitPrice(rs.getDouble(idx++));
		obj.setWearerEmployment(new WearerEmployment(rs.getLong(idx++)));
		obj.setCustomerOwned("Y".equals(rs.getString(idx++)));
		obj.setDay(rs.getInt(idx++));
		obj.setPool("Y".equals(rs.getString(idx++)));
		obj.setPrimaryID(rs.getString(idx++));
		obj.setProduct(new Product(rs.getLong(idx++)));
		obj.setSupplier(new Supplier(rs.getLong(idx++)));
		obj.setWeek(rs.getInt(idx++));
		obj.setYear(rs.getInt(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		// This is the stored timestamp of the row, not the current time that bindRow writes.
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/**
	 * Binds the 25 COLUMNS values from idx and returns the next free index: from 1 it returns 26
	 * for the STORE key, and from 2 it returns 27.
	 */
	private int bindRow(PreparedStatement stmt, RepairHistory obj, long sysUserID, int idx) throws SQLException {
		stmt.setDouble(idx++, obj.getAmount());
		// A missing reference is bound as an SQL NULL typed NUMERIC, so the driver gets a type
		// even without a value; a present one binds its ID.
		stmt.setObject(idx++, obj.getBusinessUnit() != null ? (Object) obj.getBusinessUnit().getID() : null, Types.NUMERIC);
		stmt.setObject(idx++, obj.getCustomer() != null ? (Object) obj.getCustomer().getID() : null, Types.NUMERIC);
		stmt.setObject(idx++, obj.getDistributionPoint() != null ? (Object) obj.getDistributionPoint().getID() : null, Types.NUMERIC);
		// Booleans are written as "Y" or "N", which readRow turns back into the same value.
		stmt.setString(idx++, obj.getIsRepairPointer() ? "Y" : "N");
		stmt.setInt(idx++, obj.getMinutes());
		stmt.setDouble(idx++, obj.getPricePerMinute());
		stmt.setInt(idx++, obj.getQuantity());
		stmt.setTimestamp(idx++, obj.getRepairDate());
		stmt.setObject(idx++, obj.getRepairType() != null ? (Object) obj.getRepairType().getID() : null, Types.NUMERIC);
		stmt.setInt(idx++, obj.getSequenceNumber());
		stmt.setInt(idx++, obj.getStatus());
		stmt.setObject(idx++, obj.getUniqueItem() != null ? (Object) obj.getUniqueItem().getID() : null, Types.NUMERIC);
		stmt.setDouble(idx++, obj.getUnitPrice());
		stmt.setObject(idx++, obj.getWearerEmployment() != null ? (Object) obj.getWearerEmployment().getID() : null, Types.NUMERIC);
		stmt.setString(idx++, obj.isCustomerOwned() ? "Y" : "N");
		stmt.setInt(idx++, obj.getDay());
		stmt.setString(idx++, obj.isPool() ? "Y" : "N");
		stmt.setString(idx++, obj.getPrimaryID());
		stmt.setObject(idx++, obj.getProduct() != null ? (Object) obj.getProduct().getID() : null, Types.NUMERIC);
		stmt.setObject(idx++, obj.getSupplier() != null ? (Object) obj.getSupplier().getID() : null, Types.NUMERIC);
		stmt.setInt(idx++, obj.getWeek());
		stmt.setInt(idx++, obj.getYear());
		// The user passed in by the caller is stored, not the SystemUserID held on the object.
		stmt.setLong(idx++, sysUserID);
		// The write time is taken from the clock at bind time; the object's own timestamp is
		// neither used nor updated.
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public long create(PreparedStatement stmt, RepairHistory obj, long sysUserID) throws Exception {
		// The new key is taken from getTableNextID on the transaction's connection before anything
		// is bound, and it fills placeholder 1.
		long id = getTableNextID(Transaction.getConnection(), "REPAIRHISTORY");
		stmt.setLong(1, id);
		// The columns go into placeholders 2 to 26, after the key.
		bindRow(stmt, obj, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, RepairHistory obj, long sysUserID) throws Exception {
		// bindRow fills placeholders 1 to 25 and returns 26, the index of the key in the where
		// clause.
		int idx = bindRow(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		// Zero updated rows means no row has this ID; it raises the same 1403 SQLException as
		// loadInfo, so a missing row is not passed over in silence.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * Used only by the export method, which loads the invoice header for each group of lines.
	 */
	private PDInvoiceHeader pdInvoiceHeader;

	/**
	 * Reads one row of the select helper: the ID from column 1, then the COLUMNS values from
	 * column 2.
	 */
	private RepairHistory readWithID(ResultSet rs) throws SQLException {
		RepairHistory rh = new RepairHistory(rs.getLong(1));
		readRow(rs, rh, 2);
		return rh;
	}

	private ArrayList<RepairHistory> select(String where, Object... params) throws ServerArchipelException {
		// The caller's clause, including any order by, is appended after "where"; BillingSql.list
		// binds params in order and turns each row into an object through readWithID.
		return BillingSql.list("select REPAIRHISTORY_ID, " + COLUMNS + " from REPAIRHISTORY where " + where, this::readWithID, params);
	}

	/** The repairs registered for the customer's distribution point on the date, for the item when uniqueItemID > 0. */
	public ArrayList getAllRepairHistoriesForTsServiceRegistration(long customerID, long distributionPointID, Date date, long uniqueItemID) throws ServerArchipelException {
		// The date window runs from date up to date plus 86,400,000 ms, the next midnight when
		// date is a midnight. uniqueItemID is bound twice, and a value of 0 or less makes the
		// first test true, so every item passes.
		return select("CUSTOMER_LINK_ID = ? and DISTRIBUTIONPOINT_LINK_ID = ? and REPAIRDATE >= ? and REPAIRDATE < ? and (? <= 0 or UNIQUEITEM_LINK_ID = ?) order by REPAIRDATE, SEQUENCENUMBER",
				customerID, distributionPointID, date, new Date(date.getTime() + 24L * 3600 * 1000), uniqueItemID, uniqueItemID);
	}

	/** All repairs and variable services of the item, newest first. */
	public ArrayList getAllVarServHistoryForUniqueItem(long uniqueItemID) throws ServerArchipelException {
		// Ordering by REPAIRDATE descending puts the newest day first, and SEQUENCENUMBER keeps
		// the order inside one timestamp.
		return select("UNIQUEITEM_LINK_ID = ? order by REPAIRDATE desc, SEQUENCENUMBER", uniqueItemID);
	}

	/** The repairs of the item by the business unit on the repair date. */
	public ArrayList getRepairsForUniqueItem(long businessUnitID, long uniqueItemID, Date repairDate) throws ServerArchipelException {
		// The same one-day window as the service registration query: repairDate inclusive up to 24
		// hours later exclusive.
		return select("BUSINESSUNIT_ID = ? and UNIQUEITEM_LINK_ID = ? and REPAIRDATE >= ? and REPAIRDATE < ? order by SEQUENCENUMBER",
				businessUnitID, uniqueItemID, repairDate, new Date(repairDate.getTime() + 24L * 3600 * 1000));
	}

	public ArrayList<RepairHistory> getLinesToInvoice(BusinessUnit invoiceBU, Customer customer, Date invoiceDate) throws ServerArchipelException {
		// The invoice date becomes the end date, with no start date and no activity filter.
		return getLinesToInvoice(invoiceBU, customer, null, invoiceDate, null);
	}

	/** Repairs of the customer not invoiced yet, up to the end date (from the start date when given), for the invoicing unit and activities when given. */
	public ArrayList<RepairHistory> getLinesToInvoice(BusinessUnit invoiceBU, Customer customer, Date startDate, Date endDate, ArrayList<CustomerActivities> activities) throws ServerArchipelException {
		List<Object> params = new ArrayList<>();
		// The coalesce counts both a NULL and a 0 invoice header as not invoiced yet.
		StringBuilder where = new StringBuilder("CUSTOMER_LINK_ID = ? and REPAIRDATE < ? and coalesce(INVOICEHEADER_ID, 0) = 0");
		params.add(customer.getID());
		// Adding one day and using "<" takes in the whole end day: for an end date at midnight,
		// rows stamped at any time that day still match.
		params.add(new Date(endDate.getTime() + 24L * 3600 * 1000));
		// Each optional clause is appended together with its parameter, so params stays in the
		// same order as the placeholders.
		if (startDate != null) {
			where.append(" and REPAIRDATE >= ?");
			params.add(startDate);
		}
		if (invoiceBU != null) {
			where.append(" and INVOICEBUSINESSUNIT_ID = ?");
			params.add(invoiceBU.getID());
		}
		// An empty activity list adds no filter, the same as null, and so does not produce an
		// empty "in ()".
		if (activities != null && !activities.isEmpty()) {
			where.append(" and PRODUCT_LINK_ID in (select P.PRODUCT_ID from PRODUCT P, PRODUCTGROUP PG where PG.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID and PG.ACTIVITY_ID in (")
					.append(BillingSql.marks(activities)).append("))");
			for (CustomerActivities activity : activities) {
				// One parameter per activity, in list order, to fill the placeholders that
				// BillingSql.marks wrote for the same list.
				params.add(activity.getActivity().getID());
			}
		}
		where.append(" order by BUSINESSUNIT_ID, REPAIRDATE");
		// The collected parameters are passed as the varargs array of select.
		return select(where.toString(), params.toArray());
	}

	public void setLinesToInvoiced(ArrayList<RepairHistory> lines, InvoiceHeader invoiceHeader) throws ServerArchipelException {
		// A null list changes nothing; an empty list also leaves the loop without updating any
		// row.
		if (lines == null) {
			return;
		}
		for (RepairHistory line : lines) {
			// One update per line, each stamped with the current user and the current time; lines
			// are looked up only by ID, so one that is already invoiced gets the new header.
			BillingSql.update("update REPAIRHISTORY set INVOICEHEADER_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where REPAIRHISTORY_ID = ?",
					invoiceHeader.getID(), getSysUserID(), new Timestamp(System.currentTimeMillis()), line.getID());
		}
	}

	/** The repair lines of the invoice (or of the invoices under the parent invoice), in the debtor's language, for the Stralfors appendix. */
	public ArrayList getLinesStralforsExport_Repairs(long invoiceHeaderID, long parentHeaderID, Language language) throws ServerArchipelException {
		// With a parent header above 0, the lines of all its child invoices are selected;
		// otherwise only those of invoiceHeaderID. The bound value below is chosen by the same
		// test.
		ArrayList<VRepairHistory> lines = BillingSql.list("select V.AMOUNT, V.CATEGORY, V.MINUTES, V.PRICEPERMINUTE, V.QUANTITY, V.REPAIRCODE, V.REPAIRDESC, V.UNITPRICE,"
				+ " V.WEARERNAME, V.WEARERNUMBER, V.CUSTOMEROWNED, V.REPAIRYEAR, V.REPAIRWEEK, V.DEPARTMENTNUMBER, V.DEPARTMENTDESC, V.INVOICEHEADER_ID from V_REPAIRHISTORY V where "
				+ (parentHeaderID > 0 ? "V.INVOICEHEADER_ID in (select H.INVOICEHEADER_ID from INVOICEHEADER H where H.PARENTINVOICEHEADER_ID = ?)" : "V.INVOICEHEADER_ID = ?")
				+ " and V.LANGUAGE_ID = ? order by V.INVOICEHEADER_ID", rs -> {
					// Column 16, the invoice header ID, is kept as the row's ID for now so that
					// the loop below can group rows by header.
					VRepairHistory v = new VRepairHistory(rs.getLong(16));
					int i = 1;
					v.setAmount(rs.getDouble(i++));
					v.setCategory(rs.getInt(i++));
					v.setMinutes(rs.getDouble(i++));
					v.setPricePerMinute(rs.getDouble(i++));
					v.setQuantity(rs.getInt(i++));
					v.setRepairCode(rs.getString(i++));
					v.setRepairDesc(rs.getString(i++));
					v.setUnitePrice(rs.getDouble(i++));
					v.setWearerName(rs.getString(i++));
					v.setWearerNumber(rs.getLong(i++));
					v.setCustomerOwned("Y".equals(rs.getString(i++)));
					v.setYear(rs.getInt(i++));
					v.setWeek(rs.getInt(i++));
					v.setDepartmentNumber(rs.getLong(i++));
					// Column 15 is the last value read, so the index is not increased here.
					v.setDepartmentDesc(rs.getString(i));
					return v;
				}, parentHeaderID > 0 ? parentHeaderID : invoiceHeaderID, language.getID());
		// the row's ID carries its invoice header until the header itself is attached; rows come ordered by header
		InvoiceHeader header = null;
		// -1 matches no header ID, so the first row always triggers a header load.
		long headerID = -1;
		for (VRepairHistory v : lines) {
			// A header is loaded only when the ID changes; because the rows are ordered by
			// INVOICEHEADER_ID, each header is loaded once, e.g. rows with headers 7, 7, 9 give
			// two loads.
			if (v.getID() != headerID) {
				headerID = v.getID();
				header = pdInvoiceHeader.getInvoiceHeaderInfoForStralfors(headerID, language);
			}
			v.setInvoiceHeader(header);
			// Once the header is attached, the temporary ID is cleared to -1.
			v.setID(-1);
		}
		return lines;
	}
}
