package obvatia.bl.scan;

import obvatia.bl.ABSModules;
import obvatia.bl.HelperService;
import obvatia.bl.ServerMgr;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.GarmentSalesHistory;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.session.AppServerCache;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSNumberUtils;
import obvatia.util.ABSStringUtils;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * ScanProcedures holds the implementation of scan procedures.
 */
@Service
@Scope("prototype")
public class ScanProcedures extends ScanProcesses {

    private ServerMgr serverMgr;

    private AppServerCache appServerCache;

    /**
     * Update procedure for charge after grace period
     * 
     * @param wInv an instance of WearerInventory that defines what of which product variant would get ragged
     * @param reasonCode a code for the rag reason
     * @param ragReason rag reason
     * @param log out buffer for log file
     * @param lossChargeDateTill date till and including which loss will be charged
     * @return number of ragged items
     * @throws ServerArchipelException if something fishy goes on
     * @throws IOException if something fishy goes on with the buffer
     */
    @AbsTransactional(doCommit = true,
            propagation = AbsPropagation.REQUIRES_NEW)
    public int innerRagAfterGracePeriod(WearerInventory wInv, ReasonCode reasonCode, RagReason ragReason,
            OutputStreamWriter log, java.sql.Date lossChargeDateTill)
            throws ServerArchipelException, IOException {

        // Rags unique items and non-unique items for the same wearer inventory; the returned count
        // is the sum of both, so either part alone may be zero.
        int qty = this.uniqueItemProcessor.ragInBatch(wInv, reasonCode, ragReason, this, lossChargeDateTill) + this.pdNonUniqueItem.ragInBatch(wInv, reasonCode, ragReason, this);

        // Writes one fixed-width log row per wearer inventory even when nothing was ragged; the
        // loss charge date column is left out entirely when that date is null, so later columns
        // shift left in such rows.
        this.writeToLog(log, ABSStringUtils
                .LeftPad("" + wInv.getWearerEmployment().getWearer().getCustomer().getNumber(), 10, ' ')
                + ABSStringUtils.LeftPad(wInv.getWearerEmployment().getWearer().getWearerNumber() + "", 15) + "/"
                + ABSStringUtils.LeftPad(wInv.getWearerEmployment().getSequenceNumber() + "", 2, ' ')
                + ABSStringUtils.LeftPad(wInv.getProduct().getCode(), 14, ' ')
                + ABSStringUtils.LeftPad(wInv.getSizeDefinition().getCode(), 10, ' ')
                + (wInv.getLossChargeDate() != null
                        ? ABSStringUtils.LeftPad(ABSDateUtils.getDefaultDateFormat().format(wInv.getLossChargeDate()),
                                17, ' ')
                        : "")
                + ABSStringUtils.LeftPad(qty + "", 11, ' '));

        // Inventory is only touched when something was ragged, so a zero result leaves the stored
        // record unchanged.
        if (qty > 0) {
            // Circulating inventory is clamped at zero: with 3 in circulation and 5 ragged it
            // becomes 0 rather than -2.
            wInv.setCircInventory(wInv.getCircInventory() > qty ? wInv.getCircInventory() - qty : 0);
            // Any ragged quantity also clears the whole free-of-charge quantity, not just the
            // ragged part of it.
            wInv.setFreeOfChargeQty(0);
            this.pdWearerInventory.storeInfo(wInv);
        }
        return qty;
    }

