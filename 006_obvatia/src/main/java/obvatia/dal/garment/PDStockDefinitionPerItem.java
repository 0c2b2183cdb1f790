/*
 * Maps STOCKDEFINITIONPERITEM rows to StockDefinitionPerItem objects; each row holds the minimum
 * and maximum new and used quantities and the default supplier that a stock room keeps for a
 * product size, optionally per customer. create, store, loadInfo and the collection query share
 * one column order, with readDataIntoObject as the single reader, and the other methods look up or
 * change single definitions through BillingSql. The truck query derives replenishment quantities
 * by comparing each definition's maximum new quantity with the stock counted at the truck's stock
 * room location.
 */
package obvatia.dal.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.TruckReplenishmentProduct;
import obvatia.bl.garment.StockDefinitionPerItem;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.Supplier;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingSql;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * What a stock room keeps of a product size (for a customer when customer owned), with limits and default supplier.
 */
@Repository
public class PDStockDefinitionPerItem extends PersistenceDelegate<StockDefinitionPerItem> {

	/**
	 * The 13 columns of TABLE_FIELDS fix the order used by every bind and by readDataIntoObject,
	 * and getParams(13) must keep that count.
	 */
	public PDStockDefinitionPerItem() {
		TABLE_FIELDS = "STOCKDEFINITIONPERITEM_ID, CUSTOMER_ID, CUSTOMEROWNED, DEFAULTSUPPLIER_ID, MAXQTYNEW, MAXQTYUSED, MINQTYNEW, MINQTYUSED, PRODUCT_ID, SIZEDEFINITION_ID, STOCKROOM_ID, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into STOCKDEFINITIONPERITEM (" + TABLE_FIELDS + ") values (" + getParams(13) + ")";
		LOAD = "select " + TABLE_FIELDS + " from STOCKDEFINITIONPERITEM where STOCKDEFINITIONPERITEM_ID = ?";
		STORE = "update STOCKDEFINITIONPERITEM set CUSTOMER_ID = ?, CUSTOMEROWNED = ?, DEFAULTSUPPLIER_ID = ?, MAXQTYNEW = ?, MAXQTYUSED = ?, MINQTYNEW = ?, MINQTYUSED = ?, PRODUCT_ID = ?, SIZEDEFINITION_ID = ?, STOCKROOM_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where STOCKDEFINITIONPERITEM_ID = ?";
		REMOVE = "delete from STOCKDEFINITIONPERITEM where STOCKDEFINITIONPERITEM_ID = ?";
		TABLENAME = "STOCKDEFINITIONPERITEM";
	}

	@Override
	public long create(PreparedStatement stmt, StockDefinitionPerItem obj, long sysUserID) throws Exception {
		obj.setID(getTableNextID(Transaction.getConnection(), "STOCKDEFINITIONPERITEM"));
		// Values follow TABLE_FIELDS, with linked objects written as their IDs through
		// PDRowSupport.id.
		BillingSql.bind(stmt, obj.getID(), PDRowSupport.id(obj.getCustomer()), obj.isCustomerOwned(), PDRowSupport.id(obj.getDefaultSupplier()), obj.getMaxQtyNew(), obj.getMaxQtyUsed(), obj.getMinQtyNew(), obj.getMinQtyUsed(), PDRowSupport.id(obj.getProduct()), PDRowSupport.id(obj.getSizeDefinition()), PDRowSupport.id(obj.getStockRoom()), sysUserID, PDRowSupport.now());
		stmt.execute();
		return obj.getID();
	}

