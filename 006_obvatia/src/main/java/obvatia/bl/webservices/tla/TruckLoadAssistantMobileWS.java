/*
 * Serves the requests of the truck-loading mobile app: login and settings retrieval, finding a
 * route from a scanned container or packing note number, checking and then recording each code
 * scanned while a truck is loaded, merging containers, truck barcode identification, finishing the
 * load and marking the route ready for transfer. Each public method takes a request DTO and
 * returns a response DTO whose error code is "OK" or an error key, and all database work goes
 * through the persistence objects held in fields. A scan is handled in two calls:
 * scanIDCodeForTruckLoading only checks the code and fills the response, and
 * processIDCodeForTruckLoading then changes container stays and packing notes. Instance fields
 * such as plant, ssRecordTruckBarCode and tlaUnexpectedContainers are filled by loader methods and
 * read by later helpers on the same instance, so those loaders must run before the helpers that
 * read them.
 */
package obvatia.bl.webservices.tla;

import obvatia.bl.ABSModules;
import obvatia.bl.MethodObject;
import obvatia.bl.Version;
import obvatia.bl.applicationaccess.LocalPrintServer;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.billing.BillingMgr;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.RouteControlExtraInfo;
import obvatia.bl.billing.Stop;
import obvatia.bl.billing.StopVO;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.Container;
import obvatia.bl.delivery.ContainerScan;
import obvatia.bl.delivery.NumberOfNotesAndContainersDTO;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.Truck;
import obvatia.bl.delivery.TruckLoadCloseProcesses;
import obvatia.bl.garment.Stay;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.webservices.LogAppPerMobileDeviceService;
import obvatia.dal.applicationaccess.PDFormPrintConfiguration;
import obvatia.dal.applicationaccess.PDLocalPrintServer;
import obvatia.dal.applicationaccess.PDSysUserProfile;
import obvatia.dal.applicationaccess.PDWorkstation;
import obvatia.dal.billing.PDRouteControl;
import obvatia.dal.billing.PDRouteControlExtraInfo;
import obvatia.dal.billing.PDStop;
import obvatia.dal.customer.PDDistributionPoint;
import obvatia.dal.customer.PDTransportArticle;
import obvatia.dal.customer.containerbilling.PDContainerCharge;
import obvatia.dal.customer.containerbilling.PDContainerRent;
import obvatia.dal.delivery.PDConsignmentNote;
import obvatia.dal.delivery.PDContainer;
import obvatia.dal.delivery.PDContainerScan;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.delivery.PDPackingNoteContainer;
import obvatia.dal.delivery.PDRoute;
import obvatia.dal.delivery.PDTruck;
import obvatia.dal.delivery.PDTruckLoad;
import obvatia.dal.garment.PDWearerAccountabilityHist;
import obvatia.dal.garment.PDWorkOrder;
import obvatia.dal.plant.PDPlant;
import obvatia.dto.tla.TLAContainerDTO;
import obvatia.dto.tla.TLALoadOrderLineDTO;
import obvatia.dto.tla.TLAPackingNoteDTO;
import obvatia.dto.tla.TLARouteInfoDTO;
import obvatia.dto.tla.TLARouteStopOrderLineDTO;
import obvatia.dto.tla.TLAScannedContainersDTO;
import obvatia.dto.tla.TLATruckLoadingInfoDTO;
import obvatia.dto.tla.request.TLAFinishTruckLoadingRequestDTO;
import obvatia.dto.tla.request.TLAIdentifyRouteRequestDTO;
import obvatia.dto.tla.request.TLALoginRequestDTO;
import obvatia.dto.tla.request.TLAMarkReadyForTransferRequestDTO;
import obvatia.dto.tla.request.TLAMergeContainersRequestDTO;
import obvatia.dto.tla.request.TLAProcessScanRequestDTO;
import obvatia.dto.tla.request.TLARouteInfoRequestDTO;
import obvatia.dto.tla.request.TLAScanIDRequestDTO;
import obvatia.dto.tla.request.TLAStopDetailsRequestDTO;
import obvatia.dto.tla.request.TLATruckIdentificationRequestDTO;
import obvatia.dto.tla.request.TLATruckLoadingInfoRequestDTO;
import obvatia.dto.tla.request.TLAUnprocessIDCodeForTruckLoadingRequestDTO;
import obvatia.dto.tla.request.TLAValidateFinishTruckLoadingRequestDTO;
import obvatia.dto.tla.response.TLAFinishTruckLoadingResponseDTO;
import obvatia.dto.tla.response.TLAIdentifyRouteResponseDTO;
import obvatia.dto.tla.response.TLALoginResponseDTO;
import obvatia.dto.tla.response.TLAMarkReadyForTransferResponseDTO;
import obvatia.dto.tla.response.TLAMergeContainersResponseDTO;
import obvatia.dto.tla.response.TLAProcessScanResponseDTO;
import obvatia.dto.tla.response.TLARouteInfoResponseDTO;
import obvatia.dto.tla.response.TLAScanIDResponseDTO;
import obvatia.dto.tla.response.TLAStopDetailsResponseDTO;
import obvatia.dto.tla.response.TLATruckIdentificationResponseDTO;
import obvatia.dto.tla.response.TLATruckLoadingInfoResponseDTO;
import obvatia.dto.tla.response.TLAUnprocessIDCodeForTruckLoadingResponseDTO;
import obvatia.dto.tla.response.TLAValidateFinishTruckLoadingResponseDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.WebServicesException;
import obvatia.proxy.MobileAppCode;
import obvatia.rest.client.dtos.truckload.TruckLoadCloseResponseDTO;
import obvatia.server.ServerVersionCheckMgr;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope makes Spring create a new instance for each lookup or injection, so the mutable
 * per-call fields below belong to that one instance and not to a shared singleton.
 */
@Service
@Scope("prototype")
public class TruckLoadAssistantMobileWS implements MethodObject {
    
    /**
     * Truck identification modes. getTruckIdentificationType picks one for a route, and the app
     * sends it back as the identification type in scanTruckIdentificationBarcode, which branches
     * on it.
     */
    public static final int NO_TRUCK_IDENTIFICATION = 0;
    public static final int SCAN_TRUCK_BARCODE = 1;
    public static final int SCAN_NEW_TRUCK_BARCODE = 2;
    public static final int NO_TRUCK_IDENTIFICATION_NO_TRUCK_LINKED = 3;
    public static final int SCAN_TRUCK_BARCODE_NO_TRUCK_LINKED = 4;
    /**
     * Option values for billingMgr.updateRoutesReadyForMarkedTransfer: 1 is used when the route's
     * PocketPC status is 0 or 3, and 3 when that status is 1.
     */
    private static final int OPTION_MARK_READY_FOR_TRANSFER = 1;
    private static final int OPTION_MARK_READY_FOR_RETRANSFER = 3;

    /**
     * Persistence objects for every database read and write in this class; none of them is
     * assigned here.
     */
    private PDPlant pdPlant;
    private PDContainer pdContainer;
    private PDPackingNote pdPackingNote;
    private PDRouteControl pdRouteControl;
    private PDContainerScan pdContainerScan;
    private PDDistributionPoint pdDistributionPoint;
    private PDPackingNoteContainer pdPackingNoteContainer;
    private PDRouteControlExtraInfo pdRouteControlExtraInfo;
    private PDTransportArticle pdTransportArticle;
    private PDTruck pdTruck;
    private PDSysUserProfile pdSysUserProfile;
    private PDRoute pdRoute;
    private PDWearerAccountabilityHist pdWearerAccountabilityHist;
    private PDWorkOrder pdWorkOrder;
    private PDStop pdStop;
    private PDContainerRent pdContainerRent;
    private PDContainerCharge pdContainerCharge;
    private PDLocalPrintServer pdLocalPrintServer;
    private PDWorkstation pdWorkstation;
    private PDFormPrintConfiguration pdFormPrintConfiguration;
    private PDTruckLoad pdTruckLoad;
    private PDConsignmentNote pdConsignmentNote;

    /**
     * Filled by getConfiguration and sent to the app by addResponseSystemSettings. If reading a
     * setting fails, the exception is only logged and the field keeps its previous value, which
     * starts as null or 0.
     */
    private String settingsPasswordTLA;
    private int settingsDeleteNotVisitedStops;
    /**
     * Set by loadSystemSettings from the plant's RECORDTRUCKBARCODE setting.
     * getTruckIdentificationType and createTruckFromScannedBarcode read it, so it must be loaded
     * first.
     */
    private boolean ssRecordTruckBarCode;
    /**
     * Controls how checkScannedPackingNote treats notes from another route or from no route: 0
     * rejects them, 1 lets them through only when the note's customer is already on the current
     * route, and 2 always lets them through with a warning code.
     */
    private int tlaUnexpectedContainers;

    /**
     * Replaced on each call of getPlant. Plant-scoped setting reads and new trucks use the value
     * stored here.
     */
    private Plant plant;
    
    private AppServerCache appServerCache;
    private ServerVersionCheckMgr serverVersionCheckMgr;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
    private TruckLoadCloseProcesses truckLoadCloseProcesses;

