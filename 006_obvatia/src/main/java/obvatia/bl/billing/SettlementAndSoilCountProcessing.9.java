package obvatia.bl.billing;

import obvatia.bl.ABSModules;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.DeliveryVariations;
import obvatia.bl.delivery.PackingNoteGenerator;
import obvatia.bl.delivery.Route;
import obvatia.bl.ors.CleanRoomBatchForSoilProcessing;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.billing.PDRouteControl;
import obvatia.dal.billing.PDSoilHistory;
import obvatia.dal.billing.PDSoilTicket;
import obvatia.dal.billing.PDStop;
import obvatia.dal.customer.PDCustomerActivities;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.delivery.PDDeliveryVariations;
import obvatia.dal.delivery.PDRouteStop;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.spring.IABSInjectable;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class SettlementAndSoilCountProcessing implements MethodObject, IABSInjectable {
    private PDRouteControl pdRouteControl;
    private PDSoilTicket pdSoilTicket;
    private PDSoilHistory pdSoilHistory;
    private PDDeliveryVariations pdDeliveryVariations;
    private PDStop pdStop;
    private PDRouteStop pdRouteStop;
    private PDProductListPerCustomer pdProductListPerCustomer;
    private PDCustomerActivities pdCustomerActivities;
    private CleanRoomBatchForSoilProcessing cleanRoomBatchForSoilProcessing;

    private void processSoilCountCleanRoomBatch(SoilHeader soilHeader, SoilLine soilLine, long customerID,
                                                CleanRoomBachCountContentDTO dto) throws ServerArchipelException {
        // Only soil counts take part in clean room batches; a ticket header returns at once.
        if (!(soilHeader instanceof SoilCount soilCount)) {
            return;
        }
        SoilCountLine scl = (SoilCountLine) soilLine;
        // A batch ID of zero or less, or a line without a product list entry, means there is no
        // batch to book.
        if (dto.getCleanroomBatchID() > 0 && scl.getPlpc() != null) {
            cleanRoomBatchForSoilProcessing.processingForCleanroomBatch(soilCount, scl, customerID, dto);
        }
    }
    private Date getDrivingDateForWritingDV(SoilHeader soilHeader) throws ServerArchipelException {
        // A soil count uses today's date; a soil ticket uses the driving date of its route
        // control.
        Date date = Date.valueOf(LocalDate.now());
        if (soilHeader instanceof SoilTicket) {
            SoilTicket st = (SoilTicket) soilHeader;
            RouteControl routeControl = st.getRouteControl();
            // Get driving date from the route control for DV
            date = pdRouteControl.getDrivingDate(routeControl.getID());
        }
        return date;
    }
    private void createNewRouteControlWhenProcessingSoil(Date date, Plant plant, Route route,
                                                         int settingRouteControl) throws ServerArchipelException {
        // Only settings 3 and 4 create a route control, and only when none exists yet for that
        // route and date.
        if (settingRouteControl == 3 || settingRouteControl == 4) {
            RouteControl rc = pdRouteControl.getRouteControlForRouteAndDate(route.getID(), date);
            if (rc == null) {
                PackingNoteGenerator packingNoteGenerator = Main.getBean(PackingNoteGenerator.class);
                packingNoteGenerator.createNewRouteControl(route, date, plant, 1, true);
            }
        }
    }
    private DataForProcessSoilDTO getDataInfoForProcessSoilDTO(SoilHeader soilHeader) throws ServerArchipelException {
        if (soilHeader instanceof SoilTicket) {
            return this.getDataInfoForProcessSoilDTOForSoilTicket((SoilTicket) soilHeader);
        }
        if (soilHeader instanceof SoilCount) {
            return this.getDataInfoForProcessSoilDTOForSoilCount((SoilCount) soilHeader);
        }
        // A header that is neither ticket nor count gets all fields set to -1.
        return new DataForProcessSoilDTO(-1, -1, -1, -1);

    }
    protected void writeUpdateSoilHistory(SoilHeader soilHeader, SoilLine soilLine, long customerID, long dipID,
                                          int qtySoil, int qtyAbused, int qtyHeavySoil, int qtyCleanReturn, int qtyLoss) throws Exception {
        SoilHistory sh = new SoilHistory();
        Date receivingDate = null;
        if (soilHeader instanceof SoilTicket) {
            receivingDate = ((SoilTicket) soilHeader).getInvoiceDate();
        }

        if (soilHeader instanceof SoilCount) {
            receivingDate = soilHeader.getCountDate();
        }
        // Day, week and year come from the same date, so a ticket is booked on its invoice date
        // and a count on its count date. Any other header leaves the date null.
        int dayNumber = ABSDateUtils.getABSDayOfWeek(receivingDate);
        int weekNumber = ABSDateUtils.getWeekNumber(receivingDate);
        int yearNumber = ABSDateUtils.getYearNumberOfWeek(receivingDate);

        sh.setCustomerLink(new CustomerLink(customerID));
        sh.setDistributionPoint(new DistributionPoint(dipID));
        sh.setProductLink(new ProductLink(soilLine.getProduct().getID()));
        sh.setSizeDefinitionLink(new SizeDefinitionLink(soilLine.getSizeDefinition().getID()));
        sh.setProcessBusinessUnit(new BusinessUnit(soilHeader.getProcessBusinessUnit().getID()));
        sh.setReceivingDate(receivingDate);
        sh.setYear(yearNumber);
        sh.setWeek(weekNumber);
        sh.setDayNumber(dayNumber);
        sh.setInvoiceHeader(null);
        if (soilHeader instanceof SoilCount) {
            if (((SoilCount) soilHeader).getBagTag() != null) {
                sh.setBagTag(((SoilCount) soilHeader).getBagTag());
            }
        }
        // Zero or a negative ID means no invoice business unit is set for this customer and
        // product, so the process business unit is used for invoicing as well.
        long invoiceBusinessUnitID = pdCustomerActivities.getInvoiceBUForCustProduct(sh.getCustomerLink().getID(),
                sh.getProductLink().getID(), sh.getProcessBusinessUnit().getID());
        if (invoiceBusinessUnitID > 0) {
            sh.setInvoiceBusinessUnit(new BusinessUnit(invoiceBusinessUnitID));
        } else {
            sh.setInvoiceBusinessUnit(sh.getProcessBusinessUnit());
        }
        SoilHistory soilHistoryOLD = null;
        // The lookup key is everything set on sh so far (customer, point, product, size, units,
        // date, week and day), so those setters must run before this call.
        soilHistoryOLD = pdSoilHistory.getUnique(sh, true);

        // An ID of -1 from getUnique means no row matches the key built above, so the new
        // quantities are taken as they are; otherwise they are added to the stored totals, e.g. 3
        // soil stored plus 2 now gives 5.
        if (soilHistoryOLD.getID() == -1) {
            sh.setQuantitySoil(qtySoil);
            sh.setQuantityAbused(qtyAbused);
            sh.setQuantityHeavySoil(qtyHeavySoil);
            sh.setQuantityCleanReturn(qtyCleanReturn);
            sh.setQuantityLoss(qtyLoss);
        } else {
            sh.setID(soilHistoryOLD.getID());
            sh.setQuantityAbused(soilHistoryOLD.getQuantityAbused() + qtyAbused);
            sh.setQuantitySoil(soilHistoryOLD.getQuantitySoil() + qtySoil);
            sh.setQuantityHeavySoil(soilHistoryOLD.getQuantityHeavySoil() + qtyHeavySoil);
            sh.setQuantityCleanReturn(soilHistoryOLD.getQuantityCleanReturn() + qtyCleanReturn);
            sh.setQuantityLoss(soilHistoryOLD.getQuantityLoss() + qtyLoss);
        }
        try {
            // New soilhistory
            if (soilHistoryOLD.getID() == -1)
                pdSoilHistory.create(sh, false);
                // Already exists; update qty
            else
                pdSoilHistory.store(sh);
        } // A new soilhistory that already exists is stored instead
        catch (UniqueConstrainedException ex) {
            // A create that hits the unique constraint means another writer inserted the same key
            // after the lookup; storing sh then overwrites that row with only this call's
            // quantities rather than adding to it.
            if (soilHistoryOLD.getID() == -1)
                pdSoilHistory.store(sh);
        }
    }
    /**
     * Writes one delivery variation per nonzero quantity type of a soil count line, dated by the
     * bag tag's planned delivery date when there is a bag tag.
     */
    protected void writeDeliveryVariationsSoilCountBagTag(SoilHeader soilHeader, SoilLine soilLine, int qtySoil, int qtyHeavySoil, int qtyCleanReturn, ABSResourceBundle res) throws Exception {

        String errorMessage = res.getString("msgCompleteSoilTicket_13");
        try {
            // A line without delayed even exchange writes no variations at all.
            if (soilLine.getDelayedEvenExchange() == 0)
                return;
            DeliveryVariations dvSoilCount = new DeliveryVariations();
            // The header is cast to SoilCount here, so a SoilTicket header throws a
            // ClassCastException, which is logged and rethrown.
            dvSoilCount.setDistributionPoint(new DistributionPoint(((SoilCount) soilHeader).getDistributionPoint().getID()));
            dvSoilCount.setProduct(new Product(soilLine.getProduct().getID()));
            dvSoilCount.setSizeDefinition(new SizeDefinition(soilLine.getSizeDefinition().getID()));
            dvSoilCount.setFinishingMethod(new FinishingMethod(soilLine.getFinishingMethod().getID()));
            dvSoilCount.setOrigin(1);
            dvSoilCount.setFixedAmount(false);
            dvSoilCount.setProcessed(false);
            dvSoilCount.setPackingNote(null);
            dvSoilCount.setCauseNote(null);
            dvSoilCount.setUpdateRentQty(false);
            dvSoilCount.setAdjustmentReason(null);
            dvSoilCount.setReference(null);
            dvSoilCount.setSoilCountDate(soilHeader.getCountDate());
            if (((SoilCount) soilHeader).getBagTag() != null) {
                dvSoilCount.setDeliveryDate(((SoilCount) soilHeader).getBagTag().getPlannedDeliveryDate());
            }

            if (qtySoil > 0) {
                dvSoilCount.setAmount(qtySoil);
                dvSoilCount.setSoilCountSubType(1);
                pdDeliveryVariations.createOrStoreDV(dvSoilCount, false);
                // The same object is reused for the next quantity type, so its ID is reset to -1
                // so the next write does not act on the row just written.
                dvSoilCount.setID(-1);
            } else if (qtySoil < 0 && qtySoil > -999) {
                dvSoilCount.setAmount(qtySoil);
                dvSoilCount.setSoilCountSubType(1);
                pdDeliveryVariations.updateOtherDVAmountAndDeleteDVORStoreDV(dvSoilCount, false);
            }


            if (qtyHeavySoil > 0) {
                dvSoilCount.setAmount(qtyHeavySoil);
                dvSoilCount.setSoilCountSubType(4);
                // Soil is written with false and heavy soil and clean return with true; the three
                // subtypes are 1, 4 and 5, so every line writes at most one variation per subtype.
                pdDeliveryVariations.createOrStoreDV(dvSoilCount, true);
                dvSoilCount.setID(-1);
            } else if (qtyHeavySoil < 0 && qtyHeavySoil > -999) {
                dvSoilCount.setAmount(qtyHeavySoil);
                dvSoilCount.setSoilCountSubType(4);
                pdDeliveryVariations.updateOtherDVAmountAndDeleteDVORStoreDV(dvSoilCount, false);
            }


            if (qtyCleanReturn > 0) {
                dvSoilCount.setAmount(qtyCleanReturn);
                dvSoilCount.setSoilCountSubType(5);
                pdDeliveryVariations.createOrStoreDV(dvSoilCount, true);
                dvSoilCount.setID(-1);
            } else if (qtyCleanReturn < 0 && qtyCleanReturn > -999) {
                dvSoilCount.setAmount(qtyCleanReturn);
                dvSoilCount.setSoilCountSubType(5);
                pdDeliveryVariations.updateOtherDVAmountAndDeleteDVORStoreDV(dvSoilCount, false);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, errorMessage);
            throw e;
        }
    }
    public void createSoilTickets(CallbackObject pl, List<RouteControl> routeControls, String dialogCode) throws ServerArchipelException {

        ProxyCallbackProgressListenerWithLogger proxyPL = null;
        String errorMessage = "";
        try {
            proxyPL = new ProxyCallbackProgressListenerWithLogger(pl, dialogCode, "CreateSoilTickets",
                    ServerSessionMgr.getCurrentSession(), true);
            proxyPL.startProcess();

            // for each route control create SoilTickets for all stops.
            Iterator<RouteControl> itRC = routeControls.iterator();
            while (itRC.hasNext()) {
                RouteControl rc = (RouteControl) itRC.next();
                // The route control is locked before its stops are read so that two runs cannot
                // both find a stop without a ticket and create two.
                pdRouteControl.lockRouteControl(rc.getID());
                errorMessage = "Cannot find stops per route " + rc.getRoute().getRouteNumber() + " for day " + String.valueOf(rc.getDrivingDate());
                SelectionCriteria sc = new SelectionCriteria();
                sc.addCondition("routeControl", 1, Long.valueOf(rc
                        .getID()), 9);
                ArrayList<Stop> stopsPerRouteControl = pdStop.getCollection(sc);
                Iterator<Stop> itSTOPS = stopsPerRouteControl.iterator();
                while (itSTOPS.hasNext()) {
                    Stop stop = (Stop) itSTOPS.next();
                    if (stop.getRouteStop() == null) {
                        continue;
                    }
                    pdRouteStop.loadInfo(stop.getRouteStop());
                    // Stops whose route stop asks for no soil tickets are passed over.
                    if (stop.getRouteStop().getSoilTickets() <= 0) {
                        continue;
                    }
                    long soilTicketID = 0;
                    try {
                        errorMessage = "Cannot find soilticket for stop " + stop.getStopNumber() + " /route " + rc.getRoute().getRouteNumber()
                                + " /day " + String.valueOf(rc.getDrivingDate()) + " /customer " + stop.getCustomer().getNumber();
                        // Ticket existence is checked per stop, so a rerun creates tickets only
                        // for stops that still have none.
                        soilTicketID = HelperService.getIDByCode("SOILTICKET", "STOP_ID", "SOILTICKET_ID", Long.valueOf(stop.getID()));
                    } catch (ExhaustedResultSetException es) {
                        // OK; no soilticket exists yet for this stop.

                    } catch (Exception e) {
                        // Any other lookup failure is reported and leaves the ID at 0, so a ticket
                        // is still attempted for this stop.
                        proxyPL.setErrorMessage(errorMessage + e.getMessage());

                    }
                    // if soilTicket does not exists for this stop generate it!
                    if (soilTicketID == 0) {
                        // Going through the proxy applies the REQUIRES_NEW transaction, so each
                        // ticket commits on its own and one failing stop does not roll back the
                        // others.
                        runThroughProxy(this).createSoilTicket(proxyPL, rc, stop);
                    } else {
                        proxyPL.setMessage("For stop " + stop.getStopNumber() + " soil ticket is already generated!");
                    }
                }
                // flag that the soil tickets of this route control are generated
                pdRouteControl.updateColumn("RouteControl", "SOILTICKETSPRINTED", rc.getID(), "Y");
            }
        } catch (ServerArchipelException | ProcessCancelledException e) {
            // A failure stops the remaining route controls; those already done keep their tickets
            // and flags.
            proxyPL.setErrorMessage(errorMessage + " " + e.getMessage());
            ExceptionHandlerServer.handle(e, errorMessage);

        } finally {
            // Let the client know the process is ended.
            proxyPL.endProcess(ServerSessionMgr.getCurrentSession());
        }
    }


    /**
     * Runs in its own committed transaction; errors are reported to the listener rather than
     * thrown, so the caller carries on with the next stop.
     */
    @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
    public void createSoilTicket(ProxyCallbackProgressListener proxyPL, RouteControl routeControl, Stop stop) {
        String errorMessage = "";

        try {
            ArrayList<ProductListPerCustomer> soilProductListPerCustomers;
            SoilTicketLine stl;
            SoilTicket soilTicket = new SoilTicket();
            soilTicket.setCustomer(stop.getCustomer());
            soilTicket.setStop(stop);
            soilTicket.setRouteControl(routeControl);
            soilTicket.setRouteStopNumber(stop.getStopNumber());
            soilTicket.setInvoiceNumber(0);
            soilTicket.setInvoiceDate(routeControl.getDrivingDate());
            soilTicket.setProcessBusinessUnit(getCurrentBusinessUnit());
            // Count, import and export dates get the maximum date since the ticket has not yet
            // been counted, imported or exported.
            soilTicket.setCountDate(ABSDateUtils.getABSMaxDate());
            soilTicket.setImportDate(ABSDateUtils.getABSMaxDate());
            soilTicket.setExportDate(ABSDateUtils.getABSMaxDate());
            soilTicket.setEmployee(null);
            soilTicket.setAllSoilTicketsLines(new ArrayList<>());

            errorMessage = "Cannot find soil lines";
            // returns all plpc with soil products
            soilProductListPerCustomers = pdProductListPerCustomer.getSoilPLPC(stop.getCustomer(),
                    routeControl.getDrivingDate());
            boolean hasAUJCustom = hasModule(ABSModules.AUJCUSTOM);
            if (soilProductListPerCustomers != null) {
                Iterator itSoilPLPC = soilProductListPerCustomers.iterator();

                while (itSoilPLPC.hasNext()) {
                    errorMessage = "";
                    ProductListPerCustomer plpc = (ProductListPerCustomer) itSoilPLPC.next();
                    // Without the AUJCUSTOM module, type 2 merchandise that is coded uniquely gets
                    // no soil line.
                    if (!hasAUJCustom && plpc.getProduct().getTypeOfMerchandise() == 2 && plpc.isCodeUniquely())
                        continue;
                    // Skip lines with the special size definition
                    if (!(plpc.getSizeDefinition().getID() == pdProductListPerCustomer.getSpecialSizeID())) {
                        stl = new SoilTicketLine(-1);
                        stl.setProduct(plpc.getProduct());
                        stl.setSizeDefinition(plpc.getSizeDefinition());
                        stl.setFinishingMethod(plpc.getFinishingMethod());
                        stl.setDelayedEvenExchange(plpc.getDelayedEvenExchange());
                        stl.setUnrelatedLoan(false);
                        // Every line is marked 'I', so all lines are inserted along with the
                        // ticket.
                        stl.setDbFlag('I');
                        soilTicket.getAllSoilTicketsLines().add(stl);
                    }
                }
            }
            // Only create the soil ticket if it has soil lines
            if (!soilTicket.getAllSoilTicketsLines().isEmpty()) {
                errorMessage = "Cannot create soil ticket for stop " + stop.getStopNumber();
                pdSoilTicket.create(soilTicket);
                proxyPL.setMessage("For stop " + stop.getStopNumber() + " generated soil ticket " + soilTicket.getSoilTicketNumber());
            } else {
                proxyPL.setErrorMessage("No soil lines found. Soil ticket for stop " + stop.getStopNumber()
                        + " cannot be created.");
            }

        } catch (ServerArchipelException | ProcessCancelledException e) {      // we report the error but we don't throw it.
            proxyPL.setErrorMessage(errorMessage + " Soil ticket for stop cannot be created");
        }
    }
}
