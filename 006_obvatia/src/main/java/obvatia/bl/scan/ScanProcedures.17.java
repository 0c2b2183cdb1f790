package obvatia.bl.scan;

import obvatia.bl.ABSModules;
import obvatia.bl.HelperService;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.delivery.DeliveryVariations;
import obvatia.bl.delivery.UnrelatedLoan;
import obvatia.bl.garment.PurchaseOrderLine;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.ReceiveInStockHistory;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.StockQuantity;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.garment.StockTransferHeader;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.session.AppServerConfig;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCalendar;
import obvatia.util.ABSDateUtils;
import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Calendar;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope(value = "prototype")
public class ScanProcedures extends ScanProcesses {

    private AppServerConfig appServerConfig;

    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    /**
     * Undoes part or all of a non-unique stock reception for a purchase order line. It reduces the
     * reception history, writes an out-of-stock history, lowers the stock quantity, books a
     * negative stock transaction, lowers the line's received quantity and, where it applies, the
     * transfer line's received quantity.
     */
    public void undoStockReceptionNonUnique(ReceiveInStockHistory receiveInStockHistory,
                                            PurchaseOrderLine purchaseOrderLine, long stockTransferHeaderID, long stockTransferLineID,
                                            int quantity)
            throws ServerArchipelException {
        long time = System.currentTimeMillis();
        long srlID = -1;
        String supplDelNoteNumber = (String) HelperService.getObjectByCode("receiveInStockHistory",
                "supplierdelnotenumber", 1, new String[]{"receiveInStockHistory_id"},
                new Object[]{Long.valueOf(receiveInStockHistory.getID())});
        int qtyStock = pdReceiveInStockHistory
                .getAvailableQtyForReceiveHistory(receiveInStockHistory.getID());
        // This check runs before anything is changed, so a request larger than the available stock
        // leaves every row untouched.
        if (qtyStock < quantity) {
            throw new ServerArchipelException(res.getString("msgQtyNotEnoughStock"));
        } else {
            pdReceiveInStockHistory.loadInfo(receiveInStockHistory);
            // A partial undo subtracts from the history row. Undoing the whole row's quantity or
            // more removes the row instead of leaving zero or a negative quantity.
            if (receiveInStockHistory.getQuantity() > quantity) {
                pdReceiveInStockHistory.updateQuantity(receiveInStockHistory.getID(), "quantity",
                        -quantity);
            } else {
                pdReceiveInStockHistory.remove(receiveInStockHistory.getID());
            }

            // create OOS-History

            long ragReasonDefaultID = -1;
            long rcDefaultID = -1;

            // Both default reasons are looked up after the history row has already been changed. A
            // missing code is rethrown with its own message rather than the generic lookup error.
            try {
                ragReasonDefaultID = HelperService.getIDByCode("RAGREASON", "DEFAULTREASONUNDORECEIVEPO",
                        "RAGREASON_ID", "Y");
            } catch (Exception sae) {
                throw new ServerArchipelException(res.getString("msgDefaultRagReasonStockReceptionNotFound"),
                        sae);
            }
            try {
                rcDefaultID = HelperService.getIDByCode("REASONCODE", "DEFAULTREASONUNDORECEIVEPO",
                        "REASONCODE_ID", "Y");
            } catch (Exception re) {
                throw new ServerArchipelException(res.getString("msgDefaultReasonStockReceptionNotFound"), re);
            }
            long stockRoomID = HelperService.getIDByCode("PURCHASEORDERHEADER", "PURCHASEORDERHEADER_ID",
                    "STOCKROOM_ID", Long.valueOf(purchaseOrderLine.getPurchaseOrderHeader().getID()));

            boolean hasTransferStock = systemSettingsAndModulesMgr
                    .hasModule(ABSModules.TRANSFERSTOCK);

            OutOfStockHistory history = new OutOfStockHistory();
            history.setProcessedBusinessUnit(getSession().getCurrentBusinessUnit());
            history.setStockroom(new StockRoom(stockRoomID));
            history.setUniqueitem(null);
            history.setOutOfStockDate(new Timestamp(time));
            history.setQuantity(quantity);
            history.setProduct(receiveInStockHistory.getProduct());
            history.setSizeDefinition(receiveInStockHistory.getSizeDefinition());
            history.setQualityGrade(receiveInStockHistory.getQualityGrade());
            history.setCustomerOwned(receiveInStockHistory.isCustomerOwned());
            history.setRelatedCustomer(receiveInStockHistory.getCustomer() != null
                    && receiveInStockHistory.getCustomer().getID() > 0 ? receiveInStockHistory.getCustomer()
                    : null);

            Calendar calendar = ABSCalendar.getInstance();
            history.setOutOfStockYear(ABSDateUtils.getYearNumberOfWeek(calendar.getTime()));
            history.setOutOfStockWeek(ABSDateUtils.getWeekNumber(calendar.getTime()));
            history.setOutOfStockDay(ABSDateUtils.fromJavaToABSDayOfWeek(calendar.get(Calendar.DAY_OF_WEEK)));
            history.setRagReason(new RagReason(ragReasonDefaultID));
            history.setSupplier(purchaseOrderLine.getPurchaseOrderHeader().getSupplier());
            history.setReasoncode(new ReasonCode(rcDefaultID));

            long stockDefPerItemID = stockRoomService.createOrGetStockDefinitionPerItem(stockRoomID,
                    receiveInStockHistory.getProduct().getID(),
                    receiveInStockHistory.getSizeDefinition().getID(),
                    receiveInStockHistory.getCustomer().getID(), receiveInStockHistory.isCustomerOwned(),
                    true, (purchaseOrderLine.getPurchaseOrderHeader().getSupplier() == null ? -1
                            : purchaseOrderLine.getPurchaseOrderHeader().getSupplier().getID()));
            long stockResPerGradeID = stockRoomService.createOrGetStockReservationPerGrade(
                    stockDefPerItemID, receiveInStockHistory.getQualityGrade().getID(), true);

            String[] fieldNames = new String[]{"STOCKROOM_ID", "ROWCODE", "LOCATIONCODE"};
            Object[] values = new Object[]{receiveInStockHistory.getStockRoom().getID(),
                    receiveInStockHistory.getRowCode(), receiveInStockHistory.getLocationCode()};

            try {
                srlID = HelperService.getIDByCode("STOCKROOMLOCATION", "STOCKROOMLOCATION_ID",
                        fieldNames.length, fieldNames, values);
            } catch (ExhaustedResultSetException ndfe) {
                throw new ServerArchipelException(res.getString("msgStockRoomLocNotDetermined"), ndfe);
            }

            StockRoomLocation srl = new StockRoomLocation(srlID);
            pdStockRoomLocation.loadInfo(srl);

            long stockQuantityID = HelperService.getIDByCode("STOCKQUANTITY",
                    "STOCKRESERVATIONPERGRADE_ID", "STOCKRESERVATIONPERGRADE_ID",
                    Long.valueOf(stockResPerGradeID), "STOCKROOMLOCATION_ID", Long.valueOf(srlID));

            StockQuantity stockQuantity = new StockQuantity(stockQuantityID);
            stockQuantity.setStockReservationPerGrade(new StockReservationPerGrade(stockResPerGradeID));
            stockQuantity.setStockRoomLocation(new StockRoomLocation(srlID));
            if (stockQuantityID > 0)
                pdStockQuantity.load(stockQuantity);
            // The non-unique stock is clamped at zero. For example, with 3 on the location and an
            // undo of 5, it ends at 0, not -2.
            long qtyNU = stockQuantity.getQtyNonUnique() - quantity;
            stockQuantity.setQtyNonUnique(qtyNU < 0 ? 0 : qtyNU);

            // An ID of zero or less means no row exists yet for this grade and location, so a new
            // one is created with the clamped quantity.
            if (stockQuantityID <= 0)
                pdStockQuantity.create(stockQuantity);
            else
                pdStockQuantity.store(stockQuantity);

            // create stockTransaction
            long transactionTypeID = 102;

            // The quantity is passed negated so the transaction books an outflow. It reuses the
            // same `time` as the out-of-stock date, so both records share one instant.
            long stockTransactionID = stockRoomService.createOrStoreStockTransaction(stockResPerGradeID,
                    rcDefaultID, -quantity, false, transactionTypeID, false, new Date(time),
                    new Timestamp(time), srlID, -1, 0, purchaseOrderLine.getPurchaseOrderHeader()
                            .getPurchaseOrderNumber(),
                    null, 0, 0.0, -1, -1, "");

            // The last argument is 2 for purchase order type 0 and 1 for any other type.
            pdStockTransaction.updateStockTransaction(stockTransactionID, transactionTypeID,
                    stockResPerGradeID, purchaseOrderLine.getPurchaseOrderHeader().getPurchaseOrderNumber(),
                    (purchaseOrderLine.getPurchaseOrderHeader().getPurchaseorderType() == 0
                            ? 2
                            : 1));

            // The remaining quantity is taken before quantityReceived is lowered below, so it
            // reflects the state before the undo. For example, 10 ordered, 10 received and 0
            // cancelled gives 0.
            long mpolRemainingQty = ((long) purchaseOrderLine.getQuantityOrdered()
                    - purchaseOrderLine.getQuantityReceived() - purchaseOrderLine.getQuantityCancelled());
            // The purchase-order link and the received-quantity update are written only for a real
            // line and when a transaction was actually created.
            if (purchaseOrderLine.getID() > -1 && stockTransactionID != -1) {

                stockRoomService.createOrStorePurchaseOrderStockTransaction(stockTransactionID,
                        purchaseOrderLine.getID(), -quantity, supplDelNoteNumber);
                // update MPOL with QuantityReceived
                pdPurchaseOrderLine.updateQuantity(purchaseOrderLine.getID(), "quantityReceived",
                        -quantity);
            }

            StockReservationPerGrade srg = new StockReservationPerGrade(stockResPerGradeID);
            if (srg != null) {
                // update StockValue if it exists
                if (stockRoomService.hasModuleFifoValuation()) {
                    // FIFO value is reduced only for stock that is not customer owned and whose
                    // grade is a new garment.
                    if (!receiveInStockHistory.isCustomerOwned()) {
                        if (receiveInStockHistory.getQualityGrade().isNewGarment())
                            stockRoomService.decreaseStockValueFifo(srg, quantity,
                                    3, null, null, null);
                    }
                }
            }

            // check if StockReservationPerGrade.quantityOrdered is possible
            long m_ToReduce = quantity;
            // When the line was fully received, the ordered quantity on the grade is lowered only
            // by what becomes open again, never below 0. For example, ordered 10, received 12,
            // undo 4 gives 10 - (12 - 4) = 2. With ordered 10, received 10, undo 4, it gives 4.
            // While the line is still open, the full undo quantity is used.
            if (mpolRemainingQty <= 0) {
                m_ToReduce = ((long) purchaseOrderLine.getQuantityOrdered()
                        - (purchaseOrderLine.getQuantityReceived() - quantity));
                if (m_ToReduce < 0)
                    m_ToReduce = 0;
            }
            pdStockReservationPerGrade.updateQtyOrdered(srg.getID(), -(int) m_ToReduce, false);

            // createOutOfStockHistory
            pdOutOfStockHistory.create(history);

            // Transfer lines are adjusted only for purchase order type 1 with the TRANSFERSTOCK
            // module. A header ID of zero or less is resolved from the order's business unit,
            // stockroom and header.
            if (purchaseOrderLine.getPurchaseOrderHeader().getPurchaseorderType() == 1
                    && hasTransferStock) {
                if (stockTransferHeaderID <= 0) {
                    StockTransferHeader sth = pdStockTransferHeader.getStockTransferHeaderForPurchaseOrder(
                            purchaseOrderLine.getPurchaseOrderHeader().getBusinessUnit().getID(),
                            purchaseOrderLine.getPurchaseOrderHeader().getStockRoom().getID(),
                            purchaseOrderLine.getPurchaseOrderHeader().getID());
                    stockTransferHeaderID = sth.getID();
                }
                String fieldNamesSTL[] = new String[]{"STOCKTRANSFERHEADER_ID", "PRODUCT_LINK_ID",
                        "SIZEDEFINITION_LINK_ID", "QUALITYGRADE_ID", "CUSTOMER_LINK_ID", "CUSTOMEROWNED",
                        "UNIQUELYCODED"};
                Object valuesSTL[];
                // A failed line lookup is only logged. The line ID keeps its previous value, so a
                // negative one skips the update below.
                try {
                    if (stockTransferLineID <= 0) {
                        valuesSTL = new Object[]{stockTransferHeaderID, purchaseOrderLine.getProduct().getID(),
                                purchaseOrderLine.getSizeDefinition().getID(),
                                purchaseOrderLine.getQualityGrade().getID(), null, "N",
                                (purchaseOrderLine.isUniqueitem() ? 2l : 0l)};
                        stockTransferLineID = HelperService.getIDByCode("STOCKTRANSFERLINE",
                                "STOCKTRANSFERLINE_ID", fieldNamesSTL.length, fieldNamesSTL, valuesSTL);
                    } else {
                        valuesSTL = new Object[]{stockTransferHeaderID, purchaseOrderLine.getProduct().getID(),
                                purchaseOrderLine.getSizeDefinition().getID(),
                                purchaseOrderLine.getQualityGrade().getID(), null, "N",
                                (purchaseOrderLine.isUniqueitem() ? 0l : 2l)};
                        stockTransferLineID = HelperService.getIDByCode("STOCKTRANSFERLINE",
                                "STOCKTRANSFERLINE_ID", fieldNamesSTL.length, fieldNamesSTL, valuesSTL);
                    }
                } catch (ServerArchipelException sae) {
                    logger.error(
                            "STOCKTRANSFERLINE not found for  stockTransferHeaderID / ProductID / SizeDefinitionID / QualityGrade /  Uniqueitem:"
                                    + stockTransferHeaderID + " / "
                                    + purchaseOrderLine.getProduct().getID() + " / "
                                    + purchaseOrderLine.getSizeDefinition().getID() + " / "
                                    + purchaseOrderLine.getQualityGrade().getID() + " / "
                                    + purchaseOrderLine.isUniqueitem());
                }
            }
            // This update runs whenever a line ID is known, including one passed in by the caller
            // outside the transfer branch above.
            if (stockTransferLineID > 0) {
                pdStockTransferLine.updateQuantityReceivedForSDOPush(stockTransferLineID, -quantity);
                pdStockTransferHeader.updateQuantityReceivedForSDOPush(stockTransferHeaderID);
            }

        }
    }

