package obvatia.dto.ra;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;
import java.util.List;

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
    private String gPSWidth;
    private String gPSLength;
    private String customerNavigationAddress;
    private String navigationCountryCode;
    private String chargeForLoss;
    private List<InvoiceDTO> invoiceList;
    private StopDataDTO stopData;
    private boolean blockUndeliverable;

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
}
