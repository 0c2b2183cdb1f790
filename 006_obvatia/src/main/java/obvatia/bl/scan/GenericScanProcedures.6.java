package obvatia.bl.scan;

import obvatia.bl.ABSModules;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.contract.ContractService;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ResidualValueHistory;
import obvatia.bl.garment.GDTransaction;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WearerInventoryModification;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServerCache;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDDepartment;
import obvatia.dal.customer.PDDistributionPoint;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.customer.PDResidualValueHistory;
import obvatia.dal.customer.PDResidualValueScheme;
import obvatia.dal.garment.PDGDTransaction;
import obvatia.dal.garment.PDGarmentDispenser;
import obvatia.dal.garment.PDQualityGrade;
import obvatia.dal.garment.PDWearer;
import obvatia.dal.garment.PDWearerEmployment;
import obvatia.dal.garment.PDWearerInventory;
import obvatia.dal.product.PDProduct;
import obvatia.dal.product.PDSizeDefinition;
import obvatia.dal.scan.PDRaggedItem;
import obvatia.dal.scan.PDUniqueBundle;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.dal.scan.PDUniqueItemNonPool;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Iterator;

public class GenericScanProcedures implements MethodObject {

	private Date calculateDeliveryDateForUniqueItem( UniqueItem uniqueItem, ProductListPerCustomer plpc, UniqueItemPool uip) {
		// A planned out date already on the route takes precedence
		if ( uniqueItem.getUniqueItemRoute() != null) {
			if ( uniqueItem.getUniqueItemRoute().getPlannedOutDate() != null) {
				return uniqueItem.getUniqueItemRoute().getPlannedOutDate();
			}
		}
		Date nextVisitDate = Date.valueOf(LocalDate.now());
		try {
			Date uniqueItemInscanDate = m_inscanDate;
			if ( ((UniqueItemPool) uniqueItem).getDistributionPoint() != null) {
				DistributionPoint dip = new DistributionPoint(uip.getDistributionPoint().getID());
				if ( dip != null) {
					pdDistributionPoint.loadInfo(dip);
					pdDistributionPoint.loadDepartmentInfo(dip);
					pdDepartment.load(dip.getDepartment());
				}
			} else if (((UniqueItemPool) uniqueItem).getLastDistributionPoint() != null) {
				DistributionPoint dip = new DistributionPoint(((UniqueItemPool) uniqueItem).getLastDistributionPoint().getID());
				if ( dip != null) {
					pdDistributionPoint.loadInfo(dip);
					pdDistributionPoint.loadDepartmentInfo(dip);
					pdDepartment.load(dip.getDepartment());
				}
			}

			// Determine the out delivery date through the scan procedures
			if ( scanProcedures == null ) {
				scanProcedures = Main.getBean(ScanProcedures.class);
				scanProcedures.initialize(null);
			}
			pdUniqueItem.load(uip);
			if ( getDeliveryDetermination() == 0) {
				scanProcedures.determineAndFillRoute(uip, false, uniqueItemInscanDate, plpc, false);
			} else {
				scanProcedures.determineDeliveryDateInscan(uip, uniqueItemInscanDate, plpc, true);
			}
			nextVisitDate = uip.getUniqueItemRoute().getPlannedOutDate();
		} catch (Exception ex) {
			ExceptionHandlerServer.addToLogOnly("lastVisitDate2 not use the next del date, for reason : " + ex.getMessage());
		}
		return nextVisitDate;
	}

	public void createBundle(String bundleID,int maxInventory) throws ServerArchipelException{
		if(currentUniqueBundle!=null){
			currentUniqueBundle.setPrimaryID(bundleID);
			currentUniqueBundle.setMaxQuantity(maxInventory);
			pdUniqueBundle.storeInfo(currentUniqueBundle);
			currentUniqueBundle=null;
		}
	}

	public void setCurrentUniqueBundle(UniqueBundle ub) {
		this.currentUniqueBundle = ub;
	}