    /**
     * Outscans a pool unique item coming from scans and counts. It stores the item's new stay,
     * distribution point and finishing method, then creates the delivery scan and the outscan, and
     * reduces on-site inventory.
     */
    public void processOutScanFromScansAndCounts(long uiID, long newFmID, long customerID, Date refDate,
                                                 long dipID, ArrayList scanFlags) throws ServerArchipelException, ScanException {
        UniqueItemPool uniqueItem = loadCurrentUniqueItemInfo(uiID);
        // The GD transaction is created before fillUniqueItem changes the same object, so it sees
        // the item's stay and distribution point as they were before the outscan.
        createGDTransaction(uniqueItem);
        Date currentDate = Date.valueOf(LocalDate.now());
        Timestamp timestamp = Timestamp.valueOf(LocalDateTime.now());
        fillUniqueItem(newFmID, dipID, uniqueItem, currentDate, timestamp);
        // The item's planned delivery date is cleared here, while the delivery scan below carries
        // refDate.
        uniqueItem.setPlannedDeliveryDate(null);
        // update unique data
        pdUniqueItem.storeInfo(uniqueItem);
        DeliveryScan deliveryScan = new DeliveryScan();
        // Create new DeliveryScan
        fillDeliveryScan(customerID, dipID, uniqueItem, timestamp, deliveryScan);
        deliveryScan.setPlannedDeliveryDate(refDate);
        // A route control is attached only when no plant process is set and scanning is by route.
        // A null result leaves the delivery scan without one.
        if (plantProcess == null && isScanByRoute()) {
            RouteControl routeControl = getRouteControl(customerID, deliveryScan.getDeliveryPointLink().getID(),
                    false);
            if (routeControl != null) {
                deliveryScan.setRouteControl(routeControl);
            }
        }

        pdDeliveryScan.create(deliveryScan);

        // Create new outscan
        Scan scan = uniqueItem.makeScan(getSession().toUserSession(), getTransactionTypeIdForOutscan());
        fillScan(scan, uniqueItem, null, timestamp, customerID, new DistributionPoint(dipID));
        // Flags are updated from the item before they are copied onto the scan, so the scan holds
        // the adjusted set.
        updateFlagsForPoolOutscan(scanFlags, uniqueItem);
        scan.setAllFlags(scanFlags);
        pdScan.create(scan);

        pdUniqueItemLoss.updateReturnedDateForInscan(uniqueItem.getID(), currentDate);

        loadInfosIfDeliveryLabelLayoutAndPrinters(customerID, uniqueItem, currentDate);

        decreaseOnSiteInventory(dipID, uniqueItem, currentDate);

        // Optima history is written only in batch job mode, using the workstation's plant
        // department.
        if (useBatchJob) {
            pdProduct.loadInfo(uniqueItem.getProduct());
            PlantDepartment plantDepartment = new PlantDepartment(
                    getSession().getWorkstation().getPlantDepartment().getID());
            pdPlantDepartment.load(plantDepartment);

            createOptimaHistory(uniqueItem.getProduct(), 1.0, true, plantDepartment);
        }

    }

