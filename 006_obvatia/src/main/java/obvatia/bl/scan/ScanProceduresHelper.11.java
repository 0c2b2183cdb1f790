package obvatia.bl.scan;

import obvatia.bl.ABSModules;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.AppServerCache;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCalendar;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSNumberUtils;

import java.sql.Timestamp;
import java.util.Calendar;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class ScanProceduresHelper extends GenericScanProcedures {

    private AppServerCache appServerCache;

    private DatabaseSettingsCache databaseSettingsCache;

    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    /**
     * Fills some fields of a UniqueItem depending on the WorkOrder.  It uses and
     * modifies <code>uniqueitem</code> and doesn't modify <code>workOrder</code>.
     *
     * @param uniqueitem        UniqueItem to be modified
     * @param workOrder         WorkOrder used as info to modify fields
     * @param isCustomerRelated flag that indicates if the field CustomerRelated has to be updated
     */
    protected void fillUniqueItemForDismounting(UniqueItem uniqueitem, WorkOrder workOrder, boolean isCustomerRelated)
            throws ServerArchipelException {
        // One timestamp is shared by the status, stay and last scan dates so they match exactly
        // for this dismount.
        Timestamp timestamp = new Timestamp(System.currentTimeMillis());
        // Captured here because setPoolItem(0) below resets the flag; reading getPoolItem()
        // afterwards would always give false.
        boolean pool = uniqueitem.getPoolItem() == 1;

        // The previous status and stay are copied before they are overwritten, so the item's state
        // before dismounting can still be read.
        uniqueitem.setPrevStatus(uniqueitem.getStatus());
        uniqueitem.setStatus(getStatus("10"));
        uniqueitem.setStatusChangeDate(timestamp);

        uniqueitem.setPrevStay(uniqueitem.getStay());
        uniqueitem.setStayChangeDate(timestamp);
        uniqueitem.setStay(new Stay(appServerCache.getStayID(1, 10, getSession().getLocale())));

        uniqueitem.setPlannedDeliveryDate(null);
        uniqueitem.setLastInScanDate(null);
        uniqueitem.setLastOutScanDate(null);
        uniqueitem.setLastScanDate(timestamp);
        uniqueitem.setPoolItem(0);

        //the common customer is only used with the BDE or business intelligence module or for the AMM company
        boolean allowCommonCustomer = false;
        // Common customer resolution (case 4) is only allowed with the BDE or business
        // intelligence module, or when the company name matches the AMM customer code
        // case-insensitively.
        allowCommonCustomer = systemSettingsAndModulesMgr.hasModule(ABSModules.BDE) ||
                systemSettingsAndModulesMgr.hasModule(ABSModules.BUSINESSINTELLIGENCE) ||
                CustomerCode.AMM.getCode().equalsIgnoreCase(companyName);

        // The related customer is only remapped when the caller asks for it and the item already
        // has one; a null related customer stays null.
        if (isCustomerRelated)
        {
            if (uniqueitem.getRelatedCustomer() != null) {
                // The mode comes from the current related customer and selects its replacement: 0
                // clears it, 1 takes the work order customer, 2 to 5 take the debtor, master
                // account, common or other customer of the item's own customer.
                switch (uniqueitem.getRelatedCustomer().getCustomerRelated()) {
                    case 0:
                        uniqueitem.setRelatedCustomer(null);
                        break;
                    case 1:
                        uniqueitem.setRelatedCustomer(workOrder.getCustomer());
                        break;
                    case 2:
                        uniqueitem.setRelatedCustomer(uniqueitem.getCustomer().getDebtor());
                        break;
                    case 3:
                        uniqueitem.setRelatedCustomer(uniqueitem.getCustomer().getMasterAccount());
                        break;
                    case 4:
                        // Without the common customer setting, the existing related customer is
                        // kept unchanged rather than cleared.
                        if (allowCommonCustomer) {
                            uniqueitem.setRelatedCustomer(uniqueitem.getCustomer().getCommonCustomer());
                        }
                        break;
                    case 5:
                        uniqueitem.setRelatedCustomer(uniqueitem.getCustomer().getOtherCustomer());
                        break;
                    // Unknown modes leave the related customer as it is.
                    default:
                        break;
                }
            }
        }
        uniqueitem.setDeliveryFromStock(false);

        // The pool flag was read before setPoolItem(0) cleared it, so this branch still sees the
        // item's original pool state; the last distribution point is kept while the current one is
        // cleared.
        if (pool && workOrder.getDistributionPoint() != null && uniqueitem instanceof UniqueItemPool) {
            ((UniqueItemPool) uniqueitem).setLastDistributionPointLink(new DistributionPointLink(workOrder.getDistributionPoint().getID()));
            ((UniqueItemPool) uniqueitem).setDistributionPoint(null);
        }

        uniqueitem.setLastWearerEmpLink(null);
        // A lease of zero weeks is stored as null; a null or non-zero lease is kept.
        if (uniqueitem.getLeaseWeeks() != null &&
                uniqueitem.getLeaseWeeks().intValue() == 0) {
            uniqueitem.setLeaseWeeks(null);
        }
        uniqueitem.setSubstituteProduct(null);
        uniqueitem.setSubstituteSizeDefinition(null);
        uniqueitem.setSubstituteWorkOrderLine(null);

        // The stock room's managing business unit is only used for passive-stock products when
        // unique garment IDs apply across the whole database and the location has a stock room;
        // otherwise the session's current business unit is used.
        if (uniqueitem.getProduct().isRecordPassiveStock() &&
                databaseSettingsCache.isDatabaseSettingsOverAllUniqueGarmentID()
                ) {
            if (uniqueitem.getUniqueItemFixedInfo().getStockRoomLocation() != null &&
                    uniqueitem.getUniqueItemFixedInfo().getStockRoomLocation().getStockRoom() != null) {
                uniqueitem.setBusinessUnit(
                        uniqueitem.getUniqueItemFixedInfo().getStockRoomLocation().getStockRoom().getManagedByBU());
            } else {
                uniqueitem.setBusinessUnit(getSession().getCurrentBusinessUnit());
            }
        } else {
            uniqueitem.setBusinessUnit(getSession().getCurrentBusinessUnit());
        }
    }

    /**
     * Creates a out-of-circulation scan for a uniqueItem given (depending on the WorkOrder parameter)
     *
     * @return A new out-of-circulation Scan for the uniqueItem param
     */
    protected Scan fillScanForDismounting(UniqueItem uniqueitem, WorkOrder workOrder, long transactionTypeID) {
        // The scan is built from the item's current state, so it should be created after
        // fillUniqueItemForDismounting has updated the item.
        Scan scan = uniqueitem.makeScan(getSession().toUserSession(), transactionTypeID);

        scan.setIssueDate(null);
        scan.setDaysLate(0);
        // The customer link is only set when the whole chain from distribution point to delivery
        // customer is present; otherwise it is left as makeScan produced it.
        if (workOrder.getDistributionPoint() != null &&
                workOrder.getDistributionPoint().getDeliveryPoint() != null &&
                workOrder.getDistributionPoint().getDeliveryPoint().getCustomer() != null) {
            scan.setCustomerLink(new CustomerLink(workOrder.getDistributionPoint().getDeliveryPoint().getCustomer().getID()));
        }
        scan.setWearerEmploymentLink(null);
        if (workOrder.getDistributionPoint() != null) {
            scan.setDistributionPointLink(new DistributionPointLink(workOrder.getDistributionPoint().getID()));
        }
        scan.setReasonCode(uniqueitem.getUniqueItemFixedInfo().getReasonCode());
        scan.setQualityGrade(uniqueitem.getUniqueItemFixedInfo().getQualityGrade());
        scan.setRoute(null);

        return scan;
    }

    /**
     * Creates a OutOfCirculationHistory row for the uniqueitem given (depending on the WorkOrder parameter)
     *
     * @return A new OutOfCirculationHistory row for the uniqueitem param
     */
    protected OutOfCirculationHistory fillOutOfCirculationHistoryForDismounting(UniqueItem uniqueitem,
                                                                                WorkOrder workOrder,
                                                                                BusinessUnit oldBusinessUnit, int normLifeTime)
            throws ServerArchipelException {
        OutOfCirculationHistory history = null;
        Timestamp timestamp = new Timestamp(System.currentTimeMillis());
        java.sql.Date currentDate = new java.sql.Date(System.currentTimeMillis());

        // Returns null when the item has no customer; callers must handle a missing history row.
        if (uniqueitem.getCustomer() != null) {
            history = new OutOfCirculationHistory();
            history.setProcessBusinessUnit(getSession().getCurrentBusinessUnit());
            // The business unit the item belonged to before dismounting comes from the caller,
            // because the item's own business unit may already have been replaced.
            history.setForBusinessUnit(oldBusinessUnit);
            history.setInvoicedBusinessUnit(pdProduct.getInvoiceBusinessUnit(uniqueitem.getCustomer().getID(), uniqueitem.getProduct().getID()));

            history.setUniqueItem(uniqueitem);
            history.setOutOfCircDate(timestamp);
            history.setInCircDate(uniqueitem.getUniqueItemFixedInfo().getFirstIssueDate());
            history.setReasonCode(uniqueitem.getUniqueItemFixedInfo().getReasonCode());
            history.setQuantity(1);

            Calendar calendar = ABSCalendar.getInstance();
            history.setOutOfCircYear(ABSDateUtils.getYearNumberOfWeek(calendar.getTime()));
            history.setOutOfCircWeek(ABSDateUtils.getWeekNumber(calendar.getTime()));
            history.setOutOfCircDay(ABSDateUtils.fromJavaToABSDayOfWeek(calendar.get(java.util.Calendar.DAY_OF_WEEK)));
            // Days are turned into whole weeks by rounding up, e.g. 15 days gives 15 / 7 = 2.14,
            // stored as 3.
            history.setWeeksInUsePrevIssue((int) ABSNumberUtils.roundUp((double) (uniqueitem.getUniqueItemFixedInfo().getDaysInCircPrevIssue()) / 7.0));
            // Weeks in use for this issue run from the last issue date to today and are rounded up
            // the same way, so 1 day counts as 1 week.
            history.setWeeksInUseThisIssue((int) ABSNumberUtils.roundUp((double) ABSDateUtils.getDaysBetween(uniqueitem.getUniqueItemFixedInfo().getLastIssueDate(), currentDate) / 7.0));
            history.setNormLifeTime(normLifeTime);
            history.setEndDateFullRent(uniqueitem.getUniqueItemFixedInfo().getEndDateFullRent());

            history.setTheoreticalPercentage(0.0);
            history.setEnteredPercentage(0.0);
            history.setToBeChargePercentage(0.0);
            history.setRagReason(null);

            if (workOrder.getDistributionPoint() != null &&
                    workOrder.getDistributionPoint().getDeliveryPoint() != null &&
                    workOrder.getDistributionPoint().getDeliveryPoint().getCustomer() != null) {
                history.setCustomer(new Customer(workOrder.getDistributionPoint().getDeliveryPoint().getCustomer().getID()));
            }
            // Status 0 is only used when both the reason code and the item's customer charge
            // residual value; any other case gets status 1.
            if (uniqueitem.getUniqueItemFixedInfo().getReasonCode().isChargeResidualValue() &&
                    uniqueitem.getCustomer() != null &&
                    uniqueitem.getCustomer().isChargeResidualValue()) {
                history.setStatus(0);
            } else {
                history.setStatus(1);
            }

            history.setWearerEmployment(null);
            history.setDistributionPoint(workOrder.getDistributionPoint());
            history.setInvoiceNumber(0L);
            history.setProduct(uniqueitem.getProduct());
            history.setSizeDefinition(uniqueitem.getSizeDefinition());
            history.setWorkstationCode(getSession().getWorkstationCode());
            history.setCustomerOwned(uniqueitem.isCustomerOwned());
            history.setCustomerRelated(uniqueitem.getRelatedCustomer() != null);

            history.setQualityGrade(uniqueitem.getUniqueItemFixedInfo().getQualityGrade());
            history.setCurrency(null);
            if (uniqueitem.getUniqueItemFixedInfo().getStockRoomLocation() != null) {
                history.setStockRoom(uniqueitem.getUniqueItemFixedInfo().getStockRoomLocation().getStockRoom());
                history.setRowCode(uniqueitem.getUniqueItemFixedInfo().getStockRoomLocation().getRowCode());
                history.setLocationCode(uniqueitem.getUniqueItemFixedInfo().getStockRoomLocation().getLocationCode());
            }
            history.setChargeType(1);
            history.setPrimaryID(uniqueitem.getPrimaryID());

            //the customer is only set when the distribution point has a delivery customer
            if (history.getCustomer() != null) {
                // The customer here is a fresh object built from the ID only, so the delivery note
                // setting is loaded explicitly before it is used.
                history.getCustomer().setScansOnDeliveryNote(
                        pdCustomer.getScansOnDeliveryNoteForCustomer(history.getCustomer().getID()));
                if (history.getCustomer().isReturnedToStockItems()) {
                    history.setPackingNoteID(-999L);
                } else {
                    history.setPackingNoteID(-1L);
                }
            }
        }
        return history;
    }

    /**
     * Creates a OutOfCirculationHistory row for the given work order line. This is for non-unique products only
     *
     * @return A new OutOfCirculationHistory row for the work order line
     */
    protected OutOfCirculationHistory fillOutOfCirculationHistoryForDismountingNU(WorkOrder workOrder,
                                                                                  WorkOrderLine workOrderLine, int normLifeTime,
                                                                                  ReasonCode reasonCode,
                                                                                  long qualityGradeID,
                                                                                  StockRoomLocation stockRoomLocation,
                                                                                  int quantity)
            throws ServerArchipelException {
        OutOfCirculationHistory history = null;
        Timestamp timestamp = new Timestamp(System.currentTimeMillis());

        history = new OutOfCirculationHistory();
        history.setProcessBusinessUnit(getSession().getCurrentBusinessUnit());
        history.setForBusinessUnit(workOrder.getCustomer() != null ? workOrder.getCustomer().getDefaultBU() : null);
        history.setInvoicedBusinessUnit(pdProduct.getInvoiceBusinessUnit(workOrder.getCustomer().getID(), workOrderLine.getProduct().getID()));

        history.setUniqueItem(null);
        history.setOutOfCircDate(timestamp);
        history.setInCircDate(null);
        history.setReasonCode(reasonCode);
        history.setQuantity(quantity);

        Calendar calendar = ABSCalendar.getInstance();
        history.setOutOfCircYear(ABSDateUtils.getYearNumberOfWeek(calendar.getTime()));
        history.setOutOfCircWeek(ABSDateUtils.getWeekNumber(calendar.getTime()));
        history.setOutOfCircDay(ABSDateUtils.fromJavaToABSDayOfWeek(calendar.get(java.util.Calendar.DAY_OF_WEEK)));
        // Non-unique lines have no issue history, so weeks in use, the in-circulation date, the
        // primary ID and the unique item stay empty.
        history.setWeeksInUsePrevIssue(0);
        history.setWeeksInUseThisIssue(0);
        history.setNormLifeTime(normLifeTime);
        history.setEndDateFullRent(null);

        history.setTheoreticalPercentage(0.0);
        history.setEnteredPercentage(0.0);
        history.setToBeChargePercentage(0.0);
        history.setRagReason(null);

        if (workOrder.getDistributionPoint() != null &&
                workOrder.getDistributionPoint().getDeliveryPoint() != null &&
                workOrder.getDistributionPoint().getDeliveryPoint().getCustomer() != null) {
            history.setCustomer(new Customer(workOrder.getDistributionPoint().getDeliveryPoint().getCustomer().getID()));
        }
        // Residual value is charged with status 0 only when both the reason code and the work
        // order customer allow it.
        if (reasonCode.isChargeResidualValue() &&
                workOrder.getCustomer() != null &&
                workOrder.getCustomer().isChargeResidualValue()) {
            history.setStatus(0);
        } else {
            history.setStatus(1);
        }

        history.setWearerEmployment(null);
        history.setDistributionPoint(workOrder.getDistributionPoint());
        history.setInvoiceNumber(0L);
        history.setProduct(workOrderLine.getProduct());
        history.setSizeDefinition(workOrderLine.getSizeDefinition());
        history.setWorkstationCode(getSession().getWorkstationCode());
        history.setCustomerOwned(workOrder.isCustomerOwned());
        history.setCustomerRelated(workOrder.isBillToCustomerRelated());

        history.setQualityGrade(new QualityGrade(qualityGradeID));
        history.setCurrency(null);
        if (stockRoomLocation != null) {
            history.setStockRoom(stockRoomLocation.getStockRoom());
            history.setRowCode(stockRoomLocation.getRowCode());
            history.setLocationCode(stockRoomLocation.getLocationCode());
        }
        history.setChargeType(1);
        history.setPrimaryID(null);

        //the customer is only set when the distribution point has a delivery customer
        if (history.getCustomer() != null) {
            // The delivery note setting is looked up by the work order customer's ID, not by the
            // delivery point customer stored on the history row.
            history.getCustomer().setScansOnDeliveryNote(
                    pdCustomer.getScansOnDeliveryNoteForCustomer(workOrder.getCustomer().getID()));
            if (history.getCustomer().isReturnedToStockItems()) {
                history.setPackingNoteID(-999L);
            } else {
                history.setPackingNoteID(-1L);
            }
        }


        return history;
    }


    /**
     * An in-scan with only an item and a log; the -1 IDs and empty code mean no business unit or
     * ID code lookup.
     */
    public UniqueItem getUniqueItemForInScan(UniqueItem ui,
                                             ScheduledProcessLogFile log) throws ServerArchipelException, ScanException {
        return getUniqueItemForInScan(-1L, "", ui, log, false, null, -1L, -1L);
    }

    /**
     * Looks the item up by business unit and ID code only, with no item, log or extra IDs.
     */
    protected UniqueItem getUniqueItemForInScan(long businessUnitID, String IDCode)
            throws ServerArchipelException, ScanException {
        return getUniqueItemForInScan(businessUnitID, IDCode, null, null, false, null, -1L, -1L);
    }

    /**
     * A replacement flag only applies outside a plant process, for non-pool items with a wearer
     * inventory, when max inventory is being decreased, the work order's activate replacement
     * value is 3, no replacement work order exists yet, and no automatic flag of type 4 is already
     * set.
     */
    private boolean shouldAttachReplacementFlag(UniqueItem uniqueItem, WearerInventory uiWearerInventory)
            throws ServerArchipelException {
        if (plantProcess == null && uiWearerInventory != null) {
            if (uniqueItem instanceof UniqueItemNonPool) {
                UniqueItemNonPool uniqueItemNonPool = (UniqueItemNonPool) uniqueItem;

                int activateReplacementFlagValue = pdWorkOrder.getWorkOrderActivateReplacementFlagValue(
                        uiWearerInventory.getID());

                return uiWearerInventory.getQtyToBeReturnedDecreaseMax() > 0 &&
                        activateReplacementFlagValue == 3 &&
                        uniqueItemNonPool.getReplacementWorkOrder() == null &&
                        !existsAutomaticFlagForUniqueItem(4,
                                uniqueItemNonPool.getID());
            }

        }

        return false;
    }

    /**
     * Free extra garments are checked against the free decrease quantity and other items against
     * the max decrease quantity; pool items always count as not free. Type 4 is the same automatic
     * flag type as the replacement check, so each blocks the other.
     */
    private boolean shouldAttachFlagReturnToStockDecreaseMaxInv(UniqueItem uniqueItem, WearerInventory uiWearerInventory)
            throws ServerArchipelException {
        if (plantProcess == null && uiWearerInventory != null) {
            Boolean uinpFreeExtraItem = (uniqueItem instanceof UniqueItemNonPool) ? ((UniqueItemNonPool) uniqueItem).isFreeExtraGarment() : false;
            return ((uiWearerInventory.getQtyToBeReturnedDecreaseMax() > 0 && !uinpFreeExtraItem) ||
                    (uiWearerInventory.getQtyToBeReturnedDecreaseFree() > 0 && uinpFreeExtraItem))
                    &&
                    !existsAutomaticFlagForUniqueItem(4,
                            uniqueItem.getID());
        }
        return false;
    }

    private boolean existsAutomaticFlagForUniqueItem(int automaticFlagType, long uniqueItemId)
            throws ServerArchipelException {
        return pdUniqueItemFlag.existsAutomaticFlagForUnique(automaticFlagType, uniqueItemId);
    }
}
