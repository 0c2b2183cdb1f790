package obvatia.dto.ra;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;
import java.util.Date;
import java.util.List;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class RouteDTO implements Serializable {

    private long originalRouteID;
    private Date drivingDate;
    private Date originalDrivingDate;
    private String routeCode;
    private String routeDescription;
    private String routeManName;
    private String truckCode;
    private String truckDescription;
    private int totalStops;
    private List<StopDTO> stopList;
    private List<SafetyDTO> safetyList;
    private List<DeliveryDateDTO> wearerAccountabilityList;

    public long getOriginalRouteID() {
        return originalRouteID;
    }

    public void setOriginalRouteID(long originalRouteID) {
        this.originalRouteID = originalRouteID;
    }

    public Date getDrivingDate() {
        return drivingDate;
    }

    public void setDrivingDate(Date drivingDate) {
        this.drivingDate = drivingDate;
    }

    public void setOriginalDrivingDate(Date originalDrivingDate) {
        this.originalDrivingDate = originalDrivingDate;
    }

    public String getRouteCode() {
        return routeCode;
    }

    public void setRouteCode(String routeCode) {
        this.routeCode = routeCode;
    }

    public String getRouteDescription() {
        return routeDescription;
    }

    public void setRouteDescription(String routeDescription) {
        this.routeDescription = routeDescription;
    }

    public void setRouteManName(String routeManName) {
        this.routeManName = routeManName;
    }

    public void setTruckCode(String truckCode) {
        this.truckCode = truckCode;
    }

    public void setTruckDescription(String truckDescription) {
        this.truckDescription = truckDescription;
    }

    public void setTotalStops(int totalStops) {
        this.totalStops = totalStops;
    }

    public void setStopList(List<StopDTO> stopList) {
        this.stopList = stopList;
    }

    public void setSafetyList(List<SafetyDTO> safetyList) {
        this.safetyList = safetyList;
    }

    public void setWearerAccountabilityList(List<DeliveryDateDTO> wearerAccountabilityList) {
        this.wearerAccountabilityList = wearerAccountabilityList;
    }
}