    /**
     * Outscans a pool unique item within the session's current batch job. With no batch job, it
     * returns without any change.
     */
    public void processOutScanFromOutscanSortBatch(PoolOutScanInfoForOutscanSortBatch poolOutscanInfo,
                                                   ArrayList scanFlags) throws ServerArchipelException, ScanException {

        BatchJob batchJob = getSession().getCurrentBatchJob();
        if (batchJob == null) {
            return;
        } else {
            batchNumber = String.valueOf(batchJob.getBatchNumber());
        }

        BatchJobContent batchJobContent = pdBatchJobContent.getBatchJobContentByBatchJobAndDepartment(
                batchJob.getID(), poolOutscanInfo.getDepartmentID());

        // The planned date starts as the info's delivery date. When the batch job has no content
        // for this department (ID -1), it is replaced by the next route-stop delivery date from
        // today if one exists. Otherwise, the content's own planned date wins.
        Date plannedDeliveryDate = ABSDateUtils.fromLongToDate(poolOutscanInfo.getDeliveryDate());
        if (batchJobContent.getID() == -1) {

            DistributionPoint distributionPoint = new DistributionPoint(
                    poolOutscanInfo.getDistributionPointInfo().getDistributionPointID());
            pdDistributionPoint.loadInfo(distributionPoint);

            Date nextDeliveryDate = contractService.getNextDeliveryDateWithRouteStop(
                    Date.valueOf(LocalDate.now()), poolOutscanInfo.getDistributionPointInfo().getCustomerID(),
                    poolOutscanInfo.getDepartmentID(), 0, true, distributionPoint.getDeliveryPoint().getID()

            );
            if (nextDeliveryDate != null) {
                plannedDeliveryDate = nextDeliveryDate;
            }

        } else {
            plannedDeliveryDate = batchJobContent.getPlannedDeliveryDate();
        }

        UniqueItemPool uniqueItem = loadCurrentUniqueItemInfo(poolOutscanInfo.getUniqueItemID());
        createGDTransaction(uniqueItem);
        Date currentDate = Date.valueOf(LocalDate.now());
        Timestamp timestamp = Timestamp.valueOf(LocalDateTime.now());
        fillUniqueItem(poolOutscanInfo.getFinishingMethodID(),
                poolOutscanInfo.getDistributionPointInfo().getDistributionPointID(), uniqueItem,
                currentDate, timestamp);
        // The item, the delivery scan, the scan and the batch job content below all get the same
        // planned date and batch number.
        uniqueItem.setPlannedDeliveryDate(plannedDeliveryDate);
        uniqueItem.setBatchNumber(batchNumber);
        // update unique data
        pdUniqueItem.storeInfo(uniqueItem);

        DeliveryScan deliveryScan = new DeliveryScan();
        // Create new DeliveryScan
        fillDeliveryScan(poolOutscanInfo.getDistributionPointInfo().getCustomerID(),
                poolOutscanInfo.getDistributionPointInfo().getDistributionPointID(), uniqueItem, timestamp,
                deliveryScan);
        deliveryScan.setPlannedDeliveryDate(plannedDeliveryDate);
        if (plantProcess == null && isScanByRoute()) {

            RouteControl routeControl = getRouteControl(
                    poolOutscanInfo.getDistributionPointInfo().getCustomerID(),
                    deliveryScan.getDeliveryPointLink().getID(), false);
            if (routeControl != null) {
                deliveryScan.setRouteControl(routeControl);
            }
        }
        deliveryScan.setPlantDepartment(batchJob.getPlantDepartment());
        deliveryScan.setBatchNumber(batchNumber);

        pdDeliveryScan.create(deliveryScan);

        // Create new outscan
        Scan scan = uniqueItem.makeScan(getSession().toUserSession(), getTransactionTypeIdForOutscan());

        fillScan(scan, uniqueItem, null, timestamp,
                poolOutscanInfo.getDistributionPointInfo().getCustomerID(),
                new DistributionPoint(poolOutscanInfo.getDistributionPointInfo().getDistributionPointID()));
        updateFlagsForPoolOutscan(scanFlags, uniqueItem);
        scan.setAllFlags(scanFlags);
        scan.setBatchnumber(batchNumber);
        pdScan.create(scan);

        pdUniqueItemLoss.updateReturnedDateForInscan(uniqueItem.getID(), Date.valueOf(LocalDate.now()));

        decreaseOnSiteInventory(poolOutscanInfo.getDistributionPointInfo().getDistributionPointID(),
                uniqueItem, currentDate);

        pdProduct.loadInfo(uniqueItem.getProduct());
        PlantDepartment plantDepartment = new PlantDepartment(
                getSession().getWorkstation().getPlantDepartment().getID());
        pdPlantDepartment.load(plantDepartment);

        createOptimaHistory(uniqueItem.getProduct(), 1.0, true, plantDepartment);

        // The batch job content is created or updated last, with the same planned date, so it
        // matches the scans written above.
        scanService.createBatchJobContentAndCplFromOutscanSortBatch(batchJobContent,
                poolOutscanInfo.getDepartmentID(), plannedDeliveryDate);

    }

