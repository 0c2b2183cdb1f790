/*
 * Maps SQSTOCKQUANTITY rows to SQStockQuantity objects for the base persistence delegate. The
 * constructor sets the insert, select, update and delete SQL. create, store, loadInfo and
 * readDataIntoObject all rely on the 29-column order of TABLE_FIELDS, which is not alphabetical at
 * the end: header, stock room, flag, customer, flag, product, size.
 */
package obvatia.dal.garment;

import obvatia.bl.customer.Customer;
import obvatia.bl.garment.SQStockQuantity;
import obvatia.bl.garment.StatusQuoHeader;
import obvatia.bl.garment.StockRoom;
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
 * Status quo lines of the stock quantities (SQSTOCKQUANTITY) per stock room, customer, product and size.
 */
@Repository
public class PDSQStockQuantity extends PersistenceDelegate<SQStockQuantity> {

	/**
	 * getParams(29) has to equal the number of columns in TABLE_FIELDS. Any column change must be
	 * made in the same position in STORE, in both bind calls and in readDataIntoObject.
	 */
	public PDSQStockQuantity() {
		TABLE_FIELDS = "SQSTOCKQUANTITY_ID, QTYASSIGNEDNEW, QTYASSIGNEDUSED, QTYNEW, QTYNEWRESERVED, QTYONSTOCK, QTYORDERED, QTYRAGFROMSTOCKNEW, QTYRAGFROMSTOCKUSED, QTYRECEIVEDNEW, QTYRECEIVEDUSED, QTYRETURNTOSUPPLIERNEW, QTYRETURNTOSUPPLIERUSED, QTYRETURNEDFROMCIRCNEW, QTYRETURNEDFROMCIRCUSED, QTYSALENEW, QTYSALEUSED, QTYUNIQUEWITHMODIF, QTYUSED, QTYUSEDRESERVED, STATUSQUOHEADER_ID, STOCKROOM_ID, STOCKUNIQUE, CUSTOMER_LINK_ID, CUSTOMEROWNED, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into SQSTOCKQUANTITY (" + TABLE_FIELDS + ") values (" + getParams(29) + ")";
		LOAD = "select " + TABLE_FIELDS + " from SQSTOCKQUANTITY where SQSTOCKQUANTITY_ID = ?";
		STORE = "update SQSTOCKQUANTITY set QTYASSIGNEDNEW = ?, QTYASSIGNEDUSED = ?, QTYNEW = ?, QTYNEWRESERVED = ?, QTYONSTOCK = ?, QTYORDERED = ?, QTYRAGFROMSTOCKNEW = ?, QTYRAGFROMSTOCKUSED = ?, QTYRECEIVEDNEW = ?, QTYRECEIVEDUSED = ?, QTYRETURNTOSUPPLIERNEW = ?, QTYRETURNTOSUPPLIERUSED = ?, QTYRETURNEDFROMCIRCNEW = ?, QTYRETURNEDFROMCIRCUSED = ?, QTYSALENEW = ?, QTYSALEUSED = ?, QTYUNIQUEWITHMODIF = ?, QTYUSED = ?, QTYUSEDRESERVED = ?, STATUSQUOHEADER_ID = ?, STOCKROOM_ID = ?, STOCKUNIQUE = ?, CUSTOMER_LINK_ID = ?, CUSTOMEROWNED = ?, PRODUCT_LINK_ID = ?, SIZEDEFINITION_LINK_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SQSTOCKQUANTITY_ID = ?";
		REMOVE = "delete from SQSTOCKQUANTITY where SQSTOCKQUANTITY_ID = ?";
		TABLENAME = "SQSTOCKQUANTITY";
	}

	@Override
	public long create(PreparedStatement stmt, SQStockQuantity obj, long sysUserID) throws Exception {
		// The ID is fetched first because it is bound as the first insert value and also returned.
		obj.setID(getTableNextID(Transaction.getConnection(), "SQSTOCKQUANTITY"));
		BillingSql.bind(stmt, obj.getID(), obj.getQtyAssignedNew(), obj.getQtyAssignedUsed(), obj.getQtyNew(), obj.getQtyNewReserved(), obj.getQtyOnStock(), obj.getQtyOrdered(), obj.getQtyRagFromStockNew(), obj.getQtyRagFromStockUsed(), obj.getQtyReceivedNew(), obj.getQtyReceivedUsed(), obj.getQtyReturnToSupplierNew(), obj.getQtyReturnToSupplierUsed(), obj.getQtyReturnedFromCircNew(), obj.getQtyReturnedFromCircUsed(), obj.getQtySaleNew(), obj.getQtySaleUsed(), obj.getQtyUniqueWithModif(), obj.getQtyUsed(), obj.getQtyUsedReserved(), PDRowSupport.id(obj.getStatusQuoHeader()), PDRowSupport.id(obj.getStockRoom()), obj.isStockUnique(), PDRowSupport.id(obj.getCustomer()), obj.isCustomerOwned(), PDRowSupport.id(obj.getProduct()), PDRowSupport.id(obj.getSizeDefinition()), sysUserID, PDRowSupport.now());
		stmt.execute();
		return obj.getID();
	}

