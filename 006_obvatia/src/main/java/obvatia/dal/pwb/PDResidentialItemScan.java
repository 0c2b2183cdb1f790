/*
 * Persists residential item scans in RESIDENTIALITEMSCAN and runs the queries that book these
 * scans on client delivery note lines and report on them. The PersistenceDelegate statements built
 * in the constructor are filled by create, store and loadInfo, and every full-row read goes
 * through readDataIntoObject, so the column order must match in all of them. Scans start out with
 * no delivery note line, are linked to a line and note number later, and can be unlinked again
 * when an item's line goes away. Out-scans are the rows whose transaction type is OUTSCAN.
 */
package obvatia.dal.pwb;

import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.Stay;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.pwb.Batch;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientDeliveryNoteLine;
import obvatia.bl.pwb.DepartmentRoom;
import obvatia.bl.pwb.ResidentialItemScan;
import obvatia.bl.pwb.UniqueResidentialItem;
import obvatia.bl.scan.TransactionType;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.garment.PDRowSupport;
import obvatia.dto.pwb.DTOResidentialItemScan;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * The scans of residential items (RESIDENTIALITEMSCAN) with what the item was at that moment.
 */
@Repository
public class PDResidentialItemScan extends PersistenceDelegate<ResidentialItemScan> {

	public PDResidentialItemScan() {
		// Column order here is the binding order of create and the reading order of
		// readDataIntoObject: 25 columns, ID first, then SYSTEMUSER_ID and TIMESTAMP last.
		TABLE_FIELDS = "RESIDENTIALITEMSCAN_ID, BATCH_ID, CLIENT_LINK_ID, CLIENTDELIVERYNOTELINE_ID, DEPARTMENTROOM_ID, EMPLOYEENUMBER, PRODUCT_LINK_ID, ROUTE_ID, SCANSTATION, SCANTIMESTAMP, STAY_ID, UNIQUERESIDENTIALITEM_LINK_ID, BUSINESSUNIT_ID, CUSTOMER_LINK_ID, DAYNO, FINISHINGMETHOD_ID, PRIMARYID, SIZEDEFINITION_LINK_ID, STATUS_ID, TRANSACTIONTYPE_ID, WEEK, YEAR, CLIENTDELIVERYNOTENUMBER, SYSTEMUSER_ID, TIMESTAMP";
		// The 25 in getParams must equal the column count of TABLE_FIELDS; adding a column means
		// changing this count, both bind calls and readDataIntoObject together.
		CREATE = "insert into RESIDENTIALITEMSCAN (" + TABLE_FIELDS + ") values (" + getParams(25) + ")";
		LOAD = "select " + TABLE_FIELDS + " from RESIDENTIALITEMSCAN where RESIDENTIALITEMSCAN_ID = ?";
		STORE = "update RESIDENTIALITEMSCAN set BATCH_ID = ?, CLIENT_LINK_ID = ?, CLIENTDELIVERYNOTELINE_ID = ?, DEPARTMENTROOM_ID = ?, EMPLOYEENUMBER = ?, PRODUCT_LINK_ID = ?, ROUTE_ID = ?, SCANSTATION = ?, SCANTIMESTAMP = ?, STAY_ID = ?, UNIQUERESIDENTIALITEM_LINK_ID = ?, BUSINESSUNIT_ID = ?, CUSTOMER_LINK_ID = ?, DAYNO = ?, FINISHINGMETHOD_ID = ?, PRIMARYID = ?, SIZEDEFINITION_LINK_ID = ?, STATUS_ID = ?, TRANSACTIONTYPE_ID = ?, WEEK = ?, YEAR = ?, CLIENTDELIVERYNOTENUMBER = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where RESIDENTIALITEMSCAN_ID = ?";
		REMOVE = "delete from RESIDENTIALITEMSCAN where RESIDENTIALITEMSCAN_ID = ?";
		TABLENAME = "RESIDENTIALITEMSCAN";
	}

