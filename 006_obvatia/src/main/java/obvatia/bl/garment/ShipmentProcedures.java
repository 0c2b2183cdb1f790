package obvatia.bl.garment;

import obvatia.bl.scan.UniqueORPack;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.garment.PDRowSupport;
import obvatia.dal.ors.PDUniqueORPack;
import obvatia.dto.garment.DTOShipmentListLineORPack;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Scanning garments onto shipment lists (SHIPMENTLIST with lines in SHIPMENTLISTLINE) sent from a
 * stock room or business unit to another business unit: garments issued for work order lines (the
 * line's issue history then refers to the shipment list line) and OR packs.
 */
@Service
public class ShipmentProcedures {

	private PDUniqueORPack pdUniqueORPack;

	/**
	 * Puts the garment (ID code) issued for a work order of the business unit, supplied by the stock
	 * room, on the shipment list in the transport unit; returns the lines of the list.
	 */
	public ArrayList<Long> scanWOForShipmentList(String idCode, long shipmentListID, long shipToBusinessUnitID, long supplyingStockRoomID, int transportUnitNo)
			throws ServerArchipelException {
		// The latest issue (highest ID) of the garment that is on no shipment list yet, for a work
		// order of the receiving business unit. A supplying stock room of 0 or less matches any
		// processing stock room, hence its ID is bound twice.
		Object[] issue = BillingSql.first("select IH.ISSUEHISTORY_ID, IH.WORKORDERLINE_ID from ISSUEHISTORY IH join UNIQUEITEM UI on UI.UNIQUEITEM_ID = IH.UNIQUEITEM_LINK_ID"
				+ " join WORKORDERLINE WOL on WOL.WORKORDERLINE_ID = IH.WORKORDERLINE_ID join WORKORDER WO on WO.WORKORDER_ID = WOL.WORKORDER_ID where UI.PRIMARYID = ?"
				+ " and WO.BUSINESSUNIT_ID = ? and (? <= 0 or WO.PROCESSINGSTOCKROOM_ID = ?) and IH.SHIPMENTLISTLINE_ID is null order by IH.ISSUEHISTORY_ID desc",
				rs -> new Object[] { rs.getLong(1), rs.getLong(2) }, idCode, shipToBusinessUnitID, supplyingStockRoomID, supplyingStockRoomID);
		if (issue == null) {
			throw new ServerArchipelException("No issued garment to ship for " + idCode);
		}
		// Lines are kept per work order line and transport unit, so garments for the same line in
		// one unit share a line.
		long lineID = lineFor(shipmentListID, "WORKORDERLINE_ID", (Long) issue[1], transportUnitNo);
		BillingSql.update("update ISSUEHISTORY set SHIPMENTLISTLINE_ID = ? where ISSUEHISTORY_ID = ?", lineID, issue[0]);
		// Returns all lines of the list, in ID order, not only the one just used.
		return BillingSql.list("select SHIPMENTLISTLINE_ID from SHIPMENTLISTLINE where SHIPMENTLIST_ID = ? order by SHIPMENTLISTLINE_ID", rs -> rs.getLong(1), shipmentListID);
	}

	/** Puts the OR pack (ID code) of a customer of the business unit on the shipment list; returns its line. */
	public long scanORPackForAddToShipmentList(String idCode, long shipmentListID, long shipToBusinessUnitID, long shipByBusinessUnitID, int transportUnitNo)
			throws ServerArchipelException {
		long packID = packID(idCode);
		// A pack may be on only one unreceived line, on any list. Once received it can be shipped
		// again.
		if (BillingSql.exists("select 1 from SHIPMENTLISTLINE where UNIQUEITEM_ID = ? and RECEIVED = 'N'", packID)) {
			throw new ServerArchipelException("The pack " + idCode + " is on a shipment list already");
		}
		return lineFor(shipmentListID, "UNIQUEITEM_ID", packID, transportUnitNo);
	}

	/** Marks the OR pack (ID code) received from the list of the shipping business unit; false when it is not on the list. */
	public boolean scanORPackForReceiveShipmentList(String idCode, long shipmentListID, long shipByBusinessUnitID) throws ServerArchipelException {
		// The exists check allows only a list shipped by the given business unit. Zero rows
		// updated gives false; a code that is not an OR pack throws in packID.
		return BillingSql.update("update SHIPMENTLISTLINE set RECEIVED = 'Y', SYSTEMUSER_ID = ?, TIMESTAMP = ? where SHIPMENTLIST_ID = ? and UNIQUEITEM_ID = ?"
				+ " and exists (select 1 from SHIPMENTLIST SL where SL.SHIPMENTLIST_ID = ? and SL.SHIPBYBUSINESSUNIT_ID = ?)", PDRowSupport.sysUserID(), PDRowSupport.now(),
				shipmentListID, packID(idCode), shipmentListID, shipByBusinessUnitID) > 0;
	}

	/** Takes the garment off the shipment list line; the line goes when no garment is left on it. */
	public void deleteItemFromShipmentList(long issueHistoryID, long shipmentListLineID) throws ServerArchipelException {
		// The issue is unlinked only when it is on this very line. The line is deleted only when
		// no issue refers to it any more.
		BillingSql.update("update ISSUEHISTORY set SHIPMENTLISTLINE_ID = null where ISSUEHISTORY_ID = ? and SHIPMENTLISTLINE_ID = ?", issueHistoryID, shipmentListLineID);
		BillingSql.update("delete from SHIPMENTLISTLINE where SHIPMENTLISTLINE_ID = ? and not exists (select 1 from ISSUEHISTORY where SHIPMENTLISTLINE_ID = ?)",
				shipmentListLineID, shipmentListLineID);
	}

	/** Takes the OR pack off its shipment list (shown to the user as list and transport unit number). */
	public void deleteItemFromShipmentListOR(DTOShipmentListLineORPack line, String shipmentListNoAndTransportUnitNo) throws ServerArchipelException {
		// Received lines are kept.
		BillingSql.update("delete from SHIPMENTLISTLINE where SHIPMENTLISTLINE_ID = ? and RECEIVED = 'N'", line.getShipmentListLineID());
	}

	/** Takes the OR packs off their shipment lists. */
	public void cancelItemFromShipmentListOR(List<DTOShipmentListLineORPack> lines) throws ServerArchipelException {
		for (DTOShipmentListLineORPack line : lines) {
			// Each line is deleted on its own; received ones stay.
			deleteItemFromShipmentListOR(line, null);
		}
	}

	/** The OR pack of the ID code for a deposit quick scan. */
	public UniqueORPack getUniqueORPackForDepositQuickScan(String idCode) throws ServerArchipelException {
		// Throws when the ID code is no OR pack.
		UniqueORPack pack = new UniqueORPack(packID(idCode));
		pdUniqueORPack.loadInfo(pack);
		return pack;
	}

	private long packID(String idCode) throws ServerArchipelException {
		Long id = BillingSql.first("select UOP.UNIQUEITEM_ID from UNIQUEORPACK UOP join UNIQUEITEM UI on UI.UNIQUEITEM_ID = UOP.UNIQUEITEM_ID where UI.PRIMARYID = ?",
				rs -> rs.getLong(1), idCode);
		if (id == null) {
			throw new ServerArchipelException("No OR pack " + idCode);
		}
		return id;
	}

	/** The line of the list for the work order line or pack in the transport unit, made when missing. */
	private long lineFor(long shipmentListID, String column, long value, int transportUnitNo) throws ServerArchipelException {
		// The column is one of the two fixed names this class passes.
		Long id = BillingSql.first("select SHIPMENTLISTLINE_ID from SHIPMENTLISTLINE where SHIPMENTLIST_ID = ? and " + column + " = ? and TRANSPORTUNITNO = ?",
				rs -> rs.getLong(1), shipmentListID, value, transportUnitNo);
		if (id != null) {
			return id;
		}
		// The new line starts with the delivery note not generated and not received.
		long newID = BillingSql.longValue("select SEQ_SHIPMENTLISTLINE.nextval from DUAL");
		BillingSql.update("insert into SHIPMENTLISTLINE (SHIPMENTLISTLINE_ID, SHIPMENTLIST_ID, " + column + ", TRANSPORTUNITNO, DNGENERATED, RECEIVED, SYSTEMUSER_ID, TIMESTAMP)"
				+ " values (?, ?, ?, ?, 'N', 'N', ?, ?)", newID, shipmentListID, value, transportUnitNo, PDRowSupport.sysUserID(), PDRowSupport.now());
		return newID;
	}
}
