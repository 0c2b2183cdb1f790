/*
 * Persists the boxes of a workstation's sorting cabinet in SORTINGCABINETBOX and tracks how full
 * they are. A box counts as in use while its QUANTITY is above 0, and all the lookups here filter
 * on that; the items in a box are rows of SORTINGCABINETBOXCONTENTS, joined to find an item's box.
 * Taking an item out deletes its contents row and lowers the box's quantity, so the box is freed
 * when the quantity reaches 0.
 */
package obvatia.dal.pwb;

import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.pwb.SortingCabinetBox;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.garment.PDRowSupport;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * The boxes of a workstation's sorting cabinet, each holding the items of one customer (SORTINGCABINETBOXCONTENTS).
 */
@Repository
public class PDSortingCabinetBox extends PersistenceDelegate<SortingCabinetBox> {

	public PDSortingCabinetBox() {
		// Nine columns in the order used by create, store and readDataIntoObject; the customer is
		// a plain ID column, not a reference.
		TABLE_FIELDS = "SORTINGCABINETBOX_ID, BOXNUMBER, POSITION, QUANTITY, ROWNUMBER, WORKSTATION_ID, CUSTOMER_ID, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into SORTINGCABINETBOX (" + TABLE_FIELDS + ") values (" + getParams(9) + ")";
		LOAD = "select " + TABLE_FIELDS + " from SORTINGCABINETBOX where SORTINGCABINETBOX_ID = ?";
		STORE = "update SORTINGCABINETBOX set BOXNUMBER = ?, POSITION = ?, QUANTITY = ?, ROWNUMBER = ?, WORKSTATION_ID = ?, CUSTOMER_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SORTINGCABINETBOX_ID = ?";
		REMOVE = "delete from SORTINGCABINETBOX where SORTINGCABINETBOX_ID = ?";
		TABLENAME = "SORTINGCABINETBOX";
	}

	@Override
	public long create(PreparedStatement stmt, SortingCabinetBox obj, long sysUserID) throws Exception {
		// The ID is set on the object before the insert, and the same value is returned.
		obj.setID(getTableNextID(Transaction.getConnection(), "SORTINGCABINETBOX"));
		BillingSql.bind(stmt, obj.getID(), obj.getBoxNumber(), obj.getPosition(), obj.getQuantity(), obj.getRowNumber(), PDRowSupport.id(obj.getWorkstation()), obj.getCustomerID(), sysUserID, PDRowSupport.now());
		stmt.execute();
		return obj.getID();
	}

