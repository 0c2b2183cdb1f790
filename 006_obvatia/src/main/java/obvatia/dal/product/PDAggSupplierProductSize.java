/*
 * Maps AGGSUPPLIERPRODUCTSIZE rows, which link an aggregated supplier product to a size definition
 * under a supplier size code, to AggSupplierProductSize objects and back. The constructor sets the
 * inherited SQL strings, and create, store and readDataIntoObject must follow their column order.
 * Loads by ID, criteria lists and the manual requisition query all fill objects through
 * readDataIntoObject. The two back order lookups share forBackOrder and return only an ID.
 */
package obvatia.dal.product;

import obvatia.bl.product.AggSupplierProduct;
import obvatia.bl.product.AggSupplierProductSize;
import obvatia.bl.product.SizeDefinition;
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

@Repository
public class PDAggSupplierProductSize extends PersistenceDelegate<AggSupplierProductSize> {

	/**
	 * The seven TABLE_FIELDS columns set the bind order in create and the read order in
	 * readDataIntoObject, so these three must change together.
	 */
	public PDAggSupplierProductSize() {
		TABLE_FIELDS = "AGGSUPPLIERPRODUCTSIZE_ID, AGGSUPPLIERPRODUCT_ID, SIZEDEFINITION_ID, SUPPLIERSIZECODE, ACTIVE, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into AGGSUPPLIERPRODUCTSIZE (" + TABLE_FIELDS + ") values (" + getParams(7) + ")";
		LOAD = "select " + TABLE_FIELDS + " from AGGSUPPLIERPRODUCTSIZE where AGGSUPPLIERPRODUCTSIZE_ID = ?";
		STORE = "update AGGSUPPLIERPRODUCTSIZE set AGGSUPPLIERPRODUCT_ID = ?, SIZEDEFINITION_ID = ?, SUPPLIERSIZECODE = ?, ACTIVE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where AGGSUPPLIERPRODUCTSIZE_ID = ?";
		REMOVE = "delete from AGGSUPPLIERPRODUCTSIZE where AGGSUPPLIERPRODUCTSIZE_ID = ?";
		TABLENAME = "AGGSUPPLIERPRODUCTSIZE";
	}

	@Override
	public long create(PreparedStatement stmt, AggSupplierProductSize obj, long sysUserID) throws Exception {
		// The ID is assigned before binding, so obj already holds it even if the insert then
		// fails.
		obj.setID(getTableNextID(Transaction.getConnection(), "AGGSUPPLIERPRODUCTSIZE"));
		BillingSql.bind(stmt, obj.getID(), PDRowSupport.id(obj.getAggSupplierProduct()), PDRowSupport.id(obj.getSizeDefinition()), obj.getSupplierSizeCode(), obj.isActive(), sysUserID, PDRowSupport.now());
		stmt.execute();
		return obj.getID();
	}

