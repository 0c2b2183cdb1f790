/*
 * Persists assembled packs in UNIQUEORPACK, keyed by the pack's own unique item ID, so create
 * generates no ID. The queries follow the links from a pack through UNIQUEORPACKCONTENTS to
 * UNIQUEORPACKUNIQUECONTENTS and the content items. A pack counts as undelivered while its
 * DELIVERYTIMESTAMP is null. cancelPack and updateForPackingNote write columns outside
 * TABLE_FIELDS, and INSCANTIMESTAMP is read directly, so loaded objects carry none of these.
 */
package obvatia.dal.ors;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.Employee;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.UniqueORPack;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.garment.PDRowSupport;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Assembled OR packs (UNIQUEORPACK, keyed by the pack item's UNIQUEITEM_ID) and their unique contents.
 */
@Repository
public class PDUniqueORPack extends PersistenceDelegate<UniqueORPack> {

	public PDUniqueORPack() {
		// This list has eleven columns. The cancel columns and INSCANTIMESTAMP are not in it, so
		// store leaves them unchanged and readDataIntoObject never sets them.
		TABLE_FIELDS = "UNIQUEITEM_ID, ASSEMBLYPACKINGNOTELINE_ID, FINISHINGMETHOD_ID, PRIMARYID, PRODUCT_ID, SIZEDEFINITION_ID, STATUS_ID, DELIVERYEMPLOYEE_ID, DELIVERYTIMESTAMP, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into UNIQUEORPACK (" + TABLE_FIELDS + ") values (" + getParams(11) + ")";
		LOAD = "select " + TABLE_FIELDS + " from UNIQUEORPACK where UNIQUEITEM_ID = ?";
		STORE = "update UNIQUEORPACK set ASSEMBLYPACKINGNOTELINE_ID = ?, FINISHINGMETHOD_ID = ?, PRIMARYID = ?, PRODUCT_ID = ?, SIZEDEFINITION_ID = ?, STATUS_ID = ?, DELIVERYEMPLOYEE_ID = ?, DELIVERYTIMESTAMP = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where UNIQUEITEM_ID = ?";
		REMOVE = "delete from UNIQUEORPACK where UNIQUEITEM_ID = ?";
		TABLENAME = "UNIQUEORPACK";
	}

	/**
	 * The caller must have set obj's ID to the pack's unique item ID before this call, since no
	 * getTableNextID call is made here.
	 */
	@Override
	public long create(PreparedStatement stmt, UniqueORPack obj, long sysUserID) throws Exception {
		// The row takes the ID of the object it belongs to.
		BillingSql.bind(stmt, obj.getID(), PDRowSupport.id(obj.getAssemblePackingNoteLine()), PDRowSupport.id(obj.getFinishingMethod()), obj.getPrimaryID(), PDRowSupport.id(obj.getProduct()), PDRowSupport.id(obj.getSizeDefinition()), PDRowSupport.id(obj.getStatus()), PDRowSupport.id(obj.getDeliveryEmployee()), obj.getDeliveryTimestamp(), sysUserID, PDRowSupport.now());
		stmt.execute();
		return obj.getID();
	}

	@Override
	public void store(PreparedStatement stmt, UniqueORPack obj, long sysUserID) throws Exception {
		// The key UNIQUEITEM_ID is bound last, in the where clause of STORE.
		BillingSql.bind(stmt, PDRowSupport.id(obj.getAssemblePackingNoteLine()), PDRowSupport.id(obj.getFinishingMethod()), obj.getPrimaryID(), PDRowSupport.id(obj.getProduct()), PDRowSupport.id(obj.getSizeDefinition()), PDRowSupport.id(obj.getStatus()), PDRowSupport.id(obj.getDeliveryEmployee()), obj.getDeliveryTimestamp(), sysUserID, PDRowSupport.now(), obj.getID());
		// An unknown pack ID updates no row, which is reported as an SQLException with code 1403.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, UniqueORPack obj) throws Exception {
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			if (!rs.next())
				throw new SQLException("", "", 1403);
			readDataIntoObject(rs, obj, 1);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, UniqueORPack obj, int idx) throws SQLException {
		// Columns are read in TABLE_FIELDS order; starting at 1, the method returns 12.
		obj.setID(rs.getLong(idx++));
		obj.setAssemblePackingNoteLine(PDRowSupport.ref(rs, idx++, PackingNoteLine::new));
		obj.setFinishingMethod(PDRowSupport.ref(rs, idx++, FinishingMethod::new));
		obj.setPrimaryID(rs.getString(idx++));
		obj.setProduct(PDRowSupport.ref(rs, idx++, Product::new));
		obj.setSizeDefinition(PDRowSupport.ref(rs, idx++, SizeDefinition::new));
		obj.setStatus(PDRowSupport.ref(rs, idx++, Status::new));
		obj.setDeliveryEmployee(PDRowSupport.ref(rs, idx++, Employee::new));
		obj.setDeliveryTimestamp(rs.getTimestamp(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/**
	 * Customer, department and distribution point the pack was assembled for, in that order; empty
	 * when the pack is unknown.
	 */
	public ArrayList<PersistentObject> getCustDepDistribPointForUniqueORPack(long uniqueItemID) throws ServerArchipelException {
		// The mapper fills this list. If the query finds no row the mapper never runs, and the
		// list stays empty.
		ArrayList<PersistentObject> result = new ArrayList<>();
		// All four joins are inner joins, so a pack whose packing note line, note, distribution
		// point or department cannot be joined also gives an empty list.
		BillingSql.first("select D.CUSTOMER_ID, D.DEPARTMENT_ID, DP.DISTRIBUTIONPOINT_ID from UNIQUEORPACK UOP"
				+ " join PACKINGNOTELINE PNL on PNL.PACKINGNOTELINE_ID = UOP.ASSEMBLYPACKINGNOTELINE_ID"
				+ " join PACKINGNOTE PN on PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID"
				+ " join DISTRIBUTIONPOINT DP on DP.DISTRIBUTIONPOINT_ID = PN.DISTRIBUTIONPOINT_ID"
				+ " join DEPARTMENT D on D.DEPARTMENT_ID = DP.DEPARTMENT_ID where UOP.UNIQUEITEM_ID = ?", rs -> {
					// Callers must tell the three objects apart by position: 0 is the customer, 1
					// the department and 2 the distribution point.
					result.add(new Customer(rs.getLong(1)));
					result.add(new Department(rs.getLong(2)));
					result.add(new DistributionPoint(rs.getLong(3)));
					return result;
				}, uniqueItemID);
		return result;
	}

	/**
	 * Cancels the pack: its contents are released (the links removed), the pack row is ended with
	 * the reason, employee, charge number and kind of cancellation.
	 */
	public void cancelPack(long uniqueItemID, long reasonCodeID, long employeeID, String chargeNumber, int cancelType) throws ServerArchipelException {
		// Only the links to the content items are deleted here; the UNIQUEORPACKCONTENTS rows
		// stay. Once the links are gone, the content and status queries in this class no longer
		// see the items in this pack.
		BillingSql.update("delete from UNIQUEORPACKUNIQUECONTENTS where UNIQUEORPACKCONTENTS_ID in"
				+ " (select UNIQUEORPACKCONTENTS_ID from UNIQUEORPACKCONTENTS where UNIQUEITEM_ID = ?)", uniqueItemID);
		// A reason code or employee ID of 0 or less is written as NULL. For example, employeeID 0
		// leaves CANCELEMPLOYEE_ID NULL.
		BillingSql.update("update UNIQUEORPACK set CANCELREASONCODE_ID = ?, CANCELEMPLOYEE_ID = ?, CHARGENUMBER = ?, CANCELTIMESTAMP = ?, CANCELTYPE = ?,"
				+ " SYSTEMUSER_ID = ?, TIMESTAMP = ? where UNIQUEITEM_ID = ?",
				reasonCodeID > 0 ? reasonCodeID : null, employeeID > 0 ? employeeID : null, chargeNumber, PDRowSupport.now(), cancelType,
				getSysUserID(), PDRowSupport.now(), uniqueItemID);
	}

	/**
	 * Marks the packs assembled on the packing note's lines as delivered now.
	 */
	public void updateForPackingNote(long packingNoteID) throws ServerArchipelException {
		// The employee comes from the session's user profile. When there is none, the ID is -1,
		// and the bind below turns that into NULL.
		long employeeID = getSession().getSysUserProfile().getEmployee() == null ? -1 : getSession().getSysUserProfile().getEmployee().getID();
		// Every pack whose assembly line belongs to the packing note gets the new timestamp. There
		// is no DELIVERYTIMESTAMP filter, so a pack that was already delivered is stamped again.
		BillingSql.update("update UNIQUEORPACK set DELIVERYTIMESTAMP = ?, DELIVERYEMPLOYEE_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?"
				+ " where ASSEMBLYPACKINGNOTELINE_ID in (select PACKINGNOTELINE_ID from PACKINGNOTELINE where PACKINGNOTE_ID = ?)",
				PDRowSupport.now(), employeeID > 0 ? employeeID : null, getSysUserID(), PDRowSupport.now(), packingNoteID);
	}

	/**
	 * False when the unique item is packed in a pack that is not delivered yet: its status may not
	 * change on its own then.
	 */
	public boolean validateUIStatusIfUIIsPackContent(long uniqueItemID) throws ServerArchipelException {
		// Returns true when no undelivered pack links the item. cancelPack deletes a pack's links,
		// so a cancelled pack no longer blocks the item.
		return !BillingSql.exists("select 1 from UNIQUEORPACKUNIQUECONTENTS UOPUC"
				+ " join UNIQUEORPACKCONTENTS UOPC on UOPC.UNIQUEORPACKCONTENTS_ID = UOPUC.UNIQUEORPACKCONTENTS_ID"
				+ " join UNIQUEORPACK UOP on UOP.UNIQUEITEM_ID = UOPC.UNIQUEITEM_ID"
				+ " where UOPUC.UNIQUEITEM_ID = ? and UOP.DELIVERYTIMESTAMP is null", uniqueItemID);
	}

	/** The time the pack was assembled (its in-scan), or null. */
	public Timestamp getORAssemblyDate(long uniqueItemID) throws ServerArchipelException {
		// INSCANTIMESTAMP is not in TABLE_FIELDS, so it is read with its own query here.
		return BillingSql.first("select INSCANTIMESTAMP from UNIQUEORPACK where UNIQUEITEM_ID = ?", rs -> rs.getTimestamp(1), uniqueItemID);
	}

	/** @return the pack assembled on the packing note line and not delivered yet, -1 when none */
	public long findNotDeliveredUniqueORPackIdForPackingNoteLine(long packingNoteLineID) throws ServerArchipelException {
		// Any non-positive result is reported as -1.
		long id = BillingSql.longValue("select UNIQUEITEM_ID from UNIQUEORPACK where ASSEMBLYPACKINGNOTELINE_ID = ? and DELIVERYTIMESTAMP is null", packingNoteLineID);
		return id > 0 ? id : -1;
	}

	/** The unique items packed in the pack, as IDs. */
	public ArrayList<Long> getUniqueItemsFromUPUC(long packUniqueItemID) throws ServerArchipelException {
		// The join goes from the pack to its content lines and then to the linked items. A pack
		// cancelled through cancelPack has no links left, so the query returns no items for it.
		return BillingSql.list("select UOPUC.UNIQUEITEM_ID from UNIQUEORPACKUNIQUECONTENTS UOPUC"
				+ " join UNIQUEORPACKCONTENTS UOPC on UOPC.UNIQUEORPACKCONTENTS_ID = UOPUC.UNIQUEORPACKCONTENTS_ID where UOPC.UNIQUEITEM_ID = ?",
				rs -> rs.getLong(1), packUniqueItemID);
	}
}
