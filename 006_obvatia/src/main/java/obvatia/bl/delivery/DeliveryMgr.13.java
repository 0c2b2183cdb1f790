package obvatia.bl.delivery;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.ContextAbsLogProcessJobCreation;
import obvatia.bl.applicationaccess.LogProcessJob;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.RentalQuantityAdjustment;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.scan.BagTagScanInfo;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsTransactional;
import obvatia.dal.applicationaccess.PDPlantProcess;
import obvatia.dal.billing.PDRouteControl;
import obvatia.dal.customer.PDCustomerDeliveryScheme;
import obvatia.dal.customer.PDDepartment;
import obvatia.dal.customer.PDDistributionPoint;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.customer.PDRentalQuantityAdjustment;
import obvatia.dal.customer.PDStandardDeliveryLine;
import obvatia.dal.delivery.PDBagTag;
import obvatia.dal.delivery.PDDeliveryVariations;
import obvatia.dal.delivery.PDOrderDeadLine;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.delivery.PDPackingNoteLine;
import obvatia.dal.delivery.PDStatus;
import obvatia.dal.delivery.PDWeighingTicket;
import obvatia.dal.product.PDProduct;
import obvatia.dto.DTONumber;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

import java.io.Serializable;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

/** Manager for entities of package obvatia.bl.delivery*/
@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class DeliveryMgr extends GenericManager implements IDeliveryMgr {

    private PDStatus pdStatus;
    private PDPackingNote pdPackingNote;
    private PDPackingNoteLine pdPackingNoteLine;
    private PDDeliveryVariations pdDeliveryVariations;
    private PDStandardDeliveryLine pdStandardDeliveryLine;
    private PDCustomerDeliveryScheme pdCustomerDeliveryScheme;
    private PDWeighingTicket pdWeighingTicket;
    private PDProduct pdProduct;
    private PDDepartment pdDepartment;
    private PDDistributionPoint pdDistributionPoint;
    private PDRentalQuantityAdjustment pdRentalQuantityAdjustment;
    private PDRouteControl pdRouteControl;
    private PDProductListPerCustomer pdProductListPerCustomer;
    private PDBagTag pdBagTag;
    private PDOrderDeadLine pdOrderDeadLine;
    private PDPlantProcess pdPlantProcess;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
     * @see obvatia.bl.delivery.IDeliveryMgr#getAllForBagTagStatusControl(SelectionCriteria)
     */
    public ArrayList getAllForBagTagStatusControl(final SelectionCriteria sc) throws ServerArchipelException{
        return pdBagTag.getAllForBagTagStatusControl(sc);
    }
    
    /**
     * @see obvatia.bl.delivery.IDeliveryMgr#getBagTagDetail(long)
     */
    public PersistentObject getBagTagDetail(final long bagTagId) throws ServerArchipelException {
        return pdBagTag.getBagTagDetail(bagTagId);
    }

    /**
     * @see obvatia.bl.delivery.IDeliveryMgr#getCollectionForPrint(SelectionCriteria)
     */
    public ArrayList getCollectionForPrint(final SelectionCriteria sc) throws ServerArchipelException {
        return pdBagTag.getCollectionForPrint(sc);
    }
    
    
    /** @see obvatia.bl.delivery.IDeliveryMgr#getBundleSize(long, long, long, long)*/ 
    public int getBundleSize(final long customerID, final long productID, final long sizeID, final long finMethID) throws ServerArchipelException  {
        return pdProductListPerCustomer.getBundleSize(customerID, productID, sizeID, finMethID);
    }

    /**
     * @see obvatia.bl.delivery.IDeliveryMgr#getBagTagsForRouteControls(List, String, String)
     */
    public ArrayList getBagTagsForRouteControls(final List<RouteControl> routes, final String minPlantDep, final String maxPlantDep) 
        throws ServerArchipelException {
        return pdPackingNote.getBagTagsForRouteControls(routes, minPlantDep, maxPlantDep);
    }
    
    /**
     * @see obvatia.bl.delivery.IDeliveryMgr#getBagTagsForPackingNotes(ArrayList, boolean)
     */
    public ArrayList getBagTagsForPackingNotes(final ArrayList packingNoteIDs, final boolean fromGeneration) throws ServerArchipelException {
        return pdPackingNote.getBagTagsForPackingNotes(packingNoteIDs, fromGeneration);
    }
    
    /**
     * @see obvatia.bl.delivery.IDeliveryMgr#getLastBagTagForPrint(SelectionCriteria)
     */
    public DTOBagTag getLastBagTagForPrint(final SelectionCriteria sc) throws ServerArchipelException {
        return pdBagTag.getLastBagTagForPrint(sc);
    }

    /**
     * @see obvatia.bl.delivery.IDeliveryMgr#verifyCorrectedTicket(long, long, boolean)
     */
    public int verifyCorrectedTicket(final long correctionTicketId, final long correctedTicketId, final boolean isCorrectionForDeliveryNote) throws ServerArchipelException {
        //1.check if note is already invoiced
        final boolean isInvoiced = isCorrectionForDeliveryNote ? pdPackingNote.isNoteInvoiced(correctedTicketId) 
                                                               : pdWeighingTicket.isTicketInvoiced(correctedTicketId);
        if (isInvoiced) {
            return -1;
        }
        
        //2. check if weighing ticket is already corrected 
        final boolean isAlreadyCorrected = pdWeighingTicket.isTicketAlreadyCorrected(correctedTicketId, correctionTicketId, isCorrectionForDeliveryNote);
        if (isAlreadyCorrected) {
            return -2;
        }
        
        return 0;
    }
    
    /**
     * @see obvatia.bl.delivery.IDeliveryMgr#verifyCorrectedNote(long, long)
     */
    public int verifyCorrectedNote(final long correctionNoteId, final long correctedNoteId) throws ServerArchipelException {
        //1.check if note is already invoiced
        final boolean isInvoiced = pdPackingNote.isNoteInvoiced(correctedNoteId);
        if (isInvoiced) {
            return -1;
        }
        
        //2. check if note is already corrected
        final boolean isAlreadyCorrected = pdPackingNote.isNoteAlreadyCorrected(correctedNoteId, correctionNoteId);
        if (isAlreadyCorrected) {
            return -2;
        }
        
        return 0;
    }
 
    /**
     * @see obvatia.bl.delivery.IDeliveryMgr#getAllStatusesNotIncluded(SelectionCriteria) 
     */
    public ArrayList<Long> getAllStatusesNotIncluded(final SelectionCriteria sc) throws ServerArchipelException {
        return pdStatus.getAllStatusesNotIncluded(sc);
    }

    /**
     * @see obvatia.bl.delivery.IDeliveryMgr#getAllDeliveryVariationssLoadOpt(SelectionCriteria , boolean, boolean, boolean)
     */
    public ArrayList getAllDeliveryVariationssLoadOpt(SelectionCriteria sc, final boolean bIntcalculateAvgQty, final boolean filterPNnull, final boolean filterProcessed)
        throws ServerArchipelException {
        return pdDeliveryVariations.getAllDeliveryVariationssLoadOpt(sc, bIntcalculateAvgQty, filterPNnull, filterProcessed);
    }

    /**
     * @see obvatia.bl.delivery.IDeliveryMgr#getOrderDeadLine(long, long)
     */
    public long getOrderDeadLine(final long plantID, final long ldeliveryDate) throws ServerArchipelException {
    	
    	final Date deliveryDate = ABSDateUtils.fromLongToDate(ldeliveryDate);
    	return ABSDateUtils.fromTimestampToLong(pdOrderDeadLine.getOrderDeadLine(plantID, deliveryDate));
        
    }
    /**
     * @see obvatia.bl.delivery.IDeliveryMgr#getRouteForCustomerAndDistributionPoint(long, long, long)
     */
    public RouteStop getRouteForCustomerAndDistributionPoint(final long lDeliveryDate, final long customerID, final long deliveryPointID) throws ServerArchipelException {
    	
        final DeliverySchemeProcedures deliverySchemesProcedures = Main.getBean(DeliverySchemeProcedures.class);
        
    	final Date deliveryDate = ABSDateUtils.fromLongToDate(lDeliveryDate);
    	return deliverySchemesProcedures.getRouteStopForCustomer(deliveryDate, customerID, deliveryPointID);
    	
    }
    
    
    /**
     * @see obvatia.bl.delivery.IDeliveryMgr#existsDeliveryStandardLinesStartDate(long, long, long, long, long) 
     */ 
    public boolean existsDeliveryStandardLinesStartDate(final long customerID, final long routeStopID, 
            final long drivingDayID, final long newActiveDate, final long prevDateActive) throws ServerArchipelException {
             
        return pdStandardDeliveryLine.existsDeliveryStandardLinesStartDate(customerID, routeStopID, drivingDayID, 
                ABSDateUtils.fromLongToDate(newActiveDate), ABSDateUtils.fromLongToDate(prevDateActive));    
    }
    
    @AbsTransactional(doCommit = true)
    public void updateAllDeliveryStandardLinesStartDate(final long customerID, final long routeStopID, final long drivingDayID, 
            final long newActiveDate, final long prevDateActive) throws ServerArchipelException {
        
        pdStandardDeliveryLine.updateAllDeliveryStandardLinesStartDate(customerID, routeStopID, drivingDayID,
                ABSDateUtils.fromLongToDate(newActiveDate), ABSDateUtils.fromLongToDate(prevDateActive));
        
    }

    public ArrayList<RouteControl> getRouteControlForBagTransferStatusControl(final SelectionCriteria conditions) throws ServerArchipelException {
        return getRouteControlForBagTransferStatusControl(conditions, -1, -1);
    }
    
    /**
     * @see obvatia.bl.delivery.IDeliveryMgr#getRouteControlForBagTransferStatusControl(SelectionCriteria, int, int)
     */
    public ArrayList<RouteControl> getRouteControlForBagTransferStatusControl(final SelectionCriteria conditions, 
            final int daysBefore, final int daysAfter) throws ServerArchipelException {
        
        return pdRouteControl.getRouteControlForBagTransferStatusControl(conditions, daysBefore, daysAfter);
        
    }
    
    /**
     * @see obvatia.bl.delivery.IDeliveryMgr#confirmBagTagTransfer(BagTagScanInfo)
     */
    
    @AbsTransactional(doCommit = true)
    public List<ConsignmentNote> confirmBagTagTransfer(final BagTagScanInfo bagTagInfo) throws ServerArchipelException {
        List<ConsignmentNote> consNote = null;
        
        //generate delivery note for package if "delivery note generation and processing" is set for workstation 
        PackingNote pn = null;
        if (bagTagInfo.getPackingNoteID() > 0 && 
                (getSession().getWorkstation().getDelNotePrintAndProcessing() == 1 || 
                 getSession().getWorkstation().getDelNotePrintAndProcessing() == 2 )){
            pn = new PackingNote(bagTagInfo.getPackingNoteID());
            pdPackingNote.loadPackingNoteStatus(pn);
            if (pn.getStatus().getCode().equals("10") || pn.getStatus().getCode().equals("20")){
                pn = deliveryService.processDeliveryNote(null, pn, getSession().getCurrentBusinessUnit().getPlant(), false, false);
                //generate consignment note for customer if it is configured in  "consignment note level" and all packing notes of scheme of customer are processed
                if (pn.getCustomer().getConsignmentNoteLevel() > 0 && !pdPackingNote.existOtherPNNotCompleted(pn.getID(), null, null)) {
                    consNote = deliveryService.generateConsignmentNoteForCustomer(null, pn.getDeliveryDate(), pn.getCustomer(), null, null, 
                            -1, -1, null, null, null, true, null, null);
                }
            }
        }
        
        pdBagTag.processScanConfirmBagTag(bagTagInfo);
        
        return consNote;
    }
    
    /**
     * @see obvatia.bl.delivery.IDeliveryMgr#approveScrutiny(DistributionPoint, long, boolean, String)
     */
    @AbsTransactional(doCommit = true)
    public void approveScrutiny(final DistributionPoint dp, final long deliveryDate, final boolean onlyWithReference, final String reference) 
        throws ServerArchipelException {
        
        pdDeliveryVariations.approveScrutiny(dp, ABSDateUtils.fromLongToDate(deliveryDate), onlyWithReference, reference);
        
    }
    
    /** @see obvatia.bl.delivery.IDeliveryMgr#processScrutiny(long[], long, long, boolean) */
    public long processScrutiny(long[] stopIds, long plantProcessId, long dialogId, final boolean fromProcess) throws ServerArchipelException {
        return pdPlantProcess.processScrutiny(stopIds, plantProcessId, dialogId, fromProcess);
    }
    
    /**
     *@see obvatia.bl.delivery.IDeliveryMgr#checkCirculatingInvLimit(long, long, long, long, int, long, long, boolean, DTONumber, int, Boolean) 
     */
    public long checkCirculatingInvLimit(final long distributionPointID, final long productID, final long sizeDefinitionID, final long finishingMethodID,
            int qty, long lAdjustmentDate, long lDeliveryDate, boolean isRQA, final DTONumber typeOfActionDTO, final int typeOfFieldChecked, final Boolean sampleItem) throws ServerArchipelException {

        final Date adjustmentDate = ABSDateUtils.fromLongToDate(lAdjustmentDate);
        final Date deliveryDate   = ABSDateUtils.fromLongToDate(lDeliveryDate);
        
    	boolean qtyNegativeForPreviousDate = false;
        long wrongDate = -999;

        //1. Get all future DV records in the system and all related Rental Quantity Adjustment Records that might influence the check
        final ArrayList deliveryVars = pdDeliveryVariations.getFutureAdjustments(distributionPointID, 
                productID, sizeDefinitionID, finishingMethodID, typeOfFieldChecked);

        final ArrayList rqaList = pdRentalQuantityAdjustment.getCircInventoryPerProductDip(distributionPointID, 
                productID, sizeDefinitionID, finishingMethodID, null, typeOfFieldChecked);
        
        final ArrayList circInv = new ArrayList();
        circInv.addAll(rqaList);
        circInv.addAll(deliveryVars);

        //2. Include the current record in the list:
        //   * for action type 2 the matching RQA record already in the list gets the new quantity and date
        //   * otherwise the record is added as a new RQA or DV
        if(typeOfActionDTO != null && typeOfActionDTO.getNumber() == 2L
        		&& !rqaList.isEmpty()){

            for (final Object rqaCRT:circInv){
                if(rqaCRT instanceof RentalQuantityAdjustment && ((RentalQuantityAdjustment) rqaCRT).getID() == typeOfActionDTO.getID()){
                    ((RentalQuantityAdjustment) rqaCRT).setQuantity(qty);
                	((RentalQuantityAdjustment) rqaCRT).setAdjustmentDate(adjustmentDate);
                }
            }
        } else if(isRQA){
        	final RentalQuantityAdjustment rqa = new RentalQuantityAdjustment(); 
        	rqa.setAdjustmentDate(adjustmentDate);
        	rqa.setQuantity(qty);
        	rqa.setSampleItem(sampleItem);
        	circInv.add(rqa);
        } else {
        	final DeliveryVariations dv = new DeliveryVariations();
            dv.setChargeStartDate(adjustmentDate);
            dv.setDeliveryDate(deliveryDate);
            dv.setReasonCode(new ReasonCode());
            dv.getReasonCode().setSampleIssue(sampleItem != null ? sampleItem.booleanValue() : false); 
            dv.setAmount(qty);
            circInv.add(dv);
        }
        
        //3. Sort ascending the result 
        Collections.sort(circInv, new MyCircInvDateComparator());
        
        //4. check if DV or RQA is allowed to generate a negative quantity for one of the following dates
        Date date = null;
        Date previousDate = null;
        Iterator it = circInv.iterator();
        //total qty
        long sumAmount = 0;
        //total qty sample
        long sumAmountFree = 0;
        
        //get circulating qty for current date
        int circQty = 0;
        //total qty sample
        int circQtyFree = 0;
        
        while (it.hasNext() && !qtyNegativeForPreviousDate) {
        	final Object obj = it.next();
        	circQty = 0;
        	circQtyFree = 0;
            if(obj instanceof RentalQuantityAdjustment){
                final RentalQuantityAdjustment rqa = (RentalQuantityAdjustment)obj;
                date = rqa.getAdjustmentDate();
                if(!rqa.isSampleItem()){
                	circQty = rqa.getQuantity();
                } else {
                	circQtyFree = rqa.getQuantity();
                }
            } else {
                final DeliveryVariations dv = (DeliveryVariations)obj;
                date = dv.getChargeStartDate() != null ? dv.getChargeStartDate() : dv.getDeliveryDate();
                
                if(dv.getReasonCode() != null && dv.getReasonCode().isSampleIssue() && sampleItem != null){
                    if(dv.getReasonCode() != null && dv.getReasonCode().isSampleIssue()){
                	    circQtyFree = dv.getAmount();
                    }
                } else {
                    circQty = dv.getAmount();
                }
            }
        	qtyNegativeForPreviousDate = (sumAmount < 0 && previousDate != null && 
        			                      ABSDateUtils.compareSQLDates(previousDate, date) != 0);
        	
        	qtyNegativeForPreviousDate = qtyNegativeForPreviousDate || 
        	                            (((sumAmountFree + sumAmount) < 0) && previousDate != null && 
        	                                    ABSDateUtils.compareSQLDates(previousDate, date) != 0);

        	if(!qtyNegativeForPreviousDate) {
                previousDate = (ABSDateUtils.compareSQLDates(isRQA ? adjustmentDate : deliveryDate, date) <= 0) ? date : null;
                sumAmount += circQty;
                sumAmountFree += circQtyFree;
                qtyNegativeForPreviousDate = previousDate != null  && sumAmount < 0;
                qtyNegativeForPreviousDate = qtyNegativeForPreviousDate || 
                                            (previousDate != null && (sumAmountFree + sumAmount) < 0);
        	}
        }
        
        if(qtyNegativeForPreviousDate && previousDate != null){
            wrongDate = ABSDateUtils.fromDateToLong(previousDate);
        }
        return wrongDate;
    }
    
    /**
     * Orders rental quantity adjustments and delivery variations by date, then by quantity descending.
     */
    private static class MyCircInvDateComparator implements Comparator, java.io.Serializable {

        /**
         * Compares first by date and second by amount of elements
         */
        @Override
        public int compare(Object o1, Object o2) {

            Date date1;
            int qty1;
            Date date2;
            int qty2;
            
            if(o1 instanceof RentalQuantityAdjustment){
            	RentalQuantityAdjustment rqa1 = (RentalQuantityAdjustment)o1;
                date1 = rqa1.getAdjustmentDate();
                qty1  = rqa1.getQuantity();
            } else {
                DeliveryVariations dv1 = (DeliveryVariations)o1;
                date1 = dv1.getChargeStartDate() != null ? dv1.getChargeStartDate() : dv1.getDeliveryDate();
                qty1  = dv1.getAmount();
            }
            if(o2 instanceof RentalQuantityAdjustment){
            	RentalQuantityAdjustment rqa2 = (RentalQuantityAdjustment)o2;
                date2 = rqa2.getAdjustmentDate();
                qty2  = rqa2.getQuantity();
            } else {
                DeliveryVariations dv2 = (DeliveryVariations)o2;
                date2 = dv2.getChargeStartDate() != null ? dv2.getChargeStartDate() : dv2.getDeliveryDate();
            	qty2  = dv2.getAmount();
            }
            if (date1.before(date2)) {
            	return -1;
            } else if (date2.before(date1)) {
            	return 1;
            } else { //both dates are equal
            	return (int)Math.signum(qty2 - qty1);
            }            
        }        
    }
    
    /**
     * Methods adds delivery variations to Packing Notes and the return of these methods is
     * displayed on the screen
     * @param pl : progress callback
     * @param dvList : list of selected delivery variation IDs
     * @param customerNumber : customer number
     * @param workstationID : workstation of the log process job
     * @exception ServerArchipelException
     */
    @AbsTransactional(doCommit = true)
    public void addDeliveryVariationsToExistingPackingNote(final CallbackObject pl, 
                                                           final ArrayList dvList, 
                                                           final long customerNumber,
                                                           final long workstationID) throws ServerArchipelException {

        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
    	
        try {
            proxyPL.startProcess();
        	ABSResourceBundle resDV = ABSResourceBundle.getBundle("DeliveryVariations_Res", getSession().getLocale());
            long absLogProcessJobID = (long) -1;
            int settingLogDestination = -1;
            ScheduledProcessLogFile logProcessing = null;
            settingLogDestination = ScheduledProcessLogFile.getSettingLogDestination(getSession().getCurrentBusinessUnit().getPlant());
            LogProcessJob logProcessJob = Main.getBean(LogProcessJob.class);
            ContextAbsLogProcessJobCreation contextAbsLogprocess= new ContextAbsLogProcessJobCreation("AddDeliveryVariationsToExistingPackingNote");
            contextAbsLogprocess.setWorkstationID(workstationID);
            AbsLogProcessJob absLogProcessJob = logProcessJob.createAbsLogProcessJobObject(contextAbsLogprocess);
            if (absLogProcessJob != null)  absLogProcessJobID = absLogProcessJob.getID(); 
            try{
                logProcessing = new ScheduledProcessLogFile("AddDeliveryVariationsToExistingPN", "", null, 0,
                                                            absLogProcessJobID, settingLogDestination, null);  
            }catch(ServerArchipelException e){
                ExceptionHandlerServer.handleWithLogOnly(e, "");
            }

            proxyPL.setNoOfUnitsBar(dvList.size());
             
            for (final Iterator it = dvList.iterator(); it.hasNext();){
                final DeliveryVariations dv = new DeliveryVariations(((Long)it.next()).longValue());
                long noteNumber = 0;
                String message="";
                pdDeliveryVariations.load(dv);
                final long customerID = pdDistributionPoint.getCustomerOfDistributionPoint(dv.getDistributionPoint().getID());
                BusinessUnit processingBU = pdProduct.getProcessBusinessUnit(customerID, dv.getProduct().getID());
                boolean hasInternalCalc = systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC);
                long internalBUID = 0;
                if(hasInternalCalc){
                    BusinessUnit internalProcessingBU = pdProduct.getInternalProcessingBusinessUnitForProduct(processingBU.getID(), 
                        customerID, dv.getProduct().getID());
                    internalBUID = internalProcessingBU.getID();
                }

                // no active standard delivery line: the variation is not added
                if(!pdStandardDeliveryLine.checkActiveSDLForPNGeneration(
                        customerID, dv.getProduct().getID(), dv.getSizeDefinition().getID(), 
                        dv.getFinishingMethod().getID(), dv.getDistributionPoint().getID(), dv.getDeliveryDate())){
                    dv.setAddToExistingPN(false);
                    pdDeliveryVariations.store(dv);
                    message = getResourceBundle().getString("msgNotAdded");
                }
                else{
	                final long pnID = pdDeliveryVariations.getPNForAddToExisting(dv.getDistributionPoint().getID(),
	                                                                         processingBU.getID(),
	                                                                         internalBUID,
	                                                                         dv.getDeliveryDate());
	                if(pnID == 0 ){
	                    dv.setAddToExistingPN(false);
	                    pdDeliveryVariations.store(dv);
	                    message = resDV.getString("msgNoPackingNoteFound");
	                }else {
	                    final PackingNote pn = new PackingNote(pnID);
	                    pdPackingNote.load(pn);
	                    final List pnlLines = pdPackingNoteLine.loadAll(pn.getID());
	                    pn.setAllPackingNoteLines(pnlLines);
	                    final ArrayList dvToAdd = new ArrayList();
	                    dvToAdd.add(Long.valueOf(dv.getID()));
	                    Main.getBean(PackingNoteGenerator.class).addToDeliveryNote(pn, dvToAdd, true, false);
	                    noteNumber=pn.getNoteNumber();
	                    message=(resDV.getString("msgNoteNumber")+" - "+noteNumber);
	                }
                }
    
                deliveryService.showMessage(proxyPL, logProcessing, resDV.getString("msgCustomerNumber")+ " - "+customerNumber+"/"+
            		resDV.getString("msgProductCode")+ " - "+dv.getProduct().getCode()+"/"+
            		resDV.getString("msgSizeDefinition")+ " - "+dv.getSizeDefinition().getCode()+"/"+
            		resDV.getString("msgDeliveryDate1")+ " - "+dv.getDeliveryDate()+"/"+
            		(dv.getReference() != null ? resDV.getString("msgReference")+ " - "+dv.getReference() : "")+ "/"+
            		message+"\r\n");
                
                proxyPL.incrementBar();
            }
        } finally {
            proxyPL.endProcess(getSession());
            
        }
        
    }
    
    /**
     * Method searched for Not delivered Department on particular day
     * 
     * @param dayNo - searched day
     * @param customerID the customer
     * @param deliveryPointID the delivery point
     * @return String with Not delivered Departments
     * @throws ServerArchipelException - Server Exceptions
     */
     
     public String findNotDeliveredDepartmentsOnDay(final long dayNo, final long customerID, final long deliveryPointID) throws ServerArchipelException{
    	 return pdDepartment.findNotDeliveredDepartmentsOnDay(dayNo, customerID, deliveryPointID);
     }
     
     /**
      * Verifies if a delivery day exists for a customer moved in a route on the given delivery date
      */
     public boolean existsDeliveryDayForMovedInRoute(final long customerID, final long ldeliveryDate, final boolean other) throws ServerArchipelException{
  		final Date deliveryDate = ABSDateUtils.fromLongToDate(ldeliveryDate);
 		return  pdCustomerDeliveryScheme.existsDeliveryDayForMovedInRoute(customerID, deliveryDate, other);
     }
}