    /**
     * Checks app compatibility, module access, workstation and print setup in order. Each failure
     * sets its own error code and skips the later checks; "OK" is set only in the innermost
     * success branch. A username that is not found does not fail the login: the user name fields
     * simply stay unset.
     */
    public TLALoginResponseDTO loginTLAUserAndRetrieveData(TLALoginRequestDTO tlaLoginRequestDTO) throws ServerArchipelException, WebServicesException {
        TLALoginResponseDTO response = new TLALoginResponseDTO();
        if (!Version.isAndroidAppVersionCompatible(MobileAppCode.TLA, tlaLoginRequestDTO.getRestMobileDeviceInfoDTO().getAppVersion())) {
            // An incompatible app version ends the call before any plant or settings are loaded.
            response.setErrorCode("998");
        } else {
            initializeComponents(tlaLoginRequestDTO.getRestMobileDeviceInfoDTO().getPlantCode());
            // The module checks later in this method use the code as stored on the loaded plant
            // rather than the raw code the device sent.
            tlaLoginRequestDTO.getRestMobileDeviceInfoDTO().setPlantCode(plant.getCode());
            if (!hasTruckLoadAssistant(tlaLoginRequestDTO.getRestMobileDeviceInfoDTO().getPlantCode())) {
                response.setErrorCode("ERR_LOGIN_008");
            } else {

                SysUserProfile systemUser = pdSysUserProfile.getSysUserProfileByUsername(tlaLoginRequestDTO.getRestMobileDeviceInfoDTO().getSystemUser());
                if (systemUser != null) {
                    response.setSystemUser(systemUser.getName());
                    response.setFullUserName(systemUser.getFullName());

                }
                // addResponseSystemSettings installs a new map, so the KNT and
                // ROUTEASSISTANTANDROID flags must be added after it or they would be lost. Each
                // flag is sent as the string "true" or "false".
                addResponseSystemSettings(response);
                response.getSystemSettings().put(ABSModules.KNT.name(), String.valueOf(hasKnt(tlaLoginRequestDTO.getRestMobileDeviceInfoDTO().getPlantCode())));
                response.getSystemSettings().put(ABSModules.ROUTEASSISTANTANDROID.name(), String.valueOf(hasRouteAssistantAndroid(tlaLoginRequestDTO.getRestMobileDeviceInfoDTO().getPlantCode())));

                response.setAbssoluteVersion(serverVersionCheckMgr.getServerVersion(false, false));
                // The workstation code must be valid, the workstation must have a local print
                // server, and that server must have a "TruckLoadAssistant" dialog configured.
                // Failures give ERR_LOGIN_016, ERR_LOGIN_017 and ERR_LOGIN_018 respectively.
                if (pdWorkstation.isWorkstationCodeValid(tlaLoginRequestDTO.getWorkstationCode())) {
                    long workstationID = pdWorkstation.getWorkstation(tlaLoginRequestDTO.getWorkstationCode()).getID();
                    LocalPrintServer localPrintServer = pdLocalPrintServer.getLocalPrintServerForWorkstation(workstationID);
                    if (localPrintServer == null) {
                        response.setErrorCode("ERR_LOGIN_017");
                    } else {
                        response.setLocalPrintServerHost(localPrintServer.getHostname());
                        response.setLocalPrintServerPort(localPrintServer.getWebsrvPort());
                        response.setLocalPrintServerProtocol(localPrintServer.getProtocol());
                        // The two report flags are filled only when the dialog exists. Otherwise
                        // they keep the response defaults and the login fails with ERR_LOGIN_018.
                        if (pdFormPrintConfiguration.checkDialogForLocalPrintServer(workstationID, "TruckLoadAssistant")) {
                            response.setHasConsignmentNoteReport(pdFormPrintConfiguration.hasReportAndDialogForLocalPrintServer(workstationID, "TruckLoadAssistant", "ConsignmentNote"));
                            response.setHasBillOfLadingReport(pdFormPrintConfiguration.hasReportAndDialogForLocalPrintServer(workstationID, "TruckLoadAssistant", "BillOfLading"));
                            response.setErrorCode("OK");
                        } else {
                            response.setErrorCode("ERR_LOGIN_018");
                        }

                    }
                } else {
                    response.setErrorCode("ERR_LOGIN_016");
                }
            }
        }
        return response;
    }

    /**
     * Finds the route control for a scanned code. With the KNT module the code is first tried as a
     * container ID code and the packing note comes from the container. Otherwise, or when no
     * container matches, the code is parsed as a packing note number. Container and note checks
     * may return early with an error. The route control ID is returned only together with "OK".
     */
    public TLAIdentifyRouteResponseDTO scanIdentifyRoute(TLAIdentifyRouteRequestDTO tlaIdentifyRouteRequestDTO) throws ServerArchipelException {
        TLAContainerDTO tlaContainerDTO = null;
        TLAPackingNoteDTO tlaPackingNoteDTO = null;
        TLAIdentifyRouteResponseDTO response = new TLAIdentifyRouteResponseDTO();
        boolean hasKNTModule = hasKnt(tlaIdentifyRouteRequestDTO.getRestMobileDeviceInfoDTO().getPlantCode());
        boolean hasCombinedRouteLogistics = hasCombinedRouteLogistics(tlaIdentifyRouteRequestDTO.getRestMobileDeviceInfoDTO().getPlantCode());
        if (hasKNTModule) {
            tlaContainerDTO = pdContainer.getContainerForTLA(tlaIdentifyRouteRequestDTO.getIdCode());
            if (tlaContainerDTO != null) {
                tlaPackingNoteDTO = pdPackingNote.getPackingNoteByContainerIDForTLA(tlaContainerDTO.getContainerID());

                // getErrorCodeForContainer writes into this response and returns it. A non-null
                // code means the container was rejected.
                if (getErrorCodeForContainer(tlaContainerDTO, response, tlaPackingNoteDTO).getErrorCode() != null) {
                    return response;
                }

            }
        }

        // Parsing failures and unknown numbers both give ERR_TLA_SCAN_006 here, but the final
        // chain below can overwrite that. For example, without KNT, the code "ABC" sets 006 and
        // then 007 replaces it because the note is still null.
        if (tlaContainerDTO == null) {
            try {
                tlaPackingNoteDTO = pdPackingNote.getPackingNoteByNumberForTLA(Long.parseLong(tlaIdentifyRouteRequestDTO.getIdCode()));
                if (tlaPackingNoteDTO == null) {
                    response.setErrorCode("ERR_TLA_SCAN_006");
                }
            } catch (NumberFormatException ex) {
                response.setErrorCode("ERR_TLA_SCAN_006");
            }
        }

        if (tlaPackingNoteDTO != null) {
            // When a container was found but has no packing note, this check is skipped, and the
            // chain below reports ERR_TLA_SCAN_007.
            if (getErrorCodeForPackingNote(tlaPackingNoteDTO, response).getErrorCode() != null) {
                return response;
            }
        }

        // With KNT, a code matching neither a container nor a note ends as ERR_TLA_SCAN_006.
        // Without KNT, the same case ends as ERR_TLA_SCAN_007.
        if (hasKNTModule && tlaContainerDTO == null && tlaPackingNoteDTO == null) {
            response.setErrorCode("ERR_TLA_SCAN_006");
        } else if (tlaPackingNoteDTO == null) {
            response.setErrorCode("ERR_TLA_SCAN_007");
        } else if (hasCombinedRouteLogistics && pdRouteControl.isVirtualRoute(tlaPackingNoteDTO.getRouteControlID())) {
            response.setErrorCode("ERR_TLA_SCAN_012");
        } else {
            response.setErrorCode("OK");
            response.setRouteControlID(tlaPackingNoteDTO.getRouteControlID());
        }

        return response;
    }

    /**
     * The first failing check sets the code, and the response is left untouched when all pass. An
     * inactive container is rejected only when it has no packing note. The stay number must be 20,
     * 61 or 70. A linked note must have status "30" or "25". For example, a container with a note,
     * stay 61 and status "25" passes.
     */
    private TLAIdentifyRouteResponseDTO getErrorCodeForContainer(TLAContainerDTO tlaContainerDTO, TLAIdentifyRouteResponseDTO response, TLAPackingNoteDTO tlaPackingNoteDTO) {
        if (tlaPackingNoteDTO == null && (!ABSDateUtils.isActive(tlaContainerDTO.getDateActive(), tlaContainerDTO.getDateInactive()))) {
            response.setErrorCode("ERR_TLA_SCAN_001");
        } else if (tlaContainerDTO.getStayNr() != 20 && tlaContainerDTO.getStayNr() != 61 && tlaContainerDTO.getStayNr() != 70) {
            response.setErrorCode("ERR_TLA_SCAN_002");
        } else if (tlaPackingNoteDTO != null && !"30".equals(tlaPackingNoteDTO.getStatusCode()) && !"25".equals(tlaPackingNoteDTO.getStatusCode())) {
            response.setErrorCode("ERR_TLA_SCAN_014");
        }
        return response;
    }

    /**
     * Unlike the container checks, all three checks run and each later one overwrites the earlier
     * code, so ERR_TLA_SCAN_003 beats 004, and 004 beats 005. For example, a note whose driving
     * date is ten days old and whose route control ID is 0 ends with 003. Because isAfter is
     * strict, a driving date exactly seven days ago still passes and eight days ago fails.
     */
    private TLAIdentifyRouteResponseDTO getErrorCodeForPackingNote(TLAPackingNoteDTO tlaPackingNoteDTO, TLAIdentifyRouteResponseDTO response) {
        final LocalDate lowestDrivingDayAllowed = LocalDate.now().minusDays(7);
        if (tlaPackingNoteDTO.getDrivingDate() != null && lowestDrivingDayAllowed.isAfter(tlaPackingNoteDTO.getDrivingDate().toLocalDate())) {
            response.setErrorCode("ERR_TLA_SCAN_005");
        }
        if (!tlaPackingNoteDTO.getStatusCode().equals("30") && !tlaPackingNoteDTO.getStatusCode().equals("25")) {
            response.setErrorCode("ERR_TLA_SCAN_004");
        }
        if (tlaPackingNoteDTO.getRouteControlID() <= 0) {
            response.setErrorCode("ERR_TLA_SCAN_003");
        }
        return response;
    }
    
    /**
     * The plant must be loaded first, because getConfiguration reads plant-scoped settings from
     * the plant field.
     */
    private void initializeComponents(String plantCode) throws WebServicesException {
        getPlant(plantCode);
        getConfiguration();
    }

    /**
     * Any failure, including an unknown plant code, is wrapped as WebServicesException with
     * ERR_LOGIN_002. On success, plant holds the loaded plant.
     */
    private void getPlant(String plantCode) throws WebServicesException {
        try {
            long plandI = getIDByCode("PLANT", "CODE", "PLANT_ID", plantCode);
            plant = new Plant(plandI);
            pdPlant.loadInfo(plant);
        } catch (Exception e) {
            throw new WebServicesException("ERR_LOGIN_002", e);
        }
    }

