/*
 * Maps SQLease objects to SQLEASE rows through the PersistenceDelegate base, whose SQL strings the
 * constructor sets and which create, store and loadInfo bind and run as prepared statements. After
 * a line is created or stored, the after-create and after-store hooks write its items to
 * SQLEASEDETAIL, each under a new sequence ID. The billing queries join the status quo header to
 * find a customer's lines that have no INVOICEHEADER_ID yet. setLinesToInvoiced then stamps an
 * invoice on them, so each line is picked up only until it is invoiced.
 */
package obvatia.dal.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.SQLease;
import obvatia.bl.garment.SQLeaseDetail;
import obvatia.bl.garment.StatusQuoHeader;
import obvatia.bl.garment.WearerEmployment;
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
 * Status quo lines of leased items (SQLEASE) per customer, wearer employment, distribution point, product and size, with the items in SQLEASEDETAIL; invoiced once.
 */
@Repository
public class PDSQLease extends PersistenceDelegate<SQLease> {

	/**
	 * Each SQL string lists the columns in TABLE_FIELDS order, and create, store and
	 * readDataIntoObject bind or read values in that same order, so a new column must go at the
	 * same position in all of them. CREATE has 11 placeholders, one per column. STORE leaves
	 * SQLEASE_ID out of its set list and uses it as the last placeholder, in the where clause.
	 */
	public PDSQLease() {
		TABLE_FIELDS = "SQLEASE_ID, CUSTOMER_LINK_ID, DISTRIBUTIONPOINT_LINK_ID, PRICE, PRODUCT_LINK_ID, QUANTITY, SIZEDEFINITION_LINK_ID, STATUSQUOHEADER_ID, WEAREREMPLOYMENT_LINK_ID, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into SQLEASE (" + TABLE_FIELDS + ") values (" + getParams(11) + ")";
		LOAD = "select " + TABLE_FIELDS + " from SQLEASE where SQLEASE_ID = ?";
		STORE = "update SQLEASE set CUSTOMER_LINK_ID = ?, DISTRIBUTIONPOINT_LINK_ID = ?, PRICE = ?, PRODUCT_LINK_ID = ?, QUANTITY = ?, SIZEDEFINITION_LINK_ID = ?, STATUSQUOHEADER_ID = ?, WEAREREMPLOYMENT_LINK_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SQLEASE_ID = ?";
		REMOVE = "delete from SQLEASE where SQLEASE_ID = ?";
		TABLENAME = "SQLEASE";
	}

	@Override
	public long create(PreparedStatement stmt, SQLease obj, long sysUserID) throws Exception {
		// The ID is fetched before binding because SQLEASE_ID is the first bound value. It is set
		// on obj so the after-create hook stores the details under that ID.
		obj.setID(getTableNextID(Transaction.getConnection(), "SQLEASE"));
		BillingSql.bind(stmt, obj.getID(), PDRowSupport.id(obj.getCustomer()), PDRowSupport.id(obj.getDistributionPoint()), obj.getPrice(), PDRowSupport.id(obj.getProduct()), obj.getQuantity(), PDRowSupport.id(obj.getSizeDefinition()), PDRowSupport.id(obj.getStatusQuoHeader()), PDRowSupport.id(obj.getWearerEmployment()), sysUserID, PDRowSupport.now());
		stmt.execute();
		return obj.getID();
	}