	/**
	 * Update the stock location in which the items should be deposited for one unique item.
	 * @param uiID The unique item to update the deposit stock location for
	 * @param depositStockScanLocation The deposit stock location to update
	 * @throws ServerArchipelException
	 */
	public void updateUniqueItemDepositStockLocation(long uiID, String depositStockScanLocation) throws ServerArchipelException{
		UniqueItem currentUniqueItem = getCurrentUniqueItem(uiID);
		((UniqueItemNonPool)currentUniqueItem).setDepositStockLocation(depositStockScanLocation);
		pdUniqueItemNonPool.storeInfo((UniqueItemNonPool)currentUniqueItem);
	}

	public void updateMaxQuantityUniqueBundle(int maxQuantity) throws ServerArchipelException{
		currentUniqueBundle.setMaxQuantity(maxQuantity);
		pdUniqueBundle.storeInfo(currentUniqueBundle);
	}

	protected boolean isReissueRaggedItem() throws ServerArchipelException{
		try{
			boolean reissueRaggedItem = systemSettingsAndModulesMgr.getBooleanSettingValue(
					(plantProcess==null?getSession().getCurrentBusinessUnit().getPlant():plantProcess.getPlant()),
					"REISSUERAGGEDITEM");
			return reissueRaggedItem;
		}catch(Exception e){
			ExceptionHandlerServer.handle(e,res.getString("Scanning"),res.getString("Error_getting1")+" REISSUERAGGEDITEM "+res.getString("systemsetting_"),false,true);
			return false;
		}
	}

