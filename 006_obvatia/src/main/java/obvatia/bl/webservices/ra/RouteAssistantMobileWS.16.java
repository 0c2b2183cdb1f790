package obvatia.bl.webservices.ra;
import obvatia.bl.Main;
import obvatia.bl.Version;
import obvatia.bl.applicationaccess.Contact;
import obvatia.bl.applicationaccess.ContactFollowUpNote;
import obvatia.bl.billing.RouteTransaction;
import obvatia.bl.billing.Stop;
import obvatia.bl.billing.StopGPSData;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DeliveryPointImage;
import obvatia.bl.delivery.Container;
import obvatia.bl.garment.MobileDevice;
import obvatia.bl.plant.Employee;
import obvatia.dal.applicationaccess.PDRouteAssistantSyncRequest;
import obvatia.dal.billing.PDRouteControlContainer;
import obvatia.dal.billing.PDRouteControlExtraInfo;
import obvatia.dal.delivery.PDMatCarryUnit;
import obvatia.dal.delivery.PDMatCarryUnitContents;
import obvatia.dto.DTOFirebaseToken;
import obvatia.dto.ra.ContactDataSyncRequest;
import obvatia.dto.ra.ContactDataSyncResponse;
import obvatia.dto.ra.DeliveryPointImageDTO;
import obvatia.dto.ra.DeliveryPointImagesSynchronizeRequest;
import obvatia.dto.ra.DeliveryPointImagesSynchronizeResponse;
import obvatia.dto.ra.LoadMCUAsExtraUnitResponse;
import obvatia.dto.ra.LoadMatCarryUnitAsExtraUnitRequest;
import obvatia.dto.ra.MatCarryUnitDTO;
import obvatia.dto.ra.RouteDownloadedDTO;
import obvatia.dto.ra.TransactionDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.WebServicesException;
import obvatia.proxy.MobileAppCode;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSGPSUtils;
import obvatia.util.ABSNumberUtils;
import obvatia.util.ABSStringUtils;
import obvatia.util.InternalImage;

import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives each bean lookup its own instance, so per-request fields such as the
 * transaction list below are not shared between calls.
 */
@Service
@Scope("prototype")
public class RouteAssistantMobileWS extends RouteAssistantMobileBasicWS {
    
    private PDMatCarryUnit pdMatCarryUnit;
    private PDMatCarryUnitContents pdMatCarryUnitContents;
    private PDRouteControlContainer pdRouteControlContainer;
    private PDRouteControlExtraInfo pdRouteControlExtraInfo;
    private PDRouteAssistantSyncRequest pdRouteAssistantSyncRequest;
    
    private List<TransactionDTO> invLineLossAdjustDecreasedGarmentTransList = new ArrayList<TransactionDTO>();

    public DeliveryPointImagesSynchronizeResponse synchronizeDeliveryPointImages(DeliveryPointImagesSynchronizeRequest deliveryPointImagesSynchronizeRequest)
            throws ServerArchipelException {
        DeliveryPointImagesSynchronizeResponse response = new DeliveryPointImagesSynchronizeResponse();
        List<DeliveryPointImageDTO> deliveryPointImages = new ArrayList<DeliveryPointImageDTO>();
        // The same list of image IDs already on the device is passed for each route control. An
        // empty route control list still answers "OK" with no images.
        for (long routeControlID : deliveryPointImagesSynchronizeRequest.getRouteControlIDs()) {
            deliveryPointImages.addAll(pdDeliveryPointImage.getDeliveryPointImagesForSync(deliveryPointImagesSynchronizeRequest.getCurrentDeliveryPointImageIDs(), routeControlID));
        }
        response.setDeliveryPointImages(deliveryPointImages);
        response.setErrorCode("OK");
        return response;
    }

