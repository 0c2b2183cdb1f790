/*
 * Maps rows of PLANTPRODSETTINGSFLEXFIELD to PlantProdSettingsFlexField objects; each row ties two
 * free text fields to a plant and product pair. The constructor fills the inherited SQL strings.
 * create, store and loadInfo bind or read their values in the column order of those strings.
 * readDataIntoObject is the one row reader, shared by loadInfo and the lookup by plant and
 * product, so a change to TABLE_FIELDS must be made there and in both bind calls as well.
 */
package obvatia.dal.product;

import obvatia.bl.plant.Plant;
import obvatia.bl.product.PlantProdSettingsFlexField;
import obvatia.bl.product.Product;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.garment.PDRowSupport;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.stereotype.Repository;

@Repository
public class PDPlantProdSettingsFlexField extends PersistenceDelegate<PlantProdSettingsFlexField> {

	public PDPlantProdSettingsFlexField() {
		TABLE_FIELDS = "PLANTPRODSETTINGSFLEXFIELD_ID, PLANT_ID, PRODUCT_ID, FLEXFIELD1, FLEXFIELD2, SYSTEMUSER_ID, TIMESTAMP";
		// getParams(7) gives the placeholders for the seven TABLE_FIELDS columns, so the count
		// must change whenever the list does.
		CREATE = "insert into PLANTPRODSETTINGSFLEXFIELD (" + TABLE_FIELDS + ") values (" + getParams(7) + ")";
		LOAD = "select " + TABLE_FIELDS + " from PLANTPRODSETTINGSFLEXFIELD where PLANTPRODSETTINGSFLEXFIELD_ID = ?";
		STORE = "update PLANTPRODSETTINGSFLEXFIELD set PLANT_ID = ?, PRODUCT_ID = ?, FLEXFIELD1 = ?, FLEXFIELD2 = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PLANTPRODSETTINGSFLEXFIELD_ID = ?";
		REMOVE = "delete from PLANTPRODSETTINGSFLEXFIELD where PLANTPRODSETTINGSFLEXFIELD_ID = ?";
		TABLENAME = "PLANTPRODSETTINGSFLEXFIELD";
	}

	@Override
	public long create(PreparedStatement stmt, PlantProdSettingsFlexField obj, long sysUserID) throws Exception {
		// The next table ID is set on the object before binding, so the insert and the return
		// value both use it and the caller's object carries its new key.
		obj.setID(getTableNextID(Transaction.getConnection(), "PLANTPRODSETTINGSFLEXFIELD"));
		BillingSql.bind(stmt, obj.getID(), PDRowSupport.id(obj.getPlant()), PDRowSupport.id(obj.getProduct()), obj.getFlexField1(), obj.getFlexField2(), sysUserID, PDRowSupport.now());
		stmt.execute();
		return obj.getID();
	}

	@Override
	public void store(PreparedStatement stmt, PlantProdSettingsFlexField obj, long sysUserID) throws Exception {
		// Binding follows STORE: the five data columns and a fresh timestamp first, then the row's
		// ID for the where clause.
		BillingSql.bind(stmt, PDRowSupport.id(obj.getPlant()), PDRowSupport.id(obj.getProduct()), obj.getFlexField1(), obj.getFlexField2(), sysUserID, PDRowSupport.now(), obj.getID());
		// When no row was updated, the ID is not in the table, and an SQLException with vendor
		// code 1403 is raised; loadInfo uses the same code for a missing row.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, PlantProdSettingsFlexField obj) throws Exception {
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			if (!rs.next())
				throw new SQLException("", "", 1403);
			readDataIntoObject(rs, obj, 1);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, PlantProdSettingsFlexField obj, int idx) throws SQLException {
		// Columns are read in TABLE_FIELDS order starting at idx. From idx 1 the seven reads leave
		// idx at 8, which is returned so a caller can go on reading columns past these.
		obj.setID(rs.getLong(idx++));
		obj.setPlant(PDRowSupport.ref(rs, idx++, Plant::new));
		obj.setProduct(PDRowSupport.ref(rs, idx++, Product::new));
		obj.setFlexField1(rs.getString(idx++));
		obj.setFlexField2(rs.getString(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/** The flex fields of the plant's product settings, or null. */
	public PlantProdSettingsFlexField getPlantProdSettingsFlexFieldForPlantProduct(long plantID, long productID) throws ServerArchipelException {
		return BillingSql.first("select " + TABLE_FIELDS + " from PLANTPRODSETTINGSFLEXFIELD where PLANT_ID = ? and PRODUCT_ID = ?", this::read, plantID, productID);
	}

	/**
	 * Row mapper for the BillingSql queries. It reads from column 1, so the query must select
	 * TABLE_FIELDS first.
	 */
	private PlantProdSettingsFlexField read(ResultSet rs) throws SQLException {
		PlantProdSettingsFlexField obj = new PlantProdSettingsFlexField();
		readDataIntoObject(rs, obj, 1);
		return obj;
	}
}