    /**
     * returns credit items not dismounted
     * 
     * @param uniqueItem a UniqueItem definition that is returning
     * @param workorderID ID of the workorder for the credit
     * @param updateStatusToInProgress whether the status should be set to 'In Progress'
     * @param updateStatusToCompleted whether the status should be set to 'Completed'
     * @param workorderLineID a workorder line id
     * @param qtyReturned a qty of items returned
     * @param unique is the product unique or not
     * @param srl instance of StockRoomLocation
     * @param customerRelated is the product customer or department relatedor not
     * @param sizeID ID of the size definition for unique items
     * @param grade a QualityGrade grade of the returned item(s)
     * @param rag whether the items should be ragged or not
     * @param ragReason instance of RagReason
     * @throws ServerArchipelException if something fishy goes on
     */
    public void returnCreditItems(UniqueItem uniqueItem, long workorderID, boolean updateStatusToInProgress,
            boolean updateStatusToCompleted, long workorderLineID, int qtyReturned, boolean unique,
            StockRoomLocation srl, boolean customerRelated, long sizeID, QualityGrade grade, boolean rag,
            RagReason ragReason) throws ServerArchipelException {
        // Date and timestamp are taken once so every record written by this call carries the same
        // day and moment.
        Date today = Date.valueOf(LocalDate.now());
        Timestamp timestamp = Timestamp.valueOf(LocalDateTime.now());

        long statusID;
        WorkOrder wo = new WorkOrder(workorderID);
        this.pdWorkOrder.load(wo);
        this.pdCustomer.loadInfo(wo.getCustomer());

        this.pdCurrency.loadInfo(wo.getCustomer().getCurrency());

        // Completed wins over in-progress when both flags are set; with neither flag the work
        // order status is left as loaded and not stored.
        if (updateStatusToCompleted) {
            statusID = this.appServerCache.getStatusID("WO", "30", this.getSession().getLocale());
            wo.setStatus(new Status(statusID));
            wo.setCompletionDate(today);

            this.pdWorkOrder.store(wo);
        } else if (updateStatusToInProgress) {
            statusID = this.appServerCache.getStatusID("WO", "20", this.getSession().getLocale());
            wo.setStatus(new Status(statusID));

            this.pdWorkOrder.store(wo);
        }

        WorkOrderLine wol = new WorkOrderLine(workorderLineID);
        this.pdWorkOrderLine.load(wol);
        // Returned quantity accumulates over calls; the line is completed only when it lands
        // exactly on the credited quantity, so overshooting it never sets the completion date.
        wol.setQuantityReturned(wol.getQuantityReturned() + qtyReturned);
        if (wol.getQuantityReturned() == wol.getQuantityToBeCredited()) {
            wol.setCompletionDate(today);
        }

        this.pdWorkOrderLine.store(wol);

        // Invoice business unit is looked up first for the current business unit, then with -1 as
        // a wildcard, and finally falls back to the customer's default business unit.
        long invoiceBU = this.pdCustomerActivities.getInvoiceBUForCustProduct(wo.getCustomer().getID(),
                wol.getProduct().getID(), this.getSession().getCurrentBusinessUnit().getID());

        if (invoiceBU == -1) {
            invoiceBU = this.pdCustomerActivities.getInvoiceBUForCustProduct(wo.getCustomer().getID(),
                    wol.getProduct().getID(), -1);
        }

        if (invoiceBU == -1) {
            invoiceBU = wo.getCustomer().getDefaultBU().getID();
        }

        GarmentSalesHistory gsh = new GarmentSalesHistory();

        gsh.setProcessBusinessUnit(this.getSession().getCurrentBusinessUnit());

        gsh.setInvoiceBusinessUnit(new BusinessUnit(invoiceBU));

        gsh.setCustomer(wo.getCustomer());
        gsh.setDepartment(wo.getDistributionPoint().getDepartment());
        gsh.setDistributionPoint(wo.getDistributionPoint());
        gsh.setProduct(wol.getProduct());
        gsh.setSizeDefinition(wol.getSizeDefinition());

        // A unique item is always booked as a single negative unit with its own grade, ignoring
        // qtyReturned; non-unique returns book the negated returned quantity with the requested
        // grade.
        if (unique) {
            gsh.setQualityGrade(uniqueItem.getUniqueItemFixedInfo().getQualityGrade());
            gsh.setUniqueItem(uniqueItem);
            gsh.setQuantity(-1);
            gsh.setPrimaryID(uniqueItem.getPrimaryID());
        } else {
            gsh.setQualityGrade(wol.getRequestedGrade());
            gsh.setQuantity(-qtyReturned);
        }

        // The stock room is only recorded when a location was given.
        if (srl != null) {
            gsh.setStockRoom(srl.getStockRoom());
        }

        gsh.setSalesdate(timestamp);
        gsh.setCustomerRelated(customerRelated);
        gsh.setResValPercentage(100.0);
        gsh.setSalesPrice(wol.getSalesPrice());
        gsh.setStatus(1);
        gsh.setYear(ABSDateUtils.getYearNumber(today));
        gsh.setWeek(ABSDateUtils.getWeekNumber(today));
        gsh.setDay(ABSDateUtils.getABSDayOfWeek(today));
        gsh.setCurrency(wo.getCustomer().getCurrency());
        // Amount is rounded to the customer's invoice decimals and stays positive while the
        // quantity is negative; with a unique item it still uses qtyReturned, so callers pass 1
        // for them.
        gsh.setAmount(ABSNumberUtils.round(qtyReturned * wol.getSalesPrice(),
                wo.getCustomer().getCurrency().getInvoiceAmountDecimals()));
        gsh.setWorkOrderLine(wol);
        gsh.setReasonCode(wol.getReasonCode());

        this.pdGarmentSalesHistory.create(gsh);

        RaggedItem ragitem = null;

        // The ragged item is built before the unique item is changed or removed, so it captures
        // the item's state as returned.
        if (rag && uniqueItem != null) {
            ragitem = uniqueItem.makeRaggedItem(ragReason);
            if (uniqueItem instanceof UniqueItemPool) {
                if (((UniqueItemPool) uniqueItem).getDistributionPoint() != null) {
                    ragitem.setDistributionPointLink(
                            new DistributionPointLink(((UniqueItemPool) uniqueItem).getDistributionPoint().getID()));
                }
                // The null check is on the base-class getter, but the value copied comes from the
                // pool item's link.
                if (uniqueItem.getLastDistributionPoint() != null) {
                    ragitem.setLastDistributionPointLink(((UniqueItemPool) uniqueItem).getLastDistributionPointLink());
                }
            }
            ragitem.setReasonCode(wol.getReasonCode());

        }

        // Only non-ragged unique items go back to stock: ownership reverts, status and stay are
        // reset, and a pool item loses its distribution point after it is kept as the last one.
        if (uniqueItem != null && !rag) {
            uniqueItem.setCustomerOwned(false);
            if (customerRelated) {
                uniqueItem.setRelatedCustomer(this.pdCustomer.getCustomerRelatedInfo(wo.getCustomer().getID()));
            } else {
                uniqueItem.setRelatedCustomer(null);
            }

            // Previous status and stay must be saved before they are overwritten, since the scan
            // below copies them.
            uniqueItem.setPrevStatus(uniqueItem.getStatus());
            uniqueItem.setStatus(this.getStatus("10"));
            uniqueItem.setPrevStay(uniqueItem.getStay());
            uniqueItem.setStayChangeDate(timestamp);
            uniqueItem.setStay(new Stay(this.appServerCache.getStayID(1, 10, this.getSession().getLocale())));

            uniqueItem.setLastScanDate(timestamp);
            uniqueItem.setPoolItem(0);

            if (uniqueItem instanceof UniqueItemPool) {
                UniqueItemPool uinp = (UniqueItemPool) uniqueItem;

                if (uinp.getDistributionPoint() != null) {
                    uinp.setLastDistributionPointLink(
                            new DistributionPointLink(uinp.getDistributionPoint().getID()));
                }

                uinp.setDistributionPoint(null);
            }

            // The size passed by the caller replaces the item's size, so a credit can also correct
            // the size.
            uniqueItem.setSizeDefinition(new SizeDefinition(sizeID));
            uniqueItem.setItemInfoUpdateDate(today);
            uniqueItem.getUniqueItemFixedInfo().setLastOnStockDate(today);
            uniqueItem.getUniqueItemFixedInfo().setDaysInStockPrevious(0);
            uniqueItem.getUniqueItemFixedInfo().setQualityGrade(grade);
            uniqueItem.getUniqueItemFixedInfo().setReasonCode(wol.getReasonCode());
            uniqueItem.getUniqueItemFixedInfo().setStockRoomLocation(srl);

            this.pdUniqueItem.store(uniqueItem);
        }

        // Same transaction type is used for the scan and for the stock update so both records
        // match.
        long transactionTypeID = 53;

        // Scans are written only for unique items; non-unique returns leave no scan.
        if (uniqueItem != null) {
            Scan scan = new Scan();
            scan.setBusinessUnit(this.getSession().getCurrentBusinessUnit());
            scan.setPrimaryID(uniqueItem.getPrimaryID());
            scan.setUniqueItemLink(new UniqueItemLink(uniqueItem.getID()));
            scan.setScanTimestamp(timestamp);
            scan.setCustomerLink(new CustomerLink(wo.getCustomer().getID()));
            scan.setDistributionPointLink(new DistributionPointLink(wo.getDistributionPoint().getID()));
            scan.setProductLink(new ProductLink(uniqueItem.getProduct().getID()));
            scan.setSizeDefinitionLink(new SizeDefinitionLink(uniqueItem.getSizeDefinition().getID()));
            // For a ragged item the scan shows the status it ends in and the stay it had, because
            // the item itself is deleted right after.
            if (!rag) {
                scan.setStay(uniqueItem.getStay());
                scan.setStatus(uniqueItem.getStatus());
                scan.setPrevStay(uniqueItem.getPrevStay());
            } else {
                scan.setStay(new Stay(this.appServerCache.getStayID(1, 10, this.getSession().getLocale())));
                scan.setStatus(this.getStatus("40"));
                scan.setPrevStay(uniqueItem.getStay());
            }
            scan.setScanStation(this.getSession().getWorkstationCode());
            scan.setTransactionType(new TransactionType(transactionTypeID));
            scan.setReasonCode(wol.getReasonCode());
            scan.setCustomerOwned(false);
            scan.setQualityGrade(grade);
            scan.setYear(ABSDateUtils.getYearNumber(today));
            scan.setWeek(ABSDateUtils.getWeekNumber(today));
            scan.setDayNo(ABSDateUtils.getABSDayOfWeek(today));

            this.pdScan.create(scan);
        }

        // Removal comes after the scan so the scan could still read the item's fields.
        if (rag && uniqueItem != null) {
            this.pdUniqueItem.remove(uniqueItem.getID());
            this.pdRaggedItem.create(ragitem);
        }

        // Stock is only updated for products that record passive stock and only when not ragged.
        if (!rag && wol.getProduct().isRecordPassiveStock()) {
            if (uniqueItem != null) {
                this.updateStockQuantityForReturnToStock(uniqueItem, transactionTypeID, workorderLineID);
            } else {
                ArrayList locations = new ArrayList();

                locations.add(srl);

                // Non-unique stock needs a stock room; without one nothing is booked, even though
                // the list already holds the location.
                if (srl != null && srl.getStockRoom() != null) {
                    ReturnToStockNonUIPO dto = this.fillReturnToStockPo(qtyReturned, srl.getStockRoom().getID(),
                            customerRelated, grade.getID(), wo.getCustomer().getID(), wol, wol.getReasonCode());

                    dto.setStockroomLocations(locations);

                    this.updateStockQuantityForReturnToStockNonUnique(dto, -1L, transactionTypeID, null, -1L, "", -1L);
                }
            }
        }
    }