    /**
     * Each setting is read in its own try block, so one missing or bad setting is logged and does
     * not stop the others. TLAUNEXPECTEDCONTAINERS is read without a plant, while the other two
     * are read for the current plant.
     */
    private void getConfiguration() {
        try {
            settingsPasswordTLA = systemSettingsAndModulesMgr.getStringSettingValue(plant, "SETTINGSPASSWORDTLA");
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        }
        try {
            settingsDeleteNotVisitedStops = systemSettingsAndModulesMgr.getIntSettingValue(plant, "DELETENOTVISITEDSTOPS");
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        }
        try {
            tlaUnexpectedContainers = systemSettingsAndModulesMgr.getIntSettingValue("TLAUNEXPECTEDCONTAINERS");
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        }
    }

    /**
     * Module checks ask systemSettingsAndModulesMgr on each call and cache nothing here, so
     * callers may call them repeatedly with the device's plant code.
     */
    private boolean hasTruckLoadAssistant(String plantCode) {
        return systemSettingsAndModulesMgr.hasModuleForPlant(plantCode, ABSModules.TRUCKLOADASSISTANT);
    }

    private boolean hasKnt(String plantCode) {
        return systemSettingsAndModulesMgr.hasModuleForPlant(plantCode, ABSModules.KNT);
    }

    private boolean hasCombinedRouteLogistics(String plantCode) {
        return systemSettingsAndModulesMgr.hasModuleForPlant(plantCode, ABSModules.COMBINEDROUTELOGISTICS);
    }
    
    private boolean hasRouteAssistantAndroid(String plantCode) {
        return systemSettingsAndModulesMgr.hasModuleForPlant(plantCode, ABSModules.ROUTEASSISTANTANDROID);
    }

    /**
     * Reloads the plant, then reads RECORDTRUCKBARCODE for it. A bad plant code surfaces as the
     * WebServicesException from getPlant.
     */
    private void loadSystemSettings(String plantCode) throws WebServicesException, ServerArchipelException {
        getPlant(plantCode);
        ssRecordTruckBarCode = systemSettingsAndModulesMgr.getBooleanSettingValue(plant, "RECORDTRUCKBARCODE");
    }

    /**
     * Builds the route header and its container list, then computes the truck identification mode.
     * loadSystemSettings must run before getTruckIdentificationType, because that method branches
     * on ssRecordTruckBarCode.
     */
    public TLARouteInfoResponseDTO getRouteInfo(TLARouteInfoRequestDTO tlaRouteInfoRequestDTO) throws ServerArchipelException, WebServicesException {
        TLARouteInfoResponseDTO response = new TLARouteInfoResponseDTO();
        TLARouteInfoDTO routeInfoDTO = pdRouteControl.getRouteBasicInfoForTLA(tlaRouteInfoRequestDTO.getRouteControlID());
        routeInfoDTO.setContainerDeliveryDTOList(pdContainer.getContainersForRouteControlTLA(tlaRouteInfoRequestDTO.getRouteControlID()));

        if (!hasKnt(tlaRouteInfoRequestDTO.getRestMobileDeviceInfoDTO().getPlantCode())) {
            // Plants without KNT always report 0 for truck capacity exceeding, whatever the route
            // query returned.
            routeInfoDTO.setTruckCapacityExceeding(0);
        }

        response.setRouteInfoDTO(routeInfoDTO);
        loadSystemSettings(tlaRouteInfoRequestDTO.getRestMobileDeviceInfoDTO().getPlantCode());

        response.setTruckIdentification(getTruckIdentificationType(tlaRouteInfoRequestDTO.getRouteControlID(), routeInfoDTO.getTruckDescription()));

        // Records this device's use of the app before the response is returned.
        getBean(LogAppPerMobileDeviceService.class).createOrUpdateRecordForAppPerMobileDevice(tlaRouteInfoRequestDTO.getRestMobileDeviceInfoDTO());

        response.setErrorCode("OK");
        return response;
    }

    /**
     * Decision table. With barcode recording on: a linked truck with no stored barcode gives
     * SCAN_NEW_TRUCK_BARCODE (2), a linked truck with a barcode gives SCAN_TRUCK_BARCODE (1), and
     * no linked truck gives 4. With recording off: a linked truck gives 0 and no linked truck
     * gives 3. A null or empty truck description counts as no truck linked.
     */
    private int getTruckIdentificationType(long routeControlID, String truckDescription) throws ServerArchipelException {
        int truckIdentification;
        if (ssRecordTruckBarCode) {
            if (truckDescription != null && !truckDescription.isEmpty()) {
                String barCode = pdTruck.getTruckIdentificationBarcode(routeControlID);
                if (barCode == null) {
                    truckIdentification = SCAN_NEW_TRUCK_BARCODE;
                } else {
                    truckIdentification = SCAN_TRUCK_BARCODE;
                }
            } else {
                truckIdentification = SCAN_TRUCK_BARCODE_NO_TRUCK_LINKED;
            }
        } else {
            if (truckDescription != null && !truckDescription.isEmpty()) {
                truckIdentification = NO_TRUCK_IDENTIFICATION;
            } else {
                truckIdentification = NO_TRUCK_IDENTIFICATION_NO_TRUCK_LINKED;
            }
        }
        return truckIdentification;
    }

    public TLATruckLoadingInfoResponseDTO getTruckLoadingInfo(TLATruckLoadingInfoRequestDTO tlaTruckLoadingInfoRequestDTO) throws ServerArchipelException {
        TLATruckLoadingInfoResponseDTO response = new TLATruckLoadingInfoResponseDTO();
        response.setTruckLoadingInfoDTO(loadTruckLoadingScreenInfo(tlaTruckLoadingInfoRequestDTO.getRouteControlID()));
        response.setErrorCode("OK");
        return response;
    }

    /**
     * Scanned counts add containers and transport articles together, so 5 scanned containers and 2
     * scanned articles show 7. The route counts as completed when its truck loading status is 3 or
     * 4. A completed route gets an empty load order list and its left-to-scan count is not set.
     */
    private TLATruckLoadingInfoDTO loadTruckLoadingScreenInfo(long routeControlID) throws ServerArchipelException {
        TLATruckLoadingInfoDTO tlaTruckLoadingInfoDTO = new TLATruckLoadingInfoDTO();
        TLAScannedContainersDTO containers = pdContainer.getContainersByStatusesForRouteControlID(routeControlID);
        TLAScannedContainersDTO transportArticles = pdTransportArticle.getTransportArticlesByStatusesForRouteControlID(routeControlID);
        tlaTruckLoadingInfoDTO.setTruckCapacity(pdTruck.getTruckCapacityForRouteControl(routeControlID));
        tlaTruckLoadingInfoDTO.setScannedContainers(containers.getScannedContainers() + transportArticles.getScannedContainers());
        tlaTruckLoadingInfoDTO.setExceedingCapacity(pdRouteControl.getTruckExceedingCapacity(routeControlID));
        int truckLoadingStatus = pdRouteControlExtraInfo.getRouteControlTruckLoadingStatus(routeControlID);
        tlaTruckLoadingInfoDTO.setRouteCompleted(truckLoadingStatus == 3 || truckLoadingStatus == 4);
        if (!tlaTruckLoadingInfoDTO.isRouteCompleted()) {
            tlaTruckLoadingInfoDTO.setLoadOrderLineDTOList(getLoadOrderLineDTOList(routeControlID));
            tlaTruckLoadingInfoDTO.setLeftToScanContainers(containers.getLeftToScanContainers() + transportArticles.getLeftToScanContainers());
        } else {
            tlaTruckLoadingInfoDTO.setLoadOrderLineDTOList(new ArrayList<>());
        }
        return tlaTruckLoadingInfoDTO;
    }

    /**
     * Container lines and grouped transport article lines are merged and sorted in descending
     * order by stop number, then customer ID, then total. Lines with nothing left to load are
     * dropped. The others become "remaining description" text, and addLoadOrderLineToList joins
     * lines that share a stop and customer.
     */
    private List<TLALoadOrderLineDTO> getLoadOrderLineDTOList(long routeControlID) throws ServerArchipelException {
        List<TLARouteStopOrderLineDTO> groupByContainerList = pdContainer.getContainerListForStopOrder(routeControlID);
        List<TLARouteStopOrderLineDTO> transportArticleListForStopOrder = pdTransportArticle.getTransportArticleListForStopOrder(routeControlID);
        List<TLARouteStopOrderLineDTO> groupByTransportArticles = groupTransportArticlesByCustomerIDCustomerNameStopNumberTransportArticleID(transportArticleListForStopOrder);
        groupByContainerList.addAll(groupByTransportArticles);

        List<TLARouteStopOrderLineDTO> routeStopOrderLines = groupByContainerList.stream()
                .sorted(Comparator.comparing(TLARouteStopOrderLineDTO::getStopNumber).reversed()
                        .thenComparing(Comparator.comparing(TLARouteStopOrderLineDTO::getCustomerID).reversed())
                        .thenComparing(Comparator.comparing(TLARouteStopOrderLineDTO::getTotal).reversed()))
                .collect(Collectors.toList());
        List<TLALoadOrderLineDTO> loadOrderLineDTOs = new ArrayList<>();
        for (TLARouteStopOrderLineDTO orderLineDTO : routeStopOrderLines) {
            TLALoadOrderLineDTO loadOrderLineDTO = new TLALoadOrderLineDTO();
            loadOrderLineDTO.setStopNumber(orderLineDTO.getStopNumber());
            // A line is skipped when its total is 0 or fully done. For example, total 4 and done 1
            // keeps the line and gives the text "3 " followed by the container description.
            if (orderLineDTO.getTotal() == 0 || orderLineDTO.getTotal() - orderLineDTO.getDone() == 0) {
                continue;
            }
            loadOrderLineDTO.setCustomerID(orderLineDTO.getCustomerID());
            loadOrderLineDTO.setCustomerNumberAndName(orderLineDTO.getName());
            loadOrderLineDTO.setContainersList((orderLineDTO.getTotal() - orderLineDTO.getDone()) + " " + orderLineDTO.getContainerDescription());
            loadOrderLineDTO.setNoteLoadingIncomplete(pdContainer.isNoteLoadingIncomplete(orderLineDTO.getStopID()));
            addLoadOrderLineToList(loadOrderLineDTOs, loadOrderLineDTO, routeControlID);
        }
        return loadOrderLineDTOs;
    }

