package obvatia.bl.scan;
import obvatia.bl.GenericManager;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.AppServerCache;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsTransactional;
import obvatia.dal.garment.PDStandardLocationPerProduct;
import obvatia.dal.garment.PDStockRoom;
import obvatia.dal.garment.PDWearerInventory;
import obvatia.dal.garment.PDWorkOrder;
import obvatia.dal.garment.PDWorkOrderLine;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.dal.scan.PDRaggedItem;
import obvatia.dal.scan.PDScan;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.dal.scan.PDUniqueItemFlag;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.util.ABSResourceBundle;
import obvatia.util.SelectionCriteria;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class ScanMgr extends GenericManager implements IScanMgr
{
	private PDUniqueItem pdUniqueItem;
	private PDRaggedItem pdRaggedItem;
	private PDWearerInventory pdWearerInventory;
	private PDScan pdScan;
	private PDUniqueItemFlag pdUniqueItemFlag;
	private PDWorkOrder pdWorkOrder;
	private PDWorkOrderLine pdWorkOrderLine;
	private PDStockRoom pdStockRoom;
	private PDStandardLocationPerProduct pdStandardLocationPerProduct;
	private PDBusinessUnit pdBusinessUnit;

	private UniqueItemLoadService uniqueItemLoadService;
	private AppServerCache appServerCache;

	private DatabaseSettingsCache databaseSettingsCache;

	/**
	 * Finds the item for a push-order receipt and fills its receive info from the order. Returns
	 * null only when an ID was found but the item could not be loaded; throws msgIDCodeNotFound
	 * when no ID matches.
	 */
	public UniqueItem getUniqueItemForReceivePushOrder(String IDCode, long managingBU, long targetStockroom,
			long workOrderID, boolean overflow) throws ServerArchipelException
	{
		long itemID = -1;
		// With IDs unique over the whole database, a single lookup on the current BU decides the
		// result. A miss here skips the per-BU search entirely and goes straight to
		// msgIDCodeNotFound.
		if (databaseSettingsCache.isDatabaseSettingsOverAllUniqueGarmentID())
		{
			itemID = pdUniqueItem.getUniqueItemID(IDCode, false, false, true, true, getSession().getCurrentBusinessUnit().getID(),
					false, true);
			if (itemID > 0)
			{
				WorkOrder wo = scanService.checkPushOrder(itemID, workOrderID);
				UniqueItem ui = uniqueItemLoadService.getUniqueItem(itemID);
				if (ui != null)
				{
					// load info from Order specification
					pdUniqueItem.loadInfoReceiveFromPushOrder(ui, managingBU, workOrderID, targetStockroom, overflow, false);
					ui.setStockDeliveryWorkOrder(wo);
				}
				return ui;
			}

		}
		else
		{

			// search first on receiving BU
			itemID = pdUniqueItem.getUniqueItemID(IDCode, true, false, true, true,
					getSession().getCurrentBusinessUnit().getID(), false, false);
			// search the idcode also on the managing BU specified on the PO
			long anotherItemID = -1;
			// The second lookup is done only when the managing BU is set and differs from the
			// current one. Otherwise anotherItemID stays -1, and the duplicate check and the
			// managing-BU fallback below never fire.
			if ( (managingBU > 0) && (managingBU != getSession().getCurrentBusinessUnit().getID()))
			{
				anotherItemID = pdUniqueItem.getUniqueItemID(IDCode, true, false, true, true, managingBU, false, false);
			}
			if (itemID > 0)
			{
				// issue msg duplicated ID
				if ( (managingBU > 0) && (managingBU != getSession().getCurrentBusinessUnit().getID()) && (anotherItemID > 0))
				{
					BusinessUnit bu = pdBusinessUnit.getBusinessUnitCodeAndDesc(managingBU);
					if (bu != null)
					{
						String msg = getResourceBundle().getString("msgDuplicateIDPushOrder1") + " " + bu.getDescription() + ". "
								+ getResourceBundle().getString("msgDuplicateIDPushOrder2");
						throw new ServerArchipelException(msg, msg);
					}
				}
				// When a managing BU was given, an item found on the receiving BU falls through to
				// msgIDCodeNotFound, unless the block above has already thrown. Only a negative
				// managingBU goes on to the stockroom-specific lookup.
				if ( (managingBU < 0))
				{
					long uniqueItemID = -1;
					try
					{
						// If this lookup throws SQLException, uniqueItemID stays -1, so nothing is
						// returned here and the code falls through to msgIDCodeNotFound.
						uniqueItemID = pdUniqueItem.getUniqueItemForReceivePushOrder(IDCode, targetStockroom);
					}
					catch (SQLException e)
					{
						ExceptionHandlerServer.handle(e);
					}
					try
					{
						// IDs are compared with > -1 here, so an ID of 0 counts as found, while
						// the earlier lookups need > 0.
						if (uniqueItemID > -1)
						{
							WorkOrder wo = scanService.checkPushOrder(uniqueItemID, workOrderID);
							UniqueItem ui = uniqueItemLoadService.getUniqueItem(uniqueItemID);
							if (ui != null)
							{
								// load info from Order specification
								pdUniqueItem.loadInfoReceiveFromPushOrder(ui, managingBU, workOrderID, targetStockroom,
										overflow, null);
								ui.setStockDeliveryWorkOrder(wo);
							}
							return ui;
						}
					}
					catch (Exception e)
					{
						ExceptionHandlerServer.handle(e);
					}
				}
			}
			else
			{
				// When nothing was found on the receiving BU, the item found on the managing BU
				// wins before the accepted-order lookup is tried. Unlike the other branches,
				// checkPushOrder runs here only for a positive workOrderID, and its result is not
				// stored on the item.
				if (anotherItemID > 0)
				{
					if (workOrderID > 0)
						scanService.checkPushOrder(anotherItemID, workOrderID);
					UniqueItem ui = uniqueItemLoadService.getUniqueItem(anotherItemID);
					// load info from Order specification
					if (ui != null)
						pdUniqueItem.loadInfoReceiveFromPushOrder(ui, managingBU, workOrderID, targetStockroom, overflow,
								null);
					return ui;
				}
				long uniqueItemID = -1;
				try
				{
					uniqueItemID = pdUniqueItem.getUniqueItemForReceivePushOrderAccepted(IDCode, targetStockroom);
				}
				catch (SQLException e)
				{
					ExceptionHandlerServer.handle(e);
				}
				if (uniqueItemID > -1)
				{
					UniqueItem ui = uniqueItemLoadService.getUniqueItem(uniqueItemID);
					// load info from Order specification
					if (ui != null)
						pdUniqueItem.loadInfoReceiveFromPushOrder(ui, managingBU, workOrderID, targetStockroom,
								overflow, null);
					return ui;
				}
			}
		}
		throw new ServerArchipelException(getResourceBundle().getString("msgIDCodeNotFound"),
				getResourceBundle().getString("msgIDCodeNotFound"));
	}

	/**
	 * Returns null when the ID code matches no ragged item.
	 */
	public PersistentObject getRagItem(String idCodeStr) throws ServerArchipelException
	{
		long itemID = -1;
		RaggedItem raggedItem = null;
		itemID = pdRaggedItem.getUniqueItemID(idCodeStr);
		if (itemID != -1)
		{
			raggedItem = new RaggedItem(itemID);
			pdRaggedItem.load(raggedItem);
		}
		return raggedItem;
	}

	/**
	 * Validates an item for a move within a stockroom against the target stock definition: BU,
	 * status, product and size ranges, grade type, customer relation and ownership, standard
	 * location, and current location. The first failure throws a ScanException with a localised
	 * message.
	 */
	@AbsTransactional(throwToCaller = ScanException.class)
	public PersistentObject getUniqueItemForMoveStockWithinStockRoom(String idCodeStr, long fromStockRoomID,
			long fromStockRoomLocationID, String fromStockRoomLocationRowCode, String fromStockRoomLocationLocationCode,
			long toStockRoomID, long toStockRoomLocationID, String minProductCode, String maxProductCode,
			String minSizeCode, String maxSizeCode, int stockGradeType, boolean stockCustomerRelated,
			boolean stockCustomerOwned, long stockRelatedCustomerID, boolean overflowLocation, boolean changeGrade,
			QualityGrade qualityGrade) throws ServerArchipelException, ScanException
	{
		long itemID = -1;
		UniqueItem uniqueItem = null;
		ABSResourceBundle res5 = ABSResourceBundle.getBundle("MoveStockWithinStockroomForm_Res", new Locale(getSession()
				.getCurrentLanguage()
				.getCode().toLowerCase(), Locale.getDefault().getCountry()));
		itemID = pdUniqueItem.getUniqueItemID(idCodeStr, false, false, true, true);
		if (itemID != -1)
			uniqueItem = pdUniqueItem.getInfoForMoveStockWithinStockRoom(itemID, fromStockRoomID);
		if (uniqueItem == null)
			throw new ScanException(res5.getString("ID_Code") + " " + idCodeStr + " "
					+ res5.getString("msghas_not_been_found_"));
		// The target stockroom must be serviced by the item's BU; this overload checks
		// toStockRoomID, while the check-in overload checks fromStockRoomID.
		if (!pdStockRoom.isBUServicingStockroom(toStockRoomID, uniqueItem.getBusinessUnit().getID()))
			throw new ScanException(res5.getString("msgWrongBU") + " " + res5.getString("msgNotAccepted"));
		// Every stock-range check below runs only for an item whose status type is "UI" with code
		// "10"; any other status is refused with msgWrongStock before any range is looked at.
		if ( (uniqueItem.getStatus().getStatusType().equals("UI")) && (uniqueItem.getStatus().getCode().equals("10")))
		{
			// A range bound is applied only when both min and max are given. Codes are compared as
			// strings, so "10" sorts before "9".
			if ( (minProductCode != null) && (maxProductCode != null))
				if ( (uniqueItem.getProduct().getCode().compareTo(minProductCode) < 0)
						|| (uniqueItem.getProduct().getCode().compareTo(maxProductCode) > 0))
					throw new ScanException(res5.getString("msgWrongProduct") + " " + res5.getString("msgNotAccepted"));
			if ( (minSizeCode != null) && (maxSizeCode != null))
				if ( (uniqueItem.getSizeDefinition().getCode().compareTo(minSizeCode) < 0)
						|| (uniqueItem.getSizeDefinition().getCode().compareTo(maxSizeCode) > 0))
					throw new ScanException(res5.getString("msgWrongSize") + " " + res5.getString("msgNotAccepted"));
			if ( (stockGradeType == 1) && (!uniqueItem.getUniqueItemFixedInfo().getQualityGrade().isNewGarment()))
				throw new ScanException(res5.getString("msgNotNewUniqueItem") + " " + res5.getString("msgNotAccepted"));
			if ( (stockGradeType == 2) && (uniqueItem.getUniqueItemFixedInfo().getQualityGrade().isNewGarment()))
				throw new ScanException(res5.getString("msgNewUniqueItem") + " " + res5.getString("msgNotAccepted"));
			// Grade types 2 and 3 both reject defect items among used garments; type 1 needs a new
			// garment, type 4 needs a defect item.
			if ( ( (stockGradeType == 2) || (stockGradeType == 3))
					&& (!uniqueItem.getUniqueItemFixedInfo().getQualityGrade().isNewGarment()))
				if (uniqueItem.getUniqueItemFixedInfo().getQualityGrade().isDefectItem())
					throw new ScanException(res5.getString("msgDefectUniqueItem") + " " + res5.getString("msgNotAccepted"));
			if ( (stockGradeType == 4) && (!uniqueItem.getUniqueItemFixedInfo().getQualityGrade().isDefectItem()))
				throw new ScanException(res5.getString("msgNotDefectUniqueItem") + " " + res5.getString("msgNotAccepted"));
			if ( (!stockCustomerRelated) && ( (uniqueItem.isCustomerOwned()) || (uniqueItem.getRelatedCustomer() != null)))
				throw new ScanException(res5.getString("msgRelatedToCustomer") + " " + res5.getString("msgNotAccepted"));
			if ( (stockCustomerRelated) && (uniqueItem.getRelatedCustomer() == null))
				throw new ScanException(res5.getString("msgNotRelatedToCustomer") + " " + res5.getString("msgNotAccepted"));
			// A stockRelatedCustomerID of 0 or less accepts any related customer.
			if ( (stockCustomerRelated) && (stockRelatedCustomerID > 0) && (uniqueItem.getRelatedCustomer() != null)
					&& (uniqueItem.getRelatedCustomer().getID() != stockRelatedCustomerID))
				throw new ScanException(res5.getString("msgRelatedToAnotherCustomer") + " " + res5.getString("msgNotAccepted"));
			if ( (stockCustomerOwned) && (!uniqueItem.isCustomerOwned()))
				throw new ScanException(res5.getString("msgNotOwnedByCustomer") + " " + res5.getString("msgNotAccepted"));
			if ( (!stockCustomerOwned) && (uniqueItem.isCustomerOwned()))
				throw new ScanException(res5.getString("msgOwnedByCustomer") + " " + res5.getString("msgNotAccepted"));
			if ( (!overflowLocation))
			{
				// When a grade change is requested, the location is validated against the new
				// grade instead of the item's current one.
				boolean b = pdStandardLocationPerProduct.isLocationDefinedAsStandardAndActive(toStockRoomLocationID,
						stockCustomerRelated, stockRelatedCustomerID, stockCustomerOwned, false, uniqueItem,
						( (changeGrade) && (qualityGrade != null) ? qualityGrade : null));
				if (!b)
					throw new ScanException(res5.getString("msgWrongLocation") + " " + res5.getString("msgNotAccepted"));
			}
			// Items without a stockroom location skip both location checks.
			if ( (uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation() != null)
					&& (uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation().getStockRoom().getID() != fromStockRoomID))
				throw new ScanException(res5.getString("msgWrongStockRoom") + " " + res5.getString("msgNotAccepted"));
			if ( (uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation() != null)
					&& (uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation().getID() != fromStockRoomLocationID))
				throw new ScanException(res5.getString("msgDifferentUILocation") + "<"
						+ uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation().getRowCode() + "> , <"
						+ uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation().getLocationCode() + ">, "
						+ res5.getString("msgDifferentUILocation2") + "<" + fromStockRoomLocationRowCode + "> , <"
						+ fromStockRoomLocationLocationCode + "> " + res5.getString("msgNotAccepted"));
		}
		else
			throw new ScanException(res5.getString("msgWrongStock") + " " + res5.getString("msgNotAccepted"));
		return uniqueItem;
	}

	/**
	 * Variant used for check-in. When calledFromCheckInMonitor is true, srg must be non-null, and
	 * the item must match its product, size and quality grade.
	 */
	@AbsTransactional(throwToCaller = ScanException.class)
	public PersistentObject getUniqueItemForMoveStockWithinStockRoom(String idCodeStr, long fromStockRoomID,
			long fromStockRoomLocationID, String fromStockRoomLocationRowCode, String fromStockRoomLocationLocationCode,
			boolean calledFromCheckInMonitor, StockReservationPerGrade srg) throws ServerArchipelException, ScanException
	{
		long itemID = -1;
		UniqueItem uniqueItem = null;
		ABSResourceBundle res5 = ABSResourceBundle.getBundle("MoveStockWithinStockroomForm_Res", new Locale(getSession()
				.getCurrentLanguage()
				.getCode().toLowerCase(), Locale.getDefault().getCountry()));
		itemID = pdUniqueItem.getUniqueItemID(idCodeStr, false, false, true, true);
		if (itemID != -1)
			uniqueItem = pdUniqueItem.getInfoForMoveStockWithinStockRoom(itemID, fromStockRoomID);
		if (uniqueItem == null)
			throw new ScanException(res5.getString("ID_Code") + " " + idCodeStr + " "
					+ res5.getString("msghas_not_been_found_"));
		if (!pdStockRoom.isBUServicingStockroom(fromStockRoomID, uniqueItem.getBusinessUnit().getID()))
			throw new ScanException(res5.getString("msgWrongBU") + " " + res5.getString("msgNotAccepted"));
		if ( (uniqueItem.getStatus().getStatusType().equals("UI")) && (uniqueItem.getStatus().getCode().equals("10")))
		{
			if ( (uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation() != null)
					&& (uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation().getStockRoom().getID() != fromStockRoomID))
				throw new ScanException(res5.getString("msgWrongStockRoom") + " " + res5.getString("msgNotAccepted"));
			if (calledFromCheckInMonitor)
			{
				if ( (uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation() != null)
						&& (uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation().getLocationType().getID() != 13))
					throw new ScanException(res5.getString("msgNotCheckInLocation") + " "
							+ res5.getString("msgNotAccepted"));
				if ( (uniqueItem.getProduct().getID() != srg.getStockDefinitionPerItem().getProduct().getID()))
					throw new ScanException(res5.getString("msgCheckInProduct") + " " + res5.getString("msgNotAccepted"));
				if ( (uniqueItem.getSizeDefinition().getID() != srg.getStockDefinitionPerItem().getSizeDefinition().getID()))
					throw new ScanException(res5.getString("msgCheckInProductSize") + " "
							+ res5.getString("msgNotAccepted"));

				if ( (uniqueItem.getUniqueItemFixedInfo().getQualityGrade().getID() != srg.getQualityGrade().getID()))
					throw new ScanException(res5.getString("msgCheckInQualityGrade") + " "
							+ res5.getString("msgNotAccepted"));
			}
			// An item with no last delivery note (number 0 or less) is refused with
			// msgNotHaveDefaultLocation.
			if (uniqueItem.getLastDeliveryNoteNumber() <= 0)
				throw new ScanException(res5.getString("ID_Code") + " " + idCodeStr + " "
						+ res5.getString("msgNotHaveDefaultLocation"));

			if ( (uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation() != null)
					&& (uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation().getID() != fromStockRoomLocationID))
				throw new ScanException(res5.getString("msgDifferentUILocation") + "<"
						+ uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation().getRowCode() + "> , <"
						+ uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation().getLocationCode() + ">, "
						+ res5.getString("msgDifferentUILocation2") + "<" + fromStockRoomLocationRowCode + "> , <"
						+ fromStockRoomLocationLocationCode + "> " + res5.getString("msgNotAccepted"));

		}
		else
			throw new ScanException(res5.getString("msgWrongStock") + " " + res5.getString("msgNotAccepted"));
		return uniqueItem;
	}

	/**
	 * The finishing method on unique items is updated only when bUpdateUI is set. The open work
	 * order lines are updated whenever the method changes, even if bUpdateUI is false.
	 */
	@AbsTransactional(doCommit = true)
	public void updateFinishingMethodForWearerInv(long wearerEmplID, long wearerInvID, long productID, long sizeID,
			long newsizeID, long finishingMethodID, long newFinishingMethodID, long flagID, long reasonCodeId,
			boolean bUpdateUI) throws ServerArchipelException
	{

		if (bUpdateUI)
		{
			pdUniqueItem.updateFinishingMethodForWearerInv(wearerEmplID, wearerInvID, productID, sizeID, newsizeID,
					newFinishingMethodID, flagID, reasonCodeId);
		}
		if (newFinishingMethodID != finishingMethodID)
		{
			// get all the work order lines that have work to do original finishingmethod
			// update the finishing method of these work order lines with the new
			// finishingmethod
			ArrayList workorderlines = pdWearerInventory.getAllNotCompletedWorkOrderLinesForWearerInventory(wearerEmplID,
					productID, sizeID, finishingMethodID);
			if (!workorderlines.isEmpty())
			{
				Iterator it = workorderlines.iterator();
				while (it.hasNext())
				{
					long id = ( (Long) it.next()).longValue();
					pdWorkOrderLine.updateColumn("WORKORDERLINE", "FINISHINGMETHOD_ID", id,
							Long.valueOf(newFinishingMethodID), 2);
				}
			}
		}
	}

	public long getUniqueItemID(String idCodeStr) throws ServerArchipelException
	{
		return pdUniqueItem.getUniqueItemID(idCodeStr);
	}

	public long getUniqueItemID(String idCodeStr, boolean checkOnBU) throws ServerArchipelException
	{
		return pdUniqueItem.getUniqueItemID(idCodeStr, checkOnBU);
	}

	public ArrayList getScans(SelectionCriteria sc) throws ServerArchipelException
	{
		return pdScan.getCollection(sc);
	}

	/**
	 * The sequence argument is not passed on to MakeUniqueProcedure.
	 */
	@AbsTransactional(doCommit = true)
	public PersistentObject makeUnique(CallbackObject pl, Customer customer, String idCode, boolean customerOwned,
			boolean customerRelated, NonUniqueItem nonuniqueitem, String sequence) throws ServerArchipelException
	{
		return Main.getBean(MakeUniqueProcedure.class).makeUnique(pl, customer, idCode, customerOwned, customerRelated,
				nonuniqueitem);
	}

	public List<UniqueItemFlag> getAllUniqueItemFlags(long uniqueItemID, boolean justActive)
			throws ServerArchipelException
	{
		return pdUniqueItemFlag.loadAll(uniqueItemID, justActive);
	}

	/**
	 * Stores the item's flags and, if asked, cancels the replacement work order and clears the
	 * planned delivery date.
	 */
	@AbsTransactional(doCommit = true)
	public void storeAllUniqueItemFlags(long uniqueItemID, List flags, boolean removeWorkOrder, boolean clearDeliveryDate)
			throws ServerArchipelException
	{
		boolean shouldDeleteReplacementAutomaticFlag = false;
		// The replacement flag is detected before storeAll runs, because only the incoming list
		// still carries the 'D' marker for flags being deleted.
		if (removeWorkOrder)
		{
			Flag autoReplacementFlag = appServerCache.getAutoFlag(4);
			Iterator it = flags.iterator();
			while (it.hasNext())
			{
				UniqueItemFlag crtFlag = (UniqueItemFlag) it.next();
				if ( (crtFlag.getDbFlag() == 'D') && (crtFlag.equals(autoReplacementFlag)))
					shouldDeleteReplacementAutomaticFlag = true;
			}
		}
		pdUniqueItemFlag.storeAll(uniqueItemID, flags);
		if (shouldDeleteReplacementAutomaticFlag)
		{
			// clear workOrder for replacement
			long workOrderLineID = pdUniqueItem.clearReplacementWorkOrder(uniqueItemID);
			if (workOrderLineID != -1)
			{
				long workOrderID = HelperService.getIDByCode("WORKORDERLINE", "WORKORDERLINE_ID", "WORKORDER_ID",
						Long.valueOf(workOrderLineID));
				pdWorkOrder.updateWorkOrderStatusToCancel(workOrderID);
			}
		}
		if (clearDeliveryDate)
		{
			pdUniqueItem.clearPlannedDeliveryDate(uniqueItemID);
		}
	}
}
