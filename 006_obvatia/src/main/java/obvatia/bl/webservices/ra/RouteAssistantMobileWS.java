/*
 * Serves the Route Assistant mobile app. downloadAllData builds one MobileDeviceDataDTO of routes,
 * stops, invoices and reference data. uploadRouteData sorts the device's transactions by type code
 * and hands each group to a processor in a fixed order. Within a download, exportAllRoutesData
 * must run first, because it fills routeControlList, minRouteDate, allStopsForAllRoutes and
 * currentRouteControl_Id, which the later sections read. Per-route counters are reset for each
 * route and raised while stops and invoice lines are exported, and the integrity checks read them
 * to drop routes. Most helpers log and swallow errors, while the entry points wrap failures in
 * ServerArchipelException.
 */
package obvatia.bl.webservices.ra;

import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.RouteControlRADownload;
import obvatia.bl.billing.Stop;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.applicationaccess.PDRouteAssistantSyncRequest;
import obvatia.dal.billing.PDRouteControlContainer;
import obvatia.dal.billing.PDRouteControlExtraInfo;
import obvatia.dal.billing.PDRouteControlRADownload;
import obvatia.dal.customer.PDSeason;
import obvatia.dal.delivery.PDMatCarryUnit;
import obvatia.dal.delivery.PDMatCarryUnitContents;
import obvatia.dal.garment.PDGarmentSalesHistory;
import obvatia.dto.ra.RouteDTO;
import obvatia.dto.ra.TransactionDTO;
import obvatia.server.ServerVersionCheckMgr;
import obvatia.util.ABSDateUtils;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.Version;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.Employee;
import obvatia.dto.ra.ContactDTO;
import obvatia.dto.ra.ContactFollowUpNoteDTO;
import obvatia.dto.ra.CustomerDTO;
import obvatia.dto.ra.CustomerProductDTO;
import obvatia.dto.ra.DistributionPointDTO;
import obvatia.dto.ra.MobileDeviceDataDTO;
import obvatia.dto.ra.ProductDTO;
import obvatia.dto.ra.ReliefDriverDTO;
import obvatia.dto.ra.UniqueIdConfigurationDTO;
import obvatia.exceptions.ResourceBusyException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.WebServicesException;
import obvatia.proxy.MobileAppCode;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.ABSMobileUtils;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.stream.Collectors;
import obvatia.bl.customer.GainLostReason;
import obvatia.bl.garment.ReasonCode;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dto.ra.DeliveryDateDTO;
import obvatia.dto.ra.IntegrityDTO;
import obvatia.dto.ra.ReasonCodeDTO;
import obvatia.dto.ra.SafetyDTO;
import obvatia.dto.ra.StopDTO;
import java.util.Iterator;
import java.util.ListIterator;
import obvatia.bl.billing.ARAgingControlDTO;
import obvatia.bl.billing.ARTransaction;
import obvatia.bl.billing.DeliverySignature;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.delivery.RouteStop;
import obvatia.dto.ra.InvoiceDTO;
import obvatia.dto.ra.InvoiceLineTypeDTO;
import obvatia.dto.ra.StopDataDTO;
import obvatia.util.SelectionCriteria;
import java.time.LocalDate;
import obvatia.bl.billing.SafetyCheckPerTruck;
import obvatia.dto.billing.DTOSpecialChargeCodeForInvoiceLine;
import obvatia.dto.billing.DTOWearerInventoryForInvoiceLine;
import obvatia.dto.ra.InvoiceLineDTO;
import java.util.Collections;
import java.util.Map;
import obvatia.bl.billing.CustomerSpecialCharge;
import obvatia.bl.billing.InvoiceLineExtraInfo;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.InvoiceLineVarious;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.dto.billing.DTOSuppressStateTaxForTaxGroup;
import obvatia.util.ABSNumberUtils;
import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObjectDesc;
import obvatia.bl.ABSModules;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.RouteTransaction;
import obvatia.dto.DTORouteSystemUserManager;
import java.util.HashMap;
import java.util.Optional;
import obvatia.bl.billing.RALogFile;
import obvatia.bl.billing.RouteTransactionType;
import obvatia.bl.delivery.DeliveryOrPickUp;
import obvatia.bl.delivery.Truck;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.Session;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;
import obvatia.bl.billing.SafetyCheckHistory;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.ContactPersonFunction;
import obvatia.bl.customer.CustomerLink;
import java.util.Base64;
import obvatia.bl.applicationaccess.Contact;
import obvatia.bl.applicationaccess.ContactFollowUpNote;
import obvatia.bl.applicationaccess.ContactResolution;
import obvatia.bl.plant.BusinessUnit;
import java.sql.Time;
import obvatia.bl.applicationaccess.ContactCategory;
import obvatia.bl.applicationaccess.ContactCause;
import obvatia.bl.customer.PredefinedContactNotes;
import obvatia.bl.delivery.ContainerType;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerInventory;
import obvatia.dto.ra.ContactCategoryDTO;
import obvatia.dto.ra.ContactCauseDTO;
import obvatia.dto.ra.ContactPersonFunctionDTO;
import obvatia.dto.ra.ContactPhraseDTO;
import obvatia.dto.ra.ContactResolutionDTO;
import obvatia.dto.ra.ContainerDTO;
import obvatia.dto.ra.ContainerTypeDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.bl.billing.RouteOrderTransactionProcessing;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.containerbilling.ContainerBillPerCustomerProcessing;
import obvatia.bl.delivery.Container;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteContainer;
import obvatia.bl.garment.Flag;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFlag;
import obvatia.dto.DTOCode;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import obvatia.bl.garment.Locker;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerFunction;
import obvatia.bl.scan.ScanService;
import obvatia.dto.ra.DeliveryNoteDTO;
import obvatia.dto.ra.RouteDownloadedDTO;
import obvatia.util.ABSStringUtils;
import obvatia.bl.delivery.ContainerScan;
import obvatia.bl.garment.Stay;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.util.ABSCalendar;
import obvatia.util.InternalImage;
import java.text.MessageFormat;
import java.util.Calendar;
import obvatia.bl.billing.StopGPSData;
import obvatia.bl.customer.DeliveryPointImage;
import obvatia.bl.garment.MobileDevice;
import obvatia.dto.DTOFirebaseToken;
import obvatia.dto.ra.ContactDataSyncRequest;
import obvatia.dto.ra.ContactDataSyncResponse;
import obvatia.dto.ra.DeliveryPointImageDTO;
import obvatia.dto.ra.DeliveryPointImagesSynchronizeRequest;
import obvatia.dto.ra.DeliveryPointImagesSynchronizeResponse;
import obvatia.dto.ra.LoadMCUAsExtraUnitResponse;
import obvatia.dto.ra.LoadMatCarryUnitAsExtraUnitRequest;
import obvatia.dto.ra.MatCarryUnitDTO;
import obvatia.util.ABSGPSUtils;

/**
 * The prototype scope gives each lookup a new instance. This matters because a call keeps its
 * device, plant, routes and counters in instance fields, and allStopsForAllRoutes is only ever
 * appended to. None of the following is declared in this class, so they are inherited: the pd*
 * data access objects used below without a field here, the module flags, plant, emp, mobileDevice,
 * session, raLog and the write* logging helpers.
 */
@Service
@Scope("prototype")
public class RouteAssistantMobileWS extends RouteAssistantMobileBasicWS {
	
	/**
	 * the following persistence objects
	 */
	private PDMatCarryUnit pdMatCarryUnit;
	private PDMatCarryUnitContents pdMatCarryUnitContents;
	private PDRouteControlContainer pdRouteControlContainer;
	private PDRouteControlExtraInfo pdRouteControlExtraInfo;
	private PDRouteAssistantSyncRequest pdRouteAssistantSyncRequest;
	private PDRouteControlRADownload pdRouteControlRADownload;

	/**
	 * the following managers
	 */
	private ServerVersionCheckMgr serverVersionCheckMgr;
	/**
	 * Used only by emailInvoices, to derive a dummy session from the current session for the
	 * background email thread.
	 */
	private ServerSessionMgr serverSessionMgr;
	private PDSeason pdSeason;
	private PDGarmentSalesHistory pdGarmentSalesHistory;

	/**
	 * Invoices found for the stops of the route being exported. exportAllRoutesData resets it to 0
	 * for each route and exportAllStopsPerRoute adds each stop's invoice count. If it stays 0, the
	 * route fails ERR_INTEGRITY_INVOICES when data integrity checks are on.
	 */
	private int numberOfInvoicesPerRoute;
	/**
	 * Becomes true once any stop of the current route gets a status other than 3. If it stays
	 * false, every stop had no invoices, and the route fails the invoice integrity check.
	 */
	private boolean isAtLeastOneStopDifferentFromStatusNoInvoice;
	/**
	 * Number of rent lines (line type 1, type of merchandise 2) that
	 * exportAllInvoiceLinesPerInvoice met on the current route. A route with at least one such
	 * line, and that passes both other checks, is added to rentLinesForGarmentRoutes.
	 */
	private int countRentLinesForGarmentPerRoute;
	/**
	 * Routes that passed the soil and invoice checks and carry garment rent lines. downloadAllData
	 * removes all of them from the download when isGarmentIntegrityCheckFailed finds no wearers,
	 * no wearer inventories or no lockers.
	 */
	private List<RouteDTO> rentLinesForGarmentRoutes;
	/**
	 * Invoice product lines of the current route whose plpc has soil count method 1. If this is
	 * above 0 while countSoilTiketLinePerRoute is 0, the route fails ERR_INTEGRITY_SOIL_TICKETS.
	 */
	private int countSoilCountMethodManual;
	/**
	 * Soil ticket lines exported for all stops of the current route, added per stop in
	 * exportAllStopsPerRoute.
	 */
	private int countSoilTiketLinePerRoute;
	/**
	 * Departed stops of the current route that have no reason code; set to 0 before
	 * determineSettledAndUndeliveredStops runs for each route.
	 */
	private int settledStops;
	/**
	 * Departed stops of the current route that carry a reason code; set to 0 together with
	 * settledStops.
	 */
	private int undeliveredStops;
	/**
	 * Route controls loaded for the employee and plant, including routes later dropped by the
	 * integrity checks. downloadAllData reuses the list for customers, contacts, containers, plpc,
	 * garment IDs and truck stock.
	 */
	private List<RouteControl> routeControlList;
	/**
	 * Start-of-download records created by stampStartDownloadTime, one per route control.
	 * exportAllRoutesData recreates the list, and stampEndDownloadTime later sets the end time on
	 * every entry, including routes dropped by integrity checks.
	 */
	private List<RouteControlRADownload> routeControlRADownloadList;
	/**
	 * Every stop of every exported route, appended route by route, including stops of routes that
	 * are later dropped. The delivery section uses it to create soil counts and to export delivery
	 * and pick-up information.
	 */
	private List<Stop> allStopsForAllRoutes = new ArrayList<Stop>();
	/**
	 * Decreased garment transactions of the current upload that have a type 703 invoice line
	 * transaction for the same stop and wearer inventory.
	 * checkInvLineLossAdjustForDecreasedGarmentTransactions rebuilds it, and hasInvLineLossAdjust
	 * reads it to approve such garment transactions at once.
	 */
	private List<TransactionDTO> invLineLossAdjustDecreasedGarmentTransList = new ArrayList<TransactionDTO>();
	/**
	 * Earliest driving date among the exported routes. It starts at the ABS max date, so the first
	 * route always lowers it. It is then passed as the reference date to the customer, department,
	 * plpc, wearer and garment queries.
	 */
	protected Date minRouteDate = ABSDateUtils.getABSMaxDate();
	/**
	 * Route control ID of the route being exported. After the route loop it holds the last route's
	 * ID, which the contact sync records, delivery point images, wearers and unique item service
	 * queries then use.
	 */
	private long currentRouteControl_Id;

    /**
     * Builds the complete download for one device. It validates the request, locks and updates the
     * device record, and refuses incompatible app versions. It then exports configuration, then
     * routes (which fill the shared fields), then customers, reference and contact data, garments,
     * delivery, contracts and the optional module sections. routeControlIDsParam is an output
     * list: each exported route ID is appended, so the caller holds them even if a later step
     * throws. Known business failures return the DTO with an error code. Other exceptions are
     * logged and rethrown wrapped, and the RA log is closed in every case.
     */
    public MobileDeviceDataDTO downloadAllData(String appVersion, String operationName, String mobileUser, String plantCode, String mobileDeviceCode, List<Long> routeControlIDsParam) throws ServerArchipelException {
        MobileDeviceDataDTO mobileDeviceDataResponse = new MobileDeviceDataDTO();
        // Stays -1 only until validation passes. Later checks compare either this local value or a
        // fresh getRAVersion() against thresholds such as 400, 800 and 1310.
        double raVersion = -1;
        List<Long> customerIDList = null;
        List<ContactFollowUpNoteDTO> followUpNotesDTO = null;
        List<Long> customerIDsWithoutMaxWearersReached = null;
        try {
            this.mobileDeviceCode = mobileDeviceCode;
            validateRequest(plantCode, mobileDeviceCode, mobileUser, operationName);
            this.versionPDA = appVersion;
            raVersion = getRAVersion();
            try {
                // updateMobileDevice locks the device record. If the record is busy, the download
                // stops before any route data is read and returns ERR_MOBILE_DEVICE_RECORD_LOCKED
                // instead of throwing.
                updateMobileDevice(versionPDA);
            } catch (ResourceBusyException e) {
                mobileDeviceDataResponse.setErrorCode("ERR_MOBILE_DEVICE_RECORD_LOCKED");
                return mobileDeviceDataResponse;
            }
            // Older app versions are refused with error 998. The outer catch skips its own error
            // log for a WebServicesException, so only the message written here is logged before
            // the wrapped exception is thrown.
            if (Version.isAndroidAppVersionCompatible(obvatia.proxy.MobileAppCode.RA, this.versionPDA) == false) {
                this.writeMessage("Route Assistant Android application version: " + this.versionPDA + " too old and is not compatible with this ABSSolute version!");
                throw new WebServicesException("998");
            }
            //plant info
            if (plant != null && plant.getAddress() != null) {
                mobileDeviceDataResponse.setPlantName(plant.getName());
                mobileDeviceDataResponse.setPlantAddress(plant.getAddress().getStreet());
                mobileDeviceDataResponse.setPlantCity(plant.getAddress().getCity());
                mobileDeviceDataResponse.setPlantState(plant.getAddress().getState());
            }
            //mobile device ID info
            mobileDeviceDataResponse.setMobileDeviceID(mobileDevice.getID());
            mobileDeviceDataResponse.setAbssoluteVersion(serverVersionCheckMgr.getServerVersion(true, false));
            // The system user ID is looked up by matching the mobile user name against
            // SYSTEMUSER.USERNAME.
            mobileDeviceDataResponse.setSystemUserID(HelperService.getIDByCode("SYSTEMUSER", "USERNAME", "SYSTEMUSER_ID", mobileUser));
            //configuration info for mobile user
            this.writeMessage("");
            this.writeMessage("START downloadAllRouteData for user " + mobileUser + " from plant " + plantCode + " mobile device " + mobileDeviceCode);
            this.writeMessage("RA version: " + versionPDA);
            this.writeMessage("Start loading configs", 2);

            // Each helper bean takes the plant and the shared RA log, so its messages go to the
            // same log file as this download.
            RAMobileExportConfiguration raConfig = Main.getBean(RAMobileExportConfiguration.class);
            raConfig.initLogFilePlantAndSettings(getPlant(), getRaLog());
            mobileDeviceDataResponse.setConfigurationList(raConfig.exportConfigurationInfoForMobileUser(raVersion, mobileDevice.getID()));
            // Unique ID configurations for pack type 3 are always sent. Those for pack type 1 are
            // appended to the same list only when mat transport is active.
            mobileDeviceDataResponse.setUniqueIdConfigList(pdUniqueIdConfiguration.getConfigurationsForPlantAndPackType(3));
            if (hasMatTransport()) {
                List<UniqueIdConfigurationDTO> uniqueIdConfigForProduct = pdUniqueIdConfiguration.getConfigurationsForPlantAndPackType(1);
                mobileDeviceDataResponse.getUniqueIdConfigList().addAll(uniqueIdConfigForProduct);
            }
            this.writeMessage("End loading configs", 2);

            List<RouteDTO> routeControlDTOList;
            this.writeMessage("Start loading routes, stops, invoices", 2);
            // Route and Route details. Stops, invoices...

            try {
                // From here on, log lines carry the route control ID that setLogRouteControlID
                // sets for each route.
                getRaLog().setLoggingRouteControlId(true);
                // When there are no routes, or every route failed the integrity checks,
                // exportAllRoutesData throws ERR_ROUTE_002. It is returned here as the response
                // error code instead of an exception.
                routeControlDTOList = this.exportAllRoutesData(mobileDeviceDataResponse);
                mobileDeviceDataResponse.setRouteList(routeControlDTOList);
                for (RouteDTO r : routeControlDTOList) {
                    // The original route control IDs go into the caller's list. The RA error flag
                    // of these routes is reset at the end of a successful download.
                    routeControlIDsParam.add(r.getOriginalRouteID());
                }
            } catch (WebServicesException wex) {
                mobileDeviceDataResponse.setErrorCode(wex.getErrorCode());
                return mobileDeviceDataResponse;
            }
            this.writeMessage("End loading routes", 2);

            // From app version 800 the customers come from the off-cycle export, and their IDs are
            // de-duplicated. Older versions take the customers of the route controls directly. In
            // both cases customerIDList stays null when no customer is found, and the later
            // queries receive that null.
            if (getRAVersion() >= 800.0) {
                this.writeMessage("Start loading customers ", 2);
                RAMobileOffCycle raMobileOffCycle = Main.getBean(RAMobileOffCycle.class);
                raMobileOffCycle.initLogFilePlantAndSettings(getPlant(), getRaLog());
                raMobileOffCycle.versionPDA = this.versionPDA;
                List<CustomerDTO> customerList = raMobileOffCycle.exportAllCustomers(routeControlDTOList, mobileDevice, minRouteDate);
                mobileDeviceDataResponse.setCustomersList(customerList);
                if (customerList != null && !customerList.isEmpty()) {
                    customerIDList = customerList.stream().map(CustomerDTO::getId).distinct().collect(Collectors.toList());
                }
                this.writeMessage("End loading customers", 2);
            } else {
                List<Customer> custFromAllRoutesToDownload = pdRouteControl.getAllCustomerForRC(routeControlList);
                if (custFromAllRoutesToDownload != null && !custFromAllRoutesToDownload.isEmpty()) {
                    customerIDList = custFromAllRoutesToDownload.stream().map(PersistentObject::getID).collect(Collectors.toList());
                }
            }

            //reason codes
            this.writeMessage("Start loading reason codes", 2);
            mobileDeviceDataResponse.setReasonCodesList(this.exportAllReasonCodesData());
            this.writeMessage("End loading reason codes", 2);
            //seasons
            this.writeMessage("Start loading season ", 6);

            // One ISO week number per route, taken from the driving date after converting it back
            // from the device's long format. The same list feeds the active seasons and the
            // consumption point products.
            List<Integer> weekNumberList = new ArrayList<>();
            for (RouteDTO routeDTO : routeControlDTOList) {
                weekNumberList.add(ABSDateUtils.getWeekNumber(ABSMobileUtils.fromLongToDateForMobile(routeDTO.getDrivingDate(), MobileAppCode.RA, getRAVersion())));
            }

            mobileDeviceDataResponse.setSeasonList(pdSeason.getActiveSeasonsforRA(weekNumberList));
            this.writeMessage("End loading season", 6);

            // Statements
            this.writeMessage("Start loading Statements", 2);
            // Statements and open invoices are limited to the downloaded customers and shaped by
            // the app version.
            mobileDeviceDataResponse.setStatementList(pdStatement.getStatemens(customerIDList, raVersion));
            this.writeMessage("End loading Statements", 2);

            // Opened invoices
            this.writeMessage("Start loading OpenedInvoices", 2);
            mobileDeviceDataResponse.setOpenInvoiceList(pdARTransaction.getOpenedInvoices(customerIDList, raVersion));
            this.writeMessage("End loading OpenedInvoices", 2);

            // Container types and containers are sent only when container recording is on under
            // the KNT module, or when mat transport is active.
            if ((hasKNTModuleActive && containerRecordingActive) || hasMatTransport()) {
                // containers and containers types
                this.writeMessage("Start loading container types", 2);
                mobileDeviceDataResponse.setContainerTypeList(this.exportAllContainerTypesData());
                mobileDeviceDataResponse.setContainerList(this.exportAllContainerData());
                this.writeMessage("End loading container types", 2);
            }

            //contact
            this.writeMessage("Start loading Contact Categories, Causes, Resolutions and Phrases", 2);
            //contact resolutions
            mobileDeviceDataResponse.setContactResolutionsList(exportAllContactResolutionsData());
            //contact categories
            mobileDeviceDataResponse.setContactCategoriesList(exportAllContactCategoriesData());
            //contact causes
            mobileDeviceDataResponse.setContactCausesList(exportAllContactCausesData());
            //contact phrases
            mobileDeviceDataResponse.setContactPhrasesList(exportAllContactPhrasesData(plant));
            this.writeMessage("End loading Contact Categories, Causes, Resolutions and Phrases", 2);

            this.writeMessage("Start loading Contact Person Functions", 2);
            //contact person functions
            mobileDeviceDataResponse.setContactPersonFunctionsList(exportAllContactPersonFunctionsData());
            this.writeMessage("End loading Contact Person Functions", 2);

            this.writeMessage("Start loading Contacts and Contact Persons", 2);
            // contact person
            mobileDeviceDataResponse.setContactPersonList(pdContactPerson.getContactPersonsForRA(customerIDList));
            // contacts
            SysUserProfile mobileSysUser = pdSysUserProfile.getSysUserProfileByUsername(mobileUser);
            // Contacts are filtered by the mobile user's system user ID, or by -1 when the user
            // name has no profile, and by all route control IDs of the download.
            List<ContactDTO> contactDTOList = pdContact.getContactsForRA(customerIDList, (mobileSysUser != null ? mobileSysUser.getID() : -1L), raVersion, routeControlList.stream().map(x -> x.getID()).collect(Collectors.toList()));
            mobileDeviceDataResponse.setContactList(contactDTOList);
            // contacts closed
            List<Long> closedContactsIDsList = pdContact.getClosedContactsIDs(2, customerIDList);
            mobileDeviceDataResponse.setClosedContactsIDsList(closedContactsIDsList);

            // With the contact sync module, each downloaded contact and each of its follow-up
            // notes gets a sync record. All of them are tied to currentRouteControl_Id (the last
            // exported route) and to this device.
            if (contactDTOList != null && hasRouteAssistantContactSyncModule) {
                pdContactRASync.addNewContactsRASync(contactDTOList, currentRouteControl_Id, mobileDevice.getID());
                followUpNotesDTO = contactDTOList.stream()
                        .flatMap(contact -> contact.getFollowUpNotesList().stream())
                        .collect(Collectors.toList());
                pdContactFollowUpNoteRASync.addNewContactFollowUpNotesRASync(followUpNotesDTO, currentRouteControl_Id, mobileDevice.getID());
            }
            this.writeMessage("End loading Contacts and Contact Persons", 2);

            //consumption point per customer
            this.writeMessage("Start loading Consumption Points per Customer", 2);
            // The distribution point list is set only when it is not empty, so an empty result
            // leaves the response field unset.
            List<DistributionPointDTO> distributionPointList = exportAllDistributionPointData(customerIDList);
            if (distributionPointList != null && !distributionPointList.isEmpty()) {
                mobileDeviceDataResponse.setDistributionPointList(distributionPointList);
            }
            this.writeMessage("End loading Consumption Points per Customer", 2);

            // Delivery Point per Customer
            this.writeMessage("Start loading Delivery Points per Customer", 2);
            mobileDeviceDataResponse.setDeliveryPointList(pdDeliveryPoint.getAllDeliveryPointsForRA(customerIDList));
            // Images are loaded only for currentRouteControl_Id, which after the route export is
            // the last route of routeControlList.
            mobileDeviceDataResponse.setDeliveryPointImageList(pdDeliveryPointImage.getAllDeliveryPointsImagesForRA(this.currentRouteControl_Id));
            this.writeMessage("End loading Delivery Points per Customer", 2);
            // garments
            this.writeMessage("Start loading garment part", 2);
            mobileDeviceDataResponse.setTransTypeReasonList(pdRouteTransactionTypeReasonCode.getAllTransTypeReasonCodesForRA());
            mobileDeviceDataResponse.setDepartmentList(pdDepartment.getAllDepartmentsForRA(customerIDList, minRouteDate));
            mobileDeviceDataResponse.setFinishingMethodList(pdFinishingMethod.getAllFinishingMethodsForRA());
            // Customer PLPC
            raMobileContractManagement = Main.getBean(RAMobileContractManagement.class);
            raMobileContractManagement.initLogFilePlantAndSettings(getPlant(), getRaLog());
            raMobileContractManagement.versionPDA = this.versionPDA;
            this.writeMessage("Start loading Customer PLPC Part", 2);
            // Comma-joined route control IDs, such as "10,11,12", which the plpc and consumption
            // point queries take as a single string.
            String routeControlIDs = routeControlList.stream().map(x -> String.valueOf(x.getID())).collect(Collectors.joining(","));
            mobileDeviceDataResponse.setCustomerProductList(raMobileContractManagement.getAllCustomerPlpcForRA(routeControlIDs, plant, minRouteDate, mobileDevice));
            this.writeMessage("End loading Customer PLPC Part", 2);

            mobileDeviceDataResponse.setEmblemTemplateList(pdEmblemTemplate.getAllEmblemTemplatesForRA(customerIDList));
            // for garments consumption point
            List<Long> plpcIDs = mobileDeviceDataResponse.getCustomerProductList().parallelStream().map(CustomerProductDTO::getPlpc_id).collect(Collectors.toList());
            mobileDeviceDataResponse.setConsumpPointProdList(pdDistributionPoint.getAllConsumptionPointProductsForRA(routeControlIDs, minRouteDate, mobileDevice, weekNumberList));

            if (hasRouteAssitantContractModule()) {
                mobileDeviceDataResponse.getConsumpPointProdList().removeIf(cpp -> !plpcIDs.contains(cpp.getCustomerProduct_id()));
            }

            if (garmentOrdering) {
                // The garment ordering bean shares this download's plant, log and app version.
                RAMobileGarmentOrdering raGarmentOrdering = Main.getBean(RAMobileGarmentOrdering.class);
                raGarmentOrdering.initLogFilePlantAndSettings(getPlant(), getRaLog());
                raGarmentOrdering.versionPDA = this.versionPDA;
                mobileDeviceDataResponse.setWearerFunctionList(pdWearerFunction.getAllWearerFunctionsForRA(customerIDList));
                mobileDeviceDataResponse.setLockerList(pdLocker.getAllLockersForRA(customerIDList));
                mobileDeviceDataResponse.setStandardInventoryList(pdStandardInventory.getAllStandardInventoryForRA(customerIDList));
                // avoid downloading when Max. Permitted Number of Wearers is reached
                customerIDsWithoutMaxWearersReached = raGarmentOrdering.getCustomerListWithMaxPermittedNumberOfWearers(customerIDList, minRouteDate);
                this.writeMessage("Start loading setWearersList", 2);
                mobileDeviceDataResponse.setWearersList(raGarmentOrdering.exportWearersAndWearerInvForRA(customerIDsWithoutMaxWearersReached, minRouteDate, this.currentRouteControl_Id, raVersion));
                this.writeMessage("End loading setWearersList", 2);
                mobileDeviceDataResponse.setInactiveWearerList(raGarmentOrdering.exportInactiveWearersForRA(customerIDsWithoutMaxWearersReached, minRouteDate));
                mobileDeviceDataResponse.setGarmentIDList(raGarmentOrdering.fillGarmentIdDTOBasedOnRAVersion(routeControlList, minRouteDate));
                mobileDeviceDataResponse.setFlagList(pdFlag.getAllFlagsForRA());
                // routeControlDTOList is the same list object the response holds, so removing the
                // garment routes also removes them from the response. If no route is left, the
                // download ends with ERR_ROUTE_002.
                if (isDataIntegrityChecks && isGarmentIntegrityCheckFailed(mobileDeviceDataResponse)) {
                    routeControlDTOList.removeAll(rentLinesForGarmentRoutes);
                    handleIntegrityFail(mobileDeviceDataResponse, "ERR_INTEGRITY_GARMENTS", rentLinesForGarmentRoutes);
                    if (ABSCollectionsUtils.isEmpty(routeControlDTOList)) {
                        this.writeMessage("No new information to download to PDA with code " + (mobileDevice != null ? mobileDevice.getCode() : -1) + " for employee number " + emp.getEmployeeNumber());
                        mobileDeviceDataResponse.setErrorCode("ERR_ROUTE_002");
                        return mobileDeviceDataResponse;
                    }
                }
            }
            this.writeMessage("End loading garment part", 2);

            // Soil counts are created for every stop of every route, including stops of dropped
            // routes. Delivery and pick-up information is then exported for those stop IDs.
            if (hasWISBasisModule()) {
                this.writeMessage("Start loading delivery part", 6);
                RAMobileDelivery raDeliv = Main.getBean(RAMobileDelivery.class);
                raDeliv.initLogFilePlantAndSettings(getPlant(), getRaLog());
                raDeliv.versionPDA = this.versionPDA;
                raDeliv.createSoilCount(allStopsForAllRoutes);
                List<Long> stopIDsForAllRoutes = allStopsForAllRoutes.stream().map(PersistentObject::getID).collect(Collectors.toList());
                mobileDeviceDataResponse.setDeliveryPickUpList(raDeliv.exportDelPickUpInfo(stopIDsForAllRoutes));
                this.writeMessage("End loading delivery part", 6);
            }

            // Each relief driver employee of the plant is converted through
            // ReliefDriverDTO.ReliefDriverMapper.
            if (hasReliefDriver) {
                this.writeMessage("Start loading relief drivers", 6);
                List<Employee> employees = pdEmployee.getAllReliefDriversForExportToPDA(plant);
                List<ReliefDriverDTO> reliefDrivers = new ArrayList<>();
                employees.forEach(e -> {
                    reliefDrivers.add(ReliefDriverDTO.ReliefDriverMapper.convert(e));
                });
                mobileDeviceDataResponse.setReliefDriversList(reliefDrivers);
                this.writeMessage("End loading relief drivers", 6);
            }

            this.writeMessage("Start loading statuses", 6);
            mobileDeviceDataResponse.setStatusList(pdStatus.retrieveStatusListForRA(plant));
            this.writeMessage("End loading statuses", 6);

            //*******ContractManagementPart*********
            this.writeMessage("Start loading modification groups", 6);
            mobileDeviceDataResponse.setModificationGroupList(pdModificationGroup.getAllModificationGroupsForRA());
            this.writeMessage("End loading modification groups", 6);

            this.writeMessage("Start loading modification", 6);
            mobileDeviceDataResponse.setModificationList(pdModification.getAllModificatiosForRA());
            this.writeMessage("End loading modification", 6);

            this.writeMessage("Start loading grade list", 6);
            mobileDeviceDataResponse.setGradeList(pdQualityGrade.getAllGradesForRA());
            this.writeMessage("End loading grade list", 6);

            this.writeMessage("Start loading first delivery scheme list", 6);
            // The contract section uses plant.getID(), so a null plant, tolerated by the
            // plant-info block above, would fail here.
            mobileDeviceDataResponse.setFirstDeliverySchemeList(pdFirstDeliveryScheme.getAllFirstDeliverySchemesForRA(plant.getID()));
            this.writeMessage("End loading first delivery scheme list", 6);

            this.writeMessage("Start loading contracts, products and sizes data", 6);
            // setContractsData fills fields of the response in place, using the customers, the
            // earliest route date and the remaining route DTOs.
            raMobileContractManagement.setContractsData(mobileDeviceDataResponse, customerIDList, minRouteDate, plant.getID(), routeControlDTOList);
            this.writeMessage("End loading contracts, products and sizes data", 6);

            this.writeMessage("Start loading deliveryFrequncies", 6);
            mobileDeviceDataResponse.setDeliveryFrequencyList(pdDeliveryScheme.getAllDeliveryFrequencies());
            this.writeMessage("End loading deliveryFrequncies", 6);
            //*******END ContractManagementPart*********

            if (hasUniqueItemServiceModule && mobileDeviceDataResponse.getProductList() != null) {
                // Reads the product list already on the response; when that list is null this
                // whole unique item service section is skipped.
                List<Long> productIdList = mobileDeviceDataResponse.getProductList().stream().map(ProductDTO::getId).collect(Collectors.toList());
                this.writeMessage("Start loading uisItemList", 6);
                mobileDeviceDataResponse.setUniqueItemServiceList(pdProductUniqueItemService.loadAllUniqueItemServiceForRA(productIdList, customerIDList, minRouteDate, this.currentRouteControl_Id));
                this.writeMessage("End loading uisItemList", 6);

                this.writeMessage("Start loading uisContentList", 6);
                mobileDeviceDataResponse.setUniqueItemServiceContentList(pdPackContents.loadUniqueItemServiceContentsForRA(productIdList));
                this.writeMessage("End loading uisContentList", 6);
            }

            // MAA Template
            if (hasMobileAppAccessTemplate) {
                RAMobileMAATemplate raMaaTemplate = Main.getBean(RAMobileMAATemplate.class);

                this.writeMessage("Start loading MAA template headers", 6);
                mobileDeviceDataResponse.setMaaTHeaderList(raMaaTemplate.exportAllMAATHeaders(customerIDList));
                this.writeMessage("End loading MAA template headers", 6);

                this.writeMessage("Start loading MAA template details/attributes", 6);
                mobileDeviceDataResponse.setMaaTDetailList(raMaaTemplate.exportAllMAATDetail(customerIDList));
                this.writeMessage("End loading MAA template details/attributes", 6);

            }

            // Uses the original route IDs of the routes still in the download after any integrity
            // removals.
            if (hasMatTransport()) {
                List<Long> routeControlIDList = routeControlDTOList.stream().map(rc -> rc.getOriginalRouteID()).collect(Collectors.toList());
                this.writeMessage("Start loading Mat Carry Units", 6);
                mobileDeviceDataResponse.setMatCarryUnitList(pdMatCarryUnit.getMatCarryUnitListDetails(routeControlIDList));
                this.writeMessage("End loading Mat Carry Units", 6);
                this.writeMessage("Start loading mats that are the customers belonging to downloaded route", 6);
                mobileDeviceDataResponse.setMatIDList(pdMatCarryUnit.getAllMatsThatAreAtCustomer(routeControlIDList));
                this.writeMessage("End loading mats that are the customers belonging to downloaded route", 6);
            }
            if (hasFacilityServiceModule()) {
                this.writeMessage("Start loading order priorities belonging to downloaded route", 6);
                mobileDeviceDataResponse.setOrderPriorityList(pdOrderPriority.getAllOrderPrioritiesForRA());
                this.writeMessage("End loading order priorities belonging to downloaded route", 6);
                this.writeMessage("Start loading truck stock belonging to downloaded route", 6);
                // Truck stock is loaded for the first route control of routeControlList only.
                mobileDeviceDataResponse.setTruckStockList(pdStockRoomProduct.getTruckStockForRA(routeControlList.get(0).getID()));
                this.writeMessage("End loading truck stock belonging to downloaded route", 6);
            }
            if (hasSmartBarcodes) {
                this.writeMessage("Start loading customer smartbarcode history for downloaded route", 6);
                List<Long> routeControlIDList = routeControlDTOList.stream().map(rc -> rc.getOriginalRouteID()).collect(Collectors.toList());
                // The DELIVERYSORTSEQREUSAGE setting is passed as a number to bound the smart
                // barcode history.
                mobileDeviceDataResponse.setCustomerSmartBarcodeHistory(pdCustomerSmartBarcodeHistory.getCustomerSmartBarcodeHistoryForRA(routeControlIDList, systemSettingsAndModulesMgr.getIntSettingValue("DELIVERYSORTSEQREUSAGE")));
                this.writeMessage("End loading customer smartbarcode history for downloaded route", 6);
            }

            this.writeMessage("Start loading invoice line types", 2);
            // Invoice line types are always sent, whatever the modules.
            mobileDeviceDataResponse.setInvoiceLineTypeList(this.exportAllInvoiceLineTypes());
            this.writeMessage("End loading invoice line types", 2);

            downloadActiveTrucksData(mobileDeviceDataResponse);

            downloadStopActionsOrderData(mobileDeviceDataResponse);

            if (getRAVersion() >= 800.0) {
                // Runs only from app version 800, where the customer list comes from the off-cycle
                // export. Customers not in the ordering list get tooManyWearers.
                updateCustomersWithMaxWearersReached(mobileDeviceDataResponse, customerIDsWithoutMaxWearersReached);
            }

            // Route controls are marked as exported here only for app versions below 400.
            // markRoutesAsExportedToPDA sets the same status 1 through its own call.
            if (raVersion < 400.0) {
                updateRouteControlsStatus(routeControlDTOList);
            }

            // Reset the RA error flag of the downloaded route controls back to 0 after a successful download
            if (!routeControlIDsParam.isEmpty()) {
                pdRouteControl.updateRouteControlsFlagForRAError(routeControlIDsParam, 0);
            }

            // Writes the end time on every start record of this call, after all sections have
            // loaded.
            stampEndDownloadTime();

            mobileDeviceDataResponse.setErrorCode("OK");

        } catch (Exception ex) {
            // A WebServicesException has already been logged where it was raised, so only other
            // exceptions are logged here.
            if (!(ex instanceof WebServicesException)) {
                this.writeError("Error downloadAllRouteData from ABSSolute ! " + ex.getMessage(), ex);
            }
            // The message is kept, and the original exception rides along as a suppressed
            // exception, so its stack trace is not lost.
            ServerArchipelException e = new ServerArchipelException(ex.getMessage());
            e.addSuppressed(ex);
            throw e;
        } finally {
            // The end line and the closing of the RA log run on success, on early returns and on
            // failure alike.
            Timestamp today = Timestamp.valueOf(LocalDateTime.now());
            this.writeMessage("END downloadAllRouteData " + sdftLogUS.format(today));
            if (raLog != null) {
                raLog.close();
            }
        }

        return mobileDeviceDataResponse;

    }

	/**
	 * Sets the RA error flag of the given route controls to flagStatus; an empty list makes no
	 * database call.
	 */
	public void updateRouteControlsFlagForRAError(List<Long> routeControlIDs, int flagStatus)
			throws ServerArchipelException {

		if (!routeControlIDs.isEmpty()) {
			pdRouteControl.updateRouteControlsFlagForRAError(routeControlIDs, flagStatus);
		}

	}

	/**
	 * Sends the plant's active trucks only when the active-trucks-on-RA setting is on; otherwise
	 * the response field stays unset.
	 */
	private void downloadActiveTrucksData(MobileDeviceDataDTO mobileDeviceDataResponse)
			throws ServerArchipelException {

		if (isActiveTrucksOnRA()) {
			writeMessage("Start loading active trucks for selected plant ", 6);
			mobileDeviceDataResponse.setActiveTruckList(pdTruck.getActiveTrucksforRA(plant.getID()));
			writeMessage("End loading active trucks for selected plant", 6);

		}
	}

	/**
	 * The stop action order is sent only with the RA Android module.
	 */
	private void downloadStopActionsOrderData(MobileDeviceDataDTO mobileDeviceDataResponse)
			throws ServerArchipelException {

		if (hasRAAndroidModule) {
			writeMessage("Start loading stop action order ", 6);
			mobileDeviceDataResponse.setStopActionsOrderList(pdRAStopActionOrder.getStopActionsOrderForRA());
			writeMessage("End loading stop action order", 6);

		}
	}

	/**
	 * Records one integrity error on the response and in the error log. For example, routes
	 * "North" (ID 10) and "South" (ID 20) become IntegrityDTO(integrityError, "North, South"),
	 * with IDs "10, 20" in the log. An empty or null route list adds nothing.
	 */
	private void handleIntegrityFail(MobileDeviceDataDTO mobileDeviceDataResponse, String integrityError,
			List<RouteDTO> integrityCheckFailedRoutes) {
		if (ABSCollectionsUtils.isEmpty(integrityCheckFailedRoutes)) {
			return;
		}

		String routesString = integrityCheckFailedRoutes.stream().map(RouteDTO::getRouteDescription)
				.collect(Collectors.joining(", "));

		String routeIds = integrityCheckFailedRoutes.stream().map(RouteDTO::getOriginalRouteID).map(i -> i.toString())
				.collect(Collectors.joining(", "));

		// Appends to an existing integrity list, so the soil, invoice and garment errors of one
		// download end up together.
		List<IntegrityDTO> integrityList = mobileDeviceDataResponse.getIntegrityList() != null
				? mobileDeviceDataResponse.getIntegrityList()
				: new ArrayList<>();
		integrityList.add(new IntegrityDTO(integrityError, routesString));

		mobileDeviceDataResponse.setIntegrityList(integrityList);

		writeError("Error: " + integrityError + " for route(s) with description: " + routesString + " rout control ids: "
				+ routeIds);
	}

	/**
	 * Reports a failure only when some route has garment rent lines. It then fails if no wearers
	 * were exported, if no wearer has an inventory, or if the locker list is empty.
	 */
	private boolean isGarmentIntegrityCheckFailed(MobileDeviceDataDTO mobileDeviceDataResponse) {
		if (ABSCollectionsUtils.isEmpty(rentLinesForGarmentRoutes)) {

			return false;
		}

		// A wearer whose inventory list is null or empty does not count; one wearer with
		// inventories is enough.
		boolean hasWearerInventories = !ABSCollectionsUtils.isEmpty(mobileDeviceDataResponse.getWearersList())
				&& mobileDeviceDataResponse.getWearersList().stream()
						.anyMatch(e -> !ABSCollectionsUtils.isEmpty(e.getWearerInventoriesList()));

		return ABSCollectionsUtils.isEmpty(mobileDeviceDataResponse.getWearersList()) || !hasWearerInventories
				|| ABSCollectionsUtils.isEmpty(mobileDeviceDataResponse.getLockerList());
	}

	/**
	 * Flags each downloaded customer that is missing from customerIDsWithoutMaxWearersReached.
	 * With IDs [3, 5] and customers 3, 4 and 5, only customer 4 gets tooManyWearers. A null or
	 * empty list flags no one.
	 */
	private void updateCustomersWithMaxWearersReached(MobileDeviceDataDTO mobileDeviceDataResponse,
			List<Long> customerIDsWithoutMaxWearersReached) {

		if (customerIDsWithoutMaxWearersReached == null || customerIDsWithoutMaxWearersReached.isEmpty()) {
			return;
		}

		List<CustomerDTO> customerList = mobileDeviceDataResponse.getCustomersList();

		for (CustomerDTO customerDTO : customerList) {
			if (!customerIDsWithoutMaxWearersReached.contains(customerDTO.getId())) {
				customerDTO.setTooManyWearers(true);
			}
		}
	}

	/**
	 * Creates a start-of-download record for one route control in its own committed transaction.
	 * Because of REQUIRES_NEW, the start stamp is kept even if the rest of the download fails.
	 * exportAllRoutesData calls it through runThroughProxy, so that these transaction settings
	 * apply to the call.
	 */
	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public void stampStartDownloadTime(long routeControlId) throws ServerArchipelException {
		// The record is also kept in routeControlRADownloadList, so that stampEndDownloadTime can
		// update the same object later.
		RouteControlRADownload routeControlRADownload = new RouteControlRADownload();
		routeControlRADownload.setRouteControlId(routeControlId);
		routeControlRADownload.setStartDownloadTimestamp(Timestamp.valueOf(LocalDateTime.now()));

		pdRouteControlRADownload.create(routeControlRADownload);
		routeControlRADownloadList.add(routeControlRADownload);
	}

	/**
	 * Sets the current time as the end time on each start record of this call and stores it, one
	 * route control after another.
	 */
	private void stampEndDownloadTime() throws ServerArchipelException {
		for (RouteControlRADownload routeControlRADownload : routeControlRADownloadList) {
			writeMessage("Stampping End DownloadTime for RouteControl ID [ "
					+ routeControlRADownload.getRouteControlId() + " ]", 1);
			routeControlRADownload.setEndDownloadTimestamp(Timestamp.valueOf(LocalDateTime.now()));

			pdRouteControlRADownload.store(routeControlRADownload);
		}
	}

	/**
	 * Turns each route control of the employee and plant into a RouteDTO with totals, stops,
	 * safety checks and, optionally, wearer accountability. For each route it resets the counters,
	 * and exporting stops and invoice lines raises them. With integrity checks on, a failing route
	 * is skipped but still stamped and its stops still collected. Errors for the skipped routes
	 * are then added to the response. The method throws ERR_ROUTE_002 when nothing remains.
	 */
	public List<RouteDTO> exportAllRoutesData(MobileDeviceDataDTO mobileDeviceDataResponse) throws Exception {

		// Fills the shared routeControlList, which downloadAllData and the container export read
		// later.
		routeControlList = pdRouteControl.getRouteControlforPDA(emp.getEmployeeNumber(), plant.getID());
		// No routes at all ends the download before any start stamp is written.
		checkNoNewInformationToDownload(routeControlList);

		ListIterator<RouteControl> routeIt = null;
		int totalStopsNo = 0;
		boolean b = false;
		routeIt = routeControlList.listIterator();
		RouteControl rc = null;
		RouteDTO routeDTO = null;
		List<RouteDTO> routeDTOList = new ArrayList<RouteDTO>();
		List<StopDTO> stopDTOList = null;
		List<Stop> stopsPerRoute = null;
		rentLinesForGarmentRoutes = new ArrayList<RouteDTO>();
		List<RouteDTO> soilTicketIntegrityCheckFailedRoutes = new ArrayList<RouteDTO>();
		List<RouteDTO> invoiceIntegrityCheckFailedRoutes = new ArrayList<RouteDTO>();
		// Recreated on every call, so stampEndDownloadTime only touches this download's records.
		routeControlRADownloadList = new ArrayList<RouteControlRADownload>();

		while (routeIt.hasNext()) {
			rc = routeIt.next();
			// Kept in a field because the stop and invoice export and the later download sections
			// read it, and it serves as the route ID for log lines.
			this.currentRouteControl_Id = rc.getID();
			setLogRouteControlID(this.currentRouteControl_Id);
			writeMessage("Stampping Start DownloadTime for Route [ " + rc.getID() + " / "
					+ rc.getRoute().getRouteNumber() + " ]", 1);
			// The call goes through runThroughProxy(this) rather than this, so that the
			// transaction annotation on stampStartDownloadTime applies.
			runThroughProxy(this).stampStartDownloadTime(this.currentRouteControl_Id);
			// With the KNT module, the stops' email status is refreshed first. The route control's
			// usage report email flag is then set to 1 if any stop still needs a PDF, and to 0
			// otherwise.
			if (hasKNTModuleActive) {
				pdStop.updateEmailStatusForStops(rc.getID());
				b = pdStop.hasRCStopsWithEmailStatusNeedsToCreatePDF(rc.getID());

				pdRouteControl.updateRouteControlEmailCNTUsageRpt(rc.getID(), b ? 1 : 0);
			}

			routeDTO = new RouteDTO();
			// All per-route counters start at zero here; the stop and invoice line export raises
			// them for this route only.
			this.numberOfInvoicesPerRoute = 0;
			this.isAtLeastOneStopDifferentFromStatusNoInvoice = false;
			this.countRentLinesForGarmentPerRoute = 0;
			this.countSoilCountMethodManual = 0;
			this.countSoilTiketLinePerRoute = 0;

			routeDTO.setOriginalRouteID(rc.getID());
			// Dates are converted to the device's long format according to the app version.
			routeDTO.setDrivingDate(
					ABSMobileUtils.fromDateToLongForMobile(rc.getDrivingDate(), MobileAppCode.RA, getRAVersion()));
			routeDTO.setOriginalDrivingDate(ABSMobileUtils.fromDateToLongForMobile(rc.getOriginalDrivingDate(),
					MobileAppCode.RA, getRAVersion()));

			// Lowers minRouteDate to the earliest driving date. Routes on days 12, 10 and 11 leave
			// it at day 10.
			if (rc.getDrivingDate().compareTo(minRouteDate) < 0) {
				minRouteDate = rc.getDrivingDate();
			}

			routeDTO.setRouteNumber(rc.getRoute().getRouteNumber());
			if (this.hasRouteSorting) {
				routeDTO.setRouteCode(rc.getRoute().getRouteCode());
			}
			routeDTO.setRouteDescription(rc.getRoute().getDescription());
			routeDTO.setRouteManNumber(rc.getDriver().getEmployeeNumber());
			routeDTO.setRouteManName(rc.getDriver().getName());
			routeDTO.setTruckCode(rc.getTruck().getCode());
			routeDTO.setTruckDescription(rc.getTruck().getDescription());

			// Each DTO total adds the COD and charge parts. For example, pre-billed COD 40 plus
			// charge 60 gives 100, and the adjustment total adds the plus and minus adjustments of
			// both kinds.
			routeDTO.setPreBillAmount(rc.getTotalCodPreBilled() + rc.getTotalChargePreBilled());
			routeDTO.setTotalAdjustments(rc.getTotalChargePlusAdj() + rc.getTotalCodPlusAdj()
					+ rc.getTotalChargeMinusAdj() + rc.getTotalCodMinusAdj());
			routeDTO.setTotalUndelivered(rc.getTotalChargeUndelivered() + rc.getTotalCodUndelivered());
			routeDTO.setPayThisAmount(rc.getTotalChargePayThisAmnt() + rc.getTotalCodPayThisAmnt());
			routeDTO.setTotalCollectionsCharge(rc.getTotalChargeCollections() + rc.getTotalCashCollected());
			routeDTO.setVoucherAmount(rc.getVoucherAmount());
			routeDTO.setParking(rc.getExpenseparking());
			routeDTO.setTolls(rc.getExpensetolls());
			routeDTO.setFuel(rc.getExpensefuel());
			routeDTO.setRepair(rc.getExpenserepair());
			routeDTO.setFood(rc.getExpensefood());
			routeDTO.setLodging(rc.getExpenselodging());

			if (rc.getRouteExtraInfo() != null) {
				routeDTO.setPaymentCollectionConf(rc.getRouteExtraInfo().getPaymentCollectionConfirm());
			}

			// The start mileage is taken from the truck's mileage on the previous day, not from
			// this route control.
			routeDTO.setStartMileage(pdRouteControl.getMileagePrevDay(rc.getTruck().getCode(), rc.getDrivingDate()));

			// The third argument says whether the navigation module is active.
			stopsPerRoute = pdStop.loadStopInfoForHHT(rc, true, this.hasModuleNav());

			// Stops are added before the integrity checks, so a route that is skipped later still
			// contributes its stops to the delivery section.
			allStopsForAllRoutes.addAll(stopsPerRoute);

			// isEmpty() is checked first, so a route without stops reports 0.
			totalStopsNo = stopsPerRoute.isEmpty() ? 0 : stopsPerRoute.size();
			routeDTO.setTotalStops(totalStopsNo);

			// get Settled/Undelivered stops
			this.settledStops = 0;
			this.undeliveredStops = 0;
			// Must run after the reset above, since the method only adds to the two fields.
			determineSettledAndUndeliveredStops(stopsPerRoute);
			routeDTO.setSettledStops(this.settledStops);
			routeDTO.setUndeliveredStops(this.undeliveredStops);

			// prepare log text
			writeMessage("Export Route " + rc.getRoute().getRouteNumber()
					+ (this.hasRouteSorting ? " with code " + routeDTO.getRouteCode() : " ")
					+ sdftLogUS.format(rc.getDrivingDate()));
			writeMessage("Route has " + totalStopsNo + " stops ");

			writeMessage("Start loading stops", 6);
			// Exporting the stops also exports their invoices and lines, which raises the counters
			// checked right below.
			stopDTOList = exportAllStopsPerRoute(stopsPerRoute, rc);

			if (isDataIntegrityChecks) {

				// The soil check wins over the invoice check. For example, a route with 2 manual
				// soil count lines and no soil ticket lines is recorded only under
				// ERR_INTEGRITY_SOIL_TICKETS, and continue leaves it out of the returned list.
				if (this.countSoilCountMethodManual > 0 && this.countSoilTiketLinePerRoute == 0) {
					soilTicketIntegrityCheckFailedRoutes.add(routeDTO);
					writeMessage("Error: ERR_INTEGRITY_SOIL_TICKETS for route with description: "
							+ routeDTO.getRouteDescription(), 6);
					continue;
				} else if (!this.isAtLeastOneStopDifferentFromStatusNoInvoice || this.numberOfInvoicesPerRoute == 0) {
					invoiceIntegrityCheckFailedRoutes.add(routeDTO);
					writeMessage(
							"Error: ERR_INTEGRITY_INVOICES for route with description: " + routeDTO.getRouteDescription(),
							6);
					continue;
				} else {
					// Only a route that passed both checks can be queued for the garment check
					// that downloadAllData runs later.
					if (this.countRentLinesForGarmentPerRoute > 0) {
						rentLinesForGarmentRoutes.add(routeDTO);
					}
				}
			}

			// An empty or null stop list leaves the DTO's stop list unset.
			if (stopDTOList != null && !stopDTOList.isEmpty()) {
				routeDTO.setStopList(stopDTOList);
			}
			writeMessage("End loading stops", 6);

			writeMessage("Start loading safetys", 6);
			List<SafetyDTO> safetyDTOList = exportSafetyChecksPerRoute(rc);
			if (safetyDTOList != null && !safetyDTOList.isEmpty()) {
				routeDTO.setSafetyList(safetyDTOList);
			}
			writeMessage("End loading safetys", 6);

			if (this.isShowAccountability()) {
				writeMessage("Start loading wearerAccountability", 6);

				// The customers of this route's stops, or null when the stop export returned null.
				List<Long> customerIDList = stopDTOList != null
						? stopDTOList.stream().map(StopDTO::getCustomerID).collect(Collectors.toList())
						: null;
				RAMobileGarmentOrdering raGarmentOrdering = Main.getBean(RAMobileGarmentOrdering.class);
				raGarmentOrdering.versionPDA = this.versionPDA;
				raGarmentOrdering.setMaxWearersPDA(getMaxWearersPDA());
				
				// The list is narrowed to the customers returned for this route's driving date
				// before the accountability history is read.
				customerIDList = raGarmentOrdering.getCustomerListWithMaxPermittedNumberOfWearers(customerIDList,rc.getDrivingDate());
				
				List<DeliveryDateDTO> wearerAccountabilityList = pdWearerAccountabilityHist.getWearerAccoutabilityHistForRa(
								customerIDList, this.raShowAccForLastXDays,
								rc.getDrivingDate(),
								getRAVersion());

				if (wearerAccountabilityList != null && !wearerAccountabilityList.isEmpty()) {
					routeDTO.setWearerAccountabilityList(wearerAccountabilityList);
				}
				writeMessage("End loading wearerAccountability");
			}

			routeDTOList.add(routeDTO);

		}// END WHILE

		// The integrity errors are recorded once for all routes. If every route was dropped, the
		// second empty-list check throws ERR_ROUTE_002.
		if (isDataIntegrityChecks) {
			handleIntegrityFail(mobileDeviceDataResponse, "ERR_INTEGRITY_SOIL_TICKETS", soilTicketIntegrityCheckFailedRoutes);
			handleIntegrityFail(mobileDeviceDataResponse, "ERR_INTEGRITY_INVOICES", invoiceIntegrityCheckFailedRoutes);
			// Checks the DTO list, not routeControlList, so that routes removed by the checks are
			// taken into account.
			checkNoNewInformationToDownload(routeDTOList);
		}

		return routeDTOList;
	}

	/**
	 * Accepts any list, because it checks both the loaded route controls and the remaining route
	 * DTOs. Null or empty logs the device code, or -1 without a device, and throws ERR_ROUTE_002.
	 */
	private void checkNoNewInformationToDownload(List<?> routeList) throws WebServicesException {
		if (ABSCollectionsUtils.isEmpty(routeList)) {
			writeMessage("No new information to download to PDA with code "
					+ ((mobileDevice != null) ? mobileDevice.getCode() : -1) + " for employee number "
					+ emp.getEmployeeNumber());
			throw new WebServicesException("ERR_ROUTE_002");
		}

	}

	/**
	 * Counts stops by their departure time and reason code. Departed without a reason code counts
	 * as settled, departed with one counts as undelivered, and stops not yet departed or null
	 * count as neither. Three departed stops, one with a reason, give settled 2 and undelivered 1.
	 */
	private void determineSettledAndUndeliveredStops(List stopsPerRoute) {
		Iterator it = stopsPerRoute.iterator();
		Stop stop = null;
		while (it.hasNext()) {
			stop = (Stop) it.next();
			// The casts are needed because the list is raw; a null entry matches neither branch.
			if ((stop != null) && (stop.getDepartureTime() != null) && (stop.getReasonCode() == null)) {
				this.settledStops += 1;
			} else if ((stop != null) && (stop.getDepartureTime() != null) && (stop.getReasonCode() != null)) {
				this.undeliveredStops += 1;
			}
		}
	}

	/**
	 * Merges reason codes and gain/lost reasons into one ReasonCodeDTO list. If either load fails,
	 * the error is logged and that part is sent empty, so the download carries on. Descriptions
	 * use the session language, or "" when none exists.
	 */
	public List<ReasonCodeDTO> exportAllReasonCodesData() {

		List<ReasonCodeDTO> adjustmentReasonDTOList = new ArrayList<ReasonCodeDTO>(); // dto format
		List<ReasonCode> reasonCodes = new ArrayList<ReasonCode>();
		List<GainLostReason> gainLostReasons = new ArrayList<GainLostReason>();

		// Starts from empty lists so a failed load leaves nothing to iterate.
		try {
			reasonCodes = pdReasonCode.getAllReasonCodesForPDA();
		} catch (Exception ex) {
			writeError("Error on loading Reason Codes", ex);
		}
		try {
			gainLostReasons = pdGainLostReason.getAllGainLostReasonCodesForPDA();
		} catch (Exception ex) {
			writeError("Error on loading Reason Codes", ex);
		}

		// The flags are sent as the strings "true" and "false", unlike the "N" values used for
		// gain/lost reasons below.
		for (ReasonCode rc : reasonCodes) {
			ReasonCodeDTO reasonCode = new ReasonCodeDTO();
			boolean undelivReason = false;
			// With settlement active, a reason counts as undeliverable when invoiceAdjustment is
			// 1; without it, the customer-undelivered flag decides.
			if (isSettlementActive()) {
				undelivReason = (rc.getInvoiceAdjustment() == 1);
			} else {
				undelivReason = rc.isCustomerUndelivered();
			}
			reasonCode.setReasonCode_ID(rc.getID());
			reasonCode.setCode(rc.getCode());
			reasonCode.setDescription(getDescriptionToExport(rc, session.getCurrentLanguage()));
			// The inventory reason holds for both garment and linen reasons; the loss charge
			// reason is always "false".
			reasonCode.setUndeliverableReason(String.valueOf(undelivReason));
			reasonCode.setInventoryReason(String.valueOf(rc.isGarmentReason() || rc.isLinenReason()));
			reasonCode.setLossChargeReason((String.valueOf(false)));
			reasonCode.setBillingReason(String.valueOf(rc.isAffectCurrentInvoice()));
			// The ordering reason needs a linen reason with a non-zero inventory trigger.
			reasonCode.setOrderingReason(String.valueOf(rc.isLinenReason() && rc.getInventoryTrigger() != 0));
			// cancelInvoice is passed only when invoiceAdjustment is 1; otherwise the option is 0.
			reasonCode.setUndeliverableOption(
					(rc.getInvoiceAdjustment() == 1) ? rc.getCancelInvoice() : 0);
			reasonCode.setFirstIssueReason(rc.isFirstIssue());
			reasonCode.setByPassCustomerInsurance(rc.isBypassInsuranceOnRA());
			reasonCode.setNoScanDelivery(rc.isNoScanDelivery());
			adjustmentReasonDTOList.add(reasonCode);
		}

		for (GainLostReason gainLostReason : gainLostReasons) {
			ReasonCodeDTO reasonCode = new ReasonCodeDTO();

			// gain/lost reasons are exported with negated IDs
			reasonCode.setReasonCode_ID(gainLostReason.getID() * -1L);
			reasonCode.setCode(gainLostReason.getCode());
			reasonCode.setDescription(getDescriptionToExport(gainLostReason, session.getCurrentLanguage()));
			// All category flags are the string "N" for these entries. Only the gainLostReason
			// field tells them apart from reason codes.
			reasonCode.setUndeliverableReason(String.valueOf("N"));
			reasonCode.setInventoryReason(String.valueOf("N"));
			reasonCode.setLossChargeReason((String.valueOf("N")));
			reasonCode.setBillingReason(String.valueOf("N"));
			reasonCode.setOrderingReason(String.valueOf("N"));
			reasonCode.setUndeliverableOption(0);
			reasonCode.setFirstIssueReason(false);
			// "G" marks a gain reason and "L" marks a lost reason.
			reasonCode.setGainLostReason(gainLostReason.isGainReason() ? "G" : "L");
			adjustmentReasonDTOList.add(reasonCode);
		}
		return adjustmentReasonDTOList;

	}

/**
 * Turns each stop of one route into a StopDTO. A StopDTO carries the address, contact person,
 * delivery point, invoices, GPS, soil tickets, delivery notes and financial data. It also raises
 * numberOfInvoicesPerRoute, the no-invoice flag and countSoilTiketLinePerRoute for the integrity
 * checks. A failing stop is logged and skipped. A failure outside the stop loop returns null for
 * the whole route.
 */
private List<StopDTO> exportAllStopsPerRoute(List stopsPerRoute, RouteControl rc){
        List<StopDTO> stopDTOList = null;
        ListIterator<Stop> stopIt = stopsPerRoute.listIterator();
        List<InvoiceDTO> invoicesPerStop = null;
         StopDTO stopDTO = null ;
            Stop stop = null;

        List<InvoiceLine> invoiceLinesList = null;
   
        try{
            // With the RAS module and settlement active, all invoice lines of the route are loaded
            // once and then filtered per invoice. Otherwise invoiceLinesList stays null and no
            // invoices are exported.
            if (hasRASModule && settlementActive) {
                writeMessage("Start loading invoice lines for route control", 6);
                invoiceLinesList = pdInvoiceLine.getInvoiceLinesByRouteControlForRA(rc.getID(), session.getCurrentLanguage().getID());
                writeMessage("End loading invoice lines for route control", 6);
            }
            
         while (stopIt.hasNext()) {
                  stop =  stopIt.next();
                  // Null entries are skipped and count toward no status or counter.
                  if (stop == null) {
                      continue;
                 }
                  // The per-stop try makes one bad stop cost only that stop; the next stop is
                  // still exported.
                  try {
                  
                  writeMessage("Start loading stop " + stop.getStopNumber() + (hasRouteSorting ? " with code " + stop.getRouteStopCode() : " "), 6);
                  
                  // The route control is set on the stop, so the helpers called below can reach it
                  // through the stop.
                  stop.setRouteControl(rc);
                  stopDTO = new StopDTO ();
                  stopDTO.setOriginalID(stop.getID());
                  stopDTO.setStopNumber(stop.getStopNumber() );
                  
                // With route sorting and route code check 2, the route code is removed from the
                // front of the route stop code. For example, route code "R12" and route stop code
                // "R1205" give "05".
                if(hasRouteSorting && getRouteCodeCheck() == 2 && rc.getRoute().getRouteCode() != null && stop.getRouteStop()!= null){
                      stopDTO.setRouteStopCode(pdStop.getRouteStopCode(stop.getRouteStop().getID()).replaceFirst(rc.getRoute().getRouteCode(),""));  
                  }  
                  stopDTO.setCustomerName(stop.getCustomer().getName() );
                  stopDTO.setCustomerNumber(stop.getCustomer().getNumber() ) ;
                  stopDTO.setCustomerID(stop.getCustomer().getID() );
                  
                  // The address comes from the stop's delivery point when there is one, and from
                  // the customer's visit address otherwise.
                  if(stop.getDeliveryPoint() != null ){
                      setCustomerAddresses(stopDTO, stop.getDeliveryPoint().getDeliveryAddress());
                      stopDTO.setCustomerCity(stop.getDeliveryPoint().getDeliveryAddress().getCity() );
                      stopDTO.setCustomerState(stop.getDeliveryPoint().getDeliveryAddress().getState() );
                      stopDTO.setCustomerZipcode(stop.getDeliveryPoint().getDeliveryAddress().getZipCode() );
                  }
                  else{
                      setCustomerAddresses(stopDTO, stop.getCustomer().getVisitAddress());
                       stopDTO.setCustomerCity(stop.getCustomer().getVisitAddress().getCity() );
                       stopDTO.setCustomerState(stop.getCustomer().getVisitAddress().getState() );
                      stopDTO.setCustomerZipcode(stop.getCustomer().getVisitAddress().getZipCode() );
                  }

                  if (stop.getContactPerson() != null) {
                       stopDTO.setContactPersonName(stop.getContactPerson().getName() );
                       stopDTO.setContactPersonPhone(stop.getContactPerson().getPhone() );
                       stopDTO.setContactPersonMobile(stop.getContactPerson().getMobilePhone() );
                  }

                  if(hasMobileAppAccessTemplate && stop.getCustomer().getCustomerExtraInfo() != null && stop.getCustomer().getCustomerExtraInfo().getMobileTemplateHeader() != null){
                        stopDTO.setMobileAccessTemplateID(stop.getCustomer().getCustomerExtraInfo().getMobileTemplateHeader().getID());
                      }

                  // A stop's own delivery point is reloaded in full. Without one, the delivery
                  // point of the linked route stop supplies the ID, description and proof-of-visit
                  // barcode.
                  DeliveryPoint dp = null;
                  RouteStop rs = null;
                       if(stop.getDeliveryPoint() != null){
                           dp = new DeliveryPoint(stop.getDeliveryPoint().getID());
                           pdDeliveryPoint.loadInfo(dp);
                           stopDTO.setDeliveryPointID(dp.getID());
                           stopDTO.setDeliveryPointDesc(dp.getDescription());
                           stopDTO.setPovBarcode(dp.getSignatureBarcode());
                       }
                       else {
                           if(stop.getRouteStop() != null){
                               rs = new RouteStop(stop.getRouteStop().getID());
                               pdRouteStop.loadInfo(rs);
                               if(rs.getDeliveryPoint() != null){
                                   stopDTO.setPovBarcode(rs.getDeliveryPoint().getSignatureBarcode());
                                   stopDTO.setDeliveryPointID(rs.getDeliveryPoint().getID());
                                   stopDTO.setDeliveryPointDesc(rs.getDeliveryPoint().getDescription());
                               }
                                
                           }
                       }
                  
                  // The filter keeps only invoices with tax status 2, and only while the
                  // hasVertexTaxModule flag is set.
                  invoicesPerStop = pdInvoiceHeader.getInvoiceDTOsForPDAStop(stop, hasVertexTaxModule, getRAVersion());
                  invoicesPerStop = filterInvoicesForVertex(invoicesPerStop);
                  
                  // The status is taken from the first rule that matches, in this order: a reason
                  // code gives 2 (undelivered), a departure time gives 1 (settled), invoices give
                  // 0 (open), and anything else gives 3.
                  if(stop.getReasonCode() != null){
                      stopDTO.setStatus(2);
                  }
                  else if(stop.getDepartureTime() != null   ){
                        stopDTO.setStatus(1);
                  }
                  else if(invoicesPerStop != null && !invoicesPerStop.isEmpty()){
                        stopDTO.setStatus(0);
                  }
                  else {
                      // no invoices for this stop
                      stopDTO.setStatus(3);
                  }

                 
                  // A null invoice list counts as 0. For example, stops with 2, 0 and 1 invoices
                  // give a route total of 3.
                  numberOfInvoicesPerRoute = numberOfInvoicesPerRoute + ((invoicesPerStop != null)? invoicesPerStop.size() : 0);
                  isAtLeastOneStopDifferentFromStatusNoInvoice = isAtLeastOneStopDifferentFromStatusNoInvoice ||  (stopDTO.getStatus() != 3);
                  
                 // App versions below 800 still receive the customer's driving days for this plant
                 // as a string.
                 if(getRAVersion() <800){
                     String daysList = pdRoute.getAllDrivingsDaysForCustAndPlant(stop.getCustomer().getID(), rc.getPlant().getID());
                    stopDTO.setRouteDays(daysList);
                 }
                 
                  // Coordinates come from the stop address when both values exist. Otherwise, and
                  // only for stops without a delivery point, they come from the customer's most
                  // recent delivery signature. If neither is available, both coordinates are "".
                  Address address = pdStop.getStopAddressCoordinates(stop.getID());
                  if (address.getLatitude() != null && address.getLongitude() != null) {

                      stopDTO.setGPSWidth(address.getLatitude());
                      stopDTO.setGPSLength(address.getLongitude());
                  } else {
                      // Stays null when the stop has a delivery point, so such stops fall through
                      // to empty coordinates.
                      DeliverySignature delSignature = null;
                      if (stop.getDeliveryPoint() != null) {
                      } else {
                          delSignature = pdStop.getMostRecentDelivSignature(stop.getCustomer().getID(), true);
                      }

                      if (delSignature != null && delSignature.getGpsWidth() != null && delSignature.getGpsLength() != null) {
                          stopDTO.setGPSWidth(delSignature.getGpsWidth());
                          stopDTO.setGPSLength(delSignature.getGpsLength());
                      } else {
                          stopDTO.setGPSWidth("");
                          stopDTO.setGPSLength("");
                      }
                  }

                  stopDTO.setDeliveryInstructions(stop.getRouteListInstructions());
                  stopDTO.setDrivingInstructions(stop.getCustomer().getCustomerRouteInfo().getRouteDescription());
                  stopDTO.setCustomerNavigationAddress(stop.getStreetNav());
                  stopDTO.setNavigationHouseNr(stop.getHouseNav());

                  stopDTO.setNavigationCountryCode(stop.getCustomer().getCountry().getCode());

                  // Only "Y" is ever set; the field is left untouched for customers without loss
                  // charges.
                  if (stop.getCustomer().isChargeLossCharge()) {
                      stopDTO.setChargeForLoss("Y");
                  }
                  
                  // The loss charge and damage charge tax types are worked out per stop by
                  // inherited helpers.
                  stopDTO.setLossChargeTaxType(getTaxTypeForLoss(stop));
                  
                  if (stop.getCustomer().getCustomerBillingInfo() != null) {
                     stopDTO.setFullPaymentOnDelivery(stop.getCustomer().getCustomerBillingInfo().isFullPaymentOnDelivery());
                  }
                  
                  if(hasCombinedRouteLogistics){
                       stopDTO.setDivisionDesc(stop.getDivisionDesc());
                  }
                  // The list is created lazily, so a route whose stops all fail or are null
                  // returns null instead of an empty list.
                  if(stopDTOList == null){
                      stopDTOList = new ArrayList<StopDTO>();
                  }
                  
                  // Sum of the pre-billed amounts of the exported invoices. For example, 12.50 and
                  // 7.50 give a pay-this amount of 20.00; it stays 0 without settlement.
                  double payAmount = 0;

                  if (hasRASModule && settlementActive ) {
                      writeMessage("Start loading invoices", 6);
                      // Passes the stop's invoices and the route-wide invoice lines; invoices with
                      // more than 5 special charges do not come back.
                      List<InvoiceDTO> invoiceDTOList = exportAllInvoicesPerStop(invoicesPerStop, invoiceLinesList);
                      if (invoiceDTOList != null && !invoiceDTOList.isEmpty()) {
                          stopDTO.setInvoiceList(invoiceDTOList);

                          Iterator itInvoices = invoiceDTOList.iterator();
                          InvoiceDTO invoice = null;
                          while (itInvoices.hasNext()) {
                              invoice = ((InvoiceDTO) itInvoices.next());
                              payAmount += invoice.getPrebilledAmount();
                          }
                      }
                      writeMessage("End loading invoices", 6);
                  }

                  // Business hours are sent per stop only to app versions below 800.
                  if (getRAVersion() < 800) {
                        writeMessage("Start loading business hours for stop", 6);
                        stopDTO.setBusinessHoursDTO(exportAllBusinessHoursData(stop, null));
                        writeMessage("End loading business hours for stop", 6);
                  }

                  // Packing note containers are sent only when container recording is on under the
                  // KNT module.
                  if (hasKNTModuleActive && containerRecordingActive) {
                      writeMessage("Start loading packing note containers", 6);
                     stopDTO.setTransportItemsList(pdPackingNoteContainer.getPackingNoteContainersForStop(stop.getID()));
                      writeMessage("End loading packing note containers", 6);
                  }

                  writeMessage("Start loading packing notes for stop", 6);
                  // Delivery notes are exported for every stop, whatever the modules.
                  stopDTO.setDeliveryNoteList(exportAllDeliveryNotesPerStop(stop));
                  writeMessage("End loading packing notes stop", 6);


                  writeMessage("Start loading soil ticket lines", 6);
                  // Each soil ticket line found here adds to countSoilTiketLinePerRoute, which the
                  // soil ticket integrity check reads.
                  stopDTO.setSoilTicketLineList(pdSoilTicketLine.getSoilTicketListForRA(stop));
                  writeMessage("End loading soil ticket lines", 6);
                  if (!ABSCollectionsUtils.isEmpty(stopDTO.getSoilTicketLineList())) {
                      countSoilTiketLinePerRoute += stopDTO.getSoilTicketLineList().size();
                  }

                  StopDataDTO stopDataDTO= new StopDataDTO ();
                  writeMessage("Start loading financial info for stop", 6);
                  // The collected cash always starts at 0.0 on download.
                  stopDataDTO.setPayThisAmount(payAmount);

                  stopDataDTO.setTotalCashCollected(0.0 );
                  // The survey flag is checked against today's date rather than the driving date.
                  stopDataDTO.setSatisfactionSurvey(pdCustomerSurveyType.hasCustSurveyTypeforCustomer(stop.getCustomer().getID(),Date.valueOf(LocalDate.now()), true));
                  stopDataDTO.setSignatureRequired(stop.getCustomer().isSignatureRequired() );
                  stopDataDTO.setOnSiteSoilScanAllowed(stop.getCustomer().isRouteAssistantOnSiteSoilScan());

                  // Aging buckets and last payment data are computed per stop only for app
                  // versions below 800.
                  if (getRAVersion() < 800) {
                       stopDataDTO.setPaymentMethod(stop.getCustomer().getPaymentMethod());
                       // Condition keys select the customer's open AR items that are not
                       // consolidation children. The aging DTO then splits them into current, 30,
                       // 60, 90 and 120 day amounts and unapplied credit.
                       SelectionCriteria sc = new SelectionCriteria();
                       sc.addCondition("open", 1, "null", 9);
                       sc.addCondition("customer", 1, Long.valueOf(stop.getCustomer().getID()), 9);
                       sc.addCondition("not_child_consolid", 1, "null", 9);
                       ArrayList<ARTransaction> data = null;

                       ARAgingControlDTO arAgingControlDTO = billingService.getFinancialAggingInformation(sc);
                       stopDataDTO.setAgingCurent(arAgingControlDTO.getAmountCurrent());
                       stopDataDTO.setAging30(arAgingControlDTO.getAmount30());
                       stopDataDTO.setAging60(arAgingControlDTO.getAmount60());
                       stopDataDTO.setAging90(arAgingControlDTO.getAmount90());
                       stopDataDTO.setAging120(arAgingControlDTO.getAmount120());
                       stopDataDTO.setOpenCredit(arAgingControlDTO.getAmountUnapplied());

                       Date lastPaymentDate = null;
                       double lastPaymentAmount = 0;
                       String lastPaymentNumber = null;

                       // Second query: the customer's AR transactions of type 5 on the credit
                       // ('C') side, from which the last payment is taken.
                       sc = new SelectionCriteria();
                       sc.addCondition("customer", 1, Long.valueOf(stop.getCustomer().getID()), 9);
                       sc.addCondition("ARTransactionType", 1, Integer.valueOf(5), 9);
                       sc.addCondition("DebitCredit", 1, "C", 9);
                       try {
                           data = pdARTransaction.getCollection(sc);
                       } catch (Exception ex) {
                           writeError(ex.getMessage());
                       }

                       if (data != null && !data.isEmpty()) {
                           // If loading the AR data fails, data stays null and the last payment
                           // fields keep their defaults: null date, 0 amount and null number.
                           Iterator<ARTransaction> itAg = data.iterator();
                           ARTransaction at = null;
                           while (itAg.hasNext()) {
                               at = itAg.next();
                               // Keeps the transaction with the latest date as
                               // ABSDateUtils.compareSQLDates orders them. A remit identification
                               // replaces the number only when it is not null.
                               if (ABSDateUtils.compareSQLDates(lastPaymentDate, at.getArtransactionDate()) < 0) {
                                   lastPaymentDate = at.getArtransactionDate();
                                   if (at.getRemitIdentification() != null) {
                                       lastPaymentNumber = at.getRemitIdentification();

                                   }

                                   lastPaymentAmount = at.getAmount();
                               }
                           }
                       }
                       stopDataDTO.setLastPaymentDate(ABSDateUtils.fromDateToLong(lastPaymentDate));
                       stopDataDTO.setLastPaymentNumber(lastPaymentNumber);
                       stopDataDTO.setLastPaymentAmount(lastPaymentAmount);
                       writeMessage("End loading financial info for stop", 6);
                       stopDataDTO.setLockerManagement(stop.getCustomer() != null ? stop.getCustomer().isLockerManagement() : false);
                       stopDataDTO.setCustomerRanking(stop.getCustomer() != null && stop.getCustomer().getCustomerRanking() != null ? stop.getCustomer().getCustomerRanking().getRanking() : null);
                  }
                  // Emergency is always sent as true.
                  stopDataDTO.setEmergency(true);
                  stopDataDTO.setStopType(stop.getStopType());
                  // The delivery note flag is the inverse of the customer's suppress-print
                  // setting.
                  stopDataDTO.setdeliveryNote(stop.getCustomer() != null ? !stop.getCustomer().isSuppressPrintDelNote() : null);
                  stopDTO.setStopData(stopDataDTO);

                  // The damage charge tax type is set per stop, like the loss charge tax type
                  // above.
                  stopDTO.setDamageChargeTaxType(getTaxTypeForDamageCharge(stop));

                  // Only customers whose billing info has generatePayment 2, and only with the
                  // credit card charge schedule module, get a next payment date. All others get
                  // -1.
                  boolean isUsingCreditCardPayment = hasCreditCardChargeScheduleModule && stop.getCustomer().getCustomerBillingInfo().getGeneratePayment() == 2;
                  stopDTO.setNextCreditCardPayment(isUsingCreditCardPayment ? billingService.getNextCreditCardPaymentDateForStopDTO(rc.getDrivingDate(), stop.getCustomer().getID(), getRAVersion()) : -1L);

                  // With the UNF module, a stop cannot be made undeliverable when the driving date
                  // falls on or after the last date its invoice may be moved to. For example, a
                  // max date of day 20 with driving on day 20 blocks it.
                  if (hasUNFCustomModule) {
                      LocalDate maxDate = pdStop.getMaxDateToMoveInvoice (stop, null, -1L);
                      boolean isDrivingDateAfterMaxDate = rc.getDrivingDate().toLocalDate().isEqual(maxDate) || rc.getDrivingDate().toLocalDate().isAfter(maxDate);
                      stopDTO.setBlockUndeliverable(isDrivingDateAfterMaxDate);
                  }
                  stopDTOList.add(stopDTO);
                  writeMessage("End loading stop " + stop.getStopNumber() + (hasRouteSorting ? " with code " + stopDTO.getRouteStopCode() : " "), 6);
                  } catch (Exception ex) {
                      writeError("Error exporting stop " + stop.getStopNumber() + " from ABSSolute ! ", ex);
                  }
            }
        }
         catch(Exception ex){
           // An error outside the per-stop loop, such as loading the route's invoice lines,
           // discards the whole list, and the route then has no stops.
           writeError("Error exportAllStopsPerRoute from ABSSolute ! ",ex);
           stopDTOList = null;
         }
              
               
     return stopDTOList; 
    }
	


    /**
     * Converts every invoice line type to its type and minimum-calculation flag. A failed load is
     * logged and gives an empty list.
     */
    public List<InvoiceLineTypeDTO> exportAllInvoiceLineTypes() {
        List<InvoiceLineTypeDTO> invoiceLineTypesDTO = new ArrayList<InvoiceLineTypeDTO>();
        List<InvoiceLineType> invoiceLineTypes = new ArrayList<InvoiceLineType>();

        // The list starts empty, so a failed load leaves nothing to convert.
        try {
            invoiceLineTypes = pdInvoiceLineType.getAllInvoiceLineTypesForPDA();

        } catch (Exception ex) {
            writeError("Error on loading Invoice Line Types", ex);
        }

        // Each DTO carries only the line type and whether it counts toward the minimum invoice
        // amount.
        for (InvoiceLineType invoiceLine : invoiceLineTypes) {
            InvoiceLineTypeDTO invoiceLineTypeDTO = new InvoiceLineTypeDTO();
            invoiceLineTypeDTO.setLineType(invoiceLine.getType());
            invoiceLineTypeDTO.setSubjectToMin(invoiceLine.isIncludeInMinimumCalc());
            invoiceLineTypesDTO.add(invoiceLineTypeDTO);
        }
        return invoiceLineTypesDTO;
    }
    
    

    /**
     * Sets the customer address lines of a stop DTO, choosing full or truncated lines by app
     * version. For example, version 1309.5 gets Street and Street2 cut to 30 characters, and no
     * third line.
     */
    private void setCustomerAddresses(StopDTO stopDTO, Address address) {
        // newer app versions receive the full street lines, older ones truncated ones
        if (getRAVersion() >= 1310.0) {
            // Version 1310 and later receives the three street lines untouched.
            stopDTO.setCustomerAddress1(address.getStreet());
            stopDTO.setCustomerAddress2(address.getStreet2());
            stopDTO.setCustomerAddress3(address.getStreet3());   
        } else {
            stopDTO.setCustomerAddress1(getTruncatedStreet(address.getStreet()));
            stopDTO.setCustomerAddress2(getTruncatedStreet(address.getStreet2()));
        }
    }
    
        /**
         * Limits a street line to its first 30 characters. A 35-character street becomes its first
         * 30 characters, and null is returned as null.
         */
        private String getTruncatedStreet(String address2){
        if (address2 == null) {
            return address2;
        }
        // Lines of 30 characters or fewer are returned unchanged.
        return address2.length() > 30? address2.substring(0, 30) : address2;      
    }

    /**
     * Builds invoice DTOs with their lines for one stop. It loads the wearer inventory, loss
     * special charge and special charge code data once for all invoice headers of the stop, then
     * filters it per invoice. Invoices with more than 5 special charges are skipped. Any error is
     * logged and returns what was built so far, or null.
     */
    private List<InvoiceDTO> exportAllInvoicesPerStop(List<InvoiceDTO> invoicesPerStop, List<InvoiceLine> invoiceLinesList) {
        // No invoices gives an empty list rather than null, so the caller simply sets nothing.
        if (invoicesPerStop == null || invoicesPerStop.isEmpty()) return new ArrayList<InvoiceDTO>();

        List<InvoiceDTO> invoiceDTOList = null;
        try {
            InvoiceDTO invoiceDTO = null;
            Customer customer = null;
            ArrayList allSpecialCharges = null;
            // The header IDs are collected once, so each batch query below runs once per stop
            // instead of once per invoice.
            List<Long> invoiceHeaderIDs = invoicesPerStop.stream().map(i -> i.getOriginal_id()).collect(Collectors.toList());
            // The wearer inventory IDs found for loss invoice lines are filtered per invoice
            // below.
            List<DTOWearerInventoryForInvoiceLine> wearerInventoryForInvoiceLines = pdInvoiceLine.getWearerInventoryIDForInvoiceLineTypeLoss(invoiceHeaderIDs);
            Map<Long, Long> invLinesWithSpecialChargeLinePercForLossAndIH = pdInvoiceLine.getInvoiceLineIDsWithSpecialChargeLinePercForLoss(invoiceHeaderIDs);
            // Inverts a line-to-header map into header-to-lines. For example, {101→7, 102→7,
            // 103→8} becomes {7→[101, 102], 8→[103]}.
            Map<Long, List<Long>> invHeaderIDWithILWithSpecialChargeLinePercForLoss = invLinesWithSpecialChargeLinePercForLossAndIH.entrySet().stream()
                    .collect(Collectors.groupingBy(Map.Entry::getValue, Collectors.mapping(Map.Entry::getKey, Collectors.toList())));

            ListIterator invoiceItr = invoicesPerStop.listIterator();
            // The special charge codes of every line of these invoices, filtered per invoice and
            // then per line later.
            List<DTOSpecialChargeCodeForInvoiceLine> specialChargeCodeForInvoiceLines = pdInvoiceLine.getSpecialChargeCodesForInvoiceHeaderList(invoiceHeaderIDs);
            List<InvoiceLineDTO> invoiceLineDTOList = null;
            while (invoiceItr.hasNext()) {
                invoiceDTO = (InvoiceDTO) invoiceItr.next();
                // If this lookup fails, allSpecialCharges keeps the previous invoice's value, or
                // null for the first invoice.
                try {
                    allSpecialCharges = pdInvoiceHeader.getSpecChargeCodes(invoiceDTO.getOriginal_id());
                } catch (Exception ex) {
                    writeError("Error retrieving special charges for invoice# " + invoiceDTO.getInvoiceNumber() + " " + ex.getMessage(), ex);
                }
                //invoices with more than 5 special charges are not exported
                if (allSpecialCharges.size() <= 5) {
                    // If the customer lookup below fails, this bare Customer with only the ID
                    // supplies the minimum amount, country and state.
                    customer = new Customer();
                    customer.setID(invoiceDTO.getCustomerID());
                    try {
                        customer = pdCustomer.getCustomerMinimalInfoForPDA(invoiceDTO.getCustomerID());
                    } catch (Exception ex) {
                        writeError("Error retrieving customer information for customer id " + invoiceDTO.getCustomerID() + " " + ex.getMessage(), ex);
                    }
                    // A missing country or state is sent as ID 0, which later stops the
                    // suppress-state-tax lookup.
                    invoiceDTO.setMinInvoiceAmount(customer.getMinimumInvoiceAmount());
                    invoiceDTO.setCountryID(customer.getCountry() != null ? customer.getCountry().getID() : 0L);
                    invoiceDTO.setStateID(customer.getStates() != null ? customer.getStates().getID() : 0L);

                    long invoiceHeaderID = invoiceDTO.getOriginal_id();
                    // The batch lists are narrowed to this invoice by comparing header IDs.
                    List<DTOWearerInventoryForInvoiceLine> wearerInventoryForInvoiceLinesForInvHeaderID = wearerInventoryForInvoiceLines.stream()
                            .filter(wi -> wi.getInvoiceHeaderID() == invoiceHeaderID).collect(Collectors.toList());
                    List<Long> invoiceLinesWithSpecialChargeLinePercForLost = invHeaderIDWithILWithSpecialChargeLinePercForLoss.entrySet().stream()
                            .filter(map -> map.getKey().longValue() == invoiceHeaderID)
                            .flatMap(v -> v.getValue().stream())
                            .collect(Collectors.toList());
                    List<DTOSpecialChargeCodeForInvoiceLine> specialChargeCodeForInvoiceLinesList = specialChargeCodeForInvoiceLines.stream().filter(s -> s.getInvoiceHeaderID() == invoiceHeaderID)
                            .collect(Collectors.toList());
                    // Stays empty unless trade sales wearers are active and the route has at least
                    // one line of type 5.
                    Map<Long, String> salesWearersByInvoiceLines = Collections.emptyMap();
                    // The check runs against the whole route's invoice lines, not only this
                    // invoice's lines, before fetching the sales wearer names of this invoice.
                    if (hasTradeSalesWearer && invoiceLinesList.stream().anyMatch(l -> l.getInvoiceLineType().getID() == 5L)) {
                        salesWearersByInvoiceLines = pdGarmentSalesHistory.getSalesWearersByInvoiceLines(invoiceHeaderID);
                    }
                    // Also raises the rent-garment and manual soil count counters while it
                    // converts the lines.
                    invoiceLineDTOList = exportAllInvoiceLinesPerInvoice(invoiceDTO, allSpecialCharges, invoiceLinesList, wearerInventoryForInvoiceLinesForInvHeaderID,
                            invoiceLinesWithSpecialChargeLinePercForLost, specialChargeCodeForInvoiceLinesList, salesWearersByInvoiceLines);
                    if (invoiceLineDTOList != null && !invoiceLineDTOList.isEmpty()) {
                        invoiceDTO.setInvoiceLineList(invoiceLineDTOList);
                    }
                    if (invoiceDTOList == null) {
                        invoiceDTOList = new ArrayList<>();
                    }
                    invoiceDTOList.add(invoiceDTO);

                    // Logged at debug level 2 for each exported invoice.
                    writeMessage("Invoice " + invoiceDTO.getInvoiceNumber() + " is exported", 2);
                } else {
                    writeMessage("Invoice not exported!  There are more than 5 special charges.");
                }
            }
        } catch (Exception ex) {
            // Keeps the invoices built before the error; it returns null if none was built.
            writeError("Error while exporting invoices list!  " + ex.getMessage(), ex);
        }
        return invoiceDTOList;
    }

    //Export safety check lines of current route depending on frequency (daily, weekly, monthly)
    private List<SafetyDTO> exportSafetyChecksPerRoute(RouteControl rc) {
        // Sends the truck's safety checks that are due on the driving date. A check never done,
        // whose last date equals the ABS max date, is always due. Otherwise it is due once the
        // last date plus the check's frequency is on or before the driving date. The method
        // returns null when nothing is due, and an empty list when the query returns null.
        List<SafetyDTO> safetyDTOList = null;
        SafetyDTO safetyDTO = null;
        try {
            // Selects the safety check rows of the route's truck code within the route's plant.
            SelectionCriteria sc = new SelectionCriteria();
            sc.addCondition("code", 1, rc.getTruck().getCode(), 9);
            sc.addCondition("plant", 1, Long.valueOf(rc.getPlant().getID()), 9);
            ArrayList checks = pdSafetyCheckPerTruck.getCollection(sc);
            // Returns an empty list here, while an empty result below returns null; the caller
            // sets the safety list only when it is non-empty.
            if (checks == null) return new ArrayList<SafetyDTO>();
            Iterator it = checks.iterator();
            while (it.hasNext()) {
                boolean addCheck = false;
                SafetyCheckPerTruck sct = (SafetyCheckPerTruck) it.next();
                if (ABSDateUtils.compareSQLDates(sct.getLastCheckDate(), ABSDateUtils.getABSMaxDate()) == 0) {
                    //if last check date = max date then it is required to do this check for this route because it was never done before
                    addCheck = true;
                } else {
                    //otherwise, check if check is required "today" by looking at the date of the last check
                    Date date = sct.getLastCheckDate();
                    // Frequency 0 adds 1 day, 1 adds 7 and 2 adds 30; any other value leaves the
                    // date unchanged, so the check is due from its last date on. For example, a
                    // weekly check last done on day 10 is due for routes from day 17.
                    switch (sct.getSafetyCheck().getFrequency()) {
                        case 1:
                            date = ABSDateUtils.getDatePlusDays(date, 7);
                            break;
                        case 0:
                            date = ABSDateUtils.getDatePlusDays(date, 1);
                            break;
                        case 2:
                            date = ABSDateUtils.getDatePlusDays(date, 30);
                            break;
                        default:
                            break;
                    }
                    //the check is needed if the last check date plus the frequency (ex. last date plus a week) is on or before the current driving date
                    if (ABSDateUtils.compareSQLDates(rc.getDrivingDate(), date) >= 0) {
                        addCheck = true;
                    }
                }
                // A due check is sent unanswered, with ok and maintenance both false, for the
                // driver to fill in.
                if (addCheck) {
                    safetyDTO = new SafetyDTO();
                    safetyDTO.setSafetycode(sct.getSafetyCheck().getCode());
                    safetyDTO.setDescription(sct.getSafetyCheck().getDescription());
                    // The device answers with transaction type 102, which
                    // processRouteSafetyTransactions turns back into a new last check date.
                    safetyDTO.setOk(false);
                    safetyDTO.setMaintenance(false);

                    if (safetyDTOList == null) {
                        safetyDTOList = new ArrayList<>();
                    }
                    safetyDTOList.add(safetyDTO);
                }
            }
        } catch (Exception ex) {
            writeError("Error while exporting safetychecks!  " + ex.getMessage(), ex);
        }
        return safetyDTOList;
    }

    /**
     * Holds all the "Invoice Lines" for the given "Invoice"
     *
     * @param invoiceDTO   "InvoiceDTO"
     * @param invoiceSpecialCharges List of the Special Charge codes of the invoice
     * @param invoiceLinesList - List of "InvoiceLine"
     * @param wearerInvForInvoiceLinesForInvHeaderID List of
     * "DTOWearerInventoryForInvoiceLine"
     * @param invLinesWithSpecialChargeLinePercForLost List of
     * "Invoice Lines" with Special Charge Code for Special Charge (Line
     * Percentage operation type) for Lost
     * @param specialChargeCodeForInvoiceLines List of
     * "DTOSpecialChargeCodeForInvoiceLine"
     * @param salesWearersByInvoiceLines Map containing "Sales Wearer" names
     * by invoice line IDs
     * @return List of "InvoiceLineDTO"
     */
    private ArrayList<InvoiceLineDTO> exportAllInvoiceLinesPerInvoice(InvoiceDTO invoiceDTO,
                                                                      ArrayList invoiceSpecialCharges,
                                                                      List<InvoiceLine> invoiceLinesList,
                                                                      List<DTOWearerInventoryForInvoiceLine> wearerInvForInvoiceLinesForInvHeaderID,
                                                                      List<Long> invLinesWithSpecialChargeLinePercForLost,
                                                                      List<DTOSpecialChargeCodeForInvoiceLine> specialChargeCodeForInvoiceLines,
                                                                      Map<Long, String> salesWearersByInvoiceLines) {

        // Converts the route's invoice lines that belong to this invoice into DTOs. Along the way
        // it raises countRentLinesForGarmentPerRoute and countSoilCountMethodManual, and it can
        // attach a plpc to product lines. Each line gets quantities, net price, wearer and locker
        // text, special charge slots, minimums, straight-even return data, state tax suppression
        // and source method. It returns null when no line matches.
        ArrayList<InvoiceLineDTO> invoiceLineDTOList = null;
        List<InvoiceLineExtraInfo> invoiceLineExtraInfos = new ArrayList<>();
        List<DTOSuppressStateTaxForTaxGroup> suppressStateTaxForTaxGroups = new ArrayList<>();
        List<InvoiceLine> invoiceLines = null;
        // The route-wide list is filtered by invoice header ID; a null route list leaves
        // invoiceLines null and gives a null result.
        if (invoiceLinesList != null) {
            invoiceLines = invoiceLinesList.stream().filter((InvoiceLine invoiceLineItem) ->
                    invoiceLineItem.getInvoiceHeader().getID() == invoiceDTO.getOriginal_id())
                    .collect(Collectors.toList());
        }

        try {
            // The extra info is loaded only under the hasVertexTaxModule flag. The state tax table
            // needs both a country ID and a state ID above 0.
            if (hasVertexTaxModule) {
                invoiceLineExtraInfos = pdInvoiceLine.getInvoiceLineExtraInfoListForInvoiceHeader(invoiceDTO.getOriginal_id());
            }
            // IDs of 0 come from exportAllInvoicesPerStop when the customer has no country or
            // state.
            if (invoiceDTO.getCountryID() > 0 && invoiceDTO.getStateID() > 0) {
                suppressStateTaxForTaxGroups = pdTaxGroup.getSuppressStateTaxPerTaxGroupForCountryAndState(invoiceDTO.getCountryID(), invoiceDTO.getStateID());
            }
        } catch (ServerArchipelException ex) {
            writeError(ex.getMessage(), ex);
        }

        // The line type descriptions below use the plant language, not the session language.
        Language plantLanguage = plant.getLanguage();
        InvoiceLineDTO invoiceLineDTO = null;
        InvoiceLine invoiceLine = null;
        InvoiceLineProduct invoiceLineProduct = null;
        InvoiceLineVarious invoiceLineVarious = null;

        if (invoiceLines != null && !invoiceLines.isEmpty()) {
            Iterator<InvoiceLine> it = invoiceLines.iterator();
            while (it.hasNext()) {
                invoiceLine = it.next();

                // A line can be a product line, a various line or neither. Both references are
                // reset at the end of each pass, so they never leak into the next line.
                if (invoiceLine instanceof InvoiceLineProduct) {
                    invoiceLineProduct = (InvoiceLineProduct) invoiceLine;
                }
                if (invoiceLine instanceof InvoiceLineVarious) {
                    invoiceLineVarious = (InvoiceLineVarious) invoiceLine;
                }

                // When the deliveryDaysUS setting is on and
                // download0AmountNonExtRentInvLinesOnDDay is off, some lines are dropped. These
                // are non-extended rent lines (type 1) with a product, for customers who got
                // non-billing garments on the invoice date. They are skipped before any counter is
                // raised.
                if (deliveryDaysUS && !download0AmountNonExtRentInvLinesOnDDay) {
                    if (invoiceLineProduct != null && invoiceLineProduct.getProduct() != null
                            && invoiceLine.getInvoiceLineType().getID() == 1L && !invoiceLine.isExtend()
                            && invoiceLine.getInvoiceHeader().getCustomer() != null
                            && invoiceLine.getInvoiceHeader().getCustomer()
                            .isDeliveredNonBillingGarmOnDate(ABSMobileUtils.fromLongToDateForMobile(invoiceDTO.getInvoiceDate(), MobileAppCode.RA, getRAVersion()))) {
                        invoiceLineProduct = null;
                        continue;
                    }
                }

                // Rent lines (type 1) with type of merchandise 2 count as garment rent lines for
                // the garment integrity check.
                if (invoiceLine.getInvoiceLineType().getID() == 1L
                        && invoiceLine.getTypeOfMerchandise() == 2) {
                    countRentLinesForGarmentPerRoute++;
                }

                // May attach a plpc carrying only its soil count method, so the manual soil count
                // check below can see it.
                loadPLPCForInvoiceLineProduct(invoiceLineProduct);
                // Soil count method 1 counts toward countSoilCountMethodManual.
                if (invoiceLineProduct != null && invoiceLineProduct.getProductListPerCustomer() != null
                        && invoiceLineProduct.getProductListPerCustomer().getSoilCountMethod() == 1) {
                    countSoilCountMethodManual++;
                }

                invoiceLineDTO = new InvoiceLineDTO();

                invoiceLineDTO.setOriginal_id(invoiceLine.getID());
                invoiceLineDTO.setLineType(invoiceLine.getInvoiceLineType().getType());
                invoiceLineDTO.setTypeOfMerchandise(invoiceLine.getTypeOfMerchandise());
                // Some line types show their sub type description; the rule is in
                // setLineTypeDescription.
                setLineTypeDescription(plantLanguage, invoiceLineDTO, invoiceLine);
                invoiceLineDTO.setCode(invoiceLine.getCode());
                invoiceLineDTO.setLineNumber(invoiceLine.getLineNumber());

                // The sales wearer name on the product line wins; otherwise the name comes from
                // the map loaded per invoice.
                String salesWearerName = null;
                if (hasTradeSalesWearer) {
                    if (invoiceLineProduct != null && invoiceLineProduct.getSalesWearerName() != null) {
                        salesWearerName = invoiceLineProduct.getSalesWearerName();
                    } else {
                        salesWearerName = salesWearersByInvoiceLines.get(invoiceLine.getID());
                    }
                }

                // Rent product lines of sub type 1 or 2 with a wearer show the product's short
                // description followed by the wearer's full name. If the product has no short
                // description, the description is "".
                if (invoiceLineProduct != null && invoiceLineProduct.getProduct() != null && invoiceLineProduct.getWearerEmployment() != null
                        && invoiceLineProduct.getWearerEmployment().getWearer() != null
                        && invoiceLine.getInvoiceLineType().getID() == 1L
                        && (invoiceLineProduct.getInvoiceLineSubType() == 1L
                        || invoiceLineProduct.getInvoiceLineSubType() == 2L)) {

                    String productDescription = null;

                    productDescription = invoiceLineProduct.getProduct().getShortDescription();

                    invoiceLineDTO.setDescription(productDescription == null ? ""
                            : productDescription + " " + invoiceLineProduct.getWearerEmployment().getWearer().getFullName());

                } else if (salesWearerName != null) {
                    // Without wearer details, a sales wearer name is appended to the line
                    // description.
                    invoiceLineDTO.setDescription(invoiceLine.getDescription() + " " + salesWearerName);
                } else {
                    invoiceLineDTO.setDescription(invoiceLine.getDescription());
                }

                // Lines that are not product lines get "" for size, finishing method and locker.
                if (invoiceLineProduct != null) {
                    invoiceLineDTO.setSizeCode(
                            (invoiceLineProduct.getSizeDefinition() == null ? "" : invoiceLineProduct.getSizeDefinition().getCode()));
                    invoiceLineDTO.setFinMethodCode((invoiceLineProduct.getFinishingMethod() == null ? ""
                            : invoiceLineProduct.getFinishingMethod().getCode()));

                    if (invoiceLineProduct.getWearerEmployment() != null) {
                        invoiceLineDTO.setWearerNumber(invoiceLineProduct.getWearerEmployment().getWearer().getWearerNumber());

                        // Locker shown as "bank-locker"
                        StringBuilder bankLocker = new StringBuilder();
                        // The locker is shown as "bank-locker". Bank "B2" with locker "17" gives
                        // "B2-17", a missing bank gives "17", and a missing locker gives "B2-".
                        if (invoiceLineProduct.getWearerEmployment().getLocker() != null) {
                            if (invoiceLineProduct.getWearerEmployment().getLocker().getBank() != null) {
                                bankLocker.append(invoiceLineProduct.getWearerEmployment().getLocker().getBank() + "-");
                            }
                            if (invoiceLineProduct.getWearerEmployment().getLocker().getLocker() != null) {
                                bankLocker.append(invoiceLineProduct.getWearerEmployment().getLocker().getLocker());
                            }
                        }
                        invoiceLineDTO.setWearerLocker(bankLocker.toString());

                    } else {
                        invoiceLineDTO.setWearerLocker("");
                    }
                } else {
                    invoiceLineDTO.setSizeCode("");
                    invoiceLineDTO.setFinMethodCode("");
                    invoiceLineDTO.setWearerLocker("");
                }

                // The wearer employment's wearer comes first, then the sales wearer name, then "".
                if (invoiceLineProduct != null && invoiceLineProduct.getWearerEmployment() != null) {
                    invoiceLineDTO.setWearerName(invoiceLineProduct.getWearerEmployment().getWearer().getFullName());
                } else if (salesWearerName != null) {
                    invoiceLineDTO.setWearerName(salesWearerName);
                } else {
                    invoiceLineDTO.setWearerName("");
                }

                // The tax type is copied as it stands for every line.
                invoiceLineDTO.setTaxType(invoiceLine.getTaxType());

                // Kept locally because the minimum quantity rule below needs billing method 2.
                long billingmethod = 0;
                if (invoiceLineProduct != null) {
                    invoiceLineDTO.setBillingMethod(invoiceLineProduct.getBillingMethod());
                    billingmethod = invoiceLineProduct.getBillingMethod();
                } else {
                    invoiceLineDTO.setBillingMethod(0);
                }
                if (invoiceLineProduct != null && invoiceLineProduct.getDeliverySchemeCode() != null) {
                    invoiceLineDTO.setFrequencyCode(invoiceLineProduct.getDeliverySchemeCode());
                } else {
                    invoiceLineDTO.setFrequencyCode("");
                }
                // Line types 3 and 4 send the raw delivered and inventory quantities. Other
                // product lines turn the value -999 into 0, and types 7 and 8 always send a
                // delivered quantity of 0.
                if (invoiceLineProduct != null) {
                    if (invoiceLine.getInvoiceLineType().getID() == 4L
                            || invoiceLine.getInvoiceLineType().getID() == 3L) {
                        invoiceLineDTO.setDelQty((int) invoiceLineProduct.getDeliveredQty());
                        invoiceLineDTO.setInvQty((int) invoiceLineProduct.getInventoryQty());
                    } else {
                        // For example, a type 1 line with a delivered quantity of -999 sends 0,
                        // while a type 3 line would send -999.
                        if (invoiceLineProduct.getDeliveredQty() == -999
                                || invoiceLine.getInvoiceLineType().getID() == 7L
                                || invoiceLine.getInvoiceLineType().getID() == 8L) {
                            invoiceLineDTO.setDelQty(0);
                        } else {
                            invoiceLineDTO.setDelQty((int) invoiceLineProduct.getDeliveredQty());
                        }

                        // The same -999 rule applies to the inventory quantity, regardless of line
                        // type.
                        if (invoiceLineProduct.getInventoryQty() == -999) {
                            invoiceLineDTO.setInvQty(0);
                        } else {
                            invoiceLineDTO.setInvQty((int) invoiceLineProduct.getInventoryQty());
                        }
                    }
                } else {
                    invoiceLineDTO.setDelQty(0);
                    invoiceLineDTO.setInvQty(0);
                }

                // The int casts drop any fraction, so 2.7 becomes 2.
                invoiceLineDTO.setPrebilledQty((int) invoiceLine.getBilledQty());

                invoiceLineDTO.setAdjQty((int) invoiceLine.getAdjustmentBilledQty());

                if (invoiceLineProduct != null) {
                    invoiceLineDTO.setAdjDelQty((int) invoiceLineProduct.getAdjustmentDeliveredQty());
                } else {
                    invoiceLineDTO.setAdjDelQty(0);
                }

                // The discount is taken off the unit price. For example, a price of 20 with a 15
                // percent discount gives 17.
                double netPrice = invoiceLine.getPrice() * ((double) 100 - invoiceLine.getDiscountPercentage()) / 100;

                invoiceLineDTO.setPrebilledAmt(invoiceLine.getAmount());
                // The adjustment amount is the adjusted amount minus the original, and 0 without
                // an adjustment reason. For example, 50 adjusted to 45 gives -5.
                invoiceLineDTO.setAdjAmt(invoiceLine.getAdjustmentReason() == null ? 0
                        : invoiceLine.getAdjustmentAmount() - invoiceLine.getAmount());

                invoiceLineDTO.setPrice(netPrice);

                // InvoiceLineVarious specific data
                if (invoiceLineVarious != null) {
                    invoiceLineDTO.setPercentage(invoiceLineVarious.getPercentage());
                    invoiceLineDTO.setOverAmt(invoiceLineVarious.getOverAmount());
                    invoiceLineDTO.setTransactionDate(ABSDateUtils.fromDateToLong(invoiceLineVarious.getTransactionDate()));
                } else {
                    invoiceLineDTO.setPercentage(0.0);
                    invoiceLineDTO.setOverAmt(0.0);
                    invoiceLineDTO.setTransactionDate(0L);
                }

                // A line without an adjustment reason sends -1 as its reason ID.
                invoiceLineDTO.setAdjReason_id(invoiceLine.getAdjustmentReason() == null ? (long) -1
                        : invoiceLine.getAdjustmentReason().getID());
                invoiceLineDTO.setExtend(invoiceLine.isExtend());
                invoiceLineDTO.setSubjectToMin(invoiceLine.isSubjectToMinimum());

                // Line type 16 sends the customer's own or default special charge limits. For a
                // fixed-amount charge only the fixed flag is set, and when nothing is found
                // neither is set.
                if (invoiceLine.getInvoiceLineType().getID() == 16L) {
                    CustomerSpecialCharge csc = null;
                    try {
                        csc = pdCustomerSpecialCharge.getCustomerSpecialChargeMinMaxSpecificOrDefault(invoiceDTO.getCustomerID(),
                                invoiceLine.getCode());
                    } catch (Exception ex) {
                        writeError(ex.getMessage(), ex);
                    }
                    // When a limit is not set, -999 is passed through unchanged.
                    if (csc != null && !csc.isFixedAmount()) {
                        invoiceLineDTO.setMinAmount(csc.isHasMinim() == true || csc.getMinimumAmount() != -999 ? csc.getMinimumAmount() : -999);
                        invoiceLineDTO.setMaxAmount(csc.isHasMaxim() == true || csc.getMaximumAmount() != -999 ? csc.getMaximumAmount() : -999);
                        invoiceLineDTO.setIsFixedAmountSpecialCharge(false);
                    } else if (csc != null && csc.isFixedAmount()) {
                        invoiceLineDTO.setIsFixedAmountSpecialCharge(true);
                    }
                } else {
                    invoiceLineDTO.setIsFixedAmountSpecialCharge(false);
                }

                //Setting the SpecialCharges on the Invoice Line DTO objects
                List<String> lineSpecialCharges = getSpecialChargesForInvoiceLineID(specialChargeCodeForInvoiceLines, invoiceLine.getID());
                // The invoice's special charges fill up to five slots in order, and each slot
                // shows a code only if this line carries it. For example, invoice codes [A, B, C]
                // with line codes [B] give "", "B", "".
                for (int i = 0; i < invoiceSpecialCharges.size(); i++) {
                    int size = invoiceSpecialCharges.size();
                    invoiceLineDTO.setSpecialChargeCodes(new String[size]);

                    switch (i) {
                        case 0:
                            if (lineSpecialCharges != null && lineSpecialCharges.contains(invoiceSpecialCharges.get(i))) {
                                invoiceLineDTO.setSpecialChargeCode1(invoiceSpecialCharges.get(i).toString());
                            } else {
                                invoiceLineDTO.setSpecialChargeCode1("");
                            }
                            break;
                        case 1:
                            if (lineSpecialCharges != null && lineSpecialCharges.contains(invoiceSpecialCharges.get(i))) {
                                invoiceLineDTO.setSpecialChargeCode2(invoiceSpecialCharges.get(i).toString());
                            } else {
                                invoiceLineDTO.setSpecialChargeCode2("");
                            }
                            break;
                        case 2:
                            if (lineSpecialCharges != null && lineSpecialCharges.contains(invoiceSpecialCharges.get(i))) {
                                invoiceLineDTO.setSpecialChargeCode3(invoiceSpecialCharges.get(i).toString());
                            } else {
                                invoiceLineDTO.setSpecialChargeCode3("");
                            }
                            break;
                        case 3:
                            if (lineSpecialCharges != null && lineSpecialCharges.contains(invoiceSpecialCharges.get(i))) {
                                invoiceLineDTO.setSpecialChargeCode4(invoiceSpecialCharges.get(i).toString());
                            } else {
                                invoiceLineDTO.setSpecialChargeCode4("");
                            }
                            break;
                        case 4:
                            if (lineSpecialCharges != null && lineSpecialCharges.contains(invoiceSpecialCharges.get(i))) {
                                invoiceLineDTO.setSpecialChargeCode5(invoiceSpecialCharges.get(i).toString());
                            } else {
                                invoiceLineDTO.setSpecialChargeCode5("");
                            }
                            break;
                        default:
                            break;
                    }
                }
                //END: Setting the SpecialCharges on the Invoice Line DTO objects

                //Fill Minimum Quantity, Minimum Frequency and Minimum Percentage
                double minQty = 0;
                int minFreq = 0;
                double minPerc = 0;

                // Minimums apply only to rent lines (type 1) with billing method 2. For example, a
                // minimum percentage of 80 on an inventory of 25 gives round(20.0) = 20; a
                // percentage of 0 uses the plpc minimum quantity.
                if (invoiceLine.getInvoiceLineType().getID() == 1L
                        && billingmethod == 2L && invoiceLineProduct != null) {
                    if (invoiceLineProduct.getMinPercentage() == 0) {
                        minQty = invoiceLineProduct.getMinQuantity();
                    } else {
                        minQty = ABSNumberUtils.round((invoiceLineProduct.getMinPercentage() * invoiceLineProduct.getInventoryQty() / 100), 0);
                    }
                    minPerc = invoiceLineProduct.getMinPercentage();

                    if (invoiceLineProduct.getProductListPerCustomer() != null) {
                        minFreq = invoiceLineProduct.getProductListPerCustomer().getMinFrequency();
                    }
                }
                invoiceLineDTO.setMinQty(minQty);
                invoiceLineDTO.setMinFreq(minFreq);
                invoiceLineDTO.setMinPerc(minPerc);

                //Return SER info for Straight-Even Replacement;
                //soil count method 3 skips the SER logic, otherwise SER takes the soil count method
                int ser = 0;
                long qtyToPick = 0;
                // SER needs a rent or type 2 line whose product line has a product, size,
                // finishing method and plpc.
                if ((invoiceLine.getInvoiceLineType().getID() == 1L
                        || invoiceLine.getInvoiceLineType().getID() == 2L)
                        && invoiceLineProduct != null && invoiceLineProduct.getProduct() != null
                        && invoiceLineProduct.getSizeDefinition() != null && invoiceLineProduct.getFinishingMethod() != null
                        && invoiceLineProduct.getProductListPerCustomer() != null) {
                    // For example, a straight-even-exchange plpc with soil count method 2 gives
                    // ser 2. Method 3, or a plpc without straight-even exchange, leaves ser at 0
                    // and skips the pick-quantity query.
                    if (invoiceLineProduct.getProductListPerCustomer().getSoilCountMethod() != 3) {
                        if (invoiceLineProduct.getProductListPerCustomer().isStraightEvenExchange()) {
                            ser = invoiceLineProduct.getProductListPerCustomer().getSoilCountMethod();
                        }
                    }

                    // A failure of the pick-quantity query is logged and leaves qtyToPick at 0.
                    if (ser != 0) {
                        try {
                            writeMessage("Start pdStraightEvenReturn.getQtyToPick", 6);
                            qtyToPick = pdStraightEvenReturn.getQtyToPick(invoiceDTO.getCustomerID(), invoiceDTO.getStop().getOriginalID(), invoiceLineProduct.getProduct().getID(),
                                    invoiceLineProduct.getSizeDefinition().getID(), invoiceLineProduct.getFinishingMethod().getID(), ABSDateUtils.fromLongToDate(invoiceDTO.getInvoiceDate()));
                            writeMessage("End pdStraightEvenReturn.getQtyToPick", 6);
                        } catch (Exception ex) {
                            writeError(ex.getMessage(), ex);
                        }
                    }
                }
                invoiceLineDTO.setSer(ser);
                invoiceLineDTO.setQtyToPick(qtyToPick);

                // Only SER values other than 0 and 1 turn the pick quantity into a pick-up
                // quantity. For example, ser 2 with qtyToPick 6 sends 6, while ser 1 sends 0.
                if (ser == 1 || ser == 0) {
                    invoiceLineDTO.setPickUpQty(0);
                } else {
                    invoiceLineDTO.setPickUpQty(qtyToPick);
                }

                // The line's tax group code is matched against the rows loaded for the customer's
                // country and state; with no match, the flag is false.
                if (invoiceLine.getTaxGroup() != null) {
                    String taxGroupCode = invoiceLine.getTaxGroup().getCode();
                    invoiceLineDTO.setSuppressStateTax(suppressStateTaxForTaxGroups.stream().filter((DTOSuppressStateTaxForTaxGroup stateTaxForGroup) ->
                            stateTaxForGroup.getTaxGroupCode().equals(taxGroupCode)).map(DTOSuppressStateTaxForTaxGroup::isSuppressStateTax).
                            findAny().orElse(false));
                } else {
                    invoiceLineDTO.setSuppressStateTax(false);
                }

                // A product line without a plpc gets one looked up for the invoice date. A missing
                // size or finishing method is passed as -1, and the result is stored on the line
                // under both setters.
                if (invoiceLineProduct != null && invoiceLineProduct.getProduct() != null) {
                    if (invoiceLineProduct.getProductListPerCustomer() == null) {
                        try {
                            ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(ABSMobileUtils.fromLongToDateForMobile(invoiceDTO.getInvoiceDate(),
                                    MobileAppCode.RA, getRAVersion()), invoiceDTO.getCustomerID(), invoiceLineProduct.getProduct().getID(),
                                    invoiceLineProduct.getSizeDefinition() != null ? invoiceLineProduct.getSizeDefinition().getID() : -1, invoiceLineProduct.getFinishingMethod() != null ? invoiceLineProduct.getFinishingMethod().getID() : -1);
                            invoiceLineProduct.setProductListPerCustomer(plpc);
                            invoiceLineProduct.setPLPC(plpc);
                        } catch (Exception ex) {
                            writeError(ex.getMessage(), ex);
                        }
                    }
                    // Source method 1 takes the soil count percentage, 2 the inventory percentage
                    // and 4 the billed quantity percentage; any other method sends 0.
                    if (invoiceLineProduct.getProductListPerCustomer() != null) {
                        invoiceLineDTO.setSrcMethod(invoiceLineProduct.getProductListPerCustomer().getSrcMethod());
                        switch (invoiceLineProduct.getProductListPerCustomer().getSrcMethod()) {
                            case 1:
                                invoiceLineDTO.setSrcPercentage(invoiceLineProduct.getProductListPerCustomer().getSrcPercentageSoilCount());
                                break;
                            case 2:
                                invoiceLineDTO.setSrcPercentage(invoiceLineProduct.getProductListPerCustomer().getSrcPercentageInventory());
                                break;
                            case 4:
                                invoiceLineDTO.setSrcPercentage(invoiceLineProduct.getProductListPerCustomer().getSrcPercentageBilledQty());
                                break;
                            default:
                                invoiceLineDTO.setSrcPercentage((double) 0);
                        }
                    } else {
                        invoiceLineDTO.setSrcMethod(0);
                        invoiceLineDTO.setSrcPercentage((double) 0);
                    }
                } else {
                    invoiceLineDTO.setSrcMethod(0);
                    invoiceLineDTO.setSrcPercentage((double) 0);
                }

                // Copies the total tax and tax percentage from the extra info whose ID equals the
                // line ID, when there is one.
                if (hasVertexTaxModule) {
                    fillInvoiceLineDTOTaxesForVertex(invoiceLineExtraInfos, invoiceLineDTO, invoiceLine.getID());
                }

                // Adds the loss weeks, the loss special charge marker and the wearer inventory ID
                // for extended loss lines.
                fillInvoiceLineDTOLossInfo(invLinesWithSpecialChargeLinePercForLost, wearerInvForInvoiceLinesForInvHeaderID,
                        invoiceLineDTO, invoiceLine);

                // The result is created lazily and stays null when every line was skipped.
                if (invoiceLineDTOList == null) {
                    invoiceLineDTOList = new ArrayList<>();
                }

                invoiceLineDTOList.add(invoiceLineDTO);

                // Resetting both references keeps a product or various line from carrying over to
                // a following plain line.
                invoiceLineProduct = null;
                invoiceLineVarious = null;
            }
        }
        return invoiceLineDTOList;
    }

	/**
	 * Attaches a bare plpc to a product line when the integrity check needs it. The plpc is found
	 * by the delivered-to customer, product, size, finishing method and invoice date. Only its
	 * soil count method is read and set. A lookup error is logged and leaves the line unchanged.
	 */
	private void loadPLPCForInvoiceLineProduct(InvoiceLineProduct invoiceLineProduct) {
		// Returns at once for lines that are not product lines, that already have a plpc, or that
		// the integrity check does not need.
		if (!haveToLoadPLPCDetailsForIntegrityCheck(invoiceLineProduct)) {
			return;
		}

		try {
			// A returned ID of 0 or less means no plpc, and nothing is attached.
			long plpcID = pdProductListPerCustomer.getPlpcId(invoiceLineProduct.getInvoiceHeader().getDelToCustomerID(),
					invoiceLineProduct.getProduct().getID(), invoiceLineProduct.getSizeDefinition().getID(),
					invoiceLineProduct.getFinishingMethod().getID(), invoiceLineProduct.getInvoiceHeader().getInvoiceDate());

			if (plpcID > 0) {
				ProductListPerCustomer plpc = new ProductListPerCustomer(plpcID);

				// Only the SOILCOUNTMETHOD column is read, so the attached plpc carries nothing
				// else.
				long soilCountMethod = helperService.getFirstID("PRODUCTLISTPERCUSTOMER", "SOILCOUNTMETHOD",
						"PRODUCTLISTPERCUSTOMER_ID", Long.valueOf(plpcID));
				plpc.setSoilCountMethod((int) soilCountMethod);

				invoiceLineProduct.setProductListPerCustomer(plpc);
			}
		} catch (ServerArchipelException e) {
			writeError(e.getMessage(), e);
		}
	}

	// Only product lines (line types 1 and 2) of invoice type 1 without a loaded PLPC need the lookup
	private boolean haveToLoadPLPCDetailsForIntegrityCheck(InvoiceLineProduct invoiceLineProduct) {
		// isDataIntegrityChecks is part of the rule, because only the integrity counters use the
		// plpc loaded here.
		return isDataIntegrityChecks && invoiceLineProduct != null
				&& invoiceLineProduct.getProductListPerCustomer() == null
				&& invoiceLineProduct.getInvoiceHeader().getInvoiceType() == 1
				&& (((InvoiceLine) invoiceLineProduct).getInvoiceLineType().getID() == 1L
						|| ((InvoiceLine) invoiceLineProduct).getInvoiceLineType().getID() == 2L);
	}

	/**
	 * Returns the distinct special charge codes of one invoice line, or an empty list when the
	 * line has none.
	 */
	private List<String> getSpecialChargesForInvoiceLineID(
			List<DTOSpecialChargeCodeForInvoiceLine> specialChargeCodeForInvoiceLines, long invoiceLineID) {
		// distinct() keeps each code once even if the batch query returned it more than once.
		return specialChargeCodeForInvoiceLines.stream()
		        .filter(scc -> scc.getInvoiceLineID() == invoiceLineID)
		        .map(DTOSpecialChargeCodeForInvoiceLine::getSpecialChargeCode)
		        .distinct()
		        .collect(Collectors.toList());
	}

	/**
	 * Looks up the extra info whose ID equals the invoice line ID. Without a match, the tax fields
	 * of the DTO stay as they were.
	 */
	private void fillInvoiceLineDTOTaxesForVertex(List<InvoiceLineExtraInfo> invoiceLineExtraInfos,
			InvoiceLineDTO invoiceLineDTO, long invoiceLineID) {
		// A parallel stream with findAny is enough, since at most one entry is expected per line
		// ID.
		InvoiceLineExtraInfo invoiceLineExtraInfo = invoiceLineExtraInfos.parallelStream()
		        .filter(ilei -> ilei.getID() == invoiceLineID)
		        .findAny()
		        .orElse(null);
		if (invoiceLineExtraInfo != null) {
			invoiceLineDTO.setTotalTax(invoiceLineExtraInfo.getTotalTax());
			invoiceLineDTO.setTaxPercentage(invoiceLineExtraInfo.getTotalTaxPercentage());
		}
	}

	/**
	 * Adds the loss data to an invoice line DTO. Every line gets its loss weeks to go. Type 16
	 * lines listed as loss special charges get "Y". Type 9 lines get the matching wearer inventory
	 * ID, or -1.
	 */
	private void fillInvoiceLineDTOLossInfo(List<Long> invoiceLinesWithSpecialChargeLinePercForLost,
			List<DTOWearerInventoryForInvoiceLine> wearerInventoryForInvoiceLines,
			InvoiceLineDTO invoiceLineDTO, InvoiceLine invoiceLine) {
		long invoiceLineID = invoiceLine.getID();

		// The loss weeks are copied for every line type.
		invoiceLineDTO.setLossWeeksToGo(invoiceLine.getLossWeeksToGo());
		if (invoiceLine.getInvoiceLineType().getID() == 16L
				&& !invoiceLinesWithSpecialChargeLinePercForLost.isEmpty()
				&& invoiceLinesWithSpecialChargeLinePercForLost.contains(invoiceLine.getID())) {
			invoiceLineDTO.setLossSpecialCharge("Y");
		}
		// Type 9 lines with no matching wearer inventory entry send -1.
		if (invoiceLine.getInvoiceLineType().getID() == 9L) {
			DTOWearerInventoryForInvoiceLine dtoWearerInventoryForInvoiceLine = wearerInventoryForInvoiceLines.parallelStream()
			        .filter(dto -> dto.getInvoiceLineID() == invoiceLineID)
			        .findFirst()
			        .orElse(null);
			invoiceLineDTO.setExtWearerInventoryID(dtoWearerInventoryForInvoiceLine != null
			                ? dtoWearerInventoryForInvoiceLine.getWearerInventoryID() : -1L);
		}
	}

	// Some line types show their sub type description instead of the line type description
	private void setLineTypeDescription(Language plantLanguage, InvoiceLineDTO invoiceLineDTO, InvoiceLine invoiceLine) {
		// The sub type description is used in these cases. With budget protection: type 9 with sub
		// type 31, type 11 with sub types 26 to 32, or sub type 33 when the MLP module is also on.
		// Types 13 and 14 with sub type 1 also use it, and so does type 10 with the AUS module.
		if ((hasBudgetProtectionModule && (invoiceLine.getInvoiceLineType().getID() == 9L
		                && invoiceLine.getInvoiceLineSubType() == 31
		                || invoiceLine.getInvoiceLineType().getID() == 11L
		                        && (invoiceLine.getInvoiceLineSubType() == 26 || invoiceLine.getInvoiceLineSubType() == 27
		                                || invoiceLine.getInvoiceLineSubType() == 28
		                                || invoiceLine.getInvoiceLineSubType() == 29
		                                || invoiceLine.getInvoiceLineSubType() == 30
		                                || invoiceLine.getInvoiceLineSubType() == 31
		                                || invoiceLine.getInvoiceLineSubType() == 32
		                                || hasBudgetProtectionMLPModule && invoiceLine.getInvoiceLineSubType() == 33)))
		        || (invoiceLine.getInvoiceLineType().getID() == 14L
		                        && invoiceLine.getInvoiceLineSubType() == 1)
		        || (invoiceLine.getInvoiceLineType().getID() == 13L
		                && invoiceLine.getInvoiceLineSubType() == 1)
		        || (hasAUSCustomModule && invoiceLine.getInvoiceLineType().getID() == 10L)) {
			// Any other line takes the line type description in the plant language, or the factory
			// description when no translation exists.
			invoiceLineDTO.setLineTypeDesc(invoiceLine.getInvoicelineSubTypeDescription());
		} else {
			invoiceLineDTO
			        .setLineTypeDesc(invoiceLine.getInvoiceLineType().getDescription(plantLanguage) != null
			                        && invoiceLine.getInvoiceLineType().getDescription(plantLanguage).getDescription() != null
			                                ? invoiceLine.getInvoiceLineType().getDescription(plantLanguage).getDescription()
			                                : invoiceLine.getInvoiceLineType().getFactoryDescription());
		}
	}

	/**
	 * Returns the description of the object in the given language, or "" when it has none in that
	 * language.
	 */
	protected String getDescriptionToExport(PersistentObjectDesc poDesc, Language plantLanguage) {
	    // The description object is fetched once and then null-checked before use.
	    DescriptionObject dObj = poDesc.getDescription(plantLanguage);
	    if(dObj == null){
	        return "";
	    }
	    return dObj.getDescription();
	}


	/**
	 * Uploads/saves the latest information of a route.<br>
	 * 
	 * @param appVersion - Current Route Assistant Version.
	 * @param operationName - Name of the called operation.
	 * @param mobileUser - User connecting from the mobile device.
	 * @param plantCode - Plant for which the route is processed.
	 * @param mobileDeviceCode - Code of the mobile device.<br> Important to validate the mobile device record exists.
	 * @param transactionList - List of transactions to be applied to ABSolute.
	 * @param routeControlIDsParam - List with all route control identifiers for which this method is called.
	 * @return "OK", followed by the already settled route control identifiers if there are any,
	 *         or an error code if the mobile device record is locked
	 * @throws ServerArchipelException
	 */
	public String uploadRouteData(String appVersion, String operationName, String mobileUser, String plantCode,
			String mobileDeviceCode, List<TransactionDTO> transactionList, List<Long> routeControlIDsParam)
			throws ServerArchipelException {
		// Flow of an upload. Validate and lock the device, then drop transactions already stored
		// from an earlier upload. Then skip routes already settled and sort the rest into lists by
		// type code. The lists are processed in a fixed order: delivery, garments, flags,
		// replacements, soil and delivery scans, invoicing, stops, safety, mat transport, route
		// start and end, scan returns, services, contracts, one-off orders. Invoices to email go
		// to a background thread. The result is "OK", or "OK [15, 16]" when routes 15 and 16 were
		// already settled.
		Timestamp today = null;
		List<Long> alreadySettledRouteControlIds;
		Map<Long, List<TransactionDTO>> allInvoiceAdjAndSettleTransHM;
		// Decides in the finally block whether the RA log may be closed, since the email thread
		// still writes to it.
		boolean hasInvoicesToBeEmailed = false;
		// the version received as a parameter will be saved in the mobile device record
		versionPDA = appVersion;

		try {
			// validate general information and plant
			validateRequest(plantCode, mobileDeviceCode, mobileUser, operationName);
			// A locked device record returns "ERR_MOBILE_DEVICE_RECORD_LOCKED_UPLOAD" as the
			// result, without throwing.
			String updateMobileDeviceResult = updateAndLockMobileDevice();
			if (updateMobileDeviceResult != null) {
				return updateMobileDeviceResult;
			}
			// Resent transactions already stored for these routes are removed first. For example,
			// a resend of 10 transactions, 7 of them stored earlier, leaves 3 to process.
			List<TransactionDTO> transList = getTransactionListToBeProcessed(transactionList);
			// set the default workstation for the Pa
			session.setWorkstation(mobileDevice.getPackingAssistantWorkstation());
			writeMessage("");
			writeMessage("START uploadRouteData for user " + mobileUser + " from plant " + plantCode + " mobile device "
					+ mobileDeviceCode);
			writeMessage("RA version:" + appVersion);

			// At debug level 6 or higher, the full received list is logged, including the
			// transactions just filtered out.
			if (debugLevel >= 6) {
				// in debug mode, the list of transactions is logged
				writeDebug("Received Transaction List :");
				for (TransactionDTO itTrans : transactionList) {
					writeDebug(itTrans.toString());
				}
			}
			// initiate the variables for all types of transactions
			alreadySettledRouteControlIds = null;
			allInvoiceAdjAndSettleTransHM = null; // will be a hash map for invoice ids --> transactions
			List<TransactionDTO> allRouteTrans = null;
			List<TransactionDTO> allRouteSafety = null;
			List<TransactionDTO> allStopTrans = null;
			List<TransactionDTO> allGarmentTrans = null;
			List<TransactionDTO> allGarmentFlagTrans = null;
			List<TransactionDTO> allGarmentReplaceAndDamageTrans = null;
			List<TransactionDTO> allGarmentSoilAndDeliveryTrans = null;
			List<TransactionDTO> allDeliveryTrans = null;
			List<TransactionDTO> allGarmentScanReturnTrans = null;
			List<TransactionDTO> allStatementTransactions = null;
			List<TransactionDTO> allContractTransactions = null;
			List<TransactionDTO> allServiceTransactions = null;
			List<TransactionDTO> allOneOffOrderTransactions = null;
			List<TransactionDTO> allMatTransportTransactions = null;
			List<String> stopIds = new ArrayList<>();
			List<String> routeControlIds = new ArrayList<>();
			List<String> wearerInvIds = new ArrayList<>();

			writeMessage("Start Import Transactions");
			if (transList != null && !transList.isEmpty()) {
				TransactionDTO transDTO = null;
				ListIterator<TransactionDTO> transItr = transList.listIterator();
				int transType = -1;
				// log the route control id with the messages
				getRaLog().setLoggingRouteControlId(true);
				// get the already settled route controller identifiers
				alreadySettledRouteControlIds = getAlreadySettledRouteList(transList);
				// process the transactions one by one and assign them to the proper list based on the transaction type
				while (transItr.hasNext()) {
					// The route control ID is set for logging before anything else, so each log
					// line names the route of the transaction being sorted.
					transDTO = transItr.next();
					// Sorting rules: 100–101 route, 102–103 safety, 200–299 stop, 300–350 without
					// 308–310 garment, 400–419 delivery, 420–431 mat transport, 500–599 contract,
					// 600–699 ignored. 700–707 and 310 go to invoice adjust/settle, keyed by
					// invoice ID. 800 is flags, 801/806 replace, 803/808 soil and delivery, 804
					// scan return, 750–752 statements, 850–856 services, 360–362 one-off orders.
					// Any other code, such as 308, is dropped.
					transType = transDTO.getType();
					setLogRouteControlID(transDTO.getRouteID());
					// save all stop ids
					if (transDTO.getStopID() != null && transDTO.getRouteID() != null) {
						// Stop and route IDs are kept as unique strings, for the AUS replace
						// processing and the route manager lookup.
						if (stopIds.indexOf(transDTO.getStopID().toString()) < 0)
							stopIds.add(transDTO.getStopID().toString());
						// add the route id to the list of route ids only if not already there
						if (routeControlIds.indexOf(transDTO.getRouteID().toString()) < 0)
							routeControlIds.add(transDTO.getRouteID().toString());
					}
					// add the route control to the parameter for error
					if (transDTO.getRouteID() != null && routeControlIDsParam.indexOf(transDTO.getRouteID()) < 0)
						routeControlIDsParam.add(transDTO.getRouteID());
					// skip the transactions where the route control has already been settled
					if (alreadySettledRouteControlIds.contains(transDTO.getRouteID())) {
						// Transactions of an already settled route are skipped. Their stop and
						// route IDs are still recorded above, and their route is still added to
						// routeControlIDsParam.
						continue;
					}
					// validate the range of the current transaction type and save it to the corresponding list
					if (transType >= 100
							&& transType <= 101) {
						if (allRouteTrans == null)
							allRouteTrans = new ArrayList<>();
						allRouteTrans.add(transDTO);
					}
					else if (transType >= 102
							&& transType <= 103) {
						if (allRouteSafety == null)
							allRouteSafety = new ArrayList<>();
						allRouteSafety.add(transDTO);
					}
					else if (transType >= 200
							&& transType <= 299) {
						if (allStopTrans == null)
							allStopTrans = new ArrayList<>();
						allStopTrans.add(transDTO);
					}
					else if (transType >= 300
							&& transType <= 350
							&& transType != 308
							&& transType != 309
							&& transType != 310) {
						if (allGarmentTrans == null)
							allGarmentTrans = new ArrayList<>();
						allGarmentTrans.add(transDTO);
					}
					else if (transType >= 400
							&& transType <= 419) {
						if (allDeliveryTrans == null)
							allDeliveryTrans = new ArrayList<>();
						allDeliveryTrans.add(transDTO);
					}
					else if (transType >= 500
							&& transType <= 599) {
						if (allContractTransactions == null)
							allContractTransactions = new ArrayList<>();
						allContractTransactions.add(transDTO);
					}
					else if (transType >= 600
							&& transType <= 699) {
						// nothing to be done
					}
					else if (transType == 701
							|| transType == 702
							|| transType == 703
							|| transType == 704
							|| transType == 705
							|| transType == 700
							|| transType == 310
							|| transType == 706
							|| transType == 707) {
						// Adjustment and settlement transactions are grouped by invoice ID. For
						// example, three transactions for invoice 55 end up in one list under key
						// 55.
						if (allInvoiceAdjAndSettleTransHM == null)
							allInvoiceAdjAndSettleTransHM = new HashMap<>();
						ArrayList<TransactionDTO> allInAdjAndSettleTrans = (ArrayList<TransactionDTO>) allInvoiceAdjAndSettleTransHM
								.get(transDTO.getInvoiceID());
						if (allInAdjAndSettleTrans == null)
							allInAdjAndSettleTrans = new ArrayList<>();
						allInAdjAndSettleTrans.add(transDTO);
						allInvoiceAdjAndSettleTransHM.put(transDTO.getInvoiceID(), allInAdjAndSettleTrans);
					}
					else if (transType == 800) {
						if (allGarmentFlagTrans == null)
							allGarmentFlagTrans = new ArrayList<>();
						allGarmentFlagTrans.add(transDTO);
					}
					else if (transType == 801
							|| transType == 806) {
						// With the UNF module, replacement scans without a positive wearer ID and
						// wearer inventory ID are rejected with a log line. With the AUS module,
						// the wearer inventory IDs are also collected for the billing adjustment
						// step.
						if (allGarmentReplaceAndDamageTrans == null)
							allGarmentReplaceAndDamageTrans = new ArrayList<>();
						if (hasUNFCustomModule) {
							if (transDTO.getWearerID() == null || transDTO.getWearerID() <= 0
									|| transDTO.getWearerInvID() == null || transDTO.getWearerInvID() <= 0)
								writeMessage("Scanned garment with id code : " + transDTO.getString1()
										+ " was rejected because wearer or wearer inventory id's were not found!");
							else
								allGarmentReplaceAndDamageTrans.add(transDTO);
						}
						else {
							allGarmentReplaceAndDamageTrans.add(transDTO);
						}
						// for AUS collect the wearer inventory ids
						if (hasAUSCustomModule && transDTO.getWearerInvID() != null
								&& wearerInvIds.indexOf(transDTO.getWearerInvID().toString()) < 0)
							wearerInvIds.add(transDTO.getWearerInvID().toString());
					}
					else if (transType == 803
							|| transType == 808) {
						if (allGarmentSoilAndDeliveryTrans == null)
							allGarmentSoilAndDeliveryTrans = new ArrayList<>();
						allGarmentSoilAndDeliveryTrans.add(transDTO);
					}
					else if (transType == 804) {
						if (allGarmentScanReturnTrans == null)
							allGarmentScanReturnTrans = new ArrayList<>();
						if (hasUNFCustomModule) {
							if (transDTO.getWearerID() == null || transDTO.getWearerID() <= 0
									|| transDTO.getWearerInvID() == null || transDTO.getWearerInvID() <= 0)
								writeMessage("Scanned garment with id code : " + transDTO.getString1()
										+ " was rejected because wearer or wearer inventory id's were not found!");
							else
								allGarmentScanReturnTrans.add(transDTO);
						}
						else {
							allGarmentScanReturnTrans.add(transDTO);
						}
					}
					else if (transType == 750
							|| transType == 751
							|| transType == 752) {
						if (allStatementTransactions == null)
							allStatementTransactions = new ArrayList<>();
						allStatementTransactions.add(transDTO);
					}
					else if (transType >= 850
							&& transType <= 856) {
						if (allServiceTransactions == null)
							allServiceTransactions = new ArrayList<>();
						allServiceTransactions.add(transDTO);
					}
					else if (transType == 360
							|| transType == 361
							|| transType == 362) {
						if (allOneOffOrderTransactions == null)
							allOneOffOrderTransactions = new ArrayList<>();
						allOneOffOrderTransactions.add(transDTO);
					}
					else if (transType >= 420
							&& transType <= 431) {
							
						if(allMatTransportTransactions==null)
							allMatTransportTransactions = new ArrayList<>();
						allMatTransportTransactions.add(transDTO);
					}
				}
			}
			// Route manager users per route control, used to assign follow-up users to contacts
			// created from garment and stop messages.
			List<DTORouteSystemUserManager> systemUserManagers = pdSysUserProfile.getRouteMangerSystemUserForRouteControl(routeControlIds);
			
			// call the direct delivery scan transactions
			RAMobileDelivery raDelivery = Main.getBean(RAMobileDelivery.class);
			// Each processor bean is wired with this upload's plant, log, app version and device
			// before it is used.
			raDelivery.initLogFilePlantAndSettings(getPlant(), getRaLog());
			raDelivery.versionPDA = versionPDA;
			raDelivery.setMobileDevice(mobileDevice);
			// Delivery transactions run first; a null list is passed on as it stands.
			raDelivery.processDeliveryTransactions(allDeliveryTrans);

			/* collect the decreased garment transactions for which an invoice line loss adjust transaction was made */
			if(allGarmentTrans != null)
				checkInvLineLossAdjustForDecreasedGarmentTransactions(allInvoiceAdjAndSettleTransHM, allGarmentTrans);
			
			// Must come after checkInvLineLossAdjustForDecreasedGarmentTransactions, whose list
			// decides here whether a decreased garment transaction is approved at once.
			processAllGarmentTransactions(allGarmentTrans, systemUserManagers);
			processAllGarmentFlagTransactions(allGarmentFlagTrans);

			// The replacement bean's route transactions are also needed for the AUS step, and its
			// wearer inventories are later handed to invoicing.
			RAMobileGarmentScanReplace raScanReplace = Main.getBean(RAMobileGarmentScanReplace.class);
			raScanReplace.initLogFilePlantAndSettings(getPlant(), getRaLog());
			raScanReplace.versionPDA = versionPDA;
			raScanReplace.setMobileDevice(mobileDevice);
			List<RouteTransaction> allReplaceRouteTrans = raScanReplace
					.processAllGarmentReplaceTransactions(allGarmentReplaceAndDamageTrans);
			// for AUS process the transactions needed to make billing adjustments
			if (hasAUSCustomModule && allReplaceRouteTrans != null && !allReplaceRouteTrans.isEmpty()) {
				// keep just the route transactions of type 801 and 805
				List<RouteTransaction> filteredReplaceRouteTrans = allReplaceRouteTrans.stream().filter(
						trans -> trans.getRouteTransactionType().getID() == 801L ||
						trans.getRouteTransactionType().getID() == 805L
						).collect(Collectors.toList());
				// Only route transactions of types 801 and 805 go into the AUS billing
				// adjustments.
				raScanReplace.processReplaceTransForAUS(filteredReplaceRouteTrans, stopIds, routeControlIds,
						wearerInvIds);
			}
			// Soil and delivery scans run after the garment flags and replacements.
			RAMobileGarmentDeliveryScan raDeliveryScan = Main.getBean(RAMobileGarmentDeliveryScan.class);
			raDeliveryScan.initLogFilePlantAndSettings(getPlant(), raLog);
			raDeliveryScan.versionPDA = versionPDA;
			raDeliveryScan.setMobileDevice(mobileDevice);
			raDeliveryScan.username = username;
			// The delivery scan bean is passed in, so its logging and state stay with this upload.
			processAllGarmentSoilAndDeliveryTransactions(allGarmentSoilAndDeliveryTrans, mobileDeviceCode,
					raDeliveryScan);

			// process all the transactions for statements, invoice adjust and settle invoice
			RAMobileInvoicing raInvoicing = Main.getBean(RAMobileInvoicing.class);
			// Invoicing runs in three steps that share allInvoiceAdjAndSettleTransHM: statements
			// (which also return the invoices to email), applying open payments, then adjusting
			// and settling.
			raInvoicing.initLogFilePlantAndSettings(getPlant(), getRaLog());
			raInvoicing.versionPDA = versionPDA;
			raInvoicing.setMobileDevice(mobileDevice);

			// process the statement transactions and collect the invoices which need to be emailed
			List<InvoiceHeader> invoicesToBeEmailed = raInvoicing
					.processAllStatementsTransactions(allStatementTransactions, allInvoiceAdjAndSettleTransHM);
			
			// apply the open payments to the invoices
			raInvoicing.processApplyOpenPaymentToInvoice(allInvoiceAdjAndSettleTransHM);

			// AUS:sets wearer inventories used in replace scan
			if (hasAUSCustomModule) {
				// With the AUS module, invoicing receives the wearer inventories collected by the
				// replacement scans.
				raInvoicing.setWearerInventoriesAndIDs(raScanReplace.getWearerInventoriesAndIDs());
			}
			
			// The flag passed tells invoicing that the invoice line adjustment approve rule is 0.
			raInvoicing.processAllInvoicesAdjAndSettleTransactionsDuringUpload(allInvoiceAdjAndSettleTransHM,
					invoiceLineAdjApproveRule == 0, versionPDA);
			// save all the data like stops, routes, weight of a route or garments
			processStopTransactions(allStopTrans, systemUserManagers);
			// Safety transactions update the trucks' last check dates, which feed the next
			// download's safety list.
			processRouteSafetyTransactions(allRouteSafety);
			// Mat transport runs before the route transactions, so end-route container processing
			// comes after it.
			if (systemSettingsAndModulesMgr.hasModule(ABSModules.MATTRANSPORT)) {
				RAMobileMatCarryUnit raMobileMatCarryUnit = Main.getBean(RAMobileMatCarryUnit.class);
				raMobileMatCarryUnit.initLogFilePlantAndSettings(getPlant(), getRaLog());
				raMobileMatCarryUnit.versionPDA = versionPDA;
				raMobileMatCarryUnit.setMobileDevice(mobileDevice);
				raMobileMatCarryUnit.processMatTransportTransactions(allMatTransportTransactions);
			}
			// Route start and end transactions come after stops, safety and mat transport.
			processRouteTransactions(allRouteTrans, appVersion);
			
			// call the scan return transactions (RAMobileGarmentScanReturn)
			RAMobileGarmentScanReturn raScanReturn = Main.getBean(RAMobileGarmentScanReturn.class);
			// Scan returns are processed after the route end.
			raScanReturn.initLogFilePlantAndSettings(getPlant(), getRaLog());
			raScanReturn.versionPDA = versionPDA;
			raScanReturn.setMobileDevice(mobileDevice);
			raScanReturn.processAllGarmentScanReturnTransactions(allGarmentScanReturnTrans);
			
			// The contract bean is prepared before the unique item service step, but it is used
			// only after it.
			raMobileContractManagement = Main.getBean(RAMobileContractManagement.class);
			raMobileContractManagement.initLogFilePlantAndSettings(getPlant(), getRaLog());
			raMobileContractManagement.versionPDA = versionPDA;
			raMobileContractManagement.setMobileDevice(mobileDevice);
			
			// Service transactions run only with the unique item service module; otherwise they
			// are not processed.
			if (systemSettingsAndModulesMgr.hasModule(ABSModules.UNIQUEITEMSERVICE)) {
				RAMobileUniqueItemService raMobileUniqueItemService = Main.getBean(RAMobileUniqueItemService.class);
				raMobileUniqueItemService.initLogFilePlantAndSettings(getPlant(), getRaLog());
				raMobileUniqueItemService.versionPDA = versionPDA;
				raMobileUniqueItemService.processAllServiceTransactions(allServiceTransactions);
			}
			// contract adjust transactions are processed after the services, garments etc. transactions
			raMobileContractManagement.processAllContractTrans(allContractTransactions);
			
			// One-off order transactions run only with their module and come last.
			if (systemSettingsAndModulesMgr.hasModule(ABSModules.ROUTEASSISTANTONEOFFORDER)) {
				RAMobileOneOffOrdering raMobileOneOffOrdering = Main.getBean(RAMobileOneOffOrdering.class);
				raMobileOneOffOrdering.initLogFilePlantAndSettings(getPlant(), getRaLog());
				raMobileOneOffOrdering.versionPDA = versionPDA;
				raMobileOneOffOrdering.setMobileDevice(mobileDevice);
				raMobileOneOffOrdering.username = username;
				raMobileOneOffOrdering.processAllOneOffOrderTransactions(allOneOffOrderTransactions);
			}

			writeMessage("End Import Transactions");

			// statementsTransactions returned a non-null list here. Emailing starts a background
			// thread and sets the flag that keeps the RA log open.
			if (!invoicesToBeEmailed.isEmpty()) {
				hasInvoicesToBeEmailed = true;
				emailInvoices(invoicesToBeEmailed, plant, raLog);
			}
			
			// once the process finished with no error, reset the last PA error
			if(!routeControlIDsParam.isEmpty())
				pdRouteControl.updateRouteControlsFlagForRAError(routeControlIDsParam, 0);

			// For example, routes 15 and 16 already settled give "OK [15, 16]".
			return alreadySettledRouteControlIds == null || alreadySettledRouteControlIds.isEmpty() ? 
					"OK" : "OK " + alreadySettledRouteControlIds	.toString();
		}
		catch (Exception ex) {

			// A WebServicesException also logs its error code before the message.
			if (ex instanceof WebServicesException)
				writeError("Error uploadRouteData from ABSSolute ! " + ((WebServicesException) ex).getErrorCode()
						+ ex.getMessage(), ex);
			else
				writeError("Error uploadRouteData from ABSSolute ! " + ex.getMessage(), ex);
			// all the exceptions are sent as server exceptions to the application
			ServerArchipelException e = new ServerArchipelException(ex.getMessage());
			// The original exception is kept as suppressed on the wrapper the app receives.
			e.addSuppressed(ex);
			throw e;
		}
		finally {
			// The end line is written in every case, before the log may be closed.
			today = Timestamp.valueOf(LocalDateTime.now());
			writeMessage("END uploadRouteData " + sdftLogUS.format(today));
			// The email thread writes to raLog, so the log is closed here only when no email was
			// started.
			if (!hasInvoicesToBeEmailed && raLog != null)
				raLog.close();
		}
	}
	
	/**
	 * Returns null when the device record was updated, or the upload error code when it is locked.
	 */
	private String updateAndLockMobileDevice() throws ServerArchipelException {
		try {
			updateMobileDevice(versionPDA);
		}
		catch (ResourceBusyException e) {
			// The error code differs from the download's, so the app can tell which call was
			// blocked.
			return "ERR_MOBILE_DEVICE_RECORD_LOCKED_UPLOAD";
		}
		return null;
	}
	
	/**
	 * Check if the decreased garment transactions have an InvoiceLineLossAdjust transaction for the same stop and wearer inventory.
	 * @param allInvoiceAdjAndSettleTransHM
	 * @param allGarmentTrans
	 */
	private void checkInvLineLossAdjustForDecreasedGarmentTransactions(Map<Long, List<TransactionDTO>> allInvoiceAdjAndSettleTransHM,
			List<TransactionDTO> allGarmentTrans) 
	{
		// The list is cleared on every call, so entries from an earlier upload on this instance
		// never approve new transactions.
		invLineLossAdjustDecreasedGarmentTransList.clear();
		
		// Without invoice transactions or garment transactions there is nothing to match, and the
		// list stays empty.
		if(allInvoiceAdjAndSettleTransHM == null || allInvoiceAdjAndSettleTransHM.isEmpty() || ABSCollectionsUtils.isEmpty(allGarmentTrans))
			return;
		
		for(TransactionDTO garmentTrans : allGarmentTrans) {
			/* check if decreased garment transaction */
			if(!RouteTransaction.hasDecreased(garmentTrans.getType()))
				continue;
			
			// For example, a decreased garment transaction at stop 7 for wearer inventory 90 is
			// added once any invoice has a 703 transaction for stop 7 and inventory 90.
			for(Map.Entry<Long, List<TransactionDTO>> invoiceEntry : allInvoiceAdjAndSettleTransHM.entrySet()) {
				List<TransactionDTO> invoiceAdjTransList = invoiceEntry.getValue();
				
				// Both IDs must be present on the 703 transaction and equal to the garment
				// transaction's IDs.
				Optional<TransactionDTO> findAnyInvLineLossAdjustTrans = invoiceAdjTransList.stream()
						.filter(invLineAdjustTrans -> invLineAdjustTrans.getType() == 703
								/* same stop and wearer inv */
								&& invLineAdjustTrans.getStopID() != null && invLineAdjustTrans.getStopID().equals(garmentTrans.getStopID())
								&& invLineAdjustTrans.getWearerInvID() != null && invLineAdjustTrans.getWearerInvID().equals(garmentTrans.getWearerInvID()))
						.findAny();
				
				// The first match is enough, and break stops searching further invoices.
				if(findAnyInvLineLossAdjustTrans.isPresent()) {
					invLineLossAdjustDecreasedGarmentTransList.add(garmentTrans);
					break;
				}
			}
		}
	}

	/**
	 * Removes the transactions already stored by an earlier upload, looked up by route IDs, device
	 * transaction IDs and creation timestamps. A null or empty list gives an immutable empty list.
	 */
	private List<TransactionDTO> getTransactionListToBeProcessed(List<TransactionDTO> transactionList)
			throws ServerArchipelException {
		if (transactionList == null || transactionList.isEmpty()) {
			return Collections.emptyList();
		}

		// Sets keep the query arguments free of duplicates when many transactions share a route.
		Set<Long> routeIDs = new HashSet<>();
		Set<Long> deviceTransactionIDs = new HashSet<>();
		Set<Long> creationTimestamps = new HashSet<>();

		for (TransactionDTO transaction : transactionList) {
			routeIDs.add(transaction.getRouteID());
			deviceTransactionIDs.add(transaction.getTransactionDtoID());
			creationTimestamps.add(transaction.getCreationTimestamp());
		}

		if (routeIDs.isEmpty() || deviceTransactionIDs.isEmpty() || creationTimestamps.isEmpty()) {
			return transactionList;
		}

		// The matching rule is up to the query; the app version is passed with the three sets.
		List<TransactionDTO> transactionsAlreadyUploaded = pdRouteTransaction.getTransactionsAlreadyUploaded(routeIDs,
				deviceTransactionIDs, creationTimestamps, getRAVersion());

		// Removal uses contains, so a transaction is dropped when it equals one returned by the
		// query under TransactionDTO's equality.
		return transactionsAlreadyUploaded.isEmpty() ? transactionList
				: transactionList.stream()
						.filter(Predicate.not(transaction -> transactionsAlreadyUploaded.contains(transaction)))
						.collect(Collectors.toList());
	}

	/**
	 * Returns the distinct route IDs of the list whose route control is already settled, in order
	 * of first appearance.
	 */
	private List<Long> getAlreadySettledRouteList(List<TransactionDTO> transList) throws ServerArchipelException {
		List<Long> routeControlIDs = transList.stream().map(TransactionDTO::getRouteID).distinct()
				.collect(Collectors.toList());
		List<Long> alreadySettledRouteControlIds = new ArrayList<>();
		for (Long routeControlID : routeControlIDs) {
			// One settlement check per distinct route, so a list covering 3 routes makes 3 calls.
			if (pdRouteControl.isRouteControlSettled(routeControlID)) {
				alreadySettledRouteControlIds.add(routeControlID);
			}
		}
		return alreadySettledRouteControlIds;
	}

	/**
	 * Exports and emails the invoices on a new thread, so the upload returns without waiting. The
	 * thread works under a nested dummy session copied from the current session and shares the
	 * caller's RA log. Errors are only logged.
	 */
	private void emailInvoices(List<InvoiceHeader> invoicesToBeEmailed, Plant plant, RALogFile ralogFile) {
		// Task run on the new thread; the nested session is ended in finally even when exporting
		// fails.
		Runnable task = () -> {
			try {
				// The dummy session is derived from this upload's session, so the export runs with
				// its user and settings.
				Session ds = serverSessionMgr.createNewDummySessionFromSession(session);
				ServerSessionMgr.startNestedSession(ds);
				ExportAndSendInvoicesForRA sendInvoicesProcess = Main.getBean(ExportAndSendInvoicesForRA.class);
				sendInvoicesProcess.initialize(invoicesToBeEmailed, plant, ralogFile);
				sendInvoicesProcess.exportAndEmailInvoices();
			} catch (Exception ex) {
				writeError("Error sending emails on upload! " + ex.getMessage(), ex);
			} finally {
				ServerSessionMgr.endNestedSession();
			}
		};

		// The thread is started and not joined; the upload's result does not depend on the email
		// outcome.
		Thread thread = new Thread(task);
		thread.start();
	}

	/**
	 * Applies route start (100) and end (101) transactions. With combined route logistics, the
	 * virtual route controls of the route are included, so they get the same values. Any failure
	 * stops the loop and becomes WebServicesException "999". msgError names the step that was
	 * running.
	 */
	public void processRouteTransactions(List<TransactionDTO> allRouteTrans, String appVersion) throws Exception {
		if (allRouteTrans == null || allRouteTrans.isEmpty()) {
			writeMessage("No Route Transactions found to import!");
			return;
		}
		String msgError = "";
		try {

			ListIterator routeTransIt = allRouteTrans.listIterator();
			TransactionDTO transDTO = null;
			writeMessage("START processing Route Transactions ");

			while (routeTransIt.hasNext()) {
				transDTO = (TransactionDTO) routeTransIt.next();
				// A fresh route control is loaded for each transaction, so a start and an end of
				// the same route each see stored data.
				RouteControl rc = new RouteControl(transDTO.getRouteID().longValue());
				pdRouteControl.loadInfo(rc);
				boolean updateRt = true;
				List<RouteControl> routeControls = new ArrayList<>();
				routeControls.add(rc);

				// Virtual route controls follow the main one in the list;
				// processTransactionsByRouteTransactionsTypes treats the first entry as the main
				// route.
				if (hasCombinedRouteLogistics) {
					getVirtualRoutesControls(rc, routeControls);
				}

				// msgError is passed along and returned, so a failure in a later transaction can
				// name the last step reached.
				msgError = processTransactionsByRouteTransactionsTypes(appVersion, msgError, transDTO, routeControls,
						updateRt);

			}
		} catch (RuntimeException re) {
			writeError("Error occurred on upload while processing Route Transactions. " + msgError, re);
			// The runtime and checked exception paths log the same text and both rethrow as error
			// "999".
			throw new WebServicesException("999", re);
		} catch (Exception e) {
			writeError("Error occurred on upload while processing Route Transactions. " + msgError, e);
			throw new WebServicesException("999", e);
		} finally {
			writeMessage("END processing Route Transactions");
		}
	}

	/**
	 * Loads each virtual route control of rc and appends it to routeControls after the entries
	 * already there.
	 */
	private void getVirtualRoutesControls(RouteControl rc, List<RouteControl> routeControls)
			throws ServerArchipelException {
		List<Long> virtualRouteControlsIds = pdRouteControl.getVirtualRouteControlsIDsList(rc.getID());
		for (Long virtualRouteID : virtualRouteControlsIds) {
			RouteControl routeControl = new RouteControl(virtualRouteID.longValue());
			pdRouteControl.loadInfo(routeControl);
			routeControls.add(routeControl);
		}
	}

	/**
	 * Dispatches by transaction type: 100 to route start and 101 to route end; any other type
	 * leaves msgError unchanged. The first list entry is the main route control.
	 */
	public String processTransactionsByRouteTransactionsTypes(String appVersion, String msgError,
			TransactionDTO transDTO, List<RouteControl> routeControlList, boolean updateRt)
			throws ServerArchipelException {
		RouteControl mainRC = routeControlList.get(0);
		// intValue() compares by value; the type is a boxed integer.
		if (transDTO.getType().intValue() == 100) {
			msgError = processStartRouteTransaction(appVersion, msgError, transDTO, routeControlList, updateRt);

		} else if (transDTO.getType().intValue() == 101) {
			msgError = processEndRouteTransaction(msgError, transDTO, routeControlList, updateRt, mainRC);
		}
		return msgError;
	}

	/**
	 * Applies an end-of-route transaction to each route control in the list. For each one it sets
	 * the return time, mileage, expenses and status, and runs straight-even return or delivery
	 * processing. It then creates or updates the check-in transaction. Virtual route controls with
	 * mat transport also trigger the main route's container processing.
	 */
	private String processEndRouteTransaction(String msgError, TransactionDTO transDTO,
			List<RouteControl> routeControlList, boolean updateRt, RouteControl mainRC) throws ServerArchipelException {
		for (RouteControl rc : routeControlList) {

			writeMessage("For RouteControlID " + rc.getID() + "  process ROUTE_TRANSACTION_END_ROUTE transaction!");

			// The values are set and the route control is stored before any follow-up processing
			// reads it.
			setRouteControlInfoForEndRoute(transDTO, rc);
			pdRouteControl.store(rc);
			writeMessage("Stored route: routecontrol ID =  " + rc.getID() + " ReturnTime = "
					+ String.valueOf(rc.getReturnTime()) + " EndMileage = " + rc.getEndMileage());
			msgError = "Process straight even exchage error ";

			// Deliveries and pick-ups are processed when settlement is off, or when settlement is
			// on with the PDA delivery and pick-up option.
			if (!isSettlementActive() || (isSettlementActive() && hasPDADelPickUp())) {
				this.writeMessage("Start - Processing StraightEvenReturn/Deliveries and PickUps", 6);
				processStraightEvenReturnOrDeliveriesAndPickUpsForEndRoute(rc);
			}

			// The main route's containers are processed once for each virtual route control in the
			// list; the main route itself never triggers it here.
			if (rc.getID() != mainRC.getID() && hasMatTransport()) {
				processRouteControlContainers(mainRC.getID());
			}

			// Each route control gets its own check-in transaction, copied from the same device
			// transaction.
			createOrUpdateRouteTransactionForRouteCheckIn(msgError, transDTO, rc.getID(), updateRt);
		}

		return msgError;
	}

	/**
	 * Applies a start-of-route transaction to each route control: start time and mileage, an
	 * optional new driving date, the app's major version and an optional truck code. If another
	 * route control of the same route already has the new driving date, the old date is kept, and
	 * the check-in transaction records an error message.
	 */
	private String processStartRouteTransaction(String appVersion, String msgError, TransactionDTO transDTO,
			List<RouteControl> routeControlList, boolean updateRt) throws ServerArchipelException {
		for (RouteControl rc : routeControlList) {

			// Saved so the driving date can be restored when the date sent by the device clashes.
			Date drivingDate = rc.getDrivingDate();

			writeMessage("For RouteControlID " + rc.getID() + "  process ROUTE_TRANSACTION_START_ROUTE transaction!");

			// The start time comes from longDate1 and the start mileage from double1.
			rc.setStartTime(getTimeValue(transDTO.getLongDate1()));
			rc.setStartMileage(transDTO.getDouble1());

			// For example, "2.14.3" splits into "2", "14", "3", and major version 2 is stored on
			// the route control.
			String[] parts = appVersion.split("\\.");
			// The device may move the driving date only when it sends longDate2 and the
			// raChangesRcDrivingDate setting is 0.
			if (transDTO.getLongDate2() != null && raChangesRcDrivingDate == 0) {
				rc.setDrivingDate(
						ABSMobileUtils.fromLongLocalDateToDateForMobile(transDTO.getLongDate2(), MobileAppCode.RA, getRAVersion()));
			}
			int majorVersionApp = Integer.parseInt(parts[0]);
			rc.setRaandroidversion(majorVersionApp);
			// With active trucks on RA, the truck chosen on the device replaces the truck by code
			// only; the new Truck carries no ID.
			if (isActiveTrucksOnRA() && transDTO.getString2() != null) {
				rc.setTruck(new Truck());
				rc.getTruck().setCode(transDTO.getString2());
			}

			msgError = "Storing routecontrol error";

			// For example, moving route 8 to day 12 when another route control of route 8 already
			// runs on day 12 restores the original date before storing.
			boolean existsRouteControl = pdRouteControl.existsDifferentRouteControlForRouteAndDrivingDate(rc.getID(),
					rc.getRoute().getID(), rc.getDrivingDate());
			if (existsRouteControl) {
				rc.setDrivingDate(drivingDate);
				pdRouteControl.store(rc);
			} else {
				pdRouteControl.store(rc);
			}
			writeMessage("Store route: routecontrol ID =  " + rc.getID() + " StartTime = "
					+ String.valueOf(rc.getStartTime()) + " StartMileage = " + rc.getStartMileage());

			// existsRouteControl tells the check-in transaction to carry the errorSaveRouteControl
			// message.
			setRouteTransactionInfoForRouteCheckInScreen(msgError, transDTO, rc.getID(), updateRt, existsRouteControl);

		}

		return msgError;
	}

	/**
	 * Runs the mat carry unit bean's container processing for one route control, with this
	 * upload's plant, log, version and device.
	 */
	private void processRouteControlContainers(long routeControlID) throws ServerArchipelException {

		RAMobileMatCarryUnit raMobileMatCarryUnit = Main.getBean(RAMobileMatCarryUnit.class);
		raMobileMatCarryUnit.initLogFilePlantAndSettings(getPlant(), getRaLog());
		raMobileMatCarryUnit.versionPDA = this.versionPDA;
		raMobileMatCarryUnit.setMobileDevice(mobileDevice);
		raMobileMatCarryUnit.processRouteControlContainers(routeControlID);
	}

	/**
	 * Only with the route check-in screen setting: stores the end-route values in the route
	 * control's type 101 route transaction. An existing one is updated, and a new one is created
	 * otherwise. A store error is logged with msgError and does not stop the upload.
	 */
	private void createOrUpdateRouteTransactionForRouteCheckIn(String msgError, TransactionDTO transDTO,
			long routeControlID, boolean updateRt) throws ServerArchipelException {
		if (useRouteCheckInScreen) {
			// updateRt becomes false when no transaction exists, so the new one is created rather
			// than stored.
			RouteTransaction rt = pdRouteTransaction.getRouteTansactionForRouteControl(101, routeControlID);
			if (rt == null) {
				rt = new RouteTransaction();
				updateRt = false;
			}
			// All fields come from the device transaction, whether the route transaction is new or
			// existing.
			setRouteTransactionInfoForEndRoute(transDTO, rt);

			try {
				if (updateRt) {
					pdRouteTransaction.store(rt);
				} else {
					pdRouteTransaction.create(rt);
				}

			} catch (Exception ex) {

				writeError(
						"Error occurred while creating RouteTransaction for ROUTE_TRANSACTION_END_ROUTE transactiontype "
								+ msgError,
						ex);
			}
		}
	}

	/**
	 * Sets the return date and time, end mileage and expenses. It also updates the truck's
	 * mileage, sets pocket PC status 2 and, with KNT, the usage report email flag.
	 */
	public void setRouteControlInfoForEndRoute(TransactionDTO transDTO, RouteControl rc)
			throws ServerArchipelException {

		// The return date from the device is kept only with settlement active; the block below
		// replaces it otherwise.
		rc.setReturnDate(ABSMobileUtils.fromLongLocalDateTimeToDateForMobile(transDTO.getLongDate1(), MobileAppCode.RA, getRAVersion()));
		rc.setReturnTime(getTimeValue(transDTO.getLongDate1()));

		rc.setEndMileage(transDTO.getDouble1());

		setExpensesForEndRoute(transDTO, rc);

		// The truck's stored mileage follows the end mileage of every route control processed.
		pdTruck.updateTruckMileage(rc.getTruck().getCode(), rc.getPlant().getID(), rc.getEndMileage());

		// Without settlement, the return date comes from the start and return times. For example,
		// a start at 06:30 and a return at 17:00 give the driving date, while a start at 22:00 and
		// a return at 03:00 give the next day.
		if (!settlementActive) {

			// A null return time also moves the return date to the next day.
			if (rc.getReturnTime() != null && ABSDateUtils.compareTimes(rc.getStartTime(), rc.getReturnTime()) <= 0) {
				rc.setReturnDate(rc.getDrivingDate());
			} else {
				rc.setReturnDate(ABSDateUtils.getDatePlusDays(rc.getDrivingDate(), 1));
			}

		}

		// Status 2 is set on every end-route update; the download path sets status 1.
		rc.setPocketPCStatus(2);

		// With the KNT module, the flag is 1 when any stop of the route still needs a PDF, and 0
		// otherwise.
		if (hasKNTModuleActive) {
			boolean b = pdStop.hasRCStopsWithEmailStatusNeedsToCreatePDF(rc.getID());
			rc.setEmailStatusCNTUsageRPT(b ? 1 : 0);
		}

	}

	/**
	 * Fills a type 101 route transaction from an end-route device transaction. The route
	 * transaction is approved at once by the current user. The end date and time go to dateValue1,
	 * the end mileage to doubleValue1, and the expenses to doubleValue2 to doubleValue8 when sent.
	 */
	public void setRouteTransactionInfoForEndRoute(TransactionDTO transDTO, RouteTransaction rt) {
		// The route control reference carries only the ID from the device transaction, not the
		// loaded route control.
		rt.setRouteTransactionType(new RouteTransactionType(101L));
		rt.setRouteControl(new RouteControl(transDTO.getRouteID().longValue()));
		rt.setMobileDevice(mobileDevice);
		rt.setCreationSystemUserID(transDTO.getCreationSystemUserID());
		rt.setPdaCreationTimestamp(ABSMobileUtils.fromLongToLocalDateTimeForMobile(transDTO.getCreationTimestamp(), MobileAppCode.RA, getRAVersion()));
		rt.setImportedTimestamp(LocalDateTime.now());
		rt.setDeviceTransaction_ID(transDTO.getTransactionDtoID());
		rt.setApprovalStatus(1);
		rt.setApprovalTimestamp(LocalDateTime.now());
		rt.setApprovedBySystemUserID(ServerSessionMgr.getCurrentSysUserID());
		rt.setDateValue1(ABSMobileUtils.fromLongToLocalDateTimeForMobile(transDTO.getLongDate1(), MobileAppCode.RA, getRAVersion()));
		rt.setDoubleValue1(transDTO.getDouble1());

		// Each expense value is copied only when the device sent it, so a null keeps the stored
		// value on update.
		if (transDTO.getDouble2() != null) {
			rt.setDoubleValue2(transDTO.getDouble2());
		}

		if (transDTO.getDouble3() != null) {
			rt.setDoubleValue3(transDTO.getDouble3());
		}

		if (transDTO.getDouble4() != null) {
			rt.setDoubleValue4(transDTO.getDouble4());
		}

		if (transDTO.getDouble5() != null) {
			rt.setDoubleValue5(transDTO.getDouble5());
		}

		if (transDTO.getDouble6() != null) {
			rt.setDoubleValue6(transDTO.getDouble6());
		}

		if (transDTO.getDouble7() != null) {
			rt.setDoubleValue7(transDTO.getDouble7());
		}

		if (transDTO.getDouble8() != null) {
			rt.setDoubleValue8(transDTO.getDouble8());
		}

	}

	/**
	 * Loads all deliveries and pick-ups of the route control, clears the update flag of soil count
	 * lines, then stores them. Without mat transport it also processes them. Every error is logged
	 * and swallowed, so the end-route upload goes on.
	 */
	public void processStraightEvenReturnOrDeliveriesAndPickUpsForEndRoute(RouteControl rc) {

		try {
			// The same list is updated and, without mat transport, processed, so both steps see
			// the soil count change.
			ArrayList<DeliveryOrPickUp> srList = straightEvenReturnProcessing.getAllDeliveriesAndPickUps(rc, -1L, -1L,
					true, true, false, null);

			// Runs before the update, so the update does not act on soil count lines.
			removeUpdateFlagForSoilCountLines(srList);

			straightEvenReturnProcessing.updateAllDeliveriesAndPickUps(rc, srList, true);
			// With mat transport, only the update runs; container processing of virtual routes
			// happens in processEndRouteTransaction instead.
			if (!hasMatTransport()) {
				straightEvenReturnProcessing.processDeliveriesAndPickUps(rc, srList, false);
			}

			this.writeMessage("End - Processing StraightEvenReturn/Deliveries and PickUps", 6);

		} catch (ServerArchipelException ex) {
			this.writeError("Error on processing StraightEvenReturn/Deliveries and PickUps", ex);
		} catch (Exception e) {

			this.writeError("Error on processing StraightEvenReturn/Deliveries and PickUps", e);
		}

	}

	/**
	 * Copies the expenses sent by the device onto the route control. double2 to double7 are
	 * parking, tolls, fuel, repair, food and lodging, and double8 is the voucher. A null value
	 * keeps the stored expense.
	 */
	public void setExpensesForEndRoute(TransactionDTO transDTO, RouteControl rc) {

		if (transDTO.getDouble2() != null) {
			rc.setExpenseparking(transDTO.getDouble2());
		}
		if (transDTO.getDouble3() != null) {
			rc.setExpensetolls(transDTO.getDouble3());
		}
		if (transDTO.getDouble4() != null) {
			rc.setExpensefuel(transDTO.getDouble4());
		}
		if (transDTO.getDouble5() != null) {
			rc.setExpenserepair(transDTO.getDouble5());
		}
		if (transDTO.getDouble6() != null) {
			rc.setExpensefood(transDTO.getDouble6());
		}
		if (transDTO.getDouble7() != null) {
			rc.setExpenselodging(transDTO.getDouble7());
		}
		if (transDTO.getDouble8() != null) {
			rc.setVoucherAmount(transDTO.getDouble8());
		}

		// A relief driver is set only when both long1 (employee ID) and long2 (employee number)
		// are above 0; the Employee object carries only those two values.
		if (transDTO.getLong2() != null && transDTO.getLong2() > 0L && transDTO.getLong1() != null
				&& transDTO.getLong1() > 0L) {
			rc.setReliefDriver(true);
			Employee e = new Employee(transDTO.getLong1().longValue());
			e.setEmployeeNumber(transDTO.getLong2());
			rc.setDriver(e);
		}

	}

	/**
	 * Start-route counterpart of createOrUpdateRouteTransactionForRouteCheckIn. With the route
	 * check-in screen setting, it fills the route control's type 100 route transaction from the
	 * device transaction and stores or creates it. A save error is logged with msgError and does
	 * not stop the upload.
	 */
	public void setRouteTransactionInfoForRouteCheckInScreen(String msgError, TransactionDTO transDTO,
			long routeControlID, boolean updateRt, boolean existsRouteControl) throws ServerArchipelException {
		if (useRouteCheckInScreen) {
			// updateRt turns false when no type 100 transaction exists yet, so a new one is
			// created.
			RouteTransaction rt = pdRouteTransaction.getRouteTansactionForRouteControl(100, routeControlID);
			if (rt == null) {
				rt = new RouteTransaction();
				updateRt = false;
			}
			rt.setRouteTransactionType(new RouteTransactionType(100L));
			rt.setRouteControl(new RouteControl(routeControlID));
			rt.setMobileDevice(mobileDevice);
			rt.setCreationSystemUserID(transDTO.getCreationSystemUserID());
			rt.setPdaCreationTimestamp(
					ABSMobileUtils.fromLongToLocalDateTimeForMobile(transDTO.getCreationTimestamp(), MobileAppCode.RA, getRAVersion()));
			rt.setImportedTimestamp(LocalDateTime.now());
			rt.setDeviceTransaction_ID(transDTO.getTransactionDtoID());
			rt.setApprovalStatus(1);
			rt.setApprovalTimestamp(LocalDateTime.now());
			rt.setApprovedBySystemUserID(ServerSessionMgr.getCurrentSysUserID());
			rt.setDateValue1(ABSMobileUtils.fromLongToLocalDateTimeForMobile(transDTO.getLongDate1(), MobileAppCode.RA, getRAVersion()));
			rt.setDoubleValue1(transDTO.getDouble1());
			// The new driving date is kept without its time part, and only when the device sent
			// one.
			if (transDTO.getLongDate2() != null) {
				rt.setDateValue2(
						ABSMobileUtils.fromLongToLocalDateTimeNoTimeForMobile(transDTO.getLongDate2(), MobileAppCode.RA, getRAVersion()));
			}
			rt.setStringValue2(transDTO.getString2());
			// Marks the check-in transaction when the driving date change was refused because
			// another route control already used that date.
			if (existsRouteControl) {
				rt.setProcessErrorMessage(res.getString("errorSaveRouteControl"));
			}

			try {
				if (updateRt) {
					pdRouteTransaction.store(rt);
				} else {
					pdRouteTransaction.create(rt);
				}
			} catch (Exception ex) {

				writeError(
						"Error occurred while creating RouteTransaction for ROUTE_TRANSACTION_START_ROUTE transactiontype "
								+ msgError,
						ex);
			}

		}
	}

	/**
	 * stores all the route safety check transactions
	 * 
	 * @param allRouteSafetyTrans
	 * @throws Exception
	 */
	public void processRouteSafetyTransactions(List<TransactionDTO> allRouteSafetyTrans) throws Exception {
		// Applies safety transactions. For type 102, "Y" in string3 marks the check as OK and "N"
		// as needing maintenance. Either answer sets each matching truck check's last date to the
		// driving date and adds a history row; any other answer changes nothing. Type 103 stores
		// the remarks. Any error ends the loop and becomes WebServicesException "999".
		if ((allRouteSafetyTrans == null) || allRouteSafetyTrans.isEmpty()) {
			writeMessage("No Safety per route Transactions found to import!", 1);
			return;
		}
		String msgError = "";
		try {
			ListIterator routeTransIt = allRouteSafetyTrans.listIterator();
			TransactionDTO transDTO = null;
			writeMessage("START processing Safety per route Transactions ");
			RouteControl rc = null;
			long routeControlID = -1;
			boolean isOK = false;
			boolean isNeedsMaintaintenance = false;
			SelectionCriteria sc = null;
			while (routeTransIt.hasNext()) {
				transDTO = (TransactionDTO) routeTransIt.next();
				// The route control is loaded again for each transaction, so the plant, truck and
				// driving date match that transaction's route.
				routeControlID = transDTO.getRouteID();
				rc = new RouteControl(routeControlID);
				pdRouteControl.loadInfo(rc);
				// Types other than 102 and 103 reach no case and are ignored.
				switch (transDTO.getType().intValue()) {
				case 102:
					writeMessage("For RouteControlID " + routeControlID + "  process ROUTE_TRANSACTION_SAFETY_CHECK transaction!");
					String safetyCode = transDTO.getString1(); //string3=N/Y
					// An answer other than "Y" or "N" leaves both flags false and skips the
					// update.
					isOK = "Y".equals(transDTO.getString3()); 
					isNeedsMaintaintenance = "N".equals(transDTO.getString3());
					if (isOK || isNeedsMaintaintenance) {
						sc = new SelectionCriteria();
						sc.addCondition("safetycheck_code", 1, safetyCode, 9);
						sc.addCondition("plant", 1, Long.valueOf(rc.getPlant().getID()), 9);
						sc.addCondition("code", 1, rc.getTruck().getCode(), 9);
						ArrayList safetyChecks = pdSafetyCheckPerTruck.getCollection(sc); 
						if (safetyChecks != null && !safetyChecks.isEmpty()) {
							Iterator it2 = safetyChecks.iterator();
							SafetyCheckPerTruck sct;
							while (it2.hasNext()) {
								sct = (SafetyCheckPerTruck) it2.next();
								// The driving date becomes the new last check date, from which
								// exportSafetyChecksPerRoute computes the next due date.
								sct.setLastCheckDate(rc.getDrivingDate());
								msgError = "Storing safety check per truck error ";
								// Each store is followed by a history row carrying the same
								// driving date and the maintenance flag.
								pdSafetyCheckPerTruck.storeSafetyCheckPerTruck(sct.getTruck().getID(), sct);
								SafetyCheckHistory sch = new SafetyCheckHistory();
								sch.setCheckDate(rc.getDrivingDate());
								sch.setTruck(sct.getTruck());
								sch.setSafetyCheck(sct.getSafetyCheck());
								sch.setNeedsMaintenance(isNeedsMaintaintenance);
								msgError = "Creating safety check history error ";
								// msgError is updated before each step, so the error log names the
								// step that failed.
								pdSafetyCheckHistory.create(sch);
							}
						}
					}
					break;
				case 103:
					writeMessage("For RouteControlID " + routeControlID + "  process ROUTE_TRANSACTION_REMARKS transaction!");
					// Remarks replace the stored safety remarks; an empty string is stored as it
					// stands.
					rc.setSafetyRemarks(transDTO.getString1());
					msgError = "Storing routecontrol error ";
					pdRouteControl.store(rc);
					break;
				}
			}
		} catch (Exception e) {
			// The error is rethrown as "999", which stops the upload's remaining steps.
			writeError("Error occurred on upload while processing Safety per route Transactions. " + msgError, e);
			throw new WebServicesException("999", e);
		} finally {
			writeMessage("END processing Safety per route Transactions");
		}
	}

	/**
	 * this method stores the stop transactions in database
	 * 
	 * @param allStopTransDTO
	 * @throws WebServicesException
	 */
	private void storeStopTransactions(List<TransactionDTO> allStopTransDTO) throws WebServicesException {
		// Stores each stop transaction as an approved route transaction with process status 0.
		// processStopTransactions later reads these rows back and applies them. A failed create is
		// logged and skipped; an error outside the create ends the loop with "999".
		if ((allStopTransDTO == null) || allStopTransDTO.isEmpty()) {
			writeMessage("No Stop Transactions found to import!");
			return;
		}
		try {
			ListIterator stopTransIt = allStopTransDTO.listIterator();
			TransactionDTO transDTO = null;
			writeMessage("START Storing Stop Transactions ");
			while (stopTransIt.hasNext()) {
				transDTO = (TransactionDTO) stopTransIt.next();
				// A new RouteTransaction is built for every device transaction; nothing is updated
				// here.
				RouteTransaction rt = new RouteTransaction();
				rt.setRouteTransactionType(new RouteTransactionType(transDTO.getType().intValue()));
				
				rt.setRouteControl(new RouteControl(transDTO.getRouteID().longValue()));
				rt.setMobileDevice(mobileDevice);
				// The stop and customer references carry only IDs; the customer is set only for
				// IDs above 0.
				if (transDTO.getStopID() != null) {
					rt.setStop(new Stop(transDTO.getStopID()));
				}
				if (transDTO.getCustomerID() != null && transDTO.getCustomerID() > 0) {
					rt.setCustomerLink(new CustomerLink(transDTO.getCustomerID().longValue()));
				}
				rt.setCreationSystemUserID(transDTO.getCreationSystemUserID());
				rt.setPdaCreationTimestamp(ABSMobileUtils.fromLongToLocalDateTimeForMobile(transDTO.getCreationTimestamp(), MobileAppCode.RA, getRAVersion())); 
				rt.setImportedTimestamp(LocalDateTime.now());
				rt.setDeviceTransaction_ID(transDTO.getTransactionDtoID());
				rt.setApprovalStatus(1);
				rt.setApprovalTimestamp(LocalDateTime.now());
				rt.setApprovedBySystemUserID(ServerSessionMgr.getCurrentSysUserID());
				rt.setProcessStatus(0);
				// Reason codes of 0 or less are left unset.
				if (transDTO.getReasonCodeID() != null && transDTO.getReasonCodeID() > 0){
					rt.setReasonCode(new ReasonCode(transDTO.getReasonCodeID().longValue())); 
				}
				//Set number/date/string values
				if(transDTO.getLong1() != null) rt.setNumberValue1(transDTO.getLong1());
				if(transDTO.getLong2() != null)rt.setNumberValue2(transDTO.getLong2());
				if(transDTO.getLong3() != null) rt.setNumberValue3(transDTO.getLong3());
				if(transDTO.getLong4() != null) rt.setNumberValue4(transDTO.getLong4());
				if(transDTO.getLong5() != null) rt.setNumberValue5(transDTO.getLong5());
				if(transDTO.getLong6() != null) rt.setNumberValue6(transDTO.getLong6());
				if(transDTO.getLong7() != null) rt.setNumberValue7(transDTO.getLong7());
				if(transDTO.getLong8() != null) rt.setNumberValue8(transDTO.getLong8());
				if(transDTO.getLong9() != null) rt.setNumberValue9(transDTO.getLong9());
				if(transDTO.getLong10() != null) rt.setNumberValue10(transDTO.getLong10());
				if(transDTO.getLongDate1() != null) rt.setDateValue1(ABSMobileUtils.fromLongToLocalDateTimeForMobile(transDTO.getLongDate1(), MobileAppCode.RA, getRAVersion()));
				if(transDTO.getLongDate2() != null) rt.setDateValue2(ABSMobileUtils.fromLongToLocalDateTimeForMobile(transDTO.getLongDate2(), MobileAppCode.RA, getRAVersion()));
				if(transDTO.getLongDate3() != null) rt.setDateValue3(ABSMobileUtils.fromLongToLocalDateTimeForMobile(transDTO.getLongDate3(), MobileAppCode.RA, getRAVersion()));
				if(transDTO.getLongDate4() != null) rt.setDateValue4(ABSMobileUtils.fromLongToLocalDateTimeForMobile(transDTO.getLongDate4(), MobileAppCode.RA, getRAVersion()));
				if(transDTO.getLongDate5() != null) rt.setDateValue5(ABSMobileUtils.fromLongToLocalDateTimeForMobile(transDTO.getLongDate5(), MobileAppCode.RA, getRAVersion()));
				
				//set double values
				setDoubleValuesForRouteTransaction(transDTO, rt);
				
				// Type 205 does not store string1; every other type copies it, while strings 2 to
				// 10 are always copied, nulls included.
				if(transDTO.getType().intValue() != 205) rt.setStringValue1(transDTO.getString1());
				rt.setStringValue2(transDTO.getString2());
				rt.setStringValue3(transDTO.getString3());
				rt.setStringValue4(transDTO.getString4());
				rt.setStringValue5(transDTO.getString5());
				rt.setStringValue6(transDTO.getString6());
				rt.setStringValue7(transDTO.getString7());
				rt.setStringValue8(transDTO.getString8());
				rt.setStringValue9(transDTO.getString9());
				rt.setStringValue10(transDTO.getString10());	
				// For types 200 to 202, longDate1 is also stored in dateValue4, whose time becomes
				// the arrival or departure time in processStopTransactions.
				if (transDTO.getType().intValue() >= 200 && transDTO.getType().intValue() <= 202) {
					rt.setDateValue4(ABSMobileUtils.fromLongToLocalDateTimeForMobile(transDTO.getLongDate1(), MobileAppCode.RA, getRAVersion()));
				}
				// Images arrive Base64 encoded and are stored as decoded bytes.
				if (transDTO.getImageSignature() != null) {
					rt.setSignatureImage(Base64.getDecoder().decode(transDTO.getImageSignature()));
				}
				if (transDTO.getImage1() != null) {
					rt.setImage1(Base64.getDecoder().decode(transDTO.getImage1()));
				}
				// Failures are caught per transaction, so one bad row does not stop the rest from
				// being stored.
				try {
					pdRouteTransaction.create(rt);
				} catch (Exception ex) {
					writeError("Error occurred while creating RouteTransaction for transactiontype " + transDTO.getType().intValue(), ex);
				}
			}
		} catch (RuntimeException re) {
            writeError("Error while Storing Stop Transactions", re);
            throw new WebServicesException("999", re);
		} catch (Exception e) {
            writeError("Error while Storing Stop Transactions", e);
            throw new WebServicesException("999", e);
		} finally {
			writeMessage("END Storing Stop Transactions ");
		}
	}

	/**
	 * method which will retrieve any newly created contactpersons and add them to the tables
	 * 
	 */
	private void processNewContactPersonTransactions(List<TransactionDTO> allStopTransDTO, List<Long> routeControlIDs) {
		// Creates a contact person for each unprocessed type 214 route transaction of these
		// routes. The customer comes from the transaction's customer link or its stop. Each new
		// person is numbered after the customer's last one, and the transaction is marked
		// processed with the new person's ID. It then lets each stop transaction's route update
		// transactions that point to newly added persons.
		ArrayList approvedNewContactPersTransactions = null;
		try {
			SelectionCriteria sc = new SelectionCriteria();
			// Status 0 selects rows not yet processed; rows set to 2 below are no longer picked up
			// by the stop query in processStopTransactions.
			sc.addCondition("routeTransactionType", 1, Long.valueOf(214L), 9);
			sc.addCondition("processedStatus", 1, Long.valueOf(0L), 9);
			// Without route IDs the query is not narrowed by route control.
			if (!routeControlIDs.isEmpty()) {
				sc.addCondition("ROUTECONTROL_ID", 17, routeControlIDs, 9);
			}
			approvedNewContactPersTransactions = pdRouteTransaction.getCollection(sc);
		} catch (Exception e) {
			writeError("Error retrieving route transaction for new contact persons");
		}

		// A failed query leaves the list null, and only the update step at the end runs.
		if ((approvedNewContactPersTransactions != null && !approvedNewContactPersTransactions.isEmpty())) {
			Iterator itr = approvedNewContactPersTransactions.iterator();
			RouteTransaction routeTrans = null;
			while (itr.hasNext()) {
				routeTrans = (RouteTransaction) itr.next();
				Stop stop = null;
				Customer customer = null;
				ContactPersonFunction contactPersonFunction = null;
				try {
					// The customer link wins over the stop when both are set.
					if (routeTrans.getCustomerLink() != null && routeTrans.getCustomerLink().getID() > 0){
						customer = new Customer(routeTrans.getCustomerLink().getID());
					}else if (routeTrans.getStop() != null && routeTrans.getStop().getID() > 0){
						stop = pdStop.getCustomerForStop(routeTrans.getStop().getID());
						customer = stop.getCustomer();
					}
					// numberValue3 holds the contact person function ID.
					contactPersonFunction = new ContactPersonFunction(routeTrans.getNumberValue3());
					pdContactPersonFunction.loadInfo(contactPersonFunction);
				} catch (Exception e) {
					writeError("Error retrieving info for new contactperson " + routeTrans.getStringValue1());
				}
				try {
					ContactPerson contactPerson = new ContactPerson();
					contactPerson.setCustomer(customer);
					
					// The number follows the customer's last contact person. For example, a last
					// number of 4 gives 5, and a customer with no contact person gives 1.
					if(customer != null){
						ContactPerson lastContactPerson = pdContactPerson.getLastContactPersonForCustomer(customer.getID());
						if(lastContactPerson != null){
							contactPerson.setContactPersonNumber(lastContactPerson.getContactPersonNumber() + 1);
						}else{
							contactPerson.setContactPersonNumber(1);
						}
					}
					
					contactPerson.setContactPersonFunction(contactPersonFunction);
					contactPerson.setName(routeTrans.getStringValue1());
					contactPerson.setPhone(routeTrans.getStringValue2());
					contactPerson.setMobilePhone(routeTrans.getStringValue3());
					contactPerson.setEMail(routeTrans.getStringValue4());
					contactPerson.setInvoiceContactPerson(false);
					contactPerson.setActive(true);
					pdContactPerson.create(contactPerson);
					// numberValue1 receives the new contact person ID, and status 2 marks the row
					// as processed.
					routeTrans.setNumberValue1(contactPerson.getID());
					routeTrans.setProcessStatus(2);
					pdRouteTransaction.updateRouteTransaction(routeTrans);
				} catch (Exception e) {
					String errorMsg = "Error creating new Contact Person for ";
					if (stop != null) {
						errorMsg += "stopID " + stop.getID();
					} else if (customer != null) {
						errorMsg += "customerID" + customer.getID();
					} else {
						errorMsg += " stop and customer were null!";
					}
					writeError(errorMsg, e);
				}
			}
		}
		
		// Runs once per stop transaction, so a route with 5 stop transactions makes 5 calls for
		// the same route ID.
		try{
			if(allStopTransDTO != null){
				ListIterator stopTransIt = allStopTransDTO.listIterator();
				TransactionDTO transDTO = null;
				while (stopTransIt.hasNext()) {
					transDTO = (TransactionDTO) stopTransIt.next();
					// Errors are caught around the whole loop, so one failure skips the remaining
					// routes.
					pdRouteTransaction.UpdateTransactionsForNewlyAddedPerson(transDTO.getRouteID());
				}
			}
		}catch(Exception e){
			writeError("Error finding replacement person id ", e);
		}
	}

	/**
	 *  Processes route transactions related to stops, such as "arrive", "depart", "undeliverable", "change gps coordinates". 
	 * 
	 * @param allStopTransDTO	{@link List} of TransactionDTO. 
	 * @throws WebServicesException
	 */
	@SuppressWarnings("deprecation")
	private void processStopTransactions(List<TransactionDTO> allStopTransDTO, List<DTORouteSystemUserManager> systemUserManagers) throws WebServicesException{
		// Processes stop transactions in these steps: store them, create new contact persons,
		// process proof of visit and delivery signatures. It then reads back all unprocessed type
		// 200–299 rows of these routes. GPS rows are pulled out and processed first. Each
		// remaining row is applied under its stop's business unit and marked processed. Cart
		// unload and pick-up rows run last, in device order, and the session's business unit is
		// restored afterwards.
		List<Long> routeControlIDs = new ArrayList<Long>();
		if ( allStopTransDTO != null ){
			// The distinct route IDs limit every query below to this upload's routes.
			routeControlIDs = allStopTransDTO.stream().map(TransactionDTO::getRouteID).distinct().collect(Collectors.toList());
		}
		// Storing must come first, because the steps below read the stored rows back from the
		// database.
		storeStopTransactions(allStopTransDTO);
		// Runs before the main query, so the type 214 rows it marks as processed are not picked up
		// again.
		processNewContactPersonTransactions(allStopTransDTO, routeControlIDs);
		
		// Proof Of Visit
		RAMobileProofOfVisit raMobileProofOfVisit = Main.getBean(RAMobileProofOfVisit.class);
		// Proof of visit is processed for the same route IDs, before signatures.
		raMobileProofOfVisit.processPovTransactions(routeControlIDs);
		
		// exported signatures and images
		processStopDeliverySignatureTransaction(routeControlIDs);
		
		// Cart rows are collected during the loop and applied after all other rows.
		ArrayList<RouteTransaction> approvedRouteTransactions = null;
		ArrayList<RouteTransaction> unloadAndPickupCartTransactions = new ArrayList<RouteTransaction>();
		List<RouteTransaction> gpsTransactions = new ArrayList<RouteTransaction>();
		
		try{
			// The range 200 to 299 is given as lower and upper bounds on the transaction type.
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("processedStatus", 1, 0L, 9);
			sc.addCondition("routeTransactionType", 4, 200L, 9);
			sc.addCondition("routeTransactionType", 5, 200L + 99L, 9);
			// The query runs only when route IDs exist; otherwise the list stays null and nothing
			// else is applied.
			if(!routeControlIDs.isEmpty()){
				sc.addCondition("ROUTECONTROL_ID", 17, routeControlIDs, 9);
				approvedRouteTransactions = pdRouteTransaction.getCollection(sc);
			}
		}catch(Exception e){
			writeError("Error retrieving stop transaction", e);
		}
		
		// Stored rows of signatures (207) are also in this result; they reach no case below and
		// are only marked processed.
		if(approvedRouteTransactions == null || approvedRouteTransactions.isEmpty()){
			writeMessage("No Stop Transactions found to import!");
		}else{
			// The device's business unit is saved here and restored after the loop, since the loop
			// switches the session to each stop's business unit.
			BusinessUnit mobileDeviceBU = session.getCurrentBusinessUnit();
			try {
				// pull out GPS coordinate transactions to special list ----------------
				RouteTransaction routeTransaction;
				// GPS rows (209) are removed from the main list, so the loop below does not mark
				// them; createDeliverySignatureGPS sets their status.
				Iterator<RouteTransaction> itr = approvedRouteTransactions.iterator();
				while (itr.hasNext()) {
					routeTransaction = itr.next();
					if (routeTransaction.getRouteTransactionType().getID() == 209L) {
						gpsTransactions.add(routeTransaction);
						itr.remove();												
					}
				}

				// process gps transactions info				
				processGPSTransactions(gpsTransactions);
				
				// stop and customer are reused across passes; each pass overwrites them from its
				// own row's link or stop.
				itr = approvedRouteTransactions.iterator();
				RouteTransaction routeTrans;
				Stop stop = new Stop();
				Customer customer = new Customer();
				BusinessUnit stopBU;
				long stopID = 0;
				while (itr.hasNext()){
					routeTrans = itr.next();
					// The customer link wins. Only rows without one load the stop and take the
					// customer from it.
					if(routeTrans.getCustomerLink() != null && routeTrans.getCustomerLink().getID() > 0){
						customer.setID(routeTrans.getCustomerLink().getID());
					}else if(routeTrans.getStop() != null && routeTrans.getStop().getID() > 0){
						stop = routeTrans.getStop();	
						pdStop.loadInfo(stop);
						stopID = stop.getID();
						customer = stop.getCustomer();
					}
					// The customer is loaded in full for every row, whichever way it was found.
					pdCustomer.loadInfo(customer);
					
					// The session switches to the stop's business unit only after some row has set
					// a stop ID, and the plant is then placed on that business unit.
					stopBU = pdBusinessUnit.getBusinessUnitOfStop(stop.getID());
					if(stopID != 0){
						session.setBusinessUnit(stopBU);
						if (session.getCurrentBusinessUnit() != null)
							session.getCurrentBusinessUnit().setPlant(plant);
					}
					
					// The creating system user is loaded only for IDs above 0; a load error is
					// logged and leaves sysUserProfile null.
					SysUserProfile sysUserProfile = null;
					try {
						if (routeTrans.getSystemUserID() > 0) {
							sysUserProfile = new SysUserProfile(routeTrans.getSystemUserID());
							pdSYSUser.loadInfo(sysUserProfile);
						}
					}catch (Exception e) {
						writeError("Error loading System User: " + routeTrans.getSystemUserID(), e);
					}
					
					// The full type is loaded, since the switch and the cases read its ID and
					// settings.
					RouteTransactionType routeTransactionType = routeTrans.getRouteTransactionType();
					pdRouteTransactionType.load(routeTransactionType);
					
					// Each case applies one kind of stop event; rows of other types are only
					// marked processed.
					switch ((int)routeTransactionType.getID()) {
						case 200:
							{
								writeMessage("For stop nr "+stop.getStopNumber()+", stopID "+stop.getID()+"  process STOP_TRANSACTION_ARRIVE_AT_STOP transaction!", 1);
						
								// timestamp of arrival
								stop.setArrivalTime( Time.valueOf(routeTrans.getDateValue4().toLocalTime()));								
								// Arrival clears any reason code. numberValue1 holds the travel
								// minutes, and the time of dateValue4 becomes the arrival time.
								stop.setTravelMinutes((int)routeTrans.getNumberValue1());
								stop.setReasonCode(null);
								// numberValue2 above 0 sets the no-scan reason; otherwise it is
								// cleared.
								if(routeTrans.getNumberValue2()>0){									
									stop.setNoScanReasonCode(new ReasonCode(routeTrans.getNumberValue2()));
								}else{
									stop.setNoScanReasonCode(null);
								}								
								// The stop is stored before the GPS data, which is recorded as
								// event type 1.
								pdStop.storeInfo(stop);
								storeStopGPSData(stop, 1, routeTrans);
								writeMessage("Store stop: stop ID =  "+stopID+" ArrivalTime = "+stop.getArrivalTime()+" TravelMinutes = "+stop.getTravelMinutes(), 1);						
							}
							break;
						case 201:
							{
								writeMessage("For stop nr "+stop.getStopNumber()+" stopID "+stop.getID()+"  process STOP_TRANSACTION_DEPART_FROM_STOP transaction!", 1);
								// timestamp of departure
								stop.setDepartureTime( Time.valueOf(routeTrans.getDateValue4().toLocalTime()));								
								// Departure stores the visit minutes from numberValue1, clears the
								// reason code and records GPS event type 2.
								stop.setVisitMinutes((int)routeTrans.getNumberValue1());
								stop.setReasonCode(null);
								pdStop.storeInfo(stop);
								storeStopGPSData(stop, 2, routeTrans);
								writeMessage("Store stop: stopID =  "+stopID+" DepartureTime = "+stop.getDepartureTime()+" VisitMinutes = "+stop.getVisitMinutes(), 1);						
							}
							break;
							
						case 202:
							{
								writeMessage("Process Undeliverable: stopID =  "+stopID+" ReasonCodeID = "+(stop.getReasonCode()!=null ? stop.getReasonCode().getID() : "-1"), 1);
								
								// timestamp of arrival and departure
								stop.setArrivalTime( Time.valueOf(routeTrans.getDateValue4().toLocalTime()));
								// An undeliverable stop gets the same arrival and departure time,
								// 0 visit minutes and the transaction's reason code. The KNT email
								// status is reset to 0.
								stop.setDepartureTime(stop.getArrivalTime());
								stop.setTravelMinutes((int)routeTrans.getNumberValue1());
								stop.setVisitMinutes(0);
								stop.setReasonCode(routeTrans.getReasonCode());
								if(hasKNTModuleActive){
									stop.setEmailStatusCNTUsageRpt(0);
								}
								pdStop.storeInfo(stop);
								storeStopGPSData(stop, 3, routeTrans);
								// Invoices of the stop are made undeliverable after the stop is
								// stored, since that method reads the stop's reason code.
								makeInvoicesLinkedToStopUndeliverable(stop);
								// Without settlement, packing notes and straight-even return
								// deliveries of the stop are restored for the cancelled visit.
								if(!isSettlementActive()){
									//Clear packing notes for a possible settlement, linked to the stop for which 
									//it is received an undeliverable message update 
									pdPackingNote.updatePackingNotesForCancelStop(stop.getID());
									//Restore the available deliveries for the Straight & Even Return Contract
									//associated to the stop for which the undeliverable message update 
									pdStraightEvenReturn.updateStraightEvenReturnForUndeliverableStop(stop.getID());
								}
								writeMessage("Store stopID =  "+stopID+" ArrivalTime=DepartureTime = "+stop.getArrivalTime()+" ReasonCodeID = "+(stop.getReasonCode()!=null ? stop.getReasonCode().getID() : "-1"), 1);
								
							}
							break;
							
						// Types 203, 208 and 217 all renumber the stop;
						// processMoveStopTransactions decides which tables each one updates.
						case 203:
						case 208:
						case 217:
							processMoveStopTransactions(routeTrans, stop, customer);
							break;
	
						// A new contact message is created for the row's customer; nothing happens
						// when the customer is null.
						case 204:
							processAddNewContactMessageTransaction(routeTrans, customer, sysUserProfile, systemUserManagers);
							break;
							
						// Type 205 updates an existing contact identified by numberValue5.
						case 205:
							processUpdateExistingContactMessageTransaction(routeTrans, stopID, sysUserProfile);
							break;				
							
						// unload to / pick up from cart, processed after all other transactions
						case 212:
						// Both cart types are only collected here; they are marked processed
						// below, before their own processing after the loop.
						case 213:
							unloadAndPickupCartTransactions.add(routeTrans);
							break;
						// update contact person
						case 215:
							// numberValue1 holds the contact person ID and numberValue3 the
							// function ID; the strings hold the name, phone, mobile and e-mail.
							try {
								ContactPerson contactPerson;
								ContactPersonFunction contactPersonFunction = null;
								try {
									contactPerson =  new ContactPerson(routeTrans.getNumberValue1());
									pdContactPerson.load(contactPerson);
								}catch (Exception e) {
									writeError("Error loading Contact Person info for ContactPersonID " + routeTrans.getNumberValue1(), e);
									// break leaves the switch, so a failed load skips the update
									// but the row is still marked processed below.
									break;
								}
								try {
									contactPersonFunction = new ContactPersonFunction(routeTrans.getNumberValue3());
									pdContactPersonFunction.load(contactPersonFunction);
								}catch (Exception e) {
									writeError("Error loading info for ContactPersonFunctionID " + routeTrans.getNumberValue3(), e);
									break;
								}
								contactPerson.setName(routeTrans.getStringValue1());
								contactPerson.setPhone(routeTrans.getStringValue2());
								contactPerson.setMobilePhone(routeTrans.getStringValue3());
								contactPerson.setEMail(routeTrans.getStringValue4());
								contactPerson.setContactPersonFunction(contactPersonFunction);
								pdContactPerson.store(contactPerson);
							} catch (Exception e) {
								writeError("Error updating contact Person for stopID " + stopID, e);
							}
						break;
						
						// contact person replaced by another one
						case 216:
							try {
								// The old contact person (numberValue1) is replaced by
								// numberValue3 everywhere it is referenced, and is then
								// deactivated.
								if(routeTrans.getNumberValue1() > 0){
									ContactPerson contactPerson =  new ContactPerson(routeTrans.getNumberValue1());
									pdContactPerson.load(contactPerson);
									
									//update the references for the old contact person
									pdContact.updateContactForReplacedPerson(contactPerson.getID(), routeTrans.getNumberValue3());
									// Contracts, cost centers, customers, delivery points,
									// departments, route stops and stops all move to the new
									// person ID.
									pdContract.updateContractForReplacedPerson(contactPerson.getID(), routeTrans.getNumberValue3());
									pdContractsPerCustomer.updateContractsPerCustForReplacedPerson(contactPerson.getID(), routeTrans.getNumberValue3());
									pdCostCenter.updateCostCenterForReplacedPerson(contactPerson.getID(), routeTrans.getNumberValue3());
									pdCustomer.updateCustomerForReplacedPerson(contactPerson.getID(), routeTrans.getNumberValue3());
									pdDeliveryPoint.updateDeliveryPointForReplacedPerson(contactPerson.getID(), routeTrans.getNumberValue3());
									pdDepartment.updateDepartmentsForReplacedPerson(contactPerson.getID(), routeTrans.getNumberValue3());
									pdRouteStop.updateRouteStopForReplacedPerson(contactPerson.getID(), routeTrans.getNumberValue3());
									pdStop.updateStopsForReplacedPerson(contactPerson.getID(), routeTrans.getNumberValue3());
									
									// The old person is kept but set inactive, after all
									// references have moved.
									contactPerson.setActive(false);
									pdContactPerson.store(contactPerson);
								}
							} catch (Exception e) {
								writeError("Error updating contact for stopID " + stopID, e);
							}
							break;
						// Types 221 and 222 add or delete a delivery point image; numberValue1 is
						// the delivery point ID.
						case 221:
							writeMessage("For delivery point id "+routeTrans.getNumberValue1()+" process STOP_TRANSACTION_ADD_DELIVERY_POINT_IMAGE transaction!", 1);
							processAddDeliveryPointImageTransaction(routeTrans);
							break;
							
						case 222:
							writeMessage("For delivery point id "+routeTrans.getNumberValue1()+" process STOP_TRANSACTION_DELETE_DELIVERY_POINT_IMAGE transaction!", 1);
							processDeleteDeliveryPointImageTransaction(routeTrans);
							break;
					}
					// mark route transaction as processed
					routeTrans.setProcessStatus(2);
					// Every row that reached the switch, matched or not, is marked processed
					// (status 2).
					pdRouteTransaction.updateRouteTransaction(routeTrans);
				}			
				//sort unloadAndPickupCartTransactions in order of create on device
				Collections.sort(unloadAndPickupCartTransactions, (o1,o2)->
							(o1 != null && o2 != null)
								?o1.getPdaCreationTimestamp().isAfter(o2.getPdaCreationTimestamp()) 
									? 1
									: -1
								: 0);
				// Cart rows run oldest first by device creation time, so an unload and a later
				// pick-up of the same container apply in that order. 212 unloads and every other
				// collected type (213) picks up.
				for (RouteTransaction rt: unloadAndPickupCartTransactions) {
					if(212L ==  rt.getRouteTransactionType().getID()) {
						processContainerTransactionUnload(rt,rt.getStop().getID());
					}else {
						processContainerTransactionPickUp(rt, rt.getStop().getID());
					}
				}
				// The device's business unit comes back only after a successful pass; the
				// exception paths skip this line.
				session.setBusinessUnit(mobileDeviceBU);
			}catch(RuntimeException re) {
				// Runtime and checked exceptions are both rethrown as "999", which ends the
				// upload.
				writeError("Error while processing Stop Transactions", re);
				throw new WebServicesException("999", re);
			}catch(Exception e) {
				writeError("Error while processing Stop Transactions", e);
				throw new WebServicesException("999", e);
			}finally {
				writeMessage("END processing Stop Transactions ");
			}
		}
	}

	/**
	 * Loads each GPS row's stop with the data the coordinate update needs, then applies the new
	 * coordinates and records a GPS delivery signature.
	 */
	private void processGPSTransactions(List<RouteTransaction> gpsTransactions) throws ServerArchipelException { 
		Stop stop;
		for (RouteTransaction routeTransaction : gpsTransactions) {
			stop = routeTransaction.getStop();
			pdStop.loadStopForGPSTransactions(stop);			
			writeMessage("For stop nr "+stop.getStopNumber()+" stopID "+stop.getID()+"  process STOP_TRANSACTION_CHANGE_GPS_COORDINATES transaction!", 1);			
			processStopChangeGPSCoordinatesTrans(routeTransaction, stop, stop.getCustomer().getID());			
		}		
	}

	/**
	 * Updates an existing contact (numberValue5) from a type 205 row. The fields set are stop,
	 * user, resolution, follow-up date, status, in-progress data, an optional follow-up note and
	 * an optional contact person. Every error is logged with the stop ID and swallowed.
	 */
	private void processUpdateExistingContactMessageTransaction(RouteTransaction routeTrans, long stopID, SysUserProfile sysUserProfile) {
		try {
			Contact contact = new Contact(routeTrans.getNumberValue5());
			pdContact.loadInfo(contact);
			contact.setStop(routeTrans.getStop());
			contact.setSystemUserID(routeTrans.getSystemUserID());	
			// Resolution values 0 and -1 clear the resolution; any other value links that
			// resolution ID.
			contact.setContactResolution(routeTrans.getNumberValue4() != 0 && routeTrans.getNumberValue4() != -1 ? new ContactResolution(routeTrans.getNumberValue4()) : null);
			// A follow-up date on a different day replaces the stored one and marks it changed; a
			// null date resets it to the ABS max timestamp; a date on the same day changes
			// nothing.
			if (routeTrans.getDateValue1() != null && ABSDateUtils.compareSQLDates(ABSDateUtils.fromTimestampToDate(contact.getFollowUpDate()), Date.valueOf(routeTrans.getDateValue1().toLocalDate())) != 0) {
				contact.setFollowUpDate(Timestamp.valueOf(routeTrans.getDateValue1()));
				contact.setDefaultFollowUpDateChanged(true);	
			} else if (routeTrans.getDateValue1() == null) {	
				contact.setFollowUpDate(ABSDateUtils.getABSMaxTimestamp());
			}									
			// numberValue6 of 2 or 3 sets status 3. A value of 4 completes the contact (status 4)
			// when the contactStatuses setting is 1, and closes it (status 6) otherwise.
			if(routeTrans.getNumberValue6() == 3 || routeTrans.getNumberValue6() == 2) {
				contact.setStatus(3);
			}else if(routeTrans.getNumberValue6() == 4) {
				// On completion, the default resolution is applied only when no follow-up user is
				// set and the follow-up date is the ABS max date.
				if(contactStatuses == 1) {
					contact.setStatus(4);
					contact.setCompletedDate(routeTrans.getTimestamp());
					contact.setCompletedByUser(sysUserProfile);	
					contact.setCompletedByUserName(sysUserProfile.getFullName());	
					//check if Follow up date is set and if contact Resolution is set
					//Contact passes to Completed , received from RA , so only the default Contact Resolution is applied
					if(contact.getFollowUpByUser() == null && contact.getFollowUpDate() != null && ABSDateUtils.compareSQLDates(ABSDateUtils.fromTimestampToDate(contact.getFollowUpDate()), ABSDateUtils.getABSMaxDate()) == 0) {
						contact.setContactResolution(pdContactResolution.getDefaultContactResolution());
					}
				}else {
					contact.setStatus(6);
					contact.setCloseDate(routeTrans.getTimestamp());
					contact.setClosedByUser(sysUserProfile);			
					contact.setClosedByUserName(sysUserProfile.getFullName());
				}
			}
			// The in-progress date and user are set on every update, whatever the status.
			contact.setInProgressDate(routeTrans.getTimestamp());
			contact.setInProgressByUser(sysUserProfile);
			contact.setInProgressByUserName(sysUserProfile.getFullName());
			// A note text in stringValue2, or a changed follow-up date, loads the existing notes
			// and appends a new one, so the note list holds both.
			if ((routeTrans.getStringValue2() != null && !routeTrans.getStringValue2().isEmpty()) || contact.isDefaultFollowUpDateChanged()) {
				contact.setFollowUpNotesList(pdContactFollowUpNote.loadAll(contact.getID()));				
				createFollowUpNote(routeTrans, sysUserProfile, contact);
				contact.setNewFollowUpNoteAdded(true);
			}
			// numberValue1 above 0 links and loads that contact person.
			if ( routeTrans.getNumberValue1() > 0 ) {
				contact.setContactPerson(new ContactPerson(routeTrans.getNumberValue1()));
				pdContactPerson.loadInfo(contact.getContactPerson());
			}
			pdContact.store(contact);
		} catch (Exception e) {
			writeError("Error updating contact for stopID " + stopID, e);
		}		
	}
	
	/**
	 * Adds a new follow-up note, built from the route transaction, to the contact's follow-up notes list.
	 */
	private void createFollowUpNote(RouteTransaction routeTrans, SysUserProfile sysUserProfile, Contact contact) {
		// The note takes its creation time from the row's device creation timestamp, its text from
		// stringValue2, and its author fields from sysUserProfile. The dbFlag 'I' marks it for
		// insert when the contact is stored.
		ContactFollowUpNote contactFollowUpNote;
		contactFollowUpNote = new ContactFollowUpNote();
		contactFollowUpNote.setContact(contact);
		contactFollowUpNote.setCreationTimestamp(Timestamp.valueOf(routeTrans.getPdaCreationTimestamp()));
		contactFollowUpNote.setCreatedByUserFullName(sysUserProfile.getFullName());
		contactFollowUpNote.setCreatedByUserName(sysUserProfile.getName());
		contactFollowUpNote.setCreatedByUserID(sysUserProfile.getID());
		contactFollowUpNote.setNote(routeTrans.getStringValue2());
		contactFollowUpNote.setSystemUserID(sysUserProfile.getID());
		contactFollowUpNote.setSystemUserName(sysUserProfile.getName());
		contactFollowUpNote.setTimestamp(routeTrans.getTimestamp());
		// 'I' is set so the note is inserted, not updated, with the contact.
		contactFollowUpNote.setDbFlag('I');	
		contact.getFollowUpNotesList().add(contactFollowUpNote);
	}

	/**
	 * Only with the AUS module can an invoice header be locked for automatic settlement on RA;
	 * otherwise this is always false.
	 */
	private boolean isInvoiceHeaderLocked(long invoiceHeaderID) throws Exception {

		return hasAUSCustomModule && pdInvoiceHeader.isInvoiceHeaderLockAndAutoSettleOnRA(invoiceHeaderID);

	}
    
	/**
	 * Turns the stop's invoices into undelivered ones. Settled invoices are skipped. The others
	 * get the stop's reason code and zero pay-this, cash and adjustment amounts, unless they are
	 * AUS-locked, and every non-settled invoice is stored. Errors are logged and rethrown.
	 */
	private void makeInvoicesLinkedToStopUndeliverable(Stop stop) throws Exception {
		try {
			//	check if invoice not already imported (StatusInvoiceCancelled)
			long statusInvoiceCancelled = appServerCache.getStatusID("IN", "3", session.getLocale());
			// The status IDs are looked up by type "IN" and codes "3" and "2" in the session
			// locale.
			long statusSettledInvoiceID  = appServerCache.getStatusID("IN", "2", session.getLocale());
			Status statusSettledInvoice = new Status(statusSettledInvoiceID);
			
			// The cancelled status ID is passed to the invoice query for this stop.
			ArrayList invoices = pdInvoiceHeader.getInvoicesForPDAStop(stop, statusInvoiceCancelled);
			if (invoices!=null && !invoices.isEmpty()) {			
				Iterator itInvoices = invoices.iterator();				
				InvoiceHeader ih = null;
				while (itInvoices.hasNext()) {
					ih = (InvoiceHeader) itInvoices.next();
					pdInvoiceHeader.loadInfo(ih);
					// Status equality compares the loaded status against the settled status
					// object.
					if (ih.getStatus().equals(statusSettledInvoice)) {
						//don't update the invoice header if it is already settled/paid, import for it is not done anymore
						writeMessage("Invoice header is already settled, import is not done for it !! " + ih.getInvoiceNumber());
						continue;
					}
					// A locked AUS invoice is still stored, but with its amounts unchanged.
					if (!isInvoiceHeaderLocked(ih.getID())) {
						ih.setAdjustmentReason(new ReasonCode(stop.getReasonCode().getID()));
						ih.setPayThisAmount(0.0);
						ih.setCashCollected(0.0);
						ih.setTotalPlusAdjustment(0.0);
						ih.setTotalMinusAdjustment(0.0);							
					}
					// Every non-settled invoice is stored, changed or not.
					pdInvoiceHeader.storeInfo(ih);					
				}
			}
		}
		catch (Exception ex) {	
			writeError("Error while making Invoice Undelivered for Invoice for stopID="+ stop.getID(), ex);
			throw ex;	
		}
	}
	
	/**
	 * Records the app version and load start on the device record, clears the initial-load flag,
	 * and locks the record before storing it. A null version is stored as "". Without a device, it
	 * does nothing.
	 */
	protected void updateMobileDevice(String versionPDA) throws ServerArchipelException {
		//do the last update
		if (versionPDA==null) {
			versionPDA="";
		}
		// Without a device record there is nothing to lock or store.
		if (mobileDevice==null) {
			return;
		}
		if (mobileDevice.getRouteAssistantVersion()==null || 
				!mobileDevice.getRouteAssistantVersion().equals(versionPDA)) {    	//set new RA version
			mobileDevice.setRouteAssistantVersion(versionPDA);
		}
		// Every download or upload clears the initial-load requirement and stamps the load start
		// time.
		mobileDevice.setInitialLoadRequired(false);
		mobileDevice.setLastLoadStartTimestamp(Timestamp.valueOf(LocalDateTime.now()));
		// The lock comes before the store; a busy record raises ResourceBusyException, which both
		// entry points turn into an error code.
		pdMobileDevice.lockMobileDeviceRecord(mobileDevice);
		pdMobileDevice.storeInfo(mobileDevice);
	}
	
	/**
	 * Exports every container type with its description in the session language. An entry with ID
	 * 0 and the unknown description is appended. A failed load leaves only that entry.
	 */
	public List<ContainerTypeDTO> exportAllContainerTypesData() {			
		ArrayList<ContainerTypeDTO> containerTypeDTOList = new ArrayList<ContainerTypeDTO>();
		List<ContainerType> containerTypes = new ArrayList<ContainerType>(); 
		try {
			// A null condition loads all container types.
			containerTypes = pdContainerType.getCollection(null);
		} catch (Exception e) {
			
		}
		ContainerTypeDTO containerDTO = null;
		for(ContainerType ct : containerTypes) {
			containerDTO = new ContainerTypeDTO();
			containerDTO.setID(ct.getID());
			containerDTO.setDescription(getDescriptionToExport(ct, session.getCurrentLanguage()));
			containerTypeDTOList.add(containerDTO);
		}
		
		//add dummy record for ContainerType empty
		containerDTO = new ContainerTypeDTO();
		// ID 0 is the entry for containers with no type.
		containerDTO.setID(0L);
		containerDTO.setDescription(res.getString("descriptionUnknown"));
		containerTypeDTOList.add(containerDTO);
		
		return containerTypeDTOList;
	}
	
	/**
	 * Collects the RA export containers of every route control loaded by exportAllRoutesData. An
	 * error is logged and returns the containers gathered so far.
	 */
	public ArrayList<ContainerDTO> exportAllContainerData() {			
		ArrayList<ContainerDTO> allContainers = new ArrayList<ContainerDTO>();
		ArrayList containers = null;
		try {
			// Runs only after exportAllRoutesData has set routeControlList; null gives an empty
			// list.
			if(routeControlList!=null) {
				for(RouteControl rc : routeControlList) {
					containers = pdContainer.getContainersForRAExport(rc.getID());
					if(containers!=null)
						allContainers.addAll(containers);					
				}
			}
			
		}
		catch (Exception ex) {
			writeError(ex.getMessage(), ex);
		}
		
		return allContainers;
	}

	/**
	 * Exports every contact category. The default flag is a boolean, while the RA-selectable and
	 * complete-on-RA flags are "Y" or "N". A failed load gives an empty list.
	 */
	public List<ContactCategoryDTO> exportAllContactCategoriesData() {			
		ArrayList<ContactCategoryDTO> contactCategoryDTOList = new ArrayList<ContactCategoryDTO>();
		List<ContactCategory> contactCategories = new ArrayList<ContactCategory>();
		try {
			// A null condition loads all categories, and an exception is swallowed silently.
			contactCategories = pdContactCategory.getCollection(null);
		} catch (Exception e) {
			
		}
		ContactCategoryDTO contactCategoryDTO = null;
		for(ContactCategory cc : contactCategories) {
			contactCategoryDTO = new ContactCategoryDTO();
			contactCategoryDTO.setContactCategory_ID(cc.getID());
			contactCategoryDTO.setCode(cc.getCode());
			contactCategoryDTO.setDefault(cc.isDefaultContactCategory());
			contactCategoryDTO.setDescription(getDescriptionToExport(cc, session.getCurrentLanguage()));
			// The two RA flags are strings, unlike the boolean default flag.
			contactCategoryDTO.setSelectableOnRA(cc.isSelectableOnRA()? "Y" : "N");
			contactCategoryDTO.setAllowCompleteOnRA(cc.isAllowCompleteOnRA()? "Y" : "N");
			contactCategoryDTOList.add(contactCategoryDTO);
		}
		
		return contactCategoryDTOList;
	}

	/**
	 * Exports every contact cause with its code, default flag and description in the session
	 * language; a failed load gives an empty list.
	 */
	public List<ContactCauseDTO> exportAllContactCausesData() {	
		ArrayList<ContactCauseDTO> contactCauseDTOList = new ArrayList<ContactCauseDTO>();
		List<ContactCause> contactCauses = new ArrayList<ContactCause>();
		try {
			contactCauses = pdContactCause.getCollection(null);
		} catch (Exception e) {
			
		}
		ContactCauseDTO contactCauseDTO = null;
		for(ContactCause cc : contactCauses) {
			contactCauseDTO = new ContactCauseDTO();
			contactCauseDTO.setContactCause_ID(cc.getID());
			contactCauseDTO.setCode(cc.getCode());
			contactCauseDTO.setDefault(cc.isDefaultCause());
			contactCauseDTO.setDescription(getDescriptionToExport(cc, session.getCurrentLanguage()));
			contactCauseDTOList.add(contactCauseDTO);
		}
		
		return contactCauseDTOList;
	}

	/**
	 * Exports every contact resolution with its code, default flag and description; a failed load
	 * gives an empty list.
	 */
	public List<ContactResolutionDTO> exportAllContactResolutionsData() {		
		ArrayList<ContactResolutionDTO> contactResolutionDTOList = new ArrayList<ContactResolutionDTO>();
		List<ContactResolution> contactResolutions = new ArrayList<ContactResolution>();
		try {
			contactResolutions = pdContactResolution.getCollection(null);
		} catch (Exception e) {
			
		}
		ContactResolutionDTO contactResolutionDTO = null;
		for(ContactResolution cr : contactResolutions) {
			contactResolutionDTO = new ContactResolutionDTO();
			contactResolutionDTO.setContactResolution_ID(cr.getID());
			contactResolutionDTO.setCode(cr.getCode());
			contactResolutionDTO.setDefault(cr.isDefaultResolution());
			contactResolutionDTO.setDescription(getDescriptionToExport(cr, session.getCurrentLanguage()));
			contactResolutionDTOList.add(contactResolutionDTO);
		}
		
		return contactResolutionDTOList;
	}

	/**
	 * Exports every contact person function with its code and description; a failed load gives an
	 * empty list.
	 */
	public List<ContactPersonFunctionDTO> exportAllContactPersonFunctionsData() {				
		ArrayList<ContactPersonFunctionDTO> contactPersonFunctionsList = new ArrayList<ContactPersonFunctionDTO>();
		List<ContactPersonFunction> contactPersonFunctions = new ArrayList<ContactPersonFunction>();
		try {
			contactPersonFunctions = pdContactPersonFunction.getCollection(null);
		} catch (Exception e) {
			
		}
		ContactPersonFunctionDTO contactPersonFunctionDTO = null;
		for(ContactPersonFunction cpf : contactPersonFunctions) {
			contactPersonFunctionDTO = new ContactPersonFunctionDTO();
			contactPersonFunctionDTO.setContactPersonFunction_ID(cpf.getID());
			contactPersonFunctionDTO.setCode(cpf.getCode());
			contactPersonFunctionDTO.setDescription(getDescriptionToExport(cpf, session.getCurrentLanguage()));
			contactPersonFunctionsList.add(contactPersonFunctionDTO);
		}
		
		return contactPersonFunctionsList;
	}

	/**
	 * Exports the predefined contact notes linked to the plant as phrases, with their description
	 * and sequence number; a failed load gives an empty list.
	 */
	public List<ContactPhraseDTO> exportAllContactPhrasesData(Plant plant) {			
		ArrayList<ContactPhraseDTO> contactPhraseDTOList = new ArrayList<ContactPhraseDTO>();
		List<PredefinedContactNotes> predefinedContactNotes = new ArrayList<PredefinedContactNotes>();
		try {
			// Only notes linked to the given plant are exported.
			predefinedContactNotes = pdPredefinedContactNotes.getLinkedPredefinedContactNotes(plant.getID());
		} catch (Exception e) {
			
		}
		ContactPhraseDTO contactPhraseDTO = null;
		for(PredefinedContactNotes pcn : predefinedContactNotes) {
			contactPhraseDTO = new ContactPhraseDTO();
			contactPhraseDTO.setContactPhrase_ID(pcn.getID());
			contactPhraseDTO.setPhrase(getDescriptionToExport(pcn, session.getCurrentLanguage()));
			// The sequence number lets the device order the phrases.
			contactPhraseDTO.setSequencenumber(pcn.getSequenceNumber());
			contactPhraseDTOList.add(contactPhraseDTO);
		}
		
		return contactPhraseDTOList;
	}
	
	/**
	 * Turns each garment transaction into a route transaction. Consecutive type 300 transactions
	 * for the same stop or customer link, with the same numberValue7, share one master
	 * transaction. Type 350 first creates a contact message, type 311 modifies the wearer, and 312
	 * and 313 run the replacement helpers. A failing transaction is logged and skipped; an error
	 * outside the loop becomes "999".
	 */
	public void processAllGarmentTransactions(List<TransactionDTO> allGarmentTrans, List<DTORouteSystemUserManager> routeSystemUserManagers) throws Exception{
		if (allGarmentTrans == null || allGarmentTrans.isEmpty()) {
			writeMessage("No Garment Transactions found to import!");
			return ;
		}
		
		// Falls back to 1 when the ACTIVATEREPLACEMENTFLAG setting cannot be read.
		int settingActivateReplacementFlag = 1;
		try {
			settingActivateReplacementFlag = getIntSettingValue("ACTIVATEREPLACEMENTFLAG");
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting ACTIVATEREPLACEMENTFLAG System setting");
		}
		
		String msgError = "";
		try {
			ListIterator itGarmentTrans = allGarmentTrans.listIterator();
			TransactionDTO garmentTrans = null;			
			writeMessage("START processing Garment Transactions ");	
			RouteTransaction masterRoute = null;
			// -1 means no master yet; after the first unmatched type 300 transaction, it holds
			// that transaction's master ID.
			long masterRouteTransactionID = -1;
			while(itGarmentTrans.hasNext()) {
				garmentTrans = (TransactionDTO)itGarmentTrans.next();
		 		// Built before the try, so a failure while building it ends the whole loop.
		 		RouteTransaction rt = setInfoRouteTransactionForGarmentProcessing(garmentTrans);
		 		
		 		try {
		 			//cover the different cases based on specific Transaction Types
					if(rt.getRouteTransactionType().getID() == 300) {
						// Reloads the master from its ID when the previous transaction created it,
						// since masterRoute is cleared after each new master.
						masterRoute = createMasterRouteIfNotExists(masterRoute, masterRouteTransactionID);
						// For example, three type 300 transactions at stop 5 with numberValue7 2
						// produce one master. The first becomes master M, and the next two attach
						// to M. A type 300 at stop 6 starts a new master.
						if(masterRoute!=null && 
								(((masterRoute.getStop()!=null && 
										rt.getStop()!=null &&
										masterRoute.getStop().getID()== rt.getStop().getID()) 
								|| (masterRoute.getCustomerLink()!=null && 
										rt.getCustomerLink()!=null &&
										masterRoute.getCustomerLink().getID()== rt.getCustomerLink().getID())) && 
										(masterRoute.getNumberValue7() == rt.getNumberValue7())
										)) {							
							// A matching transaction is created already pointing at the current
							// master.
							rt.setMasterRouteTransaction(masterRoute);
							pdRouteTransaction.create(rt);
						}else {
							// An unmatched transaction is created first and becomes a master. Its
							// ID may be replaced by an older master ID from
							// getOldMasterRouteTransactionID, and it is then stored pointing at
							// that master.
							masterRouteTransactionID = pdRouteTransaction.create(rt);	
							masterRouteTransactionID = setOldMasterRouteTransactionId(garmentTrans, masterRouteTransactionID);
			 				pdRouteTransaction.load(rt);
			 				rt.setMasterRouteTransaction(new RouteTransaction(masterRouteTransactionID));
			 				// Cleared so that the next type 300 transaction reloads the master by
			 				// ID.
			 				masterRoute = null;
			 				pdRouteTransaction.store(rt);
						}
					} else {							
						// A wearer transfer creates a contact message before the route transaction
						// itself is stored.
						if(rt.getRouteTransactionType().getID()==350) { 
							processWearerTransferTransaction(rt, routeSystemUserManagers);
						}
						pdRouteTransaction.create(rt); 						
					}
					
					// The wearer is changed only after the route transaction has been created.
					if(rt.getRouteTransactionType().getID()==311) {
						processModifyWearerTransaction(rt);														
					}											
					
					// Both helpers return at once unless the type is 312 or 313, respectively.
					processReplaceWearerInventory(rt);
					processLossReplaceWearerInventory(rt, settingActivateReplacementFlag);					
				
				} catch (Exception ex) {							
					// Reported per transaction; msgError stays "", so the log text ends with the
					// base message.
					writeError("Error occurred while creating Garment Transaction for transactiontype " + msgError, ex);
				}
			}			
		} catch (RuntimeException re) {	
			writeError("Error occurred on upload while processing Garment Transactions. " + msgError, re);
			throw new WebServicesException("999", re);
		} catch (Exception e) {
			writeError("Error occurred on upload while processing Garment Transactions. " + msgError, e);
			throw new WebServicesException("999", e);		
		} finally {
			writeMessage("END processing Garment Transactions");
		}
	}

	
	/**
	 * Loads the master transaction by ID when an ID is known but the object was cleared; otherwise
	 * returns masterRoute unchanged.
	 */
	private RouteTransaction createMasterRouteIfNotExists(RouteTransaction masterRoute,
			long masterRouteTransactionID) throws ServerArchipelException {		
		// For example, with ID 77 and a null masterRoute, transaction 77 is loaded; with ID -1,
		// null is returned.
		if(masterRouteTransactionID != -1 && masterRoute == null) {
			 //load master route
            masterRoute =  new RouteTransaction(masterRouteTransactionID);
            pdRouteTransaction.load(masterRoute);
		}		
		return masterRoute;
	}

	/**
	 * Returns the master ID to use for a new type 300 transaction. The query decides whether an
	 * older master replaces the ID just created.
	 */
	public long setOldMasterRouteTransactionId(TransactionDTO garmentTrans, long masterRouteTransactionID) throws ServerArchipelException {
		return pdRouteTransaction.getOldMasterRouteTransactionID(garmentTrans, masterRouteTransactionID);
	}

	/**
	 * Builds an unsaved route transaction from a garment transaction. It sets the type, approval,
	 * route, device, stop, customer, wearer, inventory, reason, user and timestamps, and copies
	 * the generic values. Transactions whose type needs no manual approval are approved at once.
	 * So are those with a matching loss adjustment and replacement types 312 and 313.
	 */
	public RouteTransaction setInfoRouteTransactionForGarmentProcessing(TransactionDTO garmentTrans)
			throws ServerArchipelException {
		RouteTransaction rt = new RouteTransaction();
		rt.setRouteTransactionType(new RouteTransactionType(garmentTrans.getType().intValue()));		
		// The type is loaded so its manual-approval setting can be read below.
		pdRouteTransactionType.load(rt.getRouteTransactionType());
		
		LocalDateTime nowTS = LocalDateTime.now();
		
		//depending on RouteTransaction approval and on some other RouteTransaction state the approve status is set here
		if(!rt.getRouteTransactionType().isApproveManually_YN() || 
				hasInvLineLossAdjust(garmentTrans) ||
				isReplaceWearerIventory(rt)){					
			// The current user and the import time are recorded as the approval.
			rt.setApprovalStatus(1);
			rt.setApprovalTimestamp(nowTS);
			rt.setApprovedBySystemUserID(ServerSessionMgr.getCurrentSysUserID());
		}else {			
			// Status 0 leaves the transaction for manual approval on the server.
			rt.setApprovalStatus(0);		    
		}			
		
		// Only IDs are set on the route control and on the other references below.
		rt.setRouteControl(new RouteControl(garmentTrans.getRouteID()));		
		rt.setMobileDevice(mobileDevice);				
		
		//currentStop			
		if(garmentTrans.getStopDtoID() != null) {
			// The stop is set when the device stop ID exists, but from getStopID.
			rt.setStop(new Stop(garmentTrans.getStopID()));
		}
		// Wearer transfers (350) get the user and the current time; other types get the first
		// active plpc for the product, size and finishing method.
		if(rt.getRouteTransactionType().getID()==350) {
			rt.setSystemUserID(garmentTrans.getCreationSystemUserID());
			rt.setTimestamp(Timestamp.valueOf(LocalDateTime.now()));
		}else {
			
			rt.setPlpc(determineFirstActiveProductListPerCustomer(garmentTrans));
		}		
		
		if(garmentTrans.getCustomerID() != null && garmentTrans.getCustomerID()>0) {
			rt.setCustomerLink(new CustomerLink(garmentTrans.getCustomerID()));
		}
		if(garmentTrans.getWearerID()!= null && garmentTrans.getWearerID()>0) {
			rt.setWearer(new Wearer(garmentTrans.getWearerID()));
		}
		if(garmentTrans.getWearerInvID() != null && garmentTrans.getWearerInvID()>0) {
			rt.setWearerInventory(new WearerInventory(garmentTrans.getWearerInvID()));
		}			
		if(garmentTrans.getReasonCodeID() != null && garmentTrans.getReasonCodeID()>0) {
			rt.setReasonCode(new ReasonCode(garmentTrans.getReasonCodeID()));
		}
		rt.setCreationSystemUserID(garmentTrans.getCreationSystemUserID());
		// The device creation time is converted using the app version.
		rt.setPdaCreationTimestamp(ABSMobileUtils.fromLongToLocalDateTimeForMobile(garmentTrans.getCreationTimestamp(), MobileAppCode.RA, getRAVersion()));
		rt.setImportedTimestamp(nowTS);
		rt.setDeviceTransaction_ID(garmentTrans.getTransactionDtoID());			
		// The date, number, string and double values are copied last.
		setRouteTransactionValueInfo(garmentTrans , rt);
		return rt;
	}

	/**
	 * Copies the generic values of a garment transaction into the route transaction. Dates and
	 * strings are copied only when present; numbers and doubles are copied through their helpers.
	 */
	public void setRouteTransactionValueInfo(TransactionDTO garmentTrans, RouteTransaction rt) {		
		//transfer the string and value values from garment transaction dto's to route transaction
        if(garmentTrans.getLongDate1()!= null) {
        	// Type 350 keeps the time of date 1; other types keep only the date.
        	rt.setDateValue1(garmentTrans.getType()==350 ? ABSMobileUtils.fromLongToLocalDateTimeForMobile(garmentTrans.getLongDate1(), MobileAppCode.RA, getRAVersion()) : ABSMobileUtils.fromLongToLocalDateTimeNoTimeForMobile(garmentTrans.getLongDate1(), MobileAppCode.RA, getRAVersion()));
        }
			if(garmentTrans.getLongDate2()!= null) {
			// The values 20991231 and 20991131 are both turned into the ABS max local date time;
			// any other value is converted normally.
			rt.setDateValue2((garmentTrans.getLongDate2() == 20991231 || garmentTrans.getLongDate2() == 20991131) ? ABSDateUtils.getABSMaxLocalDateTime() : ABSMobileUtils.fromLongToLocalDateTimeNoTimeForMobile(garmentTrans.getLongDate2(), MobileAppCode.RA, getRAVersion()));
			}
		
		// Only the long values that are present are copied, into numberValue1 to numberValue11.
		setNumberValuesForRouteTransactionValueInfo(garmentTrans, rt);			
		
		if(garmentTrans.getString1()!= null) {
			rt.setStringValue1(garmentTrans.getString1());			
        }
		if(garmentTrans.getString2()!= null) {
			rt.setStringValue2(garmentTrans.getString2());			
        }
		if(garmentTrans.getString3()!= null) {
			rt.setStringValue3(garmentTrans.getString3());			
        }
		if(garmentTrans.getString4()!= null) {
			rt.setStringValue4(garmentTrans.getString4());			
        }
		if(garmentTrans.getString5()!= null) {
			rt.setStringValue5(garmentTrans.getString5());			
        }
		if(garmentTrans.getString5() != null) {
			rt.setStringValue5(garmentTrans.getString5());
		}
		if(garmentTrans.getString6() != null) {
		 	rt.setStringValue6(garmentTrans.getString6()); 				
		}
		if(garmentTrans.getString7() != null) {
		 	rt.setStringValue7(garmentTrans.getString7()); 
		}
		if(garmentTrans.getString8() != null) {
		 	rt.setStringValue8(garmentTrans.getString8()); 
		}
		if(garmentTrans.getString9() != null) {
		 	rt.setStringValue9(garmentTrans.getString9()); 
		}
		if(garmentTrans.getString10() != null) {
		 	rt.setStringValue10(garmentTrans.getString10()); 
		}	
		// The doubles are copied last, by the helper that storeStopTransactions also uses.
		setDoubleValuesForRouteTransaction(garmentTrans, rt);
	}

    /**
     * Copies each long value of the transaction that is not null into the matching number value of the route transaction.
     */
    public void setNumberValuesForRouteTransactionValueInfo(TransactionDTO garmentTrans, RouteTransaction rt) {
        if (null != garmentTrans.getLong1()) {
            rt.setNumberValue1(garmentTrans.getLong1());
        }
        if (null != garmentTrans.getLong2()) {
            rt.setNumberValue2(garmentTrans.getLong2());
        }
        if (null != garmentTrans.getLong3()) {
            rt.setNumberValue3(garmentTrans.getLong3());
        }
        if (null != garmentTrans.getLong4()) {
            rt.setNumberValue4(garmentTrans.getLong4());
        }
        if (null != garmentTrans.getLong5()) {
            rt.setNumberValue5(garmentTrans.getLong5());
        }
        if (null != garmentTrans.getLong6()) {
            rt.setNumberValue6(garmentTrans.getLong6());
        }
        if (null != garmentTrans.getLong7()) {
            rt.setNumberValue7(garmentTrans.getLong7());
        }
        if (null != garmentTrans.getLong8()) {
            rt.setNumberValue8(garmentTrans.getLong8());
        }
        if (null != garmentTrans.getLong9()) {
            rt.setNumberValue9(garmentTrans.getLong9());
        }
        if (null != garmentTrans.getLong10()) {
            rt.setNumberValue10(garmentTrans.getLong10());
        }
        if (null != garmentTrans.getLong11()) {
            rt.setNumberValue11(garmentTrans.getLong11());
        }
    }

    /**
     * Copies each double value of the transaction that is not null into the matching double value of the route transaction.
     */
    public void setDoubleValuesForRouteTransaction(TransactionDTO garmentTrans, RouteTransaction rt) {
        if (null != garmentTrans.getDouble1()) {
            rt.setDoubleValue1(garmentTrans.getDouble1());
        }
        if (null != garmentTrans.getDouble2()) {
            rt.setDoubleValue2(garmentTrans.getDouble2());
        }
        if (null != garmentTrans.getDouble3()) {
            rt.setDoubleValue3(garmentTrans.getDouble3());
        }
        if (null != garmentTrans.getDouble4()) {
            rt.setDoubleValue4(garmentTrans.getDouble4());
        }
        if (null != garmentTrans.getDouble5()) {
            rt.setDoubleValue5(garmentTrans.getDouble5());
        }
        if (null != garmentTrans.getDouble6()) {
            rt.setDoubleValue6(garmentTrans.getDouble6());
        }
        if (null != garmentTrans.getDouble7()) {
            rt.setDoubleValue7(garmentTrans.getDouble7());
        }
        if (null != garmentTrans.getDouble8()) {
            rt.setDoubleValue8(garmentTrans.getDouble8());
        }
        if (null != garmentTrans.getDouble9()) {
            rt.setDoubleValue9(garmentTrans.getDouble9());
        }
        if (null != garmentTrans.getDouble10()) {
            rt.setDoubleValue10(garmentTrans.getDouble10());
        }
    }

    /**
     * Creates a garment replacement transaction for each garment linked to the wearer inventory, at most as many as the
     * number of garments to be replaced (number value 1), and marks the extra garments for return.
     */
    private void processReplaceWearerInventory(RouteTransaction rt) throws ServerArchipelException {
        // Only type 312 is handled; any other type returns without effect.
        if (!(rt.getRouteTransactionType().getID() == 312L)) {
            return;
        }

        //get all ids to replace
        List<DTOCode> allScannedICodes = pdUniqueItemNonPool.getAllPrimaryIdsLinkedToWearerInventory(rt.getWearerInventory().getID());
        // A wearer inventory without linked garments ends here, and the transaction status is left
        // unchanged.
        if (allScannedICodes.isEmpty()) {
            writeMessage("No Garment Replace Transactions found to import!", 1);
            return;
        }

        // Extra garments beyond the requested number are flagged for return before the
        // replacements are built.
        List<String> scannedICodes = getScannedCodesToReplaceAndMarkForReturnExtraItems(rt, allScannedICodes);

        List<RouteTransaction> rtList = new ArrayList<>();
        // One temporary type 801 transaction is built per scanned code and kept only in memory.
        scannedICodes.forEach(idCode -> {
            //create new temp garment replace transaction for this item
            RouteTransaction tempGarmReplTransaction = createTempGarmentReplTrans(rt, idCode);
            rtList.add(tempGarmReplTransaction);
        });

        // The transaction is marked processed only if every replacement succeeded; otherwise it is
        // marked as an error without a message.
        if (processReplaceAllScansLinkedToWearerInv(rtList)) {
            pdRouteTransaction.updateRouteContractTransactionStatusAsProcessed(rt.getID(), -1L);
        } else {
            pdRouteTransaction.updateRouteTransactionStatusAsError(rt.getID(), null);
        }
    }

    //returns the scanned codes to replace and marks the extra items for return
    private List<String> getScannedCodesToReplaceAndMarkForReturnExtraItems(RouteTransaction rt, List<DTOCode> allScannedICodes) throws ServerArchipelException {
        // numberValue1 is the number to replace. For example, 2 with codes [A, B, C] replaces A
        // and B and flags C for return; 3 or more replaces all of them.
        if (rt.getNumberValue1() < allScannedICodes.size()) {
            markExtraItemsForReturn(rt, allScannedICodes);
            return allScannedICodes.stream()
                    .limit(rt.getNumberValue1())
                    .map(DTOCode::getCode)
                    .collect(Collectors.toList());
        } else {
            return allScannedICodes.stream()
                    .map(DTOCode::getCode)
                    .collect(Collectors.toList());
        }
    }


    //sets the return flag on the extra items
    private void markExtraItemsForReturn(RouteTransaction rt, List<DTOCode> allScannedICodes) throws ServerArchipelException {
        // skip() passes over the garments kept for replacement, leaving only the extra ones.
        List<Long> uisToBeReturned = allScannedICodes.stream()
                .skip(rt.getNumberValue1())
                .map(PersistentObject::getID)
                .collect(Collectors.toList());
        // Each extra garment gets its own return flag.
        for (long uiId : uisToBeReturned) {
            createReturnFlag(uiId);
        }
    }

    //create the return flag for the unique item
    private void createReturnFlag(long uiId) throws ServerArchipelException {
        // Automatic flag 4 from the cache is the flag placed; without it, no return flag is
        // created and a message is logged.
        Flag automaticFlagReturnToStock = appServerCache.getAutoFlag(4);
        if (automaticFlagReturnToStock == null) {
            writeMessage("No Automatic Flag for AUTOMATICFLAG_REPLACEMENT was found!", 1);
            return;
        }
        // The flag is created with today's date as its start.
        UniqueItemFlag uif = new UniqueItemFlag(automaticFlagReturnToStock.getID());
        uif.setUniqueItemID(uiId);
        // Today's date, not the device time, becomes the flag's start date.
        uif.setStartDate(Date.valueOf(java.time.LocalDate.now()));
        pdUniqueItemFlag.create(uif);
    }

    //creates a temp garment replacement transaction to be used on the replace transaction processing
    private RouteTransaction createTempGarmentReplTrans(RouteTransaction rt, String scannedIdCode) {
        // The temporary transaction copies route, device, stop, wearer, inventory, user,
        // timestamps and reason from rt. The scanned code goes to stringValue1, rt's stringValue6
        // to stringValue2 and rt's stringValue7 to stringValue4.
        RouteTransaction tempGarmReplTransaction = new RouteTransaction();
        tempGarmReplTransaction.setRouteTransactionType(new RouteTransactionType(801L));
        tempGarmReplTransaction.setApprovalStatus(1);
        // numberValue1 1 means each temporary transaction replaces one garment.
        tempGarmReplTransaction.setNumberValue1(1L);
        tempGarmReplTransaction.setRouteControl(rt.getRouteControl());
        tempGarmReplTransaction.setMobileDevice(mobileDevice);
        tempGarmReplTransaction.setStop(rt.getStop());
        tempGarmReplTransaction.setWearer(rt.getWearer());
        tempGarmReplTransaction.setWearerInventory(rt.getWearerInventory());
        tempGarmReplTransaction.setCreationSystemUserID(rt.getCreationSystemUserID());
        tempGarmReplTransaction.setPdaCreationTimestamp(rt.getPdaCreationTimestamp());
        tempGarmReplTransaction.setImportedTimestamp(rt.getImportedTimestamp());
        tempGarmReplTransaction.setDeviceTransaction_ID(rt.getDeviceTransaction_ID());
        tempGarmReplTransaction.setReasonCode(rt.getReasonCode());

        //set the data
        tempGarmReplTransaction.setStringValue1(scannedIdCode);  //idcode
        // The string values are moved into the positions the replacement processing reads.
        tempGarmReplTransaction.setStringValue2(rt.getStringValue6());
        tempGarmReplTransaction.setStringValue4(rt.getStringValue7());

        return tempGarmReplTransaction;
    }

    //invoke the processing of the route transactions
    private boolean processReplaceAllScansLinkedToWearerInv(List<RouteTransaction> allGarmentReplaceTrans) throws ServerArchipelException {
        // Runs the replacement processing for each temporary transaction. It returns false if any
        // returned a non-empty message, and each message is logged.
        RouteOrderTransactionProcessing routeOrderTransProcessing = Main.getBean(RouteOrderTransactionProcessing.class);
        boolean processedOK = true; //true if there were no errors processing all the garment replacements
        for (RouteTransaction rt : allGarmentReplaceTrans) {
            // The settingActivateReplacementFlag used here is the inherited field, not the local
            // value read in processAllGarmentTransactions.
            String msgProcessingScanGarment = routeOrderTransProcessing.processScanGarmentReplaceTrans(rt, settingActivateReplacementFlag, null, null, null, false);
            if (!msgProcessingScanGarment.equals("")) {
                writeError(msgProcessingScanGarment);
                processedOK = false;
            }
        }
        return processedOK;
    }

    /**
     * Finds the first active plpc for the customer, product, size and FM given by the transaction from the Android device.
     * Returns null when there is no transaction or product, or when no plpc was found.
     */
    private ProductListPerCustomer determineFirstActiveProductListPerCustomer(TransactionDTO garmentTrans) {
        // long3 is the product, long4 the size and long5 the finishing method; the -1 and null
        // arguments are passed to the query as they stand.
        if (garmentTrans == null || garmentTrans.getLong3() == null) {
            return null;
        }

        try {
            // A query exception is logged as a message and gives null, so the transaction is
            // stored without a plpc.
            return pdProductListPerCustomer.getFirstActiveProductListPerCustomer(garmentTrans.getCustomerID(), garmentTrans.getLong3(), -1, garmentTrans.getLong4(), garmentTrans.getLong5(), null);
        } catch (ServerArchipelException ex) {
            writeMessage("No plpc was found for garment transaction for product " + garmentTrans.getLong3() + ", size " + garmentTrans.getLong4() + " and fm " + garmentTrans.getLong5());
            return null;
        }
    }

    /**
     * Applies a cart unload (212). With a packing note container (numberValue1 above 0), it stamps
     * the delivery scan, changes the container's stay, adds the container scan and fees, then
     * updates the content items and creates their scans. Without one, it finds the container by ID
     * code, works out a distribution point, and then changes the stay, scan and fees.
     */
    private void processContainerTransactionUnload(RouteTransaction routeTrans, long stopID) throws Exception {
        long packingNoteContainerID = routeTrans.getNumberValue1();
        LocalDateTime scanDateTime = routeTrans.getPdaCreationTimestamp();

        writeMessage("For PackingNoteContainer ID " + packingNoteContainerID + ", stopID " + stopID + "  process STOP_TRANSACTION_UNLOAD_SCAN transaction !", 1);
        PackingNoteContainer pnc = new PackingNoteContainer(packingNoteContainerID);

        // numberValue1 above 0 is the packing note container ID.
        if (packingNoteContainerID > 0) {
            pdPackingNoteContainer.load(pnc);
            pnc.setDeliveryScanTimestamp(Timestamp.valueOf(scanDateTime));
            pdPackingNoteContainer.storeInfo(pnc);

            // The container part runs only when the packing note container has a container; the
            // content items are updated either way.
            if (pnc.getContainer() != null) {
                Container container = (Container) pdContainer.getContainer(routeTrans.getStringValue1());
                setStatusForContainerScanTransactions(routeTrans, Timestamp.valueOf(scanDateTime), container, 21);
                createContainerScanTransaction(routeTrans, stopID, packingNoteContainerID, container, 546L);
                createOrUpdateContainerFeesForPNContainer(pnc, -1L);
            }
            // The content items and their scans get the device scan time.
            pdUniqueItem.updatePackingNoteContainerContentUIForUnloadScan(packingNoteContainerID, Timestamp.valueOf(scanDateTime));

            // create the scans for the unloaded container content
            long routeID = pdRouteControl.getRouteIDForRouteControl(routeTrans.getRouteControl().getID());
            // The route ID of the route control is passed to the content scans.
            pdScan.createScanForPNContainerContentUIForUnloadScan(packingNoteContainerID, Timestamp.valueOf(scanDateTime), routeID);
        } else {  // container placed without PackingNoteContainer
            // stringValue1 is the container's ID code.
            Container container = (Container) pdContainer.getContainer(routeTrans.getStringValue1());
            if (container != null) {
                SelectionCriteria sc = new SelectionCriteria();
                sc.addCondition("stop_id", 1, Long.valueOf(stopID), 9);
                ArrayList<PackingNote> pns = pdPackingNote.getCollection(sc);
                // The stop's packing notes, if any, decide the distribution point.
                DistributionPoint dp = calculateDistributionPointForPNListAndStopID(routeTrans.getRouteControl().getID(), stopID, pns);

                setStatusForContainerScanTransactions(routeTrans, Timestamp.valueOf(scanDateTime), container, 21);
                container.setLastOutScanDate(Timestamp.valueOf(scanDateTime));
                // The container moves to the computed distribution point when it has none or a
                // different one. A null result does not clear an existing distribution point.
                if (container.getDistributionPoint() == null || container.getDistributionPoint().getID() <= 0 || (dp != null && container.getDistributionPoint().getID() != dp.getID())) {
                    container.setDistributionPoint(dp);
                }
                createContainerScanTransaction(routeTrans, stopID, packingNoteContainerID, container, 546L);

                // The unsaved packing note container only carries the container to the fee
                // calculation; the packing note ID stays unset.
                pnc.setContainer(container);
                if (container.getDistributionPoint() != null) {
                    createOrUpdateContainerFeesForPNContainer(pnc, container.getDistributionPoint().getID());
                }
            } else {
                writeError("Could not find container, stopID " + stopID);
            }
        }
    }

    /**
     * With the container billing module, creates or updates rent and charge at delivery for one
     * packing note container, dated by its delivery scan.
     */
    private void createOrUpdateContainerFeesForPNContainer(PackingNoteContainer pnc, long distributionPointID) throws ServerArchipelException {
        if (systemSettingsAndModulesMgr.hasModule(ABSModules.CONTAINERBILLING)) {
            // -1 means: take the distribution point of the packing note
            if (distributionPointID == -1L) {
                // For example, -1 with packing note 40 reads the distribution point of packing
                // note 40.
                distributionPointID = HelperService.getIDByCode("PACKINGNOTE", "PACKINGNOTE_ID", "DISTRIBUTIONPOINT_ID", Long.valueOf(pnc.getPackingNoteID()));
            }
            // Rent and charge are both dated by the day of the delivery scan.
            Main.getBean(ContainerBillPerCustomerProcessing.class).createOrUpdateContainerRentAtDelivery(distributionPointID, ABSDateUtils.fromTimestampToDate(pnc.getDeliveryScanTimestamp()), List.of(pnc));
            Main.getBean(ContainerBillPerCustomerProcessing.class).createOrUpdateContainerChargeAtDelivery(distributionPointID, ABSDateUtils.fromTimestampToDate(pnc.getDeliveryScanTimestamp()), List.of(pnc));
        }
    }

    /**
     * Works out the distribution point for a container left at a stop. It takes the first packing
     * note's distribution point; otherwise the route control's first active one when the route
     * stop has a delivery point; otherwise the customer's first distribution point. It returns
     * null when none is found.
     */
    private DistributionPoint calculateDistributionPointForPNListAndStopID(long routeControlID, long stopID, ArrayList<PackingNote> packingNotesList) throws ServerArchipelException {
        DistributionPoint distributionPoint = null;
        if (packingNotesList != null && !packingNotesList.isEmpty()) {
            // Only the first packing note decides, even when the stop has several.
            PackingNote packingNote = packingNotesList.get(0);
            pdPackingNote.load(packingNote);
            distributionPoint = packingNote.getDistributionPoint();
        } else {
            // The stop is loaded only when there are no packing notes.
            Stop stop = new Stop(stopID);
            pdStop.load(stop);
            // The delivery point must have an ID above 0 for the route control query to be used.
            if (stop.getRouteStop() != null && stop.getRouteStop().getDeliveryPoint() != null && stop.getRouteStop().getDeliveryPoint().getID() > 0) {
                ArrayList<DistributionPoint> distributionPointsList = pdDistributionPoint.getAllActiveDistrPointsForRouteControl(routeControlID, stopID);
                if (distributionPointsList != null && !distributionPointsList.isEmpty()) {
                    distributionPoint = distributionPointsList.get(0);
                }
            } else {
                // no delivery point: take the first distribution point of the customer
                distributionPoint = pdDistributionPoint.getFirstDistributionPointOfCustomer(stop.getCustomer().getID(), false, 0L, true);
            }
        }
        return distributionPoint;
    }

    /**
     * Applies a cart pick-up (213). The container is found by ID code, its stay changes and a
     * pick-up container scan is added. With container billing, the previous rent is updated and a
     * return fee is created. A missing container is logged.
     */
    private void processContainerTransactionPickUp(RouteTransaction routeTrans, long stopID) throws Exception {
        LocalDateTime scanDateTime = routeTrans.getPdaCreationTimestamp();

        Container container = (Container) pdContainer.getContainer(routeTrans.getStringValue1());
        // An ID of 0 or less counts as not found.
        if (container != null && container.getID() > 0) {
            setStatusForContainerScanTransactions(routeTrans, Timestamp.valueOf(scanDateTime), container, 22);
            createContainerScanTransaction(routeTrans, stopID, null, container, 547L);

            // Billing reads the container ID only; the pick-up scan is stored before it.
            if (systemSettingsAndModulesMgr.hasModule(ABSModules.CONTAINERBILLING)) {
                Main.getBean(ContainerBillPerCustomerProcessing.class).updatePreviousContainerRent(container.getID(), false);
                Main.getBean(ContainerBillPerCustomerProcessing.class).createReturnFeeForPreviousDelivery(container.getID(), false);
            }
        } else {  // container not found, log error
            writeError("Container " + routeTrans.getStringValue1() + " not found at stop " + stopID);
        }
    }

    /**
     * Creates a route transaction for each garment flag transaction and places the flag on the unique item when both exist
     * and the flag is not attached yet.
     */
    public void processAllGarmentFlagTransactions(List<TransactionDTO> allGarmentTrans) throws Exception {

        // An empty or null list logs a message and creates nothing.
        if (allGarmentTrans == null || allGarmentTrans.isEmpty()) {
            writeMessage("No Garment Flag Transactions found to import!", 1);
            return;
        }

        // Each device transaction gives one stored route transaction, whatever the outcome of the
        // flag placement.
        RouteTransaction rt = null;
        for (TransactionDTO garmentTrans : allGarmentTrans) {
            //0. Create new route transaction from the transaction
            rt = new RouteTransaction();
            // One timestamp is used for import, approval, the row timestamp and the processed
            // time.
            LocalDateTime nowTS = LocalDateTime.now();

            // set all needed values
            rt.setRouteTransactionType(new RouteTransactionType(garmentTrans.getType().intValue()));
            rt.setRouteControl(new RouteControl(garmentTrans.getRouteID()));
            rt.setMobileDevice(mobileDevice);
            rt.setStop(new Stop(garmentTrans.getStopID()));
            rt.setWearer(new Wearer(garmentTrans.getWearerID()));
            rt.setWearerInventory(new WearerInventory(garmentTrans.getWearerInvID()));
            rt.setCreationSystemUserID(garmentTrans.getCreationSystemUserID());
            rt.setPdaCreationTimestamp(ABSMobileUtils.fromLongToLocalDateTimeForMobile(garmentTrans.getCreationTimestamp(), MobileAppCode.RA, getRAVersion()));
            rt.setImportedTimestamp(nowTS);
            rt.setDeviceTransaction_ID(garmentTrans.getTransactionDtoID());
            rt.setReasonCode(null);

            rt.setStringValue1(garmentTrans.getString1());
            rt.setStringValue2(garmentTrans.getString2());
            // long1 holds the flag ID and string1 the garment ID code.
            rt.setNumberValue1(garmentTrans.getLong1());
            rt.setApprovalStatus(1);
            rt.setApprovalTimestamp(nowTS);
            rt.setApprovedBySystemUserID(ServerSessionMgr.getCurrentSysUserID());
            rt.setProcessStatus(0);
            rt.setTimestamp(Timestamp.valueOf(nowTS));
            rt.setProcessErrorMessage(null);

            // 1. Check the flag exists
            Flag flag = new Flag(garmentTrans.getLong1());
            // A flag that no longer exists sets status 3 and skips the placement.
            try {
                pdFlag.load(flag);
            } catch (Exception ex) {
                writeError("Error placing flag on" + rt.getStringValue1() + "  flag with ID " + garmentTrans.getLong1() + " deleted from flag table.", ex);
                flag = null;
                rt.setProcessStatus(3);
            }
            // 2. Check if the unique item exists and place the flag on it
            if (flag != null) {
                // The garment is looked up by wearer inventory, stop and ID code.
                UniqueItem ui = null;
                try {
                    // A lookup error is logged and leaves ui null, which then sets status 3.
                    ui = pdUniqueItem.getUniqueItemByIDCodeForRA(rt.getWearerInventory().getID(), rt.getStop().getID(), garmentTrans.getString1());
                } catch (Exception e) {
                    writeError("An exception occurred while searching for unique item", e);
                }
                if (ui != null) {
                    long time = System.currentTimeMillis();
                    // An existing flag on the same item is not added again and gives status 3; a
                    // new flag gives status 2.
                    if (!pdUniqueItemFlag.existsFlagForUniqueItem(flag.getID(), ui.getID())) {
                        // The flag's start date is the current server time; stringValue2 is passed
                        // with it.
                        pdUniqueItemFlag.addUniqueItemFlagRA(ui.getID(), flag.getID(), new Date(time), rt.getStringValue2());
                        rt.setProcessStatus(2);
                    } else {
                        writeError("Error placing flag " + flag.getCode() + " on " + garmentTrans.getString1() + " . Flag already attached.");
                        rt.setProcessStatus(3);
                    }
                } else {
                    writeError(String.format("Error placing flag %s on %s. Unique item not found with wearerInventoryID %d and stopID %d", flag.getCode(), garmentTrans.getString1(), rt.getWearerInventory().getID(), rt.getStop().getID()),
                            null);
                    rt.setProcessStatus(3);
                }
            }

            // 3. Store the route transaction
            rt.setProcessedTimestamp(nowTS);
            // The row is created with its final status (2 or 3, or 0 when the flag loaded but the
            // item check was not reached), and its new ID is set on rt.
            try {
                rt.setID(pdRouteTransaction.create(rt));
            } catch (Exception ex) {
                writeError("Error occurred while creating RouteTransaction for SCAN_GARMENT_FLAG_ITEM ", ex);
            }
        }
    }

	/**
	 * Applies a type 311 modify-wearer transaction. It finds the customer, validates the
	 * transaction, then updates the wearer's number, names and remarks. It then updates the first
	 * wearer employment's function, distribution point and locker, and frees the locker the wearer
	 * had before. Each failure is logged, and the method returns or carries on.
	 */
	public void processModifyWearerTransaction(RouteTransaction routeTrans)
			throws Exception {
		Stop stop = null;
		Customer customer = null;
		Locker locker = null;
		DistributionPoint dp = null;
		long dpID = -1;
		try {
			// The customer link wins over the stop; a lookup error is logged and ends processing.
			if (routeTrans.getCustomerLink() != null
					&& routeTrans.getCustomerLink().getID() > 0) {
				customer = new Customer(routeTrans.getCustomerLink().getID());
				pdCustomer.loadCustomerShortInfo(customer);
			} else if (routeTrans.getStop() != null
					&& routeTrans.getStop().getID() > 0) {
				// Via the stop, the customer comes from the stop's own customer.
				stop = pdStop.getCustomerForStop(routeTrans.getStop().getID());
				customer = stop.getCustomer();
			}
		} catch (ServerArchipelException e) {
			writeError("Error while searching stop for "
					+ (routeTrans.getStop() != null ? "stopID "
							+ routeTrans.getStop().getID() : "customerID "
							+ routeTrans.getCustomerLink().getID()));
			// A failed customer lookup ends here without changing anything.
			return;
		}
		String msgError = "Error on creating modify wearer method";
		// Any non-empty message from the validation stops the change.
		msgError = checkValidEditWearerInvTrans(routeTrans, customer);
		if (!"".equals(msgError)) {
			writeError(msgError, null);
			return;

		}
		// Without a wearer on the transaction, nothing is modified.
		if (routeTrans.getWearer() != null) {
			// update the existing wearer with new information
			// modify the wearer
			Wearer wearer = routeTrans.getWearer();

			// The wearer's employments are loaded next, with sort-customer handling when the
			// customer has a sort customer.
			pdWearer.loadInfo(wearer);

			wearer.setWearerEmployments(pdWearerEmployment
					.getInfoCollection(wearer,
							(wearer.getCustomer().getSortCustomer() != null),
							wearer.getCustomer()));

			// check and set the new wearer number
			long oldWearerNumber = wearer.getWearerNumber();

			// A changed number must be the first free one from numberValue7 upward. For example,
			// asking for 12 when 12 is taken returns 13, and the change is refused.
			if (oldWearerNumber != routeTrans.getNumberValue7()) {

				try {
					// A defaultWearerNr of 0 is raised to 1 before the free-number search.
					if (defaultWearerNr == 0) {
						defaultWearerNr = 1;
					}
					long wearerNr = -1;
					msgError = "Check in the new wearer number if free for "
							+ routeTrans.getNumberValue7()
							+ " check for errors in server log !!";
					// A null fourth argument is passed as it stands.
					wearerNr = pdWearer.getFirstFreeWearerPerCustomerNumber(
							customer.getID(), routeTrans.getNumberValue7(),
							defaultWearerNr, null);

					// Any mismatch means the requested number is taken, and the wearer stays
					// unchanged.
					if (wearerNr != routeTrans.getNumberValue7()) {
						writeError("The wearer from PDA with number "
								+ routeTrans.getNumberValue7()
								+ " already exists! The modify wearer process in stopped! ");
						return;
					}
				} catch (Exception ex) {
					writeError(msgError);
					return;
				}
			}
			// Names and remarks come from strings 1 to 5 and 8: full name, emblem, search name,
			// first name, remark and customer employee number.
			wearer.setWearerNumber(routeTrans.getNumberValue7());
			wearer.setCustomer(customer);
			wearer.setFullName(routeTrans.getStringValue1());

			wearer.setFirstName(routeTrans.getStringValue4());
			wearer.setEmblemName(routeTrans.getStringValue2());
			wearer.setSearchName(routeTrans.getStringValue3());
			wearer.setRemark(routeTrans.getStringValue5());
			wearer.setCustomerEmployeeNumber(routeTrans.getStringValue8());
			// A failed store logs the old wearer number and skips the employment update.
			try {
				pdWearer.store(wearer);
			} catch (ServerArchipelException e) {
				writeError("Error when modify  wearer record " + oldWearerNumber
						+ " for customer " + wearer.getCustomer().getName());
				return;
			}
			// wearer employment
			WearerEmployment we = wearer.getWearerEmployments().stream()
					.findFirst().orElse(null);
			// Only the first employment in the loaded collection is updated.
			if (we != null) {
				pdWearerEmployment.loadJustInfo(we);
				// doubleValue2 above 0 is a locker ID, meaning locker management is on; otherwise
				// the bank (string9) and locker (string10) are used.
				double lockerID = routeTrans.getDoubleValue2();

				// The bank and locker strings are read here; both must be non-empty for a locker
				// to be assigned without locker management.
				String newBankStr = routeTrans.getStringValue9();
				String newLockerStr = routeTrans.getStringValue10();
				// set the function
				if (routeTrans.getNumberValue10() > 0
						&& we.getWearerFunction() != null
						&& we.getWearerFunction().getID() != routeTrans
								.getNumberValue10()) {
					// The function changes only when numberValue10 is above 0, the employment has
					// a function and the ID differs.
					we.setWearerFunction(new WearerFunction(routeTrans
							.getNumberValue10()));
				}
				// load the 1st distribution point for the department
				try {
					// msgError is set before the lookup, so a failure logs which department was
					// missing.
					msgError = "First Distribution point record for wearer "
							+ routeTrans.getNumberValue7()
							+ " on department ID "
							+ routeTrans.getNumberValue8()
							+ " can not be found.";
					// numberValue8 holds the department whose first distribution point is used.
					dpID = pdDistributionPoint
							.getFirstDistributionPointOfDepartment(
									routeTrans.getNumberValue8(), false);
					dp = new DistributionPoint(dpID);
					pdDistributionPoint.loadInfo(dp);
					we.setDistributionPoint(dp);

					// With neither a locker ID nor a bank and locker, locker stays null and the
					// employment loses its locker.
					if (lockerID > 0) {// locker management
						locker = getLockerForLockerManagement(routeTrans,
								customer);
					} else if (!ABSStringUtils.isEmpty(newBankStr)
							&& !ABSStringUtils.isEmpty(newLockerStr)) {
						locker = getLockerForNoLockerManagement(routeTrans,
								customer, dp.getDeliveryPoint(), we);
					}

				} catch (Exception e) {
					writeError(msgError);
				}
				// The previous locker is freed only when it differs from the new one or no locker
				// is assigned.
				long previousLockerID = -1;
				// For example, moving from locker 30 to locker 31 frees 30 after the employment is
				// stored; keeping 30 frees nothing.
				if (we.getLocker() != null
						&& (locker == null || locker.getID() != we.getLocker()
								.getID())) {
					previousLockerID = we.getLocker().getID();
				}
				// A null locker clears the employment's locker.
				we.setLocker(locker);
				// The delivery point is set only without a locker; with a locker it is cleared.
				we
						.setDeliveryPoint(locker == null && dp != null ? dp
								.getDeliveryPoint() : null);
				we.setWearer(wearer);
				// msgError is prepared before the store, so a failure names the wearer and
				// customer.
				try {
					msgError = "Error when modify wearer employment record for wearer "
							+ routeTrans.getNumberValue7()
							+ ", customer "
							+ customer.getName()
							+ "! Please check error logs!";
					pdWearerEmployment.store(we);

					// Freeing the old locker happens only after a successful store of the
					// employment.
					if (previousLockerID > 0) {
						pdLocker.makeLockerAvailable(previousLockerID, we
								.getID());
					}

				} catch (Exception e) {
					writeError(msgError);
				}
			}
		}
	}

	/**
	 * With locker management, returns the locker the device chose (ID in doubleValue2), or null
	 * when the bank or locker string is empty. Under the UNF module, a locker in use by someone
	 * else is swapped for the customer's first locker with status 1. A free locker (status 1) is
	 * then set to 2. Errors are logged.
	 */
	private Locker getLockerForLockerManagement(RouteTransaction routeTrans,
			Customer customer) throws ServerArchipelException {
		Locker locker = null;
		String msgError = null;

		// The locker is loaded first, even when the empty-string check below then returns null.
		locker = pdLocker.loadLockerInfo((long) routeTrans.getDoubleValue2());
		// Both bank and locker text are needed, or no locker is assigned.
		if (ABSStringUtils.isEmpty(routeTrans.getStringValue9())
				|| ABSStringUtils.isEmpty(routeTrans.getStringValue10())) {
			return null;
		} else {
			try {
				msgError = "Error when load locker ID record "
						+ routeTrans.getDoubleValue2() + " for wearer "
						+ routeTrans.getNumberValue7()
						+ " : Please check, locker does not exits ";
				// the scanned locker may already belong to the current wearer
				boolean isLockerEqualWithExistingLockerForWearer = false;
				if (routeTrans.getWearer() != null) {
					// The locker counts as the wearer's own when the wearer's current locker ID
					// equals it.
					isLockerEqualWithExistingLockerForWearer = pdLocker
							.getLockerIDForWearer(routeTrans.getWearer()
									.getID()) == locker.getID();
				}

				// With the UNF module, a locker whose status is not 1 and that belongs to someone
				// else is swapped for a status 1 locker. If none exists, null is returned with a
				// warning.
				if (hasUNFCustomModule && locker.getLockerStatus() != 1
						&& !isLockerEqualWithExistingLockerForWearer) {
					String oldLocker = locker.getLocker();
					// The customer's first locker with status 1 replaces the chosen one.
					locker = pdLocker
							.getFirstLockerFromCustomerByStatus(
									customer.getID(), 1);
					if (locker == null) {
						writeWarning("No available locker found for customer: "
								+ customer.getNumber());
						return locker;
					}
					writeWarning("Locker occupied: " + oldLocker
							+ ", locker to be used for this wearer: "
							+ locker.getLocker());
				}
				// a free locker is marked as occupied
				msgError = "Error when update locker record with status occupied  : locker/ bank  "
						+ locker.getLocker()
						+ "/ "
						+ locker.getBank()
						+ " for wearer " + routeTrans.getNumberValue7();
				// Status is changed in memory and in the LOCKER row, but only from 1 to 2.
				if (locker.getLockerStatus() == 1) {
					locker.setLockerStatus((short) 2);
					pdLocker.updateColumn("LOCKER", "lockerStatus", locker
							.getID(), 2);
				}
			} catch (Exception e) {
				writeError(msgError);
			}
		}
		return locker;
	}

	/**
	 * Without locker management, finds the customer's locker by bank and locker text. A locker
	 * with status 2 is used only if it is already this wearer's; otherwise the wearer keeps the
	 * locker already linked, if any. A locker with status 1 is taken and set to 2. An unknown bank
	 * and locker pair is created with status 2 at the delivery point.
	 */
	private Locker getLockerForNoLockerManagement(RouteTransaction routeTrans,
			Customer customer, DeliveryPoint deliveryPoint,
			WearerEmployment wearerEmployment) throws ServerArchipelException {
		Locker locker = null;

		// Both lookups run first: the requested locker and the one already linked to the
		// employment.
		Locker existingLockerToBeUsed = pdLocker.getLockerByBankAndLocker(
				customer.getID(), routeTrans.getStringValue9(), routeTrans
						.getStringValue10());
		Locker alreadyLinkedLocker = pdLocker
				.getLockerForWearerEmploymentID(wearerEmployment.getID());

		// For example, bank "B1", locker "4" with status 2 and already linked to this employment
		// is kept; linked to another wearer, a warning is logged and the old link remains.
		if (existingLockerToBeUsed != null) {

			// Status 2 lockers are reused only for the same wearer.
			if (existingLockerToBeUsed.getLockerStatus() == 2) {

				// The same locker ID on both sides means the wearer already holds it.
				if (alreadyLinkedLocker != null
						&& existingLockerToBeUsed.getID() == alreadyLinkedLocker
								.getID()) {
					// the locker is already assigned to this wearer
					locker = existingLockerToBeUsed;
				} else {
					writeWarning(String
							.format(
									"Wearer cannot be added to this locker (bank: %s, locker: %s) since it is already in use.",
									routeTrans.getStringValue9(), routeTrans
											.getStringValue10()));
					if (alreadyLinkedLocker != null) {
						locker = alreadyLinkedLocker;
					}
				}

			} else if (existingLockerToBeUsed.getLockerStatus() == 1) {
				// A status 1 locker is set to 2 in the LOCKER row, while the returned object keeps
				// its loaded status.
				locker = existingLockerToBeUsed;
				// we need to update it to occupied
				pdLocker.updateColumn("LOCKER", "lockerStatus", locker.getID(),
						2);
			}
			// Any locker returned from an existing row is attached to the customer.
			if (locker != null) {
				locker.setCustomer(customer);
			}
		} else { // if locker doesn't exist, it will be created and will have
			// status occupied
			locker = new Locker();
			// The new locker takes the bank and locker text from the device, status 2, the
			// customer and the delivery point.
			locker.setLocker(routeTrans.getStringValue10());
			locker.setLockerStatus((short) 2);
			locker.setCustomer(customer);
			locker.setBank(routeTrans.getStringValue9());
			locker.setDeliveryPoint(deliveryPoint);
			pdLocker.create(locker);
		}
		return locker;
	}

	/**
	 * Splits the soil (803) and delivery (808) scans by stop. Unprocessed soil scan IDs of each
	 * stop go to on-site scan processing. Each stop's delivery scans then run with logging on.
	 * Finally a PDF is sent per stop, with code 1 for soil only, 2 for delivery only and 3 for
	 * both.
	 */
	public void processAllGarmentSoilAndDeliveryTransactions(
			List<TransactionDTO> allSoilAndDeliveryTrans, String mobileDeviceCode,
			RAMobileGarmentDeliveryScan raMobileDeliveryScan) throws Exception {

		// An empty or null list logs a message and sends nothing.
		if (allSoilAndDeliveryTrans == null || allSoilAndDeliveryTrans.isEmpty()) {
			writeMessage("No Garment Soil or Delivery Scan Transactions found to import!", 1);
			return;
		}
		// need to have the plant set
		if (session.getCurrentBusinessUnit() != null) {
			session.getCurrentBusinessUnit().setPlant(plant);
		}

		// The scan service handles both the on-site soil scans and the PDFs that are mailed.
		ScanService scanService = Main.getBean(ScanService.class);
		// A raw map of stop ID to soil scan list, filled by groupTransactionsPerStopID.
		Map allSoilTransHMPerStop = new HashMap();
		Map<Long, List<TransactionDTO>> allDeliveryTransactions = new HashMap<>();
		
		// Grouping must come first, because the two loops below read the two maps it fills.
		groupTransactionsPerStopID(allSoilAndDeliveryTrans, allSoilTransHMPerStop, allDeliveryTransactions);
		
		// process the soil scan transactions
		Iterator itHash = allSoilTransHMPerStop.entrySet().iterator();
		Map.Entry pairsHash = null;
		long stopID = -1;
		List soilScansListPerStopList = null;
		Map<Long, Integer> sendMail = new HashMap<>();
		// One pass per stop with soil scans; each soil scan sends its scan ID and creation
		// timestamp.
		while (itHash.hasNext()) {
			pairsHash = (Map.Entry) itHash.next();
			stopID = (Long) pairsHash.getKey();
			writeMessage("Onsite Soil Scan for stopID " + stopID, 6);
			soilScansListPerStopList = (List) pairsHash.getValue();
			ListIterator<TransactionDTO> itTransPerStopList = soilScansListPerStopList.listIterator();
			ArrayList soilScans = new ArrayList();
			while (itTransPerStopList.hasNext()) {

				TransactionDTO transaction = itTransPerStopList.next();

				// Scan IDs already processed for the stop are logged as errors and left out.
				if (!pdScan.isPDASoilTransactionProcessed(stopID, transaction.getString1())) {
					ArrayList soilScanValues = new ArrayList();
					soilScanValues.add(transaction.getString1());// scan ID
					soilScanValues.add(transaction.getCreationTimestamp());
					soilScans.add(soilScanValues);
				} else {
					writeError("Transaction was already processed for on site soil scan with ID " + transaction.getString1());
				}
			}
			try {
				// A stop gets mail code 1 only when processing reports true; a
				// ServerArchipelException is logged and that stop gets no soil code.
				if (soilScans != null && scanService.processOnSiteScans(raLog, soilScans, stopID, mobileDeviceCode, getRAVersion())) {
					sendMail.put(stopID, 1);
				}
			} catch (ServerArchipelException sae) {
				writeError("Error while processing on site soil scans." + sae);
			}
		}
		// Logging is started and stopped around all delivery scans, so they share one logging
		// session.
		raMobileDeliveryScan.startLogging();
		// Each stop is loaded once for logging and shared by all its delivery scans.
		for (Map.Entry<Long, List<TransactionDTO>> entry : allDeliveryTransactions.entrySet()) {
			writeMessage("Onsite Garment Delivery for stopID " + entry.getKey(), 6);
			Stop stop = pdStop.getStopForGarmentDeliveryLogging(entry.getKey());

			//go through all delivery transactions and process them
			for (TransactionDTO transaction : entry.getValue()) {
				raMobileDeliveryScan.processGarmentDeliveryTransaction(
							transaction, stop, raMobileDeliveryScan.versionPDA);
			}

			// For example, stop 7 with soil code 1 becomes 3, and stop 8 without soil scans gets
			// 2.
			sendMail.put(entry.getKey(), sendMail.containsKey(entry.getKey()) ? 3 : 2);
		}
		// Stopped only after every stop's delivery scans, so the mail step below starts after
		// logging ends.
		raMobileDeliveryScan.stopLogging();

		// Sends one PDF and mail per stop, as decided by the codes in sendMail.
		scanService.exportOnSiteScansPDFAndSendMail(raLog, sendMail);
	}

	/**
	 * Type 808 goes to the delivery map and every other type to the soil map, both keyed by stop
	 * ID and kept in arrival order.
	 */
	private void groupTransactionsPerStopID(List<TransactionDTO> allSoilAndDeliveryTrans, Map allSoilTransHMPerStop, Map<Long, List<TransactionDTO>> allDeliveryTransactions) {
		for(TransactionDTO transaction : allSoilAndDeliveryTrans) {
			// Only 808 is treated as delivery; any other type in the list counts as a soil scan.
			if(transaction.getType().intValue() == 808) {
				List<TransactionDTO> deliveryScans = allDeliveryTransactions.get(transaction.getStopID());

				if(deliveryScans == null) {
					deliveryScans = new ArrayList<>();
				}

				deliveryScans.add(transaction);

				allDeliveryTransactions.put(transaction.getStopID(), deliveryScans);
			} else {

				ArrayList soilScanTransactionsPerStop = (ArrayList) allSoilTransHMPerStop.get(transaction.getStopID());

				if (soilScanTransactionsPerStop == null) {
					soilScanTransactionsPerStop = new ArrayList();
				}

				soilScanTransactionsPerStop.add(transaction);
				allSoilTransHMPerStop.put(transaction.getStopID(), soilScanTransactionsPerStop);
			}
		}
	}

	/**
	 * Marks the listed routes and their virtual route controls as exported to the device (pocket
	 * PC status 1) with one update, and returns "OK". An error is logged and rethrown unwrapped,
	 * and the RA log is closed in every case.
	 */
	public String markRoutesAsExportedToPDA(String appVersion, String operationName, String mobileUser, String plantCode, String mobileDeviceCode, List<RouteDownloadedDTO> routesList)
			throws Exception {
		Timestamp today = null;
		try {
			// Validation comes first, so an invalid request throws before anything is logged or
			// updated.
			validateRequest(plantCode, mobileDeviceCode, mobileUser,
					operationName);

			writeMessage("");
			writeMessage("START markRoutesAsExportedToPDA for user "
					+ mobileUser + " from plant " + plantCode
					+ " mobile device " + mobileDeviceCode);
			writeMessage("RA version:" + appVersion);

			if (debugLevel >= 6) {
				writeDebug("Received Routes List To be marked as expoted:");

				for (RouteDownloadedDTO itTrans : routesList) {
					writeDebug(itTrans.toString());
				}
			}
			// Each log line carries the route control ID of the route being handled.
			getRaLog().setLoggingRouteControlId(true);
			
			// Collects every route control ID for the single status update below.
			StringBuilder sbRouteControls = new StringBuilder();
			
			int index = 1;
			ListIterator it = routesList.listIterator();
			while (it.hasNext()) {
				RouteDownloadedDTO routeDown = (RouteDownloadedDTO) it.next();
				setLogRouteControlID(routeDown.getRouteID());
				
				// A separator goes before every route ID except the first. Virtual route controls of each
				// route are appended with a leading comma, and the whole string goes to one status
				// update with status 1.
				ABSStringUtils.concatenateStringsToStringBuilder(sbRouteControls, new String[]{((index==1)?"":", "), String.valueOf(routeDown.getRouteID())});

				// For example, route 10 with virtual routes 11 and 12, then route 20, gives
				// "10,11,12, 20".
				List<Long> virtualRoutesControlsList = pdRouteControl.getVirtualRouteControlsIDsList(routeDown.getRouteID());
				for (long virtualRouteControlID : virtualRoutesControlsList) {
					ABSStringUtils.concatenateStringsToStringBuilder(sbRouteControls, new String[]{","+virtualRouteControlID});
				}
				index++;
			}
			
			// One call updates every collected ID to status 1.
			pdRouteControl.updateRouteControlPocketPcStatus(sbRouteControls.toString(), 1);
			
			writeMessage("RouteControl with ID's: "+sbRouteControls.toString() + " successfully downloaded and marked as exported to PDA.");
			// "OK" is returned only after the update succeeded.
			return "OK";
		} catch (Exception ex) {
			// A WebServicesException gets an extra log line with its error code before the common
			// one.
			if(ex instanceof WebServicesException) {
				writeError("Error markRoutesAsExportedToPDA " + ((WebServicesException) ex).getErrorCode() + ex.getMessage(), ex);
			}
			writeError("Error markRoutesAsExportedToPDA " + ex.getMessage(), ex);
			// The exception is rethrown as it stands, not wrapped.
			throw ex;
		} finally {
			today = Timestamp.valueOf(LocalDateTime.now());
			writeMessage("END markRoutesAsExportedToPDA "
					+ sdftLogUS.format(today));
			if (raLog != null) {
				raLog.close();
			}
		}
	}

	/**
	 * Exports the distribution points of the given customers with their customer, department,
	 * delivery point, proof-of-visit barcode, driver instruction and active flag. A null or empty
	 * ID list gives an empty list. An error is logged and returns what was built so far.
	 */
	public List<DistributionPointDTO> exportAllDistributionPointData(List<Long> customerIDList) {
		// A null or empty ID list skips the query.
		if(customerIDList == null || customerIDList.isEmpty()) {
			return new ArrayList<>();
		}
		List<DistributionPointDTO> distributionPointList = new ArrayList<>();

		try {
			// Each point's customer ID is read through its department.
			List<DistributionPoint> distributionPoints = pdDistributionPoint.getAllDistributionPointsForCustomer(customerIDList);
			for (DistributionPoint dp : distributionPoints) {
				DistributionPointDTO dpDTO = new DistributionPointDTO();
				dpDTO.setDistributionPointID(dp.getID());
				dpDTO.setCustomerID(dp.getDepartment().getCustomer().getID());
				dpDTO.setDistributionPointNumber(dp.getDistributionPointNumber());
				dpDTO.setDistributionPointDescription(dp.getDescription());
				dpDTO.setDepartmentID(dp.getDepartment().getID());
				dpDTO.setDeliveryPointID(dp.getDeliveryPoint().getID());
				dpDTO.setPovBarcode(dp.getProofOfVisitBarcode());
				dpDTO.setDriverInstruction(dp.getDriverInstruction());
				dpDTO.setActiveYn(dp.isActive());

				distributionPointList.add(dpDTO);
			}
		} catch (Exception e) {
			writeError(e.getMessage(), e);
		}
		return distributionPointList;
	}

	/**
	 * Exports the stop's packing notes as delivery notes with number, distribution point, origin,
	 * reference number and number of colli. An error is logged and returns what was built so far.
	 */
	public List<DeliveryNoteDTO> exportAllDeliveryNotesPerStop(Stop stop) {
		ArrayList<DeliveryNoteDTO> deliveryNoteList = new ArrayList<>();

		try {
			// One delivery note per packing note of the stop.
			ArrayList<PackingNote> deliveryNotes = pdPackingNote.getPackingNotesForStop(stop);
			for(PackingNote pn : deliveryNotes) {
				DeliveryNoteDTO dnDTO = new DeliveryNoteDTO();
				dnDTO.setDeliveryNoteID(pn.getID());
				dnDTO.setStopID(stop.getID());
				dnDTO.setNoteNumber(pn.getNoteNumber());
				dnDTO.setDistributionPointID(pn.getDistributionPoint().getID());
				dnDTO.setOrigin(pn.getOrigin());
				dnDTO.setDeliveryIdCode(pn.getReferenceNumber());
				dnDTO.setNumberOfColli(pn.getNumberOfColli());

				deliveryNoteList.add(dnDTO);
			}
		} catch (Exception e) {
			writeError(e.getMessage(), e);
		}
		return deliveryNoteList;
	}

	/**
	 * For every stop, look in RouteTransactions (type
	 * STOP_TRANSACTION_SIGNATURE, processedStatus = 0) and create
	 * delivery signature
	 * 
	 * @param routeControlIDs
	 */
	private void processStopDeliverySignatureTransaction(List<Long> routeControlIDs)  {
		// Without route IDs the query is not narrowed by route. Each signature is created on its
		// own, and a failure is logged before the packing notes of the stop are still updated. The
		// rows are not marked processed here.
		ArrayList deliverySignTransactions = null;
		
		try {						
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("routeTransactionType", 1, Long.valueOf(207L), 9);
			sc.addCondition("processedStatus", 1, Long.valueOf(0L), 9);
			// The IN-list condition is added only when route IDs exist.
			if (!routeControlIDs.isEmpty()) {
				sc.addCondition("ROUTECONTROL_ID", 17, routeControlIDs, 9);
			}
			deliverySignTransactions = pdRouteTransaction.getCollection(sc);
			InternalImage signature = null;
			Iterator itr = null;
			RouteTransaction delivSignTrans = null;
			Stop stop = null;
			long stopID = 0;
			
			// No signature rows means there is nothing to create.
			if (deliverySignTransactions == null || deliverySignTransactions.isEmpty() ) {
				return;
			}

			// Each row's stop is loaded before the signature is built from it.
			itr = deliverySignTransactions.iterator();			
			while (itr.hasNext()) {
				delivSignTrans = (RouteTransaction) itr.next();
				stop = null;
				stop = delivSignTrans.getStop();
				pdStop.loadInfo(stop);
				stopID = stop.getID();
				writeMessage("For stop nr "+ stop.getStopNumber() +" stopID "+stop.getID() + "  process STOP_TRANSACTION_SIGNATURE_CAPTURE transaction!",
							 1);

				// The signature image is attached only when the row carries one; otherwise the
				// signature is stored without an image.
				signature = null;
				if (delivSignTrans.getSignatureImage() != null) {
					signature = new InternalImage();
					signature.setInternalImageSize(delivSignTrans.getSignatureImage().length);
	                signature.setInternalImageData(delivSignTrans.getSignatureImage());
				}

				DeliverySignature deliverySignature = null;
				
				// A failed create is logged, and the packing note update still runs.
				try {
					deliverySignature = new DeliverySignature();
	
					deliverySignature.setStop(new Stop(stopID));
					deliverySignature.setPersonIdentification(delivSignTrans.getStringValue1());
					deliverySignature.setBarcode(null);
					deliverySignature.setScannedYN(false);
					deliverySignature.setScanTimestamp(Timestamp.valueOf(delivSignTrans.getPdaCreationTimestamp()));
					deliverySignature.setSignature(signature);
					pdStop.createStopSignature(deliverySignature);
				}
				catch (Exception sqlEx) {
					writeError("Failed to create or update deliverysignature ", sqlEx);
				}
				
				// Runs for every row, whether the signature was created or not.
				updatePNDelSignature(delivSignTrans, stopID);
			} // end while
		}
		catch (Exception e) {
			writeError("Error processing Delivery Signature transaction",e);
		}
	}
	
	/**
	 * Stores the signature reference from stringValue2 on the stop's packing notes; a null or
	 * empty value skips the update, and errors are logged.
	 */
	private void updatePNDelSignature(RouteTransaction delivSignTrans, long stopID) {
		try {
			// Both null and "" skip the update.
			if (delivSignTrans.getStringValue2() != null && !delivSignTrans.getStringValue2().isEmpty()) {
				pdPackingNote.updatePackingNoteSignatureForDelNotes(stopID,delivSignTrans.getStringValue2());
			}
		} 
		catch (Exception ex) {
			writeError("Failed to update packingnote signature delivery for stopID "+stopID, ex);
		} 
	}
	
	/**
	 * Stores the new coordinates on the stop's delivery point, or on the customer when there is no
	 * delivery point. It then records them as a delivery signature, and errors are logged.
	 */
	private void processStopChangeGPSCoordinatesTrans(RouteTransaction gpsTrans, Stop stop, long customerID)  {
		try {
			// The delivery point is used when present; -1 in either ID position is passed as it
			// stands.
			DeliveryPoint dp = stop.getDeliveryPoint();
			if (dp != null) {
				pdDeliveryPoint.updateGPSCoordinates(dp.getID(), -1L, gpsTrans);	
			}
			else {
				// no delivery point: store the coordinates for the customer
				pdDeliveryPoint.updateGPSCoordinates(-1L, customerID, gpsTrans);
			}
			
			// Runs after the coordinate update and sets the row's processed status.
			createDeliverySignatureGPS(gpsTrans, stop.getID());
		}
		catch (Exception e) {
			writeError("Error processing Change GPS coordinates transaction",e);
		}
	}
	
	/**
	 * Records the GPS coordinates as a delivery signature for the stop, then stores the row with
	 * status 2 on success or 3 on failure and the processed time.
	 */
	private void createDeliverySignatureGPS(RouteTransaction gpsTrans, long stopID) {
		DeliverySignature ds = null;
		try {
			ds = new DeliverySignature();
			ds.setStop(new Stop(stopID));
			ds.setGpsWidth(gpsTrans.getStringValue1());
			ds.setGpsLength(gpsTrans.getStringValue2());
			// Only the date of dateValue1 is kept, as an ISO string such as "2024-03-05".
			ds.setGpsTime(gpsTrans.getDateValue1().toLocalDate().toString()); // set only the date
			
			pdStop.createStopSignature(ds);
			writeMessage("Created/Updated deliverysignature stop update GPS for stopID=" + stopID, 1);
			// Status 2 is set only after the signature is stored.
			gpsTrans.setProcessStatus(2);			
		}
		catch (Exception ex) {
			writeError("Failed to create or update deliverysignature ", ex);
			// Status 3 is stored by the block below, so a failure is still recorded on the row.
			gpsTrans.setProcessStatus(3);
		} 

		// update route transaction status
		try {
			// The processed time and status are stored in a separate step, so this runs even after
			// a failed signature.
			gpsTrans.setProcessedTimestamp(LocalDateTime.now());
			pdRouteTransaction.store(gpsTrans);
		}
		catch (Exception e) {
			writeError("Failed to update status of GPS Transaction with ID=" + gpsTrans.getID() + " for stopID=" + stopID, e);
		}
	}
	
	/**
	 * Mark the route controls as downloaded to the pocket PC
	 */
	private void updateRouteControlsStatus(List<RouteDTO> routeControlDTOList) {
		// An empty or null list does nothing; each route control is loaded, set to status 1 and
		// stored, and a failure is logged per route.
		if (routeControlDTOList == null || routeControlDTOList.isEmpty()) {
			return;
		}
		
		ListIterator <RouteDTO> itRouteControl = routeControlDTOList.listIterator();	
		RouteControl routeControl = null;
		RouteDTO routeDTO = null;
		while (itRouteControl.hasNext()) {
			routeDTO = itRouteControl.next();
			// Loaded from its original ID, so that only the status changes on the stored route
			// control.
			routeControl = new RouteControl(routeDTO.getOriginalRouteID());
			try {				
				pdRouteControl.loadInfo(routeControl);
				// Status 1 is what markRoutesAsExportedToPDA sets for newer app versions.
				routeControl.setPocketPCStatus(1);
				pdRouteControl.storeInfo(routeControl);
				
				writeMessage(" Route "+routeDTO.getRouteNumber() + (hasRouteSorting ? "with code " + routeDTO.getRouteCode() : "") + " for " +  sdftLogUS.format(ABSDateUtils.fromLongToDate(routeDTO.getDrivingDate())) + " successfully downloaded ");
			}
			catch (Exception e) {
				writeError("Error when update route control for routecontrolID ! " + routeDTO.getOriginalRouteID() + " error msg" + e.getMessage(), e);
			}
		}
	}

	/**
	 * Change the stay of a container
	 */
	private void setStatusForContainerScanTransactions(RouteTransaction routeTrans, Timestamp scanDateTime, Container container, int containerAndroidStay) throws ServerArchipelException {
		// Changes the container's stay to the given Android stay (21 for unload, 22 for pick-up,
		// as the callers pass them) and records its previous stay. For a pick-up (213), it also
		// moves the distribution point to the last distribution point and adds the days spent at
		// the customer. Errors are logged, not thrown.
		try {
			pdContainer.loadInfo(container);			
			// The stay ID is looked up by category 2 and the Android stay in the session locale.
			Stay stay = new Stay(appServerCache.getStayID(2, containerAndroidStay, session.getLocale()));
	       	
			// if a later container scan exists, take over its previous stay and set the new stay on that scan
			ContainerScan nextContainerScan = pdContainerScan.getNextContainerScan(Timestamp.valueOf(routeTrans.getPdaCreationTimestamp()),container.getPrimaryID());
			// For example, a pick-up uploaded after a later scan: the later scan's previous stay
			// becomes this container's previous stay, and the later scan's previous stay becomes
			// the new stay.
			if (nextContainerScan != null) { 				
				container.setPrevStay(nextContainerScan.getPrevStay());
				pdContainerScan.updateNextContainerScan(nextContainerScan.getID(),stay.getID());
			}
			else {
				// Without a later scan, the current stay becomes the previous one.
				container.setPrevStay(container.getStay());
			}
			
			// The new stay and the scan time are set only in memory;
			// createContainerScanTransaction stores the container.
			container.setStay(stay);
			container.setStayChangeDate(scanDateTime);

			// Only pick-ups clear the distribution point.
			if (routeTrans.getRouteTransactionType().getID() == 213L) {
				if (container.getDistributionPoint() != null){
					pdDistributionPoint.load(container.getDistributionPoint());
				}
				
				// The last distribution point becomes a link to the point the container is
				// leaving, or null.
				container.setLastDistributionPoint(container.getDistributionPoint() != null ? container.getDistributionPoint().makeDistributionPointLink() : null);
				container.setDistributionPoint(null);
				// For example, a container out since day 3 and picked up on day 10 adds the days
				// between those two dates to the previous total.
				container.setNumberOfDaysAtCustPrev(container.getNumberOfDaysAtCustPrev() + ABSDateUtils.getNoDaysInBetween(scanDateTime, container.getLastOutScanDate()));
			}
	        }
		catch (Exception e) {
			writeError("Error creating container scan for IDCode " + routeTrans.getStringValue1() + ", stopID " + routeTrans.getStop().getID());
		}
	}
	
	/**
	 * Create container scan
	 */
	private void createContainerScanTransaction(RouteTransaction routeTrans, long stopID, Long packingNoteContainerID, Container container, long transactionType) {		
		// Creates a container scan of the given transaction type at the device creation time, in
		// the container's last business unit, or else its own. It then takes the stay and previous
		// stay from the latest scan and stores the container. Errors are logged with the packing
		// note container ID or the ID code.
		try {
			// The scan is created from the session's user session.
			ContainerScan containerScan = container.makeScan(session.toUserSession(), transactionType);
			// The last business unit wins over the container's own.
			if (container.getLastBusinessUnit() != null) {
				containerScan.setBusinessUnit(new BusinessUnit(container.getLastBusinessUnit().getID()));
			}
			else if (container.getBusinessUnit() != null){
				containerScan.setBusinessUnit(container.getBusinessUnit());
			}

			containerScan.setScanTimestamp(Timestamp.valueOf(routeTrans.getPdaCreationTimestamp()));
			pdContainerScan.create(containerScan);
			// Reads the latest scan again after the create, so scans that arrived out of order
			// still leave the right stay.
			ContainerScan lastContainerScan = pdContainerScan.getCurrentAndPreviousStay(container.getPrimaryID());
			
			// Both fields are taken only when the latest scan has a previous stay.
			if (lastContainerScan.getPrevStay() != null) {
				container.setStay(lastContainerScan.getStay());
			}
			if (lastContainerScan.getPrevStay() != null) {
				container.setPrevStay(lastContainerScan.getPrevStay());
			}
			// The container is stored here, which also saves the stay change made in
			// setStatusForContainerScanTransactions.
			pdContainer.storeInfo(container);
		}
		catch (Exception e) {
			// The unload with a packing note logs that ID; pick-ups and unloads without one log
			// the ID code.
			if (packingNoteContainerID != null){
				writeError("Error creating container scan for packingNoteContainerID " + packingNoteContainerID + ", stopID " + stopID);
			}
			else {
				writeError("Error creating container scan for IDCode " + routeTrans.getStringValue1() + ", stopID " + stopID);
			}
		}
	}
	
	/**
	 * Create Contact for valid customer
	 */
	private void processAddNewContactMessageTransaction(RouteTransaction routeTrans, Customer customer, SysUserProfile sysUserProfile, List<DTORouteSystemUserManager> routeSystemUserManagers) throws ServerArchipelException {
		// Creates a new contact for the customer from a stop or wearer transfer row. It sets the
		// default business unit, category, user, call number, contact person and notes, and status
		// 1. The follow-up goes to the route (UNF) or to the route manager. With contact sync, the
		// contact is linked to the route. A null customer does nothing, and errors are logged.
		if (customer == null) {
			return;
		}
		CustomerLink customerLink = null;					
		BusinessUnit defaultBU = null;
		ContactPerson contactPerson = null;		
		try {
			customerLink = new CustomerLink(customer.getID());
			// The customer's default business unit gives the call number sequence and the business
			// unit code.
			defaultBU = pdBusinessUnit.getBusinessUnitCodeAndDesc(customer.getDefaultBU().getID());
			// numberValue8 holds the contact person ID.
			contactPerson = new ContactPerson(routeTrans.getNumberValue8());
			pdContactPerson.loadInfo(contactPerson);
		}
		catch (Exception e) {
			writeError("Error retrieving info for creating contact for customerID" + customer.getID(), e);
			return;
		}
		
		try {
			Contact contact = new Contact();
			contact.setCustomerLink(customerLink);
			contact.setBusinessUnit(defaultBU);
			// numberValue2 holds the category ID.
			contact.setContactCategory(new ContactCategory(routeTrans.getNumberValue2()));
			contact.setSystemUserID(routeTrans.getSystemUserID());
			contact.setNewDate(routeTrans.getTimestamp());
			// The call number comes from the sequence named "SEQ_CONTACTMGR_" plus the business
			// unit code, so each unit numbers its own contacts.
			contact.setCallNumber(pdSYSUser.getSequenceNextVal("SEQ_CONTACTMGR_" + defaultBU.getCode()));
			// In-progress and close dates start at the ABS max timestamp.
			contact.setInProgressDate(ABSDateUtils.getABSMaxTimestamp());
			contact.setCloseDate(ABSDateUtils.getABSMaxTimestamp());
			contact.setStatus(1);
			if (contactPerson != null){
				contact.setContactPersonName(contactPerson.getName());
				contact.setContactPerson(contactPerson);
			}
			if (sysUserProfile != null) {
				contact.setCreatedByUser(sysUserProfile);
				contact.setCreatedByUserName(sysUserProfile.getFullName());
			}
			// Wearer transfers (350) put numberValue10 and stringValue2 on a line before
			// stringValue1; other types use stringValue1 alone.
			contact.setContactNotes((routeTrans.getRouteTransactionType().getID() == 350L ? routeTrans.getNumberValue10() + " " + routeTrans.getStringValue2() + "\n" : "") + routeTrans.getStringValue1());
			contact.setShowOnRouteAssistant(true);
			contact.setPriority(1);
			contact.setStop(routeTrans.getStop());
			// With UNF, the route follows the contact up; otherwise the route manager user, when
			// one exists.
			if (hasUNFCustomModule) {
				contact.setFollowUpByUser(null);
				contact.setFollowUpByUserName(null);
				contact.setFollowUpByRoute(true);
			}
			else {
				// The manager is found by the row's route control among systemUserManagers.
				setFollowUpByUserForNewMessage(routeTrans, routeSystemUserManagers, contact);
				contact.setFollowUpByRoute(false);
			}
			
			// A null date gives the ABS max timestamp.
			contact.setFollowUpDate(routeTrans.getDateValue1() != null ? Timestamp.valueOf(routeTrans.getDateValue1()) : ABSDateUtils.getABSMaxTimestamp());
			// With a contactFollowUpTime above 0, the hour changes. For example, 8 turns 14:25
			// into 08:25.
			if (contactFollowUpTime > 0) {
				contact.setFollowUpDate(getTimestampForContactFollowUp(contact.getFollowUpDate(), contactFollowUpTime));
			}
			// numberValue3 above 0 links the contact cause.
			if (routeTrans.getNumberValue3() > 0) {
				contact.setContactCause(new ContactCause(routeTrans.getNumberValue3()));
			}
			contact.setLinkContactCustomerList(new ArrayList());
			// The checks before route start and at stop departure follow the plant settings.
			contact.setCheckBeforeRouteStart(contactCheckRouteStart);
			contact.setBlockDepartureOnStop(contactBlockStopDepart);
			
			// The ID returned by the create is used below.
			long contactID = pdContact.create(contact);
			
			// link the contact to the route control so that it is synched to the route assistant
			routeTrans.setNumberValue11(contactID);
			// Only with a route control and the contact sync module is the new contact queued for
			// the device.
			if (routeTrans.getRouteControl() != null && hasRouteAssistantContactSyncModule()) {
				addNewContactRASynch(contactID, routeTrans.getRouteControl().getID());
			}
		}
		catch (Exception e) {
			writeError("Error creating contact for customerID" + customer.getID(), e);
		}
	}
	
	/**
	 * Adds one sync record for a new contact on a route control and this device, carrying only the
	 * contact ID.
	 */
	private void addNewContactRASynch(long contactID, long routeControlID) throws ServerArchipelException {
		ContactDTO newContactDTO = new ContactDTO();
		newContactDTO.setOriginalID(contactID);
		List<ContactDTO> contactDTOList = new ArrayList<ContactDTO>();
		contactDTOList.add(newContactDTO);
		pdContactRASync.addNewContactsRASync(contactDTOList, routeControlID, mobileDevice.getID());
	}
	
	/**
	 * Takes the route manager of the row's route control as the follow-up user, or clears the
	 * follow-up user without one.
	 */
	private void setFollowUpByUserForNewMessage(RouteTransaction routeTrans, List<DTORouteSystemUserManager> routeSystemUserManagers, Contact contact) {
		DTORouteSystemUserManager dtoRouteSystemUserManager = 
				routeSystemUserManagers.parallelStream().filter(m -> m.getRouteControlID() == routeTrans.getRouteControl().getID()).findFirst().orElse(null);
		// Only the manager's user ID and user name are set on the follow-up user.
		if (dtoRouteSystemUserManager != null) {
			SysUserProfile followUpByUser = new SysUserProfile(dtoRouteSystemUserManager.getSystemUserID());
			followUpByUser.setName(dtoRouteSystemUserManager.getSystemUsername());
			contact.setFollowUpByUser(followUpByUser);
		}
		else {
			contact.setFollowUpByUser(null);
			contact.setFollowUpByUserName(null);
		}
	}
	
	/**
	 * Sets the hour of the timestamp and keeps minutes and seconds. For example, 14:25:10 with 8
	 * gives 08:25:10; null stays null.
	 */
	private static Timestamp getTimestampForContactFollowUp(Timestamp timestamp, int hoursAfterMidnight) {
		if (timestamp == null) {
			return null;
		}
		Calendar cal = ABSCalendar.getInstance();
		cal.setTime(timestamp);
		// HOUR_OF_DAY uses the 24-hour clock, so 18 gives 18:xx.
		cal.set(Calendar.HOUR_OF_DAY, hoursAfterMidnight);
		return new Timestamp(cal.getTime().getTime());
	}
	
	/**
	 * Renumbers a stop. Type 203 updates only the route stop and its future route controls, 208
	 * only the stop, and 217 both. When the number is taken, it tries the next one until the
	 * update succeeds, and logs the shift. A passed stop that does not match the row's stop is
	 * reloaded, together with its customer.
	 */
	private void processMoveStopTransactions(RouteTransaction routeTrans, Stop stop, Customer customer) throws ServerArchipelException {
		// The stop and customer from the caller are used only when they match the row's stop;
		// otherwise both are loaded fresh.
		if (stop == null || stop.getID() != routeTrans.getStop().getID()) {
			stop = new Stop(routeTrans.getStop().getID());
			pdStop.loadInfo(stop);
			customer = stop.getCustomer();
			pdCustomer.loadInfo(customer);
		}
		
		// numberValue1 holds the requested stop number.
		long newStopNumber = routeTrans.getNumberValue1();
		boolean stopNumberUpdated = true;
	    
		// detect duplicated stop numbers and set the first free stop number starting from the one declared
		do {
			// Each try repeats both updates with the current number.
			try {
				stopNumberUpdated = true;
				// if the stop is linked to a route stop, also update the ROUTESTOP row and the future route controls
				if (stop.getRouteStop() != null && routeTrans.getRouteTransactionType().getID() != 208L) {
					pdRouteStop.updateColumn("ROUTESTOP", "STOPNUMBER", stop.getRouteStop().getID(), Long.valueOf(newStopNumber));					
					pdRouteStop.updateStopNumberForFutureRouteControls(stop.getRouteStop().getID(), stop.getID(), pdRouteControl.getDrivingDate(stop.getRouteControl().getID()),
					 	  											   newStopNumber);
				}
				// update the stop
				if (routeTrans.getRouteTransactionType().getID() != 203L) {
					pdStop.updateColumn("STOP", "STOPNUMBER", stop.getID(), Long.valueOf(newStopNumber));
				}							
			}
			catch (UniqueConstrainedException uce) {
				// For example, number 5 taken tries 6, then 7, until no unique constraint fails.
				newStopNumber++;
				stopNumberUpdated = false;
			}
		} while (stopNumberUpdated == false);
		
		// A shift is reported with the requested number, the customer number and the number used.
		if (routeTrans.getNumberValue1() != newStopNumber) {
			writeError(MessageFormat.format(res.getString("duplicatedStopNumberError"), routeTrans.getNumberValue1(), String.valueOf(customer.getNumber()), newStopNumber));
		}
	}
	
	/**
	 * Process a lost garment and replacement transaction
	 * @throws ServerArchipelException 
	 */
	private void processLossReplaceWearerInventory(RouteTransaction rt, int settingActivateReplacementFlag) throws ServerArchipelException {	
		// Only type 313 is handled.
		if (rt.getRouteTransactionType().getID() != 313L) {
			return;
		}		
		
		// An empty message means success; any other message is logged and stored on the row as an
		// error.
		RouteOrderTransactionProcessing routeOrderTransProcessing = Main.getBean(RouteOrderTransactionProcessing.class);
		String msgProcessingScanGarment = routeOrderTransProcessing.processLossReplacementTrans(rt, settingActivateReplacementFlag);		
		// An error marks the row with the message, while success marks it processed.
		if (!msgProcessingScanGarment.equals("")) {
			writeError(msgProcessingScanGarment);
			pdRouteTransaction.updateRouteTransactionStatusAsError(rt.getID(), msgProcessingScanGarment);
		}
		else {
			pdRouteTransaction.updateRouteContractTransactionStatusAsProcessed(rt.getID(), -1L);					
		}
	}
	
	/**
	 * Add message for transfer wearer
	 * @param systemUserManagers 
	 * @throws ServerArchipelException 
	 */
	private void processWearerTransferTransaction(RouteTransaction routeTrans, List<DTORouteSystemUserManager> systemUserManagers) throws ServerArchipelException {		
		// Loads the row's customer (an empty customer without a link) and the creating user, then
		// creates a contact message for the transfer.
		Customer customer = new Customer();
       	// The customer link is used only for IDs above 0.
       	if (routeTrans.getCustomerLink() != null && routeTrans.getCustomerLink().getID() > 0) {
       		customer.setID(routeTrans.getCustomerLink().getID());
       	}
       	
		// The customer is loaded in full, even without an ID set.
		pdCustomer.loadInfo(customer);
		
		SysUserProfile sysUserProfile = null;
		try {
			if (routeTrans.getSystemUserID() > 0) {
				sysUserProfile = new SysUserProfile(routeTrans.getSystemUserID());
				pdSYSUser.loadInfo(sysUserProfile);
			}
		} 
		catch (Exception e) {
			writeError("Error loading System User: " + routeTrans.getSystemUserID(), e);
		}
		
		// Wearer transfers create a new contact message, which prefixes numberValue10 and
		// stringValue2 to the notes.
		processAddNewContactMessageTransaction(routeTrans, customer, sysUserProfile, systemUserManagers);
	}	
	
	/**
	 * When the Vertex tax module is active, keep only invoices with tax status 2
	 */
	public List<InvoiceDTO> filterInvoicesForVertex(List<InvoiceDTO> invoicesPerStop) {
		// Without the hasVertexTaxModule flag the list comes back unchanged. With it, a new list
		// with only tax status 2 invoices is returned.
		if (hasVertexTaxModule) {
			invoicesPerStop = invoicesPerStop.stream().filter(inv -> inv.getTaxStatus() == 2).collect(Collectors.toList());
		}		
		return invoicesPerStop;
	}

    /**
     * Collects, per route control in the request, the delivery point images to sync against the
     * image IDs the device already has, and returns them with "OK".
     */
    public DeliveryPointImagesSynchronizeResponse synchronizeDeliveryPointImages(DeliveryPointImagesSynchronizeRequest deliveryPointImagesSynchronizeRequest)
            throws ServerArchipelException {
        DeliveryPointImagesSynchronizeResponse response = new DeliveryPointImagesSynchronizeResponse();
        List<DeliveryPointImageDTO> deliveryPointImages = new ArrayList<DeliveryPointImageDTO>();
        // One query per route control; the results are concatenated.
        for (long routeControlID : deliveryPointImagesSynchronizeRequest.getRouteControlIDs()) {
            deliveryPointImages.addAll(pdDeliveryPointImage.getDeliveryPointImagesForSync(deliveryPointImagesSynchronizeRequest.getCurrentDeliveryPointImageIDs(), routeControlID));
        }
        response.setDeliveryPointImages(deliveryPointImages);
        response.setErrorCode("OK");
        return response;
    }

    /**
     * Creates an active delivery point image from a type 221 row. The delivery point comes from
     * numberValue1, the name and description from stringValue1 and 2, and the image bytes from
     * image1, under the current employee. The new image ID goes to numberValue2. Errors are
     * logged.
     */
    public void processAddDeliveryPointImageTransaction(RouteTransaction routeTransaction) throws ServerArchipelException {
        try {
            DeliveryPointImage deliveryPointImage = new DeliveryPointImage();
            // Only the delivery point ID is set on the reference.
            deliveryPointImage.setDeliveryPoint(new DeliveryPoint(routeTransaction.getNumberValue1()));
            deliveryPointImage.setImageName(routeTransaction.getStringValue1());
            deliveryPointImage.setDescription(routeTransaction.getStringValue2());
            deliveryPointImage.setImage(new InternalImage());
            deliveryPointImage.getImage().setInternalImageData(routeTransaction.getImage1());
            // The size is the length of image1 in bytes.
            deliveryPointImage.getImage().setInternalImageSize(routeTransaction.getImage1().length);
            deliveryPointImage.setEmployee(new Employee(emp.getID()));
            deliveryPointImage.setActive(true);
            long deliveryPointImageID = pdDeliveryPointImage.create(deliveryPointImage);
            // numberValue2 is stored when the row is marked processed.
            routeTransaction.setNumberValue2(deliveryPointImageID);
        } catch (Exception e) {
            writeError("Error adding delivery image for delivery point id " + routeTransaction.getNumberValue1(), e);
        }
    }

    /**
     * Deletes the image by name (stringValue1) and delivery point (numberValue1); errors are
     * logged.
     */
    public void processDeleteDeliveryPointImageTransaction(RouteTransaction routeTransaction) throws ServerArchipelException {
        try {
            pdDeliveryPointImage.deleteDeliveryPointImageByNameAndDeliveryPointID(routeTransaction.getStringValue1(), routeTransaction.getNumberValue1());
        } catch (Exception e) {
            writeError("Error deleting delivery image for delivery point id " + routeTransaction.getNumberValue1(), e);
        }
    }

    /**
     * Records the device position for an arrival (1), departure (2) or undeliverable (3) event
     * with its distance from the delivery point. Missing coordinates give a warning, and errors
     * are logged as warnings.
     */
    private void storeStopGPSData(Stop stop, int eventType, RouteTransaction routeTrans) throws ServerArchipelException {
        if (getCaptureGPS() != 2 || !this.isGPSLocationStoredForDeliveryPoint(stop)) {
            // GPS data is stored only in capture mode 2 and when the delivery point has a location
            return;
        }
        // Latitude in stringValue1 and longitude in stringValue2 must both be present.
        if (routeTrans.getStringValue1() == null || routeTrans.getStringValue2() == null) {
            writeWarning("Could not store GPS Data for event type " + getGPSEventTypeName(eventType) + " for Stop " + stop.getStopNumber() + " Customer " + stop.getCustomer().getNumber() + ". GPS coordinates not captured.");
            return;
        }
        try {
            StopGPSData stopGPSData = new StopGPSData();
            stopGPSData.setStop(new Stop(stop.getID()));
            stopGPSData.setEventType(eventType);
            stopGPSData.setEmployee(new Employee(emp.getID()));
            stopGPSData.setMobileDevice(mobileDevice);
            // The allowed distance is the RAGPSALLOWEDDISTANCE setting rounded to 2 decimals.
            stopGPSData.setAllowedDistance(ABSNumberUtils.round(systemSettingsAndModulesMgr.getFloatSettingValue("RAGPSALLOWEDDISTANCE").floatValue(), 2));
            // The distance from the delivery point to the device position is computed in the
            // LENGTHUNIT setting.
            stopGPSData.setCalculatedDistance(ABSGPSUtils.calculateDistance(Double.valueOf(stop.getDeliveryPoint().getGpsLatitude()), Double.valueOf(stop.getDeliveryPoint().getGpsLongitude()), Double.valueOf(routeTrans.getStringValue1()), Double.valueOf(routeTrans.getStringValue2()), systemSettingsAndModulesMgr.getStringSettingValue("LENGTHUNIT")));
            stopGPSData.setGpsLatitude(routeTrans.getStringValue1());
            stopGPSData.setGpsLongitude(routeTrans.getStringValue2());
            stopGPSData.setGpsTimestamp(Timestamp.valueOf(routeTrans.getPdaCreationTimestamp()));

            pdStopGPSData.create(stopGPSData);
        } catch (Exception e) {
            writeWarning("Error creating GPS Data for event type " + getGPSEventTypeName(eventType) + ", Stop " + stop.getStopNumber() + ", Customer " + stop.getCustomer().getNumber() + ". Error: " + e.getMessage());
        }
    }

    /**
     * Names the event type for warnings; unknown types give "".
     */
    private String getGPSEventTypeName(int eventType) {
        switch (eventType) {
            case 1:
                return "ARRIVAL_AT_STOP";
            case 2:
                return "DEPARTURE_FROM_STOP";
            case 3:
                return "MARK_STOP_UNDELIVERABLE";
            default:
                return "";
        }
    }

    /**
     * True only when the stop has a delivery point whose reloaded latitude and longitude are both
     * non-null and not "".
     */
    private boolean isGPSLocationStoredForDeliveryPoint(Stop stop) throws ServerArchipelException {
        if (stop != null && stop.getDeliveryPoint() != null) {
            pdDeliveryPoint.loadGPSInfo(stop.getDeliveryPoint());
            // Both coordinates must be present and non-empty.
            return stop.getDeliveryPoint().getGpsLatitude() != null && !"".equals(stop.getDeliveryPoint().getGpsLatitude()) && stop.getDeliveryPoint().getGpsLongitude() != null && !"".equals(stop.getDeliveryPoint().getGpsLongitude());
        } else {
            return false;
        }
    }

    /**
     * Checks that the scanned ID code is an active mat carry unit not in use on another route
     * control. The codes are ERR_MAT_CARRY_UNIT_001 (not found), 004 (inactive before today), 002
     * (no mat carry unit) and 003 (other route), checked in that order. It then returns the unit
     * with status 2 and its contents.
     */
    public LoadMCUAsExtraUnitResponse loadMatCarryUnitAsExtraUnit(LoadMatCarryUnitAsExtraUnitRequest loadMatCarryUnitAsExtraUnitRequest) throws Exception {
        LoadMCUAsExtraUnitResponse response = new LoadMCUAsExtraUnitResponse();
        // The container is found by the ID code from the request.
        Container container = pdContainer.getContainerInfoForMatCarryUnitByIDCode(loadMatCarryUnitAsExtraUnitRequest.getIdCode());
        if (container == null) {
            throw new WebServicesException("ERR_MAT_CARRY_UNIT_001");
        }

        // An inactive date before today refuses the unit; a unit inactive from today is still
        // accepted.
        if (ABSDateUtils.compareSQLDates(container.getDateInactive(), Date.valueOf(LocalDate.now())) < 0) {
            throw new WebServicesException("ERR_MAT_CARRY_UNIT_004");
        }

        // The container must also be registered as a mat carry unit.
        if (!pdMatCarryUnit.existsMatCarryUnitForContainerID(container.getID())) {
            throw new WebServicesException("ERR_MAT_CARRY_UNIT_002");
        }
        // A unit already on a different route control is refused.
        if (pdRouteControlContainer.existsRouteControlContainerForOtherRouteControl(container.getID(), loadMatCarryUnitAsExtraUnitRequest.getRouteControlID())) {
            throw new WebServicesException("ERR_MAT_CARRY_UNIT_003");
        }
        MatCarryUnitDTO matCarryUnitDTO = new MatCarryUnitDTO();
        matCarryUnitDTO.setContainerID(container.getID());
        matCarryUnitDTO.setContainerTypeID(container.getContainerType().getID());
        matCarryUnitDTO.setIdCode(container.getPrimaryID());
        matCarryUnitDTO.setSecondaryIdCode(container.getSecondaryID());
        // Status 2 is set for every unit returned here.
        matCarryUnitDTO.setStatus(2);
        matCarryUnitDTO.setRouteID(loadMatCarryUnitAsExtraUnitRequest.getRouteControlID());
        matCarryUnitDTO.setMatCarryUnitContentList(pdMatCarryUnitContents.getMatCarryUnitContentForContainer(container.getID()));
        // Usage 2 when the unit has no contents, 1 otherwise.
        matCarryUnitDTO.setUsage(matCarryUnitDTO.getMatCarryUnitContentList().isEmpty() ? 2 : 1);

        response.setMatCarryUnitDTO(matCarryUnitDTO);
        response.setErrorCode("OK");
        return response;
    }
    
    /**
     * Contact sync call. It drops transactions already stored, validates the request and app
     * version, then collects new contacts and notes for the route. Each type 205 update is
     * applied, and either the contact or its new note is added to the response. Everything sent
     * gets sync records, and with Firebase the sync times are updated. It returns "OK".
     */
    public ContactDataSyncResponse synchronizeContactData(ContactDataSyncRequest contactDataRequest, String operationName, String appVersion) throws Exception {
        
        List<TransactionDTO> transList = null;
        
        // The version is set before the duplicate check, which uses getRAVersion.
        versionPDA = appVersion;
        // The duplicate check runs before validation.
        transList = getTransactionListToBeProcessed(contactDataRequest.getTransactionsList());
        validateRequest(contactDataRequest.getPlantCode(), contactDataRequest.getMobileDeviceCode(), contactDataRequest.getMobileUser(), operationName);
                        
        // check if version is compatible
        if (!Version.isAndroidAppVersionCompatible(MobileAppCode.RA, appVersion)) {
            // An incompatible version throws 998 without any transaction being applied.
            writeMessage("Route Assistant Android application version: " + appVersion + " too old and is not compatible with this ABSSolute version!");
            throw new WebServicesException("998");
        }

        writeMessage("");
        writeMessage("START upload Contact Data for user " + contactDataRequest.getMobileUser() + " from plant " + plantCode + " mobile device " +  mobileDeviceCode);
        writeMessage("RA version:" + appVersion);
        if (debugLevel >= 6) {
            writeDebug("Received Transaction List :");
            for (TransactionDTO itTrans : transList) {
                writeDebug(itTrans.toString());
            }
        }
        List<ContactFollowUpNote> contactFollowUpNotesFromTransactions = new ArrayList<ContactFollowUpNote>();
        List<Contact> contactsFromTransactions = new ArrayList<Contact>();
        
        // Start saving transactions
        writeMessage("Start Import Transactions");
        // The sync service must be set before getContactRouteTransactions, which uses it to build
        // the route transactions.
        raMobileContactSyncService = Main.getBean(RAMobileContactSyncService.class);
        raMobileContactSyncService.initLogFilePlantAndSettings(this.getPlant(), this.getRaLog());
        raMobileContactSyncService.versionPDA = this.versionPDA;
        raMobileContactSyncService.setMobileDevice(mobileDevice);
        
        // The response starts with the contacts and notes that are new for the route's customers.
        ContactDataSyncResponse response = this.getNewContactsAndFollowUpNotes(contactDataRequest, mobileDevice); 
        
        // Without transactions, only the new contacts and notes are sent.
        if (transList != null && !transList.isEmpty()) {
            // process the contact update transactions
            List<RouteTransaction> allContactTransactions = this.getContactRouteTransactions(transList);

            for (RouteTransaction transaction : allContactTransactions) {

                // Each update is applied by the sync service, and null means it was not applied.
                Contact contact = raMobileContactSyncService.processUpdateContactTransactionOnSync(transaction);
                if (contact != null) {
                    // Without note text and without a changed follow-up date, the whole contact is
                    // sent back. Otherwise only the notes created at the row's device creation
                    // time are sent.
                    if (transaction.getStringValue2().isEmpty() && !contact.isDefaultFollowUpDateChanged()) {
                        contactsFromTransactions.add(contact);
                    } else {
                        // Notes are matched by their creation timestamp, which createFollowUpNote
                        // takes from the row.
                        contactFollowUpNotesFromTransactions.addAll(contact.getFollowUpNotesList().stream().filter(fn -> fn.getCreationTimestamp().equals(Timestamp.valueOf(transaction.getPdaCreationTimestamp()))).collect(Collectors.toList()));
                    }
                }
            }

            // Update and compose Response Message
            response.getContactFollowUpNotes().addAll(contactFollowUpNotesFromTransactions.stream().map(fn -> raMobileContactSyncService.createContactFollowUpNoteDTO(fn, mobileDevice.getRaDoubleVersion())).collect(Collectors.toList()));
            // The converted contacts and notes are added to the lists already in the response.
            response.getContacts().addAll(contactsFromTransactions.stream().map(contact -> raMobileContactSyncService.createContactDTO(contact, mobileDevice.getRaDoubleVersion())).collect(Collectors.toList()));
        }
        
        // Sync records are added for everything in the response, both the new items and those just
        // updated.
        pdContactRASync.addNewContactsRASync(response.getContacts(), contactDataRequest.getRouteControlID(), mobileDevice.getID());  
        pdContactFollowUpNoteRASync.addNewContactFollowUpNotesRASync(response.getContactFollowUpNotes(), contactDataRequest.getRouteControlID(), mobileDevice.getID()); 

        // With Firebase, the route's sent time and sync time are updated after the response is
        // built.
        if (hasModuleFirebase()) {
            // Update Synchronization Info
            pdRouteAssistantSyncRequest.updateSentTimeStampForRouteControl(contactDataRequest.getRouteControlID());
            pdRouteAssistantSyncRequest.updateSyncTimestamp(contactDataRequest.getRouteControlID());
        }
        
        // "OK" is set only after every step above succeeded.
        response.setErrorCode("OK");
        
        // logging completed text
        writeMessage("Synchronization finished");

        
        return response;
    }
    
    /**
     * Returns the tokens the sync request table holds for route controls.
     */
    public List<DTOFirebaseToken> getTokensFromRouteControls() throws ServerArchipelException {
        return pdRouteAssistantSyncRequest.getTokensFromRouteControls();
    }
    
    /**
     * With the Firebase module, stores the token on each listed route control and logs the IDs.
     * Any error gives "999", and success gives "OK", even when the module is off. The RA log is
     * closed in every case.
     */
    public String sendFirebaseTokenFromRA(String appVersion, String operationName, String mobileUser, String plantCode, String mobileDeviceCode, List<RouteDownloadedDTO> routesList, String token) throws ServerArchipelException {
        
        Timestamp today = null;
        
        try {
            validateRequest(plantCode, mobileDeviceCode, mobileUser, operationName);
            
            // Without Firebase, nothing is stored and "OK" is still returned.
            if (hasModuleFirebase) {
                writeMessage("");
                writeMessage("START sendFirebaseTokenFromRA for user " + mobileUser + " from plant " + plantCode + " mobile device " +  mobileDeviceCode);
                writeMessage("RA version:" + appVersion);
                if (debugLevel >= 6) {
                    writeDebug("Received Routes List That will have tokens asigned to them:");
                    for (RouteDownloadedDTO itTrans : routesList) {
                        writeDebug(itTrans.toString());
                    }
                }

                StringBuilder sbRouteControls = new StringBuilder();
                int index = 1;

                ListIterator<RouteDownloadedDTO> it = routesList.listIterator();
                while (it.hasNext()) {
                    RouteDownloadedDTO routeDown = it.next();
                    // Each route control gets the same token.
                    pdRouteControlExtraInfo.updateRouteControlWithToken(routeDown.getRouteID(), token);
                    // For example, routes 10 and 20 are logged as "10, 20", with no separator
                    // after the last one.
                    ABSStringUtils.concatenateStringsToStringBuilder(sbRouteControls, new String[]{String.valueOf(routeDown.getRouteID()), index == routesList.size() ? "" : ", "});
                    index++;
                }

                writeMessage("RouteControls with ID's: " + sbRouteControls.toString() + " successfully updated with Token");
            }
        } catch (WebServicesException ex) {
            writeError("Error sendFirebaseTokenFromRA " + ex.getErrorCode() + ex.getMessage(), ex);
            // Errors are not thrown; "999" is returned instead.
            return "999";

        } catch (Exception ex) {
            writeError("Error sendFirebaseTokenFromRA " + ex.getMessage(), ex);
            return "999";
        } finally {
            today = Timestamp.valueOf(LocalDateTime.now());
            writeMessage("END sendFirebaseTokenFromRA " + sdftLogUS.format(today));
            if (raLog != null) {
                raLog.close();
            }
        }
        
        // Reached only when no exception was caught.
        return "OK";
    }
    
    /**
     * Sets the sent time of one sync request.
     */
    public void updateSentTimeStamp(long routeAssistantSyncID) throws ServerArchipelException {
        pdRouteAssistantSyncRequest.updateSentTimeStamp(routeAssistantSyncID);
    }
    
    /**
     * Returns the contacts and follow-up notes that are new for the route's customers. The
     * customers depend on the route control, the device and its off-cycle setting, and the results
     * are shaped by the device's app version and user.
     */
    public ContactDataSyncResponse getNewContactsAndFollowUpNotes(ContactDataSyncRequest contactDataRequest, MobileDevice mobileDevice) throws ServerArchipelException {

        ContactDataSyncResponse response = new ContactDataSyncResponse();
        // The device's off-cycle setting decides whether off-cycle customers are included.
        List<Long> customerIDList = pdCustomer.getCustomerIDsForContactSync(contactDataRequest.getRouteControlID(), mobileDevice.getID(), mobileDevice.isLoadOffCycleCustomers());
        response.setContacts(pdContact.getNewContacts(customerIDList, mobileDevice.getRaDoubleVersion(), mobileDevice.getSystemUserID()));
        response.setContactFollowUpNotes(pdContactFollowUpNote.getNewContactFollowUpNotes(customerIDList, contactDataRequest.getRouteControlID(), mobileDevice.getID(), mobileDevice.getRaDoubleVersion()));
        return response;
    }
    
    /**
     * Turns the type 205 transactions into route transactions through raMobileContactSyncService.
     * synchronizeContactData must set that service first. Transactions it cannot convert (null)
     * are left out.
     */
    List<RouteTransaction> getContactRouteTransactions(List<TransactionDTO> transList) {
        List<TransactionDTO> allContactTransactionsDTOs = new ArrayList<>();
        TransactionDTO transDTO = null;
        ListIterator<TransactionDTO> transItr = transList.listIterator();
        while (transItr.hasNext()) {
            transDTO = transItr.next();
            // 205: contact data update transaction
            if (transDTO.getType().intValue() == 205) {
                // Only type 205 is collected; other types are ignored.
                allContactTransactionsDTOs.add(transDTO);
            }
        }
        List<RouteTransaction> allContactTransactions = new ArrayList<>();

        for (TransactionDTO trans : allContactTransactionsDTOs) {
            // The conversion is left to the sync service, and null results are dropped.
            RouteTransaction newRouteTransaction = raMobileContactSyncService.createDefaultTransaction(trans);
            if (newRouteTransaction != null) {
                allContactTransactions.add(newRouteTransaction);
            }
        }

        return allContactTransactions;
    }

    /**
     * True when the list filled by checkInvLineLossAdjustForDecreasedGarmentTransactions contains
     * this transaction, by TransactionDTO equality.
     */
    private boolean hasInvLineLossAdjust(TransactionDTO garmentTrans) {
        return this.invLineLossAdjustDecreasedGarmentTransList.contains(garmentTrans);
    }

    /**
     * Types 312 and 313 are approved at once in setInfoRouteTransactionForGarmentProcessing.
     */
    private boolean isReplaceWearerIventory(RouteTransaction routeTransaction) {
        return routeTransaction.getRouteTransactionType().getID() == 312L
                || routeTransaction.getRouteTransactionType().getID() == 313L;
    }
	
}