    /**
     * Checks a scanned code without writing anything, and returns flags and details the app needs
     * for processIDCodeForTruckLoading. TLAUNEXPECTEDCONTAINERS is read again on every scan, so
     * checkScannedPackingNote uses the current value even when initializeComponents never ran on
     * this instance.
     */
    public TLAScanIDResponseDTO scanIDCodeForTruckLoading(TLAScanIDRequestDTO tlaScanIDRequestDTO) throws ServerArchipelException {
        TLAScanIDResponseDTO response = new TLAScanIDResponseDTO();
        response.setErrorCode("OK");
        response.setIdCode(tlaScanIDRequestDTO.getIdCode());
        tlaUnexpectedContainers = systemSettingsAndModulesMgr.getIntSettingValue("TLAUNEXPECTEDCONTAINERS");

        // A closed route rejects every scan before the code is examined.
        if (pdRouteControlExtraInfo.isRouteClosed(tlaScanIDRequestDTO.getRouteControlID())) {
            response.setErrorCode("ERR_TLA_SCAN_015");
        } else {
            boolean hasKNTModule = hasKnt(tlaScanIDRequestDTO.getRestMobileDeviceInfoDTO().getPlantCode());
            if (hasKNTModule) {
                // The container flag starts true and is cleared when no container matches.
                // checkScannedPackingNote reads it later for the already-loaded check.
                response.setContainer(true);
                Container container = pdContainer.getContainerByIDCode(tlaScanIDRequestDTO.getIdCode());
                if (container == null) {
                    response.setContainer(false);
                    try {
                        // The code is parsed as a note number only when a container lookup failed.
                        // A non-numeric code therefore returns ERR_TLA_SCAN_006 here, even when
                        // unexpected containers are disabled and the lookup is skipped.
                        if (tlaUnexpectedContainers > 0 && pdPackingNote.isPNLoadedOnAnotherRoute(tlaScanIDRequestDTO.getRouteControlID(), Long.parseLong(tlaScanIDRequestDTO.getIdCode()))) {
                            response.setErrorCode("ERR_TLA_SCAN_020");
                            return response;
                        }
                    } catch (NumberFormatException nfe) {
                        response.setErrorCode("ERR_TLA_SCAN_006");
                        return response;
                    }
                    // For a container scan, "-1" is passed instead of the code, and
                    // checkScannedPackingNote turns that marker into ERR_TLA_SCAN_011.
                    checkScannedPackingNote(tlaScanIDRequestDTO.isContainerScan() ? "-1" : tlaScanIDRequestDTO.getIdCode(), tlaScanIDRequestDTO.getRouteControlID(), response, null, tlaScanIDRequestDTO.isContainerScan());
                    if (response.getErrorCode().equals("ERR_TLA_SCAN_003") || response.getErrorCode().equals("ERR_TLA_SCAN_008")) {
                        return response;
                    }
                } else if (!ABSDateUtils.isActive(container.getDateActive(), container.getDateInactive()) && !pdContainer.isContainerAttachedToRouteControl(container.getID(), tlaScanIDRequestDTO.getRouteControlID())) {
                    response.setErrorCode("ERR_TLA_SCAN_001");
                } else if (tlaUnexpectedContainers > 0
                        && pdContainer.isContainerOrPnLoadedOnAnotherRoute(tlaScanIDRequestDTO.getRouteControlID(), container.getID())) {
                    response.setErrorCode("ERR_TLA_SCAN_021");
                    return response;
                } else if (tlaUnexpectedContainers > 0
                        && pdContainer.isContainerLinkedToMultipleCustomers(container.getID(), tlaScanIDRequestDTO.getRouteControlID())) {
                    response.setErrorCode("ERR_TLA_SCAN_022");
                    return response;
                } else if (container.getStay().getStayNr() != 20 && container.getStay().getStayNr() != 61 && container.getStay().getStayNr() != 70) {
                    response.setErrorCode("ERR_TLA_SCAN_002");
                } else {
                    // A container that passes every check is judged by the packing notes linked to
                    // it.
                    checkPackingNoteThatHasThisContainer(container, tlaScanIDRequestDTO.getRouteControlID(), response, tlaScanIDRequestDTO.isContainerScan());
                }
            } else {
                response.setContainer(false);
                checkScannedPackingNote(String.valueOf(tlaScanIDRequestDTO.getIdCode()), tlaScanIDRequestDTO.getRouteControlID(), response, null, tlaScanIDRequestDTO.isContainerScan());

                if (response.getErrorCode().equals("ERR_TLA_SCAN_003") || response.getErrorCode().equals("ERR_TLA_SCAN_008")) {
                    return response;
                } else {
                    // For plants without KNT, an unknown note is reported as ERR_TLA_SCAN_007, the
                    // same mapping scanIdentifyRoute uses.
                    if (response.getErrorCode().equals("ERR_TLA_SCAN_006")) {
                        response.setErrorCode("ERR_TLA_SCAN_007");
                    }
                }
            }
        }
        return response;
    }

    /**
     * First looks for notes linked to the container on this route and checks each one against its
     * own route control. If there are none, it checks notes from the container's recorded route
     * control and from the -1 lookup. Every checkScannedPackingNote call can overwrite the error
     * code, so the last failing note decides the response. When no note is found, the caller's
     * "OK" stays.
     */
    private void checkPackingNoteThatHasThisContainer(Container container, long routeControlID, TLAScanIDResponseDTO response, boolean containerScan) throws ServerArchipelException {
        List<PackingNote> packingNoteList;
        packingNoteList = pdPackingNote.getPackingNotesLinkedToContainer(container.getID(), routeControlID);

        if (packingNoteList.isEmpty()) {
            long oldRouteControlID = pdContainer.getRouteControlIDOfContainer(container.getID());
            // Notes from the container's previous route are checked against the scanned route, so
            // the route-mismatch branches in checkScannedPackingNote can apply to them.
            if (routeControlID != oldRouteControlID) {
                List<PackingNote> packingNotes = pdPackingNote.getPackingNotesLinkedToContainer(container.getID(), oldRouteControlID);
                for (PackingNote packingNote : packingNotes) {
                    checkScannedPackingNote(String.valueOf(packingNote.getNoteNumber()), routeControlID, response, container, containerScan);
                }
            }

            if (pdContainer.getLastRouteControlIDByContainerID(container.getID()) != routeControlID) {
                packingNoteList = pdPackingNote.getPackingNotesLinkedToContainer(container.getID(), -1);
                for (PackingNote packingNote : packingNoteList) {
                    checkScannedPackingNote(String.valueOf(packingNote.getNoteNumber()), routeControlID, response, container, containerScan);
                }
            }

            if (pdContainer.getLastRouteControlIDByContainerID(container.getID()) != routeControlID) {
                packingNoteList = pdPackingNote.getPackingNotesLinkedToContainer(container.getID(), -1);
                for (PackingNote packingNote : packingNoteList) {
                    checkScannedPackingNote(String.valueOf(packingNote.getNoteNumber()), routeControlID, response, container, containerScan);
                }
            }
        } else {
            for (PackingNote packingNote : packingNoteList) {
                checkScannedPackingNote(String.valueOf(packingNote.getNoteNumber()), packingNote.getRouteControl().getID(), response, container, containerScan);
            }
        }

    }

    /**
     * Sets an error or warning code only when a rule matches, and the first matching branch wins.
     * With no match, the caller's code stays unchanged. The existsCustomer query runs only for a
     * found note. A non-numeric number falls through to the catch and gives ERR_TLA_SCAN_006.
     */
    private void checkScannedPackingNote(String packingNoteNumber, long routeControlID, TLAScanIDResponseDTO response, Container container, boolean containerScan) throws ServerArchipelException {
        boolean existsCustomerForPNOnCurrentRoute;
        try {
            TLAPackingNoteDTO packingNote = pdPackingNote.getPackingNoteByNumberForTLA(Long.parseLong(packingNoteNumber));
            existsCustomerForPNOnCurrentRoute = false;

            if (packingNote != null) {
                existsCustomerForPNOnCurrentRoute = pdPackingNote.existsCustomerForPNOnCurrentRoute(packingNoteNumber, routeControlID);
            }

            final LocalDate lowestDrivingDayAllowed = LocalDate.now().minusDays(7);

            // Tested before the null-note check, so a container scan of a code that is not a
            // container reports 011 rather than 006.
            if ("-1".equals(packingNoteNumber) && containerScan) {
                response.setErrorCode("ERR_TLA_SCAN_011");
            } else if (packingNote == null) {
                response.setErrorCode("ERR_TLA_SCAN_006");
            } else if (packingNote.getDrivingDate() != null && lowestDrivingDayAllowed.isAfter(packingNote.getDrivingDate().toLocalDate())) {
                response.setErrorCode("ERR_TLA_SCAN_005");
            } else if (!packingNote.getStatusCode().equals("30") && !packingNote.getStatusCode().equals("25") && !containerScan) {
                response.setErrorCode("ERR_TLA_SCAN_004");
            } else if (packingNote.getRouteControlID() == 0 && (tlaUnexpectedContainers == 0
                    || (tlaUnexpectedContainers == 1 && !existsCustomerForPNOnCurrentRoute))) {
                response.setErrorCode("ERR_TLA_SCAN_003");
            } else if (packingNote.getRouteControlID() != routeControlID && (tlaUnexpectedContainers == 0
                    || (tlaUnexpectedContainers == 1 && !existsCustomerForPNOnCurrentRoute))) {
                response.setErrorCode("ERR_TLA_SCAN_008");
                setRouteDetails(response, packingNote);
            } else if (packingNote.getRouteControlID() == 0 && (tlaUnexpectedContainers == 1 && existsCustomerForPNOnCurrentRoute || tlaUnexpectedContainers == 2)) {
                response.setErrorCode("ERR_TLA_SCAN_018");
                setDeliveryPointDetails(response, packingNote);
                response.setNumberOfContainers(packingNote.getNumberOfContainers());
                response.setCustomerNotOnRoute(!existsCustomerForPNOnCurrentRoute);
            } else if (packingNote.getRouteControlID() != routeControlID
                    && (tlaUnexpectedContainers == 1 && existsCustomerForPNOnCurrentRoute || tlaUnexpectedContainers == 2)) {
                response.setErrorCode("ERR_TLA_SCAN_017");
                setRouteDetails(response, packingNote);
                setDeliveryPointDetails(response, packingNote);
                response.setNumberOfContainers(packingNote.getNumberOfContainers());
                response.setCustomerNotOnRoute(!existsCustomerForPNOnCurrentRoute);
            } else if (pdPackingNote.getNumberOfTotalContainersForTLA(Long.parseLong(packingNoteNumber)) > 1 && !containerScan) {
                response.setErrorCode("ERR_TLA_SCAN_010");
            } else if (packingNote.getRouteControlID() == routeControlID
                    && ((containerScan && response.isContainer() && container != null && container.getStay().getStayNr() == 61)
                    || (!containerScan && packingNote.getTruckLoadTimestamp() > 0 && packingNote.getTruckLoadedBy() != null))) {
                response.setErrorCode("ERR_TLA_SCAN_016");
            }

        } catch (NumberFormatException ex) {
            response.setErrorCode("ERR_TLA_SCAN_006");
        }
    }

