/*
 * Serves the exchange cart assistant mobile app in three calls. loginECAUserAndRetrieveData checks
 * the plant module, optionally sets up the workstation's local print server, and returns user
 * data, settings and the server version. scanContainer checks a scanned container against business
 * unit, dates, delivery scheme, existing notes and count schedule, then returns the count lines
 * and container ID. processCounts takes the container ID and captured counts back, persists a
 * packing note and returns its print data. Business failures come back as error codes on the
 * response; only the plant lookup throws.
 */
package obvatia.bl.webservices.eca;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericService;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.LocalPrintServer;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.delivery.Container;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteContainer;
import obvatia.bl.delivery.PackingNoteGenerator;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.Stay;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServerCache;
import obvatia.dal.applicationaccess.PDFormPrintConfiguration;
import obvatia.dal.applicationaccess.PDLocalPrintServer;
import obvatia.dal.applicationaccess.PDSysUserProfile;
import obvatia.dal.applicationaccess.PDWorkstation;
import obvatia.dal.billing.PDRouteControl;
import obvatia.dal.billing.PDStop;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDCustomerDeliveryScheme;
import obvatia.dal.customer.PDDistributionPoint;
import obvatia.dal.customer.PDProductListPerDistributionPoint;
import obvatia.dal.customer.PDStandardDelivery;
import obvatia.dal.delivery.PDContainer;
import obvatia.dal.delivery.PDContainerScan;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.delivery.PDRoute;
import obvatia.dal.delivery.PDStockCountScheduleDist;
import obvatia.dal.plant.PDPlant;
import obvatia.dto.eca.ECACountLineDTO;
import obvatia.dto.eca.ECANoteLineDTO;
import obvatia.dto.eca.ECAPrintNoteDTO;
import obvatia.dto.eca.LPSSettingsDTO;
import obvatia.dto.eca.request.ECALoginRequestDTO;
import obvatia.dto.eca.request.ECAProcessCountsRequestDTO;
import obvatia.dto.eca.request.ECAScanContainerRequestDTO;
import obvatia.dto.eca.response.ECALoginResponseDTO;
import obvatia.dto.eca.response.ECAProcessCountsResponseDTO;
import obvatia.dto.eca.response.ECAScanContainerResponseDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.WebServicesException;
import obvatia.proxy.MobileAppCode;
import obvatia.server.ServerVersionCheckMgr;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSMobileUtils;

import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.springframework.stereotype.Service;

@Service
public class ExchangeCartAssistantMobileWS extends GenericService {

    private PDSysUserProfile pdSysUserProfile;
    private PDPlant pdPlant;
    private PDContainer pdContainer;
    private PDContainerScan pdContainerScan;
    private PDCustomerDeliveryScheme pdCustomerDeliveryScheme;
    private PDProductListPerDistributionPoint pdProductListPerDistributionPoint;
    private PDPackingNote pdPackingNote;
    private PDDistributionPoint pdDistributionPoint;
    private PDRoute pdRoute;
    private PDCustomer pdCustomer;
    private PDStandardDelivery pdStandardDelivery;
    private PDStockCountScheduleDist pdStockCountScheduleDist;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
    private ServerVersionCheckMgr serverVersionCheckMgr;
    /**
     * Resolves stay and status IDs from their type and number keys, using the default locale.
     */
    private AppServerCache appServerCache;
    private PDStop pdStop;
    private PDRouteControl pdRouteControl;
    private PDWorkstation pdWorkstation;
    private PDLocalPrintServer pdLocalPrintServer;
    private PDFormPrintConfiguration pdFormPrintConfiguration;

