/*
 * Keeps the PLANTPRODUCT link rows that record which products a plant handles, with create, store,
 * load and row reading by the row's own ID. loadAllProducts reads the PRODUCT table under optional
 * criteria. loadAll then runs one PLANTPRODUCT lookup per such product and keeps only those linked
 * to the plant. storeAll inserts links for products the plant lacks, checking each pair first.
 * deletePlantProduct removes a link by plant and product rather than by its own ID.
 */
package obvatia.dal.product;

import obvatia.bl.plant.Plant;
import obvatia.bl.product.PlantProduct;
import obvatia.bl.product.Product;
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
 * The products a plant handles.
 */
@Repository
public class PDPlantProduct extends PersistenceDelegate<PlantProduct> {

	public PDPlantProduct() {
		TABLE_FIELDS = "PLANTPRODUCT_ID, PLANT_ID, PRODUCT_ID, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into PLANTPRODUCT (" + TABLE_FIELDS + ") values (" + getParams(5) + ")";
		LOAD = "select " + TABLE_FIELDS + " from PLANTPRODUCT where PLANTPRODUCT_ID = ?";
		STORE = "update PLANTPRODUCT set PLANT_ID = ?, PRODUCT_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PLANTPRODUCT_ID = ?";
		REMOVE = "delete from PLANTPRODUCT where PLANTPRODUCT_ID = ?";
		TABLENAME = "PLANTPRODUCT";
	}

	@Override
	public long create(PreparedStatement stmt, PlantProduct obj, long sysUserID) throws Exception {
		// The object gets the next table ID before binding, so the insert and the caller share the
		// key.
		obj.setID(getTableNextID(Transaction.getConnection(), "PLANTPRODUCT"));
		BillingSql.bind(stmt, obj.getID(), PDRowSupport.id(obj.getPlant()), PDRowSupport.id(obj.getProduct()), sysUserID, PDRowSupport.now());
		stmt.execute();
		return obj.getID();
	}

	@Override
	public void store(PreparedStatement stmt, PlantProduct obj, long sysUserID) throws Exception {
		BillingSql.bind(stmt, PDRowSupport.id(obj.getPlant()), PDRowSupport.id(obj.getProduct()), sysUserID, PDRowSupport.now(), obj.getID());
		// An update that matches no row raises an SQLException with vendor code 1403.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, PlantProduct obj) throws Exception {
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			if (!rs.next())
				throw new SQLException("", "", 1403);
			readDataIntoObject(rs, obj, 1);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, PlantProduct obj, int idx) throws SQLException {
		// Reads the five TABLE_FIELDS columns from idx on and returns the next free index, which
		// is 6 when idx starts at 1.
		obj.setID(rs.getLong(idx++));
		obj.setPlant(PDRowSupport.ref(rs, idx++, Plant::new));
		obj.setProduct(PDRowSupport.ref(rs, idx++, Product::new));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/** The products (of the criteria, on PRODUCT) with their code, by code. */
	public ArrayList<Product> loadAllProducts(SelectionCriteria sc) throws ServerArchipelException {
		// Without criteria no where clause is built, and every product is returned, still ordered
		// by code.
		String where = sc == null ? null : getSQLWhere(sc);
		ArrayList<Product> result = new ArrayList<>();
		Connection con = Transaction.getConnection();
		try (PreparedStatement stmt = con.prepareStatement("select PRODUCT_ID, CODE from PRODUCT" + (where == null ? "" : " where " + where) + " order by CODE")) {
			// Variables are bound only when a where clause exists, because the plain query has no
			// placeholders.
			if (where != null)
				doBindVariables(stmt, sc);
			try (ResultSet rs = stmt.executeQuery()) {
				while (rs.next()) {
					// Only the ID and the code are filled; the other Product fields keep their
					// constructor values.
					Product product = new Product(rs.getLong(1));
					product.setCode(rs.getString(2));
					result.add(product);
				}
			}
		} catch (Exception e) {
			// Failures go to ExceptionHandlerServer.handle. If it returns instead of throwing, the
			// list read so far is returned.
			ExceptionHandlerServer.handle(e);
		}
		return result;
	}

	/** The plant's products among those of the criteria. */
	public ArrayList<PlantProduct> loadAll(SelectionCriteria sc, long plantID) throws ServerArchipelException {
		ArrayList<PlantProduct> result = new ArrayList<>();
		for (Product product : loadAllProducts(sc)) {
			// One lookup per product. For products A and B where only A is linked to the plant,
			// A's link ID is above 0 and A is kept; B's is not, so B is skipped.
			long id = BillingSql.longValue("select PLANTPRODUCT_ID from PLANTPRODUCT where PLANT_ID = ? and PRODUCT_ID = ?", plantID, product.getID());
			if (id > 0) {
				PlantProduct plantProduct = new PlantProduct(id);
				plantProduct.setPlant(new Plant(plantID));
				// The Product from loadAllProducts is reused, so each result carries the product
				// code, while the plant holds only its ID.
				plantProduct.setProduct(product);
				result.add(plantProduct);
			}
		}
		return result;
	}

	/** Adds the products the plant does not have yet. */
	public void storeAll(long plantID, List<PlantProduct> products) throws ServerArchipelException {
		for (PlantProduct plantProduct : products) {
			// The pair check runs before each insert, so products already linked to the plant are
			// left untouched and get no second row.
			if (!BillingSql.exists("select 1 from PLANTPRODUCT where PLANT_ID = ? and PRODUCT_ID = ?", plantID, PDRowSupport.id(plantProduct.getProduct()))) {
				// The plant is set from plantID, replacing whatever plant the incoming object
				// held, before create persists it.
				plantProduct.setPlant(new Plant(plantID));
				create(plantProduct);
			}
		}
	}

	public void deletePlantProduct(long plantID, long productID) throws ServerArchipelException {
		BillingSql.update("delete from PLANTPRODUCT where PLANT_ID = ? and PRODUCT_ID = ?", plantID, productID);
	}
}
