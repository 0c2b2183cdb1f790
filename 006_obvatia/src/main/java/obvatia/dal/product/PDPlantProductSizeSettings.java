/*
 * Handles the per plant packing amount of each product size, stored in PLANTPRODUCTSIZESETTINGS
 * and keyed by plant, product and size definition. Besides create, store, load and remove by ID,
 * getAllProductSizesForPlant lists every product size under the criteria, with the plant's setting
 * where there is one. saveAllPlantProductSizeSettings writes such a list back, so an edit flows
 * from the first method to the second. copyPlantSizeSettings clones one plant's rows onto another
 * and can first replace the target's own rows.
 */
package obvatia.dal.product;

import obvatia.bl.plant.Plant;
import obvatia.bl.product.PlantProductSizeSettings;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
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
 * Settings per plant of a product size (the packing amount).
 */
@Repository
public class PDPlantProductSizeSettings extends PersistenceDelegate<PlantProductSizeSettings> {

	public PDPlantProductSizeSettings() {
		TABLE_FIELDS = "PLANTPRODUCTSIZESETTINGS_ID, PACKINGAMOUNT, PLANT_ID, PRODUCT_ID, SIZEDEFINITION_ID, SYSTEMUSER_ID, TIMESTAMP";
		// Seven placeholders, one for each TABLE_FIELDS column. PACKINGAMOUNT comes second, and
		// create and readDataIntoObject follow that order.
		CREATE = "insert into PLANTPRODUCTSIZESETTINGS (" + TABLE_FIELDS + ") values (" + getParams(7) + ")";
		LOAD = "select " + TABLE_FIELDS + " from PLANTPRODUCTSIZESETTINGS where PLANTPRODUCTSIZESETTINGS_ID = ?";
		STORE = "update PLANTPRODUCTSIZESETTINGS set PACKINGAMOUNT = ?, PLANT_ID = ?, PRODUCT_ID = ?, SIZEDEFINITION_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PLANTPRODUCTSIZESETTINGS_ID = ?";
		REMOVE = "delete from PLANTPRODUCTSIZESETTINGS where PLANTPRODUCTSIZESETTINGS_ID = ?";
		TABLENAME = "PLANTPRODUCTSIZESETTINGS";
	}

	@Override
	public long create(PreparedStatement stmt, PlantProductSizeSettings obj, long sysUserID) throws Exception {
		// The next table ID replaces whatever ID the object had before binding, so objects read
		// from another plant are inserted under a new key.
		obj.setID(getTableNextID(Transaction.getConnection(), "PLANTPRODUCTSIZESETTINGS"));
		BillingSql.bind(stmt, obj.getID(), obj.getPackingAmount(), PDRowSupport.id(obj.getPlant()), PDRowSupport.id(obj.getProduct()), PDRowSupport.id(obj.getSizeDefinition()), sysUserID, PDRowSupport.now());
		stmt.execute();
		return obj.getID();
	}