    /**
     * Login of Exchange Cart Assistant user. If successful, user related data is retrieved. If not successful, an ECA
     * error code is set to notify the user.
     *
     * @param request The ECALoginRequestDTO
     * @return The ECALoginResponseDTO
     * @throws ServerArchipelException If an issue arises.
     * @throws WebServicesException    If plant is invalid.
     */
    public ECALoginResponseDTO loginECAUserAndRetrieveData(ECALoginRequestDTO request) throws ServerArchipelException, WebServicesException {
        ECALoginResponseDTO response = new ECALoginResponseDTO();

        // getPlant turns any lookup exception into WebServicesException ERR_LOGIN_002, so this is
        // the one login failure that throws instead of setting a code.
        Plant plant = getPlant(request.getMobileDeviceInfoDTO().getBusinessUnitCode());

        // Checked first, so a plant without the module gets ERR_LOGIN_008 before any user or
        // workstation lookup.
        if (!hasExchangeCartAssistant(plant)) {
            response.setErrorCode("ERR_LOGIN_008");
            return response;
        }

        //relevant system user profile info
        SysUserProfile systemUser = pdSysUserProfile.getSysUserProfileByUsername(request.getMobileDeviceInfoDTO().getSystemUser());
        // An unknown system user does not fail the login; the name fields simply stay unset.
        if (systemUser != null) {
            response.setSystemUser(systemUser.getName());
            response.setFullUserName(systemUser.getFullName());
        }

        // The workstation code is optional: when null or empty, checks 012 to 014 are skipped and
        // no print server settings are returned.
        if (request.getWorkstationCode() != null && !request.getWorkstationCode().isEmpty()) {
            //workstation code validation
            if (!pdWorkstation.isWorkstationCodeValid(request.getWorkstationCode())) {
                response.setErrorCode("ERR_LOGIN_012");
                return response;
            }
            // Runs only after the validity check above, so the workstation looked up here is one
            // the code accepted.
            long workstationID = pdWorkstation.getWorkstation(request.getWorkstationCode()).getID();

            LocalPrintServer localPrintServer = pdLocalPrintServer.getLocalPrintServerForWorkstation(workstationID);
            if (localPrintServer == null) {
                response.setErrorCode("ERR_LOGIN_013");
                return response;
            }
            // The print server also needs a form print configuration for the
            // "ExchangeCartAssistant" dialog on this workstation, otherwise ERR_LOGIN_014.
            if (!pdFormPrintConfiguration.checkDialogForLocalPrintServer(workstationID, "ExchangeCartAssistant")) {
                response.setErrorCode("ERR_LOGIN_014");
                return response;
            }
            // Hostname, port and protocol are what the app gets to address the local print server.
            LPSSettingsDTO lpsSettingsDTO = new LPSSettingsDTO();
            lpsSettingsDTO.setHostname(localPrintServer.getHostname());
            lpsSettingsDTO.setPort(localPrintServer.getWebsrvPort());
            lpsSettingsDTO.setProtocol(localPrintServer.getProtocol());

            response.setLpsSettings(lpsSettingsDTO);
        }

        //system settings
        addResponseSystemSettings(plant, response);


        //server version
        response.setAbssoluteVersion(serverVersionCheckMgr.getServerVersion(false, false));

        // "OK" is set only when every check passed; each early return leaves its own error code
        // instead.
        response.setErrorCode("OK");
        return response;
    }

    private void addResponseSystemSettings(Plant plant, ECALoginResponseDTO response) throws ServerArchipelException {
        //system settings
        Map<String, String> settings = new HashMap<>();

        // The value is read from the plant's SETTINGSPASSWORDTLA setting but sent to the app under
        // the key SETTINGSPASSWORDECA.
        settings.put("SETTINGSPASSWORDECA", systemSettingsAndModulesMgr.getStringSettingValue(plant, "SETTINGSPASSWORDTLA"));
        response.setSystemSettings(settings);
    }

    private Plant getPlant(String businessUnitCode) throws WebServicesException {
        Plant plant = null;
        try {
            // Whatever the cause of a lookup failure, the caller only sees ERR_LOGIN_002; the
            // original exception is not attached.
            plant = pdPlant.getPlantForBusinessUnitCode(businessUnitCode, true);
        } catch (Exception e) {
            throw new WebServicesException("ERR_LOGIN_002");
        }
        return plant;
    }

    private boolean hasExchangeCartAssistant(Plant plant) {
        return systemSettingsAndModulesMgr.hasModuleForPlant(plant.getCode(), ABSModules.EXCHANGECARTASSISTANT);
    }

