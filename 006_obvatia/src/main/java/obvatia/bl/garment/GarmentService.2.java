package obvatia.bl.garment;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericService;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.Status;
import obvatia.bl.session.AppServerCache;
import obvatia.callback.CallbackObject;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.delivery.PDStatus;
import obvatia.dal.garment.PDLocker;
import obvatia.dal.garment.PDPurchaseOrderHeader;
import obvatia.dal.garment.PDPurchaseOrderLine;
import obvatia.dal.garment.PDStockReservationPerGrade;
import obvatia.dal.garment.PDWearer;
import obvatia.dal.garment.PDWearerBudgetTransaction;
import obvatia.dal.garment.PDWearerEmployment;
import obvatia.dal.garment.PDWearerInventory;
import obvatia.dal.garment.PDWorkOrder;
import obvatia.dal.garment.PDWorkOrderLine;
import obvatia.dal.garment.PDWorkOrderLineEmblem;
import obvatia.dal.garment.PurchaseOrderProcessing;
import obvatia.dal.garment.ReserveProductSizeGradeOnStock;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;

import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

@Service
public class GarmentService extends GenericService 
{
   
    private PDLocker pdLocker;
    private PDWearer pdWearer;
    private PDWearerEmployment pdWearerEmployment;
    private PDWearerInventory pdWearerInventory;
    private PDWorkOrderLine pdWorkOrderLine;
    private PDWorkOrderLineEmblem pdWorkOrderLineEmblem;
    private PDCustomer pdCustomer;
    private PDPurchaseOrderHeader pdPurchaseOrderHeader;
    private PDPurchaseOrderLine pdPurchaseOrderLine;
    private PDUniqueItem pdUniqueItem;
    private PDStatus pdStatus;
    private PDWorkOrder pdWorkOrder;
    private PDStockReservationPerGrade pdStockReservationPerGrade;
    private PDWearerBudgetTransaction pdWearerBudgetTransaction;
    private AppServerCache appServerCache;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    public void createWearerBudgetTransaction(WorkOrder wo) throws ServerArchipelException 
    {    
        // Without the wearer garments budget module no transactions are created at all.
        boolean hasWearerGarmentBudgetModule = systemSettingsAndModulesMgr.hasModule(ABSModules.WEARERGARMENTSBUDGET);
        if(!hasWearerGarmentBudgetModule)
            return;
        if (wo.getWearerEmployment() != null)         
        {
            pdWearerEmployment.loadInfo(wo.getWearerEmployment());
            pdWearer.loadInfo(wo.getWearerEmployment().getWearer());
            pdCustomer.loadInfo(wo.getWearerEmployment().getWearer().getCustomer());
            // Transactions are only written when the customer of the wearer has wearer garments
            // budget enabled.
            if (wo.getWearerEmployment().getWearer().getCustomer().isWearerGarmentsBudget())
            {
                java.sql.Date currentDate = Date.valueOf(LocalDate.now());
                long[] wearerActBudget = new long[4];
		wearerActBudget = pdWearerEmployment.getWearerActualBudget(wo.getWearerEmployment().getID(),currentDate,currentDate);
                
                /**
                 * Create a WearerBudgetTransaction record for each work order line
                 */
                wo.setAllWorkOrderLines(pdWorkOrderLine.loadAll(wo.getID()));
                if (wo.getAllWorkOrderLines() != null && !wo.getAllWorkOrderLines().isEmpty())
                {
                    
                    Iterator it = wo.getAllWorkOrderLines().iterator();
                    WorkOrderLine wol = null;
                    while (it.hasNext())
                    {           
                        wol = (WorkOrderLine) it.next();
                        WearerBudgetTransaction wbt = new WearerBudgetTransaction();
                        wbt.setWearerEmployment(wo.getWearerEmployment());
                        wbt.setTransactionDate(currentDate);
                        // Index 1 of the actual budget array is copied as the actual budget. When
                        // no budget row is returned, 0 is used.
                        wbt.setActualBudget(wearerActBudget != null ? (int)wearerActBudget[1] : 0);
                        
                        // Reserves what is still open on the line, negated: for 5 ordered, 1
                        // filled and 1 cancelled at a budget value of 10, the adjustment is
                        // -(5-1-1)*10 = -30.
                        wbt.setReservedAdjustment(-1 * (wol.getQuantityOrdered() - wol.getQuantityFilled() - wol.getQuantityCancelled()) * wol.getWearerGarmentBudgetValue());
                        // Index 2 of the actual budget array is taken as the running reserved
                        // amount. With no budget row the adjustment alone is used as the new
                        // reserved value.
                        wbt.setActualReserved(wearerActBudget != null ? (int)wearerActBudget[2] + wbt.getReservedAdjustment() : wbt.getReservedAdjustment());
                        // The reserved amount is clamped at 0, so a large negative adjustment
                        // never drives it below zero.
                        if (wbt.getActualReserved() < 0)
                            wbt.setActualReserved(0);

                        // The clamped value is written back into the array so that the next line
                        // in the loop continues from this result instead of from the value first
                        // read.
                        if(wearerActBudget != null) wearerActBudget[2] = wbt.getActualReserved();
                        wbt.setOrigin((byte)7);
                        wbt.setWorkWorderNumber(wo.getWorkOrderNumber());
                        wbt.setProduct(wol.getProduct());
                        // Lines with nothing left open give a zero adjustment, and no transaction
                        // is stored for them.
                        if (wbt.getReservedAdjustment() != 0)
                        {
                            pdWearerBudgetTransaction.create(wbt);
                        }
                    }
                }
            }            
        }
    }
    