    /**
     * just a fill procedure
     * @param qtyReturned number of items returned to stock
     * @param stockRoomID ID of a StockRoom where the items are to be returned to
     * @param customerRelated is the product customer or department relatedor not
     * @param gradeID ID of a QualityGrade grade of the returned item(s)
     * @param customerID ID of a Customer of whom the items are returned
     * @param wol instance of a WorkOrderLine
     * @param reasonCode action reason for the return
     * @return filled ReturnToStockNonUIPO dto
     */
    private ReturnToStockNonUIPO fillReturnToStockPo(int qtyReturned, long stockRoomID, boolean customerRelated,
            long gradeID, long customerID, WorkOrderLine wol, ReasonCode reasonCode) {
        // Builds the transfer object for a non-unique return to stock from the work order line's
        // product and size.
        ReturnToStockNonUIPO dto = new ReturnToStockNonUIPO();

        dto.setCustomerRelated(customerRelated);
        dto.setProductID(wol.getProduct().getID());
        dto.setSizeID(wol.getSizeDefinition().getID());
        dto.setCustomerID(customerID);
        dto.setQuantity(qtyReturned);
        dto.setReasonCode(reasonCode);
        dto.setQualityGrade(new QualityGrade(gradeID));
        dto.setStockroomID(stockRoomID);

        return dto;
    }

