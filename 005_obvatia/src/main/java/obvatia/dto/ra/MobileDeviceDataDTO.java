/*
 * Bundles what a mobile device receives in one download: plant identity, device and user ids, an
 * error code, and dozens of reference and transactional lists that mix DTOs from this package with
 * business objects from the obvatia.bl packages. Callers fill it through setters, and Jackson
 * writes every private field, getter or not, because field visibility is ANY. Setters store the
 * list passed in and getters hand back that same list, so changing a list after setting or
 * fetching it changes the payload. Lists never set stay null.
 */
package obvatia.dto.ra;

import obvatia.bl.delivery.Status;
import obvatia.bl.customer.FirstDeliveryScheme;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.delivery.Truck;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;
import java.util.List;
import java.util.ArrayList;
import obvatia.bl.customer.Season;
import obvatia.bl.garment.Flag;
import obvatia.bl.product.ModificationGroup;
import obvatia.bl.product.Modification;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.product.PackContents;
import obvatia.bl.garment.OrderPriority;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class MobileDeviceDataDTO implements Serializable {

    /**
     * A plain String with no fixed set of values in this class; it sits beside the lists, so
     * nothing here stops one payload from carrying both an error code and data.
     */
    private String errorCode;
    private String plantName;
    private String plantAddress;
    /**
     * Primitive longs, so an id that is never set goes out as 0 rather than null.
     */
    private long mobileDeviceID;
    private long systemUserID;
    private List<RouteDTO> routeList;
    private List<CustomerDTO> customersList;
    private List<ContactDTO> contactList;
    /**
     * Bare ids instead of ContactDTO objects; the elements are boxed Long, so one can be null, and
     * unboxing it, as in long id = list.get(0), throws NullPointerException.
     */
    private List<Long> closedContactsIDsList;
    private List<DistributionPointDTO> distributionPointList;
    private List<ReliefDriverDTO> reliefDriversList;
    private List<IntegrityDTO> integrityList;
    private List<TruckStockDTO> truckStockList;
    /**
     * Plant location is split between plantAddress above and these two fields; readers that match
     * JSON keys by name do not depend on where they sit.
     */
    private String plantCity;
    private String plantState;
    /**
     * Spelled as it stands; the JSON key is taken from this field and its setter, so correcting
     * the spelling would change the key on the wire.
     */
    private String abssoluteVersion;
    private List<ConfigurationDTO> configurationList;
    private List<UniqueIdConfigurationDTO> uniqueIdConfigList;
    private List<ReasonCodeDTO> reasonCodesList;
    /**
     * Season and several later lists hold obvatia.bl objects such as Flag, QualityGrade, Truck and
     * Status instead of DTOs, so their JSON shape follows those classes and any change there
     * alters this payload too.
     */
    private List<Season> seasonList;
    private List<OpenInvoiceDTO> openInvoiceList;
    private List<ContainerTypeDTO> containerTypeList;
    /**
     * Declared as ArrayList, unlike most of its siblings, so setContainerList accepts only an
     * ArrayList; passing the List returned by List.of or Collections.emptyList does not compile.
     */
    private ArrayList<ContainerDTO> containerList;
    private List<ContactResolutionDTO> contactResolutionsList;
    private List<ContactCategoryDTO> contactCategoriesList;
    private List<ContactCauseDTO> contactCausesList;
    private List<ContactPhraseDTO> contactPhrasesList;
    private List<ContactPersonFunctionDTO> contactPersonFunctionsList;
    private List<ContactPersonDTO> contactPersonList;
    private List<DepartmentDTO> departmentList;
    private ArrayList<FinishingMethodDTO> finishingMethodList;
    private List<EmblemTemplateDTO> emblemTemplateList;
    private List<ConsumpPointProdDTO> consumpPointProdList;
    private List<WearerFunctionDTO> wearerFunctionList;
    /**
     * LockerDTO rows each carry a customerID, so lockers for many customers can share this one
     * flat list and be matched to customersList by that id.
     */
    private List<LockerDTO> lockerList;
    private List<StandardInventoryDTO> standardInventoryList;
    private List<Flag> flagList;
    private List<ModificationGroup> modificationGroupList;
    private List<Modification> modificationList;
    private List<QualityGrade> gradeList;
    private List<PackContents> uniqueItemServiceContentList;
    private List<MatCarryUnitDTO> matCarryUnitList;
    /**
     * Bare ids kept apart from matCarryUnitList; like closedContactsIDsList, its Long elements may
     * be null.
     */
    private List<Long> matIDList;
    private List<OrderPriority> orderPriorityList;
    /**
     * InvoiceLineTypeDTO entries hold just a line type int and a subjectToMin flag.
     */
    private List<InvoiceLineTypeDTO> invoiceLineTypeList;
    private List<CustomerProductDTO> customerProductList;
    private List<ProductDTO> productList;
    private List<WearerDTO> wearersList;
    private List<UniqueItemServiceDTO> uniqueItemServiceList;
    /**
     * Headers and details travel as two flat lists; each MAATDetailDTO holds a headerID, and
     * nothing here nests details under their header, so a reader has to join the two lists itself.
     */
    private List<MAATHeaderDTO> maaTHeaderList;
    private List<MAATDetailDTO> maaTDetailList;
    private List<CustomerSmartBarcodeHistoryDTO> customerSmartBarcodeHistory;
    private List<DeliveryPointImageDTO> deliveryPointImageList;
    private List<DeliveryPickUpDTO> deliveryPickUpList;
    private List<InactiveWearerDTO> inactiveWearerList;
    private List<GarmentIDDTO> garmentIDList;
    private List<Truck> activeTruckList;
    /**
     * Holds DeliveryScheme objects under a frequency name; the JSON key stays
     * deliveryFrequencyList whatever the element type.
     */
    private List<DeliveryScheme> deliveryFrequencyList;
    private List<DeliveryPoint> deliveryPointList;
    private List<FirstDeliveryScheme> firstDeliverySchemeList;
    private List<StatementDTO> statementList;
    private List<Status> statusList;
    private List<StopActionOrderDTO> stopActionsOrderList;
    private List<TransTypeReasonDTO> transTypeReasonList;

    /**
     * Each setter assigns its argument directly, with no null check, validation or copy: passing
     * null clears the field, and reusing one list object for two payloads makes them share it.
     */
    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public void setPlantName(String plantName) {
        this.plantName = plantName;
    }

    public void setPlantAddress(String plantAddress) {
        this.plantAddress = plantAddress;
    }

    public void setMobileDeviceID(long mobileDeviceID) {
        this.mobileDeviceID = mobileDeviceID;
    }

    public void setSystemUserID(long systemUserID) {
        this.systemUserID = systemUserID;
    }

    public void setRouteList(List<RouteDTO> routeList) {
        this.routeList = routeList;
    }

    /**
     * Returns the stored list itself, not a copy, so adding to it changes what gets serialized; it
     * returns null until setCustomersList has run.
     */
    public List<CustomerDTO> getCustomersList() {
        return customersList;
    }

    public void setCustomersList(List<CustomerDTO> customersList) {
        this.customersList = customersList;
    }

    public void setContactList(List<ContactDTO> contactList) {
        this.contactList = contactList;
    }

    public void setClosedContactsIDsList(List<Long> closedContactsIDsList) {
        this.closedContactsIDsList = closedContactsIDsList;
    }

    public void setDistributionPointList(List<DistributionPointDTO> distributionPointList) {
        this.distributionPointList = distributionPointList;
    }

    public void setReliefDriversList(List<ReliefDriverDTO> reliefDriversList) {
        this.reliefDriversList = reliefDriversList;
    }

    public List<IntegrityDTO> getIntegrityList() {
        return integrityList;
    }

    public void setIntegrityList(List<IntegrityDTO> integrityList) {
        this.integrityList = integrityList;
    }

    public List<TruckStockDTO> getTruckStockList() {
        return truckStockList;
    }

    public void setTruckStockList(List<TruckStockDTO> truckStockList) {
        this.truckStockList = truckStockList;
    }

    public void setPlantCity(String plantCity) {
        this.plantCity = plantCity;
    }

    public void setPlantState(String plantState) {
        this.plantState = plantState;
    }

    public void setAbssoluteVersion(String abssoluteVersion) {
        this.abssoluteVersion = abssoluteVersion;
    }

    public void setConfigurationList(List<ConfigurationDTO> configurationList) {
        this.configurationList = configurationList;
    }

    public List<UniqueIdConfigurationDTO> getUniqueIdConfigList() {
        return uniqueIdConfigList;
    }

    public void setUniqueIdConfigList(List<UniqueIdConfigurationDTO> uniqueIdConfigList) {
        this.uniqueIdConfigList = uniqueIdConfigList;
    }

    public void setReasonCodesList(List<ReasonCodeDTO> reasonCodesList) {
        this.reasonCodesList = reasonCodesList;
    }

    public void setSeasonList(List<Season> seasonList) {
        this.seasonList = seasonList;
    }

    public void setOpenInvoiceList(List<OpenInvoiceDTO> openInvoiceList) {
        this.openInvoiceList = openInvoiceList;
    }

    public void setContainerTypeList(List<ContainerTypeDTO> containerTypeList) {
        this.containerTypeList = containerTypeList;
    }

    public void setContainerList(ArrayList<ContainerDTO> containerList) {
        this.containerList = containerList;
    }

    public void setContactResolutionsList(List<ContactResolutionDTO> contactResolutionsList) {
        this.contactResolutionsList = contactResolutionsList;
    }

    public void setContactCategoriesList(List<ContactCategoryDTO> contactCategoriesList) {
        this.contactCategoriesList = contactCategoriesList;
    }

    public void setContactCausesList(List<ContactCauseDTO> contactCausesList) {
        this.contactCausesList = contactCausesList;
    }

    public void setContactPhrasesList(List<ContactPhraseDTO> contactPhrasesList) {
        this.contactPhrasesList = contactPhrasesList;
    }

    public void setContactPersonFunctionsList(List<ContactPersonFunctionDTO> contactPersonFunctionsList) {
        this.contactPersonFunctionsList = contactPersonFunctionsList;
    }

    public void setContactPersonList(List<ContactPersonDTO> contactPersonList) {
        this.contactPersonList = contactPersonList;
    }

    public void setDepartmentList(List<DepartmentDTO> departmentList) {
        this.departmentList = departmentList;
    }

    /**
     * Takes an ArrayList for the same reason as setContainerList.
     */
    public void setFinishingMethodList(ArrayList<FinishingMethodDTO> finishingMethodList) {
        this.finishingMethodList = finishingMethodList;
    }

    public void setEmblemTemplateList(List<EmblemTemplateDTO> emblemTemplateList) {
        this.emblemTemplateList = emblemTemplateList;
    }

    public List<ConsumpPointProdDTO> getConsumpPointProdList() {
        return consumpPointProdList;
    }

    public void setConsumpPointProdList(List<ConsumpPointProdDTO> consumpPointProdList) {
        this.consumpPointProdList = consumpPointProdList;
    }

    public void setWearerFunctionList(List<WearerFunctionDTO> wearerFunctionList) {
        this.wearerFunctionList = wearerFunctionList;
    }

    public List<LockerDTO> getLockerList() {
        return lockerList;
    }

    public void setLockerList(List<LockerDTO> lockerList) {
        this.lockerList = lockerList;
    }

    public void setStandardInventoryList(List<StandardInventoryDTO> standardInventoryList) {
        this.standardInventoryList = standardInventoryList;
    }

    public void setFlagList(List<Flag> flagList) {
        this.flagList = flagList;
    }

    public void setModificationGroupList(List<ModificationGroup> modificationGroupList) {
        this.modificationGroupList = modificationGroupList;
    }

    public void setModificationList(List<Modification> modificationList) {
        this.modificationList = modificationList;
    }

    public void setGradeList(List<QualityGrade> gradeList) {
        this.gradeList = gradeList;
    }

    public void setUniqueItemServiceContentList(List<PackContents> uniqueItemServiceContentList) {
        this.uniqueItemServiceContentList = uniqueItemServiceContentList;
    }

    public void setMatCarryUnitList(List<MatCarryUnitDTO> matCarryUnitList) {
        this.matCarryUnitList = matCarryUnitList;
    }

    public void setMatIDList(List<Long> matIDList) {
        this.matIDList = matIDList;
    }

    public void setOrderPriorityList(List<OrderPriority> orderPriorityList) {
        this.orderPriorityList = orderPriorityList;
    }

    public void setInvoiceLineTypeList(List<InvoiceLineTypeDTO> invoiceLineTypeList) {
        this.invoiceLineTypeList = invoiceLineTypeList;
    }

    /**
     * Like the other getters, hands out the live list; code that filters it should copy first if
     * the payload must stay intact.
     */
    public List<CustomerProductDTO> getCustomerProductList() {
        return customerProductList;
    }

    public void setCustomerProductList(List<CustomerProductDTO> customerProductList) {
        this.customerProductList = customerProductList;
    }

    public List<ProductDTO> getProductList() {
        return productList;
    }

    public void setProductList(List<ProductDTO> productList) {
        this.productList = productList;
    }

    public List<WearerDTO> getWearersList() {
        return wearersList;
    }

    public void setWearersList(List<WearerDTO> wearersList) {
        this.wearersList = wearersList;
    }

    public List<UniqueItemServiceDTO> getUniqueItemServiceList() {
        return uniqueItemServiceList;
    }

    public void setUniqueItemServiceList(List<UniqueItemServiceDTO> uniqueItemServiceList) {
        this.uniqueItemServiceList = uniqueItemServiceList;
    }

    public void setMaaTHeaderList(List<MAATHeaderDTO> maaTHeaderList) {
        this.maaTHeaderList = maaTHeaderList;
    }

    public void setMaaTDetailList(List<MAATDetailDTO> maaTDetailList) {
        this.maaTDetailList = maaTDetailList;
    }

    public void setCustomerSmartBarcodeHistory(List<CustomerSmartBarcodeHistoryDTO> customerSmartBarcodeHistory) {
        this.customerSmartBarcodeHistory = customerSmartBarcodeHistory;
    }

    public void setDeliveryPointImageList(List<DeliveryPointImageDTO> deliveryPointImageList) {
        this.deliveryPointImageList = deliveryPointImageList;
    }

    public List<DeliveryPickUpDTO> getDeliveryPickUpList() {
        return deliveryPickUpList;
    }

    public void setDeliveryPickUpList(List<DeliveryPickUpDTO> deliveryPickUpList) {
        this.deliveryPickUpList = deliveryPickUpList;
    }

    public void setInactiveWearerList(List<InactiveWearerDTO> inactiveWearerList) {
        this.inactiveWearerList = inactiveWearerList;
    }

    public void setGarmentIDList(List<GarmentIDDTO> garmentIDList) {
        this.garmentIDList = garmentIDList;
    }

    public void setActiveTruckList(List<Truck> activeTruckList) {
        this.activeTruckList = activeTruckList;
    }

    public void setDeliveryFrequencyList(List<DeliveryScheme> deliveryFrequencyList) {
        this.deliveryFrequencyList = deliveryFrequencyList;
    }

    public void setDeliveryPointList(List<DeliveryPoint> deliveryPointList) {
        this.deliveryPointList = deliveryPointList;
    }

    public void setFirstDeliverySchemeList(List<FirstDeliveryScheme> firstDeliverySchemeList) {
        this.firstDeliverySchemeList = firstDeliverySchemeList;
    }

    public void setStatementList(List<StatementDTO> statementList) {
        this.statementList = statementList;
    }

    /**
     * Status here is obvatia.bl.delivery.Status, a business class, not a DTO from this package.
     */
    public void setStatusList(List<Status> statusList) {
        this.statusList = statusList;
    }

    public void setStopActionsOrderList(List<StopActionOrderDTO> stopActionsOrderList) {
        this.stopActionsOrderList = stopActionsOrderList;
    }

    /**
     * Last setter; like the rest it keeps the caller's list and touches no other field, so the
     * order of set calls has no effect on the result.
     */
    public void setTransTypeReasonList(List<TransTypeReasonDTO> transTypeReasonList) {
        this.transTypeReasonList = transTypeReasonList;
    }
}