    /**
     * Validates a scanned container and, if successful, returns the count lines of its distribution point for the
     * delivery date. If not successful, an ECA error code is set to notify the user.
     *
     * @param request The ECAScanContainerRequestDTO
     * @return The ECAScanContainerResponseDTO
     * @throws ServerArchipelException If an issue arises.
     */
    public ECAScanContainerResponseDTO scanContainer(ECAScanContainerRequestDTO request) throws ServerArchipelException {
        ECAScanContainerResponseDTO response = new ECAScanContainerResponseDTO();

        Container container = pdContainer.getContainerByIDCodeForECA(request.getIdCode());
        //validate IDcode
        validateContainerScan(container, request, response);
        if (response.getErrorCode() != null) {
            return response;
        }
        //validate delivery day
        Date deliveryDate = ABSMobileUtils.fromLongToDateForMobile(request.getDeliveryDate(), MobileAppCode.ECA, Double.valueOf(request.getMobileDeviceInfoDTO().getAppVersion()));

        int dayID = ABSDateUtils.getABSDayOfWeek(deliveryDate);
        // The current distribution point wins and the last one is the fallback;
        // validateContainerScan has already rejected containers that have neither.
        long distributionPointID = container.getDistributionPoint() != null ? container.getDistributionPoint().getID()
                : container.getLastDistributionPoint().getID();

        // The distribution point must have a delivery on the weekday of the delivery date.
        if (!pdCustomerDeliveryScheme.isCustomerDeliveredOnDayForECA(dayID, distributionPointID)) {
            response.setErrorCode("ERR_SCAN_005");
            return response;
        }

        //check for an existing packing note for the container
        long existingPackingNoteID = pdPackingNote.getExistingPackingNoteIDForContainerScanECA(container.getID());
        // A container that already has a packing note is rejected with ERR_SCAN_007, but that
        // note's print data is included in the response, so no second note is built.
        if (existingPackingNoteID > 0) {
            response.setErrorCode("ERR_SCAN_007");
            response.setPrintNote(getECAPrintNote(existingPackingNoteID, Double.valueOf(request.getMobileDeviceInfoDTO().getAppVersion())));
            return response;
        }
        //get count lines
        List<Integer> countDaysList = pdStockCountScheduleDist.getCountDaysForDistributionPointIDAndDayID(distributionPointID, dayID);
        // More than one count day for this point and weekday is rejected as ERR_SCAN_009. With
        // exactly one entry that day is passed on; with none, 0 is passed. For example, [3] gives
        // 3 and [] gives 0.
        if (countDaysList.size() > 1) {
            response.setErrorCode("ERR_SCAN_009");
            return response;
        }
        List<ECACountLineDTO> countLines = pdProductListPerDistributionPoint.getCountLinesForECA(distributionPointID, dayID, countDaysList.size() == 1 ? countDaysList.get(0) : 0, deliveryDate);
        // Lines whose norm stock level and standard amount are both zero are dropped, because
        // createPackingNote computes a delivery amount only from one of these being positive.
        countLines.removeIf(item -> item.getNormStockLevel() == 0 && item.getStandardAmount() == 0);
        if (countLines.isEmpty()) {
            response.setErrorCode("ERR_SCAN_006");
            return response;
        }
        DistributionPoint distributionPoint = pdDistributionPoint.getDistributionPointDetailsForECA(distributionPointID);

        // The customer's active range is checked against the delivery date, not today's date.
        if (!isCustomerActiveOnDeliveryDate(deliveryDate, distributionPoint.getDepartment().getCustomer().getDateActive(), distributionPoint.getDepartment().getCustomer().getDateInactive())) {
            response.setErrorCode("ERR_SCAN_008");
            return response;
        }
        // Checks run in the order customer, distribution point, department, and only the first
        // failure is reported.
        if (!distributionPoint.isActive()) {
            response.setErrorCode("ERR_SCAN_010");
            return response;
        }
        if (!distributionPoint.getDepartment().isActive()) {
            response.setErrorCode("ERR_SCAN_011");
            return response;
        }
        //set container stay to 10 if needed
        if (container.getStay().getStayType() == 2 && container.getStay().getStayNr() != 10) {
            pdContainer.updateContainerStay(container.getID(), 10, Timestamp.valueOf(LocalDateTime.now()));
            container.setPrevStay(container.getStay());
            container.setStay(new Stay(appServerCache.getStayID(2, 10, Locale.getDefault())));
            //record a scan for the container stay change
            pdContainerScan.create(container.makeScan(getSession().toUserSession(), 521));
        }

        // The container ID goes back to the app, and processCounts later loads the container by
        // it.
        response.setConsumptionPointDescription(distributionPoint.getDescription());
        response.setCustomerName(distributionPoint.getDepartment().getCustomer().getName());
        response.setCountLines(countLines);
        response.setContainerID(container.getID());
        response.setErrorCode("OK");
        return response;
    }