    /**
     * Moves a non-pool unique item to the active wearer of another customer.
     *
     * @param uniqueItemID identifier of the UniqueItem that would be moved from one customer to another one
     * @param customerID identifier of the new Customer to whom the item would be moved
     * @param temporary indicates whether the move is of a temporary nature
     * @throws ServerArchipelException if something fishy goes on
     */
    public void moveGarmentToAnotherCustomer(long uniqueItemID, long customerID, boolean temporary)
            throws ServerArchipelException {
        UniqueItemNonPool uinp = new UniqueItemNonPool(uniqueItemID);
        this.pdUniqueItem.loadInfo(uinp);
        this.pdUniqueItemNonPool.loadInfo(uinp);

        UniqueItemFixedInfo uif = new UniqueItemFixedInfo(uinp.getID());

        this.pdUniqueItemFixedInfo.loadInfo(uif);

        if (uif.getQualityGrade() != null) {
            this.pdQualityGrade.loadInfo(uif.getQualityGrade());
        }

        uinp.setUniqueItemFixedInfo(uif);

        // The item goes to the customer's highest active wearer number; no such wearer raises a
        // no-wearer error.
        long wearernr = this.pdWearer.getMaxWearerActive(customerID);
        long wearerID = 0;
        try {
            wearerID = HelperService.getIDByCode("WEARER", "WEARER_ID", "CUSTOMER_ID", Long.valueOf(customerID),
                    "WEARERNUMBER", Long.valueOf(wearernr));
        } catch (ExhaustedResultSetException e2) {
            throw new ServerArchipelException(this.res.getString("msgNoWearer"), e2);
        }

        WearerInventory wi = this.pdWearerInventory.getFirstWearerInventory(wearerID, uinp.getProduct().getID(),
                uinp.getSizeDefinition().getID());
        // If the target wearer has no inventory for this product and size, one is created on the
        // wearer's first employment with a quantity of one.
        if (wi == null) {
            // create new wearer inventory
            List employments = this.pdWearerEmployment.loadAll(wearerID);

            wi = new WearerInventory();
            wi.setWearerEmployment((WearerEmployment) employments.get(0));
            wi.setProduct(uinp.getProduct());
            wi.setSizeDefinition(uinp.getSizeDefinition());
            wi.setFinishingMethod(uinp.getFinishingMethod());
            wi.setChangesPerWeek(1); // default value
            // Free extra garments count toward the free-of-charge quantities, all others toward
            // circulating and maximum inventory, both when creating and when updating.
            if (uinp.isFreeExtraGarment()) {
                wi.setFreeOfChargeQty(1);
                wi.setMaxFreeOfCharge(1);
            } else {
                wi.setCircInventory(1);
                wi.setMaxInventory(1);
            }
            wi.setDateActive(Date.valueOf(LocalDate.now()));
            wi.setDateInActive(ABSDateUtils.getABSMaxDate());
            wi.setPersonalizedGarment(true);
            this.pdWearerInventory.create(wi);
        } else {
            // update wearer inventory
            if (uinp.isFreeExtraGarment()) {
                wi.setFreeOfChargeQty(wi.getFreeOfChargeQty() + 1);
                wi.setMaxFreeOfCharge(wi.getMaxFreeOfCharge() + 1);
            } else {
                wi.setCircInventory(wi.getCircInventory() + 1);
                wi.setMaxInventory(wi.getMaxInventory() + 1);
            }

            this.pdWearerInventory.store(wi);
        }

        // cleanup old wearer inventory
        this.pdWearerInventory.loadInfo(uinp.getWearerInventory());
        // The old inventory is reduced by one on both counters and clamped at zero, so a count
        // already at zero stays zero.
        uinp.getWearerInventory().setCircInventory(uinp.getWearerInventory().getCircInventory() - 1);
        if (uinp.getWearerInventory().getCircInventory() < 0) {
            uinp.getWearerInventory().setCircInventory(0);
        }
        uinp.getWearerInventory().setMaxInventory(uinp.getWearerInventory().getMaxInventory() - 1);
        if (uinp.getWearerInventory().getMaxInventory() < 0) {
            uinp.getWearerInventory().setMaxInventory(0);
        }
        this.pdWearerInventory.store(uinp.getWearerInventory());

        // A temporary move keeps the old employment and inventory so the item can be moved back; a
        // permanent move clears them.
        if (temporary) {
            uinp.setOriginalWearerEmployment(uinp.getWearerEmployment());
            uinp.setOriginalWearerInventory(uinp.getWearerInventory());
            uinp.setMovedDate(Date.valueOf(LocalDate.now()));
        } else {
            uinp.setOriginalWearerEmployment(null);
            uinp.setOriginalWearerInventory(null);
            uinp.setMovedDate(null);
        }
        uinp.setWearerEmployment(wi.getWearerEmployment());

        this.pdWearerEmployment.loadInfo(uinp.getWearerEmployment());
        uinp.setWearerInventory(wi);

        // save UniqueItem
        this.pdUniqueItemNonPool.storeInfo(uinp);

        // The customer is set only after storing, so it goes into the scan, not the stored item.
        uinp.getWearerEmployment().getWearer().setCustomer(this.pdCustomer.getCustomerMinimalInfo(customerID));

        Scan scan = uinp.makeScan(this.getSession().toUserSession(), 88L); // transType MoveGarmentToAnotherCust
        this.pdScan.create(scan);
    }

