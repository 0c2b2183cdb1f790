/*
 * Persists PLANTPRODUCTGROUPSETTINGS rows, each linking a plant to a product group, by their own
 * ID. The constructor fills the inherited SQL strings. create, store, loadInfo and
 * readDataIntoObject bind or read values in the column order of those strings, so all of them must
 * change together. No query beyond the ID based ones is defined here.
 */
package obvatia.dal.product;

import obvatia.bl.plant.Plant;
import obvatia.bl.product.PlantProductGroupSettings;
import obvatia.bl.product.ProductGroup;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.garment.PDRowSupport;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.stereotype.Repository;

@Repository
public class PDPlantProductGroupSettings extends PersistenceDelegate<PlantProductGroupSettings> {

	public PDPlantProductGroupSettings() {
		TABLE_FIELDS = "PLANTPRODUCTGROUPSETTINGS_ID, PLANT_ID, PRODUCTGROUP_ID, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into PLANTPRODUCTGROUPSETTINGS (" + TABLE_FIELDS + ") values (" + getParams(5) + ")";
		LOAD = "select " + TABLE_FIELDS + " from PLANTPRODUCTGROUPSETTINGS where PLANTPRODUCTGROUPSETTINGS_ID = ?";
		STORE = "update PLANTPRODUCTGROUPSETTINGS set PLANT_ID = ?, PRODUCTGROUP_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PLANTPRODUCTGROUPSETTINGS_ID = ?";
		REMOVE = "delete from PLANTPRODUCTGROUPSETTINGS where PLANTPRODUCTGROUPSETTINGS_ID = ?";
		TABLENAME = "PLANTPRODUCTGROUPSETTINGS";
	}

	@Override
	public long create(PreparedStatement stmt, PlantProductGroupSettings obj, long sysUserID) throws Exception {
		// The next table ID is set on the object first, so the insert binds it and the method
		// returns it.
		obj.setID(getTableNextID(Transaction.getConnection(), "PLANTPRODUCTGROUPSETTINGS"));
		BillingSql.bind(stmt, obj.getID(), PDRowSupport.id(obj.getPlant()), PDRowSupport.id(obj.getProductGroup()), sysUserID, PDRowSupport.now());
		stmt.execute();
		return obj.getID();
	}

	@Override
	public void store(PreparedStatement stmt, PlantProductGroupSettings obj, long sysUserID) throws Exception {
		// The plant ID, group ID, user and a new timestamp fill the set clause; the row's ID comes
		// last for the where clause.
		BillingSql.bind(stmt, PDRowSupport.id(obj.getPlant()), PDRowSupport.id(obj.getProductGroup()), sysUserID, PDRowSupport.now(), obj.getID());
		// An ID with no row raises an SQLException with vendor code 1403 instead of passing
		// silently.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, PlantProductGroupSettings obj) throws Exception {
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			// A missing row is reported with the same 1403 code that store uses.
			if (!rs.next())
				throw new SQLException("", "", 1403);
			readDataIntoObject(rs, obj, 1);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, PlantProductGroupSettings obj, int idx) throws SQLException {
		// From idx 1 the five columns are read and 6 is returned, for callers that read further
		// columns.
		obj.setID(rs.getLong(idx++));
		obj.setPlant(PDRowSupport.ref(rs, idx++, Plant::new));
		obj.setProductGroup(PDRowSupport.ref(rs, idx++, ProductGroup::new));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}
}
