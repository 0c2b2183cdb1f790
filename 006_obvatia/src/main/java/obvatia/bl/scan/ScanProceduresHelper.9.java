package obvatia.bl.scan;
import obvatia.bl.DescriptionObject;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.MarketSegment;
import obvatia.bl.delivery.RouteStop;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import java.util.Date;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives each injection point its own helper, so inherited state such as
 * useBatchJob, hasTubSorting and dayDesc is not shared between callers.
 */
@Service
@Scope("prototype")
public class ScanProceduresHelper extends GenericScanProcedures {

	/**
	 * Copies the unique item's state into the scan info sent to the scanning client. Fields that
	 * only matter when goods leave (outscan true) are filled only then. Missing references are
	 * marked with -1, except where an optional part is simply left unset.
	 */
	public void fromUniqueItemToScanInfo(UniqueItem ui, UniqueItemScanInfo uisi, boolean outscan) throws ServerArchipelException {
		uisi.setId(ui.getID());
		uisi.setPrimaryID(ui.getPrimaryID());
		uisi.setCustomerOwned(ui.isCustomerOwned());
		uisi.setExpirationDate(ui.getExpirationDate());

		setLabelLayout(ui, uisi);

		if (ui.getCustomer() != null) {
			uisi.setCustomerID(ui.getCustomer().getID());
			uisi.setCustomerNumber(ui.getCustomer().getNumber());
			uisi.setCustomerName(ui.getCustomer().getName());

			if (ui.getCustomer().getDefaultBU() != null)
				uisi.setCustomerDefaultBUID(ui.getCustomer().getDefaultBU().getID());
			uisi.setVariableServices(ui.getCustomer().getVariableServices());
			if (ui.getDepartment() != null) {
				uisi.setDepartmentID(ui.getDepartment().getID());
				uisi.setDepartmentNumber(ui.getDepartment().getNumber());
				uisi.setDepartmentDescription(ui.getDepartment().getDescription());
				uisi.setDistributionPointID(ui.getDistributionPointID());
			} else
				uisi.setDepartmentID(-1L);
		} else {
			// -1 marks "no customer" and "no department" so the client can tell them apart from
			// real IDs.
			uisi.setCustomerID(-1L);
			uisi.setDepartmentID(-1L);
		}

		if (ui.getRelatedCustomer() != null) {
			uisi.setRelatedCustomerID(ui.getRelatedCustomer().getID());
			uisi.setRelatedCustomerNumber(ui.getRelatedCustomer().getNumber());
			uisi.setRelatedCustomerName(ui.getRelatedCustomer().getName());
		}

		// Anything that is not UniqueItemNonPool is cast to UniqueItemPool below. A unique item of
		// any other subtype would throw ClassCastException.
		if (ui instanceof UniqueItemNonPool) {
			uisi.setPoolItem(false);
			// A non-pool item must have a wearer employment with a wearer and a distribution
			// point. The distribution point's ID, not the wearer's, goes into WearerConsID.
			uisi.setWearerConsNumber(((UniqueItemNonPool) ui).getWearerEmployment().getWearer().getWearerNumber());
			uisi.setWearerConsDescription(((UniqueItemNonPool) ui).getWearerEmployment().getWearer().getFullName());
			uisi.setWearerConsID(((UniqueItemNonPool) ui).getWearerEmployment().getDistributionPoint().getID());
			if (((UniqueItemNonPool) ui).getWearerEmployment().getDeliveryPoint() != null)
				uisi.setWearerEmploymentDelPointID(((UniqueItemNonPool) ui).getWearerEmployment().getDeliveryPoint().getID());
			if (ui.getFinishingMethod() != null)
				uisi.setFinishingMethodID(ui.getFinishingMethod().getID());
			uisi.setExtraFreeItem(((UniqueItemNonPool) ui).isFreeExtraGarment());

		} else {
			uisi.setPoolItem(true);

			if (((UniqueItemPool) ui).getDistributionPoint() != null) {
				uisi.setWearerConsNumber(((UniqueItemPool) ui).getDistributionPoint().getDistributionPointNumber());
				uisi.setWearerConsDescription(((UniqueItemPool) ui).getDistributionPoint().getDescription());
				uisi.setWearerConsID(((UniqueItemPool) ui).getDistributionPoint().getID());
			} else if (((UniqueItemPool) ui).getLastDistributionPointLink() != null) {
				uisi.setWearerConsNumber(((UniqueItemPool) ui).getLastDistributionPointLink().getDistributionPointNumber());
				uisi.setWearerConsDescription(((UniqueItemPool) ui).getLastDistributionPointLink().getDescription());
			} else
				uisi.setWearerConsNumber(-1L);
		}

		uisi.setPoolItemValue(ui.getPoolItem());
		uisi.setPlantID(ui.getBusinessUnit().getPlant().getID());
		uisi.setProductID(ui.getProduct().getID());
		uisi.setPackType(ui.getProduct().getPackType());
		uisi.setProductCode(ui.getProduct().getCode());

		DescriptionObject dObj = ui.getProduct().getDescription(getSession().getCurrentLanguage());
		uisi.setProductDescription(dObj == null ? "" : dObj.getDescription());

		// Every product is expected to have a parent product, otherwise this dereference throws.
		uisi.setParentProductCode(ui.getProduct().getParentProduct().getCode());
		DescriptionObject dObjParentDesc = ui.getProduct().getParentProduct().getDescription(getSession().getCurrentLanguage());
		uisi.setParentProductDescription(dObjParentDesc == null ? "" : dObjParentDesc.getDescription());

		if (ui.getSizeDefinition() != null) {
			uisi.setSizeID(ui.getSizeDefinition().getID());
			uisi.setSizeDefinitionCode(ui.getSizeDefinition().getCode());
			dObj = ui.getSizeDefinition().getDescription(getSession().getCurrentLanguage());
			uisi.setSizeDefinitionDescr(dObj == null ? "" : dObj.getDescription());
		}

		uisi.setImageID(ui.getProduct().getImage() == null ? -1L : ui.getProduct().getImage().getID());

		// The finishing method ID was set above only for non-pool items. Here it is set for every
		// item that has a finishing method.
		if (ui.getFinishingMethod() != null) {
			uisi.setFinishingMethodID(ui.getFinishingMethod().getID());
			uisi.setFinishingMethodCode(ui.getFinishingMethod().getCode());
			dObj = ui.getFinishingMethod().getDescription(getSession().getCurrentLanguage());
			uisi.setFinishingMethodDescr(dObj == null ? "" : dObj.getDescription());
		}

		dObj = ui.getStatus().getDescription(getSession().getCurrentLanguage());
		uisi.setStatusDescription(dObj == null ? "" : dObj.getDescription());
		uisi.setStayNr(ui.getStay().getStayNr());
		dObj = ui.getStay().getDescription(getSession().getCurrentLanguage());
		uisi.setStayDescription(dObj == null ? "" : dObj.getDescription());
		uisi.setStayChangeDate(ui.getStayChangeDate());
		uisi.setFlags(ui.getAllUniqueItemFlags());

		// Reset first so the flag is false unless both a planned and a last out route exist and
		// their IDs match.
		uisi.setEqualOutRoute(false);
		if (ui.getUniqueItemRoute() != null) {
			if (ui.getUniqueItemRoute().getLastInRoute() != null) {
				uisi.setInRouteID(ui.getUniqueItemRoute().getLastInRoute().getID());
				uisi.setInRouteNumber(ui.getUniqueItemRoute().getLastInRoute().getRouteNumber());
				uisi.setInRouteDescription(ui.getUniqueItemRoute().getLastInRoute().getDescription());
				if (ui.getUniqueItemRoute().getLastInRoute().getDrivingDay() != null) {
					uisi.setInRouteDrivingDay((int) ui.getUniqueItemRoute().getLastInRoute().getDrivingDay().getID());
				}
			}
			if (ui.getUniqueItemRoute().getPlannedOutRoute() != null) {
				uisi.setPlannedOutRouteID(ui.getUniqueItemRoute().getPlannedOutRoute().getID());
				uisi.setPlannedOutStopID(ui.getUniqueItemRoute().getPlannedOutStop() == null ? -1L : ui.getUniqueItemRoute().getPlannedOutStop().getID());
				uisi.setPlannedOutStopNr(ui.getUniqueItemRoute().getPlannedOutStop() == null ? -1 : ui.getUniqueItemRoute().getPlannedOutStop().getStopNumber());
				uisi.setPlannedOutRouteNumber(ui.getUniqueItemRoute().getPlannedOutRoute().getRouteNumber());
				uisi.setPlannedOutRouteDescription(ui.getUniqueItemRoute().getPlannedOutRoute().getDescription());

				// The weekday name is only shown when the planned out date lies within the coming week
				if (ui.getUniqueItemRoute().getPlannedOutDate() != null && (ABSDateUtils.getNoDaysInBetween(new Date(), ui.getUniqueItemRoute().getPlannedOutDate()) <= 6)) {
					int dayNo = ABSDateUtils.getABSDayOfWeek(ui.getUniqueItemRoute().getPlannedOutDate());
					dayNo = ABSDateUtils.fromABSToJavaDayOfWeek(dayNo);
					// dayDesc is indexed by the Java day-of-week number, hence the conversion from
					// the ABS numbering first.
					uisi.setPlannedOutDayOfWeek(dayDesc[dayNo]);
				}

				uisi.setPlannedOutDate(ui.getUniqueItemRoute().getPlannedOutDate());
			}
			if (ui.getUniqueItemRoute().getLastOutRoute() != null) {
				uisi.setOutRouteID(ui.getUniqueItemRoute().getLastOutRoute().getID());
				uisi.setOutStopID(ui.getUniqueItemRoute().getLastOutStop() == null ? -1L : ui.getUniqueItemRoute().getLastOutStop().getID());
				uisi.setOutRouteNumber(ui.getUniqueItemRoute().getLastOutRoute().getRouteNumber());
				uisi.setOutRouteDescription(ui.getUniqueItemRoute().getLastOutRoute().getDescription());
				uisi.setOutRouteDate(ui.getUniqueItemRoute().getLastOutDate());

				// A last out route is expected to come with a last out date, since the weekday is
				// derived from it without a null check.
				int dayNo = ABSDateUtils.getABSDayOfWeek(ui.getUniqueItemRoute().getLastOutDate());
				dayNo = ABSDateUtils.fromABSToJavaDayOfWeek(dayNo);
				uisi.setOutRouteDayOfWeek(dayDesc[dayNo]);
				if (ui.getUniqueItemRoute().getPlannedOutRoute() != null)
					uisi.setEqualOutRoute(ui.getUniqueItemRoute().getPlannedOutRoute().getID() == ui.getUniqueItemRoute().getLastOutRoute().getID());
				if (ui.getUniqueItemRoute().getLastOutRoute().getAllRouteStops() != null && !ui.getUniqueItemRoute().getLastOutRoute().getAllRouteStops().isEmpty()) {
					// The stop number is taken from the first stop in the route's stop list, not
					// from the stop the item was delivered to.
					uisi.setOutRouteStopNr(((RouteStop) ui.getUniqueItemRoute().getLastOutRoute().getAllRouteStops().get(0)).getStopNumber());

				}
			}
		}

		if (outscan) {
			if (ui.getCustomer() != null)
				uisi.setOutScanConfirmWearerChng(ui.getCustomer().isOutscanconfirmwearerchng());

			// With batch jobs enabled, the item is cast to UniqueItemNonPool without a type check.
			// Outscanned items must therefore be non-pool, and their distribution point must have
			// a department.
			if (useBatchJob) {
				uisi.setBatchJobContentID(((UniqueItemNonPool) ui).getWearerEmployment().getDistributionPoint().getDepartment().getBatchJobContentID());
				uisi.setClosedBatchJobContent(((UniqueItemNonPool) ui).getWearerEmployment().getDistributionPoint().getDepartment().isClosedBatchJobContent());
				uisi.setReleasedBatchJobContent(((UniqueItemNonPool) ui).getWearerEmployment().getDistributionPoint().getDepartment().isReleasedBatchJobContent());
				uisi.setDepartmentOnAnotherWS(((UniqueItemNonPool) ui).getWearerEmployment().getDistributionPoint().getDepartment().getDepartmentOnAnotherWS());
				if (((UniqueItemNonPool) ui).getReplacementWorkOrderLine() != null) {
					uisi.setReplacementWorkOrderID(((UniqueItemNonPool) ui).getReplacementWorkOrderLine().getID());
				}
			}

			// Two separate loss charges exist. One is on the wearer inventory (optional) and one
			// is on the item's fixed info, which must be present for non-pool items.
			if (ui instanceof UniqueItemNonPool && ((UniqueItemNonPool) ui).getWearerInventory() != null) {
				uisi.setLossChargeDate(((UniqueItemNonPool) ui).getWearerInventory().getLossChargeDate());
				InvoiceLineProduct ilp = ((UniqueItemNonPool) ui).getWearerInventory().getLossChargeInvoiceLine();

				if (ilp != null) {
					uisi.setLossChargeInvoicelineID(ilp.getID());
				}
			}

			if (ui instanceof UniqueItemNonPool) {
				uisi.setLossChargeDateUniqueItem(((UniqueItemNonPool) ui).getUniqueItemFixedInfo().getLossChargeDate());
				InvoiceLineProduct ilp = ((UniqueItemNonPool) ui).getUniqueItemFixedInfo().getLossChargeInvoiceLine();

				if (ilp != null) {
					uisi.setLossChargeUniqueInvoicelineID(ilp.getID());
				}
			}

			// Sorting information is only computed for outscans, after all the fields above are
			// filled.
			calculateSortingSystemString(ui, uisi);
		}

		uisi.setAllowToReplaceInActivePLPC(ui.isAllowToReplaceInActivePLPC());
		uisi.setExpirationDays(ui.getExpirationDays());
		uisi.setWashes(ui.getWashesTotal());
		uisi.setRepairPointers(ui.getAllRepairPointers());
		if (ui.getBusinessUnit() != null)
			uisi.setBusinessUnitID(ui.getBusinessUnit().getID());

		uisi.setDeliveryFromStock(ui.isDeliveryFromStock());

		// Uses the translation for the session language when there is one, otherwise the reason
		// code's own description.
		if (ui.getUniqueItemFixedInfo() != null && ui.getUniqueItemFixedInfo().getReasonCode() != null) {
			uisi.setReasonCode(ui.getUniqueItemFixedInfo().getReasonCode().getCode());
			DescriptionObject reasonCodeDescription = ui.getUniqueItemFixedInfo().getReasonCode().getDescription(getSession().getCurrentLanguage());
			String reasonCodeDescriptionString = "";
			if (reasonCodeDescription != null)
				reasonCodeDescriptionString = reasonCodeDescription.getDescription();
			else
				reasonCodeDescriptionString = ui.getUniqueItemFixedInfo().getReasonCode().getDescription();
			uisi.setReasonCodeDescription(reasonCodeDescriptionString);
		}

		if (ui.getCustomer() != null)
			uisi.setShowReasonCodeOutscan(ui.getCustomer().isShowReasonCodeOutscan());

		// Tub sorting needs the product's color, fabric and product group to be present. A missing
		// debtor, market segment or washing process is sent as -1 instead.
		if (hasTubSorting) {
			if (ui.getCustomer() != null) {
				Debtor debtor = ui.getCustomer().getDebtor();
				uisi.setCustomerDebtorID(debtor != null ? debtor.getID() : -1L);
				MarketSegment marketSegment = ui.getCustomer().getMarketSegment();
				uisi.setCustomerMarketSegmentID(marketSegment != null ? marketSegment.getID() : -1L);
			}
			uisi.setProductColorID(ui.getProduct().getColor().getID());
			uisi.setProductFabricID(ui.getProduct().getFabric().getID());
			uisi.setProductGroupID(ui.getProduct().getProductGroup().getID());
			uisi.setWashingProcessID(ui.getWashingProcess() != null ? ui.getWashingProcess().getID() : -1L);
		}

	}

}