    /**
     * The transaction carries the delivery point ID, image name, description and image bytes. The
     * new image ID is written back into its second number value. Any failure, including missing
     * image bytes, is only logged, and that value then stays unchanged.
     */
    public void processAddDeliveryPointImageTransaction(RouteTransaction routeTransaction) throws ServerArchipelException {
        try {
            DeliveryPointImage deliveryPointImage = new DeliveryPointImage();
            deliveryPointImage.setDeliveryPoint(new DeliveryPoint(routeTransaction.getNumberValue1()));
            deliveryPointImage.setImageName(routeTransaction.getStringValue1());
            deliveryPointImage.setDescription(routeTransaction.getStringValue2());
            deliveryPointImage.setImage(new InternalImage());
            deliveryPointImage.getImage().setInternalImageData(routeTransaction.getImage1());
            deliveryPointImage.getImage().setInternalImageSize(routeTransaction.getImage1().length);
            deliveryPointImage.setEmployee(new Employee(emp.getID()));
            deliveryPointImage.setActive(true);
            long deliveryPointImageID = pdDeliveryPointImage.create(deliveryPointImage);
            routeTransaction.setNumberValue2(deliveryPointImageID);
        } catch (Exception e) {
            writeError("Error adding delivery image for delivery point id " + routeTransaction.getNumberValue1(), e);
        }
    }

    /**
     * The image is matched by name together with the delivery point ID. Failures are logged and
     * not rethrown.
     */
    public void processDeleteDeliveryPointImageTransaction(RouteTransaction routeTransaction) throws ServerArchipelException {
        try {
            pdDeliveryPointImage.deleteDeliveryPointImageByNameAndDeliveryPointID(routeTransaction.getStringValue1(), routeTransaction.getNumberValue1());
        } catch (Exception e) {
            writeError("Error deleting delivery image for delivery point id " + routeTransaction.getNumberValue1(), e);
        }
    }

