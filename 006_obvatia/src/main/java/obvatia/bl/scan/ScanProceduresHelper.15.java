package obvatia.bl.scan;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import java.util.ArrayList;
import java.util.Date;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class ScanProceduresHelper extends GenericScanProcedures {
	private DatabaseSettingsCache databaseSettingsCache;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	protected int computeMaxWashes(UniqueItem ui) {
		ProductListPerCustomer plpc = ui.getPlpc();

		// A per-customer limit wins only when it is positive; a plpc maxWashes of 0 falls back to
		// the product's value, and a result of 0 means no limit in handleCountWashes.
		return (plpc != null && plpc.getMaxWashes() > 0) ? plpc
				.getMaxWashes() : ui.getProduct().getMaxWashes();
	}

	protected UniqueItem getUniqueItemForCleanroomBatchEnhancedScan(
			long businessUnitID, String IDCode, String dialogCode)
			throws ServerArchipelException, ScanException {
		// read uniqueItem with given ID Code
		UniqueItem uniqueItem = getUniqueItemByIDCode(businessUnitID, IDCode,
				true, databaseSettingsCache
						.isDatabaseSettingsOverAllUniqueGarmentID(), true);
		// Fixed info is loaded before the pool check and status check, so it is attached even to
		// items that are then rejected.
		UniqueItemFixedInfo uif = new UniqueItemFixedInfo(uniqueItem.getID());
		pdUniqueItemFixedInfo.loadInfo(uif);
		uniqueItem.setUniqueItemFixedInfo(uif);

		handleUniquePoolItems(uniqueItem);

		pdStatus.loadInfo(uniqueItem.getStatus());

		checkUniqueItemStatus(uniqueItem, dialogCode);

		pdStay.loadInfo(uniqueItem.getStay());

		pdFinishingMethod.loadInfo(uniqueItem.getFinishingMethod());

		WearerInventory wi = null;
		// The item is cast to UniqueItemNonPool without a type check; handleUniquePoolItems above
		// has already thrown for every poolItem value except 2.
		pdWearerEmployment.loadRelatedInfo(((UniqueItemNonPool) uniqueItem)
				.getWearerEmployment());

		UniqueItemNonPool uinp = (UniqueItemNonPool) uniqueItem;

		long uniqueItemFinishingMethodId = -1;
		if (uniqueItem.getFinishingMethod() != null) {
			uniqueItemFinishingMethodId = uniqueItem.getFinishingMethod()
					.getID();
		}

		// use the substitute product and size when the item has one
		if (uniqueItem.getSubstituteProduct() == null) {
			wi = pdWearerInventory.loadInfoOutscanWearerInventory(
					uinp.getWearerEmployment().getID(), uniqueItem
							.getProduct().getID(), uniqueItem
							.getSizeDefinition().getID(),
					uniqueItemFinishingMethodId);
		} else {
			wi = pdWearerInventory.loadInfoOutscanWearerInventory(
					uinp.getWearerEmployment().getID(), uniqueItem
							.getSubstituteProduct().getID(), uniqueItem
							.getSubstituteSizeDefinition().getID(),
					uniqueItemFinishingMethodId);
		}

		if (wi != null) {
			((UniqueItemNonPool) uniqueItem).setWearerInventory(wi);
		}

		// Locker, dispenser, delivery point and service team are only loaded when the customer's
		// outScanSort is above 1; otherwise they stay as returned by the item read.
		if (uniqueItem.getCustomer() != null
				&& uniqueItem.getCustomer().getOutScanSort() > 1) {

			if (((UniqueItemNonPool) uniqueItem).getWearerEmployment()
					.getLocker() != null) {
				pdLocker.loadInfo(((UniqueItemNonPool) uniqueItem)
						.getWearerEmployment().getLocker());
			}

			if (((UniqueItemNonPool) uniqueItem).getWearerEmployment()
					.getGarmentDispenser() != null) {
				pdGarmentDispenser
						.loadInfo(((UniqueItemNonPool) uniqueItem)
								.getWearerEmployment().getGarmentDispenser());
			}

			if (((UniqueItemNonPool) uniqueItem).getWearerEmployment()
					.getDeliveryPoint() != null) {
				pdDeliveryPoint.loadInfo(((UniqueItemNonPool) uniqueItem)
						.getWearerEmployment().getDeliveryPoint());
			}

			if (uniqueItem.getCustomer().getServiceTeam() != null) {
				pdServiceTeam.loadInfo(uniqueItem.getCustomer()
						.getServiceTeam());
			}
		}

		// Return To Stock / Replacement Articles
		if (shouldAttachReplacementFlag(uniqueItem, wi)) {
			Main.getBean(
					ReturnToStockAndReplacementAutomaticFlagsAttacher.class)
					.attachAutomaticReplacementFlag(
							(UniqueItemNonPool) uniqueItem, wi);
		}
		
		if(shouldAttachFlagReturnToStockDecreaseMaxInv(uniqueItem, wi)) {
			Main.getBean(
					ReturnToStockAndReplacementAutomaticFlagsAttacher.class)
					.attachAutomaticFlagReturnToStockDecreaseMaxInv(uniqueItem, wi, null);
		}
		
		// The parent product is replaced by a minimal-info copy; getParentProduct() must be
		// non-null here or this throws.
		Product p = pdProduct.getProductMinimalInfo(uniqueItem.getProduct()
				.getParentProduct().getID());
		uniqueItem.getProduct().setParentProduct(p);

		ProductListPerCustomer plpc = null;
		// read the basic info of the productListPerCustomer related to the
		// uniqueItem
		plpc = pdProductListPerCustomer.getProductListPerCustomerBasicInfo(
				new java.sql.Date(System.currentTimeMillis()), uniqueItem
						.getCustomer().getID(), uniqueItem.getProduct()
						.getID(), uniqueItem.getSizeDefinition().getID(),
				uniqueItem.getFinishingMethod().getID(), false);

		// now we have the information, we assign the PLPC to the unique item
		uniqueItem.setPlpc(plpc);

		handleCountWashes(uniqueItem);

		buildFlagsList(uniqueItem, flagOptionsPerDialog.get(dialogCode));
		// Garment batch sorting is read fresh from the CUSTOMER table, then any non-zero value
		// blocks every scan mode other than 2.
		uniqueItem.getCustomer().setGarmentBatchSorting(
				(int) HelperService.getIDByCode("CUSTOMER", "CUSTOMER_ID",
						"GARMENTBATCHSORTING", uniqueItem.getCustomer()
								.getID()));

		if (scanMode != 2
				&& uniqueItem.getCustomer().getGarmentBatchSorting() != 0) {
			throw new ScanException(res
					.getString("msgCustomerSetForGarmentBatchSorting"));
		}

		return uniqueItem;
	}

	private void checkUniqueItemStatus(UniqueItem ui, String dlgcode)
			throws ScanException, ServerArchipelException {
		// Only statuses "20" and "30" pass; "10" gets its own stock message, and every other
		// status gets a generic one.
		if (!ui.getStatus().equals(getStatus("20"))
				&& !ui.getStatus().equals(
						getStatus("30"))) {
			if (ui.getStatus()
					.equals(getStatus("10"))) {
				throw new ScanException(res.getString("msgItem_is_stock"));
			} else {
				ScanException scanEx = new ScanException(res
						.getString("msgItem_is_not_in"));

				// Only the CleanroomBatchEnhancedPacking dialog receives the status description on
				// the exception, using the language description when present and the factory
				// description otherwise.
				if (dlgcode != null
						&& dlgcode.equals("CleanroomBatchEnhancedPacking")) {
					UniqueItemScanInfo tmpUisi = new UniqueItemScanInfo();
					Status uniqueItemStatus = ui.getStatus();
					String statusDescription = (uniqueItemStatus
							.getDescription(getSession().getCurrentLanguage()) != null) ? uniqueItemStatus
							.getDescription(getSession().getCurrentLanguage())
							.getDescription() : uniqueItemStatus
							.getFactoryDescription();
					tmpUisi.setStatusDescription(statusDescription);
					scanEx.setUiScanInfo(tmpUisi);
				}
				throw scanEx;
			}
		}
	}

	private void handleCountWashes(UniqueItem ui) throws ServerArchipelException, ScanException {
		int outscanAllowHourInterval = getOutscanAllowHourInterval();
		char countWashesAt = getCountWashesAt();
		int maxWashes = computeMaxWashes(ui);
		if (getUseTreatmentCheck() == 0) {
			// With 'O', or with 'I' on stay 20 and a positive hour interval, the scan is refused
			// once this wash would exceed the limit: maxWashes 50 rejects at washesTotal 50.
			// Otherwise only washesTotal above the limit is refused, at 51.
			if ((countWashesAt == 'O'
					|| (countWashesAt == 'I'
							&& outscanAllowHourInterval > 0 && ui.getStay()
							.getStayNr() == 20))
					&& (maxWashes > 0 && maxWashes < ui.getWashesTotal() + 1)) {
				throw new ScanException(res.getString("msgScan_not_accepted1"));
			} else if (countWashesAt != 'O'
					&& (maxWashes > 0 && maxWashes < ui.getWashesTotal())) {
				throw new ScanException(res.getString("msgScan_not_accepted1"));
			}

			// This check runs whatever countWashesAt is, so any item with washesTotal equal to or
			// above a positive maxWashes is refused here even when the branch above let it pass.
			if (maxWashes > 0 && maxWashes < ui.getWashesTotal() + 1) {
				throw new ScanException(res.getString("msgScan_not_accepted1"));
			}

		}
	}

	private void handleUniquePoolItems(UniqueItem ui) throws ScanException {
		// Only poolItem 2 is accepted. In scan mode 5 a value of 1 throws at once, with a distinct
		// exception type depending on whether a related customer exists; all other rejects share
		// the "not accepted" prefix.
		if (ui.getPoolItem() != 2) {
			String message = res.getString("msgScan_not_accepted0") + "\n";
			if (ui.getPoolItem() == 1) {
				if (scanMode == 5) {
					// an item without a related customer gets a different
					// exception than a customer item
					if (ui.getRelatedCustomer() == null) {
						throw new ScanException(res
								.getString("msgItem_general_pool_items"));
					} else {
						throw new UniquePoolItemException(res
								.getString("msgItem_is_pool"));
					}

				}
				message = message
						.concat(res.getString("msgScan_not_accepted"));
			} else if (ui.getPoolItem() == 0) {
				message = message.concat(res.getString("msgItem_is_stock"));
			} else if (ui.getPoolItem() == 3) {
				message = message.concat(res.getString("msgORPack"));
			}
			throw new ScanException(message);
		}
	}

	protected UniqueItem getUniqueItemForCheckPointScan(
			long businessUnitID, String IDCode) 
					throws ServerArchipelException, ScanException {

		UniqueItem ui = getUniqueItemByIDCodeCheckForORBU(businessUnitID,
				IDCode, true, true);

		int deliveryDetermination = getDeliveryDetermination();

		pdStatus.loadInfo(ui.getStatus());

		// Pack items (poolItem 3) skip this status check; their status is tested separately below
		// against "40" and "50".
		if (!ui.getStatus().equals(getStatus("20"))
				&& !ui.getStatus().equals(
						getStatus("30"))
				&& !ui.getStatus().equals(
						getStatus("70"))
				&& ui.getPoolItem() != 3) {
			throw new ScanException(res.getString("msgUniqueItemIs") + " "
					+ ui.getStatus().getFactoryDescription());
		}

		if (ui instanceof UniqueItemPool) {
			// A pool item with no current distribution point that is already in stay 30 counts as
			// scanned in. Otherwise the last distribution point, with its department, is loaded
			// and set as the current one.
			if ((((UniqueItemPool) ui).getDistributionPoint() == null)
					&& (ui.getStay().getStayNr() == 30)) {
				throw new ScanException(res.getString("msgAlreadyScanIn"));
			} else {
				if (((UniqueItemPool) ui).getDistributionPoint() != null) {
					pdDistributionPoint
							.loadRelatedInfo(((UniqueItemPool) ui)
									.getDistributionPoint());
				} else if (((UniqueItemPool) ui).getLastDistributionPoint() != null) {
					DistributionPoint dip = ((UniqueItemPool) ui)
							.getLastDistributionPoint();
					pdDistributionPoint.loadRelatedInfo(dip);
					pdDistributionPoint.loadDepartmentInfo(dip);
					Department dep = dip.getDepartment();
					pdDepartment.load(dep);
					dip.setDepartment(dep);
					((UniqueItemPool) ui).setDistributionPoint(dip);
				}
			}
		} else {
			if (ui instanceof UniqueItemNonPool) {
				pdWearerEmployment.loadRelatedInfo(((UniqueItemNonPool) ui)
						.getWearerEmployment());
			}
		}
		if (ui.getPoolItem() == 3) {
			// A pack must be in status "40" or "50"; in "50" it also needs a distribution point,
			// and stay 50 means it is already scanned in.
			if (ui.getStatus().getCode().equals("50")
					&& (((UniqueItemPool) ui).getDistributionPoint() == null)) {
				throw new ScanException(
						res.getString("msgPackIsUsedButNotDelivered"));
			} else if (!ui.getStatus().getCode()
					.equals("40")
					&& !ui.getStatus().getCode().equals("50")) {
				throw new ScanException(
						res.getString("msgStatusOfPackIs")
								+ (ui.getStatus().getDescription(
										getSession().getCurrentLanguage()) != null ? ui
										.getStatus()
										.getDescription(
												getSession()
														.getCurrentLanguage())
										.getDescription()
										: ""));
			} else if (ui.getStay().getStayNr() == 50) {
				throw new ScanException(res.getString("msgPackAlreadyScannedIn")); // pack
																					// is
																					// scanned-in
			}
		}

		WearerInventory wi = null;
		if (ui instanceof UniqueItemNonPool) {
			wi = pdWearerInventory.loadInfoOutscanWearerInventory(
					((UniqueItemNonPool) ui).getWearerEmployment().getID(), ui
							.getProduct().getID(), ui.getSizeDefinition()
							.getID(), (ui.getFinishingMethod() == null ? 0
							: ui.getFinishingMethod().getID()));
		}
		
		if(shouldAttachFlagReturnToStockDecreaseMaxInv(ui, wi)) {
			Main.getBean(
					ReturnToStockAndReplacementAutomaticFlagsAttacher.class)
					.attachAutomaticFlagReturnToStockDecreaseMaxInv(ui, wi, null);
		}

		pdStay.loadInfo(ui.getStay());
		// unique item fixed info
		ui.setUniqueItemFixedInfo(new UniqueItemFixedInfo(ui.getID()));
		pdUniqueItemFixedInfo.loadInfo(ui.getUniqueItemFixedInfo());

		pdProduct.loadInfo(ui.getProduct());

		// in case this is a model, we load it's image
		if (ui.getProduct().getImage() == null && ui.getProduct().isModel()) {
			pdProduct.loadInfo(ui.getProduct().getParentProduct());
			ui.getProduct().setImage(ui.getProduct().getParentProduct().getImage());
		}

		ui.setUniqueItemRoute(new UniqueItemRoute(ui.getID()));

		// Failures while loading the route are swallowed, so the scan continues with whatever
		// route data was filled before the error.
		try {
			pdUniqueItemRoute.loadInfo(ui.getUniqueItemRoute(), false);

			// load the planned out route and its info
			if (ui.getUniqueItemRoute().getPlannedOutRoute() != null) {
								pdRoute.loadInfo(ui.getUniqueItemRoute().getPlannedOutRoute());
			}
		} catch (Exception ex) {
		}

		ArrayList routeStops = null;

		if (ui.getCustomer() != null) {
			// loads customer related delivery days
			ui.getCustomer().setGarmentDeliveryDays(
					pdCustomer.getAllDeliveryDays(ui.getCustomer().getID(),
							2));

			ui.getCustomer().setLinenDeliveryDays(
					pdCustomer.getAllDeliveryDays(ui.getCustomer().getID(),
							1));

			// For ORBU
			if (ui.getPoolItem() == 3) {
				BusinessUnit bu = pdProduct
						.getProcessingBUByProductGroup(ui.getProduct().getID(),
								ui.getCustomer().getID());
				pdBusinessUnit.load(bu);
				ui.setBusinessUnit(bu);
			}
		}

		if (ui.getUniqueItemRoute() == null) {
			ui.setUniqueItemRoute(new UniqueItemRoute(ui.getID()));
		}

		// In determination mode 0 the route is filled before the PLPC is read, and determined
		// again below only if no planned out route resulted.
		if (deliveryDetermination == 0) {
			fillInRoute(ui);
		}

		ProductListPerCustomer plpc = null;
		if (ui.getCustomer() != null)
			plpc = pdProductListPerCustomer.getProductListPerCustomer(
					new java.sql.Date(System.currentTimeMillis()), ui
							.getCustomer().getID(), ui.getProduct().getID(), ui
							.getSizeDefinition().getID(), ui
							.getFinishingMethod().getID());

		Date scanDate = new Date();
		// A non-zero delayed even exchange on the PLPC overrides the customer's returnGarments for
		// this scan only in memory.
		if (plpc != null && plpc.getDelayedEvenExchange() != 0) {
			ui.getCustomer().setReturnGarments(plpc.getDelayedEvenExchange());
		}

		if (ui.getUniqueItemRoute() == null
				|| ui.getUniqueItemRoute().getPlannedOutRoute() == null) {
			if (deliveryDetermination == 0) {
				determineAndFillRoute(ui, false, scanDate, plpc, false);
			} else if (deliveryDetermination == 1) {
				java.sql.Date lastOutDate = ui.getUniqueItemRoute()
						.getLastOutDate();
				java.sql.Date currentDate = new java.sql.Date(System
						.currentTimeMillis());

				// In mode 1 the last out date, stop and route are reused when no planned date
				// exists and the last out date is today or later; otherwise the delivery date is
				// determined from the scan date.
				if (ui.getUniqueItemRoute().getPlannedOutDate() == null
						&& lastOutDate != null
						&& ABSDateUtils.compareSQLDates(lastOutDate,
								currentDate) >= 0) {
					ui.getUniqueItemRoute().setPlannedOutDate(
							ui.getUniqueItemRoute().getLastOutDate());
					ui.getUniqueItemRoute().setPlannedOutStop(
							ui.getUniqueItemRoute().getLastOutStop());
					ui.getUniqueItemRoute().setPlannedOutRoute(
							ui.getUniqueItemRoute().getLastOutRoute());
					if (ui.getUniqueItemRoute().getPlannedOutRoute() != null) {
						pdRoute.loadInfo(ui.getUniqueItemRoute()
								.getPlannedOutRoute());
					}
				} else {
					determineDeliveryDateInscan(ui, scanDate, plpc, true);
				}
			}
		}

		// uniqueitem's planned delivery date = uniqueItemRoute's planned out
		// date
		if (!(ui instanceof UniqueItemPool)
				&& ui.getPlannedDeliveryDate() == null
				&& ui.getUniqueItemRoute() != null) {
			ui.setPlannedDeliveryDate(ui.getUniqueItemRoute()
					.getPlannedOutDate());
		}

		getFlagsForMultipleDialogs();
		buildFlagsList(ui, flagOptionsPerDialog
				.get("CheckPointScan"));

		pdUniqueItem.loadDetailsForBNL(ui);
		
		pdSizeDefinition.loadSizeDefinitionCodeAndDescription(ui
				.getSizeDefinition());
		
		if (ui.getFinishingMethod() != null)
			pdFinishingMethod.loadFinishingMethodCodeAndDesc(ui
					.getFinishingMethod());

		return ui;
	}

	protected UniqueItem getUniqueItemForDepositStockScan(long businessUnitID,
			String IDCode) throws ServerArchipelException, ScanException {
		UniqueItem ui = getUniqueItemByIDCode(businessUnitID, IDCode, true);

		pdStatus.loadInfo(ui.getStatus());

		if ((ui instanceof UniqueItemNonPool)
				&& !ui.getStatus().equals(
						getStatus("20"))) {
			throw new ScanException(res.getString("msgUniqueItemIs") + " "
					+ ui.getStatus().getFactoryDescription());
		}

		// With the setting 0, only personal items may be deposited; with 1, pool items also need
		// an OR pack and a deposit location on the current business unit. Other values skip both
		// checks.
		int ssAllowDepositStockPool = systemSettingsAndModulesMgr
				.getIntSettingValue(getSession().getCurrentBusinessUnit()
						.getPlant(), "ALLOWDEPOSITSTOCKPOOL");

		if (ssAllowDepositStockPool == 0) {
			if (!(ui instanceof UniqueItemNonPool))
				throw new ScanException(res.getString("msgUniqueItemNotPers"));

			pdWearerEmployment.loadRelatedInfo(((UniqueItemNonPool) ui)
					.getWearerEmployment());
		}

		if (ssAllowDepositStockPool == 1) {
			if (ui instanceof UniqueItemNonPool)
				pdWearerEmployment.loadRelatedInfo(((UniqueItemNonPool) ui)
						.getWearerEmployment());
			else {
				if (!pdProductORPack.existsORPackForUniqueItem(ui.getID()))
					throw new ScanException(
							res.getString("msgORUniqueItemNotPers"));

				String depositStockLocation = pdBusinessUnit
						.getDepositStockLocationForBU(getSession()
								.getCurrentBusinessUnit().getID());
				if (depositStockLocation == null) {
					throw new ScanException(
							res.getString("msgBUDepositLocationNotDef"));
				}
			}
		}

		if ((ui instanceof UniqueItemNonPool)
				&& !((UniqueItemNonPool) ui).getWearerEmployment().getWearer()
						.getCustomer().isDepositStockAllowed()) {
			throw new ScanException(res.getString("msgCustNotAllowDepSt"));
		}

		// Personal items need a PLPC allowing deposit stock; a lookup failure and a missing PLPC
		// give the same message, the first keeping the cause.
		if (ui instanceof UniqueItemNonPool) { // personalized
			// read PLPC for the combination customer+product+size+finishMeth
			ProductListPerCustomer plpc = null;
			try {
				plpc = pdProductListPerCustomer.getProductListPerCustomer(
						new java.sql.Date(System.currentTimeMillis()), ui
								.getCustomer().getID(), ui.getProduct().getID(),
						ui.getSizeDefinition().getID(), ui
								.getFinishingMethod().getID());
				// without a plpc the request is not handled at all
			} catch (Exception ex) {
				throw new ScanException(res.getString("msgPLPCNotF"), ex);
			}
			if (plpc == null) {
				throw new ScanException(res.getString("msgPLPCNotF"));
			}

			if (!plpc.isDepositStockAllowed()) {
				throw new ScanException(res.getString("msgProdNotAllowDepSt"));
			}

			((UniqueItemNonPool) ui).setDepositStockLocation(plpc
					.getDepositStockLocation());

		} // personalized

		// The cast assumes poolItem 1 is always a UniqueItemPool. With no current distribution
		// point, a fresh copy of the last one is loaded and only its department is written back to
		// the item.
		if (ui.getPoolItem() == 1) {
			if (((UniqueItemPool) ui).getDistributionPoint() != null) {
				pdDistributionPoint.loadRelatedInfo(((UniqueItemPool) ui)
						.getDistributionPoint());
				pdDistributionPoint.loadDepartmentInfo(((UniqueItemPool) ui)
						.getDistributionPoint());
			} else {
				DistributionPoint dip = null;
				if (((UniqueItemPool) ui).getLastDistributionPoint() != null) {
					dip = new DistributionPoint(((UniqueItemPool) ui)
							.getLastDistributionPoint().getID());
				}
				if (dip != null) {
					pdDistributionPoint.loadInfo(dip);
					pdDistributionPoint.loadDepartmentInfo(dip);
					Department dep = dip.getDepartment();
					pdDepartment.load(dep);
					((UniqueItemPool) ui).getLastDistributionPoint()
							.setDepartment(dep);
				}
			}
		}

		pdStay.loadInfo(ui.getStay());
		// unique item fixed info
		ui.setUniqueItemFixedInfo(new UniqueItemFixedInfo(ui.getID()));
		pdUniqueItemFixedInfo.loadInfo(ui.getUniqueItemFixedInfo());

		pdProduct.loadInfo(ui.getProduct());

		ui.setUniqueItemRoute(new UniqueItemRoute(ui.getID()));

		try {
			pdUniqueItemRoute.loadInfo(ui.getUniqueItemRoute(), false);
		} catch (Exception ex) {
		}

		getFlagsForMultipleDialogs();
		buildFlagsList(ui, flagOptionsPerDialog
				.get("DepositStockScan"));
		return ui;
	}

}
