/*
 * Records, for a wearer inventory phased out by a product conversion, which inventory is phased in
 * for it and through which product conversion size. Each PHASEOUTWEARERINVENTORY row is keyed by
 * the phased-out inventory's own ID, so create inserts with the ID already on the object instead
 * of drawing a new one. Besides create, store and load by that key, it checks whether an inventory
 * has a row. It also deletes rows when a wearer moves away from a customer or when a product
 * conversion is undone.
 */
package obvatia.dal.garment;

import obvatia.bl.customer.ProductConversionSize;
import obvatia.bl.garment.PhaseOutWearerInventory;
import obvatia.bl.garment.WearerInventory;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.billing.BillingSql;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.stereotype.Repository;

/**
 * Wearer inventories phased out by a product conversion (PHASEOUTWEARERINVENTORY, keyed by the phased-out inventory) with the inventory phased in for them.
 */
@Repository
public class PDPhaseOutWearerInventory extends PersistenceDelegate<PhaseOutWearerInventory> {

	/**
	 * Five columns, with the phased-out inventory's ID as key; STORE updates the other four and
	 * takes the key last.
	 */
	public PDPhaseOutWearerInventory() {
		TABLE_FIELDS = "PHASEOUTWEARERINVENTORY_ID, PHASEINWEARERINVENTORY_ID, PRODUCTCONVERSIONSIZE_ID, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into PHASEOUTWEARERINVENTORY (" + TABLE_FIELDS + ") values (" + getParams(5) + ")";
		LOAD = "select " + TABLE_FIELDS + " from PHASEOUTWEARERINVENTORY where PHASEOUTWEARERINVENTORY_ID = ?";
		STORE = "update PHASEOUTWEARERINVENTORY set PHASEINWEARERINVENTORY_ID = ?, PRODUCTCONVERSIONSIZE_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PHASEOUTWEARERINVENTORY_ID = ?";
		REMOVE = "delete from PHASEOUTWEARERINVENTORY where PHASEOUTWEARERINVENTORY_ID = ?";
		TABLENAME = "PHASEOUTWEARERINVENTORY";
	}

	/**
	 * The caller must set obj's ID to the phased-out inventory's ID before create, since nothing
	 * here assigns one.
	 */
	@Override
	public long create(PreparedStatement stmt, PhaseOutWearerInventory obj, long sysUserID) throws Exception {
		// The row takes the ID of the object it belongs to.
		BillingSql.bind(stmt, obj.getID(), PDRowSupport.id(obj.getPhaseInWearerInventory()), PDRowSupport.id(obj.getProductConversionSize()), sysUserID, PDRowSupport.now());
		stmt.execute();
		return obj.getID();
	}

	@Override
	public void store(PreparedStatement stmt, PhaseOutWearerInventory obj, long sysUserID) throws Exception {
		// The key is bound last for the where clause; zero updated rows raises an SQLException
		// with vendor code 1403.
		BillingSql.bind(stmt, PDRowSupport.id(obj.getPhaseInWearerInventory()), PDRowSupport.id(obj.getProductConversionSize()), sysUserID, PDRowSupport.now(), obj.getID());
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, PhaseOutWearerInventory obj) throws Exception {
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			if (!rs.next())
				throw new SQLException("", "", 1403);
			readDataIntoObject(rs, obj, 1);
		}
	}

	/**
	 * Reads five columns from idx on, so idx 1 returns 6. The phase-in inventory and conversion
	 * size are rebuilt from their ID columns through PDRowSupport.ref.
	 */
	@Override
	public int readDataIntoObject(ResultSet rs, PhaseOutWearerInventory obj, int idx) throws SQLException {
		obj.setID(rs.getLong(idx++));
		obj.setPhaseInWearerInventory(PDRowSupport.ref(rs, idx++, WearerInventory::new));
		obj.setProductConversionSize(PDRowSupport.ref(rs, idx++, ProductConversionSize::new));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	public boolean existsPhaseOutWearerInventory(long phaseOutWearerInventoryID) throws ServerArchipelException {
		// Because the key is the phased-out inventory's ID, this is true exactly when that
		// inventory has a phase-out row.
		return BillingSql.exists("select 1 from PHASEOUTWEARERINVENTORY where PHASEOUTWEARERINVENTORY_ID = ?", phaseOutWearerInventoryID);
	}

	/** Removes the phase-out of the inventory (phased out or in) when its wearer moves away from the customer. */
	public void deleteWIforPhaseOutProductMoveWearer(long wearerInventoryID, long customerID) throws ServerArchipelException {
		// The inventory ID is bound three times: as the phased-out key, as the phase-in reference,
		// and in the exists check. A row with the inventory on either side is deleted only when
		// that inventory belongs to a wearer of the given customer; otherwise nothing is removed.
		BillingSql.update("delete from PHASEOUTWEARERINVENTORY where (PHASEOUTWEARERINVENTORY_ID = ? or PHASEINWEARERINVENTORY_ID = ?)"
				+ " and exists (select 1 from WEARERINVENTORY WI join WEAREREMPLOYMENT WE on WE.WEAREREMPLOYMENT_ID = WI.WEAREREMPLOYMENT_ID"
				+ " join WEARER W on W.WEARER_ID = WE.WEARER_ID where WI.WEARERINVENTORY_ID = ? and W.CUSTOMER_ID = ?)",
				wearerInventoryID, wearerInventoryID, wearerInventoryID, customerID);
	}

	/** Removes the phase-outs of the customer's inventories of the product when its conversion is undone. */
	public void deleteAfterUndoConversion(long customerID, long productID) throws ServerArchipelException {
		// Only rows keyed by a phased-out inventory of the customer's wearers with the product are
		// deleted. Rows where such an inventory appears only on the phase-in side stay.
		BillingSql.update("delete from PHASEOUTWEARERINVENTORY where PHASEOUTWEARERINVENTORY_ID in (select WI.WEARERINVENTORY_ID from WEARERINVENTORY WI"
				+ " join WEAREREMPLOYMENT WE on WE.WEAREREMPLOYMENT_ID = WI.WEAREREMPLOYMENT_ID join WEARER W on W.WEARER_ID = WE.WEARER_ID"
				+ " where W.CUSTOMER_ID = ? and WI.PRODUCT_ID = ?)", customerID, productID);
	}
}
