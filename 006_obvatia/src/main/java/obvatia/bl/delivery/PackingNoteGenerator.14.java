package obvatia.bl.delivery;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.customer.PDStandardDeliveryLine;
import obvatia.dal.delivery.PDPackingNoteLine;
import obvatia.dto.delivery.DTOStandardDeliveryLineLoadParameters;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ProxyCallbackProgressListener;
import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class PackingNoteGenerator implements MethodObject {
    protected Logger logger = LogManager.getLogger();

    private PDStandardDeliveryLine pdStandardDeliveryLine;

    private PDProductListPerCustomer pdProductListPerCustomer;

    private PDPackingNoteLine pdPackingNoteLine;

    private boolean createPnlLinePerDelScheme;

    private boolean hasROUTEOPTTCS;

    private boolean isCalledFromDeliveryVarForm;

    private boolean hasPackers;

    private int settingALWAYSCONSIDERDELSTOPCPL;


    private boolean hasSDLTemporaryStop = false;

    public static class HelperDay {
        private Date date;
        private int closeStatus;

        /**
         * Pairs a date with its close status, used by the standard amount calculation.
         */
        HelperDay(Date date, int closeStatus) {
            this.date = date;
            this.closeStatus = closeStatus;
        }

        public Date getDate() {
            return date;
        }

        public int getCloseStatus() {
            return closeStatus;
        }
    }

    /**
     * Set the order qty by searching the delivery variations
     * if none are found, generate quantity 0; otherwise set
     * the qty of the delivery variation in the packing note line.
     * Delete each processed delivery variation from the list
     */
    private ArrayList<DeliveryVariations> addLinesToPackingNote(ProxyCallbackProgressListener pl,
                                                                PackingNote packingNote, PackingNote packingNoteStr,
                                                                ArrayList<StandardDeliveryLine> stdDelLines,
                                                                ArrayList<DeliveryVariations> delVarLines,
                                                                boolean generateZeroLines, ArrayList<HelperDay> helperDates,
                                                                boolean firstDeliveryOfWeek, boolean lastDeliveryOfWeek,
                                                                boolean includeHolidayUsageFactor,
                                                                ProductListPerCustomer plpcCreator,
                                                                long stdDeliveryID, boolean fromExchangeCart) throws ServerArchipelException {

        // Collects every variation consumed in all three steps. The caller receives this list.
        ArrayList<DeliveryVariations> processedDelVars = new ArrayList<DeliveryVariations>();
        PackingNoteLinePerDelScheme pnlds = null;
        boolean statusMovedIn = false;

        HashMap shouldIgnorePLPC = new HashMap();
        HashMap shouldIgnorePLPCforDV = new HashMap();


        // Stop status 3 marks a moved stop. For such a stop, standard amounts are calculated from
        // the original date instead of the delivery date.
        if(packingNote.getStop() != null){
            if(packingNote.getStop().getStatus() == 3){
                statusMovedIn = true;
            }
        }

        // Keys of delivery variations that update the rent quantity with a positive amount. They
        // let later steps add a line even where noDeliveryWithoutRQA would block it.
        Set<String> existsDVPositiveRQA = new HashSet<>();
        boolean delVarLinesAvailable = false;
        // delVarLinesAvailable gates step (2), so a list made only of zero rent-quantity updates
        // never produces lines of its own.
        if (delVarLines != null && !delVarLines.isEmpty()) {
            for (DeliveryVariations dv : delVarLines) {
                // delivery var con amount = 0 non devono essere considerate
                if (!dv.isUpdateRentQty() || dv.getAmount() > 0) {
                    delVarLinesAvailable = true;
                    if (dv.isUpdateRentQty() && dv.getAmount() > 0) {
                        existsDVPositiveRQA.add(buildKeyForSetExistsDVPositiveRQA(dv.getProduct(), dv.getSizeDefinition(), dv.getFinishingMethod()));
                    }
                }
            }
        }


        logger.debug("-addLinesToPackingNote. stdDelLines= {}", stdDelLines);

// (1) ********************************************************************************************
        if (stdDelLines != null) {
            // The list passed in is emptied here. Each pass takes the head line and also removes
            // every later line with the same product, size and finishing method, so each such
            // combination becomes exactly one packing note line.
            while (!stdDelLines.isEmpty()) {
                packingNote.setStandardDeliveryIncluded(1);

                // Prepare 'StandardDeliveryLine'
                StandardDeliveryLine stdDelHistLine = stdDelLines.get(0); // first element
                stdDelLines.remove(0); // delete the first line

                logger.debug("--addLinesToPackingNote.stdDelHistLine.getTemporaryDeliveryStops()= {}", stdDelHistLine.getTemporaryDeliveryStops());

                if (shouldIgnoreSDL(stdDelHistLine, packingNote.getDeliveryDate(), packingNote.getOriginalDate(), statusMovedIn)) {
                    logger.debug("---addLinesToPackingNote.shouldIgnoreSDL= {}", stdDelHistLine);
                    // The value stored is whatever hasSDLTemporaryStop holds after shouldIgnoreSDL
                    // returns, so that call must come first; the map later drives
                    // cleanDVForStoppedSDL, which drops delivery variations for these customer
                    // product lists.
                    shouldIgnorePLPC.put(stdDelHistLine.getProductListPerCustomerID(), hasSDLTemporaryStop);

                    continue;
                } else {
                    // A later line for the same customer product list that is not ignored lifts
                    // the ignore mark, so one active line is enough to keep its delivery
                    // variations. The second shouldIgnoreSDL call repeats the one just made and
                    // can update hasSDLTemporaryStop again.
                    if (shouldIgnorePLPC.containsKey(stdDelHistLine.getProductListPerCustomerID()) && !shouldIgnoreSDL(stdDelHistLine, packingNote.getDeliveryDate(), packingNote.getOriginalDate(), statusMovedIn)) {
                        shouldIgnorePLPC.remove(stdDelHistLine.getProductListPerCustomerID());
                    }
                }

                // se ho già un DV che genera l'inserimento delle'apparecchiature nella bozza
                // cerco di non inserirle a 0 se c'è già a positivo
                String key = buildKeyForSetExistsDVPositiveRQA(stdDelHistLine.getProductListPerDistrPoint().getProduct(), stdDelHistLine.getProductListPerDistrPoint().getSizeDefinition(), stdDelHistLine.getProductListPerDistrPoint().getFinishingMethod());
                // A line is built when a delivery variation with a positive rent quantity already
                // exists for the same product, size and finishing method, or when
                // noDeliveryWithoutRQA allows delivery. Without the first check the item could be
                // added at zero while a positive variation is already going in.
                if (existsDVPositiveRQA.contains(key) || !noDeliveryWithoutRQA(pl, stdDelHistLine.getProductListPerCustomer(), stdDelHistLine.getProductListPerDistrPoint(), packingNote.getDeliveryDate()))  {

                    // Prepare 'PackingNoteLine'
                    PackingNoteLine packNoteLine = new PackingNoteLine();
                    packNoteLine.setDetPlantProductSettings(false);
                    packNoteLine.setProduct(stdDelHistLine.getProductListPerDistrPoint().getProduct());
                    packNoteLine.setSizeDefinition(stdDelHistLine.getProductListPerDistrPoint().getSizeDefinition());
                    packNoteLine.setFinishingMethod(stdDelHistLine.getProductListPerDistrPoint().getFinishingMethod());
                    packNoteLine.setLocation(stdDelHistLine.getProductListPerCustomerID() > 0 ? pdStandardDeliveryLine.getLocationFromSDLForPLPC(stdDelHistLine.getProductListPerCustomerID()) : null);
                    packNoteLine.setRemarkForPackingInstructions(stdDelHistLine.getRemarkForPackingInstructions());
                    packNoteLine = pdPackingNoteLine.getProductPlantSettings(packNoteLine, packingNote.getDistributionPoint().getID());
                    setMaxCartQty(packNoteLine, packingNote, fromExchangeCart);

                    ProductListPerCustomer plpc = stdDelHistLine.getProductListPerCustomer();

                    Date dataDelivery;
                    // se lo stop non è in spostamento data consegna
                    if (!statusMovedIn) {
                        dataDelivery = packingNote.getDeliveryDate();
                    }
                    // se hs spostamento in data allora uso la data di partenza
                    else {
                        dataDelivery = packingNote.getOriginalDate();
                    }

                    // delivery scheme - calcolo std amount utilizzando data partenza
                    boolean delSchemeOk = calculateStdAmounts(packNoteLine, stdDelHistLine, dataDelivery, packingNote.getDistributionPoint().getDepartment(), helperDates, includeHolidayUsageFactor, plpc);
                    // The first line's standard amount seeds the total. Each matching line below
                    // resets the standard amount to 0 before its own calculation and adds its
                    // result, so setStandardAmount(totalAmount) afterwards holds the sum. For
                    // example, 10 and 5 give 15.
                    int totalAmount = packNoteLine.getStandardAmount();

                    int dayNR = ABSDateUtils.getABSDayOfWeek(dataDelivery);
                    createPackingNoteLineDetails(packNoteLine, stdDelHistLine, dayNR);
                    if (hasROUTEOPTTCS) {
                        packNoteLine.addStandardDeliveryLine(stdDelHistLine);
                    }
                    if (plpc.isStraightEvenExchange() && stdDelHistLine.getDeliveryScheme() != null) {
                        createPNLPerDelScheme(packNoteLine, stdDelHistLine);
                    } else {
                        if (createPnlLinePerDelScheme) {
                            if (stdDelHistLine.getDeliveryScheme() == null) {
                                ExceptionHandlerServer.addToLog("PnLinePerDelSchemeNonSee not created because DeliveryScheme is null");
                            } else {
                                createPNLPerDelSchemeNonSee(packNoteLine, stdDelHistLine);
                            }
                        }
                    }


                    // Read all std.lines with same pr.key
                    Iterator<StandardDeliveryLine> it = stdDelLines.iterator();
                    while (it.hasNext()) {
                        StandardDeliveryLine sdl = it.next();

                        // ID Product, ID SizeDef. & ID Finishing Method?
                        if ((sdl.getProductListPerDistrPoint().getProduct().getID() == stdDelHistLine.getProductListPerDistrPoint().getProduct().getID())
                                && (sdl.getProductListPerDistrPoint().getSizeDefinition().getID() == stdDelHistLine.getProductListPerDistrPoint().getSizeDefinition().getID())
                                && (sdl.getProductListPerDistrPoint().getFinishingMethod().getID() == stdDelHistLine.getProductListPerDistrPoint().getFinishingMethod().getID())) {

                            // A matching line that should be ignored adds nothing to the amount,
                            // but it is still removed from the list further down, and it marks the
                            // head line's customer product list for ignoring.
                            if (!shouldIgnoreSDL(sdl, packingNote.getDeliveryDate(), packingNote.getOriginalDate(), statusMovedIn)) {
                                // Check 'Location'
                                if (packNoteLine.getLocation() == null) packNoteLine.setLocation(sdl.getLocation());

                                // Check 'Remark for packing instruction'
                                if (packNoteLine.getRemarkForPackingInstructions() == null) {
                                    packNoteLine.setRemarkForPackingInstructions(sdl.getRemarkForPackingInstructions());
                                }

                                packNoteLine.setStandardAmount(0);

                                // delivery scheme - calcolo std amount utilizzando data partenza
                                boolean delSchemeOk1 = calculateStdAmounts(packNoteLine, sdl, dataDelivery, packingNote.getDistributionPoint().getDepartment(), helperDates, includeHolidayUsageFactor, plpc);
                                // The scheme counts as valid if any line merged into this packing
                                // note line was valid. Zero lines are generated only when it is
                                // valid and generateZeroLines is set.
                                delSchemeOk = delSchemeOk || delSchemeOk1; // delivery scheme è ok se uno dei due è ok
                                totalAmount += packNoteLine.getStandardAmount();

                                // Create the 'PackingNoteLineDetails'
                                createPackingNoteLineDetails(packNoteLine, sdl, dayNR);
                                if (hasROUTEOPTTCS) {
                                    packNoteLine.addStandardDeliveryLine(sdl);
                                }

                                // Here the per-scheme record is created without checking for a
                                // null delivery scheme, unlike the head line above.
                                if (plpc.isStraightEvenExchange()) {
                                    createPNLPerDelScheme(packNoteLine, sdl);
                                } else {
                                    if (createPnlLinePerDelScheme) {
                                        createPNLPerDelSchemeNonSee(packNoteLine, sdl);
                                    }
                                }
                            } else {
                                shouldIgnorePLPC.put(stdDelHistLine.getProductListPerCustomerID(), hasSDLTemporaryStop);
                                logger.debug("----addLinesToPackingNote shouldIgnoreSDL= {}", stdDelHistLine);
                            }

                            // Delete std. line after processing
                            it.remove();
                        }
                    }

                    // Set total amount
                    packNoteLine.setStandardAmount(totalAmount);

                    if (hasPackers && isCalledFromDeliveryVarForm && !isUniqueItemCabinetOrContent(packNoteLine.getProduct())) {
                        packNoteLine.setPutUpType(3);
                    } else {
                        packNoteLine.setPutUpType(pdProductListPerCustomer.getSpecificPutUpTypeByPLPC(plpc, packNoteLine.getProduct().getID()));
                    }

                    // Straight even exchange lines and put-up types 2, 4 and 5 go to
                    // packingNoteStr. Everything else goes to packingNote. Step (2) makes the same
                    // choice with the test inverted and guards against a null plpc.
                    PackingNote pn = !plpc.isStraightEvenExchange() && packNoteLine.getPutUpType() != 2 && packNoteLine.getPutUpType() != 4 && packNoteLine.getPutUpType() != 5 ? packingNote : packingNoteStr;

                    // Delivery variations for stopped lines are dropped before addLineToPackNote
                    // consumes them, so a stopped product cannot reappear through a variation.
                    delVarLines = cleanDVForStoppedSDL(shouldIgnorePLPC, delVarLines, packingNote, stdDeliveryID);

                    // The rent quantity is read before the line is added so that
                    // checkAndProcessStandReductionForPNL can compare the value from before the
                    // addition with the value after it.
                    int previousRQA = getRQA(packNoteLine, pn);

                    ArrayList<DeliveryVariations> currProcessedDelVars =
                            addLineToPackNote(pl, pn, packNoteLine, delVarLines, (delSchemeOk && generateZeroLines),
                                    stdDelHistLine.getProductListPerDistrPoint().getRentalQuantity(), firstDeliveryOfWeek, lastDeliveryOfWeek, plpc, false);
                    checkAndProcessStandReductionForPNL(pl, packNoteLine, pn, previousRQA);
                    // aggiungo i delivery variation processati all'elenco generale dei delivery variation processati
                    if (currProcessedDelVars != null && !currProcessedDelVars.isEmpty()) {
                        processedDelVars.addAll(currProcessedDelVars);
                        logger.debug("------addLinesToPackingNote processedDelVars= {}", processedDelVars);
                        for (DeliveryVariations dv : currProcessedDelVars) {
                            // Only variations with origin 3 whose reason code is missing or whose
                            // inventory trigger is not 11 get a per-scheme record. The record
                            // starts with delivered and to-be-delivered both equal to the
                            // variation amount, and with insert flag 'I'.
                            if (dv.getOrigin() == 3 && ((dv.getReasonCode() != null && dv.getReasonCode().getInventoryTrigger() != 11) || dv.getReasonCode() == null)) {
                                if (dv.getDeliveryScheme() != null) {
                                    pnlds = new PackingNoteLinePerDelScheme();
                                    pnlds.setPackingNoteLine(packNoteLine);
                                    pnlds.setDeliveryScheme(dv.getDeliveryScheme());
                                    pnlds.setStartDate(dv.getDeliveryDate());
                                    pnlds.setDeliveredQty(dv.getAmount());
                                    pnlds.setToBeDeliveredQty(dv.getAmount());
                                    pnlds.setDbFlag('I');
                                    logger.debug("---.addLinesToPackingNote dv= {}", dv);
                                    packNoteLine.addPackingNoteLinePerDeliveryScheme(pnlds);
                                }
                            }
                        }
                    }

                    // PASS PREPRECEDING COGS
                    checkCOGandSetDelCOGQty(packNoteLine, plpc);
                }
            } // WHILE end
        } // IF stdDelLines != null

// (2) ********************************************************************************************

        //se sono state fatte delle variazioni.
        if (((delVarLines != null) && (!delVarLines.isEmpty())) && delVarLinesAvailable) {
            DeliveryVariations delVarLine = null;
            PackingNoteLine packNoteLine = null;
            ProductListPerCustomer plpc = null;

            // When setting 1 is active, standard lines are reloaded for the date, customer and
            // processing business unit, so stopped product lists are found even when none were
            // passed in and step (1) did not see them.
            if (settingALWAYSCONSIDERDELSTOPCPL == 1) {
                DTOStandardDeliveryLineLoadParameters sdlLoadDTO = new DTOStandardDeliveryLineLoadParameters();
                sdlLoadDTO.setId(stdDeliveryID);
                sdlLoadDTO.setDate(packingNote.getDeliveryDate());
                sdlLoadDTO.setCustID(packingNote.getCustomer().getID());
                sdlLoadDTO.setOnlyForProcBU(true);
                sdlLoadDTO.setProcessingBusinessUnitID(packingNote.getProcessBU().getID());
                sdlLoadDTO.setProcessingPlantID(packingNote.getProcessBU().getPlant().getID());
                sdlLoadDTO.setCalledFromDelVarDlg(isCalledFromDeliveryVarForm);
                ArrayList<StandardDeliveryLine> stdDelLinesForStoppedDV = pdStandardDeliveryLine.loadAll(sdlLoadDTO);

                if (stdDelLinesForStoppedDV != null && !stdDelLinesForStoppedDV.isEmpty()) {
                    for (StandardDeliveryLine stdDelHistLineStoppedDV : stdDelLinesForStoppedDV) {
                        if (shouldIgnoreSDL(stdDelHistLineStoppedDV, packingNote.getDeliveryDate(), packingNote.getOriginalDate(), statusMovedIn)) {
                            logger.debug("--- deliveryVar only.  addLinesToPackingNote.shouldIgnoreSDL={}", stdDelHistLineStoppedDV);
                            shouldIgnorePLPCforDV.put(stdDelHistLineStoppedDV.getProductListPerCustomerID(), hasSDLTemporaryStop);
                        } else {
                            if (shouldIgnorePLPCforDV.containsKey(stdDelHistLineStoppedDV.getProductListPerCustomerID()) && !shouldIgnoreSDL(stdDelHistLineStoppedDV, packingNote.getDeliveryDate(), packingNote.getOriginalDate(), statusMovedIn)) {
                                shouldIgnorePLPCforDV.remove(stdDelHistLineStoppedDV.getProductListPerCustomerID());
                            }
                        }
                    }
                }

                delVarLines = cleanDVForStoppedSDL(shouldIgnorePLPCforDV, delVarLines, packingNote, stdDeliveryID);
            }

            logger.debug("-.addLinesToPackingNote.delVarLines= {}", delVarLines);

            // Each pass must shrink delVarLines, either by the explicit remove below or through
            // addLineToPackNote and cleanDVForStoppedSDL consuming entries. Otherwise this loop
            // never ends.
            while (!delVarLines.isEmpty()) {
                delVarLine = delVarLines.get(0);

                plpc = pdProductListPerCustomer.getPLPCForPNGeneration(packingNote.getDeliveryDate(), packingNote.getDistributionPoint().getDepartment().getCustomer().getID(), delVarLine.getProduct().getID(), delVarLine.getSizeDefinition().getID(), delVarLine.getFinishingMethod().getID());
                logger.debug("-.addLinesToPackingNote.plpc= {}", plpc);

                ProductListPerDistributionPoint plpd = new ProductListPerDistributionPoint();
                plpd.setDistributionPoint(delVarLine.getDistributionPoint());
                plpd.setProduct(delVarLine.getProduct());
                plpd.setSizeDefinition(delVarLine.getSizeDefinition());
                plpd.setFinishingMethod(delVarLine.getFinishingMethod());

                String key = buildKeyForSetExistsDVPositiveRQA(delVarLine.getProduct(), delVarLine.getSizeDefinition(), delVarLine.getFinishingMethod());

                // controllo anche se esiste un delivery variation con rental qty positiva
                // se non c'è procedo con il controllo normale
                if ((delVarLine.getProductConversionCPL() == null) && (!existsDVPositiveRQA.contains(key))) {
                    if (noDeliveryWithoutRQA(pl, plpc, plpd, packingNote.getDeliveryDate()))  {
                        delVarLines.remove(delVarLine);
                        continue;
                    }
                }

                // Prepare 'PackingNoteLine'
                packNoteLine = new PackingNoteLine();
                packNoteLine.setDetPlantProductSettings(false);
                packNoteLine.setProduct(delVarLine.getProduct());
                packNoteLine.setSizeDefinition(delVarLine.getSizeDefinition());
                packNoteLine.setFinishingMethod(delVarLine.getFinishingMethod());
                // prendo location da sdl
                packNoteLine.setLocation(plpc != null && plpc.getID() > 0 ? pdStandardDeliveryLine.getLocationFromSDLForPLPC(plpc.getID()) : null);
                packNoteLine.setRemarkForPackingInstructions(null);

                // Variation origin 12 gives the packing note line origin 16.
                if (delVarLine.getOrigin() == 12) {
                    packNoteLine.setOrigin(16);
                }

                packNoteLine = pdPackingNoteLine.getProductPlantSettings(packNoteLine, packingNote.getDistributionPoint().getID());
                setMaxCartQty(packNoteLine, packingNote, fromExchangeCart);

                // Lines driven only by variations have no standard or delivered amount. The
                // quantity comes entirely from the variations.
                packNoteLine.setStandardAmount(0);
                packNoteLine.setDeliveredAmount(0);
                packNoteLine.setReasonCode(delVarLine.getReasonCode());

                if (hasPackers && isCalledFromDeliveryVarForm && !isUniqueItemCabinetOrContent(packNoteLine.getProduct())) {
                    packNoteLine.setPutUpType(3);
                } else {
                    packNoteLine.setPutUpType(pdProductListPerCustomer.getSpecificPutUpTypeByPLPC(plpc, packNoteLine.getProduct().getID()));
                }

                PackingNote pn = (plpc != null && plpc.isStraightEvenExchange()) || packNoteLine.getPutUpType() == 2 || packNoteLine.getPutUpType() == 4 || packNoteLine.getPutUpType() == 5 ? packingNoteStr : packingNote;

                delVarLines = cleanDVForStoppedSDL(shouldIgnorePLPCforDV, delVarLines, packingNote, stdDeliveryID);

                int previousRQA = getRQA(packNoteLine, pn);

                ArrayList<DeliveryVariations> currProcessedDelVars =
                        addLineToPackNote(pl, pn,
                                packNoteLine, delVarLines, generateZeroLines,
                                getAllRentalQtyFromAllPLPDForPLPC(plpc),
                                firstDeliveryOfWeek, lastDeliveryOfWeek, plpc, true);

                checkAndProcessStandReductionForPNL(pl, packNoteLine, pn, previousRQA);

                // aggiungo i delivery variation processati all'elenco generale dei delivery variation processati
                if (currProcessedDelVars != null && !currProcessedDelVars.isEmpty()) {
                    processedDelVars.addAll(currProcessedDelVars);
                    logger.debug("--.addLinesToPackingNoteprocessedDelVars= {}", processedDelVars);

                    for (DeliveryVariations dv : currProcessedDelVars) {
                        if (dv.getOrigin() == 3 && ((dv.getReasonCode() != null && dv.getReasonCode().getInventoryTrigger() != 11) || dv.getReasonCode() == null)) {
                            if (dv.getDeliveryScheme() != null) {
                                pnlds = new PackingNoteLinePerDelScheme();
                                pnlds.setPackingNoteLine(packNoteLine);
                                pnlds.setDeliveryScheme(dv.getDeliveryScheme());
                                pnlds.setStartDate(dv.getDeliveryDate());
                                pnlds.setDeliveredQty(dv.getAmount());
                                pnlds.setToBeDeliveredQty(dv.getAmount());
                                pnlds.setDbFlag('I');
                                logger.debug("---.addLinesToPackingNote dv= {}", dv);
                                packNoteLine.addPackingNoteLinePerDeliveryScheme(pnlds);
                            }
                        }
                    }
                }
            } // WHILE end
        }

        // PASS on the new PLPD
        if (plpcCreator != null) {
            PackingNoteLine packNoteLine = null;
            ProductListPerDistributionPoint plpd = new ProductListPerDistributionPoint();
            plpd.setDistributionPoint(packingNote.getDistributionPoint());
            plpd.setProduct(plpcCreator.getProduct());
            plpd.setSizeDefinition(plpcCreator.getSizeDefinition());
            plpd.setFinishingMethod(plpcCreator.getFinishingMethod());

            String key = buildKeyForSetExistsDVPositiveRQA(plpcCreator.getProduct(), plpcCreator.getSizeDefinition(), plpcCreator.getFinishingMethod());
            if (!existsDVPositiveRQA.contains(key) && !noDeliveryWithoutRQA(pl, plpcCreator, plpd, packingNote.getDeliveryDate()))  {

                // Prepare 'PackingNoteLine'
                packNoteLine = new PackingNoteLine();
                packNoteLine.setDetPlantProductSettings(false);
                packNoteLine.setProduct(plpcCreator.getProduct());
                packNoteLine.setSizeDefinition(plpcCreator.getSizeDefinition());
                packNoteLine.setFinishingMethod(plpcCreator.getFinishingMethod());
                packNoteLine.setLocation(null);
                packNoteLine.setRemarkForPackingInstructions(null);

                packNoteLine = pdPackingNoteLine.getProductPlantSettings(packNoteLine, packingNote.getDistributionPoint().getID());
                setMaxCartQty(packNoteLine, packingNote, fromExchangeCart);

                packNoteLine.setStandardAmount(0);
                packNoteLine.setDeliveredAmount(0);

                if (hasPackers && isCalledFromDeliveryVarForm && !isUniqueItemCabinetOrContent(packNoteLine.getProduct())) {
                    packNoteLine.setPutUpType(3);
                } else {
                    packNoteLine.setPutUpType(pdProductListPerCustomer.getSpecificPutUpTypeByPLPC(plpcCreator, packNoteLine.getProduct().getID()));
                }

                PackingNote pn = !plpcCreator.isStraightEvenExchange() && packNoteLine.getPutUpType() != 2 && packNoteLine.getPutUpType() != 4 && packNoteLine.getPutUpType() != 5 ? packingNote : packingNoteStr;

                //devo eliminare da delVarLines quelli a stop
                delVarLines = cleanDVForStoppedSDL(shouldIgnorePLPCforDV, delVarLines, packingNote, stdDeliveryID);

                int previousRQA = getRQA(packNoteLine, pn);
                ArrayList currProcessedDelVars =
                        addLineToPackNote(pl, pn,
                                packNoteLine, delVarLines, generateZeroLines,
                                getAllRentalQtyFromAllPLPDForPLPC(plpcCreator),
                                firstDeliveryOfWeek, lastDeliveryOfWeek, plpcCreator, true);
                checkAndProcessStandReductionForPNL(pl, packNoteLine, pn, previousRQA);
                if (currProcessedDelVars != null && !currProcessedDelVars.isEmpty()) {
                    processedDelVars.addAll(currProcessedDelVars);
                }
            }
        }
        logger.debug("----.addLinesToPackingNote processedDelVars= {}", processedDelVars);

        return processedDelVars;
    }

}