	@Override
	public void store(PreparedStatement stmt, AggSupplierProductSize obj, long sysUserID) throws Exception {
		BillingSql.bind(stmt, PDRowSupport.id(obj.getAggSupplierProduct()), PDRowSupport.id(obj.getSizeDefinition()), obj.getSupplierSizeCode(), obj.isActive(), sysUserID, PDRowSupport.now(), obj.getID());
		// When no row is updated, an SQLException with code 1403 is thrown, so an update of a row
		// that no longer exists is not passed over without notice.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, AggSupplierProductSize obj) throws Exception {
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			if (!rs.next())
				throw new SQLException("", "", 1403);
			readDataIntoObject(rs, obj, 1);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, AggSupplierProductSize obj, int idx) throws SQLException {
		// Reads from idx in TABLE_FIELDS order and returns the next index, which is 8 when
		// starting at 1. ACTIVE is true only for Y, so null reads as false.
		obj.setID(rs.getLong(idx++));
		obj.setAggSupplierProduct(PDRowSupport.ref(rs, idx++, AggSupplierProduct::new));
		obj.setSizeDefinition(PDRowSupport.ref(rs, idx++, SizeDefinition::new));
		obj.setSupplierSizeCode(rs.getString(idx++));
		obj.setActive("Y".equals(rs.getString(idx++)));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	@Override
	public ArrayList<AggSupplierProductSize> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// Null criteria, or a null where clause, select every row. Variables are bound only when a
		// clause was added.
		String where = sc == null ? null : getSQLWhere(sc);
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ArrayList<AggSupplierProductSize> list = new ArrayList<>();
		try {
			stmt = con.prepareStatement("select " + TABLE_FIELDS + " from AGGSUPPLIERPRODUCTSIZE" + (where == null ? "" : " where " + where) + " order by AGGSUPPLIERPRODUCTSIZE_ID");
			if (where != null)
				doBindVariables(stmt, sc);
			try (ResultSet rs = stmt.executeQuery()) {
				while (rs.next()) {
					AggSupplierProductSize obj = new AggSupplierProductSize();
					readDataIntoObject(rs, obj, 1);
					list.add(obj);
				}
			}
		} catch (Exception e) {
			// Failures go to ExceptionHandlerServer.handle, and the finally block closes the
			// statement either way.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
		return list;
	}

	/**
	 * This method and the next both pass the criteria straight to getCollection.
	 */
	public ArrayList<AggSupplierProductSize> getAllAggSupplierProductSizes(SelectionCriteria sc) throws ServerArchipelException {
		return getCollection(sc);
	}

	public ArrayList<AggSupplierProductSize> getAggSupplierProductSizeCollectionForPurchaseOrderLine(SelectionCriteria sc) throws ServerArchipelException {
		return getCollection(sc);
	}

	/** @return the aggregated product size of the back order line of the supplier, -1 when none */
	public long getAggSupplierProductSizeForBackOrderWOL(long backOrderWOLID, long supplierID) throws ServerArchipelException {
		return forBackOrder("BACKORDERWOL B join WORKORDERLINE L on L.WORKORDERLINE_ID = B.WORKORDERLINE_ID where B.BACKORDERWOL_ID = ?", backOrderWOLID, supplierID);
	}

	/** @return the aggregated product size of the emblem back order line of the supplier, -1 when none */
	public long getAggSupplierProductSizeForBackOrderWOLE(long backOrderWOLEID, long supplierID) throws ServerArchipelException {
		return forBackOrder("BACKORDERWOLE B join WORKORDERLINEEMBLEM L on L.WORKORDERLINEEMBLEM_ID = B.WORKORDERLINEEMBLEM_ID where B.BACKORDERWOLE_ID = ?",
				backOrderWOLEID, supplierID);
	}

	/**
	 * lineSource must alias the back order table as B and its line as L, and must end in a where
	 * clause with one placeholder, because the product and size conditions are appended with and.
	 * The supplier ID fills the first placeholder and the back order ID fills the one inside
	 * exists. The lowest match is kept, so 57 returns 57 while 0 or less returns -1.
	 */
	private long forBackOrder(String lineSource, long backOrderID, long supplierID) throws ServerArchipelException {
		long id = BillingSql.longValue("select min(PSSP.AGGSUPPLIERPRODUCTSIZE_ID) from PRODUCTSIZEPERSUPPRODUCT PSSP join SUPPLIERPRODUCT SP"
				+ " on SP.SUPPLIERPRODUCT_ID = PSSP.SUPPLIERPRODUCT_ID where SP.SUPPLIER_ID = ? and exists (select 1 from " + lineSource
				+ " and L.PRODUCT_ID = PSSP.PRODUCT_ID and L.SIZEDEFINITION_ID = PSSP.SIZEDEFINITION_ID)", supplierID, backOrderID);
		return id > 0 ? id : -1;
	}

	/**
	 * The active sizes of the aggregated product that deliver the laundry product size, for a
	 * manual purchase requisition.
	 */
	public List<AggSupplierProductSize> getAggSupplierProductSizesForManualPREQ(long aggSupplierProductID, long productID, long sizeDefinitionID) throws ServerArchipelException {
		// read maps from column 1, so getTableFields must yield the ASPS columns in TABLE_FIELDS
		// order. The values are bound as aggregated product, then product, then size.
		return BillingSql.list("select " + getTableFields("ASPS") + " from AGGSUPPLIERPRODUCTSIZE ASPS join PRODUCTSIZEPERSUPPRODUCT PSSP"
				+ " on PSSP.AGGSUPPLIERPRODUCTSIZE_ID = ASPS.AGGSUPPLIERPRODUCTSIZE_ID where ASPS.AGGSUPPLIERPRODUCT_ID = ? and PSSP.PRODUCT_ID = ? and PSSP.SIZEDEFINITION_ID = ?"
				+ " and ASPS.ACTIVE = 'Y'", this::read, aggSupplierProductID, productID, sizeDefinitionID);
	}

	/**
	 * Row mapper for BillingSql.list that fills a new object from column 1.
	 */
	private AggSupplierProductSize read(ResultSet rs) throws SQLException {
		AggSupplierProductSize obj = new AggSupplierProductSize();
		readDataIntoObject(rs, obj, 1);
		return obj;
	}
}
