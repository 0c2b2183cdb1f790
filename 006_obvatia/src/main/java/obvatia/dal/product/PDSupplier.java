/*
 * Reads and writes suppliers in SUPPLIER, holding currency, shipment type and the supplying stock
 * room of internal suppliers as ID-only references. The base class runs create, store and loadInfo
 * with the SQL set in the constructor. getCollection and its wrappers list suppliers by selection
 * criteria. The remaining methods answer single lookups on suppliers, stock room definitions and
 * delivery days. Full-row reads go through readDataIntoObject in TABLE_FIELDS order.
 */
package obvatia.dal.product;

import obvatia.bl.customer.Currency;
import obvatia.bl.customer.SupplierDelDays;
import obvatia.bl.delivery.ShipmentType;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomSupplier;
import obvatia.bl.product.Supplier;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.garment.PDRowSupport;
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
 * Suppliers of garments; an internal supplier is supplied from its supplying stock room.
 */
@Repository
public class PDSupplier extends PersistenceDelegate<Supplier> {

	public PDSupplier() {
		TABLE_FIELDS = "SUPPLIER_ID, BUYERCODE, CURRENCY_ID, DATEACTIVE, DATEINACTIVE, NAME, SUPPLIERNUMBER, SUPPLIERTYPE, SUPPLYINGSTOCKROOM_ID, ORDERFORMREMARK, PAYMENTTERMS, SHIPMENTTYPE_ID, SYSTEMUSER_ID, TIMESTAMP";
		// Fourteen placeholders, one per TABLE_FIELDS column; the count must follow any added
		// column.
		CREATE = "insert into SUPPLIER (" + TABLE_FIELDS + ") values (" + getParams(14) + ")";
		LOAD = "select " + TABLE_FIELDS + " from SUPPLIER where SUPPLIER_ID = ?";
		STORE = "update SUPPLIER set BUYERCODE = ?, CURRENCY_ID = ?, DATEACTIVE = ?, DATEINACTIVE = ?, NAME = ?, SUPPLIERNUMBER = ?, SUPPLIERTYPE = ?, SUPPLYINGSTOCKROOM_ID = ?, ORDERFORMREMARK = ?, PAYMENTTERMS = ?, SHIPMENTTYPE_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SUPPLIER_ID = ?";
		REMOVE = "delete from SUPPLIER where SUPPLIER_ID = ?";
		TABLENAME = "SUPPLIER";
	}

	@Override
	public long create(PreparedStatement stmt, Supplier obj, long sysUserID) throws Exception {
		// The ID is assigned first because it is the first insert value and the return value.
		obj.setID(getTableNextID(Transaction.getConnection(), "SUPPLIER"));
		BillingSql.bind(stmt, obj.getID(), obj.getBuyerCode(), PDRowSupport.id(obj.getCurrency()), obj.getDateactive(), obj.getDateinactive(), obj.getName(), obj.getSupplierNumber(), obj.getSupplierType(), PDRowSupport.id(obj.getSupplyingStockroom()), obj.getOrderFormRemark(), obj.getPaymentTerms(), PDRowSupport.id(obj.getShipmentType()), sysUserID, PDRowSupport.now());
		stmt.execute();
		return obj.getID();
	}