	@Override
	public long create(PreparedStatement stmt, ResidentialItemScan obj, long sysUserID) throws Exception {
		// The new ID is set on the object before the insert, so the returned value and the
		// object's ID are the same number.
		obj.setID(getTableNextID(Transaction.getConnection(), "RESIDENTIALITEMSCAN"));
		// The row's user is the sysUserID argument, not the object's own system user, and the
		// stamp comes from PDRowSupport.now() at write time.
		BillingSql.bind(stmt, obj.getID(), PDRowSupport.id(obj.getBatch()), PDRowSupport.id(obj.getClient()), PDRowSupport.id(obj.getClientDeliveryNoteLine()), PDRowSupport.id(obj.getDepartmentRoom()), obj.getEmployeeNumber(), PDRowSupport.id(obj.getProduct()), PDRowSupport.id(obj.getRoute()), obj.getScanStation(), obj.getScanTimestamp(), PDRowSupport.id(obj.getStay()), PDRowSupport.id(obj.getUniqueResidentialItem()), PDRowSupport.id(obj.getBusinessUnit()), PDRowSupport.id(obj.getCustomer()), obj.getDayNo(), PDRowSupport.id(obj.getFinishingMethod()), obj.getPrimaryID(), PDRowSupport.id(obj.getSizeDefinition()), PDRowSupport.id(obj.getStatus()), PDRowSupport.id(obj.getTransactionType()), obj.getWeek(), obj.getYear(), obj.getClientDeliveryNoteNumber(), sysUserID, PDRowSupport.now());
		stmt.execute();
		return obj.getID();
	}

