package obvatia.bl.scan;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericManager;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Route;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Modification;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.SubstituteProduct;
import obvatia.bl.product.SubstituteSize;
import obvatia.bl.product.Supplier;
import obvatia.dal.AbsTransactional;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.delivery.PDRoute;
import obvatia.dal.garment.PDStockDefinitionPerItem;
import obvatia.dal.garment.PDStockReservationPerGrade;
import obvatia.dal.garment.PDWearerBudgetTransaction;
import obvatia.dal.garment.PDWearerEmployment;
import obvatia.dal.garment.PDWearerInventory;
import obvatia.dal.product.PDProduct;
import obvatia.dal.scan.PDIssueHistory;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.dto.DTONumber2;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

/**
 * Issues non-pool stock to a wearer inventory, either as unique items or as one non-unique
 * quantity. It writes issue history, emblem records and the inventory counters, updates passive
 * stock, and updates the budget, all within one committed transaction.
 */
@Service
@Scope(proxyMode=ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class ScanMgr extends GenericManager implements IScanMgr{

	private PDUniqueItem pdUniqueItem;
	private PDWearerEmployment pdWearerEmployment;
	private PDWearerInventory pdWearerInventory;
	private PDCustomer pdCustomer;
	private PDIssueHistory pdIssueHistory;
	private PDProduct pdProduct;
	private PDStockReservationPerGrade pdStockReservationPerGrade;
	private PDStockDefinitionPerItem pdStockDefinitionPerItem;
	private PDWearerBudgetTransaction pdWearerBudgetTransaction;
	private PDRoute pdRoute;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	@AbsTransactional(doCommit=true)
	public ArrayList issueNonPoolItemFromStock(
    		long ldeliveryDate, 
    		long routeID, 
    		long wearerInventoryID, 
    		long processBusinessUnitID, 
    		boolean issueUnique, 
    		long reasonCodeID, 
    		long reqQualityGradeID, 
    		long qualityGradeID, 
    		int startRentFrom, 
    		long lstartDateFullRent, 
    		long lendDateFullRent, 
    		long lflagStartDate, 
    		boolean itemFreeOfCharge, 
    		boolean itemWillBeSold, 
    		boolean customerRelated, 
    		boolean outscanDelivery, 
    		boolean fromUniqueStock, 
    		List typeOfStock, 
    		String idCode,
    		int quantity,
    		List modifications, 
    		List emblems, 
    		long codeLabelLayoutID, 
    		long nameLabelLayoutID, 
    		List stockReservations, 
    		boolean issueAsLeaseItem, 
    		double replacementPrice, 
    		boolean putMissingFlag, 
    		long lmissingFlagDate, 
    		String missingFlagRemark, 
    		SubstituteProduct substProduct, 
    		SubstituteSize substSize, 
    		boolean updateUniqueItemsProductSize, 
    		boolean calledFromDirectIssue, 
    		List uiFlagMissingModifications,
    		long wearerEmploymentID, 
    		long customerID, 
    		long plpcID,
    		long stopID,
    		DTONumber2 dtoPhaseInQty,
    		String secondaryID
    		) throws ServerArchipelException {

		ArrayList valuesToReturn = new ArrayList();
		//The dates come in as long values and are converted to java.sql.Date to be used hereafter
		Date deliveryDate = ABSDateUtils.fromLongToDate(ldeliveryDate);
		Date startDateFullRent = ABSDateUtils.fromLongToDate(lstartDateFullRent);
		Date endDateFullRent = ABSDateUtils.fromLongToDate(lendDateFullRent);
		Date flagStartDate = ABSDateUtils.fromLongToDate(lflagStartDate);
		Date missingFlagDate = ABSDateUtils.fromLongToDate(lmissingFlagDate);

		UniqueItemNonPool uniqueItem = null;
		SizeDefinition unfinishedSDef = null;
		boolean fromModifiedStock = false;
		boolean oldCustomerOwned = false;
		Customer oldCustomerRelated = null;
		Product oldProduct = null;
		// Wearer Garment Budget
		int wearerGarmentBudgetValue = -1;
		if (wearerEmploymentID > 0 && customerID > 0 && plpcID > 0) {
			wearerGarmentBudgetValue = scanService.validateWearerGarmentBudget(wearerEmploymentID, customerID, plpcID, 
				(idCode != null && !"".equals(idCode)) ? 1 : quantity);
		}
		
		WearerInventory wearerInventory = new WearerInventory(wearerInventoryID);
		// The wearer inventory row is locked before it is loaded, so its counters cannot change
		// under this transaction until they are stored back further down.
		pdWearerInventory.lockAndGetUpdateInfo(wearerInventory);
		pdWearerInventory.loadInfo(wearerInventory);
		pdProduct.loadInfo(wearerInventory.getProduct());
		pdWearerEmployment.loadRelatedInfo(wearerInventory.getWearerEmployment());

		Supplier supplier = null;
		if(scanService.hasAdvancedPurchasing()){
			supplier = stockRoomService.getProductDefaultSupplierForAdvancePurchasing(processBusinessUnitID);
		}
		
		if (supplier==null){
			supplier = pdProduct.getSupplierInfo(wearerInventory.getProduct().getID());
		}
        BusinessUnit processBusinessUnit = new BusinessUnit(processBusinessUnitID);
		Route route = null;
		if (routeID!=-1) route = new Route(routeID);
        if (route!=null) pdRoute.loadInfo(route);
        ReasonCode reasonCode = new ReasonCode(reasonCodeID);
        Customer relatedCustomer = null;
        if (customerRelated) {
            relatedCustomer = wearerInventory.getWearerEmployment().getWearer().getCustomer().getRelatedCustomer();
        }
        QualityGrade qualityGrade = new QualityGrade(qualityGradeID);
        // When a substitute is used, a grade set on the substitute size replaces the passed grade.
        // This check reads substSize whenever substProduct is set, so both must be given together.
        if (substProduct!=null && substSize.getQualityGrade()!=null) {
        	qualityGrade=substSize.getQualityGrade();
        }
        QualityGrade requestedGrade = new QualityGrade(reqQualityGradeID);
        List<QualityGrade> cachedQG = new ArrayList<QualityGrade>();

        long codeLabelPrinterID = scanService.getConfiguredLabelPrinterID(codeLabelLayoutID);
        long nameLabelPrinterID = scanService.getConfiguredLabelPrinterID(nameLabelLayoutID);

        long oldQualityGradeID = -1L;
        StockRoomLocation oldSrl = null;
		ScanProcedures scanProcedures = getScanProcedures();
		
        // A scanned ID code identifies exactly one item, so any requested quantity is replaced by
        // 1 whenever an ID code is given. The array sizes and the loop below depend on this.
        if (idCode!=null && !"".equals(idCode)) quantity=1;
        // This array is only filled for items created in this call, not for items taken from
        // unique stock. The unique issue-history loop reads it only when fromUniqueStock is false,
        // so every slot read there has been set.
        UniqueItemNonPool[] uinpGenerated = new UniqueItemNonPool[quantity];

        for(int i = 0; i < quantity; i = i + 1) {
			// A new garment sequence number is drawn for every item, including non-unique ones, so
			// each item in the quantity gets its own number.
			int garmSeqNo = scanService.getNextSequenceWI(wearerInventory.getID());
			if (issueUnique) {
				if (fromUniqueStock) {
					uniqueItem = (UniqueItemNonPool) scanService.getUniqueItemForIssue(idCode);
					// An item that still carries a temporary ID takes the scanned code as its
					// primary ID and stops being temporary.
					if (uniqueItem.getUniqueItemFixedInfo().isTemporaryID()) {
						uniqueItem.setPrimaryID(idCode);
						uniqueItem.getUniqueItemFixedInfo().setTemporaryID(false);
					}
					// The grade, location, ownership, size and product are captured here, before
					// the issue call below can change them. The passive stock update at the end
					// passes these old values on.
					oldQualityGradeID = uniqueItem.getUniqueItemFixedInfo().getQualityGrade().getID();
					oldSrl = uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation();
					oldCustomerOwned = uniqueItem.isCustomerOwned();
					oldCustomerRelated = uniqueItem.getRelatedCustomer();
					unfinishedSDef = uniqueItem.getSizeDefinition();
					oldProduct = uniqueItem.getProduct();
					ArrayList modificatons = pdUniqueItem.loadAllModifications(uniqueItem.getID());
					if (modificatons!=null && !modificatons.isEmpty()) {
						Iterator it = modificatons.iterator();
						// The scan stops at the first modification that is not stocked with a
						// standard size. One such modification is enough to mark the item as
						// coming from modified stock.
						while (it.hasNext() && !fromModifiedStock) {
							Modification m = (Modification)it.next();
							if (m!=null && !m.isStockWithStandardSize()) fromModifiedStock = true;
						}
					}
				} else {
					uniqueItem = new UniqueItemNonPool();
					if(idCode!=null && !"".equals(idCode))
						uniqueItem.setPrimaryID(idCode);
					else
						uniqueItem.setPrimaryID(scanService.generateIdCode(1));
					
					// The secondary ID mirrors the primary ID only when the business unit is
					// configured for it. An explicit secondaryID argument set further down
					// overrides this value.
					if(scanService.isAssignIDCodeToSecondary(processBusinessUnitID, 1, uniqueItem.getPrimaryID())) {
						uniqueItem.setSecondaryID(uniqueItem.getPrimaryID());
					}
					uinpGenerated[i] = uniqueItem;
				}
				if(secondaryID!=null) {
					uniqueItem.setSecondaryID(secondaryID);	
				}
				// typeOfStock must hold an Integer for every index up to quantity when issuing
				// unique items. Otherwise this cast or the get call fails.
				int stockType = ((Integer)typeOfStock.get(i)).intValue();
				// stock type 3 is customer owned stock
				boolean fromCustomerOwnedStock = (stockType==3);
				boolean issueCustomerOwned = (itemWillBeSold || uniqueItem.isCustomerOwned() || fromCustomerOwnedStock);
				// A related customer found earlier is kept. Only when none is set does a
				// customer-owned issue fall back to the wearer's own customer. Once set, this
				// value carries over to the later iterations.
				if (issueCustomerOwned && relatedCustomer==null) {
					relatedCustomer = wearerInventory.getWearerEmployment().getWearer().getCustomer();
				}
				valuesToReturn.addAll(
					scanProcedures.issueNonPoolUniqueItem(
							false, 
							wearerInventory, 
							wearerInventory.getProduct(), 
							wearerInventory.getSizeDefinition(), 
							wearerInventory.getFinishingMethod(),
							wearerInventory.getWearerEmployment(), 
							-1, 
							processBusinessUnit, 
							deliveryDate, 
							route, 
							startRentFrom, 
							startDateFullRent, 
							endDateFullRent, 
							reasonCode, 
							flagStartDate, 
							supplier, 
							(supplier!=null) ? supplier.getCurrency() : null, 
							relatedCustomer, 
							itemWillBeSold, 
							itemFreeOfCharge, 
							qualityGrade, 
							requestedGrade, 
							garmSeqNo, 
							true,
							uniqueItem, 
							modifications, 
							emblems, 
							codeLabelLayoutID, 
							nameLabelLayoutID, 
							codeLabelPrinterID, 
							nameLabelPrinterID, 
							fromUniqueStock, 
							issueAsLeaseItem, 
							replacementPrice, 
							putMissingFlag, 
							missingFlagDate, 
							missingFlagRemark, 
							substProduct, 
							substSize, 
							null,
							issueCustomerOwned, 
							updateUniqueItemsProductSize, 
							calledFromDirectIssue, 
							uiFlagMissingModifications,
							0,
							stopID,
							dtoPhaseInQty,
							cachedQG)
					);
					// When the issue is not delivered by an outscan, the item is out-scanned right
					// here. Its flags are cleared and its last out route and date are set first,
					// so the outscan sees them.
					if(!outscanDelivery) {
						uniqueItem.setAllUniqueItemFlags(null);
						if(uniqueItem.getUniqueItemRoute() != null){
							uniqueItem.getUniqueItemRoute().setLastOutRoute(route);
							uniqueItem.getUniqueItemRoute().setLastOutDate(deliveryDate);
						}
						// The inventory's finishing method is applied only when the item has none
						// of its own, so the outscan always has one to work with.
						if(uniqueItem.getFinishingMethod() == null) uniqueItem.setFinishingMethod(wearerInventory.getFinishingMethod());
						scanProcedures.processOutScan(uniqueItem, null, true, true, null, null, -1L, true, 0L, null, false, null, reasonCodeID, -1);
					}
				} else {
					valuesToReturn.addAll(
						scanProcedures.issueNonPoolNonUniqueItem(
							wearerInventory, 
							wearerInventory.getWearerEmployment(), 
							startDateFullRent, 
							flagStartDate, 
							reasonCode, 
							itemFreeOfCharge, 
							garmSeqNo, 
							codeLabelLayoutID, 
							nameLabelLayoutID,  
							codeLabelPrinterID,  
							nameLabelPrinterID, 
							putMissingFlag, 
							missingFlagDate, 
							substProduct, 
							substSize, 
							0L)
						);
				}
			}
		// Issue history is written here only for items not taken from unique stock. Items from
		// unique stock are handled by the issue call inside the loop.
		if (!fromUniqueStock) {// create the issue history for non unique items
			if (!issueUnique) {
				StockReservationPerGrade srg = null;
				// Only the first stock reservation is used. It is copied before loading, so the
				// caller's list entries are not modified.
				if (stockReservations!=null && !stockReservations.isEmpty()) {
					StockReservationPerGrade srg1 = (StockReservationPerGrade)stockReservations.get(0);
					srg = (StockReservationPerGrade)srg1.makeCopy();
					pdStockReservationPerGrade.loadInfo(srg);
					pdStockDefinitionPerItem.loadInfo(srg.getStockDefinitionPerItem());
				}
				// start rent from 1 means the rent starts today instead of on the delivery date
				IssueHistory issueHistory =  
					NonUniqueItem.makeIssueHistory(
						getSession().toUserSession(), 
						processBusinessUnit, 
						wearerInventory.getWearerEmployment().getWearer().getCustomer(), 
						relatedCustomer, 
						(startRentFrom == 1 ? new Date(System.currentTimeMillis()) : deliveryDate), 
						itemFreeOfCharge, 
						itemWillBeSold, 
						qualityGrade, 
						requestedGrade,
						reasonCode, 
						wearerInventory.getProduct(), 
						wearerInventory.getSizeDefinition(), 
						wearerInventory.getWearerEmployment());
				// One history row is created for the whole non-unique quantity, instead of one row
				// per item.
				issueHistory.setQuantity(quantity);
				if (srg!=null && srg.getStockDefinitionPerItem()!=null) {
					issueHistory.setStockRoom(srg.getStockDefinitionPerItem().getStockRoom());
				}
				// When a substitute is issued, the history records the substitute product and
				// size. The product and size the wearer inventory asked for are kept in the
				// substitute fields.
				if (substProduct!=null) {
					issueHistory.setProduct(substProduct.getProduct());
					issueHistory.setSizeDefinition(substSize.getSize());
					if (substSize.getQualityGrade()!=null) issueHistory.setIssueGrade(substSize.getQualityGrade());
					issueHistory.setSubstituteProduct(wearerInventory.getProduct());
					issueHistory.setSubstituteSizeDefinition(wearerInventory.getSizeDefinition());
				}
				getScanProcedures().postIssueHistoryStatusToFreeOfCharge(
						issueHistory, processBusinessUnit, null, wearerInventory.getWearerEmployment(), quantity);
				issueHistory.setWorkOrder(null);
				issueHistory.setOriginalGrade(srg!=null ? srg.getQualityGrade() : null);
				issueHistory.setOriginalStockDefPerItem(srg!=null ? srg.getStockDefinitionPerItem() : null);
				issueHistory.setStockRoomLocation(srg!=null ? srg.getFirstLocation() : null);
				issueHistory.setFromNonUniqueStock(true);
				pdIssueHistory.create(issueHistory);
				Customer customerForEmblems = wearerInventory.getWearerEmployment().getWearer().getCustomer();

				scanProcedures.updateUIEmblems(
					emblems,
					null, 
					wearerInventory.getProduct(), 
					issueHistory, 
					customerForEmblems, 
					wearerInventory.getWearerEmployment().getDistributionPoint(), 
					wearerInventory.getWearerEmployment(), 
					reasonCode, 
					getScanProcedures().computeEmblemHistoryStatus(itemFreeOfCharge, customerForEmblems),
					quantity,
					0L);
				if (itemWillBeSold) {
					WearerEmployment wearerEmployment = wearerInventory.getWearerEmployment();
					Customer customer = wearerInventory.getWearerEmployment().getWearer().getCustomer();
					scanProcedures.createGarmentSalesHistory(
							null, 
							customer, 
							wearerEmployment.getDistributionPoint().getDepartment(), 
							wearerEmployment.getDistributionPoint(), 
							wearerEmployment, 
							wearerInventory.getProduct(), 
							wearerInventory.getSizeDefinition(), 
							requestedGrade, 
							customerRelated, 
							quantity, 
							0D, 
							(srg!=null && srg.getStockDefinitionPerItem()!=null) ? srg.getStockDefinitionPerItem().getStockRoom() : null, 
							null, 
							0, 
							reasonCode
					);
				}
			} else { //IT'S UNIQUE
				// For unique items, one history row and one set of emblem records is created per
				// generated item, each counting as quantity 1.
				for (int i=0; i<uinpGenerated.length; i++) {
					// create the issue history for unique, non pool items
					StockReservationPerGrade srg = null;
					if (stockReservations!=null && !stockReservations.isEmpty()) {
						StockReservationPerGrade srg1 = (StockReservationPerGrade)stockReservations.get(0);
						srg = (StockReservationPerGrade)srg1.makeCopy();
						pdStockReservationPerGrade.loadInfo(srg);
						pdStockDefinitionPerItem.loadInfo(srg.getStockDefinitionPerItem());
					}
	                IssueHistory issueHistory = uinpGenerated[i].makeIssueHistory(
	                		getSession().toUserSession(), 
							(uniqueItem.getStatus().getCode().equals("20"))? new Date(System.currentTimeMillis()) : null, 
							wearerInventory.getWearerEmployment().getWearer().getCustomer(), 
							requestedGrade.getID(), 
							itemFreeOfCharge);
					if (srg!=null && srg.getStockDefinitionPerItem()!=null) {
						issueHistory.setStockRoom(srg.getStockDefinitionPerItem().getStockRoom());
					}
					if (substProduct!=null) {
						issueHistory.setProduct(substProduct.getProduct());
						issueHistory.setSizeDefinition(substSize.getSize());
						if (substSize.getQualityGrade()!=null) issueHistory.setIssueGrade(substSize.getQualityGrade());
						issueHistory.setSubstituteProduct(wearerInventory.getProduct());
					}
					// Unlike the non-unique branch, the substitute size is set even when no
					// substitute product is used.
					issueHistory.setSubstituteSizeDefinition(wearerInventory.getSizeDefinition());
					getScanProcedures().postIssueHistoryStatusToFreeOfCharge(
							issueHistory, processBusinessUnit, uniqueItem, wearerInventory.getWearerEmployment(), 0);
					issueHistory.setWearerEmployment(wearerInventory.getWearerEmployment());
					issueHistory.setDistributionPoint(wearerInventory.getWearerEmployment().getDistributionPoint());
					// The invoiced business unit can only be looked up when the history has a
					// customer.
					if (issueHistory.getCustomer()!=null) {
						issueHistory.setInvoicedBusinessUnit(
														pdProduct.getInvoiceBusinessUnit(issueHistory.getCustomer().getID(), 
														issueHistory.getProduct().getID(), true, false));
					}
					issueHistory.setWorkOrder(null);
					pdIssueHistory.create(issueHistory);

					// split the emblem quantities over the issued items
                    ArrayList processedEmblems = new ArrayList();
                    if (emblems!=null) {
                        Iterator ite = emblems.iterator();
                        while(ite.hasNext()){
                            UniqueItemEmblem uie = (UniqueItemEmblem)ite.next();
                            UniqueItemEmblem uie1 = (UniqueItemEmblem)uie.makeCopy();
                            // Each generated item gets an equal share of every emblem quantity,
                            // using integer division: 5 emblems over 2 items gives 2 each, and the
                            // remainder of 1 is not assigned to any item.
                            uie1.setQuantity(uie.getQuantity()/quantity);
                            processedEmblems.add(uie1);
                        }
                    }

					scanProcedures.updateUIEmblems(
						processedEmblems, 
						uinpGenerated[i], 
						wearerInventory.getProduct(), 
						issueHistory, 
						wearerInventory.getWearerEmployment().getWearer().getCustomer(), 
						wearerInventory.getWearerEmployment().getDistributionPoint(), 
						wearerInventory.getWearerEmployment(), 
						reasonCode, 
						issueHistory.getIssueStatus(), 
						1,
						0L);
				} 
			}
		}
        // When nothing is in circulation or free of charge yet, this issue activates the inventory
        // today. The inactive date is moved up to today if it lies in the past, so it never falls
        // before the active date.
        if (wearerInventory.getFreeOfChargeQty()+wearerInventory.getCircInventory()==0) {
            Date today = new Date(System.currentTimeMillis());
            wearerInventory.setDateActive(today);
			if (wearerInventory.getDateInActive().before(today)) {
				wearerInventory.setDateInActive(today);
			}
		}
		// Free-of-charge items and circulating items are counted separately, and both add the full
		// quantity.
		if (itemFreeOfCharge) {
			wearerInventory.setFreeOfChargeQty(wearerInventory.getFreeOfChargeQty()+quantity);
        } else {
			wearerInventory.setCircInventory(wearerInventory.getCircInventory()+quantity);
			if (wearerInventory.getWearerEmployment().getWearer().getCustomer().isSwingSuitDelivery()) {
				// For swing-suit customers, the swing-suit status is set to 1 once circulation
				// exceeds half the maximum inventory, using integer division. For example, a
				// maximum of 5 gives a limit of 2, so the third item triggers it. This happens
				// only when the status is not already 2 and the billing method for plpcID is 1.
				if (wearerInventory.getCircInventory()>(wearerInventory.getMaxInventory() / 2) && wearerInventory.getSwingSuitStatus()!=2) {
					if (scanService.getBillingMethod(plpcID) == 1) {
						wearerInventory.setSwingSuitStatus((short)1);
					}
				}
			}
		}

		// The inventory is stored before any stock updates, so it is persisted even if a later
		// step throws.
		pdWearerInventory.storeInfo(wearerInventory);
		
		// Passive stock is recorded for either the requested product or the substitute product,
		// never both. The condition on substProduct keeps these two blocks exclusive.
		if (wearerInventory.getProduct().isRecordPassiveStock() && substProduct==null) {
			if (fromUniqueStock) {
				// The stock room location captured before the issue is put back, so the stock
				// update works from the location the item was taken from.
				uniqueItem.getUniqueItemFixedInfo().setStockRoomLocation(oldSrl);
				scanService.updateUniqueStockNoWO(uniqueItem, unfinishedSDef, fromModifiedStock, oldQualityGradeID, 
					oldCustomerOwned, oldCustomerRelated, reasonCodeID, oldProduct, pdWearerInventory.isSales(reasonCodeID, wearerInventory.getID()));
			}
			else scanService.updateNonUniqueStockNoWO(stockReservations, oldCustomerOwned, 
					reasonCodeID, pdWearerInventory.isSales(reasonCodeID, wearerInventory.getID()), wearerInventory);
		}
		if (substProduct!=null && substProduct.getProduct().isRecordPassiveStock()) {
			if (fromUniqueStock) {
				uniqueItem.getUniqueItemFixedInfo().setStockRoomLocation(oldSrl);
				scanService.updateUniqueStockNoWO(uniqueItem, unfinishedSDef, fromModifiedStock, oldQualityGradeID, 
					oldCustomerOwned, oldCustomerRelated, reasonCode.getID(), oldProduct, pdWearerInventory.isSales(reasonCodeID, wearerInventory.getID()));
			}
			else {
				scanService.updateNonUniqueStockNoWO(stockReservations, oldCustomerOwned,  
						reasonCode.getID(), pdWearerInventory.isSales(reasonCodeID, wearerInventory.getID()), wearerInventory);
			}
		}
		
	  	//Update wearer budget actual	
		if(systemSettingsAndModulesMgr.hasModule(ABSModules.WEARERGARMENTSBUDGET)) {
			Customer c = pdCustomer.getCustomerMinimalInfo(customerID);
			if (c.isWearerGarmentsBudget()) {
				long[] wearerActBudget = new long[4];
				// Index 1 and index 2 of the returned actual-budget array are passed on. Both are
				// narrowed to int.
				wearerActBudget = pdWearerEmployment.getWearerActualBudget(wearerEmploymentID, new Date(System.currentTimeMillis()), new Date(System.currentTimeMillis()));
				pdWearerBudgetTransaction.updateBudgetForIssue(wearerEmploymentID, wearerInventory.getProduct().getID(), -1, wearerGarmentBudgetValue, (int)wearerActBudget[1], (int)wearerActBudget[2], quantity, issueUnique);
			}
		}

        return valuesToReturn;
	}
}
