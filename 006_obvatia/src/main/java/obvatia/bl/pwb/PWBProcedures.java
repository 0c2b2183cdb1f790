/*
 * Carries items with unique ID codes through presort, inscan, outscan, load, special and
 * sort-device scans, and keeps their client delivery notes, note lines, line scans and scan
 * records in step. Lookup methods (the getURIfor... family) resolve an ID code, check it against
 * batch, customer, stay and time-window rules, and return a URIScanInfo for the scanning screen.
 * The matching process methods then lock the item, choose or create a delivery note, book a note
 * line and line scan, move the item to a new stay and write a ResidentialItemScan. Plant settings
 * and module flags are read once per instance in postConstruct from the session captured at
 * construction, and every method uses those values. Delivery dates come either from the customer's
 * delivery days or from route planning. An optional simulate-inscan setting adds a synthetic
 * inscan to outscans.
 */
package obvatia.bl.pwb;

import obvatia.bl.ABSModules;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.ApplicationAccessService;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.DeliveryService;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.bl.product.WeighingCategory;
import obvatia.bl.scan.ScanService;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.applicationaccess.PDWorkstationExtraInfo;
import obvatia.dal.billing.PDRouteControl;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDCustomerActivities;
import obvatia.dal.customer.PDDay;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.delivery.PDRoute;
import obvatia.dal.delivery.PDRouteStop;
import obvatia.dal.delivery.PDStatus;
import obvatia.dal.garment.PDFlag;
import obvatia.dal.garment.PDStay;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.dal.plant.PDPlant;
import obvatia.dal.product.PDFinishingMethod;
import obvatia.dal.product.PDProduct;
import obvatia.dal.product.PDProductGroup;
import obvatia.dal.product.PDSizeDefinition;
import obvatia.dal.product.PDWashingProcess;
import obvatia.dal.pwb.PDBatch;
import obvatia.dal.pwb.PDBatchColor;
import obvatia.dal.pwb.PDBatchFinishingMethod;
import obvatia.dal.pwb.PDBatchPickUp;
import obvatia.dal.pwb.PDClient;
import obvatia.dal.pwb.PDClientBillingInfo;
import obvatia.dal.pwb.PDClientDeliveryNote;
import obvatia.dal.pwb.PDClientDeliveryNoteLine;
import obvatia.dal.pwb.PDClientDeliveryNoteLineScan;
import obvatia.dal.pwb.PDCustomerResidentialSettings;
import obvatia.dal.pwb.PDLTXSortingStation;
import obvatia.dal.pwb.PDPresortBatch;
import obvatia.dal.pwb.PDRaggedResidentialItem;
import obvatia.dal.pwb.PDResidentialItemScan;
import obvatia.dal.pwb.PDSortingCabinetBox;
import obvatia.dal.pwb.PDUniqueResidentialItem;
import obvatia.dal.pwb.PDUniqueResidentialItemFlag;
import obvatia.dal.pwb.PDUniqueResidentialItemProduct;
import obvatia.dal.scan.PDAutomaticFlag;
import obvatia.dal.scan.PDResidentialRepair;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.dal.scan.PDUniqueItemRoute;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;

import jakarta.annotation.PostConstruct;
import java.sql.Date;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Day;
import obvatia.bl.delivery.PackingNoteGenerator;
import obvatia.bl.delivery.Route;
import obvatia.bl.plant.Plant;
import obvatia.bl.scan.UniqueItemRoute;
import obvatia.dtos.delivery.DateRouteAndRouteStopDTO;
import obvatia.util.ABSNumberUtils;
import obvatia.util.SelectionCriteria;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.DescriptionObject;
import obvatia.bl.delivery.Status;
import obvatia.bl.scan.ScanException;
import obvatia.bl.scan.UniqueItemScanInfo;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.UnknownIDCodeException;
import obvatia.util.ABSServerUtils;
import obvatia.util.ABSStringUtils;
import obvatia.util.MyFlagComparator;
import java.text.MessageFormat;
import java.util.Collections;
import obvatia.bl.garment.Stay;
import obvatia.bl.product.WashingProcess;
import obvatia.bl.scan.SpecialScan;
import obvatia.bl.scan.TransactionType;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.customer.DeliverySchemeProcedures;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import obvatia.bl.pwb.Batch;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientDeliveryNote;
import obvatia.bl.pwb.ClientDeliveryNoteLine;
import obvatia.bl.pwb.ClientDeliveryNoteLineScan;
import obvatia.bl.pwb.ClientPrivatePerson;
import obvatia.bl.pwb.UniqueResidentialItem;
import obvatia.bl.pwb.UniqueResidentialItemProduct;
import obvatia.bl.pwb.URIScanInfo;
import obvatia.exceptions.UniqueConstrainedException;
import java.util.HashMap;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.FlagOptions;
import obvatia.bl.product.Color;
import obvatia.bl.scan.AutomaticFlag;
import obvatia.bl.scan.ScanFlag;
import obvatia.bl.scan.ScanFlagVO;
import obvatia.util.ExceptionHandler;
import java.util.Iterator;
import obvatia.bl.applicationaccess.PrintQueueResidentialItem;
import obvatia.util.ABSCalendar;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import obvatia.bl.applicationaccess.ComportConfiguration;
import java.util.Arrays;

/**
 * Prototype scope gives each bean lookup its own instance. The session captured in the session
 * field and the settings read in postConstruct therefore belong to whoever caused that instance to
 * be created.
 */
@Service
@Scope("prototype")
public class PWBProcedures implements IPWBProcedures, MethodObject { // NOSONAR

    private ScanService scanService;
    private ApplicationAccessService applicationAccessService;
    private PwbService pwbService;
    private HelperService helperService;

    /**
     * Captured once when the instance is built. Every business unit, plant, locale, language, user
     * and workstation used below comes from this session, not from the caller's arguments.
     */
    private Session session = ServerSessionMgr.getCurrentSession();  // NOSONAR

    /**
     * Data-access objects, one per table family. All loads, locks, stores, creates and removes in
     * this class go through these fields and the services above.
     */
    private PDBatch				pdBatch;
    private PDPresortBatch		pdPresortBatch;
    private PDBatchPickUp       pdBatchPickUp;
    private PDBatchColor        pdBatchColor;
    private PDBusinessUnit      pdBusinessUnit;
    private PDClient            pdClient;
    private PDClientDeliveryNote pdClientDeliveryNote;
    private PDClientDeliveryNoteLine pdClientDeliveryNoteLine;
    private PDClientDeliveryNoteLineScan pdClientDeliveryNoteLineScan;
    private PDCustomer          pdCustomer;
    private PDCustomerActivities pdCustomerActivities;
    private PDCustomerResidentialSettings pdCustomerResidentialSettings;
    private PDDay              pdDay;
    private PDFlag            pdFlag;
    private PDProduct           pdProduct;
    private PDProductListPerCustomer pdProductListPerCustomer;
    private PDSizeDefinition    pdSizeDefinition;
    private PDStatus           pdStatus;
    private PDStay           pdStay;
    private PDFinishingMethod pdFinishingMethod;
    private PDRaggedResidentialItem pdRaggedResidentialItem;
    private PDResidentialItemScan pdResidentialItemScan;
    private PDRoute           pdRoute;
    private PDRouteStop       pdRouteStop;
    private PDUniqueResidentialItemFlag pdUniqueResidentialItemFlag;
    private PDUniqueResidentialItem pdUniqueResidentialItem;
    private PDUniqueResidentialItemProduct pdUniqueResidentialItemProduct;
    private PDWashingProcess    pdWashingProcess;
    private PDProductGroup      pdProductGroup;
    private PDLTXSortingStation pdLTXSortingStation;
    private PDClientBillingInfo pdClientBillingInfo;
    private PDUniqueItemRoute   pdUniqueItemRoute;
    private PDPlant             pdPlant;
    private PDRouteControl      pdRouteControl;
    private DeliveryService deliveryService;
    private PDBatchFinishingMethod pdBatchFinishingMethod;
    private PDAutomaticFlag pdAutomaticFlag;
    private PDResidentialRepair pdResidentialRepair;
    private PDWorkstationExtraInfo pdWorkstationExtraInfo;
    private PDUniqueItem pdUniqueItem;

    /**
     * When true, a new delivery note copies route and stop number from an existing note in the
     * batch, and outscan lookups attach the client's next route to the scan info.
     */
    private boolean pwbScanByRoute = false;
    /**
     * Value 1 makes delivery notes carry a route control and stop, copied from an existing note or
     * planned in computeRouteInfoUsingPackDeliveryBasics; other values leave both untouched.
     */
    private int pwbRouteControlCreation;
    /**
     * A non-zero value together with pwbScanByRoute sends delivery-date determination through
     * computeRouteInfoUsingPackDeliveryBasics instead of the delivery-day rules.
     */
    private int pwbDelDateDetermination;
    /**
     * Maximum number of washes a batch takes, passed to Batch.isBatchFull; the 1000 initialiser is
     * replaced in postConstruct.
     */
    private int batchMaxWashes = 1000;
    /**
     * Passed to Batch.getBatchProductionCode to choose how the batch code shown as sorting info is
     * built.
     */
    private int batchUsage;
    /**
     * Minimum hours between two inscans of the same item; 0 or less switches the check off in
     * getURIforINSCAN.
     */
    private int inscanHours;
    /**
     * Minimum hours between two outscans of the same item; 0 disables the check in
     * getURIforOUTSCAN.
     */
    private int outscanHours;
    /**
     * Module flag that gates presort numbers on delivery notes, presort batches and the presort
     * checks at outscan.
     */
    boolean hasRESIDENTDELNOTE;
    /**
     * Module flag that makes delivery notes carry an internal processing business unit and a
     * processing unit from the customer's product activities.
     */
    boolean hasINTERNALCALC;
    /**
     * 0 switches simulated inscans off. 1 stamps them one second after the note was created. Any
     * other positive value stamps them at a random moment within three hours of batch creation.
     * See getSimulatedTimestamp.
     */
    private int ssSimulateInscan;
    private ABSResourceBundle res;
    /**
     * When 1, a new delivery note gets a freshly computed delivery date even though an existing
     * note of the batch was found to copy from.
     */
    private int settingBatchPickUp;
    /**
     * Above 0, outscans record batch finishing methods for the workstation; at 2 getURIforOUTSCAN
     * also rejects items whose finishing method is not allowed there.
     */
    private int ssUseFMPerBatch;

    private PDSortingCabinetBox pdSortingCabinetBox;

    /**
     * When true, computeClientDeliveryNote ignores the item's inscan line scan and searches for a
     * note in the batch instead.
     */
    private boolean emptyBoxAllowed;

    /**
     * Only the value 1 activates the rule in shouldAllowThisCustomerInBatch; any other value
     * admits every customer.
     */
    int ssCHECKONNEWCUSTOMERINBATCH;

    /**
     * 0 makes getNextDeliveryDateAfterADate start from the day after the reference date, and makes
     * getNextDeliveryDateAtOutscan push a same-day result one day on; other values let the
     * reference day itself qualify.
     */
    private int ssCDNDELIVERYDATE;