    public void decreaseStockReservationPerGradeForWorkOrder(long workOrderID) throws ServerArchipelException
    {
        boolean useWorkOrderPicking = systemSettingsAndModulesMgr.getBooleanSettingValue("USEWORKORDERPICKING");
        WorkOrder wo = new WorkOrder(workOrderID);
        pdWorkOrder.loadInfo(wo);
        // A processing stock room overrides the global USEWORKORDERPICKING setting with its own
        // picking flag.
        if (wo.getProcessingStockRoom() != null) {
           wo.setProcessingStockRoom(garmentService.genericLoadInfo(wo.getProcessingStockRoom().getID(),StockRoom.class));
           useWorkOrderPicking = wo.getProcessingStockRoom().isUseWorkorderPicking();
        }   
        // Grade reservations and emblem reservations are released here only when work order
        // picking is off.
        if (!useWorkOrderPicking)
        {
            pdWorkOrder.updateStockReservationsPerGradeForCancel(workOrderID);
            List<WorkOrderLineEmblem> emblems = pdWorkOrderLineEmblem.loadAllWO(workOrderID);
            if (emblems!=null && !emblems.isEmpty())
            {
                ReserveProductSizeGradeOnStock reserve = Main.getBean(ReserveProductSizeGradeOnStock.class);
                reserve.initialize(getSession().getCurrentBusinessUnit().getPlant());
                Iterator<WorkOrderLineEmblem> it = emblems.iterator();
                while (it.hasNext())
                {
                    WorkOrderLineEmblem embl = it.next();
                    reserve.deleteWorkOrderLineEmblemReservation(embl.getID());
                }
            }
        }
    }
    
