/*
 * Stores and reads SQSTOCKCHARGE rows as SQStockCharge objects and handles their invoicing. The
 * constructor sets the SQL the base delegate runs, and create, store, loadInfo and
 * readDataIntoObject share the TABLE_FIELDS column order. The two list methods differ only in an
 * extra condition handed to the private lines query, which returns only lines with no invoice
 * header yet. setLinesToInvoiced then writes the invoice header ID into such lines, after which
 * they no longer appear in those lists.
 */
package obvatia.dal.garment;

import obvatia.bl.customer.Customer;
import obvatia.bl.garment.SQStockCharge;
import obvatia.bl.garment.StatusQuoHeader;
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
 * Status quo lines of the stock charged to customers (SQSTOCKCHARGE) per product and size; invoiced once.
 */
@Repository
public class PDSQStockCharge extends PersistenceDelegate<SQStockCharge> {

	/**
	 * INVOICEHEADER_ID is not in TABLE_FIELDS, so create, store and the read methods never set or
	 * load it; only setLinesToInvoiced writes it. getParams(16) must match the 16 listed columns.
	 */
	public PDSQStockCharge() {
		TABLE_FIELDS = "SQSTOCKCHARGE_ID, CUSTOMER_LINK_ID, PRODUCT_LINK_ID, QTYCUSTOMEROWNEDNEW, QTYCUSTOMEROWNEDUSED, QTYCUSTOMERRELATEDNEW, QTYCUSTOMERRELATEDUSED, QTYGENERALSTOCKNEW, QTYGENERALSTOCKUSED, QTYLEASEDSTOCKNEW, QTYLEASEDSTOCKUSED, QUANTITY, SIZEDEFINITION_LINK_ID, STATUSQUOHEADER_ID, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into SQSTOCKCHARGE (" + TABLE_FIELDS + ") values (" + getParams(16) + ")";
		LOAD = "select " + TABLE_FIELDS + " from SQSTOCKCHARGE where SQSTOCKCHARGE_ID = ?";
		STORE = "update SQSTOCKCHARGE set CUSTOMER_LINK_ID = ?, PRODUCT_LINK_ID = ?, QTYCUSTOMEROWNEDNEW = ?, QTYCUSTOMEROWNEDUSED = ?, QTYCUSTOMERRELATEDNEW = ?, QTYCUSTOMERRELATEDUSED = ?, QTYGENERALSTOCKNEW = ?, QTYGENERALSTOCKUSED = ?, QTYLEASEDSTOCKNEW = ?, QTYLEASEDSTOCKUSED = ?, QUANTITY = ?, SIZEDEFINITION_LINK_ID = ?, STATUSQUOHEADER_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SQSTOCKCHARGE_ID = ?";
		REMOVE = "delete from SQSTOCKCHARGE where SQSTOCKCHARGE_ID = ?";
		TABLENAME = "SQSTOCKCHARGE";
	}

	@Override
	public long create(PreparedStatement stmt, SQStockCharge obj, long sysUserID) throws Exception {
		// The ID is fetched before binding because it is both the first insert value and the
		// return value.
		obj.setID(getTableNextID(Transaction.getConnection(), "SQSTOCKCHARGE"));
		BillingSql.bind(stmt, obj.getID(), PDRowSupport.id(obj.getCustomer()), PDRowSupport.id(obj.getProduct()), obj.getQtyCustomerOwnedNew(), obj.getQtyCustomerOwnedUsed(), obj.getQtyCustomerRelatedNew(), obj.getQtyCustomerRelatedUsed(), obj.getQtyGeneralStockNew(), obj.getQtyGeneralStockUsed(), obj.getQtyLeasedStockNew(), obj.getQtyLeasedStockUsed(), obj.getQuantity(), PDRowSupport.id(obj.getSizeDefinition()), PDRowSupport.id(obj.getStatusQuoHeader()), sysUserID, PDRowSupport.now());
		stmt.execute();
		return obj.getID();
	}

	@Override
	public void store(PreparedStatement stmt, SQStockCharge obj, long sysUserID) throws Exception {
		// Values follow the STORE order with the ID last for the where clause. An update that
		// changes no row raises an SQLException.
		BillingSql.bind(stmt, PDRowSupport.id(obj.getCustomer()), PDRowSupport.id(obj.getProduct()), obj.getQtyCustomerOwnedNew(), obj.getQtyCustomerOwnedUsed(), obj.getQtyCustomerRelatedNew(), obj.getQtyCustomerRelatedUsed(), obj.getQtyGeneralStockNew(), obj.getQtyGeneralStockUsed(), obj.getQtyLeasedStockNew(), obj.getQtyLeasedStockUsed(), obj.getQuantity(), PDRowSupport.id(obj.getSizeDefinition()), PDRowSupport.id(obj.getStatusQuoHeader()), sysUserID, PDRowSupport.now(), obj.getID());
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, SQStockCharge obj) throws Exception {
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			// If no row has this ID, an SQLException is raised before any field other than the ID
			// is set.
			if (!rs.next())
				throw new SQLException("", "", 1403);
			readDataIntoObject(rs, obj, 1);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, SQStockCharge obj, int idx) throws SQLException {
		obj.setID(rs.getLong(idx++));
		obj.setCustomer(PDRowSupport.ref(rs, idx++, Customer::new));
		obj.setProduct(PDRowSupport.ref(rs, idx++, Product::new));
		obj.setQtyCustomerOwnedNew(rs.getLong(idx++));
		obj.setQtyCustomerOwnedUsed(rs.getLong(idx++));
		obj.setQtyCustomerRelatedNew(rs.getLong(idx++));
		obj.setQtyCustomerRelatedUsed(rs.getLong(idx++));
		obj.setQtyGeneralStockNew(rs.getLong(idx++));
		obj.setQtyGeneralStockUsed(rs.getLong(idx++));
		obj.setQtyLeasedStockNew(rs.getLong(idx++));
		obj.setQtyLeasedStockUsed(rs.getLong(idx++));
		// QUANTITY is read as an int, while the split quantities are read as longs.
		obj.setQuantity(rs.getInt(idx++));
		obj.setSizeDefinition(PDRowSupport.ref(rs, idx++, SizeDefinition::new));
		obj.setStatusQuoHeader(PDRowSupport.ref(rs, idx++, StatusQuoHeader::new));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		// Returns the next unread index so a caller can continue reading a wider row.
		return idx;
	}