    private AppServerCache appServerCache;

    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    /**
     * Runs once after Spring has built the bean and before any business method is called.
     * Plant-scoped settings are read for the plant of the session's current business unit, and the
     * rest are read globally. A ServerArchipelException thrown here fails the bean's creation.
     */
    @PostConstruct
    private void postConstruct() throws ServerArchipelException {
		this.pwbScanByRoute = this.systemSettingsAndModulesMgr.getBooleanSettingValue(this.session.getCurrentBusinessUnit().getPlant(), "PWBSCANBYROUTE");
        this.pwbRouteControlCreation = this.systemSettingsAndModulesMgr.getIntSettingValue(this.session.getCurrentBusinessUnit().getPlant(), "PWBROUTECONTROLCREATION");
		this.batchMaxWashes = this.systemSettingsAndModulesMgr.getIntSettingValue(this.session.getCurrentBusinessUnit().getPlant(), "BATCHMAXWASHES");
		this.batchUsage = this.systemSettingsAndModulesMgr.getIntSettingValue(this.session.getCurrentBusinessUnit().getPlant(),"BATCHCODEUSAGE");
		this.outscanHours = this.systemSettingsAndModulesMgr.getIntSettingValue(this.session.getCurrentBusinessUnit().getPlant(),"PWBOUTSCANHOURS");
		this.inscanHours = this.systemSettingsAndModulesMgr.getIntSettingValue(this.session.getCurrentBusinessUnit().getPlant(),"PWBINSCANHOURS");
		this.settingBatchPickUp = this.systemSettingsAndModulesMgr.getIntSettingValue(this.session.getCurrentBusinessUnit().getPlant(),"BATCHPICKUP");
		this.pwbDelDateDetermination = this.systemSettingsAndModulesMgr.getIntSettingValue(this.session.getCurrentBusinessUnit().getPlant(), "PWBDELDATEDETERMNATION");
		this.ssSimulateInscan = this.systemSettingsAndModulesMgr.getIntSettingValue(this.session.getCurrentBusinessUnit().getPlant(), "SIMULATEINSCAN");
		this.ssUseFMPerBatch = this.systemSettingsAndModulesMgr.getIntSettingValue(this.session.getCurrentBusinessUnit().getPlant(), "USEFMPERBATCH");
		this.hasRESIDENTDELNOTE = this.systemSettingsAndModulesMgr.hasModule(ABSModules.RESIDENTDELNOTE);
        this.hasINTERNALCALC = this.systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC);
        this.emptyBoxAllowed = this.systemSettingsAndModulesMgr.getBooleanSettingValue("EMPTYBOXALLOWED");
        this.ssCHECKONNEWCUSTOMERINBATCH = this.systemSettingsAndModulesMgr.getIntSettingValue("CHECKONNEWCUSTOMERINBATCH");
        this.ssCDNDELIVERYDATE = this.systemSettingsAndModulesMgr.getIntSettingValue("CDNDELIVERYDATE");
		// Every user-facing message thrown below is taken from this bundle in the session locale.
		this.res =ABSResourceBundle.getBundle("TSPWB_Res", this.session.getLocale());
	}

    /**
     * Shortest form: processes in the session's current business unit, inserts the note, and uses
     * no product for the internal-calculation lookups.
     */
    public ClientDeliveryNote createClientDeliveryNote(Batch batch, Client client, String name, Address address, String remark, WeighingCategory weighingCategory, double grossWeight, double tareWeight, int weightDecimals, String weightSequenceNr,
            Timestamp weightTimestamp, RouteStop routeStop, int origin, boolean fromOutscan, boolean outscanInBulk, boolean presort) throws ServerArchipelException {
        return createClientDeliveryNote(batch, client, name, address, remark, weighingCategory, grossWeight, tareWeight, weightDecimals, weightSequenceNr, weightTimestamp, routeStop, origin, fromOutscan, outscanInBulk, presort, this.session.getCurrentBusinessUnit(),
                true);
    }

    /**
     * Form without a product. With hasINTERNALCALC the processing units are then looked up for the
     * customer's PWB product rather than for a specific product.
     */
    public ClientDeliveryNote createClientDeliveryNote(Batch batch, Client client, String name, Address address, String remark, WeighingCategory weighingCategory, double grossWeight, double tareWeight, int weightDecimals, String weightSequenceNr,
            Timestamp weightTimestamp, RouteStop routeStop, int origin, boolean fromOutscan, boolean outscanInBulk, boolean presort, BusinessUnit processBU, boolean create) throws ServerArchipelException {
        return createClientDeliveryNote(batch, client, name, address, remark, weighingCategory, grossWeight, tareWeight, weightDecimals, weightSequenceNr, weightTimestamp, routeStop, origin, fromOutscan, outscanInBulk, presort, processBU, create, null);

    }

    /**
     * Builds a client delivery note for a client in a batch and fills in its processing units,
     * department, delivery date, route, box number and sequence number. When create is true it
     * also inserts the note and makes sure a presort batch exists. With create false the caller
     * receives an unsaved note with no ID; createCDNForExtraBox uses this, then sets its own box
     * number and inserts the note.
     */
    public ClientDeliveryNote createClientDeliveryNote(Batch batch, Client client, String name, Address address, String remark, WeighingCategory weighingCategory, double grossWeight, double tareWeight, int weightDecimals, String weightSequenceNr,
            Timestamp weightTimestamp, RouteStop routeStop, int origin, boolean fromOutscan, boolean outscanInBulk, boolean presort, BusinessUnit processBU, boolean create, Product product) throws ServerArchipelException {
        // The note number starts at 0 here. Other paths assign one with
        // pdClientDeliveryNote.getNoteNumber from a business unit code.
        ClientDeliveryNote cdn = new ClientDeliveryNote();
        cdn.setProcessBU(processBU);
        cdn.setNoteNumber(0L);
		cdn.setBatch(batch);
		cdn.setCustomer(client.getCustomer());
		cdn.setClient(client);
        cdn.setName(name);
        cdn.setStreet(address == null ? null : address.getStreet());
        // When an address is given without a zip code, the zip code becomes an empty string;
        // street and city are copied as they are. Without an address all three are null.
        cdn.setZipCode(address == null ? null : address.getZipCode() != null ? address.getZipCode() : "");
        cdn.setCity(address == null ? null : address.getCity());
        cdn.setRemark(remark);
        cdn.setRoomNumber(null);
        // The internal processing unit is always overwritten here, even with a null lookup result.
        // The processing unit is replaced only when the caller passed none or the session's own
        // unit. A lookup returning -1 keeps the passed unit. Example: processBU is the current
        // unit and the lookup returns 42, so the note's processing unit becomes BusinessUnit(42).
        if (this.hasINTERNALCALC) {
            BusinessUnit internalProcessingBU = null;
            if (product != null) {
                internalProcessingBU = this.pdCustomerActivities.getInternalBUForProduct(client.getCustomer().getID(), product.getID());
            } else {
                internalProcessingBU = this.pdCustomerActivities.getInternalProcessBUForPWBProduct(client.getCustomer().getID());
            }
            cdn.setInternalProcessingBU(internalProcessingBU);
            if (processBU == null || processBU.equals(this.session.getCurrentBusinessUnit())) {
                long processingBU = -1;
                if (product != null) {
                    processingBU = this.pdCustomerActivities.getProcessBUForProduct(client.getCustomer().getID(), product.getID());
                } else {
                    processingBU = this.pdCustomerActivities.getProcessBUForPWBProduct(client.getCustomer().getID());
                }
                cdn.setProcessBU(processingBU != -1 ? new BusinessUnit(processingBU) : processBU);
            }
        }

        long idOld = -1;
        ClientDeliveryNote cdnOld = null;
        Department department = null;
        // Private persons and residents whose department is not loaded yet get their invoicing
        // extra info loaded, which supplies the department. Other clients use their loaded
        // department, or one built from the department ID stored for the client.
        if (client.getDepartmentByTypeOfClient() == null && (client instanceof ClientPrivatePerson || client instanceof ClientResident)) {
            this.pdClient.loadClientExtraInfoForInvoicing(client);
            department = client.getDepartmentByTypeOfClient();
        } else {
            department = cdn.getClient().getDepartmentByTypeOfClient() != null ? cdn.getClient().getDepartmentByTypeOfClient() : new Department(this.pdClient.getClientDepartmentID(cdn.getClient().getID()));
        }

		// -1 is passed when no department is known, so the search for an existing note is not
		// narrowed by department.
		long departmentID = department != null ? department.getID() : -1;
        // Looks for any note of this customer, batch and department to copy from. A found note
        // supplies its delivery date, and when scanning by route its route and stop number, plus
        // its route control and stop when route controls are created. A lookup failure is only
        // logged and leaves idOld at -1, so the date is then computed fresh.
        try {
            // Find out if CDN exists where we could hook to
            idOld = this.pdClientDeliveryNote.getAnyClientDelNoteIDInBatch(client.getCustomer().getID(), batch.getID(), departmentID);
            if (idOld > 0) {
                cdnOld = new ClientDeliveryNote(idOld);
                this.pdClientDeliveryNote.loadInfo(cdnOld);
                cdn.setDeliveryDate(cdnOld.getDeliveryDate());
                if (this.pwbScanByRoute) {
                    cdn.setRoute(cdnOld.getRoute());
                    cdn.setStopNumber(cdnOld.getStopNumber());
                    if (this.pwbRouteControlCreation == 1) {
                        cdn.setRouteControl(cdnOld.getRouteControl());
                        cdn.setStop(cdnOld.getStop());
                    }
                }
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }
        // isSMG compares the company short name with the code of the CustomerCode.SMG constant.
        // reuseForSMG also needs the resident delivery-note module, an outscan, a presort batch, a
        // positive client presort number and an inherited delivery date after today.
        boolean isSMG = CustomerCode.SMG.getCode().equalsIgnoreCase(PWBProcedures.this.getCompanyShortName());
        boolean reuseForSMG = isSMG && this.hasRESIDENTDELNOTE && fromOutscan && batch.isPresortBatch() && client.getPresortNumber() > 0 && ABSDateUtils.compareSQLDates(cdn.getDeliveryDate(), Date.valueOf(LocalDate.now())) > 0;
        // Determine delivery date and route unless an existing CDN of the batch can be reused
        if ((isSMG && !reuseForSMG) || idOld == -1 || (idOld != -1 && settingBatchPickUp == 1)) {
            // Use the Pack Delivery Basics settings
            if (this.pwbScanByRoute && this.pwbDelDateDetermination != 0) {
                // Reached when no note was found, when batch pick-up is 1, or for the isSMG
                // company unless reuseForSMG holds; otherwise the inherited date stays. Route
                // planning is used when scanning by route with date determination switched on.
                computeRouteInfoUsingPackDeliveryBasics(batch, client, fromOutscan, cdn); // NOSONAR
            } else {
                // Without route planning the date comes from delivery days. An outscan uses today
                // or the batch date. An inscan also uses the return route of the given route stop.
                // ClientDeliveryNoteProcessing then fills route info for that date.
                if (fromOutscan) {
                    cdn.setDeliveryDate(getNextDeliveryDateAtOutscan(client.getCustomer(), batch, department)); // NOSONAR
                } else {
                    cdn.setDeliveryDate(getNextDeliveryDateAtInscan(client.getCustomer(), batch, routeStop == null ? null : routeStop.getReturnRoute(), client, department)); // NOSONAR
                }
                cdn.setDeliveryPoint(client.getDeliveryPointByTypeOfClient());
                Main.getBean(ClientDeliveryNoteProcessing.class).updateDeliveryDateAndRouteInfoOnCDN(cdn, cdn.getDeliveryDate(), null, true, false);
            }
        }

		cdn.setOriginalDeliveryDate(cdn.getDeliveryDate());
        cdn.setOrigin(origin);
        cdn.setStartInscan(null);
        // Only notes created by an outscan get an outscan start now; the inscan start stays null
        // until the first inscan stamps it in processURIforINSCANClient or
        // processURIforINSCANBulk.
        cdn.setStartOutscan(fromOutscan ? Timestamp.valueOf(LocalDateTime.now()) : null);
        cdn.setCreationDate(Timestamp.valueOf(LocalDateTime.now()));
        cdn.setCreationUserID(this.session.getSysUserProfile().getID());
		cdn.setClosingDate(null);
		cdn.setClosingUserID(null);

        // Box 0 is used for non-outscan notes of any origin other than 4, and for bulk outscans.
        // Otherwise the box is one above the highest in the batch, counted within the client's
        // presort number when presort is true, else within presort 0. Example: highest box 7 in
        // presort 3 gives box 8.
        if ((origin != 4 && !fromOutscan) || outscanInBulk) {
            cdn.setBoxNumber(0);
        } else {
            cdn.setBoxNumber(this.pdClientDeliveryNote.getHighestBoxNumberInBatch(batch.getID(), presort ? client.getPresortNumber() : 0) + 1);
        }

        cdn.setWeighingCategory(weighingCategory);
        cdn.setGrossWeight(grossWeight);
        cdn.setTareWeight(tareWeight);
        cdn.setWeightDecimals(weightDecimals);
        cdn.setWeightSequenceNumber(weightSequenceNr);
        cdn.setWeighingTimestamp(weightTimestamp);

        // The invoicing business unit is derived from the weighing category through pwbService;
        // without a category it is null.
        if (weighingCategory != null) {
            cdn.setInvoiceBU(this.pwbService.getInvoiceBusinessUnit(weighingCategory));
        } else {
            cdn.setInvoiceBU(null);
        }

        // select sequence number as max + 1
        cdn.setSequenceNumber(this.pdClientDeliveryNote.getHighestSequenceNumberInBatch(batch.getID()) + 1);
        // The presort number is copied only with the resident delivery-note module on and a
        // presort customer. The customer's residential settings must already be attached to the
        // client's customer, because they are read directly here.
        if (this.hasRESIDENTDELNOTE && client.getCustomer().getCustomerResidentialSettings().isPresortCustomer()) {
            cdn.setPresortNumber(client.getPresortNumber());
        } else {
            cdn.setPresortNumber(null);
        }
        cdn.setPackingNote(null);
        // With create false nothing is written to the database, and no presort batch is made.
        if (create) {
            boolean saved = false;
            // Retries the insert. An error message naming XAK2CLIENTDELIVERYNOTE means the
            // sequence number was taken meanwhile, so highest plus one is read again. One naming
            // CHECK_BOXNR_AFTER_CREATE_CDN re-reads the box number the same way. Any other error
            // propagates. The loop has no attempt limit; it ends on success or on a different
            // error.
            while (!saved) {
                try {
                    this.pdClientDeliveryNote.create(cdn);
                    saved = true;
                } catch (ServerArchipelException e) {
                    if (e.getOriginalMessage().contains("XAK2CLIENTDELIVERYNOTE")) {
                        cdn.setSequenceNumber(this.pdClientDeliveryNote.getHighestSequenceNumberInBatch(batch.getID()) + 1);
                    } else if (e.getOriginalMessage().contains("CHECK_BOXNR_AFTER_CREATE_CDN")) {
                        cdn.setBoxNumber(this.pdClientDeliveryNote.getHighestBoxNumberInBatch(batch.getID(), presort ? client.getPresortNumber() : 0) + 1);
                    } else {
                        throw e;
                    }
                }
            }
            // Notes of origin 7 do not get a presort batch. Any other note with a presort number
            // makes sure a presort batch exists for its batch and presort number, carrying this
            // delivery date.
            if (cdn.getPresortNumber() != null && origin != 7) {
                createPresortBatchIfNotExists(batch.getID(), cdn.getPresortNumber(), cdn.getDeliveryDate());
            }
        }


        return cdn;
    }

    /**
     * Gathers department, distribution point and delivery point IDs for the client, using -1 for
     * anything unknown, and hands them to the ID-based overload. A null client leaves the note
     * untouched.
     */
    public void computeRouteInfoUsingPackDeliveryBasics(Batch batch, Client client, boolean fromOutscan, ClientDeliveryNote cdn) throws ServerArchipelException {
        if (client == null)
            return;
        long departmentID = -1, distributionPointID = -1, deliveryPointID = -1;
        if (client instanceof Client) {
            // The distribution point comes with its department. Either may be missing, which
            // yields -1 for the ID.
            DistributionPoint dip = this.pdClient.getDipAndCC(client.getID());
            departmentID = dip != null && dip.getDepartment() != null ? dip.getDepartment().getID() : -1;
            distributionPointID = dip != null ? dip.getID() : -1;
            DeliveryPoint dp = this.pdClient.getClientDeliveryPoint(client.getID());
            deliveryPointID = dp != null ? dp.getID() : -1;
        } else {
            this.pdClient.loadDetails(client);
            departmentID = client.getDepartmentByTypeOfClient().getID();
            distributionPointID = client.getDistributionPointByTypeOfClient().getID();
            deliveryPointID = client.getDeliveryPointByTypeOfClient().getID();
        }
        computeRouteInfoUsingPackDeliveryBasics(batch, departmentID, distributionPointID, deliveryPointID, fromOutscan, cdn);
    }


	/**
	 * This method is responsible to take needed Stop / Route info according to
	 * specified RDN dates etc.
	 */
	public void computeRouteInfoUsingPackDeliveryBasics( Batch batch, 
			long departmentID, long distributionPointID, long deliveryPointID, boolean fromOutscan,ClientDeliveryNote cdn) throws ServerArchipelException {
		// A null note returns without any lookups.
		if ( cdn == null ) {
			return;
		}

		// With internal calculation the plant is that of the note's processing unit, so processBU
		// must be set before this call. Otherwise the session's plant is used.
		long plantID = hasINTERNALCALC ? pdPlant.getPlantForBusinessUnit( cdn.getProcessBU().getID() ) : session.getCurrentBusinessUnit().getPlant().getID();

		Date tsPickUpDayDate = null;
		// A batch pick-up date for this batch and customer overrides the reference date below. A
		// failure to determine it is only logged and treated as no pick-up date.
		try { 
			tsPickUpDayDate = pdBatchPickUp.determinePickUpDateForBPU(batch.getID(),cdn.getCustomer().getID());
		}catch ( Exception ex ) {
			ExceptionHandlerServer.handleWithLogOnly( ex, ex.getMessage() );    
		}
		Date sysDate = Date.valueOf(LocalDate.now()); 	
		Date aDate = null;
		// The reference date for an outscan is the later of today and the batch date, accepting a
		// null batch date. For an inscan it is the batch date. Example: batch date two days ago at
		// outscan gives today.
		if ( fromOutscan ) {
			aDate = ABSDateUtils.getMaxDateAcceptNull(sysDate,batch.getBatchDate());
		}
		else {
			aDate = batch.getBatchDate();
		}
		if ( tsPickUpDayDate != null ) {
			aDate = tsPickUpDayDate;
		}

		UniqueItemRoute uir = null;
		if ( fromOutscan ) {
			// Outscan asks route planning for a delivery date with the fixed arguments 5 and "N".
			// Its last out stop is used as the planned stop. The stop number is then read directly
			// from the stop table, or from the route stop table when only a route stop was
			// planned, defaulting to 0.
			uir = pdUniqueItemRoute.determineDeliveryDateRouteClean(plantID, cdn.getCustomer().getID(), deliveryPointID, departmentID, 5, aDate, -1L, distributionPointID, "N", false);
			uir.setPlannedOutStop( uir.getLastOutStop() );// use Last Stop
			if ( uir.getPlannedOutStop() != null ) {
				uir.getPlannedOutStop().setStopNumber( ABSNumberUtils.toInt( pdUniqueItemRoute.selectOneColumnGeneric("select stopnumber from stop where stop_id = " +  uir.getPlannedOutStop().getID()),0) );
			}
			else if ( uir.getPlannedOutRS() != null ) {
				uir.getPlannedOutRS().setStopNumber( ABSNumberUtils.toInt( pdUniqueItemRoute.selectOneColumnGeneric("select stopnumber from routestop where routestop_id = " +  uir.getPlannedOutRS().getID()),0) );
			}
		}
		else {
			// Inscan uses the soil-based determination with the same plant, customer, delivery
			// point, department and distribution point.
			uir = pdUniqueItemRoute.determineDeliveryDatePWBSoil(plantID, cdn.getCustomer().getID(), deliveryPointID, departmentID, aDate, distributionPointID, "N", false);
		}

		// When planning yields no date the note is due today.
		if ( uir.getPlannedOutDate() != null ) {
			cdn.setDeliveryDate( uir.getPlannedOutDate() );
		}
		else {
			cdn.setDeliveryDate( Date.valueOf(LocalDate.now() ));
		}

		// Route info is written only when planning found a route stop or a stop. Otherwise route,
		// stop number, route control and stop keep whatever the note already had.
		if ( uir.getPlannedOutRS() != null || uir.getPlannedOutStop() != null ) {		
			cdn.setRoute( uir.getPlannedOutRoute() );

			//Although it is going to be overlapped in case of a Stop, fill the StopNumber 
			cdn.setStopNumber( uir.getPlannedOutStop() != null? uir.getPlannedOutStop().getStopNumber() : uir.getPlannedOutRS().getStopNumber() );

			// Route Control Creation
			if ( pwbRouteControlCreation == 1 ) {
				// No route control was planned, so existing controls for the planned route and
				// date are searched. With controls and a planned route stop, the first control
				// gets a new stop 0 for that route stop. With controls but only a stop planned,
				// nothing is set.
				if ( uir.getPlannedOutRouteControl() == null ) {
					List<RouteControl> routeControls = null;
					if ( uir.getPlannedOutRoute() != null ) {
						if ( uir.getPlannedOutDate() != null ) {
							routeControls = getRcForRouteAndDate( uir.getPlannedOutRoute().getID(), uir.getPlannedOutDate());
						}
					}
					// When no controls are found, or route or date are missing, the else branch
					// below creates a new route control through PackingNoteGenerator.
					if(routeControls != null && !routeControls.isEmpty()){
						if ( uir.getPlannedOutRS() != null ) {
							RouteControl rc = routeControls.get(0);
							RouteStop rs = uir.getPlannedOutRS();
							pdRouteStop.loadInfo(rs);
							cdn.setRouteControl(rc);
							cdn.setStop(createStopZeroForRSandRC(rs, rc));
							cdn.setStopNumber(0);

						}
					}
					else{
						//Instantiating a new Spring managed Object.
						PackingNoteGenerator packingNoteGenerator =  Main.getBean(PackingNoteGenerator.class);
						// The new control is for the planned route and date on this plant with
						// fixed arguments 1 and false. deliveryService then chooses the stop; a
						// stop without a positive ID clears both route control and stop on the
						// note.
						RouteControl routeControl = packingNoteGenerator.createNewRouteControl(uir.getPlannedOutRoute(),uir.getPlannedOutDate(),new Plant(plantID),1,false);
						cdn.setDeliveryPoint( new DeliveryPoint(deliveryPointID) );
						Stop stop = deliveryService.determineStop(cdn, routeControl, false, uir.getPlannedOutRS());
						if ( stop != null && stop.getID() > 0) {
							cdn.setRouteControl(routeControl);
							cdn.setStop(stop);
						}
						else {
							cdn.setRouteControl(null);
							cdn.setStop(null);
						}	
					}
				}
				else { 
					//RouteControl found
					if ( uir.getPlannedOutStop() == null ) {
						// A planned route control without a planned stop clears both rather than
						// leaving the note with half of the pair.
						cdn.setRouteControl(null);
						cdn.setStop(null);
					}
					else {
						cdn.setRouteControl( uir.getPlannedOutRouteControl());	
						cdn.setStop(uir.getPlannedOutStop());
					}
				}
			}
		}
	}

	/**
	 * Available route controls filtered on route_id equal to routeID and a drivingDate condition
	 * on outDate; the numeric codes are those of SelectionCriteria.addCondition.
	 */
	private List<RouteControl> getRcForRouteAndDate(long routeID, Date outDate) throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		sc.addEqualCondition("route_id", routeID);
		sc.addCondition("drivingDate", 1, outDate, 9);
		return pdRouteControl.getAvailableRouteControl(sc);
	}


	/**
	 * Inserts a stop numbered 0 under rc for the route stop. It copies timing, fee, container,
	 * delivery point, contact person, stop type and route-list instructions from the route stop.
	 * The passed route stop object also gets stop number 0 as a side effect. The returned stop
	 * carries the ID from genericCreate.
	 */
	private Stop createStopZeroForRSandRC(RouteStop rs, RouteControl rc) throws ServerArchipelException {
		Stop stop = new Stop();
		stop.setRouteControl(rc);
		rs.setStopNumber(0);
		stop.setRouteStop( rs);
		stop.setCustomer( rs.getCustomer());
		stop.setStopNumber(0);
		stop.setArrivalTime(null);
		stop.setDepartureTime(null);
		stop.setTravelMinutes( rs.getTravelMinutes());
		stop.setVisitMinutes( rs.getServiceMinutes());
		stop.setRouteListInstructions( rs.getRoutListInstructions());
		stop.setTimestamp( Timestamp.valueOf(LocalDateTime.now() ));
		stop.setMoveToStop(null);
		stop.setStatus(0);
		stop.setDeliveryFee( rs.getDeliveryFee());
		stop.setReasonCode(null);
		stop.setContainerNumber( rs.getContainerNumber());
		stop.setSoilCountStartDate(null);
		stop.setInscanStartDate(null);
		stop.setDeliveryPoint( rs.getDeliveryPoint());
		stop.setContactPerson( rs.getContactPerson());
		stop.setStopType( rs.getStopType());
		stop.setDeliveryFee( rs.getDeliveryFee());
		stop.setID( pwbService.genericCreate(stop));
		return stop;
	}


	/**
	 * Returns the ID of the presort batch for this batch and presort number. When none exists (ID
	 * 0 or less) an open one is created with rdnCreated 0 and the given delivery date. An existing
	 * presort batch keeps its own date. Without the resident delivery-note module nothing is
	 * looked up and -1 is returned.
	 */
	public long createPresortBatchIfNotExists(long batchId, int presortNumber, Date deliveryDate) throws ServerArchipelException {
		
		if (!hasRESIDENTDELNOTE ){
			return -1L;
		}
		long presortBatchId = pdPresortBatch.getUniquePresortBatch(batchId,presortNumber);

		if (presortBatchId <= 0){
			PresortBatch pb = new PresortBatch();
			pb.setBatch(new Batch(batchId));
			pb.setClosed(false);
			pb.setDeliveryDate(deliveryDate);
			pb.setPresortNumber(presortNumber);
			pb.setRdnCreated(0);
			presortBatchId = pdPresortBatch.create(pb);
			pb.setID(presortBatchId);
		} 

		return presortBatchId;
	}


	/**
	 *  This core method should lead to the date when the customer accepts the next delivery date if the customer accepts at outscan.
	 */
	public Date getNextDeliveryDateAtOutscan(Customer customer, Batch batch, Department department) throws ServerArchipelException {
		// Department visit days are used when a department with a positive ID is given, otherwise
		// all delivery days of the customer. Both lookups pass the fixed argument 5.
		// fromIntegerToDay turns an empty list into null.
		ArrayList deliveryDays = null;
		if ( department != null && department.getID() > 0) {
			deliveryDays = fromIntegerToDay( pdCustomer.getVisitDaysOfCustomer(customer.getID(), department.getID(), 5)); 
		}
		else {
			deliveryDays = pdCustomer.getAllDeliveryDays(customer.getID(), 5);
		}

		Date tsPickUpDayDate = null;
		try { 
			tsPickUpDayDate = pdBatchPickUp.determinePickUpDateForBPU(batch.getID(), customer.getID());
		}catch ( Exception ex ) {
			ExceptionHandlerServer.handleWithLogOnly( ex, ex.getMessage() );    
		}

		// The reference date is the later of today and the batch date; a batch pick-up date
		// replaces it.
		Date sysDate = Date.valueOf(LocalDate.now()); 	
		Date aDate = ABSDateUtils.getMaxDateAcceptNull(sysDate,batch.getBatchDate());

		if ( tsPickUpDayDate != null ) {
			aDate = tsPickUpDayDate;
		}

		// The next delivery weekday after the reference date, following the ssCDNDELIVERYDATE rule
		// of getNextDeliveryDateAfterADate.
		Date result = getNextDeliveryDateAfterADate(deliveryDays, aDate);
		
		// With setting 0, a result equal to today is not accepted, and the search is repeated from
		// the reference date plus one day.
		if ( ABSDateUtils.compareSQLDates( sysDate, result ) == 0 && ssCDNDELIVERYDATE == 0 ){		
			aDate = ABSDateUtils.getDatePlusDays( aDate, 1);
			result = getNextDeliveryDateAfterADate(deliveryDays, aDate);
		}

		return result;
	}


	/**
	 * Wraps day numbers in Day objects. Null or empty input gives null rather than an empty list,
	 * which is what the delivery-day helpers receive for a department without visit days.
	 */
	private static ArrayList<Day> fromIntegerToDay(ArrayList<Integer> dayNumbers) {
		if ( dayNumbers == null || dayNumbers.isEmpty() ) {
			return null;
		}
		else {
			ArrayList<Day> days = new ArrayList<Day>();
			for ( Integer i : dayNumbers ) {
				days.add( new Day(i.intValue()));
			}
			return days;
		}
	}

	/**
	 *  This core method should lead to the date when the customer accepts the next pick up date i.e if the customer accepts at Inscan.
	 *  @param retRoute - Is a route and not a RouteControl
	 */
	public Date getNextDeliveryDateAtInscan(Customer customer, Batch batch, Route retRoute, Client client, Department department) throws ServerArchipelException {
		// Department visit days are only used when a client is also given; otherwise all delivery
		// days of the customer are used.
		ArrayList deliveryDays = null;
		if ( client != null && department != null && department.getID() > 0) {
			deliveryDays = fromIntegerToDay( pdCustomer.getVisitDaysOfCustomer(customer.getID(), department.getID(), 5) );
		}		
		else{ 
			deliveryDays = pdCustomer.getAllDeliveryDays(customer.getID(), 5);
		}


		Date tsPickUpDayDate = null;
		try {		
			tsPickUpDayDate = pdBatchPickUp.determinePickUpDateForBPU(batch.getID(), customer.getID());

		}catch ( Exception ex ) {
			ExceptionHandlerServer.handleWithLogOnly( ex, ex.getMessage() );    
		}
		// The client's delivery point narrows the last in-route lookup; -1 is passed when there is
		// none.
		DeliveryPoint deliveryPoint = null;
		if (client != null){
			deliveryPoint = pdClient.getClientDeliveryPoint(client.getID());
		}

		Date sysDate = Date.valueOf(LocalDate.now()); 	

		RouteStop routeStop = null;
		Route returnRoute = retRoute;
		// With a pick-up date the return route comes from the last in-route stop found for that
		// date, ignoring the passed route. Without one, the passed route is used, and only when it
		// is null is the last in-route stop for today consulted.
		if ( tsPickUpDayDate != null ) {
			DateRouteAndRouteStopDTO dateRouteAndRouteStopDTO = pdRoute.getLastInRouteAndRouteStopAndDateOfCustomer(customer.getID(), tsPickUpDayDate,	5, deliveryPoint!=null?deliveryPoint.getID():-1);

			routeStop       = dateRouteAndRouteStopDTO.getRouteStop();

			if ( routeStop != null ) {
				returnRoute = routeStop.getReturnRoute();
			}
		}
		else { // tsPickUpDayDate == null
			if ( returnRoute == null ) {
				DateRouteAndRouteStopDTO dateRouteAndRouteStopDTO = pdRoute.getLastInRouteAndRouteStopAndDateOfCustomer(customer.getID(), sysDate,	5, deliveryPoint!=null?deliveryPoint.getID():-1);
				routeStop       = dateRouteAndRouteStopDTO.getRouteStop();

				if ( routeStop != null ) {			    
					returnRoute = routeStop.getReturnRoute();
				}
			}
		}

		// Without residential settings there is no return rule, so null is returned;
		// createClientDeliveryNote then stores a null delivery date.
		if ( customer.getCustomerResidentialSettings() == null ){
			return null;
		}

		// The receive date is the delivery weekday on or before the pick-up date, or on or before
		// the batch date when there is no pick-up date; see getReceiveDate.
		Date receiveDate = getReceiveDate(tsPickUpDayDate != null ? tsPickUpDayDate : batch.getBatchDate(), deliveryDays);

		// getReturnItems selects the rule. Values 1 to 3 are handled below; any other value falls
		// through to null.
		switch ( customer.getCustomerResidentialSettings().getReturnItems() ) {
		case 1:
		{    
			// Rule 1: the next delivery day after the later of today and the batch date, or after
			// the pick-up date when there is one.
			Date aDate = ABSDateUtils.getMaxDateAcceptNull(sysDate, batch.getBatchDate());
			if ( tsPickUpDayDate != null ) {
				aDate = tsPickUpDayDate;
			}
			return getNextDeliveryDateAfterADate(deliveryDays, aDate);
		}
		case 2 : {
			// Rule 2 with a pick-up date: the next Saturday after it.
			if ( tsPickUpDayDate != null ) {
				return ABSDateUtils.getNextDayAfterDate( tsPickUpDayDate, java.util.Calendar.SATURDAY); 
			}
			else {
				// Rule 2 without a pick-up date: the receive date plus whole weeks until the date
				// is strictly after today. Example: receive date the 3rd and today the 12th; the
				// 10th is not after the 12th, so the 17th is returned.
				Date nextDate = ABSDateUtils.getDatePlusDays(receiveDate, 7);

				// Step forward week by week until the date lies after today
				while ( ABSDateUtils.compareSQLDates( sysDate, nextDate ) >= 0 ) {
					nextDate = ABSDateUtils.getDatePlusDays(nextDate, 7);
				}
				return nextDate;
			}
		}
		case 3 : {
			// Rule 3 with a return route: the next date falling on the route's driving weekday
			// after a reference date. That reference is the later of tomorrow and the pick-up
			// date, or of tomorrow and the batch date plus one. Example: today the 2nd and batch
			// date the 4th give max(3rd, 5th), so the 5th.
			if ( returnRoute  != null ) {
				// Return route found with the help of LAST IN Route and LAST InRoute Stop
				Date tomorrowDate = ABSDateUtils.getDatePlusDays( Date.valueOf(LocalDate.now()), 1);
				Date referenceDate = ABSDateUtils.getMaxDateAcceptNull(tomorrowDate, tsPickUpDayDate != null ? tsPickUpDayDate : ABSDateUtils.getDatePlusDays( batch.getBatchDate(), 1) );
				return ABSDateUtils.getNextDayAfterDate( referenceDate, ABSDateUtils.fromABSToJavaDayOfWeek((int)returnRoute.getDrivingDay().getID()));
			}
			// There is no Return Route.
			// Return Receive Date in case tsPickUp otherwise get next delivery date after today and or Soil Date.
			if ( tsPickUpDayDate != null ) {
				return receiveDate;
			}
			else {
				return getNextDeliveryDateAfterADate(deliveryDays, ABSDateUtils.getMaxDateAcceptNull(sysDate, batch.getBatchDate()));
			}
		}
		}

		return null;

	}



	private Date getNextDeliveryDateAfterADate(ArrayList deliveryDays, Date aDate) {
		
		// Converts aDate to the ABS weekday numbering of ABSDateUtils. With setting 0 it starts
		// one day later, wrapping 8 back to 1. Day then picks the next delivery weekday from
		// there, and the result is the next calendar date with that weekday after aDate. Example:
		// a weekday of 7 with setting 0 becomes 8, which wraps to 1.
		int dayOfWeek = ABSDateUtils.getABSDayOfWeek(aDate);
		if(ssCDNDELIVERYDATE == 0)
			dayOfWeek++;
		if(dayOfWeek >7 )
			dayOfWeek = 1;
		int nextday = Day.getNextDeliveryDay(dayOfWeek, deliveryDays);
		nextday = ABSDateUtils.fromABSToJavaDayOfWeek(nextday);

		return 	ABSDateUtils.getNextDayAfterDate( aDate, nextday);
	}


	public  Date getReceiveDate(Date date, ArrayList deliveryDays) {

		// Asks Day for the delivery weekday on or before the date's own weekday. If that is the
		// same weekday the date itself is returned; otherwise the previous calendar date falling
		// on it.
		int absDayOfWeek = ABSDateUtils.getABSDayOfWeek( date );
		int day = Day.getPreviousDeliveryDay(absDayOfWeek, deliveryDays);
		if ( day == absDayOfWeek ) {
			return date;
		}	
		else {	
			return ABSDateUtils.getPrevDayBeforeDate(date, ABSDateUtils.fromABSToJavaDayOfWeek(day));
		}
	}

	/**
	 * Resolves an ID code for the presort station and returns its scan info: client, department,
	 * room, product, stay, sorting info from the item's batch, and flags. It rejects codes of
	 * another business unit, taken-out codes, unknown codes and items past their maximum washes.
	 */
	public URIScanInfo getURIforPRESORT(String idCode, ArrayList allowedFlags) throws ServerArchipelException {
		// Resolution order: an item of the current scope first. If none, a wider lookup with flags
		// false, true, true finds codes of another business unit and rejects them naming that
		// unit. Then a ragged item rejects the code as taken out. Last, ADDUNKNOWNIDCODE 2 raises
		// UnknownIDCodeException, and other values raise a plain not-found error.
		long id = pdUniqueResidentialItem.getUniqueResidentialItemID(idCode);
		if (id == -1) {
			id = pdUniqueResidentialItem.getUniqueResidentialItemID(idCode, false, true, true);
			if (id != -1) {
				BusinessUnit bu = pdBusinessUnit.getBusinessUnitCodeAndDescForUri(id);
				String message = MessageFormat.format(res.getString("ItemBelongsToBusiness"), idCode);
				throw new PWBException(message + " " + bu.getCode() + " " + bu.getDescription());
			}
			id = pdRaggedResidentialItem.getRaggedResidentialItemID(idCode);
			if (id != -1)
				throw new ServerArchipelException(res.getString("ItemIsTakenOut"));
			int addUnknownUniqueItem = systemSettingsAndModulesMgr.getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "ADDUNKNOWNIDCODE");
			if (addUnknownUniqueItem != 2)
				throw new ServerArchipelException(MessageFormat.format(res.getString("IDCodeNotFound"), idCode));
			throw new UnknownIDCodeException(MessageFormat.format(res.getString("IDCodeNotFound"), idCode));
		}
		// The product subtype is tried first. NoDataFoundException means the item has no product
		// row, and it continues as a plain item, which later reports -1 product, size and
		// finishing method.
		UniqueResidentialItem uri = new UniqueResidentialItemProduct(id);
		try {
			pdUniqueResidentialItemProduct.loadInfo((UniqueResidentialItemProduct) uri);
		} catch (NoDataFoundException ndfe) {
			uri = new UniqueResidentialItem(id);
		}
		pdUniqueResidentialItem.loadInfo(uri);
		pdUniqueResidentialItem.loadDetails(uri);
		pdStay.loadInfo(uri.getStay());
		pdStatus.loadInfo(uri.getStatus());
		if (uri instanceof UniqueResidentialItemProduct) {
			UniqueResidentialItemProduct urip = (UniqueResidentialItemProduct) uri;
			pdProduct.loadInfo(urip.getProduct());
			pdSizeDefinition.loadInfo(urip.getSizeDefinition());
			pdFinishingMethod.loadInfo(urip.getFinishingMethod());
			// Rejected only when the product has a positive maximum and the item's wash count
			// already exceeds it. Example: maximum 50 with 51 washes is rejected, while 50 washes
			// passes.
			if (urip.getProduct().getMaxWashes() > 0 && urip.getNumberOfWashes() > urip.getProduct().getMaxWashes())
				throw new ServerArchipelException(res.getString("ItemHasReachedMaximum"));
		}
		// load client info down in UniqueResidentialItem too!
		Client client = pdClient.getClientByID(uri.getClient().getID());
		pdClient.loadDetails(client);
		// loadDetails must have filled the client's department, which is read directly; its number
		// is narrowed to int with safeLongToInt.
		uri.setDepNumber(ABSNumberUtils.safeLongToInt(client.getDepartmentByTypeOfClient().getNumber()));
		uri.setDepDescription(client.getDepartmentByTypeOfClient().getDescription());
		if (client instanceof ClientResident && ((ClientResident) client).getDepartmentRoom() != null)
			uri.setDepRoomNumber(((ClientResident) client).getDepartmentRoom().getRoomNumber());
		uri.setClient(client);
		pdCustomer.loadInfo(client.getCustomer());
		// These settings are loaded on their own here, not attached to the customer, and decide
		// the bulk lookup, the presort sorting info and nothing else.
		CustomerResidentialSettings crs = new CustomerResidentialSettings(client.getCustomer().getID());
		pdCustomerResidentialSettings.loadInfo(crs);
		Batch batch = null;
		// For stay numbers other than 20 and 90, the batch is taken from the note of the item's
		// last inscan line when one exists. For 20 or 90, only customers with inscan bulk allowed
		// look up a presort batch of the client for today.
		if (uri.getStay().getStayNr() != 20 && uri.getStay().getStayNr() != 90) {
			// try to see if this uri has already been delivered and has correct
			// presort code
			ClientDeliveryNoteLineScan oldcds = pdUniqueResidentialItem.getProductionInformation(uri.getID());
			if (oldcds != null) {
				ClientDeliveryNoteLine cdl = oldcds.getInscanClientDeliveryNoteLine();
				if (cdl != null) {
					pdClientDeliveryNoteLine.loadInfo(cdl);
					pdClientDeliveryNote.loadInfo(cdl.getClientDeliveryNote());
					pdBatch.load(cdl.getClientDeliveryNote().getBatch());
					batch = cdl.getClientDeliveryNote().getBatch();
				}
			}
		} else if (crs.getInscanBulkAllowed() != 0)
			batch = pdClientDeliveryNote.getBatchForPresort(uri.getClient().getID(), Date.valueOf(LocalDate.now()));
		// The batch color is needed for the sorting color and color fields filled below.
		if (batch != null)
			pdBatchColor.loadInfo(batch.getBatchColor());
		URIScanInfo uisi = new URIScanInfo();
		uisi.setId(uri.getID());
		uisi.setCustomerID(uri.getClient().getCustomer().getID());
		uisi.setCustomerNumber(uri.getClient().getCustomer().getNumber());
		uisi.setCustomerName(uri.getClient().getCustomer().getName());
		uisi.setClientID(uri.getClient().getID());
		uisi.setClientNumber(uri.getClient().getClientNumber());
		uisi.setClientName((uri.getClient().getFirstName() == null) ? uri.getClient().getName()
				: (uri.getClient().getName() + ", " + uri.getClient().getFirstName()));
		uisi.setDepartmentNo(uri.getDepNumber());
		uisi.setDepartmentDescription(uri.getDepDescription());
		uisi.setRoomNo(uri.getDepRoomNumber());
		if (uri instanceof UniqueResidentialItemProduct) {
			UniqueResidentialItemProduct urip1 = (UniqueResidentialItemProduct) uri;
			uisi.setProductID(urip1.getProduct().getID());
			uisi.setProductCode(urip1.getProduct().getCode());
			DescriptionObject dObj = urip1.getProduct().getDescription(session.getCurrentLanguage());
			uisi.setProductDescription(dObj == null ? null : dObj.getDescription());
			uisi.setSizeID(urip1.getSizeDefinition().getID());
			uisi.setSizeCode(urip1.getSizeDefinition().getCode());
			dObj = urip1.getSizeDefinition().getDescription(session.getCurrentLanguage());
			uisi.setSizeDescription(dObj == null ? null : dObj.getDescription());
			uisi.setFinishingMethodID(urip1.getFinishingMethod().getID());
			uisi.setFinishingMethodCode(urip1.getFinishingMethod().getCode());
			dObj = urip1.getFinishingMethod().getDescription(session.getCurrentLanguage());
			uisi.setFinishingMethodDescr(dObj == null ? null : dObj.getDescription());
		} else {
			uisi.setProductID(-1L);
			uisi.setProductCode(null);
			uisi.setProductDescription(null);
			uisi.setSizeID(-1L);
			uisi.setSizeCode(null);
			uisi.setSizeDescription(null);
			uisi.setFinishingMethodID(-1L);
			uisi.setFinishingMethodCode(null);
			uisi.setFinishingMethodDescr(null);
		}
		DescriptionObject dObj = uri.getStatus().getDescription(session.getCurrentLanguage());
		uisi.setStatusDescription(dObj == null ? null : dObj.getDescription());
		uisi.setStayNr(uri.getStay().getStayNr());
		dObj = uri.getStay().getDescription(session.getCurrentLanguage());
		uisi.setStayDescription(dObj == null ? null : dObj.getDescription());
		uisi.setStayChangeDate(uri.getLastStayDate());
		// Sorting info 1 defaults to an empty string and becomes the batch production code when a
		// batch was found. Sorting info 2 carries the client's presort number only for presort
		// customers.
		uisi.setSortingInfo1("");
		if (crs.isPresortCustomer())
			uisi.setSortingInfo2("" + client.getPresortNumber());
		if (batch != null) {
			uisi.setSortingInfo1(batch.getBatchProductionCode(batchUsage));
			uisi.setSortingInfoColor(batch.getBatchColor().getScreenColor());
			uisi.setBatchProductionCode(uisi.getSortingInfo1());
			uisi.setBatchYear(batch.getYear());
			uisi.setBatchWeek(batch.getWeek());
			uisi.setBatchColorNumber(batch.getBatchColor().getBatchColorNumber());
			uisi.setBatchColorDescription(batch.getBatchColor().getDescription());
			pdDay.loadInfo(batch.getDay());
			dObj = batch.getDay().getDescription(session.getCurrentLanguage());
			uisi.setBatchDayDescription((dObj == null) ? null : dObj.getDescription());
		}
		// The item counts as assigned for any status code other than "20".
		uisi.setAssigned(!uri.getStatus().getCode().equals("20"));
		// The item's flags are filtered by allowedFlags. The client's own flag is put in front,
		// marked as a client flag, unless already present, and the list is sorted again. Here the
		// client flag is added without checking its start date.
		ArrayList flags = getFlagsList(id, allowedFlags);
		if (client.getFlag() != null) {
			pdFlag.loadInfo(client.getFlag());
			client.getFlag().setClientFlag(true);
			if (!flags.contains(client.getFlag()))
				flags.add(0, client.getFlag());
			Collections.sort(flags, new MyFlagComparator(allowedFlags));
		}
		uisi.setFlags(flags);
		return uisi;
	}

	/**
	 * Resolves an ID code for inscan into a given batch. Residential items are checked against
	 * time, batch, washes, customer and capacity rules. Codes that exist only as unique items in
	 * the customer pool get a minimal scan info instead.
	 */
	public URIScanInfo getURIforINSCAN(String idCode, long batchID, boolean bulkScan, ArrayList allowedFlags,
			boolean shouldTriggerUnknownIDException) throws ServerArchipelException {
		// A code unknown as a residential item is rejected when it is a ragged item, or when
		// ADDUNKNOWNIDCODE is 0. With shouldTriggerUnknownIDException it raises
		// UnknownIDCodeException. If none of these applies, processing continues with id -1.
		long id = pdUniqueResidentialItem.getUniqueResidentialItemID(idCode);
		if (id == -1) {
			id = pdRaggedResidentialItem.getRaggedResidentialItemID(idCode);
			if (id != -1)
				throw new ServerArchipelException(res.getString("ItemIsTakenOut"));
			int addUnknownUniqueItem = systemSettingsAndModulesMgr.getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "ADDUNKNOWNIDCODE");
			if (addUnknownUniqueItem == 0)
				throw new ServerArchipelException(MessageFormat.format(res.getString("IDCodeNotFound"), idCode));
			if (shouldTriggerUnknownIDException)
				throw new UnknownIDCodeException(MessageFormat.format(res.getString("IDCodeNotFound"), idCode));
		}
		UniqueResidentialItem uri = new UniqueResidentialItemProduct(id);
		try {
			// loadInfo is called with false. A missing product row is logged with stack frame
			// index 1, which is this method, and the item continues as a plain one.
			pdUniqueResidentialItemProduct.loadInfo((UniqueResidentialItemProduct) uri, false);
		} catch (NoDataFoundException ndfe) {
			ExceptionHandlerServer.addToLogOnly(String.format("%s %s: No UniqueResidentialItemProduct found for [id= %d] / [code.Line= %s]", ABSStringUtils.getCurrentDateTimeToString(), "No data found Exception Warning", id, Thread.currentThread().getStackTrace()[1]));
			uri = new UniqueResidentialItem(id);	
		}
		boolean foundCustomerPoolIDCode = false;
		// If the residential item, its details or its stay cannot be loaded, the code is tried as
		// a unique item with argument 1 and accepted only when it belongs to the customer pool;
		// otherwise UnknownIDCodeException is thrown.
		try {
			pdUniqueResidentialItem.loadInfo(uri);
			pdUniqueResidentialItem.loadDetails(uri);
			pdStay.loadInfo(uri.getStay());
		} catch(ServerArchipelException e){
			// not a known residential item: fall back to an ID code from the customer pool
			try {
				UniqueItemScanInfo uisi = scanService.getScanProcedures().getUniqueItemInfoForScan(idCode, 1);
				if(uisi != null) {
					foundCustomerPoolIDCode = scanService.getScanProcedures().existUniqueItemClientPool(uisi.getId());
				}
				if(!foundCustomerPoolIDCode){
					throw new UnknownIDCodeException(MessageFormat.format(res.getString("IDCodeNotFound"), idCode));
				} else{
						// Customer pool path: builds scan info from the unique item data for the
						// batch's customer with no flags and customerPoolScan true. It returns
						// before the time, washes, customer and capacity checks of the residential
						// path.
						Batch batch = new Batch(batchID);
						pdBatch.load(batch);
						// The batch's customer wins; the unique item's customer is the fallback.
						if(batch.getCustomer() == null)
							batch.setCustomer(new Customer(uisi.getCustomerID()));
						// If there is still no usable customer, the one linked to the pool entry
						// is used; -1 there means the code is treated as unknown.
						if (batch.getCustomer() == null || batch.getCustomer().getID() == -1) {
							long customerID = pdUniqueItem.getCustomerForUniqueItemClientPool(uisi.getId());
							if(customerID == -1) 
								throw new UnknownIDCodeException(MessageFormat.format(res.getString("IDCodeNotFound"), idCode) + ". ");
							batch.setCustomer(new Customer(customerID));
						}
						pdCustomer.loadInfo(batch.getCustomer());
						Status status = new obvatia.bl.delivery.Status(uisi.getStatusID());
						pdStatus.loadInfo(status);
						URIScanInfo uisiResidential = new URIScanInfo();
						uisiResidential.setId(uisi.getId());
						pdUniqueResidentialItem.loadBatchInfo(uisiResidential);
						uisiResidential.setUriPrimaryID(idCode);
						uisiResidential.setBatchCode(batch.getBatchCode());
						uisiResidential.setCustomerID(batch.getCustomer().getID());
						uisiResidential.setCustomerNumber(batch.getCustomer().getNumber());
						uisiResidential.setCustomerName(batch.getCustomer().getName());
						uisiResidential.setDepartmentNo((int) uisi.getDepartmentNumber());
						uisiResidential.setDepartmentDescription(uisi.getDepartmentDescription());
						uisiResidential.setProductID(uisi.getProductID());
						uisiResidential.setProductCode(uisi.getProductCode());
						uisiResidential.setProductDescription(uisi.getProductDescription());
						uisiResidential.setSizeID(uisi.getSizeID());
						uisiResidential.setSizeCode(uisi.getSizeDefinitionCode());
						uisiResidential.setSizeDescription(uisi.getSizeDescription());
						uisiResidential.setFinishingMethodID(uisi.getFinishingMethodID());
						uisiResidential.setFinishingMethodCode(uisi.getFinishingMethodCode());
						uisiResidential.setFinishingMethodDescr(uisi.getFinishingMethodDescr());
						uisiResidential.setStatusDescription(uisi.getStatusDescription());
						uisiResidential.setStayNr(uisi.getStayNr());
						uisiResidential.setStayDescription(uisi.getStayDescription());
						uisiResidential.setFlags(new ArrayList<>());
						// A resident client with ID -1 serves as a placeholder that only carries
						// the customer.
						Client client = new ClientResident(-1);
						client.setCustomer(batch.getCustomer());
						uri.setClient(client);
						uisiResidential.setCustomerPoolScan(true);
						uisiResidential.setStayChangeDate(uisi.getStayChangeDate());
						return uisiResidential;
					}	
			} catch(ScanException e1){
				// A ScanException from the pool lookup becomes a PWBException, carrying inscan
				// info when the residential item has a positive ID.
				PWBException ex = new PWBException(e1.getMessage());
				if (uri.getID() > 0L)
					ex.setURIScanInfo(fillScanInfoForInscan(uri, id, allowedFlags));
				throw ex;

			}
		}
		
		Batch batch = new Batch(batchID);
		pdBatch.load(batch);
		// The client is resolved against the batch: the batch's customer takes precedence, and a
		// dummy-room client can be swapped for the real one; see determineClient.
		Client client = determineClientPerURI(uri, batch);
		pdClient.loadDetails(client);
		uri.setDepNumber(ABSNumberUtils.safeLongToInt(client.getDepartmentByTypeOfClient().getNumber()));
		uri.setDepDescription(client.getDepartmentByTypeOfClient().getDescription());
		if (client instanceof ClientResident && ((ClientResident) client).getDepartmentRoom() != null)
			uri.setDepRoomNumber(((ClientResident) client).getDepartmentRoom().getRoomNumber());
		uri.setClient(client);
		if (uri instanceof UniqueResidentialItemProduct) {
			UniqueResidentialItemProduct urip = (UniqueResidentialItemProduct) uri;
			pdProduct.loadInfo(urip.getProduct());
			pdSizeDefinition.loadInfo(urip.getSizeDefinition());
			pdFinishingMethod.loadInfo(urip.getFinishingMethod());
		}
		// For items in stay type 5, number 10, which processInscan writes: rejected when the last
		// inscan was fewer than inscanHours ago, and rejected when already scanned into this
		// batch. Both errors carry scan info. Example: inscanHours 4 and a last inscan 3 hours ago
		// is rejected.
		if (uri.getStay().getStayType() == 5 && uri.getStay().getStayNr() == 10) {
			if (inscanHours > 0) {
				if (uri.getLastInScanDate() != null) {
					if (ABSServerUtils.getNoHoursInBetween(uri.getLastInScanDate(), new java.util.Date()) < inscanHours) {
						PWBException ex = new PWBException(res.getString("ItemWasScannedLess") + " " + inscanHours + " " + res.getString("HoursAgo"));
						ex.setURIScanInfo(fillScanInfoForInscan(uri, id, allowedFlags));
						throw ex;
					}
				}
			}
			if (pdBatch.isUIScannedInBatch(batchID, uri.getID())) {
				PWBException ex = new PWBException(res.getString("ItemAlreadyScannedIn"));
				ex.setURIScanInfo(fillScanInfoForInscan(uri, id, allowedFlags));
				throw ex;
			}
		}
		if (uri instanceof UniqueResidentialItemProduct) {
			UniqueResidentialItemProduct urip = (UniqueResidentialItemProduct) uri;
			if (urip.getProduct().getMaxWashes() > 0 && urip.getNumberOfWashes() > urip.getProduct().getMaxWashes())
				throw new ServerArchipelException(res.getString("ItemHasReachedMaximum"));
		}

		// check if uri is from other customer then batch client
		if (batch.getCustomer() != null) {
			// A batch bound to a customer accepts only items whose client belongs to that
			// customer.
			if (batch.getCustomer().getID() != uri.getClient().getCustomer().getID())
				throw new ServerArchipelException(res.getString("ItemNotScannedThis"));
		}

		long idCDN;
		// A full batch, measured by batchMaxWashes, still accepts items of clients that already
		// have a note in it; bulk scans skip this check.
		if (batch.isBatchFull(batchMaxWashes) && !bulkScan) {
			idCDN = pdClientDeliveryNote.getClientDelNoteIDInBatch(uri.getClient().getID(), batch.getID(), -1);
			if (idCDN == -1L)
				throw new ServerArchipelException(res.getString("BatchIsFullIt"));
		}

		return configureURIScanInfoForInscan(batchID, allowedFlags, id, uri);
	}

	/**
	 * Fills the inscan scan info. When the new-customer-in-batch rule refuses the customer, the
	 * warning "askAcceptCustomer" is set instead of throwing, so the caller gets the info together
	 * with the question.
	 */
	private URIScanInfo configureURIScanInfoForInscan(long batchID, ArrayList allowedFlags, long id,
			UniqueResidentialItem uri) throws ServerArchipelException {
		URIScanInfo uisi = fillScanInfoForInscan(uri, id, allowedFlags);
		if (!shouldAllowThisCustomerInBatch(uri.getClient().getCustomer().getID(), batchID))
			uisi.setWarning(String.valueOf("askAcceptCustomer"));
		return uisi;
	}

    /**
     * Builds inscan scan info: customer, batch info from the item, client, department, room,
     * product, status, stay, washing-process sorting info, flags and the client's presort number.
     * It loads customer and status first, so it works on an item that is only partly loaded.
     */
    private URIScanInfo fillScanInfoForInscan(UniqueResidentialItem uri, long id, ArrayList allowedFlags) throws ServerArchipelException {
        // fetch customer info
        pdCustomer.loadInfo(uri.getClient().getCustomer());
        // fetch status info
        pdStatus.loadInfo(uri.getStatus());

        URIScanInfo uisi = new URIScanInfo();
        uisi.setId(uri.getID());
        // fill in batch info
        pdUniqueResidentialItem.loadBatchInfo(uisi);
        // client info
        uisi.setCustomerID(uri.getClient().getCustomer().getID());
        uisi.setCustomerNumber(uri.getClient().getCustomer().getNumber());
        uisi.setCustomerName(uri.getClient().getCustomer().getName());
        uisi.setClientID(uri.getClient().getID());
        uisi.setClientNumber(uri.getClient().getClientNumber());
        uisi.setClientName(uri.getClient().getFirstName() == null ? uri.getClient().getName() : uri.getClient().getName() + ", " + uri.getClient().getFirstName());
        // department info
        uisi.setDepartmentNo(uri.getDepNumber());
        uisi.setDepartmentDescription(uri.getDepDescription());
        uisi.setRoomNo(uri.getDepRoomNumber());
        // fill in only when URIP 
        if (uri instanceof UniqueResidentialItemProduct urip) {
            // product info
            uisi.setProductID(urip.getProduct().getID());
            uisi.setProductCode(urip.getProduct().getCode());
            DescriptionObject dObj = urip.getProduct().getDescription(session.getCurrentLanguage());
            uisi.setProductDescription(dObj == null ? null : dObj.getDescription());
            uisi.setSizeID(urip.getSizeDefinition().getID());
            uisi.setSizeCode(urip.getSizeDefinition().getCode());
            dObj = urip.getSizeDefinition().getDescription(session.getCurrentLanguage());
            uisi.setSizeDescription(dObj == null ? null : dObj.getDescription());
            uisi.setFinishingMethodID(urip.getFinishingMethod().getID());
            uisi.setFinishingMethodCode(urip.getFinishingMethod().getCode());
            dObj = urip.getFinishingMethod().getDescription(session.getCurrentLanguage());
            uisi.setFinishingMethodDescr(dObj == null ? null : dObj.getDescription());
        } else {
            uisi.setProductID(-1);
            uisi.setProductCode(null);
            uisi.setProductDescription(null);
            uisi.setSizeID(-1);
            uisi.setSizeCode(null);
            uisi.setSizeDescription(null);
            uisi.setFinishingMethodID(-1);
            uisi.setFinishingMethodCode(null);
            uisi.setFinishingMethodDescr(null);
        }

        DescriptionObject dObj = uri.getStatus().getDescription(session.getCurrentLanguage());
        uisi.setStatusDescription(dObj == null ? null : dObj.getDescription());
        // stay info
        uisi.setStayNr(uri.getStay().getStayNr());
        dObj = uri.getStay().getDescription(session.getCurrentLanguage());
        uisi.setStayDescription(dObj == null ? null : dObj.getDescription());
        uisi.setStayChangeDate(uri.getLastStayDate());

        // fill in only when URIP 
        if (uri instanceof UniqueResidentialItemProduct urip) {
            //load the appropriate washing process
            WashingProcess wp = urip.getSpecificWashingProcess();
            // The item's specific washing process wins and the product's is the fallback. Its
            // code, description and color become sorting info 1, 2 and the sorting color.
            if (wp == null) {
                //not defined in URIP, fetch it from the product
                wp = urip.getProduct().getWashingProcess();
            }
            pdWashingProcess.loadInfo(wp);
            dObj = wp.getDescription(session.getCurrentLanguage());
            uisi.setSortingInfo1(wp.getCode());
            uisi.setSortingInfo2(dObj == null ? null : dObj.getDescription());
            uisi.setSortingInfoColor(wp.getColor());
        } else {
            uisi.setSortingInfo1(null);
            uisi.setSortingInfo2(null);
            uisi.setSortingInfoColor(null);
        }

        uisi.setAssigned(!uri.getStatus().getCode().equals("20"));
        // set the flags
        ArrayList flags = getFlagsList(id, allowedFlags);
        Client client = uri.getClient();
        // The client's flag is loaded and marked as a client flag whenever present, but put in
        // front only when its start date is today or earlier. The list is sorted in both cases.
        if (client.getFlag() != null) {
            pdFlag.loadInfo(client.getFlag());
            client.getFlag().setClientFlag(true); // mark the flag as a client flag!
            if (ABSDateUtils.compareSQLDates(client.getFlagStartDate(), Date.valueOf(LocalDate.now())) <= 0) {
                if (!flags.contains(client.getFlag())) {
                    flags.add(0, client.getFlag());
                }
            }
            Collections.sort(flags, new MyFlagComparator(allowedFlags));
        }
        uisi.setFlags(flags);
        uisi.setClientPresortNumber(uri.getClient().getPresortNumber());
        return uisi;
    }

    /**
     * Presort scan: moves the item to stay (5,30), records a scan of transaction type 6 with batch
     * and note of the last inscan line when the item is assigned, and applies flag changes. Unlike
     * the lookups, there is no fallback to a plain item when the product row is missing.
     */
    public void processURIforPRESORT(long uriID, ArrayList allScanFlags, ArrayList allowedFlags) throws ServerArchipelException {
        // fetch URIP info
        UniqueResidentialItemProduct urip = new UniqueResidentialItemProduct(uriID);
        pdUniqueResidentialItemProduct.loadInfo(urip);
        pdUniqueResidentialItem.loadInfo(urip);
        // LOCK FOR UPDATE
        pdUniqueResidentialItem.lockAndGetUpdateInfo(urip);
        // make sure the client is complete too!
        urip.setClient(pdClient.getClientByID(urip.getClient().getID()));
        // fetch status info
        pdStatus.loadInfo(urip.getStatus());
        // update URIP infos (stay & lastStay)
        Timestamp now = Timestamp.valueOf(LocalDateTime.now());
        // The previous stay is kept as last stay before the new stay is set and stored.
        urip.setLastStay(urip.getStay());
        urip.setStay(new Stay(appServerCache.getStayID(5, 30, session.getLocale())));
        urip.setLastStayDate(now);
        pdUniqueResidentialItem.storeInfo(urip);

        // save the scan + new stay + flags!
        ResidentialItemScan ris = new ResidentialItemScan(session.toUserSession(), urip, null, new TransactionType(6));
        // fill in ClientDeliveryNote info
        if (!"20".equals(urip.getStatus().getCode())) { // assigned
            // Only items whose status code is not "20" look for their production history; the last
            // inscan line supplies batch, batch number, note number and line for the scan record.
            ClientDeliveryNoteLineScan oldcds = pdUniqueResidentialItem.getProductionInformation(urip.getID());
            if (oldcds != null) { // the item has an inscan "history" :
                ClientDeliveryNoteLine cdl = oldcds.getInscanClientDeliveryNoteLine();
                if (cdl != null) {  // we also have a clientdeliverynoteline
                    pdClientDeliveryNoteLine.loadInfo(cdl);
                    pdClientDeliveryNote.loadInfo(cdl.getClientDeliveryNote());
                    pdBatch.load(cdl.getClientDeliveryNote().getBatch());
                    Batch batch = cdl.getClientDeliveryNote().getBatch();
                    ris.setBatchNumber(batch.getBatchNumber());
                    ris.setBatch(batch);
                    ris.setClientDeliveryNoteNumber(cdl.getClientDeliveryNote().getNoteNumber());
                    ris.setClientDeliveryNoteLine(cdl);
                }
            }
        }

        // Flag options are applied before the scan is written, so allScanFlags also contains the
        // flags transferred by updateFlagsList; this needs a non-null list, because a list created
        // there for null does not reach this method.
        updateFlagsList(urip.getID(), allScanFlags, allowedFlags);
        ris.setAllFlags(allScanFlags);
        pdResidentialItemScan.create(ris);
    }

    /**
     * Special scan: like the presort scan, but the new stay and the transaction type come from the
     * SpecialScan, and no batch or note info is attached to the scan record.
     */
    public void processURIforSpecialScan(long uriID, ArrayList allScanFlags, ArrayList allowedFlags, SpecialScan specialScan) throws ServerArchipelException {
        // fetch URIP info
        UniqueResidentialItemProduct urip = new UniqueResidentialItemProduct(uriID);
        pdUniqueResidentialItemProduct.loadInfo(urip);
        pdUniqueResidentialItem.loadInfo(urip);
        // LOCK FOR UPDATE
        pdUniqueResidentialItem.lockAndGetUpdateInfo(urip);
        // make sure the client is complete too!
        urip.setClient(pdClient.getClientByID(urip.getClient().getID()));
        // fetch status info
        pdStatus.loadInfo(urip.getStatus());
        // update URIP infos (stay & lastStay)
        Timestamp now = Timestamp.valueOf(LocalDateTime.now());
        urip.setLastStay(urip.getStay());
        urip.setStay(specialScan.getStay()); // set the special scan stay
        urip.setLastStayDate(now);
        pdUniqueResidentialItem.storeInfo(urip);

        // save the scan + new stay + flags! and specialScan.getTransactionType!
        ResidentialItemScan ris = new ResidentialItemScan(session.toUserSession(), urip, null, new TransactionType(specialScan.getTransactionType().getID()));

        updateFlagsList(urip.getID(), allScanFlags, allowedFlags);
        ris.setAllFlags(allScanFlags);
        pdResidentialItemScan.create(ris);
    }

    /**
     * Inscan of one item onto a client delivery note. It may reassign the item's client, switches
     * to or creates an additional note when the finishing method's maxsort is exceeded, stamps the
     * inscan start, settles processing units while the note has no lines, and then books the scan
     * through processInscan.
     */
    public void processURIforINSCANClient(long uriID, long cdnID, ArrayList allScanFlags, ArrayList allowedFlags,
                                          boolean updateLabel, long newClientID) throws ServerArchipelException {
        // fetch URIP info
        UniqueResidentialItemProduct urip = new UniqueResidentialItemProduct(uriID);
        pdUniqueResidentialItemProduct.loadInfo(urip);
        pdUniqueResidentialItem.loadInfo(urip);
        // when setting a new Client, associate it with URIP
        if (newClientID > -1) {
            // A newClientID above -1 reassigns the item to that client and stores this before the
            // item is locked.
            urip.setClient(pdClient.getClientByID(newClientID));
            pdUniqueResidentialItem.store(urip);
        }
        // LOCK FOR UPDATE
        pdUniqueResidentialItem.lockAndGetUpdateInfo(urip);

        // IN CASE OF INSCAN !!
        ClientDeliveryNote cdn = cdnID > 0 ? new ClientDeliveryNote(cdnID) : null;
        // Finishing-method maxsort is read with a generic column lookup. When positive,
        // exceedsMaxSort checks the note. If exceeded, an existing additional note that still has
        // room is used, or a new one is created further down.
        try {
            long finishingMethodMaxSort = HelperService.getIDByCode("finishingmethod", "finishingmethod_id", "maxsort", urip.getFinishingMethod().getID());
            ClientDeliveryNote additionalClientDeliveryNote = null;
            boolean exceedsMaxSort = false;
            if (finishingMethodMaxSort > 0) {
                exceedsMaxSort = pdClientDeliveryNote.exceedsMaxSort(cdnID, urip.getFinishingMethod().getID(), finishingMethodMaxSort);
                if (exceedsMaxSort) {
                    additionalClientDeliveryNote = pdClientDeliveryNote.determineAdditionalClientDeliveryNote(cdnID, urip.getFinishingMethod().getID(), finishingMethodMaxSort);
                }
            }
            if (additionalClientDeliveryNote != null) {
                cdn = additionalClientDeliveryNote;
            }

            if (cdn != null) {
                pdClientDeliveryNote.loadInfo(cdn);
                // LOCK FOR UPDATE
                pdClientDeliveryNote.lockAndGetUpdateInfo(cdn);
                // LOAD BATCH
                pdBatch.load(cdn.getBatch());
            }

            // determine the client of the item based on the batch
            if (cdn != null) {
                // The item's client is resolved against the note's batch, which can swap a
                // dummy-room client for the real one.
                Client client = determineClientPerURI(urip, cdn.getBatch());
                urip.setClient(client);
            }

            // maxsort exceeded and no additional note exists yet
            if (cdn != null && finishingMethodMaxSort > 0 && exceedsMaxSort
                    && additionalClientDeliveryNote == null) {
                // create an additional client delivery note, copied from and related to the current cdn
                additionalClientDeliveryNote = (ClientDeliveryNote) cdn.makeCopy();
                // The copy gets ID -1 so create inserts a new row. It also gets a fresh note
                // number from the session's business unit code, the next sequence number in the
                // batch, and a link back to the original note through additionalToNote.
                additionalClientDeliveryNote.setID(-1);
                additionalClientDeliveryNote.setNoteNumber(pdClientDeliveryNote.getNoteNumber(
                        session.getCurrentBusinessUnit().getCode()));
                additionalClientDeliveryNote.setSequenceNumber(pdClientDeliveryNote.getHighestSequenceNumberInBatch(cdn.getBatch().getID()) + 1);
                additionalClientDeliveryNote.setAdditionalToNote(cdn);
                if (hasINTERNALCALC) {
                    BusinessUnit internalProcessingBU = pdCustomerActivities.getInternalBUForProduct(urip.getClient().getCustomer().getID(),
                            urip.getProduct().getID());
                    additionalClientDeliveryNote.setInternalProcessingBU(internalProcessingBU);
                }
                // A settings object is attached to the customer first when missing, so loadInfo
                // has something to fill before the presort check reads it.
                if (urip.getClient().getCustomer().getCustomerResidentialSettings() == null) {
                    urip.getClient().getCustomer().setCustomerResidentialSettings(
                            new CustomerResidentialSettings(urip.getClient().getCustomer().getID()));
                }
                pdCustomerResidentialSettings.loadInfo(urip.getClient().getCustomer().getCustomerResidentialSettings());
                if (hasRESIDENTDELNOTE) {
                    if (urip.getClient().getCustomer().getCustomerResidentialSettings().isPresortCustomer()) {
                        additionalClientDeliveryNote.setPresortNumber(urip.getClient().getPresortNumber());
                    } else {
                        additionalClientDeliveryNote.setPresortNumber(null);
                    }
                } else {
                    additionalClientDeliveryNote.setPresortNumber(null);
                }
                additionalClientDeliveryNote.setPackingNote(null);
                pdClientDeliveryNote.create(additionalClientDeliveryNote);

                if (additionalClientDeliveryNote.getBatch() != null && additionalClientDeliveryNote.getPresortNumber() != null) {
                    createPresortBatchIfNotExists(additionalClientDeliveryNote.getBatch().getID(), additionalClientDeliveryNote.getPresortNumber(),
                            additionalClientDeliveryNote.getDeliveryDate());
                }

                cdn = additionalClientDeliveryNote;
            }
        } catch (ServerArchipelException e){
            // Errors in the maxsort and note-loading block are handed to
            // ExceptionHandlerServer.handle, and processing continues with whatever note cdn holds
            // at that point.
            ExceptionHandlerServer.handle(e);
        }
        // mark the start of the inscan on the first scan of this note
        Timestamp now = Timestamp.valueOf(LocalDateTime.now());
        // Only the first inscan on a note stamps its inscan start.
        if (cdn != null && cdn.getStartInscan() == null) {
            cdn.setStartInscan(now);
        }
        // upgrade with customerproductactivity (ONLY WHEN NO LINES !)
        if (cdn != null && hasINTERNALCALC && cdn.getInternalProcessingBU() == null) {
            // Processing units are settled only while the note still has no lines. The processing
            // unit comes from the product activity when found, then the internal unit, then a note
            // number from the processing unit's code. A null processing unit ends in the handler
            // below and keeps the old number.
            List lines = pdClientDeliveryNoteLine.loadAll(cdn.getID());
            if (lines == null || lines.isEmpty()) {
                BusinessUnit processingBU = null;
                processingBU = pdBusinessUnit.getBusinessUnitCodeAndDesc(pdCustomerActivities.getProcessBUForProduct(cdn.getCustomer().getID(),
                        urip.getProduct().getID()));
                if (processingBU != null) {
                    cdn.setProcessBU(processingBU);
                }
                BusinessUnit internalProcessingBU = null;
                internalProcessingBU = pdCustomerActivities.getInternalBUForProduct(cdn.getCustomer().getID(),
                        urip.getProduct().getID());
                cdn.setInternalProcessingBU(internalProcessingBU);
                // create the note number of the processing business unit
                try {
                    cdn.setNoteNumber(pdClientDeliveryNote.getNoteNumber(processingBU.getCode()));
                } catch (Exception e) {
                    ExceptionHandlerServer.handle(e);
                }
            }
        }
        if (cdn != null) {
            // The note is stored before processInscan, which reads its client and batch.
            pdClientDeliveryNote.storeInfo(cdn);
        }

        // processInscan reads the note's client and batch, so callers pass a positive cdnID or
        // rely on an additional note being found.
        processInscan(urip, cdn, now, allScanFlags, allowedFlags, updateLabel, newClientID);
    }

    /**
     * Bulk inscan into a batch. It locks item, batch and note, applies the same maxsort switch as
     * client inscan, initialises a new batch on its first item, enforces one customer per batch
     * for outscan-bulk customers, stamps the inscan start, and books the scan through
     * processInscan.
     */
    public void processURIforINSCANBulk(long uriID, long batchID, long routeID, long cdnID, ArrayList allScanFlags, ArrayList allowedFlags, boolean updateLabel, long newClientID) throws ServerArchipelException {
        Timestamp now = Timestamp.valueOf(LocalDateTime.now());

        UniqueResidentialItemProduct urip = new UniqueResidentialItemProduct(uriID);
        pdUniqueResidentialItemProduct.loadInfo(urip);
        pdUniqueResidentialItem.loadInfo(urip);
        if (newClientID > -1) {
            urip.setClient(pdClient.getClientByID(newClientID));
            pdUniqueResidentialItem.store(urip);
        }

        // The item is locked after a possible client change; its client is then reloaded
        // completely from the stored client ID.
        pdUniqueResidentialItem.lockAndGetUpdateInfo(urip);
        urip.setClient(pdClient.getClientByID(urip.getClient().getID()));

        Batch batch = new Batch(batchID);
        pdBatch.load(batch);
        // The batch is locked so that concurrent bulk scans do not initialise or change it at the
        // same time.
        pdBatch.lockAndGetUpdateInfo(batch);


        ClientDeliveryNote cdn = new ClientDeliveryNote(cdnID);
        try {
            long finishingMethodMaxSort = HelperService.getIDByCode("finishingmethod", "finishingmethod_id", "maxsort", Long.valueOf(urip.getFinishingMethod().getID()));
            ClientDeliveryNote additionalClientDeliveryNote = null;
            boolean exceedsMaxSort = false;
            if (finishingMethodMaxSort > 0) { // Check if the finishing method has maxsort setup
                exceedsMaxSort = pdClientDeliveryNote.exceedsMaxSort(cdnID, urip.getFinishingMethod().getID(), finishingMethodMaxSort);
                if (exceedsMaxSort) { //Determine if there is an additional CDN that can still take this finishing method
                    additionalClientDeliveryNote = pdClientDeliveryNote.determineAdditionalClientDeliveryNote(cdnID, urip.getFinishingMethod().getID(), finishingMethodMaxSort);
                }
            }
            if (additionalClientDeliveryNote != null) { // If additional client delivery note found - switch to it
                cdn = additionalClientDeliveryNote;
            }
            // else - we will use the already passed clientdeliverynote later on.

            pdClientDeliveryNote.loadInfo(cdn);
            // A note without a batch is put in this bulk batch; otherwise its own batch is loaded,
            // because the additional-note creation below reads its ID.
            if (cdn.getBatch() == null) {
                cdn.setBatch(batch);
            } else {
                pdBatch.load(cdn.getBatch()); // this is needed later on
            }



            // Maxsort exceeded and no additional note has room: a copy with ID -1, a new note
            // number from the session's unit, the next sequence number and a link to the original
            // is inserted and used instead.
            if (finishingMethodMaxSort > 0 && exceedsMaxSort && additionalClientDeliveryNote == null) { // If the maxsort is exceeded and no additional delivery note already exists - create an additional one.
                additionalClientDeliveryNote = (ClientDeliveryNote) cdn.makeCopy();
                //The new additional client delivery note will have a new cdnid, notenumber, new sequencesnumber     and an additionaltonote.
                additionalClientDeliveryNote.setID(-1); // Create new

                additionalClientDeliveryNote.setNoteNumber(pdClientDeliveryNote.getNoteNumber(session.getCurrentBusinessUnit().getCode()));
                additionalClientDeliveryNote.setSequenceNumber(pdClientDeliveryNote.getHighestSequenceNumberInBatch(cdn.getBatch().getID()) + 1);
                additionalClientDeliveryNote.setAdditionalToNote(cdn);
                // Check the internal processing of the additional client delivery note
                if (this.hasINTERNALCALC) {
                    BusinessUnit internalProcessingBU = pdCustomerActivities.getInternalBUForProduct(urip.getClient().getCustomer().getID(), urip.getProduct().getID());
                    additionalClientDeliveryNote.setInternalProcessingBU(internalProcessingBU);
                }

                if (urip.getClient().getCustomer().getCustomerResidentialSettings() == null) {
                    urip.getClient().getCustomer().setCustomerResidentialSettings(new CustomerResidentialSettings(urip.getClient().getCustomer().getID()));
                }

                pdCustomerResidentialSettings.loadInfo(urip.getClient().getCustomer().getCustomerResidentialSettings());
                if (this.hasRESIDENTDELNOTE && urip.getClient().getCustomer().getCustomerResidentialSettings().isPresortCustomer()) {
                    additionalClientDeliveryNote.setPresortNumber(urip.getClient().getPresortNumber());
                } else {
                    additionalClientDeliveryNote.setPresortNumber(null); // Default is null
                }
                additionalClientDeliveryNote.setPackingNote(null);

                pdClientDeliveryNote.create(additionalClientDeliveryNote);

                if (additionalClientDeliveryNote.getBatch() != null && additionalClientDeliveryNote.getPresortNumber() != null) {
                    createPresortBatchIfNotExists(additionalClientDeliveryNote.getBatch().getID(), additionalClientDeliveryNote.getPresortNumber(), additionalClientDeliveryNote.getDeliveryDate());
                }

                cdn = additionalClientDeliveryNote;
            }
        } catch (ServerArchipelException se) {  ExceptionHandlerServer.handle(se); }
        pdClientDeliveryNote.lockAndGetUpdateInfo(cdn);



        CustomerResidentialSettings crs  = new CustomerResidentialSettings(urip.getClient().getCustomer().getID());
        pdCustomerResidentialSettings.loadInfo(crs);

        // A batch with status 0 is initialised by its first item: status 2, itself as bulk master,
        // pinned to the item's customer for presort or outscan-bulk customers, and given the route
        // when routeID is not -1.
        if (batch.getStatus() == 0) {//New batch
            batch.setStatus(2);
            batch.setBulkMasterBatch(batch);
            if (crs.isPresortCustomer() || crs.isOutscanBulk()) {
                batch.setCustomer(urip.getClient().getCustomer());
            }
            if (routeID != -1) {
                batch.setRoute(new Route(routeID));
            }
            pdBatch.storeInfo(batch);
        } else {
            // In an initialised batch, an outscan-bulk customer must be the batch's customer; a
            // batch without customer or with another one is refused.
            if (crs.isOutscanBulk()) {
                if (batch.getCustomer() == null || batch.getCustomer().getID() != urip.getClient().getCustomer().getID()) {
                    throw new ServerArchipelException(this.res.getString("CustomerIsScannedAlready"));
                }
            }
        }

        if (cdn.getStartInscan() == null) {
            cdn.setStartInscan(now);
            pdClientDeliveryNote.storeInfo(cdn);
        }

        processInscan(urip, cdn, now, allScanFlags, allowedFlags, updateLabel, newClientID);
    }

    /**
     * Returns the client's note in the bulk batch family of masterBatchID. If the client has none,
     * a note is created in the master or the first child batch that is not full, using inscan
     * rules and origin 3. The customer's route stop on routeID supplies a return route for the
     * date.
     */
    public ClientDeliveryNote getClientDeliveryNoteForBulk(long clientID, long masterBatchID, long routeID) throws ServerArchipelException {

        long cdnID = pdClientDeliveryNote.getClientDelNoteIDInBulkBatch(clientID, masterBatchID);
        if (cdnID != -1) {
            ClientDeliveryNote cdn = new ClientDeliveryNote(cdnID);
            pdClientDeliveryNote.loadInfo(cdn);
            return cdn;
        } else {
            // No batch in the family has room, which ends in BatchNotFoundException.
            Batch batch = getNotFullBatch(masterBatchID);
            if (batch == null) {
                throw new BatchNotFoundException();
            }
            Route route = routeID == -1 ? null : new Route(routeID);

            RouteStop rs = null;
            Client client = pdClient.getClientByID(clientID);
            if (route != null) {
                // The route stop is loaded with its return route, so that
                // getNextDeliveryDateAtInscan can use that route.
                rs = pdRouteStop.getRouteStopForCustomerForRoute(client.getCustomer().getID(), route.getID());
                if (rs != null) {
                    pdRouteStop.loadInfo(rs);
                    if (rs.getReturnRoute() != null)
                        pdRoute.loadInfo(rs.getReturnRoute());
                }
            }

            // Settings and invoicing info are loaded onto the client here, because
            // createClientDeliveryNote reads the presort flag and the department from them.
            CustomerResidentialSettings crs = new CustomerResidentialSettings(client.getCustomer().getID());
            pdCustomerResidentialSettings.loadInfo(crs);
            client.getCustomer().setCustomerResidentialSettings(crs);
            pdClient.loadClientExtraInfoForInvoicing(client);


            return createClientDeliveryNote(batch, client, null, null, null, null, 0.0, 0.0, 0, null, null, rs, 3, false, false, false);
        }

    }


    /**
     * Picks the batch of a bulk family that can still take items: the master while its status is 0
     * or it is not full, otherwise the first child batch whose bulkMasterBatch is the master and
     * that is not full. Returns null when none qualifies or there are no children.
     */
    private Batch getNotFullBatch(long masterBatchID) throws ServerArchipelException {

        Batch masterBatch = new Batch(masterBatchID);
        pdBatch.load(masterBatch);

        if (masterBatch.getStatus() == 0) //new
            return masterBatch;

        if (!masterBatch.isBatchFull(batchMaxWashes))
            return masterBatch;

        SelectionCriteria sc = new SelectionCriteria();
        sc.addEqualCondition("bulkMasterBatch", masterBatchID);
        ArrayList<Batch> batches = pdBatch.getCollection(sc);
        if (batches != null && !batches.isEmpty()) {
            for (Batch bt : batches) {
                // Child batches whose customer has no settings attached get minimal customer info
                // and residential settings loaded before isBatchFull is evaluated.
                if (bt.getCustomer() != null && bt.getCustomer().getCustomerResidentialSettings() == null) {
                    bt.setCustomer(pdCustomer.getCustomerMinimalInfo(bt.getCustomer().getID()));
                    CustomerResidentialSettings crs = new CustomerResidentialSettings(bt.getCustomer().getID());
                    pdCustomerResidentialSettings.loadInfo(crs);
                    bt.getCustomer().setCustomerResidentialSettings(crs);
                }
                if (!bt.isBatchFull(batchMaxWashes)) //not full
                {
                    return bt;
                }
            }
            return null; //if all batches are full and there is no place for new clients return null.
        } else return null; //if none batches found, return null
    }








    private ClientDeliveryNoteLine createOrUpdateCDNLine(ClientDeliveryNote cdn, Product p, SizeDefinition s, FinishingMethod f, int scannedIN, int countedIN, int scannedOUT, int countedOUT) throws ServerArchipelException {
        // updateLine is called with fixed increments 1, 0, 0, 0 whatever the quantity arguments
        // say, and returns -1 when the note has no line for this product, size and finishing
        // method. The quantity arguments only seed a newly created line.
        long cdnlID = pdClientDeliveryNoteLine.updateLine(cdn.getID(),
                p.getID(),
                s.getID(),
                f.getID(),
                1,
                0,
                0,
                0);
        ClientDeliveryNoteLine cdnl = null;
        // A new line gets origin 2, the given quantities, the invoicing unit for customer and
        // product, and the self-payment amount before it is inserted.
        if (cdnlID == -1) {
            cdnl = new ClientDeliveryNoteLine();
            cdnl.setClientDeliveryNote(cdn);
            cdnl.setOrigin(2);
            cdnl.setProduct(p);
            cdnl.setSizeDefinition(s);
            cdnl.setFinishingMethod(f);
            cdnl.setQtyScannedIn(scannedIN);
            cdnl.setQtyCountedIn(countedIN);
            cdnl.setQtyScannedOut(scannedOUT);
            cdnl.setQtyCountedOut(countedOUT);
            cdnl.setInvoiceBusinessUnit(pdProduct.getInvoiceBusinessUnit(cdn.getCustomer().getID(), p.getID()));
            updateSelfPaymentOnClientDeliveryNoteLine(cdnl, cdn.getCustomer().getID(), cdn.getClient().getID());
            pdClientDeliveryNoteLine.create(cdnl);
        } else {
            cdnl = new ClientDeliveryNoteLine(cdnlID);
        }
        return cdnl;

    }

    /**
     * Sets the self-payment amount of a line. It does nothing when an ID is 0 or less, or the
     * line, product, size or finishing method is missing.
     */
    private void updateSelfPaymentOnClientDeliveryNoteLine(ClientDeliveryNoteLine cdnl, long customerId, long clientId) throws ServerArchipelException {
        // This method takes all required values from cdnl itself:
        // product, product size and finishing method, which must be set.

        if (customerId <=0 || clientId<=0 || cdnl==null || cdnl.getProduct()==null || cdnl.getSizeDefinition()==null || cdnl.getFinishingMethod()==null )
            return;

        // The client's billing self-payment wins when positive; otherwise the per-customer product
        // list value for product, size and finishing method is used. Example: a client value of 0
        // and a list value of 15 gives 15.
        ClientBillingInfo cbi = new ClientBillingInfo(clientId);
        pdClientBillingInfo.loadInfo(cbi);
        if (cbi != null && cbi.getSelfPayment() > 0) {
            cdnl.setSelfPayment(cbi.getSelfPayment());
        } else {
            int sp = pdProductListPerCustomer.getPLPCSelfPayment(customerId, cdnl.getProduct().getID(), cdnl.getSizeDefinition().getID(), cdnl.getFinishingMethod().getID());
            cdnl.setSelfPayment(sp);
        }

    }

    /**
     * Books an inscan on a note: it may redirect the line to another client's note, adds or
     * increments the note line, creates the line scan, moves the item to stay (5,10), applies
     * flags and writes the scan record.
     */
    private void processInscan(UniqueResidentialItemProduct urip, ClientDeliveryNote cdn, Timestamp now, ArrayList allScanFlags, ArrayList allowedFlags, boolean updateLabel, long newClientID) throws ServerArchipelException {
        boolean changedClient = false;
        ClientDeliveryNote newCdn = null;
        long id = -1;


        // The item's client counts as inactive when its dateInactive is today or earlier, because
        // a comparison result below 1 means 0 or less.
        boolean uriClientInactive = ABSDateUtils.compareSQLDates(urip.getClient().getDateInactive(), Date.valueOf(LocalDate.now())) < 1;
        // A client differing from the note's client is handled only when acceptOtherClients is 2,
        // or when the item's client is inactive and allowInactiveClients is 2. In that inactive
        // case the customer's pool client replaces the item's client when one exists.
        if (cdn.getClient().getID() != urip.getClient().getID()) {  //Check only if the client changed is allowed.
            CustomerResidentialSettings crs = new CustomerResidentialSettings(urip.getClient().getCustomer().getID());
            pdCustomerResidentialSettings.loadInfo(crs);
            if (crs.getAcceptOtherClients() == 2 || uriClientInactive && crs.getAllowInactiveClients() == 2) {
                if (uriClientInactive && crs.getAllowInactiveClients() == 2) {
                    Client poolClient = pdClient.getPoolClient(crs, urip.getClient());
                    if (poolClient != null) {
                        urip.setClient(poolClient);
                        changedClient = true;
                    }
                }
                // Searches the batch for a note of the item's possibly changed client with filter
                // 6, the same value given as origin to notes created below, and after a
                // pool-client swap also with filter 2.
                id = pdClientDeliveryNote.getClientDelNoteIDInBatch(urip.getClient().getID(), cdn.getBatch().getID(), 6);
                if (id == -1 && changedClient) {
                    id = pdClientDeliveryNote.getClientDelNoteIDInBatch(urip.getClient().getID(), cdn.getBatch().getID(), 2);
                }

                if (id == -1) {
                    // No such note: the current note is copied for the item's client with note
                    // number 0, origin 6, the next sequence number, processing units and presort
                    // number, and is inserted.
                    newCdn = (ClientDeliveryNote) cdn.makeCopy();
                    newCdn.setNoteNumber(0);
                    newCdn.setClient(urip.getClient());
                    newCdn.setCustomer(urip.getClient().getCustomer());
                    newCdn.setOrigin(6);
                    newCdn.setSequenceNumber(pdClientDeliveryNote.getHighestSequenceNumberInBatch(newCdn.getBatch().getID()) + 1);
                    // Check the internal processing of the new client delivery note

                    if (this.hasINTERNALCALC) {
                        BusinessUnit internalProcessingBU = pdCustomerActivities.getInternalBUForProduct(urip.getClient().getCustomer().getID(), urip.getProduct().getID());
                        newCdn.setInternalProcessingBU(internalProcessingBU);
                    }

                    if (urip.getClient().getCustomer().getCustomerResidentialSettings() == null) {
                        urip.getClient().getCustomer().setCustomerResidentialSettings(new CustomerResidentialSettings(urip.getClient().getCustomer().getID()));
                    }
                    pdCustomerResidentialSettings.loadInfo(urip.getClient().getCustomer().getCustomerResidentialSettings());

                    if (this.hasRESIDENTDELNOTE && urip.getClient().getCustomer().getCustomerResidentialSettings().isPresortCustomer()) {
                        newCdn.setPresortNumber(urip.getClient().getPresortNumber());
                    } else {
                        newCdn.setPresortNumber(null); // Default is null
                    }
                    newCdn.setPackingNote(null);
                    pdClientDeliveryNote.create(newCdn);
                    if (newCdn.getBatch() != null && newCdn.getPresortNumber() != null) {
                        createPresortBatchIfNotExists(newCdn.getBatch().getID(), newCdn.getPresortNumber(), newCdn.getDeliveryDate());
                    }
                    // When labels are to be updated, the print queue entry points at the note
                    // found or created; a failure there is swallowed and does not stop the inscan.
                    if (updateLabel && newCdn != null) {
                        try {
                            applicationAccessService.updateCDNResidentialPrinterQueueRecord(urip.getID(), newCdn.getID());
                        } catch (ServerArchipelException se) {
                            //printer queue update failed
                        }
                    }
                } else {
                    if (updateLabel) {
                        try {
                            applicationAccessService.updateCDNResidentialPrinterQueueRecord(urip.getID(), id);
                        } catch (ServerArchipelException se) {
                            //printer queue update failed
                        }
                    }
                }
            }
        } else { //cdn client is the same as urip client.
            // Same client: the label queue entry is pointed at the given note, with failures
            // swallowed.
            if (updateLabel && cdn != null) {
                try {
                    applicationAccessService.updateCDNResidentialPrinterQueueRecord(urip.getID(), cdn.getID());
                } catch (ServerArchipelException se) {
                    //printer queue update failed
                }
            }
        }

        // The line is booked on the other client's note only when changedClient is true. Otherwise
        // it goes on cdn even when another note was found or created above.
        if (changedClient) {
            if (newCdn != null) {
                cdn = newCdn;
            } else {
                cdn = new ClientDeliveryNote(id);
                pdClientDeliveryNote.load(cdn);
            }
        }

        // One more scanned-in item on the line for the item's product, size and finishing method,
        // or a new line when none exists.
        ClientDeliveryNoteLine cdnl = createOrUpdateCDNLine(cdn, urip.getProduct(), urip.getSizeDefinition(), urip.getFinishingMethod(), 1, 0, 0, 0);

        // The line scan starts with only its inscan side; the outscan side is filled later by the
        // outscan methods.
        ClientDeliveryNoteLineScan cdnls = new ClientDeliveryNoteLineScan();
        cdnls.setUniqueResidentialItem(urip);
        cdnls.setInscanClientDeliveryNoteLine(cdnl);
        cdnls.setOutscanClientDeliveryNoteLine(null);
        cdnls.setInscanTimestamp(now);
        cdnls.setOutscanTimestamp(null);
        cdnls.setDelayed(false);
        pdClientDeliveryNoteLineScan.create(cdnls);

        urip.setLastStay(urip.getStay());
        // Previous stay becomes last stay. The stay is set to (5,10) from the cache, and both stay
        // date and last inscan date are now.
        urip.setStay(new Stay(appServerCache.getStayID(5, 10, session.getLocale())));
        urip.setLastStayDate(now);
        urip.setLastInScanDate(now);
        pdUniqueResidentialItem.storeInfo(urip);

        updateFlagsList(urip.getID(), allScanFlags, allowedFlags);

        ResidentialItemScan ris;
        // Transaction type 1 for a plain inscan and 83 when a new client was assigned.
        if (newClientID <= 0)
            ris = new ResidentialItemScan(session.toUserSession(), urip, cdn.getRoute(), new TransactionType(1L));
        else
            ris = new ResidentialItemScan(session.toUserSession(), urip, cdn.getRoute(), new TransactionType(83L));


        ris.setBatchNumber(cdn.getBatch().getBatchNumber());
        ris.setBatch(cdn.getBatch());
        ris.setClientDeliveryNoteNumber(cdn.getNoteNumber());
        ris.setClientDeliveryNoteLine(cdnl);
        ris.setAllFlags(allScanFlags);
        pdResidentialItemScan.create(ris);
    }

	/**
	 * Resolves an ID code for loading into the sorting cabinet and returns scan info without batch
	 * checks or sorting info.
	 */
	@Override
	public URIScanInfo getURIforLOAD(String idCode, ArrayList allowedFlags, boolean throwUnknownIDException) throws ServerArchipelException {

		// Unknown codes: a ragged item is taken out. ADDUNKNOWNIDCODE 2 with
		// throwUnknownIDException raises UnknownIDCodeException. Otherwise a lookup with false
		// detects codes of another business unit and names it, and anything else is not found.
		long id = pdUniqueResidentialItem.getUniqueResidentialItemID(idCode);
		if (id == -1) {
			id = pdRaggedResidentialItem.getRaggedResidentialItemID(idCode);
			if (id != -1) {
				// throw RaggedResidentialItem Already Treated exception
				throw new ServerArchipelException(res.getString("ItemIsTakenOut"));
			} else {

				int addUnknownUniqueItem = systemSettingsAndModulesMgr.getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "ADDUNKNOWNIDCODE");
				if (throwUnknownIDException && addUnknownUniqueItem == 2) {
					throw new UnknownIDCodeException(MessageFormat.format(res.getString("IDCodeNotFound"), idCode));
				} else {
					id = pdUniqueResidentialItem.getUniqueResidentialItemID(idCode, false);
					if (id > 0) {
						// IDCode belongs to another Business Unit
						String bu = pdUniqueResidentialItem.getBusinessUnit(id);
						String msg = res.getString("ItemBelongsToBusiness") + " " + bu;
						throw new ServerArchipelException(MessageFormat.format(msg, idCode));
					} else {
						// IDCode not found
						throw new ServerArchipelException(MessageFormat.format(res.getString("IDCodeNotFound"), idCode));
					}
				}
			}
		}

		UniqueResidentialItem uri = new UniqueResidentialItemProduct(id);
		try {
			pdUniqueResidentialItemProduct.loadInfo((UniqueResidentialItemProduct) uri, false);
		} catch (NoDataFoundException ndfe) {
			uri = new UniqueResidentialItem(id);
		}
		pdUniqueResidentialItem.loadInfo(uri);

		Client client = pdClient.getClientByID(uri.getClient().getID());
		uri.setClient(client);

		// Settings are attached to the customer because fillScanInfoForLoadScan loads them through
		// the customer.
		CustomerResidentialSettings crs = new CustomerResidentialSettings(client.getCustomer().getID());
		pdCustomerResidentialSettings.loadInfo(crs);
		client.getCustomer().setCustomerResidentialSettings(crs);

		if (uri instanceof UniqueResidentialItemProduct) {
			UniqueResidentialItemProduct urip = (UniqueResidentialItemProduct) uri;

			pdProduct.loadInfo(urip.getProduct());
			if (urip.getProduct().getProductGroup() != null) {
				pdProductGroup.loadInfo(urip.getProduct().getProductGroup());
			}
			pdSizeDefinition.loadInfo(urip.getSizeDefinition());
			pdFinishingMethod.loadInfo(urip.getFinishingMethod());
		}
		pdStay.loadInfo(uri.getStay());
		// Outscan info is loaded onto the item; any failure is wrapped in a CouldNotLoadINFO error
		// with the cause kept.
		try {
			pdUniqueResidentialItem.loadInfoForOUTSCAN(uri);
		} catch (Exception e) {
			throw new ServerArchipelException(res.getString("CouldNotLoadINFO"), e);
		}
		return fillScanInfoForLoadScan(uri, allowedFlags, null);
	}

	/**
	 * Resolves an ID code for outscan into a batch, or for a late outscan. It applies the
	 * customer, stay, presort, repeat-scan, capacity and presort-batch rules, and returns scan
	 * info that may carry a warning asking to reopen a closed presort batch.
	 */
	@Override
	public URIScanInfo getURIforOUTSCAN(String idCode, long batchID, boolean late, int presortNumber, ArrayList allowedFlags, boolean throwUnknownIDException) throws ServerArchipelException {

		long id = pdUniqueResidentialItem.getUniqueResidentialItemID(idCode);
		if (id == -1) {
			id = pdRaggedResidentialItem.getRaggedResidentialItemID(idCode);
			if (id != -1) {
				// throw RaggedResidentialItem Already Treated exception
				throw new ServerArchipelException(res.getString("ItemIsTakenOut"));
			} else {

				int addUnknownUniqueItem = systemSettingsAndModulesMgr.getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "ADDUNKNOWNIDCODE");
				if (throwUnknownIDException && addUnknownUniqueItem == 2) {
					throw new UnknownIDCodeException(MessageFormat.format(res.getString("IDCodeNotFound"), idCode));
				} else {
					id = pdUniqueResidentialItem.getUniqueResidentialItemID(idCode, false);
					if (id > 0) {
						// IDCode belongs to another Business Unit
						String bu = pdUniqueResidentialItem.getBusinessUnit(id);
						String msg = res.getString("ItemBelongsToBusiness") + " " + bu;
						throw new ServerArchipelException(MessageFormat.format(msg, idCode));
					} else {
						// IDCode not found
						throw new ServerArchipelException(MessageFormat.format(res.getString("IDCodeNotFound"), idCode));
					}
				}
			}
		}

		UniqueResidentialItem uri = new UniqueResidentialItemProduct(id);
		try {
			pdUniqueResidentialItemProduct.loadInfo((UniqueResidentialItemProduct) uri, false);
		} catch (NoDataFoundException ndfe) {
			uri = new UniqueResidentialItem(id);
		}
		pdUniqueResidentialItem.loadInfo(uri);

		// The batch is loaded first because the client is resolved against the batch's customer.
		Batch batch = new Batch(batchID);
		// this should always return a batch
		pdBatch.load(batch);

		Client client = determineClientPerURI(uri, batch);
		uri.setClient(client);

		CustomerResidentialSettings crs = new CustomerResidentialSettings(client.getCustomer().getID());
		pdCustomerResidentialSettings.loadInfo(crs);
		client.getCustomer().setCustomerResidentialSettings(crs);

		if (uri instanceof UniqueResidentialItemProduct) {
			UniqueResidentialItemProduct urip = (UniqueResidentialItemProduct) uri;

			pdProduct.loadInfo(urip.getProduct());
			if (urip.getProduct().getProductGroup() != null) {
				pdProductGroup.loadInfo(urip.getProduct().getProductGroup());
			}
			pdSizeDefinition.loadInfo(urip.getSizeDefinition());
			pdFinishingMethod.loadInfo(urip.getFinishingMethod());
			// Max Washes
			if (urip.getProduct().getMaxWashes() > 0 && urip.getNumberOfWashes() > urip.getProduct().getMaxWashes()) {
				throw new ServerArchipelException(res.getString("ItemHasReachedMaximum"));
			}
			// Finishing Method Per Batch if setting is on
			if (ssUseFMPerBatch == 2) {
				if (!pdBatchFinishingMethod.isFinishingMethodAllowedOnCurrentPlantDepartment(urip.getFinishingMethod().getID(), session.getWorkstationID())) {
					throw new ServerArchipelException(res.getString("msgFinishingMethodNotExpected"));
				}
			}
		}
		pdStay.loadInfo(uri.getStay());

		long idCDN = 0;

		boolean loadScanInfo = false;
		boolean askReopenPresortBatch = false;
		// All checks in this block apply only to regular outscans; a late outscan only requires
		// stay number 60 within stay type 5.
		if (!late) {
			// idCDN is the client's note in this batch, -1 when none. It feeds the capacity rule
			// and the scan info.
			idCDN = pdClientDeliveryNote.getClientDelNoteIDInBatch(uri.getClient().getID(), batch.getID(), -1);

			// check if customer can be added to the batch
			if (!shouldAllowThisCustomerInBatch(uri.getClient().getCustomer().getID(), batch.getID())) {
				pdCustomer.loadCustomerShortInfo(uri.getClient().getCustomer());
				throw new ServerArchipelException(MessageFormat.format(res.getString("notAllowedToAddThisCust"), String.valueOf(uri.getClient().getCustomer().getNumber()), uri.getClient().getCustomer().getName()));
			}

			// The batch the item was last scanned into, loaded fully when present.
			Batch inscanBatch = pdClientDeliveryNoteLineScan.getInscanBatch(uri.getID());
			if (inscanBatch != null) {
				// load additional info...
				pdBatch.load(inscanBatch);
			}

			// no scan twice
			if (uri.getStay().getStayType() == 5 && uri.getStay().getStayNr() == 10) {
				// Stay (5,10): the item must be scanned out in its inscan batch unless that batch
				// has status 4.
				if (inscanBatch != null && inscanBatch.getID() != batchID && inscanBatch.getStatus() != 4) {
					throw new ServerArchipelException(res.getString("ItemMustBeScanned") + " " + inscanBatch.getBatchProductionCode(batchUsage));
				}
			} else if (uri.getStay().getStayType() == 5 && uri.getStay().getStayNr() == 20) {
				// it's not allowed to scan out the same item into the same batch again
				if (inscanBatch != null && inscanBatch.getID() == batchID) {
					// Stay (5,20) in the same batch: a PWBException marked as already scanned out,
					// carrying full scan info built as a rescan inside the inscan batch.
					PWBException ex = new PWBException(MessageFormat.format(res.getString("ItemHasAlreadyBeen"), uri.getPrimaryid()));
					ex.setItemAlreadyScannedOut(true);
					try {
						pdUniqueResidentialItem.loadInfoForOUTSCAN(uri);
						loadScanInfo = true;
					} catch (Exception e) {
						throw new ServerArchipelException(res.getString("CouldNotLoadINFO"), e);
					}

					URIScanInfo uisi = fillScanInfoForOutscan(uri, late, idCDN, batch, allowedFlags, null, true, true);
					ex.setURIScanInfo(uisi);
					throw ex;
				} else if (crs.getInscanBulkAllowed() != 0 && inscanBatch != null && inscanBatch.getStatus() != 4) {
					// Stay (5,20) in another batch: inscan-bulk customers must sort through their
					// inscan batch while it does not have status 4.
					throw new ServerArchipelException(res.getString("PleaseSortViaBatch") + " " + inscanBatch.getBatchProductionCode(batchUsage));
				}
			}

			// don't allow mix of customers per batch
			if (batch.getCustomer() != null && batch.getCustomer().getID() != uri.getClient().getCustomer().getID()) {
				// A batch bound to a customer accepts only that customer's items.
				throw new ServerArchipelException(res.getString("ItemBelongsToDifferent"));
			}
			// Customers with out registration 1 are refused at outscan.
			if (crs.getOutRegistration() == 1) {
				throw new ServerArchipelException(res.getString("notRegisteredOut"));
			}
			//generic batch - only customers defined as presorted
			if (batch.getCustomer() == null && crs.isOutscanBulk()) {
				// A batch without customer does not take outscan-bulk customers; they need a batch
				// bound to them.
				throw new ServerArchipelException(res.getString("CustomerIsScannedOut"));
			}
			//presorted per customer - customers may only be on the assigned presort
			if (batch.getCustomer() == null && crs.isPresortCustomer()) {
				// A batch without customer does not take presort customers either.
				throw new ServerArchipelException(res.getString("CustomerIsPresortedMust"));
			}
			//client belongs to a different presort!
			if (crs.isPresortCustomer() && client.getPresortNumber() != presortNumber) {
				// A presort customer's client must belong to the scanned presort number. The
				// exception is a deceased resident in a customer batch with the module on, allowed
				// when computeClientDeliveryNote finds a note whose presort number equals the
				// scanned one. A note with another presort number gives an error naming that
				// number.
				boolean error = true;
				//When deceased resident anyway! => for deceased residents pdClientDeliverynote does not consider presort so you allow the presort when it can find a new scan for the same idcodr with inscanbatchid = null
				if (hasRESIDENTDELNOTE && batch.getCustomer() != null && crs.isPresortCustomer() && client instanceof ClientResident && ((ClientResident) client).getDeceseadDate() != null) {
					//If it can find a new one to scan out for the same idcode and inscanbatchid=null then you can allow this that is just when old one has not yet been scanned out!
					Object[] cdnObjects = computeClientDeliveryNote(uri, batchID);
					if (cdnObjects[0] != null) {
						ClientDeliveryNote cdn = (ClientDeliveryNote) cdnObjects[0];
						if (cdn != null && cdn.getPresortNumber().intValue() != presortNumber) {
							throw new ServerArchipelException(res.getString("ClientBelongsToPresort") + " " + cdn.getPresortNumber());
						} else if (cdn != null && cdn.getPresortNumber().intValue() == presortNumber) {
							error = false;
						}
					}
				}
				if (error) {
					throw new ServerArchipelException(res.getString("ClientBelongsToPresort") + " " + client.getPresortNumber());
				}
			}
			// flag Done already scanned outscan
			if (uri.getStay().getID() == pdStay.getStayID(5, 20) && outscanHours > 0) { // it means if outscanHours is 0 then we never throw and exception
				if (uri.getLastOutScanDate() != null && uri.getLastOutScanDate().toLocalDateTime().plusHours(outscanHours).isAfter(LocalDateTime.now())) {
					PWBException ex = new PWBException(res.getString("ItemWasScannedLess") + " " + outscanHours + " " + res.getString("HoursAgo"));
					ex.setItemAlreadyScannedOut(true);
					try {
						pdUniqueResidentialItem.loadInfoForOUTSCAN(uri);
						loadScanInfo = true;
					} catch (Exception e) {
						throw new ServerArchipelException(res.getString("CouldNotLoadINFO"), e);
					}

					URIScanInfo uisi = null;

					// check if item is related to this batch - this causes the scan info to be loaded
					ClientDeliveryNoteLineScan cdnls = pdUniqueResidentialItem.getProductionInformation(uri.getID());

					// Scan info marks a rescan in this batch when the item's outscan line belongs
					// to a note of this batch; otherwise it is built as a rescan without that
					// mark.
					if (cdnls != null && cdnls.getOutscanClientDeliveryNoteLine() != null && cdnls.getOutscanClientDeliveryNoteLine().getClientDeliveryNote() != null && cdnls.getOutscanClientDeliveryNoteLine().getClientDeliveryNote().getBatch() != null && cdnls.getOutscanClientDeliveryNoteLine().getClientDeliveryNote().getBatch().getID() == batchID) {
						// This means that the item has already been scanned out in this same batch AND has to be deactivated
						uisi = fillScanInfoForOutscan(uri, late, idCDN, batch, allowedFlags, null, true, true);
					} else {
						// This means that the scan was in another batch or scanned out previously but after that it was brought back
						// IT IS VERY IMPORTANT TO MENTION THAT THE info USED FOR OUTSCANNING HAS BEEN USED BELOW!!!  uri does not contain any information regarding outscanning!!!
						uisi = fillScanInfoForOutscan(uri, late, idCDN, batch, allowedFlags, true);
					}

					ex.setURIScanInfo(uisi);
					throw ex;
				}
			}

			// A full batch still takes the item when the client already has a note here, or when
			// the item was inscanned into this batch and acceptOtherClients is 1.
			if (!batch.isBatchFull(batchMaxWashes) || idCDN != -1 || (inscanBatch != null && inscanBatch.getID() == batchID && crs.getAcceptOtherClients() == 1)) {
				// the batch may take the item
			} else {
				throw new ServerArchipelException(res.getString("BatchIsFullIt"));
			}
			// Presort batch state: closed with rdnCreated 2 refuses the item. Closed otherwise
			// sets the warning "1" asking to reopen, which processURIForOUTSCAN honours through
			// reopenPresortBatch.
			if (hasRESIDENTDELNOTE && batch.getCustomer() != null && crs.isPresortCustomer()) {
				//verstuur een flag presort bad=1
				// load pb
				long idPb = pdPresortBatch.getUniquePresortBatch(batchID, presortNumber);
				if (idPb > 0) {
					PresortBatch pb = new PresortBatch(idPb);
					pdPresortBatch.loadInfo(pb);
					if (pb.isClosed() && pb.getRdnCreated() == 2) {
						//trying to scan in batch for a presonr for which z_rdn already happened
						throw new ServerArchipelException(res.getString("BatchClosedForPresort") + " " + presortNumber + ". " + res.getString("ItemNotAccepted"));
					} else if (pb.isClosed() && pb.getRdnCreated() != 2) {
						askReopenPresortBatch = true;
					}
				}

			}

		}
		if (late) {
			// For a late scan the batch becomes a bare object with only its ID, or null for
			// batchID 0 or less, so the scan info uses only its ID.
			batch = batchID > 0 ? new Batch(batchID) : null;
			if (uri.getStay().getStayType() == 5 && uri.getStay().getStayNr() != 60) {
				throw new ServerArchipelException(res.getString("ItemIs") + " " + uri.getStay().getDescription(session.getCurrentLanguage()));
			}
		}

		// route of the next delivery for the client
		Route routeInfo = null;
		// When scanning by route, the route of the customer's next route stop from today, with the
		// fixed argument 5 and the client's delivery point, is shown on the scan info.
		if (pwbScanByRoute) {
			DeliveryPoint delp = pdClient.getClientDeliveryPoint(client.getID());
			RouteStop rs = null;
			Date dateD = Date.valueOf(LocalDate.now());
			DeliverySchemeProcedures delSchemeProcedures = Main.getBean(DeliverySchemeProcedures.class);
			rs = delSchemeProcedures.getNextRouteStopForCustomer(dateD, client.getCustomer().getID(), -1, 5, false, delp == null ? -1 : delp.getID());

			if (rs != null) {
				routeInfo = rs.getRoute();
			}
		}
		// Outscan info is loaded unless a repeat-scan branch already loaded it.
		if (!loadScanInfo) {
			try {
				pdUniqueResidentialItem.loadInfoForOUTSCAN(uri);
			} catch (Exception e) {
				throw new ServerArchipelException(res.getString("CouldNotLoadINFO"), e);
			}
		}
		URIScanInfo uisi = fillScanInfoForOutscan(uri, late, idCDN, batch, allowedFlags, routeInfo);

		if (uisi != null && askReopenPresortBatch) {
			uisi.setWarning(String.valueOf(1));
		}
		return uisi;
	}

	/**
	 * The customer of the batch takes precedence. Without one, the customer ID stored for the
	 * item's client in the CLIENT table is used. The batch must not be null.
	 */
	private Client determineClientPerURI(UniqueResidentialItem uri, Batch batch) throws ServerArchipelException {

		//customer from batch is always more important than from uri
		long customerID = batch.getCustomer() != null ? batch.getCustomer().getID() : 0L;
		if (customerID <= 0) {
			//this will populate on client when customerID  is found and if we have dummy room and several clients for dummy room
			customerID = helperService.getIdByCode("CLIENT", "CLIENT_ID", "CUSTOMER_ID", uri.getClient().getID());
		}

		long clientID = uri.getClient().getID();

		return determineClient(clientID, customerID);
	}

	/**
	 * Only customers with linenPerClient 1 and resident clients of type 4 are redirected to the
	 * client found for that dummy room. That client is used unless it is both inactive and
	 * deceased by today; active means dateActive is today or earlier and dateInactive is after
	 * today.
	 */
	protected Client determineClient(long clientID, long customerID) throws ServerArchipelException {
		int linenPerClient = pdCustomer.getLinenPerClient(customerID);
		Client client = pdClient.getClientByID(clientID);

		//when you have a client connected to a customer with LinenPerClient=BATCH and that client if dummy room then you have to search the actual clients because dummy room is not corect to use
		if (linenPerClient == 1 && client.getClientType() == 4 && client instanceof ClientResident) {
			ClientResident c2 = pdClient.getClientForDummyRoom(client.getID());
			if (c2 != null) {
				Date currentDate = Date.valueOf(LocalDate.now());
				boolean clientActive = ABSDateUtils.compareSQLDates(c2.getDateActive(), currentDate) <= 0 && ABSDateUtils.compareSQLDates(c2.getDateInactive(), currentDate) > 0;
				boolean clientDeceased = c2.getDeceseadDate() != null && ABSDateUtils.compareSQLDates(c2.getDeceseadDate(), currentDate) <= 0;
				if (clientActive || !clientActive && !clientDeceased) {
					client = c2;
				}
			}
		}
		return client;
	}

	/**
	 * With the rule on, an empty batch takes any customer. A batch that already holds notes takes
	 * only customers that have a note in it, so the first customer scanned into it decides.
	 */
	private boolean shouldAllowThisCustomerInBatch(long customerID, long batchID) throws ServerArchipelException {
		//check if customer can be added to the batch
		if (ssCHECKONNEWCUSTOMERINBATCH != 1) {
			//rule not needed
			return true;
		}

		boolean exists = pdClientDeliveryNote.existsCDNForBatch(batchID);
		if (!exists) { //is batch empty? => add customer
			return true;
		}
		//if any clientDeliveryNote found with the batch and the calling customer then alowed get the first one found
		long idCDN2 = pdClientDeliveryNote.getAnyClientDelNoteIDInBatch(customerID, batchID, -1);
		return idCDN2 > 0;
	}

	@Override
	public URIScanInfo getURIforOUTSCANSORTDEVICE(String idCode, long batchID, boolean late, int presortNumber, ArrayList allowedFlags, long sortSessionID) throws ServerArchipelException {

		// Unknown codes never raise UnknownIDCodeException here. The sort session must serve the
		// client's location, and row and position codes are then added to the scan info.
		URIScanInfo usi = getURIforOUTSCAN(idCode, batchID, late, presortNumber, allowedFlags, false);
		pdLTXSortingStation.checkSortSessionLocationForClient(sortSessionID, usi.getClientID());

		pdLTXSortingStation.loadRowCodeAndPositionCode(usi, sortSessionID);
		return usi;
	}

	/**
	 * Overload chain: each shorter form passes defaults of no route, not rescanned, and not
	 * rescanned in the inscan batch to the full fillScanInfoForOutscan.
	 */
	private URIScanInfo fillScanInfoForOutscan(UniqueResidentialItem uri, boolean late, long idCDN, Batch batch, ArrayList allowedFlags, boolean isRescanned) throws ServerArchipelException {
		// same as the overload with route info, without a route
		return fillScanInfoForOutscan(uri, late, idCDN, batch, allowedFlags, null, isRescanned);
	}
	private URIScanInfo fillScanInfoForOutscan(UniqueResidentialItem uri, boolean late, long idCDN, Batch batch, ArrayList allowedFlags, Route routeInfo) throws ServerArchipelException {
		return fillScanInfoForOutscan(uri, late, idCDN, batch, allowedFlags, routeInfo, false);
	}

	

	private URIScanInfo fillScanInfoForOutscan(UniqueResidentialItem uri, boolean late, long idCDN, Batch batch, ArrayList allowedFlags, Route routeInfo, boolean isRescanned) throws ServerArchipelException {
		return fillScanInfoForOutscan(uri, late, idCDN, batch, allowedFlags, routeInfo, isRescanned, false);
	}

	/**
	 * Builds outscan scan info from an item whose client, customer, visit address and residential
	 * settings are attached. It reloads status, customer and settings, adds product data, a washes
	 * warning, flags, route and sorting info.
	 */
	private URIScanInfo fillScanInfoForOutscan(UniqueResidentialItem uri, boolean late, long idCDN, Batch batch, ArrayList allowedFlags, Route routeInfo, boolean isRescanned, boolean rescannedInInscanBatch) throws ServerArchipelException {
		URIScanInfo uisi = new URIScanInfo();

		pdStatus.loadInfo(uri.getStatus());


		uisi.setId(uri.getID());
		uisi.setUriPrimaryID(uri.getPrimaryid());
		// The customer's visit address is read directly; a missing zip code becomes an empty
		// string.
		uisi.setCustomerAddressCity(uri.getClient().getCustomer().getVisitAddress().getCity());
		uisi.setCustomerAddressStreet(uri.getClient().getCustomer().getVisitAddress().getStreet());
		uisi.setCustomerAddressZIP(uri.getClient().getCustomer().getVisitAddress().getZipCode() != null ? uri.getClient().getCustomer().getVisitAddress().getZipCode() : "");
		uisi.setDepartmentNo(uri.getDepNumber());
		uisi.setDepartmentDescription(uri.getDepDescription());
		uisi.setRoomNo(uri.getDepRoomNumber());

		DescriptionObject dObj;

		pdCustomer.loadInfo(uri.getClient().getCustomer());
		pdCustomerResidentialSettings.loadInfo(uri.getClient().getCustomer().getCustomerResidentialSettings());
		uisi.setCustomerID(uri.getClient().getCustomer().getID());
		uisi.setCustomerNumber(uri.getClient().getCustomer().getNumber());
		uisi.setCustomerName(uri.getClient().getCustomer().getName());
		uisi.setClientID(uri.getClient().getID());
		uisi.setClientNumber(uri.getClient().getClientNumber());
		uisi.setClientName((uri.getClient().getFirstName() == null) ? uri.getClient().getName() : uri.getClient().getName() + ", " + uri.getClient().getFirstName());
		if (uri instanceof UniqueResidentialItemProduct) {
			// Warns when this wash reaches the product maximum exactly, that is washes plus one
			// equals maxWashes. Example: 49 washes with maximum 50 gives the warning.
			if (((UniqueResidentialItemProduct) uri).getNumberOfWashes() + 1 == ((UniqueResidentialItemProduct) uri).getProduct().getMaxWashes()) {
				uisi.setWarning("Item has reached maximum washings.");
				//todo This has to be changed to some nice red text with a different command to click to continue or something like that.
			}
			UniqueResidentialItemProduct urip = (UniqueResidentialItemProduct) uri;
			uisi.setProductID(urip.getProduct().getID());
			uisi.setProductCode(urip.getProduct().getCode());
			dObj = urip.getProduct().getDescription(session.getCurrentLanguage());
			uisi.setProductDescription((dObj == null) ? null : dObj.getDescription());
			uisi.setSizeID(urip.getSizeDefinition().getID());
			uisi.setSizeCode(urip.getSizeDefinition().getCode());
			dObj = urip.getSizeDefinition().getDescription(session.getCurrentLanguage());
			uisi.setSizeDescription((dObj == null) ? null : dObj.getDescription());
			if (urip.getProduct().getProductGroup() != null) {
				uisi.setProductGroupCode(urip.getProduct().getProductGroup().getCode());
				dObj = urip.getProduct().getProductGroup().getDescription(session.getCurrentLanguage());
				uisi.setProductGroupDescription((dObj == null) ? null : dObj.getDescription());
			}
			uisi.setFinishingMethodID(urip.getFinishingMethod().getID());
			uisi.setFinishingMethodCode(urip.getFinishingMethod().getCode());
			dObj = urip.getFinishingMethod().getDescription(session.getCurrentLanguage());
			uisi.setFinishingMethodDescr((dObj == null) ? null : dObj.getDescription());
			uisi.setFinishingMethodPrintStickerAtOutscan(urip.getFinishingMethod().isPrintStickerAtOutscan());
		} else {
			uisi.setProductID(-1);
			uisi.setProductCode(null);
			uisi.setProductDescription(null);
			uisi.setSizeID(-1);
			uisi.setSizeCode(null);
			uisi.setSizeDescription(null);
			uisi.setFinishingMethodID(-1);
			uisi.setFinishingMethodCode(null);
			uisi.setFinishingMethodDescr(null);
			uisi.setFinishingMethodPrintStickerAtOutscan(false);
		}
		dObj = uri.getStatus().getDescription(session.getCurrentLanguage());
		uisi.setStatusDescription((dObj == null) ? null : dObj.getDescription());
		uisi.setStayNr(uri.getStay().getStayNr());
		dObj = uri.getStay().getDescription(session.getCurrentLanguage());
		uisi.setStayDescription((dObj == null) ? null : dObj.getDescription());
		uisi.setStayChangeDate(uri.getLastStayDate());
		uisi.setAssigned(uri.getStatus().getCode().equals("20") ? false : true);

		// For regular scans without a client note, inscan-bulk customers outside an origin 4 batch
		// get "xxx" appended to the warning when their customer has no note at all in the batch.
		if (!late && idCDN <= 0) {
			if (uri.getClient().getCustomer().getCustomerResidentialSettings().getInscanBulkAllowed() != 0) {
				if (batch != null && batch.getOrigin() == 4) {
					//OK, this is fine..
				} else {
					long idCDN2 = pdClientDeliveryNote.getAnyClientDelNoteIDInBatch(uri.getClient().getCustomer().getID(), batch == null ? 0 : batch.getID(), -1L);
					if (idCDN2 <= 0) {
						uisi.setWarning(uisi.getWarning() + "xxx");//todo make this nicer
					}
				}
			}
		}

		ArrayList flags = getFlagsList(uri.getID(), allowedFlags);

		if (uri.getClient().getFlag() != null) {
			// The client flag is added only from its start date on, while the list is sorted
			// whenever the client has a flag.
			if (ABSDateUtils.compareSQLDates(uri.getClient().getFlagStartDate(), Date.valueOf(LocalDate.now())) <= 0) { //If comes after start date
				pdFlag.loadInfo(uri.getClient().getFlag());
				uri.getClient().getFlag().setClientFlag(true);
				if (!flags.contains(uri.getClient().getFlag())) {
					flags.add(0, uri.getClient().getFlag());
				}
			}
			Collections.sort(flags, new MyFlagComparator(allowedFlags));
		}

		uisi.setFlags(flags);
		uisi.setRouteNumber(routeInfo != null ? routeInfo.getRouteNumber() : 0);
		uisi.setRouteDescription(routeInfo != null ? routeInfo.getDescription() : null);

		// Without a batch, sorting info is computed with batch ID 0.
		fillSortingInfoForOutscan(uri, uisi, (batch == null ? 0 : batch.getID()), isRescanned);
		// The rescan mark requires both flags, so only rescans in the inscan batch show it.
		uisi.setRescanned(isRescanned && rescannedInInscanBatch);

		return uisi;
	}
	
	/**
	 * Scan info for the load scan: product, size and finishing method start at -1, so plain items
	 * report none. There is no batch, warning or sorting info, and routeInfo is null from
	 * getURIforLOAD.
	 */
	private URIScanInfo fillScanInfoForLoadScan(UniqueResidentialItem uri, ArrayList allowedFlags, Route routeInfo) throws ServerArchipelException {
		URIScanInfo uisi = new URIScanInfo();

		uisi.setProductID(-1);
		uisi.setSizeID(-1);
		uisi.setFinishingMethodID(-1);
		uisi.setFinishingMethodPrintStickerAtOutscan(false);

		pdStatus.loadInfo(uri.getStatus());
		
		uisi.setId(uri.getID());
		uisi.setUriPrimaryID(uri.getPrimaryid());
		uisi.setCustomerAddressCity(uri.getClient().getCustomer().getVisitAddress().getCity());
		uisi.setCustomerAddressStreet(uri.getClient().getCustomer().getVisitAddress().getStreet());
		uisi.setCustomerAddressZIP(uri.getClient().getCustomer().getVisitAddress().getZipCode() != null ? uri.getClient().getCustomer().getVisitAddress().getZipCode() : "");
		uisi.setDepartmentNo(uri.getDepNumber());
		uisi.setDepartmentDescription(uri.getDepDescription());
		uisi.setRoomNo(uri.getDepRoomNumber());

		DescriptionObject dObj;

		pdCustomer.loadInfo(uri.getClient().getCustomer());
		pdCustomerResidentialSettings.loadInfo(uri.getClient().getCustomer().getCustomerResidentialSettings());
		uisi.setCustomerID(uri.getClient().getCustomer().getID());
		uisi.setCustomerNumber(uri.getClient().getCustomer().getNumber());
		uisi.setCustomerName(uri.getClient().getCustomer().getName());
		uisi.setClientID(uri.getClient().getID());
		uisi.setClientNumber(uri.getClient().getClientNumber());
		uisi.setClientName((uri.getClient().getFirstName() == null) ? uri.getClient().getName() : uri.getClient().getName() + ", " + uri.getClient().getFirstName());
		if (uri instanceof UniqueResidentialItemProduct) {
			UniqueResidentialItemProduct urip = (UniqueResidentialItemProduct) uri;
			uisi.setProductID(urip.getProduct().getID());
			uisi.setProductCode(urip.getProduct().getCode());
			dObj = urip.getProduct().getDescription(session.getCurrentLanguage());
			uisi.setProductDescription((dObj == null) ? null : dObj.getDescription());
			uisi.setSizeID(urip.getSizeDefinition().getID());
			uisi.setSizeCode(urip.getSizeDefinition().getCode());
			dObj = urip.getSizeDefinition().getDescription(session.getCurrentLanguage());
			uisi.setSizeDescription((dObj == null) ? null : dObj.getDescription());
			if (urip.getProduct().getProductGroup() != null) {
				uisi.setProductGroupCode(urip.getProduct().getProductGroup().getCode());
				dObj = urip.getProduct().getProductGroup().getDescription(session.getCurrentLanguage());
				uisi.setProductGroupDescription((dObj == null) ? null : dObj.getDescription());
			}
			uisi.setFinishingMethodID(urip.getFinishingMethod().getID());
			uisi.setFinishingMethodCode(urip.getFinishingMethod().getCode());
			dObj = urip.getFinishingMethod().getDescription(session.getCurrentLanguage());
			uisi.setFinishingMethodDescr((dObj == null) ? null : dObj.getDescription());
			uisi.setFinishingMethodPrintStickerAtOutscan(urip.getFinishingMethod().isPrintStickerAtOutscan());
		}

		dObj = uri.getStatus().getDescription(session.getCurrentLanguage());
		uisi.setStatusDescription((dObj == null) ? null : dObj.getDescription());
		uisi.setStayNr(uri.getStay().getStayNr());
		dObj = uri.getStay().getDescription(session.getCurrentLanguage());
		uisi.setStayDescription((dObj == null) ? null : dObj.getDescription());
		uisi.setStayChangeDate(uri.getLastStayDate());
		uisi.setAssigned(uri.getStatus().getCode().equals("20") ? false : true);

		ArrayList flags = getFlagsList(uri.getID(), allowedFlags);

		if (uri.getClient().getFlag() != null) {
			if (ABSDateUtils.compareSQLDates(uri.getClient().getFlagStartDate(), Date.valueOf(LocalDate.now())) <= 0) { //If comes after start date
				pdFlag.loadInfo(uri.getClient().getFlag());
				uri.getClient().getFlag().setClientFlag(true);
				if (!flags.contains(uri.getClient().getFlag())) {
					flags.add(0, uri.getClient().getFlag());
				}
			}
			Collections.sort(flags, new MyFlagComparator(allowedFlags));
		}

		uisi.setFlags(flags);
		uisi.setRouteNumber(routeInfo != null ? routeInfo.getRouteNumber() : 0);
		uisi.setRouteDescription(routeInfo != null ? routeInfo.getDescription() : null);

		return uisi;
	}

	/**
	 * Sorting fields depend on the customer's outScanSort type. Types 1, 2, 4 and 5 put client
	 * sorting info in field 1, type 7 puts it in field 2, type 6 puts the client number in field
	 * 1, and type 3 and other values leave both null.
	 */
	private void fillSortingInfoForOutscan(UniqueResidentialItem uri, URIScanInfo uisi, long batchID, boolean isRescanned) throws ServerArchipelException {
		int outScanSortBatchInfoType = uri.getClient().getCustomer().getCustomerResidentialSettings().getOutScanSort();
		Client client = uri.getClient();
		uisi.setSortingInfo(outScanSortBatchInfoType);
		//Private persons only get sorting info for sort types 3 to 6
		if (client instanceof ClientPrivatePerson) {
			// Private persons stop here unless the type is 3 to 6, keeping the type but without
			// sorting strings or box number.
			if (outScanSortBatchInfoType != 6 && outScanSortBatchInfoType != 5 && outScanSortBatchInfoType != 4 && outScanSortBatchInfoType != 3) {
				return;
			}
		}
		String str1 = null;
		String str2 = null;
		switch (outScanSortBatchInfoType) {
			case 1:
			case 2:
			case 4:
			case 5:
				str1 = pdClient.getClientSortingInfo(outScanSortBatchInfoType, client.getID(), client instanceof ClientPrivatePerson);
				str2 = null;
				break;
			case 3:
				str1 = null;
				str2 = null;
				break;
			case 7:
				str1 = null;
				str2 = pdClient.getClientSortingInfo(outScanSortBatchInfoType, client.getID(), client instanceof ClientPrivatePerson);
				break;
			case 6:
				str1 = "" + client.getClientNumber();
				str2 = null;
				break;
			default:
				break;
		}
		// A box number is set only for rescans: the box of the note that computeClientDeliveryNote
		// finds, otherwise the highest box in the batch plus one within the presort number.
		// Example: highest box 12 gives 13.
		if (isRescanned) {//We can only really change box number if we have rescanned stuff.
			ClientDeliveryNote cdn = null;
			int boxNumber = 0;
			Object[] cdnObjects = computeClientDeliveryNote(uri, batchID);
			if (cdnObjects[0] != null) {
				cdn = (ClientDeliveryNote) cdnObjects[0];
				boxNumber = cdn.getBoxNumber();//We use this info.
			} else {//No delivery note yet: take the next box number in the batch.
				boolean presort = uri.getClient().getCustomer().getCustomerResidentialSettings().isPresortCustomer();
				boxNumber = pdClientDeliveryNote.getHighestBoxNumberInBatch(batchID, presort ? client.getPresortNumber() : 0) + 1;
			}
			uisi.setBoxNumber(boxNumber);
		}
		uisi.setSortingInfo1(str1);
		uisi.setSortingInfo2(str2);
	}

	/**
	 * Returns an array of note, line and line scan, any of which may be null.
	 */
	public Object[] computeClientDeliveryNote(UniqueResidentialItem uri, long batchID) throws ServerArchipelException {
		ClientDeliveryNote cdn = null;
		ClientDeliveryNoteLine cdnl = null;
		ClientDeliveryNoteLineScan cdnls = null;
		// For stay numbers 10 and 15 with a line scan and empty boxes not allowed, the note of the
		// inscan line is kept when it is still open and belongs to the item's client, or other
		// clients are accepted with 1. Otherwise the note is searched in the batch, while the line
		// scan is still returned.
		if (uri.getStay().getStayNr() == 10 || uri.getStay().getStayNr() == 15) {
			cdnls = pdClientDeliveryNoteLineScan.getClientDeliveryNoteLineScan(uri.getID());
			if (cdnls != null && !emptyBoxAllowed) {
				cdnl = cdnls.getInscanClientDeliveryNoteLine();
				pdClientDeliveryNoteLine.loadInfo(cdnl);
				cdn = cdnl.getClientDeliveryNote();
				pdClientDeliveryNote.loadInfo(cdn);
				if ((cdn.getClient().getID() == uri.getClient().getID() || uri.getClient().getCustomer().getCustomerResidentialSettings().getAcceptOtherClients() == 1) && cdn.getClosingDate() == null) {//Same client (or other clients accepted) and still open, so we keep this one.
				} else {
					cdn = null;
					cdnl = null;
					cdn = getClientDeliveryNoteFromIdBatch(uri, batchID);
				}
			} else {
				cdn = getClientDeliveryNoteFromIdBatch(uri, batchID);
			}
		} else {
			cdn = getClientDeliveryNoteFromIdBatch(uri, batchID);
		}
		return new Object[]{cdn, cdnl, cdnls};
	}

	/**
	 * Looks first for the note on which this item was scanned out in the batch, then for the
	 * client's note in the batch with filter -1 and flag true. It returns null unless one of them
	 * has a positive ID.
	 */
	private ClientDeliveryNote getClientDeliveryNoteFromIdBatch(UniqueResidentialItem uri, long batchID) throws ServerArchipelException {
		ClientDeliveryNote cdn = null;
		long idCDN = -1;
		idCDN = pdClientDeliveryNote.getClientDelNoteIDInBatchFromOutscan(batchID, uri.getID());
		if (idCDN < 0) {
			idCDN = pdClientDeliveryNote.getClientDelNoteIDInBatch(uri.getClient().getID(), batchID, -1, true);
		}
		if (idCDN > 0) {
			cdn = new ClientDeliveryNote(idCDN);
			pdClientDeliveryNote.loadInfo(cdn);
		}
		return cdn;
	}

	/**
	 * Defaults: no presort batch reopening.
	 */
	public ClientDeliveryNote processURIForOUTSCAN(long uriID, long batchID, boolean accept, ArrayList scanFlags, boolean late, boolean updateLabel, ArrayList allowedFlags) throws ServerArchipelException {
		return processURIForOUTSCAN(uriID, batchID, accept, scanFlags, late, updateLabel, allowedFlags, false);
	}

	/**
	 * Defaults: no forced note and no move to another client, both -1.
	 */
	public ClientDeliveryNote processURIForOUTSCAN(long uriID, long batchID, boolean accept, ArrayList scanFlags, boolean late, boolean updateLabel, ArrayList allowedFlags, boolean reopenPresortBatch) throws ServerArchipelException {
		return processURIForOUTSCAN(uriID, batchID, accept, scanFlags, late, updateLabel, allowedFlags, -1L, reopenPresortBatch, -1L);
	}

	/**
	 * Books an outscan, or a late outscan, and returns the note used. A regular outscan finds or
	 * creates the note and sets box, processing unit and presort number. It then handles the
	 * presort batch, books line and line scan, may add a simulated inscan, moves the item to stay
	 * (5,20), handles flags and repairs, and writes the scan record.
	 */
	public ClientDeliveryNote processURIForOUTSCAN(long uriID, long batchID,
			boolean accept, ArrayList scanFlags, boolean late,
			boolean updateLabel, ArrayList allowedFlags, long cdnIDToUse,
			boolean reopenPresortBatch, long moveToClientID)
			throws ServerArchipelException {
		UniqueResidentialItem uri = new UniqueResidentialItemProduct(uriID);
		try {
			pdUniqueResidentialItemProduct.loadInfo((UniqueResidentialItemProduct) uri);
		} catch (NoDataFoundException ndfe) {
			uri = new UniqueResidentialItem(uriID);
		}
		Batch batch = null;
		if (batchID > 0) {
			batch = new Batch(batchID);
			pdBatch.load(batch);
			// With finishing method per batch, batch finishing-method rows for the workstation are
			// created when missing and the item's finishing method is marked in progress. The item
			// is cast to the product subtype for this.
			if (ssUseFMPerBatch > 0) {
				pdBatchFinishingMethod.createBatchFinishingMethodsIfNotExists(batchID, session.getWorkstationID());
				pdBatchFinishingMethod.setCurrentFinishingMethodsToInProgress(batchID, session.getWorkstationID(),((UniqueResidentialItemProduct) uri).getFinishingMethod().getID(), 1);
			}
		}
		pdUniqueResidentialItem.loadInfo(uri);
		// The client is resolved against the batch, then customer and settings are attached so
		// later steps can read the bulk and presort flags.
		Client client = determineClientPerURI(uri, batch);
		pdCustomer.loadInfo(client.getCustomer());
		uri.setClient(client);
		CustomerResidentialSettings crs = new CustomerResidentialSettings(client.getCustomer().getID());
		pdCustomerResidentialSettings.loadInfo(crs);
		client.getCustomer().setCustomerResidentialSettings(crs);
		ClientDeliveryNote cdn = null;
		ClientDeliveryNoteLine cdnl = null;
		ClientDeliveryNoteLineScan cdnls = null;
		boolean isSimulateInscan = isSimulateInscan();
		if (!late) {
			pdStay.loadInfo(uri.getStay());
			// A note chosen by the caller is used directly. Line and line scan are then found
			// later from the item rather than from computeClientDeliveryNote.
			if (cdnIDToUse != -1) {
				cdn = new ClientDeliveryNote(cdnIDToUse);
				pdClientDeliveryNote.loadInfo(cdn);
			} 
			else {
				Object[] cdnObjects = computeClientDeliveryNote(uri, batchID);
				if (cdnObjects[0] != null) 
					cdn = (ClientDeliveryNote) cdnObjects[0];
				if (cdnObjects[1] != null) 
					cdnl = (ClientDeliveryNoteLine) cdnObjects[1];
				if (cdnObjects[2] != null) 
					cdnls = (ClientDeliveryNoteLineScan) cdnObjects[2];
			}
			// No note: an item whose resident client died before today moves to moveToClientID,
			// keeping the original customer and its settings. A note is then created as an outscan
			// with origin 4, with bulk and presort flags from the residential settings.
			if (cdn == null) {
				// a deceased resident's item goes to the given client
				if (moveToClientID > -1 && 
						uri.getClient() instanceof ClientResident && 
						((ClientResident) uri.getClient()).getDeceseadDate() != null && 
						((ClientResident) uri.getClient()).getDeceseadDate().before(Date.valueOf(LocalDate.now())) && 
						uri.getClient().getCustomer() != null &&
						crs != null) {
					Customer cs = uri.getClient().getCustomer();
					cs.setCustomerResidentialSettings(crs);
					client = pdClient.getClientByID(moveToClientID);
					pdClient.loadClientExtraInfoForInvoicing(client);
					client.setCustomer(cs);
					uri.setClient(client);
				}
				else {
					pdClient.loadClientExtraInfoForInvoicing(uri.getClient());
				}
				cdn = createClientDeliveryNote(batch, uri.getClient(), "", null, "", null, 
						0.0, 0.0, 0, "", null, null, 4, true, uri.getClient().getCustomer().getCustomerResidentialSettings().isOutscanBulk(), 
						uri.getClient().getCustomer().getCustomerResidentialSettings().isPresortCustomer());
			} else {
				// Existing note: the outscan start is stamped once. Non-bulk notes still at box 0
				// get the next box number within the presort number, and the note is stored only
				// if something changed.
				boolean somethingChanged = false;
				somethingChanged = updateCDNStartOutscanDate(cdn);
				if (!uri.getClient().getCustomer().getCustomerResidentialSettings().isOutscanBulk()) {
					if (cdn.getBoxNumber() == 0) {
						cdn.setBoxNumber(pdClientDeliveryNote.getHighestBoxNumberInBatch(batch.getID(), uri.getClient().getCustomer().getCustomerResidentialSettings().isPresortCustomer() ? client.getPresortNumber() : 0) + 1);
						somethingChanged = true;
					}
				}
				if(somethingChanged) {
					pdClientDeliveryNote.store(cdn);
				}
			}
			// From here the regular outscan needs the product subtype for processing unit, line
			// and presort data.
			UniqueResidentialItemProduct urip = (UniqueResidentialItemProduct) uri;
			if (hasINTERNALCALC) {
				BusinessUnit bu  = pdCustomerActivities.getInternalBUForProduct(urip.getClient().getCustomer().getID(), urip.getProduct().getID());
				cdn.setInternalProcessingBU(bu);
			}

			// The presort number is touched only when the client has one above 0: it is set for
			// presort customers with the module on and cleared otherwise.
			if (urip.getClient().getPresortNumber() > 0) {
				if (hasRESIDENTDELNOTE && urip.getClient().getCustomer() != null
						&& urip.getClient().getCustomer().getCustomerResidentialSettings().isPresortCustomer()) {
					cdn.setPresortNumber(urip.getClient().getPresortNumber());
				} else {
					cdn.setPresortNumber(null);
				}
			}
			pdClientDeliveryNote.storeInfo(cdn);
			// Presort batch for a customer-bound batch: ID 0 creates an open one with the note's
			// delivery date. An existing one is reopened with that date only when
			// reopenPresortBatch is true.
			if (hasRESIDENTDELNOTE && batch.getCustomer() != null) {
				if (client.getCustomer().getCustomerResidentialSettings().isPresortCustomer()
						&& client.getPresortNumber() > 0) {
					long pbID = pdPresortBatch.getUniquePresortBatch(batch.getID(), client.getPresortNumber());
					if (pbID == 0) {
						PresortBatch pb = new PresortBatch();
						pb.setBatch(batch);
						pb.setClosed(false);
						pb.setDeliveryDate(cdn.getDeliveryDate());
						pb.setPresortNumber(client.getPresortNumber());
						pdPresortBatch.create(pb);
					} else if (reopenPresortBatch) {
						PresortBatch pb = new PresortBatch(pbID);
						pdPresortBatch.loadInfo(pb);
						pb.setClosed(false);
						pb.setDeliveryDate(cdn.getDeliveryDate());
						pdPresortBatch.store(pb);
					}
				}
			}
			// Order matters. simulateInscan runs before updateResidentialItemAtOutscan, so its
			// check for stay (5,20) sees the stay the item had before this outscan, not the one
			// written now.
			cdnl = createUpdateClientDeliveryNoteLineForOutscan(cdn, cdnl, urip,
					isSimulateInscan);
			createUpdateClientDNLScanForOutscan(uri, cdn, cdnl, cdnls, isSimulateInscan);
			simulateInscan(uri, cdn, cdnl, batch, scanFlags, isSimulateInscan);
			updateResidentialItemAtOutscan(uri);
			updateFlagsList(uri.getID(), scanFlags, allowedFlags);
			// Flags are removed for the item with today's date and the fixed value 20 after the
			// flag options were applied.
			pdUniqueResidentialItemFlag.removeFlags(uri.getID(), Date.valueOf(LocalDate.now()), 20L);
			// Transaction type 2 for an accepted outscan, else 0. Only accepted outscans link the
			// item's repairs to the note.
			long transactionTypeID = accept ? 2L : 0L;
			if (accept)
				linkResidentialItemRepairs(uri.getID(), cdn.getID(), true);
			makeResidentialItemScan(uri, cdn, cdnl, batch, transactionTypeID, scanFlags);
		} else {
			// Late path: the item moves to stay (5,70) and the scan has transaction type 5 when
			// accepted, else 0. No note, line or batch is involved.
			updateURIStay(uri);
			long transactionTypeID = accept ? 5L : 0L;
			updateFlagsList(uri.getID(), scanFlags, allowedFlags);
			pdUniqueResidentialItemFlag.removeFlags(uri.getID(), Date.valueOf(LocalDate.now()), 20L);
			simulateInscan(uri, null, null, null, scanFlags, isSimulateInscan);
			makeResidentialItemScan(uri, null, null, null, transactionTypeID, scanFlags);
		}
		if (updateLabel && cdn != null) {
			try {
				applicationAccessService.updateCDNResidentialPrinterQueueRecord(uriID, cdn.getID());
			} catch (ServerArchipelException archipelException) {
			}
		}
		// The route number on the returned note is read from the ROUTE table; on failure it
		// becomes -1 after the error is handled.
		if (cdn != null && cdn.getRoute() != null) {
			try {
				long nr = HelperService.getIDByCode("ROUTE", "ROUTE_ID", "ROUTENUMBER", Long.valueOf(cdn.getRoute().getID()));
				cdn.getRoute().setRouteNumber((int)nr);
			}catch (Exception ex) {
				ExceptionHandlerServer.handle(ex);
				cdn.getRoute().setRouteNumber(-1);
			}
		}
		return cdn;
	}

	public void simulateInscan(UniqueResidentialItem uri, ClientDeliveryNote cdn, ClientDeliveryNoteLine cdnl,
			Batch batch, ArrayList scanFlags) throws ServerArchipelException {
		this.simulateInscan(uri, cdn, cdnl, batch, scanFlags, isSimulateInscan());
	}

	/**
	 * Writes an extra scan of transaction type 1 as if the item were in stay (5,10). This only
	 * happens with simulation on, the item currently in stay (5,20) and a batch origin other than
	 * 4. The original stay is put back afterwards, and the last inscan date is taken from the
	 * latest stored inscan timestamp.
	 */
	private void simulateInscan(UniqueResidentialItem uri,
			ClientDeliveryNote cdn, ClientDeliveryNoteLine cdnl, Batch batch,
			ArrayList scanFlags, boolean isSimulateInscan) throws ServerArchipelException {
		if (isSimulateInscan && uri.getStay().getID() == pdStay.getStayID(5, 20) && batch.getOrigin() != 4) {
			Stay stayOutscan = uri.getStay();
			long inscanStayID = pdStay.getStayID(5, 10);
			uri.setStay(new Stay(inscanStayID));
			makeResidentialItemScan(uri, cdn, cdnl, batch, 1L, scanFlags);
			uri.setLastInScanDate(pdClientDeliveryNoteLineScan.getLastInscanTimestamp(uri.getID()));
			uri.setStay(stayOutscan);
		}
	}

	/**
	 * Simulation needs both a positive setting and a workstation code configured for the session's
	 * plant.
	 */
	private boolean isSimulateInscan() throws ServerArchipelException {
		return ssSimulateInscan > 0 && !getSimulateInscanWorkstation().isEmpty();
	}

	private String getSimulateInscanWorkstation() throws ServerArchipelException {
		return pdWorkstationExtraInfo.getWorkstationCodeForSimulateInscanForPlant(
						session.getCurrentBusinessUnit().getPlant().getID(), false);
	}

	public void linkResidentialItemRepairs(long uniqueResidentialItemID, long clientDeliveryNoteID, boolean shouldLink) throws ServerArchipelException {
		pdResidentialRepair.linkOrUnlinkResidentialItemRepairs(uniqueResidentialItemID, clientDeliveryNoteID, shouldLink);
	}

	/**
	 * Load scan: moves the item to stay (5,70), records it in the workstation's sorting cabinet
	 * box for its customer, writes a scan of transaction type 7 when accepted or else 0, and then
	 * applies flag options, after the scan record has been written.
	 */
	protected void processURIForLoad(long uriID, boolean accept,
			ArrayList<?> scanFlags, ArrayList<?> allowedFlags, SortingCabinetBox sbc) throws ServerArchipelException {
		UniqueResidentialItem uri = new UniqueResidentialItemProduct(uriID);
		try {
			pdUniqueResidentialItemProduct.loadInfo((UniqueResidentialItemProduct) uri);
		} catch (NoDataFoundException ndfe) {
			uri = new UniqueResidentialItem(uriID);
		}
		pdUniqueResidentialItem.loadInfo(uri);
		Client client = pdClient.getClientByID(uri.getClient().getID());
		pdCustomer.loadInfo(client.getCustomer());
		uri.setClient(client);

		updateURIStay(uri);
		linkURIToSortingCabinetBox(uri, sbc);
		
		long transactionTypeID = accept ? 7L : 0L;
		makeResidentialItemScan(uri, null, null, null, transactionTypeID, scanFlags);
		updateFlagsList(uri.getID(), scanFlags, allowedFlags);
	}
	
	/**
	 * Without a box for workstation and customer, the passed box is created with quantity 1. An
	 * existing box gets quantity plus one and a new last-in timestamp by column update. Then a
	 * content row links item and box; a duplicate content row is only logged.
	 */
	private void linkURIToSortingCabinetBox(UniqueResidentialItem uri,SortingCabinetBox sbc) throws ServerArchipelException {
		long custID = (uri != null && uri.getClient() != null
			&& uri.getClient().getCustomer() != null) ? uri.getClient().getCustomer().getID() : -1;

		SortingCabinetBox sortingCabinetBox = pdSortingCabinetBox.getSortingCabinetBox(session.getWorkstationID(), custID);
		
		if (sortingCabinetBox == null) {
			sortingCabinetBox = sbc;
			sortingCabinetBox.setQuantity(1);
			pdSortingCabinetBox.create(sortingCabinetBox);
		} else {
			HashMap<String, Object> updatableFields = new HashMap<>();
			updatableFields.put("QUANTITY", sortingCabinetBox.getQuantity() + 1);
			updatableFields.put("LASTINTIMESTAMP", Timestamp.valueOf(LocalDateTime.now()));
			helperService.updateColumns("SORTINGCABINETBOX", "SORTINGCABINETBOX_ID", sortingCabinetBox.getID(),
					updatableFields);
		}
		SortingCabinetBoxContents scbc = new SortingCabinetBoxContents();
		scbc.setSortingCabinetBox(sortingCabinetBox);
		scbc.setUri(uri);
		try {
			pwbService.genericCreate(scbc);
		} catch (UniqueConstrainedException e) {			
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}
		
	}
	/**
	 * Moves the item to stay (5,70) from the cache and keeps the previous stay as last stay.
	 */
	private void updateURIStay(UniqueResidentialItem uri) throws ServerArchipelException {
		long stayID = appServerCache.getStayID(5, 70, session.getLocale());
		uri.setLastStay(uri.getStay());
		uri.setStay(new Stay(stayID));
		uri.setLastStayDate(Timestamp.valueOf(LocalDateTime.now()));
		pdUniqueResidentialItem.store(uri);
	}

	/**
	 * Returns true only when it stamped the outscan start, so callers know the note must be
	 * stored.
	 */
	public boolean updateCDNStartOutscanDate(ClientDeliveryNote cdn) {
		if (cdn.getStartOutscan() == null) {
			cdn.setStartOutscan(Timestamp.valueOf(LocalDateTime.now()));
			return true;
		}

		return false;
	}

	/**
	 * Moves the item to stay (5,20), stamps stay date and last outscan date now, and adds one
	 * wash. Example: 12 washes become 13.
	 */
	protected void updateResidentialItemAtOutscan(UniqueResidentialItem uri)
			throws ServerArchipelException {
		long stayID = appServerCache.getStayID(5,
				20, session.getLocale());
		uri.setLastStay(uri.getStay());
		uri.setStay(new Stay(stayID));
		uri.setLastStayDate(Timestamp.valueOf(LocalDateTime.now()));
		uri.setLastOutScanDate(Timestamp.valueOf(LocalDateTime.now()));
		uri.setNumberOfWashes(uri.getNumberOfWashes() + 1);
		pdUniqueResidentialItem.store(uri);
	}

	protected void createUpdateClientDNLScanForOutscan(UniqueResidentialItem uri,
			ClientDeliveryNote cdn, ClientDeliveryNoteLine cdnl,
			ClientDeliveryNoteLineScan cdnls) throws ServerArchipelException {
		this.createUpdateClientDNLScanForOutscan(uri, cdn, cdnl, cdnls, isSimulateInscan());
	}

	/**
	 * A passed line scan is updated. Otherwise one is loaded for items outside stays 10 and 20. If
	 * still none, a new one is created.
	 */
	private void createUpdateClientDNLScanForOutscan(
			UniqueResidentialItem uri, ClientDeliveryNote cdn,
			ClientDeliveryNoteLine cdnl, ClientDeliveryNoteLineScan cdnls,
			boolean isSimulateInscan) throws ServerArchipelException {
		cdnls = getClientDNLScanForOutscan(uri, cdnls);
		if (cdnls == null)
			createClientDNLScanForOutscan(uri, cdn, cdnl, isSimulateInscan);
		else
			updateClientDNLScanForOutscan(uri, cdn, cdnl, cdnls);
	}

	protected ClientDeliveryNoteLineScan getClientDNLScanForOutscan(
			UniqueResidentialItem uri, ClientDeliveryNoteLineScan cdnls)
			throws ServerArchipelException {
		if (cdnls == null && uri.getStay().getStayNr() != 10 && uri.getStay().getStayNr() != 20) {
			cdnls = pdClientDeliveryNoteLineScan.getClientDeliveryNoteLineScan(uri.getID());
		}
		return cdnls;
	}

	/**
	 * New line scan with only the outscan side. It is marked delayed for stays 60 and 70. With
	 * simulation and a batch origin below 4, its inscan side gets the same line and a simulated
	 * timestamp. Box load is copied from the note's emptied value.
	 */
	protected void createClientDNLScanForOutscan(UniqueResidentialItem uri,
			ClientDeliveryNote cdn, ClientDeliveryNoteLine cdnl,
			boolean isSimulateInscan) throws ServerArchipelException {
		ClientDeliveryNoteLineScan cdnls = new ClientDeliveryNoteLineScan();
		cdnls.setUniqueResidentialItem(uri);
		cdnls.setOutscanClientDeliveryNoteLine(cdnl);
		cdnls.setOutscanTimestamp(Timestamp.valueOf(LocalDateTime.now()));
		if (uri.getStay().getStayNr() == 60 || uri.getStay().getStayNr() == 70)
			cdnls.setDelayed(true);
		else
			cdnls.setDelayed(false);
		if (isSimulateInscan && cdn.getBatch().getOrigin() < 4) {
			cdnls.setInscanClientDeliveryNoteLine(cdnl);
			cdnls.setInscanTimestamp(getSimulatedTimestamp(cdn));
		}
		cdnls.setBoxLoad(cdn.getEmptied());
		cdnls.setDeliveryException(0);

		pdClientDeliveryNoteLineScan.create(cdnls);
	}

	/**
	 * Delivery exception: 0 when the inscan and outscan sides point at the same line. Otherwise 4
	 * for stay 40, 2 for stay 50, and 0 for any other stay.
	 */
	protected void updateClientDNLScanForOutscan(UniqueResidentialItem uri, ClientDeliveryNote cdn,
			ClientDeliveryNoteLine cdnl, ClientDeliveryNoteLineScan cdnls) throws ServerArchipelException {

		cdnls.setOutscanClientDeliveryNoteLine(cdnl);
		cdnls.setOutscanTimestamp(Timestamp.valueOf(LocalDateTime.now()));
		cdnls.setDelayed(uri.getStay().getStayNr() == 60 || uri.getStay().getStayNr() == 70);
		cdnls.setBoxLoad(cdn.getEmptied());
		// exception situation after scanning the garment out
		if (cdnls.getInscanClientDeliveryNoteLine() != null && cdnls.getOutscanClientDeliveryNoteLine() != null
				&& cdnls.getInscanClientDeliveryNoteLine().getID() == cdnls.getOutscanClientDeliveryNoteLine()
						.getID()) {
			cdnls.setDeliveryException(0);
		} else if (uri.getStay().getStayNr() == 40) {
			cdnls.setDeliveryException(4);
		} else if (uri.getStay().getStayNr() == 50) {
			cdnls.setDeliveryException(2);
		} else {
			cdnls.setDeliveryException(0);
		}
		pdClientDeliveryNoteLineScan.store(cdnls);
	}

	/**
	 * Adds one scanned-out item. With simulation, an item in stay (5,20) and a batch origin below
	 * 4 also add one scanned-in item.
	 */
	protected void updateClientDeliveryNoteLineForOutscan(ClientDeliveryNoteLine cdnl,
			UniqueResidentialItemProduct urip, boolean isSimulateInscan) throws ServerArchipelException {
		cdnl.setQtyScannedOut(cdnl.getQtyScannedOut() + 1);
		if(isSimulateInscan && urip.getStay().getID() == pdStay.getStayID(5,20)
				&& cdnl.getClientDeliveryNote().getBatch().getOrigin() < 4) {
			cdnl.setQtyScannedIn(cdnl.getQtyScannedIn()+1);
		}
		pdClientDeliveryNoteLine.store(cdnl);
	}

	/**
	 * New line of origin 4 with one scanned-out item, plus one scanned-in item under the same
	 * simulation condition. It also gets the invoicing unit and self payment, and its ID is taken
	 * from create.
	 */
	protected ClientDeliveryNoteLine createClientDeliveryNoteLineForOutscan(ClientDeliveryNote cdn,
			UniqueResidentialItemProduct urip, boolean isSimulateInscan) throws ServerArchipelException {
		ClientDeliveryNoteLine cdnl = new ClientDeliveryNoteLine();
		cdnl.setClientDeliveryNote(cdn);
		cdnl.setOrigin(4);
		cdnl.setProduct(urip.getProduct());
		cdnl.setSizeDefinition(urip.getSizeDefinition());
		cdnl.setFinishingMethod(urip.getFinishingMethod());
		if(isSimulateInscan && urip.getStay().getID() == pdStay.getStayID(5, 20)
				&& cdn.getBatch().getOrigin() < 4) {
			cdnl.setQtyScannedIn(1);
		}
		cdnl.setQtyScannedOut(1);
		cdnl.setInvoiceBusinessUnit(
				pdProduct.getInvoiceBusinessUnit(urip.getClient().getCustomer().getID(), urip.getProduct().getID()));
		updateSelfPaymentOnClientDeliveryNoteLine(cdnl, urip.getClient().getCustomer().getID(),
				urip.getClient().getID());
		cdnl.setID(pdClientDeliveryNoteLine.create(cdnl));
		return cdnl;
	}
	
	protected ClientDeliveryNoteLine createUpdateClientDeliveryNoteLineForOutscan(ClientDeliveryNote cdn, ClientDeliveryNoteLine cdnl,
			UniqueResidentialItemProduct urip) throws ServerArchipelException {
		return createUpdateClientDeliveryNoteLineForOutscan(cdn, cdnl, urip, isSimulateInscan());
	}
	
	/**
	 * Batch info is loaded first because the simulation checks read the batch origin. A missing
	 * line is matched on note, product, size and finishing method before a new one is created.
	 */
	private ClientDeliveryNoteLine createUpdateClientDeliveryNoteLineForOutscan(ClientDeliveryNote cdn, ClientDeliveryNoteLine cdnl,
			UniqueResidentialItemProduct urip, boolean isSimulateInscan) throws ServerArchipelException {
		
		pdBatch.loadInfo(cdn.getBatch());
		if (cdnl == null) {
			long cdnlID = pdClientDeliveryNoteLine.getUniqueClientDeliveryNoteLine(cdn.getID(),
					urip.getProduct().getID(), urip.getSizeDefinition().getID(), urip.getFinishingMethod().getID());
			if (cdnlID > 0L) {
				cdnl = new ClientDeliveryNoteLine(cdnlID);
				pdClientDeliveryNoteLine.loadInfo(cdnl);
				cdnl.setClientDeliveryNote(cdn);
				updateClientDeliveryNoteLineForOutscan(cdnl, urip, isSimulateInscan);
			} else {
				cdnl = createClientDeliveryNoteLineForOutscan(cdn, urip, isSimulateInscan);
			}
		} else {
			cdnl.setClientDeliveryNote(cdn);
			updateClientDeliveryNoteLineForOutscan(cdnl, urip, isSimulateInscan);
		}
		return cdnl;
	}

	
	/**
	 * Only for regular scans of resident items whose client died before today. It returns the
	 * first client of the same customer of type 1 that meets the dateInactive and dateActive
	 * conditions on today, or Client(-1) when there is none or the lookup failed. All other cases
	 * give null.
	 */
	public Client getClientToMove(long uriID, boolean late) throws ServerArchipelException {
		UniqueResidentialItem uri = new UniqueResidentialItemProduct(uriID);
		try {
			pdUniqueResidentialItemProduct.loadInfo((UniqueResidentialItemProduct)uri);
		}catch(NoDataFoundException ndfe) {
			uri = new UniqueResidentialItem(uriID);
		}
		pdUniqueResidentialItem.loadInfo(uri);
		
		Client client = pdClient.getClientByID(uri.getClient().getID());
		pdCustomer.loadInfo(client.getCustomer());
		uri.setClient(client);
		
		CustomerResidentialSettings crs = new CustomerResidentialSettings(client.getCustomer().getID());
		pdCustomerResidentialSettings.loadInfo(crs);
		client.getCustomer().setCustomerResidentialSettings(crs);
		if(!late) {
			pdStay.loadInfo(uri.getStay());
			if((uri.getClient() instanceof ClientResident) &&  
						((ClientResident)uri.getClient()).getDeceseadDate() != null && 
						((ClientResident)uri.getClient()).getDeceseadDate().before(Date.valueOf(LocalDate.now()))){
				ArrayList clients = new ArrayList();
				try{
					
					SelectionCriteria sc = new SelectionCriteria();
					sc.addCondition("customer", 1, uri.getClient().getCustomer().getID(), 9);
					sc.addCondition("clientType", 1, 1, 9);

					sc.addCondition("dateInactive", 3, Date.valueOf(LocalDate.now()), 9);
					sc.addCondition("dateActive", 6, Date.valueOf(LocalDate.now()), 9);

					clients = pdClient.getCollectionForCombo(sc);
				}
				catch(Exception ex) {
					ExceptionHandler.handle(ex);
				}
				if( !clients.isEmpty()) {
					return (Client) clients.get(0);
				}else {
					return new Client(-1L);
				}
			}
		}
		return null;
	}
	
	/**
	 * Builds a scan record from the item's current status, stay and product, the session
	 * workstation, today's year, week and ABS weekday, and the optional note route, note number,
	 * batch, line and flags. simulateResidentialItemScan may rewrite timestamp and station before
	 * the insert.
	 */
	void makeResidentialItemScan(UniqueResidentialItem uri, ClientDeliveryNote cdn, ClientDeliveryNoteLine cdnl, Batch batch, long transactionTypeID,
			ArrayList scanFlags) throws ServerArchipelException {
		ResidentialItemScan ris = new ResidentialItemScan();
		ris.setScanTimestamp(Timestamp.valueOf(LocalDateTime.now()));
		ris.setUniqueResidentialItem(uri);
		ris.setBusinessUnit(uri.getBusinessunit());
			ris.setPrimaryID(uri.getPrimaryid());
			ris.setCustomer(uri.getClient().getCustomer());
		
		ris.setClient(uri.getClient());
		if(uri.getClient() instanceof ClientResident) {
			ris.setDepartmentRoom(((ClientResident)uri.getClient()).getDepartmentRoom());
		}
		if(uri instanceof UniqueResidentialItemProduct) {
			UniqueResidentialItemProduct urip = (UniqueResidentialItemProduct)uri;
			ris.setProduct(urip.getProduct());
			ris.setSizeDefinition(urip.getSizeDefinition());
			ris.setFinishingMethod(urip.getFinishingMethod());
		
			}
		ris.setStatus(uri.getStatus());
		ris.setStay(uri.getStay());
		ris.setScanStation(session.getWorkstationCode());
		if(cdn != null) {
			ris.setRoute(cdn.getRoute());
		}
		ris.setYear(ABSDateUtils.getYearNumber(Date.valueOf(LocalDate.now())));
		ris.setWeek(ABSDateUtils.getWeekNumber(Date.valueOf(LocalDate.now())));
		ris.setDayNo(ABSDateUtils.getABSDayOfWeek(Date.valueOf(LocalDate.now())));
		ris.setTransactionType(new TransactionType(transactionTypeID));

		ris.setBatch(batch);
		if(batch != null) {
			ris.setBatchNumber(batch.getBatchNumber());
		}
		if(cdn != null) {
			ris.setClientDeliveryNoteNumber(cdn.getNoteNumber());
		}
		ris.setClientDeliveryNoteLine(cdnl);
		
		ris.setAllFlags(scanFlags);
		simulateResidentialItemScan(uri, cdn, batch, transactionTypeID, ris);

		pdResidentialItemScan.create(ris);
	}

	/**
	 * Only simulated inscan records are rewritten: simulation on, a note and a batch with origin
	 * not 4, transaction type 1, and stay (5,10). The timestamp becomes the last inscan timestamp
	 * or a simulated one, the station becomes the simulation workstation, and the note's inscan
	 * start moves back to that time if it was later or null.
	 */
	private void simulateResidentialItemScan(UniqueResidentialItem uri, ClientDeliveryNote cdn, Batch batch,
			long transactionTypeID, ResidentialItemScan ris) throws ServerArchipelException {
		String workstationCode = getSimulateInscanWorkstation();
		if(ssSimulateInscan > 0 && !workstationCode.isEmpty() 
				&& cdn != null && batch != null && batch.getOrigin() != 4
				&& transactionTypeID == 1L
				&& uri.getStay().getID() == pdStay.getStayID(5, 10)) {
			Timestamp timestamp = pdClientDeliveryNoteLineScan.getLastInscanTimestamp(uri.getID());
			ris.setScanTimestamp(timestamp != null ? timestamp : getSimulatedTimestamp(cdn));
			ris.setScanStation(workstationCode);
			if(cdn.getStartInscan() == null ||
					cdn.getStartInscan().getTime() > ris.getScanTimestamp().getTime()) {
				cdn.setStartInscan(new Timestamp(ris.getScanTimestamp().getTime()));
				pdClientDeliveryNote.storeInfo(cdn);
			}
		}
	}

	/**
	 * Setting 1 gives note creation plus one second, other values a random moment from
	 * generateRandomTimestamp, and no note gives now. Example: note created at 10:00:00 gives
	 * 10:00:01, before the weekend shift.
	 */
	private Timestamp getSimulatedTimestamp(ClientDeliveryNote cdn) {
		Timestamp inscanSimulatedTimeStamp = null;
		if(cdn != null) {
			if(ssSimulateInscan == 1) {
				inscanSimulatedTimeStamp = Timestamp.valueOf(cdn.getCreationDate().toLocalDateTime().plusSeconds(1L));
				
			}else {
				// random moment within three hours after the batch was created
				inscanSimulatedTimeStamp = generateRandomTimestamp(cdn.getBatch());
				
			}
		} else {
			inscanSimulatedTimeStamp = Timestamp.valueOf(LocalDateTime.now());
		}
		inscanSimulatedTimeStamp  = changeSimulatedDateInCaseOfSaturdayOrSunday(inscanSimulatedTimeStamp);
		return inscanSimulatedTimeStamp; 
	}

	/**
	 * An ABS weekday of 6 moves the timestamp one day back and 7 moves it two days back, keeping
	 * the time of day. Example: weekday 7 at 09:30 becomes weekday 5 at 09:30.
	 */
	private Timestamp changeSimulatedDateInCaseOfSaturdayOrSunday(Timestamp simulatedTimestamp) {
		int dayOfWeek = ABSDateUtils.getABSDayOfWeek(new Date(simulatedTimestamp.getTime()));
		LocalDateTime simulatedDateTime = simulatedTimestamp.toLocalDateTime();
		if (dayOfWeek == 6)
			simulatedDateTime = simulatedDateTime.minusDays(1);
		if (dayOfWeek == 7)
			simulatedDateTime = simulatedDateTime.minusDays(2);
		return Timestamp.valueOf(simulatedDateTime);
	}

	/**
	 * The batch creation time is loaded when missing; a load failure is only handled.
	 */
	private Timestamp generateRandomTimestamp(Batch batch) {
		if(batch.getCreationTimestamp() == null) {
			try {
				pdBatch.loadInfo(batch);
			} catch (ServerArchipelException e) {
				ExceptionHandler.handle(e);
			}
		}
		long start = batch.getCreationTimestamp().getTime();
		// The window is 3 hours, 10,800,000 ms. The offset adds 1, so truncating Math.random()
		// times offset gives 0 to 10,800,000 inclusive.
		long end = start + 3 * 60 * 60 * 1000;

		long offset = (end - start) + 1;
	
		return new Timestamp(start + (long) (Math.random() * offset));
	}

	/**
	 * Loads the item's flags with argument true and attaches each flag's automatic flag. With a
	 * non-null allowedFlags, flags outside it are dropped; a null list keeps all. The result is
	 * sorted by MyFlagComparator and is never null.
	 */
	public ArrayList getFlagsList(long uniqueItemID, ArrayList allowedFlags) throws ServerArchipelException {
		ArrayList allFlags = pdUniqueResidentialItemFlag.loadAll(uniqueItemID, true);
		if(allFlags == null){
			allFlags = new ArrayList();
		}
		 Iterator it = allFlags.iterator();
	        while (it.hasNext()) {
	        	Flag flag = (Flag) it.next();
	        	flag.setAttachedAutoFlag((AutomaticFlag)pdAutomaticFlag.getAutomaticFlagForFlagID(flag.getID()));
	        	 if(allowedFlags != null && !allowedFlags.contains(flag)){
		        	it.remove();
		        }
	        }
	        Collections.sort(allFlags, new MyFlagComparator(allowedFlags));
		return allFlags;
	}
	
	/**
	 * Applies the allowed-flag options to the item's flags and stores the result. A null allowed
	 * list becomes empty, and getFlagsList then drops every flag, so nothing is stored.
	 */
	public void updateFlagsList(long uiID, ArrayList scanFlags, ArrayList allowedFlags) throws ServerArchipelException {
		if(allowedFlags ==  null) {
			allowedFlags = new ArrayList();
		}
		ArrayList uiFlags = getFlagsList(uiID, allowedFlags);
		if(uiFlags != null && !uiFlags.isEmpty()) {
			Iterator it = uiFlags.iterator();
			while(it.hasNext()) {
				Flag flag = (Flag)it.next();
				// Flags backed by automatic flag 41 are left out of the stored list.
				if(flag.getAttachedAutoFlag()!= null && flag.getAttachedAutoFlag().getID() == 41l) {
					it.remove();
					continue;
				}
				
				// Flags whose options do not require confirmation are also copied into scanFlags
				// as ScanFlag entries; for a null scanFlags a new list is created here, which the
				// caller does not see.
				int index = allowedFlags.indexOf(flag);
				if(index != -1) {
					FlagOptions fo = (FlagOptions)allowedFlags.get(allowedFlags.indexOf(flag));
					//transfer to the scanFlags
					if(!fo.isConfirm()){
						if(scanFlags == null) {
							scanFlags = new ArrayList();
						}
						if(!scanFlags.contains(flag)) {
							scanFlags.add(new ScanFlag(flag, null));
						}
					}
					
					// Item flags with the remove option are marked 'D'. Without confirmation this
					// happens directly. With confirmation it happens only when the matching scan
					// flag answered "Y". Flags of other types are dropped from the stored list.
					if((Object) flag instanceof UniqueResidentialItemFlag uiFlag) {
						if(fo.isRemove()) {
							if(!fo.isConfirm()) {
								uiFlag.setDbFlag('D');
							} else {
								if(scanFlags != null){
									int sIndex = scanFlags.indexOf(flag);
									if(sIndex != -1) {
										ScanFlagVO sFlag = ScanFlagVO.extractVO(scanFlags.get(sIndex));
										if("Y".equals(sFlag.getFlagResponse())) {
											uiFlag.setDbFlag('D');
										}
									}
								}
							}
						}
						
					}
					else {
						it.remove();
					}
				} else {
					it.remove();
				}		
			}
			// storeAll receives only the remaining item flags, with any 'D' marks set above.
			pdUniqueResidentialItemFlag.storeAll(uiID, uiFlags);
		}
		
	}
	
	/**
	 * Changes the product, size, finishing method, washing process and color of an item. -1 clears
	 * the process or color. When product, size or finishing method changed, the production lines
	 * are moved, and a scan record is written.
	 */
	public void modifyProduct(long uiID, long productID, long sizeDefinitionID, long finMethID, long wpID, long colorID, long cdnID, boolean outscan)
			throws ServerArchipelException {
		UniqueResidentialItemProduct urip  = new UniqueResidentialItemProduct(uiID);
		pdUniqueResidentialItem.loadInfo(urip);
		pdUniqueResidentialItemProduct.loadInfo(urip);
		pdUniqueResidentialItem.lockAndGetUpdateInfo(urip);
		urip.setClient(pdClient.getClientByID(urip.getClient().getID()));
		
		// Changes are detected before the new values overwrite the old ones.
		boolean productChange = urip.getProduct().getID() != productID;
		boolean sizeChange = urip.getSizeDefinition().getID() != sizeDefinitionID;
		boolean fmChange = urip.getFinishingMethod().getID() != finMethID;
		
		urip.setProduct(new Product(productID));
		urip.setSizeDefinition(new SizeDefinition(sizeDefinitionID));
		urip.setFinishingMethod(new FinishingMethod(finMethID));
		if(wpID != -1L) {
			urip.setSpecificWashingProcess(new WashingProcess(wpID));
		} else  {
			urip.setSpecificWashingProcess(null);
		}
		if(colorID != -1L) {
			urip.setSpecificColor(new Color(colorID));
		}else {
			urip.setSpecificColor(null);
		}
		pdUniqueResidentialItemProduct.storeInfo(urip);
		
		ClientDeliveryNote cdn = null;
		if(cdnID != -1L ) {
			cdn = new ClientDeliveryNote(cdnID);
			pdClientDeliveryNote.loadInfo(cdn);
			pdBatch.load(cdn.getBatch());
		}
		
		ClientDeliveryNoteLine cdnl = null;
		// Only a change of product, size or finishing method moves note lines; the note of the
		// returned line is used for the scan record when no cdnID was given.
		if(productChange || sizeChange || fmChange) {
			 cdnl = updateProductionInfoForResidentialItem(urip.getID(), urip.getProduct(), urip.getSizeDefinition(), urip.getFinishingMethod(), outscan);
			if(cdnl != null && cdn == null) {
				pdClientDeliveryNoteLine.loadInfo(cdnl);
				cdn = cdnl.getClientDeliveryNote();
				pdClientDeliveryNote.loadInfo(cdn);
				pdBatch.load(cdn.getBatch());
			}
		}
		
		// Transaction type 81 for a product change, 82 for a size change alone, and 80 otherwise,
		// which covers a finishing-method change or only process or color.
		long transType = 80L;
		if(productChange) {
			transType = 81L;
		} else if (sizeChange) {
			transType = 82L;
		}
			
		ResidentialItemScan ris = new ResidentialItemScan(session.toUserSession(), urip, cdn == null ? null: cdn.getRoute(), new TransactionType(transType));
		ris.setBatchNumber(cdn == null ? null: cdn.getBatch().getBatchNumber());
		ris.setBatch(cdn == null ? null: cdn.getBatch());
		ris.setClientDeliveryNoteNumber(cdn == null? null : cdn.getNoteNumber());
		ris.setClientDeliveryNoteLine(cdnl);
		pdResidentialItemScan.create(ris);
	}

	/**
	 * Assigns a product to an item without one: sets status ("UR","10") from the cache, the assign
	 * date and the change dates, stores the item, inserts the product row, and writes a scan of
	 * transaction type 34. Here -1 for process or color leaves the field unset.
	 */
	public void assignProduct(long uiID, long productID, long sizeDefinitionID, long finMethID, long wpID, long colorID) throws ServerArchipelException {
		Date today = Date.valueOf(LocalDate.now());
		Timestamp now = Timestamp.valueOf(LocalDateTime.now());
		UniqueResidentialItemProduct urip = new UniqueResidentialItemProduct(uiID);
		pdUniqueResidentialItem.loadInfo(urip);
		pdUniqueResidentialItem.lockAndGetUpdateInfo(urip);
		urip.setClient(pdClient.getClientByID(urip.getClient().getID()));
		urip.setLastChangeDate(today);
		urip.setLastStatus(urip.getStatus());
		urip.setStatus(new Status(appServerCache.getStatusID("UR","10", session.getLocale())));
		urip.setStatusChangeDate(now);
		urip.setAssignDate(today);

		pdUniqueResidentialItem.storeInfo(urip);

		urip.setProduct(new Product(productID));
		urip.setSizeDefinition(new SizeDefinition(sizeDefinitionID));
		urip.setFinishingMethod(new FinishingMethod(finMethID));
		if (wpID != -1)
		    urip.setSpecificWashingProcess(new WashingProcess(wpID));
		if (colorID != -1)
		    urip.setSpecificColor(new Color(colorID));
		pdUniqueResidentialItemProduct.create(urip);

		ResidentialItemScan ris = new ResidentialItemScan(session.toUserSession(),urip,null,new TransactionType(34L));
		pdResidentialItemScan.create(ris);
	}

	/**
	 * Creates an item record, optionally with an assign scan, and returns its ID code together
	 * with a print queue entry when the code was generated.
	 */
	public IDCodeAndPrintQueue generateLabel(UniqueResidentialItemDTO uniqueResItem, long labelPrinterID, boolean shouldInvoiceLabels,int dialogType) throws ServerArchipelException {
		UniqueResidentialItemProduct urip = createUniqueResidentialItemRecord(uniqueResItem, dialogType);
		if (uniqueResItem.isAssignProduct())
			createAssignScanRecord(urip);
		return generateIDCodeAndPrintQueue(uniqueResItem, labelPrinterID, shouldInvoiceLabels, urip);
	}

	/**
	 * A print queue entry is made only when the request carried no ID code, that is when one was
	 * generated.
	 */
	private IDCodeAndPrintQueue generateIDCodeAndPrintQueue(UniqueResidentialItemDTO uniqueResItem, long labelPrinterID, boolean shouldInvoiceLabels, UniqueResidentialItemProduct urip) throws ServerArchipelException {
		IDCodeAndPrintQueue idCodeAndPrintQueue = new IDCodeAndPrintQueue();
		idCodeAndPrintQueue.setIdCode(urip.getPrimaryid());
		if(uniqueResItem.getIdCode()==null){
		idCodeAndPrintQueue.setPrintQueueResItem(createPrintQueueRecord(labelPrinterID,uniqueResItem.getClientDeliveryNoteID(),shouldInvoiceLabels,urip));
		}
		return idCodeAndPrintQueue;
	}

	/**
	 * New item record for a client. Its business unit is the processing unit of the customer's
	 * product activity when positive, else the session's unit. Its ID code is either the given one
	 * or generated with the fixed argument 5 for that unit.
	 */
	private UniqueResidentialItemProduct createUniqueResidentialItemRecord(UniqueResidentialItemDTO uniqueResItem, int dialogType) throws ServerArchipelException {
		Date today = Date.valueOf(LocalDate.now());
		Timestamp now = Timestamp.valueOf(LocalDateTime.now());
		Client client = pdClient.getClientByID(uniqueResItem.getClientID());

		UniqueResidentialItemProduct urip = new UniqueResidentialItemProduct();
		long buID = -1;
		if (uniqueResItem.getProductID() > 0 && client.getCustomer() != null)
			buID = pdCustomerActivities.getProcessBUForProduct(client.getCustomer().getID(), uniqueResItem.getProductID());
		if (buID > 0)
			urip.setBusinessunit(pdBusinessUnit.getBusinessUnitCodeAndDesc(buID));
		else
			urip.setBusinessunit(session.getCurrentBusinessUnit());
		if(uniqueResItem.getIdCode()==null){
			urip.setPrimaryid(scanService.generateIdCodeBU(5, urip.getBusinessunit().getID(),urip.getBusinessunit().getCode()));
		}else{
			urip.setPrimaryid(uniqueResItem.getIdCode());
		}
		urip.setSequenceNumber(1);
		urip.setClient(client);
		urip.setPrintDate(today);
		urip.setStatus(new Status(appServerCache.getStatusID("UR","10", session.getLocale())));
		urip.setStatusChangeDate(now);
		urip.setLastStatus(null);
		// Stay number depends on the dialog type and whether an ID code was given
		int stayNr = dialogType == 20 && uniqueResItem.getIdCode()!=null ? 60 : 90;
		// Stay number 60 for dialog type 20 with a given ID code, else 90. Example: dialog 20
		// without a code gives 90.
		urip.setStay(new Stay(appServerCache.getStayID(5, stayNr, session.getLocale())));
		urip.setLastStayDate(now);
		urip.setLastStay(null);
		urip.setLastChangeDate(today);
		urip.setProduct(new Product(uniqueResItem.getProductID()));
		urip.setSizeDefinition(new SizeDefinition(uniqueResItem.getSizeDefID()));
		urip.setFinishingMethod(new FinishingMethod(uniqueResItem.getFinMethID()));
		if (uniqueResItem.getWashProcessID() != -1L)
		    urip.setSpecificWashingProcess(new WashingProcess(uniqueResItem.getWashProcessID()));
		if (uniqueResItem.getColorID() != -1L)
		    urip.setSpecificColor(new Color(uniqueResItem.getColorID()));
		urip.setAssignDate(today);
		pdUniqueResidentialItem.create(urip);
		return urip;
	}

	private void createAssignScanRecord(UniqueResidentialItemProduct urip) throws ServerArchipelException {
		ResidentialItemScan ris = new ResidentialItemScan(session.toUserSession(),urip,null,new TransactionType(34L));
		pwbService.genericCreate(ris);
	}

	/**
	 * The label layout comes from the customer's residential settings; the queue record is created
	 * with fixed quantity 1.
	 */
	private PrintQueueResidentialItem createPrintQueueRecord(long labelPrinterID, long cdnID, boolean shouldInvoiceLabels, UniqueResidentialItemProduct urip) throws ServerArchipelException {
		long labelLayoutID = helperService.getIdByCode("CUSTOMERRESIDENTIALSETTINGS", "CUSTOMER_ID", "LABELLAYOUT_ID", urip.getClient().getCustomer().getID());
		return applicationAccessService.createResidentialPrinterQueueRecord(urip, labelPrinterID, labelLayoutID, cdnID, 1, false, shouldInvoiceLabels, true);
	}

	/**
	 * Moves one scan of a line to another product, size and finishing method. Lines of closed
	 * notes are left alone and null is returned.
	 */
	public ClientDeliveryNoteLine updateClientDeliveryNoteLineForProductionInfo(ClientDeliveryNoteLine cdl,
			Product newProduct,
			SizeDefinition newSize,
			FinishingMethod newFinishingMethod,
			boolean updateInscan,
			boolean outscan) throws ServerArchipelException
	{
		if (cdl.getClientDeliveryNote().getClosingDate() != null)
			return null;
		ClientDeliveryNoteLine newCdl = pdClientDeliveryNoteLine.getClientDeliveryNoteLine(cdl.getClientDeliveryNote().getID(), newProduct.getID(), newSize.getID(), newFinishingMethod.getID());
		//Only change the cdnl when there is no quantity or gone through the count procedure
		boolean sameLine = cdl.getQtyCountedIn() == 0 && cdl.getQtyCountedOut() == 0;
		// The line is changed in place when it holds exactly this one scan on the relevant side,
		// nothing on the other side, no counts, and no line exists yet for the new values; null is
		// returned then.
		if (updateInscan)
			sameLine = cdl.getQtyScannedIn() == 1 && cdl.getQtyScannedOut() == 0 && sameLine;
		else
			sameLine = cdl.getQtyScannedOut() == 1 && cdl.getQtyScannedIn() == 0 && sameLine;
		sameLine = sameLine && newCdl == null;
		if (sameLine)
		{
			cdl.setProduct(newProduct);
			cdl.setSizeDefinition(newSize);
			cdl.setFinishingMethod(newFinishingMethod);
			pdClientDeliveryNoteLine.store(cdl);
			return null;
		}
		// Otherwise the old line loses one scan on the relevant side, never going below 0.
		if (updateInscan)
		{
			if (cdl.getQtyScannedIn() > 0)
			{
				cdl.setQtyScannedIn(cdl.getQtyScannedIn() - 1);
				pdClientDeliveryNoteLine.store(cdl);
			}
		}
		else
		{
			if (cdl.getQtyScannedOut() > 0)
			{
				cdl.setQtyScannedOut(cdl.getQtyScannedOut() - 1);
				pdClientDeliveryNoteLine.store(cdl);
			}
		}
		// The new values' existing line gains one scan, on the outscan side only for an outscan
		// change outside inscan. Otherwise a copy of the old line with ID -1, one scan and no
		// counts is created for them. Example: old line scanned in 3 becomes 2, and the new line
		// has 1.
		if (newCdl != null)
		{
			pdClientDeliveryNote.loadInfo(newCdl.getClientDeliveryNote());
			pdBatch.load(newCdl.getClientDeliveryNote().getBatch());
			if (outscan && !updateInscan)
				newCdl.setQtyScannedOut(newCdl.getQtyScannedOut() + 1);
			else
				newCdl.setQtyScannedIn(newCdl.getQtyScannedIn() + 1);
			pdClientDeliveryNoteLine.store(newCdl);
		}
		else
		{
			newCdl = (ClientDeliveryNoteLine)cdl.makeCopy();
			pdClientDeliveryNoteLine.loadInfo(newCdl);
			pdClientDeliveryNote.loadInfo(newCdl.getClientDeliveryNote());
			pdBatch.load(newCdl.getClientDeliveryNote().getBatch());
			newCdl.setID(-1L);
			newCdl.setProduct(newProduct);
			newCdl.setSizeDefinition(newSize);
			newCdl.setFinishingMethod(newFinishingMethod);
			if (outscan && !updateInscan)
			{
				newCdl.setQtyScannedIn(0);
				newCdl.setQtyScannedOut(1);
			}
			else
			{
				newCdl.setQtyScannedIn(1);
				newCdl.setQtyScannedOut(0);
			}
			newCdl.setQtyCountedIn(0);
			newCdl.setQtyCountedOut(0);
			newCdl.setInvoiceBusinessUnit(pdProduct.getInvoiceBusinessUnit(newCdl.getClientDeliveryNote().getCustomer().getID(), newProduct.getID()));
			updateSelfPaymentOnClientDeliveryNoteLine(newCdl, newCdl.getClientDeliveryNote().getCustomer().getID(), newCdl.getClientDeliveryNote().getClient().getID());
			pdClientDeliveryNoteLine.create(newCdl);
		}
		return newCdl;
	}


	public ClientDeliveryNoteLine updateProductionInfoForResidentialItem(long uniqueResidentialItem_ID, Product newProduct, SizeDefinition newSize, FinishingMethod newFinishingMethod) throws ServerArchipelException {
		return updateProductionInfoForResidentialItem(uniqueResidentialItem_ID, newProduct, newSize, newFinishingMethod, false);
	}

	public ClientDeliveryNoteLine updateProductionInfoForResidentialItem(long uniqueResidentialItem_ID, Product newProduct, SizeDefinition newSize, FinishingMethod newFinishingMethod, boolean outscan) throws ServerArchipelException
	{
		// Applies the change to the inscan line and then the outscan line of the item's latest
		// production record. Each side that moved gets its line scan pointed at the new line with
		// a fresh timestamp and delayed false.
		ClientDeliveryNoteLineScan oldcds = pdUniqueResidentialItem.getProductionInformation(uniqueResidentialItem_ID);
		ClientDeliveryNoteLine newCdl = null;
		ClientDeliveryNoteLineScan cds = null;
		if (oldcds != null)
		{
			ClientDeliveryNoteLine cdi = oldcds.getInscanClientDeliveryNoteLine();
			if (cdi != null)
			{
				pdClientDeliveryNoteLine.loadInfo(cdi);
				pdClientDeliveryNote.loadInfo(cdi.getClientDeliveryNote());
				pdBatch.load(cdi.getClientDeliveryNote().getBatch());
				newCdl = updateClientDeliveryNoteLineForProductionInfo(cdi, newProduct, newSize, newFinishingMethod, true, outscan);
				if (newCdl != null)
				{
					cds = (ClientDeliveryNoteLineScan)oldcds.makeCopy();
					pdClientDeliveryNoteLineScan.loadInfo(cds);
					cds.setInscanClientDeliveryNoteLine(newCdl);
					cds.setDelayed(false);
					cds.setInscanTimestamp(Timestamp.valueOf(LocalDateTime.now()));
					pdClientDeliveryNoteLineScan.store(cds);
					//delete the old ClientDeliveryNoteLine if there are no other scans connected
					if (cdi.getQtyScannedIn() == 0 && cdi.getQtyScannedOut() == 0 && cdi.getQtyCountedIn() == 0 && cdi.getQtyCountedOut() == 0)
						pdClientDeliveryNoteLine.remove(cdi.getID());
				}
				pdResidentialItemScan.updateResidentialItemScanClientDeliveryNoteLine(cdi.getID(), uniqueResidentialItem_ID);
			}
			ClientDeliveryNoteLine cdo = oldcds.getOutscanClientDeliveryNoteLine();
			if (cdo != null)
			{
				pdClientDeliveryNoteLine.loadInfo(cdo);
				pdClientDeliveryNote.loadInfo(cdo.getClientDeliveryNote());
				pdBatch.load(cdo.getClientDeliveryNote().getBatch());
				newCdl = updateClientDeliveryNoteLineForProductionInfo(cdo, newProduct, newSize, newFinishingMethod, false, true);
				if (newCdl != null)
				{
					cds = (ClientDeliveryNoteLineScan)oldcds.makeCopy();
					pdClientDeliveryNoteLineScan.loadInfo(cds);
					cds.setOutscanClientDeliveryNoteLine(newCdl);
					cds.setDelayed(false);
					cds.setOutscanTimestamp(Timestamp.valueOf(LocalDateTime.now()));
					pdClientDeliveryNoteLineScan.store(cds);
					//delete the old ClientDeliveryNoteLine if there are no other scans connected
					if (cdo.getQtyScannedIn() == 0 && cdo.getQtyScannedOut() == 0 && cdo.getQtyCountedIn() == 0 && cdo.getQtyCountedOut() == 0)
						pdClientDeliveryNoteLine.remove(cdo.getID());
				}
				pdResidentialItemScan.updateResidentialItemScanClientDeliveryNoteLine(cdo.getID(), uniqueResidentialItem_ID);
			}
			// Returns the new line of the last side processed when one was made, else the inscan
			// line, else the outscan line; null without production history.
			return newCdl != null ? newCdl : cdi != null ? cdi : cdo;
		}
		return null;
	}

	public byte checkExportPathForLCTSort(String path) throws ServerArchipelException {
		try {
			// Bit 1 means the path is not empty and exists, bit 2 means it also has entries.
			// Example: an empty existing folder gives 1, one with files 3, and a missing path 0.
			byte result = 0;
			File file = new File(path);
			if (!"".equals(path) && file.exists())	//Path and defined path exists
			{
				result = (byte) (result | 1);
				if (hasFiles(file)) //Path has already files
					result = (byte) (result | 2);
			}
			return result;
		} catch (Exception e) {
			throw new ServerArchipelException(e.getMessage(), e);
		}
	}

	/**
	 * File.listFiles gives null for anything that is not a readable directory, so only a directory
	 * with at least one entry yields true.
	 */
	public boolean hasFiles(File parent)
	{
		if (parent == null)
			return false;
		else if (parent.listFiles() != null)
			return parent.listFiles() != null && parent.listFiles().length > 0;
		return false;
	}

	/**
	 * Deletes the direct entries of the folder and ignores each result; a non-empty subfolder is
	 * not removed by File.delete. Any exception is only logged.
	 */
	public void deleteFiles(File parent)
	{
		try {
			File[] lf = parent.listFiles();
			if(lf.length>0){
				boolean b = false;
				for (int i = 0; i < lf.length; i++) {
					b = lf[i].delete();
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
		}
	}

	public void exportLCTSort(URIScanInfo uisi, String path, String charset)
	{
		File f = null;
		FileOutputStream fos = null;
		OutputStreamWriter osw = null;
		try {
			// The file name is the time as HHmmss plus milliseconds, cut to 8 characters. Example:
			// 14:05:09.123 gives "140509123", and so "14050912.txt" in the given folder.
			SimpleDateFormat sdfLogAndExportFile = new SimpleDateFormat("HHmmssSS"); //Format as ShortHandMask
			String timeMask = sdfLogAndExportFile.format(ABSCalendar.getInstance().getTime());
			timeMask = timeMask.substring(0, 8);
			f = new File(new File(path), timeMask + ".txt");
			fos = new FileOutputStream(f);
			osw = new OutputStreamWriter(fos, charset);
			// Lines are written in this fixed order with CRLF endings, starting with "P". Product
			// group, product and size fields print as empty strings when null, and the other
			// fields print whatever their string form is.
			osw.write("P" + "\r\n");
			osw.write(uisi.getUriPrimaryID() + "\r\n");
			osw.write(String.valueOf(uisi.getCustomerNumber()) + "\r\n");
			osw.write(String.valueOf(uisi.getCustomerName()) + "\r\n");
			osw.write(uisi.getCustomerAddressStreet() + "\r\n");
			osw.write(uisi.getCustomerAddressZIP() + "\r\n");
			osw.write(uisi.getCustomerAddressCity() + "\r\n");
			osw.write(uisi.getDepartmentNo() + "\r\n");
			osw.write(uisi.getDepartmentDescription() + "\r\n");
			osw.write(uisi.getClientNumber() + "\r\n");
			osw.write(String.valueOf(uisi.getClientName()) + "\r\n");
			osw.write(uisi.getRoomNo() + "\r\n");
			osw.write((uisi.getProductGroupCode() != null ? uisi.getProductGroupCode() : "") + "\r\n");
			osw.write((uisi.getProductGroupDescription() != null ? uisi.getProductGroupDescription() : "") + "\r\n");
			osw.write((uisi.getProductCode() != null ? uisi.getProductCode() : "") + "\r\n");
			osw.write((uisi.getProductDescription() != null ? uisi.getProductDescription() : "") + "\r\n");
			osw.write((uisi.getSizeCode() != null ? uisi.getSizeCode() : "") + "\r\n");
		} catch (IOException e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		} finally {
			try	{
				if (osw != null)
					osw.close();
				if (fos != null)
					fos.close();
			} catch (IOException e) {
				ExceptionHandlerServer.handleWithLogOnly(e, "");
			}
		}
	}

    /**
     * Undoes the last sort-device scan of an item: line scan and line quantities, stay, wash count
     * and the latest scan record. All errors are only logged, so a failure part-way leaves earlier
     * changes in place.
     */
    public void cancelSortDeviceScan(long uriID) throws ServerArchipelException {
        try {
            UniqueResidentialItem uri = new UniqueResidentialItemProduct(uriID);
            pdUniqueResidentialItem.loadInfo(uri);

            ClientDeliveryNoteLineScan cdls = pdClientDeliveryNoteLineScan.getClientDeliveryNoteLineScanForSortDeviceScan(uriID);

            if (cdls != null) {
                // Without an inscan side the whole line scan is removed; with one, only its
                // outscan side is cleared and stored.
                if (cdls.getInscanClientDeliveryNoteLine() == null) {
                    // no inscan line: the whole scan record is removed
                    pdClientDeliveryNoteLineScan.remove(cdls.getID());
                } else {
                    // v pripade ze sme po skene out, chceme odstranit len poslednu cast
                    cdls.setOutscanTimestamp(null);
                    cdls.setOutscanClientDeliveryNoteLine(null);
                    pdClientDeliveryNoteLineScan.store(cdls);
                }
            }

            // odcitanie logicke nastavenie
            if(cdls != null && cdls.getInscanClientDeliveryNoteLine() != null) {
                // The scanned-out count of the inscan line is reduced by one, not below 0. A line
                // with all quantities 0 is removed, and otherwise only its QTYSCANNEDOUT column is
                // written.
                cdls.getInscanClientDeliveryNoteLine().setQtyScannedOut(
                        cdls.getInscanClientDeliveryNoteLine().getQtyScannedOut() > 0 ? cdls.getInscanClientDeliveryNoteLine().getQtyScannedOut() - 1 : 0);

                if(cdls.getInscanClientDeliveryNoteLine().getQtyCountedIn() == 0 &&
                        cdls.getInscanClientDeliveryNoteLine().getQtyCountedOut() == 0 &&
                        cdls.getInscanClientDeliveryNoteLine().getQtyScannedIn() == 0 &&
                        cdls.getInscanClientDeliveryNoteLine().getQtyScannedOut() == 0)
                {
                        pdClientDeliveryNoteLine.remove(cdls.getInscanClientDeliveryNoteLine());
                } else {
                pdClientDeliveryNote.updateColumn("CLIENTDELIVERYNOTELINE", "CLIENTDELIVERYNOTELINE_ID", Long.valueOf(cdls.getInscanClientDeliveryNoteLine().getID()), "QTYSCANNEDOUT", Integer.valueOf(cdls.getInscanClientDeliveryNoteLine().getQtyScannedOut()), Types.NUMERIC);
            }
            } else if(cdls != null && cdls.getOutscanClientDeliveryNoteLine() != null) {
                // zedituj QtyScannedOut odpocitaj 1, ak je vtedy nula, tak zmaz
                cdls.getOutscanClientDeliveryNoteLine().setQtyScannedOut(
                        cdls.getOutscanClientDeliveryNoteLine().getQtyScannedOut() > 0 ? cdls.getOutscanClientDeliveryNoteLine().getQtyScannedOut() - 1 : 0);

                // Without an inscan line the outscan line is reduced the same way.
                if(cdls.getOutscanClientDeliveryNoteLine().getQtyCountedIn() == 0 &&
                        cdls.getOutscanClientDeliveryNoteLine().getQtyCountedOut() == 0 &&
                        cdls.getOutscanClientDeliveryNoteLine().getQtyScannedIn() == 0 &&
                        cdls.getOutscanClientDeliveryNoteLine().getQtyScannedOut() == 0)
                {
                    pdClientDeliveryNoteLine.remove(cdls.getOutscanClientDeliveryNoteLine());
                } else {
                    pdClientDeliveryNote.updateColumn("CLIENTDELIVERYNOTELINE", "CLIENTDELIVERYNOTELINE_ID", Long.valueOf(cdls.getOutscanClientDeliveryNoteLine().getID()), "QTYSCANNEDOUT", Integer.valueOf(cdls.getOutscanClientDeliveryNoteLine().getQtyScannedOut()), Types.NUMERIC);
                }
            }

            // reset the stay and decrement the number of washes

            uri.setStay(uri.getLastStay());
            // The item gets back its last stay, and its wash count drops by one but not below 0.
            uri.setNumberOfWashes(uri.getNumberOfWashes() > 0 ? uri.getNumberOfWashes() - 1 : 0);
            pdUniqueResidentialItem.storeInfo(uri);

            ResidentialItemScan residentialItemScan = null;
            // The scan record for the item's code in the session's unit at its latest scan time is
            // removed when found.
            Timestamp time = pdResidentialItemScan.getLastResidentialItemScanDate(uri.getID());
            long residentialItemScanID = pdResidentialItemScan.getResidentialItemScanDate(session.getCurrentBusinessUnit().getID(), uri.getPrimaryid(), time);

            if(residentialItemScanID > 0){
                residentialItemScan = new ResidentialItemScan(residentialItemScanID);
                pdResidentialItemScan.remove(residentialItemScan.getID());
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
        }
    }

    /**
     * Retrieves the URI info for the given ID code and passes it in a URIScanInfo.
     * If the URI is not found, an exception is thrown.
     *
     * @param idCode
     * @return URIScanInfo
     * @throws ServerArchipelException
     */

    public URIScanInfo getURIforINSCAN(String idCode) throws ServerArchipelException {
        // Minimal inscan info without batch checks: client, presort number, customer and batch
        // info. Codes of another business unit, ragged items and unknown codes are rejected as in
        // getURIforPRESORT.
        long id = pdUniqueResidentialItem.getUniqueResidentialItemID(idCode);
        if (id == -1) {
            id = pdUniqueResidentialItem.getUniqueResidentialItemID(idCode, false, true, true);
            if (id != -1) {
                BusinessUnit bu = pdBusinessUnit.getBusinessUnitCodeAndDescForUri(id);
                String message = MessageFormat.format(res.getString("ItemBelongsToBusiness"), idCode);
                throw new PWBException(message + " " + bu.getCode() + " " + bu.getDescription()); //NOSONAR
            }
            id = pdRaggedResidentialItem.getRaggedResidentialItemID(idCode);
            if (id != -1) {
                throw new ServerArchipelException(res.getString("ItemIsTakenOut"));
            } else {
                int addUnknownUniqueItem = systemSettingsAndModulesMgr.getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "ADDUNKNOWNIDCODE");
                if (addUnknownUniqueItem != 2) {
                    throw new ServerArchipelException(MessageFormat.format(res.getString("IDCodeNotFound"), idCode));
                } else {
                    throw new UnknownIDCodeException(MessageFormat.format(res.getString("IDCodeNotFound"), idCode));
                }
            }
        }

        UniqueResidentialItem uri = new UniqueResidentialItem(id);
        pdUniqueResidentialItem.loadInfo(uri);
        pdUniqueResidentialItem.loadDetails(uri);

        Client client = pdClient.getClientByID(uri.getClient().getID());
        pdClient.loadDetails(client);

        uri.setDepNumber(ABSNumberUtils.safeLongToInt(client.getDepartmentByTypeOfClient().getNumber()));
        uri.setDepDescription(client.getDepartmentByTypeOfClient().getDescription());
        if (client instanceof ClientResident && ((ClientResident) client).getDepartmentRoom() != null) {
            uri.setDepRoomNumber(((ClientResident) client).getDepartmentRoom().getRoomNumber());
        }

        uri.setClient(client);

        // Prepare the data to return
        URIScanInfo uisi = new URIScanInfo();
        uisi.setId(uri.getID());
        uisi.setUriPrimaryID(uri.getPrimaryid());
        pdUniqueResidentialItem.loadBatchInfo(uisi);
        uisi.setClientID(uri.getClient().getID());
        uisi.setClientNumber(uri.getClient().getClientNumber());
        uisi.setClientName(uri.getClient().getFirstName() == null ? uri.getClient().getName() : uri.getClient().getName() + ", " + uri.getClient().getFirstName());
        uisi.setClientPresortNumber(uri.getClient().getPresortNumber());
        uisi.setCustomerID(uri.getClient().getCustomer().getID());
        uisi.setCustomerNumber(uri.getClient().getCustomer().getNumber());
        uisi.setCustomerName(uri.getClient().getCustomer().getName());

        return uisi;
    }

    /**
     * Load-scan lookup. The item must have a product, no location may be reserved yet for this
     * customer at the workstation, and a cabinet location already holding the item is reported.
     * The brand-specific all-in-use check runs last.
     */
    public URIScanInfo getURIforLoadScan(String idCode, ArrayList flags) throws ServerArchipelException {
        // kontrola ID Kodu
         URIScanInfo poLoad = getURIforLOAD(idCode, flags, true);

        if (poLoad == null) {
            return null;
        } else {

            // kontrola priradeneho ID Kodu k produktu
            if (poLoad.getProductID() <= 0) {
                // Items without a product assignment report product ID -1 and cannot be loaded.
                throw new ServerArchipelException(res.getString("msgUniqueResidentialItemNotAssign"));
            }

            // kontrola ci je uz rezervovane miesto vo vkladaci
            SortingCabinetBox scb = pdUniqueResidentialItem.checkForSortingCabinetLocation(session.getWorkstationID(), poLoad.getCustomerID());

            // A location already reserved for this customer at the workstation refuses the scan
            // and names the workstation.
            if (scb != null) {
                throw new ServerArchipelException(res.getString("msgAlreadyALocationReserved") + " " + scb.getWorkstation().getDescription());
            }

            // kontrola ID Kodu ci je vo vkladaci
            SortingCabinetBox sb = pdSortingCabinetBox.getSortingBoxForUriAndWs(poLoad.getId());

            // When the item already sits in a cabinet box, row and position are added to the info.
            // A box on the session's own workstation raises a PWBException carrying that info.
            if (sb != null) {
                poLoad.setRowCode(String.valueOf(sb.getRowNumber()));
                poLoad.setPositionCode(String.valueOf(sb.getPosition()));

                if (sb.getWorkstation().getID() == session.getWorkstationID()) {
                    PWBException ex = new PWBException(res.getString("msgUriScannedOnOtherWs"));
                    ex.setURIScanInfo(poLoad);
                    throw ex;
                }
            }
        }
        checkIfAllInUse(poLoad);

        return poLoad;
    }

    private void checkIfAllInUse(URIScanInfo poLoad) throws ServerArchipelException {
        // Picks the first of three brand-type strings for which the workstation has a serial
        // device of type SRT with that brand. Without such a device no check is made. Otherwise
        // the scan is refused when all boxes for workstation, customer and brand are in use.
        List<String> brandTypes = Arrays.asList("Vega", "Alba", "PNTechnico");
        String brandType = brandTypes.stream()
                .filter(p -> checkBrandType(p) != null)
                .findFirst().orElse(null);

        if (brandType == null) {
            return;
        }
        if (pdSortingCabinetBox.areAllSCBInUse(session.getWorkstationID(), poLoad.getCustomerID(), brandType)) {
            throw new ServerArchipelException(this.res.getString("msgAllInUse"));
        }
    }

    private String checkBrandType(String brandType) {
        if (hasSortingDeviceForBrandType(brandType)) {
            return brandType;
        }
        return null;
    }

    private boolean hasSortingDeviceForBrandType(String brandType) {
        List<ComportConfiguration> comportConfigurations = session.getWorkstation().getComportConfigurations();
        if (comportConfigurations != null && !comportConfigurations.isEmpty() && brandType != null) {
            return comportConfigurations.stream().anyMatch(cc -> cc.getSerialDevice().getDevicetype().equals("SRT") && brandType.equals(cc.getSerialDevice().getBrandtype()));
        }
        return false;
    }

    /**
     * Moves a scanned item into an extra box: the line of the main delivery note is decremented,
     * a new delivery note linked to the main one gets a line for the item, and the line scan
     * and the last residential item scan are updated accordingly.
     *
     * @param uriScanInfo
     * @param batchID
     * @param presort
     * @throws ServerArchipelException
     */
    public void processURIForExtraBox(URIScanInfo uriScanInfo, long batchID, boolean presort) throws ServerArchipelException {
        // The main note is handled first, because its ID is needed to link the new note twice:
        // through the link table and through its ADDITIONALTONOTE_ID column.
        boolean isSimulateInscan = isSimulateInscan();
        ClientDeliveryNote mainCDN = updateCDNLForExtraBox(uriScanInfo, batchID, isSimulateInscan);
        ClientDeliveryNote cdn = createCDNForExtraBox(uriScanInfo, batchID, presort);
        pdClientDeliveryNote.createLinkBetweenMainClientDeliveryNoteAndSecondary(mainCDN.getID(), cdn.getID());
        pdClientDeliveryNote.updateColumn("CLIENTDELIVERYNOTE", "ADDITIONALTONOTE_ID", cdn.getID(), Long.valueOf(mainCDN.getID()));
        ClientDeliveryNoteLine cdnl = createClientDeliveryNoteLineForExtraBox(cdn, uriScanInfo, isSimulateInscan);
        updateCDNLSForExtraBox(uriScanInfo, cdnl, isSimulateInscan);
        updateRISForExtraBox(uriScanInfo, cdn, cdnl);
    }

    private ClientDeliveryNote createCDNForExtraBox(URIScanInfo uriScanInfo, long batchID, boolean presort) throws ServerArchipelException {
        long clientID = uriScanInfo.getClientID();
        Client client = new Client(clientID);
        client.setPresortNumber(pdClient.getPresortNumber(clientID));
        Customer customer = new Customer(uriScanInfo.getCustomerID());
        CustomerResidentialSettings customerResidentialSettings = new CustomerResidentialSettings();
        customerResidentialSettings.setPresortCustomer(presort);
        customer.setCustomerResidentialSettings(customerResidentialSettings);
        client.setCustomer(customer);
        Batch batch = new Batch(batchID);
        // An unsaved note with origin 10 is built from minimal client and customer objects; only
        // the presort number and the presort flag are filled.
        ClientDeliveryNote cdn = createClientDeliveryNote(batch, client, null, null, null, null, 0.0, 0.0, 0, null, null, null, 10, false, false, false, session.getCurrentBusinessUnit(), false);
        // The box number is the highest in the batch plus one within the presort number. It is
        // also returned to the screen through the scan info before the note is inserted.
        cdn.setBoxNumber(pdClientDeliveryNote.getHighestBoxNumberInBatch(batch.getID(), presort ? client.getPresortNumber() : 0) + 1);
        uriScanInfo.setBoxNumber(cdn.getBoxNumber());
        pdClientDeliveryNote.create(cdn);
        return cdn;
    }

    private ClientDeliveryNote updateCDNLForExtraBox(URIScanInfo uriScanInfo, long batchID, boolean isSimulateInscan) throws ServerArchipelException {
        // The main note is the client's note in the batch holding this item; its line for the
        // item's product, size and finishing method is the one reduced.
        ClientDeliveryNote mainCDN = pdClientDeliveryNote.getClientDelNoteForExtraBox(uriScanInfo.getClientID(), batchID, uriScanInfo.getId());
        ClientDeliveryNoteLine mainCDNL = pdClientDeliveryNoteLine.getClientDeliveryNoteLine(mainCDN.getID(), uriScanInfo.getProductID(), uriScanInfo.getSizeID(), uriScanInfo.getFinishingMethodID());

        // A line with all quantities 0 is removed. Otherwise it loses one scanned-out item, and
        // with simulation and a batch origin below 4 also one scanned-in item, neither going below
        // 0.
        if (mainCDNL.getQtyScannedIn() == 0 && mainCDNL.getQtyScannedOut() == 0 && mainCDNL.getQtyCountedIn() == 0 && mainCDNL.getQtyCountedOut() == 0) {
            pdClientDeliveryNoteLine.remove(mainCDNL);
        } else {
            mainCDNL.setQtyScannedOut(mainCDNL.getQtyScannedOut() > 0 ? mainCDNL.getQtyScannedOut() - 1 : 0);
            if (isSimulateInscan) {
                pdBatch.loadInfo(mainCDNL.getClientDeliveryNote().getBatch());
                if (mainCDNL.getClientDeliveryNote().getBatch().getOrigin() < 4) {
                    mainCDNL.setQtyScannedIn(mainCDNL.getQtyScannedIn() > 0 ? mainCDNL.getQtyScannedIn() - 1 : 0);
                }
            }
            pdClientDeliveryNoteLine.store(mainCDNL);
        }
        return mainCDN;
    }

    private void updateCDNLSForExtraBox(URIScanInfo uriScanInfo, ClientDeliveryNoteLine cdnl, boolean isSimulateInscan) throws ServerArchipelException {
        ClientDeliveryNoteLineScan cdnls = pdClientDeliveryNoteLineScan.getClientDeliveryNoteLineScan(uriScanInfo.getId());
        cdnls.setOutscanClientDeliveryNoteLine(cdnl);
        // The line scan's outscan side moves to the extra box line; with simulation and a batch
        // origin below 4 the inscan side moves as well.
        if (isSimulateInscan) {
            pdBatch.loadInfo(cdnl.getClientDeliveryNote().getBatch());
            if (cdnl.getClientDeliveryNote().getBatch().getOrigin() < 4) {
                cdnls.setInscanClientDeliveryNoteLine(cdnl);
            }
        }
        pdClientDeliveryNoteLineScan.store(cdnls);
    }

    private void updateRISForExtraBox(URIScanInfo uriScanInfo, ClientDeliveryNote cdn, ClientDeliveryNoteLine cdnl) throws ServerArchipelException {
        // Only the latest scan record of the item is updated with the new note number and line.
        long lastScanID = pdResidentialItemScan.getLastResidentialItemScanID(uriScanInfo.getId());
        pdResidentialItemScan.updateForExtraBox(lastScanID, cdn.getNoteNumber(), cdnl.getID());
    }

    private ClientDeliveryNoteLine createClientDeliveryNoteLineForExtraBox(ClientDeliveryNote cdn, URIScanInfo uriScanInfo, boolean isSimulateInscan) throws ServerArchipelException {
        ClientDeliveryNoteLine cdnl = new ClientDeliveryNoteLine();
        cdnl.setClientDeliveryNote(cdn);
        cdnl.setOrigin(4);
        cdnl.setProduct(new Product(uriScanInfo.getProductID()));
        cdnl.setSizeDefinition(new SizeDefinition(uriScanInfo.getSizeID()));
        cdnl.setFinishingMethod(new FinishingMethod(uriScanInfo.getFinishingMethodID()));
        cdnl.setQtyScannedOut(1);

        // The new line starts with one scanned-out item and, with simulation and a batch origin
        // below 4, one scanned-in item.
        if (isSimulateInscan) {
            pdBatch.loadInfo(cdnl.getClientDeliveryNote().getBatch());
            if (cdnl.getClientDeliveryNote().getBatch().getOrigin() < 4) {
                cdnl.setQtyScannedIn(1);
            }
        }
        cdnl.setInvoiceBusinessUnit(pdProduct.getInvoiceBusinessUnit(uriScanInfo.getCustomerID(), uriScanInfo.getProductID()));
        cdnl.setID(pdClientDeliveryNoteLine.create(cdnl));
        return cdnl;
    }

    public Integer getBoxNumber(long workstationID, long customerID) throws ServerArchipelException {
        // The box already used for this customer at the workstation, or else the first free box
        // number.
        SortingCabinetBox sortingCabinetBox = pdSortingCabinetBox.getSortingCabinetBox(workstationID, customerID);
        return sortingCabinetBox != null ? sortingCabinetBox.getBoxNumber() : getUnusedBoxNumber(workstationID);
    }

    public Integer getUnusedBoxNumber(long workstationID) throws ServerArchipelException {
        // Assumes the box numbers come sorted ascending and finds the first gap from 1 upward.
        // Example: [1,2,4] gives 3, [2,3] gives 1, [] gives 1, and [1,2,3] gives 4.
        ArrayList<Integer> al = pdSortingCabinetBox.loadAllBoxNumbers(workstationID);
        int x, length = al.size();

        // first gap in the sorted box numbers, starting at 1
        if (length == 0 || al.get(0).intValue() != 1) {
            return 1;
        } else {
            for (x = 0; x < length - 1; x++) {
                if (al.get(x).intValue() + 1 != al.get(x + 1).intValue()) {
                    return al.get(x).intValue() + 1;
                }
            }
            return al.get(length - 1).intValue() + 1;
        }
    }

    public boolean validateDateActiveForDummyClient(long uriID, long batchID, long clientRealID) throws ServerArchipelException {
        boolean ret = false;
        UniqueResidentialItem uri = new UniqueResidentialItem(uriID);
        pdUniqueResidentialItem.loadInfo(uri);

        // False when the item's stored client already is clientRealID. True only when
        // determineClient maps that client to clientRealID for the batch's customer, which must be
        // set.
        if(uri.getClient().getID() == clientRealID)
            return ret;

        Batch batch = new Batch(batchID);
        pdBatch.load(batch);
        Client clientRealDetermined = determineClient(uri.getClient().getID(), batch.getCustomer().getID());
        if(clientRealDetermined.getID() == clientRealID)
            return true;

        return ret;
    }
}