    public void updateQuantityForCancelWorkOrder(long purchaseLineID, int qty, boolean recordPassiveStock) throws ServerArchipelException
    {
        PurchaseOrderLine line = new PurchaseOrderLine(purchaseLineID);
        pdPurchaseOrderLine.loadInfo(line);
        pdPurchaseOrderHeader.loadInfo(line.getPurchaseOrderHeader());
        pdStatus.loadInfo(line.getPurchaseOrderHeader().getStatus());
        String status = line.getPurchaseOrderHeader().getStatus().getCode();
        // The quantities are only changed while the purchase order header is in status "10"; in
        // any other status this method does nothing.
        if (status.equals("10"))                    
        {
            int qtyCancelled = pdPurchaseOrderLine.updateQuantityCancelledDeliverFromStock(purchaseLineID, qty);
            if (recordPassiveStock)
            {
                // The passive stock reservation is looked up without a customer (false, -1), using
                // the line's own quality grade.
                StockReservationPerGrade srg = (StockReservationPerGrade) pdStockReservationPerGrade.
                            getStockReservationPerGrade(line.getPurchaseOrderHeader().getStockRoom().getID(), line.getProduct().getID(), 
                                                        line.getSizeDefinition().getID(), false, -1, line.getQualityGrade().getID());
                if (srg != null)
                {
                    pdStockReservationPerGrade.updateQtyOrdered(srg.getID(), qtyCancelled, line.isUniqueitem());
                }
            }
        }        
    }
    
    public void updateDirectIssueQuantitiesForCancelWorkOrder(long purchaseLineID, long gradeID, int qty, boolean recordPassiveStock) throws ServerArchipelException
    {
        PurchaseOrderLine line = new PurchaseOrderLine(purchaseLineID);
        pdPurchaseOrderLine.loadInfo(line);
        pdPurchaseOrderHeader.loadInfo(line.getPurchaseOrderHeader());
        pdStatus.loadInfo(line.getPurchaseOrderHeader().getStatus());
        String status = line.getPurchaseOrderHeader().getStatus().getCode();
        if (status.equals("10"))
        {
            int qtyCancelled = pdPurchaseOrderLine.updateQuantityOrderedDirectIssue(purchaseLineID, qty);
            if (recordPassiveStock)
            {
                // For direct issue the reservation is looked up for the header's customer when
                // there is one, and for the grade passed in instead of the line's grade.
                StockReservationPerGrade srg = (StockReservationPerGrade) pdStockReservationPerGrade.
                            getStockReservationPerGrade(line.getPurchaseOrderHeader().getStockRoom().getID(), line.getProduct().getID(), 
                                                        line.getSizeDefinition().getID(), (line.getPurchaseOrderHeader().getCustomer() != null), 
                                                        (line.getPurchaseOrderHeader().getCustomer() == null ? -1 : line.getPurchaseOrderHeader().getCustomer().getID()), gradeID);
                if (srg != null)
                {
                    pdStockReservationPerGrade.updateQtyOrderedDirectIssue(srg.getID(), qtyCancelled, line.isUniqueitem());
                }
            }            
        }
    }
  