	@Override
	public void store(PreparedStatement stmt, SortingCabinetBox obj, long sysUserID) throws Exception {
		// The ID is bound last for STORE's where clause; the user is the sysUserID argument.
		BillingSql.bind(stmt, obj.getBoxNumber(), obj.getPosition(), obj.getQuantity(), obj.getRowNumber(), PDRowSupport.id(obj.getWorkstation()), obj.getCustomerID(), sysUserID, PDRowSupport.now(), obj.getID());
		// Zero rows updated means no box has this ID, raised as an SQLException with code 1403.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, SortingCabinetBox obj) throws Exception {
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			// A missing box raises the same 1403 exception.
			if (!rs.next())
				throw new SQLException("", "", 1403);
			readDataIntoObject(rs, obj, 1);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, SortingCabinetBox obj, int idx) throws SQLException {
		obj.setID(rs.getLong(idx++));
		obj.setBoxNumber(rs.getInt(idx++));
		obj.setPosition(rs.getInt(idx++));
		obj.setQuantity(rs.getInt(idx++));
		obj.setRowNumber(rs.getInt(idx++));
		obj.setWorkstation(PDRowSupport.ref(rs, idx++, Workstation::new));
		// getLong gives 0 for an empty CUSTOMER_ID.
		obj.setCustomerID(rs.getLong(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/** The box of the workstation that holds the customer's items, or null. */
	public SortingCabinetBox getSortingCabinetBox(long workstationID, long customerID) throws ServerArchipelException {
		// Only boxes in use qualify; with no order by, if several match, the first row the
		// database returns is taken.
		return BillingSql.first("select " + TABLE_FIELDS + " from SORTINGCABINETBOX where WORKSTATION_ID = ? and CUSTOMER_ID = ? and QUANTITY > 0", this::read,
				workstationID, customerID);
	}

	/** The box the item lies in, or null. */
	public SortingCabinetBox getSortingBoxForUriAndWs(long uniqueResidentialItemID) throws ServerArchipelException {
		// Matched by item only, whatever the workstation; the column list is built on alias B so
		// read can map it.
		return BillingSql.first("select " + getTableFields("B") + " from SORTINGCABINETBOX B join SORTINGCABINETBOXCONTENTS C"
				+ " on C.SORTINGCABINETBOX_ID = B.SORTINGCABINETBOX_ID where C.UNIQUERESIDENTIALITEM_ID = ?", this::read, uniqueResidentialItemID);
	}

	/**
	 * Whether the customer has no box at the workstation and the cabinet of the brand has no free
	 * box left (NUMBEROFBOXES of the workstation's serial device of that brand).
	 */
	public boolean areAllSCBInUse(long workstationID, long customerID, String brandType) throws ServerArchipelException {
		// A customer who already has a box in use is never blocked, whatever the fill level.
		if (getSortingCabinetBox(workstationID, customerID) != null) {
			return false;
		}
		// Capacity is the largest NUMBEROFBOXES among the workstation's serial devices of that
		// brand.
		long capacity = BillingSql.longValue("select max(SD.NUMBEROFBOXES) from COMPORTCONFIGURATION CC join SERIALDEVICE SD on SD.SERIALDEVICE_ID = CC.SERIALDEVICE_ID"
				+ " where CC.WORKSTATION_ID = ? and SD.BRANDTYPE = ?", workstationID, brandType);
		long used = BillingSql.longValue("select count(*) from SORTINGCABINETBOX where WORKSTATION_ID = ? and QUANTITY > 0", workstationID);
		// A capacity of 0 or less never blocks; with capacity 20, 20 boxes in use give true and 19
		// give false.
		return capacity > 0 && used >= capacity;
	}

	/** The numbers of the boxes in use at the workstation, ascending. */
	public ArrayList<Integer> loadAllBoxNumbers(long workstationID) throws ServerArchipelException {
		return BillingSql.list("select BOXNUMBER from SORTINGCABINETBOX where WORKSTATION_ID = ? and QUANTITY > 0 order by BOXNUMBER", rs -> rs.getInt(1), workstationID);
	}

	/** Takes the item out of its box; the box is freed when it becomes empty. */
	public void updateSortingCabinetBoxForUniqueResidentialItemID(long uniqueResidentialItemID) throws ServerArchipelException {
		// The box is looked up before the contents row is deleted, because the lookup joins on
		// that row; an item in no box changes nothing.
		SortingCabinetBox box = getSortingBoxForUriAndWs(uniqueResidentialItemID);
		if (box == null) {
			return;
		}
		BillingSql.update("delete from SORTINGCABINETBOXCONTENTS where UNIQUERESIDENTIALITEM_ID = ?", uniqueResidentialItemID);
		// The quantity is lowered from the value just read and kept from going below 0; going from
		// 1 to 0 frees the box for the queries above.
		BillingSql.update("update SORTINGCABINETBOX set QUANTITY = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SORTINGCABINETBOX_ID = ?",
				Math.max(0, box.getQuantity() - 1), getSysUserID(), PDRowSupport.now(), box.getID());
	}

	/**
	 * Row mapper for queries whose select list starts with the box's fields, reading from column
	 * 1.
	 */
	private SortingCabinetBox read(ResultSet rs) throws SQLException {
		SortingCabinetBox box = new SortingCabinetBox();
		readDataIntoObject(rs, box, 1);
		return box;
	}
}
