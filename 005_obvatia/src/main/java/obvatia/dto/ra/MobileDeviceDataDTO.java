package obvatia.dto.ra;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;
import java.util.List;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class MobileDeviceDataDTO implements Serializable {

    private String errorCode;
    private String plantName;
    private String plantAddress;
    private long mobileDeviceID;
    private long systemUserID;
    private List<RouteDTO> routeList;
    private List<CustomerDTO> customersList;
    private List<ContactDTO> contactList;
    private List<Long> closedContactsIDsList;
    private List<DistributionPointDTO> distributionPointList;
    private List<ReliefDriverDTO> reliefDriversList;
    private List<IntegrityDTO> integrityList;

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
}
