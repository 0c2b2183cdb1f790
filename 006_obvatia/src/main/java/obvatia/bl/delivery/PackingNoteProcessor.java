/*
 * Turns a packing note into a processed delivery. The main process overload locks and loads the
 * note, prices its lines and weighed containers with taxes when point-of-sale pricing applies, and
 * books stock per line. It then writes delivery and weighing history, creates shortage,
 * over-delivery and rental variations, sets the processed status and stores the note. Module flags
 * and plant settings are read once by initialize into fields that every step reads, and the
 * helpers change the same PackingNote and line objects in memory and through the data-access
 * objects. processBulk shares a bulk note's delivered quantities over the delivery history rows of
 * its generated notes, and processOverview edits the note header before calling process.
 */
package obvatia.bl.delivery;

import obvatia.bl.ABSModules;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.EmailDocument;
import obvatia.bl.applicationaccess.EmailSetting;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.CustomerService;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.customer.FreeOfChargeAdjustment;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.GenericWashPrice;
import obvatia.bl.customer.OveruseHistory;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.RentalQuantityAdjustment;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.customer.WeighingCategoryPerCustomer;
import obvatia.bl.customer.containerbilling.ContainerBillPerCustomerProcessing;
import obvatia.bl.garment.GarmentDispenser;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.garment.StockRoomService;
import obvatia.bl.garment.StockTransaction;
import obvatia.bl.invgen.line.InvoiceLineTaxes;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.PackContents;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.product.WeighingCategoryLink;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.applicationaccess.PDWorkstation;
import obvatia.dal.billing.PDRouteControl;
import obvatia.dal.billing.PDStop;
import obvatia.dal.billing.PDTaxGroup;
import obvatia.dal.customer.PDCountry;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDFreeOfChargeAdjustment;
import obvatia.dal.customer.PDOveruseHistory;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.customer.PDProductListPerDistributionPoint;
import obvatia.dal.customer.PDStandardDelivery;
import obvatia.dal.customer.PDWeighingCategoryPerCustomer;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.dal.delivery.PDBagTag;
import obvatia.dal.delivery.PDContainer;
import obvatia.dal.delivery.PDContainerScan;
import obvatia.dal.delivery.PDDeliveryHistory;
import obvatia.dal.delivery.PDDeliveryNoteRemark;
import obvatia.dal.delivery.PDDeliveryVariations;
import obvatia.dal.delivery.PDOnSiteInventoryAdjustment;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.delivery.PDPackingNoteContainer;
import obvatia.dal.delivery.PDPackingNoteExchangeCart;
import obvatia.dal.delivery.PDPackingNoteLine;
import obvatia.dal.delivery.PDPackingNoteLineNonConf;
import obvatia.dal.delivery.PDPackingNoteStockTransaction;
import obvatia.dal.delivery.PDRoute;
import obvatia.dal.delivery.PDRouteStop;
import obvatia.dal.delivery.PDWeighingHistory;
import obvatia.dal.garment.PDCustomerGarmentDispenser;
import obvatia.dal.garment.PDGDTransaction;
import obvatia.dal.garment.PDGarmentDispenser;
import obvatia.dal.garment.PDReasonCode;
import obvatia.dal.garment.PDStay;
import obvatia.dal.garment.PDStockQuantity;
import obvatia.dal.garment.PDStockRoomLocation;
import obvatia.dal.garment.PDStockTransaction;
import obvatia.dal.ors.PDUniqueORPack;
import obvatia.dal.plant.PDEmployee;
import obvatia.dal.plant.PDPlant;
import obvatia.dal.plant.PDPlantDepartment;
import obvatia.dal.product.PDPackContents;
import obvatia.dal.product.PDProduct;
import obvatia.dal.product.PDProductGroup;
import obvatia.dal.scan.PDDeliveryScan;
import obvatia.dal.scan.PDUniqueBundle;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.dal.scan.PDUniqueItemFlag;
import obvatia.dto.delivery.DTODeliveredAmountPerStatusCode;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSNumberUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSServerUtils;
import obvatia.util.ABSStringUtils;
import obvatia.util.PropertiesChecked;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import obvatia.util.SelectionCriteria;

import jakarta.annotation.PostConstruct;

import java.sql.Date;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Spring prototype scope gives each caller its own instance. This matters because per-run flags
 * such as fromBatchDeliveryNote and startedFromScansAndCounts, and the cached settings, live in
 * fields that initialize overwrites.
 */
@Service
@Scope("prototype")
public class PackingNoteProcessor implements MethodObject {

    /**
     * Keys read from the PropertiesChecked argument of the main process overload. Each one is read
     * with default false, so a key that is not set turns that feature off.
     */
    public static final String PARAMETER_THROW_RC_LOCKED_EXCEPTION = "throwRCLockedException";
    public static final String PARAMETER_UPDATE_EMAIL_STATUS = "updateEmailStatus";
    public static final String PARAMETER_ON_SITE_INVENTORY = "onSiteInventory";
    public static final String PARAMETER_CORRECTION_TICKET = "correctionTicket";

    /**
     * Removed from legacy customer and department codes before they are parsed as numbers, so a
     * code with embedded spaces still counts as numeric.
     */
    private static final String SPACE = " ";
    /**
     * deliveryService does the generic create, load and store of the entity objects built in this
     * class. The PD fields below run the specific queries and updates.
     */
    private DeliveryService deliveryService;
    private StockRoomService stockRoomService;
    private PDPackingNote pdPackingNote;
    private PDPackingNoteLine pdPackingNoteLine;
    private PDPackingNoteLineNonConf pdPackingNoteLineNonConf;
    private PDPackingNoteContainer pdPackingNoteContainer;
    private PDDeliveryVariations pdDeliveryVariations;
    private PDDeliveryHistory pdDeliveryHistory;
    private PDWeighingHistory pdWeighingHistory;
    private PDWeighingCategoryPerCustomer pdWeighingCategoryPerCustomer;
    private PDRoute pdRoute;
    private PDRouteControl pdRouteControl;
    private PDRouteStop pdRouteStop;
    private PDStop pdStop;
    private PDProductListPerDistributionPoint pdProductListPerDistributionPoint;
    private PDStandardDelivery pdStandardDelivery;
    private PDProduct pdProduct;
    private PDProductGroup pdProductGroup;
    private PDCustomer pdCustomer;
    private PDDeliveryScan pdDeliveryScan;
    private PDUniqueItem pdUniqueItem;
    private PDUniqueItemFlag pdUniqueItemFlag;
    private PDProductListPerCustomer pdProductListPerCustomer;
    private PDOnSiteInventoryAdjustment pdOnSiteInventoryAdjustment;
    private PDCountry pdCountry;
    private PDTaxGroup pdTaxGroup;
    private PDPackContents pdPackContents;
    private PDStockRoomLocation pdStockRoomLocation;
    private PDStockQuantity pdStockQuantity;
    private PDReasonCode pdReasonCode;

    private PDStockTransaction pdStockTransaction;
    private PDPackingNoteStockTransaction pdPackingNoteStockTransaction;
    private PDBagTag pdBagTag;
    private PDStay pdStay;
    private PDWorkstation pdWorkstation;
    private PDCustomerGarmentDispenser pdCustomerGarmentDispenser;
    private PDGarmentDispenser pdGarmentDispenser;
    private PDGDTransaction pdGDTransaction;

    private PDDeliveryNoteRemark pdDeliveryNoteRemark;
    private PDPackingNoteExchangeCart pdPackingNoteExchangeCart;
    private PDPlant pdPlant;

    private PDUniqueBundle pdUniqueBundle;

    /**
     * Called only when the trade and facility service modules are both active and the note has a
     * route control plus either a sales note or a customer of type 3.
     */
    private FacilityServicePNProcessor facilityServicesProcessor;

    private PDUniqueORPack pdUniqueORPack;
    private PDOveruseHistory pdOveruseHistory;
    private PDFreeOfChargeAdjustment pdFreeOfChargeAdjustment;
    private PDEmployee pdEmployee;
    private PDContainer pdContainer;
    private PDContainerScan pdContainerScan;

    private AppServerCache appServerCache;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
    private CustomerService customerService;
    private PDPlantDepartment pdPlantDepartment;

    private ABSResourceBundle res;
    /**
     * Module flags and plant settings cached by initialize. They stay fixed during a run, so a
     * changed setting only applies after initialize runs again.
     */
    private boolean useStockModule;
    private boolean usePointOfSale;
    /**
     * Holds the TAXDEFINITION plant setting. Only the value "EU", combined with point of sale,
     * enables line pricing in process.
     */
    private String taxdefinition;
    /**
     * Taken from the current server session when the instance is created. Language, locale,
     * business unit, plant and workstation all come from this one session for the whole life of
     * the instance.
     */
    private Session session = ServerSessionMgr.getCurrentSession();
    /**
     * When true, sales-order notes are still shown on the invoice appendix.
     */
    private boolean fromBatchDeliveryNote;

    /**
     * True only when initialize receives the scans-and-counts completeness dialog code. It chooses
     * the workstation's plant department for new variations and puts shortage and over-delivery
     * creation under the two SCANSANDCOUNTS settings.
     */
    private boolean startedFromScansAndCounts;
    /**
     * Code of the reason code used for truck stock transactions. When no reason code has this
     * code, the delivery note reason code is used instead.
     */
    private String reasonCodeForPackingNote;
    protected int debugLevel;
    private boolean hasSortingSupport;
    /**
     * When 1, process skips all stock booking for the lines. It stays at 0 when the setting has
     * never been read successfully.
     */
    int settingForcePickingFromStock;
    private boolean hasRelatedLoanBilling;
    private boolean hasFixedDeliveryAdjustCirc;
    /**
     * A non-zero value makes every rental quantity adjustment also update the rent business unit
     * from the customer product list.
     */
    private int rentBusinessUnitSystemSetting;
    private boolean hasExchangeCarts;
    private boolean hasBulkPackingAssistantModule;

    /**
     * Runs the default set-up: not from a batch delivery note and with no dialog code. Callers
     * that need other flags call initialize again before processing.
     */
    @PostConstruct
    public void postConstruct() throws ServerArchipelException {
        initialize(false, null);
    }

    /**
     * Each setting read has its own try block. A failed read is only logged and leaves that field
     * unchanged, while the other settings and module flags still load.
     */
    public void initialize(boolean fromBatchDeliveryNote, String dialogCode) throws ServerArchipelException {
        this.fromBatchDeliveryNote = fromBatchDeliveryNote;
        // Only this exact dialog code turns on scans-and-counts behaviour. A null code or any
        // other code leaves it off.
        startedFromScansAndCounts = dialogCode != null && "ComplenenessCheckScansAndCounts".equals(dialogCode);
        useStockModule = systemSettingsAndModulesMgr.hasModule(ABSModules.MAG);
        hasBulkPackingAssistantModule = systemSettingsAndModulesMgr.hasModule(ABSModules.BULKPACKINGASSISTANT);

        // Exception messages thrown during processing are localised to the session language
        // through this bundle.
        res = ABSResourceBundle.getBundle("ServerMessages_Res", ABSStringUtils.getLocale(session.getCurrentLanguage().getCode()));
        usePointOfSale = systemSettingsAndModulesMgr.hasModule(ABSModules.POINTOFSALE);
        hasSortingSupport = systemSettingsAndModulesMgr.hasModule(ABSModules.SORTINGSUPPORT);
        taxdefinition = "";
        try {
            taxdefinition = systemSettingsAndModulesMgr.getStringSettingValue(session.getCurrentBusinessUnit().getPlant(), "TAXDEFINITION");
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "Error");
        }

        reasonCodeForPackingNote = "";

