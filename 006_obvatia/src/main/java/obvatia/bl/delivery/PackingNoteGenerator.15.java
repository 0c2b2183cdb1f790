package obvatia.bl.delivery;

import obvatia.bl.MethodObject;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.billing.PDStop;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.customer.PDProductListPerDistributionPoint;
import obvatia.dal.customer.PDStandardDeliveryLine;
import obvatia.dal.product.PDSizeDefinition;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ProxyCallbackProgressListener;
import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class PackingNoteGenerator implements MethodObject {

    protected Logger logger = LogManager.getLogger();
    
    private ABSResourceBundle res;
    
    private DeliveryService deliveryService;
    private PDStandardDeliveryLine pdStandardDeliveryLine;
    private PDProductListPerCustomer pdProductListPerCustomer;
    private PDProductListPerDistributionPoint pdProductListPerDistributionPoint;
    private PDStop pdStop;
    private PDSizeDefinition pdSizeDefinition;
    private boolean isAllowDelvarWithoutRQA = true;
    private int settingALWAYSCONSIDERDELSTOPCPL;
    private boolean hasSDLTemporaryStop = false;

    private PnLinePerDelSchemeNonSee createPNLPerDelSchemeNonSee(PackingNoteLine packNoteLine, StandardDeliveryLine sdl) {
        PnLinePerDelSchemeNonSee pnldsNonSee = new PnLinePerDelSchemeNonSee();

        pnldsNonSee.setPackingNoteLine(packNoteLine);
        pnldsNonSee.setDeliveryScheme(sdl.getDeliveryScheme());
        pnldsNonSee.setStartDate(sdl.getDateActive());
        pnldsNonSee.setDeliveredQty(packNoteLine.getStandardAmount());
        pnldsNonSee.setToBeDeliveredQty(packNoteLine.getStandardAmount());
        pnldsNonSee.setDbFlag('I');
        packNoteLine.addPnLinePerDelSchemeNonSee(pnldsNonSee);
        return pnldsNonSee;
    }

    private PackingNoteLinePerDelScheme createPNLPerDelScheme(PackingNoteLine packNoteLine, StandardDeliveryLine sdl) {
        PackingNoteLinePerDelScheme pnlds = new PackingNoteLinePerDelScheme();

        pnlds.setPackingNoteLine(packNoteLine);
        pnlds.setDeliveryScheme(sdl.getDeliveryScheme());
        pnlds.setStartDate(sdl.getDateActive());
        pnlds.setDeliveredQty(packNoteLine.getStandardAmount());
        pnlds.setToBeDeliveredQty(packNoteLine.getStandardAmount());
        pnlds.setDbFlag('I');
        packNoteLine.addPackingNoteLinePerDeliveryScheme(pnlds);
        return pnlds;
    }

    protected String buildKeyForSetExistsDVPositiveRQA(Product product, SizeDefinition sizeDefinition, FinishingMethod finishingMethod) {
        return product.getID() + "," + sizeDefinition.getID() + "," + finishingMethod.getID();
    }
    
    /**
     * When the ALWAYSCONSIDERDELSTOPCPL setting is active, removes the delivery variation lines
     * (except those for cabinet content) whose product list per customer has a temporary stop
     * (unless the packing note has a manual stop) or whose standard delivery line is not active.
     * @param shouldIgnorePLPC
     * @param delVarLines
     * @param packingNote
     * @param stdDeliveryID
     * @return 
     */
    private ArrayList cleanDVForStoppedSDL(HashMap shouldIgnorePLPC, ArrayList<DeliveryVariations> delVarLines, PackingNote packingNote, long stdDeliveryID) {
        // Null or empty input skips all filtering and is returned as is; a non-empty list is
        // filtered in place and the same list object is returned.
        if (delVarLines != null && !delVarLines.isEmpty()) {

            if (settingALWAYSCONSIDERDELSTOPCPL == 1) {
                try {
                    ArrayList<ProductListPerCustomer> plpcList = new ArrayList<ProductListPerCustomer>();
                    ProductListPerCustomer plpc = null;
                    Stop packingNoteStop = packingNote.getStop();
                    boolean existsManualRouteStop = false;
                    if (packingNoteStop != null && packingNoteStop.getRouteStop() != null && packingNote.getRouteControl() != null) {
                        existsManualRouteStop = pdStop.existsManualStopForRouteStop(packingNoteStop.getRouteStop().getID(), packingNote.getRouteControl().getID());
                    }

                    // The packing note counts as manually stopped only when its stop has status 0
                    // or 3 and either has no route stop or a manual stop exists for that route
                    // stop and route control. In that case temporary stops on the standard
                    // delivery lines are not applied.
                    boolean hasPackingNoteManualStop = packingNoteStop != null && (packingNoteStop.getRouteStop() == null|| existsManualRouteStop) && (packingNoteStop.getStatus() == 0 || packingNoteStop.getStatus() == 3);
                    Iterator itDVStop = delVarLines.iterator();
                    while (itDVStop.hasNext()) {
                        DeliveryVariations dv = (DeliveryVariations) itDVStop.next();
                        // plpcList caches customer product lists across iterations so lines with
                        // the same product, size and finishing method do not each trigger a
                        // database lookup.
                        plpc = retrievePLPC(packingNote, plpcList, dv);
                        logger.debug("-----.addLinesToPackingNote settingALWAYSCONSIDERDELSTOPCPL= {}" , settingALWAYSCONSIDERDELSTOPCPL);
                        boolean ignorePLPC = false;
                        if(!hasPackingNoteManualStop){
                           // A line without a customer product list is looked up under -1L; with
                           // no entry there, the line is not ignored.
                           Boolean existsSDLTemporaryStop = (Boolean) shouldIgnorePLPC.get(plpc != null ? plpc.getID() : -1L);
                           ignorePLPC = existsSDLTemporaryStop != null && existsSDLTemporaryStop.booleanValue();
                        }
                           
                        // Cabinet content lines are always kept. The activity check on the
                        // standard delivery line runs only when the temporary stop flag alone does
                        // not already remove the line.
                        if( !isDVForCabinetContent(dv) &&
                            (ignorePLPC ||
                            pdStandardDeliveryLine.isSDLOnlyNotActive(stdDeliveryID, dv, packingNote.getOriginalDate()))){
                            logger.debug("------.addLinesToPackingNote remove dv= {}",dv);
                            // Removal goes through the iterator because removing from the list
                            // directly while iterating would throw a
                            // ConcurrentModificationException.
                            itDVStop.remove();
                        }
                    }
                } catch (ServerArchipelException sae) {
                    ExceptionHandlerServer.addToLogOnly(sae.getMessage());
                }
            }
            return delVarLines;
        } else {
            return delVarLines;
        }
    }

    private ProductListPerCustomer retrievePLPC(PackingNote packingNote, ArrayList<ProductListPerCustomer> plpcList, DeliveryVariations dv) throws ServerArchipelException {
        ProductListPerCustomer plpc = null;
        long sizeStarID = pdSizeDefinition.getSizeStarID();
        for (ProductListPerCustomer plpcIter : plpcList) {
            // A cached customer product list with the size-star size definition matches any size
            // of the variation; product and finishing method must match exactly.
            if (plpcIter.getProduct().getID() == dv.getProduct().getID() && (plpcIter.getSizeDefinition().getID() == dv.getSizeDefinition().getID() || plpcIter.getSizeDefinition().getID() == sizeStarID) && plpcIter.getFinishingMethod().getID() == dv.getFinishingMethod().getID()) {
                plpc = plpcIter;
                break;
            }
        }
        if (plpc == null) {
            // The database lookup uses the variation's exact size. Only a non-null result is
            // cached, so a miss is queried again for the next matching variation.
            plpc = pdProductListPerCustomer.getPLPCForPNGeneration(packingNote.getDeliveryDate(), packingNote.getDistributionPoint().getDepartment().getCustomer().getID(), dv.getProduct().getID(), dv.getSizeDefinition().getID(), dv.getFinishingMethod().getID());
            if (plpc != null) {
                plpcList.add(plpc);
            }
        }
        return plpc;
    }

    /**
     * When a PLPC exists but does not relates with specific PLPD will suposse
     * that the rental amount is 0.
     *
     * @param plpc
     * @return
     * @throws ServerArchipelException
     */
    public int getAllRentalQtyFromAllPLPDForPLPC(ProductListPerCustomer plpc) throws ServerArchipelException {
        ArrayList<ProductListPerDistributionPoint> plpds = null;
        // Any missing product, size or finishing method skips the lookup and yields 0, the same as
        // having no distribution point lists.
        if (plpc != null && plpc.getProduct() != null && plpc.getSizeDefinition() != null && plpc.getFinishingMethod() != null) {
            plpds = pdProductListPerDistributionPoint.getAllPLPDP(plpc.getCustomerID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID());
        }
        if (plpds != null) {
            // Sums the rental quantity over all the customer's distribution point lists, for
            // example 4 + 0 + 6 gives 10.
            return plpds.stream().mapToInt( plpdp -> plpdp.getRentalQuantity()).sum();
        } else {
            return 0;
        }
    }

    private boolean shouldIgnoreSDL(StandardDeliveryLine stdDelHistLine, Date deliveryDate, Date originalDeliveryDate, boolean stopMovedIn) {
        // The flag is reset on every call and set only when a year-week, week or date stop
        // matches. Callers must read it right after this call, before the next one overwrites it.
        hasSDLTemporaryStop = false;
        // a temporary stop on the line ignores it; otherwise the delivery scheme
        // must deliver on that day and be active.
        if (stdDelHistLine.hasYearWeekStop(deliveryDate) || stdDelHistLine.hasWeekStop(deliveryDate) || stdDelHistLine.hasDateStop(deliveryDate)) {
            hasSDLTemporaryStop = true;
            return true;
        } else if (stdDelHistLine.getDeliveryScheme() != null) {
            // When the stop was moved in, the scheme is checked against the original delivery
            // date's weekday, not the moved date.
            if (!isSDLDelivered(stdDelHistLine.getAllAmounts(), ABSDateUtils.getABSDayOfWeek(stopMovedIn ? originalDeliveryDate : deliveryDate))) {
                return true;
            }

            if (!getBean(DeliverySchemeProcedures.class).isDeliverySchemeActive(stdDelHistLine.getDeliveryScheme(), stopMovedIn ? originalDeliveryDate : deliveryDate)) {
                return true;
            }
        }
        return false;
    }

    public boolean noDeliveryWithoutRQA(ProxyCallbackProgressListener proxyPL, ProductListPerCustomer plpc, ProductListPerDistributionPoint plpd, Date deliveryDate) throws ServerArchipelException {
        // The check applies only when delivery variations without a rental quantity are disallowed
        // and both lists are given; otherwise delivery is never blocked.
        if (!isAllowDelvarWithoutRQA && plpc != null && plpd != null) {
            if (plpc.shouldBeCheckedForAllowDelVarWithoutRQA() && deliveryService.checkRentAmount(plpd, deliveryDate)) {
                // This sets the error on the progress listener for the caller to report. The
                // method itself returns true rather than throwing.
                proxyPL.setErrorMessage(res.getString("msgErrDVWithoutRQA") + " " + res.getString("msgProductCode") + " " + plpd.getProduct().getCode()
                        + ", " + res.getString("msgSizeCode") + " " + plpd.getSizeDefinition().getCode() + ", " + res.getString("msgFinMethod") + " " + plpd.getFinishingMethod().getCode());
                return true;
            } else {
                return false;
            }

        } else {
            return false;
        }
    }

    private ArrayList<DeliveryVariations> addLineToPackNote(ProxyCallbackProgressListener pl, PackingNote packNote, PackingNoteLine packNoteLine, ArrayList delVarLines, boolean generateZeroLines, int rentalAmount, boolean firstDeliveryOfWeek, boolean lastDeliveryOfWeek, ProductListPerCustomer plpc, boolean fromDelivVariations) throws ServerArchipelException {
        // Passing null as the last argument selects the overload's default for that parameter.
        return addLineToPackNote(pl, packNote, packNoteLine, delVarLines, generateZeroLines, rentalAmount, firstDeliveryOfWeek, lastDeliveryOfWeek, plpc, fromDelivVariations, null);
    }
}
