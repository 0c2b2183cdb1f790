/*
 * Bundles the data for one stop of a route: customer and contact details, address and navigation
 * text, GPS values, flags for undeliverable handling and payment, tax types, and the nested
 * invoices, stop data, opening hours, transport items, delivery notes and soil ticket lines. Only
 * the route stop code, status, customer id and soil ticket line list can be read back through
 * getters; the other fields are written by setters and leave the object through Jackson's field
 * access or Java serialization. Setters store their argument unchanged, and list setters keep the
 * caller's list, not a copy.
 */
package obvatia.dto.ra;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;
import java.util.List;
import java.util.ArrayList;
import obvatia.bl.customer.DeliveryPointOpeningHour;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class StopDTO implements Serializable {

    private long originalID;
    private String routeStopCode;
    private String customerName;
    private long customerID;
    private String contactPersonName;
    private long mobileAccessTemplateID;
    private long deliveryPointID;
    private String deliveryPointDesc;
    private int status;
    private String routeDays;
    /**
     * Both GPS values are kept as Strings; nothing here parses or checks them, so any text passes
     * through unchanged.
     */
    private String gPSWidth;
    private String gPSLength;
    private String customerNavigationAddress;
    private String navigationCountryCode;
    private String chargeForLoss;
    /**
     * Java serialization of a stop writes each nested list with its elements, so every element
     * type must be serializable as well.
     */
    private List<InvoiceDTO> invoiceList;
    private StopDataDTO stopData;
    /**
     * Plain booleans such as this one stay false when their setter is never called.
     */
    private boolean blockUndeliverable;
    private int stopNumber;
    private long customerNumber;
    private String customerCity;
    private String customerState;
    private String customerZipcode;
    private String contactPersonPhone;
    private String contactPersonMobile;
    private String povBarcode;
    private String deliveryInstructions;
    private String drivingInstructions;
    private String navigationHouseNr;
    /**
     * Loss charge and damage charge each have their own int tax type, and the two are set
     * independently.
     */
    private int lossChargeTaxType;
    private boolean fullPaymentOnDelivery;
    private String divisionDesc;
    /**
     * Unlike the other lists, this one holds domain objects from the customer package rather than
     * DTOs. What Jackson writes for each entry follows that class's own properties, and Java
     * serialization of a stop fails with NotSerializableException if that class is not
     * serializable.
     */
    private List<DeliveryPointOpeningHour> businessHoursDTO;
    /**
     * Declared as ArrayList, not List, so the setter accepts only an ArrayList; a caller holding
     * another List type has to copy it into an ArrayList first.
     */
    private ArrayList<TransportItemDTO> transportItemsList;
    private List<DeliveryNoteDTO> deliveryNoteList;
    private int damageChargeTaxType;
    private long nextCreditCardPayment;
    /**
     * The customer address is split over three lines plus city, state and zip code, separate from
     * the navigation address and house number.
     */
    private String customerAddress1;
    private String customerAddress2;
    private String customerAddress3;
    private List<SoilTicketLineDTO> soilTicketLineList;

    public void setOriginalID(long originalID) {
        this.originalID = originalID;
    }

    public String getRouteStopCode() {
        return routeStopCode;
    }

    public void setRouteStopCode(String routeStopCode) {
        this.routeStopCode = routeStopCode;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public void setCustomerID(long customerID) {
        this.customerID = customerID;
    }

    public void setContactPersonName(String contactPersonName) {
        this.contactPersonName = contactPersonName;
    }

    public void setMobileAccessTemplateID(long mobileAccessTemplateID) {
        this.mobileAccessTemplateID = mobileAccessTemplateID;
    }

    public void setDeliveryPointID(long deliveryPointID) {
        this.deliveryPointID = deliveryPointID;
    }

    public void setDeliveryPointDesc(String deliveryPointDesc) {
        this.deliveryPointDesc = deliveryPointDesc;
    }

    /**
     * Returns the stored status as it is; this class gives its values no meaning, and a status
     * that was never set is 0.
     */
    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setRouteDays(String routeDays) {
        this.routeDays = routeDays;
    }

    public void setGPSWidth(String gPSWidth) {
        this.gPSWidth = gPSWidth;
    }

    public void setGPSLength(String gPSLength) {
        this.gPSLength = gPSLength;
    }

    public void setCustomerNavigationAddress(String customerNavigationAddress) {
        this.customerNavigationAddress = customerNavigationAddress;
    }

    public void setNavigationCountryCode(String navigationCountryCode) {
        this.navigationCountryCode = navigationCountryCode;
    }

    public void setChargeForLoss(String chargeForLoss) {
        this.chargeForLoss = chargeForLoss;
    }

    public void setInvoiceList(List<InvoiceDTO> invoiceList) {
        this.invoiceList = invoiceList;
    }

    public void setStopData(StopDataDTO stopData) {
        this.stopData = stopData;
    }

    public void setBlockUndeliverable(boolean blockUndeliverable) {
        this.blockUndeliverable = blockUndeliverable;
    }

    public void setStopNumber(int stopNumber) {
        this.stopNumber = stopNumber;
    }

    public void setCustomerNumber(long customerNumber) {
        this.customerNumber = customerNumber;
    }

    public void setCustomerCity(String customerCity) {
        this.customerCity = customerCity;
    }

    public void setCustomerState(String customerState) {
        this.customerState = customerState;
    }

    public void setCustomerZipcode(String customerZipcode) {
        this.customerZipcode = customerZipcode;
    }

    public void setContactPersonPhone(String contactPersonPhone) {
        this.contactPersonPhone = contactPersonPhone;
    }

    public void setContactPersonMobile(String contactPersonMobile) {
        this.contactPersonMobile = contactPersonMobile;
    }

    public void setPovBarcode(String povBarcode) {
        this.povBarcode = povBarcode;
    }

    public void setDeliveryInstructions(String deliveryInstructions) {
        this.deliveryInstructions = deliveryInstructions;
    }

    public void setDrivingInstructions(String drivingInstructions) {
        this.drivingInstructions = drivingInstructions;
    }

    public void setNavigationHouseNr(String navigationHouseNr) {
        this.navigationHouseNr = navigationHouseNr;
    }

    public void setLossChargeTaxType(int lossChargeTaxType) {
        this.lossChargeTaxType = lossChargeTaxType;
    }

    public void setFullPaymentOnDelivery(boolean fullPaymentOnDelivery) {
        this.fullPaymentOnDelivery = fullPaymentOnDelivery;
    }

    public void setDivisionDesc(String divisionDesc) {
        this.divisionDesc = divisionDesc;
    }

    public void setBusinessHoursDTO(List<DeliveryPointOpeningHour> businessHoursDTO) {
        this.businessHoursDTO = businessHoursDTO;
    }

    public void setTransportItemsList(ArrayList<TransportItemDTO> transportItemsList) {
        this.transportItemsList = transportItemsList;
    }

    public void setDeliveryNoteList(List<DeliveryNoteDTO> deliveryNoteList) {
        this.deliveryNoteList = deliveryNoteList;
    }

    public void setDamageChargeTaxType(int damageChargeTaxType) {
        this.damageChargeTaxType = damageChargeTaxType;
    }

    public void setNextCreditCardPayment(long nextCreditCardPayment) {
        this.nextCreditCardPayment = nextCreditCardPayment;
    }

    public void setCustomerAddress1(String customerAddress1) {
        this.customerAddress1 = customerAddress1;
    }

    public void setCustomerAddress2(String customerAddress2) {
        this.customerAddress2 = customerAddress2;
    }

    public void setCustomerAddress3(String customerAddress3) {
        this.customerAddress3 = customerAddress3;
    }

    public long getCustomerID() {
        return customerID;
    }

    /**
     * Returns the stored list itself, so changes made through it change this stop; it is null
     * until the setter is called.
     */
    public List<SoilTicketLineDTO> getSoilTicketLineList() {
        return soilTicketLineList;
    }

    public void setSoilTicketLineList(List<SoilTicketLineDTO> soilTicketLineList) {
        this.soilTicketLineList = soilTicketLineList;
    }
}
