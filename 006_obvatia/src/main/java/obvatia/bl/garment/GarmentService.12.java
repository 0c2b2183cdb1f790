package obvatia.bl.garment;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericService;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.customer.ProductConversion;
import obvatia.bl.customer.ProductConversionSize;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.scan.Scan;
import obvatia.bl.scan.TransactionType;
import obvatia.bl.scan.UniqueItemFlag;
import obvatia.bl.scan.UniqueItemLink;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDDistributionPoint;
import obvatia.dal.customer.PDProductConvWrInventory;
import obvatia.dal.customer.PDProductConversion;
import obvatia.dal.customer.PDProductConversionSize;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.garment.PDLocker;
import obvatia.dal.garment.PDPhaseOutWearerInventory;
import obvatia.dal.garment.PDWearer;
import obvatia.dal.garment.PDWearerBudgetTransaction;
import obvatia.dal.garment.PDWearerEmpPrice;
import obvatia.dal.garment.PDWearerEmployment;
import obvatia.dal.garment.PDWearerInventory;
import obvatia.dal.garment.PDWorkOrder;
import obvatia.dal.scan.PDScan;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.dal.scan.PDUniqueItemFlag;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class GarmentService extends GenericService {

    private PDLocker pdLocker;
    private PDWearer pdWearer;
    private PDWearerEmployment pdWearerEmployment;
    private PDWearerInventory pdWearerInventory;
    private PDCustomer pdCustomer;
    private PDUniqueItem pdUniqueItem;
    private PDWorkOrder pdWorkOrder;
    private PDDistributionPoint pdDistributionPoint;
    private PDProductListPerCustomer pdProductListPerCustomer;
    private PDProductConversionSize pdProductConversionSize;
    private PDPhaseOutWearerInventory pdPhaseOutWearerInventory;
    private PDWearerBudgetTransaction pdWearerBudgetTransaction;
    private PDWearerEmpPrice pdWearerEmpPrice;
    private PDUniqueItemFlag pdUniqueItemFlag;
    private PDProductConversion pdProductConversion;
    private PDProductConvWrInventory pdProductConvWrInventory;
    private PDScan pdScan;

    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    /**
     * Moves a Wearer to a different or new EmploymentPoint. All connected GDTransactions and UniqueItems stays the same and will be linked to the
     * newly inserted WearerEmployment
     *
     * @param oldWearerID           if new Wearer has to be created, then this indicates the parent Wearer
     * @param oldWearerEmploymentID the WearerEmployment that needs to be moved
     * @param toWearer              A new Wearer or Wearer from search function Related Customer is input in toWearer.setCustomer()
     * @param toWearerEmployment    the employment holding the new values
     * @param adminNr               The new admin number - can be null
     * @param reasonCodeID          the reason code set on the scan of each moved unique item
     * @param flagID                The id of the flag to be set for each moved unique item
     * @param wearerInventory       Can be null when no product or size changes occured
     * @param selectedOption        1 means move the work orders together with the wearer
     *                              2 or 3 means cancel the work orders
     * @param sourceWearerInventories the wearer Inventory to the product conversion
     * @throws ServerArchipelException
     */
    public void moveWearer(long oldWearerID, long oldWearerEmploymentID, Wearer toWearer, WearerEmployment toWearerEmployment, String adminNr,
            long reasonCodeID, long flagID, ArrayList<WearerInventory> wearerInventory, int selectedOption, ArrayList<WearerInventory> sourceWearerInventories) throws ServerArchipelException {

        // get all values from the parameter objects(toWearer and toWearerEmployment)
        long newCustomerID = toWearer.getCustomer().getID();
        long wearerNr = toWearer.getWearerNumber();
        long newWearerID = toWearer.getID();
        DistributionPoint newDistributionPoint = toWearerEmployment.getDistributionPoint();
        WearerFunction newFunction = toWearerEmployment.getWearerFunction();
        long newCupboardLockerID = toWearerEmployment.getLocker() != null ? toWearerEmployment.getLocker().getID() : 0;
        long newExternalLockerID = toWearerEmployment.getExternalLocker() != null ? toWearerEmployment.getExternalLocker().getID() : 0;
        GarmentDispenser newGarmentDispenser = toWearerEmployment.getGarmentDispenser();
        long newDeliveryPointID = toWearerEmployment.getDeliveryPoint() != null ? toWearerEmployment.getDeliveryPoint().getID() : 0;
        String cardNumber = toWearerEmployment.getCardNumber();
        boolean hasWearerGarmentBudgetModule = false;
        hasWearerGarmentBudgetModule = systemSettingsAndModulesMgr.hasModule(ABSModules.WEARERGARMENTSBUDGET);
        boolean moveWOwithTheEmployment = false;
        try {
            // A failing setting read is handled and the flag stays false, so work orders are not
            // moved or cancelled.
            moveWOwithTheEmployment = systemSettingsAndModulesMgr.getBooleanSettingValue("MOVEWOWITHEMPLOYEMENT");
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        // load the Customer who will get the wearer
        Customer relatedCustomer = pdCustomer.getCustomerRelatedInfo(newCustomerID);

        // Retrieve entries that needs to change in many places below
        Wearer oldWearer = new Wearer(oldWearerID);
        pdWearer.loadInfo(oldWearer);
        oldWearer.setMaxWearerEmploymentSeq(pdWearer.getMaxWearerEmploymentSeq(oldWearerID));

        // Retrieve employment that needs to be moved
        WearerEmployment oldWE = new WearerEmployment(oldWearerEmploymentID);
        pdWearerEmployment.loadInfo(oldWE);
        oldWE.setWearer(oldWearer);
        // prevGarmentDispenser is set to the current dispenser, so the copy made below and the GD
        // transactions for the old employment see the old dispenser as the previous one.
        oldWE.setPrevGarmentDispenser(oldWE.getGarmentDispenser());

        // extra copies are needed for GarmentDispenser(see further), due to changing of the employment to a new new values
        WearerEmployment newWE = (WearerEmployment) oldWE.makeCopy();
        // put back the id, as we want to change this employment instead of putting a new one in
        newWE.setID(oldWearerEmploymentID);
        newWE.setWearer(oldWearer);
        // retrieve the WearerInventories
        newWE.setWearerInventories(this.pdWearerInventory.getInfoWearerInventory(oldWearerEmploymentID));
        newWE.setDefaultPrices(pdWearerEmpPrice.loadAll(oldWearerEmploymentID));
        if (newWE.getDefaultPrices() != null) {
            for (Iterator<?> it = newWE.getDefaultPrices().iterator(); it.hasNext();) {
                WearerEmpPrice wep = (WearerEmpPrice) it.next();
                wep.setDbFlag('I');
            }
        }
        // set locker status to available and connecteWE to null for the locker the wearer employment is currently connected to
        if (newWE.getLocker() != null && pdLocker.getNoOfConnectedEmployments(newWE.getLocker().getID()) <= 1) {
            Locker locker = newWE.getLocker();
            pdLocker.loadInfo(locker);
            // Status 1 is written when a locker is released and 2 when it is taken below.
            locker.setLockerStatus((short) 1);
            locker.setConnectedWearerEmp(null);
            pdLocker.store(locker);
        }

        // set locker status to available and connecteWE to null for the locker the wearer employment is currently connected to
        if (newWE.getExternalLocker() != null && pdLocker.getNoOfConnectedEmployments(newWE.getExternalLocker().getID()) <= 1) {
            Locker lockerExternal = newWE.getExternalLocker();
            pdLocker.loadInfo(lockerExternal);
            lockerExternal.setLockerStatus((short) 1);
            lockerExternal.setConnectedWearerEmp(null);
            pdLocker.store(lockerExternal);
        }

        // keep the original sequence number, used for renumbering the old wearer's employments further down
        short seq = newWE.getSequenceNumber();

        Wearer newWearer = null;
        // set other values to new (after the move)
        pdDistributionPoint.load(newDistributionPoint);
        newWE.setDistributionPoint(newDistributionPoint);
        newWE.setWearerFunction(newFunction);
        newWE.setLocker(newCupboardLockerID > 0 ? new Locker(newCupboardLockerID) : null);
        newWE.setExternalLocker(newExternalLockerID > 0 ? new Locker(newExternalLockerID) : null);
        newWE.setGarmentDispenser(newGarmentDispenser);
        newWE.setCardNumber(cardNumber);
        // Current and previous dispenser are the same, so the new employment starts with no
        // dispenser change.
        newWE.setPrevGarmentDispenser(newGarmentDispenser);
        if (newDeliveryPointID > 0) {
            newWE.setDeliveryPoint(new DeliveryPoint(newDeliveryPointID));
        } else {
            newWE.setDeliveryPoint(null);
        }

        // no target wearer given
        if (oldWearer.getMaxWearerEmploymentSeq() >= 1 && newWearerID == 0) {
            // the old wearer(with old info) should be added as a new wearer, with a new EmpNumber
            newWearer = (Wearer) oldWearer.makeCopy();
            newWearer.setCustomer(new Customer(newCustomerID));
            newWearer.setCustomerEmployeeNumber(adminNr);
            newWearer.setWearerNumber(wearerNr);
            if (oldWearer.getMaxWearerEmploymentSeq() == 1) {
                // The only employment is temporarily set to sequence 0 and stored, so sequence 1
                // is free for the new employment inserted below.
                oldWE.setSequenceNumber((short) 0); // filler
                this.pdWearerEmployment.storeInfo(oldWE);
                this.pdWearer.storeInfo(newWearer);
            }

            // With several employments the old wearer keeps the others, so a new wearer record is
            // created and its generated id taken over.
            if (oldWearer.getMaxWearerEmploymentSeq() > 1) {
                newWearer.setID(this.pdWearer.create(newWearer));
            }

            // The moved employment is always the first employment of its new wearer.
            newWE.setSequenceNumber((short) 1);
        }

        // Moving to an existing wearer appends the employment after that wearer's highest
        // sequence, e.g. max 3 gives sequence 4.
        if (newWearerID > 0) {
            newWearer = new Wearer(newWearerID);
            this.pdWearer.loadInfo(newWearer);
            newWearer.setMaxWearerEmploymentSeq(this.pdWearer.getMaxWearerEmploymentSeq(newWearerID));
            newWE.setSequenceNumber((short) (newWearer.getMaxWearerEmploymentSeq() + 1));
        }
        // load the customer of the new wearer
        this.pdCustomer.load(newWearer.getCustomer());

        newWE.setWearer(newWearer);
        newWE.setCreateBudgetTransAfterInsert(false);

        // rename the uniqueitems to new finishmethod that has been selected(if it changed)
        if (newWE.getWearerInventories() != null) {
            List<WearerInventory> wiList = newWE.getWearerInventories();
            for (WearerInventory wi : wiList) {
                // contains and indexOf depend on WearerInventory equality, so only entries the
                // caller passed in are renamed; entries without a new finishing method still have
                // their unique items set to the current one.
                if (wearerInventory != null && wearerInventory.contains(wi)) {
                    int index = wearerInventory.indexOf(wi);
                    if (wearerInventory.get(index).getNewFinishingMethod() != null) {
                        wi.setFinishingMethod(wearerInventory.get(index).getNewFinishingMethod());
                    }
                    this.pdUniqueItem.changeUIFinishingMethodForMove(wearerInventory.get(index).getID(), wi.getFinishingMethod().getID());
                }
                // set the businessUnitKey for the uniqueitems of the wearerinventory to the new value
                this.pdUniqueItem.updateBusinessUnit(wi.getID(), newCustomerID, wi.getProduct().getID());
                wi.setEmblemTemplate(null);
                wi.setDbFlag('U');
            }
        }

        // newWE is a copy of oldWE, so create inserts a new employment row carrying the changed
        // values; its id replaces the one put back earlier, and oldWearerEmploymentID stays the
        // handle to the old row.
        newWE.setID(this.pdWearerEmployment.create(newWE));

        // check if the product in the wearerinventory in newWE has product conversion and if so check for wearer inventory in current stock
        // (and add it if it is not there)
        if (newWE.getWearerInventories() != null) {
            ArrayList<WearerInventory> newWearerInventories = new ArrayList<WearerInventory>();
            List<WearerInventory> wiList = newWE.getWearerInventories();
            for (WearerInventory wi : wiList) {

                try {
                    // check for product conversion for the old wearer
                    ProductConversion pcFrom = this.pdProductConversion.getProductConversionForMoveWearer(oldWearer.getCustomer().getID(), wi.getProduct().getID(), 0, true);
                    // check for product conversion for the new wearer
                    ProductConversion pcTo = this.pdProductConversion.getProductConversionForMoveWearer(newCustomerID, wi.getProduct().getID(), 0, true);

                    SizeDefinition destSize = null;
                    EmblemTemplate destEmblemTempl = null;

                    // pcTo non-null marks a product still under conversion for the new customer,
                    // so a destination size and emblem are needed for the new conversion
                    // inventory.
                    if(pcTo != null) {
                        // check if there is a source WI attached to the size
                        if (sourceWearerInventories.contains(wi)) {
                            int index = sourceWearerInventories.indexOf(wi);
                            if(sourceWearerInventories.get(index).getSizeDefinition() !=null) {
                                destSize = sourceWearerInventories.get(index).getSizeDefinition();
                            }

                            if(sourceWearerInventories.get(index).getEmblemTemplate() !=null) {
                                destEmblemTempl = sourceWearerInventories.get(index).getEmblemTemplate();
                            }
                        }
                        //check if the source WI was not created for the product conversion size and check the destination size
                        if(destSize == null) {
                            ProductConversionSize pcs = this.pdProductConversionSize.getProductConversionSize(pcTo.getID(), wi.getSizeDefinition().getID());
                            destSize = pcs.getDestinationSizeDefinition();
                        }
                    }

                    // if the product was maintained for the old wearer, but is no longer maintained for the new wearer,
                    // remove the phase-out record of the WI
                    if (pcFrom != null && pcTo == null) {
                        this.pdPhaseOutWearerInventory.deleteWIforPhaseOutProductMoveWearer(wi.getID(), oldWearer.getCustomer().getID());
                        // when the product conversion is no longer maintained for the new customer remove it from productconvwrinventory
                        this.pdProductConvWrInventory.remove(pcFrom.getID());

                        // if the product conversion is only maintained for the new customer,
                        // create a wearer inventory conversion for it
                    } else if(pcFrom == null && pcTo != null) {
                        garmentService.createWIConversion(wi,destSize,destEmblemTempl,newCustomerID,pcTo,newWE,newWearerInventories);

                    } else if(pcFrom != null && pcTo != null){
                        // if product conversion for the new customer is different from the one of the old customer
                        if(pcFrom.getDestinationProduct().getID() != pcTo.getDestinationProduct().getID()){

                            // add the new product conversion for the new customer and delete the old one from product conv wearer inventory
                            garmentService.createWIConversion(wi,destSize,destEmblemTempl,newCustomerID,pcTo,newWE,newWearerInventories);
                            // delete product conversion from productconwearerinv
                            this.pdProductConvWrInventory.remove(pcFrom.getID());

                        } else { // if the product conversion from the new customer is the same as the one from the old customer, nothing changes for the wearer
                            // inventory, except for the productconversionsize in phaseoutwearerinventory

                            // if for this product size combination a product conversion is still maintained for the new customer
                            // set it in phaseoutwearer inventory
                            ProductConversionSize newPcs = null;
                            ProductConversionSize pcs = this.pdProductConversionSize.getProductConversionSize(pcTo.getID(), wi.getSizeDefinition().getID());
                            // The conversion size is kept only when it maps the size to itself;
                            // otherwise the phase-out record gets null.
                            if(pcs != null && pcs.getDestinationSizeDefinition() != null && pcs.getDestinationSizeDefinition().getID() == wi.getSizeDefinition().getID()) {
                                newPcs = pcs;
                            }

                            PhaseOutWearerInventory phaseOutWearerInventory = new PhaseOutWearerInventory(wi.getID());
                            pdPhaseOutWearerInventory.loadInfo(phaseOutWearerInventory);
                            phaseOutWearerInventory.setProductConversionSize(newPcs);
                            this.pdPhaseOutWearerInventory.store(phaseOutWearerInventory);
                        }
                    }

                } catch(Exception e) {
                    ExceptionHandlerServer.addToLog(" GarmentMgr.moveWearer(): Error when retrieving/adding wearerInventory for product conversion " + e.getMessage());
                }
            } // end for loop
        } // end wearer inventories != null



        // update relatedCustomerID for those UIs which are currently moving wearer
        this.pdUniqueItem.updateRelatedCustomerID(oldWearerEmploymentID, relatedCustomer == null ? newCustomerID : relatedCustomer.getID());

        // change not-collected UniqueItems to the new employment (Important: AFTER the insert of the newWE, BEFORE issuing UI's)
        this.pdUniqueItem.moveWearerGarments(oldWearerEmploymentID, newWE.getID());

        // The budget is only moved when the ids differ; moving from an id to itself is skipped.
        if (hasWearerGarmentBudgetModule && oldWearerEmploymentID != newWE.getID()) {
            pdWearerBudgetTransaction.moveWearerBudget(oldWearerEmploymentID, newWE.getID());
        }

        // The old employment is removed only after its inventories, unique items, budget
        // transactions and prices have been carried over to the row created from newWE.
        this.pdWearerEmployment.remove(oldWearerEmploymentID);

        // The old wearer keeps its other employments, so its sequence numbers are closed up from
        // the original sequence of the moved one.
        if (oldWearer.getMaxWearerEmploymentSeq() > 1 && newWearerID == 0) {
            this.pdWearerEmployment.renumberEmployments(oldWearerID, seq);
        }

        // The old wearer had only this employment and it now belongs to an existing wearer, so the
        // empty old wearer is removed.
        if (newWearerID > 0 && oldWearer.getMaxWearerEmploymentSeq() == 1) {
            this.pdWearer.remove(oldWearerID);
        }

        // create GDtransaction for current wearerinventories and uniqueitems for this employment
        if (newWE.getGarmentDispenser() != null) {
            this.pdWearerEmployment.setWearer(newWE.getWearer()); // needed for create GD transactions called below
            this.pdWearerEmployment.createGDTransactionsProductWearerInventory(newWE, false);
            this.pdWearerEmployment.createGDTransactionsIssueUniqueItems(newWE);
        }

        // if the oldWE has a GarmentDispensor(cupboard),
        // set the garmentDispenser before the Creation of the gd transactions is executed;
        // then set it back ! but do NOT write back the oldWE -> no changes; just for the GD transactions!
        if (oldWE.getGarmentDispenser() != null) {
            this.pdWearerEmployment.setWearer(oldWE.getWearer());
            // disconnect the UI at this point
            this.pdWearerEmployment.createGDTransactionsRagOrDisconnectUniqueItems(oldWE, true);

            // Across customers the product inventory transactions are also written against the old
            // dispenser; newWE is borrowed with the old dispensers and then restored, and neither
            // employment is stored.
            if (oldWearer.getCustomer().getID() != newCustomerID) {
                GarmentDispenser currentGD = newWE.getGarmentDispenser();
                GarmentDispenser prevGD = newWE.getPrevGarmentDispenser();
                newWE.setGarmentDispenser(oldWE.getGarmentDispenser());
                newWE.setPrevGarmentDispenser(oldWE.getPrevGarmentDispenser());

                this.pdWearerEmployment.setWearer(newWE.getWearer());

                this.pdWearerEmployment.createGDTransactionsProductWearerInventory(newWE, true);
                // reset to the current values
                newWE.setGarmentDispenser(currentGD);
                newWE.setPrevGarmentDispenser(prevGD);
            }
        }

        // set locker status to inuse
        if (newCupboardLockerID > 0) {
            Locker l = newWE.getLocker();
            this.pdLocker.loadInfo(l);
            l.setLockerStatus((short) 2);
            l.setConnectedWearerEmp(newWE);
            this.pdLocker.store(l);
        }

        // set external locker status to inuse
        if (newExternalLockerID > 0) {
            Locker l = newWE.getExternalLocker();
            this.pdLocker.loadInfo(l);
            l.setLockerStatus((short) 2);
            l.setConnectedWearerEmp(newWE);
            this.pdLocker.store(l);
        }

        // add scantransaction for each unique item
        ArrayList<UniqueItemNonPool> uniqueItems = this.pdUniqueItem.getUniqueGarmentsPerWearer(newWE.getWearer().getID(), newWE.getSequenceNumber(), null);
        if (uniqueItems != null) {
            // One date is used for year, week and day fields of every scan, so all scans in one
            // move fall on the same week even past midnight.
            java.util.Date today = Date.valueOf(LocalDate.now());
            for (UniqueItemNonPool ui : uniqueItems) {

                Scan scan = new Scan();
                scan.setScanTimestamp(Timestamp.valueOf(LocalDateTime.now()));
                scan.setBusinessUnit(getSession().getCurrentBusinessUnit());
                scan.setPrimaryID(ui.getPrimaryID());
                scan.setUniqueItemLink(new UniqueItemLink(ui.getID()));
                scan.setSecondaryID(ui.getSecondaryID());
                scan.setCustomerLink(new CustomerLink(newCustomerID));
                scan.setWearerEmploymentLink(new WearerEmploymentLink(newWE.getID()));
                scan.setDistributionPointLink(new DistributionPointLink(newWE.getDistributionPoint().getID()));
                scan.setProductLink(new ProductLink(ui.getProduct().getID()));
                scan.setSizeDefinitionLink(new SizeDefinitionLink(ui.getSizeDefinition().getID()));
                scan.setStay(ui.getStay());
                scan.setPrevStay(ui.getPrevStay());
                scan.setScanStation(getSession().getWorkstationCode());
                scan.setStatus(ui.getStatus());
                scan.setIssueDate(ui.getUniqueItemFixedInfo().getLastIssueDate());
                scan.setTransactionType(new TransactionType(83L));
                scan.setReasonCode(new ReasonCode(reasonCodeID));
                scan.setCustomerOwned(ui.isCustomerOwned());
                scan.setQualityGrade(ui.getUniqueItemFixedInfo().getQualityGrade());
                // The year is the year of the week number, which differs from the calendar year
                // near year boundaries.
                scan.setYear(ABSDateUtils.getYearNumberOfWeek(today));
                scan.setWeek(ABSDateUtils.getWeekNumber(today));
                scan.setDayNo(ABSDateUtils.getABSDayOfWeek(today));
                this.pdScan.create(scan);
                this.pdUniqueItem.createWebServiceTransaction(ui, "U", scan.getID());

                // flagID 0 or below means no flag. A flag the item already has raises
                // UniqueConstrainedException, which is only logged.
                if (flagID > 0) {
                    UniqueItemFlag uif = new UniqueItemFlag();
                    uif.setID(flagID);
                    uif.setStartDate(Date.valueOf(LocalDate.now()));
                    uif.setDbFlag('I');
                    ArrayList flags = new ArrayList();
                    flags.add(uif);
                    try {
                        this.pdUniqueItemFlag.storeAll(ui.getID(), flags);
                    } catch (UniqueConstrainedException e) {
                        ExceptionHandlerServer.handleWithLogOnly(e, "");
                    }

                }
            }
        }
        //if moveWOwithTheEmployment is true(system setting) then move or cancel the work orders of the old employment
        //load the work orders with code 40 or 30 connected to the old employment
        SelectionCriteria sc = new SelectionCriteria();
        // The work orders are looked up by the old employment id, which is no longer present after
        // the move; the result decides whether anything is moved or cancelled.
        sc.addCondition("wearerEmployment", 1, oldWearerEmploymentID, 9);
        sc.addCondition("code", 2, "40", 9);
        sc.addCondition("code", 2, "30", 9);
        @SuppressWarnings("unchecked")
        ArrayList<WorkOrder> workOrders = this.pdWorkOrder.getCollection(sc);
        if (moveWOwithTheEmployment && workOrders != null && !workOrders.isEmpty()) {
            // Option 1 moves work orders to the new employment, 2 or 3 cancel them; any other
            // value leaves them unchanged.
            if (selectedOption == 1) {
                // Move the work orders
                this.pdWorkOrder.updateWorkOrdersForMoveWearerEmployment(workOrders, newWE);
            } else if (selectedOption == 2 || selectedOption == 3) {
                // Cancel the work orders
                for (WorkOrder wo : workOrders) {
                    garmentService.cancelWorkOrder(wo);
                }
            }
        }

        }

    /**
     * Returns a collection of WearerInventories for which a valid ProductListPerCustomer cannot be found
     *
     * @param wearerEmploymentID id of the employementPoint
     * @param customerID         id of the CustomerLink
     * @param checkFm            whether the finishing method is part of the lookup
     * @throws ServerArchipelException if an error occurs
     * @return null if no WearerInventories are found
     */
    public ArrayList<WearerInventory> checkWearerInventoriesForMoveWearer(long wearerEmploymentID, long customerID, boolean checkFm) throws ServerArchipelException {

        // Retrieve all WearerInventories for this WearerEmployment.
        List<WearerInventory> inventories = this.pdWearerInventory.loadAll(wearerEmploymentID);
        if (inventories != null && !inventories.isEmpty()) {
            ArrayList<WearerInventory> notOk = new ArrayList<WearerInventory>();
            for (WearerInventory wi : inventories) {
                // now check if every plpc is present for every wi
                ProductListPerCustomer plpc = this.pdProductListPerCustomer.getProductListPerCustomer(Date.valueOf(LocalDate.now()), customerID, wi.getProduct().getID(),
                    wi.getSizeDefinition().getID(), checkFm? wi.getFinishingMethod().getID() : -1);

                // circInvLease 1 marks an inventory with no product list entry at all; 0 marks an
                // entry found with a different finishing method.
                if (plpc == null) {
                    wi.setCircInvLease(1);
                    notOk.add(wi);
                }
                // if same product and size found also compare the finishingmethod
                if(plpc != null && plpc.getFinishingMethod().getID() != wi.getFinishingMethod().getID()){
                    wi.setCircInvLease(0);
                    notOk.add(wi);
                }
            }

            // if there were wearerInventories where no valid PLPC could be found return them
            return notOk;
        }

        return null;
    }

    /**
     * Loads the PhaseOutWearerInventory object
     *
     * @param phaseOutWearerInventoryId the id to reference to PhaseOutWearerInventory
     * @return a instance of a PhaseOutWearerInventory previously loaded with the given id, or null if it does not exist
     * @throws ServerArchipelException if an error occurs
     */
    public PhaseOutWearerInventory loadPhaseOutWearerInventory(long phaseOutWearerInventoryId) throws ServerArchipelException {
        // read phaseOutWearerInventory entry with a certain id
        PhaseOutWearerInventory po = null;
        // An existence check avoids loading a missing id; null is returned then.
        if (this.pdPhaseOutWearerInventory.existsPhaseOutWearerInventory(phaseOutWearerInventoryId)) {
            po = new PhaseOutWearerInventory(phaseOutWearerInventoryId);
            this.pdPhaseOutWearerInventory.load(po);
        }
        return po;
    }

    /**
     * @return true if the settings ALLOWAUTOCANCELWOINPROGRS and QUITWEARERINVWITHWOINPROG both have value 1; otherwise false
     * @throws ServerArchipelException if an error occurs
     */
    private boolean isWoInProgressEligibleToCancel() throws ServerArchipelException {
        return this.systemSettingsAndModulesMgr.getIntSettingValue("ALLOWAUTOCANCELWOINPROGRS") == 1
                && this.systemSettingsAndModulesMgr.getIntSettingValue("QUITWEARERINVWITHWOINPROG") == 1;
    }

}