    /**
     * Records a one-piece delivery variation for today at the given distribution point. It has
     * origin 1, is marked unprocessed and not fixed, and leaves rent quantities untouched.
     */
    private void createOrStoreDeliveryVariations(UniqueItemPool uniqueItem, Date currentDate,
                                                 DistributionPoint dip) throws ServerArchipelException {
        DeliveryVariations delVars = new DeliveryVariations(-1L);
        delVars.setDistributionPoint(dip);
        delVars.setProduct(uniqueItem.getProduct());
        delVars.setSizeDefinition(uniqueItem.getSizeDefinition());
        delVars.setFinishingMethod(uniqueItem.getFinishingMethod());
        delVars.setDeliveryDate(currentDate);
        delVars.setAmount(1);
        delVars.setFixedAmount(false);
        delVars.setProcessed(false);
        delVars.setOrigin(1);
        delVars.setUpdateRentQty(false);
        pdDeliveryVariations.createOrStoreDV(delVars, true);
    }

    /**
     * A null current item after a reconnect raises the rescan message with the server host and
     * port. Any other null or non-pool item raises the not-a-pool-item message.
     */
    private UniqueItemPool loadCurrentUniqueItemInfo(long uiID)
            throws ScanException, ServerArchipelException {
        UniqueItem currentUniqueItem = getCurrentUniqueItem(uiID);
        if (currentUniqueItem == null && getSession().isReconnected())
            throw new ScanException(
                    res.getString("msgReconnectedTo") + " " + appServerConfig.getHostNameUpperCase() + ":"
                            + appServerConfig.getPortNumber() + ". " + res.getString("msgScanAgain"));
        if (!(currentUniqueItem instanceof UniqueItemPool)) {
            throw new ScanException(res.getString("msgUnique_item_is_not"));
        }
        UniqueItemPool uniqueItem = (UniqueItemPool) currentUniqueItem;
        pdUniqueItem.loadInfo(uniqueItem);
        return uniqueItem;
    }