    /**
     * Both comparisons must return 0 or less. If compareSQLDates returns comparator-style signs,
     * the start and end dates both count as active days.
     */
    public static boolean isCustomerActiveOnDeliveryDate(Date deliveryDate, java.util.Date startDate, java.util.Date endDate) {
        return ABSDateUtils.compareSQLDates(startDate, deliveryDate) < 1 && ABSDateUtils.compareSQLDates(deliveryDate, endDate) < 1;
    }

    /**
     * Checks run in this order and only the first failing one sets its code: missing container
     * 001, other or no business unit 003, inactive dates 004, no current or last distribution
     * point 002.
     */
    private void validateContainerScan(Container container, ECAScanContainerRequestDTO request, ECAScanContainerResponseDTO response) {
        if (container == null) {
            response.setErrorCode("ERR_SCAN_001");
        } else if (container.getBusinessUnit() == null || !container.getBusinessUnit().getCode().equals(request.getMobileDeviceInfoDTO().getBusinessUnitCode())) {
            response.setErrorCode("ERR_SCAN_003");
        } else if (!ABSDateUtils.isActive(container.getDateActive(), container.getDateInactive())) {
            response.setErrorCode("ERR_SCAN_004");
        } else if (container.getDistributionPoint() == null && container.getLastDistributionPoint() == null) {
            response.setErrorCode("ERR_SCAN_002");
        }
    }

    /**
     * Creates a packing note from the captured stock count lines and returns its print data.
     *
     * @param request Contains list of all count lines captured for the temporary count and the ID of the mobile device, which allows the
     *                ECA web service to identify the plant.
     * @return The ECAProcessCountsResponseDTO.
     * @throws ServerArchipelException If an exception occurs.
     * @throws WebServicesException    Plant is invalid.
     */
    public ECAProcessCountsResponseDTO processCounts(ECAProcessCountsRequestDTO request) throws ServerArchipelException, WebServicesException {
        ECAProcessCountsResponseDTO response = new ECAProcessCountsResponseDTO();
        // The note is persisted first, and getECAPrintNote then reloads it by ID, so the print
        // data reflects the stored note.
        PackingNote packingNote = createPackingNote(request);
        response.setPrintNote(getECAPrintNote(packingNote.getID(), Double.valueOf(request.getMobileDeviceInfoDTO().getAppVersion())));
        response.setErrorCode("OK");
        return response;
    }

    /**
     * Flattens a stored packing note into print data. The delivery date is converted back to the
     * mobile long form with the same app-version-dependent conversion used on input.
     */
    private ECAPrintNoteDTO getECAPrintNote(long packingNoteID, double ecaVersion) throws ServerArchipelException {
        PackingNote packingNote = pdPackingNote.getPackingNoteDetailsForECAPrint(packingNoteID);
        ECAPrintNoteDTO dto = new ECAPrintNoteDTO();
        dto.setPackingNoteNumber(packingNote.getNoteNumber());
        dto.setConsumptionPointDescription(packingNote.getDistributionPoint().getDescription());
        dto.setConsumptionPointNumber(packingNote.getDistributionPoint().getDistributionPointNumber());
        dto.setDepartmentNumber(packingNote.getDistributionPoint().getDepartment().getNumber());
        dto.setDepartmentDescription(packingNote.getDistributionPoint().getDepartment().getDescription());
        dto.setCustomerName(packingNote.getDistributionPoint().getDepartment().getCustomer().getName());
        dto.setCustomerNumber(packingNote.getDistributionPoint().getDepartment().getCustomer().getNumber());
        dto.setDeliveryDate(ABSMobileUtils.fromDateToLongForMobile(packingNote.getDeliveryDate(), MobileAppCode.ECA, ecaVersion));
        dto.setNoteLines(new ArrayList<>());
        // Each stored note line becomes one print line carrying product, packing sequence, size
        // and the amount to deliver.
        for (PackingNoteLine pnl : packingNote.getAllPackingNoteLines()) {
            ECANoteLineDTO noteLine = new ECANoteLineDTO();
            noteLine.setProductDescription(pnl.getProduct().getDescription());
            noteLine.setSequenceNumber(pnl.getPackingSequence());
            noteLine.setSizeDescription(pnl.getSizeDefinition().getDescription());
            noteLine.setToBeDeliveredAmount(pnl.getToBeDeliveredAmount());
            dto.getNoteLines().add(noteLine);
        }
        return dto;
    }