	@Override
	public void store(PreparedStatement stmt, StockDefinitionPerItem obj, long sysUserID) throws Exception {
		BillingSql.bind(stmt, PDRowSupport.id(obj.getCustomer()), obj.isCustomerOwned(), PDRowSupport.id(obj.getDefaultSupplier()), obj.getMaxQtyNew(), obj.getMaxQtyUsed(), obj.getMinQtyNew(), obj.getMinQtyUsed(), PDRowSupport.id(obj.getProduct()), PDRowSupport.id(obj.getSizeDefinition()), PDRowSupport.id(obj.getStockRoom()), sysUserID, PDRowSupport.now(), obj.getID());
		// No updated row means the ID does not exist, and this is raised as an SQLException with
		// code 1403.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, StockDefinitionPerItem obj) throws Exception {
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			if (!rs.next())
				throw new SQLException("", "", 1403);
			readDataIntoObject(rs, obj, 1);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, StockDefinitionPerItem obj, int idx) throws SQLException {
		obj.setID(rs.getLong(idx++));
		obj.setCustomer(PDRowSupport.ref(rs, idx++, Customer::new));
		// CUSTOMEROWNED is true only for the text "Y".
		obj.setCustomerOwned("Y".equals(rs.getString(idx++)));
		obj.setDefaultSupplier(PDRowSupport.ref(rs, idx++, Supplier::new));
		obj.setMaxQtyNew(rs.getLong(idx++));
		obj.setMaxQtyUsed(rs.getLong(idx++));
		obj.setMinQtyNew(rs.getLong(idx++));
		obj.setMinQtyUsed(rs.getLong(idx++));
		obj.setProduct(PDRowSupport.ref(rs, idx++, Product::new));
		obj.setSizeDefinition(PDRowSupport.ref(rs, idx++, SizeDefinition::new));
		obj.setStockRoom(PDRowSupport.ref(rs, idx++, StockRoom::new));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	@Override
	public ArrayList<StockDefinitionPerItem> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// A null criteria object leaves out the where clause, so all rows are returned.
		String where = sc == null ? null : getSQLWhere(sc);
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ArrayList<StockDefinitionPerItem> list = new ArrayList<>();
		try {
			stmt = con.prepareStatement("select " + TABLE_FIELDS + " from STOCKDEFINITIONPERITEM" + (where == null ? "" : " where " + where) + " order by STOCKDEFINITIONPERITEM_ID");
			// Variables are bound only when the criteria produced a where clause, since otherwise
			// the statement has no placeholders.
			if (where != null)
				doBindVariables(stmt, sc);
			try (ResultSet rs = stmt.executeQuery()) {
				while (rs.next()) {
					StockDefinitionPerItem obj = new StockDefinitionPerItem();
					readDataIntoObject(rs, obj, 1);
					list.add(obj);
				}
			}
		} catch (Exception e) {
			// Any failure goes to ExceptionHandlerServer.handle, and if that returns, the rows
			// read so far are returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			// The statement is closed here whether or not the query succeeded, while the result
			// set is closed by its own try block.
			DbUtils.close(stmt);
		}
		return list;
	}

	/** The default supplier of the stock room's (customer's own) product, or null. */
	public Supplier getDefaultSupplier(long stockRoomID, long productID, boolean customerOwned, long customerID) throws ServerArchipelException {
		// max collapses several matching rows, such as one per size, to one supplier ID. The flag
		// is bound twice: when the definition is not customer owned, the comparison with 'N' is
		// true and the CUSTOMER_ID test is skipped, so customerID only narrows customer-owned
		// rows.
		long id = BillingSql.longValue("select max(DEFAULTSUPPLIER_ID) from STOCKDEFINITIONPERITEM where STOCKROOM_ID = ? and PRODUCT_ID = ? and CUSTOMEROWNED = ?"
				+ " and (? = 'N' or CUSTOMER_ID = ?)", stockRoomID, productID, customerOwned, customerOwned, customerID);
		// A supplier ID of zero or below gives null rather than a Supplier.
		return id > 0 ? new Supplier(id) : null;
	}

	/**
	 * Sets only the default supplier of one definition, stamped with the current user and time. A
	 * supplierID of zero or below is written as NULL, which clears it.
	 */
	public void updateSupplier(Long stockDefinitionPerItemID, long supplierID) throws ServerArchipelException {
		BillingSql.update("update STOCKDEFINITIONPERITEM set DEFAULTSUPPLIER_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where STOCKDEFINITIONPERITEM_ID = ?",
				supplierID > 0 ? supplierID : null, getSysUserID(), PDRowSupport.now(), stockDefinitionPerItemID);
	}