    private void setDeliveryPointDetails(TLAScanIDResponseDTO response, TLAPackingNoteDTO packingNote) {
        response.setCustomerName(packingNote.getCustomerName());
        response.setDeliveryPointDesc(packingNote.getDeliveryPointDesc());
    }

    /**
     * Loads the note's route control with minimal info and copies its route description, route
     * number as text, and driving day ID narrowed to int into the response.
     */
    private void setRouteDetails(TLAScanIDResponseDTO response, TLAPackingNoteDTO packingNote) throws ServerArchipelException {
        RouteControl routeControl = pdRouteControl.loadRouteControlMinInfo(packingNote.getRouteControlID());
        response.setRouteDescription(routeControl.getRoute().getDescription());
        response.setRouteNumber(String.valueOf(routeControl.getRoute().getRouteNumber()));
        response.setRouteDay((int) routeControl.getRoute().getDrivingDay().getID());
    }

    /**
     * Values come from the fields getConfiguration filled. Numbers are sent as decimal strings
     * (for example 0 becomes "0"), and a password that was never read is sent as null.
     */
    private void addResponseSystemSettings(TLALoginResponseDTO response) {
        Map<String, String> settings = new HashMap<>();
        settings.put("SETTINGSPASSWORDTLA", settingsPasswordTLA);
        settings.put("DELETENOTVISITEDSTOPS", String.valueOf(settingsDeleteNotVisitedStops));
        settings.put("TLAUNEXPECTEDCONTAINERS", String.valueOf(tlaUnexpectedContainers));
        response.setSystemSettings(settings);
    }

    /**
     * Marks truck loading as in progress before the scan is recorded, then reloads the screen info
     * so that the counts include this scan's writes. The consumption point loading position is
     * looked up from the scanned code and the container flag.
     */
    public TLAProcessScanResponseDTO processIDCodeForTruckLoading(TLAProcessScanRequestDTO processScanRequestDTO) throws ServerArchipelException {
        TLAProcessScanResponseDTO response = new TLAProcessScanResponseDTO();
        changeTruckLoadingStatusToInProgress(processScanRequestDTO.getRouteControlID());

        if (processScanRequestDTO.isContainer()) {
            // The single scanned container code is wrapped in a list so that the same path handles
            // the several containers of a note.
            processContainerScan(Arrays.asList(processScanRequestDTO.getIdCode()), processScanRequestDTO);
        } else {
            processPackingNoteScan(processScanRequestDTO);
        }
        response.setTruckLoadingInfoDTO(loadTruckLoadingScreenInfo(processScanRequestDTO.getRouteControlID()));
        DistributionPoint dp = pdDistributionPoint.getConsumptionPointTruckLoadingPosition(processScanRequestDTO.isContainer(), processScanRequestDTO.getIdCode());
        response.getTruckLoadingInfoDTO().setConsumptionPointTruckLoadPosition(dp.getDescription());

        response.setErrorCode("OK");
        return response;
    }

    /**
     * Updates the route control's extra info row when it exists and creates one otherwise, so the
     * in-progress status is stored in both cases.
     */
    private void changeTruckLoadingStatusToInProgress(long routeControlID) throws ServerArchipelException {
        if (pdRouteControlExtraInfo.existsRouteControlExtraInfo(routeControlID)) {
            pdRouteControlExtraInfo.updateTruckLoadingStatusInProgress(routeControlID);
        } else {
            pdRouteControlExtraInfo.createWithTruckLoadingStatusInProgress(routeControlID);
        }
    }

    /**
     * Without KNT, only the note's truck load is updated. With KNT, a note moved in with more than
     * one container, or zero, is moved to this route, optionally onto a new incidental stop. A
     * note moved in with exactly one container, or not moved in, has its containers loaded through
     * processContainerScan.
     */
    private PackingNote processPackingNoteScan(TLAProcessScanRequestDTO processScanRequestDTO) throws ServerArchipelException {
        PackingNote pn = pdPackingNote.getPackingNoteByNumber(Long.parseLong(processScanRequestDTO.getIdCode()), true);

        if (hasKnt(processScanRequestDTO.getRestMobileDeviceInfoDTO().getPlantCode())) {
            Stop newIncidentalStop = null;
            // The stop is created here only when no containers are moved. In the one-container
            // path, processContainerScan creates it instead, so the stop is not created twice.
            if (processScanRequestDTO.isCreateNewStop() && !processScanRequestDTO.isContainer()
                    && processScanRequestDTO.getNumberOfContainersMoved() == 0) {
                newIncidentalStop = createIncidentalStop(processScanRequestDTO.getRouteControlID(), pn.getDeliveryPoint().getCustomer().getID(), pn.getDeliveryPoint().getID());
            }

            if (processScanRequestDTO.isMovedIn()) {
                if (processScanRequestDTO.getNumberOfContainersMoved() == 1) {

                    List<Container> containersAttachedToPN = pdContainer.getContainersAttachedToPackingNote(pn.getID());
                    processContainerScan(containersAttachedToPN.stream().map(Container::getPrimaryID).collect(Collectors.toList()), processScanRequestDTO);
                } else {
                    pdPackingNote.movePackingNoteToRouteControl(pn.getID(), processScanRequestDTO.getRouteControlID(), newIncidentalStop);
                    pdPackingNote.updatePackingNotesTruckLoad(pn.getID());
                }
            } else {
                List<Container> containersAttachedToPN = pdContainer.getContainersAttachedToPackingNote(pn.getID());
                processContainerScan(containersAttachedToPN.stream().map(Container::getPrimaryID).collect(Collectors.toList()), processScanRequestDTO);
                // processContainerScan updates the notes linked to the containers it loads, so the
                // note is updated directly only when it has no containers.
                if (containersAttachedToPN.isEmpty()) {
                    pdPackingNote.updatePackingNotesTruckLoad(pn.getID());
                }
            }
        } else {
            pdPackingNote.updatePackingNotesTruckLoad(pn.getID());
        }
        return pn;
    }

    /**
     * Route control IDs of 0 or less are ignored. Otherwise the count is added to the existing
     * extra info row, or a new row is created with that count.
     */
    private void updateMovedOutContainers(long routeControlID, int numberOfContainersMoved) throws ServerArchipelException {
        if (routeControlID > 0) {
            if (pdRouteControlExtraInfo.existsRouteControlExtraInfo(routeControlID)) {
                pdRouteControlExtraInfo.addMoveOutContainers(routeControlID, numberOfContainersMoved);
            } else {
                RouteControlExtraInfo rce = new RouteControlExtraInfo(routeControlID);
                rce.setNrContainersMovedOut(numberOfContainersMoved);
                pdRouteControlExtraInfo.create(rce);
            }
        }
    }

    /**
     * Creates and stores a stop with stop number 0, stop type 4 and the CHARGEDELIVERYFEE setting
     * as its fee, and returns it with the new ID. A delivery point is attached only for IDs above
     * 0, so the -999 from processContainerScan leaves the stop without one.
     */
    private Stop createIncidentalStop(long routecontrolID, long customerID, long deliveryPointID) throws ServerArchipelException {
        Stop stop = new Stop();
        stop.setRouteControl(new RouteControl(routecontrolID));
        stop.setDeliveryFee(systemSettingsAndModulesMgr.getIntSettingValue("CHARGEDELIVERYFEE"));
        stop.setCustomer(new Customer(customerID));
        stop.setStopNumber(0);
        if (deliveryPointID > 0) {
            stop.setDeliveryPoint(new DeliveryPoint(deliveryPointID));
        }
        stop.setStopType(4);
        stop.setID(pdStop.create(stop));
        return stop;
    }