	@Override
	public void store(PreparedStatement stmt, PlantProductSizeSettings obj, long sysUserID) throws Exception {
		// Binding follows STORE: packing amount, the three reference IDs, user and timestamp, then
		// the ID for the where clause.
		BillingSql.bind(stmt, obj.getPackingAmount(), PDRowSupport.id(obj.getPlant()), PDRowSupport.id(obj.getProduct()), PDRowSupport.id(obj.getSizeDefinition()), sysUserID, PDRowSupport.now(), obj.getID());
		// When no row exists for the ID, an SQLException with vendor code 1403 is raised.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, PlantProductSizeSettings obj) throws Exception {
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			if (!rs.next())
				throw new SQLException("", "", 1403);
			readDataIntoObject(rs, obj, 1);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, PlantProductSizeSettings obj, int idx) throws SQLException {
		obj.setID(rs.getLong(idx++));
		// getInt turns a null PACKINGAMOUNT into 0, unlike getAllProductSizesForPlant, which keeps
		// it null.
		obj.setPackingAmount(rs.getInt(idx++));
		obj.setPlant(PDRowSupport.ref(rs, idx++, Plant::new));
		obj.setProduct(PDRowSupport.ref(rs, idx++, Product::new));
		obj.setSizeDefinition(PDRowSupport.ref(rs, idx++, SizeDefinition::new));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	private static final String FIELDS_OF = "select PLANTPRODUCTSIZESETTINGS_ID, PACKINGAMOUNT, PLANT_ID, PRODUCT_ID, SIZEDEFINITION_ID, SYSTEMUSER_ID, TIMESTAMP"
			+ " from PLANTPRODUCTSIZESETTINGS";

	/** The settings of the plant for the product size, or null. */
	public PlantProductSizeSettings getUnique(long plantID, long productID, long sizeDefinitionID) throws ServerArchipelException {
		return BillingSql.first("select " + TABLE_FIELDS + " from PLANTPRODUCTSIZESETTINGS where PLANT_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ?", this::read,
				plantID, productID, sizeDefinitionID);
	}

	/**
	 * The product sizes (of the criteria, on PRODUCTSIZE) with the plant's settings; sizes without
	 * settings come as new (unsaved) settings.
	 */
	public ArrayList<PlantProductSizeSettings> getAllProductSizesForPlant(long plantID, SelectionCriteria sc) throws ServerArchipelException {
		String where = sc == null ? null : getSQLWhere(sc);
		ArrayList<PlantProductSizeSettings> result = new ArrayList<>();
		Connection con = Transaction.getConnection();
		// The plant filter sits in the join condition rather than the where clause. Product sizes
		// with no row for this plant therefore still appear, with null settings columns. The
		// criteria apply through the where clause.
		try (PreparedStatement stmt = con.prepareStatement("select PPSS.PLANTPRODUCTSIZESETTINGS_ID, PPSS.PACKINGAMOUNT, PS.PRODUCT_ID, PS.SIZEDEFINITION_ID"
				+ " from PRODUCTSIZE PS left outer join PLANTPRODUCTSIZESETTINGS PPSS on PPSS.PRODUCT_ID = PS.PRODUCT_ID and PPSS.SIZEDEFINITION_ID = PS.SIZEDEFINITION_ID"
				+ " and PPSS.PLANT_ID = ?" + (where == null ? "" : " where " + where) + " order by PS.PRODUCT_ID, PS.SEQUENCENUMBER")) {
			// plantID fills the first placeholder because the join comes before the where text, so
			// criteria variables are bound from index 2.
			stmt.setLong(1, plantID);
			if (where != null)
				doBindVariables(2, stmt, sc);
			try (ResultSet rs = stmt.executeQuery()) {
				while (rs.next()) {
					long id = rs.getLong(1);
					// wasNull must be checked right after the getLong it refers to. For example,
					// product 5 in size 3 with no settings comes back with ID -1 and no packing
					// amount.
					PlantProductSizeSettings settings = new PlantProductSizeSettings(rs.wasNull() ? -1 : id);
					int packingAmount = rs.getInt(2);
					// A null packing amount stays null rather than 0, and
					// saveAllPlantProductSizeSettings reads null as no setting.
					settings.setPackingAmount(rs.wasNull() ? null : packingAmount);
					settings.setPlant(new Plant(plantID));
					settings.setProduct(new Product(rs.getLong(3)));
					settings.setSizeDefinition(new SizeDefinition(rs.getLong(4)));
					result.add(settings);
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		return result;
	}

	/** Stores the settings; new ones are created, ones without packing amount removed. */
	public void saveAllPlantProductSizeSettings(List<?> lines) throws ServerArchipelException {
		// Each element is cast in turn, so an element of another type fails with
		// ClassCastException after the earlier elements have been written.
		for (Object o : lines) {
			PlantProductSizeSettings settings = (PlantProductSizeSettings) o;
			// Four cases: no amount with a saved ID removes the row; no amount with ID -1 does
			// nothing; an amount with a saved ID updates; an amount without an ID above 0 inserts.
			if (settings.getPackingAmount() == null) {
				if (settings.getID() > 0) {
					remove(settings.getID());
				}
			} else if (settings.getID() > 0) {
				store(settings);
			} else {
				create(settings);
			}
		}
	}

	/** Copies the size settings of one plant to another (copyType 1: only those the target lacks). */
	public void copyPlantSizeSettings(long fromPlantID, long toPlantID, int copyType) throws ServerArchipelException {
		// Any copy type other than 1 empties the target plant first, so the not exists filter
		// below then lets every source row through. With 1 the target keeps its own rows, and only
		// missing product and size pairs are copied.
		if (copyType != 1) {
			BillingSql.update("delete from PLANTPRODUCTSIZESETTINGS where PLANT_ID = ?", toPlantID);
		}
		// The source plant binds to S and the target to T. For example, if the source has sizes A
		// and B and the target has B, copyType 1 copies only A; any other type clears the target
		// and copies both.
		List<PlantProductSizeSettings> source = BillingSql.list("select " + TABLE_FIELDS + " from PLANTPRODUCTSIZESETTINGS S where S.PLANT_ID = ?"
				+ " and not exists (select 1 from PLANTPRODUCTSIZESETTINGS T where T.PLANT_ID = ? and T.PRODUCT_ID = S.PRODUCT_ID and T.SIZEDEFINITION_ID = S.SIZEDEFINITION_ID)",
				this::read, fromPlantID, toPlantID);
		for (PlantProductSizeSettings settings : source) {
			// The plant is switched to the target before create, whose binding takes a new table
			// ID, so the source plant's rows stay as they are.
			settings.setPlant(new Plant(toPlantID));
			create(settings);
		}
	}

	/**
	 * Row mapper for the BillingSql queries that select TABLE_FIELDS from column 1.
	 */
	private PlantProductSizeSettings read(ResultSet rs) throws SQLException {
		PlantProductSizeSettings obj = new PlantProductSizeSettings();
		readDataIntoObject(rs, obj, 1);
		return obj;
	}
}
