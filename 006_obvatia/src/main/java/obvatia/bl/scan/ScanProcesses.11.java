package obvatia.bl.scan;

import obvatia.bl.ABSModules;
import obvatia.bl.HelperService;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.Product;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.AppServerConfig;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class ScanProcesses extends ScanProceduresHelper {

    private AppServerCache appServerCache;
    private AppServerConfig appServerConfig;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    /**
     * Method: processRepairScan
     * This method is used as scan process to process a repair event on a UniqueItem and create as a result repair histories & scan
     * @param uiID long reference to UniqueItem
     * @param scanFlags List reference to a List with entities of type ScanFlagVO
     * @param repairs List reference to a List of RepairHistory instances
     * @param accept boolean, is scan accepted or not
     * @param fromOutscanSortBatch boolean, from outscan sortbatch or whether regular scan
     * @param createScan boolean, indicator whether the scan is stored
     * @throws ServerArchipelException, ScanException
     */
    public void processRepairScan(final long uiID, final List scanFlags, final List repairs, final boolean accept,
                                  final boolean fromOutscanSortBatch, final boolean createScan) throws ServerArchipelException, ScanException {
        // May return null; only the reconnected-session case is reported here, otherwise the
        // method continues and later dereferences currentUniqueItem in the accept branch and the
        // stay assignment.
        UniqueItem currentUniqueItem = getCurrentUniqueItem(uiID);

        // Is it possible the session has been reconnected to a different APP server?
        if (currentUniqueItem == null) {
            // A null item on a reconnected session means the item was looked up on a different
            // application server, so the user is asked to scan again on the host and port shown.
            if (getSession().isReconnected()) {
                throw new ScanException(res.getString("msgReconnectedTo") + " " + appServerConfig.getHostNameUpperCase() + ":" + appServerConfig.getPortNumber() + ". " + res.getString("msgScanAgain"));
            }
        }
        Timestamp now = Timestamp.valueOf(LocalDateTime.now());

        boolean scanByRoute = isScanByRoute();
        int deliveryDetermination = getDeliveryDetermination();
        Date currentDate = Date.valueOf(LocalDate.now());

        long newStayID;
        Scan scan;
        boolean hasVariableServices = false;

        // Duplicate repair histories are merged only when the variable services module is present;
        // without it every repair in the list is handled as its own record.
        hasVariableServices = systemSettingsAndModulesMgr.hasModule(ABSModules.VARIABLESERVICES);

        // RepairHistory(ies)
        if (repairs != null) {
            Iterator it = repairs.iterator();
            RepairHistory repairHistory;
            long repHistID;
            boolean insertOne = false;
            int repHistoryStatus = 0;
            while (it.hasNext()) {
                repairHistory = (RepairHistory) it.next();
                repHistID = 0;
                try {
                    // Lookup key for an existing, not yet invoiced repair history of the same type
                    // on the same item and business unit for today; a null INVOICEHEADER_ID
                    // restricts the match to uninvoiced rows.
                    String[] fieldNames = {"REPAIRTYPE_ID", "UNIQUEITEM_LINK_ID", "BUSINESSUNIT_ID", "TRUNC(REPAIRDATE)", "INVOICEHEADER_ID"};
                    if (currentUniqueItem != null) {
                        Object[] values = {repairHistory.getRepairType().getID(), currentUniqueItem.getID(), currentUniqueItem.getBusinessUnit().getID(), ABSDateUtils.getTruncSysdate(), null};
                        // Stays 0 when no matching row exists or the item is null; a
                        // ServerArchipelException from the lookup is swallowed below, so a failed
                        // lookup also leaves the repair to be inserted as new.
                        repHistID = HelperService.getIDByCode("REPAIRHISTORY", "REPAIRHISTORY_ID", 5, fieldNames, values);
                    }
                    if (repHistID != 0 && hasVariableServices == true) {
                        if (fromOutscanSortBatch) {
                            // repairs done at servicepoint -> update possible duplicate repair history instead of adding a new one
                            repairHistory.setID(repHistID);
                            // Keep the scanned minutes before loadInfo overwrites the object with
                            // the stored row, so both can be summed; e.g. 40 stored + 70 scanned =
                            // 110, capped to 99.
                            int nMinutes = repairHistory.getMinutes();
                            pdRepairHistory.loadInfo(repairHistory);
                            repairHistory.setMinutes(repairHistory.getMinutes() + nMinutes);
                            // Minutes are capped at 99 only on the sort-batch path; the regular
                            // merge below adds without a cap.
                            if (repairHistory.getMinutes() > 99) {
                                repairHistory.setMinutes(99);
                            }
                            // On the sort-batch path each merge counts as one extra repair,
                            // regardless of the quantity on the scanned record.
                            repairHistory.setQuantity(repairHistory.getQuantity() + 1);
                            repairHistory.setDbFlag('U');
                        } else {
                            // an update for a duplicate repair history will only be done when the exist id = -1 and dbflag isn't set to I (insert)
                            if (repHistID != 0 && repairHistory.getID() == -1 && repairHistory.getDbFlag() != 'I') {
                                repairHistory.setID(repHistID);
                                int nMinutes = repairHistory.getMinutes();
                                // Unlike the sort-batch path, the scanned quantity is added, e.g.
                                // stored 2 + scanned 3 = 5.
                                int nQuantity = repairHistory.getQuantity();
                                pdRepairHistory.loadInfo(repairHistory);
                                repairHistory.setMinutes(repairHistory.getMinutes() + nMinutes);
                                repairHistory.setQuantity(repairHistory.getQuantity() + nQuantity);
                                repairHistory.setDbFlag('U');
                            }
                        }
                    }
                } catch (ServerArchipelException e) {
                    // do nothing, just continue
                }

                // Any repair still carrying ID -1 after the merge step is a new record; merged
                // ones now hold the existing ID and are skipped.
                if (repairHistory.getID() == -1) {
                    // New repair history
                    repairHistory.setDbFlag('I');
                    repairHistory.setBusinessUnit(currentUniqueItem.getBusinessUnit());
                    if (currentUniqueItem instanceof UniqueItemPool) {
                        repairHistory.setUniqueItem(new UniqueItemPool(currentUniqueItem.getID()));
                    } else {
                        repairHistory.setUniqueItem(new UniqueItemNonPool(currentUniqueItem.getID()));
                    }
                    if (currentUniqueItem.getCustomer() != null) {
                        repairHistory.setCustomer(new Customer(currentUniqueItem.getCustomer().getID()));
                        // The customer's charge setting is loaded once per call, from the first
                        // new repair that has a customer, and reused for the rest of the list.
                        if (!insertOne) {
                            Customer cust = repairHistory.getCustomer();
                            pdCustomer.loadInfo(cust);
                            // set charge repair based on status
                            if(currentUniqueItem.isCustomerOwned()) {
                                // Customer-owned goods use a separate charge setting from rented
                                // items.
                                repHistoryStatus = cust.getChargeRepairCog();
                            } else {
                                repHistoryStatus = cust.getChargeRepairs();
                            }
                            insertOne = true;
                        }
                    } else {
                        repairHistory.setCustomer(null);
                    }
                    // A wearer flagged as dummy for pool is treated like no wearer: the repair is
                    // attributed to the last wearer employment link instead, and marked as pool.
                    boolean isDummyForPool = false;
                    boolean hasWearerEmployment = false;
                    if (currentUniqueItem instanceof UniqueItemNonPool) {
                        UniqueItemNonPool currentUniqueItemNonPool = (UniqueItemNonPool) currentUniqueItem;
                        if (currentUniqueItemNonPool.getWearerEmployment() != null) {
                            hasWearerEmployment = true;
                            if (currentUniqueItemNonPool.getWearerEmployment().getWearer() != null) {
                                isDummyForPool = currentUniqueItemNonPool.getWearerEmployment().getWearer().isDummyForPool();
                            }
                            if (!isDummyForPool) {
                                repairHistory.setWearerEmployment(new WearerEmployment(currentUniqueItemNonPool.getWearerEmployment().getID()));
                                repairHistory.setDistributionPoint(new DistributionPoint(currentUniqueItemNonPool.getWearerEmployment().getDistributionPoint().getID()));
                            }
                        }
                        // dummy pool wearer or no wearer employment: fall back to the last wearer employment link
                        if (isDummyForPool || !hasWearerEmployment) {
                            if (currentUniqueItemNonPool.getLastWearerEmpLink() != null) {
                                repairHistory.setWearerEmployment(new WearerEmployment(currentUniqueItemNonPool.getLastWearerEmpLink().getID()));
                                if (currentUniqueItemNonPool.getLastWearerEmpLink().getDistributionPoint() != null) {
                                    repairHistory.setDistributionPoint(new DistributionPoint(currentUniqueItemNonPool.getLastWearerEmpLink().getDistributionPoint().getID()));
                                } else {
                                    repairHistory.setDistributionPoint(null);
                                }
                            } else {
                                // Only reached with no last link; if a dummy-pool employment
                                // exists it is still used here, and its distribution point is
                                // dereferenced without a null check.
                                repairHistory.setWearerEmployment(currentUniqueItemNonPool.getWearerEmployment() != null ? new WearerEmployment(currentUniqueItemNonPool.getWearerEmployment().getID()) : null);
                                repairHistory.setDistributionPoint(currentUniqueItemNonPool.getWearerEmployment() != null ? new DistributionPoint(currentUniqueItemNonPool.getWearerEmployment().getDistributionPoint().getID()) : null);
                            }

                        }
                    } else {
                        repairHistory.setWearerEmployment(null);
                    }
                    // if no wearer employment, mark repair history pool
                    if (isDummyForPool == false) {
                        // With no wearer employment attached, the repair counts as a pool repair;
                        // pool items always end up true here.
                        isDummyForPool = (repairHistory.getWearerEmployment() == null);
                    }
                    repairHistory.setPool(isDummyForPool);
                    if (currentUniqueItem instanceof UniqueItemPool) {
                        // Pool items take the current distribution point, else the last linked
                        // one, else none, overriding anything set above.
                        if (((UniqueItemPool) currentUniqueItem).getDistributionPoint() != null) {
                            repairHistory.setDistributionPoint(new DistributionPoint(((UniqueItemPool) currentUniqueItem).getDistributionPoint().getID()));
                        } else if (((UniqueItemPool) currentUniqueItem).getLastDistributionPointLink() != null) {
                            repairHistory.setDistributionPoint(new DistributionPoint(((UniqueItemPool) currentUniqueItem).getLastDistributionPointLink().getID()));
                        } else {
                            repairHistory.setDistributionPoint(null);
                        }
                    }
                    repairHistory.setProduct(new Product(currentUniqueItem.getProduct().getID()));
                    repairHistory.setSupplier(currentUniqueItem.getProduct().getSupplier());
                    // Status 1 when the loaded charge setting is 0 or 1, or when no customer was
                    // loaded (setting stays 0); any higher setting gives 0.
                    repairHistory.setStatus((repHistoryStatus <= 1) ? 1 : 0);
                    repairHistory.setQuantity(repairHistory.getQuantity());
                    if (repairHistory.getQuantity() == 0) {
                        repairHistory.setQuantity(1);
                    }
                }
                // Set on every repair in the list, including merged and deleted ones; this
                // dereferences currentUniqueItem even if it was null.
                repairHistory.setCustomerOwned(currentUniqueItem.isCustomerOwned());
            }
        }

        boolean completeCheckConfirm = false;
        if (scanFlags != null && scanFlags.isEmpty() == false) {
            Iterator it = scanFlags.iterator();
            ScanFlagVO sf;
            while (it.hasNext()) {
                sf = ScanFlagVO.extractVO(it.next());
                // A confirmed ("Y") flag that is excluded from the completeness check later clears
                // the planned delivery date, unless the item is an OR pack.
                if (!sf.isIncludeInCompletnessCheck() && "Y".equals(sf.getFlagResponse())) {
                    completeCheckConfirm = true;
                }
            }
        }

        // Net change of the item's repair counters: +1 per insert, -1 per delete of a stored row;
        // the first delete without prior inserts yields -1 rather than going below zero twice from
        // 0.
        int noRepairs = 0;
        if (accept) {
            // update the last scan date
            currentUniqueItem.setLastScanDate(now);

            if (repairs != null && !repairs.isEmpty()) {
                Iterator it = repairs.iterator();
                RepairHistory rh = null;

            // Save the changes made to the repair histories
                while (it.hasNext()) {
                    rh = (RepairHistory) it.next();

                    // Only persisted on accept; rejected scans leave the in-memory flags set but
                    // write no repair history.
                    if (rh.getDbFlag() == 'U') {
                        pdRepairHistory.store(rh);
                    } else if (rh.getDbFlag() == 'I') {
                        noRepairs++;
                        // Guards against a zero quantity on records flagged 'I' by the caller that
                        // never went through the defaulting above.
                        if (rh.getQuantity() == 0) {
                            rh.setQuantity(1);
                        }
                        pdRepairHistory.create(rh);
                    } else if (rh.getDbFlag() == 'D' && rh.getID() > 0) {
                        if (noRepairs == 0) {
                            noRepairs = -1;
                        } else {
                            noRepairs--;
                        }
                        pdRepairHistory.remove(rh.getID());
                    }
                }
            }
            currentUniqueItem.setRepairsTotal(currentUniqueItem.getRepairsTotal() + noRepairs);
        }
        // Determine the Repair stay and assign it to the Unique Item
        long repairStayID = appServerCache.getStayID(1, 32, getSession().getLocale());

        // The item is moved to the repair stay only if not already there, so prevStay and the
        // change date keep the stay before the first repair scan.
        if (currentUniqueItem.getStay().getID() != repairStayID) {
            currentUniqueItem.setPrevStay(currentUniqueItem.getStay());
            currentUniqueItem.setStayChangeDate(now);
            newStayID = repairStayID;
            currentUniqueItem.setStay(new Stay(newStayID));
        }
        // create a ScanTransaction to log transaction type -> Scan
        long transactionTypeID = accept ? 3 : 0;
        scan = currentUniqueItem.makeScan(getSession().toUserSession(), transactionTypeID);
        // set Scan Issue Date
        scan.setIssueDate(new Date(now.getTime()));
        scan.setDaysLate(0);
        scan.setReasonCode(null);

        // Update the repairs this issue
        if (accept) {
            if (currentUniqueItem instanceof UniqueItemNonPool) {
                UniqueItemNonPool uinp = (UniqueItemNonPool) currentUniqueItem;
                uinp.setRepairsThisIssue(uinp.getRepairsThisIssue() + noRepairs);
            }
        }

        if (accept) {
            if (scanByRoute) {
                // update route
                if (!(currentUniqueItem.getUniqueItemRoute() == null || currentUniqueItem.getUniqueItemRoute().getID() <= 0)) {
                    pdUniqueItemRoute.createOrStoreInscan(currentUniqueItem.getUniqueItemRoute());
                    // get data
                    Customer customer = null;
                    long param_delpoint_id = -1;
                    long param_department_id = -1;

                    if (currentUniqueItem instanceof UniqueItemPool) {
                        if (((UniqueItemPool) currentUniqueItem).getDistributionPoint() != null) {
                            pdDistributionPoint.loadRelatedInfo(((UniqueItemPool) currentUniqueItem).getDistributionPoint());
                            customer = ((UniqueItemPool) currentUniqueItem).getDistributionPoint().getDepartment().getCustomer();
                            param_delpoint_id = ((UniqueItemPool) currentUniqueItem).getDistributionPoint().getDeliveryPoint().getID();
                            param_department_id = ((UniqueItemPool) currentUniqueItem).getDistributionPoint().getDepartment().getID();
                        } else if (((UniqueItemPool) currentUniqueItem).getLastDistributionPointLink() != null) {
                            // put last distribution point info from UniqueItemLink to DistributionPoint object
                            DistributionPoint dip = new DistributionPoint(((UniqueItemPool) currentUniqueItem).getLastDistributionPointLink().getID());
                            pdDistributionPoint.loadRelatedInfo(dip);
                            ((UniqueItemPool) currentUniqueItem).getLastDistributionPointLink().setDistributionPointNumber(dip.getDistributionPointNumber());
                            ((UniqueItemPool) currentUniqueItem).getLastDistributionPointLink().setDescription(dip.getDescription());
                            DepartmentLink dept = new DepartmentLink(dip.getDepartment().getID());
                            dept.setDepartmentNumber(dip.getDepartment().getNumber());
                            dept.setDescription(dip.getDepartment().getDescription());
                            customer = dip.getDepartment().getCustomer();
                            CustomerLink cust = new CustomerLink(dip.getDepartment().getCustomer().getID());
                            cust.setCustomerNumber(dip.getDepartment().getCustomer().getNumber());
                            cust.setName(dip.getDepartment().getCustomer().getName());
                            dept.setCustomerLink(cust);
                            ((UniqueItemPool) currentUniqueItem).getLastDistributionPointLink().setDepartmentLink(dept);
                            param_delpoint_id = dip.getDeliveryPoint().getID();
                            param_department_id = dept.getID();
                        } else if (((UniqueItemPool) currentUniqueItem).getRelatedCustomer() != null) {
                            customer = ((UniqueItemPool) currentUniqueItem).getRelatedCustomer();
                            customer = pdCustomer.getCustomerMinimalInfo(customer.getID());
                            ((UniqueItemPool) currentUniqueItem).setRelatedCustomer(customer);
                        } else {
                            customer = null;
                        }
                    } else if (currentUniqueItem instanceof UniqueItemNonPool) {
                        if (((UniqueItemNonPool) currentUniqueItem).getWearerEmployment() != null) {
                            pdWearerEmployment.loadRelatedInfo(((UniqueItemNonPool) currentUniqueItem).getWearerEmployment());
                        }
                        customer = currentUniqueItem.getCustomer();
                        // Assumes a non-pool item always has a wearer employment with a
                        // distribution point; a null there throws here.
                        param_delpoint_id = ((UniqueItemNonPool) currentUniqueItem).getWearerEmployment().getDistributionPoint().getDeliveryPoint().getID();
                        param_department_id = currentUniqueItem.getDepartment().getID();
                    }
                    // Delivery dates are only recalculated when delivery determination mode is 1;
                    // otherwise the stored route dates are used as they are.
                    if (deliveryDetermination == 1) {
                        if (currentUniqueItem.getBusinessUnit().getPlant() == null) {
                            // Need to load plant
                            pdBusinessUnit.load(currentUniqueItem.getBusinessUnit());
                        }
                        // determine data to update route
                        long param_plant_id = currentUniqueItem.getBusinessUnit().getPlant().getID();
                        long param_customer_id = (customer != null) ? customer.getID() : -1;
                        int param_typeofmerch = currentUniqueItem.getProduct().getTypeOfMerchandise();
                        Date param_date = currentDate;
                        ProductListPerCustomer plpc = null;
                        UniqueORPack uniqueORPack = pdProductORPack.isORPackContents(currentUniqueItem.getID(), true);
                        if (uniqueORPack != null) {
                            // load product of OR pack
                            pdUniqueORPack.load(uniqueORPack);
                            // Items inside an OR pack are routed through the plant of the business
                            // unit that processes their product group, not the item's own plant.
                            BusinessUnit bu = pdProduct.getProcessingBUByProductGroup(currentUniqueItem.getProduct().getID(), customer != null ? customer.getID() : -1);
                            pdBusinessUnit.loadInfoAndPlant(bu);
                            param_plant_id = bu.getPlant().getID();
                            plpc = pdProductListPerCustomer.getProductListPerCustomer(null, currentUniqueItem.getCustomer().getID(), uniqueORPack.getProduct().getID(), uniqueORPack.getSizeDefinition().getID(), uniqueORPack.getFinishingMethod().getID());
                        } else if (currentUniqueItem.getPoolItem() == 3) {
                            plpc = pdProductListPerCustomer.getProductListPerCustomer(null, currentUniqueItem.getCustomer().getID(), currentUniqueItem.getProduct().getID(), currentUniqueItem.getSizeDefinition().getID(), currentUniqueItem.getFinishingMethod().getID());
                        } else {
                            plpc = pdProductListPerCustomer.getProductListPerCustomerForUniqueItem(Date.valueOf(LocalDate.now()), currentUniqueItem, -1, false, true);
                        }
                        // Without a product list entry no delivery date can be determined, so the
                        // scan is rejected.
                        if (plpc == null) {
                            throw new ScanException(res.getString("msgScanNoPLPC"));
                        }
                        long param_plpc_id = plpc.getID();
                        long param_distributionpoint_id = currentUniqueItem.getDistributionPointID();
                        String param_log = "N";
                        // determine delivery date
                        if (currentUniqueItem.getUniqueItemRoute() == null) {
                            UniqueItemRoute uniqueitemroute = pdUniqueItemRoute.determineDeliveryDateRouteSoil(param_plant_id, param_customer_id, param_delpoint_id, param_department_id, param_typeofmerch, param_date, param_plpc_id, param_distributionpoint_id, param_log);
                            if (uniqueitemroute.getPlannedOutDate() == null) {
                                applicationAccessService.logNoPackdeterminedelivery (getSession(), "NOPACKDETERMDELIVERY", Thread.currentThread().getStackTrace()[1], currentUniqueItem);
                            }
                            // Pool items only record the inbound route; planned outbound data is
                            // kept for non-pool items.
                            if (currentUniqueItem instanceof UniqueItemPool) {
                                currentUniqueItem.getUniqueItemRoute().setLastInRoute(uniqueitemroute.getLastInRoute());
                                currentUniqueItem.getUniqueItemRoute().setLastInStop(uniqueitemroute.getLastInStop());
                                currentUniqueItem.getUniqueItemRoute().setLastInDate(uniqueitemroute.getLastInDate());
                            } else {
                                currentUniqueItem.getUniqueItemRoute().setLastInRoute(uniqueitemroute.getLastInRoute());
                                currentUniqueItem.getUniqueItemRoute().setLastInStop(uniqueitemroute.getLastInStop());
                                currentUniqueItem.getUniqueItemRoute().setLastInDate(uniqueitemroute.getLastInDate());
                                currentUniqueItem.getUniqueItemRoute().setPlannedOutDate(uniqueitemroute.getPlannedOutDate());
                                currentUniqueItem.getUniqueItemRoute().setPlannedOutStop(uniqueitemroute.getPlannedOutStop());
                                currentUniqueItem.getUniqueItemRoute().setPlannedOutRoute(uniqueitemroute.getPlannedOutRoute());
                            }
                            pdUniqueItemRoute.create(currentUniqueItem.getUniqueItemRoute());
                        } else if (currentUniqueItem.getUniqueItemRoute().getPlannedOutDate() == null && !(currentUniqueItem instanceof UniqueItemPool)) {
                            //planneddeliverydate is empty
                            Date lastOutDate = currentUniqueItem.getUniqueItemRoute().getLastOutDate();
                            // A last delivery date of today or later is reused as the planned one
                            // instead of computing a new route.
                            if (lastOutDate != null && (ABSDateUtils.compareSQLDates(lastOutDate, currentDate) >= 0)) {
                                //lastoutdate is not empty and greater than or equal to today -> take this date
                                currentUniqueItem.getUniqueItemRoute().setPlannedOutDate(currentUniqueItem.getUniqueItemRoute().getLastOutDate());
                                currentUniqueItem.getUniqueItemRoute().setPlannedOutStop(currentUniqueItem.getUniqueItemRoute().getLastOutStop());
                                currentUniqueItem.getUniqueItemRoute().setPlannedOutRoute(currentUniqueItem.getUniqueItemRoute().getLastOutRoute());
                            } else {
                                //lastoutdate is empty or smaller than today -> search a new date
                                UniqueItemRoute uniqueitemroute = pdUniqueItemRoute.determineDeliveryDateRouteSoil(param_plant_id, param_customer_id, param_delpoint_id, param_department_id, param_typeofmerch, param_date, param_plpc_id, param_distributionpoint_id, param_log);
                                currentUniqueItem.getUniqueItemRoute().setLastInRoute(uniqueitemroute.getLastInRoute());
                                currentUniqueItem.getUniqueItemRoute().setLastInStop(uniqueitemroute.getLastInStop());
                                currentUniqueItem.getUniqueItemRoute().setLastInDate(uniqueitemroute.getLastInDate());
                                currentUniqueItem.getUniqueItemRoute().setPlannedOutDate(uniqueitemroute.getPlannedOutDate());
                                currentUniqueItem.getUniqueItemRoute().setPlannedOutStop(uniqueitemroute.getPlannedOutStop());
                                currentUniqueItem.getUniqueItemRoute().setPlannedOutRoute(uniqueitemroute.getPlannedOutRoute());
                            }
                            pdUniqueItemRoute.store(currentUniqueItem.getUniqueItemRoute());
                        } else if (currentUniqueItem.getUniqueItemRoute() != null && (currentUniqueItem.getUniqueItemRoute().getPlannedOutDate() != null) && currentUniqueItem.getUniqueItemRoute().getPlannedOutDate().before(currentDate) && !(currentUniqueItem instanceof UniqueItemPool)) {
                            //planneddeliverydate lies in the past -> recalculate from current date
                            UniqueItemRoute uniqueitemroute = pdUniqueItemRoute.determineDeliveryDateRouteClean(param_plant_id, param_customer_id, param_delpoint_id, param_department_id, param_typeofmerch, param_date, param_plpc_id, param_distributionpoint_id, param_log, false);
                            currentUniqueItem.getUniqueItemRoute().setPlannedOutDate(uniqueitemroute.getPlannedOutDate());
                            currentUniqueItem.getUniqueItemRoute().setPlannedOutStop(uniqueitemroute.getPlannedOutStop());
                            currentUniqueItem.getUniqueItemRoute().setPlannedOutRoute(uniqueitemroute.getPlannedOutRoute());
                            pdUniqueItemRoute.createOrStoreInscan(currentUniqueItem.getUniqueItemRoute());
                        }
                    }
                    currentUniqueItem.setPlannedDeliveryDate(currentUniqueItem.getUniqueItemRoute().getPlannedOutDate());
                    scan.setRoute(currentUniqueItem.getUniqueItemRoute().getPlannedOutRoute());
                    Plant routePlant = null;
                    // routePlant is determined but not passed on; only the route control below is
                    // created.
                    if (checkForInternalProcessingBU) {
                        if (currentUniqueItem.getPoolItem() != 3) {
                            if (currentUniqueItem.getBusinessUnit().getPlant() != null && currentUniqueItem.getBusinessUnit().getPlant().getID() > 0) {
                                routePlant = currentUniqueItem.getBusinessUnit().getPlant();
                            } else {
                                long idPlant = pdPlant.getPlantForBusinessUnit(currentUniqueItem.getBusinessUnit().getID());
                                Plant plant = new Plant(idPlant);
                                routePlant = plant;
                            }
                        }
                    }
                    createRouteControl(currentUniqueItem.getUniqueItemRoute().getPlannedOutRoute(), currentUniqueItem.getUniqueItemRoute().getPlannedOutDate());
                }
            } else if (currentUniqueItem.getPlannedDeliveryDate() == null && currentUniqueItem.getUniqueItemRoute() != null) {
                currentUniqueItem.setPlannedDeliveryDate(currentUniqueItem.getUniqueItemRoute().getPlannedOutDate());
            }
            // InReg for ORPack
            if (currentUniqueItem.getPoolItem() == 3 || pdProductORPack.isORPackContents(currentUniqueItem.getID()) != null) {
                registerInscanORPack(currentUniqueItem, 3);
                Transaction.commit();
                return;
            } else {
                // A confirmed completeness-exempt flag leaves the item without a planned delivery
                // date.
                if (completeCheckConfirm) {
                    currentUniqueItem.setPlannedDeliveryDate(null);
                }
            }
        }
        pdUniqueItem.storeInfo(currentUniqueItem);
        if (accept && currentUniqueItem instanceof UniqueItemNonPool) {
            pdUniqueItemNonPool.storeInfo((UniqueItemNonPool) currentUniqueItem);
        }
        if (accept) {
            getFlagsForMultipleDialogs();
            buildFlagsList(currentUniqueItem, flagOptionsPerDialog.get("RepairScan"));
            Flag flagRepairPointer = getAutomaticFlag(3);
            updateFlagsList(currentUniqueItem, scanFlags, flagOptionsPerDialog.get("RepairScan"), flagRepairPointer);
            
            // Shallow copy, so removing the repair-pointer flag from it does not alter the item's
            // own flag list.
            List<Flag> scanFlagsToBeUpdated = (ArrayList) ((ArrayList) currentUniqueItem.getAllUniqueItemFlags()).clone();
                    
            ArrayList<RepairHistory> repairPointersToBeDeleted = new ArrayList();
            
            // Counts the repair pointers currently stored; -1 as flag ID when no automatic
            // repair-pointer flag is configured.
            int noOfRepairPointers = pdUniqueItem.getNoOfRepairPointers(currentUniqueItem.getID(), flagRepairPointer != null ? flagRepairPointer.getID() : -1);
            
            if (repairs != null && !repairs.isEmpty()) {
                Iterator<RepairHistory> itRepairHistories = repairs.iterator();
                RepairHistory rh;

                // Collect the repair histories that are repair pointers
                while (itRepairHistories.hasNext()) {
                    rh = itRepairHistories.next();

                    if (rh.getIsRepairPointer()) {
                        repairPointersToBeDeleted.add(rh);
                    }
                }
            }
            
            // When the scan does not cover every stored repair pointer, the repair-pointer flag is
            // dropped from the flags to store.
            if (noOfRepairPointers != repairPointersToBeDeleted.size()) {
                if (flagRepairPointer != null) {
                    if (scanFlagsToBeUpdated != null) {
                        if (scanFlagsToBeUpdated.contains(flagRepairPointer)) {
                            scanFlagsToBeUpdated.remove(flagRepairPointer);
                        }
                    }
                }
            }
            
            // If the scan covers exactly the stored pointers, the item's flags are kept unchanged
            // and no pointers are deleted.
            if (repairPointersToBeDeleted != null && noOfRepairPointers == repairPointersToBeDeleted.size()) {
                scanFlagsToBeUpdated = currentUniqueItem.getAllUniqueItemFlags();
                repairPointersToBeDeleted = null;
                //no updates for repair pointers for this scan 
            }
            
            // add or remove the max repairs flag
            long flagMaxRepairsID = pdAutomaticFlag.getFlagIDForEventType(27);
            // The max-repairs flag is added or removed only when an automatic flag for event type
            // 27 is configured.
            if (flagMaxRepairsID>0) {
                Flag flagMaxRepairs = new Flag (flagMaxRepairsID);
                pdFlag.load(flagMaxRepairs);
                scanFlagsToBeUpdated = setAutomaticFlagWhenMaxRepairsReached(currentUniqueItem, scanFlagsToBeUpdated, flagMaxRepairs);
            }
            
            pdUniqueItemFlag.storeAll(currentUniqueItem.getID(), scanFlagsToBeUpdated);
            ArrayList repPoint = currentUniqueItem.getAllRepairPointers();
            
            if (repairPointersToBeDeleted != null && !repairPointersToBeDeleted.isEmpty()) { // Can only be non-empty if repairs != null
                // Both arguments get the same list; flagRepairPointer must be non-null here, as
                // pointers only exist when that flag is configured.
                pdUniqueItem.updateRepairPointers(currentUniqueItem.getID(), flagRepairPointer.getID(), repairPointersToBeDeleted, repairPointersToBeDeleted);
            } else if (repPoint != null && !repPoint.isEmpty()) {
                // With nothing to delete but pointers still on the item, an empty list is passed
                // to update them.
                pdUniqueItem.updateRepairPointers(currentUniqueItem.getID(), flagRepairPointer.getID(), new ArrayList());
            }
            
            contractService.setTemporaryRentStopEndDate(currentUniqueItem, currentDate);
        }
        // The scan records every flag sent by the client, including those filtered from the stored
        // item flags.
        scan.setAllFlags(scanFlags);
        if (createScan) {
            pdScan.create(scan);
            if (transactionTypeID == 3) {
                // accepted repair scan: undo the outscan
                undoOutscan(currentUniqueItem);
            }
        }
    }

}
