package obvatia.bl.delivery;
import obvatia.bl.HelperService;
import obvatia.bl.MethodObject;
import obvatia.bl.billing.bm6.FactorsBM6;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.product.ProductGroup;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.customer.PDProductListPerDistributionPoint;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.product.PDFinishingMethod;
import obvatia.dal.product.PDProduct;
import obvatia.dal.product.PDProductGroup;
import obvatia.dal.product.PDSizeDefinition;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSNumberUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import java.util.ArrayList;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class PackingNoteGenerator implements MethodObject {

    private ABSResourceBundle res;
    private PDProductListPerCustomer pdProductListPerCustomer;
    private PDProductListPerDistributionPoint pdProductListPerDistributionPoint;
    private PDPackingNote pdPackingNote;
    private PDProduct pdProduct;
    private PDSizeDefinition pdSizeDefinition;
    private PDFinishingMethod pdFinishingMethod;
    private PDProductGroup pdProductGroup;

    private boolean settlementActive;
    private boolean rentalqtyadjsplitup = false;
    private boolean delVarForBundleRounding;
    private boolean hasOrderBasedSortingModule;
    private boolean hasUniqueBundles;
    private boolean createDelVarForRQA;
    private boolean hasFixedDeliveryAdjustCirc;
    private boolean hasRelatedLoanBilling;
    private int fillDeliveredAmount;
    private int settingForcePickingFromStock;
    private int settingOVERUNDERDELIVERYDATE;
    private int shortageOverdelivery;
    private int settingAlwaysDeliverManualDV;


    private ArrayList<DeliveryVariations> addLineToPackNote(ProxyCallbackProgressListener pl, PackingNote packNote,
            PackingNoteLine packNoteLine, ArrayList delVarLines, boolean generateZeroLines, int rentalAmount,
            boolean firstDeliveryOfWeek, boolean lastDeliveryOfWeek, ProductListPerCustomer plpc,
            boolean fromDelivVariations, String reference) throws ServerArchipelException {

        // Reset per line because later steps read this field as the shortage or overdelivery of
        // the current line only.
        shortageOverdelivery = 0;
        boolean delAmountFixedDelAdjustCirc = false;
        ProductListPerDistributionPoint plpd = null;
        if (hasFixedDeliveryAdjustCirc) {
            plpd = this.pdProductListPerDistributionPoint.getPLPD(packNote.getDistributionPoint().getID(), packNoteLine.getProduct().getID(),
                    packNoteLine.getSizeDefinition().getID(), packNoteLine.getFinishingMethod().getID());

            // Fixed delivery with circulation adjustment applies only when the distribution point
            // list exists and its adjust flag is 1; otherwise the line follows normal delivery
            // rules.
            delAmountFixedDelAdjustCirc = plpd != null && plpd.getAdjustCircInventory() == 1;
        }

        ArrayList<DeliveryVariations> processedDelVars = calculateReplaceShortageRejectedAmount(packNote,
                packNoteLine, delVarLines, delAmountFixedDelAdjustCirc);
        processedDelVars.addAll(calculateDeliveredAmount(packNote, packNoteLine, delVarLines, plpc));

        // Free replacements for earlier rejects and shortages are added on top of the calculated
        // amount, so they are delivered even if nothing else is due.
        packNoteLine.setDeliveredAmount(packNoteLine.getDeliveredAmount()
                + packNoteLine.getNoChargePrevRejected() + packNoteLine.getNoChargePrevShortage());

        int autoReplaceAmount = 0;
        int soilAmount = calculateSoilAmount(processedDelVars);
        int heavyAndCleanAmount = calculateHeavyAndCleanAmount(processedDelVars);
        int correctLoansAmount = calculateAmountForLoanCorrection(processedDelVars);

        try {
            // Without a product list per customer the line cannot be billed; only soil counts can
            // still be booked against the previous product list.
            if (plpc == null) {
                if (!fromDelivVariations) {
                    // Codes are loaded only when missing, so the warning below can name the
                    // product, size and finishing method.
                    if (packNoteLine.getProduct().getCode() == null || "".equals(packNoteLine.getProduct().getCode())) {
                        pdProduct.loadInfo(packNoteLine.getProduct());
                    }
                    if (packNoteLine.getSizeDefinition().getCode() == null || "".equals(packNoteLine.getSizeDefinition().getCode())) {
                        pdSizeDefinition.loadInfo(packNoteLine.getSizeDefinition());
                    }
                    if (packNoteLine.getFinishingMethod().getCode() == null || "".equals(packNoteLine.getFinishingMethod().getCode())) {
                        pdFinishingMethod.loadInfo(packNoteLine.getFinishingMethod());
                    }
                    if (pl != null) {
                        pl.setWarningMessage("\t\t" + res.getString("No_valid_Product_List") + " " + packNoteLine.getProduct().getCode() + " "
                                + res.getString("_Size_Definition_") + " " + packNoteLine.getSizeDefinition().getCode() + " "
                                + res.getString("_Finishing_Method_") + " " + packNoteLine.getFinishingMethod().getCode());
                    }
                }
                if (soilAmount != 0) {
                    ProductListPerCustomer oldPLPC = pdProductListPerCustomer.getOldProductListPerCustomer(packNote.getDeliveryDate(),
                            packNote.getDistributionPoint().getDepartment().getCustomer().getID(), packNoteLine.getProduct().getID(),
                            packNoteLine.getSizeDefinition().getID(), packNoteLine.getFinishingMethod().getID());
                    if (oldPLPC != null) {
                        // The old list is locked before its returned quantity is raised, so
                        // concurrent updates cannot lose the soil amount.
                        pdProductListPerCustomer.lockAndGetUpdateInfo(oldPLPC);
                        oldPLPC.setQuantityReturned(oldPLPC.getQuantityReturned() + soilAmount);
                        pdProductListPerCustomer.storeInfo(oldPLPC);
                        ArrayList<DeliveryVariations> result = new ArrayList<>();
                        for (DeliveryVariations delVar : processedDelVars) {
                            if (delVar.getOrigin() == 1
                                    && (delVar.getSoilCountSubType() == 1 || delVar.getSoilCountSubType() == 7)) {
                                delVar.setOnlyProcessed(true);
                                result.add(delVar);
                            }
                        }
                        // Only soil count variations of subtypes 1 and 7 are returned as
                        // processed; the line itself is not added to the packing note.
                        return result;
                    } else if (pl != null && !fromDelivVariations) {
                        pl.setWarningMessage("\t\t\t" + res.getString("No_Old_Product_List"));
                    }
                }
                // Variations coming from delivery variations still go on with a null product list;
                // other lines stop here with nothing processed.
                if (!fromDelivVariations) {
                    return new ArrayList<>();
                }
            }

            createDelVarForRQA = false;

            boolean allUpdateRentQtyAndNegative = false;
            // Only when nothing was counted, corrected or heavy-cleaned can the line consist
            // purely of negative rent-quantity updates, which later still allows adding the line.
            if (soilAmount + correctLoansAmount + heavyAndCleanAmount == 0) {
                allUpdateRentQtyAndNegative = processedDelVars.stream()
                        .noneMatch(dv -> !dv.isUpdateRentQty() || dv.getAmount() > 0);
            }
            int processedDelVarsBefSize = processedDelVars.size();
            int addToVarAmount = 0;
            if (rentalqtyadjsplitup && !settlementActive) {
                addToVarAmount = plpc != null ? processRentalQuantityAdjustmentsSplitUp((soilAmount + correctLoansAmount + heavyAndCleanAmount),
                        packNote, packNoteLine, processedDelVars, plpc) : 0;
            } else {
                addToVarAmount = plpc != null ? processRentalQuantityAdjustments((soilAmount + correctLoansAmount + heavyAndCleanAmount),
                        packNote, packNoteLine, processedDelVars, plpc) : 0;
            }
            int calculatedDeliveredAmount = 0;

            // When a manual amount is set and the setting forces manual delivery variations, the
            // line is raised to standard plus manual; the shortfall minus extra delivery is kept
            // so a correcting variation can be made below.
            if (hasRelatedLoanBilling && packNoteLine.getManualAmount() != -999 && settingAlwaysDeliverManualDV == 1
                    && packNoteLine.getDeliveredAmount() < packNoteLine.getStandardAmount() + packNoteLine.getManualAmount()) {
                calculatedDeliveredAmount = packNoteLine.getDeliveredAmount() - packNoteLine.getExtraDelivery();
                packNoteLine.setDeliveredAmount(packNoteLine.getStandardAmount() + packNoteLine.getManualAmount());
            }

            // The delivered amount is pinned to standard plus any positive extra delivery; the
            // difference from standard is kept to correct via a variation.
            if (delAmountFixedDelAdjustCirc) {
                if (calculatedDeliveredAmount == 0) {
                    calculatedDeliveredAmount = packNoteLine.getDeliveredAmount() - packNoteLine.getStandardAmount();
                } else {
                    calculatedDeliveredAmount = calculatedDeliveredAmount - packNoteLine.getStandardAmount();
                }

                packNoteLine.setDeliveredAmount(packNoteLine.getStandardAmount()
                        + (packNoteLine.getExtraDelivery() > 0 ? packNoteLine.getExtraDelivery() : 0));
            }

            // Outstanding variations block delivery of this line entirely.
            if (isOutstandingAmount(processedDelVars)) {
                packNoteLine.setDeliveredAmount(0);
                packNoteLine.setToBeDeliveredAmount(0);
            }

            // Auto replacement runs only if a method is set, the frequency matches (0 or 1 every
            // delivery, 2 first of week, 3 last of week) and it was not done already for this
            // note.
            if (plpc != null && plpc.getSrcMethod() != 0 && (plpc.getSrcFrequency() == 0 || plpc.getSrcFrequency() == 1
                    || (plpc.getSrcFrequency() == 2 && firstDeliveryOfWeek) || (plpc.getSrcFrequency() == 3 && lastDeliveryOfWeek))
                    && !pdPackingNote.isAutoReplacementAlreadyProcessed(packNote, plpc)) {
                switch (plpc.getSrcMethod()) {
                    case 1:
                        // Method 1 is a percentage of the soil count, rounded up: 15% of 10 soiled
                        // gives 1.5, so 2.
                        autoReplaceAmount = (int) ABSNumberUtils.roundUp(plpc.getSrcPercentageSoilCount() * soilAmount / 100.0F);
                        break;
                    case 2:
                        double srcPercentageInventory = plpc.getSrcPercentageInventory();
                        // Billing method 6 takes the inventory percentage from the current BM6
                        // level and falls back to 0 when any part is missing.
                        if (plpc.getBillingMethod() == 6) {
                            FactorsBM6 factorsBM6PLPCLevel = pdProductListPerCustomer.getBM6CurrentFactors(plpc.getID());
                            srcPercentageInventory = (factorsBM6PLPCLevel != null) && (factorsBM6PLPCLevel.getLevelBM6() != null)
                                    && factorsBM6PLPCLevel.getLevelBM6().getInventoryMaintPerc() != null
                                    ? factorsBM6PLPCLevel.getLevelBM6().getInventoryMaintPerc().doubleValue() : 0;
                        }
                        // Method 2 is a percentage of the rental amount: 5% of 30 gives 1.5,
                        // rounded up to 2.
                        autoReplaceAmount = (int) ABSNumberUtils.roundUp((srcPercentageInventory * rentalAmount) / 100);
                        break;
                    case 3:
                        autoReplaceAmount = plpc.getSrcQuantity();
                        break;
                    default:
                        break;
                }
            }

            packNoteLine.setAutoReplacementQty(autoReplaceAmount);

            if (plpc != null && plpc.isDeliverReplaceQty()) {
                packNoteLine.setDeliveredAmount(packNoteLine.getDeliveredAmount() + autoReplaceAmount);
            }

            int delAmount = packNoteLine.getDeliveredAmount();
            int roundedAmount = 0;
            // A variation is always needed for a negative amount, and for bundle rounding only
            // when that setting is on.
            boolean createVar = delVarForBundleRounding || delAmount < 0;

            int freeOfChargeAmount = packNoteLine.getNoChargePrevRejected() + packNoteLine.getNoChargePrevShortage();

            // Free-of-charge replacements set a floor on the amount to deliver.
            if (freeOfChargeAmount > 0 && freeOfChargeAmount > delAmount) {
                delAmount = Math.max(delAmount, freeOfChargeAmount);
            }

            /*
                Round the delivered amount to the bundle quantity, only if the department
                of the distribution point is set to standard pack amount.
             */
            int stdPackAmount = packNoteLine.getBundleQty();
            if (delAmount > 0) {
                if (stdPackAmount > 1 && packNote.getDistributionPoint().getDepartment().isStandardPackAmount()) {
                    delAmount = calculateDelAmountBasedOnBundleQty(delAmount, stdPackAmount);
                }

                // The rounding difference is what is not delivered now: 23 wanted with bundles of
                // 10 rounded to 20 leaves 3.
                roundedAmount = packNoteLine.getDeliveredAmount() - delAmount;

                // A negative shortfall from the manual or fixed-delivery step replaces or adds to
                // the rounding difference and always needs a variation.
                if (calculatedDeliveredAmount < 0) {
                    roundedAmount = createVar ? roundedAmount + calculatedDeliveredAmount : calculatedDeliveredAmount;
                    createVar = true;
                }

            } else if (delAmount < 0 && delAmount != addToVarAmount) {
                roundedAmount = delAmount;
                if (calculatedDeliveredAmount != 0) {
                    roundedAmount = calculatedDeliveredAmount;
                    // A positive correction with a negative delivered amount gets no variation.
                    if (roundedAmount > 0) {
                        createVar = false;
                    }
                }
                if (delAmountFixedDelAdjustCirc) {
                    // With fixed delivery the standard amount is delivered even when the
                    // calculation went negative.
                    delAmount = packNoteLine.getStandardAmount();
                }

            }

            boolean pnlNeedsToBeAdded = false;

            // The line is added when no delivery variations were dropped, or some remain, or all
            // were negative rent-quantity updates, and also the product list forces a packing
            // note, a zero line is allowed or something is delivered.
            if ((processedDelVarsBefSize <= processedDelVars.size() || (processedDelVarsBefSize > processedDelVars.size()
                    && (processedDelVars.size() > 0 || allUpdateRentQtyAndNegative)))
                    && (plpc != null && plpc.isCreatePackingNote() ||

                    (generateZeroLines && delAmount <= 0 && packNoteLine.getNoChargePrevRejected() >= 0
                    && packNoteLine.getNoChargePrevShortage() >= 0) || delAmount > 0)) {

                // The variation is taken before the delivered amount is cut to its rounded,
                // non-negative value.
                packNoteLine.setVariationAmount(packNoteLine.getDeliveredAmount() - packNoteLine.getStandardAmount());
                packNoteLine.setDeliveredAmount(delAmount > 0 ? delAmount : 0);
                packNoteLine.setToBeDeliveredAmount(delAmount > 0 ? delAmount : 0);
                pnlNeedsToBeAdded = true;
            }

            // When the department corrects shortages by standard delivery, the variation is kept
            // only for cleanroom batches or product groups that correct shortages themselves.
            if (createVar && calculatedDeliveredAmount == 0 && roundedAmount > 0 && packNoteLine.getVariationAmount() > packNoteLine.getToBeDeliveredAmount()) {
                boolean dsCorrectShortages = "Y".equals(HelperService.getObjectByCode("STANDARDDELIVERY", "CORRECTSHORTAGES", 2,
                        new String[]{"DISTRIBUTIONPOINT_ID", "SEQUENCENUMBER"}, new Object[]{packNote.getDistributionPoint().getID(),
                            packNote.getSequenceNumber()}));
                ProductGroup pg = pdProductGroup.getProductGroupForProduct(packNoteLine.getProduct().getID());
                createVar = !dsCorrectShortages || packNote.isCleanroomBatch() || pg.isCorrectionShortages();
            }

            /* Create the correcting delivery variation for the rounded amount */
            if (roundedAmount != 0 && createVar && (soilAmount + correctLoansAmount + addToVarAmount + heavyAndCleanAmount > 0
                    || addToVarAmount == 0) && !createDelVarForRQA) {
                DeliveryVariations delVars = new DeliveryVariations();
                delVars.setID(-1L);
                delVars.setAmount(roundedAmount);
                delVars.setCauseNote(packNote);
                // Setting 0 dates the correction the day after this delivery; any other value
                // keeps the same day.
                delVars.setDeliveryDate(settingOVERUNDERDELIVERYDATE == 0 ? ABSDateUtils.getDatePlusDays(packNote.getDeliveryDate(), 1) : packNote.getDeliveryDate());
                delVars.setDistributionPoint(packNote.getDistributionPoint());
                delVars.setProduct(packNoteLine.getProduct());
                delVars.setSizeDefinition(packNoteLine.getSizeDefinition());
                delVars.setFinishingMethod(packNoteLine.getFinishingMethod());
                delVars.setFixedAmount(false);
                // Origin 4 marks variations created here; ID -1 marks them as not yet stored.
                delVars.setOrigin(4);
                delVars.setPackingNote(null);
                delVars.setProcessed(false);
                if (packNoteLine.getReference() == null) {
                    delVars.setReference(reference);
                } else {
                    delVars.setReference(packNoteLine.getReference());
                }
                delVars.setReasonCode(packNoteLine.getReasonCode());
                processedDelVars.add(delVars);
            } else if (delAmount < 0) {
                // Processed amounts count positive and unprocessed negative; the balance decides
                // how much of the negative variations carries over to the next day.
                int toBeProcessed = processedDelVars.stream().mapToInt(dv -> dv.getAmount() * (dv.isProcessed() ? 1 : -1)).sum();
                ArrayList<DeliveryVariations> preservedDeliveryVariations = new ArrayList<>();
                for (DeliveryVariations processedDeliveryVariations : processedDelVars) {
                    if (hasRelatedLoanBilling && !processedDeliveryVariations.isUpdateRentQty() &&
                            processedDeliveryVariations.getOrigin() != 1 && processedDeliveryVariations.getAmount() < 0 && toBeProcessed != 0) {
                        DeliveryVariations processedDeliveryVariationsClone = (DeliveryVariations) processedDeliveryVariations.makeCopy();
                        processedDeliveryVariationsClone.setID(-1L);
                        processedDeliveryVariationsClone.setCauseNote(packNote);
                        processedDeliveryVariationsClone.setDeliveryDate(ABSDateUtils.getDatePlusDays(packNote.getDeliveryDate(), 1));
                        processedDeliveryVariationsClone.setFixedAmount(false);
                        processedDeliveryVariationsClone.setOrigin(4);
                        processedDeliveryVariationsClone.setPackingNote(null);
                        processedDeliveryVariationsClone.setProcessed(false);
                        if (processedDeliveryVariationsClone.getReference() == null) {
                            processedDeliveryVariationsClone.setReference(reference);
                        }
                        // The last carried clone may take the whole remaining balance, which then
                        // ends the carry-over.
                        if (toBeProcessed > processedDeliveryVariationsClone.getAmount()) {
                            processedDeliveryVariationsClone.setAmount(toBeProcessed);
                            toBeProcessed = 0;
                        } else {
                            toBeProcessed = toBeProcessed - processedDeliveryVariationsClone.getAmount();
                        }
                        preservedDeliveryVariations.add(processedDeliveryVariationsClone);
                    }
                }
                processedDelVars.addAll(preservedDeliveryVariations);
            }

            if (delAmountFixedDelAdjustCirc) {
                int soilCountQty = 0;
                int outstandingLoansQty = 0;

                long delVarID = -1L;
                for (DeliveryVariations delVar : processedDelVars) {
                    // Only stored variations count. Soil counts or reason trigger 11 add to soil;
                    // other negative ones are outstanding loans, capped at the soil count so the
                    // net passed on is never negative.
                    if (delVar.getID() > 0) {
                        if (delVar.getOrigin() == 1 || (delVar.getReasonCode() != null && delVar.getReasonCode().getInventoryTrigger() == 11)) {
                            soilCountQty += delVar.getAmount();
                        }
                        if (delVar.getAmount() < 0 && (delVar.getReasonCode() == null || delVar.getReasonCode().getInventoryTrigger() != 11)) {
                            outstandingLoansQty += -delVar.getAmount();
                        }
                        delVarID = delVar.getID();
                    }
                }

                if (outstandingLoansQty > soilCountQty) {
                    outstandingLoansQty = soilCountQty;
                }

                processRQAFixedDelivery(pl, packNote, packNoteLine, soilCountQty - outstandingLoansQty, plpd, delVarID);
            }

            // The passive stock flag is set first because the delivered amount step below reads
            // it.
            packNoteLine.getProduct().setRecordPassiveStock(pdProduct.isRecordPassiveStock(packNoteLine.getProduct().getID()));
            calculateDeliveredAmountForPNL(packNote, packNoteLine, plpc);
            checkCOGandSetDelCOGQty(packNoteLine, plpc);
            if (pnlNeedsToBeAdded) {
                addOrChangeExistingPNL(packNote, packNoteLine);
            } else if (!processedDelVars.isEmpty()) {
                // When the line is not added, soil count variations of subtypes 2 and 3 are
                // detached from the packing note.
                for (DeliveryVariations delVar : processedDelVars) {
                    if (delVar.getOrigin() == 1 && (delVar.getSoilCountSubType() == 2
                            || delVar.getSoilCountSubType() == 3)) {
                        delVar.setPackingNote(null);
                    }
                }
            }
        } catch (ProcessCancelledException pce) {
            // Cancellation is passed on so the caller can stop; other errors are reported under
            // the packing note label.
            throw pce;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex, res.getString("Packing_note"));
        }

        return processedDelVars;
    }

    /**
     * Applies the fill-delivered-amount setting: 0 clears only unique pool items and passive stock
     * disposables, 2 always clears, 1, 3 and 4 follow their own rules; other values leave the
     * amount unchanged.
     */
    public void calculateDeliveredAmountForPNL(PackingNote packNote, PackingNoteLine packNoteLine, ProductListPerCustomer plpc) {

        // With order based sorting, merchandise type 2 in the department with code METRIC is never
        // prefilled.
        if (hasOrderBasedSortingModule && packNoteLine.getProduct().getTypeOfMerchandise() == 2
                && "METRIC".equalsIgnoreCase(packNote.getPlantDepartment().getCode())) {
            packNoteLine.setDeliveredAmount(0);
            return;
        }

        // Disposables (type 3) picked from passive stock are never prefilled when picking from
        // stock is forced.
        boolean passiveStockDisposables = packNoteLine.getProduct().getTypeOfMerchandise() == 3 && packNoteLine.getProduct().isRecordPassiveStock() &&
                settingForcePickingFromStock == 1;

        switch (fillDeliveredAmount) {
            case 0:
                if (packNoteLine.getProduct().isUniquePoolItem() || passiveStockDisposables) {
                    packNoteLine.setDeliveredAmount(0);
                }
                break;

            case 1:
                calculateDeliveredAmountWhenFillDeliveredAmountIsOne(packNote, packNoteLine, plpc, passiveStockDisposables);
                break;

            case 2:
                packNoteLine.setDeliveredAmount(0);
                break;

            case 3:
                calculateDeliveredAmountWhenFillDeliveredAmountIsThree(packNoteLine, passiveStockDisposables);
                break;

            case 4:
                calculateDeliveredAmountWhenFillDeliveredAmountIsFour(packNote, packNoteLine, plpc, passiveStockDisposables);
                break;
        }
    }

    private void calculateDeliveredAmountWhenFillDeliveredAmountIsOne(PackingNote packNote, PackingNoteLine packNoteLine,
            ProductListPerCustomer plpc, boolean passiveStockDisposables) {
        // Unique pool items in packs or multi-piece bundles are not prefilled when unique bundles
        // are on; otherwise setting 4 rules apply.
        if (packNoteLine.getProduct().isUniquePoolItem() && hasUniqueBundles && (packNoteLine.getProduct().isPack()
                || packNoteLine.getProduct().getPackingAmount() > 1)) {
            packNoteLine.setDeliveredAmount(0);
        } else {
            calculateDeliveredAmountWhenFillDeliveredAmountIsFour(packNote, packNoteLine, plpc, passiveStockDisposables);
        }
    }

    private void calculateDeliveredAmountWhenFillDeliveredAmountIsThree(PackingNoteLine packNoteLine, boolean passiveStockDisposables) {
        // Pack type 2 gets 0; otherwise the delivered amount equals the amount to be delivered.
        if (packNoteLine.getProduct().getPackType() == 2 || passiveStockDisposables) {
            packNoteLine.setDeliveredAmount(0);
        } else {
            packNoteLine.setDeliveredAmount(packNoteLine.getToBeDeliveredAmount());
        }
    }

    private void calculateDeliveredAmountWhenFillDeliveredAmountIsFour(PackingNote packNote, PackingNoteLine packNoteLine, ProductListPerCustomer plpc,
            boolean passiveStockDisposables) {
        if (packNoteLine.getProduct().isUniquePoolItem()) {
            if (plpc != null) {
                // Unique pool items that are not coded uniquely are prefilled with the amount due
                // when it is positive or the note has origin 3; without a product list the amount
                // stays as it is.
                packNoteLine.setDeliveredAmount(!plpc.isCodeUniquely() && (packNoteLine.getToBeDeliveredAmount() > 0 || packNote.getOrigin() == 3)
                        ? packNoteLine.getToBeDeliveredAmount() : 0);
            }
        } else if (passiveStockDisposables) {
            packNoteLine.setDeliveredAmount(0);
        }
    }

}
