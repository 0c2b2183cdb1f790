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
import java.time.LocalDate;
import java.time.LocalDateTime;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class PWBProcedures implements IPWBProcedures, MethodObject { // NOSONAR

    private ScanService scanService;
    private ApplicationAccessService applicationAccessService;
    private PwbService pwbService;
    private HelperService helperService;

    /**
     * The session is captured when the instance is created. The instance is therefore tied to the
     * session current at that time.
     */
    private Session session = ServerSessionMgr.getCurrentSession();  // NOSONAR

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

    private boolean pwbScanByRoute = false;
    private int pwbRouteControlCreation;
    private int pwbDelDateDetermination;
    private int batchMaxWashes = 1000;
    private int batchUsage;
    private int inscanHours;
    private int outscanHours;
    boolean hasRESIDENTDELNOTE;
    boolean hasINTERNALCALC;
    private int ssSimulateInscan;
    private ABSResourceBundle res;
    private int settingBatchPickUp;
    private int ssUseFMPerBatch;

    private PDSortingCabinetBox pdSortingCabinetBox;

    private boolean emptyBoxAllowed;

    int ssCHECKONNEWCUSTOMERINBATCH;

    private int ssCDNDELIVERYDATE;

    private AppServerCache appServerCache;

    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    /**
     * Settings are read once per instance from the plant of the session's current business unit.
     * The prototype scope gives each use a fresh read. Some settings are read without a plant
     * argument.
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
		this.res =ABSResourceBundle.getBundle("TSPWB_Res", this.session.getLocale());
	}

    /**
     * Builds, creates and saves a note in the session's current business unit with no product.
     */
    public ClientDeliveryNote createClientDeliveryNote(Batch batch, Client client, String name, Address address, String remark, WeighingCategory weighingCategory, double grossWeight, double tareWeight, int weightDecimals, String weightSequenceNr,
            Timestamp weightTimestamp, RouteStop routeStop, int origin, boolean fromOutscan, boolean outscanInBulk, boolean presort) throws ServerArchipelException {
        return createClientDeliveryNote(batch, client, name, address, remark, weighingCategory, grossWeight, tareWeight, weightDecimals, weightSequenceNr, weightTimestamp, routeStop, origin, fromOutscan, outscanInBulk, presort, this.session.getCurrentBusinessUnit(),
                true);
    }

    public ClientDeliveryNote createClientDeliveryNote(Batch batch, Client client, String name, Address address, String remark, WeighingCategory weighingCategory, double grossWeight, double tareWeight, int weightDecimals, String weightSequenceNr,
            Timestamp weightTimestamp, RouteStop routeStop, int origin, boolean fromOutscan, boolean outscanInBulk, boolean presort, BusinessUnit processBU, boolean create) throws ServerArchipelException {
        // A null product means business units are resolved from the customer's PWB settings.
        return createClientDeliveryNote(batch, client, name, address, remark, weighingCategory, grossWeight, tareWeight, weightDecimals, weightSequenceNr, weightTimestamp, routeStop, origin, fromOutscan, outscanInBulk, presort, processBU, create, null);

    }

    public ClientDeliveryNote createClientDeliveryNote(Batch batch, Client client, String name, Address address, String remark, WeighingCategory weighingCategory, double grossWeight, double tareWeight, int weightDecimals, String weightSequenceNr,
            Timestamp weightTimestamp, RouteStop routeStop, int origin, boolean fromOutscan, boolean outscanInBulk, boolean presort, BusinessUnit processBU, boolean create, Product product) throws ServerArchipelException {
        ClientDeliveryNote cdn = new ClientDeliveryNote();
        cdn.setProcessBU(processBU);
        cdn.setNoteNumber(0L);
		cdn.setBatch(batch);
		cdn.setCustomer(client.getCustomer());
		cdn.setClient(client);
        cdn.setName(name);
        cdn.setStreet(address == null ? null : address.getStreet());
        // With an address present, a missing zip code is stored as an empty string rather than
        // null. Without an address all three fields are null.
        cdn.setZipCode(address == null ? null : address.getZipCode() != null ? address.getZipCode() : "");
        cdn.setCity(address == null ? null : address.getCity());
        cdn.setRemark(remark);
        cdn.setRoomNumber(null);
        if (this.hasINTERNALCALC) {
            BusinessUnit internalProcessingBU = null;
            // When a product is given, the internal and process business units are resolved for
            // that product. Otherwise the customer's PWB product settings are used.
            if (product != null) {
                internalProcessingBU = this.pdCustomerActivities.getInternalBUForProduct(client.getCustomer().getID(), product.getID());
            } else {
                internalProcessingBU = this.pdCustomerActivities.getInternalProcessBUForPWBProduct(client.getCustomer().getID());
            }
            cdn.setInternalProcessingBU(internalProcessingBU);
            // The process business unit is replaced only when none was given or it is the
            // session's current one. A looked-up value of -1 means none is set for the customer,
            // so the passed-in value is kept.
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
        // For private-person and resident clients without a department, extra invoicing info is
        // loaded first, which may fill in the department. Other clients fall back to a department
        // id read by client id.
        if (client.getDepartmentByTypeOfClient() == null && (client instanceof ClientPrivatePerson || client instanceof ClientResident)) {
            this.pdClient.loadClientExtraInfoForInvoicing(client);
            department = client.getDepartmentByTypeOfClient();
        } else {
            department = cdn.getClient().getDepartmentByTypeOfClient() != null ? cdn.getClient().getDepartmentByTypeOfClient() : new Department(this.pdClient.getClientDepartmentID(cdn.getClient().getID()));
        }

		// -1 stands for "no department" in the lookup of an earlier note in the batch.
		long departmentID = department != null ? department.getID() : -1;
        // A failure while looking up or loading an earlier note is only logged. idOld may then
        // hold an id whose details were not copied, and creation carries on with whatever fields
        // were already set.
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
        boolean isSMG = CustomerCode.SMG.getCode().equalsIgnoreCase(PWBProcedures.this.getCompanyShortName());
        // For SMG, reuse applies only to an outscan of a presort batch for a client with a presort
        // number above 0. The module RESIDENTDELNOTE must be active, and the delivery date taken
        // from the earlier note must be after today. If no earlier note was found, that date is
        // still unset when compared here.
        boolean reuseForSMG = isSMG && this.hasRESIDENTDELNOTE && fromOutscan && batch.isPresortBatch() && client.getPresortNumber() > 0 && ABSDateUtils.compareSQLDates(cdn.getDeliveryDate(), Date.valueOf(LocalDate.now())) > 0;
        // Determine delivery date and route unless an existing CDN of the batch can be reused
        if ((isSMG && !reuseForSMG) || idOld == -1 || (idOld != -1 && settingBatchPickUp == 1)) {
            // Use the Pack Delivery Basics settings
            if (this.pwbScanByRoute && this.pwbDelDateDetermination != 0) {
                computeRouteInfoUsingPackDeliveryBasics(batch, client, fromOutscan, cdn); // NOSONAR
            } else {
                if (fromOutscan) {
                    cdn.setDeliveryDate(getNextDeliveryDateAtOutscan(client.getCustomer(), batch, department)); // NOSONAR
                } else {
                    cdn.setDeliveryDate(getNextDeliveryDateAtInscan(client.getCustomer(), batch, routeStop == null ? null : routeStop.getReturnRoute(), client, department)); // NOSONAR
                }
                cdn.setDeliveryPoint(client.getDeliveryPointByTypeOfClient());
                Main.getBean(ClientDeliveryNoteProcessing.class).updateDeliveryDateAndRouteInfoOnCDN(cdn, cdn.getDeliveryDate(), null, true, false);
            }
        }

		// The original delivery date is captured only after both the reuse branch and the
		// recompute branch have run. That way it matches the date the note is created with.
		cdn.setOriginalDeliveryDate(cdn.getDeliveryDate());
        cdn.setOrigin(origin);
        cdn.setStartInscan(null);
        cdn.setStartOutscan(fromOutscan ? Timestamp.valueOf(LocalDateTime.now()) : null);
        cdn.setCreationDate(Timestamp.valueOf(LocalDateTime.now()));
        cdn.setCreationUserID(this.session.getSysUserProfile().getID());
		cdn.setClosingDate(null);
		cdn.setClosingUserID(null);

        // Box numbers are handed out only for outscans not done in bulk, or for origin 4 created
        // outside outscan. Example: with a highest box of 12 for presort number 3, the new note
        // gets box 13. Every other note gets box 0.
        if ((origin != 4 && !fromOutscan) || outscanInBulk) {
            cdn.setBoxNumber(0);
        } else {
            // For presort notes the box count is kept per presort number. Otherwise 0 is passed
            // and the count covers the whole batch.
            cdn.setBoxNumber(this.pdClientDeliveryNote.getHighestBoxNumberInBatch(batch.getID(), presort ? client.getPresortNumber() : 0) + 1);
        }

        cdn.setWeighingCategory(weighingCategory);
        cdn.setGrossWeight(grossWeight);
        cdn.setTareWeight(tareWeight);
        cdn.setWeightDecimals(weightDecimals);
        cdn.setWeightSequenceNumber(weightSequenceNr);
        cdn.setWeighingTimestamp(weightTimestamp);

        if (weighingCategory != null) {
            cdn.setInvoiceBU(this.pwbService.getInvoiceBusinessUnit(weighingCategory));
        } else {
            cdn.setInvoiceBU(null);
        }

        // select sequence number as max + 1
        cdn.setSequenceNumber(this.pdClientDeliveryNote.getHighestSequenceNumberInBatch(batch.getID()) + 1);
        // The presort number is stored only for presort customers with RESIDENTDELNOTE active.
        if (this.hasRESIDENTDELNOTE && client.getCustomer().getCustomerResidentialSettings().isPresortCustomer()) {
            cdn.setPresortNumber(client.getPresortNumber());
        } else {
            cdn.setPresortNumber(null);
        }
        cdn.setPackingNote(null);
        // When create is false the note is built and returned without being saved. In that case no
        // presort batch is created either.
        if (create) {
            boolean saved = false;
            // Creation retries until the insert succeeds. A clash on the sequence-number key
            // (XAK2CLIENTDELIVERYNOTE) or on the box-number check (CHECK_BOXNR_AFTER_CREATE_CDN)
            // means another note took the same max + 1 value in between. Each clash re-reads the
            // current highest value and tries again. Any other database error is rethrown, so the
            // loop ends only on success or on a different failure.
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
            // Origin 7 never creates the presort batch row. For other origins it is created only
            // after the note itself is saved.
            if (cdn.getPresortNumber() != null && origin != 7) {
                createPresortBatchIfNotExists(batch.getID(), cdn.getPresortNumber(), cdn.getDeliveryDate());
            }
        }


        return cdn;
    }

    /**
     * Resolves the department, distribution point and delivery point ids, with -1 for each one not
     * found. It then uses the overload that takes ids. A null client leaves the note unchanged.
     */
    public void computeRouteInfoUsingPackDeliveryBasics(Batch batch, Client client, boolean fromOutscan, ClientDeliveryNote cdn) throws ServerArchipelException {
        if (client == null)
            return;
        long departmentID = -1, distributionPointID = -1, deliveryPointID = -1;
        // This is always true for a non-null Client, so ids come from the client's distribution
        // point and delivery point lookups. The else branch is never reached.
        if (client instanceof Client) {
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
}