    private void storeStopGPSData(Stop stop, int eventType, RouteTransaction routeTrans) throws ServerArchipelException {
        // Short-circuit order matters: the delivery point's GPS fields are only loaded by the
        // check on the right, and the distance calculation further down reads them. When the
        // capture mode is not 2, nothing is loaded.
        if (getCaptureGPS() != 2 || !this.isGPSLocationStoredForDeliveryPoint(stop)) {
            // GPS data is stored only in capture mode 2 and when the delivery point has a location
            return;
        }
        if (routeTrans.getStringValue1() == null || routeTrans.getStringValue2() == null) {
            writeWarning("Could not store GPS Data for event type " + getGPSEventTypeName(eventType) + " for Stop " + stop.getStopNumber() + " Customer " + stop.getCustomer().getNumber() + ". GPS coordinates not captured.");
            return;
        }
        // Coordinates arrive as strings. A value that does not parse as a number ends up in the
        // warning below, and no GPS record is stored.
        try {
            StopGPSData stopGPSData = new StopGPSData();
            stopGPSData.setStop(new Stop(stop.getID()));
            stopGPSData.setEventType(eventType);
            stopGPSData.setEmployee(new Employee(emp.getID()));
            stopGPSData.setMobileDevice(mobileDevice);
            // The allowed distance setting is rounded to two decimals, so 25.456 is stored as
            // 25.46.
            stopGPSData.setAllowedDistance(ABSNumberUtils.round(systemSettingsAndModulesMgr.getFloatSettingValue("RAGPSALLOWEDDISTANCE").floatValue(), 2));
            // The delivery point's stored location comes first and the captured position second.
            // The unit comes from the LENGTHUNIT setting.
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
     * An unknown event type gives an empty name, which only affects log text.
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
     * Besides answering, this loads the GPS fields into the stop's delivery point object. A null
     * stop or delivery point gives false. Both latitude and longitude must be non-null and
     * non-empty.
     */
    private boolean isGPSLocationStoredForDeliveryPoint(Stop stop) throws ServerArchipelException {
        if (stop != null && stop.getDeliveryPoint() != null) {
            pdDeliveryPoint.loadGPSInfo(stop.getDeliveryPoint());
            return stop.getDeliveryPoint().getGpsLatitude() != null && !"".equals(stop.getDeliveryPoint().getGpsLatitude()) && stop.getDeliveryPoint().getGpsLongitude() != null && !"".equals(stop.getDeliveryPoint().getGpsLongitude());
        } else {
            return false;
        }
    }

    public LoadMCUAsExtraUnitResponse loadMatCarryUnitAsExtraUnit(LoadMatCarryUnitAsExtraUnitRequest loadMatCarryUnitAsExtraUnitRequest) throws Exception {
        // The checks run in a fixed order, and the first failing one decides the error code: 001
        // unknown ID code, 004 inactive before today, 002 no mat carry unit for the container, 003
        // already on a different route control.
        LoadMCUAsExtraUnitResponse response = new LoadMCUAsExtraUnitResponse();
        Container container = pdContainer.getContainerInfoForMatCarryUnitByIDCode(loadMatCarryUnitAsExtraUnitRequest.getIdCode());
        if (container == null) {
            throw new WebServicesException("ERR_MAT_CARRY_UNIT_001");
        }

        // A negative result means the container's inactive date lies before today's date. An
        // inactive date of today still passes.
        if (ABSDateUtils.compareSQLDates(container.getDateInactive(), Date.valueOf(LocalDate.now())) < 0) {
            throw new WebServicesException("ERR_MAT_CARRY_UNIT_004");
        }

        if (!pdMatCarryUnit.existsMatCarryUnitForContainerID(container.getID())) {
            throw new WebServicesException("ERR_MAT_CARRY_UNIT_002");
        }
        if (pdRouteControlContainer.existsRouteControlContainerForOtherRouteControl(container.getID(), loadMatCarryUnitAsExtraUnitRequest.getRouteControlID())) {
            throw new WebServicesException("ERR_MAT_CARRY_UNIT_003");
        }
        MatCarryUnitDTO matCarryUnitDTO = new MatCarryUnitDTO();
        matCarryUnitDTO.setContainerID(container.getID());
        matCarryUnitDTO.setContainerTypeID(container.getContainerType().getID());
        matCarryUnitDTO.setIdCode(container.getPrimaryID());
        matCarryUnitDTO.setSecondaryIdCode(container.getSecondaryID());
        matCarryUnitDTO.setStatus(2);
        matCarryUnitDTO.setRouteID(loadMatCarryUnitAsExtraUnitRequest.getRouteControlID());
        matCarryUnitDTO.setMatCarryUnitContentList(pdMatCarryUnitContents.getMatCarryUnitContentForContainer(container.getID()));
        // Usage depends only on whether the container currently has contents: 2 when the list is
        // empty, 1 otherwise.
        matCarryUnitDTO.setUsage(matCarryUnitDTO.getMatCarryUnitContentList().isEmpty() ? 2 : 1);

        response.setMatCarryUnitDTO(matCarryUnitDTO);
        response.setErrorCode("OK");
        return response;
    }
    
    public ContactDataSyncResponse synchronizeContactData(ContactDataSyncRequest contactDataRequest, String operationName, String appVersion) throws Exception {
        
        List<TransactionDTO> transList = null;
        
        // The app version is recorded before validation, so it is already set for any logging done
        // during validation.
        versionPDA = appVersion;
        transList = getTransactionListToBeProcessed(contactDataRequest.getTransactionsList());
        // Validation runs before the version check. An incompatible app therefore gets "998" only
        // after the request itself is accepted.
        validateRequest(contactDataRequest.getPlantCode(), contactDataRequest.getMobileDeviceCode(), contactDataRequest.getMobileUser(), operationName);
                        
        // check if version is compatible
        if (!Version.isAndroidAppVersionCompatible(MobileAppCode.RA, appVersion)) {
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
        // A new prototype instance is fetched on every sync and must get plant, log, app version
        // and device before any use. getContactRouteTransactions below calls it, so this setup has
        // to stay ahead of that call.
        raMobileContactSyncService = Main.getBean(RAMobileContactSyncService.class);
        raMobileContactSyncService.initLogFilePlantAndSettings(this.getPlant(), this.getRaLog());
        raMobileContactSyncService.versionPDA = this.versionPDA;
        raMobileContactSyncService.setMobileDevice(mobileDevice);
        
        // The response starts with the server-side new contacts and notes, and transaction results
        // are appended to the same lists. The lists returned by the persistence calls must
        // therefore accept additions.
        ContactDataSyncResponse response = this.getNewContactsAndFollowUpNotes(contactDataRequest, mobileDevice); 
        
        if (transList != null && !transList.isEmpty()) {
            // process the contact update transactions
            List<RouteTransaction> allContactTransactions = this.getContactRouteTransactions(transList);

            for (RouteTransaction transaction : allContactTransactions) {

                Contact contact = raMobileContactSyncService.processUpdateContactTransactionOnSync(transaction);
                if (contact != null) {
                    // An empty second string with an unchanged default follow-up date returns the
                    // whole contact. Otherwise only the follow-up notes whose creation timestamp
                    // equals this transaction's device timestamp are returned, which are the notes
                    // this transaction produced.
                    if (transaction.getStringValue2().isEmpty() && !contact.isDefaultFollowUpDateChanged()) {
                        contactsFromTransactions.add(contact);
                    } else {
                        contactFollowUpNotesFromTransactions.addAll(contact.getFollowUpNotesList().stream().filter(fn -> fn.getCreationTimestamp().equals(Timestamp.valueOf(transaction.getPdaCreationTimestamp()))).collect(Collectors.toList()));
                    }
                }
            }

            // Update and compose Response Message
            response.getContactFollowUpNotes().addAll(contactFollowUpNotesFromTransactions.stream().map(fn -> raMobileContactSyncService.createContactFollowUpNoteDTO(fn, mobileDevice.getRaDoubleVersion())).collect(Collectors.toList()));
            response.getContacts().addAll(contactsFromTransactions.stream().map(contact -> raMobileContactSyncService.createContactDTO(contact, mobileDevice.getRaDoubleVersion())).collect(Collectors.toList()));
        }
        
        // Sync records are written for everything in the response, including server-side items,
        // even when no transactions were sent.
        pdContactRASync.addNewContactsRASync(response.getContacts(), contactDataRequest.getRouteControlID(), mobileDevice.getID());  
        pdContactFollowUpNoteRASync.addNewContactFollowUpNotesRASync(response.getContactFollowUpNotes(), contactDataRequest.getRouteControlID(), mobileDevice.getID()); 

        if (hasModuleFirebase()) {
            // Update Synchronization Info
            pdRouteAssistantSyncRequest.updateSentTimeStampForRouteControl(contactDataRequest.getRouteControlID());
            pdRouteAssistantSyncRequest.updateSyncTimestamp(contactDataRequest.getRouteControlID());
        }
        
        response.setErrorCode("OK");
        
        // logging completed text
        writeMessage("Synchronization finished");

        
        return response;
    }
    
    public List<DTOFirebaseToken> getTokensFromRouteControls() throws ServerArchipelException {
        return pdRouteAssistantSyncRequest.getTokensFromRouteControls();
    }
    
    /**
     * Returns "999" on any failure and "OK" otherwise. That includes the case where the Firebase
     * module is off and nothing is updated.
     */
    public String sendFirebaseTokenFromRA(String appVersion, String operationName, String mobileUser, String plantCode, String mobileDeviceCode, List<RouteDownloadedDTO> routesList, String token) throws ServerArchipelException {
        
        Timestamp today = null;
        
        try {
            validateRequest(plantCode, mobileDeviceCode, mobileUser, operationName);
            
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
                // Routes are updated one at a time. A failure partway leaves the earlier routes
                // holding the token while the call still returns "999".
                while (it.hasNext()) {
                    RouteDownloadedDTO routeDown = it.next();
                    pdRouteControlExtraInfo.updateRouteControlWithToken(routeDown.getRouteID(), token);
                    // The separator is left out after the last entry, so route IDs 5 and 7 log as
                    // "5, 7".
                    ABSStringUtils.concatenateStringsToStringBuilder(sbRouteControls, new String[]{String.valueOf(routeDown.getRouteID()), index == routesList.size() ? "" : ", "});
                    index++;
                }

                writeMessage("RouteControls with ID's: " + sbRouteControls.toString() + " successfully updated with Token");
            }
        } catch (WebServicesException ex) {
            writeError("Error sendFirebaseTokenFromRA " + ex.getErrorCode() + ex.getMessage(), ex);
            return "999";

        } catch (Exception ex) {
            writeError("Error sendFirebaseTokenFromRA " + ex.getMessage(), ex);
            return "999";
        } finally {
            // The end line is always logged and the log closed, on success and on both error
            // paths. Nothing in this instance should write to the log after this call.
            today = Timestamp.valueOf(LocalDateTime.now());
            writeMessage("END sendFirebaseTokenFromRA " + sdftLogUS.format(today));
            if (raLog != null) {
                raLog.close();
            }
        }
        
        return "OK";
    }
    
    public void updateSentTimeStamp(long routeAssistantSyncID) throws ServerArchipelException {
        pdRouteAssistantSyncRequest.updateSentTimeStamp(routeAssistantSyncID);
    }
    
    public ContactDataSyncResponse getNewContactsAndFollowUpNotes(ContactDataSyncRequest contactDataRequest, MobileDevice mobileDevice) throws ServerArchipelException {

        ContactDataSyncResponse response = new ContactDataSyncResponse();
        List<Long> customerIDList = pdCustomer.getCustomerIDsForContactSync(contactDataRequest.getRouteControlID(), mobileDevice.getID(), mobileDevice.isLoadOffCycleCustomers());
        response.setContacts(pdContact.getNewContacts(customerIDList, mobileDevice.getRaDoubleVersion(), mobileDevice.getSystemUserID()));
        response.setContactFollowUpNotes(pdContactFollowUpNote.getNewContactFollowUpNotes(customerIDList, contactDataRequest.getRouteControlID(), mobileDevice.getID(), mobileDevice.getRaDoubleVersion()));
        return response;
    }
    
    /**
     * Input order is kept. Transactions that the sync service cannot convert come back null and
     * are dropped.
     */
    List<RouteTransaction> getContactRouteTransactions(List<TransactionDTO> transList) {
        List<TransactionDTO> allContactTransactionsDTOs = new ArrayList<>();
        TransactionDTO transDTO = null;
        ListIterator<TransactionDTO> transItr = transList.listIterator();
        while (transItr.hasNext()) {
            transDTO = transItr.next();
            // 205: contact data update transaction
            if (transDTO.getType().intValue() == 205) {
                allContactTransactionsDTOs.add(transDTO);
            }
        }
        List<RouteTransaction> allContactTransactions = new ArrayList<>();

        for (TransactionDTO trans : allContactTransactionsDTOs) {
            RouteTransaction newRouteTransaction = raMobileContactSyncService.createDefaultTransaction(trans);
            if (newRouteTransaction != null) {
                allContactTransactions.add(newRouteTransaction);
            }
        }

        return allContactTransactions;
    }

    /**
     * Membership relies on TransactionDTO equality, because contains compares with equals.
     */
    private boolean hasInvLineLossAdjust(TransactionDTO garmentTrans) {
        return this.invLineLossAdjustDecreasedGarmentTransList.contains(garmentTrans);
    }

    private boolean isReplaceWearerIventory(RouteTransaction routeTransaction) {
        return routeTransaction.getRouteTransactionType().getID() == 312L
                || routeTransaction.getRouteTransactionType().getID() == 313L;
    }
}