    private PackingNote createPackingNote(ECAProcessCountsRequestDTO request) throws ServerArchipelException, WebServicesException {
        PackingNote packingNote = new PackingNote();
        LocalDateTime now = LocalDateTime.now();
        Date deliveryDate = ABSMobileUtils.fromLongToDateForMobile(request.getDeliveryDate(), MobileAppCode.ECA, Double.parseDouble(request.getMobileDeviceInfoDTO().getAppVersion()));
        // The container is reloaded by the ID from the request; the scan checks are not repeated
        // here.
        Container container = pdContainer.getContainerByIDForECA(request.getContainerID());
        long distributionPointID = container.getDistributionPoint() != null ? container.getDistributionPoint().getID() :
                container.getLastDistributionPoint().getID();
        // The delivery point comes from the same distribution point that was chosen for
        // distributionPointID, so the two always match.
        long deliveryPointID = container.getDistributionPoint() != null ?
                container.getDistributionPoint().getDeliveryPoint().getID()
                : container.getLastDistributionPoint().getDeliveryPoint().getID();
        Plant plant = getPlant(request.getMobileDeviceInfoDTO().getBusinessUnitCode());
        // The employee and process business unit come from the caller's session.
        packingNote.setEmployee(getSession().getSysUserProfile().getEmployee());
        packingNote.setProductionDate(Date.valueOf(now.toLocalDate()));
        packingNote.setDeliveryDate(deliveryDate);
        // The initial note status is resolved from the cache with type "PN" and number "10".
        packingNote.setStatus(new Status(appServerCache.getStatusID("PN", "10", Locale.getDefault())));
        packingNote.setDistributionPoint(new DistributionPoint(distributionPointID));
        packingNote.setDeliveryPoint(new DeliveryPoint(deliveryPointID));
        //get respective standard delivery data
        StandardDelivery sd = pdStandardDelivery.getStandardDeliveryDetailsForECA(packingNote.getDistributionPoint().getID());
        packingNote.setPlantDepartment(sd.getPlantDepartment());
        packingNote.setTransportArticle(sd.getTransportArticle());
        packingNote.setProcessBU(getSession().getCurrentBusinessUnit());
        // The route is looked up by distribution point, weekday and delivery date.
        packingNote.setRoute(pdRoute.getRouteForDistributionPointAndDay(packingNote.getDistributionPoint().getID(), ABSDateUtils.getABSDayOfWeek(deliveryDate), deliveryDate));
        Customer customer = pdCustomer.getCustomerForDistributionPoint(distributionPointID);

        //create a route control unless the setting is 1 or one already exists for the date and customer
        if (systemSettingsAndModulesMgr.getIntSettingValue(plant, "ROUTECONTROLCREATION") != 1
                && pdRouteControl.getRouteControlForDeliveryDateAndCustomers(deliveryDate, List.of(customer.getID())).isEmpty()) {
            PackingNoteGenerator packingNoteGenerator = Main.getBean(PackingNoteGenerator.class);
            packingNote.setRouteControl(packingNoteGenerator.createNewRouteControl(packingNote.getRoute(), deliveryDate));
        }
        //check if a Stop has been defined for the customer
        Stop stop = pdStop.getStopForCustomerForDate(customer.getID(), deliveryDate, false);
        // A stop found for the customer on the delivery date replaces any route control set above
        // with the stop's own, and the stop and its number are set on the note.
        if (stop != null) {
            packingNote.setStop(stop);
            packingNote.setStopNumber(stop.getStopNumber());
            packingNote.setRouteControl(stop.getRouteControl());
        }
        packingNote.setInvoiceBU(pdCustomer.getCustomerInvoiceBUForDistributionPoint(packingNote.getDistributionPoint().getID()));
        // At creation the original date equals the delivery date; origin 22 is set here and on
        // every line.
        packingNote.setOriginalDate(packingNote.getDeliveryDate());
        packingNote.setOrigin(22);
        packingNote.setDayNumber(ABSDateUtils.getABSDayOfWeek(deliveryDate));
        packingNote.setCreationTimestamp(Timestamp.valueOf(now));
        // Week and year numbers are derived from the delivery date, not from the production date.
        packingNote.setWeek(ABSDateUtils.getWeekNumber(deliveryDate));
        packingNote.setYear(ABSDateUtils.getYearNumber(deliveryDate));
        packingNote.setAllPackingNoteLines(new ArrayList<>());

        //add packing note container
        PackingNoteContainer pnc = new PackingNoteContainer();
        pnc.setContainerType(container.getContainerType());
        pnc.setContainer(container);
        pnc.setTareWeight(container.getTareWeight());
        pnc.setDbFlag('I');
        packingNote.setAllPNContainers(new ArrayList<>());
        packingNote.getAllPNContainers().add(pnc);
        //create note lines
        for (ECACountLineDTO countLine : request.getCountLines()) {
            PackingNoteLine pnl = new PackingNoteLine();
            pnl.setDbFlag('I');
            pnl.setDetPlantProductSettings(false);
            ProductListPerDistributionPoint plpd = pdProductListPerDistributionPoint.getProductListPerDistributionPointForECA(countLine.getPlpdID());
            pnl.setProduct(plpd.getProduct());
            pnl.setPackingSequence(plpd.getProduct().getPackingSequence());
            pnl.setFinishingMethod(plpd.getFinishingMethod());
            pnl.setSizeDefinition(plpd.getSizeDefinition());
            pnl.setStockCountQty(countLine.getActualCount());
            // The norm stock level takes precedence over the standard amount, and the result never
            // goes below zero. For example, norm 10 and count 4 give 6, while count 12 gives 0.
            // With norm 0, standard 5 and count 2, the amount is 3. If both are zero, the amount
            // is left at its default.
            if (countLine.getNormStockLevel() > 0) {
                pnl.setNormStockLevel(countLine.getNormStockLevel());
                pnl.setToBeDeliveredAmount(Math.max(countLine.getNormStockLevel() - countLine.getActualCount(), 0));
            } else if (countLine.getStandardAmount() > 0) {
                pnl.setToBeDeliveredAmount(Math.max(countLine.getStandardAmount() - countLine.getActualCount(), 0));
            }
            // The variation equals the amount to deliver, and the line's standard amount is forced
            // to 0 even when the standard amount drove the calculation.
            pnl.setVariationAmount(pnl.getToBeDeliveredAmount());
            pnl.setStandardAmount(0);
            //update delivered amount based on system setting
            int fillDeliveredAmount = systemSettingsAndModulesMgr.getIntSettingValue(plant, "FILLDELIVEREDAMOUNT");
            if (fillDeliveredAmount == 1 || fillDeliveredAmount == 3 || fillDeliveredAmount == 4) {
                pnl.setDeliveredAmount(pnl.getToBeDeliveredAmount());
            }
            pnl.setOrigin(22);
            pnl.setPutUpType(1);
            // Each line points back to its note, which also holds it in its line list.
            pnl.setPackingNote(packingNote);
            packingNote.getAllPackingNoteLines().add(pnl);
        }
        // A failure during create is passed to ExceptionHandlerServer.handle. processCounts then
        // uses the returned note's ID to load the print data.
        try {
            pdPackingNote.create(packingNote);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        return packingNote;
    }

}