    /**
     * Sets the outscan state on the item in memory. Nothing is stored here except the unrelated
     * loan.
     */
    private void fillUniqueItem(long newFmID, long dipID, UniqueItemPool uniqueItem, Date currentDate,
                                Timestamp timestamp) throws ServerArchipelException {
        uniqueItem.setLastOutScanDate(timestamp);
        uniqueItem.setLastScanDate(timestamp);
        uniqueItem.setActiveStockLocation(null);
        // The previous stay must be saved before the stay is replaced on the next lines.
        uniqueItem.setPrevStay(uniqueItem.getStay());
        uniqueItem.setStayChangeDate(timestamp);
        long stayID = getStayIdForOutscanGarment();
        uniqueItem.setStay(new Stay(stayID));
        // This is called after the new stay is set and receives the same stay ID.
        setTotalWashesAndPutFlagIfNeeded(currentDate, uniqueItem, stayID);
        uniqueItem.setDeliveryFromStock(false);
        // The last distribution point link takes the old distribution point's ID before it is
        // overwritten with dipID. An item without one keeps its previous link.
        if (uniqueItem.getDistributionPoint() != null) {
            uniqueItem
                    .setLastDistributionPointLink(new DistributionPointLink(uniqueItem.getDistributionPoint().getID()));
        }
        uniqueItem.setDistributionPoint(new DistributionPoint(dipID));
        uniqueItem.setFinishingMethod(new FinishingMethod(newFmID));
        // An open unrelated loan counts this outscan as one more returned piece, dated today, and
        // is then detached from the item.
        if (uniqueItem.getUnrelatedLoan() != null) {
            UnrelatedLoan unrelatedLoan = uniqueItem.getUnrelatedLoan();
            pdUnrelatedLoan.loadInfo(unrelatedLoan);
            unrelatedLoan.setReturnedQty(1 + unrelatedLoan.getReturnedQty());
            unrelatedLoan.setReturnDate(currentDate);
            pdUnrelatedLoan.storeInfo(unrelatedLoan);
            uniqueItem.setUnrelatedLoan(null);
        }
    }

}
