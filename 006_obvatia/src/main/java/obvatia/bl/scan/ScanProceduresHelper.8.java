package obvatia.bl.scan;
import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.LabelLayout;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import java.util.Date;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class ScanProceduresHelper extends GenericScanProcedures {

	/**
	 * Fills a checkpoint scan information object from a unique item, covering its
	 * customer, department, wearer, product, size, finishing, route and label layout data.
	 */
	protected void fromUniqueItemToCheckPointScanInfo(UniqueItem ui, UniqueItemScanInfo uisi) throws ServerArchipelException {
		DeliveryPoint dp=null;
		uisi.setId(ui.getID());
		// The label layout is resolved before the pool/non-pool branches and depends only on the
		// item itself, not on fields filled in below.
		this.setLabelLayout(ui, uisi);
		// Identifiers default to -1 so that a missing customer, department, related customer or
		// finishing method reads as "none" rather than a stale value.
		uisi.setCustomerID(-1);
		uisi.setDepartmentID(-1);
		uisi.setRelatedCustomerID(-1);
		uisi.setFinishingMethodID(-1);
		if(ui.getRelatedCustomer()!=null)
			uisi.setRelatedCustomerID(ui.getRelatedCustomer().getID());
		
		
		
		if(ui instanceof UniqueItemNonPool){
			if(ui.getCustomer()!=null){
				uisi.setCustomerID(ui.getCustomer().getID());
				uisi.setCustomerNumber(ui.getCustomer().getNumber());
				uisi.setCustomerName(ui.getCustomer().getName());
				uisi.setVariableServices(ui.getCustomer().getVariableServices());
			}
			if(ui.getDepartment()!=null){
				uisi.setDepartmentID(ui.getDepartment().getID());
				uisi.setDepartmentNumber(ui.getDepartment().getNumber());
				uisi.setDepartmentDescription(ui.getDepartment().getDescription());
			}

			uisi.setPoolItem(false);
			if(((UniqueItemNonPool)ui).getWearerEmployment()!=null && ((UniqueItemNonPool)ui).getWearerEmployment().getWearer()!=null){
				uisi.setWearerConsNumber(((UniqueItemNonPool)ui).getWearerEmployment().getDistributionPoint().getDistributionPointNumber());
				uisi.setWearerConsDescription(((UniqueItemNonPool)ui).getWearerEmployment().getDistributionPoint().getDescription());
				uisi.setWearerNumber(((UniqueItemNonPool)ui).getWearerEmployment().getWearer().getWearerNumber());
				uisi.setWearerFullName(((UniqueItemNonPool)ui).getWearerEmployment().getWearer().getFullName());
				if(((UniqueItemNonPool)ui).getWearerEmployment().getLocker()!=null){
					uisi.setBankCrSticker(((UniqueItemNonPool)ui).getWearerEmployment().getLocker().getBank());
					uisi.setLockerCrSticker(((UniqueItemNonPool)ui).getWearerEmployment().getLocker().getLocker());
				}
			}
			if(((UniqueItemNonPool)ui).getReplacementWorkOrderLine()!=null)
				uisi.setReplacementWorkOrderID(((UniqueItemNonPool)ui).getReplacementWorkOrderLine().getID());
			if(((UniqueItemNonPool)ui).getWearerEmployment()!=null && ((UniqueItemNonPool)ui).getWearerEmployment().getDistributionPoint()!=null)
				uisi.setWearerConsID(((UniqueItemNonPool)ui).getWearerEmployment().getDistributionPoint().getID());			
			
			// Unlike the checks just above, this one and the delivery point lookup below
			// dereference the wearer employment without a null check, so a non-pool item is
			// expected to carry one here.
			if (((UniqueItemNonPool)ui).getWearerEmployment().getDeliveryPoint() != null)
				uisi.setWearerEmploymentDelPointID(((UniqueItemNonPool)ui).getWearerEmployment().getDeliveryPoint().getID());
			
			dp=pdDeliveryPoint.getDeliveryPointForWearerEmployment(((UniqueItemNonPool)ui).getWearerEmployment().getID());
			
		}
		else{
			Customer cust=null;
			if(((UniqueItemPool)ui).getDistributionPoint()!=null){
				uisi.setDepartmentID(((UniqueItemPool)ui).getDistributionPoint().getDepartment().getID());
				uisi.setDepartmentNumber(((UniqueItemPool)ui).getDistributionPoint().getDepartment().getNumber());
				uisi.setDepartmentDescription(((UniqueItemPool)ui).getDistributionPoint().getDepartment().getDescription());
				
				uisi.setWearerConsNumber(((UniqueItemPool)ui).getDistributionPoint().getDistributionPointNumber());
				uisi.setWearerConsDescription(((UniqueItemPool)ui).getDistributionPoint().getDescription());
				try{
					pdDepartment.loadInfo(((UniqueItemPool)ui).getDistributionPoint().getDepartment());
					cust=((UniqueItemPool)ui).getDistributionPoint().getDepartment().getCustomer();
					pdCustomer.loadInfo(cust);						
				}catch(Exception e){	
					// customer data stays unset when it cannot be loaded
				}	
			}else
				if(((UniqueItemPool)ui).getLastDistributionPoint()!=null){
					// Only the id of the last distribution point is reused. A fresh object is
					// loaded so that its department and customer can be read.
					DistributionPoint dip=new DistributionPoint(((UniqueItemPool)ui).getLastDistributionPoint().getID());
					if (dip != null) {
						Department dep=null;
						try{
							pdDistributionPoint.loadInfo(dip);
							pdDistributionPoint.loadDepartmentInfo(dip);
							dep=dip.getDepartment();
							pdDepartment.load(dep);
							cust=dep.getCustomer();
							pdCustomer.loadInfo(cust);
						}catch(Exception e){	
							// customer data stays unset when it cannot be loaded
						}							
						// These setters run even when loading failed, so dep may still be null at
						// this point if the load threw before assigning it.
						uisi.setWearerConsNumber(dip.getDistributionPointNumber());
						uisi.setWearerConsDescription(dip.getDescription());						
						uisi.setDepartmentID(dep.getID());
						uisi.setDepartmentNumber(dep.getNumber());
						uisi.setDepartmentDescription(dep.getDescription());												
					}
				}
			// Pool items get a delivery point only from their current distribution point. When
			// only the last distribution point is known, dp stays null and the delivery point
			// fields stay unset.
			if (((UniqueItemPool)ui).getDistributionPoint() != null)
				dp=pdDeliveryPoint.getDeliveryPointForDistribPoint(((UniqueItemPool)ui).getDistributionPoint().getID());
			uisi.setPoolItem(true);
			// cust is set only when a distribution point branch reached the customer. Otherwise
			// the customer identifiers keep their -1 defaults.
			if(cust!=null) {
				uisi.setCustomerName(cust.getName());
				uisi.setCustomerNumber(cust.getNumber());
				uisi.setCustomerID(cust.getID());
				uisi.setVariableServices(cust.getVariableServices());
			}
			
		}		
				
		if(dp!=null){
			uisi.setDeliveryPointCode(dp.getCode());
			uisi.setDeliveryPointDescription(dp.getDescription());
		}		
		if(ui.getBusinessUnit()!=null && ui.getBusinessUnit().getPlant()!=null)
			uisi.setPlantID(ui.getBusinessUnit().getPlant().getID());

		DescriptionObject dObj=null;
		if(ui.getProduct()!=null){
			 uisi.setProductID(ui.getProduct().getID());
			 uisi.setProductCode(ui.getProduct().getCode());
			 
			 dObj=ui.getProduct().getDescription(this.getSession().getCurrentLanguage());
			 uisi.setProductDescription(dObj==null?"":dObj.getDescription());			 
			 uisi.setImageID(ui.getProduct().getImage()==null? -1 : ui.getProduct().getImage().getID());
		}
		if(ui.getSizeDefinition()!=null){
			uisi.setSizeID(ui.getSizeDefinition().getID());
			uisi.setSizeDefinitionCode(ui.getSizeDefinition().getCode());
			uisi.setSizeDefinitionDescr(ui.getSizeDefinition().getDescription());
		}
		if (ui.getFinishingMethod()!=null){
			uisi.setFinishingMethodID(ui.getFinishingMethod().getID());
			uisi.setFinishingMethodCode(ui.getFinishingMethod().getCode());
			dObj=ui.getFinishingMethod().getDescription(this.getSession().getCurrentLanguage());
			uisi.setFinishingMethodDescr(dObj==null?"":dObj.getDescription());				
		}
	
		if (ui.getStay()!=null){
			uisi.setStayNr(ui.getStay().getStayNr());
			
			dObj=ui.getStay().getDescription(this.getSession().getCurrentLanguage());
			uisi.setStayDescription(dObj==null?"":dObj.getDescription());	
		}
		
		uisi.setStayChangeDate(ui.getStayChangeDate());
		
		// flags
		uisi.setFlags(ui.getAllUniqueItemFlags());
		
		// The out route fields are filled only when a planned out route exists. The stop id falls
		// back to -1 when no stop is planned.
		uisi.setEqualOutRoute(false);
		if(ui.getUniqueItemRoute()!=null && ui.getUniqueItemRoute().getPlannedOutRoute()!=null){
			uisi.setPlannedOutRouteID(ui.getUniqueItemRoute().getPlannedOutRoute().getID());
			uisi.setPlannedOutStopID(ui.getUniqueItemRoute().getPlannedOutStop() == null ? -1 : ui.getUniqueItemRoute().getPlannedOutStop().getID());
			uisi.setPlannedOutRouteNumber(ui.getUniqueItemRoute().getPlannedOutRoute().getRouteNumber());		
			String str=ui.getUniqueItemRoute().getPlannedOutRoute().getDescription();
			if (str==null)
				str="";
			uisi.setPlannedOutRouteDescription(str);			
		
			uisi.setPlannedOutDayOfWeek("");
			// the day name is only shown when the planned out date falls within the next week
			if(ui.getUniqueItemRoute().getPlannedOutDate()!=null && ABSDateUtils.getNoDaysInBetween(new Date(), ui.getUniqueItemRoute().getPlannedOutDate())<=6 ){                  
				
				int dayNo=ABSDateUtils.getABSDayOfWeek(ui.getUniqueItemRoute().getPlannedOutDate());
				dayNo=ABSDateUtils.fromABSToJavaDayOfWeek(dayNo);
				uisi.setPlannedOutDayOfWeek(dayDesc[dayNo] );
			}
		}
		uisi.setWashes(ui.getWashesTotal());
		uisi.setRepairs(ui.getRepairsTotal());
		
		// Garment insurance comes from the current customer for non-pool items. For pool items it
		// comes from the last customer, and a failed lookup is only logged, leaving insurance
		// unset.
		if(ui instanceof UniqueItemNonPool){
			if(ui.getFinishingMethod()!=null) uisi.setFinishingMethodID(ui.getFinishingMethod().getID());
			if(ui.getCustomer()!=null) uisi.setGarmentInsurance(ui.getCustomer().getGarmentInsurance());
		}else{
			if(ui.getLastCustomer()!=null){
				try {
					Customer cust=pdCustomer.getCustomerMinimalInfo(ui.getLastCustomer().getID());
					uisi.setGarmentInsurance(cust.getGarmentInsurance());
					
					
				} catch (Exception e) {
					ExceptionHandlerServer.handleWithLogOnly(e, " ");
				}
			}
		}
		
		if(ui.getUniqueItemFixedInfo()!=null) 
			uisi.setEndDateFullRent(ui.getUniqueItemFixedInfo().getEndDateFullRent());
		
		uisi.setCustomerOwned(ui.isCustomerOwned());
		
		// Age is the days in circulation before the previous issue plus the days since the last
		// issue, divided by 7 with integer division, then made non-negative. For example, 20 prior
		// days plus 15 days since issue gives 35 / 7 = 5 weeks. This line reads the fixed info
		// without the null check applied a few lines above.
		uisi.setAgeInWeeks(Math.abs((ui.getUniqueItemFixedInfo().getDaysInCircPrevIssue()+ABSDateUtils.getDaysBetween(ui.getUniqueItemFixedInfo().getLastIssueDate(), new java.sql.Date(System.currentTimeMillis())))/7));
		
		if (ui.getBusinessUnit() != null)
			uisi.setBusinessUnitID(ui.getBusinessUnit().getID());
		
		try {
			// 3: repair flag, 19: rewash flag
			uisi.setHasRepairAutoFlagForCheckpointScan(pdAutomaticFlag.hasAutoFlagForCheckpointScan(3,uisi.getBusinessUnitID()));
			uisi.setHasRewashAutoFlagForCheckpointScan(pdAutomaticFlag.hasAutoFlagForCheckpointScan(19,uisi.getBusinessUnitID()));
		} catch (Exception ex) {
			uisi.setHasRepairAutoFlagForCheckpointScan(false);
			uisi.setHasRewashAutoFlagForCheckpointScan(false);
		}
		
		uisi.setAllowToReplaceInActivePLPC(ui.isAllowToReplaceInActivePLPC());
	}
	
	/**
	 * A customer item looks up its layout by customer, wearer function and the PLPC id. Both of
	 * the latter fall back to -1 when unknown.
	 */
	private void setLabelLayout(UniqueItem unique, UniqueItemScanInfo uisi)throws ServerArchipelException {
	
		if(unique.getCustomer() != null) {
			long customerID = unique.getCustomer().getID();
			long plpcID = -1;
			// A PLPC id is looked up only when product and finishing method are both known. A
			// missing size is passed as -1.
			if ((unique.getProduct() != null) && (unique.getFinishingMethod() != null)) {
				long sizeDefinitionID = unique.getSizeDefinition() != null ? unique.getSizeDefinition().getID() : -1;
				plpcID=pdPlpc.getPlpcId(customerID,unique.getProduct().getID(),sizeDefinitionID,unique.getFinishingMethod().getID());
			}	
			
			long wearerFunctionID = -1; 
			// The wearer employment is dereferenced without a null check, so a non-pool item with
			// a customer must have one.
			if (unique instanceof UniqueItemNonPool && (((UniqueItemNonPool)unique).getWearerEmployment()).getWearerFunction() != null ) 	
				wearerFunctionID = ((UniqueItemNonPool)unique).getWearerEmployment().getWearerFunction().getID();
				
			LabelLayout labelLayout = pdUniqueItem.getConfiguredLabelLayout(customerID, wearerFunctionID, plpcID, 1);
			uisi.setLabelLayoutID(labelLayout != null ? labelLayout.getID() : -1);
		}
		else {
			// Without a customer, only pool items with no related customer get the generic pool
			// layout. Everything else gets -1.
			if (!(unique instanceof UniqueItemPool) || unique.getRelatedCustomer() != null ) {
				uisi.setLabelLayoutID(-1);
			}
			else {
				LabelLayout labelLayout = pdLabelLayout.getLabelLayoutForPoolItems();
				uisi.setLabelLayoutID(labelLayout != null ? labelLayout.getID() : -1);
			}
		}
	}

}
