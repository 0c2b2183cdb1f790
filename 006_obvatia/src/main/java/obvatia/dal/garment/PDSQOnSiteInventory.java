/*
 * Maps one SQONSITEINVENTORY row to an SQOnSiteInventory and back for the base persistence
 * delegate. The constructor fills the SQL strings the base class runs, and create, store and
 * loadInfo bind or read the statements built from them. Every method depends on the column order
 * of TABLE_FIELDS, which readDataIntoObject follows and both bind calls repeat.
 */
package obvatia.dal.garment;

import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.SQOnSiteInventory;
import obvatia.bl.garment.StatusQuoHeader;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingSql;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.stereotype.Repository;

/**
 * Status quo lines of the average on-site inventory (SQONSITEINVENTORY) per customer, department, distribution point, product, size and finishing method.
 */
@Repository
public class PDSQOnSiteInventory extends PersistenceDelegate<SQOnSiteInventory> {

	/**
	 * getParams(11) must produce one placeholder per column in TABLE_FIELDS, so adding a column
	 * means changing the count, the STORE text, both bind calls and readDataIntoObject together.
	 */
	public PDSQOnSiteInventory() {
		TABLE_FIELDS = "SQONSITEINVENTORY_ID, AVERAGEINVENTORYQTY, CUSTOMER_LINK_ID, DEPARTMENT_LINK_ID, DISTRIBUTIONPOINT_LINK_ID, FINISHINGMETHOD_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, STATUSQUOHEADER_ID, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into SQONSITEINVENTORY (" + TABLE_FIELDS + ") values (" + getParams(11) + ")";
		LOAD = "select " + TABLE_FIELDS + " from SQONSITEINVENTORY where SQONSITEINVENTORY_ID = ?";
		STORE = "update SQONSITEINVENTORY set AVERAGEINVENTORYQTY = ?, CUSTOMER_LINK_ID = ?, DEPARTMENT_LINK_ID = ?, DISTRIBUTIONPOINT_LINK_ID = ?, FINISHINGMETHOD_ID = ?, PRODUCT_LINK_ID = ?, SIZEDEFINITION_LINK_ID = ?, STATUSQUOHEADER_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SQONSITEINVENTORY_ID = ?";
		REMOVE = "delete from SQONSITEINVENTORY where SQONSITEINVENTORY_ID = ?";
		TABLENAME = "SQONSITEINVENTORY";
	}

	@Override
	public long create(PreparedStatement stmt, SQOnSiteInventory obj, long sysUserID) throws Exception {
		// The ID is taken before binding because it is the first value of the insert and is also
		// the return value.
		obj.setID(getTableNextID(Transaction.getConnection(), "SQONSITEINVENTORY"));
		BillingSql.bind(stmt, obj.getID(), obj.getAverageQty(), PDRowSupport.id(obj.getCustomer()), PDRowSupport.id(obj.getDepartment()), PDRowSupport.id(obj.getDistributionPoint()), PDRowSupport.id(obj.getFinishingMethod()), PDRowSupport.id(obj.getProduct()), PDRowSupport.id(obj.getSizeDefinition()), PDRowSupport.id(obj.getStatusQuoHeader()), sysUserID, PDRowSupport.now());
		stmt.execute();
		return obj.getID();
	}

	@Override
	public void store(PreparedStatement stmt, SQOnSiteInventory obj, long sysUserID) throws Exception {
		// Values follow the STORE column order, with the ID last for the where clause.
		BillingSql.bind(stmt, obj.getAverageQty(), PDRowSupport.id(obj.getCustomer()), PDRowSupport.id(obj.getDepartment()), PDRowSupport.id(obj.getDistributionPoint()), PDRowSupport.id(obj.getFinishingMethod()), PDRowSupport.id(obj.getProduct()), PDRowSupport.id(obj.getSizeDefinition()), PDRowSupport.id(obj.getStatusQuoHeader()), sysUserID, PDRowSupport.now(), obj.getID());
		// An update that touches no row means the ID is not in the table, and this raises an
		// SQLException instead of passing silently.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, SQOnSiteInventory obj) throws Exception {
		// The ID fills the only placeholder of LOAD.
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			// If no row is found, an SQLException is raised before any field other than the ID has
			// been set on obj.
			if (!rs.next())
				throw new SQLException("", "", 1403);
			readDataIntoObject(rs, obj, 1);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, SQOnSiteInventory obj, int idx) throws SQLException {
		// Reads columns from idx onward in TABLE_FIELDS order and returns the index after the last
		// one, so a caller can read further columns that follow in the same row.
		obj.setID(rs.getLong(idx++));
		// The average is read as a double, unlike the whole-number columns of the other status quo
		// tables.
		obj.setAverageQty(rs.getDouble(idx++));
		obj.setCustomer(PDRowSupport.ref(rs, idx++, Customer::new));
		obj.setDepartment(PDRowSupport.ref(rs, idx++, Department::new));
		obj.setDistributionPoint(PDRowSupport.ref(rs, idx++, DistributionPoint::new));
		obj.setFinishingMethod(PDRowSupport.ref(rs, idx++, FinishingMethod::new));
		obj.setProduct(PDRowSupport.ref(rs, idx++, Product::new));
		obj.setSizeDefinition(PDRowSupport.ref(rs, idx++, SizeDefinition::new));
		obj.setStatusQuoHeader(PDRowSupport.ref(rs, idx++, StatusQuoHeader::new));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}
}
