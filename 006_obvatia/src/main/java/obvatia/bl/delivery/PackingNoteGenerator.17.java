package obvatia.bl.delivery;
import obvatia.bl.HelperService;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.RentalQuantityAdjustment;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.ProductService;
import obvatia.dal.customer.PDProductListPerDistributionPoint;
import obvatia.dal.customer.PDRentalQuantityAdjustment;
import obvatia.dal.customer.PDStandardDeliveryLine;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSNumberUtils;
import obvatia.util.ABSResourceBundle;
import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class PackingNoteGenerator implements MethodObject {
    private ABSResourceBundle res;
    private ProductService productService;
    private PDStandardDeliveryLine pdStandardDeliveryLine;
    private PDProductListPerDistributionPoint pdProductListPerDistributionPoint;
    private PDRentalQuantityAdjustment pdRentalQuantityAdjustment;

    private boolean settlementActive;
    private boolean rentalqtyadjsplitup = false;
    private boolean createDelVarForRQA;
    private boolean hasRelatedLoanBilling;
    private boolean hasPhaseInOutPlpcModule;
    private boolean isCustomerLLG;
    
    private int ssDeliveryVarReason;
    private int bundleRoundMethod;
    
    /**
     * Rounds the delivery amount to a multiple of the pack amount.
     * With a bundle round method the amount is rounded half up to whole bundles
     * (method 1 delivers at least one bundle); otherwise it is rounded up to the next multiple.
     */
     private int calculateDelAmountBasedOnBundleQty(int delAmount ,int stdPackAmount )
    {
        // Example with a pack amount of 10: 14 gives 10 and 15 gives 20; with method 1 an amount
        // of 3 still gives 10, as at least one bundle is delivered.
        if(bundleRoundMethod >= 1)
        {
            int bundlesNr = delAmount/stdPackAmount;
            int difference = delAmount%stdPackAmount;
            // Dividing by 2.0 keeps the half-way point exact for odd pack amounts, e.g. 3.5 for a
            // pack of 7, so a rest of 3 rounds down and 4 rounds up.
            if (difference >= stdPackAmount/2.0  || (bundleRoundMethod == 1 && bundlesNr == 0))
                bundlesNr ++;
            delAmount = bundlesNr * stdPackAmount;
        }
        else
            delAmount = (int) ABSNumberUtils.getMultipleOfBiggerThan(stdPackAmount, delAmount);
            
        return delAmount; 
     }

    public int processRentalQuantityAdjustments(
            int soilAmount, PackingNote packNote, PackingNoteLine packNoteLine,
            ArrayList<DeliveryVariations> processedDelVars, ProductListPerCustomer plpc) throws ServerArchipelException {
        if (processedDelVars == null || processedDelVars.isEmpty())
            return 0;
        // the end result of processed delivery variations is stored in rentalQuantityAmount
        int rentalQuantityAmount = 0;
        ReasonCode negReasonCode = null, negAdjustmentReasonCode = null;
        String negReference = null;
        ReasonCode posReasonCode = null, posAdjustmentReasonCode = null;
        String posReference = null;
        int posAmount = 0;
        Date chargeStartDate = null; 
        PlantDepartment pd = null;
        if (!isCustomerLLG)
            Collections.sort(processedDelVars, new MyNegativeRQADeliveryVariationsComparator());
        Iterator it = processedDelVars.iterator();
        DeliveryVariations delVarFound = null;
        ArrayList<DeliveryVariations> soilCountDelVars = new ArrayList<>();
        ArrayList<DeliveryVariations> negDelVars = new ArrayList<>();
        while (it.hasNext()) {
            DeliveryVariations delVar = (DeliveryVariations) it.next();
            // With related loan billing only negative variations count towards the rental
            // quantity; positive ones are left out.
            if (delVar.isUpdateRentQty() && !delVar.isAddToExistingPN() &&
                    (!hasRelatedLoanBilling || delVar.getAmount() < 0)) {
                rentalQuantityAmount += delVar.getAmount();
                if(delVar.getAmount() < 0)
                {   
                    negDelVars.add(delVar);
                    // Reason code, adjustment reason and reference come from the first negative
                    // variation only, while the charge start date is the latest of all of them.
                    if (negAdjustmentReasonCode == null) 
                    {
                        negAdjustmentReasonCode = delVar.getAdjustmentReason();
                        negReasonCode = delVar.getReasonCode();
                        negReference = delVar.getReference();
                        // delVarFound ends up as the last chosen positive variation if there is
                        // one, otherwise the first negative one.
                        delVarFound = delVar;
                    }
                    if(delVar.getChargeStartDate() != null)
                        chargeStartDate = ABSDateUtils.getMaxDateAcceptNull(chargeStartDate, delVar.getChargeStartDate());

                }
                // Once a positive adjustment reason is found it is kept; when the first positive
                // variation has no adjustment reason, a later and larger amount replaces it.
                if (posAdjustmentReasonCode == null && delVar.getAmount() > 0 && posAmount < delVar.getAmount()) 
                {
                    posAdjustmentReasonCode = delVar.getAdjustmentReason();
                    posReasonCode = delVar.getReasonCode();
                    posReference = delVar.getReference();
                    posAmount = delVar.getAmount() ;
                    delVarFound = delVar;
                }
                if(pd == null && delVar.getPlantDepartment() != null)
                    pd = delVar.getPlantDepartment();
            } else if (delVar.getOrigin() == 1 ||
                delVar.getReasonCode() != null && delVar.getReasonCode().getInventoryTrigger() == 11)
            {
                soilCountDelVars.add(delVar);
            }
    }
                if (rentalQuantityAmount == 0)
                    return 0; // no rental quantity is included in this packing note line
    
    int addToVarAmount = 0;   // for rental quantity adjustment
    int quantity = 0;   // for rental quantity adjustment
    DeliveryVariations delVars = new DeliveryVariations();
        if (rentalQuantityAmount < 0) {
            if (soilAmount == 0 && plpc.getSoilCountMethod() > 0) 
            {
                // without a soil amount, the rental quantity delivery variations are taken out of this line
                int qtyRemoved = 0;
                Iterator it1 = processedDelVars.iterator();
                while(it1.hasNext()) {
                    DeliveryVariations delVar = (DeliveryVariations) it1.next();
                    if(delVar.getOrigin() != 1 || delVar.getSoilCountSubType() != 1
                            && delVar.getSoilCountSubType() != 7
                            && delVar.getSoilCountSubType() != 4
                            && delVar.getSoilCountSubType() != 5)
                        if(delVar.isUpdateRentQty() && !delVar.isAddToExistingPN() && (!hasRelatedLoanBilling || delVar.getAmount() < 0) ){
                            qtyRemoved += delVar.getAmount();
                            // Removal goes through the iterator, so the list is changed while
                            // walking it without a ConcurrentModificationException.
                            it1.remove();
                        }
                }
                // qtyRemoved is negative, so subtracting it raises the delivered amount back, e.g.
                // delivered 10 with -4 removed gives 14.
                packNoteLine.setDeliveredAmount(packNoteLine.getDeliveredAmount() - qtyRemoved);
                rentalQuantityAmount -= qtyRemoved;
                if (packNoteLine.getDeliveredCogQty() > 0) 
                {
                    packNoteLine.setDeliveredCogQty(packNoteLine.getDeliveredAmount());
                
                }
                // When every rental quantity variation was removed the method returns the removed
                // (negative) total instead of 0, so callers can see what was taken out.
                if (rentalQuantityAmount == 0)
                    return qtyRemoved; // no rental quantity is included in this packing note line
            }
            if (soilAmount == 0 && plpc.getSoilCountMethod() == 0)
                quantity = rentalQuantityAmount;
            else if (soilAmount + rentalQuantityAmount + packNoteLine.getNoChargePrevRejected() + packNoteLine.getNoChargePrevShortage()>= 0) 
            {
                addToVarAmount = soilAmount + rentalQuantityAmount + packNoteLine.getNoChargePrevRejected() + packNoteLine.getNoChargePrevShortage();
                quantity = rentalQuantityAmount;
                packNoteLine.setVariationAmount(soilAmount + rentalQuantityAmount + packNoteLine.getNoChargePrevRejected() + packNoteLine.getNoChargePrevShortage());
            } else if (soilAmount > rentalQuantityAmount && rentalQuantityAmount>=0 || soilAmount+rentalQuantityAmount > 0 && rentalQuantityAmount<0)  {
                quantity = rentalQuantityAmount;
                packNoteLine.setVariationAmount(soilAmount + rentalQuantityAmount + packNoteLine.getNoChargePrevRejected() + packNoteLine.getNoChargePrevShortage());
            }
            else {
                // The reduction exceeds what this line can absorb, so only the soil amount is
                // booked now and the rest moves to the next day, e.g. soil 2 and rental -5 give
                // quantity -2 and a carried-over variation of -3.
                quantity = - soilAmount;
                if(!hasRelatedLoanBilling)
                {
                    // the remaining negative amount is carried over to a new delivery variation on the next day
                    delVars.setID(-1);
                    delVars.setAmount(soilAmount + rentalQuantityAmount + packNoteLine.getNoChargePrevRejected() + packNoteLine.getNoChargePrevShortage());
                    delVars.setCauseNote(packNote);
                    delVars.setDeliveryDate(ABSDateUtils.getDatePlusDays(packNote.getDeliveryDate(), 1));
                    delVars.setDistributionPoint(packNote.getDistributionPoint());
                    delVars.setProduct(packNoteLine.getProduct());
                    delVars.setSizeDefinition(packNoteLine.getSizeDefinition());
                    delVars.setFinishingMethod(packNoteLine.getFinishingMethod());
                    delVars.setFixedAmount(false);
                    // Origin 4 marks the carried-over variation; it is dated one day after the
                    // packing note and has no packing note yet, so it is picked up on the next
                    // run.
                    delVars.setOrigin(4);
                    delVars.setPackingNote(null);
                    delVars.setProcessed(false);
                    delVars.setReference(negReference);
                    delVars.setReasonCode(negReasonCode);
                    delVars.setAdjustmentReason(negAdjustmentReasonCode);
                    // The carried-over variation only updates the rental quantity again when the
                    // first negative variation had an adjustment reason.
                    delVars.setUpdateRentQty(negAdjustmentReasonCode == null? false:true);
                    delVars.setChargeStartDate(chargeStartDate);
                    delVars.setPlantDepartment(pd);
                    processedDelVars.add(delVars);
                }
                else 
                {
                    Iterator it2 = negDelVars.iterator();
                    // qty holds the soil amount still left to absorb; each negative variation uses
                    // it up in the sorted order, and only a remainder that stays negative becomes
                    // a new variation for the next day.
                    int qty = soilAmount;
                    while (it2.hasNext())
                    {
                        DeliveryVariations delVar = (DeliveryVariations) it2.next();
                        DeliveryVariations delVarNew = (DeliveryVariations) delVar.makeCopy();
                        delVarNew.setID(-1);
                        // chargeStartDate is reset so every copy takes only the charge start date
                        // of its own source variation.
                        chargeStartDate = null;
                        if(delVar.getChargeStartDate() != null)
                            chargeStartDate = ABSDateUtils.getMaxDateAcceptNull(chargeStartDate, delVar.getChargeStartDate());
                        delVarNew.setAmount(qty + delVar.getAmount() + packNoteLine.getNoChargePrevRejected() + packNoteLine.getNoChargePrevShortage());
                        delVarNew.setCauseNote(packNote);
                        delVarNew.setDeliveryDate(ABSDateUtils.getDatePlusDays(packNote.getDeliveryDate(), 1));
                        delVarNew.setFixedAmount(false);
                        delVarNew.setOrigin(4);
                        delVarNew.setPackingNote(null);
                        delVarNew.setReasonCode(delVar.getReasonCode());
                        delVarNew.setAdjustmentReason(delVar.getAdjustmentReason());
                        delVarNew.setProcessed(false);
                        delVarNew.setUpdateRentQty(delVar.getAdjustmentReason() == null? false:true);
                        delVarNew.setChargeStartDate(chargeStartDate);
                        if(delVarNew.getAmount() < 0)
                        {
                            processedDelVars.add(delVarNew);
                        }
                        // Once the soil amount is used up qty stays 0, so later variations are
                        // carried over in full.
                        if(qty + delVar.getAmount() <= 0 )
                            qty = 0;
                        else
                            qty += delVar.getAmount();
                    }
                }
                // This flag stays set on the instance; the prototype scope gives each use its own
                // generator.
                createDelVarForRQA = true;
            }
        } else if (rentalQuantityAmount > 0) {
            addToVarAmount = rentalQuantityAmount;
            if (!settlementActive) 
            {
                packNoteLine.setUpdateRentQty(rentalQuantityAmount);
                packNoteLine.setAdjustmentReason(posAdjustmentReasonCode);
            }
            
            quantity = rentalQuantityAmount;
            
        }
        
        long plpdpID = determineProductListPerDistributionPoint(packNote, packNoteLine);
        // A negative quantity is booked through computeRentalQuantityAdjustments together with the
        // soil count variations; zero or positive quantities are only booked here while settlement
        // is active.
        if (quantity < 0){
            computeRentalQuantityAdjustments(packNote, packNoteLine, processedDelVars, soilCountDelVars, plpdpID, false);
        } else if (quantity >= 0 && settlementActive){
                RentalQuantityAdjustment rentalQtyAdjustment = new RentalQuantityAdjustment();
                rentalQtyAdjustment.setProductListPerDistributionPoint(new ProductListPerDistributionPoint(plpdpID));
                rentalQtyAdjustment.setAdjustmentDate(Date.valueOf(LocalDate.now()));
                rentalQtyAdjustment.setQuantity(quantity);
                
                if(rentalQuantityAmount < 0) {
                    rentalQtyAdjustment.setReasonCode(negAdjustmentReasonCode != null ? negAdjustmentReasonCode : negReasonCode);
                    rentalQtyAdjustment.setRemark(negReference);
                } else {
                    rentalQtyAdjustment.setReasonCode(posAdjustmentReasonCode != null ? posAdjustmentReasonCode : posReasonCode);
                    rentalQtyAdjustment.setRemark(posReference);
                }
                
                rentalQtyAdjustment.setDeliveryVariation(delVarFound);
                // An existing adjustment found by getUnique is added to instead of creating a
                // second one, so several lines on the same key add up in one record.
                long rqaID = pdRentalQuantityAdjustment.getUnique(rentalQtyAdjustment);
                if(rqaID > 0) {
                    rentalQtyAdjustment.setID(rqaID);
                    pdRentalQuantityAdjustment.loadInfo(rentalQtyAdjustment);
                    rentalQtyAdjustment.setQuantity(quantity + rentalQtyAdjustment.getQuantity());
                    rentalQtyAdjustment.setDeliveryVariation(delVarFound);
                    if(rentalQuantityAmount < 0)
                        rentalQtyAdjustment.setRemark(negReference);
                    else
                        rentalQtyAdjustment.setRemark(posReference);
                    pdRentalQuantityAdjustment.storeInfo(rentalQtyAdjustment);
                } else
                    rqaID = pdRentalQuantityAdjustment.create(rentalQtyAdjustment);
                // This runs after both storeInfo and create, so the product list always has an
                // autosoil product once an adjustment is booked.
                productService.updateAutosoilForPLPC(rentalQtyAdjustment.getProductListPerDistributionPoint().getID()); //be sure we have an autosoil product 
                if(packNoteLine.getRqaIDS() == null)
                    packNoteLine.setRqaIDS(new ArrayList<Long>());
                // The adjustment IDs of this line are collected so later steps can link back to
                // them.
                packNoteLine.getRqaIDS().add(rqaID);
        }
        return rentalQuantityAmount;
    }
    
    public int processRentalQuantityAdjustmentsSplitUp(
            int soilAmount, PackingNote packNote, PackingNoteLine packNoteLine,
            ArrayList<DeliveryVariations> processedDelVars, ProductListPerCustomer plpc) throws ServerArchipelException {
        if (processedDelVars == null || processedDelVars.isEmpty())
            return 0;
        
        // Sorting comes before the totals and negDelVars are built, so the split-up order of
        // negative variations follows the comparator.
        Collections.sort(processedDelVars, new MyNegativeRQADeliveryVariationsComparator());
        
        int negrentalQuantityAmount = 0;
        int posrentalQuantityAmount = 0;
        ReasonCode negReasonCode = null, posReasonCode = null, dvRC = null;
        Date chargeStartDate = null; 
        ArrayList<DeliveryVariations> negDelVars = new ArrayList<>();
        
        ArrayList<DeliveryVariations> soilCountDelVars = new ArrayList<>();
        for(DeliveryVariations delVar: processedDelVars) {
            // Unlike processRentalQuantityAdjustments, every variation that updates the rental
            // quantity counts here, whatever its add-to-existing or loan billing flags are.
            if (delVar.isUpdateRentQty()) 
            {
                if (delVar.getAmount() < 0)
                    negrentalQuantityAmount += delVar.getAmount();
                if (delVar.getAmount() > 0)
                    posrentalQuantityAmount += delVar.getAmount();
                if(delVar.getAmount() < 0)
                {
                    if (negReasonCode == null)
                        negReasonCode = delVar.getAdjustmentReason();
                    if(delVar.getChargeStartDate() != null)
                        chargeStartDate = ABSDateUtils.getMaxDateAcceptNull(chargeStartDate, delVar.getChargeStartDate());
                    negDelVars.add(delVar);
                }

                if (posReasonCode == null && delVar.getAmount()>0)
                {
                    posReasonCode = delVar.getAdjustmentReason();
                    dvRC = delVar.getReasonCode();
                }
                    
            } else if (delVar.getAmount() > 0 && (delVar.getOrigin() == 1 || delVar.getReasonCode() != null && delVar.getReasonCode().getInventoryTrigger() == 11) )
                soilCountDelVars.add(delVar);
        }
        if (negrentalQuantityAmount == 0 && posrentalQuantityAmount == 0)
            return 0;

        // Negative and positive totals are handled separately, so a line can get both a reduction
        // and an increase in one call.
        if (negrentalQuantityAmount < 0) 
        {
            if (soilAmount == 0 && plpc.getSoilCountMethod() > 0) 
            {
                // without a soil amount, the negative rental quantity delivery variations are taken out of this line
                int qtyRemoved = 0;
                Iterator it = processedDelVars.iterator();
                while(it.hasNext()) {
                    DeliveryVariations delVar = (DeliveryVariations) it.next();
                    if(delVar.getOrigin() != 1 || delVar.getSoilCountSubType() != 1
                            && delVar.getSoilCountSubType() != 7
                            && delVar.getSoilCountSubType() != 4
                            && delVar.getSoilCountSubType() != 5)
                        if(delVar.isUpdateRentQty() && !delVar.isAddToExistingPN() && delVar.getAmount() < 0){
                            qtyRemoved += delVar.getAmount();
                            it.remove();
                        }
                }
                packNoteLine.setDeliveredAmount(packNoteLine.getDeliveredAmount() - qtyRemoved);
                negrentalQuantityAmount -= qtyRemoved;
            } 
            // A negative result is the part of the reduction that the soil amount and the
            // no-charge counts cannot cover.
            int newDelVar = soilAmount + negrentalQuantityAmount + packNoteLine.getNoChargePrevRejected() + packNoteLine.getNoChargePrevShortage();
            if (newDelVar >= 0)
                packNoteLine.setVariationAmount(newDelVar);
            else
            {   // split up
                int qty = soilAmount;
                for(DeliveryVariations delVar: negDelVars) {
                    DeliveryVariations delVarNew = (DeliveryVariations) delVar.makeCopy();
                    delVarNew.setID(-1);
                    chargeStartDate = null;
                    if(delVar.getChargeStartDate() != null)
                        chargeStartDate = ABSDateUtils.getMaxDateAcceptNull(chargeStartDate, delVar.getChargeStartDate());
                    // Unlike the non split-up method, reason code, adjustment reason and the
                    // rental quantity flag are kept as copied from the source variation.
                    delVarNew.setAmount(qty + delVar.getAmount() + packNoteLine.getNoChargePrevRejected() + packNoteLine.getNoChargePrevShortage());
                    delVarNew.setCauseNote(packNote);
                    delVarNew.setDeliveryDate(ABSDateUtils.getDatePlusDays(packNote.getDeliveryDate(), 1));
                    delVarNew.setFixedAmount(false);
                    delVarNew.setOrigin(4);
                    delVarNew.setPackingNote(null);
                    delVarNew.setProcessed(false);
                    delVarNew.setChargeStartDate(chargeStartDate);
                    if(delVarNew.getAmount() < 0)
                    {
                        processedDelVars.add(delVarNew);
                    }
                    if(qty + delVar.getAmount() <= 0 )
                        qty = 0;
                    else
                        qty += delVar.getAmount();
                }
                createDelVarForRQA = true;
                // newDelVar is negative here, so the delivered amount goes up by the carried-over
                // part; it is clamped at 0 next.
                packNoteLine.setDeliveredAmount(packNoteLine.getDeliveredAmount() - newDelVar);
            }
            // The delivered amount is never left negative, and the cog quantity follows it when
            // one is set.
            if (packNoteLine.getDeliveredAmount() < 0)
                packNoteLine.setDeliveredAmount(0);
            if (packNoteLine.getDeliveredCogQty() > 0)
                packNoteLine.setDeliveredCogQty(packNoteLine.getDeliveredAmount());
            long plpdpID = determineProductListPerDistributionPoint(packNote, packNoteLine);
            computeRentalQuantityAdjustments(packNote, packNoteLine, processedDelVars, soilCountDelVars, plpdpID, true);
        }
        if (posrentalQuantityAmount > 0) 
        {
            packNoteLine.setUpdateRentQty(posrentalQuantityAmount);
            packNoteLine.setAdjustmentReason(posReasonCode);
            if(ssDeliveryVarReason != 0 && hasPhaseInOutPlpcModule)
            {
                long reasonCodePhaseOutID = -1;
                try{
                     // When the phase in/out reason code is missing, a warning is logged and the
                     // ID stays -1, so no reason code matches and no adjustment is made.
                     reasonCodePhaseOutID = HelperService.getIDByCode("REASONCODE", "PHASEINOUTPRODUCTS", "REASONCODE_ID", String.valueOf("Y"));
                } catch(ExhaustedResultSetException ex) {
                    ExceptionHandlerServer.addToLogOnly(res.getString("msgWarningNoReasonCodePhaseInoutProductToProcessRqa"));
                }
                // Phase-out adjustments are only created when the first positive variation has the
                // phase in/out code as adjustment reason or reason code.
                if( (posReasonCode != null && posReasonCode.getID() == reasonCodePhaseOutID) ||
                        (dvRC != null && dvRC.getID() == reasonCodePhaseOutID))
                {
                    long plpdpID = determineProductListPerDistributionPoint(packNote, packNoteLine);
                for (DeliveryVariations dv : processedDelVars)
                    if( dv.getReasonCode() != null && dv.getReasonCode().getID() == reasonCodePhaseOutID )
                    {
                        boolean isAdjustmentReasonSampleIssue = dv.getAdjustmentReason() != null && dv.getAdjustmentReason().isSampleIssue();
                        createRentalQuantityAdjustment(plpdpID, dv.getAmount(), dv, isAdjustmentReasonSampleIssue , packNote.getDeliveryDate(), packNoteLine, packNote.getDeliveryDate(), packNote.getDeliveryDate(), rentalqtyadjsplitup, true, 0);
                    }
                }
            }                
        }
        // The result is the net of both totals, so equal negative and positive amounts return 0
        // even after both were processed.
        return negrentalQuantityAmount + posrentalQuantityAmount;
    }
    
    private long determineProductListPerDistributionPoint(PackingNote packNote, PackingNoteLine packNoteLine) throws ServerArchipelException {
        // look up the ProductListPerDistributionPoint of this line
        long plpdpID = pdProductListPerDistributionPoint.getPLPDPID(packNote.getDistributionPoint().getID(), packNoteLine.getProduct().getID(), packNoteLine.getSizeDefinition().getID(), packNoteLine.getFinishingMethod().getID());
        // create a new ProductListPerDistributionPoint when it does not exist; it is added at the end of the count sequence
        if(plpdpID == -1) {
            ProductListPerDistributionPoint plpdp = new ProductListPerDistributionPoint();
            plpdp.setProduct(packNoteLine.getProduct());
            plpdp.setSizeDefinition(packNoteLine.getSizeDefinition());
            plpdp.setFinishingMethod(packNoteLine.getFinishingMethod());
            plpdp.setDistributionPoint(packNote.getDistributionPoint());
            plpdp.setOrderingMethod((byte) 2);
            plpdp.setHolydayUsageFactor(100);
            int seq = pdProductListPerDistributionPoint.getMaxSequenceForDistributionPoint(packNote.getDistributionPoint().getID())+1;
            plpdp.setCountSequence((short) seq);
            pdProductListPerDistributionPoint.create(plpdp);
            plpdpID = plpdp.getID();
            // A standard delivery line is created together with the new record when none exists
            // for it.
            pdStandardDeliveryLine.createNotExistingSDL(plpdpID, packNoteLine.getProduct().getID(), packNoteLine.getSizeDefinition().getID(), packNoteLine.getFinishingMethod().getID());
        }
        return plpdpID;
    }
    
}