	/**
	 * Get replacement price for related customer (price list) for ragged item
	 * @param rag RaggedItem
	 * @return the actual replacement price, or 0 when no price list entry is found
	 * @throws ServerArchipelException
	 */
	public double determineReplacementPriceForRaggedItem(RaggedItem rag) throws ServerArchipelException {
		ProductListPerCustomer plpc = null;
		WearerEmployment we= null;
		Timestamp timestamp = Timestamp.valueOf(LocalDateTime.now());
		Date today = new Date(timestamp.getTime());
		if(rag.getWearerEmploymentLink()!=null){
			we=new WearerEmployment(rag.getWearerEmploymentLink().getID());
		}else if(rag.getLastWearerEmpLink()!=null){
			we=new WearerEmployment(rag.getLastWearerEmpLink().getID());
		}

		UniqueItemNonPool ui = new UniqueItemNonPool();
		ui.setProduct(new Product(rag.getProductLink().getID()));
		ui.setSizeDefinition(new SizeDefinition(rag.getSizeDefinitionLink().getID()));
		ui.setFinishingMethod(rag.getFinishingMethod());
		ui.setWearerEmployment(we);

		UniqueItemFixedInfo uif = new UniqueItemFixedInfo();
		uif.setHistReplacementPriceFirstUse(rag.getHistReplacementPriceFirstUse());
		uif.setHistReplacementPriceLastUse(rag.getHistReplacementPriceLastUse());
		ui.setUniqueItemFixedInfo(uif);
		plpc =pdProductListPerCustomer.getProductListPerCustomerForUniqueItem(today,  ui, -1, false, true);
		double replacementPrice =0;
		if(plpc!=null){
			if(plpc.getResidualValueScheme()!=null){
				pdResidualValueScheme.loadInfo(plpc.getResidualValueScheme());
			}
			try {
				replacementPrice = contractService.calculateActualReplacementPrice(plpc, ui.getUniqueItemFixedInfo());
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		return replacementPrice;
	}
	
	public void createUniqueItemFromRag() throws ServerArchipelException {
		Timestamp timestamp = Timestamp.valueOf(LocalDateTime.now());
		Date today = new Date(timestamp.getTime());

		boolean hasResidualValueHistory=systemSettingsAndModulesMgr.hasModule(ABSModules.RESIDUALVALUEHISTORY);
		int cogRuleReissuedRaggedItem = 0;
		try {
			cogRuleReissuedRaggedItem= systemSettingsAndModulesMgr.getIntSettingValue(getSession().getCurrentBusinessUnit().getPlant(), "COGRULEREISSUEDRAGGEDITEM");
		} catch (Exception ex) {
			ExceptionHandlerServer.addToLogOnly("System setting COGRULEREISSUEDRAGGEDITEM not found !");
		}

		RaggedItem rag = currentRaggedItem;

		if(rag.getWearerEmploymentLink()==null) {
			throw new ServerArchipelException(res.getString("msgNoWearerEmployment"),res.getString("msgNoWearerEmployment"));
		}


		UniqueItem ui = null;
		ui=createUniqueItemFromRagged(timestamp, today, rag);

		UniqueItemFixedInfo uif = createUniqueItemFixedInfoFromRagged(today, rag);
		ui.setUniqueItemFixedInfo(uif);

		WearerEmployment we = null;
		if(rag.getPoolItem()==2) {

			ui.setPoolItem(2);
			setValuesForUniqueItemNonPoolFromRagged(today, hasResidualValueHistory, cogRuleReissuedRaggedItem, rag, ui, uif);
		} else {

			ui.setPoolItem(1);
			((UniqueItemPool)ui).setDistributionPoint(rag.getDistributionPoint());

			we=getWearerEmploymentForRagged(today, rag);
			if(ui.getFinishingMethod()==null) {
				ui.setFinishingMethod(new FinishingMethod(pdRaggedItem.getFinishingMethodForRagged(rag.getID())));
			}
			setResidualValueOnUniqueItemCreatedFromRagged(hasResidualValueHistory, cogRuleReissuedRaggedItem, rag, ui, we.getWearer().getCustomer(),0);
		}

		// Insert uniqueItem
		ui.setReissue(true);
		ui.setID(rag.getID());
		pdUniqueItem.create(ui);
		if(rag.getSecondaryID() != null && !"".equals(rag.getSecondaryID())){
			pdUniqueItem.addSecondaryID(ui.getID(),rag.getSecondaryID(), rag.getPrimaryID());
		}
		pdRaggedItem.remove(rag.getID());
		reissue=true;

	}

	public void setValuesForUniqueItemNonPoolFromRagged(Date today, boolean hasResidualValueHistory, int cogRuleReissuedRaggedItem,
			RaggedItem rag, UniqueItem ui, UniqueItemFixedInfo uif) throws ServerArchipelException{

		Customer customer=null;
		WearerEmployment we=getWearerEmploymentForRagged(today, rag);
		pdCustomer.loadInfo(we.getWearer().getCustomer());
		customer=we.getWearer().getCustomer();
        if(customer.isActive()&&ABSDateUtils.compareSQLDates(customer.getDateInactive(), today)>0){
            WearerInventory wi;
            long wearerInventoryID=0;
            try {
				wearerInventoryID = HelperService.getIDByCode("WEARERINVENTORY","WEARERINVENTORY_ID", "WEAREREMPLOYMENT_ID", we.getID(), "PRODUCT_ID", rag.getProductLink().getID(), "SIZEDEFINITION_ID", rag.getSizeDefinitionLink().getID());
            } catch (ExhaustedResultSetException e) {
                ServerArchipelException ex=new ServerArchipelException(res.getString("msgNoWearerInventory"),res.getString("msgNoWearerInventory"));
                throw ex;
            }
            wi = new WearerInventory(wearerInventoryID);
            pdWearerInventory.loadInfo(wi);
            ui.setFinishingMethod(wi.getFinishingMethod());

            if(ABSDateUtils.compareSQLDates(wi.getDateInActive(), today)<=0){
                ServerArchipelException ex=new ServerArchipelException(res.getString("msgWearerInventoryInactive"),res.getString("msgWearerInventoryInactive"));
                throw ex;
            }

            ProductListPerCustomer plpc =null;
            plpc=pdProductListPerCustomer.getProductListPerCustomerForUniqueItem(today,  ui, -1, false, true);
            double replacementPrice = 0;
            long ragStatusID = appServerCache.getStatusID("UI","40",getSession().getLocale());
            boolean reissueRag = ui.getPrevStatus()!=null && ui.getPrevStatus().getID()==ragStatusID;
            if(reissueRag && plpc!=null) {
                try {
                    replacementPrice = contractService.calculateActualReplacementPrice(plpc,ui.getUniqueItemFixedInfo());
                } catch (Exception ee) {
                    ExceptionHandlerServer.handle(ee);
                }
            }

            ((UniqueItemNonPool)ui).setGarmentSequenceNumber(scanService.getNextSequenceWI(wearerInventoryID));
            ((UniqueItemNonPool)ui).setWearerEmployment(we);
            ((UniqueItemNonPool)ui).setFreeExtraGarment(false);

            ((UniqueItemNonPool)ui).setWearerInventory(wi);
            setModifficationForRagged(ui, wearerInventoryID);
            pdWearerInventory.updateColumn("WEARERINVENTORY","CIRCINVENTORY",wearerInventoryID,(wi.getCircInventory()+1),2);

            if(we.getGarmentDispenser()!=null){
                createGDTransactionForRagged(ui, uif, we, wi);
            }

            setResidualValueOnUniqueItemCreatedFromRagged(hasResidualValueHistory, cogRuleReissuedRaggedItem, rag, ui, customer, replacementPrice);

        }else{
            ServerArchipelException ex=new ServerArchipelException(res.getString("msgCustomerNoActive"),res.getString("msgCustomerNoActive"));
            throw ex;
        }
	}

	public void createGDTransactionForRagged(UniqueItem ui, UniqueItemFixedInfo uif, WearerEmployment we, WearerInventory wi) throws ServerArchipelException {
		pdGarmentDispenser.loadInfo(we.getGarmentDispenser());
		pdProduct.loadInfo(ui.getProduct());
		pdSizeDefinition.loadInfo(ui.getSizeDefinition());
		if(uif.getQualityGrade()!=null){
			pdQualityGrade.loadInfo(uif.getQualityGrade());
		}
		long gdTransactionStatusID=appServerCache.getStatusID("GD","10",getSession().getLocale());
		GDTransaction gdTransaction=((UniqueItemNonPool)ui).makeGDTransactionForIssue(gdTransactionStatusID);
		gdTransaction.setPersonalizedItem(wi.isPersonalizedGarment());
		gdTransaction.setDummyForPool(we.getWearer().isDummyForPool());
		gdTransaction.setSecondaryID(ui.getSecondaryID());
		gdTransaction.setCustomerOwned(ui.isCustomerOwned());
		gdTransaction.setAdminNr(we.getWearer().getCustomerEmployeeNumber());
		pdGDTransaction.create(gdTransaction);
	}

	public void setModifficationForRagged(UniqueItem ui, long wearerInventoryID) throws ServerArchipelException {
		ArrayList modifications=pdWearerInventory.loadAllModifications(wearerInventoryID);
		if(modifications!=null&&!modifications.isEmpty()){
			Iterator it = modifications.iterator();
			ArrayList allModif=new ArrayList();
			while(it.hasNext()){
				WearerInventoryModification wim = (WearerInventoryModification)it.next();
				UniqueItemModification uim=new UniqueItemModification(wim.getID());
				uim.setSequenceNumber(wim.getSequenceNumber());
				uim.setDbFlag('I');
				allModif.add(uim);
			}
			ui.setAllUniqueItemModifications(allModif);
		}
	}

	public WearerEmployment getWearerEmploymentForRagged(Date today, RaggedItem rag) throws ServerArchipelException {
		WearerEmployment we=new WearerEmployment(rag.getWearerEmploymentLink().getID());
		try {
			pdWearerEmployment.loadInfo(we);
		} catch (NoDataFoundException e) {
			ServerArchipelException ex=new ServerArchipelException(res.getString("msgNoWearerEmployment"),res.getString("msgNoWearerEmployment"));
			throw ex;
		}
		pdWearer.loadInfo(we.getWearer());
		if(ABSDateUtils.compareSQLDates(we.getWearer().getDateInactive(), today)<=0 ){
			ServerArchipelException ex=new ServerArchipelException(res.getString("msgWearerNoActive"),res.getString("msgWearerNoActive"));
			throw ex;
		}
		return we;
	}

	public void setResidualValueOnUniqueItemCreatedFromRagged(boolean hasResidualValueHistory, int cogRuleReissuedRaggedItem,
			RaggedItem rag, UniqueItem ui, Customer customer, double replacementPrice) throws ServerArchipelException{
		/* cogRuleReissuedRaggedItem = 1:
				resValueCharged = 0: the item becomes customer owned by the given customer; residual values are taken
					from the residual value history entry when one exists, otherwise from the ragged item
					together with the given replacement price.
				resValueCharged = 1: the item becomes customer owned by the related customer of the ragged item,
					or by the given customer when the ragged item has none.
		   cogRuleReissuedRaggedItem = 0:
				ownership is copied from the ragged item; residual values are taken from the residual value
				history entry when one exists, otherwise from the ragged item together with the given replacement price.
		 */
		ResidualValueHistory rvh = null;
		if (hasResidualValueHistory) {
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("UNIQUEITEM_LINK_ID", 1, ui.getID(), 9);
			ArrayList<ResidualValueHistory> list = pdResidualValueHistory.getCollection(sc);
			if (list!=null && !list.isEmpty()) {
				rvh = list.get(0);
			}
		}
		if (cogRuleReissuedRaggedItem == 1) {
			if (rag.getResValueCharged() == 0) {
                ui.setCustomerOwned(true);
                ui.setRelatedCustomer(customer);
				if (!hasResidualValueHistory) {// no rvh --> use values that were stored on the ragged item
					ui.setResidualValue((long) rag.getResidualValuePercentage());
					ui.setReplacementPrice(replacementPrice);
					ui.setResidualValueAmount(rag.getResidualValue());
				} else if (rvh != null) {
					ui.setResidualValue((long) rvh.getResidualValuePercentage());
					ui.setReplacementPrice(rvh.getReplacementPrice());
					ui.setResidualValueAmount(rvh.getResidualValuePercentage()*rvh.getReplacementPrice()/100.0);
				} else { // no history entry found --> use the values that were saved on the ragged item
					ui.setResidualValue((long) rag.getResidualValuePercentage());
					ui.setReplacementPrice(replacementPrice);
					ui.setResidualValueAmount(rag.getResidualValue());
				}
			} else if (rag.getResValueCharged() == 1) {
				if (rag.getRelatedCustomerLink() != null) {
					ui.setCustomerOwned(true);
					ui.setRelatedCustomer(rag.getRelatedCustomer());
				} else {
					ui.setCustomerOwned(true);
					ui.setRelatedCustomer(customer);
				}
			}
		} else if (cogRuleReissuedRaggedItem == 0) {
			ui.setCustomerOwned(rag.isCustomerOwned());
			ui.setRelatedCustomer(rag.getRelatedCustomer());
			if (rag.isCustomerOwned() && rag.getRelatedCustomer() == null) ui.setRelatedCustomer(customer);
			if (!hasResidualValueHistory) {// no rvh --> use values that were stored on the ragged item
				ui.setResidualValue((long) rag.getResidualValuePercentage());
				ui.setReplacementPrice(replacementPrice);
				ui.setResidualValueAmount(rag.getResidualValue());
			} else if (rvh != null) {
				ui.setResidualValue((long) rvh.getResidualValuePercentage());
				ui.setReplacementPrice(rvh.getReplacementPrice());
				ui.setResidualValueAmount(rvh.getResidualValuePercentage()*rvh.getReplacementPrice()/100.0);
			} else { // no history entry found --> use the values that were saved on the ragged item
				ui.setResidualValue((long) rag.getResidualValuePercentage());
				ui.setReplacementPrice(replacementPrice);
				ui.setResidualValueAmount(rag.getResidualValue());
			}
		}
	}

	protected ABSResourceBundle res;
	protected ContractService contractService;
	protected ScanService scanService;

	protected PDUniqueItem pdUniqueItem;
	protected PDUniqueItemNonPool pdUniqueItemNonPool;
	protected PDProduct pdProduct;
	protected PDSizeDefinition pdSizeDefinition;
	protected PDProductListPerCustomer pdProductListPerCustomer;
	protected PDWearerEmployment pdWearerEmployment;
	protected PDQualityGrade pdQualityGrade;
	protected PDWearer pdWearer;
	protected PDDistributionPoint pdDistributionPoint;
	protected PDDepartment pdDepartment;
	protected PDGarmentDispenser pdGarmentDispenser;
	protected PDWearerInventory pdWearerInventory;
	protected PDRaggedItem pdRaggedItem;
	protected PDCustomer pdCustomer;
	protected PDResidualValueScheme pdResidualValueScheme;
	protected PDGDTransaction pdGDTransaction;
	protected PDUniqueBundle pdUniqueBundle;
	protected PDResidualValueHistory pdResidualValueHistory;

	protected PlantProcess plantProcess;
	protected UniqueBundle currentUniqueBundle;
	protected RaggedItem currentRaggedItem ;

	protected boolean reissue;

	protected Date m_inscanDate;
	private ScanProcedures scanProcedures;
	private AppServerCache appServerCache;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
}