	@Override
	public void store(PreparedStatement stmt, Supplier obj, long sysUserID) throws Exception {
		// Values are bound in the order of STORE's set list, with the ID last for the where
		// clause.
		BillingSql.bind(stmt, obj.getBuyerCode(), PDRowSupport.id(obj.getCurrency()), obj.getDateactive(), obj.getDateinactive(), obj.getName(), obj.getSupplierNumber(), obj.getSupplierType(), PDRowSupport.id(obj.getSupplyingStockroom()), obj.getOrderFormRemark(), obj.getPaymentTerms(), PDRowSupport.id(obj.getShipmentType()), sysUserID, PDRowSupport.now(), obj.getID());
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, Supplier obj) throws Exception {
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			if (!rs.next())
				throw new SQLException("", "", 1403);
			readDataIntoObject(rs, obj, 1);
		}
	}

	/**
	 * Reads fourteen columns from idx and returns idx + 14. Supplier number and type are read with
	 * getInt, so an SQL null in either becomes 0.
	 */
	@Override
	public int readDataIntoObject(ResultSet rs, Supplier obj, int idx) throws SQLException {
		obj.setID(rs.getLong(idx++));
		obj.setBuyerCode(rs.getString(idx++));
		obj.setCurrency(PDRowSupport.ref(rs, idx++, Currency::new));
		obj.setDateactive(rs.getDate(idx++));
		obj.setDateinactive(rs.getDate(idx++));
		obj.setName(rs.getString(idx++));
		obj.setSupplierNumber(rs.getInt(idx++));
		obj.setSupplierType(rs.getInt(idx++));
		obj.setSupplyingStockroom(PDRowSupport.ref(rs, idx++, StockRoom::new));
		obj.setOrderFormRemark(rs.getString(idx++));
		obj.setPaymentTerms(rs.getString(idx++));
		obj.setShipmentType(PDRowSupport.ref(rs, idx++, ShipmentType::new));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	@Override
	public ArrayList<Supplier> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// A null criteria selects every supplier, and variables are bound only when a where clause
		// exists.
		String where = sc == null ? null : getSQLWhere(sc);
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ArrayList<Supplier> list = new ArrayList<>();
		try {
			stmt = con.prepareStatement("select " + TABLE_FIELDS + " from SUPPLIER" + (where == null ? "" : " where " + where) + " order by SUPPLIER_ID");
			if (where != null)
				doBindVariables(stmt, sc);
			try (ResultSet rs = stmt.executeQuery()) {
				while (rs.next()) {
					Supplier obj = new Supplier();
					readDataIntoObject(rs, obj, 1);
					list.add(obj);
				}
			}
		} catch (Exception e) {
			// If the handler returns instead of throwing, the suppliers read so far are returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
		return list;
	}

	/**
	 * Two properties map to columns; any other name throws IllegalArgumentException.
	 */
	public static String getDBColumnByPropertyName(String property) {
		if ("name".equals(property)) {
			return "SUPPLIER.NAME";
		} else if ("supplierNumber".equals(property)) {
			return "SUPPLIER.SUPPLIERNUMBER";
		}
		throw new IllegalArgumentException("Wrong property : " + property);
	}

	@Override
	public String getDBColumnByProperty(String property) {
		return getDBColumnByPropertyName(property);
	}

	/** The supplier with ID, number and name only, or null. */
	public Supplier getSupplierMinimalInfo(long supplierID) throws ServerArchipelException {
		// Only the ID, number and name are set; other fields keep the defaults of a new Supplier.
		return BillingSql.first("select SUPPLIER_ID, SUPPLIERNUMBER, NAME from SUPPLIER where SUPPLIER_ID = ?", rs -> {
			Supplier supplier = new Supplier(rs.getLong(1));
			supplier.setSupplierNumber(rs.getInt(2));
			supplier.setName(rs.getString(3));
			return supplier;
		}, supplierID);
	}

	/** @return the stock room the internal supplier is supplied from, -1 when none */
	public long getSupplyingStockroomForSupplier(Long supplierID) throws ServerArchipelException {
		long id = BillingSql.longValue("select SUPPLYINGSTOCKROOM_ID from SUPPLIER where SUPPLIER_ID = ?", supplierID);
		// Any non-positive result is reported as -1.
		return id > 0 ? id : -1;
	}

	/** The suppliers the criteria select, by name. */
	public ArrayList<Supplier> getCollectionForCombo(SelectionCriteria sc) throws ServerArchipelException {
		ArrayList<Supplier> suppliers = getCollection(sc);
		// String.valueOf turns a null name into the text "null" so the comparison does not fail.
		// compareTo orders by character code, so "Zeta" sorts before "alpha".
		suppliers.sort((a, b) -> String.valueOf(a.getName()).compareTo(String.valueOf(b.getName())));
		return suppliers;
	}

	public List<Supplier> getAllSuppliersCollection(SelectionCriteria sc) throws ServerArchipelException {
		return getCollection(sc);
	}

	/** Whether a supplier delivers on the delivery day. */
	public boolean existsSupplierForDelDay(SupplierDelDays deliveryDay) throws ServerArchipelException {
		// Looks for SUPPLIERPRODUCT rows that reference the day's ID; deliveryDay must not be
		// null, because its ID is read first.
		return BillingSql.exists("select 1 from SUPPLIERPRODUCT where SUPPLIERDELDAYS_ID = ?", deliveryDay.getID());
	}

	/** The stock room and supplier the apparel center orders from (its purchasing stock room's supplier), or null. */
	public StockRoomSupplier getSupplierForApparelCenter() throws ServerArchipelException {
		// Several apparel-center stock rooms or suppliers give several rows; ordering by
		// STOCKROOM_ID and taking the first picks the lowest stock room ID.
		return BillingSql.first("select SR.STOCKROOM_ID, S.SUPPLIER_ID from STOCKROOM SR join SUPPLIER S on S.SUPPLYINGSTOCKROOM_ID = SR.STOCKROOM_ID"
				+ " where SR.APPARELCENTER = 'Y' order by SR.STOCKROOM_ID", rs -> {
					StockRoomSupplier srs = new StockRoomSupplier();
					srs.setStockroom(new StockRoom(rs.getLong(1)));
					srs.setSupplier(new Supplier(rs.getLong(2)));
					return srs;
				});
	}

	/**
	 * The default supplier of the stock room's definition of the product size (customer owned or
	 * not; of the customer when customerID > 0), or null.
	 */
	public Supplier getSupplierForWorkOrderLine(long stockRoomID, long productID, boolean customerOwned, long customerID, long sizeDefinitionID)
			throws ServerArchipelException {
		// max picks the highest default supplier ID when several stock definitions match.
		// customerID is bound twice, so a value of 0 or below makes "? <= 0" true and drops the
		// customer filter. A non-positive result returns null without the second query.
		long id = BillingSql.longValue("select max(DEFAULTSUPPLIER_ID) from STOCKDEFINITIONPERITEM where STOCKROOM_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ?"
				+ " and CUSTOMEROWNED = ? and (? <= 0 or CUSTOMER_ID = ?)", stockRoomID, productID, sizeDefinitionID, customerOwned, customerID, customerID);
		if (id <= 0) {
			return null;
		}
		// The full supplier row is then loaded by that ID through the shared row mapper.
		return BillingSql.first("select " + TABLE_FIELDS + " from SUPPLIER where SUPPLIER_ID = ?", this::read, id);
	}

	private Supplier read(ResultSet rs) throws SQLException {
		Supplier obj = new Supplier();
		readDataIntoObject(rs, obj, 1);
		return obj;
	}
}