    /**
     * The loaded stay ID is resolved for stay group 2 and number 61 in the session locale. For a
     * moved-in scan, an incidental stop and the moved-out counts of the containers' previous
     * routes are recorded first. Each container not yet in the loaded stay is then moved into it,
     * stored, and given a scan with transaction type 1034 on this route.
     */
    private void processContainerScan(List<String> containerIDCodes, TLAProcessScanRequestDTO processScanRequestDTO) throws ServerArchipelException {
        long containerLoadedStayID = appServerCache.getStayID(2, 61, ServerSessionMgr.getCurrentSession().getLocale());
        boolean recordUpdated = false;

        if (processScanRequestDTO.isMovedIn() && !containerIDCodes.isEmpty()) {
            if (processScanRequestDTO.isCreateNewStop()) {
                // The stop's customer and delivery point are taken from the notes of the first
                // container only.
                List<PackingNote> pnList = pdPackingNote.getPackingNotesLinkedToContainer(containerIDCodes.get(0));
                if (!pnList.isEmpty()) {
                    long deliveryPointID = pnList.get(0).getDeliveryPoint().getID();
                    long customerID = pnList.get(0).getDeliveryPoint().getCustomer().getID();

                    for (PackingNote pn : pnList) {
                        if (deliveryPointID != pn.getDeliveryPoint().getID()) {
                            // When the notes point to different delivery points, for example 12
                            // and 15, -999 makes createIncidentalStop omit the delivery point.
                            deliveryPointID = -999;
                            break;
                        }
                    }
                    createIncidentalStop(processScanRequestDTO.getRouteControlID(), customerID, deliveryPointID);
                }
            }

            // Keys are previous route control IDs and values are container counts. For example,
            // {500=2} adds 2 moved-out containers to route control 500.
            Map<Long, Integer> routeControlContainers = pdContainer.getRouteControlsContainers(containerIDCodes);
            if (!routeControlContainers.isEmpty()) {
                for (Map.Entry<Long, Integer> entry : routeControlContainers.entrySet()) {
                    updateMovedOutContainers(entry.getKey(), entry.getValue());
                }
            }
        }

        for (String containerIDCode : containerIDCodes) {
            Container container = pdContainer.getContainerByIDCode(containerIDCode);
            pdContainer.loadInfo(container);
            // A container already in the loaded stay gets no new stay, no scan and no note update.
            if (container.getStay().getID() == containerLoadedStayID) {
                continue;
            }

            container.setPrevStay(container.getStay());
            container.setStay(new Stay(containerLoadedStayID));
            container.setStayChangeDate(Timestamp.valueOf(LocalDateTime.now()));
            pdContainer.store(container);

            ContainerScan containerScan = container.makeScan(ServerSessionMgr.getCurrentSession().toUserSession(), 1034L);
            containerScan.setRouteControl(new RouteControl(processScanRequestDTO.getRouteControlID()));
            pdContainerScan.create(containerScan);
            // Note updates and the moved-in count run once per call, for the first container that
            // actually changes. If every container is skipped, neither runs.
            if (!recordUpdated) {
                if (processScanRequestDTO.isMovedIn()) {
                    pdPackingNote.updatePackingNotesLinkedToContainerOfExistingCustomer(container.getID(), processScanRequestDTO.getRouteControlID());
                    pdRouteControlExtraInfo.addMoveInContainers(processScanRequestDTO.getRouteControlID(), processScanRequestDTO.getNumberOfContainersMoved());
                } else {
                    pdPackingNote.updatePackingNotesLinkedToContainerAndTruckLoadNotStarted(container.getID(), processScanRequestDTO.getRouteControlID());
                }
                recordUpdated = true;
            }
        }
    }

    /**
     * Accepts the container only if it belongs to the route control and has stay number 20, 61 or
     * 70. It then runs the note checks on a fresh scan response treated as a container scan, and
     * copies that code. Only on "OK" are the container's notes, rents, charges and note links for
     * this route cleared, and the container moved to stay 70 with no distribution point.
     */
    public TLAMergeContainersResponseDTO mergeContainers(TLAMergeContainersRequestDTO mergeContainersRequestDTO) throws ServerArchipelException {
        TLAMergeContainersResponseDTO response = new TLAMergeContainersResponseDTO();
        response.setErrorCode("OK");

        Container container = pdContainer.getContainerByIDCode(mergeContainersRequestDTO.getIdCode());
        if (container == null || !pdContainer.checkContainerBelongsRouteControl(container.getID(), mergeContainersRequestDTO.getRouteControlID())) {
            response.setErrorCode("ERR_TLA_SCAN_011");
        } else if (container.getStay().getStayNr() != 20 && container.getStay().getStayNr() != 61 && container.getStay().getStayNr() != 70) {
            response.setErrorCode("ERR_TLA_SCAN_002");
        } else {
            TLAScanIDResponseDTO tlaScanIDResponseDTO = new TLAScanIDResponseDTO();
            tlaScanIDResponseDTO.setContainer(true);
            tlaScanIDResponseDTO.setErrorCode("OK");
            checkPackingNoteThatHasThisContainer(container, mergeContainersRequestDTO.getRouteControlID(), tlaScanIDResponseDTO, true);
            response.setErrorCode(tlaScanIDResponseDTO.getErrorCode());
        }

        if (container != null && response.getErrorCode().equals("OK")) {
            changeTruckLoadingStatusToInProgress(mergeContainersRequestDTO.getRouteControlID());
            //reload container info
            pdContainer.loadInfo(container);
            // Note updates must run before the container is disconnected from the route's notes,
            // since they look up notes through this container.
            pdPackingNote.updatePackingNotesThatHaveOnlyThisContainerLeftToOutscan(container.getID(), mergeContainersRequestDTO.getRouteControlID());
            pdContainerRent.deleteContainerRentsForRouteControlAndContainer(mergeContainersRequestDTO.getRouteControlID(), container.getID());
            pdContainerCharge.deleteContainerChargesForRouteControlAndContainer(mergeContainersRequestDTO.getRouteControlID(), container.getID());

            pdPackingNoteContainer.disconnectContainerFromAllDNFromARouteControl(mergeContainersRequestDTO.getRouteControlID(), container.getID());
            long stayID = appServerCache.getStayID(2, 70, ServerSessionMgr.getCurrentSession().getLocale());
            container.setPrevStay(container.getStay());
            container.setStay(new Stay(stayID));
            container.setStayChangeDate(Timestamp.valueOf(LocalDateTime.now()));
            container.setDistributionPoint(null);
            pdContainer.store(container);

            long transactionTypeID = 1035L;

            // The scan is made after the store, so it reflects the stay change to 70 and uses
            // transaction type 1035.
            ContainerScan containerScan = container.makeScan(ServerSessionMgr.getCurrentSession().toUserSession(), transactionTypeID);
            container.setPrevStay(container.getStay());
            stayID = appServerCache.getStayID(2, 70, ServerSessionMgr.getCurrentSession().getLocale());
            container.setStay(new Stay((stayID)));
            pdContainerScan.create(containerScan);

            // Screen info is reloaded only after a successful merge. On error the response carries
            // only the code.
            response.setTruckLoadingInfoDTO(loadTruckLoadingScreenInfo(mergeContainersRequestDTO.getRouteControlID()));
        }
        return response;
    }

    /**
     * With no ID code, note number 0 is passed. A code matching a container gives the note number
     * found for that container on this route. Any other code is parsed as a note number, and a
     * non-numeric code throws NumberFormatException out of this method.
     */
    public TLAStopDetailsResponseDTO getStopDetails(TLAStopDetailsRequestDTO tlaDetailsRequestDTO) throws ServerArchipelException {
        TLAStopDetailsResponseDTO response = new TLAStopDetailsResponseDTO();
        TLAContainerDTO tlaContainerDTO;
        long noteNumber = 0;
        if (tlaDetailsRequestDTO.getIdCode() != null && !tlaDetailsRequestDTO.getIdCode().isEmpty()) {

            tlaContainerDTO = pdContainer.getContainerForTLA(tlaDetailsRequestDTO.getIdCode());
            noteNumber = tlaContainerDTO != null ? pdPackingNote.getPackingNoteNumberForMultipleCotainersForTLA(tlaContainerDTO.getContainerID(), tlaDetailsRequestDTO.getRouteControlID())
                    : Long.parseLong(tlaDetailsRequestDTO.getIdCode());
        }

        response.setContainerDetailList(pdPackingNote.getContainerDetailsForTLA(tlaDetailsRequestDTO.getRouteControlID(), tlaDetailsRequestDTO.getCustomerID(), noteNumber,
                hasKnt(tlaDetailsRequestDTO.getRestMobileDeviceInfoDTO().getPlantCode())));
        response.setErrorCode("OK");

        return response;
    }

    /**
     * The close result decides the response. Its error code replaces "OK" when set, and its
     * consignment note list is always returned.
     */
    public TLAFinishTruckLoadingResponseDTO finishTruckLoading(TLAFinishTruckLoadingRequestDTO finishTruckLoadingRequestDTO) throws ServerArchipelException {
        TruckLoadCloseResponseDTO truckLoadCloseResponse = truckLoadCloseProcesses.closeTruckLoadForTLA(finishTruckLoadingRequestDTO.getRouteControlID());
        TLAFinishTruckLoadingResponseDTO response = new TLAFinishTruckLoadingResponseDTO();
        List<Long> consignmentNotes = truckLoadCloseResponse.getConsNoteNumberList();
        response.setConsNoteNumberList(consignmentNotes);
        // With consignment notes, the business unit comes from the first note and printing is
        // requested. Without them, the business unit of the route's first packing note is used,
        // and the code stays unset if there is none.
        if (!consignmentNotes.isEmpty()) {
            response.setBuCode(pdConsignmentNote.getBuCodeForConsignmentNote(consignmentNotes.get(0)));
            response.setPrintConsignmentNotes(true);
        } else {
            BusinessUnit bu = pdPackingNote.getFirstBusinessUnitOfAPackingNoteFromRouteControl(finishTruckLoadingRequestDTO.getRouteControlID());
            if (bu != null) {
                response.setBuCode(bu.getCode());
            }
        }
        if (truckLoadCloseResponse.getErrorCode() != null) {
            response.setErrorCode(truckLoadCloseResponse.getErrorCode());
        } else {
            response.setErrorCode("OK");
        }
        return response;
    }