	/** The customer's stock charge lines not invoiced yet of the business unit's status quos in the period (of the activities when given). */
	public ArrayList<SQStockCharge> getLinesToInvoiceForCustomer(long customerID, long invoiceBusinessUnitID, Date startDate, Date endDate, List<?> customerActivities)
			throws ServerArchipelException {
		// An empty condition leaves the query with only the base filters.
		return lines("", customerID, invoiceBusinessUnitID, startDate, endDate, customerActivities);
	}

	/** As getLinesToInvoiceForCustomer, for the products whose stock is charged with fee type 1 on the customer's product list. */
	public ArrayList<SQStockCharge> getLinesToInvoiceForCustomerStockChargeFeeType1(long customerID, long invoiceBusinessUnitID, Date startDate, Date endDate,
			List<?> customerActivities) throws ServerArchipelException {
		// The exists test keeps one row per stock charge line even if the product list holds
		// several matching entries, which a join would repeat. It adds no placeholders, so the
		// parameter order in lines is unchanged.
		return lines(" and exists (select 1 from PRODUCTLISTPERCUSTOMER PLPC where PLPC.CUSTOMER_ID = SQ.CUSTOMER_LINK_ID and PLPC.PRODUCT_ID = SQ.PRODUCT_LINK_ID"
				+ " and PLPC.CHARGESTOCKROOMINVENTORY = 1)", customerID, invoiceBusinessUnitID, startDate, endDate, customerActivities);
	}

	/** Marks the customer's lines not invoiced yet of the business unit's status quos invoiced on the invoice. */
	public void setLinesToInvoiced(long customerID, long invoiceBusinessUnitID, long invoiceHeaderID) throws ServerArchipelException {
		// Only lines with no invoice header yet are changed, so lines already on another invoice
		// keep their header. This version has no period or activity filter: it marks every open
		// line of the customer in the matching business units, which can be more lines than a
		// period list returned. A unit of 0 or below matches all units.
		BillingSql.update("update SQSTOCKCHARGE set INVOICEHEADER_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMER_LINK_ID = ? and INVOICEHEADER_ID is null"
				+ " and STATUSQUOHEADER_ID in (select STATUSQUOHEADER_ID from STATUSQUOHEADER where (? <= 0 or INVOICEBUSINESSUNIT_ID = ?))", invoiceHeaderID, getSysUserID(),
				PDRowSupport.now(), customerID, invoiceBusinessUnitID, invoiceBusinessUnitID);
	}

	/** As setLinesToInvoiced, for the status quos in the invoice period. */
	public void setLinesToInvoiced(long customerID, long invoiceBusinessUnitID, long invoiceHeaderID, Date startDate, Date endDate) throws ServerArchipelException {
		// Parameters follow the placeholders: invoice, user, time, customer, unit twice, then the
		// two period bounds.
		BillingSql.update("update SQSTOCKCHARGE set INVOICEHEADER_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMER_LINK_ID = ? and INVOICEHEADER_ID is null"
				+ " and STATUSQUOHEADER_ID in (select STATUSQUOHEADER_ID from STATUSQUOHEADER where (? <= 0 or INVOICEBUSINESSUNIT_ID = ?) and STATUSQUODATE between ? and ?)",
				invoiceHeaderID, getSysUserID(), PDRowSupport.now(), customerID, invoiceBusinessUnitID, invoiceBusinessUnitID, startDate, endDate);
	}

	private ArrayList<SQStockCharge> lines(String condition, long customerID, long invoiceBusinessUnitID, Date startDate, Date endDate, List<?> customerActivities)
			throws ServerArchipelException {
		// Values must follow the placeholder order: customer, business unit twice, then the two
		// dates. The activity values come last because the activity text is appended after
		// condition, which has no placeholders.
		List<Object> params = new ArrayList<>(List.of(customerID, invoiceBusinessUnitID, invoiceBusinessUnitID, startDate, endDate));
		String activities = SQProcessHelper.activityCondition("SQ.PRODUCT_LINK_ID", customerActivities, params);
		// Reading from index 1 works because getTableFields("SQ") puts the table's columns first
		// in the select.
		return BillingSql.list("select " + getTableFields("SQ") + " from SQSTOCKCHARGE SQ  join STATUSQUOHEADER SQH on SQH.STATUSQUOHEADER_ID = SQ.STATUSQUOHEADER_ID where SQ.CUSTOMER_LINK_ID = ? and SQ.INVOICEHEADER_ID is null"
				+ " and (? <= 0 or SQH.INVOICEBUSINESSUNIT_ID = ?) and SQH.STATUSQUODATE between ? and ?" + condition + activities
				+ " order by SQH.STATUSQUODATE, SQ.PRODUCT_LINK_ID, SQ.SIZEDEFINITION_LINK_ID", rs -> {
					SQStockCharge sq = new SQStockCharge();
					readDataIntoObject(rs, sq, 1);
					return sq;
				}, params.toArray());
	}
}