	@Override
	public void store(PreparedStatement stmt, ResidentialItemScan obj, long sysUserID) throws Exception {
		// Same values as create minus the leading ID, which is bound last to fill the where clause
		// of STORE.
		BillingSql.bind(stmt, PDRowSupport.id(obj.getBatch()), PDRowSupport.id(obj.getClient()), PDRowSupport.id(obj.getClientDeliveryNoteLine()), PDRowSupport.id(obj.getDepartmentRoom()), obj.getEmployeeNumber(), PDRowSupport.id(obj.getProduct()), PDRowSupport.id(obj.getRoute()), obj.getScanStation(), obj.getScanTimestamp(), PDRowSupport.id(obj.getStay()), PDRowSupport.id(obj.getUniqueResidentialItem()), PDRowSupport.id(obj.getBusinessUnit()), PDRowSupport.id(obj.getCustomer()), obj.getDayNo(), PDRowSupport.id(obj.getFinishingMethod()), obj.getPrimaryID(), PDRowSupport.id(obj.getSizeDefinition()), PDRowSupport.id(obj.getStatus()), PDRowSupport.id(obj.getTransactionType()), obj.getWeek(), obj.getYear(), obj.getClientDeliveryNoteNumber(), sysUserID, PDRowSupport.now(), obj.getID());
		// Zero rows updated means no row has this ID; an SQLException with error code 1403 is
		// thrown so the caller sees the missing row.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ResidentialItemScan obj) throws Exception {
		// LOAD has a single placeholder, the scan's ID.
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			// A missing row raises the same 1403 exception as store, instead of leaving the object
			// half filled.
			if (!rs.next())
				throw new SQLException("", "", 1403);
			readDataIntoObject(rs, obj, 1);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, ResidentialItemScan obj, int idx) throws SQLException {
		// Columns are read from idx onward in TABLE_FIELDS order; starting at 1, the 25 reads end
		// with idx at 26, which is returned as the next unread column.
		obj.setID(rs.getLong(idx++));
		obj.setBatch(PDRowSupport.ref(rs, idx++, Batch::new));
		obj.setClient(PDRowSupport.ref(rs, idx++, Client::new));
		obj.setClientDeliveryNoteLine(PDRowSupport.ref(rs, idx++, ClientDeliveryNoteLine::new));
		obj.setDepartmentRoom(PDRowSupport.ref(rs, idx++, DepartmentRoom::new));
		// getLong and getInt give 0 for SQL NULL, so an empty EMPLOYEENUMBER, DAYNO, WEEK or YEAR
		// reads back as 0.
		obj.setEmployeeNumber(rs.getLong(idx++));
		obj.setProduct(PDRowSupport.ref(rs, idx++, Product::new));
		obj.setRoute(PDRowSupport.ref(rs, idx++, Route::new));
		obj.setScanStation(rs.getString(idx++));
		obj.setScanTimestamp(rs.getTimestamp(idx++));
		obj.setStay(PDRowSupport.ref(rs, idx++, Stay::new));
		obj.setUniqueResidentialItem(PDRowSupport.ref(rs, idx++, UniqueResidentialItem::new));
		obj.setBusinessUnit(PDRowSupport.ref(rs, idx++, BusinessUnit::new));
		obj.setCustomer(PDRowSupport.ref(rs, idx++, Customer::new));
		obj.setDayNo(rs.getInt(idx++));
		obj.setFinishingMethod(PDRowSupport.ref(rs, idx++, FinishingMethod::new));
		obj.setPrimaryID(rs.getString(idx++));
		obj.setSizeDefinition(PDRowSupport.ref(rs, idx++, SizeDefinition::new));
		obj.setStatus(PDRowSupport.ref(rs, idx++, Status::new));
		obj.setTransactionType(PDRowSupport.ref(rs, idx++, TransactionType::new));
		obj.setWeek(rs.getInt(idx++));
		obj.setYear(rs.getInt(idx++));
		// The note number goes through the same helper as the references, with Long::valueOf as
		// the constructor, rather than through getLong.
		obj.setClientDeliveryNoteNumber(PDRowSupport.ref(rs, idx++, Long::valueOf));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/** Transaction type of an out-scan. */
	public static final long OUTSCAN = 6;

	/** Whether the item was out-scanned on a note of the batch. */
	public boolean isUIAlreadyOutScannedInBatch(long batchID, long uniqueResidentialItemID) throws ServerArchipelException {
		// Only rows of transaction type OUTSCAN count, so in-scans of the same item in the batch
		// do not make this true.
		return BillingSql.exists("select 1 from RESIDENTIALITEMSCAN where BATCH_ID = ? and UNIQUERESIDENTIALITEM_LINK_ID = ? and TRANSACTIONTYPE_ID = ?",
				batchID, uniqueResidentialItemID, OUTSCAN);
	}

	/** The client's scans at the business unit that are on no delivery note line yet (special scans). */
	public List<ResidentialItemScan> getSpecialResidentialScansForClientBU(long businessUnitID, long clientID) throws ServerArchipelException {
		// A null CLIENTDELIVERYNOTELINE_ID is what marks a scan as not yet booked; the oldest scan
		// comes first.
		return BillingSql.list("select " + TABLE_FIELDS + " from RESIDENTIALITEMSCAN where BUSINESSUNIT_ID = ? and CLIENT_LINK_ID = ? and CLIENTDELIVERYNOTELINE_ID is null"
				+ " order by SCANTIMESTAMP", this::read, businessUnitID, clientID);
	}

	public void linkResidentialItemScanTOClientDeliveryNoteLine(long clientDeliveryNoteLineID, long noteNumber, long residentialItemScanID) throws ServerArchipelException {
		// Line ID and note number are written in one statement, so a booked scan always carries
		// both.
		BillingSql.update("update RESIDENTIALITEMSCAN set CLIENTDELIVERYNOTELINE_ID = ?, CLIENTDELIVERYNOTENUMBER = ? where RESIDENTIALITEMSCAN_ID = ?",
				clientDeliveryNoteLineID, noteNumber, residentialItemScanID);
	}

	/** Moves the item's scans booked on the line off it (the line is removed). */
	public void updateResidentialItemScanClientDeliveryNoteLine(long clientDeliveryNoteLineID, long uniqueResidentialItemID) throws ServerArchipelException {
		// Clears both booking columns, but only for the given item's scans on the line; other
		// items' scans on that line stay booked.
		BillingSql.update("update RESIDENTIALITEMSCAN set CLIENTDELIVERYNOTELINE_ID = null, CLIENTDELIVERYNOTENUMBER = null where CLIENTDELIVERYNOTELINE_ID = ?"
				+ " and UNIQUERESIDENTIALITEM_LINK_ID = ?", clientDeliveryNoteLineID, uniqueResidentialItemID);
	}

	/** Books the scan on the line of the extra box's note. */
	public void updateForExtraBox(long residentialItemScanID, long noteNumber, long clientDeliveryNoteLineID) throws ServerArchipelException {
		// Delegates with the arguments reordered from (scan, note, line) to the (line, note, scan)
		// order of linkResidentialItemScanTOClientDeliveryNoteLine.
		linkResidentialItemScanTOClientDeliveryNoteLine(clientDeliveryNoteLineID, noteNumber, residentialItemScanID);
	}

	public Timestamp getLastResidentialItemScanDate(long uniqueResidentialItemID) throws ServerArchipelException {
		// max over no rows yields SQL NULL and getTimestamp returns null for it, so an item never
		// scanned gives null.
		return BillingSql.first("select max(SCANTIMESTAMP) from RESIDENTIALITEMSCAN where UNIQUERESIDENTIALITEM_LINK_ID = ?", rs -> rs.getTimestamp(1), uniqueResidentialItemID);
	}

	/** The latest scan of the item (only its ID), to book a repair or rewash on; null when it has none. */
	public ResidentialItemScan getLastResidentialItemScanForRepair(long uniqueResidentialItemID) throws ServerArchipelException {
		// The returned scan holds only the ID and is not loaded; "latest" means the highest ID,
		// not the newest SCANTIMESTAMP.
		long id = getLastResidentialItemScanID(uniqueResidentialItemID);
		return id > 0 ? new ResidentialItemScan(id) : null;
	}

	/** @return the latest scan of the item, -1 when it has none */
	public long getLastResidentialItemScanID(long uniqueResidentialItemID) throws ServerArchipelException {
		long id = BillingSql.longValue("select max(RESIDENTIALITEMSCAN_ID) from RESIDENTIALITEMSCAN where UNIQUERESIDENTIALITEM_LINK_ID = ?", uniqueResidentialItemID);
		// Any result that is not positive, including 0, is reported as -1.
		return id > 0 ? id : -1;
	}

	/** @return the scan at the business unit of the item with the primary ID at the time, -1 when none */
	public long getResidentialItemScanDate(long businessUnitID, String primaryID, Timestamp scanTimestamp) throws ServerArchipelException {
		// The timestamp must match exactly; when several scans match, max returns the highest ID,
		// and a non-positive result becomes -1.
		long id = BillingSql.longValue("select max(RESIDENTIALITEMSCAN_ID) from RESIDENTIALITEMSCAN where BUSINESSUNIT_ID = ? and PRIMARYID = ? and SCANTIMESTAMP = ?",
				businessUnitID, primaryID, scanTimestamp);
		return id > 0 ? id : -1;
	}

	/** The codes of the scan stations that out-scanned items on the note. */
	public ArrayList<String> getOutscanWorkstationsCodes(long clientDeliveryNoteID) throws ServerArchipelException {
		// The inner join drops scans with no note line, and distinct with order by 1 gives each
		// station code once, sorted.
		return BillingSql.list("select distinct RIS.SCANSTATION from RESIDENTIALITEMSCAN RIS join CLIENTDELIVERYNOTELINE CDNL on CDNL.CLIENTDELIVERYNOTELINE_ID = RIS.CLIENTDELIVERYNOTELINE_ID"
				+ " where CDNL.CLIENTDELIVERINOTE_ID = ? and RIS.TRANSACTIONTYPE_ID = ? order by 1", rs -> rs.getString(1), clientDeliveryNoteID, OUTSCAN);
	}

	/** The scans of the item, newest first, with the descriptions of the language. */
	public ArrayList<DTOResidentialItemScan> getScansForUniqueItem(long uniqueResidentialItemID, long languageID) throws ServerArchipelException {
		// The language ID is inserted into the sub-select text as a string; the two sub-selects
		// become columns 4 and 5, read by position below, so the select order must not change.
		return BillingSql.list("select RIS.RESIDENTIALITEMSCAN_ID, RIS.SCANTIMESTAMP, RIS.SCANSTATION, " + getCFsDescriptionSubSelect("RIS.TRANSACTIONTYPE_ID", "TRANSACTIONTYPE",
				String.valueOf(languageID)) + ", " + getCFsDescriptionSubSelect("RIS.STAY_ID", "STAY", String.valueOf(languageID))
				+ ", RIS.CLIENTDELIVERYNOTENUMBER from RESIDENTIALITEMSCAN RIS where RIS.UNIQUERESIDENTIALITEM_LINK_ID = ? order by RIS.SCANTIMESTAMP desc", rs -> {
					DTOResidentialItemScan dto = new DTOResidentialItemScan();
					dto.setId(rs.getLong(1));
					dto.setScanTimestamp(rs.getTimestamp(2));
					dto.setScanStation(rs.getString(3));
					dto.setTransactionType(rs.getString(4));
					dto.setStay(rs.getString(5));
					// A scan booked on no note has a NULL number, which getLong turns into 0.
					dto.setClientDeliveryNoteNumber(rs.getLong(6));
					return dto;
				}, uniqueResidentialItemID);
	}

	/** The scans of the client the criteria select, newest first. */
	public List<ResidentialItemScan> getResidentialItemScansForClient(SelectionCriteria sc, long clientID) throws ServerArchipelException {
		// Without criteria no extra filter is added and all of the client's scans are returned.
		String where = sc == null ? null : getSQLWhere(sc);
		List<ResidentialItemScan> result = new ArrayList<>();
		Connection con = Transaction.getConnection();
		try (PreparedStatement stmt = con.prepareStatement("select " + TABLE_FIELDS + " from RESIDENTIALITEMSCAN where CLIENT_LINK_ID = ?"
				+ (where == null ? "" : " and " + where) + " order by SCANTIMESTAMP desc")) {
			// The client ID takes placeholder 1, which is why the criteria's variables are bound
			// from position 2.
			stmt.setLong(1, clientID);
			if (where != null)
				doBindVariables(2, stmt, sc);
			try (ResultSet rs = stmt.executeQuery()) {
				while (rs.next()) {
					result.add(read(rs));
				}
			}
		} catch (Exception e) {
			// Failures in preparing, binding or reading go to the handler; only if it returns does
			// the method go on and return the list as filled so far.
			ExceptionHandlerServer.handle(e);
		}
		return result;
	}

	/**
	 * Creates the in-scans of the plant's residential items delivered to clients without scanning
	 * (through the database's residential package).
	 */
	public void processCreateResidentialInscan(PlantProcess plantProcess) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		// JDBC escape syntax for a stored procedure call with one parameter, the ID of the
		// process's plant.
		try (CallableStatement stmt = con.prepareCall("{call PACK_RESIDENTIAL.CREATERESIDENTIALINSCAN(?)}")) {
			stmt.setLong(1, plantProcess.getPlant().getID());
			stmt.execute();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
	}

	/**
	 * Row mapper for the queries that select TABLE_FIELDS first, so reading starts at column 1.
	 */
	private ResidentialItemScan read(ResultSet rs) throws SQLException {
		ResidentialItemScan scan = new ResidentialItemScan();
		readDataIntoObject(rs, scan, 1);
		return scan;
	}
}