    public void cancelPurchaseOrdersFromWO(WorkOrder wo) throws ServerArchipelException
    {
        try
        {
            // Status "50" of "PO" is the status the purchase order receives below when all its
            // lines are cancelled. A purchase order already in that status is left alone.
            long statusID = appServerCache.getStatusID("PO", "50", getSession().getLocale());
            PurchaseOrderHeader po = pdPurchaseOrderHeader.getPOHForStockTransHeader(wo);
            pdPurchaseOrderHeader.loadInfo(po);
            boolean updatePOStatus = true;
            if (po.getStatus().getID() != statusID)
            {
                List lines = pdPurchaseOrderLine.loadAll(po.getID());
                if (lines != null)
                {
                    Iterator it2 = lines.iterator();
                    
                    while (it2.hasNext())
                    {
                        PurchaseOrderLine line = (PurchaseOrderLine) it2.next();
                        // Each purchase order line is matched to its work order line by product,
                        // size, unique item flag and quality grade. The result is used without a
                        // null check.
                        WorkOrderLine wol = pdWorkOrderLine.getWOLForCancelPO(wo.getID(),line.getProduct().getID(), line.getSizeDefinition().getID(), 
                                                                              line.isUniqueitem(),line.getQualityGrade().getID());   
                        line.setQuantityCancelled(wol.getQuantityCancelled());
                        // The line's cancelled quantity was just set to the work order line's
                        // value on the line above. Because of that, the comparison "wol cancelled
                        // > line cancelled" is false at this point, and mCancelled ends up as the
                        // work order line's cancelled quantity.
                        int mCancelled = (((line.getQuantityOrdered() - wol.getQuantityCancelled()) >= 0) && (wol.getQuantityCancelled() > line.getQuantityCancelled()) ? wol.getQuantityCancelled() : line.getQuantityCancelled());
                        // The direct issue part can never exceed what was ordered for direct
                        // issue. For example, with 4 cancelled and 3 ordered for direct issue, 3
                        // is taken off.
                        int mCancelledDirectIssue = Math.min(mCancelled, line.getQuantityOrderedDirrectIssue());
                        StockReservationPerGrade srg = (StockReservationPerGrade) pdStockReservationPerGrade.
                            getStockReservationPerGrade(po.getStockRoom().getID(), line.getProduct().getID(), line.getSizeDefinition().getID(),
                                                        (po.getCustomer() != null),(po.getCustomer() == null ? -1 : po.getCustomer().getID()), line.getQualityGrade().getID());   
                        if (srg != null)
                        {
                            if (line.isUniqueitem())
                            {
                                // Reservation counters are reduced and clamped at 0, so a repeated
                                // cancel cannot make them negative.
                                srg.setQtyUniqueOrdered(Math.max(0, srg.getQtyUniqueOrdered() - mCancelled));
                                srg.setQtyUniqueOrderedDirectIssue(Math.max(0, srg.getQtyUniqueOrderedDirectIssue() - mCancelledDirectIssue));
                            }
                            else
                            {
                                srg.setQtyNonUniqueOrdered(Math.max(0, srg.getQtyNonUniqueOrdered() - mCancelled));
                                srg.setQtyNonUniqueOrderedDirectIssue(Math.max(0, srg.getQtyNonUniqueOrderedDirectIssue() - mCancelledDirectIssue));
                            }
                            pdStockReservationPerGrade.store(srg);
                        }
                        // If any work order line has a filled quantity, the header keeps its
                        // status. The lines are still updated.
                        if (wol.getQuantityFilled() > 0) updatePOStatus = false;
                        line.setQuantityCancelled(mCancelled);
                        pdPurchaseOrderLine.store(line);
                        // With advanced purchasing, the line details are cancelled as well.
                        if (hasModuleAdvancedPurchasing())
                        {
                            PurchaseOrderProcessing purchaseOrderProcessing = Main.getBean(PurchaseOrderProcessing.class);
                            purchaseOrderProcessing.cancelAllPurchaseOrderLineDetails(line); 
                        }
                    }                                                  
                }
                if (updatePOStatus)
                {
                    po.setStatus(new Status(statusID));
                    po.setCancelDate(java.sql.Date.valueOf(java.time.LocalDate.now()));
                    po.setCancelUser_id(getSession().getSysUserProfile().getID());
                }  
                // The header is stored even when its status does not change.
                pdPurchaseOrderHeader.store(po);                 
            }
        }
        catch (Exception ex)
        {
            ExceptionHandlerServer.handle(ex);
        }
    }
    
    public void cancelWorkOrder(WorkOrder wo) 
    {
        try
        {
            // A deliver-from value of 1 is passed on as the boolean flag of the status update.
            updateWorkOrderStatusToCancel(wo.getID(), wo.getDeliverFrom() == 1L, false);
        }
        catch (Exception e)
        {
            // A failure here is only logged with a message and not rethrown.
            ExceptionHandlerServer.handleWithLogOnly(e, getResourceBundle().getString("msgWork_Order_cannot_be"));
        }
    }
    