    /**
     * Groups rows by customer, then stop number, then transport article, and builds one row per
     * group with summed total and done. Name and container description come from the group's last
     * row. For example, two rows for customer 7, stop 3, article 11 with totals 2 and 3 and done 1
     * and 0 become one row with total 5 and done 1. groupingBy gives no order, and the caller
     * sorts afterwards.
     */
    private List<TLARouteStopOrderLineDTO> groupTransportArticlesByCustomerIDCustomerNameStopNumberTransportArticleID(List<TLARouteStopOrderLineDTO> list) {

        Map<Long, Map<Long, Map<Long, List<TLARouteStopOrderLineDTO>>>> values = list.stream()
                .collect(Collectors.groupingBy(TLARouteStopOrderLineDTO::getCustomerID, Collectors.groupingBy(TLARouteStopOrderLineDTO::getStopNumber,
                        Collectors.groupingBy(TLARouteStopOrderLineDTO::getTransportArticleID))));

        List<TLARouteStopOrderLineDTO> finalResult = new ArrayList<>();
        for (Map.Entry<Long, Map<Long, Map<Long, List<TLARouteStopOrderLineDTO>>>> customer : values.entrySet()) {

            for (Map.Entry<Long, Map<Long, List<TLARouteStopOrderLineDTO>>> stopNumber : customer.getValue().entrySet()) {

                for (Map.Entry<Long, List<TLARouteStopOrderLineDTO>> transportArticleID : stopNumber.getValue().entrySet()) {
                    TLARouteStopOrderLineDTO r = new TLARouteStopOrderLineDTO();
                    r.setCustomerID(customer.getKey());
                    r.setStopNumber(stopNumber.getKey());
                    r.setTransportArticleID(transportArticleID.getKey());
                    // The list fetched here is the group of the current innermost entry.
                    for (TLARouteStopOrderLineDTO value : values.get(customer.getKey()).get(stopNumber.getKey()).get(transportArticleID.getKey())) {
                        r.setName(value.getName());
                        r.setContainerDescription(value.getContainerDescription());
                        r.setTotal(r.getTotal() + value.getTotal());
                        r.setDone(r.getDone() + value.getDone());
                    }
                    finalResult.add(r);
                }
            }
        }
        return finalResult;
    }

    /**
     * Searches the list for a line with the same stop number and customer. If one is found, the
     * container texts are joined with ", " (for example "3 A" and "2 B" give "3 A, 2 B"), and
     * incomplete note loading is kept if either line has it. Only a newly added line runs the
     * packing-incomplete query.
     */
    private void addLoadOrderLineToList(List<TLALoadOrderLineDTO> loadOrderLineDTOs, TLALoadOrderLineDTO loadOrderLine, long routeControlID) throws ServerArchipelException {
        for (TLALoadOrderLineDTO tlaLoadOrderLineDTO : loadOrderLineDTOs) {
            if (tlaLoadOrderLineDTO.getStopNumber() == loadOrderLine.getStopNumber() && tlaLoadOrderLineDTO.getCustomerID() == loadOrderLine.getCustomerID()) {
                tlaLoadOrderLineDTO.setContainersList(String.join(", ", tlaLoadOrderLineDTO.getContainersList(), loadOrderLine.getContainersList()));
                if (loadOrderLine.isNoteLoadingIncomplete()) {
                    tlaLoadOrderLineDTO.setNoteLoadingIncomplete(loadOrderLine.isNoteLoadingIncomplete());
                }
                return;
            }
        }
        loadOrderLine.setPackingIncomplete(pdPackingNote.arePackingNotesNewOrInProgressForCustomerOnRouteControl(loadOrderLine.getStopNumber(),
                loadOrderLine.getCustomerID(), routeControlID));
        loadOrderLineDTOs.add(loadOrderLine);
    }

    /**
     * A code longer than 10 characters is rejected before any type check. Type 1 must match the
     * barcode stored for the route's truck. Type 2 stores the code for the route's truck unless
     * some truck already has it. Types 3 and 4 find or create a truck and link its code to the
     * route. Type 0 returns "OK" with no action.
     */
    public TLATruckIdentificationResponseDTO scanTruckIdentificationBarcode(TLATruckIdentificationRequestDTO tlaTruckIdentificationRequestDTO) throws ServerArchipelException {
        TLATruckIdentificationResponseDTO response = new TLATruckIdentificationResponseDTO();
        response.setErrorCode("OK");
        try {
            loadSystemSettings(tlaTruckIdentificationRequestDTO.getRestMobileDeviceInfoDTO().getPlantCode());
        } catch (WebServicesException e) {
            ExceptionHandlerServer.handle(e);
        }

        if (tlaTruckIdentificationRequestDTO.getIdCode().length() > 10) {
            response.setErrorCode("ERR_TLA_TRUCK_001");
        } else if (tlaTruckIdentificationRequestDTO.getIdentificationType() == SCAN_TRUCK_BARCODE) {
            if (!pdTruck.checkBarcodeForTruckOnRouteControl(tlaTruckIdentificationRequestDTO.getRouteControlID(), tlaTruckIdentificationRequestDTO.getIdCode())) {
                response.setErrorCode("ERR_TLA_TRUCK_003");
            }
        } else if (tlaTruckIdentificationRequestDTO.getIdentificationType() == SCAN_NEW_TRUCK_BARCODE) {
            if (pdTruck.getTruckByIdCode(tlaTruckIdentificationRequestDTO.getIdCode(), true) != null) {
                response.setErrorCode("ERR_TLA_TRUCK_002");
            } else {
                pdTruck.setBarcodeForTruckOnRouteControl(tlaTruckIdentificationRequestDTO.getRouteControlID(), tlaTruckIdentificationRequestDTO.getIdCode());
            }
        } else if (tlaTruckIdentificationRequestDTO.getIdentificationType() == NO_TRUCK_IDENTIFICATION_NO_TRUCK_LINKED) {
            // The truck is created when the lookup finds none, so type 3 always ends with a truck
            // linked to the route.
            Truck truck = pdTruck.getTruckByIdCode(tlaTruckIdentificationRequestDTO.getIdCode(), false);
            if (truck == null) {
                truck = createTruckFromScannedBarcode(tlaTruckIdentificationRequestDTO);
            }
            pdRouteControl.updateColumn("ROUTECONTROL", "TRUCKCODE", tlaTruckIdentificationRequestDTO.getRouteControlID(), truck.getCode());
            response.setTruckDescription(truck.getDescription());
        } else if (tlaTruckIdentificationRequestDTO.getIdentificationType() == SCAN_TRUCK_BARCODE_NO_TRUCK_LINKED) {
            Truck truck = pdTruck.getTruckByIdCode(tlaTruckIdentificationRequestDTO.getIdCode(), true);
            if (truck != null) {
                pdRouteControl.updateColumn("ROUTECONTROL", "TRUCKCODE", tlaTruckIdentificationRequestDTO.getRouteControlID(), truck.getCode());
            } else {
                truck = pdTruck.getTruckByIdCode(tlaTruckIdentificationRequestDTO.getIdCode(), false);
                if (truck != null) {
                    response.setErrorCode("ERR_TLA_TRUCK_004");
                } else {
                    truck = createTruckFromScannedBarcode(tlaTruckIdentificationRequestDTO);
                    pdRouteControl.updateColumn("ROUTECONTROL", "TRUCKCODE", tlaTruckIdentificationRequestDTO.getRouteControlID(), truck.getCode());
                }
            }
            // On ERR_TLA_TRUCK_004 the truck found by the second lookup still supplies the
            // description.
            response.setTruckDescription(truck.getDescription());
        }
        return response;
    }

    /**
     * Reloads the plant and falls back to an empty Plant if loading fails. The scanned code
     * becomes both the truck code and the description, and becomes the barcode only when
     * RECORDTRUCKBARCODE is on. The ID returned by create is set on the returned truck.
     */
    private Truck createTruckFromScannedBarcode(TLATruckIdentificationRequestDTO tlaTruckIdentificationRequestDTO) throws ServerArchipelException {
        try {
            getPlant(tlaTruckIdentificationRequestDTO.getRestMobileDeviceInfoDTO().getPlantCode());
        } catch (WebServicesException e) {
            plant = new Plant();
        }
        Truck truck = new Truck();
        truck.setCode(tlaTruckIdentificationRequestDTO.getIdCode());
        truck.setDescription(tlaTruckIdentificationRequestDTO.getIdCode());
        truck.setPlant(plant);
        if (ssRecordTruckBarCode) {
            truck.setTruckBarCode(tlaTruckIdentificationRequestDTO.getIdCode());
        }
        truck.setID(pdTruck.create(truck));
        return truck;
    }

    public TLAMarkReadyForTransferResponseDTO markReadyForTransfer(TLAMarkReadyForTransferRequestDTO tlaMarkReadyForTransferRequestDTO) throws ServerArchipelException {
        TLAMarkReadyForTransferResponseDTO response = new TLAMarkReadyForTransferResponseDTO();
        response.setErrorCode(processMarkReadyForTransfer(tlaMarkReadyForTransferRequestDTO));
        return response;
    }

    /**
     * Partially loaded notes give ERR_TLA_FINISH_LOADING_001. Notes or containers not yet loaded
     * give 002, or 003 when 001 was already set. The counts are always returned. For example, one
     * partial note and two unloaded containers give 003 with a container count of 2.
     */
    public TLAValidateFinishTruckLoadingResponseDTO validateFinishTruckLoading(TLAValidateFinishTruckLoadingRequestDTO request) throws ServerArchipelException {
        TLAValidateFinishTruckLoadingResponseDTO response = new TLAValidateFinishTruckLoadingResponseDTO();

        if (pdTruckLoad.getNumberOfPartiallyLoadedNotes(request.getRouteControlID()) > 0) {
            response.setErrorCode("ERR_TLA_FINISH_LOADING_001");
        }

        NumberOfNotesAndContainersDTO numberOfNotesAndContainers = pdTruckLoad.getNumberOfNotLoadedNotesOrContainers(request.getRouteControlID());
        response.setContainersNumber(numberOfNotesAndContainers.getNoContainers());
        response.setNotesNumber(numberOfNotesAndContainers.getNoPackingNotes());

        if (numberOfNotesAndContainers.getNoContainers() > 0 || numberOfNotesAndContainers.getNoPackingNotes() > 0) {
            if (response.getErrorCode() != null) {
                response.setErrorCode("ERR_TLA_FINISH_LOADING_003");
            } else {
                response.setErrorCode("ERR_TLA_FINISH_LOADING_002");
            }
        }
        if (response.getErrorCode() == null) {
            response.setErrorCode("OK");
        }

        return response;
    }