    /**
     * Update procedure for return credit with dismounting
     *
     * @param uniqueitem unique item that is returned
     * @param normLifeTime normal life time
     * @param workOrder definition of a work order for the credit
     * @param wolID ID of a work order line that shall be credited
     * @param qualityGradeID a Quality  Grade ID
     * @param isCustomerRelated true if the unique item is customer related one
     * @throws ServerArchipelException if something fishy goes on
     */
    public void receiveItemsFromDismountingOrderUnique(UniqueItem uniqueitem, int normLifeTime, WorkOrder workOrder, long wolID,
            long qualityGradeID, boolean isCustomerRelated) throws ServerArchipelException {
        Date currentDate = Date.valueOf(LocalDate.now());
        BusinessUnit oldBusinessUnit = uniqueitem.getBusinessUnit();
        long transactionTypeID = 0;

        // Determine transaction type
        if (uniqueitem.getPrevStatus() != null) {
            this.pdStatus.loadInfo(uniqueitem.getPrevStatus());
            if (uniqueitem.getPrevStatus().getCode().equals("30")) {
                transactionTypeID = 16;
            }
        } else {
            transactionTypeID = 15;
        }

        this.fillUniqueItemForDismounting(uniqueitem, workOrder, isCustomerRelated);

        uniqueitem.getUniqueItemFixedInfo().setQualityGrade(new QualityGrade(qualityGradeID));
        uniqueitem.getUniqueItemFixedInfo().setLastOnStockDate(currentDate);
        uniqueitem.getUniqueItemFixedInfo().setDaysInStockPrevious(0);
        // Days since the last issue are added to the circulation days counted so far.
        uniqueitem.getUniqueItemFixedInfo().setDaysInCircPrevIssue(
                uniqueitem.getUniqueItemFixedInfo().getDaysInCircPrevIssue() + ABSDateUtils.getDaysBetween(
                        uniqueitem.getUniqueItemFixedInfo().getLastIssueDate(), currentDate));

        // Remove unique item route
        UniqueItemRoute uir = new UniqueItemRoute(uniqueitem.getID());

        // A failed route load is treated as no route, so nothing is removed.
        try {
            this.pdUniqueItemRoute.loadInfo(uir, false);
            uniqueitem.setUniqueItemRoute(uir);
        } catch (Exception ex) {
            uniqueitem.setUniqueItemRoute(null);
        }

        if (uniqueitem.getUniqueItemRoute() != null) {
            this.pdUniqueItemRoute.remove(uniqueitem.getID());
        }

        // Remove unique flags
        ArrayList flags = this.pdUniqueItemFlag.loadAll(uniqueitem.getID(), false);

        if (flags != null) {
            Iterator it = flags.iterator();
            while (it.hasNext()) {
                UniqueItemFlag flag = (UniqueItemFlag) it.next();
                // Flags are marked with 'D' and handed to the item so the store below deletes
                // them.
                flag.setDbFlag('D');
            }
            uniqueitem.setAllUniqueItemFlags(flags);
        }

        this.pdUniqueItem.store(uniqueitem);

        // Create Scan
        Scan scan = this.fillScanForDismounting(uniqueitem, workOrder, transactionTypeID);

        this.pdScan.create(scan);

        // Remove DeliveryScans
        this.pdDeliveryScan.deleteAllDeliveryScansConectedToUniqueItem(uniqueitem.getID());

        // Create out of circulation history
        OutOfCirculationHistory history = this.fillOutOfCirculationHistoryForDismounting(uniqueitem, workOrder,
                oldBusinessUnit, normLifeTime);

        // The same history is created twice: first as loaded, then as charge type 2 whose status
        // is 0 only when both the reason code and the customer charge a restocking fee, else 1.
        if (history != null) {
            this.pdOutOfCirculationHistory.create(history);

            history.setChargeType(2);

            boolean chargeCustomer = this.pdCustomer.isCustomerChargeRestockingFee(history.getCustomer().getID());

            if (history.getReasonCode().isChargeRestockingFee() && chargeCustomer) {
                history.setStatus(0);
            } else {
                history.setStatus(1);
            }

            this.pdOutOfCirculationHistory.create(history);
        }

        // Fill Stock Objects
        long stockTransactionID = -1;
        int value = this.serverMgr.checkForModuleAvailability(
                this.getSession().getCurrentBusinessUnit().getPlant().getCode(), ABSModules.MAG);

        // Stock is updated only when the stockroom module check returns 0; 1 is only logged, and
        // the return continues without stock.
        switch (value) {
            case 0:
                if (this.pdProduct.isRecordPassiveStock(uniqueitem.getProduct().getID())) {
                    stockTransactionID = this.updateStockQuantityForReturnToStock(uniqueitem, transactionTypeID);
                }
                break;
            case 1:
                ExceptionHandlerServer.handleWithLogOnly(new Exception("Licence for stockroom has expired !"),
                        "Licence stockroom");
                break;
            default:
                break;
        }

        // Update Work Order Line
        WorkOrderLine wol = new WorkOrderLine(wolID);
        this.pdWorkOrderLine.loadInfo(wol);

        // Each call returns exactly one item.
        wol.setQuantityReturned(wol.getQuantityReturned() + 1);

        this.pdWorkOrderLine.store(wol);

        // Update Work Order
        WorkOrder wo = wol.getWorkOrder();
        this.pdWorkOrder.loadInfo(wo);

        long statusMOCompleted = this.appServerCache.getStatusID("MO", "30", this.getSession().getLocale());

        // A completed dismounting order is not moved back to in progress.
        if (wo.getStatus().getID() != statusMOCompleted) {
            long statusMoInProgress = this.appServerCache.getStatusID("MO", "20", this.getSession().getLocale());
            wo.setStatus(new Status(statusMoInProgress));

            this.pdWorkOrder.store(wo);
        }

        // The stock transaction is linked to the line only when one was created.
        if (stockTransactionID > 0) {
            this.stockRoomService.createOrStoreWorkOrderStockTransaction(stockTransactionID, wol.getID(), 1L);
        }
    }
}
