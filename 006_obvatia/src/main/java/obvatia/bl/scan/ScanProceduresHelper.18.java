package obvatia.bl.scan;
import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.TransportArticle;
import obvatia.bl.garment.Stay;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.InternalBUActivities;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives every injection or container lookup its own instance rather than one
 * shared helper.
 */
@Service
@Scope("prototype")
public class ScanProceduresHelper extends GenericScanProcedures {

	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * Same as the full overload with no route controls, substitute mode off and -1 for
	 * distribution point, cleanroom batch and delivery load.
	 */
	public UniqueItemScanInfo getUniqueItemInfoForScan(String IDCode, int scanType, long pickListID, long customerID) throws ServerArchipelException, ScanException {
		return getUniqueItemInfoForScan(IDCode, scanType, pickListID, customerID, null);
	}

	public UniqueItemScanInfo getUniqueItemInfoForScan(String IDCode, int scanType, long pickListID, long customerID, ArrayList routeControls) throws ServerArchipelException, ScanException
	{
		// Defaults substitute mode to false and the three IDs to -1.
		return getUniqueItemInfoForScan(IDCode, scanType, pickListID, customerID, routeControls, false, -1L, -1L, -1L);
	}

	public UniqueItemScanInfo getUniqueItemInfoForScan(String idCode, int scanType, long pickListID, long customerID, ArrayList routeControls, boolean isSubstituteMode, long distributionPointID, long cleanRoomBatchId, long deliveryLoadID)
			throws ServerArchipelException, ScanException {
		// Scan types that always get internal and invoice business unit resolution; for these, a
		// missing lookup result leaves the fields unset rather than falling back to the current
		// business unit.
		List<Integer> checkInternalBusinessunit = new ArrayList<>(Arrays.asList(1, 2, 3, 4, 6, 5));
		try {
			UniqueItem ui = null;

			// Pool-out scans (11, 45, 46) resolve through the pool-out lookup for the given
			// customer and register the item with addUI.
			if (scanType == 11 || scanType == 45 || scanType == 46) {
				ui = getUniqueItemForPoolOutScan(getSession().getCurrentBusinessUnit().getID(), idCode, null, customerID);
				addUI(ui);
			} else if (scanType == 39 || scanType == 50) {
				// Types 39 and 50 are the only ones that pass route controls and substitute mode;
				// distribution point, batch and delivery load are forced to -1.
				ui = getUniqueItemForScan(idCode, getSession().getCurrentBusinessUnit().getID(), scanType, pickListID, routeControls, isSubstituteMode, -1L, -1L, -1L);
			} else if (scanType == 52) {
				ui = getUniqueItemForCleanroomBatchPoolOutScan(getSession().getCurrentBusinessUnit().getID(), idCode, null);
				addUI(ui);
			}else {
				// All other types pass distribution point, cleanroom batch and delivery load but
				// no route controls.
				ui = getUniqueItemForScan(idCode, getSession().getCurrentBusinessUnit().getID(), scanType, pickListID, null, false, distributionPointID, cleanRoomBatchId, deliveryLoadID);
			}

			UniqueItemScanInfo uisi = new UniqueItemScanInfo();

			if (scanType == 3) {
				fromUniqueItemToRepairScanInfo(ui, uisi);
			} else if (scanType == 4) {
				fromUniqueItemToRewashScanInfo(ui, uisi);
			} else if (scanType == 6) {
				fromUniqueItemToCheckPointScanInfo(ui, uisi);
			} else if (scanType == 17) {
				fromUniqueItemToUniqueBundleScanInfo(ui, uisi);
			} else if (scanType == 18) {
				fromUniqueItemToDepositStockScanInfo(ui, uisi);
			} else if (scanType == 24) {
				// The early returns for 24, 28-30, 32, 33 and 40 skip business unit resolution,
				// residual values, weights and stay info.
				fromUniqueItemToPickingScanInfo(idCode, ui, uisi);
				return uisi;
			} else if (scanType == 25) {
				fromUnqiueItemToTreatmentScanInfo(idCode, ui, uisi);
			} else if (scanType == 26) {
				fromUnqiueItemToAssignChipScanInfo(idCode, ui, uisi);
			} else if (scanType == 28 || scanType == 29 || scanType == 32
					|| scanType == 30) {
				fromUniqueItemToAssembleORPackScanInfo(idCode, ui, uisi, scanType);
				return uisi;
			} else if (scanType == 33) {
				fromUniqueItemToItemForIssueBagContentsInfo(idCode, ui, uisi);
				return uisi;
			} else if (scanType == 40) {
				fromUniqueItemToScanInfoForFullLoad(ui, uisi);
				return uisi;
			}else if (scanType == 49) {
				uisi.setOutRouteDate(pdUniqueORPack.getORAssemblyDate(ui.getID()));
				uisi.setId(ui.getID());
			} else if (scanType == 55) {
				fromUniqueItemToTemporaryAssignPoolGarments(ui, uisi);
			} else {
				if ( ui.getUniqueItemFixedInfo()!=null && ui.getUniqueItemFixedInfo().getReasonCode() != null ) {
					// load the reason code so its description is available
					pdReasonCode.loadInfo(ui.getUniqueItemFixedInfo().getReasonCode());
				}
				// The flag is true only for scan types 2 and 22.
				fromUniqueItemToScanInfo(ui, uisi, (scanType == 2 || scanType == 22));
			}

			// && binds tighter than ||: resolution runs for the listed types, for type 11 when the
			// pool value is not 3 and pack contents are not allowed, or for type 22 when the batch
			// job is used.
			if (checkInternalBusinessunit.contains(scanType)
					|| ((scanType == 11 && uisi.getPoolItemValue() != 3 && !uisi.isProductORPackContentsAllowed()))
					|| (useBatchJob && scanType == 22)) {
				BusinessUnit intBU = null;
				BusinessUnit invBU = null;
				List<BusinessUnit> buList = null;

				// A general pool item without a related customer gets a three-element list:
				// processing, internal, then invoice business unit.
				if (uisi.getPoolItemValue() == 1 && ui.getRelatedCustomer() == null) {
					buList = pdCustomerActivities.getAllBUForGeneralPoolItem(customerID, uisi.getProductID(),
							uisi.getBusinessUnitID());
					if (buList != null) {
						BusinessUnit procBu = buList.get(0);
						// The processing business unit from the list replaces the item's business
						// unit ID before later lookups use it.
						uisi.setBusinessUnitID(procBu.getID());
						uisi.setProcessingBUCode(procBu.getCode());
						uisi.setProcessingBUDescription(procBu.getDescription());
						intBU = buList.get(1);
						invBU = buList.get(2);
					}
				} else {
					// This lookup returns a two-element list: internal, then invoice business
					// unit.
					buList = pdCustomerActivities.getInternalAndInvBUForProduct(uisi.getCustomerID(),
							uisi.getProductID(), uisi.getBusinessUnitID());
					if (buList != null) {
						intBU = buList.get(0);
						invBU = buList.get(1);
					}
					// With multiple internal business units allowed, the current business unit
					// must be among those allowed for the product's activity; otherwise the scan
					// is rejected with the processing unit's code and description in the message.
					if (shouldCheckForMultipleIBU(uisi)) {
						uisi.setAllowMultipleInternalBU(true);
						long activityID = pdActivity.getActivityDefined(uisi.getProductID(), -1L);
						List<InternalBUActivities> list = pdInternalBUActivities.getAllInternalBUActivitiesForActivityAndBU(activityID, uisi.getBusinessUnitID());
						boolean isCurrentBuInAllowedList = list.stream().anyMatch(bu -> bu.getInternalProcessingBU().getID() == getSession().getCurrentBusinessUnit().getID());
						if (!isCurrentBuInAllowedList) {
							String pattern = res.getString("msgCannotProcessScanForBU");
							MessageFormat messageFormat = new MessageFormat("");
							messageFormat.applyPattern(pattern);
							BusinessUnit processingBU = pdBusinessUnit.getBusinessUnitCodeAndDesc(uisi.getBusinessUnitID());
							String errorMessage = messageFormat.format(new String[]{processingBU.getCode(), processingBU.getDescription()});

							throw new InvalidBUScanException(errorMessage);
						}

						// Overrides the looked-up internal business unit with the current one once
						// it has passed the check above.
						intBU = getSession().getCurrentBusinessUnit();
					}
				}
				if (intBU != null) {
					uisi.setInternalBUID(intBU.getID());
					uisi.setInternalBUCode(intBU.getCode());
					uisi.setInternalBUDescription(intBU.getDescription());
				} else if (!checkInternalBusinessunit.contains(scanType)) {
					uisi.setInternalBUID(getSession().getCurrentBusinessUnit().getID());
					uisi.setInternalBUCode(getSession().getCurrentBusinessUnit().getCode());
					uisi.setInternalBUDescription(getSession().getCurrentBusinessUnit().getDescription());
				}
				if (invBU != null) {
					uisi.setInvoiceBUID(invBU.getID());
					uisi.setInvoiceBUCode(invBU.getCode());
					uisi.setInvoiceBUDescription(invBU.getDescription());
				} else if (!checkInternalBusinessunit.contains(scanType)) {
					uisi.setInvoiceBUID(getSession().getCurrentBusinessUnit().getID());
					uisi.setInvoiceBUCode(getSession().getCurrentBusinessUnit().getCode());
					uisi.setInvoiceBUDescription(getSession().getCurrentBusinessUnit().getDescription());
				}
			}

			// Fills the processing code only when nothing set it yet and a positive business unit
			// ID is known.
			if (uisi.getProcessingBUCode() == null && uisi.getBusinessUnitID() > 0) {
				BusinessUnit bb = pdBusinessUnit.getBusinessUnitCodeAndDesc(uisi.getBusinessUnitID());
				uisi.setProcessingBUCode(bb.getCode());
				uisi.setProcessingBUDescription(bb.getDescription());
			}

			uisi.setResidualValue(ui.getResidualValue());
			uisi.setResidualValueAmount(ui.getResidualValueAmount());
			uisi.setPrimaryID(idCode);
			if (scanType == 1 || scanType == 4) {
				int settingInscanDisplayArea = 0;
				// Any failure reading the setting is logged and treated as 0.
				try {
					settingInscanDisplayArea = systemSettingsAndModulesMgr
							.getIntSettingValue(getSession().getCurrentBusinessUnit().getPlant(), "INSCANDISPLAYAREA");

				} catch (Exception ex) {
					ExceptionHandlerServer.handleWithLogOnly(ex, "Error SystemSetting changescandate");
					settingInscanDisplayArea = 0;
				}

				// Setting 0 shows washing process color, code and description; any other value
				// shows color only in scan mode 2, otherwise the wearer's locker bank and locker,
				// or empty strings when there is no locker.
				if (settingInscanDisplayArea == 0) {
					uisi.setSortingInfo(0);
					uisi.setSortInfoColor(ui.getWashingProcess().getColor());
					uisi.setSortingInfo1(ui.getWashingProcess().getCode());
					if (ui.getWashingProcess().getDescription(getSession().getCurrentLanguage()) != null)
						uisi.setSortingInfo2(ui.getWashingProcess().getDescription(getSession().getCurrentLanguage()).getDescription());
					uisi.setStoreActiveStockLocation(ui.getProduct().isStoreActiveStockLocation());
				} else {
					if (scanMode == 2)
						uisi.setSortInfoColor(ui.getWashingProcess().getColor());
					else {
						if (ui instanceof UniqueItemNonPool && ((UniqueItemNonPool)ui).getWearerEmployment().getLocker()!=null) {
							uisi.setSortingInfo1(((UniqueItemNonPool)ui).getWearerEmployment().getLocker().getBank());
							uisi.setSortingInfo2(((UniqueItemNonPool)ui).getWearerEmployment().getLocker().getLocker());
							uisi.setLockerID(((UniqueItemNonPool)ui).getWearerEmployment().getLocker().getID());
						}
						else {
							uisi.setSortingInfo1("");
							uisi.setSortingInfo2("");
						}
					}
				}

				if (ui.getFinishingMethod() != null) {
					if (ui.getFinishingMethod().getCode() == null)
						pdFinishingMethod.loadInfo(ui.getFinishingMethod());
					uisi.setFinishingMethodCode(ui.getFinishingMethod().getCode());
					if (ui.getFinishingMethod().getDescription(getSession().getCurrentLanguage()) != null)
						uisi.setFinishingMethodDescr(
								ui.getFinishingMethod().getDescription(getSession().getCurrentLanguage()).getDescription());
					else uisi.setFinishingMethodDescr("");
				}

					// For types 1 and 4 the item's own business unit always overwrites the
					// processing code set earlier.
					uisi.setProcessingBUCode(ui.getBusinessUnit().getCode());
					uisi.setProcessingBUDescription(ui.getBusinessUnit().getDescription());

					if (isUseImageViewer())
						uisi.setNumberOfImages(pdUniqueItemImage.getNumberOfImages(ui.getID()));

					uisi.setStatusID(ui.getStatus().getID());
					uisi.setStatusDescription(ui.getStatus().getDescription());
			} else if (scanType == 2 || scanType == 22 || scanType == 39 || scanType == 50
					|| scanType == 52 || scanType == 5) {
				uisi.setLastOutscanDate(ui.getLastOutScanDate());
				if (ui.getFinishingMethod() != null && ui.getFinishingMethod().getCode() == null)
					pdFinishingMethod.loadInfo(ui.getFinishingMethod());
				uisi.setFinishingMethodCode(ui.getFinishingMethod().getCode());
				if (ui.getFinishingMethod().getDescription(getSession().getCurrentLanguage()) != null)
					uisi.setFinishingMethodDescr(
							ui.getFinishingMethod().getDescription(getSession().getCurrentLanguage()).getDescription());
				else uisi.setFinishingMethodDescr("");

				if (scanType == 52) {
					setOutscanPoolSortingInfo(ui, uisi, getSession().getCurrentBusinessUnit().getID(), customerID, distributionPointID);
				} else {
					setSortingInfo(ui, uisi, getSession().getCurrentBusinessUnit().getID());
				}
				TransportArticle ta = null;
				// Cleanroom batch pool-out (52) uses the pool transport article lookup; the other
				// outscan types use the outscan screen lookup.
				if (scanType == 52) {
					ta = pdStandardDelivery.getTransportArticleForOutscanPool(ui.getID());
				} else {
					ta = pdStandardDelivery.getTransportArticleForOutscanScreen(ui.getID());
				}

				if (ta != null) {
					uisi.setMatLabel(ta.getCode());
					uisi.setTransportArticleDesc(ta.getDescription(getSession().getCurrentLanguage()).getDescription());
				}
				uisi.setExpirationDays(ui.getExpirationDays());
				if (ui.getSizeDefinition() != null && ui.getSizeDefinition().getCode() == null)
					pdSizeDefinition.loadInfo(ui.getSizeDefinition());
				if (ui.getSizeDefinition() != null) {
					uisi.setSizeCodeCrSticker(ui.getSizeDefinition().getCode());
					if (ui.getSizeDefinition().getDescription(getSession().getCurrentLanguage()) != null)
						uisi.setSizeDescription(ui.getSizeDefinition().getDescription(getSession().getCurrentLanguage())
								.getDescription());
				}
				if (ui instanceof UniqueItemNonPool && ((UniqueItemNonPool) ui).getWearerEmployment() != null
						&& ((UniqueItemNonPool) ui).getWearerEmployment().getLocker() != null) {
					uisi.setBankCrSticker(((UniqueItemNonPool) ui).getWearerEmployment().getLocker().getBank());
					uisi.setLockerCrSticker(((UniqueItemNonPool) ui).getWearerEmployment().getLocker().getLocker());
				}
				uisi.setProcessingBUCode(ui.getBusinessUnit().getCode());
				uisi.setProcessingBUDescription(ui.getBusinessUnit().getDescription());
			}

			if (scanType == 14) {
				if (ui.getRelatedCustomer() != null) {
					ui.setRelatedCustomer(pdCustomer.getCustomerMinimalInfo(ui.getRelatedCustomer().getID()));
					uisi.setCustomerNumber(ui.getRelatedCustomer().getNumber());
					uisi.setCustomerName(ui.getRelatedCustomer().getName());
				}

				uisi.setSortingInfo1("");
				uisi.setSortingInfo2("");
				if (currentSdl != null && currentSdl.getDeliveryScheme() != null) {
					uisi.setSortingInfo1(currentSdl.getDeliveryScheme().getCode());
					if (currentSdl.getDeliveryScheme().getDescription(getSession().getCurrentLanguage()) != null)
						uisi.setSortingInfo2(currentSdl.getDeliveryScheme()
								.getDescription(getSession().getCurrentLanguage()).getDescription());
					if (uisi.getInRouteNumber() == -1) {
						computeRouteInfoForStorageScan(customerID, ui, uisi);
					}
				}
				// Scan type 14 shows size definition data in the department, wearer, color,
				// sorting-system and out-route ID fields.
				uisi.setDepartmentDescription(ui.getSizeDefinition().getCode());
				if (ui.getSizeDefinition().getDescription(getSession().getCurrentLanguage()) != null)
					uisi.setWearerConsDescription(ui.getSizeDefinition().getDescription(getSession().getCurrentLanguage())
							.getDescription());
				else uisi.setWearerConsDescription("");
				uisi.setSortInfoColor(ui.getSizeDefinition().getWidth());
				uisi.setSortingsystemString(ui.getSizeDefinition().getLength());

				// Out route number is the driving day ID of the last in-route, or 0 when there is
				// none.
				if (ui.getUniqueItemRoute() != null && ui.getUniqueItemRoute().getLastInRoute() != null)
					uisi.setOutRouteNumber((int) ui.getUniqueItemRoute().getLastInRoute().getDrivingDay().getID());
				else
					uisi.setOutRouteNumber(0);
				uisi.setOutRouteID(ui.getSizeDefinition().getID());
			}

			if (scanType == 15 && matStorageModuleValue.equals(CustomerCode.HUE.getCode())) {
				uisi.setMatLabel(getMatLabel(ui));
			}
			if (scanType == 27) {
				uisi.setSizeCodeCrSticker(ui.getSizeDefinition().getCode());
				uisi.setOutRouteDate(pdUniqueORPack.getORAssemblyDate(ui.getID()));
			}
			// Reads as type 1 and either batch sorting with a positive max batch weight, or tub
			// sorting; a product-size weight of 0 falls back to the theoretical weight.
			if (scanType == 1 && ((useBatchInscan || hasGarmentBatchSort) && getInscanMaxBatchWeight() > 0 || hasTubSorting)) {
				double weight = pdProductSize.getWeightOfProductSize(ui.getProduct().getID(),
						ui.getSizeDefinition().getID());
				if (weight == 0)
					weight = ui.getProduct().getTheoreticalWeight();
				uisi.setProductWeight(weight);
			}
			// Reads as (type 52 and pool item value 1) or (type 1 or 2 in scan mode 5).
			if (scanType == 52 && (ui.getPoolItem() == 1)
					|| ((scanType == 1 || scanType == 2) && scanMode == 5)) {
				// Weight falls back in order: customer soil weight, product-size weight, then
				// theoretical weight, each step only when the previous gave 0.
				double weight = pdProductListPerCustomer.getSoilWeight(ui.getCustomer().getID(),
						ui.getProduct().getID(), ui.getSizeDefinition().getID(),
						ui.getFinishingMethod().getID());
				if (weight == 0)
					weight = pdProductSize.getWeightOfProductSize(ui.getProduct().getID(), ui.getSizeDefinition().getID());
				if (weight == 0)
					weight = ui.getProduct().getTheoreticalWeight();
				uisi.setProductWeight(weight);

				if (scanType == 1) {
					uisi.setSterilisationNeeded(ui.getPlpc().isSterilisationRequired()
							&& ui.getPlpc().getTreatmentPerSubcontractor() != null);
				}
			}
			// Only an empty-string sticker code triggers this fill; a null sticker code leaves it
			// as is.
			if (ui.getSizeDefinition() != null && ui.getSizeDefinition().getCode() == null
					&& ("".equals(uisi.getSizeCodeCrSticker()))) {
				pdSizeDefinition.loadInfo(ui.getSizeDefinition());
			}
			if (ui.getSizeDefinition() != null && ("".equals(uisi.getSizeCodeCrSticker()))) {
				uisi.setSizeCodeCrSticker(ui.getSizeDefinition().getCode());
				if (ui.getSizeDefinition().getDescription(getSession().getCurrentLanguage()) != null)
					uisi.setSizeDescription(ui.getSizeDefinition().getDescription(getSession().getCurrentLanguage())
							.getDescription());
			}
			if (scanType == 39 || scanType == 50) {
				if (ui.getUniqueItemRoute().getPlannedOutRoute()!=null) {
					uisi.setPlannedOutRouteColor(ui.getUniqueItemRoute().getPlannedOutRoute().getColor());
					if (ui.getUniqueItemRoute().getPlannedOutRoute().getDepot()!=null) {
						uisi.setDepotCode(ui.getUniqueItemRoute().getPlannedOutRoute().getDepot().getCode());
						uisi.setDepotDescription(ui.getUniqueItemRoute().getPlannedOutRoute().getDepot().getDescription());
					}
				}
				DescriptionObject desc = ui.getProduct().getColor().getDescription(getSession().getCurrentLanguage());
				if (desc != null)
					uisi.setProductColor(desc.getDescription());
				// Types 39 and 50 cast the item to UniqueItemPool; any other item type throws,
				// which the generic handler below turns into a null result.
				uisi.setActiveStockDeliveryID(((UniqueItemPool) ui).getActiveStockDeliveryID());
				if (ui.getUniqueItemRoute().getPlannedOutRouteControl() != null) {
					uisi.setPlannedOutRouteControlID(ui.getUniqueItemRoute().getPlannedOutRouteControl().getID());
				}
				if (ui.getUniqueItemRoute().getPlannedOutDate() != null) {
					// The ABS day number is converted to Java's day-of-week numbering before
					// indexing dayDesc.
					int dayNo = ABSDateUtils.getABSDayOfWeek(ui.getUniqueItemRoute().getPlannedOutDate());
					dayNo = ABSDateUtils.fromABSToJavaDayOfWeek(dayNo);
					uisi.setPlannedOutDayOfWeek(dayDesc[dayNo]);
				}

				// load remark for repair point
				uisi.setRemarkForPackingInstructions(ui.getRemarkForRepairPointer());
				// Clears the batch number on the item after its data has been copied to the scan
				// info.
				ui.setBatchNumber(null);
			}
			// A new Stay carrying only the ID is loaded so number and description come from
			// storage.
			Stay stay = new Stay(ui.getStay().getID());
			uisi.setStayID(stay.getID());
			pdStay.load(stay);
			uisi.setStayNr(stay.getStayNr());
			DescriptionObject dObj = stay.getDescription(getSession().getCurrentLanguage());
			// A missing description in the current language shows as an empty string.
			uisi.setStayDescription(dObj == null ? "" : dObj.getDescription());

			return uisi;
		} catch (ScanException se) {
			throw se;
		} catch (Exception ex) {
			// Every other exception is handled here and the method returns null, so callers must
			// allow for a null result.
			ExceptionHandlerServer.handle(ex);
			return null;
		}
	}

}