    /**
     * Settings are read globally. Accountability info needs the garment module and both settings.
     * Route checks come first. A PocketPC status of 1 is marked for retransfer with no further
     * steps. Any status other than 0, 1 or 3 fails with 002. Statuses 0 and 3 pass the settlement
     * checks, then optional stop deletion and accountability, then are marked for transfer.
     */
    private String processMarkReadyForTransfer(TLAMarkReadyForTransferRequestDTO tlaMarkReadyForTransferRequestDTO) throws ServerArchipelException {
        boolean hasROUTEASSISTANTGARMENT = systemSettingsAndModulesMgr.hasModule(ABSModules.ROUTEASSISTANTGARMENT);
        boolean ssPDAGARMENTORDER = systemSettingsAndModulesMgr.getBooleanSettingValue("PDAGARMENTORDER");
        boolean ssRASHOWACCOUNTABILITY = systemSettingsAndModulesMgr.getBooleanSettingValue("RASHOWACCOUNTABILITY");
        final boolean showAccountabilityInfo = hasROUTEASSISTANTGARMENT && ssPDAGARMENTORDER && ssRASHOWACCOUNTABILITY;

        boolean packingNoteObligated = systemSettingsAndModulesMgr.getBooleanSettingValue("PACKINGNOTEOBLIGATED");

        boolean settlementActive = systemSettingsAndModulesMgr.getBooleanSettingValue("SETTLEMENTACTIVE");
        BillingMgr billingMgr = getBean(BillingMgr.class);
        RouteControl routeControl = pdRouteControl.getRouteControlInfoForMarkReadyForTransfer(tlaMarkReadyForTransferRequestDTO.getRouteControlID());

        String errorCode = getErrorCodeForMarkReady(packingNoteObligated, routeControl);
        if (!errorCode.isEmpty()) {
            return errorCode;
        }

        List<RouteControl> routes = Arrays.asList(routeControl);
        if (routeControl.getPocketPCStatus() != 0 && routeControl.getPocketPCStatus() != 3) {
            if (routeControl.getPocketPCStatus() == 1) {
                billingMgr.updateRoutesReadyForMarkedTransfer(routes, OPTION_MARK_READY_FOR_RETRANSFER, packingNoteObligated);
            } else {
                return "ERR_TLA_MARK_READY_002";
            }
        } else {
            if (settlementActive) {

                // A non-spare route needs invoice generation status 3, and a spare route needs an
                // existing invoice for its route control.
                boolean hasInvoices = (!routeControl.getRoute().isSpareRoute() && routeControl.getInvoicesGenStatus() == 3)
                        || (routeControl.getRoute().isSpareRoute() && existsInvoiceForRouteControl(billingMgr, routeControl.getID()));

                if (!hasInvoices) {
                    return "ERR_TLA_MARK_READY_003";
                }

                // With settlement active, the route's settlement status must be 1 before any stop
                // is deleted or the route is marked.
                if (routeControl.getSettlementstatus() != 1) {
                    return "ERR_TLA_MARK_READY_004";
                }
            }

            if (tlaMarkReadyForTransferRequestDTO.isDeleteNotVisitedStops()) {
                processDeleteNotVisitedStops(billingMgr, routeControl);
            }

            if (showAccountabilityInfo) {
                processWearerAccountabilityInfo(routes);
            }

            billingMgr.updateRoutesReadyForMarkedTransfer(routes, OPTION_MARK_READY_FOR_TRANSFER, packingNoteObligated);
        }

        return "OK";
    }

    /**
     * Checks run in order and return the first failure: no driver, no mobile device on the driver,
     * packing status below 2 when packing notes are obligated and the route has more than pick
     * stops, and unfinished virtual routes under combined route logistics. The empty string means
     * all checks passed.
     */
    private String getErrorCodeForMarkReady(boolean packingNoteObligated, RouteControl routeControl) throws ServerArchipelException {
        boolean hasCombinedRouteLogistics = systemSettingsAndModulesMgr.hasModule(ABSModules.COMBINEDROUTELOGISTICS);
        if (routeControl.getDriver() == null) {
            return "ERR_TLA_MARK_READY_006";
        } else if (routeControl.getDriver().getMobileDevice() == null) {
            return "ERR_TLA_MARK_READY_005";
        } else if (!routeControl.hasOnlyPickStops() && packingNoteObligated && routeControl.getPackingstatus() < 2) {
            return "ERR_TLA_MARK_READY_001";
        } else if (hasCombinedRouteLogistics && !pdRouteControlExtraInfo.getNotFinishedVirtualRoutes(List.of(routeControl.getID())).isEmpty()) {
            return "ERR_TLA_MARK_READY_007";
        }
        return "";
    }

    /**
     * Collects the stops that billingMgr returns for this one route control with an empty criteria
     * object, and passes them to deleteNotVisitedStops only when the list is not empty.
     */
    private void processDeleteNotVisitedStops(BillingMgr billingMgr, RouteControl routeControl) throws ServerArchipelException {
        SelectionCriteria sc = new SelectionCriteria();
        List<StopVO> notVisitedStops;
        notVisitedStops = billingMgr.getStopsForRCList(sc, Arrays.asList(routeControl.getID()));
        if (!notVisitedStops.isEmpty()) {
            deleteNotVisitedStops(notVisitedStops);
        }

    }

    /**
     * Accountability in-quantities cover the period from the route's previous driving date, or
     * from seven days before this driving date when there is none, up to this driving date.
     * Out-quantities are then filled for the same route control.
     */
    private void processWearerAccountabilityInfo(List<RouteControl> routes) throws ServerArchipelException {
        for (RouteControl rc : routes) {

            Date previousDrivingDate = pdRoute.getPreviousDrivingDateOfCurrentRouteID(rc.getID());
            if (previousDrivingDate == null) {
                previousDrivingDate = ABSDateUtils.getDatePlusDays(rc.getDrivingDate(), -7);
            }
            pdWearerAccountabilityHist.fillWearerAccountabilityQtyInForRouteControlID(rc.getID(), previousDrivingDate, rc.getDrivingDate());
            pdWearerAccountabilityHist.fillWearerAccountabilityQtyOutForRouteControlID(rc.getID());
        }
    }

    /**
     * For each stop, the packing notes, cancelled work orders and soil ticket, proof of visit
     * history and contact records are unlinked first. When the global DELETENOTVISITEDSTOPS value
     * is 4, the stop's status is set to 1 and the stop is kept. Any other value removes the stop.
     */
    private void deleteNotVisitedStops(List<StopVO> notVisitedStops) throws ServerArchipelException {
        Iterator<StopVO> it = notVisitedStops.iterator();
        int deleteNotVisitedStopsValue = systemSettingsAndModulesMgr.getIntSettingValue("DELETENOTVISITEDSTOPS");
        while (it.hasNext()) {
            StopVO stopVO = it.next();
            pdPackingNote.unlinkPNFromStop(stopVO.getID());
            pdWorkOrder.unlinkCancelledWOFromStop(stopVO.getID());
            pdStop.unlinkFromStop(stopVO.getID(), "SOILTICKET");
            pdStop.unlinkFromStop(stopVO.getID(), "PROOFOFVISITHISTORY");
            pdStop.unlinkFromStop(stopVO.getID(), "CONTACT");

            if (deleteNotVisitedStopsValue == 4) {
                pdStop.updateColumn("STOP", "STATUS", stopVO.getID(), 1);
            } else {
                pdStop.remove(stopVO.getID());
            }
        }
    }

    /**
     * Any exception while building the criteria or querying is passed to ExceptionHandler.handle,
     * and false is returned, so the spare route then fails the invoice check.
     */
    protected boolean existsInvoiceForRouteControl(BillingMgr billingMgr, long rcID) {
        boolean hasInv = false;
        try {
            SelectionCriteria sc = new SelectionCriteria();
            sc.addCondition("routeControl", 1, rcID, 9);
            hasInv = billingMgr.existsInvoice(sc);
        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
        }
        return hasInv;
    }

    /**
     * Reverses a processed scan. A container is returned to stay 70 with a new scan, and the notes
     * scanned with it on this route are reset. A note is reset by the ID found for its number, and
     * its linked container, if any, is returned the same way.
     */
    public TLAUnprocessIDCodeForTruckLoadingResponseDTO unprocessIDCodeForTruckLoading(TLAUnprocessIDCodeForTruckLoadingRequestDTO request) throws ServerArchipelException {
        TLAUnprocessIDCodeForTruckLoadingResponseDTO response = new TLAUnprocessIDCodeForTruckLoadingResponseDTO();
        response.setErrorCode("OK");

        if (request.isContainer()) {
            updateContainerAndContainerScan(request.getIdCode());
            List<Long> packingNoteList = pdPackingNote.getAllScanedPackingNotesByContainerAndRouteControl(request.getIdCode(), request.getRouteControlID());
            if (!packingNoteList.isEmpty()) {
                pdPackingNote.updateAllPackingNotesForUnprocess(packingNoteList);
            }
        } else {
            long packingNoteId = getIDByCode("PACKINGNOTE", "NOTENUMBER", "PACKINGNOTE_ID", request.getIdCode());
            List<Long> packingNoteList = new ArrayList<>();
            packingNoteList.add(packingNoteId);
            pdPackingNote.updateAllPackingNotesForUnprocess(packingNoteList);

            String containerID = pdContainer.getContainerLinkedToPackingNote(request.getIdCode());
            if (containerID != null) {
                updateContainerAndContainerScan(containerID);
            }

        }

        return response;
    }

    /**
     * The scan is made before the stay update. Its stays are then set explicitly: the previous
     * stay is stay number 61 and the current one is number 70, both resolved in stay group 2 for
     * the session locale, with transaction type 1036 and the current time.
     */
    private void updateContainerAndContainerScan(String containerID) throws ServerArchipelException {
        Container container = pdContainer.getContainerByIDCode(containerID);
        ContainerScan containerScan = container.makeScan(ServerSessionMgr.getCurrentSession().toUserSession(), 1036L);

        pdContainer.updateContainerStay(container.getID(), 70, Timestamp.valueOf(LocalDateTime.now()));

        long stayExpeditionZone = appServerCache.getStayID(2, 70, ServerSessionMgr.getCurrentSession().getLocale());
        long stayLoadedInTruck = appServerCache.getStayID(2, 61, ServerSessionMgr.getCurrentSession().getLocale());
        containerScan.setStay(new Stay(stayExpeditionZone));
        containerScan.setPrevStay(new Stay(stayLoadedInTruck));
        containerScan.setScanTimestamp(Timestamp.valueOf(LocalDateTime.now()));
        pdContainerScan.create(containerScan);
    }
}
