/*
 * Maps SQCOSTSPBA rows, the cost lines of a status quo header, to SQCostsPBA objects and back.
 * Each line holds counts and prices and references to a customer, product, size definition,
 * finishing method and header, written as IDs or NULL through PDRowSupport.id and read back as
 * ID-only objects through PDRowSupport.ref. The constructor fills the inherited SQL strings, and
 * create, store and readDataIntoObject all follow the TABLE_FIELDS order.
 */
package obvatia.dal.garment;

import obvatia.bl.customer.Customer;
import obvatia.bl.garment.SQCostsPBA;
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
 * Status quo lines of the costs per product, size and finishing method of customers (SQCOSTSPBA).
 */
@Repository
public class PDSQCostsPBA extends PersistenceDelegate<SQCostsPBA> {

	public PDSQCostsPBA() {
		// Sixteen columns, matching getParams(16); their order is the order of the binds and reads
		// below, so a change here means changing create, store and readDataIntoObject at the same
		// position.
		TABLE_FIELDS = "SQCOSTSPBA_ID, CIRCULATINGINVENTORY, CUSTOMER_LINK_ID, FINISHINGMETHOD_ID, MERCHANDISECOSTPRICE, PRICEFACTOR, PROCESSEDQTY, PROCESSINGCOSTPRICE, PRODUCT_LINK_ID, PURCHASECOSTPRICE, RESIDUALVALUE, SIZEDEFINITION_LINK_ID, SOLDQTY, STATUSQUOHEADER_ID, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into SQCOSTSPBA (" + TABLE_FIELDS + ") values (" + getParams(16) + ")";
		LOAD = "select " + TABLE_FIELDS + " from SQCOSTSPBA where SQCOSTSPBA_ID = ?";
		// The key comes last in this statement, so store binds obj.getID() as the sixteenth value.
		STORE = "update SQCOSTSPBA set CIRCULATINGINVENTORY = ?, CUSTOMER_LINK_ID = ?, FINISHINGMETHOD_ID = ?, MERCHANDISECOSTPRICE = ?, PRICEFACTOR = ?, PROCESSEDQTY = ?, PROCESSINGCOSTPRICE = ?, PRODUCT_LINK_ID = ?, PURCHASECOSTPRICE = ?, RESIDUALVALUE = ?, SIZEDEFINITION_LINK_ID = ?, SOLDQTY = ?, STATUSQUOHEADER_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SQCOSTSPBA_ID = ?";
		REMOVE = "delete from SQCOSTSPBA where SQCOSTSPBA_ID = ?";
		TABLENAME = "SQCOSTSPBA";
	}

	@Override
	public long create(PreparedStatement stmt, SQCostsPBA obj, long sysUserID) throws Exception {
		// The ID always comes from the table's next-ID source before binding, replacing any ID the
		// object had.
		obj.setID(getTableNextID(Transaction.getConnection(), "SQCOSTSPBA"));
		// References with no object or an ID of 0 or below are written as NULL, and the changer is
		// the sysUserID passed in.
		BillingSql.bind(stmt, obj.getID(), obj.getCirculatingInventory(), PDRowSupport.id(obj.getCustomer()), PDRowSupport.id(obj.getFinishingMethod()), obj.getMerchandiseCostPrice(), obj.getPriceFactor(), obj.getProcessedQty(), obj.getProcessingCostPrice(), PDRowSupport.id(obj.getProduct()), obj.getPurchaseCostPrice(), obj.getResidualValue(), PDRowSupport.id(obj.getSizeDefinition()), obj.getSoldQty(), PDRowSupport.id(obj.getStatusQuoHeader()), sysUserID, PDRowSupport.now());
		stmt.execute();
		return obj.getID();
	}

	@Override
	public void store(PreparedStatement stmt, SQCostsPBA obj, long sysUserID) throws Exception {
		BillingSql.bind(stmt, obj.getCirculatingInventory(), PDRowSupport.id(obj.getCustomer()), PDRowSupport.id(obj.getFinishingMethod()), obj.getMerchandiseCostPrice(), obj.getPriceFactor(), obj.getProcessedQty(), obj.getProcessingCostPrice(), PDRowSupport.id(obj.getProduct()), obj.getPurchaseCostPrice(), obj.getResidualValue(), PDRowSupport.id(obj.getSizeDefinition()), obj.getSoldQty(), PDRowSupport.id(obj.getStatusQuoHeader()), sysUserID, PDRowSupport.now(), obj.getID());
		// No updated row means no cost line with this ID, raised as an SQLException with vendor
		// code 1403.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, SQCostsPBA obj) throws Exception {
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			// A missing row is an error rather than an empty object.
			if (!rs.next())
				throw new SQLException("", "", 1403);
			readDataIntoObject(rs, obj, 1);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, SQCostsPBA obj, int idx) throws SQLException {
		obj.setID(rs.getLong(idx++));
		obj.setCirculatingInventory(rs.getLong(idx++));
		// A NULL reference column gives a null object, and otherwise an object holding only the
		// ID, with no other fields loaded; the other references below are read the same way.
		obj.setCustomer(PDRowSupport.ref(rs, idx++, Customer::new));
		obj.setFinishingMethod(PDRowSupport.ref(rs, idx++, FinishingMethod::new));
		obj.setMerchandiseCostPrice(rs.getDouble(idx++));
		// The price factor is read as an int, so any fraction stored in the column is lost.
		obj.setPriceFactor(rs.getInt(idx++));
		obj.setProcessedQty(rs.getLong(idx++));
		obj.setProcessingCostPrice(rs.getDouble(idx++));
		obj.setProduct(PDRowSupport.ref(rs, idx++, Product::new));
		// Prices are read as doubles, and a NULL price reads as 0.
		obj.setPurchaseCostPrice(rs.getDouble(idx++));
		obj.setResidualValue(rs.getDouble(idx++));
		obj.setSizeDefinition(PDRowSupport.ref(rs, idx++, SizeDefinition::new));
		// Counts are read as longs, and a NULL count reads as 0.
		obj.setSoldQty(rs.getLong(idx++));
		obj.setStatusQuoHeader(PDRowSupport.ref(rs, idx++, StatusQuoHeader::new));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		// Starting at 1, this returns 17, the index after the sixteen columns.
		return idx;
	}
}
