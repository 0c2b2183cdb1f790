/*
 * Keeps RAGGEDRESIDENTIALITEM rows: items with their business unit, client, delivery note line
 * scan, product, internal processing unit, status and two ID codes. The constructor sets the base
 * class's SQL strings, which create, store and loadInfo use in one shared column order. The two
 * lookups turn an ID code into a row ID and return -1 when nothing matches. One searches every
 * plant by primary ID; the other is limited to one plant through the business unit and can use
 * either ID column.
 */
package obvatia.dal.pwb;

import obvatia.bl.delivery.Status;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientDeliveryNoteLineScan;
import obvatia.bl.pwb.RaggedResidentialItem;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.garment.PDRowSupport;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.stereotype.Repository;

/**
 * Residential items taken out of circulation (ragged), found again by their primary or secondary ID.
 */
@Repository
public class PDRaggedResidentialItem extends PersistenceDelegate<RaggedResidentialItem> {

	public PDRaggedResidentialItem() {
		// BUSINESSUNIT_ID and INTERNALPROCESSINGBUSINESSUNIT_ID are separate columns. create,
		// store and readDataIntoObject keep them in this order.
		TABLE_FIELDS = "RAGGEDRESIDENTIALITEM_ID, BUSINESSUNIT_ID, CLIENT_ID, CLIENTDELIVERYNOTELINESCAN_ID, PRODUCT_ID, INTERNALPROCESSINGBUSINESSUNIT_ID, STATUS_ID, PRIMARYID, SECONDARYID, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into RAGGEDRESIDENTIALITEM (" + TABLE_FIELDS + ") values (" + getParams(11) + ")";
		LOAD = "select " + TABLE_FIELDS + " from RAGGEDRESIDENTIALITEM where RAGGEDRESIDENTIALITEM_ID = ?";
		STORE = "update RAGGEDRESIDENTIALITEM set BUSINESSUNIT_ID = ?, CLIENT_ID = ?, CLIENTDELIVERYNOTELINESCAN_ID = ?, PRODUCT_ID = ?, INTERNALPROCESSINGBUSINESSUNIT_ID = ?, STATUS_ID = ?, PRIMARYID = ?, SECONDARYID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where RAGGEDRESIDENTIALITEM_ID = ?";
		REMOVE = "delete from RAGGEDRESIDENTIALITEM where RAGGEDRESIDENTIALITEM_ID = ?";
		TABLENAME = "RAGGEDRESIDENTIALITEM";
	}

	@Override
	public long create(PreparedStatement stmt, RaggedResidentialItem obj, long sysUserID) throws Exception {
		// The ID is set on obj before binding, so the row and the returned ID match.
		obj.setID(getTableNextID(Transaction.getConnection(), "RAGGEDRESIDENTIALITEM"));
		// The two BusinessUnit references go in TABLE_FIELDS order, first the item's unit and then
		// the internal processing unit. Swapping the arguments would silently swap the units.
		BillingSql.bind(stmt, obj.getID(), PDRowSupport.id(obj.getBusinessunit()), PDRowSupport.id(obj.getClient()), PDRowSupport.id(obj.getClientDeliveryNoteLineScan()), PDRowSupport.id(obj.getProduct()), PDRowSupport.id(obj.getInternalProcessingBusinessUnit()), PDRowSupport.id(obj.getStatus()), obj.getPrimaryID(), obj.getSecondaryID(), sysUserID, PDRowSupport.now());
		stmt.execute();
		return obj.getID();
	}

	@Override
	public void store(PreparedStatement stmt, RaggedResidentialItem obj, long sysUserID) throws Exception {
		BillingSql.bind(stmt, PDRowSupport.id(obj.getBusinessunit()), PDRowSupport.id(obj.getClient()), PDRowSupport.id(obj.getClientDeliveryNoteLineScan()), PDRowSupport.id(obj.getProduct()), PDRowSupport.id(obj.getInternalProcessingBusinessUnit()), PDRowSupport.id(obj.getStatus()), obj.getPrimaryID(), obj.getSecondaryID(), sysUserID, PDRowSupport.now(), obj.getID());
		// Vendor code 1403 reports that no row had this ID.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, RaggedResidentialItem obj) throws Exception {
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			if (!rs.next())
				throw new SQLException("", "", 1403);
			readDataIntoObject(rs, obj, 1);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, RaggedResidentialItem obj, int idx) throws SQLException {
		// Eleven columns from idx on; 1 in gives 12 out. The two business units are read into
		// separate BusinessUnit objects.
		obj.setID(rs.getLong(idx++));
		obj.setBusinessunit(PDRowSupport.ref(rs, idx++, BusinessUnit::new));
		obj.setClient(PDRowSupport.ref(rs, idx++, Client::new));
		obj.setClientDeliveryNoteLineScan(PDRowSupport.ref(rs, idx++, ClientDeliveryNoteLineScan::new));
		obj.setProduct(PDRowSupport.ref(rs, idx++, Product::new));
		obj.setInternalProcessingBusinessUnit(PDRowSupport.ref(rs, idx++, BusinessUnit::new));
		obj.setStatus(PDRowSupport.ref(rs, idx++, Status::new));
		obj.setPrimaryID(rs.getString(idx++));
		obj.setSecondaryID(rs.getString(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/** @return the ragged item with the primary ID, -1 when there is none */
	public long getRaggedResidentialItemID(String idCode) throws ServerArchipelException {
		// When several rows share the primary ID, max takes the highest row ID. There is no plant
		// filter here.
		long id = BillingSql.longValue("select max(RAGGEDRESIDENTIALITEM_ID) from RAGGEDRESIDENTIALITEM where PRIMARYID = ?", idCode);
		return id > 0 ? id : -1;
	}

	/**
	 * @return the ragged item of the plant with the ID code as primary (or else secondary) ID, -1
	 *         when there is none
	 */
	public long existsRaggedItemForIDcode(String idCode, long plantID, boolean primaryID) throws ServerArchipelException {
		// The column name comes from one of two fixed literals chosen by the flag, never from
		// idCode, which stays a bound parameter; primaryID false gives "R.SECONDARYID = ?". The
		// plant is reached through the item's business unit, so an item without a matching
		// BUSINESSUNIT row is not found.
		long id = BillingSql.longValue("select max(R.RAGGEDRESIDENTIALITEM_ID) from RAGGEDRESIDENTIALITEM R join BUSINESSUNIT BU on BU.BUSINESSUNIT_ID = R.BUSINESSUNIT_ID"
				+ " where R." + (primaryID ? "PRIMARYID" : "SECONDARYID") + " = ? and BU.PLANT_ID = ?", idCode, plantID);
		// A result of zero or below is returned as -1, as in getRaggedResidentialItemID.
		return id > 0 ? id : -1;
	}
}