	/** The definition of the stock room's (customer's own) product size, or null. */
	public PersistentObject getStockDefinitionPerItem(long stockRoomID, long productID, long sizeDefinitionID, boolean customerOwned, long customerID)
			throws ServerArchipelException {
		// Uses the same customer filter as getDefaultSupplier, here per size, and the first row
		// found is read into a full object through read.
		return BillingSql.first("select " + TABLE_FIELDS + " from STOCKDEFINITIONPERITEM where STOCKROOM_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ?"
				+ " and CUSTOMEROWNED = ? and (? = 'N' or CUSTOMER_ID = ?)", this::read, stockRoomID, productID, sizeDefinitionID, customerOwned, customerOwned, customerID);
	}

	/** Called for each ID of a list: a failed delete is only logged and does not stop the others. */
	public void deleteStockDefinitionPerItem(Long stockDefinitionPerItemID) {
		try {
			BillingSql.update("delete from STOCKDEFINITIONPERITEM where STOCKDEFINITIONPERITEM_ID = ?", stockDefinitionPerItemID);
		} catch (ServerArchipelException e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}
	}

	/**
	 * Reads one row from column 1 and serves as the row mapper for getStockDefinitionPerItem.
	 */
	private StockDefinitionPerItem read(ResultSet rs) throws SQLException {
		StockDefinitionPerItem obj = new StockDefinitionPerItem();
		readDataIntoObject(rs, obj, 1);
		return obj;
	}

	/**
	 * What the truck needs to be replenished to the maximum (new) quantity of each product size
	 * defined for the stock room of its location: the maximum less what is at the location, when
	 * positive.
	 */
	public List<TruckReplenishmentProduct> getPackingNoteLinesProducts(long truckID) throws ServerArchipelException {
		// For each product size defined for the stock room of the truck's location, sums the
		// unique and non-unique quantities at that location, counting nulls as 0, and subtracts
		// the sum from MAXQTYNEW. With a maximum of 10, stock rows of 3 unique and 2 non-unique
		// give 10 - 5 = 5 to pack, no stock gives 10 through the left joins, and 12 in stock gives
		// -2, which the having clause drops. The location is tested in the join condition, so
		// definitions without stock there are kept.
		return BillingSql.list("select SDI.PRODUCT_ID, SDI.SIZEDEFINITION_ID, SDI.MAXQTYNEW - coalesce(sum(coalesce(SQ.QTYUNIQUE, 0) + coalesce(SQ.QTYNONUNIQUE, 0)), 0)"
				+ " from TRUCK T join STOCKROOMLOCATION SRL on SRL.STOCKROOMLOCATION_ID = T.STOCKROOMLOCATION_ID"
				+ " join STOCKDEFINITIONPERITEM SDI on SDI.STOCKROOM_ID = SRL.STOCKROOM_ID"
				+ " left outer join STOCKRESERVATIONPERGRADE SRG on SRG.STOCKDEFINITIONPERITEM_ID = SDI.STOCKDEFINITIONPERITEM_ID"
				+ " left outer join STOCKQUANTITY SQ on SQ.STOCKRESERVATIONPERGRADE_ID = SRG.STOCKRESERVATIONPERGRADE_ID and SQ.STOCKROOMLOCATION_ID = T.STOCKROOMLOCATION_ID"
				+ " where T.TRUCK_ID = ? group by SDI.PRODUCT_ID, SDI.SIZEDEFINITION_ID, SDI.MAXQTYNEW"
				+ " having SDI.MAXQTYNEW - coalesce(sum(coalesce(SQ.QTYUNIQUE, 0) + coalesce(SQ.QTYNONUNIQUE, 0)), 0) > 0"
				+ " order by SDI.PRODUCT_ID, SDI.SIZEDEFINITION_ID", rs -> {
					TruckReplenishmentProduct trp = new TruckReplenishmentProduct();
					trp.setProductID(rs.getLong(1));
					trp.setSizeDefinitionID(rs.getLong(2));
					// The difference is read as an int packing note line quantity.
					trp.setPackingNoteLineQty(rs.getInt(3));
					return trp;
				}, truckID);
	}
}
