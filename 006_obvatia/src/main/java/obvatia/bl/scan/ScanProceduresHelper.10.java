package obvatia.bl.scan;
import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.PickListLine;
import obvatia.bl.garment.PickListLineLocation;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import java.util.ArrayList;
import java.util.Date;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class ScanProceduresHelper extends GenericScanProcedures {
	protected void fromUniqueItemToRepairScanInfo(UniqueItem ui, UniqueItemScanInfo uisi) throws ServerArchipelException{
		uisi.setId(ui.getID());
		setLabelLayout(ui, uisi);
		// A non-pool item takes its wearer, customer and department from the current wearer
		// employment. If there is none, it takes them from the last wearer link and the last
		// customer and department, and the LastWearerConsDescription flag is set to true. If
		// neither exists, those fields are left untouched.
		if(ui instanceof UniqueItemNonPool){
				uisi.setPoolItem(false);
				UniqueItemNonPool uniqueItemNonPool = (UniqueItemNonPool)ui;
				uisi.setLastWearerConsDescription(false);
				if(((UniqueItemNonPool) ui).getWearerEmployment() != null){
					uisi.setWearerConsNumber(uniqueItemNonPool.getWearerEmployment().getWearer().getWearerNumber());
					uisi.setWearerConsDescription(uniqueItemNonPool.getWearerEmployment().getWearer().getFullName());
					
				uisi.setCustomerID(uniqueItemNonPool.getCustomer().getID());
				uisi.setVariableServices(uniqueItemNonPool.getCustomer().getVariableServices());
				uisi.setCustomerNumber(uniqueItemNonPool.getCustomer().getNumber());
				uisi.setCustomerName(uniqueItemNonPool.getCustomer().getName());
				uisi.setDepartmentID(uniqueItemNonPool.getDepartment().getID());
				uisi.setDepartmentNumber(uniqueItemNonPool.getDepartment().getNumber());
				uisi.setDepartmentDescription(uniqueItemNonPool.getDepartment().getDescription());
				}else if(((UniqueItemNonPool) ui).getLastWearerEmpLink()!=null){ 
					uisi.setLastWearerConsDescription(true);
					uisi.setWearerConsNumber(uniqueItemNonPool.getLastWearerEmpLink().getWearerNumber());
					uisi.setWearerConsDescription(uniqueItemNonPool.getLastWearerEmpLink().getWearerName());
					
					uisi.setCustomerID(uniqueItemNonPool.getLastCustomer().getID());
					uisi.setVariableServices(uniqueItemNonPool.getLastCustomer().getVariableServices());
					uisi.setCustomerNumber(uniqueItemNonPool.getLastCustomer().getNumber());
					uisi.setCustomerName(uniqueItemNonPool.getLastCustomer().getName());
					uisi.setDepartmentID(uniqueItemNonPool.getLastDepartment().getID());
					uisi.setDepartmentNumber(uniqueItemNonPool.getLastDepartment().getNumber());
					uisi.setDepartmentDescription(uniqueItemNonPool.getLastDepartment().getDescription());
				}
				if(uniqueItemNonPool.getReplacementWorkOrderLine()!=null){
					uisi.setReplacementWorkOrderID(uniqueItemNonPool.getReplacementWorkOrderLine().getID());
				}
			}
			
		else{
			// A pool item resolves its data in this order: the current distribution point, then
			// the last distribution point link, then the related customer alone, then nothing. In
			// the last two cases -1 and 0 mark the absent IDs and numbers, and null marks the
			// absent descriptions.
			uisi.setPoolItem(true);
			uisi.setLastWearerConsDescription(false);
			UniqueItemPool uniqueItemPool = (UniqueItemPool)ui;
			if(uniqueItemPool.getDistributionPoint() != null){
				uisi.setWearerConsNumber(uniqueItemPool.getDistributionPoint().getDistributionPointNumber());
				uisi.setWearerConsDescription(uniqueItemPool.getDistributionPoint().getDescription());
				
				uisi.setCustomerID(uniqueItemPool.getCustomer().getID());
				uisi.setVariableServices(uniqueItemPool.getCustomer().getVariableServices());
				uisi.setCustomerNumber(uniqueItemPool.getCustomer().getNumber());
				uisi.setCustomerName(uniqueItemPool.getCustomer().getName());
				uisi.setDepartmentID(uniqueItemPool.getDepartment().getID());
				uisi.setDepartmentNumber(uniqueItemPool.getDepartment().getNumber());
				uisi.setDepartmentDescription(uniqueItemPool.getDepartment().getDescription());
				
			}else if (uniqueItemPool.getLastDistributionPointLink()!=null){
				uisi.setWearerConsNumber(uniqueItemPool.getLastDistributionPointLink().getDistributionPointNumber());
				uisi.setWearerConsDescription(uniqueItemPool.getLastDistributionPointLink().getDescription());
				
				uisi.setCustomerID(uniqueItemPool.getLastCustomer().getID());
				uisi.setVariableServices(uniqueItemPool.getLastCustomer().getVariableServices());
				uisi.setCustomerNumber(uniqueItemPool.getLastCustomer().getNumber());
				uisi.setCustomerName(uniqueItemPool.getLastCustomer().getName());
				uisi.setDepartmentID(uniqueItemPool.getLastDepartment().getID());
				uisi.setDepartmentNumber(uniqueItemPool.getLastDepartment().getNumber());
				uisi.setDepartmentDescription(uniqueItemPool.getLastDepartment().getDescription());
				
			}else if (uniqueItemPool.getRelatedCustomer()!=null){
				uisi.setWearerConsNumber(0);
				uisi.setWearerConsDescription(null);
				
				uisi.setCustomerID(uniqueItemPool.getRelatedCustomer().getID());
				uisi.setVariableServices(uniqueItemPool.getRelatedCustomer().getVariableServices());
				uisi.setCustomerNumber(uniqueItemPool.getRelatedCustomer().getNumber());
				uisi.setCustomerName(uniqueItemPool.getRelatedCustomer().getName());
				// A related customer by itself carries no department, so the department fields are
				// given the "none" values.
				uisi.setDepartmentID(-1);
				uisi.setDepartmentNumber(0);
				uisi.setDepartmentDescription(null);
			}else{
				
				uisi.setCustomerID(-1);
				uisi.setCustomerNumber(0);
				uisi.setCustomerName(null);
				uisi.setDepartmentID(-1);
				uisi.setDepartmentNumber(0);
				uisi.setDepartmentDescription(null);
				uisi.setWearerConsNumber(0);
				uisi.setWearerConsDescription(null);
			}
			// The related customer ID is filled independently of which branch above supplied the
			// customer fields.
			if (uniqueItemPool.getRelatedCustomer()!=null){
				uisi.setRelatedCustomerID(uniqueItemPool.getRelatedCustomer().getID());
			}else{
				uisi.setRelatedCustomerID(-1);
			}
		}
		
		uisi.setProductID(ui.getProduct().getID());
		uisi.setProductCode(ui.getProduct().getCode());
		DescriptionObject dObj = ui.getProduct().getDescription(getSession().getCurrentLanguage());
		// A missing localized description becomes an empty string rather than null.
		uisi.setProductDescription(dObj==null?"":dObj.getDescription());
		uisi.setImageID(ui.getProduct().getImage()==null?-1:ui.getProduct().getImage().getID());
		uisi.setProductORPackContentsAllowed(ui.getProduct().getOrPackContentsAllowed()!=0);
		
		dObj = ui.getStatus().getDescription(getSession().getCurrentLanguage());
		uisi.setStatusDescription(dObj==null?"":dObj.getDescription());
		
		dObj = ui.getStay().getDescription(getSession().getCurrentLanguage());
		uisi.setStayDescription(dObj==null?"":dObj.getDescription());
		uisi.setStayChangeDate(ui.getStayChangeDate());
		
		uisi.setFlags(ui.getAllUniqueItemFlags());
		
		// This starts as false and becomes true only when both a planned and a last out route
		// exist with the same ID.
		uisi.setEqualOutRoute(false);
		
		uisi.setRepairPointers(ui.getAllRepairPointers());
		
		// getSizeDefinition() is dereferenced here without a check, so the null check further down
		// cannot protect this line.
		uisi.setSizeID(ui.getSizeDefinition().getID());
		
		uisi.setCustomerOwned(ui.isCustomerOwned());
		if(ui.getFinishingMethod() != null){
			uisi.setFinishingMethodID(ui.getFinishingMethod().getID());
			if(ui.getFinishingMethod().getDescription(getSession().getCurrentLanguage()) != null){
				uisi.setFinishingMethodDescr(ui.getFinishingMethod().getDescription(getSession().getCurrentLanguage()).getDescription());	
			}
			uisi.setFinishingMethodCode(ui.getFinishingMethod().getCode());	
		}
		
		if(ui.getSizeDefinition() != null){
			uisi.setSizeID(ui.getSizeDefinition().getID());
			if(ui.getSizeDefinition().getDescription(getSession().getCurrentLanguage()) != null){
				uisi.setSizeDefinitionDescr(ui.getSizeDefinition().getDescription(getSession().getCurrentLanguage()).getDescription());	
			}
			uisi.setSizeDefinitionCode(ui.getSizeDefinition().getCode());	
		}
		
		// Age counts the days in circulation before the last issue plus the days since that issue,
		// divided by 7 with integer division before Math.abs. For example, 20 prior days plus 15
		// days since issue gives 35 / 7 = 5 weeks, and 20 + 16 = 36 gives 5 as well.
		uisi.setAgeInWeeks( Math.abs((ui.getUniqueItemFixedInfo().getDaysInCircPrevIssue() + ABSDateUtils.getDaysBetween(ui.getUniqueItemFixedInfo().getLastIssueDate(), new java.sql.Date(System.currentTimeMillis())))/7));
		
		uisi.setWashes(ui.getWashesTotal());
		
		if(ui.getUniqueItemRoute() != null){
			if(ui.getUniqueItemRoute().getLastInRoute() != null){
				uisi.setInRouteID(ui.getUniqueItemRoute().getLastInRoute().getID());
				uisi.setInRouteNumber(ui.getUniqueItemRoute().getLastInRoute().getRouteNumber());
				uisi.setInRouteDescription(ui.getUniqueItemRoute().getLastInRoute().getDescription());
			}
			if(ui.getUniqueItemRoute().getPlannedOutRoute() != null){
				uisi.setPlannedOutRouteID(ui.getUniqueItemRoute().getPlannedOutRoute().getID());
				uisi.setPlannedOutStopID(ui.getUniqueItemRoute().getPlannedOutStop() == null ? -1 : ui.getUniqueItemRoute().getPlannedOutStop().getID());
				uisi.setPlannedOutRouteNumber(ui.getUniqueItemRoute().getPlannedOutRoute().getRouteNumber());
				uisi.setPlannedOutRouteDescription(ui.getUniqueItemRoute().getPlannedOutRoute().getDescription());
				// The weekday name is filled only when the planned out date is at most 6 days from
				// now. A later date leaves the planned day of week unset, and so does a missing
				// date.
				if (ui.getUniqueItemRoute().getPlannedOutDate()!=null && (ABSDateUtils.getNoDaysInBetween(new Date(), ui.getUniqueItemRoute().getPlannedOutDate()) <=6)){
					if(ui.getUniqueItemRoute().getPlannedOutDate() != null){
						// The day number is converted from the ABS numbering to the Java numbering
						// before it indexes dayDesc, so dayDesc is read in Java day-of-week order.
						int dayNo = ABSDateUtils.getABSDayOfWeek(ui.getUniqueItemRoute().getPlannedOutDate());
						dayNo= ABSDateUtils.fromABSToJavaDayOfWeek(dayNo);
						uisi.setPlannedOutDayOfWeek(dayDesc[dayNo]);
					}
				}
			}
			if(ui.getUniqueItemRoute().getLastOutRoute() != null){
				uisi.setOutRouteID(ui.getUniqueItemRoute().getLastOutRoute().getID());
				uisi.setOutStopID(ui.getUniqueItemRoute().getLastOutStop() == null ? -1 : ui.getUniqueItemRoute().getLastOutStop().getID());
				uisi.setOutRouteNumber(ui.getUniqueItemRoute().getLastOutRoute().getRouteNumber());
				uisi.setOutRouteDescription(ui.getUniqueItemRoute().getLastOutRoute().getDescription());
				if(ui.getUniqueItemRoute().getPlannedOutRoute() != null){
					uisi.setEqualOutRoute(ui.getUniqueItemRoute().getPlannedOutRoute().getID() == ui.getUniqueItemRoute().getLastOutRoute().getID());
				}
			}
		}
		uisi.setAllowToReplaceInActivePLPC(ui.isAllowToReplaceInActivePLPC());
		if(ui.getBusinessUnit() != null){
			uisi.setBusinessUnitID(ui.getBusinessUnit().getID());
		}
		
	}
	
	
	public UniqueItem getUniqueItemForPickingScan(long businessUnitID, String IDCode, long pickListID) throws ServerArchipelException, ScanException{
		UniqueItem uniqueItem = getUniqueItemByIDCode(businessUnitID, IDCode, true);
		
		pdStatus.loadInfo(uniqueItem.getStatus());
		// Picking is allowed only for items whose status code is "10". Any other status is
		// rejected before any further loading.
		if(!(uniqueItem.getStatus().getCode().equals("10"))){
			throw new ScanException(res.getString("msgPickListScanNotOnStock"));
		}
		
		// Only the count of modifications is read here. A single placeholder modification with
		// sequence number 1 stands for "has modifications", so hasModifications below is true
		// exactly when the count is positive.
		int noOfModifications = pdUniqueItem.getNumberOfModifications(uniqueItem.getID(), true);
		
		if(noOfModifications > 0){
			ArrayList uiModifications = new ArrayList();
			UniqueItemModification uim = null;
			uim = new UniqueItemModification();
			uim.setSequenceNumber((short)1);
			uiModifications.add(uim);
			uniqueItem.setAllUniqueItemModifications(uiModifications);
		}else{
			uniqueItem.setAllUniqueItemModifications(null);
		}
		
		boolean hasModifications = uniqueItem.getAllUniqueItemModifications() != null && !uniqueItem.getAllUniqueItemModifications().isEmpty();
		// Stock type 3 is used when the item has modifications and 2 otherwise. This value selects
		// which requested pick list line is matched.
		int stockType =  hasModifications ? 3 : 2;
		PickListLine pll = pdPickListLine.getRequestedPickListLineForUniqueItem(pickListID, uniqueItem.getID(), stockType, false);
		boolean isRequested = pll != null;
		if(!isRequested){
			throw new ScanException(res.getString("msgPickListScanProductNotRequested"));
		}
		
		UniqueItemFixedInfo uif = new UniqueItemFixedInfo(uniqueItem.getID());
		pdUniqueItemFixedInfo.loadInfo(uif);
		uniqueItem.setUniqueItemFixedInfo(uif);
		
		// -1 stands for "no stock room location" in the location lookup.
		long stockRoomLocationID = -1;
		if(uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation() != null){
			stockRoomLocationID = uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation().getID();
		}

		boolean hasPickListLocation = false;
		if(pll != null){
			// The scan is accepted only if the pick list line has a location that equals the
			// item's stock room location. An item with no stock room location is looked up with
			// -1.
			PickListLineLocation pllo = pdPickListLineLocation.getUnique(pll.getID(),  stockRoomLocationID, false);
			hasPickListLocation = pllo != null;

		}
		if(!hasPickListLocation){
			throw new ScanException(res.getString("msgPickListScanNotSameStockLocation")+" "+res.getString("msgScanNotAcccepted"));
		}
		
		pdStockRoomLocation.loadInfo(uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation());
		pdQualityGrade.loadInfo(uniqueItem.getUniqueItemFixedInfo().getQualityGrade());
		// Wearer details are loaded only for non-pool items that currently have a wearer
		// employment.
		if(uniqueItem instanceof UniqueItemNonPool && ((UniqueItemNonPool)uniqueItem).getWearerEmployment() != null){
			pdWearerEmployment.loadRelatedInfo(((UniqueItemNonPool)uniqueItem).getWearerEmployment());
		}
		pdProduct.loadInfo(uniqueItem.getProduct());
		pdSizeDefinition.loadInfo(uniqueItem.getSizeDefinition());
		pdStay.loadInfo(uniqueItem.getStay());
		getFlagsForMultipleDialogs();
		buildFlagsList(uniqueItem, flagOptionsPerDialog.get("PickingScan"));
		return uniqueItem;
	}

	
	protected UniqueItem getUniqueItemForTreatmentScan(long businessUnitID, String IDCode) throws ServerArchipelException, ScanException{
		UniqueItem uniqueItem = getUniqueItemByIDCodeCheckForORBU(businessUnitID, IDCode, true, true);
		
		pdStatus.loadInfo(uniqueItem.getStatus());
		// A treatment scan accepts only status codes "20" and "30". The error shows the localized
		// status description when one exists and falls back to the raw code otherwise.
		if(!uniqueItem.getStatus().getCode().equals("20") && !uniqueItem.getStatus().getCode().equals("30")){
			String statusDesc = (uniqueItem.getStatus().getCode());
			if(uniqueItem.getStatus().getDescription(getSession().getCurrentLanguage()) != null && uniqueItem.getStatus().getDescription(getSession().getCurrentLanguage()).getDescription() != null){
				statusDesc = uniqueItem.getStatus().getDescription(getSession().getCurrentLanguage()).getDescription();
			}
			throw new ScanException(res.getString("msgStatusIs")+" "+ statusDesc);		
		}
		
		// A pool item value of 0 is rejected as an item still in stock.
		if(uniqueItem.getPoolItem() == 0)
			throw new ScanException(res.getString("msgItemStillStock"));
		
		UniqueItemFixedInfo uif = new UniqueItemFixedInfo(uniqueItem.getID());
		pdUniqueItemFixedInfo.loadInfo(uif);
		uniqueItem.setUniqueItemFixedInfo(uif);
		
		// Related info is loaded for the wearer of a non-pool item, otherwise for the current
		// distribution point, otherwise for the last distribution point of a pool item.
		if(uniqueItem instanceof UniqueItemNonPool){
			pdWearerEmployment.loadRelatedInfo(((UniqueItemNonPool)uniqueItem).getWearerEmployment());
		}else if (((UniqueItemPool)uniqueItem).getDistributionPoint() != null){
			pdDistributionPoint.loadRelatedInfo(((UniqueItemPool)uniqueItem).getDistributionPoint());
		}else if (uniqueItem.getLastDistributionPoint() != null){
			pdDistributionPoint.loadRelatedInfo(uniqueItem.getLastDistributionPoint());
		}
		
		pdProduct.loadInfo(uniqueItem.getProduct());
		pdSizeDefinition.loadInfo(uniqueItem.getSizeDefinition());
		pdStay.loadInfo(uniqueItem.getStay());
		
		ProductListPerCustomer plpc = null;
		if(uniqueItem.getCustomer() != null){
			// The customer product list is looked up for today by customer, product, size and
			// finishing method. A missing finishing method is passed as -1.
			plpc = pdProductListPerCustomer.getProductListPerCustomer(new java.sql.Date(System.currentTimeMillis()), uniqueItem.getCustomer().getID(), uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(),
																	  uniqueItem.getFinishingMethod() == null ? -1 : uniqueItem.getFinishingMethod().getID());
		}
		//the process is defined at plpc or product level
		//1.for the item with customer defined
		if(plpc != null && plpc.getWashProcess() != null){
			uniqueItem.setWashingProcess(plpc.getWashProcess());
		}else{
			uniqueItem.setWashingProcess(uniqueItem.getProduct().getWashingProcess());
			}
		//for pool items, always use the washprocess of the product
		if (uniqueItem instanceof UniqueItemPool){
			uniqueItem.setWashingProcess(uniqueItem.getProduct().getWashingProcess());
		}
		pdWashingProcess.loadInfo(uniqueItem.getWashingProcess());
		if(uniqueItem.getCustomer() != null){
			// Delivery days are loaded with type 2 for garments and type 1 for linen.
			uniqueItem.getCustomer().setGarmentDeliveryDays(pdCustomer.getAllDeliveryDays(uniqueItem.getCustomer().getID(), 2));
			uniqueItem.getCustomer().setLinenDeliveryDays(pdCustomer.getAllDeliveryDays(uniqueItem.getCustomer().getID(), 1));
		}

		// The route is determined after the customer's delivery days and the plpc are set, because
		// it is given the plpc and the customer it reads from.
		determineAndFillRoute(uniqueItem, true, new Date(), plpc, false);
		
		// Flag options must be loaded before the "TreatmentScan" entry is read from
		// flagOptionsPerDialog.
		getFlagsForMultipleDialogs();
		buildFlagsList(uniqueItem, flagOptionsPerDialog.get("TreatmentScan"));
		return uniqueItem;
	}
	
}