    public void updateWorkOrderExecutedBy(long woID) throws ServerArchipelException
    {
        pdWorkOrder.updateWorkOrderExecutedBy(woID);
    }
    /**
     * Stores the wearer and updates the flag on WearerInventory and the status of the lockers connected to its employments.
     * Optionally cancels the open work orders of the wearer and releases its lockers when it becomes inactive.
     * 
     *  lockerAvailability counts, per locker ID, how many connections have already been released (positive)
     *  or taken (negative) during this call, so that the number of connected employments read from the
     *  database can be corrected before deciding whether a locker becomes available.
     * @throws ServerArchipelException
     */
    public void updateWearerAndLockerOnTrans(PersistentObject obj, boolean bUpdateWearerInventory, boolean cancelWorkOrders, boolean releaseLockers, boolean isComingFromPDA) throws ServerArchipelException
    {
        try
        {
            Wearer wearer = (Wearer) obj;
            List<WearerEmployment> empl = wearer.getWearerEmployments();
            ArrayList<WearerEmployment> emplToAdd = null;
            
            Map<Long, Integer> lockerAvailability = new HashMap<>();
            // A null key is seeded, so a lookup for a locker without an ID yields 0 instead of
            // null.
            lockerAvailability.put(null, 0);
            
            if (empl != null && !empl.isEmpty())
            {
                Iterator<WearerEmployment> it = empl.iterator();
                WearerEmployment we = null;
                WearerEmployment prevWe = null;
                Locker prevLocker, currLocker, prevExternalLocker, currExternalLocker = null;
                    
                while (it.hasNext())
                {
                    we = it.next();
                    //if the wearer becomes inactive and lockers are to be released, then remove its association to any locker 
                    if (wearer.isChangeDateInactive())
                    {
                        // The maximum date stands for an empty inactive date. Reaching it means
                        // the wearer is being reactivated, not deactivated.
                        boolean dateInactiveEmptied = ABSDateUtils.compareSQLDates(wearer.getDateInactive(), ABSDateUtils.getABSMaxDate()) == 0;
                        setDbUpdateFlagOnWearerInventory(wearer, we, dateInactiveEmptied);
                        
                        if (!dateInactiveEmptied && releaseLockers) 
                        {
                            // External lockers are only handled for customers whose main customer
                            // type is 3.
                            if (wearer.getCustomer().getMainCustomerType() == 3 && we.getExternalLocker() != null)
                            {
                                updateLockerToAvailable(we.getExternalLocker(), lockerAvailability);
                                we.setExternalLocker(null);
                            }
                            if (we.getLocker() != null)
                            {
                                updateLockerToAvailable(we.getLocker(), lockerAvailability);
                                // When its locker is released, the employment falls back to the
                                // locker's delivery point. If the locker has none, it uses the
                                // delivery point of its distribution point.
                                we.setDeliveryPoint(we.getLocker().getDeliveryPoint());
                                if (we.getDeliveryPoint() == null)
                                {
                                    we.setDeliveryPoint(we.getDistributionPoint().getDeliveryPoint());
                                }
                                we.setLocker(null);
                            }                        
                        }
                    }
                    
                    currLocker = we.getLocker();
                    currExternalLocker = we.getExternalLocker();
 
                    // An ID of 0 or less marks an employment that is not stored yet. Such an
                    // employment has no previous locker to release and is collected in emplToAdd.
                    if (we.getID() > 0) 
                    {
                        //If previous and new lockers are different, then set the previous one to be available again
                        prevWe = new WearerEmployment(we.getID());
                        pdWearerEmployment.loadJustInfo (prevWe);
                        prevLocker = prevWe.getLocker();
                        prevExternalLocker = prevWe.getExternalLocker();
                        if (prevLocker != null)
                        {
                            // A previous locker is freed only when the employment now points to a
                            // different locker or to none.
                            if (currLocker == null || currLocker.getID() != prevLocker.getID())
                            {
                                updateLockerToAvailable(prevLocker, lockerAvailability);
                            }
                        }
                        if (wearer.getCustomer().getMainCustomerType() == 3)
                        {
                            if (prevExternalLocker != null)
                            {
                                // When the external locker changes, the old one is freed and the
                                // new one is marked used. The new one is marked used even when it
                                // has no stored ID yet.
                                if (currExternalLocker == null || currExternalLocker.getID() != prevExternalLocker.getID())
                                {
                                    updateLockerToAvailable(prevExternalLocker, lockerAvailability);
                                    if (currExternalLocker != null)
                                    {
                                        updateLockerToUsed(currExternalLocker, lockerAvailability);
                                    }
                                }
                            }
                            else if (currExternalLocker != null && currExternalLocker.getID() > 0)
                            {
                                updateLockerToUsed(currExternalLocker, lockerAvailability);
                            }
                        }
                        
                    }
                    else
                    {
                        if (emplToAdd == null) 
                        {
                            emplToAdd = new ArrayList<>();
                        }
                        emplToAdd.add(we);
                    }
                    if (currLocker != null)
                    {
                        //Update the status of the new locker to be 'used'
                        if (currLocker.getID() > 0)
                        {
                            updateLockerToUsed(currLocker, lockerAvailability);
                        }
                        else
                        {
                            if (currLocker.getDeliveryPoint() == null)
                            {
                                // The delivery point of the locker bank for this customer is
                                // preferred. Only when none is found is the distribution point's
                                // delivery point used.
                                long id = pdLocker.getBankDeliveryPoint(currLocker.getBank(), wearer.getCustomer().getID());
                                if (id > 0)
                                {
                                    currLocker.setDeliveryPoint(new DeliveryPoint(id));
                                }
                                else
                                {
                                    DistributionPoint dp = genericLoad(we.getDistributionPoint().getID(), DistributionPoint.class);
                                    currLocker.setDeliveryPoint(dp.getDeliveryPoint());
                                }
                            }                   
                            insertLockerToUsed(currLocker, lockerAvailability);
                        }
                        we.setLocker(currLocker);
                    }
                }
            }
            // the flag is removed if the wearer is activated again (date inactive emptied)
            // otherwise, if the wearer has no flag yet, the automatic inactive flag is assigned from the date inactive
            if(wearer.isChangeDateInactive())
            {
                if (ABSDateUtils.compareSQLDates(wearer.getDateInactive(), ABSDateUtils.getABSMaxDate()) == 0)
                {
                    wearer.setFlag(null);
                    wearer.setFlagStartDate(null);
                }
                else if (wearer.getFlag() == null){
                    // The automatic flag 8 is only applied when the wearer has no flag yet. Its
                    // start date is the inactive date.
                    Flag flag = appServerCache.getAutoFlag(8);
                    if (flag != null)
                    {
                        wearer.setFlag(flag);
                        wearer.setFlagStartDate(wearer.getDateInactive());
                    }
                }
            }
            // The customer's budget setting is refreshed from the database before the wearer is
            // stored.
            wearer.getCustomer().setWearerGarmentsBudget(pdCustomer.isWearerGarmentBudget(wearer.getCustomer().getID()));
            pdWearer.store(wearer);

            //cancel the work orders of this wearer
            List<Long> canceledWorkOrderNumberList = new ArrayList<>();
            if (cancelWorkOrders) {
                boolean isWoInProgressEligibleToCancel = isWoInProgressEligibleToCancel();
                // The stored flag equals the automatic flag 8 and is used to decide whether
                // in-progress work orders are included. This assumes getAutoFlag(8) returns a
                // value here.
                boolean checkForWorkorderInProgress = appServerCache.getAutoFlag(8).equals(wearer.getFlag());
                List<WorkOrder> openWorkOrderList = pdWorkOrder.getOpenWorkOrders(wearer.getID(), checkForWorkorderInProgress);
                for (WorkOrder wo : openWorkOrderList)
                {
                    // Outside the PDA path every open work order is cancelled. Cancelled numbers
                    // are only collected for the PDA path.
                    if (!isComingFromPDA) {
                        // work order will be cancelled regardless of workorder status
                        updateWorkOrderStatusToCancel(wo.getID(), wo.getDeliverFrom() == 1L, false);
                    } else {
                        // work order in progress and not eligible to cancel -> skip
                        if ((obvatia.bl.delivery.Status.usedForInProgressWorkOrder().contains(wo.getStatus().getCode()) &&
                                !isWoInProgressEligibleToCancel)) {
                            continue;
                        } else {
                            // otherwise the work order is cancelled and its number is recorded
                            updateWorkOrderStatusToCancel(wo.getID(), wo.getDeliverFrom() == 1L, false);
                            canceledWorkOrderNumberList.add(Long.valueOf(wo.getWorkOrderNumber()));
                        }
                    }

                }
            }
            if (isComingFromPDA) {
                wearer.setCanceledWorkOrderNumbers(canceledWorkOrderNumberList);
            }
            if (wearer.isRemoveResValueFromUI())            
            {
                pdUniqueItem.updateUIResValInfoForWearer(wearer.getID());
            }
            
            if (bUpdateWearerInventory)
            {
                // The end date of the wearer's inventories follows the wearer's inactive date.
                pdWearerInventory.updateWearerInventoriesEndDate(wearer.getID(), wearer.getDateInactive());
                // The unique item flag is attached or removed only for a reactivation that does
                // not come from the PDA.
                if(!isComingFromPDA && wearer != null && wearer.getActivateAction() == Wearer.ActivateAction.REACTIVATE) {
                    pdWearerInventory.attachOrRemoveFlagUniqueItem(null, true, null, wearer); 
                }
            }          
        }
        catch (Exception ex)
        {
            ExceptionHandlerServer.handle(ex);
        }
    }
    
    
    private void updateLockerToAvailable(Locker locker, Map<Long, Integer> lockerAvailability) throws ServerArchipelException 
    {
        Integer la = lockerAvailability.get(locker.getID());
        // The stored connection count is reduced by the releases already made in this call, which
        // raise the counter, and raised by the takes, which lower it. The locker becomes status 1
        // only when at most one connection is left. For example, 2 stored connections with one
        // earlier release leaves 1, so the locker is freed.
        if ((pdLocker.getNoOfConnectedEmployments(locker.getID()) - (la == null ? 0 : la)) <= 1)
        {
            pdLocker.loadInfo(locker);
            locker.setLockerStatus((short) 1);
            locker.setConnectedWearerEmp(null);
            pdLocker.storeInfo(locker);
        }
        // The release is counted even when the locker stays in use, so that a later release of the
        // same locker in this call sees it.
        lockerAvailability.put(locker.getID(), (la == null ? 0 : la) + 1); 
    }

    
    private void updateLockerToUsed(Locker locker, Map<Long, Integer> lockerAvailability) throws ServerArchipelException 
    {
        // Status 2 is set unconditionally, and the take is counted as -1 for the availability
        // correction.
        pdLocker.loadInfo(locker);
        locker.setLockerStatus((short) 2);
        pdLocker.storeInfo(locker);
        Integer la = lockerAvailability.get(locker.getID());
        lockerAvailability.put(locker.getID(), (la == null ? 0 : la) - 1);
    }
    
    
    private void insertLockerToUsed(Locker locker, Map<Long, Integer> lockerAvailability) throws ServerArchipelException 
    {
        locker.setLockerStatus((short) 2);
        // The locker ID is only known after it has been created. The counter is therefore keyed by
        // the new ID.
        long id = pdLocker.create(locker);
        locker.setID(id);
        Integer la = lockerAvailability.get(locker.getID());
        lockerAvailability.put(locker.getID(), (la == null ? 0 : la) - 1); 
    }
    
    /**
     * Recalculates the reservations of the given work orders without forcing the recalculation.
     *
     * @param pl the callback object passed on to the recalculation
     * @param workOrders the work orders whose reservations will be recalculated
     * @param dialogCode the code of the calling dialog
     * @throws ServerArchipelException 
     */
    public void recalculateReservations(CallbackObject pl, ArrayList workOrders, String dialogCode) throws ServerArchipelException
    {
        // The trailing false means the recalculation is not forced.
        recalculateReservations(pl,workOrders,dialogCode,false);
    }

}
