package obvatia.bl.scan;

import obvatia.bl.garment.Flag;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.session.AppServerCache;
import obvatia.dal.scan.PDUniqueItemFlag;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Puts the automatic flags on a garment scanned while its wearer inventory line still has to
 * give garments back: the automatic replacement flag (automatic flag 2) when the line's work
 * order replaces them, the automatic return to stock flag (automatic flag 16) when the maximum
 * of the line is decreased. A line gets no more flagged garments than it still has to give back
 * (garments carrying the manual flag of the same kind count too).
 */
@Service
public class ReturnToStockAndReplacementAutomaticFlagsAttacher {

	/** Automatic flag types. */
	private static final int AUTO_FLAG_AUTOMATIC_REPLACEMENT = 2;
	/**
	 * These are the manual flags of the same kind as 2 and 16. They count with them against the
	 * quantity a line still has to give back.
	 */
	private static final int AUTO_FLAG_REPLACEMENT = 4;
	private static final int AUTO_FLAG_RETURN_TO_STOCK = 7;
	private static final int AUTO_FLAG_AUTOMATIC_RETURN_TO_STOCK = 16;

	private PDUniqueItemFlag pdUniqueItemFlag;
	private AppServerCache appServerCache;

	/**
	 * Flags the garment for replacement, from today.
	 */
	public void attachAutomaticReplacementFlag(UniqueItemNonPool uniqueItem, WearerInventory wearerInventory) throws ServerArchipelException {
		// This is limited by the quantity still to give back for the decrease of the maximum. A
		// null start date means today.
		attach(uniqueItem, wearerInventory, AUTO_FLAG_AUTOMATIC_REPLACEMENT, AUTO_FLAG_REPLACEMENT, wearerInventory.getQtyToBeReturnedDecreaseMax(), null);
	}

	/**
	 * Flags the garment to be returned to stock for the decrease of the maximum of its line (of
	 * the free of charge garments for a free extra garment).
	 *
	 * @param flagStartDate the start of the flag; today when null
	 */
	public void attachAutomaticFlagReturnToStockDecreaseMaxInv(UniqueItem uniqueItem, WearerInventory wearerInventory, Date flagStartDate)
			throws ServerArchipelException {
		// Only non-pool garments can be free extra; for them the quantity of free-of-charge
		// garments applies.
		boolean freeExtra = uniqueItem instanceof UniqueItemNonPool && ((UniqueItemNonPool) uniqueItem).isFreeExtraGarment();
		int toReturn = freeExtra ? wearerInventory.getQtyToBeReturnedDecreaseFree() : wearerInventory.getQtyToBeReturnedDecreaseMax();
		attach(uniqueItem, wearerInventory, AUTO_FLAG_AUTOMATIC_RETURN_TO_STOCK, AUTO_FLAG_RETURN_TO_STOCK, toReturn, flagStartDate);
	}

	private void attach(UniqueItem uniqueItem, WearerInventory wearerInventory, int autoFlagType, int manualFlagType, int toReturn, Date flagStartDate)
			throws ServerArchipelException {
		Flag flag = appServerCache.getAutoFlag(autoFlagType);
		// When no automatic flag is configured or nothing is left to give back, nothing is
		// attached.
		if (flag == null || toReturn <= 0) {
			return;
		}
		List<Long> sameKind = new ArrayList<>();
		sameKind.add(flag.getID());
		// The manual flag is optional; without it only the automatic flag counts.
		Flag manual = appServerCache.getAutoFlag(manualFlagType);
		if (manual != null) {
			sameKind.add(manual.getID());
		}
		// With 3 to give back and 2 garments flagged, this one becomes the third. With 3 already
		// flagged, nothing is added.
		if (pdUniqueItemFlag.countItemsOfWearerInventoryWithFlags(wearerInventory.getID(), sameKind) >= toReturn) {
			return;
		}
		UniqueItemFlag uniqueItemFlag = new UniqueItemFlag(flag, flagStartDate != null ? flagStartDate : Date.valueOf(LocalDate.now()), null);
		try {
			pdUniqueItemFlag.createUniqueItemFlag(uniqueItem.getID(), uniqueItemFlag);
		} catch (SQLException e) {
			throw new ServerArchipelException(e.getMessage(), e);
		}
		// The flag is also added to the in-memory list, so the caller sees it without reloading.
		if (uniqueItem.getAllUniqueItemFlags() == null) {
			uniqueItem.setAllUniqueItemFlags(new ArrayList());
		}
		uniqueItem.getAllUniqueItemFlags().add(uniqueItemFlag);
	}
}