        try {
            reasonCodeForPackingNote = systemSettingsAndModulesMgr.getStringSettingValue(session.getCurrentBusinessUnit().getPlant(), "REASONCODEFORPACKINGNOTE");
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "Error");
        }

        try {
            settingForcePickingFromStock = systemSettingsAndModulesMgr.getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "FORCEPICKINGFROMSTOCK");
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "Error");
        }

        try {
            debugLevel = systemSettingsAndModulesMgr.getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "DEBUG_LEVEL");
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "Error");
        }

        hasRelatedLoanBilling = systemSettingsAndModulesMgr.hasModule(ABSModules.RELATEDLOANBILLING);
        hasFixedDeliveryAdjustCirc = systemSettingsAndModulesMgr.hasModule(ABSModules.FIXEDDELIVERYADJUSTCIRC);

        // Reset to 0 before the read. Unlike the other int settings, a failed read on a later
        // initialize then gives 0 instead of the earlier value.
        rentBusinessUnitSystemSetting = 0;
        try {
            rentBusinessUnitSystemSetting = systemSettingsAndModulesMgr.getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "RENTBUSINESSUNIT");
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "RENTBUSINESSUNIT error Reading systemsetting");
        }
        hasExchangeCarts = systemSettingsAndModulesMgr.hasModule(ABSModules.EXCHANGECARTS);
    }

    /**
     * Convenience overload with no progress listener and no outscan sort batch variations. The two
     * booleans become parameter properties that the main overload reads.
     */
    public PackingNote process(long packingNoteID, Plant plant, boolean correctionTicket, boolean onSiteInventory) throws ServerArchipelException {
        PropertiesChecked processingParameters = new PropertiesChecked(null);
        processingParameters.setBooleanProperty(PARAMETER_CORRECTION_TICKET, correctionTicket);
        processingParameters.setBooleanProperty(PARAMETER_ON_SITE_INVENTORY, onSiteInventory);
        return process(null, packingNoteID, plant, null, processingParameters);
    }

    /**
     * Same as the overload above, but progress messages from facility service processing and from
     * outscan variations go to proxyPL.
     */
    public PackingNote process(ProxyCallbackProgressListenerWithLogger proxyPL, long packingNoteID,
            Plant plant, boolean correctionTicket, boolean onSiteInventory) throws ServerArchipelException {
        PropertiesChecked processingParameters = new PropertiesChecked(null);
        processingParameters.setBooleanProperty(PARAMETER_CORRECTION_TICKET, correctionTicket);
        processingParameters.setBooleanProperty(PARAMETER_ON_SITE_INVENTORY, onSiteInventory);
        return process(proxyPL, packingNoteID, plant, null, processingParameters);
    }

    /**
     * Main processing path. The note is locked first, and line prices and taxes are set before
     * history and variations are written. The header fields are changed last, and the note is
     * stored once near the end. It throws when the lock finds no row, when a required price is
     * missing, or when a legacy code does not parse while legacy history writing is on. Returns
     * the loaded note with processed status.
     */
    public PackingNote process(ProxyCallbackProgressListenerWithLogger proxyPL, long packingNoteID,
            Plant plant, List<DeliveryVariations> deliveryVariationsFromOSB, PropertiesChecked processingParameters) throws ServerArchipelException {
        // Stays -1 when the session has no workstation or the lookup fails. Later checks use > 0,
        // so -1 makes new variations take the note's own plant department.
        long workstationPlantDepartmentId = -1;
        try {
            long workstationId = session.getWorkstation() == null ? -1 : session.getWorkstation().getID();
            if (workstationId > 0) {
                workstationPlantDepartmentId = pdWorkstation.getPlantDepartmentIdForWorkstation(workstationId);
            }
        } catch (ServerArchipelException e) {
            ExceptionHandlerServer.handle(e);
        }

        PackingNote pn = new PackingNote(packingNoteID);
        // loadWithLock returns how many rows it locked. Zero means the note could not be locked
        // and loaded, so processing stops with the message asking the user to check the note
        // status.
        int noLocked = pdPackingNote.loadWithLock(pn);
        if (noLocked == 0) {
            throw new ServerArchipelException(res.getString("msgCheckPackingnoteStatus"));
        }

        // origin 7: bin note
        boolean binNote = pn.getOrigin() == 7;

        // These two plant settings decide whether legacy codes must be numeric. A non-numeric
        // customer or department code aborts processing only when either setting is on and the
        // note is not a bin note.
        boolean writeDelToDOS = ABSServerUtils.getBooleanSetting(plant, "ABSDOSWRITEDELHISTORY");
        boolean writeWeightToDOS = ABSServerUtils.getBooleanSetting(plant, "ABSDOSWRITECWEIGHTHIST");
        validateLegacyCustomerDepartmentCode(pn, binNote, writeDelToDOS, writeWeightToDOS);

        // Origins 11, 12 and 13 count as sales orders. They skip pricing, stock booking, weighing
        // history, outscan variations, replaced-item updates, email flags and unique bundle
        // updates, but always get delivery history.
        boolean isSalesOrder = pn.getOrigin() == 11 ||
                pn.getOrigin() == 12 ||
                pn.getOrigin() == 13;

        boolean isBDE = CustomerCode.BDE.getCode().equalsIgnoreCase(getCompanyShortName());
        // Example: a sales order that is not from a batch gets false. Any other note gets true,
        // unless the customer suppresses batch printing and the company is BDE.
        pn.setShowOnInvoiceAppendix((!pn.getCustomer().isSuppressPrintDelNoteBatch() || !isBDE) && (fromBatchDeliveryNote || !isSalesOrder));

        // Runs before loadAll, so whatever it removes is not priced, booked or written to history
        // below.
        pdPackingNoteLine.removeLinesWithDeliveredAmountZero(pn.getID());

        boolean correctionTicket = processingParameters.getBooleanProperty(PARAMETER_CORRECTION_TICKET, false);
        List<PackingNoteLine> lines = pdPackingNoteLine.loadAll(packingNoteID);
        // Lines are priced only for non-sales-order notes. This needs either point of sale with
        // the EU tax definition for a customer that wants prices on delivery notes and a note with
        // no free-of-charge reason, or a BDE company.
        if (!isSalesOrder && ((usePointOfSale && "EU".equals(taxdefinition) && pn.getCustomer().isDeliveryNoteWithPrices() && pn.getFreeOfChargeReason() == null) || isBDE)) {
            InvoiceLineTaxes invLineTax = Main.getBean(InvoiceLineTaxes.class);
            Country taxableCountry = pdCountry.getTaxableCountry();
            List<PackingNoteTax> taxes = new ArrayList<>();

            // Both totals collect over the lines first and then the containers. totalAmount adds
            // each line's tax on top of its amount, so the difference between the two totals is
            // the summed tax.
            double totalAmountExcludingVat = 0.0;
            double totalAmount = 0.0;

            for (PackingNoteLine pnl : lines) {
                pnl.setPackingNote(pn);

                double price = 0;
                double priceCOG = 0;

                // Customer product list entry valid on the delivery date. When there is none, both
                // prices stay 0 and the line amount becomes 0.
                ProductListPerCustomer plpcOLD = pdProductListPerCustomer.getProductListPerCustomer(pn.getDeliveryDate(), pn.getCustomer().getID(), pnl.getProduct().getID(), pnl.getSizeDefinition().getID(), pnl.getFinishingMethod().getID());

                // Only billing methods 3 and 4 produce a price. Lines with any other method are
                // stored with price 0.
                if (plpcOLD != null && (plpcOLD.getBillingMethod() == 3 || plpcOLD.getBillingMethod() == 4)) {
                    // A sales price applies to merchandise type 3, or to billing method 4 with
                    // ChargeWashesOnlyForCOG 4. Every other case looks up wash prices.
                    if (pnl.getProduct().getTypeOfMerchandise() == 3  //merchandise is always sold
                            || (plpcOLD.getBillingMethod() != 3 && plpcOLD.getChargeWashesOnlyForCOG() == 4)) {
                        price = calculateSalesPriceWhenProcessingDN(pn, pnl);
                    } else {
                        // -1 means no regular wash price. Billing method 3 with price usage 1
                        // picks type 4; otherwise type 1 is picked when the rules below hold.
                        int washPriceType = -1;
                        if (plpcOLD.getBillingMethod() == 3 && plpcOLD.getPriceUsage() == 1) {
                            washPriceType = 4;
                        }

                        if (washPriceType == -1 && (plpcOLD.getBillingMethod() == 4 || plpcOLD.getPriceUsage() != 2)) {
                            // Without a correction ticket, a regular wash price is needed only
                            // when some delivered items are not COG items. On a correction ticket
                            // it is needed when ChargeWashesOnlyForCOG is not 3.
                            if ((!correctionTicket && (pnl.getDeliveredAmount() != pnl.getDeliveredCogQty())) || (correctionTicket && plpcOLD.getChargeWashesOnlyForCOG() != 3)) {
                                washPriceType = 1;
                            }
                        }

                        if (washPriceType != -1) {
                            price = calculateWashPriceWhenProcessingDN(pn, pnl, plpcOLD, washPriceType);
                        }

                        // The COG price is kept apart so that one line can carry both prices. It
                        // is needed when COG items were delivered, or on a correction ticket with
                        // ChargeWashesOnlyForCOG 3.
                        if (plpcOLD.getBillingMethod() == 4 || plpcOLD.getPriceUsage() != 2) {
                            if ((!correctionTicket && pnl.getDeliveredCogQty() > 0) || (correctionTicket && plpcOLD.getChargeWashesOnlyForCOG() == 3)) {
                                // COG delivered: also calculate the COG wash price
                                priceCOG = calculateCOGWashPriceWhenProcessingDN(pn, pnl, plpcOLD);
                            }
                        }
                    }
                }

                pnl.setPrice(price);
                pnl.setPriceCOG(priceCOG);
                // the price factor of the finishing method divides the amount
                if (pnl.getFinishingMethod().getPriceFactor() > 1) {
                    // Chargeable items are delivered minus no-charge first issue, active season
                    // and COG items, and COG items are charged at priceCOG. Example: price 2.00,
                    // delivered 10, first issue 1, season 0, COG 3, priceCOG 1.00 gives 2.00*6 +
                    // 1.00*3 = 15.00. A factor of 3 then gives 5.00, rounded to the currency's
                    // invoice decimals.
                    pnl.setAmount(ABSNumberUtils.round(((price * (pnl.getDeliveredAmount() - pnl.getNoChargeFirstIssue() - pnl.getNoChargeActiveSeason() - pnl.getDeliveredCogQty()) + priceCOG * pnl.getDeliveredCogQty()) / pnl.getFinishingMethod().getPriceFactor())
                            , pn.getCustomer().getCurrency().getInvoiceAmountDecimals()));
                } else {
                    // Factors of 1 or less, including 0, leave the amount undivided, so there is
                    // never a division by zero.
                    pnl.setAmount(ABSNumberUtils.round((price * (pnl.getDeliveredAmount() - pnl.getNoChargeFirstIssue() - pnl.getNoChargeActiveSeason() - pnl.getDeliveredCogQty()) + priceCOG * pnl.getDeliveredCogQty())
                            , pn.getCustomer().getCurrency().getInvoiceAmountDecimals()));
                }

                try {
                    // Lines with srcMethod 1 keep their auto replacement quantity. For the others,
                    // a replacement already held by another processed note resets this line to 0.
                    // A failed check is only logged, the quantity stays as it is and pricing goes
                    // on.
                    if (pnl.getAutoReplacementQty() != 0 && plpcOLD != null && plpcOLD.getSrcMethod() != 1) {
                        boolean existsOtherProcessedPNLWithAR = pdPackingNoteLine.existsOtherProcessedPNWithAutoReplacement(pnl);
                        if (existsOtherProcessedPNLWithAR) {
                            pnl.setAutoReplacementQty(0);
                        }
                    }
                } catch (ServerArchipelException s) {
                    ExceptionHandlerServer.addToLogOnly(s.getMessage());
                }

                double tax = 0;
                if (pn.getCustomer().isTaxable() && taxableCountry != null) {
                    // Chooses tax type 4 instead of 2 in the tax group lookup. It repeats the
                    // condition that chose the sales price above, so sold items and washed items
                    // get their own tax groups.
                    boolean sales = plpcOLD != null
                            && (plpcOLD.getBillingMethod() == 3 || plpcOLD.getBillingMethod() == 4)
                            && (pnl.getProduct().getTypeOfMerchandise() == 3 || (plpcOLD.getBillingMethod() == 4 && plpcOLD.getChargeWashesOnlyForCOG() == 4));

                    TaxGroup taxGroup = invLineTax.getApplicableTaxGroup(2, pnl.getProduct().getID(),
                            taxableCountry.getID(), pn.getCustomer().getID(),
                            sales ? 4 : 2, null);

                    if (taxGroup != null) {
                        pnl.setTaxGroupCode(taxGroup.getCode());
                        // The group is looked up again for the customer's country to get the rate
                        // active on the delivery date. The rate is a percentage, so 21 on an
                        // amount of 15.00 gives 3.15, rounded to invoice decimals.
                        TaxGroup foundTaxGroup = pdTaxGroup.getTaxGroupForCode(taxGroup.getCode(), pn.getCustomer().getCountry().getID());
                        if (foundTaxGroup != null) {
                            double factor = foundTaxGroup.getActiveTaxRate(pn.getDeliveryDate());
                            tax = ABSNumberUtils.round(factor * pnl.getAmount() / 100,
                                    pn.getCustomer().getCurrency().getInvoiceAmountDecimals());
                            // Taxes under the same group code are added into one PackingNoteTax
                            // entry in the local list. Nothing is stored until all lines and
                            // containers are done.
                            fillPackingNoteTaxesList(pn, taxes, tax, foundTaxGroup, factor);
                        }
                    }
                }
                totalAmountExcludingVat += pnl.getAmount();
                totalAmount = totalAmount + pnl.getAmount() + tax;

                // Each priced line is stored straight away. The header totals and tax rows are
                // written only after the container loop.
                deliveryService.genericStore(pnl);
            }

            // Containers with no weighing category are neither priced nor taxed nor added to the
            // totals.
            for (PackingNoteContainer pnc : pn.getAllPNContainers()) {

                if (pnc.getWeighingCategory() == null) {
                    continue;
                }

                WeighingCategoryPerCustomer wcpc = pdWeighingCategoryPerCustomer.getWeighingCategoryPerCustomer(pn.getCustomer().getID(), pnc.getWeighingCategory().getID(), pn.getDeliveryDate());
                // Weighing categories with invoice method above 2 are priced by net weight. A
                // missing price aborts processing with a message that names the category code and
                // description.
                if (wcpc != null && wcpc.getInvoiceMethod() > 2) {
                    pdWeighingCategoryPerCustomer.loadDetails(wcpc);
                    if (wcpc.getPrice() == null) {
                        String msg = res.getString("msgWeighingcategory") + " " + wcpc.getWeighingCategory().getCode() + " "
                                + (wcpc.getWeighingCategory().getDescription(session.getCurrentLanguage()) == null ? "" : wcpc.getWeighingCategory().getDescription(session.getCurrentLanguage()).getDescription())
                                + res.getString("noPriceWasFound") + res.getString("msgDeliveryNoteNotProcessed");
                        throw new ServerArchipelException(msg);
                    }
                    double price = wcpc.getPrice().getPrice();
                    pnc.setPrice(price);
                    // Example: price 0.80, gross 25.5 and tare 5.5 give 0.80 * 20 = 16.00. The
                    // soil portion is added to the gross weight only later, in
                    // writeWeighingHistory, so it is not charged here.
                    pnc.setAmount(ABSNumberUtils.round(price * (pnc.getGrossWeight() - pnc.getTareWeight()), pn.getCustomer().getCurrency().getInvoiceAmountDecimals()));
                }

                double tax = 0;
                if (pn.getCustomer().isTaxable() && taxableCountry != null) {
                    TaxGroup taxGroup = invLineTax.getApplicableTaxGroup(3, pnc.getWeighingCategory().getID(),
                            taxableCountry.getID(), pn.getCustomer().getID(), 0, pn.getDeliveryDate());
                    if (taxGroup != null) {
                        pnc.setTaxGroupCode(taxGroup.getCode());
                        // A container with amount 0 still gets its tax group code but adds no tax
                        // entry.
                        if (pnc.getAmount() != 0) {
                            TaxGroup foundTaxGroup = pdTaxGroup.getTaxGroupForCode(taxGroup.getCode(), pn.getCustomer().getCountry().getID());
                            if (foundTaxGroup != null) {
                                double factor = foundTaxGroup.getActiveTaxRate(pn.getDeliveryDate());
                                tax = ABSNumberUtils.round(factor * pnc.getAmount() / 100,
                                        pn.getCustomer().getCurrency().getInvoiceAmountDecimals());
                                fillPackingNoteTaxesList(pn, taxes, tax, foundTaxGroup, factor);
                            }
                        }
                    }
                }
                totalAmountExcludingVat += pnc.getAmount();
                totalAmount = totalAmount + pnc.getAmount() + tax;

                //not stored directly because soilportion added to gross weight later on
                pnc.setDbFlag('U');
            }
            pn.setTotalAmount(totalAmount);
            pn.setTotalAmountExcludingVat(totalAmountExcludingVat);
            // Set for the point-of-sale EU case only. A note priced only because the company is
            // BDE gets false here.
            pn.setPricesCalculated(usePointOfSale && "EU".equals(taxdefinition) && pn.getCustomer().isDeliveryNoteWithPrices() && pn.getFreeOfChargeReason() == null);

            // Tax rows are inserted after all lines and containers are summed, one row per tax
            // group code.
            for (PackingNoteTax pnt : taxes) {
                pdPackingNote.insertPackingNoteTax(pnt);
            }
        }
        else {
            // Without pricing, only the auto replacement check runs, and a line is stored only
            // when its quantity is reset. Here srcMethod 0 also keeps its quantity. The try
            // surrounds the whole loop, so one failed lookup is logged and ends the check for the
            // remaining lines.
            try {
                for (PackingNoteLine pnl : lines) {
                    pnl.setPackingNote(pn);

                    ProductListPerCustomer plpcOLD = pdProductListPerCustomer.getProductListPerCustomerLoadInfo(pn.getDeliveryDate(), pn.getCustomer().getID(), pnl.getProduct().getID(), pnl.getSizeDefinition().getID(), pnl.getFinishingMethod().getID());

                    if (pnl.getAutoReplacementQty() != 0 && plpcOLD != null && plpcOLD.getSrcMethod() != 1 && plpcOLD.getSrcMethod() != 0) {
                        boolean existsOtherProcessedPNLWithAR = pdPackingNoteLine.existsOtherProcessedPNWithAutoReplacement(pnl);
                        if (existsOtherProcessedPNLWithAR) {
                            pnl.setAutoReplacementQty(0);
                            deliveryService.genericStore(pnl);
                        }
                    }
                }
            } catch (ServerArchipelException s) {
                ExceptionHandlerServer.addToLogOnly(s.getMessage());
            }
        }

        // Container outscan updates run only for notes that do not correct another note.
        if (pn.getCorrectionForNoteID() < 1) {
            // With exchange carts, stays and scans are updated only when the note has containers.
            // Otherwise the containers are reloaded first, so container billing and
            // writeWeighingHistory work on the stored set.
            if (hasExchangeCarts) {
                if (pdPackingNoteContainer.existsContainerForPackingNote(packingNoteID)) {
                    pdContainer.updateContainerStayOutscanForPackingNote(pn);
                    pdContainerScan.updateContainerScanOutscanForPackingNote(packingNoteID);
                }
            } else {
                pn.setAllPNContainers(pdPackingNoteContainer.loadAll(pn.getID()));

                if (systemSettingsAndModulesMgr.hasModule(ABSModules.CONTAINERBILLING)) {
                    Main.getBean(ContainerBillPerCustomerProcessing.class)
                            .createOrUpdateContainerRentAtDelivery(pn.getDistributionPoint().getID(),
                                    pn.getDeliveryDate(), pn.getAllPNContainers());
                    Main.getBean(ContainerBillPerCustomerProcessing.class)
                            .createOrUpdateContainerChargeAtDelivery(pn.getDistributionPoint().getID(),
                                    pn.getDeliveryDate(), pn.getAllPNContainers());
                }

                pdContainer.updateContainerStayOutscanForPackingNote(pn);
                pdContainerScan.updateContainerScanOutscanForPackingNote(packingNoteID);
            }
        }

        // Free-of-charge notes skip the pricing above, but under the point-of-sale EU rule they
        // are still flagged as priced.
        if (!isSalesOrder && usePointOfSale && "EU".equals(taxdefinition) && pn.getCustomer().isDeliveryNoteWithPrices() && pn.getFreeOfChargeReason() != null) {
            pn.setPricesCalculated(true);
        }


        // Null for sales orders or without the stock module.
        // manageStockWhenPackingNoteLineOnPickList then returns at once, and the truck branch
        // skips booking.
        StockRoom stockRoom = calculateStockRoom(plant, pn, isSalesOrder);
        long soldFromStockID = 50L;
        long circIssueTruckStockID = 424L;
        // The reason code for truck stock transactions falls back to the delivery note reason code
        // when the configured code matches nothing.
        ReasonCode reasonCodeForDN = pdReasonCode.getReasonCodeForDeliveryNote();
        ReasonCode rcForPackingNote = pdReasonCode.getReasonCodeForCode(reasonCodeForPackingNote);
        if (rcForPackingNote == null) {
            rcForPackingNote = reasonCodeForDN;
        }
        StockRoomLocation truckLocation = null;
        // A truck location is looked up only for notes with a route control when passive truck
        // stock is recorded. Without one, no truck transaction is created.
        boolean recordPassiveTruckStock = ABSServerUtils.getBooleanSetting(plant, "RECORDPASSIVETRUCKSTOCK");
        if (pn.getRouteControl() != null && recordPassiveTruckStock) {
            truckLocation = pdStockRoomLocation.getStockRoomLocationForRouteControl(pn.getRouteControl().getID());
        }
        boolean hasCorrectionDeliveryHistory = systemSettingsAndModulesMgr.hasModule(ABSModules.CORRECTIONDELIVERYHISTORY);
        boolean ssSETTLEMENTACTIVE = ABSServerUtils.getBooleanSetting(plant, "SETTLEMENTACTIVE");
        // All variations for the distribution point and note are loaded once here, then filtered
        // per line inside createShortgeAndOverDeliveryDV.
        List<DeliveryVariations> dvPerPN = pdDeliveryVariations.getDeliveryVariationsForDNProcessing(pn.getDistributionPoint().getID(), pn.getID());

        for (PackingNoteLine pnl : lines) {

            // When delivery history goes to the legacy store, non-sales lines only get their
            // legacy product code checked here and get no delivery history row. Sales orders
            // always write history.
            if (!isSalesOrder && writeDelToDOS) {
                validateLecacyProductCodeForDOS(binNote, pnl);
            }
            else {
                writeDeliveryHistoryWhenProcessingDN(pn, correctionTicket, binNote, hasCorrectionDeliveryHistory, pnl, plant);
            }
            // Stock is booked for non-sales notes with delivered items, unless picking from stock
            // is forced (setting 1) or the note has origin 20.
            if (!isSalesOrder && settingForcePickingFromStock != 1 && pn.getOrigin() != 20 && pnl.getDeliveredAmount() > 0) {
                boolean isOnPickList = pdPackingNote.isPackingNoteLineOnPickList(pnl.getID());
                // A line that is not on a pick list has its stock taken from stock room locations
                // now. A line on a pick list only books the movement out of the truck location.
                if (!isOnPickList) {
                    manageStockWhenPackingNoteLineOnPickList(pn, stockRoom, soldFromStockID, reasonCodeForDN, pnl);
                }
                else {
                    if (stockRoom != null) {
                        StockReservationPerGrade srpg = stockRoomService.findStockReservationPerGrade(stockRoom.getID(),
                                pnl.getProduct().getID(), pnl.getSizeDefinition().getID(),
                                -1L, true);
                        if (recordPassiveTruckStock && truckLocation != null && srpg != null) {
                            // The truck location quantity is lowered only when passive truck stock
                            // is recorded and a reservation exists for the product and size.
                            pdStockQuantity.decreaseQtyUniqueOrNotUnique(srpg.getID(), truckLocation.getID(), pnl.getDeliveredAmount(), false);
                        }
                        if (srpg != null) {
                            long stockTransID = -1;
                            if (truckLocation != null && rcForPackingNote != null) {
                                // The truck transaction books the negative delivered amount on the
                                // delivery date with the current system time. It needs both a
                                // truck location and a reason code.
                                stockTransID = stockRoomService.createOrStoreStockTransaction(
                                        srpg.getID(), rcForPackingNote.getID(), -pnl.getDeliveredAmount(),
                                        false, circIssueTruckStockID, false, pn.getDeliveryDate(),
                                        ABSDateUtils.getTimestampForDateWithSystemTime(pn.getDeliveryDate()), truckLocation.getID(),
                                        -1L, -1L, "");
                            }
                            // An id of 0 or less means no transaction was created, so there is
                            // nothing to update or link to the line.
                            if (stockTransID > 0) {
                                pdStockTransaction.updateStockTransaction(stockTransID, circIssueTruckStockID, srpg.getID(), pn.getNoteNumber(), 12);
                                stockRoomService.createPackingNoteStockTrans(stockTransID, pnl, -pnl.getDeliveredAmount());
                            }
                        }
                    }
                }
            }

            // The product list valid today, not on the delivery date, decides whether the line
            // counts as sold. The same entry is passed to the variation and circulation checks
            // below.
            ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomerLoadInfo(Date.valueOf(LocalDate.now()), pn.getCustomer().getID(), pnl.getProduct().getID(), pnl.getSizeDefinition().getID(), pnl.getFinishingMethod().getID());
            if (plpc != null) {
                if (plpc.getAllowSales() == 1) {
                    pnl.setQtySold(pnl.getDeliveredAmount());
                    pdPackingNoteLine.storeInfo(pnl);
                }
            }

            // The entry's id is 0 or less when the distribution point has no product list row for
            // the line. Its full data is loaded only with the fixed-delivery module.
            ProductListPerDistributionPoint plpdp = getProductListPerDistributionPointForPNL(pn, pnl);
            // Returns the earliest rental charge start date met, or else the delivery date. The
            // negative circulation check then uses that date.
            Date rqaDateCheck = createShortgeAndOverDeliveryDV(workstationPlantDepartmentId, ssSETTLEMENTACTIVE, pnl, plpc, plpdp, plant, dvPerPN);
            deliveryService.checkForNegativeCircInventory(rqaDateCheck, ABSServerUtils.getBooleanSetting(plant, "ALLOWDNLINESWITHOUTRQA"), pnl, plpc, plpdp.getID());
            updateOnSiteInventoryAdjustment(plant, pn, correctionTicket, processingParameters.getBooleanProperty(PARAMETER_ON_SITE_INVENTORY, false), pnl);
        } //end of PNL for loop for delivery variations and delivery history

        // Requires both modules, a route control, and either a sales note or a customer of type 3.
        // Progress messages before and after go to the listener when there is one.
        if (hasModule(ABSModules.TRADE)
                && hasModule(ABSModules.FACILITYSERVICE)
                && pn.getRouteControl() != null
                && (pn.getSalesNote() != null || (pn.getCustomer() != null && pn.getCustomer().getCustomerType() == 3))
        ) {
            if (proxyPL != null) {
                proxyPL.setMessage(MessageFormat.format(res.getString("msgStartFacilityServiceProcessing"), String.valueOf(pn.getNoteNumber())));
            }
            facilityServicesProcessor.processPackingNote(pn, proxyPL);
            if (proxyPL != null) {
                proxyPL.setMessage(MessageFormat.format(res.getString("msgEndFacilityServiceProcessing"), String.valueOf(pn.getNoteNumber())));
            }
        }

        // Outscan sort batch variations are skipped for rejected-items notes (origin 21) and for
        // sales orders.
        boolean isDeliverRejectedItems = pn.getOrigin() == 21;
        createDVFromOutscanSortBatch(proxyPL, deliveryVariationsFromOSB, isSalesOrder, isDeliverRejectedItems);

        // Runs after pricing, so the container amounts above use the weight without the soil
        // portion that this call adds to the gross weight.
        writeWeighingHistory(pn, binNote, writeWeightToDOS, isSalesOrder);

        String statusCodeForLinenPN = "30"; //processed

        // The flag from the parameters decides whether a locked route control throws. It is read
        // with default false.
        pdRouteControl.updateStatusOfRouteControlAfterProcessingNote(pn, processingParameters.getBooleanProperty(PARAMETER_THROW_RC_LOCKED_EXCEPTION, false));

        // replaced items
        if (!isSalesOrder) {
            // Replaced-item flags and the locker counts on the header apply only to notes that are
            // not sales orders.
            pdUniqueItemFlag.updateUniqueItemFlagReplacementOnDeliveryNoteProcessing(pn.getID(), pn.getDeliveryDate());
            pn.setNoOfGarmentsInLocker(pdDeliveryScan.getNoOfGarmentsInLocker(pn.getID()));
            pn.setNoOfLockers(pdDeliveryScan.getNoOfLockers(pn.getID()));
        }

        // Status code 30 is looked up in the cache for the session locale, and the status is kept
        // on the note until the store below.
        pn.setStatus(new Status(appServerCache.getStatusID("PN", statusCodeForLinenPN, session.getLocale())));

        // A note without a consignment note gets -999 when it is a sales order or its customer's
        // consignment note level is above 0. The next check overrides this with -1 for correction
        // notes flagged to correct their consignment note.
        if (pn.getConsignmentNoteID() <= 0 && (isSalesOrder || pn.getDistributionPoint().getDepartment().getCustomer().getConsignmentNoteLevel() > 0)) {
            pn.setConsignmentNoteID(-999L);
        }

        if (pn.isCorrectConsignmentNote() && pn.getCorrectionForNoteID() > 0) {
            pn.setConsignmentNoteID(-1L);
        }

        // Null remarks on the note and on its distribution point become empty strings before the
        // note is stored.
        if (pn.getRemark() == null) {
            pn.setRemark("");
        }

        if (pn.getDistributionPoint().getRemarkOnPackingNote() == null) {
            pn.getDistributionPoint().setRemarkOnPackingNote("");
        }

        if (!isSalesOrder) {
            // The out-of-circulation history is written when the customer returns items to stock,
            // or when the plant setting OUTOFCIRCHISTORYTOPN is 1.
            if (pn.getCustomer().isReturnedToStockItems() || ABSServerUtils.getIntSetting(session.getCurrentBusinessUnit().getPlant(), "OUTOFCIRCHISTORYTOPN") == 1) {
                //insert a record in out of circ history to be able to report from
                pdPackingNote.updateOutOfCirculationHistoryForPackingNote(pn, pn.getCustomer().getScansOnDeliveryNote());
            }

            if (hasSortingSupport) {
                pdPackingNote.updateSortBatchesForPN(pn.getID());
            }

            // The note may be emailed when its department sends delivery notes by email. Email
            // status 1 is set only when the caller asked for the email status update.
            pn.setEmailMayBeSent(pn.getDepartment().isDelNoteToEmail());
            if (pn.isEmailMayBeSent() && processingParameters.getBooleanProperty(PARAMETER_UPDATE_EMAIL_STATUS, false)) {
                pn.setEmailStatus(1);
            }
        }

        if (hasBagTags()) {
            pdBagTag.updateBagTagOnDeliveryNoteProcessing(pn);
        }

        // create a garment dispenser transaction when the delivery point is assigned to a garment dispenser
        Customer customer = pn.getDistributionPoint().getDepartment().getCustomer();
        // A dispenser transaction is created only when the customer has dispensers and one is
        // assigned to the note's delivery point. The general pool flag is passed on to the
        // transaction.
        if (pdCustomerGarmentDispenser.existsCGDForCustomer(customer.getID(), -1)) {
            GarmentDispenser gd = pdGarmentDispenser.getGarmentDispenserForDeliveryPoint(customer.getID(), pn.getDistributionPoint().getDeliveryPoint().getID());
            if (gd != null) {
                boolean isGeneralPool = pdCustomerGarmentDispenser.isGeneralPoolCustomerGarmentDispenser(customer.getID(), gd.getInterfaceI(), gd.getSequenceNumber());
                pdGDTransaction.createGDTransactionSendToGD(pn, gd, gd.getInterfaceI(), isGeneralPool);
            }
        }

        // update deliverydate of the uniquePoolItems of the corresponding packingNote
        pdUniqueItem.updateUniquePoolItemsDeliveryDate(pn.getNoteNumber(), pn.getDeliveryDate());

        //is there an active delivery note remark for the plant and the delivery date?
        long dnrID = pdDeliveryNoteRemark.getActiveDeliveryNoteRemarkForPlantAndDeliveryDate(plant.getID(), pn.getDeliveryDate());
        // An id of 0 or less means there is no active remark for the plant on that date, and the
        // note keeps its current remark link.
        if (dnrID > 0) {
            pn.setDeliveryNoteRemark(new DeliveryNoteRemark(dnrID));
        }

        if (hasORSDeposit()) {
            pdUniqueORPack.updateForPackingNote(pn.getID());
        }

        // All header changes made above reach the database through this one store.
        deliveryService.genericStore(pn);

        // Holds the same origins as isSalesOrder. Unique bundles are updated, and overuse checked,
        // only for notes that are not sales orders.
        boolean pnForOveruseOrForUpdateUniqueBundle = pn.getOrigin() != 11
                && pn.getOrigin() != 12
                && pn.getOrigin() != 13;
        if (pnForOveruseOrForUpdateUniqueBundle) {
            pdUniqueBundle.updateUniqueBundlesOnProcessedDeliveryNote(pn.getNoteNumber());
        }

        // release the packing note from the workstation
        pdPackingNote.updateInProcessAtWorkstation(pn.getID(), session.getWorkstationID(), false);

        // Overuse history is written only when free-of-charge is tracked per date, FREEOFCHARGECPL
        // is 2, and the note is not a sales order.
        if (ABSServerUtils.getBooleanSetting(plant, "FREEOFCHARGEINCPLPERDATE") &&
                ABSServerUtils.getIntSetting(session.getCurrentBusinessUnit().getPlant(), "FREEOFCHARGECPL") == 2
                && pnForOveruseOrForUpdateUniqueBundle) {
            createOveruseHistoryAndEmailDocument(pn);
        }

        // Skipped when settlement is active. A failure there goes to the exception handler instead
        // of being thrown from this method.
        updateFirstServiceDate(ssSETTLEMENTACTIVE, pn);
        // for rejected items (origin 21) a follow-up packing note is created for the shortage
        if (pn.getOrigin() == 21) {
            // Only lines of origin 21 with a positive shortage add to the follow-up note. It is
            // created once, on the first such line, and the id check tells a still unsaved note
            // from the created one.
            PackingNote newPn = new PackingNote();
            for (PackingNoteLine pnl : lines) {
                // Example: 10 to be delivered and 7 delivered gives a shortage of 3 for the
                // follow-up line.
                int mShortage = pnl.getToBeDeliveredAmount() - pnl.getDeliveredAmount();
                if (pnl.getOrigin() == 21) {
                    if (mShortage > 0) {
                        if (newPn.getID() < 0) {
                            newPn = createNewPackingNote(pn, customer);
                        }

                        ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomerLoadInfo(Date.valueOf(LocalDate.now()), pn.getCustomer().getID(), pnl.getProduct().getID(), pnl.getSizeDefinition().getID(), pnl.getFinishingMethod().getID());
                        long newPnlId = createPackingNoteLine(pnl, plpc, newPn, mShortage);
                        List<PackingNoteLineNonConf> listPNLNC = pdPackingNoteLineNonConf.loadAllByRejectReasonPriority(pnl.getID());
                        // The remainder starts at the delivered amount and is used up by the
                        // non-conformities in reject-reason priority order. Whatever a reason
                        // cannot cover becomes a non-conformity of that quantity on the new line.
                        PackingNoteAmounts packingNoteAmounts = new PackingNoteAmounts(0, pnl.getDeliveredAmount(), pnl.getDeliveredAmount());

                        for (PackingNoteLineNonConf pnlnc : listPNLNC) {
                            calculateShortage(pnlnc.getQuantity(), packingNoteAmounts);

                            if (packingNoteAmounts.getMShort() > 0) {
                                createNewPackingNoteLineNonConf(pnlnc, newPnlId, packingNoteAmounts.getMShort());
                            }
                        }
                    }
                }
                // createPackingNoteLine gives the follow-up line the shortage as its no-charge
                // count. Here the original line keeps only its delivered amount as no-charge
                // previously rejected.
                if (pnl.getNoChargePrevRejected() > 0) {
                    pdPackingNoteLine.updateColumn("PACKINGNOTELINE", "NOCHARGEPREVREJECTED", pnl.getID(), Integer.valueOf(pnl.getDeliveredAmount()));
                }
            }
        }
        return pn;
    }


    /**
     * Takes one reason's quantity from the remainder. With remainder 5, quantity 3 gives delivered
     * 3, remainder 2, short 0, while quantity 8 gives delivered 5, remainder 0, short 3. With
     * remainder 0, quantity 4 gives delivered 0, short 4.
     */
    private static void calculateShortage(int quantity, PackingNoteAmounts packingNoteAmounts) {
        if (quantity <= packingNoteAmounts.getMRemainder()) {
            packingNoteAmounts.setMRemainder(packingNoteAmounts.getMRemainder() - quantity);
            packingNoteAmounts.setMDelivered(quantity);
            packingNoteAmounts.setMShort(0);
        } else if (packingNoteAmounts.getMRemainder() == 0) {
            packingNoteAmounts.setMDelivered(0);
            packingNoteAmounts.setMShort(quantity);
        } else {
            packingNoteAmounts.setMDelivered(packingNoteAmounts.getMRemainder());
            packingNoteAmounts.setMRemainder(packingNoteAmounts.getMRemainder() - quantity);

            if (packingNoteAmounts.getMRemainder() < 0) {
                packingNoteAmounts.setMShort(-1 * packingNoteAmounts.getMRemainder());
                packingNoteAmounts.setMRemainder(0);
            }
        }
    }

    /**
     * Builds the follow-up note for rejected items. It is dated on the customer's next delivery
     * date after today, with status 10 and origin 21, and links back through
     * followUpForRejectNoteID. It copies distribution point, business units, transport article and
     * delivery point from the original and is created in the database before its lines.
     */
    private PackingNote createNewPackingNote(PackingNote pn, Customer customer) throws ServerArchipelException {
        Date deliveryDate = customerService.getNextDeliveryDateForCustomer(customer.getID(), Date.valueOf(LocalDate.now()));
        PackingNote newPN = new PackingNote();
        newPN.setNoteNumber(pdPackingNote.getNoteNumber(getCurrentBusinessUnit().getCode()));
        newPN.setDeliveryDate(deliveryDate);
        newPN.setStatus(new Status(appServerCache.getStatusID("PN", "10", getCurrentLocale())));
        newPN.setDistributionPoint(pn.getDistributionPoint());
        List<PlantDepartment> processBUPlantDept = getProcessBUPlantDept(pn);
        // The plant department is picked from the departments of the process business unit's
        // plant, and getProcessBUPlantDept fills that plant in when needed.
        newPN.setPlantDepartment(ServerSessionMgr.getCurrentSession().getDefaultPlantDepartmentForSession(true, processBUPlantDept));
        newPN.setRemark(res.getString("msgRejection"));
        newPN.setReferenceNumber(res.getString("msgRejection"));
        newPN.setProcessBU(pn.getProcessBU());
        newPN.setInvoiceBU(pn.getInvoiceBU());
        newPN.setInternalProcessingBU(pn.getInternalProcessingBU());
        newPN.setTransportArticle(pn.getTransportArticle());
        newPN.setDeliveryPoint(pn.getDeliveryPoint());
        // The route comes from the distribution point schedule for that day. A customer route stop
        // for the date overrides it and also supplies the stop number, which is 0 without one.
        Route route = pdRoute.getRouteForDistributionPointAndDay(pn.getDistributionPoint().getID(), ABSDateUtils.getABSDayOfWeek(deliveryDate), deliveryDate);
        newPN.setRoute(route);
        newPN.setProductionDate(Date.valueOf(LocalDate.now()));
        RouteStop routeStop = pdRouteStop.getRouteStopForCustomerForDate(pn.getDistributionPoint().getDepartment().getCustomer().getID(), deliveryDate, pn.getDeliveryPoint().getID(), pn.getProcessBU().getID());
        Stop stop = pdStop.getStopForCustomerForDate(pn.getCustomer().getID(), deliveryDate);
        if (routeStop != null) {
            newPN.setRoute(routeStop.getRoute());
        }
        newPN.setStop(stop);
        newPN.setStopNumber(routeStop != null ? routeStop.getStopNumber() : 0);
        // Route control and packing deadline are set only when the original note has a route. They
        // use that route, not the one chosen above, on the new delivery date.
        if (pn.getRoute() != null) {
            RouteControl routeControl = pdRouteControl.getRouteControlForRouteAndDate(pn.getRoute().getID(), deliveryDate);
            newPN.setRouteControl(routeControl);
            newPN.setDeadline(routeControl != null ? routeControl.getPackingDeadline() : null);
        }
        newPN.setSequenceNumber((byte) 1);
        newPN.setOccupancy((short) 100);
        newPN.setCleanReturn(false);
        newPN.setOrigin(21);
        newPN.setOriginalDate(deliveryDate);
        newPN.setEndDateForUse(deliveryDate);
        newPN.setDayNumber(ABSDateUtils.getABSDayOfWeek(deliveryDate));
        newPN.setWeek(ABSDateUtils.getWeekNumber(deliveryDate));
        newPN.setYear(ABSDateUtils.getYearNumber(deliveryDate));
        newPN.setFollowUpForRejectNoteID(pn.getID());
        pdPackingNote.create(newPN);
        return newPN;
    }

    /**
     * Creates a follow-up line whose variation and to-be-delivered amounts are the shortage, with
     * no standard amount. PackingNoteGenerator computes the delivered amount from the customer
     * product list. The line has price 0 and no replacements, and its no-charge previously
     * rejected count is the shortage only when the source line had such items. Returns the new
     * line id.
     */
    private long createPackingNoteLine(PackingNoteLine pnl, ProductListPerCustomer plpc, PackingNote newPn, int mShortage) throws ServerArchipelException {
        PackingNoteLine newPNL = new PackingNoteLine();
        newPNL.setPackingNote(newPn);
        newPNL.setPackingSequence(pnl.getProduct().getPackingSequence());
        newPNL.setProduct(pnl.getProduct());
        newPNL.setSizeDefinition((pnl.getSizeDefinition()));
        newPNL.setFinishingMethod(pnl.getFinishingMethod());
        newPNL.setPutUpType(1);
        newPNL.setStandardAmount(0);
        newPNL.setVariationAmount(mShortage);
        newPNL.setToBeDeliveredAmount(mShortage);
        Main.getBean(PackingNoteGenerator.class).calculateDeliveredAmountForPNL(newPn, newPNL, plpc);
        newPNL.setPrice(0.0);
        newPNL.setDiscount((byte) 0);
        newPNL.setLocation(null);
        newPNL.setRemarkForPackingInstructions(null);
        newPNL.setCustomCode(pnl.getCustomCode());
        newPNL.setCustomDesc(pnl.getCustomDesc());
        newPNL.setReplacementQty(0);
        newPNL.setAutoReplacementQty(0);
        newPNL.setAdjustmentReason(null);
        if (pnl.getNoChargePrevRejected() > 0) {
            newPNL.setNoChargePrevRejected(mShortage);
        } else {
            newPNL.setNoChargePrevRejected(0);
        }
        newPNL.setUpdateRentQty(0);
        newPNL.setOrigin(21);
        newPNL.setInvoiceHeader(null);
        return pdPackingNoteLine.create(newPNL, false);
    }

    /**
     * Copies only the reject reason. The quantity is the part of that reason that the delivered
     * amount did not cover.
     */
    private void createNewPackingNoteLineNonConf(PackingNoteLineNonConf pnlnc, long newPnlID, int shortage) throws ServerArchipelException {
        PackingNoteLineNonConf newPNLNC = new PackingNoteLineNonConf(newPnlID);
        newPNLNC.setRejectReason(pnlnc.getRejectReason());
        newPNLNC.setQuantity(shortage);
        pdPackingNoteLineNonConf.create(newPNLNC, false);
    }

    /**
     * Fills in the process business unit's plant from the database when it is missing, then uses
     * that plant's departments. When the plant holds none in memory, they are loaded by plant id.
     * This changes the note's business unit object in place.
     */
    private List<PlantDepartment> getProcessBUPlantDept(PackingNote pn) throws ServerArchipelException {
        if (pn.getProcessBU().getPlant() == null) {
            long idPlant = HelperService.getIDByCode("BUSINESSUNIT", "BUSINESSUNIT_ID", "PLANT_ID", Long.valueOf(pn.getProcessBU().getID()));
            pn.getProcessBU().setPlant(new Plant(idPlant));
        }

        List<PlantDepartment> processBUPlantDept = pn.getProcessBU().getPlant().getAllPlantDepartments();
        if (processBUPlantDept == null || processBUPlantDept.isEmpty()) {
            long plantID = pn.getProcessBU().getPlant().getID();
            processBUPlantDept = pdPlantDepartment.loadAll(plantID);
        }
        return processBUPlantDept;
    }

    /**
     * Bin notes, and lines with no delivered, variation or standard quantity, are not checked.
     * Otherwise a legacy product code that is null or not a long throws NumberFormatException,
     * which aborts processing with a message naming the product code.
     */
    private void validateLecacyProductCodeForDOS(boolean binNote, PackingNoteLine pnl) throws ServerArchipelException {
        if (!binNote) {
            if ((pnl.getDeliveredAmount() + pnl.getVariationAmount() + pnl.getStandardAmount()) > 0) {
                try {
                    //validate provided legacycode for Product
                    Long.parseLong(pnl.getProduct().getLegacyProductCode());
                } catch (NumberFormatException e) {
                    throw new ServerArchipelException(res.getString("Product_legacy_code") + " " + pnl.getProduct().getCode() + "!", e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Uses the customer's ordering stock room unless USESTOCKROOMPRIORITY is on or the customer
     * has none; then the highest-priority stock room is used. Returns null for sales orders or
     * without the stock module.
     */
    private StockRoom calculateStockRoom(Plant plant, PackingNote pn, boolean isSalesOrder) throws ServerArchipelException {
        StockRoom stockRoom = null;
        if (!isSalesOrder && useStockModule) {
            if (!ABSServerUtils.getBooleanSetting(plant, "USESTOCKROOMPRIORITY") && pn.getCustomer().getOrderingStockRoom() != null) {
                stockRoom = pn.getCustomer().getOrderingStockRoom();
            } else {
                stockRoom = stockRoomService.getStockRoomHighestPriority();
            }
        }
        return stockRoom;
    }

    /**
     * Catches any exception, so a null legacy code fails from replace just as a non-numeric one
     * fails from parsing. Spaces are removed first, so "12 345" parses as 12345. The department
     * code must also fit in an int, while the customer number may be any long.
     */
    private void validateLegacyCustomerDepartmentCode(PackingNote pn, boolean binNote, boolean writeDelToDOS, boolean writeWeightToDOS) throws ServerArchipelException {
        try {
            //validate provided legacycode for Customer
            Long.parseLong(pn.getCustomer().getLegacyCustomerNumber().replace(SPACE, ""));
        } catch (Exception e) {
            if (!binNote) {
                if (writeDelToDOS || writeWeightToDOS) {
                    throw new ServerArchipelException(res.getString("Customer_legacy_code"), e.getMessage(), e);
                }
            }
        }

        try {
            //validate provided legacycode for Department
            Integer.parseInt(pn.getDepartment().getLegacyDepartmentCode().replace(SPACE, ""));
        } catch (Exception e) {
            if (!binNote) {
                if (writeDelToDOS || writeWeightToDOS) {
                    throw new ServerArchipelException(res.getString("Department_legacy"), e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Only containers with non-zero gross weight and a weighing category count. With legacy weight
     * writing on for a non-bin note, only the category's legacy code is checked and no weighing
     * history is written. Otherwise the net weight goes into the weighing history row.
     */
    private void writeWeighingHistory(PackingNote pn, boolean binNote, boolean writeWeightToDOS, boolean isSalesOrder) throws ServerArchipelException {
        if (!isSalesOrder && pn.getAllPNContainers() != null && !(pn.getAllPNContainers().isEmpty())) {
            //get only the containers with real weight
            List<PackingNoteContainer> pncListToProcess = pn.getAllPNContainers().stream()
                    .filter(pnc1 -> pnc1.getGrossWeight() != 0.0 && pnc1.getWeighingCategory() != null).collect(Collectors.toList());
            for (PackingNoteContainer pnc : pncListToProcess) {
                if (!binNote && writeWeightToDOS) {
                    try {
                        //validate provided legacycode of the weighing category
                        Integer.parseInt(pnc.getWeighingCategory().getLegacyWeighingCategoryCode());
                    } catch (NumberFormatException e) {
                        throw new ServerArchipelException(res.getString("Weighing_category") + " " + pnc.getWeighingCategory().getCode() + "!", e.getMessage(), e);
                    }
                } else {
                    //there could be already a weighing history record, so lets search for it and add the weight on it
                    createUpdateWeighingHistoryWhenProcessingDN(pn, pnc);
                }
                // Origin 8 notes book their net weight as soil weight in the history, so no soil
                // portion is added to their containers.
                if (pn.getOrigin() != 8) {
                    //the soil weight is calculated based on soil percentage and added to the gross weight
                    double val = getSoilPortionForPackingNoteContainer(pn, pnc);
                    pnc.setGrossWeight(pnc.getGrossWeight() + val);
                    pnc.setSoilPortion(val);
                    pnc.setDbFlag('U');
                }

            }
        }

    }

    /**
     * Creates each variation with a non-zero amount from the outscan sort batch, skipping sales
     * orders and rejected-items notes. A unique-constraint failure means the same variation
     * exists; it is reported to the listener and the next one is tried, so the note still
     * processes.
     */
    private void createDVFromOutscanSortBatch(ProxyCallbackProgressListenerWithLogger proxyPL,
                                              List<DeliveryVariations> deliveryVariationsFromOSB, boolean isSalesOrder, boolean isDeliverRejectedItems) throws ServerArchipelException {
        if (!isSalesOrder && deliveryVariationsFromOSB != null && !deliveryVariationsFromOSB.isEmpty() && !isDeliverRejectedItems) {
            //delivery variations from outscanupdatesortbatch

            for (int i = 0; i < deliveryVariationsFromOSB.size(); i++) {
                DeliveryVariations dv = deliveryVariationsFromOSB.get(i);
                if (proxyPL != null) {

                    proxyPL.setMessage(" Create Delivery from OutscanSortBatch:  ");
                    proxyPL.setMessage(res.getString("amount: ") + " " + dv.getAmount());
                }
                try {
                    if (dv.getAmount() != 0) {//no need to create DV with zero amount
                        deliveryService.genericCreate(dv);
                    }
                } catch (UniqueConstrainedException uce) {
                    if (proxyPL != null) {
                        proxyPL.setMessage(" Same dv was already created  " + dv.getAmount() + " " + dv.getAdjustmentReason().getCode());
                    }
                }
            }
        }
    }

    /**
     * For origin 3 both the caller's onSiteInventory flag and RECORDONSITEINVENTORY must be on;
     * other origins need only the setting. Origins 7, 11 and 12 never update, and lines with
     * nothing delivered are skipped. Correction tickets pass type 3 and others type 2.
     */
    private void updateOnSiteInventoryAdjustment(Plant plant, PackingNote pn, boolean correctionTicket, boolean onSiteInventory,
                                                 PackingNoteLine pnl) throws ServerArchipelException {
        boolean recordOnSiteInventory = ABSServerUtils.getBooleanSetting(plant, "RECORDONSITEINVENTORY");
        boolean updateOnSiteInventroy = pn.getOrigin() == 3
                ? onSiteInventory && recordOnSiteInventory
                : recordOnSiteInventory;
        if (pn.getOrigin() != 11
                && pn.getOrigin() != 7
                && pn.getOrigin() != 12
                && updateOnSiteInventroy) {
            if (pnl.getDeliveredAmount() != 0) {
                pdOnSiteInventoryAdjustment.updateOnSiteInventoryAdjustment(pn.getDeliveryDate(), pn.getCustomer().getID(),
                        pn.getDistributionPoint().getID(), pnl.getProduct().getID(), pnl.getSizeDefinition().getID(),
                        pnl.getFinishingMethod().getID(), correctionTicket ? 3 : 2,
                        String.valueOf(pn.getNoteNumber()), pnl.getDeliveredAmount(), true, null, true);

                // also update the content products of a pack
                ArrayList<PackContents> pnlc = pdPackContents.getAggregateContent(pnl.getProduct().getID(), pn.getDeliveryDate());
                // Each content product of a pack gets the delivered amount times its content
                // amount, so 4 packs holding 5 items each add 20.
                if (pnlc != null && !pnlc.isEmpty()) {
                    for (PackContents pc : pnlc) {
                        pdOnSiteInventoryAdjustment.updateOnSiteInventoryAdjustment(pn.getDeliveryDate(), pn.getCustomer().getID(),
                                pn.getDistributionPoint().getID(), pc.getProduct().getID(), pc.getSizeDefinition().getID(),
                                pc.getFinishingMethod().getID(), correctionTicket ? 3 : 2,
                                String.valueOf(pn.getNoteNumber()), pnl.getDeliveredAmount() * pc.getAmount());
                    }
                }

            }
        }
    }

    /**
     * Returns the soil percentage of the net weight, rounded by formatting and parsing with the
     * default locale. Example: gross 22, tare 2 and 5 percent give 1.0. A percentage of 0 or less
     * returns 0.
     */
    private double getSoilPortionForPackingNoteContainer(PackingNote pn, PackingNoteContainer pnc) throws ServerArchipelException {
        double val = 0;

        double soilPercentage = pdWeighingCategoryPerCustomer.getWeighingCategoryPerCustomerSoilPercentage(
                pn.getCustomer().getID(), pnc.getWeighingCategory().getID(), pn.getDeliveryDate());
        if (soilPercentage > 0) {
            NumberFormat formatter;
            formatter = NumberFormat.getNumberInstance(Locale.getDefault());

            val = (pnc.getGrossWeight() - pnc.getTareWeight()) * soilPercentage / 100; //take net weight after tareweight
            //round to required decimal according to the weightDecimals
            formatter.setMaximumFractionDigits(Math.max(pnc.getWeightDecimals(), 1)); // dont set it below 1 even if number of decimals is 0
            try {
                val = formatter.parse(formatter.format(val)).doubleValue();
            } catch (ParseException e) {
                // A parse failure goes to the exception handler, and val keeps the unrounded value
                // computed above.
                ExceptionHandlerServer.handle(e);
            }
        }
        return val;
    }

    /**
     * Walks the note's positive variations for the line's product, size and finishing method,
     * using up the delivered quantity in mQuantity. Each variation may create a rental quantity
     * adjustment, a negative return for rentals with an end date, or a shortage variation for what
     * delivered items plus outstanding loans did not cover. After the loop, one remaining-shortage
     * or over-delivery variation may be created for the line.
     */
    private Date createShortgeAndOverDeliveryDV(long workstationPlantDepartmentId, boolean ssSETTLEMENTACTIVE,
                                                PackingNoteLine pnl, ProductListPerCustomer plpc,
                                                ProductListPerDistributionPoint plpdp, Plant plant,
                                                List<DeliveryVariations> dvPerPN) throws ServerArchipelException {
        // Read again for each line. The SCANSANDCOUNTS settings matter only when started from
        // scans and counts, and OVERUNDERDELIVERYDATE 0 dates new shortage variations on the day
        // after delivery.
        int sysSettingSCANSANDCOUNTSSHORTAGES = ABSServerUtils.getIntSetting(plant, "SCANSANDCOUNTSSHORTAGES");
        int sysSettingSCANSANDCOUNTSOVERDEL = ABSServerUtils.getIntSetting(plant, "SCANSANDCOUNTSOVERDEL");

        int settingOVERUNDERDELIVERYDATE = ABSServerUtils.getIntSetting(plant, "OVERUNDERDELIVERYDATE");

        PackingNote pn = pnl.getPackingNote();
        // The delivery standard for the distribution point and note sequence decides whether
        // shortages and over-deliveries are corrected at all.
        StandardDelivery delivStd = pdStandardDelivery.getDeliveryStandard(pn.getDistributionPoint().getID(), pn.getSequenceNumber());

        Date rqaDateCheck = pn.getDeliveryDate();

        // False for the origins excluded in isCreateDV, for clean returns, and when the customer
        // product list allows sales.
        boolean createDV = isCreateDV(pnl, sysSettingSCANSANDCOUNTSSHORTAGES, sysSettingSCANSANDCOUNTSOVERDEL) && (plpc == null || plpc.getAllowSales() != 1);

        // Fixed-delivery lines need the module, a product list row, and circulation inventory
        // adjustment set to 1. They neither create shortages nor use up quantity in the loop.
        boolean isFixedDelivery = hasFixedDeliveryAdjustCirc && plpdp.getID() > 0 && plpdp.getAdjustCircInventory() == 1;

        // The product group can switch off shortage or over-delivery corrections for all its
        // products.
        ProductGroup pg = pdProductGroup.getProductGroupForProduct(pnl.getProduct().getID());
        // delivery variations of this packing note for the product, size and finishing method of the line
        List<DeliveryVariations> deliveryVariations = dvPerPN.stream().filter(delVar ->
                delVar.getProduct().getID() == pnl.getProduct().getID()
                        && delVar.getSizeDefinition().getID() == pnl.getSizeDefinition().getID()
                        && delVar.getFinishingMethod().getID() == pnl.getFinishingMethod().getID()
        ).collect(Collectors.toList());

        // negative delivery variations are outstanding loans
        int mOutstandingLoans = -1 * deliveryVariations.stream().filter(delVar -> delVar.getAmount() < 0).mapToInt(DeliveryVariations::getAmount).sum();
        // Example: variations -2, +3 and +5 give outstanding loans 2, and only +3 and +5 are
        // walked through. With 6 delivered, the +3 uses 3-2 = 1 (loans drop to 0) and the +5 uses
        // the other 5.
        int mQuantity = pnl.getDeliveredAmount();
        int qtyDVShortage = 0;
        deliveryVariations = deliveryVariations.stream().filter(delVar -> delVar.getAmount() > 0).collect(Collectors.toList());
        // The comparator decides which variation uses the delivered quantity first. Its order
        // depends on hasRelatedLoanBilling.
        Collections.sort(deliveryVariations, new PackingNoteGenerator.MyProcessDeliveryVariationsComparator(hasRelatedLoanBilling));

        for (DeliveryVariations delVarForRQA : deliveryVariations) {
            // With settlement active, rental variations are skipped entirely. Under related loan
            // billing, so are origin-3 variations without a reason code of inventory trigger 11.
            if (ssSETTLEMENTACTIVE && (delVarForRQA.isUpdateRentQty() ||
                    (hasRelatedLoanBilling
                            && delVarForRQA.getOrigin() == 3
                            && (delVarForRQA.getReasonCode() == null || delVarForRQA.getReasonCode().getInventoryTrigger() != 11)))
            ) {
                continue;
            }

            // While delivered quantity is left, each variation is matched against it. Once it
            // reaches 0, the else branch only creates shortages.
            if (mQuantity > 0) {
                if (delVarForRQA.isUpdateRentQty()) {
                    // The rental adjustment is made before any shortage handling. It may move the
                    // returned check date earlier when the variation has an earlier charge start
                    // date.
                    rqaDateCheck = createUpdateRQAForDeliveryVar(pn, rqaDateCheck, plpdp, mQuantity, delVarForRQA);

                    if (rentBusinessUnitSystemSetting != 0) {
                        pdDeliveryVariations.updateRentBusinessUnitFromPLPC(plpc, pn.getProcessBU().getID());
                    }
                }
                // On origin 2 notes, only variations whose adjustment reason has inventory trigger
                // 3 are handled.
                if (createDV && (pn.getOrigin() != 2
                        || (delVarForRQA.getAdjustmentReason() != null
                        && delVarForRQA.getAdjustmentReason().getInventoryTrigger() == 3))) {
                    // Creates a negative copy dated on the rental end date for the part delivered
                    // now: delivering 4 against a rental of 6 gives -4. The copy is loaded from
                    // the original so all its fields carry over.
                    if (delVarForRQA.isUpdateRentQty() && delVarForRQA.getEndDate() != null) {
                        //rental with predefined end date
                        DeliveryVariations dv = new DeliveryVariations(delVarForRQA.getID());
                        pdDeliveryVariations.loadInfo(dv);
                        dv.setDeliveryDate(delVarForRQA.getEndDate());
                        dv.setOrigin(5);
                        dv.setFixedAmount(false);
                        dv.setAmount(-Math.min(mQuantity, delVarForRQA.getAmount()));
                        dv.setCauseNote(pn);
                        dv.setProcessed(false);

                        // Only for the SMG company, the new variation's reference holds the id of
                        // the rental variation it came from.
                        if (CustomerCode.SMG.getCode().equalsIgnoreCase(getCompanyShortName())) {
                            dv.setReference(String.valueOf(delVarForRQA.getID()));
                        }
                        dv.setPackingNote(null);
                        dv.setEndDate(null);

                        if (workstationPlantDepartmentId > 0 && startedFromScansAndCounts) {
                            dv.setPlantDepartment(new PlantDepartment(workstationPlantDepartmentId));
                        } else {
                            dv.setPlantDepartment(pn.getPlantDepartment());
                        }

                        // The id is reset to 0 before createOrStoreDV, so the copy is not written
                        // under the original's id.
                        dv.setID(0L);
                        pdDeliveryVariations.createOrStoreDV(dv, true);
                    }
                    // Origin-7 variations and fixed-delivery lines neither create shortages nor
                    // use up delivered quantity here.
                    if (!isFixedDelivery && delVarForRQA.getOrigin() != 7) {

                        // Subtypes 2 and 3 ignore outstanding loans, both when the shortage is
                        // computed and when delivered quantity is used up.
                        // updatePackingNoteLineAfterShortage lowers the matching no-charge count
                        // for them.
                        boolean isShortageOrRejected = delVarForRQA.getSoilCountSubType() == 2
                                || delVarForRQA.getSoilCountSubType() == 3;

                        // Shortages are created only when the delivery standard corrects them, the
                        // note is no cleanroom batch, the product group allows it, and, from scans
                        // and counts, SCANSANDCOUNTSSHORTAGES is 1.
                        if (delivStd.isCorrectShortages() &&
                                !(pn.isCleanroomBatch())
                                && !pg.isCorrectionShortages() &&
                                (!startedFromScansAndCounts || (startedFromScansAndCounts && sysSettingSCANSANDCOUNTSSHORTAGES == 1)))
                        {
                            if (!delVarForRQA.isUpdateRentQty()
                                    && (!hasRelatedLoanBilling
                                    || delVarForRQA.getOrigin() != 3
                                    || (delVarForRQA.getReasonCode() != null && delVarForRQA.getReasonCode().getInventoryTrigger() == 11))) {
                                // Ordinary variations subtract loans unless their subtype is
                                // shortage or rejected. Rentals and related-loan variations
                                // subtract loans only without related loan billing and without an
                                // end date.
                                qtyDVShortage = processShortage(workstationPlantDepartmentId, pnl, settingOVERUNDERDELIVERYDATE, isShortageOrRejected ? 0 : mOutstandingLoans, mQuantity, qtyDVShortage, delVarForRQA);
                            } else {
                                qtyDVShortage = processShortage(workstationPlantDepartmentId, pnl, settingOVERUNDERDELIVERYDATE,
                                        !hasRelatedLoanBilling && delVarForRQA.getEndDate() == null ? mOutstandingLoans : 0,
                                        mQuantity, qtyDVShortage, delVarForRQA);
                            }
                        }

                        if (!delVarForRQA.isUpdateRentQty()
                                && (!hasRelatedLoanBilling
                                || delVarForRQA.getOrigin() != 3
                                || (delVarForRQA.getReasonCode() != null && delVarForRQA.getReasonCode().getInventoryTrigger() == 11))) {
                            // Uses up only the part not already covered by loans, and never more
                            // than is left. Example: amount 3, loans 2 and 6 left uses 1 and
                            // leaves 5.
                            mQuantity -= Math.min(mQuantity, Math.max(delVarForRQA.getAmount() - (isShortageOrRejected ? 0 : mOutstandingLoans), 0));
                            if (!isShortageOrRejected) {
                                mOutstandingLoans -= Math.min(mOutstandingLoans, delVarForRQA.getAmount());
                            }
                        } else if (!hasRelatedLoanBilling && delVarForRQA.getEndDate() == null) {
                            mQuantity -= Math.min(mQuantity, Math.max(delVarForRQA.getAmount() - mOutstandingLoans, 0));
                            mOutstandingLoans -= Math.min(mOutstandingLoans, delVarForRQA.getAmount());
                        } else {
                            // Rentals with an end date, and variations under related loan billing,
                            // use up their full amount without loans.
                            mQuantity -= Math.min(mQuantity, delVarForRQA.getAmount());
                        }
                    }
                }
            }
            else {
                // nothing left of the delivered quantity
                if (createDV && delivStd.isCorrectShortages() &&
                        !(pn.isCleanroomBatch())
                        && !pg.isCorrectionShortages() &&
                        (!startedFromScansAndCounts || (startedFromScansAndCounts && sysSettingSCANSANDCOUNTSSHORTAGES == 1)) &&
                        !isFixedDelivery && delVarForRQA.getOrigin() != 7) {

                    // With nothing delivered, an ordinary variation is short by its amount less
                    // the outstanding loans. Rentals create the shortage directly and subtract
                    // loans only without related loan billing and without an end date.
                    if (!delVarForRQA.isUpdateRentQty()
                            && (!hasRelatedLoanBilling
                            || delVarForRQA.getOrigin() != 3
                            || (delVarForRQA.getReasonCode() != null && delVarForRQA.getReasonCode().getInventoryTrigger() == 11))) {
                        qtyDVShortage = processShortage(workstationPlantDepartmentId, pnl, settingOVERUNDERDELIVERYDATE, mOutstandingLoans, 0, qtyDVShortage, delVarForRQA);
                    } else {
                        boolean addOutstandinLoans = !hasRelatedLoanBilling && delVarForRQA.getEndDate() == null;

                        createDVForShortage(delVarForRQA, (addOutstandinLoans ? mOutstandingLoans : 0), pn,
                                workstationPlantDepartmentId,
                                settingOVERUNDERDELIVERYDATE == 0 ? ABSDateUtils.getDatePlusDays((pn.getDeliveryDate()), 1) : pn.getDeliveryDate());
                        // Example: amount 5 and loans 2 give a new variation of 3, and the line's
                        // matching no-charge count drops by 3.
                        int qtyForShortageFromThisDV = delVarForRQA.getAmount() - (addOutstandinLoans ? mOutstandingLoans : 0);
                        if (qtyForShortageFromThisDV > 0) {
                            updatePackingNoteLineAfterShortage(pnl, qtyForShortageFromThisDV, delVarForRQA);
                        }
                        qtyDVShortage += qtyForShortageFromThisDV;
                    }

                    if (!hasRelatedLoanBilling && delVarForRQA.getEndDate() == null) {
                        mQuantity -= Math.max(mQuantity, Math.max(delVarForRQA.getAmount() - mOutstandingLoans, 0));
                        mOutstandingLoans -= Math.min(mOutstandingLoans, delVarForRQA.getAmount());
                    } else {
                        mQuantity -= Math.max(mQuantity, delVarForRQA.getAmount());
                    }
                }
            }
        } //  end of loop over all outstanding deliveryVariations for current productSizeFinishingmethod

        // Origin-2 lines count only when started from scans and counts, and origin-17 lines never
        // get the final shortage or over-delivery variation.
        if (createDV && (startedFromScansAndCounts || pnl.getOrigin() != 2)
                && pnl.getOrigin() != 17) {
            DeliveryVariations dv = buildDeliveryVariationForDistributedShortages(workstationPlantDepartmentId, pnl, sysSettingSCANSANDCOUNTSSHORTAGES);

            if (pnl.getToBeDeliveredAmount() > pnl.getDeliveredAmount() //shortage occurred
                    && delivStd.isCorrectShortages() && !(pn.isCleanroomBatch())
                    && !pg.isCorrectionShortages() && (!startedFromScansAndCounts || (startedFromScansAndCounts && sysSettingSCANSANDCOUNTSSHORTAGES == 1))) {

                // Only the shortage not already created per variation remains. qtyDVShortage is
                // subtracted inside createRemainingShortages.
                createRemainingShortages(pnl, dv, qtyDVShortage);
            } else if (pnl.getDeliveredAmount() > pnl.getToBeDeliveredAmount() && mQuantity > 0 && //overdelivery occurred
                    delivStd.isCorrectOverDeliveries() && !(pn.isCleanroomBatch())
                    && !pg.isCorrectionOverDeliveries() && (!startedFromScansAndCounts || (startedFromScansAndCounts && sysSettingSCANSANDCOUNTSOVERDEL == 1))) {
                // Over-delivery is stored as a negative variation: 12 delivered against 10 gives
                // -2. It needs delivered quantity left after the loop, and is dated the next day
                // when OVERUNDERDELIVERYDATE is 0, else on the delivery date.
                dv.setDeliveryDate(settingOVERUNDERDELIVERYDATE == 0 ? ABSDateUtils.getDatePlusDays((pn.getDeliveryDate()), 1) : pn.getDeliveryDate());
                dv.setAmount(-1 * (pnl.getDeliveredAmount() - pnl.getToBeDeliveredAmount()));
                pdDeliveryVariations.createOrStoreDV(dv, true);
            }
        }
        return rqaDateCheck;
    }

    /**
     * Builds an unsaved variation for the line, dated one day after delivery.
     * createRemainingShortages keeps that date, while the over-delivery branch replaces it. With
     * SCANSANDCOUNTSSHORTAGES 0, the workstation department is not used even when started from
     * scans and counts.
     */
    private DeliveryVariations buildDeliveryVariationForDistributedShortages(long workstationPlantDepartmentId, PackingNoteLine pnl, int sysSettingSCANSANDCOUNTSSHORTAGES) {
        PackingNote pn = pnl.getPackingNote();
        //create delivery variation for distributed shortages
        DeliveryVariations dv = new DeliveryVariations();
        dv.setDistributionPoint(pn.getDistributionPoint());
        dv.setDeliveryDate((ABSDateUtils.getDatePlusDays((pn.getDeliveryDate()), 1)));
        dv.setOrigin(5);
        dv.setCauseNote(pn);
        if (workstationPlantDepartmentId > 0 && startedFromScansAndCounts && sysSettingSCANSANDCOUNTSSHORTAGES != 0) {
            dv.setPlantDepartment(new PlantDepartment(workstationPlantDepartmentId));
        } else {
            dv.setPlantDepartment(pn.getPlantDepartment());
        }
        dv.setProduct(pnl.getProduct());
        dv.setSizeDefinition(pnl.getSizeDefinition());
        dv.setFinishingMethod(pnl.getFinishingMethod());
        return dv;
    }

    /**
     * A shortage exists only when the variation asks for more than the delivered quantity plus
     * loans. Example: amount 8, delivered 5 and loans 1 give a new variation of 2, and the running
     * total grows by 2. Otherwise the total is returned unchanged.
     */
    private int processShortage(long workstationPlantDepartmentId, PackingNoteLine pnl, int settingOVERUNDERDELIVERYDATE, int mOutstandingLoans, int mQuantity, int qtyDVShortage, DeliveryVariations delVarForRQA) throws ServerArchipelException {
        if (delVarForRQA.getAmount() > mQuantity + mOutstandingLoans) {
            PackingNote pn = pnl.getPackingNote();
            createDVForShortage(delVarForRQA, mQuantity + mOutstandingLoans, pn,
                    workstationPlantDepartmentId,
                    settingOVERUNDERDELIVERYDATE == 0 ? ABSDateUtils.getDatePlusDays((pn.getDeliveryDate()), 1) : pn.getDeliveryDate());
            int qtyForShortageFromThisDV = delVarForRQA.getAmount() - mQuantity - mOutstandingLoans;
            updatePackingNoteLineAfterShortage(pnl, qtyForShortageFromThisDV, delVarForRQA);
            qtyDVShortage += qtyForShortageFromThisDV;
        }
        return qtyDVShortage;
    }

    /**
     * Besides the excluded note origins and clean returns, companies other than LLG also exclude
     * origin-1 lines. An origin-2 line from scans and counts then needs at least one of the two
     * SCANSANDCOUNTS settings to be non-zero.
     */
    private boolean isCreateDV(PackingNoteLine pnl, int sysSettingSCANSANDCOUNTSSHORTAGES, int sysSettingSCANSANDCOUNTSOVERDEL) {
        PackingNote pn = pnl.getPackingNote();
        boolean createDV = pn.getOrigin() != 11
                && pn.getOrigin() != 12
                && pn.getOrigin() != 3
                && pn.getOrigin() != 4
                && pn.getOrigin() != 5
                && pn.getOrigin() != 6
                && pn.getOrigin() != 7
                && pn.getOrigin() != 8
                && pn.getOrigin() != 9
                && pn.getOrigin() != 10
                && pn.getOrigin() != 16
                && pn.getOrigin() != 14
                && pn.getOrigin() != 21
                && !pn.isCleanReturn();
        if (!(CustomerCode.LLG.getCode().equalsIgnoreCase(getCompanyShortName())) && createDV) {
            createDV = pnl.getOrigin() != 1
                    && (pnl.getOrigin() != 2 || !startedFromScansAndCounts
                    || (sysSettingSCANSANDCOUNTSSHORTAGES + sysSettingSCANSANDCOUNTSOVERDEL) != 0);
        }
        return createDV;
    }

    /**
     * Finds the entry by tax group code, or adds one that takes description and percentage from
     * the first group seen. Amounts then add up: two lines taxed 3.15 and 1.05 under one code give
     * 4.20.
     */
    private void fillPackingNoteTaxesList(PackingNote pn, List<PackingNoteTax> taxes, double tax, TaxGroup foundTaxGroup, double factor) {
        PackingNoteTax pnt = getPackingNoteTaxForCode(taxes, foundTaxGroup.getCode());
        if (pnt == null) {
            pnt = new PackingNoteTax();
            pnt.setPackingnoteID(pn.getID());
            pnt.setTaxGroupCode(foundTaxGroup.getCode());
            pnt.setTaxGroupDescription(foundTaxGroup.getDescription());
            pnt.setTaxPercentage(factor);
            taxes.add(pnt);
        }
        pnt.setAmount(pnt.getAmount() + tax);
    }

    private List<DeliveryVariations> getDeliveryVarListToProcess(PackingNote pn, PackingNoteLine pnl) throws ServerArchipelException {
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("packingnote_id", 1, Long.valueOf(pn.getID()), 9);
        sc.addCondition("product", 1, Long.valueOf(pnl.getProduct().getID()), 9);
        sc.addCondition("finishingMethod", 1, Long.valueOf(pnl.getFinishingMethod().getID()), 9);
        sc.addCondition("sizeDefinition", 1, Long.valueOf(pnl.getSizeDefinition().getID()), 9);
        sc.addCondition("distributionpoint_id", 1, Long.valueOf(pn.getDistributionPoint().getID()), 9);
        sc.addCondition("amount", 2, Integer.valueOf(0), 9);
        return pdDeliveryVariations.getCollection(sc, false, false, false);
    }


    /**
     * Creates a rental quantity adjustment for min(delivered left, variation amount), dated on the
     * variation's charge start date or else the delivery date. Origin 0 is used for open-ended
     * rentals and 2 for rentals with an end date. When an equal adjustment already exists, its
     * quantity is raised instead. Returns the earlier of the incoming check date and the charge
     * start date.
     */
    private Date createUpdateRQAForDeliveryVar(PackingNote pn, Date rqaDateCheck, ProductListPerDistributionPoint plpdp,
                                               int mQuantity, DeliveryVariations delVarForRQA) throws ServerArchipelException {
        // Example: a check date of day 10 and a charge start on day 8 give day 8. A later charge
        // start leaves the check date as it is.
        rqaDateCheck = !(delVarForRQA.getChargeStartDate() == null) ? ABSDateUtils.getMinDateAcceptNull(rqaDateCheck, delVarForRQA.getChargeStartDate()) : rqaDateCheck;
        RentalQuantityAdjustment rqa = new RentalQuantityAdjustment();
        rqa.setProductListPerDistributionPoint(plpdp);
        rqa.setDbFlag('I');
        rqa.setAdjustmentDate(!(delVarForRQA.getChargeStartDate() == null) ? delVarForRQA.getChargeStartDate() : pn.getDeliveryDate());
        rqa.setRemark(delVarForRQA.getProductConversionCPL() == null ? delVarForRQA.getReference() : delVarForRQA.getProductConversionCPL().getRemark());
        rqa.setReasonCode(delVarForRQA.getAdjustmentReason());
        rqa.setDeliveryVariation(delVarForRQA);
        rqa.setOrigin(delVarForRQA.getEndDate() == null ? 0 : 2);

        rqa.setSampleItem(delVarForRQA.getAdjustmentReason() != null && delVarForRQA.getAdjustmentReason().isSampleIssue());

        rqa.setQuantity(Math.min(mQuantity, delVarForRQA.getAmount()));
        // A quantity of 0 or less creates nothing, for example when nothing was delivered.
        if (rqa.getQuantity() > 0) {
            try {
                deliveryService.genericCreate(rqa);
            } catch (UniqueConstrainedException e) {
                // add the quantity to the existing adjustment
                SelectionCriteria sc2 = new SelectionCriteria();
                // The existing row is found by product list entry and date, plus reason code and
                // variation when they are set. Only the first match is reloaded and raised by the
                // new quantity, and its remark, origin and sample flag are overwritten.
                sc2.addCondition("productListPerDistributionPoint", 1, Long.valueOf(rqa.getProductListPerDistributionPoint().getID()), 9);
                sc2.addCondition("adjustmentDate", 1, rqa.getAdjustmentDate(), 9);
                if (rqa.getReasonCode() != null) {
                    sc2.addCondition("reasonCode", 1, Long.valueOf(rqa.getReasonCode().getID()), 9);
                }
                if (rqa.getDeliveryVariation() != null) {
                    sc2.addCondition("deliveryVariations", 1, Long.valueOf(rqa.getDeliveryVariation().getID()), 9);
                }
                ArrayList al = deliveryService.genericGetAll(sc2, RentalQuantityAdjustment.class);
                if (al != null && !al.isEmpty()) {
                    RentalQuantityAdjustment r = (RentalQuantityAdjustment) al.get(0);
                    r = deliveryService.genericLoad(r.getID(), RentalQuantityAdjustment.class);
                    r.setDbFlag('U');
                    r.setQuantity(r.getQuantity() + rqa.getQuantity());
                    r.setRemark(rqa.getRemark());
                    r.setOrigin(rqa.getOrigin());
                    r.setSampleItem(rqa.isSampleItem());

                    deliveryService.genericStore(r);
                }
            }
        }
        return rqaDateCheck;
    }

    /**
     * Returns an object holding only the id, unless the fixed-delivery module is on and a row
     * exists; then the full row is loaded. Callers read other fields only under that module.
     */
    private ProductListPerDistributionPoint getProductListPerDistributionPointForPNL(PackingNote pn, PackingNoteLine pnl) throws ServerArchipelException {
        ProductListPerDistributionPoint plpdp = new ProductListPerDistributionPoint();
        long id = pdProductListPerDistributionPoint.getPLPDPID(pn.getDistributionPoint().getID(), pnl.getProduct().getID(), pnl.getSizeDefinition().getID(), pnl.getFinishingMethod().getID());
        plpdp.setID(id);
        if (hasFixedDeliveryAdjustCirc && plpdp.getID() > 0) {
            plpdp = deliveryService.genericLoadInfo(plpdp.getID(), ProductListPerDistributionPoint.class);
        }
        return plpdp;
    }

    /**
     * Books stock only for merchandise type 3 products that record passive stock, with the stock
     * module on and a stock room set. With the bulk packing assistant, a line that already has a
     * packing note stock transaction is skipped.
     */
    private void manageStockWhenPackingNoteLineOnPickList(PackingNote pn, StockRoom stockRoom, long soldFromStockID, ReasonCode reasonCodeForDN, PackingNoteLine pnl) throws ServerArchipelException {
        if (!useStockModule || stockRoom == null || pnl.getProduct().getTypeOfMerchandise() != 3 || !pnl.getProduct().isRecordPassiveStock()) {
            return;
        }

        StockReservationPerGrade srpg = stockRoomService.findStockReservationPerGrade(stockRoom.getID(), pnl.getProduct().getID(), pnl.getSizeDefinition().getID(), -1L, false);

        boolean existsPackingNoteSTockTransaction = pdPackingNoteStockTransaction.existsPackingNoteSTockTransaction(pnl.getID());
        if (srpg != null && !(hasBulkPackingAssistantModule && existsPackingNoteSTockTransaction)) {
            //stock locations with a stocked quantity
            List<StockRoomLocation> allLoc = pdStockRoomLocation.getStockRoomLocationsWithQty(stockRoom.getID(), srpg.getID());
            // Takes the delivered amount from the locations in the order returned. Delivered 7
            // with locations holding 5 and 4 takes 5, then 2. When the locations hold less in
            // total, the rest is not booked.
            long qtyToPick = pnl.getDeliveredAmount();

            for (StockRoomLocation srl : allLoc) {
                if (qtyToPick == 0) {
                    break;
                }

                long qtyOnStock = srl.getNoOfItemsStocked();
                int qtyToReduce = 0;  //quantity taken out of this location

                // Equal stock falls into the else branch and empties that location. The loop then
                // stops at the next check.
                if (qtyOnStock > qtyToPick) {
                    pdStockQuantity.decreaseQtyUniqueOrNotUnique(srpg.getID(), srl.getID(), qtyToPick, false);
                    qtyToReduce = (int) qtyToPick;
                    qtyToPick = 0;
                } else {
                    qtyToPick -= qtyOnStock;
                    pdStockQuantity.decreaseQtyUniqueOrNotUnique(srpg.getID(), srl.getID(), qtyOnStock, false);
                    qtyToReduce = (int) qtyOnStock;
                }

                // Each location gets its own negative transaction, a link to the line, and a FIFO
                // stock value decrease by the same quantity.
                StockTransaction stockTransaction = new StockTransaction(srpg.getID(), Date.valueOf(LocalDate.now()),
                        reasonCodeForDN.getID(), soldFromStockID, false, Timestamp.valueOf(LocalDateTime.now()),
                        srl.getID(), -1L, -qtyToReduce);
                long stockTransID = deliveryService.genericCreate(stockTransaction);

                pdStockTransaction.updateStockTransaction(stockTransID, -999L, srpg.getID(), pn.getNoteNumber(), 12);
                stockRoomService.createPackingNoteStockTrans(stockTransID, pnl, -qtyToReduce);
                stockRoomService.decreaseStockValueFifo(srpg, qtyToReduce, 6, null, Long.valueOf(pn.getNoteNumber()), -1L);
            }
        }
    }

    /**
     * Keeps one weighing row per customer, department, distribution point, weighing category,
     * delivery date and process unit. Origin 8 notes add net weight as soil weight and others as
     * clean weight, so gross 30 with tare 4 adds 26.
     */
    private void createUpdateWeighingHistoryWhenProcessingDN(PackingNote pn, PackingNoteContainer pnc) throws ServerArchipelException {
        long idCust = pn.getCustomer().getID();
        long idDept = pn.getDepartment().getID();
        long idDP = pn.getDistributionPoint().getID();
        long idWC = pnc.getWeighingCategory().getID();
        WeighingHistory wh = (WeighingHistory) pdWeighingHistory.getUnique(idCust, idDept, idDP, idWC, pn.getDeliveryDate(), pn.getProcessBU().getID());
        if (wh == null) {
            //create
            wh = new WeighingHistory();
            wh.setCustomerLink(new CustomerLink(idCust));
            wh.setDepartmentLink(new DepartmentLink(idDept));
            wh.setDistributionPointLink(new DistributionPointLink(idDP));
            wh.setWeighingCategoryLink(new WeighingCategoryLink(idWC));
            wh.setWeighingDate(pn.getDeliveryDate());
            wh.setDayNumber(ABSDateUtils.getABSDayOfWeek(pn.getDeliveryDate()));
            wh.setWeek(ABSDateUtils.getWeekNumber(pn.getDeliveryDate()));
            wh.setYear(ABSDateUtils.getYearNumberOfWeek(pn.getDeliveryDate()));

            if (pn.getOrigin() == 8) {
                wh.setSoilWeight((pnc.getGrossWeight() - pnc.getTareWeight()));
                wh.setCleanWeight(0.0);
            } else {
                wh.setSoilWeight(0.0);
                wh.setCleanWeight((pnc.getGrossWeight() - pnc.getTareWeight()));
            }
            wh.setProcessBusinessUnit(pn.getProcessBU());
            wh.setInvoiceBusinessUnit(pn.getInvoiceBU());

            deliveryService.genericCreate(wh);
        }
        else {
            //add the weight to the existing weighing history
            if (pn.getOrigin() == 8) {
                wh.setSoilWeight(wh.getSoilWeight() + pnc.getGrossWeight() - pnc.getTareWeight());
            } else {
                wh.setCleanWeight(wh.getCleanWeight() + pnc.getGrossWeight() - pnc.getTareWeight());
            }
            deliveryService.genericStore(wh);
        }
    }


    /**
     * Looks up a price of type 4 through a temporary product list set up with billing method 4 and
     * the line's product and size. Throws when none is found, which stops the note from being
     * processed.
     */
    private double calculateSalesPriceWhenProcessingDN(PackingNote pn, PackingNoteLine pnl) throws ServerArchipelException {
        ProductListPerCustomer plpc = new ProductListPerCustomer();
        plpc.setBillingMethod(4);
        plpc.setCustomerID(pn.getCustomer().getID());
        plpc.setProduct(pnl.getProduct());
        plpc.setSizeDefinition(pnl.getSizeDefinition());

        GenericPrice gprice = Main.getBean(PricesPDHelper.class).findPrice(4, plpc, pn.getDeliveryDate(), false);

        if (gprice == null) {
            String msg = res.getString("Product") + " " + pnl.getProduct().getCode() + ", " + res.getString("Size") + " " + pnl.getSizeDefinition().getCode() + ", " + res.getString("finishingmethod") + " " + pnl.getFinishingMethod().getCode()
                    + " : " + res.getString("noSalesPrice") + " " + res.getString("msgDeliveryNoteNotProcessed");
            throw new ServerArchipelException(msg);
        }

        return gprice.getPrice();
    }


    /**
     * Tries wash price type 2 first, and falls back to type 1 only when ChargeWashesOnlyForCOG is
     * 1. Throws when neither exists.
     */
    private double calculateCOGWashPriceWhenProcessingDN(PackingNote pn, PackingNoteLine pnl, ProductListPerCustomer plpcOLD) throws ServerArchipelException {
        GenericWashPrice gwpCOG = Main.getBean(PricesPDHelper.class).findWashPrice(2, pn.getCustomer().getID(), pnl.getProduct().getID(), pnl.getSizeDefinition().getID(), pnl.getFinishingMethod().getID(), pn.getDeliveryDate(), plpcOLD.getID());

        if (gwpCOG == null && plpcOLD.getChargeWashesOnlyForCOG() == 1) {
            //no COG wash price found, try wash price type 1
            gwpCOG = Main.getBean(PricesPDHelper.class).findWashPrice(1, pn.getCustomer().getID(), pnl.getProduct().getID(), pnl.getSizeDefinition().getID(), pnl.getFinishingMethod().getID(), pn.getDeliveryDate(), plpcOLD.getID());
        }

        if (gwpCOG == null) {
            String msg = res.getString("msgCustomer") + " " + pn.getCustomer().getNumber() + "." + res.getString("Product") + " " + pnl.getProduct().getCode() + ", " + res.getString("Size") + " " + pnl.getSizeDefinition().getCode() + ", " + res.getString("finishingmethod") + " " + pnl.getFinishingMethod().getCode()
                    + " : " + res.getString("noCOGWashPrice") + " " + res.getString("msgDeliveryNoteNotProcessedCOG");
            throw new ServerArchipelException(msg);
        }

        return gwpCOG.getPrice();
    }

    /**
     * Looks up the wash price of the type chosen in process for the customer, product, size,
     * finishing method and delivery date. Throws when none is found.
     */
    private double calculateWashPriceWhenProcessingDN(PackingNote pn, PackingNoteLine pnl, ProductListPerCustomer plpcOLD, int washPriceType) throws ServerArchipelException {
        GenericWashPrice gwp = Main.getBean(PricesPDHelper.class).findWashPrice(washPriceType, pn.getCustomer().getID(), pnl.getProduct().getID(), pnl.getSizeDefinition().getID(), pnl.getFinishingMethod().getID(), pn.getDeliveryDate(), plpcOLD.getID());

        if (gwp == null) {
            String msg = res.getString("msgCustomer") + " " + pn.getCustomer().getNumber() + "." + res.getString("Product") + " " + pnl.getProduct().getCode() + ", " + res.getString("Size") + " " + pnl.getSizeDefinition().getCode() + ", " + res.getString("finishingmethod") + " " + pnl.getFinishingMethod().getCode()
                    + " : " + res.getString("noWashPrice") + " for SPLIT price type; " + res.getString("msgDeliveryNoteNotProcessed");
            throw new ServerArchipelException(msg);
        }
        return gwp.getPrice();
    }

    /**
     * History is written for non-bin lines that delivered something or were short, and on
     * correction tickets. With DELNOTEALLOWNEGATIVE it is also written for origin-1 lines with
     * negative delivery. With the correction delivery history module, a set correction reason code
     * must allow it.
     */
    private void writeDeliveryHistoryWhenProcessingDN(PackingNote pn, boolean correctionTicket, boolean binNote, boolean hasCorrectionDeliveryHistory, PackingNoteLine pnl, Plant plant) throws ServerArchipelException {
        boolean correction = ABSServerUtils.getBooleanSetting(plant, "DELNOTEALLOWNEGATIVE");
        boolean shouldWriteDeliveryHistory = !binNote &&
                (
                        (!correction && ((pnl.getDeliveredAmount() != 0) || (pnl.getVariationAmount() + pnl.getStandardAmount() > pnl.getDeliveredAmount()))) ||
                                (correction && (
                                        ((pn.getOrigin() == 1) && (pnl.getDeliveredAmount() < 0)) ||
                                                ((pnl.getDeliveredAmount() != 0) || (pnl.getVariationAmount() + pnl.getStandardAmount() > pnl.getDeliveredAmount()))
                                )) || (correctionTicket)
                )
                        && (!hasCorrectionDeliveryHistory || (pnl.getCorrectionReasonCode() == null || pnl.getCorrectionReasonCode().isCorrectDeliveryHistory()));
        if (!shouldWriteDeliveryHistory) {
            return;
        }
        long idCust = pn.getCustomer().getID();
        long idDept = pn.getDepartment().getID();
        long idDP = pn.getDistributionPoint().getID();
        Product pnlProduct = pnl.getProduct();
        long idProd = pnlProduct.getID();
        long idSize = pnl.getSizeDefinition().getID();
        // Pack types 1 to 3 mark the product as a pack on the in-memory object. This selects pack
        // indication 3 for both the lookup and a new row.
        pnlProduct.setPack(pnlProduct.isPack() || pnlProduct.getPackType() == 1 || pnlProduct.getPackType() == 2 || pnlProduct.getPackType() == 3);
        DeliveryHistory dh = (DeliveryHistory) pdDeliveryHistory.getUnique(idCust, idDept, idDP, idProd, idSize, pnl.getFinishingMethod().getID(), pn.getDeliveryDate(), pn.getProcessBU().getID(), idProd, pnlProduct.isPack() ? (short) 3 : (short) 1);
        //piece weight of the product, overridable per customer
        double pieceWeight = pdProductListPerCustomer.getSoilWeightFromPLPCorProductSize(pn.getDeliveryDate(), idCust, idProd, idSize, pnl.getFinishingMethod().getID());
        // A piece weight of 0 from the product list falls back to the product's theoretical
        // weight.
        if (pieceWeight == 0) {
            pieceWeight = pnlProduct.getTheoreticalWeight();
        }

        if (dh == null) {
            //create it
            long parentID = pdProduct.getParentProductId(pnlProduct.getID());
            dh = new DeliveryHistory();
            dh.setCustomerLink(new CustomerLink(idCust));
            dh.setDepartmentLink(new DepartmentLink(idDept));
            dh.setDistributionPointLink(new DistributionPointLink(idDP));
            dh.setProductLink(new ProductLink(idProd));
            dh.setParentPackProductID(idProd);
            dh.setParentProductID(parentID);
            dh.setSizeDefinitionLink(new SizeDefinitionLink(idSize));
            dh.setFinishingMethod(new FinishingMethod(pnl.getFinishingMethod().getID()));
            dh.setCurrency(new Currency(pn.getCustomer().getCurrency().getID()));
            dh.setDeliveryDate(pn.getDeliveryDate());
            dh.setDayNumber(ABSDateUtils.getABSDayOfWeek(pn.getDeliveryDate()));
            dh.setWeek(ABSDateUtils.getWeekNumber(pn.getDeliveryDate()));
            dh.setYear(ABSDateUtils.getYearNumberOfWeek(pn.getDeliveryDate()));
            dh.setAmountOrdered((long) pnl.getStandardAmount() + pnl.getVariationAmount());
            dh.setAmountDelivered(pnl.getDeliveredAmount());

            if (pnlProduct.isPack()) {
                dh.setPackIndication((short) 3);
            } else {
                dh.setPackIndication((short) 1);
            }

            // On create, a shortage is recorded only for non-negative deliveries below target
            // without a correction ticket: 10 to be delivered and 7 delivered give 3.
            if (!(correctionTicket) && pnl.getDeliveredAmount() >= 0 &&
                    pnl.getDeliveredAmount() < pnl.getToBeDeliveredAmount()) {
                dh.setAmountShortage((long) pnl.getToBeDeliveredAmount() - pnl.getDeliveredAmount());
            }

            dh.setProcessBusinessUnit(new BusinessUnit(pn.getProcessBU().getID()));
            dh.setInvoiceBusinessUnit(new BusinessUnit(pn.getInvoiceBU().getID()));
            dh.setPackingNoteLineID(pnl.getID());
            dh.setAmountStandard(pnl.getStandardAmount());
            dh.setPieceWeight(pieceWeight);
            deliveryService.genericCreate(dh);
        } else {
            // Delivered is added only when the processed-status sum for this line differs from the
            // row's delivered total. Ordered, standard and shortage amounts are added either way.
            DTODeliveredAmountPerStatusCode dtoDeliveredAmountPerStatusCode = pdDeliveryHistory.getSumDeliveryHistoryForProcessingNote(dh.getID(), pnl.getID());
            if (dtoDeliveredAmountPerStatusCode != null && dtoDeliveredAmountPerStatusCode.getStatusCode().equals("30") && dh.getAmountDelivered() == dtoDeliveredAmountPerStatusCode.getDeliveredAmount()) {
                //delivered amount already written
                ExceptionHandlerServer.addToLog("ABS-53353, dh.getID()" + dh.getID() + ", pnl.getID()" + pnl.getID());
            } else {
                dh.setAmountDelivered(dh.getAmountDelivered() + pnl.getDeliveredAmount());
            }
            dh.setAmountOrdered(dh.getAmountOrdered() + pnl.getStandardAmount() + pnl.getVariationAmount());
            // Unlike on create, a negative delivered amount here also adds to the shortage.
            if (!(correctionTicket) && pnl.getDeliveredAmount() < pnl.getToBeDeliveredAmount()) {
                dh.setAmountShortage(dh.getAmountShortage() + pnl.getToBeDeliveredAmount() - pnl.getDeliveredAmount());
            }
            dh.setAmountStandard(dh.getAmountStandard() + pnl.getStandardAmount());
            dh.setPackingNoteLineID(pnl.getID());
            dh.setPieceWeight(pieceWeight);
            deliveryService.genericStore(dh);
        }
    }

    /**
     * Subtype 3 lowers the no-charge previously rejected count and subtype 2 the previous shortage
     * count, both in memory and in the database. Other subtypes, and a quantity of 0, change
     * nothing. Example: 5 rejected and a shortage of 2 leave 3.
     */
    private void updatePackingNoteLineAfterShortage(PackingNoteLine pnl, int qtyShortage, DeliveryVariations delVarForRQA) throws ServerArchipelException {
        if (qtyShortage == 0) {
            return;
        }
        int newQty = 0;
        if (delVarForRQA.getSoilCountSubType() == 3) {
            newQty = pnl.getNoChargePrevRejected() - qtyShortage;
            pdPackingNoteLine.updateColumn("PACKINGNOTELINE", "NOCHARGEPREVREJECTED", pnl.getID(), Integer.valueOf(newQty));
            pnl.setNoChargePrevRejected(newQty);
        } else if (delVarForRQA.getSoilCountSubType() == 2) {
            newQty = pnl.getNoChargePrevShortage() - qtyShortage;
            pnl.setNoChargePrevShortage(newQty);
            pdPackingNoteLine.updateColumn("PACKINGNOTELINE", "NOCHARGEPREVSHORTAGE", pnl.getID(), Integer.valueOf(newQty));
        }
    }


    /**
     * Skipped when settlement is active. A failed update goes to the exception handler instead of
     * being thrown from here.
     */
    private void updateFirstServiceDate(boolean settlementActive, PackingNote packingNote) throws ServerArchipelException {
        if (!settlementActive) {
            try {
                pdCustomer.updateFirstServiceDate(packingNote.getCustomer().getID(),
                        packingNote.getDeliveryDate());
            } catch (ServerArchipelException e) {
                ExceptionHandlerServer.handle(e);
            }
        }
    }

    /**
     * Stores the edited date, container count and, when an id above 0 is given, the employee
     * first. It then runs the full process with the plant of the note's process business unit, no
     * correction ticket and no on-site inventory flag.
     */
    public void processOverview(long packingNoteID, Date deliveryDate, long noOfContainers, long employeeID) throws ServerArchipelException {
        PackingNote pn = deliveryService.genericLoadInfo(packingNoteID, PackingNote.class);
        pn.setDeliveryDate(deliveryDate);
        pn.setNumberOfColli(noOfContainers);
        if (employeeID > 0) {
            pn.setEmployee(new Employee(employeeID));
        }

        pdPackingNote.storeInfo(pn);

        long plantId = pdPlant.getPlantForBusinessUnit(pn.getProcessBU().getID());
        process(packingNoteID, new Plant(plantId), false, false);
    }

    //processes one bulk note together with its generated packing notes and optional consignment note
    public ConsignmentNote processBulk(long bulkNoteID, boolean consignmentNote) throws ServerArchipelException {
        // Processes one bulk note. It reads RECORDONSITEINVENTORY itself, and a failed read leaves
        // on-site inventory updates off for this call.
        boolean recordOnSiteInventory = false;
        try {
            recordOnSiteInventory = systemSettingsAndModulesMgr.getBooleanSettingValue(
                    session.getCurrentBusinessUnit().getPlant(), "RECORDONSITEINVENTORY");
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        }
        PackingNote bulkNote = new PackingNote(bulkNoteID);
        // Same lock check as in process: zero locked rows stops processing before anything is
        // written.
        int noLocked = pdPackingNote.loadWithLock(bulkNote);
        if (noLocked == 0) {
            throw new ServerArchipelException(res.getString("msgCheckPackingnoteStatus"));
        }

        ConsignmentNote cn = null;

        // The consignment note is created before any processing, so its id can be set on this bulk
        // note's bin notes (origin 7) filtered on status 40. It is also set on the customer's
        // correction notes for the delivery date.
        if (consignmentNote) {
            cn = new ConsignmentNote();
            cn.setBusinessUnit(session.getCurrentBusinessUnit());
            cn.setCustomer(bulkNote.getCustomer());
            cn.setDeliveryDate(bulkNote.getDeliveryDate());
            cn.setRoute(bulkNote.getRoute());
            cn.setStopNumber(bulkNote.getStopNumber());
            cn.setID(deliveryService.genericCreate(cn));
            SelectionCriteria sc = new SelectionCriteria();
            sc.addCondition("origin", 1, Integer.valueOf(7), 9);
            sc.addCondition("statuscode", 2, "40", 9);
            sc.addCondition("bulkpackingnote", 1, Long.valueOf(bulkNote.getID()), 9);
            ArrayList binNotes = pdPackingNote.getCollectionForCombo(sc);
            if (binNotes != null) {
                pdPackingNote.setNotesForConsignment(binNotes, cn.getID());
            }
            List<PackingNote> corrections = pdPackingNote.getNotesForBulkConsignment(bulkNote.getCustomer().getID(),
                    bulkNote.getDeliveryDate());
            pdPackingNote.setNotesForConsignment(corrections, cn.getID());
        }

        // Selects generated notes of origin 0 or 22 with status 40 that belong to this bulk note.
        // Their lines only add ordered and standard amounts to delivery history, and delivered
        // amounts come later from the bulk lines.
        SelectionCriteria sc = new SelectionCriteria();
        List<Integer> groupNumbers = new ArrayList<>();
        groupNumbers.add(Integer.valueOf(0));
        groupNumbers.add(Integer.valueOf(22));
        sc.addCondition("origin", 17, groupNumbers, 9);
        sc.addCondition("statuscode", 1, "40", 9);
        sc.addCondition("bulkpackingnote", 1, Long.valueOf(bulkNote.getID()), 9);
        ArrayList generated = deliveryService.genericGetAll(sc, PackingNote.class);

        // Collects every history row touched so far. The bulk line loop matches these rows by
        // product, size and finishing method to share out the delivered quantity.
        ArrayList deliveryhistories = new ArrayList();
        if (generated != null && !generated.isEmpty()) {
            Iterator it = generated.iterator();
            while (it.hasNext()) {
                PackingNote pn = (PackingNote) it.next();
                List lines = pdPackingNoteLine.loadAll(pn.getID());
                if (lines != null) {
                    Iterator it2 = lines.iterator();
                    while (it2.hasNext()) {
                        PackingNoteLine pnl = (PackingNoteLine) it2.next();
                        long idCust = pn.getCustomer().getID();
                        long idDept = pn.getDepartment().getID();
                        long idDP = pn.getDistributionPoint().getID();
                        long idProd = pnl.getProduct().getID();
                        long idSize = pnl.getSizeDefinition().getID();
                        DeliveryHistory dh = (DeliveryHistory) pdDeliveryHistory.getUnique(idCust, idDept, idDP, idProd, idSize, pnl.getFinishingMethod().getID(), pn.getDeliveryDate(), pn.getProcessBU().getID(), idProd, pnl.getProduct().isPack() ? (short) 3 : (short) 1);
                        if (dh == null) {
                            dh = new DeliveryHistory();
                            dh.setCustomerLink(new CustomerLink(pn.getCustomer().getID()));
                            dh.setDepartmentLink(new DepartmentLink(pn.getDepartment().getID()));
                            dh.setDistributionPointLink(new DistributionPointLink(pn.getDistributionPoint().getID()));
                            dh.setProductLink(new ProductLink(pnl.getProduct().getID()));
                            dh.setSizeDefinitionLink(new SizeDefinitionLink(pnl.getSizeDefinition().getID()));
                            dh.setFinishingMethod(pnl.getFinishingMethod());
                            dh.setCurrency(pn.getCustomer().getCurrency());
                            dh.setDeliveryDate(pn.getDeliveryDate());
                            dh.setDayNumber(ABSDateUtils.getABSDayOfWeek(pn.getDeliveryDate()));
                            dh.setWeek(ABSDateUtils.getWeekNumber(pn.getDeliveryDate()));
                            dh.setYear(ABSDateUtils.getYearNumberOfWeek(pn.getDeliveryDate()));
                            dh.setAmountOrdered((long) pnl.getStandardAmount() + pnl.getVariationAmount());
                            dh.setAmountStandard(pnl.getStandardAmount());
                            dh.setAmountDelivered(0L);
                            dh.setProcessBusinessUnit(pn.getProcessBU());
                            dh.setInvoiceBusinessUnit(pn.getInvoiceBU());
                            dh.setPackIndication(pnl.getProduct().isPack() ? (short) 3 : (short) 1);
                            dh.setParentPackProductID(pnl.getProduct().getID());
                            dh.setParentProductID(pdProduct.getParentProductId(pnl.getProduct().getID()));
                            dh.setPackingNoteLineID(pnl.getID());
                            dh.setID(deliveryService.genericCreate(dh));
                            deliveryhistories.add(dh);
                        } else {
                            int i = deliveryhistories.indexOf(dh);
                            dh.setAmountOrdered(dh.getAmountOrdered() + pnl.getStandardAmount() + pnl.getVariationAmount());
                            dh.setAmountStandard(dh.getAmountStandard() + pnl.getStandardAmount());
                            dh.setPackingNoteLineID(pnl.getID());
                            deliveryService.genericStore(dh);
                            if (i < 0) {
                                deliveryhistories.add(dh);
                            } else {
                                deliveryhistories.set(i, dh);
                            }
                        }

                    }
                }
            }
        }

        //now process the lines of the bulk note

        Date delDate = bulkNote.getDeliveryDate();
        List bulkLines = pdPackingNoteLine.loadAll(bulkNoteID);
        if (bulkLines != null) {
            Iterator it = bulkLines.iterator();
            PackingNoteLine pnl;
            while (it.hasNext()) {
                pnl = (PackingNoteLine) it.next();
                // Compares the bulk line's ordered quantity with the amount ordered across the
                // matching history rows. A difference is shared out through the bulk note's own
                // history row.
                long newOrderedQty = (long) pnl.getStandardAmount() + pnl.getVariationAmount();
                long oldOrderedQty = 0;
                Iterator itc = deliveryhistories.iterator();
                while (itc.hasNext()) {
                    DeliveryHistory dh = (DeliveryHistory) itc.next();
                    if (dh.getProductLink().getID() == pnl.getProduct().getID() && dh.getSizeDefinitionLink().getID() == pnl.getSizeDefinition().getID()
                            && dh.getFinishingMethod().getID() == pnl.getFinishingMethod().getID()) {
                        oldOrderedQty += dh.getAmountOrdered();
                    }
                }
                // With allocation method 0, an exact delivery with an unchanged order gives each
                // matching row its ordered amount as delivered. Other allocation methods put the
                // whole delivered amount on the bulk note's own row.
                if (bulkNote.getCustomer().getAllocationMethod() == 0) {
                    if (pnl.getToBeDeliveredAmount() == pnl.getDeliveredAmount() && newOrderedQty == oldOrderedQty) { //no shortage, no corrections
                        Iterator it2 = deliveryhistories.iterator();
                        DeliveryHistory dh;
                        while (it2.hasNext()) {
                            dh = (DeliveryHistory) it2.next();
                            if (dh.getProductLink().getID() == pnl.getProduct().getID() && dh.getSizeDefinitionLink().getID() == pnl.getSizeDefinition().getID()
                                    && dh.getFinishingMethod().getID() == pnl.getFinishingMethod().getID()) {
                                dh.setAmountDelivered(dh.getAmountDelivered() + dh.getAmountOrdered());
                                deliveryService.genericStore(dh);
                                if (recordOnSiteInventory) {
                                    pdOnSiteInventoryAdjustment.updateOnSiteInventoryAdjustment(bulkNote.getDeliveryDate(), dh.getCustomerLink().getID(),
                                            dh.getDistributionPointLink().getID(), dh.getProductLink().getID(), dh.getSizeDefinitionLink().getID(),
                                            dh.getFinishingMethod().getID(), 2,
                                            String.valueOf(bulkNote.getNoteNumber()), (int) dh.getAmountDelivered());
                                }
                            }
                        }
                    }

                    // Over-delivery or a larger order: matching rows first get their ordered
                    // amount, and the bulk note's row takes the rest. Example: rows ordered 4 and
                    // 6, and 12 delivered, give the bulk row a delivered amount of 12 - 10 = 2.
                    if (pnl.getToBeDeliveredAmount() < pnl.getDeliveredAmount() || (pnl.getToBeDeliveredAmount() == pnl.getDeliveredAmount() && newOrderedQty > oldOrderedQty)) {
                        long delivered = 0;
                        Iterator it2 = deliveryhistories.iterator();
                        DeliveryHistory dh;
                        while (it2.hasNext()) {
                            dh = (DeliveryHistory) it2.next();
                            if (dh.getProductLink().getID() == pnl.getProduct().getID() && dh.getSizeDefinitionLink().getID() == pnl.getSizeDefinition().getID()
                                    && dh.getFinishingMethod().getID() == pnl.getFinishingMethod().getID()) {
                                dh.setAmountDelivered(dh.getAmountDelivered() + dh.getAmountOrdered());
                                delivered += dh.getAmountOrdered();
                                deliveryService.genericStore(dh);
                                if (recordOnSiteInventory) {
                                    pdOnSiteInventoryAdjustment.updateOnSiteInventoryAdjustment(bulkNote.getDeliveryDate(), dh.getCustomerLink().getID(),
                                            dh.getDistributionPointLink().getID(), dh.getProductLink().getID(), dh.getSizeDefinitionLink().getID(),
                                            dh.getFinishingMethod().getID(), 2,
                                            String.valueOf(bulkNote.getNoteNumber()), (int) dh.getAmountDelivered());
                                }
                            }
                        }
                        long idCust = bulkNote.getCustomer().getID();
                        long idDept = bulkNote.getDepartment().getID();
                        long idDP = bulkNote.getDistributionPoint().getID();
                        long idProd = pnl.getProduct().getID();
                        long idSize = pnl.getSizeDefinition().getID();
                        dh = (DeliveryHistory) pdDeliveryHistory.getUnique(idCust, idDept, idDP, idProd, idSize, pnl.getFinishingMethod().getID(), delDate, bulkNote.getProcessBU().getID(), idProd, pnl.getProduct().isPack() ? (short) 3 : (short) 1);
                        if (dh == null) {
                            dh = new DeliveryHistory();
                            dh.setCustomerLink(new CustomerLink(bulkNote.getCustomer().getID()));
                            dh.setDepartmentLink(new DepartmentLink(bulkNote.getDepartment().getID()));
                            dh.setDistributionPointLink(new DistributionPointLink(bulkNote.getDistributionPoint().getID()));
                            dh.setProductLink(new ProductLink(pnl.getProduct().getID()));
                            dh.setSizeDefinitionLink(new SizeDefinitionLink(pnl.getSizeDefinition().getID()));
                            dh.setFinishingMethod(pnl.getFinishingMethod());
                            dh.setDeliveryDate(delDate);
                            dh.setCurrency(bulkNote.getCustomer().getCurrency());
                            dh.setDayNumber(ABSDateUtils.getABSDayOfWeek(bulkNote.getDeliveryDate()));
                            dh.setWeek(ABSDateUtils.getWeekNumber(bulkNote.getDeliveryDate()));
                            dh.setYear(ABSDateUtils.getYearNumberOfWeek(bulkNote.getDeliveryDate()));
                            dh.setAmountOrdered(newOrderedQty - oldOrderedQty);
                            dh.setAmountDelivered(pnl.getDeliveredAmount() - delivered);
                            dh.setProcessBusinessUnit(bulkNote.getProcessBU());
                            dh.setInvoiceBusinessUnit(bulkNote.getInvoiceBU());
                            dh.setPackIndication(pnl.getProduct().isPack() ? (short) 3 : (short) 1);
                            dh.setParentPackProductID(pnl.getProduct().getID());
                            dh.setParentProductID(pdProduct.getParentProductId(pnl.getProduct().getID()));
                            dh.setPackingNoteLineID(pnl.getID());
                            deliveryService.genericCreate(dh);
                        } else {
                            dh.setAmountOrdered(dh.getAmountOrdered() + newOrderedQty - oldOrderedQty);
                            dh.setAmountDelivered(dh.getAmountDelivered() + pnl.getDeliveredAmount() - delivered);
                            dh.setPackingNoteLineID(pnl.getID());
                            deliveryService.genericStore(dh);
                        }
                        deliveryhistories.add(dh);
                        if (recordOnSiteInventory) {
                            pdOnSiteInventoryAdjustment.updateOnSiteInventoryAdjustment(bulkNote.getDeliveryDate(), dh.getCustomerLink().getID(),
                                    dh.getDistributionPointLink().getID(), dh.getProductLink().getID(), dh.getSizeDefinitionLink().getID(),
                                    dh.getFinishingMethod().getID(), 2,
                                    String.valueOf(bulkNote.getNoteNumber()), (int) dh.getAmountDelivered());
                        }
                    }
                    // Shortage or a smaller order uses the same sharing. When shortages are
                    // corrected and anything was ordered, the absolute value of the negative
                    // remainder becomes the shortage: 8 delivered against rows of 4 and 6 leaves
                    // -2, stored as shortage 2.
                    if (pnl.getToBeDeliveredAmount() > pnl.getDeliveredAmount()
                            || (pnl.getToBeDeliveredAmount() == pnl.getDeliveredAmount() && newOrderedQty < oldOrderedQty)) {
                        long ordered = 0;
                        long delivered = 0;
                        Iterator it2 = deliveryhistories.iterator();
                        DeliveryHistory dh;
                        while (it2.hasNext()) {
                            dh = (DeliveryHistory) it2.next();
                            if (dh.getProductLink().getID() == pnl.getProduct().getID() && dh.getSizeDefinitionLink().getID() == pnl.getSizeDefinition().getID()
                                    && dh.getFinishingMethod().getID() == pnl.getFinishingMethod().getID()) {
                                dh.setAmountDelivered(dh.getAmountDelivered() + dh.getAmountOrdered());
                                ordered += dh.getAmountOrdered();
                                delivered += dh.getAmountOrdered();
                                deliveryService.genericStore(dh);
                                if (recordOnSiteInventory) {
                                    pdOnSiteInventoryAdjustment.updateOnSiteInventoryAdjustment(bulkNote.getDeliveryDate(), dh.getCustomerLink().getID(),
                                            dh.getDistributionPointLink().getID(), dh.getProductLink().getID(), dh.getSizeDefinitionLink().getID(),
                                            dh.getFinishingMethod().getID(), 2,
                                            String.valueOf(bulkNote.getNoteNumber()), (int) dh.getAmountDelivered());
                                }
                            }
                        }

                        long idCust = bulkNote.getCustomer().getID();
                        long idDept = bulkNote.getDepartment().getID();
                        long idDP = bulkNote.getDistributionPoint().getID();
                        long idProd = pnl.getProduct().getID();
                        long idSize = pnl.getSizeDefinition().getID();
                        StandardDelivery ds = pdStandardDelivery.getDeliveryStandard(bulkNote.getDistributionPoint().getID(), bulkNote.getSequenceNumber());

                        dh = (DeliveryHistory) pdDeliveryHistory.getUnique(idCust, idDept, idDP, idProd, idSize, pnl.getFinishingMethod().getID(), delDate, bulkNote.getProcessBU().getID(), idProd, pnl.getProduct().isPack() ? (short) 3 : (short) 1);
                        if (dh == null) {
                            dh = new DeliveryHistory();
                            dh.setCustomerLink(new CustomerLink(bulkNote.getCustomer().getID()));
                            dh.setDepartmentLink(new DepartmentLink(bulkNote.getDepartment().getID()));
                            dh.setDistributionPointLink(new DistributionPointLink(bulkNote.getDistributionPoint().getID()));
                            dh.setProductLink(new ProductLink(pnl.getProduct().getID()));
                            dh.setSizeDefinitionLink(new SizeDefinitionLink(pnl.getSizeDefinition().getID()));
                            dh.setFinishingMethod(pnl.getFinishingMethod());
                            dh.setDeliveryDate(delDate);
                            dh.setCurrency(bulkNote.getCustomer().getCurrency());
                            dh.setDayNumber(ABSDateUtils.getABSDayOfWeek(bulkNote.getDeliveryDate()));
                            dh.setWeek(ABSDateUtils.getWeekNumber(bulkNote.getDeliveryDate()));
                            dh.setYear(ABSDateUtils.getYearNumberOfWeek(bulkNote.getDeliveryDate()));
                            dh.setAmountOrdered(newOrderedQty - oldOrderedQty);
                            dh.setAmountDelivered(pnl.getDeliveredAmount() - delivered);
                            if (ds != null && ds.isCorrectShortages() && ordered != 0) {
                                dh.setAmountShortage(Math.abs(dh.getAmountDelivered()));
                            }
                            dh.setProcessBusinessUnit(bulkNote.getProcessBU());
                            dh.setInvoiceBusinessUnit(bulkNote.getInvoiceBU());
                            dh.setPackIndication(pnl.getProduct().isPack() ? (short) 3 : (short) 1);
                            dh.setParentPackProductID(pnl.getProduct().getID());
                            dh.setParentProductID(pdProduct.getParentProductId(pnl.getProduct().getID()));
                            dh.setPackingNoteLineID(pnl.getID());
                            deliveryService.genericCreate(dh);
                        } else {
                            dh.setAmountOrdered(dh.getAmountOrdered() + newOrderedQty - oldOrderedQty);
                            dh.setAmountDelivered(dh.getAmountDelivered() + pnl.getDeliveredAmount() - delivered);
                            if (ds != null && ds.isCorrectShortages() && ordered != 0) {
                                dh.setAmountShortage(Math.abs(dh.getAmountDelivered()));
                            }
                            dh.setPackingNoteLineID(pnl.getID());
                            deliveryService.genericStore(dh);
                        }
                        deliveryhistories.add(dh);
                        if (recordOnSiteInventory) {
                            pdOnSiteInventoryAdjustment.updateOnSiteInventoryAdjustment(bulkNote.getDeliveryDate(), dh.getCustomerLink().getID(),
                                    dh.getDistributionPointLink().getID(), dh.getProductLink().getID(), dh.getSizeDefinitionLink().getID(),
                                    dh.getFinishingMethod().getID(), 2,
                                    String.valueOf(bulkNote.getNoteNumber()), (int) dh.getAmountDelivered());
                        }
                    }
                } else {
                    // Other allocation methods write the whole delivered amount to the bulk note's
                    // own row. A new row starts with ordered 0.
                    long idCust = bulkNote.getCustomer().getID();
                    long idDept = bulkNote.getDepartment().getID();
                    long idDP = bulkNote.getDistributionPoint().getID();
                    long idProd = pnl.getProduct().getID();
                    long idSize = pnl.getSizeDefinition().getID();
                    DeliveryHistory dh = (DeliveryHistory) pdDeliveryHistory.getUnique(idCust, idDept, idDP, idProd, idSize, pnl.getFinishingMethod().getID(), delDate, bulkNote.getProcessBU().getID(), idProd, pnl.getProduct().isPack() ? (short) 3 : (short) 1);
                    if (dh == null) {
                        dh = new DeliveryHistory();
                        dh.setCustomerLink(new CustomerLink(bulkNote.getCustomer().getID()));
                        dh.setDepartmentLink(new DepartmentLink(bulkNote.getDepartment().getID()));
                        dh.setDistributionPointLink(new DistributionPointLink(bulkNote.getDistributionPoint().getID()));
                        dh.setProductLink(new ProductLink(pnl.getProduct().getID()));
                        dh.setSizeDefinitionLink(new SizeDefinitionLink(pnl.getSizeDefinition().getID()));
                        dh.setFinishingMethod(pnl.getFinishingMethod());
                        dh.setDeliveryDate(delDate);
                        dh.setCurrency(bulkNote.getCustomer().getCurrency());
                        dh.setDayNumber(ABSDateUtils.getABSDayOfWeek(bulkNote.getDeliveryDate()));
                        dh.setWeek(ABSDateUtils.getWeekNumber(bulkNote.getDeliveryDate()));
                        dh.setYear(ABSDateUtils.getYearNumberOfWeek(bulkNote.getDeliveryDate()));
                        dh.setAmountOrdered(0L);
                        dh.setAmountDelivered(pnl.getDeliveredAmount());
                        dh.setProcessBusinessUnit(bulkNote.getProcessBU());
                        dh.setInvoiceBusinessUnit(bulkNote.getInvoiceBU());
                        dh.setPackIndication(pnl.getProduct().isPack() ? (short) 3 : (short) 1);
                        dh.setParentPackProductID(pnl.getProduct().getID());
                        dh.setParentProductID(pdProduct.getParentProductId(pnl.getProduct().getID()));
                        dh.setPackingNoteLineID(pnl.getID());
                        deliveryService.genericCreate(dh);
                    } else {
                        dh.setAmountOrdered(dh.getAmountOrdered() + newOrderedQty - oldOrderedQty);
                        dh.setAmountDelivered(dh.getAmountDelivered() + pnl.getDeliveredAmount());
                        dh.setPackingNoteLineID(pnl.getID());
                        deliveryService.genericStore(dh);
                    }
                    deliveryhistories.add(dh);
                    if (recordOnSiteInventory) {
                        pdOnSiteInventoryAdjustment.updateOnSiteInventoryAdjustment(bulkNote.getDeliveryDate(), dh.getCustomerLink().getID(),
                                dh.getDistributionPointLink().getID(), dh.getProductLink().getID(), dh.getSizeDefinitionLink().getID(),
                                dh.getFinishingMethod().getID(), 2,
                                String.valueOf(bulkNote.getNoteNumber()), (int) dh.getAmountDelivered());
                    }
                }
            }
        }

        // The bulk note gets processed status 30 and is stored. A failed route control update
        // afterwards is only logged, so the returned consignment note is not affected.
        Status status = new Status(appServerCache.getStatusID("PN", "30", session.getLocale()));
        bulkNote.setStatus(status);
        deliveryService.genericStore(bulkNote);
        try {
            pdRouteControl.updateStatusOfRouteControlAfterProcessingNote(bulkNote);
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        }
        return cn;
    }

    private void createOveruseHistoryAndEmailDocument(PackingNote pn) throws ServerArchipelException {
        //check if we have pnl with deliveredAmount != 0 and freeOfChargeReason = null
        //compare totDelivered with the free of charge limit
        //if there is an overuse, create an overuse history record
        //check if we have to create an Email document

        boolean emailSettingsAlreadyRead = false;
        // Email settings and the service employee are read at most once per note, on the first
        // overuse that needs an email. They are then reused for later lines.
        ArrayList<EmailSetting> alEmailSettings = null;
        Employee em = null;
        for (PackingNoteLine pnl : pn.getAllPackingNoteLines()) {
            if (pnl.getDeliveredAmount() != 0 && pnl.getFreeOfChargeReason() == null) {
                long dipID = pn.getDistributionPoint().getID();
                long productID = pnl.getProduct().getID();
                long sizeDefintionID = pnl.getSizeDefinition().getID();
                long finishingMethodID = pnl.getFinishingMethod().getID();

                ProductListPerDistributionPoint plpdp = pdProductListPerDistributionPoint.getPLPD(dipID, productID, sizeDefintionID, finishingMethodID);
                if (plpdp != null) {
                    if (plpdp.getFreeQtyFrequency() == 2 && plpdp.getFreeQtyPeriod() == 1) { //Subscription model
                        FreeOfChargeAdjustment foca = pdFreeOfChargeAdjustment.getMostRecentFOCA(pn.getDeliveryDate(), plpdp.getID());
                        if (foca != null) {
                            int totalFreeOfCharge = pdFreeOfChargeAdjustment.getSumQuantityPerDip(plpdp.getID(), pn.getDeliveryDate());
                            int limit = totalFreeOfCharge;

                            long statusProcessedID = appServerCache.getStatusID("PN", "30", session.getLocale());
                            // Counts delivered items on processed notes between the adjustment
                            // date and expiration date of the most recent free-of-charge
                            // adjustment.
                            int totalDelivered = pdPackingNoteLine.getTotalDelivered(dipID, productID, sizeDefintionID, finishingMethodID, foca.getAdjustmentDate(), foca.getExpirationDate(), statusProcessedID);

                            int ssOveruseNotificationLimit = ABSServerUtils.getIntSetting(session.getCurrentBusinessUnit().getPlant(), "OVERUSENOTIFICATIONLIMIT");
                            if (ssOveruseNotificationLimit > 0) {
                                // The limit lowers the free quantity by the notification
                                // percentage and rounds up: 25 free with setting 10 gives
                                // ceil(22.5) = 23. A setting of 0 or less keeps the full free
                                // quantity.
                                limit = (int) Math.ceil(((100 - ssOveruseNotificationLimit) * totalFreeOfCharge) / 100.0);
                            }
                            if (totalDelivered > limit) {
                                OveruseHistory oh = createOveruseHistory(pn, pnl, totalDelivered, totalFreeOfCharge, limit, plpdp.getID());

                                if (ABSServerUtils.getIntSetting(session.getCurrentBusinessUnit().getPlant(), "OVERUSENOTIFICATION") == 0) {
                                    // There is no need to generate an email document, so the overuse history is stored as is
                                    deliveryService.genericCreate(oh);
                                } else {
                                    if (!emailSettingsAlreadyRead) {
                                        SelectionCriteria sc = new SelectionCriteria();
                                        sc.addCondition("PLANT_ID", 1, Long.valueOf(session.getCurrentBusinessUnit().getPlant().getID()), 9);
                                        sc.addCondition("documentType", 1, Long.valueOf(25L), 9);
                                        alEmailSettings = deliveryService.genericGetAll(sc, EmailSetting.class);
                                        em = pdEmployee.getServiceEmployeeForCustomer(pn.getCustomer().getID());

                                        emailSettingsAlreadyRead = true;
                                    }

                                    // Missing email settings, a missing service employee, or an
                                    // employee without an email address abort processing with a
                                    // message.
                                    if (alEmailSettings == null || alEmailSettings.isEmpty()) {
                                        throw new ServerArchipelException(res.getString("msgNoEmailSetting"));
                                    } else if (em == null) {
                                        throw new ServerArchipelException(res.getString("msgNoServiceEmployee") + " " + pn.getCustomer().getNumber());
                                    } else if (em.getEmail() == null) {
                                        throw new ServerArchipelException(res.getString("msgNoAddress1") + " " + em.getName() + " " + res.getString("msgNoAddress2"));
                                    } else {
                                        // Everything fine, create email document
                                        createEmailDocumentAndOveruseHistory(alEmailSettings.get(0), pn.getCustomer().getID(), em, oh, pn);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Linear search by tax group code. Returns null for a null or empty list, or when nothing
     * matches. Every entry needs a non-null code, since equals is called on it.
     */
    public PackingNoteTax getPackingNoteTaxForCode(List<PackingNoteTax> taxes, String code) {
        if (taxes == null) {
            return null;
        }
        if (taxes.isEmpty()) {
            return null;
        }
        PackingNoteTax pnt;
        for (Iterator<PackingNoteTax> it = taxes.iterator(); it.hasNext(); ) {
            pnt = it.next();
            if (pnt.getTaxGroupCode().equals(code)) {
                return pnt;
            }
        }
        return null;
    }

    /**
     * The comparison quantity is the full free amount once the delivered total reaches it,
     * otherwise the lowered limit. Example: 100 free with limit 90 means 95 delivered compares
     * with 90 (overuse 5, no type), while 104 compares with 100 (overuse 4, type 1).
     */
    private OveruseHistory createOveruseHistory(PackingNote pn, PackingNoteLine pnl, int totalDelivered, int totalFreeOfCharge, int limit, long plpdID) throws ServerArchipelException {
        int comparationQty = totalFreeOfCharge;
        if (totalDelivered < totalFreeOfCharge) {
            comparationQty = limit;
        }
        OveruseHistory oh = new OveruseHistory();

        oh.setPLPD(new ProductListPerDistributionPoint(plpdID));
        oh.setCreationTimestamp(Timestamp.valueOf(LocalDateTime.now()));
        oh.setDeliveryDate(pn.getDeliveryDate());
        oh.setYear(ABSDateUtils.getYearNumber(pn.getDeliveryDate()));
        oh.setWeek(ABSDateUtils.getWeekNumber(pn.getDeliveryDate()));
        oh.setContractQty(totalFreeOfCharge);
        oh.setComparisonQty(comparationQty);
        oh.setDeliveredQty(totalDelivered);
        oh.setOveruseQty(totalDelivered - comparationQty);
        if (totalFreeOfCharge == comparationQty) {
            oh.setOveruseType(1);

            //when an overuse history already exists for the period, only the chargeable quantity of this line is billed
            if (pdOveruseHistory.existsOveruseHistoryForPLPD(plpdID, pn.getDeliveryDate())) {
                oh.setBilledQty(pnl.getDeliveredAmount() - pnl.getNoChargeFirstIssue() - pnl.getNoChargeActiveSeason()
                        - pnl.getNoChargeFirstIssueCog() - pnl.getNoChargeGDDeliveryForPool() - pnl.getNoChargeGDDeliveryForPoolCOG()
                        - pnl.getNoChargePrevRejected() - pnl.getNoChargePrevShortage() - pnl.getQtyFreeCleanChange()
                );
            } else {
                oh.setBilledQty(oh.getOveruseQty());
            }

        }
        oh.setPackingNoteLine(pnl);

        return oh;
    }

    /**
     * The email document is created before the overuse history, so the history can refer to it and
     * to the service employee. Subject and body are taken from the setting after its parameters
     * are replaced with the overuse and note values.
     */
    private void createEmailDocumentAndOveruseHistory(EmailSetting es, long customerLinkID, Employee em, OveruseHistory oh, PackingNote pn) throws ServerArchipelException {
        EmailDocument ed = new EmailDocument();
        ed.setPlant(session.getCurrentBusinessUnit().getPlant());
        ed.setFromAddress(es.getFromAccount());
        ed.setToAddress(em.getEmail());
        ed.setCcAddress(es.getToCC());
        ed.setBccAddress(es.getToBCC());
        ed.setEmailSetting(es);
        ed.setStatus(1);
        es.replaceParametersInEmailSubjectAndBody(oh, pn);
        ed.setSubject(es.getSubject());
        ed.setBody(es.getBody());
        ed.setSource("Process Delivery Notes");
        ed.setCustomerLink(new CustomerLink(customerLinkID));
        deliveryService.genericCreate(ed);

        oh.setServiceEmployee(em);
        oh.setEmailDocument(ed);
        deliveryService.genericCreate(oh);
    }

    private boolean hasORSDeposit() {
        return systemSettingsAndModulesMgr.hasModule(ABSModules.ORSDEPOSIT);
    }

    private boolean hasBagTags() {
        return systemSettingsAndModulesMgr.hasModule(ABSModules.BAGTAGS);
    }

    /**
     * The target is the to-be-delivered amount, or standard plus variation when
     * DELVARFORBUNDLEROUNDING is off. The quantity already created as shortages reduces the
     * remainder by its size. Example: target 10, delivered 6 and 3 already created give 1. A
     * result of 0 or less creates nothing.
     */
    private void createRemainingShortages(PackingNoteLine pnl, DeliveryVariations dv, int qty) throws ServerArchipelException {
        int totShortage = 0;
        int delivering = pnl.getToBeDeliveredAmount();
        if (!(ABSServerUtils.getBooleanSetting(session.getCurrentBusinessUnit().getPlant(), "DELVARFORBUNDLEROUNDING"))) {
            delivering = pnl.getStandardAmount() + pnl.getVariationAmount();
        }
        if (qty < 0) {
            totShortage = (delivering - pnl.getDeliveredAmount()) + qty;
        } else {
            // the shortage already created is subtracted from the remainder
            totShortage = (delivering - pnl.getDeliveredAmount()) - qty;
        }
        if (totShortage <= 0) {
            return;
        }

        dv.setAmount(totShortage);
        pdDeliveryVariations.createOrStoreDV(dv, true);
    }

    /**
     * Copies the variation and lowers its amount by qty, the part that was covered: amount 8 with
     * qty 6 gives 2. The subtype is kept only for a positive amount and subtypes other than 1 and
     * 6; otherwise it becomes 0. The id is reset to 0 so a new row is written.
     */
    private void createDVForShortage(DeliveryVariations delVarForRQA, int qty, PackingNote pn, long workstationPlantDepartmentId, Date dvDeliveryDate) throws ServerArchipelException {
        DeliveryVariations dv = new DeliveryVariations(delVarForRQA.getID());
        pdDeliveryVariations.loadInfo(dv);
        dv.setOrigin(5);
        dv.setFixedAmount(false);
        dv.setAmount(delVarForRQA.getAmount() - qty);
        dv.setSoilCountSubType(dv.getAmount() > 0 && delVarForRQA.getSoilCountSubType() != 1 && delVarForRQA.getSoilCountSubType() != 6 ? delVarForRQA.getSoilCountSubType() : 0
        );
        dv.setDeliveryDate(dvDeliveryDate);
        dv.setCauseNote(pn);
        dv.setProcessed(false);
        dv.setPackingNote(null);

        if (workstationPlantDepartmentId > 0 && startedFromScansAndCounts) {
            dv.setPlantDepartment(new PlantDepartment(workstationPlantDepartmentId));
        } else {
            dv.setPlantDepartment(pn.getPlantDepartment());

        }
        dv.setID(0L);
        pdDeliveryVariations.createOrStoreDV(dv, true);
    }

    /**
     * Mutable holder through which calculateShortage returns three values. Remainder is what is
     * still left to share, and shortage is what the current reject reason could not cover.
     */
    private static class PackingNoteAmounts {
        int shortage;
        int delivered;
        int remainder;

        public PackingNoteAmounts(int shortage, int delivered, int remainder) {
            this.shortage = shortage;
            this.delivered = delivered;
            this.remainder = remainder;
        }

        public int getMShort() {
            return shortage;
        }

        public void setMShort(int mShort) {
            shortage = mShort;
        }

        public int getMDelivered() {
            return delivered;
        }

        public void setMDelivered(int mDelivered) {
            delivered = mDelivered;
        }

        public int getMRemainder() {
            return remainder;
        }

        public void setMRemainder(int mRemainder) {
            remainder = mRemainder;
        }
    }

}
