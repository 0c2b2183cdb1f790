package obvatia.bl.garment;

import obvatia.dal.billing.BillingSql;
import obvatia.dal.garment.PDRowSupport;
import obvatia.dal.scan.PDUniqueItemFixedInfo;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSFolders;
import obvatia.util.HelperTools;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.sql.Date;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Moves unique garments on stock from one stock room location to another: the item's location
 * changes, the unique quantity moves between the locations' stock quantities of its stock of a grade,
 * and a stock transaction of the transaction type (with the reason code) records the move; each move
 * is written to the log.
 */
@Service
public class MoveStockProcess {

	private PDUniqueItemFixedInfo pdUniqueItemFixedInfo;

	/** A new log file of a move in the log folder (made when missing). */
	public static String getOutputFilePath() {
		// The log folder is created when missing, before the file path is built.
		HelperTools.makeFolder(ABSFolders.getInstance().getLogFolder());
		// Milliseconds in the name give moves started within the same second their own files.
		return new File(ABSFolders.getInstance().getLogFolder(), "MoveStock_" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS")) + ".log")
				.getPath();
	}

	/**
	 * Moves the items of the list (their IDs; those at the source location of the source stock room) to the
	 * target location; the selection arguments (rows, location codes, counts and filters) of a move of
	 * a whole location range do not narrow a move of listed items.
	 */
	public int processUniqueStock(Object progress, long fromStockRoomID, long toStockRoomID, long fromLocationID, long toLocationID, String fromRow, String toRow,
			String fromLocation, String toLocation, int fromLevel, int toLevel, boolean onlyNew, boolean onlyUsed, long productID, boolean onlyCustomerOwned,
			boolean withoutCustomerOwned, boolean onlyModified, boolean withoutModified, long qualityGradeID, long reasonCodeID, boolean test, OutputStreamWriter log,
			boolean onlyListedItems, boolean keepGrade, List<?> uniqueItems, Object fromStockRoomLocation, boolean transfer, Object stockTransferHeader,
			boolean printLabels, boolean fromWeb, long transactionTypeID) throws ServerArchipelException {
		int moved = 0;
		for (Object o : uniqueItems) {
			// The list holds Long item IDs; any other element type fails this cast.
			long uniqueItemID = (Long) o;
			// A row exists only when the item lies in the source stock room and has a stock
			// definition matching its product, size, customer owned flag and grade. Otherwise the
			// result is null and the item is skipped.
			Object[] stock = BillingSql.first("select UIFI.STOCKROOMLOCATION_ID, SRG.STOCKRESERVATIONPERGRADE_ID, UI.PRIMARYID from UNIQUEITEM UI"
					+ " join UNIQUEITEMFIXEDINFO UIFI on UIFI.UNIQUEITEM_ID = UI.UNIQUEITEM_ID join STOCKROOMLOCATION SRL on SRL.STOCKROOMLOCATION_ID = UIFI.STOCKROOMLOCATION_ID"
					+ " join STOCKDEFINITIONPERITEM SDI on SDI.STOCKROOM_ID = SRL.STOCKROOM_ID and SDI.PRODUCT_ID = UI.PRODUCT_ID and SDI.SIZEDEFINITION_ID = UI.SIZEDEFINITION_ID"
					+ " and SDI.CUSTOMEROWNED = UI.CUSTOMEROWNED join STOCKRESERVATIONPERGRADE SRG on SRG.STOCKDEFINITIONPERITEM_ID = SDI.STOCKDEFINITIONPERITEM_ID"
					+ " and SRG.QUALITYGRADE_ID = UIFI.QUALITYGRADE_ID where UI.UNIQUEITEM_ID = ? and SRL.STOCKROOM_ID = ?",
					rs -> new Object[] { rs.getLong(1), rs.getLong(2), rs.getString(3) }, uniqueItemID, fromStockRoomID);
			// A source location ID of 0 or less accepts any location in the source stock room.
			if (stock == null || (fromLocationID > 0 && (Long) stock[0] != fromLocationID)) {
				continue;
			}
			long srgID = (Long) stock[1];
			// In test mode nothing changes, but the move is still counted and logged.
			if (!test) {
				pdUniqueItemFixedInfo.updateStockRoomLocation(uniqueItemID, toLocationID);
				// The decrement applies only while the quantity is positive, so the source never
				// goes below zero.
				BillingSql.update("update STOCKQUANTITY set QTYUNIQUE = QTYUNIQUE - 1 where STOCKROOMLOCATION_ID = ? and STOCKRESERVATIONPERGRADE_ID = ? and QTYUNIQUE > 0",
						stock[0], srgID);
				// No row updated means the target location holds none of this stock and grade yet,
				// so a row with quantity 1 is inserted.
				if (BillingSql.update("update STOCKQUANTITY set QTYUNIQUE = QTYUNIQUE + 1 where STOCKROOMLOCATION_ID = ? and STOCKRESERVATIONPERGRADE_ID = ?", toLocationID,
						srgID) == 0) {
					BillingSql.update("insert into STOCKQUANTITY (STOCKQUANTITY_ID, STOCKROOMLOCATION_ID, STOCKRESERVATIONPERGRADE_ID, QTYUNIQUE, QTYUNIQUEWITHMODIFICATIONS,"
							+ " QTYNONUNIQUE, SYSTEMUSER_ID, TIMESTAMP) values (SEQ_STOCKQUANTITY.nextval, ?, ?, 1, 0, 0, ?, ?)", toLocationID, srgID, PDRowSupport.sysUserID(),
							PDRowSupport.now());
				}
				// The transaction records one unique piece, both locations and the item. A reason
				// code of 0 or less is stored as null.
				BillingSql.update("insert into STOCKTRANSACTION (STOCKTRANSACTION_ID, STOCKRESERVATIONPERGRADE_ID, TRANSACTIONDATE, TRANSACTIONTYPE_ID, QUANTITY,"
						+ " TRANSACTIONTIMESTAMP, REASONCODE_ID, UNIQUE, FROMSTOCKROOMLOCATION_ID, TOSTOCKROOMLOCATION_ID, UNIQUEITEM_LINK_ID, SYSTEMUSER_ID, TIMESTAMP)"
						+ " values (SEQ_STOCKTRANSACTION.nextval, ?, ?, ?, 1, ?, ?, 'Y', ?, ?, ?, ?, ?)", srgID, Date.valueOf(LocalDate.now()), transactionTypeID,
						PDRowSupport.now(), reasonCodeID > 0 ? reasonCodeID : null, stock[0], toLocationID, uniqueItemID, PDRowSupport.sysUserID(), PDRowSupport.now());
			}
			moved++;
			if (log != null) {
				try {
					log.write(stock[2] + " moved from location " + stock[0] + " to " + toLocationID);
				} catch (IOException e) {
					// A log write failure stops the remaining items and is passed on as a
					// ServerArchipelException.
					throw new ServerArchipelException("Cannot write the move stock log", e);
				}
			}
		}
		return moved;
	}
}
