package obvatia.bl.webservices.ra;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.Version;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.Employee;
import obvatia.dal.customer.PDSeason;
import obvatia.dal.delivery.PDMatCarryUnit;
import obvatia.dto.ra.ContactDTO;
import obvatia.dto.ra.ContactFollowUpNoteDTO;
import obvatia.dto.ra.CustomerDTO;
import obvatia.dto.ra.CustomerProductDTO;
import obvatia.dto.ra.DistributionPointDTO;
import obvatia.dto.ra.MobileDeviceDataDTO;
import obvatia.dto.ra.ProductDTO;
import obvatia.dto.ra.ReliefDriverDTO;
import obvatia.dto.ra.RouteDTO;
import obvatia.dto.ra.UniqueIdConfigurationDTO;
import obvatia.exceptions.ResourceBusyException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.WebServicesException;
import obvatia.proxy.MobileAppCode;
import obvatia.server.ServerVersionCheckMgr;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSMobileUtils;

import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class RouteAssistantMobileWS extends RouteAssistantMobileBasicWS {

    private PDMatCarryUnit pdMatCarryUnit;

    private ServerVersionCheckMgr serverVersionCheckMgr;

    private PDSeason  pdSeason;

    private List<RouteDTO> rentLinesForGarmentRoutes;

    private List<RouteControl> routeControlList;

    private List<Stop> allStopsForAllRoutes = new ArrayList<>();

    /**
     * Starts at the largest date, the neutral start for a minimum. Every read in downloadAllData
     * comes after exportAllRoutesData.
     */
    protected Date minRouteDate = ABSDateUtils.getABSMaxDate();

    private long currentRouteControl_Id;

    public MobileDeviceDataDTO downloadAllData(String appVersion, String operationName, String mobileUser, String plantCode, String mobileDeviceCode, List<Long> routeControlIDsParam) throws ServerArchipelException {
        MobileDeviceDataDTO mobileDeviceDataResponse = new MobileDeviceDataDTO();
        // Stays -1 until getRAVersion runs. Later version checks call getRAVersion() again instead
        // of using this value.
        double raVersion = -1;
        List<Long> customerIDList = null;
        List<ContactFollowUpNoteDTO> followUpNotesDTO = null;
        List<Long> customerIDsWithoutMaxWearersReached = null;
        try {
            // mobileDeviceCode is set before validateRequest. versionPDA is set before
            // updateMobileDevice and getRAVersion read it, so these assignments must keep their
            // place.
            this.mobileDeviceCode = mobileDeviceCode;
            validateRequest(plantCode, mobileDeviceCode, mobileUser, operationName);
            this.versionPDA = appVersion;
            raVersion = getRAVersion();
            try {
                updateMobileDevice(versionPDA);
            } catch (ResourceBusyException e) {
                mobileDeviceDataResponse.setErrorCode("ERR_MOBILE_DEVICE_RECORD_LOCKED");
                return mobileDeviceDataResponse;
            }
            // The check runs after updateMobileDevice, so the device record has already been
            // updated with the reported version when an incompatible app is rejected with code
            // 998.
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
            mobileDeviceDataResponse.setSystemUserID(HelperService.getIDByCode("SYSTEMUSER", "USERNAME", "SYSTEMUSER_ID", mobileUser));
            //configuration info for mobile user
            this.writeMessage("");
            this.writeMessage("START downloadAllRouteData for user " + mobileUser + " from plant " + plantCode + " mobile device " + mobileDeviceCode);
            this.writeMessage("RA version: " + versionPDA);
            this.writeMessage("Start loading configs", 2);

            RAMobileExportConfiguration raConfig = Main.getBean(RAMobileExportConfiguration.class);
            raConfig.initLogFilePlantAndSettings(getPlant(), getRaLog());
            mobileDeviceDataResponse.setConfigurationList(raConfig.exportConfigurationInfoForMobileUser(raVersion, mobileDevice.getID()));
            // Pack type 3 is always sent. The list is extended in place for mat transport, so it
            // must be modifiable.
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
                getRaLog().setLoggingRouteControlId(true);
                routeControlDTOList = this.exportAllRoutesData(mobileDeviceDataResponse);
                mobileDeviceDataResponse.setRouteList(routeControlDTOList);
                for (RouteDTO r : routeControlDTOList) {
                    // This fills the caller's list, so it must be non-null and modifiable. IDs
                    // added here stay in the caller's list even if a later step fails.
                    routeControlIDsParam.add(r.getOriginalRouteID());
                }
            } catch (WebServicesException wex) {
                mobileDeviceDataResponse.setErrorCode(wex.getErrorCode());
                return mobileDeviceDataResponse;
            }
            this.writeMessage("End loading routes", 2);

            // Clients at version 800 or later get customers from the off-cycle export, with
            // duplicate IDs removed. Older clients get the customers of routeControlList.
            if (getRAVersion() >= 800.0) {
                this.writeMessage("Start loading customers ", 2);
                // Each helper bean is a new prototype instance. It must get the plant, the log and
                // the client version before its first export, so its output goes to this
                // download's log.
                RAMobileOffCycle raMobileOffCycle = Main.getBean(RAMobileOffCycle.class);
                raMobileOffCycle.initLogFilePlantAndSettings(getPlant(), getRaLog());
                raMobileOffCycle.versionPDA = this.versionPDA;
                List<CustomerDTO> customerList = raMobileOffCycle.exportAllCustomers(routeControlDTOList, mobileDevice, minRouteDate);
                mobileDeviceDataResponse.setCustomersList(customerList);
                // customerIDList stays null when no customer is found, and every later lookup
                // below receives that null.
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

            // One week number per route, in route order, with duplicates kept. Both the season
            // lookup and the consumption point products use it.
            List<Integer> weekNumberList = new ArrayList<>();
            for (RouteDTO routeDTO : routeControlDTOList) {
                // Converting the driving date depends on the client version, because the long
                // format sent by the client differs between versions.
                weekNumberList.add(ABSDateUtils.getWeekNumber(ABSMobileUtils.fromLongToDateForMobile(routeDTO.getDrivingDate(), MobileAppCode.RA, getRAVersion())));
            }

            mobileDeviceDataResponse.setSeasonList(pdSeason.getActiveSeasonsforRA(weekNumberList));
            this.writeMessage("End loading season", 6);

            // Statements
            this.writeMessage("Start loading Statements", 2);
            mobileDeviceDataResponse.setStatementList(pdStatement.getStatemens(customerIDList, raVersion));
            this.writeMessage("End loading Statements", 2);

            // Opened invoices
            this.writeMessage("Start loading OpenedInvoices", 2);
            mobileDeviceDataResponse.setOpenInvoiceList(pdARTransaction.getOpenedInvoices(customerIDList, raVersion));
            this.writeMessage("End loading OpenedInvoices", 2);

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
            // -1 is sent when the mobile user has no profile. routeControlList must be non-null
            // here, or the whole download fails.
            List<ContactDTO> contactDTOList = pdContact.getContactsForRA(customerIDList, (mobileSysUser != null ? mobileSysUser.getID() : -1L), raVersion, routeControlList.stream().map(x -> x.getID()).collect(Collectors.toList()));
            mobileDeviceDataResponse.setContactList(contactDTOList);
            // contacts closed
            List<Long> closedContactsIDsList = pdContact.getClosedContactsIDs(2, customerIDList);
            mobileDeviceDataResponse.setClosedContactsIDsList(closedContactsIDsList);

            // Sync records are written only when the sync module is active. Every contact must
            // have a non-null follow-up note list for the flatMap.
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
            List<DistributionPointDTO> distributionPointList = exportAllDistributionPointData(customerIDList);
            // An empty or null result leaves the response's distribution point list untouched.
            if (distributionPointList != null && !distributionPointList.isEmpty()) {
                mobileDeviceDataResponse.setDistributionPointList(distributionPointList);
            }
            this.writeMessage("End loading Consumption Points per Customer", 2);

            // Delivery Point per Customer
            this.writeMessage("Start loading Delivery Points per Customer", 2);
            mobileDeviceDataResponse.setDeliveryPointList(pdDeliveryPoint.getAllDeliveryPointsForRA(customerIDList));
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
            String routeControlIDs = routeControlList.stream().map(x -> String.valueOf(x.getID())).collect(Collectors.joining(","));
            mobileDeviceDataResponse.setCustomerProductList(raMobileContractManagement.getAllCustomerPlpcForRA(routeControlIDs, plant, minRouteDate, mobileDevice));
            this.writeMessage("End loading Customer PLPC Part", 2);

            mobileDeviceDataResponse.setEmblemTemplateList(pdEmblemTemplate.getAllEmblemTemplatesForRA(customerIDList));
            // for garments consumption point
            List<Long> plpcIDs = mobileDeviceDataResponse.getCustomerProductList().parallelStream().map(CustomerProductDTO::getPlpc_id).collect(Collectors.toList());
            mobileDeviceDataResponse.setConsumpPointProdList(pdDistributionPoint.getAllConsumptionPointProductsForRA(routeControlIDs, minRouteDate, mobileDevice, weekNumberList));

            if (hasRouteAssitantContractModule()) {
                // Filters in place, so the list set just above must be modifiable.
                mobileDeviceDataResponse.getConsumpPointProdList().removeIf(cpp -> !plpcIDs.contains(cpp.getCustomerProduct_id()));
            }

            if (garmentOrdering) {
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
                // On an integrity failure the garment routes are removed from routeControlDTOList,
                // the same list put on the response as its route list, so those routes leave the
                // download. Their IDs were already added to routeControlIDsParam and stay there.
                if (isDataIntegrityChecks && isGarmentIntegrityCheckFailed(mobileDeviceDataResponse)) {
                    routeControlDTOList.removeAll(rentLinesForGarmentRoutes);
                    handleIntegrityFail(mobileDeviceDataResponse, "ERR_INTEGRITY_GARMENTS", rentLinesForGarmentRoutes);
                    // When no route is left, the method returns early. The flag reset and
                    // stampEndDownloadTime further down are then skipped, but the finally block
                    // still closes the log.
                    if (ABSCollectionsUtils.isEmpty(routeControlDTOList)) {
                        this.writeMessage("No new information to download to PDA with code " + (mobileDevice != null ? mobileDevice.getCode() : -1) + " for employee number " + emp.getEmployeeNumber());
                        mobileDeviceDataResponse.setErrorCode("ERR_ROUTE_002");
                        return mobileDeviceDataResponse;
                    }
                }
            }
            this.writeMessage("End loading garment part", 2);

            if (hasWISBasisModule()) {
                this.writeMessage("Start loading delivery part", 6);
                RAMobileDelivery raDeliv = Main.getBean(RAMobileDelivery.class);
                raDeliv.initLogFilePlantAndSettings(getPlant(), getRaLog());
                raDeliv.versionPDA = this.versionPDA;
                // Soil counts are created for all collected stops before the delivery and pickup
                // export reads them.
                raDeliv.createSoilCount(allStopsForAllRoutes);
                List<Long> stopIDsForAllRoutes = allStopsForAllRoutes.stream().map(PersistentObject::getID).collect(Collectors.toList());
                mobileDeviceDataResponse.setDeliveryPickUpList(raDeliv.exportDelPickUpInfo(stopIDsForAllRoutes));
                this.writeMessage("End loading delivery part", 6);
            }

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
            mobileDeviceDataResponse.setFirstDeliverySchemeList(pdFirstDeliveryScheme.getAllFirstDeliverySchemesForRA(plant.getID()));
            this.writeMessage("End loading first delivery scheme list", 6);

            this.writeMessage("Start loading contracts, products and sizes data", 6);
            raMobileContractManagement.setContractsData(mobileDeviceDataResponse, customerIDList, minRouteDate, plant.getID(), routeControlDTOList);
            this.writeMessage("End loading contracts, products and sizes data", 6);

            this.writeMessage("Start loading deliveryFrequncies", 6);
            mobileDeviceDataResponse.setDeliveryFrequencyList(pdDeliveryScheme.getAllDeliveryFrequencies());
            this.writeMessage("End loading deliveryFrequncies", 6);
            //*******END ContractManagementPart*********

            if (hasUniqueItemServiceModule && mobileDeviceDataResponse.getProductList() != null) {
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
                // Only the truck stock of the first route control is sent. An empty
                // routeControlList throws here and fails the download.
                mobileDeviceDataResponse.setTruckStockList(pdStockRoomProduct.getTruckStockForRA(routeControlList.get(0).getID()));
                this.writeMessage("End loading truck stock belonging to downloaded route", 6);
            }
            if (hasSmartBarcodes) {
                this.writeMessage("Start loading customer smartbarcode history for downloaded route", 6);
                List<Long> routeControlIDList = routeControlDTOList.stream().map(rc -> rc.getOriginalRouteID()).collect(Collectors.toList());
                mobileDeviceDataResponse.setCustomerSmartBarcodeHistory(pdCustomerSmartBarcodeHistory.getCustomerSmartBarcodeHistoryForRA(routeControlIDList, systemSettingsAndModulesMgr.getIntSettingValue("DELIVERYSORTSEQREUSAGE")));
                this.writeMessage("End loading customer smartbarcode history for downloaded route", 6);
            }

            this.writeMessage("Start loading invoice line types", 2);
            mobileDeviceDataResponse.setInvoiceLineTypeList(this.exportAllInvoiceLineTypes());
            this.writeMessage("End loading invoice line types", 2);

            downloadActiveTrucksData(mobileDeviceDataResponse);

            downloadStopActionsOrderData(mobileDeviceDataResponse);

            // Uses the same version 800 threshold as the customer export, since it applies to the
            // customers sent by that path.
            if (getRAVersion() >= 800.0) {
                updateCustomersWithMaxWearersReached(mobileDeviceDataResponse, customerIDsWithoutMaxWearersReached);
            }

            // Route control statuses are updated here only for clients below version 400.
            if (raVersion < 400.0) {
                updateRouteControlsStatus(routeControlDTOList);
            }

            // Reset the RA error flag of the downloaded route controls back to 0 after a successful download
            if (!routeControlIDsParam.isEmpty()) {
                pdRouteControl.updateRouteControlsFlagForRAError(routeControlIDsParam, 0);
            }

            // Reached only when every step succeeded. The error code is set to OK only after this.
            stampEndDownloadTime();

            mobileDeviceDataResponse.setErrorCode("OK");

        } catch (Exception ex) {
            if (!(ex instanceof WebServicesException)) {
                this.writeError("Error downloadAllRouteData from ABSSolute ! " + ex.getMessage(), ex);
            }
            ServerArchipelException e = new ServerArchipelException(ex.getMessage());
            e.addSuppressed(ex);
            throw e;
        } finally {
            Timestamp today = Timestamp.valueOf(LocalDateTime.now());
            this.writeMessage("END downloadAllRouteData " + sdftLogUS.format(today));
            if (raLog != null) {
                raLog.close();
            }
        }

        return mobileDeviceDataResponse;

    }

}