	@Override
	public void store(PreparedStatement stmt, SQLease obj, long sysUserID) throws Exception {
		BillingSql.bind(stmt, PDRowSupport.id(obj.getCustomer()), PDRowSupport.id(obj.getDistributionPoint()), obj.getPrice(), PDRowSupport.id(obj.getProduct()), obj.getQuantity(), PDRowSupport.id(obj.getSizeDefinition()), PDRowSupport.id(obj.getStatusQuoHeader()), PDRowSupport.id(obj.getWearerEmployment()), sysUserID, PDRowSupport.now(), obj.getID());
		// No updated row means no line has this ID; this is reported as an SQLException with
		// vendor code 1403 instead of passing silently.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, SQLease obj) throws Exception {
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			// An ID with no row fails with the same 1403 SQLException as store.
			if (!rs.next())
				throw new SQLException("", "", 1403);
			readDataIntoObject(rs, obj, 1);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, SQLease obj, int idx) throws SQLException {
		// Reads the 11 columns from idx on in TABLE_FIELDS order and returns the index after the
		// last one, e.g. idx 1 returns 12, so a caller can go on reading further columns of a
		// wider row.
		obj.setID(rs.getLong(idx++));
		obj.setCustomer(PDRowSupport.ref(rs, idx++, Customer::new));
		obj.setDistributionPoint(PDRowSupport.ref(rs, idx++, DistributionPoint::new));
		obj.setPrice(rs.getDouble(idx++));
		obj.setProduct(PDRowSupport.ref(rs, idx++, Product::new));
		obj.setQuantity(rs.getInt(idx++));
		obj.setSizeDefinition(PDRowSupport.ref(rs, idx++, SizeDefinition::new));
		obj.setStatusQuoHeader(PDRowSupport.ref(rs, idx++, StatusQuoHeader::new));
		obj.setWearerEmployment(PDRowSupport.ref(rs, idx++, WearerEmployment::new));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/**
	 * The join lets callers filter and sort by header fields. The SQ columns keep TABLE_FIELDS
	 * order because read maps them from index 1.
	 */
	private static final String SELECT = "select " + "SQ.SQLEASE_ID, SQ.CUSTOMER_LINK_ID, SQ.DISTRIBUTIONPOINT_LINK_ID, SQ.PRICE, SQ.PRODUCT_LINK_ID, SQ.QUANTITY,"
			+ " SQ.SIZEDEFINITION_LINK_ID, SQ.STATUSQUOHEADER_ID, SQ.WEAREREMPLOYMENT_LINK_ID, SQ.SYSTEMUSER_ID, SQ.TIMESTAMP from SQLEASE SQ " + "join STATUSQUOHEADER SQH on SQH.STATUSQUOHEADER_ID = SQ.STATUSQUOHEADER_ID";

	/** Stores the items of a new lease line. */
	@Override
	protected void actionsAfterCreatePO(SQLease obj) throws ServerArchipelException {
		storeDetails(obj);
	}

	/** Replaces the items of the lease line. */
	@Override
	protected void actionsAfterStorePO(SQLease obj) throws ServerArchipelException {
		// Deleting first and then reinserting makes the object's detail list the full set. A
		// detail no longer in the list is removed, and every detail that stays gets a new ID.
		BillingSql.update("delete from SQLEASEDETAIL where SQLEASE_ID = ?", obj.getID());
		storeDetails(obj);
	}

	/** The lease line of the status quo for the customer, wearer employment, distribution point, product and size, or -1. */
	@Override
	public long getUnique(SQLease sq) throws ServerArchipelException {
		// coalesce turns a NULL wearer employment or distribution point into 0, and idOrZero binds
		// 0 for a missing reference. For example, a null wearer employment binds 0 and finds the
		// row whose WEAREREMPLOYMENT_LINK_ID is NULL.
		Long id = BillingSql.first("select SQLEASE_ID from SQLEASE where STATUSQUOHEADER_ID = ? and CUSTOMER_LINK_ID = ? and coalesce(WEAREREMPLOYMENT_LINK_ID, 0) = ?"
				+ " and coalesce(DISTRIBUTIONPOINT_LINK_ID, 0) = ? and PRODUCT_LINK_ID = ? and SIZEDEFINITION_LINK_ID = ?", rs -> rs.getLong(1),
				PDRowSupport.id(sq.getStatusQuoHeader()), PDRowSupport.id(sq.getCustomer()), idOrZero(sq.getWearerEmployment()), idOrZero(sq.getDistributionPoint()),
				PDRowSupport.id(sq.getProduct()), PDRowSupport.id(sq.getSizeDefinition()));
		return id == null ? -1 : id;
	}

	/** The customer's lease lines not invoiced yet of the business unit's status quos in the period (of the activities when given). */
	public ArrayList<SQLease> getLinesToInvoiceForCustomer(long customerID, long invoiceBusinessUnitID, Date startDate, Date endDate, List<?> customerActivities)
			throws ServerArchipelException {
		// The business unit is bound twice for the (? <= 0 or ...) test. An ID of 0 or less drops
		// the unit filter, while 5 keeps only headers of unit 5.
		List<Object> params = new ArrayList<>(List.of(customerID, invoiceBusinessUnitID, invoiceBusinessUnitID, startDate, endDate));
		// The activity fragment is appended after the date range, so whatever values it adds to
		// params come after the five values above, in step with its placeholders.
		String activities = SQProcessHelper.activityCondition("SQ.PRODUCT_LINK_ID", customerActivities, params);
		return BillingSql.list(SELECT + " where SQ.CUSTOMER_LINK_ID = ? and SQ.INVOICEHEADER_ID is null and (? <= 0 or SQH.INVOICEBUSINESSUNIT_ID = ?)"
				+ " and SQH.STATUSQUODATE between ? and ?" + activities + " order by SQH.STATUSQUODATE, SQ.SQLEASE_ID", this::read, params.toArray());
	}

	/** The customer's lease lines not invoiced yet of the business unit's status quos. */
	public ArrayList<SQLease> getLinesToInvoiceForCustomer(long customerID, long invoiceBusinessUnitID) throws ServerArchipelException {
		// Same filter without period or activities, so every uninvoiced line of the customer is
		// returned, oldest status quo date first.
		return BillingSql.list(SELECT + " where SQ.CUSTOMER_LINK_ID = ? and SQ.INVOICEHEADER_ID is null and (? <= 0 or SQH.INVOICEBUSINESSUNIT_ID = ?)"
				+ " order by SQH.STATUSQUODATE, SQ.SQLEASE_ID", this::read, customerID, invoiceBusinessUnitID, invoiceBusinessUnitID);
	}

	/** Marks the lease lines invoiced on the invoice. */
	public void setLinesToInvoiced(List<?> lines, InvoiceHeader invoiceHeader) throws ServerArchipelException {
		// Returning early also keeps the in list from being built with no marks.
		if (lines == null || lines.isEmpty()) {
			return;
		}
		List<Long> ids = new ArrayList<>();
		for (Object o : lines) {
			// The cast requires every element of lines to be an SQLease.
			ids.add(((SQLease) o).getID());
		}
		// One statement stamps the invoice, user and time on all the lines. Once INVOICEHEADER_ID
		// is set, the lines no longer match getLinesToInvoiceForCustomer.
		BillingSql.update("update SQLEASE set INVOICEHEADER_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SQLEASE_ID in (" + BillingSql.marks(ids) + ")",
				BillingSql.params(ids, invoiceHeader.getID(), getSysUserID(), PDRowSupport.now()));
	}

	private void storeDetails(SQLease sq) throws ServerArchipelException {
		// With a null list nothing is written. After a store, the delete in actionsAfterStorePO
		// has then already removed all items of the line.
		if (sq.getAllSQLeaseDetails() == null) {
			return;
		}
		for (Object o : sq.getAllSQLeaseDetails()) {
			SQLeaseDetail detail = (SQLeaseDetail) o;
			// Each item takes the next value of SEQ_SQLEASEDETAIL, and that ID is written back to
			// the detail after its insert.
			long id = BillingSql.longValue("select SEQ_SQLEASEDETAIL.nextval from DUAL");
			BillingSql.update("insert into SQLEASEDETAIL (SQLEASEDETAIL_ID, SQLEASE_ID, UNIQUEITEM_ID, RESIDUALVALUE, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?)",
					id, sq.getID(), PDRowSupport.id(detail.getUniqueItem()), detail.getResidualValue(), getSysUserID(), PDRowSupport.now());
			detail.setID(id);
		}
	}

	private static long idOrZero(PersistentObject po) {
		// 0 is the value that the coalesce conditions in getUnique compare with for an absent
		// reference.
		return po == null ? 0 : po.getID();
	}

	private SQLease read(ResultSet rs) throws SQLException {
		SQLease sq = new SQLease();
		readDataIntoObject(rs, sq, 1);
		return sq;
	}
}