	@Override
	public void store(PreparedStatement stmt, SQStockQuantity obj, long sysUserID) throws Exception {
		// The values follow STORE, 28 columns in its order, then the ID for the where clause.
		BillingSql.bind(stmt, obj.getQtyAssignedNew(), obj.getQtyAssignedUsed(), obj.getQtyNew(), obj.getQtyNewReserved(), obj.getQtyOnStock(), obj.getQtyOrdered(), obj.getQtyRagFromStockNew(), obj.getQtyRagFromStockUsed(), obj.getQtyReceivedNew(), obj.getQtyReceivedUsed(), obj.getQtyReturnToSupplierNew(), obj.getQtyReturnToSupplierUsed(), obj.getQtyReturnedFromCircNew(), obj.getQtyReturnedFromCircUsed(), obj.getQtySaleNew(), obj.getQtySaleUsed(), obj.getQtyUniqueWithModif(), obj.getQtyUsed(), obj.getQtyUsedReserved(), PDRowSupport.id(obj.getStatusQuoHeader()), PDRowSupport.id(obj.getStockRoom()), obj.isStockUnique(), PDRowSupport.id(obj.getCustomer()), obj.isCustomerOwned(), PDRowSupport.id(obj.getProduct()), PDRowSupport.id(obj.getSizeDefinition()), sysUserID, PDRowSupport.now(), obj.getID());
		// Zero rows updated means no row had this ID. An SQLException is raised so the caller does
		// not assume the save worked.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, SQStockQuantity obj) throws Exception {
		// The ID fills the single placeholder of LOAD. A missing row raises an SQLException before
		// any other field is set.
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			if (!rs.next())
				throw new SQLException("", "", 1403);
			readDataIntoObject(rs, obj, 1);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, SQStockQuantity obj, int idx) throws SQLException {
		// Reads in TABLE_FIELDS order starting at idx and returns the index after the timestamp,
		// so callers can continue reading columns that follow.
		obj.setID(rs.getLong(idx++));
		obj.setQtyAssignedNew(rs.getLong(idx++));
		obj.setQtyAssignedUsed(rs.getLong(idx++));
		obj.setQtyNew(rs.getLong(idx++));
		obj.setQtyNewReserved(rs.getLong(idx++));
		obj.setQtyOnStock(rs.getLong(idx++));
		obj.setQtyOrdered(rs.getLong(idx++));
		obj.setQtyRagFromStockNew(rs.getLong(idx++));
		obj.setQtyRagFromStockUsed(rs.getLong(idx++));
		obj.setQtyReceivedNew(rs.getLong(idx++));
		obj.setQtyReceivedUsed(rs.getLong(idx++));
		obj.setQtyReturnToSupplierNew(rs.getLong(idx++));
		obj.setQtyReturnToSupplierUsed(rs.getLong(idx++));
		obj.setQtyReturnedFromCircNew(rs.getLong(idx++));
		obj.setQtyReturnedFromCircUsed(rs.getLong(idx++));
		obj.setQtySaleNew(rs.getLong(idx++));
		obj.setQtySaleUsed(rs.getLong(idx++));
		obj.setQtyUniqueWithModif(rs.getLong(idx++));
		obj.setQtyUsed(rs.getLong(idx++));
		obj.setQtyUsedReserved(rs.getLong(idx++));
		obj.setStatusQuoHeader(PDRowSupport.ref(rs, idx++, StatusQuoHeader::new));
		obj.setStockRoom(PDRowSupport.ref(rs, idx++, StockRoom::new));
		// STOCKUNIQUE and CUSTOMEROWNED count as true only for the text Y; any other text, or
		// null, gives false.
		obj.setStockUnique("Y".equals(rs.getString(idx++)));
		obj.setCustomer(PDRowSupport.ref(rs, idx++, Customer::new));
		obj.setCustomerOwned("Y".equals(rs.getString(idx++)));
		obj.setProduct(PDRowSupport.ref(rs, idx++, Product::new));
		obj.setSizeDefinition(PDRowSupport.ref(rs, idx++, SizeDefinition::new));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}
}
